/*
 * Stand-in for the phone's mp4 writer, part of its media stack (a device, not rebuilt here).
 * A Robolectric shadow of MediaMuxer that keeps one plain file at the given path: the track's
 * mime, width and height, then each sample's time, flags, size and bytes. ShadowFileMediaExtractor
 * reads it back. Only the members that the recorder calls.
 */
package com.zenlelix.tapaim.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaMuxer.class)
public class ShadowFileMediaMuxer {
    private DataOutputStream out;
    private MediaFormat trackFormat;

    /** Creates (or empties) the file at once, as Android does. */
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        trackFormat = format;
        return 0;
    }

    @Implementation
    protected void start() throws IOException {
        out.writeUTF(trackFormat.getString(MediaFormat.KEY_MIME));
        out.writeInt(trackFormat.getInteger(MediaFormat.KEY_WIDTH));
        out.writeInt(trackFormat.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * trackIndex is ignored here, whereas Android throws IllegalArgumentException for an index
     * that was never added.
     */
    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info)
            throws IOException {
        byte[] sample = new byte[info.size];
        ByteBuffer view = data.duplicate();
        view.limit(info.offset + info.size).position(info.offset);
        view.get(sample);
        out.writeLong(info.presentationTimeUs);
        out.writeInt(info.flags);
        out.writeInt(info.size);
        out.write(sample);
    }

    @Implementation
    protected void stop() throws IOException {
        release();
    }

    @Implementation
    protected void release() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
