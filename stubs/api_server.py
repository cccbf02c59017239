#!/usr/bin/env python3
"""Stand-in for the vendor's API server: answers the app's `tools.version` check.

Request (POST, any path): {"method": "tools.version",
  "data": {"app": ..., "plat": "ANDROID", "chnl": "0000", "version": <int>, ...}, "header": {...}}
Answer: {"code": 0, "cmd": "tools.version", "message": "",
  "o_ret": {"app", "plat", "chnl", "version", "name", "url", "remarks", "updatetype", "vtype"}}
o_ret is the newest matching entry of the releases file (re-read on every request);
vtype defaults to 1. Non-zero codes: 1 no matching release, 2 unknown method, 3 bad request,
4 unreadable releases file.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def answer(body, releases_file):
    try:
        req = json.loads(body.decode("utf-8"))
        method, data = req.get("method"), req.get("data") or {}
    except (ValueError, AttributeError):
        return {"code": 3, "cmd": None, "message": "bad request"}
    if method != "tools.version":
        return {"code": 2, "cmd": method, "message": "unknown method"}
    try:
        with open(releases_file, encoding="utf-8") as f:
            found = [r for r in json.load(f)
                     if all(r.get(k) == data.get(k) for k in ("app", "plat", "chnl"))]
        found.sort(key=lambda r: int(r.get("version", 0)))
    except (OSError, ValueError, TypeError, AttributeError) as e:
        return {"code": 4, "cmd": method, "message": "releases file: %s" % e}
    if not found:
        return {"code": 1, "cmd": method, "message": "no release"}
    newest = dict(found[-1])
    newest.setdefault("vtype", 1)
    return {"code": 0, "cmd": method, "message": "", "o_ret": newest}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--releases", required=True)
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            length = int(self.headers.get("Content-Length") or 0)
            reply = json.dumps(answer(self.rfile.read(length), args.releases)).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(reply)))
            self.end_headers()
            self.wfile.write(reply)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
