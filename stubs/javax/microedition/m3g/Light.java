// Stand-in for the phone's M3G (JSR 184) implementation: keeps a light's values, lights nothing.
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128;

    int color = 0xFFFFFF;
    float intensity = 1.0f;
    // OMNI
    int mode = 130;

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Unlike M3G, an unknown mode is stored without IllegalArgumentException.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
