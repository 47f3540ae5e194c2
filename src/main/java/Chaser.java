/*
 * Drives an enemy that walks a patrol route, can chase the player along paths from Level.findPath,
 * and fires on a timer. When it gives up a chase it respawns at its patrol start. setPursuit,
 * setBehavior and setPatrolRoute configure it, and setPatrolRoute also records the respawn tile.
 * Each update runs in this order: it finishes any hit flash, handles the stopped state, fires if
 * the timer allows, and checks chase or alert conditions. It then patrols through the inherited
 * step and advance calls. stepToward turns the next path cell into a one-tile move, and returnHome
 * walks a freshly found path back to route[0].
 */
import javax.microedition.lcdui.Graphics;

public class Chaser extends TileActor {
  public static byte preloadFlag;
  public boolean pursuing;
  public byte alertRange;
  public byte stopRange;
  public boolean chasing;
  public byte lastTargetX;
  public byte lastTargetY;
  public short[] path;
  public byte pathIndex;
  public boolean givingUp;
  public byte patrolSpeed;
  public boolean returning;
  public short destIndex;
  public byte aiMode;
  public boolean alwaysCheck;
  public byte senseRange;
  public byte dropKind;
  public byte savedMode;

  public Chaser(Tile board, int x, int y, int kindCode) {
    super(board, x, y, kindCode);
    // Kind 4 gets team 3, and every other kind gets team 2.
    if (kind == 4) {
      team = 3;
    } else {
      team = 2;
    }

    yOffset = 0;
    lastStepTime = System.currentTimeMillis();
    lastTargetX = -1;
    lastTargetY = -1;
    givingUp = false;
    returning = false;

    // Kinds 6 and 16 or above get yOffset 28; all others keep 0.
    if (kind == 6) {
      yOffset = 28;
    } else if (kind >= 16) {
      yOffset = 28;
    }
  }

  public void setPursuit(boolean pursuit, byte alert, byte stop) {
    this.pursuing = pursuit;
    this.alertRange = alert;
    this.stopRange = stop;
    // A new pursuit setting always begins out of chase, waiting for the player to come within
    // alertRange.
    chasing = false;
  }

  /**
   * Maps mode 0..3 to aiMode 7, 0, 1, 2. Any other mode leaves aiMode unchanged. aiMode 7 does
   * nothing in fire.
   */
  public void setBehavior(byte mode, short interval, boolean check, byte sense) {
    switch (mode) {
      case 0:
        aiMode = 7;
        break;
      case 1:
        aiMode = 0;
        break;
      case 2:
        aiMode = 1;
        break;
      case 3:
        aiMode = 2;
        break;
    }

    this.repeatInterval = interval;
    this.alwaysCheck = check;
    this.senseRange = sense;
    lastRepeatTime = System.currentTimeMillis();
  }

  public void setPatrolRoute(short[] patrol, byte speedValue) {
    this.patrolSpeed = speedValue;
    // speedValue is in tenths of a tile, converted to 16.16 pixels: speedValue 5 gives (5 * 14 <<
    // 16) / 10 = 458752, which is 7 pixels.
    speed = (speedValue * 14 << 16) / 10;
    moveReady = true;
    nextTileX = tileX;
    nextTileY = tileY;
    // A one-point route sets up no movement. A route whose last point equals its first is passed
    // to setRoute with true as its second argument.
    if (patrol.length > 1) {
      setRoute(patrol, patrol[patrol.length - 1] == patrol[0], false);
      advance();
    }

    // destIndex is the tile that update respawns to after giving up.
    destIndex = patrol[0];
  }

