/*
 * Wraps a MediaCodec video decoder that renders into a Surface. The constructor reads size,
 * duration and frame rate from the given format, then creates the decoder chosen by
 * CodecUtils.findDecoder or, when that finds none, the platform default for the MIME type. start()
 * must run before feedInput or dequeueOutput, since it fills inputBuffers and bufferInfo. A caller
 * then loops feeding compressed frames, dequeuing outputs and passing each output index to
 * releaseOutput to display it; release() frees the codec.
 */
package com.rentevio.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {

    private int width;
    private int height;
    private MediaCodec codec;
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private long durationUs;
    private float frameRate;
    private long presentationTime;

    public VideoDecoder(MediaFormat format, Surface surface) throws IOException {
        this.format = format;
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        }
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // The frame rate may be stored as a float or an integer: reading it as a float first
            // and as an integer on failure covers both.
            try {
                frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        } else {
            frameRate = 0;
        }
        String mimeType = this.format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfo codecInfo = CodecUtils.findDecoder(mimeType);
        if (codecInfo != null) {
            codec = MediaCodec.createByCodecName(codecInfo.getName());
            codec.configure(this.format, surface, null, 0);
            Log.i(getClass().getSimpleName(), "Using codec : " + codecInfo.getName());
        } else {
            codec = MediaCodec.createDecoderByType(mimeType);
            codec.configure(this.format, surface, null, 0);
        }
    }

    public float getFrameRate() {
        return frameRate;
    }

    /**
     * Does not wait for an input buffer: returns 0 when none is free, so the caller retries the
     * same data. A negative len queues an empty end-of-stream buffer and returns -1. Otherwise it
     * copies len bytes starting at position and returns len.
     */
    public int feedInput(byte[] data, int position, int len, long presentationTime) {
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            if (len < 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return -1;
            }
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            buffer.put(data, position, len);
            buffer.flip();
            codec.queueInputBuffer(index, 0, len, presentationTime, 0);
            this.presentationTime = presentationTime;
            return len;
        }
        return 0;
    }

    public void releaseOutput(int bufferIndex) {
        // true renders the buffer to the Surface given at construction.
        codec.releaseOutputBuffer(bufferIndex, true);
    }

    public void start() {
        codec.start();
        inputBuffers = codec.getInputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public int dequeueOutput() {
        // Waits up to 10 ms and returns an output index or a negative INFO_ code, which the caller
        // has to skip.
        int res = codec.dequeueOutputBuffer(bufferInfo, 10000);
        switch (res) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(getClass().getSimpleName(), "INFO_OUTPUT_BUFFERS_CHANGED");
                codec.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(getClass().getSimpleName(), "Format changed, new format " + codec.getOutputFormat());
                break;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(getClass().getSimpleName(), "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            // -1000 signals end of stream to the caller and differs from the INFO_ codes.
            res = -1000;
        }
        return res;
    }

    public void release() {
        codec.release();
        width = 0;
        height = 0;
        presentationTime = 0;
        durationUs = 0;
    }
}
