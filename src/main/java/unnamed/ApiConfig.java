package unnamed;

/**
 * The data server's base address: the system property altetix.api.baseUrl, by default the stub
 * server on this machine.
 */
public class ApiConfig {
    public static final String baseUrl = System.getProperty("altetix.api.baseUrl", "http://localhost:6226");
}
