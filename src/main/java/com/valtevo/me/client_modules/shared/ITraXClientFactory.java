package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.io.IConnectionFactory;

/**
 * Factory interface, designed to avoid class dependencies of the TraXClient.
 */
public interface ITraXClientFactory {


    /**
     * User name to use for synchs
     *
     * @return the user name
     */
    public String getUserName();

    /**
     * Password to use for synchs
     *
     * @return the password
     */
    public String getPassword();

    public boolean useFakeCredentials();

	/**
	 * Creates an instance of the underlying platform's localization handler
	 */
    public ILocalizationHandler createLocalizationHandler();

    /**
     * Creates a TraXClient object
     */
    public TraXClient createTraXClient();

    /**
     * Creates an instance of the pictureFactory
     * @return an IPictureFactory instance
     */
    public IPictureFactory createPictureFactory();

    /**
     * Creates an IGeoCoder instance
     * @return an IGeoCoder instance
     */
    public IGeoCoder getGeocoder();

    public IStorageHandler createStorageHandler(String ofID);

    /**
     * The create methods let shared code obtain platform-specific objects without compiling
     * against their concrete classes.
     */
    public IConnectionFactory createConnectionFactory();

}
