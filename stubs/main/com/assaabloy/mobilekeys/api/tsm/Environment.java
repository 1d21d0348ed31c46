// Stand-in for the mobile-keys SDK's server environment (proprietary, not served).
package com.assaabloy.mobilekeys.api.tsm;

public class Environment {
    private final String displayName;
    private final String url;
    private final String publicKey;

    public Environment(String displayName, String url, String publicKey) {
        this.displayName = displayName;
        this.url = url;
        this.publicKey = publicKey;
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return url;
    }

    public String publicKey() {
        return publicKey;
    }
}
