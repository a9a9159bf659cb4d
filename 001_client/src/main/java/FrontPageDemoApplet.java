/*
 * Fills the applet's content pane with a FrontPage given three image URLs resolved against the
 * code base.
 */
import javax.swing.JApplet;

public class FrontPageDemoApplet extends JApplet {
    public void init() {
        getContentPane().add(new FrontPage(getCodeBase()+"hibiscus.jpg",
                                           getCodeBase()+"jai-icon.gif",
                                           getCodeBase()+"flash.gif"));
    }
}
