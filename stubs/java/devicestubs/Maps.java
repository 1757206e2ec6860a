package devicestubs;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the map that Google Play services draws (SupportMapFragment, MapView and the
 * GoogleMap they hand out). getMapAsync hands its callback, once the main thread is free, a real
 * GoogleMap on a delegate that keeps in memory what the app sets: markers, polylines, the camera,
 * the map type, the settings and the listeners. It draws nothing. After a camera move it reports
 * the camera changed and idle, as a map does; its projection answers from the camera and the map
 * view's size. A run lists a map's markers and taps one or its info window through the stored
 * listeners. The library's delegate interfaces are obfuscated: the names in the switches below
 * are those of play-services-maps 18.0.2, each with the public member that calls it.
 */
public class Maps {

	/** The map handed out last. */
	private static Maps last;

	public final GoogleMap map;
	private final Supplier<View> view;
	private final Map<String, Object> settings = new HashMap<>();
	private final Map<String, MarkerOptions> markers = new LinkedHashMap<>();
	private final Map<String, Object> tags = new HashMap<>();
	private final Map<String, PolylineOptions> polylines = new LinkedHashMap<>();
	private final List<String> shownWindows = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int nextId;
	/** The view the map showed for the last info window it opened. */
	public View infoWindow;

	@Implements(SupportMapFragment.class)
	public static class MapFragment {
		@RealObject
		SupportMapFragment real;

		@Implementation
		public void getMapAsync(OnMapReadyCallback callback) {
			ready(() -> real.getView(), callback);
		}
	}

	@Implements(MapView.class)
	public static class MapViewMap extends ShadowViewGroup {
		@RealObject
		MapView real;

		@Implementation
		public void getMapAsync(OnMapReadyCallback callback) {
			ready(() -> real, callback);
		}
	}

	/** The map handed out last. */
	public static Maps last() {
		return last;
	}

