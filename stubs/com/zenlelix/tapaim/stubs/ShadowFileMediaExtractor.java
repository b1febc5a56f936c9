/*
 * Stand-in for the phone's mp4 reader, part of its media stack (a device, not rebuilt here).
 * A Robolectric shadow of MediaExtractor that reads back the plain file ShadowFileMediaMuxer
 * wrote: one track, then its samples in order. Only the members that the recorder calls.
 */
package com.zenlelix.tapaim.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor {
    private DataInputStream in;
    private MediaFormat trackFormat;
    private byte[] sample;
    private long sampleTime;
    private int sampleFlags;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        trackFormat = MediaFormat.createVideoFormat(in.readUTF(), in.readInt(), in.readInt());
        advance();
    }

    @Implementation
    protected int getTrackCount() {
        return trackFormat == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Any index gives the one format here, and null before setDataSource; Android's
        // MediaExtractor throws IllegalArgumentException for an index outside its tracks.
        return trackFormat;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    /** As Android 21+ does: the sample lands at offset, position is offset and limit its end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample == null) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected long getSampleTime() {
        return sample == null ? -1 : sampleTime;
    }

    @Implementation
    protected int getSampleFlags() {
        return sample == null ? -1 : sampleFlags;
    }

    @Implementation
    protected boolean advance() throws IOException {
        try {
            sampleTime = in.readLong();
            sampleFlags = in.readInt();
            sample = new byte[in.readInt()];
            in.readFully(sample);
            return true;
        } catch (EOFException end) {
            sample = null;
            return false;
        }
    }

    @Implementation
    protected void release() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
