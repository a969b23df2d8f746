/*
 * Keeps in working, under the class lock, whether the QuickTime session class loads. The first
 * call tries Class.forName, and any Throwable counts as not working; later calls return the cached
 * answer.
 */
package com.t4l.qt;

/**
 * Says whether QuickTime for Java can be used.
 */
public class QTMiddleMan {
	private static Boolean working;

	private QTMiddleMan() {
	}

	/** Whether the QuickTime for Java classes are present and load. */
	public static synchronized boolean isQTJavaWorking() {
		if (working == null) {
			try {
				Class.forName("quicktime.QTSession");
				working = Boolean.TRUE;
			} catch (Throwable t) {
				working = Boolean.FALSE;
			}
		}
		return working.booleanValue();
	}
}
