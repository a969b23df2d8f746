/*
 * One callback, given an event whose type tells performed, undone or redone.
 */
package com.t4l.action;

/**
 * Hears of every action an ActionManager performs, undoes or redoes.
 */
public interface ActionManagerListener {
	public void actionPerformed(ActionManagerEvent e);
}
