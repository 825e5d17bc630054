/**
 * Plain record of one chart note: row, hold length, lane, color.
 */
public final class NoteEvent
{
  public short row;
  public short length;
  public byte lane;
  public byte color;

  public NoteEvent(short r, short len, byte c, byte ch)
  {
    row = r;
    length = len;
    lane = c;
    color = ch;
  }
}
