/*
 * Keeps a set of location ids in a forest of red-black trees. Each tree holds a run of ids, and
 * the trees are ordered by a comparator that the user object supplies. Ids go in through add,
 * which places an id in an existing tree or a new one. checkForJoinTrees then merges that tree
 * with its neighbour when the id sits at a tree boundary and the user's canJoin allows it. The
 * walking methods (getNext, getPrevious, getCeil, getFloor, getTopKey, getBottomKey) step inside a
 * tree and, at a gap between trees, call the user's traceDistance, retrying until it reports zero.
 * breakTreeAt, invalidate and markInvalid split trees apart and drop whole trees, and the
 * addAllowed flag makes add a no-op while trees are being merged or split.
 */
package com.daldalix.rbtreesizesequence;

import com.daldalix.rbtreesizesequence.utils.rbtree.RBTreeNode;
import com.daldalix.rbtreesizesequence.utils.rbtree.RootWrapper;
import com.daldalix.rbtreesizesequence.utils.rbtree.SegmentedRedBlackTree;
import com.daldalix.rbtreesizesequence.utils.sizesequenceutility.RBTreeSizeSequenceUtility;

public class RBTreeSimple extends SegmentedRedBlackTree implements SizeSequence
{

  /**
   * Supplies the ordering, decides via canJoin whether two trees may merge, and answers
   * traceDistance queries at tree gaps.
   */
  protected RBTreeSizeSequenceUser treeSizeSequenceUser;
  protected int maxOffset;
  /**
   * Cleared while trees are being joined or broken, and add returns at once while it is false. An
   * add made meanwhile, for instance from inside the user's canJoin call, is therefore dropped
   * instead of touching half-rebuilt trees.
   */
  protected boolean addAllowed = true;


  //Constructor
  public RBTreeSimple(RBTreeSizeSequenceUser treeSizeSequenceUser, int maxOffset) {
    this.treeSizeSequenceUser = treeSizeSequenceUser ;
    // The ordering is fixed at construction from the user, so a null user throws
    // NullPointerException here.
    comparator = treeSizeSequenceUser.getComparator();
    this.maxOffset = maxOffset;
  }

  public void setRBTreeSizeSequenceUser(SizeSequenceUser treeSizeSequenceUser) {
    // Throws ClassCastException for a user of another type. The comparator is not re-read, so the
    // new user is assumed to order ids the same way.
    this.treeSizeSequenceUser = (RBTreeSizeSequenceUser) treeSizeSequenceUser ;
  }

  // to add a new locationId at distance offset from a locationId key
  public void add (Object key, int offset,Object locationId)
  {

    // Silently ignored while a join or break is in progress.
    if ( ! addAllowed ) return;

    if ( locationId == null )
      throw new IllegalArgumentException("<<<<<<< locationId to be added shouldn't be null  >>>>>>>>");

    // Without an anchor key the id starts its own single-node tree, which may then merge with an
    // adjacent tree.
    if ( key == null )
    {
      RootWrapper rootWrapper  = new RootWrapper() ;
      put(rootWrapper,locationId) ;
      addRootWrapperToList(rootWrapper) ;
      checkForJoinTrees(rootWrapper,locationId);
      return ;
    }


    // An id anchored on itself is accepted only at offset 0, and then nothing changes. Apart from
    // this check, offset plays no part: the position comes from the comparator alone.
    if ( compare(key,locationId) == 0 )
    {
      if ( offset == 0 )
        return ;
      else
        throw new IllegalArgumentException("Can't add "+ locationId + " at distance "+offset+" from "+key);
    }
    RootWrapper rootWrapper = getRootWrapper(key);
    // The anchor is not stored yet, so a fresh tree is built holding both the anchor and the new
    // id.
    if ( rootWrapper == null )
    {
      rootWrapper  = new RootWrapper() ;
      put(rootWrapper,key) ;
      put(rootWrapper,locationId) ;
      addRootWrapperToList(rootWrapper) ;
      checkForJoinTrees(rootWrapper,locationId);
    }
    else
    {
      put(rootWrapper,locationId) ;
      checkForJoinTrees(rootWrapper,locationId);
    }

  }


