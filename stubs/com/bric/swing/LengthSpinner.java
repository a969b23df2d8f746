/*
 * A small replacement for outside code (com.bric.swing.LengthSpinner), written from its callers:
 * a spinner of lengths whose bounds and step depend on the unit shown.
 */
package com.bric.swing;

import com.bric.math.Length;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;

/**
 * A spinner of {@link Length}s. Its minimum, maximum and step are given per unit; putting a
 * Length.Unit as client property "unit" shows the value in that unit. Typed text is a number,
 * optionally followed by "in" or "cm".
 */
public class LengthSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	final Map<Length.Unit, Length> min, max, step;
	final NumberFormat format;
	final String preferenceKey;

	/**
	 * @param format the number format (null for up to two decimals).
	 * @param preferenceKey where the value is remembered between runs (null for nowhere).
	 */
	public LengthSpinner(double value, Hashtable<Length.Unit, Length> min, Hashtable<Length.Unit, Length> max,
			Hashtable<Length.Unit, Length> step, Length.Unit unit, NumberFormat format, String preferenceKey) {
		this.min = min;
		this.max = max;
		this.step = step;
		this.format = format != null ? format : new DecimalFormat("0.##");
		this.preferenceKey = preferenceKey;
		if (preferenceKey != null)
			value = Preferences.userNodeForPackage(LengthSpinner.class).getDouble(preferenceKey, value);
		setModel(new Model(new Length(value, unit)));
		JSpinner.DefaultEditor editor = new JSpinner.DefaultEditor(this);
		JFormattedTextField field = editor.getTextField();
		field.setEditable(true);
		field.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
			public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
				return new LengthFormatter();
			}
		});
		setEditor(editor);
		addPropertyChangeListener("unit", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getNewValue() instanceof Length.Unit) {
					Length l = ((Length) getValue()).clone();
					l.setUnit((Length.Unit) e.getNewValue());
					setValue(l);
				}
			}
		});
	}

	public int getColumns() {
		return ((JSpinner.DefaultEditor) getEditor()).getTextField().getColumns();
	}

	public void setColumns(int c) {
		((JSpinner.DefaultEditor) getEditor()).getTextField().setColumns(c);
	}

	class Model extends AbstractSpinnerModel {
		private static final long serialVersionUID = 1L;
		Length value;

		Model(Length value) {
			this.value = value;
		}

		public Object getValue() {
			return value.clone();
		}

		public void setValue(Object o) {
			Length l = ((Length) o).clone();
			Length lo = min.get(l.getUnit()), hi = max.get(l.getUnit());
			double v = l.getValue(l.getUnit());
			if (lo != null && v < lo.getValue(l.getUnit()))
				l = new Length(lo.getValue(l.getUnit()), l.getUnit());
			if (hi != null && v > hi.getValue(l.getUnit()))
				l = new Length(hi.getValue(l.getUnit()), l.getUnit());
			if (l.equals(value) && l.getUnit() == value.getUnit())
				return;
			value = l;
			if (preferenceKey != null)
				Preferences.userNodeForPackage(LengthSpinner.class).putDouble(preferenceKey, l.getValue());
			fireStateChanged();
		}

		private Length move(int direction) {
			Length s = step.get(value.getUnit());
			double d = s == null ? 1 : s.getValue(value.getUnit());
			double v = value.getValue() + direction * d;
			Length lo = min.get(value.getUnit()), hi = max.get(value.getUnit());
			if ((lo != null && v < lo.getValue(value.getUnit()) - 1e-9) || (hi != null && v > hi.getValue(value.getUnit()) + 1e-9))
				return null;
			return new Length(v, value.getUnit());
		}

		public Object getNextValue() {
			return move(1);
		}

		public Object getPreviousValue() {
			return move(-1);
		}
	}

	class LengthFormatter extends JFormattedTextField.AbstractFormatter {
		private static final long serialVersionUID = 1L;

		public Object stringToValue(String text) throws ParseException {
			Length current = (Length) getValue();
			String s = text.trim().toLowerCase();
			Length.Unit unit = current.getUnit();
			if (s.endsWith(Length.CENTIMETER.getAbbreviation())) {
				unit = Length.CENTIMETER;
				s = s.substring(0, s.length() - 2).trim();
			} else if (s.endsWith(Length.INCH.getAbbreviation())) {
				unit = Length.INCH;
				s = s.substring(0, s.length() - 2).trim();
			}
			Length l = new Length(format.parse(s).doubleValue(), unit);
			l.setUnit(current.getUnit());
			return l;
		}

		public String valueToString(Object value) {
			if (!(value instanceof Length))
				return "";
			Length l = (Length) value;
			return format.format(l.getValue()) + " " + l.getUnit().getAbbreviation();
		}
	}
}
