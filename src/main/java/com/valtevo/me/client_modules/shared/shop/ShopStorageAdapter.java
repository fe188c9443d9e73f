/*
 * Keeps shop state in the key-value storage handler through static helpers. Pending subscribe and
 * unsubscribe jobs are written as binary records through a StoreTask for each kind. Shop lists are
 * serialized under a key per list ID, and two timestamps are stored as single longs. A one-byte
 * version under its own key gates the loading of jobs and lists, and writing jobs or lists stamps
 * that version first. The timestamps are read whatever the version.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ShopStorageAdapter {

    private static final boolean DEBUG = false;
    /**
     * validVersion compares both the length and this single byte. Changing it makes stored jobs
     * and lists load as null until they are written again.
     */
    private static final byte[] STORAGE_VERSION = new byte[]{13};
    public static final String STORAGE_KEY_SUBSCRIBE_JOBS = "com.valtevo.me.client_modules.shared.shop.subscribe_job";
    public static final String STORAGE_KEY_UNSUBSCRIBE_JOBS = "com.valtevo.me.client_modules.shared.shop.unsubscribe_job";
    public static final String STORAGE_KEY_LIST = "com.valtevo.me.client_modules.shared.shop.list";
    public static final String STORAGE_KEY_VERSION = "com.valtevo.me.client_modules.shared.shop.vsn";
    public static final String STORAGE_KEY_LAST_ENTER = "com.valtevo.me.client_modules.shared.shop.last_enter";
    public static final String STORAGE_KEY_LAST_UPDATE = "com.valtevo.me.client_modules.shared.shop.last_update";

    private ShopStorageAdapter() {
    }

    /**
     * The Vector must hold only SubscribeJob objects, because the task casts each element.
     */
    public static void storeSubscribeJobs(ShopController sc, IStorageHandler storageHandler, Vector jobs) {
        store(storageHandler, new StoreSubscribeJobsTask(sc, jobs));
    }

    public static void storeUnsubscribeJobs(ShopController sc, IStorageHandler storageHandler, Vector jobs) {
        store(storageHandler, new StoreUnsubscribeJobsTask(sc, jobs));
    }

    /**
     * Returns null when nothing is stored or the version does not match, and an empty array when
     * decoding fails.
     */
    public static SubscribeJob[] loadSubscribeJobs(ShopController sc, IStorageHandler storageHandler) {
        return (SubscribeJob[]) load(sc, storageHandler, new StoreSubscribeJobsTask(sc));
    }

    public static UnsubscribeJob[] loadUnsubscribeJobs(ShopController sc, IStorageHandler storageHandler) {
        return (UnsubscribeJob[]) load(sc, storageHandler, new StoreUnsubscribeJobsTask(sc));
    }

    /**
     * Has three outcomes. It returns null for a missing handler, missing data or a wrong version,
     * the task's empty array for a decoding failure, and the decoded array otherwise.
     */
    private static Object[] load(ShopController sc, IStorageHandler storageHandler, StoreTask task) {
        Object[] result;
        final byte[] data;
        if (storageHandler == null) {
            data = null;
        } else {
            data = storageHandler.read(task.getStorageKey());
        }

        if (data != null && validVersion(storageHandler)) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                if (validVersion(storageHandler)) // may not be valid
                {
                    result = task.load(in);
                } else {
                    return null;
                }
            } catch (Exception e) {
                CoreLog.log(ILogger.ERROR, "[ShopStorageAdapter] load failed: IOException! " + e);
                e.printStackTrace();
                // Any failure while decoding, such as truncated data or a negative stored count,
                // ends here and gives an empty array instead of null.
                result = task.getEmptyResponse();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    private static void store(IStorageHandler storageHandler, StoreTask task) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(byteStream);
        try {
            // The version is stamped before the payload is written. If task.store fails, the
            // version stays stamped while the key keeps its previous payload.
            writeVersion(storageHandler);
            task.store(out);
            byteStream.flush();
            storageHandler.store(task.getStorageKey(), byteStream.toByteArray());
        } catch (IOException e) {
            CoreLog.log(ILogger.ERROR, "[ShopStorageAdapter]  IOException!" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static long loadLastChannelStoreEntering(IStorageHandler storageHandler) {
        // Returns 0 when nothing has been stored yet.
        return readLong(storageHandler, STORAGE_KEY_LAST_ENTER);
    }

    public static void storeLastChannelStoreEntering(IStorageHandler storageHandler, long lastEntering) {
        writeLong(storageHandler, STORAGE_KEY_LAST_ENTER, lastEntering);
    }

    public static long loadLastChannelStoreUpdate(IStorageHandler storageHandler) {
        return readLong(storageHandler, STORAGE_KEY_LAST_UPDATE);
    }

    public static void storeLastChannelStoreUpdate(IStorageHandler storageHandler, long lastUpdate) {
        writeLong(storageHandler, STORAGE_KEY_LAST_UPDATE, lastUpdate);
    }

    /**
     * Gives 0 when there is no handler, no data or an empty value, or when reading throws an
     * IOException. No version check applies here.
     */
    private static long readLong(IStorageHandler storageHandler, String key) {
        final byte[] rawBytes;
        if (storageHandler == null) {
            rawBytes = null;
        } else {
            rawBytes = storageHandler.read(key);
        }
        long value = 0;
        if (rawBytes != null && rawBytes.length >= 1) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawBytes));
            try {
                value = Util.readLong(in);
            } catch (IOException e) {
                if (CoreLog.canLogW()) {
                    CoreLog.w("[ShopStorageAdapter] IOexception when loading last store entering. aborted.");
                }
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return value;
    }

    private static void writeLong(IStorageHandler storageHandler, String key, long value) {
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(byteOut);
        try {
            Util.writeLong(out, value);
            out.flush();
            storageHandler.store(key, byteOut.toByteArray());
        } catch (IOException e) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[ShopStorageAdapter] IOexception when writing last store entering. aborted.");
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The version is stamped even when the list is null, and in that case nothing else is written.
     */
    public static void storeShopList(IStorageHandler storageHandler, ShopList list) {
        if (storageHandler != null) {
            writeVersion(storageHandler);
        }
        if (storageHandler == null || list == null) {
            return;
        }
        try {
            storageHandler.store(buildListStorageKey(list.getID()), CoreSerialisor.serializableAsBytes(list));
            if (CoreLog.canLogV()) {
                CoreLog.v("[ShopStorageAdapter] stored successfully list " + list);
            }
        } catch (IOException e) {
            if (CoreLog.canLogE()) {
                CoreLog.e("[ShopStorageAdapter] storing of shoplist failed");
            }
        }
    }

    private static String buildListStorageKey(long ID) {
        // List 7 is stored under STORAGE_KEY_LIST followed by "7", so each list has its own key.
        return STORAGE_KEY_LIST + ID;
    }

    /**
     * Returns null when the version is invalid or nothing is stored under the list's key. If
     * deserialize throws, the error is logged and the ShopList created here is still returned.
     */
    public static ShopList loadShopList(ShopController sc, IStorageHandler storageHandler, long ID) {
        ShopList ret = null;
        // no valid version, no load
        if (!validVersion(storageHandler)) {
            return null;
        }
        final byte[] bs;
        if (storageHandler == null) {
            bs = null;
        } else {
            bs = storageHandler.read(buildListStorageKey(ID));
        }
        if (bs != null) {
            final CoreSerialisor byteArraySerialisor = CoreSerialisor.getByteArraySerialisor(bs);
            ret = new ShopList(sc);
            try {
                ret.deserialize(byteArraySerialisor);
                if (CoreLog.canLogV()) {
                    CoreLog.v("[ShopStorageAdapter] loaded successfully list " + ID);
                }
            } catch (Throwable e) {
                if (CoreLog.canLogE()) {
                    CoreLog.e("[ShopStorageAdapter] loading of shoplist " + ID + " failed: " + e);
                }
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * @param storageHandler to store into
     */
    public static void writeVersion(IStorageHandler storageHandler) {
        // The handler must not be null: storeShopList checks for null before calling this, and
        // store does not.
        storageHandler.store(STORAGE_KEY_VERSION, STORAGE_VERSION);
    }

    /**
     * False for a null handler, a missing version key, or a value of another length or first byte.
     */
    public static boolean validVersion(IStorageHandler storageHandler) {
        boolean valid = false;
        if (storageHandler != null) {
            final byte[] got = storageHandler.read(STORAGE_KEY_VERSION);
            if (got != null
                    && got.length == STORAGE_VERSION.length
                    && got[0] == STORAGE_VERSION[0]) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * One implementation per record kind. load must read the fields in exactly the order store
     * writes them.
     */
    private static interface StoreTask {

        String getStorageKey();

        void store(DataOutputStream out) throws IOException;

        Object[] load(DataInputStream in) throws IOException;

        Object[] getEmptyResponse();
    }

    private static class StoreUnsubscribeJobsTask implements StoreTask {

        private final Vector jobs;
        private final ShopController shopController;

        public StoreUnsubscribeJobsTask(ShopController sc, Vector jobs) {
            shopController = sc;
            this.jobs = jobs;
        }

        public StoreUnsubscribeJobsTask(ShopController sc) {
            // Loading-only form: jobs is null, so store must not be called on a task built this
            // way.
            this(sc, null);
        }

        @Override
        public void store(DataOutputStream out) throws IOException {
            // Record layout: a short count, then for each job a long, a long and a byte. The count
            // is written as a short and read back signed, so counts up to 32767 round-trip.
            out.writeShort(jobs.size());
            // Writing from the last job and filling from the last slot keeps the order: [J0, J1]
            // is written as J1, J0 and read back into ret[1] = J1, ret[0] = J0.
            for (int i = jobs.size() - 1; i >= 0; i--) {
                out.writeLong(((UnsubscribeJob) jobs.elementAt(i)).getToUnsubscribeID());
                out.writeLong(((UnsubscribeJob) jobs.elementAt(i)).getSequenceID());
                out.writeByte(((UnsubscribeJob) jobs.elementAt(i)).getUnsubscribeReason());
            }
        }

        @Override
        public String getStorageKey() {
            return STORAGE_KEY_UNSUBSCRIBE_JOBS;
        }

        @Override
        public Object[] load(DataInputStream in) throws IOException {
            final UnsubscribeJob[] ret = new UnsubscribeJob[in.readShort()];
            for (int i = ret.length - 1; i >= 0; i--) {
                // Java evaluates arguments left to right, so the reads follow the written order:
                // the ID to unsubscribe, the sequence ID, then the reason.
                ret[i] = new UnsubscribeJob(shopController, in.readLong(), in.readLong(), in.readByte());
            }
            return ret;
        }

        @Override
        public Object[] getEmptyResponse() {
            return new UnsubscribeJob[0];
        }
    }

    private static class StoreSubscribeJobsTask implements StoreTask {

        private final Vector jobs;
        private final ShopController shopController;

        public StoreSubscribeJobsTask(ShopController sc, Vector jobs) {
            this.jobs = jobs;
            shopController = sc;
        }

        public StoreSubscribeJobsTask(ShopController controller) {
            // Loading-only form with no jobs; calling store on it would fail on the null Vector.
            this(controller, null);
        }

        @Override
        public void store(DataOutputStream out) throws IOException {
            // Record layout: a short count, then for each job a long ID, a short deck position and
            // a long sequence ID, written from the last job to the first.
            out.writeShort(jobs.size());
            for (int i = jobs.size() - 1; i >= 0; i--) {
                final SubscribeJob currentJob = (SubscribeJob) jobs.elementAt(i);
                out.writeLong(currentJob.getToSubscribeID());
                out.writeShort(currentJob.getTargetDeckPosition());
                out.writeLong(currentJob.getSequenceID());
            }
        }

        @Override
        public Object[] load(DataInputStream in) throws IOException {
            final SubscribeJob[] ret = new SubscribeJob[in.readShort()];
            for (int i = ret.length - 1; i >= 0; i--) {

                // The left-to-right evaluation of the arguments reads the ID, deck position and
                // sequence ID in the order store wrote them.
                ret[i] = new SubscribeJob(shopController, in.readLong(), in.readShort(), in.readLong());
            }
            return ret;
        }

        @Override
        public String getStorageKey() {
            return STORAGE_KEY_SUBSCRIBE_JOBS;
        }

        @Override
        public Object[] getEmptyResponse() {
            return new SubscribeJob[0];
        }
    }
}
