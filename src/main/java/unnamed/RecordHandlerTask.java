package unnamed;

import android.content.Context;

/**
 * Adds a record's wrapped JSON to those kept in RecordStore, then starts the uploader.
 */
public class RecordHandlerTask extends CallableTask<Void> {
    private Context context;
    private BaseRecord record;

    public RecordHandlerTask(Context context, BaseRecord record) {
        this.context = context;
        this.record = record;
    }

    @Override
    public Void call() throws Exception {
        String json = record.toWrappedJson().toString();
        RecordStore.INSTANCE.append(context, json);
        DataRecorder.startUploader(context);
        return null;
    }
}
