/*
 * Builds a list of maintenance history records from a SAX response and, when an asset table is
 * supplied, links each record to its asset. A MaintenanceHistory start tag opens a new record with
 * fresh info and failed-step lists. Scalar child elements are read through one shared text buffer,
 * Value elements become info entries and FailedStep elements collect inspection steps. At the
 * record's end tag the info is sorted and the record is linked, added to the result list and
 * stamped with the current time; the error code and message are read the same way.
 */
package evremex.Android.WorkOrder.handler;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.Info;
import evremex.Android.WorkOrder.data.asset.InspectionFailedStep;
import evremex.Android.WorkOrder.data.asset.MaintenanceHistory;

public class MaintenanceHistoryHandler extends DefaultHandler {
	private final static String LOG_TAG = "MaintHistoryHandler";
	StringBuffer mBuffer;
	
	boolean mIsBuffering;
	protected int mErrorCode;
	protected String mErrorMessage;
	protected ArrayList<MaintenanceHistory> mMaintHistory;
	protected MaintenanceHistory mCurrentHistory;
	protected Info mCurrentInfo;
	protected InspectionFailedStep mCurrentInspectionStep;
	protected ArrayList<Info> mHistoryInfoList;
	protected ArrayList<InspectionFailedStep> mInspectionStepList;
	protected SimpleDateFormat mDTF;
	/**
	 * Carries over from one record to the next. Only mHasAssetId, reset at each MaintenanceHistory
	 * start, tells whether the current record supplied its own AssetId.
	 */
	protected long mAssetServerId;
	private boolean mHasAssetId;
	/**
	 * Keyed by server asset id and may be null. Entries are never added or removed here; records
	 * are appended to the matching asset's history list.
	 */
	protected Hashtable<Long, Asset> mAssetTable;
	    
    public int getErrorCode() {
    	return mErrorCode;
    }
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public ArrayList<MaintenanceHistory> getMaintenanceHistory() {
    	return mMaintHistory;
    }
    
