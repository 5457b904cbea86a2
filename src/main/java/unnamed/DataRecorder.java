/*
 * Static entry points the game calls to log player events. Each method first resolves the
 * application context and drops the event when that fails. Session events (resume, pause, login
 * and logout) go to the LoginRecordManager singleton. Payments, levels, missions, coins and
 * consumption are built into a record on the calling thread and handed to a new RecordHandlerTask.
 * Because a record reads GameInfo in its constructor, it carries the server and channel set before
 * the call. startUploader separately creates and starts the single CollectTask kept for the
 * process.
 */
package unnamed;

import android.content.Context;

public class DataRecorder {
    private static boolean initialized = false;
    /**
     * Created by the first startUploader call and reused by later ones.
     */
    private static CollectTask uploader;

    public static void recordResume(Context context) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        LoginRecordManager.getInstance().onResume(appContext);
    }

    public static void recordPause(Context context) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        LoginRecordManager.getInstance().onPause(appContext);
    }

    public static void recordLogin(Context context, String playerId) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        LoginRecordManager.getInstance().onLogin(context, playerId);
    }

    public static void recordLogout(Context context) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        // Logout only marks the player id for clearing; the in-memory login record keeps it until
        // the next resume.
        LoginRecordManager.getInstance().onLogout(appContext);

    }

    public static void recordPayment(Context context,
                                     String playerId,
                                     float amount,
                                     String paymentChannel,
                                     String currency,
                                     int coinAmount,
                                     String orderId,
                                     int level)
    {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        // The record takes its timestamp here, so it carries the time of this call however late
        // the task handles it.
        PaymentRecord paymentRecord = new PaymentRecord(appContext, playerId,
                amount,
                paymentChannel,
                currency,
                coinAmount,
                orderId,
                level);

        // Each call starts its own task; nothing is kept here after execute.
        new RecordHandlerTask(appContext, paymentRecord).execute();
    }

    public static void recordLevelJoin(Context context, String playerId, int playerLevel) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        LevelRecord levelRecord = new LevelRecord(appContext, playerId, playerLevel);
        // A level record holds either a join or a leave time; joining and leaving produce two
        // separate records, not one paired record.
        levelRecord.markJoin();

        new RecordHandlerTask(appContext, levelRecord).execute();
    }

    public static void recordLevelLeave(Context context, String playerId, int playerLevel) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }
        LevelRecord levelRecord = new LevelRecord(appContext, playerId, playerLevel);
        // With only the leave time set, the JSON carries leave_timestamp instead of
        // join_timestamp.
        levelRecord.markLeave();

        new RecordHandlerTask(appContext, levelRecord).execute();
    }

    public static void recordMissionStart(Context context, String playerId, String missionId, String missionName) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        MissionRecord missionRecord = new MissionRecord(appContext, playerId, missionId, missionName);
        // Mission start and end follow the same rule of one timestamp per record.
        missionRecord.markJoin();

        new RecordHandlerTask(appContext, missionRecord).execute();

    }

    public static void recordMissionEnd(Context context, String playerId, String missionId, String missionName) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        MissionRecord missionRecord = new MissionRecord(appContext, playerId, missionId, missionName);
        missionRecord.markLeave();

        new RecordHandlerTask(appContext, missionRecord).execute();

    }

    public static void recordCoin(Context context, String playerId, int coinAmount) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        CoinRecord coinRecord = new CoinRecord(appContext, playerId, coinAmount);
        new RecordHandlerTask(appContext, coinRecord).execute();
    }

    public static void recordConsumption(Context context,
                                         String playerId,
                                         String itemId,
                                         String itemName,
                                         int itemAmount,
                                         int coinAmount) {
        Context appContext = resolveAppContext(context);
        if (null == appContext) {
            return;
        }

        ConsumptionRecord consumptionRecord = new ConsumptionRecord(appContext, playerId, itemId, itemName, itemAmount, coinAmount);
        new RecordHandlerTask(appContext, consumptionRecord).execute();

    }

    /**
     * Synchronized on the class, so concurrent callers create at most one CollectTask; a task that
     * exists but is not running is restarted, not replaced.
     */
    public static void startUploader(Context context) {
        synchronized (DataRecorder.class) {
            if (null == uploader) {
                // The given context is used only when the task is first created; later calls
                // ignore theirs.
                uploader = new CollectTask(context);
            }

            if (!uploader.isRunning()) {
                uploader.start();
            }
        }
    }

    /**
     * Logs and returns null when the context or its application context is null; every caller
     * treats null as a reason to drop the event.
     */
    private static Context resolveAppContext(Context context) {
        if (null == context) {
            AppLogger.log("context is null");
            return null;
        }

        Context appContext = context.getApplicationContext();
        if (null == appContext) {
            AppLogger.log("appContext is null");
            return null;
        }

        return appContext;
    }

}
