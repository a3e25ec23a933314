class Actor {
    /**
     * Heads of the two lists, indexed by layerIndex; each list runs from the smallest getDepthKey
     * to the largest, so the head is drawn first.
     */
    static Actor[] layerHeads = new Actor[2];

    /**
     * Filled from index 0 by collectVisible each frame; 150 is the most visible layer 0 actors one
     * frame can hold.
     */
    static Actor[] visibleBuffer = new Actor[150];

    /**
     * Number of valid entries in visibleBuffer; drawAll and the player aiming in buildShotData
     * read it, and renderOverlay sets it back to 0.
     */
    static int visibleCount = 0;
    /**
     * Type 12 actors from layer 0, written from index 0 each collectVisible; later slots are not
     * cleared, so every reader skips null entries itself.
     */
    static Actor[] enemies = new Actor[10];
    /**
     * Counts the calls to updateAll.
     */
    static int tickCount = 0;
    /**
     * Set by update on entry so a second call in the same pass returns at once; clearFlags resets
     * it before each layer is updated.
     */
    boolean updated = false;
    /**
     * GameCanvas.frameCount at the moment setState(1) ran; update's type 14 state 1 waits until
     * 120 frames have passed since it.
     */
    protected int lastTick;
    /**
     * Pending move as {targetX, targetY, velocityX, velocityY}, all fixed point, velocity per 1000
     * units of frameDelta; null when the actor is not moving.
     */
    int[] moveTarget;
    /**
     * Speech label as {text index or -1, remaining time, x offset, y offset}; null when there is
     * none.
     */
    private int[] timedLabel;
    /**
     * Sprite that supplies the bubble corners and pointer for every label; set by
     * initBubbleSprite.
     */
    private static FloatText bubbleSprite;
    /**
     * Set only through createShot; when true tryAttack returns false before testing any target.
     */
    private boolean autoPlay = false;
    /**
     * Holds one of the values 1028, 8256, 2304 or 4112 written by setFacingMask; animFor and
     * buildShotData test it with those masks.
     */
    int facingMask = 0;
    /**
     * Up to three slots of six ints each, laid out by loadWeaponSlot; created on the first load.
     */
    protected int[][] weaponSlots = null;
    /**
     * Index into weaponSlots that buildShotData and fireShot use.
     */
    protected int weaponSlot = 0;
    int[] shotData;
    /**
     * Neighbour with the next larger or equal depth key in the same layer; null at the tail or
     * when unlinked.
     */
    Actor next;
    private Actor prev;
    /**
     * Layer the actor is linked into, or -1 after unlink; unlink needs it to update the head.
     */
    int layerIndex = -1;
    int type;
    int id;
    // positions are fixed point with 8 fractional bits
    int posX;
    int posY;
    /**
     * Fixed point like the positions; setPixelHeight shifts pixels left by 8.
     */
    int height;
    /**
     * Pixel position on screen, refreshed by computeScreenPos at the start of render and read by
     * drawLabel afterwards.
     */
    int screenX;
    int screenY;
    int flags;
    /**
     * Per-type settings whose indices mean different things by type; for type 90 they are 0 kind,
     * 1 enemy side, 2 phase, 3 tick count, 4-5 start, 6-7 target, 8 vertical speed, 9 speed, 10-11
     * step displacement, 12 heading, 13 reach, 14 damage, and for type 14 index 3 is the state.
     */
    int[] params;
    int paletteIndex = 0;
    // draw order written by the level script
    int zOrder;
    Panel animator;
    private Panel overlayAnimator;
    /**
     * Besides hit points, type 21 uses it as the counter checkTrigger compares, and type 18 uses
     * it as one more than the stage index it starts.
     */
    int health = 0;
    int damageNumber = 0;
    /**
     * Rectangle {x, y, width, height} with nonnegative size, set by setHitbox and passed to
     * GameScreen with this actor.
     */
    int[] bounds = null;
    /**
     * Box index 0 of frame 0 from computeFrameBox, cached by settle; null until then, which
     * needsSettle reports.
     */
    int[] spriteBox = null;

    /**
     * Pixel offsets {dx, dy} from the actor to a shot's start point; six rows chosen by slot,
     * shooter and kind, four columns in the facing order of animFor.
     */
    private static int[][][] offsetTable = {
            {{-1, -55}, {24, -45}, {1, -20}, {-27, -45}},
            {{6, -43}, {18, -48}, {-8, -25}, {-16, -50}},
            {{-5, -60}, {18, -35}, {3, -16}, {-18, -35}},
            {{6, -43}, {18, -48}, {-8, -25}, {-16, -50}},
            {{6, -45}, {28, -40}, {-4, -25}, {-30, -40}},
            {{3, -22}, {10, -28}, {-6, -38}, {-10, -28}}
    };

    /**
     * The updated guard is cleared and every actor updated before any re-sort, so a re-insert
     * cannot make an actor update twice or be skipped in the same tick.
     */
    static void updateAll() {
        Actor.tickCount++;
        for (int layer = 0; layer < 2; layer++) {
            clearFlags(layer);
            updateLayer(layer);
            for (Actor actor = layerHeads[layer]; actor != null; actor = actor.next) {
                // flag 1 marks a moved actor; re-insert it if the depth order broke
                if (actor.hasFlag(1)) {
                    // Only the neighbours are compared: one step of insertion order is enough,
                    // because every other actor is still in place. Example keys 5, 9, 7 with the 9
                    // moved: 9 > 7, so it is re-inserted after the 7.
                    if (actor.next != null && actor.getDepthKey() > actor.next.getDepthKey()
                            || actor.prev != null && actor.getDepthKey() < actor.prev.getDepthKey()) {
                        // unlink resets layerIndex to -1, so the layer index must be read first.
                        int oldLayer = actor.layerIndex;
                        actor.unlink();
                        insertIntoLayer(actor, oldLayer);
                    }
                    // Flag 1 is cleared whether or not the actor moved in the list, so the check
                    // runs again only after the next position or height change.
                    actor.setFlag(1, false);
                }
            }
        }
    }

    /**
     * Resets the updated guard on every actor of the layer so update can run once more this tick.
     */
    static void clearFlags(int layer) {
        Actor next;
        for (Actor actor = layerHeads[layer]; actor != null; actor = next) {
            next = actor.next;
            actor.updated = false;
        }
    }

    static void updateLayer(int layer) {
        Actor next;
        for (Actor actor = layerHeads[layer]; actor != null; actor = next) {
            // `next` is read before update because update can unlink the actor (type -1, type 5,
            // removeShot). Unlinking clears its `next` link.
            next = actor.next;
            actor.update();
        }
    }

    /**
     * Walks layer 0 whatever the layer argument is; besides collecting visible actors it refreshes
     * enemies with every type 12 actor, on screen or not.
     */
    static void collectVisible(int layer) {
        Actor actor = layerHeads[0];
        visibleCount = 0;
        int enemyCount = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.isOnScreen()) {
                boolean hidden = false;
                // Types 10, 11 and 12 are also hidden by regions: when outside, a position inside
                // any region hides the actor; otherwise, with an active region, a position outside
                // it hides the actor.
                if (actor.type == 12 || actor.type == 11 || actor.type == 10) {
                    if (GameScreen.isOutside()) {
                        for (int region = 0; region < GameScreen.regionCount; region++) {
                            if (GameScreen.pointInRect(GameCanvas.fromFixed(actor.posX),
                                    GameCanvas.fromFixed(actor.posY), GameScreen.regionBounds[region])) {
                                hidden = true;
                                break;
                            }
                        }
                    } else if (GameScreen.activeRegion > -1) {
                        hidden = !GameScreen.pointInRect(GameCanvas.fromFixed(actor.posX),
                                GameCanvas.fromFixed(actor.posY), GameScreen.regionBounds[GameScreen.activeRegion]);
                    }
                }
                if (!hidden) {
                    visibleBuffer[visibleCount] = actor;
                    visibleCount++;
                }
            }

            // The cast needs every type 12 actor to be an Enemy; at most ten type 12 actors can be
            // recorded.
            if (actor.type == 12) {
                enemies[enemyCount] = (Enemy) actor;
                enemyCount++;
            }
        }

        // With no visible actors this is called with high -1; the loop does not run and slot 0 is
        // written back to itself before returning.
        sortByDepth(visibleBuffer, 0, visibleCount - 1);
        for (int index = 0; index < visibleCount; index++) {
            // Rendering in sorted order draws smaller depth keys first, so higher, lower-on-screen
            // actors paint over the rest.
            visibleBuffer[index].render();
        }
    }

    /**
     * Renders every layer 1 actor in list order, without a visibility test or sort; it also zeroes
     * visibleCount, so drawAll must come before it in a frame.
     */
    static void renderOverlay() {
        Actor actor = layerHeads[1];
        visibleCount = 0;
        for (; actor != null; actor = actor.next) {
            actor.render();
        }
    }

    /**
     * Never returns 0: equal keys give 1, so an actor with the same key as the pivot is treated as
     * belonging before it.
     */
    private int compareDepth(Actor other) {
        if (getDepthKey() > other.getDepthKey()) {
            return -1;
        }
        return 1;
    }

    /**
     * Quicksort into ascending getDepthKey: the right scan skips larger keys, the left scan skips
     * smaller or equal ones, and the pivot lands at left. The left part is sorted by recursion and
     * the right part by the next loop pass, so the recursion depth follows only the left side.
     */
    private static void sortByDepth(Actor[] actors, int low, int high) {
        while (true) {
            Actor pivot = actors[low];
            int left = low;
            int right = high;
            while (left < right) {
                for (; actors[right].compareDepth(pivot) == -1 && left < right; right--) {
                }
                actors[left] = actors[right];
                for (; actors[left].compareDepth(pivot) == 1 && left < right; left++) {
                }
                actors[right] = actors[left];
            }
            actors[left] = pivot;
            // Recurse only when at least two entries lie left of the pivot; a single entry is
            // already in place.
            if (left - 1 > low) {
                sortByDepth(actors, low, left - 1);
            }
            // Stop when the right part has fewer than two entries; otherwise loop again on it
            // instead of recursing.
            if (high <= left + 1) {
                return;
            }
            low = left + 1;
        }
    }

    /**
     * Must run after collectVisible in the same frame: it reuses visibleBuffer and the screenX and
     * screenY that render computed for each actor.
     */
    static void drawAll() {
        for (int index = 0; index < visibleCount; index++) {
            Actor actor = visibleBuffer[index];
            if (!actor.hasFlag(4) && !actor.hasFlag(64)) {
                // A timed label with index -1 is a silent cooldown and draws nothing.
                if (actor.hasTimedLabel() && actor.timedLabel[0] >= 0) {
                    actor.drawLabel(GameCanvas.getText(actor.timedLabel[0]), actor.timedLabel[2],
                            actor.timedLabel[3]);
                }
            }
        }
    }

    /**
     * Unlinks every actor from both layers, then replaces the buffers, so no entry from the old
     * level stays reachable through them.
     */
    static void resetAll() {
        for (int layer = 0; layer < 2; layer++) {
            clearLayer(layer);
        }
        visibleCount = 0;
        visibleBuffer = new Actor[150];
        enemies = new Actor[10];
    }

    /**
     * unlink always moves the head's next into the head slot, so the loop ends once the layer is
     * empty.
     */
    static void clearLayer(int layer) {
        while (layerHeads[layer] != null) {
            layerHeads[layer].unlink();
        }
    }

    /**
     * Walks from the head until it meets a strictly larger depth key, so the new actor goes after
     * all equal keys; example keys 3, 5, 5, 8 with a new 5 put it between the second 5 and the 8.
     */
    static void insertIntoLayer(Actor actor, int layer) {
        actor.layerIndex = layer;
        Actor prev = null;
        Actor next = layerHeads[layer];
        while (next != null) {
            if (actor.getDepthKey() < next.getDepthKey()) {
                break;
            }
            prev = next;
            next = next.next;
        }
        actor.prev = prev;
        actor.next = next;
        if (prev == null) {
            layerHeads[layer] = actor;
        } else {
            prev.next = actor;
        }
        if (next != null) {
            next.prev = actor;
        }
    }

    /**
     * This must only be called on a linked actor. With layerIndex -1 and no prev, the head lookup
     * fails.
     */
    final void unlink() {
        if (prev != null) {
            prev.next = next;
        } else {
            layerHeads[layerIndex] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        // The links are cleared too, so a later insertIntoLayer starts from a detached actor.
        layerIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Only type 14 has state to reset here: its palette goes back to 0, the one setState(1)
     * changes.
     */
    public void resetState() {
        switch (type) {
            case 14:
                paletteIndex = 0;
                break;
        }
    }

    /**
     * Flags are cleared first so nothing from a previous setup stays; flag 1 is then set even when
     * the values equal the zero defaults, so the first updateAll checks the depth order.
     */
    public final void setup(int type, int[] values) {
        flags = 0;
        this.type = type;
        // values holds fixed-point x, y and height in that order.
        setPosX(values[0]);
        setPosY(values[1]);
        setHeight(values[2]);
        setFlag(1, true);
    }

    /**
     * A null sprite leaves the actor as it was; the Panel is created on first use and then kept,
     * and only its sprite changes.
     */
    public final void setSprite(FloatText sprite) {
        if (sprite == null) {
            return;
        }
        if (animator == null) {
            animator = new Panel();
        }
        animator.setSprite(sprite);
    }

    /**
     * Same lazy creation as setSprite, for the overlay drawn after the main sprite and used by
     * type 14 for effects.
     */
    private void setSecondarySprite(FloatText sprite) {
        if (sprite == null) {
            return;
        }
        if (overlayAnimator == null) {
            overlayAnimator = new Panel();
        }
        overlayAnimator.setSprite(sprite);
    }

    /**
     * Does nothing when the actor has no sprite yet; loopMode is passed on unchanged, with -1 used
     * for looping and 1 for playing once elsewhere in this class.
     */
    public final void playAnimation(int animation, int loopMode) {
        if (animator != null) {
            animator.setAnimation(animation, loopMode, true);
        }
    }

    public final void setPositionPixels(int x, int y) {
        setPixelX(x);
        setPixelY(y);
    }

    public final void setPositionFixed(int x, int y) {
        setPosX(x);
        setPosY(y);
    }

    /**
     * Converts pixels to fixed point; example 10 px becomes 2560.
     */
    final void setPixelX(int x) {
        setPosX(x << 8);
    }

    final void setPixelY(int y) {
        setPosY(y << 8);
    }

    final void setPixelHeight(int heightPx) {
        setHeight(heightPx << 8);
    }

    /**
     * Flag 1 is set only on a real change, so a stationary actor costs no depth re-check.
     */
    private void setPosX(int x) {
        if (posX != x) {
            setFlag(1, true);
        }
        posX = x;
    }

    private void setPosY(int y) {
        if (posY != y) {
            setFlag(1, true);
        }
        posY = y;
    }

    private void setHeight(int value) {
        if (height != value) {
            setFlag(1, true);
        }
        height = value;
    }

    /**
     * A negative size is turned positive by moving the origin by the size; example x 10 and w -4
     * give x 14 and w 4.
     */
    final void setHitbox(int x, int y, int w, int h) {
        if (w < 0) {
            x -= w;
            w = -w;
        }
        if (h < 0) {
            y -= h;
            h = -h;
        }
        // A new array each time, so a caller holding the old bounds keeps the old values.
        bounds = new int[4];
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    /**
     * Caches box index 0 of animation frame 0; GameScreen tests the player's spriteBox against
     * triggers in update.
     */
    final void settle() {
        spriteBox = computeFrameBox(0);
    }

    final boolean needsSettle() {
        return spriteBox == null;
    }

    /**
     * Copies the first count entries of src; a null src leaves count zeros. src must hold at least
     * count entries.
     */
    final void setValues(int[] src, int count) {
        params = new int[count];
        if (src != null) {
            System.arraycopy(src, 0, params, 0, count);
        }
    }

    /**
     * Sets or clears every bit in mask; with state false only those bits are removed.
     */
    final void setFlag(int mask, boolean state) {
        if (state) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    void addHealth(int amount) {
        health += amount;
    }

    final int getPixelX() {
        return GameCanvas.fromFixed(posX);
    }

    final int getPixelY() {
        return GameCanvas.fromFixed(posY);
    }

    final int getPixelHeight() {
        return GameCanvas.fromFixed(height);
    }

    /**
     * Ids of zero or below never match, so unit actors from createUnit, which get id 0, cannot be
     * found here; the first match in depth order wins.
     */
    public static Actor findById0(int id) {
        if (id <= 0) {
            return null;
        }
        for (Actor actor = layerHeads[0]; actor != null; actor = actor.next) {
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Same search as findById0 on the overlay layer.
     */
    public static Actor findById1(int id) {
        if (id <= 0) {
            return null;
        }
        for (Actor actor = layerHeads[1]; actor != null; actor = actor.next) {
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final int getHealth() {
        return health;
    }

    /**
     * The facing mask; the stage state saves it in the width slot.
     */
    final int getFacingMask() {
        return facingMask;
    }

    /**
     * Turns the facing into an offset 0 to 3 added to base; example facingMask 2304 and base 8
     * give 10. A facing that matches no mask gives offset 0.
     */
    final int animFor(int base) {
        int index = 0;
        if ((facingMask & 4112) != 0) {
            index = 3;
        } else if ((facingMask & 8256) != 0) {
            index = 1;
        } else if ((facingMask & 1028) != 0) {
            index = 0;
        } else if ((facingMask & 2304) != 0) {
            index = 2;
        }
        return index + base;
    }

    /**
     * Actors act only while GameScreen.actorsActive is set and flag 256 is clear.
     */
    final boolean canAct() {
        if (GameScreen.actorsActive && !hasFlag(256)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the pixel corners {left, top, right, bottom} of the current frame at the actor's
     * position, or null when no animation is playing; isOnScreen and canHit read it that way.
     */
    public final int[] getScreenBounds() {
        if (animator != null && animator.sprite != null && animator.getAnimation() >= 0) {
            int[] box = new int[4];
            animator.sprite.getBounds(box, animator.getAnimation(), animator.getFrame(), GameCanvas.fromFixed(posX),
                    GameCanvas.fromFixed(posY), 0);
            return box;
        }
        return null;
    }

    /**
     * Uses the last frame of the current animation; with no frames it returns an all-zero box
     * rather than null.
     */
    public final int[] getPartialBounds() {
        if (animator != null && animator.sprite != null && animator.getAnimation() >= 0) {
            int[] box = new int[4];
            if (animator.getFrameCount() > 0) {
                animator.sprite.getBounds(box, animator.getAnimation(), animator.getFrameCount() - 1,
                        GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY), 0);
            }
            return box;
        }
        return null;
    }

    /**
     * Box index 1 of the current frame, used for hit tests in tryAttack and snapToGrid.
     */
    public final int[] getCollisionBox() {
        return computeFrameBox(1);
    }

    /**
     * Types 10, 11 and 12 always measure animation 0 frame 0 and type 14 frame 0 of its current
     * animation, so their boxes stay the same while they animate; other types follow the playing
     * frame.
     */
    private int[] computeFrameBox(int boxIndex) {
        if (animator != null && animator.sprite != null && animator.getAnimation() >= 0) {
            int[] box = new int[4];
            int frame = animator.getFrame();
            int animation = animator.getAnimation();
            if (type != 10 && type != 12 && type != 11) {
                if (type == 14) {
                    frame = 0;
                }
            } else {
                frame = 0;
                animation = 0;
            }
            animator.sprite.getFrameBox(animation, frame, boxIndex, box, 0, true);
            return box;
        }
        return null;
    }

    /**
     * Without a sprite box the fixed-point position must lie in the camera's 360 by 320 pixel
     * view, since 92160 is 360 << 8 and 81920 is 320 << 8; with a box any overlap with the view
     * counts.
     */
    public boolean isOnScreen() {
        int[] box;
        if ((box = getScreenBounds()) == null) {
            return posX < GameScreen.camX || posY < GameScreen.camY || posX > GameScreen.camX + 92160
                    || posY > GameScreen.camY + 81920 ? false : true;
        }
        return box[2] < GameCanvas.fromFixed(GameScreen.camX) || box[3] < GameCanvas.fromFixed(GameScreen.camY)
                || box[0] > GameCanvas.fromFixed(GameScreen.camX) + 360
                || box[1] > GameCanvas.fromFixed(GameScreen.camY) + 320 ? false : true;
    }

    /**
     * Same test as isOnScreen with 22 pixels of margin on every side; moveStep removes a shot once
     * this fails.
     */
    public final boolean isNearScreen() {
        int[] box;
        if ((box = getScreenBounds()) == null) {
            return posX < GameScreen.camX - (22 << 8) || posY < GameScreen.camY - (22 << 8)
                    || posX > GameScreen.camX + 92160 + (22 << 8)
                    || posY > GameScreen.camY + 81920 + (22 << 8) ? false : true;
        }
        return box[2] < GameCanvas.fromFixed(GameScreen.camX) - 22
                || box[3] < GameCanvas.fromFixed(GameScreen.camY) - 22
                || box[0] > GameCanvas.fromFixed(GameScreen.camX) + 360 + 22
                || box[1] > GameCanvas.fromFixed(GameScreen.camY) + 320 + 22 ? false : true;
    }

    /**
     * Order matters: the once-per-pass guard, then flag 4 stops everything, then animations and
     * labels advance, then movement; type logic runs only once any move has reached its target and
     * the actor can act.
     */
    void update() {
        if (updated) {
            return;
        }
        updated = true;
        if (hasFlag(4)) {
            return;
        }

        this.advanceAnimations();
        tickTimedLabel();

        if (!reachTarget()) {
            return;
        }

        // When actors cannot act, shots still fly, so a projectile already launched finishes its
        // path.
        if (!canAct()) {
            if (type == 90) {
                updateShot();
            }
            return;
        }

        switch (type) {
            case -1:
                unlink();
                break;
            case 5:
                // A type 5 actor removes itself from its layer once its animation has finished.
                if (animator.isFinished()) {
                    unlink();
                }
                break;
            case 11:
                break;
            case 14: {
                // params[3] is the state setState wrote: 0 and 2 wait, 1 is the hit cooldown, 3
                // waits for the zero-health animations and 4 waits for the final one.
                switch (params[3]) {
                    case 0:
                        return;
                    case 1:
                        // The cooldown lasts 120 frames from lastTick; then the actor goes back to
                        // state 0, or to state 3 when health reached 0.
                        if (GameCanvas.frameCount - lastTick < 120) {
                            return;
                        }
                        if (health > 0) {
                            setState(0);
                        } else {
                            setState(3);
                        }

                        return;
                    case 2:
                        return;
                    case 3:
                        // The overlay is waited on only when params[15] names a sprite, because
                        // only then did setState(3) create one.
                        if (!animator.isFinished() || params[15] != -1 && !overlayAnimator.isFinished()) {
                            return;
                        }

                        // Spawns the two unit types in params[1] and params[2] at pixel positions
                        // drawn by GameCanvas.randomInt from x-5 to x+5 and y-5 to y+5 around this
                        // actor.
                        createUnit(params[1], GameCanvas
                                        .randomInt(GameCanvas.fromFixed(posX) - 5, GameCanvas.fromFixed(posX) + 5),
                                GameCanvas.randomInt(GameCanvas.fromFixed(posY) - 5, GameCanvas.fromFixed(posY) + 5));

                        createUnit(params[2], GameCanvas
                                        .randomInt(GameCanvas.fromFixed(posX) - 5, GameCanvas.fromFixed(posX) + 5),
                                GameCanvas.randomInt(GameCanvas.fromFixed(posY) - 5, GameCanvas.fromFixed(posY) + 5));

                        setState(4);
                        return;
                    case 4:
                        if (!animator.isFinished()) {
                            return;
                        }

                        // After the final animation, event 4 is raised, the entry in params[17] is
                        // played and the actor is dropped with flag 4, so this branch runs once.
                        GameScreen.notifyObjectEvent(4);
                        playEntry(params[17]);
                        dropTarget();
                        return;
                    default:
                        return;
                }
            }
            case 16:
                break;
            case 18: {
                if (isInactive() || GameScreen.activePlayer == null) {
                    return;
                }

                // Fires when the player's spriteBox contains this actor's pixel position and
                // health is positive; example health 3 starts stage 2 after the current state is
                // captured and saved.
                if (GameScreen.pointInRectOf(GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY),
                        GameScreen.activePlayer.spriteBox, GameScreen.activePlayer) &&
                        this.health > 0) {
                    GameScreen.captureState();
                    GameScreen.saveStageState(this.params[0], this.params[1]);
                    GameScreen.saveSettings();
                    GameScreen.startStage(this.health - 1);
                }

                return;
            }

            case 20:
                if (!hasFlag(4) && !this.isInactive() && GameScreen.activePlayer != null) {
                    if (GameScreen.rectContains(GameScreen.activePlayer.spriteBox, GameScreen.activePlayer,
                            bounds, this)) {
                        // On later contacts the group is released only when every member has flag
                        // 2; with an empty group the loop never sets allActive, so nothing
                        // happens.
                        if (hasFlag(2)) {
                            boolean allActive = false;

                            for (int index = 0; index < GameScreen.activeObjects.length; index++) {
                                if (!GameScreen.activeObjects[index].hasFlag(2)) {
                                    allActive = false;
                                    break;
                                }

                                allActive = true;
                            }

                            if (allActive) {
                                // Every member is deactivated, its flag 2 cleared and its slot
                                // emptied before the group is dropped, then this actor is dropped
                                // and the actions in params[7], params[8] and params[9] run.
                                for (int index = 0; index < GameScreen.activeObjects.length; index++) {
                                    GameScreen.activeObjects[index].deactivate();
                                    GameScreen.activeObjects[index].setFlag(2, false);
                                    GameScreen.activeObjects[index] = null;
                                }

                                GameScreen.activeObjects = null;
                                GameScreen.focusObject = null;
                                dropTarget();
                                applyGroupActions(params[7], params[8], params[9], 0, 0);
                            }

                        } else {
                            // On first contact, flag 2 is set and the actors with ids params[2..6]
                            // become the active group. count only counts the nonzero ids, which are
                            // moved to the front so that each lands in a slot below count.
                            setFlag(2, true);
                            // Only one group can be active at a time; while GameScreen has a focus
                            // object, this contact just keeps flag 2 set.
                            if (!GameScreen.hasFocusObject()) {
                                int count = 0;
                                for (int slot = 0; slot < 5; slot++) {
                                    if (params[slot + 2] != 0) {
                                        params[count + 2] = params[slot + 2];
                                        count++;
                                    }
                                }
                                new StringBuffer().append("id:").append(id).append(" len:").append(count);

                                GameScreen.activeObjects = new Actor[count];
                                GameScreen.focusObject = this;

                                Actor following;
                                // Each layer 0 actor is matched against the compacted ids; the
                                // count tests keep the copied leftovers above count from filling a
                                // slot. Every id must name a layer 0 actor, since the activation
                                // loop uses each slot.
                                for (Actor member = layerHeads[0]; member != null; member = following) {
                                    following = member.next;
                                    if (member.id == params[2] && count > 0) {
                                        GameScreen.activeObjects[0] = member;
                                    } else if (member.id == params[3] && 1 < count) {
                                        GameScreen.activeObjects[1] = member;
                                    } else if (member.id == params[4] && 2 < count) {
                                        GameScreen.activeObjects[2] = member;
                                    } else if (member.id == params[5] && 3 < count) {
                                        GameScreen.activeObjects[3] = member;
                                    } else if (member.id == params[6] && 4 < count) {
                                        GameScreen.activeObjects[4] = member;
                                    }
                                }

                                for (int index = 0; index < count; index++) {
                                    GameScreen.activeObjects[index].activate();
                                }
                            }
                        }
                    }
                }
                return;
            case 21:
                this.checkTrigger();
                break;
            case 31:
                // Needs GameScreen.activePlayer to be set. While the player overlaps bounds, the
                // opening animation params[1] plays once from the idle params[0], then params[3]
                // loops; on leaving, params[2] plays once and idle params[0] loops again after it.
                if (GameScreen.rectsIntersect(bounds, this, GameScreen.activePlayer.spriteBox,
                        GameScreen.activePlayer)) {
                    if (hasFlag(2)) {
                        if (animator.isFinished()) {
                            playAnimation(params[3], -1);
                        }
                    } else if (animator.getAnimation() == params[0]) {
                        playAnimation(params[1], 1);
                        setFlag(2, true);
                    }
                } else if (hasFlag(2)) {
                    if (animator.getAnimation() == params[3]) {
                        playAnimation(params[2], 1);
                        setFlag(2, false);
                    }
                } else if (animator.isFinished()) {
                    playAnimation(params[0], -1);
                }
                return;
            case 61:
                // Runs the group actions once on entering bounds; with params[6] equal to 0 the
                // actor is dropped after that, otherwise leaving clears flag 2 so a later entry
                // fires again.
                if (!isInactive() && GameScreen.activePlayer != null) {
                    if (GameScreen.rectsIntersect(bounds, this, GameScreen.activePlayer.spriteBox,
                            GameScreen.activePlayer)) {
                        if (!hasFlag(2)) {
                            setFlag(2, true);
                            applyGroupActions(params[1], params[2], params[3], params[4], params[5]);
                            if (params[6] == 0) {
                                dropTarget();
                                return;
                            }
                        }
                    } else if (hasFlag(2)) {
                        setFlag(2, false);
                    }
                }
                return;
            case 90:
                updateShot();
                return;
        }

    }

    /**
     * Checked every update until flag 2 is set, which happens at most once; flag 4, inactivity or
     * an earlier fire skip the test.
     */
    private void checkTrigger() {
        if (hasFlag(4)) {
            return;
        }
        if (isInactive()) {
            return;
        }
        if (hasFlag(2)) {
            return;
        }

        boolean ready = false;
        // Mode 1 with params[1] of -1 waits until every recorded enemy is null or has flag 4; any
        // other setting waits until health reaches params[1]. Example params[1] 3 fires on the
        // update where health is 3 or more.
        if (params[0] == 1) {
            if (params[1] == -1) {
                ready = true;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && !enemies[i].hasFlag(4)) {
                        ready = false;
                        break;
                    }
                }
            } else if (health >= params[1]) {
                ready = true;
            }

        } else {
            if (health >= params[1]) {
                ready = true;
            }
        }
        if (ready) {
            setFlag(2, true);
            new StringBuffer().append("\ufffd\ufffd\ufffd\u0363\ufffd").append(params[0])
                    .append("\ufffd\u047e\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
    }

    /**
     * Returns the delta it used so callers can advance other things at the same rate as the
     * animations.
     */
    int advanceAnimations() {
        int delta;
        if (GameScreen.isOverlayActive && !hasFlag(256)) {
            delta = GameScreen.frameDelta;
        } else {
            // Without the overlay, or when flag 256 is set, animations advance at 10/16 speed; for
            // example, a frameDelta of 32 becomes 20. Movement and timed labels still use the full
            // frameDelta.
            delta = GameScreen.frameDelta * 10 / 16;
        }
        if (animator != null) {
            animator.update(delta);
        }
        if (overlayAnimator != null) {
            overlayAnimator.update(delta);
        }
        return delta;
    }

    void dropTarget() {
        // The actor stays linked and is hidden only through flag 4. removeShot unlinks it as well.
        if (type == 11) {
            // A type 11 actor calls setBlockedAt with false for its sprite and params[5] at its
            // pixel position before it is hidden.
            GameScreen.setBlockedAt(this, animator.sprite, params[5], GameCanvas.fromFixed(posX),
                    GameCanvas.fromFixed(posY), false, 1);
        }

        // Only settled actors have a spriteBox to report to setLayerVisible.
        if (spriteBox != null) {
            GameScreen.setLayerVisible(this, 1, false);
        }
        this.setFlag(4, true);
        // Dropping the overlay removes any effect sprite, so render draws nothing for it
        // afterwards.
        overlayAnimator = null;
    }

    /**
     * Flag 8 is what isInactive and isSelectable test; type 14 also calls setLayerVisible with
     * layer 0 here and layer 1 in deactivate.
     */
    final void activate() {
        setFlag(8, true);
        if (type == 14) {
            GameScreen.setLayerVisible(this, 0, false);
        }
    }

    final void deactivate() {
        setFlag(8, false);
        if (type == 14) {
            GameScreen.setLayerVisible(this, 1, false);
        }
    }

    final boolean isActive() {
        return hasFlag(8);
    }

    final boolean isInactive() {
        if (!hasFlag(8)) {
            return true;
        }
        return false;
    }

    final boolean isFrozen() {
        return hasFlag(4);
    }

    /**
     * x or y of -1 keeps the current coordinate, other values are pixels. speed wins over
     * duration; example speed 2 and dx 3000 with dy 0 give velocityX 512 per 1000 units, so a
     * frameDelta of 50 moves 25 units a tick.
     */
    void moveTo(int x, int y, int speed, int duration) {
        this.moveTarget = new int[4];
        if (x == -1) {
            this.moveTarget[0] = posX;
        } else {
            this.moveTarget[0] = x << 8;
        }
        if (y == -1) {
            this.moveTarget[1] = posY;
        } else {
            this.moveTarget[1] = y << 8;
        }
        int dx = this.moveTarget[0] - posX;
        int dy = this.moveTarget[1] - posY;
        int distance;
        // When the target is under one fixed unit away, the array keeps zero velocities and the
        // target equals the position, so reachTarget snaps onto it and finishes at once.
        if ((distance = GameScreen.approxHypot(dx, dy)) < 1) {
            return;
        }
        this.moveTarget[2] = 0;
        this.moveTarget[3] = 0;
        // velocity per 1000 time units; without speed or duration the target is reached at once
        int step = Math.abs(speed) << 8;
        if (step != 0) {
            this.moveTarget[2] = step * dx / distance;
            this.moveTarget[3] = step * dy / distance;
            return;
        }
        if (duration > 0) {
            // Velocity that covers dx in duration time units; example dx 2560 and duration 500
            // give 5120 per 1000 units.
            this.moveTarget[2] = dx * 1000 / duration;
            this.moveTarget[3] = dy * 1000 / duration;
            return;
        }
        // Integer.MAX_VALUE velocity makes reachTarget's step exceed the distance on its first
        // call, so the actor jumps to the target.
        this.moveTarget[2] = Integer.MAX_VALUE;
        this.moveTarget[3] = Integer.MAX_VALUE;
    }

    /**
     * Returns true when there is no move or when this call arrives; false while still moving,
     * which makes update skip the type logic.
     */
    boolean reachTarget() {
        if (moveTarget == null) {
            return true;
        }
        int dx = moveTarget[0] - this.posX;
        int dy = moveTarget[1] - this.posY;
        // long arithmetic keeps velocity times frameDelta from overflowing, which matters for the
        // Integer.MAX_VALUE jump velocity.
        int stepX = (int) ((long) moveTarget[2] * GameScreen.frameDelta / 1000);
        int stepY = (int) ((long) moveTarget[3] * GameScreen.frameDelta / 1000);
        int newX;
        // Each axis snaps to the target once the remaining distance is no larger than this tick's
        // step, so the actor never overshoots.
        if (Math.abs(dx) > Math.abs(stepX)) {
            newX = this.posX + stepX;
        } else {
            newX = moveTarget[0];
        }
        int newY;
        if (Math.abs(dy) > Math.abs(stepY)) {
            newY = this.posY + stepY;
        } else {
            newY = moveTarget[1];
        }
        // Goes through the setters so flag 1 is raised and updateAll re-checks the depth order
        // after the move.
        setPositionFixed(newX, newY);
        boolean reached = false;
        // Arrival is tested at pixel precision, so a remaining fraction of a pixel also counts as
        // reached.
        if (GameCanvas.fromFixed(moveTarget[0]) == GameCanvas.fromFixed(this.posX)) {
            if (GameCanvas.fromFixed(moveTarget[1]) == GameCanvas.fromFixed(this.posY)) {
                reached = true;
                moveTarget = null;
            }
        }
        return reached;
    }

    /**
     * Stores the phase in params[2] and starts its animation from row B of the shot kind. The
     * direction rounds the heading to a quarter; example 100 gives (145 / 90) % 4 = 1 and 350
     * gives 395 / 90 = 4, then 0.
     */
    private void setShotPhase(byte action) {
        params[2] = action;
        int direction = ((params[12] + 45) / 90) % 4;
        int kind = params[0];
        switch (params[2]) {
            case 1:
                playAnimation(GameScreen.getRowBCell(kind, 1) + direction, 1);
                break;
            case 2:
                int animation = GameScreen.getRowBCell(kind, 2) + direction;
                // Kind 2 keeps its launch animation while flying and ignores the direction.
                if (kind == 2) {
                    animation = GameScreen.getRowBCell(kind, 1);
                }
                playAnimation(animation, -1);
                break;
            case 3:
                playAnimation(GameScreen.getRowBCell(kind, 3), 1);
                break;
            case 4:
                playAnimation(GameScreen.getRowBCell(kind, 3) + 1, 1);
                break;
            case 5:
                // A phase 5 landing shot tries its hit before the impact animation starts.
                tryAttack();
                playAnimation(GameScreen.getRowBCell(kind, 3), 1);
        }
    }

    /**
     * Returns true when a direct hit lands and stops the shot. The heading maps to a mask: example
     * 90 gives 4112 and 180 gives 1028, while exactly 45, 135, 225 or 315 falls through to 2304.
     */
    private boolean tryAttack() {
        if (!canAct())
            return false;

        // Actors created with autoPlay set, as fireShot does, never deal damage.
        if (autoPlay) {
            return false;
        }

        int heading = params[12];
        int direction;
        if (heading > 45 && heading < 135) {
            direction = 4112;
        } else if (heading > 135 && heading < 225) {
            direction = 1028;
        } else if (heading > 225 && heading < 315) {
            direction = 8256;
        } else {
            direction = 2304;
        }

        // params[1] of 1 marks a shot from an enemy, which tests only the active player; any other
        // value tests the recorded enemies.
        if (params[1] == 1) {
            if (GameScreen.activePlayer.isAttackable()) {
                // Kinds 1 and 3 hit the player only within canReach and when canMoveInDirection
                // allows the heading; the shot is then moved onto the target, set to phase 3 and
                // deals params[14].
                if ((params[0] == 1 || 3 == params[0]) && canReach(GameScreen.activePlayer)) {
                    if (!PlayerCharacter.canMoveInDirection(GameScreen.activePlayer.state, GameScreen.activePlayer.coverDirection,
                            this.params[12])) {
                        return false;
                    }

                    snapToGrid(GameScreen.activePlayer, direction);
                    setShotPhase((byte) 3);
                    GameScreen.activePlayer.takeHit(this.params[14]);
                    return true;
                }

                // Kind 2 damages the player when the player's position lies in the isInRange
                // square.
                if (this.params[0] == 2) {
                    if (isInRange(GameScreen.activePlayer)) {
                        GameScreen.activePlayer.takeHit(this.params[14]);
                        return true;
                    }
                }
            }
        } else {
            for (int index = 0; index < enemies.length; index++) {
                Enemy enemy;
                if (enemies[index] != null && (enemy = (Enemy) enemies[index]).isMovable()) {
                    // On this side only kind 1 hits directly, and the first enemy hit ends the
                    // search. Kind 2 damages every movable enemy in range but still returns false.
                    if (this.params[0] == 1 && canReach(enemy)) {
                        if (!PlayerCharacter.canMoveInDirection(enemy.state, 0, this.params[12])) {
                            return false;
                        }

                        snapToGrid(enemies[index], direction);
                        this.setShotPhase((byte) 3);
                        enemy.receiveHit(direction, this.params[14]);
                        return true;
                    }

                    if (this.params[0] == 2 && this.isInRange(enemy)) {
                        enemy.receiveHit(direction, this.params[14]);
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when the tile under the actor's pixel position has tile flag 64; shots stop there.
     */
    boolean isBlocked() {
        if (GameScreen.hasTileFlag(GameScreen.toTile(GameCanvas.fromFixed(posX)), GameScreen.toTile(GameCanvas.fromFixed(posY)), 64)) {
            return true;
        }

        return false;
    }

    /**
     * Only types 14, 10 and 12 move the shot. Targets 60 pixels or more across on that axis shift
     * it by 7 fixed units, under a pixel; narrower ones put it on the target centre. Example
     * target at 100 px with box x -10 and width 20 gives centre 100.
     */
    private void snapToGrid(Actor target, int direction) {
        if (target.type == 14 || target.type == 10 || target.type == 12) {
            int[] box = target.computeFrameBox(1);
            int centerX = GameCanvas.fromFixed(target.posX) + box[0] + (box[2] >> 1);
            int centerY = GameCanvas.fromFixed(target.posY) + box[1] + (box[3] >> 1);
            if (direction == 4112) {
                if (box[2] >= 60) {
                    posX -= 7;
                } else {
                    posX = centerX << 8;
                }
            } else if (direction == 8256) {
                if (box[2] >= 60) {
                    posX += 7;
                } else {
                    posX = centerX << 8;
                }
            } else if (direction == 1028) {
                if (box[3] >= 60) {
                    posY -= 7;
                } else {
                    posY = centerY << 8;
                }
            } else if (direction == 2304) {
                if (box[3] >= 60) {
                    posY += 7;
                } else {
                    posY = centerY << 8;
                }
            }
        }
    }

    /**
     * Moves by 1/steps of the per-tick displacement and returns true once the flight stops on this
     * step.
     */
    private boolean moveStep(int steps) {
        boolean stopped = false;
        posX += params[10] / steps;
        posY += params[11] / steps;

        // Kind 2 shots arc: the vertical speed in params[8] drops by 256 each step and height
        // follows it, landing at height 0 or on a blocked tile as phase 5.
        if (params[0] == 2) {
            params[8] -= 256;
            height += params[8];
            if (height <= 0 || isBlocked()) {
                height = 0;
                stopped = true;
                setShotPhase((byte) 5);

            }

        } else if (tryAttack()) {
            stopped = true;
        } else if (isBlocked()) {
            stopped = true;
            setShotPhase((byte) 4);
        } else if (!isNearScreen()) {
            stopped = true;
            removeShot();
        }
        return stopped;
    }

    private void updateShot() {
        // params[3] counts ticks spent in the current action. removeShot resets it.
        params[3]++;

        // Phase 1 waits for the launch animation, phase 2 flies, and phases 3 to 5 remove the shot
        // once their animation has finished.
        switch (params[2]) {
            case 1:
                if (this.animator.isFinished()) {
                    this.setShotPhase((byte) 2);
                    // The first flight step is taken in the same tick the launch ends, so the shot
                    // does not pause for one tick.
                    this.moveStep(1);
                    return;
                }
                break;
            case 2:
                switch (this.params[0]) {
                    case 1:
                    case 3: {
                        boolean partial = false;
                        // Speeds are fixed point and 4096 is 16 pixels, so steps is the speed in
                        // 16-pixel units rounded up; example params[9] 5000 gives 2 half steps,
                        // and 2560 gives one.
                        if (this.params[9] % 4096 != 0) {
                            partial = true;
                        }

                        // split fast movement into sub-steps so hits are not skipped
                        int steps = this.params[9] / 4096 + (partial ? 1 : 0);

                        for (int step = 0; step < steps; step++) {
                            boolean stopped = this.moveStep(steps);
                            if (stopped) {
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                        this.moveStep(1);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 4:
                if (this.animator.isFinished()) {
                    this.removeShot();
                    return;
                }
                break;
            case 5:
                if (this.animator.isFinished()) {
                    this.removeShot();
                }
                break;
        }
    }

    /**
     * Resets the tick counter, hides the shot with flag 4 and then unlinks it, leaving layerIndex
     * -1.
     */
    private void removeShot() {
        params[3] = 0;
        dropTarget();
        unlink();
    }

    /**
     * Replaces the whole slot for the kind's slot with fresh values from row C, so an earlier
     * timer or count in it is lost.
     */
    protected static void loadWeaponSlot(Actor actor, int kind) {
        int[] row = GameScreen.getRowC(kind);
        if (actor.weaponSlots == null) {
            actor.weaponSlots = new int[3][];
        }

        int slot = slotForKind(kind);
        // The slot keeps row C entry 0, then entries 6 to 10 at indices 1 to 5. Index 4 is the
        // cooldown timer that updateWeaponTimers advances.
        actor.weaponSlots[slot] = new int[6];
        actor.weaponSlots[slot][0] = row[0];
        actor.weaponSlots[slot][1] = row[6];
        actor.weaponSlots[slot][2] = row[7];
        actor.weaponSlots[slot][3] = row[8];
        actor.weaponSlots[slot][4] = row[9];
        actor.weaponSlots[slot][5] = row[10];
    }

    /**
     * This holds only for kinds 1-5 and 11 (slot 0), 7-9 (slot 1) and 10 (slot 2). Any other kind
     * returns -1, which loadWeaponSlot cannot index.
     */
    public static int slotForKind(int kind) {
        int slot = -1;
        if (kind >= 1 && kind <= 5) {
            slot = 0;
        } else if (kind >= 10 && kind <= 10) {
            slot = 2;
        } else if (kind >= 7 && kind <= 9) {
            slot = 1;
        } else if (11 == kind) {
            slot = 0;
        }
        return slot;
    }

    /**
     * An entry 2 of -1 is left unchanged. Otherwise amount is added; an empty entry 3 is refilled
     * from row C cell 8, taking one from entry 2, and entry 2 is capped at row C cell 3. Example 5
     * plus 10 with cell 8 of 6 and cell 3 of 12 gives entry 3 6 and entry 2 12.
     */
    protected static void addAmmo(Actor actor, int slot, int amount) {
        int kind = actor.weaponSlots[slot][0];
        if (actor.weaponSlots[slot][2] == -1) {
            return;
        }

        actor.weaponSlots[slot][2] += amount;
        if (actor.weaponSlots[slot][3] == 0) {
            actor.weaponSlots[slot][3] = GameScreen.getRowCCell(kind, 8);
            actor.weaponSlots[slot][2]--;
        }

        if (actor.weaponSlots[slot][2] > GameScreen.getRowCCell(kind, 3)) {
            actor.weaponSlots[slot][2] = GameScreen.getRowCCell(kind, 3);
        }
    }

    /**
     * Timers advance only while below their cooldown, so a ready weapon's timer stays where it
     * stopped. Slot 0 must exist for any timer, including slot 1's, to advance.
     */
    protected static void updateWeaponTimers(Actor actor) {
        if (actor.weaponSlots == null) {
            return;
        }
        if (actor.weaponSlots[0] == null) {
            return;
        }
        if (!isWeaponReady(actor, 0)) {
            actor.weaponSlots[0][4] += GameScreen.frameDelta;
        }
        // the grenade slot's timer, restarted by each throw, runs as well
        if (actor.weaponSlots[1] != null && !isWeaponReady(actor, 1)) {
            actor.weaponSlots[1][4] += GameScreen.frameDelta;
        }
        if (actor.type == 10 && !actor.isReloaded()) {
            ((PlayerCharacter) actor).reloadTimer += GameScreen.frameDelta;
        }
    }

    /**
     * Ready once entry 4 has reached row C cell 9 for the slot's kind; buildShotData sets entry 4
     * back to 0 on each shot.
     */
    protected static boolean isWeaponReady(Actor actor, int slot) {
        int kind = actor.weaponSlots[slot][0];
        if (actor.weaponSlots[slot][4] >= GameScreen.getRowCCell(kind, 9)) {
            return true;
        }
        return false;
    }

    /**
     * The base version always reports reloaded, so for it only the timer and the counts gate
     * shooting.
     */
    public boolean isReloaded() {
        return true;
    }

    /**
     * Example with gameConstants[0] 30: facing 90 accepts 60 to 120, and facing 0 accepts 0 to 30
     * and also 330 and above.
     */
    protected static boolean isFacingOk(int mode, int facing, int dir) {
        // Mode 2 accepts any angle. Other modes need the angle within gameConstants[0] of the facing.
        // The wrap past 360 is handled only for a facing of 0.
        if (mode == 2) {
            return true;
        }

        if (facing == 0 && dir >= 360 - GameScreen.gameConstants[0]) {
            return true;
        }

        if (dir < facing - GameScreen.gameConstants[0] || dir > GameScreen.gameConstants[0] + facing) {
            return false;
        }

        return true;
    }

    private static void setFacingMask(Actor actor, int dir) {
        // Angles map to facing masks by quarter, centred on 0, 90, 180 and 270 degrees. The masks
        // appear in that order in animFor and the offset columns.
        if (dir < 45 || dir >= 315) {
            actor.facingMask = 1028;
            return;
        } else if (dir >= 45 && dir < 135) {
            actor.facingMask = 8256;
            return;
        } else if (dir >= 135 && dir < 225) {
            actor.facingMask = 2304;
            return;
        } else if (dir >= 225 && dir < 315) {
            actor.facingMask = 4112;
            return;
        }
    }

    /**
     * The angle comes from GameScreen.computeAngle on the two fixed-point positions and is rounded
     * to a quarter by setFacingMask.
     */
    public static void faceTowards(Actor actor, Actor other) {
        int angle = GameScreen.computeAngle(actor.posX, actor.posY, other.posX, other.posY);
        setFacingMask(actor, angle);
    }

    protected static int[] buildShotData(Actor actor, boolean fromAnimation) {
        boolean ready = false;
        // A shot is ready only when the slot is loaded, its timer has reached the row C cell 9
        // cooldown, isReloaded allows it, and entry 2 or 3 is nonzero. Firing restarts the timer.
        if (actor.weaponSlot >= 0 && actor.weaponSlot <= actor.weaponSlots.length - 1) {
            if (actor.weaponSlots[actor.weaponSlot] == null) {
                ready = false;
            } else if (!isWeaponReady(actor, actor.weaponSlot)) {
                ready = false;
            } else if (!actor.isReloaded()) {
                ready = false;
            } else if (actor.weaponSlots[actor.weaponSlot][2] == 0 && actor.weaponSlots[actor.weaponSlot][3] == 0) {
                ready = false;
            } else {
                ready = true;
            }
        } else {
            ready = false;
        }

        if (!ready) {
            return null;
        }

        int[] data = new int[9];
        // The timer restarts only here, after every readiness test has passed, so a refused shot
        // keeps its cooldown progress.
        actor.weaponSlots[actor.weaponSlot][4] = 0;
        int directionMask = 1028;
        int angle = 0;
        // From animation, the animation index modulo 4 picks the quarter; example animation 6
        // gives 180 and mask 2304. Otherwise the facing mask decides, and no match keeps 0 and
        // 1028.
        if (fromAnimation) {
            angle = actor.animator.getAnimation() % 4 * 90;
            if (angle == 0) {
                directionMask = 1028;
            } else if (angle == 90) {
                directionMask = 8256;
            } else if (angle == 180) {
                directionMask = 2304;
            } else if (angle == 270) {
                directionMask = 4112;
            }
        } else if ((actor.facingMask & 2304) != 0) {
            angle = 180;
            directionMask = 2304;
        } else if ((actor.facingMask & 4112) != 0) {
            angle = 270;
            directionMask = 4112;
        } else if ((actor.facingMask & 8256) != 0) {
            angle = 90;
            directionMask = 8256;
        }

        // A targetAngle of -1 and targets of 0 stay unless aiming finds a target or the slot mode
        // is 2; shots from animation start at the actor's own position.
        int targetAngle = -1;
        int targetX = 0;
        int targetY = 0;
        int startX = actor.posX;
        int startY = actor.posY;
        if (!fromAnimation) {
            Actor target = null;
            if (actor.type == 10) {
                // aim at the nearest enemy inside the firing arc
                for (int index = 0; index < visibleCount; index++) {
                    if (visibleBuffer[index].type == 12) {
                        Enemy enemy = (Enemy) visibleBuffer[index];
                        if (enemy.isMovable()) {
                            int enemyAngle = GameScreen.computeAngle(actor.posX, actor.posY, enemy.posX, enemy.posY);
                            if (isFacingOk(actor.weaponSlots[actor.weaponSlot][1], angle, enemyAngle)) {
                                if (target == null) {
                                    target = enemy;
                                    targetAngle = enemyAngle;
                                } else if (GameScreen.squaredDistanceBetween(enemy, actor) < GameScreen
                                        .squaredDistanceBetween(target, actor)) {
                                    target = enemy;
                                    targetAngle = enemyAngle;
                                }
                            }
                        }
                    }
                }
            } else if (actor.type == 12) {
                // An enemy aims at the player only when the player's angle lies inside its firing
                // arc; the angle is computed either way but used only with a target.
                targetAngle = GameScreen.computeAngle(actor.posX, actor.posY,
                        GameScreen.activePlayer.posX, GameScreen.activePlayer.posY);
                if (isFacingOk(actor.weaponSlots[actor.weaponSlot][1], angle, targetAngle)) {
                    target = GameScreen.activePlayer;
                }
            }

            if (target != null) {
                // The shot heading follows the target, but directionMask keeps the facing, so the
                // start offset still comes from the facing column.
                angle = targetAngle;
            }

            int[] offset;
            int slot = actor.weaponSlot;
            // Rows are chosen by slot, by player or not, and by kind. Columns follow the facing
            // order 0, 90, 180, 270 degrees, the same order animFor uses.
            if (slot >= 0 && slot < 3) {
                int kind = actor.weaponSlots[actor.weaponSlot][0];
                boolean isPlayer = actor.type == 10;
                int row = 0;
                // Slot 0 uses row 0 for player kinds 1 and 2 and row 4 for other player kinds, row
                // 5 for kind 11 from others and row 2 otherwise; slot 1 uses row 1 for the player
                // and row 3 for others; slot 2 keeps row 0.
                if (slot == 0) {
                    if (isPlayer) {
                        if (kind >= 1 && kind <= 2) {
                            row = 0;
                        } else {
                            row = 4;
                        }
                    } else if (kind == 11) {
                        row = 5;
                    } else {
                        row = 2;
                    }
                } else if (slot == 1) {
                    if (isPlayer) {
                        row = 1;
                    } else {
                        row = 3;
                    }
                }

                int column = 0;
                if (directionMask == 1028) {
                    column = 0;
                } else if (directionMask == 8256) {
                    column = 1;
                } else if (directionMask == 2304) {
                    column = 2;
                } else if (directionMask == 4112) {
                    column = 3;
                }

                offset = offsetTable[row][column];
            } else {
                offset = null;
            }

            // offsetTable holds pixels, so each offset is shifted into fixed point before being
            // added to the start.
            int offsetX = offset[0];
            startX += offsetX << 8;
            int offsetY = offset[1];
            startY += offsetY << 8;
            // In mode 2 the target is the aimed actor or, without one, a point 100 pixels ahead,
            // since 25600 is 100 << 8; example angle 0 aims at startX and 100 pixels above the
            // actor.
            if (actor.weaponSlots[actor.weaponSlot][1] == 2) {
                if (target != null) {
                    targetX = target.posX;
                    targetY = target.posY;
                    setFacingMask(actor, angle);
                } else if (angle == 0) {
                    targetX = startX;
                    targetY = actor.posY - 25600;
                } else if (angle == 180) {
                    targetX = startX;
                    targetY = actor.posY + 25600;
                } else if (angle == 270) {
                    targetX = startX - 25600;
                    targetY = actor.posY;
                } else if (angle == 90) {
                    targetX = startX + 25600;
                    targetY = actor.posY;
                }
            }
        }

        boolean fromEnemy = false;
        if (actor.type == 12) {
            fromEnemy = true;
        }

        // The record is {mode, enemy side, targetX, targetY, startX, startY, start height of one
        // pixel, angle, slot kind}; createShot reads the mode as the shot kind, so mode 2 means a
        // lobbed kind 2 shot.
        data[0] = actor.weaponSlots[actor.weaponSlot][1];
        data[1] = fromEnemy ? 1 : 0;
        data[2] = targetX;
        data[3] = targetY;
        data[4] = startX;
        data[5] = startY;
        data[6] = 256;
        data[7] = angle;
        data[8] = actor.weaponSlots[actor.weaponSlot][0];
        return data;
    }

    /**
     * Always aims from the animation index, so no target is searched and the shot starts at the
     * actor; slot entry 5 is passed as bonus damage.
     */
    public static void fireShot(Actor actor, boolean flag) {
        int[] data = buildShotData(actor, true);
        if (data == null) {
            return;
        }
        createShot(data, actor.weaponSlots[actor.weaponSlot][5], true);
    }

    /**
     * Ids of zero or below play nothing; others are looked up with findEntryIndex and played.
     */
    protected static void playEntry(int id) {
        if (id > 0) {
            int entry = GameScreen.findEntryIndex(id);
            GameScreen.playEvent(entry);
        }
    }

    public static Actor createAt(int type, int[] values) {
        return create(type, 0, values);
    }

    /**
     * setup runs before insertIntoLayer because the insertion point depends on the depth key from
     * the position just set.
     */
    public static Actor create(int type, int layer, int[] values) {
        Actor actor = new Actor();
        actor.setup(type, values);
        insertIntoLayer(actor, layer);
        return actor;
    }

    public final void setWeaponSlot(int index) {
        weaponSlot = index;
    }

    /**
     * Builds a type 90 actor in layer 0 from the record made by buildShotData, with 15 params.
     * Kinds 1 and 3 fly straight at row B speed; kind 2 arcs toward the target.
     */
    public static Actor createShot(int[] data, int bonusDamage, boolean autoPlay) {
        int kind = data[0];
        int fromEnemy = data[1];
        int targetX = data[2];
        int targetY = data[3];
        int startX = data[4];
        int startY = data[5];
        int startHeight = data[6];
        int angle = data[7];
        int slotKind = data[8];
        int[] values = new int[3];
        values[0] = startX;
        values[1] = startY;
        values[2] = startHeight;
        Actor actor = create(90, 0, values);
        actor.autoPlay = autoPlay;

        int[] actorParams = new int[15];
        actorParams[4] = startX;
        actorParams[5] = startY;
        actorParams[0] = kind;
        actorParams[1] = fromEnemy;
        actorParams[2] = 2;
        actorParams[3] = 0;
        actorParams[6] = targetX;
        actorParams[7] = targetY;
        actorParams[12] = angle;
        int heading = 0;
        actor.setSprite(GameScreen.spriteSet[GameScreen.getRowBCell(kind, 0)]);
        actor.playAnimation(GameScreen.getRowBCell(kind, 1), -1);

        switch (kind) {
            case 1:
            case 3:
                actorParams[9] = GameScreen.getRowBCell(kind, 5) << 8;
                actorParams[13] = GameScreen.getRowBCell(kind, 6);
                actorParams[14] = GameScreen.getRowBCell(kind, 7) + bonusDamage;
                heading = actorParams[12];
                break;
            case 2:
                long squared = GameScreen.squaredDistance(startX, startY, targetX, targetY);
                int distance = GameCanvas.sqrt(squared);
                // The lift is distance times 7/100; example a 100-pixel throw, 25600, gives 1792.
                // steps is then 3584 / 256 = 14 plus 256 / 1792 = 0, so 14, and speed 25600 / 14 =
                // 1828 before the random cut.
                int lift = distance * 1792 / 25600;
                actorParams[8] = lift;
                // Since moveStep takes 256 off the vertical speed each step, 2 * lift / 256 steps
                // bring a throw starting at lift back to its start height, which spreads the
                // distance over about the arc's length.
                int steps = (actorParams[8] << 1) / 256 + startHeight / actorParams[8];
                if (steps < 1) {
                    steps = 1;
                }

                actorParams[9] = distance / steps;
                // Speeds above one pixel a step lose a random 85 to 213 fixed units, so throws
                // fall somewhat short of the target by varying amounts.
                if (actorParams[9] > 256) {
                    actorParams[9] -= GameCanvas.randomInt(85, 213);
                }

                actorParams[13] = GameScreen.getRowBCell(kind, 6);
                actorParams[14] = GameScreen.getRowBCell(kind, 7) + bonusDamage;
                heading = GameScreen.computeAngle(startX, startY, targetX, targetY);
        }

        // The sin/cos products give only the magnitudes. The signs are forced from the heading: x
        // is positive below 180 degrees, and y is positive between 90 and 270. So 0 degrees points
        // up the screen and 90 points right, the same as the targets built in buildShotData.
        actorParams[10] = actorParams[9] * GameCanvas.sin(heading * GameCanvas.fullCircle / 360);
        actorParams[11] = actorParams[9] * GameCanvas.cos(heading * GameCanvas.fullCircle / 360);
        if (heading < 180) {
            actorParams[10] = Math.abs(actorParams[10]);
        } else {
            actorParams[10] = -Math.abs(actorParams[10]);
        }

        if (heading > 90 && heading < 270) {
            actorParams[11] = Math.abs(actorParams[11]);
        } else {
            actorParams[11] = -Math.abs(actorParams[11]);
        }

        // Applies the same fromFixed conversion used elsewhere to drop the 8 fractional bits. It
        // leaves a per-tick displacement in position units.
        actorParams[10] = GameCanvas.fromFixed(actorParams[10]);
        actorParams[11] = GameCanvas.fromFixed(actorParams[11]);
        actor.setValues(actorParams, actorParams.length);
        // Activation sets flag 8, which the shot needs for canHit-style checks and to count as
        // active.
        actor.activate();
        switch (kind) {
            case 1:
            case 3:
                // scatter the shot sideways to its direction of travel
                if (slotKind >= 1 && slotKind <= 5) {
                    int facing = actor.params[12];
                    int jitterX = GameCanvas.randomInt(-1, 1) << 8;
                    int jitterY = GameCanvas.randomInt(-1, 1) << 8;
                    if (facing > 45) {
                        if (facing <= 135) {
                            actor.params[11] += jitterY;
                        } else if (facing > 225 && facing <= 315) {
                            actor.params[11] += jitterY;
                        } else {
                            actor.params[10] += jitterX;
                        }
                    } else {
                        actor.params[10] += jitterX;
                    }
                }

                // Straight shots start with the launch animation in phase 1; thrown shots skip
                // straight to the flight phase.
                actor.setShotPhase((byte) 1);
                break;
            case 2:
                actor.setShotPhase((byte) 2);
        }

        return actor;
    }

    /**
     * With params[13] of 0 or more the reach is a square of that many pixels around the shot;
     * otherwise the current sprite bounds are used.
     */
    private boolean canReach(Actor target) {
        int[] box;
        if (params[13] >= 0) {
            box = new int[4];
            box[0] = posX - (params[13] << 8);
            box[1] = posY - (params[13] << 8);
            box[2] = posX + (params[13] << 8);
            box[3] = posY + (params[13] << 8);

            for (int index = 0; index < box.length; index++) {
                box[index] = GameCanvas.fromFixed(box[index]);
            }

        } else {
            box = getScreenBounds();
        }

        // convert the absolute corners to an offset rectangle
        box[0] -= GameCanvas.fromFixed(posX);
        box[1] -= GameCanvas.fromFixed(posY);
        box[2] -= box[0] + GameCanvas.fromFixed(posX);
        box[3] -= box[1] + GameCanvas.fromFixed(posY);
        return GameScreen.rectsIntersect(target.computeFrameBox(1), target, box, this);
    }

    /**
     * Always uses row B cell 6 of kind 2 as the half size; example 20 gives a 40-pixel square
     * centred on the shot's pixel position.
     */
    private boolean isInRange(Actor target) {
        int[] area = new int[4];
        area[0] = GameCanvas.fromFixed(posX) - GameScreen.getRowBCell(2, 6);
        area[1] = GameCanvas.fromFixed(posY) - GameScreen.getRowBCell(2, 6);
        area[2] = GameScreen.getRowBCell(2, 6) << 1;
        area[3] = GameScreen.getRowBCell(2, 6) << 1;
        return GameScreen.pointInRect(GameCanvas.fromFixed(target.posX), GameCanvas.fromFixed(target.posY), area);
    }

    /**
     * Only actors with params[0] of -1, as createUnit builds, can be hit, and only while active.
     * The test box is a middle band: example a 40-pixel high sprite with top 100 gives top 115 and
     * height 10.
     */
    public final boolean canHit(PlayerCharacter player) {
        if (player == null) {
            return false;
        } else if (isInactive()) {
            return false;
        } else if (params[0] != -1) {
            return false;
        } else {
            int[] box = this.getScreenBounds();
            box[2] -= box[0];
            box[3] -= box[1];
            box[1] += box[3] * 3 / 8;
            box[3] /= 4;
            return GameScreen.rectsIntersect(box, null, player.spriteBox, player);
        }
    }

    /**
     * Returns null when row A has no entry for the type. The unit is a type 16 actor at the pixel
     * position with id 0, flag 512 and params[6] holding the unit type; params[0] of -1 and
     * params[7] of 0 make render draw it normally.
     */
    private static Actor createUnit(int type, int x, int y) {
        int[] config = GameScreen.getRowA(type);
        if (config == null) {
            return null;
        } else {
            int[] position = new int[3];
            position[0] = x << 8;
            position[1] = y << 8;
            position[2] = 0;
            Actor actor = create(16, 0, position);
            actor.id = 0;
            actor.setSprite(GameScreen.spriteSet[config[0]]);
            actor.playAnimation(config[1], -1);
            int[] actorParams = new int[9];
            actorParams[0] = -1;
            actorParams[1] = 0;
            actorParams[2] = -1;
            actorParams[3] = 0;
            actorParams[4] = 0;
            actorParams[5] = 0;
            actorParams[6] = type;
            actorParams[7] = 0;
            actor.setValues(actorParams, actorParams.length);
            actor.setFlag(512, true);
            actor.activate();
            return actor;
        }
    }

    /**
     * The event and the entry run first, then the activate, deactivate and drop ids are each
     * looked up in layer 0; ids of zero or below are skipped by findById0.
     */
    static void applyGroupActions(int eventId, int entryId, int activateId, int deactivateId, int dropId) {
        int index = GameScreen.findEvent(eventId);
        GameScreen.executeEvent(index);
        index = GameScreen.findEntryIndex(entryId);
        GameScreen.playEvent(index);
        Actor toActivate;
        if ((toActivate = findById0(activateId)) != null) {
            toActivate.activate();
        }

        Actor toDeactivate;
        if ((toDeactivate = findById0(deactivateId)) != null) {
            toDeactivate.deactivate();
        }

        Actor toDrop;
        if ((toDrop = findById0(dropId)) != null) {
            toDrop.dropTarget();
        }
    }

    private void setState(int state) {
        int animation;
        switch (state) {
            case 0:
                paletteIndex = 0;
                // State 0 loops the overlay named by params[11] and params[12]; an existing
                // overlay is only changed where it differs, so a running animation is not
                // restarted.
                int spriteIndex = params[11];
                animation = params[12];
                if (spriteIndex >= 0) {
                    if (overlayAnimator == null) {
                        setSecondarySprite(GameScreen.spriteSet[spriteIndex]);
                        overlayAnimator.setAnimation(animation, -1);
                    } else {
                        if (overlayAnimator.sprite != GameScreen.spriteSet[spriteIndex]) {
                            setSecondarySprite(GameScreen.spriteSet[spriteIndex]);
                        }

                        if (overlayAnimator.getAnimation() != animation) {
                            overlayAnimator.setAnimation(animation, -1);
                        }
                    }
                }
                break;
            case 1:
                // State 1 records the frame for update's 120-frame cooldown and switches to
                // palette 1.
                lastTick = GameCanvas.frameCount;
                paletteIndex = 1;
                break;
            case 2:
                paletteIndex = 0;
                // State 2 shows the overlay from params[13] and params[14] unless the state is
                // already 2, and moves on to state 3 when health is 0 or below.
                if (params[3] != 2) {
                    int hitSprite = params[13];
                    animation = params[14];
                    if (hitSprite < 0) {
                        break;
                    }

                    if (overlayAnimator == null) {
                        setSecondarySprite(GameScreen.spriteSet[hitSprite]);
                        overlayAnimator.setAnimation(animation, -1);
                    } else {
                        if (overlayAnimator.sprite != GameScreen.spriteSet[hitSprite]) {
                            setSecondarySprite(GameScreen.spriteSet[hitSprite]);
                        }

                        if (overlayAnimator.getAnimation() != animation) {
                            overlayAnimator.setAnimation(animation, -1);
                        }
                    }
                }

                if (health <= 0) {
                    health = 0;
                    setState(3);
                }
                break;
            case 3:
                // The main animation params[10] plays once, setTileFlags clears flag 128 for layer
                // 1, and the overlay is rebuilt from scratch so its one-shot animation starts from
                // the first frame.
                playAnimation(params[10], 1);
                GameScreen.setTileFlags(this, 1, 128, false);
                int deathSprite = params[15];
                animation = params[16];
                if (deathSprite >= 0) {
                    overlayAnimator = null;
                    setSecondarySprite(GameScreen.spriteSet[deathSprite]);
                    overlayAnimator.setAnimation(animation, 1);
                }
                break;
            case 4:
                int finalSprite = params[15];
                // State 4 loops the animation after the one state 3 played on the same overlay
                // sprite.
                animation = params[16] + 1;
                if (finalSprite >= 0) {
                    overlayAnimator = null;
                    setSecondarySprite(GameScreen.spriteSet[finalSprite]);
                    overlayAnimator.setAnimation(animation, -1);
                }
        }

        // update's type 14 logic reads the state from params[3], so it is written after that
        // state's sprites are set up.
        params[3] = state;
    }

    /**
     * Negative health ignores damage. Otherwise health drops by amount; example 10 with amount 4
     * gives 6 and state 1, while amount 12 clamps to 0 and goes to state 3.
     */
    final void takeDamage(int amount) {
        if (health < 0) {
            return;
        }
        health -= amount;
        if (health <= 0) {
            health = 0;
            setState(3);
        } else {
            setState(1);
        }
    }

    /**
     * Selectable means not dropped, active and with health above 0.
     */
    final boolean isSelectable() {
        if (!hasFlag(4) && hasFlag(8) && health > 0) {
            return true;
        }

        return false;
    }

    final void tickTimedLabel() {
        if (!hasTimedLabel()) {
            return;
        }

        // The remaining time counts down by frameDelta each update, the same rate as movement.
        timedLabel[1] -= GameScreen.frameDelta;
        // An expired visible label turns into a silent label (index -1) lasting 10000. Until that
        // runs out too, chooseLabel does nothing. This spaces out the labels.
        if (timedLabel[1] <= 0) {
            if (timedLabel[0] < 0) {
                timedLabel = null;
                return;
            } else {
                setTimedLabel(-1, 10000, 0, 0);
            }
        }
    }

    /**
     * Reads spriteSet entry 11, so GameScreen must have loaded its sprites first.
     */
    static void initBubbleSprite() {
        bubbleSprite = GameScreen.spriteSet[11];
    }

    static void releaseBubbleSprite() {
        bubbleSprite = null;
    }

    final void setTimedLabel(int index, int expireTime, int value, int extra) {
        timedLabel = new int[4];
        timedLabel[0] = index;
        // A negative expiry becomes Integer.MAX_VALUE, so the label practically never expires.
        timedLabel[1] = expireTime < 0 ? Integer.MAX_VALUE : expireTime;
        timedLabel[2] = value;
        timedLabel[3] = extra;
    }

    final void clearTimedLabel() {
        timedLabel = null;
    }

    final boolean hasTimedLabel() {
        if (timedLabel != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs only when no label is pending. When randomInt(0, 100) gives below 10, a random entry of
     * choices becomes the text index; choices must not be empty.
     */
    final void chooseLabel(int[] choices, int slot) {
        if (hasTimedLabel()) {
            return;
        }
        int choice = -1;
        // Even when no choice is made, a -1 label of 3000 is set. That blocks another pick until
        // it expires.
        if (GameCanvas.randomInt(0, 100) < 10) {
            choice = choices[GameCanvas.randomInt(0, choices.length)];
        }
        setTimedLabel(choice, 3000, 0, 0);
    }

    /**
     * The text is wrapped at 152 pixels; the box is the text size plus 10, at least 30 by 20,
     * centred on screenX and placed 5 pixels above the sprite's top. Example text 50 wide gives a
     * box 60 wide starting 30 left of screenX.
     */
    final void drawLabel(String text, int offsetX, int offsetY) {
        FloatText font;
        short[] wrapped = (font = GameScreen.spriteSet[5]).wrapText(text, 152);
        font.measureText(text, wrapped);
        int boxWidth = Math.max(FloatText.textWidth + 10, 30);
        int boxHeight = Math.max(FloatText.textHeight + 10, 20);
        // Needs a playing animation, since getScreenBounds returns null without one and the sprite
        // height comes from it.
        int[] box = this.getScreenBounds();
        int left = this.screenX - boxWidth / 2 + offsetX;
        int top = this.screenY - (box[3] - box[1]) - boxHeight - 5 + offsetY;

        // white bubble body
        GameCanvas.graphics.setColor(16777215);
        // The centre and the four 4-pixel edges are filled separately, leaving the 4 by 4 corners
        // empty for the corner frames.
        GameCanvas.fillRect(GameCanvas.graphics, left + 4, top + 4, boxWidth - 8, boxHeight - 8);
        GameCanvas.fillRect(GameCanvas.graphics, left + 4, top, boxWidth - 8, 4);
        GameCanvas.fillRect(GameCanvas.graphics, left, top + 4, 4, boxHeight - 8);
        GameCanvas.fillRect(GameCanvas.graphics, left + boxWidth - 4, top + 4, 4, boxHeight - 8);
        GameCanvas.fillRect(GameCanvas.graphics, left + 4, top + boxHeight - 4, boxWidth - 8, 4);

        // black outline
        GameCanvas.graphics.setColor(0);
        // The outline covers only the outer 2 pixels of each edge, leaving the corners to the
        // sprite as well.
        GameCanvas.fillRect(GameCanvas.graphics, left + 4, top, boxWidth - 8, 2);
        GameCanvas.fillRect(GameCanvas.graphics, left, top + 4, 2, boxHeight - 8);
        GameCanvas.fillRect(GameCanvas.graphics, left + boxWidth - 2, top + 4, 2, boxHeight - 8);
        GameCanvas.fillRect(GameCanvas.graphics, left + 4, top + boxHeight - 2, boxWidth - 8, 2);

        // corners and pointer
        bubbleSprite.setPalette(0);
        // Corners and the pointer come from bubbleSprite, so initBubbleSprite must run before any
        // label is drawn.
        bubbleSprite.drawFrame(GameCanvas.graphics, 1, left, top, 0, 0, 0);
        bubbleSprite.drawFrame(GameCanvas.graphics, 2, left + boxWidth, top, 0, 0, 0);
        bubbleSprite.drawFrame(GameCanvas.graphics, 4, left, top + boxHeight, 0, 0, 0);
        bubbleSprite.drawFrame(GameCanvas.graphics, 3, left + boxWidth, top + boxHeight, 0, 0, 0);
        // Frame 0 is the pointer, drawn under the bottom edge 18 pixels from the right.
        bubbleSprite.drawFrame(GameCanvas.graphics, 0, left + boxWidth - 18, top + boxHeight, 1, 0, 0);

        font.setPalette(2);
        // Palette 2 of the text sprite is used for the text, centred in the box.
        font.drawLines(GameCanvas.graphics, text, wrapped, left + boxWidth / 2, top + boxHeight / 2, 0, -1, 3, -1);
    }

    /**
     * Flags 4 and 64 skip drawing. Otherwise screenX and screenY are refreshed, then each type
     * draws its own way, and any overlay is drawn last at the same place.
     */
    public void render() {
        if (hasFlag(4)) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        computeScreenPos();
        switch (type) {
            case 5:
                animator.sprite.setPalette(paletteIndex);
                animator.setPosition(screenX, screenY);
                animator.draw();
                break;
            case 11:
                if (!hasFlag(4) && !hasFlag(64) && animator != null) {
                    animator.sprite.setPalette(paletteIndex);
                    animator.setPosition(screenX, screenY);
                    // A nonzero params[1] on type 11, or params[7] on type 16, draws the flashing
                    // highlight in place of the plain frame.
                    if (params[1] != 0) {
                        drawHighlight();
                        break;
                    }
                    animator.draw();
                }
                break;
            case 14:
                // Flag 512 draws without checking animator, so those actors need a sprite; the
                // other branch checks first.
                if (hasFlag(512)) {
                    animator.sprite.setPalette(paletteIndex);
                    animator.setPosition(screenX, screenY);
                    animator.draw();
                    break;
                }
                if (animator != null && animator.sprite != null) {
                    animator.sprite.setPalette(paletteIndex);
                    animator.setPosition(screenX, screenY);
                    animator.draw();
                }
                break;
            case 16:
                if (!hasFlag(4) && !isInactive() && params[0] == -1) {
                    animator.setPosition(screenX, screenY);
                    if (params[7] != 0) {
                        drawHighlight();
                        break;
                    }
                    animator.draw();
                }
                break;
            case 18:
                if (!isInactive() && animator != null) {
                    animator.sprite.setPalette(paletteIndex);
                    animator.setPosition(screenX, screenY);
                    animator.draw();
                }
                break;
            case 31:
                if (animator != null) {
                    animator.sprite.setPalette(paletteIndex);
                    animator.setPosition(screenX, screenY);
                    animator.draw();
                }
                break;
            case 61:
                if (!isInactive() && animator != null) {
                    animator.sprite.setPalette(paletteIndex);
                    animator.setPosition(screenX, screenY);
                    animator.draw();
                }
                break;
            case 90:
                if (!hasFlag(4) && overlayAnimator == null) {
                    // projectiles are drawn lifted by their height
                    animator.setPosition(screenX, screenY - GameCanvas.fromFixed(height));
                    // Thrown shots draw only the shadow, whose size argument grows by 2 per pixel
                    // of height; example 10 pixels up gives 120.
                    if (params[0] == 2) {
                        GameScreen.drawShadow(this, 100 + (Math.abs(GameCanvas.fromFixed(height)) << 1), 0);
                        break;
                    }
                    // During flight the shot uses palette 1 on frame 0 and palette 0 otherwise, so
                    // it flickers as the frames change.
                    if (params[2] == 2) {
                        if (animator.getFrame() == 0) {
                            paletteIndex = 1;
                        } else {
                            paletteIndex = 0;
                        }
                    } else {
                        paletteIndex = 0;
                    }
                    animator.sprite.setPalette(paletteIndex);
                    animator.draw();
                }
                break;
            case 100:
                // Type 100 draws wherever its animator was last placed, without using screenX or
                // screenY.
                animator.sprite.setPalette(paletteIndex);
                animator.draw();
                break;
            default:
                break;
        }
        if (overlayAnimator != null) {
            overlayAnimator.setPosition(screenX, screenY);
            overlayAnimator.draw();
        }
    }

    /**
     * The frame is drawn once inside effect 8 and once more at alpha 63, and the alpha is reset to
     * -1 for later draws. The blend amount steps 0, 10 up to 90 as GameScreen.counter advances.
     */
    private void drawHighlight() {
        GameCanvas.beginEffect(8, false);
        int[] tint = new int[4];
        tint[1] = -128;
        tint[2] = 255;
        tint[3] = 0 | GameScreen.blendColor(16777215, 11184810, GameScreen.counter % 10 * 10);
        animator.draw();
        GameCanvas.endEffect(8, false);
        animator.setAlpha(63);
        animator.draw();
        animator.setAlpha(-1);
    }

    final void computeScreenPos() {
        // Screen position is the pixel position minus Panel layer 0's scroll, so every actor
        // shares one camera.
        screenX = GameCanvas.fromFixed(posX) - Panel.getScrollX(0);
        screenY = GameCanvas.fromFixed(posY) - Panel.getScrollY(0);
    }

    // height, then y, then x decide the drawing order
    private long getDepthKey() {
        // Each field gets 20 bits, so x and y stay separate below 1048576 pixels; example height
        // 0, y 100 and x 50 give (100 << 20) + 50, which sorts after any actor at y 99.
        return ((long) GameCanvas.fromFixed(height) << 40) + ((long) GameCanvas.fromFixed(posY) << 20) + (long) GameCanvas.fromFixed(posX);
    }
}
