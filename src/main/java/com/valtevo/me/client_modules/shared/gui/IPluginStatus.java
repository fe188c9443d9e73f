package com.valtevo.me.client_modules.shared.gui;

/**
 * Feedback for the state of the client.
 */
public interface IPluginStatus {

    /**
     * Each non-zero code is one distinct bit: 1, 2, 4, 8, 16. Codes can be combined with OR and
     * tested with AND. The next free bit is 0x20; 0x40 is the last one that fits a signed byte
     * constant without a cast.
     */
    public static final byte
            ERROR_CODE_NO_ERROR                                 = 0x0000,
            ERROR_CODE_POSSIBLY_NO_POSITION_SOURCE              = 0x0001,
            ERROR_CODE_POSSIBLY_NO_HTTP_CONNECTION_AVAILABLE    = 0x0002,
            ERROR_CODE_POSSIBLY_NO_TRAX_CONNECTION_AVAILABLE    = 0x0004,
            ERROR_CODE_SERVER_FAILURE                           = 0x0008,
            ERROR_CODE_SYSTEM_OVERLOAD                          = 0x0010;

    /**
     * Values for getBusyState. INITIATION_FAILED is 3, so a value other than NOT_BUSY does not
     * always mean work is in progress.
     */
    public static final byte NOT_BUSY         = 0,
            FIRST_START_BUSY = 1,
            INITIATION_BUSY  = 2,
            INITIATION_FAILED= 3,
            SHUTDOWN_BUSY    = 4;

    /**
     * Test this value against the ERROR_CODE_ bits; 0 means no error.
     */
    public byte getErrorCode();

    /**
     * Returns the error message for an error code.
     * @param errorCode the error code
     * @return error message
     */
    public String getErrorMessage(byte errorCode);

    public boolean isSynching();
    public byte getBusyState();
    public String getBusyString();

    public boolean isWaitingForChannelMetadata();

    public int getActiveStandbyServices();

    public boolean isInSleepMode();

    public int getUpdateVersion();
    public boolean isUpdateAvailable();

    public boolean isManuallyPositioning();

    public boolean getConnected();

    public boolean isDataConnectionAvailable();

    /**
     * Returns whether the client is hibernating.
     * @return is in hibernation
     */
    public boolean isHibernating();

    /**
     * Returns the URL of an optional update.
     * @return update url
     */
    String getOptionalUpdateUrl();

    /**
     * Returns whether a position is available.
     * @return whether a position is available
     */
    public boolean getPositionAvailable();

    /**
     * Returns whether the device is roaming.
     */
    boolean isRoaming();

    /**
     * Returns whether shutting down is recommended.
     * @return whether shutting down is recommended
     */
    public boolean isShutDownRecommended();
}
