package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi game SDK's login callback. */
public interface OnLoginProcessListener {

    void finishLoginProcess(int code);
}
