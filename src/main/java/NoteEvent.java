/**
 * One row entry of the ball map; a length of 0 marks a single ball.
 */
public final class NoteEvent
{
  public short row;
  public short length;
  public byte column;
  public byte channel;

  public NoteEvent(short r, short len, byte c, byte ch)
  {
    row = r;
    length = len;
    column = c;
    channel = ch;
  }
}
