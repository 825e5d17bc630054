import javax.microedition.lcdui.Graphics;

public final class BeatLine
{
  public int flags;
  public int x;
  public int row;
  public boolean visible = true;

  public BeatLine(int xStart, int bitStart)
  {
    row = bitStart;
    x = xStart + bitStart * GameScreen.halfTile;
    // Rows on a multiple of 16 start with no bits set; others start hidden with -1.
    flags = (bitStart % 16 == 0 ? 0 : -1);
  }

  public final void markLane(int bitIndex)
  {
    if (bitIndex < 0 || bitIndex >= 3)
      return;
    // A hidden or out-of-range value is reset before the first bit is added.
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
      x = GameScreen.halfBlock + row * GameScreen.halfTile;
    }

    // Any flag value without a matching frame hides the cell for good.
    if (flags < 0 || flags >= GameScreen.anims[5].frames.length)
    {
      visible = false;
      return;
    }

    int yScreen = GameScreen.toScreenY(x);
    // Drawn one last time below 324, then hidden for later frames.
    if (yScreen > 324)
      visible = false;
    if (yScreen < -8)
      return;

    GameScreen.anims[5].draw(g, GameScreen.images[14], 122, yScreen, false, false, flags);
  }
}
