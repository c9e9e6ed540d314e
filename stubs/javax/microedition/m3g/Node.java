// Stand-in for the phone's M3G (JSR 184) implementation: a node of the scene graph.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * Maps this node's coordinates into target's: the product of the composites from target's
     * child down to this node. Only toward an ancestor, the one way the game asks; false
     * otherwise.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        Transform result = new Transform();
        Transform composite = new Transform();
        // A null target ends the walk at the root and returns true here, where M3G throws
        // NullPointerException.
        for (Node node = this; node != target; node = node.parent) {
            if (node == null) return false;
            node.getCompositeTransform(composite);
            composite.postMultiply(result);
            result.set(composite);
        }
        transform.set(result);
        return true;
    }

    void copyParts() {
        super.copyParts();
        parent = null;
    }
}
