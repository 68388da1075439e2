/*
 * Checks the rules the healer uses to decide whether a failed action may be healed, whether a
 * suite turns healing off, and how a selector proposal becomes a searched element. Each test
 * builds actions on one shared script, marks them failed with a chosen status code and data, then
 * asks the static helpers of AiHealer for a verdict.
 */
package com.ats.executor.healing;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionAssertCount;
import com.ats.script.actions.ActionMouseKey;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.logger.ExecutionLogger;

public class HealRulesTest {

	/**
	 * Context for every element and action built in this class.
	 */
	private final ActionTestScript script = new ActionTestScript(new ExecutionLogger());

	/**
	 * The chain is copied into an ArrayList, so the element gets a modifiable list rather than the
	 * fixed one that List.of returns.
	 */
	private SearchedElement element(String... chain) {
		return new SearchedElement(script, new ArrayList<>(List.of(chain)));
	}

	/**
	 * Returns the same action it was given, so a call can be nested inside an assertion; the click
	 * below is passed through here again with a new status for each check.
	 */
	private <A extends Action> A failed(A action, int code, Object data) {
		final ActionStatus status = new ActionStatus(null, "heal.Rules", 3);
		status.setError(code, "failed", data);
		action.setStatus(status);
		return action;
	}

	/**
	 * Builds an assert-count on LI that expects `operator value` and has failed with the given
	 * code, with `found` as its data. For example, count("=", 1, ELEMENT_COUNT_FAIL, 0) expects
	 * exactly one element and found none.
	 */
	private ActionAssertCount count(String operator, int value, int code, int found) {
		return failed(new ActionAssertCount(script, new ExecuteOptions(), 1, 0, 0, element("LI"), operator, value), code, found);
	}

	@Test
	public void onlyAnElementNotFoundIsHealed() {
		final ActionMouseKey click = new ActionMouseKey(script, new ExecuteOptions(), 1, 0, 0, element("BUTTON [id = go]"), new Mouse(Mouse.CLICK));
		assertTrue(AiHealer.isHealableError(failed(click, ActionStatus.OBJECT_NOT_FOUND, null)));
		assertFalse(AiHealer.isHealableError(failed(click, ActionStatus.OBJECT_NOT_INTERACTABLE, null)));
		// a count assertion is healed only when nothing was found, and only when it expects exactly one element
		assertTrue(AiHealer.isHealableError(count("=", 1, ActionStatus.ELEMENT_COUNT_FAIL, 0)));
		// Two elements were found, so there is nothing to pick between: not healable.
		assertFalse(AiHealer.isHealableError(count("=", 1, ActionStatus.ELEMENT_COUNT_FAIL, 2)));
		assertTrue(AiHealer.isSupportedAction(count("=", 1, ActionStatus.ELEMENT_COUNT_FAIL, 0)));
		// An "at least one" count is not supported, even when nothing was found.
		assertFalse(AiHealer.isSupportedAction(count(">=", 1, ActionStatus.ELEMENT_COUNT_FAIL, 0)));
		// healing is not configured in this process: the action fails as it is
		assertEquals(AiHealer.tryHeal(script, failed(click, ActionStatus.OBJECT_NOT_FOUND, null)), HealResult.SKIPPED_DISABLED);
	}

	@Test
	public void theSuiteOfTheTopScriptSwitchesHealingOff() {
		final ActionTestScript top = new ActionTestScript(new ExecutionLogger());
		final ActionTestScript called = new ActionTestScript(new ExecutionLogger());
		// The called script is linked to the top one, so its suite parameters are looked up there.
		called.setTopScript(top);
		assertFalse(AiHealer.isOffForSuite(called));
		// Surrounding spaces and upper case still switch healing off.
		top.getTestParameters().put(AiHealer.SUITE_PARAMETER, " FALSE ");
		assertTrue(AiHealer.isOffForSuite(called));
	}

	@Test
	public void theProposalKeepsTheIndexAndShadowRootOfTheOriginal() {
		final SearchedElement original = element("BUTTON [id = go, index = 1, shadow-root = true]", "DIV [id = host]");
		// The proposal's spacing is normalized and the index and shadow-root of the original's
		// first element are appended. The proposal's own parent, FORM, replaces the original's DIV
		// host.
		final SearchedElement healed = AiHealer.parseSelectorProposal("BUTTON [id=go-button, text = Go, again] -> FORM [id = form]", original);
		assertEquals(healed.getAtsLearning(), "BUTTON [id = go-button, text = Go, again, index = 1, shadow-root = true] -> FORM [id = form]");
		assertEquals(AiHealer.parseSelectorProposal("not a selector!", original), null);
	}
}
