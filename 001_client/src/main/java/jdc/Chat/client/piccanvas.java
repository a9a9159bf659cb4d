/*
 * Draws one image at the origin, passing itself as observer so it repaints while loading, and asks
 * for a fixed 150x150 size.
 */
package jdc.Chat.client;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

class piccanvas extends Canvas{

  Image pic;

  piccanvas(Image pic){
    this.pic=pic;
  }

  public void paint(Graphics g){
    g.drawImage(pic, 0,0, this);
  }

  public Dimension minimumSize(){
    return new Dimension(150,150);
  }
  public Dimension preferredSize(){
    return minimumSize();
  }

}
