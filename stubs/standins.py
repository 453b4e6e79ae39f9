#!/usr/bin/env python3
"""Stand-ins for the two outside servers that the playlists name, run on this machine.

- Shoutcast stand-in (default port 8000): stands in for a live Shoutcast v1 radio stream. GET /
  streams an endless generated tone as 8 kHz 8-bit mono WAV, cycling through a few "songs";
  GET /7.html answers the Shoutcast status line
  currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
  computed from its own state (connections open now, their peak, the listener limit, distinct
  client addresses, the stream's bit rate and the song it is streaming).
- Feed host (default port 8001): stands in for a podcast host. It serves stubs/feed/ like
  python3's http.server; in podcast.xml "{host}" becomes the request's Host, and
  /episodeN.wav is an N-second generated tone.

Usage: python3 stubs/standins.py [stream_port] [feed_port]
"""
import math
import os
import re
import struct
import sys
import threading
import time
from functools import partial
from http.server import BaseHTTPRequestHandler, SimpleHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000
SONGS = [("Stand-in Radio - Low Tone", 220), ("Stand-in Radio - Middle Tone", 330),
         ("Stand-in Radio - High Tone", 440)]
SONG_SECONDS = 30
MAX_LISTENERS = 32
STARTED = time.time()
lock = threading.Lock()
listeners = []  # client addresses of the open stream connections
peak = 0


def wav_header(data_size):
    return (b"RIFF" + struct.pack("<I", 36 + data_size) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8) + b"data" + struct.pack("<I", data_size))


def tone(freq, samples, start=0):
    return bytes(int(128 + 60 * math.sin(2 * math.pi * freq * (start + i) / RATE)) for i in range(samples))


def current_song():
    return SONGS[int((time.time() - STARTED) // SONG_SECONDS) % len(SONGS)]


class ShoutcastHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        global peak
        if self.path.startswith("/7.html"):
            with lock:
                line = "%d,1,%d,%d,%d,%d,%s" % (len(listeners), peak, MAX_LISTENERS, len(set(listeners)),
                                                RATE * 8 // 1000, current_song()[0])
            body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>%s</body></html>"
                    % line).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        if self.path != "/":
            self.send_error(404)
            return
        with lock:
            full = len(listeners) >= MAX_LISTENERS
            if not full:
                listeners.append(self.client_address[0])
                peak = max(peak, len(listeners))
        if full:
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", "Stand-in Radio")
            self.send_header("icy-br", str(RATE * 8 // 1000))
            self.end_headers()
            self.wfile.write(wav_header(0x7FFFFFF0))
            sent = 0
            while True:  # a quarter second at a time, in real time
                self.wfile.write(tone(current_song()[1], RATE // 4, sent))
                sent += RATE // 4
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners.remove(self.client_address[0])


class FeedHandler(SimpleHTTPRequestHandler):
    def do_GET(self):
        episode = re.fullmatch(r"/episode(\d+)\.wav", self.path)
        if episode:
            samples = RATE * min(int(episode.group(1)), 60)
            body = wav_header(samples) + tone(262, samples)
            content_type = "audio/wav"
        elif self.path == "/podcast.xml":
            with open(os.path.join(self.directory, "podcast.xml"), encoding="utf-8") as f:
                body = f.read().replace("{host}", self.headers.get("Host", "localhost")).encode("utf-8")
            content_type = "application/rss+xml"
        else:
            return super().do_GET()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    stream_port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    feed_port = int(sys.argv[2]) if len(sys.argv) > 2 else 8001
    feed_dir = os.path.join(os.path.dirname(os.path.abspath(__file__)), "feed")
    feed = ThreadingHTTPServer(("127.0.0.1", feed_port), partial(FeedHandler, directory=feed_dir))
    threading.Thread(target=feed.serve_forever, daemon=True).start()
    print("Shoutcast stand-in on http://localhost:%d/ (status /7.html), feed host on "
          "http://localhost:%d/podcast.xml" % (stream_port, feed_port))
    ThreadingHTTPServer(("127.0.0.1", stream_port), ShoutcastHandler).serve_forever()
