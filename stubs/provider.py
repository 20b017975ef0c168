#!/usr/bin/env python3
# Stand-in for the IPTV provider (Xtream Codes style player_api.php, get.php,
# xmltv.php and stream paths). Catalog and account come from provider.json;
# every stream id serves media/sample.mp4 with HTTP Range support; the /logo/<kind>/<id>.png
# addresses it hands out serve the placeholder pictures logo/<kind>.png.
import argparse, base64, json, os, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media", "sample.mp4")
SLOT = 1800  # programme length in seconds


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def slots(ch, first, count):
    """Programmes of channel ch: half-hour slots relative to the current one."""
    now = int(time.time()) // SLOT * SLOT
    out = []
    for i in range(first, first + count):
        start = now + i * SLOT
        title = ch["shows"][(start // SLOT + ch["id"]) % len(ch["shows"])]
        out.append((start, start + SLOT, title, f"{title} - {ch['name']} yayını."))
    return out


def episodes(s):
    """{season: [episode, ...]}; episode id = series*1000 + season*100 + number."""
    return {str(n): [{"id": str(s["id"] * 1000 + n * 100 + e), "episode_num": e, "season": n,
                      "title": f"{s['name']} S{n:02d} E{e:02d}", "container_extension": "mp4"}
                     for e in range(1, count + 1)]
            for n, count in enumerate(s["seasons"], 1)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.data = load(self.server.data_path)
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.base = "http://" + self.headers.get("Host", f"127.0.0.1:{self.server.server_port}")
        d = self.data
        ok = q.get("username") == d["user"] and q.get("password") == d["pass"]
        parts = url.path.split("/")
        if url.path == "/player_api.php":
            self.player_api(q, ok)
        elif url.path == "/get.php":
            self.send(200, self.m3u(), "audio/x-mpegurl; charset=utf-8") if ok else self.send(401, "Unauthorized\n")
        elif url.path == "/xmltv.php":
            self.send(200, self.xmltv(), "application/xml; charset=utf-8") if ok else self.send(401, "Unauthorized\n")
        elif len(parts) == 5 and parts[1] in ("live", "movie", "series"):
            if parts[2] != d["user"] or parts[3] != d["pass"]:
                return self.send(401, "Unauthorized\n")
            sid = parts[4].split(".")[0]
            if sid not in self.ids(parts[1]):
                return self.send(404, "Not found\n")
            self.media()
        elif len(parts) == 4 and parts[1] == "logo" and parts[2] in ("live", "vod", "series"):
            item = next((x for x in d[parts[2]] if f"{x['id']}.png" == parts[3]), None)
            if not item or not item.get("logo"):
                return self.send(404, "Not found\n")
            with open(os.path.join(HERE, "logo", parts[2] + ".png"), "rb") as f:
                self.send(200, f.read(), "image/png")
        else:
            self.send(404, "Not found\n")

    def send(self, code, body, ctype="text/plain; charset=utf-8", headers=()):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def ids(self, kind):
        d = self.data
        if kind == "series":
            return {ep["id"] for s in d["series"] for season in episodes(s).values() for ep in season}
        return {str(x["id"]) for x in d["live" if kind == "live" else "vod"]}

    def icon(self, kind, item):
        return f"{self.base}/logo/{kind}/{item['id']}.png" if item.get("logo") else ""

    def player_api(self, q, ok):
        d, now = self.data, int(time.time())
        if not ok:
            return self.json({"user_info": {"auth": 0}})
        action = q.get("action")
        if not action:
            exp = None if d.get("days_left") is None else now + int(d["days_left"] * 86400)
            return self.json({
                "user_info": {"username": d["user"], "password": d["pass"], "auth": 1,
                              "status": "Active" if exp is None or exp > now else "Expired",
                              "exp_date": None if exp is None else str(exp), "is_trial": "0",
                              "active_cons": "0", "max_connections": "1", "allowed_output_formats": ["ts"]},
                "server_info": {"url": "127.0.0.1", "port": str(self.server.server_port),
                                "server_protocol": "http", "timestamp_now": now,
                                "time_now": datetime.now(self.tz()).strftime("%Y-%m-%d %H:%M:%S")}})
        cats = {"get_live_categories": "live_categories", "get_vod_categories": "vod_categories",
                "get_series_categories": "series_categories"}
        if action in cats:
            return self.json([{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                              for c in d[cats[action]]])
        if action == "get_live_streams":
            adult = {c["id"] for c in d["live_categories"] if c.get("adult")}
            return self.json([{"num": i, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                               "stream_icon": self.icon("live", c), "epg_channel_id": c["epg"],
                               "category_id": c["cat"], "is_adult": "1" if c["cat"] in adult else "0"}
                              for i, c in enumerate(d["live"], 1)])
        if action == "get_vod_streams":
            return self.json([{"num": i, "name": v["name"], "stream_type": "movie", "stream_id": v["id"],
                               "stream_icon": self.icon("vod", v), "category_id": v["cat"],
                               "container_extension": "mp4", "rating": str(v["rating"]),
                               "rating_5based": round(v["rating"] / 2, 1),
                               "added": str(now - v.get("added_days", 1) * 86400), "genre": v["genre"],
                               "year": v["date"][:4], "releaseDate": v["date"], "tmdb": v["tmdb"], "is_adult": "0"}
                              for i, v in enumerate(d["vod"], 1)])
        if action == "get_series":
            return self.json([dict(self.series_info(s), num=i, series_id=s["id"],
                                   last_modified=str(now - s.get("modified_days", 1) * 86400))
                              for i, s in enumerate(d["series"], 1)])
        if action == "get_series_info":
            s = next((s for s in d["series"] if str(s["id"]) == q.get("series_id")), None)
            eps = episodes(s) if s else {}
            return self.json({"seasons": [{"season_number": int(n), "name": f"Sezon {n}"} for n in eps],
                              "info": self.series_info(s) if s else {}, "episodes": eps})
        if action == "get_short_epg":
            ch = next((c for c in d["live"] if str(c["id"]) == q.get("stream_id")), None)
            limit = int(q["limit"]) if q.get("limit", "").isdigit() else 4
            b64 = lambda s: base64.b64encode(s.encode()).decode()
            return self.json({"epg_listings": [
                {"title": b64(t), "description": b64(desc), "start_timestamp": str(a), "stop_timestamp": str(b)}
                for a, b, t, desc in (slots(ch, 0, limit) if ch else [])]})
        self.json([])

    def series_info(self, s):
        return {"name": s["name"], "cover": self.icon("series", s), "category_id": s["cat"], "plot": s["plot"],
                "cast": s["cast"], "director": s["director"], "genre": s["genre"], "rating": str(s["rating"]),
                "rating_5based": round(s["rating"] / 2, 1), "releaseDate": s["date"], "tmdb": s["tmdb"]}

    def tz(self):
        z = self.data.get("tz", "+0300")
        sign = -1 if z[0] == "-" else 1
        return timezone(sign * timedelta(hours=int(z[1:3]), minutes=int(z[3:5])))

    def stamp(self, t):
        return datetime.fromtimestamp(t, self.tz()).strftime("%Y%m%d%H%M%S %z")

    def m3u(self):
        d, b = self.data, self.base
        u, p = d["user"], d["pass"]
        cat = lambda key, cid: next(c["name"] for c in d[key] if c["id"] == cid)
        ext = lambda tid, name, logo, group: (f'#EXTINF:-1 tvg-id="{tid}" tvg-name="{name}" '
                                              f'tvg-logo="{logo}" group-title="{group}",{name}')
        out = [f'#EXTM3U url-tvg="{b}/xmltv.php?username={u}&password={p}"']
        for c in d["live"]:
            out += [ext(c["epg"], c["name"], self.icon("live", c), cat("live_categories", c["cat"])),
                    f"{b}/live/{u}/{p}/{c['id']}.ts"]
        for v in d["vod"]:
            out += [ext("", v["name"], self.icon("vod", v), cat("vod_categories", v["cat"])),
                    f"{b}/movie/{u}/{p}/{v['id']}.mp4"]
        for s in d["series"]:
            for season in episodes(s).values():
                for e in season:
                    out += [ext("", f"{s['name']} S{e['season']:02d} E{e['episode_num']:02d}",
                                self.icon("series", s), s["name"]),
                            f"{b}/series/{u}/{p}/{e['id']}.mp4"]
        return "\n".join(out) + "\n"

    def xmltv(self):
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stand-in">']
        for c in self.data["live"]:
            out.append(f'  <channel id={quoteattr(c["epg"])}><display-name>{escape(c["name"])}'
                       f'</display-name></channel>')
        for c in self.data["live"]:
            for a, b, t, desc in slots(c, -4, 12):
                out.append(f'  <programme start="{self.stamp(a)}" stop="{self.stamp(b)}" '
                           f'channel={quoteattr(c["epg"])}><title lang="tr">{escape(t)}</title>'
                           f'<desc lang="tr">{escape(desc)}</desc></programme>')
        return "\n".join(out + ["</tv>"]) + "\n"

    def media(self):
        size = os.path.getsize(MEDIA)
        start, end, code = 0, size - 1, 200
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            a, _, b = rng[6:].split(",")[0].strip().partition("-")
            try:
                if a:
                    start, end = int(a), min(int(b), size - 1) if b else size - 1
                else:
                    start = max(0, size - int(b))
            except ValueError:
                start = size
            if start >= size or start > end:
                return self.send(416, b"", headers=[("Content-Range", f"bytes */{size}")])
            code = 206
        self.send_response(code)
        self.send_header("Content-Type", "video/mp4")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(MEDIA, "rb") as f:
            f.seek(start)
            left = end - start + 1
            try:
                while left > 0:
                    chunk = f.read(min(65536, left))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)
            except (BrokenPipeError, ConnectionResetError):
                self.close_connection = True

    do_HEAD = do_GET


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8091)
    ap.add_argument("--data", default=os.path.join(HERE, "provider.json"))
    args = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.data_path = args.data
    print(f"provider stand-in on http://127.0.0.1:{args.port} data={args.data}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
