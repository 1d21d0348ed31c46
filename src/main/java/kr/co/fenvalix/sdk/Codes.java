/*
 * Holds the issued keys as Issue objects, each found by its reference id, plus a started flag.
 * Lookups and removal match reference ids ignoring case and stop at the first hit. addIssue first
 * drops any issue with the same id, so a reissued key replaces the old entry rather than adding a
 * second one.
 */
package kr.co.fenvalix.sdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class Codes {
    boolean isStart() {
        return Start;
    }

    void setStart(boolean start) {
        Start = start;
    }

    ArrayList<String> getReferenceIds() {
        ArrayList<String> referenceIds = new ArrayList<>();
        for (Issue issue : Issues)
            referenceIds.add(issue.getReferenceId());

        return referenceIds;
    }

    String getReferenceId(String doorLock) {
        for (Issue issue : Issues) {
            if (issue.hasDoorLock(doorLock))
                return issue.getReferenceId();
        }

        // Gives an empty string, not null, when no issue holds a key for that lock.
        return "";
    }

    Issue getIssue(String referenceId) {
        for (Issue issue : Issues) {
            if (issue.getReferenceId().equalsIgnoreCase(referenceId))
                return issue;
        }

        return null;
    }

    ArrayList<Issue> getIssues() {
        return Issues;
    }

    void addIssue(Issue issue) {
        removeIssue(issue.getReferenceId());
        Issues.add(issue);
    }

    /**
     * Removing inside the for-each works only because the method returns at once, before the
     * iterator advances again.
     */
    boolean removeIssue(String referenceId) {
        for (Issue issue : Issues) {
            if (issue.getReferenceId().equalsIgnoreCase(referenceId)) {
                Issues.remove(issue);
                return true;
            }
        }

        return false;
    }

    Codes() {
        Issues = new ArrayList<>();
    }

    @Expose
    @SerializedName("start")
    private boolean Start;

    @Expose
    @SerializedName("issues")
    private ArrayList<Issue> Issues;
}
