import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
implements SoundListener, Runnable {

    private static Object[] cachedObjects;
    private static byte[] textData;
    private Sound[] sounds = new Sound[8];
    private static int keyState;
    private static int lastE;
    private static int[] buffer = new int[16];
    private static short[][] shortTables = new short[][]{ null, null };
    private static int sceneIndex = -1;
    private static byte displayLevel;
    private int canvasWidth = 1040;
    private int tileSize = 32;
    private int canvasHeight = 1071;
    private static int currentLevel = -1;
    private static boolean musicOn;
    private static int chipsLeft;
    private static boolean[] flags = new boolean[5];
    private static AnimatedSprite board;
    private static String[] labels;
    private static int[][] levelData;
    private static byte cardCount;
    private static byte[] bestRemaining = new byte[9];
    private static int[][] bestScores;
    private static int[][] bestTimes;
    private static boolean announced;
    private static byte currentLevel2;
    private static byte prevMenuCursor;
    private static int pendingCase;
    private static String hintText;
    private static String[] hintLines;
    private static boolean confirmed;
    private static AnimatedSprite menuPanel;
    private Graphics graphics;
    private static long startTime;

    private void drawBackground() {
        this.graphics.setClip(0, 0, 128, 128);
        int n = 0;
        for (int i = 35; i <= 38; ++i) {
            this.graphics.setColor(57 + (n << 2), 70 + (n << 2), 162 + (n << 3));
            this.graphics.drawLine(0, i, 38, i);
            this.graphics.drawLine(76, i, 128, i);
            this.graphics.setColor(66 + n * 20, 84 + n * 25, 170 + n * 15);
            this.graphics.drawLine(38, i, 89, i);
            ++n;
        }
        int n2 = 0;
        for (int j = 39; j <= 95; ++j) {
            this.graphics.setColor((n2 + 57 > 255) ? 255 : (n2 + 57), (n2 + 70 > 255) ? 255 : (n2 + 70), (n2 + 162 > 255) ? 255 : (n2 + 162));
            this.graphics.drawLine(0, j, 38, j);
            this.graphics.drawLine(76, j, 128, j);
            // The middle band brightens at half the rate; at row 95 n2 is 56, so the side bands
            // reach (113, 126, 218).
            final int n3 = n2 / 2;
            this.graphics.setColor((n3 + 117 > 255) ? 255 : (n3 + 117), (n3 + 154 > 255) ? 255 : (n3 + 154), (n3 + 224 > 255) ? 255 : (n3 + 224));
            this.graphics.drawLine(38, j, 89, j);
            ++n2;
        }
        int n4 = 0;
        for (int k = 96; k <= 98; ++k) {
            this.graphics.setColor(164 - n4 * 25, 196 - n4 * 20, 245 - n4 * 25);
            this.graphics.drawLine(0, k, 128, k);
            ++n4;
        }
        this.graphics.setClip(0, 0, 128, 128);
        // The top 17 and bottom 12 rows are drawn after the bands and fade away from the screen
        // edges.
        for (int l = 0; l <= 16; ++l) {
            this.graphics.setColor(176 - l * 3, 212 - l * 3, 255 - l);
            this.graphics.drawLine(0, l, 128, l);
        }
        for (int n5 = 0; n5 <= 11; ++n5) {
            this.graphics.setColor(176 - n5 * 3, 212 - n5 * 3, 255 - n5);
            this.graphics.drawLine(0, 128 - n5, 128, 128 - n5);
        }
        this.graphics.setColor(1665);
        this.graphics.fillRect(0, 16, 128, 2);
        this.graphics.fillRect(0, 115, 128, 2);
        this.graphics.setColor(11588863);
        this.graphics.fillRect(0, 18, 128, 17);
        this.graphics.fillRect(0, 98, 128, 17);
        AnimatedSprite.drawAll(this.graphics);
        // The status screen is drawn only when there is no menu panel or it has finished.
        if (GameCanvas.menuPanel == null || GameCanvas.menuPanel.isFinished()) {
            this.drawStatusScreen(GameCanvas.currentLevel2 - 1);
        }
    }

    private void drawLevelPanel() {
        GameCanvas.resetSpacing();
        this.graphics.setClip(0, 0, 128, 128);
        // currentLevel2 is 1-based, hence the -1 on every index.
        final Image image = resourceImage(GameCanvas.levelData[GameCanvas.currentLevel2 - 1][0]);
        // Anchor 20 is TOP|LEFT, so the image sits flush with the right edge.
        this.graphics.drawImage(image, 128 - image.getWidth(), 0, 20);
        GameCanvas.board.draw(0, this.graphics);
        this.drawString(new StringBuffer().append("_0").append(resourceString(GameCanvas.levelData[GameCanvas.currentLevel2 - 1][21])).toString(), 6, 2, 0);
        this.drawString(new StringBuffer().append("_0").append(GameCanvas.levelData[GameCanvas.currentLevel2 - 1][14]).append(" ").append(resourceString(2097179)).toString(), 6, 11, 0);
        this.drawString(new StringBuffer().append("_0").append(resourceString(2097180)).toString(), 6, 22, 0);
        int n = 20 + (FrameData.getPartHeight(18, 6) + 4);
        for (int i = 0; i < 4; ++i) {
            if (i < GameCanvas.levelData[GameCanvas.currentLevel2 - 1][18]) {
                // Draws up to four icons, as many as slot 18 says, stepping one icon width from 29
                // - 2w.
                FrameData.drawPart(18, 6, 29 + (i - 2) * FrameData.getPartWidth(18, 6), n, 0, this.graphics);
            }
        }
        n += 18;
        if (!GameCanvas.confirmed) {
            GameCanvas.displayLevel = 7;
            this.drawString(new StringBuffer().append("_0").append(resourceString(2097181)).toString(), GameCanvas.displayLevel, n, 0);
            n += 9;
            int n2 = 0;
            // The widest label sets the column where every value starts, so the values line up.
            for (int i = 0; i < 3; ++i) {
                final int measureWidth = this.measureWidth(new StringBuffer().append(resourceString(i + 2097182)).append(" : ").toString());
                if (n2 < measureWidth) {
                    n2 = measureWidth;
                }
            }
            for (int i = 0; i < 3; ++i) {
                this.drawString(new StringBuffer().append("_0").append(resourceString(i + 2097182)).append(" : ").toString(), GameCanvas.displayLevel, n, 0);
                this.drawString(new StringBuffer().append("_0$").append(GameCanvas.bestScores[GameCanvas.currentLevel2 - 1][i]).toString(), n2 + GameCanvas.displayLevel, n, 0);
                n += 9;
            }
            this.drawSideIcons(27, 19);
        }
    }

    private void drawDetail() {
        int n = 0;
        switch (GameCanvas.pendingCase) {
            case 0: {
                // Any pendingCase other than 0 or 2, including the initial -1, leaves n at 0 and
                // shows resource string 0.
                n = GameCanvas.levelData[GameCanvas.currentLevel2 - 1][23];
                break;
            }
            case 2: {
                n = GameCanvas.levelData[GameCanvas.currentLevel2 - 1][27];
                break;
            }
        }
        this.graphics.setClip(0, 0, 128, 128);
        this.drawTitleBox(resourceString(n), 40, 128, 88);
        GameCanvas.resetSpacing();
        this.drawSideIcons(27, 19);
    }

    private void drawMenu2() {
        int n = 0;
        int startY = 0;
        int n2 = 86;
        this.fillBackground(0, 84, 128, 44);
        this.drawCentered(GameCanvas.hintText, 64, n2, 0);
        n2 += 9;
        for (int i = 0; i < 3; ++i) {
            String str = GameCanvas.hintLines[i];
            if (GameCanvas.prevMenuCursor == i) {
                // the selected line blinks
                if (GameCanvas.startTime % 660L < 330L) {
                    str = new StringBuffer().append("_1").append(GameCanvas.hintLines[i]).toString();
                }
                // If the cursor is outside 0..2, startY stays 0 and the marker goes near the top.
                startY = n2;
            }
            final int drawCentered;
            if ((drawCentered = this.drawCentered(str, 64, n2, 0)) > n) {
                n = drawCentered;
            }
            n2 += 9;
        }
        // The marker sits at the left edge of the widest line, centred on 64.
        this.setMarker(64 - (n >> 1), startY + 4, false);
        GameCanvas.announced = true;
        this.drawSideIcons(27, 19);
    }

    private void loadLevelData() {
        // Drops the old table before resources reload, so it is not held while the new one is
        // built.
        GameCanvas.levelData = null;
        // The bytes of resource 49 are only read between marking it used and marking it unused
        // below.
        markResourceUsed(49);
        reloadResources();
        final byte[] resourceBytes = resourceBytes(49);
        int i = 0;
        // one-byte entry count, then fixed-size records
        GameCanvas.cardCount = resourceBytes[i++];
        GameCanvas.levelData = new int[GameCanvas.cardCount][29];
        for (int j = 0; j < GameCanvas.cardCount; ++j) {
            GameCanvas.levelData[j][0] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][1] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][2] = readIntBE(resourceBytes, i);
            i += 4;
            // Single bytes are masked to 0..255; slot 3 is never filled from the data and stays 0.
            GameCanvas.levelData[j][4] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][5] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][6] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][7] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][8] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][9] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][10] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][11] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][12] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][13] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][14] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][15] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][16] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][17] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][18] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][19] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][20] = readIntBE(resourceBytes, i);
            i += 4;
            // Slots 21 to 27 are not stored but derived from the record index, e.g. record 2 gets
            // 2228226 in slot 21 and 2228241 in slot 23.
            GameCanvas.levelData[j][21] = 2228224 + j;
            GameCanvas.levelData[j][22] = 2228229 + j;
            GameCanvas.levelData[j][23] = 2228239 + j;
            GameCanvas.levelData[j][24] = 2228234 + j;
            GameCanvas.levelData[j][25] = 2228245 + j;
            GameCanvas.levelData[j][26] = 2228257 + j;
            GameCanvas.levelData[j][27] = 2228239 + j;
        }
        markResourceUnused(49);
        if (hasSaveRecord(3)) {
            // The saved array replaces the default one outright, so its length comes from the
            // saved data.
            GameCanvas.bestRemaining = readRecord(3);
        }
        else {
            for (int n = 0; n < 8; ++n) {
                GameCanvas.bestRemaining[n] = 0;
            }
            // Without saved data, the first eight entries start at 0 and entry 8 takes slot 13 of
            // the first record.
            GameCanvas.bestRemaining[8] = (byte)GameCanvas.levelData[0][13];
        }
        if (hasSaveRecord(2)) {
            final byte[] flagBytes = readRecord(2);
            int n2 = 0;
            // Saved data holds 8 levels by 3 entries, each as a score then a time, 8 bytes per
            // pair and 192 bytes in all.
            for (int k = 0; k < 8; ++k) {
                for (int l = 0; l < 3; ++l) {
                    // Writes into the arrays made in the static block, which must run first.
                    GameCanvas.bestScores[k][l] = readIntBE(flagBytes, n2);
                    n2 += 4;
                    GameCanvas.bestTimes[k][l] = readIntBE(flagBytes, n2);
                    n2 += 4;
                }
            }
        }
        else {
            for (int n4 = 0; n4 < 8; ++n4) {
                for (int n5 = 0; n5 < 3; ++n5) {
                    int n6 = n5;
                    GameCanvas.bestScores[n4][n5] = 300;
                    GameCanvas.bestTimes[n4][n5] = 300;
                }
            }
        }
    }

    static {
        GameCanvas.labels = new String[3];
        GameCanvas.bestScores = new int[8][3];
        GameCanvas.bestTimes = new int[8][3];
        // Levels are counted from 1.
        GameCanvas.currentLevel2 = 1;
        // -1 matches no case in drawDetail.
        GameCanvas.pendingCase = -1;
        GameCanvas.hintLines = new String[3];
    }
}
