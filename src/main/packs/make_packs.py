#!/usr/bin/env python3
"""Writes the game's data packs /1 /2 /3 /4 /5 /6 /7 /9 into the directory given as the only
argument, from the readable sources beside this script. Formats: every pack is
u16 entry count, u16 1 (one segment), u16 0, u32 offsets (entry count + 1, absolute), then
the entries; every entry starts with one pad byte. All numbers are little-endian except MIDI."""
import os, re, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def lines(name):
    for line in open(os.path.join(HERE, name), encoding='utf-8'):
        line = line.rstrip('\n')
        if line.strip():
            yield line


def pack(entries):
    n = len(entries)
    offs, pos = [], 10 + 4 * n
    for e in entries:
        offs.append(pos)
        pos += 1 + len(e)
    offs.append(pos)
    return struct.pack('<HHH', n, 1, 0) + struct.pack('<%dI' % (n + 1), *offs) + b''.join(b'\0' + e for e in entries)


def ranged(key):  # "3-7" or "3,5,7" -> list
    out = []
    for part in key.split(','):
        a, _, b = part.partition('-')
        out += range(int(a), int(b or a) + 1)
    return out


# ---- sprites and fonts (AnimationSequence.loadFont): flag 0x400 = s16 offsets, u16 rects
def module(look):
    kind, w, h = look[0], int(look[1]), int(look[2])
    if kind == '-':
        return struct.pack('<3B', 0, w, h)
    return struct.pack('<BIBB', 0xFF if kind == 'o' else 0xFE, int(look[5], 16), w, h)


def sprite(modules, frames, aframes, anims):
    """frames: lists of (module, dx, dy) with a rect; aframes: frame ids; anims: (count, first)."""
    fms = [fm for f, rect in frames for fm in f] + [(0, 0, 0)] * 4  # spare fmodules
    out = struct.pack('<HIH', 0, 0x400, len(modules)) + b''.join(modules)
    out += struct.pack('<H', len(fms)) + b''.join(struct.pack('<BhhB', m, x, y, 0) for m, x, y in fms)
    out += struct.pack('<H', len(frames))
    first = 0
    for f, rect in frames:
        out += struct.pack('<BBH', len(f), 0, first)
        first += len(f)
    out += b''.join(struct.pack('<4H', *[v & 0xFFFF for v in rect]) for f, rect in frames)
    out += struct.pack('<H', len(aframes)) + b''.join(struct.pack('<BBbbB', a, 2, 0, 0, 0) for a in aframes)
    return out + struct.pack('<H', len(anims)) + b''.join(struct.pack('<BBH', c, 0, s) for c, s in anims)


def make_sprites():
    specs, looks = {}, {}
    for l in lines('sprites.txt'):
        w = l.split()
        if w[0] == 'default':
            default = w[1:]
        elif w[0] == 's':
            specs[int(w[1])] = [int(v) for v in w[2:6]]
            looks[int(w[1])] = [w[6:]] * int(w[2])
        elif w[0] == 'f':
            for i in ranged(w[2]):
                looks[int(w[1])][i] = w[3:]
    out = []
    for e in range(max(specs) + 1):
        if e not in specs:
            specs[e] = [int(v) for v in default[:4]]
            looks[e] = [default[4:]] * specs[e][0]
        nf, na, ln, first = specs[e]
        frames = [([(i, int(k[3]), int(k[4]))], (int(k[3]), int(k[4]), int(k[1]), int(k[2])))
                  for i, k in enumerate(looks[e])]
        af = [(first + k * ln + j) % nf for k in range(na) for j in range(ln)] + [0] * (ln + 2)
        out.append(sprite([module(k) for k in looks[e]], frames, af, [(ln, k * ln) for k in range(na)]))
    return out


RUNS = {0: [], 1: [(2, 1)], 2: [(1, 1)], 3: [(1, 2)], 4: [(0, 1)], 5: [(0, 1), (2, 1)], 6: [(0, 2)], 7: [(0, 3)]}


def make_fonts():
    fonts, glyphs = [], {}
    for l in lines('fonts.txt'):
        m = re.match(r'^(\S) ([0-7]{5})$', l)
        if m:
            glyphs[m.group(1)] = m.group(2)
        elif l.startswith('font '):
            fonts.append(l.split()[1:])
    order = sorted(glyphs)
    fmap = {32: 2}
    for i, c in enumerate(order):
        fmap[ord(c)] = 3 + i
        if 'A' <= c <= 'Z':
            fmap[ord(c.lower())] = 3 + i
    cmap = [128] + [v for b in range(128) for v in (b, fmap.get(b, 1))]
    entries = {}
    for entry, s, asc, desc, sp, rgb in fonts:
        s, asc, desc, sp = int(s), int(asc), int(desc), int(sp)
        mods = [struct.pack('<3B', 0, 0, 0)] + [module(['b', n * s, s, 0, 0, rgb]) for n in (1, 2, 3)]
        rect = (0, -asc, 4 * s, asc + desc)

        def glyph(rows, adv=4 * s):
            return ([(0, adv, 0)] + [(n, x * s, (r - 5) * s) for r, v in enumerate(rows) for x, n in RUNS[int(v)]], rect)
        frames = [([(0, 0, -asc), (0, 0, desc), (0, 0, desc + sp)], rect), glyph('77777'), glyph('', 3 * s)]
        frames += [glyph(glyphs[c]) for c in order]
        entries[int(entry)] = sprite(mods, frames, [], [])
        entries[int(entry) + 1] = struct.pack('<BH%dh' % len(cmap), 0x19, len(cmap), *cmap)
    return [entries[i] for i in range(len(entries))]


