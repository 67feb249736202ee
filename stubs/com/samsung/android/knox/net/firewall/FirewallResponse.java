// Stand-in for the Knox SDK's FirewallResponse: the outcome of one firewall change.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, NO_CHANGES, FAILED }

    public enum ErrorCode { NO_ERROR, INVALID_PARAMETER_ERROR }

    private final Result result;
    private final ErrorCode errorCode;
    private final String message;

    public FirewallResponse(Result result, ErrorCode errorCode, String message) {
        this.result = result;
        this.errorCode = errorCode;
        this.message = message;
    }

    static FirewallResponse of(boolean changed, String message) {
        return new FirewallResponse(changed ? Result.SUCCESS : Result.NO_CHANGES, ErrorCode.NO_ERROR, message);
    }

    static FirewallResponse invalid(String message) {
        return new FirewallResponse(Result.FAILED, ErrorCode.INVALID_PARAMETER_ERROR, message);
    }

    public Result getResult() {
        return result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
