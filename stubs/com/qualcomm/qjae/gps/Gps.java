/*
 * Stand-in for the phone's QJAE GPS API, a device API that no registry serves. No satellite or
 * position server is contacted: the server settings are only kept, and each fix is the next line
 * of the plain text file named by the system property gps.fixes (see GpsPositionEvent). With no
 * line left, or no such property, nothing is delivered, as with no satellite in view.
 */
package com.qualcomm.qjae.gps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public final class Gps {
  private static GpsEventListener listener;
  // bumped by cancelRequest and stopSession: a delivery thread of an older request stops
  private static int request;
  private static String fileName;
  private static int linesRead;

  private static int serverType;
  private static int transportProtocol;
  private static int optimizationType;
  private static int serverIp;
  private static short serverPort;
  private static short qos;

  private Gps() {}

  public static synchronized void startSession(GpsEventListener sessionListener) {
    listener = sessionListener;
  }

  public static synchronized void stopSession() {
    listener = null;
    request++;
  }

  public static synchronized void cancelRequest() {
    request++;
  }

  public static void setServerType(int type) {
    serverType = type;
  }

  public static void setTransportProtocol(int protocol) {
    transportProtocol = protocol;
  }

  public static void setOptimizationType(int type) {
    optimizationType = type;
  }

  public static void setCustomServerConfig(int ip, short port) {
    serverIp = ip;
    serverPort = port;
  }

  public static void setQoS(short quality) {
    qos = quality;
  }

  /** Delivers the next fix once, on a thread of its own. */
  public static void requestPosition(int accuracy) {
    deliver(0);
  }

  /** Delivers the following fixes, one every interval seconds, until cancelled. */
  public static void requestPositionTrack(int accuracy, int interval) {
    deliver(interval);
  }

  private static synchronized void deliver(final int interval) {
    final int id = request;
    new Thread() {
      public void run() {
        do {
          try {
            Thread.sleep(interval * 1000L);
          } catch (InterruptedException e) {
          }
          GpsEventListener target;
          GpsEvent event;
          synchronized (Gps.class) {
            target = listener;
            event = id == request && target != null ? nextEvent() : null;
          }
          if (event == null) return;
          target.handleEvent(event);
        } while (interval > 0);
      }
    }.start();
  }

  private static GpsEvent nextEvent() {
    String name = System.getProperty("gps.fixes");
    if (name == null) return null;
    if (!name.equals(fileName)) {
      fileName = name;
      linesRead = 0;
    }
    String line = null;
    try {
      BufferedReader in = new BufferedReader(new FileReader(name));
      try {
        for (int i = 0; i <= linesRead; i++) {
          line = in.readLine();
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      System.err.println("gps.fixes: " + e);
    }
    if (line == null) return null;
    linesRead++;
    line = line.trim();
    if (line.startsWith("error")) return new GpsErrorEvent(line.substring(5).trim());
    StringTokenizer numbers = new StringTokenizer(line);
    int[] values = new int[numbers.countTokens()];
    for (int i = 0; i < values.length; i++) {
      values[i] = Integer.parseInt(numbers.nextToken());
    }
    return new GpsPositionEvent(values);
  }
}