  // to check whether the key is the last key in the tree rooted at rootWrapper
  protected boolean isAtEnd(RootWrapper rootWrapper,Object key)
  {
    if ( compare(lastKey(rootWrapper),key) == 0 )
      return true;
    else
      return false;
  }
  // to check whether the key is the first key in the tree rooted at rootWrapper
  protected boolean isAtStart(RootWrapper rootWrapper,Object key)
  {
    if ( compare(firstKey(rootWrapper),key) == 0 )
      return true;
    else
      return false;
  }


  // Two trees will be joined if last key of the first and first key of the second was being added
  // and they are "adjacent"
  private boolean checkForJoinTrees(RootWrapper rootWrapper,Object key)
  {
      // Runs with add blocked. Every return path below sets addAllowed back to true before
      // returning.
      addAllowed = false;
      if ( isAtEnd(rootWrapper,key) )
      {
        // The key is the last one in its tree, so the only candidate partner is the following
        // tree, starting at its first key.
        RootWrapper nextRootWrapper = getNextRootWrapper(rootWrapper);
        if ( nextRootWrapper == null ) {
          addAllowed = true;
          return false;
        }

        if ( treeSizeSequenceUser.canJoin(key,firstKey(nextRootWrapper)) )
        {
          // Both boundary entries are taken out before joinTrees rebuilds one tree around key. A
          // failed removal ends the attempt with false.
          if (!remove(nextRootWrapper,firstKey(nextRootWrapper))) {
            addAllowed = true;
            return false;
          }
          if (!remove(rootWrapper,key)) {
            addAllowed = true;
            return false;
          }
          
          RootWrapper joinedRootWrapper = joinTrees(rootWrapper,key,nextRootWrapper);
          // The two source wrappers are replaced in the list by the single joined one, so the list
          // stays free of overlapping trees.
          removeFromRootWrapperList(rootWrapper);
          removeFromRootWrapperList(nextRootWrapper);
          addRootWrapperToList(joinedRootWrapper);
          addAllowed = true;
          return true;
        }
        addAllowed = true;
        return false;
      }
      else if ( isAtStart(rootWrapper,key) )
      {
        // Mirror case: the key is the first in its tree, so the preceding tree's last key is the
        // candidate partner.
        RootWrapper previousRootWrapper = getPreviousRootWrapper(rootWrapper);
        if ( previousRootWrapper == null ) {
          addAllowed = true;
          return false;
        }
        if ( treeSizeSequenceUser.canJoin(key,lastKey(previousRootWrapper)) )
        {
          if (!remove(previousRootWrapper,lastKey(previousRootWrapper))) {
            addAllowed = true;
            return false;
          }
          if (!remove(rootWrapper,key)) {
            addAllowed = true;
            return false;
          }
          RootWrapper joinedRootWrapper = joinTrees(rootWrapper,key,previousRootWrapper);
          removeFromRootWrapperList(rootWrapper);
          removeFromRootWrapperList(previousRootWrapper);
          addRootWrapperToList(joinedRootWrapper);
          addAllowed = true;
          return true;
        }
        addAllowed = true;
        return false;
      }
      else {
        // A key in the middle of a tree never triggers a join.
        addAllowed = true;
        return false;
      }
  }


  /**
   * Splits the tree holding key into the pieces breakTree produces, registering only non-empty
   * pieces. The finally restores addAllowed even on the early return or an exception.
   */
  public void invalidate(Object key) {

      addAllowed = false;
      try {
        RootWrapper rootWrapper = getRootWrapper(key);
        if ( rootWrapper == null )
          return ;
  
        // The old wrapper leaves the list before the split so the list never holds both the old
        // tree and its pieces.
        removeFromRootWrapperList(rootWrapper);
  
          RootWrapper newTree1 = new RootWrapper();
          RootWrapper newTree2 = new RootWrapper();
          breakTree(rootWrapper,key,newTree1,newTree2);
          if ( newTree1.getRoot() != null )
            addRootWrapperToList(newTree1) ;
          if ( newTree2.getRoot() != null )
            addRootWrapperToList(newTree2);
      } finally {
        addAllowed = true;
      }
  }



