#!/usr/bin/env python3
"""Stand-in for the canteen's menu server and the app's update site, on this machine.

GET on the menu path (any query): stubs/menu.json with its five days dated Monday to Friday of this
week (local noon); GET on the version file: stubs/version.txt; anything else: 404.
Run: python3 stubs/lunch_server.py
"""
import datetime
import http.server
import json
import os
import time
import urllib.parse

PORT = 8642  # the port of lunch_url and update_url in src/main/res/values/strings.xml
HERE = os.path.dirname(os.path.abspath(__file__))


def menu():
    with open(os.path.join(HERE, "menu.json"), encoding="utf-8") as f:
        feed = json.load(f)
    today = datetime.date.today()
    monday = today - datetime.timedelta(days=today.weekday())
    for i, day in enumerate(feed["menu"]):
        noon = datetime.datetime.combine(monday + datetime.timedelta(days=i), datetime.time(12))
        day["date"] = int(time.mktime(noon.timetuple()))
    return json.dumps(feed, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8"


def version():
    with open(os.path.join(HERE, "version.txt"), "rb") as f:
        return f.read(), "text/plain"


ROUTES = {"/lunch/menu.json": menu, "/and4lunch/version.txt": version}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        route = ROUTES.get(urllib.parse.urlsplit(self.path).path)
        if route is None:
            self.send_error(404)
            return
        body, kind = route()
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print(f"serving on http://localhost:{PORT}/")
    http.server.ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
