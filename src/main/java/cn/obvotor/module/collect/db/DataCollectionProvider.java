/*
 * Exposes three SQLite tables (deviceInfo, thirdAppInfo, mountedSdkAppInfo) through a
 * ContentProvider. Each table is reachable as a whole-table URI and as a single-row URI ending in
 * a numeric id. Every operation first maps the URI to a UriType, which supplies the table name and
 * MIME type. It then works on one database that getDatabase opens lazily and caches in an instance
 * field. Row URIs become a selection on _id through appendIdSelection and prependIdArg together,
 * so the id always fills the first placeholder; inserts accept only whole-table URIs, and every
 * write notifies observers of the URI it was given.
 */
package cn.obvotor.module.collect.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

import unnamed.DeviceDataContract;

/**
 * ContentProvider for DataCollection.
 */
public final class DataCollectionProvider extends ContentProvider {

    static {
        // integrity check URI, parsed but not kept
        Uri.parse("content://com.altetix.sdk.collection.provider.DataCollectionProvider/integrityCheck");
    }

    /**
     * Logging TAG.
     */
    private static final String logTag = DataCollectionProvider.class.getSimpleName();
    /**
     * Enumeration of different URI types with prepared context.
     */
    enum UriType {
        /**
         * DeviceInfo table.
         */
        DEVICE_INFO("deviceInfo", "deviceInfo",
                "vnd.android.cursor.dir/datacollection-deviceinfo"),

        /**
         * DeviceInfo table with ID.
         */
        DEVICE_INFO_ID("deviceInfo/#", "deviceInfo",
                "vnd.android.cursor.item/datacollection-deviceinfo"),

        /**
         * ThirdApp table.
         */
        THIRD_APP_INFO("thirdAppInfo", "thirdAppInfo",
                "vnd.android.cursor.dir/datacollection-thirdappinfo"),

        /**
         * ThirdApp table with ID.
         */
        THIRD_APP_INFO_ID("thirdAppInfo/#", "thirdAppInfo",
                "vnd.android.cursor.item/datacollection-thirdappinfo"),

        /**
         * MountedSdkApp table.
         */
        MOUNTED_SDK_APP_INFO("mountedSdkAppInfo", "mountedSdkAppInfo",
                "vnd.android.cursor.dir/datacollection-mountedsdkappinfo"),

        /**
         * MountedSdkApp table with ID.
         */
        MOUNTED_SDK_APP_INFO_ID("mountedSdkAppInfo/#", "mountedSdkAppInfo",
                "vnd.android.cursor.item/datacollection-mountedsdkappinfo");

        /**
         * the Mime-Type associated with this URI.
         */
        private String mimeType;
        /**
         * the table name associated with the URI.
         */
        private String tableName;

        /**
         * Registers matchPath in the shared matcher with this constant's ordinal as its match
         * code, which is what lets matchUriType index the constant array with the matched code;
         * this runs when the enum class initializes, so uriMatcher must already be assigned by
         * then.
         */
        private UriType(String matchPath, String tableName, String type) {
            this.tableName = tableName;
            mimeType = type;
            uriMatcher.addURI("com.altetix.sdk.collection.provider.DataCollectionProvider", matchPath,
                    ordinal());
        }

        String getTableName() {
            return tableName;
        }

        String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Matcher for URIs used in this content provider.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The empty loop still calls UriType.values(), forcing the enum class to initialize here,
        // after uriMatcher has been created, so every constructor registers its path into a live
        // matcher before any URI is matched.
        for (final UriType uriType : UriType.values()) {
            // already set up during initialization of uriType.
        }
    }

    /**
     * The database associated with this content provider.
     */
    private SQLiteDatabase database;

    /**
     * ContentProvider standard constructor.
     */
    public DataCollectionProvider() {
        super();
    }

