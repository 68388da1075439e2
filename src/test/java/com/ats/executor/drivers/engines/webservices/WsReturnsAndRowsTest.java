/*
 * Calls web-service definitions of the project copy directly, outside a suite, against a
 * WsTestServer. script() gives an ActionTestScript whose project is the copy and whose only test
 * parameter is wsUrl, which the definitions read through $env(wsUrl). The first test checks the
 * variables set by the calls' returns. The second reads rows of the items service through
 * ApiDataSource.
 */
package com.ats.executor.drivers.engines.webservices;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.parameter.ApiDataSource;
import com.ats.script.Project;
import com.ats.script.actions.ActionWebService;
import com.ats.script.actions.condition.ExecuteOptions;

/** The values a call returns into the script, and the rows of an .api source naming a web service. */
public class WsReturnsAndRowsTest {

	/** A script of the project copy, whose suite gives the URL of the services. */
	private static ActionTestScript script(Path folder, String wsUrl) {
		final Project project = Project.getProjectData(folder.toFile(), null, null);
		// Overriding these two methods is what lets the definitions find the project and the
		// server URL.
		return new ActionTestScript() {
			@Override
			public Project getProjectData() {
				return project;
			}

			@Override
			public Map<String, String> getTestParameters() {
				return Map.of("wsUrl", wsUrl);
			}
		};
	}

	@Test
	public void returnsGoIntoTheVariablesOfTheScript() throws Exception {
		try (WsTestServer server = new WsTestServer()) {
			final Path folder = CallWsSuiteTest.project(server.url());
			// The echo's query object has no x, so this return names a path that is absent.
			Files.writeString(folder.resolve("src/assets/webservices/none.json"),
					"{\"request\": {\"url\": \"$env(wsUrl)/echo\"}, \"returns\": [{\"name\": \"none\", \"kind\": \"body\", \"path\": \"query.x[2]\"}]}");
			final ActionTestScript ts = script(folder, server.url());
			// Each call runs on the same script, so the variables set by earlier calls stay set
			// for the checks below.
			for (String name : List.of("users/find", "calc/add", "none")) {
				final ActionWebService call = new ActionWebService(ts, new ExecuteOptions(), name);
				call.execute(ts, "returns", 0, 0);
				assertTrue(call.getStatus().isPassed(), call.getStatus().getMessage());
			}
			assertEquals(ts.getVariableValue("who"), "alice");
			assertEquals(ts.getVariableValue("verb"), "GET");
			assertEquals(ts.getVariableValue("code"), "200");
			assertEquals(ts.getVariableValue("type"), "application/json; charset=utf-8");
			assertEquals(ts.getVariableValue("sum"), "5");
			// An absent path sets an empty value, and the call still passes.
			assertEquals(ts.getVariableValue("none"), "");
		}
	}

	@Test
	public void apiRowsOfAWebServiceAreFilteredSortedAndLimited() throws Exception {
		try (WsTestServer server = new WsTestServer()) {
			final ActionTestScript ts = script(CallWsSuiteTest.project(server.url()), server.url());
			final ActionStatus status = new ActionStatus();
			// count 9 gives items 1 to 9. The red ones are 2, 4, 6 and 8, with scores 74, 48, 22
			// and 96. score >= 40 keeps 2, 4 and 8, and score desc orders them 8, 2, 4. maxRows 2
			// then keeps item-8 and item-2.
			final ApiDataSource.Result result = ApiDataSource.read("{\"webservice\": \"items\", \"rows\": \"items\", \"parameters\": {\"count\": \"9\"},"
					+ " \"columns\": [\"name as item\", \"score\"], \"filter\": \"team = red && score >= 40\", \"sort\": \"score desc\", \"maxRows\": 2}", status, ts);
			assertNotNull(result, status.getMessage());
			// "name as item" renames the name column to item.
			assertEquals(result.columns, List.of("item", "score"));
			assertEquals(result.rows, List.of(List.of("item-8", "96"), List.of("item-2", "74")));

			// An unknown web service returns null and puts code -24 into the status passed in.
			assertEquals(ApiDataSource.read("{\"webservice\": \"nowhere\"}", status, ts), null);
			assertEquals(status.getCode(), -24);
			assertTrue(status.getMessage().contains("web service not found -> nowhere"), status.getMessage());
		}
	}
}
