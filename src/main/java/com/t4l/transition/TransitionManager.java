/*
 * Loads the transition list once from a UTF-8 resource next to this class and keeps it in a
 * LinkedHashMap by name, so getTransitions returns them in file order. getTransitions and get call
 * initialize first, so callers need no setup step; all three share the class lock.
 */
package com.t4l.transition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transitions offered, read from transitions.txt next to this class: one a line, as
 * name|kind|option,option...
 */
public class TransitionManager {
	private static final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();

	/** Reads the list; later calls do nothing. */
	public static synchronized void initialize() {
		// A non-empty map marks the list as already read.
		if (!transitions.isEmpty())
			return;
		InputStream in = TransitionManager.class.getResourceAsStream("transitions.txt");
		if (in == null)
			throw new IllegalStateException("transitions.txt is missing");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// The limit -1 keeps trailing empty fields, so "Fade|fade|" still has three parts
				// and its empty third part gives no options. Every line needs at least a name and
				// a kind; "Push|push|left, right" gives the trimmed options "left" and "right".
				String[] part = line.split("\\|", -1);
				String[] names = part.length > 2 && part[2].trim().length() > 0 ? part[2].split(",") : new String[0];
				TransitionOption[] options = new TransitionOption[names.length];
				for (int a = 0; a < names.length; a++)
					options[a] = new TransitionOption(names[a].trim());
				// A repeated name replaces the earlier transition but keeps the first one's place
				// in the order.
				transitions.put(part[0].trim(), new Transition(part[0].trim(), part[1].trim(), options));
			}
		} catch (IOException e) {
			// The try-with-resources has already closed the reader and the stream before this is
			// thrown.
			throw new RuntimeException(e);
		}
	}

	public static synchronized Transition[] getTransitions() {
		initialize();
		return transitions.values().toArray(new Transition[transitions.size()]);
	}

	/** The transition of this name, or null. */
	public static synchronized Transition get(String name) {
		initialize();
		return name == null ? null : transitions.get(name);
	}

	/** Whether the background never shows; true when there is no transition. */
	public static boolean isOpaque(Transition t, TransitionOption option) {
		// Needs no lock, since it reads nothing from the map.
		return t == null || t.isOpaque(option);
	}
}
