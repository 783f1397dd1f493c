#!/usr/bin/env python3
"""Stand-in for the Pro Field Events webservice, for runs and tests on this machine.

It speaks the protocol of the app's network adapters: POST <ws>?meta=<identity JSON>&mode=<mode>
with a form-encoded body, answered {"meta": {...}, "<mode>": {"result": ...}} or
{"meta": {...}, "<mode>": {"errors": [{"message": ...}]}}; the PHPSESSID cookie keeps the session;
GET /check answers 200. Accounts, the event and its visitors come from webservice-data.json beside
it; what it receives (uploads, validations) is kept in memory and printed.

    python3 stubs/webservice.py [--port 80] [--data stubs/webservice-data.json]
"""
import argparse
import base64
import gzip
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

TOKEN_LIFETIME = 3600
LOCK = threading.Lock()


def java_date(seconds):
    """The app's pattern yyyy-MM-dd'T'HH:mm:ssZZZZZ as Java formats it, in UTC."""
    return time.strftime("%Y-%m-%dT%H:%M:%S+0000", time.gmtime(seconds))


class ApiError(Exception):
    pass


class Webservice:
    def __init__(self, data):
        self.accounts = {a["login"]: a for a in data["accounts"]}
        self.event = data["event"]
        self.visitors = data["visitors"]
        self.sessions = {}     # PHPSESSID -> logged-in login or None
        self.tokens = {}       # token -> (login, expiry)
        self.uploads = {}      # login -> received customers
        self.validations = {}  # badge code -> validation time

    def logged_in(self, sid):
        login = self.sessions.get(sid)
        if login is None:
            raise ApiError("Vous devez être connecté.")
        return login

    def visitor(self, form):
        code = form.get("code_badge", [""])[0]
        if code not in self.visitors:
            raise ApiError("Badge inconnu : %s" % code)
        return code

    def login(self, sid, form):
        login = form.get("login", [""])[0]
        account = self.accounts.get(login)
        if "password" in form:
            ok = account is not None and account["password"] == form["password"][0]
        else:
            owner, expiry = self.tokens.get(form.get("token", [""])[0], (None, 0))
            ok = account is not None and owner == login and expiry > time.time()
        if not ok:
            raise ApiError("Le login ou le mot de passe est incorrect.")
        token, expiry = secrets.token_hex(16), time.time() + TOKEN_LIFETIME
        self.tokens[token] = (login, expiry)
        self.sessions[sid] = login
        return {"is_logged_in": True, "token": token, "token_validity": java_date(expiry)}

    def logout(self, sid, form):
        self.sessions[sid] = None
        return {"is_logged_in": False}

    def get_nb_devices_left(self, sid, form):
        return {"nb_devices_left": self.accounts[self.logged_in(sid)]["nb_devices_left"]}

    def upload_customers(self, sid, form):
        login = self.logged_in(sid)
        try:
            customers = [json.loads(gzip.decompress(base64.b64decode(c)).decode("utf-8"))
                         for c in form.get("customers[]", [])]
        except (ValueError, OSError) as e:
            raise ApiError("Contact illisible : %s" % e)
        self.uploads.setdefault(login, []).extend(customers)
        for c in customers:
            print("upload_customers from %s: %s" % (login, json.dumps(c, ensure_ascii=False)), flush=True)
        return {"ok": True}

    def get_customer_with_badge(self, sid, form):
        code = self.visitor(form)
        return dict(self.visitors[code], b=code)

    def check_badge(self, sid, form):
        code = self.visitor(form)
        visitor = self.visitors[code]
        validated = self.validations.get(code)
        return {"is_validated": validated is not None,
                "display_name": "%s %s" % (visitor.get("p", ""), visitor.get("n", "")),
                "validation_date": java_date(validated) if validated else None}

    def validate_badge(self, sid, form):
        code = self.visitor(form)
        self.validations.setdefault(code, time.time())
        print("validate_badge %s" % code, flush=True)
        return True

    def get_event_info(self, sid, form):
        return dict(self.event)

    MODES = ("login", "logout", "get_nb_devices_left", "upload_customers", "get_customer_with_badge",
             "check_badge", "validate_badge", "get_event_info")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if urlparse(self.path).path == "/check":
            self.answer(200, b"OK", "text/plain")
        else:
            self.answer(404, b"", "text/plain")

    def do_POST(self):
        query = parse_qs(urlparse(self.path).query)
        mode = query.get("mode", [""])[0]
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        cookie = self.headers.get("Cookie", "")
        sid = next((c.split("=", 1)[1] for c in cookie.split("; ") if c.startswith("PHPSESSID=")), None)
        ws = self.server.webservice
        new_session = sid not in ws.sessions
        print("%s meta=%s" % (mode, query.get("meta", [""])[0]), flush=True)
        with LOCK:
            if new_session:
                sid = secrets.token_hex(16)
                ws.sessions[sid] = None
            try:
                if mode not in Webservice.MODES:
                    raise ApiError("Mode inconnu : %s" % mode)
                body = {"result": getattr(ws, mode)(sid, form)}
            except ApiError as e:
                body = {"errors": [{"message": str(e)}]}
        meta = {"api_version": 3, "validity_date": java_date(time.time() + 3600)}
        payload = json.dumps({"meta": meta, mode: body}, ensure_ascii=False).encode("utf-8")
        self.answer(200, payload, "application/json; charset=utf-8",
                    ("Set-Cookie", "PHPSESSID=%s; path=/" % sid) if new_session else None)

    def answer(self, status, payload, content_type, header=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        if header:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "webservice-data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        webservice = Webservice(json.load(f))
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.webservice = webservice
    print("webservice listening on http://localhost:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
