import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PShape;

/*
*Processing output Monitor
*/
public class monitor extends PApplet {

  OscP5 osc;
  NetAddress supercollider;

  /**
   * Horizontal positions of the four sliding bars drawn by drawLines; setup starts each at
   * width/2, which is 512 for the 1024-wide window.
   */
  float xpos1;
  float xpos2;
  float xpos3;
  float xpos4;

  /**
   * Direction signs multiplied into each step: bars 1 and 2 add their step, so 1 moves them right,
   * while bars 3 and 4 subtract it, so 1 moves them left.
   */
  int xpos1Inc = 1;
  int xpos2Inc = 1;
  int xpos3Inc = 1;
  int xpos4Inc = 1;

  /**
   * Bars 1 and 3 divide the step by 24 each frame, bars 2 and 4 by 64, so bar 1 starts at 20/24 ≈
   * 0.83 px and bar 2 at 21/64 ≈ 0.33 px.
   */
  float xpos1Step = 20.0f;
  float xpos2Step = 21.0f;
  float xpos3Step = 24.0f;
  float xpos4Step = 28.0f;

  /**
   * On each reversal the far limit is redrawn, so every max falls in 530..700 and every min in
   * 360..530, keeping the bars within the meter area.
   */
  float xpos1Xmax = 700.0f;
  float xpos1Xmin = 360.0f;
  float xpos2Xmax = 700.0f;
  float xpos2Xmin = 360.0f;
  float xpos3Xmax = 700.0f;
  float xpos3Xmin = 360.0f;
  float xpos4Xmax = 700.0f;
  float xpos4Xmin = 360.0f;

  int num = 924;
  int range = 10;
  float phase1 = 0;
  float phase2 = 0;
  float inc1 = 0.015707964f;
  float inc2 = 0.006705641f;

  /**
   * Sample history, data[0] newest; the initial 150s give pressure 0 in arrayAverage and draw as a
   * flat line at y 745.
   */
  float[] data = new float[num];

  /**
   * Offset added to every new sample; it holds -50, 0 or 50 across frames until updateData changes
   * it.
   */
  float dc = 0;

  /*GUI monitor values*/
  int heat = 0;
  int heatCounter = 0;
  int indicatorColor = color(0, 255, 0);
  int indicatorCounter = 0;
  /**
   * redFlag and orangeFlag latch the higher LED colours so a lower level cannot replace them
   * before the 100-frame timeout.
   */
  boolean indicatorFlag = false;
  boolean redFlag = false;
  boolean orangeFlag = false;

  /*ERROR MESSAGING*/
  /*SET FLAGS ONLY FOR CERTAIN ERROR TYPES*/
  /*FLAG IS SET FALSE WHEN ERROR FIRRST OCCURS, AND IS SET TRUE AFTER THE ERROR CLEARS*/
  /*THIS WAY THE ERROR WILL BE ENTERED INTO ERROR ARRAY ONLY ONCE, BUT ALSO ALLOW ERROR LATER*/
  boolean overheatFlag = true;
  boolean bipolarFlag = true;
  boolean unstableFlag = true;
  boolean zeroFlag = true;

  /*INDEX POSITION OF ERROR IN ERROR ARRAY*/
  int overheatPos = 0;
  int bipolarPos = 0;
  int unstablePos = 0;
  int zeroPos = 0;

  /*GRAPHICS*/
  PShape ledIndicator;
  PShape ledIndicatorCore;
  PShape ledIndicatorLight0;
  PShape ledIndicatorLight1;
  PShape ledIndicatorLight2;

  /*monitor values*/
  int values[] = new int[6];
  /**
   * Alert level 0 to 3 from checkLevels; read by heat, the overheat error, the LED and sendLevel.
   */
  int level = 0;
  /*monitor messages*/
  String messages[] = {"Risk for overheating", "Bipolar capacity low", "Unstable output", "Zero target null"};
  /**
   * errors and messageCount are parallel: slot i holds a shown message and its remaining frame
   * count, grown by append and shrunk only in removeFromArray.
   */
  String errors[] = new String[0];
  int messageCount[] = new int[0];

