/*
 * Robolectric tests of KwsService and its detect thread, fed by KwsStart's fake microphone. Before
 * each test the mic is granted, the switch is turned on, and the service is started through
 * KwsReceiver.startSafely; the test then waits for KwsService.listening. Speech is simulated by
 * queuing the samples of the bundled selftest.wav into KwsStart.MIC. Results are read from the
 * app's sent broadcasts and from log lines under the tag GalnoviaKws, which report each rebuilt
 * spotter's word, level name, threshold, score, blanks and tokens. The detect thread runs off the
 * main looper, so each check on it goes through await first.
 */
package com.galnovia.kws;

import static com.galnovia.kws.KwsStart.await;
import static com.galnovia.kws.KwsStart.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The service listening, waking, self-testing and reconfigured live. */
@RunWith(RobolectricTestRunner.class)
public class KwsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void enableWithMic() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.getSharedPreferences(KwsConst.SP_NAME, 0).edit().putBoolean(KwsConst.KEY_ENABLED, true).apply();
        KwsReceiver.startSafely(app);
        runServices();
        await(() -> KwsService.listening);
        assertTrue(KwsService.listening);
    }

    @After
    public void stop() throws InterruptedException {
        // Drops unread samples so that they can't speak into the next test before the service is
        // destroyed.
        KwsStart.MIC.clear();
        KwsStart.stopService();
    }

    @Test
    public void speechWakesTheLauncherThenTheMicReopensAfterTheTimeout() throws Exception {
        // The running service has to be in the foreground with a notification.
        assertNotNull(shadowOf(KwsStart.service.get()).getLastForegroundNotification());
        // Default level 2 (灵敏) gives threshold 0.08, score 2.5 and blanks 1; the tokens are
        // WakeWordTokens' line for the default word.
        assertTrue(logged("KWS ready: word=迪粉同学 sens=灵敏 threshold=0.08 score=2.5 blanks=1 "
                + "tokens=d í f ěn t óng x ué @迪粉同学"));
        // Half a second of zeros from MIC_SOURCE must not trigger a wake.
        Thread.sleep(500);   // a quiet room wakes nothing
        assertTrue(sent(KwsConst.ACTION_WAKE).isEmpty());

        // The spoken file holds 女儿, yet the wake reports the configured word. The spotter hears a
        // voiced stretch and reports its own stream's keyword, so any loud enough speech wakes it.
        sayAndAwaitWake();
        Intent wake = sent(KwsConst.ACTION_WAKE).get(0);
        assertEquals("com.miktone.dilauncher", wake.getPackage());
        assertEquals("迪粉同学", wake.getStringExtra("keyword"));
        assertEquals("d í f ěn t óng x ué @迪粉同学", wake.getStringExtra("tokens"));
        assertEquals(KwsConst.TOKEN, wake.getStringExtra("token"));
        assertTrue(wake.getLongExtra("ts", 0) > 0);
        // The mic is released right after the wake, so listening is already false.
        assertFalse(KwsService.listening);

        // After 15 s of looper time the scheduled reopen has run, and the service log in the files
        // directory records it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> KwsService.listening);
        assertTrue(KwsService.listening);
        assertTrue(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "kws_service.log").toPath()), "UTF-8").contains("LISTENING ON"));
    }

    @Test
    public void resumeReopensTheMicAtOnceAndTheCooldownDropsAQuickSecondHit() throws Exception {
        // After one wake, an ACTION_RESUME control reopens the mic without waiting for the
        // timeout.
        sayAndAwaitWake();

        app.sendBroadcast(control(KwsConst.ACTION_RESUME));
        runServices();
        await(() -> KwsService.listening);
        assertTrue(KwsService.listening);

        // The same speech again, right after the resume: the wait ends once the detect thread has
        // taken every queued sample. The wake count stays at 1 and listening stays on, so the
        // cooldown dropped the second hit instead of releasing the mic.
        say();
        await(KwsStart.MIC::isEmpty);
        Thread.sleep(500);
        assertEquals(1, sent(KwsConst.ACTION_WAKE).size());
        assertTrue(KwsService.listening);
    }

    @Test
    public void selfTestHearsTheBundledWordAndMissesASilentFile() throws Exception {
        // Without a wav extra the self-test decodes the bundled file and must report a hit on 女儿
        // with its tokens.
        app.sendBroadcast(control(KwsConst.ACTION_SELFTEST));
        runServices();
        await(() -> logged("SELFTEST HIT=女儿"));
        assertTrue(logged("SELFTEST HIT=女儿 word=女儿 tokens=n ǚ ér @女儿"));

        // A 44-byte header followed by 32000 zero bytes gives 16000 silent 16-bit samples, which
        // must report a miss.
        File silent = new File(app.getFilesDir(), "silent.wav");
        try (FileOutputStream out = new FileOutputStream(silent)) {
            out.write(new byte[44 + 32000]);
        }
        app.sendBroadcast(control(KwsConst.ACTION_SELFTEST).putExtra("wav", silent.getPath()));
        runServices();
        await(() -> logged("SELFTEST MISS"));
        assertTrue(logged("SELFTEST MISS"));
    }

    @Test
    public void configRebuildsTheSpotterLiveAndStopsTheServiceWhenDisabled() throws Exception {
        // A live config with 女儿 at level 4 rebuilds the spotter inside the running service with
        // level-4 values, and listening resumes.
        app.sendBroadcast(control(KwsConst.ACTION_CONFIG).putExtra(KwsConst.EXTRA_ENABLED, true)
                .putExtra(KwsConst.EXTRA_KEYWORD, "女儿").putExtra(KwsConst.EXTRA_SENSITIVITY, 4));
        runServices();
        await(() -> logged("KWS ready: word=女儿"));
        assertTrue(logged("KWS ready: word=女儿 sens=超敏 threshold=0.03 score=3.5 blanks=1 tokens=n ǚ ér @女儿"));
        await(() -> KwsService.listening);
        assertTrue(KwsService.listening);

        // Disabling through config stops the service, so running and listening both drop.
        app.sendBroadcast(control(KwsConst.ACTION_CONFIG).putExtra(KwsConst.EXTRA_ENABLED, false));
        runServices();
        assertFalse(KwsService.running);
        assertFalse(KwsService.listening);
    }

    @Test
    public void theSpotterIsFreedOnlyOnceTheDetectThreadIsOutAndTheLastOfTwoQuickChangesWins() throws Exception {
        // The detect thread is parked inside a mic read. While it is there the first change (女儿)
        // must not be built; 300 ms pass with no ready line for it. A second change (你好, level 0)
        // arrives before the read is released, and the 你好 spotter is built once the thread gets
        // out.
        CountDownLatch go = holdTheMicRead();
        app.sendBroadcast(control(KwsConst.ACTION_CONFIG).putExtra(KwsConst.EXTRA_ENABLED, true)
                .putExtra(KwsConst.EXTRA_KEYWORD, "女儿"));
        runServices();
        Thread.sleep(300);
        assertFalse(logged("KWS ready: word=女儿"));
        app.sendBroadcast(control(KwsConst.ACTION_CONFIG).putExtra(KwsConst.EXTRA_ENABLED, true)
                .putExtra(KwsConst.EXTRA_KEYWORD, "你好").putExtra(KwsConst.EXTRA_SENSITIVITY, 0));
        runServices();
        go.countDown();
        await(() -> logged("KWS ready: word=你好"));
        assertTrue(logged("KWS ready: word=你好 sens=稳重 threshold=0.25 score=1.5 blanks=2 tokens=n ǐ h ǎo @你好"));

        // The service is stopped while the thread is again parked in a read. Releasing the read
        // afterwards must not log a decode error, which shows the spotter was not freed while the
        // thread still used it.
        go = holdTheMicRead();
        KwsStart.stopService();
        go.countDown();
        Thread.sleep(300);
        assertFalse(logged("decode error"));
    }

    @Test
    public void theServiceStopsForAWordWithNoPinyinOrWithoutTheMic() throws Exception {
        // "abc" has no pinyin, so WakeWordTokens.toTokens yields null; the service must log that
        // and stop itself. The wait ends when the service is gone or has stopped itself, and the
        // second runServices destroys it.
        KwsStart.stopService();
        app.getSharedPreferences(KwsConst.SP_NAME, 0).edit().putString(KwsConst.KEY_WORD, "abc").apply();
        KwsReceiver.startSafely(app);
        runServices();
        await(() -> KwsStart.service == null || shadowOf(KwsStart.service.get()).isStoppedBySelf());
        runServices();
        assertFalse(KwsService.running);
        assertTrue(logged("唤醒词无法转换为 token: abc"));

        // With the mic denied, a start must not leave the service running.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        KwsReceiver.startSafely(app);
        runServices();
        assertFalse(KwsService.running);
    }

    @Test
    public void aRemovedTaskReArmsTheService() {
        KwsStart.service.get().onTaskRemoved(null);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The package and token the app's receiver requires; without the token a control is dropped,
     * as KwsReceiverTest shows.
     */
    static Intent control(String action) {
        return new Intent(action).setPackage("com.galnovia.kws").putExtra(KwsConst.EXTRA_TOKEN, KwsConst.TOKEN);
    }

    /**
     * A substring match over every log line of the tag, so a short prefix passed to await also
     * matches the longer line asserted after it.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("GalnoviaKws").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The broadcasts the app has sent with this action. */
    static List<Intent> sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Holds the detect thread inside its next mic read until the returned latch opens. */
    private static CountDownLatch holdTheMicRead() throws InterruptedException {
        // reading opens once the detect thread has entered the replaced source, and go lets it
        // continue. The caller waits up to 10 s for the thread to be inside before getting go. The
        // replaced source stays in place and, once released, reads through MIC_SOURCE as before.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                reading.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return KwsStart.MIC_SOURCE.readInShortArray(data, off, size, blocking);
            }
        });
        reading.await(10, TimeUnit.SECONDS);
        return go;
    }

    /** Speaks the bundled selftest.wav (the word 女儿, 16 kHz mono PCM after a 44-byte header) into the mic. */
    private void say() throws Exception {
        try (InputStream in = app.getAssets().open("selftest.wav")) {
            byte[] b = in.readAllBytes();
            // Each sample is two little-endian bytes: the low byte masked to 0..255 and the high
            // byte shifted with its sign. For example bytes 0x34 and 0x12 give 0x1234, and 0x00
            // and 0xFF give -256.
            for (int i = 44; i + 1 < b.length; i += 2) KwsStart.MIC.add((short) ((b[i] & 0xff) | (b[i + 1] << 8)));
        }
    }

    /** Until the mic is released after the wake and its reopening is scheduled. */
    private void sayAndAwaitWake() throws Exception {
        say();
        // The log line marks the end of the wake handling, so assertions on the wake broadcast and
        // the listening flag can follow.
        await(() -> logged("mic released after wake"));
    }
}
