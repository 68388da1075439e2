package com.ats.script.network;

import com.ats.executor.EditorNotifier;
import com.ats.tools.Operators;
import com.ats.tools.performance.proxy.recorder.NetworkExchangeListener;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener of the exchanges streamed by the recorder: verifies the check declarations, raises the alerts and feeds the
 * variable bindings while the actions run.
 *
 * <p>
 * Properties that need the response body are only evaluated on the body-only deliveries, the other ones on the full
 * deliveries. The first violation of a check that may fail the step is kept pending until taken by the engine.
 */
public class NetworkExchangeWatcher implements NetworkExchangeListener {
	
	/**
	 * A check appraisal as rendered in the execution report.
	 * 
	 * @param declaration raw declaration as written by the coder
	 * @param assertion   assertion part of the declaration
	 * @param url         URL of the request the assertion ran against
	 * @param method      HTTP method of the request
	 * @param actionUuid  uuid of the action that sent the request
	 * @param actionTitle title of the action that sent the request
	 * @param passed      true if the assertion succeeded
	 * @param failure     violation description (null when passed)
	 * @param stopPolicy  stop policy of the declaration
	 * @param alert       true when the line is an alert
	 */
	public record Observation(String declaration, String assertion, String url, String method, String actionUuid, String actionTitle, boolean passed, String failure, int stopPolicy, boolean alert) {

		/**
		 * Convenience constructor for the non-alert appraisals.
		 */
		public Observation(String declaration, String assertion, String url, String method, String actionUuid, String actionTitle, boolean passed, String failure, int stopPolicy) {
			// Checks and caps use this form; only raise builds alert observations.
			this(declaration, assertion, url, method, actionUuid, actionTitle, passed, failure, stopPolicy, false);
		}

		/**
		 * @return true when the declaration carries the default stopping policy
		 */
		public boolean stopping() {
			return stopPolicy == 0;
		}

	}
	
	/**
	 * A variable refresh as rendered in the execution report.
	 * 
	 * @param variableName bound variable name
	 * @param value        new value taken
	 * @param url          URL of the request providing the value
	 * @param actionUuid   uuid of the action that sent the request
	 * @param actionTitle  title of the action that sent the request
	 */
	public record Assignment(String variableName, String value, String url, String actionUuid, String actionTitle) {
	}
	
	/**
	 * Hook used to inject a binding value into the execution context.
	 */
	public interface NetworkAssignmentHandler {
		
		/**
		 * Injects a newly taken value for a binding.
		 * 
		 * @param binding     binding definition targeted by the assignment
		 * @param value       value taken
		 * @param actionTitle title of the action that sent the request
		 */
		void assign(NetworkVariable binding, String value, String actionTitle);
	}
	
	/** Declaration and country keys already notified to the editor (once per alert and country). */
	private final Set<String> alertsAnnounced = Collections.newSetFromMap(new ConcurrentHashMap<>());
	
	/** Effective check declarations. */
	private final List<NetworkCheck> checks;
	
	/** Effective bindings. */
	private final List<NetworkVariable> bindings;
	
	/** Effective alerts. */
	private final List<NetworkAlert> alerts;
	
	/** Matching exchanges counted so far, per occurrences cap. */
	private final Map<NetworkCheck, Integer> occurrences = new ConcurrentHashMap<>();
	
	/** Checks whose cap violation was already notified to the editor. */
	private final Set<NetworkCheck> capReported = Collections.newSetFromMap(new ConcurrentHashMap<>());
	
	/** Injection hook (may be null). */
	private final NetworkAssignmentHandler assignmentHandler;
	
	/** Verdicts recorded so far. */
	private final List<Observation> observations = new CopyOnWriteArrayList<>();
	
	/** Variable refreshes recorded so far. */
	private final List<Assignment> assignments = new CopyOnWriteArrayList<>();
	
	/** First violation of a non-nofail check not yet taken (null otherwise). */
	private volatile Observation pendingViolation;
	
	/**
	 * Builds a watcher without alerts.
	 *
	 * @param checks            effective check declarations
	 * @param bindings          effective bindings
	 * @param assignmentHandler injection hook
	 */
	public NetworkExchangeWatcher(List<NetworkCheck> checks, List<NetworkVariable> bindings, NetworkAssignmentHandler assignmentHandler) {
		this(checks, bindings, List.of(), assignmentHandler);
	}
	
	/**
	 * @param checks            effective check declarations
	 * @param bindings          effective bindings
	 * @param alerts            effective alerts (null for none)
	 * @param assignmentHandler injection hook
	 */
	public NetworkExchangeWatcher(List<NetworkCheck> checks, List<NetworkVariable> bindings, List<NetworkAlert> alerts, NetworkAssignmentHandler assignmentHandler) {
		// Lists are kept by reference and iterated on every exchange, so checks and bindings must
		// not be null.
		this.checks = checks;
		this.bindings = bindings;
		this.alerts = (alerts == null) ? List.of() : alerts;
		this.assignmentHandler = assignmentHandler;
	}
	
