// Stand-in for the phone's M3G (JSR 184) implementation: keeps its projection, renders nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    float[] perspective;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // Unlike M3G, a zero or negative aspect ratio is accepted.
        perspective = new float[]{fovy, aspectRatio, near, far};
    }
}
