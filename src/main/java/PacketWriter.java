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
    public final void startPacket(final int code) {
        this.output.reset();
        this.output.write(code >>> 0 & 0xFF);
        this.output.write(code >>> 8 & 0xFF);
    }
    
    public final void writeByteValue(final byte b) {
        this.output.write(b);
    }
    
    public final void writeShortValue(final short value) {
        this.output.write(value >>> 0 & 0xFF);
        this.output.write(value >>> 8 & 0xFF);
    }
    
    public final void writeLongValue(final long value) {
        this.output.write((byte)(value >>> 0 & 0xFFL));
        this.output.write((byte)(value >>> 8 & 0xFFL));
        this.output.write((byte)(value >>> 16 & 0xFFL));
        this.output.write((byte)(value >>> 24 & 0xFFL));
        this.output.write((byte)(value >>> 32 & 0xFFL));
        this.output.write((byte)(value >>> 40 & 0xFFL));
        this.output.write((byte)(value >>> 48 & 0xFFL));
        this.output.write((byte)(value >>> 56 & 0xFFL));
    }
    
    public final void writeStringValue(final String text, final int length) {
        final byte[] bytes = text.getBytes();
        for (int i = 0; i < length; ++i) {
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
    
    public final void writeBytesRange(final byte[] array, final int offset, final int length) {
        this.output.write(array, offset, length);
    }
}
