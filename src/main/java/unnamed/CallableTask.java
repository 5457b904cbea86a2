package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A job for the SDK's one background thread: execute() queues it there, where call() runs and,
 * when it returns without throwing, onSuccess gets its result. Jobs run one at a time, in order.
 */
public abstract class CallableTask<T> implements Callable<T> {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public abstract T call() throws Exception;

    protected void onSuccess(T result) throws Exception {
    }

    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(call());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
