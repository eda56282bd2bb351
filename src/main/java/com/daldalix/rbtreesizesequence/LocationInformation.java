/*
 * Holds a location with its signed distance from an origin, in the form getLocationInformation
 * returns.
 */
package com.daldalix.rbtreesizesequence;

/**
 * A location and its distance from an origin.
 */
public class LocationInformation {
  public Object locationId;
  public int distance;

  public LocationInformation(Object locationId, int distance) {
    this.locationId = locationId;
    this.distance = distance;
  }

  public Object getLocationId() {
    return locationId;
  }

  public int getDistance() {
    return distance;
  }

  public String toString() {
    return "LocationInformation[" + locationId + ", " + distance + "]";
  }
}
