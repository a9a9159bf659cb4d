/*
 * Draws one channel's chat history as a list of ChatDialog entries, each with the user name at the
 * left and word-wrapped text indented beside it, scrolled vertically by translateY. Appends,
 * deletions and clears change the shared chatDialogs vector under the canvas lock, ask the owning
 * ChatBoard to recompute the scrollbar range, and repaint; appends also copy the text into the
 * board's plain text area. Painting goes through an off-screen image and records each dialog's
 * upper and lower y, which mouse handling uses to select or highlight the dialog under the pointer
 * when selection is enabled.
 */
package jdc.Chat.client;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextArea;
import java.util.StringTokenizer;
import java.util.Vector;

class ChatCanvas extends Canvas {
  /**
   * X position where message words start, leaving the left margin for the user name.
   */
  static final int DIALOG_HORIZ_OFFSET = 72;
  static final int STARTING_X_COORD = 2;

  // This arbitrary TRANSLATE_FUDGE value is used to nudge the text down a
  // little below the top edge of the canvas.

  static final int TRANSLATE_FUDGE = 5;

  // @@ Maybe hide chatDialogs (and translateY) in get / put functions

  Vector chatDialogs;
  /**
   * Vertical scroll offset in pixels, subtracted from every drawn y; ChatBoard keeps it in step
   * with its scrollbar.
   */
  int translateY;

  private TextArea _text;
  private int maxNumChatDialogs;
  /**
   * Running pen position shared by paint and renderChatDialog; paint resets yCoord, and each
   * render advances it past the dialog it draws.
   */
  private int xCoord, yCoord;		// @@ HACK
  private Dimension prefSize;
  private ChatBoard chatBoard;
  private boolean selectable = false;
  private Frame topFrame;
  private Image offScrImage;
  private Graphics offScrGC;

  ChatCanvas(ChatBoard chatBoard, int maxNumChatDialogs, Dimension prefSize,
							TextArea textArea) {
    setBackground(Color.white);
    _text = textArea;
    setFont(new Font("Dialog", Font.PLAIN, 12));
    this.prefSize = prefSize;
    this.chatBoard = chatBoard;
    this.maxNumChatDialogs = maxNumChatDialogs;
    // A positive limit caps the history; zero or less lets the vector grow without bound.
    if (maxNumChatDialogs > 0)
      chatDialogs = new Vector(maxNumChatDialogs);
    else
      chatDialogs = new Vector();
  }

  public Dimension minimumSize() {
    return new Dimension(10, 10);
  }

  public Dimension preferredSize() {
    return prefSize;
  }

  // This is a synchronized method.

  synchronized void appendDialog(String userName, String text, int idNumber, Color textColor, int textSize) {
    boolean scrollAtBottom = false;
    ChatDialog cd = new ChatDialog(userName, text, idNumber, this, textColor, textSize);
    // When the history is full, the oldest dialog is dropped before the new one is added; with a
    // limit of 50, the 51st append removes the first.
    if (maxNumChatDialogs > 0 && chatDialogs.size() == maxNumChatDialogs)
      chatDialogs.removeElementAt(0);
    // The bottom check is made before resizeVert changes the range, and the jump to the maximum
    // below happens only when it held.
    if (chatBoard.vertScroll.getValue() ==
					 chatBoard.vertScroll.getMaximum())
      scrollAtBottom = true;
    chatDialogs.addElement(cd);
    chatBoard.resizeVert();
    if (scrollAtBottom) {
      chatBoard.vertScroll.setValue(chatBoard.vertScroll.getMaximum());
      translateY = chatBoard.vertScroll.getMaximum();
    }

    _text.appendText(userName + "\n");
    // Backspace characters separate lines within a message; each becomes its own line in the text
    // area, with a blank line after the whole message.
    StringTokenizer st = new StringTokenizer(text, "\b");
    while(st.hasMoreTokens()) {
      _text.appendText(st.nextToken() + "\n");
    }
    _text.appendText("\n");
    // Putting the caret at the end makes the text area scroll to the newest text.
    _text.select(_text.getText().length(), _text.getText().length());

    repaint();
  }

  // This is a synchronized method.

  synchronized void deleteDialog(int idNumber) {
    ChatDialog cd = null;		// @@ hack
    // Only the first dialog with this id is taken; afterwards the view is reset to the scrollbar's
    // maximum.
    for (int i = 0; i < chatDialogs.size(); i++) {
      ChatDialog candidate = (ChatDialog) chatDialogs.elementAt(i);
      if (candidate.idNumber == idNumber) {
        cd = candidate;
        break;
      }
    }
    chatDialogs.removeElement(cd);
    chatBoard.resizeVert();
    chatBoard.vertScroll.setValue(chatBoard.vertScroll.getMaximum());
    translateY = chatBoard.vertScroll.getValue();
    repaint();
  }

  // This is a synchronized method.

  synchronized int getSelectedId() {
    for (int i = 0; i < chatDialogs.size(); i++) {
      ChatDialog cd = (ChatDialog) chatDialogs.elementAt(i);
      if (cd.selected) {
        return cd.idNumber;
      }
    }
    return -1;				// -1 implies nothing selected
  }

  // This is a synchronized method.

  synchronized void clear() {
    chatDialogs.removeAllElements();
    chatBoard.resizeVert();
    chatBoard.vertScroll.setValue(chatBoard.vertScroll.getMaximum());
    translateY = chatBoard.vertScroll.getMaximum();
    repaint();
  }

  void setSelectable(boolean b) {
    selectable = b;
  }

  //
  // Event handling for the canvas is done in the canvas itself.
  //

