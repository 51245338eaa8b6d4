package cz.talriria.android.aponialib.audio;

/**
 * Checked exception with no message; it has only the default constructor.
 */
public class ServiceNotFoundException extends Exception {

	private static final long serialVersionUID = -6868912062771354020L;

}
