/*
 * Checks CodecUtils against a simulated codec list. Several codecs are registered in a set order.
 * Lookups are then expected to return the first encoder or decoder whose name starts with "OMX"
 * and that handles the type, null where none does, and the Intel codec only once flag 0x40 is set.
 * The test also checks how profile, level and color format numbers become names, and what
 * logProfileLevels writes. The flags are static, so they are reset after each test.
 */
package com.rentevio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilsTest {

    @After
    public void clearFlags() {
        // Without this reset, 0x40 set by one test would change the lookups in the next.
        CodecSettings.setFlags(0);
    }

    @Test
    public void findsFirstOmxCodecOfKindAndTypeAndItsColorFormat() {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 320, 240);
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // Listed first, but it lacks the "OMX" prefix, so findEncoder is never expected to return
        // it.
        TestDevice.addCodec("c2.android.avc.encoder", true, avc, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        TestDevice.addCodec("OMX.google.avc.decoder", false, avc);
        MediaCodecInfo google = TestDevice.addCodec("OMX.google.avc.encoder", true, avc,
                CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        MediaCodecInfo intel = TestDevice.addCodec("OMX.Intel.avc.encoder", true, avc, CodecCapabilities.COLOR_Format16bitRGB565);
        TestDevice.addCodec("OMX.google.aac.encoder", true, aac);

        assertEquals("OMX.google.avc.encoder", CodecUtils.findEncoder("video/avc").getName());
        assertEquals("OMX.google.avc.decoder", CodecUtils.findDecoder("video/avc").getName());
        // No HEVC codec is registered.
        assertNull(CodecUtils.findEncoder("video/hevc"));
        // The only AAC codec registered is an encoder.
        assertNull(CodecUtils.findDecoder("audio/mp4a-latm"));
        // The expected semi-planar value is the second of the two formats listed.
        assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecUtils.selectColorFormat(google, "video/avc"));
        // RGB565 is the only format this codec offers, and 0 is expected for it.
        assertEquals(0, CodecUtils.selectColorFormat(intel, "video/avc"));

        CodecSettings.setFlags(0x40);
        assertEquals("OMX.Intel.avc.encoder", CodecUtils.findEncoder("video/avc").getName());
        // With the flag set, the Google decoder is no longer expected; only an Intel decoder would
        // match.
        assertNull(CodecUtils.findDecoder("video/avc"));
        // Audio lookups ignore the flag.
        assertEquals("OMX.google.aac.encoder", CodecUtils.findEncoder("audio/mp4a-latm").getName());
    }

    @Test
    public void namesListedValuesAndMarksOthers() {
        // Listed values print as name(value) and unlisted ones as ???(value); the AAC
        // low-complexity profile prints with an empty name.
        assertEquals("AVCProfileHigh(8)", CodecUtils.avcProfileName(CodecProfileLevel.AVCProfileHigh));
        assertEquals("???(3)", CodecUtils.avcProfileName(3));
        assertEquals("AVCLevel31(512)", CodecUtils.avcLevelName(CodecProfileLevel.AVCLevel31));
        assertEquals("???(3)", CodecUtils.avcLevelName(3));
        assertEquals("(2)", CodecUtils.aacProfileName(CodecProfileLevel.AACObjectLC));
        assertEquals("???(7)", CodecUtils.aacProfileName(7));
        // 0x15 is 21.
        assertEquals("COLOR_FormatYUV420SemiPlanar(21)", CodecUtils.colorFormatName(0x15));
        assertEquals("???(0)", CodecUtils.colorFormatName(0));

        MediaCodecInfo info = TestDevice.addCodec("OMX.google.avc.encoder", true, MediaFormat.createVideoFormat("video/avc", 320, 240));
        CodecUtils.logProfileLevels(info, "video/avc");
        // Index 1 is read, so this line is expected to be the tag's second log entry.
        assertEquals("profile : AVCProfileBaseline(1) level : AVCLevel31(512)",
                ShadowLog.getLogsForTag("CodecUtils").get(1).msg);
    }
}
