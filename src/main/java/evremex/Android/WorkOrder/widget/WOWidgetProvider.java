/*
 * Redraws every placed instance of this widget with a work-order count and a tap action.
 * updateAllWidgets looks up all widget ids registered for this provider and builds RemoteViews
 * from the count layout for each. When auto-login is off and the stored user or password decrypts
 * to empty, the count is hidden and a tap opens SplashActivity; otherwise the count shows when
 * positive and a tap opens WorkOrderListActivity on the assigned list with its parent stack. The
 * count comes from the caller; nothing here computes it.
 */
package evremex.Android.WorkOrder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.SplashActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class WOWidgetProvider extends AppWidgetProvider {

    public static void updateAllWidgets(Context context, int count) {
    	//Widgets allow click handlers to only launch pending intents

		AppWidgetManager wm = AppWidgetManager.getInstance(context.getApplicationContext());
		// With no widgets placed the array is empty and the loop does nothing.
		int[] widgetIds = wm.getAppWidgetIds(new ComponentName(context.getApplicationContext(), WOWidgetProvider.class));

        for (int widgetId : widgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.app_count_widget);

			PendingIntent pendingIntent;
			// Login state is read again for each widget, though all widgets see the same stored
			// values.
			SecurePreferences securePreferences = new SecurePreferences(context);
			if (!securePreferences.getBoolean("AutoLogin", false) &&
					(Common.isEmpty(securePreferences.getDecryptedString("EncryptedUser", "")) ||
							Common.isEmpty(securePreferences.getDecryptedString("EncryptedPassword", "")))) {

				remoteViews.setViewVisibility(R.id.app_count, View.GONE);

				Intent intent = new Intent(context, SplashActivity.class);
				// Request code 0 with CANCEL_CURRENT cancels any earlier matching intent and
				// replaces it.
				pendingIntent = PendingIntent.getActivity(context, 0,
						intent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}else {

				// Zero or negative counts hide the badge, e.g. 0 shows nothing while 5 shows "5".
				if (count <= 0) {
					remoteViews.setViewVisibility(R.id.app_count, View.GONE);
				} else {
					remoteViews.setViewVisibility(R.id.app_count, View.VISIBLE);
					remoteViews.setTextViewText(R.id.app_count, String.valueOf(count));
				}

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				Intent intent = new Intent(context, WorkOrderListActivity.class);
				intent.putExtra("ListType", Global.ListType.Assigned.toString());
				// If the list activity is already in the task, CLEAR_TOP removes the activities
				// above it instead of adding another copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Adds the list activity's declared parents so Back from it leads up the app's
				// hierarchy rather than straight out.
				stackBuilder.addParentStack(WorkOrderListActivity.class);
				stackBuilder.addNextIntent(intent);

				// CANCEL_CURRENT replaces any earlier intent for this stack so the newest extras
				// apply, and IMMUTABLE keeps other apps from filling in or changing it.
				pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			// Tapping the widget's root view fires whichever intent was chosen above.
			remoteViews.setOnClickPendingIntent(R.id.app_widget, pendingIntent);
            wm.updateAppWidget(widgetId, remoteViews);
        }
    }
}
