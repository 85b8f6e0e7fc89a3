import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the game screens. Menu panels draw through Painter with an anchor value. Fills go one
 * below the frame's anchor and icons one above, so they stack in that order.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final String[] UI_TEXTS;

    static byte state;
    static GameLoop gameMenu;

    GameData game;
    boolean hidden;

    byte defaultState;

    String[][] itemNames;
    short[][] enemyData;
    static int[] counters;
    int[] colorPalette;

    byte[][] itemTable;

    short[][] bagStats;

    static byte[][] equipment;

    private int step;

    private static int bufferIndex;

    public static final byte DO_TOP = 1;

    public void keyReleased(int code) {
        // State 7 forwards releases, while state 32 hands a release to the hero as a key press.
        if (state == 7) {
            game.hero.handleKeyRelease(code);
        } else if (state == 32) {
            game.hero.handleKey(code);
        }
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        Painter.draw(16, x, y, 0, 0, 177, 47, 20, (byte) 0, 100);
    }

    /**
     * The queue is sorted before drawing and emptied afterwards, so each frame must enqueue its
     * sprites again.
     */
    private void renderQueue(Graphics g) {
        sortQueue();
        for (int i = 0; i < Painter.queueCount; ++i) {
            Painter.draw(g, Painter.drawQueue[i]);
        }
        Painter.queueCount = 0;
    }

    // Insertion sort of the draw queue by draw order
    private void sortQueue() {
        int insert = 0;
        int temp = 0;
        for (int j = 1; j < Painter.queueCount; ++j) {
            if (Painter.drawOrder[Painter.drawQueue[j]] < Painter.drawOrder[Painter.drawQueue[j - 1]]) {
                temp = Painter.drawQueue[j];
                insert = j - 1;
                do {
                    Painter.drawQueue[insert + 1] = Painter.drawQueue[insert];
                } while (--insert >= 0 && Painter.drawOrder[temp] < Painter.drawOrder[Painter.drawQueue[insert]]);
                Painter.drawQueue[insert + 1] = temp;
            }
        }
    }

    public void showNotify() {
        if (state > 0) {
            gameMenu.updateFocus();
        }
    }

    public void hideNotify() {
        // The hide that arrives while bufferIndex is 1 is swallowed and moves bufferIndex to 2.
        // Only later hides pause the game.
        if (bufferIndex == 1) {
            ++bufferIndex;
            return;
        }
        if (state > 0) {
            gameMenu.updateFocus();
        }
        // Repeated hides must not overwrite the saved state with 50, so defaultState is taken only
        // on the first hide.
        if (!hidden) {
            defaultState = state;
        }
        hidden = true;
        state = 50;
    }

    public void loadItemData() {
        try {
            // Layout is a short record count, then for each record: one skipped byte, four strings
            // each prefixed by a short length in UTF-8, then eleven shorts. itemNames and
            // enemyData need at least that many rows.
            DataInputStream dis = new DataInputStream(openResource("".getClass(), "/item.dat"));
            short size = dis.readShort();
            for (int i = 0; i < size; ++i) {
                dis.readByte();
                for (int j = 0; j < 4; ++j) {
                    byte[] bytes = new byte[dis.readShort()];
                    dis.read(bytes);
                    String str = new String(bytes, "UTF-8");
                    itemNames[i][j] = str;
                }
                enemyData[i][4] = dis.readShort();
                enemyData[i][5] = dis.readShort();
                enemyData[i][6] = dis.readShort();
                enemyData[i][7] = dis.readShort();
                enemyData[i][8] = dis.readShort();
                enemyData[i][9] = dis.readShort();
                enemyData[i][10] = dis.readShort();
                // The file stores column 12 before column 11.
                enemyData[i][12] = dis.readShort();
                enemyData[i][11] = dis.readShort();
                enemyData[i][13] = dis.readShort();
                enemyData[i][14] = dis.readShort();
            }
            dis.close();
            return;
        } catch (Exception ex) {
        }
    }

    public static void drawPanel(int x, int y, int width, int height, int anchor, int bgColor) {
        // The fill is inset 4 px on each side. Image 72 frames 0 to 3 give the four corners. Each
        // edge is four 1-px lines that start 13 px in from both ends.
        Painter.draw((byte) 1, x + 4, y + 4, width - 8, height - 8, true, 20, bgColor, anchor - 1);
        Painter.draw(72, x - 2, y - 2, 20, (byte) 0, anchor);
        Painter.draw(72, x + width + 2 - 21, y - 2, 20, (byte) 1, anchor);
        Painter.draw(72, x - 2, y + height + 2, 36, (byte) 2, anchor);
        Painter.draw(72, x + width + 2 - 21, y + height + 2, 36, (byte) 3, anchor);
        Painter.draw((byte) 3, x + 13, y, x + width - 13, y, 20, 0, anchor);
        Painter.draw((byte) 3, x + 13, y + 1, x + width - 13, y + 1, 20, 16768256, anchor);
        Painter.draw((byte) 3, x + 13, y + 2, x + width - 13, y + 2, 20, 12807680, anchor);
        Painter.draw((byte) 3, x + 13, y + 3, x + width - 13, y + 3, 20, 0, anchor);
        Painter.draw((byte) 3, x + width - 4, y + 13, x + width - 4, y + height - 13, 20, 0, anchor);
        Painter.draw((byte) 3, x + 1 + width - 4, y + 13, x + 1 + width - 4, y + height - 13, 20, 16768256, anchor);
        Painter.draw((byte) 3, x + 2 + width - 4, y + 13, x + 2 + width - 4, y + height - 13, 20, 12807680, anchor);
        Painter.draw((byte) 3, x + 3 + width - 4, y + 13, x + 3 + width - 4, y + height - 13, 20, 0, anchor);
        Painter.draw((byte) 3, x, y + 13, x, y + height - 13, 20, 0, anchor);
        Painter.draw((byte) 3, x + 1, y + 13, x + 1, y + height - 13, 20, 16768256, anchor);
        Painter.draw((byte) 3, x + 2, y + 13, x + 2, y + height - 13, 20, 12807680, anchor);
        Painter.draw((byte) 3, x + 3, y + 13, x + 3, y + height - 13, 20, 0, anchor);
        Painter.draw((byte) 3, x + 13, y + height - 4, x + width - 13, y + height - 4, 20, 0, anchor);
        // The bottom edge lists the two middle colours in the opposite order to the top edge.
        Painter.draw((byte) 3, x + 13, y + height - 3, x + width - 13, y + height - 3, 20, 12807680, anchor);
        Painter.draw((byte) 3, x + 13, y + height - 2, x + width - 13, y + height - 2, 20, 16768256, anchor);
        Painter.draw((byte) 3, x + 13, y + height - 1, x + width - 13, y + height - 1, 20, 0, anchor);
    }


    public static void drawLabelButton(int x, int y, int width, int height, int anchor, boolean isActive, String text, int textColor) {
        if (isActive) {
            Painter.draw((byte) 0, x, y, width, height, 4, 4, true, 20, 6639095, anchor);
        } else {
            Painter.draw((byte) 0, x, y, width, height, 4, 4, true, 20, 9027195, anchor);
        }
        Painter.draw((byte) 4, text, x + width / 2 + 1, isActive ? y + 2 : y + 1, 17, textColor, anchor);
    }


    public void drawAttributePanel(int x, int y, int anchor) {
        String[] labels = {"等级", "生命", "魔法", "攻击", "防御", "魔攻", "魔防", "经验"};
        drawPanel(x, y, 160, 200, anchor, 14609617);
        Painter.draw((byte) 4, "属    性", x + 40 + 45 + 1, y + 8 + 1, 17, 0, anchor);
        for (int i = 0; i < labels.length; ++i) {
            Painter.draw((byte) 4, labels[i], x + 45 + 1, y + 30 + i * 20 + 1, 17, 0, anchor);
        }

        String[] values = {"100", "100", "100", "100", "100", "500", "120", "99999/99999"};
        // Stats are recalculated before the hero's fields are read. Every placeholder below is
        // overwritten.
        recalcStats();
        values[0] = intToString(game.hero.level);
        values[1] = new StringBuffer().append(intToString(game.hero.hp)).append("/").append(intToString(game.hero.maxHp)).toString();
        values[2] = new StringBuffer().append(intToString(game.hero.mp)).append("/").append(intToString(game.hero.maxMp)).toString();
        values[3] = new StringBuffer().append(intToString(game.hero.attackMin)).append("-").append(intToString(game.hero.attackMax)).toString();
        values[4] = intToString(game.hero.defense);
        values[5] = intToString(game.hero.magicAttack);
        values[6] = intToString(game.hero.magicDefense);
        values[7] = new StringBuffer().append(intToString(game.hero.exp)).append("/").append(intToString(game.hero.maxExp)).toString();
        for (int i = 0; i < values.length; ++i) {
            Painter.draw((byte) 4, values[i], x + 7 + 50 + 45 + 1, y + 30 + i * 20 + 1, 17, 0, anchor);
        }
    }


    public void drawMenuTabs(int x, int y, int anchor) {
        drawPanel(x, y, 60, 135, anchor, 14609617);
        String[] labels = {"属性", "装备", "物品", "任务", "存档"};
        for (int i = 0; i < labels.length; ++i) {
            // counters[0] is the selected tab. Its label is drawn 1 px lower and in the highlight
            // colour.
            Painter.draw((byte) 4, labels[i], x + 20 + 11, counters[0] == i ? y + 15 + i * 22 + 2 : y + 15 + i * 22 + 1, 17, counters[0] == i ? 8193783 : 0, anchor);
        }
    }

    public static final String intToString(int number) {
        return new Integer(number).toString();
    }


    public void drawSlot(int x, int y, int width, int height, int anchor, boolean isActive, int iconIndex, boolean showIcon) {
        if (isActive) {
            Painter.draw((byte) 0, x, y, width, height, 4, 4, false, 20, 6571331, anchor);
            Painter.draw((byte) 1, x + 2, y + 2, width - 4, height - 4, true, 20, 10057590, anchor - 1);
            Painter.draw((byte) 3, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 8220026, anchor);
            Painter.draw((byte) 3, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 8220026, anchor);
        } else {
            Painter.draw((byte) 0, x, y, width, height, 4, 4, true, 20, 12032632, anchor);
        }
        if (showIcon) {
            drawNumberIcon(iconIndex, x + width / 2, y + height / 2, anchor + 1);
        }
    }

    public static void drawNumberIcon(int value, int x, int y, int anchor) {
        // Icons 0 to 49 come from sheet 56 and 50 and up from sheet 57, in 20 px cells ten per
        // row. For example, 37 is at (140,60) on sheet 56, and 63 is at (60,20) on sheet 57.
        if (value < 50) {
            Painter.draw(56, x, y, value % 10 * 20, (value / 10) * 20, 20, 20, 3, (byte) 0, anchor);
        } else {
            value -= 50;
            Painter.draw(57, x, y, value % 10 * 20, (value / 10) * 20, 20, 20, 3, (byte) 0, anchor);
        }
    }


    public void drawEquipPanel(int x, int y, int anchor) {
        drawPanel(x, y, 130, 160, anchor, 14609617);
        Painter.draw((byte) 4, "装    备", x + 25 + 40 + 1, y + 8 + 2, 17, 0, anchor);
        Painter.draw((byte) 0, x + 35, y + 35, 80, 110, 4, 4, true, 20, 6639095, anchor - 1);
        for (int i = 0; i < equipment.length; ++i) {
            // Per equipment row: [0] nonzero marks it occupied, [1] is the item id for the icon
            // and name, and [2] indexes colorPalette. Empty rows show no icon and a blank name.
            drawSlot(x + 10, y + 35 + 23 * i, 20, 20, anchor + 1, counters[2] == i, equipment[i][1], equipment[i][0] != 0);
            Painter.draw((byte) 4, equipment[i][0] == 0 ? "" : itemNames[equipment[i][1]][0], x + 35 + 40 + 1, y + 35 + 23 * i + 2, 17, colorPalette[equipment[i][2]], anchor);
        }
    }


    public void drawTaskPanel(int x, int y, int anchor, int taskIdx) {
        drawPanel(x, y, 130, 160, anchor, 14609617);
        String text = null;
        // Status -1 and 1 both show the no-task text, and status 0 shows the task's own text.
        if (game.taskStatus[taskIdx] == -1) {
            text = "现在没有任务";
        } else if (game.taskStatus[taskIdx] == 0) {
            text = game.taskTexts[taskIdx];
        } else if (game.taskStatus[taskIdx] == 1) {
            text = "现在没有任务";
        }
        Vector lines = wrapText(text, 6);
        for (int i = 0; i < lines.size(); ++i) {
            drawText(anchor, false, x + 6, y + 10 + i * 20, (String) lines.elementAt(i), 16777215);
        }
    }


    public void drawItemMenu(int x, int y, int anchor) {
        drawPanel(x, y, 60, 80, anchor, 14609617);
        String[] labels = {"查看", "卸下", "取消"};
        for (int i = 0; i < labels.length; ++i) {
            Painter.draw((byte) 4, labels[i], x + 20 + 11, counters[4] == i ? y + 10 + i * 22 + 2 : y + 10 + i * 22 + 1, 17, counters[4] == i ? 8193783 : 0, anchor);
        }
    }

    public void drawTextBox(int x, int y, int width, int height, int anchor, boolean isActive, int bgColor, int fontSize, String text, int textColor) {
        if (isActive) {
            Painter.draw((byte) 0, x, y, width, height, 4, 4, false, 20, 6571331, anchor);
        } else {
            Painter.draw((byte) 0, x, y, width, height, 4, 4, true, 20, 12032632, anchor);
        }
        Painter.draw((byte) 4, text, bgColor, isActive ? fontSize + 2 : fontSize + 1, 20, 0, anchor + 1);
    }

    public void drawText(int anchor, boolean isActive, int x, int y, String text, int color) {
        Painter.draw((byte) 4, text, x, isActive ? y + 1 : y, 20, 0, anchor + 1);
    }

    public void drawCenteredText(int anchor, boolean isActive, int x, int y, String text, int color) {
        Painter.draw((byte) 4, text, x, isActive ? y + 1 : y, 17, 0, anchor + 1);
    }

    public void drawItemDetail(int x, int y, int anchor, int idx, int mode) {
        drawPanel(x, y, 140, 140, anchor, 10057590);
        int i = counters[3];
        // The name colour comes from the selected bag slot counters[3], not from idx.
        drawCenteredText(anchor, false, x + 70, y + 5, itemNames[idx][0], colorPalette[itemTable[i][2]]);
        drawText(anchor, false, x + 6, y + 30, itemNames[idx][1], 16777215);
        if (mode == 1) {
            drawText(anchor, false, x + 6, y + 30 + 20, itemNames[idx][2], 16777215);
        }
        if (mode == 2) {
            drawText(anchor, false, x + 6, y + 30 + 20, itemNames[idx][2], 16777215);
            drawText(anchor, false, x + 6, y + 30 + 40, itemNames[idx][3], 16777215);
        }
    }


    public void drawBag(int x, int y, int anchor) {
        drawPanel(x, y, 130, 170, anchor, 14609617);
        Painter.draw((byte) 4, "背    包", x + 25 + 40 + 1, y + 9, 17, 0, anchor);
        for (int i = 0; i < itemTable.length; ++i) {
            // Five slots per row at a 22 px pitch. For example, slot 7 sits at column 2, row 1,
            // offset (+55, +60).
            drawSlot(x + 11 + i % 5 * 22, y + 38 + i / 5 * 22, 20, 20, anchor, counters[3] == i, itemTable[i][1], itemTable[i][0] > 0);
            if (itemTable[i][0] > 0) {
                drawNumber((byte) 68, itemTable[i][0], x + 11 + i % 5 * 22 + 1, y + 38 + i / 5 * 22 + 1, 6, 20, anchor + 1);
            }
        }

        // Filled slots are packed from index 0, so an empty first slot means an empty bag and no
        // name footer.
        if (itemTable[0][0] < 1) {
            return;
        }
        int i = counters[3];
        byte itemId = itemTable[i][1];
        Painter.draw((byte) 4, itemNames[itemId][0], x + 4 + 61 + 1, y + 150 - 3, 17, colorPalette[itemTable[i][2]], anchor);
        Painter.draw((byte) 0, x + 4, y + 150 - 14, 122, 30, 4, 4, true, 20, 6639095, anchor - 1);
    }


    public void drawItemActions(int x, int y, int anchor) {
        drawPanel(x, y, 60, 125, anchor, 14609617);
        String[] labels = {"查看", "使用", "分解", "丢弃", "取消"};
        for (int i = 0; i < labels.length; ++i) {
            Painter.draw((byte) 4, labels[i], x + 10 + 20 + 1, counters[5] == i ? y + 10 + i * 22 + 2 : y + 10 + i * 22 + 1, 17, counters[5] == i ? 8193783 : 0, anchor);
        }
    }

    public void drawEquipActions(int x, int y, int anchor) {
        drawPanel(x, y, 60, 90, anchor, 14609617);
        String[] labels = {"查看", "丢弃", "取消"};
        for (int i = 0; i < labels.length; ++i) {
            Painter.draw((byte) 4, labels[i], x + 10 + 20 + 1, counters[7] == i ? y + 40 + i * 22 + 2 : y + 40 + i * 22 + 1, 17, counters[7] == i ? 8193783 : 0, anchor);
        }
    }

    public void unequipItem() {
        // Only the occupied flag is cleared. The id and colour in [1] and [2] are still read
        // below.
        equipment[counters[2]][0] = 0;
        byte count = countFilled(itemTable);
        for (int i = 0; i < count; ++i) {
            // The item joins an existing stack only when both its id and its colour index match.
            if (itemTable[i][0] > 0 && itemTable[i][1] == equipment[counters[2]][1] && itemTable[i][2] == equipment[counters[2]][2]) {
                ++itemTable[i][0];
                return;
            }
        }

        // Without a free slot the unequipped item is not added to the bag.
        if (count == itemTable.length) {
            return;
        }
        // The new stack goes at index count, just after the packed filled slots.
        itemTable[count][1] = equipment[counters[2]][1];
        itemTable[count][2] = equipment[counters[2]][2];
        itemTable[count][0] = 1;
    }


    public void useBagItem(int idx) {
        // Only ids below 50 can be used here.
        if (itemTable[idx][1] < 50) {
            game.showItemNotice(0, 0, (byte) 13, 0, itemTable[counters[3]][1], 2);
            removeItem(idx, itemTable);
            // Category is id / 10. Category 2 (ids 20 to 29) stacks item 50, and every other
            // category stacks item 51.
            int category = itemTable[idx][1] / 10;
            byte count = countFilled(itemTable);
            if (category == 2) {
                stackItem(count, itemTable, (byte) 50, (byte) 0);
            } else {
                stackItem(count, itemTable, (byte) 51, (byte) 0);
            }
        }
    }

}
