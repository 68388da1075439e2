package com.ats.executor.drivers.engines.webservices;

import com.ats.script.Project;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The named authentications of the project, shared by its web services, in
 * <code>.atsProjectProperties</code>:
 * <code>&lt;authentications&gt;&lt;authentication name="api" type="bearer" value="${API_TOKEN}"/&gt;</code>,
 * the attributes being those of the auth of a web-service definition.
 */
public class AuthPresets {

	/**
	 * The name inside the braces must be non-empty and cannot hold '}', so "${}" is never matched
	 * and stays as written.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

	/** @return the authentication of this name, null when the project has none */
	public static AtsWebService.Auth find(String name) {
		return load().get(name);
	}

	/** The authentications of the project, read again at each call, their <code>${NAME}</code> resolved. */
	public static Map<String, AtsWebService.Auth> load() {
		final Map<String, AtsWebService.Auth> presets = new LinkedHashMap<>();
		final Gson gson = new Gson();
		for (Element element : projectElements("authentication")) {
			final JsonObject fields = new JsonObject();
			final NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				// Every attribute, including "name", becomes a string field named after the
				// attribute, so Gson fills the Auth fields whose names match; each value has its
				// ${NAME} resolved first.
				fields.addProperty(attributes.item(i).getNodeName(), resolveSystemEnv(attributes.item(i).getNodeValue()));
			}
			// An element without a name is keyed "". A later element of the same name replaces the
			// earlier auth but keeps the earlier position in the order.
			presets.put(element.getAttribute("name"), gson.fromJson(fields, AtsWebService.Auth.class));
		}
		return presets;
	}

	/**
	 * Replaces each <code>${NAME}</code> by the environment variable of that name, else the system
	 * property; a name that is neither stays as written.
	 */
	public static String resolveSystemEnv(String value) {
		if (value == null || !value.contains("${")) {
			return value;
		}
		final Matcher m = VARIABLE.matcher(value);
		final StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// Trimmed, so "${ API_TOKEN }" looks up API_TOKEN.
			final String name = m.group(1).trim();
			String found = System.getenv(name);
			if (found == null) {
				found = System.getProperty(name);
			}
			// quoteReplacement keeps '$' and '\' in the value literal; an unresolved name keeps
			// its whole "${NAME}" text.
			m.appendReplacement(sb, Matcher.quoteReplacement(found != null ? found : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The elements of this name in the properties of the project, that of the working folder when none was read. */
	static List<Element> projectElements(String tag) {
		if (Project.getProjectProperties() == null) {
			// The working folder is loaded only when nothing was loaded before; if that still
			// gives no properties, the list is empty.
			Project.getProjectData(new File(System.getProperty("user.dir")), null, null);
		}
		final Document properties = Project.getProjectProperties();
		final List<Element> elements = new ArrayList<>();
		if (properties != null) {
			final NodeList nodes = properties.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}
}
