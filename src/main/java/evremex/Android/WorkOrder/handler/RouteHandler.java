/*
 * Builds a WorkOrderRoute from a SAX route response. The device location becomes the route origin,
 * each Address is stored with its coordinates in the address map, and each Route's RouteDetail
 * markers go either into a date-keyed filter or into the route's own saved list. Coordinates come
 * from Lat and Lng attributes read at the start tag. The element's text, collected through the
 * shared buffer, supplies the address key or the marker title at the end tag. The Route start tag
 * decides which list the following RouteDetail markers join, so RouteDetail must be nested inside
 * a Route.
 */
package evremex.Android.WorkOrder.handler;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;

public class RouteHandler extends DefaultHandler {

	/**
	 * Used only to look up the localized title for the origin marker.
	 */
	private Context 					mContext;
	
	private boolean 					mIsBuffering;
	
	/**
	 * Coordinates read at a MyLocation or Address start tag and held until its end tag builds the
	 * LatLng.
	 */
	private double 						mCurrentLat;
	private double 						mCurrentLng;
	
	private PropertyMarker 				mCurrentPropMarker;	
	/**
	 * Null when the current Route has no DateFrom; otherwise this is the filter that receives the
	 * route's markers.
	 */
	private WorkOrderRoute.DateFilter	mDateFilter;
	
	private WorkOrderRoute				mData;
	
	// text content of the current element
	private StringBuffer 				mBuffer;
	
	public RouteHandler(Context context, WorkOrderRoute data) {
		mContext 		= context;
		mIsBuffering	= false;
		
		mData = data;
		mBuffer = new StringBuffer();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {

		if(localName.equals("MyLocation")) {
			mIsBuffering = true;
			// reset the buffer
			mBuffer.setLength(0);
			
			// If the Lat or Lng attribute is missing, getValue returns null and parseDouble throws
			// NullPointerException.
			mCurrentLng = Double.parseDouble(attributes.getValue("Lng"));
			mCurrentLat = Double.parseDouble(attributes.getValue("Lat"));
		}
		else if (localName.equals("Address")) {
			mIsBuffering = true;
			// reset the buffer
			mBuffer.setLength(0);
			
			mCurrentLng = Double.parseDouble(attributes.getValue("Lng"));
			mCurrentLat = Double.parseDouble(attributes.getValue("Lat"));
		}
		else if (localName.equals("Route")) {
			String dateFrom = attributes.getValue("DateFrom");

			// A DateFrom with any non-space character marks a dated route with its own marker
			// list. Otherwise the route's undated saved list is replaced with a new empty one,
			// which drops markers from any earlier undated Route.
			if(dateFrom != null && !dateFrom.trim().equals("")) {
				// this is a type of saved route
				mDateFilter = new WorkOrderRoute.DateFilter();
				mDateFilter.setDateString(dateFrom);

				ArrayList<PropertyMarker> savedRouteList = new ArrayList<PropertyMarker>();
				mDateFilter.setSavedRouteList(savedRouteList);
			}
			else {
				mDateFilter = null;

				ArrayList<PropertyMarker> savedRouteList = new ArrayList<PropertyMarker>();
				mData.setSavedRouteList(savedRouteList);
			}
		}
		else if (localName.equals("RouteDetail")) {
			// The marker's title is not known yet; it is set from the element text at the closing
			// tag.
			mCurrentPropMarker = new PropertyMarker(
					new LatLng(Double.parseDouble(attributes.getValue("Lat")), Double.parseDouble(attributes.getValue("Lng"))),
					null, "", 
					new ArrayList<WorkOrder>(), 
					attributes.getValue("Prop"));
			
			mIsBuffering = true;
			
			// reset the buffer
			mBuffer.setLength(0);
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if(localName.equals("MyLocation")) {
			mIsBuffering = false;

			LatLng latLng = new LatLng(mCurrentLat, mCurrentLng);
			mData.setOrigin(new PropertyMarker(
					latLng, 
					mBuffer.toString(),
					"",
					null,
					mContext.getResources().getString(R.string.my_location)));
		}
		else if (localName.equals("Address")) {
			mIsBuffering = false;
			
			// The address text is the map key, so a repeated address replaces the coordinates
			// stored for it.
			LatLng latLng = new LatLng(mCurrentLat, mCurrentLng);
			
			// add this new addressHash node
			mData.getAddressHash().put(mBuffer.toString(), latLng);
		}
		else if (localName.equals("Route")) {
			// done building a route list
			
			if (mDateFilter != null)
				mData.getDateFilterHash().put(mDateFilter.getDateString(), mDateFilter);
		}
		else if(localName.equals("RouteDetail")) {
			// set the title on this marker
			mCurrentPropMarker.setTitle(mBuffer.toString());
			
			// add the marker to the list
			if (mDateFilter != null) 
				mDateFilter.getSavedRouteList().add(mCurrentPropMarker);
			else 
				mData.getSavedRouteList().add(mCurrentPropMarker);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if(mIsBuffering){
			mBuffer.append(ch, start, length);
		}
	}
}