	private static void ready(Supplier<View> view, OnMapReadyCallback callback) {
		// As Play services do when a map is created: the factories get their delegates.
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(cameraMove(m.getName(), a))));
		BitmapDescriptorFactory.zza(proxy(zzi.class, (p, m, a) -> ObjectWrapper.wrap(a.length == 0 ? "default" : a[0])));
		Maps m = new Maps(view);
		last = m;
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m.map));
	}

	private Maps(Supplier<View> view) {
		this.view = view;
		settings.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
		map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::mapCall));
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> markers() {
		List<Marker> list = new ArrayList<>();
		for (String id : markers.keySet())
			list.add(marker(id));
		return list;
	}

	/** The points of each polyline on the map. */
	public List<List<LatLng>> polylines() {
		List<List<LatLng>> list = new ArrayList<>();
		for (PolylineOptions o : polylines.values())
			list.add(o.getPoints());
		return list;
	}

	/** A tap on the marker: its click listener, and unless that consumed it, its info window opens. */
	public void tap(Marker marker) {
		Object listener = settings.get("OnMarkerClickListener");
		if (listener == null || !(Boolean) call(listener, "zzb", delegate(marker.getId())))
			showInfoWindow(marker.getId());
	}

	/** A tap on the marker's open info window. */
	public void tapInfoWindow(Marker marker) {
		if (!shownWindows.contains(marker.getId()))
			throw new IllegalStateException("The info window of " + marker.getId() + " is not open.");
		call(settings.get("OnInfoWindowClickListener"), "zzb", delegate(marker.getId()));
	}

	private void showInfoWindow(String id) {
		shownWindows.clear();
		shownWindows.add(id);
		Object adapter = settings.get("InfoWindowAdapter");
		infoWindow = null;
		if (adapter != null) {
			// getInfoWindow (zzc) first, then getInfoContents (zzb).
			infoWindow = (View) ObjectWrapper.unwrap((IObjectWrapper) call(adapter, "zzc", delegate(id)));
			if (infoWindow == null)
				infoWindow = (View) ObjectWrapper.unwrap((IObjectWrapper) call(adapter, "zzb", delegate(id)));
		}
	}

	private Object mapCall(Object self, Method m, Object[] a) {
		String name = m.getName();
		switch (name) {
			case "addMarker":
				String id = "m" + nextId++;
				markers.put(id, (MarkerOptions) a[0]);
				return delegate(id);
			case "addPolyline":
				String line = "pl" + nextId++;
				polylines.put(line, (PolylineOptions) a[0]);
				return proxy(zzad.class, (p, lm, la) -> polylineCall(line, p, lm, la));
			case "clear":
				markers.clear();
				polylines.clear();
				shownWindows.clear();
				return null;
			case "getCameraPosition":
				return camera;
			case "moveCamera":
				move(ObjectWrapper.unwrap((IObjectWrapper) a[0]));
				return null;
			case "getProjection":
				return proxy(IProjectionDelegate.class, (p, pm, pa) -> {
					if (!pm.getName().equals("getVisibleRegion"))
						throw new UnsupportedOperationException(pm.getName());
					return visibleRegion();
				});
			case "getUiSettings":
				return proxy(IUiSettingsDelegate.class, (p, um, ua) -> setting("UiSettings.", um, ua));
			default:
				return setting("", m, a);
		}
	}

	/** set...(value) keeps the value (listeners too), is.../get...() answers it. */
	private Object setting(String prefix, Method m, Object[] a) {
		String name = m.getName();
		if (name.startsWith("set") && a.length == 1) {
			settings.put(prefix + name.substring(3), a[0]);
			return null;
		}
		if ((name.startsWith("is") || name.startsWith("get")) && a.length == 0) {
			Object v = settings.get(prefix + name.substring(name.startsWith("is") ? 2 : 3));
			return v != null ? v : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}
		throw new UnsupportedOperationException(name);
	}

	/** The delegate of the marker with that id (IMarkerDelegate); Marker is equal by it. */
	private zzx delegate(String id) {
		return proxy(zzx.class, (p, m, a) -> markerCall(id, m, a));
	}

	private Marker marker(String id) {
		return new Marker(delegate(id));
	}

	private Object markerCall(String id, Method m, Object[] a) throws Exception {
		MarkerOptions o = markers.get(id);
		switch (m.getName()) {
			case "zzj": return id;                                 // getId
			case "zzg": return id.hashCode();                      // hashCode
			case "zzC": return id.equals(((zzx) a[0]).zzj());      // equals
			case "zzi": return o.getPosition();                    // getPosition
			case "zzl": return o.getTitle();                       // getTitle
			case "zzk": return o.getSnippet();                     // getSnippet
			case "zzG": return o.isVisible();                      // isVisible
			case "zzF": return shownWindows.contains(id);          // isInfoWindowShown
			case "zzh": return tags.get(id);                       // getTag
			case "zzx": tags.put(id, a[0]); return null;           // setTag
			case "zzu": o.position((LatLng) a[0]); return null;    // setPosition
			case "zzy": o.title((String) a[0]); return null;       // setTitle
			case "zzw": o.snippet((String) a[0]); return null;     // setSnippet
			case "zzz": o.visible((Boolean) a[0]); return null;    // setVisible
			case "zzA": o.zIndex((Float) a[0]); return null;       // setZIndex
			case "zzs": o.icon(new BitmapDescriptor((IObjectWrapper) a[0])); return null; // setIcon
			case "zzB": showInfoWindow(id); return null;           // showInfoWindow
			case "zzn":                                            // remove
				markers.remove(id);
				shownWindows.remove(id);
				return null;
			default: throw new UnsupportedOperationException("Marker." + m.getName());
		}
	}

	private Object polylineCall(String id, Object self, Method m, Object[] a) throws Exception {
		switch (m.getName()) {
			case "zzl": return id;                                 // getId
			case "zzh": return id.hashCode();                      // hashCode
			case "zzB": return id.equals(((zzad) a[0]).zzl());     // equals
			case "zzn": return polylines.get(id).getPoints();      // getPoints
			case "zzo": polylines.remove(id); return null;         // remove
			default: throw new UnsupportedOperationException("Polyline." + m.getName());
		}
	}

	// ---- the camera ----

	/** A camera update: the position it moves to from the map's present one. */
	private interface Move {
		CameraPosition to(Maps map);
	}

	private static Move cameraMove(String name, Object[] a) {
		switch (name) {
			case "newCameraPosition":
				return map -> (CameraPosition) a[0];
			case "newLatLngZoom":
				return map -> new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0);
			case "newLatLngBoundsWithSize":
				return map -> fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3], map.density());
			default:
				throw new UnsupportedOperationException("CameraUpdateFactory." + name);
		}
	}

	private void move(Object update) {
		camera = ((Move) update).to(this);
		CameraPosition now = camera;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (settings.get("OnCameraChangeListener") != null)
				call(settings.get("OnCameraChangeListener"), "zzb", now);
			if (settings.get("OnCameraIdleListener") != null)
				call(settings.get("OnCameraIdleListener"), "zzb");
		});
	}

	/** The camera that shows the bounds inside width x height pixels less the padding. */
	private static CameraPosition fit(LatLngBounds b, int width, int height, int padding, float density) {
		double[] sw = world(b.southwest), ne = world(b.northeast);
		double w = Math.max(1, width - 2 * padding) / density, h = Math.max(1, height - 2 * padding) / density;
		double dx = Math.max(1e-9, ne[0] - sw[0]), dy = Math.max(1e-9, sw[1] - ne[1]);
		float zoom = (float) Math.max(2, Math.min(21, Math.log(Math.min(w / dx, h / dy)) / Math.log(2)));
		return new CameraPosition(at((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2), zoom, 0, 0);
	}

	private VisibleRegion visibleRegion() {
		View v = view.get();
		double scale = Math.pow(2, camera.zoom) * density();
		double[] c = world(camera.target);
		double hw = (v == null ? 0 : v.getWidth()) / scale / 2, hh = (v == null ? 0 : v.getHeight()) / scale / 2;
		LatLng nearLeft = at(c[0] - hw, c[1] + hh), nearRight = at(c[0] + hw, c[1] + hh);
		LatLng farLeft = at(c[0] - hw, c[1] - hh), farRight = at(c[0] + hw, c[1] - hh);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}

	private float density() {
		View v = view.get();
		return v == null ? 1 : v.getResources().getDisplayMetrics().density;
	}

	/** Web Mercator: a position's point on the 256-unit world of zoom 0, and back. */
	private static double[] world(LatLng p) {
		double s = Math.sin(Math.toRadians(p.latitude));
		return new double[] {(p.longitude + 180) / 360 * 256, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256};
	}

	private static LatLng at(double x, double y) {
		double n = Math.PI - 2 * Math.PI * y / 256;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / 256 * 360 - 180);
	}

	// ---- plumbing ----

	private interface Call {
		Object invoke(Object proxy, Method m, Object[] args) throws Throwable;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Call call) {
		InvocationHandler h = (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class) {
				switch (m.getName()) {
					case "equals": return p == a[0];
					case "hashCode": return System.identityHashCode(p);
					default: return type.getSimpleName() + " stand-in";
				}
			}
			return call.invoke(p, m, a == null ? new Object[0] : a);
		};
		return (T) Proxy.newProxyInstance(Maps.class.getClassLoader(), new Class<?>[] {type}, h);
	}

	/** Calls the library's wrapper of an app listener, as the map does. */
	private static Object call(Object listener, String name, Object... args) {
		for (Method m : listener.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				try {
					// The library's wrappers are package-private classes.
					m.setAccessible(true);
					return m.invoke(listener, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
				}
		throw new IllegalStateException("no " + name + " on " + listener.getClass());
	}
}
