package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.element.test.TestElement;
import com.ats.element.test.TestElementRecord;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.drivers.engines.UserPromptWatcher;
import com.ats.executor.drivers.engines.WebDriverEngine;
import com.ats.executor.healing.AiHealer;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.graphic.AiImageSearch;
import com.ats.script.Script;
import com.ats.script.ScriptHeader;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.openqa.selenium.WebElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An action on an element of the page: the element is searched first, again until it is found or
 * the tries are spent, then {@link #terminateExecution(ActionTestScript)} does the action itself.
 */
public class ActionExecuteElement extends ActionExecute {

	/** Tries when the options give none, one every {@link #DEFAULT_DELAY} milliseconds. */
	private static final int DEFAULT_TRY = 10;
	private static final int DEFAULT_DELAY = 200;

	private SearchedElement searchElement;
	private int maxTry;
	private int delay;
	private TestElement testElement;
	/** Time the last search took, in milliseconds. */
	private long searchDuration;

	public ActionExecuteElement() {
	}

	public ActionExecuteElement(Script script, ExecuteOptions options, int stopPolicy, ArrayList<String> element) {
		// A null or empty element list means no element: execute then skips the search and goes
		// straight to terminateExecution.
		this(script, options, stopPolicy, options.getTryAndDelay().getMaxTry(), options.getTryAndDelay().getDelay(),
				element == null || element.isEmpty() ? null : new SearchedElement(script, element));
	}

	public ActionExecuteElement(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element) {
		super(script, options, stopPolicy);
		this.maxTry = maxTry;
		this.delay = delay;
		this.searchElement = element;
	}

	public SearchedElement getSearchElement() {
		return searchElement;
	}

	public void setSearchElement(SearchedElement element) {
		this.searchElement = element;
	}

	public TestElement getTestElement() {
		return testElement;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		if (getCurrentChannel() == null) {
			status.setError(ActionStatus.CHANNEL_NOT_FOUND, "no channel started");
		} else if (searchElement != null && searchElement.isDialog()) {
			findDialog();
		} else if (searchElement != null) {
			// Zero or negative settings fall back to the defaults: 10 tries, 200 ms apart.
			final int tries = maxTry > 0 ? maxTry : DEFAULT_TRY;
			final int wait = delay > 0 ? delay : DEFAULT_DELAY;
			final long searchStart = System.currentTimeMillis();
			List<WebElement> found = List.of();
			// The sleep also follows the last failed try, so a miss waits tries × delay: 2000 ms
			// with the defaults.
			for (int i = 0; i < tries; i++) {
				found = searchElement.find(getCurrentChannel());
				// isFound compares the count with the index. With index 2, three elements must be
				// found.
				if (isFound(found.size())) {
					break;
				}
				sleep(wait);
			}
			// Measured across all tries, sleeps included.
			searchDuration = System.currentTimeMillis() - searchStart;
			if (searchElement.getImageSearch() != null) {
				AiImageSearch.register(testName, line, searchElement.getImageSearch());
			}
			// A record search gets the first value of updateRecordSelector, the duration of the
			// capture.
			testElement = searchElement.isRecordSearch() ? new TestElementRecord(found, searchElement.getIndexValue(), searchElement.updateRecordSelector()[0])
					: new TestElement(found, searchElement.getIndexValue());
			// An action that overrides requiresElement to false reaches terminateExecution with a
			// passed status and a null web element.
			if (testElement.getWebElement() == null && requiresElement()) {
				status.setError(ActionStatus.OBJECT_NOT_FOUND, "element not found: " + searchElement.getAtsLearning(), found.size());
			}
		}
		// Runs on every path: no channel, failed search or none. It must check the status before
		// touching the element.
		terminateExecution(ts);
		// an element not found may be healed: the healer runs the action again (try 1) on the element it proposes
		if (tryNum == 0 && searchElement != null && !status.isPassed() && AiHealer.isApplicable(ts, this)) {
			AiHealer.tryHeal(ts, this);
		}
	}

	/** Waits for the dialog box of the page, whose text matches the criteria of the search. */
	private void findDialog() {
		// Only a WebDriverEngine watches prompts. With any other engine the watcher is null and
		// the dialog search fails after its tries.
		final UserPromptWatcher watcher = getCurrentChannel().getDriverEngine() instanceof WebDriverEngine web ? web.getPromptWatcher() : null;
		testElement = new TestElement(watcher);
		final int tries = maxTry > 0 ? maxTry : DEFAULT_TRY;
		// The check comes before the sleep, so a dialog that is already open ends the wait at
		// once.
		for (int i = 0; i < tries && !isFound(dialogCount()); i++) {
			sleep(delay > 0 ? delay : DEFAULT_DELAY);
		}
		if (watcher == null) {
			status.setError(ActionStatus.OBJECT_NOT_FOUND, "the browser of the channel tells no dialog box");
		} else if (dialogCount() == 0 && requiresElement()) {
			// a dialog the browser closed by itself is told as such, once
			final UserPromptWatcher.CancelledPrompt cancelled = watcher.getCancelled();
			watcher.forgetCancelled();
			status.setError(ActionStatus.OBJECT_NOT_FOUND, cancelled != null ? cancelled.describe() : "no dialog box open: " + searchElement.getAtsLearning(), 0);
		}
	}

	/** 1 when the dialog box is open and its text matches the criteria. */
	private int dialogCount() {
		// The dialog must be open and every criterion must equal the attribute of the same
		// lower-case name. With no criteria, any open dialog matches.
		if (testElement.getDialog() == null || testElement.getCount() == 0) {
			return 0;
		}
		for (CalculatedProperty p : searchElement.getCriterias()) {
			if (!p.getValue().getCalculated().equals(testElement.getAttribute(status, p.getName().toLowerCase(Locale.ROOT)))) {
				return 0;
			}
		}
		return 1;
	}

	/** The search may stop: the element the action works on is there. */
	protected boolean isFound(int count) {
		// The index is zero-based, so a count above it means the wanted element is there.
		return count > (searchElement.getIndexValue());
	}

	/** The action cannot run without its element. */
	protected boolean requiresElement() {
		return true;
	}

	/** The action itself, once the element is searched; the status says whether it was found. */
	public void terminateExecution(ActionTestScript ts) {
		status.endDuration();
	}

	/** Ends with the tries, the delay and the element: <code>new X(this, options, 1, 0, 0, element</code>. */
	@Override
	public StringBuilder getJavaCode() {
		return super.getJavaCode().append(", ").append(maxTry).append(", ").append(delay).append(", ")
				.append(searchElement == null ? "null" : searchElement.getJavaCode());
	}

	@Override
	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = super.getKeywords();
		if (searchElement != null) {
			keywords.addAll(searchElement.getKeywords());
		}
		return keywords;
	}

	/** Adds the searched element: its tag, criteria, the number of elements found and the search time. */
	@Override
	public Element getXmlElement(Document document, ScriptHeader header, int line) {
		final Element action = super.getXmlElement(document, header, line);
		if (searchElement != null) {
			final Element element = document.createElement("element");
			element.setAttribute("tag", searchElement.getTag());
			element.setAttribute("criterias", searchElement.getCriterias().stream().map(Object::toString).collect(Collectors.joining(", ")));
			// 0 when the search never ran, as when no channel is started.
			element.setAttribute("foundElements", String.valueOf(testElement == null ? 0 : testElement.getCount()));
			element.setAttribute("searchDuration", String.valueOf(searchDuration));
			action.appendChild(element);
		}
		return action;
	}

	protected static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; the search then goes on without the full
			// wait.
			Thread.currentThread().interrupt();
		}
	}
}
