/*
 * Records a player entering or leaving a level, with the player level and a single timestamp,
 * nested under "level".
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelRecord extends BaseRecord {

    protected int joinTimestamp;
    protected int leaveTimestamp;

    protected int playerLevel;

    public LevelRecord(Context appContext, String playerId, int playerLevel) {
        super(appContext);

        this.playerId = playerId;
        this.playerLevel = playerLevel;

    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        // Join takes priority. After markJoin only join_timestamp is written; after only
        // markLeave, joinTimestamp is 0, so leave_timestamp is written; with neither call,
        // leave_timestamp is written as 0.
        if (0 != joinTimestamp) {
            jsonObject.put("join_timestamp", joinTimestamp);
        } else {
            jsonObject.put("leave_timestamp", leaveTimestamp);
        }

        jsonObject.put("player_level", playerLevel);
        return jsonObject;
    }

    @Override
    public JSONObject toWrappedJson() throws JSONException {
        JSONObject recordJson = new JSONObject();
        recordJson.put("level",toJson());
        return recordJson;
    }

    public void markJoin() {
        joinTimestamp = currentTimestamp();
    }

    public void markLeave() {
        leaveTimestamp = currentTimestamp();
    }


}
