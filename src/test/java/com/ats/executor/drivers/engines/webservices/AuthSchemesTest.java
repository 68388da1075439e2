/*
 * Checks the auth schemes of AtsWebServiceRunner whose header depends on the request or on a
 * challenge from the server, against a WsTestServer on a free port. run() wraps a GET of the given
 * URL and auth object in the JSON of an AtsWebService and executes it with no parameters. A
 * refused request comes back with code -7 and the HTTP status in its message.
 */
package com.ats.executor.drivers.engines.webservices;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.testng.annotations.Test;

import com.ats.executor.ActionTestScript;
import com.google.gson.Gson;

/** The auths that compute their header from the request or a served challenge, and the WSDL rule. */
public class AuthSchemesTest {

	private static StandaloneApiExecutor.Result run(String url, String auth) {
		// The URL and auth are pasted into the JSON as they are, so neither may hold a double
		// quote.
		final String json = "{\"request\":{\"method\":\"GET\",\"url\":\"" + url + "\",\"auth\":" + auth + "}}";
		return new AtsWebServiceRunner(new ActionTestScript()).run(new Gson().fromJson(json, AtsWebService.class), Map.of());
	}

	@Test
	public void digestAndNtlmAnswerTheServedChallengeWithTheRightPasswordOnly() throws Exception {
		try (WsTestServer server = new WsTestServer()) {
			assertTrue(run(server.url() + "/digest/me?a=b%20c", "{\"type\":\"digest\",\"username\":\"user\",\"password\":\"secret\"}").isPassed());
			// Same user with the wrong password: the server's recomputed response differs, so it
			// answers 401 again.
			final StandaloneApiExecutor.Result wrong = run(server.url() + "/digest/me", "{\"type\":\"digest\",\"username\":\"user\",\"password\":\"nope\"}");
			assertEquals(wrong.getCode(), -7);
			assertTrue(wrong.getStatus().getMessage().contains("status 401"), wrong.getStatus().getMessage());

			assertTrue(run(server.url() + "/ntlm/me", "{\"type\":\"ntlm\",\"username\":\"user\",\"password\":\"secret\",\"domain\":\"LAB\"}").isPassed());
			// The server computes its proof with the domain LAB, so any other domain fails.
			assertEquals(run(server.url() + "/ntlm/me", "{\"type\":\"ntlm\",\"username\":\"user\",\"password\":\"secret\",\"domain\":\"OTHER\"}").getCode(), -7);
		}
	}

	@Test
	public void awsSignatureFollowsTheReferenceAndTheRequestSent() throws Exception {
		// the get-vanilla case of the published SigV4 test suite
		final TreeMap<String, String> headers = new TreeMap<>(Map.of("host", "example.amazonaws.com", "x-amz-date", "20150830T123600Z"));
		assertEquals(AtsWebServiceRunner.awsV4Authorize("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "us-east-1", "service", "GET", "/", "",
				headers, "20150830T123600Z", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"),
				"AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
						+ "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31");
		try (WsTestServer server = new WsTestServer()) {
			final String aws = "{\"type\":\"aws\",\"awsAccessKey\":\"AK\",\"awsSecretKey\":\"%s\",\"awsRegion\":\"eu-west-3\",\"awsService\":\"s3\"}";
			// The path has an encoded space, and the query keys are out of order and include an
			// encoded star. The signature holds only if the runner canonicalizes them as the
			// server does when it signs the request again.
			assertTrue(run(server.url() + "/aws/b%20ucket?z=1&a=x%2Ay", aws.formatted(WsTestServer.AWS_SECRET)).isPassed());
			// A different secret gives a different signature, which the server refuses with 403,
			// reported as -7.
			assertEquals(run(server.url() + "/aws/bucket", aws.formatted("other")).getCode(), -7);
		}
	}

	@Test
	public void soapWithoutWsdlFailsBeforeSending() {
		final String json = "{\"request\":{\"soap\":true,\"method\":\"Add\",\"body\":\"<Add/>\"}}";
		// A SOAP request with no URL and no WSDL ends with code -23 without any server being
		// involved.
		assertEquals(new AtsWebServiceRunner(new ActionTestScript()).run(new Gson().fromJson(json, AtsWebService.class), Map.of()).getCode(), -23);
	}
}
