#!/usr/bin/env python3
"""Stand-in for the web services a project calls with call-ws (REST, SOAP, GraphQL), answering from
the request it gets, on 127.0.0.1:

  /echo...            any verb: JSON {method, path, query, headers, body, json} of the request
  /basic/...          the echo behind Basic auth (user and password given at start), else 401
  /digest/...         the echo behind Digest auth (MD5, qop=auth, same credentials), else 401
  /bearer/...         the echo behind a Bearer token (given at start), else 401
  /compare?actual=&expected=   200 when both are equal, else 409
  /items?count=N      JSON {"items": [{id, name, team, score}...]} computed from N
  /soap?wsdl          the WSDL of a SOAP service Calculator (operations Add and Greet)
  /soap               POST: the SOAP 1.1 answer of Add (a + b) or Greet (Hello, name)
  /graphql            POST {"query", "variables"}: the fields greet(name), add(a, b), server { name };
                      any other field answers in an "errors" array

    python3 stubs/ws/ws_server.py [port] [user] [password] [token]   (defaults: 8791 user secret token-1)
"""
import base64, hashlib, json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl
from xml.etree import ElementTree

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8791
USER = sys.argv[2] if len(sys.argv) > 2 else "user"
PASSWORD = sys.argv[3] if len(sys.argv) > 3 else "secret"
TOKEN = sys.argv[4] if len(sys.argv) > 4 else "token-1"
REALM = "ws"
NONCE = os.urandom(8).hex()
SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
CALC_NS = "urn:calculator"

WSDL = """<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://schemas.xmlsoap.org/wsdl/" xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
  xmlns:tns="urn:calculator" targetNamespace="urn:calculator" name="Calculator">
 <portType name="CalculatorPort">
  <operation name="Add"/><operation name="Greet"/>
 </portType>
 <binding name="CalculatorBinding" type="tns:CalculatorPort">
  <soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http"/>
  <operation name="Add"><soap:operation soapAction="urn:calculator#Add"/></operation>
  <operation name="Greet"><soap:operation soapAction="urn:calculator#Greet"/></operation>
 </binding>
 <service name="Calculator">
  <port name="CalculatorPort" binding="tns:CalculatorBinding"><soap:address location="http://127.0.0.1:%d/soap"/></port>
 </service>
</definitions>"""


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def digest_ok(header, method):
    fields = dict((m[0].lower(), m[1] or m[2]) for m in re.findall(r'(\w+)=(?:"([^"]*)"|([^,\s]*))', header[7:]))
    ha1 = md5("%s:%s:%s" % (USER, REALM, PASSWORD))
    ha2 = md5("%s:%s" % (method, fields.get("uri", "")))
    expected = md5(":".join([ha1, NONCE, fields.get("nc", ""), fields.get("cnonce", ""), fields.get("qop", ""), ha2]))
    return fields.get("username") == USER and fields.get("nonce") == NONCE and fields.get("response") == expected


def graphql(query, variables):
    """Answers the top-level fields of the query's selection."""
    data, errors = {}, []
    selection = query[query.index("{") + 1:query.rindex("}")] if "{" in query else ""
    for name, args, sub in re.findall(r'(\w+)\s*(\([^)]*\))?\s*(\{[^}]*\})?', selection):
        values = {}
        for key, raw in re.findall(r'(\w+)\s*:\s*("[^"]*"|\$\w+|[-\d.]+)', args or ""):
            values[key] = variables.get(raw[1:]) if raw.startswith("$") else json.loads(raw)
        if name == "greet":
            data[name] = "Hello, %s" % values.get("name", "")
        elif name == "add":
            data[name] = values.get("a", 0) + values.get("b", 0)
        elif name == "server":
            data[name] = {"name": "ws_server", "port": PORT}
        else:
            errors.append({"message": 'Cannot query field "%s" on type "Query".' % name})
    return {"data": None, "errors": errors} if errors else {"data": data}


class Service(BaseHTTPRequestHandler):

    def answer(self, code, body, content_type="application/json", headers=()):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query))
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode() if length else ""
        auth = self.headers.get("Authorization", "")
        echo = {"method": self.command, "path": url.path, "query": query, "headers": dict(self.headers.items()), "body": body}
        try:
            echo["json"] = json.loads(body) if body else None
        except ValueError:
            echo["json"] = None

        if url.path.startswith("/basic"):
            expected = "Basic " + base64.b64encode(("%s:%s" % (USER, PASSWORD)).encode()).decode()
            if auth != expected:
                return self.answer(401, {"error": "basic credentials expected"}, headers=[("WWW-Authenticate", 'Basic realm="%s"' % REALM)])
        elif url.path.startswith("/digest"):
            if not auth.startswith("Digest ") or not digest_ok(auth, self.command):
                challenge = 'Digest realm="%s", qop="auth", nonce="%s", algorithm=MD5' % (REALM, NONCE)
                return self.answer(401, {"error": "digest credentials expected"}, headers=[("WWW-Authenticate", challenge)])
        elif url.path.startswith("/bearer"):
            if auth != "Bearer " + TOKEN:
                return self.answer(401, {"error": "bearer token expected"}, headers=[("WWW-Authenticate", "Bearer")])
        elif url.path == "/compare":
            same = query.get("actual") == query.get("expected")
            return self.answer(200 if same else 409, {"actual": query.get("actual"), "expected": query.get("expected")})
        elif url.path == "/items":
            count = int(query.get("count", "5"))
            teams = ["red", "blue"]
            items = [{"id": i, "name": "item-%d" % i, "team": teams[i % 2], "score": (i * 37) % 100} for i in range(1, count + 1)]
            return self.answer(200, {"items": items})
        elif url.path == "/soap":
            if self.command == "GET":
                return self.answer(200, WSDL % PORT, "text/xml")
            return self.soap(body)
        elif url.path == "/graphql":
            request = echo["json"] or {"query": query.get("query", "")}
            return self.answer(200, graphql(request.get("query", ""), request.get("variables") or {}))
        self.answer(200, echo)

    def soap(self, body):
        try:
            envelope = ElementTree.fromstring(body)
            operation = envelope.find("{%s}Body" % SOAP_NS)[0]
            name = operation.tag.split("}")[-1]
            fields = dict((child.tag.split("}")[-1], child.text or "") for child in operation)
            if name == "Add":
                result = str(int(fields.get("a", "0")) + int(fields.get("b", "0")))
            elif name == "Greet":
                result = "Hello, " + fields.get("name", "")
            else:
                raise ValueError("unknown operation " + name)
            answer = '<%sResponse xmlns="%s"><result>%s</result></%sResponse>' % (name, CALC_NS, result, name)
            code = 200
        except Exception as e:
            answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>%s</faultstring></soap:Fault>" % e
            code = 500
        self.answer(code, '<soap:Envelope xmlns:soap="%s"><soap:Body>%s</soap:Body></soap:Envelope>' % (SOAP_NS, answer), "text/xml; charset=utf-8")

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = do_OPTIONS = handle_any

    def log_message(self, format, *args):
        sys.stderr.write("ws %s %s\n" % (self.command, self.path))


if __name__ == "__main__":
    print("web services on http://127.0.0.1:%d/" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Service).serve_forever()
