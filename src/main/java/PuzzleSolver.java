/*
 * Turns a MidiFile into NoteEvent entries over three lanes, all during construction. A byte grid
 * with sampleLength + 1 rows is filled from the channel CandidateSelector ranks best, then empty
 * runs of 32 or more rows are refilled from other channels until a pass fills nothing.
 * buildEntries then walks non-empty rows, emitting taps and holds whose color steps up or down as
 * consecutive rows compare, and drops the grid, so entries is the only lasting result.
 */
import java.util.Vector;

public final class PuzzleSolver
{
  public Vector entries = new Vector();
  private byte[][] grid;
  private int rows;
  private int colorCount;
  private MidiChannel mainChannel;
  private MidiFile midi;

  public PuzzleSolver(MidiFile file, int colors)
  {
    colorCount = colors;
    midi = file;
    run();
  }

  /**
   * Compares lane 0, then lane 1; lane 2 never affects the order.
   */
  private static byte compareRows(byte[] a, byte[] b)
  {
    if (a[0] > b[0])
      return 1;
    if (a[0] < b[0])
      return -1;
    if (a[1] > b[1])
      return 1;
    if (a[1] < b[1])
      return -1;
    return 0;
  }

  private void run()
  {
    allocateGrid();
    pickMainChannel();
    scanEmptySegments();
    buildEntries();
    System.out.println();
  }

  private void buildEntries()
  {
    byte[] prev = null;
    int color = 0;

    for (int t = 0; t < grid.length; t++)
      if (!isEmptyRow(grid[t]))
      {
        if (prev == null)
        {
          color = 0;
        }
        else
        {
          // Equal rows keep the color; with colorCount 3, color 2 and a greater row wrap to 0, and
          // a smaller row from 0 wraps to 2.
          byte cmp = compareRows(grid[t], prev);
          if (cmp == 1)
          {
            color++;
            if (color >= colorCount)
              color = 0;
          }
          else if (cmp == -1)
          {
            color--;
            if (color < 0)
              color = colorCount - 1;
          }
        }

        for (int f = 0; f < 3; f++)
        {
          if (grid[t][f] == 1)
          {
            entries.addElement(new NoteEvent((short)t, (short)0, (byte)f, (byte)color));
          }
          else if (grid[t][f] == 2)
          {
            int len = 1;
            // Length counts the start cell and each following body cell, so cells 2, 3, 3, 4 give
            // 3; body and end cells emit nothing themselves.
            for (int s = 1; grid[(t + s)][f] == 3; s++) len++;
            entries.addElement(new NoteEvent((short)t, (short)len, (byte)f, (byte)color));
          }
        }

        prev = grid[t];
      }
    grid = null;
  }

  private void allocateGrid()
  {
    rows = midi.sampleLength + 1;
    grid = new byte[rows][3];
  }

  private static boolean isEmptyRow(byte[] row)
  {
    return (row[0] == 0) && (row[1] == 0) && (row[2] == 0);
  }

  private void pickMainChannel()
  {
    mainChannel = CandidateSelector.pickBest(midi.activeChannels);
  }

