/*
 * Tests that inspector controls restyle a shape and that the library fills a frame, with each
 * change undoable. The test finds the fill combo box and the outline spinner by what they hold
 * rather than by name. It then drives them on the event thread and polls the shape for the result.
 * A picture fill goes through a file chooser, once cancelled and once approved. The shape is then
 * painted off screen to check how the picture is tiled. Finally a library picture fills the whole
 * frame.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.audio.AudioTrack;
import com.t4l.net.ExtendedURL;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The inspector's fill and outline controls restyle the selected shape (a picture too, drawn
 * as painted on screen) and a library picture fills the frame, shown in the inspector; each change
 * marks the animation changed and undoes.
 */
public class StyleJobTest {
	@TempDir
	File dir;

	@Test
	void fillOutlineAndFrameFillUndo() throws Exception {
		settings(dir);
		VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		final VisualCanvas frame = group.getCanvas(0);
		final VisualShape shape = new VisualShape(new Ellipse2D.Double(100, 100, 100, 80));
		shape.setFill(Color.red);
		frame.add(shape);
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		final FRWindow w = open(anim);
		onEDT(() -> {
			w.setVisible(true);
			w.getSelectionModel().setSelection(new DocumentNode[] { shape });
		});
		// The fill combo box is the one with four entries. It shows Color because the shape starts
		// red, and indexes 2 and 3 are the gradient and picture entries used below.
		waitFor(() -> find(w.inspector, JComboBox.class, c -> c.getItemCount() == 4 && "Color".equals(String.valueOf(c.getSelectedItem()))) != null, "the fill shows");
		final JComboBox<?> fill = find(w.inspector, JComboBox.class, c -> c.getItemCount() == 4);
		onEDT(() -> fill.setSelectedIndex(2));
		waitFor(() -> shape.getFill() instanceof GradientPaint, "a gradient fills the shape");
		// The change must mark the document dirty. Undoing back to the state it was opened in must
		// clear that mark again.
		waitFor(() -> w.getDocumentEditor().isDirty(), "the animation is changed");
		act(w, w.actions.undo);
		waitFor(() -> Color.red.equals(shape.getFill()), "undo brings the red back");
		waitFor(() -> !w.getDocumentEditor().isDirty(), "undo marks the animation unchanged");
		act(w, w.actions.redo);
		waitFor(() -> shape.getFill() instanceof GradientPaint, "redo brings the gradient back");

		// The outline width spinner is found as the first spinner holding a Double.
		final JSpinner width = find(w.inspector, JSpinner.class, s -> s.getValue() instanceof Double);
		onEDT(() -> width.setValue(6.0));
		waitFor(() -> ((BasicStroke) shape.getStroke()).getLineWidth() == 6f, "the outline is 6 wide");
		act(w, w.actions.undo);
		// Only a return from 6 is checked, not the exact earlier width.
		waitFor(() -> ((BasicStroke) shape.getStroke()).getLineWidth() != 6f, "undo gives the old outline back");

		File picture = new File(dir, "paper.png");
		// Pixels of a new RGB image are black. The fill uses the graphics' default white, so
		// columns 0 to 3 stay black and 4 to 7 turn white.
		BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		bi.createGraphics().fillRect(4, 0, 4, 8);
		ImageIO.write(bi, "png", picture);
		// Choosing the picture entry opens a file chooser. The selection is queued with
		// invokeLater, not run with onEDT, so the test can go on to find the chooser and close it.
		SwingUtilities.invokeLater(() -> fill.setSelectedIndex(3));
		final JFileChooser cancelled = chooser();
		onEDT(() -> cancelled.cancelSelection());
		// Cancelling the chooser puts the combo box back on Gradient and leaves the gradient fill
		// in place.
		waitFor(() -> "Gradient".equals(String.valueOf(fill.getSelectedItem())), "a cancelled picture leaves the gradient shown");
		SwingUtilities.invokeLater(() -> fill.setSelectedIndex(3));
		final JFileChooser chosen = chooser();
		onEDT(() -> {
			chosen.setSelectedFile(picture);
			chosen.approveSelection();
		});
		waitFor(() -> shape.getFill() instanceof TexturePaint, "the picture fills the shape");
		BufferedImage shown = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		frame.paint(shown.createGraphics(), false); // as the canvas and the frame list paint it
		// The tile starts at the shape's corner, x 100. Pixel 150 is 50 past it, and 50 mod 8 is
		// 2, in the black half. Pixel 154 gives 54 mod 8 = 6, in the white half.
		assertEquals(0xff000000, shown.getRGB(150, 140), "the picture's black half, tiled from the shape's corner");
		assertEquals(0xffffffff, shown.getRGB(154, 140), "the picture's white half");
		onEDT(() -> w.getSelectionModel().setSelection(new DocumentNode[] { frame }));
		// With the frame selected, a library picture becomes the frame's background fill.
		w.libraryPanel.setBackgroundFill(new ExtendedURL(picture.toURI().toURL(), "paper"));
		waitFor(() -> frame.getFill() instanceof TexturePaint, "the picture fills the frame");
		// The anchor is 400 wide, the frame's width, so the 8-pixel picture is stretched over the
		// whole frame rather than tiled.
		assertEquals(400, ((TexturePaint) frame.getFill()).getAnchorRect().getWidth(), 0.1);
		waitFor(() -> find(w.inspector, JComboBox.class, c -> "Picture".equals(String.valueOf(c.getSelectedItem()))) != null, "the inspector shows the picture fill");
		act(w, w.actions.undo);
		waitFor(() -> !(frame.getFill() instanceof TexturePaint), "undo takes the picture away");
		close(w);
	}
}
