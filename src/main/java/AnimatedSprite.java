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

    AnimatedSprite(int dataId, int eventId, boolean isBoss) {
        this.frameDelay = (byte) 1;
        this.looping = true;
        GameCanvas.markResourceUsed(dataId);
        GameCanvas.reloadResources();
        byte[] raw = GameCanvas.resourceBytes(dataId);
        this.data = FrameData.load(raw, eventId, false);
        // FrameData.load reads frameCount from header byte 0, the same byte it uses as the cache
        // slot, so dataIndex is the slot this sprite's data lives in.
        this.dataIndex = this.data.frameCount;
    }

    AnimatedSprite(int dataId, int imageId) {
        this.frameDelay = (byte) 1;
        this.looping = true;
        GameCanvas.markResourceUsed(dataId);
        GameCanvas.reloadResources();
        this.data = FrameData.load(GameCanvas.resourceBytes(dataId), imageId);
        this.dataIndex = this.data.frameCount;
        // The pack is released right after parsing because FrameData keeps its own copies of the
        // bytes and image.
        GameCanvas.markResourceUnused(dataId);
        GameCanvas.reloadResources();
    }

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

    final void register(boolean flag) {
        AnimatedSprite self = this;
        if (self != null) {
            // Prepends, so the most recently registered sprite is visited first in drawAll.
            self.next = head;
            head = self;
        }
    }

    final boolean isFinished() {
        // Also reports finished while a sequence switch is pending, since that switch will restart
        // frameIndex at 0 on the next tick.
        if (this.frameIndex == FrameData.getExtraLength(this.dataIndex, this.currentSeq) - 1 || this.pendingSeq != -1) {
            return true;
        }
        return false;
    }

    final void reset() {
        this.frameIndex = (short) 0;
        // Setting the timer to the delay makes the next tick advance immediately.
        this.frameTimer = this.frameDelay;
    }

    final void draw(int frame, Graphics g) {
        int frameCount = FrameData.getFrameDuration(this.dataIndex, frame);
        for (int i = 0; i < frameCount; i++) {
            int idx = FrameData.getPartX(this.dataIndex, frame, i);
            int py = FrameData.getPartY(this.dataIndex, frame, i);
            int partSeq = FrameData.getPartFrame(this.dataIndex, frame, i);
            FrameData.drawPart(this.dataIndex, partSeq, this.offsetX + idx, py + this.offsetY, 0, g);
        }
    }

    static void clearAll() {
        head = null;
        painting = false;
    }

    static void drawAll(Graphics g) {
        // Once any sprite has been drawn this flag stays set, and every later drawAll returns at
        // once until clearAll resets it.
        if (painting) {
            return;
        }
        for (AnimatedSprite node = head; node != null; node = node.next) {
            // A null Graphics means an update tick: timers and frames advance but nothing is
            // drawn.
            if (g == null) {
                AnimatedSprite self = node;
                node.frameTimer = (byte) (node.frameTimer + 1);
                // A pending sequence takes effect on the tick after setPendingSeq, starting at
                // frame 0 with a cleared timer.
                if (self.pendingSeq != -1) {
                    self.currentSeq = self.pendingSeq;
                    self.frameIndex = (short) 0;
                    self.frameTimer = (byte) 0;
                    self.pendingSeq = (short) -1;
                } else if (self.frameTimer >= self.frameDelay) {
                    self.frameTimer = (byte) 0;
                    self.frameIndex = (short) (self.frameIndex + 1);
                    if (self.frameIndex >= FrameData.getExtraLength(self.dataIndex, self.currentSeq)) {
                        if (self.looping) {
                            self.frameIndex = (short) 0;
                        } else {
                            // Non-looping sequences stay on their last frame instead of wrapping.
                            self.frameIndex = (short) (self.frameIndex - 1);
                        }
                    }
                }
                // Each frame carries its own delay, so the delay is refreshed after every tick
                // from the frame now showing.
                self.frameDelay = (byte) FrameData.getFrameSeq(self.dataIndex, FrameData.getExtraValue(self.dataIndex, self.currentSeq, self.frameIndex));
            } else {
                painting = true;
                node.draw(FrameData.getExtraValue(node.dataIndex, node.currentSeq, node.frameIndex), g);
            }
        }
    }

    final void release() {
        if (this.data != null) {
            FrameData.unload(this.data.frameCount);
            this.data = null;
        }
        // Releasing one sprite empties the whole registered list, not just this node.
        clearAll();
    }
}
