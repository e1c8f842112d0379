/* Stand-in for Google's User Messaging Platform (consent form; not served by a registry here): no consent form exists, so consent is reported as not required and the app goes on as after a finished form. Only the members the app calls. */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
