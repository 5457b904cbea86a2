/*
 * Keeps one non-blocking socket to the push server, with every channel step run on the IoLoop
 * thread. connect and disconnect only post open and close to that loop. open starts the connect
 * and prepares the HELLO frame. onReady finishes the connect, writes the frame, and then reads
 * frames, handing token frames and pushes to the TokenListener. A received token replaces the
 * stored one, so the next HELLO carries it. The wake lock is acquired in connect and released once
 * the output is drained or the connection closes.
 */
package unnamed;

import android.os.PowerManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * The connection to the push server, driven by the IoLoop thread. On connecting it says HELLO with
 * the app and the stored token; the server answers with the device token and later sends pushes,
 * which go to the TokenListener. The wake lock is held while there is something to connect or send.
 */
public class PushClient implements IoLoop.Handler {
    private TokenListener listener;
    private PowerManager.WakeLock wakeLock;
    private byte[] token;
    private int protocol;
    private int port;
    private long appId;
    private String appKey;

    private SocketChannel channel;
    private SelectionKey key;
    /**
     * Empty until open puts the HELLO frame here, so a flush before then writes nothing.
     */
    private ByteBuffer out = ByteBuffer.allocate(0);
    /**
     * Kept in fill mode between reads; a frame split across reads stays in it until the rest
     * arrives.
     */
    private ByteBuffer in = ByteBuffer.allocate(64 * 1024);

    public PushClient(TokenListener listener, PowerManager.WakeLock wakeLock) {
        this.listener = listener;
        this.wakeLock = wakeLock;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void connect() {
        // Acquired on the caller's thread before the work is posted, so the device stays awake
        // until the HELLO is sent or the connection closes.
        wakeLock.acquire();
        IoLoop.getInstance().post(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
    }

    public void disconnect() {
        IoLoop.getInstance().post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * Writes what is waiting to be sent. Runs on the IoLoop thread.
     */
    public void flush() {
        if (null == channel || !channel.isConnected()) {
            return;
        }
        try {
            channel.write(out);
            // Write interest stays on while bytes are left, so the loop calls back to send the
            // rest; once drained only reads are watched.
            key.interestOps(out.hasRemaining() ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
            if (!out.hasRemaining()) {
                wakeLock.release();
            }
        } catch (IOException e) {
            PushLog.error("PushClient", "write fail: " + e);
            close();
        }
    }

    private void open() {
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            // Non-blocking, so this returns before the connection is made; completion arrives
            // later as OP_CONNECT in onReady.
            channel.connect(new InetSocketAddress(PushConfig.HOST, port));
            key = IoLoop.getInstance().register(channel, SelectionKey.OP_CONNECT, this);
            // Built now but sent only after finishConnect switches the key to OP_WRITE.
            out = PushProtocol.hello(protocol, appId, appKey, token);
            in.clear();
        } catch (IOException e) {
            PushLog.error("PushClient", "connect fail: " + e);
            close();
        }
    }

    private void close() {
        if (null != channel) {
            // Cancelling stops the selector from reporting this channel again; the key field keeps
            // the old key.
            key.cancel();
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            channel = null;
        }
        // Released even when there was no channel, as after a failed open.
        wakeLock.release();
    }

    @Override
    public void onReady(SelectionKey readyKey) {
        // Ignores a key left from an earlier channel, since only the current one is handled.
        if (readyKey != key) {
            return;
        }
        try {
            if (key.isConnectable()) {
                channel.finishConnect();
                PushLog.info("PushClient", "connected");
                // Watches only for writing until the HELLO is out; flush then sets OP_READ.
                key.interestOps(SelectionKey.OP_WRITE);
            }
            if (key.isWritable()) {
                flush();
            }
            // channel is null when flush failed and closed the connection, so the read is skipped.
            if (null != channel && key.isReadable()) {
                if (channel.read(in) < 0) {
                    throw new EOFException("closed by server");
                }
                // Flip to parse: read returns a whole frame or null when the rest has not come
                // yet. compact then moves any partial frame to the front for the next read.
                in.flip();
                for (PushProtocol.TokenResult frame; null != (frame = PushProtocol.read(in)); ) {
                    receive(frame);
                }
                in.compact();
            }
        } catch (IOException e) {
            PushLog.error("PushClient", "connection fail: " + e);
            close();
        }
    }

    private void receive(PushProtocol.TokenResult frame) {
        if (PushProtocol.TOKEN == frame.type) {
            // Kept so a later reconnect says HELLO with this token.
            token = frame.payload;
            listener.onTokenReceived(frame.payload);
        } else if (PushProtocol.PUSH == frame.type) {
            listener.onResult(frame);
        }
    }
}
