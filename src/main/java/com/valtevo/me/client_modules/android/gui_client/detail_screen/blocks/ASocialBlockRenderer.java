/*
 * Renders a social row: a strip of avatars for the current user and friends, plus two counts
 * (friends and others). updateSocialContent rebuilds the strip and texts and needs friendAvatars
 * and view to be set before it is called. Each avatar's picture arrives through pictureChanged,
 * which finds the ImageView by its URL tag and sets the bitmap through the container list's
 * UI-thread runner. onResume registers the row for social status and position updates with
 * PushPluginController and redraws at once. onPause removes both registrations, and each callback
 * reposts updateAppearance on the UI thread.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ASocialBlockRenderer extends ABaseBlockRenderer implements IPictureChangedListener,
        ISocialStateListener, IPositionUpdateListener {

    /**
     * Total avatar slots, counting the current user's avatar when shown.
     */
    protected static final int MAX_AVATAR_IMAGE_COUNT = 5;
    /**
     * AVATAR_PADDING, AVATAR_SIZE and USER_AVATAR_PADDING are density units passed through
     * GuiSettings.getDDP. The user's avatar gets 8 units of right padding, friends get 4.
     */
    protected static final int AVATAR_PADDING = 4;
    protected static final int AVATAR_SIZE = 40;
    protected static final int USER_AVATAR_PADDING = 8;

    protected Context context;
    protected IPushEvent event;
    protected ISocialStatus socialStatus;
    /**
     * Ids counted in the last strip build, including the one that overflowed the slots. Its size
     * drives both count texts.
     */
    protected Set<String> uniqueFriends = new HashSet<>();
    protected LinearLayout friendAvatars;
    protected ArrayList<String> friendsData;
    /**
     * Overall count minus unique friends, never below 0.
     */
    protected int otherCount;

    /**
     * Posted by updateAppearanceOnUiThread so that listener callbacks redraw through the list's
     * UI-thread runner.
     */
    private Runnable updateAppearanceRunnable = new Runnable() {

        @Override
        public void run() {
            updateAppearance();
        }

    };

    /**
     * Creates new checkin row.
     */
    public ASocialBlockRenderer(final IPushEvent event, final Context c, final DynamicListView list) {
        // The list argument is not stored; UI-thread posting uses the base class's containerList.
        this.event = event;
        this.context = c;
    }

    /**
     * Rebuilds the avatar strip and both count texts. friendAvatars and view must be set first.
     * With the user shown, 4 slots remain: friends A,B,C,D,E give avatars A,B,C,D, and E is counted
     * but not shown before the loop stops. With overallCount 10 the friends text says 5 and the
     * others text says 5.
     */
    protected void updateSocialContent(final ArrayList<String> friendCheckins, final int overallCount) {
        final Resources res = context.getResources();
        int avatarImageCount = MAX_AVATAR_IMAGE_COUNT;
        otherCount = overallCount;
        friendsData = friendCheckins;

        // Clearing first keeps repeated calls from stacking avatars.
        friendAvatars.removeAllViews();
        // The user's avatar takes one of the five slots, leaving four for friends.
        if (this.shouldShowCurrentUserAvatar()) {
            this.addAvatarImageView(friendAvatars, this.getCurrentFbUserId());
            avatarImageCount--;
        }

        if (friendCheckins != null) {
            uniqueFriends.clear();
            for (String friendCheckin : friendCheckins) {
                // The current user's id is skipped here so it is not counted as a friend.
                if (!this.isCurrentFBUser(friendCheckin)) {

                    // add returns false for a repeated id, so duplicates neither create an avatar
                    // nor raise the count.
                    boolean wasAdded = uniqueFriends.add(friendCheckin);
                    // The size is checked after adding, so the id that overflows stays in the set
                    // and is included in the friends count.
                    if (uniqueFriends.size() <= avatarImageCount) {
                        if (wasAdded) {
                            this.addAvatarImageView(friendAvatars, friendCheckin);
                        }

                    } else {
                        break;
                    }
                }
            }
        }

        // Example: overall 3 with 4 unique friends gives 0, not -1.
        otherCount = Math.max(0, otherCount - uniqueFriends.size());

        // getQuantityString picks the plural form for the count, and String.format then inserts
        // the number.
        String friendsString = res.getQuantityString(ResourceTranslator.getPluralId("details_row_checkin_friends"),
                uniqueFriends.size());
        friendsString = String.format(friendsString, uniqueFriends.size());
        ((TextView) view.findViewById(ResourceTranslator.getWidgetId("row_ci_friends"))).setText(friendsString);

        String othersString = res.getQuantityString(ResourceTranslator.getPluralId("details_row_checkin_others"),
                otherCount);
        othersString = String.format(othersString, otherCount);
        ((TextView) view.findViewById(ResourceTranslator.getWidgetId("row_ci_others"))).setText(othersString);

        // Marks the row for relayout after its avatar strip and texts change.
        this.setLayoutDirty();
    }

    /**
     * Lets the subclass decide whether the user's own avatar leads the strip.
     */
    protected abstract boolean shouldShowCurrentUserAvatar();

    private String getCurrentFbUserId() {
        return PushPluginController.instance().getSocialController().getLocalFbContact().getID();
    }

    /**
     * Returns true only when the social controller knows the id. Unknown ids add no view.
     */
    protected boolean addAvatarImageView(final LinearLayout friendAvatars, final String friendId) {

        boolean added = false;
        final IPluginController ppc = PushPluginController.instance();
        final IContact contact = ppc.getSocialController().getContactByID(friendId);

        if (contact != null) {
            // Uses the application context for the ImageView rather than the stored context.
            final ImageView result = new ImageView(this.context.getApplicationContext());

            if (this.isCurrentFBUser(friendId)) {
                result.setLayoutParams(new LinearLayout.LayoutParams(GuiSettings.getDDP(AVATAR_SIZE + USER_AVATAR_PADDING), GuiSettings.getDDP(AVATAR_SIZE)));
                result.setPadding(0, 0, GuiSettings.getDDP(USER_AVATAR_PADDING), 0);
                friendAvatars.addView(result);
            } else {
                result.setLayoutParams(new LinearLayout.LayoutParams(GuiSettings.getDDP(AVATAR_SIZE + AVATAR_PADDING), GuiSettings.getDDP(AVATAR_SIZE)));
                result.setPadding(0, 0, GuiSettings.getDDP(AVATAR_PADDING), 0);
                friendAvatars.addView(result);
            }

            String url = contact.getPictureUrl();
            // The URL tag is how pictureChanged later finds this view.
            result.setTag(url);

            AqLog.d(this, "adding friend avatar: " + url);

            // The row registers itself as listener. A picture that has already finished loading is
            // applied immediately through pictureChanged.
            ILoadedPicture avatarPic = ppc.getPictureController().getPicture(url, this);
            if (avatarPic.hasFinishedLoading()) {
                pictureChanged(avatarPic);
            }

            added = true;
        }
        return added;
    }

    /**
     * Compares against the local contact's id with equals, so a null fbId gives false.
     */
    private boolean isCurrentFBUser(final String fbId) {
        return this.getCurrentFbUserId().equals(fbId);
    }

    @Override
    protected void doCleanUp() {
        // Drops references and removes avatar views. super then clears block.
        this.context = null;
        this.event = null;
        this.socialStatus = null;
        if (friendAvatars != null) friendAvatars.removeAllViews();
        this.friendAvatars = null;
        super.doCleanUp();
    }

    @Override
    public void pictureChanged(final ILoadedPicture picture) {
        // Unregisters first, so each picture updates this row at most once per registration.
        picture.removePictureChangedListener(this);

        final View viewCpy = friendAvatars;
        if (viewCpy != null) {

            // findViewWithTag returns the first view whose tag equals the URL. Two contacts with
            // the same URL leave the second view without the image.
            final ImageView avatar = (ImageView) viewCpy.findViewWithTag(picture.getUrl());

            // The cast assumes picture() returns a Bitmap. Nothing is posted when the row has no
            // container list.
            if (avatar != null && this.containerList != null) {
                this.containerList.runInUiThread(new Runnable() {

                    @Override
                    public void run() {
                        avatar.setImageBitmap((Bitmap) picture.picture());
                        ASocialBlockRenderer.this.postInvalidate();
                    }
                });
            }

            // Marks dirty and invalidates right away, separately from the posted bitmap update.
            setLayoutDirty();
            postInvalidate();
        }
    }

    @Override
    public void socialStateChanged(final ISocialStatus nuStatus) {
        // The redraw is posted before socialStatus is assigned.
        this.updateAppearanceOnUiThread();
        this.socialStatus = nuStatus;
    }

    @Override
    public void handlePositionUpdate(final Coord nuPosition) {
        this.updateAppearanceOnUiThread();
    }

    /**
     * Updates the appearance and posts that update on the UI thread.
     */
    private void updateAppearanceOnUiThread() {
        // Without a container list, no redraw is posted.
        if (containerList != null) {
            containerList.runInUiThread(updateAppearanceRunnable);
        }
    }

    @Override
    public void onPause() {
        PushPluginController.instance().removePositionUpdateListener(this);
        PushPluginController.instance().getSocialController().removeStatusListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers both listeners, then redraws directly so changes made while paused appear.
        super.onResume();
        PushPluginController.instance().addPositionUpdateListener(this);
        PushPluginController.instance().getSocialController().addStatusListener(this);
        updateAppearance();

    }

}
