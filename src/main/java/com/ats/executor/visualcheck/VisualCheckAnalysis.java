package com.ats.executor.visualcheck;

import com.ats.driver.ai.AiAgentResponse;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderException;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.executor.visualcheck.VisualCheck.Frame;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Turns a run's screenshots into alerts (defects, presentation remarks, or both), written as one
 * JSON result file. The reviewers' opinions are merged, and when several reviewers answered, the
 * others give a second opinion on each defect only one of them reported.
 */
final class VisualCheckAnalysis {

	static final int BATCH = 6;

	/** The defects pass — the prompt the "defects only" analysis asks, and the first half of the combined one. */
	static final String SYSTEM_PROMPT =
			"You review the screens of a web or desktop application, captured during an automated "
			+ "functional test: one screenshot after each step, in order. Only the application counts: "
			+ "ignore the browser window around the page (tabs, address bar, toolbar), the operating "
			+ "system (taskbar, desktop, other windows) and anything outside the application.\n\n"

			+ "Your job is to find every visible defect a real user would notice. Look at each screen "
			+ "systematically, region by region, before answering: header and navigation (logo, icons, "
			+ "menus, avatar), banners and titles, cards and figures, tables (headers, every row, every "
			+ "cell and the column it sits in), forms (labels, fields, check boxes, buttons, messages, "
			+ "help texts), images and thumbnails, notifications, footers, and the four edges of the "
			+ "screen.\n\n"

			+ "Report each defect on its own: one alert per defect, even when one screen has several "
			+ "defects of the same category. The categories:\n"
			+ "- missing-image: a broken image (broken-image icon, alternative text shown instead of the "
			+ "picture), an icon shown as an empty square or as its name written in text, an empty frame "
			+ "where a picture should be, a picture stretched or squashed out of its proportions\n"
			+ "- truncated-text: text cut off without reason: clipped by its container, cut in the "
			+ "middle of a word, a paragraph whose last visible line is cut horizontally, the bottom of "
			+ "letters clipped, an ellipsis that hides information the user needs\n"
			+ "- overlap: elements or texts drawn over each other: a badge over a title, a button over "
			+ "another, letters running into each other, a footer or a banner covering content\n"
			+ "- spelling: a spelling or grammar mistake in the interface text\n"
			+ "- technical-text: values or code shown instead of content: undefined, null, NaN, "
			+ "Invalid Date, [object Object], raw translation keys such as btn.order.save, template "
			+ "placeholders such as {{name}} or ${name}, lorem ipsum\n"
			+ "- encoding: garbled characters, such as Ã© instead of é\n"
			+ "- inconsistency: information that contradicts itself or the page: a success message "
			+ "styled as an error or the reverse, a status whose colour says the opposite of its word "
			+ "(a cancelled order in green), \"page 3 of 2\", a progress above 100 %, a loading "
			+ "indicator still shown next to content already loaded, a label written twice, different "
			+ "number formats in one column\n"
			+ "- error-message: an error message or error page displayed to the user\n"
			+ "- empty-area: a card, panel or field with its title but no content where content is "
			+ "clearly expected\n"
			+ "- layout: an element cut off or pushed past the edge of the screen or of its container, a "
			+ "misaligned cell or column, a check box away from its label, a control whose style or font "
			+ "differs from its siblings\n"
			+ "- readability: text that can barely be read against its background, such as light grey "
			+ "on white or white on a light picture\n"
			+ "- other: any other visible defect\n\n"

			+ "The test tool draws a rectangle, usually magenta or purple, around the element it has "
			+ "just acted on, to show which one it was. That rectangle is not part of the application: "
			+ "never report it, nor anything it seems to cover or overlap. The text inside it is the "
			+ "application's ordinary text, only framed by the tool: judge that text as if the rectangle "
			+ "were not there.\n\n"

			+ "Not defects: colour harmony and design taste, a value that is only unusual but well "
			+ "formed (a real date, a price, an identifier), cookie banners, advertising, the browser "
			+ "and the operating system. A value that cannot be right (NaN, Invalid Date, undefined) is "
			+ "a defect. A page that is still loading is not a defect: spinners, progress bars and "
			+ "skeleton placeholders (grey bars or blocks standing in for content) are loading indicators "
			+ "— report them only when the same one is still there several steps later, or next to "
			+ "content already loaded.\n\n"

			+ "Report what you see rather than staying silent: each alert quotes the visible text "
			+ "involved and names its place on the screen. Never invent: report only what is actually "
			+ "visible in the image.\n\n"

			+ "Severity: high when the user cannot read or use the content (a broken image, technical "
			+ "or garbled text, an overlap hiding content, a cut button label); medium when the defect "
			+ "is obvious but the content stays understandable; low for small polish defects.\n\n"

			+ "Answer with JSON only, and nothing else:\n"
			+ "{\"alerts\": [{\"image\": <image number>, \"category\": \"<one of the categories above>\", "
			+ "\"severity\": \"high|medium|low\", \"message\": \"<one sentence: what is wrong, quoting "
			+ "the visible text, and where on the screen>\"}]}\n"
			+ "Use an empty list when nothing is wrong.";

