# Plain stand-in for the main (ZTE) router's web admin, which can't be had here: the login (session
# token, salt, SHA-256 of password+salt, cookie), the page write-tokens, the guest network page
# (Localnet_PublicWifi), the attached devices (the seed's online zte devices), the Wi-Fi MAC allow-list
# rules and per-SSID policy, the parental rules, the Wi-Fi radios and the reboot (it ends every session).
# HTTPS with a certificate made on the first start and kept in the temp dir (a router keeps its own over a
# restart), and plain HTTP on the same port (the router answers both); state in memory.
# Start: python3 stubs/zte_router.py --port P [--user admin --pass zte-admin]   (127.0.0.1 only)
import hashlib, json, os, random, re, socket, ssl, subprocess, sys, tempfile
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs
a = sys.argv; arg = lambda k, d: a[a.index(k)+1] if k in a else d
port = int(arg("--port", "0")); USER = arg("--user", "admin"); PASS = arg("--pass", "zte-admin")
S = {"salt": {}, "pre": set(), "sid": set(), "tokens": set(), "guest": "0", "n": 0, "acl": {}, "par": {},
     "pol": {"DEV.WIFI.AP1": {"Alias": "SSID1", "ACLPolicy": "Disabled"}, "DEV.WIFI.AP2": {"Alias": "SSID2", "ACLPolicy": "Disabled"}},
     "rad": {"DEV.WIFI.RD1": {"Band": "2.4GHz", "RadioStatus": "1"}, "DEV.WIFI.RD2": {"Band": "5GHz", "RadioStatus": "1"}},
     "dev": {"DEV.HOST%d" % i: {"MACAddress": d["mac"], "HostName": d["name"], "IPAddress": d["ip"]} for i, d in enumerate(
         json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "homenet_seed.json")))["devices"]) if d["source"] == "zte" and d["online"]}}
# data paths → the table they read and write (dev is read only)
T = {"/common_page/Query_AccessDevice_lua.lua": "dev", "/common_page/Localnet_WlanAdvanced_MACFilterRule_lua.lua": "acl",
     "/common_page/Localnet_WlanAdvanced_MACFilterACLPolicy_lua.lua": "pol", "/common_page/ParentCtrl_lua.lua": "par",
     "/common_page/Localnet_WlanBasicAd_OnOff_lua.lua": "rad"}
esc = lambda v: v.replace("&", "&amp;").replace("<", "&lt;")
inst = lambda i, d: "<Instance><ParaName>_InstID</ParaName><ParaValue>%s</ParaValue>%s</Instance>" % (i, "".join(
    "<ParaName>%s</ParaName><ParaValue>%s</ParaValue>" % (k, esc(v)) for k, v in d.items()))
