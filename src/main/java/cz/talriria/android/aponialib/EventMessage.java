/*
 * Reuses one Bundle, cleared on each getBundle call so it carries only the "type" code.
 */
package cz.talriria.android.aponialib;

import android.os.Bundle;

public class EventMessage {
	private Bundle values = new Bundle();

	public EventMessage() {
	}
	
	public Bundle getBundle(EventMessageType type) {
		values.clear();
		values.putInt("type", type.getCode());
		return values;
	}
	
}
