/**
 * A menu item or controller of the overlay layer (layer 1), made by level script records 110 and
 * 111, plus the static menu that state 6 drives with updateMenu.
 *
 * Record 110 values: type 1 is a menu item the cursor stops on, any other type is only drawn
 * (type 3 plays its animation once). params[0] animation, params[1] label text id (-1 none),
 * params[2] event id run on fire (-1 none), params[3] timed entry id started on fire (-1 none),
 * params[4] result mode 101..104 handed to GameScreen.handleInputResult on fire (0 none),
 * params[5] index of the GameScreen.stageResults value drawn after the label (-1 none).
 * The initial state is the page the item belongs to: 0 every page, 101 the trial page, 102 the
 * stage-cleared page, 103 the main menu (the page applyResultScore selects through
 * resultScreenId); any other state hides it. Record 111 (type 11) keeps its values and is not
 * drawn.
 */
public class Input extends Actor {
    /** Result mode handed to GameScreen.handleInputResult: 101 continue, 102 retry, 103/104 menu. */
    static int mode;
    /** Milliseconds an up or down key is held before the cursor moves again. */
    static int repeatDelay;
    /** The page shown: 101 trial/purchase, 102 stage cleared, 103 the main menu. */
    static int resultScreenId;
    /** Event ids given by record 113 (kinds 0..3); -1 is none. */
    static int igmEvent = -1;
    static int gameOverEvent = -1;
    static int mainMenuCinematics = -1;
    static int debriefCinematics = -1;
    /** Set by GameScreen after it ran the pause or next-map event; the menu then opens anew. */
    static boolean eventHandled;
    /** Record 114: entries of the continue and retry choices, and the item the options code selects. */
    static int continueEntry = -1;
    static int retryEntry = -1;
    static int optionItem = -1;
    /** Id given by the last script command 80. */
    static int lastInput;
    /** The cursor has been placed on the current page. */
    static boolean menuActive;
    /** The items are drawn. */
    static boolean visible;
    /** The menu has been opened since the last reset. */
    static boolean menuVisible;
    /** Ten values of script command 89. */
    static int[] menuInfo;
    /** The MIDlet-Area property as a number. */
    static int area;

    /** Index of the selected item in layer 1, -1 for none. */
    private static int cursor = -1;
    private static int repeatTimer;

    /** Pixel position of a type-11 controller. */
    int scaleX;
    int scaleY;
    /** The page this item belongs to (see the class comment). */
    int page;

    /** Creates an Input at pos and links it into the given layer, as Actor.create does. */
    public static Input create(int type, int layer, int[] pos) {
        Input input = new Input();
        input.setup(type, pos);
        insertIntoLayer(input, layer);
        return input;
    }

    /** A newly loaded item makes updateMenu place the cursor anew. */
    static void register(Input input) {
        menuActive = false;
    }

    /**
     * The cast assumes the actor found under this id is an Input.
     */
    static Input findInput(int id) {
        return (Input) findById1(id);
    }

    /** Script commands 80 and 81: open the menu on the page of this item, with the cursor on it. */
    static void applyState(Input input, int dir) {
        if (input != null) {
            // Items of page 0 show on every page, so they leave the current page as it is.
            if (input.page != 0) {
                resultScreenId = input.page;
            }
            menuActive = true;
            visible = true;
            // If the id is not in layer 1, findItem gives -1 and setCursor searches from the last
            // item of the layer.
            setCursor(findItem(input.id), dir);
        }
    }

    /** Record 114: {id, continue entry, retry entry, option item id, ...}. */
    static void configure(int id, int[] values) {
        // values must hold at least four entries; values[0], the id, is not kept.
        continueEntry = values[1];
        retryEntry = values[2];
        optionItem = values[3];
    }

    /** The JAD property MIDlet-Area as a number, 0 when it is absent. */
    static int parseArea(String s) {
        // A missing property gives 0; a value that is not a number makes parseInt throw
        // NumberFormatException.
        if (s == null) {
            return 0;
        }
        return Integer.parseInt(s.trim());
    }

    static void setArea(int value) {
        area = value;
    }

    /** Closes the menu; the next updateMenu opens the current page again. */
    static void reset() {
        menuActive = false;
        visible = false;
        menuVisible = false;
        cursor = -1;
    }

    /** Forgets the ids the scripts gave, before the boot script loads. */
    static void clearAll() {
        reset();
        igmEvent = gameOverEvent = mainMenuCinematics = debriefCinematics = -1;
        continueEntry = retryEntry = optionItem = -1;
        menuInfo = null;
    }

