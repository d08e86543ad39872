/*
 * Builds, runs and paints the game's screens from layout resources, with nodeType choosing among a
 * plain list menu, a slot dialog, the in-game scene with its overlays, a frame viewer and the
 * tiled world the scene shows. Each public entry point (updateByState, getResult, handleInput,
 * onTick, paint, getNextStep) only switches on nodeType and hands off to the private routines for
 * that kind. buildChildren reads a layout record, creates the child nodes and passes each to
 * acceptChild, which binds it to a role field by its anchorX; later code reaches those nodes only
 * through the fields. The scene (type 3) owns a type-5 world in parentNode: updateByState(0) must
 * run first because it creates that world, later steps advance the world's stepwise build until it
 * returns 100, and from then on the scene ticks, paints and sends actions to the world while
 * reading back findPet, petAi and focus. Closing runs getNextStep, which saves state where needed
 * and releases the children.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions, sizes and clip values in this class carry 12 fractional bits: a pixel count p is
 * stored as p << 12, so 4096 is one pixel, and values are shifted right by 12 before any Graphics
 * call.
 */
public final class ContainerNode extends Node
{
    /**
     * Chooses the routine every dispatcher runs: 2 is the slot dialog, 3 the scene that drives a
     * type-5 world through parentNode, 4 the frame viewer, 5 the tile world, and any other value
     * falls to the plain menu routines.
     */
    private int nodeType;
    /**
     * Children are ticked and painted in vector order, so after sortChildren the lowest level is
     * drawn first and ends up underneath.
     */
    public Vector children;
    /**
     * Set by addChild and cleared by sortChildren, so the list is only re-sorted after something
     * was added.
     */
    public boolean dirty;
    /** 剪裁区域 [left, top, right, bottom] */
    public int[] clipRect = new int[4];
    /**
     * Width and height of clipRect, kept in step with it by setClip; boundsCache and the
     * background fill use them instead of recomputing right minus left.
     */
    public int clipW;
    public int clipH;
    /**
     * Layout node with anchorX 99. In the scene it is switched between faceA and null by setPhase,
     * and handleMode only opens the shop menu while it is non-null.
     */
    public Node specialA;
    /**
     * Layout node with anchorX 98; the scene swaps it with faceB in setPhase.
     */
    public Node specialB;
    /** 位置与剪裁尺寸合成的边界缓存 [left, top, right, bottom] */
    public int[] boundsCache = new int[4];
    /** 是否绘制背景 */
    public boolean hasBackground;
    /**
     * Layout resource id read by buildChildren; -1 skips loading entirely. The value 31 marks the
     * menu whose choice goes to setLanguage, and several routines check for it.
     */
    public int stateId;
    /** 背景颜色 (RGB) */
    public int bgColor;
    /** 背景图片 */
    public Image bgImage;
    /** 选中高亮指示器 */
    public Node highlightNode;
    /** 可选择子节点列表 */
    public Vector selectable;
    /**
     * Current entry of selectable. Its anchorY is the command id that confirm keys pass to
     * handleSelection, and updateHighlight places highlightNode on its position.
     */
    public Node selected;
    /**
     * Offset added to the selected node's position when highlightNode is placed; acceptSpecial
     * sets both offsets to -8192, which is two pixels up and to the left.
     */
    public int offX = 0;
    public int offY = 0;
    /**
     * Two sprites bound on menu 31 by anchorX 200 and 201; updateHighlight sets their ids from the
     * selected entry.
     */
    private IconSprite menuA;
    private IconSprite menuB;
    /**
     * Only allocated when menuType is 2, holding the two toggle sprites with anchorX 2001 and
     * 2002; any other menuType leaves it null, so the toggle code must not run there.
     */
    private IconSprite[] buttons;
    /**
     * Slot-dialog node with anchorX 50, showing initData when present and otherwise the id in
     * defaultColor; layoutSlots puts it at the top.
     */
    public IconSprite mainSprite;
    /** 图标槽（最多 16 个） */
    public IconSprite[] slotSprites = new IconSprite[16];
    /** 活动槽数量 */
    public int slotCount;
    /**
     * Filled in call order by addSlot. A value above 0 keeps the layout sprite whose anchorX is
     * the index plus one; slotStates gives that sprite its anchorY, which becomes the command id
     * on selection.
     */
    public int[] slotValues = new int[16];
    public int[] slotStates = new int[16];
    /**
     * Passed to mainSprite.setInt when no initData was given; the constructor stores its third
     * argument here.
     */
    public int defaultColor;
    public byte[] initData;
    /** 最大子控件宽度 */
    public int maxWidth;
    /**
     * Selects behavior in the slot dialog: 2 gives settings toggles, 1 starts music and forwards
     * back keys, 2000 hides specialA and specialB and swallows keys with bits in 0xE0000.
     */
    public int menuType;
    /**
     * Scene node with anchorX 6002 whose status updateStatusBar sets to 0, 1 or 2 from the pet's
     * netBalance.
     */
    public Timer timer;
    /**
     * Scene node with anchorX 4202 whose value stepScale ramps during subState 5; that value is
     * the throw strength handed to moveEntity.
     */
    public Node pendingA;
    /**
     * Scene node with anchorX 6007 used as a countdown bar: its value is the remaining time as a
     * fraction of the full time, scaled so 4096 means full.
     */
    public Node sideB;
    /**
     * Gauge shown in subState 4; gaugeFill is the marker stepAngle slides across it, and the hit
     * test in handleMode compares the two.
     */
    public Node gauge;
    public Timer gaugeFill;
    /**
     * Layout spot where handleDialog places the portrait timer, one level above it.
     */
    public Node anchorNode;
    /**
     * Box and text shown together by loadPortrait for suspendMs and hidden by clearPortrait.
     */
    public Node hintBox;
    public IconSprite hintSprite;
    /**
     * Scene node with anchorX 2100 that shows the coin count; its anchorY caches the value last
     * shown, and acceptNode starts it at -1 so the first updateGame always writes the number.
     */
    public IconSprite titleSprite;
    public Node iconA;
    public Timer iconTimer;
    /**
     * Hidden again on every tickTimers call, so anything that shows it must do so after that call
     * within the same tick.
     */
    public IconSprite bubble;
    /**
     * Created by handleDialog before the scene layout is read, because acceptNode appends nodes
     * 2120 and 2121 to it while buildChildren runs.
     */
    public Vector extraList;
    /**
     * Scene node with anchorX 4200 placed around the pet during the direction sequence; tickTimers
     * sets its status and waitMs hides it after a delay.
     */
    public Timer pollTimer;
    /**
     * Panel group shown by updateSlider with a status from the pet's lowest stat and hidden when
     * that argument is negative.
     */
    public Node panel;
    public Timer panelTimer;
    public IconSprite panelSprite;
    /**
     * Pair placed above the pet by setSlotImage and next to the carousel button by updateCarousel.
     */
    public Timer sliderTimer;
    public IconSprite sliderSprite;
    public Node frame;
    /**
     * In the scene, the type-5 world created on build step 0. It is a hidden child at level -1, so
     * paintChildren skips it and paintScene paints it explicitly first.
     */
    public ContainerNode parentNode;
    /**
     * The world's PetAi, taken in onEnterScene; most scene logic reads and drives the pet through
     * this field.
     */
    public PetAi pet;
    /** 场景区域边界 [left, top, right, bottom] */
    public int[] areaBounds = new int[4];
    /**
     * Copy of areaBounds made when the scene is entered.
     */
    public int[] areaSaved = new int[4];
    /**
     * Box of pollTimer as it was laid out, copied when the node is bound.
     */
    public int[] pollBounds = new int[4];
    /**
     * Milliseconds left before tickTimers hides pollTimer; 0 means no timed hide.
     * setSlotVisible(true) sets 5000 only in subState 0.
     */
    public int waitMs;
    /**
     * While above 0, updateGame only counts it down and returns early, so the scene pauses; when
     * it reaches 0 the portrait closes and pendingMsg is acted on.
     */
    public int suspendMs;
    /**
     * Deferred action for when the portrait closes: -1 means none, 50 resets the pet, and any
     * other value is a roulette item when confirmed is set, or else an action id for the world.
     */
    public int pendingMsg;
    /**
     * Sweep value in the 4096-per-unit scale that stepAngle moves between -4096 and 4096; its
     * absolute value times the gauge width gives the marker offset.
     */
    public int angle;
    /**
     * Set by checkFocus when this scene is the app's transition screen; the next updateGame then
     * asks for the exit confirmation.
     */
    public boolean exitFlag;
    /**
     * Result of the last showConfirm call. handleMinorAction skips the sequence timeout once while
     * this or skipNext is set and clears both.
     */
    public boolean grabbed;
    public boolean skipNext;
    /**
     * Scene phase changed through setPhase and read by every update and key routine: 0 idle, 1
     * shop menu, 2 action grid, 3 task list, 4 gauge, 5 throw, 6 direction sequence, 7 item
     * sequence, 8 wait for choice, 9 confirm wait, 10 carousel, 11 two-button choice, 12 item
     * rows, 13 failure pause.
     */
    private int subState;
    /**
     * specialA and specialB as bound at scene entry; setPhase sets their ids for each phase and
     * points specialA and specialB back at them.
     */
    private IconSprite faceA;
    private IconSprite faceB;
    /**
     * Bars bound to anchorX 4001 to 4005; updateGame copies the pet's five stats into their values
     * each tick.
     */
    private Node[] dots = new Node[5];
    /**
     * Entity selected by onEntityTouched for the gauge or throw phase, used when the confirm key
     * releases it.
     */
    private Entity lastTarget;
    /**
     * Milliseconds left for showing the pet's target indicator; updateGame starts it at 3000 when
     * the pet has a target point.
     */
    private int timeLeft;
    /**
     * Fourteen hidden sprites created in onEnterScene and used as a scratch list: pushCombo writes
     * item ids into their anchorY while pet.reportItems runs, and cardCount indexes the next one.
     */
    private IconSprite[] cards = new IconSprite[14];
    private int cardCount;
    /**
     * Bound by anchorX 2200 to 2203: entries 0 and 1 are the two-button choice of subState 11, and
     * entries 2 and 3 are the two sides offered while the pet's cooldown runs.
     */
    private Timer[] buttonsA = new Timer[4];
    /**
     * Two rows of up to five item buttons bound by anchorX 2210 to 2214 and 2220 to 2224.
     */
    private Timer[][] rowButtons = new Timer[2][5];
    /**
     * Original position of the carousel button, -1 until updateCarousel first moves it, so it can
     * be put back afterwards.
     */
    private int savedX = -1;
    private int savedY = -1;
    /**
     * Scroll arrows per row, shown by openShop only when the row holds more items than it has
     * buttons.
     */
    private Node[] rowArrowA = new Node[2];
    private Node[] rowArrowB = new Node[2];
    private Timer cursorSprite;
    /**
     * Number of buttons per row, the highest bound index plus one.
     */
    private int[] rowLens = new int[2];
    /**
     * Item ids per row; openShop puts items whose value is below 409600 into row 1 and the rest
     * into row 0.
     */
    private int[][] rowItems = new int[2][32];
    private int[] rowCounts = new int[2];
    /**
     * Cursor index among the visible buttons of selRow; subState 11 reuses it for the two-button
     * choice.
     */
    private int rowPos;
    private int selRow;
    /**
     * First item index shown in each row; rowPos plus this gives the item under the cursor.
     */
    private int[] scrollOff = new int[2];
    /**
     * Side currently under the cursor during the cooldown choice; pendingSlot is the side the pet
     * expects, and a mismatch when confirming sets pendingMsg to 50.
     */
    private int pendingDir;
    private int pendingSlot;
    /**
     * Prompt timers bound by anchorX 2230 to 2234; each one's status is the direction expected at
     * that step.
     */
    private Timer[] choices = new Timer[5];
    /**
     * Position of the last bound prompt; startRoulette and startSpin center the row of prompts on
     * it.
     */
    private int choiceX;
    private int choiceY;
    /**
     * Expected direction for each step, ending with a negative id that marks the last step.
     */
    private int[] choiceIds = new int[5];
    /**
     * Per-step argument: a pet mode for intermediate steps, and for the last step the item whose
     * action runs on success.
     */
    private int[] choiceArgs = new int[5];
    /**
     * During play, the index of the step now expected.
     */
    private int choiceCount;
    /**
     * Milliseconds left in the current sequence or pause.
     */
    private int choiceIdx;
    /**
     * True when the picked item came from row 1; updateGame then starts the item sequence instead
     * of running the action directly.
     */
    private boolean confirmed;
    /**
     * Correct steps so far in the direction sequence, passed to endMinigame as the score when it
     * ends early.
     */
    private int spinCount;
    private Node topBar;
    private IconSprite shopLabel;
    private Node shopA;
    private Node shopB;
    /**
     * Shop entries as [label id, action id, extra], filled by addShopEntry up to 32.
     */
    private int[][] shopEntries = new int[32][3];
    private int shopCount;
    /**
     * Per-page cursor row, scroll, flags and kind, indexed by shopPage.
     */
    private int[] shopRow = new int[3];
    private int[] shopScroll = new int[3];
    private int[] shopFlags = new int[3];
    private int[] shopKinds = new int[3];
    private int shopPage;
    /**
     * Per-entry counter and its limit; incShopItem and decShopItem cycle the counter only on a
     * page whose kind is 112.
     */
    private int[] itemCounts = new int[32];
    private int[] itemMaxes = new int[32];
    private Node gridLeft;
    private Node gridRight;
    private Node gridUp;
    private Node gridDown;
    private Timer[] gridButtons = new Timer[5];
    private IconSprite[] gridSlots = new IconSprite[5];
    private Node[] gridLabels = new Node[5];
    /**
     * Highest bound index plus one among grid buttons, slots and labels; pageUp and pageDown move
     * by this many entries.
     */
    private int gridSpan;
    /**
     * Grid or task entries as [label id, slot row or item id, cost or value], up to 32; -1 in the
     * third column means no cost.
     */
    private int[][] gridEntries = new int[32][3];
    private int gridEntryCount;
    /**
     * Cursor row in the two-row window and the index of the first entry shown.
     */
    private int gridCursor;
    private int gridOffset;
    /**
     * Phase that exitShopMode closed; while it is above 0, the idle phase keeps faceA hidden.
     */
    private int lastScreen;
    private IconSprite rightIcon;
    private IconSprite animSprite;
    private Timer animNext;
    private Timer animPrev;
    /**
     * Text handed to animSprite once by onAnimEnter and then dropped.
     */
    private byte[] animData;
    /**
     * Resource id for animSprite used when no data was given; -1 when the data constructor was
     * used.
     */
    private int animStart;
    /**
     * Id given to rightIcon when its node is bound.
     */
    private int animParam;
    private int animIndex;
    private int animCount;
    /**
     * Frame ids filled by animSprite.fillFrames; animCount says how many are valid.
     */
    private int[] animFrames = new int[16];
    /** 逐行解码计数 */
    private int decodeRow;
    /** 瓦片地图宽度 */
    private int imgW;
    /** 瓦片地图高度 */
    private int imgH;
    /** 瓦片索引层 */
    private byte[] pixelsA;
    private byte[] pixelsB;
    /** 对象标记层 */
    private byte[] pixelsC;
    /** 瓦片集图像 */
    public Image tileImage;
    /** 旋转变换矩阵 */
    public int[][] rotMatrix = new int[4][4];
    /**
     * Stored with the column first: rotateVectorInv computes x' = m[0][0]*x + m[1][0]*y and y' =
     * m[0][1]*x + m[1][1]*y, and uses it to turn map-pixel points into world positions.
     */
    public int[][] rotInverse = new int[4][4];
    /**
     * Map point of marker 111, turned into world coordinates by transformRegions.
     */
    public int ownerX;
    public int ownerY;
    /**
     * Map-space boxes read from markers 1 and 2, 101 and 102, and 201 and 202; regionA only feeds
     * playArea, regionB bounds placement and the floor test, and regionC is the area isInBounds
     * tests against.
     */
    public int[] regionA = new int[4];
    public int[] regionB = new int[4];
    public int[] regionC = new int[4];
    /**
     * Shared output of rotateVector and rotateVectorInv; each call overwrites it, so callers copy
     * both values before the next call.
     */
    public int[] tmpVec = new int[4];
    /**
     * Box resolveCollisions keeps bodies inside, derived from regionA by transformRegions.
     */
    public int[] playArea = new int[4];
    /**
     * Entity the world camera centers on; focusNext, focusPrevious and requestFocus only pick
     * visible, living entities that are not the pet's target.
     */
    public Entity focus;
    public PetAi petAi;
    /**
     * Set by the first case entered in runAction's 1300 to 1800 chain and then kept, because the
     * later cases only write it while it is still -1.
     */
    public int pendingSlotIdx = -1;
    /**
     * Entities that can take focus, bodies that collide, and all Pets; all three are created on
     * world build step 0 before anything is tracked.
     */
    public Vector clickables;
    public Vector physicsBodies;
    public Vector pets;

    /**
     * Builds a container that loads layout i and draws its own background.
     */
    public ContainerNode(final int nodeType, final int i) {
        this.nodeType = nodeType;
        this.init(i);
    }

    /**
     * Takes layout c, turns the background on and sets the clip to the full screen; layout reading
     * happens later in buildChildren.
     */
    private void init(final int c) {
        this.stateId = c;
        this.hasBackground = true;
        this.initFrame();
    }

    /**
     * Single-argument form: type 1 is a menu with no layout, type 3 the scene with layout 28, type
     * 5 the world; other values leave children unset.
     */
    public ContainerNode(final int nodeType) {
        this.nodeType = nodeType;
        switch (nodeType) {
            case 1: {
                this.initMenu();
                return;
            }
            case 3: {
                this.initSelector();
                return;
            }
            case 5: {
                this.initAnim();
                break;
            }
        }
    }

    /**
     * Scene setup on layout 28; the world behind it provides the picture, so this node paints no
     * background of its own.
     */
    private void initSelector() {
        this.init(28);
        this.hasBackground = false;
        this.pendingMsg = -1;
    }

    /**
     * stateId -1 makes buildChildren read nothing, so the node starts empty.
     */
    private void initMenu() {
        this.stateId = -1;
        this.hasBackground = false;
        this.initFrame();
    }

    /**
     * Sets the clip to the screen size in fixed point; a 240 by 320 screen gives clipRect {0, 0,
     * 983040, 1310720}.
     */
    private final void initFrame() {
        this.children = new Vector();
        this.setClip(0, 0, PetsApp.instance.screenWidth << 12, PetsApp.instance.screenHeight << 12);
        this.boundsCache[0] = this.posX;
        this.boundsCache[1] = this.posY;
        this.boundsCache[2] = this.boundsCache[0] + this.clipW;
        this.boundsCache[3] = this.boundsCache[1] + this.clipH;
    }

    /**
     * Sorting only pays off with two or more children and only after addChild marked a change.
     */
    public final void sortChildren() {
        if (this.children.size() > 1 && this.dirty) {
            this.quickSort(0, this.children.size() - 1, this.children);
            this.dirty = false;
        }
    }

    /**
     * In-place quicksort of Node elements by level, ascending, over the inclusive range i to i1.
     * The middle element is the pivot; it is parked at i1, the range is partitioned around it, and
     * it is then moved to the meeting point. lo + hi >> 1 parses as (lo + hi) >> 1. Order among
     * equal levels is not kept.
     */
    private void quickSort(final int i, final int i1, final Vector vector) {
        int lo = i;
        int hi = i1;
        if (lo >= hi) {
            return;
        }
        // A two-element range is settled by one compare and swap.
        if (lo == hi - 1) {
            if (((Node)vector.elementAt(lo)).level > ((Node)vector.elementAt(hi)).level) {
                final Object o1 = vector.elementAt(lo);
                vector.setElementAt(vector.elementAt(hi), lo);
                vector.setElementAt(o1, hi);
            }
            return;
        }
        final Object pivot = vector.elementAt(lo + hi >> 1);
        vector.setElementAt(vector.elementAt(hi), lo + hi >> 1);
        vector.setElementAt(pivot, hi);
        // Levels [3, 1, 2]: the pivot level 1 is parked at the end giving [3, 2, 1], hi walks down
        // to 0, the swap below gives [1, 2, 3], and the right part [2, 3] needs no change.
        while (lo < hi) {
            while (((Node)vector.elementAt(lo)).level <= ((Node)pivot).level && lo < hi) {
                ++lo;
            }
            while (((Node)pivot).level <= ((Node)vector.elementAt(hi)).level && lo < hi) {
                --hi;
            }
            if (lo < hi) {
                final Object o2 = vector.elementAt(lo);
                vector.setElementAt(vector.elementAt(hi), lo);
                vector.setElementAt(o2, hi);
            }
        }
        // The meeting index holds the first element not below the pivot; it takes the pivot's
        // parked slot at i1 and the pivot takes its place.
        vector.setElementAt(vector.elementAt(hi), i1);
        vector.setElementAt(pivot, hi);
        this.quickSort(i, lo - 1, vector);
        this.quickSort(hi + 1, i1, vector);
    }

