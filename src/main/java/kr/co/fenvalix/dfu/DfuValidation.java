/*
 * Results of DfuApi.isValid: SUCCESS, or one reason the file was rejected.
 */
package kr.co.fenvalix.dfu;

public enum DfuValidation {
    SUCCESS,
    INVALID_FILE,
    INVALID_DUPLICATE,
    INVALID_MANIFEST,
    INVALID_TYPE,
    INVALID_VERSION
}
