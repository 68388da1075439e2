package com.ats;

import com.ats.driver.AtsProxyRouting;
import com.ats.driver.AtsSystemProxy;
import com.ats.executor.channels.Channel;
import com.ats.executor.drivers.engines.webservices.AtsWebService;
import com.ats.executor.drivers.engines.webservices.AuthPresets;
import com.ats.generator.ATS;
import com.ats.script.ProjectToken;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What a run of the toolkit shares: its logger, the channel in use, its output folders.
 */
public class AtsSingleton {

	/**
	 * Created when the class loads. getInstance always returns this same object, so its state is
	 * shared by the whole run.
	 */
	private static final AtsSingleton INSTANCE = new AtsSingleton();
	/**
	 * The tracker properties are read once, when the class loads, so setting tracker-url or
	 * tracker-token later never reaches this tracker.
	 */
	private static final Tracker TRACKER = new Tracker(System.getProperty("tracker-url"), System.getProperty("tracker-token"));

	private final ATS ats = new ATS();
	/**
	 * Until updateLogger is called, logs go to standard output at the "info" level.
	 */
	private ExecutionLogger logger = new ExecutionLogger(System.out, "info", "");
	private Channel currentChannel;
	private File jsonSuitesFile;
	private Path atsOutputFolder;
	private String projectPath;
	/**
	 * Has three states. Null means the settings are not read yet, an empty Optional means they
	 * hold no proxy block, and a present value holds that block.
	 */
	private Optional<AtsSystemProxy> proxy;

	public static AtsSingleton getInstance() {
		return INSTANCE;
	}

	public static AtsSingleton.Tracker getTrackerInstance() {
		return TRACKER;
	}

	/** The settings of the run: this machine's and the AI and browser providers built from them. */
	public ATS getAts() {
		return ats;
	}

	/** The <code>&lt;proxy&gt;</code> block of the machine's settings, read once (the machine is asked then when it is <code>system</code> or missing); null when there is none. */
	public synchronized AtsSystemProxy getProxy() {
		// Synchronized, so two threads asking at once still read the settings and ask the machine
		// only once.
		if (proxy == null) {
			final Element root = ATS.getAtsProperties();
			final NodeList nodes = root == null ? null : root.getElementsByTagName("proxy");
			// Only the first proxy element is used. Any later ones are ignored.
			proxy = Optional.ofNullable(nodes == null || nodes.getLength() == 0 ? null : new AtsSystemProxy((Element) nodes.item(0)));
			// no block is the system proxy too
			if ("system".equals(proxy.map(AtsSystemProxy::getType).orElse("system"))) {
				// Runs at most once per run, because proxy is no longer null on later calls.
				AtsProxyRouting.askTheMachine();
			}
		}
		return proxy.orElse(null);
	}

	public Channel getCurrentChannel() {
		return currentChannel;
	}

	/** The channel of the running test, set by the test script as channels start, switch and close. */
	public void setCurrentChannel(Channel channel) {
		this.currentChannel = channel;
	}

	public ExecutionLogger getLogger() {
		return logger;
	}

	public void updateLogger(ExecutionLogger logger) {
		this.logger = logger;
	}

	public void updateLogger(String logsType, Path outputFolder) {
		this.logger = new ExecutionLogger(System.out, logsType, "");
	}

	/** How many places of one template an image search keeps, at most: <code>maxTryImageRecognition</code> of the machine's settings, else 10. */
	public int getMaxTryImageRecognition() {
		return atsNumber("maxTryImageRecognition", 10);
	}

	/** Seconds a web service may take to answer: <code>webServiceTimeOut</code> of the machine's settings, else 30. */
	public int getWebServiceTimeOut() {
		return atsNumber("webServiceTimeOut", 30);
	}

	/** Tries of a web service that can't be reached: <code>maxTryWebservice</code> of the machine's settings, else 1. */
	public int getMaxTryWebservice() {
		return atsNumber("maxTryWebservice", 1);
	}

