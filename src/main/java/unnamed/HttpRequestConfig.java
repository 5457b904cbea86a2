package unnamed;

/**
 * The HTTP methods HttpUtil sends.
 */
public enum HttpRequestConfig {
    POST
}
