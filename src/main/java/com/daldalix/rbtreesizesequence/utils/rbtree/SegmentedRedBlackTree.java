/*
 * Keeps an ordered set of keys split into segments. Each segment is its own red-black tree held by
 * a RootWrapper, and the wrappers are themselves the keys of one more red-black tree,
 * rootOfRootWrapperList, ordered by their root keys. Lookups first pick the segment whose
 * first-to-last range covers a key, or its neighbour, and then search inside it with the per-tree
 * node methods. Insertion and deletion have a structural step (putWithoutFix,
 * deleteNodeWithoutFix) and a rebalancing step (invokeFixAfterInsertion, invokeFixAfterDeletion)
 * run on the same wrapper; put and remove do both. breakTree splits a segment at a key and the
 * joinTrees methods merge trees by black height, while the protected hooks let subclasses observe
 * node creation and re-linking.
 */
package com.daldalix.rbtreesizesequence.utils.rbtree;

import java.util.Comparator;

public class SegmentedRedBlackTree{
	/**
	 * Colors are booleans: true means black and false means red, so a test like !x.parent.color
	 * reads "parent is red" and getColor() returning true means black.
	 */
	private static final boolean BLACK = true;
	private static final boolean RED = false;
	private static final boolean LEFT = true;
	private static final boolean RIGHT = false;
	/**
	 * Red-black tree whose node keys are RootWrapper segments. compare orders two wrappers by
	 * their current root keys, and that order holds only while segments cover disjoint key ranges,
	 * because then any key inside a segment sorts it the same way against every other segment.
	 */
	protected RootWrapper rootOfRootWrapperList;
	/**
	 * When null, keys are compared by natural ordering and must implement Comparable.
	 */
	protected Comparator comparator;


	/**
	 * Both constructors create the wrapper list; the second also sets the comparator.
	 */
	public SegmentedRedBlackTree() {
			rootOfRootWrapperList = new RootWrapper();
	}

	public SegmentedRedBlackTree( Comparator comparator) {
			this();
			this.comparator = comparator;
	}

	/**
	 * Inserts the wrapper into the segment tree with rebalancing. A wrapper whose root key
	 * compares equal to one already listed is not added, because putWithoutFix returns null on an
	 * equal key.
	 */
	protected void addRootWrapperToList(RootWrapper rootWrapper) {
		put(rootOfRootWrapperList,rootWrapper);
	}

	/**
	 * Uses the flagged remove with the flag off, so the list is never treated as a one-node
	 * segment to be dropped. A wrapper that is not found leaves the list unchanged.
	 */
	protected void removeFromRootWrapperList(RootWrapper rootWrapper){
		remove(rootOfRootWrapperList,rootWrapper,false);
	}

	/**
	 * Factory for every node this class creates, so a subclass can supply its own node type. When
	 * the node is added through put, fixAfterInsertion overwrites the color set here.
	 */
	protected RBTreeNode createRBTreeNode( Object key,RBTreeNode parent){
		return new RBTreeNode(key, parent);
	}

	/**
	 * Hooks called by swapPosition just before and just after two nodes trade places; both do
	 * nothing here.
	 */
	protected void preSwapPosition( RootWrapper wrapper , RBTreeNode left , RBTreeNode right){}
	protected void postSwapPosition( RootWrapper wrapper){}

	/**
	 * True when key lies between the segment's smallest and largest keys inclusive. For example, a
	 * segment holding 10, 20, 30 can contain 25 even though 25 is absent.
	 */
	public  boolean canContain(RootWrapper rootWrapper, Object key){
		return compare( firstKey(rootWrapper), key)<=0 && compare(lastKey(rootWrapper) , key)>=0;
	}

	/**
	 * Applies the same rules as the two-argument compare; the wrapper argument does not change the
	 * result.
	 */
	private int compare(RootWrapper rootWrapper, Object key1, Object key2) {
		if (key1 == key2)
			return 0;
		if (key1 instanceof RootWrapper && key2 instanceof RootWrapper)
			return compare(((RootWrapper) key1).getRoot().getKey(), ((RootWrapper) key2).getRoot().getKey());
		return compare(key1, key2);
	}

	/**
	 * Identical references compare equal without calling the comparator. Two RootWrapper keys are
	 * ordered by their root keys, which is how the wrapper list is sorted.
	 */
	protected int compare(Object key1, Object key2) {
		if (key1 == key2)
			return 0;
		if (key1 instanceof RootWrapper && key2 instanceof RootWrapper)
			return compare(((RootWrapper) key1).getRoot().getKey(), ((RootWrapper) key2).getRoot().getKey());
		// Without a comparator, key1 is cast to Comparable, so a key lacking that interface raises
		// ClassCastException.
		return comparator == null ? ((Comparable) key1).compareTo(key2) : comparator.compare(key1, key2);
	}

	public boolean containsKey(RootWrapper rootWrapper, Object key) {
		return getNode(rootWrapper, key) != null;
	}

	/**
	 * Binary-search descent: returns the node whose key compares equal, or null when the walk runs
	 * past a leaf.
	 */
	public RBTreeNode getNode(RootWrapper rootWrapper, Object key) {
		RBTreeNode node = rootWrapper.getRoot();
		while (node != null) {
			int cmp = compare(rootWrapper, key, node.key);
			if (cmp == 0)
				return node;
			else if (cmp < 0)
				node = node.left;
			else
				node = node.right;
		}
		return null;
	}

        public  Comparator getComparator() {
            return comparator;
        }

        /**
         * A null wrapper gives null, and so does an empty one, since firstNode then returns null
         * and getKey maps that to null.
         */
        public Object firstKey(RootWrapper rootWrapper) {
              return rootWrapper ==null ?null : getKey(firstNode(rootWrapper));
        }

        public  Object lastKey(RootWrapper rootWrapper) {
              return rootWrapper==null ? null :getKey(lastNode(rootWrapper));
        }
      
        public  Object getKey( RBTreeNode rbTreeNode) {
          return rbTreeNode == null? null :rbTreeNode.key;
        }

	/**
	 * Follows left links from the root to the smallest node; null for an empty tree.
	 */
	protected   RBTreeNode firstNode(RootWrapper rootWrapper) {
		RBTreeNode node = rootWrapper.getRoot();
		if (node != null)
			while (node.left != null)
				node = node.left;
		return node;
	}

	/**
	 * Follows right links from the root to the largest node; null for an empty tree.
	 */
	protected   RBTreeNode lastNode(RootWrapper rootWrapper){
		RBTreeNode node = rootWrapper.getRoot();
		if (node != null)
			while (node.right != null)
				node = node.right;
		return node;
	}
        
      

