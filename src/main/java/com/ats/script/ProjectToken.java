package com.ats.script;

import com.ats.driver.AtsProxyRouting;
import com.ats.executor.drivers.engines.webservices.AtsWebService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An OAuth2 token of the project: an <code>oauth2</code> authentication of
 * <code>.atsProjectProperties</code> named by a web service's <code>tokenName</code>, fetched from
 * its access-token URL with its grant (client credentials or password).
 */
public class ProjectToken {

	private final AtsWebService.Auth auth;
	private String accessToken;

	public ProjectToken(AtsWebService.Auth auth) {
		this.auth = auth;
	}

	/** Asks the access-token URL for a token; the client id and secret go in a Basic header. */
	public void fetchAccessToken() throws Exception {
		if (auth.getAccessTokenUrl().isEmpty()) {
			throw new IOException("no accessTokenUrl");
		}
		// An empty grant type is sent as client_credentials. Every value is URL-encoded, so an '&'
		// or '=' inside a scope, name or password cannot split the form.
		final StringBuilder form = new StringBuilder("grant_type=").append(encode(auth.getGrantType().isEmpty() ? "client_credentials" : auth.getGrantType()));
		if (!auth.getScope().isEmpty()) {
			form.append("&scope=").append(encode(auth.getScope()));
		}
		// The username and password go only with the password grant, whatever its case; an empty
		// grant type never sends them.
		if ("password".equalsIgnoreCase(auth.getGrantType())) {
			form.append("&username=").append(encode(auth.getUsername())).append("&password=").append(encode(auth.getPassword()));
		}
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(auth.getAccessTokenUrl()))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString(), StandardCharsets.UTF_8));
		// The header needs only a client id; an empty secret still gives "id:" before encoding.
		if (!auth.getClientId().isEmpty()) {
			request.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((auth.getClientId() + ":" + auth.getClientSecret()).getBytes(StandardCharsets.UTF_8)));
		}
		final HttpResponse<String> response = AtsProxyRouting.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// A body that is not a JSON object throws here, before the status code is looked at.
		final JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
		// The status code only shows in the message: any answer with access_token is kept, and one
		// without it fails whatever its status.
		if (!answer.has("access_token")) {
			throw new IOException("HTTP " + response.statusCode() + " from " + auth.getAccessTokenUrl() + " without access_token");
		}
		accessToken = answer.get("access_token").getAsString();
	}

	/** @return the token fetched, null before */
	public String getAccessToken() {
		return accessToken;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
