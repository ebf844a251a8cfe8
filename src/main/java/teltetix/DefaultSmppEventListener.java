/*
 * Gives each of its seven callbacks an empty body, so a subclass overrides only the events it
 * needs and the rest are ignored.
 */
package teltetix;

/*
* SmppEventListener whose handlers do nothing.
*/
public class DefaultSmppEventListener implements SmppEventListener {

  public void connected(SmppConnectedEvent e) {}
  
  public void connectionStatus(SmppConnectionStatusEvent e) {}
  
  public void disconnected(SmppDisconnectedEvent e) {}
  
  public void error(SmppErrorEvent e) {}
  
  public void messageIn(SmppMessageInEvent e) {}
  
  public void messageStatus(SmppMessageStatusEvent e) {}
  
  public void PITrail(SmppPITrailEvent e) {}
  
}
