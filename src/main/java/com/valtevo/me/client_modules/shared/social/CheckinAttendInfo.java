package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * representative class for all checkins and attendancies of the current
 * (!) user.<br/>
 * Checkins are kept in a Hashtable mapping event-IDs to themselves,
 * attendances in a Hashtable mapping event-IDs to attendance data.
 */
public class CheckinAttendInfo implements ICheckinAttendInfo {
    /**
     * Constant defining the serialization version of this class.
     */
    private static final int SERIALIZATION_VERSION = 0x04;

    /**
     * interface used for checkin comparison in delta calculation.
     */
    private interface IChangedComparator {
        /**
         * Returns true when an entry present in both tables should still count as added.
         */
        boolean changed(Object oldObject, Object newObject);
    }

    /**
     * Comprator implementation for check-ins, never reports a change.
     */
    private static IChangedComparator checkinChangeComparator =
        new IChangedComparator() {

        @Override
        public boolean changed(final Object oldObject, final Object newObject) {
            // A check-in has no state beyond its key, so an entry present in both tables is never
            // added again.
            return false;
        }
    };

    /**
     * Comprator implementation for attendance comparision by attendState.
     */
    private static IChangedComparator attendanceChangeComparator =
        new IChangedComparator() {

        @Override
        public boolean changed(final Object old, final Object nu) {
            // Both values must be Attendance, as stored in the attendances table.
            final Attendance oldA = (Attendance) old;
            final Attendance nuA = (Attendance) nu;
            // Counts as changed only if the state differs and the new entry is strictly newer.
            // State 1 at t=100 followed by state 2 at t=200 is a change. The same pair with t=100
            // on both sides is not.
            return (oldA.attendanceState != nuA.attendanceState)
                    && (oldA.timeStamp < nuA.timeStamp);
        }
    };

    /**
     * TID of this read-action.
     */
    private int transactionID = 0;

    /**
     * timestamp of the checkin data.
     */
    private long checkinTimeStamp = -1;

    /**
     * Position where the author of this checkin was at time of checkin.
     */
    private Coord position;

    /**
     * Index of user-time-zone at time when this checkin was made.
     */
    private short timeZoneIndex;

    /**
     * place-ID of any persisting checkin for attend.
     */
    private String checkinPlaceId;

    /**
     * place-name of any persisting checkin for attend.
     */
    private String checkinPlaceName;

    /**
     * checkin-comment od a persistin checkin
     */
    private String checkinComment;

    /**
     * Container for event-IDs from my checkins/attendancies.
     */
    private Hashtable checkinEventIds = new Hashtable();

    /**
     * Container for attendances. Mappings are evID:attendance data.
     */
    private Hashtable attendances = new Hashtable();

    /**
     * checks if an event given by evID has checkins recently.
     *
     * @param eventId
     *            eventID given from push.
     *
     * @return true if there is a checkin for eventId
     */
    public boolean eventHasCheckIn(final String eventId) {
        return checkinEventIds.containsKey(eventId);
    }

    /**
     * Gets attendance-state (interested,maybe,not-going) for the given
     * event (by ID).
     *
     * @param eventId
     *            event toe get attendance info for
     *
     * @return attendanceState, returns 0 (none) if there is no attendance for
     *         this event
     */
    public byte getAttendState(final String eventId) {
        // 0 means no attendance, so a stored state of 0 reads the same as a missing entry.
        return !attendances.containsKey(eventId) ? 0x0 : ((Attendance) attendances
                .get(eventId)).attendanceState;
    }

    /**
     * checks if an event given by evID has attendancy recently.
     *
     * @param id
     *            eventID to check for attendance
     *
     * @return true if there is an attendance for eventId
     */
    public boolean eventHasAttendancy(final String id) {
        return attendances.containsKey(id);
    }

