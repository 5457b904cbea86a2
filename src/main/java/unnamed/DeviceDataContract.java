/*
 * Describes three tables, each a name plus an ordered array of text columns. Each table class
 * passes its array to the same private helpers, which build the CREATE and INSERT SQL by joining
 * the column names and bind a row's values. A single array order fixes both the placeholder order
 * in the INSERT and the bind index of each value. An upgrade drops the table and makes it anew,
 * losing its rows.
 */
package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * The tables of DataCollectionProvider: each has an _id and a few text columns.
 */
public final class DeviceDataContract {

    public static final class DeviceInfoTable {
        public static final String TABLE_NAME = "deviceInfo";
        public static final String DEVICE_ID = "device_id";
        public static final String MODEL = "model";
        public static final String OS_VERSION = "os_version";
        /**
         * This order is the column order of the INSERT and the bind index of each value: device_id
         * binds at 1, model at 2, os_version at 3.
         */
        private static final String[] COLUMNS = {DEVICE_ID, MODEL, OS_VERSION};

        public static void createTable(SQLiteDatabase db) {
            DeviceDataContract.createTable(db, TABLE_NAME, COLUMNS);
        }

        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DeviceDataContract.onUpgrade(db, TABLE_NAME, COLUMNS);
        }

        public static String getInsertSql() {
            return DeviceDataContract.getInsertSql(TABLE_NAME, COLUMNS);
        }

        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            DeviceDataContract.bindValues(statement, values, COLUMNS);
        }
    }

    public static final class ThirdAppInfoTable {
        public static final String TABLE_NAME = "thirdAppInfo";
        public static final String PACKAGE_NAME = "package_name";
        public static final String APP_NAME = "app_name";
        public static final String VERSION_NAME = "version_name";
        private static final String[] COLUMNS = {PACKAGE_NAME, APP_NAME, VERSION_NAME};

        public static void createTable(SQLiteDatabase db) {
            DeviceDataContract.createTable(db, TABLE_NAME, COLUMNS);
        }

        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DeviceDataContract.onUpgrade(db, TABLE_NAME, COLUMNS);
        }

        public static String getInsertSql() {
            return DeviceDataContract.getInsertSql(TABLE_NAME, COLUMNS);
        }

        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            DeviceDataContract.bindValues(statement, values, COLUMNS);
        }
    }

    public static final class MountedSdkAppInfoTable {
        public static final String TABLE_NAME = "mountedSdkAppInfo";
        public static final String PACKAGE_NAME = "package_name";
        public static final String APP_ID = "app_id";
        public static final String SDK_VERSION = "sdk_version";
        private static final String[] COLUMNS = {PACKAGE_NAME, APP_ID, SDK_VERSION};

        public static void createTable(SQLiteDatabase db) {
            DeviceDataContract.createTable(db, TABLE_NAME, COLUMNS);
        }

        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DeviceDataContract.onUpgrade(db, TABLE_NAME, COLUMNS);
        }

        public static String getInsertSql() {
            return DeviceDataContract.getInsertSql(TABLE_NAME, COLUMNS);
        }

        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            DeviceDataContract.bindValues(statement, values, COLUMNS);
        }
    }

    private static void createTable(SQLiteDatabase db, String table, String[] columns) {
        // Joining with " TEXT, " types every column but the last, and the trailing " TEXT" types
        // that one. For deviceInfo this gives "CREATE TABLE deviceInfo (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, device_id TEXT, model TEXT, os_version TEXT)".
        db.execSQL("CREATE TABLE " + table + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(" TEXT, ", columns) + " TEXT)");
    }

    /**
     * The collected data is only a cache of the device's state, so an older table is made anew.
     */
    private static void onUpgrade(SQLiteDatabase db, String table, String[] columns) {
        // The version numbers are not looked at; any upgrade call drops the table and its rows.
        db.execSQL("DROP TABLE IF EXISTS " + table);
        createTable(db, table, columns);
    }

    private static String getInsertSql(String table, String[] columns) {
        String[] placeholders = new String[columns.length];
        java.util.Arrays.fill(placeholders, "?");
        // For deviceInfo this gives "INSERT INTO deviceInfo (device_id, model, os_version) VALUES
        // (?, ?, ?)", with one placeholder per column in the same order.
        return "INSERT INTO " + table + " (" + TextUtils.join(", ", columns) + ") VALUES ("
                + TextUtils.join(", ", placeholders) + ")";
    }

    /**
     * Binds each column's value, or null where the values lack it.
     */
    private static void bindValues(SQLiteStatement statement, ContentValues values, String[] columns) {
        // SQLite bind indexes start at 1, so column i binds at i + 1, matching the placeholder
        // order of getInsertSql.
        for (int i = 0; i < columns.length; i++) {
            // getAsString turns a non-string value into text and gives null for a missing key. A
            // missing column therefore binds as NULL instead of keeping a value bound earlier to a
            // reused statement.
            String value = values.getAsString(columns[i]);
            if (null == value) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, value);
            }
        }
    }
}
