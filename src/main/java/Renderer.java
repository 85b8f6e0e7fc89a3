/*
 * Draws the game's graphics on a MIDP Graphics and keeps the image caches that feed them. Most
 * drawing is deferred: the add methods test a box against the TileMap scroll and screen size,
 * write one entry into parallel arrays at effectHead, and record that slot in effectOrder;
 * drawEffect later paints one slot by its effectType, shifted by the scroll. Images load from
 * /images/ by index into IMAGE_NAMES and are held in imageCache; map tiles load from a folder
 * chosen by GameStage.stageId into mapImageGrid; drawScaledImage works from ARGB arrays held in a
 * ten-slot cache. One image is built by recolouring another PNG's palette bytes and rewriting that
 * chunk's CRC-32 before decoding. Every method returns early, or returns null, false or 0, unless
 * guardA or guardB equals its entry in Guard.checks.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {

    // Constant Fields
    public static final byte KIND_6_PRIMARY = 6;
    // Static Fields
    static int[] pixelBuffer = null;
    /**
     * Ten ARGB pixel arrays filled by cacheImage; slot i belongs to the key in cacheKeys[i].
     */
    static int[][] rgbCache = new int[10][];
    /**
     * Each key packs image index << 16, width << 8 and height; -1 marks a free slot. Example:
     * image 3 at 40 by 30 gives 3 * 65536 + 40 * 256 + 30 = 206878.
     */
    static int[] cacheKeys = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final int TILE_SIZE = 20; // 00000014
    public static final int UNIT_5 = 5; // 00000005
    /**
     * Map image indices are split into pages of this size: getMapImage reads row index / 200 and
     * column index % 200, and drawRegionDirect treats any index at or above this value as a map
     * image.
     */
    public static final int MAP_PAGE_SIZE = 200; // 000000c8
    /**
     * Same value as Graphics.TOP | Graphics.LEFT (16 + 4); isVisible and drawEffect then take posY
     * as the top edge.
     */
    public static final int ANCHOR_TOP = 20; // 00000014
    /**
     * Same value as Graphics.BOTTOM | Graphics.LEFT (32 + 4); posY is then the bottom edge, and
     * both frame-list methods queue every part with this anchor.
     */
    public static final int ANCHOR_BOTTOM = 36; // 00000024
    public static final byte MODE_0 = 0; // 00000000
    public static final byte MODE_1 = 1; // 00000001
    public static final byte MODE_2 = 2; // 00000002
    public static final byte MODE_3 = 3; // 00000003
    /**
     * Length of every queue array; once effectHead wraps, slots are reused as a ring.
     */
    public static final int EFFECT_CAPACITY = 300; // 0000012c
    public static final byte LAYER_15 = 15; // 0000000f
    public static final byte LAYER_14 = 14; // 0000000e
    public static final byte LAYER_13 = 13; // 0000000d
    public static final byte LAYER_12 = 12; // 0000000c
    public static final byte LAYER_11 = 11; // 0000000b
    public static final byte LAYER_10 = 10; // 0000000a
    public static final byte LAYER_9  = 9;  // 00000009
    public static final byte LAYER_8  = 8;  // 00000008
    public static final byte LAYER_7  = 7;  // 00000007
    public static final byte LAYER_6  = 6;  // 00000006
    public static final byte LAYER_5  = 5;  // 00000005
    public static final byte LAYER_4  = 4;  // 00000004
    public static final byte LAYER_3  = 3;  // 00000003
    public static final byte LAYER_2  = 2;  // 00000002
    public static final byte LAYER_1  = 1;  // 00000001
    public static final byte LAYER_0  = 0;  // 00000000
    /**
     * guardA and guardB are compared with Guard.checks[18] and Guard.checks[19] at the top of
     * every method in this class, and a method does nothing when they differ.
     */
    public static int guardA = 29808;
    public static int guardB = 36995;
    /**
     * Image names in id order; an image id is an index into both this array and imageCache.
     */
    public static final String[] IMAGE_NAMES;
    public static final byte KIND_0 = 0;   // 00000000
    public static final byte KIND_1 = 1;   // 00000001
    public static final byte KIND_2 = 2;   // 00000002
    public static final byte KIND_3 = 3;   // 00000003
    public static final byte KIND_4 = 4;   // 00000004
    public static final byte KIND_5 = 5;   // 00000005
    public static final byte KIND_6 = 6;   // 00000006
    public static final byte KIND_7 = 7;   // 00000007
    public static final byte KIND_8 = 8;   // 00000008
    public static final byte KIND_9 = 9;   // 00000009
    public static final byte KIND_10 = 10; // 0000000a
    public static final byte KIND_13 = 13; // 0000000d
    public static final byte KIND_14 = 14; // 0000000e
    public static final byte KIND_15 = 15; // 0000000f
    public static final byte KIND_16 = 16; // 00000010
    public static final byte KIND_17 = 17; // 00000011
    public static final byte KIND_18 = 18; // 00000012
    public static final byte KIND_19 = 19; // 00000013
    public static final byte KIND_22 = 22; // 00000016
    public static final byte KIND_23 = 23; // 00000017
    public static final byte KIND_24 = 24; // 00000018
    public static final byte KIND_25 = 25; // 00000019
    public static final byte KIND_26 = 26; // 0000001a
    public static final byte KIND_27 = 27; // 0000001b
    public static final byte KIND_28 = 28; // 0000001c
    public static final byte KIND_29 = 29; // 0000001d
    public static final byte KIND_30 = 30; // 0000001e
    public static final byte KIND_31 = 31; // 0000001f
    public static final byte KIND_32 = 32; // 00000020
    public static final byte KIND_33 = 33; // 00000021
    public static final byte KIND_34 = 34; // 00000022
    public static final byte KIND_35 = 35; // 00000023
    public static final byte KIND_36 = 36; // 00000024
    public static final byte KIND_37 = 37; // 00000025
    public static final byte KIND_38 = 38; // 00000026
    public static final byte KIND_39 = 39; // 00000027
    public static final byte KIND_40 = 40; // 00000028
    public static final byte KIND_41 = 41; // 00000029
    public static final byte KIND_42 = 42; // 0000002a
    public static final byte KIND_43 = 43; // 0000002b
    public static final byte KIND_44 = 44; // 0000002c
    public static final byte KIND_45 = 45; // 0000002d
    public static final byte KIND_46 = 46; // 0000002e
    public static final byte KIND_47 = 47; // 0000002f
    public static final byte KIND_49 = 49; // 00000031
    public static final byte KIND_50 = 50; // 00000032
    public static final byte KIND_51 = 51; // 00000033
    public static final byte KIND_52 = 52; // 00000034
    public static final byte KIND_53 = 53; // 00000035
    public static final byte KIND_54 = 54; // 00000036
    public static final byte KIND_55 = 55; // 00000037
    public static final byte KIND_56 = 56; // 00000038
    public static final byte KIND_57 = 57; // 00000039
    public static final byte KIND_58 = 58; // 0000003a
    public static final byte KIND_59 = 59; // 0000003b
    public static final byte KIND_60 = 60; // 0000003c
    public static final byte KIND_61 = 61; // 0000003d
    public static final byte KIND_62 = 62; // 0000003e
    public static final byte KIND_63 = 63; // 0000003f
    public static final byte KIND_64 = 64; // 00000040
    public static final byte KIND_65 = 65; // 00000041
    public static final byte KIND_66 = 66; // 00000042
    public static final byte KIND_67 = 67; // 00000043
    public static final byte KIND_68 = 68; // 00000044
    public static final byte KIND_69 = 69; // 00000045
    public static final byte KIND_71 = 71; // 00000047
    public static final byte KIND_72 = 72; // 00000048
    public static final byte KIND_73 = 73; // 00000049
    public static final byte KIND_74 = 74; // 0000004a
    public static final byte KIND_75 = 75; // 0000004b
    public static final byte KIND_76 = 76; // 0000004c
    public static final byte KIND_77 = 77; // 0000004d
    public static final byte KIND_78 = 78; // 0000004e
    public static final byte KIND_79 = 79; // 0000004f
    public static final byte KIND_80 = 80; // 00000050
    public static final byte KIND_82 = 82; // 00000052
    public static final byte KIND_83 = 83; // 00000053
    public static final byte KIND_84 = 84; // 00000054
    public static final byte KIND_85 = 85; // 00000055
    public static final byte KIND_86 = 86; // 00000056
    public static final byte KIND_88 = 88; // 00000058
    public static final byte KIND_90 = 90; // 0000005a
    public static final byte KIND_91 = 91; // 0000005b
    public static final byte KIND_92 = 92; // 0000005c
    public static final byte KIND_93 = 93; // 0000005d
    public static final byte KIND_94 = 94; // 0000005e
    public static final byte KIND_95 = 95; // 0000005f
    public static final byte KIND_96 = 96; // 00000060
    public static final byte KIND_98 = 98; // 00000062
    public static final byte KIND_99 = 99; // 00000063
    public static final byte KIND_100 = 100; // 00000064
    public static final byte KIND_101 = 101; // 00000065
    public static final byte KIND_102 = 102; // 00000066
    public static final byte KIND_103 = 103; // 00000067
    public static final byte KIND_104 = 104; // 00000068
    public static final byte KIND_105 = 105; // 00000069
    public static final byte KIND_106 = 106; // 0000006a
    public static final byte KIND_107 = 107; // 0000006b
    public static final byte KIND_108 = 108; // 0000006c
    public static final byte KIND_109 = 109; // 0000006d
    public static final byte KIND_110 = 110; // 0000006e
    public static final byte KIND_111 = 111; // 0000006f
    public static final byte KIND_112 = 112; // 00000070
    public static final byte KIND_113 = 113; // 00000071
    public static final byte KIND_114 = 114; // 00000072
    public static final byte KIND_115 = 115; // 00000073
    public static final byte KIND_116 = 116; // 00000074
    public static final byte KIND_117 = 117; // 00000075
    public static final byte KIND_118 = 118; // 00000076
    public static final byte KIND_119 = 119; // 00000077
    public static final byte KIND_120 = 120; // 00000078
    public static final byte KIND_121 = 121; // 00000079
    public static final byte KIND_122 = 122; // 0000007a
    public static final byte KIND_123 = 123; // 0000007b
    public static final byte KIND_124 = 124; // 0000007c
    public static final byte KIND_125 = 125; // 0000007d
    public static final byte KIND_126 = 126; // 0000007e
    public static final byte KIND_127 = 127; // 0000007f
    public static final short FLAG_128 = 128; // 00000080
    public static final short FLAG_129 = 129; // 00000081
    public static final short FLAG_130 = 130; // 00000082
    public static final short FLAG_131 = 131; // 00000083
    public static final short FLAG_132 = 132; // 00000084
    public static final short FLAG_133 = 133; // 00000085
    public static final short FLAG_134 = 134; // 00000086
    public static final short FLAG_135 = 135; // 00000087
    public static final short FLAG_136 = 136; // 00000088
    public static final short FLAG_137 = 137; // 00000089
    public static final short FLAG_138 = 138; // 0000008a
    public static final short FLAG_139 = 139; // 0000008b

    /**
     * Lazily loaded images, one entry per name in IMAGE_NAMES; getImage fills entries and
     * releaseImage clears them.
     */
    private static Image[] imageCache;
    /**
     * Two pages of map images; each row stays null until loadMapImages fills it.
     */
    private static Image[][] mapImageGrid = new Image[2][];
    /**
     * CRC-32 lookup table, filled once by the static block below and read by crc32.
     */
    static int[] crcTable = new int[256];
    public static final byte FACE_0 = 0; // 00000000
    public static final byte FACE_1 = 1; // 00000001
    public static final byte FACE_2 = 2; // 00000002
    public static final byte FACE_3 = 3; // 00000003
    public static final byte FACE_4 = 4; // 00000004
    public static final byte FACE_5 = 5; // 00000005

    /**
     * Slot that the next queueing method writes into; enqueue advances it and wraps it to 0 at
     * EFFECT_CAPACITY.
     */
    static int effectHead = 0;
    /**
     * Slot numbers in the order they were queued, with the first effectCount entries valid.
     * enqueue writes effectOrder[effectCount], so effectCount has to be reset before it reaches
     * EFFECT_CAPACITY.
     */
    public static int[] effectOrder = new int[EFFECT_CAPACITY];
    public static short effectCount = 0;
    /**
     * Source rectangle inside the image, used only by image entries of type 5.
     */
    static short[] srcX = new short[EFFECT_CAPACITY];
    static short[] srcY = new short[EFFECT_CAPACITY];
    static short[] srcWidth = new short[EFFECT_CAPACITY];
    static short[] srcHeight = new short[EFFECT_CAPACITY];
    /**
     * World coordinates of the entry; drawEffect subtracts TileMap.scrollX and scrollY from them.
     */
    static short[] posX = new short[EFFECT_CAPACITY];
    static short[] posY = new short[EFFECT_CAPACITY];
    /**
     * Width and height for rectangles, round rectangles and arcs, but the second end point for
     * lines.
     */
    static short[] endX = new short[EFFECT_CAPACITY];
    static short[] endY = new short[EFFECT_CAPACITY];
    /**
     * Arc width and height for round rectangles, or start angle and sweep for arcs.
     */
    static short[] arcStart = new short[EFFECT_CAPACITY];
    static short[] arcSweep = new short[EFFECT_CAPACITY];
    /**
     * Per-entry depth value; it is stored here but not read by any method in this class.
     */
    static short[] effectDepth = new short[EFFECT_CAPACITY];
    static short[] imageId = new short[EFFECT_CAPACITY];
    /**
     * Graphics anchor used for text and images; for shapes, only whether it equals ANCHOR_TOP
     * matters.
     */
    static int[] effectAnchor = new int[EFFECT_CAPACITY];
    /**
     * Flip code from 0 to 3, which drawRegionDirect turns into a Sprite transform.
     */
    static byte[] effectTransform = new byte[EFFECT_CAPACITY];
    static boolean[] filled = new boolean[EFFECT_CAPACITY];
    static int[] effectColor = new int[EFFECT_CAPACITY];
    static String[] effectText = new String[EFFECT_CAPACITY];
    /**
     * Selects the branch in drawEffect: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 image
     * region; any other value draws nothing.
     */
    static byte[] effectType = new byte[EFFECT_CAPACITY];
    static {
        IMAGE_NAMES = new String[]{
        	"aim", "arraw", "bajie", "bg", "bg2", "bg3", "bg4", "bg5", "bg6", "bg7",
            "bg8", "bianfu", "bird", "boom", "boss", "bossfire", "box", "button", "enemy2fire", "cloud",
            "cloud2", "cloud3", "cp", "dead", "defend", "ding", "dragon", "dragon2", "dragonfire", "dust",
            "dust2", "ele", "ele2", "enemy1", "enemy2", "enemy3", "enemy4", "enemy4fire", "enemy5", "enemy6", 
        	"enemy7", "fire", "fish", "fo1", "fo2", "food", "gas", "heart", "knife", "hit", 
        	"hit2", "house", "ice", "icon2", "icon3", "interface", "item", "item2", "key", "kongque", 
        	"logo", "logo2", "map", "menu", "menusel", "monternet", "no", "npc", "number", "number2",
            "paopao", "poisonEff", "rim", "role", "rulai", "sea", "sea2", "shaseng", "skillicon", "smoke",
            "sp", "stone", "talkicon", "tangseng", "trap1", "trap2", "trap3", "trap3eff", "tree", "tudi",
            "up", "up2", "enemy8", "xiaozf", "zhalan", "zhizhu", "zhuzi", "zidan", "boss2", "guo",
            "bears", "map1", "puzi", "qi", "goucao", "dengzi", "dacao","dashitou", "xiaocao", "xiaoshizi",
            "yun","ji", "logochar", "wuxing", "man", "tufeitou", "touzi", "load", "bears1", "sy",
            "ying", "jianren", "zy", "fang", "sxsy", "bg33", "bg333", "bg44", "npc1", "npc2",
            "npc3", "npc4", "npc5", "npc6","npc7", "npc8", "npc9", "npc10", "byd", "zi"};
        // One cache entry per name, so any valid id indexes both arrays.
        imageCache = new Image[IMAGE_NAMES.length];
	}

    static {
        // Builds the reflected CRC-32 table with polynomial 0xEDB88320, the one PNG chunks use.
        // Each byte value is shifted right eight times, and the polynomial is XOR-ed in whenever
        // the bit shifted out is 1.
        for (int i = 0; i < 256; i++) {
            int value = i;
            int bit = 8;
            while (true) {
                // bit starts at 8 and is decremented before the test, so the body runs exactly
                // eight times.
                if (--bit < 0) {
                    break;
                } else if ((value & 1) != 0) {
                    value = (value >>> 1) ^ 0xEDB88320;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }

    /**
     * Scales a cached image by a percentage using nearest-neighbour sampling, optionally flips it,
     * and draws it with drawRGB centred horizontally on startX. Rotation 0 copies, 1 flips
     * left-right, 2 flips top-bottom and 3 does both. Any other value leaves the buffer at zero,
     * which drawRGB with alpha processing draws as fully transparent.
     */
    static void drawScaledImage(Graphics graphics, int imageId, int startX, int startY, int scale, int verticalAnchor, int rotation) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        // Pixels come from the ARGB cache, not imageCache; info holds the cache slot, width and
        // height.
        int[] info = cacheImage((byte) imageId);
        int srcW = info[1];
        int srcH = info[2];
        int scaleBase = 100;
        // scale is a percentage: at 50, a 40 by 30 image becomes 20 by 15. A scale of 0 gives a 0
        // by 0 buffer, so nothing is drawn.
        int dstW = srcW * scale / scaleBase;
        int dstH = srcH * scale / scaleBase;

        pixelBuffer = null;
        pixelBuffer = new int[dstW * dstH];
        for (int y = 0; y < dstH; ++y) {
            int dstRow = y * dstW;
            // Source row for output row y: at scale 50, y = 7 maps to source row 14, so the index
            // starts at 14 * srcW.
            int srcRow = (y * scaleBase / scale) * srcW;
            // Same row counted from the bottom, used by the two vertical flips.
            int dstRowFlip = ((dstH - y - 1) * dstW);
            for (int x = 0; x < dstW; ++x) {
                switch (rotation) {
                    case 0:
                        // Source column is x * srcW / dstW; with srcW 40 and dstW 20, x = 7 reads
                        // column 14.
                        pixelBuffer[dstRow + x] = rgbCache[info[0]][srcRow + x * srcW / dstW];
                        break;
                    case 1:
                        pixelBuffer[dstRow + dstW - 1 - x] = rgbCache[info[0]][srcRow + x * srcW / dstW];
                        break;
                    case 2:
                        pixelBuffer[dstRowFlip + x] = rgbCache[info[0]][srcRow + x * srcW / dstW];
                        break;
                    case 3:
                        pixelBuffer[dstRowFlip + dstW - 1 - x] = rgbCache[info[0]][srcRow + x * srcW / dstW];
                        break;
                }
            }
        }
        // Drawing happens only when the left edge and startY - dstH are both above 0; otherwise
        // the whole image is skipped. The drawn top is startY for ANCHOR_TOP and startY - dstH for
        // any other anchor.
        if (startX - dstW / 2 > 0 && startY - dstH > 0 && dstW > 0 && dstH > 0) {
            graphics.drawRGB(pixelBuffer, 0, dstW, startX - dstW / 2, verticalAnchor == ANCHOR_TOP ? startY : startY - dstH, dstW, dstH, true);
        }
    }

    /**
     * Returns {cache slot, width, height} for an image's ARGB pixels, loading the image on a miss.
     * The scan stops at the first free slot by setting i to the array length, so keys after a free
     * slot are never examined. When no slot is free, slot stays 0 and that entry is overwritten.
     */
    public static int[] cacheImage(byte imageIndex) {
        if (guardA != Guard.checks[18])
            return null;

        int slot = 0;
        for (int i = 0; i < cacheKeys.length; ++i) {
            // The index sits in the top bits; a free key of -1 shifts to -1, which never equals a
            // non-negative index.
            if (cacheKeys[i] >> 16 == imageIndex) {
                return new int[]{i, cacheKeys[i] >> 8 & 0xFF, cacheKeys[i] & 0xFF};
            }
            if (cacheKeys[i] == -1) {
                slot = i;
                i = cacheKeys.length;
            }
        }
        Image image = loadImage(IMAGE_NAMES[imageIndex]);
        int width = image.getWidth();
        int height = image.getHeight();
        // The key keeps only 8 bits each of width and height, so the returned sizes are exact only
        // for images under 256 pixels on each side.
        rgbCache[slot] = new int[width * height];
        image.getRGB(rgbCache[slot], 0, width, 0, 0, width, height);
        cacheKeys[slot] = (imageIndex << 16) + (width << 8) + height;
        return new int[]{slot, cacheKeys[slot] >> 8 & 0xFF, cacheKeys[slot] & 0xFF};
    }

    /**
     * Queues a multi-part sprite. instructions holds groups of five bytes: frame number, x offset,
     * y offset, x offset when mirrored, and flip code. frames[frame] gives srcX, srcY, width and
     * height as unsigned bytes. Every part uses ANCHOR_BOTTOM and the shared depth.
     */
    public static void addByteFrames(byte imageId, int baseX, int baseY, boolean mirror, byte[][] frames, byte[] instructions, int depth) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        // When mirror is set, XOR with 1 toggles the left-right flip bit, turning 0 into 1 and 2
        // into 3. Example: group {4, -10, 0, 6, 0} at baseX 100 queues frame 4 at x 90, or at x
        // 106 with flip 1 when mirrored.
        for (int i = 0; i < instructions.length; i += 5) {
            addSprite(imageId,
                    baseX + instructions[i + (mirror ? 3 : 1)],
                    baseY + instructions[i + 2],
                    toUnsigned(frames[toUnsigned(instructions[i])][0]),
                    toUnsigned(frames[toUnsigned(instructions[i])][1]),
                    toUnsigned(frames[toUnsigned(instructions[i])][2]),
                    toUnsigned(frames[toUnsigned(instructions[i])][3]),
                    ANCHOR_BOTTOM,
                    mirror ? (byte) (instructions[i + 4] ^ 1) : instructions[i + 4],
                    depth);
        }
    }

    /**
     * Same group layout as the byte[][] overload, but frame rectangles are shorts and can exceed
     * 255.
     */
    public static void addShortFrames(byte imageId, int baseX, int baseY, boolean mirror, short[][] frames, byte[] instructions, int depth) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        // Rectangle values are used as shorts with no unsigned conversion; only the frame number
        // is read as an unsigned byte.
        for (int i = 0; i < instructions.length; i += 5) {
            addSprite(imageId,
                    baseX + instructions[i + (mirror ? 3 : 1)],
                    baseY + instructions[i + 2],
                    frames[toUnsigned(instructions[i])][0],
                    frames[toUnsigned(instructions[i])][1],
                    frames[toUnsigned(instructions[i])][2],
                    frames[toUnsigned(instructions[i])][3],
                    ANCHOR_BOTTOM,
                    mirror ? (byte) (instructions[i + 4] ^ 1) : instructions[i + 4],
                    depth);
        }
    }

    /**
     * Returns the cached image for an id, loading it on first use. Only KIND_118 is built
     * differently: it decodes image KIND_100's PNG file with palette mode 0 applied, so it shares
     * that file but gets its own colours. A failed load leaves the entry null, so the next call
     * tries again.
     */
    public static Image getImage(int index) {
        if (guardA != Guard.checks[18]) {
            return null;
        }
        Image image = imageCache[index];
        if (image == null) {
            int paletteMode = 0;
            byte sourceIndex = (byte) index;
            switch (index){
                default:
                	break;
            	case KIND_118:
            		sourceIndex = KIND_100;
            		paletteMode = 0;
            		break;
            }
            if (index == KIND_118) {
                try {
                    imageCache[index] = loadResourceImage(sourceIndex, (byte) paletteMode);
                } catch (Exception e) {
                    // For the recoloured image, the exception is printed and the entry stays null.
                    System.out.println(new StringBuffer().append("jb=").append(e).toString());
                    e.printStackTrace();
                }
            } else {
                imageCache[index] = loadImage(IMAGE_NAMES[index]);
            }
            image = imageCache[index];
        }
        return image;
    }
    
    /**
     * Reads a whole PNG resource one byte at a time into memory, recolours its palette in place,
     * then decodes the changed bytes. A missing resource yields a null stream, so the read throws,
     * and getImage catches that.
     */
    private static Image loadResourceImage(byte imageId, byte palette) throws Exception {
    	if (guardB != Guard.checks[19]) {
            return null;
        }
        // "".getClass() is String.class; the path begins with /, so it is resolved from the
        // resource root.
        InputStream inputStream = "".getClass()
                .getResourceAsStream(new StringBuffer()
                	.append("/images/").append(IMAGE_NAMES[imageId]).append(".png")
                	.toString());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int nextByte = 0;
        while ((nextByte = inputStream.read()) != -1) {
            outputStream.write((byte) nextByte);
        }
        inputStream.close();
        byte[] data = outputStream.toByteArray();
        // applyPalette also rewrites the palette chunk's CRC, so the altered bytes still carry a
        // matching checksum when createImage decodes them.
        applyPalette(data, palette);
        return Image.createImage(data, 0, data.length);
    }
    
    // Recolours the PNG palette chunk in place and rewrites its CRC.
    private static void applyPalette(byte[] pngData, int paletteMode) {
    	if (guardA != Guard.checks[18]) {
            return;
        }
        // Any exception in this block, such as reading past the end of a short file, is swallowed,
        // leaving the bytes as far as they had been changed.
        try {
            // Byte 33 follows the 8-byte PNG signature and a 25-byte IHDR chunk (4 length, 4 type,
            // 13 data, 4 CRC). The code takes the chunk found here to be the palette, whose data
            // is RGB triples.
            int pos = 33;
            // Big-endian 32-bit chunk length, which is the number of palette data bytes.
            int paletteLength = (pngData[pos++] & 0xFF) << 24 |
                    (pngData[pos++] & 0xFF) << 16 |
                    (pngData[pos++] & 0xFF) << 8 |
                    (pngData[pos++] & 0xFF);
            paletteLength &= ~0;
            // Skips the 4 type bytes, so pos now points at the first palette colour.
            pos += 4;
            for (int i = pos; i < pos + paletteLength; i += 3) {
                int rgb = (pngData[i] & 0xFF) << 16 |
                        (pngData[i + 1] & 0xFF) << 8 |
                        (pngData[i + 2] & 0xFF);
                rgb &= 0xFFFFFF;
                int newRgb = rgb;
                // Only mode 0 changes anything: it replaces a fixed set of exact colours and
                // leaves every other colour as it is.
                switch (paletteMode) {
                    default:
                    	break;
                    case 0:
                        if (rgb == 11431936) {
                            newRgb = 10696715;
                        } else if (rgb == 8406528) {
                            newRgb = 7806472;
                        } else if (rgb == 2490368) {
                            newRgb = 2294285;
                        } else if (rgb == 14686) {
                            newRgb = 1071110;
                        } else if (rgb == 16777054) {
                            newRgb = 16040808;
                        } else if (rgb == 16777145) {
                            newRgb = 16777145;
                        } else if (rgb == 5837056) {
                            newRgb = 2687783;
                        } else if (rgb == 16438655) {
                            newRgb = 15903879;
                        }
                        break;
                }
                // Bytes are rewritten only for changed colours, but the CRC below is recomputed in
                // every case.
                if (newRgb != rgb) {
                    pngData[i] = (byte) (newRgb >> 16 & 0xFF);
                    // Shifting left by 8 keeps all 24 colour bits; shifting right by 16 then
                    // leaves red and green, and the mask keeps green. Example: 0x123456 << 8 is
                    // 0x12345600, >> 16 is 0x1234, and & 0xFF is 0x34.
                    pngData[i + 1] = (byte) (newRgb << 8 >> 16 & 0xFF);
                    // In the same way, 0x12345600 >> 8 is 0x123456, and the mask keeps the blue
                    // byte 0x56.
                    pngData[i + 2] = (byte) (newRgb << 8 >> 8 & 0xFF);
                }
            }
            // The CRC comes straight after the data. It covers the 4 type bytes plus the data, so
            // the range starts at pos - 4 and spans paletteLength + 4 bytes.
            int crcPos = pos + paletteLength;
            long crc = crc32(pngData, crcPos - paletteLength - 4, paletteLength + 4);
            // The CRC is stored big-endian in the four bytes after the data, as PNG requires.
            pngData[crcPos] = (byte) (crc >>> 24 & 255);
            pngData[crcPos + 1] = (byte) (crc >>> 16 & 255);
            pngData[crcPos + 2] = (byte) (crc >>> 8 & 255);
            pngData[crcPos + 3] = (byte) (crc >>> 0 & 255);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Computes CRC-32 over len bytes of data from pos: start at all ones, fold in one byte per
     * table lookup, and complement at the end. The int is masked into a long so the result comes
     * back unsigned, from 0 to 4294967295.
     */
    static long crc32(byte[] data, int pos, int len) {
        if (guardA != Guard.checks[18]) {
            return 0;
        }

        int crc = -1;
        while (--len >= 0) {
            // data[pos] is a signed byte, but the & 0xFF after the XOR keeps the table index in 0
            // to 255, and >>> shifts in zeros.
            crc = crcTable[(crc ^ data[pos++]) & 0xFF] ^ crc >>> 8;
        }
        crc = ~crc;
        return crc & 0xFFFFFFFFL;
    }

    /**
     * Example: index 205 reads page 1, entry 5. The page must be 0 or 1 and must already be filled
     * by loadMapImages.
     */
    public static Image getMapImage(int index) {
        if (guardB != Guard.checks[19]) {
            return null;
        }
        return mapImageGrid[index / MAP_PAGE_SIZE][index % MAP_PAGE_SIZE];
    }

    /**
     * Loads one page of map tiles by name, replacing that page's previous contents. Stages 0, 1, 7
     * and 8 read /images/map/; stages 2, 3 and 14 to 16 read /images/map1/; stages 4 to 6 and 9 to
     * 13 read /images/map2/. Any other stage leaves every entry null, as does a tile that fails to
     * load. The return value is always null, so the tiles are read through getMapImage.
     */
    public static Image[] loadMapImages(String[] names, int page) {
        if (guardB != Guard.checks[19]) {
            return null;
        }
        mapImageGrid[page] = null;
        mapImageGrid[page] = new Image[names.length];
        for (int i = 0; i < names.length; ++i) {
            try {
                switch (GameStage.stageId) {
                    case 0:
                    case 1:
                    case 7:
                    case 8:
                        mapImageGrid[page][i] = Image.createImage(new StringBuffer()
                        		.append("/images/map/").append(names[i]).append(".png")
                        		.toString());
                        break;
                    case 2:
                    case 3:
                    case 14:
                    case 15:
                    case 16:
                        mapImageGrid[page][i] = Image.createImage(new StringBuffer()
                        		.append("/images/map1/").append(names[i]).append(".png")
                        		.toString());
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        mapImageGrid[page][i] = Image.createImage(new StringBuffer()
                        		.append("/images/map2/").append(names[i]).append(".png")
                        		.toString());
                        break;
                    default:
                    	break;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Loads /images/<name>.png without caching; on failure it prints the stack trace and returns
     * null.
     */
    public static Image loadImage(String name){
        if (guardA != Guard.checks[18]) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
    /**
     * Drops the cached reference so the image can be garbage collected; the next getImage call
     * loads it again.
     */
    public static void releaseImage(int index) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        if (imageCache[index] != null) {
            imageCache[index] = null;
        }
    }

    /**
     * Clears every entry of imageCache through releaseImage; the map pages and the ARGB cache are
     * left as they are.
     */
    public static void releaseAllImages() {
        if (guardA != Guard.checks[18]) {
            return;
        }
        for (int i = 0; i < imageCache.length; ++i) {
            releaseImage(i);
        }
    }

    /**
     * Text entries skip isVisible, so they are queued even when off screen. The caller supplies
     * the type, which must be 4 for drawEffect to draw the text.
     */
    public static void addText(byte type, String text, int posX, int posY, int anchor, int color, int depth) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        // Each queueing draw method fills the slot at effectHead and then calls enqueue. Fields it
        // does not set keep values from whatever used that slot before.
        effectText[effectHead] = text;
        effectType[effectHead] = type;
        Renderer.posX[effectHead] = (short) posX;
        Renderer.posY[effectHead] = (short) posY;
        effectAnchor[effectHead] = anchor;
        effectColor[effectHead] = color;
        effectDepth[effectHead] = (short) depth;
        enqueue();
    }

    /**
     * Queues a round rectangle (type 0) or, through the same fields, an arc (type 2); for an arc,
     * arcWidth and arcHeight become the start angle and sweep. Visibility is tested on the width
     * and height with the given anchor.
     */
    public static void addRoundRect(
    		byte type, int posX, int posY, int width, int height, 
    		int arcWidth, int arcHeight, boolean filled, int anchor, int color, int depth) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        if (isVisible(posX, posY, width, height, anchor)) {
            effectType[effectHead] = type;
            Renderer.posX[effectHead] = (short) posX;
            Renderer.posY[effectHead] = (short) posY;
            Renderer.endX[effectHead] = (short) width;
            Renderer.endY[effectHead] = (short) height;
            Renderer.arcStart[effectHead] = (short) arcWidth;
            Renderer.arcSweep[effectHead] = (short) arcHeight;
            Renderer.filled[effectHead] = filled;
            effectAnchor[effectHead] = anchor;
            effectColor[effectHead] = color;
            effectDepth[effectHead] = (short) depth;
            enqueue();
        }
    }

    /**
     * Queues a rectangle, type 1 when drawn by drawEffect. With any anchor other than ANCHOR_TOP,
     * posY becomes the bottom edge.
     */
    public static void addRect(byte type, int posX, int posY, int width, int height, boolean filled, int anchor, int color, int depth) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        if (isVisible(posX, posY, width, height, anchor)) {
            effectType[effectHead] = type;
            Renderer.posX[effectHead] = (short) posX;
            Renderer.posY[effectHead] = (short) posY;
            Renderer.endX[effectHead] = (short) width;
            Renderer.endY[effectHead] = (short) height;
            Renderer.filled[effectHead] = filled;
            effectAnchor[effectHead] = anchor;
            effectColor[effectHead] = color;
            effectDepth[effectHead] = (short) depth;
            enqueue();
        }
    }

    /**
     * Queues a line, type 3 when drawn; endX and endY are world coordinates of the second point,
     * and drawEffect scrolls both ends.
     */
    public static void addLine(byte type, int posX, int posY, int endX, int endY, int anchor, int color, int depth) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        if (isVisible(posX, posY, endX, endY, anchor)) {
            effectType[effectHead] = type;
            Renderer.posX[effectHead] = (short) posX;
            Renderer.posY[effectHead] = (short) posY;
            Renderer.endX[effectHead] = (short) endX;
            Renderer.endY[effectHead] = (short) endY;
            effectAnchor[effectHead] = anchor;
            effectColor[effectHead] = color;
            effectDepth[effectHead] = (short) depth;
            enqueue();
        }
    }

    /**
     * Queues a whole image as a type 5 entry with the source rectangle set to the full image;
     * getImage loads the image first if it is not yet cached.
     */
    public static void addImage(int imageIndex, int baseX, int baseY, int anchor, byte transform, int depth) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        if (isVisible(baseX, baseY, getImage(imageIndex).getWidth(), getImage(imageIndex).getHeight(), anchor)) {
            imageId[effectHead] = (short) imageIndex;
            posX[effectHead] = (short) baseX;
            posY[effectHead] = (short) baseY;
            srcX[effectHead] = 0;
            srcY[effectHead] = 0;
            srcWidth[effectHead] = (short) getImage(imageIndex).getWidth();
            srcHeight[effectHead] = (short) getImage(imageIndex).getHeight();
            effectAnchor[effectHead] = anchor;
            effectTransform[effectHead] = transform;
            effectDepth[effectHead] = (short) depth;
            effectType[effectHead] = 5;
            enqueue();
        }
    }

    /**
     * Queues part of an image: srcX, srcY, srcWidth and srcHeight select the rectangle, and the
     * visibility test uses its size.
     */
    public static void addSprite(int imageIndex, int baseX, int baseY, int srcX, int srcY, int srcWidth, int srcHeight, int anchor, byte transform, int depth) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        if (isVisible(baseX, baseY, srcWidth, srcHeight, anchor)) {
            imageId[effectHead] = (short) imageIndex;
            posX[effectHead] = (short) baseX;
            posY[effectHead] = (short) baseY;
            Renderer.srcX[effectHead] = (short) srcX;
            Renderer.srcY[effectHead] = (short) srcY;
            Renderer.srcWidth[effectHead] = (short) srcWidth;
            Renderer.srcHeight[effectHead] = (short) srcHeight;
            effectAnchor[effectHead] = anchor;
            effectTransform[effectHead] = transform;
            effectDepth[effectHead] = (short) depth;
            effectType[effectHead] = 5;
            enqueue();
        }
    }

    /**
     * region holds srcX, srcY, width and height as signed bytes, so each value must be under 128;
     * negative values make drawRegionDirect skip the entry.
     */
    public static void addImageRegion(int imageIndex, int baseX, int baseY, byte[] region, int anchor, byte transform, int depth) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        if (isVisible(baseX, baseY, region[2], region[3], anchor)) {
            Renderer.imageId[effectHead] = (short) imageIndex;
            posX[effectHead] = (short) baseX;
            posY[effectHead] = (short) baseY;
            srcX[effectHead] = region[0];
            srcY[effectHead] = region[1];
            srcWidth[effectHead] = region[2];
            srcHeight[effectHead] = region[3];
            effectAnchor[effectHead] = anchor;
            effectTransform[effectHead] = transform;
            effectDepth[effectHead] = (short) depth;
            effectType[effectHead] = 5;
            enqueue();
        }
    }

    /**
     * Same layout as addImageRegion, with short values that can exceed 127.
     */
    public static void addShortRegion(int imageIndex, int baseX, int baseY, short[] region, int anchor, byte transform, int depth) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        if (isVisible(baseX, baseY, region[2], region[3], anchor)) {
            imageId[effectHead] = (short) imageIndex;
            posX[effectHead] = (short) baseX;
            posY[effectHead] = (short) baseY;
            srcX[effectHead] = 	region[0];
            srcY[effectHead] = 	region[1];
            srcWidth[effectHead] = 	region[2];
            srcHeight[effectHead] = region[3];
            effectAnchor[effectHead] = anchor;
            effectTransform[effectHead] = transform;
            effectDepth[effectHead] = (short) depth;
            effectType[effectHead] = 5;
            enqueue();
        }
    }
    /**
     * Same layout with ints, each cut to a short when stored.
     */
    public static void addIntRegion(int imageIndex, int baseX, int baseY, int[] region, int anchor, byte transform, int depth) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        if (isVisible(baseX, baseY, region[2], region[3], anchor)) {
            imageId[effectHead] = (short) imageIndex;
            posX[effectHead] = (short) baseX;
            posY[effectHead] = (short) baseY;
            srcX[effectHead] = (short) region[0];
            srcY[effectHead] = (short) region[1];
            srcWidth[effectHead] = (short) region[2];
            srcHeight[effectHead] = (short) region[3];
            effectAnchor[effectHead] = anchor;
            effectTransform[effectHead] = transform;
            effectDepth[effectHead] = (short) depth;
            effectType[effectHead] = 5;
            enqueue();
        }
    }

    /**
     * Draws an image region at once. Indices from MAP_PAGE_SIZE up come from the map pages; lower
     * ones come from imageCache. Flip code 1 maps to Sprite.TRANS_MIRROR (2), 2 to
     * TRANS_MIRROR_ROT180 (1), which is a top-bottom flip, and 3 to TRANS_ROT180 (3), which flips
     * both ways; 0 and any other value mean no transform.
     */
    public static void drawRegionDirect(Graphics graphics, int imageIndex, int baseX, int baseY, int regionX, int regionY, int regionWidth, int regionHeight, int anchor, int transform) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        Image image = imageIndex >= MAP_PAGE_SIZE ? getMapImage(imageIndex) : getImage(imageIndex);
        int transformCode = 0;
        switch (transform) {
            case 0:
            default:
            	break;
            case 1:
                transformCode = 2;
                break;
            case 2:
                transformCode = 1;
                break;
            case 3:
                transformCode = 3;
                break;
        }

        // Empty regions and regions with a negative origin are skipped and never reach drawRegion.
        if (regionWidth <= 0 || regionHeight <= 0
                || regionX < 0 || regionY < 0) {
            return;
        }

        // A region running past the image is trimmed: x 30 with width 20 on a 40-wide image
        // becomes width 10.
        if (regionX + regionWidth > image.getWidth()) {
            regionWidth = image.getWidth() - regionX;
        }

        if (regionY + regionHeight > image.getHeight()) {
            regionHeight = image.getHeight() - regionY;
        }

        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transformCode, baseX, baseY, anchor);
    }

    /**
     * Tests a box in world coordinates against the screen after the TileMap scroll. With
     * ANCHOR_TOP, (x, y) is the top-left corner; with ANCHOR_BOTTOM, y is the bottom edge; any
     * other anchor counts as visible. Example: scrollX 100, x 90, width 20 gives 90 - 100 = -10 >
     * -20, so the box reaches the left part of the screen.
     */
    public static final boolean isVisible(int x, int y, int width, int height, int anchor) {
        if (guardA != Guard.checks[18]) {
            return false;
        }
        switch (anchor) {
            case ANCHOR_TOP:
                if (x - TileMap.scrollX > -width
                        && x - TileMap.scrollX < MainCanvas.screenWidth && y - TileMap.scrollY > -height
                        && y - TileMap.scrollY < MainCanvas.screenHeight) {
                    return true;
                }
                break;
            // With ANCHOR_BOTTOM, the bottom edge's screen y must be above 0 and below
            // screenHeight + height, so the top edge sits above the screen bottom.
            case ANCHOR_BOTTOM:
                if (x - TileMap.scrollX > -width
                        && x - TileMap.scrollX < MainCanvas.screenWidth && y - TileMap.scrollY > 0
                        && y - TileMap.scrollY < MainCanvas.screenHeight + height) {
                    return true;
                }
                break;
            default:
            	return true;
        }
        return false;
    }

    /**
     * Both boxes are given by their bottom-left corner; subtracting the heights moves y to the top
     * edge. Edges are inclusive, so boxes that just touch count as overlapping: x1 0 with width 10
     * overlaps x2 10.
     */
    public static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (guardB != Guard.checks[19]) {
            return false;
        }
        y1 -= height1;
        y2 -= height2;
        return x1 <= x2 + width2
                && x2 <= x1 + width1
                && y1 <= y2 + height2
                && y2 <= y1 + height1;
    }

    /**
     * Compares the posX, posY, width and height boxes of two entities, with posY taken as the
     * bottom edge.
     */
    public static boolean overlapsBody(GameConstants first, GameConstants second) {
        if (guardA != Guard.checks[18]) {
            return false;
        }
        if (overlaps(first.posX, first.posY, first.width, first.height,
                second.posX, second.posY, second.width, second.height)) {
            return true;
        }
        return false;
    }

    public static boolean overlapsRange(GameConstants entity, int x, int y, int width, int height) {
        if (guardA != Guard.checks[18]) {
            return false;
        }
        // Widens the entity box to the left by offsetRight when facingLeft, otherwise by
        // offsetLeft. The total width grows by both. E.g. posX 100, width 20, offsetRight 10,
        // offsetLeft 5, facing left: the box spans 90 to 125.
        if (overlaps((entity.posX + (entity.facingLeft ? -entity.offsetRight : -entity.offsetLeft)),
                entity.posY,
                (entity.width + entity.offsetRight + entity.offsetLeft),
                entity.height,
                x, y, width, height)) {
            return true;
        }
        return false;
    }

    /**
     * Draws text at once in MainCanvas.smallFont. The clip is first reset to a fixed 240 by 320
     * area, so a clip set earlier on this Graphics does not cut the text.
     */
    public static void drawStringDirect(Graphics graphics, String text, int posX, int posY, int anchor, int color) {
        if (guardB != Guard.checks[19]) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(MainCanvas.smallFont);
        graphics.setColor(color);
        graphics.drawString(text, posX, posY, anchor);
    }

    /**
     * Records the current slot, then advances; the slot must be fully written before this call.
     */
    private static void enqueue() {
        if (guardB != Guard.checks[19]) {
            return;
        }
        effectOrder[effectCount++] = effectHead;
        // After slot 299 it wraps to 0, so later entries reuse slots and keep any fields they do
        // not set from the earlier entry.
        if (++effectHead == EFFECT_CAPACITY) {
            effectHead = 0;
        }
    }

    /**
     * Paints one queued entry. index is a slot number as read from effectOrder, and the screen
     * position is the world position minus the TileMap scroll.
     */
    public static void drawEffect(Graphics graphics, int index) {
        if (guardA != Guard.checks[18]) {
            return;
        }
        int renderX = posX[index] - TileMap.scrollX;
        int renderY = posY[index] - TileMap.scrollY;
        switch (effectType[index]) {
            case 0:
                // Shape branches reset the clip to the full screen first; the line branch does
                // not.
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int roundRectTop = renderY;

                // For any anchor other than ANCHOR_TOP, posY is the bottom edge, so the shape is
                // moved up by its height.
                if (effectAnchor[index] != ANCHOR_TOP) {
                    roundRectTop = renderY - endY[index];
                }
                graphics.setColor(effectColor[index]);
                if (filled[index]) {
                    graphics.fillRoundRect(renderX, roundRectTop, endX[index], endY[index], arcStart[index], arcSweep[index]);
                } else {
                    graphics.drawRoundRect(renderX, roundRectTop, endX[index], endY[index], arcStart[index], arcSweep[index]);
                }
                break;
            case 1:
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int rectTop = renderY;
                if (effectAnchor[index] != ANCHOR_TOP) {
                    rectTop = renderY - endY[index];
                }
                graphics.setColor(effectColor[index]);
                if (filled[index]) {
                    graphics.fillRect(renderX, rectTop, endX[index], endY[index]);
                } else {
                    graphics.drawRect(renderX, rectTop, endX[index], endY[index]);
                }
                break;
            case 2:
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int arcTop = renderY;

                if (effectAnchor[index] != ANCHOR_TOP) {
                    arcTop = renderY - endY[index];
                }
                graphics.setColor(effectColor[index]);
                if (filled[index]) {
                    graphics.fillArc(renderX, arcTop, endX[index], endY[index], arcStart[index], arcSweep[index]);
                } else {
                    graphics.drawArc(renderX, arcTop, endX[index], endY[index], arcStart[index], arcSweep[index]);
                }
                break;
            case 3:
                graphics.setColor(effectColor[index]);
                // Both end points are scrolled here, since endX and endY hold a point rather than
                // a size.
                graphics.drawLine(posX[index] - TileMap.scrollX, posY[index] - TileMap.scrollY, endX[index] - TileMap.scrollX, endY[index] - TileMap.scrollY);
                break;
            case 4:
                drawStringDirect(graphics, effectText[index], renderX, renderY, effectAnchor[index], effectColor[index]);
                // The string is cleared after drawing so the slot no longer holds a reference to
                // it.
                effectText[index] = null;
                break;
            case 5:
                // Image entries pass their anchor and flip code through; drawRegionDirect picks
                // either the map image or the cached image.
                drawRegionDirect(graphics, imageId[index], renderX, renderY, srcX[index], srcY[index], srcWidth[index], srcHeight[index], effectAnchor[index], effectTransform[index]);
                break;
        }
    }

    /**
     * Example: flags 5 (binary 101) with bit 2 gives 5 >> 2 = 1, so true; bit 1 gives 2, and 2 & 1
     * is 0, so false.
     */
    public static boolean hasBit(short flags, byte bit) {
        if (guardB != Guard.checks[19]) {
            return false;
        }
        return (flags >> bit & 0x1) == 1;
    }

    /**
     * Reads a byte as 0 to 255: -1 becomes 255 and -128 becomes 128.
     */
    public static int toUnsigned(byte value) {
        if (guardA != Guard.checks[18]) {
            return 0;
        }
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }
}
