/*
 * A singleton Registrar that reports no stored key and rejects every key offered.
 */
package com.t4l.frames;

import com.t4l.Registrar;

/**
 * Registration for Frames. No key ships with this copy and none is made here, so the check
 * refuses and the program runs unregistered.
 */
public class FRRegistrar implements Registrar {
	public static final FRRegistrar global = new FRRegistrar();

	/**
	 * The private constructor leaves global as the only instance.
	 */
	private FRRegistrar() {
	}

	public String getRegistrationKey() {
		// Null here means no key is stored.
		return null;
	}

	/** No key is valid: this copy holds no way to make or verify one. */
	public boolean isValidKey(String key) {
		return false;
	}
}
