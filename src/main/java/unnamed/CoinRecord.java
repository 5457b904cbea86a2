/*
 * Adds a coin amount to the shared record fields and nests the result under "coin". Unlike the
 * payment and consumption records, it carries no timestamp of its own.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinRecord extends BaseRecord {

    protected int coinAmount;

    public CoinRecord(Context appContext, String playerId, int coinAmount) {
        super(appContext);

        this.coinAmount = coinAmount;
        this.playerId = playerId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("coin_amount", coinAmount);
        return jsonObject;
    }

    @Override
    public JSONObject toWrappedJson() throws JSONException {
        JSONObject recordJson = new JSONObject();
        // Produces {"coin": {...base fields..., "coin_amount": n}}.
        recordJson.put("coin",toJson());
        return recordJson;
    }
}
