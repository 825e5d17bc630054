import javax.microedition.lcdui.Graphics;

public final class Note
{
  public static final int[] dirs = { -1, -1, -1, 1, 2 };
  /**
   * One row per speed level; the final minimum value ensures the search always matches.
   */
  public static final int[][] thresholds = { { 24, 24, 16, 5, -5, -16, -24, -54, -2147483648 }, 
    { 36, 36, 24, 8, -8, -24, -36, -54, -2147483648 }, 
    { 44, 44, 32, 12, -12, -32, -36, -54, -2147483648 }, 
    { 56, 56, 40, 16, -16, -36, -36, -54, -2147483648 } };
  public static final int thresholdCount = thresholds[0].length;
  /**
   * Maps a threshold index to a hit grade; indices 0 and 8 have no grade.
   */
  public static final int[] moveMap = { -1, 1, 2, 3, 4, 3, 2, 0, -1 };

  public int slot;
  public int gridPos;
  public int color;
  public int span;
  public int row;
  public int screenX;
  public int screenY;
  public int state;
  public int trailLength;
  public int animFrame;
  public int direction;
  public int shotId;
  public int lineMask;
  public int hitLevel;
  public int lineId;
  public int pendingDir;
  public boolean aimed;
  public boolean alive = false;

  private static int cellSize = 0;
  private static int offsetX = 0;

  public Note(int screenOffset, int cellUnit)
  {
    setScale(screenOffset, cellUnit);
  }

  // Index of the first threshold the relative y exceeds, or 8 if none.
  private static int findDirection(int yRel, int from, boolean reset)
  {
    int start = reset ? 0 : from;
    int direction = -1;
    int idx = start;
    while (idx < thresholdCount)
    {
      if (yRel > thresholds[GameScreen.speedLevel][idx])
      {
        direction = idx;
        break;
      }
      idx++;
    }

    if (direction == -1)
      direction = 8;
    return direction;
  }

  public final void draw(Graphics g)
  {
    if (!alive)
      return;

    int y = GameScreen.yForBall(screenY);
    int x = screenX;

    if (span > 0)
    {
      // Holds stay visible while any part of the trail is on screen.
      if ((y < -20) || (y - trailLength > 320))
        return;
    }
    else if ((y < -20) || (y > 320))
      return;

    if (span != 0)
    {
      if (y < -36) return;
      // Missed or aimed balls use image 3 instead of their colour.
      int idx = (state == 3) || (aimed) ? 3 : color;
      int frame2 = GameScreen.anims[0].getFrameByte(2, animFrame / 2);
      GameScreen.anims[0].draw(g, GameScreen.images[idx], x, y, false, false, frame2);
      frame2 = GameScreen.anims[0].getFrameByte(1, animFrame / 2);
      int y2 = y - trailLength;
      GameScreen.anims[0].draw(g, GameScreen.images[idx], x, y2, false, false, frame2);
      idx = (state == 3) || (aimed) ? 7 : 4 + color;

      // draw the trail body in 64 pixel slices
      int hh = trailLength;
      int jj = y2;
      for (; hh > 64; hh -= 64)
      {
        g.drawRegion(GameScreen.images[idx], animFrame / 2 * 36, 0, 36, 64, 0, x, jj, 17);
        jj += 64;
      }
      if (hh > 0)
        g.drawRegion(GameScreen.images[idx], animFrame / 2 * 36, 0, 36, hh, 0, x, jj, 17);

      y2 = GameScreen.yForBall(screenY);
      frame2 = GameScreen.anims[4].getFrameByte(lineId - 1, animFrame / 2);
      GameScreen.anims[4].draw(g, GameScreen.images[8], x, y2, false, false, frame2);
    }
    else
    {
      if (y < -36) {
        return;
      }
      int frame = GameScreen.anims[0].getFrameByte(0, animFrame / 2);
      GameScreen.anims[0].draw(g, aimed ? GameScreen.images[3] : GameScreen.images[color], x, y, false, false, frame);
      frame = GameScreen.anims[4].getFrameByte(lineId - 1, animFrame / 2);
      GameScreen.anims[4].draw(g, GameScreen.images[8], x, y, false, false, frame);
    }
  }

  private void advanceTrail(int bandY)
  {
    // The trail only shortens once the head has reached the band.
    if ((screenY > bandY) || (trailLength <= 0))
      return;
    // Example: gridPos 10, span 4, cellSize 20, offset 8 gives a tail at 288.
    int yStart = (gridPos + span) * cellSize + offsetX;
    screenY = bandY;
    trailLength = (yStart - bandY);
    trailLength = Math.max(0, trailLength);
  }

  public final void setup(int s, int n, int r, int sp)
  {
    slot = s;
    gridPos = n;
    row = r;
    color = r;
    span = sp;
    if (span > 0)
      trailLength = (span * cellSize);
    screenX = (120 + (slot - 1) * 37);
    screenY = (gridPos * cellSize + offsetX);
    state = 0;
    // On difficulty 1 the mask covers the slot's key in all three rows.
    lineMask = (GameScreen.difficulty == 1 ? 2 << slot | 2 << 3 + slot | 2 << 6 + slot : 2 << row * 3 + slot);
    lineId = (row * 3 + slot + 1);
    direction = 0;
    hitLevel = 0;
    shotId = -1;
    alive = true;
    aimed = false;
  }

