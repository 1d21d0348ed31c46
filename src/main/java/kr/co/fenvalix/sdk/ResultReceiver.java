/*
 * Broadcast receiver that turns the SDK's result intents into callbacks an app overrides. Intents
 * with any other action are ignored. An intent without a ControlResult extra is treated as a
 * possible auto-close report. An intent with a ControlResult is mapped to a result code, a door
 * status, the battery level and the issue reference id found by lock serial. The onResult
 * overloads chain from the six-argument form down to the three-argument one, so a subclass can
 * override any level, and whatever it overrides cuts off the levels below.
 */
package kr.co.fenvalix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.ControlResultCode;

public class ResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            L.e(L.V.S, "ResultReceiver - action is null");
            return;
        }

        L.v(L.V.S, "ResultReceiver - " + action);

        // The action is compared ignoring case, so a differently cased ACTION_RESULT still passes.
        if (!action.equalsIgnoreCase(DoorLockSdk.ACTION_RESULT))
            return;

        ControlResult result = intent.getParcelableExtra("Extra_Result");
        if (result == null) {
            // Extras without a result are acted on only when Extra_Auto_Close is true. The time
            // comes from Extra_Data, or -1 if that extra is absent, and the issue id comes from
            // Extra_Id.
            if (intent.getBooleanExtra("Extra_Auto_Close", false))
                onAutoCloseResult(intent.getIntExtra("Extra_Data", -1),
                        intent.getStringExtra("Extra_Id"));

            return;
        }

        // Map the lock's control result to an SDK result code and door status
        int resultCode = ResultCode.SUCCESS;
        int statusCode;
        switch (result.getResult()) {
            case ControlResultCode.BLE_CONTROL_SUCCESS:
                statusCode = ResultCode.STATUS_OPEN;
                break;

            case ControlResultCode.BLE_CONTROL_DOOR:
                statusCode = ResultCode.STATUS_CLOSE;
                break;

            case ControlResultCode.BLE_AUTH_EMERGENCY:
            case ControlResultCode.BLE_AUTH_BLOCKING:
            case ControlResultCode.BLE_AUTH_OPENING:
                statusCode = ResultCode.STATUS_ERROR;
                resultCode = ResultCode.ERROR_PERMISSION;
                break;

            case ControlResultCode.BLE_CONNECT_ERROR:
            case ControlResultCode.BLE_DISCOVER_ERROR:
            case ControlResultCode.BLE_NOTIFICATION_ERROR:
            case ControlResultCode.BLE_RECEIVE_ERROR:
                statusCode = ResultCode.STATUS_ERROR;
                resultCode = ResultCode.ERROR_BLUETOOTH;
                break;

            // Any lock code not listed above, including codes added later to ControlResultCode,
            // becomes GENERAL_ERROR.
            default:
                statusCode = ResultCode.STATUS_ERROR;
                resultCode = ResultCode.GENERAL_ERROR;
                break;
        }

        final String serial = result.getSerial();
        // A result without a serial is logged and dropped with no callback, because the issue id
        // is looked up by serial.
        if (TextUtils.isEmpty(serial)) {
            L.e(L.V.S, "IssueId is null, " + result.toString());
            return;
        }

        final String issueId = SdkServiceCallback.getReferenceId(context, serial);
        Bundle bundle = new Bundle();
        // The whole ControlResult reaches the six-argument overload under the key ControlResult;
        // the lower overloads no longer see it.
        bundle.putParcelable("ControlResult", result);
        onResult(resultCode, statusCode, result.getBattery(), issueId, result.getSerial(), bundle);
    }

    protected void onResult(int result, int status, int battery, String issueId, String serial) {
        onResult(result, status, battery, issueId);
    }

    protected void onResult(int result, int status, int battery, String issueId) {
        // Calls the three-argument form before logging, so the log line comes after any subclass
        // handling there, and it is skipped if a subclass replaces this overload.
        onResult(result, battery, issueId);
        L.d(L.V.S, String.format(Locale.US, "ResultReceiver : result = %d, status = %d, battery = %d, issueId = %s", result, status, battery, issueId));
    }

    protected void onResult(int result, int battery, String issueId) {}
    protected void onResult(int result, int status, int battery, String issueId, String serial, Bundle bundle) {
        onResult(result, status, battery, issueId, serial);
    }

    protected void onAutoCloseResult(int autoCloseTime, String issueId) {}
}
