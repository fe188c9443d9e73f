package com.valtevo.me.client_modules.android.gui_client.widget;

import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A controller class taking care of data persistence of the different widget
 * configs. This class provides methods to store/retrieve per-widget configs in
 * the default internal storage.
 * <p/>
 * Use getAllWidgetConfigs to retrieve an array of all loaded widget configs,
 * and setWidgetConfig() to store a config, which lazy loads the index if
 * required.
 */
public class WidgetPersistentData {

  /**
   * Written only into the index header. On load, a different value makes all listed config records
   * be dropped instead of misread.
   */
  private static final short SERIALIZING_VERSION = 9;

  private static final String STORAGE_KEY_INDEX = WidgetPersistentData.class.getCanonicalName() + "index";

  private static final String STORAGE_KEY_CONFIG_PREFIX = WidgetPersistentData.class.getCanonicalName() + "wid_";

  /**
   * This keeps a hashtable of all configs of this widget. The widget id serves
   * as the key reference.
   */
  private static Hashtable<Integer, WidgetConfig> widgetConfigs;

  private static boolean firstStart = true;

  static {
    widgetConfigs = new Hashtable<Integer, WidgetConfig>(4);
  }

  private WidgetPersistentData() {
  }

  private static synchronized void checkForFirstStart(final Context c) {
    // Loads once per process; the flag is cleared only after the load, under the class lock.
    if (firstStart) {
      doLoadAllWidgetConfigs(c);
      firstStart = false;
    }
  }

  /**
   * loads all widget config from internal storage and stores it into the local
   * Collection.
   */
  private synchronized static void doLoadAllWidgetConfigs(final Context c) {
    if (AndroidGuiStorageHandler.instance() == null) {
      AndroidGuiStorageHandler.init(c);
    }
    // Replaces the whole cache with what storage holds, so in-memory entries that were never
    // written are lost.
    widgetConfigs = loadWidgetData(c, STORAGE_KEY_INDEX, "");
  }

  /**
   * Reads the index stored under indexKey and loads every config listed in it.
   * Configs that cannot be read are replaced by a fallback holding only the
   * service id from the index.
   */
  private static Hashtable<Integer, WidgetConfig> loadWidgetData(
      final Context c, final String indexKey, final String prefix) {
    final Hashtable<Integer, WidgetConfig> nuWidgetConfigs = new Hashtable<Integer, WidgetConfig>(4);

    // read index from file
    final AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler.init(c);

    final byte[] rawBytes = storageHandler.readRawFromInternal(indexKey);
    if (rawBytes != null && rawBytes.length > 0) {
      final ByteArrayInputStream byteIn = new ByteArrayInputStream(rawBytes);
      final DataInputStream inStream = new DataInputStream(byteIn);
      try {
        final short storedVersion = inStream.readShort();
        final short indexSize = inStream.readShort();
        Log.i(AndroidSettings.LOG_TAG, "[WidgetPersistentData] Index with size " + indexSize + " loaded");
        // A version mismatch deletes every config record listed in the index and returns an empty
        // table. Per-config records carry no version of their own, so any change to the field
        // order in readWidgetConfig/writeWidgetConfig needs this number raised.
        if (storedVersion != SERIALIZING_VERSION) {
          Log.e(AndroidSettings.LOG_TAG, "Serialized configs are out of date. Deleting /ignoring!");
          // delete all stored objects
          for (int i = 0; i < indexSize; i++) {
            final int currentWidgetID = inStream.readInt();
            inStream.readLong();
            storageHandler.writeRawToInternal(prefix + buildStorageKey(currentWidgetID), null);
          }
        } else {
          for (int i = 0; i < indexSize; i++) {
            final int currentWidgetID = inStream.readInt();
            // load index data
            final long currentServiceID = inStream.readLong();
            // process current widget data
            // try to load it from storage
            final WidgetConfig nuConfig = readWidgetConfig(currentWidgetID, storageHandler, prefix);
            if (nuConfig != null) {
              // Keyed by the widget id stored inside the record, not by the id read from the
              // index.
              nuWidgetConfigs.put(new Integer(nuConfig.getWidgetID()), nuConfig);
            } else {
              // fallback - create new and add to index
              final WidgetConfig fallbackConfig = new WidgetConfig(currentWidgetID);
              fallbackConfig.setServiceID(currentServiceID);
              nuWidgetConfigs.put(new Integer(currentWidgetID), fallbackConfig);
              Log.e(
                  AndroidSettings.LOG_TAG,
                  "[WidgetPersistentData] error when loading config for " + currentWidgetID + ", fallback with "
                      + currentServiceID);
            }
          }
        }
      } catch (final IOException e) {
        e.printStackTrace();
      } finally {
        try {
          inStream.close();
        } catch (final IOException e) {
        }
      }
    } else {
      Log.i(AndroidSettings.LOG_TAG, "[WidgetPersistentData] No index found!");
    }
    Log.e(AndroidSettings.LOG_TAG, "[WidgetPersistentData] loading complete. " + nuWidgetConfigs.size()
        + " configs loaded.");
    return nuWidgetConfigs;
  }

