/*
 * Records one purchase: the money amount and currency, the payment channel, the coins granted, the
 * order id and the player's level, plus the second the record was built, all nested under
 * "payment".
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRecord extends BaseRecord {
    /**
     * Initialized after BaseRecord's constructor and before this constructor's body, so it marks
     * construction time, not upload time.
     */
    protected int timestamp = currentTimestamp();
    protected float amount;
    protected String paymentChannel;
    protected String currency;
    protected int coinAmount;
    protected String orderId;
    protected int level;

    public PaymentRecord(Context appContext, String playerId, float amount, String paymentChannel, String currency, int coinAmount, String orderId, int level) {
        super(appContext);
        // Sets the inherited player id field directly, as setPlayerId would.
        this.playerId = playerId;
        this.amount = amount;
        this.paymentChannel = paymentChannel;
        this.currency = currency;
        this.coinAmount = coinAmount;
        this.orderId = orderId;
        this.level = level;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("timestamp", timestamp);
        jsonObject.put("amount", amount);
        jsonObject.put("payment_channel", paymentChannel);
        jsonObject.put("currency", currency);
        jsonObject.put("coin_amount", coinAmount);
        jsonObject.put("order_id", orderId);
        jsonObject.put("level", level);

        return jsonObject;
    }

    @Override
    public JSONObject toWrappedJson() throws JSONException {
        JSONObject recordJson = new JSONObject();
        recordJson.put("payment",toJson());
        return recordJson;
    }
}
