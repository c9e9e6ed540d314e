// Stand-in for the phone's M3G (JSR 184) implementation: decides when its tracks apply. Speed 1
// and zero reference times, which the game never changes, make sequence time the world time.
package javax.microedition.m3g;

public class AnimationController extends Object3D {

    private int activeStart;
    private int activeEnd;

    // Active when start <= t < end; always when start equals end.
    public void setActiveInterval(int start, int end) {
        if (start > end) throw new IllegalArgumentException("start after end");
        activeStart = start;
        activeEnd = end;
    }

    boolean isActive(int worldTime) {
        return activeStart == activeEnd || (activeStart <= worldTime && worldTime < activeEnd);
    }
}