  /**
   * Renames in place when newKey still lies strictly between the old key's neighbours, keeping the
   * tree shape. For example, with neighbours 10 and 30, changing 20 to 25 just rewrites the node,
   * while changing 20 to 35 deletes and reinserts. A key with no neighbour on either side always
   * goes through delete and insert.
   */
  public synchronized void update(Object oldKey,Object newKey)
  {

    RootWrapper rootWrapper = getRootWrapper(oldKey);
    RBTreeNode node = getNode(rootWrapper,oldKey);
    RBTreeNode prevNode = getPrecedingNode(rootWrapper,oldKey);
    RBTreeNode nextNode = getNextNode(rootWrapper,oldKey);
    if ( prevNode != null && nextNode != null )
    {
      if ( compare(prevNode.getKey(),newKey) < 0 &&
           compare(nextNode.getKey(),newKey) > 0    )
      {
        node.setKey(newKey);
        return;
      }
    }
    delete(oldKey);
    insert(newKey);
  }



  public synchronized void insert(Object locationId)
  {
    // When no tree is found for the id, it is added as the start of a new tree.
    RootWrapper rootWrapper = getRootWrapper(locationId);
    if ( rootWrapper == null )
    {
      add(null,0,locationId);
      return;
    }
    RBTreeNode precedingNode = getPrecedingNode(rootWrapper,locationId);
    RBTreeNode ceilNode = getCeilNode(rootWrapper,locationId);
  
    // With a neighbour on each side the id is placed one step after the key before it; with only
    // one neighbour it goes one step after the key before it or one step before the ceiling.
    if ( precedingNode != null && ceilNode != null )
    {
      add(precedingNode.key,1,locationId);
      return;
    }
    else if ( precedingNode != null )
      add(precedingNode.key,1,locationId);
    else if ( ceilNode != null )
      add(ceilNode.key,-1,locationId);
    else
      add(null,0,locationId);
  }
 

  /**
   * Only removes the entry. The tree is not split, and its wrapper stays in the list.
   */
  public synchronized void delete(Object locationId)
  {
    RootWrapper rootWrapper = getRootWrapper(locationId);
    remove(rootWrapper,locationId);
  }


  /**
   * Assumes getFloorNode finds a node whenever getFloorRootWrapper returns a tree.
   */
  public Object getFloorKey(Object key)
  {
    RootWrapper rootWrapper = getFloorRootWrapper(key);

    if ( rootWrapper != null )
      return getFloorNode(rootWrapper,key).getKey();
    return null;
  }


  /**
   * For a key that lies in no tree, the answer is the last key of the nearest tree at or below it.
   */
  public Object getPreviousKey(Object key)
  {
    RootWrapper rootWrapper = getRootWrapper(key);
    if ( rootWrapper == null )
    {
      rootWrapper = getFloorRootWrapper(key);
      if ( rootWrapper != null )
        return lastKey(rootWrapper);
      else
        return null;
    }

    // A key equal to the tree's first key moves on to the previous tree.
    if ( isAtStart(rootWrapper,key) )
    {
      RootWrapper previousRootWrapper = getPreviousRootWrapper(rootWrapper);
      if ( previousRootWrapper != null )
        return lastKey(previousRootWrapper);
      return null;
    }
    RBTreeNode node = getPrecedingNode(rootWrapper,key);

    if ( node != null )
    {
      return node.getKey();
    }
    else
      return null;
  }


  public Object getCeilKey(Object key)
  {
    RootWrapper rootWrapper = getCeilRootWrapper(key);

    if ( rootWrapper != null )
      return getCeilNode(rootWrapper,key).getKey();
    return null;
  }


