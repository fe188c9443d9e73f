/*
 * Represents a pushed event on the client: it extends CoreResult with reception time, read,
 * favorite and pin state, locally added content blocks, and lazily built views for the GUI.
 * Presentation, actions and extension data from the base class are turned on demand into a model
 * block list, an array of GUI blocks, a list snippet, metadata, social info and partner program
 * IDs. Most of these are cached in fields until adoptValues, a local block change, an invalidate
 * method or freeMemoryForSleepMode clears them. serialize and deserialize append the reception
 * time and an optional custom service picture after the base class data, and both must keep the
 * same order.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.content_core.IPositionCache;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IPushEventMetaData;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.social.SocialEventInfo;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.constants.TimeZones;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.RatingContentSnippet;
import com.valtevo.me.shared.events.ReferenceContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;
import com.valtevo.me.shared.events.ShowOnMapAction;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PushEvent extends CoreResult implements IPushEvent {

	/**
	 * Shared zero-length array used when there are no local blocks, so callers can take the length
	 * and loop without null checks; with length zero it can never be written to.
	 */
	private static ContentBlock[] noContentBlocks = new ContentBlock[0];
	
	/**
	 * Set true by deserialize and false by the position-cache constructor; otherwise changed only
	 * through setRead.
	 */
	private boolean read;
	// null means no custom service picture
	private String customServicePic = null;
	/**
	 * Milliseconds from System.currentTimeMillis, set when built from a user event and in
	 * adoptValues, and restored by deserialize.
	 */
	protected long receivedAt; 
	/**
	 * Holds the html2unicode form of the presentation headline; adoptValues and
	 * freeMemoryForSleepMode reset it to null.
	 */
	private String tmpHeadline = null; // optimization
	
	/**
	 * Blocks added on the client; every add or remove swaps in a new array and drops both GUI
	 * caches so the next build includes the change.
	 */
	private ContentBlock[] localContentBlocks;
	private ContentBlockList guiBlockList = null; // optimization
	private IContentBlock[] guiContentBlocks = null; // optimization
	protected AContentSnippet guiContentSnippet = null; // optimization
	private boolean favorite = false;
	/**
	 * Milliseconds, as documented on the setter; only stored and returned here.
	 */
	private long timeToRemoveFromFavList;
	
	private PushEventMetaData metaData;
	
	/**
	 * Null means not yet computed; getContainedPartnerPrograms fills it through
	 * recreateContainedPartnerPrograms.
	 */
	private short[] containedPartnerPrograms = null;
	
	/**
	 * Built on first getSocialInfo call; adoptValues keeps it, and freeMemoryForSleepMode only
	 * asks it to free its own caches.
	 */
	private SocialEventInfo socialInfo;
	
	/**
	 * Built from the base class extension data on first use and reset only by adoptValues.
	 */
	private ExtensionDataInterpreter extensionDataInterpreter;
	
	/**
	 * Creates the event from a received user event, so the reception time is taken as now.
	 */
	public PushEvent(ClientUserEvent userEvent, long subscriptionID, IPositionCache posCache) {
		super(userEvent, subscriptionID, posCache);
		localContentBlocks = noContentBlocks;
		receivedAt = System.currentTimeMillis();
	}
	
	/**
	 * Used for events that deserialize will fill; receivedAt stays 0 until then.
	 */
	public PushEvent(IPositionCache posCache) {
		super(posCache);
		localContentBlocks = noContentBlocks;
		read = false;
	}
	
	@Override
	public void adoptValues(ClientUserEvent from) {
		// Every cache derived from the previous user event is dropped before the base class takes
		// the new values, so the next getter rebuilds from the new data; local blocks and social
		// info are kept.
		tmpHeadline = null;
		guiBlockList = null;
		guiContentBlocks = null;
		guiContentSnippet = null;
		metaData = null;
		extensionDataInterpreter = null;
		containedPartnerPrograms = null;
		receivedAt = System.currentTimeMillis();
		super.adoptValues(from);
	}
	
	/**
	 * @return the read
	 */
	@Override
	public boolean getRead() {
		return read;
	}

	/**
	 * @param nuRead the read to set
	 */
	public void setRead(boolean nuRead) {
		this.read = nuRead;
	}
	
	@Override
	public long getReceptionDate() {
		return receivedAt;
	}
	
	public long getReceptionTime() {
		return receivedAt;
	}
	
	public void setReceptionTime(long time) {
		receivedAt = time;
	}
	
	@Override
	public boolean equals(Object anotherPushEvent) {
		boolean result = false;
		// Two push events are equal when their content identification codes match, whatever their
		// subscription, read or favorite state.
		if(anotherPushEvent instanceof PushEvent) {
			PushEvent other = (PushEvent) anotherPushEvent; 
			if(getContentIdentificationCode() == other.getContentIdentificationCode()) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public Action getOnExecuteAction() {
		return super.getOnExecute();
	}
	
	public Action getOnReceiveAction() {
		return super.getOnReceive();
	}

	@Override
	public String getID() {
		return getId();
	}
	
	public ContentBlock[] getLocalContentBlocks() {
		// Guards against a null array so callers always get at least the shared empty array.
		if(localContentBlocks == null) {
			localContentBlocks = noContentBlocks;
		}
		return localContentBlocks;
	}
	
	public boolean isChatBlocked() {
		return false;
	}
	
	public void setChatBlocked(boolean chatBlocked) {
		
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public String getDistanceText() {
		String distanceToEvent = null;
		
		// Without an anchor the text is "closer than" plus the trigger distance, in imperial units
		// when USE_METRIC_SYSTEM is false, or the offline text once the event is outdated; with an
		// anchor the base class text is used.
		if(getAnchor() == null) {
			if(!isOutdated()) {
				distanceToEvent = StringProvider.instance().getString(IStringProvider.STRING_CLOSER_THAN) + " " + Utilities.metersToString(getTriggerDistanceMeters(), !DefaultOptions.USE_METRIC_SYSTEM);
			}
			else {		
				distanceToEvent = StringProvider.instance().getString(IStringProvider.STRING_OFFLINE);
			}
		}
		else {
			distanceToEvent = super.getDistanceText();
		}
		
		return distanceToEvent;
	}
	
	public void invalidateContainedPartnerPrograms() {
		containedPartnerPrograms = null;
	}
	
	@Override
	public short[] getContainedPartnerPrograms() {
		// Reading the field once into a local keeps a concurrent
		// invalidateContainedPartnerPrograms from turning the returned value null between the
		// check and the return.
		short[] progsCopy = containedPartnerPrograms;
		if(progsCopy == null) {
			progsCopy = recreateContainedPartnerPrograms();
		}
		return progsCopy;
	}
	
	private short[] recreateContainedPartnerPrograms() {
		short[] ret;
		// Collects IDs from execute actions that open the browser as a partner transaction and
		// whose program PushPluginController knows. Example: three actions, two partner
		// transactions, one of them known, gives a collector of length 3, insertIndex 1 and a
		// result holding that one ID.
		Action[] actions = Utilities.getActionArray(getOnExecute());
		short[] collector;
		int actionCount = actions.length; 
		if(actionCount == 0) {
			// no actions: use the shared empty array
			collector = ReusableObjects.shortArrayDummy;
		}
		else {
			// Each action adds at most one ID, so the action count is an upper bound for the
			// collector.
			collector = new short[actions.length];
		}
		IPluginController partnerController = PushPluginController.instance();
		int insertIndex = 0;
		for(int i = 0; i < actionCount; i++) {
			Action nowAction = actions[i];
			if(nowAction.getActionType() == PBConstants.ACTION_OPEN_BROWSER && ((WebAction) nowAction).getWebActionType() == PBConstants.WEB_ACTION_PARTNER_TRANSACTION) {
				PartnerTransactionWebActionProperties props = (PartnerTransactionWebActionProperties) ((WebAction) nowAction).getWebActionProperties();
				short partnerProgramId = props.getPartnerProgramID();
				if(partnerController.getPartneringProgram(partnerProgramId) != null) {
					collector[insertIndex++] = partnerProgramId;
				}
			}
		}
		// An empty result returns the shared dummy and is not stored, so it is computed again on
		// the next call; a non-empty result is trimmed to insertIndex and cached.
		if(insertIndex <= 0) {
			ret = ReusableObjects.shortArrayDummy;
		}
		else {
			ret = new short[insertIndex];
			for(int copyIndex = 0; copyIndex < insertIndex; copyIndex++) {
				ret[copyIndex] = collector[copyIndex];
			}
			containedPartnerPrograms = ret;
		}
		return ret;
	}
	
	@Override
	public AContentSnippet getContentSnippet() {
		if(guiContentSnippet == null) {
			AContentSnippet rawSnippet= super.getContentSnippet();
			// Without a snippet from the base class, one is built from the first
			// picture-dominated, text-dominated or review block in getContentBlocks order whose
			// text is not empty. Example: blocks [review "", text "Open\nnow"] give the snippet
			// "Open now".
			if(rawSnippet == null) {
				TextContentSnippet nuSnippet = new TextContentSnippet();
				ContentBlockList guiBlockList = getContentBlocks();
				String snippetText = "";
				for(int i = 0; i < guiBlockList.getContentBlocks().length; i++) {
					ContentBlock currentBlock = guiBlockList.getContentBlocks()[i];
					if(currentBlock.getContentBlockType() == PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED) {
						snippetText = ((PictureDominatedContentBlock) currentBlock).getDescription();
					} else if(currentBlock.getContentBlockType() == PBConstants.CONTENT_BLOCK_TEXT_DOMINATED) {
						snippetText = ((TextDominatedContentBlock) currentBlock).getDescription();
					} else if(currentBlock.getContentBlockType() == PBConstants.CONTENT_BLOCK_REVIEW) {
						snippetText = ((ReviewContentBlock) currentBlock).getReviewText();
					}
					
					// Stops at the first block with text, so later blocks never change the
					// snippet.
					if(!snippetText.equals("")) {
						break;
					}
				}
				// Line breaks are shown as a single line in the list,
				// so "\n" is replaced by space.
				snippetText = Utilities.replaceAll(snippetText, "\n", " ");
				nuSnippet.setText(snippetText);
				guiContentSnippet = nuSnippet;
			}
			else {	
				// on-demand clone to ensure we work on our own objects only
				guiContentSnippet = (AContentSnippet) rawSnippet.clone();
				// make sure no linefeeds appear on list snippets
				((TextContentSnippet) guiContentSnippet).setText(Utilities.replaceAll(((TextContentSnippet) guiContentSnippet).getText(), "\n", " "));
				// rating snippets display the star image, if one is given
				ExtensionDataInterpreter extensions = getExtensionDataInterpreter();
				// The stars URL is applied only to rating snippets and only when the extension
				// data supplies one.
				if(guiContentSnippet.getContentSnippetType() == PBConstants.CONTENT_SNIPPET_RATING && extensions.getRatingSnippetStarsURL() != null) {
					((RatingContentSnippet)guiContentSnippet).setStarsImageUrl(extensions.getRatingSnippetStarsURL());
				}
			}
		}
		return guiContentSnippet;
	}

	public void removeLocalContentBlock(ContentBlock toRemove) {
		// The new array is one shorter, so toRemove must be present, by reference, exactly once
		// for every kept block to fit.
		int l = getLocalContentBlocks().length;
		ContentBlock[] nuContentBlocks = new ContentBlock[l - 1];
		int insertIndex = 0;
		for (int i = 0; i < l; i++) {
			if (toRemove == getLocalContentBlocks()[i]) {
				continue;
			}
			nuContentBlocks[insertIndex++] = getLocalContentBlocks()[i];
		}

		localContentBlocks = nuContentBlocks;
		// Both caches are dropped so getContentBlocks and getContent rebuild without the removed
		// block.
		guiBlockList = null;
		guiContentBlocks = null;

	}

	public void addLocalContentBlock(ContentBlock nuBlock) {
		int l = getLocalContentBlocks().length;

		// Copies the current blocks into an array one longer and appends the new block last,
		// keeping the order of addition.
		ContentBlock[] nuContentBlocks = new ContentBlock[l + 1];
		for (int i = 0; i < l; i++) {
			nuContentBlocks[i] = getLocalContentBlocks()[i];
		}
		nuContentBlocks[l] = nuBlock;
		localContentBlocks = nuContentBlocks;

		guiBlockList = null;
		guiContentBlocks = null;
	}
	
	@Override
	public IContentBlock[] getContent() {
		// The GUI array is built once and reused until a local block change, adoptValues,
		// freeMemoryForSleepMode or invalidateGuiContentBlocks drops it.
		if(guiContentBlocks == null) {
			// creates new guiContent
			createContent();
		}
		return guiContentBlocks;
	}

	/**
	 * The fallback layout below is built whether or not the extension data holds an
	 * action-to-block mapping.
	 */
	private void createContent() {
		fakeGuiContentBlocks();
	}
	
	/**
	 * Builds the GUI content blocks when there is no actionContentBlockMapping; all ContentBlocks are used for every Action
	 */
	private void fakeGuiContentBlocks() {
		// GUI order is: event block, checkin block, address block, server blocks, call, email and
		// browser action blocks, comment block, then local blocks. Example: an action list of a
		// call and a show-on-map, one text block, no dates and no attend option gives checkin,
		// address, text, call.
		ContentBlockList serverBlockList = getContentBlockList();
		// When the server list is missing or empty, a single reference-translator placeholder from
		// createMissingServerContentBlocks takes its place.
		if(serverBlockList == null || serverBlockList.getContentBlocks() == null || serverBlockList.getContentBlocks().length < 1) {
			serverBlockList = createMissingServerContentBlocks();
		}
		ContentBlock[] serverBlocks = serverBlockList.getContentBlocks();
		ContentBlock[] localBlocksCopy = getLocalContentBlocks();		
		int localsLength = localBlocksCopy.length;
		int serverBlocksLength = serverBlocks.length;
		boolean addFbBlock = getSocialInfo().isLikable();
		Vector guiContentBlocks = new Vector();
		
		boolean addEventBlock = shouldAddEventBlock();
		
		if(getSocialInfo().canCheckin() == 1) {
		}
		// add event info block
		if(addEventBlock) {
			// Added only when shouldAddEventBlock holds; the checkin block that follows is always
			// added.
			guiContentBlocks.addElement(new GuiEventContentBlock(getSocialInfo(), getMetaData()));
		}
		// add checkin panel block
		guiContentBlocks.addElement(new GuiCheckinContentBlock(getSocialInfo(), this));
		
		Action action = getOnExecuteAction();
		// add address block
		{	
			byte actionType = action.getActionType();
			// An action list gives the address from its first show-on-map entry. A lone
			// show-on-map action is used directly.
			if(actionType == PBConstants.ACTION_LIST && ((ActionList)action).contains(PBConstants.ACTION_SHOW_ON_MAP)) {
				guiContentBlocks.addElement(new GuiAddressContentBlock((ShowOnMapAction)((ActionList)action).getFirstAction(PBConstants.ACTION_SHOW_ON_MAP)));
			}
			else if(actionType == PBConstants.ACTION_SHOW_ON_MAP) {
				guiContentBlocks.addElement(new GuiAddressContentBlock((ShowOnMapAction)action));
			}
		}
		{	// add all contentblocks
			for(int i = 0; i < serverBlocksLength; i++) {
				addGuiContentBlock(guiContentBlocks, serverBlocks[i]);
			}
		}
		{	// add all actionblocks
			Action[] actions = Utilities.getActionArray(action);
			for(int i = 0; i < actions.length; i++) {
				Action nowAction = actions[i];
				// Only call, email and open-browser actions get a block; any other action type,
				// including show-on-map, is skipped here.
				switch(nowAction.getActionType()) {
					case PBConstants.ACTION_CALL:
						guiContentBlocks.addElement(new GuiCallContentBlock((CallAction)nowAction));
						break;
					case PBConstants.ACTION_EMAIL:
						guiContentBlocks.addElement(new GuiShareContentBlock((EMailAction)nowAction));
						break;
					case PBConstants.ACTION_OPEN_BROWSER:
						GuiTextContentBlock toAdd = new GuiTextContentBlock(null);
						// A browser action opens an input form when the plugin controller has one
						// for this URL action; otherwise it opens the URL, with i giving its
						// position in the action array.
						if(PushPluginController.instance().getInputFormForUrlAction(this, (UrlAction) nowAction) != null) {
							toAdd.setAction(new GuiInputFormAction(this, (UrlAction)nowAction));
						}
						else {
							toAdd.setAction(new GuiUrlAction(this, (UrlAction)nowAction, i));
						}
						guiContentBlocks.addElement(toAdd);
						break;
				}
			}
		}
		// The comment block follows the action blocks and comes only when social info reports the
		// event as likable.
		if(addFbBlock) {
			guiContentBlocks.addElement(new GuiCommentContentBlock(this));
		}
		{	// add all local- and adhoc-contents
			for(int i = 0; i < localsLength; i++) {
				// Null local entries are skipped here, unlike getContentBlocks, which copies every
				// local entry.
				if(localBlocksCopy[i] != null) {
					addGuiContentBlock(guiContentBlocks, localBlocksCopy[i]);
				}
			}
		}
		{ 	// copy the extracted Vector to the Array
			int l = guiContentBlocks.size();
			this.guiContentBlocks = new IContentBlock[l];
			for(int i = 0; i < l; i++) {
				this.guiContentBlocks[i] = (IContentBlock) guiContentBlocks.get(i);
			}
		}
	}
	
	private boolean shouldAddEventBlock() {
		// True when the metadata holds any dates or ranges, or when social info's canAttend
		// returns 1.
		return getMetaData().getDates().length > 0 || getMetaData().getRanges().length > 0 || (getSocialInfo().canAttend() == 1);
	}
	
	private void addGuiContentBlock(Vector guiContentBlocks, ContentBlock nowBlock) {
		// Reference blocks get the picture translator only when the layout has the
		// picture-dominated bit and the icon URL is not null; otherwise they get the text
		// translator.
		if(nowBlock.getContentBlockType() == PBConstants.CONTENT_BLOCK_REFERENCE) {
			boolean pictureDominated = (((getPresentation().getLayout() & PBConstants.EVENT_LAYOUT_PICTURE_DOMINATED) != 0) && (getPresentation().getIconUrl() != null));
			if(pictureDominated) {
				GuiTextAndPicturesContentBlock toAdd = new GuiTextAndPicturesContentBlock(new ReferenceTranslatorPictureDominatedContentBlock(this, (ReferenceContentBlock) nowBlock));
				toAdd.setImageCroppingAllowed(checkImageCroppingAllowed());
				guiContentBlocks.addElement(toAdd);
			}
			else {
				guiContentBlocks.addElement(new GuiTextContentBlock(new ReferenceTranslatorTextDominatedContentBlock(this, (ReferenceContentBlock) nowBlock)));
			}

		}
		else {
			switch(nowBlock.getContentBlockType()) {
				case PBConstants.CONTENT_BLOCK_TEXT_DOMINATED:
					guiContentBlocks.addElement(new GuiTextContentBlock((TextDominatedContentBlock) nowBlock));
					break;
				case PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED:
					GuiTextAndPicturesContentBlock toAdd = new GuiTextAndPicturesContentBlock((PictureDominatedContentBlock) nowBlock);
					toAdd.setImageCroppingAllowed(checkImageCroppingAllowed());
					guiContentBlocks.addElement(toAdd);
					break;
				case PBConstants.CONTENT_BLOCK_REVIEW:
					guiContentBlocks.addElement(new GuiReviewContentBlock((ReviewContentBlock) nowBlock));
					break;
				default:
					// Unknown block types are logged as a warning when warnings are enabled, and
					// are then left out of the GUI.
					if(CoreLog.canLogW()) {
						CoreLog.w("[PushEvent] unknown content type: " + nowBlock.getContentBlockType() + ". Ignored.");
					}
			}
		}
	}

	private ContentBlockList createMissingServerContentBlocks() {
 		ContentBlockList ret = new ContentBlockList();
 		// Chooses the placeholder by the layout bit alone, without the icon URL check that
 		// addGuiContentBlock applies.
 		if((getPresentation().getLayout() & PBConstants.EVENT_LAYOUT_PICTURE_DOMINATED) != 0) {
 			ReferenceTranslatorPictureDominatedContentBlock nuBlock = new ReferenceTranslatorPictureDominatedContentBlock(this, new ReferenceContentBlock());
 			nuBlock.setAllowImageCropping(checkImageCroppingAllowed());
 			ret.setContentBlocks(new ContentBlock[] {nuBlock});
 		}
 		else {
 			ret.setContentBlocks(new ContentBlock[] {new ReferenceTranslatorTextDominatedContentBlock(this, new ReferenceContentBlock())});
 		}
 		return ret;
	}
	
	@Override
	public ContentBlockList getContentBlocks() {
		// Builds the model-level list, which getContentSnippet also reads: server blocks, with
		// reference blocks wrapped in translators, then a comments block if likable, then local
		// blocks.
		if(guiBlockList == null) {
			ContentBlockList nuGuiBlockList = new ContentBlockList();
			ContentBlockList ueBlockList = getContentBlockList();
			if(ueBlockList == null || ueBlockList.getContentBlocks() == null || ueBlockList.getContentBlocks().length < 1) {
				ueBlockList = new ContentBlockList();
				if((getPresentation().getLayout() & PBConstants.EVENT_LAYOUT_PICTURE_DOMINATED) != 0) {
					ReferenceTranslatorPictureDominatedContentBlock nuBlock = new ReferenceTranslatorPictureDominatedContentBlock(this, new ReferenceContentBlock());
					nuBlock.setAllowImageCropping(checkImageCroppingAllowed());
					ueBlockList.setContentBlocks(new ContentBlock[] {nuBlock});
				}
				else {
					ueBlockList.setContentBlocks(new ContentBlock[] {new ReferenceTranslatorTextDominatedContentBlock(this, new ReferenceContentBlock())});
				}
			}
			ContentBlock[] userEventList = ueBlockList.getContentBlocks();
			ContentBlock[] localBlocksCopy = getLocalContentBlocks();		
			int localsLength = localBlocksCopy.length;
			int ueLength = userEventList.length;
			boolean addFbBlock = getSocialInfo().isLikable();
			
			// Sized exactly. Example: two server blocks, one local block and a likable event give
			// length 4: server, server, comments, local.
			ContentBlock[] nuContentBlocks = new ContentBlock[ueLength + localsLength + (addFbBlock ? 1 : 0)];
			int insertIndex = 0;
			for(int i = 0; i < ueLength; i++) {
				// Reference blocks are wrapped in translators. The picture variant needs
				// layout bit 1 and a non-null icon URL; otherwise the text variant is used.
				if(userEventList[i].getContentBlockType() == PBConstants.CONTENT_BLOCK_REFERENCE) {
					boolean pictureDominated = (((getPresentation().getLayout() & PBConstants.EVENT_LAYOUT_PICTURE_DOMINATED) != 0) && (getPresentation().getIconUrl() != null));
					if(pictureDominated) {
						nuContentBlocks[insertIndex++] = new ReferenceTranslatorPictureDominatedContentBlock(this, (ReferenceContentBlock) userEventList[i]);
					}
					else {
						nuContentBlocks[insertIndex++] = new ReferenceTranslatorTextDominatedContentBlock(this, (ReferenceContentBlock) userEventList[i]);
					}
					
				}
				else {
					nuContentBlocks[insertIndex++] = userEventList[i];
				}
			}
			if(addFbBlock) {
				nuContentBlocks[insertIndex++] = new CommentsContentBlock(this);
			}
			for(int i = 0; i < localsLength; i++) {
				nuContentBlocks[insertIndex++] = localBlocksCopy[i];
			}
			
			// Disable image cropping on picture blocks if not allowed
			if(!checkImageCroppingAllowed()) {
				int blockCount = nuContentBlocks.length;
				for(int i = 0; i < blockCount; i++) {
					if(nuContentBlocks[i].getContentBlockType() == PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED) {
						((PictureDominatedContentBlock) nuContentBlocks[i]).setAllowImageCropping(false);
					}
				}
			}
			
			nuGuiBlockList.setContentBlocks(nuContentBlocks);
			guiBlockList = nuGuiBlockList;
		}
		return guiBlockList;
	}
	
	private boolean checkImageCroppingAllowed() {
		// Reads through the cached interpreter, so the extension data is parsed at most once until
		// adoptValues.
		ExtensionDataInterpreter interpreter = getExtensionDataInterpreter();
		return interpreter.isImageCroppingAllowed();
	}
	
	private ExtensionDataInterpreter getExtensionDataInterpreter() {
		if(extensionDataInterpreter == null) {
			extensionDataInterpreter = new ExtensionDataInterpreter(getExtensionData());
		}
		return extensionDataInterpreter;
	}
	
	public String getDescription() {
		// Returns "" when there is no presentation.
		return getPresentation() == null ? "" : getPresentation().getDesc();
	}
	
	@Override
	public String getHeadline() {
		String headline;
		if(getPresentation() == null) {
			headline = "";
		} else {
			// The headline is converted from HTML once and cached; without a presentation "" is
			// returned and nothing is cached.
			if(tmpHeadline == null) {
				tmpHeadline = Utilities.html2unicode(getPresentation().getHeadline());
			}
			headline = tmpHeadline;
		}
		
		return headline;
	}
	
	public String getIconUrl() {
		// Returns "" without a presentation, but may return null when the presentation has no icon
		// URL.
		return getPresentation() == null ? "" : getPresentation().getIconUrl();
	}
	
	public byte getLayout() {
		// Returns 0 without a presentation, so every layout flag reads as unset.
		return getPresentation() == null ? (byte) 0 : getPresentation().getLayout();
	}
	
	@Override
	public boolean showDistanceLine() {
		boolean result = true;
		// With no presentation, the line is shown only when an anchor exists. With a presentation,
		// the layout's distance flag decides.
		if(getPresentation() == null) {
			if(getAnchor() == null) {
				result = false;
			}
		}
		else {
			if((getPresentation().getLayout() & PBConstants.EVENT_LAYOUT_FLAG_DISTANCE) == 0) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public Coord getMapPosition() {
		Action execAction = getOnExecute();
		// Gives the anchor centre only when an anchor exists and the execute action is show-on-map
		// or a list containing one; otherwise null.
		return getAnchor() != null && (execAction.getActionType() == PBConstants.ACTION_SHOW_ON_MAP
				|| (execAction.getActionType() == PBConstants.ACTION_LIST && ((ActionList)execAction).contains(PBConstants.ACTION_SHOW_ON_MAP))) ? getAnchor().getCenter() : null;
	}

	@Override
	public void freeMemoryForSleepMode(){
		// free guiContent
		guiBlockList = null;
		guiContentBlocks = null;
		guiContentSnippet = null;
		
		tmpHeadline = null;
		metaData = null;
		
		if(socialInfo != null) {
			socialInfo.freeCaches();
		}
	}
	
	@Override
	public IPushEventMetaData getMetaData() {
		// Reads the field once into a local, builds the metadata from extension data when missing,
		// and returns that same instance.
		PushEventMetaData metaDataCopy = metaData;
		if(metaDataCopy == null) {
			metaData = metaDataCopy = new PushEventMetaData(getExtensionData());
		}
		return metaDataCopy;
	}
	
	@Override
	public boolean getPinned() {
		// Pinned is stored as a keep-lock bit in the base class, not in a field here.
		return hasKeepLocks(ValtevoMeClientConstants.KEEP_LOCK_PINNED);
	}
	
	protected void setPinned(boolean nowPinned) {
		if(nowPinned) {
			setKeepLocks(ValtevoMeClientConstants.KEEP_LOCK_PINNED);
		}
		else {
			clearKeepLocks(ValtevoMeClientConstants.KEEP_LOCK_PINNED);
		}
	}
	
	@Override
	public ISocialInfo getSocialInfo() {
		// Building social info also builds the metadata, since the time zone index comes from it,
		// and the likable flag comes from the extension data.
		if(socialInfo == null) {
			socialInfo = new SocialEventInfo();
			socialInfo.setTimeZoneIndex(((PushEventMetaData)getMetaData()).getTimeZoneIndex());
			socialInfo.setLikable(getExtensionDataInterpreter().isLikable());
		}
		return socialInfo;
	}

	@Override
	protected int getType() {
		return 1;
	}
	
	@Override
	public void serialize(CoreSerialisor serialiser) throws IOException {
		super.serialize(serialiser);
		
		DataOutputStream outStream = serialiser.getOut();
		Util.writeLong(outStream, receivedAt); 
		Util.writeBoolean(outStream, customServicePic != null);
		if(customServicePic != null) {
			Util.writeShortLenString(outStream, customServicePic);
		}
	}

	@Override
	public void deserialize(CoreSerialisor serialiser) throws IOException {
		super.deserialize(serialiser);
		
		DataInputStream inStream = serialiser.getIn();

		receivedAt = Util.readLong(inStream);

		if (Util.readBoolean(inStream)) {
			customServicePic = Util.readShortLenString(inStream);
		}

		read = true;
	}

	public void setIsFavorite(boolean fav) {
		this.favorite = fav;
	}

	@Override
	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public String getCustomServicePic() {
		return customServicePic;
	}

	public void setCustomServicePic(String customServicePic) {
		this.customServicePic = customServicePic;
	}

	/**
	 * Sets the time when an expired favorite should be removed from the favorite list.
	 * Time is in milliseconds.
	 * @param time the time of removal
	 */
	public void setTimeToRemoveFromFavList(long time) {
		timeToRemoveFromFavList = time;
	}

	@Override
	public long getTimeToRemoveFromFavList() {
		return timeToRemoveFromFavList;
	}
	/*
	 * throws away the cached guiContentBlocks
	 */
	public void invalidateGuiContentBlocks() {
		guiContentBlocks = null;
	}
	
	@Override
	public String getTimeZone() {
		// Maps the metadata's time zone index to a time zone through TimeZones.
		return TimeZones.getTimeZone(((PushEventMetaData)getMetaData()).getTimeZoneIndex());
	}

}
