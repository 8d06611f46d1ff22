import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class NetworkClient
{
    private static SocketConnection socket;
    private static DataInputStream inputStream;
    private static DataOutputStream outputStream;
    private static PacketWriter packetWriter;
    private static ByteReader packetReader;
    private static byte[] packetBytes;
    private static byte valueCount;
    private static byte itemCounter;
    private static byte slotCounter;
    private static byte valuesPerRecord;
    private static byte[] slotBuffer;
    private static int replyCode;
    private static int replyStatus;
    
    static {
        NetworkClient.socket = null;
        NetworkClient.packetBytes = null;
        NetworkClient.slotBuffer = new byte[10];
    }
    
    public final int connect(final String playerName, final int n, final String version, final String host, final int port) {
        int result = 0;
        try {
            if (NetworkClient.socket == null) {
                NetworkClient.socket = (SocketConnection)Connector.open("socket://" + host + ":" + port);
                NetworkClient.inputStream = new DataInputStream(NetworkClient.socket.openInputStream());
                NetworkClient.outputStream = new DataOutputStream(NetworkClient.socket.openOutputStream());
            }
            (NetworkClient.packetWriter = new PacketWriter()).startPacket(256);
            NetworkClient.packetWriter.writeStringValue(playerName, 12);
            NetworkClient.packetWriter.writeShortValue((short)n);
            NetworkClient.packetWriter.writeStringValue(version, 4);
            flushPacket();
            if (readPacket() && NetworkClient.replyCode == 257 && NetworkClient.replyStatus == 1) {
                NetworkClient.valueCount = 0;
                NetworkClient.itemCounter = 0;
                NetworkClient.slotCounter = 0;
                NetworkClient.valuesPerRecord = 0;
                result = 1;
            }
        }
        catch (SecurityException ex) {
            result = 2;
            disconnectQuietly();
        }
        catch (Exception ex2) {
            disconnectQuietly();
        }
        return result;
    }
    
    public final boolean closeConnection() {
        return disconnectQuietly();
    }
    
    public final boolean sendValues(final String s, final int n, final int n2) {
        boolean succeeded = false;
        NetworkClient.packetBytes = NetworkClient.packetWriter.toByteArray();
        NetworkClient.packetWriter.startPacket(258);
        NetworkClient.packetWriter.writeStringValue(s, 30);
        NetworkClient.packetWriter.writeByteValue((byte)n);
        NetworkClient.packetWriter.writeByteValue((byte)n2);
        NetworkClient.packetWriter.writeByteValue(NetworkClient.valueCount);
        NetworkClient.packetWriter.writeBytes(NetworkClient.packetBytes);
        NetworkClient.packetBytes = null;
        flushPacket();
        if (readPacket() && NetworkClient.replyCode == 259 && NetworkClient.replyStatus == 1) {
            NetworkClient.valueCount = 0;
            succeeded = true;
        }
        return succeeded;
    }
    
    public final NetworkClient writeLong(final int slot, final long value) {
        if (slot < 10) {
            NetworkClient.packetWriter.writeByteValue((byte)slot);
            NetworkClient.packetWriter.writeLongValue(value);
            ++NetworkClient.valueCount;
        }
        return this;
    }
    
    public final boolean requestRanking(final int n, final int n2, final int n3, final int n4) {
        boolean succeeded = false;
        NetworkClient.packetBytes = NetworkClient.packetWriter.toByteArray();
        NetworkClient.packetWriter.startPacket(272);
        NetworkClient.packetWriter.writeByteValue(NetworkClient.itemCounter);
        NetworkClient.packetWriter.writeBytes(NetworkClient.packetBytes);
        NetworkClient.packetBytes = null;
        NetworkClient.packetWriter.writeByteValue(NetworkClient.slotCounter);
        NetworkClient.packetWriter.writeBytesRange(NetworkClient.slotBuffer, 0, NetworkClient.slotCounter);
        NetworkClient.packetWriter.writeByteValue((byte)n);
        NetworkClient.packetWriter.writeByteValue((byte)n2);
        NetworkClient.packetWriter.writeByteValue((byte)n3);
        NetworkClient.packetWriter.writeByteValue((byte)n4);
        flushPacket();
        if (readPacket() && NetworkClient.replyCode == 273 && NetworkClient.replyStatus == 1) {
            NetworkClient.valuesPerRecord = NetworkClient.slotCounter;
            NetworkClient.itemCounter = 0;
            NetworkClient.slotCounter = 0;
            succeeded = true;
        }
        return succeeded;
    }
    
    public final boolean sendName(final byte b, final String playerName) {
        boolean succeeded = false;
        NetworkClient.packetBytes = NetworkClient.packetWriter.toByteArray();
        NetworkClient.packetWriter.startPacket(336);
        NetworkClient.packetWriter.writeByteValue(b);
        NetworkClient.packetWriter.writeStringValue(playerName, 12);
        NetworkClient.packetWriter.writeBytes(NetworkClient.packetBytes);
        NetworkClient.packetBytes = null;
        flushPacket();
        if (readPacket() && NetworkClient.replyCode == 337 && NetworkClient.replyStatus == 1) {
            succeeded = true;
        }
        return succeeded;
    }
    
    public static byte readResultByte() {
        return NetworkClient.packetReader.readByte(5);
    }
    
    public final NetworkClient writeItem(final int n, final int n2) {
        if (n < 10 && (n2 == 0 || n2 == 1)) {
            NetworkClient.packetWriter.writeByteValue((byte)n);
            NetworkClient.packetWriter.writeByteValue((byte)n2);
            ++NetworkClient.itemCounter;
        }
        return this;
    }
    
    public final NetworkClient writeSlot(final int slot) {
        if (slot < 10) {
            NetworkClient.slotBuffer[NetworkClient.slotCounter] = (byte)slot;
            ++NetworkClient.slotCounter;
        }
        return this;
    }
    
    public static int readReplyStatus() {
        return NetworkClient.replyStatus;
    }
    
    public static int readEntryCount() {
        return NetworkClient.packetReader.readInt(5);
    }
    
    public static int readPlayerRank() {
        return NetworkClient.packetReader.readByte(10);
    }
    
    public static String readEntryName(final int entry) {
        return NetworkClient.packetReader.readString(11 + entry * (35 + NetworkClient.valuesPerRecord * 8), 30);
    }
    
    public static int readEntryRank(final int entry) {
        return NetworkClient.packetReader.readInt(11 + entry * (35 + NetworkClient.valuesPerRecord * 8) + 30 + 1);
    }
    
    public static long readEntryValue(final int entry, final int valueIndex) {
        return NetworkClient.packetReader.readLong(11 + entry * (35 + NetworkClient.valuesPerRecord * 8) + 35 + valueIndex * 8);
    }
    
    private static boolean disconnectQuietly() {
        try {
            if (NetworkClient.inputStream != null) {
                NetworkClient.inputStream.close();
                NetworkClient.inputStream = null;
            }
            if (NetworkClient.outputStream != null) {
                NetworkClient.outputStream.close();
                NetworkClient.outputStream = null;
            }
            if (NetworkClient.socket != null) {
                NetworkClient.socket.close();
                NetworkClient.socket = null;
            }
            if (NetworkClient.packetWriter != null) {
                NetworkClient.packetWriter = null;
            }
            System.gc();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    // Sends the pending packet prefixed with its total length (little-endian, header included).
    private static void flushPacket() {
        try {
            NetworkClient.packetBytes = NetworkClient.packetWriter.toByteArray();
            NetworkClient.packetWriter.reset();
            final byte[] framedPacket = new byte[NetworkClient.packetBytes.length + 2];
            framedPacket[0] = (byte)(NetworkClient.packetBytes.length + 2 >>> 0 & 0xFF);
            framedPacket[1] = (byte)(NetworkClient.packetBytes.length + 2 >>> 8 & 0xFF);
            System.arraycopy(NetworkClient.packetBytes, 0, framedPacket, 2, NetworkClient.packetBytes.length);
            NetworkClient.outputStream.write(framedPacket, 0, NetworkClient.packetBytes.length + 2);
            NetworkClient.outputStream.flush();
            NetworkClient.packetBytes = null;
        }
        catch (Exception ex) {}
    }
    
    private boolean readPacket() {
        boolean b = false;
        try {
            while (true) {
                if (NetworkClient.inputStream != null) {
                    int n = 0;
                    final byte[] array = new byte[2];
                    array[0] = (array[1] = 0);
                    final byte[] buffer;
                    int i;
                    for (buffer = new byte[1024], i = 0; i < buffer.length; ++i) {
                        buffer[i] = 0;
                    }
                    int totalRead = 0;
                    int packetLength = -1;
                    do {
                        int bytesRead;
                        if (packetLength == -1) {
                            if ((bytesRead = NetworkClient.inputStream.read(buffer, 0, 2)) < 0) {
                                break;
                            }
                            packetLength = ((buffer[0] & 0xFF) << 0 | (buffer[1] & 0xFF) << 8);
                            if (packetLength > buffer.length) {
                                disconnectQuietly();
                                return b;
                            }
                        }
                        else if ((bytesRead = NetworkClient.inputStream.read(buffer, totalRead, packetLength - totalRead)) < 0) {
                            break;
                        }
                        totalRead += bytesRead;
                    } while (totalRead < packetLength);
                    NetworkClient.packetReader = new ByteReader(buffer);
                    NetworkClient.replyCode = NetworkClient.packetReader.readShort(2);
                    NetworkClient.replyStatus = NetworkClient.packetReader.readByte(4);
                    return true;
                }
                else {
                    Thread.sleep(200L);
                }
            }
        }
        catch (Exception ex2) {
            disconnectQuietly();
        }
        return b;
    }
}