    /**
     * creates a delta collection of checkin-arrays, i.e. find differences.
     *
     * @param oldInfo
     *            old checkindata for delta
     * @param removedCollector
     *            collector for removed checkins
     * @param addedCollector
     *            collector for added checkins
     */
    public void getCheckinsDelta(final CheckinAttendInfo oldInfo,
            final Hashtable removedCollector, final Hashtable addedCollector) {
        // Delta only if this data is not older than the old data
        if (checkinTimeStamp >= oldInfo.checkinTimeStamp) {
            // Check-ins have no timestamp of their own, so the age of the whole set decides. An
            // older set yields no delta and leaves the collectors untouched.
            getDelta(checkinEventIds, oldInfo.checkinEventIds, removedCollector,
                    addedCollector, checkinChangeComparator);
        }
    }

    /**
     * creates a delta collection of both attendance-arrays, i.e. find
     * differences.
     *
     * @param oldInfo
     *            old checkindata for delta
     * @param removedCollector
     *            collector for removed checkins
     * @param addedCollector
     *            collector for added checkins
     */
    public void getAttendancesDelta(final CheckinAttendInfo oldInfo,
            final Hashtable removedCollector, final Hashtable addedCollector) {
        // There is no set-level timestamp check here. attendanceChangeComparator compares the
        // timestamps of each entry instead.
        getDelta(attendances, oldInfo.attendances, removedCollector,
                addedCollector, attendanceChangeComparator);
    }

    /**
     * Builds/extends collector-containers for added and removed elements among
     * the new/old Hashtables.
     *
     * @param nuSet
     *            new checkin info
     * @param oldSet
     *            old checkin info
     * @param removedCollector
     *            collector for removed checkins
     * @param addedCollector
     *            collector for added checkins
     * @param changedComparator
     *            comparator for checking changing checkins
     */
    private static void getDelta(final Hashtable nuSet,
            final Hashtable oldSet, final Hashtable removedCollector,
            final Hashtable addedCollector,
            final IChangedComparator changedComparator) {
        // The collectors are only added to and never cleared, so results build up across calls.
        // Keys found in both tables with no reported change end up in neither collector.
        Object nowKey;
        Object nowObject;
        for (Enumeration myKeys = nuSet.keys(); myKeys.hasMoreElements();) {
            nowKey = myKeys.nextElement();

            // new or changed entries count as added
            if (!oldSet.containsKey(nowKey)
                    || changedComparator.changed(oldSet.get(nowKey),
                            nuSet.get(nowKey))) {
                nowObject = nuSet.get(nowKey);
                // Added entries hold the new value.
                addedCollector.put(nowKey, nowObject);
            }
        }

        // Keys present in both tables are never reported as removed, whatever the comparator says.
        for (Enumeration oldKeys = oldSet.keys(); oldKeys.hasMoreElements();) {
            nowKey = oldKeys.nextElement();

            if (!nuSet.containsKey(nowKey)) {
                // Removed entries hold the old value, so callers still see what was dropped.
                removedCollector.put(nowKey, oldSet.get(nowKey));
            }
        }
    }

    /**
     * fetches TID.
     *
     * @return transaction id
     */
    public int getTransactionId() {
        return transactionID;
    }

    /**
     * Sets TID.
     *
     * @param tid
     *            new tid
     */
    public void setTransactionID(final int tid) {
        transactionID = tid;
    }

    /**
     * Sets the timestamp of this checkin/attend-set as time in millis-UTC.
     *
     * @param nuTimeStampUTC
     *            new timestamp
     */
    public void setCheckinTimeStamp(final long nuTimeStampUTC) {
        this.checkinTimeStamp = nuTimeStampUTC;
    }

    /**
     * append checkin-ID to checkin hashtable. This map will be plainly
     * mapping eventIDs to themselves.
     *
     * @param eventID
     *            ID of event calling for this checkin
     */
    public void addCheckinEventID(final String eventID) {
        // Key and value are the same string, which writeToStorage relies on when it writes the
        // values.
        checkinEventIds.put(eventID, eventID);
    }

    /**
     * adds an attendancy for an event.
     *
     * @param eventID
     *            event ID calling for this attend
     * @param toAdd
     *            attendance data
     */
    public void addAttendance(final String eventID, final Attendance toAdd) {
        // A second attendance for the same event replaces the first.
        attendances.put(eventID, toAdd);
    }