  private static void setScale(int offset, int scale)
  {
    offsetX = offset;
    cellSize = scale;
  }

  public final void update(int bandY)
  {
    // After a speed change, positions are rebuilt from the grid position at the new scale.
    if (GameScreen.speedChanged)
    {
      offsetX = GameScreen.halfBlock;
      cellSize = GameScreen.halfTile;
      if (span > 0)
      {
        if ((state == 1) || (state == 2))
        {
          screenY = (gridPos * cellSize + offsetX);
          advanceTrail(bandY);
        }
        else
        {
          screenY = (gridPos * cellSize + offsetX);
          trailLength = (span * cellSize);
        }
      }
      else
      {
        screenY = (gridPos * cellSize + offsetX);
        direction = findDirection(screenY - bandY, direction, true);
      }
    }

    if (GameScreen.feverMode == 2)
    {
      if (GameScreen.feverLane == 2)
      {
        // Within 8 beats, a ball matching its row switches to one of the other two colours.
        if ((color == row) && (gridPos - GameScreen.beatIndex <= 8))
        {
          int rand = GameScreen.randomRange(1, 2);
          color = ((row + rand) % 3);
        }
      }
      else
        aimed = (GameScreen.feverLane == 4);
    }
    else
    {
      aimed = false;
    }

    if (animFrame > 0)
    {
      animFrame += 1;
      if (animFrame >= 6)
        animFrame = 0;
    }

    if (GameScreen.flashBeat)
      animFrame = 2;

    if (state == 0)
    {
      direction = findDirection(screenY - bandY, direction, false);

      if (span <= 0)
      {
        // Index 0 means still too far above the band to hit.
        if (direction == 0)
          return;
        // Index 7 is a miss and index 8 means the ball has left the screen.
        if (direction == 7)
        {
          GameScreen.onBallHit(0);
          state = 3;
          return;
        }
        if (direction == 8)
        {
          alive = false;
          return;
        }

        if (GameScreen.consumeKeyFlag(lineMask))
        {
          GameScreen.allocBall(dirs[moveMap[direction]], slot);
          GameScreen.onBallHit(moveMap[direction]);
          state = 1;
          alive = false;
        }
      }
      else if (direction != 0) if (direction != 1)
        {
          if (direction == 7)
          {
            GameScreen.onBallHit(0);
            state = 3;
          }
          else if (direction != 8)
          {
            if (GameScreen.consumeKeyFlag(lineMask))
            {
              shotId = GameScreen.allocBall(3, slot);
              state = 2;
              pendingDir = direction;
            }
          } } } else {
      if (state == 2)
      {
        if (span <= 0) {
          return;
        }
        hitLevel = findDirection(screenY + trailLength - bandY, hitLevel, false);

        // Index 0 or 1 means the head passed early; releasing then counts as a miss.
        if ((hitLevel == 0) || (hitLevel == 1))
        {
          if (GameScreen.isKeyHeld(lineMask))
          {
            advanceTrail(bandY);
            GameScreen.setBallState(shotId, 3, false);
          }
          else
          {
            GameScreen.onBallHit(0);
            GameScreen.releaseBall(shotId);
            state = 3;
          }
        }
        else if (hitLevel == 8)
          alive = false;
        else if (hitLevel != 7)
        {
          advanceTrail(bandY);
          if (trailLength > 0)
          {
            if (!GameScreen.isKeyHeld(lineMask))
              state = 1;
            GameScreen.setBallState(shotId, 3, false);
          }
          else
          {
            // The hold ends with the grade from when it was grabbed.
            GameScreen.setBallState(shotId, dirs[moveMap[pendingDir]], true);
            state = 1;
            alive = false;
            GameScreen.onBallHit(moveMap[pendingDir]);
          }
        }
      }
      else if (state == 1)
      {
        if (span <= 0)
        {
          direction = findDirection(screenY - bandY, direction, false);
          if (direction == 8)
          {
            alive = false;
          }
        }
        else
        {
          hitLevel = findDirection(screenY + trailLength - bandY, hitLevel, false);
          advanceTrail(bandY);
          if (trailLength <= 0)
          {
            GameScreen.setBallState(shotId, dirs[moveMap[pendingDir]], true);
            state = 1;
            alive = false;
            GameScreen.onBallHit(moveMap[pendingDir]);
          }
        }
      }
      else if (state == 3)
      {
        if (span > 0)
        {
          int yTail = screenY + trailLength - bandY;
          // A missed hold is removed once its tail is 60 pixels past the band.
          if (yTail < -60)
            alive = false;
        }
        else
        {
          direction = findDirection(screenY - bandY, direction, false);
          if (direction == 8) {
            alive = false;
          }
        }
      }
    }
  }
}
