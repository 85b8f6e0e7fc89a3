/**
 * The check values that guarded methods compare with their own fields before they run: MainCanvas
 * reads seeds[0..7] (checkSeed0..7), GameStage and PlayerSprite read keys[8..17] (guardKey8..13,
 * keyCheck14..17) and Renderer reads checks[18..19] (guardA, guardB). The three names share one
 * 20-entry table, so an index means the same entry under each name.
 */
public final class Guard {
    public static final int[] seeds = {
        45032, 32946, 60698, 35550, 29638, 9855, 28496, 38153,
        0x92c1, 0x64fc, 0x65fb, 0xbb3d, 0x9083, 0x256f,
        36995, 7488, 7080, 43412,
        29808, 36995
    };
    public static final int[] keys = seeds;
    public static final int[] checks = seeds;
}
