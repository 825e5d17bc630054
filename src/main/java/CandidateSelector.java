/*
 * Chooses one MidiChannel from a Vector of candidates. pickBest narrows the set through a fixed
 * series of filters on each channel's own statistics. It returns as soon as exactly one channel is
 * left, and it keeps the previous set whenever a filter would reject every channel.
 * pickBestExcluding instead scores each channel by note density inside a tick window through
 * scoreCandidate, which reads the SongData note records held in channel.notes. Both methods finish
 * by choosing the channel whose density lies closest to TARGET_DENSITY.
 */
import java.util.Vector;

public final class CandidateSelector {
  /**
   * Integer division makes this 33, the density that both pickers aim for.
   */
  private static final int TARGET_DENSITY = 100 / 3;

  /**
   * Returns the notes started in the window per 100 ticks of occupied time, counting time in
   * 4-tick bins; 200 means nothing was measured and lies above every threshold the callers accept.
   * Example: three notes starting at window ticks 0, 8 and 16, each 4 long, occupy bins 0, 2 and
   * 4, giving 3 * 100 / (3 * 4) = 25.
   */
  private static int scoreCandidate(MidiChannel channel, int start, int length) {
    if (length == 0) {
      return 200;
    }

    int totalBins = length / 4;
    boolean[] covered = new boolean[totalBins];
    int totalNotesOnChannel = 0;
    Vector notes = channel.notes;
    int notesOnChannelSize = notes.size();
    for (int i = 0; i < notesOnChannelSize; i++) {
      short[] noteData = (short[])notes.elementAt(i);
      int noteStart = SongData.getFirstValue(noteData);
      int duration = SongData.getLowByte(noteData);
      int startRel = noteStart - start;
      // Notes are taken to be in start order, so the first note at or past the window's last 4
      // ticks ends the scan; those final 4 ticks are never counted.
      if (startRel >= length - 4) {
        break;
      }

      if ((startRel >= 0) && (startRel < length - 4)) {
        totalNotesOnChannel++;

        covered[(startRel / 4)] = true;

        // Duration is the signed low byte of slot 1, so a negative value marks only the start bin;
        // the bound keeps every index below totalBins.
        for (int t = 0; (t < duration) && (startRel + t < length - 4); t++) {
          covered[((startRel + t) >> 2)] = true;
        }
      }
    }
    int occupied = 0;
    for (int i = 0; i < covered.length; i++) {
      if (covered[i]) {
        occupied++;
      }
    }

    if (occupied == 0) {
      return 200;
    }

    return totalNotesOnChannel * 100 / (occupied * 4);
  }

  /**
   * Each filter step returns a lone survivor at once, and an empty result leaves the prior set in
   * place, so for a non-empty input every later step sees at least one channel.
   */
  public static MidiChannel pickBest(Vector candidates) {
    Vector filtered = candidates;
    if (filtered.size() == 1) {
      return (MidiChannel)filtered.firstElement();
    }

    Vector filtered2 = new Vector();
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      if (ch.patch != 4)
        filtered2.addElement(ch);
    }
    if (filtered2.size() == 1) {
      return (MidiChannel)filtered2.firstElement();
    }

    if (filtered2.size() != 0)
      filtered = filtered2;
    Vector filtered3 = new Vector();
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      if (ch.averageDensity() <= 50) {
        filtered3.addElement(ch);
      }
    }
    if (filtered3.size() == 1) {
      return (MidiChannel)filtered3.firstElement();
    }

    if (filtered3.size() != 0)
      filtered = filtered3;
    Vector filtered4 = new Vector();
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      // Share of long notes in percent; a channel passes when at most half of its notes are long.
      int longNotesRatio = ch.longNotes * 100 / ch.validNotes;
      if (longNotesRatio <= 50) {
        filtered4.addElement(ch);
      }
    }
    if (filtered4.size() == 1) {
      return (MidiChannel)filtered4.firstElement();
    }

    if (filtered4.size() != 0)
      filtered = filtered4;
    Vector filtered5 = new Vector();
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      // Keeps channels panned within 16 of the centre value 64, that is pan 48 to 80.
      int centerDist = Math.abs(ch.pan - 64);
      if (centerDist <= 16) {
        filtered5.addElement(ch);
      }
    }
    if (filtered5.size() == 1) {
      return (MidiChannel)filtered5.firstElement();
    }

    if (filtered5.size() != 0)
      filtered = filtered5;
    Vector filtered6 = new Vector();
    int totalVol = 0;
    int totalVel = 0;
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      totalVol += ch.volume;
      totalVel += ch.averageVelocity();
    }
    // Each threshold is 70% of the mean, with rounding down at each step: volumes 100 and 40 give
    // 140 / 2 * 70 / 100 = 49. A channel passes on either its volume or its velocity.
    int threshVol = totalVol / filtered.size() * 70 / 100;
    int threshVel = totalVel / filtered.size() * 70 / 100;
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      if ((ch.volume >= threshVol) || (ch.averageVelocity() >= threshVel)) {
        filtered6.addElement(ch);
      }
    }
    if (filtered6.size() == 1) {
      return (MidiChannel)filtered6.firstElement();
    }

    if (filtered6.size() != 0) {
      filtered = filtered6;
    }
    // bestDiff starts at 100 and the test is strict, so ties go to the earlier channel, and null
    // results if no density lies within 99 of the target.
    int bestDiff = 100;
    MidiChannel solution = null;
    for (int i = 0; i < filtered.size(); i++) {
      MidiChannel ch = (MidiChannel)filtered.elementAt(i);
      int diff = Math.abs(ch.averageDensity() - TARGET_DENSITY);
      if (diff < bestDiff) {
        solution = ch;
        bestDiff = diff;
      }
    }
    return solution;
  }

  public static MidiChannel pickBestExcluding(Vector candidates, MidiChannel exclude, int start, int length)
  {
    MidiChannel solution = null;
    int bestDiff = 100;
    for (int i = 0; i < candidates.size(); i++) {
      MidiChannel ch = (MidiChannel)candidates.elementAt(i);
      if (ch == exclude) {
        continue;
      }
      int score = scoreCandidate(ch, start, length);
      // Only channels scoring at most 50 qualify in this pass, which excludes the 200 no-data
      // score.
      if (score <= 50)
      {
        int diff = Math.abs(score - TARGET_DENSITY);
        if (diff < bestDiff) {
          solution = ch;
          bestDiff = diff;
        }
      }
    }
    // Fallback: take the lowest score below 100 among the non-excluded channels, so the result is
    // null when every score is 100 or more.
    if (solution == null)
    {
      int solutionScore = 100;
      for (int i = 0; i < candidates.size(); i++) {
        MidiChannel ch = (MidiChannel)candidates.elementAt(i);
        if (ch != exclude) {
          int score = scoreCandidate(ch, start, length);
          if (score < solutionScore) {
            solution = ch;
            solutionScore = score;
          }
        }
      }
    }
    return solution;
  }
}
