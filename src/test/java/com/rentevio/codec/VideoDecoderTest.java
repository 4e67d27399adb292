/*
 * Drives VideoDecoder step by step against a simulated AVC decoder that renders to a Surface. It
 * reads the frame rate back from the format and expects a format change first. Then come three
 * access units, each fed in and answered by one output buffer that is released, and finally the
 * end-of-stream signal.
 */
package com.rentevio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

    @Test
    public void decodesAccessUnitsToSurfaceUntilEndOfStream() throws Exception {
        TestDevice.addCodec("OMX.test.avc.decoder", false, MediaFormat.createVideoFormat("video/avc", 320, 240),
                CodecCapabilities.COLOR_FormatSurface);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // A Surface backed by a SurfaceTexture is the target for decoded frames.
        VideoDecoder decoder = new VideoDecoder(format, new Surface(new SurfaceTexture(false)));
        assertEquals(25f, decoder.getFrameRate(), 0f);
        decoder.start();

        assertEquals(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, decoder.dequeueOutput());
        for (int i = 0; i < 3; i++) {
            // Offset 1 and length 4 queue the bytes 0, 0, 0, 1, and that length is expected back.
            // Times step by 40000 us, one frame at 25 fps.
            assertEquals(4, decoder.feedInput(new byte[] {9, 0, 0, 0, 1, 0x65, 9}, 1, 4, i * 40000L));
            int index = decoder.dequeueOutput();
            assertTrue(index >= 0);
            // Each buffer is handed back to the codec before the next unit is fed.
            decoder.releaseOutput(index);
        }
        // A null array with length -1 is fed as the end of stream, and -1 comes back.
        assertEquals(-1, decoder.feedInput(null, 0, -1, 0));
        assertEquals(-1000, decoder.dequeueOutput());
        decoder.release();
    }
}
