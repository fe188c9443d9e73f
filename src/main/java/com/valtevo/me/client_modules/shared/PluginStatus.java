package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.client.saps.TraXStatus;

import java.util.Hashtable;

/***********************************************************************<br>
 * Container class to handle the parts of a TraXStatus that
 * influence the GUI.<br>
 *<br>
 *************************************************************************/

public class PluginStatus implements IPluginStatus {
	
	private boolean connected = false;
	/**
	 * The status starts as not connected, synching and waiting for channel metadata until updates
	 * change that.
	 */
	private boolean synching = true;
	private boolean activated;
	private boolean updateAvailable;
	private boolean positionAvailable;
	private boolean roaming;
	private String busyString;
	private byte busyState;
	/**
	 * Bit set of error codes, where 0 means no errors. Bits are added by setErrorCode and removed
	 * one by one by unsetErrorCode; 0x10 marks server overload.
	 */
	private byte errorCode;
	/**
	 * toString reads 0 as awake and 1 as standby, and any other value as hibernating.
	 * isHibernating matches only 2.
	 */
	private byte sleepState;
	private int activeStandbyServices;
	private boolean waitingForChannelMetadata = true;
	private boolean isManualPositioning = false;
	private int updateVersion = DefaultOptions.VERSION;
	private String optionalUpdateUrl;
	private boolean dataConnectionAvailable = true;
	private boolean shutDownRecommended = false;
		
	
    /**
     * Keyed by Byte objects. Byte equality compares values, so a fresh new Byte(code) finds the
     * earlier entry.
     */
    private Hashtable errorMessages = new Hashtable();
	
	public PluginStatus () {
		activeStandbyServices = 0;
		this.busyString = "";
		
	}
		
	public boolean getPositionAvailable() {
		return this.positionAvailable;
	}
	
	public void update(TraXStatus status) { 
		if (status.isAuthenticationError()) 
			CoreLog.log(ILogger.ERROR, "[PushPluginController] ## AUTHENTICATION ERROR in TraXStatus! ##");
		
		this.setRoaming(status.isRoaming());

		// Checked before setConnected so the time is recorded only on a false-to-true transition,
		// not on every update while connected.
		if (!getConnected() && status.isConnected()) {
			//in case the connection was just (re)established, store the system time as connection time
			InfoCollector.LAST_CONNECTION_TIME = System.currentTimeMillis();
		}
		this.setConnected(status.isConnected());
		
		// Same for position availability. 
		this.setPositionAvailable(status.isPositionAvailable());
		
        // Compared with the incoming flag so the bit and its message change only when the overload
        // state flips, and always together.
        boolean serverOverloaded = (this.errorCode & IPluginStatus.ERROR_CODE_SYSTEM_OVERLOAD) != 0;
					
	    if (status.isServerIsOverloaded() != serverOverloaded) {
	        if (status.isServerIsOverloaded()) {
	            this.setErrorCode(IPluginStatus.ERROR_CODE_SYSTEM_OVERLOAD);
	            this.setErrorMessage(IPluginStatus.ERROR_CODE_SYSTEM_OVERLOAD, StringProvider.instance().getString(IStringProvider.STRING_SERVER_OVERLOAD));
	        } else {
	            this.unsetErrorCode(IPluginStatus.ERROR_CODE_SYSTEM_OVERLOAD);
	            this.setErrorMessage(IPluginStatus.ERROR_CODE_SYSTEM_OVERLOAD, null);	            
	        }
	    }
		
	}
	
	
	public boolean getConnected() {
		return this.connected;
	}
	
	public void setConnected(boolean connectedStatus) {
		this.connected = connectedStatus;
	}
	
	public void setSynching (boolean synchingStatus) {
		this.synching = synchingStatus;
	}
	
	public boolean isSynching () {
		return this.synching;
	}
	
	public int getUnreadEvents() {
		return 0;
	}
	
	public boolean isActivated() {
		return this.activated;
	}

	public boolean isWaitingForChannelMetadata() {
		return waitingForChannelMetadata;
	}


	public boolean isUpdateAvailable() {
		return this.updateAvailable;
	}

	
	public boolean isRoaming() {
		return this.roaming;
	}


	public String getBusyString() {
		return busyString;
	}
	

	public byte getBusyState() {
		return busyState;
	}
	
	
	public boolean isManuallyPositioning() {
		return isManualPositioning;
	}

	/**
	 * returns an error message describing a problem got by an error code
	 * @param errorCode the error code, must be <tt>>=1</tt>
	 * @return the message String or <code>null</code> if the code is unknown
	 */
	public String getErrorMessage(byte errorCode) {
	    return (String)this.errorMessages.get(new Byte(errorCode));
	}
	
