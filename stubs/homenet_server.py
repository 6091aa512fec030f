# Plain stand-in for the HomeNet server (it commands the routers and cannot be had here): state read at start
# from stubs/homenet_seed.json (its dates moved so that its "as_of" day is today), kept in memory, changed by
# writes; every answer is computed from that state and the request.
# Start: python3 stubs/homenet_server.py --port P --token T [--router 127.0.0.1:8443]   (127.0.0.1 only; another token gets 401;
# --router: the router stand-in's address, which /api/zte/credentials sends as the router's host)
import csv, io, json, os, re, sys, time, datetime as dt
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs
a = sys.argv; port = int(a[a.index('--port')+1]); tok = a[a.index('--token')+1]
rt = a[a.index('--router')+1] if '--router' in a else "127.0.0.1:8443"
now = lambda: int(time.time())
S = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "homenet_seed.json"), encoding="utf-8"))
ref = dt.date.fromisoformat(S["as_of"]); DSH = (dt.date.today()-ref).days
TSH = now()-int(dt.datetime.combine(ref, dt.time(12)).timestamp())
def shift(o):
    for k, v in (o.items() if isinstance(o, dict) else enumerate(o)):
        if isinstance(v, (dict, list)): shift(v)
        elif k == "day": o[k] = (dt.date.fromisoformat(v)+dt.timedelta(DSH)).isoformat()
        elif k in ("ts", "last_seen", "first_seen", "started_ts", "alerts_read", "fetched_at", "snapshot_ts") and v: o[k] = v+TSH
shift(S); S["nid"] = 1
day = lambda ts: time.strftime("%Y-%m-%d", time.localtime(ts))
ago = lambda n: (dt.date.today()-dt.timedelta(n)).isoformat()
def dev(mac): return next((d for d in S["devices"] if d["mac"].lower() == (mac or "").lower()), None)
def name(d): return d["name"] or d["vendor"] or d["mac"]
def use(mac=None, since="", until="9"):   # usage rows of one device (or all) with since <= day <= until
    return [u for u in S["usage"] if (mac is None or u["mac"].lower() == mac.lower()) and since <= u["day"] <= until]
def tot(rows): return {"sec": sum(u["online_seconds"] for u in rows), "up": sum(u["bytes_up"] for u in rows), "down": sum(u["bytes_down"] for u in rows)}
def note(action, d=None, detail=""): S["log"].append({"ts": now(), "action": action, "device_name": name(d) if d else "", "detail": detail})
def sched(r, t):   # a schedule rule (one window on its days, or per-day slots) covering this minute
    lt = time.localtime(t); m = lt.tm_hour*60+lt.tm_min; wd = (lt.tm_wday+1) % 7
    ws = r.get("slots") or [{"d": int(x), "s": r.get("start_min", 0), "e": r.get("end_min", 0)} for x in r.get("days", "").split(",") if x.strip().isdigit()]
    return r.get("enabled", 1) == 1 and any(w["d"] == wd and (w["s"] <= m < w["e"] if w["s"] <= w["e"] else m >= w["s"] or m < w["e"]) for w in ws)
