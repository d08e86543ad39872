/**
 * Constant lookup tables held as implicitly public static final fields of an interface, so any
 * class that implements or names it reads the same arrays. Most are two-dimensional int arrays of
 * fixed-width rows, and several end with a row or value of -1. Two tables, itemSlots and
 * layerTable, are built by static methods that run once when the interface is initialized. Some
 * tables line up with each other, e.g. moodTable's pairs point at stageStats rows and linkTable
 * matches transitionTable row for row.
 */
public interface PetTables
        extends ValueTable {

    /**
     * Three rows of two values; the last row is all -1.
     */
    static final int[][] palettes = {{1, 0},
                                             {0, 0xaddfff},
                                             {-1, -1}
                                            };
    /**
     * Two rows of four values each.
     */
    static final int[][] bodyParts = {{3, 176, 24, 25},
                                               {5, 175, 26, 27},
                                              };

    /**
     * Sixteen rows, the same count as skillTable; every row ends in -1, and rows with nothing else
     * hold only -1.
     */
    static final int[][] animationSlots = {{46, -1},
                                            {-1},
                                            {45, -1},
                                            {-1},
                                            {-1},
                                            {-1},
                                            {38, -1},
                                            {41, -1},
                                            {43, -1},
                                            {39, -1},
                                            {40, -1},
                                            {44, -1},
                                            {-1},
                                            {-1},
                                            {42, -1},
                                            {47, -1}
                                           };

    /**
     * Filled once from createItemSlots when the interface is initialized, so all readers share one
     * array.
     */
    static final int[][] itemSlots = createItemSlots();

    /**
     * Three rows of two values; only the last row's first value is -1.
     */
    static final int[][] sizeLimits = {{102400, 13369344},
                                            {270336, 13421568},
                                            {-1, 3329330},
                                           };

    /**
     * Fourteen rows of ten columns. Rows 4 to 12 are exactly the rows that moodTable's first
     * column selects, and their second column holds moodTable's second-column values.
     */
    static final int[][] stageStats = {
                                        {0, -1, -1, -1, -1, 0, 0, -1, 0, 0},
                                        {2, 115, -1, -1, -1, 0, 0, -1, 0, 0},
                                        {3, 174, -1, -1, -1, 0, 0, -1, 0, 0},
                                        {-1, 373, -1, -1, -1, 0, 0x19, -1, 1, 0},
                                        {5, 80, 5, 7, 3, 0, 0x19, -1, 0x5000, 0},
                                        {6, 74, 4, 9, 3, 0, 0x32, -1, 0x5000, 0},
                                        {7, 81, 10, 5, 4, 0, 0x32, -1, 0x5000, 0},
                                        {8, 204, 9, 14, -1, 0, 0, -1, 0x5000, 0},
                                        {9, 205, 12, 15, -1, 0, 0, -1, 0x5000, 0},
                                        {10, 77, 11, 5, -1, 0, 0, -1, 0x5000, 0},
                                        {11, 76, 11, 5, -1, 0, 0, -1, 0x5000, 0},
                                        {12, 78, 7, 9, 4, 0, 0x14, -1, 0x5000, 0},
                                        {13, 116, 13, 15, -1, 0, 0, -1, 0x5000, 0},
                                        {14, -1, -1, -1, -1, 0x5000, 1, 0, 0x5000, 0x22000
                                        }
                                       };

    /**
     * Each pair's first value is a stageStats row index whose second column equals the pair's
     * second value, e.g. {11, 78} matches stageStats row 11, which starts {12, 78}. The second
     * column also lists the same values in the same order as expressionTable's first column, and
     * both tables end with a -1 row.
     */
    static final int[][] moodTable = {
                                        {4, 80},
                                        {5, 74},
                                        {11, 78},
                                        {6, 81},
                                        {9, 77},
                                        {10, 76},
                                        {7, 204},
                                        {12, 116},
                                        {8, 205},
                                        {-1, -1},
                                       };

    /**
     * Four pairs numbered 0 to 3 in the first column, followed by a {-1, -1} row.
     */
    static final int[][] eventTable = {{0, 114},
                                            {1, 69},
                                            {2, 70},
                                            {3, 201},
                                            {-1, -1},
                                           };
    /**
     * In each row the first two values are equal and the third is their double, e.g. 61440 * 2 =
     * 122880.
     */
    static final int[][] priceTable = {{102400, 102400, 204800},
                                            {61440, 61440, 122880},
                                            {40960, 40960, 81920},
                                            {20480, 20480, 40960},
                                           };

    /**
     * A permutation of 0 to 6: each value appears exactly once.
     */
    static final int[] priorityOrder = {5,
                                                6,
                                                0,
                                                2,
                                                3,
                                                1,
                                                4
                                               };
    /**
     * Built once by createLayerTable: two groups of five pairs.
     */
    static final int[][][] layerTable = createLayerTable();
    /**
     * Row i starts with i for i from 0 to 15; the second column is 1 only for rows 0, 1, 2, 14 and
     * 15.
     */
    static final int[][] skillTable = {{0, 1, 0},
                                            {1, 1, 0},
                                            {2, 1, 0},
                                            {3, 0, 0},
                                            {4, 0, 0},
                                            {5, 0, 0},
                                            {6, 0, 0},
                                            {7, 0, 0},
                                            {8, 0, 0},
                                            {9, 0, 0},
                                            {10, 0, 0},
                                            {11, 0, 0},
                                            {12, 0, 0},
                                            {13, 0, 0},
                                            {14, 1, 0},
                                            {15, 1, 0},
                                           };
    static final int[] defaultValues = {1, 0x20001, 0};

    /**
     * Ten rows of four; only the first row has a value other than -1 after its first column, and
     * the last row is all -1.
     */
    static final int[][] expressionTable = {{80, -1, 0x11a, -1},
                                             {74, -1, -1, -1},
                                             {78, -1, -1, -1},
                                             {81, -1, -1, -1},
                                             {77, -1, -1, -1},
                                             {76, -1, -1, -1},
                                             {204, -1, -1, -1},
                                             {116, -1, -1, -1},
                                             {205, -1, -1, -1},
                                             {-1, -1, -1, -1},
                                            };

    /**
     * Six rows of three values.
     */
    static final int[][] positionTable = {{245760, -225280, 0},
                                               {286720, -225280, 0},
                                               {327680, -225280, 40960},
                                               {368640, -225280, 40960},
                                               {40960, -20480, 40960},
                                               {40960, -20480, 81920},
                                              };

    /**
     * Nine rows, each starting with 2 and ending in -1; the row lengths (2, 3, 3, 3, 4, 4, 4, 4,
     * 5) match transitionTable row by row.
     */
    static final int[][] linkTable = {
                                       {2, -1},
                                       {2, 1, -1},
                                       {2, 3, -1},
                                       {2, 2, -1},
                                       {2, 2, 1, -1},
                                       {2, 2, 3, -1},
                                       {2, 0, 0, -1},
                                       {2, 3, 0, -1},
                                       {2, 3, 0, 1, -1},
                                      };
    /**
     * Each of the nine rows starts with 7 and ends with -1, with the same lengths as the linkTable
     * rows.
     */
    static final int[][] transitionTable = {
                                              {7, -1},
                                              {7, 1, -1},
                                              {7, 11, -1},
                                              {7, 5, -1},
                                              {7, 5, 8, -1},
                                              {7, 5, 8, -1},
                                              {7, 9, 12, -1},
                                              {7, 11, 12, -1},
                                              {7, 11, 12, 12, -1},
                                             };

    /**
     * Two rows; the first holds 31 ids, the second four ids followed by -1 padding.
     */
    static final int[][] itemIds = {{0xd3, 0x12d, 0x12e, 0x12f, 0x131, 0x130, 0x132, 0x134, 0x135, 0x136, 0x137, 0x138, 0x13a, 0x58, 0x13b, 0x13c, 0x143, 0x144, 0x145, 0x148, 0x14a, 0x14d, 0x14f, 0x152, 0x153, 0xdf, 0x155, 0xeb, 0x156, 26, 0x170},
                                             {0x171, 34, 0xbc, 0xd5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
                                            };

    /**
     * Returns a new 12-row table of seven columns on each call. In rows 0 to 5 the sixth column
     * counts 0 to 5 and the fifth is 0; in rows 6 to 11 the sixth is -1 and the fifth is a
     * distinct single bit (1, 2, 8, 16, 32, 0x40).
     */
    static int[][] createItemSlots() {
        int[][] form = {{0, 164},
                        {0, 163},
                        {0, 206},
                        {0, 165}
                       };

        return new int[][]{{0x121, 163, 5, 1, 0, 0, 1},
                             {0x122, 163, 10, 1, 0, 1, 1},
                             {0x123, 163, 10, 1, 0, 2, 1},
                             {0x124, 163, 15, 1, 0, 3, 1},
                             {0x125, 163, 10, 1, 0, 4, 1},
                             {0x126, 163, 25, 1, 0, 5, 1},
                             {44, 206, 0, 0, 1, -1, 1},
                             {47, 206, 0, 0, 2, -1, 1},
                             {56, 164, 0, 1, 8, -1, -1},
                             {178, 206, 0, 1, 16, -1, -1},
                             {0x127, 206, 15, 1, 32, -1, 1},
                             {57, 164, 25, 1, 0x40, -1, 2}
                            };
    }

    /**
     * Returns a new array on each call: two groups, each holding five two-value pairs.
     */
    static int[][][] createLayerTable() {
        int[] thresholds = {0x42,
                            0x44,
                            0x3f,
                            0x40,
                            0x41
                           };

        int[] values = {0xff0000, 0xff0000, 0xff00, 0xff00};

        int[] mods = {2, 3, 3, 4, -1};
        return new int[][][]{{{3, 154}, {0, 300}, {7, 355}, {8, 357}, {9, 356}},
                               {{2, 162}, {0, 354}, {4, 358}, {5, 300}, {6, 356}},
                              };
    }
}
