/*
 * Starts the Frames application and prepares its environment before the main window exists. The
 * static initializer registers the name, the short code "FR" and the version, then opens the
 * preferences. main then runs a fixed sequence: debugging, the session, a single-JVM check that
 * exits when another JVM takes over, look and feel, talking tooltips, the splash screen,
 * requirement checks, global flags and the media, IO, audio and spellcheck subsystems. Only after
 * that does it construct Frames, which waits for the registration check and then initializes the
 * window supplied by makeFrame. Finally the splash screen is disposed on the event thread, and a
 * background thread presents the startup dialogs over the first ApplicationFrame.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SVGImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.TalkingTooltipsOption;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.util.GroupPolicy;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.PixieTextRules;
import com.t4l.visual.text.TextRules;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class Frames
extends Application {

  private final static String APPLICATION_NAME = "Frames";
  /**
   * Passed to both setApplication and SessionManager.initialize, so the two see the same version.
   */
  private final static float APPLICATION_VERSION = 5.03f;

  /**
   * These three size keys are public and non-final, and are assigned in the static initializer
   * rather than at declaration.
   */
  public static String CUSTOM_FRAME_SIZE;
  public static String LARGEST_IMAGE_SIZE;
  public static String FIRST_IMAGE_SIZE;
  public final static String TRANSITION_PROPERTY = "transition";

  static SplashScreen splash;

  /**
   * Holds the result of checkScreenRequirements against a 1024x768 minimum, set once in main.
   */
  public static boolean screenSizeWrong;

  static {
    // Query the desktop font hints before anything else touches AWT
    Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

    // Registration comes before PreferenceManager.initialize, keeping the order the static block
    // needs.
    setApplication(APPLICATION_NAME, "FR", APPLICATION_VERSION);
    PreferenceManager.initialize("Frames 5 Prefs.pref", "sysclock.cfg");

    CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
    LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
    FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";
  }

  /**
   * Reserves 550x300 pixels plus the screen insets and a further 20 pixels each way, then fits the
   * largest 4:3 box in what remains, rounding to the nearest pixel. For a 1024x768 screen with no
   * insets, 454x448 remains; the width ratio is 113.5 and the height ratio is 149.33, so 113.5 is
   * used and the result is 454x341.
   */
  protected static Dimension getPlaybackImageSize() {
    Toolkit t = Toolkit.getDefaultToolkit();
    Dimension d = t.getScreenSize();
    d.width -= 550;
    d.height -= 300;
// Get any screen insets
    Insets i = OSTricks.getScreenInsets();
    d.width -= (i.left + i.right);
    d.height -= (i.top + i.bottom);
    d.width -= 20;
    d.height -= 20;
// create 4x3 image for currently selected screen
    float widthRatio = ((float) d.width) / 4f;
    float heightRatio = ((float) d.height) / 3f;
    float ratio = widthRatio;
    if (heightRatio < widthRatio) {
      ratio = heightRatio;
    }
    d = new Dimension((int) (ratio * 4f + .5f),
        (int) (ratio * 3f + .5f));
    return (d);
  }

  /**
   * Polls checkedRegistration every 50 ms. Any exception, including an interrupt, ends the wait
   * early, and initialize still runs. The registration check itself is started in main before this
   * constructor is called.
   */
  public Frames(String[] s) {
    try {
      while (!checkedRegistration()) {
        Thread.sleep(50);
      }
    }
    catch (Exception e) {
    }

    initialize(s, true);
  }

  public Frames(File[] f) {
    this(createStringArguments(f));
  }

  protected void makeFrame() {
    frame = new FRWindow(null, null);
  }

  public static Application getInstance() {
    return (runtimeInstance);
  }

  public static void main(String[] args) {
    // Set up debugging from the command line arguments
    initializeDebugger(args);

    // A long ping interval is used during startup; it is lowered to 2000 ms once the window has
    // been built.
    ThreadSafetyMonitor.setStaticEDTPingInterval(20000);

    SessionManager.initialize("Frames", APPLICATION_VERSION, true);

    // Consolidate into one JVM if possible
    if (!JVMConsolidator.initialize(Frames.class, args)) {
      System.out.println("Deferred to an existing JVM.  Shutting down...");
      System.exit(0);
      return;
    }

    FileManager.initialize("Frames");

    setLookAndFeel();
    setTalkInterface();

    lightPanel = LIGHT_BLUE;
    inspectorBackground = null;
    inspectorLabelBackground = new Color(0xb0c7e6);
    workspaceBackground = new Color(0x9ab8de);

    // Get window icon
    if (!OSTricks.usingMac) {
      Image appIcon = Tech4Learning.getImage("frames/resources/appicon.png");
      Tech4Learning.frameIconImage = appIcon;
    }

    checkProfiler();
    checkRegistration(FRRegistrar.global);

    SPLASH_SCREEN_TEXT_COLOR = Color.white;

    Image simage = Utilities.loadImage(Frames.class.getResource(
            "resources/" + Strings.Get("APPLICATION_SPLASH_IMAGE")));
    splash = SplashScreen.
            createAndShowSplashScreen(Utilities.makeBufferedImage(simage));

    // The playback size is computed once, from the screen at startup.
    VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();
    SVGImageToolkit.RASTERIZE_OK = true;

// Check OS and make sure screen is 1024x768 or larger
    checkOSRequirements(1.4f, 3, 9, "Frames");
    checkCPURequirements(new int[]{256, 800}, new int[]{256, 700},
            "Frames", false);

    // The result of the screen check is kept in screenSizeWrong for later use.
    screenSizeWrong = checkScreenRequirements(null,
            new Dimension(1024, 768), "Frames", false, true, true);
    AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
    VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
    VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;

    FileManager.WARN_FOR_LOW_DISK_SPACE = true;

    SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IMAGE"));
    ImageUtilities.initialize(true);
    VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;

    OpenDocumentManager.addDocumentOpener(FRRegistrar.global, Frames.class);
    SplashScreen.
            setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IO"));
    MovieUtilities.initialize();
    MiscIO.initialize();
    SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_AUDIO"));
    AudioUtilities.initialize();
    AudioUtilities.SUPPORT_STREAMS_ONLY = true;
    SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_TTS"));
    MemoryMonitor.initialize();
    CoolShapes.initialize();

    // Allow increasing max image size but not decreasing it
    Dimension maxProjectSize = MoviePreference.
            getDefaultDimension(MoviePreference.DocumentSize.WIDESCREEN);
    int maxImageWidth = Math.
            max(PreferenceManager.roaming.getInt("frames.maxImageWidth", -1),
                maxProjectSize.width);
    int maxImageHeight = Math.
            max(PreferenceManager.roaming.getInt("frames.maxImageHeight", -1),
                maxProjectSize.height);
    int max = Math.max(maxImageWidth, maxImageHeight);
    ImageUtilities.maximumSize = new Dimension(max, max);

    // Each library is initialized only when its preference is on (default true) and the library
    // reports itself available.
    if (PreferenceManager.roaming.getBoolean("library.iphoto", true) &&
            IPhotoUtilities.isIPhotoAvailable()) {
      SplashScreen.setDisplayText(Strings.
              Get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
      IPhotoUtilities.initialize();
    }

    if (PreferenceManager.roaming.getBoolean("library.itunes", true) &&
            ITunesUtilities.isITunesAvailable()) {
      SplashScreen.setDisplayText(Strings.
              Get("APPLICATION_SPLASHMESSAGE_ITUNES"));
      ITunesUtilities.initialize();
    }

    TextRules.setDefault(new PixieTextRules());

    SplashScreen.setDisplayText(Strings.
            Get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
    SpellCheck.initialize();

    GroupPolicy.profile();

    if (PreferenceManager.roaming.getBoolean("profileEnvironment", false)) {
      profileEnvironment();
    }

    SplashScreen.setDisplayText("");
    SplashScreen.setDisplayText(Strings.
            Get("APPLICATION_SPLASHMESSAGE_MAIN"));
    // This call blocks until the registration check completes, then builds and initializes the
    // application window.
    new Frames(args);
    SplashScreen.setDisplayText("");
    SplashScreen.setDisplayText(Strings.
            Get("APPLICATION_SPLASHMESSAGE_FINSIHED"));

    ThreadSafetyMonitor.setStaticEDTPingInterval(2000);

// Get rid of the splash screen
    MiscAWT.invokeLater(new Runnable() {

      public void run() {
        splash.dispose();
      }
    });

// Background thread for dialogs
    Thread dialogThread = new Thread("Present Dialogs") {

      public void run() {
        while (true) {
          Frame f = WindowManager.getForemostFrame();
          if (f instanceof ApplicationFrame) {
            ApplicationFrame appFrame = (ApplicationFrame) f;
            MiscAWT.invokeLater(new Runnable() {

              public void run() {
                MiscFileDialog.showMissingFilesDialog(appFrame, "Frames",
                        new String[]{"Photos", "Clip Art"});

                // The QuickTime check is skipped on Linux.
                if (!OSTricks.usingLinux) {
                  String msg = Strings.Get("Frames.NO_QUICKTIME");
                  Application.checkQTJava(appFrame, msg);
                }

              }
            });
            return;
          }

          try {
            Thread.sleep(50);
          }
          catch (Exception e) {
            // When the sleep is interrupted, the thread yields and keeps polling instead of
            // exiting.
            Thread.yield();
          }
        }
      }
    };
    dialogThread.start();
  }

  /**
   * Applies the talking-tooltips preference at startup, then follows later changes to it. Turning
   * it on starts the default TalkingInterface in tooltip-only mode and adds it as an AWT
   * mouse-motion listener; turning it off stops the interface and removes the listener.
   */
  private static void setTalkInterface() {
    boolean talk = PreferenceManager.roaming.
            getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false);
    if (talk) {
      TalkingInterface.getDefaultInterface().setSpeakTooltipsOnly(true);
      TalkingInterface.getDefaultInterface().setRunning(true);
      Toolkit.getDefaultToolkit().addAWTEventListener(
              TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        // Other preference changes are ignored, so only this key toggles speech.
        if (TalkingTooltipsOption.TI_PREFERENCE_KEY.equals(evt.getPropertyName())) {
          boolean talk = PreferenceManager.roaming.
                  getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false);
          if (talk) {
            TalkingInterface.getDefaultInterface().setSpeakTooltipsOnly(true);
            TalkingInterface.getDefaultInterface().setRunning(true);
            Toolkit.getDefaultToolkit().addAWTEventListener(
                    TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
          }
          else {
            TalkingInterface.getDefaultInterface().setRunning(false);
            Toolkit.getDefaultToolkit().
                    removeAWTEventListener(TalkingInterface.getDefaultInterface());
          }
        }
      }
    });
  }
}
