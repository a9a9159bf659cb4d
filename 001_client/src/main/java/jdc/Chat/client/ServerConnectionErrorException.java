/*
 * Checked exception that only carries a message string.
 */
package jdc.Chat.client;

class ServerConnectionErrorException extends Exception{

  ServerConnectionErrorException(String s){
    super(s);
  }

}
