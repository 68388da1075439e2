#!/usr/bin/env python3
"""Stand-in for the execution tracker server: it keeps in memory what the toolkit's tracker client
(AtsSingleton.Tracker) tells it of the executions and suites of the runs, and answers GET /api/stats
in the shape the project dashboard reads. Every request must carry the bearer token it was started with.

    python3 stubs/tracker/tracker_server.py [port] [token]     (defaults: 8780, local-token)
    java -Dtracker-url=127.0.0.1:8780 -Dtracker-token=local-token ... com.ats.generator.ATS <project> <suite>
"""
import json, sys, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8780
TOKEN = sys.argv[2] if len(sys.argv) > 2 else "local-token"
executions, suites, started = {}, {}, {}


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")


class Tracker(BaseHTTPRequestHandler):

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def allowed(self):
        if self.headers.get("authorization") == "Bearer " + TOKEN:
            return True
        self.answer(401, {"error": "bad token"})
        return False

    def do_GET(self):
        if not self.allowed():
            return
        if self.path == "/api/stats":
            self.answer(200, list(executions.values()))
        else:
            self.answer(404, {"error": self.path})

    def do_POST(self):
        if not self.allowed():
            return
        body = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))) or b"{}")
        parts = self.path.strip("/").split("/")
        if parts == ["api", "executions"]:
            key = str(len(executions) + 1)
            executions[key] = {"name": body.get("project") or "", "status": "running", "started": now(), "duration": 0,
                               "host": self.client_address[0], "detailed_suites": []}
            started["e" + key] = time.time()
            self.answer(200, {"id": key})
        elif len(parts) == 4 and parts[:2] == ["api", "executions"] and parts[2] in executions and parts[3] == "suites":
            key = str(len(suites) + 1)
            suites[key] = {"name": body.get("name", ""), "started": now(), "status": "running", "duration": 0, "tests": []}
            started["s" + key] = time.time()
            executions[parts[2]]["detailed_suites"].append(suites[key])
            self.answer(200, {"id": key})
        elif len(parts) == 4 and parts[3] == "end" and (parts[1] == "suites" and parts[2] in suites or parts[2] in executions):
            kind = "s" if parts[1] == "suites" else "e"
            item = suites[parts[2]] if kind == "s" else executions[parts[2]]
            item["status"], item["duration"] = "done", int(time.time() - started[kind + parts[2]])
            self.answer(200, {"id": parts[2]})
        else:
            self.answer(404, {"error": self.path})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"tracker stand-in on http://127.0.0.1:{PORT}", flush=True)
    HTTPServer(("127.0.0.1", PORT), Tracker).serve_forever()
