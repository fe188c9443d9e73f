package com.valtevo.trax.client.saps;

import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelTransaction;
import com.valtevo.trax.shared.content.DashboardTransaction;
import com.valtevo.trax.shared.content.GeographicChannelTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServiceTransaction;

/**
 * Callback side of content delivery. The manager is handed over through
 * contentDeliveryManagerUpAndRunning. The getLastKnown...Id methods report the newest transaction
 * the client holds, per dashboard, meta channel, channel, geo channel with cell, or personal
 * service item. Personal service items use long ids, while channels use int ids.
 * resetDashboardAndAllChannels lets old deletable content be removed once all update transactions
 * are synched. prepareForSynchingPersonalServices must be called before
 * startSynchingPersonalServices, and personalServicesSynched ends that phase. An empty cell id
 * array in relevantCellIdsOfGeographicChannelChanged means the geo channel has no cells left.
 */
public interface IContentDeliveryClient {

    /**
     * Set the content delivery manager
     * @param deliveryMgr
     */
    void contentDeliveryManagerUpAndRunning(IContentDeliveryManager deliveryMgr);
    
    /**
     * Get the last known DashboardTransaction id
     */
    int getLastKnownDashboardTransactionId() ;
    
    /**
     * Get the last known MetaChannelTransaction id
     */    
    int getLastKnownMetaChannelTransactionId();
    
    /**
     * Get the last known ChannelTransaction id of a channel
     */        
    int getLastKnownChannelTransactionId(int channelId);

    /**
     * relevant cells of the geo channel have changed, 0 length indicates there are no more
     * cell ids available any more.
     */
    void relevantCellIdsOfGeographicChannelChanged(int pGeoChannelId, int[] pRelevantCellIds);

    /**
     * Get the last known GeographicChannelTransaction id
     */        
    int getLastKnownGeographicChannelTransactionId(int geoChannelId, int usedCellId);
    
    
    /**
     * handle a dashboardUpdate
     * @param pDashboardUpdate
     */
    void handleDashboardUpdate(DashboardTransaction pDashboardUpdate);

    /**
     * handle a meta channel update
     */
    void handleMetaChannelUpdate(ChannelTransaction pMetaChannelUpdate);

    /**
     * handle a channel update
     */
    void handleChannelUpdate(ChannelTransaction pChannelUpdate);

    /**
     * handle a geographic channel update
     */
    void handleGeographicChannelUpdate(GeographicChannelTransaction pGeographicChannelUpdate);

    /**
     * returns the items of the current meta channel
     */
    ChannelItem[] getCurrentMetaChannel();

    /**
     * resets dashboard and all channels so that old and new deletable stuff can be removed as soon as all update
     * transactions are synched
     */
    void resetDashboardAndAllChannels();

    /**
     * deletes all channel items of this channel which have not been updated since the given index
     * @param pChannelId
     * @param pLastInsertedChannel
     */
    void deleteChannelItemsNotUpdatedSince(int pChannelId, int pLastInsertedChannel);

    /**
     * All dashboard and meta channel transactions have been synched.
     */
    void dashboardAndMetaChannelSynchronized();

    /**
     *
     * @param pRequiredPServiceBitRefs the required personal services
     */
    void prepareForSynchingPersonalServices(long[] pRequiredPServiceBitRefs);

    /**
     * Starts synching the required personal services. prepareForSynchingPersonalServices needs to be
     * called first.
     */
    void startSynchingPersonalServices();

    /**
     * - a dashboard / personal service has been included that was not in the list before.
     * - a dashboard / personal service has been deleted.
     * - a dashboard / personal service has been updated
     * @param transaction
     */
    void handlePersonalServiceUpdate(PersonalServiceTransaction transaction);

    /**
     * personal services are now synched
     */
    void personalServicesSynched();

    /**
     * Get the last known PersonalServiceTransaction id
     */
    int getLastKnownPersonalServiceTransactionId(long itemId);

    /**
     * The PersonalServiceTransaction with (including) this id has been synched the last time
     * @param itemId
     */
    int getLastPersonalServiceSourceOfSynchId(long itemId);
}
