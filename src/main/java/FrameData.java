/*
 * Parses a packed animation description into per-slot arrays and serves them through static
 * getters keyed by slot number. load reads the slot from the first data byte, grows the static
 * cache if needed, and builds an entry only when the slot is empty, so a second load of the same
 * slot returns the existing entry and ignores its new arguments. Parts are rectangles of a shared
 * image, frames list placed parts with a delay, and sequences list frame indices. drawPart blits
 * one part by clipping to its size and shifting the whole image, and unload frees a slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameData {
    static FrameData[] cache = new FrameData[10];
    private byte[][] parts;
    private byte[][][] frameParts;
    private byte[][] frames;
    private byte[][] seqs;
    private byte[][] partBoxes;
    private Image image;
    short slot;
    private short partCount;
    private short frameCount;
    private short seqCount;
    private int imageId;
    private boolean cacheable = true;
    private short[] clipCache;

    static FrameData load(byte[] data, int imageId) {
        return load(data, imageId, true);
    }

    static FrameData load(byte[] data, int imageId, boolean cacheable) {
        System.gc();
        int slot = data[0] & 255;
        // The cache at least doubles, or grows to exactly slot + 1: with 10 entries, slot 12 gives
        // 20 and slot 25 gives 26.
        if (slot >= cache.length) {
            int newSize = cache.length << 1;
            if (slot >= newSize) {
                newSize = slot + 1;
            }
            FrameData[] tmp = new FrameData[newSize];
            System.arraycopy(cache, 0, tmp, 0, cache.length);
            cache = tmp;
        }
        if (cache[slot] == null) {
            cache[slot] = new FrameData();
            cache[slot].cacheable = cacheable;
            cache[slot].imageId = imageId;
            // An imageId of -1 means no image; when cacheable is false the image resource stays
            // marked used.
            if (imageId != -1) {
                GameCanvas.markResourceUsed(imageId);
                GameCanvas.reloadResources();
                cache[slot].image = GameCanvas.resourceImage(imageId);
                if (cache[slot].cacheable) {
                    GameCanvas.markResourceUnused(imageId);
                    GameCanvas.reloadResources();
                }
            }
            cache[slot].slot = (short) (data[0] & 255);
            // Header byte 1 is skipped; bytes 2 to 4 give the part, frame and sequence counts,
            // each 0 to 255.
            cache[slot].partCount = (short) (data[2] & 255);
            cache[slot].frameCount = (short) (data[3] & 255);
            cache[slot].seqCount = (short) (data[4] & 255);
            int pos = 5;
            cache[slot].parts = new byte[cache[slot].partCount][];
            cache[slot].partBoxes = new byte[cache[slot].partCount][];
            for (int i = 0; i < cache[slot].partCount; i++) {
                // Each part is 3 bytes, of which bytes 1 and 2 are width and height, followed by a
                // 4-byte box whose two 16-bit values are the source x and y in the image, so 7
                // bytes in all.
                cache[slot].parts[i] = new byte[3];
                cache[slot].parts[i][0] = data[pos];
                pos++;
                cache[slot].parts[i][1] = data[pos];
                pos++;
                cache[slot].parts[i][2] = data[pos];
                pos++;
                cache[slot].partBoxes[i] = new byte[4];
                System.arraycopy(data, pos, cache[slot].partBoxes[i], 0, 4);
                pos += 4;
            }
            cache[slot].frameParts = new byte[cache[slot].frameCount][][];
            cache[slot].frames = new byte[cache[slot].frameCount][];
            for (int frame = 0; frame < cache[slot].frameCount; frame++) {
                int b = data[pos];
                // the high bit marks an entry with four extra bytes
                if ((b & 128) != 0) {
                    // Entries are 2 or 6 bytes; byte 0 keeps the flag bit, which getFrameDelay masks
                    // off.
                    cache[slot].frames[frame] = new byte[6];
                } else {
                    cache[slot].frames[frame] = new byte[2];
                }
                cache[slot].frames[frame][0] = data[pos];
                pos++;
                cache[slot].frames[frame][1] = data[pos];
                pos++;
                if ((b & 128) != 0) {
                    for (int i = 0; i < 4; i++) {
                        cache[slot].frames[frame][i + 2] = data[pos];
                        pos++;
                    }
                }
                // cache[slot].slot is slot itself, so this reads the frame entry just stored;
                // byte 1 gives the number of 3-byte part placements that follow.
                cache[slot].frameParts[frame] = new byte[getPlacementCount(cache[slot].slot, frame)][];
                for (int i = 0; i < (cache[slot].frames[frame][1] & 255); i++) {
                    // A placement is a signed dx, a signed dy and an unsigned part index.
                    cache[slot].frameParts[frame][i] = new byte[3];
                    System.arraycopy(data, pos, cache[slot].frameParts[frame][i], 0, 3);
                    pos += 3;
                }
            }
            cache[slot].seqs = new byte[cache[slot].seqCount][];
            for (int seq = 0; seq < cache[slot].seqCount; seq++) {
                // A sequence entry is a length byte followed by that many frame indices: a length
                // of 3 copies 4 bytes, with the frames at offsets 1 to 3.
                int entrySize = (data[pos] & 255) + 1;
                cache[slot].seqs[seq] = new byte[entrySize];
                System.arraycopy(data, pos, cache[slot].seqs[seq], 0, entrySize);
                pos += entrySize;
            }
        }
        return cache[slot];
    }

    static void drawPart(int dataSlot, int partIdx, int startX, int startY, int flip, Graphics g) {
        int width = getPartWidth(dataSlot, partIdx);
        int height = getPartHeight(dataSlot, partIdx);
        g.setClip(startX, startY, width, height);
        // Only the part's width and height come from parts; its position in the image comes from
        // partBoxes.
        int sourceX = GameCanvas.readUnsignedShortLE(cache[dataSlot].partBoxes[partIdx], 0);
        int sourceY = GameCanvas.readUnsignedShortLE(cache[dataSlot].partBoxes[partIdx], 2);
        // the flip argument is not applied; parts are always drawn unflipped
        int flags = 0;
        int tx = startX;
        int ty = startY;
        int tw = width;
        int th = height;
        // A part past the left or top edge is trimmed and its source moved inward: startX -5 with
        // width 16 gives tw 11, sourceX plus 5 and tx 0, while startX -20 gives tw -4 and nothing
        // is drawn. Right and bottom edges are left to the clip.
        if (tx < 0) {
            tw += tx;
            if (tw <= 0) {
                return;
            }
            if ((flags & 1) == 0) {
                sourceX -= tx;
            }
            tx = 0;
        }
        if (ty < 0) {
            th += ty;
            if (th <= 0) {
                return;
            }
            if ((flags & 2) == 0) {
                sourceY -= ty;
            }
            ty = 0;
        }
        g.setClip(tx, ty, tw, th);
        // The image is offset so only the part's box shows through the clip.
        g.drawImage(cache[dataSlot].image, tx - sourceX, ty - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    private FrameData() {
    }

    static int getPartWidth(int dataSlot, int partIdx) {
        return cache[dataSlot].parts[partIdx][1] & 255;
    }

    static int getPartHeight(int dataSlot, int partIdx) {
        return cache[dataSlot].parts[partIdx][2] & 255;
    }

    static int getFrameDelay(int dataSlot, int frame) {
        // The high bit of byte 0 is the extended-entry flag, so delays range from 0 to 127.
        return cache[dataSlot].frames[frame][0] & 127;
    }

    static int getPlacementCount(int dataSlot, int frame) {
        return cache[dataSlot].frames[frame][1] & 255;
    }

    static int getPartX(int dataSlot, int frame, int placement) {
        // Placement offsets are signed bytes, -128 to 127, added to the sprite's offset.
        return cache[dataSlot].frameParts[frame][placement][0];
    }

    static int getPartY(int dataSlot, int frame, int placement) {
        return cache[dataSlot].frameParts[frame][placement][1];
    }

    static int getPlacedPart(int dataSlot, int frame, int placement) {
        return cache[dataSlot].frameParts[frame][placement][2] & 255;
    }

    static int getSeqLength(int dataSlot, int seq) {
        return cache[dataSlot].seqs[seq][0] & 255;
    }

    static int getSeqFrame(int dataSlot, int seq, int index) {
        // index is shifted by one past the length byte and must be below getSeqLength.
        return cache[dataSlot].seqs[seq][index + 1] & 255;
    }

    // always replaces the image of slot 35, whatever slot is passed
    static void setImage(int dataSlot, Image img) {
        cache[35].image = img;
        cache[35].clipCache = null;
    }

    static void unload(int dataSlot) {
        // Getters must not be called for this slot afterwards until load rebuilds it from data
        // with the same slot byte.
        if (cache[dataSlot] != null) {
            cache[dataSlot].parts = null;
            cache[dataSlot].partBoxes = null;
            cache[dataSlot].frames = null;
            cache[dataSlot].frameParts = null;
            cache[dataSlot].seqs = null;
            cache[dataSlot].image = null;
            cache[dataSlot].clipCache = null;
            cache[dataSlot] = null;
            System.gc();
        }
    }
}
