package com.daldalix.rbtreesizesequence;

import java.util.Comparator;

/**
 * The caller's side of an RBTreeSimple or RBTreeSizeSequence: it orders the locations, tells when
 * two segment ends are the same location, and traces gaps, adding what it finds to the sequence.
 */
public interface RBTreeSizeSequenceUser extends SizeSequenceUser {

  /** The order of the locations; null for their natural order. */
  Comparator getComparator();

  /** True when the end of one segment and the start of the next are the same location. */
  boolean canJoin(Object locationId1, Object locationId2);

  /**
   * Walks from one location toward another, at most |maxDistance| steps, forward when maxDistance
   * is positive; a null from starts at the first or last location, a null to runs to the end.
   * Returns RBTreeSizeSequenceUtility.getLong(steps taken, 1 if to was reached else 0).
   */
  long traceDistance(Object from, Object to, int maxDistance);

  /** The signed distance when it is known without tracing, else Integer.MIN_VALUE. */
  int getDistance(Object locationId1, Object locationId2);
}
