/*
 * Stand-in for the phone's QJAE GPS API, a device API that no registry serves: one position,
 * made from a line of the gps.fixes file. The line's integers are, in order: longitude and
 * latitude (degrees x100000), uncertainty along, perpendicular and angle, horizontal velocity,
 * vertical velocity, heading, altitude and altitude uncertainty. A line may stop after any of
 * them: a missing uncertainty reads -1, velocity needs all three velocity numbers, altitude needs
 * the altitude.
 */
package com.qualcomm.qjae.gps;

public final class GpsPositionEvent extends GpsEvent {
  private final int[] values;
  private final long timeStamp = System.currentTimeMillis();

  public GpsPositionEvent(int[] values) {
    this.values = values;
  }

  private int uncertainty(int index) {
    return index < values.length ? values[index] : -1;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public int getLongitude() {
    return values[0];
  }

  public int getLatitude() {
    return values[1];
  }

  public int getPositionUncertaintyAlong() {
    return uncertainty(2);
  }

  public int getPositionUncertaintyPerpendicular() {
    return uncertainty(3);
  }

  public int getPositionUncertaintyAngle() {
    return uncertainty(4);
  }

  public boolean isVelocityAvailable() {
    return values.length > 7;
  }

  public int getVelocityHorizontal() {
    return values[5];
  }

  public int getVelocityVertical() {
    return values[6];
  }

  public int getHeading() {
    return values[7];
  }

  public boolean isAltitudeAvailable() {
    return values.length > 8;
  }

  public int getAltitude() {
    return values[8];
  }

  public int getPositionUncertaintyAltitude() {
    return uncertainty(9);
  }
}
