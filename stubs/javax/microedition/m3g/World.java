// Stand-in for the phone's M3G (JSR 184) implementation: the root group of a scene.
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {

    Background background;
    Camera activeCamera;

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        // Null is accepted here; M3G throws NullPointerException.
        activeCamera = camera;
    }

    void references(Vector refs) {
        super.references(refs);
        refs.addElement(activeCamera);
        refs.addElement(background);
    }
}