        /**
         * Returns the node with the smallest key at or above key, or null. An equal key returns at
         * once; when key is smaller and there is no left child, the current node is the least key
         * above it.
         */
        public   RBTreeNode getCeilNode(RootWrapper rootWrapper , Object key) {
                RBTreeNode node = rootWrapper.getRoot();
                if(node==null)
                        return null;
		while (true){
			int cmp = compare(rootWrapper,key,node.key);
			if (cmp==0)
                            return node;
			else if (cmp<0)
				if (node.left!=null)
					node = node.left;
				else
                                    return node;
			else
				if (node.right!=null)
					node = node.right;
				else {
					// Key is larger than everything on this path, so climb while arriving from a
					// right child. The first ancestor entered from its left holds the next larger
					// key. Example: tree 20 with children 10 and 30, key 35: 30 has no right child
					// and is 20's right child, and 20 has no parent, so the result is null.
					RBTreeNode parent = node.parent;
					RBTreeNode child = node;
					while (parent!=null && child==parent.right) {
						child = parent;
						parent = parent.parent;
					}
                                    return  parent;
				}
		}
	}


        /**
         * Mirror of getCeilNode: the node with the largest key at or below key. Example: tree 20
         * with children 10 and 30, key 15: 15<20 moves to 10, 15>10 and 10 has no right child, so
         * 10 is returned.
         */
        public  RBTreeNode getFloorNode( RootWrapper rootWrapper,Object key) {
                RBTreeNode node = rootWrapper.getRoot();
                if(node==null)
                        return null;
		while (true) {
			int cmp = compare(rootWrapper,key,node.key);
			if (cmp == 0)
                            return node;
			else if (cmp > 0)
				if (node.right != null)
					node = node.right;
				else
                                    return node;
			else
				if (node.left != null)
					node = node.left;
				else {
					// Key is smaller than everything on this path, so climb while arriving from a
					// left child; the first ancestor entered from its right is the next smaller
					// key, or null.
					RBTreeNode parent = node.parent;
					RBTreeNode ch = node;
					while (parent != null && ch == parent.left) {
						ch = parent;
						parent = parent.parent;
					}
                                    return  parent;
				}
		}
	}

	/**
	 * Node with the smallest key strictly greater than key, whether or not key is present. An
	 * equal key sends the search right, so a matching node is never returned.
	 */
	public  RBTreeNode getNextNode(RootWrapper rootWrapper ,Object key) {
		RBTreeNode node = rootWrapper.getRoot();
                if(node==null)
                    return null;
                while (true) {
			if ( compare(rootWrapper, key ,node.key)<0)
				if (node.left != null)
					node = node.left;
				else
                                    return node;
			else
				if (node.right != null)
					node = node.right;
				else {
					RBTreeNode parent = node.parent;
					RBTreeNode ch = node;
					while (parent != null && ch == parent.right) {
						ch = parent;
						parent = parent.parent;
					}
                                    return  parent;
				}
		}
	}

	/**
	 * Node with the largest key strictly less than key. An equal key sends the search left, so a
	 * matching node is never returned.
	 */
	public  RBTreeNode getPrecedingNode(RootWrapper rootWrapper ,Object key) {
		RBTreeNode node = rootWrapper.getRoot();
                if(node==null)
                    return null;                
		while (true) {
			if ( compare(rootWrapper, key, node.key)>0)
				if (node.right != null)
					node = node.right;
				else
                                    return node;
			else
				if (node.left != null)
					node = node.left;
				else {
					RBTreeNode parent = node.parent;
					RBTreeNode ch = node;
					while (parent != null && ch == parent.left) {
						ch = parent;
						parent = parent.parent;
					}
                                    return  parent;
				}
		}
	}

        /**
         * Null is what putWithoutFix returns for a duplicate key, and then there is nothing to
         * rebalance.
         */
        public void invokeFixAfterInsertion(RootWrapper rootWrapper ,RBTreeNode x) {
            if(x!=null)
                fixAfterInsertion(rootWrapper,x);
        }

	/**
	 * Insertion rebalancing. The new node is painted red, and while its parent is also red, either
	 * a red uncle is recoloured and the conflict moves two levels up, or rotations at the parent
	 * and grandparent end the loop.
	 */
	private  void fixAfterInsertion(RootWrapper rootWrapper ,RBTreeNode x) {
		x.color = RED;
		// x is checked against the root before x.parent is read, since the root has no parent; a
		// false color means the parent is red.
		while (x != null && x != rootWrapper.getRoot() && !x.parent.color) {
			if (parentOf(x) == leftOf(parentOf(parentOf(x)))) {
				RBTreeNode y = rightOf(parentOf(parentOf(x)));
				// Uncle is red; colorOf treats a missing uncle as black, so that case takes the
				// rotation branch.
				if (!colorOf(y)) {
					setColor(parentOf(x), BLACK);
					setColor(y, BLACK);
					setColor(parentOf(parentOf(x)), RED);
					x = parentOf(parentOf(x));
				} else {
					// x is an inner grandchild, so it is first rotated to the outer side; then a
					// single rotation at the grandparent finishes.
					if (x == rightOf(parentOf(x))) {
						x = parentOf(x);
						rotateLeft(rootWrapper,x);
					}
					setColor(parentOf(x), BLACK);
					setColor(parentOf(parentOf(x)), RED);
					if (parentOf(parentOf(x)) != null)
						rotateRight(rootWrapper,parentOf(parentOf(x)));
				}
			} else {
				RBTreeNode y = leftOf(parentOf(parentOf(x)));
				if (!colorOf(y)) {
					setColor(parentOf(x), BLACK);
					setColor(y, BLACK);
					setColor(parentOf(parentOf(x)), RED);
					x = parentOf(parentOf(x));
				} else {
					// Mirror case: an inner left grandchild is rotated to the outer side before
					// the left rotation at the grandparent.
					if (x == leftOf(parentOf(x))) {
						x = parentOf(x);
						rotateRight(rootWrapper,x);
					}
					setColor(parentOf(x), BLACK);
					setColor(parentOf(parentOf(x)), RED);
					if (parentOf(parentOf(x)) != null)
						rotateLeft(rootWrapper,parentOf(parentOf(x)));
				}
			}
		}
		// The root always ends black, which also covers a fresh single-node tree.
		rootWrapper.getRoot().color = BLACK;
	}

	/**
	 * p.right must be non-null. r takes p's place, p becomes r's left child, and r's former left
	 * subtree becomes p's right, so in-order order is unchanged. When p was the root, the wrapper
	 * is updated through setRootWrapperRoot so subclasses see it.
	 */
	protected  void rotateLeft(RootWrapper rootWrapper ,RBTreeNode p) {
		RBTreeNode r = p.right;
		p.right = r.left;
		if (r.left != null)
			r.left.parent = p;
		r.parent = p.parent;
		if (p.parent == null)
			setRootWrapperRoot(rootWrapper, r);
		else if (p.parent.left == p)
			p.parent.left = r;
		else
			p.parent.right = r;
		r.left = p;
		p.parent = r;
	}

