package com.valtevo.me.client_modules.shared.gui;

/**
 * The listener to log events of the plugin_core.
 */
public interface ILogger {
    /**
     * Very detailed logging.
     */
    byte VERBOSE = 0;
    
    /**
     * Monitoring information.
     */
    byte MONITORING = 1;
    
    byte WARNING = 2;
    
    byte ERROR = 3;
    
    /**
     * Value 4 lies above every real level, VERBOSE 0 through ERROR 3.
     */
    byte NO_LOGGING = 4;


    void log(byte level, String description);
}
