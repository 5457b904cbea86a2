package unnamed;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The one selector thread of the push connection. Channel work is posted to it; each time it
 * wakes it runs what was posted, calls the wakeup listener, then the handlers of the ready
 * channels.
 */
public class IoLoop extends Thread {

    public interface WakeupListener {
        void onWakeup();
    }

    /**
     * Attached to a registered channel; called on the loop thread when it is ready.
     */
    public interface Handler {
        void onReady(SelectionKey key);
    }

    private static IoLoop instance;

    private Selector selector;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    private volatile WakeupListener wakeupListener;

    private IoLoop() {
        super("push-ioloop");
        setDaemon(true);
    }

    public static synchronized IoLoop getInstance() {
        if (null == instance) {
            instance = new IoLoop();
        }
        return instance;
    }

    public void prepare() throws IOException {
        selector = Selector.open();
    }

    /**
     * The loop wakes at once, so the new listener is called.
     */
    public void setWakeupListener(WakeupListener listener) {
        wakeupListener = listener;
        selector.wakeup();
    }

    public void post(Runnable task) {
        tasks.add(task);
        selector.wakeup();
    }

    /**
     * Only on the loop thread, e.g. from a posted task.
     */
    public SelectionKey register(SelectableChannel channel, int ops, Handler handler) throws ClosedChannelException {
        return channel.register(selector, ops, handler);
    }

    @Override
    public void run() {
        while (true) {
            try {
                selector.select();
            } catch (IOException e) {
                PushLog.error("IoLoop", "select fail: " + e);
                return;
            }
            for (Runnable task; null != (task = tasks.poll()); ) {
                task.run();
            }
            WakeupListener listener = wakeupListener;
            if (null != listener) {
                listener.onWakeup();
            }
            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                keys.remove();
                if (key.isValid()) {
                    ((Handler) key.attachment()).onReady(key);
                }
            }
        }
    }
}