    /**
     * Links the child back to this container and marks the list for re-sorting.
     */
    private void addChild(final Node child) {
        this.children.addElement(child);
        child.world = this;
        this.dirty = true;
    }

    /**
     * Gives each child its onUpdate call, the same call buildChildren makes on nodes acceptChild
     * rejects, before dropping all references.
     */
    private void clearChildren() {
        for (int i = 0; i < this.children.size(); ++i) {
            final Node child;
            (child = (Node)this.children.elementAt(i)).onUpdate();
        }
        this.children.removeAllElements();
    }

    /**
     * Takes left, top, right and bottom and refreshes width, height and boundsCache together, so
     * they never drift apart.
     */
    private void setClip(final int i, final int i1, final int i2, final int i3) {
        this.clipRect[0] = i;
        this.clipRect[1] = i1;
        this.clipRect[2] = i2;
        this.clipRect[3] = i3;
        this.clipW = i2 - i;
        this.clipH = i3 - i1;
        this.boundsCache[0] = this.posX;
        this.boundsCache[1] = this.posY;
        this.boundsCache[2] = this.boundsCache[0] + this.clipW;
        this.boundsCache[3] = this.boundsCache[1] + this.clipH;
    }

    /**
     * Runs once the layout is built and returns 0 when done; each kind finishes its setup here.
     */
    public final int getResult() {
        switch (this.nodeType) {
            case 2: {
                return this.layoutSlots();
            }
            case 3: {
                return this.onEnterScene();
            }
            case 4: {
                return this.onAnimEnter();
            }
            case 5: {
                return this.handleGrid();
            }
            default: {
                return this.updateSelection();
            }
        }
    }

    /**
     * On the menu with stateId 31, the entry whose anchorY matches the app's level is
     * preselected. If none matches and nothing was selected before, the first selectable entry is
     * used. An empty or missing list clears the selection.
     */
    private int updateSelection() {
        if (this.selectable != null && this.selectable.size() > 0) {
            found: {
                if (this.stateId == 31) {
                    final PetsApp app = PetsApp.instance;
                    if (app.getLanguage() == 0 && this.specialB != null) {
                        ((IconSprite)this.specialB).setInt(5);
                    }
                    int size = this.selectable.size();
                    Node child;
                    do {
                        if (--size < 0) break found;
                    } while ((child = (Node)this.selectable.elementAt(size)) == null || child.anchorY != app.language);
                    this.selected = child;
                }
            }
            if (this.selected == null) {
                this.selected = (Node)this.selectable.elementAt(0);
            }
            this.updateHighlight();
        }
        else {
            this.selected = null;
        }
        return 0;
    }

    /**
     * Called when the screen closes; every branch ends in finishScreen, which releases children.
     */
    public final int getNextStep() {
        switch (this.nodeType) {
            case 2: {
                return this.closeSlotDialog();
            }
            case 3: {
                return this.closeScene();
            }
            case 5: {
                return this.closeWorld();
            }
            default: {
                return this.finishScreen();
            }
        }
    }

    /**
     * Menu 31 writes the save before children are released.
     */
    private int finishScreen() {
        if (this.stateId == 31) {
            PetsApp.instance.saveGame();
        }
        this.clearChildren();
        return 0;
    }

    /**
     * Step-wise builder: the scene and world return a progress value that reaches 100 when done,
     * and the other kinds build in one call and return 100 at once.
     */
    public final int updateByState(final int i) {
        switch (this.nodeType) {
            case 3: {
                return this.handleDialog(i);
            }
            case 5: {
                return this.buildWorld(i);
            }
            default: {
                return this.buildChildren();
            }
        }
    }

    /**
     * Reads layout stateId. Header: bytes 0 to 3 skipped, byte 4 child count, bytes 5 to 8
     * background image id (-1 for none), 9 to 12 bgColor, then shorts for x (13), y (15), a
     * skipped short (17), width (19) and height (21), each shifted into fixed point. Child records
     * start at offset 23. Returns 100 even when the resource is missing.
     */
    private int buildChildren() {
        if (this.stateId > -1) {
            final byte[] bs = PetsApp.readResource(this.stateId);
            int i = 0;
            final int[] is = new int[4];
            if (bs != null) {
                // i tracks the read offset through the header; the header itself is read at fixed
                // offsets, and records from 23 onward are read at i.
                i += 4;
                final int i3 = bs[4] & 0xFF;
                ++i;
                final int b1 = PetsApp.readIntReversed(bs, 5);
                i += 4;
                if (b1 > -1) {
                    this.bgImage = PetsApp.loadImage(b1);
                }
                this.bgColor = PetsApp.readIntReversed(bs, 9);
                i += 4;
                is[0] = PetsApp.readShort(bs, 13) << 12;
                i += 2;
                is[1] = PetsApp.readShort(bs, 15) << 12;
                i += 2;
                i += 2;
                is[2] = PetsApp.readShort(bs, 19) << 12;
                this.width = is[2];
                i += 2;
                is[3] = PetsApp.readShort(bs, 21) << 12;
                this.height = is[3];
                i += 2;
                // setClip takes corners, so the layout's x and y are added to the width and
                // height.
                this.setClip(is[0], is[1], is[0] + is[2], is[1] + is[3]);
                for (int j = 0; j < i3; ++j) {
                    // Record type: 1 plain Node, 2 Timer, 3 IconSprite, 4 Node with style 0. Any
                    // other type creates nothing and reads no further bytes for that record.
                    final int i4 = bs[i] & 0xFF;
                    ++i;
                    Node child;
                    switch (i4) {
                        case 1: {
                            child = new Node();
                            break;
                        }
                        case 2: {
                            child = new Timer();
                            break;
                        }
                        case 3: {
                            child = new IconSprite();
                            break;
                        }
                        case 4: {
                            (child = new Node()).style = 0;
                            break;
                        }
                        default: {
                            child = null;
                            break;
                        }
                    }
                    if (child != null) {
                        // Common record body: anchorX int, anchorY int, visible byte, then x, y,
                        // level, width and height as shorts.
                        final int b2 = PetsApp.readIntReversed(bs, i);
                        i += 4;
                        child.anchorX = b2;
                        final int b3 = PetsApp.readIntReversed(bs, i);
                        i += 4;
                        child.anchorY = b3;
                        final int i5 = bs[i] & 0xFF;
                        ++i;
                        if (i5 == 0) {
                            child.visible = false;
                        }
                        else {
                            child.visible = true;
                        }
                        child.posX = PetsApp.readShort(bs, i) << 12;
                        i += 2;
                        child.posY = PetsApp.readShort(bs, i) << 12;
                        i += 2;
                        int n2;
                        // 层级按有符号 8 位处理
                        if ((n2 = PetsApp.readShort(bs, i) << 12) >= 524288) {
                            // A level short of 255 gives 255 << 12 = 1044480, which is at least
                            // 524288, so it becomes -4096, one level below zero.
                            n2 -= 1048576;
                        }
                        child.setLevel(n2);
                        i += 2;
                        child.width = PetsApp.readShort(bs, i) << 12;
                        i += 2;
                        child.height = PetsApp.readShort(bs, i) << 12;
                        i += 2;
                        // Bounds must be refreshed after size and position change and before
                        // acceptChild, which reads lastX, right and similar values.
                        child.recomputeBounds();
                        if (i4 == 2) {
                            // Timer extra: sprite id int and status byte; the status is applied
                            // only when a sprite id is given and setSprite accepts it.
                            final int b4 = PetsApp.readIntReversed(bs, i);
                            i += 4;
                            final int i6 = bs[i] & 0xFF;
                            ++i;
                            if (b4 > -1 && child.setSprite(b4)) {
                                ((Timer)child).setStatus(i6);
                            }
                        }
                        else if (i4 == 3) {
                            // IconSprite extra: id int, four skipped bytes, an alignment byte
                            // whose high nibble is alignH and low nibble alignV, then eight
                            // skipped bytes.
                            final int b5 = PetsApp.readIntReversed(bs, i);
                            i += 4;
                            if (b5 > -1) {
                                ((IconSprite)child).setInt(b5);
                            }
                            i += 4;
                            final int i7 = bs[i] & 0xFF;
                            ++i;
                            ((IconSprite)child).alignH = (i7 >> 4 & 0xF);
                            ((IconSprite)child).alignV = (i7 & 0xF);
                            i += 8;
                        }
                        // A rejected child is never added, and gets onUpdate right away.
                        if (this.acceptChild(child)) {
                            this.addChild(child);
                        }
                        else {
                            child.onUpdate();
                        }
                    }
                }
            }
        }
        return 100;
    }

    /**
     * Only the scene reacts: it copies the world's state into the save.
     */
    public final void onPostUpdate() {
        switch (this.nodeType) {
            case 3: {
                this.finishDialog();
                break;
            }
        }
    }

    /**
     * Only the scene reacts, letting handleMinorAction end a running direction sequence.
     */
    public final void onPreUpdate() {
        switch (this.nodeType) {
            case 3: {
                this.handleMinorAction();
                break;
            }
        }
    }

    public final void onPostFrame() {
        switch (this.nodeType) {
            case 3: {
                this.checkFocus();
                break;
            }
        }
    }

    /**
     * Always false in this class.
     */
    public static boolean isModal() {
        return false;
    }

    /**
     * Reads the app's keyChanges bits for this frame and routes them by kind.
     */
    public final void handleInput() {
        switch (this.nodeType) {
            case 2: {
                this.handleGameInput();
                return;
            }
            case 3: {
                this.handleMode();
                return;
            }
            case 4: {
                this.handleAnim();
                return;
            }
            default: {
                this.handleKeys();
                return;
            }
        }
    }

    /**
     * Bit groups are tested in order and only the first matching group acts: 0x1004 moves back,
     * 0x2100 forward, 0x60000 closes the screen, 0x90020 confirms with the selected anchorY, or -1
     * when nothing is selected.
     */
    private void handleKeys() {
        final PetsApp app = PetsApp.instance;
        final int keys = app.keyChanges;
        if ((keys & 0x1004) != 0x0) {
            this.selectPrevious();
            this.updateHighlight();
        }
        else if ((keys & 0x2100) != 0x0) {
            this.advanceSelection();
            this.updateHighlight();
        }
        else if ((keys & 0x60000) != 0x0) {
            app.discardScreen(this);
        }
        else if ((keys & 0x90020) != 0x0) {
            if (this.selected != null) {
                this.handleSelection(this.selected.anchorY);
            }
            else {
                this.handleSelection(-1);
            }
        }
    }

    /**
     * Always false in this class.
     */
    public static boolean isTransparent() {
        return false;
    }

    public final void paint(final Graphics graphics) {
        switch (this.nodeType) {
            case 2: {
                this.paintBackground(graphics);
                return;
            }
            case 3: {
                this.paintScene(graphics);
                return;
            }
            case 5: {
                this.paintTiles(graphics);
                return;
            }
            default: {
                this.paintChildren(graphics);
                return;
            }
        }
    }

    /**
     * Draws the background into clipRect, then each visible child clipped against clipRect. Child
     * boxes are turned into screen pixels by subtracting this container's position, which
     * syncCamera moves in the world.
     */
    private void paintChildren(final Graphics graphics) {
        if (this.hasBackground) {
            graphics.setClip(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipW >> 12, this.clipH >> 12);
            if (this.bgImage != null) {
                graphics.drawImage(this.bgImage, this.posX >> 12, this.posY >> 12, 0);
            }
            else {
                graphics.setColor(this.bgColor);
                graphics.fillRect(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipW >> 12, this.clipH >> 12);
            }
        }
        int i = -1;
        int i2 = -1;
        for (int k = 0; k < this.children.size(); ++k) {
            Node child;
            // A Pet with mode 0 in phase 2 is skipped while no PetAi has yet been passed in the
            // list; once the PetAi has gone by, such a Pet is drawn normally.
            if ((child = (Node)this.children.elementAt(k)) instanceof Pet && ((Pet)child).mode == 0 && ((Pet)child).phase == 2) {
                i = k;
            }
            if (child instanceof PetAi) {
                i2 = k;
            }
            if (i != -1 && i2 == -1) {
                i = -1;
            }
            else if (child.visible) {
                final int i3 = (child.lastX >> 12) - (this.posX >> 12);
                final int i4 = (child.lastY >> 12) - (this.posY >> 12);
                final int i5 = (child.right >> 12) - (this.posX >> 12);
                final int i6 = (child.bottom >> 12) - (this.posY >> 12);
                final int i7 = i3;
                final int i8 = i4;
                int max;
                // Child box intersected with clipRect; a child at x 10 with the clip starting at
                // 16 gets a draw area starting at 16 and an inner offset of 6.
                if ((max = i3) < this.clipRect[0] >> 12) {
                    max = this.clipRect[0] >> 12;
                }
                int max2;
                if ((max2 = i4) < this.clipRect[1] >> 12) {
                    max2 = this.clipRect[1] >> 12;
                }
                int clipRight;
                if ((clipRight = i5) > this.clipRect[2] >> 12) {
                    clipRight = this.clipRect[2] >> 12;
                }
                int clipBottom;
                if ((clipBottom = i6) > this.clipRect[3] >> 12) {
                    clipBottom = this.clipRect[3] >> 12;
                }
                // Nothing is drawn when the intersection is empty, which also skips children
                // entirely off screen.
                if (max >= clipRight || max2 >= clipBottom) {
                    continue;
                }
                child.draw(graphics, max, max2, clipRight - max, clipBottom - max2, max - i7, max2 - i8);
            }
        }
    }

    /**
     * Only the scene uses it, painting the app's progress display.
     */
    public final void paintWithOffset(final Graphics graphics, final int i) {
        switch (this.nodeType) {
            case 3: {
                paintStatic(graphics, i);
                break;
            }
        }
    }

    /**
     * Passes reset to every child; the container keeps its own state.
     */
    public final void reset() {
        for (int i = 0; i < this.children.size(); ++i) {
            final Node child;
            (child = (Node)this.children.elementAt(i)).reset();
        }
    }

    public final void onTick(final int i) {
        switch (this.nodeType) {
            case 3: {
                this.updateGame(i);
                return;
            }
            case 5: {
                this.paintAndUpdate(i);
                return;
            }
            default: {
                this.dispatchEvent(i);
                return;
            }
        }
    }

    /**
     * boundsCache follows the current position first, because the world's camera moves posX and
     * posY between ticks.
     */
    private void dispatchEvent(final int i) {
        this.boundsCache[0] = this.posX;
        this.boundsCache[1] = this.posY;
        this.boundsCache[2] = this.boundsCache[0] + this.clipW;
        this.boundsCache[3] = this.boundsCache[1] + this.clipH;
        for (int j = 0; j < this.children.size(); ++j) {
            final Node child;
            (child = (Node)this.children.elementAt(j)).onTick(i);
        }
    }

    /**
     * Containers are painted through paint, so the per-node draw hook does nothing here.
     */
    public final void draw(final Graphics graphics, final int i, final int i2, final int i3, final int i4, final int i5, final int i6) {
    }

    /**
     * Decides whether a freshly read node is kept; a false result makes buildChildren call
     * onUpdate instead of adding it.
     */
    private boolean acceptChild(final Node node) {
        switch (this.nodeType) {
            case 2: {
                return this.acceptSpecial(node);
            }
            case 3: {
                return this.acceptNode(node);
            }
            case 4: {
                return this.acceptAnim(node);
            }
            default: {
                return this.acceptBasic(node);
            }
        }
    }

    /**
     * Common role binding for every kind: 99, 98 and 100 bind specialA, specialB and
     * highlightNode, and a positive anchorY makes the node selectable. It always returns true.
     */
    private boolean acceptBasic(final Node node) {
        int y;
        if ((y = node.anchorX) == 99) {
            this.specialA = node;
        }
        else if (y == 98) {
            this.specialB = node;
        }
        else if (y == 100) {
            this.highlightNode = node;
        }
        if (node.anchorY > 0) {
            // Selectable entries stay ordered by anchorX, so moving through the list follows
            // layout ids rather than read order.
            this.insertSorted(node);
        }
        if (this.stateId == 31) {
            if (node.anchorX == 200) {
                this.menuA = (IconSprite)node;
            }
            else if (node.anchorX == 201) {
                this.menuB = (IconSprite)node;
            }
            if (this.highlightNode != null) {
                this.highlightNode.style = 12;
            }
        }
        return true;
    }

    /**
     * Changing the language away from 0 runs updateInit once. The screen then closes itself, and
     * null tells commitSelection that no follow-up screen is needed.
     */
    private ContainerNode onMenuAction(final int i) {
        final PetsApp app = PetsApp.instance;
        final int b1 = app.getLanguage();
        app.setLanguage(i);
        if (b1 == 0) {
            app.updateInit();
        }
        app.discardScreen(this);
        return null;
    }

    /**
     * The slot dialog runs its own command handling first; all kinds end in commitSelection.
     */
    private void handleSelection(final int i) {
        switch (this.nodeType) {
            case 2: {
                this.handleCommand(i);
                return;
            }
            default: {
                this.commitSelection(i);
                return;
            }
        }
    }

    /**
     * Only menu 31 can produce a follow-up screen. A choice of -1 closes this screen.
     */
    private void commitSelection(final int i) {
        final PetsApp app = PetsApp.instance;
        ContainerNode screen = null;
        switch (this.stateId) {
            case 31: {
                screen = this.onMenuAction(i);
                break;
            }
        }
        if (i == -1) {
            app.discardScreen(this);
        }
        if (screen != null) {
            app.enqueueScreen(screen);
        }
    }

    /**
     * On menu 31, anchorY 1 to 5 map to fixed id pairs for menuA and menuB; any other anchorY
     * passes -1 to both.
     */
    private void updateHighlight() {
        if (this.selected != null && this.highlightNode != null) {
            this.highlightNode.setPosition(this.selected.posX + this.offX, this.selected.posY + this.offY);
        }
        if (this.stateId == 31) {
            int i = -1;
            int i2 = -1;
            switch (this.selected.anchorY) {
                case 1: {
                    i = 348;
                    i2 = 343;
                    break;
                }
                case 2: {
                    i = 349;
                    i2 = 344;
                    break;
                }
                case 3: {
                    i = 350;
                    i2 = 345;
                    break;
                }
                case 4: {
                    i = 351;
                    i2 = 346;
                    break;
                }
                case 5: {
                    i = 352;
                    i2 = 347;
                    break;
                }
                default: {
                    break;
                }
            }
            if (this.menuA != null) {
                this.menuA.setInt(i);
            }
            if (this.menuB != null) {
                this.menuB.setInt(i2);
            }
        }
    }

    /**
     * Inserts before the first entry with a larger anchorX, so equal ids keep read order: with [3,
     * 5], a new 4 goes between them and a new 5 goes after the existing 5.
     */
    private void insertSorted(final Node node) {
        if (this.selectable == null) {
            this.selectable = new Vector();
        }
        final int size = this.selectable.size();
        for (int i = 0; i < size; ++i) {
            final Node child;
            if ((child = (Node)this.selectable.elementAt(i)).anchorX > node.anchorX) {
                this.selectable.insertElementAt(node, i);
                return;
            }
        }
        this.selectable.addElement(node);
    }

    /**
     * The slot dialog wraps at slotCount; other kinds wrap at the end of the list.
     */
    private Node advanceSelection() {
        switch (this.nodeType) {
            case 2: {
                return this.selectNext();
            }
            default: {
                return this.nextSelection();
            }
        }
    }

    /**
     * Wraps past the end; with nothing selected, indexOf gives -1, so the first entry is chosen.
     */
    private Node nextSelection() {
        if (this.selectable == null) {
            return null;
        }
        int indexOf = this.selectable.indexOf(this.selected);
        if (++indexOf >= this.selectable.size()) {
            indexOf = 0;
        }
        return this.selected = (Node)this.selectable.elementAt(indexOf);
    }

    private Node selectPrevious() {
        switch (this.nodeType) {
            case 2: {
                return this.selectPrev();
            }
            default: {
                return this.previousSelection();
            }
        }
    }

    /**
     * Wraps before the start; with nothing selected, indexOf gives -1, so the index becomes -2 and
     * the last entry is chosen.
     */
    private Node previousSelection() {
        if (this.selectable == null) {
            return null;
        }
        int indexOf = this.selectable.indexOf(this.selected);
        if (--indexOf < 0) {
            indexOf = this.selectable.size() - 1;
        }
        return this.selected = (Node)this.selectable.elementAt(indexOf);
    }