	/**
	 * Mirror of rotateLeft: p.left must be non-null; it rises into p's place and p becomes its
	 * right child.
	 */
	protected  void rotateRight(RootWrapper rootWrapper ,RBTreeNode p) {
		RBTreeNode l = p.left;
		p.left = l.right;
		if (l.right != null) l.right.parent = p;
		l.parent = p.parent;
		if (p.parent == null)
			setRootWrapperRoot(rootWrapper,l);
		else if (p.parent.right == p)
			p.parent.right = l;
		else p.parent.left = l;
		l.right = p;
		p.parent = l;
	}

	/**
	 * Null children count as black, following the red-black leaf rule, so callers can test missing
	 * nodes without null checks.
	 */
	private static boolean colorOf(RBTreeNode p) {
		return (p == null ? BLACK : p.color);
	}

	private static RBTreeNode parentOf(RBTreeNode p) {
		return (p == null ? null : p.parent);
	}

	private static void setColor(RBTreeNode p, boolean c) {
		if (p != null) p.color = c;
	}

	private static RBTreeNode leftOf(RBTreeNode p) {
		return (p == null) ? null : p.left;
	}

	private static RBTreeNode rightOf(RBTreeNode p) {
	   return (p == null) ? null : p.right;
	}

	/**
	 * Removes key from the segment and rebalances; the return value follows the flagged version
	 * below.
	 */
	protected boolean remove(RootWrapper rootWrapper  , Object key) {
            return remove( rootWrapper, key , true);
	}

	
        /**
         * Returns false only when flag is set and key is the segment's sole node. In that case the
         * wrapper is taken out of the wrapper list and its own tree is left as it is. Otherwise
         * the node is unlinked and rebalanced, and true is returned, also when key was absent.
         */
        private boolean remove(RootWrapper rootWrapper  , Object key , boolean flag) {
		RBTreeNode p = getNode(rootWrapper , key);
		if (p != null){
                    // Sole-node test: the found node matches the root key and has no children.
                    if ( flag && compare(p.getKey(),rootWrapper.getRoot().getKey())==0 && p.left==null && p.right==null ){
                            removeFromRootWrapperList(rootWrapper);
                            return false;
                    }
                    // deleteNodeWithoutFix returns a node only when a black node was spliced out
                    // above a child, and that child is what fixAfterDeletion must repair.
                    invokeFixAfterDeletion(rootWrapper,deleteNodeWithoutFix(rootWrapper,p));
		}
                return true;
	}
           
        /**
         * Structural deletion. A node with two children first trades places and colors with its
         * in-order successor, so p then has at most one child. Node objects move rather than keys,
         * so each key stays in its own node.
         */
        public RBTreeNode deleteNodeWithoutFix(RootWrapper rootWrapper , RBTreeNode p) {
		if (p.left != null && p.right != null)
			swapPosition(rootWrapper , successor(p), p);
		// sn is p's only remaining child, if any.
		RBTreeNode sn = p.left != null ? p.left : p.right;
		if (sn != null) {
			sn.parent = p.parent;
			if (p.parent == null)
				setRootWrapperRoot( rootWrapper , sn);
			else if (p == p.parent.left)
				replaceParentLeft(p,sn);
			else
				replaceParentRight(p , sn);
			p.left = p.right = p.parent = null;
			// Splicing out a black node leaves its path one black short, so the child is returned
			// for the caller to repair.
			if (p.color == BLACK)
                            return sn;
		} else if (p.parent == null)
			setRootWrapperRoot( rootWrapper , null);
		else {
			// A black leaf is repaired while still attached, so fixAfterDeletion can treat it as
			// the doubly-black position and reach its sibling and parent; it is unlinked only
			// afterwards.
			if (p.color == BLACK)
				fixAfterDeletion(rootWrapper, p);
			// Rotations during the fix can change p's parent, so the side is tested again here.
			if (p.parent != null) {
				if (p == p.parent.left)
					p.parent.left = null;
				else if (p == p.parent.right)
					p.parent.right = null;
				p.parent = null;
			}
		}
                return null;
	}

        /**
         * Overridable hooks that put the spliced child on the deleted node's parent, on the left
         * or the right.
         */
        protected void replaceParentLeft(RBTreeNode p , RBTreeNode sn){
            p.parent.left=sn;
        }

        protected void replaceParentRight(RBTreeNode p,RBTreeNode sn){
            p.parent.right=sn;
        }

        public void invokeFixAfterDeletion(RootWrapper rootWrapper ,RBTreeNode x){
            if(x!=null)
                fixAfterDeletion(rootWrapper,x);
        }

	/**
	 * Deletion rebalancing for a doubly-black x. A red sibling is rotated up so the sibling
	 * becomes black. A black sibling with two black children is turned red and the deficit moves
	 * to the parent. Otherwise one or two rotations absorb it, and x is set to the root to end the
	 * loop.
	 */
	private  void fixAfterDeletion(RootWrapper rootWrapper , RBTreeNode x) {
		while (x != rootWrapper.getRoot() && colorOf(x) == BLACK) {
			if (x == leftOf(parentOf(x))) {
				RBTreeNode sib = rightOf(parentOf(x));
				if (colorOf(sib) == RED) {
					setColor(sib, BLACK);
					setColor(parentOf(x), RED);
					rotateLeft(rootWrapper, parentOf(x));
					sib = rightOf(parentOf(x));
				}
				if (colorOf(leftOf(sib)) == BLACK && colorOf(rightOf(sib)) == BLACK) {
					setColor(sib, RED);
					x = parentOf(x);
				} else {
					// The far child of the sibling is black but the near one is red, so the
					// sibling is rotated to bring the red child to the far side before the final
					// rotation.
					if (colorOf(rightOf(sib)) == BLACK) {
						setColor(leftOf(sib), BLACK);
						setColor(sib, RED);
						rotateRight(rootWrapper, sib);
						sib = rightOf(parentOf(x));
					}
					// Final case: the sibling takes the parent's color, the parent and the far
					// child become black, and rotating at the parent restores the missing black.
					setColor(sib, colorOf(parentOf(x)));
					setColor(parentOf(x), BLACK);
					setColor(rightOf(sib), BLACK);
					rotateLeft(rootWrapper, parentOf(x));
					x = rootWrapper.getRoot();
				}
			} else {
				RBTreeNode sib = leftOf(parentOf(x));
				if (colorOf(sib) == RED) {
					setColor(sib, BLACK);
					setColor(parentOf(x), RED);
					rotateRight(rootWrapper,parentOf(x));
					sib = leftOf(parentOf(x));
				}
				if (colorOf(rightOf(sib)) == BLACK && colorOf(leftOf(sib)) == BLACK) {
					setColor(sib, RED);
					x = parentOf(x);
				} else {
					// Mirror of the near-red-child case for an x on the right.
					if (colorOf(leftOf(sib)) == BLACK) {
						setColor(rightOf(sib), BLACK);
						setColor(sib, RED);
						rotateLeft(rootWrapper,sib);
						sib = leftOf(parentOf(x));
					}
					setColor(sib, colorOf(parentOf(x)));
					setColor(parentOf(x), BLACK);
					setColor(leftOf(sib), BLACK);
					rotateRight(rootWrapper,parentOf(x));
					x = rootWrapper.getRoot();
				}
			}
		}
		// Painting x black absorbs the extra black when the loop stopped at a red node or at the
		// root.
		setColor(x, BLACK);
	}

