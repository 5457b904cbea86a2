package unnamed;

/**
 * Push connection settings. The host is the system property altetix.push.host, by default this
 * machine; SmartPushService gives the port.
 */
public class PushConfig {
    public static final int PROTOCOL_3 = 3;
    public static final String HOST = System.getProperty("altetix.push.host", "localhost");
}
