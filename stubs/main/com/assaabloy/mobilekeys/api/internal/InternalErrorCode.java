// Stand-in for the mobile-keys SDK's error codes (proprietary, not served): the codes the app names.
package com.assaabloy.mobilekeys.api.internal;

public enum InternalErrorCode {
    INTERNAL_ERROR,
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED
}
