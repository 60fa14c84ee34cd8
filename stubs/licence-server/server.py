#!/usr/bin/env python3
"""
STAND-IN, NOT PART OF THE APP: a pretend licence activation server for tests and bench runs.

The real activation server is an outside server that LicenseManager.activateOnline POSTs
{"serial": ..., "device_id": ...} to (Content-Type application/json). This stand-in listens on
127.0.0.1 only, takes that POST on any path and ALWAYS refuses: it answers HTTP 404 with
{"ok": false, "error": "Серийный номер <serial> не найден"}. It never answers ok:true and never
produces a key, so it cannot open the licence gate.

A 4xx answer reaches LicenseManager through HttpURLConnection.errorStream, which carries this
JSON body, so the app shows the "error" text rather than "Сервер вернул HTTP 404".

Start: python3 stubs/licence-server/server.py 8765
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class RefusingHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            serial = str(json.loads(raw.decode("utf-8")).get("serial", "")).strip()
        except (ValueError, AttributeError):
            serial = ""
        if serial:
            error = "Серийный номер %s не найден" % serial
        else:
            error = "Серийный номер не указан"
        body = json.dumps({"ok": False, "error": error}, ensure_ascii=False).encode("utf-8")
        self.send_response(404)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    if len(sys.argv) != 2:
        sys.stderr.write("usage: python3 server.py PORT\n")
        sys.exit(2)
    port = int(sys.argv[1])
    server = HTTPServer(("127.0.0.1", port), RefusingHandler)
    print("licence stand-in: http://127.0.0.1:%d/ (always refuses)" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
