// Stand-in for the phone's M3G (JSR 184) implementation: an image and its filtering, sampled by
// no renderer.
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    Image2D image;
    // BASE_LEVEL 208, LINEAR 209, NEAREST 210
    int levelFilter = 208;
    int imageFilter = 210;

    public Texture2D(Image2D image) {
        if (image == null) throw new NullPointerException("no image");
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
