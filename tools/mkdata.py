#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources (the jar root).

Placeholder data in its plainest working form: one-colour blocks for art, short texts, empty
MIDI files. Run from anywhere: python3 tools/mkdata.py. Layouts: shared/gaps/*.md and the
comments of each writer below. Every number is big-endian, as DataInputStream reads it."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')  # the texts are ASCII, so this equals Java's modified UTF-8
    return be('H', len(b)) + b


# ---- font: 3x5 cells drawn twice as large, with a one-pixel shadow -------------------------
GLYPHS = {
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001010010010',
    '8': '111101111101111', '9': '111101111001111', 'A': '010101111101101', 'B': '110101110101110',
    'C': '011100100100011', 'D': '110101101101110', 'E': '111100110100111', 'F': '111100110100100',
    'G': '011100101101011', 'H': '101101111101101', 'I': '111010010010111', 'J': '001001001101010',
    'K': '101101110101101', 'L': '100100100100111', 'M': '101111111101101', 'N': '110101101101101',
    'O': '010101101101010', 'P': '110101110100100', 'Q': '010101101110011', 'R': '110101110101101',
    'S': '011100010001110', 'T': '111010010010010', 'U': '101101101101111', 'V': '101101101101010',
    'W': '101101111111101', 'X': '101101010101101', 'Y': '101101010010010', 'Z': '111001010100111',
    '.': '000000000000010', ',': '000000000010100', ';': '000010000010100', ':': '000010000010000',
    '?': '111001010000010', '!': '010010010000010', '%': '101001010100101', '-': '000000111000000',
    "'": '010010000000000', '/': '001001010100100', '(': '001010010010001', ')': '100010010010100',
    '+': '000010111010000', '#': '101111101111101',
}
GW, GH = 7, 11          # glyph region: 6x10 pixels plus the shadow
LINE, BASE, SPACE = 13, 11, 4


def glyph_pixels(ch):
    """(x, y, is_shadow) of the pixels of one glyph; lower case uses the upper-case shape."""
    bits = GLYPHS[ch.upper()]
    on = [(2 * c + dx, 2 * r + dy) for r in range(5) for c in range(3) if bits[3 * r + c] == '1'
          for dx in (0, 1) for dy in (0, 1)]
    return [(x + 1, y + 1, True) for x, y in on] + [(x, y, False) for x, y in on]


def render(canvas, w, text, x, y, color):
    """Draws text into an RGBA bytearray canvas of width w with the font shapes."""
    for ch in text:
        if ch != ' ':
            for gx, gy, shadow in glyph_pixels(ch):
                i = 4 * ((y + gy) * w + x + gx)
                canvas[i:i + 4] = bytes((0, 0, 0, 255) if shadow else color + (255,))
        x += SPACE + 1 if ch == ' ' else GW + 1


def chunk(kind, data):
    return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data))


def png(w, h, rgba):
    """A plain RGBA PNG, for the files read with Image.createImage."""
    rows = b''.join(b'\0' + bytes(rgba[4 * w * y:4 * w * (y + 1)]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def picture(w, h, fill, text=(), color=(255, 255, 255)):
    """A w x h block of one colour (None = transparent) with lines of text centred on it."""
    c = bytearray((fill + (255,) if fill else (0, 0, 0, 0)) * (w * h))
    y = (h - len(text) * LINE) // 2
    for line in text:
        render(c, w, line, (w - len(line) * (GW + 1)) // 2, y, color)
        y += LINE
    return c


def font():
    chars = sorted(GLYPHS) + [c.lower() for c in sorted(GLYPHS) if c.isalpha()]
    shapes = sorted(GLYPHS)
    per_row = 256 // GW
    sheet = picture(per_row * GW, GH * ((len(shapes) + per_row - 1) // per_row), None)
    where = {}
    for n, ch in enumerate(shapes):
        where[ch] = ((n % per_row) * GW, (n // per_row) * GH)
        render(sheet, per_row * GW, ch, where[ch][0], where[ch][1], (255, 255, 255))
    data = be('bbbh', LINE, BASE, SPACE, len(chars))
    for ch in chars:
        x, y = where[ch.upper()]
        data += be('HbbBBb', ord(ch), GW, GH, x, y, BASE)
    write('fn0', data)
    write('fn0.png', png(per_row * GW, len(sheet) // 4 // (per_row * GW), sheet))
    return set(chars) | {' '}


# ---- texts -----------------------------------------------------------------------------------
WORDS = {  # real words only where a screen must be told apart
    70: 'More games', 85: 'Language', 92: 'Empty', 103: 'Sound?', 104: 'Yes', 105: 'No', 106: 'New game',
    107: 'Continue', 108: 'High scores', 109: 'Sound', 404: 'Controls', 405: 'About', 406: 'Exit', 400: 'Back',
    407: 'On', 408: 'Off', 409: 'Overwrite saved game?', 401: 'Pick language',
    81: 'About this game', 78: 'A small phone game.', 83: 'Version', 82: 'Made by the team.',
    79: 'Thanks for playing!', 80: 'Press Back.', 74: 'Character', 23: 'Time', 90: 'Total',
    25: 'Back', 27: 'Select', 36: 'Up right', 37: 'Down left', 38: 'Up left', 39: 'Down right', 40: 'Right',
    41: 'Up', 42: 'Down', 43: 'Left', 30: 'Star', 54: '#', 32: 'Arrow up', 33: 'Arrow down', 34: 'Arrow left',
    35: 'Arrow right', 28: 'Left soft', 26: 'Right soft', 31: 'Fire',
}
for k in range(10):  # key labels 44..53 = keys 1..9, 0 (keyNames)
    WORDS[44 + k] = str((k + 1) % 10)
MENU_IDS = (70, 85, 92, 103, 104, 105, 106, 107, 108, 109, 400, 401, 404, 405, 406, 407, 408, 409)
NAMES = ('Anna', 'Ben', 'Cleo', 'Dan', 'Eve', 'Finn', 'Gus', 'Hana')
for k, n in enumerate(NAMES):  # the actors' name texts (/ob type 1 stat 0)
    WORDS[420 + k] = n
for r in range(5):
    WORDS[460 + r] = 'Door to room %d' % ((r + 1) % 5)
    WORDS[480 + r] = 'Desk %d' % r
    WORDS[500 + r] = 'Room %d' % r
WORDS[470], WORDS[471], WORDS[472], WORDS[473] = 'Gauge', 'Hands', 'Launcher', 'Moles'
WORDS[300] = 'Use the desk.'


def text(lang, i):
    s = WORDS.get(i, 't%d' % i)
    return '2-' + s if lang == 1 and i in MENU_IDS else s


def pack(lang):
    """/PACK<lang>: 8 page offsets, then pages of (firstId, count, strings). Page 7 = ids 0..94
    (read first, holds the about parts), page 0 = 96..586, pages 1..6 empty. Id 95 is the about
    text the code writes itself."""
    pages = [(96, range(96, 587))] + [(0, ())] * 6 + [(0, range(0, 95))]
    bodies = [be('hh', first, len(ids)) + b''.join(utf(text(lang, i)) for i in ids) for first, ids in pages]
    data, start = b'', 16
    for p, body in enumerate(bodies):
        data += be('h', start - (2 * p + 2))
        start += len(body)
    write('PACK%d' % lang, data + b''.join(bodies))
    return [text(lang, i) for first, ids in pages for i in ids]


def texts(charset):
    names = ['English', 'Second']
    write('I', be('b', len(names)) + b''.join(utf(n) for n in names))
    used = set(''.join(pack(0) + pack(1) + names)) | set('0123456789:AMP%HV.')
    missing = used - charset
    assert not missing, missing


# ---- palettes and indexed images (the game assembles the PNG itself) -------------------------
COLORS = [(0, 0, 0), (0, 0, 0), (255, 255, 255), (220, 40, 40), (40, 180, 60), (50, 80, 220), (250, 220, 40),
          (128, 128, 128), (240, 140, 30), (40, 200, 220), (200, 60, 200), (140, 90, 40),
          (200, 180, 130), (150, 180, 220), (220, 160, 170), (160, 210, 150), (190, 170, 220), (100, 90, 80)]
BLACK, WHITE, RED, GREEN, BLUE, YELLOW, GREY, ORANGE, CYAN, MAGENTA, BROWN = range(1, 12)
FLOORS, WALL = (12, 13, 14, 15, 16), 17   # index 0 is always transparent; GREY is the recolour base
SLOTS = [GREY, RED, GREEN, BLUE, YELLOW, ORANGE, CYAN, MAGENTA, BROWN, WHITE]


def palettes():
    """/pa: u8 N; N x (s16 len; PLTE data + CRC of "PLTE"+data). /st: u8 S; S x (u8 slots, u8
    slotLen, slots): slot 0 is the base colour list, slot j replaces it. 17 streams of 10 slots of one
    colour (grey -> slot colour) cover every literal palette id (16:0-4, 15:0-3, 8, 6, 1, 0)."""
    plte = b''.join(bytes(c) for c in COLORS)
    write('pa', be('B', 1) + be('h', len(plte) + 4) + plte + be('I', zlib.crc32(b'PLTE' + plte)))
    stream = be('BB', len(SLOTS), 3) + b''.join(bytes(COLORS[c]) for c in SLOTS)
    write('st', be('B', 17) + stream * 17)


def image(w, h, color, shape='block'):
    """One /im entry: w, h, palette page, 0, w*h indices, Adler-32 of the filtered rows, CRC-32 of
    "IDAT" + the stored zlib stream (the game copies both checksums as they are)."""
    px = bytearray(w * h)
    for y in range(h):
        for x in range(w):
            if shape == 'block':
                on = True
            elif shape == 'diamond':
                on = abs(2 * x + 1 - w) * h + abs(2 * y + 1 - h) * w <= w * h
            elif shape == 'left':
                on = abs(2 * y + 1 - h) <= (2 * x + 1) * h // w
            elif shape == 'right':
                on = abs(2 * y + 1 - h) <= (2 * (w - x) - 1) * h // w
            elif shape == 'up':
                on = abs(2 * x + 1 - w) <= (2 * y + 1) * w // h
            elif shape == 'down':
                on = abs(2 * x + 1 - w) <= (2 * (h - y) - 1) * w // h
            else:  # 'frame'
                on = x in (0, w - 1) or y in (0, h - 1)
            px[y * w + x] = color if on else 0
    rows = b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))
    adler = zlib.adler32(rows)
    z = b'\x78\xda\x01' + struct.pack('<HH', len(rows), len(rows) ^ 0xFFFF) + rows + be('I', adler)
    return be('BBBB', w, h, 0, 0) + bytes(px) + be('II', adler, zlib.crc32(b'IDAT' + z))


def imfile(n):
    """Resource names of image id n (and frame file with prefix an): 0 -> im0, 1..9 -> im05, else im17."""
    return '%02d' % n if 0 < n < 10 else str(n)


def images(n, entries):
    """/im<n>: u8 count; count x s16 absolute offset of the entry; entries as s16 len + bytes."""
    head = 1 + 2 * len(entries)
    offs, body = [], b''
    for e in entries:
        offs.append(head + len(body))
        body += be('h', len(e)) + e
    write('im' + imfile(n), be('B', len(entries)) + b''.join(be('h', o) for o in offs) + body)


def anim(n, imgs, tracks, extras=(), dur=10):
    """Animation n: /im<n> holds imgs then extras (w, h, colour, shape); /an<n> its frames:
    u8 imageCount; u8 C; C cards (u8 len; tag, then (page, 0) per image slot); u8 T; T tracks
    (u8 F; s8 x, s8 y, u8 w, u8 h; u8 L, L card bytes; F frames: u8 duration, L x (image, dx, dy)).
    Card 0 holds imgs (always loaded); card j holds extras[j-1] and shows only when listed (addCard).
    tracks: (image index or 255, dx, dy) each, one frame; dx, dy place the layer and the bounds."""
    images(n, [image(*i) for i in list(imgs) + list(extras)])
    k = len(imgs)
    cards = [bytes([0]) + b''.join(bytes([p, 0]) for p in range(k))]
    cards += [bytes([0, k + j, 0]) for j in range(len(extras))]
    data = be('BB', k + len(extras), len(cards)) + b''.join(be('B', len(c)) + c for c in cards)
    data += be('B', len(tracks))
    for img, dx, dy in tracks:
        w, h = (imgs[img][0], imgs[img][1]) if img != 255 else (16, 16)
        layers = [(img, dx, dy)] + [(k + j, -e[0] // 2, dy - e[1]) for j, e in enumerate(extras)]
        data += be('BbbBB', 1, dx, dy, w, h) + be('B', len(layers)) + bytes(range(len(layers)))
        data += be('B', dur) + b''.join(be('Bbb', i, x, y) for i, x, y in layers)
    write('an' + imfile(n), data)


def centred(imgs, count):
    """count tracks cycling through imgs, each centred on the draw point."""
    return [(t % len(imgs), -imgs[t % len(imgs)][0] // 2, -imgs[t % len(imgs)][1] // 2) for t in range(count)]


def colours(w, h, count, shape='block'):
    return [(w, h, SLOTS[1 + i % 9], shape) for i in range(count)]


def animations():
    # menus and HUD (ids 17-30, 16 the title card); ids 1-4 are the room pieces
    anim(17, [], [(255, -8, -40)] * 4, extras=colours(10, 10, 12))            # HUD flash icons (cards 1..12)
    p = colours(24, 24, 12)
    anim(18, p, centred(p, 12))                                                 # portraits / hammer
    s = [(12, 12, YELLOW, 'block')] * 4
    anim(19, s, [(0, -12, -12), (1, 0, -12), (2, 0, -12), (3, -12, -12)])       # soft-key icons
    w = colours(16, 16, 12)
    anim(20, w, centred(w, 12), extras=colours(10, 10, 4))                      # wheel icon, cards 1..4 per character
    c = colours(24, 24, 6)
    anim(21, c, centred(c, 8))                                                  # shifumi hands
    a = [(6, 9, YELLOW, 'left'), (6, 9, YELLOW, 'right'), (9, 6, YELLOW, 'up'), (9, 6, YELLOW, 'down'),
         (10, 10, WHITE, 'frame'), (4, 14, GREY, 'block'), (4, 14, GREY, 'block'), (8, 8, YELLOW, 'right')]
    anim(22, a, [(i, -a[i][0] // 2, -a[i][1] // 2) for i in range(5)] + [(5, 0, 0), (6, -3, 0), (7, -4, -4)])
    o = [(8, 8, YELLOW, 'block')] * 4
    anim(23, o, [(0, 0, 0), (1, -8, 0), (2, 0, -8), (3, -8, -8)])                # screen corners
    ws = colours(20, 20, 4)
    anim(24, ws, centred(ws, 4))                                                # wheel slots
    anim(25, [(8, 4, YELLOW, 'block')], [(0, -4, -34)] * 4)                     # selection cursor
    e = colours(16, 16, 2)
    anim(26, e, centred(e, 4))                                                  # effect
    anim(27, [(20, 20, BROWN, 'block')], centred([(20, 20)], 4))                # mole
    cl = colours(24, 24, 8, 'frame')
    anim(28, cl, centred(cl, 10))                                               # mole cell: kinds 0..9
    anim(29, [(4, 20, RED, 'block')], [(0, -2, -20)] * 4)                       # needle
    anim(30, [(40, 40, GREY, 'frame')], centred([(40, 40)], 4))                 # dial
    t = colours(16, 16, 2)
    anim(16, t, centred(t, 4))                                                  # title card icon
    # room pieces, 40 tracks each (script frame codes go up to 34); GREY is recoloured per actor
    anim(1, [(12, 24, GREY, 'block')], [(0, -6, -24)] * 40)                     # actor
    anim(2, [(16, 28, BROWN, 'block')], [(0, -8, -28)] * 40)                    # door
    anim(3, [(10, 10, GREEN, 'block')], [(0, -5, -10)] * 40)                    # desk (stat object)
    anim(4, [(12, 12, MAGENTA, 'block')], [(0, -6, -12)] * 40)                  # mini-game object / decor
    # single images read by entry: /im98 0 (HUD panel, recoloured), /im99 0 (gauge back), 1 (cursor)
    images(98, [image(40, 16, GREY, 'frame')])
    images(99, [image(100, 60, GREY, 'frame'), image(8, 8, RED, 'block')])


# ---- rooms ------------------------------------------------------------------------------------
ROOMS, SIZE = 5, 10   # 10 x 10 at most (findPath); the cut-scenes use cells up to 8


def tiles():
    """/im0: floor diamonds (one colour per room) and a wall. /te: s8 0, u8 count, per tile u8 page,
    u8 transform, s8 0 (no palette pairs), s16 0. /ts<r>: s8 0, u8 1 definition: top tile r, no walls,
    no extras."""
    images(0, [image(24, 12, FLOORS[r], 'diamond') for r in range(ROOMS)] + [image(24, 11, WALL, 'block')])
    write('te', be('bB', 0, ROOMS + 1) + b''.join(be('BBbh', t, 0, 0, 0) for t in range(ROOMS + 1)))
    for r in range(ROOMS):
        write('ts%d' % r, be('bB', 0, 1) + be('BBBB', r, 0, 0, 0))


def piece(t, sub, x, y):
    return be('hbb', t << 8 | sub, x, y)


def rooms():
    """/ma<r>: s8 0, s8 H, s8 W, 3 colour bytes, H*W x (u8 definition, u8 height), u8 R records
    (s16 type<<8|subtype, s8 x, s8 y), u8 0. Room r: a door to room r+1 (mod 5), entry spots for
    'came from r-1' and 'new day' (-1), two seats, a desk; room 0 holds the launcher (1,4) and the moles (1,6)."""
    for r in range(ROOMS):
        recs = [piece(2, r, 9, 4), piece(5, (r - 1) % ROOMS, 7, 4), piece(5, 5, 1, 1),
                piece(5, 6, 2, 8), piece(5, 7, 7, 8), piece(4, r, 4, 2), piece(0, 0, 0, 9)]
        if r == 0:
            recs += [piece(3, 2, 1, 4), piece(3, 3, 1, 6)]
        data = be('bbb', 0, SIZE, SIZE) + bytes((16, 24, 40)) + b'\0\0' * (SIZE * SIZE)
        write('ma%d' % r, data + be('B', len(recs)) + b''.join(recs) + be('B', 0))


def row(shape, shorts):
    return be('hh', len(shape), len(shorts)) + be('%db' % len(shape), *shape) + be('%dh' % len(shorts), *shorts)


def objects():
    """/ob: u8 6 groups (piece types 0..5); per group u8 rows; per row s16 byteCount, s16 shortCount,
    the shape bytes [animId, L lists (len, cards), V, (stream, slot) pairs] and the type's shorts."""
    plain = lambda a: [a, 1, 0, 0]
    groups = [
        [row(plain(4), [0])],                                                    # 0 decor
        [row([1, 4, 0, 0, 0, 0, 1, 1, 1 + k], [420 + k, 430 + k, 440 + k, 450 + k, sx, 0])
         for k, sx in enumerate((0, 2, 3, 4, 5, 6, 1, 7))],                      # 1 actors: characterIndex 0..3 for 0,6,1,2
        [row(plain(2), [0, 120, 0, 0, (r + 1) % ROOMS, 460 + r]) for r in range(ROOMS)],  # 2 doors: 2 hours
        [row(plain(4), [0, 0, 0, 0, m, 470 + m]) for m in range(4)],             # 3 mini-game objects
        [row(plain(3), [0, 120, 0, 0, 480 + min(s, 4), 5, 0, 0, 0, 0]) for s in range(24)],  # 4 desks: +5, 2 h
        [row([-1], [0, s]) for s in range(ROOMS)] + [row([-1], [0, -1])]         # 5 entries (came from s / -1)
        + [row([-1], [1, 0]), row([-1], [1, 1])],                                #   and seats of kind 0, 1
    ]
    write('ob', be('B', len(groups)) + b''.join(be('B', len(g)) + b''.join(g) for g in groups))


def stages():
    """/sc: u8 N, N x s32 offset (from the end of this table), one entry per character k: two wheel
    rows of four options (columns 0-3 and 4-7, icon = column; columns 0, 1, 4, 5 unlocked by the
    start script), 13 colours (0 and 3: title card, 7+3i..9+3i: stat line i's bar), two stat lines
    (labels 520, 521) and the actors' record (rating 50), difficulty 0, thresholds 0, ratings 50;
    two stages of one mission each. Stage 0 (text 300+k, failure message 310 after 600 minutes, 60
    for k 3): k 0 uses desks of room 0 twice, k 1 raises anyone's rating to 55 on the wheel, k 2 scores
    1 at the launcher, k 3 scores 5 at the moles; success plays cut-scene k+1, then a new day opens
    with the journal (text 305). Stage 1 (text 304):
    stat line 0 reaches 35 (one more desk); success shows message 142/128."""
    rows = [(510, [(0, 511, 0, 512), (1, 513, 1, 64), (2, 514, 2, 64), (3, 515, 3, 64)]),
            (516, [(4, 517, 4, 518), (5, 519, 5, 64), (6, 514, 6, 64), (7, 515, 7, 64)])]
    wheel = be('B', len(rows)) + b''.join(be('hbH', label, 0, len(opts)) + b''.join(be('bhbh', *o) for o in opts)
                                         for label, opts in rows)
    colours = [0x202040, 0, 0, 0x103060, 0, 0, 0, 0xFFFFFF, 0x30C040, 0x206020, 0xFFFFFF, 0x3070E0, 0x203080]
    wheel += be('B', len(colours)) + be('%di' % len(colours), *colours)
    wheel += be('B', 2) + be('hhhh', 520, 0, 100, 20) + be('hhhh', 521, 0, 100, 50) + be('hhhh', 0, 0, 100, 50)
    wheel += bytes(8 * 8) + be('8h', *[0] * 8) + be('8h', *[50] * 8)
    goals = [[0x0501, 4 << 8 | 0, 2], [0x0301, 55, 0x0100], [0x0602, 1], [0x0603, 5]]
    entries = []
    for k, goal in enumerate(goals):
        first = [[0x0400, 0x0401, 0x0600, 0x0601, 0x0604, 0x0605], [0x0300 | k + 1, 0x0209, 305], goal,
                 [0x0900, 60 if k == 3 else 600], [300 + k]]
        second = [[0x0400], [0x0109, 142, 128], [0x0100, 35, 0x0100], [0x0900, 600], [304]]
        entries.append(wheel + be('B', 2) + b''.join(be('Bh', 1, 310) + b''.join(
            be('B', len(s)) + be('%dh' % len(s), *s) for s in scripts) for scripts in (first, second)))
    offs = [sum(len(e) for e in entries[:i]) for i in range(len(entries))]
    write('sc', be('B', len(entries)) + b''.join(be('i', o) for o in offs) + b''.join(entries))


WORDS[402], WORDS[403] = 'Resume', 'Main menu'


def ingame_menu():
    """me1, the in-game menu (openGameMenu), laid out as me0: one screen, back -2 (resume), a list
    of Resume (target -2: loadStateAndResume) and Main menu (target -1, action 3: quitToMainMenu)."""
    write('me1', be('h', 1) + be('hh', -2, 1) + be('hh', 1, 6) + be('6h', 402, -2, -1, 403, -1, 3))


# ---- menus, link, pictures, music ----------------------------------------------------------------
def menus():
    """me0: s16 screens; per screen s16 back, s16 rows; per row s16 kind, s16 n, n x s16 (menus-data.md)."""
    fill = [(-1, [(0, [106])])]
    s = {0: (0, [(0, [103]), (4, [104, 1, 1, 105, 1, 2])]),
         1: (1, [(1, [106, 2, -1, 107, 3, -1, 108, 5, -1, 109, 7, -1, 404, 9, -1, 405, 10, -1, 406, 1, 0,
                      85, 11, -1, 70, 1, 4])]),
         2: (-1, [(5, [])]), 3: (-1, [(0, [107]), (8, [])]), 5: (-1, [(0, [108]), (6, [])]),
         7: (-1, [(0, [109]), (4, [407, -1, 1, 408, -1, 2])]), 9: (-1, [(0, [404]), (7, [])]),
         10: (-1, [(0, [405]), (2, [95])]), 11: (-1, [(0, [401]), (3, [])]), 29: (-1, [(0, [106]), (9, [409])])}
    data = be('h', 30)
    for i in range(30):
        back, rows = s.get(i, fill[0])
        data += be('hh', back, len(rows)) + b''.join(be('hh', k, len(v)) + be('%dh' % len(v), *v) for k, v in rows)
    write('me0', data)
    write('gmg', b't::http://localhost/')


def pictures():
    for name, w, h, fill, words in (('VIVENDI_LOGO.png', 120, 40, (30, 30, 120), ['PUBLISHER']),
                                    ('SPLASH.png', 140, 100, (16, 57, 99), ['SPLASH']),
                                    ('GAME_LOGO.png', 160, 60, (200, 60, 40), ['GAME LOGO']),
                                    ('AGENDA_BASE.png', 50, 50, (230, 220, 190), []),
                                    ('AGENDA_PINCE.PNG', 29, 18, (120, 120, 120), [])):
        write(name, png(w, h, picture(w, h, fill, words)))
    c = picture(64, 64, (40, 40, 40), ['LOADING'])   # transparent window shows the rising fill
    for y in range(40, 56):
        for x in range(8, 56):
            c[4 * (64 * y + x) + 3] = 0
    write('LOADING_POULPE.png', png(64, 64, c))


MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')


def music():
    for name in ('Main_game_theme', 'Mini_games', 'Victory_jingle', 'Defeat_jingle', 'High_score', 'SFX_phone_ring',
                 'Office_entrance', 'Boss_room', 'Maketing_room', 'Network_room', 'Trainee_room'):
        write(name + '.MID', MIDI)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    texts(font())
    palettes()
    animations()
    menus()
    pictures()
    music()
    tiles()
    rooms()
    objects()
    ingame_menu()
    stages()
