// Stand-in for the phone's M3G (JSR 184) implementation: translation T, orientation R (kept as a
// quaternion x, y, z, w), scale S and a general matrix M, composed as T R S M. The setters replace
// the arrays and M is only written by Loader, so a duplicate may share them.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float[] translation = {0.0f, 0.0f, 0.0f};
    float[] scale = {1.0f, 1.0f, 1.0f};
    float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
    Transform matrix = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[]{tx, ty, tz};
    }

    public void getTranslation(float[] xyz) {
        // A short array gives ArrayIndexOutOfBoundsException here, not M3G's
        // IllegalArgumentException.
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[]{sx, sy, sz};
    }

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    public void scale(float sx, float sy, float sz) {
        setScale(scale[0] * sx, scale[1] * sy, scale[2] * sz);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = rotation(angle, ax, ay, az);
    }

    // Angle in degrees, then the unit axis.
    public void getOrientation(float[] angleAxis) {
        // Unlike M3G, an array shorter than four gets no IllegalArgumentException; it fails with
        // ArrayIndexOutOfBoundsException on a store.
        float w = Math.max(-1.0f, Math.min(1.0f, orientation[3]));
        float s = (float) Math.sqrt(1.0f - w * w);
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        angleAxis[1] = (s < 1e-6f) ? 0.0f : orientation[0] / s;
        angleAxis[2] = (s < 1e-6f) ? 0.0f : orientation[1] / s;
        angleAxis[3] = (s < 1e-6f) ? 1.0f : orientation[2] / s;
    }

    // R = Q R
    public void preRotate(float angle, float ax, float ay, float az) {
        orientation = multiply(rotation(angle, ax, ay, az), orientation);
    }

    // R = R Q
    public void postRotate(float angle, float ax, float ay, float az) {
        orientation = multiply(orientation, rotation(angle, ax, ay, az));
    }

    public void getCompositeTransform(Transform transform) {
        float x = orientation[0], y = orientation[1], z = orientation[2], w = orientation[3];
        transform.setIdentity();
        transform.m[3] = translation[0];
        transform.m[7] = translation[1];
        transform.m[11] = translation[2];
        transform.postMultiply(new float[]{
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
            0, 0, 0, 1});
        transform.postMultiply(new float[]{
            scale[0], 0, 0, 0, 0, scale[1], 0, 0, 0, 0, scale[2], 0, 0, 0, 0, 1});
        transform.postMultiply(matrix);
    }

    private static float[] rotation(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle gives no rotation here, where M3G throws an exception.
        if (angle == 0.0f || length == 0.0f) return new float[]{0.0f, 0.0f, 0.0f, 1.0f};
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(half) / length;
        return new float[]{ax * s, ay * s, az * s, (float) Math.cos(half)};
    }

    private static float[] multiply(float[] a, float[] b) {
        return new float[]{
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }
}
