// Stand-in for the cloud sign-in service: its tenant lookup and its sign-in page (a test and development server, not part of the app).
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the cloud sign-in service, on the addresses the app names (seed.xml's
 * SignInService URL for the tenant lookup, each Tenant's CloudURL for its sign-in page):
 * GET /authapi/mobilepublic/cloudredirect?TenantId= answers the tenant's CloudURL as JSON;
 * /yAuth2/identity/connect/authorize asks for an account of that tenant with an HTTP Basic
 * challenge and redirects to redirect_uri with the tokens in the fragment. The access token is
 * kept in the Store, where the work-order stand-in takes it as that account's user.
 *
 * Reaching it: this JVM's https.proxyHost/https.proxyPort point at a tunnel here that answers
 * CONNECT for those hosts only and joins them to an HTTPS server on loopback, whose certificate
 * (made by the running JDK's keytool) this JVM's HttpsURLConnection trusts.
 */
public class SignInStubServer {

	private static String sHosts;
	private static SSLContext sContext;

	private final Store mStore;
	private final Element mService;
	private final HttpsServer mServer;
	private final ServerSocket mTunnel;
	private final TreeSet<String> mHosts = new TreeSet<>();

	SignInStubServer(Store store) throws Exception {
		mStore = store;
		mService = Store.first(store.root, "SignInService");
		mHosts.add(URI.create(mService.getAttribute("URL")).getHost());
		for (Element t : Store.children(mService, "Tenant"))
			mHosts.add(URI.create(t.getAttribute("CloudURL")).getHost());
		SSLContext context = context(String.join(",", mHosts));
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(context));
		mServer.createContext("/", this::handle);
		mServer.start();
		mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "sign-in tunnel");
		t.setDaemon(true);
		t.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(mTunnel.getLocalPort()));
	}

	int getTunnelPort() { return mTunnel.getLocalPort(); }

	void stop() {
		mServer.stop(0);
		try {
			mTunnel.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * A key and certificate for the hosts, made once per JVM by the running JDK's keytool, and a
	 * context that serves and trusts them (the JDK's own TLS, on every machine alike).
	 */
	private static synchronized SSLContext context(String hosts) throws Exception {
		if (hosts.equals(sHosts))
			return sContext;
		File store = File.createTempFile("sign-in-stand-in", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = "stand-in".toCharArray();
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
			"-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
			"-dname", "CN=sign-in stand-in", "-ext", "SAN=dns:" + hosts.replace(",", ",dns:"),
			"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass)).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(ks);
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		sHosts = hosts;
		sContext = c;
		return c;
	}

	/** The tunnel: CONNECT to one of the service's hosts is joined to the HTTPS server. */
	private void accept() {
		while (!mTunnel.isClosed()) {
			try {
				Socket client = mTunnel.accept();
				Thread t = new Thread(() -> tunnel(client), "sign-in tunnel");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void tunnel(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					return;
				head.append((char) b);
			}
			String[] line = head.toString().split("\r\n")[0].split(" ");
			String host = line.length > 1 ? line[1].replaceAll(":[0-9]+$", "") : "";
			if (!line[0].equals("CONNECT") || !mHosts.contains(host)) {
				System.out.println("sign-in tunnel: " + head.toString().split("\r\n")[0] + " -> 403");
				c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Thread back = new Thread(() -> pump(s, c), "sign-in tunnel");
				back.setDaemon(true);
				back.start();
				pump(c, s);
				back.join();
			}
		} catch (Exception ignored) {
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception ignored) {
		}
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = WorkOrderStubServer.form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
			Element cloud = tenant(null, String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":[0-9]+$", ""));
			if (path.equals("/authapi/mobilepublic/cloudredirect")) {
				Element t = tenant(q.getOrDefault("TenantId", ""), null);
				System.out.println("cloudredirect " + q.get("TenantId") + " -> " + (t == null ? 404 : 200));
				if (t == null)
					send(ex, 404, "text/plain", "Unknown tenant: " + q.get("TenantId"));
				else
					send(ex, 200, "application/json", "{\"CloudURL\":\"" + t.getAttribute("CloudURL") + "\"}");
			} else if (path.equals("/yAuth2/identity/connect/authorize") && cloud != null) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String[] user = auth == null || !auth.startsWith("Basic ") ? new String[0]
					: new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				Element account = null;
				for (Element a : Store.children(cloud, "Account"))
					if (user.length == 2 && a.getAttribute("Name").equalsIgnoreCase(user[0]) && a.getAttribute("Password").equals(user[1]))
						account = a;
				if (account == null) {
					System.out.println("authorize " + cloud.getAttribute("Id") + " -> 401");
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + cloud.getAttribute("Id") + "\"");
					send(ex, 401, "text/plain", "Sign in to " + cloud.getAttribute("Id"));
					return;
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				synchronized (mStore) {
					mStore.tokens.put(token, account.getAttribute("Name"));
				}
				System.out.println("authorize " + cloud.getAttribute("Id") + " " + account.getAttribute("Name") + " -> 302");
				ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#id_token=" + UUID.randomUUID().toString().replace("-", "")
					+ "&access_token=" + token + "&token_type=Bearer&expires_in=3600&state=" + q.get("state"));
				send(ex, 302, "text/plain", "");
			} else
				send(ex, 404, "text/plain", "");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "");
			} catch (Exception ignored) {
			}
		}
	}

	/** The tenant with that id, or (id null) the one whose cloud address is on that host. */
	private Element tenant(String id, String host) {
		for (Element t : Store.children(mService, "Tenant"))
			if (id != null ? t.getAttribute("Id").equalsIgnoreCase(id) : URI.create(t.getAttribute("CloudURL")).getHost().equalsIgnoreCase(host))
				return t;
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws Exception {
		WorkOrderStubServer.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
