/*
 * Tests the parser for network check, set-var and alert lines, and how stop policies decide what
 * NetworkExchangeWatcher keeps when exchanges fail. It also tests how Operators compares values.
 * The assertions tie the flags to stop policies: none gives 0, nofail gives 1 and testfail gives
 * 2. An alert raised without testfail fails nothing.
 */
package com.ats.script.network;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.tools.Operators;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder.NetworkRequestDetail;

public class NetworkDeclarationsTest {

	@Test
	public void parserReadsTheThreeKindsOfLineAndRejectsAMalformedOne() {
		final NetworkCheck check = NetworkDeclarationParser.parseCheck("check [nofail] -> POST .*/api -> duration <= 300");
		assertEquals(check.getMethodFilter(), "POST");
		assertEquals(check.getAssertion(), "duration <= 300");
		// The method filter matches regardless of case, and a different method is not covered.
		assertTrue(check.covers("http://h/api", "post"));
		assertFalse(check.covers("http://h/api", "GET"));

		final NetworkVariable binding = NetworkDeclarationParser.parseSetVar("set-var -> id <- GET .*/data\\.json -> content[items[0].id]");
		assertEquals(binding.getVariableName(), "id");
		assertEquals(binding.getExpression(), "content[items[0].id]");

		final NetworkAlert alert = NetworkDeclarationParser.parseAlert("alert [testfail] -> .* -> country in CN,RU");
		assertEquals(alert.getListName(), "CN,RU");
		assertEquals(alert.getStopPolicy(), 2);
		// the documented star selector takes every URL
		assertTrue(NetworkDeclarationParser.parseAlert("alert [testfail] -> * -> country in CN").covers("http://h/a", "GET"));

		// The line is recognised as a check by its start, but parsing fails because there is no
		// "->" before the assertion.
		assertTrue(NetworkDeclarationParser.isCheckLine("check -> .* status 200"));
		assertNull(NetworkDeclarationParser.parseCheck("check -> .* status 200"));
		assertNull(NetworkDeclarationParser.parseSetVar("set-var -> id GET .* -> content"));
		// "is" is not an accepted alert operator, so the line is rejected.
		assertNull(NetworkDeclarationParser.parseAlert("alert -> .* -> country is FR"));
	}

	@Test
	public void stopPoliciesDecideWhichFailuresStopOrFailTheTest() {
		final List<NetworkCheck> checks = new ArrayList<>();
		for (String line : List.of("check [nofail] -> .* -> status = 404", "check [testfail] -> .* -> status = 404", "check -> .* -> status = 404")) {
			checks.add(NetworkDeclarationParser.parseCheck(line));
		}
		assertEquals(checks.stream().map(NetworkDeclaration::getStopPolicy).toList(), List.of(1, 2, 0));
		final NetworkAlert alert = NetworkDeclarationParser.parseAlert("alert -> .* -> country in DE");
		// After resolving against a list, an alert without testfail has stop policy 1.
		alert.resolve(List.of("DE"));
		assertEquals(alert.getStopPolicy(), 1);

		final NetworkExchangeWatcher watcher = new NetworkExchangeWatcher(checks, List.of(), List.of(alert), null);
		// A status of 200 against an expected 404 makes all three checks fail on this one
		// exchange.
		watcher.onExchange(null, 0, new NetworkRequestDetail("http://h/a", "GET", 200, 5, List.of(), List.of(), List.of(), "DE", "Germany"), "a1", "goto", false);
		// the nofail check only counts its failure; the first failure of the others is kept to be applied
		assertFalse(checks.get(0).isFailure());
		assertTrue(checks.get(1).isFailure() && checks.get(2).isFailure());
		// Only one pending violation is kept and taking it clears it, so the second take gives
		// null.
		final NetworkExchangeWatcher.Observation violation = watcher.takePendingViolation();
		assertNotNull(violation);
		// The kept violation is the testfail check's, the first failure that is not nofail.
		assertEquals(violation.stopPolicy(), 2);
		assertNull(watcher.takePendingViolation());
		// an alert without testfail is raised but fails nothing
		assertTrue(alert.isRaised());
		assertFalse(alert.isFailure());
	}

	@Test
	public void operatorsCompareNumbersByValueTextAndPatterns() {
		assertNull(check("=", "200", "200"));
		assertNull(check("<>", "200", "404"));
		// Numbers compare by value, so 9 is under 10 even though the text would sort the other
		// way.
		assertNull(check("<", "9", "10"));
		assertNull(check(">=", "10", "10"));
		// Non-numbers are compared as text, and "abc" is not greater than "abd".
		assertNotNull(check(">", "abc", "abd"));
		// With =~, "2xx" matches any three-digit status starting with 2. A regular expression also
		// works, and a pattern that is not a valid expression such as "a(b" still matches equal
		// text.
		assertNull(check("=~", "204", "2xx"));
		assertEquals(check("=~", "404", "2xx"), "expected =~ 2xx");
		assertNull(check("=~", "application/json", "application/.*"));
		assertNull(check("=~", "a(b", "a(b"));
	}

	/**
	 * updatePattern must run before check so that =~ has a pattern to match; a null result means
	 * the check passed.
	 */
	private static String check(String operator, String actual, String expected) {
		final Operators operators = new Operators(operator);
		operators.updatePattern(expected);
		return operators.check(actual, expected);
	}
}
