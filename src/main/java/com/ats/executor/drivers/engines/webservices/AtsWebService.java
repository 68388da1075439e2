package com.ats.executor.drivers.engines.webservices;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A web service of the project, as saved in its JSON definition
 * (<code>src/assets/webservices/&lt;name&gt;.json</code>): its parameters, its request, the status it
 * expects and the values it returns. A property left out keeps its default: no body, no auth, a GET.
 */
public class AtsWebService {

	/**
	 * Usual methods are compared after uppercasing, so "get" is accepted as GET.
	 */
	public static final List<String> USUAL_METHODS = List.of("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS");

	/** The OAuth2 grants a run can perform without a browser. */
	public static final List<String> OAUTH2_GRANTS = List.of("client_credentials", "password");

	/** A method of one's own: a word, without space or quote. */
	private static final Pattern CUSTOM_METHOD = Pattern.compile("[A-Za-z0-9!#$%&*+.^_|~-]+");

	private List<Param> parameters = new ArrayList<>();
	private Request request = new Request();
	private String successStatus = "";
	private List<WsReturn> returns = new ArrayList<>();

	public static boolean isMethodAllowed(String verb, boolean customMethod) {
		// The verb must not be null. With customMethod set, the verb is matched as written, in its
		// own case, and a space makes it fail. For example, "post data" is refused.
		return customMethod ? CUSTOM_METHOD.matcher(verb).matches() : USUAL_METHODS.contains(verb.toUpperCase());
	}

	/** GET and HEAD carry no body. */
	public static boolean forbidsBody(String verb) {
		// The check ignores case. Every other verb, custom ones included, may carry a body.
		return "GET".equalsIgnoreCase(verb) || "HEAD".equalsIgnoreCase(verb);
	}

	public static boolean isGrantSupported(String grant) {
		// The grant is trimmed and lowercased first, so " Password " is supported. Null is not.
		return grant != null && OAUTH2_GRANTS.contains(grant.trim().toLowerCase());
	}

	private static String text(String value) {
		// Null becomes "", so the string getters never return null for a property missing from the
		// JSON.
		return value == null ? "" : value;
	}

	private static <T> List<T> list(List<T> values) {
		// A missing list becomes an immutable empty list. Otherwise the stored list itself is
		// returned.
		return values == null ? List.of() : values;
	}

	public AtsWebService.Request getRequest() {
		// A request set to null in the JSON gives a new default Request on each call, not a shared
		// one.
		return request == null ? new Request() : request;
	}

	public List<AtsWebService.Param> getParameters() {
		return list(parameters);
	}

	public String getSuccessStatus() {
		return text(successStatus);
	}

	/** The values read in the answer and given to the variables of the script of the same names. */
	public List<WsReturn> getReturns() {
		return list(returns);
	}

	public static class Auth {

		private String type;
		private String username;
		private String password;
		private String value;
		private String apiKeyName;
		private String apiKeyValue;
		private String apiKeyIn;
		private String accessTokenUrl;
		private String tokenName;
		private String grantType;
		private String clientId;
		private String clientSecret;
		private String scope;
		private String clientAuth;
		private String presetName;
		private String awsAccessKey;
		private String awsSecretKey;
		private String awsRegion;
		private String awsService;
		private String awsSessionToken;
		private String domain;

		/** No authentication. */
		public Auth() {
		}

		/**
		 * The type is "" when unset, and "" matches none of the auth types, so it means no
		 * authentication.
		 */
		public String getType() {
			return text(type);
		}

		public String getUsername() {
			return text(username);
		}

		public String getPassword() {
			return text(password);
		}

		public String getValue() {
			return text(value);
		}

		public String getApiKeyName() {
			return text(apiKeyName);
		}

		public String getApiKeyValue() {
			return text(apiKeyValue);
		}

		public String getApiKeyIn() {
			return text(apiKeyIn);
		}

		public String getAccessTokenUrl() {
			return text(accessTokenUrl);
		}

		public String getTokenName() {
			return text(tokenName);
		}

		public String getGrantType() {
			return text(grantType);
		}

		public String getClientId() {
			return text(clientId);
		}

		public String getClientSecret() {
			return text(clientSecret);
		}

		public String getScope() {
			return text(scope);
		}

		public String getClientAuth() {
			return text(clientAuth);
		}

		public String getPresetName() {
			return text(presetName);
		}

		public String getAwsAccessKey() {
			return text(awsAccessKey);
		}

		public String getAwsSecretKey() {
			return text(awsSecretKey);
		}

		public String getAwsRegion() {
			return text(awsRegion);
		}

		public String getAwsService() {
			return text(awsService);
		}

		public String getAwsSessionToken() {
			return text(awsSessionToken);
		}

		public String getDomain() {
			return text(domain);
		}
	}

	/** A header or a form field; a form field may name a file to send. */
	public static class NameValue {

		/**
		 * An entry without "enabled" in the JSON is enabled.
		 */
		private boolean enabled = true;
		private String name;
		private String value;
		private boolean file;
		private String contentType;

		public boolean isEnabled() {
			return enabled;
		}

		public String getName() {
			return text(name);
		}

		public String getValue() {
			return text(value);
		}

		public boolean isFile() {
			return file;
		}

		public String getContentType() {
			return text(contentType);
		}
	}

	/** A parameter of the service, <code>$param(name)</code> in its request. */
	public static class Param {

		private String name;
		private String defaultValue;

		public String getName() {
			return text(name);
		}

		public String getDefaultValue() {
			return text(defaultValue);
		}
	}

	/**
	 * The request: for SOAP, the method is the operation of the WSDL and the body the content of
	 * the envelope's body (or the whole envelope).
	 */
	public static class Request {

		/**
		 * The default is GET, and the getter also turns a JSON null into GET.
		 */
		private String method = "GET";
		private boolean soap;
		private boolean customMethod;
		private String bodyType = "none";
		private String body;
		private String operationName;
		private String variables;
		private String file;
		private String contentType;
		private String url;
		private String wsdl;
		private Auth auth;
		private List<NameValue> headers = new ArrayList<>();
		private List<NameValue> form = new ArrayList<>();

		public String getMethod() {
			return method == null ? "GET" : method;
		}

		public boolean isSoap() {
			return soap;
		}

		public boolean isCustomMethod() {
			return customMethod;
		}

		public String getBodyType() {
			// A null or blank body type is read as "none".
			return bodyType == null || bodyType.isBlank() ? "none" : bodyType;
		}

		public String getBody() {
			return text(body);
		}

		public String getOperationName() {
			return text(operationName);
		}

		public String getVariables() {
			return text(variables);
		}

		public String getFile() {
			return text(file);
		}

		public String getContentType() {
			return text(contentType);
		}

		public String getUrl() {
			return text(url);
		}

		public String getWsdl() {
			return text(wsdl);
		}

		/** @return the authentication, null when there is none */
		public AtsWebService.Auth getAuth() {
			// Unlike the other getters, this one returns the stored value as is, null included.
			return auth;
		}

		public List<AtsWebService.NameValue> getHeaders() {
			return list(headers);
		}

		public List<AtsWebService.NameValue> getForm() {
			return list(form);
		}
	}
}
