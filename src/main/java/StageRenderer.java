/*
 * Runs a stage's 3D scene on the M3G API, with all state in static fields shared by every method.
 * initialize loads the numbered texture files, builds eight shared appearances from a model file
 * and allocates an offscreen image. Callers then build a World with createScene, add a camera,
 * groups, sprites, camera-attached pairs and a dialog figure, and move them through the setters.
 * Each render binds either the screen or the offscreen image, advances flare animations and smoke,
 * draws the world, then releases the target and draws 2D overlays on top: a shadow tint, a faded
 * copy of the offscreen frame and a scrolling message. release drops the scene references so the
 * next stage can rebuild them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Stage renderer: all state is kept in static fields.
public final class StageRenderer {

    // === Core ===
    private static Graphics3D graphics3D;

    /**
     * Advances each flare's frame counter, at most once per 70 ms. animFrameStates holds three
     * ints per flare: animFrameInfo row, current frame and group index. The frame wraps to 0 after
     * frameCount - 1, so with 4 frames it runs 0, 1, 2, 3, 0. The group is animated at frame * 70
     * ms, the same spacing as the keyframes built in assignAppearance, so each step lands exactly
     * on one crop cell.
     */
    private static final void updateAnimations() {
        for (int i = 0; i < animCount; i++) {
            int offset = i * 3;
            // Each flare's group is animated on its own, so flares that share one AnimationTrack
            // can still show different cells.
            int groupIndex = animFrameStates[offset + 2];

            if (animNextTimes[i] < System.currentTimeMillis()) {
                int frameInfoRow = animFrameStates[offset];
                int frameIdx = animFrameStates[offset + 1];
                // Column 2 of the info row is the frame count. Case 47 only ever stores row 0.
                if (frameIdx < GameConstants.animFrameInfo[frameInfoRow][2] - 1) {
                    animFrameStates[offset + 1]++;
                } else {
                    animFrameStates[offset + 1] = 0;
                }
                int animTime = animFrameStates[offset + 1] * 70;
                groups[groupIndex].animate(animTime);
                // The next step is timed from the current clock rather than from the previous
                // deadline, so a slow frame delays the later steps instead of making them catch
                // up.
                animNextTimes[i] = System.currentTimeMillis() + 70L;
            }
        }
    }

    /**
     * createScene replaces this World on every call, and every other scene method adds its nodes
     * to whichever World is current.
     */
    private static World world;
    private static Background background;
    private static Camera camera;

    // --- Textures ---
    private static Image2D[] textures;
    /**
     * Number of consecutive /texNN files found, counted from /tex01. Indices into textures are the
     * file number minus one.
     */
    private static int textureCount;

    // --- Stage data ---
    private static Group[] groups;
    private static Appearance[] appearances;
    private static Sprite3D[] sprites;

    // --- Pairs ---
    private static int pairCount;

    // --- Dialog ---
    private static Group dialogGroup;
    private static Mesh[] dialogMeshes;
    private static int[] dialogIds;
    private static Light dialogLight;
    /**
     * Texture for the portrait parts, loaded on the first emotion from 1 to 4 that updateDialog
     * sees and kept until release sets it back to null.
     */
    private static Texture2D dialogTexture = null;

    // --- Smoke ---
    private static Sprite3D[] smokeSprites;
    /**
     * Set to -1 when there is no smoke. isSmokeActive and updateSmoke treat any other value as
     * running; the value itself is not read otherwise.
     */
    private static int smokeTarget = -1;
    private static int smokeCount;
    /**
     * Index into groups of the group holding the smoke sprites. Smoke updates are skipped while
     * that group is hidden.
     */
    private static int smokeGroupIndex = -1;
    private static float[] smokePositions;
    private static float[] smokeVelocities;
    private static float[] smokeDrift;
    private static float[] smokeOrigin;

    // --- Animations ---
    private static AnimationTrack animTrack = null;
    private static AnimationController animController = null;
    /**
     * Three ints per flare (info row, frame, group index), grown by assignAppearance and cleared
     * by buildGroups.
     */
    private static int[] animFrameStates;
    /**
     * One deadline per flare, in System.currentTimeMillis time. It starts at 0, so the first
     * render advances every flare at once.
     */
    private static long[] animNextTimes;
    private static int animCount;

    // --- Camera ---
    private static Group cameraGroup;
    private static float[] cameraPosition;
    /**
     * One snapshot shared by all pairs. savePairTransform and animatePair write it, and the
     * restore methods copy it back onto whichever pair index they are given.
     */
    private static float[] savedTranslation = new float[3];
    private static float[] savedOrientation = new float[4];

    // --- Offscreen effect ---
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Set once the offscreen image exists. The offscreen and shadow toggles do nothing until then.
     */
    private static boolean initialized = false;
    /**
     * Subtracted from 60 to get the alpha byte of the overlays, so 0 gives alpha 60 and 60 gives
     * alpha 0.
     */
    private static int fadeLevel;
    public static boolean offscreenEnabled;

    // --- Shadow effect ---
    private static int[] offscreenPixels;
    private static int[] shadowPixels;
    public static boolean shadowEnabled;

    // --- Message display ---
    public static boolean messageVisible;
    private static short[] messageGlyphs;
    private static int messageWidth;
    private static int messageSpacing;
    private static byte messageDirection;
    /**
     * A deadline in milliseconds for the next scroll step. showMessage sets it to 0 so the first
     * updateMessage steps at once.
     */
    private static long messageNextTime = -1L;

    // --- Group that follows the camera ---
    private static int focusIndex = -1;
    private static float focusOffsetY = 0;

    // === Init / Lifecycle ===
    public static final void initialize() {
        // Textures must load before appearances, because loadAppearances binds textures[0] to
        // textures[5] into them.
        graphics3D = Graphics3D.getInstance();
        loadTextures();
        loadAppearances();
        createOffscreenBuffer();
    }

    /**
     * Clearing the references lets the garbage collector reclaim the stage's scene graph, sprites
     * and animation objects. textures, appearances, sprites and the offscreen buffer are kept for
     * the next stage. Clearing animTrack forces the next flare to build a new track.
     */
    public static final void release() {
        try {
            world = null;
            background = null;
            camera = null;
            cameraGroup = null;
            pairMeshes = null;
            pairLights = null;
            focusIndex = -1;
            groups = null;
            dialogGroup = null;
            dialogLight = null;
            dialogTexture = null;
            animTrack = null;
            animController = null;
            smokeTarget = -1;
            // smokeTarget of -1 already stops smoke updates. smokeCount is set to -1 as well, and
            // initSmoke sets it back to 8.
            smokeCount = -1;
            smokeSprites = null;
            System.gc();
            Thread.yield();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // === Render ===
    public static final void render() {
        // Records a successful bind so the finally block releases only a target that was actually
        // bound.
        boolean targetBound = false;
        try {
            // With the offscreen path on, the 3D frame goes into offscreenImage, and
            // blendOffscreen later copies it to the screen with reduced alpha.
            if (offscreenEnabled) {
                graphics3D.bindTarget(offscreenGraphics);
            } else {
                // The direct path draws into the screen Graphics with a depth buffer.
                graphics3D.bindTarget(GameScreen.graphics, true,
                    Graphics3D.ANTIALIAS | Graphics3D.TRUE_COLOR);
            }
            targetBound = true;

            // Animation and smoke state is advanced inside the bound section, just before drawing,
            // so the frame shows the newest positions.
            updateAnimations();
            if (isSmokeActive()) {
                updateSmoke();
            }
            // Clearing with the current Background fills the target with its color and resets
            // depth before the world is drawn.
            graphics3D.clear(background);
            graphics3D.render(world);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Overlays are drawn only after releaseTarget, so the 2D calls use GameScreen.graphics
            // once M3G no longer holds a target. If the bind fails, neither the release nor the
            // overlays run.
            if (targetBound) {
                graphics3D.releaseTarget();
                drawOverlays();
            }
        }
    }

    /**
     * Releases whatever target Graphics3D has bound. render already releases its own target in its
     * finally block.
     */
    public static final void endRender() {
        graphics3D.releaseTarget();
    }

    // Offscreen fade, shadow and message display

    private static final void drawOverlays() {
        // Draw order sets the stacking: shadow tint first, then the faded 3D frame, then the
        // message text on top.
        drawShadow();
        blendOffscreen();
        updateMessage();
    }

    /**
     * The guard makes repeated initialize calls reuse the first screen-sized image instead of
     * allocating a new one.
     */
    private static void createOffscreenBuffer() {
        if (!initialized) {
            offscreenImage = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
            initialized = true;
            fadeLevel = 0;
        }
    }

    /**
     * Read on the next frame by blendOffscreen and drawShadow. The fade is meant to run from 0
     * (strongest) to 60 (invisible).
     */
    public static final void setFadeLevel(int level) {
        fadeLevel = level;
    }

    /**
     * Enabling allocates one int per screen pixel for the alpha copy, and enabling again allocates
     * a fresh array. Disabling drops the array and asks for a collection.
     */
    public static final void setOffscreenEnabled(boolean enabled) {
        if (!initialized) return;
        offscreenEnabled = enabled;
        if (offscreenEnabled) {
            offscreenPixels = new int[GameConstants.pixelCount];
        } else {
            offscreenPixels = null;
            System.gc();
        }
    }

    /**
     * Copies the offscreen frame into the pixel array and forces every pixel's alpha byte to 60 -
     * fadeLevel. It then draws the array with alpha processing onto the screen, so the 3D frame is
     * mixed with whatever the screen already holds.
     */
    private static final void blendOffscreen() {
        if (!offscreenEnabled) return;
        offscreenImage.getRGB(offscreenPixels, 0, GameConstants.screenWidth, 0, 0,
            GameConstants.screenWidth, GameConstants.screenHeight);
        for (int i = 0; i < GameConstants.pixelCount; i++) {
            // The low 24 bits keep the color and the shift puts the fade into the alpha byte. With
            // fadeLevel 20, each pixel gets alpha 40.
            offscreenPixels[i] = (offscreenPixels[i] & 0xFFFFFF)
                | ((60 - fadeLevel) << 24);
        }
        GameScreen.graphics.drawRGB(offscreenPixels, 0, GameConstants.screenWidth, 0, 0,
            GameConstants.screenWidth, GameConstants.screenHeight, true);
    }

    /**
     * The buffer is filled with one constant ARGB value. drawShadow draws it unchanged when the
     * offscreen path is on.
     */
    public static final void setShadowEnabled(boolean enabled) {
        if (!initialized) return;
        shadowEnabled = enabled;
        if (shadowEnabled) {
            shadowPixels = new int[GameConstants.pixelCount];
            for (int i = 0; i < GameConstants.pixelCount; i++) {
                shadowPixels[i] = 0x25500000;
            }
        } else {
            shadowPixels = null;
            System.gc();
        }
    }

    /**
     * Without the offscreen path, the buffer is refilled every frame with alpha 60 - fadeLevel, so
     * the tint follows the fade. With the offscreen path on, the fill from setShadowEnabled is
     * used as is.
     */
    private static final void drawShadow() {
        if (!shadowEnabled) return;
        if (!offscreenEnabled) {
            for (int i = 0; i < GameConstants.pixelCount; i++) {
                shadowPixels[i] = ((60 - fadeLevel) << 24) | 0x500000;
            }
        }
        GameScreen.graphics.drawRGB(shadowPixels, 0, GameConstants.screenWidth, 0, 0,
            GameConstants.screenWidth, GameConstants.screenHeight, true);
    }

    /**
     * Builds the glyph list from one text entry, or from two joined entries. textIndex2 of -1
     * means none. The message then starts its scroll from a spacing that would spread the text
     * across the screen width.
     */
    public static final void showMessage(int textIndex1, int textIndex2) {
        messageGlyphs = GameScreen.loadGlyphs(GameConstants.textTable, textIndex1);
        if (textIndex2 != -1) {
            short[] glyphs2 = GameScreen.loadGlyphs(GameConstants.textTable,
                textIndex2);
            messageGlyphs = ArrayUtil.concatShorts(messageGlyphs, glyphs2);
        }
        messageWidth = GameScreen.textWidth(messageGlyphs);
        // Spare width is shared out per glyph. With a screen 240 wide, text 140 wide and 10
        // glyphs, the spacing is 10. Text wider than the screen gives a negative spacing, which
        // updateMessage climbs back to 0. An empty glyph list divides by zero here.
        messageSpacing = (GameConstants.screenWidth - messageWidth) / messageGlyphs.length;
        // A deadline of 0 is already past, so the next updateMessage takes its first step
        // immediately.
        messageNextTime = 0L;
        messageDirection = 1;
        messageVisible = true;
    }

    /**
     * Scroll state machine driven by messageSpacing and messageDirection. Positive values fall by 3
     * every 30 ms and negative values climb by 1 every 60 ms. At exactly 0, a falling message
     * overshoots by 3, a climbing one holds for 450 ms, and after that hold the message hides.
     * Starting at 10: 7, 4, 1, -2, -1, 0, pause, hidden.
     */
    private static void updateMessage() {
        if (!messageVisible) return;
        // The message is drawn with the spacing from the last step before the timer is checked, so
        // a change shows up on the following frame.
        GameScreen.drawText(messageGlyphs, GameConstants.textX,
            GameConstants.canvasHeight / 2, messageSpacing, 5);

        if (messageNextTime < System.currentTimeMillis()) {
            if (messageSpacing > 0) {
                messageDirection = 1;
                messageSpacing -= 3;
                messageNextTime = System.currentTimeMillis() + 30L;
            } else if (messageSpacing < 0) {
                messageDirection = -1;
                messageSpacing++;
                messageNextTime = System.currentTimeMillis() + 60L;
            } else if (messageDirection == 0) {
                messageVisible = false;
            } else if (messageDirection == -1) {
                messageDirection = 0;
                messageNextTime = System.currentTimeMillis() + 450L;
            } else if (messageDirection == 1) {
                // This branch leaves the deadline unchanged, so on the next frame the spacing is
                // already -3 and the climb starts at once.
                messageSpacing -= 3;
            }
        }
    }

    // World loading, scene, appearances and textures
    private static World loadWorld(String path) {
        // Returns null when reading or parsing fails or when no World is among the loaded roots,
        // because the exception is caught and printed.
        World result = null;
        try {
            ResourceReader.open(path);
            byte[] data = new byte[ResourceReader.size()];
            ResourceReader.read(data);
            ResourceReader.close();
            // The resource bytes are stored without a header. GameConstants.m3gHeader is put in
            // front so Loader can parse the buffer as a complete M3G file.
            byte[] combined = ArrayUtil.concatBytes(
                GameConstants.m3gHeader, data);
            Object3D[] loaded = Loader.load(combined, 0);
            int i = 0;
            // Stops at the first World among the loaded roots. If none is found, i equals the
            // array length, the cast below throws, and the method returns null.
            for (; i < loaded.length; i++) {
                if (loaded[i] instanceof World) break;
            }
            result = (World) loaded[i];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Each call replaces the world, so the camera, groups and sprites must be added again
     * afterwards. The scene gets one ambient light at intensity 5.
     */
    public static final void createScene(int bgColor, int lightColor) {
        graphics3D.resetLights();
        Light light = new Light();
        light.setColor(lightColor);
        light.setIntensity(5.0f);
        light.setMode(Light.AMBIENT);
        background = new Background();
        background.setColor(bgColor);
        world = new World();
        world.addChild(light);
        world.setBackground(background);
    }

    /**
     * Builds the eight shared appearances from meshes with user IDs 1 to 8 in /a1, taking submesh
     * 0 of each. They are shared, so any later change to one affects every mesh or sprite using
     * it. A failure at one index is caught, and the other indices still load.
     */
    private static void loadAppearances() {
        World modelWorld = loadWorld("/a1");
        appearances = new Appearance[8];
        for (int i = 0; i < 8; i++) {
            try {
                // If loadWorld returned null, find throws here and each index is skipped in turn.
                appearances[i] = ((Mesh) modelWorld.find(i + 1)).getAppearance(0);
                // Only the first six appearances get textures, indexed the same as the texture
                // files /tex01 to /tex06.
                if (i < 6) {
                    appearances[i].setTexture(0, new Texture2D(textures[i]));
                }
                switch (i) {
                    case 4:
                        appearances[i].getMaterial().setColor(Material.AMBIENT, 0);
                        appearances[i].getMaterial().setColor(Material.DIFFUSE, 0xFF000000);
                        appearances[i].getMaterial().setColor(Material.EMISSIVE, 0xFFFFFF);
                        appearances[i].getMaterial().setColor(Material.SPECULAR, 0);
                        // M3G draws lower layers first, so layer -1 is drawn before the default
                        // layer 0.
                        appearances[i].setLayer(-1);
                        break;
                    case 5:
                        // Alpha blending with threshold 1.0 keeps only fully opaque texels.
                        appearances[i].getCompositingMode().setBlending(CompositingMode.ALPHA);
                        appearances[i].getCompositingMode().setAlphaThreshold(1.0f);
                        break;
                    case 7:
                        // Appearance 7 blends with alpha and has no threshold, so initSmoke's
                        // sprites can be partly transparent.
                        appearances[i].getCompositingMode().setBlending(CompositingMode.ALPHA);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Counts the textures by probing names /tex01, /tex02 and so on until one is missing, then
     * loads that many. The first missing number ends the set, so later files after a gap are
     * ignored.
     */
    private static void loadTextures() {
        textureCount = 0;
        StringBuffer nameBuilder = new StringBuffer("/tex");
        int basePrefixLen = "/tex".length();
        nameBuilder.append("0");
        // A zero is added below 9 so numbers stay two digits: count 8 probes /tex09, and count 9
        // probes /tex10.
        nameBuilder.append(String.valueOf(textureCount + 1));

        while (ResourceReader.exists(nameBuilder.toString())) {
            textureCount++;
            nameBuilder.setLength(basePrefixLen);
            if (textureCount < 9) nameBuilder.append("0");
            nameBuilder.append(String.valueOf(textureCount + 1));
        }
        // The same naming is rebuilt per index: i = 0 loads /tex01 and i = 10 loads /tex11. A file
        // that fails to load leaves its slot null.
        textures = new Image2D[textureCount];
        for (int i = 0; i < textureCount; i++) {
            try {
                nameBuilder.setLength(basePrefixLen);
                if (i < 9) nameBuilder.append("0");
                nameBuilder.append(String.valueOf(i + 1));
                Image texImg = GameScreen.loadImage(nameBuilder.toString());
                int format = Image2D.RGB;
                // Indices 2, 5 and 9 (files /tex03, /tex06, /tex10) keep alpha as RGBA; the rest
                // load as RGB.
                if (i == 2 || i == 9) {
                    format = Image2D.RGBA;
                } else if (i == 5) {
                    format = Image2D.RGBA;
                }
                textures[i] = new Image2D(format, texImg);
            } catch (Exception ex) {
                ex.printStackTrace();
                textures[i] = null;
            }
        }
    }

    // Group building and appearance assignment
    public static final void buildGroups(byte[] parts) {
        // Groups the entries by model file so each file is loaded only once. Each pass takes the
        // file at fileIndices[idx], collects (group index, entry value) pairs for it, and records
        // any new files it meets. The loop ends once every entry has gone to loadPartGroups. An
        // empty array throws on parts[0]; the exception is caught and every group stays null.
        int count = parts.length;
        // One group per entry, indexed by the entry's position in parts, so callers address groups
        // by the same index they used in parts.
        groups = new Group[count];
        /* animation frame state init */
        animFrameStates = new int[0];
        animNextTimes = new long[0];
        animCount = 0;
        try {
            int[] fileIndices = new int[1];
            // Seeds the file list with the first entry's file. Other files are added as the passes
            // meet them.
            fileIndices[0] = GameConstants.fileIndexOf(parts[0]);
            int idx = 0;
            boolean done = false;
            int processed = 0;
            // Each pass collects the entries of one model file and loads them together.
            while (!done) {
                done = true;
                int[] entries = new int[0];
                for (int i = 0; i < count; i++) {
                    int fileIndex = GameConstants.fileIndexOf(parts[i]);
                    if (fileIndex == fileIndices[idx]) {
                        entries = ArrayUtil.appendInt(entries, i);
                        entries = ArrayUtil.appendInt(entries, parts[i]);
                        done = false;
                        processed++;
                    } else if (!ArrayUtil.contains(fileIndices, fileIndex)) {
                        fileIndices = ArrayUtil.appendInt(fileIndices, fileIndex);
                    }
                }
                if (!done) {
                    loadPartGroups(entries, GameConstants.modelPaths[fileIndices[idx]]);
                    idx++;
                    // For parts mapping to files A, B, A: pass 0 loads entries 0 and 2 and records
                    // B, pass 1 loads entry 1, and processed reaches 3, which stops the loop.
                    if (processed == parts.length) {
                        done = true;
                    }
                }
            }
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * entries holds (group index, entry value) pairs, and the object id comes from the entry
     * value. Each entry gets a fresh Group that starts hidden.
     */
    private static final void loadPartGroups(int[] entries, String path) {
        // The model file is parsed once per call, and every object below is taken out of this one
        // World.
        World modelWorld = loadWorld(path);
        // Pairs are (group index, entry value), so six ints mean three objects.
        int objCount = entries.length / 2;
        Object3D[] loadedObjs = new Object3D[objCount];

        // All objects are looked up before any are detached, so a duplicate copies a node while it
        // is still in its loaded state.
        for (int i = 0; i < objCount; i++) {
            int idx = 1 + i * 2;
            int objId = GameConstants.objectIdOf(entries[idx]);
            // find returns the same node every time, and a node can have only one parent. A
            // repeated id is therefore duplicated from the previous object, and repeats must be
            // adjacent in entries to get separate copies.
            if (i > 0 && objId == GameConstants.objectIdOf(entries[idx - 2])) {
                loadedObjs[i] = loadedObjs[i - 1].duplicate();
            } else {
                loadedObjs[i] = modelWorld.find(objId);
            }
        }
        // Second pass: wraps each object in its own Group under the recorded group index.
        for (int i = 0; i < objCount; i++) {
            int idx = 1 + i * 2;
            int groupIdx = entries[idx - 1];
            groups[groupIdx] = new Group();

            if (loadedObjs[i] instanceof Mesh) {
                Mesh mesh = (Mesh) loadedObjs[i];
                // A node can have only one parent, so it is detached from the loaded world before
                // it joins the new group. A duplicate has no parent, so removing it is ignored.
                // removeChild only detaches direct children of the World, so the object must sit
                // at the top level for addChild to accept it.
                modelWorld.removeChild(mesh);
                mesh.setRenderingEnable(true);
                groups[groupIdx].addChild(mesh);
                assignAppearance(entries[idx], groupIdx, mesh);
            } else if (loadedObjs[i] instanceof Light) {
                Light light = (Light) loadedObjs[i];
                modelWorld.removeChild(light);
                light.setRenderingEnable(true);
                groups[groupIdx].addChild(light);
            }
            // Groups start hidden and are attached to the world by showGroup, which also enables
            // them.
            groups[groupIdx].setRenderingEnable(false);
        }
    }

    /**
     * Maps an entry value to shared appearances, billboards, smoke or a flare for the mesh in
     * groupIndex. Types not in the switch keep the appearance loaded with the mesh. Types 3, 6 and
     * 36 set two submeshes.
     */
    private static final void assignAppearance(int type, int groupIndex, Mesh mesh) {
        // Filled only by types 20 to 23. The loop after the switch adds whichever slots are
        // non-null.
        Sprite3D[] billboards = new Sprite3D[3];
        switch (type) {
            case 1:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 2:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 3:
                mesh.setAppearance(0, appearances[2]);
                mesh.setAppearance(1, appearances[0]);
                break;
            case 4:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 5:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 6:
                mesh.setAppearance(0, appearances[0]);
                mesh.setAppearance(1, appearances[2]);
                break;
            case 7:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 8:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 9:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 10:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 11:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 12:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 13:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 14:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 15:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 16:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 17:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 18:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 19:
                mesh.setAppearance(0, appearances[2]);
                break;
            case 20: {
                mesh.setAppearance(0, appearances[0]);
                // Billboards use textures[2] (/tex03, loaded as RGBA) and appearance 5, so only
                // fully opaque texels are drawn. The crop picks one region of that texture.
                billboards[0] = new Sprite3D(true, textures[2], appearances[5]);
                int[] crop = GameConstants.spriteCrops[0];
                // The copies are made before cropping, so each of the three gets the crop set
                // explicitly.
                billboards[1] = (Sprite3D) billboards[0].duplicate();
                billboards[2] = (Sprite3D) billboards[0].duplicate();
                billboards[0].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[1].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[2].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[0].setScale(4.5f, 4.5f, 4.5f);
                billboards[0].setTranslation(0.9f, 5.0f, -1.2f);
                billboards[1].setScale(3.0f, 3.0f, 3.0f);
                billboards[1].setTranslation(0.0f, 6.7f, 1.2f);
                billboards[2].setScale(2.0f, 2.0f, 2.0f);
                billboards[2].setTranslation(-1.5f, 6.7f, 0.0f);
                break;
            }
            case 21: {
                mesh.setAppearance(0, appearances[0]);
                billboards[0] = new Sprite3D(true, textures[2], appearances[5]);
                int[] crop = GameConstants.spriteCrops[1];
                billboards[1] = (Sprite3D) billboards[0].duplicate();
                billboards[2] = (Sprite3D) billboards[0].duplicate();
                billboards[0].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[1].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[2].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[0].setScale(4.5f, 4.5f, 4.5f);
                billboards[0].setTranslation(-1.5f, 5.1f, 0.0f);
                billboards[1].setScale(4.0f, 4.0f, 4.0f);
                billboards[1].setTranslation(0.8f, 7.0f, 2.0f);
                billboards[2].setScale(5.0f, 5.0f, 5.0f);
                billboards[2].setTranslation(1.0f, 5.7f, -0.6f);
                break;
            }
            case 22: {
                mesh.setAppearance(0, appearances[0]);
                billboards[0] = new Sprite3D(true, textures[2], appearances[5]);
                int[] crop = GameConstants.spriteCrops[2];
                billboards[1] = (Sprite3D) billboards[0].duplicate();
                billboards[2] = (Sprite3D) billboards[0].duplicate();
                billboards[0].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[1].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[2].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[0].setScale(6.0f, 6.0f, 6.0f);
                billboards[0].setTranslation(0.0f, 6.0f, 0.0f);
                billboards[1].setScale(5.0f, 5.0f, 5.0f);
                billboards[1].setTranslation(0.0f, 9.0f, 0.0f);
                billboards[2].setScale(4.0f, 4.0f, 4.0f);
                billboards[2].setTranslation(0.0f, 12.0f, 0.0f);
                break;
            }
            case 23: {
                mesh.setAppearance(0, appearances[0]);
                billboards[0] = new Sprite3D(true, textures[2], appearances[5]);
                int[] crop = GameConstants.spriteCrops[3];
                billboards[1] = (Sprite3D) billboards[0].duplicate();
                billboards[2] = (Sprite3D) billboards[0].duplicate();
                billboards[0].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[1].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[2].setCrop(crop[0], crop[1], crop[2], crop[3]);
                billboards[0].setScale(6.0f, 6.0f, 6.0f);
                billboards[0].setTranslation(0.0f, 6.0f, 0.0f);
                billboards[1].setScale(5.0f, 5.0f, 5.0f);
                billboards[1].setTranslation(0.0f, 9.0f, 0.0f);
                billboards[2].setScale(4.0f, 4.0f, 4.0f);
                billboards[2].setTranslation(0.0f, 12.0f, 0.0f);
                break;
            }
            case 24:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 25:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 26:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 27:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 28:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 29:
                mesh.setAppearance(0, appearances[3]);
                break;
            case 30:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 31:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 32:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 33:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 34:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 35:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 36:
                mesh.setAppearance(0, appearances[2]);
                mesh.setAppearance(1, appearances[0]);
                break;
            case 37:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 38:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 39:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 40:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 41:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 42:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 43:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 44:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 45:
                mesh.setAppearance(0, appearances[0]);
                break;
            case 46:
                groups[groupIndex].removeChild(mesh);
                initSmoke(0, groupIndex);
                break;
            case 47:
                groups[groupIndex].removeChild(mesh);
                // In low quality mode the mesh is still removed, but no flare is added and no
                // animation state is recorded.
                if (!GameConstants.lowQuality) {
                    Sprite3D flare = new Sprite3D(true, textures[8], appearances[6]);
                    int frameCount = GameConstants.animFrameInfo[0][2];
                    // The first flare of a stage builds the track, and later flares reuse it.
                    if (animTrack == null) {
                        int cellW = GameConstants.animFrameInfo[0][0];
                        int cellH = GameConstants.animFrameInfo[0][1];
                        // Four components with LINEAR interpolation animate a crop rectangle: x,
                        // y, width, height. Keyframe n sets x to n * cellW, stepping through a
                        // horizontal strip of cells.
                        KeyframeSequence keyframeSequence = new KeyframeSequence(frameCount, 4,
                            KeyframeSequence.LINEAR);
                        float[] keyframeData = {0.0f, 0.0f, cellW, cellH};
                        int totalDuration = 0;
                        for (int idx = 0; idx < frameCount; idx++) {
                            keyframeData[0] = idx * cellW;
                            int keyframeTime = idx * 70;
                            keyframeSequence.setKeyframe(idx, keyframeTime, keyframeData);
                            // Keyframe times are 0, 70, 140 and so on. The loop adds up those
                            // times, so 4 frames give a duration of 0 + 70 + 140 + 210 = 420.
                            totalDuration += keyframeTime;
                        }
                        // setValidRange limits interpolation to keyframes 0 through frameCount -
                        // 1, and LOOP wraps time past the duration.
                        keyframeSequence.setDuration(totalDuration);
                        keyframeSequence.setValidRange(0, frameCount - 1);
                        keyframeSequence.setRepeatMode(KeyframeSequence.LOOP);
                        // The track targets the sprite crop. The track and controller are built
                        // once and shared by every flare until release() clears them.
                        animTrack = new AnimationTrack(keyframeSequence, AnimationTrack.CROP);
                        animController = new AnimationController();
                        animTrack.setController(animController);
                        animController.setActiveInterval(0, totalDuration);
                    }
                    flare.addAnimationTrack(animTrack);
                    groups[groupIndex].addChild(flare);
                    // Row 0 matches the animFrameInfo row read above. A random start frame keeps
                    // flares from showing the same cell in step.
                    int[] stateData = {0, ArrayUtil.randomInt(frameCount), groupIndex};
                    animFrameStates = ArrayUtil.concatInts(animFrameStates, stateData);
                    animNextTimes = ArrayUtil.appendLong(animNextTimes, 0L);
                    animCount++;
                }
                break;
            case 48: {
                // The mesh is only a placeholder. The group is left holding a single sprite of
                // textures[7] with appearance 6.
                groups[groupIndex].removeChild(mesh);
                Sprite3D splash = new Sprite3D(true, textures[7], appearances[6]);
                groups[groupIndex].addChild(splash);
                break;
            }
            case 49:
                mesh.setAppearance(0, appearances[2]);
                break;
            case 50:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 51:
                mesh.setAppearance(0, appearances[1]);
                break;
            case 100:
                mesh.setAppearance(0, appearances[4]);
                break;
            case 101:
                mesh.setAppearance(0, appearances[4]);
                break;
            case 102:
                mesh.setAppearance(0, appearances[4]);
                break;
            case 103:
                mesh.setAppearance(0, appearances[4]);
                break;
        }
        // Billboards are added after the switch and enabled. The group itself is still hidden by
        // loadPartGroups.
        for (int billboardIdx = 0; billboardIdx < 3; billboardIdx++) {
            if (billboards[billboardIdx] != null) {
                billboards[billboardIdx].setRenderingEnable(true);
                groups[groupIndex].addChild(billboards[billboardIdx]);
            }
        }
        // Appearance 4 is shared, so the emissive color chosen here applies to every mesh of types
        // 100 to 103. Stage type 5 gets a different tint.
        if (type > 99 && type < 104) {
            if (GameConstants.stageType == 5) {
                appearances[4].getMaterial().setColor(Material.EMISSIVE, 0x7766BB);
            } else {
                appearances[4].getMaterial().setColor(Material.EMISSIVE, 0xFFFFFF);
            }
        }
    }

    // Body dialog
    public static final void loadDialog() {
        // Builds the dialog figure from /c1. ID list entry 0 is its light and entries 1 to 19 are
        // its 19 meshes. dialogIds and dialogMeshes are parallel arrays. The group is not added to
        // the world until updateDialog runs.
        World dialogWorld = loadWorld("/c1");
        dialogGroup = new Group();
        dialogMeshes = new Mesh[19];
        dialogIds = new int[19];
        // The light must be a direct child of the loaded world so removeChild can free it for
        // dialogGroup.
        dialogLight = (Light) dialogWorld.find(GameConstants.dialogObjectIds[0]);
        dialogWorld.removeChild(dialogLight);
        dialogLight.setRenderingEnable(true);
        // The light starts at intensity 0, so it adds nothing until something changes it or
        // animates it.
        dialogLight.setIntensity(0.0f);
        dialogGroup.addChild(dialogLight);
        int idx = 0;
        for (int i = 1; i < 20; i++) {
            dialogIds[idx] = GameConstants.dialogObjectIds[i];
            dialogMeshes[idx] = (Mesh) dialogWorld.find(dialogIds[idx]);
            dialogWorld.removeChild(dialogMeshes[idx]);
            // dialogAppearanceMap is read as (object ID, appearance index) pairs. The matching
            // ID's next slot gives the appearance, and IDs not in the map keep their loaded
            // appearance.
            int mapIdx = ArrayUtil.indexOf(GameConstants.dialogAppearanceMap, dialogIds[idx]);
            if (mapIdx != -1) {
                dialogMeshes[idx].setAppearance(0, appearances[GameConstants.dialogAppearanceMap[mapIdx + 1]]);
            }
            dialogMeshes[idx].setRenderingEnable(true);
            dialogGroup.addChild(dialogMeshes[idx]);
            idx++;
        }
        // The whole figure stays hidden until setDialogVisible(true).
        dialogGroup.setRenderingEnable(false);
    }

    // Sprites
    public static final void createSprites() {
        // Builds three sprites from spriteConfig triples: texture number, blending mode and alpha
        // threshold. A world from createScene must already exist.
        sprites = new Sprite3D[3];
        for (int idx = 0; idx < 3; idx++) {
            int dataIdx = 3 * idx;
            // A value of 1 or more is a texture number counted from 1, so 3 uses textures[2]. A
            // value of 0 would index textures[-1].
            if (GameConstants.spriteConfig[dataIdx + 0] >= 0.0f) {
                CompositingMode cm = new CompositingMode();
                cm.setBlending((int) GameConstants.spriteConfig[dataIdx + 1]);
                cm.setAlphaThreshold(GameConstants.spriteConfig[dataIdx + 2]);
                Appearance app = new Appearance();
                app.setCompositingMode(cm);
                sprites[idx] = new Sprite3D(true, textures[(int) GameConstants.spriteConfig[dataIdx + 0] - 1], app);
            } else {
                // A negative value copies an earlier sprite: -1 duplicates sprites[1], which must
                // already have been built at a lower index.
                sprites[idx] = (Sprite3D) sprites[-((int) GameConstants.spriteConfig[dataIdx + 0])].duplicate();
            }
            sprites[idx].setRenderingEnable(false);
            // removeChild ignores a node that is not a child, so the sprite is added to the world
            // exactly once.
            world.removeChild(sprites[idx]);
            world.addChild(sprites[idx]);
        }
    }

    public static final void setSpritePosition(int spriteIndex, float[] pos) {
        sprites[spriteIndex].setTranslation(pos[0], pos[1], pos[2]);
    }

    public static final void setSpriteVisible(int spriteIndex,
            boolean visible) {
        if (sprites[spriteIndex].isRenderingEnabled() != visible) {
            sprites[spriteIndex].setRenderingEnable(visible);
        }
    }

    public static final void setSpriteScale(int spriteIndex, float x,
            float y, float z) {
        sprites[spriteIndex].setScale(x, y, z);
    }

    // Groups
    public static final void showGroup(int groupIndex) {
        try {
            // Removing first keeps the group from being added twice when showGroup is called
            // again. The catch keeps a failure from reaching the caller.
            world.removeChild(groups[groupIndex]);
            world.addChild(groups[groupIndex]);
            groups[groupIndex].setRenderingEnable(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void hideGroup(int groupIndex) {
        // Scale is reset because scaleGroup multiplies: two scaleGroup calls with 2 leave a scale
        // of 4 until the group is hidden.
        groups[groupIndex].setScale(1.0f, 1.0f, 1.0f);
        groups[groupIndex].setRenderingEnable(false);
    }

    public static final void setGroupTranslation(int groupIndex, float x,
            float y, float z) {
        groups[groupIndex].setTranslation(x, y, z);
    }

    public static final void setGroupRotation(int groupIndex, float rotX,
            float rotY, float rotZ) {
        // Replaces the old orientation with a Y rotation, then appends X and then Z, so the result
        // is Ry * Rx * Rz with angles in degrees.
        groups[groupIndex].setOrientation(rotY, 0.0f, 1.0f, 0.0f);
        groups[groupIndex].postRotate(rotX, 1.0f, 0.0f, 0.0f);
        groups[groupIndex].postRotate(rotZ, 0.0f, 0.0f, 1.0f);
    }

    public static final void scaleGroup(int groupIndex, float x, float y, float z) {
        groups[groupIndex].scale(x, y, z);
    }

    public static final void setGroupVisible(int groupIndex,
            boolean visible) {
        groups[groupIndex].setRenderingEnable(visible);
    }

    // Camera
    public static final void initCamera() {
        // Camera moves and turns are applied to cameraGroup, which holds the camera, so nodes that
        // updatePairs attaches to that group move with the view.
        camera = new Camera();
        cameraGroup = new Group();
        cameraGroup.removeChild(camera);
        cameraGroup.addChild(camera);
        world.removeChild(cameraGroup);
        world.addChild(cameraGroup);
        cameraGroup.setRenderingEnable(true);
        // Requires createScene first. Each call makes a new camera and group and attaches them to
        // the current world.
        world.setActiveCamera(camera);
        cameraPosition = new float[3];
        cameraPosition[0] = 0.0f;
        cameraPosition[1] = 0.0f;
        cameraPosition[2] = 0.0f;
    }

    public static final void focusGroup(int targetIndex, float yOffset) {
        focusIndex = targetIndex;
        focusOffsetY = yOffset;
        // Attaches the group to the world. setCameraPosition and moveCamera then carry it along
        // with the camera.
        world.removeChild(groups[focusIndex]);
        world.addChild(groups[focusIndex]);
    }

    public static final void setPerspective(float fovy, float aspect,
            float near, float far) {
        camera.setPerspective(fovy, aspect, near, far);
    }

    public static final void setCameraYaw(float yawAngle) {
        // Replaces the group's whole orientation with a rotation about Y, dropping any earlier
        // rotateCamera calls.
        cameraGroup.setOrientation(yawAngle, 0.0f, 1.0f, 0.0f);
    }

    public static final void rotateCamera(float angle, int axisX,
            int axisY, int axisZ) {
        cameraGroup.postRotate(angle, axisX, axisY, axisZ);
    }

    public static final void setCameraRotation(float rotX, float rotY,
            float rotZ) {
        // Starts from no rotation and pre-multiplies X, then Y, then Z, giving Rz * Ry * Rx.
        cameraGroup.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        cameraGroup.preRotate(rotX, 1.0f, 0.0f, 0.0f);
        cameraGroup.preRotate(rotY, 0.0f, 1.0f, 0.0f);
        cameraGroup.preRotate(rotZ, 0.0f, 0.0f, 1.0f);
    }

    public static final void setCameraPosition(float x, float y, float z) {
        // Also places the focus group at the same point raised by focusOffsetY and makes it
        // visible. With offset 2 and the camera at (1, 0, 5), the group sits at (1, 2, 5).
        cameraPosition = new float[]{x, y, z};
        cameraGroup.setTranslation(cameraPosition[0],
            cameraPosition[1], cameraPosition[2]);
        if (focusIndex != -1) {
            groups[focusIndex].setTranslation(
                cameraPosition[0],
                cameraPosition[1] + focusOffsetY,
                cameraPosition[2]);
            if (groups[focusIndex].isRenderingEnabled() == false) {
                groups[focusIndex].setRenderingEnable(true);
            }
        }
    }

    public static final void moveCamera(float x, float y, float z) {
        // A relative move that is applied to the focus group too, so the gap set by
        // setCameraPosition is kept.
        cameraGroup.translate(x, y, z);
        if (focusIndex != -1) {
            groups[focusIndex].translate(x, y, z);
        }
    }

    // Mesh/light pairs attached to the camera, and smoke
    private static Mesh[] pairMeshes;
    private static Light[] pairLights;
    private static Texture2D[] pairTextures = new Texture2D[2];

    /**
     * pairIndices[0] is the pair count, followed by triples of (mesh A ID, mesh B ID, light ID):
     * {2, a, b, l, c, d, m} gives two pairs. Mesh A of pair n is stored at 2n and mesh B at 2n +
     * 1. Everything starts hidden, and updatePairs attaches it to the camera group.
     */
    public static final void loadPairs(String path, int[] pairIndices) {
        pairCount = pairIndices[0];
        World pairWorld = loadWorld(path);
        pairMeshes = new Mesh[2 * pairCount];
        pairLights = new Light[pairCount];
        // Uses textures[10] and textures[6] (/tex11 and /tex07), so at least eleven texture files
        // must exist.
        pairTextures[0] = new Texture2D(textures[10]);
        // Both textures are shared by every pair.
        pairTextures[0].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
        pairTextures[1] = new Texture2D(textures[6]);
        pairTextures[1].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
        int pairIdx = 0;
        // Each triple is wrapped on its own try. A failing triple does not advance pairIdx, so the
        // next triple fills the same slot.
        for (int i = 1; i < pairIndices.length; i += 3) {
            try {
                pairLights[pairIdx] =
                    (Light) pairWorld.find(pairIndices[i + 2]);
                pairWorld.removeChild(pairLights[pairIdx]);
                pairMeshes[2 * pairIdx + 0] =
                    (Mesh) pairWorld.find(pairIndices[i + 0]);
                pairWorld.removeChild(pairMeshes[2 * pairIdx + 0]);
                pairMeshes[2 * pairIdx + 1] =
                    (Mesh) pairWorld.find(pairIndices[i + 1]);
                pairWorld.removeChild(pairMeshes[2 * pairIdx + 1]);
                pairMeshes[2 * pairIdx + 0].getAppearance(0).setTexture(0, pairTextures[0]);
                pairMeshes[2 * pairIdx + 0].setRenderingEnable(false);
                pairMeshes[2 * pairIdx + 1].getAppearance(0).setTexture(0, pairTextures[1]);
                pairMeshes[2 * pairIdx + 1].setRenderingEnable(false);
                pairLights[pairIdx].setRenderingEnable(false);
                pairIdx++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Re-attaches every pair's meshes and light to the current camera group, so they move with the
     * camera. The remove-then-add keeps repeated calls from adding a node twice. Requires
     * initCamera and loadPairs first.
     */
    public static final void updatePairs() {
        for (int i = 0; i < pairCount; i++) {
            cameraGroup.removeChild(pairMeshes[2 * i + 0]);
            cameraGroup.addChild(pairMeshes[2 * i + 0]);
            cameraGroup.removeChild(pairMeshes[2 * i + 1]);
            cameraGroup.addChild(pairMeshes[2 * i + 1]);
            cameraGroup.removeChild(pairLights[i]);
            cameraGroup.addChild(pairLights[i]);
        }
    }

    public static final void savePairTransform(int pairIndex) {
        // Mesh A is shown here. setPairEnabled only toggles mesh B and the light.
        pairMeshes[pairIndex * 2 + 0].setRenderingEnable(true);
        pairMeshes[pairIndex * 2 + 0].getTranslation(savedTranslation);
        pairMeshes[pairIndex * 2 + 0].getOrientation(savedOrientation);
    }

    public static final void setPairEnabled(int pairIndex, boolean enabled) {
        // The light's current state decides whether anything changes, and mesh B is set to the
        // same state.
        if (pairLights[pairIndex].isRenderingEnabled() != enabled) {
            pairMeshes[pairIndex * 2 + 1].setRenderingEnable(enabled);
            pairLights[pairIndex].setRenderingEnable(enabled);
        }
    }

    public static final void translatePair(int pairIndex, float y, float z) {
        // A relative move along Y and Z only. X is left unchanged.
        pairMeshes[pairIndex * 2 + 0].translate(0.0f, y, z);
    }

    public static final void rotatePair(int pairIndex, float rotX, float rotY) {
        // Starts from no rotation and pre-multiplies X then Y, giving Ry * Rx and replacing the
        // previous orientation.
        pairMeshes[pairIndex * 2 + 0].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        pairMeshes[pairIndex * 2 + 0].preRotate(rotX, 1.0f, 0.0f, 0.0f);
        pairMeshes[pairIndex * 2 + 0].preRotate(rotY, 0.0f, 1.0f, 0.0f);
    }

    public static final void animatePair(int pairIndex, int time) {
        pairMeshes[pairIndex * 2 + 0].animate(time);
        pairMeshes[pairIndex * 2 + 1].animate(time);
        pairLights[pairIndex].animate(time);
        // Snapshots the pose after animating, so a later restore returns mesh A to this animated
        // pose.
        pairMeshes[pairIndex * 2 + 0].getTranslation(savedTranslation);
        pairMeshes[pairIndex * 2 + 0].getOrientation(savedOrientation);
    }

    public static final void restorePairTranslation(int pairIndex) {
        // Uses the last snapshot from any pair, not one kept per pairIndex.
        pairMeshes[pairIndex * 2 + 0].setTranslation(savedTranslation[0], savedTranslation[1], savedTranslation[2]);
    }

    public static final void restorePairOrientation(int pairIndex) {
        pairMeshes[pairIndex * 2 + 0].setOrientation(savedOrientation[0], savedOrientation[1], savedOrientation[2], savedOrientation[3]);
    }

    /**
     * Shows only the dialog parts listed for this emotion and loads a portrait texture for
     * emotions 1 to 4. It then attaches the figure to the world. An emotion outside
     * dialogVisibleParts throws in the first loop, which is caught, and the figure is not
     * attached.
     */
    public static final void updateDialog(int emotion) {
        try {
            for (int i = 0; i < 19; i++) {
                int partId = GameConstants.dialogObjectIds[i + 1];
                boolean partVisible = ArrayUtil.contains(GameConstants.dialogVisibleParts[emotion], partId);
                dialogMeshes[i].setRenderingEnable(partVisible);
            }
            switch (emotion) {
                case 1:
                    // The portrait loads only while dialogTexture is null, so the first emotion
                    // seen after release decides the image until the next release.
                    if (dialogTexture == null) {
                        Image portrait = GameScreen.loadImage("/c01");
                        dialogTexture = new Texture2D(new Image2D(Image2D.RGB, portrait));
                        // The portrait goes on the parts with IDs 1 to 12. A missing ID makes
                        // indexOf return -1, and the exception is caught.
                        for (int partId = 1; partId <= 12; partId++) {
                            int partIdx = ArrayUtil.indexOf(dialogIds, partId);
                            dialogMeshes[partIdx].getAppearance(0).setTexture(0, dialogTexture);
                        }
                    }
                    break;
                case 2:
                    if (dialogTexture == null) {
                        Image portrait2 = GameScreen.loadImage("/c02");
                        dialogTexture = new Texture2D(new Image2D(Image2D.RGB, portrait2));
                        for (int partId = 1; partId <= 12; partId++) {
                            int partIdx = ArrayUtil.indexOf(dialogIds, partId);
                            dialogMeshes[partIdx].getAppearance(0).setTexture(0, dialogTexture);
                        }
                    }
                    break;
                case 3:
                    if (dialogTexture == null) {
                        Image portrait3 = GameScreen.loadImage("/c03");
                        dialogTexture = new Texture2D(new Image2D(Image2D.RGB, portrait3));
                        for (int partId = 1; partId <= 12; partId++) {
                            int partIdx = ArrayUtil.indexOf(dialogIds, partId);
                            dialogMeshes[partIdx].getAppearance(0).setTexture(0, dialogTexture);
                        }
                    }
                    break;
                case 4:
                    if (dialogTexture == null) {
                        Image portrait4 = GameScreen.loadImage("/c04");
                        dialogTexture = new Texture2D(new Image2D(Image2D.RGB, portrait4));
                        for (int partId = 1; partId <= 12; partId++) {
                            int partIdx = ArrayUtil.indexOf(dialogIds, partId);
                            dialogMeshes[partIdx].getAppearance(0).setTexture(0, dialogTexture);
                        }
                    }
                    break;
            }
            // Remove-then-add attaches the figure exactly once to the current world.
            world.removeChild(dialogGroup);
            world.addChild(dialogGroup);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void setDialogTranslation(float x, float y, float z) {
        dialogGroup.setTranslation(x, y, z);
    }

    public static final void setDialogYaw(float yawAngle) {
        dialogGroup.setOrientation(yawAngle, 0.0f, 1.0f, 0.0f);
    }

    public static final void setDialogPartVisible(int partId,
            boolean visible) {
        int meshIdx;
        // An ID not in dialogIds is ignored.
        if ((meshIdx = ArrayUtil.indexOf(dialogIds, partId)) != -1) {
            dialogMeshes[meshIdx].setRenderingEnable(visible);
        }
    }

    public static final void setDialogVisible(boolean visible) {
        dialogGroup.setRenderingEnable(visible);
    }

    public static final void animateDialog(int time) {
        dialogGroup.animate(time);
    }

    /**
     * Returns the dialog light's position in world coordinates, taken from the translation column
     * of its light-to-world transform.
     */
    public static final float[] getLightPosition() {
        float[] lightPos = new float[3];
        float[] transformData = new float[16];
        Transform transform = new Transform();
        dialogLight.getTransformTo(world, transform);
        transform.get(transformData);
        // Transform.get fills a row-major 4x4 matrix, so elements 3, 7 and 11 are the x, y and z
        // translation.
        lightPos[0] = transformData[3];
        lightPos[1] = transformData[7];
        lightPos[2] = transformData[11];
        return lightPos;
    }

    public static final void positionSpriteAtPart(boolean isLeft,
            int spriteIndex) {
        // Parts 32 and 33 are the left and right anchors. If the figure lacks the part, the sprite
        // is neither moved nor shown.
        int partId = (isLeft ? 32 : 33);
        int meshIdx;
        if ((meshIdx = ArrayUtil.indexOf(dialogIds, partId)) != -1) {
            float[] transformData = new float[16];
            Transform transform = new Transform();
            dialogMeshes[meshIdx].getTransformTo(world, transform);
            transform.get(transformData);
            sprites[spriteIndex].setTranslation(
                transformData[3],
                transformData[7],
                transformData[11]);
            setSpriteVisible(spriteIndex, true);
        }
    }

    /**
     * Creates 8 smoke sprites in the group and starts their updates. A second call replaces the
     * previous smoke arrays, so one smoke source runs at a time.
     */
    private static final void initSmoke(int granularity, int groupIndex) {
        smokeCount = 8;
        smokeSprites = new Sprite3D[smokeCount];
        for (int i = 0; i < smokeCount; i++) {
            smokeSprites[i] = new Sprite3D(true, textures[9], appearances[7]);
            // Picks one of four 64x64 cells in a 2x2 grid: cell 3 gives the crop at (64, 64).
            int cellIdx = ArrayUtil.randomInt(4);
            int cellX = cellIdx % 2 * 64;
            int cellY = cellIdx / 2 * 64;
            smokeSprites[i].setCrop(cellX, cellY, 64, 64);
            groups[groupIndex].addChild(smokeSprites[i]);
        }
        smokePositions = new float[3 * smokeCount];
        smokeOrigin = new float[]{0.0f, 0.0f, 0.0f};
        smokeVelocities = new float[3 * smokeCount];
        smokeDrift = new float[3 * smokeCount];
        for (int i = 0; i < smokeCount; i++) {
            // Only the Y entry is used as the rising speed, and resetSmokeParticle reads
            // smokeDrift[1] for every particle.
            smokeDrift[i * 3 + 0] = 0.01f;
            smokeDrift[i * 3 + 1] = 0.2f;
            smokeDrift[i * 3 + 2] = 0.01f;
            resetSmokeParticle(i);
        }
        smokeGroupIndex = groupIndex;
        // This value only needs to differ from -1 to turn smoke on.
        smokeTarget = granularity;
    }

    private static final boolean isSmokeActive() {
        if (smokeTarget != -1) {
            return true;
        }
        return false;
    }

    private static final void resetSmokeParticle(int particleIndex) {
        // col cycles -1, 0, 1, so particles spread along one diagonal: particle 2 sits at +0.4 on
        // X and Z.
        int col = particleIndex % 3 - 1;
        int base = particleIndex * 3;
        smokePositions[base + 0] = smokeOrigin[0] + 0.4f * col;
        // Start heights step down by 0.2 per index: particle 0 starts at 0 and particle 7 at -1.4.
        // Particles below 0 stay hidden, so they come out one frame after another.
        smokePositions[base + 1] = smokeOrigin[1] - 0.2f * particleIndex;
        smokePositions[base + 2] = smokeOrigin[2] + 0.4f * col;
        smokeVelocities[base + 0] = 0.0f;
        smokeVelocities[base + 1] = smokeDrift[1];
        smokeVelocities[base + 2] = 0.0f;
        // A particle starting below 0 is hidden here, and updateSmoke shows it once it reaches 0.
        if (smokePositions[base + 1] >= 0.0f) {
            smokeSprites[particleIndex].setRenderingEnable(true);
        } else {
            smokeSprites[particleIndex].setRenderingEnable(false);
        }
        smokeSprites[particleIndex].setScale(1.0f, 1.0f, 1.0f);
    }

    private static final void updateSmoke() {
        // Smoke stops moving while its group is hidden and carries on from the same state when the
        // group is shown again.
        if (smokeTarget == -1 || !groups[smokeGroupIndex].isRenderingEnabled()) {
            return;
        }
        for (int i = 0; i < smokeCount; i++) {
            int idx = i * 3;
            // Movement is per frame, not per millisecond. At 0.2 per frame a particle takes about
            // 25 frames to climb from 0 to 5.
            if (smokePositions[idx + 1] < 5.0f) {
                smokePositions[idx + 0] += smokeVelocities[idx + 0];
                smokePositions[idx + 1] += smokeVelocities[idx + 1];
                smokePositions[idx + 2] += smokeVelocities[idx + 2];
                if (smokePositions[idx + 1] >= 0.0f) {
                    if (!smokeSprites[i].isRenderingEnabled()) {
                        smokeSprites[i].setRenderingEnable(true);
                    }
                    // Growth compounds 5% per frame while visible, so after about 25 frames a
                    // particle is roughly 3.4 times its reset size.
                    smokeSprites[i].scale(1.05f, 1.05f, 1.05f);
                }
            } else {
                // At height 5 or above, the particle returns to its start height and scale, which
                // keeps the same stagger.
                resetSmokeParticle(i);
            }
            // The position is written every frame, including the frame a particle is reset.
            smokeSprites[i].setTranslation(
                smokePositions[idx + 0],
                smokePositions[idx + 1],
                smokePositions[idx + 2]);
        }
    }

}