  // Grid cell codes: 1 single ball, 2 hold start, 3 hold body, 4 hold end.
  private void fillChannel(MidiChannel ch, int startRow, int range)
  {
    // blockLane alternates the outer lanes for new holds, colValue and lastValue place single
    // taps, and arrowLane with prev places two-lane chords; all carry across the notes of one
    // call.
    Vector notes = ch.notes;
    byte blockLane = -1;
    byte lastValue = -1;
    byte colValue = -1;
    short[] prev = null;
    byte arrowLane = -1;
    int cnt = notes.size();

    for (int i = 0; i < cnt; i++)
    {
      short[] entry = (short[])notes.elementAt(i);
      int timeIdx = SongData.getFirstValue(entry);
      // Notes before the range are skipped, and the first one at or past its end stops the scan,
      // so only notes listed in time order are reached.
      if (timeIdx < startRow) continue;
      if (timeIdx >= startRow + range) return;

      byte[] line = grid[timeIdx];
      byte holdBody = -1;
      byte holdEnd = -1;

      for (byte pos = 0; pos < 3; pos = (byte)(pos + 1))
      {
        if (line[pos] == 3)
        {
          holdBody = pos; break;
        }
        if (line[pos] == 4)
        {
          holdEnd = pos; break;
        }
      }

      if (holdBody == -1)
      {
        if (SongData.getHighByte(entry) != 0)
        {
          byte blockLen = SongData.getLowByte(entry);
          byte blockMode = SongData.getHighByte(entry);

          // New holds swap between lanes 0 and 2; the first uses the parity of the high byte, so 5
          // starts on lane 2.
          if (blockLane == 2)
            blockLane = 0;
          else if (blockLane == 0)
            blockLane = 2;
          else if (blockLane == -1)
            blockLane = (byte)(blockMode % 2 == 0 ? 0 : 2);

          // A hold is written only if it ends inside the range: at row 10 with length 3, rows 10
          // to 12 get 2, 3, 3 and row 13 gets 4; otherwise one tap marks the start.
          if (timeIdx + blockLen < startRow + range)
          {
            grid[timeIdx][blockLane] = 2;
            for (int k = 1; k < blockLen; k++)
              grid[(timeIdx + k)][blockLane] = 3;
            if (timeIdx + blockLen < grid.length)
              grid[(timeIdx + blockLen)][blockLane] = 4;
            else
              grid[(grid.length - 1)][blockLane] = 4;
          }
          else
          {
            grid[timeIdx][blockLane] = 1;
          }

          if (holdEnd == -1)
          {
            if (SongData.getSize(entry) != 0)
            {
              byte noteVal = SongData.getByte(entry, 0);
              if (colValue == -1)
              {
                // Beside a hold on lane 2 the tap goes to lane 0 or 1, and beside lane 0 to lane 1
                // or 2, chosen by pitch parity.
                colValue = (byte)(noteVal % 2 + (blockLane == 2 ? 0 : 1));
              }
              else if ((noteVal != lastValue) || (colValue == blockLane))
              {
                // A new pitch, or landing on the hold lane, moves the tap: a clash is recomputed
                // from parity, otherwise it flips between the two lanes clear of the hold, e.g.
                // lane 1 to 2 beside a hold on lane 0.
                if (((colValue == 0) && (blockLane == 0)) || ((colValue == 2) && (blockLane == 2)))
                {
                  colValue = (byte)(noteVal % 2 + (blockLane == 2 ? 0 : 1));
                }
                else if (blockLane == 0)
                  colValue = (byte)(colValue == 1 ? 2 : 1);
                else if (blockLane == 2)
                  colValue = (byte)(colValue == 0 ? 1 : 0);
              }

              grid[timeIdx][colValue] = 1;
              lastValue = noteVal;
            }
          }
        }
        else
        {
          if (holdEnd == -1)
          {
            // One-byte entries step the tap lane up with rising pitch and down with falling pitch,
            // wrapping over three lanes: lane 2 and a higher pitch give lane 0.
            if (SongData.getSize(entry) == 1)
            {
              byte noteVal = SongData.getByte(entry, 0);
              if (colValue == -1)
              {
                colValue = (byte)(noteVal % 3);
              }
              else if (noteVal > lastValue)
              {
                colValue++;
                if (colValue >= 3)
                  colValue = 0;
              }
              else if (noteVal < lastValue)
              {
                colValue--;
                if (colValue < 0)
                  colValue = 2;
              }

              grid[timeIdx][colValue] = 1;
              lastValue = noteVal;
            }
            else
            {
              // Multi-byte entries become two-lane chords; arrowLane rotates by comparing toLong
              // with the previous chord, and values 0, 1, 2 choose lanes 0 and 1, 0 and 2, or 1
              // and 2.
              if (arrowLane == -1)
              {
                arrowLane = (byte)((SongData.getByte(entry, 0) + SongData.getByte(entry, 1)) % 3);
              }
              else if (SongData.toLong(entry) > SongData.toLong(prev))
              {
                arrowLane++;
                if (arrowLane >= 3)
                  arrowLane = 0;
              }
              else if (SongData.toLong(entry) < SongData.toLong(prev))
              {
                arrowLane--;
                if (arrowLane < 0)
                  arrowLane = 2;
              }

              if (arrowLane == 0)
              {
                grid[timeIdx][0] = 1;
                grid[timeIdx][1] = 1;
              }
              else if (arrowLane == 1)
              {
                grid[timeIdx][0] = 1;
                grid[timeIdx][2] = 1;
              }
              else if (arrowLane == 2)
              {
                grid[timeIdx][1] = 1;
                grid[timeIdx][2] = 1;
              }
              prev = entry;
            }
          }
          else
          {
            // With a hold end already on this row, a plain entry still gets a tap kept off
            // blockLane.
            byte noteVal = SongData.getByte(entry, 0);
            if (colValue == -1)
            {
              colValue = (byte)(noteVal % 2 + (blockLane == 2 ? 0 : 1));
            }
            else if ((noteVal != lastValue) || (colValue == blockLane))
            {
              if (((colValue == 0) && (blockLane == 0)) || ((colValue == 2) && (blockLane == 2)))
              {
                colValue = (byte)(noteVal % 2 + (blockLane == 2 ? 0 : 1));
              }
              else if (blockLane == 0)
                colValue = (byte)(colValue == 1 ? 2 : 1);
              else if (blockLane == 2)
                colValue = (byte)(colValue == 0 ? 1 : 0);
            }

            grid[timeIdx][colValue] = 1;
            lastValue = noteVal;
          }
        }
        continue;
      }

      // Inside an existing hold no new hold starts; its lane becomes blockLane so the tap avoids
      // it.
      blockLane = holdBody;

      if (SongData.getSize(entry) == 0)
        continue;

      byte value = SongData.getByte(entry, 0);
      if (colValue == -1)
      {
        colValue = (byte)(value % 2 + (blockLane == 2 ? 0 : 1));
      }
      else if ((value != lastValue) || (colValue == blockLane))
      {
        if (((colValue == 0) && (blockLane == 0)) || ((colValue == 2) && (blockLane == 2)))
        {
          colValue = (byte)(value % 2 + (blockLane == 2 ? 0 : 1));
        }
        else if (blockLane == 0)
          colValue = (byte)(colValue == 1 ? 2 : 1);
        else if (blockLane == 2)
          colValue = (byte)(colValue == 0 ? 1 : 0);
      }

      grid[timeIdx][colValue] = 1;
      lastValue = value;
    }
  }

  private void scanEmptySegments()
  {
    // The main channel fills the whole grid first; later passes fill only empty runs.
    fillChannel(mainChannel, 0, grid.length);

    while (true)
    {
      boolean filled = false;
      int segStart = -1;

      for (int i = 0; i < grid.length; i++)
      {
        byte[] row = grid[i];
        if (segStart == -1)
        {
          if (isEmptyRow(row)) segStart = i;
        }
        else if (!isEmptyRow(row) || (isEmptyRow(row) && i == grid.length - 1))
        {
          // A run ends at the first non-empty row or at an empty last row; empty rows 40 to 79
          // followed by a filled row 80 give start 40 and length 40, enough to offer to the best
          // other channel.
          if (i - segStart >= 32)
          {
            MidiChannel alternate = CandidateSelector.pickBestExcluding(midi.activeChannels, mainChannel, segStart, i - segStart);
            if (alternate != null)
            {
              fillChannel(alternate, segStart, i - segStart);
              filled = true;
            }
          }
          segStart = -1;
        }
      }

      System.out.println();
      // The whole scan repeats as long as some run was handed to a channel in this pass.
      if (!filled)
        return;
    }
  }
}
