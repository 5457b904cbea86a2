/*
 * Holds one app session, as a resume time and a pause time in seconds, nested under "login".
 * LoginRecordManager updates a single instance and sends clones of it.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRecord extends BaseRecord implements Cloneable {
    protected int resumeTimestamp;
    protected int pauseTimestamp;

    public LoginRecord(Context appContext) {
        super(appContext);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        // Both times are always written, as 0 when never set.
        jsonObject.put("resume_timestamp", resumeTimestamp)
                .put("pause_timestamp", pauseTimestamp);

        return jsonObject;
    }

    @Override
    public JSONObject toWrappedJson() throws JSONException {
        JSONObject recordJson = new JSONObject();
        recordJson.put("login",toJson());
        return recordJson;

    }

    public void setResumeTime(int resumeTime) {
        this.resumeTimestamp = resumeTime;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTimestamp = pauseTime;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        LoginRecord copy = null;
        try {
            copy = (LoginRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return copy;
    }
}
