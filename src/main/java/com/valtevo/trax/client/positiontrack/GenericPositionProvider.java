package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.client.threadpool.NewPositionFixInvoker;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

/**
 * Abstract class for a Position Provider. Handles the reporting and trying states and the
 * notification of the position and hot listeners; subclasses implement the actual start and stop
 * of trying.
 * 
 */
public abstract class GenericPositionProvider implements PositionProvider, PositionListener {
    
    /**
     * Whether we are reporting new position fixes to the subscribers
     */
    private boolean reporting = false;
    
    /**
     * Whether we are trying to fix a position. Might be not reporting it to subscribers.
     */
    private boolean trying = false;
    
    /**
     * Position listener. May be null
     */
    private PositionListener pl; // new position fix
    
    /**
     * Hot listener. May be null
     */
    private PositionProviderHotListener hl; // hot
    
    /**
     * Whether no fix has been received since trying started or the provider was last found not hot
     */
    private boolean no_success = true;
    
    /**
     * Stores the last reported position update. Used to notify the listener again if asked to.
     */
    private PositionUpdate lastPu;
    
    /**
     * The time our last valid position has been computed
     */
    private long lastPos = 0;
    
    /**
     * Executes the actual Listener notifications, for example to the UI.
     */
    private NewPositionFixInvoker npfi;
    
    /**
     * Without a thread executor npfi stays null, and fixes are delivered on the caller's thread.
     */
    protected GenericPositionProvider() {
        
    }
    
    /**
     * @param threadExecutor the thread(s) executing subscribers notifications.
     */
    protected GenericPositionProvider(ThreadExecutor threadExecutor) {
        npfi = new NewPositionFixInvoker(new PositionProcessor(this), threadExecutor);
    }
    
    @Override
    public PositionUpdate getLastKnownPosition() {
        return lastPu;
    }
    
    @Override
    public void setPositionListener(PositionListener pl) {
        this.pl = pl;
    }
    
    @Override
    public void setHotListener(PositionProviderHotListener hl) {
        this.hl = hl;
    }
    
    @Override
    public void newPositionFix(PositionUpdate pu) {
        if (npfi == null) {
            // notifications will be run synch
            doNewPositionFix(pu, this);
        } else {
            // notifications will be run asynch
            npfi.newPositionFix(pu);
        }
    }
    
    /**
     * gpp is the provider handed to the hot listener. lastPos and no_success change even while not
     * reporting, so isHot reflects fixes that were not delivered.
     */
    private void doNewPositionFix(PositionUpdate pu, GenericPositionProvider gpp) {
        // notify the hot listener on the first fix since trying started or since we went cold
        if (no_success && trying && hl != null) {
            hl.positionProviderIsHot(gpp);
        }
        lastPos = System.currentTimeMillis();
        no_success = false;
        if (reporting) {
            if (this.pl != null) {
                this.pl.newPositionFix(pu);
            }
            // Stored only while reporting, so getLastKnownPosition is null before startReporting
            // and after stopReporting.
            this.lastPu = pu;
        }
    }
    
    @Override
    public void reReportLastFix() {
        // Calls the listener directly on the caller's thread, bypassing the invoker.
        if (lastPu != null && pl != null) {
            pl.newPositionFix(lastPu);
        }
    }
    
    @Override
    public boolean isHot(int maxAge) {
        // This has a side effect: a cold result re-arms the hot notification.
        boolean isHotNow = doIsHot(maxAge);
        if (!isHotNow) { // so that we notify hot listener again when it's hot back again
            no_success = true;
        }
        return isHotNow;
    }
    
    /**
     * Check if age of last valid position is below the given threshold
     * 
     * @param maxAge max accepted age in milliseconds
     */
    protected boolean doIsHot(int maxAge) {
        // With no fix yet, lastPos is 0, so the age is the whole epoch time and any realistic
        // maxAge reports cold.
        return System.currentTimeMillis() - lastPos <= maxAge;
    }
    
    @Override
    public void stopReporting() {
        this.reporting = false;
        this.lastPu = null;
    }
    
    @Override
    public void startReporting() {
        // Reporting implies trying, while stopReporting alone keeps trying.
        this.reporting = true;
        startTrying();
    }
    
    @Override
    public void startTrying() {
        // Repeated calls do not restart the subclass.
        if (!trying) {
            trying = true;
            doStartTrying();
        }
    }
    
    @Override
    public void stopTrying() {
        if (trying) {
            trying = false;
            // Stopping trying also stops reporting.
            this.reporting = false;
            this.lastPu = null;
            no_success = true; // so that we notify hot listener again when it's hot back again
            doStopTrying();
        }
    }
    
    @Override
    public boolean isAvailable() {
        return true;
    }
    
    /**
     * Custom effects of start trying, specific to each position provider
     */
    protected abstract void doStartTrying();
    
    /**
     * Custom effects of stop trying, specific to each position provider
     */
    protected abstract void doStopTrying();
    
    /**
     * Proxy invoked by {@link NewPositionFixInvoker} to process fixes asynchronously.
     */
    private class PositionProcessor implements PositionListener {
        
        private GenericPositionProvider gpp;
        
        public PositionProcessor(GenericPositionProvider gpp) {
            this.gpp = gpp;
        }
        
        @Override
        public void newPositionFix(PositionUpdate pu) {
            doNewPositionFix(pu, gpp);
        }
    }
}
