import javax.microedition.m3g.CompositingMode;

// Game data: screen sizes, resource tables and stage settings, all static.
public final class GameConstants {

    // === Screen ===
    // The full-screen canvas of the phone, 176 x 220.
    public static final int screenWidth = 176;
    public static final int screenHeight = 220;
    public static final int pixelCount = screenWidth * screenHeight;
    public static final int canvasHeight = screenHeight;
    // Messages start at the left edge; their spacing makes them span the screen width.
    public static final int textX = 0;

    // === Resources ===
    // Texts one after another, each a count and then that many glyph numbers.
    public static final String textTable = "/text";

    // The 12-byte M3G file identifier, which the stored models leave out.
    public static final byte[] m3gHeader = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34,
        (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    // Stage parts 1 to 51 are in the first model file, the backdrops 100 to 103 in the second.
    public static final String[] modelPaths = {"/b1", "/b2"};

    public static final int fileIndexOf(int part) {
        return (part > 99) ? 1 : 0;
    }

    // A part's user id in its model file is the part id itself.
    public static final int objectIdOf(int part) {
        return part;
    }

    // === Sprites ===
    // Rows {cellW, cellH, frames}. Row 0 is the flare strip in /tex09: four 16 x 16 cells.
    public static final int[][] animFrameInfo = {{16, 16, 4}};

    // Rows {x, y, w, h} in /tex03 for the billboards of parts 20 to 23.
    public static final int[][] spriteCrops = {
        {0, 0, 32, 32}, {32, 0, 32, 32}, {0, 32, 32, 32}, {32, 32, 32, 32}};

    // Three floats per sprite: texture number from 1, blending, alpha threshold. -k duplicates
    // sprites[k].
    public static final float[] spriteConfig = {
        3.0f, CompositingMode.ALPHA, 0.5f,
        8.0f, CompositingMode.ALPHA_ADD, 0.0f,
        -1.0f, 0.0f, 0.0f};

    // === Settings ===
    // Low quality builds no flares.
    public static boolean lowQuality = false;
    // Stage 5 gives the backdrops a violet glow.
    public static int stageType = 0;

    // === Dialog ===
    // [0] the dialog light, [1..19] the dialog meshes: the body parts 1 to 12, the faces 13 to 17
    // and the hands 32 and 33.
    public static final int[] dialogObjectIds = {40,
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 32, 33};

    // The parts shown per emotion 0 to 4: the body and hands, and one face from emotion 1.
    public static final int[][] dialogVisibleParts = {
        {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 32, 33},
        {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 32, 33},
        {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 32, 33},
        {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 32, 33},
        {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 16, 17, 32, 33}};

    // Flat (part id, appearance index) pairs: the hands take the stage's appearance 0. The other
    // parts keep their own appearances from /c1.
    public static final int[] dialogAppearanceMap = {32, 0, 33, 0};
}
