// Stand-in for the phone's M3G (JSR 184) implementation: a node that holds child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    Vector children = new Vector();

    public void addChild(Node child) {
        // A null child gives IllegalArgumentException here, where M3G throws NullPointerException,
        // and an ancestor of this group is not refused.
        if (child == null || child == this || child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("cannot add this node");
        }
        child.parent = this;
        children.addElement(child);
    }

    // Ignores a node that is not a child.
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    void copyParts() {
        super.copyParts();
        Vector originals = children;
        children = new Vector();
        for (int i = 0; i < originals.size(); i++) {
            addChild((Node) ((Node) originals.elementAt(i)).duplicate());
        }
    }

    void references(Vector refs) {
        super.references(refs);
        for (int i = 0; i < children.size(); i++) refs.addElement(children.elementAt(i));
    }
}
