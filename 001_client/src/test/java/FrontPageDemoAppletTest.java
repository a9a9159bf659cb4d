/*
 * Starts FrontPageDemoApplet through AppletViewer, with its code base set to the directory that
 * holds its class file. It then checks that the first component of the content pane is a FrontPage
 * with three labels whose icons finished loading, have a width and are on screen. The applet's
 * frame is disposed even when an assertion fails.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import org.junit.Test;

import appletviewer.AppletViewer;

public class FrontPageDemoAppletTest {

    @Test
    public void showsItsThreeImages() throws Exception {
        URL codeBase = new URL(FrontPageDemoApplet.class.getResource("FrontPageDemoApplet.class"), ".");
        Applet applet = AppletViewer.start(codeBase.toString(), "FrontPageDemoApplet", new String[0]);
        try {
            FrontPage page = (FrontPage) ((JApplet) applet).getContentPane().getComponent(0);
            Component[] labels = page.getComponents();
            assertEquals(3, labels.length);
            for (int i = 0; i < labels.length; i++) {
                ImageIcon icon = (ImageIcon) ((JLabel) labels[i]).getIcon();
                // COMPLETE means the ImageIcon load finished without error.
                assertEquals(MediaTracker.COMPLETE, icon.getImageLoadStatus());
                assertTrue(icon.getIconWidth() > 0 && labels[i].isShowing());
            }
        } finally {
            ((Frame) applet.getParent()).dispose();
        }
    }
}
