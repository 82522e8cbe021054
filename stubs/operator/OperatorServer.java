/*
 * Stand-in for the operator's servers, for trying and testing the app on this machine. One program:
 * - a SIP registrar on UDP (digest auth against --account user:password:balance), which answers
 *   the OPCODE MESSAGE to sip:CODE@server with the operator's settings for --opcode CODE (404 for
 *   another code) and answers calls: INVITE (407 challenge, 100, 180, 200 with SDP after --ring ms),
 *   486 for --busy NUMBER, a BYE of its own one second after answering --hangup NUMBER, CANCEL
 *   (487 for the INVITE) and BYE; each call's RTP is sent back to its sender;
 * - the account server on HTTP: subscriber/rechargepin (each --pin PIN:AMOUNT once),
 *   subscriber/balance and subscriber/clearsession.
 * Usage: OperatorServer [--host 127.0.0.1] [--sip 5060] [--http 8080] [--ring 1000]
 *   --opcode CODE --account USER:PASSWORD:BALANCE... [--pin PIN:AMOUNT...] [--busy NUMBER...] [--hangup NUMBER...]
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves SIP over one UDP socket and the account requests over an HTTP server, on the ports the
 * options give, where 0 lets the system choose. run replaces sipPort and httpPort with the ports
 * actually bound, so sipPort() and baseUrl() are right only after start returns. A daemon thread
 * parses each datagram that is not a response and handles it. A scheduled pool with two core
 * threads answers calls after the ring delay and sends the server's own BYEs. Each answered call
 * gets a daemon thread echoing its RTP socket. authorized accepts only nonces that challenge has
 * issued.
 */
public class OperatorServer {

    static final String REALM = "operator";

    String host = "127.0.0.1";
    int sipPort = 5060;
    int httpPort = 8080;
    long ringMillis = 1000;
    String opcode;
    final Map<String, String> passwords = new HashMap<String, String>();
    final Map<String, BigDecimal> balances = new ConcurrentHashMap<String, BigDecimal>();
    final Map<String, BigDecimal> pins = new ConcurrentHashMap<String, BigDecimal>();
    final Set<String> busy = new HashSet<String>();
    final Set<String> hangup = new HashSet<String>();

    /** Registered contacts by user. */
    public final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
    /** Accounts whose session was cleared, in order. */
    public final List<String> clearedSessions = Collections.synchronizedList(new ArrayList<String>());
    /** RTP packets sent back to callers. */
    public volatile int echoedPackets = 0;

    final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    /** Calls in progress by Call-ID. */
    public final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    DatagramSocket sip;
    HttpServer http;

    /** A call in progress, by Call-ID. */
    public class Call {
        Message invite;
        SocketAddress caller;
        String tag = UUID.randomUUID().toString().substring(0, 8);
        ScheduledFuture<?> answer;
        DatagramSocket rtp;
    }

    /** A SIP message: its first line, headers in order and body. */
    static class Message {
        String firstLine;
        final List<String[]> headers = new ArrayList<String[]>();
        String body = "";

        static Message parse(String text) {
            Message message = new Message();
            int split = text.indexOf("\r\n\r\n");
            message.body = split < 0 ? "" : text.substring(split + 4);
            String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
            message.firstLine = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                message.headers.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
            return message;
        }

        String header(String name) {
            for (String[] header : headers) {
                if (header[0].equalsIgnoreCase(name)) {
                    return header[1];
                }
            }
            return null;
        }

        String method() {
            return firstLine.split(" ")[0];
        }

        /** The user part of the request URI or of a From or To header value. */
        static String user(String uri) {
            Matcher matcher = Pattern.compile("sips?:([^@;>]+)@").matcher(uri);
            return matcher.find() ? matcher.group(1) : "";
        }
    }

    public static OperatorServer start(String... args) throws Exception {
        OperatorServer server = new OperatorServer();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--host": server.host = value; break;
                case "--sip": server.sipPort = Integer.parseInt(value); break;
                case "--http": server.httpPort = Integer.parseInt(value); break;
                case "--ring": server.ringMillis = Long.parseLong(value); break;
                case "--opcode": server.opcode = value; break;
                case "--busy": server.busy.add(value); break;
                case "--hangup": server.hangup.add(value); break;
                case "--account":
                    String[] account = value.split(":");
                    server.passwords.put(account[0], account[1]);
                    server.balances.put(account[0], new BigDecimal(account[2]));
                    break;
                case "--pin":
                    server.pins.put(value.split(":")[0], new BigDecimal(value.split(":")[1]));
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        server.run();
        return server;
    }

    public static void main(String[] args) throws Exception {
        OperatorServer server = start(args);
        System.out.println("SIP on udp " + server.host + ":" + server.sipPort + ", accounts on " + server.baseUrl());
    }

