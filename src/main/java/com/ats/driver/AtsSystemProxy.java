package com.ats.driver;

import com.ats.tools.LiveEnvironment;
import com.ats.tools.Utils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The <code>&lt;proxy&gt;</code> block of the machine's <code>.atsProperties</code>:
 * <code>&lt;type&gt;</code> (<code>manual</code>, <code>direct</code>, or <code>system</code> to ask the
 * machine), <code>&lt;host&gt;</code>, <code>&lt;port&gt;</code>, <code>&lt;user&gt;</code> and
 * <code>&lt;password&gt;</code>; the user and the password may name a variable of the machine,
 * <code>${VAR}</code>.
 */
public class AtsSystemProxy {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private final String type;
	private final String host;
	private final int port;
	private final String user;
	private final String password;

	public AtsSystemProxy(Element proxy) {
		this.type = text(proxy, "type").toLowerCase(Locale.ROOT);
		this.host = text(proxy, "host");
		this.port = Utils.string2Int(text(proxy, "port"), 0);
		this.user = resolve(text(proxy, "user"));
		this.password = resolve(text(proxy, "password"));
	}

	public String getType() {
		return type.isEmpty() ? "system" : type;
	}

	/** The proxy as a route of the HTTP clients, its name left for the client to resolve. */
	public Proxy getHttpProxy() {
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	private static String text(Element parent, String tag) {
		final NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/** A variable of the machine named as <code>${VAR}</code> is replaced by its value, "" when unset. */
	private static String resolve(String value) {
		final Matcher m = VARIABLE.matcher(value);
		final StringBuilder sb = new StringBuilder();
		while (m.find()) {
			final String found = LiveEnvironment.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(found != null ? found : ""));
		}
		return m.appendTail(sb).toString();
	}
}
