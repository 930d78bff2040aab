#!/usr/bin/env python3
# Stand-in for the LiveQR API server, for local runs and tests.
# Python 3 standard library only. All state (users, tokens, profiles, scans, devices)
# lives in memory while the process runs; bracelet codes are loaded from bracelets.json.
# Usage: python3 stubs/server.py [--port N] [--verbose]   (default port 8787 or $LIVEQR_STUB_PORT)
import argparse, hashlib, hmac, html, json, math, os, re, secrets, sys, threading, traceback, uuid
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

FMT = "%Y-%m-%d %H:%M:%S"
MSG_UNAUTH = "Tu sesión expiró. Inicia sesión de nuevo."
STR_FIELDS = ("full_name", "birth_date", "blood_type", "emergency_phone", "emergency_contact_name",
              "emergency_contact_relationship", "emergency_contact_preference", "secondary_contact_name",
              "secondary_contact_phone", "doctor_name", "doctor_phone", "conditions_details", "devices_notes",
              "assistance_instructions", "avatar_key", "template_key", "preferred_language")
LIST_FIELDS = ("allergies", "conditions", "devices")
BOOL_FIELDS = ("show_photo", "show_medical_data", "show_contact_data")
PROFILE_KEYS = ("uuid", "full_name", "birth_date", "blood_type", "allergies", "emergency_phone",
                "emergency_contact_name", "emergency_contact_relationship", "secondary_contact_name",
                "secondary_contact_phone", "doctor_name", "doctor_phone", "conditions_details", "conditions",
                "medications", "devices", "devices_notes", "assistance_instructions", "qr_code", "qr_hash",
                "qr_status", "public_url", "is_active", "avatar_key", "template_key", "photo_url",
                "preferred_language", "show_photo", "show_medical_data", "show_contact_data", "scan_count",
                "last_scan_at", "created_at", "updated_at")


def now():
    return datetime.now().strftime(FMT)


def text(v):
    """Request value -> trimmed string, or None when absent."""
    return None if v is None else (v.strip() if isinstance(v, str) else str(v))


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def not_found_bracelet():
    return ApiError(404, "bracelet_not_found", "No encontramos esa pulsera. Revisa el código.")


class State:
    def __init__(self, bracelets_path):
        doc = json.loads(Path(bracelets_path).read_text(encoding="utf-8"))
        self.lock = threading.Lock()
        self.bracelets = {b["code"].upper(): dict(b) for b in doc["bracelets"]}
        self.users = {}     # id -> {id, email, salt, pw}
        self.emails = {}    # email -> id
        self.tokens = {}    # token -> (user_id, expires datetime)
        self.profiles = {}  # uuid -> profile dict (insertion order = creation order); "_owner" = user id
        self.scans = []     # scan dicts, id ascending
        self.devices = {}   # user id -> {device_id -> {device_id, fcm_token, platform, app_version}}

    # -- helpers (call with lock held) --
    def issue(self, user, bracelet_code=None):
        token, exp = secrets.token_hex(32), datetime.now() + timedelta(days=30)
        self.tokens[token] = (user["id"], exp)
        has = any(p["_owner"] == user["id"] for p in self.profiles.values())
        return {"token": token, "expires_at": exp.strftime(FMT), "user": {"id": user["id"], "email": user["email"]},
                "pending_activation": bool(bracelet_code) and not has, "has_profiles": has,
                "bracelet": self.preview(bracelet_code) if bracelet_code else None}

    def preview(self, code):
        b = self.bracelets.get(code)
        if b is None:
            raise not_found_bracelet()
        expired = datetime.strptime(b["expires_at"], FMT) < datetime.now()
        return {"code": b["code"], "status": b["status"], "available": b["status"] == "unassigned" and not expired,
                "expired": expired, "expires_at": b["expires_at"], "batch": b.get("batch"),
                "color": b.get("color"), "size": b.get("size")}

    def own_profile(self, uid, pid):
        p = self.profiles.get(pid)
        if p is None or p["_owner"] != uid:
            raise ApiError(404, "profile_not_found", "No encontramos esa ficha.")
        return p


def hash_pw(salt, pw):
    return hashlib.pbkdf2_hmac("sha256", pw.encode("utf-8"), salt, 10000).hex()


def profile_dto(p):
    return {k: p.get(k) for k in PROFILE_KEYS}


