#!/usr/bin/env python3
"""Stand-in for the toolkit's download server (the <atsServer> of .atsProperties), for the drivers of
Electron applications.

GET /releases/ats-drivers/<os>/chrome/<major> answers an archive (zip for windows, tar.gz otherwise)
holding the local chromedriver as `chromedriver`, when <major> is the major version of that
chromedriver; 404 for any other version or path. Each download is written to stdout.

    python3 stubs/atsserver/ats_server.py <port> [chromedriver path]
"""
import io
import os
import re
import subprocess
import sys
import tarfile
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
DRIVER = os.path.realpath(sys.argv[2] if len(sys.argv) > 2 else "/usr/bin/chromedriver")
VERSION = re.search(r"\d+(\.\d+)+", subprocess.run([DRIVER, "--version"], capture_output=True, text=True).stdout).group(0)
PATH = re.compile(r"^/releases/ats-drivers/([a-z]+)/chrome/(\d+)/?$")


def archive(system):
    data = io.BytesIO()
    if system == "windows":
        with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as z:
            z.write(DRIVER, "chromedriver.exe")
    else:
        with tarfile.open(fileobj=data, mode="w:gz") as t:
            t.add(DRIVER, "chromedriver")
    return data.getvalue()


class Server(BaseHTTPRequestHandler):

    def do_GET(self):
        match = PATH.match(self.path)
        if not match or match.group(2) != VERSION.split(".")[0]:
            print("not found: " + self.path, flush=True)
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        body = archive(match.group(1))
        print("download: %s -> chromedriver %s (%d bytes)" % (self.path, VERSION, len(body)), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Server)
    print("download stand-in on 127.0.0.1:%d, chromedriver %s" % (PORT, VERSION), flush=True)
    server.serve_forever()
