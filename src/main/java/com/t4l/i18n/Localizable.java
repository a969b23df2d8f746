package com.t4l.i18n;

import java.util.Locale;

/** Something whose text follows a change of language. */
public interface Localizable {
	/** Reloads this object's text; <code>l</code> may be null, meaning the current language. */
	void updateLocale(Locale l);
}
