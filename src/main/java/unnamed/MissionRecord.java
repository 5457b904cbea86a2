/*
 * Records a player starting or ending a mission, with mission id and name and a single timestamp,
 * nested under "mission".
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionRecord extends BaseRecord {
    protected int joinTimestamp;
    protected int leaveTimestamp;
    protected String missionId;
    protected String missionName;

    public MissionRecord(Context appContext, String playerId, String missionId, String missionName) {
        super(appContext);
        this.playerId = playerId;
        this.missionId = missionId;
        this.missionName = missionName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("mission_id", missionId);
        jsonObject.put("mission_name", missionName);
        // Same rule as level records: a nonzero join time wins; otherwise leave_timestamp is
        // written, as 0 if markLeave was never called.
        if (0 != joinTimestamp) {
            jsonObject.put("join_timestamp", joinTimestamp);
        } else {
            jsonObject.put("leave_timestamp", leaveTimestamp);
        }

        return jsonObject;
    }

    @Override
    public JSONObject toWrappedJson() throws JSONException {
        JSONObject recordJson = new JSONObject();
        recordJson.put("mission",toJson());
        return recordJson;
    }

    public void markJoin() {
        // Each call overwrites the time with the current second; the last call made before
        // serialization decides the value.
        joinTimestamp = currentTimestamp();
    }

    public void markLeave() {
        leaveTimestamp = currentTimestamp();
    }
}
