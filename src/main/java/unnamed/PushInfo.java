package unnamed;

import org.json.JSONObject;

/**
 * A push as the push server sends it: {"type": 5, "title": "...", "content": "...", "url": "...",
 * "taskId": "..."}. Type 5 goes to the game as it is; the others become a notification.
 */
public class PushInfo {
    private int type;
    private String title;
    private String content;
    private String url;
    private String taskId;

    public PushInfo(JSONObject json) {
        type = json.optInt("type");
        title = json.optString("title");
        content = json.optString("content");
        url = json.optString("url");
        taskId = json.optString("taskId");
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getTaskId() {
        return taskId;
    }
}
