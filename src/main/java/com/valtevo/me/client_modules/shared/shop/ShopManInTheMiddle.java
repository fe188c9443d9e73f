/*
 * Passes content-stack traffic between the layer below and the layer on top, and hides every
 * service whose ID is in hideIDs. Events coming up are forwarded only for services that are not
 * hidden. setServices removes hidden services from the list, forwards the rest, and shrinks the
 * hide set to the IDs that were actually present. hideChannel and hideChannels add IDs and can
 * schedule setServicesAgent on the executor, which re-sends the last list so the change shows at
 * once. Downward calls go to the sub layer, and shutDown detaches both neighbours.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IContentStackElement;
import com.valtevo.me.client_modules.shared.IDashboardFieldListener;
import com.valtevo.me.client_modules.shared.IPluginController_SAP_Protocol;
import com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Sits between two layers of the content stack and hides the services
 * whose IDs were registered via hideChannel/hideChannels.
 */
public class ShopManInTheMiddle implements IContentStackElement {

    /**
     * Being true, every filtering pass in setServices logs how many services came in and how many
     * were passed on.
     */
    private static final boolean DEBUG = true;
    private IPluginController_SAP_Protocol topLayer;
    private IProtocol_SAP_PluginController subLayer;
    /**
     * Used as a set: each key maps to itself. setServices replaces the whole table, so keep
     * references to hideIDs only inside a lock on this.
     */
    private Hashtable hideIDs = new Hashtable();
    /**
     * Re-sends lastPersonalServices through setServices on the executor thread. It does nothing if
     * no top layer is attached or no list has been recorded yet.
     */
    private final Runnable setServicesAgent = new Runnable() {

        @Override
        public void run() {
            if (topLayer == null || lastPersonalServices == null) {
                return;
            }
            setServices(lastPersonalServices);
        }
    };
    private final ThreadExecutor threadExecutor;
    /**
     * The list from the latest setServices or setInitialServices call, kept so that a new hide
     * request can be applied to it again.
     */
    private PersonalServices lastPersonalServices;
    /**
     * Scratch set that swaps roles with hideIDs on every filtering pass, so the two tables
     * alternate instead of a new one being allocated each time.
     */
    private Hashtable tmpHashtable = new Hashtable();

    public ShopManInTheMiddle(ThreadExecutor threadExecutor) {
        this.threadExecutor = threadExecutor;
    }

    @Override
    public IPluginController_SAP_Protocol getElementAtop() {
        return topLayer;
    }

    @Override
    public IProtocol_SAP_PluginController getElementBelow() {
        return subLayer;
    }

    @Override
    public void setElementAtop(IPluginController_SAP_Protocol top) {
        topLayer = top;
    }

    @Override
    public void setElementBelow(IProtocol_SAP_PluginController below) {
        subLayer = below;
    }

    /**
     * Changes the caller's Vector in place and only records the result. Nothing reaches the top
     * layer until setServices runs, for example through setServicesAgent.
     */
    public void setInitialServices(Vector allServices) {
        //remove the services of type 4
        for (int i = allServices.size() - 1; i >= 0; i--) {
            // Walking from the end means removeElementAt never shifts an entry that has not been
            // checked yet.
            if (((Service) allServices.elementAt(i)).getServiceType() == 4) {
                allServices.removeElementAt(i);
            }
        }
        PersonalService[] startServices = new PersonalService[allServices.size()];
        for (int i = startServices.length - 1; i >= 0; i--) {
            final Service currentService = (Service) allServices.elementAt(i);
            // Each remaining Service keeps its position and carries over only its ID and last
            // transaction ID.
            startServices[i] = new PersonalService(currentService.getID(),
                    currentService.getLastTransactionID());
        }
        lastPersonalServices = new PersonalServices(startServices);
    }

    /**
     * With execute false the ID is only recorded and takes effect at the next setServices call.
     */
    public void hideChannel(long channelID, boolean execute) {
        final Long keyvalue = new Long(channelID);
        synchronized (this) {
            hideIDs.put(keyvalue, keyvalue);
        }
        // and initiate setServices if requested
        if (execute) {
            // Runs on the executor, so the caller does not wait for the list to be filtered again.
            threadExecutor.execute(setServicesAgent);
        }
    }

    /**
     * Duplicate IDs collapse into one entry because they share a key. Unlike hideChannel, this
     * always schedules a re-send.
     */
    public void hideChannels(long[] channelIDs) {
        synchronized (this) {
            for (int i = channelIDs.length - 1; i >= 0; i--) {
                final Long keyvalue = new Long(channelIDs[i]);
                hideIDs.put(keyvalue, keyvalue);
            }
        }
        // and initiate setServices
        threadExecutor.execute(setServicesAgent);
    }

    @Override
    public void deleteUserEvent(long serviceID, String eventID) {
        // Events of hidden services are dropped, as are events before a top layer is attached. The
        // isEmpty test skips the lookup when nothing is hidden.
        if (topLayer != null && (hideIDs.isEmpty() || !hideIDs.containsKey(new Long(serviceID)))) {
            topLayer.deleteUserEvent(serviceID, eventID);
        }
    }

