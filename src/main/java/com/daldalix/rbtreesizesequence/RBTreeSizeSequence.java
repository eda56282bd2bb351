/*
 * Keeps signed distances between ordered location keys in a set of red-black trees. Each Entry
 * stores only its offset from its parent, and a root's offset is held at 0, so the distance
 * between two keys in one tree is the sum of offsets from each up to their common ancestor. The
 * trees are kept in key order. Distances across the gaps between trees, or to keys that are not
 * stored, come from the user object's traceDistance, whose long result is unpacked with
 * RBTreeSizeSequenceUtility. Adding, splitting (breakTreeAt) and merging (checkForJoinTrees,
 * joinTrees) rebuild trees while rebasing offsets so every stored key keeps its position.
 * Registered DistanceAdapter listeners are sent events when a watched pair's distance becomes
 * known, changes or becomes unknown.
 */
package com.daldalix.rbtreesizesequence;

import com.daldalix.rbtreesizesequence.utils.rbtree.RBTreeNode;
import com.daldalix.rbtreesizesequence.utils.rbtree.RootWrapper;
import com.daldalix.rbtreesizesequence.utils.sizesequenceutility.RBTreeSizeSequenceUtility;

import java.util.ArrayList;
import java.util.Vector;

/**
* <p>Title: RBTreeSizeSequence</p>
* <p>Description: Implementation of RBTreeSizeSequence</p>
* <p>Implements:SizeSequenceInterface</p>
*/

public class RBTreeSizeSequence extends RBTreeSimple implements SizeSequenceInterface {

  /**
   * Registered DistanceAdapter listeners. The Vector is created on the first addDistanceListener
   * and is null until then, which removeDistanceListener rejects with an InternalError.
   */
  private Vector distanceListenerVector;
  private Vector invalidRanges;
  /**
   * Scratch list of keys filled by collectNodesWithIn and set back to null by removeNodesWithIn,
   * so it only holds data during a single removal pass.
   */
  private ArrayList nodeList ;



  /**
   * maxOffset is kept by the superclass; add uses it as the minimum spacing between stored keys,
   * so a new key closer than that to its neighbours is not stored.
   */
  public RBTreeSizeSequence(RBTreeSizeSequenceUser treeUser, int maxOffset) {
      super(treeUser, maxOffset);
  }

  public RBTreeSizeSequenceUser getRBTreeSizeSequenceUser(){
    return treeSizeSequenceUser;
  }

  /**
   * The status is reset to Integer.MIN_VALUE before removal, so the same adapter passes the status
   * check in addDistanceListener if it is registered again.
   */
  public synchronized void removeDistanceListener(DistanceAdapter distanceListenerAdapter ){
    if( distanceListenerVector == null){
      throw new InternalError("why are you removing distanceListener when you have not added one ?");

    }
    distanceListenerAdapter.setDistanceStatus(Integer.MIN_VALUE);
    distanceListenerVector.remove( distanceListenerAdapter );
  }

  public synchronized void addDistanceListener(DistanceAdapter distanceListenerAdapter){

    // Only an adapter whose status is Integer.MIN_VALUE, the value this class uses for an unknown
    // distance, is accepted; an adapter still registered elsewhere keeps a real status and is
    // rejected.
    if(distanceListenerAdapter.getDistanceStatus() != Integer.MIN_VALUE)
      throw new IllegalArgumentException ("adapter's distanceStatus can't be "+distanceListenerAdapter.getDistanceStatus());
    Object from = distanceListenerAdapter.getLocationId1();
    Object to = distanceListenerAdapter.getLocationId2();

    if(distanceListenerVector == null){
      distanceListenerVector = new Vector();
    }
    // A duplicate registration is not stored twice, but the adapter is still measured and notified
    // below.
    if(!distanceListenerVector.contains(distanceListenerAdapter))
      distanceListenerVector.add( distanceListenerAdapter );

    // canTrace is true, so a span that crosses a gap between trees or reaches an unstored key is
    // traced through the user rather than reported as unknown.
    int d = getDistance(from,to,true);
    distanceListenerAdapter.setDistanceStatus( d );
    // Each new listener always gets one event at once: type 1 with Integer.MIN_VALUE if the
    // distance is still unknown, otherwise type 0 carrying the distance.
    if(d == Integer.MIN_VALUE){
      distanceListenerAdapter.distanceNotify(new DistanceEvent(1,Integer.MIN_VALUE,this));
    }else{
      distanceListenerAdapter.distanceNotify(new DistanceEvent(0,d,this));
    }
  }

  /**
   * Runs after every add through its finally block. Only listeners whose status is still
   * Integer.MIN_VALUE are checked; each whose distance can now be found without forced tracing
   * gets its new status and a type 0 event. Listeners with a known status are left alone here.
   */
  private void checkFireEvent(){
    if(distanceListenerVector!=null){
      int size = distanceListenerVector.size();
      for(int i = 0; i < size ; i++){
        DistanceAdapter distanceAdapter = (DistanceAdapter) distanceListenerVector.get(i);
        if(distanceAdapter.getDistanceStatus()==Integer.MIN_VALUE){
          int d = getDistance( distanceAdapter.getLocationId1() ,distanceAdapter.getLocationId2() ,false );
          if(d!=Integer.MIN_VALUE && d!=distanceAdapter.getDistanceStatus()){
            distanceAdapter.setDistanceStatus(d);
            distanceAdapter.distanceNotify( new DistanceEvent( 0, d, this) );
          }
        }
      }
    }
  }



  private void fireEventDistanceChanged(Object key1,Object key2, int distance){
    int size = distanceListenerVector.size();
    for(int j = 0 ; j< size ; j++ ){
      DistanceAdapter tempDistanceAdapt = (DistanceAdapter) distanceListenerVector.get(j);
      boolean key1Between = isBetween(tempDistanceAdapt.getLocationId1(),tempDistanceAdapt.getLocationId2(), key1, false);
      if( key1Between ){
        tempDistanceAdapt.setDistanceStatus(1);
        tempDistanceAdapt.distanceNotify(new DistanceEvent(2,Integer.MIN_VALUE,this));
      }else{
        boolean key2Between = isBetween(tempDistanceAdapt.getLocationId1(),tempDistanceAdapt.getLocationId2(), key1, false)
            && isBetween(tempDistanceAdapt.getLocationId1(),tempDistanceAdapt.getLocationId2(), key2, false);
        if( key2Between ){
          tempDistanceAdapt.setDistanceStatus(2);
          tempDistanceAdapt.distanceNotify(new DistanceEvent(2,distance,this));
        }
      }
    }
  }

  private void fireEventDistanceKnown(Object key1,Object key2, int distance){
    int size = distanceListenerVector.size();
    for(int j = 0 ; j< size ; j++ ){
      DistanceAdapter tempDistanceAdapt = (DistanceAdapter) distanceListenerVector.get(j);

    }
  }

  private void fireEventDistanceUnknown(Object key1,Object key2, int distance){
    int size = distanceListenerVector.size();
    for(int j = 0 ; j< size ; j++ ){
      DistanceAdapter tempDistanceAdapt = (DistanceAdapter) distanceListenerVector.get(j);
    }
  }

  /**
   * Re-measures every listener without forced tracing and stores the result as its new status. An
   * unknown-to-known change sends type 0 with the distance, a known-to-different-known change
   * sends type 2 with the difference, and known-to-unknown sends type 1. No event is sent when the
   * value is unchanged or stays unknown.
   */
  private void fireDistanceEvent(){

    if( distanceListenerVector == null ) {
      return;
    }
    int size = distanceListenerVector.size();

    for(int i = 0; i < size ;i++){
      DistanceAdapter distanceAdapter = (DistanceAdapter) distanceListenerVector.get(i);
      int distance = getDistance(distanceAdapter.getLocationId1(),distanceAdapter.getLocationId2(),false);
      int oldDistance = distanceAdapter.getDistanceStatus();
      distanceAdapter.setDistanceStatus(distance);
      if(oldDistance == Integer.MIN_VALUE){
        if(distance!=Integer.MIN_VALUE ){
          distanceAdapter.distanceNotify( new DistanceEvent(0, distance ,this) );
        }
      }else{
        if( distance != Integer.MIN_VALUE ){
          // The type 2 event carries the change, not the new value: an old status of 10 and a new
          // distance of 14 send 4.
          if(  distance != oldDistance ){
            distanceAdapter.distanceNotify(
              new DistanceEvent(2,
                distance - oldDistance, this) );
          }
        }else{
          distanceAdapter.distanceNotify( new DistanceEvent(1,distance,this) );
        }
      }
    }
  }

    private void fireDistanceEventOld(Object key1,Object key2, int distance, int eventType){
      if( distanceListenerVector != null){
        int size = distanceListenerVector.size();
        for(int i = 0 ; i< size ; i++ ){
          DistanceAdapter tempDistanceAdapt = (DistanceAdapter) distanceListenerVector.get(i);
          if( eventType == 1){
            boolean key1Between = isBetween(tempDistanceAdapt.getLocationId1(),tempDistanceAdapt.getLocationId1(), key1, false);
            if( key1Between ){
              tempDistanceAdapt.setDistanceStatus(1);
              tempDistanceAdapt.distanceNotify(new DistanceEvent( eventType,Integer.MIN_VALUE,this));
            }
          }else{
            boolean key1Between = isBetween(tempDistanceAdapt.getLocationId1(),tempDistanceAdapt.getLocationId2(), key1, false);
            boolean key2Between = isBetween(tempDistanceAdapt.getLocationId1(),tempDistanceAdapt.getLocationId2(), key2, false);
            if( key1Between &&  key2Between ){
              tempDistanceAdapt.setDistanceStatus(2);
              tempDistanceAdapt.distanceNotify( new DistanceEvent(2, distance,this) );
            }
          }
        }
      }
    }

  /**
   * New entries start with an offset of 0 from their parent; put and the join methods set the real
   * offset after linking the node.
   */
  public RBTreeNode createRBTreeNode(Object object, RBTreeNode rbTreeNode_parent) {
    return new Entry(object, (Entry)rbTreeNode_parent, 0);
  }

  private void preSwapPosition(RBTreeNode a, RBTreeNode b) {
    Entry node = (Entry)a;
    Entry successor = (Entry)b;
    int d1 = getDistance(successor, node);
    int temp = node.distanceFromParent;
    node.distanceFromParent = successor.distanceFromParent + d1;
    successor.distanceFromParent = temp - d1;
    ((Entry)successor.getLeft()).distanceFromParent -= d1;
    ((Entry)successor.getRight()).distanceFromParent -= d1;
    if(node.getRight() != null){
      ((Entry)node.getRight()).distanceFromParent += d1;
    }
  }

  /**
   * After two nodes trade places, whichever of them is now the tree's root gets offset 0, keeping
   * the rule that roots carry no offset.
   */
  protected void postSwapPosition(RootWrapper rootWrapper, RBTreeNode a, RBTreeNode b) {
    if( rootWrapper.getRoot() == a ){
      ((Entry)b).distanceFromParent = 0;
    }else if( rootWrapper.getRoot() == b ){
      ((Entry)a).distanceFromParent = 0;
    }
  }
  /**
   * Untraced form: where a span needs tracing and the user does not report the keys as joinable,
   * the result is Integer.MIN_VALUE.
   */
  public int getDistance(Object obj1, Object obj2) {
    return getDistance(obj1, obj2, false);
  }

