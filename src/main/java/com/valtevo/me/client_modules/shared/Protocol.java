/*
 * Translates between the content delivery layer's field-and-delta data and the plugin controller's
 * event lists. Personal service transactions are merged into PersonalServiceChannel objects, and
 * the MergeUpdateListener callbacks turn each added, changed or removed ChannelItem into a
 * ClientUserEvent kept per service, whose full set is then handed to the controller through
 * replaceEvents. The dashboard and meta channel are merged the same way, and dashboard fields are
 * passed to registered field listeners. currentlyInspectedPersonalServiceChannel is shared state
 * that must be set before each mergeUpdate or readChannel loop, so calls must not interleave.
 * prepareForSynchingPersonalServices must run before the handlers that read
 * personalServiceChannelsByServiceId, and persistent writes are batched onto the single CPU thread
 * through run().
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.content.Channel;
import com.valtevo.trax.client.content.ContentDeliveryManager;
import com.valtevo.trax.client.content.Dashboard;
import com.valtevo.trax.client.content.MergeUpdateListener;
import com.valtevo.trax.client.content.NormalChannel;
import com.valtevo.trax.client.content.VersionedChannelItem;
import com.valtevo.trax.client.content.personal.PersonalServiceChannel;
import com.valtevo.trax.client.io.ClientSerialisable;
import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.client.io.ClientUtil;
import com.valtevo.trax.client.saps.IContentDeliveryClient;
import com.valtevo.trax.client.saps.IContentDeliveryManager;
import com.valtevo.trax.client.saps.INotificationClient;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelTransaction;
import com.valtevo.trax.shared.content.DashboardTransaction;
import com.valtevo.trax.shared.content.GeographicChannelTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServiceTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.fields.ByteArrayField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.saps.App_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.AsynchronousResponse;
import com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App;
import com.valtevo.trax.shared.saps.asynch.NamedStatusRequest;
import com.valtevo.trax.shared.saps.asynch.StatusResponse;
import com.valtevo.trax.shared.threadpool.ReusableObjects;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This protocol handler needs to be singlethreaded. It works as a translator between a horrible data model that is all fields and delta merges on the one side and events on the other.
 */
public class Protocol implements IProtocol_SAP_PluginController, MergeUpdateListener, INotificationClient, IContentDeliveryClient, Runnable, App_SAP_TraXAPI {
    private static final boolean DEBUG=true;
    /**
     * Only every so long a persistent store is issued per channel. Example: if every second there is some location in a channel
     * this parameter will ensure that by taking 5min as interval, there are max 1 stores per 5min per channel.
     */
    private static final long MAX_STORE_INTERVAL_PER_CHANNEL=300000;//ms
    
    /**
     * Every storage key below is classKey plus a distinct suffix, so the meta channel, the
     * dashboard, the live personal services and the hibernated personal services occupy separate
     * slots in the storage handler.
     */
    private final String classKey="com.valtevo.me.client_modules.shared.Protocol";
    private final String metaChannelKey=classKey+".metaChannel";
    private final String dashboardKey=classKey+".dashboard";
    private final String personalServicesKey=classKey+".personalServices";
    /**
     * Holds channels of services that left the required set, so dehibernate can restore their
     * content if those services become required again.
     */
    private final String hibernatedServicesKey=classKey+".hibernatedServices";

    private ThreadExecutor singleCPUThread;
    private IStorageHandler storageHandler;
    private IPluginController_SAP_Protocol controller;
    private NormalChannel metaChannel;
    private Dashboard dashboard;
    /**
     * Stays null until prepareForSynchingPersonalServices builds it. setRequiredServices and
     * storePersonalServices check for null; the transaction handlers and id getters do not, so
     * they require that preparation step first.
     */
    private Hashtable personalServiceChannelsByServiceId=null;
    /**
     * Target of the MergeUpdateListener callbacks and of the item parsing in
     * deserializePersonalServices; it must point at the right wrapper before any merge or read
     * starts.
     */
    private MyPersonalServiceChannel currentlyInspectedPersonalServiceChannel;
    private boolean synchFromCache=false;
    private IContentDeliveryManager contentDeliveryManager;
    /**
     * Only the most recent arguments are kept while no content delivery manager exists;
     * contentDeliveryManagerUpAndRunning replays them.
     */
    private long[] queuedRequiredServiceIDs;
    private byte[] queuedScales;
    private Vector dashboardListener=new Vector();
    /**
     * The same job id is used for adding and for removing the status observation, so removal
     * targets the observation that was added.
     */
    private static final String jobIdForStatusRequest="status";
    private NonBlockingOrBlockingTraXAPI_SAP_App tapi;
    private String handleId;
    
