/*
 * Restarts KwsService after a boot, a quick boot or a replacement of this app's package, and only
 * when the persisted enabled flag is set; the start goes through KwsReceiver.startSafely.
 */
package com.galnovia.kws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 开机 / 快速开机 / 本应用覆盖升级（MY_PACKAGE_REPLACED）后重新拉起 KwsService。
 *
 * 启动前校验 KWS 开关：只有用户开了配置（enabled=true）才拉起。
 * 套用 KwsReceiver.startSafely()，而非直接 ctx.startForegroundService()。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        final String action = (intent == null) ? null : intent.getAction();
        // A null intent or action returns here before any prefs are read.
        if (action == null) return;

        // 只接受开机 / 快速开机 / 本应用升级这三种触发启动
        final boolean byBoot    = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action);
        final boolean byPkgUp   = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!byBoot && !byPkgUp) return;

        // 启动前校验 KWS 开关：只有用户开了配置项（enabled=true）才拉起
        final SharedPreferences sp = ctx.getSharedPreferences(KwsConst.SP_NAME, Context.MODE_PRIVATE);
        // A missing key counts as disabled, so a fresh install never starts the service at boot.
        if (sp.getBoolean(KwsConst.KEY_ENABLED, false)) {
            KwsReceiver.startSafely(ctx);
        }
    }
}
