/*
 * Face landmark contract: detectData takes image bytes with a size and timestamp,
 * shouldReadInputGraphic says whether input is wanted, and iterateFaceResult hands back the
 * results.
 */
package com.zenvelor.core;

/**
 * 人脸关键点检测引擎，按"LandmarkEngine"注册到EntityGeneratorProtocol。
 */
public interface IFaceLandmarkEngine {

    /**
     * 每检测到一张人脸回调一次。
     */
    interface FaceResultCallback {
        void requestFaceInfo(float[] eyesPoints, float[] faceLitePoints, float[] leftEyesRatio, float[] rightEyesRatio);
    }

    boolean shouldReadInputGraphic();

    void detectData(byte[] imageData, int width, int height, long timestamp);

    void iterateFaceResult(FaceResultCallback callback);
}
