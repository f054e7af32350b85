/*
 * Handles push SDK callbacks. For a text message, it parses the custom content as JSON and
 * compares its type and site with the last push kept under latest_push_msg. When both match, the
 * push is only logged; otherwise it posts a system notification. The new content then replaces the
 * stored one. A tap on the notification opens the map screen or the logo screen with the push
 * fields as intent extras. The other callbacks turn register, unregister, tag and notification
 * results into log text.
 */
package com.welrotec.bms.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.LogoActivity;
import com.welrotec.bms.activity.MapViewActivity;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.OrderApi;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MsgPushReceiver extends XGPushBaseReceiver {

	private static final String tag = MsgPushReceiver.class.getSimpleName();

	/** Android 8 and later post a notification only in a channel. */
	private static final String PUSH_CHANNEL = "push";

	/**
	 * Builds one notification from the push title and content. When MapViewActivity.activeInstance
	 * is set, the tap target is MapViewActivity; when it is null, the target is LogoActivity. The
	 * push fields are then copied into the intent.
	 */
	private void showNotification(Context context, XGPushTextMessage msg, JSONObject msgExtra) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		String title = msg.getTitle();
		String content = msg.getContent();
		// Creating a channel whose id already exists does not add a second one, so calling this
		// for every push still leaves one channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL,
					context.getString(R.string.str_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Notification notification = new NotificationCompat.Builder(context, PUSH_CHANNEL).setSmallIcon(R.mipmap.icon)
				.setContentTitle(title).setContentText(content).setWhen(when).setDefaults(Notification.DEFAULT_SOUND).build();
		// With auto-cancel, tapping the notification also dismisses it.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = null;

		// A live MapViewActivity instance shows that the app process is still running, so the tap
		// can go straight to the map; otherwise the app starts again from the logo screen.
		if (MapViewActivity.activeInstance != null) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfos = activityManager
					.getRunningTasks(1);

			if (taskInfos != null && msgExtra != null) {
				notificationIntent = new Intent(context, MapViewActivity.class);
			}

		} else {
			Logger.warn(tag, "the app process is dead");

			notificationIntent = new Intent(context, LogoActivity.class);

		}

		// Extras must be in place before the pending intent is made from this intent, or the tap
		// would deliver none of them.
		putPushExtras(msgExtra, notificationIntent);

		// FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with request
		// code 0, so a tap always carries the latest push. Android 12 and later require
		// FLAG_IMMUTABLE or FLAG_MUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The notify call below uses a fixed id, so a new push replaces a notification still on
		// screen instead of adding another.
		notification.contentIntent = pendingIntent;
		// 把Notification传递给NotificationManager
		notificationManager.notify(100001, notification);
	}

	private void showMessage(Context context, String msg) {

	}

	/**
	 * Copies type, site, date and serial_id into the intent, but only when site is present and not
	 * JSON null. A missing key throws at that getString and is caught, so the earlier keys stay:
	 * with no date, push_type and position are set, but time and serial_ID are not.
	 */
	private void putPushExtras(JSONObject msgExtra, Intent intent) {

		if (msgExtra != null && !msgExtra.isNull("site")) {
			try {

				intent.putExtra("push_type", msgExtra.getString("type"));
				intent.putExtra("position", msgExtra.getString("site"));
				intent.putExtra("time", msgExtra.getString("date"));
				intent.putExtra("serial_ID", msgExtra.getString("serial_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Error code 0 means the tag was deleted; any other code goes into the failure text.
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		Logger.info(tag, text);
		showMessage(context, text);
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Action type 0 is logged as opened and 2 as cleared; any other type leaves the text
		// empty.
		if (message.getActionType() == 0L) {
			text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			text = "通知被清除 :" + message;
		}
		// The toast appears for every click result, before the custom content is looked at.
		Toast.makeText(context, "广播接收到通知被点击:" + message.toString(), Toast.LENGTH_SHORT).show();

		// Only a non-empty custom content is parsed, and only its key value is logged; bad JSON is
		// caught and printed.
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Logger.info(tag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Logger.info(tag, text);
		showMessage(context, text);
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {
		if (context == null || message == null) {
			return;
		}

		String text = "您有1条新消息, " + "通知被展示 ， " + message.toString();
		showMessage(context, text);
	}

	/**
	 * Error code 0 means registration succeeded; any other code is added to the failure text.
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = message + "注册成功";

			message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		Logger.info(tag, text);
		showMessage(context, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		Logger.info(tag, text);
		showMessage(context, text);
	}

	/**
	 * Shows at most one notification per push. A push whose custom content is null or empty is
	 * only logged and never stored.
	 */
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {

		// This object is the store the last push is read from under latest_push_msg and written
		// back to.
		OrderApi orderApi = new OrderApi(context);

		String text = "收到消息:" + message.toString();
		String customContent = message.getCustomContent();
		Logger.info(tag, "get custom :" + customContent);
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject push = new JSONObject(customContent);

				String latestPushMessage = orderApi.getString("latest_push_msg");

				// With nothing stored yet, the first push is always shown.
				if (!TextUtils.isEmpty(latestPushMessage)) {
					// If the stored content is not valid JSON, this throws. Then nothing is shown and
					// the store is not updated. A stored push without type or site matches no push.
					JSONObject latestPush = new JSONObject(latestPushMessage);

					// For example, with {"type":"1","site":"A"} stored, a new
					// {"type":"1","site":"A"} is only logged, while {"type":"2","site":"A"} or
					// {"type":"1","site":"B"} is shown.
					if (push.has("type") && push.has("site")) {
						if (push.getString("type").equals(latestPush.optString("type", null))
								&& push.getString("site").equals(latestPush.optString("site", null))){

							Logger.info(tag, "同一种推送类型 同一个桩点 不能连续推送两次");

						} else {

							showNotification(context, message, push);

						}
					}else{

						// A push without type or site is never suppressed.
						showNotification(context, message, push);

					}
				} else {

					showNotification(context, message, push);

				}
				// Every parsed push is stored, even one that was suppressed, so each push is
				// compared only with the one just before it: pushes A, A, A show once, while A, B,
				// A show three times.
				orderApi.putString("latest_push_msg", customContent);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Logger.info(tag, text);
		showMessage(context, text);
	}

	/**
	 * Error code 0 means unregistering succeeded; any other code is added to the failure text.
	 */
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Logger.info(tag, text);
		showMessage(context, text);
	}

}
