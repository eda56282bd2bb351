package com.daldalix.rbtreesizesequence;

import java.util.EventObject;

/**
 * Type 0: the distance became known; 1: it became unknown; 2: it changed, by getDistance().
 */
public class DistanceEvent extends EventObject {
  private int eventType;
  private int distance;

  /**
   * EventObject throws IllegalArgumentException for a null source, so every event needs a source.
   */
  public DistanceEvent(int eventType, int distance, Object source) {
    super(source);
    this.eventType = eventType;
    this.distance = distance;
  }

  public int getEventType() {
    return eventType;
  }

  public int getDistance() {
    return distance;
  }
}
