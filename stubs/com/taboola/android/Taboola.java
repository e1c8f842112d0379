package com.taboola.android;

/**
 * Stand-in for the Taboola SDK (an ad and content-recommendation service, not served by any
 * registry): it keeps the publisher and builds classic pages whose units load no content.
 */
public final class Taboola {
    private static TBLPublisherInfo publisherInfo;

    private Taboola() {
    }

    public static void init(TBLPublisherInfo info) {
        publisherInfo = info;
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage(pageUrl, pageType);
    }
}