  public void setup() {
    osc = new OscP5(this, 12000);
    supercollider = new NetAddress("127.0.0.1", 57120);

    for (int i=0; i<num; i++) {
      data[i] = 150.0f;
    }

    // The rings and core are all centred at 0,0, so the group draws as one LED; setIndicatorColor
    // recolours these children in place.
    ledIndicator = createShape(GROUP);

    ledIndicatorLight0 = createShape(ELLIPSE, 0, 0, 50.0f, 50.0f);
    ledIndicatorLight0.setFill(color(0, 255, 0, 33));
    ledIndicatorLight0.setStroke(false);

    ledIndicatorLight1 = createShape(ELLIPSE, 0, 0, 40.0f, 40.0f);
    ledIndicatorLight1.setFill(color(0, 255, 0, 33));
    ledIndicatorLight1.setStroke(false);

    ledIndicatorLight2 = createShape(ELLIPSE, 0, 0, 30.0f, 30.0f);
    ledIndicatorLight2.setFill(color(0, 255, 0, 33));
    ledIndicatorLight2.setStroke(false);

    ledIndicatorCore = createShape(ELLIPSE, 0, 0, 20.0f, 20.0f);
    ledIndicatorCore.setFill(color(0, 255, 0));
    ledIndicatorCore.setStroke(1);

    ledIndicator.addChild(ledIndicatorLight0);
    ledIndicator.addChild(ledIndicatorLight1);
    ledIndicator.addChild(ledIndicatorLight2);
    ledIndicator.addChild(ledIndicatorCore);

    xpos1 = width/2;
    xpos2 = width/2;
    xpos3 = width/2;
    xpos4 = width/2;
  }

  public void draw() {
    background(150);

    /*get monitor values*/
    values = calcutateValues();

    /*determine allert level*/
    checkLevels();

    drawGUI();

    drawMonitorData();

    // Must follow drawMonitorData, which switches colorMode back to RGB; drawBars leaves HSB set,
    // and the LED colours would otherwise be read as HSB.
    setIndicatorColor();
    drawIndicator();

    checkErrors();
    displayErrors();

    drawLines();
    drawBars();

    sendLevel();
  }

  public void drawBars() {
    // Integer divisions, capped at 350 px. For example data[0] = -50, moving min 20 and heat 100
    // give 200*0.25 + 2000/25 = 50 + 80 = 130.
    float level1 = (150-data[0])*.25f + (values[1]*values[5])/25;
    float level2 = (values[2]*values[5])/20;
    float level3 = 10 + (values[1]*values[3])/5;
    float level4 = (5*5*values[5])/(1+values[3]);
    if (level1 > 350) {
      level1 = 350;
    }
    if (level2 > 350) {
      level2 = 350;
    }
    if (level3 > 350) {
      level3 = 350;
    }
    if (level4 > 350) {
      level4 = 350;
    }
    pushMatrix();
    // Hue maps length 0 to 120 and 350 to 0, so bars shift from green to red as they grow;
    // popMatrix does not restore the colour mode.
    colorMode(HSB, 255);
    int color1 = color(map(level1, 0, 350, 120, 0), 255, 255);
    int color2 = color(map(level2, 0, 350, 120, 0), 255, 255);
    int color3 = color(map(level3, 0, 350, 120, 0), 255, 255);
    int color4 = color(map(level4, 0, 350, 120, 0), 255, 255);
    noStroke();
    /*draw bars to indicate levels*/
    fill(color1);
    rect(350, 280, level1, 20);
    fill(color2);
    rect(350, 320, level2, 20);
    fill(color3);
    rect(350, 360, level3, 20);
    fill(color4);
    rect(350, 400, level4, 20);

    popMatrix();
  }

