// Stand-in for the mobile-keys SDK's AKE key setup (proprietary, not served): the one called member, doing nothing.
package com.assaabloy.mobilekeys.api.tsm;

public class SetupAkeKey {
    public void b043A043Aкк043Aк() {
    }
}
