/*
 * Samples camera preview frames to estimate average brightness for MainActivity. A frame is
 * processed only when at least maxDelay milliseconds have passed since startTime. Its average goes
 * into the brightnessLevels ring buffer and is copied into MainActivity.interval, replacing the
 * 100 ms value set on screen off.
 */
package app.listeners;

import android.hardware.Camera;

import com.tormelia.MagicTable.MainActivity;

public class CameraPreviewCallback implements Camera.PreviewCallback {
    public final MainActivity activity;

    public CameraPreviewCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Set on every frame, including frames that the time check skips.
        MainActivity.previewPending = true;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // startTime moves only when a frame is accepted, so frames within maxDelay of the last
            // accepted one are skipped.
            if (currentTimeMillis - this.activity.startTime >= this.activity.maxDelay) {
                this.activity.startTime = currentTimeMillis;
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                long pixelCount = previewSize.width * previewSize.height;
                // Only frames holding 1.5 bytes per pixel are sampled; every tenth byte feeds the average.
                if (Math.abs(data.length - 1.5f * pixelCount) < 1.0E-5f) {
                    long sum = 0;
                    // Reads every tenth byte of the first pixelCount bytes. For 640x480 that is
                    // indices 0, 10, ..., 307190, which gives 30720 samples, and the sum is
                    // divided by 307200 / 10 = 30720. A preview under ten pixels makes the divisor
                    // zero, and the ArithmeticException lands in the catch below.
                    for (int index = 0; index < pixelCount; index += 10) {
                        int value = data[index] & 255;
                        sum += value;
                    }
                    long average = sum / (pixelCount / 10);
                    long[] samples = this.activity.brightnessLevels;
                    int length = samples.length;
                    // The index wraps before use, so brightnessLevels acts as a ring buffer of
                    // recent averages.
                    this.activity.frameCounter %= length;
                    this.activity.brightnessLevels[this.activity.frameCounter] = average;
                    this.activity.frameCounter++;
                    for (int i = 0; i < length; i++) {
                        long sample = samples[i];
                        long threshold = this.activity.frameRate;
                        int comparison = sample < threshold ? -1 : sample == threshold ? 0 : 1;
                    }
                    MainActivity.interval = average;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
