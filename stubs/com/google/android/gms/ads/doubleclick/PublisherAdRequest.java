package com.google.android.gms.ads.doubleclick;

/** Stand-in for the Mobile Ads SDK's PublisherAdRequest: no ad service is rebuilt, so a request holds nothing. */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
