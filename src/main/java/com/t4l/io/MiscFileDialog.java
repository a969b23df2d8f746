/*
 * Shows open, folder and save dialogs through a shared file chooser, and remembers the last
 * directory used for each dialog title in a static table so later dialogs with that title start
 * there. Each dialog method finds the Frame or Dialog that owns the caller's component and sets up
 * the chooser. It wraps the visible call between MiscIO.setSpecialFoldersWritable and
 * MiscIO.resetSpecialFolderWritability, then checks the choice and, if the user agrees, calls
 * itself again to show a fresh dialog. getStaticFileChooser picks the chooser from platform and
 * roaming preferences and must run on the event dispatch thread. Static initializers decide
 * whether special folders are used and seed the default save directories.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class MiscFileDialog
{
  /**
   * Client property key that a JComponent with no AWT parent can hold; getFrameOrDialogAncestor
   * follows the component stored under it to find an owning window.
   */
  public final static String PARENT_PROPERTY = "componentParentProperty";

  /**
   * Set once by the static block below. When true, dialogs skip MiscIO.setSpecialFoldersWritable,
   * and the open and save dialogs do not set a starting directory.
   */
  static boolean ignoreSpecialFolders = false;

  static
  {
    // The Java literal "\\\\" is a two-character string of two backslashes; a null folder path
    // counts as no match because of the null-tolerant indexOf below.
    if (OSTricks.usingWindows
        && (indexOf(SystemConfiguration.mydocuments, "\\\\") != -1
            || indexOf(SystemConfiguration.desktop, "\\\\") != -1
            || indexOf(SystemConfiguration.mypictures, "\\\\") != -1
            || indexOf(SystemConfiguration.myvideos, "\\\\") != -1
            || indexOf(SystemConfiguration.mymusic, "\\\\") != -1
            || indexOf(SystemConfiguration.myrecentdocuments, "\\\\") != -1))
    {
      ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
      ErrorManager.printOnce("  My Documents: " + SystemConfiguration.mydocuments);
      ErrorManager.printOnce("  Desktop: " + SystemConfiguration.desktop);
      ErrorManager.printOnce("  My Pictures: " + SystemConfiguration.mypictures);
      ErrorManager.printOnce("  My Videos: " + SystemConfiguration.myvideos);
      ErrorManager.printOnce("  My Music: " + SystemConfiguration.mymusic);
      ErrorManager.printOnce("  My Recent Documents: " + SystemConfiguration.myrecentdocuments);
      ignoreSpecialFolders = true;
    }
  }

  /**
   * Returns -1 for a null string, so special folders whose paths are unset do not throw inside the
   * static initializer.
   */
  private static int indexOf(String string, String substring)
  {
    if (string == null)
    {
      return -1;
    }

    return string.indexOf(substring);
  }

  /**
   * Maps a key, in practice a dialog title string, to the directory last used with it, so every
   * dialog that shares a title also shares a remembered directory. Hashtable rejects null keys and
   * values, and get with a null key throws, so callers must pass a non-null title.
   */
  static Hashtable<Object, File> directories = new Hashtable<Object, File>();

  public static void setDefaultDirectory(Object key, File dir)
  {
    // A null key or directory is ignored rather than clearing an entry; a later put with an equal
    // key replaces the stored directory.
    if (key != null && dir != null)
    {
      directories.put(key, dir);
    }
  }

  public static File getDefaultDirectory(Object key)
  {
    // The instanceof test also turns a missing key into null; a null key throws from
    // Hashtable.get, which is why openFileDialog and openFolderDialog replace a null title before
    // lookup.
    Object obj = directories.get(key);

    return (obj instanceof File) ? (File) obj : null;
  }

  /**
   * Seeds the default save title with the documents folder and, only when a videos folder is
   * known, the movie save title with it; these entries use the same title keys the save dialog
   * looks up.
   */
  static
  {
    setDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle"), new File(SystemConfiguration.mydocuments));

    if (SystemConfiguration.myvideos != null)
    {
      setDefaultDirectory(Strings.Get("SaveMovieAs"), new File(SystemConfiguration.myvideos));
    }
  }

  /**
   * Resolves the owning window on the caller's thread, then hands the check to
   * StartupDialogManager. A required folder counts as missing when MiscFile.findFile returns null
   * or the match is not a directory; a folder whose children are all hidden is only logged and
   * still counts as found. One warning is shown when at least one folder is missing, however many
   * there are.
   */
  public static void showMissingFilesDialog(Component component, final String appName, final String[] requiredFolders)
  {
    final Window window = getFrameOrDialogAncestor(component);
    StartupDialogManager.runDialog(new Runnable()
    {
      public void run()
      {
        File[] found = new File[requiredFolders.length];
        int missingCtr = 0;
        for (int i = 0; i < found.length; i++)
        {
          found[i] = MiscFile.findFile(requiredFolders[i], System.out);
          if (found[i] != null)
          {
            if (!found[i].isDirectory())
            {
              System.out.println("MiscFileDialog: " + requiredFolders[i] + " is not directory");
              found[i] = null;
            } else
            {
              int visibleCount = 0;
              // listFiles returns null on an I/O error, and the loop condition treats that the
              // same as having no visible children.
              File[] children = found[i].listFiles();
              for (int j = 0; children != null && j < children.length; j++)
              {
                if (!children[j].isHidden())
                {
                  visibleCount++;
                }
              }
              if (visibleCount == 0)
              {
                System.out.println("MiscFileDialog: " + requiredFolders[i] + " is empty");
              }
            }
          }

          if (found[i] == null)
          {
            missingCtr++;
          }
        }

        if (missingCtr > 0)
        {
          MessageDialog.showWarningDialog(window, Strings.Get("IO.MissingResourcesError", appName), "missingResources");
        }
      }
    });
  }

  static FileDialog defaultDialog = null;

  private static Hashtable fileDialogTable = null;

  /**
   * Keeps one AWT FileDialog per owner window in fileDialogTable, creating it on first use and
   * resetting its mode, title and locale on every call. Throws IllegalArgumentException when the
   * component has no Frame or Dialog ancestor.
   */
  private static FileDialog getFileDialog(Component comp, int mode, String title)
  {
    Window window = getFrameOrDialogAncestor(comp);

    if (window == null)
    {
      throw new IllegalArgumentException("the component argument did not belong to a Frame or Dialog");
    }

    if (fileDialogTable == null)
    {
      fileDialogTable = new Hashtable();
    }

    FileDialog dialog = null;

    dialog = (FileDialog) fileDialogTable.get(window);

    // getFrameOrDialogAncestor returns only a Frame, a Dialog or null, and null was rejected
    // above, so one of the two branches always builds the dialog before it is stored.
    if (dialog == null)
    {
      if (window instanceof Frame)
      {
        dialog = new FileDialog((Frame) window);
      } else if (window instanceof Dialog)
      {
        dialog = new FileDialog((Dialog) window);
      }

      fileDialogTable.put(window, dialog);
    }

    dialog.setMode(mode);
    dialog.setTitle(title);

    // Locale is reapplied each time because the cached dialog may have been created under an
    // earlier locale.
    dialog.setLocale(Strings.GetLocale());

    return dialog;
  }

  public static File openFileDialog(File f, Component component, FilenameFilter filter, String description)
  {
    return openFileDialog(f, component, filter, Strings.Get("IO.DefaultOpenFileDialogTitle"), description);
  }

  /**
   * Returns the chosen existing, non-directory file accepted by the filter, or null on cancel.
   * Full-screen mode is dismissed first so the chooser can be seen, and the outer finally
   * reactivates it on every exit, including exceptions and early returns. The starting directory
   * comes from the title's remembered directory, then the documents folder, and the parent of f
   * overrides both. After a successful choice, the file's parent is remembered under the title.
   */
  public static File openFileDialog(final File f, Component component, FilenameFilter filter, String title, String description)
  {
    FullScreenWindow fullScreenWindow = FullScreenWindow.getFullScreenWindow();

    if (fullScreenWindow != null)
    {
      FullScreenWindow.dismissFullScreen();
    }

    // Diagnostic logging only; a Swing FileFilter prints its description, while any other filter
    // prints its toString.
    if (SuffixFileFilter.DETAILED_DESCRIPTIONS)
    {
      if (filter instanceof FileFilter)
      {
        System.out.println("openFileDialog: filter = " + ((FileFilter) filter).getDescription());
      } else
      {
        System.out.println("openFileDialog: filter = " + filter);
      }
    }
    final Window window = getFrameOrDialogAncestor(component);
    try
    {
      if (title == null)
      {
        title = Strings.Get("IO.DefaultOpenFileDialogTitle");
      }

      // The title doubles as the directory key, so a caller-supplied title keeps its own
      // remembered folder apart from the default open title.
      File defaultDirectory = getDefaultDirectory(title);
      if (defaultDirectory == null)
      {
        defaultDirectory = new File(SystemConfiguration.mydocuments);
      }

      // Queued both before the dialog and again in the inner finally, so an ApplicationFrame owner
      // refreshes its controls around the modal chooser.
      updateControls(window);

      try
      {
        // Throws IllegalStateException unless called on the event dispatch thread, so this whole
        // method has the same precondition.
        IFileChooser openDialog = getStaticFileChooser();
        openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
        if (!ignoreSpecialFolders)
        {
          MiscIO.setSpecialFoldersWritable();
        }

        Dimension size = null;
        int response;
        try
        {
          openDialog.updateUI();
          openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
          openDialog.setDialogTitle(title);
          if (!ignoreSpecialFolders && defaultDirectory != null)
          {
            openDialog.setCurrentDirectory(defaultDirectory);
          }

          // Adds an image preview accessory and narrows the chooser by half the preview width to
          // offset it: with a preview width of 200, a 600-wide chooser is shown at 500. The saved
          // size is restored after the dialog closes.
          if (openDialog instanceof JavaFileChooser)
          {
            ((JavaFileChooser) openDialog).setAccessory(new JFileChooserImagePreview(openDialog));
            size = (Dimension) ((JavaFileChooser) openDialog).getSize().clone();
            ((JavaFileChooser) openDialog).setSize(new Dimension(size.width - JFileChooserImagePreview.width / 2, size.height));
          }

          openDialog.setDialogTitle(title);
         
          openDialog.rescanCurrentDirectory();

          // A plain FilenameFilter is wrapped in SimpleFileFilter with the description. The local
          // filter variable is replaced by the wrapper, so the later accept check and any reopened
          // dialog use the wrapped form.
          openDialog.resetChoosableFileFilters();
          if (filter == null)
          {
            openDialog.setFileFilter(openDialog.getAcceptAllFileFilter());
          } else
          {
            if (!(filter instanceof FileFilter))
            {
              filter = new SimpleFileFilter(filter, description);
            }
            FileFilter filefilter = (FileFilter) filter;
            openDialog.setFileFilter(filefilter);
          }

          // The parent directory of f takes priority over the remembered directory set earlier;
          // with no f, the selection is cleared using the empty-path placeholders.
          if (f != null && f.getParent() != null)
          {
            openDialog.setCurrentDirectory(f.getParentFile());
          }

          if (f == null)
          {
            openDialog.setSelectedFile(nullfile);
            openDialog.setSelectedFiles(nullfiles);
          } else
          {
            openDialog.setSelectedFile(f);
          }

          response = openDialog.showOpenDialog(window);
        } finally
        {
          // Runs even when showOpenDialog throws, so special-folder writability is always
          // restored.
          MiscIO.resetSpecialFolderWritability();
        }

        if (openDialog instanceof JavaFileChooser)
        {
          ((JavaFileChooser) openDialog).setAccessory(null);
          ((JavaFileChooser) openDialog).setSize(new Dimension(size.width, size.height));
        }

        // Only a null selection or CANCEL_OPTION yields null here; any other response with a
        // selected file goes on to validation.
        if (openDialog.getSelectedFile() == null || response == JFileChooser.CANCEL_OPTION)
        {
          return null;
        }

        File file = openDialog.getSelectedFile();

        // Each of the three rejections below (missing file, file refused by the filter, directory)
        // asks a No/Yes question; choice 1 reopens the dialog with the same arguments as a nested
        // call, and any other choice returns null.
        if (exists(file) == false)
        {
          int choice = MessageDialog.showQuestionDialog(window, Strings.Get("IO.MissingFileError", file.getName()), MessageDialog.NO_YES_OPTIONS);
          if (choice == 1)
          {
            return (openFileDialog(f, window, filter, title, description));
          }
          return null;
        }
        if (filter != null && filter.accept(file.getParentFile(), file.getName()) == false)
        {
          int choice = MessageDialog.showQuestionDialog(window, Strings.Get("IO.UnsupportedFileErrorQuestion", file.getName()), MessageDialog.NO_YES_OPTIONS);
          if (choice == 1)
          {
            return (openFileDialog(f, window, filter, title, description));
          }
          return null;
        }
        if (file.isDirectory())
        {
          int choice = MessageDialog.showQuestionDialog(window, Strings.Get("IO.UnsupportedFileErrorQuestion", file.getName()), MessageDialog.NO_YES_OPTIONS);
          if (choice == 1)
          {
            return (openFileDialog(f, window, filter, title, description));
          }
          return null;
        }

        // Remember location for future openings
        setDefaultDirectory(title, file.getParentFile());

        return file;

      } finally
      {
        // Runs after the dialog closes whether it returned or threw, so the owner's controls are
        // refreshed once more.
        updateControls(window);
      }
    } finally
    {
      if (fullScreenWindow != null)
      {
        fullScreenWindow.activate(null);
      }
    }
  }

  /**
   * The refresh is posted to the event queue, so the owner is looked up when the runnable runs,
   * and only an ApplicationFrame owner is refreshed.
   */
  private static void updateControls(final Component c)
  {
    MiscAWT.invokeLater(new Runnable()
    {
      public void run()
      {
        Window owner = getFrameOrDialogAncestor(c);
        if (owner instanceof ApplicationFrame)
        {
          ((ApplicationFrame) owner).updateControls();
        }
      }
    });
  }

  /**
   * A Frame or Dialog is returned as it is. Otherwise the nearest window ancestor is found and its
   * owner chain is walked until a Frame or Dialog appears. For example, a panel inside a JWindow
   * owned by a JFrame resolves to that JFrame. With no window at all, the search repeats from the
   * AWT parent or, for a parentless JComponent, from the component under PARENT_PROPERTY. Null is
   * returned when the chain runs out.
   */
  private static Window getFrameOrDialogAncestor(Component comp)
  {
    // A null component, such as a window already resolved to none, has no ancestor.
    if (comp == null)
    {
      return null;
    } else if (comp instanceof Frame)
    {
      return (Frame) comp;
    } else if (comp instanceof Dialog)
    {
      return (Dialog) comp;
    } else
    {
      Window window = SwingUtilities.getWindowAncestor(comp);
      while (window != null && ((window instanceof Frame) || (window instanceof Dialog)) == false)
      {
        window = window.getOwner();
      }

      if (window == null)
      {
        Component parent = comp.getParent();
        if (parent == null && comp instanceof JComponent)
        {
          parent = (Component) ((JComponent) comp).getClientProperty(PARENT_PROPERTY);
        }
        if (parent != null)
        {
          return getFrameOrDialogAncestor(parent);
        }
      }
      return window;
    }
  }

  /**
   * Returns the chosen folder or null, then remembers its parent under the title. On Mac an
   * AbstractIFileChooser is switched to directory-only selection in place of updateUI; elsewhere
   * updateUI refreshes the look first. The remembered directory is applied, then the parent of f
   * overrides it. The selection is cleared whether or not f is given.
   */
  public static File openFolderDialog(File f, Component component, String title)
  {
    if (title == null)
    {
      title = Strings.Get("IO.DefaultFolderChooserDialogTitle");
    }

    IFileChooser openDialog = getStaticFileChooser();
    openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
    if (!ignoreSpecialFolders)
    {
      MiscIO.setSpecialFoldersWritable();
    }

    // Starts as CANCEL_OPTION so that an exception from showOpenDialog, which is only printed,
    // leads to a null result.
    int response = JFileChooser.CANCEL_OPTION;
    try
    {
      if (!OSTricks.usingMac)
      {
        openDialog.updateUI();
      } else if (openDialog instanceof AbstractIFileChooser)
      {
        ((AbstractIFileChooser) openDialog).setDirectorySelectionEnabled(true);
        ((AbstractIFileChooser) openDialog).setFileSelectionEnabled(false);
      }
      openDialog.setDialogTitle(title);
      if (getDefaultDirectory(title) != null)
      {
        System.out.println("Setting current directory to " + getDefaultDirectory(title));
        openDialog.setCurrentDirectory(getDefaultDirectory(title));
      }

      openDialog.rescanCurrentDirectory();
      openDialog.resetChoosableFileFilters();
      openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      if (f != null && f.getParent() != null)
      {
        System.out.println("Setting current directory to " + f.getParent());
        openDialog.setCurrentDirectory(new File(f.getParent()));
      }

      if (f == null)
      {
        openDialog.setSelectedFile(nullfile);
        openDialog.setSelectedFiles(nullfiles);
      } else
      {
        openDialog.setSelectedFile(nullfile);
      }

      try
      {
        Window window = getFrameOrDialogAncestor(component);
        response = openDialog.showOpenDialog(window);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    } finally
    {
      // Writability is restored even if setting up the chooser throws, before any result is
      // examined.
      MiscIO.resetSpecialFolderWritability();
    }

    if (openDialog.getSelectedFile() == null || response == JFileChooser.CANCEL_OPTION)
    {
      return null;
    }

    File file = openDialog.getSelectedFile();

    if (file == null)
    {
      openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      return null;
    }

    // A root folder has no parent, so the folder itself is remembered: choosing the drive root C:\
    // stores C:\ under the title.
    File parent = file.getParentFile();
    if (parent == null)
    {
      parent = file;
    }

    // The chooser is shared, so directory-only mode is reset to files-only before returning, or
    // the next open dialog would select folders.
    openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
    setDefaultDirectory(title, parent);
    return file;
  }

  /**
   * Builds a new JavaFileChooser on the event dispatch thread each time it is called. The
   * one-element array carries the result out of the anonymous Runnable. Any failure is logged,
   * then rethrown as a RuntimeException carrying only the message.
   */
  public static IFileChooser getJavaFileChooser()
  {
    final IFileChooser fileChoosers[] = new IFileChooser[1];

    Runnable r = new Runnable()
    {
      public void run()
      {
        fileChoosers[0] = new JavaFileChooser(FileSystemView.getFileSystemView());
      }
    };

    try
    {
      MiscAWT.runInEventDispatchThread(true, r);
    } catch (Throwable t)
    {
      ErrorManager.println(t);
      throw new RuntimeException(t.getMessage());
    }

    return fileChoosers[0];
  }

  /**
   * Shared chooser reused by the dialog methods; it is dropped and rebuilt once hasHadError
   * reports a failure.
   */
  private static IFileChooser _fileChooser = null;

  /**
   * Order of choice: a reflectively loaded VistaFileChooser on Vista or later unless the
   * ignoreVistaFileChooser preference is set. Otherwise, if forceAWTFileChooser or
   * forceXFileChooser is set, a new chooser of that kind is returned on each call without being
   * cached, and a failed X load is logged once before falling through. Last comes a cached
   * JavaFileChooser.
   */
  protected static IFileChooser getStaticFileChooser()
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      throw new IllegalStateException("getStaticFileChooser: Cannot interact with file chooser off the event dispatch thread.");
    }

    if (_fileChooser != null && _fileChooser.hasHadError())
    {
      System.out.println("MiscIO: Error in filechooser; regenerating.");
      _fileChooser = null;
    }

    if (_fileChooser == null)
    {
      if (OSTricks.usingVistaOrLater && false == PreferenceManager.roaming.getBoolean("ignoreVistaFileChooser", false))
      {
        try
        {
          Class cls = Class.forName("com.t4l.io.VistaFileChooser");
          _fileChooser = (IFileChooser) cls.newInstance();
        } catch (Throwable error)
        {
          ErrorManager.println(error);
        }
      }
      if (_fileChooser == null && PreferenceManager.roaming.getBoolean("forceAWTFileChooser", false) == true)
      {
        return new JavaAWTFileChooser();
      }

      if (_fileChooser == null && PreferenceManager.roaming.getBoolean("forceXFileChooser", false) == true)
      {
        try
        {
          Class cls = Class.forName("com.t4l.io.XFileChooser");
          IFileChooser returnValue = (IFileChooser) cls.newInstance();
          System.out.println("XFileChooser successfully constructed");
          return returnValue;
        } catch (Throwable error)
        {
          ErrorManager.printOnce(error);
        }
      }

      if (_fileChooser == null)
      {
        _fileChooser = getJavaFileChooser();
      }
    }

    return _fileChooser;
  }

  /**
   * Empty-path placeholders passed to setSelectedFile and setSelectedFiles to clear any earlier
   * selection left in the shared chooser.
   */
  private static File nullfile = new File("");
  private static File[] nullfiles = new File[] { nullfile };

  public static File saveFileDialog(File f, Component component, String name, String suffix)
  {
    return saveFileDialog(f, component, Strings.Get("IO.DefaultSaveFileDialogTitle"), name, suffix);
  }

  public static File saveFileDialog(File f, Component component, final String title, final String name, String suffix)
  {
    return saveFileDialog(f, component, title, name, suffix, false);
  }

  public static File saveFolderDialog(File f, Component component, final String title, final String name)
  {
    return saveFileDialog(f, component, title, name, "", true);
  }

  /**
   * Returns the file to write, or null on cancel. Folder mode on Windows 7 or later uses a freshly
   * built Java chooser instead of the shared one. The starting directory is the remembered one for
   * the title or else the documents folder, and the parent of f overrides it. A non-blank name
   * becomes the suggested file in that directory. After the dialog the choice gets the suffix if
   * it lacks it and passes writability, name and separator checks; rejections or replace prompts
   * can reopen the dialog as a nested call.
   */
  public static File saveFileDialog(File f, Component component, final String title, final String name, String suffix, boolean folderDialog)
  {
    int response;
    boolean needsToAsk = true;

    final Window window = getFrameOrDialogAncestor(component);

    IFileChooser saveAs = getStaticFileChooser();
    if (folderDialog && OSTricks.usingWindows7OrLater == true)
    {
      saveAs = getJavaFileChooser();
    }
    
    saveAs.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
    if (!ignoreSpecialFolders)
    {
      MiscIO.setSpecialFoldersWritable();
    }

    try
    {
      saveAs.updateUI();
      if (folderDialog)
      {
        saveAs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      } else
      {
        saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
      }
      saveAs.setDialogTitle(title);
      if (!ignoreSpecialFolders)
      {
        if (getDefaultDirectory(title) != null)
        {
          saveAs.setCurrentDirectory(getDefaultDirectory(title));
        }
        else
        {
          saveAs.setCurrentDirectory(new File(SystemConfiguration.mydocuments));
        }
      }
      saveAs.resetChoosableFileFilters();
      // suffix.toUpperCase requires a non-null suffix; saveFolderDialog passes an empty string for
      // this reason.
      saveAs.setFileFilter(new SuffixFileFilter(suffix.toUpperCase()));

      if (!ignoreSpecialFolders)
      {
        if (f != null && f.getParent() != null)
        {
          try
          {
            saveAs.setCurrentDirectory(new File(f.getParent()));
          } catch (Exception e)
          {
            ErrorManager.println(e);
          }
        }
      }

      if (f == null)
      {
        saveAs.setSelectedFile(nullfile);
        saveAs.setSelectedFiles(nullfiles);
      } else
      {
        saveAs.setSelectedFile(f);
      }

      if (name != null && name.trim().length() > 0)
      {
        // The suggestion is built from the chooser's current directory at this point: a current
        // directory of /home/u/Pictures with name a.png selects /home/u/Pictures/a.png.
        saveAs.setSelectedFile(new File(saveAs.getCurrentDirectory() + File.separator + name));
      }

      saveAs.rescanCurrentDirectory();
      // Disables other windows
      WindowManager.blockAll();
      response = saveAs.showSaveDialog(window);
    }
    finally
    {
      // Re-enables other windows
      MiscIO.resetSpecialFolderWritability();
      WindowManager.unblockAll();
    }

    if (saveAs.getSelectedFile() == null || response == JFileChooser.CANCEL_OPTION)
    {
      return null;
    }

    // directory is the parent of the path as entered, which can differ from dialogDirectory, the
    // folder the chooser was showing, when the user types a path with separators.
    String directory = saveAs.getSelectedFile().getParent();
    File dialogDirectory = saveAs.getCurrentDirectory();

    String path = saveAs.getSelectedFile().getAbsolutePath();

    // needsToAsk is true on every path, so replacing any existing file always goes through a
    // question below.
    needsToAsk = true;

    if (folderDialog)
    {
      saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
    }

    String originalPath = path;

    // The check ignores case: with suffix "png", "photo.PNG" stays as it is and "photo" becomes
    // "photo.png".
    if (suffix != null && suffix.length() > 0)
    {
      if (path.toLowerCase().endsWith(("." + suffix).toLowerCase()) == false)
      {
        needsToAsk = true;
        path = path + "." + suffix;
      }
    }

    File newFile = new File(path);
    // On Windows, a directory that MiscIO.canWrite rejects is still accepted when it equals the
    // desktop, documents, pictures or music path. The recent-documents folder is refused on any
    // platform.
    boolean dirCanWrite = MiscIO.canWrite(newFile);
    if (OSTricks.usingWindows && !dirCanWrite)
    {
      dirCanWrite = (directory != null)
          && (directory.equals(SystemConfiguration.desktop) || directory.equals(SystemConfiguration.mydocuments) || directory.equals(SystemConfiguration.mypictures) || directory
              .equals(SystemConfiguration.mymusic));
    }

    if (directory != null && directory.equals(SystemConfiguration.myrecentdocuments))
    {
      dirCanWrite = false;
    }

    // Flags a name that reaches below the chooser's folder: with dialog folder C:\Docs and entry
    // sub\x.png, the relative part sub\x.png contains a separator and is rejected. A path outside
    // the folder skips this check.
    boolean containsFileSeparators = false;
    String dirPath = dialogDirectory.getAbsolutePath();
    String relativePath = newFile.getAbsolutePath();
    if (relativePath.indexOf(dirPath) == 0)
    {
      relativePath = relativePath.substring(dirPath.length());
      if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar)
      {
        relativePath = relativePath.substring(1);
      }
      if (relativePath.indexOf(File.separator) >= 0)
      {
        containsFileSeparators = true;
      }
    }

    if (dirCanWrite && MiscIO.isValidFileName(newFile) && containsFileSeparators == false)
    {
      // canWrite is true only for an existing file that is writable and not locked according to
      // MiscIO.isFileLocked.
      boolean canWrite = exists(newFile) && newFile.canWrite() && MiscIO.isFileLocked(newFile, true) == false;

      if (exists(newFile) && (needsToAsk || canWrite == false))
      {
        // An existing file that cannot be written gets a Cancel/OK warning; choice 1 reopens the
        // dialog on that file and anything else returns null.
        if (canWrite == false)
        {
          int choice = MessageDialog.showWarningDialog(window, Strings.Get("IO.ReplaceFileErrorMessage", newFile.getName()), MessageDialog.CANCEL_OK_OPTIONS);

          if (choice == 1)
          {
            return saveFileDialog(newFile, window, title, newFile.getName(), suffix, folderDialog);
          } else
          {
            return null;
          }
        }

        String choiceString = Strings.Get("IO.ReplaceFileMessage", newFile.getName());
        if (folderDialog)
        {
          choiceString = Strings.Get("IO.ReplaceFolderMessage", newFile.getName());
        }
        int choice = MessageDialog.showQuestionDialog(window, choiceString, MessageDialog.CANCEL_NO_YES_OPTIONS, Strings.Get("IO.FilenameErrorTitle"));

        // Cancel/No/Yes: zero or less returns null, 1 reopens the dialog on the same file, and any
        // higher value falls through and returns the file to be overwritten.
        if (choice <= 0)
        {
          return null;
        } else if (choice == 1)
        {
          return saveFileDialog(newFile, window, title, newFile.getName(), suffix, folderDialog);
        }
      }

      try
      {
        // Remembering the directory is best effort; any Throwable is swallowed so the chosen file
        // is still returned.
        File parentDir = newFile.getParentFile();
        if (parentDir == null && newFile.isDirectory())
        {
          parentDir = newFile;
        }
        if (parentDir != null)
        {
          setDefaultDirectory(title, parentDir);
        }
      } catch (Throwable t)
      {
      }

      return newFile;
    } else
    {
      String choiceString;

      // Message order: separator in the name, then no parent directory, then an unwritable
      // directory, else an invalid file name.
      if (containsFileSeparators)
      {
        choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", relativePath);
      }
      else if (directory == null)
      {
        choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", originalPath);
      } else
      {
        if (dirCanWrite == false)
        {
          choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
        } else
        {
          choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
        }
      }

      int choice = MessageDialog.showWarningDialog(window, choiceString, MessageDialog.CANCEL_OK_OPTIONS);

      // Only for this Mac OS value, waits 100 ms before reopening or returning, and yields instead
      // if the sleep fails.
      if (OSTricks.usingMac && OSTricks.getOS() == 3)
      {
        try
        {
          Thread.sleep(100);
        } catch (Exception e)
        {
          Thread.yield();
        }
      }

      if (choice == 1)
      {
        // Reopens with the original f and name, not the rejected path, so the rejected entry is
        // not suggested again.
        return saveFileDialog(f, window, title, name, suffix, folderDialog);
      } else
      {
        return null;
      }
    }
  }

  /**
   * Checks if the specified file exists
   */
  public static boolean exists(File f)
  {
    if (f.exists())
    {
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Applies the same writability, name and separator checks as saveFileDialog to a name in a given
   * directory, with no chooser, and reports the outcome as a JOptionPane code. YES_OPTION means
   * write the file, NO_OPTION means pick another name, CANCEL_OPTION means stop. A file that does
   * not exist returns YES_OPTION without asking. Here the Windows fallback list also accepts the
   * recent-documents path.
   */
  public static int shouldWriteNewFile(Component component, File parentDirectory, String name, boolean folder)
  {
    // The separator check below rejects a name such as a/b.txt, whose path relative to
    // parentDirectory contains a separator.
    File newFile = new File(parentDirectory, name);
    boolean dirCanWrite = MiscIO.canWrite(newFile);
    Window window = getFrameOrDialogAncestor(component);

    String directory = parentDirectory.getAbsolutePath();

    if (OSTricks.usingWindows && !dirCanWrite)
    {
      dirCanWrite = (directory.equals(SystemConfiguration.desktop)
          || directory.equals(SystemConfiguration.mydocuments)
          || directory.equals(SystemConfiguration.myrecentdocuments)
          || directory.equals(SystemConfiguration.mypictures)
          || directory.equals(SystemConfiguration.mymusic));
    }

    boolean containsFileSeparators = false;
    String dirPath = parentDirectory.getAbsolutePath();
    String relativePath = newFile.getAbsolutePath();

    if (relativePath.indexOf(dirPath) == 0)
    {
      relativePath = relativePath.substring(dirPath.length());

      if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar)
      {
        relativePath = relativePath.substring(1);
      }

      if (relativePath.indexOf(File.separator) >= 0)
      {
        containsFileSeparators = true;
      }
    }

    if (dirCanWrite && MiscIO.isValidFileName(newFile) && containsFileSeparators == false)
    {
      if (exists(newFile))
      {
        boolean canWrite = exists(newFile) && newFile.canWrite() && MiscIO.isFileLocked(newFile, true) == false;
        
        // An existing file that cannot be written gets a Cancel/OK warning; choice 1 maps to
        // NO_OPTION and anything else to CANCEL_OPTION.
        if (canWrite == false)
        {
          int choice = MessageDialog.showWarningDialog(window, Strings.Get("IO.ReplaceFileErrorMessage", newFile.getName()), MessageDialog.CANCEL_OK_OPTIONS);

          if (choice == 1)
          {
            return JOptionPane.NO_OPTION;
          } else
          {
            return JOptionPane.CANCEL_OPTION;
          }
        }

        String choiceString = Strings.Get("IO.ReplaceFileMessage", newFile.getName());
        
        if (folder)
        {
          choiceString = Strings.Get("IO.ReplaceFolderMessage", newFile.getName());
        }
        
        int choice = JOptionPane.showConfirmDialog(window, choiceString, Strings.Get("IO.FilenameErrorTitle"), JOptionPane.YES_NO_CANCEL_OPTION);

        // A closed confirm dialog returns a value that is neither NO nor YES, so it maps to
        // CANCEL_OPTION.
        if (choice == JOptionPane.NO_OPTION)
        {
          return JOptionPane.NO_OPTION;
        } 
        else if (choice == JOptionPane.YES_OPTION)
        {
          return JOptionPane.YES_OPTION;
        }
        else
        {
          return JOptionPane.CANCEL_OPTION;
        }
      }
      return JOptionPane.YES_OPTION;
    } 
    else
    {
      String choiceString;

      if (containsFileSeparators)
      {
        choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", relativePath);
      }
      else
      {
        if (dirCanWrite == false)
        {
          choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
        }
        else
        {
          choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
        }
      }

      int choice = MessageDialog.showWarningDialog(window, choiceString, MessageDialog.CANCEL_OK_OPTIONS);

      if (OSTricks.usingMac && OSTricks.getOS() == 3)
      {
        try
        {
          Thread.sleep(100);
        } 
        catch (Exception e)
        {
          Thread.yield();
        }
      }

      // Confirming the rejection warning asks the caller for a new name through NO_OPTION;
      // anything else cancels.
      if (choice == 1)
      {
        return JOptionPane.NO_OPTION;
      } 
      else
      {
        return JOptionPane.CANCEL_OPTION;
      }
    }
  }
  
  /**
   * Opens an unfiltered dialog titled with the locate message. Because the title is the directory
   * key, each distinct file name being located keeps its own remembered directory.
   */
  public static File letUserLocateFile(Component component, String fileName)
  {
    final Window window = getFrameOrDialogAncestor(component);
    return openFileDialog(null, window, null, Strings.Get("IO.UseLocateFileMessage", fileName));
  }

  /**
   * Private so the class is used only through its static methods.
   */
  private MiscFileDialog()
  {
  }
  
  /**
   * Must run on the event dispatch thread, since getStaticFileChooser throws elsewhere, and it may
   * build the shared chooser if none exists yet. The cached AWT dialog is updated only if one was
   * created.
   */
  public static void updateLocale(Locale l)
  {
    Strings.getDefaultStrings().setLocale(l);

    if(getStaticFileChooser() != null)
    {
      getStaticFileChooser().setLocale(l);
    }

    if(defaultDialog != null)
    {
      defaultDialog.setLocale(l);
    }
  }
}
