#!/usr/bin/env python3
"""Writes the game data into src/main/resources: /a.bin, /s.bin, /c.bin and the Screen2 sheets.

Sheet file (Screen2): u16 piece count, per piece u16 x, y, w, h, then PNG bytes to the end.
a.bin, s.bin and c.bin follow the readers in GameCanvas (loadResourceStep, loadStrings, advanceLoading)
and Actor2.read. Fighters are plain coloured silhouettes: a body, a fist on attack frames, a lying body.
Run: python3 tools/gamedata/gamedata.py
"""
import os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, '..', 'assets'))
from gen import Img  # the placeholder-image generator's PNG writer

OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
SHEETS = ['hero01.img', 'hero02.img', 'hero03.img', 'hero04.img', 'hero05.img', 'hero06.img',
          'hero01_skill.img', 'hero02_skill.img', 'hero03_skill.img', 'hero04_skill.img', 'hero05_skill.img',
          'hero06_skill.img', 'chibihuoheqizi.img', 'niao2.img', 'hudie.img', 'tongquetaidonghua.img',
          'anniu.img', 'word.img', 'light.img', 'Ui01.img', 'xuanzhongdaoju.img', 'menuhero.img', 'duihua.img',
          'huaban.img', 'lian.img', 'win_hero01.img', 'chuanglian.img', 'dabaoshi.img', 'gongnv.img',
          'shiqiu.img', 'yanjiang.img', 'zhuhuo.img', 'shandian.img', 'menuindex.img', 'lowermenu.img',
          'huoyanqiege.img', 'xiaobing.img', 'qizi1.img']          # GameCanvas.resourceNames; kind 38 has none
COLOURS = [0xC03030, 0x3060D0, 0x30A040, 0x9040B0, 0xE08020, 0x20A0A0]   # fighter 0..5
GOLD, WHITE, GREY, DARK, YELLOW = 0xD8B040, 0xF0F0F0, 0x909090, 0x202838, 0xF0E040
MAXX = [111, 108, 120, 112, 116, 99]      # Actor.draw: frames per skin block of each fighter
SKINS = 3                                 # weapon "extra" 0..2 (s.bin item rows) picks the block
NEUTRAL = 66                              # fighter frame for wind-up and recovery

def H(v): return struct.pack('>H', v)

# ---------------------------------------------------------------- sheets
def sheet(pieces):
    """pieces: (w, h, fill, edge or None), laid out left to right."""
    im = Img(max(1, sum(p[0] for p in pieces)), max([1] + [p[1] for p in pieces]))
    out, x = H(len(pieces)), 0
    for w, h, fill, edge in pieces:
        im.rect(x, 0, w, h, fill)
        if edge is not None:
            im.box(x, 0, w, h, edge)
        out += struct.pack('>4h', x, 0, w, h)
        x += w
    return out + im.png()

# ---------------------------------------------------------------- Actor2 records (a.bin)
def actor2(pieces, frames, seqs, motions):
    """frames: (parts [(piece, dx, dy)], hurt box or None, attack box or None);
    seqs: ([(frame, ticks)], motion index); motions: (velX, velY, accelX, accelY) in 1/256 px."""
    b = struct.pack('>iH', 0, 0) + H(len(pieces)) + b''.join(struct.pack('>hh', p[0], p[1]) for p in pieces)
    b += H(len(frames)) + H(sum(len(f[0]) for f in frames))
    for parts, hurt, atk in frames:
        b += struct.pack('>BB', (0x80 if hurt else 0) | (0x40 if atk else 0), len(parts))
        b += b''.join(struct.pack('>BBbb', p & 255, p >> 8, dx, dy) for p, dx, dy in parts)
        b += (struct.pack('>4b', *hurt) if hurt else b'') + (struct.pack('>4b', *atk) if atk else b'')
    b += H(len(seqs))
    for entries, motion in seqs:
        b += bytes([len(entries)]) + b''.join(H(f << 5 | t) for f, t in entries) + bytes([motion])
    return b + bytes([len(motions) - 1]) + b''.join(struct.pack('>4h', *m) for m in motions)