  public Object getNextKey(Object key)
  {
    // For a key that lies in no tree, the answer is the first key of the nearest tree at or above
    // it.
    RootWrapper rootWrapper = getRootWrapper(key);
    if ( rootWrapper == null )
    {
      rootWrapper = getCeilRootWrapper(key);
      if ( rootWrapper != null )
        return firstKey(rootWrapper);
      else
        return null;
    }

    // As in getPreviousKey, a key equal to the tree's last key moves on to the next tree.
    if ( isAtEnd(rootWrapper,key) )
    {
      RootWrapper nextRootWrapper = getNextRootWrapper(rootWrapper);

      if ( nextRootWrapper != null )
        return firstKey(nextRootWrapper);
      return null;
    }
    else
    {
      RBTreeNode node = getNextNode(rootWrapper,key);
      if ( node != null )
        return node.getKey();
      else
        return null;
    }
  }


  /**
   * Returns the first node itself, not its key, or null when the forest is empty. Callers cast the
   * result to RBTreeNode.
   */
  public Object getTreeTopKey()
  {
    RootWrapper rootWrapper = getFirstRootWrapper() ;
    if ( rootWrapper == null ) return null;
    else return firstNode(rootWrapper);
  }


  public Object getTreeBottomKey()
  {
    RootWrapper rootWrapper = getLastRootWrapper() ;
    if ( rootWrapper == null ) return null;
    else return lastNode(rootWrapper);
  }


