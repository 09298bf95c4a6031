package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Xiaomi game SDK: it logs in an app started with an app id and key, fails a
 * payment before login, and answers it "cancelled" unless setPaying(true).
 */
public class MiCommplatform {

    private static MiCommplatform instance;
    private final MiAppInfo appInfo;
    private boolean loggedIn;
    private boolean paying;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform(appInfo);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        loggedIn = appInfo.appId != null && appInfo.appKey != null;
        listener.finishLoginProcess(loggedIn ? MiErrorCode.MI_XIAOMI_GAMECENTER_SUCCESS : MiErrorCode.MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(!loggedIn || buyInfo.productCode == null ? MiErrorCode.MI_XIAOMI_PAYMENT_ERROR_PAY_FAILURE
                : paying ? MiErrorCode.MI_XIAOMI_PAYMENT_SUCCESS : MiErrorCode.MI_XIAOMI_PAYMENT_ERROR_CANCEL);
    }
}
