/*
 * Stand-in for the game's score-ranking server, which can't be had. It is written from the
 * packets that NetworkClient sends and reads, and keeps everything in memory while it runs.
 *
 * Every packet, both ways, is a 2-byte little-endian total length (the 2 length bytes included),
 * a 2-byte little-endian code and the body; a reply carries its status byte at offset 4
 * (1 = ok). One connection carries several requests, each answered in turn:
 *   256 key (12 bytes), short, version (4 bytes)          -> 257 status
 *   336 byte, name (12 bytes)                              -> 337 status, result byte (0 = accepted)
 *   258 name (30 bytes), byte, byte, count, count x (slot byte, long)
 *                                                          -> 259 status
 *   272 count, count x (slot byte, order byte), count, count x slot byte, 4 bytes
 *                                                          -> 273 status, total int, byte, place byte,
 *                                                             total x (name 30, byte, place int,
 *                                                             one long per asked slot)
 * The player is the key sent with 256 on the same connection. 258 stores the player's values by
 * slot (the game sends its score in slot 0); 272 lists the players ordered by the given slots
 * (order 0 = highest first, 1 = lowest first) and returns the asked slots per player. Of the four
 * bytes that end 272 only the last, the number of rows wanted, is used: the client shows no
 * meaning for the others (the game's two lists differ in the first, 0 and -1, and in the last).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RankingServer implements Runnable
{
    public static final int DEFAULT_PORT = 11014;
    private static final int SLOTS = 10;

    private final ServerSocket serverSocket;
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Set<Socket> clients = new HashSet<Socket>();

    private static final class Player {
        byte[] name;
        final long[] values = new long[SLOTS];
        boolean listed;
    }

    private RankingServer(final int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    // Binds 127.0.0.1:port (0 picks a free port) and starts accepting connections.
    public static RankingServer start(final int port) throws IOException {
        final RankingServer server = new RankingServer(port);
        new Thread(server, "RankingServer").start();
        return server;
    }

    public final int getPort() {
        return this.serverSocket.getLocalPort();
    }

    // Stops accepting and ends the open connections.
    public final void close() {
        try {
            this.serverSocket.close();
        }
        catch (IOException ex) {}
        synchronized (this.clients) {
            for (final Socket socket : this.clients) {
                try {
                    socket.close();
                }
                catch (IOException ex) {}
            }
            this.clients.clear();
        }
    }

    public final void run() {
        while (!this.serverSocket.isClosed()) {
            try {
                final Socket socket = this.serverSocket.accept();
                synchronized (this.clients) {
                    this.clients.add(socket);
                }
                final Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "RankingServer-client");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException ex) {}
        }
    }

    private void serve(final Socket socket) {
        String key = null;
        try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final OutputStream out = socket.getOutputStream();
            while (true) {
                final int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                if (length < 4) {
                    break;
                }
                final byte[] packet = new byte[length];
                packet[0] = (byte)length;
                packet[1] = (byte)(length >>> 8);
                in.readFully(packet, 2, length - 2);
                final int code = readShort(packet, 2);
                byte[] reply;
                if (code == 256) {
                    key = new String(packet, 4, 12, "ISO-8859-1");
                    reply = reply(257, 0);
                }
                else if (code == 336 && key != null) {
                    synchronized (this.players) {
                        player(key).name = trim(packet, 5, 12);
                    }
                    reply = reply(337, 1);
                    reply[5] = 0;
                }
                else if (code == 258 && key != null) {
                    final int count = packet[36] & 0xFF;
                    synchronized (this.players) {
                        final Player player = player(key);
                        for (int i = 0; i < count; ++i) {
                            final int at = 37 + i * 9;
                            final int slot = packet[at];
                            if (slot >= 0 && slot < SLOTS) {
                                player.values[slot] = readLong(packet, at + 1);
                            }
                        }
                        player.listed = true;
                    }
                    reply = reply(259, 0);
                }
                else if (code == 272 && key != null) {
                    reply = list(key, packet);
                }
                else {
                    break;
                }
                out.write(reply);
                out.flush();
            }
        }
        catch (Exception ex) {}
        try {
            socket.close();
        }
        catch (IOException ex) {}
        synchronized (this.clients) {
            this.clients.remove(socket);
        }
    }

    // Builds the 273 reply: the players ordered by the request's order items, at most as many rows
    // as the request's last byte asks, each with the asked slots.
    private byte[] list(final String key, final byte[] packet) {
        int at = 4;
        final int itemCount = packet[at++] & 0xFF;
        final int[] orderSlots = new int[itemCount];
        final boolean[] ascending = new boolean[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            orderSlots[i] = packet[at++];
            ascending[i] = packet[at++] == 1;
        }
        final int slotCount = packet[at++] & 0xFF;
        final int[] slots = new int[slotCount];
        for (int i = 0; i < slotCount; ++i) {
            slots[i] = packet[at++];
        }
        final int wanted = packet[at + 3] & 0xFF;
        final List<Player> ordered = new ArrayList<Player>();
        final Player self;
        synchronized (this.players) {
            for (final Player player : this.players.values()) {
                if (player.listed) {
                    ordered.add(player);
                }
            }
            self = this.players.get(key);
        }
        Collections.sort(ordered, new Comparator<Player>() {
            public int compare(final Player a, final Player b) {
                for (int i = 0; i < orderSlots.length; ++i) {
                    final int slot = orderSlots[i];
                    if (slot < 0 || slot >= SLOTS || a.values[slot] == b.values[slot]) {
                        continue;
                    }
                    final int c = a.values[slot] < b.values[slot] ? -1 : 1;
                    return ascending[i] ? c : -c;
                }
                return 0;
            }
        });
        final int total = Math.min(wanted, ordered.size());
        final int recordLength = 35 + slotCount * 8;
        final byte[] reply = reply(273, 6 + total * recordLength);
        writeInt(reply, 5, total);
        reply[10] = (byte)(ordered.indexOf(self) + 1);
        for (int i = 0; i < total; ++i) {
            final Player player = ordered.get(i);
            final int base = 11 + i * recordLength;
            System.arraycopy(player.name, 0, reply, base, Math.min(player.name.length, 30));
            writeInt(reply, base + 31, i + 1);
            for (int j = 0; j < slotCount; ++j) {
                final long value = slots[j] >= 0 && slots[j] < SLOTS ? player.values[slots[j]] : 0L;
                writeLong(reply, base + 35 + j * 8, value);
            }
        }
        return reply;
    }

    // Called with players locked; a new player is named by its key until it sends a name.
    private Player player(final String key) throws IOException {
        Player player = this.players.get(key);
        if (player == null) {
            player = new Player();
            player.name = trim(key.getBytes("ISO-8859-1"), 0, 12);
            this.players.put(key, player);
        }
        return player;
    }

    // A reply with status 1 and extra body bytes after it, all zero.
    private static byte[] reply(final int code, final int extra) {
        final byte[] reply = new byte[5 + extra];
        reply[0] = (byte)reply.length;
        reply[1] = (byte)(reply.length >>> 8);
        reply[2] = (byte)code;
        reply[3] = (byte)(code >>> 8);
        reply[4] = 1;
        return reply;
    }

    // The bytes of a fixed-width text field up to its first zero.
    private static byte[] trim(final byte[] bytes, final int offset, final int length) {
        int n = 0;
        while (n < length && bytes[offset + n] != 0) {
            ++n;
        }
        final byte[] result = new byte[n];
        System.arraycopy(bytes, offset, result, 0, n);
        return result;
    }

    private static int readShort(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    private static long readLong(final byte[] bytes, final int offset) {
        long value = 0L;
        for (int i = 7; i >= 0; --i) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private static void writeInt(final byte[] bytes, final int offset, final int value) {
        for (int i = 0; i < 4; ++i) {
            bytes[offset + i] = (byte)(value >>> i * 8);
        }
    }

    private static void writeLong(final byte[] bytes, final int offset, final long value) {
        for (int i = 0; i < 8; ++i) {
            bytes[offset + i] = (byte)(value >>> i * 8);
        }
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final RankingServer server = start(port);
        System.out.println("RankingServer listening on 127.0.0.1:" + server.getPort());
    }
}
