/*
 * Stand-in for the phone's QJAE GPS API, a device API that no registry serves: gets the events
 * of the session that Gps.startSession opened with it.
 */
package com.qualcomm.qjae.gps;

public interface GpsEventListener {
  void handleEvent(GpsEvent event);
}
