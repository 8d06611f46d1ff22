#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources as blank placeholders.

Images are transparent (full-screen backs one flat grey), sounds are silent, the text table holds
plain labels. Run: python3 tools/make_resources.py
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR, GREY = (0, 0, 0, 0), (192, 192, 192, 255)

# (width, height, colour, folder, names); "{a-b}" expands to a..b.
IMAGES = [
    (176, 208, GREY, 'title', 'title_back'),
    (176, 208, GREY, 'menu', 'menu_back'),
    (176, 208, GREY, 'stoneselect', 'stone_back'),
    (176, 208, GREY, 'readygo', 'back{1-2} zoom_back character_back'),
    (120, 40, CLEAR, 'title', 'gamevil'),
    (120, 12, CLEAR, 'title', 'gamevil_url press-any-key'),
    (176, 12, CLEAR, 'title', 'copyright copyright_outro'),
    (176, 60, CLEAR, 'menu', 'beach'),
    (60, 40, CLEAR, 'menu', 'menu_back_object{2-3}'),
    (80, 14, CLEAR, 'menu', 'menu_text_myrecords'),
    (10, 6, CLEAR, 'stoneselect', 'stone_eye'),
    (100, 60, CLEAR, 'stoneselect', 'hiddenstone_back'),
    (100, 20, CLEAR, 'stoneselect', 'stone_namebox'),
    (24, 24, CLEAR, 'readygo', 'hand1_{1-2} hand2_{1-2}'),
    (40, 60, CLEAR, 'readygo', 'character{1-10}'),
    (40, 16, CLEAR, 'readygo', 'water{1-5} text_go'),
    (60, 16, CLEAR, 'readygo', 'text_ready'),
    (80, 14, CLEAR, 'readygo', 'text_highscore'),
    (16, 16, CLEAR, 'play', 'popup_icon{1-4} stagealarm_stone stagealarm_maxstone'),
    (20, 20, CLEAR, 'play', 'item_jump_up item_jump_down item_speedmax item_speedmin item_speedrand'
     ' item_super item_super_back{1-3} item_octopus{1-4} item_octopus_sunglass item_camera handv'
     ' item_erase item_number item_jamsu item_jamsu_object{1-3} item_bigtarget'
     ' item_bigtarget_target{1-2} item_otherself item_box item_coin item_coin_ani{1-4} item_whale'
     ' item_whale_water{1-2} item_whale_object{1-2} item_booster item_booster_fly item_booster_fire'
     ' item_booster_star{1-2} item_booster_backwater item_cloud{1-2} event_stone{1-4}'
     ' event_nom_ani{1-3}'),
    (40, 8, CLEAR, 'play', 'item_booster_gauge'),
    (25, 25, CLEAR, 'play', 'stone{1-4}_25'),
    (20, 80, CLEAR, 'play', 'gauge_back'),
    (8, 30, CLEAR, 'play', 'talkbox1 talkbox3'),
    (10, 30, CLEAR, 'play', 'talkbox2'),
    (10, 10, CLEAR, 'play', 'talkbox4 talkbox7'),
    (10, 8, CLEAR, 'play', 'talkbox5 talkbox6'),
    (30, 30, CLEAR, 'play', 'stone_target effect_new{1-4}'),
    (120, 30, CLEAR, 'play', 'stone_textbox stagealarm_back'),
    (40, 12, CLEAR, 'play', 'text_combo text_pause text_resume text_select text_ok text_new{1-2}'),
    (24, 16, CLEAR, 'play', 'flog'),
    (30, 10, CLEAR, 'play', 'stone_splash_circle{1-2}'),
    (12, 12, CLEAR, 'play', 'melody_icon{1-3} text_percent text_mpercent event_nom_icon'),
    (8, 6, CLEAR, 'play', 'story_film_icon{1-2}'),
    (20, 12, CLEAR, 'play', 'text_nyang'),
    (60, 12, CLEAR, 'play', 'text_mission'),
    (40, 50, CLEAR, 'play', 'event_developer'),
    (40, 40, CLEAR, 'play', 'event_nom'),
    (8, 12, CLEAR, 'play', 'arrow_left arrow_right'),
    (8, 10, CLEAR, 'play', 'num_km_{0-9}'),
    (16, 10, CLEAR, 'play', 'text_km_point'),
    (12, 10, CLEAR, 'play', 'stone_wing{1-4}'),
    (8, 8, CLEAR, 'play', 'sea_bubble'),
    (44, 19, CLEAR, 'result', 'result_back{1-5}'),
    (8, 8, CLEAR, 'result', 'bubble{1-2}'),
    (20, 12, CLEAR, 'result', 'fish{1-2}'),
    (100, 20, CLEAR, 'result', 'gameover'),
    (80, 16, CLEAR, 'result', 'newrecord'),
    (40, 40, CLEAR, 'result', 'stone_face{1-4}'),
    (120, 12, CLEAR, 'result', 'story_text_{1-6}'),
    (40, 12, CLEAR, 'result', 'text_point{1-2} text_{1-6}'),
    (60, 12, CLEAR, 'result', 'result_calc_text_{1-2}'),
]