	/**
	 * sets an error message describing a problem got by an error code
	 * 
	 * @param errorCode the error code, must be <tt>>=1</tt>
	 * @param string the description to assign. <br>
	 * The error is unset from the list (if present) if <code>string==null</code>.
	 */
	public void setErrorMessage(byte errorCode, String string) {
        // Null removes the entry, since Hashtable rejects null values.
        if (string == null) {
            this.errorMessages.remove(new Byte(errorCode));
        } else {
            this.errorMessages.put(new Byte(errorCode), string);
        }
    }
	
	
	protected void setPositionAvailable(boolean nuPositionAvailable) {
		this.positionAvailable = nuPositionAvailable;	
	}
	
	public void setWaitingForChannelMetadata(boolean nuWaiting) {
	    this.waitingForChannelMetadata = nuWaiting;    
	}

	
	protected void setActivated(boolean activation) {
	    this.activated = activation;
	}

	protected void setUpdateAvailable(boolean updateavail) {
	    this.updateAvailable = updateavail;
	}

    protected void setManuallyPositioning(boolean nuManuallyPositioning) {
    	this.isManualPositioning = nuManuallyPositioning;
    }

	
	protected void setRoaming(boolean nuRoaming) {
		this.roaming = nuRoaming;
	}
	
	public void setBusy (byte busyState) {
		this.busyState = busyState;
	}
	
	public void setBusyString (String busyString) {
		this.busyString = busyString;
	}
			
    protected void setErrorCode(byte nuErrorCode) {
        // ORs the bits in: setting 0x01 and then 0x10 gives 0x11.
        this.errorCode |= nuErrorCode;
    }

    /**
     * bit-removes an error code from the current error set
     * 
     * @param errorCodeToUnset
     */
    protected void unsetErrorCode(byte errorCodeToUnset) {
        // Clears only the given bits: unsetting 0x10 from 0x11 leaves 0x01.
        this.errorCode &= ~errorCodeToUnset;     
    }
    
    public void unsetAllErrors() {
        this.errorCode = 0;
    }
	
	
	public byte getErrorCode() {
		return this.errorCode;
	}
	
    /**
     * returns whether the core is in one of several sleep modes
     * @return <code>true</code> if the current state of the core is an inactive sleep loop
     */
	public boolean isInSleepMode() {
		// True for standby and hibernation alike.
		return this.sleepState != 0;
	}
	
	/**
	 * returns whether the core is currently in deep sleep (hibernation), which means
	 * calls are not processed.
	 * @return <code>true</code> when the core is hibernating, otherwise <code>false</code> (even when asleep)
	 */
	public boolean isHibernating() {
	    return this.sleepState == 2; 
	}
	

	/**
	 * assigns a new sleep-mode state to the status
	 * @param nuSleepState the sleep mode state
	 */
	public void setSleepState(byte nuSleepState) {
        this.sleepState = nuSleepState;
    }
	

	
	public void setActiveStandbyServices(int nuActiveStandbyCount) {
		this.activeStandbyServices = nuActiveStandbyCount;
	}
	
	public int getActiveStandbyServices() {
		return this.activeStandbyServices;
	}

    public boolean isShutDownRecommended() {
        return this.shutDownRecommended;
    }

	/**
	 * sets whether a shutdown is recommended.
	 */
    public void setShutDownRecommended(boolean shutDownRecommended) {
        this.shutDownRecommended = shutDownRecommended;
    }
	
	
	
	public String toString() {
		return (this.connected ? "" : "not ") +"connected, " +
				(this.synching ? "" : "not ") + "synching, " +
				(this.errorCode == 0 ? "no errors, " : "errors " + this.errorCode + ", ") +
				(this.busyState == 0 ? "not busy, " : "busy: " + this.busyString + ", ") +				
				(this.sleepState == 0 ? 
                        "awake" : (this.sleepState == 1 ? "standby" : "hibernating")
                );
	}

	public void setDataConnectionAvailable(boolean nuDataConnectionAvailable) {
	    this.dataConnectionAvailable = nuDataConnectionAvailable;
	}

	public boolean isDataConnectionAvailable() {
	    return this.dataConnectionAvailable;
	}

	public void setOptionalUpdateUrl(String optionalUpdateUrl) {
		this.optionalUpdateUrl = optionalUpdateUrl;
	}

	public String getOptionalUpdateUrl() {
		return this.optionalUpdateUrl;
	}

	public int getUpdateVersion() {
		return updateVersion;
	}
	public void setUpdateVersion(int vrsn) {
		updateVersion = vrsn;
	}


}
