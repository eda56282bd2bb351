/*
 * Adds distance queries, lookups by distance from an origin, distance listeners and segment
 * re-tracing to SizeSequence.
 */
package com.daldalix.rbtreesizesequence;

public interface SizeSequenceInterface extends SizeSequence {
  int getDistance(Object locationId1, Object locationId2);
  int getDistance(Object locationId1, Object locationId2, boolean canTrace);
  LocationInformation getLocationInformation(Object originKey, int distanceFromOrigin);
  Object getKeyAtDistance(Object keyOrigin, int distanceFromOrigin);
  void addDistanceListener(DistanceAdapter distanceAdapter);
  void removeDistanceListener(DistanceAdapter distanceAdapter);
  int refreshSegment(Object key1, Object key2);
  void updateSegment(Object key1, Object key2, int d);
  /**
   * Returns two ints packed with RBTreeSizeSequenceUtility; the tests read them as the steps
   * traced and 1 when the second location was reached.
   */
  long checkDistance(Object locationId1, Object locationId2, int distance);
}
