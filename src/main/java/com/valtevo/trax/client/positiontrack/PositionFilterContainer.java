/*
 * Chains position filters in the order they are added and passes each fix through them to one
 * downstream listener. Filters are appended as tasks on the given executor: each new filter is
 * linked after the current last one and pointed at an internal terminator. The last filter's
 * output therefore reaches the terminator, which forwards it to nextInPipeline. With no filters,
 * fixes go straight downstream. Null fixes, and fixes arriving while no downstream listener is
 * set, are dropped.
 */
package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Vector;

/**
 * Ordered chain of filters.
 * 
 */
public class PositionFilterContainer implements IPositionFilter {
    
    private Vector<IPositionFilter> positionFilters = new Vector<IPositionFilter>();
    private PositionListener nextInPipeline;
    private FilterTerminator filterTerminator = new FilterTerminator();
    private final ThreadExecutor singleCPUThread;
    
    public PositionFilterContainer(ThreadExecutor singleCPUThread) {
        this.singleCPUThread = singleCPUThread;
    }
    
    /**
     * Appends at last position in the pipeline. Connection to the last filter is done in async
     * mode on the filter pipeline thread.
     * 
     * @param nuFilter; must be different from this
     */
    public void addPositionFilterAsynch(IPositionFilter nuFilter) {
        singleCPUThread.execute(new FilterAdder(nuFilter));
    }
    
    private class FilterAdder implements Runnable {
        
        private final IPositionFilter nuFilter;
        
        public FilterAdder(IPositionFilter nuFilter) {
            this.nuFilter = nuFilter;
        }
        
        @Override
        public void run() {
            // The old last filter is repointed from the terminator to the new one before the new
            // one is appended, so the chain still ends at the terminator.
            if (positionFilters.size() > 0) {
                positionFilters.lastElement().setNextInPipeline(nuFilter);
            }
            nuFilter.setNextInPipeline(filterTerminator);
            positionFilters.addElement(nuFilter);
        }
    }
    
    @Override
    public void setNextInPipeline(PositionListener nextInPipeline) {
        this.nextInPipeline = nextInPipeline;
    }
    
    @Override
    public void newPositionFix(PositionUpdate pu) {
        if (positionFilters.size() <= 0) {
            notifyNextInPipeline(pu);
        } else {
            // Only the first filter is called; each filter hands its output to the next.
            positionFilters.elementAt(0).newPositionFix(pu);
        }
    }
    
    private void notifyNextInPipeline(PositionUpdate pu) {
        // Reading the field once means a concurrent setNextInPipeline cannot change the listener
        // between the null check and the call.
        PositionListener nextCopy = nextInPipeline;
        if (nextCopy != null && pu != null) {
            nextCopy.newPositionFix(pu);
        }
    }
    
    private class FilterTerminator implements PositionListener {
        @Override
        public void newPositionFix(PositionUpdate pu) {
            notifyNextInPipeline(pu);
        }
    }
}
