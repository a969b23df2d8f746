/*
 * Checks that the action manager applies add and remove actions to a canvas, records them for undo
 * and redo, and tracks whether the document is dirty. Each test builds a canvas, wraps it in a
 * Document and an ActionManager, and makes an action from newActionContext. It then performs the
 * action and waits for its ID before asserting, because the checks depend on the change having
 * landed. After undo and redo, the tests wait with a null ID before checking.
 */
package com.t4l.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.SelectionModel;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/** Adding and removing through the action manager, undone and redone. */
public class ActionManagerTest {
	/**
	 * Shapes differ only in x, so each call gives a separate 10 by 10 node at that horizontal
	 * offset.
	 */
	static VisualShape shape(float x) {
		return new VisualShape(new Rectangle2D.Float(x, 0, 10, 10));
	}

	@Test
	public void addUndoneAndRedone() {
		VisualCanvas canvas = new VisualCanvas(200, 100);
		VisualShape first = shape(0);
		canvas.add(first);
		ActionManager am = new ActionManager(new Document(canvas));
		SelectionModel selection = new SelectionModel();
		am.setSelectionModel(selection);

		VisualShape added = shape(50);
		// Index 0 inserts the new shape ahead of first, so added becomes child 0 and first moves
		// to child 1.
		AddAction add = new AddAction(am.newActionContext(), canvas, new VisualMember[] { added }, 0, false,
				AddAction.AddType.NORMAL, null);
		am.perform(add);
		assertTrue(am.waitForAction(add.getActionID(), 5000));
		assertSame(added, canvas.getChildAt(0));
		assertTrue(am.isDirty());
		// The selection model is set before perform, and the added shape is expected to end up as
		// the only selected node.
		assertArrayEquals(new DocumentNode[] { added }, selection.getSelection());

		am.undo();
		am.waitForAction(null);
		assertEquals(1, canvas.getChildCount());
		assertNull(added.getParent());
		// Undoing the only recorded action returns to the unchanged state, so nothing is dirty and
		// nothing is left to undo.
		assertFalse(am.isDirty());
		assertFalse(am.canUndo());

		am.redo();
		am.waitForAction(null);
		assertSame(added, canvas.getChildAt(0));
		assertSame(first, canvas.getChildAt(1));
		assertTrue(am.isDirty());
		// After redo, the document's ID lookup for the canvas must still lead back to the same
		// root.
		assertSame(canvas, canvas.getDocument().getObjectByID(canvas.getID()).getRoot());
	}

	@Test
	public void removeUndonePutsNodesBackInOrder() {
		VisualCanvas canvas = new VisualCanvas(200, 100);
		VisualShape a = shape(0), b = shape(20), c = shape(40), d = shape(60);
		canvas.add(a);
		canvas.add(b);
		canvas.add(c);
		canvas.add(d);
		ActionManager am = new ActionManager(new Document(canvas));
		// The nodes are given out of order, d before b. Undo must still restore each one to its
		// own index, giving a, b, c, d rather than a, c, d, b.
		RemoveAction remove = new RemoveAction(am.newActionContext(), new DocumentNode[] { d, b });
		am.perform(remove);
		am.waitForAction(remove.getActionID());
		assertArrayEquals(new DocumentNode[] { a, c }, canvas.getChildArray());
		am.undo();
		am.waitForAction(null);
		assertArrayEquals(new DocumentNode[] { a, b, c, d }, canvas.getChildArray());
	}

	@Test
	public void transparentActionsAreNotUndoable() {
		VisualCanvas canvas = new VisualCanvas(200, 100);
		ActionManager am = new ActionManager(new Document(canvas));
		// Index -1 with a null add type is used to add the shape to the empty canvas, which the
		// child count of 1 confirms.
		AddAction add = new AddAction(am.newActionContext(), canvas, new VisualMember[] { shape(0) }, -1, false, null, null);
		add.setTransparent(true);
		am.perform(add);
		am.waitForAction(add.getActionID());
		assertEquals(1, canvas.getChildCount());
		// A transparent action changes the canvas but leaves no undo entry and no dirty flag.
		assertFalse(am.canUndo());
		assertFalse(am.isDirty());
	}
}
