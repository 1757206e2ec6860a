/*
 * Sorts work-order list items for a sortable list: the comparator is built with a sort field and a
 * direction, and compare picks one branch for that field. Each branch compares the field and
 * multiplies the result by the direction's compare() factor. When the fields are equal, it falls
 * back to compareWOCodes, which is not multiplied, so ties always run by code in ascending order.
 * Schedule dates come from getScheduleDateFromWO, which prefers the schedule's combined from-date
 * and from-time.
 */
package evremex.Android.WorkOrder.utility;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter;

import static evremex.Android.WorkOrder.Global.ServerDateTimeFormat;
import static evremex.Android.WorkOrder.utility.Common.isEmpty;
import static evremex.Android.WorkOrder.utility.Common.isNumeric;

public class WorkOrderListComparator implements Comparator<WorkOrderListAdapter.WorkOrderListItem> {
    final private Global.SortBy mType;
    final private Global.SortByOrder mOrder;

    public WorkOrderListComparator(Global.SortBy type, Global.SortByOrder order) {
        mType = type;
        mOrder = order;
    }

    /**
     * Builds a date from the schedule's from-date and from-time joined by a space, parsed with the
     * server date-time format. When the schedule is null or either part is empty, it uses the
     * item's plain schedule date instead. A parse failure returns null, so compare treats that
     * item as having no schedule date.
     */
    private Date getScheduleDateFromWO(WorkOrderListAdapter.WorkOrderListItem wol) {
        try {
            if(wol.getScheduleDateTime()!=null && isEmpty(wol.getScheduleDateTime().getFromDate()) ==false && isEmpty(wol.getScheduleDateTime().getFromTime()) == false) {
                return ServerDateTimeFormat().parse(wol.getScheduleDateTime().getFromDate() + " " + wol.getScheduleDateTime().getFromTime());
            }else{
                return wol.getScheduleDate();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When both codes pass isNumeric they are compared as long values, so "9" sorts before "10";
     * otherwise plain string order applies, where "10" sorts before "9".
     */
    private int compareWOCodes(String wo1, String wo2){
        if(isNumeric(wo1)&& isNumeric(wo2)) {
            return Long.valueOf(wo1).compareTo(Long.valueOf(wo2));
        }else{
            return wo1.compareTo(wo2);
        }
    }

    @Override
    public int compare(WorkOrderListAdapter.WorkOrderListItem lhs, WorkOrderListAdapter.WorkOrderListItem rhs) {
        // A missing call date counts as lower than any present one before the direction factor is
        // applied, so where nulls land flips with the sort direction, unlike in the schedule date
        // branch.
        if (mType == Global.SortBy.CALLDATE) {
            if (lhs.getCallDate() == null && rhs.getCallDate() != null) {
                return mOrder.compare() * (-1);
            }else if (lhs.getCallDate() != null && rhs.getCallDate() == null) {
                return mOrder.compare() * 1;
            }else if ((lhs.getCallDate() == null && rhs.getCallDate() == null) || lhs.getCallDate().equals(rhs.getCallDate())) {
                return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
            }
            else
                return lhs.getCallDate().compareTo(rhs.getCallDate()) * mOrder.compare();
        } else if (mType == Global.SortBy.SCHEDULEDATE) {
            Date dateLHS = getScheduleDateFromWO(lhs);
            Date dateRHS = getScheduleDateFromWO(rhs);
            // Items without a schedule date always go last, regardless of sort order
            if(dateLHS == null && dateRHS != null){
                return 1;
            }else if(dateLHS != null && dateRHS == null){
                return -1;
            }else if ((dateLHS == null && dateRHS == null) || dateLHS.equals(dateRHS)){
                return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
            }else
                return dateLHS.compareTo(dateRHS) * mOrder.compare();
        } else if (mType == Global.SortBy.DUEDATE) {
            if (lhs.getDueDate() == null && rhs.getDueDate() != null) {
                return mOrder.compare() * (-1);
            }else if (lhs.getDueDate() != null && rhs.getDueDate() == null) {
                return mOrder.compare() * 1;
            }else if ((lhs.getDueDate() == null && rhs.getDueDate() == null) || lhs.getDueDate().equals(rhs.getDueDate())) {
                return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
            }
            else
                return lhs.getDueDate().compareTo(rhs.getDueDate()) * mOrder.compare();
        } else if (mType == Global.SortBy.CODE) {
            // Code sort is the only branch where the code comparison itself is multiplied by the
            // direction factor.
            return compareWOCodes(lhs.getWOCode(), rhs.getWOCode()) * mOrder.compare();
        } else if (mType == Global.SortBy.UNIT) {
            // Unit sort works on two levels: property first, then unit within the same property,
            // then code. Like the priority, category and status branches, it calls equals and
            // compareTo directly, so these fields must be non-null.
            if (lhs.getProperty().equals(rhs.getProperty())) {
                if(lhs.getUnit().equals(rhs.getUnit())){
                    return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
                }else
                    return lhs.getUnit().compareTo(rhs.getUnit()) * mOrder.compare();
            }else
                return lhs.getProperty().compareTo(rhs.getProperty()) * mOrder.compare();
        } else if (mType == Global.SortBy.PRIORITY) {
            if(lhs.getPriority().equals(rhs.getPriority())){
                return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
            }else
                return lhs.getPriority().compareTo(rhs.getPriority()) * mOrder.compare();
        } else if (mType == Global.SortBy.CATEGORY) {
            if(lhs.getCategory().equals(rhs.getCategory())){
                return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
            } else
                return lhs.getCategory().compareTo(rhs.getCategory()) * mOrder.compare();
        } else if (mType == Global.SortBy.STATUS) {
            if(lhs.getWOStatus().equals(rhs.getWOStatus())){
                return compareWOCodes(lhs.getWOCode(), rhs.getWOCode());
            }else
                return lhs.getWOStatus().compareTo(rhs.getWOStatus()) * mOrder.compare();
        }
        else
            return 0;
    }
}
