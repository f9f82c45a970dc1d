/*
 * Carries the name of what should be refreshed, fixed at construction.
 */
package com.braviria.wp.event;

public class RefreshMessageEvent {
    private String refreshName;

    public RefreshMessageEvent(String refreshName) {
        this.refreshName = refreshName;
    }

    public String getRefreshName() {
        return refreshName;
    }
}
