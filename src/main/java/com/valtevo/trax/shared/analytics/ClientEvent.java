/*
 * Base class of the client analytics events. It holds the event type byte, the first-use and
 * roaming flags and a timestamp, and serialises them through a Serialisor. Each subclass sets
 * eventType in its constructor and calls this class's serialize or deserialize before handling its
 * own fields. getEvent maps a type byte to a new, empty instance of the matching subclass, which
 * deserialize can then fill.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public abstract class ClientEvent implements Serialisable {

    /**
     * Set by each subclass constructor to a ClientEventConstants value. getEvent maps the same
     * value back to a class, so a subclass's constructor value and its getEvent case must agree.
     */
    protected byte eventType;

    protected boolean firstTimeUsage;
    
    /**
     * Not included in hashCode or equals, so two events that differ only in this flag compare
     * equal.
     */
    protected boolean roaming;

    private long time;

    @Override
    public void deserialize(Serialisor pIn) throws IOException {
        // The shared fields come first in the stream and subclasses call super before their own
        // reads, so the order here fixes the start of every subclass's layout.
        pIn.readClientEvent(this);
        pIn.skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(Serialisor pOut) throws IOException {
        pOut.writeClientEvent(this);
        pOut.writeZeroShortLenBytesForNewerVersion();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long pTime) {
        this.time = pTime;
    }

    /**
     * Throws RuntimeException for any byte without a case, which includes
     * TIME_BASE_DUMMY_EVENT_TYPE and ROAMING_EVENT_TYPE. For example, 6 yields an
     * ActionClientEvent and 9 throws.
     */
    public static ClientEvent getEvent(byte pEventTypeId) {
        ClientEvent event;
        switch (pEventTypeId) {
        case ClientEventConstants.HELP_EVENT_TYPE:
            event = new HelpClientEvent();
            break;
        case ClientEventConstants.RESTART_EVENT_TYPE:
            event = new RestartClientEvent();
            break;
        case ClientEventConstants.TUTORIAL_EVENT_TYPE:
            event = new TutorialClientEvent();
            break;
        case ClientEventConstants.FIRST_EVENT_TYPE:
            event = new FirstClientEvent();
            break;
        case ClientEventConstants.ACTION_EVENT_TYPE:
            event = new ActionClientEvent();
            break;
        case ClientEventConstants.CHANNEL_CLOSE_EVENT_TYPE:
            event = new ChannelCloseEvent();
            break;
        case ClientEventConstants.CHANNEL_OPEN_EVENT_TYPE:
            event = new ChannelOpenClientEvent();
            break;
        case ClientEventConstants.PAGE_VIEWS_EVENT_TYPE:
            event = new PageViewClientEvent();
            break;
        case ClientEventConstants.ADS_ON_EVENT_TYPE:
            event = new AdsOnClientEvent();
            break;
        case ClientEventConstants.ADS_OFF_EVENT_TYPE:
            event = new AdsOffClientEvent();
            break;
        case ClientEventConstants.FAKE_POS_EVENT_TYPE:
            event = new FakePosClientEvent();
            break;
        case ClientEventConstants.FAKE_POS_OFF_EVENT_TYPE:
            event = new FakePosOffClientEvent();
            break;
        case ClientEventConstants.CHANNEL_ADD_TRIGGERED_EVENT_TYPE:
            event = new ChannelAdTriggeredClientEvent();
            break;
        case ClientEventConstants.ACTION_WITH_EXT_EVENT_TYPE:
            event = new ActionExtClientEvent();
            break;
        case ClientEventConstants.GENERIC_JSON_EVENT_TYPE:
            event = new GenericJSONClientEvent();
            break;    
        default:
            throw new RuntimeException("Unknown client event id " + pEventTypeId);
        }
        return event;
    }

    public byte getEventType() {
        return eventType;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + eventType;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (firstTimeUsage ? 1231 : 1237);
        // Folds the 64-bit time into an int by XORing its high and low 32 bits, as Long.hashCode
        // does; for example, time 1L<<32 contributes 1.
        return prime * result + (int) (time ^ (time >>> 32));
    }

    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (pObj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // a different class even when the shared fields are identical.
        if (getClass() != pObj.getClass()) {
            return false;
        }
        final ClientEvent other = (ClientEvent) pObj;
        if (eventType != other.eventType) {
            return false;
        }
        if (firstTimeUsage != other.firstTimeUsage) {
            return false;
        }
        if (time != other.time) {
            return false;
        }
        return true;
    }

    public boolean isFirstTimeUsage() {
        return firstTimeUsage;
    }

    public void setFirstTimeUsage(boolean pFirstTimeUsage) {
        this.firstTimeUsage = pFirstTimeUsage;
    }

    public void setEventType(byte pEventType) {
        this.eventType = pEventType;
    }
    
    /**
     * 
     * @return the properties of the event that are specific to the event type without the shared properties.
     */
    public String getTypeSpecificInfo() {
        // Returns the empty string here; subclasses that add properties override it.
        return "";
    }

}