BODY, FIST, LYING, HAT = 0, 1, 2, 3
HURT, REACH, LOW = (-14, -62, 14, 0), (12, -50, 44, -32), (-30, -18, 30, 0)
# Sequences from 35 on that a fighter's specials play (Actor.chooseAttackA-F and the chains they start),
# and the falls that wait for the ground (action 31).
SPECIALS = {0: range(35, 59), 1: range(35, 52), 2: range(35, 66), 3: range(35, 58), 4: range(35, 53), 5: range(35, 53)}
POSES = {0: {42, 57, 58}, 2: {64, 65}, 4: {51, 52}}   # steps without a hit in those chains
FALLS = {0: 57, 2: 64, 4: 51}
# seq: (ticks, motion); everything else below 35 is a one-frame pose of 8 ticks
FIGHTER_SEQS = {1: (8, 1), 2: (8, 2), 3: (2, 0), 4: (8, 3), 5: (2, 4), 6: (2, 5), 7: (30, 5), 8: (3, 0),
                11: (30, 10), 12: (15, 0), 13: (8, 6), 14: (8, 7), 17: (6, 8), 18: (2, 11), 19: (30, 9),
                20: (2, 9), 21: (10, 0), 22: (20, 0), 23: (6, 0), 26: (16, 0), 27: (16, 0), 32: (6, 0), 34: (1, 0)}
FIGHTER_MOTIONS = [(0, 0, 0, 0), (768, 0, 0, 0), (-512, 0, 0, 0), (512, -1536, 0, 0), (512, 0, 0, 0),
                   (512, 1536, 0, 0), (1280, 0, 0, 0), (-1280, 0, 0, 0), (-512, -1024, 0, 0),
                   (-512, 1024, 0, 0), (0, 1536, 0, 0), (-512, 0, 0, 0), (1536, 0, 0, 0)]

def fighter_attacks(k):
    return {25, 28, 29, 30, 31, 34} | set(SPECIALS[k]) - POSES.get(k, set())

def fighter(k):
    attacks = fighter_attacks(k)
    def pose(s, skin):
        hat = [(HAT, -7, -72)] if skin else []
        if s in (21, 22):
            return ([(LYING, -32, -20)] + hat, LOW, None)
        if s in attacks:
            return ([(BODY, -16, -64), (FIST, 16, -46)] + hat, HURT, REACH)
        return ([(BODY, -16, -64)] + hat, HURT, None)
    frames = []
    for skin in range(SKINS):
        block = [pose(s, skin) for s in range(NEUTRAL)] + [pose(0, skin)]
        frames += block + [([], None, None)] * (MAXX[k] - len(block)) if skin < SKINS - 1 else block
    seqs = []
    for s in range(NEUTRAL):
        if s == 41 and k == 0:                       # air special: the projectile leaves from the last frame
            seqs.append(([(NEUTRAL, 3), (s, 1)], 0))
        elif s in attacks and s != 34:
            seqs.append(([(NEUTRAL, 2), (s, 1), (NEUTRAL, 3)], 0))
        elif s == FALLS.get(k):
            seqs.append(([(s, 30)], 10))
        elif s == 33 and k == 0:                     # fighter 0 runs in from off screen (action 39)
            seqs.append(([(s, 30)], 12))
        else:
            t, m = FIGHTER_SEQS.get(s, (8, 0))
            seqs.append(([(s, t)], m))
    c = COLOURS[k]
    pieces = [(32, 64, c, DARK), (24, 10, c | 0x404040, DARK), (64, 20, c, DARK), (14, 8, WHITE, GOLD)]
    return pieces, actor2(pieces, frames, seqs, FIGHTER_MOTIONS)

# Projectiles 6..11: frame 0 is the ball, frame 1 the ball with its attack box. A sequence is (entries, motion):
# motion 1 flies forward, 2 drops forward; BLAST holds its box for one tick, as it hits on every tick it overlaps.
BALL = (0, 0, 16, 16)
FLY, START, IMPACT, DROP = ([(1, 8)], 1), ([(1, 4)], 1), ([(0, 4)], 0), ([(1, 8)], 2)
BLAST = [(0, 2), (1, 1), (0, 6)]
PROJECTILE_SEQS = {6: {0: START, 2: IMPACT, 4: DROP, 5: IMPACT, 6: (BLAST, 0), 7: (BLAST, 0)},
                   8: {0: START, 1: START, 2: START, 3: START, 4: START, 5: IMPACT, 6: IMPACT,
                       7: DROP, 8: DROP, 9: DROP, 10: IMPACT, 11: IMPACT, 12: (BLAST, 0)},
                   10: {2: IMPACT, 3: START},
                   11: {a: (BLAST, 1) for a in range(13)}}

