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
        // append replaces the entry, so the records kept so far ("{...},{...},") go in front.
        String kept = RecordStore.INSTANCE.read(context);
        RecordStore.INSTANCE.append(context, null == kept ? json : kept + json);
        DataRecorder.startUploader(context);
        return null;
    }
}