    public int sipPort() {
        return sipPort;
    }

    public String baseUrl() {
        return "http://" + host + ":" + httpPort + "/";
    }

    void run() throws Exception {
        sip = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), sipPort));
        sipPort = sip.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 0);
        http.createContext("/subscriber/", this::account);
        http.start();
        httpPort = http.getAddress().getPort();
        Thread receiver = new Thread(this::receive, "operator-sip");
        receiver.setDaemon(true);
        receiver.start();
    }

    public void stop() {
        sip.close();
        http.stop(0);
        timer.shutdownNow();
        for (Call call : calls.values()) {
            endCall(call);
        }
    }

    void receive() {
        byte[] buffer = new byte[65535];
        while (!sip.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sip.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (!text.startsWith("SIP/2.0")) {
                    handle(Message.parse(text), packet.getSocketAddress());
                }
            } catch (Exception e) {
                if (!sip.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    void handle(Message request, SocketAddress from) throws Exception {
        String method = request.method();
        System.out.println(method + " " + request.firstLine.split(" ")[1]);
        if (method.equals("REGISTER")) {
            String user = authorized(request, "Authorization");
            if (user == null) {
                challenge(request, from, 401, "WWW-Authenticate");
            } else if (user.isEmpty()) {
                respond(request, from, 403, "Forbidden", null, "", "");
            } else {
                String expires = request.header("Expires");
                if ("0".equals(expires)) {
                    bindings.remove(user);
                } else {
                    bindings.put(user, request.header("Contact"));
                }
                respond(request, from, 200, "OK", null, "Expires: " + expires + "\r\n", "");
            }
        } else if (method.equals("MESSAGE")) {
            String code = Message.user(request.firstLine);
            if ("OPCODE".equals(request.header("Subject")) && code.equals(opcode)) {
                respond(request, from, 200, "OK", null, "Content-Type: application/json\r\n", settings());
            } else {
                respond(request, from, 404, "Not Found", null, "", "");
            }
        } else if (method.equals("INVITE")) {
            invite(request, from);
        } else if (method.equals("CANCEL")) {
            respond(request, from, 200, "OK", null, "", "");
            Call call = calls.remove(request.header("Call-ID"));
            if (call != null && call.answer.cancel(false)) {
                respond(call.invite, call.caller, 487, "Request Terminated", call.tag, "", "");
                endCall(call);
            }
        } else if (method.equals("BYE")) {
            respond(request, from, 200, "OK", null, "", "");
            Call call = calls.remove(request.header("Call-ID"));
            if (call != null) {
                endCall(call);
            }
        } else if (!method.equals("ACK")) {
            respond(request, from, 405, "Method Not Allowed", null, "", "");
        }
    }

    void invite(Message request, SocketAddress from) throws Exception {
        String user = authorized(request, "Proxy-Authorization");
        String number = Message.user(request.firstLine);
        if (user == null) {
            challenge(request, from, 407, "Proxy-Authenticate");
            return;
        } else if (user.isEmpty()) {
            respond(request, from, 403, "Forbidden", null, "", "");
            return;
        }
        final Call call = new Call();
        call.invite = request;
        call.caller = from;
        respond(request, from, 100, "Trying", null, "", "");
        if (busy.contains(number)) {
            respond(request, from, 486, "Busy Here", call.tag, "", "");
            return;
        }
        respond(request, from, 180, "Ringing", call.tag, "", "");
        calls.put(request.header("Call-ID"), call);
        call.answer = timer.schedule(() -> answer(call, number), ringMillis, TimeUnit.MILLISECONDS);
    }

    /** Answers with the offer's first codec and an RTP port that echoes every packet. */
    void answer(final Call call, String number) {
        try {
            call.rtp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 0));
            Matcher offer = Pattern.compile("m=audio \\d+ RTP/AVP (\\d+)").matcher(call.invite.body);
            String codec = offer.find() ? offer.group(1) : "0";
            String sdp = "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio "
                    + call.rtp.getLocalPort() + " RTP/AVP " + codec + "\r\n";
            Thread echo = new Thread(() -> echo(call.rtp), "operator-rtp");
            echo.setDaemon(true);
            echo.start();
            respond(call.invite, call.caller, 200, "OK", call.tag,
                    "Contact: <sip:" + number + "@" + host + ":" + sipPort + ">\r\nContent-Type: application/sdp\r\n", sdp);
            if (hangup.contains(number)) {
                timer.schedule(() -> hangUp(call), 1, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void echo(DatagramSocket rtp) {
        byte[] buffer = new byte[2048];
        while (!rtp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                rtp.receive(packet);
                rtp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                echoedPackets++;
            } catch (Exception e) {
                // closed at the call's end
            }
        }
    }

    /** Sends a BYE of the server's own to the caller. */
    void hangUp(Call call) {
        if (calls.remove(call.invite.header("Call-ID")) == null) {
            return;
        }
        Message invite = call.invite;
        String contact = invite.header("Contact").replaceAll(".*<|>.*", "");
        String bye = "BYE " + contact + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ":" + sipPort + ";branch=z9hG4bK" + UUID.randomUUID() + "\r\n"
                + "From: " + invite.header("To") + ";tag=" + call.tag + "\r\n"
                + "To: " + invite.header("From") + "\r\n"
                + "Call-ID: " + invite.header("Call-ID") + "\r\n"
                + "CSeq: 1 BYE\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
        send(bye, call.caller);
        endCall(call);
    }

    void endCall(Call call) {
        if (call.rtp != null) {
            call.rtp.close();
        }
    }

    /**
     * The user whose digest credentials in the header are right, empty for wrong ones, null when
     * the request carries none.
     */
    String authorized(Message request, String header) throws Exception {
        String value = request.header(header);
        if (value == null) {
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(value);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        String user = fields.get("username");
        String password = passwords.get(user);
        if (password == null || !nonces.contains(fields.get("nonce"))) {
            return "";
        }
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + fields.get("nonce") + ":"
                + md5(request.method() + ":" + fields.get("uri")));
        return expected.equals(fields.get("response")) ? user : "";
    }

    void challenge(Message request, SocketAddress from, int code, String header) {
        String nonce = UUID.randomUUID().toString();
        nonces.add(nonce);
        respond(request, from, code, code == 401 ? "Unauthorized" : "Proxy Authentication Required", null,
                header + ": Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n", "");
    }

    void respond(Message request, SocketAddress to, int code, String reason, String tag, String extra, String body) {
        StringBuilder response = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String[] header : request.headers) {
            String name = header[0];
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("From") || name.equalsIgnoreCase("Call-ID")
                    || name.equalsIgnoreCase("CSeq")) {
                response.append(name).append(": ").append(header[1]).append("\r\n");
            } else if (name.equalsIgnoreCase("To")) {
                String toTag = header[1].contains(";tag=") || code == 100 ? "" : ";tag=" + (tag == null ? "r" + code : tag);
                response.append(name).append(": ").append(header[1]).append(toTag).append("\r\n");
            }
        }
        response.append(extra).append("Content-Length: ").append(body.getBytes().length).append("\r\n\r\n").append(body);
        send(response.toString(), to);
    }

    void send(String text, SocketAddress to) {
        try {
            byte[] data = text.getBytes("UTF-8");
            sip.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The operator's settings, the answer to the OPCODE MESSAGE. */
    String settings() {
        String self = host + ":" + sipPort;
        String media = "{\"callIdPrefix\":\"call_id\",\"ptimeUdp\":\"20\",\"ptimeTcp\":20,\"omsTcpSockInc\":5,"
                + "\"omsTcpNewPortCount\":100,\"splitAudio\":false,\"isStun\":false,\"vadEnabled\":false,"
                + "\"omsUdpSockInc\":60,\"omsUdpSpCount\":50}";
        return "{\"sip\":\"" + self + "\",\"outBound\":\"" + self + "\",\"outdu\":\"" + self + "\",\"balance\":\""
                + baseUrl() + "\",\"header\":\"" + REALM + "\",\"footer\":\"\",\"dp\":\"\",\"omsSettings\":"
                + quote(media) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The account server: form fields subscriberId, subscriberPwd (and pin); JSON answers. */
    void account(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            body.write(chunk, 0, n);
        }
        for (String pair : body.toString("UTF-8").split("&")) {
            if (pair.contains("=")) {
                form.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String user = form.get("subscriberId");
        System.out.println("POST " + path + " " + user);
        String answer;
        if (user == null || !form.get("subscriberPwd").equals(passwords.get(user))) {
            answer = "{\"code\":401,\"message\":\"Wrong account\"}";
        } else if (path.endsWith("/rechargepin")) {
            BigDecimal amount = pins.remove(String.valueOf(form.get("pin")));
            if (amount == null) {
                answer = "{\"code\":404,\"message\":\"Invalid or used PIN\"}";
            } else {
                BigDecimal balance = balances.merge(user, amount, BigDecimal::add);
                answer = "{\"code\":200,\"message\":\"Recharged " + amount + ", balance " + balance + "\"}";
            }
        } else if (path.endsWith("/balance")) {
            answer = "{\"code\":200,\"message\":\"OK\",\"balance\":\"" + balances.get(user) + "\"}";
        } else if (path.endsWith("/clearsession")) {
            clearedSessions.add(user);
            answer = "{\"code\":200,\"message\":\"Session cleared\"}";
        } else {
            answer = "{\"code\":404,\"message\":\"Unknown request\"}";
        }
        byte[] data = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }
}