  public synchronized boolean handleEvent(Event evt) {
    boolean found = false;
    ChatDialog cd = null;

    // When selection is off, every event is swallowed, including mouse moves, so the cursor is
    // never changed.
    if (!selectable)
      return true;

    // The enclosing Frame is found once and cached, because the cursor is set on the Frame.
    if (topFrame == null) {
      Container c = getParent();
      while (!(c instanceof Frame))
	c = c.getParent();
      topFrame = (Frame) c;
    }

    switch (evt.id) {
    case Event.MOUSE_DOWN:
      for (int j = 0; j < chatDialogs.size(); j++) {
        cd = (ChatDialog) chatDialogs.elementAt(j);
        // Hit testing uses only y against the uly and lry recorded by the last paint, so a click
        // in the gap between dialogs matches none.
        if ((evt.y >= cd.uly) && (evt.y <= cd.lry)) {
          found = true;
          break;
        }
      }
      // Every selection is cleared first, so at most one dialog is selected at a time.
      for (int i = 0; i < chatDialogs.size(); i++) {
        if (((ChatDialog) chatDialogs.elementAt(i)).selected)
          ((ChatDialog) chatDialogs.elementAt(i)).selected = false;
      }
      if (found) {
        cd.selected = true;
        repaint();
      }
      break;
    case Event.MOUSE_MOVE:
      for (int j = 0; j < chatDialogs.size(); j++) {
        cd = (ChatDialog) chatDialogs.elementAt(j);
        if ((evt.y >= cd.uly) && (evt.y <= cd.lry)) {
          found = true;
          break;
        }
      }
      if (found)
        topFrame.setCursor(Frame.HAND_CURSOR);
      else
        topFrame.setCursor(Frame.DEFAULT_CURSOR);
      break;
    case Event.MOUSE_EXIT:
      topFrame.setCursor(Frame.DEFAULT_CURSOR);
      break;
    default:
    }
    return true;
  }

  //
  // Write chat dialogs onto the canvas.
  //

  public void update(Graphics g) {
    paint(g);
  }
  
  public void paint(Graphics g) {
    FontMetrics fm = g.getFontMetrics();
    int wrapWidth = size().width;
    int lineHeight = fm.getHeight();

    // The off-screen buffer is rebuilt only when it is missing or the canvas size has changed.
    if (offScrImage == null ||
	offScrImage.getWidth(this)  != size().width  ||
	offScrImage.getHeight(this) != size().height   )
    {
      offScrImage = createImage(size().width, size().height);
      offScrGC = offScrImage.getGraphics();
    }
    // Clear the off screen image before drawing the chat dialogs onto it.

    offScrGC.clearRect(0, 0, size().width, size().height);

    // yCoord starts one line down, at the first baseline; after each dialog one extra line height
    // leaves a blank gap before the next.
    yCoord = lineHeight;
    synchronized (this) {
      for (int x = 0; x < chatDialogs.size(); x++) {
        ChatDialog cd = (ChatDialog) chatDialogs.elementAt(x);
        renderChatDialog(offScrGC, fm, wrapWidth, lineHeight, cd, false);
        yCoord += lineHeight;
      }
    }
    g.drawImage(offScrImage, 0, 0, this);
  }

  //
  // Render a single chat dialog ...
  //

  void renderChatDialog(Graphics g, FontMetrics fm, int wrapWidth, int lineHeight, ChatDialog cd, boolean outlined){
    int tempY = yCoord;

    // The upper edge of the dialog lies one line above its first baseline.

    cd.uly = yCoord - translateY - TRANSLATE_FUDGE - lineHeight;

    if (cd.selected && outlined) {
      g.setColor(Color.cyan);
      // lry here is the value just set by the unoutlined pass that called this one, so the box
      // covers the dialog's full height.
      g.fill3DRect(0, cd.uly, wrapWidth, cd.lry - cd.uly, true);
    }

    g.setColor(cd.color);
    g.setFont(cd.font);
    // Text whose baseline would be at or above the top edge after scrolling is skipped; text below
    // the canvas is still drawn and clipped.
    if (yCoord > translateY + TRANSLATE_FUDGE)
      g.drawString(cd.userName, STARTING_X_COORD, yCoord - translateY - TRANSLATE_FUDGE);
    for (int i = 0; i < cd.lineArr.size(); i++) {
      Line ln = (Line) cd.lineArr.elementAt(i);
      xCoord = DIALOG_HORIZ_OFFSET;
      for (int j = 0; j < ln.wordsVec.size(); j++) {
        // Wrapping is per word: a word that would cross the right edge starts a new line at the
        // indent. With width 300 and x at 250, a 60-pixel word moves down.
        if (xCoord + ln.wordLengthsArr[j] > wrapWidth) {
          xCoord = DIALOG_HORIZ_OFFSET;
          yCoord = yCoord + lineHeight;
        }
        if (yCoord > translateY + TRANSLATE_FUDGE)
          g.drawString((String) ln.wordsVec.elementAt(j), xCoord, yCoord - translateY - TRANSLATE_FUDGE);
        xCoord = xCoord + ln.wordLengthsArr[j];
      }
      // No line height is added after the last line, so yCoord ends on the dialog's last baseline
      // and paint adds the gap.
      if (i != cd.lineArr.size() - 1)
        yCoord = yCoord + lineHeight;
    }
    cd.lry = yCoord - translateY - TRANSLATE_FUDGE;

    // A selected dialog is drawn again on top of its highlight.
    if (cd.selected && !outlined) {
      // Resetting yCoord to the dialog's start lets the outlined pass draw over the same rows,
      // filling the cyan box first and then the text on top of it.
      yCoord = tempY;
      renderChatDialog(g, fm, wrapWidth, lineHeight, cd, true);
    }
  }
}