    /**
     * Slot dialog on layout 29. data, when given, becomes the text of the anchorX 50 node;
     * otherwise h is the id shown there.
     */
    public ContainerNode(final int nodeType, final int menuType, final int h, final byte[] data) {
        this.nodeType = nodeType;
        this.init(29);
        if (menuType == 2) {
            this.buttons = new IconSprite[2];
        }
        this.menuType = menuType;
        this.initData = data;
        this.defaultColor = h;
        Font.getDefaultFont().getHeight();
        this.hasBackground = false;
    }

    /**
     * In the scene the second argument is an item id pushed into the scratch list; elsewhere both
     * arguments become a slot.
     */
    public final void handleSlotEntry(final int i, final int i2) {
        switch (this.nodeType) {
            case 3: {
                this.addCombo(i2);
                return;
            }
            default: {
                this.addSlot(i, i2);
                return;
            }
        }
    }

    /**
     * Must run before the layout is read, because acceptSpecial keeps slot sprites only where
     * slotValues is positive. There is room for 16 entries.
     */
    private void addSlot(final int i, final int i2) {
        this.slotValues[this.slotCount] = i;
        this.slotStates[this.slotCount] = i2;
        ++this.slotCount;
    }

    /**
     * Fills the full area with a fixed color before drawing children, so no layout background is
     * needed.
     */
    private void paintBackground(final Graphics graphics) {
        graphics.setClip(0, 0, this.clipW >> 12, this.clipH >> 12);
        graphics.setColor(3689872);
        graphics.fillRect(0, 0, this.clipW >> 12, this.clipH >> 12);
        this.paintChildren(graphics);
    }

    /**
     * A real choice either toggles a setting (menuType 2) or goes to the app together with
     * menuType; commitSelection then closes only on -1, so the settings dialog stays open after a
     * toggle.
     */
    private void handleCommand(final int i) {
        final PetsApp app = PetsApp.instance;
        if (i != -1) {
            if (this.menuType == 2) {
                this.updateInit();
            }
            else {
                app.handleCommand(i, this.menuType);
            }
        }
        this.commitSelection(i);
    }

    /**
     * Slot-dialog binding on top of acceptBasic. Every node other than 100, 2001 and 2002 is cast
     * to IconSprite, so layout 29 must use IconSprite records for them. A slot node whose value is
     * 0 makes the method return false, and the node is dropped.
     */
    private boolean acceptSpecial(final Node node) {
        boolean b = true;
        if (node != null) {
            b = this.acceptBasic(node);
            final PetsApp app = PetsApp.instance;
            int anchorX = node.anchorX;
            if (this.menuType == 2) {
                if (anchorX == 2001) {
                    this.buttons[0] = (IconSprite)node;
                    this.buttons[0].visible = true;
                    // Id 16 when the flag is set and 17 when clear, matching what updateInit
                    // writes when toggling.
                    this.buttons[0].setInt(17 - (app.hasFlag(1) ? 1 : 0));
                }
                if (anchorX == 2002) {
                    this.buttons[1] = (IconSprite)node;
                    this.buttons[1].visible = true;
                    this.buttons[1].setInt(17 - (app.hasFlag(2) ? 1 : 0));
                }
            }
            if (anchorX != 100) {
                if (anchorX != 2001 && anchorX != 2002) {
                    final IconSprite label = (IconSprite)node;
                    boolean b2 = false;
                    if (anchorX == 50) {
                        this.mainSprite = label;
                        b2 = true;
                        if (this.initData != null) {
                            label.setText(this.initData, false);
                        }
                        else {
                            label.setInt(this.defaultColor);
                        }
                    }
                    else if (anchorX > 0 && anchorX <= 16) {
                        // anchorX 1 to 16 maps to slot indexes 0 to 15; anchorX 3 reads
                        // slotValues[2].
                        --anchorX;
                        if (this.slotValues[anchorX] > 0) {
                            this.slotSprites[anchorX] = label;
                            b2 = true;
                            label.anchorY = this.slotStates[anchorX];
                            label.setInt(this.slotValues[anchorX]);
                            if (this.menuType == 2) {
                                label.alignH = 0;
                            }
                        }
                        else {
                            b = false;
                        }
                    }
                    // maxWidth ends as the widest kept sprite, and layoutSlots gives every row
                    // that width.
                    if (b2 && label.width > this.maxWidth) {
                        this.maxWidth = label.width;
                    }
                }
            }
            else if (this.highlightNode != null) {
                this.highlightNode.style = 6;
                this.highlightNode.value = 5925821;
                this.offX = -8192;
                this.offY = -8192;
            }
        }
        return b;
    }

    /**
     * Kind-specific keys run before the shared list handling; a break still lets handleKeys see
     * the same bits, while a return does not.
     */
    private void handleGameInput() {
        final PetsApp app = PetsApp.instance;
        final int keys = app.keyChanges;
        switch (this.menuType) {
            case 1: {
                if ((keys & 0x60000) != 0x0) {
                    app.handleCommand(this.menuType, 1);
                    return;
                }
                break;
            }
            case 2: {
                if ((keys & 0x60000) != 0x0) {
                    this.handleSelection(-1);
                    break;
                }
                if ((keys & 0x4010) != 0x0) {
                    // The settings dialog toggles the selected entry with either bit group 0x4010
                    // or 0x8040.
                    this.updateInit();
                    break;
                }
                if ((keys & 0x8040) != 0x0) {
                    this.updateInit();
                }
                break;
            }
            case 2000: {
                if ((keys & 0xE0000) != 0x0) {
                    return;
                }
                break;
            }
        }
        this.handleKeys();
    }

    /**
     * Stacks mainSprite and the kept slot sprites from the top, all centered with maxWidth. A
     * width of 176 pixels and maxWidth of 120 give an x of 28 pixels. With two slots or fewer,
     * mainSprite is made three times taller.
     */
    private int layoutSlots() {
        final int i = this.width - this.maxWidth >> 1;
        int n = 0;
        if (this.menuType == 2000) {
            this.specialA.visible = false;
            this.specialB.visible = false;
        }
        if (this.mainSprite != null) {
            this.mainSprite.setPosition(i, 0);
            this.mainSprite.width = this.maxWidth;
            if (this.slotCount <= 2) {
                final int i2;
                n = (i2 = this.mainSprite.height * 3) + 0;
                this.mainSprite.height = i2;
                this.mainSprite.recomputeBounds();
            }
            else {
                n = 0 + this.mainSprite.height;
            }
        }
        // Indexes without a kept sprite take no room, so the rows close up.
        for (int j = 0; j < this.slotCount; ++j) {
            if (this.slotSprites[j] != null) {
                if (this.buttons != null && j < this.buttons.length && this.buttons[j] != null) {
                    this.buttons[j].setPosition(i, n);
                    this.buttons[j].width = this.maxWidth;
                }
                this.slotSprites[j].setPosition(i, n);
                this.slotSprites[j].width = this.maxWidth;
                n += this.slotSprites[j].height;
            }
        }
        if (this.menuType == 1) {
            PetsApp.instance.playMusic();
        }
        if ((this.menuType == 209 || this.menuType == 1) && this.specialB != null) {
            ((IconSprite)this.specialA).setInt(5);
        }
        // Ends with the common selection setup, which also sets the first highlight.
        return this.updateSelection();
    }

    /**
     * Settings changes are saved before the dialog releases its children.
     */
    private int closeSlotDialog() {
        if (this.menuType == 2) {
            PetsApp.instance.saveGame();
        }
        return this.finishScreen();
    }

    /**
     * Acts on the selected anchorY: 6 toggles flag 1 with music or sound, 7 toggles flag 2 and
     * vibrates when switched on, 353 opens menu 31 as a new screen. Entries 6 and 7 need buttons,
     * so they only work with menuType 2.
     */
    private final void updateInit() {
        final PetsApp app = PetsApp.instance;
        if (this.selected.anchorY == 6) {
            if (app.hasFlag(1)) {
                this.buttons[0].setInt(17);
                app.clearFlag(1);
                app.pauseSound();
            }
            else {
                this.buttons[0].setInt(16);
                app.setFlag(1);
                // When the flag is switched on, music plays while the app shows a menu, and
                // otherwise sound event 0 plays.
                if (app.showingMenu) {
                    app.playMusic();
                }
                else {
                    app.playSoundEvent(0);
                }
            }
        }
        else if (this.selected.anchorY == 7) {
            if (app.hasFlag(2)) {
                this.buttons[1].setInt(17);
                app.clearFlag(2);
            }
            else {
                this.buttons[1].setInt(16);
                app.setFlag(2);
                app.vibrate();
            }
        }
        else if (this.selected.anchorY == 353) {
            app.enqueueScreen(new ContainerNode(1, 31));
        }
    }

    /**
     * Wraps to the first entry once the index reaches slotCount - 1; with slotCount 3, index 2
     * goes back to 0.
     */
    private Node selectNext() {
        if (this.selectable != null) {
            if (this.selectable.indexOf(this.selected) >= this.slotCount - 1) {
                this.selected = (Node)this.selectable.elementAt(0);
            }
            else {
                this.nextSelection();
            }
        }
        return this.selected;
    }

    /**
     * From the first entry, when the list holds more than slotCount entries, it jumps to index
     * slotCount - 1 instead of the list's last entry.
     */
    private Node selectPrev() {
        if (this.selectable != null) {
            if (this.selectable.indexOf(this.selected) == 0 && this.selectable.size() > this.slotCount) {
                this.selected = (Node)this.selectable.elementAt(this.slotCount - 1);
            }
            else {
                this.previousSelection();
            }
        }
        return this.selected;
    }

    /**
     * Per-tick upkeep of the scene indicators; n is the elapsed milliseconds.
     */
    private void tickTimers(final int n) {
        if (this.bubble != null) {
            this.bubble.visible = false;
        }
        if (this.pollTimer == null) {
            return;
        }
        if (this.waitMs > 0) {
            this.waitMs -= n;
            if (this.waitMs <= 0) {
                this.waitMs = 0;
                this.pollTimer.visible = false;
            }
        }
        // During the direction sequence the indicator shows pet.pendingMode (2 or 3, else 1) while
        // the pet has focus; without focus it shows 0 and two stat rates are reapplied when they
        // differ from the fixed values.
        if (this.subState == 6) {
            if (this.parentNode.focus == this.pet) {
                int n2;
                switch (this.pet.pendingMode) {
                    case 2: {
                        n2 = 2;
                        break;
                    }
                    case 3: {
                        n2 = 3;
                        break;
                    }
                    default: {
                        n2 = 1;
                        break;
                    }
                }
                if (this.pollTimer.status != n2) {
                    this.pollTimer.setStatus(n2);
                }
            }
            else {
                if (this.pollTimer.status != 0) {
                    this.pollTimer.setStatus(0);
                }
                if (this.pet.statRates[2] != -352) {
                    this.pet.applyRate(2);
                }
                if (this.pet.statRates[4] != -409) {
                    this.pet.applyRate(4);
                }
            }
        }
    }

    /**
     * Switches phase and sets the face ids for it; the shop nodes must exist for phases 1 to 3.
     * pollTimer is always hidden at the end, so a caller that wants it shows it again afterwards.
     */
    private void setPhase(final int s) {
        final PetsApp app = PetsApp.instance;
        this.subState = s;
        if (this.faceA != null && this.faceB != null) {
            // Faces are reattached every time, and phases that set specialA to null stop the shop
            // key in handleMode.
            this.specialA = this.faceA;
            this.specialB = this.faceB;
            switch (this.subState) {
                case 1: {
                    if (this.subState == 1) {
                        app.triggerEvent(8192);
                    }
                    this.faceA.setInt(166);
                    this.faceB.setInt(14);
                    this.shopA.visible = true;
                    this.shopB.visible = true;
                    break;
                }
                case 2: {
                    this.shopA.visible = false;
                    this.shopB.visible = false;
                    this.faceA.setInt(166);
                    this.faceB.setInt(14);
                    break;
                }
                case 3: {
                    this.faceA.setInt(-1);
                    this.specialA = null;
                    this.faceB.setInt(14);
                    this.shopA.visible = false;
                    this.shopB.visible = false;
                    break;
                }
                case 4:
                case 5: {
                    this.faceA.setInt(24);
                    this.faceB.setInt(9);
                    break;
                }
                case 6:
                case 7: {
                    this.faceA.setInt(-1);
                    this.specialA = null;
                    this.faceB.setInt(9);
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    this.faceA.setInt(-1);
                    this.specialA = null;
                    this.faceB.setInt(35);
                    break;
                }
                case 11:
                case 12: {
                    if (this.subState == 12) {
                        app.triggerEvent(8);
                        app.triggerEvent(16);
                    }
                    else if (this.subState == 11) {
                        app.triggerEvent(4);
                        app.triggerEvent(2);
                    }
                    this.faceA.setInt(166);
                    this.faceB.setInt(9);
                    break;
                }
                // Idle and other phases show faceA only while the pet has no cooldown, no current
                // item and lastScreen is not positive.
                default: {
                    if (this.pet.cooldownTimer <= 0 && this.lastScreen <= 0 && this.pet.currentItem == -1) {
                        this.faceA.visible = true;
                    }
                    else {
                        this.faceA.visible = false;
                        this.specialA = null;
                    }
                    this.faceA.setInt(158);
                    this.faceB.setInt(35);
                    break;
                }
            }
        }
        this.setSlotVisible(false);
    }

    /**
     * Shows or hides pollTimer. Case 0 has no break, so subState 0 sets the 5000 ms auto-hide and
     * also resets the status like case 10; phase 10 resets the status without a timed hide.
     */
    private void setSlotVisible(final boolean b) {
        if (this.pollTimer != null) {
            if (b) {
                this.waitMs = 0;
                switch (this.subState) {
                    case 0: {
                        this.waitMs = 5000;
                    }
                    case 10: {
                        if (this.pollTimer.status != 0) {
                            this.pollTimer.setStatus(0);
                        }
                        break;
                    }
                }
                this.pollTimer.visible = true;
            }
            else {
                this.waitMs = 0;
                this.pollTimer.visible = false;
            }
        }
    }

    /**
     * netBalance of 307200 or more gives status 2, 0 up to 307199 gives 1, and negative values
     * give 0.
     */
    private void updateStatusBar() {
        if (this.timer != null) {
            if (this.pet.netBalance >= 307200) {
                this.timer.setStatus(2);
            }
            else if (this.pet.netBalance >= 0) {
                this.timer.setStatus(1);
            }
            else {
                this.timer.setStatus(0);
            }
        }
    }

    /**
     * Keeps the carousel button of the current row-1 slot next to the pet while pet.transferFrom
     * is at least 0. Without a button, or once the transfer ends, everything is hidden and the
     * scene returns to idle.
     */
    private void updateCarousel() {
        final Timer button;
        if ((button = this.rowButtons[1][this.rowPos]) == null) {
            this.sliderSprite.visible = false;
            this.sliderTimer.visible = false;
            this.setPhase(0);
            this.pet.stopChasing();
            this.setSlotVisible(false);
        }
        if (button != null) {
            if (this.pet.transferFrom >= 0) {
                if (this.pet.currentAnim == 13) {
                    button.setStatus(14);
                    this.pet.setTargetPoint(-1, -1);
                    this.timeLeft = 0;
                    if (this.sliderSprite != null) {
                        this.sliderSprite.visible = false;
                    }
                }
                // The original spot is saved once, so moving the button every tick still lets it
                // be restored.
                if (this.savedX == -1 || this.savedY == -1) {
                    this.savedX = button.posX;
                    this.savedY = button.posY;
                }
                button.visible = true;
                // Placed half its width to the right of the pet and centered vertically: the y is
                // (top + bottom - height) >> 1.
                button.setPosition(this.pet.getRight() + (button.width >> 1), this.pet.getTop() + this.pet.getBottom() - button.height >> 1);
                this.sliderSprite.setInt(374);
                this.sliderSprite.textColor = 65280;
                this.sliderSprite.refresh();
                this.sliderSprite.visible = true;
                this.sliderSprite.setPosition(button.right + (this.sliderSprite.width >> 2), button.posY - (button.height - this.sliderSprite.height >> 1));
                this.sliderSprite.setLevel(button.level + 4096);
                return;
            }
            button.visible = false;
            if (this.savedX >= 0 || this.savedY >= 0) {
                button.setPosition(this.savedX, this.savedY);
            }
            this.sliderSprite.visible = false;
            this.sliderTimer.visible = false;
            this.setPhase(0);
            this.pet.stopChasing();
            this.setSlotVisible(false);
        }
    }

    /**
     * A negative argument hides the panel group; otherwise the status is applied and the panel is
     * placed at the pet's upper right. The panel is first placed at the raw point so its edges can
     * be compared with areaBounds; the shift needed is added to the point, then the panel is
     * centered on it and panelTimer put at it.
     */
    private void updateSlider(final int i) {
        if (this.panel != null && this.panelTimer != null) {
            if (i < 0) {
                this.panel.visible = false;
                this.panelTimer.visible = false;
                this.panelSprite.visible = false;
                return;
            }
            if (i != this.panelTimer.status) {
                this.panelTimer.setStatus(i);
            }
            this.panel.visible = true;
            this.panelTimer.visible = true;
            int n2 = this.pet.getRight() + (this.panel.width >> 1);
            int n4 = this.pet.getTop() - (this.panel.height >> 1);
            this.panel.setPosition(n2, n4);
            if (this.panel.lastY < this.areaBounds[1]) {
                n4 += this.areaBounds[1] - this.panel.lastY;
            }
            else if (this.panel.bottom > this.areaBounds[3]) {
                n4 += this.areaBounds[3] - this.panel.bottom;
            }
            if (this.panel.right > this.areaBounds[2]) {
                n2 += this.areaBounds[2] - this.panel.right;
            }
            else if (this.panel.lastX < this.areaBounds[0]) {
                n2 += this.areaBounds[0] - this.panel.lastX;
            }
            this.panel.setPosition(n2 - (this.panel.width >> 1), n4 - (this.panel.height >> 1));
            this.panelTimer.setPosition(n2, n4);
        }
    }

    /**
     * Shows the pet's target indicator: n2 from 0 to 3 picks the sprite id and text color, n
     * becomes the timer status. Either argument negative hides both. The timer is centered above
     * the pet, pulled down or sideways into areaBounds, and the sprite sits to its right.
     */
    private void setSlotImage(final int n, final int n2) {
        if (n2 >= 0 && n >= 0) {
            switch (n2) {
                case 0: {
                    this.sliderSprite.setInt(377);
                    this.sliderSprite.textColor = 16711680;
                    break;
                }
                case 1: {
                    this.sliderSprite.setInt(376);
                    this.sliderSprite.textColor = 16711680;
                    break;
                }
                case 2: {
                    this.sliderSprite.setInt(375);
                    this.sliderSprite.textColor = 65280;
                    break;
                }
                case 3: {
                    this.sliderSprite.setInt(374);
                    this.sliderSprite.textColor = 65280;
                    break;
                }
            }
            if (n != this.sliderTimer.status) {
                this.sliderTimer.setStatus(n);
            }
            this.sliderSprite.visible = true;
            this.sliderTimer.visible = true;
            int n3 = this.pet.getRight() + this.pet.getLeft() >> 1;
            int n6 = this.pet.getTop() - (this.sliderTimer.height >> 1);
            this.sliderTimer.setPosition(n3, n6);
            if (this.sliderTimer.lastY < this.areaBounds[1]) {
                n6 += this.areaBounds[1] - this.sliderTimer.lastY;
            }
            if (this.sliderSprite.right > this.areaBounds[2]) {
                n3 += this.areaBounds[2] - this.sliderSprite.right;
            }
            else if (this.sliderTimer.lastX < this.areaBounds[0]) {
                n3 += this.areaBounds[0] - this.sliderTimer.lastX;
            }
            this.sliderTimer.setPosition(n3, n6);
            this.sliderSprite.setPosition(this.sliderTimer.right + (this.sliderSprite.width >> 1), this.sliderTimer.lastY);
            return;
        }
        this.sliderSprite.visible = false;
        this.sliderTimer.visible = false;
    }

    /**
     * n milliseconds add n * 4096 >> 11, which is 2n, so a full unit takes 2048 ms. Past 4096 the
     * value is set to 4096 and negated, so 4090 + 32 becomes -4096, and the marker's absolute
     * offset swings back and forth across the gauge.
     */
    private void stepAngle(final int n) {
        this.angle += n * 4096 >> 11;
        if (this.angle > 4096) {
            this.angle -= this.angle - 4096;
            this.angle = -this.angle;
        }
        final int abs = PetsApp.abs(PetsApp.mulFixed(this.angle, this.gauge.width));
        this.gaugeFill.setPosition(this.gauge.lastX + abs, this.gaugeFill.posY);
    }

    /**
     * Same ramp as stepAngle on pendingA.value: above 4096 it becomes -4096, so the value sweeps
     * from -4096 to 4096 again and again.
     */
    private void stepScale(final int n) {
        int n2;
        if ((n2 = this.pendingA.value + (n * 4096 >> 11)) > 4096) {
            n2 = -(n2 - (n2 - 4096));
        }
        this.pendingA.value = n2;
    }

