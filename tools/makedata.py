#!/usr/bin/env python3
"""Writes every resource the game reads into the folder given as the first argument.

    python3 tools/makedata.py target/generated-resources/data

The pom runs this in generate-resources; the files end up at the jar root. The file has three parts:
  1. ENCODERS    -- byte layouts. The level-script records, event records, timed op scripts, tables and
                    the font follow the Java readers (ScriptRunner.loadScript, GameScreen storeEvent /
                    executeEvent / loadScript(op) / skipOpArgs, BitmapFont.load): little-endian. The
                    archive container, sprites, tile layers and text table follow the formats agreed
                    for GameCanvas, FloatText and Panel (big-endian).
  2. DESCRIPTION -- the game content: texts, tables, sprites, maps drawn as ASCII grids, actors, events,
                    op scripts written as tuples with named commands, and the menus.
  3. BUILD       -- puts the description into the archives and checks every script against the readers.
Art is placeholder: flat-colour rectangles, a 5x7 pixel font, short generated tones.
"""
import os
import struct
import sys
import zlib

# =====================================================================================================
# 1. ENCODERS
# =====================================================================================================

LE = {'u8': '<B', 's8': '<b', 'bool': '<B', 'u16': '<H', 's16': '<h', 'u32': '<I', 's32': '<i'}


def schema(text):
    """'name:type=default ...' -> [(name, type, default)]; defaults are 0 unless given."""
    out = []
    for f in text.split():
        name, rest = f.split(':')
        typ, _, dflt = rest.partition('=')
        out.append((name, typ, int(dflt) if dflt else 0))
    return out


# Level-script records (ScriptRunner.loadScript) and event records (storeEvent sizes), payload after
# the type byte. Field order and types are those the reader reads.
RECORDS = {
    'scene':      (1, 'number:u8'),                                  # 1-based scene index
    'header':     (2, 'stage:u8 player:u16 start:s16=-1 unused:s16'),
    'player':     (4, 'id:u16 x:s16 y:s16 sprite:u8 priority:u8 unused:u32 reload_ms:s16=1000'),
    'enemy':      (5, 'id:u16 x:s16 y:s16 sprite:u8 facing:s16=2304 anim:s16=2 box_x:s16=-96 box_y:s16=-96 '
                      'box_w:s16=192 box_h:s16=192 flags:u8 max_hp:s16=30 weapon:u8=1 move_row:u8 damage:s16 '
                      'kind:u8 visible:bool=1 p25:s16 p26:s16 z:u8 fire_row:u8=1 p29:u8 anim_offset:s16 '
                      'unused:u16 death_effect:s16=-1 wait_frames:s16=10'),   # frames between shots (state 10)
    'obstacle':   (6, 'id:u16 x:s16 y:s16 sprite:s8=-1 anim:s16 box_x:s16 box_y:s16 box_w:s16 box_h:s16 fall:u8 '
                      'unused:s16 move_pos:s16 prop2:s16 can_move:bool can_down:bool visible:bool=1 temp:s16 '
                      'prop1:s16 unused2:u16'),
    'region':     (8, 'id:u16 x:s16 y:s16 w:s16 h:s16 tx:s16 ty:s16 tw:s16 th:s16'),
    'chest':      (9, 'id:u16 x:s16 y:s16 sprite:u8 anim:s16 v0:s16 drop1:s16=-1 drop2:s16=-1 hp:s16 '
                      'death_anim:s8 idle_sprite:s8=-1 idle_anim:s8 hit_sprite:s8=-1 hit_anim:s8 '
                      'death_sprite:s8=-1 death_overlay:s8 removal_entry:s16=-1 height:s8'),
    'pickup':     (11, 'id:u16 x:s16 y:s16 visible:bool=1 sprite:u8 anim:s16 v0:s16=-1 v3:s16 v4:s16=-1 v5:s16=-1 '
                       'row:s8 v7:s8 v8:s16'),
    'door':       (17, 'id:u16 x:s16 y:s16 sprite:s8 anim:s16 active:bool=1 target:s8 arrive_x:s16 arrive_y:s16'),
    'arena':      (18, 'id:u16 x:s16 y:s16 w:s16 h:s16 active:bool=1 c1:s16 c2:s16 c3:s16 c4:s16 c5:s16 '
                       'done_event:s16=-1 done_entry:s16=-1 done_activate:s16'),   # applyGroupActions([7], [8], [9])
    'counter':    (19, 'id:u16 kind:s8 target:s16'),
    'trigger':    (23, 'id:u16 x:s16 y:s16 active:bool=1 v0:u8 w:s16 h:s16 event:s16=-1 activate:s16 '
                       'deactivate:s16 drop:s16 box_x:s16 box_y:s16 sprite:s16=-1 anim:s16 repeat:s8 entry:s16=-1'),
    'upgrade':    (25, 'row:s8 name:s16 info:s16 value:s32 price:s32 anim:s8'),                 # table D
    'item':       (50, 'sprite:u8 anim:s16 kind:s8 name:u8 info:u8 amount:s8 factor:s16 row:s8'),  # table A
    'ui':         (110, 'id:u16 x:s16 y:s16 type:s8 sprite:s16=-1 anim:s16 state:s16 p1:s16 p2:s16 p3:s16 '
                        'p4:s16 p5:s16 p6:s16 p7:s16 height:s8 z:s8'),
    'special':    (113, 'kind:s8 event:s16'),
    'ui_config':  (114, 'id:s8 v1:s16 v2:s16 v3:s16 v4:s16 v5:s16 v6:s16 v7:s16'),
    'shot':       (120, 'sprite:s16 launch:s16 travel:s16 impact:s16 row:s8 speed:s16 reach:s16 damage:s16'),  # B
    'weapon':     (121, 'row:s8 name:s16 info:s16 cap:s16 price:s16 anim:s8 mode:s8 reserve:s8 magazine:s8 '
                        'cooldown:s16 bonus:s16'),                                           # table C
    'constants':  (122, 'aim:s16 per_pickup:s16 continue_price:s16 clear_bonus:s16 kill0:s16 kill1:s16 '
                        'kill2:s16 c7:s16 c8:s16 c9:s16 melee:s8'),                          # gameConstants
    # event records: executeEvent reads them from the stored bytes
    'ev_dialog':   (60, 'id:s16 text:s16 speaker:s16=-1 icon:s16=-1 callback:s16=-1'),
    'ev_caption':  (61, 'id:s16 text:s16 ms:s16=3000'),                 # shows text 'text' (225..254)
    'ev_entry':    (62, 'id:s16 entry:s16 ff:s16 overlay:u8 resume:u8'),
    'ev_qte':      (63, 'id:s16 p1:s16 p2:s16 p3:s16 ms:s16 ok:s16 fail:s16'),
    'ev_chain':    (66, 'id:s16 e1:s16=-1 e2:s16=-1 e3:s16=-1'),
    'ev_activate': (67, 'id:s16 actor:s16'),
    'ev_mode':     (80, 'id:s16 mode:s8'),
    'ev_start':    (81, 'id:s16 value:s8'),
    'ev_continue': (82, 'id:s16 kind:s8'),
    'ev_camera':   (112, 'id:s16 x:s16 y:s16 ms:s16'),
}
RECORDS = dict((k, (t, schema(s))) for k, (t, s) in RECORDS.items())
# record sizes including the type byte: what loadScript consumes (flow_and_data.md 3a), checked below
RECORD_SIZE = {1: 2, 2: 8, 4: 15, 5: 44, 6: 34, 8: 19, 9: 28, 11: 23, 17: 16, 18: 28, 19: 6, 23: 32,
               25: 15, 50: 11, 110: 30, 113: 4, 114: 16, 120: 16, 121: 18, 122: 22,
               60: 11, 61: 7, 62: 9, 63: 15, 66: 9, 67: 5, 80: 4, 81: 4, 82: 4, 112: 9}

