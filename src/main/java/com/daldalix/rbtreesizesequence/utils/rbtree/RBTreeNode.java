package com.daldalix.rbtreesizesequence.utils.rbtree;

/**
 * A node of a segment's red-black tree. color true is BLACK, as SegmentedRedBlackTree defines it;
 * a new node starts black.
 */
public class RBTreeNode {
	public Object key;
	public RBTreeNode left;
	public RBTreeNode right;
	/**
	 * Null only at a segment's root. RootWrapper.setRoot clears it, so upward walks stop there.
	 */
	public RBTreeNode parent;
	/**
	 * A node starting black already meets the root rule, so a lone node needs no recolouring.
	 */
	public boolean color = true;

	public RBTreeNode(Object key, RBTreeNode parent) {
		this.key = key;
		this.parent = parent;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public RBTreeNode getLeft() {
		return left;
	}

	public RBTreeNode getRight() {
		return right;
	}

	public RBTreeNode getParent() {
		return parent;
	}

	public boolean getColor() {
		return color;
	}
}
