package com.ats.executor.drivers.engines.webservices;

/**
 * A value to read from a web-service answer: its name, its kind (<code>status</code>,
 * <code>header</code> or <code>body</code>) and, for a header its name, for a body its path
 * (a JSON path such as <code>data.items[0].id</code>, or an XPath starting with "/" for an XML body).
 */
public record WsReturn(String name, String kind, String path) {
}