	/**
	 * Runtime callback: appraises the checks matching the exchange, raises the alerts and feeds the bindings.
	 */
	@Override
	public void onExchange(NetworkTrafficRecorder recorder, int index, NetworkTrafficRecorder.NetworkRequestDetail detail, String actionUuid, String actionTitle, boolean bodyOnly) {
		if (detail == null) {
			return;
		}
		for (NetworkCheck check : checks) {
			// Occurrence caps skip the needsBody filter below and are counted on full deliveries
			// only.
			if (NetworkCheckEvaluator.OCCURRENCES.equalsIgnoreCase(check.getProperty())) {
				// occurrence caps are counted once per exchange, on its full delivery
				if (!bodyOnly && check.covers(detail.url(), detail.method())) {
					verifyOccurrenceCap(check, detail, actionUuid, actionTitle);
				}
				continue;
			}
			// A check runs only on the delivery kind its property needs: body-only for body
			// properties, full otherwise.
			if (NetworkProperties.needsBody(check.getProperty()) != bodyOnly) {
				continue;
			}
			if (check.covers(detail.url(), detail.method())) {
				verify(check, recorder, index, detail, actionUuid, actionTitle);
			}
		}
		for (NetworkAlert alert : alerts) {
			// alerts are checked once per exchange, on its full delivery
			if (!bodyOnly && alert.covers(detail.url(), detail.method()) && alert.hits(detail.countryIso())) {
				raise(alert, detail, actionUuid, actionTitle);
			}
		}
		for (NetworkVariable binding : bindings) {
			// Bindings follow the same delivery rule as checks.
			if (NetworkProperties.needsBody(binding.getExpression()) != bodyOnly) {
				continue;
			}
			if (binding.covers(detail.url(), detail.method())) {
				feed(binding, recorder, index, detail, actionUuid, actionTitle);
			}
		}
	}
	
	/**
	 * Evaluates one assertion against the exchange; the first violation of a non-nofail check is kept pending.
	 */
	private void verify(NetworkCheck check, NetworkTrafficRecorder recorder, int index, NetworkTrafficRecorder.NetworkRequestDetail detail, String actionUuid, String actionTitle) {
		// A property that cannot be read leaves no observation and is counted neither as pass nor
		// failure.
		String actual = NetworkProperties.read(check.getProperty(), detail, recorder, index);
		if (actual == null) {
			return;
		}
		Operators operator = new Operators(check.getOperator());
		operator.updatePattern(check.getExpected());
		String error = operator.check(actual, check.getExpected());
		// Failure text example: "status is 404, " followed by the operator message.
		Observation observation = new Observation(check.getDeclaration(), check.getAssertion(), detail.url(), detail.method(), actionUuid, actionTitle, error == null, error == null ? null : (check.getProperty() + " is " + actual + ", " + error), check.getStopPolicy());
		observations.add(observation);
		if (error == null) {
			check.countPass();
			// The editor hears of the first pass of a stop or testfail check only; nofail passes
			// are not announced.
			if (check.getChecked() == 1 && !check.isNofail()) {
				EditorNotifier.checkOutcome(check.getDeclaration(), "passed");
			}
		} else {
			check.countFailure(detail.method() + " " + detail.url() + " : " + observation.failure());
			// The first failure is announced whatever the policy; later ones are not.
			if (check.getFailed() == 1) {
				EditorNotifier.checkOutcome(check.getDeclaration(), stateOf(check));
			}
			if (!check.isNofail() && pendingViolation == null) {
				// only the first violation is kept until taken
				pendingViolation = observation;
			}
		}
	}
	
	/**
	 * Verifies an occurrences cap against the running count of matching exchanges: only an overflow is reported, on
	 * the exchange that brings the count past the limit.
	 *
	 * @param check       cap declaration
	 * @param detail      exchange that just matched
	 * @param actionUuid  uuid of the action that sent the request
	 * @param actionTitle title of the action that sent the request
	 */
	private void verifyOccurrenceCap(NetworkCheck check, NetworkTrafficRecorder.NetworkRequestDetail detail, String actionUuid, String actionTitle) {
		// A non-numeric expected value or an operator such as > gives no cap, so the declaration
		// is not checked here.
		Integer cap = upperBound(check);
		if (cap == null) {
			return;
		}
		// merge counts atomically per check, and exchanges below the cap count too.
		int seen = occurrences.merge(check, 1, Integer::sum);
		// Example: "< 5" gives cap 4, so exchanges 1 to 4 return here and the 5th reaches the
		// comparison.
		if (seen <= cap) {
			return;
		}
		Operators operator = new Operators(check.getOperator());
		operator.updatePattern(check.getExpected());
		// Still run so the operator message is reused; if it passes, nothing is recorded.
		String error = operator.check(String.valueOf(seen), check.getExpected());
		if (error == null) {
			return;
		}
		// Every exchange past the cap adds an observation, but checked and failed counters are not
		// touched.
		Observation observation = new Observation(check.getDeclaration(), check.getAssertion(), detail.url(), detail.method(), actionUuid, actionTitle, false, "occurrences is " + seen + ", " + error, check.getStopPolicy());
		observations.add(observation);
		// The editor hears of the overflow only once per check.
		if (capReported.add(check)) {
			EditorNotifier.checkOutcome(check.getDeclaration(), stateOf(check));
		}
		if (!check.isNofail() && pendingViolation == null) {
			pendingViolation = observation;
		}
	}
	
