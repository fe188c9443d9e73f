/*
 * Persists content state through an IStorageHandler: the read and notified LRU queues, and
 * parachannels, each under a key built from this class's name, while the channel and result keys
 * and the version are supplied through overrides of the base class. Queues are written as their
 * own serialization with medium importance and no version header. A parachannel record starts with
 * the serialization version, followed by the channel's data, and loading rejects any record whose
 * version differs. Loading and storing do nothing when the handler is null, and I/O and parsing
 * failures are logged and swallowed.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaService;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceController;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.AContentStorageAdapter;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.client.lruqueue.IntLruQueue;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Adapter that saves and loads content data to and from disk.
 */
public class ValtevoMeContentStorageAdapter extends AContentStorageAdapter {

    /**
     * Version written in front of the serialized data.
     */
    private static final long SERIALIZING_VERSION = 29L;

	public static final String STORAGE_KEY_SERVICES =
			ValtevoMeContentStorageAdapter.class.getName() + ".services";
	public static final String STORAGE_KEY_READ_QUEUE =
			ValtevoMeContentStorageAdapter.class.getName() + ".read_queue";
	public static final String STORAGE_KEY_NOTIFIED_QUEUE =
			ValtevoMeContentStorageAdapter.class.getName() + ".notified_queue";
	public static final String STORAGE_KEY_KEPT_RESULTS =
			ValtevoMeContentStorageAdapter.class.getName() + ".kept_events";
	
	/** the prefix of the storage keys of parachannels */
	public static final String STORAGE_KEY_PARA_PREFIX =
			ValtevoMeContentStorageAdapter.class.getName() + ".para";

    @Override
    protected long getSerializationVersion() {
        // Changing this value makes loadParaChannel reject every parachannel stored under the
        // previous value and return null.
        return SERIALIZING_VERSION;
    }

	@Override
	protected String getChannelsStorageKey() {
		return STORAGE_KEY_SERVICES;
	}

	@Override
	protected String getResultsStorageKey() {
		return STORAGE_KEY_KEPT_RESULTS;
	}

	public ValtevoMeContentStorageAdapter(AContentController contentController, IStorageHandler storageHandler) {
		super(contentController, storageHandler);
	}

    protected void loadReadQueue(IntLruQueue toFill) {
        loadQueue(toFill, STORAGE_KEY_READ_QUEUE);
    }

    protected void loadNotifyQueue(IntLruQueue toFill) {
        loadQueue(toFill, STORAGE_KEY_NOTIFIED_QUEUE);
    }

	private void loadQueue(IntLruQueue toFill, String key) {
        byte[] buffer = null;
		if (storageHandler != null) {
			buffer = storageHandler.read(key, IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
		}
        // A missing record or a null handler leaves toFill as it was passed in.
        if (buffer != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			try {
                toFill.deserialize(new ClientSerialisor(new DataInputStream(byteStream), null));
                byteStream.close();
            }
            catch (Exception e) {
                if (CoreLog.canLogE()) CoreLog.e("[ValtevoMeContentStorageAdapter] loading of queue failed: " + key);
            }
        }
	}

    protected void storeReadQueue(IntLruQueue toStore) {
        storeQueue(toStore, STORAGE_KEY_READ_QUEUE);
    }

    protected void storeNotifyQueue(IntLruQueue toStore) {
        storeQueue(toStore, STORAGE_KEY_NOTIFIED_QUEUE);
    }

    private void storeQueue(IntLruQueue toStore, String key) {
		if (storageHandler != null) {
            // The capacity is only an initial size hint of eight bytes per entry; the stream grows
            // as needed.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(toStore.size() * 8);
            try {
                toStore.serialize(new ClientSerialisor(null, new DataOutputStream(byteStream)));
                // Queues are stored with medium importance, while parachannels below are stored
                // without an importance hint.
                storageHandler.store(key, byteStream.toByteArray(), IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
                byteStream.close();
            }
            catch (Throwable e) {
                CoreLog.w("[ValtevoMeStorageAdapter] storing of queue failed: " + key);
            }
        }
	}

    /**
     * Stores a parachannel to disk.
     */
	public void storeParaChannel(short storageType, ParaService toStore) {
        if (storageHandler != null && toStore != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(byteStream);
            CoreSerialisor serialisor = new CoreSerialisor(null, outStream);
            try {
                // The version is written first so that loadParaChannel can reject records from
                // other versions before parsing anything else.
                Util.writeLong(outStream, getSerializationVersion());
                toStore.serialize(serialisor);
                byteStream.flush();
                // The key is the prefix followed by the decimal type; for example, type 3 gives
                // com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentStorageAdapter.para3,
                // and loadParaChannel builds the same key.
                storageHandler.store(STORAGE_KEY_PARA_PREFIX + storageType, byteStream.toByteArray());
            }
            catch (IOException e) {
                if (CoreLog.canLogW()) {
                    CoreLog.w("[ContentStorageAdapter] IOException when writing channels. Aborted.");
                }
                e.printStackTrace();
            }
		}
	}

    /**
     * Loads a stored parachannel of a certain type.
     */
    public ParaService loadParaChannel(ParaServiceController psc, short storageType) {
        // Returns null when there is no handler, no stored record, a version mismatch, or any
        // exception while building or reading the channel.
        ParaService ret = null;
        if (storageHandler != null) {
            byte[] rawData =
					storageHandler == null ? null :
							storageHandler.read(STORAGE_KEY_PARA_PREFIX + storageType);
            if (rawData != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawData));
                CoreSerialisor serialisor = new CoreSerialisor(in, null);
                try {
                    long serializedVersion = Util.readLong(in);
                    // Data of another version is not parsed.
                    if (serializedVersion != getSerializationVersion()) {
                        if (CoreLog.canLogW()) {
                            CoreLog.w("[ValtevoMeContentStorageAdapter] " +
                                    "read a too old version (" + serializedVersion + "). Aborted.");
                        }
                        // Returning from inside try still runs the finally block, so the stream is
                        // closed on this path too.
                        return null;
                    }
					// The controller supplies an empty channel of the requested type; a result
					// that is not a ParaService fails the cast and lands in the catch, which gives
					// null.
					ret = (ParaService) psc.buildEmptyChannel(storageType);
                    // The record is expected to hold its type as a short right after the version;
                    // a mismatch is only logged, and the data is still deserialized into the
                    // channel of the requested type.
                    short readType = in.readShort();
					if (readType != storageType) {
						if (CoreLog.canLogW()) {
							CoreLog.w("[ValtevoMeContentStorageAdapter] " +
									"Bad: Tried to load a parachannel with different type than loaded data indicated");
						}
					}
					ret.deserialize(serialisor);
                }
                catch (Exception e) {
                    if (CoreLog.canLogW()) {
                        CoreLog.w("[ValtevoMeContentStorageAdapter] IOException when reading parachannel. Aborted.");
                    }
                    e.printStackTrace();
                    // Any partly filled channel is discarded.
                    ret = null;
                }
                finally {
                    try {
                        in.close();
                    }
                    catch (IOException ignore) {

                    }
                }
            }
        }
        return ret;
    }

}
