/*
 * Declares the core operations of a size sequence: attaching its user, adding a location at an
 * offset from a key, walking keys in order, ceiling and floor lookups, editing locations, and
 * forgetting known ranges.
 */
package com.daldalix.rbtreesizesequence;

public interface SizeSequence {
  void setRBTreeSizeSequenceUser(SizeSequenceUser sizeSequenceUser);
  void add(Object key, int offset, Object locationId);
  Object getTopKey();
  Object getBottomKey();
  Object getNext(Object key);
  Object getPrevious(Object key);
  Object getObjectAtKey(Object key);
  Object getCeil(Object locationId);
  Object getFloor(Object locationId);
  void insert(Object locationId);
  void delete(Object locationId);
  void update(Object oldKey, Object newKey);
  void invalidate(Object locationId);
  void markInvalid(Object fromLocationId, Object toLocationId);
  void flushData(Object locationId, boolean nextOrPrevious);
  int getSize();
}
