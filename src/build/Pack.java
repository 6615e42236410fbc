// Writes the game's packed data files ("/0" to "/9", "/new") from their readable sources:
//
//   java src/build/Pack.java SOURCE_DIR OUTPUT_DIR
//
// SOURCE_DIR holds 0.txt .. 9.txt, one per packed file, and new.txt for the plain PNG "/new".
// OUTPUT_DIR receives the files 0 .. 9 and new in the format GameCanvas.reloadResources reads.
//
// Source format (plain UTF-8 text):
// - A line whose first non-blank character is '#' is a comment; blank lines are ignored.
//   In all records but strings, "#" also starts a comment at the end of a line.
// - "@ID TYPE ARGS" starts the record of resource ID. Records come in id order, and file n
//   starts with the id after the last one of file n-1 (0.txt starts at 0).
// - "@ID strings": a string array. Each following line "N text" is entry N (N ascending). Entries
//   left out are empty strings; the array ends with the last entry given ("N" alone is an empty
//   entry). The text runs to the end of the line; trailing blanks are dropped.
//   Escapes: "\s" is a space (for a leading or trailing one), "\\" a backslash. Everything else is
//   kept as it is, including the game's own marks: '|' line break, '#' forced break in wrapped
//   text, "_0".."_4" font switch.
// - "@ID image W H transparent|opaque [RGB]": a blank W x H image of one colour (three hex digits,
//   0x0RGB, default 000). transparent makes palette index 0 see-through, so nothing shows.
// - "@ID bytes": raw bytes. Each following line holds numbers (-128..255), one byte each; a line
//   starting with the word "int" holds 32-bit big-endian ints instead.
// - "@ID frames SLOT": sprite or font frame data as FrameData.load reads it. Following lines:
//     part W H X Y        next part: W x H box at X,Y in the image
//     grid N COLS W H     N more parts of W x H, COLS per row, from the image's top left corner
//     frame DELAY [DX DY PART]...   next frame: delay in ticks, then its part placements
//     anim FRAME...       next animation: the frames it plays in order
//
// Packed format: per record a packed int L (7 bits a byte, most significant first, bit 7 set on
// all bytes but the last), a type byte and L-1 bytes of payload. Type 3 = string array (packed
// count, then packed byte length and UTF-8 bytes per entry), type 5 = image (the fields the loader
// turns back into a PNG, with their CRCs), type 0 = raw bytes.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Pack {
    static String where;

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        int id = 0;
        for (int n = 0; n < 10; n++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            id = packFile(src.resolve(n + ".txt"), id, file);
            Files.write(out.resolve(String.valueOf(n)), file.toByteArray());
        }
        List<String> lines = Files.readAllLines(src.resolve("new.txt"), StandardCharsets.UTF_8);
        where = "new.txt";
        for (int i = 0; i < lines.size(); i++) {
            if (skip(lines.get(i))) continue;
            where = "new.txt:" + (i + 1);
            String[] w = words(lines.get(i));
            if (!w[0].equals("@new") || !w[1].equals("image")) fail("expected @new image");
            Files.write(out.resolve("new"), png(w));
            return;
        }
        fail("no image");
    }

    // Packs the records of one source file; returns the id after its last record.
    static int packFile(Path path, int id, ByteArrayOutputStream file) throws IOException {
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        int i = 0;
        while (i < lines.size()) {
            where = path.getFileName() + ":" + (i + 1);
            String line = lines.get(i++);
            if (skip(line)) continue;
            String[] w = words(line);
            if (!w[0].equals("@" + id)) fail("expected record @" + id);
            int start = i;
            while (i < lines.size() && !lines.get(i).startsWith("@")) i++;
            List<String> body = lines.subList(start, i);
            byte[] rec;
            switch (w[1]) {
                case "strings": rec = strings(body, path, start); break;
                case "image":
                    for (String b : body) if (!skip(b)) fail("an image record has no body");
                    rec = image(w);
                    break;
                case "bytes": rec = bytes(body, path, start); break;
                case "frames": rec = frames(w, body, path, start); break;
                default: fail("unknown type " + w[1]); return 0;
            }
            writePacked(file, rec.length);
            file.write(rec);
            id++;
        }
        return id;
    }

    static byte[] strings(List<String> body, Path path, int first) {
        List<String> entries = new ArrayList<>();
        for (int k = 0; k < body.size(); k++) {
            where = path.getFileName() + ":" + (first + k + 1);
            String line = body.get(k);
            if (skip(line)) continue;
            int sp = line.indexOf(' ');
            int n = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
            if (n < entries.size()) fail("entry " + n + " out of order");
            while (entries.size() < n) entries.add("");
            entries.add(unescape(sp < 0 ? "" : line.substring(sp + 1).stripTrailing()));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(3);
        writePacked(b, entries.size());
        for (String s : entries) {
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            writePacked(b, u.length);
            b.write(u, 0, u.length);
        }
        return b.toByteArray();
    }

    static String unescape(String s) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                if (d == 's') r.append(' ');
                else if (d == '\\') r.append('\\');
                else fail("unknown escape \\" + d);
            } else {
                r.append(c);
            }
        }
        return r.toString();
    }

    static byte[] bytes(List<String> body, Path path, int first) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        for (int k = 0; k < body.size(); k++) {
            where = path.getFileName() + ":" + (first + k + 1);
            String[] w = words(body.get(k));
            if (w.length == 0) continue;
            if (w[0].equals("int")) {
                for (int j = 1; j < w.length; j++) {
                    int v = Integer.parseInt(w[j]);
                    b.write(v >>> 24);
                    b.write(v >>> 16);
                    b.write(v >>> 8);
                    b.write(v);
                }
            } else {
                for (String t : w) b.write(toByte(t, -128, 255));
            }
        }
        return b.toByteArray();
    }

    // FrameData layout: slot, unused, part count, frame count, animation count; 7 bytes per part
    // (unused, width, height, x and y as 16-bit little-endian); per frame its delay, placement
    // count and 3 bytes per placement (signed dx, signed dy, part); per animation its length and
    // frame indices.
    static byte[] frames(String[] head, List<String> body, Path path, int first) {
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        int np = 0, nf = 0, na = 0;
        for (int k = 0; k < body.size(); k++) {
            where = path.getFileName() + ":" + (first + k + 1);
            String[] w = words(body.get(k));
            if (w.length == 0) continue;
            switch (w[0]) {
                case "part":
                    part(parts, num(w[1]), num(w[2]), num(w[3]), num(w[4]));
                    np++;
                    break;
                case "grid":
                    int count = num(w[1]), cols = num(w[2]), gw = num(w[3]), gh = num(w[4]);
                    for (int g = 0; g < count; g++) part(parts, gw, gh, g % cols * gw, g / cols * gh);
                    np += count;
                    break;
                case "frame":
                    if ((w.length - 2) % 3 != 0) fail("placements come in threes");
                    frames.write(toByte(w[1], 0, 127));
                    frames.write(toByte(String.valueOf((w.length - 2) / 3), 0, 127));
                    for (int j = 2; j < w.length; j += 3) {
                        frames.write(toByte(w[j], -128, 127));
                        frames.write(toByte(w[j + 1], -128, 127));
                        frames.write(toByte(w[j + 2], 0, 255));
                    }
                    nf++;
                    break;
                case "anim":
                    if (w.length < 2) fail("an animation needs a frame");
                    anims.write(toByte(String.valueOf(w.length - 1), 1, 255));
                    for (int j = 1; j < w.length; j++) anims.write(toByte(w[j], 0, 255));
                    na++;
                    break;
                default:
                    fail("unknown frame line " + w[0]);
            }
        }
        if (np > 255 || nf > 255 || na > 255) fail("more than 255 parts, frames or animations");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(toByte(head[2], 0, 255));
        b.write(0);
        b.write(np);
        b.write(nf);
        b.write(na);
        b.writeBytes(parts.toByteArray());
        b.writeBytes(frames.toByteArray());
        b.writeBytes(anims.toByteArray());
        return b.toByteArray();
    }

    static void part(ByteArrayOutputStream b, int w, int h, int x, int y) {
        if (w < 1 || w > 255 || h < 1 || h > 255 || x < 0 || x > 0xFFFF || y < 0 || y > 0xFFFF) fail("bad part box");
        b.write(0);
        b.write(w);
        b.write(h);
        b.write(x);
        b.write(x >>> 8);
        b.write(y);
        b.write(y >>> 8);
    }

    // An image record: the packed extra room the loader adds to the record length, packed width
    // and height, the format byte (high nibble log2 of the bit depth, bit 1 palette, bit 2
    // transparent index 0), the IHDR CRC, the palette (count, 0x0RGB entries, CRC), the zlib data
    // and its CRC. The blank images are 1 bit deep with a one-entry palette.
    static byte[] image(String[] w) {
        int width = num(w[2]), height = num(w[3]);
        boolean transparent = transparent(w);
        int rgb = w.length > 5 ? Integer.parseInt(w[5], 16) : 0;
        byte[] ihdr = ihdr(width, height);
        byte[] plte = plte(rgb);
        byte[] idat = idat(width, height);
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        writePacked(tail, width);
        writePacked(tail, height);
        tail.write(transparent ? 0x06 : 0x02);
        writeInt(tail, crc("IHDR", ihdr));
        tail.write(1);
        tail.write(rgb >>> 8);
        tail.write(rgb);
        writeInt(tail, crc("PLTE", plte));
        tail.writeBytes(idat);
        writeInt(tail, crc("IDAT", idat));
        int pngSize = 8 + (12 + 13) + (12 + plte.length) + (transparent ? 13 : 0) + (12 + idat.length) + 12;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(5);
        writePacked(b, Math.max(0, pngSize - tail.size()));
        b.writeBytes(tail.toByteArray());
        return b.toByteArray();
    }

    // The same blank image as a whole PNG file, with the chunks the loader would rebuild.
    static byte[] png(String[] w) {
        int width = num(w[2]), height = num(w[3]);
        int rgb = w.length > 5 ? Integer.parseInt(w[5], 16) : 0;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeInt(b, 0x89504e47);
        writeInt(b, 0x0d0a1a0a);
        chunk(b, "IHDR", ihdr(width, height));
        chunk(b, "PLTE", plte(rgb));
        if (transparent(w)) chunk(b, "tRNS", new byte[] {0});
        chunk(b, "IDAT", idat(width, height));
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static boolean transparent(String[] w) {
        if (w.length < 5 || !(w[4].equals("transparent") || w[4].equals("opaque"))) fail("transparent or opaque?");
        return w[4].equals("transparent");
    }

    // IHDR data: width, height, bit depth 1, colour type 3 (palette), compression, filter and
    // interlace 0.
    static byte[] ihdr(int width, int height) {
        if (width < 1 || height < 1) fail("bad image size");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeInt(b, width);
        writeInt(b, height);
        b.writeBytes(new byte[] {1, 3, 0, 0, 0});
        return b.toByteArray();
    }

    // One palette entry, each 4-bit channel scaled to 8 bits as the loader does (c * 255 / 15).
    static byte[] plte(int rgb) {
        if (rgb < 0 || rgb > 0xFFF) fail("colour is three hex digits");
        return new byte[] {(byte) ((rgb >>> 8) * 255 / 15), (byte) (((rgb >>> 4) & 15) * 255 / 15), (byte) ((rgb & 15) * 255 / 15)};
    }

    // Rows of filter byte 0 and zero pixels (palette index 0), compressed with zlib.
    static byte[] idat(int width, int height) {
        byte[] raw = new byte[height * (1 + (width + 7) / 8)];
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (!d.finished()) b.write(buf, 0, d.deflate(buf));
        d.end();
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        writeInt(b, data.length);
        b.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(data);
        writeInt(b, crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    static void writeInt(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    // 7 bits a byte, most significant group first, bit 7 set on every byte but the last.
    static void writePacked(ByteArrayOutputStream b, int v) {
        int shift = 0;
        while ((v >>> shift) > 127) shift += 7;
        for (; shift > 0; shift -= 7) b.write(0x80 | ((v >>> shift) & 0x7F));
        b.write(v & 0x7F);
    }

    static boolean skip(String line) {
        String t = line.strip();
        return t.isEmpty() || t.startsWith("#");
    }

    static String[] words(String line) {
        int c = line.indexOf('#');
        String t = (c < 0 ? line : line.substring(0, c)).strip();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static int toByte(String s, int min, int max) {
        int v = Integer.parseInt(s);
        if (v < min || v > max) fail(v + " is outside " + min + ".." + max);
        return v & 0xFF;
    }

    static void fail(String message) {
        throw new IllegalArgumentException(where + ": " + message);
    }
}
