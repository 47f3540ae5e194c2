/*
 * Places an animated item on one map tile and runs its per-type sprite animation, timed expiry and
 * explosion from the wall clock. The constructor looks up a type code in Level.spriteOrder. For
 * types 7 to 13 it fills in the sheet source rectangle, size and frame delay. update advances
 * animIndex and sets expired. draw and drawExplosion then render the current frame. explode
 * switches update into a fixed four-step sequence. Screen positions are the tile coordinate times
 * 14 pixels, centered in the tile and shifted by the 16.16 fixed-point camera in Level.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
  public short tileIndex;
  public byte tileX;
  public byte tileY;
  public byte frameLimit;
  public byte frame;
  public byte state;
  public byte kind;
  public byte typeCode;
  public int srcX;
  public int srcY;
  public int width;
  public int height;
  public int animIndex;
  public int direction;
  public long frameDelay;
  public long lastTick;
  public boolean active;
  /**
   * When animator is set, update and draw use it in place of sheet.
   */
  public Tile animator;
  public SpriteImage sheet;
  public boolean expired;
  public boolean exploding;
  /**
   * A value of -1 means no timed expiry, because update only tests a positive expireTime.
   */
  public long expireTime;

  public Actor(SpriteImage sheet, int x, int y, int kindCode) {
    tileX = (byte) x;
    tileY = (byte) y;
    // Row-major cell index: tile (3, 2) on a 20-column map gives 3 + 2 * 20 = 43.
    tileIndex = (short) (tileX + tileY * Level.mapColumns);
    kind = (byte) kindCode;
    frameLimit = 4;
    frame = 0;
    state = 0;
    this.sheet = null;
    animator = null;
    expired = false;
    exploding = false;
    animIndex = 0;
    direction = 0;
    expireTime = -1L;
    // kindCode must be a valid index into Level.spriteOrder. Types without a case below keep no
    // sheet and a frameDelay of 0.
    typeCode = Level.spriteOrder[kindCode];

    switch (typeCode) {
      case 7:
        this.sheet = sheet;
        srcX = 0;
        srcY = 0;
        width = 14;
        height = 14;
        // The bob starts at a random offset from 0 to 3. Types 8 to 13 mask with 1 and start at 0
        // or 1.
        animIndex = GameData.nextRandom() & 3;
        direction = 1;
        frameDelay = 200L;
        // this type occupies its tile
        Level.cellTypes[tileIndex] = 52;
        break;
      case 8:
        this.sheet = sheet;
        srcX = 0;
        srcY = 0;
        width = 10;
        height = 10;
        frameDelay = 100L;
        animIndex = GameData.nextRandom() & 1;
        // Types 8 to 13 set expired six seconds after construction.
        expireTime = System.currentTimeMillis() + 6000L;
        break;
      case 9:
        this.sheet = sheet;
        srcX = 0;
        srcY = 0;
        width = 9;
        height = 14;
        frameDelay = 100L;
        animIndex = GameData.nextRandom() & 1;
        expireTime = System.currentTimeMillis() + 6000L;
        break;
      case 10:
        this.sheet = sheet;
        srcX = 9;
        srcY = 0;
        width = 9;
        height = 14;
        frameDelay = 100L;
        animIndex = GameData.nextRandom() & 1;
        expireTime = System.currentTimeMillis() + 6000L;
        break;
      case 11:
        this.sheet = sheet;
        srcX = 18;
        srcY = 0;
        width = 9;
        height = 14;
        frameDelay = 100L;
        animIndex = GameData.nextRandom() & 1;
        expireTime = System.currentTimeMillis() + 6000L;
        break;
      case 12:
        this.sheet = sheet;
        srcX = 27;
        srcY = 0;
        width = 9;
        height = 14;
        frameDelay = 100L;
        animIndex = GameData.nextRandom() & 1;
        expireTime = System.currentTimeMillis() + 6000L;
        break;
      case 13:
        this.sheet = sheet;
        srcX = 36;
        srcY = 0;
        width = 9;
        height = 14;
        frameDelay = 100L;
        animIndex = GameData.nextRandom() & 1;
        expireTime = System.currentTimeMillis() + 6000L;
        break;
    }

    // Stamping lastTick after setup makes the first frame change wait a full frameDelay.
    lastTick = System.currentTimeMillis();
    active = true;
  }

  public void update() {
    // Only expired is set here. An explosion already in progress keeps stepping below.
    if (expireTime > 0L && System.currentTimeMillis() > expireTime) {
      expired = true;
    }

    // After explode(), four 100 ms steps play (animIndex 1..3), and the step to 4 expires the actor.
    if (exploding) {
      if (System.currentTimeMillis() - lastTick >= 100L) {
        lastTick = System.currentTimeMillis();
        if (++animIndex >= 4) {
          expired = true;
          return;
        }
      }
    } else if (!expired && System.currentTimeMillis() - lastTick >= frameDelay) {
      lastTick = System.currentTimeMillis();
      if (animator != null) {
        // animIndex wraps at the step count the animator reports for the current direction, and
        // the animator is then moved to that frame.
        if (++animIndex >= animator.getStep(direction)) {
          animIndex = 0;
        }
        animator.computePosition(animIndex, direction);
      } else if (sheet != null) {
        // For types other than 7, animIndex toggles between 0 and 1: the increment that reaches 2
        // resets it to 0 and returns.
        if (typeCode != 7 && ++animIndex >= 2) {
          animIndex = 0;
          return;
        }

        // type 7 bobs back and forth between 0 and 2
        if (typeCode == 7) {
          // Starting at 0 with direction 1 the sequence is 1, 2 (turn to -1), 1, 0 (turn to 1),
          // and so on.
          animIndex += direction;
          if (animIndex <= 0) {
            direction = 1;
          } else if (animIndex >= 2) {
            direction = -1;
          }
        }
      }
    }
  }

  public void draw(Graphics graphics) {
    if (active && !expired) {
      if (animator != null) {
        // The sprite is centered on the tile center (tile * 14 + 7), less the camera's integer
        // pixel part.
        animator.offsetX = tileX * 14 + 7 - (width >> 1) - (Level.cameraX >> 16);
        animator.offsetY = tileY * 14 + 7 - (height >> 1) - (Level.cameraY >> 16);
        animator.draw(graphics);
      } else if (sheet != null) {
        // Types 9 to 13 show the 9x14 cell at x 45 when animIndex is 1, and their own cell
        // otherwise.
        if (typeCode != 8 && typeCode != 7) {
          if (animIndex == 1) {
            sheet.drawClipped(
                graphics,
                45,
                0,
                tileX * 14 + 7 - (Level.cameraX >> 16) - (width >> 1) + GameScreen.viewX,
                tileY * 14 + 7 - (Level.cameraY >> 16) - (height >> 1) + GameScreen.viewY,
                9,
                14,
                0,
                true);
          } else {
            sheet.drawClipped(
                graphics,
                srcX,
                srcY,
                tileX * 14 + 7 - (Level.cameraX >> 16) - (width >> 1) + GameScreen.viewX,
                tileY * 14 + 7 - (Level.cameraY >> 16) - (height >> 1) + GameScreen.viewY,
                width,
                height,
                0,
                true);
          }
        } else if (typeCode != 7) {
          // Type 8 shows its own cell at animIndex 1 and the cell at x 10 otherwise.
          if (animIndex == 1) {
            sheet.drawClipped(
                graphics,
                srcX,
                srcY,
                tileX * 14 + 7 - (Level.cameraX >> 16) - (width >> 1) + GameScreen.viewX,
                tileY * 14 + 7 - (Level.cameraY >> 16) - (height >> 1) + GameScreen.viewY,
                width,
                height,
                0,
                true);
          } else {
            sheet.drawClipped(
                graphics,
                10,
                srcY,
                tileX * 14 + 7 - (Level.cameraX >> 16) - (width >> 1) + GameScreen.viewX,
                tileY * 14 + 7 - (Level.cameraY >> 16) - (height >> 1) + GameScreen.viewY,
                width,
                height,
                0,
                true);
          }
        } else {
          // Type 7 is drawn animIndex pixels lower and animIndex pixels shorter. For example, at
          // animIndex 2 a 14-high sprite draws 12 rows starting 2 pixels down.
          int baseX = tileX * 14 - (Level.cameraX >> 16) + GameScreen.viewX;
          int baseY = tileY * 14 - (Level.cameraY >> 16) + GameScreen.viewY;

          sheet.drawClipped(
              graphics,
              srcX,
              srcY,
              baseX + 7 - (width >> 1),
              baseY + 7 - (height >> 1) + animIndex,
              width,
              height - animIndex,
              0,
              false);

          // arcs under the sprite when the tile below is free
          if (tileY + 1 < Level.mapRows && Level.cellTypes[tileX + (tileY + 1) * Level.mapColumns] < 51) {
            // Two arcs, one and two pixels below the sprite, take their height from animIndex, so
            // they follow the bob.
            graphics.setColor(-5588003);
            graphics.drawArc(
                baseX + 7 - (width >> 1),
                baseY + 7 - (height >> 1) + height + 1,
                width,
                animIndex,
                0,
                -180);
            graphics.setColor(-10061927);
            graphics.drawArc(
                baseX + 7 - (width >> 1),
                baseY + 7 - (height >> 1) + height + 2,
                width,
                animIndex,
                0,
                -180);
          }
        }
      }
    }
  }

  /**
   * Only exploding type 7 shows this. animIndex (0..3) selects the explosion frame.
   */
  public void drawExplosion(Graphics graphics) {
    if (exploding && typeCode == 7) {
      // Centers the explosion cell on the tile center in the same way draw does.
      Level.explosion.offsetX = tileX * 14 - (Level.cameraX >> 16) + 7 - (Level.explosion.cellWidth >> 1);
      Level.explosion.offsetY = tileY * 14 - (Level.cameraY >> 16) + 7 - (Level.explosion.cellHeight >> 1);
      Level.explosion.computePosition(animIndex, direction);
      Level.explosion.draw(graphics);
    }
  }

  public void explode() {
    // direction 0 stops the bob and is the step row drawExplosion uses. animIndex 0 restarts the
    // four-step count.
    direction = 0;
    animIndex = 0;
    exploding = true;
  }

  public boolean isOnScreen() {
    // Tile edges are converted to 16.16 fixed point so they can be compared with the camera. Tile
    // x 5 is 70 pixels, or 70 << 16.
    int left = tileX * 14 << 16;
    int top = tileY * 14 << 16;
    // 917504 is one 14-pixel tile in 16.16 fixed point
    return left + 917504 > Level.cameraX
        && left < Level.cameraX + (GameScreen.viewWidth << 16)
        && top + 917504 > Level.cameraY
        && top < Level.cameraY + (GameScreen.viewHeight << 16);
  }
}