  /** Returns an array of all loaded widget configs. */
  public synchronized static WidgetConfig[] getAllWidgetConfigs(final Context c) {
    checkForFirstStart(c);
    // Returns the cached objects themselves, unlike getWidgetConfig, which hands out clones.
    final Enumeration<WidgetConfig> elements = widgetConfigs.elements();
    final int l = widgetConfigs.size();
    final WidgetConfig[] ret = new WidgetConfig[l];
    for (int i = 0; i < l; i++) {
      ret[i] = elements.nextElement();
    }
    return ret;
  }

  /**
   * Writes the index of all currently known widget configs to internal
   * storage.
   */
  private synchronized static void updateIndex() {
    writeIndex(widgetConfigs, STORAGE_KEY_INDEX);
  }

  /**
   * Index layout is short version, short count, then count entries of (int widgetID, long
   * serviceID), 12 bytes each. For example, 3 widgets take 4 + 3 * 12 = 40 bytes. Entry order
   * follows Hashtable enumeration and carries no meaning.
   */
  private static void writeIndex(final Hashtable<Integer, WidgetConfig> configs, final String storageKey) {
    final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    final DataOutputStream outStream = new DataOutputStream(byteOut);
    final Enumeration<Integer> keys = configs.keys();
    final int count = configs.size();

    try {
      outStream.writeShort(SERIALIZING_VERSION);
      // The count is stored as a short, so the index can list at most 32767 widgets.
      outStream.writeShort(count);
      while (keys.hasMoreElements()) {
        final Integer nowKey = keys.nextElement();
        outStream.writeInt(nowKey);
        outStream.writeLong(configs.get(nowKey).getServiceID());
      }
      outStream.flush();

      // instance() is expected to be set already by doLoadAllWidgetConfigs, which every public
      // entry point reaches through checkForFirstStart.
      final AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler.instance();
      storageHandler.writeRawToInternal(storageKey, byteOut.toByteArray());

      Log.d(AndroidSettings.LOG_TAG, "[WidgetPersistentData] index with " + count + " keys stored.");
    } catch (final IOException e) {
      Log.e(AndroidSettings.LOG_TAG, "[WidgetPersistentData] ERROR when writing index!.");
      e.printStackTrace();
    } finally {
      try {
        outStream.close();
      } catch (final IOException e) {
      }
    }
  }

  /**
   * Key is the canonical class name + "wid_" + id, e.g. "...WidgetPersistentDatawid_42"; callers
   * may prepend a prefix.
   */
  private static String buildStorageKey(final int widgetID) {
    return STORAGE_KEY_CONFIG_PREFIX + widgetID;
  }