         /**
          * Exchanges the tree positions of two nodes, re-linking parents and children both ways
          * and swapping colors so each position keeps its color. It also handles one node being
          * the other's parent, which happens when the successor is node's right child.
          */
         private  void swapPosition(RootWrapper rootWrapper , RBTreeNode old , RBTreeNode node) {
             
                preSwapPosition( rootWrapper , old , node);
		
		RBTreeNode oldParent = old.parent;
		RBTreeNode oldLeft = old.left;
		RBTreeNode oldRight = old.right;

		RBTreeNode nodeParent = node.parent;
		RBTreeNode nodeLeft = node.left;
		RBTreeNode nodeRight = node.right;

		// Side flags are taken before any link changes, because the assignments below overwrite
		// the parent links they come from.
		boolean oldLeftChild = (oldParent == null ? false :  (old == oldParent.left));
		boolean nodeLeftChild = (nodeParent == null ? false : (node == nodeParent.left));

                //move old into node's position.
		if (old == nodeParent){
			old.parent = node;
			if (nodeLeftChild){
				node.left = old;
				node.right = oldRight;
			}else {
				node.right = old;
                                node.left = oldLeft;
                        }
                }else{
			old.parent = nodeParent;
			if (nodeParent != null)
				if (nodeLeftChild)
					nodeParent.left = old;
				else
					nodeParent.right = old;
			node.left = oldLeft;
			node.right = oldRight;
		}

		// This is the case deleteNodeWithoutFix produces when the successor old is node.right. old
		// moves into node's place, node becomes old.right, and node takes old's former children.
		// Example: p with right child s, and s has no left child: afterwards s is above and p is
		// s.right.
		if (node == oldParent){
			node.parent = old;
			if (oldLeftChild){
				old.left = node;
				old.right = nodeRight;
			}else {
				old.right = node;
                                old.left = nodeLeft;
                        }
                }else{
			node.parent = oldParent;
			if (oldParent != null)
                            if (oldLeftChild)
                                    oldParent.left = node;
                            else
                                    oldParent.right = node;
			old.left = nodeLeft;
			old.right = nodeRight;
		}

		// Children taken from the other node still point to their former parent, so every child's
		// parent link is reset.
		if (old.left != null) old.left.parent = old;
		if (old.right != null) old.right.parent = old;
		if (node.left != null) node.left.parent = node;
		if (node.right != null) node.right.parent = node;

		boolean tempColor = old.color;
		old.color = node.color;
		node.color = tempColor;

		// If either node was the root, the wrapper's root must now name the other one.
		if (rootWrapper.getRoot() == old)
			setRootWrapperRoot(rootWrapper , node);
		else if (rootWrapper.getRoot() == node)
			setRootWrapperRoot(rootWrapper , old);
                
                postSwapPosition(rootWrapper);
	}

        /**
         * In-order successor: the leftmost node of the right subtree, else the first ancestor
         * reached from a left child, else null for the maximum. deleteNodeWithoutFix calls it only
         * on nodes with two children, so only the first branch is used there.
         */
        private RBTreeNode successor(RBTreeNode node) {
		if (node == null)
                    return null;
		else if (node.right != null) {
			RBTreeNode p = node.right;
			while (p.left != null)
				p = p.left;
                        return p;
		} else {
			RBTreeNode p = node.parent;
			RBTreeNode ch = node;
			while (p != null && ch == p.right) {
				ch = p;
				p = p.parent;
			}
                        return p;
		}
	}

        /**
         * Insert with rebalancing; adding a key that is already present changes nothing.
         */
        protected void put(RootWrapper rootWrapper , Object key) {
		invokeFixAfterInsertion(rootWrapper , putWithoutFix( rootWrapper , key));
        }
        
        /**
         * Binary-search insertion without rebalancing. Returns the new node, or null when an equal
         * key exists. A non-null result must go through invokeFixAfterInsertion before the tree is
         * balanced again.
         */
        public RBTreeNode putWithoutFix(RootWrapper rootWrapper , Object key){            
                RBTreeNode t =rootWrapper.getRoot();
		if (t == null) {
			// Empty tree: the new node becomes the root by assigning the wrapper's field directly.
			rootWrapper.root = createRBTreeNode( key,null);
			return rootWrapper.getRoot();
		} else {
			for (;;) {
				int cmp = compare(rootWrapper , key, t.key);
				if (cmp == 0) {
                                    return  null;
                                } else if (cmp < 0) {
					if (t.left != null)
						t = t.left;
					else {
						t.left = createRBTreeNode( key,t);
                                                return t.left;
					}

				} else {
					if (t.right != null)
						t = t.right;
					else {
						t.right = createRBTreeNode(key,t);
                                                return t.right;
					}
				}
			}
		}
        }

	/**
	 * Single overridable point where rotations, deletions, swaps and splits change a wrapper's
	 * root.
	 */
	protected void setRootWrapperRoot(RootWrapper rootWrapper ,RBTreeNode root){
		rootWrapper.setRoot(root);
	}

