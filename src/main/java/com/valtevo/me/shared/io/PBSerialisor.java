/*
 * Converts the event model (user events, their actions, presentations, anchors, content blocks and
 * content snippets) to and from a binary stream. Each writeXxx method has a readXxx counterpart
 * that must consume the same fields in the same order. Polymorphic values (actions, content
 * blocks, snippets) are written with a leading type byte. readAction, readContentBlock and
 * readContentSnippet consume that byte, create the matching class and let it deserialize the rest
 * through this object. Raw fields go straight to the data streams through Util, while
 * shared-format pieces such as the base user event and coordinates go through the wrapped
 * Serialisor, so both must point at the same streams.
 */
package com.valtevo.me.shared.io;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.ChatAction;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.InputFormWebActionProperties;
import com.valtevo.me.shared.events.NoAction;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.me.shared.events.RatingContentSnippet;
import com.valtevo.me.shared.events.ReferenceContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;
import com.valtevo.me.shared.events.ShowOnMapAction;
import com.valtevo.me.shared.events.SignalAction;
import com.valtevo.me.shared.events.SmsAction;
import com.valtevo.me.shared.events.StoreAction;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.TrackingWebActionProperties;
import com.valtevo.me.shared.events.UserEvent;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds and delegates write and read operations on objects.
 */
public class PBSerialisor {
	/**
	 * Created by the shared factory from the same streams. It handles the parts of the format
	 * owned by the shared library: the base UserEvent fields, float arrays and coordinates.
	 */
	private Serialisor serialisor;
	/**
	 * Kept alongside the serialisor so Util calls and serialisor calls interleave on one stream.
	 * May be null when the instance is only used for writing.
	 */
	private DataInputStream inStream;
	private DataOutputStream outStream;

	public Serialisor getSerialisor() {
		return serialisor;
	}

	/**
	 * Either stream may be null, as the two static factories below do, as long as only the other
	 * direction is used.
	 */
	public PBSerialisor(DataInputStream inStream, DataOutputStream outStream) {
		this.serialisor = SerialisorFactoryFactory.getInstance()
				.createInstance(inStream, outStream);
		this.inStream = inStream;
		this.outStream = outStream;
	}

	/**
	 * Updates both this object and the wrapped serialisor. Replacing only one would make Util
	 * reads and serialisor reads consume different streams.
	 */
	public void setIn(DataInputStream inStream) {
		this.inStream = inStream;
		serialisor.setIn(inStream);
	}

	/**
	 * Same pairing rule as setIn, for the output side.
	 */
	public void setOut(DataOutputStream outStream) {
		this.outStream = outStream;
		serialisor.setOut(outStream);
	}

