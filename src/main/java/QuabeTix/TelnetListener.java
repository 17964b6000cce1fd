/*
 * Callbacks for a Telnet session. They cover connecting, status and disconnecting, incoming data,
 * readiness to send, errors and commands, plus do, dont, will, wont and sub-option negotiation, on
 * top of the inherited SSL events.
 */
package QuabeTix;

public interface TelnetListener extends SslEventListener {
  void fireCommand(int command);
  
  void fireConnected(int statusCode, String description);
  
  void fireConnectionStatus(String connectionEvent, int statusCode, String description);
  
  void fireDataIn(byte[] text);
  
  void fireDisconnected(int statusCode, String description);
  
  void fireDoDo(int optionCode);
  
  void fireDont(int optionCode);
  
  void fireError(int errorCode, String description);
  
  void fireReadyToSend();
  
  void fireSubOption(byte[] subOption);
  
  void fireWill(int optionCode);
  
  void fireWont(int optionCode);
}
