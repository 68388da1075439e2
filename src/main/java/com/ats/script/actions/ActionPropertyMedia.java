package com.ats.script.actions;

import com.ats.AtsSingleton;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderException;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.driver.ai.AiRequestResult;
import com.ats.element.SearchedElement;
import com.ats.element.test.TestElementRecord;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.Variable;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Reads properties of the media capture referenced by a @RECORD [...] element
 * and stores them in variables, one variable per property.
 */
public class ActionPropertyMedia extends ActionExecuteElement {

	public final static String SCRIPT_LABEL = "property-media";
	public final static Predicate<String> PREDICATE = (p) -> SCRIPT_LABEL.equalsIgnoreCase(p);

	/* Properties measured by the system driver out of the capture itself */
	public final static List<String> PROPERTIES = List.of("shapes-count", "shapes-average",
			"video-motion", "audio-has-sound", "audio-rms-db", "audio-peak-db", "audio-duration");

	/* Properties answered by an AI from what the capture brought back: text written in the pictures,
	 * picture description, transcription of the sound */
	public final static String VIDEO_TEXT = "video-text";
	public final static String VIDEO_DESCRIPTION = "video-description";
	public final static String AUDIO_TEXT = "audio-text";
	public final static List<String> AI_PROPERTIES = List.of(VIDEO_TEXT, VIDEO_DESCRIPTION, AUDIO_TEXT);

	private final static Set<String> ANALYZER_PROPERTIES = Set.of("video-motion", "audio-has-sound",
			"audio-rms-db", "audio-peak-db", "audio-duration");

	/** One preamble for the two reads of the pictures */
	private final static String KEYFRAMES_INTRO =
			"These pictures are keyframes of one video, in chronological order. ";

	private final static String VIDEO_TEXT_PROMPT = KEYFRAMES_INTRO + "Write out every text that "
			+ "belongs to the video itself, burned into its pictures: signs, place names, shop fronts, "
			+ "titles, chapter cards, captions, subtitles, credits. The video often plays under an "
			+ "application or a web page that writes over it or around it — menus, buttons, links, "
			+ "addresses, page titles, descriptions, ratings, durations, player controls: none of "
			+ "that is the video, never report it. Such text keeps the same place and the same look "
			+ "on every picture while the images of the video change behind it. Copy each text "
			+ "exactly as written, never translated, in order of first appearance, separated by "
			+ "\" | \". A text shown on several pictures is written once; a text cut by the edge of "
			+ "a picture is written whole, from the picture that shows it best. No preamble, no "
			+ "comment, no markdown. If no text appears in the pictures, reply exactly: NONE";

	/**
	 * Compared against the letters of the answer only, so "NONE.", "**none**" or "None" all count
	 * as no text.
	 */
	private final static String NO_TEXT = "NONE";

	private final static String VIDEO_DESCRIPTION_PROMPT = KEYFRAMES_INTRO
			+ "Describe only what can be seen in the pictures: the people (appearance, clothing, what "
			+ "they are doing), the vehicles, the animals, the objects, the places and landscapes, "
			+ "the light and the situation shown. Stay factual and visual: do not explain the context, "
			+ "the story or the meaning, do not say what the video is or what it is about, do not "
			+ "name any title, film, brand or person, do not quote the text written in the pictures, "
			+ "never guess what is not visible. Two to four plain sentences, in the order of the "
			+ "pictures. No preamble, no markdown.";

	private String properties;
	private ArrayList<Variable> variables = new ArrayList<Variable>();

	/* Providers capable of each AI property, set by aiUnavailableReason and used at run time */
	private AiProvider mediaProvider, audioProvider;
	private String pageTexts;

	/* @formatter:off */
	/* Reads the visible texts of the page and its alt/aria-label descriptions, so the AI can tell
	 * the texts of the page from the texts of the video */
	private static final String PAGE_TEXTS_SCRIPT =
		"var out=[],seen={};"
		+ "function visible(e){if(!e)return false;var r=e.getBoundingClientRect(),s=getComputedStyle(e);return r.width>0&&r.height>0&&s.visibility!='hidden'&&s.display!='none'&&r.bottom>0&&r.right>0&&r.top<innerHeight&&r.left<innerWidth;}"
		+ "function add(t){t=(t||'').replace(/\\s+/g,' ').trim();if(t.length>1&&!seen[t]){seen[t]=1;out.push(t);}}"
		+ "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT),n;"
		+ "while((n=w.nextNode())){if(visible(n.parentElement))add(n.textContent);}"
		+ "document.querySelectorAll('img[alt],[aria-label]').forEach(function(e){if(visible(e))add(e.getAttribute('alt')||e.getAttribute('aria-label'));});"
		+ "result=out.join('\\n').substring(0,6000);";
	/* @formatter:on */

