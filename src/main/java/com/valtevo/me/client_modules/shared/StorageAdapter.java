/*
 * Persists client settings as byte arrays in an IStorageHandler, each under a fixed string key.
 * Every getter returns a default value, such as false, "" or 0 (or true for the presence checks),
 * when there is no handler or nothing is stored; every setter does nothing without a handler.
 * Booleans are one byte, with any positive value read as true. The language entry is one id byte
 * followed by the code's bytes, and text is encoded with the platform default charset. The
 * clean-exit and first-start flags are coded by whether their entry exists at all, not by its
 * content. The update version is a long written and read through Util.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StorageAdapter {
    public static final String STORAGE_KEY_UPDATE_EXECUTED_V = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_updated_version";
    public static final String STORAGE_KEY_FIRST_START = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_first_start";
    public static final String STORAGE_KEY_USER_NAME = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_user_name";
    public static final String STORAGE_KEY_PASSWORD = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_password";
    public static final String STORAGE_KEY_CLEAN_EXIT = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_clean_exit";
    public static final String STORAGE_KEY_COUNTRY = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_locale_count";
    public static final String STORAGE_KEY_LOCALE = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_locale";
    public static final String STORAGE_KEY_METRIC = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_local_metric";
    public static final String STORAGE_KEY_USE_GPS = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_use_gps";

    private IStorageHandler storageHandler;


    protected StorageAdapter(IStorageHandler layer) {
        storageHandler = layer;
    }

    /**
     * True for any non-empty entry, even {0}, so it tells whether a choice was made, while
     * useMetricSystem tells which choice.
     */
    protected boolean metricSystemStored() {
        byte[] metric = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_METRIC);
        return metric != null && metric.length > 0;
    }

    protected boolean useMetricSystem() {
        byte[] metric = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_METRIC);
        return metric != null && metric.length >= 1 && metric[0] > 0;
    }

    protected void storeUseMetricSystem(boolean metric) {
        if (storageHandler != null) {
            storageHandler.store(STORAGE_KEY_METRIC, metric ? new byte[]{1} : new byte[]{0});
        }
    }

    protected boolean localeStored() {
        byte[] storedLocale = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_LOCALE, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        return storedLocale != null && storedLocale.length > 0;
    }

    /**
     * Returns the id byte written by storeLanguage, or -1 when nothing is stored.
     */
    protected byte getStoredLanguage() {
        byte[] language = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_LOCALE, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        if (language != null && language.length >= 1) {
            return language[0];
        }
        return -1;
    }

    protected String getStoredLanguageCode() {
        byte[] language = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_LOCALE, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        if (language != null && language.length >= 1) {
            // Skips the leading id byte; when only that byte is stored, the result is "".
            return new String(language, 1, language.length - 1);
        }
        return "";
    }

    /**
     * Builds the layout id byte plus code bytes, for example language 3 with "de" gives {3, 'd',
     * 'e'}. languageCode must not be null.
     */
    protected void storeLanguage(byte language, String languageCode) {
        if (storageHandler != null) {
            byte[] codeBytes = languageCode.getBytes();
            byte[] data = new byte[codeBytes.length + 1];
            int i = 0;
            data[i++] = language;
            for (byte code : codeBytes) {
                data[i++] = code;
            }
            storageHandler.store(STORAGE_KEY_LOCALE, data, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }
    }

    protected String getStoredCountryCode() {
        byte[] country = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_COUNTRY, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        if (country != null && country.length >= 1) {
            // Unlike the locale entry, the country entry has no leading id byte; the whole array
            // is the code.
            return new String(country);
        }
        return "";
    }

    protected void storeCountryCode(String countryCode) {
        if (storageHandler != null) {
            storageHandler.store(STORAGE_KEY_COUNTRY, countryCode.getBytes(), IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }
    }

    protected boolean getUseGPS() {
        byte[] useGPS = storageHandler == null ? null : storageHandler.read(STORAGE_KEY_USE_GPS, IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
        if (useGPS != null && useGPS.length >= 1) {
            return useGPS[0] > 0;
        }
        return false;
    }

    protected void storeUseGPS(boolean useGPS) {
        if (storageHandler != null) {
            storageHandler.store(STORAGE_KEY_USE_GPS, useGPS ? new byte[]{1} : new byte[]{0}, IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
        }
    }


    /**
     * A clean exit is reported when no entry exists, and also when there is no handler at all.
     */
    protected boolean getCleanExit() {
        return storageHandler == null || storageHandler.read(STORAGE_KEY_CLEAN_EXIT, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE) == null;
    }

    protected void setCleanExit(boolean cleanExit) {
        if (storageHandler != null) {
            // A clean exit stores null and an unclean one stores a single zero byte, so only the
            // entry's presence matters to getCleanExit.
            storageHandler.store(STORAGE_KEY_CLEAN_EXIT, cleanExit ? null : new byte[1], IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }
    }

    protected String getUserName() {
        if (storageHandler == null) {
            return "";
        }
        byte[] name = storageHandler.read(STORAGE_KEY_USER_NAME, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        if (name == null) {
            return "";
        }
        // An empty stored array also yields "".
        return new String(name);
    }

    protected String getPassword() {
        if (storageHandler == null) {
            return "";
        }
        byte[] passw = storageHandler.read(STORAGE_KEY_PASSWORD, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        if (passw == null) {
            return "";
        }
        return new String(passw);
    }

    protected void storeUserName(String userName) {
        if (storageHandler != null) {
            storageHandler.store(STORAGE_KEY_USER_NAME, userName.getBytes(), IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }
    }

    protected void storePassword(String password) {
        if (storageHandler != null) {
            storageHandler.store(STORAGE_KEY_PASSWORD, password.getBytes(), IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }
    }

    protected boolean isFirstStart() {
        // Reports a first start while no entry exists, and always when there is no handler.
        return storageHandler == null || storageHandler.read(STORAGE_KEY_FIRST_START, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE) == null;
    }

    protected void storeFirstStartDone(boolean firstStarted) {
        if (storageHandler != null) {
            // true writes a one-byte marker that ends the first-start state; false stores null,
            // which isFirstStart then reads as a first start again.
            storageHandler.store(STORAGE_KEY_FIRST_START, firstStarted ? new byte[1] : null, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }
    }

    public long getUpdateExecuted() {
        if (storageHandler == null) {
            return 0;
        }
        byte[] updateVersions = storageHandler.read(STORAGE_KEY_UPDATE_EXECUTED_V, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        if (updateVersions == null || updateVersions.length < 1) {
            return 0;
        }
        // The bytes are expected to be in the format written by storeUpdateExecuted through
        // Util.writeLong.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(updateVersions));
        long updateVersion = 0;
        try {
            // If reading fails, the error is logged and 0 is returned, the same value as for a
            // missing entry.
            updateVersion = Util.readLong(stream);
        } catch (IOException e) {
            if (CoreLog.canLogE()) {
                CoreLog.e("[StorageAdapter] IOException when reading updateVersion: " + e.getMessage());
            }
        } finally {
            // Failures while closing are ignored, so they never replace the value being returned.
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return updateVersion;
    }

    public void storeUpdateExecuted(long updateExecuted) {
        // The value is serialized even without a handler; only the store call is skipped.
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteout);
        try {
            Util.writeLong(out, updateExecuted);
            // Flushed before toByteArray so that every byte written through the DataOutputStream
            // is in the array.
            out.flush();
            if (storageHandler != null) {
                storageHandler.store(STORAGE_KEY_UPDATE_EXECUTED_V, byteout.toByteArray(), IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
            }
        } catch (IOException e) {
            if (CoreLog.canLogE()) {
                CoreLog.e("[StorageAdapter] Error writing updateVersion: " + e.getMessage());
            }
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }
}
