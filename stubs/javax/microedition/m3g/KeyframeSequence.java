// Stand-in for the phone's M3G (JSR 184) implementation: keyframes sampled with LINEAR or STEP
// interpolation, once (CONSTANT) or looped (LOOP).
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    public static final int LINEAR = 176;
    public static final int STEP = 180;
    public static final int LOOP = 193;

    private int interpolation;
    private int[] times;
    private float[][] values;
    private int duration;
    private int first;
    private int last;
    // CONSTANT
    private int repeatMode = 192;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        last = numKeyframes - 1;
    }

    public void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, values[index].length);
    }

    public void setDuration(int duration) {
        if (duration <= 0) throw new IllegalArgumentException("duration must be positive");
        this.duration = duration;
    }

    /**
     * Neither index is checked here, and first above last is not wrapped as M3G does.
     */
    public void setValidRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    // Before the first keyframe its value, after the last the last value.
    float[] sample(int time) {
        if (repeatMode == LOOP) {
            time %= duration;
            if (time < 0) time += duration;
        }
        if (time <= times[first]) return values[first];
        if (time >= times[last]) return values[last];
        int i = first;
        while (times[i + 1] <= time) i++;
        // Any other interpolation is sampled linearly here, where M3G has spline and quaternion
        // modes.
        if (interpolation == STEP) return values[i];
        float s = (time - times[i]) / (float) (times[i + 1] - times[i]);
        float[] value = new float[values[i].length];
        for (int k = 0; k < value.length; k++) {
            value[k] = values[i][k] + s * (values[i + 1][k] - values[i][k]);
        }
        return value;
    }
}
