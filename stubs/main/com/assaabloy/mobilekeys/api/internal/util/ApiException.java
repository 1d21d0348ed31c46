// Stand-in for the mobile-keys SDK's API exception (proprietary, not served).
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class ApiException extends RuntimeException {
    public ApiException(InternalErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
    }
}