        /**
         * Splits rootWrapper's tree around key: keys below key go into list1, keys above go into
         * list2, and a node equal to key is dropped. Pieces are added to whatever the lists
         * already hold. rootWrapper's root is reassigned as the walk descends, so its tree is used
         * up.
         */
        public  void breakTree( RootWrapper rootWrapper , Object key , RootWrapper list1 , RootWrapper list2){
                RBTreeNode root = rootWrapper.getRoot();
                if ( root==null)
                        return;
                Object rootKey = root.getKey();
                RBTreeNode left = root.left;
                RBTreeNode right = root.right;
                int cmp = compare(rootKey , key);
                
                // Root equals key: its left subtree belongs to list1, its right to list2, and the
                // root itself is not kept.
                if ( cmp==0){
                    if( left==null && right==null)
                        return;
                    RootWrapper newWrapper1 = new RootWrapper();
                    RootWrapper newWrapper2 = new RootWrapper();
                    boolean listInUse1 = true;
                    boolean listInUse2 = true;
                    // An empty target list simply adopts the subtree; a non-empty one receives it
                    // through joinTrees. An absent subtree leaves its new wrapper empty, and
                    // joinTrees then returns the list unchanged.
                    if (list1.getRoot()==null){
                        setRootWrapperRoot(list1 , left);
                        listInUse1=false;
                    }else if ( left!=null){
                        setRootWrapperRoot(newWrapper1,left);
                    }
                    if (list2.getRoot()==null){
                        setRootWrapperRoot(list2 , right);
                        listInUse2=false;
                    }else if ( right!=null){
                        setRootWrapperRoot(newWrapper2,right);
                    }
                    if ( listInUse1)
                        list1.setRoot(joinTrees(list1,newWrapper1).getRoot());
                    if ( listInUse2)
                        list2.setRoot(joinTrees(list2,newWrapper2).getRoot());
                    return ;
                }
                // Root is greater than key, so the root and its right subtree belong to list2 and
                // the search continues in the left subtree.
                if ( cmp >0){
                    if ( left==null && right==null){
                            if ( list2.getRoot()==null)
                                setRootWrapperRoot(list2,root);
                            else{
                                // The old node is detached and its key is reinserted into list2 as
                                // a fresh node.
                                makeLinksNull(root);
                                put(list2,rootKey);                                
                            }
                            return;
                    }
                    // With list2 empty, the right subtree becomes list2 and the root key is
                    // inserted into it. With no right subtree, the root node itself becomes list2
                    // once its left link is cut.
                    if ( list2.getRoot()==null){
                            if ( right!=null){
                                setRootWrapperRoot(list2,right);
                                makeLinksNull(root);
                                put( list2 , rootKey);
                            } else {
                                root.left=null;
                                setRootWrapperRoot(list2, root);
                            }
                    }else if ( right==null){
                        makeLinksNull(root);
                        put( list2 ,rootKey);
                    } else{
                        // The right subtree plus the root key form a tree that joinTrees merges
                        // with list2. Since the walk moves left after each step, every piece added
                        // to list2 is smaller than what earlier steps gave it.
                        RootWrapper newWrapper = new RootWrapper(right);
                        makeLinksNull(root);
                        put(newWrapper,rootKey);
                        list2.setRoot( joinTrees(newWrapper, list2).getRoot());
                    }
                    if (left==null)
                        return;
                    // The left subtree becomes the tree still to be split.
                    setRootWrapperRoot(rootWrapper , left );
                    breakTree(rootWrapper , key , list1, list2);
                    return;
                }                
                // Root is less than key: the mirror of the case above, with the root and its left
                // subtree going to list1 and the walk continuing right.
                if ( left==null && right==null){
                    if ( list1.getRoot() == null)
                        setRootWrapperRoot( list1 , root);
                    else{
			makeLinksNull(root);
                        put( list1 , rootKey);
                    }
                    return;
                }

                if ( list1.getRoot()==null){
                        if ( left!=null){
                            setRootWrapperRoot( list1 , left );
                            makeLinksNull(root);
                            put( list1 , rootKey);
                        }else{
                            root.right=null;
                            setRootWrapperRoot( list1 , root);
                        }
                }else if ( left==null){
                    makeLinksNull(root);
                    put( list1 , rootKey);                    
                }else{
                  // Since the walk moves right after each step, the left subtree plus the root key
                  // is larger than what list1 already holds from earlier steps.
                  RootWrapper newWrapper = new RootWrapper(left);
                  makeLinksNull(root);
                  put( newWrapper , rootKey);
                  list1.setRoot(joinTrees(newWrapper,list1).getRoot());
                }
                if( right==null)
                    return;
                setRootWrapperRoot(rootWrapper,right);
                breakTree(rootWrapper, key, list1, list2);
        }    

