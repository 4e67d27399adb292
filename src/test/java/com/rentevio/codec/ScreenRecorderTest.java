/*
 * Checks that ScreenRecorder shares one screen encoder among several sinks. A MediaProjection is
 * built over a proxy service and the recorder is capped at 720p. Encoded buffers are written
 * straight into its codec's input, so the pass-through codec hands them back as output. The first
 * sink sees the format and every frame; a sink added mid-stream sees the format and then frames
 * only from the next key frame. The test also checks copyWithConfig, and that removing the last
 * sink stops the encoder and releases the virtual display.
 */
package com.rentevio.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenRecorderTest {
	/**
	 * Parameter sets with start-code prefixes; onConfigured puts them in the format as csd-0 and
	 * csd-1, so the encoder's joined config is these 12 bytes.
	 */
	private static final byte[] SPS = {0, 0, 0, 1, 0x67, 1};
	private static final byte[] PPS = {0, 0, 0, 1, 0x68, 2};

	/** Records what a sink is handed, a frame by its first byte, time and flags. */
	private static class RecordingSink implements ScreenRecorder.Sink {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onFormat(ScreenRecorder recorder, MediaFormat format) {
			events.add("format");
		}

		@Override
		public void onFrame(ScreenRecorder recorder, byte[] data, int offset, int size, long ptsUsec, int flags) {
			events.add(data[offset] + "@" + ptsUsec + "/" + flags);
		}

		@Override
		public void onStop(ScreenRecorder recorder) {
			events.add("stop");
		}
	}

	/** Plays the screen: queues one encoded buffer into the recorder's encoder and waits until sink has n events. */
	private static void draw(MediaCodec codec, int value, long pts, int flags, RecordingSink sink, int n) throws InterruptedException {
		int index = codec.dequeueInputBuffer(-1);
		// A negative value sends the joined SPS and PPS; any other value sends a three-byte frame
		// whose first byte is that value.
		byte[] data = value < 0 ? concat(SPS, PPS) : new byte[] {(byte) value, 0, 0};
		codec.getInputBuffer(index).put(data);
		codec.queueInputBuffer(index, 0, data.length, pts, flags);
		// Waiting on the sink means each buffer has been handled before the next one is queued.
		TestDevice.await(sink.events, n);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void fansEncodedScreenOutToSinks() throws Exception {
		TestDevice.addCodec("OMX.test.avc.encoder", true, MediaFormat.createVideoFormat("video/avc", 1920, 1080),
				CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		ShadowMediaCodec.addEncoder("OMX.test.avc.encoder", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
				format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
				format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
			}
		}));
		Context context = RuntimeEnvironment.getApplication();
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (proxy, method, args) ->
						method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
		MediaProjection mp = ReflectionHelpers.callConstructor(MediaProjection.class,
				ClassParameter.from(Context.class, context), ClassParameter.from(IMediaProjection.class, projection));
		DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		ScreenRecorder recorder = ScreenRecorder.getInstance();
		RecordingSink first = new RecordingSink();
		RecordingSink second = new RecordingSink();

		recorder.setMaxResolution(ScreenRecorder.Resolution.MAX_720P);
		recorder.addSink(context, mp, first);
		assertEquals(ScreenEncoder.STATE_RUNNING, recorder.getState());
		// The 1080x1920 screen is capped to 720x1280, and the virtual display has that size.
		assertEquals(720, recorder.getWidth());
		assertEquals(1280, recorder.getHeight());
		Point size = new Point();
		// Index 0 is the default display, so index 1 is the virtual display the recorder created.
		displays.getDisplays()[1].getRealSize(size);
		assertEquals(new Point(720, 1280), size);

		// Follows recorder.encoder, then that object's encoder, then its codec: the MediaCodec
		// behind the screen encoder, whose input the test fills as if it were the screen.
		MediaCodec codec = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "encoder"), "encoder"), "codec");
		// The codec-config buffer reaches no sink as a frame; the await is met by the format event
		// alone.
		draw(codec, -1, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, first, 1);
		draw(codec, 1, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME, first, 2);
		draw(codec, 2, 66666, 0, first, 3);
		// Added after two frames; this sink is expected to get the format and then nothing until a
		// key frame.
		recorder.addSink(context, mp, second);
		// Frame 3 is not a key frame, so only the first sink is waited on, and the second sink
		// skips it.
		draw(codec, 3, 133333, 0, first, 4);
		// Flag 1 is MediaCodec.BUFFER_FLAG_KEY_FRAME.
		draw(codec, 4, 200000, MediaCodec.BUFFER_FLAG_KEY_FRAME, second, 2);

		byte[] dest = new byte[64];
		// With the key-frame flag, the 12 config bytes come first, then the 3 frame bytes read
		// from offset 1: 15 bytes in all.
		assertEquals(15, recorder.copyWithConfig(new byte[] {9, 4, 0, 0}, 1, 3, MediaCodec.BUFFER_FLAG_KEY_FRAME, dest));
		assertArrayEquals(concat(concat(SPS, PPS), new byte[] {4, 0, 0}), Arrays.copyOf(dest, 15));
		// Without the flag, only the frame bytes are copied, so dest starts with 2.
		assertEquals(3, recorder.copyWithConfig(new byte[] {9, 2, 0, 0}, 1, 3, 0, dest));
		assertEquals(2, dest[0]);

		// Another sink remains, so the encoder keeps running.
		recorder.removeSink(first, true);
		assertEquals(ScreenEncoder.STATE_RUNNING, recorder.getState());
		recorder.removeSink(second, true);
		assertEquals(false, recorder.hasSink(second));
		// The last removal stopped the encoder and released its virtual display, leaving only the
		// default display.
		assertEquals(1, displays.getDisplays().length);
		assertEquals(Arrays.asList("format", "1@0/1", "2@66666/0", "3@133333/0", "4@200000/1", "stop"), first.events);
		// Each sink is expected to get stop when it is removed with true.
		assertEquals(Arrays.asList("format", "4@200000/1", "stop"), second.events);
	}
}
