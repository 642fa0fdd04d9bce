// Stand-in for the sherpa-onnx keyword spotter (com.k2fsa.sherpa.onnx), a native engine that runs an ONNX
// transducer model: only the members that KwsService uses. See KeywordSpotter for what it does instead.
package com.k2fsa.sherpa.onnx;

public class KeywordSpotterConfig {
    public FeatureConfig featConfig;
    public OnlineModelConfig modelConfig;
    public int maxActivePaths;
    public String keywordsFile;
    public float keywordsScore;
    public float keywordsThreshold;
    public int numTrailingBlanks;
}
