package cz.talriria.android.aponialib.audio;

/**
 * Checked exception that SoundFormat throws for an invalid rate, channel configuration or
 * encoding.
 */
public class FormatException extends Exception {

	private static final long serialVersionUID = -2449524724507476671L;

	public FormatException(String string){
		super(string);
	}

	public FormatException(){
		super();
	}
}
