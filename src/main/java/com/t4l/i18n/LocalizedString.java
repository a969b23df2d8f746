/*
 * An abstract text whose value is fetched on every getLocalizedText call. toString returns the
 * same text, so components that show objects through toString follow the current language.
 */
package com.t4l.i18n;

import java.io.Serializable;
import java.util.Arrays;

import com.t4l.util.Strings;

/** A text that is looked up in the current language each time it is shown. */
public abstract class LocalizedString implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract String getLocalizedText();

	@Override
	public String toString() {
		return getLocalizedText();
	}

	/** A key of the strings bundle, with optional arguments. */
	public static class Basic extends LocalizedString {
		private static final long serialVersionUID = 1L;

		private final String key;
		private final Object[] args;
		/**
		 * Transient, so a deserialized Basic has none and falls back to the default Strings.
		 */
		private transient Strings strings;

		public Basic(String key, Object... args) {
			this(null, key, args);
		}

		public Basic(Strings strings, String key, Object... args) {
			this.strings = strings;
			this.key = key;
			this.args = args;
		}

		public String getKey() {
			return key;
		}

		@Override
		public String getLocalizedText() {
			// A null or empty key gives an empty text without any lookup.
			if (key == null || key.length() == 0) return "";
			Strings s = strings == null ? Strings.getDefaultStrings() : strings;
			return s.get(key, args);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Basic)) return false;
			Basic b = (Basic) obj;
			// Arguments compare element by element. hashCode uses only the key, which stays
			// consistent with this.
			return String.valueOf(key).equals(String.valueOf(b.key)) && Arrays.equals(args, b.args);
		}

		@Override
		public int hashCode() {
			return String.valueOf(key).hashCode();
		}
	}
}
