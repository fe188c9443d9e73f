package com.valtevo.trax.client;

/**
 * This interface is used to abstract and homogenize APIs for platform-dependent data access.
 */
public interface IPlatformHandler {

    /** 
     * @return unique identification string of the TraXClient instance 
     */
    public String getDeviceIdentification();
    
    // RADIO DATA
    
    /** checks if a mobile network is visible 
     * @return TRUE if there is such a mobile network
     */
    public boolean isMobileNetworkAccessAvailable();
    
    /** @return the type of the mobile network */
    public byte getNetworkType();
    
    /** checks if this is able to read radio info */
    public boolean isRadioInfoAvailable();
    
    // GSM, IDEN
    
    /** see {@link #isMCCInfoAvailable()} */
    public int getMCC();
    
    /** see {@link #isMNCInfoAvailable()} */
    public int getMNC();
    
    /** checks if this is able to return the MCC 
     * @return TRUE if MCC info available */
    public boolean isMCCInfoAvailable();
    
    /** checks if this is able to return the MNC
     * @return TRUE if MNC info available */
    public boolean isMNCInfoAvailable();
    
    /** @return the LAC */
    public int getLAC();
    
    /** @return the CID */
    public int getCID();
    
    // CDMA
    
    /** @return the NID */
    public int getNID();
    
    /** @return the SID */
    public int getSID();

    /** @return the BID */
    public int getBID();
    
    // SIGNAL
    
    /** checks if this is able to return the RSS. */
    public boolean isRSSInfoAvailable();
    
    /** @return the received signal strength */
    public int getRSS();
    
    // DEVICE
    
    /**
     * @return a vendor ID that is as unique as possible  
     */
    public String getPlatformIdentification();
    
    /**
     * @return IMEI number or empty string
     */
    public String getIMEI();
    
    /** checks if this is able to return the IMEI. */
    public boolean isIMEIInfoAvailable();

    /**
     * stops the abstraction handler 
     */
	public void stop();
    
}
