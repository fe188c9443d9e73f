package com.valtevo.me.client_modules.android;

/**
 * Adds nothing to android.app.Application. The static context and widget service start live in
 * ValtevoApplication.
 */
public class Application extends android.app.Application {

}
