// Stand-in for the phone's M3G (JSR 184) implementation: the colour Graphics3D.clear fills with.
package javax.microedition.m3g;

public class Background extends Object3D {

    int color = 0x00000000;

    public void setColor(int argb) {
        color = argb;
    }
}
