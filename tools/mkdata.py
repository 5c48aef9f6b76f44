#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the layouts the loaders read:
/cfg (BattleScene.loadConfig), /p.jsc (loadStrings), /a (SpriteFrame.read), /s.jsc
(loadSoundData), /l<N> (Background.load), and blank one-colour placeholder images.
Run from the repository root: python3 tools/mkdata.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v):
    return struct.pack(">B", v & 0xFF)


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def u16(v):
    return struct.pack(">H", v)


def s32(v):
    return struct.pack(">i", v)


def png(w, h, rgb):
    """A blank one-colour PNG."""
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# Images /c<N>: index 0 is never loaded. Each sheet draws its blocks from one image.
IMAGES = {
    1: (64, 64, (200, 120, 40)),    # UI sheet (type 7): arrows, corner icons, cursor
    2: (64, 64, (230, 230, 90)),    # effect sheet (type 5): item icons, status icons
    3: (64, 64, (150, 60, 60)),     # enemy / face sheet (type 6)
    4: (64, 64, (90, 120, 200)),    # portraits (types 82..85)
    5: (16, 16, (255, 255, 255)),   # font sheet
}


class Sheet:
    """A sprite sheet in SpriteFrame.read's layout. Every frame is one block drawn at an offset;
    animation i shows frame i unless given."""

    def __init__(self, image, frames, w, h, dx=0, dy=0):
        self.image = image
        self.blocks = [(0, 0, w, h)]
        self.frames = [[(0, dx, dy)] for _ in range(frames)]
        self.frame_boxes = [(0, 0)] * frames   # anchorTable entries: (hit box, second box)
        self.anchors = [(0, 0, 0, 0)]
        self.anims = [(0, [(i, 1)]) for i in range(frames)]
        self.offsets = [(0, 0, 0, 0)]

    def data(self):
        b = s16(self.image) + s16(len(self.blocks))
        for blk in self.blocks:
            b += b"".join(s16(v) for v in blk)
        b += s16(len(self.frames))
        for i, fr in enumerate(self.frames):
            b += u8(len(fr)) + u8(self.frame_boxes[i][0]) + u8(self.frame_boxes[i][1])
            for block, dx, dy in fr:
                b += struct.pack("<H", block) + s8(dx) + s8(dy)
        b += u8(len(self.anchors))
        for a in self.anchors:
            b += b"".join(s8(v) for v in a)
        b += s16(len(self.anims))
        for group, steps in self.anims:
            b += u8(len(steps)) + u8(group)
            for frame, dur in steps:
                b += u8(frame) + u8(dur)
        b += u8(len(self.offsets))
        for o in self.offsets:
            b += b"".join(s16(v) for v in o)
        return b


SHEETS = [
    Sheet(1, 64, 12, 12),            # 0 UI (type 7)
    Sheet(2, 64, 16, 16),            # 1 effects, icons (type 5)
    Sheet(3, 64, 16, 16),            # 2 enemy / faces (type 6)
    Sheet(4, 8, 32, 32),             # 3 portrait, hero 0 (type 82)
    Sheet(4, 8, 32, 32),             # 4 portrait, hero 1 (type 83)
    Sheet(4, 8, 32, 32),             # 5 portrait, hero 2 (type 84)
    Sheet(4, 8, 32, 32),             # 6 portrait, hero 3 (type 85)
    Sheet(5, 1, 8, 8),               # 7 font sheet (glyphs fall back to the system font)
]

# Entity types (Renderer.load): type -> (sheet, default anim, effect sheet).
TYPE_COUNT = 100
TYPES = {5: (1, -1, -1), 6: (2, -1, -1), 7: (0, -1, -1),
         82: (3, -1, -1), 83: (4, -1, -1), 84: (5, -1, -1), 85: (6, -1, -1)}

LEVELS = 1
# Fonts (BattleScene.textRenderers): no glyphs, so text is drawn with the system font in these colours.
FONT_COLORS = [0xFFFFFF, 0xFFFFFF, 0xFFDE00, 0x502105, 0xFFFFFF, 0xFFDE00]
FONT_SHEET = 7


def cfg():
    b = s8(len(SHEETS)) + s8(max(IMAGES) + 1) + s8(LEVELS)
    b += b"".join(s32(0) for _ in range((max(IMAGES) + 1) * LEVELS))   # preload table
    b += u8(TYPE_COUNT)
    for t in range(TYPE_COUNT):
        sheet, anim, eff = TYPES.get(t, (-1, -1, -1))
        b += s16(sheet) + s16(anim) + s16(eff)
    import math
    b += u8(91) + b"".join(s16(int(round(math.sin(math.radians(i)) * 1024))) for i in range(91))
    b += u8(len(FONT_COLORS))
    for color in FONT_COLORS:
        b += u8(1) + u8(FONT_SHEET) + s32(color) + u16(0)
    return b


def strings():
    table = {}
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "strings.tsv")
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            idx, text = line.split("\t")[:2]
            table[int(idx)] = text
    n = max(table) + 1
    b = u16(n)
    for i in range(n):
        t = table.get(i, "")
        units = t.encode("utf-16-be")
        b += u16(len(units) // 2) + units
    return b


SOUND_LENGTHS = [6660, 7806, 9829, 9879, 12106]


def sounds():
    b = u16(len(SOUND_LENGTHS)) + s32(sum(SOUND_LENGTHS))
    for n in SOUND_LENGTHS:
        b += silent_midi(n)
    return b


def silent_midi(length):
    head = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
    track_len = length - len(head) - 8
    pad = track_len - 3 - 4 - 4   # 00 FF 01, 4-byte length, text, 00 FF 2F 00
    varlen = bytes([0x80 | ((pad >> 21) & 0x7F), 0x80 | ((pad >> 14) & 0x7F),
                    0x80 | ((pad >> 7) & 0x7F), pad & 0x7F])
    track = b"\x00\xff\x01" + varlen + b" " * pad + b"\x00\xff\x2f\x00"
    data = head + b"MTrk" + struct.pack(">I", len(track)) + track
    assert len(data) == length
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    for i, (w, h, rgb) in IMAGES.items():
        write("c%d" % i, png(w, h, rgb))
    write("g1.png", png(120, 60, (180, 40, 40)))
    write("g2", png(8, 10, (255, 222, 0)))
    write("cg.png", png(320, 240, (30, 30, 60)))
    write("bg.png", png(320, 240, (60, 40, 20)))
    write("cfg", cfg())
    write("a", b"".join(s.data() for s in SHEETS))
    write("p.jsc", strings())
    write("s.jsc", sounds())


if __name__ == "__main__":
    main()
