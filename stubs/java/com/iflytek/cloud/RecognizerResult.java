// Stand-in for the iFlytek speech SDK: one recognition result as the service's JSON text.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
