/*
 * Adapts one shared IKeyValueDB to IStorageHandler by prefixing every key with the instance key
 * and a colon, so several handlers can share one database without clashing. Reads of keys in the
 * ignore list return null without touching the database, while stores are not filtered. The
 * storage-hint overloads drop the hint and delegate to the plain read and store.
 */
package com.valtevo.trax.client.storage;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.storage.IKeyValueDB;

public class KeyValueDBBasedStorageHandler implements IStorageHandler {

    private String instanceKey;
    private IKeyValueDB db;
    private String[] ignoreKeys;

    /**
     * every instanceKey must be unique per IKeyValueDB, as it is used as prefix of the keys.
     * 
     * @param pInstanceKey 
     * @param pArrayBasedKeyValueDB 
     * @param pIgnoreKeys keys for which read returns null
     */
    public KeyValueDBBasedStorageHandler(String pInstanceKey, IKeyValueDB pArrayBasedKeyValueDB, String[] pIgnoreKeys) {
        instanceKey = pInstanceKey;
        db = pArrayBasedKeyValueDB;
        ignoreKeys = pIgnoreKeys;
    }

    @Override
    public byte[] read(String pKey) {
        // Example: instance key "cfg" and key "pos" read database key "cfg:pos"; store builds the
        // same prefixed key.
        return ignore(pKey) ? null : db.read(instanceKey + ":" + pKey);
    }

    @Override
    public boolean store(String pKey, byte[] pValue) {
        return db.store(instanceKey + ":" + pKey, pValue);
    }

    private boolean ignore(String pKey) {
        boolean toIgnore = false;
        // A null ignore list gives size 0, so nothing is ignored; matching uses exact equals, so
        // case or whitespace differences do not match.
        for (int i = 0, size = ignoreKeys == null ? 0 : ignoreKeys.length; i < size; i++) {
            if (pKey.equals(ignoreKeys[i])) {
                toIgnore = true;
                break;
            }
        }
        return toIgnore;
    }

    @Override
    public void reset() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public byte[] read(String key, byte storageHint) {
        // Delegates to the one-argument read, so the ignore list still applies when a hint is
        // given.
        return read(key);
    }

    @Override
    public boolean store(String key, byte[] data, byte storageHint) {
        return store(key, data);
    }

}
