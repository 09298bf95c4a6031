package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for the Xiaomi game SDK's logged-in account.
 */
public class MiAccountInfo {

    private final String uid;

    MiAccountInfo(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
