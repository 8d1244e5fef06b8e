#!/usr/bin/env python3
"""Stand-in for the Kite Connect server, which can't be had here: not the real service.

An in-memory order book behind the paths that the kiteconnect library calls. It answers plain HTTP
on its port, and `CONNECT api.kite.trade:443` (the JVM's https proxy) with TLS on the tunnel, so the
unchanged library reaches it through the JVM options of the pom's kite-stub profile.
Run from anywhere: python3 stubs/kite/kite_stub.py [port]   (default 8443, on 127.0.0.1)
Stand-in controls, plain HTTP and no token: POST /stub/ltp (i, last_price) moves the market and
fills the SL-M orders the price reaches; POST /stub/order places an order as /orders/regular does.
"""
import hashlib, http.server, itertools, json, os, secrets, ssl, subprocess, sys, threading, zlib
from datetime import datetime
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
CERT, KEY, STORE = (os.path.join(HERE, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
SETTINGS = dict(l.strip().split("=", 1) for l in open(os.path.join(HERE, "..", "..", "trade.properties"))
                if "=" in l and not l.startswith("#"))
API_KEY, API_SECRET = SETTINGS["kite.apiKey"], SETTINGS["kite.apiSecret"]
DONE = ("COMPLETE", "REJECTED", "CANCELLED")
lock = threading.Lock()
request_tokens, access_tokens = set(), set()
prices = {}  # "EXCHANGE:SYMBOL" -> last price
orders = {}  # order id -> history, oldest first
ids = itertools.count(1)


class KiteError(Exception):
    def __init__(self, code, error_type, message):
        self.code, self.error_type, self.message = code, error_type, message


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def record(entry):
    orders.setdefault(entry["order_id"], []).append(entry)
    print("ORDER", json.dumps(entry), flush=True)


def reached(side, trigger, price):
    """A stop-loss order fills once the price reaches its trigger, and is refused if it already has."""
    return price >= trigger if side == "BUY" else price <= trigger


def place(p):
    if p.get("order_type") != "SL-M":
        raise KiteError(400, "InputException", "Only SL-M orders are taken here.")
    inst, side, trigger = p["exchange"] + ":" + p["tradingsymbol"], p["transaction_type"], float(p["trigger_price"])
    quantity, last, ts = int(p["quantity"]), prices.get(inst), now()
    message = None
    if last is None:
        message = "No price for " + inst
    elif reached(side, trigger, last):
        message = "Trigger price is on the wrong side of the last price %s." % last
    entry = {"order_id": "%s%06d" % (datetime.now().strftime("%y%m%d"), next(ids)), "exchange": p["exchange"],
             "tradingsymbol": p["tradingsymbol"], "transaction_type": side, "order_type": "SL-M",
             "product": p["product"], "validity": p.get("validity", "DAY"), "variety": "regular",
             "quantity": quantity, "pending_quantity": quantity, "filled_quantity": 0, "price": 0,
             "trigger_price": trigger, "average_price": 0, "placed_by": "XS0001",
             "status": "REJECTED" if message else "TRIGGER PENDING", "status_message": message,
             "order_timestamp": ts, "exchange_timestamp": ts}
    record(entry)
    return {"order_id": entry["order_id"]}


def modify(order_id, p):
    if order_id not in orders:
        raise KiteError(400, "InputException", "Order not found.")
    last = orders[order_id][-1]
    if last["status"] in DONE:
        raise KiteError(400, "OrderException", "Order cannot be modified as it is %s." % last["status"].lower())
    trigger, quantity = float(p.get("trigger_price", last["trigger_price"])), int(p.get("quantity", last["quantity"]))
    price = prices.get(last["exchange"] + ":" + last["tradingsymbol"])
    if price is not None and reached(last["transaction_type"], trigger, price):
        raise KiteError(400, "InputException", "Trigger price is on the wrong side of the last price %s." % price)
    record(dict(last, trigger_price=trigger, quantity=quantity, pending_quantity=quantity, exchange_timestamp=now()))
    return {"order_id": order_id}


def set_ltp(inst, price):
    prices[inst] = price
    for history in list(orders.values()):
        last = history[-1]
        if (last["exchange"] + ":" + last["tradingsymbol"] == inst and last["status"] == "TRIGGER PENDING"
                and reached(last["transaction_type"], last["trigger_price"], price)):
            record(dict(last, status="COMPLETE", average_price=price, filled_quantity=last["quantity"],
                        pending_quantity=0, exchange_timestamp=now()))
    return {inst: price}


def session(p):
    token = p.get("request_token")
    if p.get("api_key") != API_KEY:
        raise KiteError(403, "InputException", "Invalid `api_key`.")
    if token not in request_tokens:
        raise KiteError(403, "TokenException", "Token is invalid or has expired.")
    if p.get("checksum") != hashlib.sha256((API_KEY + token + API_SECRET).encode()).hexdigest():
        raise KiteError(403, "TokenException", "Invalid `checksum`.")
    request_tokens.discard(token)
    access = secrets.token_hex(16)
    access_tokens.add(access)
    return {"user_id": "XS0001", "user_name": "Stub Trader", "user_shortname": "Stub", "email": "stub@localhost",
            "user_type": "individual", "broker": "ZERODHA", "exchanges": ["NSE", "BSE"], "products": ["CNC", "MIS"],
            "order_types": ["SL-M"], "api_key": API_KEY, "access_token": access, "public_token": secrets.token_hex(16),
            "refresh_token": "", "login_time": now()}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.close_connection = True
        Handler(TLS.wrap_socket(self.connection, server_side=True), self.client_address, self.server)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def do_PUT(self):
        self.answer("PUT")

    def answer(self, method):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())
        p = {k: v[0] for k, v in list(query.items()) + list(form.items())}
        try:
            with lock:
                code, payload = 200, {"status": "success", "data": self.route(method, url.path, p, query)}
        except (KeyError, ValueError) as e:
            code, payload = 400, {"status": "error", "error_type": "InputException", "message": "Invalid input: %s" % e}
        except KiteError as e:
            code, payload = e.code, {"status": "error", "error_type": e.error_type, "message": e.message}
        body = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        if code != 200:
            print("  ->", payload["message"], flush=True)

    def route(self, method, path, p, query):
        parts = path.strip("/").split("/")
        if method == "GET" and path == "/connect/login":
            if p.get("api_key") != API_KEY:
                raise KiteError(400, "InputException", "Invalid `api_key`.")
            token = secrets.token_hex(16)
            request_tokens.add(token)
            return {"request_token": token}
        if method == "POST" and path == "/session/token":
            return session(p)
        if method == "POST" and path == "/stub/ltp":
            return set_ltp(p["i"], float(p["last_price"]))
        if method == "POST" and path == "/stub/order":
            return place(p)
        key, _, access = self.headers.get("Authorization", "").partition(" ")[2].partition(":")
        if key != API_KEY or access not in access_tokens:
            raise KiteError(403, "TokenException", "Incorrect `api_key` or `access_token`.")
        if method == "GET" and path == "/orders":
            return [history[-1] for history in orders.values()]
        if method == "GET" and len(parts) == 2 and parts[0] == "orders" and parts[1] in orders:
            return orders[parts[1]]
        if method == "GET" and path == "/quote/ltp":
            return {i: {"instrument_token": zlib.crc32(i.encode()), "last_price": prices[i]}
                    for i in query.get("i", []) if i in prices}
        if method == "POST" and path == "/orders/regular":
            return place(p)
        if method == "PUT" and parts[:2] == ["orders", "regular"] and len(parts) == 3:
            return modify(parts[2], p)
        raise KiteError(404, "GeneralException", "Route not found.")


if not (os.path.exists(CERT) and os.path.exists(STORE)):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-keyout", KEY,
                    "-out", CERT, "-subj", "/CN=api.kite.trade", "-addext", "subjectAltName=DNS:api.kite.trade"], check=True)
    if os.path.exists(STORE):
        os.remove(STORE)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "api.kite.trade", "-file", CERT, "-keystore",
                    STORE, "-storetype", "PKCS12", "-storepass", "changeit"], check=True)
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(CERT, KEY)
port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
print("Kite stand-in on 127.0.0.1:%d" % port, flush=True)
http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
