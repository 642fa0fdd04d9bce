/*
 * Robolectric tests that drive KwsEntryActivity through KwsStart's helpers and check what it
 * shows, what it stores in the shared preferences and what it broadcasts. Each test launches the
 * screen with an intent, may answer the microphone request with allowMic, then uses runServices
 * and await to deliver any KwsService start and to wait on the static listening flag or on log
 * lines. The screen is read as flattened text from screenText. The view helpers at the bottom find
 * views by child position under the content root, so they depend on the layout order: the status
 * text comes first and the sensitivity button row third.
 */
package com.galnovia.kws;

import static com.galnovia.kws.KwsStart.await;
import static com.galnovia.kws.KwsStart.launch;
import static com.galnovia.kws.KwsStart.runServices;
import static com.galnovia.kws.KwsStart.screenText;
import static com.galnovia.kws.KwsServiceTest.logged;
import static com.galnovia.kws.KwsServiceTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The entry screen: status, launch config, sensitivity buttons, mic permission and live status. */
@RunWith(RobolectricTestRunner.class)
public class KwsEntryActivityTest {

    /**
     * The same preferences file the app writes, read directly to check what each action persisted.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences(KwsConst.SP_NAME, 0);

    /**
     * Destroys any service a test started and waits until KwsService.listening turns false, so no
     * detect thread outlives its test.
     */
    @After
    public void stop() throws InterruptedException {
        KwsStart.stopService();
    }

    @Test
    public void showsTheStatusAndDisablesTheButtonsWhileSwitchedOff() {
        ActivityController<KwsEntryActivity> c = launch(new Intent());
        String screen = screenText(c.get());
        assertTrue(screen, screen.contains("唤醒词：迪粉同学\n开关：未开启\n麦克风权限：未授权"));
        assertTrue(screen, screen.contains("监听状态：未监听"));
        assertTrue(screen, screen.contains("[稳重](off) [标准](off) [*灵敏](off) [极敏](off) [超敏](off)"));
        assertTrue(screen, screen.contains("当前：灵敏 — 推荐"));
    }

    @Test
    public void launchConfigIsPersistedSentAndArmsTheService() throws Exception {
        ActivityController<KwsEntryActivity> c = launch(new Intent().putExtra("enabled", true)
                .putExtra("keyword", "一二三四五六七八九十百千万").putExtra("sensitivity", 7).putExtra("finish", true));
        assertTrue(c.get().isFinishing());
        assertTrue(sp.getBoolean(KwsConst.KEY_ENABLED, false));
        assertEquals("一二三四五六七八九十百千", sp.getString(KwsConst.KEY_WORD, null));
        assertEquals(2, sp.getInt(KwsConst.KEY_SENSITIVITY, 2));
        // The config broadcast must be the first intent the activity sent, carrying the
        // already-cut word.
        Intent cfg = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(KwsConst.ACTION_CONFIG, cfg.getAction());
        assertEquals("一二三四五六七八九十百千", cfg.getStringExtra(KwsConst.EXTRA_KEYWORD));

        // Granting the mic starts the service because enabled was just stored; the wait ends once
        // the detect thread reports listening.
        KwsStart.allowMic(c.get());
        runServices();
        await(() -> KwsService.listening);
        // A second intent reaches the running activity with only a word and level 0, and no
        // enabled extra. The service must rebuild its spotter, which only the log shows, so the
        // wait is on the log prefix before the full line is checked.
        c.newIntent(new Intent().putExtra("keyword", "女儿").putExtra("sensitivity", 0));
        runServices();
        await(() -> logged("KWS ready: word=女儿 sens=稳重"));
        assertEquals(0, sp.getInt(KwsConst.KEY_SENSITIVITY, 2));
        // Level 0 (稳重) gives threshold 0.25, score 1.5 and blanks 2.
        assertTrue(logged("KWS ready: word=女儿 sens=稳重 threshold=0.25 score=1.5 blanks=2"));
    }

