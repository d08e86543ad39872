/**
 * Runs one pet's needs and behaviour. It keeps five stats that rise or fall at per-stat rates, and
 * fourteen item values that moveItem holds within 0..409600. When a stat crosses a threshold, the
 * pet signals other world entities by raising their targetValue. onTick drives everything: it
 * advances the timers, calls updateMovement, applies the stat rates through addStat, sends
 * handleEvent(401) when a phase-2 wait ends, and runs the base tick before placing any carried
 * target. Behaviour follows a phase from 0 to 4 plus a one-deep resume slot, subPhase: callers
 * park the pet in phase 2 with the next phase saved, and resetPhase returns to it. selectTask
 * starts item actions from the interface, and setSprite must succeed to load the saved level,
 * stats and cap.
 */
public final class PetAi extends Entity {

    public int pokeCount; // touches counted towards the next level
    public boolean isIdle;
    public int pendingMode; // keeps the meter widget open while set
    public boolean initialized;
    public boolean needsRefresh; // refresh timer on next touch
    /**
     * setAnimation reads this to lengthen the eating action when the item was already full at
     * selection.
     */
    public int savedValue; // item value when the action started
    /**
     * updateAnimation sets this to 2000 when an item action begins; when onTick counts it down to
     * zero, the 30000 cooldown starts and the pet waits in phase 2.
     */
    public int boostTimer;
    /**
     * While positive, canStart refuses every action and onTick keeps findPet(2)'s targetValue at
     * 409600. onTick counts it down, and expiry also zeroes timer.
     */
    public int cooldownTimer;
    public int pendingItem; // animation for the selected item
    public int currentMode; // current mode
    public int queuedMode; // next mode
    /**
     * onCollide keeps this within 0..5 and setSprite loads it from PetsApp; rollChance scales its
     * success threshold by it.
     */
    public int level;
    /**
     * -1 means none. resetState and selectTask also store 5 and 6 here, and onTick clears any
     * value once lowestTimer reaches 5000.
     */
    public int lowestStat; // prioritized stat index
    /**
     * -1 when none. addStat sets it when a stat crosses a low threshold and clears it once that
     * stat climbs above 102400; onCollide turns it into the priority.
     */
    public int hungryStat; // low stat index
    /**
     * Set whenever a low stat 0 makes the pet raise findPet(1)'s targetValue; reset clears it.
     */
    public boolean wantsFood;
    public int targetX;
    public int targetY;
    /**
     * True when the selected item is 10 or an idle pick chose mood item 10. setAnimation uses it
     * to lengthen the action, and updateAnimation uses it to start wakeTimer.
     */
    public boolean eatingFlag;
    /**
     * randomMode sets this on half its rolls; updateAnimation consumes it to stay in mode 1 for
     * one more round instead of returning to mode 9.
     */
    public boolean sleepFlag;
    /**
     * Idle selections left before setMode(0) may roll a random pick; it is refilled with 2..5.
     */
    public int idleCount;
    public int lastItem; // last item accessed
    /**
     * addStat keeps these within 0..409600 and reacts at 204800, 102400 and 40960, the half,
     * quarter and tenth of that range.
     */
    public int[] stats = new int[5]; // values
    /**
     * Written through setCap, which clamps into 0..409600; setSprite writes entry 0 directly.
     */
    public int[] statCaps = new int[5]; // cap values
    /**
     * onTick applies these as (rate * delta) >> 10, so a rate of -1024 removes one per unit of
     * delta.
     */
    public int[] statRates = new int[5]; // change values
    /**
     * Indexed by item 0..13. A value of 409600 counts as full in isItemReady, setMode(0) and
     * selectTask.
     */
    public int[] itemValues = new int[14]; // item values
    public byte[] name;
    /**
     * Recomputed after every addStat call; negative when the stats sum to less than half their
     * combined maximum.
     */
    public int netBalance; // trend
    /**
     * In phase 2, onTick counts this down and calls handleEvent(401) when it reaches zero; setMode
     * and setAnimation can lengthen it.
     */
    public int actionTimer; // timed action
    public int currentItem; // current item
    /**
     * Negative right after moveItem records a change. The next onTick flips the sign, and later
     * ticks interpolate transferFrom toward transferTo.
     */
    public int transferTimer; // transition timer
    /**
     * -1 when no transition is being shown.
     */
    public int transferFrom; // transition from
    public int transferTo; // transition to
    /**
     * updateNetBalance arms this at 15000 when the balance is negative. onTick fires the warning
     * when it runs out, at most three times until selectTask resets warnCount.
     */
    public int warnTimer; // low balance warning timer
    public int warnCount; // times warned
    public int lowestTimer; // time on prioritized stat
    /**
     * While true, onTick sets stat 1 to a rate of 40960 and a cap of 409600 whenever it finds the
     * cap below that.
     */
    public boolean autoFill;
    /**
     * onTick places this each tick through syncPosition. Event 402 sets it, and events 403 and 405
     * clear it.
     */
    public Pet target; // carried target
    /**
     * Computed in selectTask: true when one of stats 0..3 is below 102400 and netBalance is
     * negative. While true, item selections are refused.
     */
    public boolean allStatsLow;
    public ContainerNode world; // world manager
    /**
     * Apart from the constructor and setSprite, only startAction assigns this.
     */
    public Pet petTarget; // active object
    /**
     * When onTick counts this down to zero, it sets wantsFood and raises findPet(1)'s targetValue.
     */
    public int fillTimer;
    /**
     * While nonzero, onCollide skips its cooldown and mode-9 checks, and handleTarget does not
     * place mode 1 targets. onTick floors it at 0.
     */
    public int waitTimer;
    /**
     * Started at 2000 by updateAnimation while eating; when it runs out, onTick clears animChanged
     * and resets the base timer.
     */
    public int wakeTimer;
    public boolean avoidX; // horizontal movement blocked
    public boolean avoidY; // vertical movement blocked
    /**
     * Row of PetTables.skillTable. Column 2 of that row gives the follow-up idle animation used by
     * setMode.
     */
    public int currentAnim; // animation used

    /**
     * Creates the pet
     *
     * @param w world manager
     */
    public PetAi(ContainerNode w) {
        super(99311);
        kind = 1;
        collisionTargets = 2;
        world = w;
        phase = 0;
        petTarget = null;
        warnCount = 0;
        fillTimer = 0;
        lowestTimer = 0;
        autoFill = false;
        lowestStat = -1;
        targetX = -1; // no target
        targetY = -1;
        hungryStat = -1;
        wantsFood = false;
        transferFrom = -1; // no transition
        currentItem = -1; // no item accessed
        lastItem = -1;
        pendingItem = -1;
        currentMode = 9;
        pokeCount = 0;
        lastItem = -1;
        queuedMode = -1;
        // With idleCount at 1, the first setMode(0) only decrements it and keeps pick 0; random
        // picks start from the next idle selection.
        idleCount = 1;
    }

    /**
     * Sync position of the carried target
     */
    private final void syncPosition() {
        int baseY;
        int height;
        int[] local;
        ContainerNode node;

        if (target == null) {
            return;
        }

        // Below tier 4 the carried target is left where it is.
        if (getTier() < 4) {
            return;
        }

        node = world;

        // getPoint writes into the shared scratch array, so the y of point 3 must be saved before
        // point 2 overwrites it.
        getPoint(3, scratch);

        baseY = scratch[1];

        getPoint(2, scratch);

        // Vertical distance between points 3 and 2, in fixed point, is used as the carried
        // target's height above the pet's own height.
        height = (scratch[1] - baseY) << 12;

        // offset into world coordinates
        local = node.rotateVectorInv((scratch[0] - getOriginX()) << 12, (scratch[1] - getOriginY()) << 12);

        target.setWorldPosition(worldX + local[0], worldY + local[1], worldZ + height);
    }

    /**
     * Check for a low stat
     */
    public final boolean hasLowStat() {
        int idx;

        // Only stats 0..3 are scanned, in index order, so the first one below 102400 wins. It is
        // written straight to lowestStat without the priorityOrder check that prioritizeStat
        // applies.
        for (idx = 0; idx < 4; idx++) {
            if (stats[idx] < 102400) {
                lowestStat = idx;
                return true;
            }
        }

        return false;
    }

