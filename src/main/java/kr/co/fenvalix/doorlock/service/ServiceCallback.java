package kr.co.fenvalix.doorlock.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;

import kr.co.fenvalix.doorlock.entity.ControlResult;

/**
 * Callbacks from the background service to its host. The return value of onResult decides whether
 * state change callbacks follow. getNotification supplies the notification for foreground mode.
 */
public interface ServiceCallback {

	/**
	 * 백그란도 서비스 시작 callback
	 * @param context Android Context
	 */
	void onStart(Context context);

	/**
	 * 백그라운드 서비스 종료 callback
	 */
	void onStop();

	/**
	 * 백그라운드 서비스 상태 변화 callback
	 * @param context Android Context
	 * @param state 상태 변화 내용
	 */
	void onState(Context context, int state);

	/**
	 * 백그라운드 서비스 현재 상태
	 * @param context Android Context
	 * @param result 현재 상태
	 */
	void onRealTimeStatus(Context context, ControlResult result);

	/**
	 * 백그라운드 서비스 실행 결과
	 * @param context Android Context
	 * @param result 실행 결과
	 * @param pendingResult Receiver PendingResult
	 * @return 상태 변화를 Callback을 받을지 확인 여부
	 */
	boolean onResult(Context context, ControlResult result, BroadcastReceiver.PendingResult pendingResult);

	/**
	 * 백그라운드 서비스 도어락 자동 잠김 결과
	 * @param context Android Context
	 * @param id 도어락 Id
	 * @param state 도어락 상태
	 */
	void onAutoCloseResult(Context context, String id, int state);

	/**
	 * 블루투스 상태 값
	 * @param context Android Context
	 * @param enabled 블루투스 사용 여부
	 */
	void onBluetoothStateChanged(Context context, boolean enabled);

	/**
	 * Foreground Service mode 일 경우 사용할 Notification
	 * @param context Android Context
	 * @return Foreground Service mode 일 경우 Foreground Notification
	 */
	Notification getNotification(Context context);
}