def view(d):   # the device as /api/devices gives it: cut state, schedule and today's numbers computed now
    t = now(); v = dict(d); u = tot(use(d["mac"], day(t), day(t)))
    if v.get("cut_until", 0) and v["cut_until"] <= t: d.update(blocked=False, cut_until=0); v.update(blocked=False, cut_until=0)
    v["scheduled"] = any(sched(r, t) for r in S["rules"] if r["mac"].lower() == d["mac"].lower() and r["kind"] == "schedule")
    if t < S.get("pause_until", 0): v["scheduled"] = False   # a pause opens cuts and schedules for its time
    v["blocked"] = bool(S.get("lockall") or t >= S.get("pause_until", 0) and (d.get("blocked") or v["scheduled"])); v.setdefault("cut_until", 0); v.setdefault("permanent", False)
    el = max(1, t-int(time.mktime(time.localtime(t)[:3]+(0, 0, 0, 0, 0, -1))))
    v.update(traffic_up=u["up"], traffic_down=u["down"], online_seconds=u["sec"] if d["online"] else 0,
             stale=t-S["snapshot_ts"] if d["source"] == "zte" and t-S["snapshot_ts"] > 900 else 0,
             rate_down=u["down"]//el if d["online"] else 0, rate_up=u["up"]//el if d["online"] else 0, rate_ts=t)
    if d["online"]: v["last_seen"] = t
    return v
def need(b, *ks):
    miss = [k for k in ks if b.get(k) in (None, "")]
    if miss: raise Bad(400, "missing " + ",".join(miss))
class Bad(Exception): pass
def known(mac):
    d = dev(mac)
    if not d: raise Bad(404, "unknown device")
    return d

def devices(q, b): return {"devices": [view(d) for d in S["devices"]], "zte_snapshot_at": S["snapshot_ts"]}
def device(q, b):
    need(b, "id"); d = next((d for d in S["devices"] if d["id"] == b["id"]), None)
    if not d: raise Bad(404, "unknown device")
    if b.get("name", d["name"]) != d["name"]: note("rename", d, d["name"] + " -> " + b["name"])
    d.update(name=b.get("name", d["name"]), icon=b.get("icon", d["icon"]), known=bool(b.get("known", d["known"]))); return {"ok": True, "device": view(d)}
def block(q, b):
    need(b, "mac"); d = known(b["mac"]); m = int(b.get("minutes") or 0)
    d.update(blocked=True, permanent=m <= 0, cut_until=now()+60*m if m > 0 else 0)
    S["rules"] = [r for r in S["rules"] if not (r["mac"] == d["mac"] and r["kind"] in ("cut_until", "block"))]
    rules(q, {"source": d["source"], "mac": d["mac"], "kind": "cut_until" if m > 0 else "block", "until_ts": d["cut_until"], "label": "%d min" % m if m > 0 else ""}, log=False)
    note("cut" if m > 0 else "block", d, "%d min" % m if m > 0 else "")
    ok = view(d)["blocked"]; return {"ok": True, "verified": ok, "state": "applied" if ok else "failed", "reason": "" if ok else "not blocked on read-back"}
def unblock(q, b):
    need(b, "mac"); d = known(b["mac"]); d.update(blocked=False, permanent=False, cut_until=0)
    S["rules"] = [r for r in S["rules"] if not (r["mac"] == d["mac"] and r["kind"] in ("cut_until", "block"))]
    note("uncut", d); return {"ok": True, "verified": not view(d)["blocked"]}
def important(q, b):
    if b is not None: need(b, "important"); S["important"] = [m for m in b["important"] if m]
    return {"important": S["important"]}
def rules(q, b, log=True):
    if b is None: return {"rules": S["rules"]}
    need(b, "mac", "kind"); d = known(b["mac"])
    r = {"id": str(S["nid"]), "source": d["source"], "until_ts": 0, "days": "", "start_min": 0, "end_min": 0,
         "budget_seconds": 0, "enabled": 1, "applied_state": "applied", "label": ""}; S["nid"] += 1
    r.update({k: v for k, v in b.items() if k != "id"}); r["mac"] = d["mac"]
    if "slots" in b and not r["days"]: r["days"] = ",".join(str(s["d"]) for s in b["slots"])
    S["rules"].append(r)
    if log: note("rule_add", d, r["kind"] + " " + r["label"])
    return {"ok": True, "id": r["id"]}
def rule_del(q, b):
    i = q.get("id", [""])[0]; r = next((r for r in S["rules"] if r["id"] == i), None)
    if not r: raise Bad(404, "unknown rule")
    S["rules"].remove(r); note("rule_del", dev(r["mac"]), r["kind"]); return {"ok": True}
def alerts(q, b):
    if b is not None: need(b, "ts"); S["alerts_read"] = max(S["alerts_read"], int(b["ts"])); return {"ok": True}
    al = sorted(S["alerts"], key=lambda x: -x["ts"])[:int(q.get("limit", ["50"])[0])]
    return {"alerts": al, "unread": sum(1 for x in S["alerts"] if x["ts"] > S["alerts_read"])}
def report_device(q, b):
    d = known(q.get("mac", [""])[0]); t = now(); m = d["mac"]
    ev = [e for e in S["events"] if e["mac"].lower() == m.lower()]
    return {"device": dict(view(d), block_until=d.get("cut_until", 0)),
            "usage": {"today": tot(use(m, day(t))), "week": tot(use(m, ago(6))), "month": tot(use(m, day(t)[:8]+"01"))},
            "events": {k: sum(1 for e in ev if e["kind"] == k) for k in ("joined", "left")},
            "daily": sorted(use(m), key=lambda u: u["day"]), "started_ts": min([d["first_seen"]]+[e["ts"] for e in ev])}

def usage(q, b): return {"usage": use(None, ago(int(q.get("days", ["30"])[0])-1))}
def speed(q, b):
    if b is not None: need(b, "mbps"); S["tests"].append(dict(b, ts=now())); return {"ok": True}
    ts = [x for x in S["tests"] if x["ts"] >= now()-86400*int(q.get("days", ["7"])[0])]; m = [x["mbps"] for x in ts] or [0]
    return {"tests": ts, "best": max(m), "worst": min(m), "avg": sum(m)/len(m)}
def thresholds(q, b):
    if b is not None: S["thresholds"].update(b); note("thresholds", None, ",".join("%s=%s" % kv for kv in b.items())); return {"ok": True}
    return S["thresholds"]
def viewer(q, b):
    if b.get("revoke"): S["viewer"] = None; note("viewer_revoke"); return {"ok": True}
    S["viewer"] = os.urandom(6).hex(); note("viewer_create"); return {"token": S["viewer"]}
def summary(q, b):
    v = [view(d) for d in S["devices"]]; t = dt.date.today(); mtd = sum(u["bytes_up"]+u["bytes_down"] for u in use(None, t.isoformat()[:8]+"01"))
    dim = ((t.replace(day=28)+dt.timedelta(4)).replace(day=1)-dt.timedelta(1)).day; pkg = int(S["thresholds"]["package_gb"]*2**30)
    return {"online": sum(x["online"] for x in v), "total": len(v), "blocked": sum(x["blocked"] for x in v),
            "projection": {"package_bytes": pkg, "month_to_date": mtd, "projected": mtd*dim//t.day, "will_exceed": mtd*dim//t.day > pkg}}
def month(q, b):
    m = dt.date.today().isoformat()[:7]; rows = use(None, m+"-01"); ev = [e for e in S["events"] if day(e["ts"])[:7] == m]
    al = [x for x in S["alerts"] if day(x["ts"])[:7] == m]
    ds = [dict(mac=d["mac"], name=d["name"], vendor=d["vendor"], seconds=(u := tot(use(d["mac"], m+"-01")))["sec"], bytes=u["up"]+u["down"]) for d in S["devices"]]
    return {"report": {"month": m, "total_seconds": tot(rows)["sec"], "total_bytes": tot(rows)["up"]+tot(rows)["down"],
            "joined": len({e["mac"] for e in ev if e["kind"] == "joined"}), "new_devices": sum(e["kind"] == "new_device" for e in ev),
            "alerts": len(al), "spoof": sum(x["kind"] == "spoof" for x in al), "devices": sorted(ds, key=lambda x: -x["bytes"])}}
def week(q, b):
    f = ago(6); ev = [e for e in S["events"] if day(e["ts"]) >= f]
    rows = [dict(mac=d["mac"], name=name(d), **tot(use(d["mac"], f))) for d in S["devices"]]
    return {"from": f, "to": ago(0), "started_on": day(S["started_ts"]), "totals": tot(use(None, f)), "rows": sorted(rows, key=lambda r: -r["down"]),
            "counts": {"joined": sum(e["kind"] == "joined" for e in ev), "new_device": sum(e["kind"] == "new_device" for e in ev),
                       "alerts": sum(day(x["ts"]) >= f for x in S["alerts"]), "down": sum(e["kind"] == "router_down" for e in ev)}}
def timeline(q, b):
    t = now()-3600*int(q.get("hours", ["24"])[0]); return {"events": sorted([e for e in S["events"] if e["ts"] >= t], key=lambda e: e["ts"])}
def topology(q, b):
    return {"routers": [{"name": r["name"], "children": [dict(mac=d["mac"], name=name(d), online=d["online"], ip=d["ip"], link=d["ssid_or_port"])
            for d in S["devices"] if d["router_name"] == r["name"]]} for r in S["routers"]]}

def overview(q, b):
    u = tot(use(None, day(S["started_ts"]))); return {"live": {"down": u["down"], "up": u["up"], "online_seconds": u["sec"]}, "started_on": day(S["started_ts"]), "started_ts": S["started_ts"]}
def consumption(q, b):
    m = ago(0)[:8]+"01"; rs = [(r["name"], [d for d in S["devices"] if d["router_name"] == r["name"]]) for r in S["routers"]]
    rs = [(n, ds, sum(u["bytes_up"]+u["bytes_down"] for d in ds for u in use(d["mac"], m))) for n, ds in rs]; t = sum(x[2] for x in rs)
    return {"total": t, "routers": [{"name": n, "total": v, "pct": round(100.0*v/t, 1) if t else 0, "devices": len(ds)} for n, ds, v in rs]}
def up(r):   # a router is up unless its last router_down/up event says down
    ev = [e for e in S["events"] if e["kind"] in ("router_down", "router_up") and e["detail"] == r["name"]]
    return not ev or max(ev, key=lambda e: e["ts"])["kind"] == "router_up"
def routers(q, b):
    out = []
    for r in S["routers"]:
        on = up(r); ps = (["في تحديث: " + r["newer"]] if r["newer"] else []) + ([] if on else ["مش بيرد"])
        out.append(dict(r, online=on, clients=sum(d["online"] for d in S["devices"] if d["router_name"] == r["name"]), problems=ps,
                        verdict="شغال" if on and not ps else "شغال مع ملاحظات" if on else "واقف", last_seen_txt=time.strftime("%Y-%m-%d %H:%M", time.localtime(r["last_seen"]))))
    return {"routers": out, "note": "آخر قراءة للراوتر الرئيسي من %d دقيقة" % ((now()-S["snapshot_ts"])//60)}
def events(q, b):
    s = int(q.get("since", ["0"])[0] or 0); return {"events": sorted([e for e in S["events"] if e["ts"] > s], key=lambda e: -e["ts"])}
def log(q, b): return {"log": sorted(S["log"][::-1], key=lambda x: -x["ts"])[:int(q.get("limit", ["200"])[0])]}
def audit(q, b):
    o = io.StringIO(); w = csv.writer(o); w.writerow(["ts", "time", "action", "device", "detail"])
    for x in log(q, b)["log"]: w.writerow([x["ts"], time.strftime("%Y-%m-%d %H:%M", time.localtime(x["ts"])), x["action"], x["device_name"], x["detail"]])
    return o.getvalue()
def health(q, b):
    return {"ok": True, "wifi_ok": now()-S["snapshot_ts"] <= 900, "ec": sum(map(up, S["routers"]))/len(S["routers"]), "networkd": True}
def ping(q, b): return {"ok": True, "ts": now(), "zte": {"snapshot_age": now()-S["snapshot_ts"]}}
def backup(q, b): return {"rules": S["rules"], "devices": [{"id": d["id"], "name": d["name"], "icon": d["icon"]} for d in S["devices"] if d["name"] or d["icon"]]}
def pause(q, b):
    if b is not None: need(b, "minutes"); m = int(b["minutes"]); S["pause_until"] = now()+60*m if m > 0 else 0
    return {"ok": True, "until": S.get("pause_until", 0)}
def lockall(q, b):
    S["lockall"] = bool(b.get("on")); note("lockall" if S["lockall"] else "unlockall"); return {"ok": True, "blocked": summary(q, b)["blocked"]}
def autoblock(q, b):
    S["autoblock"].update(max_flaps=int(b.get("max_flaps") or 0), window_min=int(b.get("window_min") or 0))
    S["autoblock"]["enabled"] = S["autoblock"]["max_flaps"] > 0 and S["autoblock"]["window_min"] > 0; return dict(S["autoblock"], ok=True)
def telegram(q, b):
    T = S["telegram"]
    if b is None: return T
    if b.get("unlink"): T.update(linked=False, configured=False, chat_name=""); return {"ok": True}
    t = b.get("bot_token") or b.get("token") or ""
    if not re.fullmatch(r"\d+:[\w-]{20,}", t): raise Bad(400, "التوكن مش صالح")
    T.update(configured=True); return {"ok": True, "paired": True, "bot_username": "", "bot": ""}
def guest_net(t):
    if t not in S["guest"]: raise Bad(400, "unknown target")
    g = S["guest"][t]
    if g.get("until") and g["until"] <= now(): g.update(exists=False, enable=False, until=0)
    return g
def guest_state(g, code=None): return dict(exists=g["exists"], enable=g["enable"], l2iso=g["l2iso"], radio=g["radio"], name=g["name"], pwMatch=code is not None and code == g["password"])
def guest_ssid(q, b):
    if b is None: return {"ok": True, "state": guest_state(guest_net(q.get("target", [""])[0]), q.get("code", [None])[0])}
    need(b, "action", "target"); g = guest_net(b["target"])
    if b["action"] == "on": need(b, "password"); g.update(exists=True, enable=True, l2iso=True, name=b.get("name") or g["name"], password=b["password"])
    elif b["action"] == "off": g.update(exists=False, enable=False, until=0)
    else: raise Bad(400, "unknown action")
    return {"ok": True, "state": guest_state(g, b.get("password"))}
def guest_timer(q, b):
    need(b, "minutes"); m = int(b["minutes"])
    for t in (b.get("targets") or ",".join(S["guest"])).split(","): guest_net(t)["until"] = now()+60*m if m > 0 else 0
    return {"ok": True, "until": now()+60*m if m > 0 else 0}
def zte_creds(q, b):
    z = S["zte"]; note("zte_creds")
    return {"user": z["user"], "pass": z["pass"], "host_candidates": [rt], "users": z["users"], "fetched_at": time.strftime("%Y-%m-%d %H:%M", time.localtime(z["fetched_at"]))}
def zte_rules(q, b): need(b, "action", "mac"); note(b["action"], dev(b["mac"]), str(b.get("raw", ""))); return {"ok": True}
def zte_state(q, b):
    need(b, "mac"); d = known(b["mac"]); d.update(blocked=bool(b.get("blocked")), permanent=bool(b.get("blocked")) and not d.get("cut_until")); return {"ok": True}
def zte_snapshot(q, b):   # the phone's read of the main router: its devices are the online ones now
    need(b, "devices"); t = now(); seen = {x["mac"].lower(): x for x in b["devices"] if x.get("mac")}
    for d in S["devices"]:
        if d["source"] == "zte":
            x = seen.pop(d["mac"].lower(), None)
            if bool(x) != d["online"]: S["events"].append(dict(ts=t, kind="joined" if x else "left", mac=d["mac"], device_name=name(d), detail=""))
            d["online"] = bool(x)
            if x: d.update(ip=x.get("ip") or d["ip"], last_seen=t)
    for m, x in seen.items():
        d = dict(id="zte:"+x["mac"], source="zte", mac=x["mac"], name=x.get("name", ""), icon="", ip=x.get("ip", ""), vendor="", model="", os="", ssid_or_port="",
                 online=True, known=False, router_name=S["routers"][0]["name"], rssi=0, first_seen=t, last_seen=t); S["devices"].append(d)
        S["events"].append(dict(ts=t, kind="new_device", mac=d["mac"], device_name=name(d), detail=""))
        S["alerts"].append(dict(id=max([a["id"] for a in S["alerts"]]+[0])+1, kind="new_device", device=name(d), mac=d["mac"], ts=t, text="جهاز أول مرة يدخل الشبكة"))
    S["snapshot_ts"] = t; S["routers"][0]["last_seen"] = t
    if b.get("wan_ip"): S["routers"][0]["wan_ip"] = b["wan_ip"]
    return {"ok": True, "devices": len(b["devices"])}

GET = {"/api/devices": devices, "/api/important": important, "/api/rules": rules, "/api/alerts": alerts, "/api/report/device": report_device,
       "/api/usage": usage, "/api/speed": speed, "/api/thresholds": thresholds, "/api/summary": summary, "/api/report/month": month,
       "/api/report/week": week, "/api/timeline": timeline, "/api/topology": topology, "/api/report/overview": overview,
       "/api/consumption": consumption, "/api/routers": routers, "/api/events": events, "/api/log": log, "/api/audit": audit, "/api/health": health,
       "/api/ping": ping, "/api/backup": backup, "/api/telegram": telegram, "/api/guest/ssid": guest_ssid, "/api/zte/credentials": zte_creds, "/api/pause": pause}
POST = {"/api/device": device, "/api/block": block, "/api/unblock": unblock, "/api/important": important, "/api/rules": rules,
        "/api/alerts": alerts, "/api/speed": speed, "/api/thresholds": thresholds, "/api/viewer": viewer, "/api/pause": pause,
        "/api/lockall": lockall, "/api/autoblock": autoblock, "/api/telegram": telegram, "/api/guest/ssid": guest_ssid, "/api/guest/timer": guest_timer,
        "/api/zte/rules": zte_rules, "/api/zte/state": zte_state, "/api/zte/snapshot": zte_snapshot}
class H(BaseHTTPRequestHandler):
    def send(self, o, code=200, raw=None):
        b = raw if raw is not None else json.dumps(o, ensure_ascii=False).encode()
        self.send_response(code); self.send_header("Content-Length", str(len(b))); self.end_headers(); self.wfile.write(b)
    def go(self, table, body):
        if self.headers.get("Authorization") != "Bearer "+tok: return self.send({"error": "bad token"}, 401)
        u = urlparse(self.path); q = parse_qs(u.query)
        if u.path == "/api/speedtest": return self.send(None, raw=b"x"*int(q["bytes"][0]))
        f = table.get(u.path)
        if not f: return self.send({"error": "no such path"}, 404)
        try: b = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}") if body else None
        except ValueError: return self.send({"error": "bad json"}, 400)
        try: r = f(q, b); self.send(r, raw=r.encode() if isinstance(r, str) else None)
        except Bad as e: self.send({"error": e.args[1]}, e.args[0])
    def do_GET(self): self.go(GET, False)
    def do_POST(self): self.go(POST, True)
    def do_DELETE(self): self.go({"/api/rules": rule_del}, False)
    def log_message(self, *x): pass
ThreadingHTTPServer(("127.0.0.1", port), H).serve_forever()
