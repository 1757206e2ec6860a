// Stand-in for the app's work-order web service (a test and development server, not part of the app).
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's work-order web service. Takes the classic form (any path ending in
 * /pages/WOMobileWebService.aspx) and the cloud form (/.../api/workorder/mobile/<path> with a
 * Bearer token the sign-in stand-in issued), reads the form-encoded body, signs the user in and
 * hands the request to Requests, which answers from the Store. Starts the sign-in stand-in with it.
 */
public class WorkOrderStubServer {

	static final String VERSION = "6.0";
	/** Cloud paths of the request types, for bodies that carry no requestType. */
	private static final Map<String, String> PATHS = new HashMap<>();
	static {
		String[] p = {"login", "Login", "workorders/syncall", "WorkOrderSyncAll", "setup", "WorkOrderSetup",
			"workorders/attachment/add", "WorkOrderImages", "workorders/attachment/get", "WorkOrderAttachmentDL",
			"workorders/thumbnail/get", "WorkOrderImageThumbnail", "inventorycontrol/itemtype/get", "WorkOrderItemTypeUPC",
			"gps", "GPSLocation", "workorders/signature/add", "WorkOrderSignature", "workorders/signature/get", "WorkOrderSignatureDL",
			"fixedasset/list/get", "WorkOrderAssetList", "fixedasset/history/get", "WorkOrderMaintenanceHistory",
			"fixedasset/metercount/update", "WorkOrderUpdateMeterCount", "fixedasset/locations/get", "WorkOrderAssetLocations",
			"workorders/unitaddress/get", "WorkOrderUnitAddress", "fixedasset/tag/update", "WorkOrderUpdateAsset",
			"inventorycontrol/transfer", "InventoryControlTransfer", "inventorycontrol/receive", "PurchaseOrderReceive",
			"inventorycontrol/upc/add", "ItemTypeAddUPC", "inventorycontrol/itemtype/add", "ItemTypeAddNew",
			"inventorycontrol/checkout", "WorkOrderCheckInOut", "inventorycontrol/physicalinventory/codes/get", "PhysicalInventoryGetCodes",
			"inventorycontrol/physicalinventory/details/get", "PhysicalInventoryGetDetails",
			"inventorycontrol/physicalinventory/update", "PhysicalInventoryUpdateWorkList", "inventorycontrol/trackingids/get", "ItemTypeGetTrackingIds",
			"workorders/call/get", "CallCenterGetCall", "workorders/template/get", "WorkOrderTemplate", "workorders/tenants/get", "WorkOrderTenant",
			"workorders/userdefined/get", "WorkOrderUserDefined", "workorders/buildingaddress/get", "WorkOrderBuildingAddress",
			"workorders/customtabledata/get", "WorkOrderCustomTableDataFetch", "workorders/customtabledata/update", "WorkOrderCustomTableDataPost",
			"workorders/rcenroute", "RentCafeEnRoute", "workorders/firebaseusertoken", "FirebaseUserToken"};
		for (int i = 0; i < p.length; i += 2)
			PATHS.put(p[i], p[i + 1]);
	}

	private final HttpServer mServer;
	private final Store mStore;
	private final Requests mRequests;
	private final SignInStubServer mSignIn;

	/** A refused request: its ErrorCode and ErrorMessage. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** What a request answers: the envelope's code and message, root attributes and extra children. */
	static class Reply {
		int code;
		String message = "";
		String rootAttributes = "";
		String body = "";
		/** Answer with an empty body instead of an envelope. */
		boolean empty;
	}

	private WorkOrderStubServer(int port) throws Exception {
		mStore = new Store(new File(System.getProperty("stub.seed", "stubs/seed.xml")));
		mRequests = new Requests(mStore);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mSignIn = new SignInStubServer(mStore);
	}

	public static WorkOrderStubServer start(int port) throws Exception {
		return new WorkOrderStubServer(port);
	}

	public int getPort() { return mServer.getAddress().getPort(); }

	public void stop() {
		mServer.stop(0);
		mSignIn.stop();
	}

