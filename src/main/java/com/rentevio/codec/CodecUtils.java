/*
 * Static helpers that query MediaCodecList and codec capabilities. They pick an encoder or decoder
 * by MIME type, choose a YUV 4:2:0 input color format, and turn profile, level and color-format
 * constants into log labels. They keep no state. findEncoder and findDecoder read CodecSettings
 * flags on each call to choose the name prefix a codec must have. The label helpers feed the debug
 * logging in logProfileLevels and selectColorFormat.
 */
package com.rentevio.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

/**
 * 编解码相关的工具方法
 */
public class CodecUtils {

    private static final String TAG = "CodecUtils";

    /**
     * Scans the codec's color formats for the MIME type, logs each one, and keeps the first of
     * five YUV 4:2:0 variants, with 0 meaning none was found. If the codec lists
     * COLOR_FormatYUV420SemiPlanar at all, that format wins over the first match. Example: the
     * list [COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar] first keeps Planar, then
     * switches to SemiPlanar.
     */
    public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        Log.d(TAG, String.format("Find supported color format for [codec : %s mimeType : %s]", codecInfo.getName(), mimeType));
        int ret = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            Log.d(TAG, "Color format : " + CodecUtils.colorFormatName(colorFormat));
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    // Only the first matching format is kept; later matches are still logged but
                    // ignored.
                    if (ret == 0) {
                        ret = colorFormat;
                    }
                    break;
            }
        }

        // With no YUV 4:2:0 variant, 0 is returned after a warning, and callers have to treat it
        // as no format.
        if (ret == 0) {
            Log.w(TAG, "No supported color format");
        } else if (supportsColorFormat(codecInfo, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            // 默认使用 COLOR_FormatYUV420SemiPlanar 格式
            ret = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        return ret;
    }

    /**
     * Returns whether the codec supports the given color format for the MIME type.
     *
     * @param codecInfo   The codec info.
     * @param mimeType    The MIME type.
     * @param colorFormat The color format to look for.
     */
    public static boolean supportsColorFormat(MediaCodecInfo codecInfo, String mimeType, int colorFormat) {
        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(mimeType);
        // Linear scan; an empty list gives false.
        for (int i = 0; i < cap.colorFormats.length; i++) {
            if (cap.colorFormats[i] == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every codec in MediaCodecList order, skipping decoders. It returns the first encoder
     * that lists mimeType exactly and whose name starts with the preferred prefix: "OMX", narrowed
     * to "OMX.Intel" for video types when bit 0x40 of CodecSettings.getFlags() is set. Returns
     * null when nothing matches, including when every matching codec has a different name prefix.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        int flags = CodecSettings.getFlags();
        String codecPrefer = "OMX";
        // Only video types check the flag, so audio searches always use "OMX".
        if (mimeType.startsWith("video") && (flags & 0x40) > 0) {
            codecPrefer = "OMX.Intel";
        }
        Log.i(TAG, String.format("Find encoder for [mimeType : %s]", mimeType));
        MediaCodecInfo ret = null;
        int numCodecs = MediaCodecList.getCodecCount();
        // The loop keeps going after a match only to log every codec and type.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                Log.d(TAG, String.format("Codec : %s mimeType : %s", codecInfo.getName(), types[j]));
                // Type matching is exact string equality, and the ret == null test keeps the first
                // hit.
                if (ret == null && types[j].equals(mimeType) && codecInfo.getName().startsWith(codecPrefer)) {
                    ret = codecInfo;
                }
            }
        }
        if (ret == null) {
            Log.w(TAG, "Encoder not found!");
        }
        return ret;
    }

    /**
     * Same search as findEncoder but over decoders only; VideoDecoder falls back to
     * createDecoderByType when this returns null.
     */
    public static MediaCodecInfo findDecoder(String mimeType) {
        int flags = CodecSettings.getFlags();
        String codecPrefer = "OMX";
        if (mimeType.startsWith("video") && (flags & 0x40) > 0) {
            codecPrefer = "OMX.Intel";
        }
        Log.i(TAG, String.format("Find decoder for [mimeType : %s]", mimeType));
        MediaCodecInfo ret = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                Log.d(TAG, String.format("Codec : %s mimeType : %s", codecInfo.getName(), types[j]));
                if (ret == null && types[j].equals(mimeType) && codecInfo.getName().startsWith(codecPrefer)) {
                    ret = codecInfo;
                }
            }
        }
        if (ret == null) {
            Log.w(TAG, "Decoder not found!");
        }
        return ret;
    }

    /**
     * Log label for an AVC profile: the constant's name with its value in parentheses, e.g.
     * AVCProfileBaseline gives "AVCProfileBaseline(1)". A value not listed gets "???" in front,
     * e.g. -1 gives "???(-1)".
     */
    public static String avcProfileName(int profile) {
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                return "AVCProfileBaseline" + "(" + profile + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                return "AVCProfileMain" + "(" + profile + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                return "AVCProfileExtended" + "(" + profile + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                return "AVCProfileHigh" + "(" + profile + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                return "AVCProfileHigh10" + "(" + profile + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                return "AVCProfileHigh422" + "(" + profile + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                return "AVCProfileHigh444" + "(" + profile + ")";
            default:
                return "???" + "(" + profile + ")";
        }
    }

    /**
     * Same labeling for AVC levels; only levels up to AVCLevel51 are named, and any other value
     * falls to the "???" form.
     */
    public static String avcLevelName(int level) {
        switch (level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                return "AVCLevel1" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                return "AVCLevel1b" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                return "AVCLevel11" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                return "AVCLevel12" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                return "AVCLevel13" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                return "AVCLevel2" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                return "AVCLevel21" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                return "AVCLevel22" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                return "AVCLevel3" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                return "AVCLevel31" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                return "AVCLevel32" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                return "AVCLevel4" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                return "AVCLevel41" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                return "AVCLevel42" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                return "AVCLevel5" + "(" + level + ")";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                return "AVCLevel51" + "(" + level + ")";
            default:
                return "???" + "(" + level + ")";
        }
    }

    /**
     * For the listed AAC object types the label is only the value in parentheses, with no name,
     * e.g. AACObjectLC gives "(2)"; any other value gets the "???" prefix.
     */
    public static String aacProfileName(int profile) {
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AACObjectLC:
            case MediaCodecInfo.CodecProfileLevel.AACObjectERLC:
            case MediaCodecInfo.CodecProfileLevel.AACObjectELD:
            case MediaCodecInfo.CodecProfileLevel.AACObjectLD:
            case MediaCodecInfo.CodecProfileLevel.AACObjectLTP:
            case MediaCodecInfo.CodecProfileLevel.AACObjectMain:
            case MediaCodecInfo.CodecProfileLevel.AACObjectSSR:
            case MediaCodecInfo.CodecProfileLevel.AACObjectHE:
            case MediaCodecInfo.CodecProfileLevel.AACObjectScalable:
            case MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS:
                return "(" + profile + ")";
            default:
                return "???" + "(" + profile + ")";
        }
    }

    /**
     * Logs every profile and level pair the codec declares for the MIME type. AudioEncoder calls
     * this right after picking its encoder.
     */
    public static void logProfileLevels(MediaCodecInfo codecInfo, String mimeType) {
        Log.d(TAG, String.format("List supported profile levels for [codec : %s mimeType : %s]", codecInfo.getName(), mimeType));
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.profileLevels.length; i++) {
            MediaCodecInfo.CodecProfileLevel profileLevel = capabilities.profileLevels[i];
            // "video/avc" uses both AVC name helpers, "audio/mp4a-latm" uses aacProfileName with a
            // raw level number, and any other type logs both values as plain numbers.
            if (mimeType.equals("video/avc")) {
                Log.d(TAG, String.format("profile : %s level : %s", avcProfileName(profileLevel.profile), avcLevelName(profileLevel.level)));
            } else if (mimeType.equals("audio/mp4a-latm")) {
                Log.d(TAG, String.format("profile : %s level : %d", aacProfileName(profileLevel.profile), profileLevel.level));
            } else {
                Log.d(TAG, String.format("profile : %d level : %d", profileLevel.profile, profileLevel.level));
            }
        }
    }

    /**
     * Maps a color-format value to its name plus the value in decimal, e.g. 0x15 gives
     * "COLOR_FormatYUV420SemiPlanar(21)". Cases up to 0x2b run in sequence, and the last three are
     * large values outside that sequence. Anything else gives "???(n)". selectColorFormat uses it
     * only for logging.
     */
    public static String colorFormatName(int colorFormat) {
        switch (colorFormat) {
            case 0x00000001:
                return "COLOR_FormatMonochrome" + "(" + colorFormat + ")";
            case 0x00000002:
                return "COLOR_Format8bitRGB332" + "(" + colorFormat + ")";
            case 0x00000003:
                return "COLOR_Format12bitRGB444" + "(" + colorFormat + ")";
            case 0x00000004:
                return "COLOR_Format16bitARGB4444" + "(" + colorFormat + ")";
            case 0x00000005:
                return "COLOR_Format16bitARGB1555" + "(" + colorFormat + ")";
            case 0x00000006:
                return "COLOR_Format16bitRGB565" + "(" + colorFormat + ")";
            case 0x00000007:
                return "COLOR_Format16bitBGR565" + "(" + colorFormat + ")";
            case 0x00000008:
                return "COLOR_Format18bitRGB666" + "(" + colorFormat + ")";
            case 0x00000009:
                return "COLOR_Format18bitARGB1665" + "(" + colorFormat + ")";
            case 0x0000000a:
                return "COLOR_Format19bitARGB1666" + "(" + colorFormat + ")";
            case 0x0000000b:
                return "COLOR_Format24bitRGB888" + "(" + colorFormat + ")";
            case 0x0000000c:
                return "COLOR_Format24bitBGR888" + "(" + colorFormat + ")";
            case 0x0000000d:
                return "COLOR_Format24bitARGB1887" + "(" + colorFormat + ")";
            case 0x0000000e:
                return "COLOR_Format25bitARGB1888" + "(" + colorFormat + ")";
            case 0x0000000f:
                return "COLOR_Format32bitBGRA8888" + "(" + colorFormat + ")";
            case 0x00000010:
                return "COLOR_Format32bitARGB8888" + "(" + colorFormat + ")";
            case 0x00000011:
                return "COLOR_FormatYUV411Planar" + "(" + colorFormat + ")";
            case 0x00000012:
                return "COLOR_FormatYUV411PackedPlanar" + "(" + colorFormat + ")";
            case 0x00000013:
                return "COLOR_FormatYUV420Planar" + "(" + colorFormat + ")";
            case 0x00000014:
                return "COLOR_FormatYUV420PackedPlanar" + "(" + colorFormat + ")";
            case 0x00000015:
                return "COLOR_FormatYUV420SemiPlanar" + "(" + colorFormat + ")";
            case 0x00000016:
                return "COLOR_FormatYUV422Planar" + "(" + colorFormat + ")";
            case 0x00000017:
                return "COLOR_FormatYUV422PackedPlanar" + "(" + colorFormat + ")";
            case 0x00000018:
                return "COLOR_FormatYUV422SemiPlanar" + "(" + colorFormat + ")";
            case 0x00000019:
                return "COLOR_FormatYCbYCr" + "(" + colorFormat + ")";
            case 0x0000001a:
                return "COLOR_FormatYCrYCb" + "(" + colorFormat + ")";
            case 0x0000001b:
                return "COLOR_FormatCbYCrY" + "(" + colorFormat + ")";
            case 0x0000001c:
                return "COLOR_FormatCrYCbY" + "(" + colorFormat + ")";
            case 0x0000001d:
                return "COLOR_FormatYUV444Interleaved" + "(" + colorFormat + ")";
            case 0x0000001e:
                return "COLOR_FormatRawBayer8bit" + "(" + colorFormat + ")";
            case 0x0000001f:
                return "COLOR_FormatRawBayer10bit" + "(" + colorFormat + ")";
            case 0x00000020:
                return "COLOR_FormatRawBayer8bitcompressed" + "(" + colorFormat + ")";
            case 0x00000021:
                return "COLOR_FormatL2" + "(" + colorFormat + ")";
            case 0x00000022:
                return "COLOR_FormatL4" + "(" + colorFormat + ")";
            case 0x00000023:
                return "COLOR_FormatL8" + "(" + colorFormat + ")";
            case 0x00000024:
                return "COLOR_FormatL16" + "(" + colorFormat + ")";
            case 0x00000025:
                return "COLOR_FormatL24" + "(" + colorFormat + ")";
            case 0x00000026:
                return "COLOR_FormatL32" + "(" + colorFormat + ")";
            case 0x00000027:
                return "COLOR_FormatYUV420PackedSemiPlanar" + "(" + colorFormat + ")";
            case 0x00000028:
                return "COLOR_FormatYUV422PackedSemiPlanar" + "(" + colorFormat + ")";
            case 0x00000029:
                return "COLOR_Format18BitBGR666" + "(" + colorFormat + ")";
            case 0x0000002a:
                return "COLOR_Format24BitARGB6666" + "(" + colorFormat + ")";
            case 0x0000002b:
                return "COLOR_Format24BitABGR6666" + "(" + colorFormat + ")";
            case 0x7F000100:
                return "COLOR_TI_FormatYUV420PackedSemiPlanar" + "(" + colorFormat + ")";
            case 0x7FA30C00:
                return "COLOR_QCOM_FormatYUV420SemiPlanar" + "(" + colorFormat + ")";
            case 0x7f420888:
                return "COLOR_FormatYUV420Flexible" + "(" + colorFormat + ")";
            default:
                return "???" + "(" + colorFormat + ")";
        }
    }

}
