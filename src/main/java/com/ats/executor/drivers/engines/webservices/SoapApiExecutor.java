/*
 * Builds SOAP requests from a WSDL parsed once in the constructor. The first address element with
 * a location gives the endpoint, resolved against the WSDL's URL. The namespace of that element
 * picks SOAP 1.1 or 1.2. Each operation of the bindings is mapped to its soapAction. Each call
 * checks the operation name against that map, wraps the payload in an envelope of the right
 * version unless it already has one, and posts it with the action where that version expects it.
 */
package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.channels.Channel;
import com.ats.generator.variables.ApiData;
import com.ats.script.actions.ActionApi;

import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A SOAP call: the WSDL gives the address of the service, its SOAP version and the action of
 * each operation; the body of the action is sent in an envelope (as is when it is one).
 */
public class SoapApiExecutor extends ApiExecutor {

	private static final String SOAP12_BINDING = "http://schemas.xmlsoap.org/wsdl/soap12/";
	private static final String SOAP11_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";

	private final String address;
	private final boolean soap12;
	/** The SOAP action of each operation of the WSDL, by name. */
	private final Map<String, String> operations = new LinkedHashMap<>();

	/**
	 * @throws Exception when the WSDL is not XML or names no SOAP address
	 */
	public SoapApiExecutor(PrintStream log, Object engine, OkHttpClient client, int timeout, int maxTry, Channel channel, String wsdlContent, String wsdlUrl) throws Exception {
		super(log, client, timeout, maxTry);
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Any DOCTYPE makes the parse throw, so the WSDL can bring in no DTD or entity.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		final Document wsdl = factory.newDocumentBuilder().parse(new InputSource(new StringReader(wsdlContent)));

		Element found = null;
		// "*" matches any namespace, so soap and soap12 address elements are both found; the loop
		// stops at the first one, in document order, that has a location.
		final NodeList addresses = wsdl.getElementsByTagNameNS("*", "address");
		for (int i = 0; i < addresses.getLength() && found == null; i++) {
			final Element a = (Element) addresses.item(i);
			if (a.hasAttribute("location")) {
				found = a;
			}
		}
		if (found == null) {
			throw new IllegalArgumentException("no SOAP address in the WSDL");
		}
		address = URI.create(wsdlUrl).resolve(found.getAttribute("location").trim()).toString();
		soap12 = SOAP12_BINDING.equals(found.getNamespaceURI());

		final NodeList bindings = wsdl.getElementsByTagNameNS("*", "binding");
		for (int b = 0; b < bindings.getLength(); b++) {
			// Only direct children of an element named binding are read, so the operation elements
			// of a portType are not taken.
			for (org.w3c.dom.Node n = bindings.item(b).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element op && "operation".equals(op.getLocalName())) {
					final NodeList soapOps = op.getElementsByTagNameNS("*", "operation");
					// The nested soap operation carries soapAction; when there is none, or it
					// lacks the attribute, the action is "".
					final String action = soapOps.getLength() > 0 ? ((Element) soapOps.item(0)).getAttribute("soapAction") : "";
					// putIfAbsent keeps the action of the first binding that declares a name, as
					// when one operation appears in both a SOAP 1.1 and a 1.2 binding.
					operations.putIfAbsent(op.getAttribute("name"), action);
				}
			}
		}
	}

	@Override
	protected Request.Builder request(ActionApi api) {
		final String operation = api.getMethod().getCalculated().trim();
		if (!operations.containsKey(operation)) {
			throw new IllegalArgumentException("no operation '" + operation + "' in the WSDL -> " + String.join(", ", operations.keySet()));
		}
		// Each pass overwrites body, so only the last data entry counts; with no data an empty
		// envelope is sent.
		String body = "";
		for (ApiData data : api.getData()) {
			body = data.getValue().getCalculated();
		}
		// A body holding the text "Envelope" anywhere is sent as it is, so a full envelope written
		// in the step is not wrapped twice.
		if (!body.contains("Envelope")) {
			body = "<soap:Envelope xmlns:soap=\"" + (soap12 ? SOAP12_ENVELOPE : SOAP11_ENVELOPE) + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
		}
		final String action = operations.get(operation);
		// SOAP 1.2 carries the action as a parameter of the media type; SOAP 1.1 carries it in the
		// SOAPAction header added below.
		final String type = soap12 ? "application/soap+xml; charset=utf-8; action=\"" + action + "\"" : "text/xml; charset=utf-8";
		final Request.Builder request = new Request.Builder().url(address)
				.post(RequestBody.create(body.getBytes(StandardCharsets.UTF_8), MediaType.parse(type)));
		if (!soap12) {
			// The value is quoted, so an action urn:Get is sent as "urn:Get" and an empty action
			// as "".
			request.header("SOAPAction", "\"" + action + "\"");
		}
		return request;
	}
}
