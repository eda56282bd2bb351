package com.daldalix.rbtreesizesequence.utils.rbtree;

/**
 * One segment: a red-black tree of locations whose relative positions are known.
 */
public class RootWrapper {
	public RBTreeNode root;

	public RootWrapper() {
	}

	public RootWrapper(RBTreeNode root) {
		setRoot(root);
	}

	public RBTreeNode getRoot() {
		return root;
	}

	/**
	 * A node handed in as a root becomes a proper root: no parent link, coloured black.
	 */
	public void setRoot(RBTreeNode root) {
		if (root != null) {
			// Without this a subtree made root would keep a link into its old tree, and upward
			// walks would leave the segment.
			root.parent = null;
			// A red-black root must be black, and true is black here.
			root.color = true;
		}
		this.root = root;
	}

	/**
	 * Black nodes along the right spine, the root included; 0 for an empty tree.
	 */
	public int getBlackHeight() {
		// Every root-to-leaf path carries the same number of black nodes, so the right spine alone
		// gives the black height.
		int count = 0;
		for (RBTreeNode node = root; node != null; node = node.right)
			if (node.getColor())
				count++;
		return count;
	}

	/**
	 * Prints the segment's keys in order on one line.
	 */
	public void show() {
		// The output has the form "[ k1 k2 ]", or "[ ]" for an empty tree.
		StringBuffer buffer = new StringBuffer("[");
		append(root, buffer);
		System.out.println(buffer.append(" ]"));
	}

	private void append(RBTreeNode node, StringBuffer buffer) {
		if (node == null)
			return;
		append(node.left, buffer);
		buffer.append(' ').append(node.key);
		append(node.right, buffer);
	}
}
