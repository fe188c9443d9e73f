package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * Provides a JSON String in which additional information related to an action can be put.
 */
public class ActionExtClientEvent extends ActionClientEvent {

    private String jsonData;

    public ActionExtClientEvent() {
        // Placeholder values for instances built by ClientEvent.getEvent before deserialize fills
        // them.
        this(-1L, (short) -1, (byte) -1, null, null);
    }

    /**
     * Constructor for an action event with additional data.
     * @param pSubscriptionId
     * @param pDistanceInMeters
     * @param pActionType the type of action i.e. open url, login with credentials...
     * @param pChannelItemId the identifer of the channel item on which the action was triggered / contained 
     * @param pJsonData any additional data provided in JSON format
     */
    public ActionExtClientEvent(long pSubscriptionId, short pDistanceInMeters, byte pActionType, String pChannelItemId, String pJsonData) {
        super(pSubscriptionId, pDistanceInMeters, pActionType, pChannelItemId);
        jsonData = pJsonData;
        // Replaces the ACTION_EVENT_TYPE set by the parent constructor, so this class is built for
        // ACTION_WITH_EXT_EVENT_TYPE.
        eventType = ClientEventConstants.ACTION_WITH_EXT_EVENT_TYPE;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Only jsonData is added on top of the parent hash, and equals compares it the same way.
        return prime * result + (jsonData == null ? 0 : jsonData.hashCode());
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
        ActionExtClientEvent other = (ActionExtClientEvent) pObj;
        if (jsonData == null) {
            if (other.jsonData != null) {
                return false;
            }
        }
        else if (!jsonData.equals(other.jsonData)) {
            return false;
        }
        return true;
    }

    /**
     * Written after the complete ActionClientEvent block, including its own trailer, so each class
     * level carries its own skippable extension.
     */
    public void serialize(Serialisor pOut) throws IOException {
        super.serialize(pOut);
        pOut.writeActionExtClientEvent(this);
        pOut.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(Serialisor pIn) throws IOException {
        super.deserialize(pIn);
        pIn.readActionExtClientEvent(this);
        pIn.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {

    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        // Appended directly after the parent text with no separator.
        sb.append("Ext: ");
        sb.append(jsonData);
        return sb.toString();
    }

    @Override
    public String getTypeSpecificInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.getTypeSpecificInfo());
        sb.append("#");
        sb.append(jsonData);
        return sb.toString();
    }
}
