/*
 * Base type for synchronization records, with a factory that maps a delivery-type byte to a new
 * empty instance of the matching subclass, ready for deserialize to fill.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.personal.PersonalServicesDeliverySynchronization;
import com.valtevo.trax.shared.io.Serialisable;

public abstract class DeliverySynchronization implements Serialisable {

    public abstract byte getDeliveryType();

    public static DeliverySynchronization getCleanDeliverySynchronization(byte type) {
        DeliverySynchronization result;
        switch (type) {
            case Constants.CONTENT_DELIVERY_TYPE_GENERAL:
                result = new GeneralContentDeliverySynchronization();
                break;
            case Constants.CONTENT_DELIVERY_TYPE_CHANNEL:
                result = new ChannelDeliverySynchronization();
                break;
            case Constants.CONTENT_DELIVERY_TYPE_PERSONAL:
                result = new PersonalServicesDeliverySynchronization();
                break;
            // An unrecognised type byte throws rather than returning null, so callers never get a
            // null result.
            default:
                throw new RuntimeException("unknown delivery synchronization type: " + type);
        }
        return result;
    }
}
