/*
 * Tracks one falling note, a tap when span is 0 or a hold when span is positive, whose world y
 * comes from its grid row scaled by cellSize and offsetY, both shared by every note. update runs
 * each tick with the hit band's y: findZone turns the distance into a timing zone for the current
 * speed level, and a state machine (0 before judgement, 2 while a hold is grabbed, 1 after a hit
 * or release, 3 after registerHit(0)) consumes or checks keys through lineMask and reports grades
 * to GameScreen. draw renders only while alive is set.
 */
import javax.microedition.lcdui.Graphics;

public final class Note
{
  public static final int[] effectAnimations = { -1, -1, -1, 1, 2 };
  /**
   * Each row is one speed level; a zone is the first index whose threshold the relative y exceeds,
   * so at level 0 yRel 10 gives zone 3 and yRel 0 gives zone 4.
   */
  public static final int[][] thresholds = { { 24, 24, 16, 5, -5, -16, -24, -54, -2147483648 }, 
    { 36, 36, 24, 8, -8, -24, -36, -54, -2147483648 }, 
    { 44, 44, 32, 12, -12, -32, -36, -54, -2147483648 }, 
    { 56, 56, 40, 16, -16, -36, -36, -54, -2147483648 } };
  public static final int thresholdCount = thresholds[0].length;
  /**
   * grades gives the registerHit value per zone, e.g. zone 4 gives 4, zone 6 gives 2, zone 7 gives
   * 0; zones 0 and 8 carry -1 and update never grades them.
   */
  public static final int[] grades = { -1, 1, 2, 3, 4, 3, 2, 0, -1 };

  public int slot;
  public int gridPos;
  public int color;
  public int span;
  public int row;
  public int screenX;
  public int position;
  public int state;
  public int trailLength;
  public int animFrame;
  public int zone;
  public int effectId;
  public int lineMask;
  public int tailZone;
  public int lineId;
  public int grabZone;
  public boolean aimed;
  public boolean alive = false;

  /**
   * Static and shared: every constructor call, and every update after a speed change, overwrites
   * them for all notes.
   */
  private static int cellSize = 0;
  private static int offsetY = 0;

  public Note(int screenOffset, int cellUnit)
  {
    setScale(screenOffset, cellUnit);
  }

  // Index of the first threshold the relative y exceeds, or 8 if none.
  private static int findZone(int yRel, int from, boolean reset)
  {
    // Without reset the scan starts at the previous zone, so the result is never lower than it;
    // reset is used after rescaling, when the new distance may fall in an earlier zone.
    int start = reset ? 0 : from;
    int zone = -1;
    int idx = start;
    while (idx < thresholdCount)
    {
      if (yRel > thresholds[GameScreen.speedLevel][idx])
      {
        zone = idx;
        break;
      }
      idx++;
    }

    if (zone == -1)
      zone = 8;
    return zone;
  }

  public final void draw(Graphics g)
  {
    if (!alive)
      return;

    int y = GameScreen.toScreenY(position);
    int x = screenX;

    if (span > 0)
    {
      if ((y < -20) || (y - trailLength > 320))
        return;
    }
    else if ((y < -20) || (y > 320))
      return;

    if (span != 0)
    {
      if (y < -36) return;
      // Image 3 replaces the lane color in state 3 or while aimed; the trail image then becomes 7
      // instead of 4 plus color.
      int idx = (state == 3) || (aimed) ? 3 : color;
      int frame2 = GameScreen.anims[0].frameAt(2, animFrame / 2);
      GameScreen.anims[0].draw(g, GameScreen.images[idx], x, y, false, false, frame2);
      frame2 = GameScreen.anims[0].frameAt(1, animFrame / 2);
      int y2 = y - trailLength;
      GameScreen.anims[0].draw(g, GameScreen.images[idx], x, y2, false, false, frame2);
      idx = (state == 3) || (aimed) ? 7 : 4 + color;

      // draw the trail body in 64 pixel slices
      int hh = trailLength;
      // Tiles from the trail top downward with anchor TOP|HCENTER; a 150 pixel trail draws 64, 64
      // and 22, each from the 36 pixel column that animFrame / 2 selects.
      int jj = y2;
      for (; hh > 64; hh -= 64)
      {
        g.drawRegion(GameScreen.images[idx], animFrame / 2 * 36, 0, 36, 64, 0, x, jj, 17);
        jj += 64;
      }
      if (hh > 0)
        g.drawRegion(GameScreen.images[idx], animFrame / 2 * 36, 0, 36, hh, 0, x, jj, 17);

      y2 = GameScreen.toScreenY(position);
      frame2 = GameScreen.anims[4].frameAt(lineId - 1, animFrame / 2);
      GameScreen.anims[4].draw(g, GameScreen.images[8], x, y2, false, false, frame2);
    }
    else
    {
      if (y < -36) {
        return;
      }
      int frame = GameScreen.anims[0].frameAt(0, animFrame / 2);
      GameScreen.anims[0].draw(g, aimed ? GameScreen.images[3] : GameScreen.images[color], x, y, false, false, frame);
      frame = GameScreen.anims[4].frameAt(lineId - 1, animFrame / 2);
      GameScreen.anims[4].draw(g, GameScreen.images[8], x, y, false, false, frame);
    }
  }