	/** The presentation rules, shared by the alone-prompt and the combined one. */
	static final String CONSISTENCY_RULES =
			"First, look at the composition of each screen on its own. Report under the category "
			+ "\"consistency\" what any user would see as a badly laid out screen, and a developer "
			+ "could fix:\n"
			+ "- a control far from what it acts on: buttons pushed hundreds of pixels away from their "
			+ "form or their table, a label far from its field, an action isolated at the other end of "
			+ "the screen\n"
			+ "- a large empty area that nothing explains, while the content is squeezed into a corner "
			+ "or a narrow strip of the screen\n"
			+ "- a block shifted without reason from the alignment of the rest of the page: content "
			+ "pushed to the right or down, away from the margin every other block follows\n"
			+ "- spacing that breaks the rhythm of a group: one item of a list, a form or a toolbar much "
			+ "further from its neighbours than the others are\n"
			+ "These remarks name their screen (\"image\"), with an empty \"compared\" list.\n\n"

			+ "Then compare the screens with each other, as the screens of one application: an element "
			+ "with the same role should look the same on every screen. Compare only screens of the same "
			+ "application. A test often goes from one application to another: screens of different "
			+ "channels are never compared, and within one channel neither is a page of another "
			+ "application — another logo or product name, a sign-in or payment provider, a mail box, "
			+ "another web site, a desktop window. Report under the category \"consistency\" each place "
			+ "where one screen breaks what the other screens of the same application establish:\n"
			+ "- a control with the same role drawn differently: a primary button, a link, a field, a "
			+ "tab, a table header whose colour, shape, size or font differs from the same control on "
			+ "another screen\n"
			+ "- typography that changes for the same role: titles, body text or labels in another "
			+ "font, size or weight than on the other screens\n"
			+ "- a colour outside the palette the other screens use, for the same role: a header, a "
			+ "highlighted value, a status\n"
			+ "- the same region moved or resized from one screen to the next without reason: header, "
			+ "navigation, footer, page margins\n"
			+ "- icons of another style or size for the same use\n"
			+ "A difference that follows the content or the state is normal: a disabled button, a "
			+ "selected tab, a field in error, another kind of page with a layout of its own, a page "
			+ "still loading. Such a remark names the screen that departs (\"image\") and the screens "
			+ "it differs from (\"compared\": their image numbers).\n\n"

			+ "Never judge taste: whether colours are pretty or harmonious, whether the design is good "
			+ "or modern. A plain, sober or dense screen is not badly laid out. When the screens are "
			+ "well composed and agree, report nothing for this category. "
			+ "Each message says what is wrong, quoting the visible text, and where on the screen.";

	/** The "defects and consistency" pass: one prompt, one analysis, the two report lists. */
	static final String COMBINED_PROMPT =
			SYSTEM_PROMPT
			+ "\n\nIn addition, review the presentation of the screens: the composition of each one, "
			+ "and their consistency with each other.\n"
			+ CONSISTENCY_RULES
			+ "\nA consistency remark goes in the same \"alerts\" list, with the severity \"hint\":\n"
			+ "{\"image\": <image number>, \"category\": \"consistency\", \"severity\": \"hint\", "
			+ "\"compared\": [<image numbers>], \"message\": \"<one sentence>\"}";

	/** The consistency-only pass, asked when the defects pass does not carry it. */
	static final String CONSISTENCY_PROMPT =
			"You review the screens of a web or desktop application, captured during an automated "
			+ "functional test: one screenshot after each step, in order. Only the application counts: "
			+ "ignore the browser window around the page (tabs, address bar, toolbar), the operating "
			+ "system and anything outside the application. The test tool draws a rectangle, usually "
			+ "magenta or purple, around the element it has just acted on: it is not part of the "
			+ "application, ignore it.\n\n"
			+ CONSISTENCY_RULES
			+ "\n\nAnswer with JSON only, and nothing else:\n"
			+ "{\"alerts\": [{\"image\": <image number>, \"category\": \"consistency\", "
			+ "\"severity\": \"hint\", \"compared\": [<image numbers>], \"message\": \"<one sentence: "
			+ "what differs, quoting the visible text, and where on the screen>\"}]}\n"
			+ "Use an empty list when the screens are consistent.";

	/** The category of a presentation remark. */
	static final String CONSISTENCY = "consistency";

	/** The severity of a presentation remark: a hint, shown apart from the defects. */
	static final String HINT = "hint";

	/** Parallel batches, shared by all reviewers. */
	static final int PARALLEL_BATCHES = 4;

	private VisualCheckAnalysis() {
	}

	/** Runs the defects pass only. */
	static void run(String testName, List<Frame> frames, Path resultFile) {
		run(testName, frames, resultFile, true, false);
	}

