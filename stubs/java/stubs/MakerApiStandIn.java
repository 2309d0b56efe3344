// Stands in for the maker's licence/upgrade/statistics API: HTTPS on 127.0.0.1, answering upgrades
// from the release catalogue stubs/releases.properties and refusing every licence (403).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zallavia.paracloud.element.ClientUpgradeRequestElement;
import com.zallavia.paracloud.element.UpgradeRequestElement;
import com.zallavia.paracloud.util.JaxBSerializerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves under /api. Catalogue lines: {@code <productFamily>.<productMinorGroup>=<version>,<file>}.
 * Clients trust it through javax.net.ssl.trustStore = {@link #getTrustStore()} with
 * javax.net.ssl.trustStorePassword = changeit.
 */
public class MakerApiStandIn {

	private static final char[] PASSWORD = "changeit".toCharArray();

	/** The bodies POSTed to /api/statistic, in order of arrival. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	private final File keyDir;
	private final File catalogue;
	private final File releasesDir;
	private final HttpsServer server;

	public MakerApiStandIn(int port, File keyDir, File catalogue, File releasesDir) throws Exception {
		this.keyDir = keyDir;
		this.catalogue = catalogue;
		this.releasesDir = releasesDir;
		File keyFile = new File(keyDir, "standin.p12");
		if (!keyFile.exists()) {
			keyDir.mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-alias", "standin", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", keyFile.getPath(), "-storepass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance(keyFile, PASSWORD);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("standin", keys.getCertificate("standin"));
		try (OutputStream out = new FileOutputStream(getTrustStore())) {
			trust.store(out, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/", this::handle);
	}

	/** Starts on the port (0 = any) with keys in target/standin-keys and the catalogue in stubs/. */
	public static MakerApiStandIn start(int port) throws Exception {
		return new MakerApiStandIn(port, new File("target/standin-keys"), new File("stubs/releases.properties"),
				new File("stubs/releases")).start();
	}

	public MakerApiStandIn start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getTrustStore() {
		return new File(keyDir, "truststore.p12");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/api".length());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (post && path.equals("/upgrade/paracloud")) {
				UpgradeRequestElement asked = JaxBSerializerHelper.unmarshallUpgradeRequestElement(body);
				UpgradeRequestElement newer = asked == null ? null : newer(asked);
				send(exchange, asked == null ? 400 : newer == null ? 204 : 200,
						newer == null ? null : JaxBSerializerHelper.marshallUpgradeRequestElement(newer));
			} else if (post && path.equals("/upgrade/blusync")) {
				upgradeClients(exchange, body);
			} else if (post && path.equals("/statistic")) {
				received.add(body);
				System.out.println("statistic received: " + body);
				send(exchange, 200, null);
			} else if (post && path.equals("/license")) {
				send(exchange, 403, null);
			} else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/download/")) {
				File file = new File(releasesDir, path.substring("/download/".length()));
				if (!file.isFile()) {
					send(exchange, 404, null);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					Files.copy(file.toPath(), exchange.getResponseBody());
				}
			} else {
				send(exchange, 404, null);
			}
		} catch (RuntimeException e) {
			System.out.println("maker API stand-in: bad request " + e);
			send(exchange, 400, null);
		} finally {
			exchange.close();
		}
	}

	private void upgradeClients(HttpExchange exchange, String body) throws IOException {
		ClientUpgradeRequestElement asked = JaxBSerializerHelper.unMarshallClientUpgradeRequestElement(body);
		if (asked == null) {
			send(exchange, 400, null);
			return;
		}
		List<UpgradeRequestElement> newer = new ArrayList<>();
		if (asked.getUpgradeRequestElementList() != null) {
			for (UpgradeRequestElement element : asked.getUpgradeRequestElementList()) {
				UpgradeRequestElement release = newer(element);
				if (release != null) {
					newer.add(release);
				}
			}
		}
		ClientUpgradeRequestElement answer = new ClientUpgradeRequestElement();
		answer.setUpgradeRequestElementList(newer);
		send(exchange, newer.isEmpty() ? 204 : 200,
				newer.isEmpty() ? null : JaxBSerializerHelper.marshallClientUpgradeRequestElement(answer));
	}

	/** The catalogue's release for the asked product when its version is newer, else null. */
	private UpgradeRequestElement newer(UpgradeRequestElement asked) throws IOException {
		Properties releases = new Properties();
		try (Reader reader = Files.newBufferedReader(catalogue.toPath())) {
			releases.load(reader);
		}
		String entry = releases.getProperty(asked.getProductFamily() + "." + asked.getProductMinorGroup());
		if (entry == null) {
			return null;
		}
		String[] versionAndFile = entry.split(",", 2);
		if (compareVersions(versionAndFile[0], asked.getCurrentVersion()) <= 0) {
			return null;
		}
		UpgradeRequestElement release = new UpgradeRequestElement();
		release.setProductFamily(asked.getProductFamily());
		release.setProductMinorGroup(asked.getProductMinorGroup());
		release.setCurrentVersion(versionAndFile[0].trim());
		release.setDownloadLink("https://localhost:" + getPort() + "/api/download/" + versionAndFile[1].trim());
		return release;
	}

	/** Compares dotted numbers part by part; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] x = a == null ? new String[0] : a.trim().split("\\.");
		String[] y = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Integer.compare(part(x, i), part(y, i));
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		if (xml == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
