package com.t4l;

/** Holds what an application knows about its registration key. */
public interface Registrar {
	/** The key this copy was registered with, or null if it has none. */
	String getRegistrationKey();

	/** Whether a key is a genuine key for this product. */
	boolean isValidKey(String key);
}
