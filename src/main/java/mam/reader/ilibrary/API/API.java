/*
 * Holds the online and offline server base addresses, one endpoint path relative to either base,
 * and the key and value that mark a successful server reply.
 */
package mam.reader.ilibrary.API;

public class API {

    public static final String DOMAIN_ONLINE = "https://api.library.example/";
    // the offline library server (DLS)
    public static final String DOMAIN_OFFLINE = "http://dls.library.example/";

    // relative to the base URL
    public static final String USER_ACTIVITIES_SHARE_POST = "user/activities/share";

    public static class RESPONSE {
        public static final String CODE = "code";
        public static final int SUCCESS = 200;
    }
}