	private static int atsNumber(String tag, int defaultValue) {
		final String value = ATS.getAtsProperty(tag);
		// Only a plain run of digits is accepted, so a negative, spaced or decimal value falls
		// back to the default.
		return value != null && value.matches("\\d+") ? Integer.parseInt(value) : defaultValue;
	}

	/** The oauth2 authentication of this name in the project, null when there is none. */
	public ProjectToken getProjectToken(String name) {
		final AtsWebService.Auth auth = AuthPresets.find(name);
		// The type is compared ignoring case, so "OAuth2" also matches. Any other type gives null.
		return auth != null && "oauth2".equalsIgnoreCase(auth.getType()) ? new ProjectToken(auth) : null;
	}

	public void setJsonSuitesFilePath(String path) {
		this.jsonSuitesFile = new File(path);
	}

	public File getJsonSuitesFile() {
		return jsonSuitesFile;
	}

	public void setAtsOutputFolder(Path folder) {
		this.atsOutputFolder = folder;
	}

	public Path getAtsOutputFolder() {
		return atsOutputFolder;
	}

	public void setProjectPath(String path) {
		this.projectPath = path;
	}

	/** The project folder of the run, set by the execution listener; null until then. */
	public String getProjectPath() {
		return projectPath;
	}

	/**
	 * The client of the execution tracker: it tells the tracker server of the executions and suites of
	 * the runs. Idle unless the system properties <code>tracker-url</code> and
	 * <code>tracker-token</code> are set.
	 */
	public static class Tracker {

		private final String url;
		private final String token;
		private String executionId;

		public Tracker(String url, String token) {
			// Both values must be present and non-blank. Otherwise url stays null, startExecution
			// posts nothing and every other call stays idle.
			final boolean active = url != null && !url.isBlank() && token != null && !token.isBlank();
			this.url = active ? (url.contains("://") ? url : "http://" + url).replaceAll("/+$", "") : null;
			this.token = token;
		}

		public String startSuite(String suiteName) {
			// The suite name goes through Gson, so quotes and backslashes in it stay valid JSON.
			// Returns "" when no execution is open.
			return executionId == null ? "" : post("/api/executions/" + executionId + "/suites", "{\"name\":" + new Gson().toJson(suiteName) + "}");
		}

		public void endSuite(String trackerId) {
			if (executionId != null && !trackerId.isEmpty()) {
				post("/api/suites/" + trackerId + "/end", "{}");
			}
		}

		public void startExecution(String projectId, String projectUuid, String suites) {
			if (url != null) {
				final JsonObject body = new JsonObject();
				body.addProperty("project", projectId);
				body.addProperty("uuid", projectUuid);
				body.addProperty("suites", suites);
				final String id = post("/api/executions", body.toString());
				// An empty id, from a failed call or an answer without "id", leaves executionId
				// null, so every suite call of this run posts nothing.
				executionId = id.isEmpty() ? null : id;
			}
		}

		public void stopExecution() {
			if (executionId != null) {
				post("/api/executions/" + executionId + "/end", "{}");
				// Cleared whatever the end call returned, so later suite calls stay idle until the
				// next startExecution.
				executionId = null;
			}
		}

		/** Sends a JSON body and returns the "id" of the answer; "" when the tracker cannot be reached or refuses the call. */
		private String post(String path, String json) {
			try {
				final HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(10))
						.header("authorization", "Bearer " + token).header("content-type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(json)).build();
				final HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
				// Statuses of 400 and above become an IOException, so they are logged and answered
				// with "" like an unreachable server.
				if (response.statusCode() >= 400) {
					throw new IOException("HTTP " + response.statusCode());
				}
				final JsonElement answer = JsonParser.parseString(response.body());
				return answer.isJsonObject() && answer.getAsJsonObject().has("id") ? answer.getAsJsonObject().get("id").getAsString() : "";
			} catch (IOException | RuntimeException e) {
				AtsLogger.printWarning("tracker", url + path + " -> " + e.getMessage());
				return "";
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so the calling thread still sees the interruption.
				Thread.currentThread().interrupt();
				return "";
			}
		}
	}
}
