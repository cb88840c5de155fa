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


# ---- scripts: tools/scripts/NAME.txt -> /script/NAME.sct, .stn, .str (format: app.sprite.ScriptContext) ----
# A source has one instruction a line ('#' starts a comment line):
#   entry NAME              starts the entry that ScriptContext.setEntry(NAME) runs
#   cmd ID ARG...           a command; ARG is a number, "text" (its row in the .str) or (ID ARG...),
#                           the value getCommandValue(ID) with those arguments
#   if ARG OP ARG goto L    OP: == != < > <= >=
#   goto L  /  L:  /  end
# tools/scripts/test/*.txt are test data and go to src/test/resources/script/.
import re

SCRIPT_CMP = ["==", "!=", "<", ">", "<=", ">="]


def script_operand(tokens, texts):
    tok = tokens.pop(0)
    if tok.startswith('"'):
        if tok[1:-1] not in texts:
            texts.append(tok[1:-1])
        return be("bi", 0, texts.index(tok[1:-1]))
    if tok != "(":
        return be("bi", 0, int(tok))
    vid, body, n = int(tokens.pop(0)), b"", 0
    while tokens[0] != ")":
        body, n = body + script_operand(tokens, texts), n + 1
    tokens.pop(0)
    return be("bbb", 1, vid, n) + body


def compile_script(source):
    """Returns the .sct, .stn and .str contents of one script source."""
    names, starts, code, texts, labels, fixups = [], [], b"", [], {}, []
    for line in source.splitlines():
        tokens = re.findall(r'"[^"]*"|[()]|[^\s()]+', line)
        if not tokens or tokens[0].startswith("#"):
            continue
        op = tokens.pop(0)
        if op == "entry":
            names.append(tokens[0])
            starts.append(len(code))
        elif op.endswith(":"):
            labels[op[:-1]] = len(code)
        elif op == "end":
            code += b"\0"
        elif op == "goto":
            fixups.append((len(code) + 1, tokens[0]))
            code += be("bi", 2, 0)
        elif op == "if":
            a = script_operand(tokens, texts)
            cmp = SCRIPT_CMP.index(tokens.pop(0))
            b = script_operand(tokens, texts)
            code += be("b", 3) + a + be("b", cmp) + b
            fixups.append((len(code), tokens[1]))
            code += be("i", 0)
        elif op == "cmd":
            cid, body, n = int(tokens.pop(0)), b"", 0
            while tokens:
                body, n = body + script_operand(tokens, texts), n + 1
            code += be("bbb", 1, cid, n) + body
        else:
            raise ValueError("bad script line: " + line)
    code = bytearray(code)
    for at, label in fixups:
        code[at:at + 4] = be("i", labels[label])
    n = len(starts)
    lengths = [e - s for s, e in zip(starts, starts[1:] + [len(code)])]
    sct = (be("bi", 0, n) + be("i" * n, *starts) + be("i" * n, *([0] * n))
           + be("i", n) + be("i" * n, *lengths) + be("i", len(code)) + bytes(code))
    return sct, "".join(s + "\n" for s in names).encode("utf-8"), "".join(t + "\n" for t in texts).encode("utf-8")


def gen_scripts():
    src = os.path.join(os.path.dirname(os.path.abspath(__file__)), "scripts")
    for sub, out in (("", RES), ("test", os.path.join(RES, "..", "..", "test", "resources"))):
        folder = os.path.join(src, sub)
        for fname in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            if fname.endswith(".txt"):
                with open(os.path.join(folder, fname), encoding="utf-8") as f:
                    files = compile_script(f.read())
                os.makedirs(os.path.join(out, "script"), exist_ok=True)
                for ext, data in zip((".sct", ".stn", ".str"), files):
                    with open(os.path.join(out, "script", fname[:-4] + ext), "wb") as f:
                        f.write(data)