    /**
     * gets container with checkin ID's for all my checkins.
     *
     * @return Collection of current checkins
     */
    public Hashtable getCheckinIDs() {
        // Returns the live table, not a copy. Changes made by callers alter this instance.
        return checkinEventIds;
    }

    /**
     * helper method to clear my checkins.
     */
    public void clearCheckins() {
        // Clears only the check-ins. Attendances and place data stay.
        this.checkinEventIds.clear();
    }

    @Override
    public String getUserCheckinPlaceId() {
        return checkinPlaceId;
    }

    @Override
    public String getUserCheckinPlaceName() {
        return checkinPlaceName;
    }

    /**
     * Setter for checkin-place-name for persisting checkin for e.g. attand.
     *
     * @param nuPlaceName
     *            name of checkin place
     */
    public void setUserCheckinPlaceName(final String nuPlaceName) {
        checkinPlaceName = nuPlaceName;
    }

    /**
     * Set checkin place ID.
     *
     * @param checkinPlaceId
     *            new ID
     */
    public void setUserCheckinPlaceId(final String checkinPlaceId) {
        this.checkinPlaceId = checkinPlaceId;
    }

    /**
     * Sets checkin comment.
     *
     * @param checkinComment
     *            new comment
     */
    public void setCheckinComment(final String checkinComment) {
        this.checkinComment = checkinComment;
    }

    @Override
    public long getUserCheckinTimeStamp() {
        return checkinTimeStamp;
    }

