package com.mivotor.fcsdk.android.phone;

/**
 * Wrapper class for information associated to the callStatus.
 * Depending of the callStatus is possible that information like "message", "reason" and "errorCode" have values or not.
 */
@SuppressWarnings("WeakerAccess")
public class CallStatusInfo {

    private final CallStatus callStatus;
    private final boolean isError;
    private final String message;
    private final String reason;
    private final String errorCode;

    /**
     * Plain status: isError is false, and message, reason and errorCode are all null.
     */
    public CallStatusInfo(CallStatus status) {
        this(status, false, null, null, null);
    }

    /**
     * Protected, so outside code uses the status-only constructor or the Builder. Only callStatus
     * is required; the other fields may be null.
     */
    protected CallStatusInfo(CallStatus callStatus,
                             boolean isError,
                             String message,
                             String reason,
                             String errorCode) {

        // Checked here and the field is final, so getCallStatus never returns null.
        if (callStatus == null) {
            throw new RuntimeException("callStatus cannot be null");
        }

        this.callStatus = callStatus;
        this.isError = isError;
        this.message = message;
        this.reason = reason;
        this.errorCode = errorCode;
    }

    /**
     * Status of the call. {@link CallStatus}
     **/
    public CallStatus getCallStatus() {
        return callStatus;
    }

    /**
     * isError - TRUE indicates an error was detected.
     */
    public boolean isError() {
        return isError;
    }

    /**
     * Error message if available or NULL.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Reason of the failed call event or NULL.
     */
    public String getReason() {
        return reason;
    }

    /**
     * Error code if available or NULL.
     */
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Null fields print literally, e.g. "CallStatusInfo callStatus:ENDED isError:false
        // message:null reason:null errorCode:null". A subclass prints its own simple name instead.
        return String.format("%s callStatus:%s isError:%b message:%s reason:%s errorCode:%s",
                getClass().getSimpleName(), callStatus, isError, message, reason, errorCode);
    }

    /**
     * Helper class to build or configure a new CallStatusInfo instance.
     */
    public static class Builder {

        private boolean isError = false;
        private String message;
        private String reason;
        private String errorCode;

        /**
         * The status is given at build time rather than stored. Fields are not reset after build,
         * so one configured Builder can produce infos for several statuses with the same details.
         */
        public CallStatusInfo build(CallStatus callStatus) {
            return new CallStatusInfo(callStatus, isError, message, reason, errorCode);
        }

        public Builder isError(boolean error) {
            this.isError = error;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

    }


}
