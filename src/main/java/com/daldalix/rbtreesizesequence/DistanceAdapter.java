package com.daldalix.rbtreesizesequence;

/**
 * What a caller registers with addDistanceListener to be told about the distance between two
 * locations. The status is the distance the sequence last reported; Integer.MIN_VALUE means the
 * adapter is not registered.
 */
public abstract class DistanceAdapter {
  private Object locationId1;
  private Object locationId2;
  /**
   * Integer.MIN_VALUE marks an unregistered adapter. A reported distance is signed, from
   * locationId1 to locationId2. Registering (2, 8) reports 6.
   */
  private int distanceStatus = Integer.MIN_VALUE;

  public DistanceAdapter(Object locationId1, Object locationId2) {
    this.locationId1 = locationId1;
    this.locationId2 = locationId2;
  }

  public Object getLocationId1() {
    return locationId1;
  }

  public Object getLocationId2() {
    return locationId2;
  }

  public int getDistanceStatus() {
    return distanceStatus;
  }

  public void setDistanceStatus(int distanceStatus) {
    this.distanceStatus = distanceStatus;
  }

  public abstract void distanceNotify(DistanceEvent distanceEvent);
}