	public Store store() { return mStore; }

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
		WorkOrderStubServer s = start(port);
		System.out.println("Work-order stand-in server on http://127.0.0.1:" + s.getPort() + "/pages/WOMobileWebService.aspx");
		System.out.println("Sign-in stand-in through https.proxyHost=127.0.0.1 https.proxyPort=" + s.mSignIn.getTunnelPort());
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			int api = path.indexOf("/api/workorder/mobile/");
			if (api < 0 && !path.endsWith("/pages/WOMobileWebService.aspx")) {
				send(ex, 404, new byte[0]);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String cloudUser;
			synchronized (mStore) {
				cloudUser = auth == null || !auth.startsWith("Bearer ") ? null : mStore.tokens.get(auth.substring(7).trim());
			}
			if (api >= 0 && cloudUser == null) {
				System.out.println("(no bearer token the sign-in stand-in issued) -> HTTP 403");
				send(ex, 403, new byte[0]);
				return;
			}
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String type = p.containsKey("requestType") || api < 0 ? p.getOrDefault("requestType", "")
				: PATHS.getOrDefault(path.substring(api + "/api/workorder/mobile/".length()), "");
			Reply r;
			String user = p.getOrDefault("UserName", "");
			synchronized (mStore) {
				try {
					Element u = signIn(p, api < 0 ? null : cloudUser);
					user = u.getAttribute("Name");
					r = mRequests.dispatch(type, p, u);
				} catch (Fail f) {
					r = new Reply();
					r.code = f.code;
					r.message = f.getMessage();
				} catch (Exception e) {
					r = new Reply();
					r.code = 200;
					r.message = e.toString();
				}
			}
			System.out.println(type + " " + user + " " + (r.empty ? "0 (not modified)" : r.code));
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<WorkOrderWebServiceResponse" + r.rootAttributes + "><ErrorCode>" + r.code
				+ "</ErrorCode><ErrorMessage>" + Store.esc(r.message) + "</ErrorMessage><WebServiceVersion>" + mStore.webServiceVersion + "</WebServiceVersion>\n"
				+ r.body + "</WorkOrderWebServiceResponse>\n";
			send(ex, 200, r.empty ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, new byte[0]);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The signed-in user. Classic: UserName and Password (or the user's SSOToken, which an SSO
	 * database sends as the password) of a seeded user, on the seeded database. Cloud: the user
	 * the sign-in stand-in issued the bearer token to; no password.
	 */
	private Element signIn(Map<String, String> p, String cloudUser) {
		String name = p.getOrDefault("UserName", "");
		if (cloudUser != null) {
			Element u = mStore.user(cloudUser);
			if (u == null)
				throw new Fail(100, "Invalid Login");
			return u;
		}
		Element u = mStore.user(name);
		String password = p.getOrDefault("Password", "");
		if (u == null || !u.getAttribute("Password").equals(password) && !(u.hasAttribute("SSOToken") && u.getAttribute("SSOToken").equals(password)))
			throw new Fail(100, "Invalid Login");
		Element db = Store.first(mStore.root, "Database");
		if (!db.getAttribute("Server").equalsIgnoreCase(p.getOrDefault("DBServer", "")) || !db.getAttribute("Name").equalsIgnoreCase(p.getOrDefault("DBName", ""))
				|| !db.getAttribute("Platform").equalsIgnoreCase(p.getOrDefault("Platform", "")))
			throw new Fail(100, "Invalid Login: unknown database");
		return u;
	}

	static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	/** The root element of an XmlString, which is Base64 when it does not start with '<'. */
	static Element xml(String s) throws Exception {
		s = s == null ? "" : s.trim();
		byte[] b = s.startsWith("<") ? s.getBytes(StandardCharsets.UTF_8) : Store.decode(s);
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		db.setErrorHandler(new DefaultHandler());
		return db.parse(new ByteArrayInputStream(b)).getDocumentElement();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws Exception {
		send(ex, status, "text/xml", body);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
		ex.close();
	}
}
