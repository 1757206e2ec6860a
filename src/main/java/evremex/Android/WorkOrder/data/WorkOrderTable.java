/*
 * Loads every matching work-order XML file from the assigned, unassigned and completed folders
 * into three tables keyed by work-order code, and keeps a sorted code array for each table.
 * initWOCache must run before any other method, because the tables and arrays are null until then.
 * It also passes the assigned count to WOWidgetProvider.updateAllWidgets. Lookups and list getters
 * read only from these in-memory tables.
 */
package evremex.Android.WorkOrder.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.handler.WorkOrderHashHandler;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.widget.WOWidgetProvider;

public class WorkOrderTable {
	
	private Hashtable<String, WorkOrder> assignedWOs, unassignedWOs, completedWOs;
	private String[] assignedWOKeys;
	private String[] unassignedWOKeys;
	private String[] completedWOKeys;
	
	/**
	 * Creates fresh tables on each call, so calling it again reloads everything from disk. A file
	 * that fails to parse stops the load, and its exception reaches the caller.
	 */
	public void initWOCache(Context context) throws Exception {
		Set<String> keys;
		
		assignedWOs = new Hashtable<String, WorkOrder>();
		unassignedWOs = new Hashtable<String, WorkOrder>();
		completedWOs = new Hashtable<String, WorkOrder>();
		
		File file;
		FileInputStream fis;
		WorkOrder wo;
		
		// Load Assigned Work Orders
        file = new File(Global.AssignedFolderPath());
        for (File f : file.listFiles(new WorkOrderFileFilter("[^\\s]+_WOInfo_[01].xml"))) {
        	fis = new FileInputStream(f);
        	wo = parse(fis);
			// A second file with the same code in one folder replaces the first. Which file wins
			// depends on listFiles order, which is not fixed.
			assignedWOs.put(wo.getWOCode(), wo);
            fis.close();
        }
        
        // Load Unassigned Work Orders
        file = new File(Global.UnassignedFolderPath());
        for (File f : file.listFiles(new WorkOrderFileFilter("[^\\s]+_WOInfo_[01].xml"))) {
        	fis = new FileInputStream(f);
        	wo = parse(fis);
        	unassignedWOs.put(wo.getWOCode(), wo);
            fis.close();
        }
        
        // Load Completed Work Orders
        file = new File(Global.CompletedFolderPath());
        for (File f : file.listFiles(new WorkOrderFileFilter("[^\\s]+_WOInfo_[01].xml"))) {
        	fis = new FileInputStream(f);
        	wo = parse(fis);
        	completedWOs.put(wo.getWOCode(), wo);
            fis.close();
        }

		keys = assignedWOs.keySet();
		assignedWOKeys = keys.toArray(new String[keys.size()]);
		// Codes sort as plain strings, so "WO10" comes before "WO9".
		Arrays.sort(assignedWOKeys);

		keys = unassignedWOs.keySet();
		unassignedWOKeys = keys.toArray(new String[keys.size()]);
		Arrays.sort(unassignedWOKeys);

		keys = completedWOs.keySet();
		completedWOKeys = keys.toArray(new String[keys.size()]);
		Arrays.sort(completedWOKeys);
	    
		WOWidgetProvider.updateAllWidgets(context, 
        		assignedWOKeys.length);
	}

	/**
	 * Checks assigned, then unassigned, then completed, so a code held in more than one table
	 * resolves to the first match. An unknown code yields null.
	 */
	public WorkOrder getWorkOrderByCode(String code) {
		return assignedWOs.containsKey(code) ? assignedWOs.get(code) : 
			unassignedWOs.containsKey(code) ? unassignedWOs.get(code) :
			completedWOs.containsKey(code) ? completedWOs.get(code) :
				null;
	}

	public String[] getAssignedWOKeys() {
		return assignedWOKeys;
	}

	public String[] getUnassignedWOKeys() {
		return unassignedWOKeys;
	}

	public String[] getCompletedWOKeys() {
		return completedWOKeys;
	}
	
	/**
	 * Parses a single work order XML stream; the stream is always closed.
	 */
	private WorkOrder parse(InputStream is) throws Exception {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// Do not resolve external entities; ignored where the parser lacks the features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception ignored) {
			}
			
			WorkOrderHashHandler wohh = new WorkOrderHashHandler();
			
			xr.setContentHandler(wohh);
			xr.parse(new InputSource(is));
			
			return wohh.getWorkOrderHash();
		}
		catch(Exception e) {
			// Any failure in setup, the handler or the read is rethrown with this fixed message
			// and without the original cause.
			throw new Exception("Failed parsing " + "Work Order" + " file");
		}
		finally {
			if(is!=null) is.close();
		}
	}

	/**
	 * Returns a new list on each call, filled in Hashtable order rather than in the sorted key
	 * order.
	 */
	public ArrayList<WorkOrder> getAssignedWorkorders() {
		ArrayList<WorkOrder> list = new ArrayList<WorkOrder>();
		list.addAll(assignedWOs.values());
		return list;
	}
}
