/*
 * Runs an AAC encoder on a simulated device and prints each callback. The codec is registered in
 * Robolectric's codec list before the AudioEncoder is built. Four 512-byte chunks of zeros are
 * then queued, and after a fixed pause the encoder is stopped. Nothing is asserted; the output
 * shows the PCM consumed, the size and time of each encoded buffer, and the format.
 */
package com.rentevio.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The README's example, outside the default test run: encodes a few chunks of PCM silence to AAC
 * and prints what each callback hands back. Robolectric plays the device, with one "OMX" AAC
 * encoder in its codec list.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEncoderExample {

    @Test
    public void encodePcmToAac() throws Exception {
        // Must come before the AudioEncoder is built, since the encoder looks up a codec for the
        // type.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.example.aac.encoder").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build())
                .build());

        AudioEncoder encoder = new AudioEncoder("audio/mp4a-latm", 44100, 2, 64000, new AudioEncoder.OutputCallback() {
            @Override
            public void onInputConsumed(byte[] data) {
                System.out.println("consumed " + data.length + " bytes of PCM");
            }

            @Override
            public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                System.out.println("buffer of " + info.size + " bytes at " + info.presentationTimeUs + " us");
            }

            @Override
            public void onFormatChanged(MediaFormat format) {
                System.out.println("format " + format);
            }
        });
        encoder.start();
        for (int i = 0; i < 4; i++) {
            // At 16-bit stereo, 512 bytes are 128 sample frames, about 2902 us at 44100 Hz.
            encoder.enqueueData(new byte[512]);
        }
        // A fixed wait for the codec thread; how many lines are printed depends on how far it got.
        Thread.sleep(500);
        encoder.stop();
    }
}
