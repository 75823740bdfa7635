"""The carrier's node (src/main/python/android_node.py) under CPython over the rns stand-in (stubs/rns), hosted as
Chaquopy hosts it: one node a process, so the joining node runs in a child process (this file with arguments)."""
import os, socket, subprocess, sys, tempfile, time, unittest

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..")
sys.path[:0] = [os.path.join(ROOT, "src", "main", "python"), os.path.join(ROOT, "stubs", "rns")]
import android_node

PACKET = bytes(i % 251 for i in range(300))


class Receiver:
    def __init__(self, mark):
        self.mark = mark

    def receive(self, data):
        return self.mark + data[::-1]


def join(directory, port, host):
    """Announces, sends PACKET to the host, prints its destination and the reply, then answers until stdin closes."""
    android_node.prepare(directory, False)
    node = android_node.AndroidNode(directory, "127.0.0.1", "127.0.0.1", int(port), Receiver(b"joiner"), "client", False)
    node.announce()
    print(node.destination(), node.send(host, PACKET, 5).hex(), flush=True)
    sys.stdin.read()
    node.close()


class AndroidNodeTest(unittest.TestCase):
    def host(self, directory):
        with socket.socket() as probe:
            probe.bind(("127.0.0.1", 0))
            port = probe.getsockname()[1]
        prepared = android_node.prepare(directory, False)
        node = android_node.AndroidNode(directory, "127.0.0.1", None, port, Receiver(b"host"), "server", False)
        self.addCleanup(node.close)
        self.assertEqual(prepared, node.destination())
        return node, port

    def test_host_and_joiner_exchange_packets(self):
        directory = self.enterContext(tempfile.TemporaryDirectory())
        host, port = self.host(os.path.join(directory, "host"))
        host.announce()
        with subprocess.Popen([sys.executable, __file__, os.path.join(directory, "joiner"), str(port),
                               host.destination()], stdin=subprocess.PIPE, stdout=subprocess.PIPE, text=True) as joiner:
            destination, reply = joiner.stdout.readline().split()
            self.assertEqual(bytes.fromhex(reply), b"host" + PACKET[::-1])
            self.assertEqual(host.send(destination, PACKET, 5), b"joiner" + PACKET[::-1])

    def test_send_to_unannounced_destination_fails_within_timeout(self):
        host, _ = self.host(os.path.join(self.enterContext(tempfile.TemporaryDirectory()), "host"))
        started = time.monotonic()
        self.assertRaises(TimeoutError, host.send, "0" * 32, PACKET, 1)
        self.assertLess(time.monotonic() - started, 3)


if __name__ == "__main__":
    join(*sys.argv[1:])
