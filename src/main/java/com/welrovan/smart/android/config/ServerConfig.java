package com.welrovan.smart.android.config;

/**
 * The one setting behind every server URL that the code names: the system property
 * "launcher.server". Unset, each URL stays as written. Set (to a base such as
 * "http://127.0.0.1:8080/"), each http(s) URL goes to that server as base + host + path, which is
 * where the stand-in server in stubs/ answers for that host.
 */
public final class ServerConfig {
    public static final String PROPERTY = "launcher.server";

    private ServerConfig() {
    }

    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        // A URL that already starts with the base passes through, so calling twice doesn't nest
        // the base.
        if (base == null || base.isEmpty() || url == null || url.startsWith(base)) {
            return url;
        }
        int scheme = url.indexOf("://");
        // Non-http schemes and strings without "://" are returned unchanged.
        if (scheme < 0 || !url.startsWith("http")) {
            return url;
        }
        String rest = url.substring(scheme + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        // Any port is dropped from the host.
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return (base.endsWith("/") ? base : base + "/") + host + path;
    }
}
