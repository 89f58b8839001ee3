// Stand-in for Google Mobile Ads (not the vendor's code): an ad request carries nothing here.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code of a request the SDK refuses, such as one without an ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