	/**
	 * Highest count still passing an occurrences cap.
	 *
	 * @param check cap declaration
	 * @return the last count still passing the comparison, or null when the declaration does not read as a cap
	 */
	static Integer upperBound(NetworkCheck check) {
		String expected = check.getExpected();
		String operator = check.getOperator();
		if (expected == null || operator == null) {
			return null;
		}
		int bound;
		try {
			bound = Integer.parseInt(expected.trim());
		} catch (NumberFormatException notACount) {
			return null;
		}
		// "< 5" gives 4, "<= 5", "= 5" and "== 5" give 5; any other operator, or a value like 2xx,
		// gives no cap.
		return switch (operator) {
		case "<", "<<" -> bound - 1;
		case "<=", "=", "==" -> bound;
		default -> null;
		};
	}
	
	/**
	 * Records an answer from a checked country; the editor is notified once per alert and country.
	 *
	 * @param alert       alert declaration
	 * @param detail      exchange that just answered from a checked country
	 * @param actionUuid  uuid of the action that sent the request
	 * @param actionTitle title of the action that sent the request
	 */
	private void raise(NetworkAlert alert, NetworkTrafficRecorder.NetworkRequestDetail detail, String actionUuid, String actionTitle) {
		String iso = detail.countryIso();
		// Example: "Germany (DE)", or just the code when no country name is known.
		String zone = (detail.countryName() == null) ? iso : (detail.countryName() + " (" + iso + ")");
		alert.countHit(iso, detail.method() + " " + detail.url() + " -> " + zone);
		// Every hit is logged as a failed observation, whatever the policy.
		observations.add(new Observation(alert.getDeclaration(), alert.getAssertion(), detail.url(), detail.method(), actionUuid, actionTitle, false, "reached " + zone, alert.getStopPolicy(), true));
		// Keyed on declaration text and code, so alerts with identical text share announcements.
		// countHit already ran, so a testfail alert is announced as alert+failed.
		if (alertsAnnounced.add(alert.getDeclaration() + " " + iso)) {
			EditorNotifier.checkOutcome(alert.getDeclaration(), alert.isFailure() ? "alert+failed" : "alert");
		}
	}
	
	/**
	 * Feeds a binding from the exchange when its value changed.
	 */
	private void feed(NetworkVariable binding, NetworkTrafficRecorder recorder, int index, NetworkTrafficRecorder.NetworkRequestDetail detail, String actionUuid, String actionTitle) {
		String value = NetworkProperties.read(binding.getExpression(), detail, recorder, index);
		if (value == null) {
			return;
		}
		// An equal value, even from another request, is neither recorded nor reinjected.
		if (value.equals(binding.getValue())) {
			return;
		}
		// The binding holds the new value before the handler receives it.
		binding.take(value);
		assignments.add(new Assignment(binding.getVariableName(), value, detail.url(), actionUuid, actionTitle));
		if (assignmentHandler != null) {
			assignmentHandler.assign(binding, value, actionTitle);
		}
	}
	
	/**
	 * Editor state of a failing check, depending on its stop policy.
	 * 
	 * @param check failing check declaration
	 */
	public static String stateOf(NetworkCheck check) {
		// Any policy other than 1 or 2 reads as stopping.
		return switch (check.getStopPolicy()) {
		case 1 -> "failed+ignored";
		case 2 -> "failed+continue";
		default -> "failed+stop";
		};
	}
	
	/**
	 * @return the first pending violation of a non-nofail check (reset), null if none
	 */
	public Observation takePendingViolation() {
		// Clears the slot so the next violation can become pending.
		Observation violation = pendingViolation;
		pendingViolation = null;
		return violation;
	}
	
	/**
	 * @return a copy of the verdicts recorded so far
	 */
	public List<Observation> getObservations() {
		// A snapshot: later observations do not appear in the returned list.
		return new ArrayList<>(observations);
	}
	
	/**
	 * @return a copy of the variable refreshes recorded so far
	 */
	public List<Assignment> getAssignments() {
		return new ArrayList<>(assignments);
	}
	
}
