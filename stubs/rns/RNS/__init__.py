"""Stand-in for Reticulum's `rns` package (import name RNS), which no registry these machines reach serves.

Standard library only, with Reticulum's names for the members that src/main/python/android_node.py calls: an identity
kept in a file, destination hashes, TCP interfaces between two nodes (set up from the [[...]] sections of the config
file in the config directory), announces, path requests, and link requests that carry bytes to a destination's
handler and bring its reply back. No encryption or signatures: identities are random keys, not X25519/Ed25519.
"""
import hashlib, os, socket, struct, threading, time

TRUNCATED = 16
ANNOUNCE, PATH_REQUEST, REQUEST, RESPONSE = range(4)


def full_hash(data):
    return hashlib.sha256(data).digest()


def close(sock):
    """Shuts the socket down first, which wakes a thread blocked on it, then closes it."""
    try:
        sock.shutdown(socket.SHUT_RDWR)
    except OSError:
        pass
    sock.close()


class Identity:
    known_destinations = {}  # destination hash -> public key, from announces

    def __init__(self, private_key=None):
        self.private_key = private_key or os.urandom(32)
        self.public_key = full_hash(b"public" + self.private_key)
        self.hash = full_hash(self.public_key)[:TRUNCATED]

    def to_file(self, path):
        with open(path, "wb") as file:
            file.write(self.private_key)

    @staticmethod
    def from_file(path):
        with open(path, "rb") as file:
            return Identity(file.read())

    @staticmethod
    def recall(destination_hash):
        public_key = Identity.known_destinations.get(destination_hash)
        if public_key is None:
            return None
        identity = Identity.__new__(Identity)
        identity.public_key, identity.hash = public_key, full_hash(public_key)[:TRUNCATED]
        return identity


class Destination:
    IN, OUT, SINGLE, ALLOW_ALL = 0x11, 0x12, 0x00, 0x01

    @staticmethod
    def name_hash(app_name, *aspects):
        return full_hash(".".join((app_name,) + aspects).encode())[:10]

    @staticmethod
    def hash(identity, app_name, *aspects):
        return full_hash(Destination.name_hash(app_name, *aspects) + identity.hash)[:TRUNCATED]

    def __init__(self, identity, direction, type, app_name, *aspects):
        self.identity, self.direction, self.name = identity, direction, Destination.name_hash(app_name, *aspects)
        self.hash, self.request_handlers = Destination.hash(identity, app_name, *aspects), {}
        if direction == Destination.IN:
            Transport.destinations[self.hash] = self

    def register_request_handler(self, path, response_generator, allow):
        self.request_handlers[full_hash(path.encode())[:TRUNCATED]] = (path, response_generator)

    def announce(self):
        Transport.broadcast(ANNOUNCE, self.hash + self.name + self.identity.public_key)


class Connection:
    """One TCP connection between two nodes: frames of a kind byte, a length and a body, read on a thread."""

    def __init__(self, sock):
        self.socket, self.lock = sock, threading.Lock()
        sock.settimeout(None)
        Transport.connections.append(self)
        threading.Thread(target=self.read, daemon=True).start()

    def send(self, kind, body):
        with self.lock:
            self.socket.sendall(struct.pack(">BI", kind, len(body)) + body)

    def read(self):
        try:
            reader = self.socket.makefile("rb")
            while header := reader.read(5):
                kind, length = struct.unpack(">BI", header)
                Transport.inbound(self, kind, reader.read(length))
        except (OSError, struct.error):
            pass
        finally:
            self.close()

    def close(self):
        if self in Transport.connections:
            Transport.connections.remove(self)
        close(self.socket)


class TCPServerInterface:
    def __init__(self, listen_ip, listen_port):
        self.server = socket.create_server((listen_ip, int(listen_port)))
        threading.Thread(target=self.accept, daemon=True).start()

    def accept(self):
        try:
            while True:
                Connection(self.server.accept()[0])
        except OSError:
            pass

    def detach(self):
        close(self.server)


class TCPClientInterface:
    """Connects to the host's address, and retries every second while the host is not up yet."""

    def __init__(self, target_host, target_port):
        self.target, self.detached = (target_host, int(target_port)), False
        if not self.connect():
            threading.Thread(target=self.reconnect, daemon=True).start()

    def reconnect(self):
        while not self.connect():
            time.sleep(1)

    def connect(self):
        try:
            if not self.detached:
                Connection(socket.create_connection(self.target, 5))
            return True
        except OSError:
            return False

    def detach(self):
        self.detached = True


