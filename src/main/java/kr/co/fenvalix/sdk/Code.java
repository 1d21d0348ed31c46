/*
 * Gson model of one mobile key: the lock id, the lock serial, the key code and the auto-close
 * time, mapped from the server's JSON names.
 */
package kr.co.fenvalix.sdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Code {
    String getId() {
        return Id;
    }

    String getDoorLock() {
        return DoorLock;
    }

    String getCode() {
        return Code;
    }

    int getAutoCloseTime() {
        return AutoCloseTime;
    }

    void setAutoCloseTime(int autoCloseTime) {
        AutoCloseTime = autoCloseTime;
    }

    @Override
    public String toString() {
        return "Code {id = " + Id + ", DoorLock = " + DoorLock +
                ", Code = " + Code + ", AutoCloseTime = " + AutoCloseTime + '}';
    }

    @Expose
    @SerializedName("dl_id")
    private String Id;

    @Expose
    @SerializedName("dl_serial")
    private String DoorLock;

    @Expose
    @SerializedName("cb_code")
    private String Code;

    /**
     * Stays -1 when the JSON omits auto_close_time, because the implicit constructor runs this
     * initializer; -1 is also the lowest value SdkCore accepts.
     */
    @Expose
    @SerializedName("auto_close_time")
    private int AutoCloseTime = -1;
}