	/**
	 * Builds the alerts file — defects, the presentation remarks, or both. When both are asked
	 * from the same reviewers, one combined prompt serves both; otherwise each pass asks its
	 * own reviewers with its own prompt.
	 */
	static void run(String testName, List<Frame> frames, Path resultFile,
			boolean defects, boolean consistency) {
		long start = System.currentTimeMillis();
		JsonObject result = new JsonObject();
		result.addProperty("test", testName);
		result.addProperty("screens", Integer.valueOf(frames.size()));
		result.addProperty("defects", Boolean.valueOf(defects));
		result.addProperty("consistency", Boolean.valueOf(consistency));

		AiProviderManager manager = VisualCheck.manager();
		List<AiProvider> defectProviders = defects ? VisualCheck.defectProviders(manager) : List.of();
		List<AiProvider> consistencyProviders = consistency ? VisualCheck.consistencyProviders(manager) : List.of();
		// One shared request serves both passes only when both lists name the same providers in
		// the same order; otherwise each pass asks its own reviewers.
		boolean together = defects && consistency
				&& labels(defectProviders).equals(labels(consistencyProviders));

		LinkedHashSet<String> models = new LinkedHashSet<>();
		if (defects) {
			Asked asked = ask(manager, defectProviders, frames,
					together ? COMBINED_PROMPT : SYSTEM_PROMPT, false, testName, "AI visual check");
			result.add("reviewers", asked.reviewers());
			// An empty provider list takes precedence; otherwise the error is written only when no
			// reviewer answered at all, so a partial failure leaves no top-level error.
			String error = defectProviders.isEmpty() ? "no AI provider that can read images"
					: asked.opinions().isEmpty() ? asked.error() : null;
			if (error != null) {
				result.addProperty("error", error);
			}
			defectProviders.forEach(p -> models.add(p.getReportedModel()));
			List<List<JsonObject>> found = new ArrayList<>();
			List<List<JsonObject>> remarks = new ArrayList<>();
			for (List<JsonObject> opinion : asked.opinions()) {
				// The combined prompt returns defects and remarks in one list; they are split here
				// so that remarks never meet defects in combine() or settle().
				found.add(opinion.stream().filter(a -> !isHint(a)).toList());
				remarks.add(opinion.stream().filter(VisualCheckAnalysis::isHint).toList());
			}
			/* The reviewers' alerts are merged; with several reviewers, agreement marks an
			   alert as confirmed. */
			JsonArray alerts = combine(found, defectProviders.size() > 1);
			/* Each single-reviewer defect gets a second opinion from the other reviewers that
			   answered: a defect they refute moves to the refuted list. */
			if (asked.answering().size() > 1) {
				// settle() removes refuted alerts from this array in place, so it must run before
				// the array is added as the result's alerts.
				result.add("refuted", settle(manager, asked.answering(), alerts, frames));
			}
			result.add("alerts", alerts);
			if (together) {
				// In the combined case the hints come from the defect reviewers, who are the same
				// as the consistency ones, so the consistency count decides confirmation.
				result.add("hints", combine(remarks, consistencyProviders.size() > 1));
				if (error != null) {
					result.addProperty("consistencyError", error);
				}
			}
		}
		// When the passes share a request, the consistency pass is already done above and is not
		// asked again.
		if (consistency && !together) {
			Asked asked = ask(manager, consistencyProviders, frames, CONSISTENCY_PROMPT, true,
					testName, "AI visual consistency");
			result.add("consistencyReviewers", asked.reviewers());
			if (consistencyProviders.isEmpty()) {
				result.addProperty("consistencyError", "no AI provider that can read images");
			} else if (asked.opinions().isEmpty()) {
				result.addProperty("consistencyError", asked.error());
			}
			consistencyProviders.forEach(p -> models.add(p.getReportedModel()));
			result.add("hints", combine(asked.opinions(), consistencyProviders.size() > 1));
		}

		/* Design proposals are drawn from the presentation remarks, only when design is asked. */
		if (VisualCheck.isDesignAsked()
				&& result.get("hints") instanceof JsonArray hints && !hints.isEmpty()) {
			result.add("proposals", DesignProposals.draw(testName, frames, hints, resultFile));
		}
		// Models are gathered in a LinkedHashSet: a model used by both passes is listed once, in
		// first-seen order.
		result.addProperty("model", String.join(" + ", models));
		result.addProperty("durationMs", Long.valueOf(System.currentTimeMillis() - start));
		try {
			Files.writeString(resultFile, new GsonBuilder().setPrettyPrinting().create().toJson(result),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			AtsLogger.printWarning("AI visual check", "result not written -> " + e.getMessage());
		}
	}

	/** One call's aftermath: the reviewers that took part, their alerts, who answered, the first error. */
	record Asked(JsonArray reviewers, List<List<JsonObject>> opinions, List<AiProvider> answering, String error) {
	}

	/**
	 * Asks each provider to review the frames with the given prompt. {@code testName} and
	 * {@code tag} only label what is written to the console.
	 */
	private static Asked ask(AiProviderManager manager, List<AiProvider> providers,
			List<Frame> frames, String prompt, boolean hintsOnly, String testName, String tag) {
		JsonArray reviewers = new JsonArray();
		List<List<JsonObject>> opinions = new ArrayList<>();
		List<AiProvider> answering = new ArrayList<>();
		String firstError = null;
		List<AiProviderManager.Opinion<Review>> asked = List.of();
		if (manager != null && !providers.isEmpty()) {
			try {
				/* Any other failure of a review is reported as a provider error. */
				asked = manager.askEach(providers, p -> {
					try {
						return review(manager, p, frames, prompt, hintsOnly);
					} catch (AiProviderException ex) {
						throw ex;
					} catch (Exception ex) {
						// A message-less exception is named by its class so the reviewer's error
						// entry is never null.
						throw new AiProviderException(
								ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(), ex);
					}
				});
			} catch (Exception e) {
				// If askEach itself throws, no opinion is read and this message becomes the pass's
				// error.
				firstError = e.getMessage();
			}
		}
		for (AiProviderManager.Opinion<Review> opinion : asked) {
			AiProvider provider = opinion.provider();
			JsonObject reviewer = new JsonObject();
			reviewer.addProperty("label", provider.getLabel());
			reviewer.addProperty("model", provider.getReportedModel());
			reviewers.add(reviewer);
			if (opinion.answered()) {
				List<JsonObject> found = opinion.value().alerts();
				/* A missed batch loses only its own screens: what the others say stands, and
				   recording the loss keeps an under-covered run visible. */
				if (opinion.value().missed() > 0) {
					String incomplete = opinion.value().missed() + "/" + opinion.value().batches()
							+ " batch(es) not analysed: " + opinion.value().error();
					reviewer.addProperty("incomplete", incomplete);
					AtsLogger.printWarning(tag, testName + " (" + provider.getLabel()
							+ ") -> " + incomplete);
				}
				// Tagging each alert with its reviewer's label is what combine() and settle() rely
				// on to tell reviewers apart; two providers with the same label would be treated
				// as one reviewer.
				found.forEach(a -> a.addProperty("by", provider.getLabel()));
				opinions.add(found);
				answering.add(provider);
				continue;
			}
			String error = opinion.error().getMessage();
			reviewer.addProperty("error", error);
			if (firstError == null) {
				firstError = error;
			}
			AtsLogger.printWarning(tag, testName + " (" + provider.getLabel()
					+ ") -> " + error);
		}
		return new Asked(reviewers, opinions, answering, firstError);
	}

	/** True for an alert the model tagged as a presentation remark (shown as a hint). */
	static boolean isHint(JsonObject alert) {
		return CONSISTENCY.equals(string(alert, "category", ""));
	}

	/** The providers' labels, in order — the comparison behind the single shared request. */
	private static List<String> labels(List<AiProvider> providers) {
		return providers.stream().map(AiProvider::getLabel).toList();
	}

	/** Bounded fan-out for the reviewers' image batches. */
	private static final ExecutorService BATCHES =
			Executors.newFixedThreadPool(PARALLEL_BATCHES, r -> {
				Thread t = new Thread(r, "ats-ai-visual-batch");
				t.setDaemon(true);
				return t;
			});

	/** Minimum word-level {@link #likeness} for two reports to name the same defect. */
	static final double MIN_LIKENESS = 0.2;

	/** The most single-reviewer defects given a second opinion in one run. */
	static final int MAX_REBUTTALS = 12;

	/** The system prompt of a second opinion. */
	private static final String REBUTTAL_PROMPT =
			"You check ONE defect that another reviewer reported on a screenshot of a web application under test.\n"
			+ "Try to refute it: look at the exact spot and decide whether a user of the application would really see\n"
			+ "that defect. Not defects: the violet frame the test tool draws around the element a step acted on,\n"
			+ "loading placeholders on a page still loading, a design or colour choice.\n"
			+ "Answer ONLY with JSON: {\"real\": true|false, \"reason\": \"one short sentence\"}";

	/** A reviewer's whole answer for one rendering: its alerts, and what the cap made it miss. */
	record Review(List<JsonObject> alerts, int batches, int missed, String error) {
	}

	/** The judge of a second opinion, replaceable in the tests. */
	@FunctionalInterface
	interface Rebutter {
		/** Does the reported defect show on the screen? {@code null}: answered nothing. */
		JsonObject judge(AiProvider provider, JsonObject alert, Frame frame)
				throws AiProviderException;
	}

	/** Asks every batch of one reviewer, with the language of its provider. */
	private static Review review(AiProviderManager manager, AiProvider provider,
			List<Frame> frames, String prompt, boolean hintsOnly) throws Exception {
		// The language line is appended to whichever prompt is used, so each provider writes its
		// messages in its own language.
		String system = prompt + "\nWrite each message in the language whose code is \""
				+ language(provider) + "\".";
		List<Future<List<JsonObject>>> sent = new ArrayList<>();
		for (List<Frame> batch : batches(frames, hintsOnly)) {
			/* A frame shared with the previous batch is context only: just the alerts on the
			   frames new to this batch are kept. */
			Set<Long> fresh = new HashSet<>();
			// The fresh set is keyed by timeLine, so two frames sharing a timeline point would
			// both count as fresh once either does.
			batch.subList(batch.size() - fresh(batch, frames), batch.size())
					.forEach(f -> fresh.add(f.timeLine()));
			// Every reviewer's batches share the one bounded pool, so at most PARALLEL_BATCHES
			// requests run at once across all reviewers.
			sent.add(BATCHES.submit(() -> {
				AiAgentResponse response = provider.sendWithTools(system, messages(batch), List.of());
				manager.recordUsage(provider, AiPurpose.VISUAL, response.usage());
				// Alerts are filtered on the timeline of their own image, after the image number
				// has been turned into a timeline point by alerts().
				return alerts(response.text(), batch, hintsOnly).stream()
						.filter(a -> fresh.contains(a.get("timeLine").getAsLong()))
						.toList();
			}));
		}
		return gather(sent);
	}

	/**
	 * The screens sent together, in the order they appear: {@link #BATCH} of them at a time.
	 * A remarks-only pass fills every later batch back to {@link #BATCH} screens with the ones
	 * before it, so each comparison sees a full batch.
	 */
	static List<List<Frame>> batches(List<Frame> frames, boolean hintsOnly) {
		List<List<Frame>> batches = new ArrayList<>();
		for (int from = 0; from < frames.size(); from += BATCH) {
			int to = Math.min(frames.size(), from + BATCH);
			// Only a remarks-only pass reaches back: the last batch of 14 frames becomes frames
			// 8..13 instead of 12..13, so the comparison still sees six screens. With fewer than
			// BATCH frames in total the single batch starts at 0.
			int first = hintsOnly && from > 0 ? Math.max(0, to - BATCH) : from;
			batches.add(frames.subList(first, to));
		}
		return batches;
	}

	/** How many trailing frames of a batch were not in the previous batch. */
	static int fresh(List<Frame> batch, List<Frame> frames) {
		int last = frames.indexOf(batch.get(batch.size() - 1));
		// A batch ends at index `last`; its new frames are those since the last multiple of BATCH.
		// Example: 14 frames, remarks-only: the third batch is frames 8..13, last is 13, 13 % 6 +
		// 1 = 2, so only frames 12 and 13 are fresh and the four before them are context. For a
		// defects pass each batch starts on a multiple of BATCH, so every frame is fresh. indexOf
		// relies on each frame appearing once in the list.
		return Math.min(batch.size(), last % BATCH + 1);
	}

	/**
	 * Collects the batches' alerts, counting those the deadline or an error cut off. Throws
	 * when no batch answered.
	 */
	static Review gather(List<Future<List<JsonObject>>> sent) throws Exception {
		List<JsonObject> found = new ArrayList<>();
		int missed = 0;
		String error = null;
		for (Future<List<JsonObject>> batch : sent) {
			try {
				found.addAll(waitFor(batch));
			} catch (TimeoutException e) {
				/* A batch the deadline cut off is abandoned. */
				batch.cancel(true);
				missed++;
				if (error == null) {
					error = "not finished before the reports";
				}
			} catch (ExecutionException e) {
				missed++;
				if (error == null) {
					// The first failure's message is kept; later ones only raise the missed count.
					Throwable cause = e.getCause() == null ? e : e.getCause();
					error = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
				}
			} catch (InterruptedException e) {
				// On interruption every batch, finished or not, is cancelled, and the interrupt
				// flag is restored before failing the reviewer.
				sent.forEach(f -> f.cancel(true));
				Thread.currentThread().interrupt();
				throw new AiProviderException("visual check interrupted", e);
			}
		}
		// An empty list of batches (no frames) returns an empty review rather than failing, since
		// missed equals zero.
		if (!sent.isEmpty() && missed == sent.size()) {
			/* Nothing answered: the reviewer failed as a whole. */
			throw new AiProviderException(error);
		}
		return new Review(found, sent.size(), missed, error);
	}

	/** Waits for one batch until the deadline, polling in slices of at most one second. */
	private static <T> T waitFor(Future<T> batch) throws Exception {
		while (true) {
			// The deadline is absolute and shared; a batch waited for late gets only what is left,
			// and once it has passed every remaining batch times out immediately.
			long left = VisualCheck.deadline() - System.currentTimeMillis();
			if (left <= 0) {
				throw new TimeoutException();
			}
			try {
				// Slices of at most one second let the loop notice a deadline that has moved or
				// passed, rather than blocking on one long wait.
				return batch.get(Math.min(left, 1000), TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				/* Nothing yet: the deadline decides, not a slice. */
			}
		}
	}

	/**
	 * Merges the reviewers' alerts: an alert of another reviewer on the same screen, of the same
	 * category and with a message at least {@link #MIN_LIKENESS} alike joins the closest one.
	 * With {@code doubleCheck}, each alert says whether more than one reviewer found it.
	 */
	static JsonArray combine(List<List<JsonObject>> opinions, boolean doubleCheck) {
		List<JsonObject> merged = new ArrayList<>();
		for (List<JsonObject> opinion : opinions) {
			for (JsonObject alert : opinion) {
				String by = alert.get("by").getAsString();
				JsonObject kept = null;
				double closest = -1;
				for (JsonObject candidate : merged) {
					// Only alerts of the same screen and category, from a reviewer not yet in the
					// candidate's list, can merge, so one reviewer's two alerts never fold into
					// each other.
					if (candidate.get("timeLine").getAsLong() == alert.get("timeLine").getAsLong()
							&& candidate.get("category").getAsString().equals(alert.get("category").getAsString())
							&& !contains(candidate.getAsJsonArray("by"), by)) {
						/* The closest like-enough alert of another reviewer. */
						double near = likeness(string(candidate, "message", ""),
								string(alert, "message", ""));
						// Ties keep the earlier candidate, since only a strictly closer one
						// replaces it. Example: a likeness of 0.2 qualifies, 0.19 does not.
						if (near >= MIN_LIKENESS && near > closest) {
							closest = near;
							kept = candidate;
						}
					}
				}
				if (kept == null) {
					// The first report of a defect is copied, so adding to its by-list never
					// changes the reviewer's own alert object; its by changes from a string to an
					// array.
					JsonObject copy = alert.deepCopy();
					JsonArray who = new JsonArray();
					who.add(by);
					copy.add("by", who);
					merged.add(copy);
					continue;
				}
				kept.getAsJsonArray("by").add(by);
				/* Keep the highest severity when reviewers disagree. */
				if (rank(alert.get("severity").getAsString()) > rank(kept.get("severity").getAsString())) {
					kept.addProperty("severity", alert.get("severity").getAsString());
				}
			}
		}
		JsonArray out = new JsonArray();
		for (JsonObject alert : merged) {
			if (doubleCheck) {
				alert.addProperty("confirmed", Boolean.valueOf(alert.getAsJsonArray("by").size() > 1));
			}
			out.add(alert);
		}
		return out;
	}

	/**
	 * Word-level likeness of two reported messages, between 0 and 1: the shared words over
	 * the words of both.
	 */
	static double likeness(String a, String b) {
		Set<String> wa = words(a);
		Set<String> wb = words(b);
		if (wa.isEmpty() || wb.isEmpty()) {
			return 0;
		}
		Set<String> common = new HashSet<>(wa);
		common.retainAll(wb);
		Set<String> all = new HashSet<>(wa);
		all.addAll(wb);
		// A Jaccard index over words longer than three characters. Example: 3 shared words out of
		// 10 distinct gives 0.3; a message of only short words scores 0 against anything.
		return (double) common.size() / all.size();
	}

	/** The words of a message: lowercased, split on anything but letters and digits, longer than three characters. */
	private static Set<String> words(String text) {
		Set<String> words = new HashSet<>();
		// Lowercasing with the root locale keeps the split independent of the platform's language.
		for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (w.length() > 3) {
				words.add(w);
			}
		}
		return words;
	}

	/**
	 * Gives each single-reviewer defect a second opinion from the OTHER reviewers that answered:
	 * "is this real?". Agreeing adds them to {@code by} and confirms the alert; when all who
	 * answered disagree, the alert is removed and listed apart. Returns the refuted alerts
	 * (shaped like alerts, with a {@code reason}).
	 */
	static JsonArray settle(AiProviderManager manager, List<AiProvider> answering,
			JsonArray alerts, List<Frame> frames) {
		return settle(manager, answering, alerts, frames,
				(p, alert, frame) -> rebut(manager, p, alert, frame));
	}

	/** {@link #settle}, with the second-opinion judge swappable (tests only). */
	static JsonArray settle(AiProviderManager manager, List<AiProvider> answering,
			JsonArray alerts, List<Frame> frames, Rebutter rebutter) {
		JsonArray refuted = new JsonArray();
		int asked = 0;
		// Walking backwards lets alerts.remove(i) drop a refuted alert without shifting the ones
		// still to visit.
		for (int i = alerts.size() - 1; i >= 0; i--) {
			JsonObject alert = alerts.get(i).getAsJsonObject();
			JsonArray by = alert.getAsJsonArray("by");
			/* Only a single-reviewer defect needs a second opinion, and at most
			   MAX_REBUTTALS of them are asked. */
			if (by == null || by.size() > 1 || asked >= MAX_REBUTTALS) {
				continue;
			}
			Frame frame = frameAt(frames, alert.get("timeLine").getAsLong());
			if (frame == null) {
				continue;
			}
			// A reviewer already in the alert's by-list never judges its own defect.
			List<AiProvider> others = answering.stream()
					.filter(p -> !contains(by, p.getLabel())).toList();
			if (others.isEmpty()) {
				continue;
			}
			asked++;
			boolean real = false;
			boolean answered = false;
			StringBuilder reasons = new StringBuilder();
			try {
				for (AiProviderManager.Opinion<JsonObject> verdict : manager.askEach(others,
						p -> rebutter.judge(p, alert, frame))) {
					// A verdict without a "real" field counts as no answer, so the alert cannot be
					// refuted by it.
					if (!verdict.answered() || verdict.value() == null || !verdict.value().has("real")) {
						continue;
					}
					answered = true;
					boolean isReal = verdict.value().get("real").getAsBoolean();
					String reason = verdict.value().has("reason")
							? verdict.value().get("reason").getAsString() : "";
					reasons.append(reasons.length() > 0 ? " / " : "")
							.append(verdict.provider().getLabel()).append(": ").append(reason);
					if (isReal) {
						// Agreeing reviewers are added to the alert's own by-array, so the merged
						// alert lists them directly.
						real = true;
						by.add(verdict.provider().getLabel());
					}
				}
			} catch (Exception e) {
				/* A failed second opinion never silences a defect: it stays with the single
				   reviewer that raised it, as if nobody had verified it. */
				AtsLogger.printWarning("AI visual check", "second opinion unavailable -> " + e.getMessage());
			}
			// When no reviewer gave a usable verdict, the alert stays as it was, unconfirmed.
			if (!answered) {
				continue;
			}
			if (real) {
				alert.addProperty("confirmed", Boolean.valueOf(true));
				alert.addProperty("review", reasons.toString());
			} else {
				JsonObject gone = alert.deepCopy();
				gone.addProperty("reason", reasons.toString());
				refuted.add(gone);
				alerts.remove(i);
			}
		}
		return refuted;
	}

	/** Asks one reviewer whether the reported defect actually shows on its screen. */
	private static JsonObject rebut(AiProviderManager manager, AiProvider provider,
			JsonObject alert, Frame frame) throws AiProviderException {
		JsonArray content = new JsonArray();
		content.add(text("Screen after the step at line " + frame.line()
				+ (frame.script() == null || frame.script().isBlank() ? "" : " of " + frame.script())
				+ (frame.framed() == null ? ""
						: ". The tool's highlight frames the element this step acted on: "
								+ frame.framed())
				+ ". Reported defect (" + alert.get("category").getAsString() + "): "
				+ alert.get("message").getAsString()));
		content.add(image(frame));
		JsonObject user = new JsonObject();
		user.addProperty("role", "user");
		user.add("content", content);
		JsonArray messages = new JsonArray();
		messages.add(user);

		AiAgentResponse response = provider.sendWithTools(REBUTTAL_PROMPT, messages.toString(),
				List.of());
		manager.recordUsage(provider, AiPurpose.VISUAL, response.usage());
		String text = response.text();
		if (text == null) {
			return null;
		}
		// Only the span from the first opening brace to the last closing one is parsed, so prose
		// around the JSON is ignored; a malformed span throws, which askEach reports for that
		// reviewer.
		int open = text.indexOf('{');
		int close = text.lastIndexOf('}');
		if (open < 0 || close <= open) {
			return null;
		}
		JsonElement parsed = JsonParser.parseString(text.substring(open, close + 1));
		return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
	}

	/** The frame a timeline point belongs to, if this run kept it. */
	static Frame frameAt(List<Frame> frames, long timeLine) {
		for (Frame frame : frames) {
			if (frame.timeLine() == timeLine) {
				return frame;
			}
		}
		return null;
	}

	/** True when {@code value} is one of the array's string values. */
	private static boolean contains(JsonArray array, String value) {
		for (var e : array) {
			if (value.equals(e.getAsString())) {
				return true;
			}
		}
		return false;
	}

	/** A severity's weight, for keeping the highest one when reviewers disagree. */
	static int rank(String severity) {
		return switch (severity == null ? "" : severity.toLowerCase(Locale.ROOT)) {
			case "high" -> 3;
			case "medium" -> 2;
			default -> 1;
		};
	}

	/** The language a provider's reports are written in: its configured code, else the run's, else English. */
	private static String language(AiProvider provider) {
		String lang = provider.getLang();
		if (lang != null && !lang.isBlank()) {
			return lang.trim();
		}
		// The run's report language is a system property; a blank value falls back to English like
		// a missing one.
		String report = System.getProperty("ats-report-lang");
		return report != null && !report.isBlank() ? report.trim() : "en";
	}

	/** Builds the messages body: for each frame, a label line then its image. */
	static String messages(List<Frame> batch) {
		JsonArray content = new JsonArray();
		for (int i = 0; i < batch.size(); i++) {
			Frame frame = batch.get(i);
			// Images are numbered from 1 within the batch, which is the number alerts() maps back
			// to a frame.
			content.add(text("Image " + (i + 1) + " - screen after the step at line " + frame.line()
					+ (frame.script() == null || frame.script().isBlank() ? "" : " of " + frame.script())
					/* The channel of each screen: screens of different channels are not compared. */
					+ (frame.channel() == null || frame.channel().isBlank() ? ""
							: ", channel \"" + frame.channel() + "\"")
					/* Names the element the tool's highlight frames. */
					+ (frame.framed() == null ? ""
							: ". The tool's highlight frames the element this step acted on: "
									+ frame.framed() + " - ignore that frame, not the text it holds")
					/* A screen taken while the page was still loading: its skeletons and
					   spinners are not defects. */
					+ (frame.stillLoading()
							? ". The page was still loading when this screen was taken "
									+ "(the tool waited 5 s): loading placeholders, skeletons "
									+ "and spinners here are expected, not defects"
							: "")));
			content.add(image(frame));
		}
		content.add(text("Review these " + batch.size() + " screens and answer with the JSON described."));

		JsonObject user = new JsonObject();
		user.addProperty("role", "user");
		user.add("content", content);
		JsonArray messages = new JsonArray();
		messages.add(user);
		return messages.toString();
	}

	private static JsonObject text(String value) {
		JsonObject block = new JsonObject();
		block.addProperty("type", "text");
		block.addProperty("text", value);
		return block;
	}

	private static JsonObject image(Frame frame) {
		JsonObject source = new JsonObject();
		source.addProperty("type", "base64");
		source.addProperty("media_type", mediaType(frame.type()));
		source.addProperty("data", Base64.getEncoder().encodeToString(frame.image()));
		JsonObject block = new JsonObject();
		block.addProperty("type", "image");
		block.add("source", source);
		return block;
	}

	/** The media type of a screenshot, PNG unless its type says otherwise. */
	static String mediaType(String type) {
		return switch (type == null ? "" : type.trim().toLowerCase(Locale.ROOT)) {
			case "jpg", "jpeg" -> "image/jpeg";
			case "webp" -> "image/webp";
			case "gif" -> "image/gif";
			default -> "image/png";
		};
	}

	/**
	 * Parses the model's answer and keeps the alerts citing a valid image. Tolerant of surrounding
	 * prose (it reads from the first {@code {} to the last {@code }}) and of an {@code image} out
	 * of range, which is dropped rather than invented. Each alert carries the point of its image on
	 * the run's timeline, and the model's image numbers never leave this method.
	 */
	static List<JsonObject> alerts(String answer, List<Frame> batch) {
		return alerts(answer, batch, false);
	}

	/**
	 * {@link #alerts(String, List)}, as answered by a pass that asked only for remarks: every
	 * alert is forced to the consistency category, and so to the hint severity.
	 */
	static List<JsonObject> alerts(String answer, List<Frame> batch, boolean hintsOnly) {
		List<JsonObject> found = new ArrayList<>();
		if (answer == null) {
			return found;
		}
		for (JsonElement element : alertElements(answer)) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject alert = element.getAsJsonObject();
			// An "image" that is not a number makes getAsInt throw, which fails this whole batch
			// rather than skipping one alert.
			int image = alert.has("image") ? alert.get("image").getAsInt() : -1;
			if (image < 1 || image > batch.size()) {
				continue;
			}
			Frame frame = batch.get(image - 1);
			JsonObject out = new JsonObject();
			out.addProperty("timeLine", Long.valueOf(frame.timeLine()));
			out.addProperty("line", Integer.valueOf(frame.line()));
			out.addProperty("script", frame.script());
			// A remarks-only pass forces every alert to the consistency category, so isHint below
			// always sets the hint severity and builds its compared list.
			out.addProperty("category", hintsOnly ? CONSISTENCY : string(alert, "category", "other"));
			out.addProperty("severity", string(alert, "severity", "medium"));
			out.addProperty("message", string(alert, "message", ""));
			if (isHint(out)) {
				out.addProperty("severity", HINT);
				/* The screens it was compared against, cited by their place in the run. */
				JsonArray compared = new JsonArray();
				if (alert.get("compared") instanceof JsonArray numbers) {
					for (JsonElement number : numbers) {
						int other = number.isJsonPrimitive() && number.getAsJsonPrimitive().isNumber()
								? number.getAsInt() : -1;
						// Compared numbers outside the batch, non-numeric, or naming the alert's
						// own image are dropped, and the rest become timeline points.
						if (other >= 1 && other <= batch.size() && other != image) {
							Frame screen = batch.get(other - 1);
							JsonObject seen = new JsonObject();
							seen.addProperty("timeLine", Long.valueOf(screen.timeLine()));
							seen.addProperty("line", Integer.valueOf(screen.line()));
							seen.addProperty("script", screen.script());
							compared.add(seen);
						}
					}
				}
				out.add("compared", compared);
			}
			found.add(out);
		}
		return found;
	}

