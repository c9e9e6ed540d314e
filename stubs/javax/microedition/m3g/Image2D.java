// Stand-in for the phone's M3G (JSR 184) implementation: an image with its format and size.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    Image image;
    int width;
    int height;

    public Image2D(int format, Object image) {
        // Null gives IllegalArgumentException here, where M3G throws NullPointerException.
        if (image == null) throw new IllegalArgumentException("no image");
        this.format = format;
        this.image = (Image) image;
        width = this.image.getWidth();
        height = this.image.getHeight();
    }
}
