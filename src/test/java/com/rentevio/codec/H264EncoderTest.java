package com.rentevio.codec;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H264EncoderTest {

	@Test
	public void encodesQueuedRawFramesInOrder() throws Exception {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.avc.encoder").setIsEncoder(true)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 32, 16))
						.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
				.build());
		ShadowMediaCodec.addEncoder("OMX.test.avc.encoder", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		H264Encoder encoder = new H264Encoder("video/avc", 40, 20, 15, 100000, new H264Encoder.FrameListener() {
			@Override
			public void onFormat(MediaFormat format) {
				events.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
			}

			@Override
			public void onBuffer(ByteBuffer buffer, BufferInfo info) {
				events.add(buffer.get(buffer.position()) + "@" + info.presentationTimeUs + ":" + info.size);
			}

			@Override
			public void onData(byte[] data) {
				events.add("data " + data[0]);
			}
		}, false);
		encoder.configure();
		encoder.start();
		for (byte i = 1; i <= 3; i++) {
			// 40x20 is rounded to 32x16: 512 bytes of luma and 256 of chroma.
			byte[] frame = new byte[768];
			Arrays.fill(frame, i);
			encoder.enqueueData(frame);
		}
		long deadline = System.currentTimeMillis() + 5000;
		while (events.size() < 7 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		encoder.stop();

		assertEquals(Arrays.asList("data 1", "32x16", "1@0:768", "data 2", "2@66666:768", "data 3", "3@133333:768"), events);
	}
}