    /**
     * Runs the cooldown choice. While pet.cooldownTimer is positive (phase 10 forces -1), shop
     * modes close and sideB counts down; when it ends, the bar hides and the pet is reset or
     * changes mode according to the phase.
     */
    private void updateSequence() {
        int p = this.pet.cooldownTimer;
        if (this.subState == 10) {
            p = -1;
        }
        if (p > 0) {
            this.exitShopMode();
            if (this.sideB != null) {
                if (!this.sideB.visible) {
                    this.sideB.visible = true;
                    int z = -1;
                    this.cardCount = 0;
                    // The pet reports its items into cards; the first card with id 1 or 2 decides
                    // which side is the expected one.
                    this.pet.reportItems(this);
                    for (int i = 0; i < this.cardCount; ++i) {
                        if (this.cards[i] != null) {
                            if ((z = this.cards[i].anchorY) == 1 || z == 2) {
                                break;
                            }
                            z = -1;
                        }
                    }
                    this.cardCount = 0;
                    Node child;
                    int pendingDir2;
                    // The cursor starts on the other side from pendingSlot, so the player has to
                    // move it to pick the expected side.
                    if (z == 2) {
                        child = this.buttonsA[2];
                        this.pendingSlot = 2;
                        this.pendingDir = 3;
                        pendingDir2 = 3;
                    }
                    else {
                        child = this.buttonsA[3];
                        this.pendingSlot = 3;
                        this.pendingDir = 2;
                        pendingDir2 = 2;
                    }
                    child.visible = true;
                    final Node other;
                    (other = this.buttonsA[pendingDir2]).visible = true;
                    if (this.cursorSprite != null) {
                        this.cursorSprite.setPosition(other.posX, other.posY);
                        this.cursorSprite.visible = true;
                    }
                }
                // Remaining cooldown as a fraction of 30000 ms, scaled to 4096: 15000 ms gives
                // 2048.
                this.sideB.value = (p << 12) / 30000;
            }
        }
        else if (this.sideB != null && this.sideB.visible) {
            this.sideB.visible = false;
            switch (this.subState) {
                case 7: {
                    break;
                }
                case 10: {
                    this.pet.setMode(9);
                    break;
                }
                default: {
                    // When the bar ends in other phases, the pet resets only if side 3 was the
                    // expected one.
                    if (this.pendingSlot == 3) {
                        this.pet.resetState();
                        this.setPhase(0);
                    }
                    break;
                }
            }
            this.resetMinigame();
        }
    }

    /**
     * Shows the portrait text for the item's stageStats entry when the item is listed in
     * moodTable; returns false only when no hint sprite exists.
     */
    private boolean pickItem(final int item) {
        if (this.hintSprite == null) {
            return false;
        }
        // PetTables.moodTable ends with a row whose first column is negative, and the loop stops
        // there.
        for (int i = 0; PetTables.moodTable[i][0] >= 0; ++i) {
            if (item == PetTables.moodTable[i][0]) {
                this.loadPortrait(PetsApp.getUpperResource(PetTables.stageStats[item][1]));
                break;
            }
        }
        return true;
    }

    /**
     * A missing resource leaves suspendMs unchanged, so the scene does not pause.
     */
    private void loadPortrait(final byte[] array) {
        if (array == null) {
            return;
        }
        this.hintSprite.setText(array, true);
        this.hintBox.visible = true;
        this.hintSprite.visible = true;
        this.suspendMs = 3000;
    }

    private void clearPortrait() {
        this.suspendMs = 0;
        this.hintSprite.visible = false;
        this.hintBox.visible = false;
    }

    /**
     * A non-null target gets focus; the type-3 pet starts the throw phase with pendingA from 0,
     * and the type-0 pet starts the gauge phase when the pet is above the floor. null cancels both
     * phases and returns to idle.
     */
    private void onEntityTouched(final Entity target) {
        if (target != null) {
            if (this.parentNode != null) {
                this.parentNode.requestFocus(target);
            }
            if (target == this.parentNode.findPet(3)) {
                this.pendingA.visible = true;
                this.pendingA.value = 0;
                this.lastTarget = target;
                this.setPhase(5);
            }
            else if (target == this.parentNode.findPet(0) && this.parentNode.isAboveFloor(this.pet)) {
                this.gauge.visible = true;
                this.gauge.value = this.pet.level;
                this.gaugeFill.visible = true;
                this.lastTarget = target;
                final Pet obj;
                (obj = this.parentNode.findPet(2)).targetValue = 405504;
                this.pet.startAction(2, 0, null);
                this.setPhase(4);
            }
        }
        else {
            this.pendingA.visible = false;
            this.gauge.visible = false;
            this.gaugeFill.visible = false;
            this.lastTarget = null;
            this.faceA.setInt(-1);
            this.angle = 0;
            this.setPhase(0);
            this.setSlotVisible(false);
        }
    }

    private void addCombo(final int n) {
        this.pushCombo(n);
    }

    /**
     * Writes an item id into the next scratch card; calls past 14 are dropped, and a missing card
     * still uses up its index. Callers reset cardCount to 0 before pet.reportItems fills it.
     */
    private void pushCombo(final int z) {
        if (this.cardCount >= this.cards.length) {
            return;
        }
        if (this.cards[this.cardCount] != null) {
            this.cards[this.cardCount].anchorY = z;
        }
        ++this.cardCount;
    }

    /**
     * Hides the choice buttons and cursor, clears the type-3 pet's target value when it is
     * visible, and clears the expected side.
     */
    private void resetMinigame() {
        for (int i = 0; i < 4; ++i) {
            if (this.buttonsA[i] != null) {
                this.buttonsA[i].visible = false;
            }
        }
        if (this.cursorSprite != null) {
            this.cursorSprite.visible = false;
        }
        final Pet obj;
        if ((obj = this.parentNode.findPet(3)) != null && obj.visible) {
            obj.targetValue = 0;
        }
        this.pendingSlot = -1;
    }

    private void cancelMinigame() {
        this.resetMinigame();
        this.setPhase(0);
    }

