package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.executor.drivers.engines.webservices.AtsWebService;
import com.ats.executor.drivers.engines.webservices.AtsWebServiceRunner;
import com.ats.executor.drivers.engines.webservices.StandaloneApiExecutor;
import com.ats.executor.drivers.engines.webservices.WsReturnExtractor;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A check-point of a web service of the project: <code>call-ws -&gt; name</code>. The service is
 * the JSON definition <code>src/assets/webservices/&lt;name&gt;.json</code>; its parameters take the
 * values of the script's parameters of the same names, and the values it returns go into the
 * script's variables of their names.
 */
public class ActionWebService extends ActionCondition {

	public static final String SCRIPT_LABEL = "call-ws";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	/** The folder of the definitions, in the assets of the project. */
	public static final String FOLDER = "webservices";

	/**
	 * Code for a definition that is missing or unreadable, and for any failure while running the
	 * service.
	 */
	private static final int WEB_SERVICE_ERROR = -16;

	private final String name;

	public ActionWebService(Script script, ExecuteOptions options, String name) {
		super(script, options);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the definition of this name in the project of the script, null when there is none
	 * @throws IllegalArgumentException when the definition is not readable
	 */
	public static AtsWebService load(ActionTestScript script, String name) {
		final Path file = definition(script, name);
		// A missing file gives null rather than an exception, so execute can report "not found"
		// apart from "not readable".
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			// Gson returns null for an empty or blank file, hence the check below.
			final AtsWebService ws = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), AtsWebService.class);
			if (ws == null) {
				throw new IllegalArgumentException("web service definition is empty -> " + file);
			}
			return ws;
		} catch (IOException | JsonParseException e) {
			// Read and parse failures become IllegalArgumentException, which execute catches as a
			// RuntimeException.
			throw new IllegalArgumentException("web service definition " + file + " is not readable -> " + e.getMessage());
		}
	}

	private static Path definition(ActionTestScript script, String name) {
		// E.g. name "login" resolves to "<assets>/webservices/login.json".
		return script.getProjectData().getAssetsFolderPath().resolve(FOLDER).resolve(name + ".json");
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		try {
			final AtsWebService ws = load(ts, name);
			if (ws == null) {
				status.setError(WEB_SERVICE_ERROR, "web service '" + name + "' not found -> no " + definition(ts, name));
			} else {
				final Map<String, String> params = new HashMap<>();
				// A parameter with no script value of its name is put in the map with a null
				// value.
				ws.getParameters().forEach(p -> params.put(p.getName(), ts.getParameterValue(p.getName(), null)));

				final StandaloneApiExecutor.Result result = new AtsWebServiceRunner(ts).run(ws, params);
				// A warning is only logged; it does not fail the check.
				if (result.getWarning() != null) {
					ts.getLogger().sendWarning(SCRIPT_LABEL, name + " -> " + result.getWarning());
				}
				if (result.isPassed()) {
					// Returned values go into variables only when the call passed; a variable of
					// the same name is overwritten.
					WsReturnExtractor.extract(result.getSource(), ws.getReturns()).forEach((k, v) -> ts.getVariable(k, true).setData(v));
					status.setNoError(name);
				} else {
					// The failure keeps the result's own code, not WEB_SERVICE_ERROR.
					status.setError(result.getCode(), name + " -> " + result.getStatus().getMessage());
				}
			}
		} catch (RuntimeException e) {
			status.setError(WEB_SERVICE_ERROR, name + " -> " + e.getMessage());
		}
		// Runs on every path, including the errors caught above.
		status.endDuration();
	}

	@Override
	public StringBuilder getJavaCode() {
		return getConditionJavaCode().append(Script.javaString(name)).append(")");
	}
}
