// Stand-in for the app's work-order web service (a test and development server, not part of the app).
package stubserver;

import java.io.File;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app's work-order web service: everything the server holds. It is loaded from
 * the seed file and changed in memory by the requests; the seed file is never rewritten. Lookup
 * data stays in the seed's DOM elements (changed there through their attributes), work orders
 * are kept as WorkOrder objects.
 */
public class Store {

	/**
	 * Work order fields, in the order the client writes them: the dates first, then the
	 * WorkOrderInformation fields (Address1 to Country inside Address).
	 */
	static final String[] FIELDS = {"CompletedDate", "CallDate", "ScheduleDate", "FromDate", "FromTime", "ToDate", "ToTime",
		"PropertyCode", "BuildingCode", "Unit", "Address1", "Address2", "Address3", "Address4", "City", "State", "ZipCode", "Country",
		"Priority", "PriorityNotes", "Category", "SubCategory", "Contact", "ContactInfo", "ContactEmail", "BriefDesc", "ProblemDesc",
		"OKToEnter", "AccessNotes", "TechnicianNotes", "TenantResponsible", "MaintenanceNotes", "Status", "GMTStatus", "GMTCreated",
		"Reason", "Asset", "VendorName", "TemplateCode", "BillTo", "OccupantName",
		"UserDefined0", "UserDefined1", "UserDefined2", "UserDefined3", "UserDefined4", "UserDefined5", "UserDefined6", "DueDate"};
	private static final int INFO_START = 7;
	private static final Set<String> WITH_IS_DISABLED = Set.of("PropertyCode", "Category", "SubCategory", "Status", "DueDate");
	private static final String[] SUBTASK_FIELDS = {"SubTaskWOId", "SubTaskBriefDesc", "SubTaskPriority", "SubTaskCategory", "SubTaskSubCategory",
		"SubTaskAccessNotes", "SubTaskProblemDesc", "SubTaskTechNotes", "SubTaskStatus", "SubTaskGMTStatus"};

