/*
 * Runs a foreground Android service that keeps a microphone open, feeds 16 kHz mono PCM into a
 * sherpa-onnx keyword spotter, and broadcasts a WAKE intent when the configured word is heard.
 * onStartCommand takes enabled, word and sensitivity from intent extras or shared preferences,
 * then posts work to one worker HandlerThread. The worker copies model assets, builds the spotter
 * and stream, and opens an AudioRecord. Each opened AudioRecord gets its own daemon detect thread,
 * tagged with a generation number, which reads blocks, decodes them, and on a hit sets paused so
 * the loop ends. That thread then releases the mic and schedules resumeTask on the worker, which
 * reopens the mic after a timeout unless a RESUME intent reopens it first.
 */
package com.galnovia.kws;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig;
import com.k2fsa.sherpa.onnx.KeywordSpotterResult;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 离线常驻唤醒词前台服务。
 *
 * 架构：
 * - 工作线程（workerThread）负责构建 spotter、开麦、重建与恢复。
 * - 每次开麦启动一条 detect 线程读取 AudioRecord 并解码，与对应的 record 一一绑定。
 * - 唤醒后释放麦（paused=true），超时或收到外部信号后重新开麦。
 */
public class KwsService extends Service {

    /** 服务是否在运行 */
    static volatile boolean running = false;

    /**
     * 麦克风是否实际由本服务持有并在监听。
     * 释放麦时置 false；重新 openRecord 成功后置 true。
     */
    static volatile boolean listening = false;

    private static final String TAG = "GalnoviaKws";

    private static final String CHANNEL_ID = "galnovia_kws";
    /**
     * Used for the AudioRecord, the feature config and every acceptWaveform call; all three must
     * agree or the features are computed at the wrong rate.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * 1024 samples per read is 64 ms of audio at 16 kHz.
     */
    private static final int SAMPLES_PER_BLOCK = 1024;

    /**
     * After a burst is detected, onWake moves wakeBurstStart forward so that further wakes stay
     * suppressed for this long; see the worked example in onWake.
     */
    private static final long BLOCK_DURATION_MS = 5000;            // 突发后屏蔽时长
    private static final long COOLDOWN_MS = 1500;                  // 二次命中最小间隔
    /**
     * How long the mic stays released after an accepted wake before resumeTask reopens it, unless
     * a RESUME intent comes sooner.
     */
    private static final long MIC_RESUME_TIMEOUT_MS = 15000;       // 唤醒后恢复麦克风超时
    private static final long BURST_WINDOW_MS = 3000;              // 唤醒突发窗口
    private static final int BURST_MAX = 3;                        // 窗口内最多几次唤醒

    /**
     * Null until onCreate; while null, trace writes only to logcat.
     */
    private static Context appContext = null; // 仅供静态 trace 拿 filesDir

    private HandlerThread workerThread;    // 工作线程
    /**
     * All model building, rebuilding and mic opening are posted here, so they run one at a time in
     * posting order.
     */
    private Handler worker;                 // 工作线程 handler

    /**
     * Guards only the check-and-set of running in onStartCommand, so two start commands cannot
     * both post startDetect.
     */
    private final Object lock = new Object();

    /**
     * Null whenever the mic is released; a detect loop compares it with its own instance to learn
     * that it is no longer current.
     */
    private AudioRecord record;
    private KeywordSpotter spotter;
    /**
     * Native stream bound to the current spotter; it is replaced on every successful buildSpotter.
     */
    private OnlineStream stream;
    /**
     * The detect thread of the last opened record; the worker joins it before freeing the spotter
     * and stream that it uses.
     */
    private Thread detectThread;

    // record 代际计数，避免旧 detect 线程误清新资源
    private volatile int gen = 0;
    /**
     * Set on the main thread before rebuildAll is posted and cleared in a finally block on the
     * worker, so an unchanged start does not reopen the mic while a rebuild is queued, and a
     * failed rebuild does not block later ones.
     */
    private volatile boolean rebuilding = false;
    /**
     * Set by onWake and rebuildAll; the detect loop condition requires it to be false, so setting
     * it ends the loop at its next check.
     */
    private volatile boolean paused = false;

    // 当前模型状态
    private String currentWord = "";
    private String currentTokens = "";
    /**
     * Starts at -1, so it cannot match any accepted sensitivity before the first build.
     */
    private int currentSens = -1;
    private long lastWakeAt = 0;

