// Stand-in for the phone's M3G (JSR 184) implementation: it keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {

    int userID;
    Vector tracks = new Vector();

    public final int getUserID() {
        return userID;
    }

    public final void addAnimationTrack(AnimationTrack track) {
        // Null, repeated or inapplicable tracks are all accepted here, where M3G throws.
        tracks.addElement(track);
    }

    /**
     * This object when its user id matches, else the first match among the objects it refers to.
     */
    public final Object3D find(int id) {
        if (userID == id) return this;
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D ref = (Object3D) refs.elementAt(i);
            Object3D found = (ref == null) ? null : ref.find(id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Applies every track whose controller is active at worldTime, here and in all referred
     * objects.
     */
    public final void animate(int worldTime) {
        // M3G's animate returns a validity interval; this one returns nothing.
        for (int i = 0; i < tracks.size(); i++) {
            ((AnimationTrack) tracks.elementAt(i)).apply(this, worldTime);
        }
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            if (refs.elementAt(i) != null) ((Object3D) refs.elementAt(i)).animate(worldTime);
        }
    }

    public final Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.tracks = (Vector) tracks.clone();
            copy.copyParts();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new Error(ex.toString());
        }
    }

    // Gives a copy made by duplicate its own arrays and, for a Group, copies of the children.
    void copyParts() {
    }

    // Adds the objects this one refers to.
    void references(Vector refs) {
        for (int i = 0; i < tracks.size(); i++) refs.addElement(tracks.elementAt(i));
    }

    // Sets the property that an animation track targets.
    void setAnimated(int property, float[] value) {
    }
}
