/*
 * Holds one chat message for drawing on a ChatCanvas. It keeps the shortened user name, the color
 * and the font, and turns the message into Line objects measured with the canvas font metrics.
 * computeNumLines then counts how many wrapped display lines those take at the canvas's current
 * width.
 */
package jdc.Chat.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

class ChatDialog {
    static final int MAX_CHATBOARD_USERNAME_LENGTH = 8;

    String userName;
    /**
     * Total wrapped display lines across lineArr, recomputed by computeNumLines for the current
     * canvas width.
     */
    int numLines;
    int idNumber;
    boolean selected = false;
    Color color;
    Font font;
    Vector lineArr = new Vector();
    int uly, lry;

    static Font s_regularFnt = new Font("Dialog", Font.PLAIN, 12);
    static Font s_boldFnt = new Font("Dialog", Font.BOLD, 12);

    ChatDialog(String userName, String msg,
               int idNumber, ChatCanvas cv,
               Color color, int style) {
        this.userName = userName;
        this.idNumber = idNumber;
        this.color = color;

        // Names longer than 8 characters are cut, e.g. "moderator1" becomes "moderato".
        if (this.userName.length() > MAX_CHATBOARD_USERNAME_LENGTH) {
            this.userName =
                    this.userName.substring(0, MAX_CHATBOARD_USERNAME_LENGTH);
        }

        Graphics g = cv.getGraphics();
        g.setColor(color);
        // Only styles 0 and 1 set a font; any other value leaves font null and measures with the
        // Graphics default font.
        if (style == 0) {
            g.setFont(s_regularFnt);
            font = s_regularFnt;
        } else if (style == 1) {
            g.setFont(s_boldFnt);
            font = s_boldFnt;
        }
        FontMetrics fm = g.getFontMetrics();
        // Backspace characters separate the message's lines; StringTokenizer skips empty segments,
        // so a message with no text between separators adds no Line and counts 0 lines.
        StringTokenizer st = new StringTokenizer(msg, "\b");
        while (st.hasMoreTokens()) {
            lineArr.addElement(new Line(st.nextToken(), fm));
        }
        computeNumLines(cv);
        g.dispose();
    }

    /**
     * Greedy word wrap: if the offset were 10 and the canvas 200 wide, words 80, 80 and 50 reach
     * 90, then 170, then 220 > 200, so the third word starts a second line at 60; a Line with no
     * words still counts as 1.
     */
    void computeNumLines(ChatCanvas cv) {
        int canvasWidth = cv.size().width;

        numLines = 0;
        for (int i = 0; i < lineArr.size(); i++) {
            Line ln = (Line) lineArr.elementAt(i);
            int lineWidth = ChatCanvas.DIALOG_HORIZ_OFFSET; // each display line starts after the indent
            int newLineCount = 1;
            for (int j = 0; j < ln.wordsVec.size(); j++) {
                if ((lineWidth + ln.wordLengthsArr[j]) > canvasWidth) {
                    newLineCount++;
                    lineWidth = ChatCanvas.DIALOG_HORIZ_OFFSET;
                }
                lineWidth += ln.wordLengthsArr[j];
            }
            numLines += newLineCount;
        }
    }
}
