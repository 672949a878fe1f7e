/*
 * Stand-in for the phone's QJAE GPS API, a device API that no registry serves: a failed position
 * request, made from a line "error <message>" of the gps.fixes file.
 */
package com.qualcomm.qjae.gps;

public final class GpsErrorEvent extends GpsEvent {
  private final String message;

  public GpsErrorEvent(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
