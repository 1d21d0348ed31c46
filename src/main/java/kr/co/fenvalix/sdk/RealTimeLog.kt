/*
 * Holds one door-lock control event as a Gson record, with app, SDK and device details filled in
 * when the object is built. The second constructor takes the log type and first data field from a
 * ControlResult.
 */
package kr.co.fenvalix.sdk

import android.os.Build
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date
import kr.co.fenvalix.doorlock.entity.ControlResult
import kr.co.fenvalix.doorlock.entity.ControlResultCode

class RealTimeLog {

    @Expose @SerializedName(value = "app_id")
    internal val appId: String?

    @Expose @SerializedName(value = "app_version")
    internal val appVersion: String?

    @Expose @SerializedName(value = "log_index")
    internal var logIndex: Int = 0

    @Expose @SerializedName(value = "log_type")
    internal var logType: Int = 0

    @Expose @SerializedName(value = "log_data1")
    internal var logData1: String? = null

    @Expose @SerializedName(value = "dl_name")
    internal var doorLockName: String? = null

    @Expose @SerializedName(value = "sdk_version")
    internal val sdkVersion: String = String.format("%s (%s_%s)", "3.0.0", "1341242_f7f26d0a", "1341240_f7f26d0a")

    @Expose @SerializedName(value = "log")
    internal val log: String = "demo_tenant"

    /**
     * Set once at construction, so it records when the log was created rather than when it is
     * uploaded.
     */
    @Expose @SerializedName(value = "app_date")
    internal val eventDate: String = DateSerializer.toIsoDate(Date())

    @Expose @SerializedName(value = "phone_platform_version")
    internal val devicePlatformVersion: String = Build.VERSION.RELEASE

    @Expose @SerializedName(value = "phone_model")
    internal val deviceModel: String = Build.MODEL

    /**
     * The defaults apply only when an argument is omitted, so an explicit null is stored as null.
     */
    constructor(appId: String? = "kr.co.fenvalix.sdk", appVersion: String? = "3.0.0") {
        this.appId = appId
        this.appVersion = appVersion
    }

    /**
     * The app id and version are passed on explicitly, so the defaults above never apply here.
     */
    constructor(index: Int, appId: String?, appVersion: String?, result: ControlResult?, referenceId: String?) : this(appId, appVersion) {
        logIndex = index
        // Without a result, type 315 is logged with the given reference id
        if ((result?.realTime ?: 0) == 0) {
            // This branch runs for a null result or a realTime of 0. For example, a null result
            // gives type BLE_GENERAL_ERROR and logData1 = referenceId.
            logType = result?.result ?: ControlResultCode.BLE_GENERAL_ERROR
            logData1 = referenceId
        } else {
            // A non-zero realTime becomes the type itself, and the result's own logData1 is used.
            logType = result?.realTime ?: ControlResultCode.BLE_GENERAL_ERROR
            logData1 = result?.logData1
        }
        // This stays null when the result is null.
        doorLockName = result?.serial
    }
}
