package cz.talriria.android.aponialib.audio;

import java.nio.ByteBuffer;

/**
 * Pairs sample data with its format; the player copies capacity() bytes, starting at the buffer's
 * current position.
 */
public class Sound {

	private ByteBuffer data;
	private SoundFormat format;

	public Sound(SoundFormat format, ByteBuffer data) {
		this.format = format;
		this.data = data;
	}
	public ByteBuffer getData() {
		return data;
	}
	public SoundFormat getFormat() {
		return format;
	}

}
