package com.galnovia.kws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's entry & control UI ("迪粉唤醒词组件").
 *
 * Launch intent extras:
 *   - "enabled"      (boolean)        config switch
 *   - "keyword"      (String, 1-12)   the trigger word
 *   - "sensitivity"  (int, 0-4)       wake sensitivity
 *   - "finish"       (boolean)        close right after applying
 * On receipt we write SharedPreferences AND broadcast the config to KwsService via the
 * com.galnovia.kws.CONFIG receiver, so the engine picks it up live.
 * On entry it also ensures the microphone permission (RECORD_AUDIO).
 */
public class KwsEntryActivity extends Activity {

    private SharedPreferences sp;
    private TextView tv;
    private final Button[] sensBtns = new Button[5];
    private TextView tvSensHint;

    /** 灵敏度档位名称（稳重 → 超敏）。 */
    private static final String[] SENS_NAMES = {"稳重", "标准", "灵敏", "极敏", "超敏"};
    /** 各档一句话效果说明，紧贴按钮行实时显示当前档。 */
    private static final String[] SENS_HINTS = {
            "几乎不误唤醒，安静车内才喊得动",
            "默认偏好，正常音量可唤醒",
            "推荐：车机远场/开窗噪声下也能喊醒",
            "噪声很大或口音重时用，可能误唤醒",
            "★极敏仍喊不醒时用：阈值最低、最易误唤醒，建议安静车内/近场"
    };

    /** Runtime-permission request code for the microphone. */
    private static final int REQ_MIC = 1001;

    /** One-shot delayed status refresh, scheduled in onResume. */
    private final Runnable refreshTask = () -> render();

