/*
 * Holds the process-wide ISerialisorFactory and creates a default SerialisorFactory lazily on
 * first use unless one was set.
 */
package com.valtevo.trax.shared.io;

public class SerialisorFactoryFactory {
    private static ISerialisorFactory instance;

    public static ISerialisorFactory getInstance() {
        if(instance == null) {
            instance = new SerialisorFactory();
        }

        return instance;
    }

    public static void setISerialisorFactory(ISerialisorFactory instance) {
        // Setting null makes the next getInstance create a fresh default.
        SerialisorFactoryFactory.instance = instance;
    }
}
