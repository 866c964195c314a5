package parser;

/**
 * Reads big-endian unsigned values from a byte array, advancing its position.
 */
public class DataReader {
    private final byte[] data;
    private int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public long readUnsignedInt() {
        return ((long) readUnsignedByte() << 24) | (readUnsignedByte() << 16)
                | (readUnsignedByte() << 8) | readUnsignedByte();
    }
}