  public void drawLines() {
    int heightOfBar = 50;
    int thin = 4;
    int thick = 16;

    pushMatrix();
    noStroke();

    fill(175);
    rect(xpos2, 56, thick, heightOfBar);
    rect(xpos4, 127, thick, heightOfBar);

    fill(75);
    rect(xpos1, 56, thin, heightOfBar);
    rect(xpos3, 127, thin, heightOfBar);

    xpos1 += xpos1Step/24.0f * xpos1Inc;
    xpos2 += xpos2Step/64.0f * xpos2Inc;
    xpos3 -= xpos3Step/24.0f * xpos3Inc;
    xpos4 -= xpos4Step/64.0f * xpos4Inc;

    // A reversal flips the direction and redraws only the far limit, at a new random step.
    if (xpos1 < xpos1Xmin) {
      xpos1Inc = 1;
      xpos1Step = random(20) + 10.0f;
      xpos1Xmax = 530.0f + random(170.0f);
    }
    if (xpos1 > xpos1Xmax) {
      xpos1Inc = -1;
      xpos1Step = random(20) + 10.0f;
      xpos1Xmin = 360.0f + random(170.0f);
    }
    if (xpos2 < xpos2Xmin) {
      xpos2Inc = 1;
      xpos2Step = random(20) + 10.0f;
      xpos2Xmax = 530.0f + random(170.0f);
    }
    if (xpos2 > xpos2Xmax) {
      xpos2Inc = -1;
      xpos2Step = random(20) + 10.0f;
      xpos2Xmin = 360.0f + random(170.0f);
    }
    // Because xpos3 subtracts its step, an increment of -1 here moves it right, away from the
    // minimum.
    if (xpos3 < xpos3Xmin) {
      xpos3Inc = -1;
      xpos3Step = random(20) + 10.0f;
      xpos3Xmax = 530.0f + random(170.0f);
    }
    if (xpos3 > xpos3Xmax) {
      xpos3Inc = 1;
      xpos3Step = random(20) + 10.0f;
      xpos3Xmin = 360.0f + random(170.0f);
    }
    if (xpos4 < xpos4Xmin) {
      xpos4Inc = -1;
      xpos4Step = random(20) + 10.0f;
      xpos4Xmax = 530.0f + random(170.0f);
    }
    if (xpos4 > xpos4Xmax) {
      xpos4Inc = 1;
      xpos4Step = random(20) + 10.0f;
      xpos4Xmin = 360.0f + random(170.0f);
    }

    popMatrix();
  }

