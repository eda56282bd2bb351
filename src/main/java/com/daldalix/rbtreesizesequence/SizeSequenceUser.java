package com.daldalix.rbtreesizesequence;

/**
 * The caller's side of a size sequence.
 */
public interface SizeSequenceUser {
}
