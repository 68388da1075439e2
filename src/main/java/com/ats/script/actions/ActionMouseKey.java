package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.drivers.engines.CoverProbe;
import com.ats.executor.healing.CoveredResolution;
import com.ats.executor.healing.CoveredResolutionRegistry;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.List;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Clicks an element: <code>click</code>, <code>click-double</code> or <code>click-right -&gt; element</code>.
 * A click on an element partly covered by another one reaches it where it shows; a click on an
 * element wholly covered fails and names the element that covers it.
 */
public class ActionMouseKey extends ActionMouse {

	/* @formatter:off */
	/* Null when the centre of the element takes the click; else the element over the centre and, when
	 * one of the points of a 5 x 5 grid on the element takes the click, its offset from the centre */
	private static final String COVER_SCRIPT =
		"var e=arguments[0];e.scrollIntoView({block:'center',inline:'center'});"
		+ "var r=e.getBoundingClientRect(),root=e.getRootNode().elementFromPoint?e.getRootNode():document;"
		+ "function at(x,y){return root.elementFromPoint(r.left+x,r.top+y);}"
		+ "function hits(x,y){var h=at(x,y);return h!==null&&(h===e||e.contains(h));}"
		+ "var cx=r.width/2,cy=r.height/2;if(hits(cx,cy)){return null;}"
		+ "var c=at(cx,cy),cover=c===null?'':c.tagName+(c.id?' [id = '+c.id+']':'');"
		+ "for(var i=1;i<5;i++){for(var j=1;j<5;j++){var x=r.width*i/5,y=r.height*j/5;"
		+ "if(hits(x,y)){return [cover,Math.round(x-cx),Math.round(y-cy)];}}}"
		+ "return [cover];";
	/* @formatter:on */

	/** The start of the failure of a click on a wholly covered element, followed by the cover. */
	static final String COVERED = "element covered by ";

	public ActionMouseKey(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, Mouse mouse) {
		super(script, options, stopPolicy, maxTry, delay, element, mouse);
	}

	@Override
	protected void perform(Actions actions, WebElement element) {
		// The probe script also scrolls the element to the centre of the viewport before it tests
		// any point.
		final CoverProbe probe = probe(element);
		// Registered before the throw below, so a blocked click is reported as well as a settled
		// one.
		if (probe != null) {
			// how the cover was settled, for the report of the action
			CoveredResolutionRegistry.register(status.getTestName(), status.getTestLine(), new CoveredResolution(probe.getSelector(),
					probe.getOffsetX(), probe.getOffsetY(), probe.getVerdict() == CoverProbe.Verdict.BLOCKED, null));
		}
		if (probe != null && probe.getVerdict() == CoverProbe.Verdict.BLOCKED) {
			// The COVERED prefix is what makes ActionMouse report OBJECT_COVERED.
			throw new IllegalStateException(COVERED + probe.getSelector());
		}
		// The centre takes the click. A single click goes through WebElement.click, and double and
		// right clicks through Actions.
		if (probe == null) {
			switch (mouse.getType()) {
			case Mouse.DOUBLE_CLICK -> actions.doubleClick(element).perform();
			case Mouse.RIGHT_CLICK -> actions.contextClick(element).perform();
			default -> element.click();
			}
			return;
		}
		// The offset is taken from the centre. Example: on an element 100 × 50, a grid point at
		// 1/5, 1/5 gives 20 - 50 = -30 and 10 - 25 = -15.
		actions.moveToElement(element, probe.getOffsetX(), probe.getOffsetY());
		switch (mouse.getType()) {
		case Mouse.DOUBLE_CLICK -> actions.doubleClick();
		case Mouse.RIGHT_CLICK -> actions.contextClick();
		default -> actions.click();
		}
		actions.perform();
	}

	/** Where the click reaches the element: null at its centre. */
	private CoverProbe probe(WebElement element) {
		final Object found = ((JavascriptExecutor) getCurrentChannel().getDriverEngine().getAtsRemoteDriver()).executeScript(COVER_SCRIPT, element);
		// A null from the script means the centre takes the click; any other non-list result is
		// treated the same way.
		if (!(found instanceof List<?> cover)) {
			return null;
		}
		// A list with only the cover means no grid point reached the element.
		if (cover.size() < 3) {
			return CoverProbe.blocked(String.valueOf(cover.get(0)));
		}
		// Script numbers may arrive as Long or Double; reading them as Number covers both.
		return CoverProbe.clickable(String.valueOf(cover.get(0)), ((Number) cover.get(1)).intValue(), ((Number) cover.get(2)).intValue());
	}
}
