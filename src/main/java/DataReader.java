import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// The bytes of one data resource, read front to back.
public class DataReader {

    /**
     * The whole resource, held in memory once the constructor returns.
     */
    private byte[] data;
    private int pos;

    /**
     * Reads the stream to its end in 512-byte chunks, then closes it.
     */
    public DataReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        data = out.toByteArray();
    }

    // One signed byte.
    public byte readByte() {
        // There is no end check: reading past length() throws ArrayIndexOutOfBoundsException, so
        // callers compare position() with length() first.
        return data[pos++];
    }

    // Four bytes, big-endian.
    public int readValue() {
        // Java evaluates the operands left to right, so the first byte becomes the top one. For
        // example, bytes 00 00 01 2C give 300.
        return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
    }

    // One unsigned byte, 0..255.
    public int readCount() {
        return readByte() & 0xff;
    }

    public int position() {
        return pos;
    }

    public int length() {
        return data.length;
    }
}
