/*
 * Plays frame-based animations from FrameData and keeps every registered sprite in a static singly
 * linked list that starts at head. A sprite loads its data through FrameData.load and then keeps
 * only the cache slot, so all frame, sequence and delay lookups go through FrameData's static
 * getters. drawAll serves two passes: with a null Graphics it advances each sprite's timer and
 * frame, and with a real Graphics it draws each sprite's current frame. A sprite takes part in
 * neither pass until register is called, and clearAll empties the list.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedSprite {
    private FrameData data;
    boolean looping;
    private short pendingSeq = -1;
    private short offsetX;
    short offsetY;
    private short currentSeq;
    private short frameIndex;
    private byte frameTimer;
    private byte frameDelay;
    private int dataIndex;
    private AnimatedSprite next;
    private static AnimatedSprite head;
    private static boolean painting;

    /**
     * Leaves dataId marked used and passes cacheable false, so FrameData also keeps the image
     * resource marked used after loading.
     */
    AnimatedSprite(int dataId, int imageId, boolean isBoss) {
        this.frameDelay = 1;
        this.looping = true;
        GameCanvas.markResourceUsed(dataId);
        GameCanvas.reloadResources();
        byte[] raw = GameCanvas.resourceBytes(dataId);
        this.data = FrameData.load(raw, imageId, false);
        // FrameData.load reads slot from header byte 0, the same byte it uses as the cache
        // slot, so dataIndex is the slot this sprite's data lives in.
        this.dataIndex = this.data.slot;
    }

    AnimatedSprite(int dataId, int imageId) {
        this.frameDelay = 1;
        this.looping = true;
        GameCanvas.markResourceUsed(dataId);
        GameCanvas.reloadResources();
        this.data = FrameData.load(GameCanvas.resourceBytes(dataId), imageId);
        this.dataIndex = this.data.slot;
        // Unlike the other constructor, this one releases the data resource once it is parsed,
        // because FrameData has copied the bytes it needs into its own arrays.
        GameCanvas.markResourceUnused(dataId);
        GameCanvas.reloadResources();
    }

    /**
     * The new sequence takes effect on the next update pass of drawAll, which restarts it at frame
     * 0.
     */
    final void setPendingSeq(int n) {
        this.pendingSeq = (short) n;
        this.looping = true;
    }

    final void setLooping(boolean loop) {
        this.looping = loop;
    }

    final void setOffset(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    /**
     * Pushes onto the front of the list, so the most recently registered sprite is visited first.
     */
    final void register(boolean flag) {
        this.next = head;
        head = this;
    }

    /**
     * Also true while a sequence change is pending; for a non-looping sprite the last frame index
     * is where drawAll holds it.
     */
    final boolean isFinished() {
        if (this.frameIndex == FrameData.getSeqLength(this.dataIndex, this.currentSeq) - 1 || this.pendingSeq != -1) {
            return true;
        }
        return false;
    }

    final void reset() {
        this.frameIndex = 0;
        this.frameTimer = this.frameDelay;
    }

    final void draw(int frame, Graphics g) {
        int placements = FrameData.getPlacementCount(this.dataIndex, frame);
        for (int i = 0; i < placements; i++) {
            int dx = FrameData.getPartX(this.dataIndex, frame, i);
            int dy = FrameData.getPartY(this.dataIndex, frame, i);
            int part = FrameData.getPlacedPart(this.dataIndex, frame, i);
            FrameData.drawPart(this.dataIndex, part, this.offsetX + dx, dy + this.offsetY, 0, g);
        }
    }

    static void clearAll() {
        head = null;
        painting = false;
    }

    static void drawAll(Graphics g) {
        if (painting) {
            return;
        }
        for (AnimatedSprite node = head; node != null; node = node.next) {
            if (g == null) {
                // Example: a frame with delay 3 advances once the timer, reset to 0, has counted
                // up to 3, so on every third update.
                node.frameTimer = (byte) (node.frameTimer + 1);
                if (node.pendingSeq != -1) {
                    node.currentSeq = node.pendingSeq;
                    node.frameIndex = 0;
                    node.frameTimer = 0;
                    node.pendingSeq = -1;
                } else if (node.frameTimer >= node.frameDelay) {
                    node.frameTimer = 0;
                    node.frameIndex = (short) (node.frameIndex + 1);
                    if (node.frameIndex >= FrameData.getSeqLength(node.dataIndex, node.currentSeq)) {
                        if (node.looping) {
                            node.frameIndex = 0;
                        } else {
                            // Non-looping sprites step back to the last frame and stay there.
                            node.frameIndex = (short) (node.frameIndex - 1);
                        }
                    }
                }
                // The delay used for the next comparison comes from whichever frame is now
                // current.
                node.frameDelay = (byte) FrameData.getFrameDelay(node.dataIndex, FrameData.getSeqFrame(node.dataIndex, node.currentSeq, node.frameIndex));
            } else {
                painting = true;
                node.draw(FrameData.getSeqFrame(node.dataIndex, node.currentSeq, node.frameIndex), g);
            }
        }
    }

    /**
     * clearAll drops every sprite from the list, not only this one.
     */
    final void release() {
        if (this.data != null) {
            FrameData.unload(this.data.slot);
            this.data = null;
        }
        clearAll();
    }
}