class Transport:
    interfaces, connections, destinations, paths, receipts = [], [], {}, {}, {}

    @staticmethod
    def broadcast(kind, body):
        for connection in list(Transport.connections):
            try:
                connection.send(kind, body)
            except OSError:
                connection.close()

    @staticmethod
    def has_path(destination_hash):
        return Transport.paths.get(destination_hash) in Transport.connections

    @staticmethod
    def request_path(destination_hash):
        Transport.broadcast(PATH_REQUEST, destination_hash)

    @staticmethod
    def inbound(connection, kind, body):
        if kind == ANNOUNCE:
            hash, name, public_key = body[:16], body[16:26], body[26:]
            if full_hash(name + full_hash(public_key)[:TRUNCATED])[:TRUNCATED] == hash:
                Identity.known_destinations[hash], Transport.paths[hash] = public_key, connection
        elif kind == PATH_REQUEST and body in Transport.destinations:
            Transport.destinations[body].announce()
        elif kind == REQUEST:
            threading.Thread(target=Transport.answer, args=(connection, body), daemon=True).start()
        elif kind == RESPONSE and (receipt := Transport.receipts.get(body[:16])):
            receipt.concluded(body[16:])

    @staticmethod
    def answer(connection, body):
        request_id, link_id, hash, path_hash, data = body[:16], body[16:32], body[32:48], body[48:64], body[64:]
        destination = Transport.destinations.get(hash)
        path, generator = destination.request_handlers.get(path_hash, (None, None)) if destination else (None, None)
        if generator:
            response = generator(path, data, request_id, link_id, None, time.time())
            if response is not None:
                connection.send(RESPONSE, request_id + bytes(response))


class RequestReceipt:
    FAILED, SENT, READY = 0x00, 0x01, 0x03

    def __init__(self, request_id, response_callback, failed_callback, timeout):
        self.request_id, self.response, self.status = request_id, None, RequestReceipt.SENT
        self.response_callback, self.failed_callback = response_callback, failed_callback
        Transport.receipts[request_id] = self
        self.timer = threading.Timer(timeout, self.concluded)
        self.timer.daemon = True
        self.timer.start()

    def concluded(self, response=None):
        """With a response it is ready; without one (the timeout, or a link gone) it failed."""
        if Transport.receipts.pop(self.request_id, None) is not self:
            return
        self.timer.cancel()
        self.response, self.status = response, RequestReceipt.FAILED if response is None else RequestReceipt.READY
        (self.failed_callback if response is None else self.response_callback)(self)

    def get_status(self):
        return self.status


class Link:
    ACTIVE, CLOSED = 0x02, 0x04

    def __init__(self, destination):
        self.destination, self.link_id = destination, os.urandom(TRUNCATED)
        self.connection = Transport.paths.get(destination.hash)
        self.status = Link.ACTIVE if Transport.has_path(destination.hash) else Link.CLOSED

    def request(self, path, data=None, response_callback=None, failed_callback=None, timeout=None):
        receipt = RequestReceipt(os.urandom(TRUNCATED), response_callback or (lambda r: None),
                                 failed_callback or (lambda r: None), timeout or 15)
        try:
            if self.status != Link.ACTIVE:
                raise OSError("Link is not active")
            self.connection.send(REQUEST, receipt.request_id + self.link_id + self.destination.hash
                                 + full_hash(path.encode())[:TRUNCATED] + (data or b""))
        except OSError:
            receipt.concluded()
        return receipt

    def teardown(self):
        self.status = Link.CLOSED


class Reticulum:
    """Starts the interfaces named in configdir/config: `[[name]]` sections of `key = value` lines."""

    def __init__(self, configdir):
        sections = []
        with open(os.path.join(configdir, "config")) as file:
            for line in map(str.strip, file):
                if line.startswith("[[") and line.endswith("]]"):
                    sections.append({})
                elif "=" in line and sections:
                    key, value = map(str.strip, line.split("=", 1))
                    sections[-1][key] = value
        for section in sections:
            kind = {"TCPServerInterface": TCPServerInterface, "TCPClientInterface": TCPClientInterface}[section.pop("type")]
            section.pop("enabled", None)
            Transport.interfaces.append(kind(**section))

    @staticmethod
    def exit_handler():
        for interface in Transport.interfaces:
            interface.detach()
        for connection in list(Transport.connections):
            connection.close()
        Transport.interfaces.clear()
