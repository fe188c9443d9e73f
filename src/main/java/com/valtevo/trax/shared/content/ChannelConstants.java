package com.valtevo.trax.shared.content;

/**
 * Holds channel id constants; id 0 is reserved for the meta channel.
 */
public class ChannelConstants {

    /**
     * The id of the meta channel, the channel describing all other channels.
     */
    public static final int CHANNEL_ID_META = 0;


}
