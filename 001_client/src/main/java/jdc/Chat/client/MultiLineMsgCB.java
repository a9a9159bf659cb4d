/*
 * Callback that receives the encoded text plus the caller's clientData.
 */
package jdc.Chat.client;

interface MultiLineMsgCB{

  void actOnMultiLineInput(String input, int clientData);

}