    public MaintenanceHistoryHandler(Hashtable<Long, Asset> assetTable) {
    	mAssetTable = assetTable;
    	mMaintHistory = new ArrayList<MaintenanceHistory>();
    	mBuffer = new StringBuffer();
    	mIsBuffering = false;
    	// Month/day/year with a 12-hour clock and an AM/PM marker, fixed to the US locale so the
    	// marker text does not follow the device language.
    	mDTF = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
    }
    
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Start tags are matched by local name but most end tags below by qualified name, so the
		// two agree only for elements without a namespace prefix.
		if(localName.equals("ErrorCode") ||
		   localName.equals("ErrorMessage") ||
		   localName.equals("AssetId") ||
		   localName.equals("UnitId") ||
		   localName.equals("RecordId") ||
		   localName.equals("Code") ||
		   localName.equals("Type") ||
		   localName.equals("TypeName") ||
		   localName.equals("Description") ||
		   localName.equals("CreatedDate")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("MaintenanceHistory")) {
			mCurrentHistory = new MaintenanceHistory();
			mHasAssetId = false;
			mHistoryInfoList = new ArrayList<Info>();
			mInspectionStepList = new ArrayList<InspectionFailedStep>();
		}
		else if(localName.equals("Value")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			mCurrentInfo = new Info();
			mCurrentInfo.setName(attributes.getValue("Name"));
			// A missing or non-numeric Type attribute makes parseInt throw NumberFormatException.
			mCurrentInfo.setType(Integer.parseInt(attributes.getValue("Type")));
		}
		else if(localName.equals("FailedStep")) {
			mCurrentInspectionStep = new InspectionFailedStep();
		}
		else if(localName.equals("Step")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("Rating")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("Observation")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if(qName.equals("ErrorCode")) {
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if(qName.equals("ErrorMessage")) {
			mErrorMessage = mBuffer.toString().trim();
		}
		else if(qName.equals("MaintenanceHistory")) {
			Collections.sort(mHistoryInfoList, new InfoComparator());
			mCurrentHistory.setInfo(mHistoryInfoList);
			
			// link to asset
			if(mHasAssetId &&
			   mAssetTable != null && 
			   mAssetTable.size() > 0 && 
			   mAssetTable.containsKey(mAssetServerId)) {
				// The record takes the asset's own id from the table rather than the server id,
				// and the asset's history list receives the same record object.
				mCurrentHistory.setAssetId(mAssetTable.get(mAssetServerId).getId());
				mAssetTable.get(mAssetServerId).getMaintenanceHistory().add(mCurrentHistory);
			}
			mMaintHistory.add(mCurrentHistory);
			mCurrentHistory.setDatePulled(new Date());
			// Once cleared, a UnitId or similar end tag that appears outside a MaintenanceHistory
			// throws NullPointerException.
			mCurrentHistory = null;
		}
		else if(qName.equals("AssetId")) {
			// Not trimmed, unlike the error code, so whitespace around the digits throws
			// NumberFormatException; the same holds for UnitId, RecordId and Type.
			mAssetServerId = Long.parseLong(mBuffer.toString());
			mHasAssetId = true;
		}
		else if(qName.equals("UnitId")) {
			mCurrentHistory.setUnitId(Long.parseLong(mBuffer.toString()));
		}
		else if(qName.equals("RecordId")) {
			mCurrentHistory.setServerId(Long.parseLong(mBuffer.toString()));
		}
		else if(qName.equals("Code")) {
			mCurrentHistory.setCode(mBuffer.toString());
		}
		else if(qName.equals("Type")) {
			mCurrentHistory.setType(Integer.parseInt(mBuffer.toString()));
		}
		else if(qName.equals("TypeName")) {
			mCurrentHistory.setTypeName(mBuffer.toString());
		}
		else if(qName.equals("Description")) {
			mCurrentHistory.setDesc(mBuffer.toString());
		}
		else if(qName.equals("CreatedDate")) {
			mCurrentHistory.setDateStart(parseDate(mBuffer.toString()));
		}
		else if(qName.equals("Value")) {
			mIsBuffering = false;
			mCurrentInfo.setValue(mBuffer.toString());
			mHistoryInfoList.add(mCurrentInfo);
		}
		else if(qName.equals("Step")) {
			mIsBuffering = false;
			mCurrentInspectionStep.setStep(mBuffer.toString());
		}
		else if(qName.equals("Rating")) {
			mIsBuffering = false;
			mCurrentInspectionStep.setRating(mBuffer.toString());
		}
		else if(qName.equals("Observation")) {
			mIsBuffering = false;
			mCurrentInspectionStep.setObservation(mBuffer.toString());
		}
		else if(localName.equals("FailedStep")) {
			// Steps reach the record only when a closing InspectionFailedSteps tag attaches the
			// list.
			mInspectionStepList.add(mCurrentInspectionStep);
		}
		else if(localName.equals("InspectionFailedSteps")) {
			mCurrentHistory.setInspectionFailedSteps(mInspectionStepList);
		}
	}

	// overrides DefaultHandler
	@Override
    public void characters(char[] ch, int start, int length) {
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
	
	protected Date parseDate(String value) {
		Date retval = null;
		try {
			// Parses the buffer text rather than the argument; its one caller passes that same
			// text. On failure the error is logged and null is returned.
			retval = mDTF.parse(mBuffer.toString());
		} catch(ParseException ex) {
			Log.e(MaintenanceHistoryHandler.LOG_TAG, "Date parse error", ex);
		}
		return retval;
	}
	
	private class InfoComparator implements Comparator<Info> {
		@Override
		public int compare(Info lhs, Info rhs) {
			// Case-sensitive comparison by UTF-16 code unit, so "Zeta" sorts before "alpha"; a
			// null name throws NullPointerException.
			return lhs.getName().compareTo(rhs.getName());
		}
		
	}
}
