/*
 * Groups the server URLs, each built by appending a fixed path to ApiConfig.baseUrl when Paths is
 * first loaded.
 */
package unnamed;

public interface Endpoints {
    public static class Paths {
        public static final String mobilesUrl = ApiConfig.baseUrl + "/data/mobiles";
        public static final String recordsUrl = ApiConfig.baseUrl + "/data/records";
        public static final String deviceBindUrl = ApiConfig.baseUrl + "/device/bind";
        public static final String crashDumpsUrl = ApiConfig.baseUrl + "/data/crashdumps";
    }

}
