package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;

/**
 * Implementation of the IPartneringProgram interface. Contains the services 
 * data that are important for their presentation.
 * 
 */
public class PartneringProgram implements IPartneringProgram {

	/**
	 * Only the ID is fixed. The URL, name and image fields stay null until their setters are
	 * called.
	 */
	private String transactionURL;
	private final short ID;
	private String name;
    private String mainDeckIndicator;
    private String pointBubble;    
    
    public PartneringProgram(short ID) {
    	this.ID = ID;
    	// Boxed once here, so getIDasObject returns the same instance on every call and no new
    	// object is created per lookup.
    	IdInt = new Integer(ID);
    }

	/**
	 * Retrieve the ID of this partnering program.
	 * 
	 * @return the program id
	 */
	public short getID() {
		return ID;
	}
	
	
    // a private Integer instance of the ID is built once in the constructor
    // and accessed on demand.
    private Integer IdInt;
    /**
     * Retrieve the ID of this partnering program as an Integer object, to avoid 
     * recurring instantiation.
     * 
     * @return the program id as an Integer object
     */
	public Integer getIDasObject() {
		// Always the same object for this program. Compare it with equals, because another Integer
		// holding the same ID is a different object.
		return IdInt;
	}

	/**
	 * Retrieve the TransactionURL of this partnering program.
	 * 
	 * @return the transaction URL
	 */
	public String getTransactionURL() {
		return transactionURL;
	}

	/**
	 * Retrieve the program's name.
	 * @return the program name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Retrieve the Overlay Deck Indicator URL
	 * @return the Overlay Deck Indicator URL
	 */
	public String getMainDeckIndicator() {
		return mainDeckIndicator;
	}

	/**
	 * Retrieve the url to the bubble image shown on the point input form
	 * @return the point bubble image URL
	 */
	public String getPointBubble() {
		return pointBubble;
	}

	/**
	 * Set the Transaction URL
	 * @param transactionURL the new transaction url
	 */
	public void setTransactionURL(String transactionURL) {
		this.transactionURL = transactionURL;
	}

	/**
	 * Set the program's name
	 * @param name the program's name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the main deck indicator image URL
	 * @param mainDeckIndicator the image URL
	 */
	public void setMainDeckIndicator(String mainDeckIndicator) {
		this.mainDeckIndicator = mainDeckIndicator;
	}

	/**
	 * Set the point bubble image URL
	 * @param pointBubble the image URL
	 */
	public void setPointBubble(String pointBubble) {
		this.pointBubble = pointBubble;
	}
}
