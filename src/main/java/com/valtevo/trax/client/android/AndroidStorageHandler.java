/*
 * Provides a singleton byte-array key/value store over three backends: a SQLite table, app-private
 * files, and files under valtevo/ on external storage. A storage hint on each call picks the
 * backend. init must run first. It migrates private files and the database from the package named
 * without "_phoenix", then builds the single instance that instance() returns until shutDown
 * clears it. The read and store methods dispatch on the hint and a device check to backend helpers
 * that share key sanitizing and quiet closing, and reset wipes all three backends.
 */
package com.valtevo.trax.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;

/**
 * Singleton key/value store that keeps byte arrays in one of three places: a SQLite table, files
 * in the app's private storage, or files under the valtevo directory on external storage.
 */
public class AndroidStorageHandler extends SQLiteOpenHelper implements IStorageHandler {
    /**
     * Compared with Build.DEVICE. On that device every store goes to private files, and
     * high-importance reads do too.
     */
    private static final String DEVICE_SAMSUNG_GT_I9000 = "GT-I9000";
    private static final String COLUMN_BIN_DATA = "data";
    private static final String COLUMN_KEY = "key";

    /**
     * These are positions in a cursor that selects every column, so they follow the column order
     * created in onCreate; changing one requires changing the other.
     */
    private static final int COLUMN_INDEX_KEY = 0;
    private static final int COLUMN_INDEX_DATA = 1;

    private static final String DATA_TABLE = "data_table";

    private static final String DB_NAME = "valtevo_me_DB";

    /**
     * Relative to the external storage root; it also prefixes every sanitized key to form that
     * key's file path there.
     */
    public static final String SD_CARD_DIRECTORY = "valtevo/";

    private static AndroidStorageHandler instance;

    private Context context;

