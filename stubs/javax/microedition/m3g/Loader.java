// Stand-in for the phone's M3G (JSR 184) implementation: reads an M3G file's scene-graph objects
// (World, Group, Mesh, Light, Appearance, Material, CompositingMode) and skips every other type,
// leaving null at its index.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Loader {

    private static final byte[] identifier = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34,
        (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    // Objects count from 1 in file order; index 0 is null.
    private final Vector objects = new Vector();
    private final Hashtable referenced = new Hashtable();
    private byte[] buffer;
    private int position;

    /**
     * Returns the root-level objects, those nothing else in the file refers to.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        for (int i = 0; i < identifier.length; i++) {
            if (offset + i >= data.length || data[offset + i] != identifier[i]) {
                throw new IOException("not an M3G file");
            }
        }
        Loader loader = new Loader();
        loader.objects.addElement(null);
        int start = offset + identifier.length;
        while (start < data.length) {
            start = loader.readSection(data, start);
        }
        Vector roots = new Vector();
        for (int i = 1; i < loader.objects.size(); i++) {
            Object object = loader.objects.elementAt(i);
            if (object != null && !loader.referenced.containsKey(object)) roots.addElement(object);
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    // Returns where the next section starts.
    private int readSection(byte[] data, int start) throws IOException {
        buffer = data;
        position = start;
        int compression = readByte();
        int totalLength = readInt();
        int objectsLength = readInt();
        if (totalLength < 13 || start + totalLength > data.length) {
            throw new IOException("section runs past the end");
        }
        Adler32 checksum = new Adler32();
        checksum.update(data, start, totalLength - 4);
        position = start + totalLength - 4;
        if ((int) checksum.getValue() != readInt()) throw new IOException("bad section checksum");

        byte[] body = new byte[objectsLength];
        if (compression == 0) {
            System.arraycopy(data, start + 9, body, 0, objectsLength);
        } else if (compression == 1) {
            Inflater inflater = new Inflater();
            inflater.setInput(data, start + 9, totalLength - 13);
            try {
                inflater.inflate(body);
            } catch (DataFormatException ex) {
                throw new IOException(ex.toString());
            }
        } else {
            throw new IOException("unknown compression " + compression);
        }
        buffer = body;
        position = 0;
        while (position < body.length) {
            int type = readByte();
            int end = readInt() + position;
            objects.addElement(readObject(type));
            position = end;
        }
        return start + totalLength;
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
            case 3: {
                Appearance appearance = new Appearance();
                readObject3D(appearance);
                appearance.layer = (byte) readByte();
                appearance.compositingMode = (CompositingMode) readReference();
                readReference(); // fog
                readReference(); // polygon mode
                appearance.material = (Material) readReference();
                int count = readInt();
                for (int i = 0; i < count; i++) {
                    // Texture2D objects are skipped, so every slot loads as null here, where M3G
                    // builds the texture.
                    Texture2D texture = (Texture2D) readReference();
                    if (i < appearance.textures.length) appearance.textures[i] = texture;
                }
                return appearance;
            }
            case 6: {
                CompositingMode mode = new CompositingMode();
                readObject3D(mode);
                position += 4; // depth test, depth write, colour write, alpha write
                mode.blending = readByte();
                mode.alphaThreshold = readByte() / 255.0f;
                return mode;
            }
            case 9: {
                Group group = new Group();
                readGroup(group);
                return group;
            }
            case 12: {
                Light light = new Light();
                readNode(light);
                // Attenuation is skipped, and the spot angle and exponent after intensity are
                // never read, unlike M3G.
                position += 12; // attenuation
                light.color = readColor(3);
                light.mode = readByte();
                light.intensity = readFloat();
                return light;
            }
            case 13: {
                Material material = new Material();
                readObject3D(material);
                material.colors[0] = readColor(3);
                material.colors[1] = readColor(4);
                material.colors[2] = readColor(3);
                material.colors[3] = readColor(3);
                // Shininess and vertex colour tracking, which follow, are not read here, though
                // M3G keeps them.
                return material;
            }
            case 14: {
                Mesh mesh = new Mesh();
                readNode(mesh);
                // The vertex buffer and index buffers are not kept, so a loaded mesh has no
                // geometry, unlike M3G.
                readReference(); // vertex buffer
                mesh.appearances = new Appearance[readInt()];
                for (int i = 0; i < mesh.appearances.length; i++) {
                    readReference(); // index buffer
                    mesh.appearances[i] = (Appearance) readReference();
                }
                return mesh;
            }
            case 22: {
                World world = new World();
                readGroup(world);
                // Camera and Background objects are skipped, so both fields always load as null,
                // unlike M3G.
                world.activeCamera = (Camera) readReference();
                world.background = (Background) readReference();
                return world;
            }
        }
        return null;
    }

    private void readObject3D(Object3D object) throws IOException {
        object.userID = readInt();
        int trackCount = readInt();
        for (int i = 0; i < trackCount; i++) {
            Object3D track = readReference();
            // AnimationTrack objects are skipped, so no track is ever attached here, unlike M3G.
            if (track != null) object.addAnimationTrack((AnimationTrack) track);
        }
        int parameterCount = readInt();
        for (int i = 0; i < parameterCount; i++) {
            // User parameters are dropped here, where M3G keeps them in a Hashtable as the user
            // object.
            readInt(); // parameter id
            position += readInt();
        }
    }

    private void readNode(Node node) throws IOException {
        readObject3D(node);
        if (readByte() != 0) {
            node.setTranslation(readFloat(), readFloat(), readFloat());
            node.setScale(readFloat(), readFloat(), readFloat());
            node.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
        }
        if (readByte() != 0) {
            for (int i = 0; i < 16; i++) node.matrix.m[i] = readFloat();
        }
        node.renderingEnabled = readByte() != 0;
        // Picking, alpha factor and scope are skipped rather than stored as M3G does.
        position += 6; // picking, alpha factor, scope
        if (readByte() != 0) {
            position += 2; // z and y alignment targets
            readReference();
            readReference();
        }
    }

    private void readGroup(Group group) throws IOException {
        readNode(group);
        int count = readInt();
        for (int i = 0; i < count; i++) {
            // A child of a skipped type is left out.
            Node child = (Node) readReference();
            if (child != null) group.addChild(child);
        }
    }

    private Object3D readReference() throws IOException {
        int index = readInt();
        if (index == 0) return null;
        if (index >= objects.size()) throw new IOException("reference to a later object");
        Object3D object = (Object3D) objects.elementAt(index);
        if (object != null) referenced.put(object, object);
        return object;
    }

    // RGB gets alpha 0; RGBA stores alpha last and returns ARGB.
    private int readColor(int bytes) throws IOException {
        int rgb = (readByte() << 16) | (readByte() << 8) | readByte();
        return (bytes == 4) ? (readByte() << 24) | rgb : rgb;
    }

    private float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    private int readInt() throws IOException {
        return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
    }

    private int readByte() throws IOException {
        if (position >= buffer.length) throw new IOException("data ends early");
        return buffer[position++] & 0xFF;
    }
}
