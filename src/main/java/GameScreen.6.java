import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
  private static final int TYPE_SPIKES = 10;
  private static final int TYPE_FALLING_ENEMY = 12;

  private static final int TILETYPE_FLAG_BASIC = 0x0002;
  private static final int TILETYPE_FLAG_LOCKED = 0x0010;

  private static final int SPRITE_COUNT = 4;
  private static final int SPRITE_OFFSET_TILE = 6;

  private static final int MAX_REGIONS = 5;

  // Indices into the screen shake state
  private static final int C_OFFSET_X = 0;
  private static final int C_OFFSET_Y = 1;
  private static final int C_VELOCITY_X = 2;
  private static final int C_VELOCITY_Y = 3;
  private static final int C_LIMIT_X = 4;
  private static final int C_LIMIT_Y = 5;
  private static final int C_TIME = 6;
  private static final int C_COUNTER_MAX = 7;

  private static final int MOVE_TIMED = 0;
  private static final int MOVE_FOLLOW_TARGET = 1;

  private static boolean dirty;

  public static int counter;

  public static int bonusCount2;

  private static boolean paused = false;
  private static boolean cameraLocked = false;
  private static boolean failedCheck = false;

  private static StringBuffer logBuffer;

  public static int frameCount = 0;

  private static int savedFlags = 0;

  private static int[] layerFlags = new int[3 * 4];

  private static int animFrame = 0;

  private static int mapCursorY = 0;

  private static int bonusCount = 0;
  private static int comboCount = 0;
  private static int lifeCount = 0;
  private static int hitCount = 0;

  private static int animFrame2 = 0;
  private static int animTimer = 0;

  private static int fadeLevel = 0;

  private static Panel[] enemySprites;
  static int[] opState;
  static boolean isOverlayActive = false;

  private static int currentRegion = -1;

  private static int moveMode = MOVE_TIMED;

  static int camX = 0;
  static int camY = 0;
  private static int scrollStepX = 0;
  private static int scrollStepY = 0;

  private static Actor playerObject = null;
  private static int trackX = 0;
  private static int trackY = 0;
  private static int trackTime = 0;
  private static int trackDuration = 0;
  private static int startX;
  private static int startY;
  private static boolean clampEnabled = true;
  private static int[] counters = new int[C_COUNTER_MAX];
  private static int lastRegion = -1;

  public static int levelId = 0;
  public static int[] layerOrder;
  public static FloatText[] spriteSet;
  public static Player gameState;
  public static int frameDelta;
  private static int[] excludedLayers;

  private static void resetState() {
    moveMode = MOVE_TIMED;
    scrollStepX = 0;
    scrollStepY = 0;
    playerObject = null;
    trackX = 0;
    trackY = 0;
    trackTime = 0;
    trackDuration = 0;
    startX = 0;
    startY = 0;
    counters[C_TIME] = 0;
    lastRegion = -1;
    if (gameState != null) {
      camX = gameState.getX();
      camY = gameState.getY();
    } else {
      camX = 0;
      camY = 0;
    }
    attachTarget((Actor) gameState);
  }

  public static void setPosition(int newX, int newY) {
    camX = (newX << 8);
    camY = (newY << 8);
  }

  public static void setPosition2(int x, int y) {
    camX = x;
    camY = y;
  }

  static void attachTarget(Actor target) {
    if (target != null) {
      playerObject = target;
      resetTrackCounters();
      moveMode = MOVE_FOLLOW_TARGET;
      updateActiveRegion();
    } else {
      playerObject = null;
    }
  }

  static void attachTargetTimed(Actor target, int duration) {
    if (target != null) {
      playerObject = target;
      trackDuration = duration;
      trackTime = 0;
      startX = camX;
      startY = camY;
      resetTrackCounters();
      moveMode = MOVE_TIMED;
    }
  }

  private static void resetTrackCounters() {
    if (playerObject != null) {
      trackX = 0;
      trackY = 0;
    }
  }

  private static void updateCamera() {
    int speedX = 0;
    int speedY = 0;

    if (playerObject != null) {
      // Moving into a different region starts a one-second timed glide, so the view does not snap
      // to the new region's bounds.
      if (lastRegion != activeRegion) {
        attachTargetTimed(playerObject, 1000);
        lastRegion = activeRegion;
      }

      // Remember where the view was drawn last frame (target position minus the old scroll step),
      // so a jump in the target can be absorbed into the scroll step.
      int oldX = camX + scrollStepX;
      int oldY = camY + scrollStepY;

      // Centre the view on the target; 45 * 1024 is 180 pixels in 8-bit fixed point, half of the
      // 360 wide view, and 40 * 1024 is 160, half of 320.
      camX = playerObject.posX - 45 * 1024;
      camY = playerObject.posY - 40 * 1024;

      final int deltaTime = GameCanvas.tickTime;

      switch (moveMode) {
        case MOVE_TIMED:
          camX = camX;
          camY = camY;

          clampToBounds();

          camX = camX;
          camY = camY;

          // Add the jump of the clamped target into the scroll step, so the drawn view does not
          // move this frame and instead slides toward the new spot.
          scrollStepX += camX - oldX;
          scrollStepY += camY - oldY;

          if (trackTime >= 0 && trackTime < trackDuration) {

            // Never divide by zero; with one tick left the whole remaining distance is covered in
            // that tick.
            final int remainingTime = (trackDuration - trackTime) > 0 ? (trackDuration - trackTime) : 1;

            // Large values are divided before shifting to avoid overflow
            {
              final int distanceX = Math.abs(startX - camX);
              final int scaledX = fromFixed(distanceX) * deltaTime;

              // 0x7FFFFF is the largest value that can be shifted left by 8 without leaving the
              // int range, so larger products are divided first at the cost of precision.
              if (scaledX > 0x7FFFFF) {
                speedX = (scaledX / remainingTime) << 8;
              } else {
                speedX = (scaledX << 8) / remainingTime;
              }
            }

            {
              final int distanceY = Math.abs(startY - camY);
              final int scaledY = fromFixed(distanceY) * deltaTime;

              if (scaledY > 0x7FFFFF) {
                speedY = (scaledY / remainingTime) << 8;
              } else {
                speedY = (scaledY << 8) / remainingTime;
              }
            }
          } else {
            speedX = Math.abs(scrollStepX);

            speedY = Math.abs(scrollStepY);
          }

          trackTime += deltaTime;

          // The timed glide ends when the slide has closed fully or the duration has run out, and
          // following takes over.
          if ((scrollStepX == 0 && scrollStepY == 0) || trackTime >= trackDuration) {
            moveMode = MOVE_FOLLOW_TARGET;
          }
          break;
        case MOVE_FOLLOW_TARGET:
          if (playerObject == gameState) {
            // In state 2 the held direction pushes the scroll step toward a look-ahead, capped at
            // 12288 (48 pixels) vertically and 13824 (54 pixels) horizontally.
            switch (gameState.state) {

              case 2:
                if ((gameState.keys & 0x404) != 0) {
                  // The rate scales with the tick time; for example a tick of 70 gives 409 fixed
                  // units, about 1.6 pixels.
                  scrollStepY += (deltaTime * 409 / 70);
                  if (Math.abs(scrollStepY) > 12288) {
                    scrollStepY = 12288;
                  }
                } else if ((gameState.keys & 0x900) != 0) {
                  scrollStepY -= (deltaTime * 409 / 70);
                  if (Math.abs(scrollStepY) > 12288) {
                    scrollStepY = -12288;
                  }
                } else {
                  // With no vertical key held, the step only decays back toward its target at this
                  // rate.
                  speedY = (deltaTime * 409 / 70);
                }

                if ((gameState.keys & 0x2040) != 0) {
                  scrollStepX -= (deltaTime * 460 / 70);
                  if (Math.abs(scrollStepX) > 13824) {
                    scrollStepX = -13824;
                  }
                } else if ((gameState.keys & 0x1010) != 0) {
                  scrollStepX += (deltaTime * 460 / 70);
                  if (Math.abs(scrollStepX) > 13824) {
                    scrollStepX = 13824;
                  }
                } else {
                  speedX = (deltaTime * 460 / 70);
                }
                break;

              default:
                speedY = (deltaTime * 409 / 70);
                speedX = (deltaTime * 460 / 70);
                break;
            }

          } else {
            scrollStepX = 0;
            scrollStepY = 0;
          }
          break;
        default:
          break;
      }

      // Look-ahead targets in fixed point; -3776 and 4096 are about -14.75 and 16 pixels, -4248
      // and 4608 about -16.6 and 18 pixels.
      int targetY = 0;

      if (playerObject == gameState) {
        if ((gameState.keys & 0x900) != 0) {
          targetY = -3776;
        } else if ((gameState.keys & 0x404) != 0) {
          targetY = 4096;
        }
      }

      int targetX = 0;

      if (playerObject == gameState) {
        if ((gameState.keys & 0x2040) != 0) {
          targetX = -4248;
        } else if ((gameState.keys & 0x1010) != 0) {
          targetX = 4608;
        }
      }

      // Move the scroll step toward its target by at most the speed, stopping exactly on the
      // target without overshooting.
      if (scrollStepY > targetY) {
        scrollStepY = scrollStepY - speedY > targetY ? scrollStepY - speedY : targetY;
      }

      if (scrollStepY < targetY) {
        scrollStepY = scrollStepY + speedY < targetY ? scrollStepY + speedY : targetY;
      }

      if (scrollStepX > targetX) {
        scrollStepX = scrollStepX - speedX > targetX ? scrollStepX - speedX : targetX;
      }

      if (scrollStepX < targetX) {
        scrollStepX = scrollStepX + speedX < targetX ? scrollStepX + speedX : targetX;
      }

      // Subtracting the step puts the view back at the old spot plus the slid part of the change.
      camX -= scrollStepX;
      camY -= scrollStepY;

      // In the timed mode bounds were already applied before the slide, so clamping again here
      // would cancel the glide.
      if (moveMode == MOVE_FOLLOW_TARGET) {
        clampToBounds();
      }

      // Final hard clamp to the level of layer 0, whose width and height are in pixels; the view
      // is 360 by 320 pixels.
      if (camX < 0) {
        camX = 0;
      }
      if (camX + (360 << 8) > (Panel.getWidth(0) << 8)) {
        camX = ((Panel.getWidth(0)) - 360) << 8;
      }
      if (camY < 0) {
        camY = 0;
      }
      if (camY + (320 << 8) > (Panel.getHeight(0) << 8)) {
        camY = ((Panel.getHeight(0)) - 320) << 8;
      }
    }

    // While a shake is running, its offset is added after all clamping, so a shake can push the
    // view up to one limit past the level edge.
    if (counters[C_TIME] > 0) {
      final int delta = frameDelta;
      counters[C_TIME] -= delta;

      if (counters[C_TIME] <= 0) {
        counters[C_TIME] = 0;
      }

      counters[C_OFFSET_X] += (counters[C_VELOCITY_X] * delta);

      // When the offset passes its limit it is pinned to the limit on the side it was moving
      // toward and the velocity reverses, so the shake bounces between plus and minus the limit.
      if (Math.abs(counters[C_OFFSET_X]) > Math.abs(counters[C_LIMIT_X])) {
        if (counters[C_VELOCITY_X] > 0) {
          counters[C_OFFSET_X] = counters[C_LIMIT_X];
        } else {
          counters[C_OFFSET_X] = -counters[C_LIMIT_X];
        }

        counters[C_VELOCITY_X] = -counters[C_VELOCITY_X];
      }

      counters[C_OFFSET_Y] += (counters[C_VELOCITY_Y] * delta);

      if (Math.abs(counters[C_OFFSET_Y]) > Math.abs(counters[C_LIMIT_Y])) {
        if (counters[C_VELOCITY_Y] > 0) {
          counters[C_OFFSET_Y] = counters[C_LIMIT_Y];
        } else {
          counters[C_OFFSET_Y] = -counters[C_LIMIT_Y];
        }

        counters[C_VELOCITY_Y] = -counters[C_VELOCITY_Y];
      }

      camX += counters[C_OFFSET_X];
      camY += counters[C_OFFSET_Y];
    }

    drawSprites();

  }

  /**
   * Scroll every tile layer that has a sprite set to the camera's pixel position, taking the
   * integer part of the 8-bit fixed point value.
   */
  private static void drawSprites() {
    for (int spriteCounter = 0; spriteCounter < SPRITE_COUNT; ++spriteCounter) {
      if (spriteSet[spriteCounter + SPRITE_OFFSET_TILE] == null) {
        continue;
      }

      Panel.setScroll(
          spriteCounter,
          GameCanvas.fromFixed((camX)),
          GameCanvas.fromFixed((camY)));
    }
  }

  /**
   * Only the duration is taken from the arguments; the offsets start at zero and the limit is one
   * pixel (256 fixed units). The velocity is 512 / 40 = 12 units per time unit, so with a delta of
   * about 21 the limit is reached in one step.
   */
  static void startShake(int duration, int magnitude, int timeStep, int acceleration) {

    counters[C_TIME] = duration;
    // The random calls keep the random sequence advancing even though their results are not used.
    GameCanvas.nextRandom();
    counters[C_OFFSET_X] = 0 << 8;
    GameCanvas.nextRandom();
    counters[C_OFFSET_Y] = 0 << 8;
    counters[C_LIMIT_X] = 1 << 8;
    counters[C_LIMIT_Y] = 1 << 8;
    counters[C_VELOCITY_X] = (counters[C_LIMIT_X] << 1) / (1 * 40);
    counters[C_VELOCITY_Y] = (counters[C_LIMIT_Y] << 1) / (1 * 40);
    vibrate2(duration);
  }

  /**
   * Region bounds are stored in pixels and shifted into fixed point here. A region smaller than
   * the view centres the view on it; otherwise the view is held inside it on each axis.
   */
  private static void clampToBounds() {
    if (!clampEnabled) {
      return;
    }

    if (activeRegion == -1) {
      return;
    }

    int x = (regionBounds[activeRegion][0]) << 8;
    int y = (regionBounds[activeRegion][1]) << 8;
    int width = (regionBounds[activeRegion][2]) << 8;
    int height = (regionBounds[activeRegion][3]) << 8;

    final int cameraWidth = 360 << 8;
    final int cameraHeight = 320 << 8;
    if (cameraHeight >= height) {
      camY = y + ((height - cameraHeight) >> 1);
    } else if (camY < y) {
      camY = y;
    } else if (camY + cameraHeight > y + height) {
      camY = y + height - cameraHeight;
    }

    if (cameraWidth >= width) {
      camX = x + ((width - cameraWidth) >> 1);
    } else if (camX < x) {
      camX = x;
    } else if (camX + cameraWidth > x + width) {
      camX = x + width - cameraWidth;
    }
  }

  public static int[][] regionBounds = null;
  private static int[][] regionTargets = null;
  private static int[] regionIds = null;
  public static int frameTicks = 0;
  public static int activeRegion = -1;

  private static boolean outside = true;

  public static void resetRegions() {
    regionIds = new int[MAX_REGIONS];
    regionBounds = new int[MAX_REGIONS][];
    regionTargets = new int[MAX_REGIONS][];
    activeRegion = -1;
    frameTicks = 0;
    outside = true;
  }

  public static boolean isOutside() {
    return outside;
  }

  /**
   * Reads one region from the current input: an id, bounds as x, y, width and height, then a
   * trigger rectangle whose x and y are relative to the bounds. Up to MAX_REGIONS regions fit;
   * frameTicks is used as the region count.
   */
  public static void addRegion() {
    regionIds[frameTicks] = readUnsignedShort();
    regionBounds[frameTicks] = new int[4];
    regionBounds[frameTicks][0] = readShort();
    regionBounds[frameTicks][1] = readShort();
    regionBounds[frameTicks][2] = readShort();
    regionBounds[frameTicks][3] = readShort();

    regionTargets[frameTicks] = new int[4];
    regionTargets[frameTicks][0] = (readShort() + regionBounds[frameTicks][0]);
    regionTargets[frameTicks][1] = (readShort() + regionBounds[frameTicks][1]);
    regionTargets[frameTicks][2] = readShort();
    regionTargets[frameTicks][3] = readShort();

    ++frameTicks;
  }

  /**
   * The current region is kept while the target stays in its trigger rectangle; otherwise the
   * first matching trigger rectangle wins. outside is true only when the target is in no region's
   * bounds.
   */
  private static void updateActiveRegion() {
    if (playerObject != null) {
      int px = playerObject.getX();
      int py = playerObject.getY();

      boolean check_1 = true;
      if (activeRegion >= 0) {
        boolean found = pointInRect(px, py, regionTargets[activeRegion]);
        if (found) {
          check_1 = false;
        } else {
          activeRegion = -1;
        }
      }

      if (check_1) {
        for (int ri = 0; ri < frameTicks; ++ri) {
          boolean found = pointInRect(px, py, regionTargets[ri]);
          if (found) {
            activeRegion = ri;
            break;
          }
        }
      }

      int ri;
      for (ri = 0; ri < frameTicks; ++ri) {
        boolean found = pointInRect(px, py, regionBounds[ri]);
        if (found) {
          outside = false;
          break;
        }
      }
      if (ri >= frameTicks) {
        outside = true;
      }
    }
  }

  public static int getViewWidth() {
    return Panel.getWidth(0);
  }

  public static int getViewHeight() {
    return Panel.getHeight(0);
  }

  private static boolean containsLayer(int level) {
    for (int i = 0; i < excludedLayers.length; i++) {
      if (level == excludedLayers[i]) {
        return true;
      }
    }

    return false;
  }

  private static void resetClip() {
    Panel.setTarget(null, 0, 0, 0);
    Panel.setTarget(graphics, 0, 0, 0);
  }

  public static void drawTiles(Actor obj) {
    final int[] bbox = obj.getBounds();
    if (bbox == null) {
      return;
    }

    // Tile spans cover the bounding box in 16-pixel tiles, with one extra on each axis for a box
    // that straddles a tile edge.
    final int ROW_COUNT = ((bbox[2] - bbox[0] + 16) / 16) + 1;
    final int COL_COUNT = ((bbox[3] - bbox[1] + 16) / 16) + 1;

    int tileMask = TILETYPE_FLAG_BASIC;
    final int actorY = obj.getY();

    // For these types, the tile row at the actor's y is searched outward from the middle of the
    // box; if any tile there has the locked flag, locked tiles are also drawn.
    if (obj.type == TYPE_FALLING_ENEMY || obj.type == TYPE_SPIKES) {
      final int start = bbox[0] / 16;
      final int half = (((bbox[2] / 16) - start) >> 1)
          + ((bbox[2] / 16 - start) % 2 == 0 ? 0 : 1);
      final int mid = start + half;
      final int ty = actorY / 16;

      for (int i = 0; i <= half; i++) {
        if (hasTileFlag(mid - i, ty, TILETYPE_FLAG_LOCKED)
            || hasTileFlag(mid + i, ty, TILETYPE_FLAG_LOCKED)) {
          tileMask = (TILETYPE_FLAG_BASIC | TILETYPE_FLAG_LOCKED);
          break;
        }
      }
    }

    int startTileY;
    int startTileCY;
    int startTileX;
    int startTileCX;
    for (int layerId = 0; layerId < 3; layerId++) {
      if (!containsLayer(layerId)) {
        continue;
      }

      startTileY = (bbox[1] / 16);
      startTileCY = (startTileY << 4) - Panel.getScrollY(layerId);

      for (int y = 0; y < COL_COUNT; y++) {
        // The counters are not advanced when skipping here, so a negative start index skips the
        // whole row or column.
        if (startTileY < 0) {
          continue;
        }
        if (startTileY >= Panel.getRows(layerId)) {
          break;
        }

        startTileX = (bbox[0] / 16);
        startTileCX = (startTileX << 4) - Panel.getScrollX(layerId);
        for (int x = 0; x < ROW_COUNT; x++) {
          if (startTileX < 0) {
            continue;
          }
          if (startTileX >= Panel.getColumns(layerId)) {
            break;
          }

          if (hasTileFlag(startTileX, startTileY, tileMask)) {
            final short tileIndex = (short) Panel.getTile(layerId, startTileX, startTileY);
            final int attributes = Panel.getTileFlags(layerId, startTileX, startTileY);

            if (tileIndex >= 0) {
              if (spriteSet[layerId + SPRITE_OFFSET_TILE].getType() != 0) {
                int drawX = startTileCX;
                int drawY = startTileCY;

                // Flipped tiles are drawn from the opposite corner, so the drawing origin moves by
                // one tile.
                if ((attributes & 1) != 0) {
                  drawX += 16;
                }
                if ((attributes & 2) != 0) {
                  drawY -= 16;
                }
                spriteSet[layerId + SPRITE_OFFSET_TILE].drawFrame(graphics, tileIndex, drawX, drawY, attributes, 0, 0);
              } else {
                spriteSet[layerId + SPRITE_OFFSET_TILE].drawTile(graphics, tileIndex, startTileCX, startTileCY, attributes);
              }
            }
          }

          startTileCX += 16;
          ++startTileX;
        }

        startTileCY += 16;
        ++startTileY;
      }
    }
  }

  private static void drawHud() {
    if (gameState == null) {
      return;
    }
    if (hasEvent() && (currentRegion != -1)) {
      return;
    }

    final FloatText font = spriteSet[10];

    final int hpAttrib = gameState.health;
    final int hpMax = gameState.attributes[3];

    final int[] bbox = { 0, 0, 0, 0 };

    int textX = 5;

    font.getFrameBounds(bbox, textX, 0, 0, 0);
    final int width = bbox[2] - bbox[0];
    final int height = bbox[3] - bbox[1];
    final int left = bbox[0];
    final int top = bbox[1];
    font.setPalette(0);
    font.drawFrame(graphics, 4, 1, 1, 0, 0, 0);
    final FloatText icons = spriteSet[2];

    // The bar width scales the frame width by health over max health; a max health of 0 would
    // divide by zero.
    final int hpWidth = ((hpAttrib * width) / hpMax);
    setClip(graphics, left + 1, top + 1, hpWidth, height);

    font.drawFrame(graphics, 5, 1, 1, 0, 0, 0);

    // Restore a full-screen clip; the extra 20 pixels leave room below the screen height.
    setClip(graphics, 0, 0, screenWidth, (screenHeight + 20));

    font.setPalette(0);

    icons.drawFrame(graphics, 9, (240 + 120), 0, 0, 0, 0);

    final int uiRow = 0;
    int uiCol = 0;
    final int uiIconRow = uiRow;
    final int uiAmountCol = uiCol + 3;

    final int weaponXpos = 312;
    final int weaponYpos = 32;
    final int shellXpos = 335;
    final int shellYpos = 55;

    final int weaponId = gameState.items[uiRow][uiCol];
    final int weaponAmount = gameState.items[uiIconRow][uiAmountCol];

    // A value of -1 in the third column shows an icon next to the count in place of a total.
    if (gameState.items[uiRow][uiCol + 2] == -1) {
      spriteSet[5].setPalette(7);
      spriteSet[5].drawString(graphics, weaponAmount + "/", weaponXpos, weaponYpos, 0,
          true);

      spriteSet[5].measureString(weaponAmount + "/", null);
      textX = FloatText.lastWidth + weaponXpos;

      icons.drawFrame(graphics, 13, textX, weaponYpos, 0, 0, 0);
    } else {
      int weaponCapacityLeft = gameState.items[uiRow][uiCol + 2] - 1;

      if (weaponCapacityLeft < 0) {
        weaponCapacityLeft = 0;
      }

      final int weaponCountTotal = weaponCapacityLeft * getRowCCell(weaponId, 8);

      spriteSet[5].setPalette(7);
      spriteSet[5].drawString(graphics, weaponAmount + "/" + weaponCountTotal, weaponXpos,
          weaponYpos, 0, true);
    }

    if (gameState.items[uiRow + 1][uiCol + 2] == -1) {
      icons.drawFrame(graphics, 13, shellXpos, shellYpos, 0, 0, 0);
    } else {
      final int shellCountTotal = gameState.items[uiRow + 1][uiCol + 2];
      spriteSet[5].drawString(graphics, String.valueOf(shellCountTotal), shellXpos,
          shellYpos, 0, true);
    }
  }

  private static byte[] stageData;

  private static int savedRegion;

  private static void clearBuffer() {
    stageData = null;
    savedRegion = -1;
  }

  public static void save() {
    writeState(false, -1);
  }

  /**
   * The first two bytes of the buffer are left free for a count that is written last, so writing
   * starts at offset 2.
   */
  private static void writeState(boolean auto, int region) {
    clearBuffer();
    savedRegion = region;
    stageData = new byte[30 * 1024];
    setBuffer(stageData, 2);

    writeShort(levelId);
    for (int i = 0; i < 7; ++i) {
      writeShort(layerOrder[i]);
    }
    if (gameState != null) {
      writeShort(gameState.id);
    } else {
      writeShort(-1);
    }
    // Each actor record is a fixed sequence of fields, and any reader must use the same order;
    // falling enemies add their mode and timer.
    for (Actor obj = Actor.lists[0]; obj != null; obj = obj.next) {
      if (obj.hasFlag(512)) {
        obj.setFlag(512, false);
      }

      writeByte(obj.type);
      writeShort(obj.id);
      writeShort(obj.getX());
      writeShort(obj.getY());
      writeShort(obj.getWidth());
      writeShort(obj.getHeight());
      writeInt(obj.status);
      if (obj.sprite != null) {
        writeShort(obj.sprite.getType());
      } else {
        writeShort(-1);
      }
      // A placeholder field that is always -1, which keeps the record layout fixed.
      writeShort(-1);
      if (obj.attributes != null) {
        writeByte(obj.attributes.length);
        writeIntArray(obj.attributes, 0, obj.attributes.length);
      } else {
        writeByte(0);
      }
      switch (obj.type) {
        default:
          break;
        case TYPE_FALLING_ENEMY:
          final FallingObject enemy = (FallingObject) obj;
          writeInt(enemy.mode);
          writeInt(enemy.timer);
          break;
      }
    }

    int count = savedFlags;

    // Go back to offset 0 to fill in the two-byte count in front of the data.
    restoreBuffer();

    setBuffer(stageData, 0);

    writeShort(count);

    restoreBuffer();
  }

}
