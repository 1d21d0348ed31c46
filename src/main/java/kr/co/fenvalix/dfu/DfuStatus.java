/*
 * Status values that DfuCallback.onStatus and onError receive to describe a DFU run.
 */
package kr.co.fenvalix.dfu;

public enum DfuStatus {
    CONNECTING,
    CONNECTED,
    PROCESS_STARTING,
    PROCESS_STARTED,
    ENABLE_DFU_MODE,
    VALIDATING,
    PROGRESS,
    DISCONNECTING,
    DISCONNECTED,
    COMPLETED,
    ABORTED,
    ERROR,
    MAIN,
}
