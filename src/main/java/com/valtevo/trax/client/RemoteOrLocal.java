/*
 * Routes position requests either to a local position monitor or to a remote API, choosing local
 * only for request type 4 aimed solely at the own id from UserIds. The IDMapper records which
 * handle id and request id pairs went local, so a removal reaches the same side that received the
 * observation. Synchronous requests follow the same routing rule but leave no record.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.shared.ids.BunchOfIds;
import com.valtevo.trax.shared.ids.IDMapper;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App;
import com.valtevo.trax.shared.saps.NonBlockingSynchApp_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.SynchronousRequest;
import com.valtevo.trax.shared.saps.SynchronousResponse;
import com.valtevo.trax.shared.saps.TraXAPI_SAP_App;
import com.valtevo.trax.shared.saps.asynch.AsynchronousSingleTargetRequest;
import com.valtevo.trax.shared.saps.synch.PollingRequest;

public class RemoteOrLocal implements NonBlockingOrBlockingTraXAPI_SAP_App {

    /**
     * Holds only the pairs of local observations; an entry is added when an observation goes local
     * and removed together with it.
     */
    private IDMapper idmapper = new IDMapper();
    private TraXAPI_SAP_App localLLPM;
    private NonBlockingOrBlockingTraXAPI_SAP_App remote;
    private UserIds ids;
    
    public RemoteOrLocal(NonBlockingOrBlockingTraXAPI_SAP_App remote, TraXAPI_SAP_App localLLPM, UserIds ids) {
        this.localLLPM = localLLPM;
        this.remote = remote;
        this.ids = ids;
    }
    
    public void addObservation(AsynchronousRequest req) {
        byte type = req.getRequestType();
        // For type 4 the request must be an AsynchronousSingleTargetRequest, since it is cast to
        // one before routing.
        BunchOfIds bunch = new BunchOfIds(new String[] {req.getHandleId(), req.getId()});
        // request type 4 targeting only the own id is handled locally
        if ((type == 4) && (isLocal((AsynchronousSingleTargetRequest)req))) {
            // Records the pair as local before forwarding; the returned key is not needed.
            idmapper.lookupString(bunch);
            localLLPM.addObservation(req);
        } else {
        	// just to be sure
        	removeLocalObservation(req.getHandleId(), req.getId());
            // The local pair was dropped first, so a request re-sent with a different target does
            // not keep a local job next to the remote one.
            remote.addObservation(req);
        }
    }
    
    /** @return whether there was a local observation to be removed */ 
    private boolean removeLocalObservation(String handleId, String jobId) {
    	// Returns true only when the pair was recorded locally, and only then is the local monitor
    	// told to remove it.
    	boolean wasLocal = true;
    	BunchOfIds bunch = new BunchOfIds(new String[] {handleId, jobId});
    	if(idmapper.containsString(bunch)) {
    		idmapper.removeString(bunch);
    		localLLPM.removeObservation(handleId, jobId);
    	} else {
    		wasLocal = false;
    	}
    	return wasLocal;
    }

    public void removeObservation(String handleId, String jobId) {
    	// Falls back to the remote side only when no local record exists, so each removal goes to
    	// exactly one side.
    	if (!removeLocalObservation(handleId, jobId)) {
    		remote.removeObservation(handleId, jobId);
        }
    }

    public SynchronousResponse synchRequest(String handleId, SynchronousRequest req) {
        // Nothing is recorded for synchronous requests; a type 4 request must be a PollingRequest
        // because of the cast.
        return ((req.getRequestType() == 4) && (isLocal((PollingRequest)req))) ? 
            localLLPM.synchRequest(handleId, req) : 
            remote.synchRequest(handleId, req);
    }

	private boolean isLocal(String MT) {	
		return ids.getOwnId().equals(MT);
	}

	private boolean isLocal(PollingRequest req) {
		String[] MTs = req.getMTs();
		// Exactly one target equal to the own id counts as local: {own} is local, while {own,
		// other} or an empty array go remote.
		return ((MTs.length == 1) && isLocal(MTs[0]));
	}

	private boolean isLocal(AsynchronousSingleTargetRequest req) {
		return isLocal(req.getMT());
	}

	
	/**
	 * @see com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App#addSynchRequest(java.lang.String, com.valtevo.trax.shared.saps.SynchronousRequest, com.valtevo.trax.shared.saps.NonBlockingSynchApp_SAP_TraXAPI)
	 */
	public boolean addSynchRequest(String handleId, SynchronousRequest req, NonBlockingSynchApp_SAP_TraXAPI callback) {
		boolean handled;
        if ((req.getRequestType() == 4) && (isLocal((PollingRequest)req))) {
            // A local answer is computed at once and delivered through the callback with status
            // byte 0, and the request counts as handled.
            callback.synchRequestFinished(req, localLLPM.synchRequest(handleId, req), (byte) 0);
            handled = true;
        } else {
            // The remote side decides and reports whether it handled the request.
            handled = remote.addSynchRequest(handleId, req, callback);
        }
		return handled;
	}
	
}