# ---- units: /gd/unit.dat, the unit AI's per-sprite-type table (loader: app.battle.UnitBase.loadTypes) ----
# byte count, then count TileRecord records: byte type, level (charge action), moveRange, attackRange,
# weaponType (ready action: state 5 -> 9), capacity (shared attack cooldown); short sight box x, y, w, h
# (offsets from the sprite's foot point); byte timer min, max; short baseX, baseY, speed (front offset);
# byte damage, statA, statB, mode (slot pick: 1 first, 2 round-robin, 3 weighted, 4 first ready),
# entryCount; then entryCount EntryData records: byte action, cooldown; short attack box x, y, w, h;
# byte weight. Actions: 0 idle, 1 walk (types 8 and 9: 2), 3 hurt; types 3, 4 and 6 fly (4 up, 5 down).
UNIT_TYPES = [
    # type, ready, cooldown, sight box, timer min/max, front, mode, entries (action, cooldown, box, weight)
    (3, 1, 30, (-120, -20, 240, 140), (20, 40), 16, 1, [(2, 40, (0, -30, 40, 40), 100)]),
    (4, 1, 30, (-140, -20, 280, 160), (20, 40), 16, 1, [(2, 40, (0, -30, 40, 40), 100)]),
    (5, 1, 40, (-160, -80, 320, 120), (30, 60), 16, 1, [(6, 60, (20, -40, 140, 40), 100)]),
    (6, 1, 30, (-140, -20, 280, 160), (20, 40), 16, 1, [(2, 40, (0, -30, 40, 40), 100)]),
    (7, 1, 40, (-200, -100, 400, 140), (20, 40), 24, 1, [(2, 50, (0, -40, 80, 60), 100)]),
    (8, 0, 40, (-200, -100, 400, 140), (20, 40), 24, 1, [(4, 60, (0, -60, 60, 60), 100)]),
    (9, 2, 50, (-200, -100, 400, 140), (30, 60), 24, 1, [(6, 60, (0, -60, 60, 60), 100)]),
]


def gen_units():
    data = be("b", len(UNIT_TYPES))
    for kind, ready, cooldown, sight, timer, front, mode, entries in UNIT_TYPES:
        data += be("bbbbbb", kind, 1, 0, 0, ready, cooldown) + be("hhhh", *sight) + be("bb", *timer)
        data += be("hhh", 0, 0, front) + be("bbbbb", 0, 0, 0, mode, len(entries))
        for action, recharge, box, weight in entries:
            data += be("bb", action, recharge) + be("hhhh", *box) + be("b", weight)
    write("/gd/unit.dat", data)


# ---- tables: goods, id lists, recipes, quests (loaders: app.core.data.table.ItemUtil.readTable,
# ---- CurseTable, CompoundTable; app.core.data.mission.MissionStore) ----
def short_table(path, rows):
    """short rowCount, short columnCount, then the rows of shorts."""
    write(path, be("hh", len(rows), len(rows[0])) + b"".join(be("%dh" % len(r), *r) for r in rows))