    /**
     * Returns the existing instance without repeating any work, so the directory setup and
     * migration run only on the first call or after shutDown. Example: for package
     * "com.x.app_phoenix" it copies the private files and the database from "com.x.app", deleting
     * each source only after its copy was written; a failure on one file is logged and the loop
     * goes on to the next.
     */
    public static AndroidStorageHandler init(Context c) {
        if (instance != null) {
            return instance;
        } else {
            File baseDirectory = new File(Environment.getExternalStorageDirectory(), SD_CARD_DIRECTORY);
            if (!baseDirectory.exists()) {
                baseDirectory.mkdir();
            }

            String oldPackageName = c.getPackageName().replaceAll("_phoenix", "");

            try {
                // Throws NameNotFoundException when no package of that name is installed, which
                // skips all migration and goes straight to creating the instance.
                Context oldContext = c.createPackageContext(oldPackageName, Context.CONTEXT_IGNORE_SECURITY);

                // first of all try to get the files .... copy them over
                for (String key : oldContext.fileList()) {
                    FileInputStream fin = null;
                    FileOutputStream fout = null;
                    try {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] try copy files form old package package: " + oldPackageName + ": " + key);
                        fin = oldContext.openFileInput(key);
                        fout = c.openFileOutput(key, Context.MODE_PRIVATE);
                        // Reads the whole file into one array sized from the channel, then writes
                        // it under the same name in this app's private storage.
                        long size = fin.getChannel().size();
                        byte[] b = new byte[(int) size];
                        fin.read(b);
                        fout.write(b);
                        fin.close();
                        fout.close();
                        oldContext.deleteFile(key);
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] copied from old package: " + oldPackageName + ": " + key);
                    } catch (FileNotFoundException e1) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] tried copying old package: " + oldPackageName + " but file not find: " + key, e1);
                    } catch (ClosedChannelException e1) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] tried copying old package: " + oldPackageName + " but ClosedChannelException exception on " + key, e1);
                    } catch (IOException e1) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] tried copying old package: " + oldPackageName + " but io exception on " + key, e1);
                    } finally {
                        closeQuietly(fin);
                        closeQuietly(fout);
                    }
                }


                // finally try to copy the DB ...
                FileInputStream fin = null;
                FileOutputStream fout = null;
                try {
                    File databasePath = oldContext.getDatabasePath(AndroidStorageHandler.DB_NAME);
                    if (databasePath.exists()) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] found old DB: " + databasePath.toString());

                        fin = new FileInputStream(databasePath);
                        File newDB = c.getDatabasePath(AndroidStorageHandler.DB_NAME);
                        // Creates the parent directory and the target file before writing, so the
                        // stream has a place to write even if this app has never opened a
                        // database.
                        if (!newDB.exists()) {
                            File dbDir = newDB.getParentFile();
                            if (!dbDir.exists()) {
                                dbDir.mkdirs();
                            }
                            newDB.createNewFile();
                        }

                        fout = new FileOutputStream(newDB);
                        int read;
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1 or 0.
                        while ((read = fin.read(buffer)) > 0) {
                            fout.write(buffer, 0, read);
                        }

                        fout.close();
                        fin.close();
                        // The copy happens before the helper is constructed, so the first
                        // getWritableDatabase opens the copied file; if that file is at version 1,
                        // onUpgrade then empties its table.
                        oldContext.deleteDatabase(AndroidStorageHandler.DB_NAME);
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] copied old DB: " + databasePath.toString());
                    } else {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] tried copying old DB: " + AndroidStorageHandler.DB_NAME + " but did not exist");
                    }
                } catch (IOException e1) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] tried copying DB: " + AndroidStorageHandler.DB_NAME + " but io exception occured", e1);
                } finally {
                    closeQuietly(fin);
                    closeQuietly(fout);
                }
            } catch (PackageManager.NameNotFoundException e) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] no old package: " + oldPackageName + " found ...");
            }

            // Version 2 is what makes a database created at version 1 go through onUpgrade.
            instance = new AndroidStorageHandler(c, DB_NAME, null, 2);
            return instance;
        }
    }

    /**
     * Returns null before init or after shutDown.
     */
    public static AndroidStorageHandler instance() {
        return instance;
    }

    /**
     * Keeps the application context instead of the passed one, so the long-lived singleton does
     * not hold a shorter-lived Context alive.
     */
    private AndroidStorageHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context.getApplicationContext(), name, factory, version);
        this.context = context.getApplicationContext();
    }

    /**
     * Closes the open database and drops the singleton; a later init repeats the migration and
     * builds a new instance.
     */
    public static void shutDown() {
        if (instance != null) {
            instance.close();
            instance.context = null;
            instance = null;
        }
    }

    /**
     * Both single-argument forms use the high-importance hint. That hint maps to the SQLite table,
     * except when isDeviceSamsungGalaxyS() is true.
     */
    @Override
    public byte[] read(String key) {
        return read(key, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
    }

    @Override
    public boolean store(String key, byte[] data) {
        return store(key, data, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
    }

    /**
     * Clears all three stores: SQLite rows, files in the valtevo directory, and every private file.
     */
    @Override
    public void reset() {
        resetSQL();
        resetSdCard();
        resetInternalStorage();
    }

    @Override
    public byte[] read(String key, byte storageHint) {
        // MEDIUM reads private files and LOW reads external storage; HIGH and any other value fall
        // to the default branch.
        switch (storageHint) {
        case IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE:
            return readFromInternal(key);
        case IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE:
            return readFromSdCard(key);
        default:
            if (isDeviceSamsungGalaxyS()) {
                return readFromInternal(key);
            } else {
                return readFromSQL(key);
            }
        }
    }

    @Override
    public boolean store(String key, byte[] data, byte storageHint) {
        // On that device the hint is ignored, and every write, including a delete with null data,
        // goes to private files.
        if (isDeviceSamsungGalaxyS()) {
            return storeToInternal(key, data);
        } else {
            switch (storageHint) {
            case IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE:
                return storeToInternal(key, data);
            case IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE:
                return storeOnSdCard(key, data);
            default:
                return storeInSQL(key, data);
            }
        }

    }

    private boolean isDeviceSamsungGalaxyS() {
        return Build.DEVICE.equals(DEVICE_SAMSUNG_GT_I9000);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key column has no uniqueness constraint, so storeInSQL keeps one row per key by
        // deleting before it inserts.
        StringBuilder table = new StringBuilder();
        table.append("CREATE TABLE ").append(DATA_TABLE).append(" ");
        table.append("(").append(COLUMN_KEY).append(" TEXT, ");
        table.append(COLUMN_BIN_DATA).append(" BLOB); ");

        db.execSQL(table.toString());
    }

    private synchronized byte[] readFromSQL(String key) {
        Cursor c = null;

        try {
            SQLiteDatabase db = getWritableDatabase();

            // A null column list selects every column, which is what lets COLUMN_INDEX_DATA
            // address the blob.
            c = db.query(DATA_TABLE, null, COLUMN_KEY + "=?", new String[] { key }, null, null, null);

            // Zero rows means the key is absent; more than one row is also reported as absent
            // rather than picking one.
            if (c.getCount() <= 0 || c.getCount() > 1) {
                c.close();
                return null;
            }
            c.moveToFirst();

            byte[] ret = c.getBlob(COLUMN_INDEX_DATA);
            return ret;
        } catch (SQLException e) {
            System.err.println("[AndroidStorageHandler] SQLite error when reading " + key);
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs the delete and the insert in one transaction, and null or empty data only deletes the
     * key and returns true. If insert returns -1, the method returns false without marking the
     * transaction successful. endTransaction then rolls back the delete, so the previous value
     * survives.
     */
    private synchronized boolean storeInSQL(String key, byte[] data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();
            try {
                db.delete(DATA_TABLE, COLUMN_KEY + "=?", new String[] { key });
                if (data != null && data.length > 0) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_KEY, key);
                    values.put(COLUMN_BIN_DATA, data);

                    if (db.insert(DATA_TABLE, COLUMN_KEY, values) == -1) {
                        return false;
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return true;
        } catch (SQLException e) {
            System.err.println("[AndroidStorageHandler] SQLite error when storing " + key);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every row but keeps the table; an SQLException is not caught here and reaches the
     * caller of reset.
     */
    private synchronized void resetSQL() {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(DATA_TABLE, null, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int nuVersion) {
        // Only an upgrade from version 1 clears the rows; the table structure is left as it is.
        if (oldVersion == 1 && nuVersion > oldVersion) {
            db.delete(DATA_TABLE, null, null);
        }
    }

    /**
     * Reads <external storage>/valtevo/<sanitized key>. A missing file or any exception returns
     * null.
     */
    private byte[] readFromSdCard(String key) {
        byte[] b = null;
        FileInputStream fin = null;
        try {
            final File f = new File(Environment.getExternalStorageDirectory(), getFileNameToKey(key));
            if (!f.exists()) {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] file not found for key " + key);
                }
                return null;
            }
            fin = new FileInputStream(f);

            long size = fin.getChannel().size();
            b = new byte[(int) size];
            fin.read(b);
            fin.close();
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[AndroidStorageHandler] trying to read  " + key + " from " + key + " data: " + b);
            }

        } catch (Exception e) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] Exception while reading from record SDCard. Will continue as if entry wasnt set.", e);
            }
            b = null;
        } finally {
            closeQuietly(fin);
        }

        return b;
    }

    /**
     * Writes only when the external storage state is "mounted"; otherwise it returns false. Null
     * data deletes the file and counts as success even if no file existed. Any exception is logged
     * and yields false.
     */
    private boolean storeOnSdCard(String key, byte[] data) {
        boolean ok = false;

        try {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[AndroidStorageHandler] trying to store " + key + " in " + key + " data: " + data);
            }
            String state = android.os.Environment.getExternalStorageState();
            if ("mounted".equals(state)) {

                final File f = new File(Environment.getExternalStorageDirectory(), getFileNameToKey(key));
                if (data == null) {
                    f.delete();
                } else {
                    f.createNewFile();
                    // With append set to false, any previous content is truncated, so a shorter
                    // value fully replaces a longer one.
                    FileOutputStream fout = new FileOutputStream(f, false);
                    try {
                        fout.write(data);
                    } finally {
                        fout.close();
                    }
                }

                ok = true;
            } else if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[AndroidStorageHandler] can't store on SD-Card, not present/available. Key " + key);
            }
        } catch (Exception e) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidStorageHandler] Exception while storing data for key " + key + "to record store. Will continue as if entry wasnt set.", e);
            }
        }

        return (ok);
    }

    /**
     * Example: key "a/b:c" becomes "valtevo/a_b_c", which is resolved against the external storage
     * root.
     */
    private String getFileNameToKey(String key) {
        return SD_CARD_DIRECTORY + sanitizeKey(key);
    }

    /**
     * Deletes the entries directly inside the valtevo directory. Does nothing if the directory is
     * missing or is not a directory.
     */
    private void resetSdCard() {
        File baseDirectory = new File(Environment.getExternalStorageDirectory(), SD_CARD_DIRECTORY);
        if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[AndroidStorageHandler] Couldn't reset SD-card: base directory missing or no directory");
            }
            return;
        }

        // File.delete removes only files and empty directories, so subdirectories that are not
        // empty survive the loop.
        String[] list = baseDirectory.list();
        if (list == null) {
            // Substituting ReusableObjects.stringDummy keeps the loop from reading a null array
            // when listing fails.
            list = ReusableObjects.stringDummy;
        }

        for (int i = list.length - 1; i >= 0; i--) {
            new File(baseDirectory, list[i]).delete();
        }
    }

    /**
     * Replaces backslash, slash, colon, braces and dollar with underscore, so distinct keys such
     * as "a/b" and "a_b" map to the same file name.
     */
    private static String sanitizeKey(String toSanitize) {
        return toSanitize.replace('\\', '_').replace('/', '_').replace(':', '_').replace('{', '_').replace('}', '_').replace('$', '_');
    }

    /**
     * Called from finally blocks, where streams may already be closed; a close failure is ignored
     * so it cannot replace the method's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    public byte[] readFromInternal(String key) {
        return readFromInternal(key, context);
    }

    /**
     * Static, so it works with any Context and without the singleton. A missing file or any I/O
     * failure returns null, the same as an absent key.
     */
    public static byte[] readFromInternal(String key, Context c) {
        String s = sanitizeKey(key);
        byte[] b = null;

        try {
            FileInputStream fin = null;
            try {
                fin = c.openFileInput(s);
                long size = fin.getChannel().size();
                b = new byte[(int) size];
                fin.read(b);
                fin.close();
            } catch (FileNotFoundException e) {
                // no file no data
            } catch (ClosedChannelException e) {
                b = null;
            } catch (IOException e) {
                // a failed read yields no data
                b = null;
            } finally {
                closeQuietly(fin);
            }

            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[AndroidStorageHandler] trying to read  " + s + " from " + s + " data: " + b);
            }
        } catch (Exception e) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[J2SEStorageHandler] Exception while reading from record store. Will continue as if entry wasnt set.", e);
            }
            b = null;
        }

        return b;
    }

    /**
     * Null data deletes the private file and reports success, while MODE_PRIVATE replaces any
     * earlier content. Exceptions are logged and give false.
     */
    public static boolean storeToInternal(String key, byte[] data, Context c) {
        String s = sanitizeKey(key);
        boolean ok = false;

        try {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[AndroidStorageHandler] trying to store " + s + " in " + s + " data: " + data);
            }
            if (data == null) {
                c.deleteFile(s);
            } else {
                FileOutputStream fout = c.openFileOutput(s, Context.MODE_PRIVATE);
                try {
                    fout.write(data);
                } finally {
                    fout.close();
                }
            }
            ok = true;
        } catch (Exception e) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[J2SEStorageHandler] Exception while storing data for key " + s + "to record store. Will continue as if entry wasnt set.", e);
            }
        }

        return (ok);
    }

    public boolean storeToInternal(String key, byte[] data) {
        return storeToInternal(key, data, context);
    }

    /**
     * Deletes every file in this app's private storage, including files written by code other than
     * this class.
     */
    public void resetInternalStorage() {
        String[] fileList = context.fileList();
        for (int i = 0; i < fileList.length; i++) {
            context.deleteFile(fileList[i]);
        }
    }

}