    @Override
    public void postUserEvent(long serviceID, ClientUserEvent newUserEvent) {
        // if stream not hidden and a top layer attached
        if (topLayer != null && (hideIDs.isEmpty() || !hideIDs.containsKey(new Long(serviceID)))) {
            topLayer.postUserEvent(serviceID, newUserEvent);
        }
    }

    @Override
    public void replaceEvents(long serviceID, ClientUserEvent[] allReplaceEvents) {
        // Before a top layer is attached, replacements are dropped.
        if (topLayer == null) {
            return;
        }
        // if stream not hidden
        if (hideIDs.isEmpty() || !hideIDs.containsKey(new Long(serviceID))) {
            topLayer.replaceEvents(serviceID, allReplaceEvents);
        }
    }

    @Override
    public void setServices(PersonalServices personalServices) {
        // Locks this rather than hideIDs, which the filtering pass swaps for the scratch table.
        synchronized (this) {
            lastPersonalServices = personalServices;
            // With nothing hidden, the original list object goes up unchanged.
            if (hideIDs.isEmpty()) {
                topLayer.setServices(personalServices);
            } else {
                // censor the passing Ids
                final PersonalService[] originalServices = personalServices.getServices();
                final Vector censoredsCollector = new Vector();
                // reset tmp
                tmpHashtable.clear();
                // The remaining services keep their order. For example, A, B, C with B hidden is
                // passed on as A, C.
                for (int i = 0; i < originalServices.length; i++) {
                    // Hide IDs are matched against each service's subscription ID.
                    final Long key = new Long(originalServices[i].getSubscriptionId());
                    if (!hideIDs.containsKey(key)) {
                        censoredsCollector.addElement(originalServices[i]);
                    } else {
                        // seems to be hidden present; keep only those,
                        // that are hidden and present
                        tmpHashtable.put(key, key);
                    }
                }
                // only for debug purpose
                if (DEBUG) {
                    CoreLog.v("[ShopManInTheMiddle] setServices with " + originalServices.length + " called, "
                            + censoredsCollector.size() + " passed on.");
                    CoreLog.v("[ShopManInTheMiddle] hideList had " + hideIDs.size() + " elements, " + tmpHashtable.size() + " elements now");
                }
                // swap "sets"
                final Hashtable swapper = hideIDs;
                // After the swap, hideIDs holds only the hidden IDs found in this list. With the
                // hide set {B, X} and the list A, B, C, the top layer gets A, C and the set
                // becomes {B}, so X hides nothing in later calls.
                hideIDs = tmpHashtable;
                // The old table becomes the scratch set and is cleared at the start of the next
                // filtering pass.
                tmpHashtable = swapper;
                // if none could be hidden
                if (censoredsCollector.size() == originalServices.length) {
                    topLayer.setServices(personalServices);
                } else {
                    final PersonalService[] censoredArray = new PersonalService[censoredsCollector.size()];
                    // Copies the kept services in Vector order into an array for the new
                    // PersonalServices.
                    for (int i = censoredArray.length - 1; i >= 0; i--) {
                        censoredArray[i]
                                = (PersonalService) censoredsCollector.elementAt(i);
                    }
                    final PersonalServices censoredServices = new PersonalServices(
                            censoredArray);
                    topLayer.setServices(censoredServices);
                }
            }
        }
    }

    @Override
    public void setSynchingContent(boolean synching) {
        topLayer.setSynchingContent(synching);
    }

    @Override
    public void setRequiredServices(long[] serviceIDs, byte[] scales, boolean hibernateUnrequiredServices) {
        // Requests for services go downward without any hide filtering.
        subLayer.setRequiredServices(serviceIDs, scales, hibernateUnrequiredServices);
    }

    @Override
    public CoreChannel annotate(PersonalService personalService,
            JSONObject currentChannelJSON, int dashboardIndex, boolean isLastChannel) throws JSONException {
        // This element builds no channels and always answers null.
        return null;
    }

    @Override
    public void setSynchingContent(long serviceID, boolean synching) {
        if (topLayer != null) {
            // Synching flags per service are forwarded even for hidden services.
            topLayer.setSynchingContent(serviceID, synching);
        }
    }

    @Override
    public void addDashboardFieldListener(short[] fieldIDs, IDashboardFieldListener dashboardFieldListener) {
        if (subLayer != null) {
            subLayer.addDashboardFieldListener(fieldIDs, dashboardFieldListener);
        }
    }

    @Override
    public void shutDown(PushPluginController ppc) {
        if (subLayer != null) {
            // Shutdown moves down the stack only when the sub layer is itself a stack element.
            if (subLayer instanceof IContentStackElement) {
                ((IContentStackElement) subLayer).shutDown(ppc);
            }
        }
        // Once detached, the null checks in the event methods and in setServicesAgent drop all
        // further traffic.
        topLayer = null;
        subLayer = null;
    }
}
