#!/usr/bin/env python3
"""Writes the game's asset files under src/main/assets (run from anywhere; Python 3 standard
library only; the output is the same on every run). Not part of the build.

Placeholders only: blank rectangles for art, silent clips for sounds, and "T<id>" for every text.

Pack (what cGame.openFile/readChunk read; all numbers little-endian):
  u16 chunk count, u16 block count (1 here), u16 first chunk of each block (0),
  (chunk count + 1) x s32 absolute file offsets of the chunks, then each chunk:
  u8 flag (0 raw, 127 LZMA) and its payload. An LZMA payload is a .lzma ("alone") stream
  with the real unpacked size in its header.
Sprite chunk and font file: the format in Sprite.java.
Layout chunk (pack /4, chunk = tile set 0-18): u16 cell count, then per cell 20 x s16, the
  fields of cGame.cellData[set][cell].
"""
import lzma
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FOLDER = os.path.join(ROOT, '480_800')


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def compress(data):
    packed = bytearray(lzma.compress(data, format=lzma.FORMAT_ALONE))
    packed[5:13] = struct.pack('<Q', len(data))
    return bytes(packed)


def pack(chunks):
    """chunks: list of (payload, packed) pairs."""
    bodies = [bytes([127]) + compress(p) if z else bytes([0]) + p for p, z in chunks]
    head = struct.pack('<HHH', len(bodies), 1, 0)
    offset = len(head) + 4 * (len(bodies) + 1)
    table = []
    for b in bodies:
        table.append(offset)
        offset += len(b)
    table.append(offset)
    return head + struct.pack('<%di' % len(table), *table) + b''.join(bodies)


# ===== Sprites =====

def box(w, h):
    """Indices of a w x h rectangle: colour 1 inside, a border of colour 2."""
    rows = []
    for y in range(h):
        if y == 0 or y == h - 1:
            rows.append(bytes([2]) * w)
        else:
            rows.append(bytes([2]) + bytes([1]) * (w - 2) + bytes([2]))
    return b''.join(rows)


def sprite(palettes, images, frames, anims, font=None):
    """palettes: lists of ARGB; images: (w, h, pixels); frames: (image, x, y);
    anims: lists of (frame, duration); font: (line height, spacing, default frame, default
    width, [(char, frame, width)])."""
    out = bytearray(struct.pack('<BB', len(palettes), len(palettes[0])))
    for p in palettes:
        out += struct.pack('<%dI' % len(p), *p)
    out += struct.pack('<H', len(images))
    for w, h, px in images:
        out += struct.pack('<HH', w, h) + px
    out += struct.pack('<H', len(frames))
    for img, x, y in frames:
        out += struct.pack('<Hhh', img, x, y)
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<H', len(a))
        for f, d in a:
            out += struct.pack('<HB', f, d)
    if font is None:
        out += bytes([0])
    else:
        height, spacing, default, width, glyphs = font
        out += struct.pack('<BBBHBH', 1, height, spacing, default, width, len(glyphs))
        for ch, f, w in sorted(glyphs):
            out += struct.pack('<HHB', ch, f, w)
    return bytes(out)


HUES = [0xFF3070C0, 0xFFC03030, 0xFF30A040, 0xFFC0A020]


def palettes_for(sid):
    """Four palettes of four colours: clear, fill, border, and white."""
    out = []
    for p in range(4):
        fill = HUES[(sid + p) % 4]
        out.append([0x00000000, fill, 0xFF202020, 0xFFFFFFFF])
    return out


FRAMES = 400
ANIMS = 130
ANIM_LENGTH = 4

# sprite id: (size, anchor); anchor 'c' centre, 'f' foot (bottom centre), 't' top-left.
UI = ((88, 40), 'c')
SPRITES = {0: ((240, 80), 'c'), 5: ((48, 16), 'c'), 6: ((80, 120), 'f'), 14: ((32, 32), 'c'),
           22: ((32, 32), 'c'), 40: ((32, 32), 'c'), 41: ((64, 80), 'f'), 42: ((16, 16), 'c')}
