/*
 * Decodes content-delivery notifications from the server into personal-service, general (dashboard
 * and meta-channel) or channel deliveries and hands each transaction to the
 * IContentDeliveryClient. It sends synchronization requests back through the
 * CommToServer_SAP_Content. General content comes first: handleGeneralContentDelivery sets
 * generalContentSynched. After that, position fixes re-synchronize channels and required-service
 * changes synch at once. Position fixes and required-service changes share lastPosition, the
 * required IDs with their scales, and a pending flag. A personal-service synch asked for before
 * any position exists waits for newPositionFix. disconnected clears the synched flag, so the
 * sequence restarts on the next general delivery.
 */
package com.valtevo.trax.client.content;

import com.valtevo.trax.client.CommToServer_SAP_Content;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.ITraXClient;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.client.saps.ContentDeliveryManager_SAP_ConnectionControl;
import com.valtevo.trax.client.saps.IContentDeliveryClient;
import com.valtevo.trax.client.saps.IContentDeliveryManager;
import com.valtevo.trax.client.saps.INotificationClient;
import com.valtevo.trax.shared.content.ChannelDelivery;
import com.valtevo.trax.shared.content.ChannelDeliverySynchronization;
import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelSynchronization;
import com.valtevo.trax.shared.content.ChannelTransaction;
import com.valtevo.trax.shared.content.DashboardTransaction;
import com.valtevo.trax.shared.content.DeliverySynchronization;
import com.valtevo.trax.shared.content.GeneralContentDelivery;
import com.valtevo.trax.shared.content.GeneralContentDeliverySynchronization;
import com.valtevo.trax.shared.content.GeographicChannelSynchronization;
import com.valtevo.trax.shared.content.GeographicChannelTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServiceSynchronization;
import com.valtevo.trax.shared.content.personal.PersonalServiceTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServicesDelivery;
import com.valtevo.trax.shared.content.personal.PersonalServicesDeliverySynchronization;
import com.valtevo.trax.shared.fields.ByteField;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.GridCellJob;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ContentDeliveryManager implements INotificationClient, PositionListener, IContentDeliveryManager, ContentDeliveryManager_SAP_ConnectionControl{
	
	/**
	 * Its scale is set to the smallest geographic scope found by synchChannels; newPositionFix
	 * re-synchronizes channels only when triggersUpdate returns non-null.
	 */
	private GridCellJob grid = new  GridCellJob();
	private IContentDeliveryClient client;
	private PositionUpdate lastPosition;
	/**
	 * Empty payload returned as the acknowledgement by handleNotificationDoAck.
	 */
	private byte[] dummy = new byte[0];
	/**
	 * True once a general content delivery has been handled, false again after disconnected; gates
	 * channel resync on position fixes and immediate personal-service synch.
	 */
	private boolean generalContentSynched = false;
	/**
	 * Parallel to scalesForRequiredServices: synchPersonalServices reads scales at the same index,
	 * so the scales array must be at least as long as this one.
	 */
	private long[] requiredPersonalserviceIDs;
	private byte[] scalesForRequiredServices;
	/**
	 * Set when a personal-service synch was requested while no position was known; newPositionFix
	 * retries the synch while it is set.
	 */
	private boolean synchPersonalServicesAsSoonAsPositionIsReady = false;
	private ITraXClient tc;
	private CommToServer_SAP_Content tapi;
	private ReusableObjects reusableObjects;
	/**
	 * Maps a channel item to the last delete-before transaction ID already applied, so each
	 * cleanup threshold is acted on once.
	 */
	private Hashtable lastCleanUpOperations = new Hashtable();
	/**
	 * Set through setSynchFromCacheIfNoPosition; lets setRequiredPersonalServices report a synch
	 * from cache when no position is known yet.
	 */
	private boolean synchFromCacheWithoutPosition = false;

	public ContentDeliveryManager(ITraXClient tc, IContentDeliveryClient client, CommToServer_SAP_Content comm, ReusableObjects reusableObjects){
		this.tc = tc;
		this.client = client;
		tapi = comm;
		this.reusableObjects = reusableObjects;
	}

	@Override
	public byte[] handleNotificationDoAck(byte[] msg,byte[] intermediateMsg) {
		// Handles the message exactly as the no-ack path, then returns the shared empty array as
		// the acknowledgement.
		handleNotificationNoAck(msg, intermediateMsg);
		return dummy;
	}

        
	@Override
	public void handleNotificationNoAck(byte[] msg, byte[] intermediateMsg) {
		if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
			TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[ContentDeliveryManager]: receving pdu of size: "+msg.length);
		// Layout: a personal flag; if set, one PersonalServicesDelivery follows and nothing else.
		// Otherwise a general flag, then either a has-delivery flag with an optional
		// GeneralContentDelivery or one discarded boolean, then a channels flag with an optional
		// ChannelDelivery. Booleans are read from din and objects through ser, which wraps the
		// same stream, so their order must match.
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(msg));
		Serialisor ser = SerialisorFactoryFactory.getInstance().createInstance(din, null);
		try{
			boolean personal = Util.readBoolean(din);
			if(personal){
				PersonalServicesDelivery psd = new PersonalServicesDelivery();
				psd.deserialize(ser);
				if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_MONITORING))
					TraXLog.log(TraXLog.LOG_LEVEL_MONITORING, "[ContentDeliveryManager] Receiving PersonalServicesDelivery "+psd);
				handlePersonalServicesDelivery(psd);
			}else{
				boolean general = Util.readBoolean(din);
				if(general){
					GeneralContentDelivery gdev = null;
					boolean hasDev = Util.readBoolean(din);
					if(hasDev){
						gdev = new GeneralContentDelivery();
						gdev.deserialize(ser);
					}
					if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST))
						TraXLog.log(TraXLog.LOG_LEVEL_FINEST, "[ContentDeliveryManager] Receiving GeneralContentDelivery "+gdev);
					// Called even when gdev is null, so channels are still resynchronized and
					// general content is still marked synched.
					handleGeneralContentDelivery(gdev);
				}else{
					// Consumes one boolean so that the channels flag after it is read from the
					// right position.
					Util.readBoolean(din);
				}
				boolean channels = Util.readBoolean(din);
				if(channels){
					ChannelDelivery cdev = new ChannelDelivery();
					cdev.deserialize(ser);
					handleChannelDelivery(cdev);
				}
			}
		}catch(IOException io){
			// Parts already handled before the failure stay applied; nothing is rolled back.
			if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "ContentDeliveryManager: Exception happened while receiving pdu: "+io,io);
		}
	}
	
	// code bit 1 synchronizes geographic channels, bit 2 normal channels
	private byte synchChannels(int code){
		// Returns the smallest geographic scope seen, or 127 when bit 1 is clear, no channel has a
		// scope, or the meta channel is null. Example: code 3 with channels of scope 3 and 5
		// returns 3. A channel without the scope field gets -1 and counts as a normal channel.
		ChannelItem[] channels = client.getCurrentMetaChannel();
		byte smallestScope=127;
		if(channels!=null){
			int l = channels.length;
			// Both vectors come from the shared reusable pool; their contents are copied into
			// arrays before sending.
			Vector normalChannels = reusableObjects.getCleanVector1();
			Vector geographicalChannels = reusableObjects.getCleanVector2();
			for (int i = 0; i < l; i++) {
				ChannelItem ch = channels[i];
				FieldList fields = ch.getUpdatedFields();
				byte scope = -1;
				ByteField bf = (ByteField)fields.findField(FieldConstants.META_FIELD_KEY_GEOGRAPHICAL_SCOPE);
				if(bf!=null)
					scope = bf.getValue();
				int channelId = ch.getId();
				if(scope>=0){
					if((code&1)!=0){
						if(scope<smallestScope)
							smallestScope = scope;
						// Without a position, a geographic channel still lowers smallestScope but
						// gets no synchronization entry.
						if (lastPosition != null) {
							Coord coord = lastPosition.getPosition(); 
							if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST))
								TraXLog.log(TraXLog.LOG_LEVEL_FINEST,"[ContentDeliveryManager]: syncChannels, calc'ing cell ids with getGridCellIds ("+coord.getX()+", "+coord.getY()+", "+scope+")");
							// The client learns the new cell IDs first. transactions[c] then holds
							// the last known transaction for cellIds[c], so both arrays line up
							// index by index.
							int[] cellIds = grid.getCalc().getGridCellIds(coord.getX(), coord.getY(),scope);
							if(client!=null)
								client.relevantCellIdsOfGeographicChannelChanged(channelId, cellIds);
							int cl = cellIds.length;
							int[] transactions = new int[cl];
                                                        int c = 0;
                                                        while (c<cl) {
                                                            transactions[c] = client.getLastKnownGeographicChannelTransactionId(channelId, cellIds[c]);
                                                            c++;
                                                        }
							geographicalChannels.addElement(new GeographicChannelSynchronization(channelId, cellIds, transactions));
						}
					}
				}else{
					if((code&2) != 0){
						ChannelSynchronization cs = new ChannelSynchronization(channelId, client.getLastKnownChannelTransactionId(channelId));
						normalChannels.addElement(cs);
					}
				}
			}
			final ChannelSynchronization[] nc = new ChannelSynchronization[normalChannels.size()];
			normalChannels.copyInto(nc);
			final GeographicChannelSynchronization[] gc = new GeographicChannelSynchronization[geographicalChannels.size()];
			geographicalChannels.copyInto(gc);
			// Sent whenever the meta channel is non-null, even when both arrays are empty.
			tapi.sendDeliverySynchronization(new ChannelDeliverySynchronization(nc, gc));
		}
		return smallestScope;
	}

	private void handleGeneralContentDelivery(GeneralContentDelivery dev){
		ChannelTransaction ct = null;
		if(dev!=null){
			DashboardTransaction dt = dev.getDashboardUpdate();
			if(dt!=null){
				// A negative dashboard transaction ID resets the dashboard and all channels and
				// restarts with an initial synchronization. The return skips the meta-channel
				// update, channel synch and the synched flag.
				if(dt.getTransactionId()<0){
					client.resetDashboardAndAllChannels();
					sendInitialDeliverySynchronization();
					return;
				}
				client.handleDashboardUpdate(dt);
			}
			ct = dev.getMetaChannelUpdate();
		}
		if(ct!=null)
			client.handleMetaChannelUpdate(ct);
		// Code 3 sets both bits, so geographic and normal channels are synched. Example: with no
		// geographic channels, 127 becomes the grid scale.
		byte smallestScope = synchChannels(3);
		if(smallestScope!=grid.getScale()){
			grid.setScale(smallestScope);
			// Re-evaluates the grid at the new scale; its result is not used here.
			if (lastPosition != null)
				grid.triggersUpdate(lastPosition);
		}
		client.dashboardAndMetaChannelSynchronized();
		// Set only after the client is told dashboard and meta channel are synchronized, and
		// before personal services are synched.
		generalContentSynched = true;
		synchPersonalServices();
	}
	
	private void synchPersonalServices(){
		// With a position but no required IDs, nothing is sent but the pending flag is still
		// cleared.
		if(lastPosition!=null){
			if(requiredPersonalserviceIDs!=null){
				int l = requiredPersonalserviceIDs.length;
				client.prepareForSynchingPersonalServices(requiredPersonalserviceIDs);
				PersonalServiceSynchronization[] services = new PersonalServiceSynchronization[l];
				for (int i = 0; i < l; i++) {
					long serviceId = requiredPersonalserviceIDs[i];
					// Each entry carries the client's last source-of-synch ID and transaction ID
					// for the service plus the scale at the same index.
					services[i] = new PersonalServiceSynchronization(client.getLastPersonalServiceSourceOfSynchId(serviceId), serviceId, client.getLastKnownPersonalServiceTransactionId(serviceId), scalesForRequiredServices[i]);
				}
				PersonalServicesDeliverySynchronization psd = new PersonalServicesDeliverySynchronization(lastPosition.getPosition(), services);
				if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER))
					TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[ContentDeliveryManager]: Sending synch message for personal services: "+psd);
				tapi.sendDeliverySynchronization(psd);
			}
			synchPersonalServicesAsSoonAsPositionIsReady = false;
		}else
			synchPersonalServicesAsSoonAsPositionIsReady = true;
	}
	
	private void handlePersonalServicesDelivery(PersonalServicesDelivery dev){
		// Transactions are applied in order; a shutdown stops the loop, and
		// personalServicesSynched is then not called.
		client.startSynchingPersonalServices();
		PersonalServiceTransaction[] trans = dev.getServices();
               if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
                               TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[ContentDeliveryManager] handlePersonalServicesDelivery "+dev+", length: " + trans.length);
                
		for (int i = 0; i < trans.length; i++) {
                    if( tc.isShutdown() ) {
                        break;
                    }
			client.handlePersonalServiceUpdate(trans[i]);
		}
                if( ! tc.isShutdown() ) {
                    client.personalServicesSynched();
                }
	}

	private void handleChannelDelivery(ChannelDelivery dev){
		ChannelTransaction[] trans = dev.getNormalChannels();
		int i;
		// Normal channels are applied first, then geographic ones; the shutdown check is made
		// before each update, and cleanup still runs afterwards.
		for (i = 0; i < trans.length; i++) {
		    if( tc.isShutdown() ) {
		        break;
		    }
			client.handleChannelUpdate(trans[i]);
		}
		GeographicChannelTransaction[] trans2 = dev.getGeographicChannels();
		for (i = 0; i < trans2.length; i++) {
                    if( tc.isShutdown() ) {
                        break;
                    }
			client.handleGeographicChannelUpdate(trans2[i]);
		}
		this.cleanUpImplicitelyRemovedItems();
	}
	
	/**
	 * For each channel carrying a delete-before transaction ID, deletes stale items only when the
	 * ID is higher than the last one applied. Example: stored 10, field 12 deletes and stores 12;
	 * a later 12 is skipped.
	 */
	private void cleanUpImplicitelyRemovedItems() {
		ChannelItem[] channels = client.getCurrentMetaChannel();
		int l;
		if(channels==null)
			l = 0;
		else
			l=channels.length;
		for (int i = 0; i < l; i++) {
			ChannelItem channel = channels[i];
			IntField transId = (IntField)channel.getUpdatedFields().findField(FieldConstants.META_FIELD_KEY_DELETE_CHANNEL_ITEMS_LAST_UPDATED_BEFORE_TRANS_ID);
			if(transId!=null){
				if(!lastCleanUpOperations.containsKey(channel) || ((Integer)lastCleanUpOperations.get(channel)).intValue()<transId.getValue()){
					client.deleteChannelItemsNotUpdatedSince(channel.getId(), transId.getValue());
					lastCleanUpOperations.put(channel, new Integer(transId.getValue()));
				}
			}
		}
	}
	
	public void sendInitialDeliverySynchronization(){
		// Built from the client's last known dashboard and meta-channel transaction IDs.
		tapi.sendDeliverySynchronization(buildInitialDeliverySynchronization());
	}
	
	@Override
	public DeliverySynchronization buildInitialDeliverySynchronization(){
		return new GeneralContentDeliverySynchronization(client.getLastKnownDashboardTransactionId(),  client.getLastKnownMetaChannelTransactionId());
	}

	public void disconnected() {
		// Other state, including position and required services, is kept across the disconnect.
		generalContentSynched = false;
	}

	@Override
	public void newPositionFix(PositionUpdate pu) {
		// Stored before synching so that both synch paths use this fix.
		this.lastPosition = pu;
		if(generalContentSynched){
			if(grid.triggersUpdate(pu)!=null){
				synchChannels(3);
			}
		}
		if(synchPersonalServicesAsSoonAsPositionIsReady)
			synchPersonalServices();
	}

	@Override
	public long[] setRequiredPersonalServices(long[] requiredPersonalserviceIDs,byte[] scales) {
		long[] res;
		if(equals(requiredPersonalserviceIDs, this.requiredPersonalserviceIDs) && equals(this.scalesForRequiredServices, scales))
			res = ReusableObjects.longArrayDummy;
		else{
			long[] tmp = this.requiredPersonalserviceIDs;
			this.requiredPersonalserviceIDs = requiredPersonalserviceIDs;
			this.scalesForRequiredServices = scales;
			if(generalContentSynched)
				synchPersonalServices();
			else{
				IPlatformHandler ph = tc.getPlatformHandler();
				// A missing platform handler counts as a connection being available.
				boolean connectionAvailable = ph==null?true:ph.isMobileNetworkAccessAvailable();
				boolean hasPosition = lastPosition!=null;
				if(!connectionAvailable || (!hasPosition && synchFromCacheWithoutPosition)){
					tc.getSingleCPUThread().execute(new PersonalServicesSynchedFromCacheNotifier());
				}
			}
			res = findExcessServices(requiredPersonalserviceIDs, tmp);
		}
		return res;
	}
	
	/**
	 * Returns the entries of newServices not present in oldServices; null arrays count as empty.
	 * The size is newL minus the old entries found in new. Example: new {1,2,3}, old {2,4} gives 1
	 * found, size 2, result {1,3}. An empty result returns the shared dummy.
	 */
	public static final long[] findExcessServices(long[] newServices, long[] oldServices){
		int newL = newServices==null?0:newServices.length;
		int oldL = oldServices==null?0:oldServices.length;
		int oldFoundInNew = 0;
                int i = 0;
                while (i<oldL) {
			long oldService = oldServices[i];
                        int j = 0;
                        while (j<newL) {
                            if (newServices[j]!=oldService) {
                                ++j;
                            } else {
					oldFoundInNew++;
                                        break;
                            }
                        }
                        ++i;
                }
		int l = newL-oldFoundInNew;
		final long[] res;
		if(l==0)
			res = ReusableObjects.longArrayDummy;
		else{
			res = new long[l];
			int pos = 0;
                        i = 0;
                        while (i<newL) {
				long newService = newServices[i];
				boolean found = false;
                                int j = 0;
                                while (j<oldL) {
                                    if (oldServices[j]!=newService) {
                                        ++j;
                                    } else {
						found = true;
                                                break;
                                    }
                                }
				if(!found){
					res[pos++] = newService;
				}
                                i++;
			}
		}
		return res;
	}

	/**
	 * Null equals only null; otherwise the arrays must have the same length and equal elements at
	 * every index.
	 */
	private final static boolean equals(long[] first,long[] second){
		boolean result = false;
		if(first==null){
			if(second==null)
				result = true;
		}else if(second!=null){
			int lenA = first.length;
			int lenB = second.length;
			if(lenA==lenB){
				result = true;
                                int i = 0;
                                while (i<lenA) {
                                    if (first[i]==second[i]) {
                                        ++i;
                                    } else {
                                        result = false;
                                        break;
                                    }
                                }
			}
		}
		return result;
	}
	
	/**
	 * Same rule as the long overload, used for the per-service scales.
	 */
	private final static boolean equals(byte[] first,byte[] second){
		boolean result = false;
		if(first==null){
			if(second==null)
				result = true;
		}else if(second!=null){
			int lenA = first.length;
			int lenB = second.length;
			if(lenA==lenB){
				result = true;
                                int i = 0;
                                while (i<lenA) {
                                    if (first[i]==second[i]) {
                                        ++i;
                                    } else {
                                        result = false;
                                        break;
                                    }
                                }
			}
		}
		return result;
	}
        
	@Override
	public long[] getRequiredPersonalServices() {
		return requiredPersonalserviceIDs;
	}
        
        @Override
        public void setSynchFromCacheIfNoPosition(boolean synchFromCacheWithoutPosition) {
        	this.synchFromCacheWithoutPosition = synchFromCacheWithoutPosition;
        }
        
        /**
         * Signals a complete personal-services synch that holds no transactions. It reads
         * requiredPersonalserviceIDs when it runs, not when it is queued.
         */
        private class PersonalServicesSynchedFromCacheNotifier implements Runnable{
        	@Override
        	public void run() {
        		client.prepareForSynchingPersonalServices(requiredPersonalserviceIDs);
        		client.startSynchingPersonalServices();
        		client.personalServicesSynched();
        	}
        }
                
}