	/**
	 * The alerts' elements of an answer. Text around the braces is tolerated. When the answer
	 * does not parse as a whole, the {@code alerts} array is read element by element with a
	 * stream reader, keeping the elements read before the first broken one.
	 */
	static List<JsonElement> alertElements(String answer) {
		List<JsonElement> elements = new ArrayList<>();
		int open = answer.indexOf('{');
		int close = answer.lastIndexOf('}');
		if (open < 0 || close <= open) {
			return elements;
		}
		try {
			// The fast path: the whole span parses, and only an "alerts" array is taken; any other
			// shape yields no alerts.
			JsonElement parsed = JsonParser.parseString(answer.substring(open, close + 1));
			if (parsed.isJsonObject()
					&& parsed.getAsJsonObject().get("alerts") instanceof JsonArray all) {
				all.forEach(elements::add);
			}
			return elements;
		} catch (RuntimeException e) {
			// The stream reader starts at the first brace and reads to the end of the text, so an
			// answer cut off midway still yields the alerts completed before the cut.
			try (JsonReader reader = new JsonReader(new StringReader(answer.substring(open)))) {
				reader.beginObject();
				while (reader.hasNext()) {
					if ("alerts".equals(reader.nextName()) && reader.peek() == JsonToken.BEGIN_ARRAY) {
						reader.beginArray();
						while (reader.hasNext()) {
							elements.add(JsonParser.parseReader(reader));
						}
						break;
					}
					// Fields other than "alerts", or an "alerts" that is not an array, are skipped
					// whole.
					reader.skipValue();
				}
			} catch (Exception ignored) {
				/* Keeps the elements read before the broken one. */
			}
			return elements;
		}
	}

	private static String string(JsonObject o, String key, String defaultValue) {
		// A missing field, JSON null, an object or an array all give the default; a number or
		// boolean is read as its text.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : defaultValue;
	}
}
