package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi game SDK's result codes. */
public final class MiErrorCode {

    public static final int MI_XIAOMI_GAMECENTER_SUCCESS = 0;
    public static final int MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL = -102;
    public static final int MI_XIAOMI_PAYMENT_SUCCESS = 0;
    public static final int MI_XIAOMI_PAYMENT_ERROR_CANCEL = -18004;
    public static final int MI_XIAOMI_PAYMENT_ERROR_PAY_FAILURE = -18005;
}
