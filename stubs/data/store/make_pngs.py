# Makes the stand-in store server's PNG files (stubs/data/store/*.png), run once from this folder:
# 512x512 colour lookup tables for GPUImageLookupFilter (8x8 tiles of 64x64, blue picks the tile,
# red runs along x and green down y) and 16x16 solid previews and icons.
import struct
import zlib


def png(name, width, height, rows):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b""
    for row in rows:
        # filter type 1 (Sub): each byte minus the byte one pixel to the left
        sub = bytearray(row[:3])
        for i in range(3, len(row)):
            sub.append((row[i] - row[i - 3]) & 0xff)
        raw += b"\x01" + bytes(sub)
    with open(name, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(raw, 9)))
        f.write(chunk(b"IEND", b""))


def clamp(v):
    return max(0, min(255, int(round(v))))


def lut(name, f):
    rows = []
    for y in range(512):
        row = bytearray()
        for x in range(512):
            b = (y // 64) * 8 + x // 64
            r, g, bl = f((x % 64) * 255 / 63.0, (y % 64) * 255 / 63.0, b * 255 / 63.0)
            row += bytes((clamp(r), clamp(g), clamp(bl)))
        rows.append(row)
    png(name, 512, 512, rows)


def solid(name, colour):
    png(name, 16, 16, [bytearray(colour * 16) for _ in range(16)])


lut("lut_plain.png", lambda r, g, b: (r, g, b))
lut("lut_warm.png", lambda r, g, b: (r * 0.9 + 30, g, b * 0.8))
lut("lut_amber.png", lambda r, g, b: (r * 0.8 + 50, g * 0.9 + 20, b * 0.6))
lut("lut_cool.png", lambda r, g, b: (r * 0.8, g, b * 0.85 + 40))
lut("lut_noir.png", lambda r, g, b: (0.3 * r + 0.59 * g + 0.11 * b,) * 3)

for name, colour in [("warm_preview", (230, 120, 40)), ("warm_icon", (250, 170, 60)),
                     ("cool_preview", (40, 110, 220)), ("cool_icon", (90, 170, 250)),
                     ("mono_preview", (70, 70, 70)), ("mono_icon", (170, 170, 170)),
                     ("sunny_thumb", (255, 200, 0)), ("amber_thumb", (200, 130, 20)),
                     ("plain_thumb", (240, 240, 240)), ("frost_thumb", (180, 220, 255)),
                     ("ocean_thumb", (0, 90, 160)), ("noir_thumb", (20, 20, 20)),
                     ("silver_thumb", (200, 200, 210))]:
    solid(name + ".png", colour)
