package com.ats.element;

import com.ats.data.Rectangle;
import com.ats.executor.channels.Channel;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.generator.variables.CalculatedValue;
import com.ats.graphic.AiImageSearch;
import com.ats.graphic.ImageTemplateMatchingAi;
import com.ats.graphic.ImageTemplateMatchingMS;
import com.ats.script.Script;
import com.ats.tools.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.WebElement;

/**
 * An element to find, written as a chain of segments joined by "-&gt;", the target first and then
 * its ancestors: <code>BUTTON [id = go] -&gt; FORM [name = login]</code>. A segment is a tag (or
 * <code>*</code>) with criteria <code>name = value</code>; <code>text</code> is the visible text,
 * <code>xpath</code> an XPath expression, <code>index</code> the rank of the element among those
 * found (0 for the first) and <code>shadow-root = true</code> searches the element inside the shadow
 * root of its parent.
 */
public class SearchedElement {

	private static final Pattern SEGMENT = Pattern.compile("^\\s*(@?[A-Za-z*][A-Za-z0-9_*-]*)\\s*(?:\\[(.*)\\])?\\s*$");

	/** A criterion starts at a comma followed by a name and "=", so commas inside a value are kept. */
	private static final Pattern CRITERIA_SEPARATOR = Pattern.compile(",\\s*(?=[A-Za-z][A-Za-z0-9_-]*\\s*=)");

	private static final String INDEX = "index";
	private static final String SHADOW_ROOT = "shadow-root";
	private static final String XPATH = "xpath";
	private static final String RECORD = "@RECORD";
	private static final String DIALOG = "DIALOG";
	private static final String IMAGE_SOURCE = "src";
	private static final String ASSETS = "assets:///";

	/* The elements at points of a screenshot, whose pixels are the page's times its device pixel ratio */
	private static final String ELEMENTS_AT_POINTS = "var ratio=window.devicePixelRatio||1,out=[];"
			+ "arguments[0].forEach(function(p){var e=document.elementFromPoint(p[0]/ratio,p[1]/ratio);if(e&&out.indexOf(e)<0){out.push(e);}});"
			+ "result=out;";

	/* @formatter:off */
	/* Finds the elements of a chain, given from the outermost ancestor to the target: an ancestor keeps
	 * its index-th match, the target returns all its matches */
	private static final String SEARCH_SCRIPT =
		"var chain=arguments[0];"
		+ "function textOf(e){return (e.innerText||e.textContent||'').trim();}"
		+ "function ok(e,crit){for(var i=0;i<crit.length;i++){var n=crit[i][0],v=crit[i][1],a;"
		+ "if(n==='text'){a=textOf(e);}else{a=e.getAttribute(n);if(a===null&&(n in e)&&typeof e[n]!=='object'&&typeof e[n]!=='function'){a=String(e[n]);}}"
		+ "if(a===null||a===undefined||String(a)!==v){return false;}}return true;}"
		+ "function find(root,seg){var list=[],out=[];"
		+ "if(seg.xpath){var r=document.evaluate(seg.xpath,root,null,XPathResult.ORDERED_NODE_SNAPSHOT_TYPE,null);for(var i=0;i<r.snapshotLength;i++){list.push(r.snapshotItem(i));}}"
		+ "else{list=root.querySelectorAll(seg.tag);}"
		+ "for(var i=0;i<list.length;i++){if(ok(list[i],seg.crit)){out.push(list[i]);}}return out;}"
		+ "var roots=[document];"
		+ "for(var s=0;s<chain.length;s++){var seg=chain[s],found=[];"
		+ "for(var r=0;r<roots.length;r++){var root=roots[r];if(seg.shadow&&root.shadowRoot){root=root.shadowRoot;}found=found.concat(find(root,seg));}"
		+ "if(s==chain.length-1){return found;}roots=seg.index<found.length?[found[seg.index]]:[];}"
		+ "return [];";
	/* @formatter:on */

	private final SearchedElement parent;
	private final CalculatedValue index;
	private final boolean shadowRoot;
	private final String tag;
	private final List<CalculatedProperty> criterias = new ArrayList<>();
	private final List<String> segments;
	private AiImageSearch imageSearch;

	public SearchedElement(Script script, ArrayList<String> elements) {
		this(script, elements, 0);
	}

