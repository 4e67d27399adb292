/*
 * Streams the device screen as H.264 frames to one listener. The constructor takes the default
 * display's full pixel size and density. setMaxSize may then shrink that size, and setMaxLength
 * sizes the buffer that each encoded frame is copied into; both must be called before start. start
 * creates the encoder and then a mirroring virtual display that draws into the encoder's input
 * surface, and stop tears these down again. The encoder calls back onFormat, which keeps the
 * joined SPS and PPS for getConfig, and onBuffer, which copies each output buffer into one reused
 * array.
 */
package com.rentevio.codec;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Encodes the screen to H.264: a virtual display of the MediaProjection renders into the input
 * surface of an H264Encoder in surface mode, and each encoded frame is copied out to the listener.
 */
public class ScreenEncoder implements H264Encoder.FrameListener {
	public static final int STATE_STOPPED = 0;
	public static final int STATE_RUNNING = 1;
	/** No AVC encoder on the device, or the codec or the projection threw. */
	public static final int STATE_FAILED = 2;

	public static interface EncoderListener {
		void onFormat(MediaFormat format);

		void onFrame(byte[] data, int offset, int length, long ptsUsec, int flags);

		void onReset();
	}

	private final MediaProjection mp;
	private final int frameRate;
	private final int bitrate;
	private final EncoderListener listener;
	private final int densityDpi;
	private int width;
	private int height;
	private int maxLength;
	/**
	 * One array is reused for every frame, so the listener must use or copy the bytes before
	 * onFrame returns; the next buffer overwrites them.
	 */
	private byte[] frame;
	private volatile byte[] config;
	/**
	 * Becomes RUNNING only after every step of start has succeeded, and FAILED after a failed
	 * start has been cleaned up.
	 */
	private volatile int state = STATE_STOPPED;
	private H264Encoder encoder;
	private Surface surface;
	private VirtualDisplay display;
	private final MediaProjection.Callback callback = new MediaProjection.Callback() {
	};

	public ScreenEncoder(Context context, MediaProjection mp, int frameRate, int bitrate, EncoderListener listener) {
		this.mp = mp;
		this.frameRate = frameRate;
		this.bitrate = bitrate;
		this.listener = listener;
		DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics count the whole panel, system bars included, so the capture covers the full
		// screen.
		dm.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		densityDpi = metrics.densityDpi;
	}

	/** Caps the size, keeping the aspect ratio: the long side to maxWidth, the short side to maxHeight. */
	public void setMaxSize(int maxWidth, int maxHeight) {
		// Example: a 1080x1920 screen capped at 1280x720 gives scale min(1280/1920, 720/1080) ≈
		// 0.667, so the size becomes 720x1280. A scale of 1 or more leaves the size alone. Each
		// call scales the current size, which an earlier call may already have reduced.
		float scale = Math.min((float) maxWidth / Math.max(width, height), (float) maxHeight / Math.min(width, height));
		if (scale < 1) {
			width = Math.round(width * scale);
			height = Math.round(height * scale);
		}
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void start() {
		// maxLength is 0 until setMaxLength is called, and it must be at least the size of the
		// largest encoded frame, or the copy in onBuffer throws.
		frame = new byte[maxLength];
		try {
			encoder = new H264Encoder("video/avc", width, height, frameRate, bitrate, this, true);
			// The input surface exists only once the codec is configured, so configure must come
			// first.
			encoder.configure();
			surface = encoder.getInputSurface();
			mp.registerCallback(callback, null);
			display = mp.createVirtualDisplay(getClass().getSimpleName(), width, height, densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
			// The encoder starts last, after the virtual display is already drawing into its
			// surface.
			encoder.start();
			state = STATE_RUNNING;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "start failed", e);
			// Releases whatever start had created without telling the listener; state is set
			// afterwards because stop leaves it at STOPPED.
			stop(false);
			state = STATE_FAILED;
		}
	}

	public void stop(boolean notify) {
		if (encoder != null) {
			// The encoder goes first, then the display and the surface; each field is nulled, so a
			// second stop skips it.
			encoder.stop();
			encoder = null;
		}
		if (display != null) {
			display.release();
			display = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		mp.unregisterCallback(callback);
		// Cleared so that a restart does not hand out the parameter sets of the old stream.
		config = null;
		state = STATE_STOPPED;
		if (notify) {
			listener.onReset();
		}
	}

	@Override
	public void onFormat(MediaFormat format) {
		ByteBuffer sps = format.getByteBuffer("csd-0");
		ByteBuffer pps = format.getByteBuffer("csd-1");
		if (sps != null && pps != null) {
			// Example: a 6-byte SPS and a 6-byte PPS give a 12-byte array, SPS first. The
			// duplicate() views leave the format's own buffers at their positions. If either set
			// is absent, config keeps its earlier value.
			byte[] spsPps = new byte[sps.remaining() + pps.remaining()];
			sps.duplicate().get(spsPps, 0, sps.remaining());
			pps.duplicate().get(spsPps, sps.remaining(), pps.remaining());
			config = spsPps;
		}
		listener.onFormat(format);
	}

	@Override
	public void onBuffer(ByteBuffer buffer, BufferInfo info) {
		int length = buffer.remaining();
		buffer.get(frame, 0, length);
		listener.onFrame(frame, 0, length, info.presentationTimeUs, info.flags);
	}

	/**
	 * Byte-array input is not used here; frames arrive through the surface.
	 */
	@Override
	public void onData(byte[] data) {
	}

	/** csd-0 followed by csd-1 of the reported format, or null before a format. */
	public byte[] getConfig() {
		return config;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getState() {
		return state;
	}
}
