#!/usr/bin/env python3
"""Writes the placeholder resource packs /1 .. /8 and /TEXT to src/main/resources.

Every pack is `u16 count; u32 offset[count+1]` (relative to the end of the table), then the
entries; all numbers big-endian. The art is blank: every module, glyph and image is one plain
colour; every sound is silence. Run: python3 tools/makepacks.py (standard library only).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(*v): return struct.pack('>%dB' % len(v), *v)
def s8(*v): return struct.pack('>%db' % len(v), *v)
def u16(*v): return struct.pack('>%dH' % len(v), *v)
def s16(*v): return struct.pack('>%dh' % len(v), *v)
def rgb(*v): return b''.join(struct.pack('>I', c)[1:] for c in v)   # readInt: 3 bytes R, G, B


def pack(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return u16(len(entries)) + struct.pack('>%dI' % len(offsets), *offsets) + b''.join(entries)


def png(w, h, colour):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + rgb(colour) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# ---- sprites (Clock.loadData) -------------------------------------------------------------
COLOURS = [0xFFFFFF, 0xE03030, 0x30A030, 0x3050E0, 0xE0C020, 0x20C0C0, 0xC040C0, 0xE08020,
           0x808080, 0x603010]


def sprite(modules, frames, anims, npal=1, ncol=None, sheet=False):
    """modules: (srcX, srcY, w, h); module m is colour m % ncol + 1 of each palette. frames: lists
    of (module, x, y); anims: lists of frame numbers. sheet=True: no pixels (cut from a PNG)."""
    b = u16(len(modules)) + b''.join(u16(*m) for m in modules)
    b += u16(len(frames)) + b''.join(u8(len(f)) + b''.join(u8(m) + s16(x, y) + u8(0) for m, x, y in f)
                                     for f in frames)
    b += u16(len(anims)) + b''.join(u8(len(a)) + b''.join(u16(f) + s16(0, 0) + u8(0, 1) for f in a)
                                    for a in anims)
    if sheet:
        return b + u8(0)
    ncol = ncol or len(modules)
    b += u8(npal) + u16(ncol + 1)             # colour 0 is transparent
    for p in range(npal):
        b += struct.pack('>%dI' % (ncol + 1), 0, *(0xFF000000 | COLOURS[(c + p) % len(COLOURS)]
                                                   for c in range(ncol)))
    return b + b''.join(bytes([m % ncol + 1]) * (w * h) for m, (_, _, w, h) in enumerate(modules))


def at(w, h, anchor):
    """Offset of a w x h module from the frame's anchor: top-left, centre or bottom-centre."""
    return {'tl': (0, 0), 'c': (-(w // 2), -(h // 2)), 'bc': (-(w // 2), -h)}[anchor]


def simple(w, h, nframes, nanims=1, aframes=1, npal=1, anchor='tl'):
    """One w x h module; every frame shows it; anim a cycles through `aframes` frames."""
    x, y = at(w, h, anchor)
    return sprite([(0, 0, w, h)], [[(0, x, y)]] * nframes,
                  [[(a + k) % nframes for k in range(aframes)] for a in range(nanims)], npal)


def sheet_sprite(w, h, n, nanims, aframes):
    """n modules side by side in a PNG sheet (n*w x h), frame i = module i centred."""
    return sprite([(i * w, 0, w, h) for i in range(n)], [[(i, -(w // 2), -(h // 2))] for i in range(n)],
                  [[k % n for k in range(aframes)] for _ in range(nanims)], sheet=True)


def ui_sprite():
    """Slot 23: frame 5 a 176x220 border, 12 the progress bar, 31 the logo, 32 the IGP marker,
    anim 2 the arrows, anim 4 the logo animation; 56 modules (the race frees images[0][33..55])."""
    mods = [(0, 0, 176, 2), (0, 0, 2, 216), (0, 0, 136, 8), (0, 0, 8, 8), (0, 0, 48, 48), (0, 0, 8, 8)]
    mods += [(0, 0, 2, 2)] * (56 - len(mods))
    frames = [[(3, -4, 0)]] * 33
    frames[5] = [(0, 0, 0), (0, 0, 218), (1, 0, 2), (1, 174, 2)]
    frames[12] = [(2, 0, 0)]
    frames[31] = [(4, -24, -24)]
    frames[32] = [(5, 0, 0)]
    anims = [[0], [0], [0, 0, 0, 0], [0], [31] * 8]
    return sprite(mods, frames, anims)


def font(w, h, npal):
    """Glyph j = module j; frames 0..9 = the digits (glyphs 0..9)."""
    return sprite([(0, 0, w, h)] * len(GLYPHS), [[(d, 0, 0)] for d in range(10)], [[0]], npal, ncol=1)


GLYPHS = [ord(c) for c in '0123456789'] + [c for c in range(33, 127) if not 48 <= c <= 57]


def glyph_table(spacing, height, space, line_spacing):
    """loadFonts: glyphCount, maxChar, charSpacing, charHeight, spaceWidth, lineSpacing, codes."""
    return u16(len(GLYPHS), 126, spacing, height, space, line_spacing, *GLYPHS)


def sprites6():
    small = simple(8, 8, 1)
    s = [small] * 28
    s[0] = simple(8, 8, 4, nanims=30, aframes=4, anchor='bc')        # effects: anims 0..29
    s[1] = simple(24, 6, 21, anchor='bc')                             # marker: frames 10 +- steering
    s[2] = sheet_sprite(8, 8, 10, 5, 18)                              # /7 #15: anims 0..4, 18 aframes
    s[3] = sheet_sprite(4, 8, 10, 5, 10)                              # /7 #16: anims 0..4, 10 aframes
    s[4] = simple(32, 40, 100, npal=7, anchor='bc')                   # bike: frames 0..99, 7 colours
    s[5] = simple(36, 24, 75, npal=7, anchor='bc')                    # fallen bike: frames 0..74
    s[6] = simple(16, 8, 6, anchor='bc')                              # frames 0 and 5
    s[7] = simple(8, 8, 22, nanims=14, aframes=2, anchor='bc')        # wheels: anims 0..13, frames 11, 21
    s[9] = simple(360, 24, 1, npal=2)                                 # horizon (horizonSpriteSlot), 360 wide
    s[10] = simple(176, 20, 1)                                        # HUD panel at 0,0
    s[11] = simple(8, 8, 4, nanims=4, aframes=2)
    s[12] = sprite([(0, 0, 12, 12)] * 2, [[(0, 2, 206)], [(1, 0, 0)], [(1, 162, 206)]],
                   [[0, 0, 0, 0]])                                    # soft-key icons, anim 0
    s[22] = sprite([(0, 0, 30, 12)] * 7, [[(i, -15, 0)] for i in range(7)], [[0]])  # start lights
    s[23] = ui_sprite()
    s[24] = simple(60, 64, 14, npal=10)                               # bike picture, 10 colours
    s[25] = simple(30, 30, 14, npal=2)
    s[26] = simple(20, 20, 14, npal=2)
    s[27] = simple(60, 40, 9)                                         # track portraits 0..8
    return s


# ---- images (/7, loadImage) ---------------------------------------------------------------
def images7():
    size = {0: (6, 24), 1: (6, 24),           # sky A/B: tiled step x band height (see README)
            2: (64, 16), 3: (64, 16),         # road textures (read as 64x16)
            15: (80, 8), 16: (40, 8),         # sheets of sprites 2 and 3
            18: (88, 18), 20: (80, 18),       # button half, panel half (drawn with a mirror copy)
            21: (176, 220), 22: (176, 64),    # title background, logo
            23: (6, 24), 24: (176, 24), 25: (176, 16),  # right-edge tile, banner, top bar
            36: (176, 178), 37: (176, 14),    # panel, bottom bar
            38: (48, 64), 39: (48, 64), 41: (48, 64), 42: (48, 64),  # trophies, "lost" panel
            40: (144, 96)}                    # 3x3 grid of bike pictures
    size.update((i, (96, 120)) for i in range(26, 35))   # track portraits
    return [png(*size.get(i, (8, 8)), COLOURS[i % len(COLOURS)]) for i in range(43)]


# ---- /2 bike records (loadCarRatios, loadBikeData) -------------------------------------
def bike(c):
    cap = 180 + 5 * (c // 2)                                          # km/h
    gears = [50, 90, 130, 170, cap + 15]                              # km/h, strictly increasing
    dims = [10] * 15                                                  # d0..d2, d4..d15
    dims[8], dims[14] = 60, 30                                        # d9 half width, d15 length/10
    return (u8(55 + 5 * (c // 2), 85 - 4 * (c // 2), 70 + 5 * (c % 3))  # stat bars, percent
            + u8(12, 0)                    # rating = /6 slot drawn in state 36; pad byte
            + u16(10, 160 + 8 * (c // 2))  # baseForce (drag), power (8 fraction bits)
            + u8(0, 0) + u16(cap) + u8(len(gears)) + u16(*gears) + u8(*dims) + u8(0) * 11)


# ---- /3 tracks (loadTrackCurve, loadTrack2) -----------------------------------------------
N_SEG = 40           # segments of 1024 units: a lap takes about 12 s at full speed (about 3.3 segments
                     # a second), so a 3-lap race from the grid lasts well under a minute
SLOTS = [0, 1, 6, 10, 22]   # /6 slots the race load dereferences (loaded through spritesToLoad)
HORIZON = 9          # /6 slot of the horizon sprite (horizonSpriteSlot)
ANGLE_UNITS = 2048   # GameBase angle units per full circle


def track(t):
    curve = [0] * N_SEG
    for start, c in ((8, 1), (24, -1)):   # a gentle S: a rider who does not steer stays on the road
        for s in range(start + t % 3, start + t % 3 + 5):
            curve[s] = c
    b = b''.join(u16(k * ANGLE_UNITS // 36) + s8(40, 0) for k in range(36))   # outline ring
    b += u8(0) + rgb(0x6090E0, 0x607080, 0x90A0B0, 0xA0B0C0, 0x909090, 0x506070, 0x405060)
    b += s16(6000)                          # fog start (must not be 10240)
    b += u8(2, 3, 0)                        # road textures /7 #2/#3 (64x16), unused byte
    b += s16(50, 0, 2000, 1000, 0)          # texDiv, startCell (!=50), endCell (!=1040), road half width
    b += rgb(0xFFFFFF, 0xC0C0C0) + u8(0x30) # speed-line colours; lane byte: 3 lanes
    b += rgb(0x308030, 0x3050E0, 0xA0A0A0, 0x808080, 0x909090, 0x707070, 0x404040)
    b += s16(200, 20, 100, 256)             # wall height, wall widening, tunnel height, tunnel sides
    b += rgb(0, 0, 0x505050, 0x505050)
    b += u8(0) + s16(100) + u8(128, 64, 192)            # no branches; pillar offset and shades
    b += u8(1) + rgb(0x808080) + s16(100, 500)          # one pillar type
    b += s16(0)                                         # no scenery kinds
    b += u8(len(SLOTS), *SLOTS)
    b += s16(0)                                         # no shapes
    b += s16(1) + s16(50) + u8(3) + rgb(0xFFFFFF, 0xE03030)   # one border type
    b += u8(0)                                          # no motions
    b += u8(1) + rgb(0x505050, 0x585858) + u8(0, 0)     # one road colour pair
    b += s16(0)                                         # no placed sprites
    b += s16(N_SEG) + u8(2, 0, 1) + s16(-24)            # 2 cells per segment; sky /7 #0/#1; sky y
    b += b''.join(s16(((c & 31) << 10) | (3 if t == 2 else 0)) for c in curve)   # curve, pitch 0; track 2 fenced on both edges
    b += u8(0) * N_SEG + s16(0) * N_SEG + s16(0) * (2 * N_SEG)   # colour index, surface/slice nibbles, cells
    b += s16(1200, 1200) * N_SEG                        # walls at -1200/+1200 (used only if flagged)
    b += u8(0) * (3 * N_SEG)
    b += s16(2) + s16(0) + u8(1, 0) + s16(N_SEG // 2) + u8(1, 0)   # two sections, lane 1
    b += s16(0) * 6 + u8(0) + u8(HORIZON, 0) + s16(0)   # horizon: slot, frame 0, y offset 0
    return b


# ---- /5 sounds ----------------------------------------------------------------------------
WAV_IDS = 7          # ids below this are WAV: GameScreen.playSoundLoop plays ids below 7 as WAV, the rest as MIDI


def wav(samples=400):
    """PCM 8 kHz, 8-bit mono, silence."""
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


# ---- /TEXT --------------------------------------------------------------------------------
def numbered(first, label, count):
    return {first + k: '%s %d' % (label, k + 1) for k in range(count)}


MENUS = {0: 'Single race', 1: 'Championship', 2: 'Practice', 3: 'Options', 4: 'Help', 5: 'About',
         6: 'Exit', 21: 'Speed', 22: 'Acceleration', 23: 'Handling', 24: 'Choose track',
         25: 'Next track', 35: 'Locked', 60: 'Standings', 61: 'Qualifying', 62: 'Race',
         67: 'Enable sound?', 68: 'No', 69: 'Yes', 70: 'Press any key', 72: 'Quit the game?',
         73: 'Keys', 74: 'Select', 75: 'Back', 76: 'Left/Right: steer', 77: 'Sound: ',
         78: 'Reset all progress?', 79: 'Yes', 80: 'No', 81: 'Reset progress', 83: 'Easy',
         84: 'Normal', 85: 'Hard', 86: 'On', 87: 'Off', 92: 'Choose rider', 93: 'How to play',
         94: 'Down: brake', 97: 'More games', 99: 'Best lap', 100: 'Venue', 101: 'Difficulty',
         102: 'Grid position', 103: 'Rider', 104: 'Pos', 105: 'Pts', 115: 'Controls',
         116: 'Main menu', 128: 'st', 129: 'nd', 130: 'rd', 131: 'th', 132: 'Vibration:',
         134: 'Motorbike racing\nVersion x.x.x\n\nPlaceholder data:\nblank art and sound.',
         135: 'Packs made by\ntools/makepacks.py'}
MENUS.update(numbered(7, 'Rider', 14))
MENUS.update(numbered(26, 'Track', 9))
MENUS.update(zip([119, 120, 125, 122, 127, 123, 126, 124, 121], ('Venue %d' % (t + 1) for t in range(9))))

RACE = {3: 'Resume', 4: 'Controls', 5: 'Sound: ', 7: 'Restart', 8: 'Main menu', 9: 'Exit game',
        10: 'Off', 14: 'On', 15: 'Are you sure?', 16: 'No', 17: 'Yes', 21: 'Finish', 24: 'Lap',
        25: 'Total', 26: 'Pos', 28: 'Lap', 38: 'Race again?', 53: 'Best lap!',
        54: 'New track unlocked', 55: 'All unlocked!',
        56: 'Left/Right: steer\nDown: brake\nLeft soft key: pause', 57: 'New rider unlocked:',
        58: 'Get ready', 60: 'st', 61: 'nd', 62: 'rd', 63: 'th', 64: 'Final lap', 65: 'Race over',
        66: 'Rider', 67: 'Pos', 68: 'Results', 69: 'Pts', 70: 'Press any key', 71: 'st',
        72: 'nd', 73: 'rd', 74: 'th', 75: 'Season complete', 76: 'Try again', 83: 'km/h',
        89: 'Vibration: '}
RACE.update(numbered(29, 'Track', 9))
RACE.update(numbered(39, 'Rider', 14))

LOADING = {4: 'Loading...'}


def table(strings, n=136):
    """DataOutputStream.writeUTF strings; ids no screen draws from this table are empty."""
    return u16(n) + b''.join(u16(len(s)) + s.encode('ascii') for s in (strings.get(i, '') for i in range(n)))


def main():
    packs = {
        '1': [b'', b''],
        '2': [bike(c) for c in range(14)],
        '3': [track(t) for t in range(9)],
        '4': [glyph_table(1, 9, 4, 2), glyph_table(1, 7, 3, 2), b'', font(6, 9, 2), font(5, 7, 3)],
        '5': [wav() if i < WAV_IDS else MIDI for i in range(25)],
        '6': sprites6(),
        '7': images7(),
        '8': [simple(16, 16, 1, anchor='bc')] * 33,
        'TEXT': [table(MENUS), table(RACE), table(LOADING)],
    }
    os.makedirs(OUT, exist_ok=True)
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))
    with open(os.path.join(OUT, 'icon.png'), 'wb') as f:   # the MIDlet-1 icon
        f.write(png(16, 16, 0xC03020))


if __name__ == '__main__':
    main()
