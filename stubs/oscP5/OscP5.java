/*
 * Stands in for the oscP5 library's OscP5, which no package registry here serves.
 * Only what monitor calls: it listens for OSC on a UDP port and sends OSC messages over UDP.
 * The OSC encoding and the UDP transport are JavaOSC's.
 */
package oscP5;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCSerializeException;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.PortUnreachableException;
import java.util.HashMap;
import java.util.Map;
import netP5.NetAddress;

public class OscP5 {

  private final Map<NetAddress, OSCPortOut> out = new HashMap<>();

  public OscP5(Object parent, int port) {
    try {
      new OSCPortIn(port).startListening();
    } catch (IOException e) {
      throw new UncheckedIOException("OscP5: cannot listen on UDP port " + port, e);
    }
  }

  public void send(OscMessage message, NetAddress remote) {
    try {
      OSCPortOut port = out.get(remote);
      if (port == null) {
        port = new OSCPortOut(remote.address);
        out.put(remote, port);
      }
      port.send(new OSCMessage(message.address, message.arguments));
    } catch (PortUnreachableException e) {
      // Nothing listens at the remote address: UDP drops the message, and the sketch goes on.
    } catch (IOException | OSCSerializeException e) {
      System.err.println("OscP5: could not send " + message.address + ": " + e);
    }
  }
}
