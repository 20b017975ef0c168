#!/usr/bin/env python3
# Stand-in for the device server: answers device sync reports with the lists,
# command and licence that device.json gives for the device code (re-read on
# every request), and searches/serves the .srt files of the subs folder.
import argparse, json, os, re, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DAY_MS = 86400 * 1000
FOLD = str.maketrans("çğıöşüâîû", "cgiosuaiu")
ISO3 = {"tur": "tr", "eng": "en"}
downloads = {}  # subtitle id -> times served since start


def norm_code(code):
    return re.sub(r"[\s-]", "", str(code or "")).upper()


def fold(text):
    text = str(text or "").replace("İ", "i").replace("I", "i").lower().translate(FOLD)
    return " ".join(re.findall(r"[a-z0-9]+", text))


def subtitles(folder):
    """Files named <id>__<name-words>[__S01E02][__lang].srt"""
    for fn in sorted(os.listdir(folder)):
        parts = fn[:-4].split("__") if fn.endswith(".srt") else []
        if len(parts) < 2 or not parts[0].isdigit():
            continue
        item = {"id": int(parts[0]), "name": fold(parts[1]), "season": 0, "episode": 0,
                "lang": "tr", "path": os.path.join(folder, fn)}
        for p in parts[2:]:
            m = re.fullmatch(r"[Ss](\d+)[Ee](\d+)", p)
            if m:
                item["season"], item["episode"] = int(m[1]), int(m[2])
            elif re.fullmatch(r"[a-z]{2}", p):
                item["lang"] = p
        yield item


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.send(404, {"ok": False, "error": "Not found"})

    def do_POST(self):
        try:
            n = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(n) or b"{}")
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send(400, {"ok": False, "error": "Geçersiz JSON."})
        route = {"/api/device/sync": self.sync, "/api/subs/search": self.search, "/api/subs/get": self.get}
        try:
            route.get(self.path.split("?")[0], lambda b: self.do_GET())(body)
        except (ValueError, TypeError) as e:
            self.send(400, {"ok": False, "error": f"Geçersiz istek: {e}"})

    def sync(self, b):
        with open(self.server.data_path, encoding="utf-8") as f:
            data = {k if k == "*" else norm_code(k): v for k, v in json.load(f).items()}
        code = norm_code(b.get("code"))
        entry = data.get(code, data.get("*", {}))
        now = b.get("now") or {}
        print(f"sync {code or '?'} applied={b.get('applied')} now={now.get('t', '-')!r} ({now.get('k', '-')})"
              f" error={b.get('error') or '-'} done={b.get('done') or '-'}", flush=True)
        ms = int(time.time() * 1000)
        out = {"ok": True, "rev": entry.get("rev", 0), "playlists": entry.get("playlists", []), "now": ms}
        if entry.get("cmd"):
            out["cmd"] = entry["cmd"]
        lic = entry.get("lic")
        if lic:
            exp = lic.get("exp")
            if "exp_days" in lic:
                exp = ms + int(lic["exp_days"] * DAY_MS)
            grace = lic.get("grace", int(lic.get("grace_days", 0) * DAY_MS))
            out["lic"] = {"exp": exp, "grace": grace, "contact": lic.get("contact", "")}
        self.send(200, out)

    def search(self, b):
        name = fold(b.get("name"))
        if not name:
            return self.send(400, {"ok": False, "error": "Ad (name) gerekli."})
        season, episode = int(b.get("season") or 0), int(b.get("episode") or 0)
        lang = str(b.get("lang") or "").lower()
        lang = ISO3.get(lang, lang[:2])
        items = []
        for s in subtitles(self.server.subs):
            if name not in s["name"] or (lang and lang != s["lang"]):
                continue
            if (season > 0 and s["season"] != season) or (episode > 0 and s["episode"] != episode):
                continue
            tag = f".S{s['season']:02d}E{s['episode']:02d}" if s["season"] else ""
            items.append({"id": s["id"], "release": s["name"].title().replace(" ", ".") + tag + "." + s["lang"].upper(),
                          "downloads": downloads.get(s["id"], 0), "hi": False, "ai": False})
        print(f"subs search {name!r} S{season}E{episode} -> {[i['id'] for i in items]}", flush=True)
        self.send(200, {"ok": True, "items": items})

    def get(self, b):
        print(f"subs get {b.get('id')!r}", flush=True)
        for s in subtitles(self.server.subs):
            if str(s["id"]) == str(b.get("id")):
                with open(s["path"], "rb") as f:
                    srt = f.read()
                downloads[s["id"]] = downloads.get(s["id"], 0) + 1
                return self.send(200, srt, "application/x-subrip")
        self.send(404, {"ok": False, "error": "Altyazı bulunamadı."})

    def log_message(self, fmt, *args):
        pass  # one line per request is printed by the handlers instead


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8092)
    ap.add_argument("--data", default=os.path.join(HERE, "device.json"))
    ap.add_argument("--subs", default=os.path.join(HERE, "subs"))
    args = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.data_path, srv.subs = args.data, args.subs
    print(f"device stand-in on http://127.0.0.1:{args.port} data={args.data} subs={args.subs}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
