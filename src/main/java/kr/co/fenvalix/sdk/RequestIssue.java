/*
 * Gson body for a key issue request. It carries a fixed format version of 4, the device public key
 * read from KeyStoreHelper when the object is built, and the caller's mobile key token.
 */
package kr.co.fenvalix.sdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import kr.co.fenvalix.api.KeyStoreHelper;

final class RequestIssue {
    RequestIssue(String mobileToken) {
        MobileToken = mobileToken;
    }

    @Expose
    @SerializedName("extra_version")
    private int Version = VERSION;

    @Expose
    @SerializedName("publickey")
    private String PublicKey = KeyStoreHelper.getInstance().getPublicKey();

    @Expose
    @SerializedName("mobilekey_token")
    private String MobileToken;

    private static final int VERSION = 4;
}
