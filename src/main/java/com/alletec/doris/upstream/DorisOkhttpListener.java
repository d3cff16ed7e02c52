/*
 * Logs per-call OkHttp timing when the ExoPlayer log level is LOG_LEVEL_ALL. DefaultFactory
 * creates one listener per call, with an increasing id and the request URL. Each listener stamps
 * System.currentTimeMillis() into fields as events fire, logs connection details on
 * connectionAcquired, and logs a segment breakdown on callEnd or callFailed. The
 * connectionAcquired log reads the pool of FACTORY.client, so withClient must be called before
 * calls run with logging enabled.
 */
package com.alletec.doris.upstream;

import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.connection.RealConnection;

public class DorisOkhttpListener extends EventListener {
    private static final String TAG = "DorisOkhttpListener";

    private final long callId;
    /**
     * Set when the factory creates the listener, which can precede the callStart event stored in
     * callStartTime.
     */
    private final long callStart;
    private final String url;
    private long callStartTime;
    /**
     * Each timestamp stays 0 until its event fires, so a difference involving an unfired event is
     * meaningless.
     */
    private long dnsStartTime;
    private long connectStartTime;
    private long secureConnectStartTime;
    private long secureConnectEndTime;
    private long connectEndTime;
    private String connectFailedMessage;
    private long connectionAcquiredTime;
    private long requestBodyEndTime;
    private long responseHeadersStartTime;
    private long responseBodyStartTime;
    private long responseBodyEndTime;
    private long callEndTime;
    private long requestBodyBytes;
    private long responseBodyBytes;
    private String callFailedMessage;

    /**
     * Captured once at class load, giving every call's log the same time origin.
     */
    private static final long baseStartMs = System.currentTimeMillis();

    DorisOkhttpListener(long callId, String url) {
        this.callId = callId;
        this.callStart = System.currentTimeMillis();
        this.url = url;
    }

    /**
     * Logs the id, seconds since class load, since callStart and the listener's creation offset,
     * then each segment as a difference of adjacent timestamps; conn 0.120 means 120 ms from
     * callStart to connectionAcquired.
     */
    private void print() {
        // Returns before any formatting unless logging everything, so the cost is paid only when
        // output is kept.
        if (Log.getLogLevel() != Log.LOG_LEVEL_ALL) {
            return;
        }
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%04d %.3f %.3f %.3f end", callId, ms2s(now - baseStartMs), ms2s(now - callStartTime), ms2s(callStart - baseStartMs)));
        sb.append(String.format(" - start %.3f conn %.3f req %.3f exec %.3f head %.3f body %.3f end %.3f", ms2s(callStartTime - callStart), ms2s(connectionAcquiredTime - callStartTime), ms2s(requestBodyEndTime - connectionAcquiredTime), ms2s(responseHeadersStartTime - requestBodyEndTime), ms2s(responseBodyStartTime - responseHeadersStartTime), ms2s(responseBodyEndTime - responseBodyStartTime), ms2s(callEndTime - responseBodyEndTime)));
        sb.append(", bytes ").append(requestBodyBytes).append(" ").append(responseBodyBytes);
        if (callFailedMessage != null) {
            sb.append("\ncall failed!!! - ").append(callFailedMessage);
        }
        Log.d(TAG, sb.toString());
    }

    @Override
    public void callStart(Call call) {
        callStartTime = System.currentTimeMillis();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        dnsStartTime = System.currentTimeMillis();
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        connectStartTime = System.currentTimeMillis();
    }