  /**
   * Returns the signed distance from obj1 to obj2. The keys are ordered first and the result
   * negated if they were swapped, so getDistance(b, a) is always -getDistance(a, b); equal keys
   * give 0.
   */
  public int getDistance(Object obj1, Object obj2, boolean canTrace) {
    if( obj1 == null || obj2 == null )throw new IllegalArgumentException("<<<<can't pass null to getDistance>>>>>>");
    int comp = compare(obj1, obj2);
    if(comp == 0)return 0;
    int sign = 1;
    if(comp > 0){
      Object o = obj1;
      obj1 = obj2;
      obj2 = o;
      sign = -1;
    }

    RootWrapper rootWrapper1 = getCeilRootWrapper(obj1);
    RootWrapper rootWrapper2 = getFloorRootWrapper(obj2);
    // rootWrapper1 is the first tree at or after obj1 and rootWrapper2 the last tree at or before
    // obj2. If either is missing or they are out of order, no stored tree lies between the keys,
    // so the whole span can only be traced.
    if((rootWrapper1 == null) || rootWrapper2 == null || compareRootWrappers(rootWrapper1 ,rootWrapper2) > 0 ){
      // Tracing is done when canTrace is set, or when the user reports the two keys as joinable
      // even in an untraced call.
      if(canTrace || (treeSizeSequenceUser != null && treeSizeSequenceUser.canJoin(obj1 , obj2))){
        return RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(obj1, obj2, Integer.MAX_VALUE)) * sign;
      }else{
        return Integer.MIN_VALUE;
      }
    }
    // Both keys fall within one tree's span. In an untraced call, each key outside the tree's
    // stored span must be joinable with the nearest end key, otherwise the distance is unknown.
    if(rootWrapper1 == rootWrapper2 ){
      if(!canTrace && ((!canContain(rootWrapper1 , obj1) && !treeSizeSequenceUser.canJoin(obj1 , firstKey(rootWrapper1))) || !canContain(rootWrapper1 , obj2) && !treeSizeSequenceUser.canJoin(obj2 , lastKey(rootWrapper1)))){
        return Integer.MIN_VALUE;
      }
      boolean obj1exist = canContain(rootWrapper1 , obj1);
      boolean obj2exist = canContain(rootWrapper1 , obj2);
      if(obj1exist && obj2exist){
          return sign* getDistance(rootWrapper1, obj1, obj2, canTrace);
      }else{
        Object locationId1 , locationId2 ;
        boolean isLoc1New = false;
        boolean isLoc2New = false;
        // A key outside the tree's stored span is replaced by the tree's nearest end key, and the
        // traced distance from that end to the real key is added: obj1 3 before the first key and
        // 20 from that key to obj2 gives 23.
        if(!obj1exist){
          locationId1 = firstKey(rootWrapper1);
          isLoc1New = true;
        }else{
          locationId1 = obj1;
        }
        if(!obj2exist){
          locationId2 = lastKey(rootWrapper1);
          isLoc2New = true;
        }else{
          locationId2 = obj2;
        }
        int d = getDistance(rootWrapper1,locationId1,locationId2, canTrace);
        if(isLoc1New)
          d += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(obj1, locationId1, Integer.MAX_VALUE));
        if(isLoc2New)
          d += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(locationId2, obj2, Integer.MAX_VALUE));
        return sign * d;
      }
    }
    // The keys lie in different trees; crossing gaps always needs tracing, so untraced calls stop
    // here with Integer.MIN_VALUE.
    if( ! canTrace ){
      return Integer.MIN_VALUE;
    }

    // First adds the full span of every tree strictly between rootWrapper1 and rootWrapper2; the
    // loop ends on reaching rootWrapper2 or the end of the list.
    int distance = 0;
    RootWrapper rootWrapper_next = getNextRootWrapper(rootWrapper1);
    while(rootWrapper_next != null){
      if(rootWrapper_next != rootWrapper2){
        distance += getRootWrapperSize(rootWrapper_next);
      }else{
        break;
      }
      rootWrapper_next = getNextRootWrapper(rootWrapper_next);
    }


    boolean obj1exist = false;
    boolean obj2exist = false;

    Object locationId1 = null;
    Object locationId2 = null;

    // add distance to make it distance of rootWrapper1
    int obj1compareMinKeyOfRoot1 = compare(firstKey(rootWrapper1) , obj1);
    // If obj1 lies at or after rootWrapper1's first key, only the stretch from obj1 to that tree's
    // last key is counted; otherwise the tree's whole span is counted and the trace from obj1 to
    // the first key is added below.
    if(obj1compareMinKeyOfRoot1 <= 0){
      locationId1 = obj1;
      obj1exist = true;
      distance += getDistance(rootWrapper1, locationId1,lastKey(rootWrapper1), canTrace);
    }else{
      distance += getRootWrapperSize(rootWrapper1);
    }
    int obj2compareMaxKeyOfRoot2 = compare(lastKey(rootWrapper2) , obj2);
    // Same rule at the far end: the stretch from rootWrapper2's first key to obj2, or the whole
    // tree when obj2 lies past its last key, with the overhang traced later.
    if(obj2compareMaxKeyOfRoot2 >= 0){
      locationId2 = obj2;
      obj2exist = true;
      distance += getDistance(rootWrapper2, firstKey(rootWrapper2),locationId2, canTrace);
    }else{
      distance += getRootWrapperSize(rootWrapper2);
    }

    Object firstKeyRootWrapper1 = firstKey(rootWrapper1) ;

    Object lastKeyRootWrapper2 = lastKey(rootWrapper2);

    if(!obj1exist){
      locationId1 = firstKeyRootWrapper1;
    }
    if(!obj1exist ){
      distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(obj1, locationId1, Integer.MAX_VALUE));
    }
    // add the gaps between consecutive trees up to rootWrapper2
    RootWrapper rootWrapper_prev = getRootWrapper(firstKeyRootWrapper1);
    // The gap loop restarts at rootWrapper1 and traces each gap from one tree's last key to the
    // next tree's first key, stopping before rootWrapper2.
    rootWrapper_next = getNextRootWrapper(rootWrapper_prev);
    while(rootWrapper_next != null && rootWrapper_next != rootWrapper2){
      locationId2 = firstKey(rootWrapper_next);
      Object locationId3 = lastKey(rootWrapper_prev);
      distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(locationId3, locationId2, Integer.MAX_VALUE));
      rootWrapper_prev = getRootWrapper(locationId2);
      rootWrapper_next = getNextRootWrapper(rootWrapper_prev);
    }
    // The gap that leads into rootWrapper2 is traced after the loop, from the last key of the tree
    // before it.
    locationId2 = firstKey(rootWrapper_next);
    Object locationId3 = lastKey(rootWrapper_prev);
    distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(locationId3, locationId2, Integer.MAX_VALUE));
    // obj2 past rootWrapper2's last key: the overhang from that last key to obj2 is traced and
    // added.
    if(!obj2exist){
      distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(lastKeyRootWrapper2, obj2, Integer.MAX_VALUE));
    }
    return sign*distance;
  }

  private int getDistance(RootWrapper rootWrapper , Object obj1, Object obj2) {
    return getDistance(rootWrapper, obj1, obj2, false);
  }

  /**
   * Distance between two keys that lie within one tree's span. entry1 is the first stored node at
   * or after obj1 and entry2 the last at or before obj2; the stored part comes from their offsets
   * to a common ancestor, and the two end pieces from the user.
   */
  private int getDistance(RootWrapper rootWrapper, Object obj1, Object obj2, boolean canTrace) {
    int sign = 1;
    int comp = compare(obj1, obj2);
    if(comp == 0)return 0;
    if(comp > 0){
      sign = -1;
      Object o = obj1;
      obj1 = obj2;
      obj2 = o;
    }
    Entry entry1 , entry2 ;
    entry1 = (Entry)getCeilNode(rootWrapper, obj1);
    entry2 = (Entry)getFloorNode(rootWrapper, obj2);
    // The ceiling of obj1 lies past the floor of obj2, so no stored node sits between the keys and
    // the whole span is traced.
    if(compare(entry1.getKey() , entry2.getKey()) > 0){
      entry1 = (Entry)getFloorNode(rootWrapper, obj1);
      entry2 = (Entry)getCeilNode(rootWrapper , obj2);
      return RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(obj1, obj2, Integer.MAX_VALUE));
    }
    Object commonAncestor = getCommonAncestor(rootWrapper, entry1.getKey(), entry2.getKey());
    // Each node's offset from the ancestor is the sum of parent offsets on its path: entry1 at -5
    // and entry2 at +7 relative to the ancestor gives 12.
    int distance = -getDistanceFromAncestor(rootWrapper, commonAncestor, entry1.getKey()) + getDistanceFromAncestor(rootWrapper, commonAncestor, entry2.getKey());
    if(compare(obj1, entry1.getKey()) != 0){
      // The user's direct getDistance answer is tried first; when it returns Integer.MIN_VALUE the
      // piece from obj1 to entry1 is traced instead.
      int d1 = treeSizeSequenceUser.getDistance(obj1, entry1.getKey());
      if(d1 !=  Integer.MIN_VALUE){
        distance += d1;
      }else if(!canTrace && (treeSizeSequenceUser == null || !treeSizeSequenceUser.canJoin(obj1 , entry1.getKey() ) )){
        entry1 = (Entry)getCeilNode(rootWrapper,obj1);
        show();
        Thread.dumpStack();
        distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(obj1, entry1.getKey(), Integer.MAX_VALUE));
      }else{
        distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(obj1, entry1.getKey(), Integer.MAX_VALUE));
      }
    }
    // The same two-step lookup for the piece from entry2 to obj2.
    if(compare(entry2.getKey(), obj2) != 0){
      int d2 = treeSizeSequenceUser.getDistance(entry2.getKey(), obj2);
      if(d2 !=  Integer.MIN_VALUE){
        distance += d2;
      }else if(!canTrace && (treeSizeSequenceUser == null || !treeSizeSequenceUser.canJoin(entry2.getKey() , obj2))){
        show();
        Thread.dumpStack();
        distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(entry2.getKey(), obj2, Integer.MAX_VALUE));
      }else{
        distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(entry2.getKey(), obj2, Integer.MAX_VALUE));
      }
    }
    return sign*distance;
  }

  /**
   * A tree's span is the root's offset to the first key, negated because the first key lies at or
   * before the root, plus its offset to the last key: first at -8 and last at +12 gives 20.
   */
  private int getRootWrapperSize(RootWrapper rootWrapper){
    Entry node = (Entry)rootWrapper.getRoot();
    int size = 0;
    size += -getDistanceFromAncestor(rootWrapper, getKey(node), firstKey(rootWrapper));
    size += getDistanceFromAncestor(rootWrapper, getKey(node), lastKey(rootWrapper));
    return size;
  }

  /**
   * Walks from obj2's node through parents, summing each offset, until the ancestor key; the
   * ancestor must be on the path from obj2 to the root.
   */
  private int getDistanceFromAncestor(RootWrapper rootWrapper, Object ancestor, Object obj2) {
    Entry entry = (Entry)getNode(rootWrapper, obj2);
    int distance = 0;
    while(!entry.key.equals(ancestor)){
      distance += entry.getDistanceFromParent();
      entry = (Entry)entry.getParent();
    }
    return distance;
  }


  /**
   * Links key in by plain tree insertion, then sets its offset so that it lies distanceFromLast
   * after lastRecordInFile, and rebalances. Example: lastRecordInFile 4 before the attachment node
   * and a requested 10 gives an offset of 6.
   */
  private void put(RootWrapper rootWrapper, Object lastRecordInFile, int distanceFromLast, Object key) {
    if( key == null )throw new IllegalArgumentException("<<<<  key to put shouldn't be null >>>>>>>>>>>>>>>>>");
    // Putting a key relative to itself changes nothing.
    if( lastRecordInFile != null && compare(lastRecordInFile, key) == 0 )return; // do nothing
    Entry parent = (Entry) putWithoutFix(rootWrapper, key);
    // The node returned by putWithoutFix hangs under the attachment point. When it has no parent,
    // it is the tree's first node and keeps offset 0, and no fix-up is done.
    if(parent != null){
      if(parent.getParent() != null){
        int d1 = getDistance(rootWrapper, lastRecordInFile, parent.getParent().getKey());
        parent.distanceFromParent = distanceFromLast - d1;
        invokeFixAfterInsertion(rootWrapper, parent);
        ((Entry)rootWrapper.root).distanceFromParent = 0;
      }
    }
  }

  /**
   * Overwrites a raw parent offset. The node and its whole subtree move by the change relative to
   * the rest of the tree, because children are stored relative to it.
   */
  public void set(Object locationId, int distance) {
    RootWrapper rootWrapper = getRootWrapper(locationId);
    if(rootWrapper != null){
      Entry node = (Entry)getNode(rootWrapper , locationId);
      node.setDistanceFromParent(distance) ;
    }else{
      throw new IllegalArgumentException("LocationId does not exist in RBTree");
    }
  }

  /**
   * Returns the raw parent offset (0 for a root), not a distance from any fixed key.
   */
  public int get(Object locationId) {
    RootWrapper rootWrapper = getRootWrapper(locationId);
    if(rootWrapper != null){
      Entry node = (Entry)getNode(rootWrapper , locationId);
      return node.getDistanceFromParent() ;
    }else{
      throw new IllegalArgumentException("LocationId does not exist in RBTree");
    }
  }


  /**
   * Measured untraced from the key getTopKey returns, so the result is Integer.MIN_VALUE when the
   * span needs tracing the user will not permit.
   */
  public int getDistanceFromTop(Object key) {
    RootWrapper rootWrapper = getRootWrapper(key);
    if(rootWrapper != null){
      return getDistance(((Entry)getTopKey()).getKey(), getNode(rootWrapper , key).getKey());
    }else{
      throw new IllegalArgumentException("LocationId does not exist in RBTree");
    }
  }

  /**
   * Resolved through getLocationInformation, so the answer is the nearest stored key at or before
   * the target, not one exactly at that distance.
   */
  public Object getKeyAtDistanceFromTop(int distanceFromTop){
    return getKeyAtDistance(((Entry)getTopKey()).getKey() , distanceFromTop);
  }

  /**
   * Chooses a reference key: the root of the last tree at or before nodeToAdd with nodeToAdd
   * distance after it; failing that, the root of the first later tree with the sign flipped; with
   * no trees at all, nodeToAdd starts a tree of its own.
   */
  public void add(Object nodeToAdd, int distance) {
    RootWrapper rootWrapper1 = getFloorRootWrapper(nodeToAdd);
    if( rootWrapper1 != null ){
      add(rootWrapper1.getRoot().getKey(), distance, nodeToAdd);
    }else{
      RootWrapper rootWrapper2 = getCeilRootWrapper(nodeToAdd);
      if(rootWrapper2 != null){
        add(rootWrapper2.getRoot().getKey(), -distance, nodeToAdd);
      }else{
        add(null, distance, nodeToAdd);
      }
    }
  }

  /**
   * Records that nodeToAdd lies distanceFromEntry after entry (negative for before). Returns at
   * once while addAllowed is false. The finally block runs the listener check on every exit,
   * including early returns and exceptions.
   */
  public void add(Object entry, int distanceFromEntry, Object nodeToAdd){

    try{
    if(!addAllowed)
      return;
    if(nodeToAdd == null)
      throw new IllegalArgumentException("<<<<<<< locationId to be added shouldn't be null  >>>>>>>>");
    RootWrapper rootWrapper;
    // With no reference key, nodeToAdd alone forms a new tree, which is then offered to its
    // neighbours for merging.
    if(entry == null){
      rootWrapper = new RootWrapper();
      put(rootWrapper, null ,0 , nodeToAdd );
      addRootWrapperToList(rootWrapper);
        checkForJoinTrees(rootWrapper, nodeToAdd);
      return;
    }else{
      // Adding a key relative to itself is accepted only at distance 0, which changes nothing; any
      // other distance is a contradiction.
      if(compare(entry , nodeToAdd) == 0 ){
        if( distanceFromEntry == 0 ) return;
        throw new IllegalArgumentException("Can't add "+nodeToAdd+" at distance "+ distanceFromEntry+" from "+entry);
      }else{
        rootWrapper = getRootWrapper(entry);
      }
      // The entry is in no tree, so it seeds a new one. nodeToAdd joins it only when it is at
      // least maxOffset away, before or after it.
      if(rootWrapper == null){
        rootWrapper = new RootWrapper();
        put(rootWrapper, null ,0 , entry );
        if( Math.abs(distanceFromEntry) >= maxOffset )
          put(rootWrapper, entry ,distanceFromEntry , nodeToAdd );
        addRootWrapperToList(rootWrapper);
        checkForJoinTrees(rootWrapper, nodeToAdd);
        return;
      }
    }
    // entry can lie in a tree's span without being stored, so the nearest stored node, after it or
    // else before it, serves as the reference.
    Entry nodeAtDistance = (Entry)getCeilNode(rootWrapper,entry);
    if(nodeAtDistance == null){
      nodeAtDistance = (Entry)getFloorNode(rootWrapper,entry);
      if(nodeAtDistance == null){
        throw new InternalError("P R O B L E M     H E R E");
      }
    }
    // addAllowed is cleared around the traced measurement so that add calls made during it return
    // without effect; the saved value is then restored. The result rebases the request onto the
    // stored node: entry 3 before that node and nodeToAdd 10 after entry gives 7.
    boolean addOld = addAllowed;
    addAllowed= false ;
    int distanceFromNodeAtDistance = 0;
    distanceFromNodeAtDistance = distanceFromEntry - getDistance(rootWrapper, entry, nodeAtDistance.getKey(), true);

    addAllowed = addOld;
    Object lastRecordInFile = nodeAtDistance.getKey();
    // Inside the tree's span, a new location is kept only if it is at least maxOffset from both
    // neighbours. This keeps stored points spaced.
    if( canContain(rootWrapper , nodeToAdd ) ){
      addOld = addAllowed;
      addAllowed= false ;

      if(canAdd(rootWrapper, nodeToAdd, maxOffset)){
        put(rootWrapper, lastRecordInFile ,distanceFromNodeAtDistance , nodeToAdd );
      }
      addAllowed = addOld;

    }else{
      Object lastRecordInFile1;
      // Beyond the tree's span, the node becomes the new end. The old end key on that side is
      // dropped if it is closer than maxOffset to the new end.
      if(distanceFromNodeAtDistance > 0){
        lastRecordInFile1 = lastKey(rootWrapper);
      }else{
        lastRecordInFile1 = firstKey(rootWrapper);
      }
      // The old end key's distance to nodeToAdd is measured after nodeToAdd is stored, so it comes
      // from stored offsets rather than a trace.
      put(rootWrapper, lastRecordInFile ,distanceFromNodeAtDistance , nodeToAdd );
      if( Math.abs(getDistance(rootWrapper, lastRecordInFile1, nodeToAdd)) < maxOffset ){
        remove(rootWrapper, lastRecordInFile1);
      }
      // nodeToAdd is now an end of its tree, so it may connect the tree to the neighbouring one.
      checkForJoinTrees(rootWrapper, nodeToAdd);

    }

    }finally{
      checkFireEvent();
    }
  }


