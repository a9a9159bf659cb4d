/*
 * Checked exception that only carries a message string.
 */
package jdc.Chat.client;

class ServerErrorException extends Exception{

  ServerErrorException(String s){
    super(s);
  }

}