  public void update() {
    if (flashing) {
      // hitElapsed counts update calls, so the flash lasts six updates before flashing and dying
      // clear.
      hitElapsed++;
      if (hitElapsed < 6L) {
        return;
      }

      flashing = false;
      dying = false;
    }

    if (stopped) {
      tickScore();
      // once the return animation is over, respawn at the patrol start
      if (animDone && givingUp) {
        chasing = false;
        stopped = false;
        animDone = false;
        givingUp = false;
        // destIndex is split by the map width: 43 on a 20-column map gives column 3, row 2.
        tileX = (byte) (destIndex % Level.mapColumns);
        tileY = (byte) (destIndex / Level.mapColumns);
        placeAt(tileX, tileY);
        tileIndex = destIndex;
        setPatrolRoute(route, patrolSpeed);
        path = null;
      }

      return;
    }

    if (animDone) {
      return;
    }

    // dist is the larger of the absolute offsets: offsets (3, -5) give 5.
    short dx = (short) (tileX - Level.player.tileX);
    short dy = (short) (tileY - Level.player.tileY);
    if (dx < 0) {
      dx = (short) (-dx);
    }
    if (dy < 0) {
      dy = (short) (-dy);
    }

    short dist = dy > dx ? dy : dx;
    // Calls fire at most once per repeatInterval ms, and only when the player is within
    // senseRange or alwaysCheck is set.
    if ((dist <= senseRange || alwaysCheck)
        && System.currentTimeMillis() - lastRepeatTime > repeatInterval) {
      lastRepeatTime = System.currentTimeMillis();
      fire();
    }

    if (pursuing) {
      if (chasing) {
        // While the player is stopped or on this tile, the chaser stays put.
        if (Level.player.stopped
            || (tileX == Level.player.tileX && tileY == Level.player.tileY)) {
          return;
        }

        if (dist >= stopRange) {
          givingUp = true;
          stopped = true;
          return;
        }

        // A new search runs only between moves, and only if the player has moved since the last
        // search. The -1 values set on alert force a search on the first chase update.
        if (moveState == 0
            && (Level.player.tileX != lastTargetX || Level.player.tileY != lastTargetY)) {
          path = Level.findPath(tileIndex, Level.player.tileIndex, this, Hunter.blockTiles);
          pathIndex = 0;
          lastTargetX = Level.player.tileX;
          lastTargetY = Level.player.tileY;
        }

        if (path != null && (moveState == 0 || waiting)) {
          waiting = false;
          // If the next path cell has type 51 or above, the chaser waits this update instead of
          // entering it.
          if (Level.cellTypes[path[pathIndex]] >= 51) {
            return;
          }

          if (moveState == 0) {
            stepToward();
            // pathIndex stays on the last cell, so later moves keep aiming at it.
            if (pathIndex != path.length - 1) {
              pathIndex++;
            }
          }
        }

        if (Level.player.tileX != tileX || Level.player.tileY != tileY) {
          step();
        }
        return;
      } else {
        if (dist <= alertRange) {
          lastTargetX = -1;
          lastTargetY = -1;
          chasing = true;
          return;
        }

        if (returning) {
          returnHome();
          return;
        }
      }
    }

    if (returning) {
      returnHome();
    } else {
      if (!waiting) {
        // savedMode keeps the last nonzero moveState. When movement has ended and the chaser is
        // not waiting, that state is restored and moveReady is set, so the patrol carries on in
        // that direction.
        if (moveState == 0) {
          moveState = savedMode;
          moveReady = true;
        } else {
          savedMode = moveState;
        }
      }

      // When step reports the move finished, or the chaser is waiting, advance takes the next
      // route point.
      if (step() || waiting) {
        moveReady = true;
        advance();
      }
    }
  }

