/*
 * Checks ActionAssertCount.check(count, operator, value) for "=", ">=", "<=" and "<>", each with
 * one passing and one failing count against the value 2.
 */
package com.ats.script.actions;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;

public class ActionAssertCountTest {

	@Test
	public void operatorsCompareTheCountWithTheValue() {
		assertTrue(ActionAssertCount.check(2, "=", 2));
		assertFalse(ActionAssertCount.check(3, "=", 2));
		assertTrue(ActionAssertCount.check(3, ">=", 2));
		assertFalse(ActionAssertCount.check(1, ">=", 2));
		assertTrue(ActionAssertCount.check(2, "<=", 2));
		assertFalse(ActionAssertCount.check(3, "<=", 2));
		assertTrue(ActionAssertCount.check(0, "<>", 2));
		assertFalse(ActionAssertCount.check(2, "<>", 2));
	}
}
