/*
 * Tests SearchedElement against a live Chrome channel. The page holds spans of class x in two
 * divs, plus a div whose open shadow root holds a b element. Each chain lists the sought element
 * first and then its ancestors, and the expected texts follow document order.
 */
package com.ats.element;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.WebElement;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import com.ats.element.test.TestElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.ExecutionLogger;

public class SearchedElementTest {

	private static final String PAGE = "<div id='a'><span class='x'>one</span><span class='x'>two</span></div>"
			+ "<div id='b'><span class='x'>three</span></div><div id='host'></div>"
			+ "<script>document.getElementById('host').attachShadow({mode:'open'}).innerHTML='<b>inside</b>';</script>";

	private final ActionTestScript script = new ActionTestScript(new ExecutionLogger());

	@BeforeClass
	public void openPage() {
		final ActionStatus status = new ActionStatus();
		script.startChannel(status, "elements", "chrome", new ArrayList<>());
		assertTrue(status.isPassed(), status.getMessage());
		script.getCurrentChannel().getDriverEngine().getAtsRemoteDriver()
				.get("data:text/html," + URLEncoder.encode(PAGE, StandardCharsets.UTF_8).replace("+", "%20"));
	}

	@AfterClass(alwaysRun = true)
	public void close() {
		script.closeChannels();
	}

	private List<String> texts(String... chain) {
		// The first string of the chain is the element sought, and each next one is a parent that
		// narrows where it is searched.
		final SearchedElement element = new SearchedElement(script, new ArrayList<>(Arrays.asList(chain)));
		return element.find(script.getCurrentChannel()).stream().map(WebElement::getText).toList();
	}

	@Test
	public void criteriaMustAllMatch() {
		assertEquals(texts("SPAN [class = x]"), List.of("one", "two", "three"));
		assertEquals(texts("span [class = x, text = two]"), List.of("two"));
		assertEquals(texts("SPAN [class = y]"), List.of());
		assertEquals(texts("SPAN [xpath = //div[@id='a']/span]"), List.of("one", "two"));
	}

	@Test
	public void parentChainLimitsTheSearch() {
		assertEquals(texts("SPAN [class = x]", "DIV [id = b]"), List.of("three"));
		// an ancestor keeps its index-th match, the first by default
		assertEquals(texts("SPAN", "DIV"), List.of("one", "two"));
		// Index 1 picks the second div, div b, so only its span is left.
		assertEquals(texts("SPAN", "DIV [index = 1]"), List.of("three"));
		// An ancestor with no match leaves nothing to search in, which gives an empty list rather
		// than an error.
		assertEquals(texts("SPAN", "DIV [id = none]"), List.of());
	}

	@Test
	public void indexChoosesTheElementOfTheAction() {
		final SearchedElement element = new SearchedElement(script, new ArrayList<>(List.of("SPAN [class = x, index = 1]")));
		assertEquals(element.getIndexValue(), 1);
		assertEquals(element.getAtsLearningCode(), "SPAN [class = x, index = 1]");
		// Of the three matches (one, two, three), index 1 selects the second, so the text is two.
		assertEquals(new TestElement(element.find(script.getCurrentChannel()), element.getIndexValue()).getWebElement().getText(), "two");
	}

	@Test
	public void shadowRootIsSearchedOnlyWhenAsked() {
		// Without shadow-root = true, the b inside the host's open shadow root is not found.
		assertEquals(texts("B", "DIV [id = host]"), List.of());
		assertEquals(texts("B [shadow-root = true]", "DIV [id = host]"), List.of("inside"));
	}
}
