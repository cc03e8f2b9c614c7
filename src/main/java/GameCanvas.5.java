import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {
    public AppMIDlet midlet;
    public long lastTick = 0L;
    public int screenWidth, screenHeight;
    public TileMap tileMap;
    public GameUtils imageLoader;
    public DamageNumbers damageNumbers;
    public HudFlash effects;
    public EntityList effectLayer;
    public EffectManager effectManager;
    public Banner banner;
    public boolean fadingIn;
    public boolean keyLeftSoftHeld;
    public boolean keyDownHeld;
    public boolean downKey;
    public boolean fireKey;
    public boolean hasDialog;
    public boolean keyActionBHeld;
    public boolean keyDigit0Held;
    public boolean keyDigit1Held;
    public boolean keyDigit2Held;
    public boolean fireKeyHeld;
    public boolean keyDigit4Held;
    public boolean fireKeyReleased;
    public boolean downKeyReleased;
    public boolean keyCancel;
    public boolean keyLeftSoftReleased;
    public boolean keyDigit9Held;
    public boolean keyStarHeld;
    public boolean backKey;
    public boolean keyUpReleased;
    public boolean cancelFlag;
    public boolean keyFireReleased;
    public boolean keyDigit0Released;
    public boolean extraFlag;
    public boolean keyDigit5Released;
    public boolean keyDigit3Released;
    public boolean keyDigit4Released;
    public boolean keyDigit6Released;
    public boolean keyDigit7Released;
    public boolean closing;
    public boolean clearRequested;
    public int state;
    public int subState;
    public Image[] frames;
    public Image[] icons;
    public Image cursorImage;
    public int alpha;
    public boolean shaking;
    public int shakeX, shakeY;
    public boolean drawingLines;
    public Vector particles = new Vector();
    public boolean flashing;
    public int flashColor;
    public int flashFrame;
    public boolean flashActive;
    public int currentStage;
    public int selectedIndex2;
    public boolean hasFlag;
    public boolean flagSet;
    public boolean pendingStart;
    public int[][] menuSlots;
    public int[][] bagSlots;
    public int animStep;
    public boolean battleActive;
    public boolean battleWon;
    public boolean hasMonsters;
    public int comboThreshold;
    public int killThreshold;
    public int damageThreshold;
    public boolean entitiesReady;
    public int turnCount;
    public Actor[] heroes;
    public int[] entityOrder;
    public int actorCount;
    public Actor[] floaters;
    public Effect[] monsters;
    public int entityStart;
    public int playerIndex;
    public String[] menuItems;
    public String[] mainMenu;
    public String[][] messageTable;
    public boolean monsterNear;
    public int stageIndex;
    public static int damageMultiplier;
    public int mapSpawnX;

    /**
     * Advances one game frame: screen effects, HUD, input, per-actor physics and terrain probes,
     * pickups, melee resolution, then stage-start dialogs. heroes and heroes[playerIndex] are
     * dereferenced unguarded in the input and actor loops, so both must be set before this runs.
     */
    protected void tick() {
        if (drawingLines) {
            // Only the first particle found past the right edge is recycled per tick; the break
            // also skips advancing the particles after it, so those wait a frame.
            for (int i = 0; i < particles.size(); i++) {
                int[] particle = (int[]) particles.elementAt(i);
                if (particle[0] > screenWidth) {
                    // Removing the element shifts later indices down, which is why the loop stops
                    // here instead of continuing with a stale i.
                    particles.removeElementAt(i);
                    int length = imageLoader.randomRange(50, 200);
                    // Particle layout is {x, y, length, speed}. x starts at minus the length so
                    // the streak enters from fully off the left edge; for length 120 it begins at
                    // x = -120.
                    int[] fresh = new int[]{0 - length, imageLoader.randomRange(0, screenHeight), length, imageLoader.randomRange(30, 80)};
                    particles.addElement(fresh);
                    break;
                }

                // Moves right by its own speed, 30 to 80 pixels per tick.
                particle[0] += particle[3];
            }
        }

        if (flashing) {
            // Even frames white (16777215 is 0xFFFFFF), odd frames black.
            if (flashFrame % 2 == 0) {
                flashColor = 16777215;
            } else {
                flashColor = 0;
            }

            // Post-increment compares the old value, so frames 0 through 5 run (six ticks) before
            // the flash stops.
            if (flashFrame++ > 4) {
                flashing = false;
                flashFrame = 0;
            }
        }

        // Shares flashFrame with the flash above; if both are on in the same tick the counter
        // advances twice per frame and both end early.
        if (flashActive) {
            if (flashFrame % 2 == 0) {
                flashColor = 16777215;
            } else {
                flashColor = 0;
            }

            // Frames 0 through 3 run, four ticks, for the shorter critical-hit flash.
            if (flashFrame++ > 2) {
                flashActive = false;
                flashFrame = 0;
            }
        }

        // Screen effects follow the player's current effect type
        if (heroes != null && playerIndex < heroes.length && heroes[playerIndex].effectActive) {
            // Effect types 1, 3 and 6 jitter the screen by up to 4 pixels each way, re-rolled
            // every tick.
            if (heroes[playerIndex].effectType == 1 || heroes[playerIndex].effectType == 3 || heroes[playerIndex].effectType == 6) {
                shaking = true;
                shakeX = imageLoader.randomRange(-4, 4);
                shakeY = imageLoader.randomRange(-4, 4);
            } else if (shaking) {
                shaking = false;
                shakeX = 0;
                shakeY = 0;
            }

            if (heroes[playerIndex].effectType == 2) {
                // Particles are seeded only on the transition into type 2; while it stays active,
                // tick() above recycles them.
                if (!drawingLines) {
                    drawingLines = true;
                    // Twenty streaks on screen; recycling keeps the count constant.
                    int count = 20;

                    for (int i = 0; i < count; i++) {
                        int length = imageLoader.randomRange(50, 200);
                        int[] particle = new int[]{0 - length, imageLoader.randomRange(0, screenHeight), length, imageLoader.randomRange(30, 80)};
                        particles.addElement(particle);
                    }
                }
            } else if (drawingLines) {
                drawingLines = false;
                // Clearing here lets the next type-2 effect seed a fresh set instead of adding to
                // old ones.
                particles.removeAllElements();
            }

            // Types 3 and 6 also flash. flashing is re-armed every tick while they last, so the
            // six-frame flash keeps repeating.
            if (heroes[playerIndex].effectType == 3 || heroes[playerIndex].effectType == 6) {
                if (!flashing) {
                    flashing = true;
                }
            } else if (flashing) {
                flashing = false;
            }
        } else if (heroes != null && playerIndex < heroes.length && !heroes[playerIndex].effectActive) {
            if (shaking) {
                shaking = false;
                shakeX = 0;
                shakeY = 0;
            }

            if (drawingLines) {
                drawingLines = false;
                particles.removeAllElements();
            }
        }

        if (effects != null) {
            effects.update();
        }

        if (damageNumbers != null) {
            damageNumbers.update();
        }

        boolean blocked = false;
        // On the first section of stages 0 and 1, input is ignored while the start dialog flag is
        // pending; that dialog is opened at the end of this method.
        if (currentStage == 1) {
            if (selectedIndex2 == 0) {
                if (hasFlag) {
                    blocked = true;
                }
            }
        }

        if (currentStage == 0) {
            if (selectedIndex2 == 0) {
                if (flagSet) {
                    blocked = true;
                }
            }
        }

        if (!blocked) {
            if (hasDialog) {
                hasDialog = true;
                // Copies the main menu entries into a fresh array so edits to menuItems leave
                // mainMenu unchanged.
                menuItems = new String[mainMenu.length];

                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = mainMenu[i];
                }

                switchScene(0, 6);
            }

            if (keyActionBHeld) {
                keyActionBHeld = false;
            }

            if (keyCancel) {
                keyCancel = false;
                // Quick-use slot 0. findSlot returns -1 when the item is absent, and then nothing
                // is used.
                animStep = findSlot(menuSlots[0][1]);
                if (animStep != -1) {
                    useSelectedItem();
                }
            }

            if (keyDigit9Held) {
                keyDigit9Held = false;
                // Quick-use slot 1, same -1 rule as slot 0.
                animStep = findSlot(menuSlots[1][1]);
                if (animStep != -1) {
                    useSelectedItem();
                }
            }

            if (fadingIn || keyDigit2Held) {
                keyDigit2Held = false;
                fadingIn = false;
                heroes[playerIndex].resetAction();
                clearPopup();
            }

            if (keyDigit1Held) {
                if (entitiesReady) {
                    heroes[playerIndex].resetAction();
                    entitiesReady = false;
                }

                // Moving left is suppressed while any right-moving input is held, so opposite
                // directions cancel rather than alternate.
                if (!downKey && !downKeyReleased && !fireKeyHeld) {
                    heroes[playerIndex].moveLeft();
                }

                clearPopup();
            }

            if (fireKeyHeld) {
                if (entitiesReady) {
                    heroes[playerIndex].resetAction();
                    entitiesReady = false;
                }

                // Same cancel rule mirrored for the right-moving input.
                if (!keyDownHeld && !keyDigit4Held && !keyDigit1Held) {
                    heroes[playerIndex].moveRight();
                }

                clearPopup();
            }

            if (extraFlag) {
                extraFlag = false;
                entitiesReady = true;
                heroes[playerIndex].jump();
            }

            if (keyDigit3Released) {
                keyDigit3Released = false;
                entitiesReady = true;
                heroes[playerIndex].jump();
            }

            if (keyLeftSoftHeld || keyLeftSoftReleased) {
                keyLeftSoftReleased = false;
                keyLeftSoftHeld = false;
                heroes[playerIndex].crouch();
            }

            if (keyDownHeld || keyDigit4Held) {
                if (!downKey && !downKeyReleased) {
                    heroes[playerIndex].moveLeft();
                }

                clearPopup();
            }

            if (downKey || downKeyReleased) {
                if (!keyDownHeld && !keyDigit4Held) {
                    heroes[playerIndex].moveRight();
                }

                clearPopup();
            }

            if (cancelFlag || keyDigit4Released) {
                keyDigit4Released = false;
                cancelFlag = false;
                // Jump here only when no right movement is held, so a diagonal press does not also
                // jump.
                if (!keyDigit1Held && !downKey && !downKeyReleased) {
                    heroes[playerIndex].jump();
                }
            }

            if (keyFireReleased || keyDigit6Released) {
                keyDigit6Released = false;
                keyFireReleased = false;
                if (!fireKeyHeld && !keyDownHeld && !keyDigit4Held) {
                    heroes[playerIndex].jump();
                }
            }

            if (fireKey || fireKeyReleased) {
                // On stage 0 the fire input talks to whatever is at the player's position instead
                // of attacking.
                if (currentStage != 0) {
                    heroes[playerIndex].attack();
                } else {
                    stageIndex = findStageAt(heroes[playerIndex].worldX, heroes[playerIndex].worldY);
                    if (stageIndex != -1) {
                        copyMessages(messageTable[stageIndex]);
                        // Picks one of the stage's dialog lines uniformly; randomRange is used
                        // with an inclusive upper bound throughout, hence length - 1.
                        int pick = imageLoader.randomRange(0, StageData.dialogIds[stageIndex].length - 1);
                        openDialog(StageData.dialogIds[stageIndex][pick], 6);
                    }
                }
            }

            if (keyDigit0Held) {
                keyDigit0Held = false;
                if (currentStage != 0) {
                    int result = heroes[playerIndex].useSkill(0);
                    // Result codes 5 and 4 each get their own HUD message; other results show
                    // nothing.
                    if (result == 5) {
                        effects.show(-6, 0, heroes[playerIndex]);
                    } else if (result == 4) {
                        effects.show(-8, 0, heroes[playerIndex]);
                    }
                }
            }

            if (keyStarHeld) {
                keyStarHeld = false;
                if (currentStage != 0) {
                }
            }

            if (backKey) {
                backKey = false;
                if (currentStage != 0) {
                }

                // Advances to the next section until the last, then reloads the current one; the
                // stage is reset either way.
                if (selectedIndex2 < StageData.sections[currentStage].length - 1) {
                    ++selectedIndex2;
                    setStage(state, 3, 2);
                } else {
                    setStage(state, 3, 2);
                }
            }
        }

        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                if (heroes[i] instanceof BossEntity) {
                    heroes[i].think(heroes[playerIndex]);
                    // On stages 20 to 22, kind-10 monsters with respawnMode 0 or 1 jump to a
                    // random spawn point once their ready/pending flag is set.
                    if ((currentStage == 20 || currentStage == 21 || currentStage == 22)
                            && heroes[i].kind == 10
                            && heroes[i] instanceof MonsterEntity
                            && heroes[i].respawnMode < 2) {
                        if (heroes[i].respawnMode == 0 && heroes[i].respawnReady) {
                            int spawn = imageLoader.randomRange(0, Constants.spawnPoints.length - 1);
                            // Tile to pixels: horizontally centred, vertically at the tile's
                            // bottom edge (feet position). With tileSize 16, tile (3,5) gives (56,
                            // 96).
                            int spawnX = Constants.spawnPoints[spawn][0] * tileMap.tileSize + (tileMap.tileSize >> 1);
                            int spawnY = Constants.spawnPoints[spawn][1] * tileMap.tileSize + tileMap.tileSize;
                            heroes[i].teleport(spawnX, spawnY);
                        } else if (heroes[i].respawnMode == 1 && heroes[i].respawnPending) {
                            int spawn = imageLoader.randomRange(0, Constants.spawnPoints.length - 1);
                            int spawnX = Constants.spawnPoints[spawn][0] * tileMap.tileSize + (tileMap.tileSize >> 1);
                            int spawnY = Constants.spawnPoints[spawn][1] * tileMap.tileSize + tileMap.tileSize;
                            heroes[i].teleport(spawnX, spawnY);
                        }
                    }
                }

                heroes[i].update();
                if (!heroes[i].jumping && !(heroes[i] instanceof MonsterEntity)) {
                    int side = 1;
                    // Marks a ledge one tile up: standing in free space, floor below, wall beside,
                    // free space above the wall. Checked for both sides below.
                    if (isWalkable(heroes[i].worldX, heroes[i].worldY)
                            && !isWalkable(heroes[i].worldX, heroes[i].worldY + tileMap.tileSize)
                            && !isWalkable(heroes[i].worldX + side * tileMap.tileSize, heroes[i].worldY)
                            && isWalkable(
                            heroes[i].worldX + side * tileMap.tileSize,
                            heroes[i].worldY - tileMap.tileSize
                    )) {
                        heroes[i].setOnStep(true);
                    }

                    int otherSide = -1;
                    if (isWalkable(heroes[i].worldX, heroes[i].worldY)
                            && !isWalkable(heroes[i].worldX, heroes[i].worldY + tileMap.tileSize)
                            && !isWalkable(heroes[i].worldX + otherSide * tileMap.tileSize, heroes[i].worldY)
                            && isWalkable(
                            heroes[i].worldX + otherSide * tileMap.tileSize,
                            heroes[i].worldY - tileMap.tileSize
                    )) {
                        heroes[i].setOnStep(true);
                    }
                }

                if (!(heroes[i] instanceof MonsterEntity)) {
                    heroes[i].setCenterTile(columnOf(heroes[i], heroes[i].worldX));
                    // Left probe uses the target when it lies left and on the map (targetX >= 0),
                    // else one step to the left.
                    if (heroes[i].targetX < heroes[i].worldX && heroes[i].targetX >= 0) {
                        heroes[i].setLeftTile(columnOf(heroes[i], heroes[i].targetX));
                    } else {
                        heroes[i].setLeftTile(columnOf(heroes[i], heroes[i].worldX - heroes[i].stepX));
                    }

                    // Right probe mirrors this, bounded by the map width in pixels.
                    if (heroes[i].targetX > heroes[i].worldX && heroes[i].targetX < tileMap.columns * tileMap.tileSize) {
                        heroes[i].setRightTile(columnOf(heroes[i], heroes[i].targetX));
                    } else {
                        heroes[i].setRightTile(columnOf(heroes[i], heroes[i].worldX + heroes[i].stepX));
                    }

                    heroes[i].setHeadFree(isWalkable(heroes[i].worldX, heroes[i].worldY - heroes[i].height));
                    // worldY is the feet line, so +1 samples the first pixel under the actor.
                    heroes[i].setFeetFree(isWalkable(heroes[i].worldX, heroes[i].worldY + 1));
                    heroes[i].setBelowFree(isWalkable(heroes[i].worldX, heroes[i].worldY + 1 + tileMap.tileSize));
                }

                heroes[i].animate();
                // Dead actors are removed once they leave the screen, except in the last section
                // or during the sweep that ends a battle.
                if (!battleActive && selectedIndex2 < StageData.sections[currentStage].length - 1 && heroes[i].dead && !heroes[i].removed) {
                    if (heroes[i].localX + tileMap.offsetX < 0 || heroes[i].localX + tileMap.offsetX > screenWidth) {
                        heroes[i].remove();
                    }

                    if (heroes[i].localY + tileMap.offsetY < 0
                            || heroes[i].localY - heroes[i].height + tileMap.offsetY > screenHeight) {
                        heroes[i].remove();
                    }
                }

                if (heroes[i] instanceof Player) {
                    heroes[i].updateTime(lastTick);
                }

                // Lift an actor stuck inside a solid tile onto that tile's top
                int previousY = heroes[i].worldY;
                // Snaps to one pixel above the top of the current tile and repeats until free;
                // with tileSize 16, y = 37 becomes 31. An actor in solid tiles all the way up
                // loops forever.
                while (!isWalkable(heroes[i].worldX, heroes[i].worldY) && !(heroes[i] instanceof MonsterEntity)) {
                    heroes[i].setPosition(
                            heroes[i].worldX,
                            heroes[i].worldY / tileMap.tileSize * tileMap.tileSize - 1
                    );
                }

                // Keep actors walking over a one-tile step attached to the ground
                if (heroes[i].jumpState == 0 && !(heroes[i] instanceof MonsterEntity)) {
                    int stepAhead = 0;
                    int stepBehind = 0;
                    int direction = -1;
                    if (heroes[i].facing == 1) {
                        direction = 1;
                    }

                    // Ahead is a one-tile drop: floor now, free space diagonally down, floor two
                    // tiles down. The mirrored check looks behind.
                    if (isWalkable(heroes[i].worldX, heroes[i].worldY)
                            && !isWalkable(heroes[i].worldX, heroes[i].worldY + tileMap.tileSize)
                            && isWalkable(
                            heroes[i].worldX + direction * tileMap.tileSize,
                            heroes[i].worldY + tileMap.tileSize
                    )
                            && !isWalkable(
                            heroes[i].worldX + direction * tileMap.tileSize,
                            heroes[i].worldY + 2 * tileMap.tileSize
                    )) {
                        stepAhead = 1;
                    } else if (isWalkable(heroes[i].worldX, heroes[i].worldY)
                            && !isWalkable(heroes[i].worldX, heroes[i].worldY + tileMap.tileSize)
                            && isWalkable(
                            heroes[i].worldX + -direction * tileMap.tileSize,
                            heroes[i].worldY + tileMap.tileSize
                    )
                            && !isWalkable(
                            heroes[i].worldX + -direction * tileMap.tileSize,
                            heroes[i].worldY + 2 * tileMap.tileSize
                    )) {
                        stepBehind = 1;
                    }

                    int stepState = 0;
                    if (stepAhead != 0) {
                        int offset;
                        if (heroes[i].facing == 0) {
                            // Offset is the distance to the tile edge in the facing direction
                            // minus one; at x = 21, tileSize 16, facing 0 gives 10.
                            offset = tileMap.tileSize - heroes[i].worldX % tileMap.tileSize - 1;
                        } else {
                            offset = heroes[i].worldX % tileMap.tileSize - 1;
                        }

                        // Only pulled down onto the lower step if this tick's snap above lifted
                        // the actor.
                        if (previousY > heroes[i].worldY) {
                            heroes[i].setPosition(
                                    heroes[i].worldX,
                                    heroes[i].worldY / tileMap.tileSize * tileMap.tileSize + tileMap.tileSize + offset
                            );
                        }

                        heroes[i].setOnStep(true);
                    }

                    if (stepBehind != 0) {
                        int offset;
                        if (heroes[i].facing == 0) {
                            offset = heroes[i].worldX % tileMap.tileSize - 1;
                        } else {
                            offset = tileMap.tileSize - heroes[i].worldX % tileMap.tileSize - 1;
                        }

                        // The behind case always sets the lower step height, with no previousY
                        // check.
                        heroes[i].setPosition(
                                heroes[i].worldX,
                                heroes[i].worldY / tileMap.tileSize * tileMap.tileSize + tileMap.tileSize + offset
                        );
                        heroes[i].setOnStep(true);
                    }

                    if (stepAhead == 0 && stepBehind == 0) {
                        heroes[i].setOnStep(false);
                    }
                } else {
                    heroes[i].setOnStep(false);
                }
            }
        }

        clearUnitMarks(entityStart);
        if (mapSpawnX != 0) {
            // Integer division counts how many mapSpawnX widths the camera has scrolled.
            turnCount = tileMap.offsetX / mapSpawnX;
        }

        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                heroes[i].setOffset(tileMap.offsetX, tileMap.offsetY);
            }
        }

        if (floaters != null) {
            for (int i = 0; i < floaters.length; i++) {
                if (floaters[i] != null) {
                    // Floaters turn to face the player; setCenterTile is used here as the facing
                    // setter.
                    if (floaters[i].worldX > heroes[playerIndex].worldX && floaters[i].facing == 0) {
                        floaters[i].setCenterTile(1);
                    } else if (floaters[i].worldX < heroes[playerIndex].worldX && floaters[i].facing == 1) {
                        floaters[i].setCenterTile(0);
                    }

                    floaters[i].animate();
                    floaters[i].setOffset(tileMap.offsetX, tileMap.offsetY);
                }
            }
        }

        if (heroes != null) {
            if (heroes[playerIndex].action == 4) {
                if (effectLayer == null) {
                    effectLayer = new EntityList();
                    effectLayer.start(0, heroes[playerIndex].worldX, heroes[playerIndex].worldY);
                } else if (effectLayer.direction != 0 || effectLayer.x != heroes[playerIndex].worldX || effectLayer.y != heroes[playerIndex].worldY) {
                    effectLayer.start(0, heroes[playerIndex].worldX, heroes[playerIndex].worldY);
                }
            }

            if (heroes[playerIndex].action == 5) {
                if (effectLayer == null) {
                    effectLayer = new EntityList();
                    int direction = 1;
                    // Action 5 fires opposite to the facing value: facing 1 gives direction -1.
                    if (heroes[playerIndex].facing == 1) {
                        direction = -1;
                    }

                    effectLayer.start(direction, heroes[playerIndex].worldX, heroes[playerIndex].worldY);
                } else {
                    int direction = 1;
                    if (heroes[playerIndex].facing == 1) {
                        direction = -1;
                    }

                    if (effectLayer.direction != direction || effectLayer.x != heroes[playerIndex].worldX || effectLayer.y != heroes[playerIndex].worldY) {
                        effectLayer.start(direction, heroes[playerIndex].worldX, heroes[playerIndex].worldY);
                    }
                }
            }
        }

        if (effectLayer != null) {
            effectLayer.setOffset(tileMap.offsetX, tileMap.offsetY);
            effectLayer.update();
        }

        updateFloaters();
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                // Every monsters entry is dereferenced without a null check.
                monsters[i].setOffset(tileMap.offsetX, tileMap.offsetY);
                monsters[i].update();
                if (monsters[i].type == 0
                        && !heroes[playerIndex].dead
                        && !heroes[playerIndex].hurt) {
                    // monsterNear debounces the contact so the scene switch fires once per touch,
                    // re-armed only after the sprites separate.
                    if (!monsterNear) {
                        if (monsters[i].intersects(heroes[playerIndex].sprite)) {
                            if (pendingStart) {
                                pendingStart = false;
                                switchScene(0, 1);
                            } else {
                                switchScene(0, 1);
                            }

                            monsterNear = true;
                        }
                    } else if (!monsters[i].intersects(heroes[playerIndex].sprite)) {
                        monsterNear = false;
                    }
                }
            }
        }

        if (effectManager != null) {
            effectManager.update(this);
            EffectManager[] pickups = effectManager.pickUp(heroes[playerIndex]);
            if (pickups != null) {
                for (int i = 0; i < pickups.length; i++) {
                    // 0 means the item fit in the bag and the pickup is consumed; otherwise it
                    // stays and a full-bag message shows.
                    if (findBagItem(bagSlots, pickups[i].itemId, pickups[i].itemType, pickups[i].amount) == 0) {
                        effects.show(-9, pickups[i].itemId, heroes[playerIndex]);
                        effectManager.remove(pickups[i]);
                    } else {
                        effects.show(-5, 0, heroes[playerIndex]);
                    }
                }
            }
        }

        // Melee combat between every pair of living actors
        for (int i = 0; i < actorCount; i++) {
            if (!heroes[entityOrder[i]].dead) {
                for (int j = 0; j < actorCount; j++) {
                    if (!heroes[entityOrder[j]].dead) {
                        // Taken before the hit so a kill made in this exchange can be detected
                        // afterwards.
                        boolean wasDead = heroes[entityOrder[j]].dead;
                        if (i != j
                                && (
                                !(heroes[entityOrder[i]] instanceof BossEntity)
                                        || !(heroes[entityOrder[j]] instanceof BossEntity)
                        )) {
                            if (heroes[entityOrder[i]].canHit(heroes[entityOrder[j]])) {
                                int chance = heroes[entityOrder[i]].hitChance(heroes[entityOrder[j]]);
                                // A roll above chance is a miss; randomRange(0, 100) has 101
                                // outcomes, so chance 100 never misses.
                                if (imageLoader.randomRange(0, 100) > chance) {
                                    effects.show(-1, 0, heroes[entityOrder[j]]);
                                } else {
                                    int baseFlags = 0;
                                    int roll = imageLoader.randomRange(0, 100);
                                    int bonusDamage = 0;
                                    int damage = heroes[entityOrder[i]].damageTo(heroes[entityOrder[j]]);
                                    int bonusKnockback = 0;
                                    int knockback = heroes[entityOrder[i]].getKnockback();
                                    int bonusStun = 0;
                                    int stun = heroes[entityOrder[i]].getStunTime();
                                    int hitKind = 2;
                                    if (roll < heroes[entityOrder[i]].getCritChance()) {
                                        hitKind = 1;
                                        // Critical damage is scaled by a percentage; damage 40 at
                                        // 150 percent gives 60.
                                        damage = damage * heroes[entityOrder[i]].getCritPercent() / 100;
                                        if (heroes[entityOrder[i]] instanceof Player) {
                                            flashActive = true;
                                        }
                                    }

                                    effects.show(hitKind, damage, heroes[entityOrder[j]]);
                                    if (heroes[entityOrder[i]] instanceof Player) {
                                        damageNumbers.addHit();
                                        if (damageNumbers.count > comboThreshold) {
                                            comboThreshold = damageNumbers.count;
                                        }

                                        if (damage > damageThreshold) {
                                            damageThreshold = damage;
                                        }
                                    }

                                    if (heroes[entityOrder[j]] instanceof BossEntity) {
                                        heroes[entityOrder[j]].takeHit(
                                                heroes[entityOrder[i]].worldX,
                                                damage,
                                                knockback,
                                                stun,
                                                heroes[entityOrder[i]]
                                        );
                                        if (heroes[entityOrder[j]].kind == 10) {
                                            banner.show(heroes[entityOrder[j]], icons[3]);
                                        }
                                    } else {
                                        // Non-boss targets are hit from their own x with fixed
                                        // knockback 20 and no stun, unlike the attacker-based
                                        // values for bosses.
                                        heroes[entityOrder[j]].takeHit(
                                                heroes[entityOrder[j]].worldX,
                                                damage,
                                                20,
                                                0,
                                                heroes[entityOrder[i]]
                                        );
                                    }

                                    if (heroes[entityOrder[j]] instanceof BossEntity
                                            && heroes[entityOrder[j]].dead != wasDead) {
                                        if (heroes[entityOrder[j]].elite) {
                                        }

                                        ++killThreshold;
                                        // Experience comes from the victim scaled by the global
                                        // damageMultiplier.
                                        int reward =
                                                heroes[entityOrder[j]].expFor(heroes[playerIndex])
                                                        * damageMultiplier;
                                        if (reward > 0) {
                                            effects.show(-3, reward, heroes[playerIndex]);
                                        }

                                        if (heroes[playerIndex].exp + reward >= heroes[playerIndex].expToNext) {
                                            effects.show(-2, 0, heroes[playerIndex]);
                                        }

                                        heroes[playerIndex].addExp(reward);
                                        if (hasMonsters && !battleActive) {
                                            boolean allDown = true;

                                            for (int k = 0; k < heroes.length; k++) {
                                                // This assumes every heroes slot is non-null, unlike
                                                // the other loops.
                                                if (heroes[k].kind == 10 && !heroes[k].dead) {
                                                    allDown = false;
                                                }
                                            }

                                            if (allDown) {
                                                battleActive = true;
                                                battleWon = true;
                                            }
                                        }

                                        // Once all kind-10 monsters are down, every other
                                        // non-player, non-decoy actor is killed outright by a hit
                                        // equal to its hp, with experience awarded.
                                        if (battleActive) {
                                            for (int k = 0; k < heroes.length; k++) {
                                                if (!(heroes[k] instanceof Player)
                                                        && !(heroes[k] instanceof Decoy)
                                                        && !heroes[k].dead) {
                                                    heroes[k].takeHit(
                                                            heroes[playerIndex].worldX,
                                                            heroes[k].hp,
                                                            0,
                                                            0,
                                                            heroes[playerIndex]
                                                    );
                                                    ++killThreshold;
                                                    int bonus =
                                                            heroes[k].expFor(heroes[playerIndex])
                                                                    * damageMultiplier;
                                                    if (heroes[playerIndex].exp + bonus >= heroes[playerIndex].expToNext) {
                                                        effects.show(
                                                                -2,
                                                                0,
                                                                heroes[playerIndex]
                                                        );
                                                    }

                                                    heroes[playerIndex].addExp(bonus);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Contact damage back to the player uses the player's own reference as
                            // the source.
                            if (heroes[entityOrder[i]] instanceof Player
                                    && heroes[entityOrder[i]].isTouching(heroes[entityOrder[j]])) {
                                int contactDamage = heroes[entityOrder[j]].damageTo(heroes[entityOrder[i]]);
                                effects.show(2, contactDamage, heroes[entityOrder[i]]);
                                heroes[entityOrder[i]].takeHit(
                                        heroes[entityOrder[j]].worldX,
                                        contactDamage,
                                        20,
                                        0,
                                        heroes[entityOrder[i]]
                                );
                            }
                        }
                    }
                }
            }
        }

        if (banner != null && !banner.closed) {
            int index = banner.actorIndex;
            // The boss banner closes once the actor it tracks dies.
            if (index >= 0 && index < heroes.length && heroes[index].dead) {
                banner.hide();
            }
        }

        // Opens the stage-1 opening dialog once the player is idle on frame 0, then clears the
        // flag so input is no longer blocked.
        if (hasFlag
                && currentStage == 1
                && selectedIndex2 == 0
                && heroes != null
                && heroes[playerIndex].action == 0
                && heroes[playerIndex].sprite.getFrame() == 0) {
            openDialog(0, 0);
            hasFlag = false;
        }

        // Same for stage 0, with dialog 1.
        if (flagSet
                && currentStage == 0
                && selectedIndex2 == 0
                && heroes != null
                && heroes[playerIndex].action == 0
                && heroes[playerIndex].sprite.getFrame() == 0) {
            openDialog(1, 0);
            flagSet = false;
        }
    }
}
