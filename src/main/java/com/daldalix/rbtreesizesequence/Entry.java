package com.daldalix.rbtreesizesequence;

import com.daldalix.rbtreesizesequence.utils.rbtree.RBTreeNode;

/**
 * A node of an RBTreeSizeSequence segment: it keeps its signed offset from its tree parent; a
 * root's offset is 0.
 */
public class Entry extends RBTreeNode {
  /**
   * The sum of these offsets from a node up to its root is the node's distance from that root.
   */
  int distanceFromParent;

  public Entry(Object key, Entry parent, int distanceFromParent) {
    super(key, parent);
    this.distanceFromParent = distanceFromParent;
  }

  public int getDistanceFromParent() {
    return distanceFromParent;
  }

  public void setDistanceFromParent(int distanceFromParent) {
    this.distanceFromParent = distanceFromParent;
  }
}
