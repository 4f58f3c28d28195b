// Stand-in for the in-app billing helper (a billing service, not rebuilt here): the outcome of
// one helper call; response 0 is success.
package com.android.vending.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The real class puts a response description, not the bare number, into its message.
        return "IabResult: " + message + " (response " + response + ")";
    }
}
