/*
 * Holds process-wide codec selection flags in one volatile static, so a value set on one thread is
 * seen by codec lookups on any other thread.
 */
package com.rentevio.codec;

/**
 * Settings that CodecUtils reads when it picks a codec. Bit 0x40 of the flags makes video
 * encoders and decoders prefer "OMX.Intel" codecs.
 */
public class CodecSettings {

    private static volatile int flags;

    public static int getFlags() {
        return flags;
    }

    public static void setFlags(int flags) {
        CodecSettings.flags = flags;
    }
}