num = lambda: str(random.randint(10**7, 10**9))
sha = lambda s: hashlib.sha256(s.encode()).hexdigest()
xml = lambda b: "<ajax_response_xml_root>%s</ajax_response_xml_root>" % b
class H(BaseHTTPRequestHandler):
    def send(self, body, code=200, cookie=None):
        b = body.encode(); self.send_response(code)
        if cookie: self.send_header("Set-Cookie", cookie + "; path=/; HttpOnly")
        self.send_header("Content-Length", str(len(b))); self.end_headers(); self.wfile.write(b)
    def sid(self): return (re.search(r"SID=(\w+)", self.headers.get("Cookie") or "") or [None, None])[1]
    def token(self):   # a fresh token, as the pages hide it: \x-escaped in _sessionTmpToken
        t = num(); S["tokens"].add(t); return 'var _sessionTmpToken = "%s";' % "".join("\\x%02x" % ord(ch) for ch in t)
    def do_GET(self):
        u = urlparse(self.path); q = parse_qs(u.query); p = u.path; sid = self.sid(); inn = sid in S["sid"]
        if p == "/":
            if inn: return self.send("<html>Home %s <a href='logout'>Logout</a></html>" % self.token())
            t = num(); S["pre"].add(t); c = num()
            return self.send('<html><input id="Frm_Password"> <script>("_sessionTOKEN", "%s")</script></html>' % t, cookie="SID=" + c)
        if p == "/function_module/login_module/logintoken_lua.lua": S["salt"][sid] = num(); return self.send(xml(S["salt"][sid]))
        if p == "/function_module/login_module/logout_lua.lua": S["sid"].discard(sid); return self.send(xml("SUCC"))
        if not inn: return self.send(xml("<IF_ERRORSTR>SessionTimeout</IF_ERRORSTR>"))
        if p == "/getpage.lua": return self.send("<html>%s %s</html>" % (q.get("nextpage", [""])[0], self.token()))
        if p == "/common_page/template_token_check.lua":
            return self.send(xml("<CHECK_RESULT>%s</CHECK_RESULT>" % ("SUCC" if q.get("sessToken", [""])[0] in S["tokens"] else "FAIL")))
        if p == "/common_page/Localnet_PublicWifi_lua.lua":
            return self.send(xml("<OBJ_GUEST_ID><Instance><ParaName>_InstID</ParaName><ParaValue>IGD</ParaValue>"
                                 "<ParaName>Enable</ParaName><ParaValue>%s</ParaValue></Instance></OBJ_GUEST_ID>" % S["guest"]))
        if p in T: return self.send(xml("<OBJ_ID>%s</OBJ_ID>" % "".join(inst(i, d) for i, d in S[T[p]].items())))
        if p == "/common_page/deviceManag_lua.lua" and q.get("IF_ACTION") == ["Restart"] and q.get("_sessionTOKEN", [""])[0] in S["tokens"]:
            S["sid"].clear(); return self.send(xml("<IF_ERRORSTR>SUCC</IF_ERRORSTR>"))
        self.send("not found", 404)
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode(); f = {k: v[0] for k, v in parse_qs(body).items()}
        p = urlparse(self.path).path
        if p == "/":
            ok = f.get("Username") == USER and f.get("Password") == sha(PASS + S["salt"].pop(self.sid(), "-")) and f.get("_sessionTOKEN") in S["pre"]
            c = num()
            if ok: S["sid"].add(c)
            return self.send("", 302 if ok else 200, cookie="SID=" + c)
        if self.sid() not in S["sid"]: return self.send(xml("<IF_ERRORSTR>SessionTimeout</IF_ERRORSTR>"))
        if self.headers.get("Check") != sha(body): return self.send(xml("<IF_ERRORSTR>CheckFail</IF_ERRORSTR>"))
        if f.get("_sessionTOKEN") not in S["tokens"]: return self.send(xml("<IF_ERRORSTR>TokenFail</IF_ERRORSTR>"))
        if p == "/common_page/Localnet_PublicWifi_lua.lua" and f.get("IF_ACTION") == "Apply" and f.get("Enable") in ("0", "1"):
            S["guest"] = f["Enable"]; return self.send(xml("<IF_ERRORSTR>SUCC</IF_ERRORSTR>"))
        n = T.get(p); t = S[n] if n in ("acl", "pol", "par", "rad") else None; i = f.get("_InstID"); act = f.get("IF_ACTION")
        if t is not None and act == "Delete" and i in t: del t[i]
        elif t is not None and act == "Apply" and (i in t or i == "-1" and n in ("acl", "par")):
            if i == "-1": S["n"] += 1; i = "DEV.%s.%d" % (n.upper(), S["n"]); t[i] = {}
            t[i].update({k: v for k, v in f.items() if k not in ("IF_ACTION", "_InstID", "_sessionTOKEN") and not k.startswith("sub_")})
        else: return self.send(xml("<IF_ERRORSTR>ParaError</IF_ERRORSTR>"))
        self.send(xml("<IF_ERRORSTR>SUCC</IF_ERRORSTR><IF_ERRORID>0</IF_ERRORID>"))
    def log_message(self, *x): pass
d = os.path.join(tempfile.gettempdir(), "homenet-zte-cert"); crt, key = os.path.join(d, "c.pem"), os.path.join(d, "k.pem")
if not os.path.isdir(d):   # made in a fresh dir, then renamed whole, so a start never reads half of one
    t = tempfile.mkdtemp(); subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=router", "-days", "3650", "-keyout", t+"/k.pem", "-out", t+"/c.pem"], check=True, capture_output=True)
    try: os.rename(t, d)
    except OSError: pass   # another start made it first
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER); ctx.load_cert_chain(crt, key)
class Srv(ThreadingHTTPServer):   # a TLS hello starts with 0x16; anything else is plain HTTP
    def get_request(self):
        s, a = self.socket.accept()
        return (ctx.wrap_socket(s, server_side=True) if s.recv(1, socket.MSG_PEEK) == b"\x16" else s), a
srv = Srv(("127.0.0.1", port), H)
srv.serve_forever()
