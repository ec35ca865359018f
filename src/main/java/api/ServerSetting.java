package api;

/**
 * The setting that points the app at another server. The code names its own hosts, all placeholders under the
 * reserved ".example" domain. When the JVM system property "kktv.server" holds a server address (for example
 * "http://127.0.0.1:8080", set by the local stand-in server for tests and the start command), a request for one of
 * those hosts goes to that address instead, with the same path and query. Without the property every URL is used as
 * written.
 */
public final class ServerSetting {

    public static final String PROPERTY = "kktv.server";

    private ServerSetting() {
    }

    public static String route(String url) {
        String server = System.getProperty(PROPERTY);
        int hostStart = url == null ? -1 : url.indexOf("://");
        if (server == null || server.isEmpty() || hostStart < 0) {
            return url;
        }
        hostStart += 3;
        int pathStart = hostStart;
        while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
            pathStart++;
        }
        String host = url.substring(hostStart, pathStart).replaceFirst(":\\d*$", "").toLowerCase();
        return host.endsWith(".example") ? server + url.substring(pathStart) : url;
    }
}
