package com.galnovia.kws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Config/control channel:
 *   com.galnovia.kws.CONFIG    {token, enabled, keyword, sensitivity} -> persist + start/stop KwsService
 *   com.galnovia.kws.SELFTEST  {token, wav, word}                     -> forward to KwsService
 *   com.galnovia.kws.RESUME    {token}                                -> start KwsService
 *   com.galnovia.kws.PING      {token}                                -> re-arm if needed, reply PONG
 * SECURITY: validates EXTRA_TOKEN; no token -> drop silently.
 */
public class KwsReceiver extends BroadcastReceiver {

    private static final String TAG = "GalnoviaKws";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent == null ? null : intent.getAction();
        if (a == null) return;
        if (!KwsConst.TOKEN.equals(intent.getStringExtra(KwsConst.EXTRA_TOKEN))) return;

        SharedPreferences sp = ctx.getSharedPreferences(KwsConst.SP_NAME, Context.MODE_PRIVATE);

        if (KwsConst.ACTION_CONFIG.equals(a)) {
            boolean enabled = intent.getBooleanExtra(KwsConst.EXTRA_ENABLED, false);
            String word = intent.getStringExtra(KwsConst.EXTRA_KEYWORD);
            if (word == null || word.trim().isEmpty()) word = KwsConst.DEFAULT_WAKE_WORD;
            if (word.length() > 12) word = word.substring(0, 12);
            // 灵敏度（0-4；范围外忽略，保持原档位）。
            int sens = intent.getIntExtra(KwsConst.EXTRA_SENSITIVITY, -1);
            if (sens < 0 || sens > 4) sens = sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY);
            sp.edit()
                    .putBoolean(KwsConst.KEY_ENABLED, enabled)
                    .putString(KwsConst.KEY_WORD, word.trim())
                    .putInt(KwsConst.KEY_SENSITIVITY, sens)
                    .apply();
            Log.i(TAG, "CONFIG received: enabled=" + enabled + " word=" + word + " sens=" + sens);
            if (enabled) {
                startSafely(ctx);
            } else {
                ctx.stopService(new Intent(ctx, KwsService.class));
            }

        } else if (KwsConst.ACTION_SELFTEST.equals(a)) {
            // forward to the service; extras carry the wav path and word.
            Intent si = new Intent(ctx, KwsService.class);
            si.setAction(KwsConst.ACTION_SELFTEST);
            si.putExtra("wav", intent.getStringExtra("wav"));
            si.putExtra("word", intent.getStringExtra("word"));
            startWith(ctx, si);

        } else if (KwsConst.ACTION_RESUME.equals(a)) {
            // 重新拉起 KwsService 恢复监听。
            startSafely(ctx);

        } else if (KwsConst.ACTION_PING.equals(a)) {
            // Status probe: re-arm the service if enabled but not running, then reply PONG.
            boolean enabled = sp.getBoolean(KwsConst.KEY_ENABLED, false);
            if (enabled && !KwsService.running) {
                Log.i(TAG, "PING: service not running, re-arm it");
                startSafely(ctx);
            }
            // PONG 带上开关、唤醒词、灵敏度以及服务运行/监听状态。
            Intent pong = new Intent(KwsConst.ACTION_PONG);
            // 显式限定 PONG 目标包名，避免隐式广播发到全机所有进程。
            pong.setPackage("com.miktone.dilauncher");
            pong.putExtra(KwsConst.EXTRA_TOKEN, KwsConst.TOKEN);
            pong.putExtra(KwsConst.EXTRA_ENABLED, enabled);
            pong.putExtra(KwsConst.EXTRA_KEYWORD, KwsConst.getWord(ctx));
            pong.putExtra(KwsConst.EXTRA_SENSITIVITY, sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY));
            pong.putExtra("running", KwsService.running);    // service alive at all
            pong.putExtra("listening", KwsService.listening); // actually holding the mic
            pong.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);  // also deliver to a stopped receiver app
            ctx.sendBroadcast(pong);
        }
    }

    /** Start the foreground service safely from a BroadcastReceiver context. */
    static void startSafely(Context ctx) {
        startWith(ctx, new Intent(ctx, KwsService.class));
    }

    private static void startWith(Context ctx, Intent si) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(si);
            else ctx.startService(si);
        } catch (Throwable t) {
            Log.e(TAG, "startForegroundService failed", t);
        }
    }
}
