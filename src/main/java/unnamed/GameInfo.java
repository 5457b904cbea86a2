/*
 * Holds the current server and channel as static strings shared by the whole process. Each starts
 * as null and changes only through its setter.
 */
package unnamed;

/**
 * 始终维护当前服务器区服&渠道信息，记录每个日志行为（包括付费行为）同时输出以上信息
 */

public class GameInfo {
    /**
     * Records read these fields when they are constructed or refreshed, so a value set later does
     * not reach records already built.
     */
    private static String serverId;
    private static String serverName;
    private static String channelId;
    private static String channelName;

    public static String getServerId() {
        return serverId;
    }

    public static void setServerId(String serverId) {
        GameInfo.serverId = serverId;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String serverName) {
        GameInfo.serverName = serverName;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setChannelId(String channelId) {
        GameInfo.channelId = channelId;
    }

    public static String getChannelName() {
        return channelName;
    }

    public static void setChannelName(String channelName) {
        GameInfo.channelName = channelName;
    }

}
