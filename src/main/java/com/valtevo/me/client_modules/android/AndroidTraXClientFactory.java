/*
 * Builds the Android versions of the client's platform services from one Context and a user name
 * and realm given at construction. Most create methods return a new object on each call. The
 * connection factory is cached on first use, and the storage handler comes from a static instance.
 * Client credentials are read from the static fields of AndroidSettings.
 */
package com.valtevo.me.client_modules.android;

import android.content.Context;

import com.valtevo.me.client_modules.android.geocoder.AndroidGeoCoder;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.ILocalizationHandler;
import com.valtevo.me.client_modules.shared.IPictureFactory;
import com.valtevo.me.client_modules.shared.ITraXClientFactory;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.android.AndroidStorageHandler;
import com.valtevo.trax.client.android.AndroidTraxClient;
import com.valtevo.trax.client.android.io.AndroidConnectionFactory;
import com.valtevo.trax.client.io.IConnectionFactory;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;

public class AndroidTraXClientFactory  implements ITraXClientFactory{

    private AndroidConnectionFactory connectionFactory;

    private Context context;
    private String skyhookUserName;
    private String skyhookRealm;

    public AndroidTraXClientFactory(Context context, String skyhookUserName, String skyhookRealm) {
        super();
        this.context = context;
        this.skyhookUserName = skyhookUserName;
        this.skyhookRealm = skyhookRealm;
    }

    @Override
    public IConnectionFactory createConnectionFactory() {
        // Because creation is lazy, every caller of this factory shares one connection factory
        // instance.
        if(connectionFactory == null) {
            connectionFactory = new AndroidConnectionFactory();
        }
        return connectionFactory;
    }

    @Override
    public IStorageHandler createStorageHandler(String instanceKey) {
        // instanceKey is not used here; each call initialises the static storage handler with this
        // factory's context and then returns its shared instance.
        AndroidStorageHandler.init(context);
        return AndroidStorageHandler.instance();
    }

    @Override
    public TraXClient createTraXClient() {
        // The client gets the constructor's user name and realm, the shared serialiser and
        // security singletons, and the cell-ID URL from the string provider. A new
        // AndroidPlatformHandler is then attached, so each client has its own display and
        // connectivity reading.
        TraXClient ret = new AndroidTraxClient(context,
        		skyhookUserName, skyhookRealm,
        		SerialisorFactoryFactory.getInstance(),
        		BaseSecurityFunctions.getInstance(),
        		StringProvider.instance().getURL(IStringProvider.URL_CELLID_CODE));
        // TODO: can this be externalized?
        ret.setPlatformHandler(new AndroidPlatformHandler(context));
        return ret;
    }

    @Override
    public IPictureFactory createPictureFactory() {
        return new AndroidPictureFactory();
    }

    @Override
    public ILocalizationHandler createLocalizationHandler() {
        return new AndroidLocalizationHandler();
    }

    @Override
    public IGeoCoder getGeocoder() {
        // Each call creates a new geocoder bound to the stored context.
        return new AndroidGeoCoder(context);
    }

    @Override
    public String getPassword() {
        return AndroidSettings.DEFAULT_PASSWORD;
    }

    @Override
    public String getUserName() {
        return AndroidSettings.DEFAULT_USER_NAME;
    }

    @Override
    public boolean useFakeCredentials() {
        return AndroidSettings.USE_FAKE_CREDENTIALS;
    }

}
