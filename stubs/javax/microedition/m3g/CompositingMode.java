// Stand-in for the phone's M3G (JSR 184) implementation: blending and alpha test settings.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    // ALPHA 64, ALPHA_ADD 65, MODULATE 66, MODULATE_X2 67, REPLACE 68
    int blending = 68;
    float alphaThreshold;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }
}
