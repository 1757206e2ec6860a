/*
 * Holds a scheduled window as from and to date and time strings in the server formats, writes them
 * unchanged to XML, and turns them into two locale-formatted display lines. The overloads that
 * take a DateFormat parse the stored text with the server format and reformat it. The display
 * lines stay null until formatOutputStrings has run, so it must be called before getDateOutput1 or
 * getDateOutput2.
 */
package evremex.Android.WorkOrder.data.workorder;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class ScheduleDateTime {
	private String mFromDate;
	private String mFromTime;
	private String mToDate;
	private String mToTime;
	private String mDateOutput1;
	private String mDateOutput2;
	
	/**
	 * Starting every field as an empty string lets formatOutputStrings test them with equals
	 * without meeting null.
	 */
	public ScheduleDateTime() {
		setFromDate("");
		setFromTime("");
		setToDate("");
		setToTime("");
	}
	
	public String getFromDate() {
		return mFromDate;
	}
	
	public String getFromDate(DateFormat format) throws ParseException {
		return format.format(Global.ServerDateFormat().parse(mFromDate));
	}

	public void setFromDate(String date) {
		this.mFromDate = date;
	}

	public String getFromTime() {
		return mFromTime;
	}
	
	/**
	 * Compares only the from date and from time through Common.equals, logging both pairs first;
	 * the to fields are ignored.
	 */
	public boolean fromDateTimeEquals(ScheduleDateTime other) {
		if (other == null) {
			return false;
		}
		Log.d ("ScheduleDate", "Comparing dates: " + mFromDate + " and " + other.getFromDate());
		Log.d ("ScheduleDate", "Comparing times: " + mFromTime + " and " + other.getFromTime());
		return (other == null ? false : Common.equals(mFromDate, other.getFromDate()) &&
				Common.equals(mFromTime, other.getFromTime()));
	}
	
	/**
	 * Text that the server time format cannot parse makes this throw ParseException.
	 */
	public String getFromTime(DateFormat format) throws ParseException {
		return format.format(Global.ServerTimeFormat().parse(mFromTime));
	}

	public void setFromTime(String fromTime) {
		this.mFromTime = fromTime;
	}

	public String getToDate() {
		return mToDate;
	}

	public void setToDate(String mToDate) {
		this.mToDate = mToDate;
	}

	public String getToTime() {
		return mToTime;
	}
	
	public String getToTime(DateFormat format) throws ParseException {
		return format.format(Global.ServerTimeFormat().parse(mToTime));
	}

	public void setToTime(String mToTime) {
		this.mToTime = mToTime;
	}
	
	public String getDateOutput1() {
		return mDateOutput1;
	}

	public String getDateOutput2() {
		return mDateOutput2;
	}
	
	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		
		xml.addSingleTagWithNoInnerString("ScheduleDateTime");
		xml.addTagToXMLWithValue("FromDate", mFromDate);
		xml.addTagToXMLWithValue("FromTime", mFromTime);
		xml.addTagToXMLWithValue("ToDate", mToDate);
		xml.addTagToXMLWithValue("ToTime", mToTime);
		xml.addEndTag("ScheduleDateTime");
		
		return xml.toString();
	}
	
	/**
	 * Chooses one of four layouts. No from date gives two empty lines. No to date gives the from
	 * date and the from time. Equal dates give the date and the from_to_time string with both
	 * times. Different dates give the from_date string with the from time and date, then the to
	 * time and to date.
	 */
	public void formatOutputStrings(Context context) throws ParseException {
		java.text.DateFormat localeDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		java.text.DateFormat localeTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		
		if (mFromDate.equals("")) {
			mDateOutput1 = "";
			mDateOutput2 = "";
		} else {
			Date d1 = Global.ServerDateFormat().parse(mFromDate);
			if (mToDate.equals("")) {
				mDateOutput1 = localeDateFormat.format(d1);
				mDateOutput2 = getFromTime(localeTimeFormat);
			} else {
				Date d2 = Global.ServerDateFormat().parse(mToDate);
	            if (mFromDate.equals(mToDate)) {
	            	mDateOutput1 = localeDateFormat.format(d1);
	            	mDateOutput2 = context.getResources().getString(R.string.from_to_time, getFromTime(localeTimeFormat), getToTime(localeTimeFormat));
	            } else {
	            	mDateOutput1 = context.getResources().getString(R.string.from_date, getFromTime(localeTimeFormat), localeDateFormat.format(d1));
	            	mDateOutput2 = getToTime(localeTimeFormat) + " " + localeDateFormat.format(d2);
	            }
			}			
		}
	}
}
