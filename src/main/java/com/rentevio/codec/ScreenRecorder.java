/*
 * Process-wide hub that runs one ScreenEncoder over a MediaProjection and fans its encoded screen
 * frames out to any number of registered Sinks. The first addSink starts the encoder and removing
 * the last sink stops it. Each sink is marked started once it has received a format; a sink
 * joining mid-stream gets nothing until the next key frame, and then receives the stored format
 * followed by that frame. The lock object guards the sink list and format, while encoder start and
 * stop are serialized on the instance monitor.
 */
package com.rentevio.codec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.List;

public final class ScreenRecorder implements ScreenEncoder.EncoderListener {
	public enum Resolution {
		ORIGINAL, MAX_1080P, MAX_720P, MAX_480P,
	}

	public static interface Sink {
		void onFormat(ScreenRecorder recorder, MediaFormat format);

		void onFrame(ScreenRecorder recorder, byte[] data, int offset, int size, long ptsUsec, int flags);

		void onStop(ScreenRecorder recorder);
	}

	/**
	 * Pairs a sink with whether it has been sent a format since it joined or since the last reset.
	 */
	private static class Subscriber {
		private boolean started;
		private Sink sink;
		
		Subscriber(Sink sink) {
			this.sink = sink;
		}
	}

	private static ScreenRecorder instance;
	private final List<Subscriber> sinks = new ArrayList<>(4);
	private final Object lock = new Object();
	private final int frameRate = 15;
	private ScreenEncoder encoder;
	private MediaFormat format;
	private Resolution maxResolution = Resolution.ORIGINAL;

	private ScreenRecorder() {
	}

	public static ScreenRecorder getInstance() {
		if (instance == null) {
			synchronized (ScreenRecorder.class) {
				if (instance == null) {
					instance = new ScreenRecorder();
				}
			}
		}
		return instance;
	}

	/** 启动硬件编码 */
	private synchronized void startEncoder(Context context, MediaProjection mp) {
		if (encoder == null) {
			// Bitrate here is 2 * 1024000 = 2048000.
			encoder = new ScreenEncoder(context, mp, frameRate, 2 * 1024000, this);
			if (maxResolution == Resolution.MAX_1080P) {
				encoder.setMaxSize(1920, 1080);
			} else if (maxResolution == Resolution.MAX_720P) {
				encoder.setMaxSize(1280, 720);
			} else if (maxResolution == Resolution.MAX_480P) {
				encoder.setMaxSize(854, 480);
			}

			// Derived from the encoder's reported size, e.g. 2048 * 1080 = 2211840 when the
			// shorter side is 1080.
			int maxLength = 2048 * Math.min(getWidth(), getHeight());
			encoder.setMaxLength(maxLength);
			encoder.start();
		}
	}

	/** 停止硬件编码 */
	private synchronized void stopEncoder(boolean notify) {
		// Checked again under the monitor that startEncoder holds, so a sink added since
		// removeSink's check keeps the encoder running.
		if (encoder != null && sinks.size() == 0) {
			encoder.stop(notify);
			encoder = null;
			// A resolution cap applies to one encoder run only; it must be set again before the
			// next addSink that starts one.
			maxResolution = Resolution.ORIGINAL;
		}
	}

	public static boolean isKeyFrame(int flag) {
		return (flag & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
	}

	/**
	 * copy一帧数据到dest中，如果是关键帧，将sps、pps信息复制进dest作为关键帧的头部信息 dest需要在外面开好足够的缓冲区
	 */
	public int copyWithConfig(byte[] data, int offset, int length, int flags, byte[] dest) {
		byte[] config = getConfig();
		if (config != null && isKeyFrame(flags)) {
			System.arraycopy(config, 0, dest, 0, config.length);
			System.arraycopy(data, offset, dest, config.length, length);
			return config.length + length;
		} else {
			System.arraycopy(data, offset, dest, 0, length);
			return length;
		}
	}

	public void addSink(Context context, MediaProjection mp, Sink sink) {
		assert (sink != null);
		synchronized (lock) {
			Subscriber check = null;
			for (Subscriber subscriber : sinks) {
				if (subscriber.sink == sink) {
					check = subscriber;
					break;
				}
			}
			// A sink already present, compared by identity, is ignored and does not restart
			// anything.
			if (check != null) {
				return;
			}
			sinks.add(new Subscriber(sink));
		}
		startEncoder(context, mp);
	}

	@Override
	public void onFormat(MediaFormat format) {
		synchronized (lock) {
			this.format = format;
			for (Subscriber subscriber : sinks) {
				subscriber.sink.onFormat(this, format);
				// Every registered sink counts as started once it has a format, so later frames go
				// straight to it.
				subscriber.started = true;
			}
		}
	}

	public void removeSink(Sink sink, boolean notify) {
		assert (sink != null);
		synchronized (lock) {
			for (Subscriber subscriber : sinks) {
				if (subscriber.sink == sink) {
					sinks.remove(subscriber);
					// onStop is sent only to a sink that was sent a format.
					if (subscriber.started) {
						subscriber.sink.onStop(this);
						subscriber.started = false;
					}
					break;
				}
			}
		}
		// Checked outside the lock, and again by stopEncoder.
		if (sinks.size() == 0) {
			stopEncoder(notify);
		}
	}

	public void setMaxResolution(Resolution resolution) {
		this.maxResolution = resolution;
	}

	@Override
	public void onFrame(byte[] data, int offset, int length, long ptsUsec, int flags) {
		synchronized (lock) {
			for (Subscriber subscriber : sinks) {
				if (subscriber.started) {
					subscriber.sink.onFrame(this, data, offset, length, ptsUsec, flags);
				} else {
					// An unstarted sink skips frames until a key frame, so its stream begins
					// decodable with the stored format.
					if (isKeyFrame(flags)) {
						subscriber.sink.onFormat(this, format);
						subscriber.sink.onFrame(this, data, offset, length, ptsUsec, flags);
						subscriber.started = true;
					}
				}
			}
		}
	}

	public boolean hasSink(Sink sink) {
		assert (sink != null);
		boolean has = false;
		synchronized (lock) {
			for (Subscriber subscriber : sinks) {
				if (subscriber.sink == sink) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	@Override
	public void onReset() {
		synchronized (lock) {
			// Clears the stored format and stops every started sink, so each waits for the next
			// onFormat or key frame before getting frames again.
			this.format = null;
			for (Subscriber subscriber : sinks) {
				if (subscriber.started) {
					subscriber.sink.onStop(this);
					subscriber.started = false;
				}
			}
		}
	}

	/**
	 * Delegates to the current encoder, so it and the getters below need a running encoder.
	 */
	public byte[] getConfig() {
		return encoder.getConfig();
	}

	public int getWidth() {
		return encoder.getWidth();
	}

	public int getHeight() {
		return encoder.getHeight();
	}

	public int getState() {
		return encoder.getState();
	}
}
