package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Clicks an element: <code>click</code>, <code>click-double</code> or <code>click-right -&gt; element</code>.
 */
public class ActionMouseKey extends ActionMouse {

	public ActionMouseKey(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, Mouse mouse) {
		super(script, options, stopPolicy, maxTry, delay, element, mouse);
	}

	@Override
	protected void perform(Actions actions, WebElement element) {
		switch (mouse.getType()) {
		case Mouse.DOUBLE_CLICK -> actions.doubleClick(element).perform();
		case Mouse.RIGHT_CLICK -> actions.contextClick(element).perform();
		default -> element.click();
		}
	}
}
