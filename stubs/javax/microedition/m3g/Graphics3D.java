// Stand-in for the phone's M3G (JSR 184) implementation: binds an lcdui Graphics and clears it to
// the background colour. render draws no geometry; that is the plain part of this stand-in.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) throw new IllegalStateException("a target is already bound");
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public Object getTarget() {
        return target;
    }

    // Black when background is null.
    public void clear(Background background) {
        // With no bound target this gives NullPointerException, where M3G throws
        // IllegalStateException.
        target.setColor(background == null ? 0 : background.color & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
            target.getClipHeight());
    }

    /**
     * A null world, unbound target or missing camera throws nothing here, unlike M3G.
     */
    public void render(World world) {
    }

    // Lights are kept only for immediate mode, which the game does not use.
    public void resetLights() {
    }
}
