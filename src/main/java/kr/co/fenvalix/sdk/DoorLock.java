/*
 * Gson model of one lock record, using the server's field names: install and issue ids, serials,
 * key code, check-in and check-out text, and firmware details. Each constructor copies firmware
 * version, type, battery, RTC status and time from a lock reply. Only the ActionResult form also
 * sets the lock serial. Every other field stays null or zero unless Gson fills it from JSON.
 */
package kr.co.fenvalix.sdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import kr.co.fenvalix.doorlock.entity.ActionResult;
import kr.co.fenvalix.doorlock.entity.ControlResult;

/**
 * The warning is silenced because Rtc and Time have no getter and are only carried through JSON.
 */
@SuppressWarnings("unused")
final class DoorLock {
    public DoorLock(ActionResult result) {
        DoorLock = result.getSerial();
        FirmwareVersion = result.getVersion();
        FirmwareType = result.getDoorLockType();
        Battery = result.getBattery();
        Rtc = result.getRtcStatus();
        Time = result.getRtcDate();
    }

    /**
     * Leaves DoorLock null, because this constructor takes no serial from the ControlResult.
     */
    public DoorLock(ControlResult result) {
        FirmwareVersion = result.getVersion();
        FirmwareType = result.getType();
        Battery = result.getBattery();
        Rtc = result.getRtcStatus();
        Time = result.getRtcTime();
    }

    final String getId() {
        return Id;
    }

    final String getInstallId() {
        return InstallId;
    }

    public final String getIssueId() {
        return IssueId;
    }

    final String getDoorLock() {
        return DoorLock;
    }

    final String getSequence() {
        return Sequence;
    }

    final String getSerial() {
        return Serial;
    }

    final String getCode() {
        return Code;
    }

    public final String getCheckIn() {
        return CheckIn;
    }

    public final String getCheckOut() {
        return CheckOut;
    }

    public final String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public final int getFirmwareType() {
        return FirmwareType;
    }

    public final int getBattery() {
        return Battery;
    }

    @Expose
    @SerializedName("id")
    private String Id;

    @Expose
    @SerializedName("install_ref_id")
    private String InstallId;

    @Expose
    @SerializedName("issue_ref_id")
    private String IssueId;

    @Expose
    @SerializedName("dl_serial")
    private String DoorLock;

    @Expose
    @SerializedName("dl_seq_num")
    private String Sequence;

    @Expose
    @SerializedName("cb_serial")
    private String Serial;

    @Expose
    @SerializedName("cb_code")
    private String Code;

    /**
     * Check-in and check-out stay raw strings here, while Issue parses the same JSON keys into
     * Date.
     */
    @Expose
    @SerializedName("checkin_at")
    private String CheckIn;

    @Expose
    @SerializedName("checkout_at")
    private String CheckOut;

    @Expose
    @SerializedName("fw_version")
    private String FirmwareVersion;

    @Expose
    @SerializedName("fw_type")
    private int FirmwareType;

    @Expose
    @SerializedName("fw_battery")
    private int Battery;

    @Expose
    @SerializedName("fw_rtcf")
    private String Rtc;

    /**
     * Declared as Date, unlike CheckIn and CheckOut, so its JSON form depends on the Date adapter
     * of the Gson instance in use.
     */
    @Expose
    @SerializedName("fw_time")
    private Date Time;
}