    /** State 6: up/down move the cursor (repeating while held), fire runs the selected item. */
    static void updateMenu() {
        // Runs once after a reset, a newly loaded item or a handled event: the cursor goes to the
        // first menu item from index 0 forward.
        if (!menuActive || eventHandled) {
            eventHandled = false;
            menuActive = true;
            visible = true;
            menuVisible = true;
            setCursor(0, 1);
        }
        int key = GameCanvas.getKey();
        int dir = 0;
        // Keys 1 and 8 move up, 2 and 14 down; a fresh press moves at once and restarts the repeat
        // delay.
        if (key == 1 || key == 8 || key == 2 || key == 14) {
            repeatTimer = 0;
            dir = key == 1 || key == 8 ? -1 : 1;
        } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
            // While a key is held the frame times add up, e.g. with 50 ms frames and a repeat
            // delay of 104 ms the cursor moves again on the third held frame.
            repeatTimer += GameScreen.frameDelta;
            if (repeatTimer >= repeatDelay) {
                repeatTimer = 0;
                // Up wins when an up and a down key are both held.
                dir = GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8) ? -1 : 1;
            }
        }
        // The item is read before any move; fire is not checked in a frame where the cursor moves.
        Input item = itemAt(cursor);
        if (dir != 0) {
            setCursor(cursor + dir, dir);
        } else if ((key == 5 || key == 11 || key == 18) && item != null && item.isItem()) {
            GameScreen.executeEvent(GameScreen.findEvent(item.params[2]));
            GameScreen.playEvent(GameScreen.findEntryIndex(item.params[3]));
            // The event runs first, then the timed entry; a result mode is handed on only for
            // values above 100, so 0 means none.
            if (item.params[4] > 100) {
                // A result-page choice; the main menu page comes next.
                mode = item.params[4];
                resultScreenId = 103;
                GameScreen.handleInputResult();
            }
        }
    }

    /**
     * Puts the cursor on the item at index, or on the next menu item from there in direction dir
     * (wrapping at both ends of layer 1); -1 when the page has none.
     */
    static void setCursor(int index, int dir) {
        int count = 0;
        for (Actor actor = layerHeads[1]; actor != null; actor = actor.next) {
            count++;
        }
        // No menu item on the page leaves the cursor at -1; with an empty layer the loop never
        // runs, so the modulo never divides by zero.
        cursor = -1;
        for (int n = 0; n < count; n++, index += dir) {
            // Wraps both ways, e.g. with 5 actors -1 becomes 4 and 6 becomes 1.
            index = (index % count + count) % count;
            // Every actor in layer 1 is cast to Input here. With dir 0 only the start index is
            // checked.
            if (itemAt(index).isItem()) {
                cursor = index;
                return;
            }
        }
    }

    /** Index in layer 1 of the Input with this id, -1 if there is none. */
    static int findItem(int id) {
        // The first actor of layer 1 with the id wins.
        int index = 0;
        for (Actor actor = layerHeads[1]; actor != null; actor = actor.next, index++) {
            if (actor.id == id) {
                return index;
            }
        }
        return -1;
    }

    private static Input itemAt(int index) {
        Actor actor = layerHeads[1];
        // A negative index or one past the end gives null, so a cursor of -1 selects nothing.
        for (; actor != null && index > 0; index--) {
            actor = actor.next;
        }
        return index == 0 ? (Input) actor : null;
    }

    private boolean onPage() {
        return page == 0 || page == resultScreenId;
    }

    private boolean isItem() {
        // Only type 1 is a stop for the cursor; other types are only drawn.
        return type == 1 && onPage();
    }

    /** Script command 79 and records 110/111: the page of this item. */
    public void setState(int state) {
        page = state;
    }

    /** Stops a pending move before script command 29 snaps the item. */
    void clearState() {
        moveTarget = null;
    }

    /** Draws the sprite and the label at the pixel position; the selected item is highlighted. */
    public void render() {
        // A closed menu, type-11 controllers and items of other pages draw nothing.
        if (!visible || type == 11 || !onPage()) {
            return;
        }
        boolean selected = this == itemAt(cursor);
        // posX and posY are fixed point; the sprite and label are drawn in pixels.
        int x = GameCanvas.fromFixed(posX);
        int y = GameCanvas.fromFixed(posY);
        if (animator != null) {
            // Sprite palette 1 highlights the selected item, 0 is normal.
            animator.sprite.setPalette(selected ? 1 : 0);
            animator.setPosition(x, y);
            animator.draw();
        }
        if (params[1] >= 0) {
            String text = GameCanvas.getText(params[1]);
            if (params[5] >= 0) {
                // The stage result is appended to the label with no separator.
                text = text + GameScreen.stageResults[params[5]];
            }
            // Font palette 6 marks the selected label, 7 the others.
            GameScreen.spriteSet[5].setPalette(selected ? 6 : 7);
            GameScreen.spriteSet[5].drawString(GameCanvas.graphics, text, x, y, 3, true);
        }
    }
}
