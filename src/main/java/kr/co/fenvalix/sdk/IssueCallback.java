/*
 * Receives the ResultCode outcome of an asynchronous key issue, such as SUCCESS or
 * ERROR_EXIST_ISSUE.
 */
package kr.co.fenvalix.sdk;

public interface IssueCallback {
    void onResult(int resultCode);
}
