package com.ats.script.network;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>alert ... -&gt; country in list</code> declaration (example: <code>alert -&gt; * -&gt; country in banned</code>).
 *
 * <p>
 * An alert is raised when a covered request answers from one of the checked countries. It only fails the step when the
 * declaration is coded <code>[testfail]</code> and at least one such answer was seen.
 */
public class NetworkAlert extends NetworkDeclaration {
	
	/** Label opening every alert declaration. */
	public static final String LABEL = "alert";
	
	/** Property the declaration checks (the only one an alert supports). */
	public static final String PROPERTY = "country";
	
	/** Operator of the alert declaration (the only one an alert supports). */
	public static final String IN = "in";
	
	/**
	 * Name of the checked list used when the declaration does not name one.
	 */
	public static final String DEFAULT_LIST = "danger-zone";
	
	/** Source line of the declaration (rebuilt when missing). */
	private String declaration;
	
	/** Name of the checked list, kept so the declaration can be rebuilt. */
	private String listName;
	
	/** Uppercase ISO codes of the checked countries. */
	private final Set<String> countries = new LinkedHashSet<>();
	
	/** Requests answered from a checked country. */
	private int raised = 0;
	
	/** Distinct checked countries contacted so far. */
	private final Set<String> contacted = new LinkedHashSet<>();
	
	/** Description of the first hit, shown in the report. */
	private String firstHit;
	
	/**
	 * Builds an alert on every URL using the default danger-zone list.
	 */
	public NetworkAlert() {
		// Any method, every URL and policy 1 (nofail), so hits are recorded but never fail the
		// step.
		this(null, ".*", 1, DEFAULT_LIST);
	}
	
	/**
	 * @param methodFilter HTTP method the declaration is bound to (null for any method)
	 * @param urlPattern   regular expression selecting the checked URLs (null matches all)
	 * @param stopPolicy   0 (stop), 1 (nofail) or 2 (testfail)
	 * @param listName     name of the checked list (null or empty falls back to danger-zone)
	 */
	public NetworkAlert(String methodFilter, String urlPattern, int stopPolicy, String listName) {
		super(methodFilter, urlPattern, stopPolicy);
		// A null or empty name falls back to DEFAULT_LIST, so getAssertion always names a list.
		this.listName = (listName == null || listName.isEmpty()) ? DEFAULT_LIST : listName;
	}
	
	/**
	 * Tells whether a request answered from this country arms the alert.
	 *
	 * @param countryIso ISO country code of the answer
	 * @return true if the answer comes from a checked country
	 */
	public boolean hits(String countryIso) {
		// Compared after trim and uppercase, the same way addCountry stores codes: " fr" hits a
		// list holding "FR". A null or empty code never hits.
		return countryIso != null && !countryIso.isEmpty() && countries.contains(countryIso.trim().toUpperCase());
	}
	
	/**
	 * @return the source line (rebuilt when missing)
	 */
	public String getDeclaration() {
		if (declaration == null || declaration.isEmpty()) {
			// Example: policy 2, no method, pattern * and list danger-zone give "alert [testfail]
			// -> * -> country in danger-zone".
			return LABEL + alertPolicyTag() + " -> " + getSelector() + " -> " + getAssertion();
		}
		return declaration;
	}
	
	/**
	 * @param declaration source line to display in the report
	 */
	public void setDeclaration(String declaration) {
		this.declaration = declaration;
	}
	
	/**
	 * Unlike policyTag, a policy 1 alert gets no [nofail] tag, because the parser reads an
	 * untagged alert as policy 1.
	 */
	private String alertPolicyTag() {
		// only [testfail] turns an alert into a failure
		return getStopPolicy() == 2 ? " [testfail]" : "";
	}
	
	/**
	 * @return the canonical assertion part (<code>country in list</code>)
	 */
	public String getAssertion() {
		return PROPERTY + " " + IN + " " + listName;
	}
	
	/**
	 * @return the name of the checked list
	 */
	public String getListName() {
		return listName;
	}
	
	/**
	 * @param listName name of the checked list (null or empty falls back to danger-zone)
	 */
	public void setListName(String listName) {
		this.listName = (listName == null || listName.isEmpty()) ? DEFAULT_LIST : listName;
	}
	
	/**
	 * @return the country codes of the checked list
	 */
	public String[] getCountries() {
		return countries.toArray(new String[0]);
	}
	
	/**
	 * @param countries checked country codes
	 */
	public void setCountries(String[] countries) {
		// Replaces the whole list; a null array leaves it empty, so hits() is then false for every
		// country.
		this.countries.clear();
		if (countries != null) {
			for (String iso : countries) {
				addCountry(iso);
			}
		}
	}
	
	/**
	 * Replaces the checked country codes.
	 *
	 * @param names country codes of the checked list
	 */
	public void resolve(Collection<String> names) {
		// Same rule as setCountries: a null collection leaves no checked country.
		this.countries.clear();
		if (names != null) {
			for (String name : names) {
				addCountry(name);
			}
		}
	}
	
	private void addCountry(String iso) {
		if (iso != null && !iso.isBlank()) {
			// Blank codes are skipped, and codes equal after normalizing collapse into the first
			// one, so "de" and "DE " give a single entry.
			countries.add(iso.trim().toUpperCase());
		}
	}
	
	/**
	 * @return true when no country is checked
	 */
	public boolean isEmpty() {
		return countries.isEmpty();
	}
	
	/**
	 * @return the number of requests answered from a checked country
	 */
	public int getRaised() {
		return raised;
	}
	
	/**
	 * @return the description of the first hit (null when never contacted)
	 */
	public String getFirstHit() {
		return firstHit;
	}
	
	/**
	 * @return the distinct checked countries contacted
	 */
	public List<String> getContacted() {
		// Hands out a copy, so callers cannot change the contacted set.
		return List.copyOf(contacted);
	}
	
	/**
	 * Counts a request answered from a checked country, the first description being kept for the report.
	 *
	 * @param countryIso  ISO country code of the answer
	 * @param description short hit description (method, URL and zone)
	 */
	public void countHit(String countryIso, String description) {
		// Counts every hit, repeated countries included: three answers from DE give raised 3 but
		// contacted [DE].
		raised++;
		// A hit with no country code is still counted but adds nothing to contacted.
		if (countryIso != null) {
			contacted.add(countryIso.trim().toUpperCase());
		}
		if (firstHit == null) {
			firstHit = description;
		}
	}
	
	/**
	 * @return true when the declaration fails the step ([testfail] and at least one hit)
	 */
	public boolean isFailure() {
		// Only policy 2 fails: a policy 0 alert is reported but never fails, unlike a check.
		return getStopPolicy() == 2 && raised > 0;
	}
	
	/**
	 * @return true when the alert was raised at least once
	 */
	public boolean isRaised() {
		return raised > 0;
	}
	
}
