// Stand-in for the NB-IoT lock gateway (ws://.../gateway), not the real gateway: see the class comment.
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the NB-IoT lock gateway (not the real gateway): a WebSocket server on localhost,
 * path {@value #PATH}, that answers the rent and return messages of CaptureActivity and
 * NBRentActivity (JSON of model.RentBikeInfoNB and model.SendBackInfoNB) from its own lock states.
 *
 * <p>Rent: a message with a lockId whose stationCode is the lockId's prefix and no requestId
 * asks to rent. A free lock gets a new trade: reply result 1 with tradeId, captcha and time. The
 * app sends back the captcha with requestId = that tradeId; if they match, the lock is rented:
 * reply result 0 with tradeId = requestId. Anything else (lock already rented, wrong captcha,
 * bad ids) gets result 2.
 *
 * <p>Return (messages that carry returnType): the first message asks what is owed. For a rented
 * lock the reply has no "result" key: tradeId, time (now), bikeId, rentInterval (minutes, at
 * least 1), overnightInterval "0" and tradeSum (1.00 per started 30 minutes). The app echoes
 * bikeId and tradeSum; if they match, the lock is free again: reply result 0 with tradeId and
 * paymentId. Anything else gets result 1.
 *
 * <p>Start with {@link #start(int)} (0 picks a free port) and point the app at {@link #url()}
 * through the system property {@code bms.gateway.url}, or run {@code java gateway.NbGateway
 * [port]} (default 2016, the app's default address ws://127.0.0.1:2016/gateway).
 */
public final class NbGateway extends WebSocketServer {

    public static final String PATH = "/gateway";
    public static final int DEFAULT_PORT = 2016;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final Map<String, Lock> locks = new HashMap<>();
    private int tradeCount;

    private static final class Lock {
        String pendingTradeId;
        String pendingCaptcha;
        String tradeId;
        long rentedAt;
        String bikeId;
        String owed;
    }

    private NbGateway(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts a gateway on 127.0.0.1 (port 0: a free one) and waits until it listens. */
    public static NbGateway start(int port) throws Exception {
        NbGateway gateway = new NbGateway(port);
        gateway.start();
        if (!gateway.started.await(10, TimeUnit.SECONDS)) {
            gateway.stop(1000);
            throw new IllegalStateException("NB gateway stand-in did not start on port " + port,
                    gateway.startError);
        }
        return gateway;
    }

    /** The address to put in {@code bms.gateway.url}. */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + PATH;
    }

    public static void main(String[] args) throws Exception {
        NbGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("NB gateway stand-in at " + gateway.url());
        Thread.currentThread().join();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!PATH.equals(handshake.getResourceDescriptor())) {
            conn.close(1008, "no such path: " + handshake.getResourceDescriptor());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject request;
        try {
            request = JSON.parseObject(message);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            conn.send("{\"result\":2,\"message\":\"not JSON\"}");
            return;
        }
        conn.send(JSON.toJSONString(request.containsKey("returnType") ? answerReturn(request) : answerRent(request)));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
        }
    }

    private synchronized Map<String, Object> answerRent(JSONObject request) {
        String stationCode = request.getString("stationCode");
        String lockId = request.getString("lockId");
        String requestId = request.getString("requestId");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stationCode", stationCode);
        reply.put("lockId", lockId);
        reply.put("virtualId", request.getString("virtualId"));
        if (!validIds(stationCode, lockId)) {
            reply.put("result", 2);
            return reply;
        }
        Lock lock = locks.computeIfAbsent(lockId, k -> new Lock());
        if (lock.tradeId != null) {
            reply.put("result", 2); // already rented
            return reply;
        }
        if (requestId == null) {
            lock.pendingTradeId = String.format(Locale.ROOT, "NB%08d", ++tradeCount);
            lock.pendingCaptcha = String.format(Locale.ROOT, "%06d",
                    Math.floorMod((lockId + lock.pendingTradeId).hashCode(), 1000000));
            reply.put("tradeId", lock.pendingTradeId);
            reply.put("captcha", lock.pendingCaptcha);
            reply.put("time", now());
            reply.put("result", 1);
            return reply;
        }
        if (requestId.equals(lock.pendingTradeId) && lock.pendingCaptcha.equals(request.getString("captcha"))) {
            lock.tradeId = requestId;
            lock.rentedAt = System.currentTimeMillis();
            lock.bikeId = "B" + lockId;
            lock.pendingTradeId = null;
            lock.pendingCaptcha = null;
            reply.put("tradeId", requestId);
            reply.put("captcha", request.getString("captcha"));
            reply.put("time", now());
            reply.put("result", 0);
            return reply;
        }
        reply.put("result", 2);
        return reply;
    }

    private synchronized Map<String, Object> answerReturn(JSONObject request) {
        String stationCode = request.getString("stationCode");
        String lockId = request.getString("lockId");
        String bikeId = request.getString("bikeId");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stationCode", stationCode);
        reply.put("lockId", lockId);
        Lock lock = validIds(stationCode, lockId) ? locks.get(lockId) : null;
        if (lock == null || lock.tradeId == null) {
            reply.put("result", 1); // nothing rented on this lock
            return reply;
        }
        if (bikeId == null) {
            long minutes = Math.max(1, (System.currentTimeMillis() - lock.rentedAt + 59999) / 60000);
            lock.owed = String.format(Locale.ROOT, "%.2f", (double) ((minutes + 29) / 30));
            // No "result" key: the app reads a reply that mentions "result" as the final answer.
            reply.put("tradeId", lock.tradeId);
            reply.put("time", now());
            reply.put("bikeId", lock.bikeId);
            reply.put("rentInterval", String.valueOf(minutes));
            reply.put("overnightInterval", "0");
            reply.put("tradeSum", lock.owed);
            return reply;
        }
        if (bikeId.equals(lock.bikeId) && lock.owed != null && lock.owed.equals(request.getString("tradeSum"))) {
            reply.put("tradeId", lock.tradeId);
            reply.put("bikeId", bikeId);
            reply.put("tradeSum", lock.owed);
            reply.put("paymentId", "P" + lock.tradeId);
            reply.put("time", now());
            reply.put("result", 0);
            locks.remove(lockId);
            return reply;
        }
        reply.put("result", 1);
        return reply;
    }

    /** The app sends stationCode = lockId without its last two characters. */
    private static boolean validIds(String stationCode, String lockId) {
        return stationCode != null && lockId != null && !stationCode.isEmpty()
                && lockId.length() == stationCode.length() + 2 && lockId.startsWith(stationCode);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
