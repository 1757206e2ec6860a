/*
 * Receives the reminder broadcasts scheduled by AlarmUtility and turns each into a status-bar
 * notification. It also handles the DISMISS broadcast sent when that notification is cleared,
 * which cancels the order's alarm and removes its saved key. Nothing happens unless a user, a
 * password and a database name are stored. credentialsStored loads the SecurePreferences into
 * mSettings, and sendNotification reads that field, so the check must come first. Each
 * notification is tagged with its order code under one shared id, so there is at most one per
 * order and it can be removed by code alone.
 */
package evremex.Android.WorkOrder.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.text.DateFormat;
import java.util.Calendar;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class WorkAlarmReceiver extends BroadcastReceiver {

	public static final String LOG_TAG = "evremex.Android.WorkOrder.alarm.WorkAlarmReceiver";

	/**
	 * Shared by every reminder; notifications are told apart by their tag, which is the order
	 * code.
	 */
	public final static int REMINDER_NOTIFICATION = 1;
	public final static String WORK_REMINDER = "evremex.Android.WorkOrder.alarm.WORK_REMINDER";
	public final static String DISMISS = "evremex.Android.WorkOrder.alarm.DISMISS";
	private static final String WORKALARMRECEIVERCHANNELID = "WorkAlarmReceiver";

	/**
	 * Loaded on first use by credentialsStored and read by sendNotification.
	 */
	private SecurePreferences mSettings = null;
	/**
	 * Bound to the looper of the thread that constructs the receiver; postMessage uses it to show
	 * the Toast.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The message handler when the alarm goes off
	 *
	 * @param context Application Context object
	 * @param intent  Received intent
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			Log.d(LOG_TAG, "caught alarm notification");

			if (credentialsStored(context)) {
				if (intent != null && WORK_REMINDER.equals(intent.getAction()) && intent.getExtras() != null) {
					String woCode = intent.getExtras().getString("woCode");
					// If the "start" extra is missing, getLong returns 0, which is the epoch.
					long start = intent.getExtras().getLong("start");
					if (!Common.isEmpty(woCode) && Common.isNumeric(woCode)) {
						String title = context.getResources().getString(R.string.work_order_reminder);
						Calendar dtStart = Calendar.getInstance();
						dtStart.setTimeInMillis(start);
						DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(context);
						// The text shows the appointment start, not the alarm time. An alarm at
						// 9:45 for a 10:00 start reads 10:00, formatted with the device's 12- or
						// 24-hour setting.
						String msg = context.getResources().getString(R.string.reminder_msg, woCode, dfTime.format(dtStart.getTime()));
						sendNotification(context, woCode, title, msg);
						Log.d(LOG_TAG, "Send reminder notification successfully");
					}
				} else if (intent != null && DISMISS.equals(intent.getAction()) && intent.getExtras() != null) {
					// A missing or non-numeric woCode makes parseLong throw, and the catch below
					// handles it.
					AlarmUtility.cancelAlarmForWorkOrder(context, Long.parseLong(intent.getExtras()
							.getString("woCode")));
					Log.d(LOG_TAG, "Dismissed alarm successfully");
				}
			}
		} catch (Exception e) {
			// Any failure is logged and then shown to the user as a short Toast posted through
			// mHandler.
			Log.e(LOG_TAG, context.getString(R.string.error), e);
			postMessage(context, e.toString());
		}
	}

	/**
	 * Cancels a notification from the status bar
	 *
	 * @param context        Application Context object
	 * @param strWorkOrderId Work order code
	 */
	public static void deleteWONotification(Context context, String strWorkOrderId) {
		// get a reference to the application's Notification Manager instance.
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		nm.cancel(strWorkOrderId, REMINDER_NOTIFICATION);
	}

	/**
	 * Posts a message to the status bar when the alarm goes off
	 *
	 * @param context        Application Context object
	 * @param strWorkOrderId Workorder code
	 * @param title          Subject line for the notification window
	 * @param msg            Content to be delivered on the notification window
	 */
	private void sendNotification(Context context, String strWorkOrderId, String title, String msg) {
		// get a reference to the application's Notification Manager instance.
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Request code 0 is shared, but the data URI differs per order, so each order gets its own
		// delete intent. FLAG_CANCEL_CURRENT replaces an earlier one for the same order.
		PendingIntent pDelete = PendingIntent.getBroadcast(context, 0,
				new Intent(context, WorkAlarmReceiver.class).setData(Uri.parse("workorder://" + strWorkOrderId)).setAction(DISMISS).putExtra("woCode", strWorkOrderId),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent intent;
		// AutoLogin, or a stored user and password, opens the order directly. Otherwise a tap
		// leads to LoginActivity carrying the order URI.
		if (mSettings.getBoolean("AutoLogin", false)
				|| (!Common.isEmpty(mSettings.getDecryptedString("EncryptedUser", ""))
				&& !Common.isEmpty(mSettings.getDecryptedString("EncryptedPassword", "")))) {

			// Creates an explicit intent for an Activity in your app
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			Intent wolintent = new Intent(context, WorkOrderListActivity.class).setData(Uri
					.parse("workorder://" + strWorkOrderId))
					.putExtra("ListType", Global.ListType.Assigned.toString())
					.putExtra("Clear", true)
					.putExtra("NotificationID", REMINDER_NOTIFICATION)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The back stack holds the list's declared parents, then the assigned list, then the
			// order's detail tabs on top, so Back from the details returns to the list.
			stackBuilder.addParentStack(WorkOrderListActivity.class);
			stackBuilder.addNextIntent(wolintent);

			Intent detailsIntent = new Intent(context, MainTabActivity.class).setData(Uri
					.parse("workorder://" + strWorkOrderId)).putExtra("WOID",
					strWorkOrderId)
					.putExtra("WorkOrderType", Global.ListType.Assigned.toString());
			stackBuilder.addNextIntent(detailsIntent);

			intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			Intent i = new Intent(context, LoginActivity.class);
			i.setData(Uri.parse("workorder://" + strWorkOrderId));
			intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		// The channel must exist on Android O and later before notify, because the builder names
		// it. Creating an existing channel again keeps the user's settings and only updates the
		// name and description.
		createNotificationChannel(context);
		// Auto-cancel removes the notification on a tap without sending the delete intent. Swiping
		// it away sends DISMISS, which cancels the alarm and drops the saved key.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, WORKALARMRECEIVERCHANNELID)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(intent)
				.setDeleteIntent(pDelete)
				.setColor(context.getResources().getColor((R.color.notify_blue)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.notif_tools);
		} else {
			builder.setSmallIcon(R.drawable.app_icon);
		}

		// Plays a Ringtone or Vibrate if Ringtone Mode = Ring or Vibrate
		pingSound(context);

		Notification notification = builder.build();
		// Posting with the same tag and id replaces an earlier reminder for the same order.
		nm.notify(strWorkOrderId, REMINDER_NOTIFICATION, notification);
	}

	/**
	 * Post messages for notifications
	 *
	 * @param context Application Context object
	 * @param text    String to notify
	 */
	private void postMessage(final Context context, final String text) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Checks if credentials have been stored
	 *
	 * @param context Application Context object
	 * @return boolean that indicates if credentials are saved.
	 */
	private boolean credentialsStored(Context context) {
		if (mSettings == null)
			mSettings = new SecurePreferences(context);

		// All three values must be non-empty; the password is not required by sendNotification
		// when AutoLogin is set.
		return !Common.isEmpty(mSettings.getDecryptedString("EncryptedUser", ""))
				&& !Common.isEmpty(mSettings.getDecryptedString("EncryptedPassword", ""))
				&& !Common.isEmpty(mSettings.getString("DBName", ""));
	}

	/**
	 * Plays a ringtone or vibrates
	 *
	 * @param context Application Context object
	 */
	private void pingSound(Context context) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null) {
			int ringerMode = mAudioManager.getRingerMode();
			// In normal mode the device plays the default notification sound and vibrates, in
			// vibrate mode it only vibrates, and in silent mode it does neither.
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				// Notification Sound
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
				if (r != null)
					r.play();

				// Vibration Pulse
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					// Starts at once, vibrates 500 ms, pauses 250 ms, then vibrates 500 ms; the
					// repeat index -1 plays the pattern once.
					long[] pattern = {0, 500, 250, 500};
					v.vibrate(pattern, -1);
				}
			}
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				// Vibration Pulse
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					long[] pattern = {0, 500, 250, 500};
					//noinspection deprecation
					v.vibrate(pattern, -1);
				}
			}
		}
	}

	private void createNotificationChannel(Context context) {
		// Notification channels exist only from Android O on, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			CharSequence channelName = context.getString(R.string.reminder);
			String description = context.getString(R.string.reminder_details);
			NotificationChannel channel = new NotificationChannel(WORKALARMRECEIVERCHANNELID, channelName, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
