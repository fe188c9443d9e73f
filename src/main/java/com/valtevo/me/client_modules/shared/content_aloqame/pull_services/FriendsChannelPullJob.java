/*
 * A social-worker job that refreshes the friends checkins channel. doProcess skips the fetch when
 * the existing channel's content version equals the personal service's transaction ID. Otherwise
 * it fetches friend checkins with the local login's access token and ID, creates the channel if
 * needed, lets it interpret the JSON and reports it to the content controller. A null response
 * raises IOException, while a JSON error puts the same job back on the worker. The job is ready
 * only when the friends checkins option is on, and it declares that it needs a social connection,
 * a user ID and an app ID.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.pull_services;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.social.Login;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.client_modules.shared.social.SocialJob;
import com.valtevo.me.client_modules.shared.social.SocialWorker;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * Pulls Friend Checkins from Facebook
 */
public class FriendsChannelPullJob extends SocialJob {
    private final ValtevoMeContentController contentController;
    private final PersonalService personalService;

    /**
     * Creates the job from a reference to the content controller. 
     */
    public FriendsChannelPullJob(ValtevoMeContentController valtevoMeContentController, 
            SocialController socialController, 
            PersonalService personalService) {
        super(socialController);
        this.contentController = valtevoMeContentController;
        this.personalService = personalService;
    }


    public void doProcess(SocialWorker socialWorker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
        // The friends channel ID is the same subscription ID that FriendCheckinResult is given.
        FriendsCheckinsService friendsChannel = (FriendsCheckinsService) contentController
                .getChannelToId(FriendsCheckinsService.FRIENDS_CHANNEL_ID);
        // Example: a channel version of 7 and a transaction ID of 7 only log and return, and no
        // request is made.
        if (friendsChannel != null && friendsChannel.getContentVersionID() == this.personalService.getTransactionId()) {
            if (CoreLog.canLogV())
                CoreLog.v("[FriendsChannelPullJob] friendsCheckinChannel is already up-to-date. Aborted.");
        } else {

            try {
                // The local contact is cast to Login, which supplies the token and ID for the
                // fetch.
                Login fbLogin = (Login) socialController.getLocalFbContact();
                JSONObject update = socialController.getSocialLayer().fetchFriendCheckins(socialController.getPushPluginController().getUserName(), fbLogin.getAccessToken(), fbLogin.getID());

                if (update == null) {
                    if (CoreLog.canLogE())
                        CoreLog.e("[FriendsChannelPullJob] Invalid response! Aborted.");
                    // The IOException carries no message and goes to the caller, since only
                    // JSONException is caught below.
                    throw new IOException();
                }

                if (friendsChannel == null) {
                    // A missing channel is created only after a non-null response, so a failed
                    // fetch creates none.
                    friendsChannel = new FriendsCheckinsService(contentController);
                }

                friendsChannel.interpretUpdate(update);

                // The controller is told only after the update is interpreted, so it sees the
                // filled channel.
                contentController.pullChannelUpdated(friendsChannel);

            } catch (JSONException e) {
                if (CoreLog.canLogW())
                    CoreLog.w("[FriendsChannelPullJob] JSONexception: " + e + ". Rescheduling.");
                // Any JSONException from the fetch or the interpretation re-adds this same job to
                // the worker instead of propagating.
                socialWorker.addJob(this, false);
            }
        }
    }//end doProcess


    protected boolean readyForProcessing() {
        // Readiness depends only on the option flag, not on any job state.
        return DefaultOptions.ACTIVATE_FRIENDS_CHECKINS_CHANNEL;
    }


    @Override
    public boolean needsFbConnection() {
        return true;
    }

    
    protected boolean needsUserId() {
        return true;
    }


    @Override
    public boolean needsAppId() {
        return true;
    }
    
    
}
