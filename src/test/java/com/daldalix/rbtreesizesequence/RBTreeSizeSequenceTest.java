/*
 * Exercises RBTreeSizeSequence against a LineIndex over a generated text, so every expected
 * distance is a count of text lines. Lines below 10 are seven characters and later ones eight, so
 * offsets are uneven and tests always go through line(). Each test rebuilds text and sequence,
 * makes ranges known with segment, and checks results through lineAt, which measures with the
 * user's own line arithmetic, and through assertLocations. The second text argument is the
 * sequence's maxOffset; only the maxOffset test and one checkDistance case pass a nonzero value.
 */
package com.daldalix.rbtreesizesequence;

import com.daldalix.rbtreesizesequence.example.LineIndex;
import com.daldalix.rbtreesizesequence.utils.sizesequenceutility.RBTreeSizeSequenceUtility;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;

public class RBTreeSizeSequenceTest {
  private LineIndex user;
  private RBTreeSizeSequence sequence;

  private void text(int lines, int maxOffset) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines; i++)
      text.append("line ").append(i).append('\n');
    user = new LineIndex(text.toString());
    sequence = new RBTreeSizeSequence(user, maxOffset);
    user.setSequence(sequence);
  }

  private Integer line(int number) {
    return user.location(number);
  }

  /** Makes lines from to to known as one segment, traced by the user. */
  private void segment(int from, int to) {
    // Starts the segment at from, then lets the user trace forward, adding each line one step
    // after the one before.
    sequence.add(null, 0, line(from));
    user.traceDistance(line(from), line(to), to - from);
  }

  private int lineAt(Object node) {
    // Measures with the text's own line numbers, not the sequence, so walk results are checked
    // independently.
    return user.getDistance(line(0), sequence.getObjectAtKey(node));
  }

  private void assertLocations(String expected, int lines) {
    StringBuffer known = new StringBuffer();
    // x marks a line that has a segment, a dot a line for which getRootWrapper returns null.
    for (int i = 0; i < lines; i++)
      known.append(sequence.getRootWrapper(line(i)) == null ? '.' : 'x');
    assertEquals(expected, known.toString());
  }

  @Test
  public void addJoinsSegmentsWhenATraceReachesTheNextOne() {
    text(10, 0);
    segment(0, 2);
    segment(5, 6);
    assertEquals(Integer.MIN_VALUE, sequence.getDistance(line(0), line(6)));
    sequence.add(line(2), 1, line(3));
    sequence.add(line(3), 1, line(4));
    sequence.add(line(4), 1, line(5));
    assertSame(sequence.getRootWrapper(line(0)), sequence.getRootWrapper(line(6)));
    assertEquals(6, sequence.getDistance(line(0), line(6)));
  }

  @Test
  public void addRulesForALocationAndItsEntry() {
    text(10, 0);
    // A negative offset puts the new location before the key; nothing was stored yet.
    sequence.add(line(5), -1, line(4));
    assertEquals(1, sequence.getDistance(line(4), line(5)));
    sequence.add(line(8), 3);
    assertEquals(3, sequence.getDistance(line(5), line(8)));
    // Offset 0 from itself is accepted; offset 2 from itself and a null location throw
    // IllegalArgumentException.
    sequence.add(line(4), 0, line(4));
    try {
      sequence.add(line(4), 2, line(4));
      fail("a location at a distance from itself");
    } catch (IllegalArgumentException expected) {
    }
    try {
      sequence.add(line(4), 1, null);
      fail("a null location");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void maxOffsetKeepsStoredLocationsSpaced() {
    text(20, 3);
    sequence.add(null, 0, line(0));
    sequence.add(line(0), 10, line(10));
    sequence.add(line(0), 5, line(5));
    sequence.add(line(5), 1, line(6));
    assertNotNull(sequence.getNode(sequence.getRootWrapper(line(5)), line(5)));
    assertNull(sequence.getNode(sequence.getRootWrapper(line(6)), line(6)));
    assertFalse(sequence.canAdd(sequence.getRootWrapper(line(8)), line(8), 3));
    assertTrue(sequence.canAdd(sequence.getRootWrapper(line(8)), line(8), 2));
    sequence.add(line(10), 1, line(11));
    assertNull(sequence.getNode(sequence.getRootWrapper(line(10)), line(10)));
    assertEquals(11, sequence.getDistance(line(0), line(11)));
    assertEquals(6, sequence.getDistance(line(5), line(11)));
  }

  @Test
  public void aJoinThatTakesTheNeighboursLastKeyLeavesLaterAddsWorking() {
    text(10, 0);
    sequence.add(null, 0, line(1));
    sequence.add(line(1), -1, line(0));
    sequence.add(null, 0, line(8));
    sequence.add(line(2), -1, line(1));
    assertEquals(2, sequence.getDistance(line(0), line(2)));
    sequence.add(line(2), 1, line(3));
    assertEquals(3, sequence.getDistance(line(0), line(3)));
  }

  @Test
  public void getDistanceKnownOnlyOrTraced() {
    text(40, 0);
    segment(0, 2);
    segment(5, 6);
    segment(9, 10);
    assertEquals(1, sequence.getDistance(line(1), line(2)));
    // Without tracing, the gaps between segments keep this distance unknown.
    assertEquals(Integer.MIN_VALUE, sequence.getDistance(line(1), line(10)));
    // Tracing the reversed pair gives a negative distance and stores the gaps, so the plain query
    // that follows answers 9.
    assertEquals(-9, sequence.getDistance(line(10), line(1), true));
    assertEquals(9, sequence.getDistance(line(1), line(10)));
    assertEquals(20, sequence.getDistance(line(15), line(35), true));
    assertEquals(10, sequence.getDistanceFromTop(line(10)));
  }

  @Test
  public void locationAtADistance() {
    text(40, 0);
    segment(0, 39);
    assertEquals(15, user.getDistance(line(0), sequence.getKeyAtDistance(line(10), 5)));
    assertEquals(13, user.getDistance(line(0), sequence.getKeyAtDistance(line(20), -7)));
    assertEquals(line(33), sequence.getKeyAtDistanceFromTop(33));
    LocationInformation information = sequence.getLocationInformation(line(10), 5);
    assertEquals(line(15), information.getLocationId());
    assertEquals(5, information.getDistance());
  }

  @Test
  public void locationAtADistanceIsTheNearestStoredBeforeIt() {
    text(40, 0);
    sequence.add(null, 0, line(0));
    sequence.add(line(0), 10, line(10));
    LocationInformation information = sequence.getLocationInformation(line(0), 7);
    assertEquals(line(0), information.getLocationId());
    assertEquals(0, information.getDistance());
  }

  @Test
  public void locationAtADistanceFromAnUnknownOriginIsTraced() {
    text(40, 0);
    LocationInformation information = sequence.getLocationInformation(line(10), -4);
    assertEquals(line(6), information.getLocationId());
    assertEquals(-4, information.getDistance());
  }

  @Test
  public void walkTracesAtSegmentEnds() {
    text(10, 0);
    StringBuffer walked = new StringBuffer();
    Object node = sequence.getTopKey();
    // With nothing stored, each next and previous step traces, visiting all ten lines each way.
    for (; node != null; node = sequence.getNext(node))
      walked.append(lineAt(node));
    for (node = sequence.getBottomKey(); node != null; node = sequence.getPrevious(node))
      walked.append(lineAt(node));
    assertEquals("01234567899876543210", walked.toString());
  }

  @Test
  public void treeWalkDoesNotTrace() {
    text(10, 0);
    segment(2, 3);
    segment(6, 7);
    StringBuffer walked = new StringBuffer();
    Object node = sequence.getTreeTopKey();
    for (; node != null; node = sequence.getTreeNext(node))
      walked.append(lineAt(node));
    node = sequence.getNode(sequence.getRootWrapper(line(7)), line(7));
    for (; node != null; node = sequence.getTreePrevious(node))
      walked.append(lineAt(node));
    assertEquals("23677632", walked.toString());
    assertEquals(4, sequence.getSize());
  }

  @Test
  public void nearestLookups() {
    text(30, 0);
    segment(2, 3);
    segment(10, 11);
    Integer inLine6 = Integer.valueOf(line(6).intValue() + 1);
    assertEquals(line(10), sequence.getCeilKey(inLine6));
    assertEquals(line(3), sequence.getFloorKey(inLine6));
    assertEquals(line(10), sequence.getNextKey(line(3)));
    assertEquals(line(3), sequence.getPreviousKey(line(10)));
    assertEquals(10, lineAt(sequence.locateNearestKey(inLine6)));
    segment(20, 21);
    segment(24, 25);
    assertEquals(line(24), sequence.getNextKey(line(21)));
    assertEquals(line(21), sequence.getPreviousKey(line(24)));
    assertEquals(8, sequence.getSize());
    // Unlike the key lookups, getCeil and getFloor trace to the line asked for when it is not
    // stored.
    assertEquals(6, lineAt(sequence.getCeil(line(6))));
    assertEquals(15, lineAt(sequence.getFloor(line(15))));
  }

  @Test
  public void insertDeleteAndUpdateShiftPositions() {
    text(10, 0);
    segment(0, 9);
    Integer inserted = Integer.valueOf(line(4).intValue() + 2);
    sequence.insert(inserted);
    assertEquals(5, sequence.getDistance(line(0), inserted));
    assertEquals(10, sequence.getDistance(line(0), line(9)));
    sequence.delete(line(2));
    assertEquals(4, sequence.getDistance(line(0), inserted));
    assertEquals(9, sequence.getDistance(line(0), line(9)));
    Integer renamed = Integer.valueOf(line(6).intValue() + 1);
    // update renames a location in place: the new key keeps distance 6 and the old one is gone.
    sequence.update(line(6), renamed);
    assertEquals(6, sequence.getDistance(line(0), renamed));
    assertNull(sequence.getNode(sequence.getRootWrapper(line(6)), line(6)));
    // Inserting a location that is already stored is expected to change no distance.
    sequence.insert(line(3));
    assertEquals(1, sequence.getDistance(line(0), line(1)));
    assertEquals(3, sequence.getDistance(line(0), line(3)));
    assertEquals(10, sequence.getDistance(line(0), line(9)));
  }

  @Test
  public void forgetAndRetraceRanges() {
    text(40, 0);
    segment(0, 39);
    sequence.markInvalid(line(20), line(10));
    assertLocations("xxxxxxxxxx...........xxxxxxxxxxxxxxxxxxx", 40);
    assertEquals(9, sequence.getDistance(line(21), line(30)));
    sequence.breakTreeAt(line(30));
    assertLocations("xxxxxxxxxx...........xxxxxxxxx.xxxxxxxxx", 40);
    assertEquals(20, sequence.refreshSegment(line(5), line(25)));
    assertEquals(29, sequence.getDistance(line(0), line(29)));
    sequence.updateSegment(line(10), line(20), 3);
    assertEquals(32, sequence.getDistance(line(0), line(29)));
    assertEquals(13, sequence.getDistance(line(10), line(20)));
  }

  @Test
  public void refreshSegmentDropsEverySegmentBetweenItsEnds() {
    text(30, 0);
    segment(0, 4);
    segment(8, 9);
    segment(13, 14);
    segment(21, 25);
    // The offset of line 21 is set wrong, as if the text there had changed since it was traced.
    sequence.set(line(21), sequence.get(line(21)) - 4);
    assertEquals(5, sequence.getDistance(line(21), line(22)));
    assertEquals(21, sequence.refreshSegment(line(2), line(23)));
    assertEquals(25, sequence.getDistance(line(0), line(25)));
  }

  @Test
  public void invalidateKeepsTheDistancesOfTheRemainingSegments() {
    text(40, 0);
    segment(0, 39);
    sequence.invalidate(line(12));
    assertLocations("xxxxxxxxxxxx.xxxxxxxxxxxxxxxxxxxxxxxxxxx", 40);
    for (int i = 0; i < 12; i++)
      assertEquals(i, sequence.getDistance(line(0), line(i)));
    for (int i = 13; i < 40; i++)
      assertEquals(i - 13, sequence.getDistance(line(13), line(i)));
  }

  @Test
  public void flushDataForgetsOneSide() {
    text(40, 0);
    segment(0, 39);
    sequence.flushData(line(0), false);
    sequence.flushData(line(39), true);
    assertEquals(40, sequence.getSize());
    sequence.flushData(line(30), true);
    sequence.flushData(line(10), false);
    // The given location itself stays; true drops what follows it, false what precedes it.
    assertLocations("..........xxxxxxxxxxxxxxxxxxxxx.........", 40);
    assertEquals(20, sequence.getDistance(line(10), line(30)));
  }

  @Test
  public void distanceListenersAreToldOfKnownUnknownAndChangedDistances() {
    text(40, 0);
    segment(0, 39);
    final StringBuffer events = new StringBuffer();
    DistanceAdapter adapter = new DistanceAdapter(line(2), line(8)) {
      public void distanceNotify(DistanceEvent event) {
        events.append(event.getEventType()).append(':').append(event.getDistance()).append(' ');
      }
    };
    // Registering reports the current distance at once: event type 0 with 6.
    sequence.addDistanceListener(adapter);
    try {
      sequence.addDistanceListener(adapter);
      fail("added twice");
    } catch (IllegalArgumentException expected) {
    }
    // The change event carries the amount added, 2, not the new distance.
    sequence.updateSegment(line(3), line(5), 2);
    sequence.markInvalid(line(4), line(6));
    // A tracing query re-measures the range and reports it known again, at the text's real 6.
    sequence.getDistance(line(3), line(7), true);
    sequence.removeDistanceListener(adapter);
    sequence.updateSegment(line(3), line(5), 2);
    assertEquals("0:6 2:2 1:" + Integer.MIN_VALUE + " 0:6 ", events.toString());
  }

  @Test
  public void checkDistanceAddsUpTheTracedGaps() {
    text(40, 0);
    segment(0, 2);
    segment(5, 6);
    segment(9, 10);
    long result = sequence.checkDistance(line(1), line(10), 100);
    assertEquals(6, RBTreeSizeSequenceUtility.getFirstInt(result));
    assertEquals(1, RBTreeSizeSequenceUtility.getSecondInt(result));
    text(40, 2);
    segment(0, 2);
    segment(5, 6);
    segment(9, 10);
    assertEquals(14, RBTreeSizeSequenceUtility.getFirstInt(sequence.checkDistance(line(1), line(15), 100)));
  }

  @Test
  public void checkDistanceStopsAtTheBudget() {
    text(40, 0);
    segment(0, 2);
    segment(5, 6);
    segment(9, 10);
    long result = sequence.checkDistance(line(1), line(10), 4);
    assertEquals(4, RBTreeSizeSequenceUtility.getFirstInt(result));
    assertEquals(0, RBTreeSizeSequenceUtility.getSecondInt(result));
    assertLocations("xxxxxxxx.xx", 11);
  }

  @Test
  public void rawOffsetsAndSize() {
    text(10, 0);
    sequence.add(null, 0, line(0));
    assertTrue(sequence.isSizeSequenceValid());
    sequence.add(line(0), 5, line(5));
    assertEquals(5, sequence.get(line(5)));
    sequence.set(line(5), 7);
    assertEquals(7, sequence.getDistance(line(0), line(5)));
    assertEquals(2, sequence.getSize());
    // After the set, the test expects the validity check to fail.
    assertFalse(sequence.isSizeSequenceValid());
  }

  @Test
  public void showPrintsTheSegmentsAndShowSequentiallyTheDistances() {
    text(8, 0);
    segment(0, 7);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured, and System.out is restored in finally so a failing print cannot leave it
    // redirected.
    System.setOut(new PrintStream(printed));
    try {
      sequence.show();
      sequence.showSequentially();
    } finally {
      System.setOut(out);
    }
    // One line from show holding every key, then one per location from showSequentially with its
    // distance to the next, 0 for the last.
    String[] lines = printed.toString().trim().split("\\R");
    assertEquals(9, lines.length);
    for (int i = 0; i < 8; i++) {
      assertTrue(lines[0].contains(" " + line(i) + " "));
      assertEquals(line(i) + " " + (i < 7 ? 1 : 0), lines[i + 1]);
    }
  }
}