	final Element root;
	final Map<String, WorkOrder> workOrders = new TreeMap<>((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
	final Map<String, Double> stock = new HashMap<>();
	final Map<String, byte[]> calls = new HashMap<>();
	final Map<String, List<String>> gps = new HashMap<>();
	final Map<String, List<String>> pushTokens = new HashMap<>();
	/** Access tokens the sign-in stand-in issued, to the user name each signs in. */
	final Map<String, String> tokens = new HashMap<>();
	/** Inventory posts already applied, by their GUID, with the id they were given. */
	final Map<String, Long> posted = new HashMap<>();
	/** The WebServiceVersion every reply reports (a test may make the server an older one). */
	public volatile String webServiceVersion = WorkOrderStubServer.VERSION;
	/** Setup timestamp: changes whenever data listed in the setup changes. */
	String setupStamp = now("MM/dd/yyyy hh:mm:ss aa");
	private long mNextId = 100000;

	Store(File seedFile) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		root = f.newDocumentBuilder().parse(seedFile).getDocumentElement();
		for (Element it : children(root, "ItemType"))
			for (Element s : children(it, "Stock"))
				stock.put(it.getAttribute("Code") + "\t" + s.getAttribute("Location"), Double.parseDouble(s.getAttribute("Quantity")));
		for (Element w : children(root, "WorkOrder")) {
			WorkOrder wo = WorkOrder.read(w);
			for (Element c : children(w, "Call")) {
				wo.calls.put(c.getAttribute("Id"), c.getAttribute("LoginTime"));
				calls.put(c.getAttribute("Id"), decode(c.getTextContent()));
			}
			workOrders.put(wo.code, wo);
		}
	}

	// ---- read access for tests ----

	public synchronized WorkOrder workOrder(String code) { return workOrders.get(code); }

	public synchronized String field(String code, String name) { return workOrders.get(code).field(name); }

	public synchronized Map<String, byte[]> files(String code) { return workOrders.get(code).files; }

	/** GPS fixes sent by a user, each "latitude,longitude,altitude,timestamp". */
	public synchronized List<String> gpsFixes(String user) { return gps.getOrDefault(user, new ArrayList<>()); }

	/** Changes a user's attribute: Password, or a setting of that user (e.g. AutoSyncInterval). */
	public synchronized void setUser(String name, String attribute, String value) { user(name).setAttribute(attribute, value); }

	public synchronized List<String> pushTokens(String user) { return pushTokens.getOrDefault(user, new ArrayList<>()); }

	public synchronized double stock(String itemType, String location) { return stock.getOrDefault(itemType + "\t" + location, 0.0); }

	/** An attribute of a physical inventory's work list as posted (e.g. Signer1Name, Signature1). */
	public synchronized String workList(String code, String workList, String attribute) {
		for (Element wl : children(find("PhysicalInventory", "Code", code), "WorkList"))
			if (wl.getAttribute("Code").equals(workList))
				return wl.getAttribute(attribute);
		return null;
	}

	/** Where a tracked item now is ("" = out of stock), or null for an unknown tracking id. */
	public synchronized String trackedLocation(String itemType, String trackingId) {
		for (Element t : children(find("ItemType", "Code", itemType), "Tracked"))
			if (t.getAttribute("Id").equals(trackingId))
				return t.getAttribute("Location");
		return null;
	}

	public synchronized Map<String, String> customTable(String code, String table) { return workOrders.get(code).customTables.get(table); }

	public synchronized List<String> enRouteNotices(String code) { return workOrders.get(code).enRoute; }

	/** An asset's attribute as the server now holds it (e.g. Tag, Latitude, MeterCount). */
	public synchronized String asset(String id, String attribute) { return find("Asset", "Id", id).getAttribute(attribute); }

	// ---- helpers ----

	long nextId() { return mNextId++; }

	String nextCode() {
		long max = 0;
		for (String c : workOrders.keySet())
			if (c.matches("[0-9]+"))
				max = Math.max(max, Long.parseLong(c));
		return Long.toString(max + 1);
	}

	Element user(String name) {
		for (Element u : children(root, "User"))
			if (u.getAttribute("Name").equalsIgnoreCase(name))
				return u;
		return null;
	}

	/** A setting for a user: the user's own attribute, else the company Settings, else "No". */
	String setting(Element user, String name) {
		if (user.hasAttribute(name))
			return user.getAttribute(name);
		Element s = first(root, "Settings");
		return s.hasAttribute(name) ? s.getAttribute(name) : "No";
	}

	/** First direct child of the seed root with that tag whose attribute has that value, or null. */
	Element find(String tag, String attribute, String value) {
		for (Element e : children(root, tag))
			if (e.getAttribute(attribute).equals(value))
				return e;
		return null;
	}

	Element itemTypeByUPC(String upc) {
		for (Element it : children(root, "ItemType"))
			for (Element u : children(it, "UPC"))
				if (u.getTextContent().equals(upc))
					return it;
		return null;
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || n.getNodeName().equals(tag)))
				list.add((Element) n);
		return list;
	}

	/** First element with that tag anywhere below parent, or null. */
	static Element first(Element parent, String tag) {
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/** A field's value: the NewValue of an OrigValue/NewValue pair, else the element's text. */
	static String value(Element e) {
		Element n = first(e, "NewValue");
		return n != null ? n.getTextContent() : e.getTextContent();
	}

	static String text(Element parent, String tag) {
		Element e = first(parent, tag);
		return e == null ? "" : value(e);
	}

	static byte[] decode(String base64) { return Base64.getMimeDecoder().decode(base64.trim()); }

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void el(StringBuilder b, String tag, String value) {
		b.append('<').append(tag).append('>').append(esc(value)).append("</").append(tag).append(">\n");
	}

	static String now(String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(new Date()); }

	static double number(String s) {
		return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim().replace(",", ""));
	}

	static String decimal(double d) {
		DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		f.setMaximumFractionDigits(4);
		return f.format(d);
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	/**
	 * One work order. read() takes both the client's WorkOrder element (fields plain or as
	 * OrigValue/NewValue pairs, sections wrapped) and the seed's (Code and AssignedTo attributes,
	 * wrappers optional, File/Call/CustomValue children); toXml() writes the client's shape.
	 */
	public static class WorkOrder {
		public String code = "";
		public String guid = "";
		/** User name the work order is assigned to; "" = unassigned. */
		public String assignedTo = "";
		public boolean completed;
		public final Map<String, String> fields = new HashMap<>();
		/** Material lines, labor lines and subtasks: element and attribute names to values. */
		public List<Map<String, String>> items = new ArrayList<>();
		public List<Map<String, String>> timeLogs = new ArrayList<>();
		public List<Map<String, String>> subTasks = new ArrayList<>();
		public final List<Map<String, String>> statusChanges = new ArrayList<>();
		/** Signature metadata (ID, SignerName, WOID, DateSigned) or null. */
		public Map<String, String> signature;
		/** Uploaded (or seeded) attachments by file name; signature images by signature ID. */
		public final Map<String, byte[]> files = new LinkedHashMap<>();
		public final Map<String, byte[]> signatures = new LinkedHashMap<>();
		public final Map<String, Map<String, String>> customTables = new HashMap<>();
		public final List<String> enRoute = new ArrayList<>();
		/** Stock checked out to this work order, by item type. */
		public final Map<String, Double> issued = new HashMap<>();
		/** Call recordings: id to login time. */
		final Map<String, String> calls = new LinkedHashMap<>();
		/** As sent by the client: the fields it changed and its IsAssigned attribute. */
		final Set<String> edited = new HashSet<>();
		String isAssigned = "";

		public String field(String name) { return fields.getOrDefault(name, ""); }

		static WorkOrder read(Element e) {
			WorkOrder wo = new WorkOrder();
			wo.code = first(e, "WorkOrderCode") != null ? text(e, "WorkOrderCode") : e.getAttribute("Code");
			wo.guid = e.getAttribute("GUID");
			wo.isAssigned = e.getAttribute("IsAssigned");
			wo.assignedTo = e.getAttribute("AssignedTo");
			wo.completed = text(e, "Completed").equalsIgnoreCase("Yes");
			for (String f : FIELDS) {
				Element x = first(e, f);
				if (x != null) {
					wo.fields.put(f, value(x));
					if (first(x, "NewValue") != null)
						wo.edited.add(f);
				}
			}
			wo.items = section(e, "Item");
			wo.timeLogs = section(e, "TimeLog");
			wo.subTasks = section(e, "SubTask");
			wo.statusChanges.addAll(section(e, "StatusChange"));
			List<Map<String, String>> sig = section(e, "Signature");
			if (!sig.isEmpty() && !sig.get(0).getOrDefault("SignerName", "").isEmpty())
				wo.signature = sig.get(0);
			for (Element x : children(e, "File"))
				wo.files.put(x.getAttribute("Name"), decode(x.getTextContent()));
			for (Element x : children(e, "CustomValue"))
				wo.customTables.computeIfAbsent(x.getAttribute("Table"), k -> new HashMap<>()).put(x.getAttribute("Column"), x.getTextContent());
			return wo;
		}

		/**
		 * Each element with that tag becomes a map of its attributes, its children's values and
		 * its children's attributes (as "Child@Attribute").
		 */
		static List<Map<String, String>> section(Element e, String tag) {
			List<Map<String, String>> list = new ArrayList<>();
			NodeList nl = e.getElementsByTagName(tag);
			for (int i = 0; i < nl.getLength(); i++) {
				Element x = (Element) nl.item(i);
				Map<String, String> m = new HashMap<>();
				attributes(x, "", m);
				for (Element c : children(x, null)) {
					m.put(c.getNodeName(), value(c));
					attributes(c, c.getNodeName() + "@", m);
				}
				list.add(m);
			}
			return list;
		}

		private static void attributes(Element x, String prefix, Map<String, String> m) {
			NamedNodeMap a = x.getAttributes();
			for (int j = 0; j < a.getLength(); j++)
				m.put(prefix + a.item(j).getNodeName(), a.item(j).getNodeValue());
		}

		/**
		 * The WorkOrder element. orig (may be null) lists fields to send as OrigValue/NewValue
		 * pairs with their original values; errors are SyncResultMessage entries (element name,
		 * message); result is the SyncResult.
		 */
		String toXml(boolean assigned, Map<String, String> orig, Map<String, String> errors, String result) throws Exception {
			StringBuilder b = new StringBuilder();
			el(b, "SyncStatus", "OK");
			el(b, "SyncResult", result);
			el(b, "WorkOrderCode", code);
			el(b, "Completed", completed ? "Yes" : "No");
			el(b, "CompletedDate", completed ? field("CompletedDate") : "");
			el(b, "CallDate", field("CallDate"));
			el(b, "ScheduleDate", field("ScheduleDate"));
			b.append("<ScheduleDateTime>");
			for (int i = 3; i < INFO_START; i++)
				el(b, FIELDS[i], field(FIELDS[i]));
			b.append("</ScheduleDateTime>\n<WorkOrderInformation>");
			el(b, "SyncResult", result);
			b.append("<SyncResultMessage>");
			for (Map.Entry<String, String> m : errors.entrySet())
				b.append('<').append(m.getKey()).append(" IsEdited=\"No\">").append(esc(m.getValue())).append("</").append(m.getKey()).append(">\n");
			b.append("</SyncResultMessage>\n");
			for (int i = INFO_START; i < FIELDS.length; i++) {
				String f = FIELDS[i];
				if (f.equals("Address1"))
					b.append("<Address>");
				b.append('<').append(f).append(WITH_IS_DISABLED.contains(f) ? " IsDisabled=\"No\">" : ">");
				if (orig != null && orig.containsKey(f)) {
					el(b, "OrigValue", orig.get(f));
					el(b, "NewValue", field(f));
				} else
					b.append(esc(field(f)));
				b.append("</").append(f).append(">\n");
				if (f.equals("Country"))
					b.append("</Address>\n");
			}
			b.append("</WorkOrderInformation>\n<WorkOrderAttachments>");
			for (String name : files.keySet())
				el(b, "Attachment", name);
			b.append("</WorkOrderAttachments>\n<CallCenterLog>");
			if (code.matches("[0-9]+"))
				for (Map.Entry<String, String> c : calls.entrySet()) {
					b.append("<CallCenterLogDetail>");
					el(b, "CallCenterLogId", c.getKey());
					el(b, "LoginTime", c.getValue());
					b.append("</CallCenterLogDetail>\n");
				}
			b.append("</CallCenterLog>\n<WorkOrderMaterial>");
			el(b, "SyncResult", result);
			for (Map<String, String> it : items) {
				b.append("<Item ID=\"").append(it.get("ID")).append('"').append(flags(it, "IsUpdated", "IsDeleted")).append("><SyncResultMessage/>");
				el(b, "Quantity", decimal(number(it.get("Quantity"))));
				for (String f : new String[] {"InvLocationCode", "ItemTypeCode", "ItemTypeDesc"})
					el(b, f, it.get(f));
				b.append("</Item>\n");
			}
			b.append("</WorkOrderMaterial>\n<WorkOrderLabor>");
			el(b, "SyncResult", result);
			for (Map<String, String> t : timeLogs) {
				b.append("<TimeLog").append(flags(t, "IsUpdated", "IsDeleted", "IsPickUp")).append("><SyncResultMessage/>");
				el(b, "WODetailId", t.get("WODetailId"));
				for (String f : new String[] {"ActStartDate", "ActStartTime", "ActFinishDate", "ActFinishTime"}) {
					b.append('<').append(f);
					if (t.containsKey(f + "@Lat"))
						b.append(String.format(" Lat=\"%s\" Lng=\"%s\" GMTTimestamp=\"%s\"", t.get(f + "@Lat"), t.get(f + "@Lng"), esc(t.get(f + "@GMTTimestamp"))));
					b.append('>').append(esc(t.get(f))).append("</").append(f).append(">\n");
				}
				b.append("</TimeLog>\n");
			}
			b.append("</WorkOrderLabor>\n<WorkOrderSubTask>");
			el(b, "SyncResult", result);
			for (Map<String, String> s : subTasks) {
				b.append("<SubTask><SyncResultMessage/>");
				for (String f : SUBTASK_FIELDS)
					el(b, f, s.get(f));
				b.append("</SubTask>\n");
			}
			b.append("</WorkOrderSubTask>\n<WorkOrderSignature>");
			if (signature != null) {
				b.append("<Signature ID=\"").append(esc(signature.get("ID"))).append("\">");
				el(b, "SignerName", signature.get("SignerName"));
				el(b, "WOID", code);
				el(b, "DateSigned", signature.get("DateSigned"));
				b.append("</Signature>");
			}
			b.append("</WorkOrderSignature>\n<WorkOrderStatusChanges></WorkOrderStatusChanges>\n");
			String isAssigned = assigned ? "Yes" : "No";
			return "<WorkOrder md5sum=\"" + md5(isAssigned + b) + "\" IsAssigned=\"" + isAssigned + "\"" + (guid.isEmpty() ? "" : " GUID=\"" + esc(guid) + "\"")
				+ " IsEditable=\"Full\">\n" + b + "</WorkOrder>\n";
		}

		private static String flags(Map<String, String> m, String... names) {
			StringBuilder b = new StringBuilder();
			for (String n : names)
				b.append(' ').append(n).append("=\"").append(m.getOrDefault(n, "No")).append('"');
			if (m.containsKey("GUID"))
				b.append(" GUID=\"").append(esc(m.get("GUID"))).append('"');
			return b.toString();
		}
	}
}
