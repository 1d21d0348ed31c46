/*
 * Contract for a DFU client: callback, file check, find, stop.
 */
package kr.co.fenvalix.dfu;

public interface DfuApi {
    void callback(DfuCallback callback);
    DfuValidation isValid(String filePath);
    boolean find(String address, String file);
    boolean stop();
}
