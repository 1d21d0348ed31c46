/*
 * Listener for DfuStatus updates with an int detail, and for errors.
 */
package kr.co.fenvalix.dfu;

public interface DfuCallback {
    void onStatus(DfuStatus status, int detail);
    void onError(DfuStatus status, int code, int type, String message);
}
