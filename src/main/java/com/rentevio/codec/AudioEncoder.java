/*
 * Encodes raw PCM chunks into compressed audio with a MediaCodec encoder running on its own worker
 * thread. The constructor finds and configures the encoder. start() launches run() and blocks
 * until it is looping. enqueueData() appends chunks to a synchronized queue, and run() drains that
 * queue into codec input buffers; encoded output, format notices and consumed inputs reach the
 * OutputCallback on that worker thread. stop() makes run() queue end of stream and drain the rest,
 * joins the thread, then stops and releases the codec. The stopRequested flag is the handshake
 * between the caller thread and the worker in both directions.
 */
package com.rentevio.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioEncoder implements Runnable {

    private MediaCodec codec;
    private MediaFormat format;
    /**
     * Only indexed on releases before Lollipop; newer releases fetch each buffer by index in
     * run().
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private OutputCallback callback;
    /**
     * PCM chunks shared between enqueueData() callers and the worker; each chunk is copied whole
     * into one codec input buffer.
     */
    private List<byte[]> pendingData = Collections.synchronizedList(new LinkedList<byte[]>());
    private Thread thread;
    /**
     * Starts true so start() can spin until run() sets it false; stop() sets it true again to
     * request end of stream.
     */
    private volatile boolean stopRequested = true;
    /** Set when run() ends on an exception; enqueueData then throws instead of queueing. */
    private volatile Exception failure;

    /**
     * Picks the encoder through CodecUtils.findEncoder and configures it for AAC-LC with the given
     * sample rate, channel count and bitrate. If no encoder matches, it returns early and leaves
     * codec and format unset.
     */
    public AudioEncoder(String mimeType, int sampleRate, int channels, int bitrate, OutputCallback callback) throws IOException {
        this.callback = callback;

        MediaCodecInfo codecInfo = CodecUtils.findEncoder(mimeType);
        if (codecInfo == null) {
            return;
        }
        Log.i(getClass().getSimpleName(), "Using codec : " + codecInfo.getName() + " supporting " + mimeType);
        CodecUtils.logProfileLevels(codecInfo, mimeType);
        format = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Allows 16 frames of getFrameSize(), 1024 * 16 = 16384 bytes. Each enqueued array must
        // fit in one input buffer, or put() throws, the loop ends and enqueueData throws after.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getFrameSize() * 16);
        Log.i(getClass().getSimpleName(), "frame size = " + getFrameSize());

        codec = MediaCodec.createByCodecName(codecInfo.getName());
        if (codec == null) {
            throw new RuntimeException("init encoder error!");
        }

        Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + format);
        // Encode flag with no surface, so input arrives through byte buffers.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public int getFrameSize() {
        return 1024;
    }

    /**
     * Callable from any thread because pendingData is synchronized. Once the worker has failed it
     * throws, so producers learn of the error instead of filling a queue that nothing drains.
     */
    public void enqueueData(byte[] data) {
        if (failure != null) {
            throw new IllegalStateException("encoder stopped on an error", failure);
        }
        pendingData.add(data);
    }

    public void start() {
        if (thread == null) {
            // Chunks enqueued before start() are discarded.
            pendingData.clear();
            codec.start();
            // The array forms are captured here for releases before Lollipop, where run() indexes
            // into them.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            thread = new Thread(this);
            thread.start();
            // Busy-waits in 2 ms sleeps until run() has cleared stopRequested, so a stop() right
            // after start() is seen by a worker that is already looping; an interrupt is ignored
            // and the wait goes on.
            while (stopRequested) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                }
            }
        }
    }

    public void stop() {
        // join() returns only after the worker has queued end of stream and drained output up to
        // the codec's end-of-stream buffer, or has ended on an exception, so no callback fires
        // after it.
        if (thread != null) {
            stopRequested = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
        }
        // Also releases a codec that was configured but never started.
        if (codec != null) {
            try {
                // A failure in codec.stop() is printed and ignored so that release() still runs.
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
    }

    @Override
    public void run() {
        // Clearing this ends the spin in start().
        stopRequested = false;

        // Timeout for dequeueInputBuffer, and for dequeueOutputBuffer once end of stream is
        // queued.
        final long kTimeOutUs = 5000;
        boolean sawInputEOS = false;
        boolean inputEOSQueued = false;
        boolean sawOutputEOS = false;
        boolean notifyFormat = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Counts sample frames fed so far, not microseconds; it is scaled to microseconds per
        // chunk below.
        long presentationTimeUs = 0;
        MediaFormat changedOutputFormat = null;
        byte[] data = null;
        // Both are read from the configured format because the timestamp math needs them.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        try {
            // After a stop is seen, the pending chunk is queued with the end-of-stream flag, or an
            // empty buffer carries it when none is pending. Chunks still in pendingData are
            // dropped, and output is drained until the codec reports end of stream.
            while (!sawOutputEOS) {
                if (stopRequested && !sawInputEOS) {
                    Log.i(getClass().getSimpleName(), "saw input EOS.");
                    sawInputEOS = true;
                }

                OutputCallback cb = callback;
                // No new chunk is taken once end of stream has been queued. A chunk stays in data
                // while no input buffer is free and is retried on the next pass.
                if (!inputEOSQueued && data == null && pendingData.size() > 0) {
                    data = pendingData.remove(0);
                }
                // An input buffer is needed for a chunk, or for the end-of-stream flag once a stop
                // has been seen.
                if (data != null || (sawInputEOS && !inputEOSQueued)) {
                    int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf;
                        // Before Lollipop the buffer comes from the array captured in start();
                        // later releases get it by index.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            dstBuf = inputBuffers[inputBufIndex];
                        } else {
                            dstBuf = codec.getInputBuffer(inputBufIndex);
                        }

                        int sampleSize = 0;
                        long pts = 0;
                        // With no chunk, an empty buffer is queued only to carry the end-of-stream
                        // flag.
                        if (data == null) {
                            dstBuf.clear();
                        } else {
                            dstBuf.clear();
                            // put() copies the whole chunk, and flip() sets the limit to its
                            // length and the position back to 0, which is the offset queued below.
                            dstBuf.put(data);
                            dstBuf.flip();
                            // Timestamp from the frames sent before this chunk, where / 2 counts
                            // two bytes per sample. Example: at 44100 Hz stereo, a 4096-byte chunk
                            // is 4096 / 2 / 2 = 1024 frames, so the next chunk gets 1000000 * 1024
                            // / 44100 = 23219 us.
                            pts = 1000000L * presentationTimeUs / sampleRate;
                            sampleSize = data.length;
                            presentationTimeUs += (sampleSize / channelCount / 2);
                        }

                        codec.queueInputBuffer(inputBufIndex, dstBuf.position(), sampleSize, pts, (sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0));
                        // Once a buffer has carried the flag, end of stream counts as sent, so the
                        // flag is queued only once.
                        inputEOSQueued = sawInputEOS;
                        if (cb != null && data != null) {
                            // Fires after the bytes have been copied into the codec buffer.
                            cb.onInputConsumed(data);
                        }
                        data = null;
                    }
                }

                while (true) {
                    // A zero timeout drains ready output without holding up input feeding. Once end
                    // of stream is queued, it waits up to 5 ms for the rest.
                    final int outputBufIndex = codec.dequeueOutputBuffer(info, inputEOSQueued ? kTimeOutUs : 0);
                    if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Refreshes the array used before Lollipop.
                        outputBuffers = codec.getOutputBuffers();
                        Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Kept so that later format notices pass the codec's own output format.
                        changedOutputFormat = codec.getOutputFormat();
                        Log.d(getClass().getSimpleName(), "encoder output format has changed to " + changedOutputFormat);
                    } else if (outputBufIndex < 0) {
                        Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + outputBufIndex);
                    } else { // output buffer
                        ByteBuffer buf;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            buf = outputBuffers[outputBufIndex];
                        } else {
                            buf = codec.getOutputBuffer(outputBufIndex);
                        }
                        // Restricts the buffer to the bytes the codec wrote for this output.
                        buf.position(info.offset);
                        buf.limit(info.offset + info.size);
                        // Codec config data never goes to onBuffer. If no output format change was
                        // seen, it is wrapped as csd-0 in a format rebuilt from the input settings
                        // and sent through onFormatChanged.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                            if (cb != null) {
                                if (changedOutputFormat == null) {
                                    MediaFormat fmt = MediaFormat.createAudioFormat(format.getString(MediaFormat.KEY_MIME), sampleRate, channelCount);
                                    fmt.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                                    byte[] bytes = new byte[info.size];
                                    buf.get(bytes);
                                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(bytes));
                                    cb.onFormatChanged(fmt);
                                } else {
                                    cb.onFormatChanged(changedOutputFormat);
                                }
                            }
                            notifyFormat = true;
                        } else {
                            // Makes onFormatChanged fire once before the first onBuffer, even when
                            // no config buffer came first.
                            if (!notifyFormat) {
                                if (cb != null) {
                                    if (changedOutputFormat == null) {
                                        MediaFormat fmt = MediaFormat.createAudioFormat(format.getString(MediaFormat.KEY_MIME), sampleRate, channelCount);
                                        fmt.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                                        cb.onFormatChanged(fmt);
                                    } else {
                                        cb.onFormatChanged(changedOutputFormat);
                                    }
                                }
                                notifyFormat = true;
                            }
                            if (cb != null) {
                                cb.onBuffer(buf, info);
                            }
                        }

                        // The buffer goes back to the codec after the callbacks return, so
                        // onBuffer has to use or copy its bytes before returning.
                        codec.releaseOutputBuffer(outputBufIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(getClass().getSimpleName(), "reached end of stream.");
                            sawOutputEOS = true;
                            // Leaves the drain loop; the outer loop then ends on sawOutputEOS.
                            break;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception ends the worker; stop() still joins and releases as usual.
            e.printStackTrace();
            failure = e;
        }
    }

    /**
     * All three methods are called on the worker thread from run().
     */
    public interface OutputCallback {

        void onInputConsumed(byte[] data);

        void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onFormatChanged(MediaFormat format);
    }

}
