/*
 * Gson model of one issued key grant: a reference id, check-in and check-out times, and the mobile
 * keys it covers. setAutoCloseTime writes the same value into every key. hasDoorLock tells whether
 * any key belongs to a given lock serial, matched ignoring case.
 */
package kr.co.fenvalix.sdk;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class Issue {
    String getReferenceId() {
        return ReferenceId;
    }

    Date getCheckIn() {
        return CheckIn;
    }

    Date getCheckOut() {
        return CheckOut;
    }

    ArrayList<Code> getCodes() {
        return Codes;
    }

    void setAutoCloseTime(int autoCloseTime) {
        for (Code code : Codes)
            code.setAutoCloseTime(autoCloseTime);
    }

    boolean hasDoorLock(String doorLock) {
        for (Code code : Codes) {
            if (code.getDoorLock().equalsIgnoreCase(doorLock))
                return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Dates print through DateSerializer, so a missing date shows as null.
        return "Issue {" + "id = " + ReferenceId +
                ", CheckIn = " + DateSerializer.toIsoDate(CheckIn) +
                ", CheckOut = " + DateSerializer.toIsoDate(CheckOut) +
                ", Code = " + TextUtils.join(", ", Codes) + '}';
    }

    @Expose
    @SerializedName("issue_ref_id")
    private String ReferenceId;

    @Expose
    @SerializedName("checkin_at")
    private Date CheckIn;

    @Expose
    @SerializedName("checkout_at")
    private Date CheckOut;

    /**
     * Filled from the JSON array mobilekeys; the loops above expect it to be present.
     */
    @Expose
    @SerializedName("mobilekeys")
    private ArrayList<Code> Codes;
}
