package com.taboola.android;

/** Stand-in for the Taboola SDK: the publisher name given to Taboola.init. */
public class TBLPublisherInfo {
    private final String publisherName;

    public TBLPublisherInfo(String publisherName) {
        this.publisherName = publisherName;
    }
}
