/*
 * Shows the body of a push message as a long toast over the activity given at construction, when
 * the messaging service hands the message over by local broadcast under INTENT_FILTER. Only the
 * body extra is read. If the body is missing, an empty toast is still shown.
 */
package evremex.Android.WorkOrder.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class WorkOrderFirebaseMessagingBroadcastReceiver extends BroadcastReceiver {
    public static final String INTENT_FILTER = "current_activity_intent_filter";
    public static final String BUNDLE_KEY_MESSAGE_TITLE = "push_notification_message_title";
    public static final String BUNDLE_KEY_MESSAGE_BODY = "push_notification_message_body";
    /**
     * Used as the toast context, and held for as long as this receiver lives.
     */
    private Activity mActivity;

    public WorkOrderFirebaseMessagingBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String messageBody = "";

        // With no extras or no body key, messageBody keeps its empty-string start value.
        if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_BODY)) {
            try {
                messageBody = intent.getExtras().getString(BUNDLE_KEY_MESSAGE_BODY);
            }
            catch (Exception e) {}
        }

        Toast.makeText(mActivity, messageBody, Toast.LENGTH_LONG).show();
    }
}