# goods id -> type, -, -, price, icon frame / cue flag, -, -, HP, MP (names: /string/goods.str)
GOODS = ([[0, 0, 0, p, i, 0, 0, hp, 0] for i, (p, hp) in enumerate([(50, 100), (150, 300), (300, 600), (800, 2000)])]
         + [[1, 0, 0, p, 4 + i, 0, 0, 0, mp] for i, (p, mp) in enumerate([(50, 50), (150, 150), (300, 300), (800, 1000)])]
         + [[2, 0, 0, p, 8 + i, 0, 0, 0, 0] for i, p in enumerate([100, 150, 300, 500])]
         + [[3, 0, 0, 0, min(i // 3, 3), 0, 0, 0, 0] for i in range(10)]
         + [[4, 0, 0, 0, f, 0, 0, 0, 0] for f in range(10)])

# recipe -> id, product, ingredient ids (3), ingredient count, amounts (3); materials are goods 8-11
RECIPES = [(12, [(8, 2), (9, 1)]), (13, [(8, 3), (9, 2), (10, 1)]), (14, [(8, 5), (10, 2), (11, 1)]),
           (15, [(9, 2), (10, 1)]), (16, [(9, 3), (10, 2), (11, 1)]), (17, [(9, 5), (10, 3), (11, 2)]),
           (18, [(8, 2), (10, 1)]), (19, [(8, 3), (10, 2), (11, 1)]), (20, [(8, 5), (10, 3), (11, 2)]),
           (21, [(10, 3), (11, 3)])]

# quest -> title, description, goal item (-1: met by its flag), goal count, gifts (goods id, count)
QUESTS = [("采购药品", "去商店买三瓶小红药，再来找我。", 0, 3, [(4, 3), (8, 2)]),
          ("除妖", "击败山中的妖怪。", -1, 0, [(3, 1)])]


def utf_data(text):
    data = text.encode("utf-8")
    return be("i", len(data)) + data


def gen_tables():
    short_table("/goods.bin", GOODS)
    short_table("/shop.bin", [[i] for i in range(12)])
    short_table("/curse.bin", [[12 + i] for i in range(10)])
    short_table("/achievement.bin", [[22 + i] for i in range(10)])
    rows = []
    for i, (product, parts) in enumerate(RECIPES):
        ids = [p[0] for p in parts] + [0] * (3 - len(parts))
        amounts = [p[1] for p in parts] + [0] * (3 - len(parts))
        rows.append([i, product] + ids + [len(parts)] + amounts)
    short_table("/compound.dat", rows)
    data = be("h", len(QUESTS))
    for title, text, item, n, gifts in QUESTS:
        data += utf_data(title) + utf_data(text) + be("hhh", item, n, len(gifts)) + b"".join(be("hh", *g) for g in gifts)
    write("/mission.dat", data)


# ---- engine: tile flags, start config, hero input tables, sprite animations and art, tile sheet,
# ---- scenes (loaders: app.battle.CollisionUtil.load, BoardRenderer.loadConfig, GameState.init,
# ---- SpriteLayers.loadType, TileMap.load, SceneLoader.load; each documents its layout) ----
# Collision ids (cells): 1 solid, 2 closed door, 3 platform (landing only), 5/6 trigger cells.
# Flags: 1 ceiling, 2 floor, 4/8 walls, 16 support, 32 landing, 64/128 slopes.
TILE_FLAGS = [63, 63, 48, 0, 0, 0]
HERO_TYPE = 0
# Hero actions: 0 idle, 1 walk, 2 take-off, 24 rise, 26 rise forward, 27 double jump, 3 fall,
# 25 fall on, 28 fall forward, 23 land, 9-13 attacks, 29 hurt. Enemy actions in ENEMY_ACTIONS.
GROUND, RISE, FALL, FLY = 2 | 4 | 8 | 16, 1 | 4 | 8, 4 | 8 | 32, 1 | 2 | 4 | 8


def frame(dx=0, dy=0, box0=(0, 0, 0, 0), box1=(0, 0, 0, 0), box2=(0, 0, 0, 0), draw=(0, 0), img=0):
    return (img, draw[0], draw[1], dx, dy) + tuple(box0) + tuple(box1) + tuple(box2)


def gen_engine():
    write("/gd/tile.dat", be("b", len(TILE_FLAGS)) + b"".join(be("h", f) for f in TILE_FLAGS))
    write("/gd/debug.dat", be("iiiii", 48, 13 * 16 - 1, HERO_TYPE, 0, 0))
    # input tables [action][key]: press, release, held; keys 0/14 up, 2/16 left, 3/17 right
    press, release, held = [[[-1] * 19 for a in range(43)] for t in range(3)]
    for k in (0, 14):
        press[0][k], press[1][k], press[23][k] = 2, 26, 2
    for k in (2, 3, 16, 17):
        held[0][k] = held[1][k] = 1
        held[3][k] = held[25][k] = held[28][k] = 28
        release[28][k] = 25
    write("/gd/keys.dat", b"".join(be("bb", 43, 19) + bytes(v & 255 for row in t for v in row)
                                   for t in (press, release, held)))
    # hero: terrain box 12x31 above the foot point, body 16x32, art 16x32
    t0, b2, d = (-6, -31, 12, 31), (-8, -32, 16, 32), (-8, -32)
    hero = {0: (-1, 3, GROUND, [frame(box0=t0, box2=b2, draw=d)] * 4),
            1: (-1, 3, GROUND, [frame(4, box0=t0, box2=b2, draw=d)] * 4),
            2: (24, -1, 4 | 8, [frame(box0=t0, box2=b2, draw=d)] * 2),
            3: (25, 23, FALL, [frame(0, dy, t0, box2=b2, draw=d) for dy in (1, 2, 4, 6)]),
            23: (0, 3, GROUND, [frame(box0=t0, box2=b2, draw=d)] * 3),
            25: (-1, 23, FALL, [frame(0, 8, t0, box2=b2, draw=d)] * 2),
            28: (-1, 23, FALL, [frame(4, 8, t0, box2=b2, draw=d)] * 2),
            29: (0, 3, GROUND, [frame(-3, 0, t0, box2=b2, draw=d)] * 4)}
    rise = (-12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1)
    hero[24] = (3, -1, RISE, [frame(0, dy, t0, box2=b2, draw=d) for dy in rise])
    hero[26] = (28, -1, RISE, [frame(4, dy, t0, box2=b2, draw=d) for dy in rise])
    hero[27] = (3, -1, RISE, [frame(0, dy, t0, box2=b2, draw=d) for dy in rise[2:]])
    for a in range(9, 14):
        hit = frame(box0=t0, box1=(4, -28, 28 + 4 * (a - 9), 20), box2=b2, draw=d, img=1)
        hero[a] = (0, 3, GROUND, [frame(box0=t0, box2=b2, draw=d)] * 2 + [hit] * 2 + [frame(box0=t0, box2=b2, draw=d)] * 2)
    sprite(HERO_TYPE, hero, [(0, 0, 16, 32), (16, 0, 32, 32)], (40, 90, 220))
    # enemies: terrain box 16x31, body 24x32, art 24x32 (attack frame 40x32)
    t0, b2, d = (-8, -31, 16, 31), (-12, -32, 24, 32), (-12, -32)
    idle, hurt = frame(box0=t0, box2=b2, draw=d), frame(-3, 0, t0, box2=b2, draw=d)
    walk = lambda dx, dy=0: frame(dx, dy, t0, box2=b2, draw=d)
    attack = lambda reach: [idle] * 2 + [frame(box0=t0, box1=(4, -30, reach, 30), box2=b2, draw=d, img=1)] * 3 + [idle] * 2
    kinds = {"walk": (-1, -1, 4 | 8, [walk(2)] * 4), "up": (-1, -1, FLY, [walk(1, -2)] * 4),
             "down": (-1, -1, FLY, [walk(1, 2)] * 4), "attack": (0, -1, 4 | 8, attack(40)),
             "shoot": (0, -1, 4 | 8, attack(140))}
    for kind, extra in ENEMY_ACTIONS.items():
        acts = {0: (-1, -1, 4 | 8, [idle] * 4), 3: (0, -1, 4 | 8, [hurt] * 4)}
        for a, name in extra.items():
            acts[a] = kinds[name]
        sprite(kind, acts, [(0, 0, 24, 32), (24, 0, 40, 32)], ENEMY_COLOURS[kind])
    # tile sheet: 1 ground, 2 grass top, 3 platform
    write("/tile0.dat", be("h", 3) + b"".join(be("hhhh", 16 * i, 0, 16, 16) for i in range(3))
          + png_strip([(120, 80, 40), (60, 160, 60), (150, 150, 150)], 16, 16))
    scene(0, 0, SCENE_0, [(3, 20), (4, 24), (5, 28), (6, 32)], [(38, 9, 1, 4, 1, 0, 4, 13, 3)])
    scene(1, 0, SCENE_1, [(7, 12), (8, 20), (9, 28)], [(1, 9, 1, 4, 0, 0, 36, 13, 2)])


# Actions beyond 0 idle and 3 hurt, per enemy type (the unit table in the units section uses them).
ENEMY_ACTIONS = {3: {1: "walk", 2: "attack", 4: "up", 5: "down"}, 4: {1: "walk", 2: "attack", 4: "up", 5: "down"},
                 5: {1: "walk", 6: "shoot"}, 6: {1: "walk", 2: "attack", 4: "up", 5: "down"},
                 7: {1: "walk", 2: "attack"}, 8: {1: "walk", 2: "walk", 4: "attack"}, 9: {1: "walk", 2: "walk", 6: "attack"}}
ENEMY_COLOURS = {3: (200, 60, 60), 4: (200, 120, 40), 5: (180, 180, 40), 6: (120, 40, 160),
                 7: (40, 160, 160), 8: (160, 40, 100), 9: (90, 90, 90)}


def sprite(kind, actions, art, rgb):
    """/spr/a<kind>.dat (SpriteLayers.loadType) and its art spr/i<kind>.dat."""
    count = max(actions) + 1
    data = be("b", count)
    for a in range(count):
        nxt, terrain, mask, frames = actions.get(a, actions[0])
        data += be("bbhb", nxt if a in actions else 0, terrain, mask, len(frames))
        data += b"".join(be("17h", *f) for f in frames)
    write("/spr/a%d.dat" % kind, data)
    image("/spr/i%d.dat" % kind, art, rgb)


def png_strip(colours, fw, fh):
    """A PNG of frames fw x fh side by side, each one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + b"".join(bytes(c) * fw for c in colours)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", fw * len(colours), fh, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * fh)) + chunk(b"IEND", b""))


# Scene maps: '#' solid ground, '=' platform, '.' open; 16 px cells.
SCENE_0 = ["#......................................#"] * 8 + [
    "#..................=====...............#",
    "#......................................#",
    "#..........######......................#",
    "#..........######......................#",
    "#..........######......................#",
    "########################################",
    "########################################"]
SCENE_1 = ["#..............................#"] * 9 + [
    "#.........=====................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "################################",
    "################################"]


def scene(x, y, rows, enemies, exits):
    """/sc/scene_x_y.dat (SceneLoader.load): map block, layers, sprites with units, exits."""
    cols = len(rows[0])
    cell = {"#": 1, "=": 3, ".": 0}
    art = [0 if c == "." else 3 if c == "=" else 2 if r == 0 or rows[r - 1][i] != "#" else 1
           for r, line in enumerate(rows) for i, c in enumerate(line)]
    block = be("bhhb", 0, cols, len(rows), 1) + bytes(art) + bytes(cell[c] for line in rows for c in line)
    data = be("i", len(block)) + block
    capacity = [8, 20, 1, 40, 40]
    data += be("b", len(capacity)) + b"".join(be("bb", i, n) for i, n in enumerate(capacity))
    floor = 13 * 16 - 1
    for layer in range(len(capacity)):
        sprites = enemies if layer == 1 else []
        data += be("b", len(sprites))
        for kind, col in sprites:
            data += be("hhbbbbbbh", col * 16, floor, kind, 0, 2, 0, 0, 0, 0)
            data += be("bhhhhbb", 0, col * 16 - 64, floor - 48, 128, 48, 0, 0)
    data += be("b", len(exits)) + b"".join(be("BBbbbbBBb", *e) for e in exits)
    write("/sc/scene_%d_%d.dat" % (x, y), data)


# ---- title and ui: /sms.dat (GameLoader.loadData), the title images, the UI sheet ai.dat and its
# ---- layout /UI.bin (UiLoader), number sheets, item and curse icons, faces and CGs (ImageResource) ----
GLYPHS = {c: rows for c, rows in zip("0123456789/", [
    "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
    "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    "001001010100100"])}


def rgba_png(w, h, rects):
    """A PNG with alpha: transparent but for rects (x, y, w, h, (r, g, b)), painted in order."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    rows = [bytearray(w * 4) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        for row in rows[y:y + rh]:
            row[x * 4:(x + rw) * 4] = bytes(tuple(c) + (255,)) * rw
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def box(w, h, rgb):
    return (w, h, [(0, 0, w, h, rgb)])


def panel(w, h, rgb):
    """A dark panel with a lighter one-pixel border."""
    light = tuple(min(255, v + 90) for v in rgb)
    return (w, h, [(0, 0, w, h, light), (1, 1, w - 2, h - 2, rgb)])


def outline(w, h, rgb):
    return (w, h, [(0, 0, w, 2, rgb), (0, h - 2, w, 2, rgb), (0, 0, 2, h, rgb), (w - 2, 0, 2, h, rgb)])


def glyph(ch, w, h, rgb):
    """A digit or '/' of the 3x5 pixel font, scaled into a w x h cell."""
    sx, sy = max(1, (w - 1) // 3), max(1, h // 5)
    bits = GLYPHS[ch]
    return (w, h, [(i % 3 * sx, i // 3 * sy, sx, sy, rgb) for i in range(15) if bits[i] == "1"])


def sheet(name, frames):
    """An ImageResource .dat of frames (w, h, rects), packed in shelves 1024 pixels wide."""
    pos, x, y, shelf = {}, 0, 0, 0
    for i in sorted(range(len(frames)), key=lambda i: -frames[i][1]):
        w, h = frames[i][:2]
        if x + w > 1024:
            x, y, shelf = 0, y + shelf, 0
        pos[i], x, shelf = (x, y), x + w, max(shelf, h)
    rects = [(pos[i][0] + rx, pos[i][1] + ry, rw, rh, c)
             for i, (w, h, rs) in enumerate(frames) for rx, ry, rw, rh, c in rs]
    width = max(pos[i][0] + f[0] for i, f in enumerate(frames))
    height = max(pos[i][1] + f[1] for i, f in enumerate(frames))
    data = be("h", len(frames)) + b"".join(be("hhhh", pos[i][0], pos[i][1], f[0], f[1]) for i, f in enumerate(frames))
    write(name, data + rgba_png(width, height, rects))


def digits(w, h, rgb, slash=True):
    return [glyph(str(d), w, h, rgb) for d in range(10)] + ([glyph("/", w, h, rgb)] if slash else [])


def lstr(text):
    data = text.encode("utf-8")
    return struct.pack("<H", len(data)) + data


def gen_title():
    # flags (0 = sound / vibrate on); game URL, more-games site, publisher, service phone, gameId,
    # splash background R, G, B, e-mail; then the splash image
    fields = ["http://localhost/game", "localhost", "本地发行", "10086000", "1", "0", "0", "0", "service@localhost"]
    splash = png(200, 100, (40, 60, 140))
    write("/sms.dat", bytes([0, 0]) + b"".join(lstr(f) for f in fields) + struct.pack("<H", len(splash)) + splash)
    image("sphinx.dat", [(0, 0, 160, 80)], (150, 110, 50))
    image("music.dat", [(0, 0, 160, 40)], (60, 120, 160))
    image("titleback.dat", [(0, 0, 320, 240)], (25, 35, 60))
    image("title.dat", strip(7, 120, 30), (200, 190, 150))
    image("tm.dat", [(0, 0, 200, 10)], (90, 90, 110))
    colours = {0: (220, 80, 80), 1: (80, 200, 80), 2: (80, 120, 230), 3: (230, 200, 60), 4: (60, 200, 200),
               5: (200, 90, 200), 6: (160, 160, 160), 7: (240, 140, 60), 8: (140, 100, 60), 10: (120, 220, 160)}
    for i, rgb in colours.items():
        image("title%d.dat" % i, [(0, 0, 96, 20)], rgb)


# UI components (GameScreen.ui.draw, TitleScreen drawComponent, ScriptRunner drawGlyph): id -> frame
UI_COMPONENTS = {0: box(65, 20, (90, 110, 170)), 1: panel(320, 50, (20, 30, 60)),
                 2: panel(180, 200, (30, 30, 70)), 5: panel(180, 200, (30, 50, 70)),
                 6: panel(180, 200, (30, 70, 40)), 7: panel(180, 200, (70, 40, 30)),
                 8: panel(180, 200, (40, 40, 60)), 9: panel(180, 200, (60, 30, 30)),
                 16: panel(176, 200, (50, 40, 20)), 17: panel(176, 200, (40, 50, 20)),
                 18: panel(132, 60, (60, 60, 90)), 19: panel(180, 170, (20, 20, 40)),
                 20: panel(178, 200, (40, 30, 60)), 21: panel(180, 200, (20, 50, 50)),
                 29: panel(180, 130, (30, 40, 70)), 30: panel(128, 60, (50, 50, 100)),
                 32: box(320, 240, (20, 20, 40)), 33: box(320, 240, (20, 35, 35)), 36: box(320, 240, (35, 20, 35)),
                 45: box(16, 16, (90, 220, 90)), 46: box(16, 16, (120, 120, 120))}
UI_COMPONENTS.update({10 + i: panel(176, 220, c) for i, c in enumerate(
    [(30, 40, 70), (40, 30, 70), (30, 60, 60), (60, 40, 30), (50, 30, 50), (30, 50, 40)])})
UI_COMPONENTS.update({22 + i: panel(64 if i < 4 else 104, 24, (80, 20, 20)) for i in range(7)})
# soft-key labels: 37 confirm, 38 cancel, 40 menu, 41 status, 42 toggle, 43 back, 44 use, 51 buy
UI_COMPONENTS.update({i: box(40, 20, c) for i, c in [
    (37, (90, 200, 90)), (38, (220, 130, 60)), (40, (120, 160, 230)), (41, (180, 140, 230)),
    (42, (220, 210, 90)), (43, (220, 100, 100)), (44, (100, 210, 210)), (51, (230, 180, 60))]})
UI_COMPONENTS.update({47 + i: box(24, 20, c) for i, c in enumerate(
    [(200, 200, 240), (240, 200, 200), (200, 240, 200), (250, 160, 60)])})
# sheet frames read directly through ui.getImage()
UI_FRAMES = {31: box(24, 24, (120, 230, 120)), 35: box(24, 24, (250, 160, 60)), 49: panel(120, 28, (40, 40, 60)),
             50: box(75, 5, (230, 40, 40)), 51: box(81, 5, (50, 90, 240)), 52: box(76, 5, (250, 160, 40)),
             53: box(10, 10, (250, 230, 60)), 54: box(10, 10, (250, 230, 60)), 55: outline(32, 30, (255, 255, 255)),
             56: outline(36, 34, (250, 230, 60)), 57: box(6, 10, (200, 200, 200))}


def gen_ui():
    # frames 0..57 are those read directly, component id i is frame 58 + i
    frames = [UI_FRAMES.get(i, (1, 1, [])) for i in range(58)] + [UI_COMPONENTS.get(i, (1, 1, [])) for i in range(52)]
    sheet("ai.dat", frames)
    write("/UI.bin", be("h", 52) + b"".join(be("h", 58 + i if i in UI_COMPONENTS else -1) for i in range(52)))
    # number sheets: digit frames 0..9 and '/' at 10; number0/1 are read from frame 10 on
    sheet("number0.dat", digits(19, 22, (255, 255, 255), False) + digits(19, 22, (255, 60, 40), False))
    sheet("number1.dat", digits(9, 11, (255, 255, 255), False) + digits(9, 11, (255, 200, 40), False))
    sheet("number2.dat", digits(4, 5, (255, 255, 255)))
    sheet("number3.dat", digits(6, 9, (255, 255, 255)))
    sheet("number4.dat", digits(5, 9, (255, 255, 255)))
    sheet("chain.dat", digits(18, 29, (255, 220, 60), False) + [box(36, 16, (255, 140, 40))])
    # icons: yao.dat by goods field 4 (items 0..11), zuzhou.dat by curse (frames 0..3)
    sheet("yao.dat", [box(16, 16, c) for c in [(230, 60, 60)] * 4 + [(60, 90, 230)] * 4 + [(170, 150, 110)] * 4])
    sheet("zuzhou.dat", [box(16, 16, c) for c in [(200, 50, 50), (60, 90, 220), (230, 200, 60), (180, 80, 200)]])
    for face, rgb in [("nzjface", (90, 120, 200)), ("zjface", (70, 150, 90)), ("nvzjface", (210, 120, 170)),
                      ("boss1face", (150, 60, 60)), ("boss2face", (120, 60, 140)), ("boss3face", (90, 40, 40))]:
        image(face + ".dat", [(0, 0, 60, 80)], rgb)
    image("cg1.dat", [(0, 0, 320, 240)], (60, 40, 80))
    image("cg2.dat", [(0, 0, 320, 240)], (40, 70, 90))


if __name__ == "__main__":
    for name, fn in list(globals().items()):
        if name.startswith("gen_") and callable(fn):
            fn()