  public void stepToward() {
    pendingMove = true;
    // The index difference gives the direction: +1 is left (1), -1 is right (2), +mapColumns is up
    // (3) and -mapColumns is down (4). Any other difference leaves moveState and the next tile
    // unchanged.
    if (tileIndex - path[pathIndex] == 1) {
      moveState = 1;
      nextTileX--;
      nextTileIndex = (short) (tileIndex - 1);
    } else if (tileIndex - path[pathIndex] == -1) {
      moveState = 2;
      nextTileX++;
      nextTileIndex = (short) (tileIndex + 1);
    } else if (tileIndex - path[pathIndex] == Level.mapColumns) {
      moveState = 3;
      nextTileY--;
      nextTileIndex = (short) (tileIndex - Level.mapColumns);
    } else if (tileIndex - path[pathIndex] == -Level.mapColumns) {
      moveState = 4;
      nextTileY++;
      nextTileIndex = (short) (tileIndex + Level.mapColumns);
    }

    moveReady = true;
    animFrame = moveState;
  }

  public void returnHome() {
    if (moveState == 0) {
      pathIndex = 0;
      // The path home is recomputed on every update with no move in progress, without a
      // blocked-tile list.
      path = Level.findPath(tileIndex, route[0], this, null);
      // A null path ends the return with no restart. An empty path also meets the pathIndex ==
      // path.length test below, so the patrol restarts from the current tile.
      if (path == null || path.length == 0) {
        returning = false;
      }
      if (path == null) {
        return;
      }

      if (pathIndex == path.length) {
        returning = false;
        placeAt(tileX, tileY);
        setPatrolRoute(route, patrolSpeed);
        path = null;
        return;
      }

      TileActor occupant;
      // Any actor other than the player on the next cell blocks the move for this update.
      if ((occupant =
              Level.findActorAt(
                  this,
                  (byte) (path[pathIndex] % Level.mapColumns),
                  (byte) (path[pathIndex] / Level.mapColumns)))
              != null
          && occupant != Level.player) {
        return;
      }

      if (Level.cellTypes[path[pathIndex]] >= 51) {
        return;
      }

      stepToward();
      pathIndex++;
    }

    if (Level.player.tileX != tileX || Level.player.tileY != tileY) {
      step();
    }
  }

  public void paint(Graphics graphics) {
    if (stopped) {
      drawSprite(graphics);
    } else {
      board.offsetX = (fixedX - Level.cameraX) >> 16;
      board.offsetY = (fixedY - Level.cameraY) >> 16;
      board.transform = transform;
      // blink while hit
      if (flashing && (hitElapsed / 2L & 1L) == 0L) {
        board.tileMap = buffer;
      } else {
        board.tileMap = mapLayer;
      }

      board.draw(graphics);
    }
  }

  public void setAnimation(int dir, int frame) {
    if (animDone) {
      return;
    }

    if (kind == 6) {
      // Four-frame cycle: counter 0, 1, 2, 3 sets transform 5, 2, 6, 0.
      frameCounter = frameCounter + 1 & 3;
      transform = 0;
      switch (frameCounter) {
        case 3:
          transform = 0;
          break;
        case 0:
          transform = 5;
          break;
        case 1:
          transform = 2;
          break;
        case 2:
          transform = 6;
          break;
      }
    } else {
      if (kind == 2
          || kind == 3
          || kind == 5
          || kind == 4
          || kind == 1
          || kind == 16
          || kind == 17
          || kind == 18
          || kind == 19
          || kind == 20) {
        // frameCounter toggles at most once every 500 ms and picks the board's frame column.
        if (System.currentTimeMillis() - lastStepTime >= 500L) {
          frameCounter = (frameCounter + 1) % 2;
          lastStepTime = System.currentTimeMillis();
        }
        board.computePosition(frameCounter, 0);
      }
      transform = 0;
      // animFrame 2 is the rightward move set by stepToward, and it gets transform 2.
      if (animFrame == 2) {
        transform = 2;
      }
    }
  }

  public void fire() {
    // aiMode 0, 1 and 2 pass 1, 2 and 4 to Level.fireShots.
    switch (aiMode) {
      case 0:
        Level.fireShots(this, (byte) 1);
        break;
      case 1:
        Level.fireShots(this, (byte) 2);
        break;
      case 2:
        Level.fireShots(this, (byte) 4);
        break;
      case 7:
        break;
    }
  }
}
