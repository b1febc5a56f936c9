package com.zenlelix.tapaim;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AIM MVP 端内录屏器
 *
 * - 调用方通过 submitFrame() 提交 RGBA 帧, 内部队列 + 编码线程异步把 RGBA 转为 YUV
 *   并编码为 H.264 写入 mp4, submitFrame() 不等编码完成
 * - 使用 ByteBuffer 输入 (优先 Planar, 其次 SemiPlanar), 每秒 1 个关键帧
 *
 * 视频分段策略 (暂停 / 恢复):
 * - 暂停时 finalize 当前段, 改名为 _seg_N.mp4 后加入段列表
 * - 恢复时启动新段 (独立 MediaCodec 实例 + PTS 从 0 重新锚定)
 * - stop 时用 MediaExtractor+MediaMuxer 顺序拼接所有段输出单一 mp4
 * - 段总数上限 MAX_SEGMENTS, 超限后 pause 丢弃本段, resume 不再开新段
 *
 * 线程模型:
 * - submitFrame(): 非阻塞, 队列满时丢弃当前帧
 * - 编码线程: 拉队列 -> 转 YUV -> MediaCodec -> Muxer -> 写 MP4
 * - stop/cancel/pause/resume 的实际工作串行跑在 bridge executor 线程上
 */
public class AimMVPRecorder {
    private static final String TAG = "AimMVPRecorder";
    private static final String BUILD_VERSION = "1.1";

    /** H.264 MIME 类型 */
    private static final String MIME_TYPE = "video/avc";

    /** 每秒 1 个关键帧 */
    private static final int IFRAME_INTERVAL_SEC = 1;

    /** dequeue 操作超时 10ms */
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;

    /** 帧队列容量 */
    private static final int FRAME_QUEUE_CAPACITY = 30;

    private final AtomicInteger _droppedFrameCount = new AtomicInteger(0);
    private final AtomicBoolean _stopRequested = new AtomicBoolean(false);

    private MediaCodec _encoder;
    private MediaMuxer _muxer;
    private int _muxerTrackIndex = -1;
    private boolean _muxerStarted = false;

    private int _width;
    private int _height;
    /** Row stride of the caller's RGBA frames in pixels: the width given to start(), before rounding. */
    private int _rowStride;
    private int _frameSizeBytes;
    private int _targetFps;
    private int _targetBitrate;
    /** 当前选定的编码器 colorFormat, 每段启动时探测后缓存供 feedInputBuffer() 直接读取 */
    private int _colorFormat;

    private ArrayBlockingQueue<Frame> _frameQueue;
    private volatile Thread _encodeThread;
    private String _outputPath;
    private byte[] _yuvBuffer;

    private final AtomicInteger _samplesWrittenToMuxer = new AtomicInteger(0);

    private long _firstPtsUs = Long.MIN_VALUE;

    // ===== 视频分段状态 =====
    // _segmentPaths 中每项是已 finalize 的 mp4 绝对路径, 按顺序递增; stop 时按顺序 concat, cancel 时全删.
    // _currentSegmentPath 是当前 active encoder 写入的 mp4 路径(初始 _outputPath).
    private static final int MAX_SEGMENTS = 50;
    private static final int CONCAT_BUFFER_SIZE = 1024 * 1024;
    private final List<String> _segmentPaths = new ArrayList<>();
    private String _currentSegmentPath;
    // paused == true 时 submitFrame() silent drop, encoder/muxer 全停; resume 才重启 encoder.
    private volatile boolean _paused = false;
    // pause 时段 rename 失败后置 true: resumeInternal 不再开新段, stopInternal 走降级路径.
    private volatile boolean _renameFailedDegraded = false;

