# Plain stand-in for the HomeNet server (it commands the routers and cannot be had here): state in memory, answers computed from it.
# Start: python3 stubs/homenet_server.py --port P --token T   (127.0.0.1 only; another token gets 401)
import json, sys, time
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs
a = sys.argv; port = int(a[a.index('--port')+1]); tok = a[a.index('--token')+1]
now = int(time.time())
S = {"devices":[{"id":"d1","mac":"AA:BB:CC:00:00:01","name":"Phone","source":"zte","online":True},{"id":"d2","mac":"AA:BB:CC:00:00:02","name":"Guest Tab","source":"ruijie","router_name":"negma","online":True}],
     "pause":0,"lockall":False,"guest":{},"timer":{},
     "tests":[{"ts":now-86400*i,"mbps":10.0+i} for i in range(3,0,-1)],
     "thr":{"net_mb":500,"device_mb":100,"package_gb":140},"rules":[],"nid":1,
     "usage":[{"day":"2026-12-%02d"%d,"mac":"m","bytes_up":d*1000000,"bytes_down":d*3000000} for d in range(11,25)]}
class H(BaseHTTPRequestHandler):
    def send(self, o, code=200, raw=None):
        b = raw if raw is not None else json.dumps(o).encode()
        self.send_response(code); self.send_header("Content-Length", str(len(b))); self.end_headers(); self.wfile.write(b)
    def auth(self):
        if self.headers.get("Authorization") != "Bearer "+tok: self.send({"error":"bad token"},401); return False
        return True
    def body(self):
        n=int(self.headers.get("Content-Length") or 0); return json.loads(self.rfile.read(n) or b"{}")
    def guest(self, t, code=""):
        # a timer past its end closes its nets, as the server's worker does
        for k,u in list(S["timer"].items()):
            if u<=time.time(): S["guest"].pop(k,None); del S["timer"][k]
        g=S["guest"].get(t); return {"exists":g is not None,"enable":g is not None,"l2iso":g is not None,"radio":"2.4G+5G","pwMatch":g is not None and g==code}
    def do_GET(self):
        if not self.auth(): return
        u=urlparse(self.path); q=parse_qs(u.query); p=u.path
        if p=="/api/devices": return self.send({"devices":S["devices"]})
        if p=="/api/usage": return self.send({"usage":S["usage"]})
        if p=="/api/speed":
            m=[t["mbps"] for t in S["tests"]]
            return self.send({"tests":S["tests"],"best":max(m),"worst":min(m),"avg":sum(m)/len(m)})
        if p=="/api/speedtest": return self.send(None, raw=b"x"*int(q["bytes"][0]))
        if p=="/api/thresholds": return self.send(S["thr"])
        if p=="/api/rules": return self.send({"rules":S["rules"]})
        if p=="/api/pause": return self.send({"until":S["pause"] if S["pause"]>time.time() else 0})
        if p=="/api/guest/ssid": return self.send({"ok":True,"state":self.guest(q["target"][0],q.get("code",[""])[0])})
        if p=="/api/summary": return self.send({"projection":{"package_bytes":140*2**30,"projected":100*2**30,"month_to_date":50*2**30,"will_exceed":False}})
        if p=="/api/report/month": return self.send({"report":{"month":"2026-12","total_seconds":36000,"total_bytes":5*2**30,"joined":3,"new_devices":1,"alerts":2,"spoof":0,"devices":[{"mac":"AA:BB:CC:00:00:01","name":"Phone","seconds":3600,"bytes":2**30}]}})
        if p=="/api/report/week": return self.send({"from":"2026-12-18","to":"2026-12-24","totals":{"down":3*2**30,"up":2**30,"sec":7200},"counts":{"joined":2},"rows":[{"mac":"AA:BB:CC:00:00:01","name":"Phone","down":2**30,"up":1,"sec":60},{"mac":"m2","name":"TV, big","down":5,"up":1,"sec":6}]})
        if p=="/api/timeline":
            h=int(q["hours"][0]); ev=[{"ts":now-3600*k,"kind":"joined","mac":"AA:BB:CC:00:00:01","device_name":"Phone"} for k in (100,30,2)]
            return self.send({"events":[e for e in ev if e["ts"]>=now-h*3600]})
        if p=="/api/topology": return self.send({"routers":[{"name":"Ruijie","children":[]},{"name":"الراوتر الرئيسي","children":[{"mac":"AA:BB:CC:00:00:01","name":"Phone","online":True,"ip":"192.168.1.5"}]}]})
        self.send({"error":"no"},404)
    def do_POST(self):
        if not self.auth(): return
        p=urlparse(self.path).path; b=self.body()
        if p=="/api/speed": S["tests"].append({"ts":int(time.time()),"mbps":b["mbps"]}); return self.send({"ok":True})
        if p=="/api/thresholds": S["thr"].update(b); return self.send({"ok":True})
        if p=="/api/viewer": return self.send({"ok":True} if b.get("revoke") else {"token":"view-123"})
        if p in ("/api/block","/api/unblock"):
            for d in S["devices"]:
                if d["mac"]==b["mac"]: d["blocked"]=p=="/api/block"
            return self.send({"ok":True,"verified":True})
        if p=="/api/device":
            for d in S["devices"]:
                if d["id"]==b["id"]: d.update({k:v for k,v in b.items() if k!="id"})
            return self.send({"ok":True})
        if p=="/api/lockall": S["lockall"]=bool(b["on"]); return self.send({"ok":True,"on":S["lockall"]})
        if p=="/api/pause": S["pause"]=time.time()+b["minutes"]*60 if b["minutes"]>0 else 0; return self.send({"ok":True,"until":S["pause"]})
        if p=="/api/guest/ssid":
            if b["action"]=="on": S["guest"][b["target"]]=b["password"]
            else: S["guest"].pop(b["target"],None)
            return self.send({"ok":True,"state":self.guest(b["target"])})
        if p=="/api/guest/timer":
            for t in (b.get("targets") or ",".join(S["guest"])).split(","):
                if b["minutes"]>0: S["timer"][t]=time.time()+b["minutes"]*60
                else: S["timer"].pop(t,None)
            return self.send({"ok":True})
        if p=="/api/rules": b["id"]=S["nid"]; S["nid"]+=1; S["rules"].append(b); return self.send({"ok":True,"id":b["id"]})
        self.send({"error":"no"},404)
    def do_DELETE(self):
        if not self.auth(): return
        i=int(parse_qs(urlparse(self.path).query)["id"][0]); S["rules"]=[r for r in S["rules"] if r["id"]!=i]; self.send({"ok":True})
    def log_message(self,*x): pass
ThreadingHTTPServer(("127.0.0.1",port),H).serve_forever()
