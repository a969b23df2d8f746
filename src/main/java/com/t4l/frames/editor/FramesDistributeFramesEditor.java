/*
 * Adds an object-menu item that spreads one selected audio entry over a run of selected frames by
 * building a distribute plan from AnimationRules and executing it on the document editor.
 * acceptsSelection decides whether the selection qualifies: exactly one AudioEntry and at least
 * one VisualCanvas, the frames sharing one scene group or sitting under the visual root, the audio
 * belonging to that scene (or to no scene when the frames are at root), and the frames
 * consecutive. When the item fires, distributeSound reads the selection again and hands over the
 * audio with the frames in their parent's order.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class FramesDistributeFramesEditor extends Editor {
  /**
   * Menu item whose label is refreshed in updateEditorLocale and whose action runs
   * distributeSound.
   */
  LocalizedMenuItem distributeItem = new LocalizedMenuItem("FramesDistributeFramesEditor.Distribute");

  private final FRWindow framesWindow;

  public FramesDistributeFramesEditor(FRWindow appFrame) {
    super(appFrame);
    this.framesWindow = appFrame;

    distributeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        distributeSound();
      }
    });
  }

  public boolean acceptsObject(DocumentNode node) {
    return (node instanceof VisualCanvas) || (node instanceof AudioEntry);
  }

  public boolean acceptsSelection() {
    if (!acceptsAllInSelection(true)) {
      return false;
    }

    DocumentNode[] selection = getSelection();
    AudioEntry[] sounds = DocumentNodeUtils.filterObjects(AudioEntry.class, selection);
    VisualCanvas[] frames = DocumentNodeUtils.filterObjects(VisualCanvas.class, selection);

    if (sounds.length != 1) {
      return false;
    }

    if (frames.length < 1) {
      return false;
    }

    VisualCanvasGroup root = framesWindow.getVisualRoot();

    VisualCanvasGroup scene = null;
    // Frames directly under the root are skipped; every other frame must have the same parent
    // group, which becomes the scene, so frames from two different groups reject the selection.
    for (VisualCanvas frame : frames) {
      if (frame.getParent() == root) {
        continue;
      }
      if (scene == null) {
        scene = (VisualCanvasGroup) frame.getParent();
      } else if (frame.getParent() != scene) {
        return false;
      }
    }

    if (scene != null) {
      AudioEntry[] list = scene.getSoundsInsideScene();
      if (!Arrays.asList(list).contains(sounds[0])) {
        return false;
      }
    } else {
      // With no scene, the audio must not appear in any scene group under the root, so a sound
      // owned by a scene cannot be spread over root-level frames.
      for (int i = 0; i < root.getChildCount(); i++) {
        DocumentNode child = root.getChildAt(i);
        if (child instanceof VisualCanvasGroup) {
          AudioEntry[] list = ((VisualCanvasGroup) child).getSoundsInsideScene();
          if (Arrays.asList(list).contains(sounds[0])) {
            return false;
          }
        }
      }
    }

    // Sorted indexes in the scene, or in the root when there is none, must climb by one: frames
    // at 4, 5 and 6 pass, while frames at 4 and 6 are rejected, and so is a frame outside it.
    VisualCanvasGroup parent = (scene != null) ? scene : root;
    DocumentNode[] sorted = parent.sortChildren(frames);
    int firstIndex = parent.getIndex(sorted[0]);
    if (firstIndex < 0) {
      return false;
    }
    for (int i = 1; i < frames.length; i++) {
      int desiredIndex = firstIndex + i;
      int realIndex = parent.getIndex(sorted[i]);
      if (desiredIndex == realIndex) {
        // ok, order is satisfactory
      } else {
        return false;
      }
    }

    return true;
  }

  public JComponent[][] getComponents() {
    // A single empty row, so this editor puts no controls in the panel and works only through its
    // menu item.
    return new JComponent[][] { {} };
  }

  public void updateComponents() {
  }

  public void updateEditorLocale(Locale locale) {
    super.updateEditorLocale(locale);

    distributeItem.updateLocale(locale);
  }

  public void updateObjectMenu(JMenu objectMenu) {
    if (!shouldShow()) {
      return;
    }

    // The separator goes in only when the menu already has items, so the menu never opens with a
    // separator.
    if (objectMenu.getItemCount() > 0)
      objectMenu.addSeparator();

    objectMenu.add(distributeItem);
  }

  protected void distributeSound() {
    // Both helpers rely on acceptsSelection having passed: getSelectedAudio reads index 0 and
    // getSelectedCanvases reads the parent of frames[0], so an empty filter result would throw
    // ArrayIndexOutOfBoundsException.
    AudioEntry audio = getSelectedAudio();
    VisualCanvas[] frames = getSelectedCanvases();

    try {
      Plan plan = AnimationRules.get().createDistributeCanvasesPlan(audio, frames);
      // When createDistributeCanvasesPlan returns null, nothing is executed; PlanException and
      // LockedException are only printed, not rethrown to the menu action.
      if (plan != null) {
        plan.execute(getDocumentEditor(), null);
      }
    } catch (AnimationRules.PlanException e) {
      e.printStackTrace();
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }

  private AudioEntry getSelectedAudio() {
    AudioEntry[] audio = DocumentNodeUtils.filterObjects(AudioEntry.class, getSelection());
    return audio[0];
  }

  private VisualCanvas[] getSelectedCanvases() {
    VisualCanvas[] frames = DocumentNodeUtils.filterObjects(VisualCanvas.class, getSelection());

    // The frames go to the plan in the order of their scene (or the root), not in selection order.
    DocumentNode[] sorted = frames[0].getParent().sortChildren(frames);

    return DocumentNodeUtils.convertArrayTo(sorted, VisualCanvas.class);
  }
}