	/**
	 * Return null if no root wrapper found.
	 */
	public  RootWrapper getRootWrapper(Object key) {
		if(key==null){
			throw new IllegalArgumentException("<<<<<<<<<<<<<<<can't pass null to getRoot>>>>>>>>>>>");
		}
		// Descends the wrapper list. A segment whose range covers key is returned; otherwise the
		// search goes left when key is below that segment's root key. Example: segments 1..5 and
		// 10..15 with key 7 match neither range, and the descent ends at a missing child, giving
		// null.
		RBTreeNode t = null;
		if (rootOfRootWrapperList != null && (t = rootOfRootWrapperList.getRoot()) != null) {
			while (true) {
				RootWrapper rootWrapper = ((RootWrapper) t.getKey());
				if (canContain(rootWrapper,key)){
					return rootWrapper;
                                }else if ( compare(key ,rootWrapper.getRoot().getKey())<0) {
					if (t.left != null)
						t = t.left;
					else
                                            return null ;
				}else {
					if (t.right != null)
						t = t.right;
					else
                                            return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the key of the lowest node whose subtree spans both keys, found by descending while
	 * both keys lie on the same side. Example: tree 20 with children 10 and 30: keys 10 and 30
	 * split at 20, so 20 is returned; keys 20 and 30 return 20 because it matches key1.
	 */
	public  Object getCommonAncestor(RootWrapper rootWrapper, Object key1, Object key2 ){
		if (compare(rootWrapper, key1,key2)==0)
			return key1;
		return getCommonAncestor(rootWrapper.getRoot(),key1,key2);
	}

	private  Object getCommonAncestor(RBTreeNode root , Object key1 , Object key2){
		Object rootKey = root.getKey();
		int root_c1 = compare( rootKey, key1);
		int root_c2 = compare( rootKey , key2);
		if ( root_c1==0)
			return key1;
		if (root_c2==0)
			return key2;
		if ( root_c1<0 && root_c2<0)
			return getCommonAncestor(root.getRight(),key1,key2);
		if ( root_c1>0 && root_c2>0)
			return getCommonAncestor(root.getLeft(),key1,key2);
		return rootKey;
	}

	/**
	 * Either returns next root wrapper or null.
	 */
	public  RootWrapper getNextRootWrapper(RootWrapper rootWrapper ) {
		// Searches the list with the wrapper itself as the key, so the comparison is by root keys
		// and an equal root key steps right, to the strictly later segment.
		if (rootOfRootWrapperList==null)
                    return null;
		RBTreeNode node = getNextNode(rootOfRootWrapperList ,rootWrapper);
                if ( node == null)
                    return null;
                else
                    return (RootWrapper)node.getKey();
	}

	/**
	 * Either returns previous root wrapper or null.
	 */
	public  RootWrapper getPreviousRootWrapper(RootWrapper rootWrapper ) {
		if (rootOfRootWrapperList==null)
                    return null;
		// Same search as getNextRootWrapper in the other direction, giving the segment with the
		// next smaller root key.
		RBTreeNode node = getPrecedingNode(rootOfRootWrapperList ,rootWrapper);
                if ( node == null)
                    return null;
                else
                    return  (RootWrapper)node.getKey();
	}

         /**
	 * Returns the root wrapper containing the key, else the next one, else null.
	 */
	public  RootWrapper getCeilRootWrapper(Object key) {
                if ( rootOfRootWrapperList==null)
                    return null;
		RBTreeNode node = rootOfRootWrapperList.getRoot();
                if ( node==null)
                    return null;
                for (;;) {
                    RootWrapper rootWrapper = ((RootWrapper) node.getKey());
                    if (canContain(rootWrapper,key))
                        return rootWrapper;
                    else if ( compare(key,rootWrapper.getRoot().getKey())<0) {
			if (node.left != null)
                            node = node.left;
			else
                            return rootWrapper;
                    }else {
			if (node.right != null)
                            node = node.right;
			else{
                            // key lies above this segment and there is nothing to the right, so
                            // climb to the first ancestor entered from the left, which is the
                            // nearest later segment, or null.
                            RBTreeNode parent = node.parent;
                            RBTreeNode child = node;
                            while (parent != null && child == parent.right) {
                                child = parent;
                                parent = parent.parent;
                            }
                            return  parent==null ? null : (RootWrapper)parent.getKey();
                        }
                    }
		}
	}

	/**
	 * Return null if no next root wrapper found.
	 */
	public  RootWrapper getNextRootWrapperOfKey(Object key) {
                // Compares key only with each segment's root key, not its range, so the result is
                // the first segment whose root key exceeds key. A segment containing key qualifies
                // when key is below its root key.
                if ( rootOfRootWrapperList==null)
                    return null;
		RBTreeNode node = rootOfRootWrapperList.getRoot();
                if ( node==null)
                    return null;
                for (;;) {
                        RootWrapper rootWrapper = ((RootWrapper) node.getKey());
                        if ( compare(key,rootWrapper.getRoot().getKey())<0){
			if (node.left != null)
                            node = node.left;
			else
                            return rootWrapper;
                    }else {
			if (node.right != null)
                            node = node.right;
			else{
                            RBTreeNode parent = node.parent;
                            RBTreeNode child = node;
                            while (parent != null && child == parent.right) {
                                child = parent;
                                parent = parent.parent;
                            }
                            return  parent==null ? null : (RootWrapper)parent.getKey();
                        }
                    }
		}
	}

	/**
	 * Return null if no previous root wrapper found.
	 */
	public  RootWrapper getPreviousRootWrapperOfKey(Object key) {
                // Mirror of getNextRootWrapperOfKey: the last segment whose root key is less than
                // key.
                if ( rootOfRootWrapperList==null)
                    return null;
		RBTreeNode node = rootOfRootWrapperList.getRoot();
                if ( node==null)
                    return null;
                for (;;) {
                    if ( compare(key,((RootWrapper)node.getKey()).getRoot().getKey())>0){
			if (node.right != null)
                            node = node.right;
			else
                            return (RootWrapper)node.getKey();
                    }else {
			if (node.left != null)
                            node = node.left;
			else{
                            RBTreeNode parent = node.parent;
                            RBTreeNode child = node;
                            while (parent != null && child == parent.left) {
                                child = parent;
                                parent = parent.parent;
                            }
                            return  parent==null ? null : (RootWrapper)parent.getKey();                            
                        }
                    }
		}
	}
	
	/**
	 * Returns the root wrapper containing the key, else the previous one, else null.
	 */
	public  RootWrapper getFloorRootWrapper(Object key) {
                if ( rootOfRootWrapperList==null)
                    return null;
		RBTreeNode node = rootOfRootWrapperList.getRoot();
                if ( node==null)
                    return null;
                for (;;) {
                    RootWrapper rootWrapper = ((RootWrapper) node.getKey());
                    // Mirror of getCeilRootWrapper: the segment covering key, else the nearest one
                    // before it, else null.
                    if (canContain(rootWrapper,key))
                        return rootWrapper;
                    else if ( compare(key,rootWrapper.getRoot().getKey())>0) {
			if (node.right != null)
                            node = node.right;
			else
                            return (RootWrapper)node.getKey();
                    }else {
			if (node.left != null)
                            node = node.left;
			else{
                            RBTreeNode parent = node.parent;
                            RBTreeNode child = node;
                            while (parent != null && child == parent.left) {
                                child = parent;
                                parent = parent.parent;
                            }
                            return  parent==null ? null : (RootWrapper)parent.getKey();
                        }
                    }
		}
	}

	/**
	 * The leftmost and rightmost list entries, that is, the segments with the smallest and largest
	 * root keys.
	 */
	public   RootWrapper getFirstRootWrapper(){
             return rootOfRootWrapperList==null ? null : (RootWrapper)firstKey(rootOfRootWrapperList);
	}

	public   RootWrapper getLastRootWrapper(){
             return rootOfRootWrapperList==null ? null : (RootWrapper)lastKey(rootOfRootWrapperList);
	}

	/**
	 * Takes off the wrapper list every segment whose root key lies strictly between the two keys,
	 * in either argument order; equal keys remove nothing. Each pass restarts at the list root
	 * because a removal rebalances the list tree. Example: root keys 3, 8, 12 with keys 12 and 2:
	 * swapped to 2..12, 3 and 8 are removed, then a pass finds nothing.
	 */
	public  void removeRootWrappersWithIn(Object key1,Object key2){
                if ( rootOfRootWrapperList ==null)
                    return;
		int cmp = compare( key1 , key2);
                if ( cmp==0)
                    return;
                if ( cmp>0){
                    Object t= key1;
                    key1=key2;
                    key2=t;
                }
		for(;true;)
                    if (!removeNodeInBetween(rootOfRootWrapperList.getRoot(), key1 , key2 )){
                        break;
                    }
	}

        /**
         * One descent: removes the first segment found whose root key is strictly inside the range
         * and returns true. It goes left when the root key is at or above key2 and right when it
         * is at or below key1, and returns false at a missing child.
         */
        private boolean removeNodeInBetween(RBTreeNode node,Object key1,Object key2){
            if ( node==null)
                return false;
            RootWrapper rootWrapper = (RootWrapper)node.getKey();
            Object rootWrapperKey = rootWrapper.getRoot().getKey();
            int key1_c = compare( key1 , rootWrapperKey);
            int key2_c = compare(key2 , rootWrapperKey);
            if (key1_c<0 && key2_c >0 ){
                removeFromRootWrapperList(rootWrapper);
                return true;
            }else if ( key1_c<0 && key2_c<=0 )
                node=node.left;
            else if ( key1_c>=0 &&  key2_c>0)
                node=node.right;
            return removeNodeInBetween(node,key1,key2);
        }

        /**
         * Prints every segment in ascending order through an in-order walk of the wrapper list.
         */
        public void show(){
            if ( rootOfRootWrapperList.getRoot() !=null)
                show(rootOfRootWrapperList.getRoot());
        }
        
        private void show( RBTreeNode node ){
            if ( node.left!=null)
                show(node.left);
            ((RootWrapper)node.key).show();
            if ( node.right!=null)
                show(node.right);
        }

        /**
         * Total number of keys over all segments: each list node adds its segment's node count,
         * summed recursively over the list tree.
         */
        protected int getNumberOfEntries(){
            if ( rootOfRootWrapperList.getRoot() != null )
                return getNumberOfEntriesInWrapper(rootOfRootWrapperList.getRoot() , 0);
	    return 0;
        }

        private int getNumberOfEntriesInWrapper( RBTreeNode node , int start  ){
           int entriesInWrapper =  getNumberOfEntries(((RootWrapper)node.key).getRoot(),0);
           start += entriesInWrapper;
           int leftCount = 0;
           int rightCount = 0;
           if ( node.left !=null)
               leftCount += getNumberOfEntriesInWrapper(node.left,start);
           if ( node.right !=null)
               rightCount += getNumberOfEntriesInWrapper(node.right,start);
           return entriesInWrapper + leftCount +rightCount;
        }

        
        /**
         * Node count of a non-null subtree: one plus the counts of both children.
         */
        private int getNumberOfEntries(RBTreeNode node , int start ){
            start++;
            int leftCount=0;
            int rightCount=0;
            if ( node.left!=null)
            	leftCount += getNumberOfEntries(node.left,start);
            if ( node.right!=null)
                rightCount += getNumberOfEntries(node.right,start);
            return 1 + leftCount + rightCount;
        }

        /**
         * If a segment covers key, the ceiling is found inside it and cannot be null, because key
         * is at most that segment's last key. Otherwise the answer is the first key of the next
         * segment, or null past the last one.
         */
        public Object getCeilKey(Object key){
            RootWrapper rootWrapper = getRootWrapper(key);
            if ( rootWrapper != null){
                RBTreeNode node = getCeilNode(rootWrapper, key);
                return node.getKey();
            }
            rootWrapper = getCeilRootWrapper(key);
            return rootWrapper==null? null : firstKey(rootWrapper);
        }

        /**
         * Mirror of getCeilKey: the floor inside the covering segment, else the last key of the
         * previous segment, else null.
         */
        public Object getFloorKey(Object key){
            RootWrapper rootWrapper = getRootWrapper(key);
            if ( rootWrapper!=null)
                return getFloorNode(rootWrapper, key).getKey();
            rootWrapper = getFloorRootWrapper(key);
            return rootWrapper==null? null : lastKey(rootWrapper);
        }

        /**
         * Joins two trees and a key that sorts between them into one red-black tree, returning its
         * wrapper. That may be one of the arguments or a new wrapper. If either tree is empty, the
         * key is simply inserted into the other.
         */
        public  RootWrapper joinTrees(RootWrapper rootWrapper1,Object key,RootWrapper rootWrapper2){
            if ( rootWrapper1==null || rootWrapper2==null)
                throw new InternalError("One or the  RootWrapper is null");
            if ( rootWrapper1.getRoot()==null && rootWrapper2.getRoot()!=null){
                put(rootWrapper2,key);
                return rootWrapper2;
            }else if ( rootWrapper1.getRoot()!=null && rootWrapper2.getRoot()==null){
                put(rootWrapper1,key);
                return rootWrapper1;
            }else if ( rootWrapper1.getRoot()==null &&  rootWrapper2.getRoot()==null ){
                put(rootWrapper1,key);
                return rootWrapper1;
            }
            int blackHeight1 = rootWrapper1.getBlackHeight();
            int blackHeight2 = rootWrapper2.getBlackHeight();
            // Equal black heights: the key becomes a new root, painted black by put as a lone
            // root, with the two old roots as children and the lower one by root key on the left.
            // The black height grows by one.
            if ( blackHeight1 == blackHeight2){
                RootWrapper rootWrapper = new RootWrapper();
                put(rootWrapper,key);
                RBTreeNode newNode = rootWrapper.getRoot();
                RBTreeNode root1 = rootWrapper1.getRoot();
                RBTreeNode root2 = rootWrapper2.getRoot();
                root1.parent=newNode;
                root2.parent=newNode;
                if ( compareRootWrappers(rootWrapper1, rootWrapper2)<0) {
                    newNode.left = root1;
                    newNode.right = root2;
                }else {
                    newNode.left = root2;
                    newNode.right = root1;
                }
                return rootWrapper;
            }
            // rootWrapper1 gets the higher black height
            if ( blackHeight1 < blackHeight2){
                RootWrapper temp = rootWrapper1;
                rootWrapper1 = rootWrapper2;
                rootWrapper2 = temp;
            }
            // When the taller tree's root key is not below the shorter one's, the shorter tree
            // holds the smaller keys and is hung down the taller tree's left side; otherwise it
            // goes down the right side.
            if ( compareRootWrappers(rootWrapper1, rootWrapper2)>=0)
                return joinToLeft(rootWrapper1,rootWrapper2,key);
            else
                return joinToRight(rootWrapper1,rootWrapper2,key);
        }

        /**
         * Orders two segments by their root keys; the same wrapper gives 0.
         */
        protected int compareRootWrappers(RootWrapper rootWrapper1 , RootWrapper rootWrapper2 ){
            if ( rootWrapper1 == rootWrapper2)
                return 0;
            Object key1 = rootWrapper1.getRoot().getKey();
            Object key2 = rootWrapper2.getRoot().getKey();
            return compare(key1,key2);
        }

        
        /**
         * Attaches a shorter tree of smaller keys, with the key between them. The loop walks the
         * taller tree's left spine to the first black node whose black height equals the short
         * tree's. A new key node takes that node's place, with the short tree on its left and the
         * found node on its right, so both sides match. The new node is then painted red and
         * rebalanced as after an insertion.
         */
        private RootWrapper joinToLeft(RootWrapper rootWrapper1 , RootWrapper rootWrapper2 ,Object key){
            int blackHeightShort = rootWrapper2.getBlackHeight();
            int blackHeightTall =  rootWrapper1.getBlackHeight();
            if ( blackHeightTall < blackHeightShort)
                throw new InternalError("blackHeight2 can't be less than blackHeight1 "+ blackHeightShort + " , " + blackHeightTall);
            if (blackHeightShort==0){
                put(rootWrapper1,key);
                return rootWrapper1;
            }
            RBTreeNode node = rootWrapper1.getRoot();
            while( node != null){
                if ( getBlackHeight(node)==blackHeightShort && node.getColor())
                    break;
                node = node.left;
            }
            if ( node == null)
                throw new InternalError("node can't be null.");
            RBTreeNode parent = node.parent;
            RBTreeNode shortRoot = rootWrapper2.root;
            RBTreeNode newNode = createRBTreeNode( key , null);
            newNode.left = shortRoot;
            shortRoot.parent = newNode;
            newNode.right = node;
            node.parent = newNode;
            // If the found node was the taller tree's root, the new node becomes the root of a
            // fresh wrapper and no rebalancing is run.
            if ( parent == null){
                return new RootWrapper(newNode);
            }
            parent.left = newNode;
            newNode.parent = parent;
            invokeFixAfterInsertion( rootWrapper1, newNode);
            return rootWrapper1;
        }

        /**
         * Mirror of joinToLeft for a shorter tree of larger keys: it descends the right spine and
         * puts the short tree on the new node's right.
         */
        private RootWrapper joinToRight(RootWrapper rootWrapper1 , RootWrapper rootWrapper2 ,Object key){
            int blackHeightTall = rootWrapper1.getBlackHeight();
            int blackHeightShort =  getBlackHeight(rootWrapper2.getRoot());
            if ( blackHeightTall < blackHeightShort)
                throw new InternalError("blackHeight1 can't be less than blackHeight2 "+ blackHeightTall + " , " + blackHeightShort);
            if (blackHeightShort==0){
                put(rootWrapper1,key);
                return rootWrapper1;
            }
            RBTreeNode node = rootWrapper1.getRoot();
            while( node != null){
                if ( getBlackHeight(node)==blackHeightShort && node.getColor())
                    break;
                node = node.right;
            }
            if ( node==null)
                throw new InternalError("node can't be null.");
            RBTreeNode parent = node.getParent();
            RBTreeNode shortRoot = rootWrapper2.getRoot();
            RBTreeNode newNode = createRBTreeNode(key,null);
            newNode.right = shortRoot;
            shortRoot.parent = newNode;
            newNode.left=node;
            node.parent = newNode;
            if ( parent == null){
                return new RootWrapper(newNode);
            }
            newNode.parent = parent;
            parent.right = newNode;
            invokeFixAfterInsertion(rootWrapper1, newNode);
            return rootWrapper1;
        }

        /**
         * Counts black nodes, node itself included, on the path of right links down from node. In
         * a valid red-black tree every downward path has the same count, so one path is enough.
         * Example: a black root, a red right child and a black right grandchild give 2.
         */
        protected int getBlackHeight(RBTreeNode node){
            int count=0;
            if (node==null)
                throw new InternalError("can't get blackHeight of null.");
            if ( node!=null){
                while(node!=null){
                    if (node.getColor())
                        count++;
                    node=node.right;
                }
            }
            return count;
        }

        /**
         * True for a one-node tree; the tree must not be empty.
         */
        protected boolean isOnlyNode( RootWrapper rootWrapper){
            RBTreeNode node = rootWrapper.getRoot();
            return node.getLeft()==null && node.getRight()==null;
        }

        /**
         * True for a node with no parent and no children.
         */
        protected boolean mightBeDeleted(RBTreeNode node){
            return ( node.getLeft() ==null && node.getParent()==null &&  node.getRight()==null);
        }

        /**
         * Clears only this node's own links; nodes that referred to it keep their references.
         */
        protected void makeLinksNull(RBTreeNode node){
            node.parent=null;
            node.left=null;
            node.right=null;
        }

        /*
         * Joins two trees whose key ranges don't overlap; returns null if both are empty.
         */
        private RootWrapper joinTrees( RootWrapper rootWrapper1,RootWrapper rootWrapper2){
            // Joins two trees whose key ranges do not overlap, with no separating key. A
            // single-node tree is merged by inserting its one key into the other tree.
            if ( rootWrapper1 ==null || rootWrapper2==null)
                throw new InternalError("One or the  rootWrapper is null");
            if ( rootWrapper1.getRoot()==null && rootWrapper2.getRoot()!=null){
                return rootWrapper2;
            }else if ( rootWrapper1.getRoot()!=null && rootWrapper2.getRoot()==null){
                return rootWrapper1;
            }else if ( rootWrapper1.getRoot()==null &&  rootWrapper2.getRoot()==null ){
                return null;
            }
            if ( isOnlyNode(rootWrapper1)){
                put(rootWrapper2,rootWrapper1.getRoot().getKey());
                return rootWrapper2;
            }
            if ( isOnlyNode(rootWrapper2)){
                put(rootWrapper1,rootWrapper2.getRoot().getKey());
                return rootWrapper1;
            }
            // Ordered so that rootWrapper1 holds the lower keys.
            if ( compareRootWrappers(rootWrapper1, rootWrapper2)>0){
                RootWrapper temp=rootWrapper1;
                rootWrapper1=rootWrapper2;
                rootWrapper2 = temp;
            }
            // The smallest key of the upper tree is removed from it and then used as the separator
            // for the three-argument join.
            Object keyToJoin = firstKey(rootWrapper2);
            // Identity test for the case where the smallest key is the root itself, so the root
            // has no left child. In a balanced tree that root's right side is then one red node,
            // so both keys are inserted into the lower tree and the upper tree's nodes are not
            // reused.
            if ( keyToJoin==rootWrapper2.getRoot().getKey()){
                    RBTreeNode right = rootWrapper2.getRoot().getRight();
                    if ( right!=null){
                        Object rightKey = right.getKey();
                        put(rootWrapper1,keyToJoin);
                        makeLinksNull(right);
                        put(rootWrapper1,rightKey);
                        return rootWrapper1;
                    }
            }
            // The upper tree has at least two nodes here, so remove takes its ordinary deletion
            // path rather than dropping the wrapper from the list.
            remove(rootWrapper2, keyToJoin);
            if( rootWrapper2.getRoot()==null){
                put(rootWrapper1,keyToJoin);
                return rootWrapper1;
            }
            // Three-argument join with the removed smallest key as the key between the two trees.
            return joinTrees(rootWrapper1, keyToJoin,rootWrapper2);
        }
}
