/** Static sprite sheet tables: source rectangles and the frame layouts that reference them. */
public final class SpriteData {
    /**
     * Four rects in one row; each x is the previous x plus the previous width, so 0+23 gives 23,
     * 23+28 gives 51 and 51+29 gives 80.
     */
    public static final short[][] menuOwlRegions = {
            {0, 0, 23, 19},
            {23, 0, 28, 18},
            {51, 0, 29, 20},
            {80, 0, 24, 20}
    };
    /**
     * Each part is {rect index, x offset, y offset, extra}; the index points into menuOwlRegions,
     * so it must stay below 4.
     */
    public static final short[][][] menuOwlParts = {
            {{0, -21, -3, 0}},
            {{1, -25, -3, 0}},
            {{2, -27, -3, 0}},
            {{3, -21, -2, 0}}
    };
    /**
     * The first value of each step indexes menuOwlParts; the second stage cycles 1, 2, 3, 2.
     */
    public static final short[][][] menuOwlSequences = {
            {{0, 1, 0, 0, 0}},
            {{1, 1, 0, 0, 0}, {2, 1, 0, 0, 0}, {3, 1, 0, 0, 0}, {2, 1, 0, 0, 0}}
    };
    /**
     * Fourteen rects. Some repeat exactly: entries 0, 1 and 6 are the same, as are 9, 10 and 11;
     * entry 12 equals 7 and entry 13 equals 8. The repeats let each owlParts entry i keep rect
     * index i.
     */
    public static final short[][] owlRegions = {
            {0, 0, 36, 47},
            {0, 0, 36, 47},
            {36, 0, 42, 47},
            {78, 0, 41, 47},
            {119, 0, 41, 47},
            {160, 0, 41, 47},
            {0, 0, 36, 47},
            {201, 0, 40, 47},
            {241, 0, 45, 47},
            {286, 0, 50, 47},
            {286, 0, 50, 47},
            {286, 0, 50, 47},
            {201, 0, 40, 47},
            {241, 0, 45, 47}
    };
    /**
     * Part i always uses rect i. Each y offset of -47 is minus the shared height of 47. Each x
     * offset is near minus half the width, so the 36-wide rect gets -18.
     */
    public static final short[][][] owlParts = {
            {{0, -18, -47, 0}},
            {{1, -18, -47, 0}},
            {{2, -24, -47, 0}},
            {{3, -23, -47, 0}},
            {{4, -23, -47, 0}},
            {{5, -23, -47, 0}},
            {{6, -18, -47, 0}},
            {{7, -19, -47, 0}},
            {{8, -20, -47, 0}},
            {{9, -22, -47, 0}},
            {{10, -22, -47, 0}},
            {{11, -22, -47, 0}},
            {{12, -20, -47, 0}},
            {{13, -20, -47, 0}}
    };
    /**
     * First values 0 to 13 index owlParts, which has exactly 14 entries.
     */
    public static final short[][][] owlSequences = {
            {{0, 1, 0, 0, 0}},
            {{1, 1, 0, 0, 0}},
            {{2, 1, 0, 0, 0}, {3, 1, 0, 0, 0}, {4, 1, 0, 0, 0}, {5, 1, 0, 0, 0}},
            {{6, 1, 0, 0, 0}},
            {{7, 2, 0, 0, 0}, {8, 2, 0, 0, 0}},
            {{1, 2, 0, 0, 0}, {9, 5, 0, 0, 0}},
            {{1, 1, 0, 0, 0}, {10, 2, 0, 0, 0}, {11, 2, 0, 0, 0}},
            {{12, 2, 0, 0, 0}, {13, 2, 0, 0, 0}}
    };
    /**
     * Rect 1 starts at x 59, where the 59-wide rect 0 ends. Rect 2 is a 5-high strip taken from
     * inside rect 0.
     */
    public static final short[][] bubbleRegions = {
            {0, 0, 59, 23},
            {59, 5, 20, 9},
            {0, 14, 59, 5}
    };
    /**
     * Indexes bubbleRegions; a part of two or more entries draws several rects together.
     */
    public static final short[][][] bubbleParts = {
            {{0, -59, -23, 0}, {0, 0, -23, 1}},
            {{0, -59, -23, 2}, {0, 0, -23, 3}, {1, -34, -2, 0}},
            {{2, -59, -5, 0}, {2, 0, -5, 1}}
    };
    /**
     * Its single part has zero length, unlike gamePlaySequences, whose part holds one value.
     */
    public static final short[][][] bubbleSequences = {
            {new short[0]}
    };
    /**
     * Seven small rects whose right edges reach at most x 31, for example 23+8.
     */
    public static final short[][] gamePlayRegions = {
            {0, 0, 15, 15},
            {15, 0, 4, 7},
            {15, 7, 7, 4},
            {22, 0, 9, 8},
            {15, 11, 8, 8},
            {23, 8, 8, 7},
            {23, 15, 8, 7}
    };
    /**
     * The first four parts pair rect 0 at (-7, -7) with rect 1 or 2 at a different offset and
     * fourth value. Part 4 is rect 0 alone. Part 5 spreads four rects from x -60 to 52.
     */
    public static final short[][][] gamePlayParts = {
            {{0, -7, -7, 0}, {2, -3, -7, 0}},
            {{0, -7, -7, 0}, {1, 4, -3, 0}},
            {{0, -7, -7, 0}, {2, -3, 4, 2}},
            {{0, -7, -7, 0}, {1, -7, -3, 1}},
            {{0, -7, -7, 0}},
            {{5, -60, -5, 0}, {4, -4, -5, 0}, {3, 26, -5, 0}, {6, 52, -5, 0}},
            {{4, -8, -5, 0}, {4, 52, -5, 0}}
    };
    /**
     * A single step holding only the value 0, not the five values used by steps in
     * menuOwlSequences and owlSequences.
     */
    public static final short[][][] gamePlaySequences = {
            {{0}}
    };
    /**
     * Ten rects in one row; each x is the previous x plus the previous width, so 0+38 gives 38 and
     * 38+29 gives 67.
     */
    public static final short[][] avatarRegions = {
            {0, 0, 38, 32},
            {38, 0, 29, 33},
            {67, 0, 33, 39},
            {100, 0, 27, 38},
            {127, 0, 32, 34},
            {159, 0, 34, 34},
            {193, 0, 30, 36},
            {223, 0, 36, 31},
            {259, 0, 27, 39},
            {286, 0, 32, 38}
    };
    /**
     * Part i uses rect i with offsets near minus half its size, so rect 0, 38 by 32, gets -19 and
     * -16.
     */
    public static final short[][][] avatarParts = {
            {{0, -19, -16, 0}},
            {{1, -14, -16, 0}},
            {{2, -17, -19, 0}},
            {{3, -14, -19, 0}},
            {{4, -17, -17, 0}},
            {{5, -17, -18, 0}},
            {{6, -15, -18, 0}},
            {{7, -18, -15, 0}},
            {{8, -13, -19, 0}},
            {{9, -16, -19, 0}}
    };
    /**
     * Like bubbleSequences, one step of zero length.
     */
    public static final short[][][] avatarSequences = {
            {new short[0]}
    };
}
