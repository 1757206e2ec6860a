/*
 * Backs a list view of work orders: each row shows one WorkOrderListItem with its code, place,
 * description, category, schedule, status, vendor, a priority strip, a sync icon and a live
 * countdown to the due date. Rows are drawn from _woList, which the filter replaces with the
 * matching subset after first saving the full list in _origList, so the update and remove methods
 * apply each change to both lists while they differ. getView reuses inflated rows through
 * ViewHolder and calls configureHeader, which compares each item with the one above it under the
 * saved sort order to decide whether a section header opens. Every holder made is kept so
 * cancelTimers can stop each countdown.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.setup.Property;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class WorkOrderListAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * Used for inflating rows, resources, date formats, preferences and the setup lookup.
	 */
	Context _context;
	WorkOrderFilter _filter;
	/**
	 * The list currently shown; getCount, getItem, getView and the header logic all index into it,
	 * and publishResults swaps it for a new list.
	 */
	ArrayList<WorkOrderListItem> _woList;
	/**
	 * Null until the first filtering, which points it at the same list object as _woList; only
	 * after publishResults swaps _woList do the two differ, which is why the mirror steps check
	 * _origList != _woList before changing it a second time.
	 */
	private ArrayList<WorkOrderListItem> _origList;
	/**
	 * Grows by one for each row inflated in getView and is never trimmed, so cancelTimers also
	 * reaches rows that have scrolled away.
	 */
	private final ArrayList<ViewHolder> _holders = new ArrayList<ViewHolder>();
	private static final String LOG_TAG = null;
	
	/**
	 * Child views of one row plus that row's countdown; one per inflated row, stored as the row's
	 * tag so a recycled row brings its holder back.
	 */
	private static class ViewHolder {
		TextView woCode;
		TextView property;
		TextView unit;
		TextView description;
		TextView category;
		TextView subCategory;
		TextView scheduleDate;
		TextView scheduleTime;
		TextView timeLeft;
		TextView woStatus;
		TextView vendorName;
		ImageView icon;
		View priorityStrip;
		/**
		 * Needed because the static holder has no outer adapter to get resources from in the timer
		 * callbacks.
		 */
		Context context;
		
		/**
		 * At most one live timer per holder: startCountDown cancels the old one first, since a
		 * recycled row would otherwise have two timers writing to the same label.
		 */
		private CountDownTimer countDownTimer;

		/**
		 * timeToCount is the milliseconds left until the due date; with a 60000 ms interval onTick
		 * runs about once a minute, and a non-positive count makes CountDownTimer go straight to
		 * onFinish, so a past due date shows as overdue at once.
		 */
		private void StartTimer(long timeToCount) {
			// Updates the remaining time once a minute
			countDownTimer = new CountDownTimer(timeToCount, 60000) {

				@Override
				public void onTick(long l) 
				{
					String value;
					// 86400000 ms is one day. For l = 216000000 (two and a half days) days is 2
					// and the plural string is used; at exactly one day the else branch prints
					// 24:00.
					if (l > 86400000) {
						int days = (int)(l / (1000 * 60 * 60 * 24));
						value = context.getResources().getQuantityString(R.plurals.days_remaining, days, String.format("%d", days));
					}
					else {
						// Hours and minutes, e.g. l = 5400000 gives toHours 1 and toMinutes 90 %
						// 60 = 30, so "1:30".
						value = String.format(Locale.getDefault(), "%d:%02d", 
							    TimeUnit.MILLISECONDS.toHours(l),
							    TimeUnit.MILLISECONDS.toMinutes(l) % TimeUnit.HOURS.toMinutes(1));
					}
					// Resets the colour each tick because this row may have been painted red by an
					// earlier onFinish before it was recycled.
					timeLeft.setTextColor(context.getResources().getColor(R.color.defaulttextcolor));
					timeLeft.setText(value);
				}

				@Override
				public void onFinish() 
				{
					timeLeft.setTextColor(Color.RED);
					timeLeft.setText(R.string.overdue_label);
				}
			
			}.start();
		}

		/**
		 * Called on every bind, so the count always restarts from the current time. It reads the
		 * status label's text, so getView must set woStatus before calling it.
		 */
		public void startCountDown(Date dueDate) {
			// Cancel the counter if it was created, then create a new counter
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			
			if(dueDate != null && !woStatus.getText().equals("Work Completed")) {
				try {
					// The remaining time is due minus now in milliseconds; a due date in the past
					// gives a negative value.
					Date currentDate= Calendar.getInstance().getTime();
					Date dtwoDueDate = dueDate;
		    	
		    		StartTimer(dtwoDueDate.getTime() - currentDate.getTime());
				} catch(Exception e) {
					Log.e(WorkOrderListAdapter.LOG_TAG, this.context.getResources().getString(R.string.error), e);
				}
			}else{
				// No due date, or a row showing "Work Completed", gets a grey, empty label instead
				// of a timer.
				timeLeft.setTextColor(Color.rgb(53, 52, 52));
    			timeLeft.setText("");
			}
		}
	}
	
	/**
	 * Not filtering, so headers follow the sort order saved in preferences.
	 */
	public WorkOrderListAdapter(Context context, ArrayList<WorkOrderListItem> woList){
		_context = context;
		_woList = woList;
		_filter = new WorkOrderFilter();
		_isFiltering = false;
	}
	/**
	 * Passing true forces the CODE sort in configureHeader, which hides every header.
	 */
	public WorkOrderListAdapter(Context context, ArrayList<WorkOrderListItem> woList, boolean isFiltering){
		_context = context;
		_woList = woList;
		_filter = new WorkOrderFilter();
		_isFiltering = isFiltering;
	}
	
	/**
	 * Stops the countdown of every row this adapter made. Whoever drops the adapter calls it, as
	 * the timers otherwise run on.
	 */
	public void cancelTimers() {
		for (ViewHolder holder : _holders) {
			if (holder.countDownTimer != null)
				holder.countDownTimer.cancel();
		}
	}

	@Override
	public int getCount() {
		// Counts the visible, possibly filtered list, not the saved full list.
		return _woList.size();
	}

	@Override
	public WorkOrderListItem getItem(int position) {
		return _woList.get(position);
	}
	
	/**
	 * Out-of-range positions are ignored. While a filter is active the old item is found in the
	 * full list with indexOf, by equals, and replaced there too, so the change survives clearing
	 * the filter. No notifyDataSetChanged is sent; the caller must refresh the view.
	 */
	public void updateItem(int position, WorkOrderListItem woItem){
		// Make sure the item that will be updated is valid.
		if(position >= 0 && position < _woList.size()){
			WorkOrderListItem oldItem = _woList.set(position, woItem);
			if (_origList != null && _origList != _woList) {
				int origIndex = _origList.indexOf(oldItem);
				if (origIndex >= 0) _origList.set(origIndex, woItem);
			}
		}
	}
	
	/**
	 * Replaces every item with that code, not just the first; each item must have a non-null code
	 * because equals is called on it.
	 */
	public void updateItemByCode(String woCode, WorkOrderListItem woItem){
		// Look through all the items for the work order with the specified
		// WO code and update it.
		for (int i = 0; i < _woList.size(); i++){
			if (_woList.get(i).getWOCode().equals(woCode))
				updateItem(i, woItem);
		}
	}
	
	public void removeItem(int position){
		// Verify that the position is valid and remove the item.
		if(position >= 0 && position < _woList.size()){
			// The full list drops the same item by remove(Object), which removes its first element
			// equal to it.
			WorkOrderListItem removed = _woList.remove(position);
			if (_origList != null && _origList != _woList) _origList.remove(removed);
		}
	}
	
	public void removeItemByCode(String woCode){
		// Look through all the items in the list and remove the 
		// item with the matching work order code.
		for (int i = 0; i < _woList.size(); i++){
			// removeItem(i--) removes index i and then steps back, so the loop's i++ looks at the
			// same index again, which now holds the next item. With codes A, B, B, C and target B,
			// index 1 is removed twice and C is kept.
			if (_woList.get(i).getWOCode().equals(woCode))
				removeItem(i--);
		}
	}
	
	/**
	 * Removes by equals from the visible list and, while a filter is active, from the full list.
	 */
	public void removeItems(ArrayList<WorkOrderListItem> itemsToRemove){
		_woList.removeAll(itemsToRemove);
		if (_origList != null && _origList != _woList) _origList.removeAll(itemsToRemove);
	}

	/**
	 * Set only by the constructors; when true the header logic behaves as the CODE sort.
	 */
	boolean _isFiltering;
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id names a different item once the list is filtered or
		// changed.
		return position;
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;
		
		// Any failure while binding is logged and shown in an alert dialog, and the row is
		// returned as far as it was bound.
		try{
			// When convertView is not null, we can reuse it directly, there is no need
		    // to reinflate it. We only inflate a new View when the convertView supplied
		    // by ListView is null.
			if (convertView == null) {		
		    	// Inflate a new view.
		        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.workorderlist_item, parent, false);

		        // Creates a ViewHolder and store references to the children views
		        // we want to bind data to.
		        holder = new ViewHolder();
		        // Registered so cancelTimers can find this row's timer later.
		        _holders.add(holder);
	            holder.woCode = (TextView)convertView.findViewById(R.id.lblCode);
	            holder.property = (TextView)convertView.findViewById(R.id.lblProperty);
	            holder.unit = (TextView)convertView.findViewById(R.id.lblUnit);
	            holder.description = (TextView)convertView.findViewById(R.id.lblDescription);
	            holder.category = (TextView)convertView.findViewById(R.id.lblCategory);
	            holder.subCategory = (TextView)convertView.findViewById(R.id.lblSubCategory);
		        holder.scheduleDate = (TextView)convertView.findViewById(R.id.lblScheduleDate);
		        holder.scheduleTime = (TextView)convertView.findViewById(R.id.lblScheduleTime);
		        holder.timeLeft = (TextView)convertView.findViewById(R.id.lblTimeLeft);
		        holder.woStatus = (TextView)convertView.findViewById(R.id.lblStatus);
		        holder.vendorName = (TextView)convertView.findViewById(R.id.lblVendorName);
		        holder.context = this._context;
		        holder.icon = (ImageView)convertView.findViewById(R.id.icon);
		        holder.priorityStrip = (View)convertView.findViewById(R.id.wo_priority_strip);
		    }
			else{
		    	holder = (ViewHolder)convertView.getTag();
		    }
			
		    // Store this back in the view.
		    convertView.setTag(holder);
			
			// Bind text data to the selected views.
			WorkOrderListItem wo = (WorkOrderListItem)this._woList.get(position);
			
			try {
				// The setup maps the item's priority to a drawable; if that lookup fails, resource
				// 0 clears the strip so a recycled row keeps no old colour.
				int strip = Global.WOSetup(_context).getPriorityDrawableColorEnumByPriority(wo.getPriority()).listDrawable();
				holder.priorityStrip.setBackgroundResource(strip);
			} catch (Exception ex) {
				Log.e("WorkOrderListAdapter", "Failed to retrieve color by priority: " + ex.getMessage());
				holder.priorityStrip.setBackgroundResource(0);
			}
			
			// Takes the position so the header can be compared with the item one place above.
			configureHeader(wo, convertView, position);
			
			// Highlight selected rows with the error background.
			if(wo.getIsSelected()){
				convertView.setBackgroundResource(R.drawable.list_selector_background_error);
			}
			else{
				convertView.setBackgroundResource(R.drawable.list_selector_background_even);
			}
				
			holder.woCode.setText(wo.getWOCode());
			holder.property.setText(wo.getProperty());
			holder.unit.setText(wo.getUnit());
			holder.description.setText(wo.getDescription());
			// With no category the placeholder is shown and the subcategory is cleared, so a
			// recycled row keeps no stale subcategory.
			if (Common.isEmpty(wo.getCategory())) {
				holder.category.setText(_context.getResources().getString(R.string.sort_by_no_category));
				holder.subCategory.setText("");
			} else {
				holder.category.setText(wo.getCategory());
				holder.subCategory.setText(wo.getSubCategory());
			}
			
			// Cleared first because only one branch below sets the time and the row may be
			// recycled.
			holder.scheduleTime.setText("");
			// A non-blank from-date in ScheduleDateTime wins, and only in that case is a time
			// shown; otherwise the plain schedule date or a placeholder is used.
			if(wo.getScheduleDateTime() != null && wo.getScheduleDateTime().getFromDate() != null && !wo.getScheduleDateTime().getFromDate().trim().equals("")){
				holder.scheduleDate.setText(wo.getScheduleDateTime().getFromDate(DateFormat.getMediumDateFormat(_context)));
				if(wo.getScheduleDateTime().getFromTime() != null && !wo.getScheduleDateTime().getFromTime().trim().equals("")){
					holder.scheduleTime.setText(
						wo.getScheduleDateTime().getFromTime(DateFormat.getTimeFormat(_context)));
				}
			}
			// If there is no schedule date specified in the ScheduleDateTime object, fall back to the schedule date
			else {
				if (wo.getScheduleDate() != null)
					holder.scheduleDate.setText(DateFormat.getMediumDateFormat(_context).format(wo.getScheduleDate()));
				else
					// No Schedule date available
					holder.scheduleDate.setText(_context.getResources().getString(R.string.sort_by_no_schedule_date));
			}
			// Must run before startCountDown, which reads this label to skip completed work.
			holder.woStatus.setText(wo.getWOStatus());
			
			// Show/hide the vendor label based on the settings
			WorkOrderSetup woSetup = Global.WOSetup(_context);
			// Vendor settings are read from the setup on every bind, so a changed setting shows on
			// the next redraw.
			if (woSetup.ShowVendorInformation()) {
				holder.vendorName.setVisibility(View.VISIBLE);
				if (Common.isEmpty(wo.getVendorName())) {
					holder.vendorName.setText(_context.getResources().getString(R.string.no_vendor));
				} else {
					holder.vendorName.setText(wo.getVendorName());
				}
			} else {
				holder.vendorName.setVisibility(View.GONE);
			}
			
			// Show/hide the time until the due date based on the settings
			if (woSetup.getShowTimeUntilDueDate()) {
				holder.timeLeft.setVisibility(View.VISIBLE);
				holder.startCountDown(wo.getDueDate());
			} else {
				holder.timeLeft.setVisibility(View.GONE);
			}
				
			// The sync icon is chosen from the local status first: Unknown clears it and Queued
			// shows the edit icon; only other statuses look at the result for OK, Failure or
			// OutOfSync. Both getters must return non-null values.
			Resources res = this._context.getResources();
			if(wo.getStatus().equalsIgnoreCase(Global.StatusType.Unknown.toString())){
				holder.icon.setImageDrawable(null);
			}
			else if (wo.getStatus().equalsIgnoreCase(Global.StatusType.Queued.toString())) { 
				holder.icon.setImageDrawable(res.getDrawable(R.drawable.edit));
			}
			else if(wo.getResult().equalsIgnoreCase(Global.StatusType.OK.toString())){
				holder.icon.setImageDrawable(res.getDrawable(R.drawable.success));
			}
			else if(wo.getResult().equalsIgnoreCase(Global.StatusType.Failure.toString())){
				holder.icon.setImageDrawable(res.getDrawable(R.drawable.no_icon));
			}
			else if(wo.getResult().equalsIgnoreCase(Global.StatusType.OutOfSync.toString())){
				holder.icon.setImageDrawable(res.getDrawable(R.drawable.not_synced_icon));
			}
		}catch(Exception e){
			Log.e(WorkOrderListAdapter.LOG_TAG, this._context.getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(_context, _context.getResources().getString(R.string.error),			
					e.getMessage()).show();
		}
		return convertView;
	}

	/**
	 * Two chains run in turn. The first sets the header for CALLDATE and SCHEDULEDATE and sets
	 * newSection to true for every other sort; the second then recomputes it for DUEDATE, CODE,
	 * UNIT, PRIORITY, CATEGORY and STATUS. A header opens where the group value differs from the
	 * item above, so grouping assumes the list is already in that order.
	 */
	private void configureHeader(WorkOrderListItem wo, View v, int position) throws Exception {
		WorkOrderListItem previousWO = position != 0 ? _woList.get(position - 1) : null;
		String text = "";
		boolean newSection = false;
        
        // An unknown saved name makes valueOf throw, which getView catches and reports.
        Global.SortBy sort = _isFiltering ? Global.SortBy.CODE : Global.SortBy.valueOf(new SecurePreferences(_context).getString("SortBy", "CODE"));
        if (sort == Global.SortBy.CALLDATE) {
        	// Among undated items only the first of a run gets the "no call date" header. With
        	// call days null, null, X, X, Y the headers appear at positions 0, 2 and 4.
        	if (wo.getCallDate() == null &&  (previousWO == null || previousWO.getCallDate() != null)) {
        		text = _context.getResources().getString(R.string.sort_by_no_call_date); 
        		newSection = true;
        	}
        	else if (wo.getCallDate() != null) {
            	java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(_context);
            	text = wo.getCallDateString(dateFormat);
            	// Days are compared as long-format strings, so two times on the same day stay in
            	// one group.
            	newSection = previousWO == null || !previousWO.getCallDateString(dateFormat).equals(wo.getCallDateString(dateFormat));
        	}
        }
        else if (sort == Global.SortBy.SCHEDULEDATE) {
        	if (wo.getScheduleDate() == null &&  (previousWO == null || previousWO.getScheduleDate() != null)) {
        		text = _context.getResources().getString(R.string.sort_by_no_schedule_date); 
        		newSection = true;
        	}
        	else if (wo.getScheduleDate() != null) {
            	java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(_context);
            	text = wo.getScheduleDateString(dateFormat);
            	newSection = previousWO == null || !previousWO.getScheduleDateString(dateFormat).equals(wo.getScheduleDateString(dateFormat));
        	}
        }
        else {
        	// Default for the other sorts; the chain below overrides it where it needs to.
        	newSection = true;
        }
        
        if (sort == Global.SortBy.DUEDATE) {
        	// An undated item after a dated one, or at the top, keeps newSection true from the
        	// first chain and gets the "no due date" label; later undated items fall to the last
        	// branch and get no header.
        	if (wo.getDueDate() == null &&  (previousWO == null || previousWO.getDueDate() != null)) {
        		text = _context.getResources().getString(R.string.sort_by_no_due_date); 
        	}
        	else if (wo.getDueDate() != null) {
            	java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(_context);
            	text = wo.getDueDateString(dateFormat);
            	newSection = previousWO == null || !previousWO.getDueDateString(dateFormat).equals(wo.getDueDateString(dateFormat));
        	}
        	else {
        		newSection = false;
        	}
        }
        else if (sort == Global.SortBy.CODE) {
        	// Sorting by code, and every filtered list, shows no headers.
        	newSection = false;
        }
        else if (sort == Global.SortBy.UNIT) {
        	// Groups by property code, not by unit; the label is "name (code)", or the code alone
        	// when no name was found.
        	newSection =  previousWO == null || !previousWO.getProperty().equals(wo.getProperty());
            if (newSection) {
            	if (Common.isEmpty(wo.getPropertyName())) {
            		text = wo.getProperty();
            	} else {
            		text = String.format("%s (%s)", wo.getPropertyName(), wo.getProperty());
            	}
            }
        }
        else if (sort == Global.SortBy.PRIORITY) {
        	String priority = wo.getPriority();
            if (priority == null || priority.equals("")) {
            	text = _context.getResources().getString(R.string.sort_by_no_priority);
            } else {
            	text = priority;
            }
            // TextUtils.equals accepts nulls, so two items with no priority fall in the same
            // group.
            newSection = previousWO == null || !TextUtils.equals(previousWO.getPriority(), wo.getPriority());
        }
        else if (sort == Global.SortBy.CATEGORY) {
        	String category = wo.getCategory();
            if (category == null || category.equals("")) {
            	text = _context.getResources().getString(R.string.sort_by_no_category);
            } else {
            	text = category;
            }
            newSection = previousWO == null || !TextUtils.equals(previousWO.getCategory(), wo.getCategory());
        }
        else if (sort == Global.SortBy.STATUS) {
        	String status = wo.getWOStatus();
            if (status == null || status.equals("")) {
            	text = _context.getResources().getString(R.string.sort_by_no_status);
            } else {
            	text = status;
            }
            newSection = previousWO == null || !TextUtils.equals(previousWO.getWOStatus(), wo.getWOStatus());
        }
        
        // Set the header text
    	TextView header = (TextView) v.findViewById(R.id.wo_list_item_header);
    	// The header and both borders are shown or hidden together; the text is set even when
    	// hidden.
    	header.setVisibility(newSection ? View.VISIBLE : View.GONE);
    	v.findViewById(R.id.wo_list_item_border_top).setVisibility(newSection ? View.VISIBLE : View.GONE);
    	v.findViewById(R.id.wo_list_item_border_bottom).setVisibility(newSection ? View.VISIBLE : View.GONE);
    	header.setText(text);
	}
	
	/**
	 * Data for one row. Date fields arrive as server strings and are parsed to Date in the
	 * constructor; the display strings are formatted on demand.
	 */
	public static class WorkOrderListItem{
		private String _woCode;
		private String _property;
		private String mPropertyName;
		private String _unit;
		private String _description;
		private String _status;
		private String _result;
		private Date _callDate;
		private Date _scheduleDate;
		private ScheduleDateTime _scheduleDateTime;
		private Date _dueDate;
		private String _priority;
		private String _category;
		private String _subCategory;
		private String _woStatus;
		private String _vendorName;
		/**
		 * Only used to get the device's default date format in the no-argument string getters.
		 */
		private Context mContext;
		
		
		private boolean _isSelected;
		
		/**
		 * Throws ParseException when a non-empty call or schedule date does not parse with the
		 * server date format; a bad due date does not throw and becomes null.
		 */
		public WorkOrderListItem(Context context, String woCode, String property, String unit, String description, String status, String result, 
				String callDate, String scheduleDate, String priority, String category, String subCategory, String woStatus, ScheduleDateTime scheduleDateTime, 
				String dueDate, String vendorName) throws ParseException{
			mContext = context;
			_woCode = woCode;
			_property = property;
			try {
				// The property name is looked up by code in the setup's property tree; a missing
				// entry or any other failure leaves it empty, and the UNIT header then shows the
				// code alone.
				mPropertyName = ((Property)Global.WOSetup(context).getPropertyTree().get(property)).getName();
			} catch (Exception ex) {
				mPropertyName = "";
			}
			_unit = unit;
			_description = description;
			_status = status;
			_result = result;
			setCallDate(callDate);
			setScheduleDate(scheduleDate);
			setScheduleDateTime(scheduleDateTime);
			setDueDate(dueDate);
			_priority = priority;
			_category = category;
			_subCategory = subCategory;
			_woStatus = woStatus;
			_vendorName = vendorName;
		}
		
		public String getWOCode() {
			return _woCode;
		}
		
		public void setWOCode(String woCode) {
			this._woCode = woCode;
		}
		
		public String getProperty() {
			return _property;
		}
		
		public void setProperty(String property) {
			this._property = property;
		}
		
		public String getPropertyName() {
			return mPropertyName;
		}
		
		public void setPropertyName(String propertyName) {
			mPropertyName = propertyName;
		}

		public String getUnit() {
			return _unit;
		}
		
		public void setUnit(String unit) {
			this._unit = unit;
		}
		
		public String getDescription() {
			return _description;
		}
		
		public void setDescription(String description) {
			this._description = description;
		}
		
		public String getStatus() {
			return _status;
		}
		
		public void setStatus(String status) {
			this._status = status;
		}
		
		public String getResult() {
			return _result;
		}
		
		public void setResult(String result) {
			this._result = result;
		}
		
		public Date getCallDate() {
			return _callDate;
		}

		/**
		 * Returns "" for a missing date, so the header checks can compare strings without null
		 * checks.
		 */
		public String getCallDateString(java.text.DateFormat dateFormat) {
			if (_callDate == null) {
				return "";
			}
			else {
				return dateFormat.format(_callDate);
			}
		}
		
		/**
		 * Uses the device's short date format from mContext.
		 */
		public String getCallDateString() {
			return getCallDateString(DateFormat.getDateFormat(mContext));
		}
		
		/**
		 * Null or empty input clears the date rather than parsing.
		 */
		public void setCallDate(String callDate, java.text.DateFormat dateFormat) throws ParseException {
			if (callDate == null || callDate.equals(""))
				this._callDate = null;
			else
				this._callDate = dateFormat.parse(callDate);
		}
		
		public void setCallDate(String callDate) throws ParseException {
			this.setCallDate(callDate, Global.ServerDateFormat());
		}

		public Date getScheduleDate() {
			return _scheduleDate;
		}

		public String getScheduleDateString(java.text.DateFormat dateFormat) {
			if (_scheduleDate == null) {
				return "";
			}
			else {
				return dateFormat.format(_scheduleDate);
			}
		}
		
		public String getScheduleDateString() {
			return getScheduleDateString(DateFormat.getDateFormat(mContext));
		}
		
		public void setScheduleDate(String scheduleDate, java.text.DateFormat dateFormat) throws ParseException {
			if (scheduleDate == null || scheduleDate.equals(""))
				this._scheduleDate = null;
			else
				this._scheduleDate = dateFormat.parse(scheduleDate);
		}
		
		public void setScheduleDate(String scheduleDate) throws ParseException {
			this.setScheduleDate(scheduleDate, Global.ServerDateFormat());
		}
		
		public ScheduleDateTime getScheduleDateTime(){
			return _scheduleDateTime;
		}
		
		public void setScheduleDateTime(ScheduleDateTime scheduleDateTime){
			_scheduleDateTime = scheduleDateTime;
		}
		
		public Date getDueDate() {
			return _dueDate;
		}
		
		public String getDueDateString(java.text.DateFormat dateFormat) {
			if (_dueDate == null) {
				return "";
			}
			else {
				return dateFormat.format(_dueDate);
			}
		}
		
		public String getDueDateString() {
			return getDueDateString(DateFormat.getDateFormat(mContext));
		}

		/**
		 * Private, so the due date is set only by the constructor. A full server date-time is
		 * tried first, then a date-only value; input that fits neither leaves the due date null,
		 * which hides the countdown.
		 */
		private void setDueDate(String dueDate) {
			if (Common.isEmpty(dueDate)) {
				this._dueDate = null;
			} else {
				try {
					this._dueDate = Global.ServerDateTimeFormat().parse(dueDate);
				} catch (ParseException ex) {
					try {
						// Could not parse due date with a date time format, try just a date format.
						this._dueDate = Global.ServerDateFormat().parse(dueDate);
					} catch (ParseException ex2) {
						this._dueDate = null;
					}
				}
			}
		}
		
		public void setPriority(String priority) {
			this._priority = priority;
		}
		
		public String getPriority() {
			return _priority;
		}
		
		public String getCategory(){
			return this._category;
		}
		
		public void setCategory(String category){
			this._category = category;
		}

		public String getSubCategory(){
			return this._subCategory;
		}
		
		public void setSubCategory(String subCategory){
			this._subCategory = subCategory;
		}

		public String getWOStatus(){
			return this._woStatus;
		}
		
		public void setWOStatus(String woStatus){
			this._woStatus = woStatus;
		}

		public String getVendorName() {
			return _vendorName;
		}
		
		public void setVendorName(String vendorName) {
			this._vendorName = vendorName;
		}
		
		/**
		 * A selected item is drawn with the error background in getView.
		 */
		public boolean getIsSelected(){
			return _isSelected;
		}
		
		public void setIsSelected(boolean isSelected){
			_isSelected = isSelected;
		}
	}
	
	@Override
	public Filter getFilter() {
		return _filter;
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread, where
	 * _woList is replaced.
	 */
	private class WorkOrderFilter extends Filter {

		/**
		 * Null-tolerant contains check for optional fields; text must already be lower case.
		 */
		private boolean matches(String value, String text) {
			return value != null && value.toLowerCase().contains(text);
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
            ArrayList<WorkOrderListItem> filteredList = new ArrayList<WorkOrderListItem>();
            // The first filtering saves the full list; later searches scan that saved list rather
            // than the narrowed one, so widening a search brings items back.
            if (_origList == null) _origList = _woList;
            // A null constraint or an empty full list leaves values null, which publishResults
            // turns into an empty list. An empty string matches every item, since contains("") is
            // true.
            if (constraint != null && _origList != null && _origList.size() > 0) {
                for (int i = 0; i < _origList.size(); i++) {
                	WorkOrderListItem item = _origList.get(i);
                    // Case-insensitive substring match: "ab" matches code "WO-AB12". Code,
                    // property, unit and description are called directly and must not be null; the
                    // other fields go through matches and may be null.
                    if (item.getWOCode().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                    		item.getProperty().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                    		matches(item.getPropertyName(), constraint.toString().toLowerCase()) ||
                    		item.getUnit().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                    		item.getDescription().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                    		matches(item.getCategory(), constraint.toString().toLowerCase()) ||
                    		matches(item.getSubCategory(), constraint.toString().toLowerCase()) ||
                    		matches(item.getVendorName(), constraint.toString().toLowerCase())) {
                        filteredList.add(item);
                    }
                }
                filterResults.values = filteredList;
            }
            return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null values from performFiltering show as an empty list rather than the full one.
            ArrayList<WorkOrderListItem> filteredList = (ArrayList<WorkOrderListItem>) results.values;
            if (filteredList == null) {
            	_woList = new ArrayList<WorkOrderListItem>();
            }
            else {
            	_woList = filteredList;
            }
            // Redraws the list from the new _woList.
            notifyDataSetChanged();
		}

	}
	
}
