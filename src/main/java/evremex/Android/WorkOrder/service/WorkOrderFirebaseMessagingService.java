/*
 * Turns each incoming Firebase message into either an in-app toast or a system notification.
 * onMessageReceived reads the title, body and work-order id from the data payload and keeps
 * defaults for any that are missing. If this app's task is on top and the screen is interactive,
 * it sends a local broadcast that WorkOrderFirebaseMessagingBroadcastReceiver turns into a toast.
 * Otherwise it posts a notification that opens LoginActivity, and on Android O and later it first
 * creates the channel if none exists. The work-order id is also the notification id, so a later
 * message for the same order replaces the earlier one. onNewToken only logs the token.
 */
package evremex.Android.WorkOrder.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.LoginActivity;

public class WorkOrderFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "WOFirebaseMsgService";
    /**
     * Used as the notification id when no valid positive work-order id arrives, so all such
     * messages share one notification slot and each replaces the one before.
     */
    private static final int DEFAULT_PUSH_NOTIFICATION_ID = 2;

    private static final String DATA_KEY_NOTIFICATION_TITLE = "NotificationTitle";
    private static final String DATA_KEY_NOTIFICATION_MESSAGE = "NotificationMessage";
    private static final String DATA_KEY_WOID = "NotificationWorkOrderId";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return;
        }

        int workOrderId = DEFAULT_PUSH_NOTIFICATION_ID;
        String notifyTitle = "Default Title";
        String notifyMessageBody = "Default Message";

        // The notification payload's body is only logged; the text shown always comes from the
        // data keys or the defaults.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message Data: " + remoteMessage.getData());

            if (remoteMessage.getData().containsKey(DATA_KEY_NOTIFICATION_TITLE)) {
                notifyTitle = remoteMessage.getData().get(DATA_KEY_NOTIFICATION_TITLE);
            }

            if (remoteMessage.getData().containsKey(DATA_KEY_NOTIFICATION_MESSAGE)) {
                notifyMessageBody = remoteMessage.getData().get(DATA_KEY_NOTIFICATION_MESSAGE);
            }

            if (remoteMessage.getData().containsKey(DATA_KEY_WOID)) {
                // A value that is not an integer makes parseInt throw NumberFormatException. It is
                // caught here, and the message is shown under the default id.
                try {
                    int temp = Integer.parseInt(remoteMessage.getData().get(DATA_KEY_WOID));

                    // Zero and negative ids are ignored. For example "15" gives id 15, but "0" or
                    // "-3" leave the default of 2.
                    if (temp > 0) {
                        workOrderId = temp;
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid work order id in message data", e);
                }
            }
        }

        // Both checks must hold: if the app is on top but the screen is off, the message falls
        // through to a system notification so it is not lost in an unseen toast.
        if (isAppInForeground(getApplicationContext()) && isScreenOn()) {
            Intent intent = new Intent(WorkOrderFirebaseMessagingBroadcastReceiver.INTENT_FILTER);

            intent.putExtra(WorkOrderFirebaseMessagingBroadcastReceiver.BUNDLE_KEY_MESSAGE_TITLE, notifyTitle);
            intent.putExtra(WorkOrderFirebaseMessagingBroadcastReceiver.BUNDLE_KEY_MESSAGE_BODY, notifyMessageBody);

            // The local broadcast only reaches receivers registered in this process for the
            // INTENT_FILTER action. If none is registered, the message is dropped.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            // The tap target carries no work-order id, so every notification opens the same login
            // screen.
            Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
            // Clears any activities above an existing LoginActivity instead of stacking a new copy
            // on top.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // Auto-cancel removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.default_notification_channel_id))
                    .setContentIntent(pendingIntent)
                    .setContentTitle(notifyTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyMessageBody))
                    .setSmallIcon(R.drawable.notif_tools)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26. An existing channel is reused, so the
            // channel is created just once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getApplicationContext().getString(R.string.default_notification_channel_id));

                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(getApplicationContext().getString(R.string.default_notification_channel_id), getApplicationContext().getString(R.string.default_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // Keyed by workOrderId, so messages for different orders stack while repeats for one
            // order overwrite each other.
            notificationManager.notify(workOrderId, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Token: " + s);
    }

    /**
     * Asks for the single top-most task and compares its top activity's package with this app's.
     * An empty list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);

        if (!appProcesses.isEmpty()) {
            ComponentName componentInfo = appProcesses.get(0).topActivity;

            return componentInfo.getPackageName().equals(context.getPackageName());
        }

        return false;
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // isInteractive was added in API 20; older devices use isScreenOn.
        return Build.VERSION.SDK_INT >= 20
                ? powerManager.isInteractive()
                : powerManager.isScreenOn();
    }
}