  private static WidgetConfig readWidgetConfig(
      final int storedWidgetID, final AndroidGuiStorageHandler storageHandler, final String prefix) {
    if (storageHandler == null) {
      return null;
    }

    final byte[] data = storageHandler.readRawFromInternal(prefix + buildStorageKey(storedWidgetID));

    if (data == null || data.length < 1) {
      return null;
    }

    final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
    final DataInputStream inStream = new DataInputStream(byteIn);
    try {
      // Fields must be read in exactly the order writeWidgetConfig writes them. Any failure,
      // including a truncated record or an unknown orientation string, yields null so the caller
      // falls back to the index data.
      final WidgetConfig ret = new WidgetConfig(inStream.readInt());
      ret.setServiceID(inStream.readLong());
      ret.setCurrentEventIndex(inStream.readInt());
      ret.setServiceIconUrl(Util.readShortLenString(inStream));
      ret.setUpdateCounter(inStream.readInt());
      ret.setLastUpdateEventID(Util.readShortLenString(inStream));
      ret.setLastUpdateHeadline(Util.readShortLenString(inStream));
      ret.setLastUpdateSnippet(Util.readShortLenString(inStream));
      ret.setLastUpdateDistance(Util.readShortLenString(inStream));
      ret.setLastUpdatePosFrom(Util.readShortLenString(inStream));
      ret.setLastUpdatePicUrl(Util.readShortLenString(inStream));
      ret.setLastInteractionTime(inStream.readLong());
      ret.setLastOrientation(Orientation.fromString(Util.readShortLenString(inStream)));
      return ret;
    } catch (final Throwable e) {
      Log.e("Valtevo Widget", "[WidgetPersistentData] ERROR when reading widgetConfig " + storedWidgetID + ". aborted.");
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Method writes the given widgetConfigData to internal storage under the one
   * instance key. Don't call this frequently, use only when absolutely
   * necessary.
   */
  private static void writeWidgetConfig(final WidgetConfig toWrite, final String prefix) {
    final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    final DataOutputStream outStream = new DataOutputStream(byteOut);
    try {
      outStream.writeInt(toWrite.getWidgetID());
      outStream.writeLong(toWrite.getServiceID());
      outStream.writeInt(toWrite.getCurrentEventIndex());
      Util.writeShortLenString(outStream, toWrite.getServiceIconUrl());
      outStream.writeInt(toWrite.getUpdateCounter());
      Util.writeShortLenString(outStream, toWrite.getLastUpdateEventID());
      Util.writeShortLenString(outStream, toWrite.getLastUpdateHeadline());
      Util.writeShortLenString(outStream, toWrite.getLastUpdateSnippet());
      Util.writeShortLenString(outStream, toWrite.getLastUpdateDistance());
      Util.writeShortLenString(outStream, toWrite.getLastUpdatePosFrom());
      Util.writeShortLenString(outStream, toWrite.getLastUpdatePicUrl());
      outStream.writeLong(toWrite.getLastInteractionTime());
      Util.writeShortLenString(outStream, toWrite.getLastOrientation().toString());
      outStream.flush();

      final AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler.instance();
      storageHandler.writeRawToInternal(prefix + buildStorageKey(toWrite.getWidgetID()), byteOut.toByteArray());
      Log.d(AndroidSettings.LOG_TAG, "[WidgetPersistentData] WidgetConfig written: " + toWrite);
    } catch (final IOException e) {
      Log.e(AndroidSettings.LOG_TAG, "[WidgetPersistentData] IOException when writing widgetConfig " + toWrite
          + ". aborted.");
      e.printStackTrace();
    } finally {
      try {
        outStream.close();
      } catch (final IOException e) {
      }
    }
  }

  /**
   * Method returns the serviceID for the given widgetID from the local widget
   * index, loading the widget index and config if neccessary. If there is no
   * config for the widget, returns Long.MIN_VALUE.
   */
  public synchronized static long getServiceIDtoWidgetID(final Context c, final int widgetID) {
    checkForFirstStart(c);
    final WidgetConfig foundConfig = widgetConfigs.get(new Integer(widgetID));
    // Long.MIN_VALUE marks an unknown widget.
    return foundConfig == null ? Long.MIN_VALUE : foundConfig.getServiceID();
  }

  /**
   * Method returns the currentEventIndex of the loaded config for the given
   * widget, or Integer.MIN_VALUE if there is none.
   */
  public synchronized static int getCurrentEventIndex(final Context c, final int widgetID) {
    checkForFirstStart(c);
    final WidgetConfig ret = widgetConfigs.get(new Integer(widgetID));
    return ret == null ? Integer.MIN_VALUE : ret.getCurrentEventIndex();
  }

  /**
   * Method returns a copy of the loaded widget config for this id, or null if
   * there is no config with this id. Use setWidgetConfig() to store an updated
   * copy again.
   */
  public synchronized static WidgetConfig getWidgetConfig(final Context c, final int widgetID) {
    checkForFirstStart(c);
    final WidgetConfig ret = widgetConfigs.get(new Integer(widgetID));
    // The clone lets callers edit without touching the cache until setWidgetConfig stores it.
    return ret == null ? null : ret.Clone();
  }

  /**
   * Method returns a copy of the widget config for this id. If it is not
   * loaded, all configs are reloaded from storage first. Returns null if there
   * is still no config with this id. Use setWidgetConfig() to store an updated
   * copy again.
   */
  public synchronized static WidgetConfig getOrLoadWidgetConfig(final Context c, final int widgetID) {
    checkForFirstStart(c);
    WidgetConfig ret = widgetConfigs.get(new Integer(widgetID));
    if (ret == null) {
      // try reloading
      Log.d(AndroidSettings.LOG_TAG, "[WidgetPersistentData] widgetConfig did not contain settings for id #"
          + widgetID);
      // Reloads every config, not just this one.
      doLoadAllWidgetConfigs(c);
      ret = widgetConfigs.get(new Integer(widgetID));
    }
    return ret == null ? null : ret.Clone();
  }

  /**
   * Method replaces the old widget config for this widget id with the given new
   * config, or removes it if the new config is null. This method will lazy
   * reload if necessary.
   */
  public synchronized static void setWidgetConfig(final Context c, final int widgetID, final WidgetConfig nuConfig) {
    checkForFirstStart(c);
    if (nuConfig == null) {
      // Only the index entry is removed; the config record stays in storage under its key.
      widgetConfigs.remove(new Integer(widgetID));
      updateIndex();
    } else {
      final Integer key = new Integer(widgetID);
      // The index holds only ids and service ids, so it is rewritten only when a new id appears.
      // For an existing widget, the service id in the index can differ from the record; it is read
      // only as a fallback.
      boolean update = !widgetConfigs.containsKey(key);
      // The caller's object itself is cached, not a copy.
      widgetConfigs.put(key, nuConfig);
      if (update) {
        updateIndex();
      }
      writeWidgetConfig(nuConfig, "");
    }
  }

  /** TEST **/
  public static void storeTest() {
    // Writes 15 configs under the "wtest" prefix and an index under the key "wtest", separate from
    // the real index and config keys. The index is 4 + 15 * 12 = 184 bytes.
    System.out.println("Starting write test");
    final Hashtable<Integer, WidgetConfig> testConfigs = new Hashtable<Integer, WidgetConfig>(4);
    for (int i = 0; i < 15; i++) {
      final WidgetConfig testConfig = new WidgetConfig(i);
      testConfig.setCurrentEventIndex(i);
      testConfig.setLastInteractionTime(i);
      testConfig.setServiceID(i + 100);
      testConfig.setLastUpdateSnippet("schnippet1");
      testConfig.setUpdateCounter(i);
      testConfigs.put(i, testConfig);
      writeWidgetConfig(testConfig, "wtest");
    }
    writeIndex(testConfigs, "wtest");
    System.out.println("Write test complete");
  }

  public static void loadTest(final Context c) {
    System.out.println("Starting load test");
    // Reads back what storeTest wrote; the key and prefix must match it.
    final Hashtable<Integer, WidgetConfig> loadWidgetData = loadWidgetData(c, "wtest", "wtest");
    System.out.println("Load test done. Loaded " + loadWidgetData.size() + " widgets.");
  }

  /** Logs all loaded widget configs for debugging. */
  public static void logAllConfig() {
    Log.d(AndroidSettings.LOG_TAG, "[WidgetPersistentData] Dumping all widget configs: ");
    for (final Integer widgetID : widgetConfigs.keySet()) {
      Log.d(AndroidSettings.LOG_TAG, "[WidgetPersistentData] got config for widget #" + widgetID + " - "
          + widgetConfigs.get(widgetID));
    }
    Log.d(AndroidSettings.LOG_TAG, "[WidgetPersistentData] Dumping all widget configs - END");
  }
}
