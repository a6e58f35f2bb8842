#!/usr/bin/env python3
"""Stand-in for Brain and for the BiosigVoice companion daemon, which can't be had here.

Brain part, a small working replacement: sign-in of the users given with --user, random tokens kept
in memory, /me, a real folder (--workspace) as the workspace (list, read, write, search), and a chat
whose reply is a plain stand-in computed from the message (LISA, a language model, is not here: it
echoes the message).
BiosigVoice part, a plain stand-in for the EEG cap: a cap that is on or off (POST /biosig/cap), the
owners it has enrolled, and the sessions it opened.

python3 stubs/brain_stub.py --port 8765 --user NAME:PASSWORD[:Display Name] ... --workspace DIR [--cap-off]
"""
import argparse
import json
import os
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class State:
    def __init__(self, args):
        self.users = {}
        for spec in args.user:
            name, password, *display = spec.split(":", 2)
            self.users[name] = {"password": password, "display_name": display[0] if display else name}
        self.workspace = os.path.abspath(args.workspace)
        self.tokens = {}
        self.cap_on = not args.cap_off
        self.wearer = None  # set by POST /biosig/cap; else whoever was enrolled last
        self.enrolled = []
        self.sessions = {}


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def user(self):
        auth = self.headers.get("Authorization", "")
        return self.state.tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def profile(self, name):
        return {"display_name": self.state.users[name]["display_name"], "allows_coding": True,
                "is_curator": False, "persona": "friend", "default_profile": "wren",
                "private_collection_id": f"private-{name}"}

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.startswith("/biosig/") and method == "POST":
            return self.biosig(url.path[len("/biosig/"):], self.body())
        if (method, url.path) == ("POST", "/auth/login"):
            return self.login(self.body())
        name = self.user()
        if name is None:
            return self.reply(401, {"error": "Sign in to Brain first"})
        if (method, url.path) == ("GET", "/me"):
            return self.reply(200, {"username": name, **self.profile(name)})
        if (method, url.path) == ("POST", "/chat"):
            return self.reply(200, {"reply": self.body().get("message", "")})
        if url.path.startswith("/workspace/"):
            return self.workspace(method, url.path[len("/workspace/"):], query)
        self.reply(404, {"error": f"No such call: {method} {url.path}"})

    def login(self, body):
        name = body.get("username", "")
        if name not in self.state.users or self.state.users[name]["password"] != body.get("password"):
            return self.reply(401, {"error": "Wrong username or password"})
        token = secrets.token_hex(16)
        self.state.tokens[token] = name
        self.reply(200, {"token": token, "user": name, **self.profile(name)})

    def workspace(self, method, call, query):
        root = self.state.workspace
        rel = (query.get("path") or "").strip("/")
        full = os.path.join(root, rel)
        if call == "root":
            return self.reply(200, {"root": os.path.basename(root)})
        if call == "tree":
            entries = [{"path": os.path.join(rel, n).replace(os.sep, "/"), "name": n,
                        "type": "dir" if os.path.isdir(os.path.join(full, n)) else "file"}
                       for n in sorted(os.listdir(full))]
            return self.reply(200, {"root": os.path.basename(root), "entries": entries})
        if call == "file" and method == "GET":
            if not os.path.isfile(full):
                return self.reply(404, {"error": f"No such file: {rel}"})
            with open(full, encoding="utf-8") as f:
                return self.reply(200, {"path": rel, "content": f.read()})
        if call == "file" and method == "PUT":
            body = self.body()
            rel = body["path"].strip("/")
            full = os.path.join(root, rel)
            os.makedirs(os.path.dirname(full), exist_ok=True)
            with open(full, "w", encoding="utf-8") as f:
                f.write(body["content"])
            return self.reply(200, {"path": rel})
        if call == "search":
            q, limit, matches = query.get("q", "").lower(), int(query.get("limit", "30")), []
            for folder, _, files in sorted(os.walk(root)):
                for n in sorted(files):
                    path = os.path.join(folder, n)
                    with open(path, encoding="utf-8", errors="replace") as f:
                        if q in n.lower() or q in f.read().lower():
                            matches.append({"path": os.path.relpath(path, root).replace(os.sep, "/"), "name": n})
            return self.reply(200, {"matches": matches[:limit]})
        self.reply(404, {"error": f"No such call: {method} /workspace/{call}"})

    def biosig(self, call, body):
        s = self.state
        wearer = s.wearer or (s.enrolled[-1] if s.enrolled else None)
        if call == "cap":
            s.cap_on, s.wearer = bool(body.get("on")), body.get("wearer")
            if not s.cap_on:
                s.sessions = dict.fromkeys(s.sessions, False)
            return self.reply(200, {"on": s.cap_on})
        if call == "drive":
            return self.reply(200, {"ready": s.cap_on})
        if call == "session":
            return self.reply(200, {"open": s.sessions.get(body.get("session_id"), False)})
        if not s.cap_on:
            return self.reply(200, {"message": "drive-required"})
        if call == "enroll":
            owner = body.get("owner_id", "")
            if owner in s.enrolled:
                return self.reply(200, {"message": "already-enrolled"})
            s.enrolled.append(owner)
            return self.open_session(owner)
        if call == "auth":
            if wearer not in s.enrolled:
                return self.reply(200, {"message": "needs-enroll"})
            return self.open_session(wearer)
        self.reply(404, {"error": f"No such call: /biosig/{call}"})

    def open_session(self, owner):
        session_id = secrets.token_hex(8)
        self.state.sessions[session_id] = True
        self.reply(200, {"session_id": session_id, "owner_id": owner})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--user", action="append", default=[])
    parser.add_argument("--workspace", default=".")
    parser.add_argument("--cap-off", action="store_true")
    args = parser.parse_args()
    Handler.state = State(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"brain stub listening on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