def apply_profile_fields(p, body):
    """Validate and copy the CreateProfileRequest fields (all but bracelet_code) into p."""
    name, phone = text(body.get("full_name")) or "", text(body.get("emergency_phone")) or ""
    if not name:
        raise ApiError(422, "validation", "El nombre completo es obligatorio.")
    if not 7 <= sum(c.isdigit() for c in phone) <= 15:
        raise ApiError(422, "validation", "El teléfono de emergencia debe tener entre 7 y 15 dígitos.")
    for k in STR_FIELDS:
        p[k] = text(body.get(k))
    for k in LIST_FIELDS:
        v = body.get(k)
        p[k] = list(v) if isinstance(v, list) else []
    for k in BOOL_FIELDS:
        p[k] = 1 if body.get(k) is True or body.get(k) in (1, "1", "true") else 0
    p["updated_at"] = now()


ROUTES = [  # (method, path regex, handler method name)
    ("GET", r"/api/v1/health", "health"),
    ("POST", r"/api/v1/auth/register", "register"),
    ("POST", r"/api/v1/auth/login", "login"),
    ("POST", r"/api/v1/auth/logout", "logout"),
    ("GET", r"/api/v1/me", "me"),
    ("GET", r"/api/v1/profiles", "list_profiles"),
    ("POST", r"/api/v1/profiles", "create_profile"),
    ("GET", r"/api/v1/profiles/([^/]+)", "get_profile"),
    ("PUT", r"/api/v1/profiles/([^/]+)", "update_profile"),
    ("DELETE", r"/api/v1/profiles/([^/]+)", "delete_profile"),
    ("POST", r"/api/v1/bracelets/preview", "preview"),
    ("GET", r"/api/v1/notifications", "notifications"),
    ("POST", r"/api/v1/devices", "register_device"),
    ("POST", r"/api/v1/devices/unregister", "unregister_device"),
    ("GET", r"/p/([^/]+)", "public_page"),
]


