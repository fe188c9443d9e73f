/*
 * Status request for a set of targets given by name, carrying a reportInitialStatus flag. Its wire
 * form is the Serialisor's named-status record followed by an empty extension block. deserialize
 * reads the record and then skips any extension block a newer sender appended, so the two methods
 * must keep this order. copyFlat builds a new request with the same id, handle and flag but with
 * the given targets.
 */
package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.saps.BasicAsynchronousRequestVisitable;
import com.valtevo.trax.shared.saps.MultiTarget;

import java.io.IOException;

/**
 * Status request for a set of targets given by name.
 */
public class NamedStatusRequest extends AsynchronousMultiTargetRequest {


  /**
   * Starts true, so an instance made with the no-argument constructor reports true until the field
   * is set.
   */
  private boolean reportInitialStatus = true;
  
	public NamedStatusRequest() {
	}
	


  public NamedStatusRequest(String id, String handleId, String[] MTs,
		boolean reportInitialStatus) {
	  super(id, handleId, MTs);
	  this.reportInitialStatus = reportInitialStatus;
	}



	public boolean isReportInitialStatus() {
	return reportInitialStatus;
}

public void setReportInitialStatus(boolean reportInitialStatus) {
	this.reportInitialStatus = reportInitialStatus;
}



	public byte getRequestType() {
		return Constants.API_STATUS_INFO;
	}

	public void visitRequest(BasicAsynchronousRequestVisitable visitable) {
		visitable.visitNamedStatusRequest(this);
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeNamedStatusRequest(this);
	
		/*
		 * Written all main data, now allow for future expansion in vX
		 */
		s.writeZeroShortLenBytesForNewerVersion();
	}
	
	public void deserialize(Serialisor s) throws IOException {
		s.readNamedStatusRequest(this);
		
		// Skip any extra data written by a newer version
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}
	
	public String toString() {
		return super.toString() + " reportInitialStatus=" + reportInitialStatus;
	}



	public MultiTarget copyFlat(String[] newMTs) {
		return new NamedStatusRequest( getId(), getHandleId(), newMTs, reportInitialStatus);
	}
}
