package evremex.Android.WorkOrder.utility;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;

/**
 * Holds the one route model shared by the map screens and loaders. Only what the user chose is
 * kept on disk: the route origin and the saved route orders (overall and per schedule date). They
 * are stored as JSON next to the work order folders of the signed-in user, so each user and
 * database has its own copy.
 */
public final class RouteUtility {

	private static final String LOG_TAG = "RouteUtility";

	private static final String ROUTE_FILE = "RouteData.json";

	private static WorkOrderRoute sRoute;
	/**
	 * The file sRoute was read from; another user's sign-in changes it, and the route is then read
	 * again.
	 */
	private static File sRouteFile;

	private RouteUtility() {
	}

	/**
	 * Never null: without a stored copy this is a new, empty route.
	 */
	public static synchronized WorkOrderRoute getCachedRouteData(Context ctx) {
		File file = getRouteFile();
		if (sRoute == null || (file != null && !file.equals(sRouteFile))) {
			sRoute = (file != null && file.exists()) ? read(file) : new WorkOrderRoute();
			sRouteFile = file;
		}
		return sRoute;
	}

	public static synchronized void saveRouteData() throws IOException {
		File file = getRouteFile();
		if (sRoute == null || file == null) {
			return;
		}
		SavedRoute saved = new SavedRoute();
		saved.origin = toSaved(sRoute.getOrigin());
		saved.savedRouteList = toSaved(sRoute.getSavedRouteList());
		saved.savedDateRouteLists = new HashMap<String, ArrayList<SavedMarker>>();
		if (sRoute.getDateFilterHash() != null) {
			for (Map.Entry<String, WorkOrderRoute.DateFilter> entry : sRoute.getDateFilterHash().entrySet()) {
				if (entry.getValue().hasSavedRoute()) {
					saved.savedDateRouteLists.put(entry.getKey(), toSaved(entry.getValue().getSavedRouteList()));
				}
			}
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			new Gson().toJson(saved, writer);
		} finally {
			writer.close();
		}
		sRouteFile = file;
	}

	/**
	 * Sits beside the MyWorkOrders folder, in the folder of the user and database; null before the
	 * work folders are set up.
	 */
	private static File getRouteFile() {
		String assigned = Global.AssignedFolderPath();
		if (assigned == null || assigned.length() == 0) {
			return null;
		}
		return new File(new File(assigned).getParentFile(), ROUTE_FILE);
	}

	/**
	 * An unreadable file, e.g. one cut short by the app being killed while saving, gives an empty
	 * route, so the map still works and the next save replaces it.
	 */
	private static WorkOrderRoute read(File file) {
		SavedRoute saved = null;
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				saved = new Gson().fromJson(reader, SavedRoute.class);
			} finally {
				reader.close();
			}
		} catch (IOException | JsonParseException e) {
			Log.e(LOG_TAG, "Error", e);
		}
		WorkOrderRoute route = new WorkOrderRoute();
		if (saved == null) {
			return route;
		}
		route.setOrigin(toMarker(saved.origin));
		if (saved.savedRouteList != null) {
			route.setSavedRouteList(toMarkers(saved.savedRouteList));
		}
		if (saved.savedDateRouteLists != null) {
			for (Map.Entry<String, ArrayList<SavedMarker>> entry : saved.savedDateRouteLists.entrySet()) {
				WorkOrderRoute.DateFilter filter = new WorkOrderRoute.DateFilter();
				filter.setDateString(entry.getKey());
				filter.setSavedRouteList(toMarkers(entry.getValue()));
				route.getDateFilterHash().put(entry.getKey(), filter);
			}
		}
		return route;
	}

	private static SavedMarker toSaved(PropertyMarker marker) {
		if (marker == null) {
			return null;
		}
		SavedMarker saved = new SavedMarker();
		if (marker.getLatLng() != null) {
			saved.latitude = marker.getLatLng().latitude;
			saved.longitude = marker.getLatLng().longitude;
		}
		saved.title = marker.getTitle();
		saved.snippet = marker.getSnippet();
		saved.propCode = marker.getPropCode();
		return saved;
	}

	private static ArrayList<SavedMarker> toSaved(ArrayList<PropertyMarker> markers) {
		ArrayList<SavedMarker> saved = new ArrayList<SavedMarker>();
		if (markers != null) {
			for (PropertyMarker marker : markers) {
				saved.add(toSaved(marker));
			}
		}
		return saved;
	}

	private static PropertyMarker toMarker(SavedMarker saved) {
		if (saved == null) {
			return null;
		}
		LatLng latLng = (saved.latitude == null || saved.longitude == null) ? null
				: new LatLng(saved.latitude, saved.longitude);
		return new PropertyMarker(latLng, saved.title, saved.snippet, null, saved.propCode);
	}

	private static ArrayList<PropertyMarker> toMarkers(ArrayList<SavedMarker> saved) {
		ArrayList<PropertyMarker> markers = new ArrayList<PropertyMarker>();
		if (saved != null) {
			for (SavedMarker s : saved) {
				markers.add(toMarker(s));
			}
		}
		return markers;
	}

	private static class SavedRoute {
		SavedMarker origin;
		ArrayList<SavedMarker> savedRouteList;
		HashMap<String, ArrayList<SavedMarker>> savedDateRouteLists;
	}

	private static class SavedMarker {
		Double latitude;
		Double longitude;
		String title;
		String snippet;
		String propCode;
	}
}
