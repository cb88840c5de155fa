#!/usr/bin/env python3
"""Makes the game's binary data files in src/main/resources from the values written here.

Each section below writes the files of one loader, in the layout that loader documents.
Run from the repository root: python3 tools/gen_data.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(RES, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def be(fmt, *values):
    """Big-endian packing, the byte order of app.util.ConfigReader and DataInputStream."""
    return struct.pack(">" + fmt, *values)


def png(width, height, rgb):
    """A plain single-colour PNG of the given size."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def image(name, frames, rgb, size=None):
    """An ImageResource .dat: the frame rectangles, then a placeholder PNG that holds them all."""
    w = max([x + fw for x, y, fw, fh in frames] + [size[0] if size else 1])
    h = max([y + fh for x, y, fw, fh in frames] + [size[1] if size else 1])
    data = be("h", len(frames)) + b"".join(be("hhhh", *f) for f in frames)
    write(name, data + png(w, h, rgb))


def strip(count, fw, fh):
    """count frames of fw x fh side by side."""
    return [(i * fw, 0, fw, fh) for i in range(count)]


# ---- sections (each helper adds its own below) ----


# ---- music: tiny valid MIDI files (format 0, one track, a few notes) ----
def midi(notes):
    events = b"\x00\xc0\x00"
    for note in notes:
        events += bytes([0, 0x90, note, 0x60, 0x60, 0x80, note, 0])
    events += b"\x00\xff\x2f\x00"
    return b"MThd" + be("IHHH", 6, 0, 1, 96) + b"MTrk" + be("I", len(events)) + events


def gen_music():
    write("/menu.mid", midi([60, 64, 67, 72]))
    write("/game0.mid", midi([57, 60, 64, 60]))
    write("/game1.mid", midi([55, 59, 62, 59]))


if __name__ == "__main__":
    for name, fn in list(globals().items()):
        if name.startswith("gen_") and callable(fn):
            fn()
