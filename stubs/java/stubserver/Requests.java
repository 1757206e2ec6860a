// Stand-in for the app's work-order web service (a test and development server, not part of the app).
package stubserver;

import static stubserver.Store.children;
import static stubserver.Store.el;
import static stubserver.Store.esc;
import static stubserver.Store.first;
import static stubserver.Store.text;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import stubserver.Store.WorkOrder;
import stubserver.WorkOrderStubServer.Fail;
import stubserver.WorkOrderStubServer.Reply;

/**
 * Stand-in for the app's work-order web service: one method per request type, each computing its
 * answer from the Store and the request and changing the Store as the request asks.
 */
class Requests {

	/** Setup flags, each sent as Yes/No (the last two as numbers), from the user or the company settings. */
	private static final String[] SETUP_FLAGS = {"CreateNew", "ViewUnassigned", "LaborPunchClock", "DisableImageFromGallery", "ShowTimeUntilDueDate",
		"WarnIfAssetInWarranty", "WorkListDetailNotesRequiredForLostFound", "IsGenesisUser", "IsICFAUser", "PriorityRequired",
		"TechNotesRequiredOnCompletion", "LaborTimeRequiredOnCompletion", "SetOKToEnter", "EnableReason", "RequirePriorityNotes",
		"AllowActualFinishDateTimeOnly", "UseMaterials", "BriefDescRequired", "ProblemDescRequired", "AccessNotesRequired", "ItemTypeSave",
		"InventoryDistributionSave", "InventoryPhysicalInventory", "PurchaseOrderReceive", "Show1to1CustomTables", "EnableRCEnRouteNotification",
		"EditProperty", "EditMaterialDescription", "ShowVendorInformation", "EnableMobileWOStatusChangeTracking",
		"UseAdvancedStatusRestrictionSetup", "KeepCompletedDays", "CategorySubcategoryRequired"};
	private static final String[] ITEM_FIELDS = {"Quantity", "InvLocationCode", "ItemTypeCode", "ItemTypeDesc"};
	private static final String[] LABOR_FIELDS = {"ActStartDate", "ActStartTime", "ActFinishDate", "ActFinishTime"};

	private final Store mStore;

	Requests(Store store) {
		mStore = store;
	}

	Reply dispatch(String type, Map<String, String> p, Element u) throws Exception {
		switch (type) {
			case "Login": return login(p, u);
			case "WorkOrderSetup": return setup(p, u);
			case "WorkOrderSyncAll": return syncAll(p, u);
			case "WorkOrderImages": return uploadAttachment(p);
			case "WorkOrderSignature": return uploadSignature(p);
			case "GPSLocation": return gpsLocation(p, u);
			case "FirebaseUserToken": return firebaseUserToken(p, u);
			case "WorkOrderTemplate": return template(p);
			case "WorkOrderTenant": return tenants(p);
			case "WorkOrderUserDefined": return userDefined(p);
			case "WorkOrderUnitAddress": return addresses(p, "Unit");
			case "WorkOrderBuildingAddress": return addresses(p, "Building");
			case "WorkOrderCustomTableDataFetch": return customTableFetch(p);
			case "WorkOrderCustomTableDataPost": return customTablePost(p);
			case "RentCafeEnRoute": return enRoute(p);
			case "WorkOrderItemTypeUPC": return itemTypeUPC(p);
			case "WorkOrderAssetList": return assetList(p);
			case "WorkOrderMaintenanceHistory": return maintenanceHistory(p);
			case "WorkOrderUpdateMeterCount": return updateMeterCount(p);
			case "WorkOrderAssetLocations": return assetLocations();
			case "WorkOrderUpdateAsset": return updateAsset(p);
			case "WorkOrderAttachmentDL": return attachmentDL(p);
			case "WorkOrderImageThumbnail": return thumbnail(p);
			case "WorkOrderSignatureDL": return signatureDL(p);
			case "CallCenterGetCall": return call(p);
			case "ItemTypeGetTrackingIds": return trackingIds(p);
			case "InventoryControlTransfer": return transfer(p);
			case "PurchaseOrderReceive": return receive(p);
			case "WorkOrderCheckInOut": return checkInOut(p);
			case "ItemTypeAddNew": return addItemType(p);
			case "ItemTypeAddUPC": return addUPC(p);
			case "PhysicalInventoryGetCodes": return physicalInventoryCodes(p);
			case "PhysicalInventoryGetDetails": return physicalInventoryDetails(p);
			case "PhysicalInventoryUpdateWorkList": return physicalInventoryUpdate(p);
			default: throw new Fail(200, "Unknown requestType '" + type + "'");
		}
	}

	// ---- sign-in, setup, work-order sync ----

	private Reply login(Map<String, String> p, Element u) {
		Reply r = new Reply();
		StringBuilder b = new StringBuilder();
		el(b, "AutoSyncInterval", mStore.setting(u, "AutoSyncInterval"));
		el(b, "Base64Updates", "true".equalsIgnoreCase(p.get("Base64Updates")) ? "true" : "false");
		el(b, "UserName", u.getAttribute("Name"));
		el(b, "DBName", first(mStore.root, "Database").getAttribute("Name"));
		r.body = b.toString();
		return r;
	}

