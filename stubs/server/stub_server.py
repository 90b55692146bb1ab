#!/usr/bin/env python3
"""Stand-in for the two outside servers the app reads, for runs on this machine:
- the ad server at RetrofitProvider's base URL: GET /app/getAds?appKey=... answers ads.json
  ("{base}" in it becomes this server's address), GET /logo.png the promoted app's logo;
- the Play Store listing the version check reads: GET /store/apps/details?id=<package> answers a
  page whose elements itemprop="softwareVersion" and itemprop="datePublished" hold the "version"
  and "updated" values of listing.json.
Data files are read from DATA_DIR (default: this script's directory) on every request.
Usage: stub_server.py PORT [DATA_DIR]   (PORT 0 picks a free port; the port is printed first)
Point the app at it with -Dads.base.url=http://127.0.0.1:PORT/ and
-Dplaystore.url=http://127.0.0.1:PORT/store/apps/details?id=
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA_DIR = sys.argv[2] if len(sys.argv) > 2 else os.path.dirname(os.path.abspath(__file__))


def read(name):
    with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/app/getAds" and query.get("appKey"):
            base = "http://127.0.0.1:%d" % self.server.server_address[1]
            self.answer("application/json", read("ads.json").replace("{base}", base).encode("utf-8"))
        elif url.path == "/logo.png":
            with open(os.path.join(DATA_DIR, "logo.png"), "rb") as f:
                self.answer("image/png", f.read())
        elif url.path == "/store/apps/details" and query.get("id"):
            listing = json.loads(read("listing.json"))
            page = ('<html><body><div itemprop="softwareVersion">%s</div>'
                    '<div itemprop="datePublished">%s</div></body></html>'
                    % (html.escape(listing["version"]), html.escape(listing["updated"])))
            self.answer("text/html; charset=utf-8", page.encode("utf-8"))
        else:
            self.send_error(404)

    def answer(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