  /**
   * Asks the user to trace one step before the top node. On a zero first value that node is
   * returned; otherwise the first node is re-read after the trace, once, without another check.
   */
  public Object getTopKey()
  {
    RBTreeNode node = (RBTreeNode) getTreeTopKey() ;
    if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(null,(node == null)? null:node.getKey(),1)) == 0 )
      return node;
    else
      return getTreeTopKey();
  }


  /**
   * Mirror of getTopKey using a step of -1 from the bottom node.
   */
  public Object getBottomKey()
  {
    RBTreeNode node = (RBTreeNode) getTreeBottomKey() ;
    if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(null,(node == null)? null:node.getKey(),-1)) == 0 )
      return node;
    else
      return getTreeBottomKey();
  }


  /**
   * The key objects handed out by this class are tree nodes, and this unwraps one to its stored
   * location id.
   */
  public Object getObjectAtKey(Object key)
  {
    return ((RBTreeNode)key).getKey();
  }


  /**
   * Prefers the ceiling node and falls back to the floor node. It returns null only when both
   * lookups find no tree.
   */
  public Object locateNearestKey(Object locationId)
  {
    RootWrapper rootWrapper = getCeilRootWrapper(locationId);

    if ( rootWrapper != null )
      return getCeilNode(rootWrapper,locationId);

    rootWrapper = getFloorRootWrapper(locationId);
    if ( rootWrapper == null )
      return null;
    else
      return getFloorNode(rootWrapper,locationId);
  }


  /**
   * Finds a successor for a node that may have left its tree. If the id is still inside a tree
   * with other nodes, its next node there is used directly. Otherwise the gap between the last
   * node of the current (or preceding) tree and the first node of the following tree is traced. A
   * zero first value means the gap is closed and that first node is the answer; else the next node
   * is looked up again after the trace.
   */
  private Object getNextOfDeleted(RBTreeNode node)
  {
    Object locationId = node.getKey();
    RootWrapper rootWrapper1 = getRootWrapper(locationId);

    RootWrapper rootWrapper;
    if ( rootWrapper1 == null )
      rootWrapper = getPreviousRootWrapperOfKey(locationId);
    else if ( isOnlyNode(rootWrapper1) )
      rootWrapper = rootWrapper1;
    else
    {
      RBTreeNode nextNode = getNextNode(getRootWrapper(locationId),locationId);
      if ( nextNode != null )
        return nextNode;
      rootWrapper = rootWrapper1;
    }
    RootWrapper nextRootWrapper = getNextRootWrapperOfKey(locationId);
    RBTreeNode openForestFirst = null;
    RBTreeNode openForestLast = null;
    if ( rootWrapper != null )
      openForestLast = lastNode(rootWrapper);
    if ( nextRootWrapper != null )
      openForestFirst = firstNode(nextRootWrapper);


    Object x = null;
    Object y = null;
    // A missing tree leaves x or y null, which tells traceDistance that side is open.
    try{x = openForestLast.getKey();}catch(NullPointerException e) {}
    try{y = openForestFirst.getKey();}catch(NullPointerException e) {}

    if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(x,y,Integer.MAX_VALUE)) == 0 )
      return openForestFirst;
    else
      return getNextNode(getRootWrapper(locationId),locationId);
  }


  /**
   * In-order successor: the leftmost node of the right subtree, or else the first ancestor reached
   * from a left child. For a tree 20 with children 10 and 30, the next of 10 climbs to 20. When
   * the climb runs off the root, the node was its tree's last. The user then traces one step
   * toward the next tree's first key (null if none), and a nonzero result reruns the whole lookup.
   * A zero result returns null.
   */
  public Object getNext(Object object)
  {


    RBTreeNode node = (RBTreeNode) object;
    if( mightBeDeleted(node))
      return getNextOfDeleted(node);

    RBTreeNode right = node.getRight();
    if (right != null) {
        RBTreeNode p = right;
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
        if( p == null) {
            RootWrapper currentTree = getRootWrapper(node.key);
            // Diagnostic output only: the stack and the forest are printed when the node's key is
            // in no tree, and the lookup continues.
            if ( currentTree == null ) {Thread.dumpStack();show();}
            RootWrapper nextRootWrapper = getNextRootWrapper(currentTree);
            Object key = null;
            if ( nextRootWrapper != null )
              key = firstKey(nextRootWrapper);
            if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(node.key,key,1)) != 0 )
              p = (RBTreeNode) getNext(object);
        }
        return p;
    }
  }



  /**
   * Mirror of getNextOfDeleted: the gap traced runs from the first node of the current (or
   * following) tree back to the last node of the preceding tree, with Integer.MIN_VALUE as the
   * step.
   */
  private Object getPreviousOfDeleted(RBTreeNode node)
  {
    Object locationId = node.getKey();

    RootWrapper rootWrapper1 = getRootWrapper(locationId);

    RootWrapper rootWrapper;
    if ( rootWrapper1 == null )
      rootWrapper = getNextRootWrapperOfKey(locationId);
    else if ( isOnlyNode(rootWrapper1) )
      rootWrapper = rootWrapper1;
    else
    {
      RBTreeNode prevNode = getPrecedingNode(getRootWrapper(locationId),locationId);
      if ( prevNode != null )
        return prevNode;
      rootWrapper = rootWrapper1;
    }
    RootWrapper prevRootWrapper = getPreviousRootWrapperOfKey(locationId);

    RBTreeNode openForestLast = null;
    RBTreeNode openForestFirst = null;
    if ( rootWrapper != null )
      openForestFirst = firstNode(rootWrapper);
    if ( prevRootWrapper != null )
      openForestLast = lastNode(prevRootWrapper);

    Object x = null;
    Object y = null ;
    try{x = openForestFirst.getKey();} catch (NullPointerException e){ }
    try{y = openForestLast.getKey();} catch (NullPointerException e){ }

    if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(x,y,Integer.MIN_VALUE)) == 0 )
      return openForestLast;
    else
      return getPrecedingNode(getRootWrapper(locationId),locationId);
  }



  /**
   * Mirror of getNext: rightmost node of the left subtree, or the first ancestor reached from a
   * right child. At a tree's start it traces -1 toward the previous tree's last key.
   */
  public Object getPrevious(Object object)
  {
    RBTreeNode node = (RBTreeNode) object;
    if( mightBeDeleted(node))
      return getPreviousOfDeleted(node);

    RBTreeNode left = node.getLeft();
    if (left != null) {
        RBTreeNode p = left;
        while (p.right != null)
            p = p.right;
        return p;
    } else {
        RBTreeNode p = node.parent;
        RBTreeNode ch = node;
        while (p != null && ch == p.left) {
            ch = p;
            p = p.parent;
        }
        if ( p == null )
        {
          RootWrapper previousRootWrapper =  getPreviousRootWrapper(getRootWrapper(node.key) );
          Object key = null;
          if ( previousRootWrapper != null )
            key = lastKey(previousRootWrapper);
          if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(node.key,key,-1)) != 0 )
            p = (RBTreeNode) getPrevious(object);
        }
        return p;
    }
  }


  /**
   * Like getNextOfDeleted but never asks the user. If the id is gone or alone in its tree, the
   * next tree's first node is returned, or null.
   */
  private Object getNextOfDeletedWithoutTrace(RBTreeNode node)
  {
    Object locationId = node.getKey();
    RootWrapper rootWrapper = getRootWrapper(locationId);

    if( rootWrapper == null ||  isOnlyNode(rootWrapper))
    {
      RootWrapper nextRootWrapper = getNextRootWrapperOfKey(locationId);
      if ( nextRootWrapper == null ) return null;
      else  return firstNode(nextRootWrapper) ;
    } else return getNextNode(rootWrapper,locationId);
  }


  /**
   * Same successor walk as getNext, except that at a tree's end it jumps straight to the next
   * tree's first node, so gaps between trees are skipped without tracing.
   */
  public Object getTreeNext(Object object
                            )
  {
    RBTreeNode node = (RBTreeNode) object;
    if( mightBeDeleted(node) )
      return getNextOfDeletedWithoutTrace(node);

    RBTreeNode right = node.getRight();
    if (right != null) {
        RBTreeNode p = right;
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
        if ( p == null )
        {
          RootWrapper nextRootWrapper =  getNextRootWrapper(getRootWrapper(node.key) );
          if( nextRootWrapper != null)
            return firstNode(nextRootWrapper);
          else return p;
        }
        return p;
    }
  }


  /**
   * Like getPreviousOfDeleted but never asks the user, falling back to the previous tree's last
   * node or null.
   */
  private Object getPreviousOfDeletedWithoutTrace(RBTreeNode node)
  {

    Object locationId = node.getKey();

    RootWrapper rootWrapper = getRootWrapper(locationId);

    if( rootWrapper == null || isOnlyNode(rootWrapper)  )
    {
      RootWrapper prevRootWrapper = getPreviousRootWrapperOfKey(locationId);
      if ( prevRootWrapper == null ) return null;
      else return lastNode(prevRootWrapper);
    } else return getPrecedingNode(rootWrapper,locationId);
  }


  /**
   * Mirror of getTreeNext, jumping to the previous tree's last node at a tree's start.
   */
  public Object getTreePrevious(Object object
                                )
  {
    RBTreeNode node = (RBTreeNode) object;
    if( mightBeDeleted(node) )
      return getPreviousOfDeletedWithoutTrace(node);

    RBTreeNode left = node.getLeft();
    if (left != null) {
        RBTreeNode p = left;
        while (p.right != null)
            p = p.right;
        return p;
    } else {
        RBTreeNode p = node.parent;
        RBTreeNode ch = node;
        while (p != null && ch == p.left) {
            ch = p;
            p = p.parent;
        }
        if ( p == null )
        {
          RootWrapper previousRootWrapper =  getPreviousRootWrapper(getRootWrapper(node.key));
          if( previousRootWrapper != null)
            return lastNode(previousRootWrapper);
          else return p;
        }
        return p;
    }
  }


  /**
   * Inside a tree the ceiling node is returned directly. In a gap, the user traces one step from
   * the lower tree's last key to the upper tree's first key. A nonzero result repeats the whole
   * lookup, which ends only when the id falls inside a tree or the trace returns zero. Zero yields
   * the upper tree's first node, or null if there is none.
   */
  public Object getCeil(Object locationId)
  {
    RootWrapper rootWrapper = getRootWrapper(locationId);
    if ( rootWrapper != null)
      return getCeilNode(rootWrapper,locationId);

    RootWrapper floorRootWrapper = getFloorRootWrapper(locationId);
    RootWrapper ceilRootWrapper = getCeilRootWrapper(locationId);

    Object x =null;
    Object y =null;

    if( floorRootWrapper!= null)
    x = lastKey(floorRootWrapper);
    if (ceilRootWrapper!= null)
    y = firstKey(ceilRootWrapper);

    if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(x
                    ,y,1)) != 0 )
      return getCeil(locationId);
    else
       if ( ceilRootWrapper != null )
         return firstNode(ceilRootWrapper);
       else return null;
  }


  /**
   * Mirror of getCeil: the trace runs with step -1 from the upper tree's first key down to the
   * lower tree's last key, and a zero result yields the lower tree's last node.
   */
  public Object getFloor(Object locationId)
  {

    RootWrapper rootWrapper = getRootWrapper(locationId);
    if ( rootWrapper != null)
     return getFloorNode(rootWrapper,locationId);

    RootWrapper floorRootWrapper = getFloorRootWrapper(locationId);
    RootWrapper ceilRootWrapper = getCeilRootWrapper(locationId);

    Object x =null;
    Object y =null;
    if( ceilRootWrapper!= null)
    x = firstKey(ceilRootWrapper);
    if (floorRootWrapper!= null)
    y = lastKey(floorRootWrapper);

    if ( RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(x
                                          ,y,-1)) != 0 )
      return getFloor(locationId);
    else
      if ( floorRootWrapper != null )
        return lastNode(floorRootWrapper);
      else return null;
  }


  public int getSize() { return getNumberOfEntries(); }


  /**
   * Same split as invalidate, registering only non-empty pieces and restoring addAllowed in the
   * finally.
   */
  public void breakTreeAt(Object locationId)
  {
      addAllowed = false;
      try {
        RootWrapper rootWrapper = getRootWrapper(locationId);
        if ( rootWrapper == null ) {
          return ;
        }
  
        removeFromRootWrapperList(rootWrapper);
  
          RootWrapper newTree1 = new RootWrapper();
          RootWrapper newTree2 = new RootWrapper();
          breakTree(rootWrapper,locationId,newTree1,newTree2) ;
          if ( newTree1.getRoot() != null )
            addRootWrapperToList(newTree1);
          if ( newTree2.getRoot() != null )
            addRootWrapperToList(newTree2);
      } finally {
        addAllowed = true;
      }
  }

  /**
   * Arguments are put in order first, so markInvalid(50, 10) runs as markInvalid(10, 50). Both
   * ends are split and then every tree lying within the range is removed.
   */
  public void markInvalid(Object minKey,Object maxKey)
  {
    if ( compare(minKey,maxKey) > 0 )
    {
       markInvalid(maxKey,minKey);
       return ;
    }
    breakTreeAt(minKey);
    breakTreeAt(maxKey);
    removeRootWrappersWithIn(minKey,maxKey);
  }

  /**
   * With true, everything from the key after locationId to the last key of the last tree is
   * invalidated; with false, everything from the key before it back to the first key of the first
   * tree. Nothing happens when there is no such neighbour or it lies beyond that outer key.
   */
  public void  flushData(Object locationId, boolean nextOrPrevious)
  {
    Object nextLId = null;
    Object lastLId = null;
    if( nextOrPrevious)
    {
        nextLId = getNextKey(locationId);
        lastLId = lastKey(getLastRootWrapper());
        if ( nextLId == null || compare(nextLId,lastLId) > 0 )
          return ;
        markInvalid(nextLId,lastLId) ;
    }
    else
    {
        nextLId = getPreviousKey(locationId);
        lastLId = firstKey(getFirstRootWrapper());
        if ( nextLId == null || compare(nextLId,lastLId) < 0 )
          return ;
        markInvalid(nextLId,lastLId) ;
    }
  }
}
