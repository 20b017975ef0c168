#!/usr/bin/env python3
# Stand-in for the update server: offers version --code in /desktop.json and
# serves the installer(s) of the --dir folder under /files/.
import argparse, json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
INSTALLER = "seltator-setup.sh"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        code = self.server.code
        if path == "/desktop.json":
            host = self.headers.get("Host", f"127.0.0.1:{self.server.server_port}")
            return self.send(200, {"versionCode": code, "versionName": f"1.0.{code}",
                                   "url": f"http://{host}/files/{INSTALLER}"})
        name = path[len("/files/"):] if path.startswith("/files/") else ""
        file = os.path.join(self.server.dir, name)
        if name and "/" not in name and not name.startswith(".") and os.path.isfile(file):
            with open(file, "rb") as f:
                return self.send(200, f.read(), "application/octet-stream")
        self.send(404, {"error": "Not found"})

    do_HEAD = do_GET


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8093)
    ap.add_argument("--code", type=int, default=2)
    ap.add_argument("--dir", default=os.path.join(HERE, "update"))
    args = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.code, srv.dir = args.code, args.dir
    print(f"update stand-in on http://127.0.0.1:{args.port} code={args.code} dir={args.dir}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
