/*
 * Parses a sync response holding an error code and message and a list of operations, each of which
 * pairs a type and work order IDs with a work order. This class handles its own tags and passes
 * every other element to the WorkOrderHandler superclass, whose mBuffer, mIsBuffering and
 * mWorkOrder it uses directly. Each Operation start creates a WorkOrderOperation that the
 * following type and ID tags fill, and its end attaches the current work order and appends the
 * operation to the list from getOperations.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.WorkOrder.data.WorkOrderOperation;

public class WorkOrderSyncHandler extends WorkOrderHandler {

	private ArrayList<WorkOrderOperation> mOpList;
	private WorkOrderOperation mCurrentOperation;
	private int mErrorCode;
	private String mErrMessage;
	
	/**
	 * Starts with collection off and an empty list, so getOperations returns a list even when the
	 * response has no operations.
	 */
	public WorkOrderSyncHandler(){
		super();
		mIsBuffering = false;
		mOpList=new ArrayList<WorkOrderOperation>();
	}

	public ArrayList<WorkOrderOperation> getOperations(){
		return mOpList;
	}

	/**
	 * Zero until an ErrorCode element is parsed; getErrMsg likewise returns null until an
	 * ErrorMessage is parsed.
	 */
	public int getErrCode(){
		return mErrorCode;
	}
	
	public String getErrMsg(){
		return mErrMessage;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if(localName.equals("ErrorCode")){
			// A fresh StringBuffer for each collected element replaces the inherited one.
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else if(localName.equals("ErrorMessage")){
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else if(localName.equals("Operation")){//Operation.
			// OperationType, NewWorkOrderID and WorkOrderID write into this object, so they must
			// appear inside an Operation.
			mCurrentOperation = new WorkOrderOperation(); 
		}
		else if(localName.equals("OperationType")){//OperationType.
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else if(localName.equals("NewWorkOrderID")){//NewWorkOrderID.
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else if(localName.equals("WorkOrderID")){//WorkOrderID
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else{
			super.startElement(namespaceURI, localName, qName, atts);
		}
	}
	
    @Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Collection stops at every end tag, including tags then passed to the superclass.
		mIsBuffering = false;
    	if(localName.equals("ErrorCode")){
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text.
			mErrorCode=Integer.parseInt(mBuffer.toString());
		}
		else if(localName.equals("ErrorMessage")){
			mErrMessage=mBuffer.toString();
		}
		else if(localName.equals("Operation")){
			//Operation
			mCurrentOperation.setWorkOrder(mWorkOrder);
			// Uses whatever mWorkOrder refers to when </Operation> arrives; IsAssigned is true
			// only when its getIsAssigned text equals yes in any letter case.
			mCurrentOperation.setIsAssigned(mWorkOrder.getIsAssigned().equalsIgnoreCase("yes")?true:false);
			mOpList.add(mCurrentOperation);
		}
		else if(localName.equals("OperationType")){//OperationType.
			mCurrentOperation.setOperationType(mBuffer.toString());
		}
		else if(localName.equals("NewWorkOrderID")){//NewWorkOrderID.
			mCurrentOperation.setNewWorkOrderID(mBuffer.toString());
		}
		else if(localName.equals("WorkOrderID")){//WorkOrderID
			mCurrentOperation.setWorkOrderID(mBuffer.toString());
		}
		else{
			super.endElement(namespaceURI, localName, qName);
		}
	}
	
}
