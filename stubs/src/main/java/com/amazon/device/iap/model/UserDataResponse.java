package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon in-app purchasing answer to getUserData.
 */
public class UserDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
