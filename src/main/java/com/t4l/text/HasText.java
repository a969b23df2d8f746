/*
 * Declares the font, style, alignment and attribute accessors that text-editing code calls on any
 * object showing styled text, so that code need not know the concrete class. Underline,
 * strike-through, subscript and superscript have getters here; bold and italic have only setters.
 */
package com.t4l.text;

import java.awt.Font;

import javax.swing.text.AttributeSet;

/** An object showing styled text. */
public interface HasText {
	Font getFont();

	void setFont(Font font);

	void setFontName(String name);

	void setFontSize(float size);

	void setFontBold(boolean b);

	void setFontItalic(boolean b);

	void setFontUnderline(boolean b);

	boolean isFontUnderline();

	void setFontStrikeThrough(boolean b);

	boolean isFontStrikeThrough();

	void setFontSubscript(boolean b);

	boolean isFontSubscript();

	void setFontSuperscript(boolean b);

	boolean isFontSuperscript();

	void setAlignment(int alignment);

	int getAlignment();

	AttributeSet getAttributes();

	void setAttributes(AttributeSet attributes);
}
