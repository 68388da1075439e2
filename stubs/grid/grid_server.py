#!/usr/bin/env python3
"""Stand-in for a Selenium grid (hub and one node), for the toolkit's remote browser providers.

It answers GET /status as a grid does (one node whose slots offer the local Chromium, version read
from `chromium --version`) and hands every W3C session command under /wd/hub (or /) on to a
chromedriver it starts on this machine. A new session asking for a browser that no slot offers is
refused as a grid refuses it. Each session is written to stdout.

    python3 stubs/grid/grid_server.py <port> [chromedriver path] [chromium path]
"""
import json
import platform
import re
import signal
import socket
import subprocess
import sys
import time
import urllib.error
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 4444
DRIVER = sys.argv[2] if len(sys.argv) > 2 else "/usr/bin/chromedriver"
BROWSER = sys.argv[3] if len(sys.argv) > 3 else "/usr/bin/chromium"
VERSION = re.search(r"\d+(\.\d+)+", subprocess.run([BROWSER, "--version"], capture_output=True, text=True).stdout).group(0)


def free_port():
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        return s.getsockname()[1]


DRIVER_PORT = free_port()
NODE = subprocess.Popen([DRIVER, "--port=%d" % DRIVER_PORT], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
for _ in range(50):
    try:
        urllib.request.urlopen("http://127.0.0.1:%d/status" % DRIVER_PORT, timeout=1)
        break
    except OSError:
        time.sleep(0.1)


def status():
    slot = {"stereotype": {"browserName": "chrome", "browserVersion": VERSION, "platformName": "linux"}}
    node = {"version": "4.0.0 (stand-in)", "osInfo": {"name": platform.system(), "version": platform.release(), "arch": platform.machine()},
            "slots": [slot]}
    return {"value": {"ready": True, "message": "Selenium Grid ready.", "nodes": [node]}}


def refusal(caps):
    """The reason a new session is refused, None when the node's slot matches it."""
    always = caps.get("capabilities", {}).get("alwaysMatch", {})
    for first in caps.get("capabilities", {}).get("firstMatch", [{}]) or [{}]:
        wanted = dict(always, **first)
        name, version = wanted.get("browserName", "chrome"), wanted.get("browserVersion", "")
        if name == "chrome" and (not version or VERSION == version or VERSION.startswith(version + ".")):
            return None
    return "Could not start a new session. No slot matches the capabilities: browserName=%s, browserVersion=%s" % (name, version or "*")


class Grid(BaseHTTPRequestHandler):

    def answer(self, code, body):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def relay(self, method):
        path = self.path[len("/wd/hub"):] if self.path.startswith("/wd/hub") else self.path
        if method == "GET" and path in ("/status", "/status/"):
            return self.answer(200, status())
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)) if method == "POST" else None
        if method == "POST" and path.rstrip("/") == "/session":
            caps = json.loads(body or b"{}")
            reason = refusal(caps)
            if reason:
                print("refused: " + reason, flush=True)
                return self.answer(500, {"value": {"error": "session not created", "message": reason, "stacktrace": ""}})
            for block in [caps.get("capabilities", {}).get("alwaysMatch", {})] + caps.get("capabilities", {}).get("firstMatch", []):
                for key in [k for k in block if k.startswith("se:")]:
                    del block[key]
            body = json.dumps(caps).encode()
        request = urllib.request.Request("http://127.0.0.1:%d%s" % (DRIVER_PORT, path), data=body, method=method,
                                         headers={"Content-Type": "application/json; charset=utf-8"})
        try:
            with urllib.request.urlopen(request, timeout=300) as response:
                code, data = response.status, response.read()
        except urllib.error.HTTPError as e:
            code, data = e.code, e.read()
        if method == "POST" and path.rstrip("/") == "/session" and code == 200:
            value = json.loads(data)["value"]
            print("session %s %s %s" % (value["sessionId"], value["capabilities"]["browserName"], value["capabilities"]["browserVersion"]), flush=True)
        elif method == "DELETE" and path.count("/") == 2:
            print("session %s closed" % path.split("/")[2], flush=True)
        self.answer(code, data)

    def do_GET(self):
        self.relay("GET")

    def do_POST(self):
        self.relay("POST")

    def do_DELETE(self):
        self.relay("DELETE")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Grid)
    print("grid stand-in on 127.0.0.1:%d, chrome %s through chromedriver on port %d" % (PORT, VERSION, DRIVER_PORT), flush=True)
    try:
        server.serve_forever()
    finally:
        NODE.terminate()
