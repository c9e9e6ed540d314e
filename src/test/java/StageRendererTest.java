import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The jobs of StageRenderer, run in the MIDlet that MicroEmulator starts, after pausing its loop.
public class StageRendererTest {

    private static final int gameBackground = 0xFF203050;
    private static final int background = 0xFF102030;
    private static int startPixel;
    private static Group[] startGroups;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 100 && !GameScreen.running; i++) Thread.sleep(50);
        Thread.sleep(1000);
        // pauseApp stops the game's loop, so that the tests alone drive StageRenderer.
        MIDletBridge.getMIDletAccess().pauseApp();
        startPixel = screenPixel(88, 30);
        startGroups = (Group[]) field("groups");
    }

    @Before
    public void newStage() {
        StageRenderer.release();
        StageRenderer.createScene(background, 0xFFFFFF);
        StageRenderer.initCamera();
    }

    @Test
    public void startLoadsTexturesAndAppearancesAndRendersTheStage() throws Exception {
        Image2D[] textures = (Image2D[]) field("textures");
        Appearance[] appearances = (Appearance[]) field("appearances");
        assertEquals(11, textures.length);
        for (int i = 0; i < 11; i++) assertNotNull(textures[i]);
        for (int i = 0; i < 8; i++) assertNotNull(appearances[i]);
        assertEquals(6, startGroups.length);
        for (int i = 0; i < 6; i++) assertTrue(startGroups[i].isRenderingEnabled());
        assertEquals(gameBackground, startPixel);
    }

    @Test
    public void buildGroupsGivesEachPartItsMeshAppearanceAndSprites() throws Exception {
        Appearance[] appearances = (Appearance[]) field("appearances");
        StageRenderer.buildGroups(new byte[]{3, 3, 20, 46, 47, 48, 100});
        Group[] groups = (Group[]) field("groups");
        Mesh mesh = (Mesh) groups[0].getChild(0);
        assertSame(appearances[2], mesh.getAppearance(0));
        assertSame(appearances[0], mesh.getAppearance(1));
        Mesh copy = (Mesh) groups[1].getChild(0);
        assertNotSame(mesh, copy);
        assertEquals(3, copy.getUserID());
        assertSame(appearances[2], copy.getAppearance(0));

        assertEquals(4, groups[2].getChildCount());
        int[] crop = GameConstants.spriteCrops[0];
        for (int i = 1; i < 4; i++) {
            Sprite3D billboard = (Sprite3D) groups[2].getChild(i);
            assertEquals(crop[0], billboard.getCropX());
            assertEquals(crop[1], billboard.getCropY());
            assertEquals(crop[2], billboard.getCropWidth());
            assertEquals(crop[3], billboard.getCropHeight());
        }
        assertEquals(8, groups[3].getChildCount());
        assertTrue(groups[4].getChild(0) instanceof Sprite3D);
        assertEquals(1, groups[4].getChildCount());
        assertTrue(groups[5].getChild(0) instanceof Sprite3D);
        assertSame(appearances[4], ((Mesh) groups[6].getChild(0)).getAppearance(0));
        assertEquals(0xFFFFFF, appearances[4].getMaterial().getColor(4096));
        for (int i = 0; i < 7; i++) assertFalse(groups[i].isRenderingEnabled());

        try {
            GameConstants.stageType = 5;
            GameConstants.lowQuality = true;
            StageRenderer.buildGroups(new byte[]{100, 47});
            groups = (Group[]) field("groups");
            assertEquals(0x7766BB, appearances[4].getMaterial().getColor(4096));
            assertEquals(0, groups[1].getChildCount());
        } finally {
            GameConstants.stageType = 0;
            GameConstants.lowQuality = false;
        }
    }

    @Test
    public void groupsShowHideMoveTurnAndScale() throws Exception {
        StageRenderer.buildGroups(new byte[]{1});
        Group group = ((Group[]) field("groups"))[0];
        StageRenderer.showGroup(0);
        StageRenderer.showGroup(0);
        assertSame(field("world"), group.getParent());
        assertTrue(group.isRenderingEnabled());

        StageRenderer.setGroupTranslation(0, 1.0f, 2.0f, 3.0f);
        assertVector(new float[]{1.0f, 2.0f, 3.0f}, translation(group));
        StageRenderer.setGroupRotation(0, 0.0f, 90.0f, 0.0f);
        float[] orientation = new float[4];
        group.getOrientation(orientation);
        assertVector(new float[]{90.0f, 0.0f, 1.0f, 0.0f}, orientation);

        StageRenderer.scaleGroup(0, 2.0f, 2.0f, 2.0f);
        StageRenderer.scaleGroup(0, 2.0f, 1.0f, 2.0f);
        float[] scale = new float[3];
        group.getScale(scale);
        assertVector(new float[]{4.0f, 2.0f, 4.0f}, scale);
        StageRenderer.hideGroup(0);
        group.getScale(scale);
        assertVector(new float[]{1.0f, 1.0f, 1.0f}, scale);
        assertFalse(group.isRenderingEnabled());
        StageRenderer.setGroupVisible(0, true);
        assertTrue(group.isRenderingEnabled());
    }

    @Test
    public void cameraMovesTurnsAndCarriesTheFocusedGroup() throws Exception {
        StageRenderer.buildGroups(new byte[]{1});
        Group group = ((Group[]) field("groups"))[0];
        Group cameraGroup = (Group) field("cameraGroup");
        StageRenderer.setPerspective(60.0f, 0.8f, 0.1f, 100.0f);
        StageRenderer.focusGroup(0, 2.0f);
        StageRenderer.setCameraPosition(1.0f, 2.0f, 3.0f);
        assertVector(new float[]{1.0f, 2.0f, 3.0f}, translation(cameraGroup));
        assertVector(new float[]{1.0f, 4.0f, 3.0f}, translation(group));
        assertTrue(group.isRenderingEnabled());
        StageRenderer.moveCamera(1.0f, 0.0f, -1.0f);
        assertVector(new float[]{2.0f, 2.0f, 2.0f}, translation(cameraGroup));
        assertVector(new float[]{2.0f, 4.0f, 2.0f}, translation(group));

        float[] orientation = new float[4];
        StageRenderer.setCameraYaw(30.0f);
        cameraGroup.getOrientation(orientation);
        assertVector(new float[]{30.0f, 0.0f, 1.0f, 0.0f}, orientation);
        StageRenderer.rotateCamera(10.0f, 0, 1, 0);
        cameraGroup.getOrientation(orientation);
        assertVector(new float[]{40.0f, 0.0f, 1.0f, 0.0f}, orientation);
        StageRenderer.setCameraRotation(0.0f, 0.0f, 45.0f);
        cameraGroup.getOrientation(orientation);
        assertVector(new float[]{45.0f, 0.0f, 0.0f, 1.0f}, orientation);
    }

    @Test
    public void framesBindTheTargetStepFlaresAndRaiseSmoke() throws Exception {
        StageRenderer.buildGroups(new byte[]{47, 46});
        StageRenderer.showGroup(0);
        StageRenderer.showGroup(1);
        StageRenderer.render();
        StageRenderer.endRender();
        assertNull(Graphics3D.getInstance().getTarget());
        assertEquals(background, screenPixel(88, 30));
        StageRenderer.setOffscreenEnabled(true);
        StageRenderer.render();
        StageRenderer.setOffscreenEnabled(false);
        assertNull(Graphics3D.getInstance().getTarget());
        int[] rgb = new int[1];
        ((Image) field("offscreenImage")).getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(background, rgb[0]);

        Sprite3D flare = (Sprite3D) ((Group[]) field("groups"))[0].getChild(0);
        int frame = ((int[]) field("animFrameStates"))[1];
        assertEquals(frame * 16, flare.getCropX());
        for (int i = 0; i < 4; i++) {
            Thread.sleep(80);
            long start = System.currentTimeMillis();
            StageRenderer.render();
            frame = (frame + 1) % 4;
            assertEquals(frame * 16, flare.getCropX());
            StageRenderer.render();
            if (System.currentTimeMillis() - start < 60) assertEquals(frame * 16, flare.getCropX());
        }

        // Smoke particle 0 starts at y 0 and has moved once per render so far.
        Sprite3D puff = ((Sprite3D[]) field("smokeSprites"))[0];
        float[] scale = new float[3];
        float lastY = translation(puff)[1];
        for (int i = 0; i < 30; i++) {
            StageRenderer.render();
            float y = translation(puff)[1];
            puff.getScale(scale);
            if (y < lastY) {
                assertTrue(lastY >= 4.99f);
                assertEquals(0.0f, y, 1e-4f);
                assertEquals(1.0f, scale[0], 1e-4f);
                return;
            }
            assertEquals(lastY + 0.2f, y, 1e-4f);
            assertTrue(scale[0] > 1.05f);
            lastY = y;
        }
        throw new AssertionError("smoke never reset");
    }

    @Test
    public void offscreenFadeAndShadowBlendOntoTheScreen() throws Exception {
        StageRenderer.buildGroups(new byte[]{1});
        try {
            // MicroEmulator's canvas buffer keeps no alpha, so the alpha is read from the pixels
            // that were drawn.
            StageRenderer.setOffscreenEnabled(true);
            StageRenderer.setFadeLevel(20);
            GameScreen.graphics.setColor(0xFFFFFF);
            GameScreen.graphics.fillRect(0, 0, 176, 220);
            StageRenderer.render();
            assertEquals((40 << 24) | (background & 0xFFFFFF), ((int[]) field("offscreenPixels"))[0]);
            assertEquals(background, screenPixel(88, 30));

            StageRenderer.setOffscreenEnabled(false);
            StageRenderer.setShadowEnabled(true);
            StageRenderer.render();
            assertEquals((40 << 24) | 0x500000, ((int[]) field("shadowPixels"))[0]);
            assertEquals(0xFF500000, screenPixel(88, 30));
            StageRenderer.setFadeLevel(0);
            StageRenderer.render();
            assertEquals((60 << 24) | 0x500000, ((int[]) field("shadowPixels"))[0]);
        } finally {
            StageRenderer.setOffscreenEnabled(false);
            StageRenderer.setShadowEnabled(false);
            StageRenderer.setFadeLevel(0);
        }
    }

    @Test
    public void messageScrollsInBouncesPausesAndHides() throws Exception {
        StageRenderer.buildGroups(new byte[]{1});
        StageRenderer.showMessage(1, 2);
        assertEquals(11, ((short[]) field("messageGlyphs")).length);
        assertEquals(10, ((Integer) field("messageSpacing")).intValue());

        StageRenderer.showMessage(0, -1);
        StringBuffer steps = new StringBuffer("10");
        long zeroTime = 0;
        for (int i = 0; i < 400 && StageRenderer.messageVisible; i++) {
            StageRenderer.render();
            if (i == 0) assertEquals(0xFFFFFFFF, screenPixel(1, GameConstants.canvasHeight / 2 + 1));
            int y = ((Integer) field("messageSpacing")).intValue();
            if (!steps.toString().endsWith("," + y)) steps.append(",").append(y);
            if (y == 0 && zeroTime == 0) zeroTime = System.currentTimeMillis();
            Thread.sleep(5);
        }
        assertEquals("10,7,4,1,-2,-1,0", steps.toString());
        assertFalse(StageRenderer.messageVisible);
        assertTrue(System.currentTimeMillis() - zeroTime >= 450);
    }

    @Test
    public void spritesAreBuiltPlacedAndPutAtADialogPart() throws Exception {
        StageRenderer.createSprites();
        Sprite3D[] sprites = (Sprite3D[]) field("sprites");
        assertEquals(3, sprites.length);
        assertNotSame(sprites[1], sprites[2]);
        assertEquals(sprites[1].getCropWidth(), sprites[2].getCropWidth());
        assertSame(field("world"), sprites[2].getParent());
        assertFalse(sprites[2].isRenderingEnabled());

        StageRenderer.setSpritePosition(0, new float[]{1.0f, 2.0f, 3.0f});
        assertVector(new float[]{1.0f, 2.0f, 3.0f}, translation(sprites[0]));
        StageRenderer.setSpriteVisible(0, true);
        assertTrue(sprites[0].isRenderingEnabled());
        StageRenderer.setSpriteScale(0, 2.0f, 3.0f, 4.0f);
        float[] scale = new float[3];
        sprites[0].getScale(scale);
        assertVector(new float[]{2.0f, 3.0f, 4.0f}, scale);

        StageRenderer.loadDialog();
        StageRenderer.updateDialog(0);
        StageRenderer.setDialogTranslation(0.0f, 0.0f, -5.0f);
        StageRenderer.positionSpriteAtPart(true, 1);
        assertVector(new float[]{-1.5f, 1.0f, -4.5f}, translation(sprites[1]));
        assertTrue(sprites[1].isRenderingEnabled());
    }

    @Test
    public void dialogShowsEachEmotionAndPlacesItsLight() throws Exception {
        StageRenderer.loadDialog();
        Mesh[] meshes = (Mesh[]) field("dialogMeshes");
        Group dialogGroup = (Group) field("dialogGroup");
        StageRenderer.updateDialog(0);
        assertSame(field("world"), dialogGroup.getParent());
        assertTrue(meshes[0].isRenderingEnabled());
        assertFalse(meshes[12].isRenderingEnabled());
        assertNull(meshes[0].getAppearance(0).getTexture(0));
        assertSame(((Appearance[]) field("appearances"))[0], meshes[17].getAppearance(0));

        StageRenderer.updateDialog(1);
        assertTrue(meshes[12].isRenderingEnabled());
        Object portrait = meshes[0].getAppearance(0).getTexture(0);
        assertNotNull(portrait);
        assertSame(portrait, meshes[11].getAppearance(0).getTexture(0));
        StageRenderer.updateDialog(4);
        assertFalse(meshes[12].isRenderingEnabled());
        assertTrue(meshes[16].isRenderingEnabled());
        assertSame(portrait, meshes[0].getAppearance(0).getTexture(0));

        StageRenderer.setDialogPartVisible(17, false);
        assertFalse(meshes[16].isRenderingEnabled());
        StageRenderer.setDialogPartVisible(99, false);
        StageRenderer.setDialogVisible(true);
        assertTrue(dialogGroup.isRenderingEnabled());
        StageRenderer.animateDialog(100);

        // The light stands at (1, 2, 3) in /c1; a yaw of 90 turns it to (3, 2, -1).
        StageRenderer.setDialogTranslation(1.0f, 0.0f, 0.0f);
        StageRenderer.setDialogYaw(90.0f);
        assertVector(new float[]{4.0f, 2.0f, -1.0f}, StageRenderer.getLightPosition());
    }

    @Test
    public void pairsRideWithTheCameraAndKeepTheirSavedTransform() throws Exception {
        StageRenderer.loadPairs("/b1", new int[]{2, 49, 50, 60, 51, 45, 61});
        Mesh[] meshes = (Mesh[]) field("pairMeshes");
        Light[] lights = (Light[]) field("pairLights");
        StageRenderer.updatePairs();
        Group cameraGroup = (Group) field("cameraGroup");
        for (int i = 0; i < 4; i++) assertSame(cameraGroup, meshes[i].getParent());
        assertSame(cameraGroup, lights[1].getParent());
        assertEquals(45, meshes[3].getUserID());
        assertNotNull(meshes[0].getAppearance(0).getTexture(0));

        StageRenderer.savePairTransform(0);
        assertTrue(meshes[0].isRenderingEnabled());
        StageRenderer.translatePair(0, 1.0f, 2.0f);
        assertVector(new float[]{0.0f, 1.0f, 2.0f}, translation(meshes[0]));
        StageRenderer.restorePairTranslation(0);
        assertVector(new float[]{0.0f, 0.0f, 0.0f}, translation(meshes[0]));
        StageRenderer.rotatePair(0, 0.0f, 90.0f);
        float[] orientation = new float[4];
        meshes[0].getOrientation(orientation);
        assertVector(new float[]{90.0f, 0.0f, 1.0f, 0.0f}, orientation);
        StageRenderer.translatePair(0, 0.0f, 5.0f);
        StageRenderer.animatePair(0, 100);
        StageRenderer.rotatePair(0, 0.0f, 30.0f);
        StageRenderer.translatePair(0, 0.0f, 1.0f);
        StageRenderer.restorePairOrientation(0);
        StageRenderer.restorePairTranslation(0);
        meshes[0].getOrientation(orientation);
        assertEquals(90.0f, orientation[0], 1e-3f);
        assertVector(new float[]{0.0f, 0.0f, 5.0f}, translation(meshes[0]));

        StageRenderer.setPairEnabled(1, true);
        assertTrue(meshes[3].isRenderingEnabled());
        assertTrue(lights[1].isRenderingEnabled());
        assertFalse(meshes[2].isRenderingEnabled());
        assertFalse(lights[0].isRenderingEnabled());
        StageRenderer.setPairEnabled(1, false);
        assertFalse(meshes[3].isRenderingEnabled());
        assertFalse(lights[1].isRenderingEnabled());
    }

    @Test
    public void releaseKeepsTexturesAndANewStageBuildsAndRenders() throws Exception {
        Object textures = field("textures");
        StageRenderer.buildGroups(new byte[]{1, 47});
        StageRenderer.release();
        assertNull(field("groups"));
        assertNull(field("world"));
        StageRenderer.createScene(0x405060, 0xFFFFFF);
        StageRenderer.initCamera();
        StageRenderer.buildGroups(new byte[]{2, 101});
        StageRenderer.showGroup(1);
        StageRenderer.render();
        assertSame(textures, field("textures"));
        assertEquals(101, ((Mesh) ((Group[]) field("groups"))[1].getChild(0)).getUserID());
        assertEquals(0xFF405060, screenPixel(88, 30));
    }

    // --- Rules the jobs rest on ---

    @Test
    public void buildGroupsLoadsPartsOfInterleavedFiles() throws Exception {
        byte[] parts = {1, 100, 2, 101, 36};
        StageRenderer.buildGroups(parts);
        Group[] groups = (Group[]) field("groups");
        for (int i = 0; i < parts.length; i++) {
            assertEquals(parts[i], ((Mesh) groups[i].getChild(0)).getUserID());
        }
    }

    @Test
    public void modelsAndTexturesStopAtWhatIsMissing() throws Exception {
        Method loadWorld = StageRenderer.class.getDeclaredMethod("loadWorld", String.class);
        loadWorld.setAccessible(true);
        assertTrue(loadWorld.invoke(null, "/b2") instanceof World);
        assertNull(loadWorld.invoke(null, "/missing"));
        assertNull(loadWorld.invoke(null, "/tex01"));

        // The test resources hold a /tex13 after the gap at /tex12.
        StageRenderer.initialize();
        assertEquals(11, ((Image2D[]) field("textures")).length);
    }

    private static Object field(String name) throws Exception {
        Field field = StageRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // A pixel of the canvas buffer that GameScreen.graphics draws on.
    private static int screenPixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        int[] rgb = new int[1];
        ((Image) buffer.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private static float[] translation(Node node) {
        float[] xyz = new float[3];
        node.getTranslation(xyz);
        return xyz;
    }

    private static void assertVector(float[] expected, float[] actual) {
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], actual[i], 1e-3f);
    }
}
