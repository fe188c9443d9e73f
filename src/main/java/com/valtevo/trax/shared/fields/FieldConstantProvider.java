/*
 * Maps a short key to its type code in three tables and checks key–type fit.
 */
package com.valtevo.trax.shared.fields;

public interface FieldConstantProvider {

  byte getType(short key);

  byte getMetaType(short key);

  byte getDashboardType(short key);

  boolean doesKeyFitToType(short key, byte type);
}
