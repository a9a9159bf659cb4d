/*
 * Stand-in for the applet viewer that hosts the applets: it does the host's part and no more.
 * It makes a Frame, creates the applet class named on its command line, hands it an AppletStub
 * and AppletContext (the code base URL it is given, <param> values given as name=value
 * arguments, getImage through the Toolkit), adds it to the Frame, calls init() and start() and
 * shows the Frame.
 *
 * Usage: AppletViewer <code base URL> <applet class> [name=value ...]
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletViewer extends Frame implements AppletStub, AppletContext {

  private URL codeBase;
  private Hashtable params = new Hashtable();
  private Applet applet;

  public static void main(String[] args) throws Exception {
    String[] params = new String[args.length - 2];
    System.arraycopy(args, 2, params, 0, params.length);
    start(args[0], args[1], params);
  }

  /**
   * Starts the applet class in a new viewer window and returns it.
   */
  public static Applet start(String codeBase, String appletClass, String[] params)
    throws Exception
  {
    AppletViewer viewer = new AppletViewer(appletClass, new URL(codeBase), params);
    viewer.applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
    viewer.applet.setStub(viewer);
    viewer.setLayout(new BorderLayout());
    viewer.add("Center", viewer.applet);
    viewer.applet.init();
    viewer.applet.start();
    viewer.pack();
    viewer.show();
    return viewer.applet;
  }

  AppletViewer(String title, URL codeBase, String[] params) {
    super(title);
    this.codeBase = codeBase;
    for (int i = 0; i < params.length; i++) {
      int eq = params[i].indexOf('=');
      this.params.put(params[i].substring(0, eq), params[i].substring(eq + 1));
    }
  }

  public boolean handleEvent(Event e) {
    if (e.id == Event.WINDOW_DESTROY) {
      applet.stop();
      applet.destroy();
      System.exit(0);
    }
    return super.handleEvent(e);
  }

  // AppletStub

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return codeBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return (String) params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext

  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration getApplets() { return null; }
  public void showDocument(URL url) {}
  public void showDocument(URL url, String target) {}
  public void showStatus(String status) { System.out.println("@@ " + status); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator getStreamKeys() { return null; }
}
