// Stand-in for the phone's M3G (JSR 184) implementation: an image and its filtering, sampled by
// no renderer.
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    Image2D image;
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;

    int levelFilter = FILTER_BASE_LEVEL;
    // FILTER_NEAREST
    int imageFilter = 210;

    public Texture2D(Image2D image) {
        if (image == null) throw new NullPointerException("no image");
        // Unlike M3G, sides that are not powers of two are accepted.
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    void references(Vector refs) {
        super.references(refs);
        refs.addElement(image);
    }
}
