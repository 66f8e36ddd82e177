#!/usr/bin/env python3
"""Gives the resource types of an aapt package the type ids that res/values/public.xml pins.

Debian's aapt (v1) always makes attr the first type (0x7f01....) and aborts with "First type is
not attr!" when public.xml asks otherwise, so aapt runs on the resources without public.xml and
this renumbers the built package's types afterwards: the type string pool, the type chunks and
every reference to the package's own resources in resources.arsc and AndroidManifest.xml.
Usage: pin_types.py <package.ap_> <public.xml>"""
import re, struct, sys, zipfile

apk, public = sys.argv[1], sys.argv[2]
want = {t: int(i, 16) for t, i in re.findall(
    r'<public\s+type="(\w+)"\s+name="\w+"\s+id="0x7f([0-9a-fA-F]{2})[0-9a-fA-F]{4}"', open(public).read())}

def pool(data, at):
    count, _, flags, start = struct.unpack_from('<IIII', data, at + 8)
    offsets = struct.unpack_from('<%dI' % count, data, at + 28)
    names = []
    for off in offsets:
        p = at + start + off
        if flags & 0x100:  # UTF-8: char count, byte count, bytes
            p += 2 if data[p] & 0x80 else 1
            n = data[p] & 0x7f if not data[p] & 0x80 else ((data[p] & 0x7f) << 8) | data[p + 1]
            p += 2 if data[p] & 0x80 else 1
            names.append(data[p:p + n].decode('utf-8'))
        else:
            n = struct.unpack_from('<H', data, p)[0]
            names.append(data[p + 2:p + 2 + 2 * n].decode('utf-16-le'))
    return names

def encode(names):
    body, offsets = b'', []
    for name in names:
        offsets.append(len(body))
        body += struct.pack('<H', len(name)) + name.encode('utf-16-le') + b'\0\0'
    body += b'\0' * (-len(body) % 4)
    start = 28 + 4 * len(names)
    return struct.pack('<HHIIIIII', 1, 28, start + len(body), len(names), 0, 0, start, 0) \
        + struct.pack('<%dI' % len(names), *offsets) + body

def references(data, remap):
    # Res_value {size 8, res0 0, type reference(1) or attribute(2), data 0x7fTTEEEE}
    def fix(m):
        ref = struct.unpack('<I', m.group(2))[0]
        return m.group(1) + struct.pack('<I', (ref & 0xff00ffff) | remap.get((ref >> 16) & 0xff, (ref >> 16) & 0xff) << 16)
    return re.sub(rb'(\x08\x00\x00[\x01\x02])(...\x7f)', fix, data, flags=re.S)

def package(pkg):
    head = struct.unpack_from('<H', pkg, 2)[0]
    types_at, _, keys_at = struct.unpack_from('<III', pkg, 268)
    names = pool(pkg, types_at)
    order = [None] * len(names)
    for name, tid in want.items():
        if name not in names or tid > len(names) or order[tid - 1]:
            sys.exit('pin_types: cannot give %s the type id 0x%02x' % (name, tid))
        order[tid - 1] = name
    rest = iter(n for n in names if n not in want)
    order = [n or next(rest) for n in order]
    remap = {names.index(n) + 1: order.index(n) + 1 for n in names}
    keys = pkg[keys_at:keys_at + struct.unpack_from('<I', pkg, keys_at + 4)[0]]
    chunks, at = [], keys_at + len(keys)
    while at < len(pkg):
        size = struct.unpack_from('<I', pkg, at + 4)[0]
        chunk = bytearray(pkg[at:at + size])
        if struct.unpack_from('<H', chunk, 0)[0] in (0x0201, 0x0202):
            chunk[8] = remap[chunk[8]]
        chunks.append(bytes(chunk))
        at += size
    chunks.sort(key=lambda c: c[8])
    types = encode(order)
    header = bytearray(pkg[:head])
    struct.pack_into('<I', header, 268, head)
    struct.pack_into('<I', header, 276, head + len(types))
    body = bytes(header) + types + keys + b''.join(chunks)
    struct.pack_into('<I', header, 4, len(body))
    return bytes(header) + body[head:], remap

def table(data):
    head, size = struct.unpack_from('<HI', data, 2)
    out, at, remap = [], head, {}
    while at < size:
        chunk = data[at:at + struct.unpack_from('<I', data, at + 4)[0]]
        at += len(chunk)
        if struct.unpack_from('<H', chunk, 0)[0] == 0x0200:
            chunk, remap = package(chunk)
        out.append(chunk)
    body = b''.join(out)
    return data[:4] + struct.pack('<I', head + len(body)) + data[8:head] + body, remap

with zipfile.ZipFile(apk) as zin:
    entries = [(info, zin.read(info)) for info in zin.infolist()]
arsc, remap = table(dict((i.filename, d) for i, d in entries)['resources.arsc'])
with zipfile.ZipFile(apk, 'w') as zout:
    for info, data in entries:
        if info.filename == 'resources.arsc':
            data = references(arsc, remap)
        elif info.filename == 'AndroidManifest.xml':
            data = references(data, remap)
        zout.writestr(info, data)
