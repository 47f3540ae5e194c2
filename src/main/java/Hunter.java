/*
 * Sends a one-shot seeker from the player's tile along a path to a target, which is either an
 * Actor or a TileActor, and hits the target on arrival. findNearest picks the target: the closest
 * other actor by tile distance that Level.findPath can reach while avoiding type-52 cells. The
 * constructor plans the first route, or marks the hunter finished at once. update follows the
 * route and replans when the target's tile changes. It ends on arrival or on meeting another
 * actor. paint draws a 14x14 cell of sprite 15 with the transform chosen per direction in
 * setAnimation.
 */
import javax.microedition.lcdui.Graphics;

public class Hunter extends TileActor {
  public static byte preloadFlag;
  public byte state;
  public Object target;
  public short targetTileX;
  public short targetTileY;
  public SpriteImage sheet = Level.loadSprite(15, true);
  public int srcX;
  public int srcY;
  public int frameWidth;
  public int frameHeight;
  /**
   * Chaser passes this same list to findPath when it chases the player.
   */
  public static final byte[] blockTiles = {52};

  public Hunter(Object target) {
    // The hunter starts on the player's tile with kind -1 and no board, so paint draws from sheet.
    super(null, Level.player.tileX, Level.player.tileY, -1);
    this.target = target;
    state = 0;
    srcX = 0;
    srcY = 0;
    frameWidth = 14;
    frameHeight = 14;
    // 56 pixels in 16.16 fixed point
    speed = 3670016;
    blockedTiles = blockTiles;
    short[] found;
    // The target's tile at planning time is saved in targetTileX and targetTileY, and update
    // compares against it to detect movement.
    if (target instanceof Actor) {
      targetTileX = ((Actor) target).tileX;
      targetTileY = ((Actor) target).tileY;
      if ((found =
              Level.findPath(
                  Level.player.tileIndex, ((Actor) target).tileIndex, null, blockedTiles))
          == null) {
        // An unreachable target sets animDone at once, and update and paint then do nothing.
        animDone = true;
      } else {
        setRoute(found, false, true);
      }
    } else {
      targetTileX = ((TileActor) target).tileX;
      targetTileY = ((TileActor) target).tileY;
      if ((found =
                  Level.findPath(
                      Level.player.tileIndex,
                      ((TileActor) target).tileIndex,
                      null,
                      blockedTiles))
              == null
          || Level.player.stopped) {
        animDone = true;
      } else {
        setRoute(found, false, true);
      }
    }

    if (!animDone) {
      // route[0] is the player's tile. Placing the hunter there and moving routeIndex past it
      // makes advance head for the second cell.
      placeAt(route[0] % Level.mapColumns, route[0] / Level.mapColumns);
      moveReady = true;
      routeIndex++;
      advance();
    }
  }

  public static Object findNearest() {
    int bestDist = -1;
    int doneCount = 1;
    boolean[] excluded = new boolean[Level.actors.size() + 1];
    Object candidate = null;
    short[] path = null;

    for (int index = 0; index < excluded.length; index++) {
      excluded[index] = false;
    }

    // pick the closest reachable actor, excluding unreachable ones one at a time
    while (doneCount < excluded.length) {
      int nearest = -1;
      for (int actorIndex = 0; actorIndex < Level.actors.size(); actorIndex++) {
        candidate = Level.actors.elementAt(actorIndex);
        // Hunters and kind-6 chasers are never candidates. Each is marked excluded and counted the
        // first time it is seen.
        if (!(candidate instanceof Hunter)
            && (!(candidate instanceof Chaser) || ((Chaser) candidate).kind != 6)) {
          if (candidate != Level.player && !excluded[actorIndex]) {
            int dx;
            if ((dx = Level.player.tileX - ((TileActor) candidate).tileX) < 0) {
              dx = -dx;
            }

            int dy;
            if ((dy = Level.player.tileY - ((TileActor) candidate).tileY) < 0) {
              dy = -dy;
            }

            // The distance is |dx| + |dy|, and on a tie the earlier index is kept.
            if (bestDist == -1 || bestDist > dx + dy) {
              bestDist = dx + dy;
              nearest = actorIndex;
            }
          }
        } else if (!excluded[actorIndex]) {
          excluded[actorIndex] = true;
          doneCount++;
        }
      }

      // Only this pass's nearest candidate is path-tested. If it is unreachable it is excluded and
      // the search repeats with bestDist reset.
      if (nearest >= 0 && nearest < Level.actors.size()) {
        candidate = Level.actors.elementAt(nearest);
        path =
            Level.findPath(
                Level.player.tileIndex, ((TileActor) candidate).tileIndex, null, blockTiles);
      }

      if (path != null) {
        return candidate;
      }

      doneCount++;
      if (nearest >= 0 && nearest < excluded.length) {
        excluded[nearest] = true;
      }

      bestDist = -1;
    }

    return null;
  }

