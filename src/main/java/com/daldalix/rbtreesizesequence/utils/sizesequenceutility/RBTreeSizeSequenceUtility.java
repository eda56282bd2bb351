package com.daldalix.rbtreesizesequence.utils.sizesequenceutility;

/**
 * Packs two ints in one long, the first in the high half: traceDistance and checkDistance return a
 * distance and a status this way.
 */
public class RBTreeSizeSequenceUtility {

  public static long getLong(int first, int second) {
    // The mask stops a negative second from sign-extending over the first. getLong(1, -1) is
    // 0x00000001FFFFFFFF, not -1.
    return ((long) first << 32) | (second & 0xFFFFFFFFL);
  }

  public static int getFirstInt(long value) {
    // The arithmetic shift restores the sign of the first value.
    return (int) (value >> 32);
  }

  public static int getSecondInt(long value) {
    return (int) value;
  }
}