def projectile(kind):
    pieces = [(16, 16, COLOURS[kind - 6] | 0x606060, WHITE)]
    frames = [([(0, 0, 0)], BALL, None), ([(0, 0, 0)], BALL, BALL)]
    seqs = [PROJECTILE_SEQS.get(kind, {}).get(a, FLY) for a in range(13)]
    return pieces, actor2(pieces, frames, seqs, [(0, 0, 0, 0), (1024, 0, 0, 0), (512, 768, 0, 0)])

def simple(pieces, frames, count, seq=lambda a: [(0, 8)]):
    """An actor with `count` sequences; seq(a) gives the entries of sequence a."""
    return pieces, actor2([p[:2] for p in pieces], frames, [(seq(a), 0) for a in range(count)], [(0, 0, 0, 0)])

BLANK = ([], None, None)
def others():
    body = lambda c: (32, 64, c, DARK)
    K = {}
    K[16] = simple([(20, 20, GREY, WHITE)], [BLANK, ([(0, -10, -30)], None, None)], 19,
                   lambda a: [(0, 8)] if a == 17 else [(1, 12)] if a == 18 else [(1, 6), (0, 6)])
    K[17] = simple([(120, 20, GOLD, DARK)], [([(0, -60, -10)], None, None)], 12,
                   lambda a: [(0, 12)] if a < 6 else [(0, 8)] if a == 6 else [(0, 20)])
    K[18] = simple([(16, 16, YELLOW, WHITE), (16, 8, GREY, None), (32, 32, WHITE, YELLOW)],
                   [([(0, -8, -8)], None, None), ([(1, -8, -8)], None, None), ([(2, -16, -16)], None, None)], 12,
                   lambda a: [(1, 6)] if a in (9, 10) else [(2, 12)] if a in (8, 11) else [(2, 8)] if a == 7 else [(0, 6)])
    K[19] = simple([], [BLANK] * 5, 1)                                    # HUD frame art: blank
    # item-cell cursor: GameCanvas places it 3, 34 px past the cell's corner
    K[20] = simple([(36, 36, None, YELLOW)], [([(0, -3, -34)], None, None), BLANK], 1, lambda a: [(0, 6), (1, 3)])
    K[21] = simple([body(c) for c in COLOURS], [([(c, -16, -64)], None, None) for c in range(6)], 6, lambda a: [(a, 8)])
    K[22] = simple([(220, 50, DARK, GOLD)], [BLANK, ([(0, -110, -60)], None, None), BLANK, BLANK], 2,
                   lambda a: [(a, 4)])
    K[24] = simple([(14, 14, c, WHITE) for c in COLOURS], [([(c, -7, -7)], None, None) for c in range(6)], 6,
                   lambda a: [(a, 8)])
    K[25] = simple([body(COLOURS[0])], [([(0, -16, -64)], None, None)], 1)
    K[33] = simple([], [BLANK], 8)                                        # title-menu art: blank
    K[34] = simple([(10, 10, GOLD, WHITE)], [BLANK, ([(0, -5, -5)], None, None)], 9,
                   lambda a: [(1, 2)] * 4 if a in (2, 8) else [(1, 6), (0, 2)])   # 2 and 8: four steps of the icon reveal
    K[38] = simple([], [BLANK], 2)                                        # bonus-stage controller, never drawn
    for k in DECORATIONS:                                                 # stage props, placed by c.bin
        K[k] = simple([(24, 24, 0x806040, GOLD)], [([(0, -12, -24)], None, None)], 2)
    return K

# ---------------------------------------------------------------- c.bin: one stage prop per level
DECORATIONS = {12: (0, 100, 280), 13: (1, 90, 120), 14: (2, 380, 200), 15: (3, 100, 280), 26: (4, 380, 280),
               27: (5, 100, 280), 23: (), 28: (), 29: (), 30: (), 31: (), 32: (), 35: (), 36: (), 37: ()}
