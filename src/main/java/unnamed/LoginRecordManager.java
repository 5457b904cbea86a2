/*
 * Tracks sessions through one shared LoginRecord. Resume stamps its resume time, and pause stamps
 * its pause time and sends a clone. Login sets the player id, and logout clears it. The record is
 * created by the first resume, pause or login and reused afterwards, so its server and channel
 * fields keep the values read at that point.
 */
package unnamed;

import android.content.Context;

public class LoginRecordManager {
    private static LoginRecordManager instance;
    private LoginRecord currentRecord;
    private LoginRecord lastRecord;
    /**
     * Set by logout and consumed by the next resume, which then clears the player id from the
     * preferences and from the record.
     */
    private boolean logoutPending;


    private LoginRecordManager() {

    }

    public static LoginRecordManager getInstance() {
        if (null == instance) {
            instance = new LoginRecordManager();
        }

        return instance;
    }

    public void onResume(Context context) {
        if (null != currentRecord) {
            lastRecord = currentRecord;
        } else {
            currentRecord = new LoginRecord(context);
        }
        if (logoutPending) {
            GeneralConfig.getInstance(context).clearPlayerId();
            currentRecord.setPlayerId(null);
            logoutPending = false;
        }


        currentRecord.setResumeTime(currentTimeSeconds());
    }

    public void onPause(Context context) {
        if (null == currentRecord) {
            currentRecord = new LoginRecord(context);
        }

        currentRecord.setPauseTime(currentTimeSeconds());
        try {
            // The clone freezes this session's times: after a resume at 1000 and a pause at 1600,
            // the sent copy keeps resume 1000 even when the next resume sets 2200 on the shared
            // record.
            new RecordHandlerTask(context, (BaseRecord) currentRecord.clone()).execute();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void onLogin(Context context, String playerId) {
        if (null == currentRecord) {
            currentRecord = new LoginRecord(context);
        }

        currentRecord.setPlayerId(playerId);
        GeneralConfig.getInstance(context).savePlayerId(playerId);
    }

    public void onLogout(Context context) {
        logoutPending = true;
        GeneralConfig.getInstance(context).clearPlayerId();
    }

    public int currentTimeSeconds() {
        return (int)(System.currentTimeMillis() / 1000);
    }




}
