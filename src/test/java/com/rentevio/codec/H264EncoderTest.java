/*
 * Runs H264Encoder in byte-array mode against a simulated codec that copies input to output. After
 * configure and start, three raw frames are queued, each filled with its own number. The listener
 * records a data entry for each queued frame, the output format, and each output buffer by its
 * first byte, time and size. The expected order and times show one output buffer per input frame,
 * timed from the frame rate.
 */
package com.rentevio.codec;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H264EncoderTest {

	@Test
	public void encodesQueuedRawFramesInOrder() throws Exception {
		TestDevice.addCodec("OMX.test.avc.encoder", true, MediaFormat.createVideoFormat("video/avc", 32, 16),
				CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// Buffers of 2048 bytes hold a 1200-byte frame, and the lambda passes input through
		// unchanged, so output size equals input size.
		ShadowMediaCodec.addEncoder("OMX.test.avc.encoder", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Requests 40x20 at 15 frames per second; false selects byte-array input rather than a
		// surface.
		H264Encoder encoder = new H264Encoder("video/avc", 40, 20, 15, 100000, new H264Encoder.FrameListener() {
			@Override
			public void onFormat(MediaFormat format) {
				events.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
			}

			@Override
			public void onBuffer(ByteBuffer buffer, BufferInfo info) {
				events.add(info.size == 0 ? "end " + info.flags : buffer.get(buffer.position()) + "@" + info.presentationTimeUs + ":" + info.size);
			}

			@Override
			public void onData(byte[] data) {
				events.add("data " + data[0]);
			}
		}, false);
		encoder.configure();
		encoder.start();
		for (byte i = 1; i <= 3; i++) {
			// Frames keep the requested 40x20 layout, 800 bytes of luma and 400 of chroma; the
			// codec is told 32x16 and crops.
			byte[] frame = new byte[1200];
			Arrays.fill(frame, i);
			encoder.enqueueData(frame);
		}
		// Seven events come before stop: three data entries, the format and three buffers.
		TestDevice.await(events, 7);
		encoder.stop();

		// stop() waits for the codec's end of stream.
		assertEquals(Arrays.asList("data 1", "32x16", "1@0:1200", "data 2", "2@66666:1200", "data 3", "3@133333:1200", "end 4"), events);
	}
}
