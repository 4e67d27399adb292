/*
 * Wraps an Android MediaCodec video encoder that takes either raw YUV frames queued through
 * enqueueData or frames drawn on an input surface, and hands encoded output to a FrameListener.
 * The constructor builds the MediaFormat and creates the codec; configure, then optionally
 * getInputSurface, then start must follow in that order. start launches run on a worker thread and
 * spin-waits until it begins; the volatile starting flag is then reused as the stop signal that
 * stop raises before joining the worker. In raw mode the worker feeds pendingFrames into codec
 * input buffers and drains output in the same loop, reporting the format once and every encoded
 * buffer.
 */
package com.rentevio.codec;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Runnable whose run is the encoder worker loop; start creates the only thread that runs it.
 */
class H264Encoder implements Runnable {
	public static interface FrameListener {
		/** 获取编码输出的format，包含sps、pps */
		void onFormat(MediaFormat format);

		/** 直接回调硬件编码出帧原数据，调用方不要修改数据 */
		void onBuffer(ByteBuffer buffer, BufferInfo info);

		/** 已送入编码器的原始帧数据 */
		void onData(byte[] data);
	}
	
	private MediaCodec codec;
	private volatile boolean surfaceMode;
	private FrameListener listener;
	private ByteBuffer[] inputBuffers, outputBuffers;
	private Thread thread;
	private MediaFormat format;
	/**
	 * Starts true so start can wait for run to clear it; stop sets it true again to ask the worker
	 * to finish.
	 */
	private volatile boolean starting = true;
	/**
	 * Raw frames handed over by enqueueData and taken by the worker from the head, so frames are
	 * encoded in arrival order.
	 */
	private List<byte[]> pendingFrames = Collections.synchronizedList(new LinkedList<byte[]>());
	private boolean supportsYuv420Planar;
	/** Set when run() ends on an exception; enqueueData then throws instead of queueing. */
	private volatile Exception failure;
	
