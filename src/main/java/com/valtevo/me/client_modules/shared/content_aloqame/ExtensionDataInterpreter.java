package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.shared.constants.ExtensionFields;
import com.valtevo.trax.shared.io.FieldStreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Extracts customisations out of the transferred extension-data of an event.
 */
public class ExtensionDataInterpreter extends AFieldStreamListener {
	private boolean imageCroppingAllowed = true;
	private String snippetStarsImageUrl = null;
	private boolean isLikable = true;
	private Vector mappingRows;
	private byte[][] actionContentBlockMapping = null;
	
	/**
	 * Data that is null or at most one byte long is not parsed. All properties then keep their
	 * defaults: cropping allowed, likable, no stars URL and a null mapping.
	 */
	public ExtensionDataInterpreter(byte[] extensionData) {
		
		if (extensionData != null && extensionData.length > 1) {
			mappingRows = new Vector();
			// read the properties
			DataInputStream in = null;
			try {
				in = new DataInputStream(new ByteArrayInputStream(extensionData));
				new FieldStreamReader(in, this).read();
				// This runs only when the reader returns normally. After an IOException the
				// mapping stays null, even if some rows were already read.
				finishActionContentMapping();
			} catch (IOException e) {
				CoreLog.e("[PushEvent] IOException when loading extension data for imageCropAllowance: " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {}
				// The row list is dropped on both the success and the failure path, so it never
				// outlives construction.
				mappingRows = null; // release memory for vector
			}
		}
	}
	
	private void finishActionContentMapping() {
		final int count = mappingRows.size();
		actionContentBlockMapping = new byte[count][];
		for (int i = 0; i < count; i++) {
			actionContentBlockMapping[i] = (byte[])mappingRows.elementAt(i);
		}
	}

	public boolean isImageCroppingAllowed() {
		return imageCroppingAllowed;
	}
	
	/**
	 * The URL for the background-image of the rating-stars in this event.
	 * @return URL or NULL
	 */
	public String getRatingSnippetStarsURL() {
		return snippetStarsImageUrl;
	}
	
	/**
	 * @return the mapping rows read from the extension data, or NULL if none were read.<br />
	 * Format: [row][0 = content-block index, 1 = action index]
	 */
	public byte[][] getActionContentBlockMapping() {
		return actionContentBlockMapping;
	}

	/**
	 * @return true, if users are allowed to like this push-event
	 */
	public boolean isLikable() {
		return isLikable;
	}
	
	@Override
	public void handleBooleanField(short keyID, boolean value)
			throws IOException {
		if (keyID == ExtensionFields.USER_EVENT_DISALLOW_IMAGE_CROPPING) {
			imageCroppingAllowed = !value; // key is negative but property is positive
		} 
		else if (keyID == ExtensionFields.USER_EVENT_IS_LIKABLE) {
			isLikable = value;
		}
	}
	
	@Override
	public void handleStringField(short keyID, String value) throws IOException {
		if (keyID == ExtensionFields.USER_EVENT_RATING_SNIPPET_STAR_URL) {
			snippetStarsImageUrl = value;
		}
	}
	
	@Override
	public void handleByteField(short keyID, byte value) throws IOException {
		// Byte fields fill the most recently opened row, so they must come after a 0x0b child
		// group has been entered.
		if (keyID == (short)0x0c) { // content index
			// set the content-block index of the current row
			((byte[])mappingRows.elementAt(mappingRows.size() - 1))[0] = value;
		} 
		else if (keyID == (short)0x0d) { // action index
			// set the index of the action assigned to the content-block index
			((byte[])mappingRows.elementAt(mappingRows.size() - 1))[1] = value;
		}
	}
	
	@Override
	public void handleEnterChildren(short parentKeyID) throws IOException {
		// Each 0x0b child group opens a new two-byte row, initially {0, 0}, which the following
		// index bytes fill.
		if (parentKeyID == ExtensionFields.USER_EVENT_ACTION_CONTENT_MAPPING_ROW) {
			mappingRows.addElement(new byte[2]);
		}
	}
}
