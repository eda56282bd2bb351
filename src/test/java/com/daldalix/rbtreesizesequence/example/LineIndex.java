package com.daldalix.rbtreesizesequence.example;

import com.daldalix.rbtreesizesequence.RBTreeSimple;
import com.daldalix.rbtreesizesequence.RBTreeSizeSequence;
import com.daldalix.rbtreesizesequence.RBTreeSizeSequenceUser;
import com.daldalix.rbtreesizesequence.utils.sizesequenceutility.RBTreeSizeSequenceUtility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The caller's part: a user over a text held in memory. Its locations are the Integer offsets of
 * the line starts, its distance is counted in lines, and what it traces it adds to the sequence it
 * serves.
 */
public class LineIndex implements RBTreeSizeSequenceUser {
  private String text;
  private int[] lineStarts;
  private RBTreeSimple sequence;

  public LineIndex(String text) {
    this.text = text;
    ArrayList starts = new ArrayList();
    starts.add(Integer.valueOf(0));
    // The loop stops at a trailing newline, so text ending in '\n' gets no empty last line:
    // "a\nb\n" gives starts 0 and 2.
    for (int i = text.indexOf('\n'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\n', i + 1))
      starts.add(Integer.valueOf(i + 1));
    lineStarts = new int[starts.size()];
    for (int i = 0; i < lineStarts.length; i++)
      lineStarts[i] = ((Integer) starts.get(i)).intValue();
  }

  /** The sequence that the traced lines are added to. */
  public void setSequence(RBTreeSimple sequence) {
    this.sequence = sequence;
  }

  /** The location of line number line, 0 being the first. */
  public Integer location(int line) {
    // A line number outside the text throws ArrayIndexOutOfBoundsException.
    return Integer.valueOf(lineStarts[line]);
  }

  public String lineText(Object location) {
    int start = ((Integer) location).intValue();
    int end = text.indexOf('\n', start);
    return text.substring(start, end < 0 ? text.length() : end);
  }

  public Comparator getComparator() {
    return null;
  }

  public boolean canJoin(Object locationId1, Object locationId2) {
    // Locations are Integer offsets, so a segment end and the next start join only when they are
    // equal.
    return locationId1.equals(locationId2);
  }

  /** The line number of a location, negative when it is no line start. */
  private int lineOf(Object location) {
    // binarySearch returns -(insertion point) - 1 for an offset not in lineStarts, so any
    // non-start is negative.
    return Arrays.binarySearch(lineStarts, ((Integer) location).intValue());
  }

  public int getDistance(Object locationId1, Object locationId2) {
    int line1 = lineOf(locationId1);
    int line2 = lineOf(locationId2);
    // line2 - line1 is signed: it is negative when the second location comes first.
    return line1 < 0 || line2 < 0 ? Integer.MIN_VALUE : line2 - line1;
  }

  public long traceDistance(Object from, Object to, int maxDistance) {
    // maxDistance 0 gives step -1 with a budget of 0, so no step is taken.
    int step = maxDistance > 0 ? 1 : -1;
    int line;
    if (from == null) {
      line = step > 0 ? 0 : lineStarts.length - 1;
      // A null from starts at an end line and makes sure it is known, so the first add below
      // extends a known location.
      if (sequence.getRootWrapper(location(line)) == null)
        sequence.add(null, 0, location(line));
    } else {
      line = lineOf(from);
    }
    // This is a long, so the absolute value of Integer.MIN_VALUE stays positive.
    long budget = Math.abs((long) maxDistance);
    int steps = 0;
    // Stops at to, at the budget, or at either end of the text.
    while (!location(line).equals(to) && steps < budget && line + step >= 0 && line + step < lineStarts.length) {
      // Each step is added as found, so the segment grows while the trace runs.
      sequence.add(location(line), step, location(line + step));
      line += step;
      steps++;
    }
    // 1 only when the walk ended on to; stopping at the budget or an end gives 0.
    return RBTreeSizeSequenceUtility.getLong(steps, location(line).equals(to) ? 1 : 0);
  }

  /** args: a text file and a line number K, 0 being the first line. */
  public static void main(String[] args) throws IOException {
    LineIndex user = new LineIndex(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
    RBTreeSizeSequence sequence = new RBTreeSizeSequence(user, 0);
    user.setSequence(sequence);
    Object top = sequence.getObjectAtKey(sequence.getTopKey());
    Object bottom = sequence.getObjectAtKey(sequence.getBottomKey());
    // The distance from top to bottom counts gaps between lines, so the line count is one more.
    System.out.println("lines: " + (sequence.getDistance(top, bottom, true) + 1));
    int line = Integer.parseInt(args[1]);
    // The top line is at distance 0, so K is used as is.
    System.out.println("line " + line + ": " + user.lineText(sequence.getKeyAtDistanceFromTop(line)));
  }
}
