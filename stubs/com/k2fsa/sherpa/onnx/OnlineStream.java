// Stand-in for the sherpa-onnx keyword spotter (com.k2fsa.sherpa.onnx), a native engine that runs an ONNX
// transducer model: only the members that KwsService uses. See KeywordSpotter for what it does instead.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/** Audio waiting to be decoded, and the state of the voiced stretch heard so far. */
public class OnlineStream {
    final String keyword;
    float[] pending = new float[0];
    int sampleRate;
    int voicedFrames;
    int quietFrames;
    boolean heard;

    OnlineStream(String keyword) {
        this.keyword = keyword;
    }

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.sampleRate = sampleRate;
        float[] all = Arrays.copyOf(pending, pending.length + samples.length);
        System.arraycopy(samples, 0, all, pending.length, samples.length);
        pending = all;
    }

    public void release() {
        pending = new float[0];
    }
}
