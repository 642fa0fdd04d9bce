// Stand-in for the sherpa-onnx keyword spotter (com.k2fsa.sherpa.onnx), a native engine that runs an ONNX
// transducer model: only the members that KwsService uses. See KeywordSpotter for what it does instead.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/**
 * Hears the stream's keyword when the audio has a voiced stretch: frames of 100 ms whose RMS level is
 * above keywordsThreshold for at least MIN_VOICED_FRAMES frames, followed by numTrailingBlanks quieter
 * frames. It knows no words: any such stretch reports the keyword of the stream's line.
 */
public class KeywordSpotter {
    private static final int MIN_VOICED_FRAMES = 3;

    private final KeywordSpotterConfig config;

    public KeywordSpotter(KeywordSpotterConfig config) {
        this.config = config;
    }

    /** keywords is a keyword line, "tokens @word": the stream reports the word after "@". */
    public OnlineStream createStream(String keywords) {
        return new OnlineStream(keywords.substring(keywords.lastIndexOf('@') + 1).trim());
    }

    public boolean isReady(OnlineStream s) {
        return s.sampleRate > 0 && s.pending.length >= frameLength(s);
    }

    public void decode(OnlineStream s) {
        int n = frameLength(s);
        double sum = 0;
        for (int i = 0; i < n; i++) sum += s.pending[i] * s.pending[i];
        s.pending = Arrays.copyOfRange(s.pending, n, s.pending.length);
        if (Math.sqrt(sum / n) > config.keywordsThreshold) {
            s.voicedFrames++;
            s.quietFrames = 0;
        } else if (s.voicedFrames < MIN_VOICED_FRAMES) {
            s.voicedFrames = 0;
        } else if (++s.quietFrames >= Math.max(1, config.numTrailingBlanks)) {
            s.heard = true;
        }
    }

    public KeywordSpotterResult getResult(OnlineStream s) {
        KeywordSpotterResult r = new KeywordSpotterResult();
        if (s.heard) r.keyword = s.keyword;
        return r;
    }

    public void reset(OnlineStream s) {
        s.voicedFrames = 0;
        s.quietFrames = 0;
        s.heard = false;
    }

    public void release() {
    }

    private static int frameLength(OnlineStream s) {
        return s.sampleRate / 10;
    }
}
