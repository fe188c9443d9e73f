/*
 * Holds two distinct byte codes that select how friends are sorted.
 */
package com.valtevo.me.client_modules.shared.gui;

public class CoreConstants {
    public static final byte SORT_FRIENDS_BY_ACTIVITY_TIME = -91;
    public static final byte SORT_FRIENDS_BY_NAME = -90;
}
