import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads one resource at a time: open loads it whole, so size() is exact, then read copies it out.
public final class ResourceReader {

    private static byte[] data;

    public static final void open(String path) throws IOException {
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        if (in == null) throw new IOException("missing resource " + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        data = out.toByteArray();
    }

    public static final int size() {
        return data.length;
    }

    // Copies as much of the open resource as fits and returns that count.
    public static final int read(byte[] buffer) {
        int count = Math.min(buffer.length, data.length);
        System.arraycopy(data, 0, buffer, 0, count);
        return count;
    }

    public static final void close() {
        data = null;
    }

    public static final boolean exists(String path) {
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        if (in == null) return false;
        try {
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