    public Protocol(NonBlockingOrBlockingTraXAPI_SAP_App tapi, String handleId, IPluginController_SAP_Protocol controller, IStorageHandler storageHandler, ThreadExecutor singleCPUThread) {
        this.tapi=tapi;
        this.handleId=handleId;
        this.controller=controller;
        this.storageHandler=storageHandler;
        this.singleCPUThread=singleCPUThread;
        // The meta channel is stored with its channel type first (ClientSerialisor.writeChannel),
        // so it is read back through readChannel(), as the personal services are. If it is missing
        // or cannot be read, a fresh NormalChannel(0) takes its place.
        try {
            // Any failure, including a missing key, lands in the catch below.
            metaChannel=(NormalChannel) new ClientSerialisor(new DataInputStream(new ByteArrayInputStream(storageHandler.read(metaChannelKey))), null).readChannel();
        } catch (Exception e) {
            metaChannel=new NormalChannel(0);
        }
    }
    
    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#handleNotificationDoAck(byte[], byte[])
     */
    public byte[] handleNotificationDoAck(byte[] msg, byte[] intermediateMsg) {
        // Returns the shared dummy array whatever the input.
        return ReusableObjects.byteArrayDummy;
    }
    
    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#handleNotificationNoAck(byte[], byte[])
     */
    public void handleNotificationNoAck(byte[] msg, byte[] intermediateMsg) {
        // Always throws, so callers must route acknowledged notifications through
        // handleNotificationDoAck instead.
        throw new RuntimeException("[Protocol] shouldnt be used by chat functionality.");
    }
    
    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#setRequiredServices(long[], byte[], boolean)
     */
    public void setRequiredServices(long[] serviceIDs, byte[] scales, boolean hibernateOldServices) {
        // Before the manager is up the hibernateOldServices flag is not kept; the replay in
        // contentDeliveryManagerUpAndRunning always passes true.
        if (contentDeliveryManager==null) {
            queuedRequiredServiceIDs=serviceIDs;
            queuedScales=scales;
        } else {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) TraXLog.log(TraXLog.LOG_LEVEL_FINER, "["+Protocol.class.getSimpleName()+"] Setting required Services"+toString(serviceIDs));

            // Compares the manager's currently required services against serviceIDs; the manager
            // is only updated further down, so at this point it still reports the previous set.
            long[] oldServices=ContentDeliveryManager.findExcessServices(contentDeliveryManager.getRequiredPersonalServices(), serviceIDs);
            Hashtable toHibernate;
            // A null table means nothing is hibernated, and the storage branch below then treats
            // it like an empty one.
            if (hibernateOldServices) {
                toHibernate=new Hashtable();
            } else {
                toHibernate=null;
            }
            if (personalServiceChannelsByServiceId!=null) {
                int ol=oldServices.length;
                for (int i=0;i<ol;i++) {
                    long serviceId=oldServices[i];
                    Long service=new Long(serviceId);
                    // Only channels that were actually present are cleared in the controller, by
                    // handing it the shared empty array, and then hibernated.
                    MyPersonalServiceChannel psc=(MyPersonalServiceChannel) personalServiceChannelsByServiceId.remove(service);
                    if (psc!=null) {
                        controller.replaceEvents(serviceId, empty);
                        if (hibernateOldServices) toHibernate.put(service, psc);
                    }
                }
            }

            if (personalServiceChannelsByServiceId!=null) {
                // The reverse comparison; dehibernate passes onlyIfNotPresent as true, so a
                // channel already in the map is never overwritten by a hibernated copy.
                long[] newServices=ContentDeliveryManager.findExcessServices(serviceIDs, contentDeliveryManager.getRequiredPersonalServices());
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] Trying dehibernation of "+newServices.length+" services, ");
                dehibernate(newServices);
            }
            
