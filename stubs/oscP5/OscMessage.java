/*
 * Stands in for the oscP5 library's OscMessage, which no package registry here serves.
 * Only what monitor calls: an OSC address pattern and the arguments added to it in order.
 */
package oscP5;

import java.util.ArrayList;
import java.util.List;

public class OscMessage {

  final String address;
  final List<Object> arguments = new ArrayList<>();

  public OscMessage(String address) {
    this.address = address;
  }

  public void add(String value) {
    arguments.add(value);
  }

  public void add(float value) {
    arguments.add(value);
  }

  public void add(int value) {
    arguments.add(value);
  }
}
