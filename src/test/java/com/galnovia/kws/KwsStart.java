/*
 * Runs KwsEntryActivity and KwsService under Robolectric, either once from main or as host helpers
 * for the other tests. The fake microphone feeds the AudioRecord shadow from the static MIC queue,
 * and returns silence at real-time pace when the queue is empty. runServices takes each service
 * start Robolectric queued and hands it to the one ServiceController in the static service field,
 * created on the first start. It destroys that controller when the app stopped the service or the
 * service stopped itself. The detect thread runs outside the main looper, so await polls its
 * condition while idling the main looper. screenText flattens the view tree into text for
 * assertions.
 */
package com.galnovia.kws;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric, which does Android's part and no more: launches
 * KwsEntryActivity with the launcher's intent (extras from -Dkws.enabled, -Dkws.keyword and
 * -Dkws.sensitivity, when given), answers the microphone dialog with Allow, starts the services that
 * the app asks to start, and prints the entry screen. The tests use its host parts too.
 */
@RunWith(RobolectricTestRunner.class)
public class KwsStart {

    /**
     * Runs start as a JUnit test so that Robolectric sets up the Android environment; the exit
     * code is 0 only when it passed.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(KwsStart.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        // Each -D property becomes an extra only when set, so an unset one leaves the activity's
        // own default. Boolean.getBoolean is true only for the text "true", in any case.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("kws.enabled") != null) {
            launch.putExtra(KwsConst.EXTRA_ENABLED, Boolean.getBoolean("kws.enabled"));
        }
        if (System.getProperty("kws.keyword") != null) {
            launch.putExtra(KwsConst.EXTRA_KEYWORD, System.getProperty("kws.keyword"));
        }
        if (System.getProperty("kws.sensitivity") != null) {
            launch.putExtra(KwsConst.EXTRA_SENSITIVITY, Integer.getInteger("kws.sensitivity"));
        }
        ActivityController<KwsEntryActivity> screen = launch(launch);
        allowMic(screen.get());
        runServices();
        // Ends when the service is not running, for example when switched off or when the word has
        // no pinyin, or once it listens; the screen is printed after that.
        await(() -> !KwsService.running || KwsService.listening);
        System.out.println(screenText(screen.get()));
        stopService();
    }

    /**
     * The one service under test, or null when none has been created or the last one was
     * destroyed.
     */
    static ServiceController<KwsService> service;

    /** What the device's microphone hears next; after it, a quiet room at real-time pace. */
    static final Queue<Short> MIC = new ConcurrentLinkedQueue<>();

    /**
     * Copies up to size queued samples and returns how many, which may be fewer than asked. When
     * the queue is empty it sleeps size/16 ms, which is real time at 16 samples per millisecond,
     * so a 1600-sample read takes 100 ms. It then returns size zeros.
     */
    static final ShadowAudioRecord.AudioRecordSource MIC_SOURCE = new ShadowAudioRecord.AudioRecordSource() {
        @Override public int readInShortArray(short[] data, int off, int size, boolean blocking) {
            int n = 0;
            for (Short v; n < size && (v = MIC.poll()) != null; n++) data[off + n] = v;
            if (n > 0) return n;
            try {
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Arrays.fill(data, off, off + size, (short) 0);
            return size;
        }
    };

    static ActivityController<KwsEntryActivity> launch(Intent intent) {
        // The explicit class name makes the launcher-style intent open KwsEntryActivity. setup
        // runs create, start and resume, and idle then runs what they posted.
        intent.setClassName(RuntimeEnvironment.getApplication(), KwsEntryActivity.class.getName());
        ActivityController<KwsEntryActivity> c = Robolectric.buildActivity(KwsEntryActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Answers the activity's last permission dialog with Allow. */
    static void allowMic(KwsEntryActivity activity) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // With no request made there is nothing to answer.
        if (req == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The results array has one entry, so only a request for a single permission is answered
        // correctly.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Delivers what the app sent: broadcasts, and each service start; destroys a stopped service. */
    static void runServices() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        // Idles after each start so that the work the start posted runs before the next intent is
        // taken.
        for (Intent i; (i = app.getNextStartedService()) != null; idle()) {
            if (service == null) {
                // The mic source is set before the service is created so its recorder reads MIC. A
                // later test may replace it with holdTheMicRead.
                ShadowAudioRecord.setSource(MIC_SOURCE);
                service = Robolectric.buildService(KwsService.class, i).create();
            }
            // Every start reuses the same controller with flags 0 and start id 1.
            service.withIntent(i).startCommand(0, 1);
        }
        // Only one stop request is taken per call. Any stop or self-stop destroys the controller,
        // so the next start creates a fresh one.
        boolean stopped = app.getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) stopService();
        idle();
    }

    static void stopService() throws InterruptedException {
        // Destroying the service stops the detect thread asynchronously, so the wait on listening
        // ensures it is out before returning.
        if (service != null) service.destroy();
        service = null;
        await(() -> !KwsService.listening);
    }

    /** Waits up to 10 s for done, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the 10 s. A timeout returns silently, which is why callers
        // assert the condition again afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and each text on the screen; a button as [text], the highlighted one as [*text]. */
    static String screenText(KwsEntryActivity activity) {
        // The title comes first on its own line, followed by the content tree in child order.
        StringBuilder out = new StringBuilder(activity.getTitle()).append('\n');
        appendText(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void appendText(View v, StringBuilder out) {
        // Button is checked before TextView because a Button is also a TextView. Its background is
        // assumed to be a ColorDrawable, and one exact color marks the highlighted button. A
        // disabled button gets "(off)".
        if (v instanceof Button) {
            boolean lit = ((ColorDrawable) v.getBackground()).getColor() == 0xFF1976D2;
            out.append(lit ? "[*" : "[").append(((Button) v).getText()).append(v.isEnabled() ? "] " : "](off) ");
        } else if (v instanceof TextView) {
            // Plain text is wrapped in newlines, so lines like the status block can be matched as
            // one multi-line run.
            out.append('\n').append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) appendText(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