    /**
     * Row arrows are hidden inside the button loop, so a row with no bound buttons keeps its
     * arrows as they were.
     */
    private void cancelSequence() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < this.rowLens[i]; ++j) {
                if (this.rowButtons[i][j] != null) {
                    this.rowButtons[i][j].visible = false;
                }
                if (this.rowArrowA[i] != null) {
                    this.rowArrowA[i].visible = false;
                }
                if (this.rowArrowB[i] != null) {
                    this.rowArrowB[i].visible = false;
                }
            }
        }
        if (this.cursorSprite != null) {
            this.cursorSprite.visible = false;
        }
        this.setPhase(0);
    }

    /**
     * Cursor moves right across the visible buttons and scrolls when it hits the last one. With 3
     * buttons and 5 items, from position 2 the scroll goes 0, 1, 2 and then wraps to scroll 0,
     * position 0. With 2 items and 3 buttons, position 1 wraps to 0.
     */
    private void nextSlot() {
        int n;
        if (this.rowLens[this.selRow] <= 0) {
            return;
        }
        if (this.rowCounts[this.selRow] <= 0) {
            return;
        }
        if ((n = this.rowPos + 1) >= this.rowLens[this.selRow]) {
            if (this.scrollOff[this.selRow] < this.rowCounts[this.selRow] - this.rowLens[this.selRow]) {
                ++this.scrollOff[this.selRow];
                n = this.rowPos;
            }
            else {
                this.scrollOff[this.selRow] = 0;
                n = 0;
            }
            this.refreshSlots();
        }
        else if (n >= this.rowCounts[this.selRow]) {
            n = 0;
        }
        this.rowPos = n;
        this.updateCursor();
    }

    /**
     * Mirror of nextSlot: at position 0 it scrolls back, or jumps to the end when there is more
     * than a screenful, or else to the last item.
     */
    private void prevSlot() {
        int n;
        if (this.rowLens[this.selRow] <= 0) {
            return;
        }
        if (this.rowCounts[this.selRow] <= 0) {
            return;
        }
        if ((n = this.rowPos - 1) < 0) {
            if (this.scrollOff[this.selRow] > 0) {
                --this.scrollOff[this.selRow];
                n = this.rowPos;
                this.refreshSlots();
            }
            else if (this.rowCounts[this.selRow] > this.rowLens[this.selRow]) {
                this.scrollOff[this.selRow] = this.rowCounts[this.selRow] - this.rowLens[this.selRow];
                n = this.rowLens[this.selRow] - 1;
                this.refreshSlots();
            }
            else {
                n = this.rowCounts[this.selRow] - 1;
            }
        }
        this.rowPos = n;
        this.updateCursor();
    }

    /**
     * Opens the item rows from the pet's reported items. Only ids listed in moodTable are kept;
     * row 0 gets items at value 409600 or more and row 1 the rest. Selection starts on row 0 when
     * it holds anything.
     */
    private void openShop() {
        if (this.subState == 12) {
            return;
        }
        this.rowCounts[0] = 0;
        this.rowCounts[1] = 0;
        this.scrollOff[0] = 0;
        this.scrollOff[1] = 0;
        this.cardCount = 0;
        this.pet.reportItems(this);
        for (int i = 0; i < this.cardCount; ++i) {
            if (this.cards[i] != null) {
                final int z = this.cards[i].anchorY;
                for (int j = 0; PetTables.moodTable[j][0] >= 0; ++j) {
                    if (z == PetTables.moodTable[j][0]) {
                        if (this.pet.itemValues[z] < 409600) {
                            this.rowItems[1][this.rowCounts[1]] = z;
                            ++this.rowCounts[1];
                        }
                        else {
                            this.rowItems[0][this.rowCounts[0]] = z;
                            ++this.rowCounts[0];
                        }
                    }
                }
            }
        }
        this.cardCount = 0;
        if (this.rowCounts[0] > 0) {
            this.selRow = 0;
        }
        else {
            this.selRow = 1;
        }
        this.rowPos = 0;
        this.refreshSlots();
        this.updateCursor();
        for (int k = 0; k < 2; ++k) {
            // Arrows appear only for a row with more items than buttons.
            final boolean visible = this.rowCounts[k] > this.rowLens[k];
            if (this.rowArrowA[k] != null) {
                this.rowArrowA[k].visible = visible;
            }
            if (this.rowArrowB[k] != null) {
                this.rowArrowB[k].visible = visible;
            }
        }
        this.setPhase(12);
    }

    /**
     * Each visible button takes the item at scroll plus index: the status comes from stageStats
     * column 0 and the item id is kept in anchorX; buttons past the item count are hidden.
     */
    private void refreshSlots() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < this.rowLens[i]; ++j) {
                if (this.rowButtons[i][j] != null) {
                    if (this.scrollOff[i] + j < this.rowCounts[i]) {
                        final int item = this.rowItems[i][this.scrollOff[i] + j];
                        this.rowButtons[i][j].setStatus(PetTables.stageStats[item][0]);
                        this.rowButtons[i][j].anchorX = item;
                        this.rowButtons[i][j].visible = true;
                    }
                    else {
                        this.rowButtons[i][j].visible = false;
                    }
                }
            }
        }
    }

    private void updateCursor() {
        final Node child;
        if ((child = this.rowButtons[this.selRow][this.rowPos]) != null && this.cursorSprite != null) {
            this.cursorSprite.setPosition(child.posX, child.posY);
            this.cursorSprite.visible = true;
        }
    }

    /**
     * The choice list for an item is copied from PetTables.linkTable until a negative id ends it. The
     * last arg is then replaced with the item itself, so completing the sequence runs that item.
     * If no row matches, choiceCount stays -1, so the index choiceCount - 1 throws.
     */
    private void startRoulette(final int item) {
        int choiceCount = -1;
        final int choiceX = this.choiceX;
        final int choiceY = this.choiceY;
        this.choiceCount = -1;
        this.choiceIds[0] = -1;
        for (int i = 0; PetTables.moodTable[i][0] >= 0; ++i) {
            if (item == PetTables.moodTable[i][0]) {
                do {
                    ++this.choiceCount;
                    this.choiceIds[this.choiceCount] = PetTables.linkTable[i][this.choiceCount];
                    this.choiceArgs[this.choiceCount] = PetTables.transitionTable[i][this.choiceCount];
                } while (this.choiceIds[this.choiceCount] >= 0);
                choiceCount = this.choiceCount;
                this.choiceArgs[choiceCount - 1] = item;
                break;
            }
        }
        // Prompts are 102400 apart, 25 pixels, and centered on choiceX: three prompts start 25
        // pixels to its left.
        int n2 = choiceX - ((choiceCount - 1) * 102400 >> 1);
        for (int j = 0; j < choiceCount; ++j) {
            if (this.choices[j] != null) {
                this.choices[j].setStatus(this.choiceIds[j]);
                this.choices[j].setPosition(n2, choiceY);
                this.choices[j].visible = true;
            }
            n2 += 102400;
        }
        // choiceCount now counts progress, starting at step 0, with 5000 ms to finish.
        this.choiceCount = 0;
        this.choiceIdx = 5000;
        this.setPhase(7);
        final PetsApp app = PetsApp.instance;
        app.triggerEvent(64);
        app.triggerEvent(-2147483644);
    }

    /**
     * n is a direction from 0 to 3, 4 for the back key, or -1. A match advances, or on the last
     * step runs the item's action through the world. 4 aborts. Any other miss turns the prompt's
     * status up by 4 and pauses 750 ms in phase 13 before ending.
     */
    private void stepRoulette(final int n) {
        if (n == this.choiceIds[this.choiceCount]) {
            if (this.choiceIds[this.choiceCount + 1] < 0) {
                this.stopRoulette();
                this.parentNode.runAction(this.choiceArgs[this.choiceCount]);
                this.setPhase(0);
                this.specialA = null;
            }
            else {
                // Intermediate steps set the pet's mode from choiceArgs.
                this.pet.setMode(this.choiceArgs[this.choiceCount]);
                if (this.choices[this.choiceCount] != null) {
                    this.choices[this.choiceCount].visible = false;
                }
                ++this.choiceCount;
            }
            return;
        }
        final PetsApp app = PetsApp.instance;
        if (n == -1) {
            app.triggerEvent(128);
        }
        else {
            if (n == 4) {
                this.stopRoulette();
                this.pet.stopChasing();
                this.setPhase(0);
                return;
            }
            app.triggerEvent(2048);
        }
        if (this.choices[this.choiceCount] != null) {
            int n2 = ((Timer)this.choices[this.choiceCount]).status;
            n2 += 4;
            this.choices[this.choiceCount].setStatus(n2);
        }
        this.choiceIdx = 750;
        // Set directly rather than through setPhase, so the faces keep their ids during the pause.
        this.subState = 13;
    }

    private void stopRoulette() {
        for (int i = 0; i < 5; ++i) {
            if (this.choices[i] != null) {
                this.choices[i].visible = false;
            }
        }
        if (this.sideB != null) {
            this.sideB.visible = false;
        }
    }

    /**
     * Builds a four-step direction sequence from one random number, three bits per step, drawing
     * from a bag of eight slots mapped in pairs to directions 3, 0, 2 and 1. A used slot is
     * skipped by probing forward with wrap; two draws of 5 give slot 5 (direction 2) and then slot
     * 6 (direction 1).
     */
    private void startSpin() {
        final int choiceX = this.choiceX;
        final int choiceY = this.choiceY;
        int a1 = PetsApp.nextRandom();
        final int[] array = new int[8];
        for (int i = 0; i < 8; ++i) {
            array[i] = 1;
        }
        this.choiceCount = -1;
        this.spinCount = 0;
        this.choiceIds[0] = -1;
        // 每个方向最多出现两次
        for (int j = 0; j < 4; ++j) {
            int n = a1 & 0x7;
            a1 >>= 3;
            while (array[n] == 0) {
                if (++n >= 8) {
                    n = 0;
                }
            }
            --array[n];
            switch (n) {
                case 0:
                case 1: {
                    this.choiceIds[j] = 3;
                    break;
                }
                case 2:
                case 3: {
                    this.choiceIds[j] = 0;
                    break;
                }
                case 4:
                case 5: {
                    this.choiceIds[j] = 2;
                    break;
                }
                case 6:
                case 7: {
                    this.choiceIds[j] = 1;
                    break;
                }
            }
        }
        // The fifth entry ends the sequence, so stepSpin knows step 3 is the last.
        this.choiceIds[4] = -1;
        // Four prompts at 25-pixel spacing are centered by starting 1.5 spacings, 153600, left of
        // choiceX.
        int n2 = choiceX - (3 * 102400 >> 1);
        for (int k = 0; k < 4; ++k) {
            if (this.choices[k] != null) {
                this.choices[k].setStatus(this.choiceIds[k]);
                this.choices[k].setPosition(n2, choiceY);
                this.choices[k].visible = true;
            }
            n2 += 102400;
        }
        this.choiceCount = 0;
        // 7000 ms for the whole sequence; updateGame counts this down and calls stepSpin(-1) when
        // it runs out.
        this.choiceIdx = 7000;
        this.setPhase(6);
        if (this.pollTimer != null) {
            final int n3 = this.pet.getLeft() + (this.pet.width >> 1);
            final int top = this.pet.getTop();
            this.pollTimer.setPosition(n3, top);
        }
    }

    /**
     * A matching direction advances and moves pollTimer to that side of the pet (0 top, 1 right, 2
     * bottom, 3 left); the last match scores 4 through endMinigame. A miss, back (4) or timeout
     * (-1) ends with spinCount as the score, 0 to 3.
     */
    private void stepSpin(final int n) {
        if (n == this.choiceIds[this.choiceCount]) {
            if (this.choiceIds[this.choiceCount + 1] < 0) {
                PetsApp.instance.triggerEvent(256);
                this.stopRoulette();
                this.parentNode.endMinigame(4);
                this.setPhase(0);
            }
            else {
                if (this.choices[this.choiceCount] != null) {
                    this.choices[this.choiceCount].visible = false;
                }
                ++this.choiceCount;
                ++this.spinCount;
                if (this.pollTimer != null) {
                    int posX = this.pollTimer.posX;
                    int posY = this.pollTimer.posY;
                    switch (n) {
                        case 0: {
                            posX = this.pet.getLeft() + (this.pet.width >> 1);
                            posY = this.pet.getTop();
                            break;
                        }
                        case 1: {
                            posX = this.pet.getRight();
                            posY = this.pet.getTop() + (this.pet.height >> 1);
                            break;
                        }
                        case 2: {
                            posX = this.pet.getLeft() + (this.pet.width >> 1);
                            posY = this.pet.getBottom();
                            break;
                        }
                        case 3: {
                            posX = this.pet.getLeft();
                            posY = this.pet.getTop() + (this.pet.height >> 1);
                            break;
                        }
                    }
                    this.pollTimer.setPosition(posX, posY);
                    this.setSlotVisible(true);
                }
            }
        }
        else {
            final PetsApp app = PetsApp.instance;
            if (n == -1) {
                app.triggerEvent(128);
            }
            else if (n != 4) {
                app.triggerEvent(2048);
            }
            this.stopRoulette();
            this.parentNode.endMinigame(this.spinCount);
            this.setPhase(0);
        }
    }

    /**
     * Rebuilds the shop list: a fixed first entry, one entry from bodyParts column 1 for each room
     * other than the current one, then two fixed entries. The label is then shown for the row
     * under the cursor.
     */
    private final void buildShopList() {
        final PetsApp app = PetsApp.instance;
        this.shopCount = 0;
        this.addShopEntry(99, 122, -1);
        for (int i = 0; i < 2; ++i) {
            if (app.getRoom() != i) {
                this.addShopEntry(PetTables.bodyParts[i][1], PetTables.bodyParts[i][1], -1);
            }
        }
        this.addShopEntry(112, 112, -1);
        this.addShopEntry(169, 169, -1);
        this.showShopGroup();
        if (this.shopCount > 0) {
            this.showShopItem();
        }
        else if (this.shopLabel != null) {
            this.shopLabel.setInt(167);
        }
    }

    /**
     * Only shows the arrows; it never hides them, closeShopMenu does.
     */
    private final void showShopGroup() {
        if (this.shopCount > 0) {
            if (this.shopA != null) {
                this.shopA.visible = true;
            }
            if (this.shopB != null) {
                this.shopB.visible = true;
            }
        }
    }

    private final void showShopItem() {
        if (this.shopLabel != null) {
            final int n = this.shopRow[this.shopPage] + this.shopScroll[this.shopPage];
            this.shopLabel.setInt(this.shopEntries[n][0]);
        }
    }

    /**
     * Cursor moves down a five-row window with the same scroll and wrap rules as nextSlot; with 4
     * entries, row 3 wraps to 0.
     */
    private final void nextShopItem() {
        if (this.shopCount <= 0) {
            return;
        }
        int n;
        if ((n = this.shopRow[this.shopPage] + 1) >= 5) {
            if (this.shopScroll[this.shopPage] < this.shopCount - 5) {
                ++this.shopScroll[this.shopPage];
                n = this.shopRow[this.shopPage];
            }
            else {
                this.shopScroll[this.shopPage] = 0;
                n = 0;
            }
            this.showShopGroup();
        }
        else if (n >= this.shopCount) {
            n = 0;
        }
        this.shopRow[this.shopPage] = n;
        this.showShopItem();
    }

    /**
     * Mirror of nextShopItem; with more than 5 entries, going up from the top jumps to scroll
     * shopCount - 5, row 4.
     */
    private final void prevShopItem() {
        if (this.shopCount <= 0) {
            return;
        }
        int n;
        if ((n = this.shopRow[this.shopPage] - 1) < 0) {
            if (this.shopScroll[this.shopPage] > 0) {
                --this.shopScroll[this.shopPage];
                n = this.shopRow[this.shopPage];
                this.showShopGroup();
            }
            else if (this.shopCount > 5) {
                this.shopScroll[this.shopPage] = this.shopCount - 5;
                n = 4;
                this.showShopGroup();
            }
            else {
                n = this.shopCount - 1;
            }
        }
        this.shopRow[this.shopPage] = n;
        this.showShopItem();
    }

    /**
     * Counts up and wraps to 0 at the limit; with limit 3, 2 becomes 0. openShopMenu sets page 0's
     * kind to 158, so on that page the left and right keys change nothing.
     */
    private final void incShopItem() {
        if (this.shopKinds[this.shopPage] == 112) {
            final int n = this.shopRow[this.shopPage] + this.shopScroll[this.shopPage];
            if (this.itemMaxes[n] > 1) {
                if (++this.itemCounts[n] >= this.itemMaxes[n]) {
                    this.itemCounts[n] = 0;
                }
                this.buildShopList();
            }
        }
    }

    /**
     * Counts down and wraps to the limit minus one.
     */
    private final void decShopItem() {
        if (this.shopKinds[this.shopPage] == 112) {
            final int n = this.shopRow[this.shopPage] + this.shopScroll[this.shopPage];
            if (this.itemMaxes[n] > 1) {
                if (--this.itemCounts[n] < 0) {
                    this.itemCounts[n] = this.itemMaxes[n] - 1;
                }
                this.buildShopList();
            }
        }
    }

    /**
     * Opens on page 0 with row 2 preselected; the shop already open (phase 1) makes this a no-op.
     */
    private final void openShopMenu() {
        if (this.subState == 1) {
            return;
        }
        this.shopPage = 0;
        this.shopRow[this.shopPage] = 2;
        this.shopScroll[this.shopPage] = 0;
        this.shopFlags[this.shopPage] = 158;
        this.shopKinds[this.shopPage] = 158;
        this.buildShopList();
        if (this.topBar != null) {
            this.topBar.visible = true;
        }
        if (this.shopLabel != null) {
            this.shopLabel.visible = true;
        }
        this.setPhase(1);
    }

    private final void closeShopMenu() {
        if (this.shopA != null) {
            this.shopA.visible = false;
        }
        if (this.shopB != null) {
            this.shopB.visible = false;
        }
        if (this.topBar != null) {
            this.topBar.visible = false;
        }
        if (this.shopLabel != null) {
            this.shopLabel.visible = false;
        }
        this.setPhase(0);
    }

    private final void selectShopItem() {
        if (this.shopCount <= 0) {
            return;
        }
        final PetsApp app = PetsApp.instance;
        final int d3 = this.shopRow[this.shopPage] + this.shopScroll[this.shopPage];
        // Actions 112 and 122 open the grid and the task list. 169 opens the pet's progress page.
        // 175 and 176 are passed to the app as commands.
        switch (this.shopEntries[d3][1]) {
            case 112: {
                this.enterGrid();
                return;
            }
            case 122: {
                this.enterTaskList();
                return;
            }
            case 169: {
                app.showResultText();
                break;
            }
            case 175:
            case 176: {
                app.handleCommand(this.shopEntries[d3][1], 35);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Entries past 32 are dropped without notice.
     */
    private final void addShopEntry(final int n, final int n2, final int n3) {
        if (this.shopCount >= 32) {
            return;
        }
        this.shopEntries[this.shopCount][0] = n;
        this.shopEntries[this.shopCount][1] = n2;
        this.shopEntries[this.shopCount][2] = n3;
        ++this.shopCount;
    }

    /**
     * Leaves any shop-related phase: phases 1 to 3 are remembered in lastScreen and closed, and
     * the gauge or throw phase is cancelled as if the target was released.
     */
    private final void exitShopMode() {
        switch (this.subState) {
            case 1:
            case 2:
            case 3: {
                // hideAll sets phase 1 and closeShopMenu then sets phase 0, so the scene ends up
                // idle.
                this.lastScreen = this.subState;
                this.hideAll();
                this.closeShopMenu();
                return;
            }
            case 4:
            case 5: {
                this.onEntityTouched((Entity)null);
                break;
            }
        }
    }

    private final void addSlotEntry(final int n, final int n2, final int n3) {
        if (this.gridEntryCount >= 32) {
            return;
        }
        this.gridEntries[this.gridEntryCount][0] = n;
        this.gridEntries[this.gridEntryCount][1] = n2;
        this.gridEntries[this.gridEntryCount][2] = n3;
        ++this.gridEntryCount;
    }

    /**
     * Leaves the grid or task list back to the shop menu; the grid arrows and icons must be bound
     * because they are hidden without checks.
     */
    private final void hideAll() {
        this.gridUp.visible = false;
        this.gridDown.visible = false;
        this.gridLeft.visible = false;
        this.gridRight.visible = false;
        for (int i = 0; i < 2; ++i) {
            if (this.gridSlots[i] != null) {
                this.gridSlots[i].visible = false;
            }
            if (this.gridLabels[i] != null) {
                this.gridLabels[i].visible = false;
            }
        }
        if (this.titleSprite != null) {
            this.titleSprite.visible = false;
        }
        if (this.iconA != null) {
            this.iconA.visible = false;
        }
        if (this.iconTimer != null) {
            this.iconTimer.visible = false;
        }
        this.setPhase(1);
    }

    /**
     * Moves the highlight box over the row under the cursor, keeping its own x and taking the
     * row's size.
     */
    private final void positionRightPreview() {
        final Node child;
        if ((child = this.gridSlots[this.gridCursor]) != null && this.gridRight != null) {
            this.gridRight.setPosition(this.gridRight.posX, child.posY);
            this.gridRight.width = child.width;
            this.gridRight.height = child.height;
            this.gridRight.visible = true;
        }
    }

    /**
     * Builds the action grid from the 12 rows of PetTables.itemSlots that are enabled (column 3)
     * and match the pet type's bit in column 6. Rows with column 4 set are free; the others show
     * their cost from column 2. The last entry, id 1000, is the exit.
     */
    private final void buildGrid() {
        if (this.subState == 2) {
            return;
        }
        final PetsApp app = PetsApp.instance;
        int mask = 0;
        for (int i = 0; i < 2; ++i) {
            // Rows are stretched to the right edge of their label nodes.
            if (this.gridSlots[i] != null && this.gridLabels[i] != null) {
                this.gridSlots[i].width = this.gridLabels[i].right - this.gridSlots[i].lastX;
            }
        }
        this.gridEntryCount = 0;
        switch (app.getRoom()) {
            case 0: {
                mask = 1;
                break;
            }
            case 1: {
                mask = 2;
                break;
            }
        }
        for (int j = 0; j < 12; ++j) {
            if (PetTables.itemSlots[j][3] != 0 && (PetTables.itemSlots[j][6] & mask) != 0x0) {
                if (PetTables.itemSlots[j][4] != 0) {
                    this.addSlotEntry(PetTables.itemSlots[j][0], j, -1);
                }
                else {
                    this.addSlotEntry(PetTables.itemSlots[j][0], j, PetTables.itemSlots[j][2]);
                }
            }
        }
        // The exit entry is always added, so a room with no matching rows still lists one entry.
        this.addSlotEntry(152, 1000, -1);
        this.refreshGrid();
        if (this.gridEntryCount > 0) {
            this.positionRightPreview();
        }
        else if (this.gridRight != null) {
            this.gridRight.visible = false;
        }
    }

    /**
     * Fills the two visible rows from gridOffset: a cost of 0 or more shows text built from the
     * label and the cost, and a cost of -1 shows the plain label id. The arrows are shown only for
     * more than two entries and never hidden here.
     */
    private final void refreshGrid() {
        final PetsApp app = PetsApp.instance;
        for (int i = 0; i < 2; ++i) {
            if (this.gridSlots[i] != null) {
                if (this.gridOffset + i < this.gridEntryCount) {
                    final int n2 = this.gridEntries[this.gridOffset + i][0];
                    final int n3 = this.gridEntries[this.gridOffset + i][2];
                    if (n3 >= 0) {
                        this.gridSlots[i].setText(app.buildText(n2, n3), true);
                    }
                    else {
                        this.gridSlots[i].setInt(n2);
                    }
                    this.gridSlots[i].visible = true;
                }
                else {
                    this.gridSlots[i].visible = false;
                }
            }
        }
        if (this.gridEntryCount > 2) {
            this.gridUp.visible = true;
            this.gridDown.visible = true;
        }
    }

    /**
     * Two-row window with the same scroll and wrap rules as nextSlot; the highlight follows the
     * cursor.
     */
    private final void gridNext() {
        if (this.gridEntryCount <= 0) {
            return;
        }
        int n;
        if ((n = this.gridCursor + 1) >= 2) {
            if (this.gridOffset < this.gridEntryCount - 2) {
                ++this.gridOffset;
                n = this.gridCursor;
            }
            else {
                this.gridOffset = 0;
                n = 0;
            }
            this.refreshGrid();
        }
        else if (n >= this.gridEntryCount) {
            n = 0;
        }
        this.gridCursor = n;
        this.positionRightPreview();
    }

    /**
     * Mirror of gridNext; from the top with more than two entries it jumps to the last two.
     */
    private final void gridPrev() {
        if (this.gridEntryCount <= 0) {
            return;
        }
        int n;
        if ((n = this.gridCursor - 1) < 0) {
            if (this.gridOffset > 0) {
                --this.gridOffset;
                n = this.gridCursor;
                this.refreshGrid();
            }
            else if (this.gridEntryCount > 2) {
                this.gridOffset = this.gridEntryCount - 2;
                n = 1;
                this.refreshGrid();
            }
            else {
                n = this.gridEntryCount - 1;
            }
        }
        this.gridCursor = n;
        this.positionRightPreview();
    }

    /**
     * Opens the grid at the first entry; a grid already open makes this a no-op.
     */
    private final void enterGrid() {
        if (this.subState == 2) {
            return;
        }
        this.gridCursor = 0;
        this.gridOffset = 0;
        this.buildGrid();
        if (this.gridLeft != null) {
            this.gridLeft.visible = true;
        }
        if (this.titleSprite != null) {
            this.titleSprite.visible = true;
        }
        if (this.iconA != null) {
            this.iconA.visible = true;
        }
        if (this.iconTimer != null) {
            this.iconTimer.visible = true;
        }
        this.setPhase(2);
    }

    /**
     * Acts on the entry under the cursor. 1000 closes everything and returns focus to the pet.
     * Free rows (column 4 set) close the menu and let the world spawn the entity; rows 9 and 10
     * also start the direction sequence. Paid rows run an action from column 5.
     */
    private final void activateGrid() {
        if (this.gridEntryCount <= 0) {
            return;
        }
        final PetsApp app = PetsApp.instance;
        final int n;
        if ((n = this.gridEntries[this.gridCursor + this.gridOffset][1]) == 1000) {
            this.hideAll();
            this.closeShopMenu();
            if (this.pet.target != null) {
                this.pet.target.visible = false;
            }
            this.pet.stopChasing();
            this.parentNode.cleanupEntities();
            this.parentNode.requestFocus(this.pet);
            this.setPhase(0);
            return;
        }
        if (PetTables.itemSlots[n][4] != 0) {
            this.hideAll();
            this.closeShopMenu();
            switch (n) {
                case 9:
                case 10: {
                    Entity body;
                    // For rows 9 and 10, a pet outside regionC is first moved onto the type-2 pet.
                    if (!this.parentNode.isInBounds(this.pet) && (body = this.parentNode.findPet(2)) != null) {
                        final int n2 = body.worldX;
                        final int n3 = body.worldY;
                        this.pet.setWorldPosition(n2, n3, this.pet.worldZ);
                    }
                    this.startSpin();
                    this.parentNode.interact(n);
                    if (n == 9) {
                        this.parentNode.runAction(2100);
                        return;
                    }
                    this.parentNode.runAction(2200);
                    return;
                }
                default: {
                    this.parentNode.interact(n);
                    return;
                }
            }
        }
        if (PetTables.itemSlots[n][4] == 0) {
            int n5;
            // Paid actions take their cost off the coins. When
            // there are not enough coins, a notice dialog with slot value 13 opens instead.
            if ((n5 = PetTables.itemSlots[n][2]) <= app.getCoins()) {
                this.hideAll();
                this.closeShopMenu();
                app.spendCoins(n5);
                this.parentNode.syncPets();
                // Column 5 picks actions 1300 to 1800 in steps of 100: column value 2 runs 1500.
                switch (PetTables.itemSlots[n][5]) {
                    case 0: {
                        this.parentNode.runAction(1300);
                        break;
                    }
                    case 1: {
                        this.parentNode.runAction(1400);
                        break;
                    }
                    case 2: {
                        this.parentNode.runAction(1500);
                        break;
                    }
                    case 3: {
                        this.parentNode.runAction(1600);
                        break;
                    }
                    case 4: {
                        this.parentNode.runAction(1700);
                        break;
                    }
                    case 5: {
                        this.parentNode.runAction(1800);
                        break;
                    }
                }
            }
            else {
                final ContainerNode screen = new ContainerNode(2, 94, 94, null);
                screen.handleSlotEntry(13, -1);
                app.enqueueScreen(screen);
            }
        }
    }

    /**
     * Lists every moodTable item with its label and the integer part of the pet's value for it:
     * 409600 shows as 100.
     */
    private final void buildTaskList() {
        if (this.subState == 3) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (this.gridSlots[i] != null && this.gridLabels[i] != null) {
                final int n = this.gridLabels[i].lastX - this.gridSlots[i].lastX;
                // Rows end 16384, four pixels, before their label, which shows the number.
                this.gridSlots[i].width = n - 16384;
            }
        }
        this.gridEntryCount = 0;
        for (int j = 0; PetTables.moodTable[j][0] >= 0; ++j) {
            final int t = this.pet.itemValues[PetTables.moodTable[j][0]];
            this.addSlotEntry(PetTables.moodTable[j][1], PetTables.moodTable[j][0], t >> 12);
        }
        this.refreshTaskList();
    }

    /**
     * Like refreshGrid, but each row shows a label id and writes the number into the label node's
     * value.
     */
    private final void refreshTaskList() {
        for (int i = 0; i < 2; ++i) {
            if (this.gridSlots[i] != null) {
                if (this.gridOffset + i < this.gridEntryCount) {
                    this.gridSlots[i].setInt(this.gridEntries[this.gridOffset + i][0]);
                    this.gridSlots[i].visible = true;
                    if (this.gridLabels[i] != null) {
                        this.gridLabels[i].value = this.gridEntries[this.gridOffset + i][2];
                        this.gridLabels[i].visible = true;
                    }
                }
                else {
                    this.gridSlots[i].visible = false;
                    if (this.gridLabels[i] != null) {
                        this.gridLabels[i].visible = false;
                    }
                }
            }
        }
        if (this.gridEntryCount > 2) {
            this.gridUp.visible = true;
            this.gridDown.visible = true;
        }
    }

    /**
     * Pages by gridSpan only while a full page remains: with span 2 and 7 entries, offset 4 moves
     * to 6 and stops there.
     */
    private final void pageDown() {
        if (this.gridOffset < this.gridEntryCount - this.gridSpan) {
            this.gridOffset += this.gridSpan;
            this.refreshTaskList();
        }
    }

    /**
     * The offset only moves in gridSpan steps from 0, so paging back lands on 0 exactly.
     */
    private final void pageUp() {
        if (this.gridOffset > 0) {
            this.gridOffset -= this.gridSpan;
            this.refreshTaskList();
        }
    }

    /**
     * Opens the task list at the top; a list already open makes this a no-op.
     */
    private final void enterTaskList() {
        if (this.subState == 3) {
            return;
        }
        this.gridCursor = 0;
        this.gridOffset = 0;
        this.buildTaskList();
        if (this.gridLeft != null) {
            this.gridLeft.visible = true;
        }
        this.setPhase(3);
    }

    /**
     * Called by onPreUpdate: a running direction sequence is failed unless a confirmation was
     * shown or a dialog was just queued, in which case the flags are only cleared.
     */
    private void handleMinorAction() {
        if (!this.grabbed && !this.skipNext) {
            if (this.subState == 6) {
                this.stepSpin(-1);
            }
        }
        else {
            this.grabbed = false;
            this.skipNext = false;
        }
    }

    /**
     * Runs after the frame: being the transition screen defers the exit confirmation to the next
     * updateGame; being the top screen asks for it now.
     */
    private void checkFocus() {
        final PetsApp app = PetsApp.instance;
        if (app.transitionScreen == this) {
            this.exitFlag = true;
            return;
        }
        if (app.topScreen() == this) {
            this.grabbed = app.showConfirm();
        }
    }

    /**
     * Finishes scene setup after both layouts exist: the world runs its own getResult and sort,
     * faces and area are saved, the 14 scratch cards are created one level above pollTimer, and
     * all overlays start hidden.
     */
    private int onEnterScene() {
        this.pet = this.parentNode.petAi;
        this.parentNode.getResult();
        this.parentNode.sortChildren();
        int n = 0;
        this.faceA = (IconSprite)this.specialA;
        this.faceB = (IconSprite)this.specialB;
        this.areaSaved[0] = this.areaBounds[0];
        this.areaSaved[2] = this.areaBounds[2];
        this.areaSaved[1] = this.areaBounds[1];
        this.areaSaved[3] = this.areaBounds[3];
        if (this.pollTimer != null) {
            n = this.pollTimer.level + 4096;
        }
        for (int i = 0; i < 14; ++i) {
            this.cards[i] = new IconSprite();
            if (this.cards[i] != null) {
                this.cards[i].visible = false;
                this.cards[i].alignH = 1;
                this.cards[i].alignV = 1;
                this.cards[i].setLevel(n);
                this.addChild(this.cards[i]);
            }
        }
        // closeShopMenu also sets phase 0 through setPhase, which initialises the faces.
        this.closeShopMenu();
        this.updateSlider(-1);
        this.setSlotImage(-1, -1);
        return this.updateSelection();
    }

    /**
     * The world saves and releases its children before the scene does the same.
     */
    private int closeScene() {
        this.parentNode.getNextStep();
        return this.finishScreen();
    }

    /**
     * Binds each layout node to a role by anchorX. Ranges take an index from the id, so 2210 to
     * 2214 become row-0 buttons 0 to 4. Row lengths and gridSpan grow to the highest index plus
     * one. Ids 2000 and 2001 only set style 5.
     */
    private boolean acceptNode(final Node node) {
        final int basic = node.anchorX;
        final boolean b1 = this.acceptBasic(node);
        if (basic != 2000 && basic != 2001) {
            if (basic == 2002) {
                // The play area also becomes the world's clip, so world drawing stays inside it.
                this.areaBounds[0] = node.lastX;
                this.areaBounds[1] = node.lastY;
                this.areaBounds[2] = node.right;
                this.areaBounds[3] = node.bottom;
                this.parentNode.setClip(this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3]);
            }
            else if (basic == 6002) {
                this.timer = (Timer)node;
            }
            else if (basic == 2100) {
                this.titleSprite = (IconSprite)node;
                this.titleSprite.anchorY = -1;
            }
            else if (basic == 2101) {
                (this.iconA = node).style = 5;
            }
            else if (basic == 2102) {
                this.iconTimer = (Timer)node;
            }
            else if (basic == 2110) {
                this.bubble = (IconSprite)node;
            }
            else if (basic == 2120) {
                // extraList must already exist; handleDialog creates it right before reading this
                // layout.
                this.extraList.addElement(node);
            }
            else if (basic == 2121) {
                this.extraList.addElement(node);
            }
            else if (basic == 2130) {
                (this.hintSprite = (IconSprite)node).textColor = 0;
            }
            else if (basic == 2135) {
                (this.anchorNode = node).style = 6;
            }
            else if (basic == 2133) {
                (this.hintBox = node).style = 9;
            }
            else if (4001 <= basic && basic < 4006) {
                // 4001 to 4005 become dots 0 to 4.
                final int i = basic - 4001;
                node.style = 1;
                this.dots[i] = node;
            }
            else if (basic == 4200) {
                this.pollTimer = (Timer)node;
                this.pollBounds[0] = this.pollTimer.lastX;
                this.pollBounds[2] = this.pollTimer.right;
                this.pollBounds[1] = this.pollTimer.lastY;
                this.pollBounds[3] = this.pollTimer.bottom;
            }
            else if (basic == 4202) {
                (this.pendingA = node).style = 10;
            }
            else if (basic == 4204) {
                (this.gauge = node).style = 13;
            }
            else if (basic == 4205) {
                this.gaugeFill = (Timer)node;
            }
            else if (basic == 7001) {
                (this.panel = node).style = 9;
            }
            else if (basic == 7002) {
                this.panelTimer = (Timer)node;
            }
            else if (basic == 7003) {
                (this.panelSprite = (IconSprite)node).textColor = 0;
            }
            else if (basic == 8001) {
                this.sliderTimer = (Timer)node;
            }
            else if (basic == 8003) {
                this.sliderSprite = (IconSprite)node;
            }
            else if (basic == 8004) {
                (this.frame = node).style = 8;
            }
            else if (basic == 6007) {
                (this.sideB = node).style = 11;
            }
            else if (2200 <= basic && basic < 2204) {
                // Nodes bound to Timer fields must be type-2 records, or the cast fails.
                this.buttonsA[basic - 2200] = (Timer)node;
            }
            else if (2210 <= basic && basic < 2215) {
                int j = basic - 2210;
                this.rowButtons[0][j] = (Timer)node;
                if (++j > this.rowLens[0]) {
                    this.rowLens[0] = j;
                }
            }
            else if (2220 <= basic && basic < 2225) {
                int j = basic - 2220;
                this.rowButtons[1][j] = (Timer)node;
                if (++j > this.rowLens[1]) {
                    this.rowLens[1] = j;
                }
            }
            else if (basic == 2400) {
                this.cursorSprite = (Timer)node;
            }
            else if (2230 <= basic && basic < 2235) {
                final int j = basic - 2230;
                this.choices[j] = (Timer)node;
                this.choiceX = this.choices[j].posX;
                this.choiceY = this.choices[j].posY;
            }
            else if (basic == 2500) {
                (this.topBar = node).style = 5;
            }
            else if (basic == 2501) {
                this.shopLabel = (IconSprite)node;
            }
            else if (basic == 2502) {
                this.shopA = node;
            }
            else if (basic == 2503) {
                this.shopB = node;
            }
            else if (basic == 2600) {
                (this.gridLeft = node).style = 5;
            }
            else if (basic == 2602) {
                this.gridUp = node;
            }
            else if (basic == 2603) {
                this.gridDown = node;
            }
            else if (basic == 2606) {
                (this.gridRight = node).value = 5925821;
            }
            else if (2610 <= basic && basic < 2615) {
                int j = basic - 2610;
                this.gridButtons[j] = (Timer)node;
                if (++j > this.gridSpan) {
                    this.gridSpan = j;
                }
            }
            else if (2630 <= basic && basic < 2635) {
                int j = basic - 2630;
                this.gridSlots[j] = (IconSprite)node;
                if (++j > this.gridSpan) {
                    this.gridSpan = j;
                }
            }
            else if (2640 <= basic && basic < 2645) {
                int j = basic - 2640;
                node.style = 7;
                this.gridLabels[j] = node;
                if (++j > this.gridSpan) {
                    this.gridSpan = j;
                }
            }
            else if (basic == 2701) {
                this.rowArrowA[0] = node;
            }
            else if (basic == 2702) {
                this.rowArrowB[0] = node;
            }
        }
        else {
            node.style = 5;
        }
        return b1;
    }

    private static void paintStatic(final Graphics graphics, final int n) {
        final PetsApp app = PetsApp.instance;
        app.paintProgress(graphics, n);
    }

    /**
     * Build step for the scene. Step 0 creates the hidden world; every step is passed to the
     * world, and once it reaches 100 the scene's own layout is read and a portrait timer is added
     * with sprite 11 or 10 depending on getGender. Returns the world's progress.
     */
    private int handleDialog(final int n) {
        final PetsApp app = PetsApp.instance;
        if (n == 0) {
            this.parentNode = new ContainerNode(5);
            this.addChild(this.parentNode);
            this.parentNode.setLevel(-1);
            this.parentNode.visible = false;
        }
        final int updateByState;
        if ((updateByState = this.parentNode.updateByState(n)) >= 100) {
            this.extraList = new Vector();
            this.buildChildren();
            final Timer portrait = new Timer();
            if (app.getGender() == 1) {
                portrait.setSprite(11);
            }
            else {
                portrait.setSprite(10);
            }
            this.addChild(portrait);
            if (this.anchorNode != null) {
                portrait.setPosition(this.anchorNode.posX, this.anchorNode.posY);
                portrait.setLevel(this.anchorNode.level + 4096);
            }
        }
        return updateByState;
    }

    /**
     * Per-tick scene update; i is the elapsed milliseconds. It ticks the world and overlays, runs
     * the pause after a portrait, steps the timed phases, keeps the pet's indicators placed and
     * opens any queued text dialog.
     */
    private void updateGame(final int i) {
        final PetsApp app = PetsApp.instance;
        int request = this.pet.lowestStat;
        int level = this.pet.targetY;
        int icon = this.pet.targetX;
        if (this.exitFlag) {
            this.grabbed = app.showConfirm();
            // Once the confirmation is showing, the rest of the tick is skipped.
            if (this.grabbed) {
                this.exitFlag = false;
                return;
            }
        }
        if ((level != -1 || icon != -1) && this.timeLeft == 0) {
            this.timeLeft = 3000;
        }
        if (this.pollTimer != null) {
            this.pollTimer.onTick(i);
        }
        // The world is not ticked here during the grid and task list.
        if (this.subState != 2 && this.subState != 3) {
            this.parentNode.onTick(i);
        }
        for (int j = 0; j < 5; ++j) {
            if (this.dots[j] != null) {
                this.dots[j].value = this.pet.stats[j];
            }
        }
        // The coin text is rebuilt only when the count changes.
        if (this.titleSprite != null && this.titleSprite.anchorY != app.getCoins()) {
            this.titleSprite.anchorY = app.getCoins();
            this.titleSprite.setNumber(this.titleSprite.anchorY, true);
        }
        this.updateStatusBar();
        if (this.subState != 6) {
            this.updateSequence();
        }
        // The panel is hidden early and shown again below with the final request, so a phase that
        // clears request leaves it hidden.
        this.updateSlider(-1);
        this.tickTimers(i);
        if (this.suspendMs > 0) {
            this.suspendMs -= i;
            if (this.suspendMs <= 0) {
                this.clearPortrait();
                // pendingMsg is acted on once when the pause ends and then reset to -1.
                if (this.pendingMsg >= 0) {
                    if (this.confirmed) {
                        this.startRoulette(this.pendingMsg);
                        this.confirmed = false;
                    }
                    else if (this.pendingMsg == 50) {
                        this.pet.clearPending();
                        this.pet.resetState();
                        this.setPhase(0);
                        this.setSlotVisible(false);
                    }
                    else {
                        this.parentNode.runAction(this.pendingMsg);
                    }
                    this.pendingMsg = -1;
                }
            }
            return;
        }
        switch (this.subState) {
            case 0: {
                // In idle, specialA comes back only when the pet has no low stat, item, cooldown
                // or mode 12, which re-enables the shop key.
                if (this.specialA == null && this.subState == 0 && this.pet.lowestStat == -1 && this.pet.currentItem == -1 && this.pet.cooldownTimer <= 0 && this.pet.currentMode != 12) {
                    this.specialA = this.faceA;
                }
                break;
            }
            case 4: {
                this.stepAngle(i);
                break;
            }
            case 5: {
                this.stepScale(i);
                final Entity body;
                if ((body = this.parentNode.findPet(3)) != null) {
                    body.targetValue = 0;
                }
                break;
            }
            case 6: {
                this.choiceIdx -= i;
                if (this.choiceIdx <= 0) {
                    this.stepSpin(-1);
                    break;
                }
                if (this.sideB != null) {
                    if (!this.sideB.visible) {
                        this.sideB.visible = true;
                    }
                    // Remaining sequence time as a fraction of 7000 ms: 3500 ms left gives 2048.
                    this.sideB.value = (this.choiceIdx << 12) / 7000;
                }
                break;
            }
            case 7: {
                this.choiceIdx -= i;
                if (this.choiceIdx <= 0) {
                    this.stopRoulette();
                    this.pet.resetState();
                    this.setPhase(0);
                    break;
                }
                if (this.sideB != null) {
                    if (!this.sideB.visible) {
                        this.sideB.visible = true;
                    }
                    this.sideB.value = (this.choiceIdx << 12) / 5000;
                }
                break;
            }
            case 8: {
                request = -1;
                // Once the pet's timer starts, both choice buttons show with the cursor ending on
                // button 0, and the scene moves to the two-button choice.
                if (this.pet.timer > 0) {
                    this.buttonsA[1].visible = true;
                    if (this.cursorSprite != null) {
                        this.cursorSprite.setPosition(this.buttonsA[1].posX, this.buttonsA[1].posY);
                        this.cursorSprite.visible = true;
                    }
                    this.rowPos = 1;
                    this.buttonsA[0].visible = true;
                    if (this.cursorSprite != null) {
                        this.cursorSprite.setPosition(this.buttonsA[0].posX, this.buttonsA[0].posY);
                        this.cursorSprite.visible = true;
                    }
                    this.rowPos = 0;
                    this.setPhase(11);
                }
                break;
            }
            case 9: {
                // The confirm wait lasts while the pet has no cooldown, no low stat and confirmed
                // is set; otherwise it clears and returns to idle.
                if (this.pet.cooldownTimer <= 0 && request < 0 && this.confirmed) {
                    break;
                }
                this.confirmed = false;
                this.setPhase(0);
                break;
            }
            case 10: {
                this.updateCarousel();
                request = -1;
                break;
            }
            case 11: {
                // The choice or the rows are cancelled once the pet no longer targets the type-2
                // pet.
                if (this.pet.petTarget != this.parentNode.findPet(2)) {
                    this.cancelMinigame();
                }
                break;
            }
            case 12: {
                if (this.pet.petTarget != this.parentNode.findPet(2)) {
                    this.cancelSequence();
                }
                break;
            }
            case 13: {
                this.choiceIdx -= i;
                if (this.choiceIdx <= 0) {
                    this.stopRoulette();
                    this.pet.stopChasing();
                    this.setPhase(0);
                }
                break;
            }
        }
        // Without focus on the pet, the panel and target indicator are hidden.
        if (this.parentNode.focus != this.pet) {
            request = -1;
            level = -1;
            icon = -1;
        }
        this.updateSlider(request);
        if (this.subState == 2 || this.subState == 3) {
            this.timeLeft = 0;
            this.pet.setTargetPoint(-1, -1);
            this.setSlotImage(-1, -1);
        }
        // The target indicator shows for the 3000 ms of timeLeft and is cleared with the pet's
        // target point when the time runs out.
        if (this.timeLeft > 0) {
            this.timeLeft -= i;
            this.setSlotImage(icon, level);
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
                this.pet.setTargetPoint(-1, -1);
                this.setSlotImage(-1, -1);
            }
        }
        byte[] array;
        if ((array = app.takeQueuedText()) != null) {
            // Queued text opens a type-2 dialog with menuType 2000; skipNext keeps the next
            // onPreUpdate from failing a running sequence, and the pet's state is saved.
            final ContainerNode screen = new ContainerNode(2, 2000, 0, array);
            this.skipNext = true;
            screen.handleSlotEntry(13, -1);
            app.enqueueScreen(screen);
            this.parentNode.syncPets();
        }
        switch (this.subState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10: {
                this.dispatchEvent(i);
                break;
            }
        }
    }

    /**
     * Saves the world's pet state each time onPostUpdate runs.
     */
    private void finishDialog() {
        this.parentNode.syncPets();
    }

    /**
     * Key handling for each subState. Case 0 falls through into default, so after case 0 the back
     * key leads to the exit confirmation. Keys consumed above set keys to 0 so that nothing further
     * acts on them.
     */
    private void handleMode() {
        final PetsApp app = PetsApp.instance;
        int keys = app.keyChanges;
        if (this.pet != null && this.parentNode != null) {
            int fallback = 0;
            switch (this.subState) {
                case 0: {
                    if ((keys & 0x10020) != 0x0) {
                        if (this.pet.cooldownTimer > 0) {
                            // The cooldown choice is confirmed: the portrait and sound depend on
                            // the side under the cursor, 1 or 2 is queued, or 50 when the side is
                            // wrong. If no portrait loaded, the action runs now instead of after
                            // the pause.
                            if (this.pendingDir == 2) {
                                this.loadPortrait(PetsApp.getUpperResource(174));
                                app.playSoundEvent(90);
                                this.pendingMsg = 2;
                            }
                            else {
                                this.loadPortrait(PetsApp.getUpperResource(115));
                                app.playSoundEvent(92);
                                this.pendingMsg = 1;
                            }
                            if (this.pendingDir != this.pendingSlot) {
                                this.pendingMsg = 50;
                            }
                            this.setPhase(10);
                            if (this.suspendMs <= 0) {
                                this.parentNode.runAction(this.pendingMsg);
                            }
                            // keys becomes 0 so the shop and exit checks below ignore this press.
                            keys = 0;
                        }
                        else {
                            // Without cooldown, a visible type-0 pet is touched when still, inside
                            // regionC and the pet is above the floor; if it is still and inside
                            // but the pet is not above the floor, the app gets action 242 with
                            // 2001.
                            final Pet obj = this.parentNode.findPet(0);
                            int canAct = 1;
                            if (obj != null && obj.visible) {
                                canAct = 0;
                                if (this.pet.target == null && !obj.isMoving() && this.parentNode.isInBounds(obj) && this.parentNode.isAboveFloor(this.pet)) {
                                    this.onEntityTouched(obj);
                                    break;
                                }
                                if (!obj.isMoving() && this.pet.target == null && this.parentNode.isInBounds(obj)) {
                                    app.setAction(242);
                                    app.appendNegativeAction(2001);
                                    app.commitActions();
                                    break;
                                }
                            }
                            final Pet obj1;
                            if ((obj1 = this.parentNode.findPet(3)) != null && obj1.visible) {
                                canAct = 0;
                                if (!obj1.isMoving() && this.parentNode.isInBounds(obj1) && this.pet.target == null) {
                                    this.onEntityTouched(obj1);
                                    break;
                                }
                                if (this.pet.target != null) {
                                    canAct = 1;
                                }
                            }
                            if (this.pet.lowestStat > -1) {
                                canAct = 0;
                            }
                            // If nothing blocked it, the pet heads for the type-3 pet through the
                            // type-2 pet or enters the area, a notice shows when it is outside
                            // regionC, and the scene waits in phase 8 unless the pet targets the
                            // type-3 pet.
                            if (canAct != 0 && this.pet.currentMode != 12 && (this.pet.petTarget == null || this.pet.petTarget != null && this.pet.petTarget.mode != 2)) {
                                if (this.pet.status != 6) {
                                    final Pet obj2 = this.parentNode.findPet(3);
                                    if (this.pet.target == obj2) {
                                        final Pet obj3;
                                        (obj3 = this.parentNode.findPet(2)).targetValue = 409600;
                                        this.pet.startAction(0, 0, obj3);
                                    }
                                    else {
                                        this.pet.onEnterArea();
                                    }
                                }
                                if (!this.parentNode.isInBounds(this.pet)) {
                                    this.loadPortrait(PetsApp.getUpperResource(373));
                                    app.playSoundEvent(91);
                                }
                                if (this.pet.status != 6) {
                                    final Pet obj2 = this.parentNode.findPet(3);
                                    if (this.pet.target != obj2) {
                                        this.setPhase(8);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    else if (this.pet.cooldownTimer > 0) {
                        if ((keys & 0x4010) != 0x0) {
                            int slot = 2;
                            // Bit group 0x4010 picks whichever of buttons 2 and 3 has the smaller
                            // x; the 0x8040 branch below picks the larger x.
                            if (this.buttonsA[3].posX < this.buttonsA[2].posX) {
                                slot = 3;
                            }
                            if (slot != this.rowPos) {
                                if (this.cursorSprite != null) {
                                    final Node child = this.buttonsA[slot];
                                    this.cursorSprite.setPosition(child.posX, child.posY);
                                }
                                this.pendingDir = slot;
                            }
                            keys = 0;
                        }
                        else if ((keys & 0x8040) != 0x0) {
                            int slot = 2;
                            if (this.buttonsA[3].posX > this.buttonsA[2].posX) {
                                slot = 3;
                            }
                            if (slot != this.rowPos) {
                                if (this.cursorSprite != null) {
                                    final Node child = this.buttonsA[slot];
                                    this.cursorSprite.setPosition(child.posX, child.posY);
                                }
                                this.pendingDir = slot;
                            }
                            keys = 0;
                        }
                    }
                    // The shop opens only while specialA is set, which setPhase and the idle
                    // update control.
                    if ((keys & 0x80000) != 0x0 && this.specialA != null) {
                        this.openShopMenu();
                        break;
                    }
                }
                default: {
                    fallback = 1;
                    break;
                }
                case 1: {
                    if ((keys & 0x1004) != 0x0) {
                        this.decShopItem();
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.incShopItem();
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        this.prevShopItem();
                        break;
                    }
                    if ((keys & 0x8040) != 0x0) {
                        this.nextShopItem();
                        break;
                    }
                    if ((keys & 0x90020) != 0x0) {
                        this.selectShopItem();
                        break;
                    }
                    // Back on a later page steps back a page; on page 0 it closes the shop.
                    if ((keys & 0x60000) != 0x0) {
                        if (this.shopPage > 0) {
                            --this.shopPage;
                            this.buildShopList();
                            break;
                        }
                        this.closeShopMenu();
                    }
                    break;
                }
                case 2: {
                    if ((keys & 0x1004) != 0x0) {
                        this.gridPrev();
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.gridNext();
                        break;
                    }
                    if ((keys & 0x90020) != 0x0) {
                        this.activateGrid();
                        break;
                    }
                    if ((keys & 0x60000) != 0x0) {
                        this.hideAll();
                    }
                    break;
                }
                case 3: {
                    if ((keys & 0x1004) != 0x0) {
                        this.pageUp();
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.pageDown();
                        break;
                    }
                    if ((keys & 0x60000) != 0x0) {
                        this.hideAll();
                    }
                    break;
                }
                case 4: {
                    if ((keys & 0xF0020) != 0x0) {
                        // Any of these keys releases the gauge; confirm keys also set the pet's
                        // isIdle from whether the marker position lies within span times
                        // gauge.value of the fill's center, then throw the target toward the pet
                        // with strength 7800.
                        this.lastTarget.targetValue = 409600;
                        if ((keys & 0x90020) != 0x0) {
                            final int abs = PetsApp.abs(PetsApp.mulFixed(this.angle, this.gauge.width));
                            final int pos = this.gauge.lastX + abs;
                            final int span = this.gauge.width * 8 / 100;
                            final int center = this.gaugeFill.lastX + (this.gaugeFill.width >> 1);
                            if (pos <= center && pos + span * this.gauge.value >= center) {
                                this.pet.isIdle = true;
                            }
                            else {
                                this.pet.isIdle = false;
                            }
                            this.parentNode.requestFocus(this.lastTarget);
                            this.parentNode.moveEntity(this.lastTarget, this.pet.worldX, this.pet.worldY, 7800);
                        }
                        this.onEntityTouched((Entity)null);
                    }
                    break;
                }
                case 5: {
                    if ((keys & 0xF0020) != 0x0) {
                        if ((keys & 0x90020) != 0x0) {
                            // Confirm throws the target toward the world origin with the swept
                            // strength; any of the keys ends the phase.
                            this.parentNode.moveEntity(this.lastTarget, 0, 0, this.pendingA.value);
                        }
                        this.onEntityTouched((Entity)null);
                    }
                    break;
                }
                case 6: {
                    // Keys map to directions: back 4, 0x1004 to 0, 0x2100 to 2, 0x4010 to 3,
                    // 0x8040 to 1; the item sequence below uses the same mapping.
                    if ((keys & 0x60000) != 0x0) {
                        this.stepSpin(4);
                        break;
                    }
                    if ((keys & 0x1004) != 0x0) {
                        this.stepSpin(0);
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.stepSpin(2);
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        this.stepSpin(3);
                        break;
                    }
                    if ((keys & 0x8040) != 0x0) {
                        this.stepSpin(1);
                    }
                    break;
                }
                case 7: {
                    if ((keys & 0x60000) != 0x0) {
                        this.stepRoulette(4);
                        break;
                    }
                    if ((keys & 0x1004) != 0x0) {
                        this.stepRoulette(0);
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.stepRoulette(2);
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        this.stepRoulette(3);
                        break;
                    }
                    if ((keys & 0x8040) != 0x0) {
                        this.stepRoulette(1);
                    }
                    break;
                }
                case 11: {
                    if ((keys & 0x90020) != 0x0) {
                        // Confirm on button 0 starts the direction sequence with world action 0;
                        // on button 1 a pet with a low stat cancels with an event, and otherwise
                        // the item rows open.
                        if (this.rowPos == 0) {
                            this.resetMinigame();
                            this.startSpin();
                            this.parentNode.runAction(0);
                            break;
                        }
                        if (this.pet.hasLowStat()) {
                            this.cancelMinigame();
                            app.triggerEvent(1048576);
                            break;
                        }
                        this.resetMinigame();
                        this.openShop();
                        break;
                    }
                    if ((keys & 0x60000) != 0x0) {
                        final Pet obj;
                        (obj = this.parentNode.findPet(2)).targetValue = 0;
                        this.pet.startAction(1, 0, null);
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        if (this.rowPos != 0) {
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setPosition(this.buttonsA[0].posX, this.buttonsA[0].posY);
                            }
                            this.rowPos = 0;
                        }
                        break;
                    }
                    if ((keys & 0x8040) != 0x0 && this.rowPos != 1) {
                        if (this.cursorSprite != null) {
                            this.cursorSprite.setPosition(this.buttonsA[1].posX, this.buttonsA[1].posY);
                        }
                        this.rowPos = 1;
                    }
                    break;
                }
                case 12: {
                    // Any key keeps the type-2 pet's target value at 409600 while the rows are
                    // open.
                    if (keys != 0) {
                        final Pet obj;
                        (obj = this.parentNode.findPet(2)).targetValue = 409600;
                    }
                    if ((keys & 0x90020) != 0x0) {
                        // The picked item is read through the row's scroll offset. suspendMs is
                        // forced to at least 1 so that the next updateGame ends the pause and acts
                        // on pendingMsg even when no portrait loaded.
                        final int item = this.rowItems[this.selRow][this.rowPos + this.scrollOff[this.selRow]];
                        this.cancelSequence();
                        this.pickItem(item);
                        this.pendingMsg = item;
                        this.confirmed = this.selRow == 1;
                        this.setPhase(9);
                        if (this.suspendMs <= 0) {
                            this.suspendMs = 1;
                        }
                        break;
                    }
                    if ((keys & 0x60000) != 0x0) {
                        final Pet obj;
                        (obj = this.parentNode.findPet(2)).targetValue = 0;
                        this.pet.startAction(1, 0, null);
                        break;
                    }
                    if ((keys & 0x1004) != 0x0) {
                        this.prevSlot();
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.nextSlot();
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        // Switching rows clamps the cursor to the new row's button count and then
                        // to its item count.
                        if (this.selRow != 0 && this.rowCounts[0] > 0) {
                            this.selRow = 0;
                            if (this.rowPos >= this.rowLens[this.selRow]) {
                                this.rowPos = this.rowLens[this.selRow] - 1;
                            }
                            if (this.rowPos >= this.rowCounts[this.selRow]) {
                                this.rowPos = this.rowCounts[this.selRow] - 1;
                            }
                            this.updateCursor();
                        }
                        break;
                    }
                    if ((keys & 0x8040) != 0x0 && this.selRow != 1 && this.rowCounts[1] > 0) {
                        this.selRow = 1;
                        if (this.rowPos >= this.rowLens[this.selRow]) {
                            this.rowPos = this.rowLens[this.selRow] - 1;
                        }
                        if (this.rowPos >= this.rowCounts[1]) {
                            this.rowPos = this.rowCounts[1] - 1;
                        }
                        this.updateCursor();
                    }
                    break;
                }
                case 13: {
                    break;
                }
            }
            // Back reaches the exit confirmation only in phases that fall to the default branch,
            // which includes idle.
            if (fallback != 0 && (keys & 0x60000) != 0x0) {
                this.grabbed = app.showConfirm();
                if (this.grabbed) {
                    this.exitFlag = false;
                }
            }
        }
    }

    /**
     * The world is painted first, then the clip is reset to this node's rect so the overlays draw
     * on top.
     */
    private void paintScene(final Graphics graphics) {
        this.parentNode.paint(graphics);
        graphics.setClip(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipW >> 12, this.clipH >> 12);
        this.paintChildren(graphics);
    }

    /**
     * Frame viewer on layout 30 showing resource aa; ab is the id for the anchorX 7000 icon.
     */
    public ContainerNode(final int nodeType, final int aa, final int ab) {
        this.nodeType = nodeType;
        this.init(30);
        this.animStart = aa;
        this.animParam = ab;
    }

    /**
     * Frame viewer on layout 30 showing the given data instead of a resource id.
     */
    public ContainerNode(final int nodeType, final byte[] animData, final int ab) {
        this.nodeType = nodeType;
        this.init(30);
        this.animData = animData;
        this.animStart = -1;
        this.animParam = ab;
    }

    /**
     * Shows the current frame and hides the next or previous arrow at either end.
     */
    private final void updateAnimFrame() {
        if (this.animSprite != null) {
            this.animSprite.setFrame(this.animFrames[this.animIndex]);
        }
        if (this.animNext != null) {
            if (this.animIndex < this.animCount - 1) {
                this.animNext.visible = true;
            }
            else {
                this.animNext.visible = false;
            }
        }
        if (this.animPrev != null) {
            if (this.animIndex > 0) {
                this.animPrev.visible = true;
            }
            else {
                this.animPrev.visible = false;
            }
        }
    }

    /**
     * Binds the viewer's icon, sprite and arrows by anchorX 7000, 7001, 7005 and 7004 on top of
     * the common roles.
     */
    private boolean acceptAnim(final Node node) {
        final int y = node.anchorX;
        final boolean b1 = this.acceptBasic(node);
        if (y == 7000) {
            (this.rightIcon = (IconSprite)node).setInt(this.animParam);
        }
        else if (y == 7001) {
            this.animSprite = (IconSprite)node;
        }
        else if (y == 7005) {
            this.animNext = (Timer)node;
        }
        else if (y == 7004) {
            this.animPrev = (Timer)node;
        }
        return b1;
    }

    /**
     * Back closes; stepping stops at the first frame, and stepping past the last frame is clamped
     * without redrawing.
     */
    private void handleAnim() {
        final PetsApp app = PetsApp.instance;
        final int keys = app.keyChanges;
        if ((keys & 0x60000) != 0x0) {
            app.discardScreen(this);
        }
        else if ((keys & 0x1004) != 0x0) {
            if (this.animIndex != 0) {
                --this.animIndex;
                this.updateAnimFrame();
            }
        }
        else if ((keys & 0x2100) != 0x0) {
            if (++this.animIndex >= this.animCount) {
                this.animIndex = this.animCount - 1;
            }
            else {
                this.updateAnimFrame();
            }
        }
    }

    /**
     * Loads the sprite from data when given, else from animStart when it is above 0, then reads
     * its frame ids. fillFrames is called without a check, so layout 30 must contain the 7001
     * node.
     */
    private int onAnimEnter() {
        if (this.animSprite != null) {
            if (this.animData != null) {
                this.animSprite.setText(this.animData, true);
                this.animData = null;
            }
            else if (this.animStart > 0) {
                this.animSprite.setInt(this.animStart);
            }
        }
        this.animCount = this.animSprite.fillFrames(this.animFrames);
        this.updateAnimFrame();
        return this.updateSelection();
    }

    private void initAnim() {
        this.initMenu();
    }

    /**
     * Reads the current room's tile map. The resource names are the low 12 bits of bodyParts
     * columns 2 and 3 in decimal, so 4100 opens "/4". The map file has 24 skipped bytes, a
     * zero-terminated name padded to four bytes, 4 more bytes, little-endian 16-bit width and
     * height, 12 skipped bytes, then three width-by-height byte layers each padded to four bytes.
     */
    private final void loadSpriteSheet() {
        final PetsApp app = PetsApp.instance;
        final int n = PetTables.bodyParts[app.getRoom()][2];
        final int n2 = PetTables.bodyParts[app.getRoom()][3];
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + (n & 0xFFF));
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            dataInputStream.skip(24L);
            int n3 = 0;
            do {
                ++n3;
            } while (dataInputStream.read() != 0);
            // Pads the name, terminator included, to a multiple of four: "ab" plus its zero byte
            // counts 3, so 1 byte is skipped.
            dataInputStream.skip((n3 + 3 & 0xFFFFFFFC) - n3);
            dataInputStream.skip(4L);
            this.imgW = ((dataInputStream.read() & 0xFF) + ((dataInputStream.read() & 0xFF) << 8));
            this.imgH = ((dataInputStream.read() & 0xFF) + ((dataInputStream.read() & 0xFF) << 8));
            dataInputStream.skip(12L);
            final int n4 = this.imgW * this.imgH;
            final int n5 = ((n4 + 3 & 0xFFFFFFFC) - n4);
            dataInputStream.readFully(this.pixelsA = new byte[n4]);
            dataInputStream.skip(n5);
            dataInputStream.readFully(this.pixelsB = new byte[n4]);
            dataInputStream.skip(n5);
            dataInputStream.readFully(this.pixelsC = new byte[n4]);
            dataInputStream.skip(n5);
            dataInputStream.close();
            this.tileImage = Image.createImage("/" + (n2 & 0xFFF));
            // Tiles are 16 pixels, and imgW << 16 equals imgW * 16 << 12: 40 tiles make 640
            // pixels.
            this.width = this.imgW << 16;
            this.height = this.imgH << 16;
        }
        catch (Exception ex) {
            // 资源读取失败时保持当前状态
        }
    }

    private void initSpriteSheet() {
        this.rotMatrix[0][0] = 2896;
        this.rotMatrix[1][0] = 2896;
        this.rotMatrix[0][1] = -724;
        this.rotMatrix[1][1] = 724;
        this.rotMatrix[2][2] = 4096;
        this.rotMatrix[3][3] = 4096;
        this.rotInverse[0][0] = 2901;
        this.rotInverse[1][0] = -11607;
        this.rotInverse[0][1] = 2901;
        this.rotInverse[1][1] = 11606;
        this.rotInverse[2][2] = 4099;
        this.rotInverse[3][3] = 4099;
    }

    /**
     * Products are taken in long so large fixed-point coordinates do not overflow before the shift
     * back.
     */
    public final int[] rotateVector(final int n, final int n2) {
        this.tmpVec[0] = (int)((long)this.rotMatrix[0][0] * n + (long)this.rotMatrix[1][0] * n2 >> 12);
        this.tmpVec[1] = (int)((long)this.rotMatrix[0][1] * n + (long)this.rotMatrix[1][1] * n2 >> 12);
        return this.tmpVec;
    }

    public final int[] rotateVectorInv(final int n, final int n2) {
        this.tmpVec[0] = (int)((long)this.rotInverse[0][0] * n + (long)this.rotInverse[1][0] * n2 >> 12);
        this.tmpVec[1] = (int)((long)this.rotInverse[0][1] * n + (long)this.rotInverse[1][1] * n2 >> 12);
        return this.tmpVec;
    }

    /**
     * Puts the body 100 to 124 pixels from its current spot on each axis, with a sign chosen by a
     * random bit, clamped to regionB; for a nonnegative random value, a1 % 25 gives the 0 to 24
     * pixel extra. If the type-0 pet is visible, inside regionC and still, the body goes to the
     * middle of regionB's bottom edge instead.
     */
    public final void placeEntity(final Entity body) {
        final int a1 = PetsApp.nextRandom();
        final int base = 409600;
        int i = 409600 + (a1 % 25 << 12);
        final int n;
        // The x sign comes from bit 12 of the random value and the y sign from bit 25, while the y
        // extra uses the bits above 12.
        if (((n = a1 >> 12) & 0x1) != 0x0) {
            i = -i;
        }
        final int n1 = n >> 1;
        int j = base + (n1 % 25 << 12);
        if (((n1 >> 12) & 0x1) != 0x0) {
            j = -j;
        }
        i += body.worldX;
        j += body.worldY;
        if (i < this.regionB[0]) {
            i = this.regionB[0];
        }
        if (i > this.regionB[2]) {
            i = this.regionB[2];
        }
        if (j > this.regionB[3]) {
            j = this.regionB[3];
        }
        if (j < this.regionB[1]) {
            j = this.regionB[1];
        }
        final Pet obj;
        if ((obj = this.findPet(0)) != null) {
            if (obj.visible && this.isInBounds(obj) && !obj.isMoving()) {
                body.setWorldPosition(this.regionB[0] + this.regionB[2] >> 1, this.regionB[3], body.worldZ);
                return;
            }
            body.setWorldPosition(i, j, body.worldZ);
        }
        else {
            body.setWorldPosition(i, j, body.worldZ);
        }
    }

    /**
     * Strict overlap of regionC with the body's box, so touching edges do not count.
     */
    public final boolean isInBounds(final Entity body) {
        if (body == null) {
            return false;
        }
        if (this.regionC[0] < body.maxX && this.regionC[2] > body.minX && this.regionC[1] < body.maxY && this.regionC[3] > body.minY) {
            return true;
        }
        return false;
    }

    /**
     * True when the body's foot point, worldY minus footOffset, is no lower than regionB's bottom.
     */
    public final boolean isAboveFloor(final Entity body) {
        if (body == null) {
            return false;
        }
        if (this.regionB[3] >= body.worldY - body.footOffset) {
            return true;
        }
        return false;
    }

    /**
     * Scores a finished minigame: pendingMode picks the stat and base amount (1 gives stat 2 and
     * 307200, 2 gives stat 4 and 81920, 3 gives stat 4 and 327680). n * 1024 is n/4 in the 4096
     * scale, so with mulFixed as a fixed-point product 4 correct steps give the full amount and 2
     * give half. The pet then returns to mode 9.
     */
    private void endMinigame(final int n) {
        int n2 = 0;
        int n3 = -1;
        switch (this.petAi.pendingMode) {
            case 1: {
                n2 = 307200;
                n3 = 2;
                break;
            }
            case 2: {
                n2 = 81920;
                n3 = 4;
                break;
            }
            case 3: {
                n2 = 327680;
                n3 = 4;
                break;
            }
        }
        if (n > 0) {
            if (n3 > -1) {
                n2 = PetsApp.mulFixed(n2, n * 1024);
                this.petAi.addStat(n3, n2);
            }
            // The indicator level is 2 for two steps or fewer or a small stat-4 gain, and 3
            // otherwise.
            if (n <= 2) {
                this.petAi.setTargetPoint(n3, 2);
            }
            else if (n3 == 4 && n2 <= 81920) {
                this.petAi.setTargetPoint(4, 2);
            }
            else {
                this.petAi.setTargetPoint(n3, 3);
            }
        }
        this.petAi.pendingMode = 0;
        if (this.petAi.currentMode != 9) {
            this.petAi.setMode(9);
        }
        this.petAi.stopChasing();
    }

    /**
     * Launches obj along (n, n2) at distance n3 with the given strength. A type-0 pet goes a
     * quarter as far; other pets also get a sideways deceleration against their direction.
     * Acceleration is set after setPhase(1).
     */
    public static void applyHit(final Pet obj, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        int n6 = 0;
        int n7 = -40140;
        if (obj != null) {
            if (obj.mode == 0) {
                obj.launch(n, n2, n3 >> 2, PetsApp.abs(PetsApp.mulFixed(32768, n4)));
                n7 = -5018;
            }
            else {
                obj.launch(n, n2, n3, PetsApp.abs(PetsApp.mulFixed(36864, n4)));
                if (obj.direction[0] < 0) {
                    n5 = 2048;
                }
                else if (obj.direction[0] > 0) {
                    n5 = -2048;
                }
                if (obj.direction[1] < 0) {
                    n6 = 2048;
                }
                else if (obj.direction[1] > 0) {
                    n6 = -2048;
                }
            }
            obj.setPhase(1);
            obj.setAcceleration(n5, n6, n7);
        }
    }

    /**
     * focus must be set; interact calls focusPrevious just before.
     */
    private void finishEntity() {
        if (this.focus == this.findPet(3)) {
            this.focus.setPhase(0);
            this.focus.setStatus(0);
        }
        this.focus.updateMotion();
    }

    /**
     * Adds without duplicates; physicsBodies must already exist.
     */
    private void trackBody(final Entity body) {
        if (body != null && this.physicsBodies.indexOf(body) == -1) {
            this.physicsBodies.addElement(body);
        }
    }

    private void trackClickable(final Entity body) {
        if (this.clickables != null && body != null && this.clickables.indexOf(body) < 0) {
            this.clickables.addElement(body);
        }
    }

    private void trackPet(final Pet obj) {
        if (this.pets != null && obj != null && this.pets.indexOf(obj) < 0) {
            this.pets.addElement(obj);
        }
    }

    /**
     * Removes every visible, expired clickable and releases the pet from it; the index is stepped
     * back after each removal so the next element is not skipped. Focus then moves to the next
     * eligible entity, and the pet always returns to mode 9.
     */
    private void cleanupEntities() {
        if (this.clickables != null && this.physicsBodies != null) {
            for (int i = 0; i < this.clickables.size(); ++i) {
                final Entity body;
                if ((body = (Entity)this.clickables.elementAt(i)) != null && body.visible && body.expired) {
                    if (this.petAi != null) {
                        if (body == this.petAi.petTarget) {
                            this.petAi.startAction(1, 0, null);
                        }
                        if (body == this.petAi.target) {
                            this.petAi.target.visible = false;
                            this.petAi.stopChasing();
                        }
                    }
                    body.visible = false;
                    this.clickables.removeElementAt(i);
                    this.physicsBodies.removeElement(body);
                    --i;
                }
            }
            this.focus = null;
            this.focusNext();
        }
        this.petAi.setMode(9);
    }

    /**
     * Removes only the focused entity and moves focus on.
     */
    private void removeSelected() {
        if (this.clickables != null && this.physicsBodies != null) {
            for (int i = 0; i < this.clickables.size(); ++i) {
                final Node child;
                if ((child = (Entity)this.clickables.elementAt(i)) != null && child.visible && child == this.focus) {
                    child.visible = false;
                    this.clickables.removeElementAt(i);
                    this.physicsBodies.removeElement(child);
                    --i;
                }
            }
            this.focus = null;
            this.focusNext();
        }
    }

    /**
     * Steps backwards with wrap to the nearest visible, living clickable that is not the pet's
     * target; with no current focus it starts from the last entry. The search relies on at least
     * one such entity being in the list.
     */
    private boolean focusPrevious() {
        if (this.clickables != null && this.clickables.size() > 0) {
            int indexOf = -1;
            if (this.focus != null) {
                indexOf = this.clickables.indexOf(this.focus);
            }
            Entity focus;
            do {
                if (--indexOf < 0) {
                    indexOf = this.clickables.size() - 1;
                }
            } while ((focus = (Entity)this.clickables.elementAt(indexOf)) != null && (!focus.visible || focus.health <= 0 || focus == this.petAi.target));
            this.focus = focus;
            return true;
        }
        return false;
    }

    /**
     * Forward version of focusPrevious; with no current focus it starts at index 0.
     */
    private boolean focusNext() {
        if (this.clickables != null && this.clickables.size() > 0) {
            int indexOf = -1;
            if (this.focus != null) {
                indexOf = this.clickables.indexOf(this.focus);
            }
            Entity focus;
            do {
                ++indexOf;
                if (indexOf >= this.clickables.size()) {
                    indexOf = 0;
                }
            } while ((focus = (Entity)this.clickables.elementAt(indexOf)) != null && (!focus.visible || focus.health <= 0 || focus == this.petAi.target));
            this.focus = focus;
            return true;
        }
        return false;
    }

    /**
     * Requests for untracked, hidden, dead entities or the pet's target are ignored.
     */
    public final void requestFocus(final Entity body) {
        if (this.clickables.indexOf(body) > -1 && body.visible && body.health > 0 && body != this.petAi.target) {
            this.focus = body;
        }
    }

    /**
     * Throws body from the type-2 pet, raised by 131072 on z, toward (i, n). The distance is the
     * square root of the fixed-point squared length, and the strength loses an eighth: 7800
     * becomes 6825. Nothing happens when no type-2 pet exists.
     */
    private void moveEntity(final Entity body, final int i, final int n, final int n2) {
        final Pet obj = (Pet)body;
        final Entity origin;
        if ((origin = this.findPet(2)) != null) {
            if (this.petAi.target == obj) {
                this.petAi.handleEvent(null, 403);
            }
            else {
                this.requestFocus(body);
            }
            obj.setWorldPosition(origin.worldX, origin.worldY, origin.worldZ + 131072);
            final int n6 = i - origin.worldX;
            final int n7 = n - origin.worldY;
            int dist;
            if ((dist = PetsApp.mulFixed(n6, n6) + PetsApp.mulFixed(n7, n7)) != 0) {
                dist = PetsApp.sqrtFixed(dist);
            }
            applyHit(obj, n6, n7, dist, n2 - (n2 >> 3));
            this.petAi.clearPending();
        }
    }

    /**
     * Searches from the end, so the last added Pet with that mode wins; null when none.
     */
    public final Pet findPet(final int mode) {
        int size = this.pets.size();
        Pet obj;
        while (--size >= 0) {
            if ((obj = (Pet)this.pets.elementAt(size)).mode == mode) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Moves the world so focus sits at the screen center: with a 240-pixel screen and focus at x
     * 300 pixels, the world's posX becomes 60 pixels. The PetAi is lifted by its elevation so it
     * is centered on its drawn position.
     */
    private void syncCamera() {
        if (this.focus != null) {
            final PetsApp app = PetsApp.instance;
            final int n = this.focus.posX;
            int n2 = this.focus.posY;
            if (this.focus == this.petAi) {
                n2 -= this.focus.getElevation() << 10;
            }
            this.setPosition(n - (app.screenWidth << 12 >> 1), n2 - (app.screenHeight << 12 >> 1));
        }
    }

    /**
     * Bodies outside playArea bounce back first; then each pair is tested once, and only one side
     * resolves the contact, checked through each side's kind and collisionTargets masks.
     */
    private void resolveCollisions() {
        final int size = this.physicsBodies.size();
        for (int i = 0; i < size; ++i) {
            final Entity body;
            if ((body = (Entity)this.physicsBodies.elementAt(i)) != null && body.isOutOfBounds(this.playArea)) {
                body.bounceOffBounds(this.playArea);
            }
        }
        for (int j = 0; j < size; ++j) {
            final Entity body2;
            if ((body2 = (Entity)this.physicsBodies.elementAt(j)) != null) {
                for (int k = j + 1; k < size; ++k) {
                    final Entity body3 = (Entity)this.physicsBodies.elementAt(k);
                    if ((body2.kind & body3.collisionTargets) != 0x0) {
                        if (body3.collidesWith(body2)) {
                            body3.resolveCollision(body2);
                        }
                    }
                    else if ((body2.collisionTargets & body3.kind) != 0x0 && body2.collidesWith(body3)) {
                        body2.resolveCollision(body3);
                    }
                }
            }
        }
    }

    /**
     * Picks the clickable, other than the pet, with the largest positive computeSpeed toward the
     * pet; null when none is positive. Every other clickable must be a Pet because of the cast.
     */
    public final Entity findBestTarget() {
        Entity body = null;
        int n = 0;
        if (this.clickables != null && this.clickables.size() > 0) {
            for (int i = 0; i < this.clickables.size(); ++i) {
                final Entity body2;
                int a1;
                if ((body2 = (Entity)this.clickables.elementAt(i)) != this.petAi && (a1 = ((Pet)body2).computeSpeed(this.petAi)) > n && a1 > 0) {
                    n = a1;
                    body = body2;
                }
            }
        }
        return body;
    }

    /**
     * Spawns or reveals an entity at the type-2 pet's position: 7 the type-5 pet when hidden, 8
     * the type-3 pet, 11 the type-0 pet after moving the pet to the bottom middle of regionB, 12
     * the type-7 pet at the pet's position. When the requested pet is already visible, or for any
     * other id, obj stays the type-2 pet or null.
     */
    public final void interact(final int n) {
        final PetsApp app = PetsApp.instance;
        int i = 0;
        int n4 = 0;
        Pet obj;
        if ((obj = this.findPet(2)) != null) {
            i = ((Entity)this.findPet(2)).worldX;
            n4 = ((Entity)this.findPet(2)).worldY;
        }
        switch (n) {
            case 7: {
                if (!this.findPet(5).visible) {
                    obj = this.findPet(5);
                }
                break;
            }
            case 8: {
                if ((obj = this.findPet(3)) != null) {
                    if (obj.visible) {
                        obj = null;
                        break;
                    }
                    app.triggerEvent(8388608);
                }
                break;
            }
            case 11: {
                obj = this.findPet(0);
                this.petAi.setWorldPosition(this.regionB[0] + this.regionB[2] >> 1, this.regionB[3], 0);
                if (obj != null) {
                    if (obj.visible) {
                        obj = null;
                        break;
                    }
                    app.triggerEvent(16777216);
                }
                break;
            }
            case 12: {
                if (!this.findPet(7).visible) {
                    obj = this.findPet(7);
                    i = this.petAi.worldX;
                    n4 = this.petAi.worldY;
                }
                if (app.getRoom() != 1) {
                    app.triggerEvent(524288);
                }
                break;
            }
        }
        // Cleanup runs first, and focusPrevious guarantees finishEntity has a focus before the
        // entity is shown and tracked.
        if (obj != null) {
            this.cleanupEntities();
            this.focusPrevious();
            obj.visible = true;
            this.finishEntity();
            this.trackClickable(obj);
            this.trackBody(obj);
            obj.setWorldPosition(i, n4, obj.worldZ);
            if (n == 11) {
                this.requestFocus(obj);
                Entity body;
                if (this.isInBounds(this.petAi) && (body = this.findPet(1)) != null) {
                    this.petAi.startAction(0, 0, body);
                    body.targetValue = 409600;
                }
            }
            else if (n == 8) {
                this.requestFocus(obj);
            }
        }
    }

    /**
     * Runs an action id: 0 starts the direction sequence scoring, 2100 and 2200 set pendingMode 2
     * and 3 for endMinigame, 1200 sends the pet to the focused entity, and unknown ids go to the
     * pet's selectTask.
     */
    private void runAction(final int n) {
        final PetsApp app = PetsApp.instance;
        switch (n) {
            case 0: {
                final Pet obj;
                (obj = this.findPet(2)).targetValue = 409600;
                this.petAi.pendingMode = 1;
                app.triggerEvent(32);
                if (this.petAi.lowestStat >= 5) {
                    this.petAi.prioritizeStat(-1);
                    return;
                }
                break;
            }
            case 1100: {
                return;
            }
            case 1200: {
                final Entity target;
                if ((target = (Pet)this.focus) != null) {
                    target.targetValue = 409600;
                }
                this.petAi.startAction(0, 0, target);
                this.petAi.clearPending();
                return;
            }
            case 1300: {
                // No breaks in this chain: runAction(1500) with pendingSlotIdx -1 stores 2, and
                // the later cases keep 2 before the type-5 pet code at 1800 runs.
                this.pendingSlotIdx = ((this.pendingSlotIdx == -1) ? 0 : this.pendingSlotIdx);
            }
            case 1400: {
                this.pendingSlotIdx = ((this.pendingSlotIdx == -1) ? 1 : this.pendingSlotIdx);
            }
            case 1500: {
                this.pendingSlotIdx = ((this.pendingSlotIdx == -1) ? 2 : this.pendingSlotIdx);
            }
            case 1600: {
                this.pendingSlotIdx = ((this.pendingSlotIdx == -1) ? 3 : this.pendingSlotIdx);
            }
            case 1700: {
                this.pendingSlotIdx = ((this.pendingSlotIdx == -1) ? 4 : this.pendingSlotIdx);
            }
            case 1800: {
                this.pendingSlotIdx = ((this.pendingSlotIdx == -1) ? 5 : this.pendingSlotIdx);
                final Pet obj;
                if ((obj = this.findPet(5)) != null) {
                    if (!obj.visible) {
                        this.interact(7);
                    }
                    if (this.petAi.currentMode != 8 && obj.targetValue != 409600) {
                        obj.targetValue = 409600;
                        this.petAi.startAction(0, 0, obj);
                    }
                    this.petAi.clearPending();
                    return;
                }
                break;
            }
            case 1900: {
                if (this.findPet(7) != null) {
                    this.removeSelected();
                    return;
                }
                break;
            }
            case 2000: {
                if (this.findPet(7) != null) {
                    this.removeSelected();
                    return;
                }
                break;
            }
            case 2100: {
                final Pet obj;
                (obj = this.findPet(2)).targetValue = 409600;
                this.petAi.pendingMode = 2;
                app.triggerEvent(33554432);
                app.triggerEvent(67108864);
                return;
            }
            case 2200: {
                final Pet obj;
                (obj = this.findPet(2)).targetValue = 409600;
                this.petAi.setMode(7);
                this.petAi.pendingMode = 3;
                app.triggerEvent(134217728);
                app.triggerEvent(268435456);
                return;
            }
            case 2300: {
                this.findPet(0);
                return;
            }
            default: {
                this.petAi.selectTask(n);
                break;
            }
        }
    }

    /**
     * Turns the map-space markers into world space once decoding is done. playArea spans the
     * bottom-middle and top-middle points of regionA; regionB, regionC and the owner point are
     * converted corner by corner, and the type-2 pet goes to regionC's center. Running it twice
     * would convert the values again.
     */
    private void transformRegions() {
        this.rotateVectorInv(this.regionA[0] + this.regionA[2] >> 1, this.regionA[3]);
        this.playArea[0] = this.tmpVec[0];
        this.playArea[3] = this.tmpVec[1];
        this.rotateVectorInv(this.regionA[0] + this.regionA[2] >> 1, this.regionA[1]);
        this.playArea[2] = this.tmpVec[0];
        this.playArea[1] = this.tmpVec[1];
        this.rotateVectorInv(this.regionB[0], this.regionB[1]);
        this.regionB[0] = this.tmpVec[0];
        this.regionB[1] = this.tmpVec[1];
        this.rotateVectorInv(this.regionB[2], this.regionB[3]);
        this.regionB[2] = this.tmpVec[0];
        this.regionB[3] = this.tmpVec[1];
        this.rotateVectorInv(this.regionC[0], this.regionC[1]);
        this.regionC[0] = this.tmpVec[0];
        this.regionC[1] = this.tmpVec[1];
        this.rotateVectorInv(this.regionC[2], this.regionC[3]);
        this.regionC[2] = this.tmpVec[0];
        this.regionC[3] = this.tmpVec[1];
        this.rotateVectorInv(this.ownerX, this.ownerY);
        this.ownerX = this.tmpVec[0];
        this.ownerY = this.tmpVec[1];
        final Pet obj;
        (obj = this.findPet(2)).setWorldPosition(this.regionC[2] + this.regionC[0] >> 1, this.regionC[3] + this.regionC[1] >> 1, 0);
    }

    // 分步构建场景，返回下一步的进度值（100 表示完成）
    private int buildWorld(int step) {
        final PetsApp app = PetsApp.instance;
        // Steps run as 0, 10, 15, 20, 25, then rows from 30 to 89, then 90, 95 and 100. Each call
        // does one step and returns the next.
        switch (step) {
            case 0: {
                this.buildChildren();
                this.physicsBodies = new Vector();
                this.clickables = new Vector();
                this.pets = new Vector();
                step = 10;
                break;
            }
            case 10: {
                this.loadSpriteSheet();
                this.initSpriteSheet();
                step = 15;
                break;
            }
            case 15: {
                final Pet obj = new Pet(1, 0);
                this.addChild(obj);
                this.trackPet(obj);
                obj.setCollisionWidth(40960);
                obj.setCollisionHeight(40960);
                obj.width = 4096;
                obj.height = 4096;
                obj.offsetZ = -12288;
                obj.bounce = 4096;
                obj.reach = -1;
                obj.ownerId = -1;
                obj.setSpeed(307200);
                obj.setFriction(2048);
                obj.cooldown = 2000;
                obj.activate();
                this.trackClickable(obj);
                this.trackBody(obj);
                step = 20;
                break;
            }
            case 20: {
                this.petAi = new PetAi(this);
                final int species = app.getSpecies();
                final int variant = app.getVariant();
                this.petAi.skin = PetTables.layerTable[species][1 + variant][0];
                this.petAi.setSprite(PetTables.layerTable[species][0][0]);
                for (int i = 0; i < 14; ++i) {
                    this.petAi.setItemValue(i, app.getSavedItemValue(i));
                }
                this.petAi.solid = false;
                this.addChild(this.petAi);
                this.trackClickable(this.petAi);
                this.trackBody(this.petAi);
                if (app.getPlayerName() != null) {
                    this.petAi.setName(app.getPlayerName());
                }
                this.petAi.refreshAll();
                final Pet obj;
                (obj = new Pet(7, 0)).setSprite(22);
                obj.visible = false;
                obj.expired = true;
                this.addChild(obj);
                this.trackPet(obj);
                this.trackClickable(obj);
                obj.addAction(1900, 117);
                step = 25;
                break;
            }
            case 25: {
                final Pet obj = new Pet(2, 0);
                this.addChild(obj);
                this.trackPet(obj);
                obj.setCollisionWidth(40960);
                obj.setCollisionHeight(40960);
                obj.width = 4096;
                obj.height = 4096;
                this.trackClickable(obj);
                obj.ownerId = 0;
                this.trackBody(obj);
                step = 30;
                break;
            }
            case 90: {
                this.transformRegions();
                step = 95;
                break;
            }
            case 95: {
                this.focusNext();
                step = 100;
                break;
            }
            default: {
                // With an empty map (imgH 0), for example after a failed load, decoding is skipped
                // straight to 90.
                if (this.decodeRow >= this.imgH) {
                    step = 90;
                    break;
                }
                if (30 <= step && step < 90) {
                    for (int i = 0; i < this.imgW; ++i) {
                        int n2 = 0, n4 = 0;
                        // Marker layer byte for this cell; 0 means nothing is there.
                        final int n3 = this.pixelsC[this.decodeRow * this.imgW + i] & 0xFF;
                        Pet obj = null;
                        if (n3 > 0) {
                            // Cell centers in map pixels: column 3 gives 3 * 16 + 8 = 56 pixels,
                            // stored as 229376. Entities use the rotated point, while region
                            // markers keep map space until transformRegions.
                            final int px = ((this.decodeRow * this.imgW + i) % this.imgW << 4) + 8 << 12;
                            final int py = ((this.decodeRow * this.imgW + i) / this.imgW << 4) + 8 << 12;
                            this.rotateVectorInv(px, py);
                            n2 = this.tmpVec[0];
                            n4 = this.tmpVec[1];
                            switch (n3) {
                                case 1: {
                                    // Region corners sit 8 pixels, 32768, from the cell center, on
                                    // the tile's outer edges.
                                    this.regionA[0] = px - 32768;
                                    this.regionA[1] = py - 32768;
                                    break;
                                }
                                case 2: {
                                    this.regionA[2] = px + 32768;
                                    this.regionA[3] = py + 32768;
                                    break;
                                }
                                case 3: {
                                    (obj = new Pet(4, 0)).setSprite(18);
                                    if (app.getRoom() == 0) {
                                        obj.visible = true;
                                    }
                                    else {
                                        obj.visible = false;
                                    }
                                    obj.setImage(44);
                                    obj.setBonus(1, 40960);
                                    obj.setThreshold(1, 409600);
                                    obj.ownerId = 0;
                                    obj.reach = 409600;
                                    this.trackClickable(obj);
                                    this.trackBody(obj);
                                    break;
                                }
                                case 4: {
                                    (obj = new Pet(5, 0)).setSprite(19);
                                    obj.visible = false;
                                    obj.setImage(29);
                                    obj.ownerId = 0;
                                    obj.reach = 409600;
                                    obj.expired = true;
                                    obj.addAction(1000, 220);
                                    break;
                                }
                                case 7: {
                                    if (this.petAi != null) {
                                        this.petAi.setWorldPosition(n2, n4, 0);
                                    }
                                    if ((obj = this.findPet(1)) != null) {
                                        obj.setWorldPosition(n2, n4, 0);
                                        // The pet and the type-1 pet are moved rather than
                                        // created, so obj is cleared and nothing is added twice.
                                        obj = null;
                                    }
                                    break;
                                }
                                case 8: {
                                    (obj = new Pet(3, 0)).setSprite(20);
                                    obj.visible = false;
                                    obj.setImage(56);
                                    obj.ownerId = 0;
                                    obj.expired = true;
                                    obj.addAction(1100, 24);
                                    obj.addAction(1000, 220);
                                    break;
                                }
                                case 9: {
                                    (obj = new Pet(0, 0)).setSprite(21);
                                    obj.visible = false;
                                    obj.setImage(57);
                                    obj.ownerId = 0;
                                    obj.expired = true;
                                    obj.addAction(2300, 119);
                                    obj.addAction(1000, 220);
                                    break;
                                }
                                case 101: {
                                    this.regionB[0] = px - 32768;
                                    this.regionB[1] = py - 32768;
                                    break;
                                }
                                case 102: {
                                    this.regionB[2] = px + 32768;
                                    this.regionB[3] = py + 32768;
                                    break;
                                }
                                case 111: {
                                    this.ownerX = px + 32768;
                                    this.ownerY = py + 32768;
                                    break;
                                }
                                case 201: {
                                    this.regionC[0] = px - 32768;
                                    this.regionC[1] = py - 32768;
                                    break;
                                }
                                case 202: {
                                    this.regionC[2] = px + 32768;
                                    this.regionC[3] = py + 32768;
                                    break;
                                }
                            }
                        }
                        if (obj != null) {
                            this.addChild(obj);
                            this.trackPet(obj);
                            obj.setWorldPosition(n2, n4, 0);
                        }
                    }
                    ++this.decodeRow;
                    if (this.decodeRow < this.imgH) {
                        // Progress maps rows onto 30 to 89: with 30 rows, finishing row 15 returns
                        // 60.
                        step = 30 + this.decodeRow * 60 / this.imgH;
                    }
                }
                break;
            }
        }
        return step;
    }

    /**
     * World tick: children move, the camera follows focus, children are re-sorted by level,
     * collisions are resolved, and focus is pulled to the pet while it targets the type-3 pet.
     */
    private void paintAndUpdate(final int i) {
        super.onTick(i);
        this.syncCamera();
        this.sortChildren();
        this.resolveCollisions();
        if (this.petAi.target != null && this.petAi.target.mode == 3 && this.focus != this.petAi) {
            this.focus = this.petAi;
        }
        this.dispatchEvent(i);
    }

    /**
     * World's getResult: fires a fixed set of app events, then sets up the selection.
     */
    private int handleGrid() {
        final PetsApp app = PetsApp.instance;
        app.triggerEvent(536870912);
        app.triggerEvent(1073741824);
        app.triggerEvent(-2147483647);
        app.triggerEvent(-2147483646);
        app.triggerEvent(1);
        app.triggerEvent(4096);
        return this.updateSelection();
    }

    private int closeWorld() {
        this.syncPets();
        return this.finishScreen();
    }

    /**
     * Copies the pet's level, five stats and 14 item values into the app and saves.
     */
    private void syncPets() {
        final PetsApp app = PetsApp.instance;
        app.setPetLevel(this.petAi.level);
        for (int i = 0; i < 5; ++i) {
            app.setSavedStat(i, this.petAi.stats[i]);
        }
        for (int j = 0; j < 14; ++j) {
            app.setSavedItemValue(j, this.petAi.itemValues[j]);
        }
        app.saveGame();
    }

    /**
     * Draws the 16-pixel tile layer behind the children. The first visible map pixel is found from
     * the camera position and the clip: with posX at 100 pixels and the clip at 0, drawing starts
     * at map column 6 placed at screen x -4.
     */
    private void paintTiles(final Graphics graphics) {
        final int i = -this.posX;
        final int n = -this.posY;
        int stackWidth;
        if ((stackWidth = i) < this.clipRect[0]) {
            stackWidth = this.clipRect[0];
        }
        int n2;
        if ((n2 = n) < this.clipRect[1]) {
            n2 = this.clipRect[1];
        }
        final int n3 = stackWidth - i >> 12;
        final int n4 = n2 - n >> 12;
        final int n5 = stackWidth >> 12;
        final int n6 = (n2 >> 12) - 32;
        final int n7 = n3 & 0xF;
        final int n8 = n4 & 0xF;
        int n9 = n4 - n8 >> 4;
        n9 *= this.imgW;
        // Rows start 32 pixels above the clip top and run to 32 pixels below its bottom; the first
        // row drawn is the map row holding the top visible pixel.
        for (int j = n6 - n8; j < n6 + (this.clipH >> 12) + 32; j += 16) {
            int n10 = n3 - n7 >> 4;
            for (int k = n5 - n7; k < n5 + (this.clipW >> 12); k += 16) {
                // The tile byte minus 1, masked to 0 to 255, is the tile's column in the strip
                // image: byte 3 selects tile 2, so the image is drawn 32 pixels to the left under
                // a 16 by 16 clip. Anchor 20 is TOP | LEFT.
                final int n11 = this.pixelsA[n9 + n10] - 1 & 0xFF;
                graphics.setClip(k, j, 16, 16);
                graphics.drawImage(this.tileImage, k - n11 * 16, j, 20);
                ++n10;
            }
            n9 += this.imgW;
        }
        // The clip is restored to the node's rect before the children draw over the tiles.
        graphics.setClip(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipW >> 12, this.clipH >> 12);
        this.paintChildren(graphics);
    }
}
