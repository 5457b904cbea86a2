package unnamed;

/**
 * Delivers the device token as raw bytes, and separately the outcome of the token request.
 */
public interface TokenListener {
    /**
     * Get the byte[] representation of the device token. Use {@link HexUtil#toHexString(byte[])} to convert
     * the device token to its string representation
     *
     * @param deviceToken
     */
    void onTokenReceived(byte[] deviceToken);

    /**
     * Receives the result of the token request.
     *
     * @param result
     */
    void onResult(PushProtocol.TokenResult result);
}
