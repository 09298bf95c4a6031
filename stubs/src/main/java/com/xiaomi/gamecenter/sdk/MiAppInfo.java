package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi game SDK's app credentials. */
public class MiAppInfo {

    String appId;
    String appKey;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
