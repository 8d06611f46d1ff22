import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The ranking packets' little-endian layout, as PacketWriter writes it and ByteReader reads it. */
public class PacketTest {

    @Test
    public void writerStartsEachPacketWithLittleEndianShortAndPadsStrings() {
        PacketWriter w = new PacketWriter();
        w.writeByteValue((byte) 9);
        w.startPacket(0x0102);
        w.writeShortValue((short) 0x0304);
        w.writeStringValue("AB", 4);
        w.writeStringValue("ABCDEF", 3);
        assertArrayEquals(new byte[] {2, 1, 4, 3, 'A', 'B', 0, 0, 'A', 'B', 'C'}, w.toByteArray());
    }

    @Test
    public void readerReadsWhatWriterWrote() {
        PacketWriter w = new PacketWriter();
        w.startPacket(0xBEEF);
        w.writeLongValue(-2L);
        w.writeLongValue(0x1122334455667788L);
        w.writeStringValue("name", 8);
        ByteReader r = new ByteReader(w.toByteArray());
        assertEquals((short) 0xBEEF, r.readShort(0));
        assertEquals(-2L, r.readLong(2));
        assertEquals(-1, r.readInt(6));
        assertEquals(0x55667788, r.readInt(10));
        assertEquals(0x1122334455667788L, r.readLong(10));
        assertEquals("name", r.readString(18, 8));
    }

    @Test(expected = NullPointerException.class)
    public void readerStringOutOfRangeThrows() {
        new ByteReader(new byte[4]).readString(2, 8);
    }
}