def cbin():
    levels = []
    for level in range(6):
        props = [(kind, p[1], p[2]) for kind, p in DECORATIONS.items() if p and p[0] == level]
        # len, kind, start anim, flags (0x10: always spawned), layer, value bytes, x, y, box l,t,r,b; then 0 groups
        levels.append(H(len(props)) + b''.join(struct.pack('>HbbIbbHH4h', 16, kind, 0, 0x10, 5, 0, x, y,
                                                           x - 12, y - 24, x + 12, y) for kind, x, y in props) + b'\0')
    ends, total = b'', 0
    for lv in levels:
        total += len(lv)
        ends += struct.pack('>I', total)
    return H(len(levels)) + ends + b''.join(levels)

def abin():
    entries, masks = {}, {}
    for k in range(6):
        entries[k] = fighter(k)
    for k in range(6, 12):
        entries[k] = projectile(k)
    entries.update(others())
    for k, place in DECORATIONS.items():
        if place:
            masks[k] = 1 << place[0]           # the prop's sheet loads only for its level (loadSprite)
    head, body, sheets = H(39), b'', {}
    for k in range(39):
        pieces, rec = entries[k]
        head += struct.pack('>bq', 0, masks.get(k, 0))
        body += H(len(rec)) + rec
        if k < 38:
            sheets[SHEETS[k]] = sheet(pieces)
    return head + body, sheets

