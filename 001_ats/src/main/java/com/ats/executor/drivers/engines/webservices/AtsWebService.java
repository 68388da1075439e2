package com.ats.executor.drivers.engines.webservices;

import java.util.List;

public class AtsWebService {

	public static List<String> USUAL_METHODS;

	public static List<String> OAUTH2_GRANTS;

	public static boolean isMethodAllowed(String verb, boolean customMethod) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean forbidsBody(String verb) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isGrantSupported(String grant) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsWebService.Request getRequest() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<AtsWebService.Param> getParameters() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSuccessStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Auth {

		public Auth() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getType() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getUsername() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getPassword() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getValue() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getApiKeyName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getApiKeyValue() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getApiKeyIn() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getAccessTokenUrl() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getTokenName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getGrantType() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getClientId() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getClientSecret() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getScope() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getClientAuth() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getPresetName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getAwsAccessKey() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getAwsSecretKey() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getAwsRegion() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getAwsService() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getAwsSessionToken() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getDomain() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class NameValue {

		public boolean isEnabled() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getValue() {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean isFile() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getContentType() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Param {

		public String getName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getDefaultValue() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Request {

		public String getMethod() {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean isSoap() {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean isCustomMethod() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getBodyType() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getBody() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getOperationName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getVariables() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getFile() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getContentType() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getUrl() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getWsdl() {
			throw new UnsupportedOperationException("not written yet");
		}

		public AtsWebService.Auth getAuth() {
			throw new UnsupportedOperationException("not written yet");
		}

		public List<AtsWebService.NameValue> getHeaders() {
			throw new UnsupportedOperationException("not written yet");
		}

		public List<AtsWebService.NameValue> getForm() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
