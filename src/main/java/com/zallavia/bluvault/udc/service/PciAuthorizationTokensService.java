/*
 * Keeps users' Office 365 tokens in MongoDB and renews them through an OAuth refresh-token grant.
 * getPciAuthorizationTokensForUserId loads a user's stored tokens. getAccessTokenForOffice365
 * posts the refresh token and the client credentials to tokenUrl, pulls the tokens out of the JSON
 * answer with a regex, and writes them back. All four setters must be called before a renewal.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The Office 365 tokens of the users, renewed at Office 365's token endpoint.
 */
public class PciAuthorizationTokensService {

	private static Logger logger = LoggerFactory.getLogger(PciAuthorizationTokensService.class);
	/** a token of the endpoint's JSON answer */
	private static final Pattern TOKEN = Pattern.compile("\"(access_token|refresh_token)\"\\s*:\\s*\"([^\"]*)\"");

	private MongoTemplate mongoTemplate;
	/**
	 * These three values come in through the setters. The client id and secret travel in the POST
	 * body, not in the URL.
	 */
	private String tokenUrl;
	private String clientId;
	private String clientSecret;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/** @return the user's tokens, null when there are none */
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, String userId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userId").is(userId)),
				PciAuthorizationTokens.class);
	}

	/**
	 * Renews the access token with the user's refresh token and stores the new tokens.
	 *
	 * @return the new access token, "" when the endpoint refuses or does not answer
	 */
	public String getAccessTokenForOffice365(int cloudId, String cloudName, PciAuthorizationTokens tokens) {
		// Each value is URL-encoded so that characters such as & or = in a token cannot split the
		// form. URLEncoder.encode throws NullPointerException when the refresh token, clientId or
		// clientSecret is null.
		String body = "grant_type=refresh_token&refresh_token="
				+ URLEncoder.encode(tokens.getRefreshToken(), StandardCharsets.UTF_8) + "&client_id="
				+ URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret="
				+ URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the request and waits for the answer. Any status other than
			// 200, including other 2xx codes, counts as a refusal, and nothing is stored.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.debug("token endpoint answered " + status + " for " + tokens.getUserId());
				return "";
			}
			String json;
			try (InputStream in = connection.getInputStream()) {
				json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			String accessToken = "";
			Update update = new Update();
			Matcher matcher = TOKEN.matcher(json);
			// The regex reads only flat string fields named access_token or refresh_token, and a
			// later match of the same name overwrites an earlier one. When the answer carries no
			// refresh_token, the stored one stays as it is.
			while (matcher.find()) {
				if ("access_token".equals(matcher.group(1))) {
					accessToken = matcher.group(2);
					update.set("accessToken", accessToken);
				} else {
					update.set("refreshToken", matcher.group(2));
				}
			}
			// The update is skipped when no access token was found, so an answer holding only a
			// refresh_token changes nothing.
			if (!accessToken.isEmpty()) {
				mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userId").is(tokens.getUserId())), update,
						PciAuthorizationTokens.class);
			}
			return accessToken;
		} catch (IOException e) {
			// Network failures and a malformed tokenUrl end up here and return the same "" as a
			// refusal.
			logger.error("IOException : " + e.getMessage());
			return "";
		}
	}
}
