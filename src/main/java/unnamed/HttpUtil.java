/*
 * Sends HTTP requests with HttpURLConnection. request sets 15-second timeouts, the method and the
 * headers, writes the entity if there is one, and reads the body. It throws HttpException with the
 * status and error body when the status is outside 200 to 299, and always disconnects. postJson
 * adds the JSON headers and the app id and posts a UTF-8 body through request.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Sends one request and returns the response body; a status outside 2xx throws HttpException.
 */
public class HttpUtil {

    public static String request(HttpRequestConfig method, String url, HttpEntity entity,
                                 Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each limit is 15 seconds; running out throws SocketTimeoutException, an IOException
            // like every other failure here.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method.name());
            // headers must not be null; postJson always passes a map.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (null != entity) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // An error status is read from the error stream, which can be null; readAll then gives
            // "". A 404 with no body thus throws "HTTP 404: ".
            String body = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                throw new HttpException(code, body);
            }
            return body;
        } finally {
            // Runs on success and on every throw, including the HttpException above.
            connection.disconnect();
        }
    }

    /**
     * Posts JSON to the data server with the headers DeviceBindTask sends too.
     */
    public static String postJson(Context context, String url, String json) throws IOException {
        HashMap<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("Content-Type", "application/json");
        headersMap.put("charset", "UTF-8");
        // AppConfig gives the manifest value as text, so a numeric NGDS_APP_ID of 1001 is sent as
        // "1001".
        headersMap.put("App-id", AppConfig.getAppId(context));
        return request(HttpRequestConfig.POST, url, new ByteArrayEntity(json.getBytes("UTF-8")), headersMap);
    }

    private static String readAll(InputStream in) throws IOException {
        if (null == in) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return bytes.toString("UTF-8");
    }
}
