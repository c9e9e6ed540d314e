import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// The game's canvas: runs the frame loop and draws texts from the font image.
public final class GameScreen extends GameCanvas implements Runnable {

    // The canvas buffer: render() binds it on the direct path and the overlays draw on it.
    public static Graphics graphics;
    // The frame loop runs while this is set; GameMIDlet clears it to stop the loop.
    public static volatile boolean running;

    // --- Font: one cell per glyph number, one row per text style ---
    private static Image font;
    private static final int glyphWidth = 6;
    private static final int glyphHeight = 8;

    // --- Stage ---
    // A plain mesh, a billboard, smoke, a flare, a splash and a backdrop.
    private static final byte[] stageParts = {1, 20, 46, 47, 48, 100};
    private static boolean stageBuilt = false;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        try {
            font = loadImage("/font");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the stage once, then renders and shows a frame about every 30 ms until running is
     * cleared.
     */
    public void run() {
        if (!stageBuilt) {
            StageRenderer.initialize();
            StageRenderer.createScene(0x203050, 0xFFFFFF);
            StageRenderer.initCamera();
            StageRenderer.setPerspective(60.0f,
                (float) GameConstants.screenWidth / GameConstants.screenHeight, 0.1f, 100.0f);
            StageRenderer.buildGroups(stageParts);
            for (int i = 0; i < stageParts.length; i++) {
                StageRenderer.showGroup(i);
            }
            StageRenderer.createSprites();
            stageBuilt = true;
        }
        while (running) {
            StageRenderer.render();
            flushGraphics();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * The glyph numbers of text number index. The table holds the texts one after another, each a
     * count byte and then that many glyph bytes.
     */
    public static final short[] loadGlyphs(String table, int index) {
        short[] glyphs = new short[0];
        try {
            ResourceReader.open(table);
            byte[] data = new byte[ResourceReader.size()];
            ResourceReader.read(data);
            ResourceReader.close();
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += 1 + (data[offset] & 0xFF);
            }
            glyphs = new short[data[offset] & 0xFF];
            for (int i = 0; i < glyphs.length; i++) {
                glyphs[i] = (short) (data[offset + 1 + i] & 0xFF);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return glyphs;
    }

    public static final int textWidth(short[] glyphs) {
        return glyphs.length * glyphWidth;
    }

    /**
     * Draws each glyph's cell of the font image at y, from x, with spacing extra pixels after each
     * glyph (negative: they overlap). row picks the font image's row.
     */
    public static final void drawText(short[] glyphs, int x, int y, int spacing, int row) {
        for (int i = 0; i < glyphs.length; i++) {
            graphics.drawRegion(font, glyphs[i] * glyphWidth, row * glyphHeight, glyphWidth,
                glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += glyphWidth + spacing;
        }
    }
}
