/*
 * Stand-in for the phone's QJAE GPS API, a device API that no registry serves: the base of the
 * events that Gps hands to its listener.
 */
package com.qualcomm.qjae.gps;

public abstract class GpsEvent {
}