# ---- "/3" level params and "/6" music, beats, notes
def varint(v):
    out = [v & 0x7F]
    while v > 0x7F:
        v >>= 7
        out.insert(0, 0x80 | (v & 0x7F))
    return bytes(out)


def table(triples):  # GameRenderer.decodeTable with delta on the times
    vals, prev = [], 0
    for t, k, d in triples:
        vals += [t - prev if vals else t, k, d]
        prev = t
    return struct.pack('<H', len(vals)) + b''.join(varint(v) for v in vals)


def midi(notes, length):  # format 0, 96 ticks per quarter, default tempo: 1 tick = 500/96 ms
    ev, now = b'', 0
    for t, key, dur in notes:
        for tick, msg in ((t * 24 // 125, b'\x90%c\x64' % key), ((t + dur) * 24 // 125, b'\x80%c\x00' % key)):
            ev += varint(tick - now) + msg
            now = tick
    ev += varint(max(length * 24 // 125 - now, 0)) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def make_music():
    cfg, songs, params = {}, [], []
    for l in lines('music.txt'):
        w = l.split()
        if w[0] == 'params':
            params.append(struct.pack('<BB14i', 0x22, 14, *[int(v) for v in w[1:15]]))
        elif w[0] == 'song':
            songs.append((int(w[1]), w[2]))
        elif w[0] != '#':
            cfg[w[0]] = [int(v) for v in w[1:]]
    length, hold, beat = cfg['length'][0], cfg['hold'][0], cfg['beat'][0]
    music, beats, notes = [], [], []
    for base, pat in songs:
        for d, gap in enumerate(cfg['gaps']):
            chart, t, i, last = [], cfg['first'][0], 0, 0
            while t + hold < length - 2000:
                c = pat[i % len(pat)]
                i += 1
                if c == '[':  # a bonus section (type 6) from the next note to the last one before ']'
                    section = t
                    continue
                if c == ']':
                    chart.append((section, 6, last - section))
                    continue
                if c != '.':
                    last = t
                if c in '012':
                    chart.append((t, int(c), 50))
                elif c in 'ABC':
                    chart.append((t, 'ABC'.index(c), hold))
                    t += hold
                t += gap
            chart.sort(key=lambda n: n[0])
            notes.append(table(chart))
            if d == 0:
                music.append(midi([(t, base + 4 * k, min(dur, 300) + 100) for t, k, dur in chart if k < 6], length + 500))
        beats.append(table([(t, 5, 100) for t in range(beat, length, beat)]))
    loop = midi([(i * 500, 60 + 4 * (i % 3), 400) for i in range(8)], 4000)
    # "/9" holds song 0's music: the game plays it as id 0 while a level loads, and MusicPlayer then
    # skips loading "/6" entry 0 (same id), so both must be the same music.
    return params, music + [loop] + [b''] * (14 - len(music) - 1) + beats + notes, [music[0]]


# ---- "/4" scene records and cut-scene tracks (AnimationParser)
def make_scenes():
    out = {}
    for l in lines('scenes.txt'):
        if l.startswith('#'):
            continue
        key, kind, rest = l.split(None, 2)
        if kind == 'obj':
            data = b''
            for rec in rest.split(';'):
                v = [int(x) for x in rec.split()]
                data += struct.pack('<B%dh' % len(v), len(v), *v)
        else:
            obj, _, keys = rest.partition(' ')
            keys = [[int(x) for x in k.split()] for k in keys.split(',')]
            data = struct.pack('<BhBBBhh', 1, 0, 1, 3, 1, int(obj), len(keys))
            for i, (t, x, y) in enumerate(keys):
                data += struct.pack('<hBBhh', t, 2 if i == 0 else 1, 21, x, y) + (b'\x16\x00' if i == 0 else b'')
        for e in ranged(key):
            out[e] = data
    return [out[i] for i in range(len(out))]


# ---- "/5" splash image: 176x220 PNG, two colours
def png(w, h):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = b''
    for y in range(h):
        bits = ''.join('1' if 100 <= y < 120 and 28 <= x < 148 or x in (0, w - 1) or y in (0, h - 1) else '0'
                       for x in range(w))
        rows += b'\0' + int(bits, 2).to_bytes((w + 7) // 8, 'big')
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([16, 16, 64, 255, 255, 255])) + chunk(b'IDAT', zlib.compress(rows))
            + chunk(b'IEND', b''))


# ---- "/7" text banks (GameScreen.loadStrings)
def make_text():
    banks, cur = {1: {}, 2: {}}, 1
    for l in lines('text.txt'):
        if l.startswith('#'):
            continue
        if l == '[2]':
            cur = 2
            continue
        key, _, txt = l.partition(' ')
        if key == 'count':
            count = int(txt)
            continue
        for i in ranged(key):
            banks[cur][i] = txt
    out = []
    for b in (1, 1, 2, 1):
        strs = [{**banks[1], **banks[b]}.get(i, '').encode('utf-8') for i in range(count)]
        assert all(strs), 'empty string in text bank'
        ends, pos = [], 0
        for s in strs:
            pos += len(s)
            ends.append(pos)
        out.append(struct.pack('<%di' % (count + 1), count, *ends) + b''.join(strs))
    return out


def main():
    dest = sys.argv[1]
    os.makedirs(dest, exist_ok=True)
    params, six, nine = make_music()
    image = png(176, 220)
    packs = {'1': make_fonts(), '2': make_sprites(), '3': params, '4': make_scenes(), '5': [image, image],
             '6': six, '7': make_text(), '9': nine}
    for name, entries in packs.items():
        with open(os.path.join(dest, name), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main()
