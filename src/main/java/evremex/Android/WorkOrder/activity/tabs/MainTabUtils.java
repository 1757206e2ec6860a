/*
 * Holds static fields for a viewed work order, its code, its type, and a flag for new unsaved
 * work.
 */
package evremex.Android.WorkOrder.activity.tabs;

import evremex.Android.WorkOrder.data.workorder.WorkOrder;

public class MainTabUtils {

    private static WorkOrder ViewedWorkOrder = null;
    private static String woCode;

    private static boolean isNewAndNotSaved = false;

    private static String woType;
}