    // 收到 STATE 广播就重绘一次，让「监听状态」及时更新。
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) { render(); }
    };
    private boolean stateReceiverRegistered = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        sp = getSharedPreferences(KwsConst.SP_NAME, Context.MODE_PRIVATE);
        applyIntent(getIntent());           // a launch intent may already carry config

        tv = new TextView(this);
        tv.setTextSize(16);
        tv.setPadding(40, 60, 40, 20);
        tv.setOnClickListener(v -> {
            // Tapping the status row is the recovery path when the mic was denied or the
            // service is stuck not-listening: re-request permission, or re-arm.
            if (!micGranted()) {
                onMicPermissionTapped();
            } else if (sp.getBoolean(KwsConst.KEY_ENABLED, false)) {
                ensureMicThenStart();
            }
        });

        // 布局：顶部状态/说明 + 底部灵敏度档位选择。
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView senLabel = new TextView(this);
        senLabel.setText("唤醒灵敏度（点一下立即生效，无需重启）");
        senLabel.setTextSize(14);
        senLabel.setPadding(40, 16, 40, 8);
        root.addView(senLabel);

        LinearLayout senRow = new LinearLayout(this);
        senRow.setOrientation(LinearLayout.HORIZONTAL);
        senRow.setPadding(36, 0, 36, 0);
        for (int i = 0; i < sensBtns.length; i++) {
            final int sen = i;
            Button b = new Button(this);
            b.setText(SENS_NAMES[i]);
            b.setTextSize(14);
            b.setAllCaps(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(4, 0, 4, 0);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> setSensitivity(sen));
            sensBtns[i] = b;
            senRow.addView(b);
        }
        root.addView(senRow);

        tvSensHint = new TextView(this);
        tvSensHint.setTextSize(12);
        tvSensHint.setPadding(40, 8, 40, 0);
        root.addView(tvSensHint);

        setContentView(root);
        render();

        // Ensure the microphone permission on entry.
        ensureMicPermissionOnLaunch();

        // finish=true: close right after applying the launch config.
        if (getIntent() != null && getIntent().getBooleanExtra("finish", false)) {
            finish();
        }
    }

    /** Reserved hook for battery-optimization whitelisting; currently does nothing. */
    private void ensureBatteryWhitelistOnce() {
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
        render();
        // Re-arm the engine with the freshly-applied config.
        if (sp.getBoolean(KwsConst.KEY_ENABLED, false)) ensureMicThenStart();
    }

    // Subscribes to STATE, refreshes the UI, pings the service and schedules a delayed refresh
    // plus the mic-dialog fallback check.
    @Override protected void onResume() {
        super.onResume();
        // 只在还没注册时注册；onPause() 成对解除。
        if (!stateReceiverRegistered) {
            try {
                registerReceiver(stateReceiver, new IntentFilter(KwsConst.ACTION_STATE));
                stateReceiverRegistered = true;
            } catch (Throwable t) { /* registration is best-effort */ }
        }
        render();
        // 进入界面即发 PING；之后由 postDelayed 再刷新一次运行时状态。
        try {
            Intent ping = new Intent(KwsConst.ACTION_PING).setPackage(getPackageName());
            ping.putExtra(KwsConst.EXTRA_TOKEN, KwsConst.TOKEN);
            sendBroadcast(ping);
        } catch (Throwable t) { /* best-effort; status simply won't refresh */ }
        // 3s 后刷新一次；onPause() 会取消它。
        if (tv != null) tv.postDelayed(refreshTask, 3000);
        if (tv != null) tv.postDelayed(micFallbackTask, 1200);
    }

    @Override protected void onPause() {
        super.onPause();
        // onResume 注册、onPause 解除。
        if (stateReceiverRegistered) {
            try { unregisterReceiver(stateReceiver); } catch (Throwable t) { /* already gone */ }
            stateReceiverRegistered = false;
        }
        // onResume 排的任务在 pause 时停掉。
        if (tv != null) {
            tv.removeCallbacks(refreshTask);
            tv.removeCallbacks(micFallbackTask);
        }
    }

    /** Read launch-intent extras, validate and persist them; push to the service if anything changed. */
    private void applyIntent(Intent it) {
        if (it == null) return;
        boolean changed = false;
        if (it.hasExtra(KwsConst.EXTRA_ENABLED)) {
            sp.edit().putBoolean(KwsConst.KEY_ENABLED, it.getBooleanExtra(KwsConst.EXTRA_ENABLED, false)).apply();
            changed = true;
        }
        String kw = it.getStringExtra(KwsConst.EXTRA_KEYWORD);
        if (kw != null && !kw.trim().isEmpty()) {
            if (kw.length() > 12) kw = kw.substring(0, 12);   // enforce 1-12 char rule
            sp.edit().putString(KwsConst.KEY_WORD, kw.trim()).apply();
            changed = true;
        }
        // 灵敏度档位（0-4，范围外忽略）。
        if (it.hasExtra(KwsConst.EXTRA_SENSITIVITY)) {
            int sens = it.getIntExtra(KwsConst.EXTRA_SENSITIVITY, -1);
            if (sens >= 0 && sens <= 4) {
                sp.edit().putInt(KwsConst.KEY_SENSITIVITY, sens).apply();
                changed = true;
            }
        }
        if (changed) {
            Intent cfg = new Intent(KwsConst.ACTION_CONFIG);
            cfg.setPackage(getPackageName());
            cfg.putExtra(KwsConst.EXTRA_TOKEN, KwsConst.TOKEN);
            cfg.putExtra(KwsConst.EXTRA_ENABLED, sp.getBoolean(KwsConst.KEY_ENABLED, false));
            cfg.putExtra(KwsConst.EXTRA_KEYWORD, KwsConst.getWord(this));
            cfg.putExtra(KwsConst.EXTRA_SENSITIVITY, sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY));
            sendBroadcast(cfg);
        }
    }

    /**
     * Push the CURRENT persisted prefs to the service (enabled + keyword + sensitivity). Called after a
     * user-initiated setting change so the service picks it up live, no restart needed.
     */
    private void syncToService() {
        Intent cfg = new Intent(KwsConst.ACTION_CONFIG);
        cfg.setPackage(getPackageName());
        cfg.putExtra(KwsConst.EXTRA_TOKEN, KwsConst.TOKEN);
        cfg.putExtra(KwsConst.EXTRA_ENABLED, sp.getBoolean(KwsConst.KEY_ENABLED, false));
        cfg.putExtra(KwsConst.EXTRA_KEYWORD, KwsConst.getWord(this));
        cfg.putExtra(KwsConst.EXTRA_SENSITIVITY, sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY));
        sendBroadcast(cfg);
    }

    private void setSensitivity(int sen) {
        if (sen < 0 || sen > 4) return;
        if (sen == sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY)) return;
        sp.edit().putInt(KwsConst.KEY_SENSITIVITY, sen).apply();
        syncToService();
        render();
        // 开关已开时重新拉起服务，让新档位立即套用。
        if (sp.getBoolean(KwsConst.KEY_ENABLED, false)) ensureMicThenStart();
    }

    private void render() {
        boolean enabled = sp.getBoolean(KwsConst.KEY_ENABLED, false);
        String word = KwsConst.getWord(this);
        int sen = sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY);
        boolean granted = micGranted();
        tv.setText(
                "迪粉唤醒词组件\n\n"
                        + "唤醒词：" + word + "\n"
                        + "开关：" + (enabled ? "已开启" : "未开启") + "\n"
                        + "麦克风权限：" + (granted ? "已授权" : "未授权（点这里申请或去设置里开启）") + "\n"
                        + "监听状态：" + (KwsService.listening ? "正在监听（麦克风占用中）" : "未监听")
                        + "\n\n喊不醒时先确认这里是「正在监听」，再把灵敏度往上调一档。\n"
                        + "唤醒词与开关在「迪粉桌面 → 智能助理配置 → 唤醒词唤醒」里改。"
                        + (granted ? "" : "\n\n⚠ 没有麦克风权限无法唤醒语音助手。")
                        + ((granted && enabled && !KwsService.listening) ? "\n点一下上方状态可再次启动监听。" : ""));
        // 灵敏度按钮行：当前档视觉高亮（直接 setBackgroundColor + 文字反色）。
        for (int i = 0; i < sensBtns.length; i++) {
            Button b = sensBtns[i];
            if (b == null) continue;
            boolean sel = (i == sen);
            b.setEnabled(enabled);
            b.setTextColor(sel ? Color.WHITE : Color.parseColor(enabled ? "#333333" : "#999999"));
            b.setBackgroundColor(Color.parseColor(sel ? "#1976D2" : "#E6E6E6"));
            b.setAlpha(enabled ? 1f : 0.6f);
        }
        if (tvSensHint != null) {
            tvSensHint.setText("当前：" + SENS_NAMES[sen] + " — " + SENS_HINTS[sen]
                    + (enabled ? "" : "\n（唤醒词未开启，开启后档位才生效）"));
            tvSensHint.setTextColor(Color.parseColor("#666666"));
            tvSensHint.setGravity(Gravity.START);
        }
    }

    // ─────────────── Microphone permission ───────────────
    // RECORD_AUDIO is a runtime permission; this activity asks for it on entry,
    // otherwise the mic is never granted and wake-up cannot work.

    private static final String KEY_MIC_ASKED = "micAsked";

    // 发出系统麦克风对话框后置位；1.2s 后若仍未收到结果回调且窗口有焦点，
    // 就清掉标记、刷新界面；onRequestPermissionsResult 到达即清掉标记。
    private boolean micDialogShown = false;
    private final Runnable micFallbackTask = () -> {
        if (!micDialogShown) return;
        if (!hasWindowFocus()) return;
        micDialogShown = false;
        render();
        ensureBatteryWhitelistOnce();
    };

    private boolean micGranted() {
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True if the system can still pop a dialog (i.e. the user hasn't ticked
     *  "Don't ask again" yet). Once permanently denied this returns false. */
    private boolean canAskMicAgain() {
        try {
            return shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO);
        } catch (Throwable t) {
            return false;
        }
    }

    /** When granted, start the service if enabled. Otherwise request the permission unless it was
     *  already asked and is permanently denied; then the user has to tap the status row, which
     *  opens the settings page. Independent of the enabled switch. */
    private void ensureMicPermissionOnLaunch() {
        if (micGranted()) {
            if (sp.getBoolean(KwsConst.KEY_ENABLED, false)) KwsReceiver.startSafely(this);
            return;
        }
        if (!sp.getBoolean(KEY_MIC_ASKED, false) || canAskMicAgain()) requestMicPermission();
    }

    private void requestMicPermission() {
        // Mark asked FIRST so the permanent-denial path can take over next time.
        sp.edit().putBoolean(KEY_MIC_ASKED, true).apply();
        micDialogShown = true;
        try {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        } catch (Throwable t) {
            micDialogShown = false;
            Log.w("GalnoviaKws", "request RECORD_AUDIO failed", t);
        }
    }

    /**
     * Tapped the status row. If the system dialog can no longer be shown
     * (permanently denied), jump to App-Info settings directly; otherwise (re)request.
     */
    private void onMicPermissionTapped() {
        if (sp.getBoolean(KEY_MIC_ASKED, false) && !canAskMicAgain()) {
            openAppSettings();
        } else {
            requestMicPermission();
        }
    }

    /** Open the app-details settings page with multi-level fallback (per-ROM compat). */
    private void openAppSettings() {
        final String pkg = getPackageName();
        Intent[] attempts = new Intent[] {
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)),
                new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS) };
        for (Intent it : attempts) {
            if (tryStart(it)) return;
        }
        tv.setText("无法打开系统设置页。请到车机「设置 → 应用管理 → 迪粉唤醒词 → 权限」手动允许麦克风。");
        Log.w("GalnoviaKws", "all settings intents failed on this ROM");
    }

    private boolean tryStart(Intent it) {
        try {
            if (getPackageManager().resolveActivity(it, 0) == null) return false;
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            return true;
        } catch (Throwable t) {
            // Per-item isolation: on an atypical ROM missing this action, move on to the next.
            Log.w("GalnoviaKws", "open settings failed: " + it.getAction(), t);
            return false;
        }
    }

    /** Starts the service if the mic is granted; otherwise requests the permission and
     *  leaves the start to onRequestPermissionsResult. */
    private void ensureMicThenStart() {
        if (!micGranted()) {
            pendingStart = true;
            requestMicPermission();
            return;
        }
        KwsReceiver.startSafely(this);
    }

    /** True once a start was requested but the mic dialog hasn't answered
     *  yet — onRequestPermissionsResult then owns the single startSafely() call. */
    private boolean pendingStart = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MIC) return;
        micDialogShown = false; // 结果回调已到：让 micFallbackTask 不再处理
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        render(); // reflect the permission state on the status row
        if (granted) {
            if (pendingStart || sp.getBoolean(KwsConst.KEY_ENABLED, false)) KwsReceiver.startSafely(this);
            pendingStart = false;
        } else if (pendingStart) {
            pendingStart = false; // denied: drop the pending start without re-prompting
            render();
        }
        // Mic flow settled → run the (reserved) whitelist hook a bit later.
        if (tv != null) tv.postDelayed(this::ensureBatteryWhitelistOnce, 800);
    }
}