    /**
     * Load checkin data from storage. The method passes on any Exception
     * from the deeper layers (e.g. an IOException).<br/>
     * If the stored version differs from the actually needed one, this instance
     * will be left unchanged.
     *
     * @param dIn
     *            underlying stream to read from
     */
    public void loadFromStorage(final DataInputStream dIn) throws IOException {
        // The version is read even when it does not match, so the rest of the record stays unread
        // in the stream.
        final int streamVersion = Util.readInt(dIn);

        // On a mismatch no field changes, including both tables.
        if (streamVersion != SERIALIZATION_VERSION) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[CheckinAttendInfo] stored data is outdated,"
                        + " not read");
            }
        } else {
            int checkinIdCount, attendancesCount;
            long tmpTimeStamp;
            int i;
            String tmpEventId;
            byte tmpState;
            Attendance nuAttendance;

            // Fields are read in exactly the order writeToStorage writes them. Changing either
            // side needs a new SERIALIZATION_VERSION.
            transactionID = Util.readInt(dIn);
            checkinTimeStamp = Util.readLong(dIn);
            timeZoneIndex = Util.readShort(dIn);
            checkinPlaceId = Util.readShortLenString(dIn);
            checkinPlaceName = Util.readShortLenString(dIn);
            checkinComment = Util.readShortLenString(dIn);

            // Counts are shorts, matching the (short) casts in writeToStorage.
            checkinIdCount = Util.readShort(dIn);

            // Entries are added to the existing tables without clearing them, so loading into a
            // populated instance merges the two.
            for (i = 0; i < checkinIdCount; ++i) {
                addCheckinEventID(Util.readShortLenString(dIn));
            }

            attendancesCount = Util.readShort(dIn);

            for (i = 0; i < attendancesCount; ++i) {
                tmpEventId = Util.readShortLenString(dIn);
                tmpState = Util.readByte(dIn);
                tmpTimeStamp = Util.readLong(dIn);
                nuAttendance = new Attendance(tmpTimeStamp, tmpState);
                addAttendance(tmpEventId, nuAttendance);
            }
        }
    }

    /**
     * Store current checkin data in the given stream.
     *
     * @param dOut
     *            stream to write to
     */
    public void writeToStorage(final DataOutputStream dOut) throws IOException {
        String tmpEventId;
        Attendance tmpAttendance;

        // Layout is version, TID, timestamp, zone index, three strings, the counted check-in ids,
        // then the counted attendance records. position is not written, so a load does not restore
        // it.
        Util.writeInt(dOut, SERIALIZATION_VERSION);
        Util.writeInt(dOut, transactionID);
        Util.writeLong(dOut, this.checkinTimeStamp);
        Util.writeShort(dOut, timeZoneIndex);

        // null strings are written as empty strings
        Util.writeShortLenString(dOut, checkinPlaceId == null ? ""
                : checkinPlaceId);
        Util.writeShortLenString(dOut, checkinPlaceName == null ? ""
                : checkinPlaceName);
        Util.writeShortLenString(dOut, checkinComment == null ? ""
                : checkinComment);

        Util.writeShort(dOut, (short) checkinEventIds.size());

        // Values equal keys in this table, so writing the elements writes the event ids.
        for (Enumeration elements = checkinEventIds.elements(); elements
                .hasMoreElements();) {
            tmpEventId = (String) elements.nextElement();
            Util.writeShortLenString(dOut, tmpEventId);
        }

        // Each attendance is written as event id, state byte and timestamp long, the order
        // loadFromStorage reads.
        Util.writeShort(dOut, (short) attendances.size());

        for (Enumeration elements = attendances.keys(); elements
                .hasMoreElements();) {
            tmpEventId = (String) elements.nextElement();
            Util.writeShortLenString(dOut, tmpEventId);
            tmpAttendance = (Attendance) attendances.get(tmpEventId);
            Util.writeByte(dOut, tmpAttendance.attendanceState);
            Util.writeLong(dOut, tmpAttendance.timeStamp);
        }
    }

    /**
     * Fetches the creators position.
     *
     * @return creators position
     */
    public Coord getPosition() {
        return position;
    }

    /**
     * Set position.
     *
     * @param coord
     *            new position
     */
    public void setPosition(final Coord coord) {
        this.position = coord;
    }

    /**
     * Sets timeZoneIndex.
     *
     * @param nuIndex
     *            new timeZoneIndex
     */
    public void setTimeZoneIndex(final short nuIndex) {
        this.timeZoneIndex = nuIndex;
    }

    /**
     * Fetch the index of the local users time-zone.
     *
     * @return index of time zone.
     */
    public short getTimeZoneIndex() {
        return timeZoneIndex;
    }

    @Override
    public String getUserCheckinComment() {
        return checkinComment;
    }

    /**
     * structure for attendance info at facebook's side.
     */
    public static class Attendance {
        private long timeStamp = 0;
        private byte attendanceState = 0;

        /**
         * Default constructor.
         */
        public Attendance() {
        }

        /**
         * Set instance data to predefined values.
         *
         * @param timeStamp
         *            attendance time
         * @param attendance
         *            attendance flag
         */
        public Attendance(final long timeStamp, final byte attendance) {
            this.timeStamp = timeStamp;
            this.attendanceState = attendance;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal attendances hash equal. For state 2 and
            // timeStamp 5: 31*1+2 = 33, then 31*33+5 = 1028.
            final int prime = 31;
            int result = 1;
            result = prime * result + attendanceState;
            // Folds the 64-bit timestamp into an int by XOR-ing its upper half into its lower
            // half.
            result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            boolean ret = true;

            if (this == obj) {
                ret = true;
            } else if (obj == null) {
                ret = false;
            } else if (getClass() != obj.getClass()) {
                ret = false;
            } else {
                final Attendance other = (Attendance) obj;

                if (attendanceState != other.attendanceState) {
                    ret = false;
                } else if (timeStamp != other.timeStamp) {
                    ret = false;
                }
            }
            return ret;
        }

        /**
         * Sets time stamp.
         *
         * @param utcTimeStamp
         *            new time stamp in UTC.
         */
        public void setTimeStamp(final long utcTimeStamp) {
            timeStamp = utcTimeStamp;
        }

        /**
         * sets attendance state.
         *
         * @param state
         *            new state
         */
        public void setAttendanceState(final byte state) {
            attendanceState = state;
        }
    }
}
