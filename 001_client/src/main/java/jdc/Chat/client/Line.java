/*
 * Splits one line of text into alternating runs of spaces and non-space characters and records
 * each run's pixel width, so the runs can be laid out against a given font.
 */
package jdc.Chat.client;

import java.awt.FontMetrics;
import java.util.Vector;

class Line{

  static final int READING_SPACE = 0;
  static final int READING_WORD  = 1;

  Vector wordsVec = new Vector(10,5);
  int[] wordLengthsArr;

  /**
   * The string must be non-empty, since its first character is read unguarded. For example, "ab
   * c" yields the runs "ab", "  " and "c".
   */
  Line(String str, FontMetrics fm)
  {
    StringBuffer wd = new StringBuffer();

    wd.append(str.charAt(0));
    int mode;
    if(str.charAt(0)==' ')
      mode=READING_SPACE;
    else
      mode = READING_WORD;
    char ch;
    for(int i=1; i<str.length(); i++)
    {
      ch = str.charAt(i);
      if(ch==' ')
      {
        // A run ends whenever the character class flips; repeated spaces stay together as one run.
        if(mode==READING_SPACE)
        {
          wd.append(ch);
        }
        else
        {
          wordsVec.addElement(wd.toString());
          wd=new StringBuffer();
          wd.append(ch);
          mode=READING_SPACE;
        }
      }
      else  // ch is non-space character
      {
        if(mode==READING_WORD)
        {
          wd.append(ch);
        }
        else
        {
          wordsVec.addElement(wd.toString());
          wd=new StringBuffer();
          wd.append(ch);
          mode=READING_WORD;
        }
      }
    } // loop to read all chars in line
    // The last run is never closed by a flip inside the loop, so it is added here.
    wordsVec.addElement(wd.toString());

    // Determine lengths of the word strings
    wordLengthsArr = new int[wordsVec.size()];
    // Entry i holds the width in pixels of run i under fm, so the two stay index-aligned.
    for(int i=0; i<wordsVec.size(); i++)
      wordLengthsArr[i] = fm.stringWidth((String) wordsVec.elementAt(i));
  }

}