	public H264Encoder(String mimeType, int width, int height, int frameRate, int videoBitrate, FrameListener listener, boolean surfaceMode) throws IOException {
		this.listener = listener;
		
		MediaCodecInfo selectedCodec = CodecUtils.findEncoder(mimeType);
		if (selectedCodec == null) {
			// No supported encoder found for this mimeType.
			return;
		}
		
		Log.i(getClass().getSimpleName(), "Using codec : " + selectedCodec.getName() + " supporting " + mimeType);
		
		int colorFormat = CodecUtils.selectColorFormat(selectedCodec, mimeType);
		if (colorFormat == 0) {
			// No supported color formats found.
			return;
		}

		supportsYuv420Planar = CodecUtils.supportsColorFormat(selectedCodec, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		
		CodecUtils.logProfileLevels(selectedCodec, mimeType);
		
		// run() reads these back to size each raw input frame, laid out at the requested size.
		int stride = width, sliceHeight = height;
		// Rounds down to a multiple of 16, e.g. 1080 becomes 1072 and 1920 stays 1920. The
		// encoder crops the frame to that size.
		width &= ~15;
		height &= ~15;
		format = MediaFormat.createVideoFormat(mimeType, width, height);
		format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		// Requests a key frame every 5 seconds.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		format.setInteger("stride", stride);
		format.setInteger("slice-height", sliceHeight);
		// Overrides the color format chosen above, since surface input carries no raw layout.
		if (surfaceMode) {
			this.surfaceMode = true;
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		}

		codec = MediaCodec.createByCodecName(selectedCodec.getName());
	}

	/**
	 * Cuts codec config data at its first two 00 00 00 01 start codes into csd-0 and csd-1, each
	 * keeping its start code. Example: a 20-byte buffer with start codes at 0 and 12 gives parts
	 * of 12 and 8 bytes. Any later start codes stay inside the second part; fewer than two throws
	 * and ends the worker through run's catch.
	 */
	private static byte[][] splitSpsPps(byte[] raw){
		int pos0 = -1;
		int pos1 = -1;
		for(int i = 0; i < raw.length; ++i){
			if(0 == raw[i]){
				if(i + 3 < raw.length && 0 == raw[i + 1] && 0 == raw[i + 2] && 1 == raw[i + 3]){
					if(-1 == pos0){
						pos0 = i;
					}
					else if(-1 == pos1){
						pos1 = i;
					}
				}
			}
		}
		byte[][] result = new byte[2][];
		if(-1 != pos0 && -1 != pos1){
			result[0] = new byte[pos1 - pos0];
			System.arraycopy(raw, pos0, result[0], 0, result[0].length);
			result[1] = new byte[raw.length - pos1];
			System.arraycopy(raw, pos1, result[1], 0, result[1].length);
		}
		else {
			throw new RuntimeException("没有sps pps信息");
		}
		return result;
	}
	private long nowMillis() {
		return System.nanoTime()/1000000;
	}
    /**
     * Must be called before getInputSurface and start, since MediaCodec allows neither on an
     * unconfigured codec.
     */
    public void configure(){
		Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + format);
		Log.d(getClass().getSimpleName(), "Using color format : " + CodecUtils.colorFormatName(format.getInteger(MediaFormat.KEY_COLOR_FORMAT)));
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
    
    /**
     * Only valid between configure and start, and only meaningful when surfaceMode was requested.
     */
    public Surface getInputSurface() {
    	return codec.createInputSurface();
    }

	public void enqueueData(byte[] data) {
		if (failure != null) {
			throw new IllegalStateException("encoder stopped on an error", failure);
		}
		pendingFrames.add(data);
	}

	/** 启动硬件编码线程 */
	public void start() {
		// A second start while the worker runs does nothing; frames queued before start are
		// discarded.
		if (thread == null) {
			pendingFrames.clear();
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
			thread = new Thread(this);
			thread.start();

			// Polls every 5 ms until run clears starting, so the buffer arrays are set and the
			// worker is live when start returns; interrupts are swallowed.
			while (starting) {
				try {
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
		}
	}

	/** 停止硬件编码 */
	public void stop() {
		if (thread != null) {
			// Raising starting makes the worker queue end of stream (raw mode) or end after its
			// current pass (surface mode); join then waits for that before the codec is stopped
			// and released.
			starting = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;

			try {
				codec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			codec.release();
		}
	}

	@Override
	public void run() {
		// Releases start's wait; from here on a true starting means stop was requested.
		starting = false;

		boolean endOfStream = false;
		boolean eosQueued = false;
		boolean outputDone = false;
		byte[] pendingFrame = null;
		BufferInfo info = new BufferInfo();
		// Unused; the raw branch computes each timestamp from numInputFrames instead.
		long presentationTimeUs = 0;
		long numInputFrames = 0;
		long numOutputFrames = 0;
		boolean configured = false;
		MediaFormat outputFormat = null;
		int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
		int stride = format.getInteger("stride"), sliceHeight = format.getInteger("slice-height");
		// Size of one planar YUV 4:2:0 frame: a full luma plane plus two half-by-half chroma
		// planes. For 1920x1080: 2073600 + 960*2*540 = 3110400 bytes.
		int expectedFrameSize = stride * sliceHeight + (stride / 2) * 2 * (sliceHeight / 2);
		long time0 = nowMillis();
		// Local copy so every callback in this run goes to the listener set at construction.
		FrameListener listener = this.listener;

		try {
			while (!outputDone) {
				// Once set, raw input ends with an end-of-stream buffer and the loop runs until the
				// codec returns it. Surface input gets none here, so the current pass is the last.
				if (starting && !endOfStream) {
					Log.i(getClass().getSimpleName(), "saw input EOS.");

					endOfStream = true;
					outputDone = surfaceMode;
				}

				if (surfaceMode) {
					final int TIMEOUT = 10000;
					int outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT);
					if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						outputFormat = codec.getOutputFormat();
						Log.d(getClass().getSimpleName(), "encoder output format has changed to " + outputFormat);

					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						outputBuffers = codec.getOutputBuffers();
						Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");

					} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// no output available yet

					} else if (outputBufferIndex >= 0) {
						ByteBuffer buffer = outputBuffers[outputBufferIndex];
						buffer.position(info.offset);
						buffer.limit(info.offset + info.size);

						// Config output carries SPS/PPS. If the codec already reported its output
						// format, that format is sent with frame-rate and bitrate filled in when
						// missing; otherwise a format is built from the requested settings plus
						// csd-0/csd-1 split from this buffer.
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
							
							if (listener != null) {
								if (outputFormat != null) {
									if (!outputFormat.containsKey("frame-rate")) {
										outputFormat.setInteger("frame-rate", format.getInteger(MediaFormat.KEY_FRAME_RATE));
									}
									if (!outputFormat.containsKey("bitrate")) {
										outputFormat.setInteger("bitrate", format.getInteger(MediaFormat.KEY_BIT_RATE));
									}
									listener.onFormat(outputFormat);
								} else {
									MediaFormat fmt = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
									fmt.setInteger("frame-rate", format.getInteger(MediaFormat.KEY_FRAME_RATE));
									fmt.setInteger("bitrate", format.getInteger(MediaFormat.KEY_BIT_RATE));

									byte[] raw = new byte[info.size];
									buffer.get(raw);
									byte[][] sps_pps = splitSpsPps(raw);
									fmt.setByteBuffer("csd-0", ByteBuffer.wrap(sps_pps[0]));
									fmt.setByteBuffer("csd-1", ByteBuffer.wrap(sps_pps[1]));
									listener.onFormat(fmt);
								}
							}

							configured = true;
						} else {
							// A data buffer arriving before any config buffer still triggers one
							// onFormat, without csd entries, so listeners always get a format
							// before their first onBuffer.
							if (!configured) {
								if (listener != null) {
									if (outputFormat == null) {
										MediaFormat fmt = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
										fmt.setInteger("frame-rate", format.getInteger(MediaFormat.KEY_FRAME_RATE));
										fmt.setInteger("bitrate", format.getInteger(MediaFormat.KEY_BIT_RATE));
										listener.onFormat(fmt);
									} else {
										listener.onFormat(outputFormat);
									}
								}

								configured = true;
							}

							if (listener != null) {
								// The buffer is released right after this returns, so the listener
								// must use it synchronously.
								listener.onBuffer(buffer, info);
							}
							
							// Surface input has no input-side count, so each output buffer also
							// counts as an input frame.
							numInputFrames++;
							numOutputFrames++;
							// Logs the measured rate every frameRate*3 outputs, e.g. every 45
							// frames at 15 fps.
							if (numOutputFrames % (frameRate*3) == 0) {
								Log.d(getClass().getSimpleName(), " numOutputFrames " + numOutputFrames + " actualFrameRate " + numOutputFrames * 1000.0f / (nowMillis() - time0));
			                }
						}

						codec.releaseOutputBuffer(outputBufferIndex, false);
					}
				} else {
					// At most one frame is held; if no input buffer frees up within 10 ms it stays
					// in pendingFrame and is retried on the next pass. No frames are taken once
					// end of stream is queued.
					if (!eosQueued && pendingFrame == null && pendingFrames.size() > 0) {
						pendingFrame = pendingFrames.remove(0);
					}

					if (pendingFrame != null || (endOfStream && !eosQueued)) {
						int inputBufferIndex = codec.dequeueInputBuffer(10000);
						if (inputBufferIndex >= 0) {
							ByteBuffer inputBuffer;
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								inputBuffer = inputBuffers[inputBufferIndex];
							} else {
								inputBuffer = codec.getInputBuffer(inputBufferIndex);
							}

							int size = 0, offset = 0;
							long pts = 0;

							// End of stream rides on the pending frame, or on a zero-length
							// buffer when none is pending.
							if (pendingFrame == null) {
								// end of stream: queue an empty buffer

							} else {
								inputBuffer.clear();

								offset = inputBuffer.position();
								inputBuffer.put(pendingFrame);
								// The codec is told the computed frame size, not
								// pendingFrame.length. A frame larger than the input buffer throws
								// and ends the worker through the outer catch; enqueueData then throws.
								size = expectedFrameSize;

								// Timestamps follow the frame count, not wall time: at 15 fps the
								// fourth frame (index 3) gets 200000 us.
								pts = 1000000L * numInputFrames / frameRate;
								numInputFrames++;
							}
							
							// When stop has been requested the end-of-stream flag is set on this
							// buffer, whether it carries a frame or is empty.
							codec.queueInputBuffer(inputBufferIndex, offset, size, pts, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
							eosQueued = endOfStream;

							if (listener != null && pendingFrame != null) {
								listener.onData(pendingFrame);
							}
							pendingFrame = null;
						}
					}

					// Drains all ready output and stops at INFO_TRY_AGAIN_LATER, waiting up to 10 ms
					// only once end of stream is queued.
					while (true) {
						final long TIMEOUT = eosQueued ? 10000 : 0;

						int outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT);
						if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							break;

						} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							outputBuffers = codec.getOutputBuffers();
							Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");

						} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							outputFormat = codec.getOutputFormat();
							Log.d(getClass().getSimpleName(), "encoder output format has changed to " + outputFormat);

						} else if (outputBufferIndex >= 0) {
							ByteBuffer buffer;
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								buffer = outputBuffers[outputBufferIndex];
							} else {
								buffer = codec.getOutputBuffer(outputBufferIndex);
							}

							buffer.position(info.offset);
							buffer.limit(info.offset + info.size);

							// Unlike the surface branch, a known output format is passed on
							// unchanged.
							if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
								Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
								
								if (listener != null) {
									if (outputFormat != null) {
										listener.onFormat(outputFormat);
									} else {
										MediaFormat fmt = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
										fmt.setInteger("frame-rate", format.getInteger(MediaFormat.KEY_FRAME_RATE));
										fmt.setInteger("bitrate", format.getInteger(MediaFormat.KEY_BIT_RATE));

										byte[] raw = new byte[info.size];
										buffer.get(raw);
										byte[][] sps_pps = splitSpsPps(raw);
										fmt.setByteBuffer("csd-0", ByteBuffer.wrap(sps_pps[0]));
										fmt.setByteBuffer("csd-1", ByteBuffer.wrap(sps_pps[1]));
										listener.onFormat(fmt);
									}
								}

								configured = true;
							} else {
								if (!configured) {
									if (listener != null) {
										if (outputFormat == null) {
											MediaFormat fmt = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
											fmt.setInteger("frame-rate", format.getInteger(MediaFormat.KEY_FRAME_RATE));
											fmt.setInteger("bitrate", format.getInteger(MediaFormat.KEY_BIT_RATE));
											
											listener.onFormat(fmt);
										} else {
											listener.onFormat(outputFormat);
										}
									}

									configured = true;
								}

								if (listener != null) {
									listener.onBuffer(buffer, info);
								}
								
								numOutputFrames++;
								if (numOutputFrames % (frameRate*3) == 0) {
									Log.d(getClass().getSimpleName(), "numInputFrames " + numInputFrames + " numOutputFrames " + numOutputFrames + " actualFrameRate " + numOutputFrames * 1000.0f / (nowMillis() - time0));
				                }
							}

							// Released before the end-of-stream check; info still holds the flags
							// read for this buffer.
							codec.releaseOutputBuffer(outputBufferIndex, false);
							if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
								Log.i(getClass().getSimpleName(), "reached end of stream.");
								outputDone = true;
								break;
							}

						} else {
							Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			failure = e;
		}
	}
}