    // stop/cancel/pause/resume 的实际工作放到专用单线程 executor 串行执行.
    private final ExecutorService _bridgeExecutor =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AimMVPRecorderBridge");
            t.setDaemon(true);
            return t;
        });

    public AimMVPRecorder() {
        Log.i(TAG, "AimMVPRecorder 实例已创建 (BUILD=" + BUILD_VERSION + ")");
    }

    /** 返回 build 版本号 */
    public String getBuildVersion() {
        return BUILD_VERSION;
    }

    /**
     * 启动录制. 编码器 + muxer 实例化, 编码线程拉起, 接受 submitFrame() 输入.
     *
     * 重入保护: 若上一次录制还在跑, 先 cancel() 收尾, 避免两个 muxer 同写一个 mp4.
     */
    public boolean start(String outputPath, int width, int height, int fps, int bitrate) {
        // cancel() goes through the executor and waits at most 5s, then start() continues.
        if (_encodeThread != null && _encodeThread.isAlive()) {
            Log.w(TAG, "start() 调用时上一次录制尚未结束,先 cancel()");
            cancel();
        }
        // H.264 要求 width/height 为偶数（4:2:0 色度亚采样）
        _rowStride = width;
        if ((width & 1) != 0) width--;
        if ((height & 1) != 0) height--;

        _width = width;
        _height = height;
        // Example: 1280x720 gives 3,686,400 bytes per frame.
        _frameSizeBytes = _rowStride * height * 4;  // RGBA 每像素 4 字节
        _targetFps = fps;
        _targetBitrate = bitrate;
        // _outputPath must be set before clearResidualSegmentFiles(), which reads it to build the
        // prefix.
        _outputPath = outputPath;
        // 段状态初始化: 第 1 个 mp4 直接落在 _outputPath, 后续 pause/resume push _seg_N.mp4.
        _currentSegmentPath = outputPath;
        _segmentPaths.clear();
        // 清理上次录制残留的 _outputPath 同前缀 _seg_*.mp4 文件, 避免污染下次拼接结果.
        clearResidualSegmentFiles();
        _paused = false;
        _renameFailedDegraded = false;

        return startSegmentInternal();
    }

    /**
     * 实际启动当前 segment 的 encoder+muxer. 由 start() / resumeInternal() 调用,
     * _currentSegmentPath 由调用方预设. 返回 true 表启动成功.
     */
    private boolean startSegmentInternal() {
        // Each segment gets a fresh queue, so frames left in the old one are discarded.
        _frameQueue = new ArrayBlockingQueue<>(FRAME_QUEUE_CAPACITY);
        _droppedFrameCount.set(0);
        _stopRequested.set(false);
        // YUV420 is 1.5 bytes per pixel: 1280x720 gives 1,382,400 bytes, used as the buffer for
        // both I420 and NV12.
        _yuvBuffer = new byte[_width * _height * 3 / 2];

        // 同步初始化 encoder + 写 muxer; _currentSegmentPath 已由外部预设.
        try {
            _encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            // runtime 探测编码器 supported colorFormats:
            // 优先 Planar (19, I420), 其次 SemiPlanar (21, NV12).
            _colorFormat = pickSupportedColorFormat(_encoder, MIME_TYPE);
            Log.i(TAG, "选定 colorFormat=" + _colorFormat + " (Flexible=2135033992, Planar=19, SemiPlanar=21)");
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, _width, _height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, _colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, _targetBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, _targetFps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL_SEC);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            // BT.601 (NTSC) limited range 颜色空间标记, 与 rgbaToI420 / rgbaToNv12 的转换公式一致
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

            _encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            _encoder.start();

            // The muxer is only started later, on OUTPUT_FORMAT_CHANGED, after its track is added.
            _muxer = new MediaMuxer(_currentSegmentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            _muxerTrackIndex = -1;
            _muxerStarted = false;
        } catch (Exception e) {
            Log.e(TAG, "startSegmentInternal 编码器初始化失败", e);
            releaseEncoderQuietly();
            releaseMuxerQuietly();
            return false;
        }

        _encodeThread = new Thread(this::encodeLoop, "AimMVPRecorder-Encode");
        _encodeThread.start();

        Log.i(TAG, "段已启动: " + _width + "x" + _height + " @" + _targetFps + "fps, "
                + _targetBitrate + "bps -> " + _currentSegmentPath);
        return true;
    }

    /**
     * 提交一帧 RGBA 数据. 只做校验 + offer 进队列, 不等编码完成.
     * 未启动 / 已请求停止 / 暂停中时静默丢弃.
     */
    public void submitFrame(byte[] rgba, long timestampNs) {
        if (_frameQueue == null || _stopRequested.get() || _paused) return; // paused 静默 drop

        // Arrays longer than _frameSizeBytes are accepted, and the extra bytes are ignored.
        if (rgba == null || rgba.length < _frameSizeBytes) {
            Log.w(TAG, "submitFrame 收到空帧或长度不足: " + (rgba == null ? -1 : rgba.length)
                    + " 期望: " + _frameSizeBytes);
            return;
        }

        // 队列满时丢弃当前帧, 每 FRAME_QUEUE_CAPACITY 次丢帧打印一次日志
        if (!_frameQueue.offer(new Frame(rgba, timestampNs))) {
            int seq = _droppedFrameCount.incrementAndGet();
            // With a capacity of 30, a log line is written at drop counts 1, 31, 61 and so on.
            if (seq % FRAME_QUEUE_CAPACITY == 1) {
                Log.w(TAG, "编码队列已满,累计丢帧: " + seq);
            }
        }
    }

    /**
     * 停止录制并 finalize mp4 到 outputPath. 调用线程阻塞等待 (≤ 10s), 超时或失败返回 null.
     *
     * 收尾情形:
     * - 有活跃 encoder: finalize 当前段, 与已 finalize 的段一起拼接
     * - 降级模式(pause rename 失败): 单段且即 _outputPath 时直接 fsync, 否则返回 null
     * - 无活跃 encoder 也无段: 返回 null
     */
    public String stop() {
        // The single-thread executor runs this after any pauseInternal or resumeInternal already
        // submitted, so a pending pause finishes before stop.
        Future<String> future = _bridgeExecutor.submit(this::stopInternal);
        try {
            // On timeout stop() returns null, but stopInternal keeps running on the executor. The
            // future is not cancelled.
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "stop() 等待 stopInternal future 失败", e);
            return null;
        }
    }

    /** stop() 的实际执行体, 跑在 _bridgeExecutor 线程上, 不能调 stop() 否则递归 submit 死锁. */
    private String stopInternal() {
        String lastSegmentPath = null;
        if (_encodeThread != null) {
            // 当前有活跃 encoder
            lastSegmentPath = finalizeCurrentSegment();
        } else if (_segmentPaths.isEmpty()) {
            Log.w(TAG, "stop() 无活跃 encoder 且无已 finalize 段,无输出 (paused=" + _paused + ")");
            _paused = false;
            return null;
        }
        // stop() now owns every segment, so a later cancel() no longer deletes the current one.
        _currentSegmentPath = null;

        // 降级模式: 唯一段仍位于 _outputPath, 跳过拼接直接提交.
        if (_renameFailedDegraded
                && lastSegmentPath == null
                && _segmentPaths.size() == 1
                && _segmentPaths.get(0).equals(_outputPath)) {
            Log.w(TAG, "stop() 降级路径(pause rename 失败):跳过 concat 直接 fsync _outputPath");
            _segmentPaths.clear();
            _paused = false;
            _renameFailedDegraded = false;
            return finalizeAndFsync(_outputPath);
        }

        // 降级模式下不满足上面的单段条件时直接失败, 避免返回错误的视频.
        if (_renameFailedDegraded) {
            Log.e(TAG, "stop() _renameFailedDegraded=true 但条件不符 (size=" + _segmentPaths.size()
                    + ", contains output=" + _segmentPaths.contains(_outputPath)
                    + "),fail-fast 防 silent data loss,请检查 pause 逻辑是否被扩展");
            _paused = false;
            _renameFailedDegraded = false;
            return null;
        }

        // A recording that was never paused stays at _outputPath and is returned without rename or
        // concat.
        if (_segmentPaths.isEmpty() && lastSegmentPath != null) {
            // 纯单段场景: 不重命名, 直接 fsync
            return finalizeAndFsync(lastSegmentPath);
        }

        // 多段场景: 把当前段(若已 finalize 输出非 null)push 进 list, 然后用带编号 path 拼接.
        if (lastSegmentPath != null) {
            // The final segment takes the next index after those pushed by pauses.
            String newPath = makeSegmentPath(_segmentPaths.size());
            File src = new File(lastSegmentPath);
            File dst = new File(newPath);
            if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
                // 段已在目标路径, 无需 rename
                _segmentPaths.add(newPath);
            } else {
                if (dst.exists()) {
                    dst.delete();
                }
                if (src.renameTo(dst)) {
                    _segmentPaths.add(newPath);
                } else {
                    Log.w(TAG, "stop() rename 末段失败 " + lastSegmentPath + " -> " + newPath
                            + ",该段不入拼接列表");
                }
            }
        }

        if (_segmentPaths.isEmpty()) {
            Log.e(TAG, "stop() 无任何 finalize 段可拼接,无输出");
            _paused = false;
            return null;
        }

        // 拼接到 _outputPath. 拼接异常→ 兜底用第一段
        try {
            // In the multi-segment case the first segment has already been renamed to _seg_0, so
            // deleting _outputPath here removes only a stale file before the muxer writes to it.
            File dst = new File(_outputPath);
            if (dst.exists() && !dst.delete()) {
                Log.w(TAG, "stop() 删除已存在输出文件失败: " + _outputPath);
            }
            concatSegments(_segmentPaths, _outputPath, _targetFps);
        } catch (Exception e) {
            Log.e(TAG, "stop() 段拼接失败,尝试 fallback 用第一段", e);
            File first = new File(_segmentPaths.get(0));
            File dst = new File(_outputPath);
            if (dst.exists()) {
                dst.delete();
            }
            // Fallback: only the first segment becomes the output, and the remaining segments are
            // deleted.
            if (first.renameTo(dst)) {
                // fallback to first segment 成功: 删除其余段(index ≥ 1)
                for (int i = 1; i < _segmentPaths.size(); i++) {
                    File seg = new File(_segmentPaths.get(i));
                    if (seg.exists()) {
                        seg.delete();
                    }
                }
                _segmentPaths.clear();
                _paused = false;
                return finalizeAndFsync(_outputPath);
            }
            Log.e(TAG, "stop() fallback 第一段 rename 也失败,无输出");
            clearAllSegmentFiles();
            _segmentPaths.clear();
            _paused = false;
            return null;
        }

        // The segment files are deleted only after a successful concat.
        clearAllSegmentFiles();
        _segmentPaths.clear();
        _paused = false;
        return finalizeAndFsync(_outputPath);
    }

    /**
     * 取消录制, 不写最终输出.
     * 与 stop() 区别: 强制中断 encoder 线程 + 删除所有段文件 (含已 finalize 暂停段).
     */
    public void cancel() {
        // 同 stop(), 走 executor 保证与其他操作的顺序; 最多等待 5s.
        Future<?> future = _bridgeExecutor.submit(this::cancelInternal);
        try {
            future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "cancel() 等待 cancelInternal future 失败", e);
        }
    }

    private void cancelInternal() {
        _stopRequested.set(true);
        Thread t = _encodeThread;
        if (t != null) {
            t.interrupt();
            // After the interrupt its recovery drain takes up to 550ms, then muxer.stop() and release.
            try { t.join(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            _encodeThread = null;
        }
        releaseMuxerQuietly();
        releaseEncoderQuietly();
        // The current segment file may be _outputPath itself, or a _seg_N file not yet in the
        // list.
        if (_currentSegmentPath != null) {
            File current = new File(_currentSegmentPath);
            if (current.exists() && !current.delete()) {
                Log.w(TAG, "cancel() 删除当前段文件失败: " + _currentSegmentPath);
            }
        }
        clearAllSegmentFiles();
        _segmentPaths.clear();
        _paused = false;
        _renameFailedDegraded = false;
        Log.i(TAG, "录制已取消");
    }

    /**
     * 暂停当前段录制. encoder/muxer finalize 出 _seg_N.mp4 (push 至 _segmentPaths 列表).
     * 当列表长度已 ≥ MAX_SEGMENTS 时丢弃本段(finalize 后 delete).
     *
     * 已暂停态重入、未在录制(_encodeThread == null) 时 no-op.
     * 实际 finalize 在 bridge executor 上异步执行, 调用方立即返回.
     */
    public void pause() {
        if (_paused) {
            Log.i(TAG, "pause() 已暂停,no-op");
            return;
        }
        if (_encodeThread == null) {
            Log.w(TAG, "pause() 调用时未在录制,no-op");
            return;
        }
        // 先在调用线程置 _paused, 之后的 submitFrame() 立即静默 drop.
        _paused = true;
        _bridgeExecutor.submit(this::pauseInternal);
    }

    private void pauseInternal() {
        try {
        // MAX_SEGMENTS 防护: 超限时丢弃本段, 避免段文件无限累积.
        boolean dropped = _segmentPaths.size() >= MAX_SEGMENTS;
        if (dropped) {
            Log.w(TAG, "pauseInternal() 段数已达上限 " + MAX_SEGMENTS + ",本段 finalize 后丢弃,"
                    + "后续 resume 也不再开新段");
        }
        String oldPath = finalizeCurrentSegment();
        // No entry is added on failure, so the next segment reuses the same index.
        if (oldPath == null) {
            Log.w(TAG, "pauseInternal() finalize 段失败,本段废弃");
            return;
        }
        if (dropped) {
            File droppedFile = new File(oldPath);
            if (droppedFile.exists() && !droppedFile.delete()) {
                Log.w(TAG, "pauseInternal() 删丢弃段失败: " + oldPath);
            }
            return;
        }
        // rename 失败时: push 原 src 路径(留作 concat 输入) + 设 _renameFailedDegraded=true.
        String newPath = makeSegmentPath(_segmentPaths.size());
        File src = new File(oldPath);
        File dst = new File(newPath);
        // A resumed segment is already written at makeSegmentPath(size), so pausing it again finds
        // src equal to dst and skips the rename. Only the first segment, written at _outputPath,
        // ever needs renaming.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            _segmentPaths.add(newPath);
            Log.i(TAG, "pauseInternal() 段已就位(src==dst,无需 rename): " + newPath
                    + " (累计 " + _segmentPaths.size() + " 段)");
        } else {
            if (dst.exists()) {
                dst.delete();
            }
            if (src.renameTo(dst)) {
                _segmentPaths.add(newPath);
                Log.i(TAG, "pauseInternal() 段已 finalize 入列表: " + newPath
                        + " (累计 " + _segmentPaths.size() + " 段)");
            } else {
                Log.w(TAG, "pauseInternal() rename " + oldPath + " -> " + newPath
                        + " 失败,降级:保留 src 为最终段,resume 不再开新段");
                // The pushed path is the un-renamed src, which is _outputPath for the first
                // segment. stopInternal's degraded branch expects exactly this shape.
                _segmentPaths.add(oldPath);
                _renameFailedDegraded = true;
            }
        }
        } catch (Throwable e) {
            Log.e(TAG, "pauseInternal 未捕获异常", e);
        }
    }

    /**
     * 恢复录制. 新段 encoder 在 bridge executor 上异步启动. 未在暂停态时 no-op.
     *
     * 段数已达 MAX_SEGMENTS 或处于降级模式时不再开新段.
     */
    public void resume() {
        if (!_paused) {
            Log.i(TAG, "resume() 未在暂停态,no-op");
            return;
        }
        // Frames submitted between resume() and the start of the new segment are still dropped.
        // _frameQueue holds the old queue and _stopRequested stays true from the last finalize
        // until startSegmentInternal() resets both.
        _paused = false;
        _bridgeExecutor.submit(this::resumeInternal);
    }

    private void resumeInternal() {
        try {
            // 降级模式: pause rename 失败过, 不再开新段
            if (_renameFailedDegraded) {
                Log.w(TAG, "resumeInternal() 已降级模式(pause rename 失败过),不再开新段");
                return;
            }
            if (_segmentPaths.size() >= MAX_SEGMENTS) {
                Log.e(TAG, "resumeInternal() 段数已达上限 " + MAX_SEGMENTS + ",不再开新段(玩家继续游玩但不录)");
                return;
            }
            String oldPath = _currentSegmentPath;
            // The new segment is written directly at its final _seg_N path, so no rename is needed
            // on the next pause.
            _currentSegmentPath = makeSegmentPath(_segmentPaths.size());
            if (!startSegmentInternal()) {
                // 开新段失败,回退段指针
                _currentSegmentPath = oldPath;
                Log.e(TAG, "resumeInternal() startSegmentInternal 失败,后续 submitFrame silent drop");
                return;
            }
            Log.i(TAG, "resumeInternal() 段已启动: " + _currentSegmentPath);
        } catch (Throwable e) {
            Log.e(TAG, "resumeInternal 未捕获异常", e);
        }
    }

    /** 当前是否处于暂停态. */
    public boolean isPaused() {
        return _paused;
    }

    /**
     * 当前 frame queue 中等待编码的帧数. 引用先取到局部变量, 队列未创建时返回 0.
     */
    public int getPendingFrameCount() {
        ArrayBlockingQueue<Frame> q = _frameQueue;
        return q == null ? 0 : q.size();
    }

    /**
     * 通知 encodeThread 收尾(EOS + drain + muxer.stop)并等待其退出,
     * 不删除文件, 返回当前段输出路径. 输出无效时返回 null.
     */
    private String finalizeCurrentSegment() {
        if (_encodeThread == null) return null;
        _stopRequested.set(true);
        try {
            // Worst case is about 6s per segment: a 5s join, then an interrupt and a further 1s
            // join.
            _encodeThread.join(5000);
            if (_encodeThread.isAlive()) {
                Log.e(TAG, "finalizeCurrentSegment() 编码线程 5s 内未退出,强制 interrupt");
                _encodeThread.interrupt();
                _encodeThread.join(1000);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "finalizeCurrentSegment() join 被中断", e);
            Thread.currentThread().interrupt();
        }
        // The reference is cleared even if the thread is still alive after the joins.
        _encodeThread = null;

        File f = _currentSegmentPath != null ? new File(_currentSegmentPath) : null;
        long size = (f != null && f.exists()) ? f.length() : -1;
        // A missing or empty file is treated as a failed segment and returns null. Callers then
        // add nothing to _segmentPaths.
        if (size <= 0) {
            Log.e(TAG, "finalizeCurrentSegment() 输出无效: " + _currentSegmentPath
                    + ", len=" + size
                    + ", samplesWrittenToMuxer=" + _samplesWrittenToMuxer.get()
                    + ", dropped=" + _droppedFrameCount.get());
            return null;
        }
        return _currentSegmentPath;
    }

    /**
     * fsync 已 close 的 mp4 输出文件强制落盘 + log 实测 size.
     * fsync 失败只打印 warn 不抛, 仍返回 path.
     *
     * @return path 透传
     */
    private String finalizeAndFsync(String path) {
        long startMs = System.currentTimeMillis();
        try (FileInputStream fis = new FileInputStream(path)) {
            fis.getFD().sync();
        } catch (Exception fsyncError) {
            Log.w(TAG, "finalizeAndFsync 失败(不致命,但 adb pull / 立即备份可能拿到不完整文件): "
                    + path, fsyncError);
        }
        long fsyncMs = System.currentTimeMillis() - startMs;
        long finalSize = new File(path).length();
        Log.i(TAG, "录制结束: " + path + ", size=" + finalSize + " bytes"
                + ", samples=" + _samplesWrittenToMuxer.get()
                + ", fsync=" + fsyncMs + "ms");
        return path;
    }

    /**
     * 由段号得出段输出路径, 形如 basename_seg_{N}.mp4 (N=0,1,2,...), 与 _outputPath 同目录.
     */
    private String makeSegmentPath(int index) {
        File outFile = new File(_outputPath);
        File parent = outFile.getParentFile();
        String name = outFile.getName();
        int dot = name.lastIndexOf('.');
        // Examples: "rec.mp4" gives base "rec", giving "rec_seg_2.mp4". ".mp4" keeps the full name
        // because its dot is at index 0.
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(parent, base + "_seg_" + index + ".mp4").getAbsolutePath();
    }

    private void clearAllSegmentFiles() {
        for (String path : _segmentPaths) {
            File f = new File(path);
            if (f.exists() && !f.delete()) {
                Log.w(TAG, "clearAllSegmentFiles 删除失败: " + path);
            }
        }
    }

    /**
     * start() 入口清残留: 删除 _outputPath 同目录下以 basename + "_seg_" 开头的文件.
     */
    private void clearResidualSegmentFiles() {
        if (_outputPath == null) return;
        File outFile = new File(_outputPath);
        File parent = outFile.getParentFile();
        if (parent == null) return;
        String name = outFile.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String prefix = base + "_seg_";
        File[] siblings = parent.listFiles();
        if (siblings == null) return;
        for (File sibling : siblings) {
            // Any sibling whose name starts with the prefix is deleted, whatever its extension.
            if (sibling.getName().startsWith(prefix)) {
                if (!sibling.delete()) {
                    Log.w(TAG, "clearResidualSegmentFiles 删除残留段失败: " + sibling.getAbsolutePath());
                }
            }
        }
    }

    /**
     * stop() 时把多段 MP4 顺序拼接到 output. 每段 PTS 从上一段末 sample 之后一个帧间隔处接续.
     * 只拷贝每段的 video track. 失败抛异常, caller (stopInternal) 兜底用第一段单独 rename.
     */
    private static void concatSegments(List<String> segments, String outputPath, int fps) throws IOException {
        MediaMuxer muxer = null;
        boolean started = false;
        long globalOffsetUs = 0;
        long lastPtsUs = 0;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outVideoTrack = -1;

            for (String segPath : segments) {
                MediaExtractor reader = new MediaExtractor();
                try {
                    reader.setDataSource(segPath);
                    int srcVideoTrack = -1;
                    MediaFormat srcFormat = null;
                    for (int i = 0; i < reader.getTrackCount(); i++) {
                        MediaFormat format = reader.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("video/")) {
                            srcVideoTrack = i;
                            srcFormat = format;
                            break;
                        }
                    }
                    if (srcVideoTrack < 0) {
                        Log.w(TAG, "concatSegments 段无 video track,跳过: " + segPath);
                        continue;
                    }
                    reader.selectTrack(srcVideoTrack);
                    // The output track format is taken from the first segment that has video.
                    // Samples from later segments are written into that same track unchanged.
                    if (!started) {
                        outVideoTrack = muxer.addTrack(srcFormat);
                        muxer.start();
                        started = true;
                    }

                    ByteBuffer buf = ByteBuffer.allocate(CONCAT_BUFFER_SIZE);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    long segFirstPts = -1;
                    long segLastPts = 0;
                    int samples = 0;
                    while (true) {
                        int size = reader.readSampleData(buf, 0);
                        if (size < 0) break;
                        long pts = reader.getSampleTime();
                        if (segFirstPts < 0) segFirstPts = pts;
                        // Each segment's PTS is rebased on its own first sample, so every segment
                        // starts exactly at globalOffsetUs, whatever its stored start time.
                        long relativePts = pts - segFirstPts;
                        info.offset = 0;
                        info.size = size;
                        info.presentationTimeUs = globalOffsetUs + relativePts;
                        int flags = reader.getSampleFlags();
                        info.flags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        muxer.writeSampleData(outVideoTrack, buf, info);
                        segLastPts = info.presentationTimeUs;
                        samples++;
                        reader.advance();
                    }
                    // A segment with no samples leaves globalOffsetUs unchanged, so the next
                    // segment continues from the previous end.
                    if (samples > 0) {
                        // 下一段从本段末 sample 之后一个帧间隔(1/fps)处开始
                        globalOffsetUs = segLastPts + 1_000_000L / Math.max(fps, 1);
                        lastPtsUs = segLastPts;
                    }
                    Log.i(TAG, "concat 段 " + segPath + " 完成: " + samples
                            + " samples, lastPts=" + (segLastPts / 1000) + "ms");
                } finally {
                    reader.release();
                }
            }
        } finally {
            // If no segment had a video track the muxer never started, and only release() runs.
            if (started && muxer != null) {
                try { muxer.stop(); } catch (Exception ignore) {}
            }
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignore) {}
            }
        }
        Log.i(TAG, "concatSegments 完成: " + segments.size() + " 段 -> " + outputPath
                + ", 总时长 ≈ " + (lastPtsUs / 1000) + "ms");
    }

    // ================ 内部编码线程 ================

    private void encodeLoop() {
        // The counter is reset per segment, so logs show only the latest segment's sample count.
        _samplesWrittenToMuxer.set(0);
        _firstPtsUs = Long.MIN_VALUE;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean inputDrainDone = false;  // 输入侧 EOS 已发送
        boolean outputDrainDone = false; // 输出侧 EOS 已收到

        try {
            while (!outputDrainDone) {
                // 喂输入
                Frame frame = _frameQueue.poll();
                if (frame != null) {
                    feedInputBuffer(frame);
                } else if (_stopRequested.get() && !inputDrainDone) {
                    // stopRequested=true 后队列已清空, 通知编码器输入流结束
                    signalEndOfStream();
                    inputDrainDone = true;
                } else if (!_stopRequested.get()) {
                    // 队列空, 小睡避免空转; 本轮不取输出
                    Thread.sleep(2);
                    continue;
                } else {
                    // 已发 EOS 输入, 小睡等待输出
                    Thread.sleep(1);
                }

                // 取输出
                outputDrainDone = drainEncoder(bufferInfo, inputDrainDone);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "编码线程被中断", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "编码线程异常退出", e);
        } finally {
            // 异常退出时可能尚未发送 EOS: 先补发 EOS 并在 500ms 内 drain, 让 muxer.stop 能写出完整 trailer.
            if (!inputDrainDone && _encoder != null && _muxerStarted) {
                try {
                    signalEndOfStream();
                    long recoverDeadlineNs = System.nanoTime() + 500_000_000L;
                    // The recovery drain is bounded by the 500ms deadline even if EOS never
                    // arrives.
                    while (System.nanoTime() < recoverDeadlineNs
                            && !drainEncoder(bufferInfo, true)) {
                        // 继续 dequeue 直到 BUFFER_FLAG_END_OF_STREAM / deadline 溢出
                    }
                } catch (Exception recoverError) {
                    Log.w(TAG, "encodeLoop 异常路径 EOS 兜底失败(trailer 可能不完整)", recoverError);
                }
            }
            try {
                if (_muxerStarted && _muxer != null) {
                    _muxer.stop();
                }
            } catch (Exception stopError) {
                Log.w(TAG, "muxer.stop 异常(很可能因为没写入任何 sample 数据), samplesWritten=" + _samplesWrittenToMuxer.get() + ", dropped=" + _droppedFrameCount.get(), stopError);
            }
            // The finally block always releases the muxer and encoder, so every segment's thread
            // owns its codec pair until it exits.
            releaseMuxerQuietly();
            releaseEncoderQuietly();
        }
    }

    private void feedInputBuffer(Frame frame) {
        int inIdx = _encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        // With a 10ms wait, a frame that gets no input buffer is dropped rather than retried.
        if (inIdx < 0) {
            Log.w(TAG, "dequeueInputBuffer 超时,丢弃一帧 ts=" + frame.timestampNs);
            return;
        }
        ByteBuffer inBuf = _encoder.getInputBuffer(inIdx);
        if (inBuf == null) {
            Log.e(TAG, "getInputBuffer 返回 null, index=" + inIdx);
            return;
        }
        // RGBA -> 编码器选定 colorFormat (段启动时探测)
        // Planar (19, YUV420Planar I420) 排列为 YYYY...+UUUU...+VVVV 三平面
        // 其他 (SemiPlanar 21 等) 统一交错 NV12 (Y + 交错 UV)
        if (_colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            rgbaToI420(frame.rgba, _yuvBuffer, _width, _height, _rowStride);
        } else {
            rgbaToNv12(frame.rgba, _yuvBuffer, _width, _height, _rowStride);
        }
        inBuf.clear();
        // The whole YUV buffer is written, so the input buffer must hold at least w*h*3/2 bytes.
        inBuf.put(_yuvBuffer, 0, _yuvBuffer.length);

        // timestamp 从采集时取 (ns 转 us)
        long ptsUs = frame.timestampNs / 1000L;
        if (_firstPtsUs == Long.MIN_VALUE) {
            _firstPtsUs = ptsUs;
        }
        // 相对 PTS: 录制起点归零
        long relativePtsUs = ptsUs - _firstPtsUs;

        _encoder.queueInputBuffer(inIdx, 0, _yuvBuffer.length, relativePtsUs, 0);
    }

    private void signalEndOfStream() {
        // EOS waits up to 50ms. If no input buffer is free, EOS is not queued and the drain loop
        // relies on its own exit paths.
        int inIdx = _encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US * 5);
        if (inIdx < 0) {
            Log.w(TAG, "signalEndOfStream 拿不到 input buffer,强制结束");
            return;
        }
        _encoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * 拉取所有就绪的编码输出并写入 muxer, 直到暂无输出或读到 EOS.
     * @param drainToEnd 未使用
     * @return true 读到 EOS 标志, false 暂无输出或流未完
     */
    private boolean drainEncoder(MediaCodec.BufferInfo bufferInfo, boolean drainToEnd) {
        while (true) {
            int outIdx = _encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 输出格式只应变更一次(启动 muxer 时)
                if (_muxerStarted) {
                    Log.e(TAG, "OUTPUT_FORMAT_CHANGED 不应再次触发");
                    return false;
                }
                MediaFormat newFormat = _encoder.getOutputFormat();
                _muxerTrackIndex = _muxer.addTrack(newFormat);
                _muxer.start();
                _muxerStarted = true;
                Log.i(TAG, "OUTPUT_FORMAT_CHANGED 已触发,muxer 已启动: " + newFormat);
                continue;
            }
            if (outIdx < 0) {
                // Other negative info codes are simply retried.
                continue;
            }

            ByteBuffer outBuf = _encoder.getOutputBuffer(outIdx);
            if (outBuf == null) {
                Log.e(TAG, "getOutputBuffer 返回 null, index=" + outIdx);
                _encoder.releaseOutputBuffer(outIdx, false);
                continue;
            }

            // codec config (SPS/PPS) 已通过输出格式交给 muxer, 不作为 sample 写入
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }

            // Samples that arrive before OUTPUT_FORMAT_CHANGED has started the muxer are not
            // written.
            if (bufferInfo.size > 0 && _muxerStarted) {
                outBuf.position(bufferInfo.offset);
                outBuf.limit(bufferInfo.offset + bufferInfo.size);
                try {
                    _muxer.writeSampleData(_muxerTrackIndex, outBuf, bufferInfo);
                    int written = _samplesWrittenToMuxer.incrementAndGet();
                    if (written == 1) {
                        Log.i(TAG, "首个 sample 已写入 muxer, size=" + bufferInfo.size + " bytes");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "writeSampleData 异常", e);
                }
            }
            // Every dequeued output buffer is released, including config and skipped ones;
            // otherwise the codec would run out of output buffers.
            _encoder.releaseOutputBuffer(outIdx, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i(TAG, "编码器 EOS 已送达,结束 drain");
                return true;
            }
        }
    }

    /**
     * 通过 MediaCodec.getCodecInfo().getCapabilitiesForType(mime).colorFormats 探测编码器:
     * 1. 优先 COLOR_FormatYUV420Planar (19, I420)
     * 2. 其次 COLOR_FormatYUV420SemiPlanar (21, NV12)
     * 3. 再次取第一个非 COLOR_FormatYUV420Flexible 的正值格式
     * 都没有时返回 SemiPlanar.
     *
     * NOTE 选出的 colorFormat 决定 feedInputBuffer 走 rgbaToI420 还是 rgbaToNv12.
     */
    private static int pickSupportedColorFormat(MediaCodec codec, String mimeType) {
        int[] formats = codec.getCodecInfo()
                .getCapabilitiesForType(mimeType)
                .colorFormats;
        // 打印编码器支持的完整 colorFormats 列表便于排查
        StringBuilder sb = new StringBuilder("编码器支持的 colorFormats=[");
        for (int f : formats) sb.append(f).append(",");
        sb.append("]");
        Log.i(TAG, sb.toString());

        // The search goes in priority order over the whole list, not in list order.
        for (int f : formats) {
            if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return f;
            }
        }
        for (int f : formats) {
            if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return f;
            }
        }
        for (int f : formats) {
            if (f != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible && f > 0) {
                return f;
            }
        }
        // SemiPlanar is returned even when the codec does not list it.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * RGBA 转 YUV420 平面排列 I420 (YUV420Planar, colorFormat=19):
     * 排列为 Y 平面 (w*h) 后接 U 平面 (w*h/4) 后接 V 平面 (w*h/4).
     */
    private static void rgbaToI420(byte[] rgba, byte[] i420, int width, int height, int stride) {
        final int frameSize = width * height;
        int yi = 0;
        // Example 4x2: Y takes bytes 0-7, U starts at 8 (2 bytes) and V starts at 10 (2 bytes).
        int uIdx = frameSize; // U 平面起始偏移, 每个 (偶,偶) 位置写 U
        int vIdx = frameSize + frameSize / 4; // V 平面起始偏移, 每个 (偶,偶) 位置写 V

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int rgbaIdx = (j * stride + i) * 4;
                int r = rgba[rgbaIdx] & 0xFF;
                int g = rgba[rgbaIdx + 1] & 0xFF;
                int b = rgba[rgbaIdx + 2] & 0xFF;
                // BT.601 的 RGB→YCbCr 系数, 同 rgbaToNv12
                int yVal = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                i420[yi++] = (byte) clamp(yVal, 0, 255);
                // Chroma comes from the top-left pixel of each 2x2 block only. No averaging is
                // done.
                if ((i & 1) == 0 && (j & 1) == 0) {
                    // I420 U/V 平面: Y 平面后紧跟 U 后 V
                    int uVal = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int vVal = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    i420[uIdx++] = (byte) clamp(uVal, 0, 255);
                    i420[vIdx++] = (byte) clamp(vVal, 0, 255);
                }
            }
        }
    }

    /**
     * RGBA 转 NV12 (BT.601 limited range).
     * 采样: 2x2 窗口左上角为 UV (标准 4:2:0).
     */
    private static void rgbaToNv12(byte[] rgba, byte[] nv12, int width, int height, int stride) {
        final int frameSize = width * height;
        int yi = 0;
        int uvi = frameSize;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Java byte RGBA 顺序 (R 在 byte offset 0).
                int rgbaIdx = (j * stride + i) * 4;
                int r = rgba[rgbaIdx] & 0xFF;
                int g = rgba[rgbaIdx + 1] & 0xFF;
                int b = rgba[rgbaIdx + 2] & 0xFF;
                // NOTE BT.601 的 RGB→YCbCr 系数
                int yVal = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv12[yi++] = (byte) clamp(yVal, 0, 255);

                // The U and V bytes interleave in one plane starting at frameSize, giving w*h/2
                // bytes for even sizes.
                if ((i & 1) == 0 && (j & 1) == 0) {
                    int uVal = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int vVal = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv12[uvi++] = (byte) clamp(uVal, 0, 255);
                    nv12[uvi++] = (byte) clamp(vVal, 0, 255);
                }
            }
        }
    }

    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private void releaseEncoderQuietly() {
        if (_encoder != null) {
            try { _encoder.stop(); } catch (Exception ignored) {}
            try { _encoder.release(); } catch (Exception ignored) {}
            _encoder = null;
        }
    }

    private void releaseMuxerQuietly() {
        if (_muxer != null) {
            // release() without stop() here: stop() is called in encodeLoop's finally block before
            // this.
            try { _muxer.release(); } catch (Exception ignored) {}
            _muxer = null;
            _muxerStarted = false;
            _muxerTrackIndex = -1;
        }
    }

    // ================ 内部数据结构 ================

    /** 单帧: RGBA 字节数组 + 采集 timestamp ns */
    private static final class Frame {
        final byte[] rgba;
        final long timestampNs;

        /**
         * The frame keeps the caller's array, not a copy, so the caller must not overwrite it
         * before it is encoded.
         */
        Frame(byte[] rgba, long timestampNs) {
            this.rgba = rgba;
            this.timestampNs = timestampNs;
        }
    }
}
