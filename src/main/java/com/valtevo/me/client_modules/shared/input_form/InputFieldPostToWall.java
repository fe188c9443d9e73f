package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldCheckBox;
import com.valtevo.me.client_modules.shared.social.FacebookPostToWallJob;
import com.valtevo.me.client_modules.shared.social.IFacebookWallContentSource;
import com.valtevo.me.client_modules.shared.social.SocialClientConstants;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

/**
 * This class holds details about a check-box-field delivered with an input-form
 * controlled by the push-plugin which posts to the Facebook wall when executed.
 *
 * @see InputForm
 */
public class InputFieldPostToWall extends AInputField
                                  implements IInputFieldCheckBox,
                                             IFacebookWallContentSource,
                                             ILocationStringWaiter {

    private static final String LOC_WILDCARD = "$llll$";

    // No initializers on parsed fields: they would run after the constructor has parsed the
    // definition.
    private boolean preChecked;
    private boolean checked;
    private String wildCardString;
    private String postData = null;
    private InputForm execForm;

    private boolean addLocationImage;
    /** The URL of a picture to be added to the wall-post.
     * Null when no picture-link is expected by the server.
     */
    private String linkPicture;

    public InputFieldPostToWall(JSONObject def) throws JSONException {
        super(def);
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject def)
            throws JSONException {
        preChecked = def.optBoolean("chk_prechecked", true);
        checked = preChecked; // init value

        // This is required. The template uses '$name$' tokens that name other fields of the form.
        wildCardString = def.getString("wall_post_wldstrng");

        linkPicture = def.optString("wall_post_pic", null);
        // Without "wall_post_locpic", the map image is used only when no picture link is given.
        addLocationImage = def.optBoolean("wall_post_locpic", linkPicture == null);
    }

    @Override
    public byte getFieldType() {
        return 3;
    }

    /**
     * Returns whether the linked check-box is checked or not.
     *
     * @return Whether the linked check-box field is checked or not.
     */
    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Nothing gets posted to the server.
     */
    public void appendPostData(StringBuffer postData) {
        // nothing is necessary here
    }

    @Override
    protected String getPostValue(int i) {
        return "";
    }

    @Override
    public boolean isPreChecked() {
        return preChecked;
    }

    @Override
    public void setValue(boolean value) {
        checked = value;
    }

    public boolean isComplete() {
        return true;
    }

    @Override
    public void execute(final InputForm form) {
        // Posts only when mandatory or checked; an optional unchecked field posts nothing.
        if (!(isMandatory() || checked)) {
            // Only post when marked as mandatory or marked as to be posted:
            return;
        }

        // Kept for the later location callback and for getPictureUrl and getLink, which read the
        // form's location.
        execForm = form;

        // Shares this object's monitor with handleLocationStringFound, so a callback cannot
        // rebuild the text while a build is running.
        synchronized (this) {
            buildWallDataAndExecute();
        }
    } // End: execute()
    
    private void buildWallDataAndExecute() {
        StringBuffer wallPostString = new StringBuffer();
        boolean waitingForData = false;

        // Convert wildcard string into real wall-post-text:
        for (int currentIndex = 0, wildCardStringLength = wildCardString.length();
             currentIndex < wildCardStringLength;) {
            final int wildCardStart = wildCardString.indexOf('$', currentIndex);

            if (wildCardStart < 0) {
                // No variable: Append the rest at once:
                wallPostString.append(wildCardString.substring(currentIndex));
                break;
            }

            // Append string until wildcard-start-token.
            wallPostString.append(wildCardString.substring(currentIndex, wildCardStart));

            // Extract the content between the wildcard-tokens:
            final int wildCardEnd = wildCardString.indexOf('$', wildCardStart + 1);
            // A '$' without a closing '$' aborts the whole build with IllegalArgumentException,
            // and no job is scheduled.
            if (wildCardEnd < 0) {
                throw new IllegalArgumentException(
                        "[InputFieldPostToWall] Error (Missing end-token) when "
                                + "processing string "
                                + wildCardString + ". ");
            }
            final String wildCardContent = wildCardString.substring(wildCardStart + 1,
                    wildCardEnd);

            // The token text is looked up as a field name. A name with no matching field
            // contributes nothing to the text.
            AInputField contentSourceField = execForm.getInputFieldByName(wildCardContent);
            if (contentSourceField == null) {

                // Currently the only static content is the location-content:
                if (wildCardContent.equals(LOC_WILDCARD)) {
                    waitingForData = true;
                }

            } else {
                // OR-ing keeps the flag set once any field is still waiting.
                waitingForData |= appendFieldContent(wallPostString, contentSourceField);

            }

            // Continue after the wildcard-end-token:
            currentIndex = wildCardEnd + 1;
        }

        // Saved even while waiting, because handleLocationStringFound fills the placeholders of
        // this partial text.
        postData = wallPostString.toString();

        // When waiting now: return. It is going to be called
        // back by using handleLocationStringFound.
        if (!waitingForData) {
            // The post job is scheduled only when no address is pending. Otherwise the location
            // callback schedules it once all placeholders are filled.
            final SocialController fbController = (SocialController)
                    PushPluginController.instance().getSocialController();
            fbController.scheduleMe(
                    new FacebookPostToWallJob(fbController, this));
        }
    }

    /**
     * Appends the content of the given field to the given string-buffer.
     * @param wallPostString Text to be appended.
     *                       New text is only appended. Text is not overwritten.
     *<br/><br/>
     * @param contentSourceField Field to get the content from.
     * @return True when callback is expected. (I.e. when for example Geo-coder
     *         is used and address-string waits to be resolved.)
     *         False when all content-fields are done.
     */
    private boolean appendFieldContent(StringBuffer wallPostString,
                                       AInputField contentSourceField) {
        boolean waitingForData = false;
        // Replace with field-content:
        switch (contentSourceField.getFieldType()) {
            // Only free-text and location fields are handled; other field types append nothing.
            case 1:
                wallPostString.append(((InputFieldFreeText)
                        contentSourceField).getText());
                break;
            case 2:
                // LOCATION-BOX: Request location-string from the location-string-cache
                //               to post the fitting location-string:
                final InputFieldLocation locField = (InputFieldLocation)
                        contentSourceField;
                // The cache either returns an address at once or later calls
                // handleLocationStringFound on this object.
                IAddress cachedAddress = PushPluginController.instance().getLocationStringCache()
                        .getAddress(locField.getLocation(),
                                25,this);
                if (cachedAddress == null) {
                    // The placeholder marks where the address goes once it arrives.
                    wallPostString.append(LOC_WILDCARD);
                    waitingForData = true;
                } else {
                    wallPostString.append(Utilities.buildAddressString(cachedAddress));
                }
                break;
        }
        return waitingForData;
    }

    public boolean shouldExecuteNow() {
        return true;
    }

    public void handleLocationStringFound(Coord coord, IAddress address) {
        final String addressString = Utilities.buildAddressString(address);

        synchronized (this) {
            // The first open placeholder of the text built so far gets the address.
            // The text is not parsed again.
            final int locStart = postData.indexOf(LOC_WILDCARD);
            if (locStart >= 0) {
                postData = postData.substring(0, locStart) + addressString
                        + postData.substring(locStart + LOC_WILDCARD.length());

                // Post once no placeholder is left:
                if (postData.indexOf(LOC_WILDCARD) < 0) {
                    final SocialController fbController = (SocialController)
                            PushPluginController.instance().getSocialController();
                    fbController.scheduleMe(
                            new FacebookPostToWallJob(fbController, this));
                }
            }
        }
    }

    @Override
    public String getMessage() {
        return postData;
    }

    @Override
    public String getName() {
        // The name is non-null only when the map image is used.
        return addLocationImage ? "valtevo" : null;
    }

    @Override
    public String getPictureUrl() {
        String link = null;
        if (!addLocationImage) {
            // Use a special-post-URL when available:
            if (linkPicture != null && linkPicture.length() >= 2) {
                // Reached only with a link of at least two characters; shorter links count as
                // absent.
                link = linkPicture;
            }
        } else  {
            // Use the map-picture of the set location:
            final Coord loc = execForm.getSetLocation();
            // Without a form location, the post goes out without an image rather than failing.
            if (loc == null) {
                CoreLog.w("[InputFieldPostToWall] Missing location. "
                        +"Posting to wall without location pic.");
            } else {
                link = SocialClientConstants.getWallPostMapPicURL(loc);
            }
        }
        return link;
    }

    @Override
    public String getLink() {
        String link = null;
        // Only posts that carry the map image get a link, and that link includes the post text.
        if (addLocationImage) {
            // Link to the map of the set location:
            final Coord loc = execForm.getSetLocation();
            if (loc == null) {
                CoreLog.w("[InputFieldPostToWall] Missing location. "
                        +"Posting to wall without location pic.");
            } else {
                link = SocialClientConstants.getWallPostMapLinkURL(loc, postData);
            }
        }
        return link;
    }

    @Override
    public String getLinkCaption() {
        return "Valtevo";
    }

    @Override
    public String getLinkDescription() {
        return "Your always on, local, mobile inbox.";
    }
}
