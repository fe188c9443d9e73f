/*
 * Holds the password given at construction and returns it unchanged through its only getter.
 */
package com.valtevo.trax.client.saps;

public class ConnectionParameters {
    private String pwd;
    
    public ConnectionParameters(String pPassword) {
        pwd=pPassword;
    }
    
    /**
     * returns the password
     */
    public String getPassword() {
        return pwd;
    }
}
