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


def png(w, h, rgb, right=None):
    """A blank one-colour PNG, or two-colour: the right half in the second colour."""
    right = right or rgb
    raw = b"".join(b"\0" + bytes(rgb) * (w // 2) + bytes(right) * (w - w // 2) for _ in range(h))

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
    1: (64, 64, (200, 120, 40), (255, 255, 255)),   # UI sheet (type 7): arrows (the right half),
                                                    # corner icons, cursor
    2: (64, 64, (230, 230, 90)),    # effect sheet (type 5): item icons, status icons
    3: (64, 64, (150, 60, 60)),     # enemy / face sheet (type 6)
    4: (64, 64, (90, 120, 200)),    # portraits (types 82..85)
    5: (16, 16, (255, 255, 255)),   # font sheet
    6: (16, 24, (220, 40, 40)),     # hero (type 0)
    7: (16, 24, (40, 60, 220)),     # NPC (type 49)
    8: (16, 12, (120, 70, 20)),     # chest (type 79)
    9: (20, 22, (90, 170, 60)),     # weak monster (type 48)
    10: (26, 30, (130, 50, 160)),   # strong monster (type 31)
    11: (16, 16, (255, 240, 160)),  # battle effects (the hit spark)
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
    Sheet(1, 68, 12, 12),            # 0 UI (type 7); 40..67: box edges (UiRenderer)
    Sheet(2, 64, 16, 16),            # 1 effects, icons (type 5)
    Sheet(3, 64, 16, 16),            # 2 enemy / faces (type 6)
    # Portraits stand left of and above the point they are drawn at (the NPC dialogue draws them
    # mirrored at x 0 or plain at the screen width, 70 px above the bottom: BattleScene.paintDialog).
    Sheet(4, 8, 32, 32, -32, -32),   # 3 portrait, hero 0 (type 82)
    Sheet(4, 8, 32, 32, -32, -32),   # 4 portrait, hero 1 (type 83)
    Sheet(4, 8, 32, 32, -32, -32),   # 5 portrait, hero 2 (type 84)
    Sheet(4, 8, 32, 32, -32, -32),   # 6 portrait, hero 3 (type 85)
    Sheet(5, 1, 8, 8),               # 7 font sheet (glyphs fall back to the system font)
]


def map_sheet(image, w, h, frames, anims, anchors, offsets=((0, 0, 0, 0),)):
    """A map unit's sheet: one block (the whole image); frames = [(dx, dy, hit box, second box)]
    with the boxes as indexes into anchors (Renderer.updateBounds: hitBox, attrs); anims =
    [(offset group, [(frame, ticks), ...])]; offsets = {hotX, hotY, speedX, speedY} per group,
    speeds in fixed point <<8 (Renderer.setAnimation flags &3)."""
    s = Sheet(image, 0, w, h)
    s.frames = [[(0, dx, dy)] if w else [] for dx, dy, _, _ in frames]
    s.frame_boxes = [(a, b) for _, _, a, b in frames]
    s.anchors = list(anchors)
    s.anims = list(anims)
    s.offsets = list(offsets)
    return s


# Battle animations 8..13 (Unit.heroCommands, npcCommands): 8 idle, 9 attack, 10 cast, 11 hit, 12
# scripted, 13 falling (frame 2 lies low); each sheet adds 14 (hero: using an item; monster: fallen),
# and the hero 15, 16 (scripted). They keep to offset group 0, which has no speed (setAnimation
# takes the speed from it), so a fighter moves only by walkTo. A blow lands on the hit frame of
# the target's effect (effect_sheet), 21 ticks after the attack (9) or cast (10) of 16 ticks begins
# and before the idle (8) of 12 that follows it ends: the turn ends when that action is done.
BATTLE_ANIMS = [(0, [(0, 6), (1, 6)]), (0, [(1, 8), (0, 8)]), (0, [(1, 8), (0, 8)]),
                (0, [(1, 4), (0, 4), (1, 4)]), (0, [(0, 1)]), (0, [(1, 4), (2, 8)])]

WALK = 8 << 8   # hero walk speed: 8 px a tick, Unit.maxStep, the step that the followers replay
SHEETS += [
    # 8 hero (type 0): anims 0..3 idle facing -x, +x, +y, -y; 4..7 walk the same ways (Unit.updatePartyMember);
    # 8..16 battle
    map_sheet(6, 16, 24, [(-8, -22, 1, 0), (-8, -24, 1, 0), (-8, -12, 1, 0)],
              [(0, [(0, 1)])] * 4 + [(g, [(0, 2), (1, 2)]) for g in (1, 2, 3, 4)] + BATTLE_ANIMS
              + [(0, [(1, 8)]), (0, [(0, 1)]), (0, [(0, 1)])],
              [(0, 0, 0, 0), (-6, -4, 6, 4)],
              [(0, 0, 0, 0), (0, 0, -WALK, 0), (0, 0, WALK, 0), (0, 0, 0, WALK), (0, 0, 0, -WALK)]),
    # 9 NPC (type 49): idle anims 0..3
    map_sheet(7, 16, 24, [(-8, -22, 1, 0)], [(0, [(0, 1)])] * 4, [(0, 0, 0, 0), (-6, -4, 6, 4)]),
    # 10 chest (type 79): anim = chest number (Unit.rewardTable pair), 52 = opened (Unit.openChest)
    map_sheet(8, 16, 12, [(-8, -10, 1, 0), (-8, -6, 1, 0)],
              [(0, [(0, 1)])] * 52 + [(0, [(1, 1)])], [(0, 0, 0, 0), (-8, -4, 8, 4)]),
    # 11 "!" marker over the nearest interactable (type 93, Unit.findNearestTarget)
    map_sheet(1, 6, 8, [(-3, -34, 0, 0)], [(0, [(0, 1)])], [(0, 0, 0, 0)]),
    # 12 exit / anchor (type 76, invisible): anim = link key; the second box is {mode, level}
    # relative to the unit (Unit.useDoor: mode 0 fires on contact and loads the level;
    # mode 3 does nothing: an arrival spot). Keys 2 and 4 are exits, 3 and 5 their arrival spots.
    # Key 6 is a battle area (mode 2: Unit.findBattleArea, its area holds the monsters) and 7 its arena
    # spot, where the hero stands in battle (Unit.enterBattle). An exit's box spans its red strip
    # of four tiles, the exit standing over the second.
    map_sheet(1, 0, 0, [(0, 0, 1, 2), (0, 0, 6, 3), (0, 0, 6, 4), (0, 0, 1, 5)],
              [(0, [(0, 1)])] * 2 + [(0, [(2, 1)]), (0, [(0, 1)]), (0, [(1, 1)]), (0, [(0, 1)]),
                                     (0, [(3, 1)]), (0, [(0, 1)])],
              [(0, 0, 0, 0), (-8, -8, 8, 8), (3, 0, 0, 0), (0, 0, 0, 0), (0, 3, 0, 0), (2, 0, 0, 0),
               (-25, -8, 39, 8)]),
]


def monster_sheet(image, w, h):
    """A monster (types 29..48, 65): anims 0..3 idle, 4..7 walk (no speed of their own:
    Unit.moveTowards then runs at 5 px a tick), 8..13 battle, 14 fallen; frame 2 is a low block."""
    s = map_sheet(image, w, h, [(-w // 2, 2 - h, 1, 0), (-w // 2, -h, 1, 0), (-w // 2, -h // 3, 1, 0)],
                  [(0, [(0, 1)])] * 4 + [(0, [(0, 3), (1, 3)])] * 4 + BATTLE_ANIMS + [(0, [(2, 1)])],
                  [(0, 0, 0, 0), (2 - w // 2, -4, w // 2 - 2, 4)])
    s.blocks.append((0, 0, w, h // 3))
    s.frames[2] = [(1, -w // 2, -h // 3)]
    return s


def effect_sheet(image, w, h):
    """A fighter's effect player (Renderer.refresh), anim = skillData column 1 (0 plain attack,
    1 damage skill, 2 heal). Frame 0 is empty and no hit frame: the effect rests on it once played.
    Frame 1 is the hit frame: its second box's left value is 1 (Unit states 3 and 9 strike on
    target.effect.attrs[0] != 0); it shows for one tick, at tick 21."""
    s = Sheet(image, 3, w, h, -w // 2, -h - 6)
    s.frames[0] = []
    s.frame_boxes = [(0, 0), (0, 1), (0, 0)]
    s.anchors = [(0, 0, 0, 0), (1, 0, 0, 0)]
    s.anims = [(0, [(0, 20), (1, 1), (2, 4)])] * 3
    return s


# Battle: the monsters of level 3, a weak one (type 48) and a strong one (type 31), and
# the effects of every fighter.
MONSTER_SHEETS = len(SHEETS)
SHEETS += [monster_sheet(9, 20, 22), monster_sheet(10, 26, 30), effect_sheet(11, 16, 16)]
EFFECT_SHEET = MONSTER_SHEETS + 2
# The battle command grid (BattleScene.paintMenu) draws the selected cell with its frame + 5
# (19..23 of the UI sheet): a larger block, so that the cursor shows.
SHEETS[0].blocks.append((0, 0, 18, 18))
for f in range(19, 24):
    SHEETS[0].frames[f] = [(1, -3, -3)]
# The edges and corners of the menu buttons (UiRenderer.drawButton 7, 8: 45..50, 56, 57, 59..66)
# are thin, so that the button's own colour, which tells the selected entry, shows between them.
SHEETS[0].blocks.append((0, 0, 2, 2))
for f in list(range(45, 51)) + [56, 57] + list(range(59, 67)):
    SHEETS[0].frames[f] = [(2, 0, 0)]
# The arrows either side of a selected entry (frame 4: MainMenuScreen.paintMenu, the title, the
# member's name) come from the UI image's second colour, so that they show on its orange panel.
SHEETS[0].blocks.append((32, 0, 12, 12))
SHEETS[0].frames[4] = [(3, 0, 0)]

# Entity types (Renderer.load): type -> (sheet, default anim, effect sheet).
TYPE_COUNT = 100
TYPES = {5: (1, -1, -1), 6: (2, -1, -1), 7: (0, -1, -1),
         82: (3, -1, -1), 83: (4, -1, -1), 84: (5, -1, -1), 85: (6, -1, -1),
         0: (8, 0, EFFECT_SHEET), 49: (9, 0, -1), 79: (10, -1, -1), 93: (11, 0, -1), 76: (12, -1, -1),
         48: (MONSTER_SHEETS, 0, EFFECT_SHEET), 31: (MONSTER_SHEETS + 1, 0, EFFECT_SHEET),
         # the summons of level 3 look like the weak monster
         35: (MONSTER_SHEETS, 0, EFFECT_SHEET), 39: (MONSTER_SHEETS, 0, EFFECT_SHEET),
         # the second member walks and fights with the hero's sheet; so do the cards of the
         # status screen (UiRenderer: types 4, 1, 2, 3)
         1: (8, 0, EFFECT_SHEET), 2: (8, 0, EFFECT_SHEET), 3: (8, 0, EFFECT_SHEET),
         4: (8, 0, EFFECT_SHEET)}

# Levels 0 and 3 (Unit.summonTable: level 3's battles summon its types 35 and 39).
LEVELS = 4

# Levels /l<N> (Background.load). Tile codes (Background.tileColors, Unit.tileMaskAt): 0 grass,
# 4 sand, 12 red (an exit); 3 trees and 10 wall block.
TILE = 16


def level(cols, rows, blocks, units):
    """blocks: (code, col0, row0, col1, row1) rectangles drawn in order over grass; units:
    (type, anim, x, y, id, area {l, t, r, b} or None)."""
    ground = [[0] * cols for _ in range(rows)]
    for code, c0, r0, c1, r1 in blocks:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                ground[r][c] = code
    b = u8(TILE) + u8(TILE) + u16(cols) + u16(rows) + u8(1)
    b += bytes(v for row in ground for v in row)
    b += u16(len(units))
    for t, anim, x, y, uid, area in units:
        b += u8(t) + s16(anim) + s16(x) + s16(y) + s16(uid)
        b += b"".join(s16(v) for v in (area or (0, 0, 0, 0)))
    return b


def border(cols, rows):
    return [(10, 0, 0, cols - 1, 0), (10, 0, rows - 1, cols - 1, rows - 1),
            (10, 0, 0, 0, rows - 1), (10, cols - 1, 0, cols - 1, rows - 1)]


LEVEL_DATA = {
    0:
    # 0: the hero starts at mapData[0] (105, 370); wall to the left, chest above, NPC to the right,
    # story trigger (script 0) down-right, exit south to level 3 (key 2) and its arrival spot (5).
    level(32, 32, border(32, 32) + [(12, 5, 31, 8, 31), (10, 4, 20, 4, 26), (3, 14, 8, 18, 11),
                                    (4, 10, 25, 12, 27)],
          [(49, 0, 150, 370, 10, None), (79, 4, 105, 320, 11, None),
           (77, 0, 184, 424, 12, (160, 400, 208, 448)),
           # shops, up-right under the trees: buy on contact (script 2), sell below it
           # with fire (script 3)
           (77, 2, 256, 228, 15, (240, 208, 272, 248)), (77, 3, 248, 272, 16, (224, 256, 272, 288)),
           # the member trigger, on contact, script 1: the second member (id 13) joins, the
           # equipment, quest item and qi potions (items 2..7)
           (77, 1, 328, 424, 14, (304, 400, 352, 448)),
           (76, 2, 105, 504, -1, None), (76, 5, 105, 460, -1, None)]),
    # 3: arrival spot (key 3) below the exit north back to level 0 (key 4). Monsters: a
    # weak one (48) below the arrival spot and a strong one (31) down at the left edge, each
    # meeting the hero who enters its area; both stand in the battle area (key 6), whose arena
    # spot (7) is down-right.
    3: level(24, 20, border(24, 20) + [(12, 5, 0, 8, 0), (10, 12, 6, 16, 9)],
          [(76, 3, 105, 48, -1, None), (76, 4, 105, 8, -1, None),
           (48, 0, 105, 150, -1, (70, 110, 140, 190)), (31, 0, 30, 250, -1, (20, 215, 80, 290)),
           (76, 6, 360, 290, -1, (16, 100, 150, 300)), (76, 7, 200, 200, -1, None)]),
}
# Fonts (BattleScene.textRenderers): no glyphs, so text is drawn with the system font in these colours.
FONT_COLORS = [0xFFFFFF, 0xFFFFFF, 0xFFDE00, 0x502105, 0xFFFFFF, 0xFFDE00]
FONT_SHEET = 7
# ...but for the signs of the battle numbers (BattleScene.drawDamageNumbers writes "a" + a loss and
# "j" + a gain): a minus and a plus drawn from bars of the font sheet.
SHEETS[FONT_SHEET].blocks += [(0, 0, 6, 2), (0, 0, 2, 6)]
SHEETS[FONT_SHEET].frames += [[(1, 1, 7)], [(1, 1, 7), (2, 3, 5)]]
SHEETS[FONT_SHEET].frame_boxes += [(0, 0)] * 2
SIGNS = u16(2) + u16(ord("a")) + u16(1) + u16(ord("j")) + u16(2)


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
        b += u8(1) + u8(FONT_SHEET) + s32(color) + SIGNS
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
    # 00 FF 01, 4-byte length, text, then the end 16383 ticks (85 s) later: FF 7F FF 2F 00.
    # A clip that ends at once is looped again and again by the player, racing with stop().
    pad = track_len - 3 - 4 - 5
    varlen = bytes([0x80 | ((pad >> 21) & 0x7F), 0x80 | ((pad >> 14) & 0x7F),
                    0x80 | ((pad >> 7) & 0x7F), pad & 0x7F])
    track = b"\x00\xff\x01" + varlen + b" " * pad + b"\xff\x7f\xff\x2f\x00"
    data = head + b"MTrk" + struct.pack(">I", len(track)) + track
    assert len(data) == length
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    for i, image in IMAGES.items():
        write("c%d" % i, png(*image))
    write("g1.png", png(120, 60, (180, 40, 40)))
    write("g2", png(8, 10, (255, 222, 0)))
    # story picture over the top of the story scroll (22) and the script text page (op 32), where
    # black text runs over it
    write("cg.png", png(200, 80, (190, 205, 230)))
    write("bg.png", png(320, 240, (60, 40, 20)))
    write("cfg", cfg())
    write("a", b"".join(s.data() for s in SHEETS))
    write("p.jsc", strings())
    write("s.jsc", sounds())
    for n, data in LEVEL_DATA.items():
        write("l%d" % n, data)


if __name__ == "__main__":
    main()
