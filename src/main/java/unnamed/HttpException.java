package unnamed;

import java.io.IOException;

/**
 * The server answered with a status outside 2xx.
 */
public class HttpException extends IOException {
    private int code;

    public HttpException(int code, String message) {
        super("HTTP " + code + ": " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
