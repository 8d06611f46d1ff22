import java.io.ByteArrayOutputStream;

public final class PacketWriter
{
    private ByteArrayOutputStream output;
    
    public PacketWriter() {
        this.output = new ByteArrayOutputStream();
    }
    
    public final void reset() {
        this.output.reset();
    }
    
    public final byte[] toByteArray() {
        return this.output.toByteArray();
    }
    
    // Starts a new packet: clears the buffer and writes a 16-bit little-endian value.
    public final void writeIntValue(final int n) {
        this.output.reset();
        this.output.write((byte)(n >>> 0 & 0xFF));
        this.output.write((byte)(n >>> 8 & 0xFF));
    }
    
    public final void writeByteValue(final byte b) {
        this.output.write(b);
    }
    
    public final void writeShortValue(final short n) {
        this.output.write((byte)(n >>> 0 & 0xFF));
        this.output.write((byte)(n >>> 8 & 0xFF));
    }
    
    public final void writeLongValue(final long n) {
        this.output.write((byte)(n >>> 0 & 0xFFL));
        this.output.write((byte)(n >>> 8 & 0xFFL));
        this.output.write((byte)(n >>> 16 & 0xFFL));
        this.output.write((byte)(n >>> 24 & 0xFFL));
        this.output.write((byte)(n >>> 32 & 0xFFL));
        this.output.write((byte)(n >>> 40 & 0xFFL));
        this.output.write((byte)(n >>> 48 & 0xFFL));
        this.output.write((byte)(n >>> 56 & 0xFFL));
    }
    
    public final void writeStringValue(final String s, final int n) {
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < n; ++i) {
            if (i < bytes.length) {
                this.output.write(bytes[i]);
            }
            else {
                this.output.write(0);
            }
        }
    }
    
    public final void writeBytes(final byte[] array) {
        this.output.write(array, 0, array.length);
    }
    
    public final void writeBytesRange(final byte[] array, final int n, final int n2) {
        this.output.write(array, n, n2);
    }
}
