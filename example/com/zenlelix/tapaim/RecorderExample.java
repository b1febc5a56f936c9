/*
 * The example: plays the game's part for a few seconds of play under Robolectric, with the phone's
 * media stack stood in for by stubs/. Run it with
 *   mvn -B test -Dtest=RecorderExample [-Dout=/some/dir/clip.mp4]
 * It prints the path that stop() returned and that file's size.
 */
package com.zenlelix.tapaim;

import android.media.MediaCodecInfo;

import com.zenlelix.tapaim.stubs.AvcEncoderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FPS = 30;

    @Test
    public void playAndRecord() throws InterruptedException {
        // The property out names the clip, else target/example/clip.mp4 under the working folder.
        // Taking the absolute file keeps getParentFile() non-null for a bare name, and mkdirs()
        // makes the folder before the recorder writes there.
        File out = new File(System.getProperty("out", "target/example/clip.mp4")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        AvcEncoderStandIn.install(WIDTH, HEIGHT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

        AimMVPRecorder recorder = new AimMVPRecorder();
        if (!recorder.start(out.getPath(), WIDTH, HEIGHT, FPS, 2_000_000)) {
            throw new IllegalStateException("start() failed");
        }
        // Frames 0 to 44 are recorded, 45 to 59 go in while paused, then 60 to 104 follow the
        // resume; the numbering runs on so the colour keeps changing.
        play(recorder, 0, 45);
        recorder.pause();   // e.g. the game's menu opens: these frames are dropped
        play(recorder, 45, 15);
        recorder.resume();
        play(recorder, 60, 45);
        String path = recorder.stop();
        System.out.println("stop() returned " + path
                + (path == null ? "" : " (" + new File(path).length() + " bytes)"));
    }

    /** Renders count frames, one colour each, at the frame rate. */
    private static void play(AimMVPRecorder recorder, int firstFrame, int count) throws InterruptedException {
        for (int n = firstFrame; n < firstFrame + count; n++) {
            // A new array each frame: the recorder keeps the caller's array until it is encoded.
            byte[] rgba = new byte[WIDTH * HEIGHT * 4];
            for (int i = 0; i < rgba.length; i += 4) {
                // The byte casts wrap: frame 70 gives red 280, stored as 24, and green 115.
                rgba[i] = (byte) (n * 4);
                rgba[i + 1] = (byte) (255 - n * 2);
                rgba[i + 2] = (byte) (n * 8);
                rgba[i + 3] = (byte) 255;
            }
            recorder.submitFrame(rgba, System.nanoTime());
            // 1000 / 30 is 33 ms by integer division, so frames are about 33 ms apart in
            // System.nanoTime().
            Thread.sleep(1000 / FPS);
        }
    }
}
