package com.galnovia.kws;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * IPC strings and prefs keys used by this app's receivers, service and UI.
 */
public final class KwsConst {
    private KwsConst() {}

    // ---- prefs ----
    public static final String SP_NAME                = "kws_prefs";
    public static final String KEY_ENABLED            = "enabled";
    public static final String KEY_SENSITIVITY        = "sensitivity";

    /**
     * 广播验 token：收端（KwsReceiver）会验 token，对不上就丢弃，不回错误。
     */
    public static final String TOKEN              = "galnovia-kws-2026";
    public static final String KEY_WORD               = "word";

    // ---- inbound ----
    public static final String ACTION_CONFIG  = "com.galnovia.kws.CONFIG";
    public static final String ACTION_PING    = "com.galnovia.kws.PING";
    public static final String ACTION_SELFTEST = "com.galnovia.kws.SELFTEST";  // forwards a wav path to the service
    public static final String ACTION_RESUME  = "com.galnovia.kws.RESUME";     // 请求拉起 KwsService 恢复监听
    public static final String EXTRA_TOKEN    = "token";
    public static final String EXTRA_ENABLED  = "enabled";
    public static final String EXTRA_KEYWORD  = "keyword";
    public static final String EXTRA_SENSITIVITY = "sensitivity";

    /** 默认唤醒词。 */
    public static final String DEFAULT_WAKE_WORD = "迪粉同学";

    /** 用户可调灵敏度档位 0..4（0=最稳/最不误触 … 4=最灵敏/最容易误触），默认 2。 */
    public static final int DEFAULT_SENSITIVITY = 2;

    /**
     * 标识「v2 迁移已执行」。<br>
     * 若满足条件，{@link #getWord} 会把残留的「迪粉」还原成 {@link #DEFAULT_WAKE_WORD}。
     */
    private static final String KEY_WORD_MIGRATED     = "wordMigrated_v2";
    /** V2 迁移后写入的旧值，用于识别并还原。 */
    private static final String V2_MIGRATED_WORD      = "迪粉";
    /** 标识「V3 唤醒词还原已执行」（一次性）。 */
    private static final String KEY_WORD_RESTORED     = "wordRestored_v3";

    /**
     * 取用户当前唤醒词。<br>
     * 一次性兜底：仅当 {@link #KEY_WORD_MIGRATED} 已置位、{@link #KEY_WORD_RESTORED} 未置位，
     * 且 word==「迪粉」时，才把它还原成 {@link #DEFAULT_WAKE_WORD} 并持久化——只跑一次，
     * 之后用户若真想把词设成「迪粉」不受干扰。<br>
     * 全新安装（word 未写入）落到 {@link #DEFAULT_WAKE_WORD} 且不写盘。
     */
    public static String getWord(Context ctx) {
        final SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String w = sp.getString(KEY_WORD, DEFAULT_WAKE_WORD);
        if (w == null) w = "";
        w = w.trim();

        if (sp.getBoolean(KEY_WORD_MIGRATED, false) && !sp.getBoolean(KEY_WORD_RESTORED, false)) {
            // v2 迁移残留的「迪粉」还原为默认唤醒词
            if (V2_MIGRATED_WORD.equals(w)) {
                w = DEFAULT_WAKE_WORD;
                sp.edit().putString(KEY_WORD, w).apply();
            }
            // 一次性，无论还原与否都标记，防后续误判
            sp.edit().putBoolean(KEY_WORD_RESTORED, true).apply();
        }

        return w.isEmpty() ? DEFAULT_WAKE_WORD : w;
    }

    public static final String ACTION_STATE          = "com.galnovia.kws.STATE";
    public static final String ACTION_PONG           = "com.galnovia.kws.PONG";    // status reply to PING

    // ---- wake trigger ----
    public static final String ACTION_WAKE    = "com.galnovia.kws.WAKE";
    public static final String EXTRA_TOKENS   = "tokens";
    public static final String EXTRA_TS       = "ts";
}
