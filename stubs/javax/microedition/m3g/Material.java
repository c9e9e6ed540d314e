// Stand-in for the phone's M3G (JSR 184) implementation: the four colours of a material.
package javax.microedition.m3g;

public class Material extends Object3D {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    // The colours of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR, in that order.
    int[] colors = {0x00333333, 0xFFCCCCCC, 0x00000000, 0x00000000};

    // target may combine several of the four bits.
    public void setColor(int target, int argb) {
        // Unlike M3G, a zero target or other bits give no IllegalArgumentException; they are
        // ignored.
        for (int i = 0; i < 4; i++) {
            if ((target & (AMBIENT << i)) != 0) colors[i] = argb;
        }
    }

    public int getColor(int target) {
        for (int i = 0; i < 4; i++) {
            if (target == (AMBIENT << i)) return colors[i];
        }
        throw new IllegalArgumentException("not one colour target");
    }

    void copyParts() {
        super.copyParts();
        colors = (int[]) colors.clone();
    }
}
