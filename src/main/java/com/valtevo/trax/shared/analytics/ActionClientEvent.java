package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * When there is an interaction with an item of a channel, in one way or another, this class is to be used.
 * It specifies the subscriptionId, the position in the list of channel items, the distance when the action was made
 * and the type of the action.
 */
public class ActionClientEvent extends ClientEventWithEventId {

    private byte posInList;

    private short distanceInMeters;

    private byte actionType;

    /**
     * The -1 values and null id are placeholders for instances built by ClientEvent.getEvent and
     * then filled by deserialize.
     */
    public ActionClientEvent() {
        this(-1L, (short) -1, (byte) -1, null);
    }

    /**
     * constructor for an action type event
     * @param pSubscriptionId
     * @param pDistanceInMeters
     * @param pActionType the type of action i.e. open video with id xyz
     * @param pChannelItemId the identifer of the channel item on which the action was triggered 
     */
    public ActionClientEvent(long pSubscriptionId, short pDistanceInMeters, byte pActionType, String pChannelItemId) {
        super(pSubscriptionId);
        distanceInMeters = pDistanceInMeters;
        actionType = pActionType;
        eventId = pChannelItemId;
        // Set after the parent constructor has run. ActionExtClientEvent overwrites it again in
        // its own constructor.
        eventType = ClientEventConstants.ACTION_EVENT_TYPE;
    }

    public short getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(short pDistanceInMeters) {
        this.distanceInMeters = pDistanceInMeters;
    }

    public byte getActionType() {
        return actionType;
    }

    public void setActionType(byte pActionType) {
        this.actionType = pActionType;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + actionType;
        result = prime * result + distanceInMeters;
        result = prime * result + (eventId == null ? 0 : eventId.hashCode());
        // Combines the parent hash with the same fields equals compares, so equal events hash
        // alike.
        return prime * result + posInList;
    }

    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (!super.equals(pObj)) {
            return false;
        }
        if (getClass() != pObj.getClass()) {
            return false;
        }
        final ActionClientEvent other = (ActionClientEvent) pObj;
        if (actionType != other.actionType) {
            return false;
        }
        if (distanceInMeters != other.distanceInMeters) {
            return false;
        }
        if (posInList != other.posInList) {
            return false;
        }
        if (eventId == null) {
            if (other.eventId != null) {
                return false;
            }
        }
        else if (!eventId.equals(other.eventId)) {
            return false;
        }
        return true;
    }

    /**
     * Writes parent fields first, then this class's fields, then an empty trailer for newer
     * versions. deserialize must read in exactly this order.
     */
    public void serialize(Serialisor pOut) throws IOException {
        super.serialize(pOut);
        pOut.writeActionClientEvent(this);
        pOut.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(Serialisor pIn) throws IOException {
        super.deserialize(pIn);
        pIn.readActionClientEvent(this);
        // Skips any trailing bytes a newer writer appended at this class level.
        pIn.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {

    }

    public byte getPosInList() {
        return posInList;
    }

    public void setPosInList(byte pPosInList) {
        this.posInList = pPosInList;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ActionClientEvent (");
        sb.append(getSubscriptionID());
        sb.append(",");
        sb.append(eventId);
        sb.append(",");
        sb.append(posInList);
        sb.append(",");
        sb.append(distanceInMeters);
        sb.append(",");
        sb.append(getTime());
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getTypeSpecificInfo() {
        // Fields are '#'-separated after the parent part. For example, posInList 3, distance 120
        // and actionType 6 add "#3#120#6".
        StringBuffer sb = new StringBuffer();
        sb.append(super.getTypeSpecificInfo());
        sb.append("#");
        sb.append(posInList);
        sb.append("#");
        sb.append(distanceInMeters);
        sb.append("#");
        sb.append(actionType);
        return sb.toString();
    }

}