    @Override
    public void secureConnectStart(Call call) {
        secureConnectStartTime = System.currentTimeMillis();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        secureConnectEndTime = System.currentTimeMillis();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        connectEndTime = System.currentTimeMillis();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // The failure also closes the connect interval; a later connectEnd overwrites the time,
        // but the message stays for the connectionAcquired log.
        connectEndTime = System.currentTimeMillis();
        connectFailedMessage = ioe.getMessage();
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // Seeding requestBodyEndTime here makes the req segment measure from acquisition;
        // requestHeadersStart and requestBodyEnd later move it forward.
        connectionAcquiredTime = requestBodyEndTime = System.currentTimeMillis();
        if (Log.getLogLevel() != Log.LOG_LEVEL_ALL) {
            return;
        }
        // Casts to OkHttp's internal RealConnection to reach the route, socket, protocol and
        // handshake.
        RealConnection rc = (RealConnection) connection;
        Route route = rc.route();
        ConnectionPool pool = FACTORY.client.connectionPool();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%04d %.3f %.3f %.3f conn", callId, ms2s(connectionAcquiredTime - baseStartMs), ms2s(connectionAcquiredTime - callStartTime), ms2s(callStart - baseStartMs)));
        sb.append(", ").append(rc.hashCode()).append(" ").append(pool.idleConnectionCount()).append("/").append(pool.connectionCount());
        sb.append(" - ").append(url);
        // These timestamps are set only when this call ran DNS or connect events, meaning it built
        // a new connection rather than reusing a pooled one.
        if (dnsStartTime > 0 || connectStartTime > 0) {
            sb.append("\nnewConnection - ").append(String.format("dns %.3f conn %.3f ssl %.3f", ms2s(connectStartTime - dnsStartTime), ms2s(connectEndTime - connectStartTime), ms2s(secureConnectEndTime - secureConnectStartTime)));
            sb.append(", ").append(rc.socket().getRemoteSocketAddress().toString());
            sb.append(" ").append(rc.socket().getLocalSocketAddress().toString());
            sb.append(" ").append(route.proxy());
            sb.append(" ").append(rc.protocol());
            // A cleartext connection has no handshake, shown as none; its ssl duration prints 0
            // because both timestamps stay 0.
            sb.append(", ssl ").append(rc.handshake() != null ? rc.handshake().cipherSuite() : "none");
            if (connectFailedMessage != null) {
                sb.append(", connect failed!!! - ").append(connectFailedMessage);
            }
        }
        Log.d(TAG, sb.toString());
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    }

    @Override
    public void requestHeadersStart(Call call) {
        // For a request with no body this is the last update, so req ends at the start of the
        // request headers.
        requestBodyEndTime = System.currentTimeMillis();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
    }

    @Override
    public void requestBodyStart(Call call) {
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        requestBodyEndTime = System.currentTimeMillis();
        requestBodyBytes = byteCount;
    }

    @Override
    public void responseHeadersStart(Call call) {
        responseHeadersStartTime = System.currentTimeMillis();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
    }

    @Override
    public void responseBodyStart(Call call) {
        responseBodyStartTime = System.currentTimeMillis();
        // If no headers-start event was recorded, the body start is used, so the head segment
        // prints 0 rather than a span measured from zero.
        if (responseHeadersStartTime < 1) {
            responseHeadersStartTime = responseBodyStartTime;
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        responseBodyEndTime = System.currentTimeMillis();
        responseBodyBytes = byteCount;
    }

    @Override
    public void callEnd(Call call) {
        callEndTime = System.currentTimeMillis();
        // Both normal end and failure print; only callFailed adds the failure message.
        print();
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        callEndTime = System.currentTimeMillis();
        callFailedMessage = ioe.getMessage();
        print();
    }

    /**
     * Converts milliseconds to seconds for the %.3f fields: 1500 becomes 1.5.
     */
    private float ms2s(long ms) {
        return ms / 1000.0f;
    }

    public static final DefaultFactory FACTORY = new DefaultFactory();

    public static class DefaultFactory implements EventListener.Factory {
        OkHttpClient client;
        /**
         * Atomic because OkHttp may create listeners for concurrent calls from several threads.
         */
        final AtomicLong nextCallId = new AtomicLong(1L);

        /**
         * Stores the client whose pool the connection log reports and restarts ids at 1.
         */
        public void withClient(OkHttpClient c) {
            client = c;
            nextCallId.set(1L);
        }

        @Override
        public EventListener create(Call call) {
            return new DorisOkhttpListener(nextCallId.getAndIncrement(), call.request().url().toString());
        }
    }

}
