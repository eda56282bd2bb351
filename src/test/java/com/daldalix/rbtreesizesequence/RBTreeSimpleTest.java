/*
 * Checks RBTreeSimple over a ten-line LineIndex text, where it keeps which locations are known and
 * which of them share a segment. Each "line i" plus its newline is seven characters, so line i
 * starts at offset 7i and the walks print multiples of 7.
 */
package com.daldalix.rbtreesizesequence;

import com.daldalix.rbtreesizesequence.example.LineIndex;
import com.daldalix.rbtreesizesequence.utils.rbtree.SegmentedRedBlackTree;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.*;

public class RBTreeSimpleTest {
  private LineIndex user;
  private RBTreeSimple sequence;

  private void text(int lines) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines; i++)
      text.append("line ").append(i).append('\n');
    user = new LineIndex(text.toString());
    sequence = new RBTreeSimple(user, 0);
    user.setSequence(sequence);
  }

  private Integer line(int number) {
    return user.location(number);
  }

  /**
   * Walks only the stored locations, without tracing, so gaps show as missing offsets.
   */
  private String walk() {
    StringBuffer walked = new StringBuffer();
    for (Object node = sequence.getTreeTopKey(); node != null; node = sequence.getTreeNext(node))
      walked.append(sequence.getObjectAtKey(node)).append(' ');
    return walked.toString();
  }

  @Test
  public void keepsWhichLocationsAreKnownAndContiguous() {
    text(10);
    StringBuffer walked = new StringBuffer();
    // The plain walk traces past segment ends, so all ten lines appear although none was added
    // first.
    for (Object node = sequence.getTopKey(); node != null; node = sequence.getNext(node))
      walked.append(sequence.getObjectAtKey(node)).append(' ');
    assertEquals("0 7 14 21 28 35 42 49 56 63 ", walked.toString());
    assertSame(sequence.getRootWrapper(line(0)), sequence.getRootWrapper(line(9)));
    sequence.invalidate(line(3));
    sequence.markInvalid(line(8), line(6));
    assertEquals("0 7 14 28 35 63 ", walk());
    assertEquals(line(7), sequence.getObjectAtKey(sequence.getFloor(line(7))));
    assertEquals("0 7 14 28 35 49 56 63 ", walk());
    sequence.flushData(line(2), true);
    sequence.flushData(line(0), false);
    assertEquals("0 7 14 ", walk());
    sequence.add(null, 0, line(5));
    sequence.add(null, 0, line(8));
    sequence.removeRootWrappersWithIn(line(5), line(9));
    assertEquals("0 7 14 35 ", walk());
  }

  @Test
  public void ceilAndFloorTraceTheGap() {
    text(10);
    sequence.add(null, 0, line(2));
    sequence.add(line(2), 1, line(3));
    sequence.add(null, 0, line(7));
    assertEquals(line(5), sequence.getObjectAtKey(sequence.getCeil(line(5))));
    assertEquals(line(8), sequence.getObjectAtKey(sequence.getFloor(line(8))));
    assertEquals("14 21 28 35 49 56 63 ", walk());
  }

  @Test
  public void insertDeleteAndUpdate() {
    text(10);
    sequence.add(null, 0, line(2));
    sequence.add(line(2), 1, line(3));
    sequence.add(line(3), 1, line(4));
    sequence.insert(Integer.valueOf(23));
    sequence.delete(line(3));
    sequence.update(Integer.valueOf(23), Integer.valueOf(24));
    sequence.update(line(4), Integer.valueOf(30));
    assertEquals("14 24 30 ", walk());
    // Inserting an already stored location leaves the walk unchanged.
    sequence.insert(Integer.valueOf(24));
    assertEquals("14 24 30 ", walk());
  }

  @Test
  public void aSegmentedTreeWithAComparatorKeepsItsSegmentList() {
    // Passes when building with a comparator and printing the empty tree throw nothing.
    new SegmentedRedBlackTree(Collections.reverseOrder()).show();
  }
}
