// Stand-in for the phone's M3G (JSR 184) implementation: a sprite keeps its image, appearance and
// crop rectangle, which an animation track of property 259 (CROP) can set.
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {

    Image2D image;
    Appearance appearance;
    int[] crop;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        // The scaled flag is ignored here, while M3G keeps it and draws the sprite scaled or
        // unscaled by it.
        this.image = image;
        this.appearance = appearance;
        crop = new int[]{0, 0, image.width, image.height};
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        crop = new int[]{cropX, cropY, width, height};
    }

    public int getCropX() {
        return crop[0];
    }

    public int getCropY() {
        return crop[1];
    }

    public int getCropWidth() {
        return crop[2];
    }

    public int getCropHeight() {
        return crop[3];
    }

    void setAnimated(int property, float[] value) {
        if (property == AnimationTrack.CROP) {
            setCrop(Math.round(value[0]), Math.round(value[1]), Math.round(value[2]),
                Math.round(value[3]));
        }
    }

    void references(Vector refs) {
        super.references(refs);
        refs.addElement(image);
        refs.addElement(appearance);
    }
}
