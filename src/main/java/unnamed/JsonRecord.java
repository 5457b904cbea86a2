/*
 * Requires each record to produce its JSON nested under a type key.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonRecord {
    public abstract JSONObject toWrappedJson() throws JSONException;
}
