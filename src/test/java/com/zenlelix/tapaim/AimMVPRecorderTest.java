/*
 * Drives AimMVPRecorder under Robolectric with stub media classes whose encoder passes YUV through
 * unchanged, so each sample read back can be compared byte for byte with hand-worked BT.601 values
 * from tiny 4 x 2 RGBA frames. The tests cover recording and the choice of colour format, dropped
 * frames, restarting, pausing into _seg_ files that stop() joins, the cap on segments, and cancel.
 * Each test installs the encoder and starts at a path in a fresh temporary folder. It then submits
 * frames with nanosecond times and reads the file back with MediaExtractor. The recorder works on
 * an encoder thread, so tests poll for segment files and for the pending count.
 */
package com.zenlelix.tapaim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.zenlelix.tapaim.stubs.AvcEncoderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AimMVPRecorderTest {
    /**
     * Eight pixels: one 4:2:0 frame is 8 Y bytes, then 2 U and 2 V, one chroma pair per 2 x 2
     * half, which gives the 12 values each assertYuv lists.
     */
    private static final int W = 4;
    private static final int H = 2;
    private static final int FPS = 30;
    /**
     * This is 33_333 µs after integer division; the pause and resume tests expect the joined
     * segments to sit this far apart.
     */
    private static final long FRAME_US = 1_000_000L / FPS;
    /**
     * The first time is nonzero, so the first sample reading back as 0 shows that times are taken
     * from the first recorded frame.
     */
    private static final long T0_NS = 7_000_000_000L;

    private static final int PLANAR = CodecCapabilities.COLOR_FormatYUV420Planar;

    private static final int[] RED = {255, 0, 0};
    private static final int[] GREEN = {0, 255, 0};
    private static final int[] BLUE = {0, 0, 255};
    private static final int[] WHITE = {255, 255, 255};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each method, so each test gets its own recorder.
     */
    private final AimMVPRecorder recorder = new AimMVPRecorder();

    // ---- job 1: record ----

    @Test
    public void recordsI420WhenEncoderListsPlanar() throws Exception {
        // SemiPlanar listed first: Planar still wins, the search goes by priority.
        List<Sample> samples = recordTwoFrames(
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420Planar);
        // BT.601 limited range: red Y82 U90 V240, green Y144 U54 V34, blue Y41 U240 V110, white Y235 U128 V128
        assertYuv(samples.get(0), 82, 82, 144, 144, 82, 82, 144, 144, 90, 54, 240, 34);
        // Each sample lists Y for the four columns of both rows, then U of the left and right
        // halves, then V of each, because I420 keeps the chroma planes apart: blue left and white
        // right give Y 41, 41, 235, 235.
        assertYuv(samples.get(1), 41, 41, 235, 235, 41, 41, 235, 235, 240, 128, 110, 128);
    }

    @Test
    public void recordsNv12WhenEncoderListsOnlySemiPlanar() throws Exception {
        List<Sample> samples = recordTwoFrames(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // NV12 interleaves chroma per half: U and V of the left half (90, 240), then U and V of
        // the right half (54, 34).
        assertYuv(samples.get(0), 82, 82, 144, 144, 82, 82, 144, 144, 90, 240, 54, 34);
        assertYuv(samples.get(1), 41, 41, 235, 235, 41, 41, 235, 235, 240, 110, 128, 128);
    }

    /** Frame 1: red left half, green right; frame 2 (40ms later): blue left, white right. */
    private List<Sample> recordTwoFrames(int... colorFormats) throws Exception {
        String out = start("clip.mp4", colorFormats);
        recorder.submitFrame(halves(W, H, RED, GREEN), T0_NS);
        recorder.submitFrame(halves(W, H, BLUE, WHITE), T0_NS + 40_000_000L);
        // stop() hands back the path given to start(), and afterwards no frames are pending.
        assertEquals(out, recorder.stop());
        assertEquals(0, recorder.getPendingFrameCount());
        assertEquals("1.1", recorder.getBuildVersion());

        List<Sample> samples = read(out, W, H);
        assertEquals(2, samples.size());
        assertEquals(0, samples.get(0).timeUs);
        // Times are microseconds from the first frame: the frame sent 40 ms later reads back as
        // 40_000.
        assertEquals(40_000, samples.get(1).timeUs);
        return samples;
    }

    @Test
    public void roundsOddSizeDownAndDropsNullOrShortFrames() throws Exception {
        AvcEncoderStandIn.install(W, H, PLANAR);
        String out = path("odd.mp4");
        // 5 x 3 is asked for, but the file is read as 4 x 2, with each side rounded down to even.
        assertTrue(recorder.start(out, W + 1, H + 1, FPS, 100_000));
        // Neither the null frame nor the 39-byte one, a byte short of 5 x 2 RGBA pixels, reaches
        // the file.
        recorder.submitFrame(null, T0_NS);
        recorder.submitFrame(new byte[(W + 1) * H * 4 - 1], T0_NS + 10_000_000L);
        // Frames keep the width given to start(): rows are read 5 pixels apart, the 5th column cut.
        recorder.submitFrame(halves(W + 1, H + 1, BLUE, RED), T0_NS + 20_000_000L);
        assertEquals(out, recorder.stop());

        List<Sample> samples = read(out, W, H);
        assertEquals(1, samples.size());
        // The only sample is the one submitted at 20 ms, yet it reads as 0: times start at the
        // first accepted frame, not at the dropped ones.
        assertEquals(0, samples.get(0).timeUs);
        // In halves() width / 2 is 2, so columns 0 and 1 are blue and columns 2 to 4 red; with the
        // 5th column cut, rows read blue, blue, red, red: Y 41, 41, 82, 82, U 240, 90, V 110, 240.
        assertYuv(samples.get(0), 41, 41, 82, 82, 41, 41, 82, 82, 240, 90, 110, 240);
    }

    @Test
    public void startWhileRecordingCancelsTheRunningOne() throws Exception {
        String first = start("first.mp4", PLANAR);
        String second = path("second.mp4");
        recorder.submitFrame(solid(W, H, RED), T0_NS);

        // A second start() returns true and deletes the first output file.
        assertTrue(recorder.start(second, W, H, FPS, 100_000));
        assertFalse(new File(first).exists());
        recorder.submitFrame(solid(W, H, GREEN), T0_NS);
        assertEquals(second, recorder.stop());
        List<Sample> samples = read(second, W, H);
        assertEquals(1, samples.size());
        // Luma 144 is green, so the red frame from the cancelled recording did not carry over.
        assertEquals(144, samples.get(0).bytes[0] & 0xFF);
    }

    // ---- job 2: pause and resume ----

    @Test
    public void pauseAndResumeJoinSegmentsOneFrameIntervalApart() throws Exception {
        String out = start("match.mp4", PLANAR);
        recorder.submitFrame(solid(W, H, RED), T0_NS);
        recorder.submitFrame(solid(W, H, RED), T0_NS + 50_000_000L);
        recorder.pause();
        assertTrue(recorder.isPaused());
        // This frame is dropped: the lumas below hold no 235 for white.
        recorder.submitFrame(solid(W, H, WHITE), T0_NS + 100_000_000L);
        recorder.resume();
        assertFalse(recorder.isPaused());
        // Resuming opens match_seg_1.mp4 for the next part, and the test waits until it exists
        // before submitting more.
        awaitFile(segment("match", 1));
        recorder.submitFrame(solid(W, H, BLUE), T0_NS + 900_000_000L);
        recorder.submitFrame(solid(W, H, BLUE), T0_NS + 920_000_000L);
        assertEquals(out, recorder.stop());

        List<Sample> samples = read(out, W, H);
        assertEquals(4, samples.size());
        // The 800 ms paused gap is dropped: the segment starts one frame interval after the last
        // kept frame, 50_000 + 33_333 = 83_333, and its second frame keeps its own 20 ms step,
        // 103_333.
        long secondStart = 50_000 + FRAME_US;
        assertTimes(samples, 0, 50_000, secondStart, secondStart + 20_000);
        assertLumas(samples, 82, 82, 41, 41);
        // Joining removed the segment files.
        assertEquals(List.of(), segmentFiles());
    }

    @Test
    public void stopWhilePausedJoinsAndStartClearsLeftoverSegments() throws Exception {
        // start() removes the leftovers for base menu, both the .mp4 and the .tmp; menus_seg_1.mp4
        // has another base and stays.
        assertTrue(segment("menu", 7).createNewFile());
        assertTrue(new File(tmp.getRoot(), "menu_seg_x.tmp").createNewFile());
        assertTrue(new File(tmp.getRoot(), "menus_seg_1.mp4").createNewFile());
        String out = start("menu.mp4", PLANAR);
        assertEquals(List.of("menus_seg_1.mp4"), segmentFiles());

        recorder.submitFrame(solid(W, H, GREEN), T0_NS);
        recorder.pause();
        // stop() while paused still finishes the file and returns its path.
        assertEquals(out, recorder.stop());
        recorder.cancel();  // nothing is recording: the finished file stays
        assertLumas(read(out, W, H), 144);
        assertEquals(List.of("menus_seg_1.mp4"), segmentFiles());
    }

    @Test
    public void stopsOpeningSegmentsAtFifty() throws Exception {
        String out = start("long.mp4", PLANAR);
        // Each pass after the first resumes, waits for long_seg_i.mp4, records one green frame and
        // pauses: the base file plus segments 1 to 49 make 50 parts.
        for (int i = 0; i < 50; i++) {
            if (i > 0) {
                recorder.resume();
                awaitFile(segment("long", i));
            }
            recorder.submitFrame(solid(W, H, GREEN), T0_NS + i * 1_000_000L);
            // the encoder thread has taken the frame, so it runs and pause() finds it
            await(() -> recorder.getPendingFrameCount() == 0);
            recorder.pause();
        }
        recorder.resume();
        // A 51st part is refused: no long_seg_50.mp4 appears within a second, and the file holds
        // 50 samples for the 51 frames submitted.
        assertFalse(poll(() -> segment("long", 50).exists(), 1000));
        recorder.submitFrame(solid(W, H, BLUE), T0_NS);
        assertEquals(out, recorder.stop());

        List<Sample> samples = read(out, W, H);
        assertEquals(50, samples.size());
        // Each part follows the last by one frame interval, whatever time was submitted, so the
        // 50th sample sits at 49 x 33_333 = 1_633_317 µs.
        assertEquals(49 * FRAME_US, samples.get(49).timeUs);
        assertEquals(List.of(), segmentFiles());
    }

    // ---- job 3: cancel ----

    @Test
    public void cancelLeavesNothing() throws Exception {
        // stop() with nothing started returns null.
        assertNull(recorder.stop());
        String out = start("gone.mp4", PLANAR);
        recorder.submitFrame(solid(W, H, RED), T0_NS);
        recorder.pause();
        recorder.resume();
        awaitFile(segment("gone", 1));
        recorder.submitFrame(solid(W, H, RED), T0_NS + 50_000_000L);

        // Cancelling mid-recording removes the output and the segment already opened, and a later
        // stop() has nothing to return.
        recorder.cancel();
        assertFalse(new File(out).exists());
        assertEquals(List.of(), segmentFiles());
        assertNull(recorder.stop());
    }

    // ---- helpers ----

    private static final class Sample {
        final long timeUs;
        final byte[] bytes;

        Sample(long timeUs, byte[] bytes) {
            this.timeUs = timeUs;
            this.bytes = bytes;
        }
    }

    /** Reads the file back through MediaExtractor, checking its one video track is width x height. */
    private static List<Sample> read(String path, int width, int height) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        assertEquals(1, extractor.getTrackCount());
        MediaFormat format = extractor.getTrackFormat(0);
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        assertEquals(width, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(height, format.getInteger(MediaFormat.KEY_HEIGHT));
        extractor.selectTrack(0);
        List<Sample> samples = new ArrayList<>();
        // Twice width x height bytes leaves room for a 4:2:0 frame, which takes 1.5 bytes a pixel.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 2);
        // readSampleData returns -1 past the last sample; the stub leaves position at 0 and limit
        // at the sample's end, so remaining() is the sample's length.
        while (extractor.readSampleData(buffer, 0) >= 0) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            samples.add(new Sample(extractor.getSampleTime(), bytes));
            extractor.advance();
        }
        extractor.release();
        return samples;
    }

    private static void assertYuv(Sample sample, int... expected) {
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++) {
            bytes[i] = (byte) expected[i];
        }
        assertArrayEquals(bytes, sample.bytes);
    }

    private static void assertTimes(List<Sample> samples, long... timesUs) {
        assertArrayEquals(timesUs, samples.stream().mapToLong(s -> s.timeUs).toArray());
    }

    private static void assertLumas(List<Sample> samples, int... lumas) {
        // Byte 0 of each sample is the luma of the top-left pixel, which is enough to tell which
        // colour a frame was.
        assertArrayEquals(lumas, samples.stream().mapToInt(s -> s.bytes[0] & 0xFF).toArray());
    }

    private static byte[] solid(int width, int height, int[] rgb) {
        return halves(width, height, rgb, rgb);
    }

    private static byte[] halves(int width, int height, int[] left, int[] right) {
        byte[] rgba = new byte[width * height * 4];
        for (int p = 0; p < width * height; p++) {
            // Columns below width / 2 take left; for width 5 that is columns 0 and 1, and the
            // middle column goes right.
            int[] rgb = p % width < width / 2 ? left : right;
            for (int c = 0; c < 3; c++) {
                rgba[p * 4 + c] = (byte) rgb[c];
            }
            rgba[p * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    /** Installs an encoder listing colorFormats and starts a W x H recording at name. */
    private String start(String name, int... colorFormats) {
        AvcEncoderStandIn.install(W, H, colorFormats);
        String out = path(name);
        assertTrue(recorder.start(out, W, H, FPS, 100_000));
        return out;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    private File segment(String base, int index) {
        return new File(tmp.getRoot(), base + "_seg_" + index + ".mp4");
    }

    private List<String> segmentFiles() {
        // Lists every name in the temporary folder that contains _seg_, sorted, so leftovers of
        // any base show up.
        String[] names = tmp.getRoot().list((dir, name) -> name.contains("_seg_"));
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static void awaitFile(File file) throws InterruptedException {
        await(file::exists);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", poll(condition, 10_000));
    }

    /**
     * Checks every 5 ms and returns false at the deadline rather than failing, so a test can
     * assert that something never appears; await() turns a false after 10 s into a failure.
     */
    private static boolean poll(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }
}