/**
 * Method to check whether merging is required with neighbour trees, and to merge them.
 * @param rootWrapper
 * @param locationId
 * @return true if merging was done
 */
private boolean checkForJoinTrees(RootWrapper rootWrapper, Object locationId){
  // addAllowed stays false for the whole merge and is set back to true on every return path.
  addAllowed = false;
  // A key at its tree's last position can only link to the next tree; a key at the first position
  // is handled in the mirror branch below.
  if( isAtEnd(rootWrapper, locationId) ){
    RootWrapper rootWrapper_next = getNextRootWrapper(rootWrapper);
    if(rootWrapper_next == null){
      addAllowed = true;
      return false;
    }
    Object firstRecordInFile_next = firstKey(rootWrapper_next);
    // The distance built here runs from this tree's root to the next tree's root: root to
    // locationId, plus next first key to next root, plus the traced gap between the two end keys,
    // e.g. 6 + 5 + 4 = 15.
    if( treeSizeSequenceUser.canJoin(locationId, firstRecordInFile_next) ){
      Object rootOfTree1 = rootWrapper.getRoot().getKey();
      int distance = getDistance(rootWrapper,rootOfTree1, locationId);

      distance += getDistance(rootWrapper_next, firstRecordInFile_next, rootWrapper_next.getRoot().getKey());
      if(compare(locationId, firstRecordInFile_next) != 0){
        int d1 = RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(locationId, firstRecordInFile_next, Integer.MAX_VALUE));

        distance += d1;
      }
      // When the end node is the root and has a left child, that child alone moves into the next
      // tree. Its distance to the next root is obtained by removing its own offset. The current
      // tree is dropped first, while its root key still differs from the next tree's.
      if( locationId == rootOfTree1 ){
        if( rootWrapper.getRoot().getLeft()!= null ){
            RBTreeNode node = rootWrapper.getRoot().getLeft();
            Object locationId1 = node.getKey();
            distance += -((Entry)node).getDistanceFromParent();
            makeLinksNull(node);
            Object locationId2 = rootWrapper_next.getRoot().getKey();
            removeFromRootWrapperList(rootWrapper);
            put(rootWrapper_next,locationId2 , -distance , locationId1);
            addAllowed = true;
            return true;
        }
      }
      // The joining end key is removed, and the remaining tree is joined to the next one. If
      // removal moved the root, the distance is rebased from the new root, since joinTrees expects
      // an offset from the left tree's root.
      remove(rootWrapper, locationId); 
      Object firstRecordInFile1 = rootWrapper.getRoot().getKey();
      // A null root key is taken as an emptied tree, which is simply dropped from the list.
      if(firstRecordInFile1 == null){
        removeFromRootWrapperList(rootWrapper);
        addAllowed = true;
        return true;
      }
      if( compare(rootOfTree1,firstRecordInFile1)!= 0 )
        distance +=  getDistance(rootWrapper, firstRecordInFile1, rootOfTree1) ;
      // The joined tree replaces both old trees in the ordered list.
      RootWrapper rootWrapper1 = joinTrees(rootWrapper,distance , rootWrapper_next);
      removeFromRootWrapperList(rootWrapper);
      removeFromRootWrapperList(rootWrapper_next);
      addRootWrapperToList(rootWrapper1);
    }else{
      addAllowed = true;
      return false;
    }
  }else if( isAtStart(rootWrapper, locationId) ){

    // Mirror case: the key is its tree's first, and the previous tree's last key may join it. Here
    // the distance runs from the previous tree's root to this tree's root, and it is the previous
    // tree's last key that gets removed.
    RootWrapper rootWrapper_prev = getPreviousRootWrapper(rootWrapper);
    if(rootWrapper_prev == null){
      addAllowed = true;
      return false;
    }
    Object lastRecordInFile_prev = lastKey(rootWrapper_prev);
    if(treeSizeSequenceUser.canJoin(lastRecordInFile_prev, locationId )){
      Object rootOfTree2 = rootWrapper_prev.getRoot().getKey();
      int distance;
      distance = getDistance(rootWrapper_prev, rootOfTree2, lastRecordInFile_prev);
      distance +=  getDistance(rootWrapper, locationId, rootWrapper.getRoot().getKey());
      if(compare(lastRecordInFile_prev, locationId) != 0){
        distance += RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(lastRecordInFile_prev, locationId, Integer.MAX_VALUE));
      }


      // If that last key is the previous tree's root and has a left child, only the child moves
      // into this tree, as in the end case above.
      if( lastRecordInFile_prev == rootOfTree2 ){
        if( rootWrapper_prev.getRoot().getLeft()!= null ){
            RBTreeNode node = rootWrapper_prev.getRoot().getLeft();
            Object locationId1 = node.getKey();
            Object locationId2 = rootWrapper.getRoot().getKey();
            distance += -((Entry)node).getDistanceFromParent();
            makeLinksNull(node);
            removeFromRootWrapperList(rootWrapper_prev);
            put(rootWrapper, locationId2 , -distance , locationId1);
            addAllowed = true;
            return true;
        }
      }
      // Rebasing follows the end case: a moved root shifts the distance by its offset from the old
      // root key.
      remove(rootWrapper_prev, lastKey(rootWrapper_prev));
      Object firstRecordInFile1 = rootWrapper_prev.getRoot().getKey();
      if(firstRecordInFile1 == null){
        removeFromRootWrapperList(rootWrapper_prev);
        addAllowed = true;
        return true;
      } 
      if( compare(rootOfTree2,firstRecordInFile1)!= 0 )
        distance += getDistance(rootWrapper_prev, firstRecordInFile1, rootOfTree2) ;
      
      RootWrapper rootWrapper1 = joinTrees(rootWrapper_prev, distance, rootWrapper);
      removeFromRootWrapperList(rootWrapper);
      removeFromRootWrapperList(rootWrapper_prev);
      addRootWrapperToList(rootWrapper1);
    }else{
      addAllowed = true;
      return false;
    }
  }else{
    addAllowed = true;
    return false;
  }
  addAllowed = true;
  return true;
}

