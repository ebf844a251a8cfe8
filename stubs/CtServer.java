/*
 * Stand-in for the CT server that the app talks to (the real one cannot be had): a plain test
 * server, not the product. It answers the UDP discovery "Hello" with "Welcome", accepts one TCP
 * link at a time, acknowledges the registration and the alive messages, sends the requests that
 * its user types on stdin, and prints every message it receives, decoded.
 *
 * Start: java stubs/CtServer.java [udpPort [tcpPort [bindHost]]]   (defaults 7777 8888 127.0.0.1)
 *
 * Requests, one a line, their elements in wire order separated by ';':
 *   button display;number;active;foreColor;blinkColor;backColor;blinkPhases;blinkSound;textColor;textSize;text1;text2
 *   listappearance display;list;active;foreColor;backColor;textColor;blinkColor;blinkPhases;textSize;header1;header2;scrollTime;scrollSize
 *   list display;list;force;messages;lines;id;line...;id;line...
 *   info
 *   quit
 * Numbers are decimal bytes, colours hex text; elements past a request's pattern go as text.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class CtServer {
    static final int HEADER = 33, SERVER_TYPE = 100;
    static final byte U8 = 1, S8 = 2, U16 = 4, S16 = 5, U16_ARRAY = 6, U32 = 7, S32 = 8, STRING = 10;
    static final Map<String, Integer> SUBTYPES = Map.of("button", 0x1389, "listappearance", 0x138A,
            "list", 0x13EC, "info", 0x1450);
    static final Map<String, String> PATTERNS = Map.of("button", "SbbSSSbbSbSS",
            "listappearance", "SbbSSSSbbSSbb", "list", "Sbbbb", "info", "");
    static final Map<Integer, String> NAMES = Map.of(1, "button notification", 2, "list notification",
            0xC8, "info reply", 5002, "alive", 5003, "registration");

    static volatile OutputStream link;
    static volatile int clientType = 0x020C;

    public static void main(String[] args) throws Exception {
        int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8888;
        InetAddress host = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, udpPort));
        ServerSocket tcp = new ServerSocket(tcpPort, 1, host);
        start(() -> discovery(udp));
        start(() -> accept(tcp));
        say("listening on udp " + udpPort + " and tcp " + tcpPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] command = line.trim().split(" ", 2);
            Integer subtype = SUBTYPES.get(command[0]);
            if (subtype == null) {
                say("unknown request: " + line);
            } else {
                String fields = command.length > 1 ? command[1] : "";
                try {
                    send(clientType, subtype, payload(PATTERNS.get(command[0]), fields.isEmpty() ? new String[0] : fields.split(";", -1)));
                    say("sent " + command[0]);
                } catch (Exception e) {
                    // A typing slip or a link gone meanwhile costs this request only.
                    say("not sent: " + e);
                }
            }
        }
        System.exit(0);
    }

    static void start(Callable body) {
        new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                say("stopped: " + e);
            }
        }).start();
    }

    interface Callable {
        void run() throws Exception;
    }

    static synchronized void say(String text) {
        System.out.println(text);
        System.out.flush();
    }

    static void discovery(DatagramSocket udp) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            List<Object> elements = data.length > HEADER ? elements(data, HEADER) : List.of();
            if (elements.contains("Hello")) {
                byte[] reply = message(SERVER_TYPE, 5001, payload("S", new String[] { "Welcome" }));
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                say("hello from " + packet.getSocketAddress() + ", welcomed");
            }
        }
    }

    static void accept(ServerSocket tcp) throws IOException {
        while (true) {
            try (Socket socket = tcp.accept()) {
                socket.setTcpNoDelay(true);
                say("client linked from " + socket.getRemoteSocketAddress());
                link = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int lo = in.read();
                    if (lo < 0)
                        break;
                    int length = (lo | in.readUnsignedByte() << 8) + 2;
                    byte[] data = new byte[length];
                    data[0] = (byte) lo;
                    data[1] = (byte) (length - 2 >> 8);
                    in.readFully(data, 2, length - 2);
                    received(data);
                }
            } catch (IOException e) {
                say("link error: " + e.getMessage());
            }
            link = null;
            say("client gone");
        }
    }

    static void received(byte[] data) throws IOException {
        int type = word(data, 9), subtype = word(data, 11);
        String name = NAMES.getOrDefault(subtype, "message " + subtype);
        say(name + ": " + describe(elements(data, HEADER)));
        if (type == SERVER_TYPE && subtype == 5003) {
            clientType = word(data, HEADER + 2);
            // The client type as a U16, then a U8 whose value (payload byte 5) has bit 0 set: registered.
            send(SERVER_TYPE, 3, new byte[] { 0, (byte) (0x80 | U16), data[HEADER + 2], data[HEADER + 3], U8, 1 });
            say("registration acknowledged");
        } else if (type == SERVER_TYPE && subtype == 5002) {
            send(SERVER_TYPE, 2, payload("", new String[0]));
        }
    }

    static synchronized void send(int type, int subtype, byte[] payload) throws IOException {
        OutputStream out = link;
        if (out == null)
            throw new IOException("no client linked");
        out.write(message(type, subtype, payload));
        out.flush();
    }

    static byte[] message(int type, int subtype, byte[] payload) {
        byte[] data = new byte[HEADER + payload.length];
        int length = payload.length + HEADER - 2;
        data[0] = (byte) length;
        data[1] = (byte) (length >> 8);
        data[9] = (byte) type;
        data[10] = (byte) (type >> 8);
        data[11] = (byte) subtype;
        data[12] = (byte) (subtype >> 8);
        data[14] = 5;
        data[27] = 1;
        System.arraycopy(payload, 0, data, HEADER, payload.length);
        return data;
    }

    /** A command byte 0, then each field as the pattern's type: b a byte, S (and past the pattern) text. */
    static byte[] payload(String pattern, String[] fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (int i = 0; i < fields.length; i++) {
            int next = i < fields.length - 1 ? 0x80 : 0;
            if (i < pattern.length() && pattern.charAt(i) == 'b') {
                out.write(next | U8);
                out.write(Integer.parseInt(fields[i].trim()));
            } else {
                byte[] text = fields[i].getBytes(StandardCharsets.ISO_8859_1);
                out.write(next | STRING);
                out.write(text.length);
                out.write(text, 0, text.length);
            }
        }
        return out.toByteArray();
    }

    /** The payload's elements after its command byte, read to the payload's end. */
    static List<Object> elements(byte[] data, int start) {
        List<Object> list = new ArrayList<>();
        int i = start + 1;
        while (i < data.length) {
            int type = data[i++] & 0x7F;
            switch (type) {
            case U8: list.add(data[i++] & 0xFF); break;
            case S8: list.add((int) data[i++]); break;
            case U16: list.add(word(data, i)); i += 2; break;
            case S16: list.add((int) (short) word(data, i)); i += 2; break;
            case U32: case S32: list.add(word(data, i) | word(data, i + 2) << 16); i += 4; break;
            case STRING:
                int n = data[i++] & 0xFF;
                list.add(new String(data, i, Math.min(n, data.length - i), StandardCharsets.ISO_8859_1));
                i += n;
                break;
            case U16_ARRAY:
                int count = (data[i++] & 0xFF) + 1; // the client sends the last index
                List<Integer> words = new ArrayList<>();
                for (int k = 0; k < count && i + 1 < data.length; k++, i += 2)
                    words.add(word(data, i));
                list.add(words);
                break;
            default: list.add("?" + type); i = data.length;
            }
        }
        return list;
    }

    static String describe(List<Object> elements) {
        StringBuilder text = new StringBuilder();
        for (Object e : elements)
            text.append(text.length() > 0 ? ", " : "").append(e instanceof String ? "\"" + e + "\"" : e);
        return text.toString();
    }

    static int word(byte[] data, int at) {
        return at + 1 < data.length ? (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 : 0;
    }
}
