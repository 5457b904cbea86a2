package unnamed;

/**
 * What a crash report tells: sdk version, phone model, game package and version, error detail.
 */
public class ErrorMessage {
    public String sdkVersion;
    public String phoneModel;
    public String apkName;
    public String apkVersion;
    public String errorDetailMsg;
}