# What loadStageImages and the stage-alarm loader read from each /stageN folder.
STAGES = {
    1: 'scrollback{1-6} backobject1 skyback seaback{1-2} seal seal_face rainbow stagealarm_icon',
    2: 'scrollback1 backobject{1-2} scrollobject skyback waterline stagealarm_icon',
    3: 'scrollback{1-6} backobject1 skyback seaback{1-2} skycloud{1-2} stagealarm_icon',
    4: 'scrollback1 backobject1 scrollobject skyback star{1-2} cloud stagealarm_icon',
    5: 'scrollback1 backobject1 scrollobject skyback bow bigstar smallstar star{1-2} stagealarm_icon',
    6: 'scrollback1 backobject1 scrollobject skyback waterline stagealarm_icon',
    7: 'scrollback{1-6} backobject{1-3} scrollobject skyback seaback{1-2} stagealarm_icon',
    8: 'scrollback1 backobject1 scrollobject waterline moon bat',
}
STAGE_SIZES = {'scrollback': (44, 40), 'backobject': (60, 50), 'scrollobject': (40, 40),
               'skyback': (44, 60), 'seaback': (44, 20), 'waterline': (44, 8), 'seal': (30, 20),
               'seal_face': (16, 12), 'rainbow': (80, 40), 'skycloud': (40, 20), 'star': (8, 8),
               'cloud': (32, 16), 'bow': (40, 30), 'bigstar': (24, 24), 'smallstar': (8, 8),
               'moon': (24, 24), 'bat': (16, 10), 'stagealarm_icon': (16, 16)}

# Packed files: groups of (width, height, byte lengths in file order); every cut is one whole PNG.
DATS = {
    'menu': [(8, 8, [164, 166, 166, 164]), (40, 30, [212, 274]), (12, 12, [277]), (60, 20, [178]),
             (30, 10, [184, 173, 197, 157, 204]), (60, 14, [239, 232, 215, 247, 208, 244, 191]),
             (40, 12, [223, 182, 195, 218]), (16, 16, [214, 220, 217, 218, 220, 220, 217])],
    'prologue': [(176, 100, [218, 350]), (40, 40, [184, 178, 173])],
    'num_combo': [(10, 12, [143, 132, 145, 142, 145, 143, 145, 143, 140, 143])],
    'stone_target_jump': [(30, 30, [161, 175, 183, 206, 212, 161, 175, 183, 206, 212,
                                    161, 166, 176, 194, 201])],
    'stone_water': [(30, 20, [135, 159, 138, 121, 155, 162, 179, 181, 157, 183, 171, 158])],
    'num_calc': [(8, 10, [117, 92, 119, 119, 120, 118, 119, 113, 120, 121]),
                 (20, 10, [119, 115, 115, 118])],
    'stone_face1': [(40, 40, [294, 268, 295, 282, 284, 283, 286, 286, 273, 275, 275, 286, 273,
                              247, 242, 276, 283, 274, 289, 278, 269, 274])],
    'stone_face2': [(40, 40, [259, 248, 255, 240, 239, 242, 248, 248, 238, 235, 237, 251, 245,
                              175, 172, 249, 249, 257, 253, 245, 244, 244])],
    'stone_face3': [(40, 40, [255, 253, 252, 243, 237, 240, 259, 252, 245, 239, 240, 249, 256,
                              183, 193, 251, 238, 254, 255, 250, 251, 237])],
    'stone_face4': [(40, 40, [222, 213, 220, 216, 209, 222, 215, 214, 211, 202, 215, 217, 209,
                              175, 172, 211, 224, 216, 219, 214, 209, 221])],
}