# Timed op-script commands (ScriptRunner.runOpTrack): name -> (opcode, argument types).
OPS = {
    'cam_topleft': (11, 's16 s16'), 'cam_centre': (12, 's16 s16'), 'cam_follow': (13, 'u8 s16 s16'),
    'move': (21, 's16 s16'), 'anim': (22, 's16'), 'event': (37, 's16'),     # 26/47 set the height
    'move_created': (41, 's16 s16'), 'frame': (45, 's16'), 'anim_created': (42, 'u8'),
    'show': (50, 's16'), 'remove': (51, 's16'), 'dialog': (53, 's16 s16 s16'), 'control': (54, 'bool'),
    'sound': (55, 's8 bool'), 'shake': (57, 's16'), 'save_settings': (58, ''),
    'choice': (61, 's16 ' * 11), 'wait': (62, 's8 s16 s16'), 'start_entry': (64, 's16 s16 bool bool'),
    'skippable': (66, 'bool'), 'set_health': (70, 's16 s16'), 'next_scene': (77, ''),
    'ui_state': (79, 's16 s16'), 'ui_open': (80, 's16'), 'ui_apply': (81, 's16'),
    'continue': (82, 's16 s16'), 'start_map': (83, 's8'), 'mode': (84, 's8'), 'checkpoint_retry': (85, ''),
    'checkpoint': (86, 's16'), 'toggle_sound': (87, 's8 s8'), 'new_game': (91, ''), 'website': (92, 's16'),
}
# bytes the op-script parser (GameScreen skipOpArgs) skips per opcode; must equal what the player reads
SKIP = {11: 4, 12: 4, 13: 5, 21: 4, 22: 2, 23: 4, 24: 4, 25: 2, 26: 2, 27: 2, 28: 8, 29: 5, 31: 4, 34: 4,
        36: 8, 37: 2, 38: 4, 39: 6, 41: 4, 42: 1, 43: 4, 44: 4, 45: 2, 46: 2, 47: 2, 50: 2, 51: 2, 52: 4,
        53: 6, 54: 1, 55: 2, 56: 0, 57: 2, 58: 0, 59: 1, 60: 4, 61: 22, 62: 5, 63: 0, 64: 6, 65: 12, 66: 1,
        68: 2, 69: 4, 70: 4, 71: 10, 72: 8, 73: 8, 74: 2, 75: 9, 76: 4, 77: 0, 79: 4, 80: 2, 81: 2, 82: 4,
        83: 1, 84: 1, 85: 0, 86: 2, 87: 2, 88: 0, 89: 20, 90: 0, 91: 0, 92: 2}
TRACK_TYPES = {'plain': 0, 'camera': 1, 'bind': 2, 'create': 3}


def pack_le(types, values):
    return b''.join(struct.pack(LE[t], int(v)) for t, v in zip(types, values))


def encode_record(kind, fields):
    rtype, sch = RECORDS[kind]
    names = [n for n, _, _ in sch]
    for k in fields:
        if k not in names:
            raise ValueError('%s has no field %s' % (kind, k))
    data = bytes([rtype]) + pack_le([t for _, t, _ in sch], [fields.get(n, d) for n, t, d in sch])
    assert len(data) == RECORD_SIZE[rtype], (kind, len(data))
    return data


def encode_cmd(cmd):
    code, types = OPS[cmd[0]]
    types = types.split()
    args = [1 if a is True else 0 if a is False else a for a in cmd[1:]]
    assert len(args) == len(types), cmd
    data = pack_le(types, args)
    assert len(data) == SKIP[code], cmd
    return bytes([code]) + data


def encode_opscript(entries):
    """entries: [(entry id, [(track kind, operand, interpolate, [(time in 1/10 s, cmd, ...), ...]), ...])]"""
    head, body = [struct.pack('<B', len(entries))], []
    for eid, tracks in entries:
        head.append(struct.pack('<hb', eid, len(tracks)))
        for kind, operand, interp, records in tracks:
            body.append(struct.pack('<bb', TRACK_TYPES[kind], 1 if interp else 0))
            if kind in ('bind', 'create'):
                body.append(struct.pack('<h', operand))
            body.append(struct.pack('<h', len(records)))
            for rec in records:
                cmds = rec[1:]
                assert len(cmds) <= 127
                body.append(struct.pack('<hB', rec[0], len(cmds)) + b''.join(encode_cmd(c) for c in cmds))
    return b''.join(head + body)


def archive(entries):
    """formats.md container: u16 count, count x {u8 type, s32 length}, then the entry bytes."""
    entries = [e if isinstance(e, tuple) else (0, e) for e in entries]
    return (struct.pack('>H', len(entries)) + b''.join(struct.pack('>Bi', t, len(d)) for t, d in entries)
            + b''.join(d for _, d in entries))


def text_table(texts):
    count = max(texts) + 1
    out = [struct.pack('>H', count)]
    for i in range(count):
        s = texts.get(i, '').encode('utf-8')
        out.append(struct.pack('>H', len(s)) + s)
    return b''.join(out)


def sprite(spec):
    """formats.md sprite blob. spec: type, frames [(argb, box0, box1 or None)], anims [[(frame, ms), ...]]."""
    colours = []
    for c, _, _ in spec['frames']:
        if c not in colours:
            colours.append(c)
    out = [struct.pack('>BB', spec.get('type', 1), len(colours))]
    out += [struct.pack('>I', c) for c in colours]
    out.append(struct.pack('>H', len(spec['frames'])))
    for c, b0, b1 in spec['frames']:
        b1 = b1 or b0
        out.append(struct.pack('>B8h', colours.index(c), *(tuple(b0) + tuple(b1))))
    out.append(struct.pack('>H', len(spec['anims'])))
    for steps in spec['anims']:
        out.append(struct.pack('>H', len(steps)) + b''.join(struct.pack('>HH', f, ms) for f, ms in steps))
    data = b''.join(out)
    assert len(data) > 26
    return data


def tile_layer(rows, tile_of):
    """Three Panel.loadLayer blobs: u16 cols, u16 rows; tile indices row-major (0xFF empty); attributes."""
    h, w = len(rows), len(rows[0])
    tiles = bytes(tile_of(ch) for row in rows for ch in row)
    return [struct.pack('>HH', w, h), tiles, bytes(w * h)]


def font(glyphs, cell=8):
    """BitmapFont glyph file, 1 bpp: u16 LE count, u8 cell, u8 bpp, then per glyph u16 LE code, u8 width,
    1 + (width*cell >> 3) bytes, pixel n = y*width + x at bit n & 7 of byte n >> 3."""
    out = [struct.pack('<HBB', len(glyphs), cell, 1)]
    for ch, cols in glyphs:
        width = len(cols) + 1                      # one blank column as letter spacing
        bits = bytearray(1 + ((width * cell) >> 3))
        for y in range(cell):
            for x, col in enumerate(cols):
                if col >> y & 1:
                    n = y * width + x
                    bits[n >> 3] |= 1 << (n & 7)
        out.append(struct.pack('<HB', ord(ch), width) + bytes(bits))
    return b''.join(out)