  /*error reporting*/
  public void checkErrors() {
    /*ERROR CLEARING*/
    /*check all errors with a counter and when the counter has expired clear the error*/


    /*THE ABILITY TO DISPLAY UP TO THREE ERRORS*/

    /*ONLY CHECK AND CREATE A NEW ERROR IF THERE ARE LESS THAN THREE ERRORS*/
    if (errors.length < 3) {
      // Integer division comes before the random factor: pressure 80 and friction 8 give 81/9 = 9,
      // and 9*random(3) passes 24 only when the draw exceeds 2.67.
      float biValue = (((values[2]+1)/(values[3]+1))*random(3));
      // Each test repeats errors.length < 3 because an earlier test in the same frame may have
      // filled the third slot.
      if (biValue > 24.0f && bipolarFlag && errors.length < 3) { /*use flags in order to control for persistent error states*/
        errors = append(errors, messages[1]);
        sendMessage(messages[1]);
        bipolarPos = errors.length - 1;
        bipolarFlag = false;
        // The loop below already decrements this count in the same frame, so the message is
        // removed on the 151st checkErrors call.
        messageCount = append(messageCount, 150); /*set thie message count*/
      }
      if (values[2] < 60 && values[2] > 20 && unstableFlag && errors.length < 3) {
        errors = append(errors, messages[2]);
        sendMessage(messages[2]);
        unstablePos = errors.length - 1;
        unstableFlag = false;
        messageCount = append(messageCount, 150);
      }
      if (level == 3 && overheatFlag && errors.length < 3) {
        errors = append(errors, messages[0]);
        sendMessage(messages[0]);
        overheatPos = errors.length - 1;
        overheatFlag = false;
        messageCount = append(messageCount, 150);
      }
      if (values[1] <= 30 && values[1] > 0 && zeroFlag && errors.length < 3) {
        errors = append(errors, messages[3]);
        sendMessage(messages[3]);
        zeroPos = errors.length - 1;
        zeroFlag = false;
        messageCount = append(messageCount, 150);
      }
    }

    if (errors.length > 0) {
      // Every slot loses one count per frame; expiry removes the slot only when a type still holds
      // that position with its flag cleared, and resetting the flag lets that error be raised
      // again.
      for (int i=messageCount.length-1; i>=0; i--) {
        messageCount[i]--;
        if (messageCount[i] < 0) {
          /*removeFromArray adjusts the index pointers of the remaining errors*/
          // It moves the next message, already counted down, into slot i, so an expired slot
          // removes one message only.
          if (bipolarPos == i && !bipolarFlag) { /*if i is equal to the position it was put in the array AND the flag is not triggered*/
            removeFromArray(i);
            bipolarFlag = true;
          } else if (unstablePos == i && !unstableFlag) {
            removeFromArray(i);
            unstableFlag = true;
          } else if (overheatPos == i && !overheatFlag) {
            removeFromArray(i);
            overheatFlag = true;
          } else if (zeroPos == i && !zeroFlag) {
            removeFromArray(i);
            zeroFlag = true;
          }
        }
      }
    }
  }

  public void removeFromArray(int i) {
    /*decrement indicies to match*/
    if (i < bipolarPos) {
      bipolarPos--;
    }
    if (i < unstablePos) {
      unstablePos--;
    }
    if (i < overheatPos) {
      overheatPos--;
    }
    if (i < zeroPos) {
      zeroPos--;
    }
    // For errors [A, B, C] and i = 0, arraycopy gives [B, C, C] and shorten drops the duplicate,
    // leaving [B, C]; a one-element array shortens to empty.
    if (errors.length <= 1) { /*if there is only one error, create new arrays*/
      errors = shorten(errors);
      messageCount = shorten(messageCount);
    } else {
      arraycopy(errors, i+1, errors, i, errors.length - 1 - i);
      errors = shorten(errors); /*remove last item in array*/
      arraycopy(messageCount, i+1, messageCount, i, messageCount.length - 1 - i); /*copy values over*/
      messageCount = shorten(messageCount); /*remove it*/
    }
    // On frames with a removal the list is drawn here and again by draw after checkErrors.
    displayErrors();
  }

  /*display the error messages*/
  public void displayErrors() {
    pushMatrix();
    textSize(24);
    fill(0);
    for (int i=0; i<errors.length; i++) {
      if (errors[i] != null) {
        // Rows fall at y 320, 360 and 400 under the Messages heading, room for the three allowed
        // errors.
        text(errors[i], 764, 320+(40*i));
      }
    }
    popMatrix();
  }

  /*monitor values*/
  public int[] calcutateValues() {
    // Initial all-150 history gives max 150, min 0, pressure 0, friction 0 and flow
    // (int)(1/(1/376)) = 376.
    int max = round(abs(min(data)));
    int min = 150-round(abs(max(data)));
    int pressure = arrayAverage();
    int friction = floor(sqrt(pressure));
    // The +1 terms keep the divisors nonzero; pressure 80 and friction 8 give 9/(81/376) ≈ 41.8,
    // stored as 41.
    int flow = (int)((friction+1)/((pressure+1)/376.0f));
    /*to control flicker of heat value, update it only periodically*/
    if (heatCounter == 0) {
      heat = (pressure*friction)/10 + (level*10);
    } else if (heatCounter >= 25) {
      heatCounter = -1;
    }
    heatCounter++;

    return new int[] {max, min, pressure, friction, flow, heat};
  }

