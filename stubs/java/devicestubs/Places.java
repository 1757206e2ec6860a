package devicestubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the device's geocoder (android.location.Geocoder, a network service). It knows the
 * places that stubs/seed.xml lists with an address and a position (properties, buildings, units):
 * a name finds the places all of whose address parts (split at commas) it holds, the longest
 * address first; a position finds the places within 100 m, the nearest first. Anything else
 * finds nothing.
 */
@Implements(Geocoder.class)
public class Places {

	private static List<Address> known;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> found = new ArrayList<>();
		for (Address a : known())
			if (holdsAll(name.toLowerCase(Locale.ROOT), a.getAddressLine(0)))
				found.add(a);
		found.sort((x, y) -> y.getAddressLine(0).length() - x.getAddressLine(0).length());
		return found.subList(0, Math.min(max, found.size()));
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) {
		List<Address> found = new ArrayList<>();
		for (Address a : known())
			if (meters(a, lat, lng) <= 100)
				found.add(a);
		found.sort((x, y) -> Double.compare(meters(x, lat, lng), meters(y, lat, lng)));
		return found.subList(0, Math.min(max, found.size()));
	}

	private static boolean holdsAll(String name, String address) {
		for (String part : address.split(","))
			if (!name.contains(part.trim().toLowerCase(Locale.ROOT)))
				return false;
		return true;
	}

	private static double meters(Address a, double lat, double lng) {
		double dy = Math.toRadians(a.getLatitude() - lat), dx = Math.toRadians(a.getLongitude() - lng) * Math.cos(Math.toRadians(lat));
		return Math.hypot(dx, dy) * 6371000;
	}

	private static synchronized List<Address> known() {
		if (known == null)
			try {
				known = new ArrayList<>();
				NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new File(System.getProperty("stub.seed", "stubs/seed.xml"))).getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++) {
					Element e = (Element) all.item(i);
					if (e.hasAttribute("Address") && e.hasAttribute("Latitude")) {
						Address a = new Address(Locale.US);
						a.setAddressLine(0, e.getAttribute("Address"));
						a.setLatitude(Double.parseDouble(e.getAttribute("Latitude")));
						a.setLongitude(Double.parseDouble(e.getAttribute("Longitude")));
						known.add(a);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		return known;
	}
}
