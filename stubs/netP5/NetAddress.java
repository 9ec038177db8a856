/*
 * Stands in for the oscP5 library's netP5.NetAddress, which no package registry here serves.
 * Only what monitor calls: the host and port that OSC messages are sent to.
 */
package netP5;

import java.net.InetSocketAddress;

public class NetAddress {

  public final InetSocketAddress address;

  public NetAddress(String host, int port) {
    address = new InetSocketAddress(host, port);
  }
}