  /*determine alert level from the newest data point, cold start level is 0*/
  public void checkLevels() {
    // More negative samples mean higher levels: -95 gives 3, -80 gives 2, -70 gives 1, -50 gives
    // 0.
    if (data[0] < -90) {
      level = 3;
    } else if (data[0] < -75) {
      level = 2;
    } else if (data[0] < -65) {
      level = 1;
    } else {
      level = 0;
    }
  }

  public void drawGUI() {
    pushMatrix();
    /*backgrounds*/
    fill(225);
    stroke(10);
    strokeWeight(8);
    // The lower dark panel, y 455 to 753, is where drawMonitorData draws the trace.
    rect(30, 25, width-60, 410, 10);
    fill(50);
    rect(30, 455, width-60, 298, 10);

    /*text elements*/
    textSize(44);
    fill(0);
    text("Status", 55, 100);
    text("Current", 780, 100);
    text("Messages", 760, 270);
    text("Meters", 360, 270);

    textSize(36);
    text("Moving max: "+values[0], 55, 150);
    text("Moving min: "+values[1], 55, 200);
    text("Pressure: "+values[2], 55, 250);
    text("Friction: "+values[3], 55, 300);
    text("Flow: "+values[4], 55, 350);
    text("Heat: "+values[5], 55, 400);

    /*dividing lines*/
    strokeWeight(2);
    line(330, 40, 330, 420);
    line(720, 40, 720, 420);
    line(740, 200, 970, 200);
    line(350, 200, 700, 200);

    popMatrix();

    /*scale UI*/
    pushMatrix();
    /*text labels*/
    textSize(20);
    text("-", 360, 122);
    textSize(18);
    text("+", 688, 122);
    text("0", 520, 122);
    /*lines and hash-marks*/
    strokeWeight(1);
    line(370, 116, 515, 116);
    line(535, 116, 680, 116);
    line(375, 112, 375, 120);
    // Sixteen ticks, 20 px apart from x 375 to 675, form the scale the sliding bars cross.
    for (int i=0; i<16; i++) {
      line(375+(20*i), 112, 375+(20*i), 120);
    }

    popMatrix();
  }

  /*draw the indicator*/
  public void drawIndicator() {
    pushMatrix();

    translate(850, 150);
    shape(ledIndicator);

    popMatrix();
  }

  /*calculate total data array average*/
  public int arrayAverage() {
    int sum = 0;
    for (int i=0; i<num; i++) {
      // sum is an int, so each compound addition truncates the running total; a sample of 145 adds
      // 2.5, keeping 2 while the sum is non-negative. Samples above 150 add negative amounts.
      sum += (150-data[i])/2; /*divide by two*/
    }
    return sum/num;
  }

  /*light indicator*/
  public void setIndicatorColor() {
    // Red, orange and yellow each restart indicatorCounter; level 2 during red neither recolours
    // nor restarts the count.
    if (level == 3) {
      ledIndicatorCore.setFill(color(255, 100, 100));
      ledIndicatorLight0.setFill(color(255, 100, 100, 33));
      ledIndicatorLight1.setFill(color(255, 100, 100, 33));
      ledIndicatorLight2.setFill(color(255, 100, 100, 33));
      indicatorFlag = true;
      redFlag = true;
      indicatorCounter = 0;
    } else if (level == 2 && !redFlag) {
      ledIndicatorCore.setFill(color(255, 155, 0));
      ledIndicatorLight0.setFill(color(255, 155, 0, 33));
      ledIndicatorLight1.setFill(color(255, 155, 0, 33));
      ledIndicatorLight2.setFill(color(255, 155, 0, 33));
      orangeFlag = true;
      indicatorFlag = true;
      indicatorCounter = 0;
    } else if (level == 1 && !redFlag && !orangeFlag) {
      ledIndicatorCore.setFill(color(255, 255, 0));
      ledIndicatorLight0.setFill(color(255, 255, 0, 33));
      ledIndicatorLight1.setFill(color(255, 255, 0, 33));
      ledIndicatorLight2.setFill(color(255, 255, 0, 33));
      indicatorFlag = true;
      indicatorCounter = 0;
    }
    /*GREEN*/
    if (indicatorFlag) {
      // The counter reaches 100 on the 99th frame after the last alert frame; the LED then turns
      // green and both latches clear.
      indicatorCounter++;
      if (indicatorCounter >= 100) {
        ledIndicatorCore.setFill(color(0, 255, 0));
        ledIndicatorLight0.setFill(color(0, 255, 0, 33));
        ledIndicatorLight1.setFill(color(0, 255, 0, 33));
        ledIndicatorLight2.setFill(color(0, 255, 0, 33));
        redFlag = false;
        orangeFlag = false;
        indicatorFlag = false;
      }
    }
  }

