// Stand-in for the phone's M3G (JSR 184) implementation: keeps a light's values, lights nothing.
package javax.microedition.m3g;

public class Light extends Node {

    int color = 0xFFFFFF;
    float intensity = 1.0f;
    int mode = 130;

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    // AMBIENT 128, DIRECTIONAL 129, OMNI 130, SPOT 131
    public void setMode(int mode) {
        this.mode = mode;
    }
}