	private SearchedElement(Script script, List<String> elements, int from) {
		final String segment = elements.get(from).trim();
		final Matcher m = SEGMENT.matcher(segment);
		if (!m.matches()) {
			throw new IllegalArgumentException("not an element: " + segment);
		}
		this.segments = new ArrayList<>();
		// Each element keeps its own segment and those of its ancestors, so getAtsLearning of a
		// parent prints only its part of the chain.
		elements.subList(from, elements.size()).forEach(e -> segments.add(e.trim()));
		this.tag = m.group(1);
		// Each segment builds its parent from the next one, so the chain is as deep as its
		// segments and the last one has no parent.
		this.parent = from + 1 < elements.size() ? new SearchedElement(script, elements, from + 1) : null;

		CalculatedValue idx = new CalculatedValue(0);
		boolean shadow = false;
		// index and shadow-root are taken out of the criteria, and every other name, xpath and
		// text included, stays one. A repeated index keeps the last.
		if (m.group(2) != null && !m.group(2).isBlank()) {
			for (String criterion : CRITERIA_SEPARATOR.split(m.group(2).trim())) {
				final CalculatedProperty property = new CalculatedProperty(script, criterion);
				if (INDEX.equalsIgnoreCase(property.getName())) {
					idx = property.getValue();
				} else if (SHADOW_ROOT.equalsIgnoreCase(property.getName())) {
					// Any value but "true", in any case, leaves the search outside the shadow
					// root. The raw text is read, not a calculated value.
					shadow = "true".equalsIgnoreCase(property.getValue().getData());
				} else {
					criterias.add(property);
				}
			}
		}
		this.index = idx;
		this.shadowRoot = shadow;
	}

	public SearchedElement(SearchedElement parent, CalculatedValue index, boolean shadowRoot, String tag, CalculatedProperty[] criterias) {
		this.parent = parent;
		this.index = index;
		this.shadowRoot = shadowRoot;
		this.tag = tag;
		this.criterias.addAll(List.of(criterias));
		this.segments = new ArrayList<>();
		// The segments are rebuilt in the parsed form, the target first, as getAtsLearning and
		// getJavaCode print them.
		segments.add(getAtsLearningCode());
		if (parent != null) {
			segments.addAll(parent.segments);
		}
	}

	public SearchedElement getParent() {
		return parent;
	}

	public String getTag() {
		return tag;
	}

	public List<CalculatedProperty> getCriterias() {
		return criterias;
	}

	public CalculatedValue getIndex() {
		return index;
	}

