// Stand-in for the Seos SDK's exception (proprietary, not served).
package com.assaabloy.seos.access.util;

public class SeosException extends RuntimeException {
    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}