  /*draw the datas*/
  public void drawMonitorData() {
    updateData();

    pushMatrix();
    colorMode(RGB, 255);
    for (int i = 1; i < num; i++) {
      // Newest columns are near opaque and older ones fade: i = 1 gives about 255, i = 923 about
      // 55.
      float alphaVal = (((num-i)/(float)num) * 200)+55;
      stroke(93, 255, 0, alphaVal);
      strokeWeight(1);
      // The newest sample sits at x 973 and the oldest at x 51; each segment joins two
      // neighbouring samples, shifted down by 595.
      line(width - 50 - i, 595 + data[i-1], width - 50 - i, 595 + data[i]);
    }
    popMatrix();
  }

  /*update data points*/
  public void updateData() {
    /*shift data around*/
    for (int i = num-1; i > 0; i--) {
      data[i] = data[i-1];
    }

    phase1 += inc1;
    phase2 += inc2;

    // Two cosines, each with a fresh random amplitude up to 40, plus noise within ±16 form the
    // base sample.
    data[0] = cos(phase1) * (20*random(2));
    data[0] += cos(phase2) * (20*random(2));

    data[0] += random(-2, 2) * random(8);

    /*randomly drop or rise*/
    float burst = random(1000);
    // About 1% of frames add a spike of up to 50, and about 1% subtract one.
    if (burst >= 990) {
      data[0] += random(50);
    } else if (burst <= 10) {
      data[0] -= random(50);
    }

    /*randomly apply or clear a DC offset*/
    float dcRandom = random(10000);
    int offset[] = {
      -50, 50
    };
    // About 1% of frames set the offset to -50 or 50 (round(random(1)) picks index 0 or 1) and
    // about 1% clear it.
    if (dcRandom >= 9900) {
      dc = offset[round(random(1))];
    } else if (dcRandom <= 100) {
      dc = 0;
    }
    data[0] += dc;

    // Sent as 150 minus the sample, the same transform arrayAverage applies before halving.
    sendData(150.0f-data[0]);
  }

  /*send OSC error message*/
  public void sendMessage(String errorMessage) {
    // Each OSC message carries one argument; /error goes out only when checkErrors raises an
    // error, while /data and /level go out every frame.
    OscMessage msg = new OscMessage("/error");
    msg.add(errorMessage);
    osc.send(msg, supercollider);
  }

  /*send OSC update*/
  public void sendData(float dataPoint) {
    OscMessage msg = new OscMessage("/data");
    msg.add(dataPoint);
    osc.send(msg, supercollider);
  }

  /*send current OSC Level*/
  public void sendLevel() {
    OscMessage msg = new OscMessage("/level");
    msg.add(level);
    osc.send(msg, supercollider);
  }

  public void settings() {
    // Processing calls settings before setup, so width is already 1024 when setup centres the
    // bars.
    size(1024, 768);
  }

  static public void main(String[] passedArgs) {
    // Launches the sketch by class name, followed by any command-line arguments.
    String[] appletArgs = new String[] {
      "monitor"
    };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
