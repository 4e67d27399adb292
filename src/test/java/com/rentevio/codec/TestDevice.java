/*
 * Test helpers that stand in for the device. addCodec registers a codec with Robolectric's shadow
 * codec list so that later lookups find it. await polls a list filled by codec threads, rather
 * than blocking on a signal.
 */
package com.rentevio.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;

/** Plays the device's part for the tests: its codec list, and time for its codec threads. */
final class TestDevice {

	/** Adds a codec for format's type, with one profile level (AVC baseline, level 3.1). */
	static MediaCodecInfo addCodec(String name, boolean encoder, MediaFormat format, int... colorFormats) {
		// Every codec gets this same profile level whatever its type, so the output of
		// logProfileLevels is predictable.
		CodecProfileLevel level = new CodecProfileLevel();
		level.profile = CodecProfileLevel.AVCProfileBaseline;
		level.level = CodecProfileLevel.AVCLevel31;
		MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder).setMediaFormat(format)
						.setColorFormats(colorFormats).setProfileLevels(new CodecProfileLevel[] {level}).build())
				.build();
		ShadowMediaCodecList.addCodec(info);
		return info;
	}

	/** Waits up to 5 s until a codec thread has put n events in the list. */
	static void await(List<?> events, int n) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		// On timeout it returns without failing, and the caller's assertion on the list then
		// reports what arrived.
		while (events.size() < n && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
	}
}
