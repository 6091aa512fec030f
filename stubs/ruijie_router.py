# Plain stand-in for the Ruijie routers' local web admin (negma and 5G; devices that can't be had here):
# the home page with its login form, and the login it posts to (a form user name and password; the right
# ones get a new stok and a session cookie, a wrong one gets the router's error code and no token).
# HTTPS with a certificate made on the first start and kept in the temp dir (a router keeps its own over a
# restart); sessions kept in memory.
# Start: python3 stubs/ruijie_router.py --port P [--user admin --pass rj-admin]   (127.0.0.1 only)
import json, os, secrets, ssl, subprocess, sys, tempfile
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs
a = sys.argv; arg = lambda k, d: a[a.index(k)+1] if k in a else d
port = int(arg("--port", "0")); USER = arg("--user", "admin"); PASS = arg("--pass", "rj-admin")
S = {"stok": set()}
class H(BaseHTTPRequestHandler):
    def send(self, body, code=200, cookie=None):
        b = body.encode(); self.send_response(code)
        if cookie: self.send_header("Set-Cookie", cookie + "; path=/; HttpOnly")
        self.send_header("Content-Length", str(len(b))); self.end_headers(); self.wfile.write(b)
    def do_GET(self):
        if urlparse(self.path).path == "/":
            return self.send('<html><form method="post" action="/cgi-bin/luci/api/auth"><input name="username">'
                             '<input name="password" type="password"></form></html>')
        self.send("not found", 404)
    def do_POST(self):
        f = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()).items()}
        if urlparse(self.path).path != "/cgi-bin/luci/api/auth": return self.send("not found", 404)
        if f.get("username") != USER or f.get("password") != PASS:
            return self.send(json.dumps({"code": 4, "msg": "password error"}))
        t = secrets.token_hex(16); S["stok"].add(t)
        self.send(json.dumps({"code": 0, "stok": t}), cookie="sysauth=" + secrets.token_hex(8))
    def log_message(self, *x): pass
d = os.path.join(tempfile.gettempdir(), "homenet-ruijie-cert"); crt, key = os.path.join(d, "c.pem"), os.path.join(d, "k.pem")
if not os.path.isdir(d):   # made in a fresh dir, then renamed whole, so a start never reads half of one
    t = tempfile.mkdtemp(); subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=ruijie", "-days", "3650", "-keyout", t+"/k.pem", "-out", t+"/c.pem"], check=True, capture_output=True)
    try: os.rename(t, d)
    except OSError: pass   # another start made it first
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER); ctx.load_cert_chain(crt, key)
srv = ThreadingHTTPServer(("127.0.0.1", port), H); srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
srv.serve_forever()
