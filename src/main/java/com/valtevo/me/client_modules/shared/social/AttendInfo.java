package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.shared.constants.TimeZones;

/**
 * Social attend info data class.
 */
public class AttendInfo implements IAttendInfo {

    /**
     * raw attend type value.
     */
    private final byte attendType;

    /**
     * Attends user-id.
     */
    private final String userId;

    /**
     * Attends comment.
     */
    private String comment;

    /**
     * Index of user-time-zone at time the attending was made.
     */
    private short timeZoneIndex;

    /**
     * Constructs a new instance.
     *
     * @param id
     *            attends user's id.
     * @param lAttendType
     *            raw type constant.
     */
    public AttendInfo(final String id, final byte lAttendType) {
        // User id and attend type are fixed here. Only the comment and time zone are set afterwards.
        userId = id;
        attendType = lAttendType;
    }

    /**
     * Gets the attends id.
     *
     * @return attends id
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Gets the attend type.
     *
     * @return attend type
     */
    @Override
    public byte getAttendType() {
        return attendType;
    }

    /**
     * Gets attends comment.
     *
     * @return attends comment
     */
    @Override
    public String getComment() {
        // Null until setComment is called.
        return comment;
    }

    /**
     * Sets attends comment.
     *
     * @param nuComment
     *            new comment
     */
    public void setComment(final String nuComment) {
        this.comment = nuComment;
    }

    /**
     * Sets index of users time zone.
     *
     * @param nuIndex
     *            time zone index
     */
    public void setTimeZoneIndex(final short nuIndex) {
        this.timeZoneIndex = nuIndex;
    }

    public String getTimeZoneId() {
        // Only the short index is kept per instance. The id is looked up in the TimeZones table on
        // every call.
        return TimeZones.getTimeZone(timeZoneIndex);
    }

}