for s in (1, 2, 3, 4, 23, 24, 32, 43):
    SPRITES[s] = UI
for s in range(7, 14):
    SPRITES[s] = ((40, 56), 'f')
for s in range(15, 22):
    SPRITES[s] = ((800, 480), 't')
for s in range(25, 32):
    SPRITES[s] = ((96, 128), 'f')
for s in range(33, 40):
    SPRITES[s] = ((48, 64), 'f')


def game_sprite(sid):
    """Frame i shows image i % 2 (the second is the first in white); animation a runs frames
    4a to 4a + 3, one time unit each. Sprite 0, the logo, has two frames and one animation."""
    (w, h), anchor = SPRITES[sid]
    x, y = {'c': (-(w // 2), -(h // 2)), 'f': (-(w // 2), -h), 't': (0, 0)}[anchor]
    plain = box(w, h)
    images = [(w, h, plain), (w, h, plain.replace(bytes([1]), bytes([3])))]
    count = 2 if sid == 0 else FRAMES
    frames = [(i % 2, x, y) for i in range(count)]
    if sid == 0:
        anims = [[(0, 1), (1, 1)]]
    else:
        anims = [[((a * ANIM_LENGTH + k) % FRAMES, 1) for k in range(ANIM_LENGTH)] for a in range(ANIMS)]
    return sprite(palettes_for(sid), images, frames, anims)


def font():
    """Every character is an 8 x 16 cell showing a 6 x 11 block; spaces show nothing. Palette n
    colours the text: 0 black, 1 dark grey, 2 white, 3 red, 4 green, 5 blue, 6 yellow, 7 orange."""
    colours = [0xFF000000, 0xFF404040, 0xFFFFFFFF, 0xFFE03030, 0xFF30C040, 0xFF3060E0, 0xFFF0E020, 0xFFF09020]
    palettes = [[0x00000000, c] for c in colours]
    images = [(6, 11, bytes([1]) * 66)]
    frames = [(0, 1, 2)]
    glyphs = [(0x20, 0xFFFF, 8), (0xA0, 0xFFFF, 8)]
    return sprite(palettes, images, frames, [], (16, 2, 0, 8, glyphs))


# ===== Texts =====

STRING_COUNT = 650


def strings():
    """Chunk 0 of the string pack: u8 chunk id, s32 count, count x s32 end offsets, UTF-8 texts."""
    texts = [('T%d' % i).encode('utf-8') for i in range(STRING_COUNT)]
    ends = []
    n = 0
    for t in texts:
        n += len(t)
        ends.append(n)
    return bytes([0]) + struct.pack('<i', len(texts)) + struct.pack('<%di' % len(ends), *ends) + b''.join(texts)


def mime_list():
    """u8 count, then per entry u8 length and the bytes."""
    types = [b'audio/x-wav', b'audio/midi', b'audio/mpeg']
    return bytes([len(types)]) + b''.join(bytes([len(t)]) + t for t in types)


def silent_wav():
    """50 ms of 8-bit mono silence at 8000 Hz."""
    samples = bytes([0x80]) * 400
    fmt = struct.pack('<4sIHHIIHH', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8)
    data = struct.pack('<4sI', b'data', len(samples)) + samples
    return struct.pack('<4sI4s', b'RIFF', 4 + len(fmt) + len(data), b'WAVE') + fmt + data


# ===== Level records =====

def record(kind, uid, x, y, type_id, frame, group, visible, layer, extra=None):
    """kind, uid, x, y, n, then n fields: [5] sprite, [6] frame or animation, [7] group,
    [8] visible, [9] layer, ... up to [24], the last stats slot Actor uses."""
    rec = [0] * 25
    rec[0:10] = [kind, uid, x, y, 20, type_id, frame, group, visible, layer]
    for k, v in (extra or {}).items():
        rec[k] = v
    return struct.pack('<25h', *rec)


def level_records():
    out = b''
    # 1002 with sprite 14: the stage scenery; the game puts sprite 15 + chapter, animation stage.
    out += record(1002, 1, 0, 0, 14, 0, -1, 1, 0)
    # 1000: the unit template for spawnMergedUnit and spawnSpecialUnit (Actor picks sprites 7 to 13).
    out += record(1000, 0, 0, 0, 7, 0, 0, 1, 2)
    # 1003: the two bases (stats[12] 0 player, 1 enemy) and the capture point (2, mode 1 only).
    out += record(1003, 2, 60, 260, 6, 0, 0, 1, 1, {12: 0})
    out += record(1003, 3, 740, 260, 6, 0, 1, 1, 1, {12: 1})
    out += record(1003, 4, 400, 260, 6, 0, -1, 1, 1, {12: 2})
    # 1002 with sprite 5: the selection markers, effect slots 0 and 6, hidden until a pick.
    out += record(1002, 5, 0, 0, 5, 0, -1, 0, 4)
    # 1004: the five card slots along the bottom edge, stats[15] = slot.
    for slot in range(1, 6):
        out += record(1004, 5 + slot, 160 + 120 * (slot - 1), 480, 41, 11, -1, 1, 5, {15: slot})
    # 1006: the unit label drawer (health bars and level marks).
    out += record(1006, 11, 0, 0, 42, 0, -1, 1, 12)
    # 1005: the template spawnEffect copies for a one-off visual.
    out += record(1005, 0, 0, 0, 22, 0, -1, 1, 3)
    # 1007: the template spawnUnit copies for an effect actor.
    out += record(1007, 0, 0, 0, 22, 0, -1, 1, 3)
    return out


# ===== Screen layouts =====

# tile set: (cell count, button cells, text cells)
TILES = {
    0: (2, [], [1]),
    1: (3, [1, 2], []),
    2: (40, [25, 26, 27, 28], [31, 32, 33, 34, 35, 36, 37, 39]),
    3: (6, [], [5]),
    4: (10, [1, 2, 3, 6, 7], [8]),
    5: (14, [1, 2, 3, 4, 5, 6, 7], [10, 11, 12, 13]),
    6: (11, [], [6, 7]),
    7: (51, [1, 2, 3, 4, 5, 6, 35, 36, 37, 38], [17, 18, 19, 27, 28, 29, 30] + list(range(39, 51))),
    8: (55, [1, 2, 3, 4, 5, 6, 7, 52, 53, 54], [17, 18, 19, 20, 25] + list(range(33, 52))),
    9: (49, [1, 2, 3, 4, 17, 48], [13, 14, 19, 20, 21, 22, 38, 39, 41, 42, 43]),
    10: (23, [22], [17, 18, 19, 20, 21]),
    11: (25, list(range(4, 18)) + [21], [18, 22, 23, 24]),
    12: (9, [], [3, 4, 6, 7, 8]),
    13: (8, [1, 2, 3, 4, 5, 6, 7], []),
    14: (65, [1, 2, 3, 4, 5, 6, 7, 13, 32, 50, 64], [19, 20, 21, 22, 31, 33, 34]),
    15: (23, [21, 22], []),
    16: (15, [3, 4, 5, 6, 7, 8, 9, 12, 13, 14], []),
    17: (24, [1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18], []),
    18: (2, [], [1]),
}

# tile set: (left, top, columns, column step, row step) of the grid the cells are laid out on
REGIONS = {0: (400, 440, 1, 0, 0), 1: (200, 300, 3, 200, 0), 2: (60, 30, 8, 96, 44),
           3: (200, 400, 3, 200, 0), 5: (60, 25, 7, 110, 50), 12: (240, 180, 3, 160, 60),
           13: (120, 200, 4, 180, 80), 18: (400, 440, 1, 0, 0)}
PAGE = (60, 100, 8, 96, 42)
# Paged screens: a list, and one screen height lower the detail of the entry picked, which the page
# slides up to show (cGame.animateScroll). tile set: the cells of the detail.
DETAIL = {7: range(7, 51), 8: range(8, 55), 9: range(5, 49), 11: [2, 3] + list(range(18, 25)),
          14: range(8, 65), 17: range(8, 13)}
# Cells placed by hand: the dialog's bars (set 6) close past the top and bottom edges.
PLACES = {6: {0: (400, 0), 1: (400, 440)}}


def cell(kind, x, y):
    c = [0] * 20
    c[0:4] = [kind, 0, x, y]
    return c


def layout(tile):
    count, buttons, texts = TILES[tile]
    left, top, cols, dx, dy = REGIONS.get(tile, PAGE)
    cells = []
    for i in range(count):
        x = left + (i % cols) * dx
        y = top + (i // cols) * dy + (480 if i in DETAIL.get(tile, ()) else 0)
        x, y = PLACES.get(tile, {}).get(i, (x, y))
        if i in buttons:
            # 106: [5] sprite, [6] frame, [7] animation (0 none), [8] selected frame, [9] its
            # animation, [10] shown, [12] pointed and [13] pressed frame (-1 = [6]), [14] font,
            # [15] and [16] label offset, [17] label frame. The sprite's frames are centred; the
            # code steps some frames one down or up from the layout's, so none starts at 0.
            # Sprite 3, the UI sprite that stays loaded in the menus and in battle (the title
            # scene drops sprite 1 when it ends).
            c = cell(106, x, y)
            c[5:18] = [3, 2, 0, 3, 0, 1, 0, -1, -1, 0, 0, 0, 0]
        elif tile == 4 and i == 9:
            # 103, the curtain the mode menu fades over its tutorial picture (cell 5): [5] width,
            # [6] height, [7] alpha, [8..10] RGB (black).
            c = cell(103, 496, 80)
            c[5:11] = [88, 40, 0, 0, 0, 0]
        elif tile == 2 and i in (6, 8, 10, 12, 14, 16, 18, 20, 22):
            # 103, the battle bars: the code sets the width [5] of 6, 12, 14 and 16 and moves
            # 8, 18, 20, 22 ([2]) and 10 ([3]).
            c = cell(103, x, y)
            c[5:11] = [85, 12, 255, 240, 200, 40]
        elif tile == 3 and i == 2:
            # 105, the loading bar: [5] width, [6] height, [7] on, [8] direction, [9..16] ARGB
            # of the two colours.
            c = cell(105, 200, 420)
            c[5:17] = [400, 12, 1, 2, 255, 40, 160, 40, 255, 160, 240, 160]
        elif i in texts:
            # 102: the box [5] x [6], [7] font, [8] palette, [9] across and [10] down alignment
            # (1 = centre), [12] 2 = wrapped, [18] shown, [19] 1 = outlined.
            c = cell(102, x - 80, y - 20)
            c[5:13] = [160, 40, 0, 2, 1, 1, 0, 2]
            c[18] = 1
        else:
            # 101: [5] sprite, [6] frame, [7] animation (-1 none), [8] palette (0 = keep), [10] shown.
            c = cell(101, x, y)
            c[5:11] = [2, 2, -1, 0, 0, 1]
        cells.append(c)
    out = struct.pack('<H', len(cells))
    for c in cells:
        out += struct.pack('<20h', *c)
    return out


def main():
    write(os.path.join(FOLDER, '1'), pack([]))
    write(os.path.join(FOLDER, '5'), pack([(game_sprite(s), s != 42) for s in range(44)]))
    write(os.path.join(FOLDER, '4'), pack([(layout(t), False) for t in range(19)]))
    write(os.path.join(FOLDER, '6'), pack([(level_records(), True)]))
    write(os.path.join(FOLDER, 'EN'), pack([(strings(), False)]))
    write(os.path.join(FOLDER, 'FLSC'), font())
    write(os.path.join(ROOT, '0'), mime_list())
    write(os.path.join(ROOT, '2'), pack([(silent_wav(), False) for _ in range(13)]))


if __name__ == '__main__':
    main()
