// Stand-in for the phone's M3G (JSR 184) implementation: a mesh with one appearance per submesh
// and no geometry. Only Loader makes one, and it sets the appearances.
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {

    Appearance[] appearances;

    Mesh() {
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void copyParts() {
        super.copyParts();
        appearances = (Appearance[]) appearances.clone();
    }

    void references(Vector refs) {
        super.references(refs);
        for (int i = 0; i < appearances.length; i++) refs.addElement(appearances[i]);
    }
}
