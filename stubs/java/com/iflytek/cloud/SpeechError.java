// Stand-in for the iFlytek speech SDK: an error code with its description (the exception message).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
