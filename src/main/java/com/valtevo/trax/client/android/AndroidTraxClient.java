/*
 * Builds a TraX client for Android by giving the base TraXClient an Android connection factory and
 * a position-provider factory made from the Context and the two account strings.
 */
package com.valtevo.trax.client.android;

import android.content.Context;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.android.io.AndroidConnectionFactory;
import com.valtevo.trax.client.android.positiontrack.AndroidPositionProviderFactoryFactory;
import com.valtevo.trax.shared.io.ISerialisorFactory;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;

public class AndroidTraxClient extends TraXClient {
    public AndroidTraxClient(final Context c, final String skyhookUserName, final String skyhookRealm, final ISerialisorFactory serialisorFactory, final IBaseSecurityFunctionsProvider baseSecurityFunctions, final String basicCellIdURL) {
        // The serialisor factory, security functions and basicCellIdURL are passed to TraXClient
        // unchanged.
        super(new AndroidConnectionFactory(), new AndroidPositionProviderFactoryFactory(c, skyhookUserName, skyhookRealm), serialisorFactory, baseSecurityFunctions, basicCellIdURL);
    }
}
