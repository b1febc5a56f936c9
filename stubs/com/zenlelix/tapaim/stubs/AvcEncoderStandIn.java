/*
 * Stand-in for the phone's AVC encoder, part of its media stack (a device, not rebuilt here).
 * It registers with Robolectric an encoder for video/avc that lists the colour formats the caller
 * names, and whose codec passes each input buffer through unchanged: the "encoded" sample is the
 * YUV frame itself.
 */
package com.zenlelix.tapaim.stubs;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class AvcEncoderStandIn {
    private static final String MIME_TYPE = "video/avc";

    private AvcEncoderStandIn() {
    }

    /**
     * Registers the encoder for frames of width x height, listing colorFormats. Robolectric resets
     * the registration before each test, so each test installs it again.
     */
    public static void install(int width, int height, int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MIME_TYPE, width, height))
                        .setIsEncoder(true)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        int yuvFrameBytes = width * height * 3 / 2;
        ShadowMediaCodec.addEncoder(MIME_TYPE,
                new ShadowMediaCodec.CodecConfig(yuvFrameBytes, yuvFrameBytes, (in, out) -> out.put(in)));
    }
}