private boolean checkForJoinTreesOld(RootWrapper rootWrapper, Object recordInFile){
  this.addAllowed = false;
  if( isAtEnd(rootWrapper, recordInFile) ){
    RootWrapper rootWrapper_next = getNextRootWrapper(rootWrapper);
    if(rootWrapper_next == null){
      addAllowed = true;
      return false;
    }
    if(treeSizeSequenceUser.canJoin(recordInFile, firstKey(rootWrapper_next))){
      if(!remove(rootWrapper_next, firstKey(rootWrapper_next))){
        addAllowed = true;
        return false;
      }
      if(!remove(rootWrapper, recordInFile)){
        addAllowed = true;
        return false;
      }
      boolean addOld = addAllowed;
      addAllowed = false;
      int distance1 = getDistance(rootWrapper.getRoot().getKey(), recordInFile , true);
      int distance2 = getDistance(rootWrapper_next.getRoot().getKey(), recordInFile , true);
      addAllowed = addOld;
      RootWrapper rootWrapper1 = joinTrees(rootWrapper,distance1 , recordInFile , rootWrapper_next , distance2);
      removeFromRootWrapperList(rootWrapper);
      removeFromRootWrapperList(rootWrapper_next);
      addRootWrapperToList(rootWrapper1);
      addAllowed = true;
      return true;
    }else{
      addAllowed = true;
      return false;
    }
  }else if( isAtStart(rootWrapper, recordInFile) ){
    RootWrapper rootWrapper_prev = getPreviousRootWrapper(rootWrapper);
    if(rootWrapper_prev == null){
      addAllowed = true;
      return false;
    }
    if(treeSizeSequenceUser.canJoin(recordInFile ,lastKey(rootWrapper_prev))){
      if(!remove(rootWrapper_prev, lastKey(rootWrapper_prev))){
        addAllowed = true;
        return false;
      }
      if(!remove(rootWrapper, recordInFile)){
        addAllowed = true;
        return false;
      }
      RootWrapper rootWrapper1 = joinTrees(rootWrapper,getDistance(rootWrapper.getRoot().getKey(), recordInFile , true) ,
          recordInFile , rootWrapper_prev , getDistance(rootWrapper_prev.getRoot().getKey(), recordInFile , true));
      removeFromRootWrapperList(rootWrapper);
      removeFromRootWrapperList(rootWrapper_prev);
      addRootWrapperToList(rootWrapper1);
      addAllowed = true;
      return true;
    }else{
      addAllowed = true;
      return false;
    }
  }else{
    addAllowed = true;
    return false;
  }
}

  /**
   * maxDistance 0 disables the spacing rule. Otherwise nodeToAdd must be at least maxDistance from
   * both its stored floor and ceiling nodes, measured with tracing. With maxDistance 5, neighbours
   * at -7 and +3 refuse it.
   */
  public boolean canAdd(RootWrapper rootWrapper, Object nodeToAdd, int maxDistance) {
    if(maxDistance == 0){
     return true;
    }
      Entry entryFloor = (Entry)getFloorNode(rootWrapper, nodeToAdd);
      Entry entryCeil = (Entry)getCeilNode(rootWrapper, nodeToAdd);

      int distanceFrmFloor = getDistance(rootWrapper, entryFloor.key, nodeToAdd, true);
      int distanceFrmCeil = getDistance(rootWrapper, nodeToAdd, entryCeil.key, true);

      if( Math.abs(distanceFrmFloor) >= maxDistance &&  Math.abs(distanceFrmCeil) >= maxDistance){

        return true;
      }else{
        return false;
      }
  }

  /**
   * Left rotation that also rebases offsets so every key keeps its position. Example: y at +10
   * from x and y's left child at -4 from y; afterwards that child hangs under x at +6, and x hangs
   * under y at -10. y adds x's old offset, since it now hangs where x did.
   */
  public void rotateLeft(RootWrapper rootWrapper,RBTreeNode node) {
    Entry x = (Entry)node;
    Entry y = (Entry)x.right;
    int d = y.distanceFromParent;
    x.right = y.left;
    if(y.left != null){
      ((Entry)y.left).distanceFromParent += y.distanceFromParent;
      y.left.parent = x;
    }
    y.parent = x.parent;
    if (x.parent == null){
      setRootWrapperRoot(rootWrapper, y);
    }else{
      RBTreeNode tempx = x.parent.left;
      if (compare(tempx.getKey(), x.getKey()) == 0){
        y.distanceFromParent += x.distanceFromParent;
        x.parent.left = y;
      }else{
        y.distanceFromParent += x.distanceFromParent;
        x.parent.right = y;
      }
    }
    y.left = x;
    x.distanceFromParent = -d;
    x.parent = y;
  }

  /**
   * Mirror of rotateLeft with left and right exchanged; offsets move in the same way.
   */
  public void rotateRight(RootWrapper rootWrapper,RBTreeNode node) {
    Entry x = (Entry)node;
    Entry y = (Entry)x.left;
    int d = y.distanceFromParent;
    x.left = y.right;
    if(y.right != null){
      ((Entry)y.right).distanceFromParent += y.distanceFromParent;
      y.right.parent = x;
    }
    y.parent = x.parent;
    if (x.parent == null){
      setRootWrapperRoot(rootWrapper, y);
    }else{
      RBTreeNode tempx = x.parent.right;
      if (compare(tempx.getKey(), x.getKey()) == 0){
        y.distanceFromParent += x.distanceFromParent;
        x.parent.right = y;
      }else{
        y.distanceFromParent += x.distanceFromParent;
        x.parent.left = y;
      }
    }
    y.right = x;
    x.distanceFromParent = -d;
    x.parent = y;
  }

  /**
   * Rebases offsets before x and successor trade places so each key keeps its position. When x's
   * parent is the successor, offsets are exchanged along their shared edge; otherwise the distance
   * d1 between them shifts both nodes and the children that change parents.
   */
  public void preSwapPosition(RootWrapper rootWrapper, RBTreeNode x, RBTreeNode successor) {
    Entry xEntry = (Entry)x;
    Entry successorEntry = (Entry)successor;
    int d = xEntry.distanceFromParent;

    if( compare(xEntry.getParent().getKey(), successorEntry.getKey()) == 0 ){
      xEntry.distanceFromParent += successorEntry.distanceFromParent;
      ((Entry)successorEntry.left).distanceFromParent -= d;
      if(xEntry.right != null){
        ((Entry)xEntry.right).distanceFromParent += d;
      }
      successorEntry.distanceFromParent = -d;
      return;
    }

    int d1 = getDistance(rootWrapper,successorEntry.getKey(),xEntry.getKey());
    xEntry.distanceFromParent = successorEntry.distanceFromParent + d1;
    successorEntry.distanceFromParent = d - d1;
    ((Entry)successorEntry.left).distanceFromParent -= d1;
    ((Entry)successorEntry.right).distanceFromParent -= d1;
    if(xEntry.right != null){
      ((Entry)xEntry.right).distanceFromParent += d1;
    }
  }

   /**
    * A root's offset is reset to 0 after a swap, whichever node ended at the top.
    */
   public void postSwapPosition(RootWrapper rootWrapper) {
    ((Entry)rootWrapper.root).distanceFromParent = 0;
  }

 /**
  * Resolves the location again from the object's own key and distance.
  */
 public LocationInformation getLocationInformation(LocationInformation locationInformation) {
    return getLocationInformation(locationInformation.locationId , locationInformation.distance);
  }

  /**
   * Finds the stored location nearest the target at distanceFromOrigin. Distance 0 returns the
   * origin at once. An origin in no tree is traced toward the next tree when moving forward or the
   * previous one when moving back (with null if there is none). If that trace put the origin in a
   * tree, the lookup repeats; otherwise the origin is returned with distance 0.
   */
  public LocationInformation getLocationInformation(Object originKey, int distanceFromOrigin) {
    if(distanceFromOrigin == 0)return new LocationInformation(originKey, distanceFromOrigin);
    RootWrapper rootWrapper = getRootWrapper(originKey);
    if(rootWrapper == null){  // joinIsNeeded to be checked at non existent locationid
      if(distanceFromOrigin > 0){
        RootWrapper ceilRootWrapper = getCeilRootWrapper(originKey);
        if(ceilRootWrapper == null){
          treeSizeSequenceUser.traceDistance(originKey, null ,distanceFromOrigin);
          return (getRootWrapper(originKey) == null)?new LocationInformation(originKey, 0):getLocationInformation(originKey, distanceFromOrigin);
        }
        treeSizeSequenceUser.traceDistance(originKey, firstKey(ceilRootWrapper),distanceFromOrigin);
      return (getRootWrapper(originKey) == null)?new LocationInformation(originKey, 0):getLocationInformation(originKey, distanceFromOrigin);
      }else{ // distanceFromOrigin < 0
      RootWrapper floorRootWrapper = getFloorRootWrapper(originKey);
        if(floorRootWrapper == null){
          treeSizeSequenceUser.traceDistance(originKey, null ,distanceFromOrigin);
          return (getRootWrapper(originKey) == null)?new LocationInformation(originKey, 0):getLocationInformation(originKey, distanceFromOrigin);
        }
        treeSizeSequenceUser.traceDistance(originKey, lastKey(floorRootWrapper) ,distanceFromOrigin);
      return (getRootWrapper(originKey) == null)?new LocationInformation(originKey, 0):getLocationInformation(originKey, distanceFromOrigin);
      }
    }

    // Searches inside the origin's tree, then checks the result.
    LocationInformation li = getLocationInformation(rootWrapper, originKey, distanceFromOrigin);
    ensureResultCorrect(rootWrapper,li,distanceFromOrigin,originKey);
    return li;
  }

  /**
   * Every result except the tree's first key must lie at or before the target, so its distance
   * from the origin cannot exceed the request; a larger value prints the trees and throws.
   */
  private void ensureResultCorrect(RootWrapper rootWrapper, LocationInformation li ,int distanceFromOrigin,Object originKey){

    if(compare(li.getLocationId(),firstKey(rootWrapper))==0)return;
    if(li.getDistance()>distanceFromOrigin){
      show();
      throw new InternalError( "ERROR IN GET LOCATION INFORMATION    "+"got "+li+" checking at distance "+distanceFromOrigin+"   askedFor  = "+originKey);
    }
  }

  /**
   * Turns the request into a target offset from the root: the origin 4 after the root and a
   * request of 10 gives 14. The search starts at the root with no best candidate, marked -1.
   */
  private LocationInformation getLocationInformation(RootWrapper rootWrapper, Object originKey, int distanceFromOrigin) {
    boolean addOld = addAllowed;
    addAllowed = false;
    int d = getDistance(rootWrapper, rootWrapper.getRoot().getKey(), originKey , true);
    addAllowed = addOld;
    distanceFromOrigin += d;
    return getFinalLocationInformation((Entry)rootWrapper.getRoot() , distanceFromOrigin , (Entry)rootWrapper.getRoot() , -1 , distanceFromOrigin - d);
  }

  /**
   * Descends one path from the root; distanceCEWkey is the target minus the current node's
   * position. The closest node at or before the target is kept as best, and the result pairs its
   * key with distanceFromOrigin minus its gap to the target. Target 14 from the root with nodes at
   * 0, 12 and 16: best is 12, gap 2, so a request of 10 returns 8.
   */
  private LocationInformation getFinalLocationInformation(Entry parent , int distanceCEWkey /*Current entrys distance from wrapper key */, Entry distanceBestEntry , int distanceBest, int distanceFromOrigin){
    if(distanceCEWkey >= 0 && ( distanceCEWkey < distanceBest || distanceBest < 0 ) ){
      distanceBest = distanceCEWkey;
      distanceBestEntry = parent;
    }
    // At a leaf the search ends. If no node at or before the target was found, the last node
    // visited is returned, with its distance past the request.
    if(parent.getLeft() == null && parent.getRight()== null ){
      return  (distanceBest < 0 ) ? new LocationInformation(parent.key, distanceFromOrigin - distanceCEWkey): new LocationInformation(distanceBestEntry.key, distanceFromOrigin - distanceBest);
    }
    // A child's gap is the current gap minus the child's offset, because the child sits at this
    // node's position plus that offset.
    if( distanceCEWkey < 0 && parent.left != null ){
      return getFinalLocationInformation((Entry)parent.getLeft() , distanceCEWkey - ((Entry)parent.left).distanceFromParent, distanceBestEntry, distanceBest , distanceFromOrigin);
    }
    if( distanceCEWkey> 0 && parent.right != null ){
      return getFinalLocationInformation((Entry)parent.right , distanceCEWkey - ((Entry)parent.right).distanceFromParent, distanceBestEntry, distanceBest , distanceFromOrigin);
    }
    return  (distanceBest < 0 ) ? new LocationInformation(parent.key, distanceFromOrigin - distanceCEWkey): new LocationInformation(distanceBestEntry.key, distanceFromOrigin - distanceBest);

  }

  /**
   * Removes the stored nodes strictly between the floor of key1 and the ceiling of key2, then
   * widens the gap across the segment by d.
   */
  public void updateSegment(RootWrapper rootWrapper, Object key1, Object key2, int d) {
    Entry entryFloor = (Entry)getFloorNode(rootWrapper, key1);
    Entry entryCeil = (Entry)getCeilNode(rootWrapper , key2);
    removeNodesWithIn(rootWrapper, entryFloor.key, entryCeil.key);
    adjustDistance(rootWrapper, key1, key2, d);
  }

    /**
     * d of Integer.MIN_VALUE or 0 is ignored. Keys are ordered with d negated if swapped, so the
     * call means key2 moves d further from key1. Both keys must be in the same tree, otherwise
     * nothing changes; listeners are re-evaluated afterwards.
     */
    public void updateSegment(Object key1,Object key2, int d) {
      if( key1 == null || key2 == null )
        throw new IllegalArgumentException("Check For  >>>>> locationIdFrom = "+key1+"  &  locationIdTo = "+key2);
      if( d == Integer.MIN_VALUE || d == 0 ){ // undefined or zero distance: nothing to update
        Thread.dumpStack();
        return;
      }
      if( compare(key1 , key2) > 0){
        Object temp = key1;
        key1 = key2;
        key2 = temp;
        d = -d;
      }
      RootWrapper rootWrapper = getRootWrapper(key1);
      if(rootWrapper != getRootWrapper(key2)){
        Thread.dumpStack();
        return;
      }
      this.updateSegment(rootWrapper, key1, key2, d);
      fireDistanceEvent();
    }


  /**
   * Applies a shift of d to every key at or after locationId2 relative to keys at or before
   * locationId1, by editing only the edges that span the segment.
   */
  public void adjustDistance(RootWrapper rootWrapper, Object locationId1,Object locationId2,int d){
    Entry rootNode = (Entry)rootWrapper.getRoot();
    adjustDistanceFromParent(rootNode,locationId1,locationId2,d);
  }

  /**
   * Walks the path both keys share; it stops at a node that lies strictly between them. Each edge
   * on the path that spans the whole segment, with parent on one side and child on the other, is
   * lengthened by d: a right child's offset rises and a left child's falls. With d 3, a gap of 10
   * becomes 13.
   */
  private void adjustDistanceFromParent(Entry node, Object locationId1, Object locationId2, int d){
    Entry childNode = null;
    boolean isLeft = true;
    int a1 = compare(locationId1, node.key);
    int a2 = compare(locationId2,node.key);
    if( a1 <= 0 && a2 <= 0){
      childNode = (Entry)node.left;
    }else if( a1 >= 0 && a2 >= 0){
      isLeft = false;
      childNode = (Entry)node.right;
    }
    if(childNode != null){
      if( isBetween(locationId1, locationId2, node, childNode )){
        if(isLeft){
          childNode.distanceFromParent -= d;
        }else{
          childNode.distanceFromParent += d;
        }
      }
      adjustDistanceFromParent(childNode,locationId1,locationId2,d);
    }
  }

  /**
   * True when the edge from presentEntry to childEntry covers both ids: one end at or before both
   * ids and the other at or after both.
   */
  private boolean isBetween(Object locationIdFrom,Object locationId2,Entry presentEntry,Entry childEntry){
    int a1 = compare(presentEntry.key, locationIdFrom);
    int a2 = compare(presentEntry.key, locationId2);
    int a3 = compare(childEntry.key, locationIdFrom);
    int a4 = compare(childEntry.key, locationId2);
    return ((a1 <= 0 && a2 <= 0 && a3 >=0 && a4 >= 0) || (a3 <= 0 && a4 <= 0 && a1 >=0 && a2 >= 0));
  }

