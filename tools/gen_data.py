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
# byte weight. The kinds' actions: the combat section below.
UNIT_TYPES = [
    # type, ready, cooldown, sight box, timer min/max, front, mode, entries (action, cooldown, box, weight);
    # the entry boxes are the strikes' attack boxes (UnitLogic 7 and UnitLogic2 5 aim with theirs)
    (3, 1, 30, (-120, -20, 240, 140), (20, 40), 16, 1, [(2, 40, (-10, -20, 34, 44), 100)]),
    (4, 1, 25, (-140, -20, 280, 160), (15, 30), 16, 1, [(2, 30, (-10, -20, 34, 44), 100)]),
    (5, 1, 40, (-160, -80, 320, 120), (30, 60), 16, 1, [(7, 60, (16, -40, 124, 40), 100)]),
    (6, 1, 30, (-140, -20, 280, 160), (20, 40), 16, 1, [(2, 40, (-10, -20, 34, 44), 100)]),
    (7, 1, 40, (-200, -100, 400, 160), (20, 40), 24, 1, [(2, 50, (0, -40, 80, 60), 100)]),
    (8, 0, 40, (-200, -100, 400, 160), (20, 40), 24, 1, [(4, 60, (0, -40, 60, 40), 100)]),
    (9, 2, 50, (-200, -100, 400, 160), (30, 60), 24, 1, [(6, 60, (0, -48, 68, 48), 100)]),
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
    # the shop sells the potions but the strongest two (3, 7: chests only) and the materials
    short_table("/shop.bin", [[i] for i in (0, 1, 2, 4, 5, 6, 8, 9, 10, 11)])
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
# The tile flags, the hero, the input tables, the tile sheet and the scenes are the world section's.
HERO_TYPE = 0
FLY = 1 | 2 | 4 | 8


def frame(dx=0, dy=0, box0=(0, 0, 0, 0), box1=(0, 0, 0, 0), box2=(0, 0, 0, 0), draw=(0, 0), img=0):
    return (img, draw[0], draw[1], dx, dy) + tuple(box0) + tuple(box1) + tuple(box2)


def gen_engine():
    write("/gd/debug.dat", be("iiiii", 48, 13 * 16 - 1, HERO_TYPE, 0, 0))


# ---- combat (helper C): the enemies' animations and art, kinds 3 to 9 (SpriteLayers.loadType); the
# ---- unit table is the units section above. Actions: 0 idle, 1 walk, 3 hurt. 3, 4 and 6 fly (4 up,
# ---- 5 down) and strike with 2; 5 aims with 7, then shoots with 6 (GameEventHandler adds the beam 29 on
# ---- its frame 0, which starts as 7's follow-up and so runs once; an action set by the code runs its
# ---- frame 0 on two ticks).
# ---- Bosses: 7 strikes with 2 (frame 9: rocks 21, or the marker and the sweep 20); 8 vanishes with 1,
# ---- reappears with 2 beside the hero, strikes with 4 (frame 13: 22 or 19, and 23 below half hp) and
# ---- falls with 3; 9 walks with 2 and summons with 6 (frame 2: three drops 27). Every frame in which
# ---- an attack box overlaps the hero is a hit, so each strike has its box in one frame.
# The hero's rage strikes (actions 14 and 15, world section) reach the whole view around him.
VIEW = (-170, -150, 340, 170)


def enemy_art(w, h, rgb, wings=False):
    """Images 0 stand, 1 strike (an arm reaching 16 px past the right edge), 2 hurt, 3 cast."""
    c, light, gold = w // 2, tuple(min(255, v + 90) for v in rgb), (250, 240, 120)
    body = [(c - 5, 0, 10, 10, (230, 190, 150)), (2, 10, w - 4, h - 18, rgb), (c - 6, h - 8, 4, 8, rgb),
            (c + 2, h - 8, 4, 8, rgb)] + ([(0, 12, 2, h // 3, light), (w - 2, 12, 2, h // 3, light)] if wings else [])
    return [(w, h, body), (w + 16, h, body + [(c, 14, c + 16, 5, gold)]),
            (w, h, [r[:4] + (light,) for r in body]), (w, h, body + [(0, 0, w, 3, gold), (0, h - 3, w, 3, gold)])]


def gen_enemies():
    none = (0, 0, 0, 0)
    # flyers (UnitAi): a 40 px terrain box, so that a flyer strikes from anywhere up to 31 px above the
    # hero's foot (it strikes when his foot is 1 to its height - 1 px below its own)
    t, b = (-8, -39, 16, 40), (-12, -40, 24, 40)
    for kind, rgb, speed in ((3, (200, 60, 60), 2), (4, (200, 120, 40), 3), (6, (120, 40, 160), 2)):
        f = lambda dx=0, dy=0, img=0, hit=none: frame(dx, dy, t, hit, b, b[:2], img)
        obj(kind, {0: (-1, -1, 4 | 8, [f()] * 4), 1: (-1, -1, 4 | 8, [f(speed)] * 4),
                   2: (0, -1, 4 | 8, [f()] * 2 + [f(img=1)] * 2 + [f(img=1, hit=(-10, -20, 34, 44)), f(img=1), f()]),
                   3: (0, -1, 4 | 8, [f(-3, img=2)] * 4), 4: (-1, -1, FLY, [f(1, -2)] * 4),
                   5: (-1, -1, FLY, [f(1, 2)] * 4)}, enemy_art(24, 40, rgb, True))
    # the shooter (UnitLogic2) walks on the floor; its beam does the damage
    t, b = (-8, -31, 16, 31), (-12, -32, 24, 32)
    f = lambda dx=0, img=0: frame(dx, 0, t, none, b, b[:2], img)
    obj(5, {0: (-1, -1, 4 | 8, [f()] * 4), 1: (-1, -1, 4 | 8, [f(2)] * 4), 3: (0, -1, 4 | 8, [f(-3, 2)] * 4),
            7: (6, -1, 4 | 8, [f()] * 6), 6: (0, -1, 4 | 8, [f(0, 3)] * 8)}, enemy_art(24, 32, (180, 180, 40)))
    # bosses: 7 (UnitLogic), 8 (AttackAi), 9 (MoveAi)
    for kind, w, h, rgb in ((7, 32, 48, (40, 160, 160)), (8, 32, 48, (160, 40, 100)), (9, 40, 56, (90, 90, 90))):
        t, b = (-w // 2 + 4, -h + 1, w - 8, h - 1), (-w // 2, -h, w, h)
        f = lambda dx=0, img=0, hit=none, body=b: frame(dx, 0, t, hit, body, b[:2], img)
        strike = [f()] * 2 + [f(img=1)] * 2 + [f(img=1, hit=(0, -h + 8, w + 28, h - 8))] + [f(img=1)] * 2
        acts = {0: (-1, -1, 4 | 8, [f()] * 4), 1: (-1, -1, 4 | 8, [f(2)] * 4), 2: (-1, -1, 4 | 8, [f(2)] * 4),
                3: (0, -1, 4 | 8, [f(img=2)] * 4)}
        if kind == 7:
            acts[2] = (0, -1, 4 | 8, strike + [f(img=3)] * 5 + [f()] * 2)
        elif kind == 8:
            blink = [f(img=i % 2 - 1, body=none) for i in range(8)]
            acts.update({1: (-1, -1, 0, blink), 2: (0, -1, 0, blink), 3: (-2, -1, 0, [f(img=2)] * 6),
                         4: (0, -1, 4 | 8, strike + [f(img=3)] * 7 + [f()] * 2)})
        else:
            acts[6] = (0, -1, 4 | 8, [f(img=3)] * 4 + strike[2:] + [f()])
        obj(kind, acts, enemy_art(w, h, rgb))


# ---- world (helper W): tile flags, hero input tables, the hero's and every scene object's and effect's
# ---- animations and art, the tile sheet and the scenes (loaders: CollisionUtil.load, GameState.init,
# ---- SpriteLayers.loadType, TileMap.load, SceneLoader.load). The plan: scenes 0-6 are played from New game,
# ---- 12, 14, 15, 22, 23, 31, 39 and 40 lie behind the paid exit of scene 6.
# Collision ids (cells): 1 solid, 2 closed door, 3 platform (landing only), 5/6 trigger cells, 7 slope rising
# to the right, 8 slope rising to the left. Flags: 1 ceiling, 2 floor, 4/8 walls, 16 support, 32 landing, 64/128 slopes.
TILE_FLAGS = [63, 63, 48, 0, 0, 0, 64, 128]
HIDE = -3
W_GROUND, W_RISE, W_FALL = 2 | 4 | 8 | 16 | 64 | 128, 1 | 4 | 8, 4 | 8 | 32


def figure(w, h, body, head=(230, 190, 150), extra=()):
    """A w x h placeholder figure: head, body and legs, plus extra rects."""
    c = w // 2
    return (w, h, [(c - 4, 0, 8, 8, head), (c - 5, 8, 10, 14, body), (c - 4, 22, 3, h - 22, body),
                   (c + 1, 22, 3, h - 22, body)] + list(extra))


def obj(kind, actions, frames):
    """/spr/a<kind>.dat and its art spr/i<kind>.dat (frames: w, h, rects)."""
    count = max(actions) + 1
    data = be("b", count)
    for a in range(count):
        nxt, terrain, mask, fr = actions.get(a, actions[min(actions)])
        data += be("bbhb", nxt if a in actions else 0, terrain, mask, len(fr)) + b"".join(be("17h", *f) for f in fr)
    write("/spr/a%d.dat" % kind, data)
    sheet("spr/i%d.dat" % kind, frames)


def gen_world_hero():
    t0, b2, d = (-6, -31, 12, 31), (-8, -31, 16, 32), (-8, -31)
    f = lambda dx=0, dy=0, img=0, box1=(0, 0, 0, 0): frame(dx, dy, t0, box1, b2, d, img)
    rise = (-12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1)
    hero = {0: (-1, 3, W_GROUND, [f()] * 4), 1: (-1, 3, W_GROUND, [f(5, img=2 * (i % 2)) for i in range(4)]),
            2: (24, -1, 4 | 8, [f(img=2)] * 2), 24: (3, -1, W_RISE, [f(0, dy, 2) for dy in rise]),
            26: (28, -1, W_RISE, [f(4, dy, 2) for dy in rise]), 27: (3, -1, W_RISE, [f(0, dy, 2) for dy in rise[2:]]),
            3: (25, 23, W_FALL, [f(0, dy, 2) for dy in (2, 4, 6, 8)]), 25: (-1, 23, W_FALL, [f(0, 8, 2)] * 2),
            28: (-1, 23, W_FALL, [f(4, 8, 2)] * 2), 23: (0, 3, W_GROUND, [f()] * 2),
            # rope: 33 hold, 4 climb up, 34 climb down, 35 over the top, 36 jump off (backward)
            33: (-1, -1, 0, [f(img=3)] * 2), 4: (-1, -1, 0, [f(0, -3, 3 + i % 2) for i in range(4)]),
            34: (-1, 23, 32, [f(0, 3, 3 + i % 2) for i in range(4)]),
            35: (3, -1, 0, [f(0, -6, 3)] * 7 + [f(5, 0, 2)] * 6),
            36: (3, -1, W_RISE, [f(-5, dy, 2) for dy in (-8, -6, -4, -2, -1)]),
            # hurt: 5 on the ground, 6 in the air, 29 knock-back, 42 bounce (spikes, kind-1 hits)
            5: (0, 3, W_GROUND, [f(-4, 0, 5)] * 5), 6: (3, 23, W_FALL, [f(-4, 2, 5)] * 5),
            29: (0, 3, W_GROUND, [f(-6, 0, 5)] * 6), 42: (3, -1, W_RISE, [f(-4, dy, 5) for dy in (-8, -6, -4, -2)]),
            # (combat, helper C) 14 rage -> 15 flash (immune): 14 strikes the whole view once; 15 lasts the 50
            # frames in which the rage bar drains (2 a frame) and strikes the view every 10th frame; the
            # skills 16 and 17 call the companions at frames 3, 11 and 18
            14: (15, 3, W_GROUND, [f(img=6)] * 5 + [f(img=6, box1=VIEW)] + [f(img=6)] * 4),
            15: (0, 3, W_GROUND, [f(img=6, box1=VIEW if i % 10 == 9 else (0, 0, 0, 0)) for i in range(50)]),
            16: (0, 3, W_GROUND, [f(img=6)] * 8), 17: (0, 3, W_GROUND, [f(img=6)] * 20)}
    # (combat, helper C) the combo 9-13 on the ground (a step forward) and 37-41 in the air: one striking
    # frame each, every frame in which the attack box overlaps an enemy being a hit; each reaches further,
    # up to a flyer hovering 40 px above the hero's foot
    for a in range(9, 14):
        hit = f(2, img=1, box1=(4, -44, 28 + 4 * (a - 9), 38))
        hero[a] = (0, 3, W_GROUND, [f(1)] * 2 + [hit] + [f(0, 0, 1)] * 2 + [f()])
        hero[a + 28] = (3, 23, W_FALL, [f(0, 2, 2), f(0, 2, 1, (4, -40, 32 + 4 * (a - 9), 36)), f(0, 2, 1), f(0, 4, 2)])
    blue, light, green, red = (40, 90, 220), (90, 150, 240), (60, 170, 90), (220, 60, 60)
    # images: 0 stand, 1 strike (32 wide), 2 jump, 3 and 4 climb, 5 hurt, 6 power
    obj(HERO_TYPE, hero, [figure(16, 32, blue), (32, 32, figure(16, 32, blue)[2] + [(16, 12, 16, 4, (250, 250, 120))]),
                          figure(16, 32, light), figure(16, 32, green, extra=[(0, 0, 3, 12, green)]),
                          figure(16, 32, green, extra=[(13, 0, 3, 12, green)]), figure(16, 32, red),
                          figure(16, 32, (250, 220, 60))])
    # input tables [action][key] (GameState.applyTable): press, release, held
    press, release, held = [[[-1] * 19 for a in range(43)] for t in range(3)]
    UP, DOWN, SIDE, FIRE = (0, 14), (1, 15), (2, 3, 16, 17), (4, 18)
    for k in UP:
        press[0][k], press[1][k] = 2, 26
        press[33][k] = held[33][k] = held[4][k] = press[34][k] = 4
        release[4][k] = 33
    for k in DOWN:
        press[33][k] = held[33][k] = held[34][k] = press[4][k] = 34
        release[34][k] = 33
    for k in SIDE:
        press[0][k] = held[0][k] = held[1][k] = 1
        for a in (3, 25, 28):
            press[a][k] = held[a][k] = 28
        press[26][k] = held[26][k] = 26
        release[28][k] = 25
    for k in FIRE:
        press[0][k] = press[1][k] = 9
        for a in (24, 3, 25, 26, 27, 28):
            press[a][k] = 37
        for a in range(37, 41):  # (combat, helper C) fire again in the air: the next air attack
            press[a][k] = a + 1
        for a in (33, 4, 34):
            press[a][k] = 36
    write("/gd/keys.dat", b"".join(be("bb", 43, 19) + bytes(v & 255 for row in t for v in row)
                                   for t in (press, release, held)))
    write("/gd/tile.dat", be("b", len(TILE_FLAGS)) + b"".join(be("h", v) for v in TILE_FLAGS))


def still(img, box, n=1, dx=0, dy=0, draw=None, attack=(0, 0, 0, 0)):
    """n frames of an object: image img drawn at draw (default the box's corner), boxes 0 and 2 = box."""
    return [frame(dx, dy, box, attack, box, draw or box[:2], img)] * n


def gen_world_objects():
    none = (0, 0, 0, 0)
    # 1 story NPC (layer 3, moves with collision), 2 static NPC, 11 shop keeper, 41 save point; boxes end at the
    # foot point (a box reaching one pixel lower would touch the floor and stop a walk as a wall does)
    b = (-8, -31, 16, 31)
    obj(1, {0: (-1, -1, 4 | 8, still(0, b, 4)), 1: (-1, -1, 4 | 8, still(0, b, 4, 3))}, [figure(16, 32, (230, 120, 180))])
    obj(2, {0: (-1, -1, 0, still(0, b, 4))}, [figure(16, 32, (200, 160, 80))])
    obj(11, {0: (-1, -1, 0, still(0, b, 4))}, [figure(16, 32, (120, 200, 120), extra=[(0, 20, 16, 4, (250, 210, 60))])])
    b = (-10, -31, 20, 31)
    obj(41, {0: (-1, -1, 0, still(0, b, 4) + still(1, b, 4))},
        [(20, 32, [(6, 0, 8, 32, (120, 230, 250)), (2, 10, 16, 12, (80, 200, 240))]),
         (20, 32, [(6, 0, 8, 32, (200, 250, 255)), (2, 10, 16, 12, (120, 230, 250))])])
    # 31 aura (copies layer-1 slot 0's moves), 32 level-up column (rises, then hides)
    obj(31, {0: (-1, -1, 0, still(0, (-20, -47, 40, 48), 4))}, [outline(40, 48, (180, 80, 240))])
    obj(32, {0: (HIDE, -1, 0, [frame(0, -12, none, none, none, (-8, -63), 0)] * 16)}, [box(16, 64, (250, 230, 90))])
    # 42 lever (0, prompt) / thrown (1) / spike trap (2); 47 spikes; 43 chest; 51 revive altar
    lever, thrown = [(12, 20, [(5, 4, 2, 16, (160, 160, 160)), (3, 0, 6, 6, (230, 60, 60))])], (12, 20, [(0, 14, 12, 6, (160, 160, 160)), (0, 10, 4, 4, (60, 230, 60))])
    spikes = (32, 10, [(i * 8, 10 - h, 4, h, (220, 220, 230)) for i, h in enumerate([10, 6, 10, 6])] + [(0, 8, 32, 2, (150, 150, 160))])
    obj(42, {0: (-1, -1, 0, still(0, (-8, -19, 16, 20), 2, draw=(-6, -19))),
             1: (-2, -1, 0, [frame(0, 0, none, none, none, (-6, -19), 1)]),
             2: (-1, -1, 0, still(2, (-16, -9, 32, 10), 2))}, lever + [thrown, spikes])
    obj(47, {0: (-1, -1, 0, still(0, (-16, -9, 32, 10), 2))}, [spikes])
    chest = lambda lid: (24, 16, [(0, 6, 24, 10, (170, 110, 40)), (0, lid, 24, 5, (210, 160, 60)), (10, 7, 4, 4, (250, 230, 90))])
    obj(43, {0: (-1, -1, 0, still(0, (-12, -15, 24, 16), 2)),
             1: (2, -1, 0, [frame(0, 0, none, none, none, (-12, -15), i) for i in (1, 1, 2, 2)]),
             2: (-2, -1, 0, [frame(0, 0, none, none, none, (-12, -15), 2)])}, [chest(2), chest(0), (24, 16, chest(0)[2][:1] + [(0, 0, 24, 2, (210, 160, 60))])])
    obj(51, {0: (-1, -1, 0, still(0, (-12, -11, 24, 12), 2)), 1: (3, -1, 0, still(1, (-12, -11, 24, 12), 8)),
             3: (-1, -1, 0, still(0, (-12, -11, 24, 12), 2))},
        [(24, 12, [(0, 4, 24, 8, (110, 90, 130)), (8, 0, 8, 4, (200, 80, 200))]), (24, 12, [(0, 4, 24, 8, (110, 90, 130)), (4, 0, 16, 4, (250, 150, 250))])])
    # 44 moving platform: its top is 8 px above its y; 0 moves right 144 px, 1 back
    slab = (-24, -8, 48, 8)
    obj(44, {0: (1, -1, 0, [frame(2, 0, slab, none, slab, slab[:2], 0)] * 72), 1: (0, -1, 0, [frame(-2, 0, slab, none, slab, slab[:2], 0)] * 72)},
        [(48, 8, [(0, 0, 48, 8, (200, 200, 210)), (0, 0, 48, 2, (250, 250, 255))])])
    # 45 trap door: two floor cells at columns x/16-1 and x/16, row y/16 (y 8 px below the floor's top)
    door = (-16, -9, 32, 9)
    obj(45, {0: (-1, -1, 0, still(0, door, 2, draw=(-16, -8))), 1: (2, -1, 0, still(1, door, 4, draw=(-16, -8))),
             2: (-1, -1, 0, [frame(0, 0, none, none, none, (-16, -8), 2)] * 2), 3: (0, -1, 0, still(1, door, 4, draw=(-16, -8)))},
        [(32, 8, [(0, 0, 32, 8, (140, 90, 40)), (15, 0, 2, 8, (90, 60, 20))]), (32, 8, [(0, 0, 8, 8, (140, 90, 40)), (24, 0, 8, 8, (140, 90, 40))]), (1, 1, [])])
    # 46 rope: y is its top; it hangs down; the terrain box height is its length (action 0: 88 px, 1: 80 px)
    obj(46, {0: (-1, -1, 0, still(0, (-4, 0, 8, 88), 1)), 1: (-1, -1, 0, still(1, (-4, 0, 8, 80), 1))},
        [(8, 88, [(3, 0, 2, 88, (170, 130, 70)), (0, 0, 8, 3, (120, 90, 50))]), (8, 80, [(3, 0, 2, 80, (170, 130, 70)), (0, 0, 8, 3, (120, 90, 50))])])
    # 49 gate: 3 x 5 cells, columns (x-24)/16.., rows y/16-4..y/16; 0 closed, 1 opening -> 2 open, 3 closing -> 0
    gate = (-24, -79, 48, 80)
    bars = lambda h: (48, 80, [(0, 0, 48, 4, (110, 110, 130))] + [(2 + 10 * i, 0, 4, h, (150, 150, 170)) for i in range(5)])
    obj(49, {0: (-1, -1, 0, still(0, gate, 2)), 1: (2, -1, 0, [frame(0, 0, none, none, none, gate[:2], i) for i in (1, 1, 2, 2)]),
             2: (-2, -1, 0, [frame(0, 0, none, none, none, gate[:2], 3)]), 3: (0, -1, 0, [frame(0, 0, gate, none, gate, gate[:2], i) for i in (2, 1, 0)])},
        [bars(80), bars(50), bars(20), bars(4)])


def gen_world_effects():
    none = (0, 0, 0, 0)
    burst = lambda size, rgb: (size, size, [(size // 4, 0, size // 2, size, rgb), (0, size // 4, size, size // 2, rgb)])
    # 14 hit on the hero (removed by the code), 15 hit spark, 38 death spark (hide themselves)
    obj(14, {0: (0, -1, 0, [frame(0, 0, none, none, none, (-12, -12), i % 2) for i in range(4)])}, [burst(24, (250, 80, 60)), burst(16, (250, 160, 60))])
    obj(15, {0: (HIDE, -1, 0, [frame(0, 0, none, none, none, (-8, -8), i % 2) for i in range(3)])}, [burst(16, (255, 255, 255)), burst(12, (250, 250, 150))])
    obj(38, {0: (HIDE, -1, 0, [frame(0, 0, none, none, none, (-16, -16), i % 2) for i in range(6)])}, [burst(32, (250, 150, 40)), burst(24, (250, 220, 90))])
    # (combat, helper C) boss projectiles, made 60 px above the boss's or the hero's foot (23 at the boss's
    # foot), with boxes low enough to reach a standing hero: 19 (made facing away from the boss) sweeps
    # behind it and 23 shakes the ground around the boss, once each (the code removes neither on a hit,
    # so their box is in one frame); 20 runs at the hero for 40 frames, as long as the target marker
    # stays, and 22 flies ahead, both until they hit or leave the view; 21 falls; 27 drops, then aims
    sweep, shock, runner, low = (-110, 20, 110, 40), (-60, -30, 120, 30), (-12, 28, 24, 32), (-8, 36, 16, 16)
    obj(19, {0: (HIDE, -1, 0, [frame(0, 0, none, sweep if i == 4 else none, none, sweep[:2], 0) for i in range(10)])},
        [box(110, 40, (120, 200, 250))])
    obj(23, {0: (HIDE, -1, 0, [frame(0, 0, none, shock if i == 4 else none, none, shock[:2], 0) for i in range(10)])},
        [box(120, 30, (200, 80, 250))])
    obj(20, {0: (HIDE, -1, 0, [frame(5, 0, runner, runner, runner, runner[:2], 0)] * 40)}, [box(24, 32, (250, 120, 60))])
    ball = (-8, -8, 16, 16)
    obj(21, {0: (-1, -1, 0, [frame(0, 8, ball, ball, ball, ball[:2], 0)] * 2)}, [burst(16, (160, 120, 90))])
    obj(22, {0: (-1, -1, 0, [frame(8, 0, low, low, low, low[:2], 0)] * 2)}, [burst(16, (120, 220, 250))])
    obj(27, {0: (-1, -1, 0, [frame(0, 4, ball, none, (-10, -10, 20, 40), ball[:2], 0)] * 6),
             2: (-1, -1, 0, [frame(5, 5, ball, ball, ball, ball[:2], 0)] * 2), 3: (-1, -1, 0, [frame(0, 8, ball, ball, ball, ball[:2], 0)] * 2)},
        [burst(16, (150, 150, 150))])
    # 24 hazard (box 0 is its area; removed by the code), 29 kind-5 beam, 36 companion strike
    obj(24, {0: (0, -1, 0, [frame(0, 0, (-20, -20, 40, 20), none, (-20, -20, 40, 20), (-20, -20), 0)] * 8)}, [box(40, 20, (250, 90, 40))])
    beam = (0, 30, 140, 12)  # (combat, helper C) made 60 px above the shooter's foot: at a standing hero's chest
    obj(29, {0: (HIDE, -1, 0, [frame(0, 0, beam, beam, beam, beam[:2], 0)] * 8)}, [box(140, 12, (250, 250, 120))])
    mate = (-16, -31, 32, 32)
    obj(36, {a: (HIDE, -1, 0, [frame(0, 0, none, none, mate, mate[:2], 0)] * 3 + [frame(0, 0, none, (-30, -40, 60, 44), mate, mate[:2], 1)] * 4
                 + [frame(0, 0, none, none, mate, mate[:2], 0)] * 3) for a in (0, 2)},
        [figure(32, 32, (250, 200, 90)), figure(32, 32, (250, 240, 160), extra=[(0, 10, 32, 6, (255, 255, 255))])])
    # 30 prompt icon (5) and the boss's target marker (8)
    obj(30, {0: (-1, -1, 0, [frame(0, 0, none, none, none, (-6, -6), 0)]), 5: (-1, -1, 0, [frame(0, 0, none, none, none, (-6, -6 - i // 3), 0) for i in range(6)]),
             8: (-1, -1, 0, [frame(0, 0, none, none, none, (-12, -12), i % 2) for i in range(4)])},
        [(12, 12, [(4, 0, 4, 8, (250, 230, 60)), (4, 9, 4, 3, (250, 230, 60))]), outline(24, 24, (250, 60, 60))])


def tile_art():
    """tile0.dat: 1 ground, 2 grass top, 3 platform, 4 slope rising right, 5 slope rising left."""
    dirt, grass = (120, 80, 40), (60, 160, 60)
    slope = lambda right: (16, 16, [(i, 15 - i if right else i, 1, i + 1 if right else 16 - i, dirt) for i in range(16)]
                           + [(i, 15 - i if right else i, 1, 2, grass) for i in range(16)])
    sheet("tile0.dat", [box(16, 16, dirt), (16, 16, [(0, 0, 16, 16, dirt), (0, 0, 16, 4, grass)]),
                        (16, 16, [(0, 0, 16, 6, (150, 150, 150)), (0, 0, 16, 2, (210, 210, 210))]), slope(True), slope(False)])


def foot(row):
    """The y of a sprite standing on floor row row."""
    return 16 * row - 1


def enemy(kind, col, row, tag=0):
    # (combat, helper C) the flyers 3, 4 and 6 hover 16 px above the floor, where UnitAi can strike
    return (1, kind, col * 16 + 8, foot(row) - (16 if kind in (3, 4, 6) else 0), 0, 2, tag, 1)


def thing(kind, x, y, action=0, tag=0, layer=1, direction=3):
    return (layer, kind, x, y, action, direction, tag, 0)


def world_scene(sid, rows, sprites, exits):
    """/sc/scene_sid_0.dat (SceneLoader.load). rows: '#' solid, '=' platform, '/' and '\\' slopes, 'D' closed
    trap-door cells, '.' open. sprites: (layer, type, x, y, action, direction, tag, behavior); a layer's slots go in
    list order. exits: (col, row, w, h, target scene, arrival col, arrival row, facing); the hero stands on the floor
    row above the arrival row."""
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows), sid
    cell = {".": 0, "#": 1, "=": 3, "/": 7, "\\": 8, "D": 2}
    art = []
    for r, line in enumerate(rows):
        for i, c in enumerate(line):
            top = r == 0 or rows[r - 1][i] in ".=D"
            art.append({".": 0, "D": 0, "=": 3, "/": 4, "\\": 5}.get(c, 2 if top else 1))
    block = be("bhhb", 0, cols, len(rows), 1) + bytes(art) + bytes(cell[c] for line in rows for c in line)
    data = be("i", len(block)) + block
    capacity = [4, 30, 1, 40, 30]
    data += be("b", len(capacity)) + b"".join(be("bb", i, n) for i, n in enumerate(capacity))
    for layer in range(len(capacity)):
        mine = [s for s in sprites if s[0] == layer]
        data += be("b", len(mine))
        for _, kind, x, y, action, direction, tag, behavior in mine:
            data += be("hhbbbbbbh", x, y, kind, action, direction, 0, 0, 0, tag)
            data += be("bhhhhbb", behavior, x - 80, y - 64, 160, 64, 0, 0)
    data += be("b", len(exits)) + b"".join(be("BBbbbbBBb", c, r, w, h, t, 0, ac, ar, f) for c, r, w, h, t, ac, ar, f in exits)
    write("/sc/scene_%d_0.dat" % sid, data)


def flat(cols, rows=15, floor=13):
    return ["." * cols] * floor + ["#" * cols] * (rows - floor)


def carve(rows, row, col, text):
    rows[row] = rows[row][:col] + text + rows[row][col + len(text):]


def gen_world_scenes():
    # 0 the opening drama: the villain (kind 9); entry 0 leads to scene 1
    world_scene(0, flat(20), [(1, 9, 240, foot(13), 0, 2, 0, 0)], [(19, 0, 1, 15, 1, 3, 14, 3)])
    # Scenes whose exits shut on every entry until a kill (1, 6, 14, 22, 31, 39) have no way back into them.
    # 1 first stage: a slope bump, a two-cell step, a low ceiling; companion NPC at layer 3 slot 0
    s = flat(40)
    for r in range(0, 9):
        carve(s, r, 28, "######")
    carve(s, 11, 24, "#" * 16)
    carve(s, 12, 10, "/#######\\")
    carve(s, 12, 24, "#" * 16)
    world_scene(1, s, [enemy(3, 20, 13), enemy(3, 30, 11), thing(1, 104, foot(13), layer=3)],
                [(39, 0, 1, 15, 2, 3, 19, 3)])
    # 2 platforming: moving platform over a spike pit, a rope up to a ledge with chest 1
    s = flat(48, 20, 18)
    for r in (18,):
        carve(s, r, 14, "." * 12)
    carve(s, 11, 34, "#" * 14)
    carve(s, 12, 34, "#" * 14)
    spikes = [thing(47, 240 + 32 * i, foot(19)) for i in range(6)]
    world_scene(2, s, [enemy(3, 8, 18), enemy(4, 30, 18), thing(44, 248, 280), thing(46, 536, 176), thing(43, 712, foot(11), tag=1)] + spikes,
                [(47, 0, 1, 20, 3, 3, 13, 3)])
    # 3 save point (trigger x >= 720), shop keeper, chest 2, trap door into a corridor with a rope back up
    s = ["." * 56] * 12 + ["#" * 56] * 8
    carve(s, 12, 19, "DD")
    carve(s, 13, 19, "..")
    for r in (12, 13):
        carve(s, r, 28, "..")
    for r in range(14, 18):
        carve(s, r, 14, "." * 18)
    world_scene(3, s, [enemy(5, 8, 12), thing(45, 320, 200), thing(46, 464, 192, action=1), thing(11, 560, foot(12)),
                       thing(41, 760, foot(12)), thing(43, 840, foot(12), tag=2)],
                [(55, 0, 1, 20, 4, 3, 14, 3), (0, 0, 1, 20, 2, 45, 19, 2)])
    # 4 switch 50 (slot 1 gate, slot 2 lever), spike trap, revive altar linked to slot 0; trigger x >= 976
    world_scene(4, flat(68), [enemy(6, 48, 13), thing(49, 888, foot(13), action=3, tag=50), thing(42, 808, foot(13), tag=50),
                              thing(42, 480, foot(13), action=2), thing(51, 720, foot(13), tag=0)],
                [(67, 0, 1, 15, 5, 3, 14, 3), (0, 0, 1, 15, 3, 53, 13, 2)])
    # 5 chests 3, 4, 5 and the question gate (200)
    s = flat(48)
    carve(s, 10, 10, "=====")
    world_scene(5, s, [enemy(3, 20, 13), enemy(4, 38, 13), thing(43, 136, foot(13), tag=3), thing(43, 200, foot(10), tag=4),
                       thing(43, 696, foot(13), tag=5), thing(49, 504, foot(13), action=3, tag=200)],
                [(47, 0, 1, 15, 6, 3, 14, 3), (0, 0, 1, 15, 4, 65, 14, 2)])
    # 6 two kills open the exits; entry 0 is the paid exit (activation offer)
    world_scene(6, flat(40), [enemy(3, 15, 13), enemy(3, 25, 13)], [(39, 0, 1, 15, 12, 3, 14, 3)])
    # behind the purchase check
    world_scene(12, flat(48), [enemy(3 + i % 2, 6 + 3 * i, 13) for i in range(11)]
                + [thing(42, 616, foot(13), tag=55), thing(49, 696, foot(13), action=3, tag=55)],
                [(47, 0, 1, 15, 14, 3, 14, 3)])
    world_scene(14, flat(30), [enemy(7, 20, 13)], [(29, 0, 1, 15, 15, 3, 14, 3)])
    s = flat(40)
    carve(s, 10, 12, "=====")
    carve(s, 7, 22, "=====")
    world_scene(15, s, [enemy(4, 30, 13)], [(39, 0, 1, 15, 22, 3, 14, 3)])
    world_scene(22, flat(30), [enemy(9, 20, 13), thing(31, 328, foot(13))], [(29, 0, 1, 15, 23, 3, 14, 3)])
    world_scene(23, flat(40), [thing(1, 168, foot(13), layer=3)], [(39, 0, 1, 15, 31, 3, 14, 3)])
    world_scene(31, flat(30), [enemy(8, 20, 13)], [(29, 0, 1, 15, 39, 3, 14, 3)])
    world_scene(39, flat(30), [enemy(9, 20, 13), thing(31, 328, foot(13)), thing(1, 88, foot(13), layer=3)], [(29, 0, 1, 15, 40, 3, 14, 3)])
    world_scene(40, flat(40), [thing(1, 480, foot(13), layer=3)], [])


def gen_world():
    tile_art()
    gen_world_hero()
    gen_world_objects()
    gen_world_effects()
    gen_world_scenes()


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
