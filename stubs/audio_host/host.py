#!/usr/bin/env python3
"""Stand-in for the remote audio host that the screens' remote and live tracks point at.

It serves, on 127.0.0.1 only:
  /files/<name>  a file of the files/ folder beside this script, with its content type and length
                 (the remote files that AudioCacheService downloads and AudioService plays);
  /live          a live MP3 stream that loops the MP3 files' audio in real time, like a radio
                 station whose clock starts with the host;
  /7.html        the live stream's status page, one line in its body:
                 CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
                 computed from the host's own state.

Usage: python3 stubs/audio_host/host.py [--port 8765] [--max-listeners 32] [--live-seconds 600]
"""
import argparse
import mimetypes
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
# Layer III bitrates in kbps by bitrate index, for MPEG-1 and for MPEG-2/2.5.
BITRATES = {3: [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
		2: [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]}


def read_track(path):
	"""The file's MPEG audio without its ID3 tags, its title (ID3v2 TIT2, else the file name)
	and the bitrate in kbps of its first frame."""
	with open(path, 'rb') as f:
		data = f.read()
	title = os.path.splitext(os.path.basename(path))[0]
	start = 0
	if data[:3] == b'ID3':
		size = 0
		for b in data[6:10]:
			size = size << 7 | b
		start = 10 + size
		version = data[3]
		pos = 10
		while pos + 10 <= start and data[pos] != 0:
			frame = data[pos + 4:pos + 8]
			length = 0
			for b in frame:
				length = length << (7 if version == 4 else 8) | b
			if data[pos:pos + 4] == b'TIT2':
				text = data[pos + 11:pos + 10 + length]
				encoding = data[pos + 10]
				text = text.decode('latin-1' if encoding == 0 else 'utf-8' if encoding == 3 else 'utf-16')
				title = text.strip('\0') or title
				break
			pos += 10 + length
	end = len(data) - 128 if data[-128:-125] == b'TAG' else len(data)
	header = data[start:start + 4]
	bitrate = BITRATES[3 if header[1] >> 3 & 3 == 3 else 2][header[2] >> 4]
	return data[start:end], title, bitrate


class Station:
	"""The live stream's state: the looped tracks, the station clock and the open listeners."""

	def __init__(self, max_listeners):
		self.tracks = [read_track(os.path.join(FILES, name)) for name in sorted(os.listdir(FILES))
				if name.endswith('.mp3')]
		self.loop = b''.join(audio for audio, _, _ in self.tracks)
		self.bitrate = self.tracks[0][2]
		self.start = time.monotonic()
		self.max_listeners = max_listeners
		self.listeners = []
		self.peak = 0
		self.lock = threading.Lock()

	def position(self):
		"""Bytes of the loop played since the host started."""
		return int((time.monotonic() - self.start) * self.bitrate * 1000 / 8)

	def current(self, position):
		"""The loop's byte offset where the track playing at the given position starts, and its
		title."""
		offset = position % len(self.loop)
		track_start = 0
		for audio, title, _ in self.tracks:
			if offset < track_start + len(audio):
				return track_start, title
			track_start += len(audio)

	def join(self, address):
		with self.lock:
			self.listeners.append(address)
			self.peak = max(self.peak, len(self.listeners))

	def leave(self, address):
		with self.lock:
			self.listeners.remove(address)

	def status(self):
		with self.lock:
			current, unique = len(self.listeners), len(set(self.listeners))
		return '%d,1,%d,%d,%d,%d,%s' % (current, self.peak, self.max_listeners, unique, self.bitrate,
				self.current(self.position())[1])


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		if self.path.startswith('/files/'):
			self.send_file(self.path[len('/files/'):])
		elif self.path == '/live':
			self.send_live()
		elif self.path == '/7.html':
			body = ('<html><body>%s</body></html>' % station.status()).encode('utf-8')
			self.send_response(200)
			self.send_header('Content-Type', 'text/html; charset=utf-8')
			self.send_header('Content-Length', str(len(body)))
			self.end_headers()
			self.wfile.write(body)
		else:
			self.send_error(404)

	def send_file(self, name):
		path = os.path.join(FILES, name)
		if os.path.basename(name) != name or not os.path.isfile(path):
			self.send_error(404)
			return
		with open(path, 'rb') as f:
			data = f.read()
		self.send_response(200)
		self.send_header('Content-Type', mimetypes.guess_type(name)[0] or 'application/octet-stream')
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def send_live(self):
		address = self.client_address[0]
		station.join(address)
		try:
			self.send_response(200)
			self.send_header('Content-Type', 'audio/mpeg')
			self.send_header('Cache-Control', 'no-cache')
			self.send_header('icy-br', str(station.bitrate))
			self.end_headers()
			self.close_connection = True
			# The listener joins at the start of the track now playing: what has played of it comes
			# at once, the rest as the station clock goes on.
			loop = station.loop
			now = station.position()
			sent = now - now % len(loop) + station.current(now)[0]
			stop = time.monotonic() + live_seconds
			while time.monotonic() < stop:
				now = station.position()
				while sent < now:
					offset = sent % len(loop)
					chunk = loop[offset:min(len(loop), offset + now - sent)]
					self.wfile.write(chunk)
					sent += len(chunk)
				self.wfile.flush()
				time.sleep(0.2)
		except (BrokenPipeError, ConnectionResetError):
			pass
		finally:
			station.leave(address)


if __name__ == '__main__':
	parser = argparse.ArgumentParser(description='Stand-in for the remote audio host.')
	parser.add_argument('--port', type=int, default=8765)
	parser.add_argument('--max-listeners', type=int, default=32)
	parser.add_argument('--live-seconds', type=int, default=600,
			help='how long one /live connection streams before the host ends it')
	args = parser.parse_args()
	live_seconds = args.live_seconds
	station = Station(args.max_listeners)
	print('Audio host on http://127.0.0.1:%d/ (files/, live, 7.html)' % args.port, flush=True)
	ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()
