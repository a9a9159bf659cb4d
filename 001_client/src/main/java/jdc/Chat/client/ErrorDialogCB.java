/*
 * Receives ErrorDialog first- and second-button presses, with the dialog itself.
 */
package jdc.Chat.client;

interface ErrorDialogCB {
  
  public void callback1(ErrorDialog errorDialog);
  
  public void callback2(ErrorDialog errorDialog);
}
