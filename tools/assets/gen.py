#!/usr/bin/env python3
"""Writes the blank placeholder resources into src/main/resources.

Covers every plain image (.png/.img, both PNG bytes), the three glyph fonts and the music.
Not here: the Screen2 sprite sheets (GameCanvas.resourceNames) and /a.bin /s.bin /c.bin.
Run: python3 tools/assets/gen.py
"""
import os, struct, sys, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- images
class Img:
    def __init__(self, w, h, fill=None):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]  # None = transparent, else 0xRRGGBB

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c
        return self

    def box(self, x, y, w, h, c):  # 1-px outline
        self.rect(x, y, w, 1, c); self.rect(x, y + h - 1, w, 1, c)
        self.rect(x, y, 1, h, c); self.rect(x + w - 1, y, 1, h, c)
        return self

    def tri(self, x, y, w, h, c, left):  # arrow head pointing left or right
        for i in range(w):
            half = (h * (i if left else w - 1 - i)) // (2 * w)
            self.rect(x + i, y + h // 2 - half, 1, 2 * half + 1, c)
        return self

    def digits(self, x, y, cw, ch, c, seq='0123456789'):
        # one plain seven-segment figure per cell, so counters stay readable
        seg = {'0': 'abcdef', '1': 'bc', '2': 'abged', '3': 'abgcd', '4': 'fgbc', '5': 'afgcd',
               '6': 'afgedc', '7': 'abc', '8': 'abcdefg', '9': 'abcdfg'}
        for k, d in enumerate(seq):
            l, t = x + k * cw + 1, y + 1
            r, b = x + k * cw + cw - 2, y + ch - 2
            m = (t + b) // 2
            for s in seg[d]:
                if s == 'a': self.rect(l, t, r - l + 1, 1, c)
                if s == 'g': self.rect(l, m, r - l + 1, 1, c)
                if s == 'd': self.rect(l, b, r - l + 1, 1, c)
                if s == 'f': self.rect(l, t, 1, m - t + 1, c)
                if s == 'b': self.rect(r, t, 1, m - t + 1, c)
                if s == 'e': self.rect(l, m, 1, b - m + 1, c)
                if s == 'c': self.rect(r, m, 1, b - m + 1, c)
        return self

    def png(self):
        raw = b''.join(b'\0' + b''.join(
            b'\0\0\0\0' if p is None else struct.pack('>I', p << 8 | 0xFF) for p in row)
            for row in self.px)
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def panel(w, h, fill, edge):
    return Img(w, h, fill).box(0, 0, w, h, edge)

def plates(w, h, rects, fill, edge):  # a sheet cut by a rect table: one outlined plate per rect
    im = Img(w, h)
    for x, y, rw, rh in rects:
        im.rect(x, y, rw, rh, fill).box(x, y, rw, rh, edge)
    return im

def cells(w, h, cw, ch):  # the rects of a sheet cut into equal cells, row by row
    return [(x, y, cw, ch) for y in range(0, h - ch + 1, ch) for x in range(0, w - cw + 1, cw)]

def rows(n, rw, rh, x=0):  # GameData rect tables: n pieces of rw x rh one under the other
    return [(x, k * rh, rw, rh) for k in range(n)]

DARK, GREY, LIGHT, GOLD, WHITE, RED, BLUE, GREEN = 0x202838, 0x606060, 0xB0B0B0, 0xD8B040, 0xF0F0F0, 0xC03030, 0x3060C0, 0x30A040

def images():
    I = {}
    # constructor (GameCanvas.6 loadImages)
    I['menubackground.img'] = Img(16, 16, DARK).rect(0, 0, 16, 1, 0x283040)   # >=2x3: byte loop counters
    I['Loginbar.img'] = panel(6, 14, GOLD, 0x806020)
    I['BackgTOP.img'] = panel(12, 24, 0x424242, GOLD)
    I['BackgHeadStr.img'] = plates(240, 480, rows(20, 96, 24), GOLD, 0x806020)  # GameData.itemRects
    I['CommdStr.img'] = plates(120, 120, rows(4, 32, 16), LIGHT, WHITE)         # GameData.markerRects
    I['CommdBack.img'] = Img(80, 40).rect(0, 0, 40, 20, DARK).box(0, 0, 40, 20, GOLD).rect(40, 0, 40, 20, DARK).box(40, 0, 40, 20, GOLD)  # <=127
    I['PropsCommd.img'] = (Img(30, 39).rect(0, 0, 10, 9, GOLD).rect(10, 0, 9, 9, GOLD).rect(19, 2, 5, 5, WHITE)
                           .tri(2, 9, 26, 15, LIGHT, True).tri(2, 24, 26, 15, GOLD, True))
    I['optionbox.img'] = panel(200, 200, DARK, GOLD)
    I['optionvoice.img'] = Img(80, 10)                                         # 8 frames of 10x10, <=127
    for k in range(7):
        I['optionvoice.img'].rect(k * 10 + 1, 1, 8, 8, GOLD)
    I['optionvoice.img'].box(71, 1, 8, 8, GREY)
    I['BOX_Gold_brink.img'] = Img(22, 11, 0x757575).box(0, 0, 14, 11, GOLD)   # rects (0,0,14,11) (14,0,8,8)
    I['MenuGrayBox.img'] = Img(16, 16, 0x4A4A4A)                              # >=2x2
    I['Smallnumber.img'] = Img(70, 20).digits(0, 0, 7, 10, LIGHT).digits(0, 10, 7, 10, WHITE)  # 10 columns, lower half used
    I['logo/last.png'] = panel(200, 120, DARK, WHITE)
    # splash and sound prompt
    for k, c in enumerate((0x8080A0, 0xA08080, 0x80A080)):
        I['logo%d.png' % k] = panel(120, 60, c, GREY)
    I['issound.img'] = (Img(160, 51).rect(0, 0, 160, 26, DARK).box(0, 0, 160, 26, GOLD)
                        .rect(0, 26, 23, 25, GREEN).box(0, 26, 23, 25, WHITE).rect(23, 26, 19, 25, RED).box(23, 26, 19, 25, WHITE))
    # menu loader (GameCanvas.4 scenes 96/81/92/93)
    I['title.img'] = Img(240, 320, 0x302018)
    I['titlemenu.img'] = Img(240, 320, 0x302018)                               # >= title.img (getRGB)
    I['renyijian.img'] = panel(100, 16, DARK, WHITE)
    I['Title_Cloud.img'] = Img(349, 233)                                       # rects (0,0,248,101) (0,101,349,132)
    I['Title_guang.img'] = Img(192, 140)                                       # 4 strips 192x35
    mm = Img(120, 140)                                                         # 7 rows = GameData.sceneIds.length
    for k in range(7):
        mm.rect(10, k * 20 + 2, 100, 16, DARK).box(10, k * 20 + 2, 100, 16, GOLD)
    I['mainmenustr.img'] = mm
    I['Num01.img'] = Img(100, 14).digits(0, 0, 10, 14, WHITE)
    I['Props_back.img'] = panel(36, 36, DARK, GOLD)
    I['Props_KJ.img'] = plates(256, 256, cells(256, 256, 32, 32), 0x4080C0, 0x204060)                     # item rects from s.bin rows
    I['Props_SP.img'] = plates(256, 256, cells(256, 256, 32, 32), 0x40A060, 0x205030)
    I['Props_WQ.img'] = plates(256, 256, cells(256, 256, 32, 32), 0xC06040, 0x603020)
    I['wangge.img'] = Img(32, 32).box(0, 0, 32, 32, GREEN).box(1, 1, 30, 30, GREEN)
    I['soft_Gold_brink.img'] = Img(22, 11, 0x323232).box(0, 0, 14, 11, GOLD)
    I['kookpropsline.img'] = Img(150, 2, GOLD)
    I['UserPropsBox.img'] = panel(36, 36, DARK, LIGHT)
    I['m_money.img'] = panel(20, 16, GOLD, 0x806020)                           # width read into a byte
    I['bignumber.img'] = Img(100, 16).digits(0, 0, 10, 16, GOLD)
    I['chooseusericon.img'] = Img(40, 20).box(0, 0, 20, 20, RED).box(1, 1, 18, 18, RED).box(20, 0, 20, 20, BLUE).box(21, 1, 18, 18, BLUE)
    I['chooseusercloud.img'] = Img(16, 16).tri(0, 0, 16, 16, WHITE, False)
    I['chooseplayname.img'] = plates(240, 240, rows(6, 96, 24), DARK, GOLD)     # GameData.badgeRects
    I['ChooseLevelBack.img'] = Img(220, 140, 0x5A4632).rect(0, 0, 220, 2, GOLD).rect(0, 0, 2, 140, GOLD).rect(218, 0, 2, 140, GOLD)  # h>=139
    I['choosetask1.img'] = panel(180, 18, 0x806020, GOLD)
    I['choosetask2.img'] = Img(180, 4, 0x101010)
    I['Menushuoming.img'] = panel(238, 50, DARK, GOLD)
    I['LowerMenuStr.img'] = plates(240, 240, rows(9, 71, 24) + rows(9, 71, 24, 71), GOLD, 0x806020)  # GameData.iconRects, 2 looks
    I['AllPropsBox.img'] = panel(37, 37, 0x303030, GREY)                       # <=39 (39 px pitch)
    # main menu (scene 7)
    I['menu_00.png'] = Img(480, 320, 0x283850)                                 # >=240x320, scrolls
    for x in range(0, 480, 60):
        I['menu_00.png'].rect(x, 0, 1, 320, 0x304060)
    I['menu_01.png'] = Img(240, 60)                                            # cloud strip (decoration)
    I['menu_02.png'] = panel(160, 80, 0x402830, GOLD)                          # logo
    I['menu_03.png'] = panel(160, 90, DARK, GREY)                              # behind the menu rows
    # battle loader (scene 9)
    I['showlevelnum.img'] = Img(198, 30).digits(0, 0, 33, 30, GOLD, '123456')  # 33x30 per stage
    I['diguan.img'] = Img(54, 37).box(0, 0, 27, 37, GOLD).box(27, 0, 27, 37, GOLD)
    for k, c in enumerate((0x385028, 0x283850, 0x503828, 0x484028, 0x283848, 0x402840)):
        bg = Img(480, 320, c).rect(0, 240, 480, 80, (c >> 1) & 0x7F7F7F)      # width = stage width
        for x in range(0, 480, 40):
            bg.rect(x, 232, 1, 8, 0x909090)
        I['bg_%d.img' % (k + 1)] = bg
    I['Hp01.img'] = Img(59, 8, 0xE0C030)                                       # fill, bars at x 44 / 137
    I['Hp02.img'] = Img(59, 8, RED)                                            # back = barWidth
    I['Hp03.img'] = Img(10, 8, WHITE)                                          # low-HP end piece
    I['Sp.img'] = Img(59, 4, 0x40A0E0)
    I['Tp.img'] = Img(68, 6, 0x305080)                                         # power gauge, mirrored at 128
    I['Tp1.img'] = Img(68, 6, 0x60C0FF)
    I['Num02.img'] = Img(100, 14).digits(0, 0, 10, 14, GOLD)                   # flash variant of Num01
    I['Num03.img'] = Img(100, 16).digits(0, 0, 10, 16, WHITE)                  # timer
    I['Num04.img'] = Img(100, 16).digits(0, 0, 10, 16, 0xFF8040)               # combo
    for n, c in zip((104, 204, 304, 404, 504, 604), (0x8060A0, 0x6080A0, 0xA06060, 0x60A060, 0xA0A060, 0x60A0A0)):
        I['bsx%d.img' % n] = Img(100, 150).rect(20, 10, 60, 140, c).box(20, 10, 60, 140, WHITE)  # bottom-anchored portrait
    I['menu.img'] = panel(40, 16, DARK, WHITE)
    I['Killimg.img'] = Img(40, 20).rect(0, 0, 20, 20, GREY).rect(20, 0, 20, 20, 0xFF6020)  # two halves
    I['helpTrainingBack.img'] = Img(100, 40, DARK).rect(0, 0, 100, 1, GOLD).rect(0, 39, 100, 1, GOLD).rect(0, 0, 1, 40, GOLD)  # left half, mirrored
    I['rezhan.img'] = panel(120, 60, RED, GOLD)
    I['overwin.img'] = panel(160, 60, GOLD, WHITE)
    return I

# ---------------------------------------------------------------- glyph fonts
def font(entries):
    # s16 count; per entry: s8 glyph count, then 18 bytes per 12x12 1-bpp glyph (all blank)
    out = struct.pack('>h', len(entries))
    for n in entries:
        out += struct.pack('>b', n) + b'\0' * (18 * n)
    return out

def fonts():
    loading = [1] * 10 + [4] * 60   # 0-9 digits; 12/13 progress; 14,16 network; 18,19 help titles;
                                    # 22-57 help lines; 59 pause; 60+tip loading tips, tip < 10 (70 entries)
    menu = [4] * 206                # max index 199 (197 + menu hint 0..2)
    game = [4] * 206                # max index 171 (dialogue 24..167, 168/169, 171)
    return {'loadingfont.bin': font(loading), 'menufont.bin': font(menu), 'gamefont.bin': font(game)}

# ---------------------------------------------------------------- music
def midi():
    # format 0, one track: tempo, a 1-beat rest, end of track
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def main():
    files = {k: v.png() for k, v in images().items()}
    files.update(fonts())
    for n in ['game_cg', 'game_menu', 'game_win', 'game_lost'] + ['game_0%d' % k for k in range(1, 7)]:
        files[n + '.mid'] = midi()
    for name, data in sorted(files.items()):
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    if '-l' in sys.argv:  # list the written files, e.g. for git add
        print('\n'.join(os.path.join('src/main/resources', n) for n in sorted(files)))
    else:
        print(len(files), 'files written to', os.path.normpath(OUT))

if __name__ == '__main__':
    main()
