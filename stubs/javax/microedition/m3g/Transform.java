// Stand-in for the phone's M3G (JSR 184) implementation: a 4 x 4 matrix, stored row by row.
package javax.microedition.m3g;

public class Transform {

    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        // A short array gives ArrayIndexOutOfBoundsException here, not M3G's
        // IllegalArgumentException.
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    // this = this * transform
    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    void postMultiply(float[] b) {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) sum += a[row * 4 + k] * b[k * 4 + col];
                m[row * 4 + col] = sum;
            }
        }
    }
}
