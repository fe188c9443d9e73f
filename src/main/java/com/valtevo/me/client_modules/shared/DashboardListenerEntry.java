/*
 * Pairs a dashboard field listener with the field ids it is registered for; the id array is kept
 * and returned as given, not copied.
 */
package com.valtevo.me.client_modules.shared;

public class DashboardListenerEntry {
    private final IDashboardFieldListener dashboardFieldListener;
    private final short[] fieldIDs;

    public DashboardListenerEntry(final IDashboardFieldListener dashboardFieldListener,
                                  final short[] fieldIDs) {
        this.dashboardFieldListener = dashboardFieldListener;
        this.fieldIDs = fieldIDs;
    }

    public IDashboardFieldListener getDashboardFieldListener() {
        return dashboardFieldListener;
    }

    public short[] getFieldIDs() {
        return fieldIDs;
    }
}
