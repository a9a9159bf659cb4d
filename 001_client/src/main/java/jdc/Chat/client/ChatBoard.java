/*
 * Builds the per-channel display: a card panel holding a read-only text area and a ChatCanvas with
 * a vertical scrollbar, plus a button that flips between the two cards. The first paint advances
 * the card once, so the canvas card ends up showing. Every paint then recomputes each dialog's
 * wrapped line count, and resizeVert derives the scrollbar range from the total lines times the
 * font height. Scrollbar events move the canvas's translateY directly, and the dialog methods
 * simply forward to the canvas.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;

//
// ChatBoard is the composite (text area plus canvas) object which is displayed
// for each chat channel.
//

class ChatBoard extends Panel {
  /**
   * Pixels scrolled per arrow click on the scrollbar.
   */
  static final int ARROW_DELTA = 15;

  Scrollbar vertScroll;
  private ChatCanvas chatCanvas;
  private TextArea _textArea;
  private CardLayout _card;
  private Panel _cardPanel;
  private Button _toggle;
  private boolean _formatted;
  /**
   * Cleared by the first paint once it has switched from the text card to the canvas card.
   */
  private boolean _first = true;

  ChatBoard(int maxNumChatDialogs, Dimension prefSize) {
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(gb);

    _card = new CardLayout();
    _cardPanel = new Panel();

    _cardPanel.setLayout(_card);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    // The card panel spans all three grid columns and takes all extra space; the toggle button
    // sits alone in the third column of the row below.
    c.gridwidth = 3;
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 0;
    gb.setConstraints(_cardPanel, c);
    add(_cardPanel);

    _toggle = new Button("Show UnFormatted");
    _formatted = true;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridx = 2;
    c.gridy = 1;
    gb.setConstraints(_toggle, c);
    add(_toggle);

    Panel p1 = new Panel();
    _cardPanel.add("Text", p1);
    Panel p2 = new Panel();
    _cardPanel.add("Canvas", p2);

    p1.setLayout(new BorderLayout());
    _textArea = new TextArea(10,40);
    _textArea.setEditable(false);
    p1.add("Center", _textArea);

    p2.setLayout(new BorderLayout());
    // The canvas writes each appended dialog into this text area as well, so flipping cards shows
    // the same history.
    chatCanvas = new ChatCanvas(this, maxNumChatDialogs, prefSize, _textArea);
    vertScroll = new Scrollbar(Scrollbar.VERTICAL);

    p2.add("Center", chatCanvas);
    p2.add("East", vertScroll);
  }

  public void paint(Graphics g) {
    if (_first) {
	_card.next(_cardPanel);
	_first = false;
    }
    // Locking on the canvas matches its synchronized methods, so dialogs cannot be added or
    // removed while the line counts are being computed.
    synchronized(chatCanvas) {
      for (int i = 0; i < chatCanvas.chatDialogs.size(); i++) {
        ChatDialog cd = (ChatDialog) chatCanvas.chatDialogs.elementAt(i);
        cd.computeNumLines(chatCanvas);
      }
    }
    resizeVert();
  }

  void clear() {
    chatCanvas.clear();
  }

  void appendChatDialog(String userName, String text, Color textColor, int textSize) {
    // Here -1 is passed as the id, the same value getSelectedId returns when nothing is selected.
    chatCanvas.appendDialog(userName, text, -1, textColor, textSize);
  }

  void appendChatDialog(String userName, String text, int idNumber, Color textColor, int textSize) {
    chatCanvas.appendDialog(userName, text, idNumber, textColor, textSize);
  }

  void deleteChatDialog(int idNumber) {
    chatCanvas.deleteDialog(idNumber);
  }

  int getSelectedId() {
    return chatCanvas.getSelectedId();
  }

  void setSelectable(boolean toggle) {
    chatCanvas.setSelectable(toggle);
  }

  public boolean action(Event e, Object arg) {
    boolean stat = false;
    if (e.target == _toggle)  {
      // With exactly two cards, next always swaps to the other one.
      _card.next(_cardPanel);
      if (_formatted) {
        _toggle.setLabel("Show Formatted");
        _formatted = false;
      } else {
        _toggle.setLabel("Show Unformatted");
        _formatted = true;
      }
      validate();
      stat = true;
    }
    return stat;
  }

  public boolean handleEvent(Event e) {
    if (e.target != vertScroll) {
      return super.handleEvent(e);
    }
    switch (e.id) {
      case Event.SCROLL_LINE_UP:
        // Setting the scrollbar and reading its value back clamps translateY to the scrollbar's
        // range; for example, 10 minus 15 gives -5, which comes back as the minimum 0.
        chatCanvas.translateY = chatCanvas.translateY - ARROW_DELTA;
        vertScroll.setValue(chatCanvas.translateY);
        chatCanvas.translateY = vertScroll.getValue();
        chatCanvas.repaint();
        break;
      case Event.SCROLL_LINE_DOWN:
        chatCanvas.translateY = chatCanvas.translateY + ARROW_DELTA;
        vertScroll.setValue(chatCanvas.translateY);
        chatCanvas.translateY = vertScroll.getValue();
        chatCanvas.repaint();
        break;
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:
      case Event.SCROLL_ABSOLUTE:
        // Page and drag events carry the new scrollbar position in e.arg, which becomes the offset
        // unchanged.
        chatCanvas.translateY = ((Integer)e.arg).intValue();
        chatCanvas.repaint();
        break;
      default:
    }
    return true;
  }

  void resizeVert() {
    // Before the canvas is laid out its height is 0, so there is nothing to size yet.
    int h = chatCanvas.size().height;
    if (h <= 0)
      return;

    int numLines = 0;
    synchronized(chatCanvas) {
      for (int i = 0; i < chatCanvas.chatDialogs.size(); i++) {
        ChatDialog cd = (ChatDialog) chatCanvas.chatDialogs.elementAt(i);
        numLines += cd.numLines;
      }
    }
    Graphics g = chatCanvas.getGraphics();
    // For example, 40 wrapped lines at a 15-pixel font height give 600 pixels of content.
    int totalHeight =  numLines * g.getFontMetrics().getHeight();
    g.dispose();

    // If the view would run past the end of the content, it is pulled back so the last line sits
    // at the bottom, but never above the top: with h 200 and totalHeight 150 the offset becomes 0.
    if (chatCanvas.translateY + h > totalHeight) {
      chatCanvas.translateY = totalHeight - h;
      if (chatCanvas.translateY < 0)
        chatCanvas.translateY = 0;
    }

    // Both the visible amount and the page step are 90% of the canvas height, so a page scroll
    // keeps roughly a tenth of the previous view on screen.
    vertScroll.setValues(chatCanvas.translateY, (int)(h*.9), 0, totalHeight);
    vertScroll.setPageIncrement((int)(h*.9));
  }
}
