package com.ats.script.network;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Common shape of the network-traffic declarations: a request filter (<code>[METHOD] URL-PATTERN</code>) and a stop
 * policy (0 stops on violation by default, 1 is <code>nofail</code>, 2 is <code>testfail</code>).
 */
public abstract class NetworkDeclaration {
	
	/** Stop policy keyword: violations are recorded in the execution report but the step is not failed. */
	public static final String NOFAIL = "nofail";
	
	/** Stop policy keyword: a violation sets the step in error, but the playback continues to the next action. */
	public static final String TESTFAIL = "testfail";
	
	/** Stop policy of the declaration: 0 (stop), 1 (nofail) or 2 (testfail). */
	private int stopPolicy = 0;
	
	/** Bound HTTP method (null for any method). */
	private String methodFilter;
	
	/** Regular expression selecting the checked URLs. */
	private String urlPattern;
	
	/** Compiled form of the URL pattern (compiled on first use). */
	private Pattern compiledUrl;
	
	/**
	 * @param methodFilter HTTP method the declaration is bound to (null for any method)
	 * @param urlPattern   regular expression selecting the checked URLs (null matches all)
	 * @param stopPolicy   0 (stop), 1 (nofail) or 2 (testfail)
	 */
	protected NetworkDeclaration(String methodFilter, String urlPattern, int stopPolicy) {
		// Stored uppercase, and empty means any method; covers compares ignoring case anyway.
		this.methodFilter = (methodFilter == null || methodFilter.isEmpty()) ? null : methodFilter.toUpperCase();
		// Null becomes ".*" so every URL matches; an empty pattern is kept and, matched whole,
		// only covers an empty URL.
		this.urlPattern = (urlPattern == null) ? ".*" : urlPattern;
		this.stopPolicy = stopPolicy;
	}
	
	/**
	 * Tells whether a recorded exchange falls within the declaration scope.
	 *
	 * @param url    URL of the recorded exchange
	 * @param method HTTP method of the recorded exchange
	 * @return true if both the method filter and the URL pattern match the exchange
	 */
	public boolean covers(String url, String method) {
		if (methodFilter != null && !methodFilter.equalsIgnoreCase(method)) {
			return false;
		}
		// Compiled once and cached; setUrlPattern drops the cache so the next call recompiles.
		if (compiledUrl == null) {
			try {
				compiledUrl = Pattern.compile(urlPattern);
			} catch (PatternSyntaxException malformed) {
				// an invalid expression is matched as literal text, a star standing for any run of characters
				compiledUrl = Pattern.compile(Pattern.quote(urlPattern).replace("*", "\\E.*\\Q"));
			}
		}
		// patterns are matched against the whole URL
		return url != null && compiledUrl.matcher(url).matches();
	}
	
	/**
	 * @return the bound HTTP method (null for any method)
	 */
	public String getMethodFilter() {
		return methodFilter;
	}
	
	/**
	 * @param methodFilter HTTP method the declaration is bound to (null for any method)
	 */
	public void setMethodFilter(String methodFilter) {
		this.methodFilter = (methodFilter == null || methodFilter.isEmpty()) ? null : methodFilter.toUpperCase();
	}
	
	/**
	 * @return the regular expression selecting the checked URLs
	 */
	public String getUrlPattern() {
		return urlPattern;
	}
	
	/**
	 * @param urlPattern regular expression selecting the checked URLs (null matches all)
	 */
	public void setUrlPattern(String urlPattern) {
		this.urlPattern = (urlPattern == null) ? ".*" : urlPattern;
		// Forces covers to compile the new pattern instead of reusing the old one.
		this.compiledUrl = null;
	}
	
	/**
	 * @return the stop policy (0 stop, 1 nofail, 2 testfail)
	 */
	public int getStopPolicy() {
		return stopPolicy;
	}
	
	/**
	 * @param stopPolicy stop policy to apply (0 stop, 1 nofail, 2 testfail)
	 */
	public void setStopPolicy(int stopPolicy) {
		// Not range-checked: a value outside 0 to 2 gets no tag and is neither nofail nor
		// stopping.
		this.stopPolicy = stopPolicy;
	}
	
	/**
	 * @return true when the declaration is coded <code>[nofail]</code>
	 */
	public boolean isNofail() {
		return stopPolicy == 1;
	}
	
	/**
	 * @return true when the declaration carries the default stopping policy
	 */
	public boolean isStopping() {
		return stopPolicy == 0;
	}
	
	/**
	 * @return the explicit policy tag to display (empty for the default policy)
	 */
	protected String policyTag() {
		if (stopPolicy == 1) {
			return " [" + NetworkDeclaration.NOFAIL + "]";
		}
		if (stopPolicy == 2) {
			return " [" + NetworkDeclaration.TESTFAIL + "]";
		}
		return "";
	}
	
	/**
	 * @return the request filter part of the declaration (method then URL pattern)
	 */
	public String getSelector() {
		// Example: "POST .*", or just the pattern when any method is accepted.
		return (methodFilter == null ? "" : methodFilter + " ") + urlPattern;
	}
	
}
