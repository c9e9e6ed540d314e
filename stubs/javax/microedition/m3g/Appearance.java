// Stand-in for the phone's M3G (JSR 184) implementation: the components a mesh or sprite is drawn
// with.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {

    int layer;
    CompositingMode compositingMode;
    Material material;
    Texture2D[] textures = new Texture2D[2];

    /**
     * Any layer is kept here, where M3G throws IllegalArgumentException outside -63 to 63.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public Material getMaterial() {
        return material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    void copyParts() {
        super.copyParts();
        textures = (Texture2D[]) textures.clone();
    }

    void references(Vector refs) {
        super.references(refs);
        refs.addElement(compositingMode);
        refs.addElement(material);
        for (int i = 0; i < textures.length; i++) refs.addElement(textures[i]);
    }
}