# text.scr entries 0..323; indexes not listed read "Text <n>".
TEXT_COUNT = 324
TEXT = {1: 'Help page 1', 7: 'Help page 12', 30: 'Back', 31: 'Connecting...',
        33: 'Connection failed', 48: 'points', 49: 'Select', 50: 'Time', 51: 'Sound',
        52: 'Vibration', 53: 'Speed', 54: 'Quit', 55: 'Game speed', 57: 'Off', 58: 'On', 59: 'OK',
        76: 'How to play', 77: 'Items', 189: 'Menu', 242: 'Turn sound on?', 243: 'Yes', 244: 'No',
        246: 'Quit the game?', 247: 'Loading', 250: 'Continue', 254: 'Enter your name',
        255: 'Rank: ', 256: 'Best: ', 323: 'Done'}
TEXT.update({2 + i: 'Item help %d' % (i + 1) for i in range(5)})
TEXT.update({8 + i: 'About %d' % (i + 1) for i in range(4)})
TEXT.update({12 + i: 'Intro page %d' % (i + 1) for i in range(3)})
TEXT.update({36 + i: 'Stone %d' % (i + 1) for i in range(4)})
TEXT.update({60 + i: 'Stage name %d' % (i + 1) for i in range(8)})
TEXT.update({287 + i: c for i, c in enumerate('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789')})

# Item event ids (startEvent's real events) that /text/itemN.dat offers, ten per mode, 8 modes.
EVENT_IDS = [2, 3] + list(range(5, 20))


def expand(names):
    out = []
    for name in names.split():
        m = re.search(r'\{(\d+)-(\d+)\}', name)
        if m:
            out += [name[:m.start()] + str(n) + name[m.end():]
                    for n in range(int(m.group(1)), int(m.group(2)) + 1)]
        else:
            out.append(name)
    return out


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(width, height, colour=CLEAR, length=None):
    """RGBA PNG of one colour; with length, a private ancillary chunk pads it to that size."""
    raw = (b'\0' + bytes(colour) * width) * height
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)))
    if length is not None:
        pad = length - len(data) - 24
        assert pad >= 0, (width, height, length)
        data += chunk(b'paDd', bytes(pad))
    return data + chunk(b'IEND', b'')


def font_png(width, height):
    """Indexed 1-bit strip, palette [000000, ff00ff]; index 1 (every pixel) is transparent."""
    raw = (b'\0' + b'\xff' * ((width + 7) // 8)) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes.fromhex('000000ff00ff')) + chunk(b'tRNS', b'\xff\x00')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def text_table(count):
    strings = [TEXT.get(i, 'Text %d' % i).encode('ascii') for i in range(count)]
    offsets, pos = [], 2 + 2 * (count + 1)
    for s in strings:
        offsets.append(pos)
        pos += len(s)
    offsets.append(pos)
    return struct.pack('<H', count) + struct.pack('<%dH' % (count + 1), *offsets) + b''.join(strings)


def midi():
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def wav(samples=800, rate=8000):
    data = bytes(2 * samples)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(data)) + data)


def main():
    files = {}
    for width, height, colour, folder, names in IMAGES:
        for name in expand(names):
            files['image/%s/%s.png' % (folder, name)] = png(width, height, colour)
    for stage, names in STAGES.items():
        for name in expand(names):
            size = STAGE_SIZES[name if name in STAGE_SIZES else name.rstrip('0123456789')]
            files['image/stage%d/%s.png' % (stage, name)] = png(*size)
    for name, groups in DATS.items():
        files['image/dat/%s.dat' % name] = b''.join(
            png(w, h, CLEAR, n) for w, h, lengths in groups for n in lengths)
    files['font/0_font.png'] = font_png(500, 9)
    files['text/text.scr'] = text_table(TEXT_COUNT)
    for n in range(4):
        files['text/item%d.dat' % n] = bytes(EVENT_IDS[i % len(EVENT_IDS)] for i in range(80))
    for n in range(8):
        files['sound/%d.mid' % n] = midi()
    for n in range(8, 11):
        files['sound/%d.wav' % n] = wav()
    for path, data in sorted(files.items()):
        target = os.path.join(OUT, path)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, 'wb') as out:
            out.write(data)
    print('wrote %d files under %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