	private String readPageTexts() {
		try {
			Object texts = getCurrentChannel().executeScript(getCurrentChannel().newActionStatus(), PAGE_TEXTS_SCRIPT);
			// Blank or failed reads give null, which makes readByAi send the prompt without the
			// page text block.
			return (texts != null && !texts.toString().isBlank()) ? texts.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	public ActionPropertyMedia() {
		super();
	}

	public ActionPropertyMedia(Script script, ExecuteOptions options, int stopPolicy, String properties, List<Variable> variables, ArrayList<String> stack) {
		super(script, options, stopPolicy, stack);

		this.setProperties(properties);
		this.setVariables(new ArrayList<Variable>(variables));
	}

	public ActionPropertyMedia(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, String properties, Variable... vars) {
		super(script, options, stopPolicy, maxTry, delay, element);

		this.setProperties(properties);
		this.setVariables(new ArrayList<Variable>(Arrays.asList(vars)));
	}

	@Override
	public StringBuilder getJavaCode() {
		StringBuilder codeBuilder = super.getJavaCode();

		codeBuilder.append(", \"" + properties + "\"");

		for (Variable variable : variables) {
			codeBuilder.append(", " + variable.getName());
		}

		return codeBuilder.append(")");
	}

	@Override
	public ArrayList<String> getKeywords() {
		ArrayList<String> keywords = super.getKeywords();
		keywords.addAll(propertyNames());
		for (Variable variable : variables) {
			keywords.addAll(variable.getKeywords());
		}
		return keywords;
	}

	/** Split the properties string into a list of property names */
	public List<String> propertyNames() {
		if (properties != null && !properties.isBlank()) {
			return Arrays.stream(properties.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
		}
		return List.of();
	}

	/** Comma separated list of everything a property name may be */
	static String available() {
		return String.join(", ", PROPERTIES) + ", " + String.join(", ", AI_PROPERTIES);
	}

	/**
	 * Why this action cannot run as configured, or null when it can: the element must be a @RECORD,
	 * every property must be known and each property needs its own variable.
	 */
	public String invalidReason() {
		SearchedElement element = getSearchElement();

		if (element == null || !element.isRecordSearch()) {
			return SCRIPT_LABEL + " only reads a media capture: its element must be @RECORD (e.g. @RECORD [duration = 5, device = 0] -> VIDEO)";
		}

		List<String> names = propertyNames();
		if (names.isEmpty()) {
			return SCRIPT_LABEL + " needs at least one property (" + available() + ")";
		}

		// A name is valid when it is in either list; the comparison is case sensitive, so
		// "Video-Text" is unknown.
		List<String> unknown = names.stream().filter(n -> !PROPERTIES.contains(n) && !AI_PROPERTIES.contains(n)).collect(Collectors.toList());
		if (!unknown.isEmpty()) {
			return "unknown media propert" + (unknown.size() > 1 ? "ies " : "y ") + String.join(", ", unknown) + " (available: " + available() + ")";
		}

		// Variables are matched to properties by position, so the counts must be equal.
		if (names.size() != variables.size()) {
			return SCRIPT_LABEL + " returns one variable per property: " + names.size() + " propert" + (names.size() > 1 ? "ies" : "y") + " but " + variables.size() + " variable" + (variables.size() > 1 ? "s" : "") + " after =>";
		}

		return null;
	}

	/**
	 * Run time check that a declared AI provider can read each asked AI property, keeping the
	 * capable providers. Null when the asked AI properties can all be read.
	 */
	private String aiUnavailableReason(List<String> names) {
		boolean video = names.contains(VIDEO_TEXT) || names.contains(VIDEO_DESCRIPTION);
		boolean audio = names.contains(AUDIO_TEXT);
		if (!video && !audio) {
			return null;
		}

		// Lists only the AI properties asked, in script order, for the error message.
		String asked = names.stream().filter(AI_PROPERTIES::contains).collect(Collectors.joining(", "));

		AiProviderManager aiManager = AtsSingleton.getInstance().getAts().getAiProviderManager();
		if (aiManager == null || !aiManager.isProjectConfigured()) {
			return asked + " must be read by an AI: no AI provider declared in .atsProjectProperties";
		}

		if (video) {
			// The chosen provider is kept in a field and reused by readByAi; it stays null when no
			// video property is asked.
			mediaProvider = aiManager.capableFor(AiNeed.MEDIA, AiProvider::supportsVision);
			if (mediaProvider == null) {
				return incapable(aiManager, AiNeed.MEDIA, "read pictures", VIDEO_TEXT + " and " + VIDEO_DESCRIPTION);
			}
		}

		if (audio) {
			audioProvider = aiManager.capableFor(AiNeed.AUDIO, AiProvider::supportsAudio);
			if (audioProvider == null) {
				return incapable(aiManager, AiNeed.AUDIO, "transcribe speech (openai, mistral or gemini)", AUDIO_TEXT);
			}
		}

		return null;
	}

	private static String incapable(AiProviderManager aiManager, AiNeed need, String ability, String properties) {
		// Names the provider assigned to the need when there is one, so the message says which
		// provider cannot do the job rather than blaming all of them.
		AiProvider assigned = aiManager.isAssigned(need) ? aiManager.firstFor(need) : null;
		if (assigned != null) {
			return properties + ": the provider of the '" + need.getId() + "' need, " + assigned.getLabel() + " (" + assigned.getName() + "), cannot " + ability;
		}
		return properties + ": none of the AI providers declared in .atsProjectProperties can " + ability;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		super.terminateExecution(ts);

		List<String> names = propertyNames();
		String[] values = new String[names.size()];
		AiProvider[] answeredBy = new AiProvider[names.size()];
		// Values start empty so a property skipped after an error is stored as "" and never as
		// null.
		Arrays.fill(values, "");

		/* An invalid action or a missing AI provider fails the action and leaves the variables empty */
		String invalid = invalidReason();
		// Provider checks run only for a valid action whose element search passed, so a failed
		// search keeps its own error.
		if (invalid == null && status.isPassed()) {
			invalid = aiUnavailableReason(names);
		}
		if (invalid != null) {
			status.setError(-25, invalid);

			String results = buildResultsJson(null, answeredBy);
			// On this path the recorder gets no joined value, unlike the normal end below.
			ts.getRecorder().update(-25, status.endDuration(), results);
			status.setData(results);

			for (Variable variable : variables) {
				variable.setData("");
			}
			return;
		}

		if (status.isPassed()) {
			TestElementRecord record = (getTestElement() instanceof TestElementRecord r) ? r : null;

			/* Ask the capture for the sound and the pictures the AI will read */
			if (record != null && (mediaProvider != null || audioProvider != null)) {
				// Extracts are requested once, before the loop, only when an AI reader is set, so
				// the driver hands back sound and keyframes.
				record.requestExtracts();
			}

			if (mediaProvider != null && names.contains(VIDEO_TEXT)) {
				pageTexts = readPageTexts();
			}

			// The loop stops at the first error; later properties keep "".
			for (int i = 0; i < names.size() && status.isPassed(); i++) {
				String name = names.get(i);

				if (AI_PROPERTIES.contains(name)) {
					if (record == null) {
						status.setError(-25, name + " is read from a @RECORD capture only");
						break;
					}
					// Remembered per index so the results JSON can report which provider and model
					// answered each property.
					answeredBy[i] = AUDIO_TEXT.equals(name) ? audioProvider : mediaProvider;
					values[i] = readByAi(record, name, answeredBy[i]);
					continue;
				}

				/* Measured properties are read as attributes of the record element */
				String value = getTestElement().getAttribute(status, name);

				// getAttribute may itself fail the status; its value is then not checked.
				if (!status.isPassed()) {
					break;
				}

				if (value == null || value.isEmpty()) {
					status.setError(ActionStatus.ATTRIBUTE_NOT_SET, "the capture tool did not return '" + name + "'"
							+ (ANALYZER_PROPERTIES.contains(name)
									? " (measured by the media analysis of systemdriver 2.1.0 or later only, not by ats-opencv)"
									: ""));
					break;
				}
				values[i] = value;
			}
		}

		/* Store the values returned (empty if the reading failed) */
		for (int i = 0; i < variables.size(); i++) {
			// Guards against more variables than values; invalidReason already ensures counts
			// match on this path.
			variables.get(i).setData(i < values.length ? values[i] : "");
		}

		// Values are joined with a comma, so a value containing a comma cannot be split back
		// apart.
		String joined = String.join(",", values);
		if (status.isPassed()) {
			status.setMessage(joined);
		}
		String results = buildResultsJson(values, answeredBy);
		ts.getRecorder().update(status.getCode(), status.endDuration(), results, joined);

		status.setValue(joined);
		status.setData(results);
	}

	/** Ask the AI chosen for this property about the audio or the pictures of the captured video */
	private String readByAi(TestElementRecord record, String name, AiProvider provider) {
		AiProviderManager aiManager = AtsSingleton.getInstance().getAts().getAiProviderManager();
		try {
			if (AUDIO_TEXT.equals(name)) {
				/* No sound in the capture: nothing to transcribe */
				String hasSound = record.getAttribute(getCurrentChannel().newActionStatus(), "audio-has-sound");
				if ("false".equalsIgnoreCase(hasSound)) {
					return "";
				}
				byte[] wav = record.getAudioWav();
				if (wav == null) {
					status.setError(ActionStatus.ATTRIBUTE_NOT_SET, AUDIO_TEXT + ": the system driver returned no sound to transcribe"
							+ " (it needs systemdriver 2.1.0 or later, which extracts the sound for the AI; an older driver measures the sound but does not hand it back)");
					return "";
				}
				AiRequestResult result = provider.transcribe(wav, null);
				aiManager.recordUsage(provider, AiPurpose.AUDIO, result.usage());
				return oneLine(result.text());
			}

			List<byte[]> keyframes = record.getKeyframes();
			if (keyframes.isEmpty()) {
				status.setError(ActionStatus.ATTRIBUTE_NOT_SET, name + ": the system driver returned no keyframe"
						+ " (it needs systemdriver 2.1.0 or later, which extracts the pictures for the AI; an older driver measures the capture but does not hand the pictures back)");
				return "";
			}
			AiRequestResult result = VIDEO_TEXT.equals(name)
					? provider.sendImages(VIDEO_TEXT_PROMPT
							+ (pageTexts == null ? "" : "\n\nThese texts are written by the page itself, over or around the video, not by the video: never report them, unless the images of the video show them too, in their own footage (a title card, a credit).\n---\n" + pageTexts + "\n---"), keyframes)
					: provider.sendImages(VIDEO_DESCRIPTION_PROMPT + ActionPropertyAi.consigneDeLangue(provider.getLanguageName()), keyframes);
			aiManager.recordUsage(provider, AiPurpose.MEDIA, result.usage());
			String text = oneLine(result.text());
			if (VIDEO_TEXT.equals(name)) {
				/* Only the letters of the answer are compared with NONE, whatever surrounds them */
				return text.replaceAll("[^A-Za-z]", "").equalsIgnoreCase(NO_TEXT) ? "" : distinctTexts(text);
			}
			return text;
		} catch (AiProviderException e) {
			status.setError(-9, name + ": AI provider error: " + e.getMessage());
		} catch (Exception e) {
			status.setError(-5, name + ": " + e.getMessage());
		}
		return "";
	}

	/** One value is one line of the results, whatever the AI put around it */
	static String oneLine(String text) {
		// Line breaks and the spaces around them become one space, e.g. "a\n  b" → "a b".
		return (text == null) ? "" : text.replaceAll("\\s*\\R\\s*", " ").trim();
	}

	/**
	 * The texts separated by " | ", once each: a text whose words already appear in a kept text is
	 * dropped, and a text replaces the kept texts whose words it contains.
	 */
	public static String distinctTexts(String text) {
		List<String> pieces = Arrays.stream(text.split("\\s*\\|\\s*"))
				.map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());

		List<String> kept = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();

		for (String piece : pieces) {
			String key = comparable(piece);
			// Empty keys and texts already covered by a kept text are skipped; first appearance
			// keeps its order.
			if (key.isEmpty() || keys.stream().anyMatch(k -> containsWords(k, key))) {
				continue;
			}
			/* The new text replaces the kept texts it contains */
			for (int i = keys.size() - 1; i >= 0; i--) {
				if (containsWords(key, keys.get(i))) {
					keys.remove(i);
					kept.remove(i);
				}
			}
			keys.add(key);
			kept.add(piece);
		}
		return String.join(" | ", kept);
	}

	/** Whether part appears in text as a sequence of whole words */
	private static boolean containsWords(String text, String part) {
		// Padding with spaces makes "exit" match in "main exit" but not in "exits".
		return (" " + text + " ").contains(" " + part + " ");
	}

	/** Lower case text without accents and with single spaces, to compare texts */
	private static String comparable(String text) {
		// Example: "Café  Noir" → "cafe noir", so accent and case variants count as the same text.
		return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT)
				.replaceAll("\\s+", " ").trim();
	}

	private static String selectorOf(SearchedElement element) {
		if (element.getSelector() != null && !element.getSelector().isBlank()) {
			return element.getSelector();
		}
		String criterias = element.getCriterias().stream()
				.map(c -> c.getName() + " = " + c.getValue().getCalculated())
				.collect(Collectors.joining(", "));
		// Without a selector, rebuilds a readable form like "TAG [name = value]", or only the tag
		// when there are no criteria.
		return criterias.isEmpty() ? element.getTag() : element.getTag() + " [" + criterias + "]";
	}

	/**
	 * The results as JSON: each property with its variable, its value and, for the AI properties,
	 * the provider and model that answered; then the capture settings and the error, if any.
	 */
	private String buildResultsJson(String[] values, AiProvider[] answeredBy) {
		List<String> names = propertyNames();

		JsonArray results = new JsonArray();
		for (int i = 0; i < names.size(); i++) {
			JsonObject result = new JsonObject();
			result.addProperty("property", names.get(i));
			if (i < variables.size()) {
				result.addProperty("variable", variables.get(i).getName());
			}
			// values is null when the action failed before reading, giving "" for every property.
			result.addProperty("value", (values != null && i < values.length && values[i] != null) ? values[i] : "");
			if (AI_PROPERTIES.contains(names.get(i))) {
				result.addProperty("ai", true);
				if (i < answeredBy.length && answeredBy[i] != null) {
					result.addProperty("aiProvider", answeredBy[i].getName());
					// Audio reports the transcription model, pictures the reported model of the
					// provider.
					result.addProperty("aiModel", AUDIO_TEXT.equals(names.get(i)) ? answeredBy[i].getTranscriptionModel() : answeredBy[i].getReportedModel());
					/* Language of the provider, reported with the description */
					if (VIDEO_DESCRIPTION.equals(names.get(i)) && answeredBy[i].getLang() != null && !answeredBy[i].getLang().isBlank()) {
						result.addProperty("lang", answeredBy[i].getLang().trim());
					}
				}
			}
			results.add(result);
		}

		JsonObject json = new JsonObject();
		json.add("results", results);

		SearchedElement record = getSearchElement();
		if (record != null && record.isRecordSearch()) {
			/* What the capture is, repeated beside what it produced */
			int[] durationDevice = record.updateRecordSelector();
			json.addProperty("duration", durationDevice[0]);
			json.addProperty("device", durationDevice[1]);
			if (record.getParent() != null) {
				json.addProperty("recorded", selectorOf(record.getParent()));
			}
		}

		if (!status.isPassed()) {
			// Written only on failure, so a passed result has no error key.
			json.addProperty("error", status.getFailMessage());
		}
		return json.toString();
	}

	@Override
	public StringBuilder getActionLogs(String scriptName, int line, JsonObject logs) {
		logs.addProperty("properties", properties);
		return super.getActionLogs(scriptName, line, logs);
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public ArrayList<Variable> getVariables() {
		return variables;
	}

	public void setVariables(ArrayList<Variable> variables) {
		// Null becomes an empty list so later loops and size checks never meet null.
		this.variables = (variables == null) ? new ArrayList<Variable>() : variables;
	}

}