  public void update() {
    if (animDone) {
      return;
    }

    if (stopped) {
      tickScore();
      return;
    }

    short goalX;
    short goalY;
    short goalIndex;
    // Only state 0 tracks the target; any other state just follows the current route.
    switch (state) {
      case 0:
        if (target instanceof Actor) {
          goalX = ((Actor) target).tileX;
          goalY = ((Actor) target).tileY;
          goalIndex = ((Actor) target).tileIndex;
        } else {
          goalX = ((TileActor) target).tileX;
          goalY = ((TileActor) target).tileY;
          goalIndex = ((TileActor) target).tileIndex;
        }

        // On arrival, an Actor target triggers ignite. A TileActor target loses its extraLives
        // first and is then hit.
        if (tileIndex == goalIndex) {
          if (target instanceof Actor) {
            Level.ignite(goalX, goalY);
          } else {
            ((TileActor) target).extraLives = 0;
            ((TileActor) target).onHit();
          }

          animDone = true;
          return;
        }

        // Passing over a type-52 cell calls Level.ignite on it.
        if (Level.cellTypes[tileIndex] == 52) {
          Level.ignite(tileX, tileY);
        }

        TileActor occupant;
        // Meeting any actor other than the player ends the hunter, and that actor is hit after its
        // extraLives are cleared.
        if ((occupant = Level.findActorAt(this, tileX, tileY)) != null && occupant != Level.player) {
          animDone = true;
          occupant.extraLives = 0;
          occupant.onHit();
          return;
        }

        // target moved: recompute the route
        if (targetTileX != goalX || targetTileY != goalY) {
          short[] found;
          if ((found = Level.findPath(tileIndex, goalIndex, null, blockedTiles)) == null) {
            animDone = true;
            return;
          }

          targetTileX = goalX;
          targetTileY = goalY;
          setRoute(found, false, true);
          moveReady = true;
          advance();
        }
    }

    moveReady = true;
    // This reads as (step() && routeIndex != -1) || waiting.
    if (step() && routeIndex != -1 || waiting) {
      moveReady = true;
      advance();
    }
  }

  public void setAnimation(int dir, int frame) {
    // Toggles 0, 1. transform is cleared even when animDone.
    frameCounter = frameCounter + 1 & 1;
    transform = 0;
    if (animDone) {
      return;
    }

    // dir and dir + 4 share a pair of transforms, alternated by frameCounter: dir 1 gives 7 then
    // 5, and dir 2 gives 2 then 0.
    switch (dir) {
      case 0:
      case 4:
        if (frameCounter == 0) {
          transform = 4;
        } else {
          transform = 6;
        }
        break;
      case 1:
      case 5:
        if (frameCounter == 0) {
          transform = 7;
        } else {
          transform = 5;
        }
        break;
      case 2:
      case 6:
        transform |= frameCounter == 0 ? 2 : 0;
        break;
      case 3:
      case 7:
        if (frameCounter == 0) {
          transform = 3;
        } else {
          transform = 1;
        }
    }
  }

  public void paint(Graphics graphics) {
    if (animDone) {
      return;
    }

    if (stopped) {
      drawSprite(graphics);
    } else {
      // fixedX and fixedY are the sprite's top-left corner, converted to pixels relative to the
      // camera and then offset by the view origin.
      sheet.drawClipped(
          graphics,
          srcX,
          srcY,
          (fixedX - Level.cameraX >> 16) + GameScreen.viewX,
          (fixedY - Level.cameraY >> 16) + GameScreen.viewY,
          frameWidth,
          frameHeight,
          transform,
          true);
    }
  }

  public void fire() {}

  public int getCenterY() {
    // At fixedY = 10 << 16 with height 14, this gives 10 + 7 - 1 = 16.
    return (fixedY >> 16) + (frameHeight >> 1) - 1;
  }

  public int getCenterX() {
    return (fixedX >> 16) + (frameWidth >> 1);
  }

  public void setCenterX(int x) {
    // x is in 16.16 fixed point and frameWidth << 15 is half the width. For example, x = 20 << 16
    // gives fixedX = 13 << 16, and getCenterX then returns 20.
    fixedX = x - (frameWidth << 15);
  }

  public void setCenterY(int y) {
    // The extra pixel of 65536 offsets the -1 in getCenterY, so the two round-trip.
    fixedY = y - (frameHeight << 15) + 65536;
  }
}