  private void advanceTrail(int bandY)
  {
    // Acts only once the head has reached the band: the head is pinned at bandY and trailLength
    // becomes the tail's world y minus bandY, never below 0; gridPos 10, span 4, cellSize 20,
    // offsetY 0 and bandY 200 give 80.
    if ((position > bandY) || (trailLength <= 0))
      return;
    int yStart = (gridPos + span) * cellSize + offsetY;
    position = bandY;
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
    position = (gridPos * cellSize + offsetY);
    state = 0;
    // On difficulty 1 the mask covers this slot in all three rows, otherwise only its own row;
    // slot 1, row 2 gives 256 alone, or 4 | 32 | 256 = 292.
    lineMask = (GameScreen.difficulty == 1 ? 2 << slot | 2 << 3 + slot | 2 << 6 + slot : 2 << row * 3 + slot);
    lineId = (row * 3 + slot + 1);
    zone = 0;
    tailZone = 0;
    effectId = -1;
    alive = true;
    aimed = false;
  }

  private static void setScale(int offset, int scale)
  {
    offsetY = offset;
    cellSize = scale;
  }

  public final void update(int bandY)
  {
    // Each note re-derives its position from the new scale; grabbed or finished holds are pinned
    // again by advanceTrail, other holds get a full trail, and taps rescan their zone from 0.
    if (GameScreen.speedChanged)
    {
      offsetY = GameScreen.halfBlock;
      cellSize = GameScreen.halfTile;
      if (span > 0)
      {
        if ((state == 1) || (state == 2))
        {
          position = (gridPos * cellSize + offsetY);
          advanceTrail(bandY);
        }
        else
        {
          position = (gridPos * cellSize + offsetY);
          trailLength = (span * cellSize);
        }
      }
      else
      {
        position = (gridPos * cellSize + offsetY);
        zone = findZone(position - bandY, zone, true);
      }
    }

    if (GameScreen.feverMode == 2)
    {
      if (GameScreen.feverLane == 2)
      {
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

    // Once started, animFrame counts up to 5 and wraps to 0; a flash beat restarts it at 2, so
    // frames 2 to 5 pick columns 1, 1, 2, 2.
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
      zone = findZone(position - bandY, zone, false);

      if (span <= 0)
      {
        // A tap is ignored in zone 0, scores 0 in zone 7, is removed in zone 8, and can consume
        // its key only in zones 1 to 6.
        if (zone == 0)
          return;
        if (zone == 7)
        {
          GameScreen.registerHit(0);
          state = 3;
          return;
        }
        if (zone == 8)
        {
          alive = false;
          return;
        }

        if (GameScreen.consumeKey(lineMask))
        {
          GameScreen.spawnHitEffect(effectAnimations[grades[zone]], slot);
          GameScreen.registerHit(grades[zone]);
          state = 1;
          alive = false;
        }
      }
      else if (zone != 0) if (zone != 1)
        {
          // A hold head can be grabbed only in zones 2 to 6; the grab zone fixes its final grade,
          // and effectId is kept to drive the effect while the hold lasts.
          if (zone == 7)
          {
            GameScreen.registerHit(0);
            state = 3;
          }
          else if (zone != 8)
          {
            if (GameScreen.consumeKey(lineMask))
            {
              effectId = GameScreen.spawnHitEffect(3, slot);
              state = 2;
              grabZone = zone;
            }
          } } } else {
      if (state == 2)
      {
        if (span <= 0) {
          return;
        }
        // The tail's zone decides: in zones 0 and 1 letting go scores 0; in zones 2 to 6 the trail
        // shrinks, and a release moves to state 1, which still awards the grab grade once the
        // trail runs out; zone 8 removes the note.
        tailZone = findZone(position + trailLength - bandY, tailZone, false);

        if ((tailZone == 0) || (tailZone == 1))
        {
          if (GameScreen.isKeyHeld(lineMask))
          {
            advanceTrail(bandY);
            GameScreen.playHitEffect(effectId, 3, false);
          }
          else
          {
            GameScreen.registerHit(0);
            GameScreen.stopHitEffect(effectId);
            state = 3;
          }
        }
        else if (tailZone == 8)
          alive = false;
        else if (tailZone != 7)
        {
          advanceTrail(bandY);
          if (trailLength > 0)
          {
            if (!GameScreen.isKeyHeld(lineMask))
              state = 1;
            GameScreen.playHitEffect(effectId, 3, false);
          }
          else
          {
            GameScreen.playHitEffect(effectId, effectAnimations[grades[grabZone]], true);
            state = 1;
            alive = false;
            GameScreen.registerHit(grades[grabZone]);
          }
        }
      }
      else if (state == 1)
      {
        if (span <= 0)
        {
          zone = findZone(position - bandY, zone, false);
          if (zone == 8)
          {
            alive = false;
          }
        }
        else
        {
          // A released or finished hold keeps shrinking and reports the grade stored in grabZone
          // once the trail reaches 0.
          tailZone = findZone(position + trailLength - bandY, tailZone, false);
          advanceTrail(bandY);
          if (trailLength <= 0)
          {
            GameScreen.playHitEffect(effectId, effectAnimations[grades[grabZone]], true);
            state = 1;
            alive = false;
            GameScreen.registerHit(grades[grabZone]);
          }
        }
      }
      else if (state == 3)
      {
        if (span > 0)
        {
          int yTail = position + trailLength - bandY;
          if (yTail < -60)
            alive = false;
        }
        else
        {
          zone = findZone(position - bandY, zone, false);
          if (zone == 8) {
            alive = false;
          }
        }
      }
    }
  }
}