	/**
	 * Returns a byte array containing the serialization of the serializable
	 * object.
	 * 
	 * @param source the object to serialize
	 * @return the serialized bytes
	 */
	public static byte[] serializableAsBytes(PBSerialisable source)
			throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		// No input stream is given, so source.serialize must only write. DataOutputStream does not
		// buffer, so every byte is already in bout when toByteArray runs.
		PBSerialisor ser = new PBSerialisor(null, dout);
		source.serialize(ser);
		return bout.toByteArray();
	}

	/**
	 * Create a serialisor that allows reading objects from the given byte
	 * array.
	 * 
	 * @param input the bytes to read from
	 * @return a serialisor reading from the given bytes
	 */
	public static PBSerialisor getByteArraySerialisor(byte[] input) {
		ByteArrayInputStream bin = new ByteArrayInputStream(input);
		DataInputStream din = new DataInputStream(bin);
		// Read-only instance. Any write call would hit the null output stream.
		return new PBSerialisor(din, null);
	}

	/**
	 * Layout, in order: base event via the serialisor, byte-length float array, the four actions
	 * (delete, execute, receive, show details), easter-egg flag, optional anchor, presentation,
	 * optional access token and event type byte. readUserEvent depends on exactly this order.
	 */
	public void writeUserEvent(UserEvent event) throws IOException {
		event.serialize(serialisor);
		serialisor.writeByteLenFloats(event.getAdditionalSortingIndices());
		event.getOnDelete().serialize(this);
		event.getOnExecute().serialize(this);
		event.getOnReceive().serialize(this);
		event.getOnShowDetails().serialize(this);
		Util.writeBoolean(outStream, event.isEasterEgg());
		// The anchor is preceded by a presence flag, so the reader knows whether coordinate bytes
		// follow.
		PointAnchor anchor = event.getAnchor();
		if (anchor == null) {
			Util.writeBoolean(outStream, false);
		} else {
			Util.writeBoolean(outStream, true);
			anchor.serialize(this);
		}
		// A missing presentation is written as a default EventPresentation rather than flagged.
		// The reader can then always read a presentation block unconditionally.
		if (event.getPresentation() == null) {
			new EventPresentation().serialize(this);
		} else {
			event.getPresentation().serialize(this);
		}

		// A presence flag followed by a short-length string, only when the token is non-null. A
		// null token therefore costs one byte.
		Util.writeBoolean(outStream, event.getAccesTokenWithResolver() == null ? false
				: true);
		if (event.getAccesTokenWithResolver() != null)
			Util.writeShortLenString(outStream, event.getAccesTokenWithResolver());
		Util.writeByte(outStream, event.getEventType());
	}

	/**
	 * Mirrors writeUserEvent field by field. Each readAction call consumes one complete action
	 * including its type header.
	 */
	public void readUserEvent(UserEvent event) throws IOException {
		event.deserialize(serialisor);
		event.setAdditionalSortingIndices(serialisor.readByteLenFloats());
		event.setOnDelete(readAction());
		event.setOnExecute(readAction());
		event.setOnReceive(readAction());
		event.setOnShowDetails(readAction());
		event.setEasterEgg(Util.readBoolean(inStream));
		// On a true flag, the coordinates are read into the event's existing anchor object, which
		// is then set back. On false, the event's anchor is left as it was.
		if (Util.readBoolean(inStream)) {
			PointAnchor anchor = event.getAnchor();
			anchor.deserialize(this);
			event.setAnchor(anchor);
		}

		// A fresh presentation is always created and read, matching the writer, which never omits
		// this block.
		EventPresentation presentation = new EventPresentation();
		presentation.deserialize(this);
		event.setPresentation(presentation);

		if (Util.readBoolean(inStream))
			event.setAccesTokenWithResolver(Util.readShortLenString(inStream));

		event.setEventType(Util.readByte(inStream));
	}

	/**
	 * Consumes the header written by writeActionBase (type byte, label flag, optional label, icon
	 * byte) before the subclass body. The individual readXxxAction methods therefore must not read
	 * these fields again.
	 */
	public Action readAction() throws IOException {
		byte type = Util.readByte(inStream);
		Action action;

		String customLabel = null;
		if (Util.readBoolean(inStream)) {
			customLabel = Util.readShortLenString(inStream);
		}

		byte customIcon = Util.readByte(inStream);

		// For example, a stream starting with the byte for ACTION_CALL, a false label flag and an
		// icon byte yields a CallAction whose number is read next by its deserialize.
		switch (type) {
		case PBConstants.ACTION_OPEN_BROWSER:
			action = new WebAction();
			break;
		case PBConstants.ACTION_SIGNAL:
			action = new SignalAction();
			break;
		case PBConstants.ACTION_NONE:
			// Type 2 gives back a new NoAction, so the label and icon below stay with this action.
			action = new NoAction();
			break;
		case PBConstants.ACTION_LIST:
			action = new ActionList();
			break;
		case PBConstants.ACTION_CHAT:
			action = new ChatAction();
			break;
		case PBConstants.ACTION_CALL:
			action = new CallAction();
			break;
		case PBConstants.ACTION_SMS:
			action = new SmsAction();
			break;
		case PBConstants.ACTION_SHOW_ON_MAP:
			action = new ShowOnMapAction();
			break;
		case PBConstants.ACTION_EMAIL:
			action = new EMailAction();
			break;
		case PBConstants.ACTION_STORE:
			action = new StoreAction();
			break;
		// An unknown type raises an unchecked RuntimeException, not IOException, so callers
		// catching only IOException will not stop it.
		default:
			throw new RuntimeException("unknown action type: " + type);
		}

		// The label and icon are applied after the body is read, so they override anything the
		// subclass deserialize may have set.
		action.deserialize(this);
		action.setCustomLabel(customLabel);
		action.setCustomIcon(customIcon);

		return action;
	}

	/**
	 * Reads only the URL. The header was already consumed by readAction.
	 */
	public void readWebAction(WebAction action) throws IOException {
		action.setUrl(Util.readIntLenString(inStream));
	}

	/**
	 * Header first, then the URL as an int-length string, matching readAction followed by
	 * readWebAction.
	 */
	public void writeWebAction(WebAction action) throws IOException {
		writeActionBase(action);
		Util.writeIntLenString(outStream, action.getUrl());
	}

	/**
	 * Property objects carry no action header: a short program id, an int-length benefit string,
	 * then an int terms id.
	 */
	public void readPartnerTransactionWebActionProperties(
			PartnerTransactionWebActionProperties actionProperties)
			throws IOException {
		actionProperties.setPartnerProgramID(Util.readShort(inStream));
		actionProperties.setBenefit(Util.readIntLenString(inStream));
		actionProperties.setTermsID(Util.readInt(inStream));
	}

	public void writePartnerTransactionWebActionProperties(
			PartnerTransactionWebActionProperties actionProperties)
			throws IOException {
		Util.writeShort(outStream, actionProperties.getPartnerProgramID());
		Util.writeIntLenString(outStream, actionProperties.getBenefit());
		Util.writeInt(outStream, actionProperties.getTermsID());
	}

	/**
	 * Only the JSON form definition, as an int-length string, with no header or presence flag.
	 */
	public void readInputFormWebActionProperties(
			InputFormWebActionProperties actionProperties) throws IOException {
		actionProperties.setJsonFormDefinition(Util.readIntLenString(inStream));
	}

	public void writeInputFormWebActionProperties(
			InputFormWebActionProperties actionProperties) throws IOException {
		Util.writeIntLenString(outStream,
				actionProperties.getJsonFormDefinition());
	}

	/**
	 * Single int-length JSON string, symmetric with the writer below.
	 */
	public void readTrackingWebActionProperties(
			TrackingWebActionProperties actionProperties) throws IOException {
		actionProperties.setJson(Util.readIntLenString(inStream));
	}

	public void writeTrackingWebActionProperties(
			TrackingWebActionProperties actionProperties) throws IOException {
		Util.writeIntLenString(outStream, actionProperties.getJson());
	}

	/**
	 * The feed id is a full 8-byte long.
	 */
	public void readStoreAction(StoreAction action) throws IOException {
		action.setFeedId(Util.readLong(inStream));
	}

	public void writeStoreAction(StoreAction action) throws IOException {
		writeActionBase(action);
		Util.writeLong(outStream, action.getFeedId());
	}

	/**
	 * The same body layout as CallAction: a single int-length number string.
	 */
	public void readSmsAction(SmsAction action) throws IOException {
		action.setNumber(Util.readIntLenString(inStream));
	}

	public void writeSmsAction(SmsAction action) throws IOException {
		writeActionBase(action);
		Util.writeIntLenString(outStream, action.getNumber());
	}

	/**
	 * Urgency occupies one byte.
	 */
	public void readSignalAction(SignalAction action) throws IOException {
		action.setUrgency(Util.readByte(inStream));
	}

	public void writeSignalAction(SignalAction action) throws IOException {
		writeActionBase(action);
		Util.writeByte(outStream, action.getUrgency());
	}

	public void readCallAction(CallAction action) throws IOException {
		action.setNumber(Util.readIntLenString(inStream));
	}

	public void writeCallAction(CallAction action) throws IOException {
		writeActionBase(action);
		Util.writeIntLenString(outStream, action.getNumber());
	}

	/**
	 * A NoAction has no body, so the header is its whole encoding. readNoAction accordingly reads
	 * nothing.
	 */
	public void writeNoAction(NoAction action) throws IOException {
		writeActionBase(action);
	}

	public void readNoAction(NoAction action) {

	}

	/**
	 * Common action header: type byte, label-present flag, short-length label only when the flag
	 * is true, then icon byte. The icon byte is always written, even when no label is set.
	 */
	private void writeActionBase(Action action) throws IOException {
		Util.writeByte(outStream, action.getActionType());
		Util.writeBoolean(outStream, action.getCustomLabel() != null);
		if (action.getCustomLabel() != null)
			Util.writeShortLenString(outStream, action.getCustomLabel());

		Util.writeByte(outStream, action.getCustomIcon());
	}

	/**
	 * A list action is its header followed by a counted list of nested actions, each with its own
	 * header. Lists can therefore nest.
	 */
	public void writeActionSet(ActionList set) throws IOException {
		writeActionBase(set);
		writePBSerialisableList(set.getActions());
	}

	/**
	 * Writes an int count, then lets each element serialize itself. The matching readers expect
	 * every element to begin with its type byte, which the writeXxx methods here emit first.
	 */
	private void writePBSerialisableList(PBSerialisable[] objects)
			throws IOException {
		int l = objects.length;
		Util.writeInt(outStream, l);
		for (int i = 0; i < objects.length; i++) {
			objects[i].serialize(this);
		}
	}

	/**
	 * A negative count is rejected with IOException before allocation. Each element goes through
	 * readAction, so nested lists recurse.
	 */
	public void readActionSet(ActionList set) throws IOException {
		int l = Util.readInt(inStream);
		if (l < 0) {
			throw new IOException("invalid action count: " + l);
		}
		Vector read = new Vector();
		for (int i = 0; i < l; i++) {
			read.addElement(readAction());
		}
		// The raw Vector is copied into a typed array because setActions takes Action[].
		Action[] actions = new Action[read.size()];
		read.copyInto(actions);
		set.setActions(actions);
	}

	/**
	 * Field order is description, headline, icon URL, then layout byte. It must match
	 * writeEventPresentation.
	 */
	public void readEventPresentation(EventPresentation p) throws IOException {
		p.setDesc(Util.readIntLenString(inStream));
		p.setHeadline(Util.readIntLenString(inStream));
		p.setIconUrl(Util.readIntLenString(inStream));
		p.setLayout(Util.readByte(inStream));
	}

	public void writeEventPresentation(EventPresentation p) throws IOException {
		Util.writeIntLenString(outStream, p.getDesc());
		Util.writeIntLenString(outStream, p.getHeadline());
		Util.writeIntLenString(outStream, p.getIconUrl());
		Util.writeByte(outStream, p.getLayout());
	}

	/**
	 * Only the coordinate is stored, and its encoding is left to the shared serialisor.
	 */
	public void writePointAnchor(PointAnchor anchor) throws IOException {
		anchor.getPoint().serialize(serialisor);
	}

	/**
	 * Deserializes into the anchor's current Coord instance rather than a new one, then sets it
	 * back on the anchor.
	 */
	public void readPointAnchor(PointAnchor anchor) throws IOException {
		Coord c = anchor.getPoint();
		c.deserialize(serialisor);

		anchor.setPoint(c);
	}

	/**
	 * Unlike the user event token, this token has no presence flag: a short-length string is
	 * always read, followed by the long target feed id.
	 */
	public void readChatAction(ChatAction chatAction) throws IOException {
		chatAction.setAccessTokenOfTargetWithResolver(Util
				.readShortLenString(inStream));
		chatAction.setFeedIdOfTarget(Util.readLong(inStream));
	}

	public void writeChatAction(ChatAction chatAction) throws IOException {
		writeActionBase(chatAction);
		Util.writeShortLenString(outStream,
				chatAction.getAccessTokenOfTargetWithResolver());
		Util.writeLong(outStream, chatAction.getFeedIdOfTarget());
	}

	/**
	 * A show-on-map action is encoded by its header alone, so there is no body to read.
	 */
	public void readShowOnMapAction(ShowOnMapAction showOnMapAction) {
	}

	public void writeShowOnMapAction(ShowOnMapAction showOnMapAction)
			throws IOException {
		writeActionBase(showOnMapAction);
	}

	/**
	 * The referenced index is stored in one byte.
	 */
	public void readEMailAction(EMailAction mailAction) throws IOException {
		mailAction.setReferencedWebActionIndex(Util.readByte(inStream));
	}

	public void writeEMailAction(EMailAction emailAction) throws IOException {
		writeActionBase(emailAction);
		Util.writeByte(outStream, emailAction.getReferencedWebActionIndex());
	}

	/**
	 * Same counting rule as readActionSet: a negative count raises IOException, and every block
	 * carries its own type byte.
	 */
	public void readContentBlockList(ContentBlockList contentBlockList)
			throws IOException {
		int l = Util.readInt(inStream);
		if (l < 0) {
			throw new IOException("invalid content block count: " + l);
		}
		Vector read = new Vector();
		for (int i = 0; i < l; i++) {
			read.addElement(readContentBlock());
		}
		ContentBlock[] contentBlocks = new ContentBlock[read.size()];
		read.copyInto(contentBlocks);
		contentBlockList.setContentBlocks(contentBlocks);
	}

	/**
	 * The writer side has no block-list header of its own, only the int count and the blocks.
	 */
	public void writeContentBlockList(ContentBlockList contentBlockList)
			throws IOException {
		writePBSerialisableList(contentBlockList.getContentBlocks());
	}

	/**
	 * Dispatches on the byte written by writeContentBlockBase. The chosen block then reads its own
	 * body through this object.
	 */
	private ContentBlock readContentBlock() throws IOException {
		byte type = Util.readByte(inStream);
		ContentBlock contentBlock;
		switch (type) {
		case PBConstants.CONTENT_BLOCK_REFERENCE:
			contentBlock = new ReferenceContentBlock();
			break;
		case PBConstants.CONTENT_BLOCK_REVIEW:
			contentBlock = new ReviewContentBlock();
			break;
		case PBConstants.CONTENT_BLOCK_TEXT_DOMINATED:
			contentBlock = new TextDominatedContentBlock();
			break;
		case PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED:
			contentBlock = new PictureDominatedContentBlock();
			break;
		default:
			throw new RuntimeException("unknown content block type: " + type);
		}
		contentBlock.deserialize(this);
		return contentBlock;
	}

	/**
	 * Same dispatch pattern for snippets, driven by the byte from writeContentSnippetBase. Unknown
	 * types throw RuntimeException.
	 */
	public AContentSnippet readContentSnippet() throws IOException {
		byte type = Util.readByte(inStream);
		AContentSnippet snippet;
		switch (type) {
		case PBConstants.CONTENT_SNIPPET_TEXT:
			snippet = new TextContentSnippet();
			break;
		case PBConstants.CONTENT_SNIPPET_RATING:
			snippet = new RatingContentSnippet();
			break;
		default:
			throw new RuntimeException("unknown content snippet type: " + type);
		}
		snippet.deserialize(this);
		return snippet;
	}

	private void writeContentSnippetBase(AContentSnippet snippet)
			throws IOException {
		Util.writeByte(outStream, snippet.getContentSnippetType());
	}

	private void writeContentBlockBase(ContentBlock contentBlock)
			throws IOException {
		Util.writeByte(outStream, contentBlock.getContentBlockType());
	}

	/**
	 * The two URLs are short-length strings and the review text is int-length. The value and max
	 * value are single bytes.
	 */
	public void readReviewContentBlock(ReviewContentBlock contentBlock)
			throws IOException {
		contentBlock
				.setReviewProviderLogoUrl(Util.readShortLenString(inStream));
		contentBlock.setStarsImageUrl(Util.readShortLenString(inStream));
		contentBlock.setReviewText(Util.readIntLenString(inStream));
		contentBlock.setValue(Util.readByte(inStream));
		contentBlock.setMaxValue(Util.readByte(inStream));
	}

	public void writeReviewContentBlock(ReviewContentBlock contentBlock)
			throws IOException {
		writeContentBlockBase(contentBlock);
		Util.writeShortLenString(outStream,
				contentBlock.getReviewProviderLogoUrl());
		Util.writeShortLenString(outStream, contentBlock.getStarsImageUrl());
		Util.writeIntLenString(outStream, contentBlock.getReviewText());
		Util.writeByte(outStream, contentBlock.getValue());
		Util.writeByte(outStream, contentBlock.getMaxValue());
	}

	/**
	 * Reads a short pair count followed by interleaved start/stop shorts, for example a count of 2
	 * followed by s0, e0, s1, e1.
	 */
	public void readReferenceContentBlock(ReferenceContentBlock contentBlock)
			throws IOException {
		short l = Util.readShort(inStream);
		short[] starts, stops;

		// A zero or negative count yields the shared dummy array for both starts and stops. No
		// pairs are read in that case.
		if (l <= 0) {
			starts = stops = ReusableObjects.shortArrayDummy;
		} else {
			starts = new short[l];
			stops = new short[l];

			for (int i = 0; i < l; i++) {
				starts[i] = Util.readShort(inStream);
				stops[i] = Util.readShort(inStream);
			}
		}

		contentBlock.setStartIndices(starts);
		contentBlock.setStopIndices(stops);
	}

	/**
	 * Assumes stops has at least as many entries as starts, because pairs are written by index
	 * over starts.length.
	 */
	public void writeReferenceContentBlock(ReferenceContentBlock contentBlock)
			throws IOException {
		writeContentBlockBase(contentBlock);
		short[] starts = contentBlock.getStartIndices();
		short[] stops = contentBlock.getStopIndices();
		Util.writeShort(outStream, (short) starts.length);

		for (int i = 0; i < starts.length; i++) {
			Util.writeShort(outStream, starts[i]);
			Util.writeShort(outStream, stops[i]);
		}
	}

	/**
	 * The description is the only body field, an int-length string.
	 */
	public void readTextDominatedContentBlock(
			TextDominatedContentBlock contentBlock) throws IOException {
		contentBlock.setDescription(Util.readIntLenString(inStream));
	}

	public void writeTextDominatedContentBlock(
			TextDominatedContentBlock contentBlock) throws IOException {
		writeContentBlockBase(contentBlock);
		Util.writeIntLenString(outStream, contentBlock.getDescription());
	}

	/**
	 * The description is an int-length string, while the icon URL uses the shorter short-length
	 * form.
	 */
	public void readPictureDominatedContentBlock(
			PictureDominatedContentBlock contentBlock) throws IOException {
		contentBlock.setDescription(Util.readIntLenString(inStream));
		contentBlock.setIconUrl(Util.readShortLenString(inStream));
	}

	public void writePictureDominatedContentBlock(
			PictureDominatedContentBlock contentBlock) throws IOException {
		writeContentBlockBase(contentBlock);
		Util.writeIntLenString(outStream, contentBlock.getDescription());
		Util.writeShortLenString(outStream, contentBlock.getIconUrl());
	}

	/**
	 * The snippet type byte is written first, then the text as a short-length string.
	 */
	public void writeTextContentSnippet(TextContentSnippet textContentSnippet)
			throws IOException {
		writeContentSnippetBase(textContentSnippet);
		Util.writeShortLenString(outStream, textContentSnippet.getText());
	}

	public void readTextContentSnippet(TextContentSnippet textContentSnippet)
			throws IOException {
		textContentSnippet.setText(Util.readShortLenString(inStream));
	}

	/**
	 * The rating is one byte, read after readContentSnippet has consumed the type byte.
	 */
	public void readRatingContentSnippet(RatingContentSnippet ratingContentSnippet)
			throws IOException {
		ratingContentSnippet.setRating(Util.readByte(inStream));
	}

	public void writeRatingContentSnippet(RatingContentSnippet ratingContentSnippet)
			throws IOException {
		writeContentSnippetBase(ratingContentSnippet);
		Util.writeByte(outStream, ratingContentSnippet.getRating());
	}
}