	/** The rank of the element among those found, 0 for the first. */
	public int getIndexValue() {
		try {
			// A negative or non-numeric rank gives 0: "-2" and "x" both give the first element.
			return Math.max(0, Integer.parseInt(index.getCalculated().trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isShadowRoot() {
		return shadowRoot;
	}

	/** The dialog box (alert, confirm, prompt) the page opened: a <code>DIALOG</code> target with no parent. */
	public boolean isDialog() {
		// A DIALOG segment with a parent is searched as an ordinary tag.
		return DIALOG.equalsIgnoreCase(tag) && parent == null;
	}

	public boolean isRecordSearch() {
		return RECORD.equalsIgnoreCase(tag);
	}

	/** The XPath expression of the element, null when it is found by its tag and criteria. */
	public String getSelector() {
		for (CalculatedProperty p : criterias) {
			if (XPATH.equalsIgnoreCase(p.getName())) {
				return p.getValue().getCalculated();
			}
		}
		return null;
	}

	/** The capture a @RECORD element asks: its duration and device criteria, 0 when absent or not a number. */
	public int[] updateRecordSelector() {
		final int[] durationDevice = new int[2];
		for (CalculatedProperty p : criterias) {
			// Slot 0 is the duration and 1 the device; other criteria are ignored and a repeated
			// name keeps the last. "duration = 5" alone gives {5, 0}.
			final int slot = "duration".equalsIgnoreCase(p.getName()) ? 0 : "device".equalsIgnoreCase(p.getName()) ? 1 : -1;
			if (slot >= 0) {
				durationDevice[slot] = Utils.string2Int(p.getValue().getCalculated().trim(), 0);
			}
		}
		return durationDevice;
	}

	/** The whole chain as written in a script, the target first. */
	public String getAtsLearning() {
		return String.join(" -> ", segments);
	}

	/** The target segment as written in a script. */
	public String getAtsLearningCode() {
		// The index is written from its raw text, so a variable stays a variable. A rank of 0 is
		// never written.
		if (criterias.isEmpty() && getIndexValue() == 0 && !shadowRoot) {
			return tag;
		}
		final List<String> parts = new ArrayList<>();
		for (CalculatedProperty p : criterias) {
			parts.add(p.toString());
		}
		if (getIndexValue() > 0) {
			parts.add(INDEX + " = " + index.getData());
		}
		if (shadowRoot) {
			parts.add(SHADOW_ROOT + " = true");
		}
		return tag + " [" + String.join(", ", parts) + "]";
	}

	public StringBuilder getJavaCode() {
		final StringBuilder code = new StringBuilder("new SearchedElement(this, new ArrayList<>(List.of(");
		for (int i = 0; i < segments.size(); i++) {
			code.append(i > 0 ? ", " : "").append(Script.javaString(segments.get(i).trim()));
		}
		return code.append(")))");
	}

	public Collection<String> getKeywords() {
		final List<String> keywords = new ArrayList<>();
		keywords.add(tag);
		for (CalculatedProperty p : criterias) {
			keywords.add(p.getName());
			keywords.add(p.getValue().getData());
		}
		if (parent != null) {
			keywords.addAll(parent.getKeywords());
		}
		return keywords;
	}

	/** The kind of locator of the target: 0 attributes, 1 XPath, 2 image, 3 position. */
	public int getLocatorType() {
		// An xpath criterion wins over the @IMAGE tag. A target with no criterion at all is found
		// by position.
		if (getSelector() != null) {
			return 1;
		}
		if ("@IMAGE".equalsIgnoreCase(tag)) {
			return 2;
		}
		return criterias.isEmpty() ? 3 : 0;
	}

	/** A locator that breaks with small changes of the page: an XPath, a rank or a bare tag. */
	public boolean isFragile() {
		return getSelector() != null || getIndexValue() > 0 || criterias.isEmpty();
	}

	/**
	 * Finds the elements of the chain in the page of a channel.
	 *
	 * @return all the elements that match the target, in the order of the page
	 */
	@SuppressWarnings("unchecked")
	public List<WebElement> find(Channel channel) {
		if (getLocatorType() == 2) {
			return findImage(channel);
		}
		if (isRecordSearch()) {
			// A @RECORD segment stands for the media element its parent finds; without a parent
			// nothing is found.
			return parent == null ? List.of() : parent.find(channel);
		}
		final List<Object> chain = new ArrayList<>();
		for (SearchedElement e = this; e != null; e = e.parent) {
			// Inserted at the front so the chain runs from the outermost ancestor to the target,
			// the order in which the page script walks it.
			chain.add(0, e.toSearch());
		}
		final Object found = channel.executeScript(channel.newActionStatus(), SEARCH_SCRIPT, chain);
		// Any answer but a list gives no element.
		return found instanceof List<?> list ? (List<WebElement>) list : List.of();
	}

	/** What the last search of an image asked the AI, null when it asked none. */
	public AiImageSearch getImageSearch() {
		return imageSearch;
	}

	/**
	 * Finds the template of an <code>@IMAGE [src = assets:///images/go.png]</code> element, a picture
	 * of the project's assets, in the screenshot of the channel: by a vision AI among the pixel
	 * matches when an image provider is configured, else by the pixel matches at three scales.
	 *
	 * @return the elements under the centres of the places found, in the order of the matches
	 */
	@SuppressWarnings("unchecked")
	private List<WebElement> findImage(Channel channel) {
		// Cleared first so a search that ends before asking leaves no outcome of an earlier one.
		imageSearch = null;
		final byte[] template = template();
		if (template == null) {
			return List.of();
		}
		final byte[] screen = channel.getPageScreenShot();
		final List<Rectangle> places;
		if (ImageTemplateMatchingAi.isAvailable()) {
			final ImageTemplateMatchingAi matcher = new ImageTemplateMatchingAi(template);
			places = matcher.findOccurrences(screen);
			imageSearch = matcher.outcome();
		} else {
			places = new ImageTemplateMatchingMS(template).findOccurrences(screen);
		}
		final List<List<Double>> centres = new ArrayList<>();
		for (Rectangle r : places) {
			// The centre is in screenshot pixels: a place at (100, 40) of 20 by 10 gives (110,
			// 45). The page script divides it by the device pixel ratio.
			centres.add(List.of(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2));
		}
		final Object found = channel.executeScript(channel.newActionStatus(), ELEMENTS_AT_POINTS, centres);
		return found instanceof List<?> list ? (List<WebElement>) list : List.of();
	}

	/** The bytes of the picture named by the <code>src</code> criterion, null when it cannot be read. */
	private byte[] template() {
		for (CalculatedProperty p : criterias) {
			if (IMAGE_SOURCE.equalsIgnoreCase(p.getName())) {
				final String src = p.getValue().getCalculated().trim();
				final Path assets = Paths.get(System.getProperty("user.dir"), "src", "assets");
				try {
					return Files.readAllBytes(src.startsWith(ASSETS) ? assets.resolve(src.substring(ASSETS.length())) : assets.resolve(src));
				} catch (IOException | InvalidPathException e) {
					return null;
				}
			}
		}
		return null;
	}

	private Map<String, Object> toSearch() {
		final Map<String, Object> search = new HashMap<>();
		final List<List<String>> crit = new ArrayList<>();
		for (CalculatedProperty p : criterias) {
			if (!XPATH.equalsIgnoreCase(p.getName())) {
				// Names are lower-cased for the page script to compare with attribute names. The
				// xpath criterion goes apart, as the expression that lists the candidates.
				crit.add(List.of(p.getName().toLowerCase(Locale.ROOT), p.getValue().getCalculated()));
			}
		}
		search.put("tag", "*".equals(tag) ? "*" : tag.toLowerCase(Locale.ROOT));
		search.put("crit", crit);
		// The page script uses the rank only for ancestors. The target comes back with all its
		// matches, and TestElement picks one by its index.
		search.put("index", getIndexValue());
		search.put("shadow", shadowRoot);
		final String xpath = getSelector();
		if (xpath != null) {
			search.put("xpath", xpath);
		}
		return search;
	}
}
