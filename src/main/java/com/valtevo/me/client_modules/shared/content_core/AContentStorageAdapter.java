/*
 * Persists channels and results through an IStorageHandler as byte arrays under keys supplied by
 * subclasses. Both formats start with a long serialization version and an int count, followed by
 * the entries. When loading, each entry begins with a short type code that the controller turns
 * into an empty object, which then fills itself from a CoreSerialisor over the same stream. A
 * version mismatch or any exception while loading yields an empty array from the controller.
 * Without a storage handler, loads return empty arrays and stores do nothing.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AContentStorageAdapter {
	protected final AContentController contentController;
	protected final IStorageHandler storageHandler;
	
	public AContentStorageAdapter(AContentController contentController, IStorageHandler storageHandler) {
		this.contentController = contentController;
		this.storageHandler = storageHandler;
	}

	/**
	 * Written first on every store. Data written under another value is discarded on load.
	 */
	protected abstract long getSerializationVersion();

	protected abstract String getChannelsStorageKey();

	protected abstract String getResultsStorageKey();
	
	/**
	 * All arrays are built using the "build..." methods of the contentController.
	 */
	public CoreChannel[] loadChannels() {
		CoreChannel[] ret = null;
		
		if (this.storageHandler == null) {
			ret = this.contentController.buildChannelArray(0);
		} else {
			// Channels are read and written with a medium-importance hint; results are not.
			byte[] storedServices = this.storageHandler.read(getChannelsStorageKey(), IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
			
			/*
			 * .. unpack them and fill channels .. 
			 */
			if (storedServices != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(storedServices));
				// The serialisor wraps the same stream that Util reads the header from, so channel
				// deserialization continues right after the count and type code.
				CoreSerialisor serialisor = new CoreSerialisor(in, null);
				
				try {
					long serializedVersion = Util.readLong(in);
					
					if (serializedVersion != getSerializationVersion()) {
						if (CoreLog.canLogW()) CoreLog.w("[ContentStorageAdapter] read a too old version (" + serializedVersion + "). Aborted.");
						ret = this.contentController.buildChannelArray(0);
						// Returning here still runs the finally block, which closes the stream.
						return ret;
					}
					
					// The stored count sizes the array. Each slot is created from the short type
					// code that precedes it, then deserialized in place.
					ret = this.contentController.buildChannelArray(Util.readInt(in));
					
					for (int i = 0; i < ret.length; i++) {
						ret[i] = this.contentController.buildEmptyChannel(in.readShort());
						ret[i].deserialize(serialisor);
					}
				} catch (Exception e) {
					// Any exception, not only I/O, replaces whatever was partly read with an empty
					// array.
					if (CoreLog.canLogW()) CoreLog.w("[ContentStorageAdapter] IOException when reading channels. Aborted.");
					e.printStackTrace();
					ret = this.contentController.buildChannelArray(0);
				} finally {
					try { in.close(); } catch (IOException e) { }
				}
			}
		}
		
		return ret;
	}
	
	public void storeChannels(CoreChannel[] toStore) {
		if (this.storageHandler != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(byteStream);
			CoreSerialisor serialisor = new CoreSerialisor(null, outStream);
			
			try {
				Util.writeLong(outStream, getSerializationVersion());
				// Writes the header the loader expects. Each element's serialize call must itself
				// emit the type code that loadChannels reads back.
				Util.writeInt(outStream, toStore.length);
				
				for (int i = 0; i < toStore.length; i++) {
					toStore[i].serialize(serialisor);
				}
				
				byteStream.flush();
				
				this.storageHandler.store(getChannelsStorageKey(), byteStream.toByteArray(), IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
			} catch (IOException e) {
				if (CoreLog.canLogW()) CoreLog.w("[ContentStorageAdapter] IOException when writing channels. Aborted.");
				e.printStackTrace();
			}
		}
	}
	
	public void storeResults(CoreResult[] toStore) {
		if (this.storageHandler != null) {
			// Reserves 64 bytes per result as an initial size; the stream grows past that if
			// needed.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(toStore.length * 64);
			DataOutputStream outStream = new DataOutputStream(byteStream);
			CoreSerialisor serialisor = new CoreSerialisor(null, outStream);
			
			try {				
				Util.writeLong(outStream, getSerializationVersion());
				Util.writeInt(outStream, toStore.length);
				
				for (int i = 0; i < toStore.length; i++) {
					toStore[i].serialize(serialisor);
				}
				
				byteStream.flush();
				
				// Stored without an importance hint, matching the hint-free read in loadResults.
				this.storageHandler.store(getResultsStorageKey(), byteStream.toByteArray());
			} catch (IOException e) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[ContentStorageAdapter] storeERsults: IOException! " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	public CoreResult[] loadResults() {
		CoreResult[] ret = null;
		
		if (this.storageHandler == null) {
			ret = this.contentController.buildResultArray(0);
		} else {
			byte[] readBytes = this.storageHandler.read(getResultsStorageKey());
			
			if (readBytes != null) {
				DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(readBytes));
				
				try {
					long serializedVersion = Util.readLong(inStream);
					
					if (serializedVersion != getSerializationVersion()) {
						if (CoreLog.canLog(ILogger.WARNING)) CoreLog.log(ILogger.WARNING, "[ContentStorageAdapter] read a too old version (" + serializedVersion + "). Aborted.");
						ret = this.contentController.buildResultArray(0);
						return ret;
					}
					
					int resultsCount = Util.readInt(inStream);
					ret = this.contentController.buildResultArray(resultsCount);
					// Created after the header is read, on the same stream, so deserialization
					// starts at the first result's data.
					CoreSerialisor serialisor = new CoreSerialisor(inStream, null);
					
					for (int i = 0; i < resultsCount; i++) {
						// CoreResult.serialize writes getType() as a short first, so the
						// controller can build the matching subclass. emptyCoreResultFilled runs
						// only after the object has read its own data.
						ret[i] = this.contentController.buildNewEmptyCoreResult(Util.readShort(inStream));
	 					ret[i].deserialize(serialisor);
	 					this.contentController.emptyCoreResultFilled(ret[i]);
					}
				} catch (Exception e) {
					// As with channels, failure gives an empty array. Here the stack trace is not
					// printed.
					if (CoreLog.canLog(ILogger.WARNING)) CoreLog.log(ILogger.WARNING, "[ContentStorageAdapter] loadResults failed with IOException: " + e.getMessage());
					ret = this.contentController.buildResultArray(0);
				}
			}
		}
		
		return ret;
	}
}