    @Test
    public void aSensitivityButtonPersistsRedrawsAndRebuildsTheSpotter() throws Exception {
        // Enabled is stored before launch so that the mic grant arms the service.
        sp.edit().putBoolean(KwsConst.KEY_ENABLED, true).apply();
        ActivityController<KwsEntryActivity> c = launch(new Intent());
        KwsStart.allowMic(c.get());
        runServices();
        await(() -> KwsService.listening);
        // Cleared so that the sent() check below sees only what the button click broadcasts.
        shadowOf(app).clearBroadcastIntents();

        // Index 4 is the fifth button of the row, 超敏. The click must store 4, broadcast a config,
        // move the highlight and rebuild the running spotter.
        button(c, 4).performClick();
        runServices();
        assertEquals(4, sp.getInt(KwsConst.KEY_SENSITIVITY, 2));
        assertFalse(sent(KwsConst.ACTION_CONFIG).isEmpty());
        assertTrue(screenText(c.get()).contains("[灵敏] [极敏] [*超敏]"));
        await(() -> logged("sens=超敏 threshold=0.03"));
        // Level 4 gives threshold 0.03, score 3.5 and blanks 1, against 0.08, 2.5 and 1 at the
        // default level 2.
        assertTrue(logged("KWS ready: word=迪粉同学 sens=超敏 threshold=0.03 score=3.5 blanks=1"));
    }

    @Test
    public void micIsAskedOnEntryAgainOnTapThenSettingsOnceDeniedForGood() {
        ActivityController<KwsEntryActivity> c = launch(new Intent());
        ShadowActivity sa = shadowOf(c.get());
        ShadowActivity.PermissionsRequest onEntry = sa.getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, onEntry.requestedPermissions[0]);

        // While a rationale may be shown, the tap yields a new request object, not the one from
        // entry.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        status(c).performClick();
        ShadowActivity.PermissionsRequest again = sa.getLastRequestedPermission();
        assertNotSame(onEntry, again);

        // With no rationale left the permission counts as denied for good. The ResolveInfo makes
        // Settings.ACTION_SETTINGS resolve in Robolectric's package manager, so starting it can
        // succeed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        status(c).performClick();
        // No further request is made; the settings screen is started instead.
        assertSame(again, sa.getLastRequestedPermission());
        assertEquals(Settings.ACTION_SETTINGS, sa.getNextStartedActivity().getAction());
    }

    @Test
    public void grantingTheMicStartsTheServiceOnlyWhenEnabled() {
        ActivityController<KwsEntryActivity> c = launch(new Intent());
        KwsStart.allowMic(c.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(screenText(c.get()).contains("麦克风权限：已授权"));

        // allowMic answers the same last request again, and now that enabled is stored the grant
        // queues a service start.
        sp.edit().putBoolean(KwsConst.KEY_ENABLED, true).apply();
        KwsStart.allowMic(c.get());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumePingsRedrawsOnStateAndPauseUnregisters() {
        ActivityController<KwsEntryActivity> c = launch(new Intent());
        assertFalse(sent(KwsConst.ACTION_PING).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.sendBroadcast(new Intent(KwsConst.ACTION_STATE).setPackage(app.getPackageName()));
        KwsStart.idle();
        assertTrue(screenText(c.get()).contains("麦克风权限：已授权"));

        // After pause, neither a state broadcast nor five seconds of looper time redraw the
        // screen, and no receiver for ACTION_STATE is left registered.
        c.pause();
        sp.edit().putBoolean(KwsConst.KEY_ENABLED, true).apply();
        app.sendBroadcast(new Intent(KwsConst.ACTION_STATE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(screenText(c.get()).contains("开关：已开启"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getIntentFilter().hasAction(KwsConst.ACTION_STATE)));

        // Resume redraws at once with the switch now on. A later preference change then shows
        // within three seconds of looper time, with no broadcast sent.
        c.resume();
        assertTrue(screenText(c.get()).contains("开关：已开启"));
        sp.edit().putBoolean(KwsConst.KEY_ENABLED, false).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screenText(c.get()).contains("开关：未开启"));
    }

    /**
     * The third child of the root is the sensitivity row; i counts its buttons from zero.
     */
    private static Button button(ActivityController<KwsEntryActivity> c, int i) {
        return (Button) ((LinearLayout) root(c).getChildAt(2)).getChildAt(i);
    }

    /**
     * The first child of the root is the status text that takes the permission taps.
     */
    private static TextView status(ActivityController<KwsEntryActivity> c) {
        return (TextView) root(c).getChildAt(0);
    }

    /**
     * The activity's own layout is the single child of android.R.id.content.
     */
    private static LinearLayout root(ActivityController<KwsEntryActivity> c) {
        return (LinearLayout) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
    }
}
