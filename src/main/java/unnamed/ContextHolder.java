package unnamed;

import android.content.Context;

/**
 * Holds the {@link android.content.Context} object
 */
public class ContextHolder {
    /**
     * Set once by the constructor and never reassigned.
     */
    private Context context;

    public ContextHolder(Context ctx) {
        context = ctx;
    }
}
