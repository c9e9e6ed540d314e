// Stand-in for the phone's M3G (JSR 184) implementation: ties a keyframe sequence to the property
// it animates.
package javax.microedition.m3g;

import java.util.Vector;

public class AnimationTrack extends Object3D {

    public static final int CROP = 259;

    private KeyframeSequence sequence;
    private int property;
    private AnimationController controller;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    void apply(Object3D target, int worldTime) {
        if (controller != null && controller.isActive(worldTime)) {
            target.setAnimated(property, sequence.sample(worldTime));
        }
    }

    void references(Vector refs) {
        super.references(refs);
        refs.addElement(sequence);
        refs.addElement(controller);
    }
}
