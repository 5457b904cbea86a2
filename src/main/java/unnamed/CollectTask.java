package unnamed;

import android.content.Context;
import android.text.TextUtils;

/**
 * Uploads the records kept in RecordStore as one JSON array and clears them once the server took
 * them. On failure they stay for the next start. It runs on the background thread of the record
 * tasks, so no record is stored while it sends and clears.
 */
public class CollectTask extends CallableTask<Void> {
    private Context context;
    private volatile boolean running;

    public CollectTask(Context context) {
        this.context = context;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        execute();
    }

    @Override
    public Void call() throws Exception {
        try {
            String records = RecordStore.INSTANCE.read(context);
            if (TextUtils.isEmpty(records)) {
                return null;
            }
            // Stored as "{...},{...}," : the last comma is dropped.
            HttpUtil.postJson(context, Endpoints.Paths.recordsUrl,
                    "[" + records.substring(0, records.length() - 1) + "]");
            RecordStore.INSTANCE.clear(context);
        } finally {
            running = false;
        }
        return null;
    }
}
