package com.ats.tools.report;

import com.ats.script.Project;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The report settings a project gives in its properties, as system properties of the run:
 * <code>&lt;report&gt;&lt;property name="ats-report" value="2"/&gt;&lt;/report&gt;</code>. A property
 * already set, on the command line for example, is kept.
 */
public class ReportProfileResolver {

	private static final List<String> SAID = new ArrayList<>();

	public static void apply(Project project) {
		// Cleared first, so said() tells only the last call, even one that finds no properties.
		SAID.clear();
		// A null or not validated project applies nothing.
		final Document properties = project != null && project.isValidated() ? Project.getProjectProperties() : null;
		if (properties == null) {
			return;
		}
		final NodeList reports = properties.getElementsByTagName("report");
		for (int i = 0; i < reports.getLength(); i++) {
			// Finds property elements at any depth inside each report element.
			final NodeList entries = ((Element) reports.item(i)).getElementsByTagName("property");
			for (int j = 0; j < entries.getLength(); j++) {
				final Element entry = (Element) entries.item(j);
				final String name = entry.getAttribute("name");
				// Blank names are skipped, and a property already set, on the command line or by
				// an earlier call, is never replaced.
				if (!name.isBlank() && System.getProperty(name) == null) {
					// A property without a value attribute is set to "".
					System.setProperty(name, entry.getAttribute("value"));
					SAID.add("report setting of the project: " + name + " = " + entry.getAttribute("value"));
				}
			}
		}
	}

	/** What the last {@link #apply(Project)} set. */
	public static List<String> said() {
		return List.copyOf(SAID);
	}
}
