/*
 * Draws one beat marker row, using flags as the frame index into anims[5]; rows on a multiple of
 * 16 start at frame 0, others at -1, which hides them until markLane sets a lane bit, keeping
 * flags in 0..7.
 */
import javax.microedition.lcdui.Graphics;

public final class BeatLine
{
  public int flags;
  public int position;
  public int row;
  public boolean visible = true;

  public BeatLine(int offset, int startRow)
  {
    row = startRow;
    position = offset + startRow * GameScreen.halfTile;
    flags = (startRow % 16 == 0 ? 0 : -1);
  }

  public final void markLane(int bitIndex)
  {
    if (bitIndex < 0 || bitIndex >= 3)
      return;
    if (flags < 0 || flags > 7)
      flags = 0;
    flags |= 1 << bitIndex;
    visible = true;
  }

  public final void draw(Graphics g)
  {
    if (!visible)
      return;

    if (GameScreen.speedChanged)
    {
      // After a speed change the world position is rebuilt from the shared grid scale.
      position = GameScreen.halfBlock + row * GameScreen.halfTile;
    }

    if (flags < 0 || flags >= GameScreen.anims[5].frames.length)
    {
      visible = false;
      return;
    }

    int yScreen = GameScreen.toScreenY(position);
    if (yScreen > 324)
      visible = false;
    if (yScreen < -8)
      return;

    GameScreen.anims[5].draw(g, GameScreen.images[14], 122, yScreen, false, false, flags);
  }
}