    /**
     * Reset state to default
     */
    public final void resetState() {
        // prioritizeStat takes 5 only if no priority is set or 5 ranks ahead of the current one.
        // Mode 13 shows animation 0, and updateAnimation later moves on to mode 9, or to mode 1
        // when sleepFlag is set.
        prioritizeStat(5);
        setMode(13);
    }

    /**
     * Reset target
     */
    public final void stopChasing() {
        Pet go;

        // Both the phase and the resume slot go to 0, so updateMovement looks for a new target on
        // the next tick.
        setPhase(0);

        setSubPhase(0);

        go = world.findPet(2);

        // The result of findPet(2) is used without a null check, so that entity must exist here.
        go.targetValue = 0;

        if (petTarget != null) {
            startAction(1, 0, null);
        }

        // An invisible carried target is forgotten; a visible one stays carried.
        if (target != null && !target.visible) {
            target = null;
        }

        setMode(9);
    }

    /**
     * Clear cooldown
     */
    public final void clearPending() {
        // Only a positive cooldown is cleared; zero and negative values are left as they are.
        if (cooldownTimer > 0) {
            cooldownTimer = 0;
        }
    }

    /**
     * Set target point
     */
    public final void setTargetPoint(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Set stat value
     *
     * @param stat
     * @param val
     */
    public final void setStat(int stat, int val) {
        // No range check here or in setRate or setItemValue: an index outside the array throws
        // ArrayIndexOutOfBoundsException. Unlike addStat, no threshold reactions or balance update
        // run.
        stats[stat] = val;
    }

    /**
     * Set stat change
     *
     * @param stat
     * @param val
     */
    public final void setRate(int stat, int val) {
        statRates[stat] = val;
    }

    /**
     * Set item value
     *
     * @param stat
     * @param val
     */
    public final void setItemValue(int stat, int val) {
        itemValues[stat] = val;
    }

    /** The pet keeps its own copy of the saved name. */
    public final void setName(byte[] value) {
        name = PetsApp.copyString(value);
    }

    /**
     * Set stat cap
     *
     * @param stat
     * @param val
     */
    public final void setCap(int stat, int val) {
        // Example: 500000 is stored as 409600, and -10 as 0.
        if (val > 409600) {
            val = 409600;
        }
        if (val < 0) {
            val = 0;
        }
        statCaps[stat] = val;
    }

    /**
     * Modify stat value
     *
     * @param stat
     * @param amount
     */
    public final void addStat(int stat, int amount) {
        PetsApp app = PetsApp.instance;
        int old;

        // Indices outside 0..4 change nothing, but the balance is still recomputed at the end.
        if (stat >= 0 && stat < 5) {
            // The old value is kept to detect downward crossings, so each reaction below fires
            // only on the call that crosses.
            old = stats[stat];
            stats[stat] += amount;

            if (stats[stat] <= 0) {
                stats[stat] = 0;
            }

            if (stats[stat] >= 409600) {
                stats[stat] = 409600;
            }

            // recovered
            if (stats[stat] > 102400 && hungryStat == stat) {
                hungryStat = -1;
            }

            // dropped below half
            if (stats[stat] <= 204800 && old > 204800) {
                app.triggerEvent(16384);
                app.triggerEvent(-2147483640);
            }

            // In play mode 1, stat 0 at or below half raises findPet(1)'s targetValue on every
            // call, not only on the crossing.
            if (stat == 0 && app.getPlayMode() == 1 && stats[stat] <= 204800) {
                wantsFood = true;

                world.findPet(1).targetValue = 409600;
            }

            // crossed a low threshold
            if ((stats[stat] <= 102400 && old > 102400)
                    || (stats[stat] <= 40960 && old > 40960)) {
                // The OR means a single call that drops from above 102400 to below 40960 runs this
                // block once, not twice.
                switch (stat) {
                    case 0:
                        // The value of item 13 decides whether findPet(2) is raised and the hungry
                        // stat set, or findPet(1) is raised. Outside play mode 1, a full item 13
                        // always chooses the first.
                        int r = itemValues[13];

                        // Stat 0 goes back to its default drain of -54.
                        applyRate(0);

                        if (app.getPlayMode() != 1) {
                            app.triggerEvent(262144);
                        }

                        if (r >= 409600 && app.getPlayMode() != 1) {
                            world.findPet(2).targetValue = 409600;

                            hungryStat = stat;
                        } else if (r != 0 && app.getPlayMode() != 1) {
                            if (r > 0 && app.getPlayMode() != 1) {
                                boolean enable = false;
                                int mod;

                                // mod is a percentage roll scaled by 4096: 0..405504 in steps of
                                // 4096. Example with r = 204800: a stat between 40960 and 102400
                                // succeeds when mod <= 204800, which is 51 of 100 rolls. At or
                                // below 40960 the bar is r >> 1 = 102400, which is 26 of 100
                                // rolls.
                                mod = (PetsApp.nextRandom() & Integer.MAX_VALUE) % 100;
                                mod <<= 12;

                                if (stats[stat] <= 40960 && mod <= (r >> 1)) {
                                    enable = true;
                                } else if (stats[stat] > 40960 && stats[stat] <= 102400 && mod <= r) {
                                    enable = true;
                                }

                                if (enable) {
                                    hungryStat = stat;

                                    world.findPet(2).targetValue = 409600;
                                } else {
                                    wantsFood = true;

                                    world.findPet(1).targetValue = 409600;
                                }
                            }
                        } else {
                            // Reached whenever the play mode is 1, or when item 13's value is 0.
                            wantsFood = true;

                            world.findPet(1).targetValue = 409600;
                        }

                        break;
                    case 1:
                        // Stat 1 raises an event and raises findPet(2) only when findPet(4) exists
                        // but is hidden; in every case it becomes the hungry stat.
                        app.triggerEvent(65536);

                        Entity rs2 = world.findPet(4);

                        if (rs2 != null && !rs2.visible) {
                            world.findPet(2).targetValue = 409600;
                        }

                        hungryStat = stat;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        world.findPet(2).targetValue = 409600;

                        hungryStat = stat;
                        break;
                    default:
                        break;
                }
            }

            // emptied
            if (stats[stat] <= 0 && old > 0) {
                // Reaching 0 from above adds these reactions on top of any threshold reactions
                // already run in the same call.
                switch (stat) {
                    case 0:
                        wantsFood = true;

                        world.findPet(1).targetValue = 409600;
                        break;
                    case 1:
                        app.triggerEvent(131072);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        world.findPet(2).targetValue = 409600;
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs on every call, including rejected indices, so netBalance follows the current stats.
        updateNetBalance();
    }

    /**
     * Updates the net balance
     */
    private void updateNetBalance() {
        int average;
        int raw;
        int net;
        int i;

        // Without a world, nothing is computed and netBalance keeps its old value.
        if (world == null) {
            return;
        }

        net = 0;
        raw = 0;

        for (i = 0; i < 5; i++) {
            // total of stat maximums
            net += 409600;

            // total of stat values
            raw += stats[i];
        }

        // The five maximums add up to 2048000, and half of that is 1024000.
        average = net >> 1;

        raw -= average;

        // Dividing by 12288 and shifting left 12 gives about a third of the surplus, truncated
        // toward zero to a multiple of 4096. Example: all stats at 102400 give raw -512000, and
        // -512000 / 12288 = -41, so netBalance is -167936. All stats at 409600 give 83 << 12 =
        // 339968.
        net = (raw / 12288) << 12;

        netBalance = net;

        // low balance warning
        if (netBalance < 0 && warnTimer == 0 && warnCount < 3) {
            warnTimer = 15000;
        }
    }

    /**
     * Set the default change rate of a stat
     */
    public final void applyRate(int stat) {
        PetsApp app;

        app = PetsApp.instance;

        // Indices outside 0..4 change nothing.
        if (stat < 0 || stat >= 5) {
            return;
        }

        // onTick applies these per 1024 units of delta. Example: -153 with delta 50 gives (-153 *
        // 50) >> 10 = -8, because the arithmetic shift rounds down. Stat 2 falls fastest, and stat
        // 4 falls only in play mode 1.
        if (stat == 1) {
            statRates[stat] = -153;
        } else if (stat == 3) {
            statRates[stat] = -153;
        } else if (stat == 2) {
            statRates[stat] = -352;
        } else if (stat == 0) {
            statRates[stat] = -54;
        } else if (stat == 4) {
            if (app.getPlayMode() == 1) {
                statRates[stat] = -409;
            } else {
                statRates[stat] = 0;
            }
        }
    }

    /**
     * Reset the change rates of all stats
     */
    public final void applyAllRates() {
        int i;

        for (i = 0; i < 5; i++) {
            applyRate(i);
        }
    }

    /**
     * Check for item access
     *
     * @param item
     * @return true if the previous item in the mood table is full
     */
    private boolean isItemReady(int item) {
        int i;

        // Item 4 has no prerequisite.
        if (item == 4) {
            return true;
        }

        // The table ends at a row whose first entry is negative. A listed item is ready only when
        // the item on the row before it is full (409600); items not listed are always ready.
        for (i = 0; PetTables.moodTable[i][0] > -1; i++) {
            if (PetTables.moodTable[i][0] == item) {
                if (itemValues[PetTables.moodTable[i - 1][0]] >= 409600) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Check if pet can perform action
     *
     * @param action
     * @return
     */
    @Override
    public final boolean canPerform(int action) {
        PetsApp app;

        // Actions 1 and 2 are offered only during the cooldown of a current item. Column 7 of that
        // item's stageStats row, item 13 and the play mode decide which of the two applies.
        switch (action) {
            case 0:
                return true;
            case 1:
                // Action 1 is allowed for items whose column 7 is negative, and for item 13 in
                // play mode 1.
                if (cooldownTimer > 0) {
                    if (0 <= currentItem && currentItem < 14) {
                        if (PetTables.stageStats[currentItem][7] < 0) {
                            return true;
                        }
                    }

                    switch (currentItem) {
                        case 13:
                            app = PetsApp.instance;
                            if (app.getPlayMode() == 1) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                return false;
            case 2:
                // Action 2 needs column 7 to be non-negative. The inner switch then admits only
                // item 13 outside play mode 1; every other item ends in false.
                if (cooldownTimer > 0) {
                    if (0 <= currentItem && currentItem < 14) {
                        if (PetTables.stageStats[currentItem][7] >= 0) {

                            switch (currentItem) {
                                case 13:
                                    app = PetsApp.instance;
                                    if (app.getPlayMode() != 1) {
                                        return true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                return false;
            case 3:
                return false;
            default:
                break;
        }

        // Any other action is allowed only while the pet is using findPet(2).
        if (petTarget == world.findPet(2)) {
            return true;
        }

        return false;
    }

    /**
     * Check if pet can start
     *
     * @param action
     * @return
     */
    @Override
    public final boolean canStart(int action) {
        // The order matters: an item locked by the mood chain is refused even with no cooldown,
        // and a running cooldown blocks everything, including action 50.
        if (!isItemReady(action)) {
            return false;
        }

        // check for cooldown
        if (cooldownTimer > 0) {
            return false;
        }

        if (action == 50) {
            if (petTarget == world.findPet(2)) {
                return true;
            }

            return false;
        }

        return super.canStart(action);
    }

    /**
     * Takes stat to increase priority
     *
     * @param stat stat index, -1 to clear
     */
    public final void prioritizeStat(int stat) {
        // Accepted when no priority is set, when clearing with -1, or when the new stat has a
        // smaller priorityOrder entry; the same value is always refused. Short-circuiting means
        // priorityOrder is never read for -1. Example: with lowestStat 2, stat 0 wins only if
        // priorityOrder[0] < priorityOrder[2].
        if ((lowestStat == -1 || stat == -1
                || (lowestStat > -1 && PetTables.priorityOrder[stat] < PetTables.priorityOrder[lowestStat]))
                && stat != lowestStat) {

        } else {
            return;
        }

        lowestStat = stat;

        // Taking stat 0 as the priority releases a petTarget that is in mode 5.
        if (lowestStat == 0) {
            if (petTarget != null && petTarget.mode == 5) {
                startAction(1, 0, null);
            }
        }
    }

    /**
     * Restart the cooldown
     */
    private void resetCooldown() {
        // onCollide calls this when allStatsLow: the base timer restarts, a 30000 cooldown begins
        // and the priority is cleared.
        timer = defaultTimer;

        cooldownTimer = 30000;

        prioritizeStat(-1);
    }

    /**
     * Handles the current target
     *
     * @param c
     * @return true if the target is still handled
     */
    private boolean handleTarget(Pet c) {
        Entity e;
        Pet rs2;
        int mode;
        boolean handled;

        mode = c.mode;

        // reserve target
        if (c.pendingSpeed > 0) {
            return true;
        }

        // True keeps the target, and false lets updateMovement release it; every case that breaks
        // out of the switch ends with false.
        handled = true;

        // clear movement flags
        avoidX = false;
        avoidY = false;

        switch (mode) {
            case 0:
            case 3:
                // Modes 0 and 3: a carried target is set 4096 below findPet(1)'s targetValue,
                // deactivated and released. A visible target is carried instead, through event
                // 402.
                if (target != null && target == c) {
                    e = world.findPet(1);

                    if (e != null) {
                        c.targetValue = e.targetValue - 4096;
                        c.active = false;
                    }

                    return false;
                } else if ((c.mode == 0 && c.visible)
                        || (c.mode == 3 && c.visible)) {
                    handleEvent(c, 402);

                    c.setPhase(2);

                    return handled;
                }

                e = world.findPet(1);

                if (e != null) {
                    c.targetValue = e.targetValue - 4096;

                    c.active = false;
                }

                return false;
            case 1:
                Pet c2 = world.findPet(0);

                // Mode 1: when it sits above the floor while the pet carries a visible, still,
                // in-bounds findPet(0), findPet(2) gets 405504 and startAction(2) moves the pet
                // into phase 4.
                if (world.isAboveFloor(c) && c2 != null && c2.visible
                        && !c2.isMoving() && world.isInBounds(c2)
                        && target != null && target == c2) {
                    rs2 = world.findPet(2);

                    rs2.targetValue = 405504;

                    startAction(2, 0, null);

                    return handled;
                }

                // Otherwise the target is placed in the world once waitTimer has run out, and then
                // released.
                if (waitTimer == 0) {
                    world.placeEntity(c);
                    break;
                }

                return handled;
            case 2:
                // Mode 2: findPet(2) is deactivated and its moveSpeed set to -8192.
                Entity e2 = world.findPet(2);

                if (e2.moveSpeed != -8192
                        || e2.moveSpeed != -8192) {
                    e2.active = false;

                    e2.moveSpeed = -8192;
                }

                // A carried target is put down through 403. Without one, 403 is still sent when
                // findPet(0) is visible and in bounds, and a set pendingMode switches to mode 7.
                if (target != null) {
                    target.setPhase(0);

                    handleEvent(null, 403);

                    return handled;
                }

                rs2 = world.findPet(0);

                if (rs2 != null && rs2.visible && world.isInBounds(rs2)) {
                    handleEvent(null, 403);
                }

                if (pendingMode != 0 && currentMode != 7) {
                    setMode(7);
                }

                return handled;
            case 4:
                // Mode 4 ends when stat 1 reaches its cap. getFaintCount is incremented, and at 2
                // the action list is rebuilt, 25 is added and collected, and the count restarts.
                // Example: stored 1 becomes 2, the reward runs, and 0 is stored.
                if (stats[1] >= statCaps[1]) {
                    PetsApp app = PetsApp.instance;
                    int num;

                    num = app.getFaintCount();

                    num++;

                    if (num >= 2) {
                        app.resetActions(0xe0);

                        app.appendAction(25);

                        app.commitActions();

                        app.addEarnings(25);

                        app.collectEarnings();

                        num = 0;
                    }

                    app.setFaintCount(num);

                    applyRate(0);

                    setMode(9);

                    break;
                }

                return handled;
            case 5:
                // Mode 5 needs a positive cap for stat 3 and ends through randomMode once stat 3
                // reaches it.
                if (statCaps[3] <= 0) {
                    return false;
                }

                if (stats[3] >= statCaps[3]) {
                    randomMode();
                    break;
                }

                return handled;
            default:
                break;
        }

        handled = false;
        return handled;
    }

    /**
     * Set the animation and mode for the pet
     *
     * @param newMood
     */
    public final void setMode(int newMood) {
        boolean persist;
        int mood;
        int reload;
        int luck;
        int pick;
        int anim;
        int max;
        int i;

        // -1 means no animation change. Modes 2 and 3 return before currentMode is written, so
        // they leave it unchanged.
        anim = -1;

        switch (newMood) {
            case 0:
                // luck is masked to be non-negative, so the remainders taken from it below stay in
                // range.
                luck = (PetsApp.nextRandom() & 0x7fffffff);

                // number of full moods
                max = 0;

                pick = 0;
                persist = false;

                // max counts the mood-table items that are full.
                for (i = 0; PetTables.moodTable[i][0] > -1; i++) {
                    if (itemValues[PetTables.moodTable[i][0]]
                            >= 409600) {
                        max++;
                    }
                }

                // The random pick is rolled only after idleCount reaches 0 and while nothing is
                // carried; otherwise pick stays 0.
                if (idleCount > 0) {
                    idleCount--;
                } else if (target == null) {
                    pick = (luck & 7);
                }

                // Pick 6 divides by max, so with no full item it becomes pick 0.
                if (max == 0) {
                    if (pick == 6) {
                        pick = 0;
                    }
                }

                switch (pick) {
                    // Pick 7 with netBalance at or above 307200 goes to randomMode; otherwise it
                    // falls through to the idle animation of picks 0..3.
                    case 7:
                        if (netBalance >= 307200) {
                            randomMode();
                            return;
                        }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // persist keeps idleCount from being refilled below.
                        anim = PetTables.skillTable[currentAnim][2];

                        persist = true;
                        break;
                    case 4:
                    case 5:
                        anim = 3;

                        break;
                    case 6:
                        // Row luck % max of the mood table is chosen, and its item's stageStats
                        // column 2 gives the animation. Example: max 3 and luck 10 choose row 1.
                        reload = (luck % max);

                        mood = PetTables.moodTable[reload][0];

                        anim = PetTables.stageStats[mood][2];
                        if (mood == 10) {
                            eatingFlag = true;
                        }

                        break;
                    default:
                        break;
                }

                // The current phase is saved before parking in phase 2, so handleEvent(401)
                // returns to it when actionTimer expires.
                setSubPhase(phase);

                setPhase(2);

                if (idleCount <= 0 && !persist) {
                    // idleCount is refilled with 2..5, taken from bits 16 and 17 of luck.
                    idleCount = 2 + ((luck >> 16) & 3);
                }

                // The remainder keeps the sign of nextRandom, so this delay lies between 1001 and
                // 4999.
                actionTimer = 3000 + (PetsApp.nextRandom() % 2000);
                break;
            case 1:
                anim = 4;
                break;
            case 2:
            case 3:
                return;
            case 4:
                anim = 3;
                break;
            case 5:
                anim = 10;
                break;
            case 7:
                anim = 5;
                break;
            case 8:
                anim = 6;
                break;
            case 9:
                // Mode 9 shows animation 0 only while petTarget is in mode 2 and ready; otherwise
                // it uses the current skill row's follow-up animation.
                if (petTarget == null || petTarget.mode != 2
                        || !petTarget.isReady()) {

                    anim = PetTables.skillTable[currentAnim][2];

                } else {
                    anim = 0;
                }
                break;
            case 12:
                // Mode 12 plays the item animation that selectTask stored. With no current item
                // the action is cancelled: the cooldown is cleared, the target released, and a
                // 2000 wait begins in phase 2 with resume phase 0.
                anim = this.pendingItem;

                if (currentItem != -1) {

                } else {
                    this.pendingItem = -1;

                    cooldownTimer = 0;

                    // release target
                    if (petTarget != null && petTarget.mode == 2) {
                        petTarget.targetValue = 0;
                    }

                    startAction(1, 0, null);

                    setPhase(2);
                    setSubPhase(0);

                    actionTimer = 2000;
                }

                break;
            case 13:
                anim = 0;
                break;
            case 14:
                anim = 9;
                break;
            case 15:
                anim = 13;
                break;
            default:
                break;
        }

        // Modes with no case here, such as 10 and 11, only record currentMode.
        if (anim > -1 && currentAnim != anim) {
            setAnimation(anim);

            // Sound event 0 plays each time animation 4 is entered.
            if (currentAnim == 4) {
                PetsApp app = PetsApp.instance;
                app.playSoundEvent(0);
            }

            // extend the action by the new animation length
            if (currentMode == 12
                    && actionTimer > 0
                    && status == 12) {
                actionTimer += getTransitionTime();
            }
        }

        // currentMode is written last, so every check above sees the previous mode.
        currentMode = newMood;
    }

    /**
     * Switches to mode 1, randomly marking the pet as sleeping
     */
    private void randomMode() {
        int n;

        // Both branches enter mode 1. On odd rolls sleepFlag is set afterwards, so updateAnimation
        // keeps mode 1 for one more round.
        n = PetsApp.nextRandom();
        n = n & 1;

        if (n == 0) {
            setMode(1);
            return;
        }

        setMode(1);

        sleepFlag = true;
    }

    /**
     * Random roll weighted by level
     *
     * @return
     */
    private final boolean rollChance() {
        int num;
        int c;
        int weight;
        int threshold;

        // num is a percentage roll scaled by 4096: 0..405504.
        num = (PetsApp.nextRandom() & Integer.MAX_VALUE) % 100;

        num <<= 12;

        c = level;
        if (c < 1) {
            c = 1;
        }

        // The threshold is 81920 per level. Example: level 2 gives 163840, which succeeds on rolls
        // 0..40, 41 of 100. Level 5 gives 409600, which every roll meets. Level 0 gives 0, so only
        // roll 0 succeeds.
        weight = c * 3;

        if (weight == 1) {
            threshold = 81920;
        } else if (weight >= 2) {
            threshold = 81920 * level;
        } else {
            return false;
        }

        if (num <= threshold) {
            return true;
        }

        return false;
    }

    /**
     * Raise or lower an item value
     *
     * @param action item index
     */
    private void moveItem(int action, int speed, int state, int move) {
        Entity rs;
        PetsApp app;
        int up;
        int kind;
        int f;
        int f2;
        int value;
        int old;

        // up starts at 1, meaning raise, and is cleared for the lowering combinations below.
        up = 1;

        app = PetsApp.instance;

        old = itemValues[action];

        // The step comes from row state, column speed of priceTable; selectTask passes speed 1
        // with move 1, and speed 0 with move 2.
        f = PetTables.priceTable[state][speed];

        // With column 7 non-negative, kind 0 lowers on move 1 and kind 1 lowers on move 2, except
        // that item 13 in play mode 1 rises there and lowers on the other moves. With column 7
        // negative, only move 2 lowers.
        if ((kind = PetTables.stageStats[action][7]) > -1) {
            if (kind == 0 && move == 1
                    || kind == 1 && move == 2) {
                if (action != 0x0d || app.getPlayMode() != 1) {
                    up = 0;
                }
            } else if (action == 0x0d && app.getPlayMode() == 1) {
                up = 0;
            }
        } else if (move == 2) {
            up = 0;
        }

        f2 = PetsApp.mulFixed(f, 0x1000);

        if (up != 0) {
            value = old + f2;
        } else {
            value = old - f2;
        }

        // Values are clamped to 0..409600. Only the step that first reaches 409600 queues the
        // effect and reports the item as bit 1 << its mood-table row; item 13 reports fixed event
        // values instead.
        if (value >= 409600) {
            value = 409600;

            // reached full
            if (409600 > old) {
                if (action != 0x0d) {
                    app.queueEffect(action);

                    for (f = 0; PetTables.moodTable[f][0] > -1; f++) {
                        if (PetTables.moodTable[f][0] == action) {
                            app.useItem(1 << f);
                            break;
                        }
                    }
                } else {
                    app.triggerEvent(4194304);

                    app.useItem(0x00020001);
                }
            }
        } else if (value < 0) {
            value = 0;
        }

        // A change starts a transition 2500 long; the negative sign tells onTick that it has not
        // begun yet.
        if (value != old) {
            // record item transition
            transferTimer = -2500;
            transferFrom = old;
            transferTo = value;
        }

        // findPet(2)'s targetValue is raised on every call unless it is already petTarget, even
        // when the value did not change.
        rs = world.findPet(2);

        if (petTarget != rs) {
            rs.targetValue = 409600;
        }

        setItemValue(action, value);

        // The new value is kept locally and also stored through PetsApp.
        app.setSavedItemValue(action, itemValues[action]);
    }

    /**
     * Apply the default and mood tables
     */
    public final void refreshAll() {
        int i;

        // Both tables end at a row with a negative first entry, and each row gives addAction its
        // two arguments.
        for (i = 0; PetTables.eventTable[i][0] >= 0; i++) {
            addAction(PetTables.eventTable[i][0], PetTables.eventTable[i][1]);
        }

        for (i = 0; PetTables.moodTable[i][0] >= 0; i++) {
            addAction(PetTables.moodTable[i][0], PetTables.moodTable[i][1]);
        }

        visible = true;
    }

    /**
     * Event handler
     *
     * @param e
     * @param i
     */
    public final void handleEvent(Entity e, int i) {
        Entity rs;
        Entity rs2;
        Pet c;

        // onTick sends 401 when actionTimer runs out. 402 carries e, 403 puts the carried target
        // down, 404 enters mode 10, and 405 drops the carried target at a random offset.
        switch (i) {
            case 401:
                // The resume phase becomes the current phase before the switch, so the cases see
                // the phase the pet is returning to.
                resetPhase();

                switch (phase) {
                    case 0:
                    case 2:
                        // Returning to phase 0 or 2 switches to mode 9 only from mode 0, or from
                        // mode 12 when not eating.
                        if (currentMode != 0
                                && (currentMode != 12 || eatingFlag)) {
                            break;
                        }
                        setMode(9);
                        break;
                    case 3:
                        // Phase 3 finds a target if none is set, deactivates it, moves toward it
                        // by the world offset at 24576 and saves resume phase 1.
                        if (petTarget == null) {
                            c = (Pet) world.findBestTarget();

                            if (c != null) {
                                startAction(0, 0, c);
                            }
                        }

                        if (petTarget != null) {
                            petTarget.active = false;

                            int x = petTarget.worldX - worldX;
                            int y = petTarget.worldY - worldY;

                            moveBy(x, y, 0, 24576);
                        }

                        setSubPhase(1);
                        return;
                    default:
                        break;
                }
                return;
            case 402:
                // If something else is already carried, it is put down through 403 first, and
                // findPet(2) becomes petTarget with its targetValue at 409600.
                if (target != null && target != e) {
                    handleEvent(e, 403);

                    rs = world.findPet(2);

                    startAction(0, 0, rs);

                    rs.targetValue = 409600;
                }

                if (world != null) {
                    world.requestFocus(this);
                }

                // The cast requires e to be a Pet.
                target = (Pet) e;

                // setMode(2) returns without changing currentMode; the current phase is saved and
                // the pet waits in phase 2.
                setMode(2);

                setSubPhase(phase);

                setPhase(2);
                return;
            case 403:
                // Ignored when nothing is carried.
                if (target != null) {
                    target.ignoreBounds = false;

                    target.onPostUpdate();

                    setMode(3);

                    rs = world.findPet(1);

                    // A target not in mode 0 is set 4096 above findPet(1)'s targetValue, and
                    // findPet(2) is raised. For a mode 0 target, the current petTarget is
                    // released, the target's value zeroed and findPet(1) chased.
                    if (target.mode != 0) {
                        target.targetValue = rs.targetValue + 4096;

                        target.active = false;

                        rs2 = world.findPet(2);

                        rs2.active = false;
                        rs2.targetValue = 409600;
                    } else {
                        startAction(1, 0, target);
                        target.targetValue = 0;
                        startAction(0, 0, rs);
                        rs.targetValue = 409600;
                    }

                    // The carried target is set down at height 0.
                    target.setWorldPosition(target.worldX, target.worldY, 0);

                    target = null;

                    waitTimer = 0;
                    wakeTimer = 0;

                    // Focus passes to findPet(0) when it is visible; only otherwise is the resume
                    // phase cleared.
                    c = world.findPet(0);

                    if (c != null && c.visible) {
                        world.requestFocus(c);
                        return;
                    }

                    setSubPhase(0);
                    return;
                }
                break;
            case 404:
                // setMode has no case for 10, so only currentMode changes while the pet waits in
                // phase 2.
                setMode(10);

                setSubPhase(phase);

                setPhase(2);

                break;
            case 405:
                if (target != null) {
                    target.ignoreBounds = false;

                    target.onPostUpdate();

                    // drop at a random offset
                    ContainerNode.applyHit(target, PetsApp.nextRandom() % 4096,
                            PetsApp.nextRandom() % 4096,
                            0, 1024);

                    target.targetValue = 409600;

                    target = null;
                }

                // When waiting in phase 2, the pet resumes its saved phase.
                if (phase == 2) {
                    resetPhase();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts an action
     *
     * @param action
     * @param arg
     * @param entity
     * @return
     */
    public final boolean startAction(int action, int arg, Entity entity) {
        boolean rv;

        rv = false;
        // Returns true for actions 0..2; action 3 and unknown actions return false.
        switch (action) {
            case 0:
                // Action 0 releases any previous petTarget through action 1. For a non-null entity
                // it waits 250 in phase 2 and then resumes in phase 3, where updateMovement chases
                // it. A null entity only clears the target, with actionTimer 0.
                actionTimer = 0;

                // replace the active object
                if (petTarget != null) {
                    startAction(1, arg, null);
                }

                petTarget = (Pet) entity;

                if (petTarget != null) {
                    actionTimer = 250;
                }

                if (currentMode == 0) {
                    setMode(9);
                }

                setPhase(2);

                setSubPhase(3);

                rv = true;
                break;
            case 1:
                // Action 1 releases petTarget, ignoring the entity argument. Releasing a ready
                // findPet(2) also clears timer and the priority.
                setPhase(2);

                actionTimer = 0;

                if (petTarget != null) {
                    if (petTarget.isReady()) {
                        petTarget.onPostUpdate();

                        if (petTarget == world.findPet(2)) {
                            timer = 0;
                            petTarget.active = false;

                            prioritizeStat(-1);
                        }
                    } else {
                        petTarget.onPostUpdate();
                    }
                }

                petTarget = null;

                setSubPhase(0);

                rv = true;
                break;
            case 2:
                // Action 2 runs action 3 and then forces animation 0.
                startAction(3, 0, null);

                setAnimation(0);

                rv = true;
                break;
            case 3:
                // Action 3 saves the phase and enters phase 4, which onCollide requires before it
                // counts touches.
                resetEnergy();

                setSubPhase(phase);

                setPhase(4);

                setMode(9);
                break;
            default:
                break;
        }

        return rv;
    }

    /**
     * Reset state
     */
    public final void reset() {
        Entity rs;
        PetsApp app;

        app = PetsApp.instance;

        // Rates are restored before the cap is cleared.
        applyAllRates();

        // A cap of 0 turns off the cap check done in setSprite.
        setCap(0, 0);

        if (world != null) {
            target = null;

            rs = world.findPet(7);

            if (rs != null) {
                if (!rs.visible) {
                    rs.visible = false;
                }

                // With findPet(7) present, the world gets interact(12), stat 0 is filled through
                // addStat, and initialized is cleared so that onTick can set the target point
                // again.
                world.interact(12);

                addStat(0, 409600);

                initialized = false;
            }
        }

        // An item 13 that is not full becomes the current item with a 30000 cooldown.
        if (itemValues[13] < 409600) {
            this.currentItem = 0x0d;
            cooldownTimer = 30000;
        }

        setMode(9);

        wantsFood = false;

        // This subtraction bypasses addStat, so it runs no threshold reactions and is not clamped
        // until the next addStat on stat 4.
        stats[4] -= 122880;
        setTargetPoint(4, 1);

        app.vibrate();
    }

    /**
     * Check if the current animation allows movement
     *
     * @return
     */
    private boolean hasAnimation() {
        // A nonzero column 1 in the current skill row lets updateMovement move the pet in phase 3.
        if (PetTables.skillTable[currentAnim][1] != 0) {
            return true;
        }

        return false;
    }

    /**
     * Update movement
     */
    private void updateMovement() {
        Pet test;
        boolean ready;
        int rate;
        int speed;

        // Phase 0 searches for a target, 1 evaluates the reached target, 2 waits and 3 chases;
        // other phases do nothing here.
        switch (phase) {
            case 0:
                if (petTarget == null) {
                    test = (Pet) world.findBestTarget();

                    if (test != null) {
                        startAction(0, 0, test);
                        return;
                    }
                }
                break;
            case 1:
                // speed holds the best alternative's computeSpeed. The current target is released
                // when handleTarget is done with it, when its computeSpeed is 0, or when the
                // alternative scores higher.
                speed = 0;

                test = (Pet) world.findBestTarget();

                if (test != null && test != petTarget) {
                    speed = test.computeSpeed(this);
                }

                if (petTarget != null) {
                    ready = handleTarget(petTarget);
                    ready = !ready;

                    if ((petTarget.computeSpeed(this) == 0)
                            || petTarget.computeSpeed(this) < speed) {
                        ready = true;
                    }
                } else {
                    ready = true;
                }

                if (ready) {
                    startAction(1, 0, null);
                }

                break;
            case 2:
                // The first tick in phase 2 only sets waiting.
                if (!waiting) {
                    waiting = true;
                    return;
                }
                break;
            case 3:
                // Mode 6 is entered on a tick of its own before any chase movement.
                if (currentMode != 6) {
                    setMode(6);

                    return;
                }

                if (!hasAnimation()) {
                    break;
                }

                // switch to a better target
                if (world != null && (test = (Pet) world.findBestTarget()) != null
                        && test != petTarget && petTarget != null
                        && (petTarget.computeSpeed(this) <= 0
                        || petTarget.computeSpeed(this) < test.computeSpeed(this))) {
                    startAction(1, 0, null);

                    return;
                }

                // Resume phase 1 lets onCollide's resetPhase move on to evaluating the target once
                // it is touched.
                setSubPhase(1);

                waiting = false;

                // follow target
                if (petTarget == null) {
                    break;
                }

                rate = 0;
                speed = 0;

                // Horizontal gaps are checked before vertical ones, so only one axis moves per
                // tick. Example: target minX 50000 and own maxX 30000 give rate 20000 and
                // animation 2.
                if (petTarget.minX > maxX && !avoidX) {
                    rate = petTarget.minX - maxX;

                    setAnimation(2);
                } else if (minX > petTarget.maxX && !avoidX) {
                    rate = petTarget.maxX - minX;

                    setAnimation(14);
                } else if (maxY < petTarget.minY && !avoidY) {
                    speed = petTarget.minY - maxY;

                    setAnimation(1);
                } else if (minY > petTarget.maxY && !avoidY) {
                    speed = petTarget.maxY - minY;

                    setAnimation(15);
                } else if (maxY >= petTarget.minY || minY <= petTarget.maxY) {
                    avoidX = false;
                    avoidY = false;
                }

                if (rate == 0 && speed == 0) {
                    break;
                }

                // Speed 12288 is used only when stat 0 is at least 40960 and stat 1 is below it;
                // otherwise the speed is 28672.
                if (stats[0] >= 40960
                        && stats[1] < 40960) {
                    moveBy(rate, speed, 0, 12288);
                    return;
                }

                moveBy(rate, speed, 0, 28672);
                return;
            default:
                break;
        }
    }

    /**
     * Takes selected action from interface
     *
     * @param action
     */
    @Override
    public final void selectTask(int action) {
        PetsApp app;
        Entity rs;
        int amount;
        int i;

        app = PetsApp.instance;

        // Before anything else, every call raises findPet(2)'s targetValue to 409600, deactivates
        // it, sets its moveSpeed to -8192 and clears the warning count.
        rs = world.findPet(2);

        rs.targetValue = 409600;

        rs.active = false;

        rs.moveSpeed = -8192;

        allStatsLow = false;

        warnCount = 0;

        // clear action
        if (action == -1) {
            // -1 clears timer only when no cooldown is running.
            if (cooldownTimer <= 0) {
                timer = 0;

                if (petTarget == world.findPet(2)) {
                    petTarget.active = false;
                }
            }

            return;
        }

        // Priorities 5 and 6, stored by resetState and by refused selections, are dropped on any
        // real selection.
        if (lowestStat == 5 || lowestStat == 6) {
            prioritizeStat(-1);
        }

        switch (action) {
            case 0:
            case 3:
            case 50:
                super.selectTask(action);
                return;
            // Action 1 adds 81920 to stat 2 and steps the current item with move 1, then ends the
            // cooldown and moves the item to lastItem.
            case 1:
                addStat(2, 81920);

                moveItem(currentItem, 1, 0, 1);

                cooldownTimer = 0;

                setMode(11);

                lastItem = currentItem;

                currentItem = -1;

                super.selectTask(action);

                return;
            case 2:
                // Action 2 mirrors action 1, with stat 2 lowered by 81920 and move 2.
                addStat(2, -81920);

                setMode(11);

                moveItem(currentItem, 0, 0, 2);

                cooldownTimer = 0;

                lastItem = currentItem;

                currentItem = -1;

                super.selectTask(action);
                return;
            default:
                // Other values are item indices. allStatsLow ends up true when some stat 0..3 is
                // below 102400 and netBalance is negative.
                for (i = 0; i < 4; i++) {
                    if (stats[i] < 102400) {
                        allStatsLow = true;
                    }
                }

                allStatsLow &= (netBalance < 0);

                if (!allStatsLow) {
                    // Accepted selections add 40960 to stat 2, and an item that is not yet full
                    // becomes current.
                    addStat(2, 40960);

                    amount = itemValues[action];

                    if (amount < 409600) {
                        this.currentItem = action;
                    }

                    // pendingItem, savedValue and eatingFlag must be set before setMode(12), which
                    // plays pendingItem and whose setAnimation reads the other two. An item with
                    // no animation (-1) starts the 30000 cooldown at once.
                    pendingItem = PetTables.stageStats[action][2];

                    if (pendingItem != -1) {
                        this.savedValue = amount;

                        eatingFlag = (action == 10);

                        setMode(12);

                        if (petTarget != null) {
                            petTarget.active = true;
                        }

                        setSubPhase(phase);

                        setPhase(2);
                    } else {
                        cooldownTimer = 30000;
                    }

                    // item already full
                    if (amount >= 409600) {
                        pendingItem = -1;

                        cooldownTimer = 0;
                    }
                } else {
                    // Refused selections set priority 6, play sound 2 and start a 2000 wait, while
                    // still recording the item.
                    prioritizeStat(6);

                    app.playSoundEvent(2);

                    waitTimer = 2000;

                    this.currentItem = action;
                }

                // Any path that does not end in mode 12 ends in mode 11.
                if (currentMode != 12) {
                    setMode(11);
                }
                return;
        }
    }

    /**
     * Updates animation
     *
     * @return
     */
    @Override
    public final boolean updateAnimation() {
        PetsApp app;
        Entity rs;
        Entity c;
        boolean rv;
        boolean f;

        app = PetsApp.instance;

        // The base update runs first. f snapshots animChanged, so a change made during this call
        // makes it return false.
        rv = super.updateAnimation();

        f = animChanged;

        // The item animation is consumed once. With a current item, a 2000 boostTimer starts, and
        // its expiry in onTick begins the cooldown.
        if (currentMode == 12
                && pendingItem != -1) {

            if (this.currentItem != -1) {
                boostTimer = 2000;

                app.triggerEvent(1024);
            }

            pendingItem = -1;
        }

        // queued mode
        if ((currentMode == 12
                || currentMode == 11)
                && queuedMode > -1) {
            // queuedMode is applied only from modes 11 and 12.
            setMode(queuedMode);

            queuedMode = -1;
        }

        // Animations 4 and 5 never report completion.
        if (currentAnim == 5 || currentAnim == 4) {
            rv = false;
        }

        // Status 9 returns to mode 9. With findPet(0) visible, the pet also chases findPet(2) and
        // carries findPet(0) if nothing is carried.
        if (status == 9) {
            setMode(9);

            if ((c = world.findPet(0)) != null && c.visible) {
                rs = world.findPet(2);

                startAction(0, 0, rs);

                rs.targetValue = 409600;

                if (target == null) {
                    target = world.findPet(0);
                }
            }
        }

        if (currentAnim == 4) {
            setAnimation(0);
        }

        // Animation 11: a change while eating starts wakeTimer and returns at once. With no
        // change, eating ends, and actionTimer 1 makes the next phase-2 tick send 401.
        if (currentAnim == 11) {
            if (animChanged) {
                if (eatingFlag) {
                    if (wakeTimer <= 0) {
                        wakeTimer = 2000;
                    }

                    return false;
                }

                animChanged = false;
            } else {
                eatingFlag = false;

                rv = false;

                setMode(9);

                actionTimer = 1;
            }
        }

        // Modes 1 and 13 last one animation round; sleepFlag gives mode 1 one more round.
        if (currentMode == 1
                || currentMode == 13) {
            if (sleepFlag) {

                sleepFlag = false;

                setMode(1);
            } else {
                setMode(9);
            }
        }

        // check timer
        if (phase == 2 && actionTimer <= 0) {
            // When the wait ends with a petTarget, its targetValue is copied and the saved phase
            // resumed, arming resume phase 1 when that phase is 3. Without a petTarget, both go to
            // 0.
            if (petTarget != null) {
                targetValue = petTarget.targetValue;

                resetPhase();

                if (phase == 3) {
                    setSubPhase(1);
                }
            } else {
                setPhase(0);
                setSubPhase(0);
            }
        }

        if (f != animChanged) {
            return false;
        }

        return rv;
    }

    /**
     * Area entered
     */
    public final void onEnterArea() {
        // When findPet(2) is not in use, it gets 405504, and needsRefresh makes the next touch of
        // it restore timer; otherwise timer is restored now. lowestTimer restarts in both cases.
        Entity rs = world.findPet(2);

        if (petTarget != rs) {
            rs.targetValue = 405504;

            needsRefresh = true;

            lowestTimer = 0;
        } else {
            timer = defaultTimer;

            lowestTimer = 0;
        }

        // Plain mode 0 with animation 0 is switched to mode 9.
        if (currentMode == 0 && currentAnim == 0) {
            setMode(9);
        }
    }

    /**
     * Check boundaries
     */
    public final boolean isOutOfBounds(int[] rect) {
        // rect holds minX, minY, maxX and maxY, as bounceOffBounds reads them. An axis is out when
        // the box reaches past one edge while its other side is inside; a box wider than rect on
        // both sides is not out. ignoreBounds turns the check off.
        if (!ignoreBounds) {
            if (minX <= rect[0] && maxX < rect[2]
                    || (minX > rect[0]
                    && maxX >= rect[2])) {
                return true;
            }

            if (minY <= rect[1] && maxY < rect[3]
                    || (minY > rect[1]
                    && maxY >= rect[3])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Move the pet back inside the rectangle
     */
    public final void bounceOffBounds(int[] rect) {
        int[] r2;
        int x;
        int y;

        r2 = new int[4];

        x = 0;
        y = 0;

        r2[0] = minX;
        r2[1] = minY;
        r2[2] = maxX;
        r2[3] = maxY;

        // Uses the same per-axis test as isOutOfBounds and shifts the box past the crossed edge
        // plus 4096. Example: rect[0] 0 and minX -8192 give x = 8192 + 4096 = 12288, which would
        // put minX at 4096.
        if (r2[0] <= rect[0]
                && r2[2] < rect[2]
                || (r2[0] > rect[0] && r2[2] >= rect[2])) {
            if (r2[0] <= rect[0]) {
                x = rect[0] - r2[0];
                x += 4096;
            } else {
                x = rect[2] - r2[2];
                x -= 4096;
            }
        }

        if (r2[1] <= rect[1]
                && r2[3] < rect[3]
                || (r2[1] > rect[1] && r2[3] >= rect[3])) {
            if (r2[1] <= rect[1]) {
                y = rect[1] - r2[1];
                y += 4096;
            } else {
                y = rect[3] - r2[3];
                y -= 4096;
            }
        }

        setWorldPosition(worldX + x, worldY + y, this.worldZ);
    }

    /**
     * Touch handler
     */
    public final void onCollide(Entity entity) {
        int num;
        PetsApp app;

        // A touch counts only from findPet(0) while it is outside the world bounds and the pet is
        // in phase 4.
        if (!world.isInBounds(entity)
                && entity == world.findPet(0)
                && phase == 4) {
            app = PetsApp.instance;

            // Counted only when status is not 9 and nothing is carried. Every fifth touch raises
            // level, up to 5, and saves it. Example: pokeCount 4 becomes 5 and resets to 0, and
            // level 2 becomes 3.
            if (status != 9 && target == null) {
                pokeCount += 1;

                if (pokeCount >= 5) {
                    pokeCount = 0;
                    if (level < 5) {
                        level++;

                        app.setPetLevel(level);
                    }
                }

                setMode(14);

                // A successful rollChance carries the toucher through event 402 and puts it in
                // phase 2.
                if (rollChance()) {
                    app.triggerEvent(2097152);

                    handleEvent(entity, 402);

                    entity.setPhase(2);
                }
            }

            petTarget.onPreUpdate();
        }

        // Reaching the chased petTarget in phase 3 resumes the saved phase, which updateMovement
        // set to 1.
        if (phase == 3 && petTarget != null && entity == petTarget) {
            resetPhase();

            petTarget.onPreUpdate();

            if (petTarget.mode == 2) {
                // For mode 2 targets, a pending refresh restores timer and activates the target;
                // otherwise a hungry stat becomes the priority.
                if (needsRefresh) {
                    timer = defaultTimer;

                    petTarget.active = true;
                } else if (hungryStat >= 0) {
                    prioritizeStat(hungryStat);

                    hungryStat = -1;
                }

                needsRefresh = false;

                num = (PetsApp.nextRandom() & Integer.MAX_VALUE);

                // With no waitTimer, allStatsLow restarts the cooldown and sets targetValue to
                // 409600. Otherwise a 1 in 32 roll, with the low five bits zero, returns to mode
                // 9.
                if (waitTimer == 0) {
                    if (allStatsLow) {
                        resetCooldown();

                        targetValue = 409600;
                    } else if ((num & 0x1f) == 0
                            && subPhase != 3 && currentMode != 9) {
                        setMode(9);
                    }
                }
            }

            // Leaves the chase mode 6.
            if (currentMode == 6) {
                setMode(9);
            }

            resetEnergy();
        }
    }

    /**
     * Set phase value
     *
     * @param m
     */
    @Override
    public final void setPhase(int m) {
        // Values outside 0..4 are ignored, as in setSubPhase.
        if (m < 0 || m >= 5) {
            return;
        }
        phase = m;
    }

    /**
     * Set sub phase value
     *
     * @param i
     */
    private void setSubPhase(int i) {
        if (i < 0 || i >= 5) {
            return;
        }

        subPhase = i;
    }

    /**
     * Return to the sub phase
     */
    private void resetPhase() {
        // Resumes the saved phase and empties the slot; with nothing saved, the phase becomes 0.
        setPhase(subPhase);

        setSubPhase(0);
    }

    @Override
    public final void onTick(int delta) {
        Pet c;
        Entity rs;
        Entity rs3;
        PetsApp app;
        int s;
        int idx;

        // Without a world, only the base tick runs.
        if (world == null) {
            super.onTick(delta);
            return;
        }

        // Stat 3 below 327680, 80% of 409600, makes a visible findPet(5) with status 1 the
        // petTarget, unless the pet is in mode 8.
        if (stats[3] < 327680
                && currentMode != 8
                && (c = world.findPet(5)) != null
                && c.visible
                && c.status == 1
                && petTarget != c) {
            startAction(0, 0, c);

            c.targetValue = 409600;
        }

        // When the boost started by updateAnimation expires, the 30000 cooldown begins and the pet
        // waits in phase 2 with its phase saved.
        if (boostTimer > 0) {
            boostTimer -= delta;

            if (boostTimer <= 0) {
                cooldownTimer = 30000;

                if (petTarget != null) {
                    petTarget.active = true;
                }

                setSubPhase(phase);
                setPhase(2);
            }
        }

        // low balance warning
        if (netBalance < 0 && warnTimer > 0 && warnCount < 3) {
            // Warnings stop after three. The sound depends on whether the balance is below
            // -204800.
            warnTimer -= delta;

            if (warnTimer <= 0) {
                warnTimer = 0;

                setMode(1);

                app = PetsApp.instance;

                if (netBalance < -204800) {
                    app.playSoundEvent(5);
                } else {
                    app.playSoundEvent(13);
                }

                warnCount++;
            }
        }

        // Stat 1 strictly between 0 and 102400 raises a visible findPet(4), unless a mode 2
        // petTarget is in use.
        if ((c = world.findPet(4)) != null && c.visible
                && stats[1] > 0
                && stats[1] < 102400
                && c.visible
                && (this.petTarget == null
                || (this.petTarget != null && this.petTarget.mode != 2))) {
            c.targetValue = 409600;
        }

        // autoFill keeps stat 1 refilling at 40960 toward a full cap.
        if (autoFill && statCaps[1] != 409600) {
            setRate(1, 40960);
            setCap(1, 409600);
        }

        if (fillTimer > 0) {
            fillTimer -= delta;

            if (fillTimer <= 0) {
                fillTimer = 0;

                wantsFood = true;

                c = world.findPet(1);

                c.targetValue = 409600;
            }
        }

        // Cooldown expiry zeroes timer. While the cooldown runs, except for item 13, findPet(2)
        // stays at 409600 and inactive.
        if (cooldownTimer > 0) {
            cooldownTimer -= delta;

            if (cooldownTimer <= 0) {
                cooldownTimer = 0;

                timer = 0;
            } else {
                if (this.currentItem != 0x0d) {
                    rs = world.findPet(2);

                    rs.targetValue = 409600;

                    rs.active = false;
                }
            }
        }

        // A nonzero pendingMode holds findPet(2) the same way on every tick.
        if (pendingMode != 0) {
            rs = world.findPet(2);

            rs.targetValue = 409600;
            rs.active = false;
        }

        // transition timer
        if (transferTimer != 0) {
            // Example: after moveItem goes from 0 to 409600, the first tick turns -2500 into 2500
            // without moving. With delta 500, the next tick adds 409600 * 500 / 2500 = 81920 and
            // leaves 2000. After the timer reaches 0, transferFrom keeps the final value for one
            // more tick before it is reset to -1.
            if (transferTimer < 0) {
                transferTimer = -transferTimer;
            } else {
                if (transferTimer <= delta) {
                    transferFrom = transferTo;
                    transferTimer = 0;
                } else {
                    // interpolate value
                    transferFrom += ((transferTo - transferFrom) * delta)
                            / transferTimer;

                    transferTimer -= delta;
                }
            }
        } else if (transferFrom != -1) {

            transferFrom = -1;
        }

        // A hungry stat raises findPet(2), unless findPet(3) or findPet(0) is visible or a mode 2
        // petTarget is in use.
        if (hungryStat > -1
                && (this.petTarget == null
                || (this.petTarget != null && this.petTarget.mode != 2))) {
            s = 1;

            if ((rs3 = world.findPet(3)) != null
                    && rs3.visible) {
                s = 0;
            }

            if ((rs3 = world.findPet(0)) != null
                    && rs3.visible) {
                s = 0;
            }

            if (s != 0) {
                c = world.findPet(2);

                c.targetValue = 409600;
            }
        }

        updateMovement();

        // A priority is dropped after 5000 of accumulated time; if the pet was using findPet(2),
        // it also stops chasing.
        if (lowestStat >= 0) {
            lowestTimer += delta;

            if (lowestTimer >= 5000) {
                prioritizeStat(-1);

                if (petTarget == world.findPet(2)) {
                    petTarget.active = false;

                    stopChasing();
                }

                lowestTimer = 0;
            }
        }

        // update stats
        for (idx = 0; idx < 5; idx++) {
            // Stat 0 at or below 102400 is forced to drain at -6144. The first time this happens
            // after reset, the target point is set to 0, 0.
            if (idx == 0 && stats[idx] <= 102400) {
                setRate(0, -6144);

                if (!initialized) {
                    initialized = true;
                    setTargetPoint(0, 0);
                }
            }

            // Example: rate -153 with delta 50 gives -7650 >> 10 = -8.
            addStat(idx, (statRates[idx] * delta) >> 10);
        }

        if (petTarget != null) {
            targetValue = petTarget.targetValue;
        }

        // The >= 0 test lets an actionTimer of 0 in phase 2 send 401 on the next tick.
        if (actionTimer >= 0 && phase == 2) {
            actionTimer -= delta;

            if (actionTimer <= 0) {
                handleEvent(null, 401);

                actionTimer = 0;
            }
        }

        if (waitTimer > 0) {
            waitTimer -= delta;

            if (waitTimer < 0) {
                waitTimer = 0;
            }
        }

        // When wakeTimer runs out while eating, animChanged is cleared and the base timer reset.
        if (wakeTimer > 0) {
            wakeTimer -= delta;

            if (wakeTimer <= 0) {
                wakeTimer = 0;

                if (eatingFlag) {
                    animChanged = false;
                    resetTimer(0);
                }
            }
        }

        // The base tick runs before syncPosition, so the carried target is placed from the state
        // the base tick leaves.
        super.onTick(delta);

        if (target != null) {
            syncPosition();

            // Carrying findPet(0) zeroes findPet(1)'s positive targetValue and raises findPet(2)
            // to 409600.
            if ((c = world.findPet(0)) != null
                    && target == c
                    && (rs = world.findPet(1)).targetValue > 0) {
                rs.targetValue = 0;

                c = world.findPet(2);

                c.targetValue = 409600;
            }

            // The world's focus stays on the pet while it carries something.
            if (world.focus != this) {
                world.requestFocus(this);
            }
        }
    }

    @Override
    public final boolean setSprite(int id) {
        boolean rv;

        PetsApp app = PetsApp.instance;
        rv = super.setSprite(id);

        // Nothing is loaded if the base class rejects the sprite.
        if (!rv) {
            return rv;
        }

        phase = 0;

        petTarget = null;

        level = app.getPetLevel();

        // Stats come straight from the saved values, without addStat clamping or reactions.
        for (int i = 0; i < 5; i++) {
            stats[i] = app.getSavedStat(i);
        }

        // Rates are applied for stats 1..4 only; stat 0 keeps its rate unless the cap check below
        // changes it.
        for (int i = 1; i < 5; i++) {
            applyRate(i);
        }

        statCaps[0] = app.getSavedCap();

        // Example: a saved cap of 204800 with stat 0 at 300000 sets stat 0 to drain at -12288.
        if (statCaps[0] != 0 && statCaps[0] < stats[0]) {
            setRate(0, -12288);
        }

        targetValue = 0;

        moveSpeed = 12288;

        return rv;
    }

    /**
     * Wrapper for changing animation
     *
     * @param i
     */
    private void setAnimation(int i) {
        int m;

        // Column 0 of the skill row is the status. status and animChanged change only when it
        // differs, while currentAnim is always updated.
        m = PetTables.skillTable[i][0];

        if (status != m) {
            animChanged = true;

            setStatus(m);

            // extend the eating action
            if (currentMode == 12 && savedValue >= 409600
                    && m == 0xb && eatingFlag) {

                // Example: an actionTimer of 1500 doubles to 3000 and then becomes 5000.
                actionTimer <<= 1;
                actionTimer += 2000;
            }
        }

        currentAnim = i;
    }
}
