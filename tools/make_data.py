#!/usr/bin/env python3
"""Writes the games' data under src/main/resources: placeholder art, silent sounds, levels and help.

The art is a blank placeholder: every sprite is a flat-coloured 8-bit palette PNG of a sensible size,
packed into <folder>/all.pck as SpriteSet.load reads it. Run from the project's root:
    python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# One palette for every pack; index 0 is transparent
PALETTE = [(0, 0, 0), (0, 0, 0), (255, 255, 255), (150, 90, 40), (90, 50, 20), (255, 210, 0), (220, 40, 40),
           (40, 90, 230), (40, 180, 60), (128, 128, 128), (255, 140, 0), (150, 60, 200), (0, 200, 220),
           (20, 30, 90), (200, 200, 200), (255, 120, 180)]
BLANK, BLACK, WHITE, EARTH, DARK, GOLD, RED, BLUE, GREEN, GREY, ORANGE, PURPLE, CYAN, NAVY, LIGHT, PINK = range(16)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def idat(w, h, colour):
    rows = b''.join(b'\0' + bytes([colour]) * w for _ in range(h))
    return chunk(b'IDAT', zlib.compress(rows, 9))


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def pack(folder, sprites):
    """sprites: (name, width, height, palette index) each"""
    shared = chunk(b'PLTE', b''.join(bytes(c) for c in PALETTE)) + chunk(b'tRNS', b'\0')
    out = struct.pack('>h', len(sprites)) + b''.join(utf(s[0]) for s in sprites)
    out += struct.pack('>h', len(shared)) + shared
    for name, w, h, colour in sprites:
        ihdr = zlib.crc32(b'IHDR' + struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) & 0xffffffff
        out += struct.pack('>hhI', w, h, ihdr)
    for name, w, h, colour in sprites:
        data = idat(w, h, colour)
        out += struct.pack('>h', len(data)) + data
    write(folder + '/all.pck', out)


def png(path, w, h, colour):
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
    plte = b''.join(bytes(c) for c in PALETTE)
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', plte) + idat(w, h, colour)
          + chunk(b'IEND', b''))


def sounds(folder, names):
    """A tenth of a second of silence, 8 kHz 8-bit mono, for each name"""
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    for name in names:
        write('%s/%s.wav' % (folder, name), b'RIFF' + struct.pack('<I', len(body)) + body)


def help_text(folder, paragraphs):
    write(folder + '/help.dat', b''.join(utf(p) for p in paragraphs))


def nibbles(cells):
    return bytes((cells[i] << 4) | cells[i + 1] for i in range(0, len(cells), 2))


# Lode Runner: 16 x 16 tiles, 16 x 12 cells a level
LODE_TILES = {'.': 0, '#': 1, 'E': 2, 'H': 4, '-': 5, '$': 6, 'P': 7, 'X': 8, '@': 9}
LODE_LEVEL = [
    '................',
    'E......$........',
    '##H#######H#####',
    '..H.......H.....',
    '..H.......H-----',
    '..H..$....H....$',
    '#####H####H##H##',
    '.....H....H..H..',
    '.X...H...$H..H..',
    '###H####H####H##',
    '...H....H...PH.$',
    '################',
]


def lode():
    sprites = [('background', 16, 16, NAVY), ('background2', 16, 16, BLACK), ('background3', 16, 16, NAVY),
               ('background4', 16, 16, BLACK), ('background5', 16, 16, NAVY), ('brick', 16, 16, EARTH),
               ('brick_armour', 16, 16, GREY), ('door_open2', 16, 16, GREEN), ('door_close', 16, 16, DARK),
               ('brick_disappear1', 16, 16, WHITE), ('brick_disappear2', 16, 16, ORANGE),
               ('brick_disappear3', 16, 16, DARK), ('gold1', 10, 6, GOLD), ('gold2', 10, 6, ORANGE),
               ('gold3', 10, 6, GOLD), ('ladder', 16, 16, LIGHT), ('handrail', 16, 3, LIGHT),
               ('hero_idle', 10, 14, WHITE), ('enemy_idle', 10, 14, RED), ('hero_fall', 10, 14, WHITE),
               ('enemy_fall', 10, 14, RED)]
    for who, colour in (('hero', WHITE), ('enemy', RED)):
        sprites += [('%s_go%d' % (who, i), 10, 14, colour) for i in (1, 2, 3)]
        sprites += [('%s_ladder%d' % (who, i), 10, 14, colour) for i in (1, 2)]
        sprites += [('%s_rail%d' % (who, i), 10, 14, colour) for i in (1, 2)]
    pack('lode', sprites)
    # Each set holds ten levels; later levels move the gold and the enemy along the rows
    for number in range(2):
        data = bytes([16, 12])
        for index in range(10):
            level = [list(row) for row in LODE_LEVEL]
            shift = number * 10 + index
            if shift:
                level[1][7] = '.'
                level[1][3 + shift % 6] = '$'
                level[8][1] = '.'
                level[8][1 + shift % 3] = 'X'
            data += nibbles([LODE_TILES[c] for row in level for c in ''.join(row)])
        write('lode/set%d.bin' % number, data)
    sounds('lode', ['intro', 'start', 'die', 'burn', 'appear', 'respawn', 'exit', 'gold'])
    help_text('lode', [
        'Take all the gold, then climb to the exit that opens.',
        'Keys: 4 and 6 run left and right, 2 and 8 climb ladders and drop from handrails.',
        '7 or * digs a hole down to the left, 9 or # down to the right, 5 digs where you face.',
        'Enemies fall into holes and are buried when the brick grows back: 15 points. Gold is 10 points.',
        'An enemy that catches you costs a life. The left soft key pauses the game.'])


# Digger: 15 x 10 cells of 10 x 10 pixels; 0 earth, 1/2 open, 3 tunnel, 4 sack, 5 gold
DIG_LEVEL = [
    '000000000000003',
    '005000400050003',
    '000000000000003',
    '005500000005503',
    '000033333333333',
    '000000030000000',
    '005500030004000',
    '000000030000000',
    '040000030000550',
    '000000030000000',
]


def dig():
    size = 10
    sprites = [('diggerFull_1', size, size, GREEN), ('derevyashka', size, 8, GREEN), ('zemlya', size, size, DARK),
               ('blackSquare', size, size, BLACK), ('diamond', size, size, CYAN), ('diamondEat', size, size, BLANK),
               ('cherry', size, size, RED), ('sack_00', size, size, ORANGE), ('sack_01', size, size, ORANGE),
               ('sack_02', size, size, ORANGE), ('sack_03', size, size, DARK), ('gold_1', size, size, GOLD),
               ('gold_2', size, size, GOLD), ('gold_3', size, size, GOLD), ('bullet_01', 4, 4, WHITE),
               ('bullet_02', 4, 4, CYAN)]
    for variant in (1, 2, 3, 4):
        sprites += [('earth_%d' % variant, size, size, EARTH), ('earth%d_2' % variant, size, size, BLACK),
                    ('earth%d_3' % variant, size, size, BLACK), ('earth%d_4' % variant, size, size, GOLD)]
    sprites += [('earthMask_%d' % i, size, size, BLACK) for i in range(1, 6)]
    sprites += [('enemyGoUp_%d' % i, size, size, RED) for i in range(1, 5)]
    sprites += [('enemyGoSide_%d' % i, size, size, RED) for i in range(1, 5)]
    sprites += [('enemyEat_%02d' % i, size, size, PURPLE) for i in range(1, 9)]
    sprites += [('enemyDie_%d' % i, size, size, GREY) for i in range(1, 7)]
    sprites += [('enemyEatDeath_%d' % i, size, size, GREY) for i in range(1, 7)]
    sprites += [('diggerFull_%d' % i, size, size, GREEN) for i in range(2, 5)]
    sprites += [('diggerDie_%02d' % i, size, size, GREY) for i in range(1, 13)]
    sprites += [('bonus_anim%d' % i, size, size, PINK) for i in range(3)]
    pack('dig', sprites)
    cells = [int(c) for row in DIG_LEVEL for c in row]
    write('dig/levels.bin', nibbles(cells) * 72)
    sounds('dig', ['intro', 'start', 'eat', 'hit', 'fall', 'break', 'die', 'shoot'])
    help_text('dig', [
        'Dig through the earth and eat all the gold to finish the level.',
        'Keys: 2, 4, 6 and 8 dig up, left, right and down; 5 fires.',
        'Push a sack sideways; over a tunnel it wobbles and falls. After a fall of two rows it bursts into gold.',
        'A falling sack kills monsters, and you too. Eat the cherry to eat monsters for a while.',
        'Gold is 25 points, a shot monster 500, a crushed one 125. Every 20000 points gives a life.'])


def gal():
    sprites = [('life', 8, 8, GREEN), ('level', 6, 8, ORANGE), ('ship', 16, 10, WHITE), ('bullet', 2, 6, GOLD),
               ('mainship1', 18, 8, LIGHT), ('mainship2', 18, 8, GREY), ('shot1', 2, 6, CYAN),
               ('shot2', 2, 6, WHITE)]
    sprites += [('planet_%d' % i, 24, 24, colour) for i, colour in ((1, DARK), (2, NAVY), (3, PURPLE), (4, GREY))]
    sprites += [('ship_blow%d' % i, 18, 18, ORANGE) for i in range(1, 5)]
    sprites += [('blow%d' % i, 16, 16, ORANGE) for i in range(1, 4)]
    colours = [RED, PURPLE, BLUE, GREEN, CYAN, PINK, GOLD, ORANGE]
    for kind in range(1, 9):
        sprites += [('fly%d_%d' % (kind, frame), 12, 12, colours[kind - 1]) for frame in range(1, 6)]
    pack('gal', sprites)
    sounds('gal', ['intro', 'new', 'blowbee', 'blow', 'shootbee', 'shoot', 'leave', 'return', 'life'])
    help_text('gal', [
        'Shoot down every alien of the formation to reach the next level. There are 20 levels.',
        'Keys: 4 and 6 move the ship, 5 or 2 fires.',
        'Aliens leave the formation, dive at you and shoot. A hit or a ramming alien costs a life.',
        'The lower rows score less than the upper ones. An extra life comes at 5000 points.'])


if __name__ == '__main__':
    png('logo.png', 120, 60, 7)
    lode()
    dig()
    gal()
