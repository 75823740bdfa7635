"""The nearby carrier's Reticulum node, which Chaquopy hosts for nearby/reticulum/ReticulumNode.kt.

The hosting node ("server") listens on its local address and port, the joining node ("client") connects to the
host's. Each request that reaches the node's destination is answered with receiver.receive(bytes). The sealed
carrier's service hands its node its own directory (wiped when the service starts and ends) and port and checks
its larger packets itself, so `sealed` changes nothing in the node.
"""
import json, os, threading, time

import RNS

APP_NAME, ASPECT, PATH = "messenger", "nearby", "/packet"


def identity(directory):
    os.makedirs(directory, exist_ok=True)
    path = os.path.join(directory, "identity")
    if not os.path.isfile(path):
        RNS.Identity().to_file(path)
    return RNS.Identity.from_file(path)


def prepare(directory, sealed):
    return RNS.Destination.hash(identity(directory), APP_NAME, ASPECT).hex()


class AndroidNode:
    def __init__(self, directory, local_ip, peer_ip, port, receiver, direction, sealed):
        self.receiver, self.counts = receiver, {"sent": 0, "received": 0, "failed": 0}
        interface = {"server": {"type": "TCPServerInterface", "listen_ip": local_ip, "listen_port": port},
                     "client": {"type": "TCPClientInterface", "target_host": peer_ip, "target_port": port}}[direction]
        own = identity(directory)
        with open(os.path.join(directory, "config"), "w") as file:
            file.write("[reticulum]\n  share_instance = No\n[interfaces]\n  [[Nearby]]\n    enabled = yes\n"
                       + "".join(f"    {key} = {value}\n" for key, value in interface.items()))
        self.reticulum = RNS.Reticulum(directory)
        self.inbound = RNS.Destination(own, RNS.Destination.IN, RNS.Destination.SINGLE, APP_NAME, ASPECT)
        self.inbound.register_request_handler(PATH, self.answer, RNS.Destination.ALLOW_ALL)

    def answer(self, path, data, request_id, link_id, remote_identity, requested_at):
        self.counts["received"] += 1
        return bytes(self.receiver.receive(data))

    def destination(self):
        return self.inbound.hash.hex()

    def announce(self):
        self.inbound.announce()

    def send(self, destination, data, timeout):
        """The peer's reply; raises when the destination has no path or no reply comes within timeout seconds."""
        target, deadline = bytes.fromhex(destination), time.monotonic() + timeout
        if not RNS.Transport.has_path(target):
            RNS.Transport.request_path(target)
            while not RNS.Transport.has_path(target):
                if time.monotonic() > deadline:
                    self.counts["failed"] += 1
                    raise TimeoutError(f"No path to {destination}")
                time.sleep(0.05)
        remote = RNS.Destination(RNS.Identity.recall(target), RNS.Destination.OUT, RNS.Destination.SINGLE,
                                 APP_NAME, ASPECT)
        link, done = RNS.Link(remote), threading.Event()
        try:
            receipt = link.request(PATH, bytes(data), lambda _: done.set(), lambda _: done.set(),
                                   max(deadline - time.monotonic(), 0.01))
            done.wait()
        finally:
            link.teardown()
        if receipt.get_status() != RNS.RequestReceipt.READY:
            self.counts["failed"] += 1
            raise TimeoutError(f"No reply from {destination}")
        self.counts["sent"] += 1
        return receipt.response

    def stats(self):
        return json.dumps(dict(self.counts, connections=len(RNS.Transport.connections)))

    def close(self):
        RNS.Reticulum.exit_handler()
