import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the three images whose URLs it is given, side by side.
 */
class FrontPage extends JPanel {

    FrontPage(String image1, String image2, String image3) {
        String[] images = {image1, image2, image3};
        for (int i = 0; i < images.length; i++) {
            try {
                add(new JLabel(new ImageIcon(new URL(images[i]))));
            } catch (MalformedURLException e) {
                System.out.println("@@ Bad image URL: " + images[i]);
            }
        }
    }
}