    /**
     * Match codes are ordinals, so the code indexes the constant array directly; a URI with path
     * deviceInfo/7 matches code 1 and yields DEVICE_INFO_ID. An unregistered path gives
     * UriMatcher.NO_MATCH (-1) and is rejected with IllegalArgumentException.
     */
    private static UriType matchUriType(final Uri uri) {
        final int type = uriMatcher.match(uri);

        if (type < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return UriType.class.getEnumConstants()[type];
    }

    /**
     * Synchronized so concurrent callers share one connection; a new helper is built only when
     * nothing is cached or the cached database was closed, and getWritableDatabase creates or
     * upgrades the file on first use.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            DatabaseHelper helper = new DatabaseHelper(context, "DataCollectionProvider.db");

            database = helper.getWritableDatabase();
            if (database != null) {
                database.setLockingEnabled(true);
            }
        }
        return database;
    }

    /**
     * This class permits database upgrades for the database settings used in this content provider.
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Schema version 2 with the default cursor factory; raising this number makes
         * SQLiteOpenHelper call onUpgrade on existing files.
         */
        DatabaseHelper(Context context, String name) {
            super(context, name, null, 2);
        }

        /**
         * Runs only for a new database file and creates all three tables through their contract
         * classes.
         */
        public void onCreate(SQLiteDatabase db) {
            Log.d(logTag, "Creating DataCollectionProvider database");
            DeviceDataContract.DeviceInfoTable.createTable(db);
            DeviceDataContract.ThirdAppInfoTable.createTable(db);
            DeviceDataContract.MountedSdkAppInfoTable.createTable(db);
        }

        /**
         * Each table migrates itself, and all three receive the same old and new version numbers.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DeviceDataContract.DeviceInfoTable.onUpgrade(db, oldVersion, newVersion);
            DeviceDataContract.ThirdAppInfoTable.onUpgrade(db, oldVersion, newVersion);
            DeviceDataContract.MountedSdkAppInfoTable.onUpgrade(db, oldVersion, newVersion);
        }

        public void onOpen(SQLiteDatabase db) {
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final UriType uriType = matchUriType(uri);

        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        int result = -1;

        switch (uriType) {
        // all queries which require an ID as argument
        case DEVICE_INFO_ID:
        case THIRD_APP_INFO_ID:
        case MOUNTED_SDK_APP_INFO_ID:
            // For a row URI such as deviceInfo/42 the path segments are deviceInfo and 42, so
            // index 1 is the row id.
            final String id = uri.getPathSegments().get(1);

            // Narrows the caller's selection to that row: selection "name = ?" with args {"x"} and
            // id 42 runs as "_id = ? AND (name = ?)" with {"42", "x"}.
            result =
                    db.delete(uriType.getTableName(), appendIdSelection(selection), prependIdArg(id, selectionArgs));
            break;
        case DEVICE_INFO:
        case THIRD_APP_INFO:
        case MOUNTED_SDK_APP_INFO:
            result = db.delete(uriType.getTableName(), selection, selectionArgs);
            break;
        default:
            break;
        }
        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public String getType(final Uri uri) {
        return matchUriType(uri).getMimeType();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final UriType uriType = matchUriType(uri);

        Uri result = null;

        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        switch (uriType) {
        case DEVICE_INFO:
        case THIRD_APP_INFO:
        case MOUNTED_SDK_APP_INFO:

            // The "foo" argument is the null-column hack SQLiteDatabase.insert uses when values is
            // empty so a statement can still be formed; insert returns -1 on failure, and then
            // null is returned instead of a row URI.
            final long id = db.insert(uriType.getTableName(), "foo", values);
            if (id == -1) {
                result = null;
            } else {
                // The new row id is appended to the table URI, so thirdAppInfo with id 15 becomes
                // thirdAppInfo/15.
                result = ContentUris.withAppendedId(uri, id);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            return result;
        // Row URIs are rejected because an insert always creates its own id.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        }
    }

    @Override
    public ContentProviderResult[] applyBatch(
            final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        // Operations run inside one transaction, each receiving the results array and its index so
        // it can refer back to earlier results; if any operation throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results =
                    new ContentProviderResult[numOperations];

            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
                // Lets threads waiting on this database run between operations; SQLiteDatabase
                // does this by committing the work so far and starting a new transaction.
                db.yieldIfContendedSafely();
            }

            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        final UriType uriType = matchUriType(uri);

        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        int numberInserted = 0;
        // All rows go into one transaction, so a failure on any row rolls back the whole batch and
        // the exception reaches the caller.
        db.beginTransaction();
        try {
            switch (uriType) {
            case DEVICE_INFO:
                // using compiled statements for stuff
                final SQLiteStatement deviceInfoInsert =
                    db.compileStatement(DeviceDataContract.DeviceInfoTable.getInsertSql());

                // One compiled statement is reused for every row; clearBindings after each execute
                // keeps values bound for one row from carrying into the next, and the finally
                // block closes the statement even when a row fails.
                try {
                    for (final ContentValues value : values) {
                        DeviceDataContract.DeviceInfoTable.bindValues(deviceInfoInsert, value);
                        deviceInfoInsert.execute();
                        deviceInfoInsert.clearBindings();
                    }
                } finally {
                    deviceInfoInsert.close();
                }
                db.setTransactionSuccessful();
                // The count is the input length because any failing row would have thrown before
                // this point; an empty array commits nothing and returns 0.
                numberInserted = values.length;
                break;
            // Same pattern as deviceInfo, using the ThirdAppInfo contract's insert SQL and binder.
            case THIRD_APP_INFO:
                // using compiled statements for stuff
                final SQLiteStatement thirdAppInfoInsert =
                    db.compileStatement(DeviceDataContract.ThirdAppInfoTable.getInsertSql());

                try {
                    for (final ContentValues value : values) {
                        DeviceDataContract.ThirdAppInfoTable.bindValues(thirdAppInfoInsert, value);
                        thirdAppInfoInsert.execute();
                        thirdAppInfoInsert.clearBindings();
                    }
                } finally {
                    thirdAppInfoInsert.close();
                }
                db.setTransactionSuccessful();
                numberInserted = values.length;
                break;
            // Same pattern again with the MountedSdkAppInfo contract.
            case MOUNTED_SDK_APP_INFO:
                // using compiled statements for stuff
                final SQLiteStatement mountedSdkAppInsert =
                    db.compileStatement(DeviceDataContract.MountedSdkAppInfoTable.getInsertSql());

                try {
                    for (final ContentValues value : values) {
                        DeviceDataContract.MountedSdkAppInfoTable.bindValues(mountedSdkAppInsert, value);
                        mountedSdkAppInsert.execute();
                        mountedSdkAppInsert.clearBindings();
                    }
                } finally {
                    mountedSdkAppInsert.close();
                }
                db.setTransactionSuccessful();
                numberInserted = values.length;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

        } finally {
            db.endTransaction();
        }
        // Reached only when no exception was thrown, after the transaction has ended.
        context.getContentResolver().notifyChange(uri, null);
        return numberInserted;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        // first: always figure out what the query was for
        final UriType uriType = matchUriType(uri);
        Cursor c = null;

        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        switch (uriType) {
        // all queries which require an ID as argument
        case DEVICE_INFO_ID:
        case THIRD_APP_INFO_ID:
        case MOUNTED_SDK_APP_INFO_ID:
            final String id = uri.getPathSegments().get(1);

            // Same _id narrowing as in delete, with the id placed first among the arguments.
            c =
                    db.query(uriType.getTableName(), projection, appendIdSelection(selection),
                            prependIdArg(id, selectionArgs), null, null, sortOrder);
            break;
        case DEVICE_INFO:
        case THIRD_APP_INFO:
        case MOUNTED_SDK_APP_INFO:
            c = db.query(uriType.getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
            break;
        default:
        }

        // Registering the URI lets the cursor hear of later changes reported through notifyChange;
        // a temporary provider skips it.
        if (c != null && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * Always puts "_id = ?" first and wraps any caller selection in parentheses so an OR inside it
     * cannot escape the id restriction; a null selection yields just "_id = ?".
     */
    private String appendIdSelection(final String selection) {
        final StringBuilder sb = new StringBuilder(256);
        sb.append(BaseColumns._ID).append(" = ?");

        if (selection != null) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    /**
     * Puts the id at index 0 to match the leading placeholder from appendIdSelection; a null array
     * becomes {id}, otherwise the arguments shift right by one, so {"a", "b"} with id "3" becomes
     * {"3", "a", "b"}.
     */
    private String[] prependIdArg(final String id, final String[] selectionArgs) {
        // simple case
        if (selectionArgs == null) {
            return new String[] { id };
        }
        final int length = selectionArgs.length;
        final String[] newSelectionArgs = new String[length + 1];
        newSelectionArgs[0] = id;
        System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, length);
        return newSelectionArgs;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // first: always figure out what the query was for
        final UriType uriType = matchUriType(uri);

        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        int result = -1;

        switch (uriType) {
        // all queries which require an ID as argument
        case DEVICE_INFO_ID:
        case THIRD_APP_INFO_ID:
        case MOUNTED_SDK_APP_INFO_ID:

            final String id = uri.getPathSegments().get(1);
            // Same row narrowing as in delete and query.
            result =
                    db.update(uriType.getTableName(), values, appendIdSelection(selection),
                            prependIdArg(id, selectionArgs));
            break;
        case DEVICE_INFO:
        case THIRD_APP_INFO:
        case MOUNTED_SDK_APP_INFO:
            result = db.update(uriType.getTableName(), values, selection, selectionArgs);
            break;
        default:
            break;
        }
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is created by the first call that needs it, through
        // getDatabase.
        return true;
    }

}