            if (storageHandler!=null) {
                int hl;

                // hl is assigned only when toHibernate is non-null because of the short-circuit.
                // Storing null clears the key, so earlier hibernated data is discarded whenever
                // this call hibernates nothing.
                if (toHibernate==null||(hl=toHibernate.size())<=0) {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] emptying hibernation storage");
                    storageHandler.store(hibernatedServicesKey, null);
                } else {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] Hibernating "+hl+" services");
                    try {
                        // serializePersonalServices keeps only channels that the manager still
                        // lists as required. That call runs before setRequiredPersonalServices at
                        // the next step, so the services being dropped still pass that filter and
                        // are written.
                        if (!storageHandler.store(hibernatedServicesKey, serializePersonalServices(toHibernate.elements()))) {
                            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "Couldnt persistently store "+hibernatedServicesKey+". But will continue without error.");
                        }
                    } catch (IOException e) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "Couldnt persistently store "+hibernatedServicesKey+". But will continue without error.", e);
                    }
                }
            }
            
            // An array identical to ReusableObjects.longArrayDummy means nothing new to synch; any
            // other array puts the controller into synching state.
            long[] newServices=contentDeliveryManager.setRequiredPersonalServices(serviceIDs, scales);
            if (newServices!=ReusableObjects.longArrayDummy) {
                controller.setSynchingContent(true);
            }
            if (personalServiceChannelsByServiceId!=null) {
                for (int i=0,l=newServices.length;i<l;i++) {
                    MyPersonalServiceChannel psc=(MyPersonalServiceChannel) personalServiceChannelsByServiceId.get(new Long(newServices[i]));
                    if (psc!=null) {
                        // Clearing the flag makes personalServicesSynched push the channel's
                        // events to the controller even if no transaction for it arrives.
                        psc.setUpdatedWithPlugin(false);
                    }
                }
            }
        }
    }
    
    /**
     * Joins the ids with "; ", for example {3, 7} gives "3; 7"; an empty array gives an empty
     * string.
     */
    private static String toString(long[] items) {
        StringBuffer sb=new StringBuffer();
        for (int i=0,l=items.length;i<l;i++) {
            if (sb.length()>0) {
                sb.append("; ");
            }
            sb.append(""+items[i]);
        }
        return sb.toString();
    }
    
    void setSynchFromCacheIfNoPosition(boolean synchFromCache) {
        // Kept in a field so a manager that arrives later gets the same setting in
        // contentDeliveryManagerUpAndRunning.
        this.synchFromCache=synchFromCache;
        if (contentDeliveryManager!=null) contentDeliveryManager.setSynchFromCacheIfNoPosition(synchFromCache);
    }

    public void contentDeliveryManagerUpAndRunning(IContentDeliveryManager manager) {
        // The manager is set first so the replayed setRequiredServices takes its else branch
        // instead of queueing again.
        this.contentDeliveryManager = manager;
        this.contentDeliveryManager.setSynchFromCacheIfNoPosition(synchFromCache);
        if (queuedRequiredServiceIDs!=null) {
            setRequiredServices(queuedRequiredServiceIDs, queuedScales, true);
            queuedRequiredServiceIDs=null;
        }
    }
    
    /**
     * Called when a synch round ends. Required channels not yet shown to the controller are pushed
     * with contentComplete true; shown channels that are dirty and whose last store is at least
     * MAX_STORE_INTERVAL_PER_CHANNEL old are marked for storage. One storage dispatch then writes
     * everything.
     */
    public void personalServicesSynched() {
        Enumeration en=personalServiceChannelsByServiceId.elements();
        boolean store=false;
        long time = System.currentTimeMillis();
        //yes, this is a bit nasty...
        long lastStoreTime=time-MAX_STORE_INTERVAL_PER_CHANNEL;
        while (en.hasMoreElements()) {
            MyPersonalServiceChannel psc=(MyPersonalServiceChannel) en.nextElement();
            if (isContained(psc.getChannel().getServiceId(), contentDeliveryManager.getRequiredPersonalServices())) {
                if (!psc.updatedWithPlugin) {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] Updating non-updated subscription "+psc.getChannel().getServiceId()+" to contentComplete=true");
                    replaceEventsWithController(psc, true);
                } else {
                    boolean storeThis=psc.isDirty() && psc.getLastStored()<=lastStoreTime;

                    if (storeThis) {
                        // Flags are reset here, before the asynchronous write runs, so a later
                        // update can mark the channel dirty again.
                        psc.setDirty(false);
                        psc.setLastStored(time);
                    }
                    // Once any channel qualifies, store stays true for the rest of the loop.
                    if (store || storeThis) {
                        store=true;
                    }
                }
            }
        }
        controller.setSynchingContent(false);
        
        if (store) {
            // run writes the meta channel, the dashboard and every required personal service, not
            // only the channels that qualified.
            dispatchWritingToStorage();
        }
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#startSynchingPersonalServices()
     */
    public void startSynchingPersonalServices() {
        controller.setSynchingContent(true);
    }

    public void handlePersonalServiceUpdate(PersonalServiceTransaction cu) {
        Long serviceId=new Long(cu.getServiceId());
        MyPersonalServiceChannel psc=(MyPersonalServiceChannel) personalServiceChannelsByServiceId.get(serviceId);
        // A missing wrapper, or one whose channel id differs from the transaction's source of
        // synch, is replaced by a fresh empty channel, which drops all events collected for that
        // service so far.
        if (psc==null||psc.getChannel().getId()!=cu.getSourceOfSynch()) {
            psc=new MyPersonalServiceChannel(cu.getSourceOfSynch(), serviceId.longValue());
            personalServiceChannelsByServiceId.put(serviceId, psc);
            psc.setDirty(true);
        } else {
            ChannelItem[] delta = cu.getDelta();
            // An existing channel becomes dirty only when the delta holds at least one item.
            if (delta!=null && delta.length>0) {
                psc.setDirty(true);
            }
        }
        // Must be set before mergeUpdate, because the add, change and remove callbacks write into
        // this wrapper.
        currentlyInspectedPersonalServiceChannel=psc;
        psc.getChannel().mergeUpdate(cu.getDelta(), cu.getTransactionId(), this);
        
        // The controller always receives the full event set of the service, not just the delta.
        replaceEventsWithController(psc, cu.isUnderlyingChannelCompletelyFetched());

        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
            int l=psc.getChannel().size();
            TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] Received updated to subscription "+serviceId+". Now there are "+l+" items in it. Content of channel complete: "+cu.isUnderlyingChannelCompletelyFetched()+". First: "+(l==0?null:psc.getChannel().getItems()[0]));
        }
    }
    
    private void replaceEventsWithController(MyPersonalServiceChannel psc, boolean contentComplete) {
        long serviceId = psc.getChannel().getServiceId();
        controller.replaceEvents(serviceId, psc.toClientUserEventArray());

        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
            ChannelItem[] itemsArray = psc.getChannel().getItems();
            int l=psc.getChannel().size();
            TraXLog.log(TraXLog.LOG_LEVEL_FINER, "["+Protocol.class.getSimpleName()+"] Replaced items of subscription "+serviceId+". Now there are "+(itemsArray==null?0:itemsArray.length)+" items in it. First: "+(l==0?null:psc.getChannel().getItems()[0]));
        }
        psc.setUpdatedWithPlugin(true);
        // The per-service synching flag is the inverse of contentComplete, so an incomplete fetch
        // keeps the service marked as synching.
        controller.setSynchingContent(serviceId, contentComplete?false:true );
    }

    public void dashboardAndMetaChannelSynchronized() {
        // dashboard must already exist here. If the personal services field is absent, the
        // controller is not told about services, but listeners are still notified.
        ByteArrayField personalServicesBin = (ByteArrayField) dashboard.getFields().findField(FieldConstants.DAHSBOARD_FIELD_KEY_PERSONAL_SERVICES);
        PersonalServices newServices=null;
        if (personalServicesBin!=null) {
            newServices = new PersonalServices();
            Util.readSerialisable(personalServicesBin.getValue(), newServices, SerialisorFactoryFactory.getInstance());
            controller.setServices(newServices);
        }
        notifyDashboardListener();
    }
    
    private void notifyDashboardListener() {
        if (dashboard!=null) {
            FieldList fl=dashboard.getFields();
            // Listeners and each listener's field ids are walked from last to first; a listener
            // gets one call per requested field that exists, and nothing for fields not present.
            for (int i=dashboardListener.size()-1;i>=0;i--) {
                DashboardListenerEntry current = (DashboardListenerEntry) dashboardListener.elementAt(i);
                short[] currentIDs = current.getFieldIDs();
                for (int j=currentIDs.length-1;j>=0;j--) {
                    Field tmpField = fl.findField(currentIDs[j]);
                    if ( tmpField != null ) {
                        current.getDashboardFieldListener().handleDashboardField(currentIDs[j], tmpField);
                    }
                }
                
            }
        }
    }
    
    // ~ implements MergeUpdateListener
    public void endMergeUpdate(Channel channel, boolean isGeo) {
    }

    public void addedChannelItem(ChannelItem channelItem, int sourceOfSynch, boolean isGeo) {
        // Added and changed items are handled alike: the item is parsed anew and stored under its
        // id, so a change replaces the earlier event.
        addToCurrentlyInspectedChannel(channelItem);
    }

    public void changedChannelItem(FieldList oldFields, ChannelItem channelItemNew, int sourceOfSynch, boolean isGeo) {
        addToCurrentlyInspectedChannel(channelItemNew);
    }

    public void removedChannelItem(ChannelItem channelItem, int sourceOfSynch, boolean isGeo) {
        int id = channelItem.getId();
        // Removing an id that was never added simply has no effect on the map.
        currentlyInspectedPersonalServiceChannel.remove(id);
    }
    
    private void addToCurrentlyInspectedChannel(ChannelItem channelItem) {
        ClientUserEvent ue=parseUserEvent(channelItem);
        currentlyInspectedPersonalServiceChannel.put(channelItem.getId(), ue);
    }

    private ClientUserEvent parseUserEvent(ChannelItem channelItem) {
        ClientUserEvent ue=new ClientUserEvent();
        FieldList updateFields = channelItem.getUpdatedFields();
        // The content field is required: its value is dereferenced before the try, so only
        // deserialisation failures are caught.
        ByteArrayField field = (ByteArrayField) updateFields.findField(FieldConstants.FIELD_KEY_ORIGINAL_ITEM_WITH_CONTENT_CONTENT);
        IntField triggerDistance=(IntField)updateFields.findField(FieldConstants.FIELD_KEY_PROXIMITY_DISTANCE_THAT_TRIGGERED_ITEM);
        byte[] value = field.getValue();
        ByteArrayInputStream bin=new ByteArrayInputStream(value);
        DataInputStream in=new DataInputStream(bin);
        PBSerialisor s=new PBSerialisor(in, null);
        try {
            ue.deserialize(s);
            // The trigger distance is optional and is applied only when the item carries it.
            if (triggerDistance!=null) {
                ue.setTriggerDistanceMeters(triggerDistance.getValue());
            }
        } catch (Exception e) {
            // After a failure the event is still returned and stored in the caller's map.
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "exception happened ", e);
        }
        return ue;
    }

    // ~ implements IProtocol_SAP_PluginController
    public ChannelItem[] getCurrentMetaChannel() {
        return metaChannel.getItems();
    }

    public int getLastKnownMetaChannelTransactionId() {
        return metaChannel.getLastTransactionId();
    }

    // ~ implements IContentDeliveryClient
    public void handleDashboardUpdate(DashboardTransaction du) {
        dashboard.mergeUpdate(du.getFields(), du.getTransactionId());
    }
    
    public int getLastKnownDashboardTransactionId() {
        // Lazily loads the dashboard: a new Dashboard is filled from storage, and if reading fails
        // it is replaced by another fresh one. This call is therefore what creates the dashboard
        // before any handleDashboardUpdate.
        if (dashboard==null&&!read(dashboardKey,(dashboard=new Dashboard()))) {
            dashboard=new Dashboard();
        }
        return dashboard.getLastTransactionId();
    }

    public void handleMetaChannelUpdate(ChannelTransaction cu) {
        // A null listener means meta channel changes produce no user events.
        metaChannel.mergeUpdate(cu.getDelta(), cu.getTransactionId(), null);
    }
    private void store(String key, ClientSerialisable ser) {
        // Skipped silently when there is no object or no storage handler; a failed store is only
        // logged.
        if (ser!=null&&storageHandler!=null&&!storageHandler.store(key, ClientUtil.writeClientSerialisable(ser))) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "["+Protocol.class.getSimpleName()+"] Couldnt persistently store "+key+". But will continue without error.");
        }
    }
    
    /**
     * Returns true only when bytes exist under the key and parse into ser; a missing key returns
     * false without a warning.
     */
    private boolean read(String key, ClientSerialisable ser) {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) TraXLog.log(TraXLog.LOG_LEVEL_FINER, "["+Protocol.class.getSimpleName()+"] trying to read dashboard.");

        if (storageHandler!=null) {
            byte[] bytes = storageHandler.read(key);
            if (bytes!=null) {
                if (ClientUtil.readSerialisable(bytes, ser)) {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) TraXLog.log(TraXLog.LOG_LEVEL_FINER, "["+Protocol.class.getSimpleName()+"] dashboard read: "+ser);
                    return true;
                }
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "["+Protocol.class.getSimpleName()+"] Couldnt read from store "+key+". But will continue without error.");
            }
        }
        return false;
    }

    /**
     * Linear scan; a null array counts as empty, so the result is false.
     */
    private boolean isContained(long serviceId, long[] requiredServices) {
        boolean found=false;
        for (int i=0,l=requiredServices==null?0:requiredServices.length;i<l;i++) {
            if (requiredServices[i]==serviceId) {
                found=true;
                break;
            }
        }
        return found;
    }
    public void dehibernate(long[] requiredServices) {
        try {
            int count;
            // An empty request or a missing storage handler does nothing; any Throwable while
            // reading is logged and swallowed.
            if (requiredServices.length!=0&&storageHandler!=null) {
                count = deserializePersonalServices(storageHandler.read(hibernatedServicesKey), requiredServices, personalServiceChannelsByServiceId, true);
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] "+count+" services dehibernated.");
            }
        } catch (Throwable e) {
            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "["+Protocol.class.getSimpleName()+"] Couldnt read from storage "+hibernatedServicesKey+". But will continue without error.", e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#prepareForSynchingPersonalServices(long[])
     */
    public void prepareForSynchingPersonalServices(long[] requiredServices) {
        // Runs only once; later calls leave the existing map alone.
        if (personalServiceChannelsByServiceId==null) {
            Hashtable tmp=new Hashtable();
            try {
                if (storageHandler!=null) {
                    deserializePersonalServices(storageHandler.read(personalServicesKey), requiredServices, tmp, false);
                }
            } catch (Throwable e) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "["+Protocol.class.getSimpleName()+"] Couldnt read from storage "+personalServicesKey+". But will continue without error.", e);
            }
            
            //this indicates the end of this part of the method.
            personalServiceChannelsByServiceId=tmp;
        }
    }

    /**
     * Reads a count via Util.readInt followed by that many channels. Every channel is consumed
     * from the stream, but only required ones are kept. For example, three stored channels of
     * which two are required and one is already present with onlyIfNotPresent true gives a count
     * of 1.
     */
    private int deserializePersonalServices(byte[] bytes, long[] requiredServices, Hashtable tmp, boolean onlyIfNotPresent) throws IOException {
        int count;
        if (bytes==null) {
            count=0;
        } else {
            count=0;
            DataInputStream din=new DataInputStream(new ByteArrayInputStream(bytes));
            ClientSerialisor ser=new ClientSerialisor(din, null);
            for (int i=0,l=Util.readInt(din);i<l;i++) {
                // Set as the current wrapper so parseUserEvent results are put into the channel
                // just read.
                currentlyInspectedPersonalServiceChannel=new MyPersonalServiceChannel((PersonalServiceChannel) ser.readChannel());
                long serviceId = currentlyInspectedPersonalServiceChannel.getChannel().getServiceId();
                if (isContained(serviceId, requiredServices)) {
                    Long serviceLong = new Long(serviceId);
                    if (!onlyIfNotPresent || !tmp.containsKey(serviceLong)) {
                        VersionedChannelItem[] items = currentlyInspectedPersonalServiceChannel.getChannel().getItems();
                        int itemCount=items==null?0:items.length;
                        for (int k=0;k<itemCount;k++) {
                            ChannelItem ie = items[k];
                            currentlyInspectedPersonalServiceChannel.put(ie.getId(), parseUserEvent(ie));
                        }
                        tmp.put(serviceLong, currentlyInspectedPersonalServiceChannel);
                        count++;
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) TraXLog.log(TraXLog.LOG_LEVEL_FINER, "["+Protocol.class.getSimpleName()+"] Subscription "+serviceId+" just read from storage with "+itemCount+" items (last transactionId="+currentlyInspectedPersonalServiceChannel.getChannel().getLastTransactionId()+") . Will be updated with controller as soon as synched with server.");
                    }
                } else {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) TraXLog.log(TraXLog.LOG_LEVEL_FINE, "["+Protocol.class.getSimpleName()+"] Subscription "+serviceId+" just read from storage will be dropped as it is not part of required services.");
                }
            }
        }
        return count;
    }
    
    /**
     * Writes the layout deserializePersonalServices reads: the count is known only after
     * filtering, so entries are buffered first and the four count bytes are copied in front of
     * them. Two channels written give four count bytes followed by both serialised channels.
     */
    private byte[] serializePersonalServices(Enumeration en) throws IOException {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        DataOutputStream dout=new DataOutputStream(bout);
        ClientSerialisor ser=new ClientSerialisor(null, dout);
        int pos=0;
        while (en.hasMoreElements()) {
            MyPersonalServiceChannel psc=(MyPersonalServiceChannel) en.nextElement();
            // Filters by the manager's required set at the moment of the call, so the manager must
            // be non-null here.
            if (isContained(psc.getChannel().getServiceId(), contentDeliveryManager.getRequiredPersonalServices())) {
                psc.getChannel().serialize(ser);
                pos++;
            }
        }
        byte[] entries = bout.toByteArray();
        ByteArrayOutputStream bout1=new ByteArrayOutputStream();
        DataOutputStream dout1=new DataOutputStream(bout1);
        Util.writeInt(dout1, pos);
        int el = entries.length;
        byte[] value=new byte[el+4];
        System.arraycopy(bout1.toByteArray(), 0, value, 0, 4);
        System.arraycopy(entries, 0, value, 4, el);
        return value;
    }
    
    private void storePersonalServices() {
        if (storageHandler!=null&&personalServiceChannelsByServiceId!=null) {
            try {
                // A false return or an exception is only logged, and callers continue normally.
                if (!storageHandler.store(personalServicesKey, serializePersonalServices(personalServiceChannelsByServiceId.elements()))) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "Couldnt persistently store "+personalServicesKey+". But will continue without error.");
                }
            } catch (Exception e) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "Couldnt write to storage "+personalServicesKey+". But will continue without error.", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#getLastKnownPersonalServiceTransactionId(long)
     */
    public int getLastKnownPersonalServiceTransactionId(long serviceId) {
        MyPersonalServiceChannel psc=(MyPersonalServiceChannel) personalServiceChannelsByServiceId.get(new Long(serviceId));
        // 0 is returned for an unknown service.
        return psc==null?0:psc.getChannel().getLastTransactionId();
    }
    
    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController#getLastPersonalServiceSourceOfSynchId(long)
     */
    public int getLastPersonalServiceSourceOfSynchId(long serviceId) {
        MyPersonalServiceChannel psc=(MyPersonalServiceChannel) personalServiceChannelsByServiceId.get(new Long(serviceId));
        // -1 is returned for an unknown service, which cannot match a real channel id check in
        // handlePersonalServiceUpdate's caller.
        return psc==null?-1:psc.getChannel().getId();
    }

    private void dispatchWritingToStorage() {
        // The work runs later on singleCPUThread through run().
        singleCPUThread.execute(this);
    }

    // ~ implements Runnable
    public void run() {
        // Writes the meta channel, then the dashboard, then the personal services; each step logs
        // its own failure and does not stop the next.
        store(metaChannelKey, metaChannel);
        store(dashboardKey, dashboard);
        storePersonalServices();
    }

    // ~ implements IContentDeliveryClient (unused)

    public void handleChannelUpdate(ChannelTransaction cu) {
    }

    public void handleGeographicChannelUpdate(GeographicChannelTransaction cu) {
    }

    public int getLastKnownChannelTransactionId(int channelId) {
        // Reports 0 for every channel id.
        return 0;
    }
    public int getLastKnownGeographicChannelTransactionId(int channelId, int cellId) {
        // Reports 0 for every channel and cell.
        return 0;
    }


    public void deleteChannelItemsNotUpdatedSince(int channelId, int transactionId) {
    }
    public void relevantCellIdsOfGeographicChannelChanged(int channelId, int[] newRelevantCellIds) {
    }
    
    public void setTraXUsersObservedForConnectedStatus(String[] observedTraXUsers) {
        // A null or empty list removes the status observation; otherwise an observation for the
        // given users is added under the shared job id.
        if (observedTraXUsers==null||observedTraXUsers.length==0) {
            tapi.removeObservation(handleId, jobIdForStatusRequest);
        } else {
            tapi.addObservation(new NamedStatusRequest(jobIdForStatusRequest, handleId, observedTraXUsers, true));
        }
    }
    
    public void update(String jobId, AsynchronousResponse res) {
        // Only responses of type API_STATUS_INFO are cast to StatusResponse; other types are
        // ignored.
        if (res.getResponseType()==Constants.API_STATUS_INFO) {
            StatusResponse response = (StatusResponse) res;
        }
    }

    /**
     * Pairs a PersonalServiceChannel with the user events parsed from its items, keyed by item id,
     * plus the dirty, lastStored and updatedWithPlugin flags read by personalServicesSynched. The
     * outer class reads updatedWithPlugin directly as a field.
     */
    private class MyPersonalServiceChannel {
        private Hashtable channelItemIdsToUserEvents=new Hashtable();
        private PersonalServiceChannel channel;
        private boolean dirty=false;
        /**
         * Starts at 0 so a new wrapper passes the store-interval check in its first synch round.
         */
        private long lastStored=0;
        private boolean updatedWithPlugin=false;
        public MyPersonalServiceChannel(int sourceOfSynch, long serviceId) {
            this.channel=new PersonalServiceChannel(sourceOfSynch, serviceId);
        }
        public MyPersonalServiceChannel(PersonalServiceChannel channel) {
            this.channel=channel;
        }
        public boolean isDirty() {
            return dirty;
        }
        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }
        public long getLastStored() {
            return lastStored;
        }
        public void setLastStored(long lastStored) {
            this.lastStored = lastStored;
        }
        public void setUpdatedWithPlugin(boolean updatedWithPlugin) {
            this.updatedWithPlugin=updatedWithPlugin;
        }
        public PersonalServiceChannel getChannel() {
            return channel;
        }
        public void put(int channelItemId, ClientUserEvent userEvent) {
            channelItemIdsToUserEvents.put(new Integer(channelItemId), userEvent);
        }
        public ClientUserEvent remove(int channelItemId) {
            return (ClientUserEvent) channelItemIdsToUserEvents.remove(new Integer(channelItemId));
        }
        public ClientUserEvent[] toClientUserEventArray() {
            int l=channelItemIdsToUserEvents.size();
            Enumeration en=channelItemIdsToUserEvents.elements();
            // Order follows the Hashtable enumeration, not item id; an empty map returns the
            // shared empty array instead of a new one.
            ClientUserEvent[] res = l==0?empty:new ClientUserEvent[l];
            for (int i=0;en.hasMoreElements();) {
                res[i++]=(ClientUserEvent) en.nextElement();
            }
            return res;
        }
    }
    /**
     * Shared zero-length array, also handed to replaceEvents to clear a service's events.
     */
    private static final ClientUserEvent[] empty = new ClientUserEvent[0];

    public void resetDashboardAndAllChannels() {
        // Storing null clears the persisted meta channel and dashboard; personal service storage
        // is not touched.
        if (storageHandler!=null) {
            storageHandler.store(metaChannelKey, null);
            storageHandler.store(dashboardKey, null);
        }
        metaChannel=new NormalChannel(0);
        dashboard=new Dashboard();
    }

    /**
     * Notifies every registered listener, not only the new one, so a listener added after the
     * dashboard was filled still receives current field values.
     */
    public void addDashboardFieldListener(short[] fieldIDs, IDashboardFieldListener dashboardFieldListener) {
        dashboardListener.addElement(new DashboardListenerEntry(dashboardFieldListener, fieldIDs));
        //just in case somebody registers to a field after it has been set up...
        notifyDashboardListener();
    }
}
