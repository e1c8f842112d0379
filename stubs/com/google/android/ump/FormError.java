/* Stand-in for Google's User Messaging Platform (consent form; not served by a registry here): no consent form exists, so consent is reported as not required and the app goes on as after a finished form. Only the members the app calls. */
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
