package com.altetix.sdk.push.ui.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of SmartPushActivity, knowing the push task whose page it shows.
 */
public class WebView_Gs extends WebView {
    private String taskId;

    public WebView_Gs(Context context) {
        super(context);
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