# ---------------------------------------------------------------- s.bin: the config table
def sbin():
    S = ['0'] * 2509
    def put(i, *rows):
        for k, r in enumerate(rows):
            S[i + k] = r if isinstance(r, str) else ','.join(map(str, r))
    put(0, '6', '100')                                    # fighters, max HP
    put(2, *[(a, d, 0, 0) for a, d in ((0, 0), (0, 0), (1, 0), (1, 1), (2, 1), (2, 2))])  # CPU atk, def, regen by level
    put(8, '3', '60', '0', (6, 1), (12, 1), '100', '99')  # power stock, guard, -, power/guard regen, gauge, round s
    put(15, '5', '4', '8', '8', '10')                     # gauge on being hit / special / striking, push px, combo ticks
    put(32, '2', (1, 2), (1, 2))                          # KO flash: {sub-steps, ticks} rows ...
    put(47, (255, 255, 255), (255, 0, 0))                 # ... and their fill colours
    for k in range(6):
        put(61 + k, (4, 4, 34, 4, 4))                     # air normal frames
        put(67 + k, (31, 25))                             # launching animations
        put(73 + k, '2'); put(79 + k, '1')                # shake row counts
        put(85 + 2 * k, (31, 2, 2, 0, 3), (25, 2, 4, 0, 6))   # hit shake: anim, life, dx, dy, ticks
        put(135 + k, (21, 1, 0, 3, 4))                    # knockdown landing shake
        put(167 + k, (25, 2, 5))                          # hit spark: anim, life, effect
        dmg = [(s, 14 if s == 25 else 10 if s == 31 else 7 if s < 35 else 4) for s in sorted(fighter_attacks(k))]
        put(173 + 2 * k, [v for p in dmg for v in p], (1, 8))  # damage by frame: body, projectile
        put(185 + k, (13, 1, 10, 14, 1, 10))              # dash dust
    # items: kind, owner, count, rank x3, bonus1, attack, defense, regen amount, regen ticks, bonus4, bonus5,
    # style (fighter skin), atlas rect, fighter (-1 any). Rows 0,3,..15 are the six fighters' own weapons.
    items = []
    for r in range(18):
        c, lvl = [2, 5, 0, 4, 1, 3][r // 3], r % 3
        items.append((3, -1, 10 + 10 * lvl, -1, -1, -1, -1, lvl, -1, -1, -1, -1, -1, lvl) + rect(r) + (c,))
    for n in range(3):
        items.append((1, -1, 20, -1, -1, -1, -1, -1, n + 1, -1, -1, -1, -1, -1) + rect(n) + (-1,))
    for n, (amount, ticks, atk) in enumerate(((5, 60, -1), (8, 40, -1), (5, 40, 1))):
        items.append((0, -1, 20, -1, -1, -1, -1, atk, -1, amount, ticks, -1, -1, -1) + rect(n) + (-1,))
    put(191, str(len(items)), *items)
    # challenge tasks: type, id, requirement count (text lines, Unit.getSlotCount), needs id, needs id 2,
    # reward power, reward item ids (1-based, one picked at random), stage,
    # requirements (first digit 1: seconds used <=, 2: HP left >=, 3: max combo >=)
    tasks = [(1, 1, 0, -1, -1, 50, 19, -1, -1, 0, 0, 0, 0, 0), (1, 2, 1, 1, -1, 50, 22, -1, -1, 1, 230, 0, 0, 0),
             (1, 3, 1, 1, -1, 80, 20, -1, -1, 2, 160, 0, 0, 0), (1, 4, 1, 2, -1, 80, 23, -1, -1, 3, 33, 0, 0, 0),
             (1, 5, 2, 3, 4, 100, 21, 24, -1, 4, 250, 160, 0, 0), (1, 6, 2, 5, -1, 100, 24, 21, -1, 5, 270, 35, 0, 0)]
    tasks += [(1, 11 + c, 1, 1, -1, 60, r + 2, r + 3, -1, c, 32, 0, 0, 0)     # the fighters' other two weapons
              for c, r in zip(range(6), [6, 12, 0, 15, 9, 3])]
    put(221, str(len(tasks)), *tasks)
    put(237, '10', '4')                                   # loading tips, training steps per fighter
    special_a = [35, 36, 36, 35, 35, 35]                  # animation of each fighter's ground special (key 7)
    for k in range(6):                                    # training: [1, animation, key hint] or two sides
        put(239 + 4 * k, (1, 1, 0), (1, 13, 1, 13, 1), (1, 28, 2), (1, special_a[k], 3))
    put(341, '6', '0', '0', *[r for _ in range(6) for r in ('0', '10,20,30,40,50', '0', '5,5,5,5', '0')])
    put(394, '6', *[r for _ in range(6) for r in ('5,5', '0', '0,1')])
    put(770, (10, 30), '80', '50', '30', '10')            # AI wait ticks, danger px, guard % by AI level 0..2
    put(775, *[b for _ in range(6) for b in ((0, 60), (60, 1000))])
    pos = 787
    for k in range(6):                                    # per fighter: situation (attacked, projectile, free) x band
        for table in AI_TABLES:
            rows = [r for level in range(3) for r in table[level]]
            put(pos, str(len(table[0])), *rows)
            pos += 1 + len(rows)
    assert pos <= 2491
    return H(len(S)) + b''.join(H(len(s.encode())) + s.encode() for s in S)

def rect(n):
    return (n % 8 * 32, n // 8 * 32, 32, 32)

# AI rows: weight (sum 100 per level), move, values. Moves 0-9 press key 1 << (move + 4) (5 attack, 7 special,
# 8 power, 9 special B), 10 walk toward for col 2..3 ticks, 11 dash, 12 jump toward, 13 jump attack,
# 20 walk away, 30 power move D, 50 wait. One block per AI level: 0 hard, 1 normal, 2 easy.
def levels(*blocks): return blocks
AI_TABLES = [
    levels([(40, 5), (30, 20, 6, 12), (30, 50)], [(30, 5), (30, 20, 6, 12), (40, 50)], [(20, 5), (30, 20, 6, 12), (50, 50)]),
    levels([(50, 12), (30, 20, 8, 16), (20, 5)], [(40, 12), (30, 20, 8, 16), (30, 50)], [(30, 12), (20, 20, 8, 16), (50, 50)]),
    levels([(50, 5), (20, 7), (10, 9), (10, 30), (10, 8)], [(45, 5), (15, 7), (10, 9), (5, 30), (25, 50)],
           [(40, 5), (10, 7), (5, 9), (5, 13), (40, 50)]),
    levels([(60, 10, 10, 30), (20, 11), (20, 50)], [(50, 10, 10, 30), (10, 11), (40, 50)], [(40, 10, 10, 30), (5, 11), (55, 50)]),
    levels([(50, 12), (30, 10, 5, 10), (20, 50)], [(40, 12), (30, 10, 5, 10), (30, 50)], [(20, 12), (30, 10, 5, 10), (50, 50)]),
    levels([(50, 10, 15, 40), (20, 11), (15, 7), (15, 13)], [(50, 10, 15, 40), (10, 11), (10, 7), (30, 50)],
           [(45, 10, 15, 40), (5, 11), (5, 7), (45, 50)]),
]

def main():
    a, files = abin()
    files.update({'a.bin': a, 's.bin': sbin(), 'c.bin': cbin()})
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print(len(files), 'files written to', os.path.normpath(OUT))

if __name__ == '__main__':
    main()
