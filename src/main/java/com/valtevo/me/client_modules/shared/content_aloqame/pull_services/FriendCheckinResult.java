/*
 * An event that describes a friend's checkin: on top of PushEvent it holds the place's ID, name
 * and address, the friend's user ID, the checkin time and a time-zone index. The friend's name and
 * icon are kept in the presentation's headline and icon URL rather than in fields, and the place
 * coordinate becomes the event's point anchor. The copy constructor carries these fields over when
 * its source is itself a checkin. The ID constructor builds a bare instance tied to the friends
 * channel, which the setters then fill in.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.pull_services;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_core.IPositionCache;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.shared.constants.TimeZones;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.trax.shared.shape.Coord;

/**
 * A checkin result of a Facebook friend
 *
 */
public class FriendCheckinResult extends PushEvent implements IFriendCheckinResult {

    private String checkinPlaceName;
    private String checkinPlaceId;
    private IAddress checkinPlace;
    private String userId;

    /**
     * The defaults 0 and -1 remain until a setter or the copy constructor changes them.
     */
    private long checkinTimeStamp = 0;
    private short timeZoneIndex = -1;

    /**
     * Construct a FriendCheckinResult from a ClientUserEvent
     */
    public FriendCheckinResult(ClientUserEvent ue, long subscriptionID, IPositionCache posCache) {
        super(ue, subscriptionID, posCache);
        if (ue instanceof FriendCheckinResult) {
            FriendCheckinResult source = (FriendCheckinResult) ue;
            this.userId = source.userId;
            this.checkinPlaceId = source.checkinPlaceId;
            this.checkinPlaceName = source.checkinPlaceName;
            // The address reference is shared with the source, not duplicated.
            this.checkinPlace = source.checkinPlace;
            this.checkinTimeStamp = source.checkinTimeStamp;
            this.timeZoneIndex = source.timeZoneIndex;
        }
        // The reception time is set to the current time and replaces whatever the superclass
        // constructor set.
        receivedAt = System.currentTimeMillis();
    }

    /**
     * Construct a FriendCheckinResult from an ID
     */
    public FriendCheckinResult(String id, IPositionCache posCache) {
        // Bare instance to be filled in later. The subscription ID is the ID the pull job uses to
        // find the friends channel.
        super(posCache);
        setId(id);
        setSubscriptionId(FriendsCheckinsService.FRIENDS_CHANNEL_ID);
        // A fresh presentation is needed because setUser and the user getters read and write it
        // directly.
        setPresentation(new EventPresentation());
    }

    public void setCheckinTimeStamp(long nuTimeStamp) {
        this.checkinTimeStamp = nuTimeStamp;
    }

    public void setCheckinTimeZoneIndex(short nuTimeStampIndex) {
        this.timeZoneIndex = nuTimeStampIndex;
    }

    public String getTimeZone() {
        // The stored index, which defaults to -1, is passed to TimeZones unchanged.
        return TimeZones.getTimeZone(timeZoneIndex);
    }

    public AContentSnippet getContentSnippet() {
        // The snippet is built once; a later change of the place name does not update a snippet
        // that already exists.
        if (guiContentSnippet == null) {
            // TODO loc
            guiContentSnippet = new TextContentSnippet();
            ((TextContentSnippet)guiContentSnippet).setText(checkinPlaceName != null ? checkinPlaceName : "");
        }
        return guiContentSnippet;
    }

    public long getCheckinTimeStamp() {
        return checkinTimeStamp;
    }

    public void setUser(String userId, String userName, String userIcon) {
        this.userId = userId;
        getPresentation().setHeadline(userName);
        getPresentation().setIconUrl(userIcon);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return getPresentation().getHeadline();
    }

    public String getUserIcon() {
        return getPresentation().getIconUrl();
    }

    public String getCheckinPlaceName() {
        return checkinPlaceName;
    }

    public IAddress getCheckinPlace() {
        return checkinPlace;
    }

    public String getCheckinPlaceId() {
        return checkinPlaceId;
    }

    public void setCheckinPlace(String placeId, String placeName, Coord coord, IAddress address) {
        setAnchor(new PointAnchor(coord));
        this.checkinPlaceId = placeId;
        this.checkinPlaceName = placeName;
        this.checkinPlace = address;
    }

    /**
     * Tests for equality of the actual content, not taking into account e.g. assigned IDs
     */
    public boolean contentEquals(ClientUserEvent currentUE) {
        // Checks superclass content equality, then the type, then the place names, where null
        // matches only null; user, time and place ID are not compared.
        return super.contentEquals(currentUE) && currentUE instanceof FriendCheckinResult
                && (checkinPlaceName == null ? ((FriendCheckinResult) currentUE).checkinPlaceName == null
                        : checkinPlaceName.equals(((FriendCheckinResult) currentUE).checkinPlaceName));
    }

}
