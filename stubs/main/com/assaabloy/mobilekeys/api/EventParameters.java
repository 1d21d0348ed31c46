// Stand-in for the mobile-keys SDK's analytics parameters (proprietary, not served).
package com.assaabloy.mobilekeys.api;

public class EventParameters {
    private final String customEventValue;

    public EventParameters(String customEventValue) {
        this.customEventValue = customEventValue;
    }

    /** Null when the app set none. */
    public String customEventValue() {
        return customEventValue;
    }
}