def png(w, h, rgb):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(freq, ms, rate=8000):
    n = rate * ms // 1000
    period = max(2, rate // freq)
    samples = bytes(200 if (i % period) < period // 2 else 56 for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', n) + samples)


def midi(notes, program=0, tick=48):
    track = bytes([0x00, 0xC0, program])
    for note in notes:
        track += bytes([0x00, 0x90, note, 0x60]) + bytes([tick, 0x80, note, 0x40])
    track += bytes([0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# =====================================================================================================
# 2. DESCRIPTION
# =====================================================================================================

def R(record, **fields):
    """One level-script record or event record of RECORDS."""
    return (record, fields)


def cell(c, r):
    """Pixel centre of tile column c, row r."""
    return c * 16 + 8, r * 16 + 8


# F21 entries 0.. = sprite slots 16..; records name them by slot - 16 (pick-ups and table A by slot - 10)
ACTOR_SPRITES = ['player', 'enemy', 'shots', 'chest', 'qte', 'items', 'door', 'npc']
SPR = dict((n, i) for i, n in enumerate(ACTOR_SPRITES))
ITEM_SPRITE = 16 + SPR['items'] - 10
assert SPR['qte'] == 4                         # the quick-time prompts draw sprite slot 20

# ---- texts (GameCanvas.getText ids; flow_and_data.md 4.4). Captions of event 61 are 225..254. --------
TEXTS = {
    1: 'Select', 2: 'Back', 5: 'Skip', 6: 'Buy', 7: 'Cancel', 8: 'Pause', 12: 'Buy',
    27: 'Confirm purchase', 35: 'Got: ', 59: 'Bonus: 5000 added!',
    60: 'Trial version: buy the full game to play further maps.', 66: 'SHOP',
    75: 'All maps unlocked!', 76: 'Back in action!', 91: 'Grenade',
    104: 'Halt!', 105: 'Who goes there?', 106: 'Intruder!', 107: 'Get him!',   # enemies' calls (Enemy state 4)
    # table A names (124 + byte) and second texts
    124: 'Medkit', 125: 'Grenade pack', 126: 'Ammo clip', 127: 'Gold badge',
    128: 'Restores half of your health.', 129: 'Two extra grenades.', 130: 'One extra magazine.',
    131: 'A collectible, worth a bonus.',
    # shop
    132: 'Weapons', 133: 'Armor', 134: 'Health', 135: 'Upgrades', 136: 'Specials',
    137: 'Out of ammo!', 138: 'Not enough money.', 139: 'Purchase complete.', 140: 'Reloading...',
    141: 'Equipped: ', 142: 'Money: ', 143: 'Name: ', 144: 'Price: ', 145: 'Info: ',
    149: 'Ammo cap: ', 150: 'Armor level: ', 151: 'Max HP +', 152: 'No weapon equipped',
    154: 'Reload time: ', 155: 'Ammo reserve: ', 156: 'Continue price: ', 157: 'Grenades: ',
    158: 'Melee damage: ', 159: 'unlimited',
    # table C names / infos
    160: 'Pistol', 161: 'Reliable sidearm.', 162: 'SMG', 163: 'Fast, light rounds.',
    164: 'Shotgun', 165: 'Heavy slugs, slow.', 166: 'Rifle', 167: 'Strong and quick.',
    168: 'Launcher', 169: 'Lobbed blast.', 170: 'Grenade', 171: 'Thrown, explodes.',
    # table D names / infos (rows 0..16)
    172: 'Cloth', 173: 'No protection.', 174: 'Light vest', 175: 'A little protection. Free.',
    176: 'Kevlar', 177: 'Good protection.', 178: 'Plate', 179: 'Heavy protection.',
    180: 'Exo suit', 181: 'Best protection.', 182: 'Health 100', 183: 'Starting health.',
    184: 'Health 130', 185: 'More health.', 186: 'Health 160', 187: 'More health.',
    188: 'Health 200', 189: 'More health.', 190: 'Health 250', 191: 'Most health.',
    192: 'Fast reload', 193: 'Shorter reload time.', 194: 'Cheap continue', 195: 'Lower continue price.',
    196: 'Endless ammo', 197: 'Unlimited reserve.', 198: 'Grenade belt', 199: 'Carry five grenades.',
    200: 'Brass knuckles', 201: 'Stronger melee.', 202: 'Money pack', 203: 'Adds money.',
    204: 'Full version', 205: 'Unlocks every map.',
    # captions (event 61, ids 225..254: the block that mapIndex leaves as it is)
    225: 'Warehouse - ground floor', 226: 'The guard lets you pass.', 227: 'The guard shrugs and turns away.',
    228: 'Quick! Press FIRE, then UP!', 229: 'Nice reflexes!', 230: 'Too slow!',
    231: 'Back in the warehouse.', 232: 'Storage hall: clear it out!', 233: 'Back in the storage hall.',
    234: 'Area clear. The exit is open.', 235: 'Stage clear!', 236: 'Rooftop',
    237: 'You held out. The exit is open.', 238: 'The crate breaks open.',
    # dialogs and choices
    250: 'Guard: Stop right there! Who sent you?', 251: 'Guard: Answer me.',
    252: 'The boss sent me.', 253: 'None of your business.', 254: 'Progress reset. All maps are locked again.',
    # menu labels (records 110, see MENUS)
    300: 'MAIN MENU', 301: 'Play', 302: 'Continue', 303: 'Shop', 304: 'Sound on/off', 305: 'Vibration on/off',
    306: 'New game', 307: 'Website',
    310: 'PAUSED', 311: 'Resume', 312: 'Quit to menu',
    320: 'GAME OVER', 321: 'Continue (pay)', 322: 'Retry from checkpoint', 323: 'Quit to menu',
    330: 'STAGE CLEAR', 331: 'Next map', 332: 'Replay map 1', 333: 'Main menu', 334: 'Earnings: ',
    340: 'TRIAL OVER', 341: 'OK',
}

# ---- tables: F2 entry 0, loaded with the menu (phase 4) ----------------------------------------------
TABLES = [
    R('constants', aim=10, per_pickup=100, continue_price=-200, clear_bonus=1000, kill0=50, kill1=75,
      kill2=100, melee=10),
    # table B, projectiles: sprite = F21 entry (slot 16 + v); animations of sprite 'shots'
    R('shot', row=1, sprite=2, launch=0, travel=4, impact=8, speed=12, reach=6, damage=10),    # bullet
    R('shot', row=2, sprite=2, launch=10, travel=10, impact=14, speed=6, reach=32, damage=40),  # lobbed
    R('shot', row=3, sprite=2, launch=16, travel=20, impact=24, speed=14, reach=8, damage=25),  # slug
    # table C, weapons (row = kind; mode = table B row; anim = shop picture of sprite slot 14)
    R('weapon', row=1, name=160, info=161, cap=9, price=0, anim=15, mode=1, reserve=5, magazine=12,
      cooldown=400, bonus=0),
    R('weapon', row=2, name=162, info=163, cap=9, price=800, anim=16, mode=1, reserve=4, magazine=30,
      cooldown=150, bonus=2),
    R('weapon', row=3, name=164, info=165, cap=6, price=3000, anim=17, mode=3, reserve=3, magazine=6,
      cooldown=700, bonus=15),
    R('weapon', row=4, name=166, info=167, cap=6, price=5000, anim=18, mode=1, reserve=3, magazine=20,
      cooldown=250, bonus=8),
    R('weapon', row=5, name=168, info=169, cap=3, price=9000, anim=19, mode=2, reserve=2, magazine=3,
      cooldown=1200, bonus=30),
    R('weapon', row=7, name=170, info=171, cap=9, price=0, anim=20, mode=2, reserve=3, magazine=1,
      cooldown=800, bonus=20),
    R('weapon', row=8, mode=1),                     # empty (no magazine, no reserve): unarmed guards never fire
    # table D, shop rows: 0-4 armor tiers, 5-9 max HP (row 5 = starting HP), 10-14 upgrades, 15-16 specials
    R('upgrade', row=0, name=172, info=173, value=0, price=0, anim=15),
    R('upgrade', row=1, name=174, info=175, value=1, price=0, anim=16),
    R('upgrade', row=2, name=176, info=177, value=2, price=1500, anim=17),
    R('upgrade', row=3, name=178, info=179, value=3, price=3000, anim=18),
    R('upgrade', row=4, name=180, info=181, value=4, price=6000, anim=19),
    R('upgrade', row=5, name=182, info=183, value=100, price=0, anim=20),
    R('upgrade', row=6, name=184, info=185, value=130, price=800, anim=20),
    R('upgrade', row=7, name=186, info=187, value=160, price=2000, anim=20),
    R('upgrade', row=8, name=188, info=189, value=200, price=4000, anim=20),
    R('upgrade', row=9, name=190, info=191, value=250, price=8000, anim=20),
    R('upgrade', row=10, name=192, info=193, value=600, price=1000, anim=21),    # reload ms -> slot 9
    R('upgrade', row=11, name=194, info=195, value=-100, price=1500, anim=21),   # continue price -> slot 10
    R('upgrade', row=12, name=196, info=197, value=-1, price=9000, anim=21),     # reserve -> slot 3
    R('upgrade', row=13, name=198, info=199, value=5, price=1200, anim=22),      # grenades -> slot 5
    R('upgrade', row=14, name=200, info=201, value=20, price=1000, anim=23),     # melee -> slot 11
    R('upgrade', row=15, name=202, info=203, value=10000, price=0, anim=24),     # money pack
    R('upgrade', row=16, name=204, info=205, value=0, price=5000, anim=24),      # full version
    # table A, items and drops: sprite = slot 10 + v, name/info = 124 + v
    R('item', row=0, sprite=ITEM_SPRITE, anim=0, kind=0, name=0, info=4, amount=5, factor=10),   # heal 50 %
    R('item', row=1, sprite=ITEM_SPRITE, anim=1, kind=2, name=1, info=5, amount=2),              # grenades
    R('item', row=2, sprite=ITEM_SPRITE, anim=2, kind=2, name=2, info=6, amount=1),              # gun reserve
    R('item', row=3, sprite=ITEM_SPRITE, anim=3, kind=4, name=3, info=7),                        # collectible
]

# ---- menus: Input controllers (records 110), as Input.java reads them: ------------------------------
# title (type 0): drawn only; p1 title text.  item (type 1): p1 label text, p2 event run when chosen
# (-1 none), p4 result mode (101..104 -> Input.mode, then handleInputResult).  The record's state is the
# page: 103 the main menu, 101/102 the result pages (Input.resultScreenId); op 'ui_open' <item id>
# opens the page of that item with the cursor on it.
# ui_config (record 114): v1 continueEntry, v2 retryEntry, v3 optionItem.
MENU_X, MENU_TITLE_Y, MENU_FIRST_Y, MENU_STEP = 180, 60, 110, 28
MAIN_MENUS = [  # F19 (menu scene)
    dict(id=103, title=300, back=-1, items=[  # (item id, label, event, result mode)
        (120, 301, 11, 0), (121, 302, 12, 0), (122, 303, 14, 0), (123, 304, 15, 0),
        (124, 305, 16, 0), (125, 306, 17, 0), (126, 307, 18, 0)]),
    dict(id=101, title=340, back=-1, items=[(130, 341, -1, 103)]),
    dict(id=102, title=330, back=-1, items=[(140, 331, -1, 101), (141, 332, -1, 102), (142, 333, -1, 103)],
         values=[(143, 334, 0)]),         # (id, label, GameScreen.stageResults index drawn after it): [0] earnings
]
GAME_MENUS = [  # F2 entry 1 (global script), opened by the pause / game-over entries 900, 901
    dict(id=200, title=310, back=1002, items=[(201, 311, 1002, 0), (202, 312, 1003, 0)]),
    dict(id=210, title=320, back=-1, items=[(211, 321, 1004, 0), (212, 322, 1006, 0), (213, 323, 1003, 0)]),
]
MENU_CONFIG = R('ui_config', id=0, v1=7, v2=8, v3=121)

# ---- boot scene: F17 --------------------------------------------------------------------------------
BOOT_SCRIPT = [R('header', stage=0, player=0, start=10),
               R('ev_entry', id=10, entry=1)]              # runs in state 6, after the load
BOOT_ENTRIES = [(1, [('plain', 0, False, [(1, ('start_map', 103))])])]   # applyResultScore(103): the menu

# ---- menu scene: F19 --------------------------------------------------------------------------------
MENU_SCRIPT = [
    R('header', stage=0, player=0, start=10), MENU_CONFIG,
    R('ev_entry', id=10, entry=1),        # start: music, open the main menu
    R('ev_entry', id=0, entry=1),         #   the same when scene 0 was left through a door (event 0)
    R('ev_start', id=11, value=0),        # Play: map 0
    R('ev_entry', id=12, entry=2),        # Continue
    R('ev_start', id=13, value=-1),       #   ... next map when one is unlocked
    R('ev_mode', id=14, mode=2),          # Shop
    R('ev_entry', id=15, entry=3),        # Sound
    R('ev_entry', id=16, entry=4),        # Vibration
    R('ev_entry', id=17, entry=5),        # New game
    R('ev_entry', id=18, entry=6),        # Website
]
MENU_ENTRIES = [
    # the menu then opens on the page applyResultScore chose (Input.resultScreenId: 103 menu, 102 results)
    (1, [('plain', 0, False, [(0, ('sound', 0, True))])]),
    (2, [('plain', 0, False, [(0, ('continue', 13, 0))])]),
    (3, [('plain', 0, False, [(0, ('toggle_sound', 0, 0))])]),
    (4, [('plain', 0, False, [(0, ('toggle_sound', 1, 0))])]),
    (5, [('plain', 0, False, [(0, ('new_game',), ('dialog', 254, -1, -1))])]),
    (6, [('plain', 0, False, [(0, ('website', 0))])]),
    (7, [('plain', 0, False, [(0, ('start_map', -1))])]),     # continueEntry: next map
    (8, [('plain', 0, False, [(0, ('start_map', 0))])]),      # retryEntry: map 0 again
]

# ---- global script: F2 entry 1 (events >= 1000 are kept for the whole map) ----------------------------
GLOBAL_SCRIPT = [
    R('special', kind=0, event=1000), R('special', kind=1, event=1001), R('special', kind=3, event=1008),
    MENU_CONFIG,
    R('ev_entry', id=1000, entry=900),    # pause (Input.igmEvent)
    R('ev_entry', id=1001, entry=901),    # game over (Input.gameOverEvent)
    R('ev_entry', id=1002, entry=902),    # resume
    R('ev_start', id=1003, value=103),    # quit to the menu
    R('ev_entry', id=1004, entry=903),    # continue: pay and heal
    R('ev_continue', id=1005, kind=0),
    R('ev_entry', id=1006, entry=904),    # retry from the checkpoint
    R('ev_continue', id=1007, kind=1),
    R('ev_start', id=1008, value=102),    # next-map event (op next_scene): stage clear
]
# timed entries every scene carries (the global events above start them)
COMMON_ENTRIES = [
    (900, [('plain', 0, False, [(0, ('sound', -1, False), ('mode', 1), ('ui_open', 201))])]),
    (901, [('plain', 0, False, [(0, ('sound', -1, False), ('mode', 1), ('ui_open', 211))])]),
    (902, [('plain', 0, False, [(0, ('mode', 0))])]),   # the music paused with the game comes back (resumeSong)
    (903, [('plain', 0, False, [(0, ('mode', 0), ('sound', 3, True), ('event', 1005))])]),
    (904, [('plain', 0, False, [(0, ('sound', 3, True)), (1, ('event', 1007))])]),   # not at once: its
    # loadStage (event 82 byte 1) resets the running entry, so it must not run inside startEvent
]

# ---- sprites ----------------------------------------------------------------------------------------
def flat(frames, ms=200, type=1):
    """One animation per frame."""
    return dict(type=type, frames=frames, anims=[[(i, ms)] for i in range(len(frames))])


def directional(groups, box):
    """Four animations (up, right, down, left) per group (argb, steps, ms); frame n belongs to anim n."""
    frames, anims = [], []
    big = (box[0] - 4, box[1] - 4, box[2] + 8, box[3] + 8)
    for argb, steps, ms in groups:
        for d in range(4):
            anims.append([(len(frames), ms)] * steps)
            frames.append((argb, box, big))
    return dict(type=1, frames=frames, anims=anims)


BODY = (-8, -48, 16, 48)            # anchored at the feet: shots leave 45 px up (Actor.offsetTable)
PLAYER = directional([(0xff3060e0, 1, 500), (0xff4080ff, 2, 150), (0xffff9020, 3, 100), (0xffffe040, 2, 100),
                      (0xff40c040, 3, 120), (0xffff4040, 2, 150), (0xffa02020, 4, 150), (0xff606060, 1, 1000),
                      (0xff40e0e0, 3, 150), (0xff203080, 1, 500), (0xff3060e0, 2, 80), (0xffa040e0, 4, 150)],
                     BODY)  # idle walk melee shoot throw hurt dying dead vault cover turn flourish
ENEMY = directional([(0xffc03030, 1, 500), (0xffe05050, 2, 150), (0xffc03030, 1, 500), (0xffff8000, 3, 100),
                     (0xffff8000, 3, 100), (0xffffffff, 2, 100), (0xff802020, 4, 150), (0xff505050, 1, 1000)],
                    BODY)   # idle walk (8 unused) attack attack2 hit dying dead
NPC = directional([(0xffa040c0, 1, 500), (0xffc060e0, 2, 150)], BODY)
NPC['frames'].append((0xff40ffff, (-4, -4, 8, 8), None))                  # anim 8: the drone
NPC['anims'].append([(8, 100)])
B, G, S, I, W = ((0xffffff40, (-3, -3, 6, 6), None), (0xff40c040, (-4, -4, 8, 8), None),
                 (0xffff8020, (-4, -4, 8, 8), None), (0xffff6000, (-8, -8, 16, 16), None),
                 (0xff909090, (-6, -6, 12, 12), None))
BLAST = (0xffff4000, (-32, -32, 64, 64), None)
SHOTS = dict(frames=[B, G, S, I, W, BLAST],   # anims per table B: launch, travel (+quarter), impact, +1 wall
             anims=[[(0, 100)]] * 8 + [[(3, 60)] * 3, [(4, 60)] * 3] + [[(1, 100)]] * 4
             + [[(5, 80)] * 4, [(4, 60)] * 3] + [[(2, 100)]] * 8 + [[(3, 60)] * 3, [(4, 60)] * 3])
CHEST = dict(frames=[(0xff8b5a2b, (-8, -8, 16, 16), (-12, -12, 24, 24)), (0xff4a2a10, (-8, -2, 16, 10), None),
                     (0xffffc000, (-8, -10, 16, 4), None), (0xffffffff, (-10, -10, 20, 20), None),
                     (0xffff8000, (-12, -12, 24, 24), None), (0xff707070, (-6, -2, 12, 6), None)],
             anims=[[(0, 500)], [(1, 100)] * 4, [(2, 300)], [(3, 80), (2, 80)], [(4, 100)] * 3, [(5, 500)]])
# QTE prompts: for each base b in 16, 19, .. 43: b prompt (loop), b+1 hit, b+2 missed
QTE_COLOURS = [0xff8080ff, 0xff80ff80, 0xffffff80, 0xffff80ff, 0xff80ffff, 0xffffffff, 0xffffa040, 0xffa0a0ff,
               0xffa0ffa0, 0xffffa0a0]
QTE = dict(frames=[(0xff00c000, (-14, -14, 28, 28), None), (0xffc00000, (-14, -14, 28, 28), None)]
           + [(c, (-14, -14, 28, 28), None) for c in QTE_COLOURS],
           anims=[[(0, 100)]] * 16 + [a for k in range(10)
                                      for a in ([(2 + k, 300)], [(0, 100)] * 3, [(1, 100)] * 3)])
ITEMS = flat([(0xffff3030, (-6, -6, 12, 12), None), (0xff30a030, (-6, -6, 12, 12), None),
              (0xffe0c020, (-6, -6, 12, 12), None), (0xffffd700, (-6, -6, 12, 12), None)], 300)
DOOR = flat([(0xffc08040, (-8, -8, 16, 16), None)])
TILE_NAMES = ['floor', 'wall', 'cover', 'mat', 'trigger', 'exit', 'arena', 'grass']
# tile sets load mirrored (loadSprite(.., true, true) -> applyFlip), so the box is drawn at x = -(-16) - 16 = 0
TILESET = flat([(c, (-16, 0, 16, 16), None) for c in (0xff383838, 0xff806040, 0xff6b8e23, 0xff4060a0,
                                                   0xff208080, 0xff20a040, 0xff503030, 0xff2f4f2f)], 500, type=0)
HUD = dict(frames=[(0xffffffff, (0, 0, 10, 10), None), (0xff000000, (0, 0, 2, 2), None),
                   (0xff000000, (0, 0, 2, 2), None), (0xff000000, (0, 0, 2, 2), None),
                   (0xffc0c0c0, (0, 0, 102, 10), None), (0xffe02020, (1, 1, 100, 8), None)]
           + [(c, (-6, -14, 12, 12), None) for c in (0xffffffff, 0xff40ff40, 0xffff4040, 0xffffff40,
                                                      0xff40ffff, 0xffff40ff)],
           anims=[[(6 + i, 400)] for i in range(6)])                   # soft-key icons 0..5
BUBBLE = flat([(0xffffffff, (0, 0, 10, 6), None), (0xffffffff, (0, 0, 4, 4), None),
               (0xffffffff, (-4, 0, 4, 4), None), (0xffffffff, (-4, -4, 4, 4), None),
               (0xffffffff, (0, -4, 4, 4), None)])
LOADING = flat([(0xff40c040, (-100, -4, max(2, 20 * i), 8), None) for i in range(11)], 100)
PICTURES = [0xff4080ff, 0xff40c0ff, 0xffff8020, 0xff80ff40, 0xffff4040, 0xff40c040, 0xffc0c0c0, 0xffe0e040,
            0xffffd700, 0xffa040e0]
# the shop page (at 180,130 in the band y 100..159): item picture = anim row[5] (15..24), badge at 180,115
SHOP = dict(frames=[(0xff000000, (0, 0, 2, 2), None), (0xff40c040, (24, -13, 12, 12), None),
                    (0xffffff40, (24, -13, 12, 12), None), (0xffff4040, (24, -13, 12, 12), None)]
            + [(c, (-20, -28, 40, 24), None) for c in PICTURES],                 # frames 4..13: pictures
            anims=[[(0, 500)]] * 15 + [[(4 + i, 500)] for i in range(10)] + [[(0, 500)]] * 18
            + [[(1, 500)], [(2, 500)], [(3, 500)]])   # 15..24 pictures; 43 owned, 44 buyable, 45 locked
UI = dict(frames=[(0xffffffff, (-10, -10, 10, 10), None), (0xffffff00, (-64, -44, 128, 88), None)]
          + [(0xff202020, (0, 0, 2, 2), None)] * 7
          + [(0xff909090, (-50, 0, 48, 22), None)]                 # frame 9: weapon icon (HUD, at 360,0)
          + [(0xff202020, (0, 0, 2, 2), None)] * 3
          + [(0xffffffff, (0, 0, 14, 8), None)]                    # frame 13: "unlimited" icon
          + [(0xffffff00, (-20, -3, 40, 2), None)],                # frame 14: shop cursor, under the picture
          anims=[[(0, 500)]] * 14 + [[(14, 500)]])                 # 13 button, 14 shop cursor
BACKGROUND = flat([(0xff000000, (0, 0, 2, 2), None), (0xff101840, (0, 0, 240, 320), None)])
TITLE = flat([(0xff000000, (0, 0, 2, 2), None)])

# sprite archives (None = empty entry, i.e. no sprite in that slot)
F16 = [TITLE]                                                  # slot 0
F18 = [BACKGROUND, UI, None, None]                             # slots 1..4
F20 = [HUD, BUBBLE, None, None, SHOP, LOADING]                 # slots 10..15
F21 = [dict(player=PLAYER, enemy=ENEMY, shots=SHOTS, chest=CHEST, qte=QTE, items=ITEMS, door=DOOR,
            npc=NPC)[n] for n in ACTOR_SPRITES] + [None] * (22 - len(ACTOR_SPRITES))   # slots 16..37
F22 = [None, None, TILESET, None, TILESET, None, TILESET]      # stage 0: entries 2, 4, 6 = layers 0, 2, 3

# ---- sounds: F15, entries 0..3 music (MIDI, type 1), 4..9 effects (WAV, type 0) ------------------------
SOUNDS = [('midi', [60, 64, 67, 72, 67, 64], 0),                # 0 menu
          ('midi', [72, 76, 79, 84], 56),                       # 1 result jingle
          ('midi', [57, 60, 64, 57, 60, 65], 48),               # 2 cut-scene
          ('midi', [48, 55, 52, 55, 48, 55, 53, 55], 33),       # 3 scene
          ('wav', 880, 120), ('wav', 440, 150), ('wav', 660, 80),  # 4 pick-up, 5 answer, 6 snap
          ('wav', 1200, 60), ('wav', 220, 400), ('wav', 520, 100)]  # 7, 8 dying, 9

# ---- maps ----------------------------------------------------------------------------------------------
# Grid characters: tile drawn on layer 0 and collision code on layer 4 (1 free, 3 cover, 4 wall).
# Upper-case letters mark actor positions (floor underneath), lower-case letters mark zones.
# Code 2 (flags 64 + 2): grass, drawn over the actors in it (drawTiles); an enemy on it may leave its post
# (Actor.isBlocked): 'p', and 'W' for the post of such an enemy.
LEGEND = {'#': ('wall', 4), '.': ('floor', 1), '=': ('cover', 3), '+': ('mat', 1), 'D': ('mat', 1),
          'a': ('trigger', 1), 'b': ('trigger', 1), 'x': ('exit', 1), 'r': ('arena', 1), 't': ('arena', 1),
          'p': ('grass', 2), 'W': ('grass', 2)}

WAREHOUSE = [                     # map 0, scene 0
    '################################',
    '#..............#...............#',
    '#..............#...............#',
    '#...........N..#...............#',
    '#..I...........+...............#',
    '#M.PC.aaaaG....+...............#',
    '#.....aaaa.....#...............#',
    '#.....aaaa.....#..J............#',
    '#..====........#.....===.......#',
    '#..............#...............#',
    '#######..###############..######',
    '#..............................#',
    '#..............................#',
    '#.....##...............##......#',
    '#.....##...............##......#',
    '#.......=====..................#',
    '#pppWppppp.....................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#.................====.........#',
    '#..............................#',
    '#.....................E........#',
    '#..............................#',
    '#.....##...............##......#',
    '#.....##...............##......#',
    '#...bbb........................#',
    '#...bbb........................#',
    '#...bbb........................#',
    '#..........................S.D.#',
    '#..............................#',
    '################################',
]
HALL = [                          # map 0, scene 1
    '################################',
    '#.D............................#',
    '#..............................#',
    '#..P...........................#',
    '#..............................#',
    '#....====..........====........#',
    '#..............................#',
    '#..........I...................#',
    '#..............................#',
    '#....##................##......#',
    '#....##................##......#',
    '#..............................#',
    '#############.....##############',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrr====rrrrrrrrrrrr====rrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrErrrrrrrrrrrrrrrErrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrxxxxrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrxxxxrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '#rrrrrrrrrrrrrrrrrrrrrrrrrrrrrr#',
    '################################',
]
ROOFTOP = [                       # map 1, scene 0
    '################################',
    '#..............................#',
    '#..P...........................#',
    '#..............................#',
    '#.....====...........E.........#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '###########..........###########',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttt====tttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttt====tttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '#tttttttttttttttttttttttttttttt#',
    '###########..........###########',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#...................xxxx.......#',
    '#...................xxxx.......#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '################################',
]

# Scene records: 'at' = the cell of a grid letter (pixel centre), 'zone' = bounding box of a zone letter.
MAPS = [
    # ------------------------------------------------ map 0 -----------------------------------------
    [dict(grid=WAREHOUSE, records=[
        R('header', stage=0, player=1, start=10),
        R('player', id=1, at='P', sprite=SPR['player'], reload_ms=1000),
        R('obstacle', id=30, at='N', sprite=SPR['npc'], anim=2, box_x=-8, box_y=-12, box_w=16, box_h=24),
        R('enemy', id=20, at='W', sprite=SPR['enemy'], weapon=3),                  # walks up to the player
        R('enemy', id=21, at='E', sprite=SPR['enemy'], facing=4112, anim=3),       # keeps its post
        R('enemy', id=22, at='M', sprite=SPR['enemy'], facing=8256, anim=1, box_x=0, box_y=0, box_w=1, box_h=1,
          max_hp=60, weapon=8),                                                    # unarmed dozing guards by
        R('enemy', id=23, at='G', sprite=SPR['enemy'], facing=4112, anim=3, box_x=0, box_y=0, box_w=1, box_h=1,
          max_hp=200, weapon=8),                                                   # the start: melee, shots
        R('chest', id=40, at='C', sprite=SPR['chest'], anim=0, drop1=0, drop2=2, hp=25, death_anim=1,
          idle_sprite=SPR['chest'], idle_anim=2, hit_sprite=SPR['chest'], hit_anim=3,
          death_sprite=SPR['chest'], death_overlay=4, removal_entry=8),
        R('pickup', id=41, at='I', sprite=ITEM_SPRITE, anim=3, row=3),
        R('pickup', id=42, at='J', sprite=ITEM_SPRITE, anim=0, row=0),
        R('door', id=45, at='D', sprite=SPR['door'], target=2, arrive='P@1'),      # to scene 1
        R('trigger', id=60, zone='a', entry=2),                                    # cut-scene, once
        R('trigger', id=62, zone='b', event=31, entry=9, repeat=1),                # hint, then prompts
        R('ev_entry', id=10, entry=1),                                             # scene start
        R('ev_caption', id=0, text=231),                                           # back through the door
        R('ev_caption', id=11, text=225),
        R('ev_dialog', id=24, text=250, speaker=30, icon=0, callback=25),          # the guard speaks, then
        R('ev_camera', id=25, x=cell(10, 6)[0], y=cell(10, 6)[1], ms=800),          # the camera turns to him
        R('ev_entry', id=20, entry=3), R('ev_entry', id=21, entry=4),              # choice answers
        R('ev_caption', id=22, text=226), R('ev_caption', id=23, text=227),
        R('ev_caption', id=31, text=228, ms=2000),
        R('ev_qte', id=32, p1=36, p2=32, ms=2000, ok=33, fail=34),                 # FIRE then UP
        R('ev_entry', id=33, entry=5), R('ev_entry', id=34, entry=6),
        R('ev_caption', id=35, text=229), R('ev_caption', id=36, text=230),
        R('ev_caption', id=37, text=238),                                          # chest removal entry 8
     ], entries=[
        (1, [('plain', 0, False, [(0, ('event', 11), ('checkpoint', 1))])]),
        (2, [('plain', 0, False, [(0, ('skippable', True), ('sound', 2, True), ('wait', 1, 40, 800)),
                                  (25, ('event', 24)),
                                  (35, ('choice', 251, -1, 30, 252, 253, -1, -1, -1, 0, 20, 21))]),
             ('camera', 0, True, [(8, ('cam_topleft', 0, 0)), (20, ('cam_topleft', 120, 0))]),
             ('bind', 30, True, [(8, ('anim', 6), ('move',) + cell(12, 3)),
                                 (20, ('anim', 3), ('move',) + cell(10, 6))])]),
        # an effect only waits for a clip that plays (GameScreen.playTrack): the music stops for the bang
        (3, [('plain', 0, False, [(0, ('event', 22), ('shake', 600), ('sound', -1, False), ('sound', 5, False)),
                                  (10, ('wait', 5, 30, 1000)), (20, ('sound', 3, True))]),
             ('create', SPR['npc'], True, [(0, ('anim_created', 8), ('move_created',) + cell(10, 5)),
                                           (20, ('move_created',) + cell(28, 2))])]),   # a drone flies off
        (4, [('plain', 0, False, [(0, ('event', 23), ('wait', 3, 40, 1500)), (15, ('sound', 3, True))])]),
        (5, [('plain', 0, False, [(0, ('event', 35), ('sound', 4, False), ('control', True))])]),
        (6, [('plain', 0, False, [(0, ('event', 36), ('shake', 800), ('control', True))])]),
        (8, [('plain', 0, False, [(0, ('event', 37))])]),
        # the prompts once the hint (2 s) is read; the entry waits while they run (no control), then
        # the entry of their result (5, 6) replaces it
        (9, [('plain', 0, False, [(21, ('event', 32)), (22, ('control', True))])]),
     ]),
     dict(grid=HALL, records=[
        R('header', stage=1, player=1, start=10),      # record 2 sets the scene index too (m_stageIndex)
        R('player', id=1, at='P', sprite=SPR['player'], reload_ms=1000),
        R('door', id=45, at='D', sprite=SPR['door'], target=1, arrive='S@0'),      # back to scene 0
        R('pickup', id=41, at='I', sprite=ITEM_SPRITE, anim=1, row=1),
        R('enemy', id=20, at='E', sprite=SPR['enemy']),
        R('enemy', id=21, at=('E', 1), sprite=SPR['enemy']),
        R('arena', id=50, zone='r', c1=51, done_event=12, done_activate=61),       # opens the exit
        R('counter', id=51, kind=1, target=2),                                     # two kills
        R('trigger', id=61, zone='x', active=0, entry=7),                          # exit, after the arena
        R('ev_caption', id=10, text=232), R('ev_caption', id=0, text=233),
        R('ev_caption', id=12, text=234), R('ev_caption', id=13, text=235),
        R('region', id=1, x=0, y=0, w=512, h=320, tx=0, ty=0, tw=512, th=208),      # camera regions:
        R('region', id=2, x=0, y=192, w=512, h=320, tx=0, ty=16, tw=512, th=304),   # corridor, arena room
     ], entries=[
        (7, [('plain', 0, False, [(0, ('skippable', True), ('event', 13), ('sound', 6, False),
                                   ('wait', 4, 40, 1500)),
                                  (15, ('next_scene',))])]),                       # -> next-map event
     ])],
    # ------------------------------------------------ map 1 -----------------------------------------
    [dict(grid=ROOFTOP, records=[
        R('header', stage=0, player=1, start=10),
        R('player', id=1, at='P', sprite=SPR['player'], reload_ms=1000),
        R('enemy', id=20, at='E', sprite=SPR['enemy']),
        R('arena', id=50, zone='t', c1=51, done_event=12, done_activate=61),
        R('counter', id=51, kind=3, target=5000),                                  # hold out 5 s
        R('trigger', id=61, zone='x', active=0, entry=7),
        R('ev_entry', id=10, entry=1), R('ev_entry', id=0, entry=1),
        R('ev_caption', id=11, text=236), R('ev_caption', id=12, text=237), R('ev_caption', id=13, text=235),
     ], entries=[
        (1, [('plain', 0, False, [(0, ('event', 11), ('sound', 3, True))])]),
        (7, [('plain', 0, False, [(0, ('event', 13), ('wait', 4, 40, 1500)), (15, ('start_map', 102))])]),
     ])],
]
MAP_COUNT = 6          # maps 2..5 reuse map 1 so that every map number the code can reach loads


# =====================================================================================================
# 3. BUILD
# =====================================================================================================

def find_cell(grid, ch, n=0):
    cells = [(c, r) for r, row in enumerate(grid) for c, x in enumerate(row) if x == ch]
    return cells[n]


def zone_rect(grid, ch):
    cells = [(c, r) for r, row in enumerate(grid) for c, x in enumerate(row) if x == ch]
    cs, rs = [c for c, _ in cells], [r for _, r in cells]
    return min(cs) * 16, min(rs) * 16, (max(cs) - min(cs) + 1) * 16, (max(rs) - min(rs) + 1) * 16


def resolve(kind, fields, scenes, s):
    f = dict(fields)
    grid = scenes[s]['grid']
    if 'at' in f:
        at = f.pop('at')
        f['x'], f['y'] = cell(*find_cell(grid, *(at if isinstance(at, tuple) else (at,))))
    if 'zone' in f:
        x, y, w, h = zone_rect(grid, f.pop('zone'))
        f.update(x=x, y=y, w=w, h=h)
    if 'arrive' in f:                      # 'S@0': letter S in scene 0 (arrival point when coming back)
        ch, target = f.pop('arrive').split('@')
        f['arrive_x'], f['arrive_y'] = cell(*find_cell(scenes[int(target)]['grid'], ch))
    return encode_record(kind, f)


def script(records, scenes=None, s=0):
    return b''.join(resolve(k, f, scenes, s) if scenes else encode_record(k, f) for k, f in records)


def menu_records(pages):
    out = []
    for p in pages:
        out.append(R('ui', id=p['id'], x=MENU_X, y=MENU_TITLE_Y, type=0, state=p['id'], p1=p['title'], p2=-1,
                     p3=-1, p4=0, p5=-1))
        for i, (iid, label, event, mode) in enumerate(p['items']):
            out.append(R('ui', id=iid, x=MENU_X, y=MENU_FIRST_Y + i * MENU_STEP, type=1, state=p['id'], p1=label,
                         p2=event, p3=-1, p4=mode, p5=-1))
        for i, (iid, label, index) in enumerate(p.get('values', [])):     # drawn only (type 0)
            out.append(R('ui', id=iid, x=MENU_X, y=MENU_FIRST_Y + (len(p['items']) + i) * MENU_STEP + 10, type=0,
                         state=p['id'], p1=label, p2=-1, p3=-1, p4=0, p5=index))
    return out


def scene_layers(grid):
    assert len(grid) == len(grid[0]) and all(len(r) == len(grid[0]) for r in grid), 'maps are square'

    def tile(ch):
        return TILE_NAMES.index(LEGEND.get(ch, ('floor', 1))[0])

    def collision(ch):
        return LEGEND.get(ch, ('floor', 1))[1]
    empty = [['\0'] * len(grid[0])] * len(grid)
    blobs = tile_layer(grid, tile)                                     # layer 0: everything drawn
    for _ in range(3):
        blobs += tile_layer(empty, lambda ch: 0xff)                    # layers 1-3: empty
    blobs += tile_layer(grid, collision)                               # layer 4: collision codes
    return blobs


def sprites(specs):
    return [sprite(s) if s else b'' for s in specs]


def check_level_script(data):
    pos = 0
    while pos < len(data):
        pos += RECORD_SIZE[data[pos]]
    assert pos == len(data)


def check_opscript(data):
    """Walks the bytes as GameScreen.loadScript(op) does."""
    n = data[0]
    pos, tracks = 1, 0
    for _ in range(n):
        tracks += struct.unpack_from('<b', data, pos + 2)[0]
        pos += 3
    for _ in range(tracks):
        ttype = data[pos]
        pos += 2 + (2 if ttype in (2, 3) else 0)
        (records,) = struct.unpack_from('<h', data, pos)
        pos += 2
        for _ in range(records):
            count = data[pos + 2]
            pos += 3
            for _ in range(count):
                pos += 1 + SKIP[data[pos]]
    assert pos == len(data)


def build(out):
    os.makedirs(out, exist_ok=True)
    files = {}
    glyphs = [(chr(33 + i), list(bytes.fromhex(FONT_5X7[i * 10:i * 10 + 10]))) for i in range(len(FONT_5X7) // 10)]
    files['jy.png'] = font(glyphs)
    files['F0.png'] = text_table(TEXTS)
    files['FMT.png'] = archive([png(4, 4, (16 * i, 64, 128)) for i in range(1 + MAP_COUNT)])
    files['F1.png'] = archive([png(4, 4, (0, 0, 0)), png(4, 4, (32, 32, 96))])
    files['F15.png'] = archive([(1, midi(a, b)) if k == 'midi' else (0, wav(a, b)) for k, a, b in SOUNDS])
    files['F16.png'] = archive(sprites(F16))
    files['F17.png'] = archive([script(BOOT_SCRIPT), encode_opscript(BOOT_ENTRIES)])
    files['F18.png'] = archive(sprites(F18))
    files['F19.png'] = archive([script(MENU_SCRIPT + menu_records(MAIN_MENUS)), encode_opscript(MENU_ENTRIES)])
    files['F20.png'] = archive(sprites(F20))
    files['F21.png'] = archive(sprites(F21))
    files['F22.png'] = archive(sprites(F22))
    f2 = [script(TABLES), script(GLOBAL_SCRIPT + menu_records(GAME_MENUS))]
    for m in range(MAP_COUNT):
        scenes = MAPS[min(m, len(MAPS) - 1)]
        f2.append(script([R('scene', number=1)]))                     # map script: start in scene 0
        sc, st = [], []
        for s, scene in enumerate(scenes):
            sc += [script(scene['records'], scenes, s), encode_opscript(scene['entries'] + COMMON_ENTRIES)]
            st += scene_layers(scene['grid'])
        files['F%d.png' % (3 + m)] = archive(sc)
        files['F%d.png' % (9 + m)] = archive(st)
    files['F2.png'] = archive(f2)
    # checks: every script reads back exactly as the Java readers walk it
    for e in f2 + [script(BOOT_SCRIPT), script(MENU_SCRIPT + menu_records(MAIN_MENUS))]:
        check_level_script(e)
    for m in range(MAP_COUNT):
        for s, scene in enumerate(MAPS[min(m, len(MAPS) - 1)]):
            check_level_script(script(scene['records'], MAPS[min(m, len(MAPS) - 1)], s))
            assert scene['records'][0][1]['stage'] == s, 'record 2 sets m_stageIndex: stage = scene index'
            check_opscript(encode_opscript(scene['entries'] + COMMON_ENTRIES))
    for e in (BOOT_ENTRIES, MENU_ENTRIES):
        check_opscript(encode_opscript(e))
    for name, data in files.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
    return files


# 5x7 glyphs for '!'..'~', five column bytes each (bit 0 = top row)
FONT_5X7 = (
    '00005f0000' '0007000700' '147f147f14' '242a7f2a12' '2313086462' '3649552250' '0005030000' '001c224100'
    '0041221c00' '082a1c2a08' '08083e0808' '0050300000' '0808080808' '0060600000' '2010080402' '3e5149453e'
    '00427f4000' '4261514946' '2141454b31' '1814127f10' '2745454539' '3c4a494930' '0171090503' '3649494936'
    '064949291e' '0036360000' '0056360000' '0814224100' '1414141414' '0041221408' '0201510906' '324979413e'
    '7e1111117e' '7f49494936' '3e41414122' '7f4141221c' '7f49494941' '7f09090901' '3e4149497a' '7f0808087f'
    '00417f4100' '2040413f01' '7f08142241' '7f40404040' '7f020c027f' '7f0408107f' '3e4141413e' '7f09090906'
    '3e4151215e' '7f09192946' '4649494931' '01017f0101' '3f4040403f' '1f2040201f' '3f4038403f' '6314081463'
    '0708700807' '6151494543' '007f414100' '0204081020' '0041417f00' '0402010204' '4040404040' '0001020400'
    '2054545478' '7f48444438' '3844444420' '384444487f' '3854545418' '087e090102' '0c5252523e' '7f08040478'
    '00447d4000' '2040443d00' '7f10284400' '00417f4000' '7c04180478' '7c08040478' '3844444438' '7c14141408'
    '081414187c' '7c08040408' '4854545420' '043f444020' '3c4040207c' '1c2040201c' '3c4030403c' '4428102844'
    '0c5050503c' '4464544c44' '0008364100' '00007f0000' '0041360800' '0804081008')

if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: makedata.py <output folder>')
    build(sys.argv[1])
