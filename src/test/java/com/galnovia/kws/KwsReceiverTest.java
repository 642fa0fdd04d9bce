/*
 * Robolectric tests that broadcast to the app and check the shared preferences, the queued service
 * starts and stops, and the reply broadcasts. Control intents come from KwsServiceTest.control,
 * which targets the app's package and carries KwsConst.TOKEN. send delivers each intent and runs
 * the main looper, so the receiver has finished before the assertions. No service is created here;
 * starts and stops are only read from Robolectric's queues, so the service's running and listening
 * flags stay false.
 */
package com.galnovia.kws;

import static com.galnovia.kws.KwsServiceTest.control;
import static com.galnovia.kws.KwsServiceTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control broadcasts, boot start and the wake word's migration. */
@RunWith(RobolectricTestRunner.class)
public class KwsReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences(KwsConst.SP_NAME, 0);

    @Test
    public void configPersistsByItsRulesAndStartsOrStopsTheService() {
        // A stored level 3 lets the test see that an invalid level leaves it alone.
        sp.edit().putInt(KwsConst.KEY_SENSITIVITY, 3).apply();
        // A blank keyword stores the default word, and level 5 is ignored, keeping the 3. Enabled
        // queues a start of KwsService.
        send(control(KwsConst.ACTION_CONFIG).putExtra("enabled", true).putExtra("keyword", " ").putExtra("sensitivity", 5));
        assertTrue(sp.getBoolean(KwsConst.KEY_ENABLED, false));
        assertEquals(KwsConst.DEFAULT_WAKE_WORD, sp.getString(KwsConst.KEY_WORD, null));
        assertEquals(3, sp.getInt(KwsConst.KEY_SENSITIVITY, -1));
        assertEquals(KwsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A 13-character word is stored cut to 12 characters, level 0 is accepted, and disabled
        // queues a service stop.
        send(control(KwsConst.ACTION_CONFIG).putExtra("enabled", false)
                .putExtra("keyword", "一二三四五六七八九十百千万").putExtra("sensitivity", 0));
        assertFalse(sp.getBoolean(KwsConst.KEY_ENABLED, true));
        assertEquals("一二三四五六七八九十百千", sp.getString(KwsConst.KEY_WORD, null));
        assertEquals(0, sp.getInt(KwsConst.KEY_SENSITIVITY, -1));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void pingReArmsAnEnabledServiceAndAnswersPong() {
        sp.edit().putBoolean(KwsConst.KEY_ENABLED, true).putString(KwsConst.KEY_WORD, "女儿")
                .putInt(KwsConst.KEY_SENSITIVITY, 1).apply();
        send(control(KwsConst.ACTION_PING));
        assertNotNull(shadowOf(app).getNextStartedService());
        Intent pong = sent(KwsConst.ACTION_PONG).get(0);
        assertEquals("com.miktone.dilauncher", pong.getPackage());
        assertEquals(KwsConst.TOKEN, pong.getStringExtra("token"));
        assertTrue(pong.getBooleanExtra("enabled", false));
        assertEquals("女儿", pong.getStringExtra("keyword"));
        assertEquals(1, pong.getIntExtra("sensitivity", -1));
        assertFalse(pong.getBooleanExtra("running", true));
        assertFalse(pong.getBooleanExtra("listening", true));
    }

    @Test
    public void aMissingOrWrongTokenIsDroppedSilently() {
        send(new Intent(KwsConst.ACTION_CONFIG).setPackage(app.getPackageName()).putExtra("enabled", true));
        send(control(KwsConst.ACTION_CONFIG).putExtra("token", "guess").putExtra("enabled", true));
        send(control(KwsConst.ACTION_PING).putExtra("token", "guess"));
        assertFalse(sp.contains(KwsConst.KEY_ENABLED));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenEnabled() {
        String[] boots = {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_MY_PACKAGE_REPLACED};
        for (String boot : boots) send(new Intent(boot));
        assertNull(shadowOf(app).getNextStartedService());
        sp.edit().putBoolean(KwsConst.KEY_ENABLED, true).apply();
        for (String boot : boots) {
            send(new Intent(boot));
            assertNotNull(boot, shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void aLeftoverV2WordIsRestoredOnceAndABlankWordIsTheDefault() {
        sp.edit().putBoolean("wordMigrated_v2", true).putString(KwsConst.KEY_WORD, "迪粉").apply();
        assertEquals("迪粉同学", KwsConst.getWord(app));
        assertEquals("迪粉同学", sp.getString(KwsConst.KEY_WORD, null));
        sp.edit().putString(KwsConst.KEY_WORD, "迪粉").apply();
        assertEquals("迪粉", KwsConst.getWord(app));
        sp.edit().putString(KwsConst.KEY_WORD, "  ").apply();
        assertEquals(KwsConst.DEFAULT_WAKE_WORD, KwsConst.getWord(app));
    }

    /**
     * Idling the main looper after sending lets the receiver run before the caller asserts.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        KwsStart.idle();
    }
}