    // 突发保护
    private int wakeBurstCount = 0;
    private long wakeBurstStart = 0;

    // 唤醒后超时恢复麦克风
    private final Runnable resumeTask = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (!paused) return;
            if (record != null) return; // 已恢复
            // Must be cleared before opening, otherwise the new detect loop would see paused and
            // exit immediately.
            paused = false;
            Log.i(TAG, "mic resume (timeout)");
            openRecordAndLoop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the first trace so that the lifecycle line reaches the log file and not
        // only logcat.
        appContext = getApplicationContext();
        trace("SERVICE onCreate");
        // Called in onCreate before any work is posted, so the service is in the foreground before
        // the mic is opened.
        startForegroundCompat();
        // 启动工作线程
        workerThread = new HandlerThread("galnovia-kws-worker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; it falls through to
        // the preference values.
        final String action = intent == null ? null : intent.getAction();
        // 自检分支：在 worker 里解码一个 WAV 判断命中。
        if (KwsConst.ACTION_SELFTEST.equals(action)) {
            final String wavPath = intent.getStringExtra("wav");
            final String testWord = intent.getStringExtra("word");
            // A blank or missing word extra falls back to the built-in test word.
            final String fWord = (testWord != null && !testWord.trim().isEmpty()) ? testWord.trim() : "女儿";
            // An empty path becomes null, which makes selfTest read the bundled selftest.wav asset
            // instead of a file.
            final String fWav = (wavPath != null && !wavPath.isEmpty()) ? wavPath : null;
            // Runs on the worker after any queued build; this branch never changes running.
            worker.post(() -> selfTest(fWav, fWord));
            return START_STICKY;
        }
        // 恢复分支：取消当前超时任务并立即重开麦。
        if (KwsConst.ACTION_RESUME.equals(action) && running) {
            resumeNow();
            return START_STICKY;
        }
        final SharedPreferences sp = getSharedPreferences(KwsConst.SP_NAME, MODE_PRIVATE);
        boolean enabled = sp.getBoolean(KwsConst.KEY_ENABLED, false);
        String word = KwsConst.getWord(this);
        // Sensitivity defaults to level 2, which every mapping below treats as its default case.
        int sens = sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY);
        // Intent extras 优先于 SP，并回写到 SP，便于 START_STICKY 重投递 null intent 时能接上。
        if (intent != null && intent.hasExtra(KwsConst.EXTRA_ENABLED)) {
            enabled = intent.getBooleanExtra(KwsConst.EXTRA_ENABLED, enabled);
            String iw = intent.getStringExtra(KwsConst.EXTRA_KEYWORD);
            if (iw != null && !iw.trim().isEmpty()) word = iw.trim();
            int is = intent.getIntExtra(KwsConst.EXTRA_SENSITIVITY, -1);
            // Out-of-range values are ignored, e.g. 7 keeps the stored value.
            if (is >= 0 && is <= 4) sens = is;
            // Persisted so that a later null-intent restart resumes with the same configuration.
            sp.edit().putBoolean(KwsConst.KEY_ENABLED, enabled)
                    .putString(KwsConst.KEY_WORD, word)
                    .putInt(KwsConst.KEY_SENSITIVITY, sens).apply();
            trace("onStartCommand: config from intent extras enabled=" + enabled
                    + " word=" + word + " sens=" + sens);
        }
        if (!enabled) {
            Log.i(TAG, "KWS disabled, stopping service");
            trace("onStartCommand: DISABLED -> stopSelf");
            notifyState();
            // stopSelf leads to onDestroy, which clears running and frees native resources.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "RECORD_AUDIO not granted, stop");
            stopSelf();
            return START_NOT_STICKY;
        }
        final String fWord = word;
        final int fSens = sens;
        synchronized (lock) {
            // An already running service never posts a second startDetect; it either rebuilds or
            // reopens the mic.
            if (running) {
                // 已在跑 —— 路由到 worker 线程处理，不阻塞 onStartCommand
                boolean changed = !fWord.equals(currentWord) || fSens != currentSens;
                if (changed) {
                    rebuilding = true;
                    worker.post(() -> {
                        try {
                            // Compared again here, as an earlier queued build may have loaded it.
                            if (!fWord.equals(currentWord) || fSens != currentSens) rebuildAll(fWord, fSens);
                        } finally {
                            rebuilding = false;
                        }
                    });
                } else if (record == null && !rebuilding) {
                    // 麦已释放且配置未变 —— 重开
                    resumeNow();
                }
                return START_STICKY;
            }
            // Set before startDetect is posted, so openRecordAndLoop's running check passes.
            running = true;
        }
        worker.post(() -> startDetect(fWord, fSens));
        return START_STICKY;
    }

    // ---- 灵敏度 ----
    private static float thresholdOf(int s) {
        switch (s) {
            case 0: return 0.25f;
            case 1: return 0.15f;
            case 3: return 0.05f;
            case 4: return 0.03f;
            default: return 0.08f;
        }
    }

    /**
     * Maps sensitivity to keywordsScore, rising from 1.5 at level 0 to 3.5 at level 4; 2 and
     * unknown values give 2.5.
     */
    private static float scoreOf(int s) {
        switch (s) {
            case 0: return 1.5f;
            case 1: return 2.0f;
            case 3: return 3.0f;
            case 4: return 3.5f;
            default: return 2.5f;
        }
    }

    private static int blanksOf(int s) {
        // Only level 0 uses two trailing blanks; every other level uses one.
        return (s == 0) ? 2 : 1;
    }

    /**
     * Display labels for logs and the notification; 2 and any unknown value share the default
     * label.
     */
    private static String sensName(int s) {
        switch (s) {
            case 0: return "稳重";
            case 1: return "标准";
            case 3: return "极敏";
            case 4: return "超敏";
            default: return "灵敏";
        }
    }

    private void startDetect(String word, int sens) {
        try {
            // Assets are copied into filesDir because the spotter config takes absolute file
            // paths.
            final File dir = new File(getFilesDir(), "model");
            if (!dir.exists()) dir.mkdirs();
            // 模型已有则跳过复制。
            copyAssetIfNeeded("model/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx", dir);
            copyAssetIfNeeded("model/decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx", dir);
            copyAssetIfNeeded("model/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx", dir);
            copyAssetIfNeeded("model/tokens.txt", dir);

            // A word that cannot be tokenized, or a failed native build, stops the service instead
            // of leaving it running without a model.
            if (!buildSpotter(dir, word, sens)) {
                stopSelf();
                return;
            }
            openRecordAndLoop();
        } catch (Throwable t) {
            Log.e(TAG, "startDetect failed", t);
            stopSelf();
        }
    }

    /** 在 worker 线程上构建 spotter + stream。 */
    private boolean buildSpotter(File dir, String word, int sens) {
        try {
            // The word is converted to a token line; null or blank output aborts the build without
            // touching the current spotter.
            String tokens = WakeWordTokens.toTokens(this, word);
            if (tokens == null || tokens.trim().isEmpty()) {
                Log.e(TAG, "唤醒词无法转换为 token: " + word);
                return false;
            }
            final File kwFile = new File(dir, "keywords.txt");
            // The keywords file is overwritten on each build, so it always holds only the current
            // word.
            writeKeywords(kwFile, tokens);

            FeatureConfig fconf = new FeatureConfig();
            fconf.sampleRate = SAMPLE_RATE;
            fconf.featureDim = 80;

            OnlineTransducerModelConfig transducer =
                new OnlineTransducerModelConfig();
            transducer.encoder = new File(dir,
                "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath();
            transducer.decoder = new File(dir,
                "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath();
            transducer.joiner = new File(dir,
                "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath();

            OnlineModelConfig mconf = new OnlineModelConfig();
            mconf.transducer = transducer;
            mconf.tokens = new File(dir, "tokens.txt").getAbsolutePath();
            mconf.numThreads = 1;

            KeywordSpotterConfig kconf = new KeywordSpotterConfig();
            kconf.featConfig = fconf;
            kconf.modelConfig = mconf;
            kconf.maxActivePaths = 4;
            kconf.keywordsFile = kwFile.getAbsolutePath();
            kconf.keywordsScore = scoreOf(sens);
            kconf.keywordsThreshold = thresholdOf(sens);
            kconf.numTrailingBlanks = blanksOf(sens);

            // The new spotter is constructed before the old one is released; if construction
            // throws, spotter still refers to the old instance.
            KeywordSpotter oldSpotter = spotter;
            spotter = new KeywordSpotter(kconf);
            // 显式释放旧 native 句柄
            if (oldSpotter != null) {
                try { oldSpotter.release(); } catch (Throwable ignored) {}
            }
            // The stream is created from the new spotter with the same token line that was written
            // to the keywords file.
            stream = spotter.createStream(tokens);

            // Updated only after everything above succeeded, so onStartCommand's change check
            // compares against the model actually loaded.
            currentWord = word;
            currentTokens = tokens;
            currentSens = sens;
            Log.i(TAG, "KWS ready: word=" + word + " sens=" + sensName(sens)
                + " threshold=" + thresholdOf(sens)
                + " score=" + scoreOf(sens)
                + " blanks=" + blanksOf(sens)
                + " tokens=" + tokens);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "buildSpotter failed", t);
            return false;
        }
    }

    /** 在 worker 线程上打开麦并启动消费线程。 */
    private void openRecordAndLoop() {
        // Does nothing after onDestroy has cleared running, so a late resume cannot reopen the
        // mic.
        if (!running) return;
        try {
            final int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least 8192 bytes, or the platform minimum if that is larger.
            final int bufSize = Math.max(minBuf, 8192);
            // VOICE_RECOGNITION 初始化失败就退到 MIC。
            record = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "VOICE_RECOGNITION init failed, fallback to MIC");
                // The failed instance is released before retrying so its native resources are
                // freed.
                try { record.release(); } catch (Throwable ignored) {}
                record = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize);
            }
            // If both sources fail, the service stops, because it has no way to listen.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord init failed, state=" + record.getState());
                record.release(); record = null;
                stopSelf();
                return;
            }
            record.startRecording();
            // startRecording can return without throwing yet leave the recorder stopped, so the
            // state is checked explicitly.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "AudioRecord startRecording failed");
                releaseRecord(); stopSelf();
                return;
            }
            Log.i(TAG, "mic opened, kws listening (src=" + record.getAudioSource() + ")");
            // Set only here and cleared only in releaseRecord, so it tracks whether this service
            // holds the mic.
            listening = true;
            trace("LISTENING ON (src=" + record.getAudioSource()
                    + ") word=" + currentWord + " sens=" + currentSens);
            notifyState();
            // detect 线程和它对应的 record 一一绑定
            final AudioRecord mine = record;
            // Example: the first open gets gen 1 and a rebuild's open gets gen 2; the first
            // thread, finishing late, sees 1 != 2 and leaves record 2 alone.
            final int myGen = ++this.gen;
            Thread t = new Thread(() -> detectLoopAndCleanup(mine, myGen),
                "galnovia-kws-detect");
            t.setPriority(Thread.NORM_PRIORITY);
            // Daemon, so a thread stuck in read does not keep the process alive.
            t.setDaemon(true);
            detectThread = t;
            t.start();
        } catch (Throwable t) {
            Log.e(TAG, "openRecordAndLoop failed", t);
            releaseRecord(); stopSelf();
        }
    }

    /** detect 线程入口：循环结束后自动清理并按计划重开。 */
    private void detectLoopAndCleanup(AudioRecord mine, int myGen) {
        // Runs on the detect thread; any error from the loop is logged and cleanup still proceeds.
        try {
            detectLoop(mine);
        } catch (Throwable t) {
            Log.e(TAG, "detectLoop error", t);
        }
        // 如果被新一代覆盖，直接退出
        if (myGen != gen) return;
        // Also returns when rebuildAll already cleared record, leaving the release and reopen to
        // the worker.
        if (record != mine) return;
        releaseRecord();

        // 唤醒主动暂停的恢复：调度超时任务
        if (running && paused) {
            worker.post(() -> {
                // Removing first ensures at most one pending resume even after repeated wakes.
                worker.removeCallbacks(resumeTask);
                worker.postDelayed(resumeTask, MIC_RESUME_TIMEOUT_MS);
                Log.i(TAG, "mic released after wake, resume in "
                    + MIC_RESUME_TIMEOUT_MS + "ms");
            });
        }
    }

    /** 在 worker 线程上立刻重开麦（外部信号）。 */
    private void resumeNow() {
        // Posted to the worker so it is ordered with builds; it cancels any pending timeout and
        // then reopens only if no record is open.
        worker.post(() -> {
            if (!running) return;
            worker.removeCallbacks(resumeTask);
            if (record != null) return;
            paused = false;
            Log.i(TAG, "mic resume (external)");
            openRecordAndLoop();
        });
    }

    /** 释放麦克风录音句柄。 */
    private void releaseRecord() {
        AudioRecord r = record;
        // Cleared before stopping, so a detect loop's record == mine check fails and it ends.
        record = null;
        // Broadcasts only on a true to false change, so repeated releases send no duplicate state.
        if (listening) {
            listening = false;
            trace("LISTENING OFF");
            notifyState();
        }
        if (r == null) return;
        // stop and release are wrapped separately so a failing stop still lets release run.
        try { r.stop(); } catch (Throwable ignored) {}
        try { r.release(); } catch (Throwable ignored) {}
    }

    /** detect 线程主体。读完自行结束；唤醒/重建场景由外部按 paused/rebuilding 处理。 */
    private void detectLoop(AudioRecord mine) {
        // Buffers are allocated once per loop and reused for every block.
        final short[] pcm = new short[SAMPLES_PER_BLOCK];
        final float[] samples = new float[SAMPLES_PER_BLOCK];
        int errCount = 0;
        while (running && !paused && record == mine
                && mine.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            int n;
            try {
                n = mine.read(pcm, 0, pcm.length);
            } catch (Throwable t) {
                Log.e(TAG, "read error", t); break;
            }
            // A negative read is an error code; more than 50 in a row end the loop, and any
            // positive read resets the count.
            if (n < 0) {
                if (++errCount > 50) { Log.e(TAG, "read keeps failing, exit loop"); break; }
                continue;
            }
            if (n == 0) continue;
            errCount = 0;
            // Scales 16-bit PCM to floats in [-1, 1), e.g. -32768 gives -1.0 and 16384 gives 0.5.
            for (int i = 0; i < n; i++) samples[i] = pcm[i] / 32768f;
            // The full 1024-float array is always passed, so a short read of 600 samples is
            // followed by 424 zeros.
            if (n < samples.length) java.util.Arrays.fill(samples, n, samples.length, 0f);

            try {
                stream.acceptWaveform(samples, SAMPLE_RATE);
                // Decodes every ready frame. On a keyword, the stream is reset so the same audio
                // is not reported again, onWake runs, and the outer condition then sees paused if
                // the wake was accepted.
                while (spotter.isReady(stream)) {
                    spotter.decode(stream);
                    KeywordSpotterResult r = spotter.getResult(stream);
                    String hit = (r == null || r.keyword == null) ? "" : r.keyword;
                    if (!hit.isEmpty()) {
                        spotter.reset(stream);
                        onWake(hit);
                        break;
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "decode error", t);
                break;
            }
        }
    }

    /**
     * Runs on the detect thread; a rejected hit returns without pausing, so listening continues.
     */
    private void onWake(String hit) {
        long now = System.currentTimeMillis();
        // A hit within 1500 ms of the last accepted wake is dropped before it counts toward the
        // burst.
        if (now - lastWakeAt < COOLDOWN_MS) return;
        // 突发保护：窗口内命中次数过多则暂时屏蔽
        if (now - wakeBurstStart > BURST_WINDOW_MS) {
            wakeBurstStart = now;
            wakeBurstCount = 0;
        }
        wakeBurstCount++;
        // The fourth counted wake inside a window is blocked. wakeBurstStart becomes now + 2000,
        // so the window check cannot reset before now + 5000, and every hit until then keeps the
        // count above the limit.
        if (wakeBurstCount > BURST_MAX) {
            // 窗口内命中超过上限，屏蔽 BLOCK_DURATION_MS
            wakeBurstStart = now + BLOCK_DURATION_MS - BURST_WINDOW_MS;
            return;
        }
        // Updated only for accepted wakes, so blocked hits do not extend the cooldown.
        lastWakeAt = now;
        paused = true;
        // 不在这里直接释放麦：detect 线程退出后由 detectLoopAndCleanup 统一清理并调度 resumeTask。
        Intent i = new Intent(KwsConst.ACTION_WAKE);
        i.setPackage("com.miktone.dilauncher");
        i.putExtra(KwsConst.EXTRA_KEYWORD, hit);
        i.putExtra(KwsConst.EXTRA_TOKENS, currentTokens);
        i.putExtra(KwsConst.EXTRA_TS, now);
        i.putExtra(KwsConst.EXTRA_TOKEN, KwsConst.TOKEN);
        // 目标应用处于 stopped 状态时也投递
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(i);
        Log.i(TAG, "WAKE broadcast: " + hit);
    }

    /** 改词/改灵敏度：必须在 worker 线程顺序执行。 */
    private void rebuildAll(String word, int sens) {
        try {
            File dir = new File(getFilesDir(), "model");
            // No spotter loaded yet, so there is nothing to release; build and open directly.
            if (spotter == null) {
                paused = false;
                if (buildSpotter(dir, word, sens)) {
                    openRecordAndLoop();
                } else {
                    stopSelf();
                }
                return;
            }
            // Set before releasing so that the old loop ends, and its cleanup returns early
            // because record no longer matches.
            paused = true;     // 让旧 detect 平滑退出
            releaseRecord();   // 停止并释放当前录音
            try { if (detectThread != null) detectThread.join(); } catch (InterruptedException ignored) {}
            // The old stream is released before buildSpotter replaces the spotter it belongs to.
            if (stream != null) {
                try { stream.release(); } catch (Throwable ignored) {}
                stream = null;
            }
            if (buildSpotter(dir, word, sens)) {
                paused = false;
                openRecordAndLoop();
            } else {
                stopSelf();
            }
        } catch (Throwable t) {
            Log.e(TAG, "rebuildAll failed", t);
        }
    }

    /**
     * 读一段 WAV，分块 feed 给 spotter，然后判命中。只在 kws 服务就绪后跑。
     * 用于在不接麦的条件下验证 ONNX 推理链路。
     */
    private void selfTest(String wavPath, String word) {
        // Needs the live spotter, so a self-test sent before startDetect finishes only logs and
        // returns.
        if (spotter == null) {
            Log.e(TAG, "selftest: kws not ready");
            return;
        }
        // 先把 word 转成 token 串
        String tokens = WakeWordTokens.toTokens(this, word);
        if (tokens == null) {
            Log.e(TAG, "selftest: token convert failed for " + word);
            return;
        }
        long t0 = System.currentTimeMillis();
        InputStream in = null;
        OnlineStream s = null;
        try {
            in = wavPath != null
                ? new java.io.FileInputStream(wavPath)
                : getAssets().open("selftest.wav");
            // 跳过 44 字节 WAV 头，PCM16 -> float
            long skipped = in.skip(44);
            if (skipped < 44) Log.w(TAG, "selftest: header shorter than 44B");

            // A separate stream is used, so the live stream's state is untouched; it is released
            // in finally.
            s = spotter.createStream(tokens);
            byte[] buf = new byte[SAMPLES_PER_BLOCK * 2];
            int read;
            int blocks = 0;
            String hit = "";
            while ((read = in.read(buf)) > 0) {
                // An odd trailing byte is dropped, e.g. 2047 bytes read give 1023 samples.
                int n = read / 2;
                if (n <= 0) break;
                float[] samples = new float[n];
                for (int i = 0; i < n; i++) {
                    // The low byte is masked and the high byte keeps its sign; bytes 0x00, 0x80
                    // give -32768, that is -1.0.
                    short v = (short) ((buf[i * 2] & 0xff) | (buf[i * 2 + 1] << 8));
                    samples[i] = v / 32768f;
                }
                blocks++;
                s.acceptWaveform(samples, SAMPLE_RATE);
                while (spotter.isReady(s)) {
                    spotter.decode(s);
                    KeywordSpotterResult r = spotter.getResult(s);
                    String kw = (r == null || r.keyword == null) ? "" : r.keyword;
                    if (!kw.isEmpty()) {
                        hit = kw;
                        spotter.reset(s);
                        break;
                    }
                }
                // Stops reading at the first hit; the reported block count includes the block that
                // produced it.
                if (!hit.isEmpty()) break;
            }
            // The cost includes opening the input as well as decoding.
            long dt = System.currentTimeMillis() - t0;
            Log.i(TAG, "SELFTEST " + (hit.isEmpty() ? "MISS" : "HIT=" + hit)
                + " word=" + word + " tokens=" + tokens
                + " blocks=" + blocks + " cost=" + dt + "ms");
        } catch (Throwable t) {
            Log.e(TAG, "selftest failed", t);
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (s != null) try { s.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Overwrites the file with one UTF-8 line plus newline, creating the parent directory if it is
     * missing.
     */
    private void writeKeywords(File f, String tokens) throws Exception {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream os = new FileOutputStream(f, false)) {
            os.write((tokens.trim() + "\n").getBytes("UTF-8"));
            os.flush();
        }
    }

    /**
     * The destination uses only the last path part, e.g. model/tokens.txt becomes dir/tokens.txt.
     * An existing non-empty file is kept; an empty one is copied again.
     */
    private void copyAssetIfNeeded(String name, File dir) throws Exception {
        File out = new File(dir, new File(name).getName());
        if (out.exists() && out.length() > 0) return;
        // Written under a temporary name and renamed once complete, so an interrupted copy is
        // never taken for the whole file.
        File part = new File(dir, out.getName() + ".part");
        try (InputStream in = getAssets().open(name);
             OutputStream os = new FileOutputStream(part)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        part.renameTo(out);
    }

    private void startForegroundCompat() {
        android.app.NotificationManager nm =
            (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A notification channel must exist on API 26 and later before a notification that uses it
        // can be posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel ch =
                new android.app.NotificationChannel(CHANNEL_ID,
                "迪粉唤醒词", android.app.NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("本地唤醒词检测常驻服务");
            nm.createNotificationChannel(ch);
        }
        SharedPreferences sp = getSharedPreferences(KwsConst.SP_NAME, MODE_PRIVATE);
        // The text reflects the preferences at onCreate time and is not changed by later rebuilds.
        String word = KwsConst.getWord(this);
        int sens = sp.getInt(KwsConst.KEY_SENSITIVITY, KwsConst.DEFAULT_SENSITIVITY);
        android.app.Notification n;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            n = new android.app.Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("迪粉唤醒词已开启")
                .setContentText("正在本地监听「" + word + "」·"
                    + sensName(sens))
                .build();
        } else {
            // Before API 26 the notification has no content text.
            n = new android.app.Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("迪粉唤醒词已开启")
                .build();
        }
        startForeground(20261118, n);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so detect loops, resumeTask and openRecordAndLoop all stop at their next
        // check.
        running = false;
        trace("SERVICE DESTROY");
        notifyState();
        if (worker != null) worker.removeCallbacks(resumeTask);
        if (worker != null) {
            // Native cleanup is posted to the worker so that it runs after tasks already queued
            // there; quitSafely still processes messages that are already due.
            worker.post(() -> {
                releaseRecord();
                try { if (detectThread != null) detectThread.join(); } catch (InterruptedException ignored) {}
                try { if (stream != null) { stream.release(); stream = null; } } catch (Exception ignored) {}
                try { if (spotter != null) { spotter.release(); spotter = null; } } catch (Exception ignored) {}
            });
        }
        if (workerThread != null) workerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * 向本包广播当前运行/聆听/关键词状态。
     * setPackage(自身) 让广播只在本包内可见。
     * {@code running} = 服务在运行；
     * {@code listening} = 当前麦克风由本服务持有；
     * {@code keyword} = 当前唤醒词。
     */
    private void notifyState() {
        // Called from the main, worker and detect threads; any failure to broadcast is ignored.
        try {
            Intent i = new Intent(KwsConst.ACTION_STATE);
            i.setPackage(getPackageName());
            i.putExtra("running", running);
            i.putExtra("listening", listening);
            i.putExtra(KwsConst.EXTRA_KEYWORD, currentWord);
            sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /**
     * 生命周期追踪：写到 filesDir/kws_service.log 及 logcat tag=GalnoviaKws，每条带 ms 时间戳。
     * 单文件超过 128KB 后轮转，只保留上一段。
     */
    private static void trace(String line) {
        try {
            Log.i(TAG, "[state] " + line);
            File dir = null;
            try { dir = appContext != null ? appContext.getFilesDir() : null; } catch (Throwable ignored) {}
            if (dir == null) return; // 还没拿到 context，只记 logcat
            File f = new File(dir, "kws_service.log");
            // 超 128KB 轮转一次，保留上一段供对比
            if (f.length() > 128 * 1024) {
                File old = new File(dir, "kws_service.old.log");
                if (old.exists()) old.delete();
                f.renameTo(old);
            }
            // A new formatter is created on every call, since trace runs on several threads.
            String ts = new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", java.util.Locale.US)
                    .format(new java.util.Date());
            FileOutputStream fos = new FileOutputStream(f, true);
            try { fos.write((ts + " " + line + "\n").getBytes("UTF-8")); }
            finally { fos.close(); }
        } catch (Throwable ignored) {}
    }

    /**
     * 任务被移除时，若仍在运行则重新拉起服务。
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts only if the service was running; the restart itself is delegated to
        // KwsReceiver.startSafely and its failures are ignored.
        if (running) {
            Log.i(TAG, "task removed, re-arm service");
            try { KwsReceiver.startSafely(this); } catch (Throwable ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }
}
