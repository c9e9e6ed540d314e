// Stand-in for the phone's M3G (JSR 184) implementation: blending and alpha test settings.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;

    // REPLACE
    int blending = 68;
    float alphaThreshold;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        // Unlike M3G, a value outside 0 to 1 is kept.
        alphaThreshold = threshold;
    }
}
