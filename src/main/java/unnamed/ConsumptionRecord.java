/*
 * Records a player spending coins on items: the base fields plus item id, name, amount and coin
 * cost, and the second the record was built, all nested under "consumption".
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionRecord extends BaseRecord {
    /**
     * Field initializers run after BaseRecord's constructor and before this constructor's body, so
     * this is the moment of construction, not of serialization or upload.
     */
    protected int timestamp = currentTimestamp();
    protected String itemId;
    protected String itemName;
    protected int itemAmount;
    protected int coinAmount;

    public ConsumptionRecord(Context appContext, String playerId, String itemId, String itemName, int itemAmount, int coinAmount) {
        super(appContext);

        this.playerId = playerId;
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
        this.coinAmount = coinAmount;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("timestamp", timestamp);
        jsonObject.put("item_id", itemId);
        jsonObject.put("item_name", itemName);
        jsonObject.put("item_amount", itemAmount);
        jsonObject.put("coin_amount", coinAmount);

        return jsonObject;
    }

    @Override
    public JSONObject toWrappedJson() throws JSONException {
        JSONObject recordJson = new JSONObject();
        recordJson.put("consumption",toJson());
        return recordJson;
    }
}
