/*
 * Checks AudioEncoder against a simulated AAC codec. The first test queues three 256-byte chunks,
 * each filled with its own number. It then checks the order of the format, the encoded buffers and
 * the consumed chunks, and that presentation times follow from sample counts. The second test
 * expects enqueueData to throw IllegalStateException once the encoder thread has ended. Callbacks
 * arrive on the codec thread, so results are collected in synchronized lists and awaited with
 * TestDevice.await.
 */
package com.rentevio.codec;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

    @Test
    public void encodesChunksInOrderWithSampleCountTimes() throws Exception {
        TestDevice.addCodec("OMX.test.aac.encoder", true, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        List<String> output = Collections.synchronizedList(new ArrayList<String>());
        List<Byte> consumed = Collections.synchronizedList(new ArrayList<Byte>());
        AudioEncoder encoder = new AudioEncoder("audio/mp4a-latm", 44100, 2, 64000, new AudioEncoder.OutputCallback() {
            @Override
            public void onInputConsumed(byte[] data) {
                // The first byte names the chunk, so this records the order in which input was
                // handed back.
                consumed.add(data[0]);
            }

            @Override
            public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // A zero-size buffer marks the end of stream; flags 4 is
                // MediaCodec.BUFFER_FLAG_END_OF_STREAM.
                output.add(info.size == 0 ? "end " + info.flags : buffer.get(buffer.position()) + "@" + info.presentationTimeUs + ":" + info.size);
            }

            @Override
            public void onFormatChanged(MediaFormat format) {
                output.add(format.getString(MediaFormat.KEY_MIME));
            }
        });
        encoder.start();
        for (byte i = 1; i <= 3; i++) {
            byte[] chunk = new byte[256];
            Arrays.fill(chunk, i);
            encoder.enqueueData(chunk);
        }
        // Four events come before stop: the format and three buffers. The end-of-stream entry
        // arrives only with stop.
        TestDevice.await(output, 4);
        encoder.stop();

        // 256 bytes of 16-bit stereo are 64 sample frames: 1451 us at 44100 Hz. stop() waits for
        // the codec's end of stream.
        assertEquals(Arrays.asList("audio/mp4a-latm", "1@0:256", "2@1451:256", "3@2902:256", "end 4"), output);
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3), consumed);
    }

    @Test(expected = IllegalStateException.class)
    public void refusesChunksOnceTheEncoderFailed() throws Exception {
        TestDevice.addCodec("OMX.test.aac.encoder", true, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        AudioEncoder encoder = new AudioEncoder("audio/mp4a-latm", 44100, 2, 64000, null);
        encoder.start();
        // A chunk larger than the codec's 512-byte input buffer ends the encoder thread.
        for (int i = 0; i < 1000; i++) {
            // Each try waits 5 ms, so the thread has about 5 s to end; if no exception comes by
            // then, the loop finishes and the test fails.
            encoder.enqueueData(new byte[1024]);
            Thread.sleep(5);
        }
    }
}
