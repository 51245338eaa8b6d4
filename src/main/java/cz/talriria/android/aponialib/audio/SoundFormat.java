/*
 * A checked description of PCM audio: the rate must be positive, the channels mono or stereo, and
 * the samples 8-bit or 16-bit; the frame size is derived from the last two.
 */
package cz.talriria.android.aponialib.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

public class SoundFormat {

	private int sampleRateInHz;

	private int channelConfig;

	private int audioFormat;

	public SoundFormat(int sampleRateInHz, int channelConfig,
			int audioFormat) throws FormatException {

		if( sampleRateInHz <= 0){
			throw new FormatException("Rate is less or equal zero.");
		}
		switch(channelConfig){
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
			break;
		default:
			throw new FormatException("Unknown channel configuration "+channelConfig+".");
		}
		switch (audioFormat) {
		case AudioFormat.ENCODING_PCM_16BIT:
		case AudioFormat.ENCODING_PCM_8BIT:
			break;
		default:
			throw new FormatException("Unknown audio format"+audioFormat+".");
		}
		this.sampleRateInHz=sampleRateInHz;
		this.channelConfig=channelConfig;
		this.audioFormat=audioFormat;



	}

	/**
	 * Copies an existing track's settings and throws FormatException if any of them is outside the
	 * accepted set.
	 */
	public SoundFormat(AudioTrack audioTrack) throws FormatException {
		this(audioTrack.getSampleRate(), audioTrack.getChannelConfiguration(), audioTrack.getAudioFormat());
	}

	public int getAudioFormat() {
		return audioFormat;
	}

	public int getChannelConfig() {
		return channelConfig;
	}

	public int getSampleRateInHz() {
		return sampleRateInHz;
	}

	/**
	 * Channels times bytes per sample: stereo 16-bit gives 2*2=4, mono 8-bit gives 1. AudioFeeder
	 * divides byte counts by this, e.g. 88200 bytes / 4 = 22050 frames, which is 500 ms at 44100
	 * Hz.
	 */
	public int getFrameSize() {
		int result=1;
		switch(channelConfig){
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
			result*=1;
			break;
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
			result*=2;
			break;
		default:
			throw new RuntimeException("Unknown channel configuration "+channelConfig+".");
		}
		switch (audioFormat) {
		case AudioFormat.ENCODING_PCM_16BIT:
			result*=2;
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			result*=1;
			break;
		default:
			throw new RuntimeException("Unknown audio format"+audioFormat+".");
		}
		return result;
	}

}
