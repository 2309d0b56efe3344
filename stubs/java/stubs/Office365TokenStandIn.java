// Stands in for Office 365's token endpoint (a sign-in service): a refresh token listed in
// stubs/office365-refresh-tokens.txt gets a new access token, any other request 400.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** POST http://127.0.0.1:port/token. */
public class Office365TokenStandIn {

	private final File refreshTokens;
	private final HttpServer server;

	public Office365TokenStandIn(int port, File refreshTokens) throws IOException {
		this.refreshTokens = refreshTokens;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", this::handle);
	}

	/** Starts on the port (0 = any) with the tokens of stubs/office365-refresh-tokens.txt. */
	public static Office365TokenStandIn start(int port) throws IOException {
		Office365TokenStandIn standIn = new Office365TokenStandIn(port, new File("stubs/office365-refresh-tokens.txt"));
		standIn.server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				if (nameAndValue.length == 2) {
					form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
							URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
				}
			}
			String refreshToken = form.get("refresh_token");
			// Only grant_type and refresh_token are checked, though the real Office 365 endpoint
			// also requires client_id; a grant echoes the refresh token beside a random UUID
			// access token and omits expires_in, which the real answer carries.
			boolean granted = "POST".equals(exchange.getRequestMethod())
					&& "/token".equals(exchange.getRequestURI().getPath())
					&& "refresh_token".equals(form.get("grant_type"))
					&& refreshToken != null && !refreshToken.isEmpty()
					&& Files.readAllLines(refreshTokens.toPath()).stream().map(String::trim).anyMatch(refreshToken::equals);
			String json = granted
					? "{\"access_token\":\"" + UUID.randomUUID() + "\",\"refresh_token\":\""
							+ refreshToken.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"token_type\":\"Bearer\"}"
					: "{\"error\":\"invalid_grant\"}";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(granted ? 200 : 400, bytes.length);
			exchange.getResponseBody().write(bytes);
		} finally {
			exchange.close();
		}
	}
}
