/*
 * Wait hooks called around GUI actions: each overload taking a WaitContext by default drops the
 * context and delegates to the matching two-argument method that implementers must supply, while
 * the before-action and after-action hooks do nothing unless overridden.
 */
package com.ats.tools.wait;

import com.ats.executor.channels.Channel;
import com.ats.executor.drivers.engines.WebDriverEngine;

public interface IWaitGuiReady {

	/**
	 * Implementers that need the script, line or search rank override this overload; otherwise the
	 * call falls through to the two-argument form below.
	 */
	default void waitBeforeSearchElement(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
		waitBeforeSearchElement(channel, engine);
	}

	default void waitBeforeMouseMoveToElement(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
		waitBeforeMouseMoveToElement(channel, engine);
	}

	default void waitBeforeSwitchWindow(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
		waitBeforeSwitchWindow(channel, engine);
	}

	default void waitBeforeEnterText(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
		waitBeforeEnterText(channel, engine);
	}

	default void waitBeforeGotoUrl(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
		waitBeforeGotoUrl(channel, engine);
	}

	// sans effet par défaut : les implémentations existantes ne changent pas
	default void waitBeforeAction(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
	}

	/**
	 * Like waitBeforeAction, this is empty by default, so an implementation that does not override
	 * it adds no wait after an action.
	 */
	default void waitAfterAction(final Channel channel, final WebDriverEngine engine, final WaitContext context) {
	}

	void waitBeforeSearchElement(Channel channel, WebDriverEngine engine);

	void waitBeforeMouseMoveToElement(Channel channel, WebDriverEngine engine);

	void waitBeforeSwitchWindow(Channel channel, WebDriverEngine engine);

	void waitBeforeEnterText(Channel channel, WebDriverEngine engine);

	void waitBeforeGotoUrl(Channel channel, WebDriverEngine engine);

	@Override
	String toString();
}
