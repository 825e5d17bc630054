/**
 * Plays a sprite animation at a screen position, drawing it and stepping it once per draw call
 * while playing is set. setAnimation takes an image and sprite pair from positions, load resets to
 * step 0 of a sequence, and advance counts ticks and steps through GameScreen.anims[spriteId].
 * When a sequence wraps, advance either switches to the queued sequence, if loopLimit is reached
 * and one is queued, or clears playing. playAction and playActionFrom either start a sequence at
 * once or queue it behind the current one.
 */
public final class Actor
{
  /**
   * Pairs of image and sprite, indexed by position times two; position 2 gives image 13, sprite 2.
   */
  public static final int[] positions = { 10, 3, 13, 2, 12, 10, 11, 1, 23, 6, 24, 7, 25, 8, 28, 9, 15, 3 };

  public int spriteId;
  public int index;
  public int imageId;
  public int frame;
  public int loops;
  public int loopLimit;
  public boolean pending = false;
  public int step;
  public byte tick;
  public boolean playing = false;
  public int posX;
  public int posY;

  public int queuedIndex = -1;
  public int queuedLoops = -1;
  public int queuedPosition = -1;

  public int position;

  public final void stop()
  {
    playing = false;
  }

  private void load(int idx)
  {
    loops = 0;
    pending = false;
    index = idx;
    step = 0;
    tick = 0;
    // If the sequence has no frame at step 0, frameAt gives -1 and the actor stops at once.
    frame = GameScreen.anims[spriteId].frameAt(index, step);
    if (frame == -1)
      playing = false;
  }

  private void paint(int x, int y)
  {
    try
    {
      int ox = posX - x;
      int oy = posY - y;
      // Exceptions from drawing are swallowed, so draw still calls advance after a failed paint.
      GameScreen.anims[spriteId].drawFrameFromBank(
        GameScreen.g,
        imageId,
        ox, oy, false, false, frame);
    }
    catch (Exception e)
    {
    }
  }

  public final void setSprite(int image, int sprite)
  {
    imageId = image;
    spriteId = sprite;
    pending = true;
    // Index -1 marks that nothing is loaded, which makes the next playAction start at once rather
    // than queue.
    index = -1;
  }

  public final void setAnimation(int pos)
  {
    position = pos;
    // Each position owns two entries; position 3 gives base 6, image 11 and sprite 1.
    int base = pos << 1;
    setSprite(positions[base], positions[base + 1]);
  }

  /**
   * Advances one tick; a frame holds for getFrameTicks ticks before the step moves on.
   */
  private void advance()
  {
    tick++;
    if (tick < GameScreen.anims[spriteId].getFrameTicks(index, step))
      return;

    step++;
    if (step > GameScreen.anims[spriteId].sequenceLengths[index] - 1)
    {
      step = 0;
      loops++;
      pending = true;
    }
    frame = GameScreen.anims[spriteId].frameAt(index, step);
    tick = 0;

    if (pending)
    {
      // switch to the queued sequence once the current one has looped enough
      if ((loops >= loopLimit) && (queuedIndex != -1))
      {
        // setAnimation must run before load, because setSprite sets index to -1 and sets pending,
        // and load then overwrites both.
        if (queuedPosition != -1)
          setAnimation(queuedPosition);
        load(queuedIndex);
        loopLimit = queuedLoops;
        queuedIndex = -1;
        queuedLoops = -1;
        queuedPosition = -1;
      }
      else
      {
        playing = false;
      }
    }
  }

  public final void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
  }

  public final void draw(int viewOffset, int screenOffsetY)
  {
    if (!playing)
      return;

    paint(viewOffset, screenOffsetY);
    // Painting comes first, so the frame shown is the one chosen on the previous tick.
    advance();
  }

  public final void playActionFrom(int pos, int idx, int loops, boolean force)
  {
    if ((force) || (index == -1) || (!playing))
    {
      setAnimation(pos);
      playing = true;
      load(idx);
      loopLimit = loops;
      queuedIndex = -1;
      queuedLoops = -1;
      queuedPosition = -1;
    }
    else
    {
      queuedPosition = pos;
      queuedIndex = idx;
      queuedLoops = loops;
    }
  }

  public final void playAction(int idx, int loops, boolean force)
  {
    if ((force) || (index == -1) || (!playing))
    {
      playing = true;
      load(idx);
      loopLimit = loops;
      queuedIndex = -1;
      queuedLoops = -1;
      queuedPosition = -1;
    }
    else
    {
      // Clearing the queued position keeps the current image and sprite when the queue is taken.
      queuedPosition = -1;
      queuedIndex = idx;
      queuedLoops = loops;
    }
  }

  public final void update()
  {
    // Only position 4 drifts: posY grows by 4 per call while under 420, or shrinks by 4 while over
    // 320 during speed stages 2 and 3; 418 becomes 422 because the check comes before the step.
    if (position == 4)
    {
      if ((GameScreen.speedStage != 2) && (GameScreen.speedStage != 3))
      {
        if (posY < 420)
          posY += 4;
      }
      else if (posY > 320)
        posY -= 4;
    }
  }
}
