import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Intro, loading, dialog scrolling, burst and rays all use the static cursor as their frame or
 * step counter. Their timings therefore depend on the value it holds when each screen starts.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    protected static final Font font;
    protected static final byte lineHeight = 24;
    static GameLoop gameMenu;
    static int cursor;
    static boolean active;
    public static int frameCounter;
    GameData game;
    boolean hasPending;
    byte cursorPos;
    byte[][] faceIds;
    String[][] dialogLines;
    static int lineIndex;
    static byte scene;
    static byte dialogIndex;
    boolean introShown;
    static boolean busy;
    byte cols;
    byte rowSpacing;
    int cellSize;
    int rows;
    int[] counts;
    int maxCount;
    private static final String[] UI_TEXTS;
    public static final byte MODE_PLAY = 5;
    public static final byte ALIGN_TOP = 1;
    static final byte SIX_KIND = 6;
    byte[] flags;
    int pendingChoice;
    short[][] positionTable;
    byte menuState;
    private int hashWordD;

    public void drawIntro(Graphics graphics) {
        String s;
        fillBackground(graphics, 0);
        graphics.setColor(0xffffff);
        if (hasPending)
            s = "到此，这段鲜为人知的故事就告一段落了。但这只是他们师徒四人西天取经的一段小小的插曲，取经之路危险重重，之后的路程他们将遇见不同的事、不同的妖怪，发生的故事也将更加有趣、精彩……";
        else {
            s = "自太古以来，人类眼见周遭世界，诸般奇异之事，电闪雷鸣，狂风暴雨，又有天灾人祸，伤亡无数，哀鸿遍野，决非人力所能为之。于是神仙之说，盛行于世.神州大地，因为当年锁妖塔崩毁，万千妖魔尽出，从此天下灾祸连连…….";
        }
        Vector wrapped = this.wrapText(s, 9);
        // n is the last line's top y plus 10, so scrolling ends once that line sits 10 px above
        // the screen. With screenHeight 320 and 5 lines, n = 400 - cursor, which is 200 frames at
        // 2 px each.
        int n = ((screenHeight - 20) - cursor) + wrapped.size() * 20;
        if (n > 0) {
            for (int i = 0; i < wrapped.size(); i++) {
                // Anchor 17 is HCENTER | TOP, so each line is centred on the screen.
                graphics.drawString((String) wrapped.elementAt(i), screenWidth / 2,
                        ((screenHeight - 10) - cursor) + i * 20, 17);
            }
            cursor += 2;
        } else {
            keyPressed(-6);
        }
        // The bars are drawn after the text so lines entering or leaving stay hidden under the top
        // and bottom 30 px.
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, 30);
        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
    }

    private void drawLoading(Graphics graphics) {
        gameMenu.updateSound();
        fillBackground(graphics, 0);
        switch (cursorPos) {
            case 0:
                this.game.loadStep(cursor);
                // loadStep sees steps 0 to 11. The step counter only advances at the end, so the
                // returns below skip both the bar and the increment.
                if (cursor >= 11) {
                    this.updateSound();
                    // targetMap -2 comes from scene 37, so loading ends by playing scene 38.
                    if (this.game.targetMap == -2) {
                        setState((byte) 7);
                        this.game.startScene(38);
                        return;
                    }
                    setState((byte) 14);
                    return;
                }
                break;
            case 1:
                // Step 3 calls Painter.clear, step 5 places the player and step 11 finishes.
                switch (cursor) {
                    case 3:
                        Painter.clear();
                        break;
                    case 5:
                        // These use the same +32 and +56 offsets as the loading bar.
                        this.game.player.posX = this.positionTable[this.menuState][0] + 5 + 32;
                        this.game.player.posY = this.positionTable[this.menuState][1] - 15 + 56;
                        this.game.player.frameIndex = 0;
                        break;
                    case 11:
                        this.gameMenu.playSound(0);
                        this.setState((byte) 32);
                        this.game.player.actionState = 9;
                        this.cursorPos = 0;
                        return;
                }
                break;
        }
        Painter.queueText((byte) 4, "加载中", screenWidth / 2 + this.game.layout.offsetX,
                screenHeight / 2 - 10 + this.game.layout.offsetY, 17, 0xffffff, 10);
        // loading bar frame, then the fill growing with the step counter
        Painter.queueImageRegion(117, this.game.layout.offsetX + 14 + 32, this.game.layout.offsetY + 194 + 56, 0, 0, 145, 21, 36, (byte) 0, 50);
        // The fill width is 133 * cursor / 10: 0 at step 0, 66 at step 5 and the full 133 at step
        // 10.
        Painter.queueImageRegion(117, this.game.layout.offsetX + 20 + 32, this.game.layout.offsetY + 188 + 56, 0, 21, 133 * cursor / 10, 9, 36, (byte) 0, 50);
        ++cursor;
    }

    public void drawFrame(Graphics graphics, int n, int n2) {
        Painter.queueImage(16, n, n2, 36, (byte) 0, 50);
    }

    public void drawNothing(int n, int n2, int n3, int n4) {
    }

    public void loadDialogs() {
        InputStream stream = openResource(this.getClass(), "dialog.dat");
        DataInputStream dataInputStream = new DataInputStream(stream);
        // These are cleared first, so a failed read leaves null or partly filled arrays.
        this.faceIds = null;
        this.dialogLines = null;
        try {
            // The file layout is a short scene count, then for each scene a byte line count read
            // through Painter.byteToInt, then for each line a face byte, a short byte length and
            // that many UTF-8 bytes. Scene numbers index this order directly.
            int n = dataInputStream.readShort();
            this.faceIds = new byte[n][];
            this.dialogLines = new String[n][];
            for (int i = 0; i < n; i++) {
                int count = Painter.byteToInt(dataInputStream.readByte());
                this.faceIds[i] = new byte[count];
                this.dialogLines[i] = new String[count];
                for (int j = 0; j < count; j++) {
                    this.faceIds[i][j] = dataInputStream.readByte();
                    byte[] bs = new byte[dataInputStream.readShort()];
                    dataInputStream.read(bs);
                    this.dialogLines[i][j] = new String(bs, "UTF-8");
                }
            }
            dataInputStream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // Splits the text into chunks of at most n characters
    public Vector wrapText(String string, int n) {
        Vector vector = new Vector();
        // Empty input gives an empty Vector. Splitting counts chars, not pixels; for example, 20
        // chars with n = 9 give chunks of 9, 9 and 2.
        while (!string.equals("")) {
            if (string.length() > n) {
                vector.addElement(string.substring(0, n));
                string = string.substring(n);
                continue;
            }
            vector.addElement(string);
            string = "";
        }
        return vector;
    }

    public void drawFace(Graphics graphics, int n, int n2, int n3) {
        // Face 0 means no portrait, and the dialog text is then moved 20 px left.
        if (n3 == 0) {
            return;
        }
        int n4 = n3;
        int n5 = n3;
        // Faces 14 and 15 borrow other cells. Any other id uses cell id - 1 in both images; id 5
        // gives x 160 in image 82 and x 52 in image 139.
        switch (n3) {
            case 14: {
                n4 = 3;
                n5 = 15;
                break;
            }
            case 15: {
                n4 = 14;
                n5 = 14;
                break;
            }
        }
        Painter.drawImageRegion(graphics, 82, n + 16, n2 - 5, (n4 - 1) * 40, 0, 40, 38, 36, 0);
        Painter.drawImageRegion(graphics, 139, n, n2, (n5 - 1) * 13, 0, 13, 49, 36, 0);
    }

    public void drawSlider(Graphics graphics, int n, int n2, int n3) {
        // The middle is n * 22 px wide, with 6-px caps n * 11 px either side of centre; n = 8
        // gives 176.
        Painter.drawImageRegion(graphics, 16, n2 + screenWidth / 2, n3, 6, 0, n * 176 / 8, 54, 33, 0);
        Painter.drawImageRegion(graphics, 16, n2 + screenWidth / 2 - n * 176 / 16, n3, 0, 0, 6, 54, 40, 0);
        Painter.drawImageRegion(graphics, 16, n2 + screenWidth / 2 + n * 176 / 16, n3, screenWidth - 6, 0, 6, 54, 36, 0);
    }

    public void drawDialogText(Graphics graphics, int n, int n2) {
        int n3;
        if (scene == 12) {
            fillBackground(graphics, 0);
            graphics.drawRegion(Painter.getImage(3), 0, 55, 240, 140, 0,
                    this.game.layout.offsetX + screenWidth - frameCounter % screenWidth, n2 + 30, 20);
            graphics.drawRegion(Painter.getImage(3), 0, 55, 240, 140, 0,
                    this.game.layout.offsetX - frameCounter % screenWidth, n2 + 30, 20);
        }
        if (scene == 38)
            fillBackground(graphics, 0);
        // With n2 = 0, the 64-px box covers screenHeight - 64 to screenHeight.
        this.drawBorderedRect(n, n2 + screenHeight, 240, 64, 8971775, 11923967, 0, 10037772, 0, graphics);
        byte n4 = this.faceIds[scene][dialogIndex];
        this.drawFace(graphics, n + 6, n2 + screenHeight - 7, n4);
        // blinking "more" indicator
        Painter.drawImageRegion(graphics, 17, n + screenWidth - 5, n2 + screenHeight, frameCounter / 2 % 2 == 0 ? 14 : 0, 0, 14, 12, 40, 0);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        Vector vector = this.wrapText(this.dialogLines[scene][dialogIndex], 8);
        int size = vector.size();
        if (this.introShown) {
            // scrolling to the next line
            graphics.setClip(n, n2 + screenHeight - 47, screenWidth, 40);
            // While scrolling, three lines are drawn inside a 40-pixel clip and shifted up 5 px
            // per frame, so four frames move exactly one 20-px line before lineIndex advances.
            for (int i = lineIndex; i < lineIndex + 2 + 1; ++i) {
                if (i > size - 1) continue;
                String string = (String) vector.elementAt(i);
                graphics.drawString(string, n + 50 + (n4 == 0 ? -20 : 0) + 14,
                        n2 + screenHeight - 46 + (i - lineIndex) * 20 - cursor * 5, 20);
            }
            // This is checked before any scrolling. With no next line, the last entry of the scene
            // ends it through advanceScene, and any other entry jumps straight to the next entry
            // without scrolling.
            if (dialogIndex >= this.dialogLines[scene].length - 1) {
                if (lineIndex + 1 > size - 1) {
                    this.advanceScene();
                    this.introShown = false;
                    return;
                }
            } else if (lineIndex + 1 >= size) {
                ++dialogIndex;
                lineIndex = 0;
                cursor = 0;
                this.introShown = false;
                return;
            }
            ++cursor;
            if (cursor < 4) {
                return;
            }
            this.introShown = false;
            if (dialogIndex >= this.dialogLines[scene].length - 1) {
                if (lineIndex + 1 > size - 1) {
                    this.advanceScene();
                    this.introShown = false;
                    cursor = 0;
                    return;
                }
                ++lineIndex;
            } else if (lineIndex + 1 >= size) {
                ++dialogIndex;
                lineIndex = 0;
                cursor = 0;
                this.introShown = false;
                return;
            } else {
                ++lineIndex;
            }
            this.introShown = false;
            return;
        }
        n3 = lineIndex;
        while (n3 < lineIndex + 2) {
            if (n3 > size - 1) {
                ++n3;
                continue;
            }
            String string = (String) vector.elementAt(n3);
            graphics.drawString(string, n + 50 + (n4 == 0 ? -20 : 0) + 14,
                    n2 + screenHeight - 46 + (n3 - lineIndex) * 20, 20);
            ++n3;
        }
    }

    /**
     * n2 is the bottom edge, and the box extends n4 px upward. The outlines are drawn first and
     * the fill last.
     */
    public void drawBorderedRect(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, Graphics graphics) {
        graphics.setColor(n7);
        graphics.drawRect(n, n2 - n4, n3, n4);
        graphics.setColor(n7);
        graphics.drawRect(n + 1, n2 - n4, n3 - 2, n4);
        graphics.setColor(n5);
        graphics.drawRect(n + 1, n2 + 1 - n4, n3 - 2, n4 - 2);
        graphics.setColor(n5);
        graphics.drawRect(n + 2, n2 + 1 - n4, n3 - 4, n4 - 2);
        graphics.setColor(n6);
        graphics.drawRect(n + 2, n2 + 2 - n4, n3 - 4, n4 - 4);
        graphics.setColor(n8);
        graphics.fillRect(n + 2, n2 + 2 - n4, n3 - 2, n4 - 4);
    }

    //对话结束时处理
    public void advanceScene() {
        // eventStates uses 0 for open and 1 for done. Most cases close one event and open the
        // next; for example, scene 13 closes 2 and opens 3.
        switch (scene) {
            case 0: {
                this.setState((byte) 15);
                // targetMap -1 makes drawBurst continue with the cursorPos 1 loading branch.
                this.game.startMap = this.game.currentMap;
                this.game.targetMap = -1;
                this.game.transitionTimer = -10;
                for (int i = 0; i < this.game.eventStates.length; i++) {
                    if (this.game.eventStates[i] == 0) {
                        this.game.currentEvent = i;
                        break;
                    }
                }
                return;
            }
            case 2: {
                this.game.canMove = true;
                break;
            }
            case 3:
            case 4: {
                this.game.canMove = false;
                if (scene == 4)
                    this.game.eventStates[1] = 0;
                break;
            }
            case 5: {
                this.game.storyFlag = true;
                break;
            }
            case 6: {
                this.game.canMove = false;
                this.flags[2] = 1;
                this.game.eventStates[1] = 1;
                this.game.eventStates[2] = 0;
                this.game.targetMap = -1;
                break;
            }
            case 12: {
                this.setState((byte) 1);
                this.game.eventStates[0] = 0;
                for (int i = 0; i < this.game.eventStates.length; i++) {
                    if (this.game.eventStates[i] == 0) {
                        this.game.currentEvent = i;
                        break;
                    }
                }
                return;
            }

            case 13: {
                this.game.eventStates[2] = 1;
                this.game.eventStates[3] = 0;
                break;
            }
            case 14: {
                this.game.eventStates[3] = 1;
                this.game.eventStates[4] = 0;
                break;
            }
            case 16: {
                this.flags[7] = 1;
                this.game.eventStates[4] = 1;
                this.game.eventStates[5] = 0;
                break;
            }
            case 17: {
                this.game.transitionTimer = -10;
                this.game.warpPoint = 3;
                this.game.canMove = true;
                break;
            }
            case 18:{
                this.game.eventStates[5] = 1;
                this.game.eventStates[6] = 0;
                this.game.canMove = false;
                break;
            }
            case 19: {
                this.game.eventStates[6] = 1;
                this.game.eventStates[7] = 0;
                this.flags[8] = 1;
                Battle.phase = 1;
                break;
            }
            case 20: {
                this.game.eventStates[7] = 1;
                this.game.eventStates[8] = 0;
                break;
            }
            case 22: {
                this.game.eventStates[8] = 1;
                this.game.eventStates[9] = 0;
                break;
            }
            case 23: {
                this.game.eventStates[9] = 1;
                this.game.eventStates[10] = 0;
                Battle.phase = 2;
                break;
            }
            case 24: {
                this.game.eventStates[10] = 1;
                this.game.eventStates[11] = 0;
                this.flags[5] = 1;
                break;
            }
            case 25: {
                Layout.mapIndex = 6;
                this.game.transitionTimer = -10;
                this.game.warpPoint = 4;
                this.game.canMove = true;
                break;
            }
            case 27: {
                this.game.eventStates[11] = 1;
                this.game.eventStates[12] = 0;
                break;
            }
            case 28:{
                this.game.eventStates[12] = 1;
                this.game.transitionTimer = -10;
                this.game.warpPoint = 5;
                this.game.canMove = true;
                break;
            }
            case 31:{
                this.game.eventStates[13] = 0;
                this.flags[9] = 1;
                this.game.canMove = false;
                break;
            }
            case 33: {
                this.game.eventStates[13] = 1;
                this.game.eventStates[14] = 0;
                this.flags[4] = 1;
                break;
            }
            case 34: {
                this.game.eventStates[14] = 1;
                this.game.eventStates[15] = 0;
                break;
            }
            case 35: {
                this.game.eventStates[15] = 1;
                this.game.eventStates[16] = 0;
                break;
            }
            case 37: {
                // drawLoading reads -2 back to start scene 38, and drawBurst reads it to return to
                // map 0.
                this.setState((byte) 15);
                this.game.targetMap = -2;
                return;
            }
            case 38: {
                this.game.targetMap = 0;
                this.game.eventStates[16] = 1;
                this.game.transitionTimer = -10;
                this.game.warpPoint = 6;
                this.game.canMove = true;
                this.game.player.changeState((byte) 50);
                this.game.player.posX = 100;
                this.game.player.posY = 168;
                break;
            }
        }
        // Scenes 0, 12 and 37 return before this point. Scenes without a case only run these
        // lines. If no event is 0, currentEvent keeps its value.
        busy = false;
        this.setState((byte) 7);
        // continue with the first event that is still open
        for (int i = 0; i < this.game.eventStates.length; i++) {
            if (this.game.eventStates[i] == 0) {
                this.game.currentEvent = i;
                break;
            }
        }
    }

    private void drawBurst(Graphics graphics) {
        // Only counts[0] decides when the burst ends, whatever the lower rows have reached.
        if (this.counts[0] < this.maxCount) {
            int n4;
            int n3;
            for (n3 = 0; n3 < this.rows; ++n3) {
                n4 = 0;
                while (n4 < this.cols) {
                    // The square's side is 2 * counts capped at cellSize, centred in its cell.
                    // With cellSize 20 and a count of 4 it is 8 px wide, starting 4 px left of
                    // centre; from a count of 11 it fills the cell.
                    Painter.queueRect((byte) 1, this.game.layout.offsetX + this.cellSize / 2 + n4 * this.cellSize - (this.counts[n3] > this.cellSize / 2 ? this.cellSize / 2 : this.counts[n3]),
                            this.game.layout.offsetY + this.cellSize / 2 + n3 * this.cellSize - (this.counts[n3] > this.cellSize / 2 ? this.cellSize / 2 : this.counts[n3]),
                            this.counts[n3] * 2 > this.cellSize ? this.cellSize : this.counts[n3] * 2,
                            this.counts[n3] * 2 > this.cellSize ? this.cellSize : this.counts[n3] * 2, true, 20, 0, 500);
                    ++n4;
                }
            }
        } else {
            for (int i = 0; i < this.rows; ++i) {
                this.counts[i] = 0;
            }
            this.game.layout.setOffset(0, 0);
            // Zero hp takes precedence over any targetMap. targetMap -2 returns to map 0, -1 hands
            // over to the cursorPos 1 branch of drawLoading, and any other value becomes the
            // current map.
            if (game.player.hp <= 0) {
                Painter.clear();
                setState((byte) 20);
                pendingChoice = -1;
            } else if (this.game.targetMap == -2) {
                this.setState((byte) 1);
                this.game.currentMap = 0;
                this.updateSound();
            } else if (this.game.targetMap == -1) {
                this.cursorPos = 1;
                this.setState((byte) 1);
                return;
            } else {
                this.setState((byte) 1);
                this.game.currentMap = (this.game.targetMap);
            }
        }
        ++cursor;
        this.counts[0]++;
        // each row starts growing once the row before it has passed rowSpacing
        int n3 = 0;
        // With rowSpacing 3, row 1 reads 1 on the frame row 0 reaches 4, so each row trails the
        // one above by rowSpacing frames. counts needs at least rows entries.
        while (n3 < this.counts.length - 1) {
            if (this.counts[n3] > this.rowSpacing) {
                int n2 = n3 + 1;
                this.counts[n2]++;
            }
            ++n3;
        }
    }

    private void drawRays(Graphics graphics) {
        // Each of the four arcs starts at a multiple of 90 degrees and sweeps (10 - cursor) * 9
        // degrees. That is 90 at cursor 0, a full circle, and 9 at cursor 9.
        if (cursor < 10) {
            for(int z = 0; z<4; ++z){
                Painter.queueArc((byte) 2, this.game.layout.offsetX - 250 + screenWidth/2, this.game.layout.offsetY - 250 + screenHeight/2, 500, 500, z*90, (10 - cursor)*9,
                        true, 20, 0, 3000);
            }
        } else {
            this.setState((byte) 7);
            active = false;
        }
        ++cursor;
    }
}