	/**
	 * The lookup lists and settings for this user. Answers an empty body when the client's
	 * timestamp and md5sum (the root attributes of its stored copy) are both current.
	 */
	private Reply setup(Map<String, String> p, Element u) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String f : SETUP_FLAGS)
			el(b, f, mStore.setting(u, f));
		Element root = mStore.root;
		b.append("<Categories>");
		for (Element c : children(root, "Category"))
			b.append("<Category ImageRequired=\"").append(yesNo(c, "ImageRequired")).append("\" SignatureRequired=\"").append(yesNo(c, "SignatureRequired"))
				.append("\">").append(esc(c.getAttribute("Name"))).append("</Category>\n");
		b.append("</Categories>\n");
		for (Element c : children(root, "Category")) {
			b.append("<SubCategories CategoryName=\"").append(esc(c.getAttribute("Name"))).append("\">");
			for (Element s : children(c, "SubCategory"))
				b.append("<SubCategory Name=\"").append(esc(s.getAttribute("Name"))).append("\"/>");
			b.append("</SubCategories>\n");
		}
		b.append("<Priorities>");
		for (Element x : children(root, "Priority"))
			b.append("<Priority Color=\"").append(x.getAttribute("Color")).append("\">").append(esc(x.getAttribute("Name"))).append("</Priority>\n");
		b.append("</Priorities>\n<Statuses>");
		for (Element s : children(root, "Status"))
			el(b, "Status", s.getAttribute("Name"));
		b.append("</Statuses>\n");
		for (Element s : children(root, "Status")) {
			if (!children(s, "Reason").isEmpty()) {
				b.append("<Reasons StatusName=\"").append(esc(s.getAttribute("Name"))).append("\" IsRequired=\"").append(yesNo(s, "ReasonRequired")).append("\">");
				for (Element x : children(s, "Reason"))
					b.append("<Reason Name=\"").append(esc(x.getAttribute("Name"))).append("\"/>");
				b.append("</Reasons>\n");
			}
			if (!children(s, "To").isEmpty()) {
				b.append("<StatusRestriction FromStatus=\"").append(esc(s.getAttribute("Name"))).append("\">");
				for (Element x : children(s, "To"))
					el(b, "ToStatus", x.getTextContent());
				b.append("</StatusRestriction>\n");
			}
		}
		for (Element pr : children(root, "Property")) {
			b.append("<PropertyCode sCode=\"").append(esc(pr.getAttribute("Code"))).append("\">");
			for (Element n : children(pr, "Note"))
				el(b, "Note", n.getTextContent());
			b.append("</PropertyCode>\n");
		}
		for (Element pr : children(root, "Property")) {
			b.append("<Property sCode=\"").append(esc(pr.getAttribute("Code"))).append("\" Name=\"").append(esc(pr.getAttribute("Name"))).append("\">");
			for (Element x : children(pr, "Unit"))
				el(b, "Unit", x.getAttribute("Code"));
			for (Element x : children(pr, "Building"))
				el(b, "Building", x.getAttribute("Code"));
			b.append("</Property>\n");
		}
		b.append("<LocationTypeEnum><Warehouse>0</Warehouse><Unit>1</Unit><Truck>2</Truck><Person>3</Person><Room>4</Room></LocationTypeEnum>\n");
		b.append("<ItemTypeTrackingTypeEnum><NotInventory>0</NotInventory><Lot>1</Lot><Tracked>2</Tracked></ItemTypeTrackingTypeEnum>\n<Locations>");
		for (Element l : children(root, "Location"))
			b.append("<Location type=\"").append(l.getAttribute("Type")).append("\">").append(esc(l.getAttribute("Code"))).append("</Location>\n");
		b.append("</Locations>\n<ItemTypes>");
		for (Element it : children(root, "ItemType"))
			b.append("<ItemType type=\"").append(it.getAttribute("Type")).append("\" Description=\"").append(esc(it.getAttribute("Description")))
				.append("\" isBreakdown=\"").append(yesNo(it, "Breakdown")).append("\">").append(esc(it.getAttribute("Code"))).append("</ItemType>\n");
		b.append("</ItemTypes>\n<Assets>");
		for (Element a : children(root, "Asset"))
			b.append("<Asset Property=\"").append(esc(a.getAttribute("Property"))).append("\" Unit=\"").append(esc(a.getAttribute("Unit")))
				.append("\" Name=\"").append(esc(a.getAttribute("Name"))).append("\" WarrantyExpirationDate=\"").append(a.getAttribute("WarrantyExpirationDate"))
				.append("\">").append(esc(a.getAttribute("Code"))).append("</Asset>\n");
		b.append("</Assets>\n<Templates>");
		for (Element t : children(root, "Template"))
			b.append("<Template Code=\"").append(esc(t.getAttribute("Code"))).append("\"/>");
		b.append("</Templates>\n<UserDefinedFields>");
		for (int i = 0; i < 7; i++) {
			Element d = mStore.find("UserDefined", "Index", Integer.toString(i));
			b.append("<UserDefined").append(i).append(" IsVisible=\"").append(yesNo(d, "Visible")).append("\" IsRequired=\"").append(yesNo(d, "Required")).append("\">");
			el(b, "Label", d.getAttribute("Label"));
			b.append("<List RequiresWS=\"").append(yesNo(d, "RequiresWS")).append("\">").append(esc(d.getAttribute("List"))).append("</List></UserDefined").append(i).append(">\n");
		}
		b.append("</UserDefinedFields>\n");
		for (Element s : children(root, "Signer"))
			b.append("<Signer").append(s.getAttribute("Slot")).append(" Caption=\"").append(esc(s.getAttribute("Caption"))).append("\" Required=\"")
				.append(yesNo(s, "Required")).append("\"/>\n");
		b.append("<CustomTables>");
		for (Element t : children(root, "CustomTable"))
			b.append("<CustomTable TableName=\"").append(esc(t.getAttribute("Name"))).append("\" TableCaption=\"").append(esc(t.getAttribute("Caption")))
				.append("\" ReadWriteAccess=\"").append(yesNo(t, "ReadWrite")).append("\"/>");
		b.append("</CustomTables>\n");

		Reply r = new Reply();
		String md5 = Store.md5(b.toString());
		if (mStore.setupStamp.equals(p.get("timestamp")) && md5.equals(p.getOrDefault("md5sum", md5))) {
			r.empty = true;
			return r;
		}
		r.rootAttributes = " timestamp=\"" + esc(mStore.setupStamp) + "\" md5sum=\"" + md5 + "\"";
		r.body = b.toString();
		return r;
	}

	/**
	 * Applies the edited and new work orders the client sends, then brings its lists in line with
	 * what the server assigns to this user: Update for missing or changed ones, Remove for those no
	 * longer its own. Header entries carry md5sum; bare ones (open on the device) are left alone.
	 */
	private Reply syncAll(Map<String, String> p, Element u) throws Exception {
		String user = u.getAttribute("Name");
		StringBuilder ops = new StringBuilder();
		StringBuilder failures = new StringBuilder();
		Set<String> done = new HashSet<>();
		Map<String, Element> headers = new LinkedHashMap<>();
		List<WorkOrder[]> applied = new ArrayList<>();
		for (Element w : children(WorkOrderStubServer.xml(p.get("XmlString")), "WorkOrder")) {
			if (children(w, null).isEmpty()) {
				headers.put(w.getAttribute("Code"), w);
				continue;
			}
			WorkOrder c = WorkOrder.read(w);
			boolean isNew = c.code.startsWith("NewWO");
			WorkOrder s = null;
			for (WorkOrder x : mStore.workOrders.values())
				if (isNew ? !c.guid.isEmpty() && c.guid.equals(x.guid) : x.code.equals(c.code))
					s = x;
			done.add(c.code);
			if (s == null && !isNew) {
				op(ops, "Remove", c.code, null, "<WorkOrder IsAssigned=\"" + esc(c.isAssigned) + "\"><WorkOrderCode>" + esc(c.code) + "</WorkOrderCode></WorkOrder>");
				continue;
			}
			Map<String, String> errors = validate(c, isNew ? c.fields.keySet() : c.edited);
			if (!errors.isEmpty()) {
				Map<String, String> orig = new HashMap<>();
				for (String f : c.edited)
					orig.put(f, s == null ? "" : s.field(f));
				op(ops, "Update", c.code, null, c.toXml(c.isAssigned.equalsIgnoreCase("Yes"), orig, errors, "Failure"));
				failures.append("Work order ").append(c.code).append(": ").append(String.join(" ", errors.values())).append('\n');
				continue;
			}
			if (s == null) {
				s = new WorkOrder();
				s.code = mStore.nextCode();
				s.guid = c.guid;
				s.fields.putAll(c.fields);
				if (s.field("CallDate").isEmpty())
					s.fields.put("CallDate", Store.now("MM/dd/yyyy hh:mm aa"));
				mStore.workOrders.put(s.code, s);
			}
			apply(c, s, user);
			done.add(s.code);
			applied.add(new WorkOrder[] {c, s});
		}

		Map<String, Boolean> mine = assignedTo(u, Integer.parseInt(p.getOrDefault("displayCount", "0").trim()));
		for (WorkOrder[] a : applied) {
			WorkOrder c = a[0], s = a[1];
			boolean isNew = c.code.startsWith("NewWO");
			if (s.completed)
				op(ops, "Complete", c.code, isNew ? c.code : null, s.toXml(user.equalsIgnoreCase(s.assignedTo), null, Map.of(), "OK"));
			else {
				if (isNew)
					op(ops, "New", c.code, s.code, s.toXml(c.isAssigned.equalsIgnoreCase("Yes"), null, Map.of(), "OK"));
				if (mine.containsKey(s.code))
					op(ops, "Update", s.code, null, s.toXml(mine.get(s.code), null, Map.of(), "OK"));
				else if (!isNew)
					op(ops, "Remove", s.code, null, s.toXml(false, null, Map.of(), "OK"));
			}
		}
		for (Map.Entry<String, Element> h : headers.entrySet()) {
			String code = h.getKey();
			Element w = h.getValue();
			if (done.contains(code) || !w.hasAttribute("md5sum"))
				continue;
			if (!mine.containsKey(code))
				op(ops, "Remove", code, null, "<WorkOrder IsAssigned=\"" + esc(w.getAttribute("IsAssigned")) + "\"><WorkOrderCode>" + esc(code) + "</WorkOrderCode></WorkOrder>");
			else {
				String xml = mStore.workOrders.get(code).toXml(mine.get(code), null, Map.of(), "OK");
				if (!xml.contains("md5sum=\"" + w.getAttribute("md5sum") + "\"") || mine.get(code) != w.getAttribute("IsAssigned").equalsIgnoreCase("Yes"))
					op(ops, "Update", code, null, xml);
			}
		}
		for (Map.Entry<String, Boolean> m : mine.entrySet())
			if (!done.contains(m.getKey()) && !headers.containsKey(m.getKey()))
				op(ops, "Update", m.getKey(), null, mStore.workOrders.get(m.getKey()).toXml(m.getValue(), null, Map.of(), "OK"));

		Reply r = new Reply();
		if (failures.length() > 0) {
			r.code = 300;
			r.message = failures.toString().trim();
		}
		r.body = "<Operations>\n" + ops + "</Operations>\n";
		return r;
	}

	/** Open work orders of the user (true) and, if the user may view them, unassigned ones (false, at most displayCount). */
	private Map<String, Boolean> assignedTo(Element u, int displayCount) {
		Map<String, Boolean> mine = new LinkedHashMap<>();
		int unassigned = 0;
		boolean viewUnassigned = mStore.setting(u, "ViewUnassigned").equalsIgnoreCase("Yes");
		for (WorkOrder wo : mStore.workOrders.values()) {
			if (wo.completed)
				continue;
			if (wo.assignedTo.equalsIgnoreCase(u.getAttribute("Name")))
				mine.put(wo.code, true);
			else if (wo.assignedTo.isEmpty() && viewUnassigned && (displayCount <= 0 || unassigned++ < displayCount))
				mine.put(wo.code, false);
		}
		return mine;
	}

	/** Field errors (SyncResultMessage element name to message) for values not in the setup lists. */
	private Map<String, String> validate(WorkOrder c, Set<String> fields) {
		Map<String, String> errors = new LinkedHashMap<>();
		Element root = mStore.root;
		check(errors, c, fields, "PropertyCode", children(root, "Property"), "Code");
		Element property = mStore.find("Property", "Code", c.field("PropertyCode"));
		if (property != null)
			check(errors, c, fields, "Unit", children(property, "Unit"), "Code");
		check(errors, c, fields, "Priority", children(root, "Priority"), "Name");
		check(errors, c, fields, "Category", children(root, "Category"), "Name");
		Element category = mStore.find("Category", "Name", c.field("Category"));
		if (category != null)
			check(errors, c, fields, "SubCategory", children(category, "SubCategory"), "Name");
		check(errors, c, fields, "Status", children(root, "Status"), "Name");
		return errors;
	}

	private static void check(Map<String, String> errors, WorkOrder c, Set<String> fields, String field, List<Element> allowed, String attribute) {
		String v = c.field(field);
		if (!fields.contains(field) || v.isEmpty())
			return;
		for (Element e : allowed)
			if (e.getAttribute(attribute).equals(v))
				return;
		errors.put(field + "Err", "Unknown " + field + " '" + v + "'.");
	}

	/** Applies what the client changed (c) to the work order the server holds (s). */
	private void apply(WorkOrder c, WorkOrder s, String user) {
		for (String f : c.edited)
			s.fields.put(f, c.field(f));
		Element property = mStore.find("Property", "Code", s.field("PropertyCode"));
		if (c.edited.contains("Unit") && property != null)
			for (Element unit : children(property, "Unit"))
				if (unit.getAttribute("Code").equals(s.field("Unit"))) {
					// the service fills the address of the unit it stores: "street, city"
					String[] address = unit.getAttribute("Address").split(", ");
					s.fields.put("Address1", address[0]);
					s.fields.put("City", address[address.length - 1]);
				}
		for (String f : new String[] {"PriorityNotes", "GMTStatus", "GMTCreated"})
			if (!c.field(f).isEmpty())
				s.fields.put(f, c.field(f));
		if (c.isAssigned.equalsIgnoreCase("Yes") && s.assignedTo.isEmpty())
			s.assignedTo = user;
		mergeLines(s.items, c.items, "ID", ITEM_FIELDS, s, user);
		mergeLines(s.timeLogs, c.timeLogs, "WODetailId", LABOR_FIELDS, s, user);
		for (Map<String, String> t : c.subTasks)
			for (Map<String, String> x : s.subTasks)
				if ("Yes".equalsIgnoreCase(t.get("IsUpdated")) && x.get("SubTaskWOId").equals(t.get("SubTaskWOId")))
					for (String f : new String[] {"SubTaskTechNotes", "SubTaskStatus", "SubTaskGMTStatus"})
						x.put(f, t.getOrDefault(f, ""));
		for (Map<String, String> sc : c.statusChanges)
			if (!s.statusChanges.contains(sc))
				s.statusChanges.add(sc);
		if (s.signature == null && c.signature != null) {
			s.signature = new HashMap<>(c.signature);
			s.signature.put("ID", "");
		}
		if (c.completed || s.field("Status").equals("Work Completed")) {
			s.completed = true;
			String date = c.field("CompletedDate").trim();
			s.fields.put("CompletedDate", date.length() >= 10 ? date.substring(0, 10) : Store.now("MM/dd/yyyy"));
		}
	}

	/**
	 * Material or labor lines: a negative id (or an unknown GUID) is a new line and gets a server
	 * id, IsDeleted removes, IsUpdated overwrites. A pick-up time log assigns the work order to
	 * the user and is not kept as labor.
	 */
	private void mergeLines(List<Map<String, String>> stored, List<Map<String, String>> sent, String idKey, String[] fields, WorkOrder s, String user) {
		for (Map<String, String> m : sent) {
			if ("Yes".equalsIgnoreCase(m.get("IsPickUp"))) {
				if (s.assignedTo.isEmpty())
					s.assignedTo = user;
				continue;
			}
			Map<String, String> target = null;
			for (Map<String, String> x : stored)
				if (x.get(idKey).equals(m.get(idKey)) || (m.containsKey("GUID") && m.get("GUID").equals(x.get("GUID"))))
					target = x;
			if ("Yes".equalsIgnoreCase(m.get("IsDeleted"))) {
				stored.remove(target);
				continue;
			}
			if (target == null) {
				if (Store.number(m.get(idKey)) >= 0)
					continue;
				target = new HashMap<>();
				target.put(idKey, Long.toString(mStore.nextId()));
				if (m.containsKey("GUID"))
					target.put("GUID", m.get("GUID"));
				stored.add(target);
			} else if (!"Yes".equalsIgnoreCase(m.get("IsUpdated")))
				continue;
			for (String f : fields)
				for (Map.Entry<String, String> e : m.entrySet())
					if (e.getKey().equals(f) || e.getKey().startsWith(f + "@"))
						target.put(e.getKey(), e.getValue());
		}
	}

	private static void op(StringBuilder b, String type, String id, String newId, String workOrder) {
		b.append("<Operation>");
		el(b, "OperationType", type);
		el(b, "WorkOrderID", id);
		if (newId != null)
			el(b, "NewWorkOrderID", newId);
		b.append(workOrder).append("</Operation>\n");
	}

	// ---- uploads and device data ----

	/** An image or voice file for a work order: form fields plus Image = Base64 of the file. */
	private Reply uploadAttachment(Map<String, String> p) {
		WorkOrder wo = workOrder(p.get("WOID"), 300);
		wo.files.put(p.get("FileName") + "." + p.get("FileExtension"), Store.decode(p.getOrDefault("Image", "")));
		return new Reply();
	}

	private Reply uploadSignature(Map<String, String> p) {
		WorkOrder wo = workOrder(p.get("WOID"), 300);
		String id = Long.toString(mStore.nextId());
		wo.signatures.put(id, Store.decode(p.getOrDefault("Image", "")));
		wo.signature = new HashMap<>();
		wo.signature.put("ID", id);
		wo.signature.put("SignerName", p.getOrDefault("SignerName", ""));
		wo.signature.put("DateSigned", p.getOrDefault("DateSigned", ""));
		return new Reply();
	}

	/** A device position, or with AssetId the position of that asset. */
	private Reply gpsLocation(Map<String, String> p, Element u) throws Exception {
		for (Element l : children(WorkOrderStubServer.xml(p.get("XmlString")), "Location")) {
			String lat = text(l, "Latitude"), lng = text(l, "Longitude"), alt = text(l, "Altitude");
			if (!text(l, "AssetId").isEmpty()) {
				Element a = mStore.find("Asset", "Id", text(l, "AssetId"));
				if (a == null)
					throw new Fail(400, "Unknown asset " + text(l, "AssetId") + ".");
				a.setAttribute("Latitude", lat);
				a.setAttribute("Longitude", lng);
				a.setAttribute("Altitude", alt);
			} else
				mStore.gps.computeIfAbsent(u.getAttribute("Name"), k -> new ArrayList<>()).add(lat + "," + lng + "," + alt + "," + text(l, "Timestamp"));
		}
		return new Reply();
	}

	private Reply firebaseUserToken(Map<String, String> p, Element u) {
		List<String> tokens = mStore.pushTokens.computeIfAbsent(u.getAttribute("Name"), k -> new ArrayList<>());
		if (!p.getOrDefault("Token", "").isEmpty() && !tokens.contains(p.get("Token")))
			tokens.add(p.get("Token"));
		return new Reply();
	}

	// ---- work-order helpers ----

	private Reply template(Map<String, String> p) {
		Element t = found(mStore.find("Template", "Code", p.getOrDefault("templatecode", "")), "Unknown template " + p.get("templatecode") + ".");
		StringBuilder b = new StringBuilder("<WorkOrder>");
		for (String f : new String[] {"PropertyCode", "Asset", "Category", "SubCategory", "Priority", "BriefDesc", "ProblemDesc"})
			el(b, f, t.getAttribute(f));
		for (Element i : children(t, "Item")) {
			Element it = mStore.find("ItemType", "Code", i.getAttribute("ItemType"));
			b.append("<Item>");
			el(b, "ItemTypeCode", i.getAttribute("ItemType"));
			el(b, "InvLocationCode", i.getAttribute("Location"));
			el(b, "ItemTypeDesc", it == null ? "" : it.getAttribute("Description"));
			el(b, "Quantity", Double.toString(Store.number(i.getAttribute("Quantity"))));
			b.append("</Item>\n");
		}
		if (yesNo(t, "PickUp").equals("Yes"))
			b.append("<TimeLog IsPickUp=\"Yes\"/>");
		return reply(b.append("</WorkOrder>\n"));
	}

	private Reply tenants(Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		Element unit = unit(p.get("propertyCode"), p.get("unitCode"));
		if (unit != null)
			for (Element t : children(unit, "Tenant")) {
				b.append("<Tenant>");
				el(b, "TenantCode", t.getAttribute("Code"));
				el(b, "TenantName", t.getAttribute("Name"));
				b.append("</Tenant>\n");
			}
		return reply(b);
	}

	/** The value list of a user-defined field whose list the client fetches (RequiresWS). */
	private Reply userDefined(Map<String, String> p) {
		Element d = found(mStore.find("UserDefined", "Index", p.getOrDefault("index", "").trim()), "Unknown user-defined field " + p.get("index") + ".");
		StringBuilder b = new StringBuilder();
		for (Element v : children(d, "Value"))
			el(b, "Value", v.getTextContent());
		return reply(b);
	}

	/** Units or buildings of a property with their addresses. */
	private Reply addresses(Map<String, String> p, String tag) {
		Element pr = found(mStore.find("Property", "Code", p.getOrDefault("property", "")), "Unknown property " + p.get("property") + ".");
		StringBuilder b = new StringBuilder();
		for (Element x : children(pr, tag))
			b.append('<').append(tag).append(" code=\"").append(esc(x.getAttribute("Code"))).append("\" address=\"").append(esc(x.getAttribute("Address"))).append("\"/>\n");
		return reply(b);
	}

	private Reply customTableFetch(Map<String, String> p) {
		WorkOrder wo = workOrder(p.get("WOID"), 400);
		Element t = found(mStore.find("CustomTable", "Name", p.getOrDefault("TableName", "")), "Unknown table " + p.get("TableName") + ".");
		Map<String, String> values = wo.customTables.getOrDefault(t.getAttribute("Name"), Map.of());
		StringBuilder b = new StringBuilder();
		for (Element c : children(t, "Column")) {
			b.append("<Column ColumnName=\"").append(esc(c.getAttribute("Name"))).append("\" ColumnCaption=\"").append(esc(c.getAttribute("Caption")));
			for (String a : new String[] {"Type", "Size", "ListOptions", "DisplayOrder", "DisplayType", "NumberScale"})
				b.append("\" ").append(a).append("=\"").append(esc(c.getAttribute(a)));
			b.append("\" Required=\"").append(yesNo(c, "Required")).append("\" ReadOnly=\"").append(yesNo(c, "ReadOnly")).append("\">")
				.append(esc(values.getOrDefault(c.getAttribute("Name"), ""))).append("</Column>\n");
		}
		return reply(b);
	}

	/** Saves the work order's row of a custom table; unknown columns and empty required ones are refused. */
	private Reply customTablePost(Map<String, String> p) throws Exception {
		WorkOrder wo = workOrder(p.get("WOID"), 400);
		Element t = found(mStore.find("CustomTable", "Name", p.getOrDefault("TableName", "")), "Unknown table " + p.get("TableName") + ".");
		if (!yesNo(t, "ReadWrite").equals("Yes"))
			throw new Fail(400, "Table " + t.getAttribute("Caption") + " is read-only.");
		Map<String, String> row = new HashMap<>(wo.customTables.getOrDefault(t.getAttribute("Name"), Map.of()));
		for (Element c : children(WorkOrderStubServer.xml(p.get("XmlString")), "Column")) {
			Element col = null;
			for (Element x : children(t, "Column"))
				if (x.getAttribute("Name").equals(c.getAttribute("ColumnName")))
					col = x;
			found(col, "Unknown column " + c.getAttribute("ColumnName") + ".");
			if (!yesNo(col, "ReadOnly").equals("Yes"))
				row.put(col.getAttribute("Name"), c.getTextContent());
		}
		for (Element x : children(t, "Column"))
			if (yesNo(x, "Required").equals("Yes") && row.getOrDefault(x.getAttribute("Name"), "").trim().isEmpty())
				throw new Fail(400, x.getAttribute("Caption") + " is required.");
		wo.customTables.put(t.getAttribute("Name"), row);
		return new Reply();
	}

	/** Records the technician's en-route notice (ETA and callback number) against the work order. */
	private Reply enRoute(Map<String, String> p) {
		WorkOrder wo = workOrder(p.get("WorkOrderId"), 400);
		if (p.getOrDefault("CallbackNumber", "").replaceAll("[^0-9]", "").length() < 10)
			throw new Fail(400, "Callback number needs at least 10 digits.");
		wo.enRoute.add(p.getOrDefault("TechName", "") + " en route, ETA " + p.getOrDefault("ETA", "") + ", callback " + p.get("CallbackNumber"));
		return new Reply();
	}

	// ---- assets ----

	private Reply assetList(Map<String, String> p) {
		List<Element> assets = new ArrayList<>();
		for (Element a : children(mStore.root, "Asset"))
			if (p.containsKey("assetTag") ? a.getAttribute("Tag").equalsIgnoreCase(p.get("assetTag"))
					: p.containsKey("assetCode") ? a.getAttribute("Code").equalsIgnoreCase(p.get("assetCode")) : a.getAttribute("Property").equals(p.get("property")))
				assets.add(a);
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Map<String, List<Element>>> pr : group(assets).entrySet()) {
			b.append("<Assets property=\"").append(esc(pr.getKey())).append("\">");
			for (Map.Entry<String, List<Element>> un : pr.getValue().entrySet()) {
				b.append("<Unit sCode=\"").append(esc(un.getKey())).append("\">\n");
				for (Element a : un.getValue()) {
					b.append("<Asset Id=\"").append(a.getAttribute("Id")).append("\" sCode=\"").append(esc(a.getAttribute("Code")))
						.append("\" Name=\"").append(esc(a.getAttribute("Name"))).append("\">");
					el(b, "PpmItemId", a.getAttribute("PpmItemId"));
					el(b, "LastMeterCount", a.getAttribute("MeterCount").isEmpty() ? "0" : a.getAttribute("MeterCount"));
					el(b, "LastMeterDate", a.getAttribute("MeterDate"));
					for (String f : new String[] {"Latitude", "Longitude", "Altitude", "Tag", "ItemType", "InventoryLocation", "TrackingId"})
						el(b, f, a.getAttribute(f));
					List<Element> info = children(a, "AssetInfo");
					// All sixteen info slots are sent; the asset's own labels fill the first ones.
					for (int i = 0; i < 16; i++) {
						el(b, "AssetInfoLabel" + (i + 1), i < info.size() ? info.get(i).getAttribute("Label") : "");
						el(b, "AssetInfo" + (i + 1), i < info.size() ? info.get(i).getTextContent() : "");
					}
					for (Element v : children(a, "Value"))
						b.append("<Value Name=\"").append(esc(v.getAttribute("Name"))).append("\" Type=\"").append(v.getAttribute("Type")).append("\">")
							.append(esc(v.getTextContent())).append("</Value>\n");
					for (Element f : children(a, "Attachment"))
						el(b, "Attachment", f.getAttribute("Name"));
					b.append("</Asset>\n");
				}
				b.append("</Unit>\n");
			}
			b.append("</Assets>\n");
		}
		return reply(b);
	}

	/** Records from the work orders of the given assets, or of a property and unit. */
	private Reply maintenanceHistory(Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		if (!p.getOrDefault("assetIds", "").isEmpty()) {
			for (String id : p.get("assetIds").split(",")) {
				Element a = mStore.find("Asset", "Id", id.trim());
				if (a != null)
					for (WorkOrder wo : mStore.workOrders.values())
						if (wo.field("Asset").equals(a.getAttribute("Code")))
							history(b, wo, a.getAttribute("Id"));
			}
		} else {
			for (WorkOrder wo : mStore.workOrders.values())
				if (wo.field("PropertyCode").equals(p.get("property")) && wo.field("Unit").equals(p.get("unit"))) {
					Element a = mStore.find("Asset", "Code", wo.field("Asset"));
					history(b, wo, a == null ? "0" : a.getAttribute("Id"));
				}
		}
		return reply(b);
	}

	private void history(StringBuilder b, WorkOrder wo, String assetId) {
		Element unit = unit(wo.field("PropertyCode"), wo.field("Unit"));
		b.append("<MaintenanceHistory>");
		el(b, "AssetId", assetId);
		el(b, "UnitId", unit == null || unit.getAttribute("Id").isEmpty() ? "0" : unit.getAttribute("Id"));
		el(b, "RecordId", wo.code);
		el(b, "Code", wo.code);
		el(b, "Type", "0");
		el(b, "TypeName", "Work Order");
		el(b, "Description", wo.field("BriefDesc"));
		el(b, "CreatedDate", seconds(wo.field("CallDate")));
		String[] values = {"Completed Date", seconds(wo.completed ? wo.field("CompletedDate") : ""), "Status", wo.field("Status"), "Priority", wo.field("Priority"),
			"Category", wo.field("Category"), "Subcategory", wo.field("SubCategory"), "Tech Notes", wo.field("TechnicianNotes"),
			"Access Notes", wo.field("AccessNotes"), "Problem Desc", wo.field("ProblemDesc"), "Scheduled Date", seconds(wo.field("ScheduleDate"))};
		for (int i = 0; i < values.length; i += 2)
			if (!values[i + 1].isEmpty())
				b.append("<Value Name=\"").append(values[i]).append("\" Type=\"").append(values[i].endsWith("Date") ? 1 : 0).append("\">")
					.append(esc(values[i + 1])).append("</Value>");
		b.append("</MaintenanceHistory>\n");
	}

	private Reply updateMeterCount(Map<String, String> p) {
		Element a = found(mStore.find("Asset", "PpmItemId", p.getOrDefault("ppmItemId", "")), "Unknown meter " + p.get("ppmItemId") + ".");
		try {
			Integer.parseInt(p.getOrDefault("meterCount", ""));
		} catch (NumberFormatException e) {
			throw new Fail(400, "Invalid meter count " + p.get("meterCount") + ".");
		}
		a.setAttribute("MeterCount", p.get("meterCount"));
		a.setAttribute("MeterDate", p.getOrDefault("meterCountDate", ""));
		return new Reply();
	}

	/** Assets that have a position, by property and unit. */
	private Reply assetLocations() {
		List<Element> assets = new ArrayList<>();
		for (Element a : children(mStore.root, "Asset"))
			if (!a.getAttribute("Latitude").isEmpty() && !a.getAttribute("Longitude").isEmpty())
				assets.add(a);
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Map<String, List<Element>>> pr : group(assets).entrySet()) {
			b.append("<Property sCode=\"").append(esc(pr.getKey())).append("\">");
			for (Map.Entry<String, List<Element>> un : pr.getValue().entrySet()) {
				b.append("<Unit sCode=\"").append(esc(un.getKey())).append("\">");
				for (Element a : un.getValue())
					b.append("<Asset Id=\"").append(a.getAttribute("Id")).append("\" sCode=\"").append(esc(a.getAttribute("Code"))).append("\" Name=\"")
						.append(esc(a.getAttribute("Name"))).append("\" Lat=\"").append(a.getAttribute("Latitude")).append("\" Lng=\"").append(a.getAttribute("Longitude"))
						.append("\" Alt=\"").append(a.getAttribute("Altitude").isEmpty() ? "0" : a.getAttribute("Altitude")).append("\"/>");
				b.append("</Unit>");
			}
			b.append("</Property>\n");
		}
		return reply(b);
	}

	/** Gives an asset a new tag; a tag another asset has is refused. */
	private Reply updateAsset(Map<String, String> p) {
		Element a = found(mStore.find("Asset", "Id", p.getOrDefault("assetId", "")), "Unknown asset " + p.get("assetId") + ".");
		Element other = mStore.find("Asset", "Tag", p.getOrDefault("assetTag", ""));
		if (p.getOrDefault("assetTag", "").isEmpty() || (other != null && other != a))
			throw new Fail(400, "Tag " + p.get("assetTag") + " cannot be used.");
		a.setAttribute("Tag", p.get("assetTag"));
		return new Reply();
	}

	// ---- downloads ----

	/** A work order's file (RecordType 25) or an asset's attachment (28), as one Base64 line. */
	private Reply attachmentDL(Map<String, String> p) {
		String name = p.getOrDefault("Attachment", "");
		byte[] data = null;
		StringBuilder b = new StringBuilder();
		if ("28".equals(p.get("RecordType"))) {
			Element a = mStore.find("Asset", "Id", p.getOrDefault("Code", ""));
			for (Element f : a == null ? List.<Element>of() : children(a, "Attachment"))
				if (f.getAttribute("Name").equals(name))
					data = Store.decode(f.getTextContent());
		} else {
			data = workOrder(p.get("Code"), 400).files.get(name);
			el(b, "Type", name.toLowerCase().matches(".*\\.jpe?g") ? "Image" : "Audio");
		}
		found(data, "Attachment " + name + " not found.");
		b.append("<Attachment filename=\"").append(esc(name)).append("\">").append(Base64.getEncoder().encodeToString(data)).append("</Attachment>\n");
		return reply(b);
	}

	/** A work-order image scaled to at most 160 pixels (the image itself if it cannot be read). */
	private Reply thumbnail(Map<String, String> p) throws Exception {
		byte[] data = found(workOrder(p.get("Code"), 400).files.get(p.getOrDefault("Attachment", "")), "Attachment " + p.get("Attachment") + " not found.");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image != null) {
			double scale = Math.min(1.0, 160.0 / Math.max(image.getWidth(), image.getHeight()));
			BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			data = out.toByteArray();
		}
		StringBuilder b = new StringBuilder();
		el(b, "Thumbnail", Base64.getEncoder().encodeToString(data));
		return reply(b);
	}

	private Reply signatureDL(Map<String, String> p) {
		byte[] data = found(workOrder(p.get("WOCode"), 400).signatures.get(p.getOrDefault("Signature", "")), "Signature " + p.get("Signature") + " not found.");
		StringBuilder b = new StringBuilder();
		el(b, "Signature", Base64.getEncoder().encodeToString(data));
		return reply(b);
	}

	private Reply call(Map<String, String> p) {
		byte[] data = found(mStore.calls.get(p.getOrDefault("callLogId", "")), "Call " + p.get("callLogId") + " not found.");
		StringBuilder b = new StringBuilder();
		el(b, "Call", Base64.getEncoder().encodeToString(data));
		return reply(b);
	}

	// ---- inventory ----

	private Reply itemTypeUPC(Map<String, String> p) {
		Element it = found(mStore.itemTypeByUPC(p.getOrDefault("UPC", "")), "No item type has UPC " + p.get("UPC") + ".");
		StringBuilder b = new StringBuilder();
		el(b, "ItemTypeCode", it.getAttribute("Code"));
		el(b, "Description", it.getAttribute("Description"));
		return reply(b);
	}

	/** Tracking ids of an item type at a location. */
	private Reply trackingIds(Map<String, String> p) {
		Element it = found(mStore.find("ItemType", "Code", p.getOrDefault("itemType", "")), "Unknown item type " + p.get("itemType") + ".");
		StringBuilder b = new StringBuilder();
		el(b, "ItemType", it.getAttribute("Code"));
		for (Element t : children(it, "Tracked"))
			if (t.getAttribute("Location").equals(p.get("inventoryLocation")))
				el(b, "TrackingId", t.getAttribute("Id"));
		return reply(b);
	}

	/** Moves quantities (and tracked items) from one location to another. */
	private Reply transfer(Map<String, String> p) throws Exception {
		Element doc = WorkOrderStubServer.xml(p.get("XmlString"));
		if (!isPosted(text(doc, "GUID"))) {
			String from = location(text(doc, "FromLocation")), to = location(text(doc, "ToLocation"));
			List<Line> lines = lines(doc);
			for (boolean apply : new boolean[] {false, true})
				for (Line l : lines) {
					take(l, from, apply);
					put(l, to, apply);
				}
			posted(doc);
		}
		return idReply("TransferId", doc);
	}

	/** Receives purchase-order lines into a location. */
	private Reply receive(Map<String, String> p) throws Exception {
		Element doc = WorkOrderStubServer.xml(p.get("XmlString"));
		if (!isPosted(text(doc, "GUID"))) {
			found(mStore.find("PurchaseOrder", "Id", text(doc, "POId")), "Unknown purchase order " + text(doc, "POId") + ".");
			String to = location(text(doc, "InvLocation"));
			for (Line l : lines(doc)) {
				if (l.qty <= 0)
					throw new Fail(400, "Quantity of " + l.type.getAttribute("Code") + " must be above 0.");
				put(l, to, true);
			}
			posted(doc);
		}
		return idReply("ReceiveId", doc);
	}

	/** Checks stock out to a work order (positive quantity) or back in from it (negative). */
	private Reply checkInOut(Map<String, String> p) throws Exception {
		Element doc = WorkOrderStubServer.xml(p.get("XmlString"));
		if (!isPosted(text(doc, "GUID"))) {
			WorkOrder wo = workOrder(text(doc, "WOId"), 400);
			String loc = location(text(doc, "InvLocation"));
			List<Line> lines = lines(doc);
			for (boolean apply : new boolean[] {false, true})
				for (Line l : lines) {
					String code = l.type.getAttribute("Code");
					if (l.qty > 0) {
						take(l, loc, apply);
						if (apply)
							wo.issued.merge(code, l.qty, Double::sum);
					} else {
						if (wo.issued.getOrDefault(code, 0.0) < -l.qty)
							throw new Fail(400, "Only " + Store.decimal(wo.issued.getOrDefault(code, 0.0)) + " of " + code + " are checked out to work order " + wo.code + ".");
						l.qty = -l.qty;
						put(l, loc, apply);
						l.qty = -l.qty;
						if (apply)
							wo.issued.merge(code, l.qty, Double::sum);
					}
				}
			posted(doc);
		}
		return idReply("RecordId", doc);
	}

	/** A new (lot) item type, with its UPC and opening stock. */
	private Reply addItemType(Map<String, String> p) {
		String guid = p.getOrDefault("guid", ""), code = p.getOrDefault("code", "").trim(), upc = p.getOrDefault("upc", "").trim();
		if (!isPosted(guid)) {
			if (code.isEmpty() || mStore.find("ItemType", "Code", code) != null)
				throw new Fail(400, "Item type " + code + " already exists.");
			if (!upc.isEmpty() && mStore.itemTypeByUPC(upc) != null)
				throw new Fail(400, "UPC " + upc + " belongs to item type " + mStore.itemTypeByUPC(upc).getAttribute("Code") + ".");
			String loc = p.getOrDefault("invLocation", "").trim();
			double qty = Store.number(p.get("quantity"));
			if (!loc.isEmpty())
				location(loc);
			Element it = mStore.root.getOwnerDocument().createElement("ItemType");
			it.setAttribute("Code", code);
			it.setAttribute("Description", p.getOrDefault("description", ""));
			it.setAttribute("Type", "1");
			it.setAttribute("Make", p.getOrDefault("make", ""));
			it.setAttribute("Model", p.getOrDefault("model", ""));
			it.setAttribute("BillPrice", p.getOrDefault("billPrice", ""));
			it.setAttribute("CostPrice", p.getOrDefault("costPrice", ""));
			mStore.root.appendChild(it);
			if (!upc.isEmpty())
				addUPC(it, upc);
			if (!loc.isEmpty() && qty > 0)
				mStore.stock.merge(code + "\t" + loc, qty, Double::sum);
			mStore.setupStamp = Store.now("MM/dd/yyyy hh:mm:ss aa");
			mStore.posted.put(guid, mStore.nextId());
		}
		StringBuilder b = new StringBuilder();
		el(b, "RecordId", Long.toString(mStore.posted.get(guid)));
		return reply(b);
	}

	/** Adds a UPC to an item type; a UPC of another item type is refused. */
	private Reply addUPC(Map<String, String> p) {
		String guid = p.getOrDefault("guid", ""), upc = p.getOrDefault("upc", "").trim();
		if (!isPosted(guid)) {
			Element it = found(mStore.find("ItemType", "Code", p.getOrDefault("itemType", "")), "Unknown item type " + p.get("itemType") + ".");
			Element owner = mStore.itemTypeByUPC(upc);
			if (upc.isEmpty() || (owner != null && owner != it))
				throw new Fail(400, "UPC " + upc + " cannot be added" + (owner == null ? "." : ": it belongs to item type " + owner.getAttribute("Code") + "."));
			if (owner == null)
				addUPC(it, upc);
			mStore.posted.put(guid, mStore.nextId());
		}
		StringBuilder b = new StringBuilder();
		el(b, "RecordId", Long.toString(mStore.posted.get(guid)));
		return reply(b);
	}

	private void addUPC(Element itemType, String upc) {
		Element u = itemType.getOwnerDocument().createElement("UPC");
		u.setTextContent(upc);
		itemType.appendChild(u);
	}

	/** Open physical inventories at a location with their work lists. */
	private Reply physicalInventoryCodes(Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		for (Element pi : children(mStore.root, "PhysicalInventory"))
			if (pi.getAttribute("Location").equals(p.get("InvLocation"))) {
				b.append("<PhysicalInventory>");
				el(b, "InventoryLocation", pi.getAttribute("Location"));
				el(b, "PhysInvCode", pi.getAttribute("Code"));
				el(b, "PhysInvNotes", pi.getAttribute("Notes"));
				el(b, "DateInventoried", pi.getAttribute("Date"));
				b.append("<WorkLists>");
				for (Element wl : children(pi, "WorkList")) {
					b.append("<WorkList>");
					el(b, "WorkListCode", wl.getAttribute("Code"));
					b.append("</WorkList>");
				}
				b.append("</WorkLists></PhysicalInventory>\n");
			}
		return reply(b);
	}

	/** The lines of a work list, with the counted and the system quantity. */
	private Reply physicalInventoryDetails(Map<String, String> p) {
		Element pi = physicalInventory(p.get("InvLocation"), p.get("PhysicalInventory"));
		Element wl = workList(pi, p.get("WorkList"));
		StringBuilder b = new StringBuilder();
		el(b, "InventoryLocation", pi.getAttribute("Location"));
		el(b, "Code", pi.getAttribute("Code"));
		el(b, "Notes", pi.getAttribute("Notes"));
		el(b, "DateInventoried", pi.getAttribute("Date"));
		el(b, "WorkList", wl.getAttribute("Code"));
		for (Element line : children(wl, "Line")) {
			Element it = mStore.find("ItemType", "Code", line.getAttribute("ItemType"));
			b.append("<ItemType>");
			el(b, "ServerId", line.getAttribute("Id"));
			el(b, "ItemTypeCode", it.getAttribute("Code"));
			el(b, "ItemTypeDescription", it.getAttribute("Description"));
			el(b, "AisleBin", it.getAttribute("AisleBin"));
			el(b, "Category", it.getAttribute("Category"));
			// -1: not counted yet (the client's own mark for an empty count).
			el(b, "Quantity", line.hasAttribute("Counted") ? line.getAttribute("Counted") : "-1.0");
			el(b, "SystemQuantity", Double.toString(mStore.stock(it.getAttribute("Code"), pi.getAttribute("Location"))));
			el(b, "TrackingType", it.getAttribute("Type"));
			el(b, "Make", it.getAttribute("Make"));
			el(b, "Model", it.getAttribute("Model"));
			el(b, "DetailNotes", line.getAttribute("Notes"));
			b.append("<UPCs>");
			for (Element u : children(it, "UPC"))
				el(b, "UPC", u.getTextContent());
			b.append("</UPCs></ItemType>\n");
		}
		return reply(b);
	}

	/** Stores the counts of a work list (each count becomes the on-hand stock) and its signers. */
	private Reply physicalInventoryUpdate(Map<String, String> p) throws Exception {
		Element doc = WorkOrderStubServer.xml(p.get("XmlString"));
		if (!isPosted(text(doc, "GUID"))) {
			Element pi = physicalInventory(text(doc, "InvLocation"), text(doc, "Code"));
			Element wl = workList(pi, text(doc, "WorkList"));
			Map<Element, Element> counts = new LinkedHashMap<>();
			for (Element x : children(found(first(doc, "ItemTypes"), "No lines."), "ItemType"))
				counts.put(found(find(wl, "Line", "Id", text(x, "ServerId")), "Unknown work-list line " + text(x, "ServerId") + "."), x);
			for (Map.Entry<Element, Element> c : counts.entrySet()) {
				double qty = Store.number(text(c.getValue(), "Quantity"));
				c.getKey().setAttribute("Notes", text(c.getValue(), "DetailNotes"));
				// A line left uncounted comes as -1 and changes nothing.
				if (qty < 0)
					continue;
				c.getKey().setAttribute("Counted", Double.toString(qty));
				mStore.stock.put(c.getKey().getAttribute("ItemType") + "\t" + pi.getAttribute("Location"), qty);
			}
			for (int i = 1; i <= 3; i++)
				for (String f : new String[] {"Signer" + i + "Name", "Signature" + i + "Date", "Signature" + i})
					wl.setAttribute(f, text(doc, f));
			posted(doc);
		}
		return idReply("RecordId", doc);
	}

	/** One ItemType line of an inventory post. */
	private static class Line {
		Element type;
		double qty;
		final List<String> trackingIds = new ArrayList<>();
		final List<String> serials = new ArrayList<>();
	}

	/** The ItemType lines of an inventory post, found by code or else by UPC; unknown items are refused. */
	private List<Line> lines(Element doc) {
		List<Line> lines = new ArrayList<>();
		for (Element x : children(found(first(doc, "ItemTypes"), "No item types."), "ItemType")) {
			Line l = new Line();
			l.type = mStore.find("ItemType", "Code", text(x, "Code"));
			if (l.type == null && !text(x, "UPC").isEmpty())
				l.type = mStore.itemTypeByUPC(text(x, "UPC"));
			found(l.type, "Unknown item type " + (text(x, "Code").isEmpty() ? text(x, "UPC") : text(x, "Code")) + ".");
			l.qty = Store.number(text(x, "Quantity"));
			for (Element t : children(x, "TrackingInfos").isEmpty() ? List.<Element>of() : children(first(x, "TrackingInfos"), "TrackingInfo")) {
				l.trackingIds.add(text(t, "TrackingId"));
				l.serials.add(text(t, "SerialNumber"));
			}
			lines.add(l);
		}
		return lines;
	}

	/** Takes a line out of a location; refuses short stock and tracked items that are not there. */
	private void take(Line l, String loc, boolean apply) {
		String code = l.type.getAttribute("Code");
		if (l.type.getAttribute("Type").equals("0"))
			return;
		double have = mStore.stock(code, loc);
		if (have < l.qty)
			throw new Fail(400, "Only " + Store.decimal(have) + " of " + code + " at " + loc + ".");
		for (String id : l.trackingIds)
			if (!found(find(l.type, "Tracked", "Id", id), "Unknown tracking id " + id + ".").getAttribute("Location").equals(loc))
				throw new Fail(400, "Tracking id " + id + " is not at " + loc + ".");
		if (apply) {
			mStore.stock.put(code + "\t" + loc, have - l.qty);
			for (String id : l.trackingIds)
				find(l.type, "Tracked", "Id", id).setAttribute("Location", "");
		}
	}

	/** Puts a line into a location; tracked items (new ones too) are now there, and so are their assets. */
	private void put(Line l, String loc, boolean apply) {
		if (!apply || l.type.getAttribute("Type").equals("0"))
			return;
		mStore.stock.merge(l.type.getAttribute("Code") + "\t" + loc, l.qty, Double::sum);
		for (int i = 0; i < l.trackingIds.size(); i++) {
			Element t = find(l.type, "Tracked", "Id", l.trackingIds.get(i));
			if (t == null) {
				t = l.type.getOwnerDocument().createElement("Tracked");
				t.setAttribute("Id", l.trackingIds.get(i));
				t.setAttribute("Serial", l.serials.get(i));
				l.type.appendChild(t);
			}
			t.setAttribute("Location", loc);
			for (Element a : children(mStore.root, "Asset"))
				if (a.getAttribute("TrackingId").equals(l.trackingIds.get(i)))
					a.setAttribute("InventoryLocation", loc);
		}
	}

	private String location(String code) {
		return found(mStore.find("Location", "Code", code), "Unknown inventory location " + code + ".").getAttribute("Code");
	}

	private Element physicalInventory(String location, String code) {
		for (Element pi : children(mStore.root, "PhysicalInventory"))
			if (pi.getAttribute("Location").equals(location) && pi.getAttribute("Code").equals(code))
				return pi;
		throw new Fail(400, "Unknown physical inventory " + code + " at " + location + ".");
	}

	private Element workList(Element pi, String code) {
		return found(find(pi, "WorkList", "Code", code), "Unknown work list " + code + ".");
	}

	/** Whether a post with this GUID was applied already (a repeated post is answered, not applied again). */
	private boolean isPosted(String guid) {
		return !guid.isEmpty() && mStore.posted.containsKey(guid);
	}

	private void posted(Element doc) {
		mStore.posted.put(text(doc, "GUID"), mStore.nextId());
	}

	/** The answer to an inventory post: the id it was given (the same id when the GUID comes again). */
	private Reply idReply(String tag, Element doc) {
		StringBuilder b = new StringBuilder();
		el(b, tag, Long.toString(mStore.posted.get(text(doc, "GUID"))));
		return reply(b);
	}

	// ---- helpers ----

	private WorkOrder workOrder(String code, int errorCode) {
		WorkOrder wo = mStore.workOrders.get(code == null ? "" : code.trim());
		if (wo == null)
			throw new Fail(errorCode, "Work order " + code + " not found.");
		return wo;
	}

	private Element unit(String property, String unit) {
		Element pr = mStore.find("Property", "Code", property == null ? "" : property);
		return pr == null ? null : find(pr, "Unit", "Code", unit);
	}

	/** Assets by property, then by unit. */
	private static Map<String, Map<String, List<Element>>> group(List<Element> assets) {
		Map<String, Map<String, List<Element>>> m = new LinkedHashMap<>();
		for (Element a : assets)
			m.computeIfAbsent(a.getAttribute("Property"), k -> new LinkedHashMap<>()).computeIfAbsent(a.getAttribute("Unit"), k -> new ArrayList<>()).add(a);
		return m;
	}

	/** A date (MM/dd/yyyy, optionally with hh:mm aa) as MM/dd/yyyy hh:mm:ss aa; other text unchanged. */
	private static String seconds(String date) {
		for (String f : new String[] {"MM/dd/yyyy hh:mm aa", "MM/dd/yyyy"})
			try {
				return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).format(new SimpleDateFormat(f, Locale.US).parse(date));
			} catch (ParseException e) {
				// try the next form
			}
		return date;
	}

	private static Element find(Element parent, String tag, String attribute, String value) {
		for (Element e : children(parent, tag))
			if (e.getAttribute(attribute).equals(value))
				return e;
		return null;
	}

	/** The value, or a refusal (ErrorCode 400) with that message when it is null. */
	private static <T> T found(T value, String message) {
		if (value == null)
			throw new Fail(400, message);
		return value;
	}

	private static Reply reply(StringBuilder body) {
		Reply r = new Reply();
		r.body = body.toString();
		return r;
	}

	private static String yesNo(Element e, String attribute) {
		return e != null && e.getAttribute(attribute).equalsIgnoreCase("Yes") ? "Yes" : "No";
	}
}