class Handler(BaseHTTPRequestHandler):
    server_version = "LiveQRStub/1"
    protocol_version = "HTTP/1.1"
    state: State = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % args))

    def __getattr__(self, name):  # every HTTP method (do_GET, do_PATCH, ...) goes to dispatch
        if name.startswith("do_"):
            return self.dispatch
        raise AttributeError(name)

    # -- plumbing --
    def send(self, status, body, ctype):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_json(self, status, payload):
        self.send(status, json.dumps(payload, ensure_ascii=False), "application/json; charset=utf-8")

    def send_html(self, status, title, body_html):
        page = ("<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\">"
                f"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>{html.escape(title)}"
                f"</title></head><body>{body_html}</body></html>")
        self.send(status, page, "text/html; charset=utf-8")

    def read_raw(self):  # always drain the body (keeps keep-alive connections in sync), outside the lock
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = -1
        self.raw = self.rfile.read(length) if length > 0 else b""
        if length < 0:
            self.close_connection = True
            raise ApiError(400, "bad_request", "La solicitud no tiene un JSON válido.")

    def body(self):
        if not self.raw.strip():
            return {}
        try:
            data = json.loads(self.raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            data = None
        if not isinstance(data, dict):
            raise ApiError(400, "bad_request", "La solicitud no tiene un JSON válido.")
        return data

    def user_id(self):
        auth = self.headers.get("Authorization") or ""
        token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        entry = self.state.tokens.get(token)
        if entry is None or entry[1] < datetime.now():
            raise ApiError(401, "unauthenticated", MSG_UNAUTH)
        return entry[0]

    def dispatch(self):
        try:
            self.read_raw()
            parts = urlsplit(self.path)
            path = parts.path.rstrip("/") or "/"
            self.query = {k: v[-1] for k, v in parse_qs(parts.query).items()}
            method = "GET" if self.command == "HEAD" else self.command
            matched = [(m, h, mo) for m, rx, h in ROUTES for mo in [re.fullmatch(rx, path)] if mo]
            target = next(((h, mo) for m, h, mo in matched if m == method), None)
            if target is None:
                if matched:
                    raise ApiError(405, "method_not_allowed", "Método no permitido.")
                raise ApiError(404, "not_found", "No encontramos lo que buscas.")
            name, mo = target
            with self.state.lock:
                result = getattr(self, "h_" + name)(*mo.groups())
            if result is not None:
                status, data = result
                self.send_json(status, {"success": True, "data": data})
        except ApiError as e:
            self.send_json(e.status, {"success": False, "error": {"code": e.code, "message": e.message}})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception:
            traceback.print_exc()
            try:
                self.send_json(500, {"success": False, "error": {
                    "code": "server_error", "message": "Ocurrió un error inesperado. Intenta de nuevo."}})
            except Exception:
                pass

    # -- endpoints (run with state lock held) --
    def h_health(self):
        return 200, {"status": "ok", "app": "liveqr-stub", "time": now(), "api_version": 1,
                     "push_configured": False, "min_app_version": 1}

    def h_register(self):
        s, b = self.state, self.body()
        email, pw = (text(b.get("email")) or "").lower(), b.get("password")
        code = (text(b.get("bracelet_code")) or "").upper()
        if "@" not in email:
            raise ApiError(422, "invalid_email", "Ingresa un correo válido.")
        if not isinstance(pw, str) or len(pw) < 8:
            raise ApiError(422, "weak_password", "La contraseña debe tener al menos 8 caracteres.")
        if b.get("accept_terms") is not True:
            raise ApiError(422, "terms_required", "Debes aceptar los términos y condiciones.")
        if email in s.emails:
            raise ApiError(409, "email_taken", "Ese correo ya tiene una cuenta.")
        if code and code not in s.bracelets:
            raise not_found_bracelet()
        salt = secrets.token_bytes(16)
        user = {"id": len(s.users) + 1, "email": email, "salt": salt, "pw": hash_pw(salt, pw)}
        s.users[user["id"]], s.emails[email] = user, user["id"]
        return 201, s.issue(user, code or None)

    def h_login(self):
        s, b = self.state, self.body()
        email, pw = (text(b.get("email")) or "").lower(), b.get("password")
        user = s.users.get(s.emails.get(email))
        if user is None or not isinstance(pw, str) or not hmac.compare_digest(user["pw"], hash_pw(user["salt"], pw)):
            raise ApiError(401, "invalid_credentials", "Correo o contraseña incorrectos.")
        return 200, s.issue(user)

    def h_logout(self):
        self.user_id()
        self.state.tokens.pop(self.headers["Authorization"][7:].strip(), None)
        return 200, {"message": "Sesión cerrada."}

    def my_profiles(self, uid):
        return [p for p in reversed(self.state.profiles.values()) if p["_owner"] == uid]

    def h_me(self):
        uid = self.user_id()
        user = self.state.users[uid]
        return 200, {"user": {"id": uid, "email": user["email"]},
                     "profiles": [profile_dto(p) for p in self.my_profiles(uid)],
                     "devices": [dict(d) for d in self.state.devices.get(uid, {}).values()]}

    def h_list_profiles(self):
        profiles = [profile_dto(p) for p in self.my_profiles(self.user_id())]
        return 200, {"profiles": profiles, "total": len(profiles)}

    def h_create_profile(self):
        s, uid, b = self.state, self.user_id(), self.body()
        code = (text(b.get("bracelet_code")) or "").upper()
        info = s.preview(code)
        if info["expired"]:
            raise ApiError(422, "bracelet_expired", "Esa pulsera está vencida.")
        if info["status"] != "unassigned":
            raise ApiError(409, "bracelet_taken", "Esa pulsera ya fue activada por otra cuenta.")
        p = {"_owner": uid}
        apply_profile_fields(p, b)
        qr_hash = secrets.token_hex(8)
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        p.update(uuid=str(uuid.uuid4()), qr_code=s.bracelets[code]["code"], qr_hash=qr_hash, qr_status="active",
                 public_url=f"http://{host}/p/{qr_hash}", is_active=1, photo_url=None, medications=[],
                 scan_count=0, last_scan_at=None, created_at=p["updated_at"])
        s.bracelets[code]["status"] = "assigned"
        s.profiles[p["uuid"]] = p
        return 201, {"profile": profile_dto(p), "activated": True}

    def h_get_profile(self, pid):
        return 200, {"profile": profile_dto(self.state.own_profile(self.user_id(), pid)), "activated": False}

    def h_update_profile(self, pid):
        p = self.state.own_profile(self.user_id(), pid)
        b, staged = self.body(), dict(p)
        apply_profile_fields(staged, b)  # validate before touching the stored profile
        p.update(staged)
        return 200, {"profile": profile_dto(p), "activated": False}

    def h_delete_profile(self, pid):
        p = self.state.own_profile(self.user_id(), pid)
        p.update(is_active=0, qr_status="inactive", updated_at=now())
        return 200, {"message": "Pulsera desactivada."}

    def h_preview(self):
        self.user_id()
        return 200, self.state.preview((text(self.body().get("code")) or "").upper())

    def h_notifications(self):
        uid = self.user_id()
        mine = {p["uuid"] for p in self.state.profiles.values() if p["_owner"] == uid}

        def as_int(key, default):
            try:
                return int(self.query[key])
            except (KeyError, ValueError):
                return default
        limit, before = min(max(as_int("limit", 50), 1), 100), as_int("before_id", None)
        rows = [sc for sc in reversed(self.state.scans)
                if sc["profile_uuid"] in mine and (before is None or sc["id"] < before)]
        items = [dict(sc) for sc in rows[:limit]]
        return 200, {"items": items, "count": len(items), "has_more": len(rows) > limit}

    def device_body(self, need_token):
        b = self.body()
        dev_id, fcm = text(b.get("device_id")) or "", text(b.get("fcm_token")) or ""
        if not dev_id or (need_token and not fcm):
            raise ApiError(422, "validation", "Faltan datos del dispositivo (fcm_token y device_id).")
        return b, dev_id, fcm

    def h_register_device(self):
        uid = self.user_id()
        b, dev_id, fcm = self.device_body(True)
        self.state.devices.setdefault(uid, {})[dev_id] = {
            "device_id": dev_id, "fcm_token": fcm,
            "platform": text(b.get("platform")), "app_version": text(b.get("app_version"))}
        return 200, {"registered": True, "push_enabled": True}

    def h_unregister_device(self):
        uid = self.user_id()
        _, dev_id, _ = self.device_body(False)
        if self.state.devices.get(uid, {}).pop(dev_id, None) is None:
            raise ApiError(404, "device_not_found", "No encontramos ese dispositivo.")
        return 200, {"message": "Dispositivo eliminado."}

    def h_public_page(self, qr_hash):
        s, esc = self.state, html.escape
        p = next((p for p in s.profiles.values() if p["qr_hash"] == qr_hash), None)
        if p is None:
            self.send_html(404, "No encontrado", "<h1>No encontramos esta ficha.</h1>")
            return None
        if not p["is_active"]:
            self.send_html(200, "LiveQR", "<h1>Esta ficha no está disponible.</h1>")
            return None
        if self.command == "GET":  # a HEAD request is not a scan
            self.record_scan(p)
        rows = [("Tipo de sangre", p.get("blood_type")), ("Alergias", ", ".join(map(str, p["allergies"]))),
                ("Condiciones", ", ".join(map(str, p["conditions"])))] if p["show_medical_data"] else []
        if p["show_contact_data"]:
            rows += [("Contacto de emergencia", p.get("emergency_contact_name")),
                     ("Teléfono de emergencia", p.get("emergency_phone"))]
        items = "".join(f"<li><strong>{esc(k)}:</strong> {esc(v or '-')}</li>" for k, v in rows)
        self.send_html(200, p["full_name"], f"<h1>{esc(p['full_name'])}</h1><ul>{items}</ul>")
        return None

    def record_scan(self, p):
        q = self.query

        def num(key, cast):
            try:
                v = float(q[key])
            except (KeyError, ValueError):
                return None
            return cast(v) if math.isfinite(v) else None
        lat, lng, acc = num("lat", float), num("lng", float), num("acc", int)
        has_coords = lat is not None and lng is not None
        city, region, country = ((q.get(k) or "").strip() or None for k in ("city", "region", "country"))
        label = ", ".join(x for x in (city, region, country) if x) or (f"{lat:.5f}, {lng:.5f}" if has_coords else None)
        stamp = now()
        s = self.state
        s.scans.append({
            "id": len(s.scans) + 1, "qr_code": p["qr_code"], "profile_uuid": p["uuid"],
            "profile_name": p["full_name"], "scanned_at": stamp,
            "device": (self.headers.get("User-Agent") or "").strip() or "Desconocido",
            "latitude": lat if has_coords else None, "longitude": lng if has_coords else None, "accuracy_m": acc,
            "location_source": "gps" if has_coords else None, "location_city": city, "location_region": region,
            "location_country": country, "location_label": label,
            "maps_url": f"https://www.google.com/maps?q={lat},{lng}" if has_coords else None})
        p["scan_count"] += 1
        p["last_scan_at"] = stamp


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the LiveQR API server, for local runs and tests")
    ap.add_argument("--port", type=int, default=int(os.environ.get("LIVEQR_STUB_PORT") or 8787))
    ap.add_argument("--verbose", action="store_true", help="log every request on stderr")
    args = ap.parse_args()
    Handler.state = State(Path(__file__).resolve().with_name("bracelets.json"))
    Handler.verbose = args.verbose
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    print(f"LiveQR stub listening on http://127.0.0.1:{httpd.server_address[1]}/", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