//Refresh segment.
  public int refreshSegment(Object key1 , Object key2){

    // Discards what is stored between key1 and key2 and traces it again. The trees are split at
    // both keys, stored keys are re-added at their old offsets to their outer neighbours, trees
    // lying between are removed, and the full span is traced; the result is negated if the keys
    // came in reverse order.
    int result = 0;
    int sign = 1;
    if(compare(key1 , key2 ) > 0){
      Object temp = key1;
      key1 = key2;
      key2 = temp;
      sign = -1;
    }
    RootWrapper rootWrapper1 = getRootWrapper(key1);
    RootWrapper rootWrapper2 = getRootWrapper(key2);
    boolean key1Present = false;
    boolean key2Present = false;
    if(rootWrapper1!=null){
      key1Present = containsKey(rootWrapper1 , key1);
    }
    if(rootWrapper2!=null){
      key2Present = containsKey(rootWrapper2 , key2);
    }
    Object key1Prev  = null;
    if(rootWrapper1 != null){
      Entry previousEntry = (Entry) getPrecedingNode(rootWrapper1 , key1);
      key1Prev =  previousEntry != null ?  previousEntry.getKey() : null;
    }

    // Offsets to the outer neighbours are measured before splitting, while each key still shares a
    // tree with its neighbour; a key with no stored neighbour before it gets 0.
    int d1 = key1Prev != null ? getDistance(key1Prev , key1, true ) : 0;
    Object key2Next  = null;
    if(rootWrapper2 != null){
      Entry nextEntry  = (Entry) getNextNode(rootWrapper2 , key2);
      key2Next =    nextEntry != null? nextEntry.getKey() : null;
    }
    int d2 = key2Next != null ? getDistance(key2Next, key2 , true ) : 0;

    if(rootWrapper1 != null){
      // breakTreeAt drops the split key itself, which is why stored keys are re-added below.
      breakTreeAt(key1);
    }
    if(rootWrapper2 != null){
      breakTreeAt(key2);
    }
    if( key1Present ){
      add(key1Prev , d1 ,  key1);
    }
    if(key2Present ){
      add(key2Next, d2, key2);
    }

     // drop the trees lying between key1 and key2
     RootWrapper ceilRootWrapper1 = getNextRootWrapperOfKey(key1);
     RootWrapper floorRootWrapper1 = getPreviousRootWrapperOfKey(key2) ;
     if( ceilRootWrapper1 != null && floorRootWrapper1 != null ){
       int comparison = compare(ceilRootWrapper1, floorRootWrapper1);
       // Trees are removed only when the tree after key1 comes no later than the tree before key2,
       // walking from the first to the last of them.
       if(comparison <= 0 ){
         while( ceilRootWrapper1 != floorRootWrapper1 && ceilRootWrapper1 != null ){
           removeFromRootWrapperList(ceilRootWrapper1);
           ceilRootWrapper1 = getNextRootWrapper(ceilRootWrapper1);
         }
         removeFromRootWrapperList(floorRootWrapper1);
       }
     }

     // The full distance is traced only after the old trees between the keys are gone, and
     // listeners are refreshed with the new state.
     result = RBTreeSizeSequenceUtility.getFirstInt(treeSizeSequenceUser.traceDistance(key1, key2, Integer.MAX_VALUE));
     result = result * sign;
    fireDistanceEvent();
     return result;
  }




  public int refreshSegmentOld(Object key1 , Object key2){
    if(compare(key1 , key2 ) > 0){
      Object temp = key1;
      key1 = key2;
      key2 = temp;
    }
    RootWrapper rootWrapperCeilKey1 = getFloorRootWrapper(key1);
    RootWrapper rootWrapperFloorKey2 = getCeilRootWrapper(key2);
    if( rootWrapperCeilKey1 == null && rootWrapperFloorKey2 == null){
      if( getFirstRootWrapper() == null ){
        treeSizeSequenceUser.traceDistance(key1 , key2, Integer.MAX_VALUE);
        return Integer.MIN_VALUE;
      }
      return Integer.MIN_VALUE;
    }
    if( rootWrapperCeilKey1 == null ){
      Object firstKeyInTree = firstKey(rootWrapperFloorKey2);
      if( compare(firstKeyInTree, key2) != 0 ){
        breakTreeAt(key2);
        removeFromRootWrapperList(getRootWrapper(firstKeyInTree));
        fireDistanceEvent();
        return Integer.MIN_VALUE;
      }
      treeSizeSequenceUser.traceDistance(key1 , key2, Integer.MAX_VALUE);
      return Integer.MIN_VALUE;
    }

    if( rootWrapperFloorKey2 == null){
      Object lastKeyInTree = lastKey(rootWrapperCeilKey1);
      if( compare(lastKeyInTree, key1) != 0 ){
        breakTreeAt(key1);
        removeFromRootWrapperList(getRootWrapper(lastKeyInTree));
        fireDistanceEvent();
        return Integer.MIN_VALUE;
      }
      treeSizeSequenceUser.traceDistance(key1 , key2, Integer.MAX_VALUE);
      return Integer.MIN_VALUE;
    }


    if(rootWrapperCeilKey1 != rootWrapperFloorKey2 ){
      breakTreeAt(key1);
      breakTreeAt(key2);

      rootWrapperCeilKey1 = getCeilRootWrapper(key1);
      rootWrapperFloorKey2 = getCeilRootWrapper(key2);
      RootWrapper rootWrapper = rootWrapperCeilKey1;
      while(rootWrapper != rootWrapperFloorKey2 && rootWrapperFloorKey2 != null){
        removeFromRootWrapperList( rootWrapper );
        rootWrapper = getNextRootWrapper(rootWrapper);
      }
      fireDistanceEvent();
      return Integer.MIN_VALUE;
    }else{
      int d= refreshSegment(rootWrapperCeilKey1,key1, key2);
      fireDistanceEvent();
      return d;
    }
  }

  /**
   * Retraces a segment within one tree: measures the stored distance between the nodes enclosing
   * it, removes the nodes strictly between them, and traces the real distance with adds blocked.
   * The spanning edges are then widened by the difference, which is returned: stored 20 and traced
   * 23 return 3.
   */
  private int refreshSegment(RootWrapper rootWrapper ,Object key1,Object key2){
    Entry entryFloor = (Entry)getFloorNode(rootWrapper, key1);
    Entry entryCeil = (Entry)getCeilNode(rootWrapper , key2);

    int currentDistance = getDistance(rootWrapper,entryFloor.key,entryCeil.key,false);
    removeNodesWithIn(rootWrapper, entryFloor.getKey(), entryCeil.getKey());
    boolean addOld = addAllowed;
    addAllowed = false;
    int traceDistance = RBTreeSizeSequenceUtility.getFirstInt( treeSizeSequenceUser.traceDistance(entryFloor.getKey(),entryCeil.getKey(), Integer.MAX_VALUE));
    addAllowed = addOld;
    traceDistance = traceDistance - currentDistance;

    adjustDistance(rootWrapper, entryFloor.getKey(), entryCeil.getKey() ,traceDistance);
    return traceDistance;
  }

  /**
   * Keys are collected first and removed afterwards, since removals rebalance the tree and would
   * change the links being walked. Only keys strictly between key1 and key2 go; the boundary nodes
   * stay.
   */
  private void removeNodesWithIn(RootWrapper rootWrapper ,Object key1,Object key2){
    RBTreeNode root = rootWrapper.getRoot();
    collectNodesWithIn(root,key1,key2);
    for(int i = 0 ; i < nodeList.size() ; ++i ){
      remove(rootWrapper,nodeList.get(i));
    }
    nodeList = null;

  }

  /**
   * Visits every node of the subtree, not only those in range, creating nodeList on first use.
   */
  private void collectNodesWithIn(RBTreeNode node,Object key1, Object key2){
    if( nodeList == null )
      nodeList = new ArrayList();

    if( isBetween(key1,key2,node.getKey()) )
      nodeList.add(node.getKey());
    if(node.getLeft() != null)
      collectNodesWithIn( node.getLeft() , key1,key2 );
    if(node.getRight() != null)
      collectNodesWithIn( node.getRight() , key1,key2 );

  }

  private boolean isBetween(Object key1,Object key2,Object compareTo){
    return isBetween(key1,key2,compareTo, true);
  }
  /**
   * The order of key1 and key2 does not matter. A strict test excludes both endpoints and a
   * non-strict one includes them.
   */
  private boolean isBetween(Object key1,Object key2,Object compareTo,boolean strict){
    if(compare(key1,key2) > 0){
      Object temp = key1;
      key1 = key2;
      key2 = temp;
    }
    int a1 = compare(key1,compareTo);
    int a2 = compare(key2,compareTo);
    boolean returnVal;
    if(strict)
      returnVal =( a1<0 && a2>0);
    else
      returnVal = (a1<=0 && a2>=0);
    return returnVal;
  }

  /**
   * Measures from obj1 toward obj2 but stops once the sum passes distance, returning a long packed
   * by getLong with the distance reached and a status. Keys in one tree use stored offsets.
   * Otherwise gaps between trees are traced one by one, each with the budget left (distance -
   * returnValue).
   */
  public long checkDistance(Object obj1, Object obj2, int distance){
    if(compare(obj1, obj2) > 0){
      return checkDistance(obj2,obj1,-distance);
    }
    RootWrapper rootWrapper1 = getRootWrapper(obj1);
    RootWrapper rootWrapper2 = getRootWrapper(obj2);
    if(rootWrapper1 != null && rootWrapper2 != null && rootWrapper1 == rootWrapper2 ){
      return checkDistance(rootWrapper1, obj1, obj2, distance);
    }
    // An unstored obj1 gets a single-key tree of its own, so the walk has a last key to start
    // from.
    if(rootWrapper1 == null){
      rootWrapper1 = makeNewTree(obj1);
    }
    int returnValue = 0;
    Object ceil1 = lastKey(rootWrapper1);
     RootWrapper rootWrapper_next = getNextRootWrapper(rootWrapper1);
     Object ceil2 = null;
     int compare = -1;
     if(rootWrapper_next != null  ){
       ceil2 = firstKey(rootWrapper_next);
       compare = compare(ceil2, obj2);
     }
     RootWrapper rootWrapper_prev = null;
     while( compare < 0){
       if(ceil2!=null){
         long traceDistance = treeSizeSequenceUser.traceDistance(ceil1, ceil2, distance - returnValue);
         returnValue += RBTreeSizeSequenceUtility.getFirstInt(traceDistance);
         int traceStatus = RBTreeSizeSequenceUtility.getSecondInt(traceDistance);
         // Any status other than 1 from a trace ends the walk, returning the distance summed so
         // far with that status.
         if(traceStatus != 1){
           return RBTreeSizeSequenceUtility.getLong(returnValue, traceStatus);
         }
         rootWrapper_prev = rootWrapper_next;
         rootWrapper_next = getNextRootWrapper(rootWrapper_next);
       }
       if(rootWrapper_next == null){
         long traceDistance = treeSizeSequenceUser.traceDistance(rootWrapper_prev != null ? lastKey(rootWrapper_prev) : lastKey(rootWrapper1), obj2, distance - returnValue);
         return RBTreeSizeSequenceUtility.getLong(returnValue + RBTreeSizeSequenceUtility.getFirstInt(traceDistance), RBTreeSizeSequenceUtility.getSecondInt(traceDistance));
       }
       ceil2 = firstKey(rootWrapper_next);
       ceil1 = lastKey(rootWrapper_prev);
       compare = compare(ceil2, obj2 );
     }

     // The last stretch is traced from the last key of the final tree passed to obj2, within the
     // remaining budget.
     long traceDistance = treeSizeSequenceUser.traceDistance(rootWrapper_prev != null ? lastKey(rootWrapper_prev) : lastKey(rootWrapper1), obj2, distance - returnValue);
     return RBTreeSizeSequenceUtility.getLong(returnValue + RBTreeSizeSequenceUtility.getFirstInt(traceDistance), RBTreeSizeSequenceUtility.getSecondInt(traceDistance));
  }

  /**
   * The distance passed to put has no effect for a tree's first node, which keeps offset 0.
   */
  private RootWrapper makeNewTree(Object key){
    RootWrapper rootWrapper ;
    if( (rootWrapper = getRootWrapper(key)) != null ){
      throw new InternalError("Should not make tree cpdng to "+key+" as it is present in "+rootWrapper);
    }
    rootWrapper = new RootWrapper();
    put(rootWrapper,null, Integer.MIN_VALUE, key);
    addRootWrapperToList(rootWrapper);
    return rootWrapper;
  }

    /**
     * Adds the end pieces first, obj1 to the first stored node and the last stored node to obj2,
     * returning status 0 as soon as the sum passes distance. Only then is the stored span between
     * the nodes added and status 1 returned.
     */
    private long checkDistance(RootWrapper rootWrapper, Object obj1, Object obj2, int distance){
      if( compare(obj1,obj2) > 0 ){
        return checkDistance(rootWrapper , obj2 , obj1 , -distance);
      }else{
        Entry entry1 = (Entry)getNode(rootWrapper , obj1);
        Entry entry2 = (Entry)getNode(rootWrapper , obj2);

        if(entry1 == null){
          entry1 = (Entry)getCeilNode(rootWrapper , obj1);
        }
        if(entry1 == null){
          show();
          throw new InternalError("ERROR FINDING CEIL-ENTRY OF "+obj1);
        }
        int distance1 = getDistance(rootWrapper , obj1, entry1.key);
        if( distance1 > distance){
          return RBTreeSizeSequenceUtility.getLong(distance1,0);
        }
        if(entry2 == null){
          entry2 = (Entry)getFloorNode(rootWrapper , obj2);
        }
        if(entry2 == null){
          show();
          throw new InternalError("ERROR FINDING FLOOR-ENTRY OF "+obj2);
        }
        distance1 += getDistance(rootWrapper, entry2.key, obj2);
        if( distance1 > distance){

          return RBTreeSizeSequenceUtility.getLong(distance1, 0);
        }
        distance1 += getDistance(rootWrapper, entry1.key , entry2.key);
        return RBTreeSizeSequenceUtility.getLong(distance1, 1);
      }
    }



  /**
   * After the superclass invalidates the range, listeners are re-evaluated, since some distances
   * may now be unknown.
   */
  public void markInvalid(Object fromLocationId, Object toLocationId) {
    super.markInvalid(fromLocationId, toLocationId);// markInvalidRange from SuperClass
    fireDistanceEvent();
  }
  /**
   * distanceFromLast1 is the offset from rootWrapper1's root to rootWrapper2's root. An empty tree
   * returns the other, or null if both are empty. A single-node tree is put straight into the
   * other. Otherwise the later tree's first key is taken out and used as the join key.
   */
  private RootWrapper joinTrees(RootWrapper rootWrapper1, int distanceFromLast1,RootWrapper rootWrapper2){
    if( rootWrapper1 == null || rootWrapper2 == null){
      throw new InternalError("One or the  rootWrapper is null");
    }
    if( rootWrapper1.getRoot() == null &&  rootWrapper2.getRoot()!= null ){
      return rootWrapper2;
    }else if( rootWrapper1.getRoot() != null &&  rootWrapper2.getRoot() == null ){
      return rootWrapper1;
    }else if( rootWrapper1.getRoot() == null && rootWrapper2.getRoot() == null ){
      return null;
    }
    // A single-node first tree: the trees swap and its lone key is put into the other tree at the
    // negated offset, since it lies that far from the other root the opposite way.
    if((rootWrapper1.getRoot().getLeft() == null && rootWrapper1.getRoot().getRight() == null )){
      RootWrapper rootWrapperTemp = rootWrapper1;
      rootWrapper1 = rootWrapper2;
      rootWrapper2 = rootWrapperTemp;
      put(rootWrapper1, rootWrapper1.getRoot().getKey(), -distanceFromLast1, rootWrapper2.getRoot().getKey());
      return rootWrapper1;

    }else if(( rootWrapper2.getRoot().getLeft() == null && rootWrapper2.getRoot().getRight() == null ) ){
      put(rootWrapper1, rootWrapper1.getRoot().getKey(), distanceFromLast1, rootWrapper2.getRoot().getKey());
      return rootWrapper1;
    }

    // Puts the tree with lower keys first; the distance is negated because it is now measured from
    // the other root.
    if(compareRootWrappers(rootWrapper1,rootWrapper2) > 0){
      RootWrapper rootWrapperTemp = rootWrapper1;
      rootWrapper1 = rootWrapper2;
      rootWrapper2 = rootWrapperTemp;
      distanceFromLast1 = - distanceFromLast1;
    }

    Object firstRecordInFile = firstKey(rootWrapper2);
    Object rootOfTree2 = rootWrapper2.getRoot().getKey();
      // A red-black root with no left child has at most one child, a leaf on the right, so the
      // root and that leaf are moved into the first tree by two puts.
      if(rootOfTree2 == firstRecordInFile){
        RBTreeNode rBTreeNode = rootWrapper2.getRoot().getRight();
        if( rBTreeNode != null){
          Object object = rBTreeNode.getKey();
          int distance = ((Entry)rBTreeNode).getDistanceFromParent();
          put(rootWrapper1, rootWrapper1.getRoot().getKey() , distanceFromLast1, firstRecordInFile);
          makeLinksNull(rBTreeNode);
          put( rootWrapper1, firstRecordInFile, distance, object);
          return rootWrapper1;
        }
      }
    // Otherwise the later tree's first key is removed. Its offset from the first tree's root is
    // distanceFromLast1 plus its offset from the later root: 15 + (-6) = 9.
    int distanceFromKey_temp = getDistance(rootWrapper2,rootOfTree2 , firstRecordInFile);
    remove(rootWrapper2, firstRecordInFile);
    int distanceToFirst = distanceFromLast1 + distanceFromKey_temp;
    if(rootWrapper2.getRoot() == null){
      put(rootWrapper1, rootWrapper1.getRoot().getKey(), distanceToFirst, firstRecordInFile);
      return rootWrapper1;
    }
    // The later tree's offset to the join key is measured from its current root, which removal may
    // have changed: new root to old root key, plus old root key to the join key.
    return joinTrees(rootWrapper1, distanceToFirst, firstRecordInFile, rootWrapper2,
        getDistance(rootWrapper2, rootWrapper2.getRoot().getKey(), rootOfTree2) + distanceFromKey_temp);
  }

  /**
   * distance1 and distance2 are the offsets from each tree's root to key. Empty trees reduce to a
   * single put. With equal black heights key becomes a new root over both trees; otherwise the
   * shorter tree is spliced into the taller tree's left or right spine at key.
   */
  private RootWrapper joinTrees(RootWrapper rootWrapper1, int distance1, Object key, RootWrapper rootWrapper2, int distance2){
    if( rootWrapper1 == null || rootWrapper2 == null){
      throw new InternalError("One or the  RootWrapper is null");
    }
    if( rootWrapper1.getRoot() == null && rootWrapper2.getRoot() != null ){
      put(rootWrapper2, rootWrapper2.getRoot().getKey(), distance2, key);
      return rootWrapper2;
    }else if( rootWrapper1.getRoot() != null && rootWrapper2.getRoot() == null ){
      put(rootWrapper1, rootWrapper1.getRoot().getKey(), distance1, key);
      return rootWrapper1;
    }else if( rootWrapper1.getRoot() == null && rootWrapper2.getRoot() == null ){
      put(rootWrapper1, null, 0, key);
      return rootWrapper1;
    }
    int blackHeight1 = rootWrapper1.getBlackHeight();
    int blackHeight2 = rootWrapper2.getBlackHeight();
    if(blackHeight1 == blackHeight2){
      // equal heights: the key becomes the new root over both trees
      RootWrapper rootWrapperNew = new RootWrapper();
      put(rootWrapperNew, null, 0, key);
      Entry newRoot = (Entry)rootWrapperNew.getRoot();
      Entry root1 = (Entry)rootWrapper1.getRoot();
      Entry root2 = (Entry)rootWrapper2.getRoot();
      root1.parent = newRoot;
      root2.parent = newRoot;
      // Each old root hangs at the negated distance, because distance1 runs from root1 to key:
      // distance1 9 gives root1 an offset of -9 from key.
      root1.distanceFromParent = -distance1;
      root2.distanceFromParent = -distance2;
      // The tree with lower keys becomes the left child.
      if(compareRootWrappers(rootWrapper1, rootWrapper2) < 0){
        newRoot.left = root1;
        newRoot.right = root2;
      }else{
        newRoot.left = root2;
        newRoot.right = root1;
      }
      return rootWrapperNew;
    }
    // After the swap rootWrapper1 is the taller tree, and each distance still belongs to its own
    // tree.
    if(blackHeight1 < blackHeight2){
      RootWrapper rootWrapperTemp = rootWrapper1;
      rootWrapper1 = rootWrapper2;
      rootWrapper2 = rootWrapperTemp;
      int distanceTemp = distance1;
      distance1 = distance2;
      distance2 = distanceTemp;
    }
    ((Entry)rootWrapper2.root).distanceFromParent = -distance2;
    RootWrapper rootWrapperNew;
    if(compareRootWrappers(rootWrapper1, rootWrapper2) >= 0){
      rootWrapperNew = joinToLeft(rootWrapper1, rootWrapper2, key, distance1);
    }else{
      rootWrapperNew = joinToRight(rootWrapper1, rootWrapper2, key, distance1);
    }
    return rootWrapperNew;
  }

  /**
   * Splices a short tree that holds lower keys into the tall tree's left spine. A new key node
   * takes the place of the first spine node matching the short tree's black height, with the short
   * tree on its left and that node on its right, and the tree is rebalanced from the new node.
   * distance is the offset from the tall root to key.
   */
  private RootWrapper joinToLeft(RootWrapper tallTree, RootWrapper shortTree, Object key, int distance){
    int blackHeightShort = shortTree.getBlackHeight();
    int blackHeightTall = tallTree.getBlackHeight();
    if(blackHeightTall < blackHeightShort){
      throw new InternalError("blackHeight2 can't be less than blackHeight1 "+blackHeightShort+" , "+blackHeightTall);
    }
    if(blackHeightShort == 0){
      put(tallTree, tallTree.getRoot().getKey(), distance, key);
      return tallTree;
    }
    // walk down the left spine to the black node of the same black height
    Entry node;
    for(node = (Entry)tallTree.getRoot(); node != null && (getBlackHeight(node) != blackHeightShort || !node.getColor()); node = (Entry)node.left){
    }
    if(node == null){
      throw new InternalError("node can't be null.");
    }
    Entry parent = (Entry)node.parent;
    Entry shortRoot = (Entry)shortTree.root;
    Entry newEntry = (Entry)createRBTreeNode(key, null);
    newEntry.left = shortRoot;
    shortRoot.parent = newEntry;
    // The spine node is re-hung under key: its offset from the tall root minus key's offset, e.g.
    // 20 - 14 = 6.
    node.distanceFromParent = -distance + getDistance(tallTree, tallTree.getRoot().getKey(), node.getKey());
    newEntry.right = node;
    node.parent = newEntry;
    // If the spine node was the tall root, the key node heads a new wrapper and no rebalancing is
    // done.
    if(parent == null){
      return new RootWrapper(newEntry);
    }
    // The key node's offset from the old parent: root-to-key minus root-to-parent.
    newEntry.distanceFromParent = distance - getDistance(tallTree, tallTree.getRoot().getKey(), parent.getKey());
    parent.left = newEntry;
    newEntry.parent = parent;
    invokeFixAfterInsertion(tallTree, newEntry);
    return tallTree;
  }

  /**
   * Mirror of joinToLeft on the right spine, for a short tree that holds higher keys.
   */
  private RootWrapper joinToRight(RootWrapper tallTree, RootWrapper shortTree, Object key, int distance){
    int blackHeightTall = tallTree.getBlackHeight();
    int blackHeightShort = getBlackHeight(shortTree.getRoot());
    if(blackHeightTall < blackHeightShort){
      throw new InternalError("blackHeight1 can't be less than blackHeight2 "+blackHeightTall+" , "+blackHeightShort);
    }
    if(blackHeightShort == 0){
      put(tallTree, tallTree.getRoot().getKey(), distance, key);
      return tallTree;
    }
    // walk down the right spine to the black node of the same black height
    Entry node;
    for(node = (Entry)tallTree.getRoot(); node != null && (getBlackHeight(node) != blackHeightShort || !node.getColor()); node = (Entry)node.right){
    }
    if(node == null){
      throw new InternalError("node can't be null.");
    }
    Entry parent = (Entry)node.getParent();
    Entry shortRoot = (Entry)shortTree.getRoot();
    Entry newEntry = (Entry)createRBTreeNode(key, null);
    newEntry.right = shortRoot;
    shortRoot.parent = newEntry;
    node.distanceFromParent = -distance + getDistance(tallTree, tallTree.getRoot().getKey(), node.getKey());
    newEntry.left = node;
    node.parent = newEntry;
    if(parent == null){
      return new RootWrapper(newEntry);
    }
    newEntry.distanceFromParent = distance - getDistance(tallTree, tallTree.getRoot().getKey(), parent.getKey());
    newEntry.parent = parent;
    parent.right = newEntry;
    invokeFixAfterInsertion(tallTree, newEntry);
    return tallTree;
  }

  /**
   * Splits with the offset-keeping split, as markInvalid does.
   */
  public void invalidate(Object key) {
    breakTreeAt(key);
  }

  /**
   * Splits the tree that holds obj into the keys before obj (r1) and the keys after it (r2),
   * dropping obj itself, and replaces the old tree in the list with whichever parts are non-empty.
   * addAllowed is set to true in finally whatever it was before.
   */
  public void breakTreeAt(Object obj) {
    addAllowed = false;
    try{
    RootWrapper rootWrapper = getRootWrapper(obj);
    if( rootWrapper == null ){
      return;
    }
    removeFromRootWrapperList(rootWrapper);
    RootWrapper r1 = new RootWrapper();
    RootWrapper r2 = new RootWrapper();
    breakTree(rootWrapper, obj, r1, 0, r2 ,0);
      if(r1.getRoot() != null){
        addRootWrapperToList(r1);
      }
      if(r2.getRoot() != null){
        addRootWrapperToList(r2);
      }
    }finally{
      addAllowed = true;

    }
  }

  /**
   * Recursive split that descends from the root toward obj. distance1 and distance2 hold the
   * offset from r1's and r2's current roots to the node being examined, so each detached piece can
   * be put or joined at the right place; they are re-derived whenever r1 or r2 changes root. Nodes
   * above obj go to r2 and nodes below to r1.
   */
  public void breakTree(RootWrapper rootWrapper,Object obj,RootWrapper r1,int distance1, RootWrapper r2, int distance2){
    Entry rbTreeNode = (Entry)rootWrapper.getRoot();
    if(rbTreeNode == null ){
      return;
    }
    Object rbTreeNodeKey = rbTreeNode.getKey();
    int distanceLeft1 = 0;
    int distanceRight1 = 0;
    Object key1 = null;
    Object key2 = null;
    Entry rbTreeNodeLeft = (Entry) rbTreeNode.left;
    Entry rbTreeNodeRight = (Entry) rbTreeNode.right;
    if( rbTreeNodeLeft != null){
      distanceLeft1 = rbTreeNodeLeft.distanceFromParent;
      key1 = rbTreeNodeLeft.getKey();
    }
    if( rbTreeNodeRight != null){
      distanceRight1 = rbTreeNodeRight.distanceFromParent;
      key2 = rbTreeNodeRight.key;
    }
    int comparison = compare(rbTreeNodeKey,obj);

    // At obj's node: its left subtree goes to r1 and its right subtree to r2, directly as the root
    // when that side is still empty, otherwise by joinTrees at the accumulated distance plus the
    // child's offset. The node itself is discarded.
    if( comparison == 0 ){
      if( ( rbTreeNodeLeft == null && rbTreeNodeRight == null) ){
        return;
      }
      RootWrapper r3 = new RootWrapper();
      RootWrapper r4 = new RootWrapper();
      Object rootN1 = r1.getRoot();
      Object rootN2 = r2.getRoot();
      boolean joinNeeded1 = true;
      boolean joinNeeded2 = true;
      if(rootN1 == null){
        setRootWrapperRoot(r1, rbTreeNodeLeft);
        joinNeeded1 = false;
      }else{
        if( rbTreeNodeLeft != null ){
          setRootWrapperRoot(r3 , rbTreeNodeLeft);
        }
      }
      if(rootN2 == null){
        setRootWrapperRoot(r2, rbTreeNodeRight);
        joinNeeded2 = false;
      }else{
        if( rbTreeNodeRight != null ){
          setRootWrapperRoot(r4 , rbTreeNodeRight);
        }
      }
      if(joinNeeded1){
        r1.setRoot( joinTrees(r1, distance1+distanceLeft1, r3).getRoot() );
      }
      if(joinNeeded2){
        r2.setRoot( joinTrees(r2, distance2+distanceRight1,r4).getRoot() );
      }
    }else if( comparison > 0 ){ // obj1 < rbTreeNodeKey
      // A leaf above obj moves into r2, as its root or by put at distance2 from r2's root.
      if( ( rbTreeNodeLeft == null && rbTreeNodeRight == null) ){
        if(r2.getRoot() == null){
          setRootWrapperRoot(r2, rbTreeNode);
        }else{
          makeLinksNull(rbTreeNode);
          put( r2 , r2.getRoot().getKey(),  distance2 , rbTreeNodeKey);
        }
        return;
      }
      // r2 still empty: the right child becomes r2's root and this node is put distanceRight1
      // before it. distance2 is then rebased to run from r2's new root to the left child, through
      // the old right child and this node.
      if( r2.getRoot() == null){
        if(rbTreeNodeRight != null){
          setRootWrapperRoot( r2 , rbTreeNodeRight );
          makeLinksNull(rbTreeNode);
          put( r2 , r2.getRoot().getKey(),-distanceRight1 , rbTreeNodeKey);
          distance2 = -distanceRight1 + getDistance(r2,r2.getRoot().getKey(), key2) + distanceLeft1;
        }else{
          rbTreeNode.left  = null;
          setRootWrapperRoot(r2, rbTreeNode);
        }
      }else{
        // r2 already holds keys that all lie above this node's subtree; this node, with its right
        // subtree if any, is added in front of r2.
        if(rbTreeNodeRight == null){
          Object rootOfR2 = r2.getRoot().getKey();
          makeLinksNull(rbTreeNode);
          put(r2,rootOfR2,distance2,rbTreeNodeKey);
          distance2 += getDistance(r2 , r2.getRoot().getKey(), rootOfR2) + distanceLeft1;
        }else{
          RootWrapper r5 = new RootWrapper(rbTreeNodeRight);
          ((Entry)r5.root).setDistanceFromParent(0);
          makeLinksNull(rbTreeNode);
          put(r5,key2,-distanceRight1,rbTreeNodeKey);
            Object rootOfR2 = r2.getRoot().getKey();
          // r5 is joined before r2 at the offset from r5's root to r2's root: r5's root to this
          // node, minus distance2.
          r2.setRoot(joinTrees(r5, -( distance2 - getDistance(r5,r5.getRoot().getKey(), rbTreeNodeKey) ), r2).getRoot());
          distance2 += getDistance(r2 , r2.getRoot().getKey(), rootOfR2) + distanceLeft1;
        }
      }
      // The left subtree becomes the working tree for the next step; distance1 only grows by the
      // left offset once r1 has a root to measure from.
      if( rbTreeNodeLeft == null ){
        return ;
      }else if(r1.getRoot() != null){
        distance1 += distanceLeft1;
      }
      setRootWrapperRoot(rootWrapper, rbTreeNodeLeft);
      breakTree(rootWrapper,obj,r1,distance1,r2,distance2);
    }else {    // obj > rbTreeNodeKey
      // Mirror of the branch above: this node and its left subtree go to r1, and the walk
      // continues into the right subtree.
      if( ( rbTreeNodeLeft == null && rbTreeNodeRight == null) ){
        if(r1.getRoot() == null){
          setRootWrapperRoot(r1,rbTreeNode);
        }else{
          makeLinksNull(rbTreeNode);
          put( r1 , r1.getRoot().getKey(),  distance1 , rbTreeNodeKey);
        }
        return;
      }
      if( r1.getRoot() == null){
        if(rbTreeNodeLeft != null){
          setRootWrapperRoot( r1 , rbTreeNodeLeft );
          makeLinksNull(rbTreeNode);
          put( r1 , r1.getRoot().getKey(),-distanceLeft1 , rbTreeNodeKey);
          distance1 = -distanceLeft1 + getDistance(r1,r1.getRoot().getKey(), key1) + distanceRight1;
        }else{
          rbTreeNode.right  = null;
          setRootWrapperRoot(r1, rbTreeNode);
        }
      }else{
        if(rbTreeNodeLeft == null){
          Object rootOfR1 = r1.getRoot().getKey();
          makeLinksNull(rbTreeNode);
          put(r1,rootOfR1,distance1,rbTreeNodeKey);
          distance1 += getDistance(r1 , r1.getRoot().getKey(), rootOfR1) + distanceRight1;
        }else{
          RootWrapper r5 = new RootWrapper(rbTreeNodeLeft);
          ((Entry)r5.root).setDistanceFromParent(0);
          makeLinksNull(rbTreeNode);
            put(r5,key1,-distanceLeft1,rbTreeNodeKey);
          Object rootOfR1 = r1.getRoot().getKey();
          r1.setRoot(joinTrees(r5, -( distance1 - getDistance(r5,r5.getRoot().getKey(), rbTreeNodeKey) ), r1).getRoot());
          distance1 += getDistance(r1 , r1.getRoot().getKey(), rootOfR1) + distanceRight1;
        }
      }
      if( rbTreeNodeRight == null ){
        return;
      }else if(r2.getRoot() != null){
        distance2 += distanceRight1;
      }
      setRootWrapperRoot(rootWrapper, rbTreeNodeRight);

      breakTree(rootWrapper,obj,r1,distance1,r2,distance2);
    }
    }

  /**
   * A node that becomes a root has its offset set to 0; its children need no change because they
   * are stored relative to it.
   */
  public void setRootWrapperRoot(RootWrapper r,RBTreeNode root){
    if(root!=null)
      ((Entry)root).distanceFromParent = 0;
    r.setRoot(root);
  }


  /**
   * with takes child's slot and adds child's offset to its own, since it was stored relative to
   * child and is now relative to child's parent, so its position does not change.
   */
  public void replaceParentLeft(RBTreeNode child,RBTreeNode with){
    child.parent.left = with;
    ((Entry)child.parent.left).distanceFromParent += ((Entry)child).distanceFromParent;
  }

  /**
   * Mirror of replaceParentLeft for a right slot.
   */
  public void replaceParentRight(RBTreeNode child,RBTreeNode with){
    child.parent.right = with;
    ((Entry)child.parent.right).distanceFromParent += ((Entry)child).distanceFromParent;
  }


  public boolean isSizeSequenceValid() {
    if(getNumberOfEntries() == 1){
      return true;

    }
    return false;
  }

  public void callMethod(){
  }

  public void show(){
    super.show();
  }

  /**
   * Returns the nearest stored key at or before the target, or the origin itself for distance 0 or
   * when the origin cannot be placed in a tree.
   */
  public Object getKeyAtDistance(Object keyOrigin, int distanceFromOrigin){
    return  getLocationInformation(keyOrigin, distanceFromOrigin).getLocationId();
  }

  /**
   * Removes key and shrinks the gap between its former neighbours by 1. If key had no stored
   * neighbour on one side, only the removal happens. key is expected to be in a tree.
   */
  public synchronized void delete(Object key) {
    RootWrapper rootWrapper1 = getRootWrapper(key);
    RBTreeNode node1 = getPrecedingNode(rootWrapper1 , key);
    RBTreeNode node2 = getNextNode(rootWrapper1,key);
    remove(rootWrapper1 , key);
    if( node1 != null && node2 != null){
      adjustDistance(rootWrapper1 , node1.getKey(), node2.getKey() ,-1);
    }
  }

  /**
   * Pushes the positions from key on one step further, as when a row is inserted. A key not yet
   * stored is placed one after the location before it.
   */
  public synchronized void insert(Object key) {
      RootWrapper rootWrapper1 = getRootWrapper(key);
      if( rootWrapper1 == null ){
        add(null,0, key);
        return;
      }
      RBTreeNode node1  = getPrecedingNode(rootWrapper1 ,key);
      RBTreeNode node2 = getCeilNode(rootWrapper1 , key);
      // Between two stored nodes: the gap is widened by 1 first, then key is placed 1 after the
      // preceding node.
      if( node1 != null && node2 != null ){
        adjustDistance(rootWrapper1, node1.key,node2.key,1);
        add(node1.key,1,key);
      }else{
        // At an end of its tree, key is placed one after the preceding node or one before the
        // following one.
        if( node1 != null ){
          add(node1.key,1,key);
        }else if( node2 != null ){
          add(node2.key,-1,key);
        }else{
          add(null,0,key);
        }
      }
  }

  /**
   * Prints every tree, in list order.
   */
  public void showSequentially(){
    if(rootOfRootWrapperList.getRoot()!= null){
      show(rootOfRootWrapperList.getRoot());
    }
  }

  /**
   * In-order print of each key with its untraced distance to the next key, or 0 for the last.
   */
  private void showTree(RBTreeNode node){
    if(node.left != null){
      showTree(node.left);
    }
    int distance = 0;
    RBTreeNode next = (RBTreeNode) getNext(node);
    if(next != null){
     distance = getDistance(node.getKey(), next.getKey(), false);
    }
    System.out.println(node.getKey() + " " + distance);
    if(node.right != null){
      showTree(node.right);
    }
  }

  /**
   * Walks a tree of root wrappers in order. A node whose key is a RootWrapper leads into that
   * wrapper's tree, recursing again if that tree also holds wrappers and printing its keys
   * otherwise.
   */
  private void show(RBTreeNode node){
    if(node.left != null){
      show(node.left);
    }
    if(node.key instanceof RootWrapper){
      RBTreeNode temp = ((RootWrapper)node.getKey()).getRoot();
      if(temp.getKey() instanceof RootWrapper){
        show(temp);
      }else{
        showTree(temp);
      }
    }
    if(node.right != null){
      show(node.right);
    }
  }
}
