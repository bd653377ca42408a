import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameState implements Runnable, CommandListener {

    public static Random random;
    public static Image battleBackground;
    public static int spriteX;
    public static int spriteY;
    public static long timerStart;
    public static int timerCalls;
    public static int writePos;
    public static int chunkStart;
    public static int bitBytePos;
    public static int bitPos;
    public static int maxBlockSize = 65535;
    public static int[] crcTable;
    public static int[] resourceOffsets;
    public static DataInputStream resourceStream;
    public static int resourceReadPos = -1;
    public static String resourceName;

    public GameCanvas(MIDlet midlet, Display display) {
        GameState.canvas = this;
        GameState.midlet = (TheMidlet) midlet;
        GameState.display = display;
        GameState.state = GameState.STATE_LOADING;
    }

    public final synchronized void resumeGame() {
        GameState.canvas = TheMidlet.canvas;
        GameState.paused = false;
        GameState.suspended = false;

        if (GameState.gameThread == null) {
            GameState.gameThread = new Thread(this);
            GameState.gameThread.start();
        }

        if (GameState.baseIndex == 0 && GameState.state != GameState.STATE_LOADING && GameState.battlePhase == 10) {
            GameState.previousState = GameState.state;
            if (GameState.state != GameState.STATE_MENU && GameState.state != GameState.STATE_MESSAGE) {
                GameState.state = 1;
            }
            if (GameState.previousState != GameState.STATE_GAME && GameState.mapBuffer == null) {
                GameState.openScreen(2);
            }
        }
    }

    public final void hideNotify() {
        GameState.timedOut = true;
        GameState.stopSound();
    }

    public static synchronized void releaseResources() {
        GameState.timedOut = true;
        GameState.stopSound();

        if (!GameState.loading) {
            if (GameState.baseIndex == 0) {
                GameState.gameThread = null;
            } else {
                GameState.suspended = true;
            }
            GameState.mapBuffer = null;
            GameState.releaseMapCache();
            GameState.textStrings = null;

            GameState.collectGarbage();
            GameState.collectGarbage();
        }
    }

    public static synchronized void stopThread() {
        GameState.gameThread = null;
    }

    public final void run() {
        while (GameState.display.getCurrent() != this) {
            GameState.display.setCurrent(this);
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }

        GameState.state = GameState.STATE_LOADING;

        while (GameState.screenWidth == 0 || GameState.screenHeight == 0) {
            GameState.screenWidth = getWidth();
            GameState.screenHeight = getHeight();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }

        GameState.repaintAndWait();
        GameState.collectGarbage();

        // Measure the timer resolution and how many yields fit into one tick
        GameState.timerResolution = 0;
        int yieldCount = 0;
        for (int sample = 0; sample < 8; sample++) {
            long start = System.currentTimeMillis();
            int tick;
            while ((tick = (int) (System.currentTimeMillis() - start)) == 0) {
                yieldCount++;
                Thread.yield();
            }
            GameState.timerResolution += tick;
        }

        GameState.sleepFactor = (yieldCount + GameState.timerResolution - 1) / GameState.timerResolution;

        GameState.timerResolution >>= 3;

        if (GameState.state != GameState.STATE_LOADING) {
            GameState.showPopup();
        }

        System.currentTimeMillis();
        int frameTime = 50;

        // Main game loop
        while (Thread.currentThread() == GameState.gameThread) {
            GameState.frameStartTime = System.currentTimeMillis();

            switch (GameState.state) {
                case GameState.STATE_LOADING:
                case 1:
                    GameState.initAssets();
                    if (GameState.exitRequested) {
                        GameState.midlet.quit();
                        return;
                    }
                    break;
                case GameState.STATE_GAME:
                case GameState.STATE_RESET:
                    GameState.updateTick(frameTime);
                    break;
                default:
                    break;
            }
            GameState.repaintAndWait();

            long workEnd = System.currentTimeMillis();
            int workTime = (int) (workEnd - GameState.frameStartTime);
            if (workTime > 10000 || GameState.timedOut) {
                GameState.showPopup();
            }

            int sleepTime = 50 - workTime + GameState.frameTimeDebt;
            if (sleepTime > 0) {
                GameState.delay(sleepTime);
            } else {
                Thread.yield();
            }

            long frameEnd = System.currentTimeMillis();
            frameTime = (int) (frameEnd - GameState.frameStartTime);
            GameState.frameTimeDebt = (int) (sleepTime - (frameEnd - workEnd));
            GameState.totalPlayTime += frameTime;
            GameState.playTime += frameTime;
            GameState.applyRequestedState();
        }

        if (GameState.exitRequested) {
            GameState.midlet.quit();
        }
    }

    public final void paint(Graphics graphics) {
        if (GameState.repaintBlocked) {
            return;
        }
        GameState.canPaint = true;
        GameState.repaintBlocked = true;
        GameState.drawGraphics = graphics;
        GameState.drawFrame();
        GameState.finishPaint();
        GameState.drawGraphics = null;
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_STAR:
                GameState.currentKey = 10;
                break;
            case KEY_NUM1:
                GameState.currentKey = 5;
                break;
            case KEY_NUM2:
                GameState.currentKey = 1;
                break;
            case KEY_NUM3:
                GameState.currentKey = 6;
                break;
            case KEY_NUM4:
                GameState.currentKey = 4;
                break;
            case KEY_NUM5:
                GameState.currentKey = 9;
                break;
            case KEY_NUM6:
                GameState.currentKey = 2;
                break;
            case KEY_NUM7:
                GameState.currentKey = 7;
                break;
            case KEY_NUM8:
                GameState.currentKey = 3;
                break;
            case KEY_NUM9:
                GameState.currentKey = 8;
                break;
            case KEY_POUND:
                GameState.currentKey = 11;
                break;
            default:
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            GameState.currentKey = 1;
                            break;
                        case LEFT:
                            GameState.currentKey = 4;
                            break;
                        case RIGHT:
                            GameState.currentKey = 2;
                            break;
                        case DOWN:
                            GameState.currentKey = 3;
                            break;
                        case FIRE:
                            GameState.currentKey = 9;
                            break;
                        default:
                            GameState.currentKey = 12;
                            break;
                    }
                } catch (Exception exception) {
                }
                break;
        }
        GameState.pendingAction = GameState.currentKey;
    }

    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getPriority()) {
            case 0:
                GameState.pendingAction = 10;
                GameState.currentKey = 10;
                return;
            case 1:
                GameState.pendingAction = 11;
                GameState.currentKey = 11;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        GameState.currentKey = 0;
    }

    private static void loadBattleData() {
        try {
            byte[] data = readResource("/attacks.bin", -1);
            int offset = 0;

            int count = data[offset++] & 0xff;
            GameState.attackData = new byte[count][];

            for (int i = 0; i < count; i++) {
                int len = data[offset++] & 0xff;
                GameState.attackData[i] = new byte[len];
                System.arraycopy(data, offset, GameState.attackData[i], 0, len);
                offset += len;
            }

            int fontHeight = getFontHeight(0);
            GameState.messageBoxHeight = (fontHeight + 2) * 3 + 15;
            if (GameState.messageBoxHeight > GameState.screenHeight / 3) {
                GameState.messageBoxHeight = GameState.screenHeight / 3;
            }
            if (GameState.messageBoxHeight / (fontHeight + 2) < 2) {
                GameState.messageBoxHeight = (fontHeight + 2) * 2;
            }

            GameState.preBattleState = GameState.state;
            GameState.textBuffer = "";
            GameState.battleAction = 0;
            GameState.battleAttacker = 0;
            GameState.battleTarget = 0;
            GameState.bounceOffset = 0;
            GameState.bounceVelocity = 8;
            GameState.bounceTime = 0L;

            if (GameState.gameVars[229] != -1) {
                GameState.runLoopFrames(4, GameState.STATE_OUTRO);
            }

            GameState.overrideIndex = -5;
            GameState.repaintAndWait();
            GameState.overrideIndex = -1;

            GameState.battleStartHp = new int[6];
            for (int i = 0; i < 6; i++) {
                short partyMember = GameState.battleSlots[i];
                if (partyMember != -1) {
                    GameState.battleStartHp[i] = GameState.sprites[partyMember][24];

                    short actionAnim = GameState.sprites[partyMember][7];
                    if (actionAnim >= 0 && GameState.animImages[actionAnim] == null) {
                        GameState.loadSprite(actionAnim);
                    } else if (actionAnim >= 0) {
                        GameState.animImageTimes[actionAnim] = GameState.frameStartTime;
                    }
                } else {
                    GameState.battleStartHp[i] = 0;
                }
            }

            GameState.damageNumbers = new short[6][];

            GameState.introSlot = 0;
            while (GameState.introSlot < 4 && GameState.battleSlots[GameState.introSlot + 2] == -1) {
                GameState.introSlot++;
            }

            // Loaded before STATE_BATTLE, since a paint may come at any time once the state is set.
            battleBackground = loadImage("/battle_bg.png", -1, false);
            GameState.battlePhase = 0;
            GameState.setVar(225, 0, false);
            GameState.pendingState = GameState.STATE_BATTLE;
            GameState.applyRequestedState();

            GameState.pendingPhase = 0;
            GameState.introTimer = 0;
            GameState.projectileObject = -1;

            int enemyCount = 0;
            for (int i = 0; i < 4; i++) {
                if (GameState.battleSlots[i + 2] != -1) {
                    enemyCount++;
                }
            }

            GameState.singleEnemy = enemyCount == 1;
            GameState.messageShown = false;
            GameState.screenShake = false;
            GameState.summoning = false;
            GameState.showDamage = true;
            GameState.hpBarMode = 0;
            GameState.setVar(225, GameState.battlePhase, false);
            GameState.pendingAction = 0;
            GameState.battleCursor = 0;

            GameState.introOffset = GameState.slotPositions[2][0] + 30;

            if (GameState.gameVars[229] != -1) {
                GameState.runLoopFrames(5, GameState.STATE_OUTRO);
            }

            GameState.selectedSlot = -1;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static int nextRandom(int max) {
        if (random == null || max < 0) {
            random = new Random(1117L);
        }

        int value = random.nextInt();
        return (int) ((value & 0xffffffffL) * max >> 32);
    }

    private static void battleLoop() {
        boolean loop;

        do {
            GameState.pendingAction = 0;
            GameState.blinkTimer = 0;
            GameState.blinkFrame = 0;

            GameState.repaintAndWait();

            long lastTime = System.currentTimeMillis();

            while (GameState.pendingAction != 9 && GameState.pendingAction != 10) {
                GameState.delay(50);

                GameState.blinkTimer -= 50;

                if (GameState.blinkTimer <= 0) {
                    GameState.blinkFrame++;

                    if (GameState.blinkFrame == 3) {
                        GameState.blinkFrame = 1;
                    }

                    GameState.blinkTimer = 500;
                }

                GameState.refreshGameScreen(50);

                GameState.repaintAndWait();

                if (GameState.timedOut || GameState.suspended) {
                    GameState.showPopup();
                    lastTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();
                if ((int) (currentTime - lastTime) > 10000) {
                    GameState.timedOut = true;
                }
                lastTime = currentTime;
            }

            loop = false;

            // Keep waiting while the message has further pages
            if (GameState.messageShown && !isTextDone(GameState.messageCharsLayout)) {
                loop = true;
                layoutLines(GameState.messageChars, GameState.messageCharsLayout);
            }
        } while (loop);

        GameState.blinkFrame = 0;
        GameState.pendingAction = 0;
    }

    private static void endBattle(int result) {
        if (GameState.gameVars[229] != -1) {
            GameState.runLoopFrames(4, GameState.STATE_OUTRO);
        }
        // The battle scene stops being painted before its data goes, since a paint may come at any time.
        GameState.pendingPhase = 10;
        GameState.battlePhase = 10;

        GameState.battleStartHp = null;
        GameState.damageNumbers = null;
        GameState.attackData = null;

        for (int i = 0; i < 6; i++) {
            if (GameState.battleSlots[i] != -1) {
                GameState.freeSprite(GameState.battleSlots[i]);
            }
        }

        battleBackground = null;
        GameState.pendingState = GameState.preBattleState;
        GameState.applyRequestedState();
        GameState.setVar(225, GameState.battlePhase, false);

        for (int i = GameState.sprites.length - 1; i >= 5; i--) {
            GameState.removeSprite(i);
        }

        GameState.rebuildActiveList(true);
        refreshMapBuffer();

        if (result < 4) {
            if (GameState.gameVars[229] != -1) {
                GameState.runLoopFrames(5, GameState.STATE_OUTRO);
            }

            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - GameState.frameStartTime);
            GameState.totalPlayTime += elapsedTime;
            GameState.playTime += elapsedTime;
            GameState.frameStartTime = currentTime;
        } else {
            GameState.overlayActive = false;
        }

        GameState.collectGarbage();
    }

    private static int getInput() {
        return GameState.pendingAction;
    }

    private static int getLevelExperience(int x, int y) {
        try {
            return GameState.levelExperience[x][y];
        } catch (Exception e) {
            return 32500;
        }
    }

    private static void cycleColor() {
        if ((GameState.cursorColor & 0xFF000000) != 0) {
            if (GameState.cursorColor == 0x1FFFFFF) {
                GameState.cursorColor -= 0x1000000;
                return;
            }
            GameState.cursorColor += 0x101010;
            return;
        }
        if (GameState.cursorColor == 0xF0F0F) {
            GameState.cursorColor += 0x1000000;
            return;
        }
        GameState.cursorColor -= 0x101010;
    }

    private static void updateDamageNumbers() {
        for (int i = 0; i < 6; i++) {
            if (GameState.damageNumbers[i] != null) {
                if (GameState.damageNumbers[i][3] > 0) {
                    GameState.damageNumbers[i][1] += 2;
                    GameState.damageNumbers[i][3]--;
                } else if (GameState.damageNumbers[i][3] < 0) {
                    GameState.damageNumbers[i][1] -= 2;
                    GameState.damageNumbers[i][3]++;
                }

                if (GameState.damageNumbers[i][4] < 12) {
                    GameState.damageNumbers[i][2] -= GameState.damageNumbers[i][4];
                    GameState.damageNumbers[i][4] += 2;
                }

                GameState.damageNumbers[i][5] -= 100;
            }
        }
    }

    private static boolean isSlotValid(int slot) {
        if (GameState.battleSlots[slot] == -1) {
            return false;
        }

        return slot < 4 || GameState.battleSlots[slot - 2] == -1;
    }

    private static int runBattleMenu(int menuType) {
        if (menuType == 0) {
            int multiplier = 1;

            for (int i = 2; i < 6; i++) {
                if (GameState.battleSlots[i] != -1) {
                    multiplier *= i;
                }
            }

            if (multiplier < 6) {
                return multiplier;
            }

            GameState.selectedSlot = 2;
        } else {
            GameState.selectedSlot = 0;
        }

        while (!isSlotValid(GameState.selectedSlot)) {
            GameState.selectedSlot++;
        }

        updateStatusText(GameState.selectedSlot);

        while (true) {
            if (GameState.pendingAction == 0) {
                GameState.delay(50);
                GameState.repaintAndWait();
                continue;
            }

            if (GameState.pendingAction == 1 || GameState.pendingAction == 4) {
                do {
                    GameState.selectedSlot++;

                    if (menuType == 0) {
                        if (GameState.selectedSlot > 5) {
                            GameState.selectedSlot -= 4;
                        }
                    } else if (GameState.selectedSlot > 1) {
                        GameState.selectedSlot -= 2;
                    }
                } while (!isSlotValid(GameState.selectedSlot));
            } else if (GameState.pendingAction == 3 || GameState.pendingAction == 2) {
                do {
                    GameState.selectedSlot--;

                    if (menuType == 0) {
                        if (GameState.selectedSlot < 2) {
                            GameState.selectedSlot += 4;
                        }
                    } else if (GameState.selectedSlot < 0) {
                        GameState.selectedSlot += 2;
                    }
                } while (!isSlotValid(GameState.selectedSlot));
            }

            if (GameState.pendingAction == 9 || GameState.pendingAction == 10) {
                break;
            }

            GameState.pendingAction = 0;
            updateStatusText(GameState.selectedSlot);
        }

        int selected = GameState.selectedSlot;
        GameState.selectedSlot = -1;
        return selected;
    }

    private static short getPartySlot(int index) {
        return GameState.battleSlots != null ? GameState.battleSlots[index] : -1;
    }

    private static void setPartySlot(int index, short value) {
        if (GameState.battleSlots == null) {
            GameState.battleSlots = new short[6];
        }

        GameState.battleSlots[index] = value;
    }

    private static short readAttackByte(int attackIndex, int byteIndex) {
        if (GameState.attackData[attackIndex] != null && GameState.attackData[attackIndex].length > byteIndex) {
            return byteIndex == 10 ? (short) (GameState.attackData[attackIndex][byteIndex] & 255) : GameState.attackData[attackIndex][byteIndex];
        }

        return -1;
    }

    private static void writeAttackByte(int attackIndex, int byteIndex, short value) {
        if (GameState.attackData[attackIndex] != null) {
            GameState.attackData[attackIndex][byteIndex] = (byte) value;
        }
    }

    private static int[] getSpritePosition(int slot) {
        if (slot == -1) {
            return null;
        }

        if (slot < 2) {
            return GameState.battleSlots[1] != -1 ? GameState.slotPositions[slot] : GameState.singlePlayerPosition;
        }

        return GameState.singleEnemy ? GameState.singleEnemyPosition : GameState.slotPositions[slot];
    }

    private static void drawHpBar(Graphics graphics, int x, int y, int currentHp, int maxHp) {
        if (currentHp == 0) {
            return;
        }

        graphics.setColor(-16777216);
        graphics.fillRect(x - 1, y - 4, 22, 6);

        int hpWidth = 20 * currentHp / maxHp;
        int barSection = 16;

        if (hpWidth == 0) {
            hpWidth = 1;
        }

        for (int section = 0; section < 5; section++) {
            graphics.setColor(8454016 - (section << 21) - (section << 13) - (section << 5));

            if (hpWidth > barSection) {
                graphics.fillRect(x + 20 - 4 - (section << 2), y - 3, hpWidth - barSection > 4 ? 4 : hpWidth - barSection, 4);
            }

            barSection -= 4;
        }
    }

    private static void appendNumber(int value, boolean addSpace) {
        if (GameState.textBuffer == null) {
            GameState.textBuffer = "";
        }

        if (value <= 0) {
            if (value == -32768) {
                GameState.textBuffer = GameState.textBuffer + GameState.midlet.getAppProperty("MIDlet-Version");
            } else {
                GameState.textBuffer = GameState.textBuffer + String.valueOf(-value);
            }
        } else {
            GameState.textBuffer = GameState.textBuffer + String.valueOf(decodeText(value));
        }

        if (addSpace) {
            GameState.textBuffer = GameState.textBuffer + " ";
        }
    }

    private static void setText(String text) {
        GameState.textBuffer = text;
    }

    private static void showMessage() {
        GameState.messageShown = true;
        GameState.messageChars = GameState.textBuffer.toCharArray();
        GameState.textBuffer = "";
        GameState.messageCharsLayout = wrapText(GameState.messageChars, '\u0000', GameState.screenWidth - 10, GameState.messageBoxHeight, 0, 2, true);
    }

    private static void drawMessageBox(Graphics graphics) {
        if (GameState.state != GameState.STATE_MENU && GameState.state != GameState.STATE_MESSAGE) {
            GameState.setClipAndSave(graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);

            int boxHeight = GameState.messageCharsLayout[7] + 4;

            setTextColor(GameState.messageCharsLayout[12], -1);
            drawDialogBox(graphics, -16777143, -805306197, 0, GameState.screenHeight - boxHeight, GameState.screenWidth, boxHeight);
            drawWrappedText(GameState.screenWidth >> 1, GameState.screenHeight - boxHeight + 2, 16711935, 9, GameState.messageChars, GameState.messageCharsLayout);
        }
    }

    private static void drawCornerMarks(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(GameState.cursorColor);
        graphics.drawLine(x, y, x + 10, y);
        graphics.drawLine(x, y, x, y + 10);
        graphics.drawLine(x + width, y, x + width - 10, y);
        graphics.drawLine(x + width, y, x + width, y + 10);
        graphics.drawLine(x, y + height, x + 10, y + height);
        graphics.drawLine(x, y + height, x, y + height - 10);
        graphics.drawLine(x + width, y + height, x + width - 10, y + height);
        graphics.drawLine(x + width, y + height, x + width, y + height - 10);
    }

    private static void drawOverlayImage(Graphics graphics, int x, int y) {
        graphics.drawImage(GameState.arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void addDamageNumber(int damage) {
        int slot;
        for (slot = 0; GameState.damageNumbers[slot] != null; slot++) {
            // find a free slot
        }

        GameState.damageNumbers[slot] = new short[6];
        GameState.damageNumbers[slot][0] = (short) (-damage);

        int[] position = getSpritePosition(GameState.battleTarget);
        GameState.damageNumbers[slot][1] = (short) position[0];
        GameState.damageNumbers[slot][2] = (short) (GameState.battleHeight - position[1]);
        GameState.damageNumbers[slot][3] = (short) (GameState.battleTarget < 2 ? -20 : 20);
        GameState.damageNumbers[slot][4] = -10;
        GameState.damageNumbers[slot][5] = 2000;
    }

    private static boolean checkKnockout(int partySlot) {
        if (GameState.sprites[GameState.battleSlots[partySlot]][26] > 0) {
            GameState.sprites[GameState.battleSlots[partySlot]][31] = 0;
        } else {
            if (partySlot < 2 && GameState.sprites[GameState.battleSlots[partySlot]][31] != 3) {
                GameState.gameVars[211]++;
            }

            GameState.sprites[GameState.battleSlots[partySlot]][31] = (short) (partySlot < 2 ? 3 : 6);
        }

        return GameState.sprites[GameState.battleSlots[partySlot]][31] == 6;
    }

    private static void animateAttack(int attackType) {
        int[] startPos = getSpritePosition(GameState.battleAttacker);
        int[] endPos = getSpritePosition(GameState.battleTarget);
        int targetX;
        int targetY;

        if (GameState.battleTarget == -1) {
            targetX = GameState.battleAttacker < 2 ? GameState.singleEnemyPosition[0] + 20 : GameState.singlePlayerPosition[0] - 20;
            targetY = GameState.battleAttacker < 2 ? GameState.singleEnemyPosition[1] : GameState.singlePlayerPosition[1];
        } else {
            targetX = endPos[0] + (GameState.battleTarget < 2 ? -20 : 20);

            if ((GameState.battleTarget & 1) == 1) {
                targetX += GameState.battleTarget < 2 ? -5 : 5;
            }

            targetY = endPos[1];
        }

        long currentTime = System.currentTimeMillis();
        int elapsedTime = (int) (currentTime - GameState.frameStartTime);
        GameState.totalPlayTime += elapsedTime;
        GameState.playTime += elapsedTime;
        GameState.frameStartTime = currentTime;

        int dx = targetX - startPos[0] >> 3;
        int dy = targetY - startPos[1] >> 3;

        if (dx == 0) {
            dx = targetX > startPos[0] ? 1 : -1;
        }

        int remainingDy = targetY - startPos[1] - (dy << 3);
        int remainingDx = targetX - startPos[0] - (dx << 3);
        int frameCount = 6;

        GameState.moveX = startPos[0];
        GameState.moveY = startPos[1];
        GameState.hpBarMode = 2;

        if (attackType == 0) {
            return;
        }

        while (dx < 0 && GameState.moveX > targetX || dx > 0 && GameState.moveX < targetX) {
            long frameStart = System.currentTimeMillis();

            GameState.moveX += dx;
            GameState.moveY += dy + (frameCount > 3 ? -(frameCount - 2 >> 2) : frameCount + 2 >> 2);

            if (remainingDx != 0) {
                GameState.moveX += remainingDx > 0 ? 1 : -1;
                remainingDx += remainingDx > 0 ? -1 : 1;
            }

            if (remainingDy != 0) {
                GameState.moveY += remainingDy > 0 ? 1 : -1;
                remainingDy += remainingDy > 0 ? -1 : 1;
            }

            GameState.repaintAndWait();

            if (--frameCount < 0) {
                return;
            }

            long frameEnd;
            if ((frameEnd = System.currentTimeMillis()) - frameStart > 10000L) {
                GameState.timedOut = true;
            }

            if (frameEnd - frameStart < 40L) {
                GameState.delay((int) (50L - frameEnd + frameStart));
            }

            Thread.yield();
        }
    }

    private static void animateReturn(int attackType) {
        int[] startPos = getSpritePosition(GameState.battleAttacker);
        int[] endPos = getSpritePosition(GameState.battleTarget);

        GameState.showDamage = attackType != 0;

        int targetX;
        int targetY;

        if (GameState.battleTarget == -1) {
            targetX = GameState.battleAttacker < 2 ? GameState.singleEnemyPosition[0] + 20 : GameState.singlePlayerPosition[0] - 20;
            targetY = GameState.battleAttacker < 2 ? GameState.singleEnemyPosition[1] : GameState.singlePlayerPosition[1];
        } else {
            targetX = endPos[0] + (GameState.battleTarget < 2 ? -20 : 20);

            if ((GameState.battleTarget & 1) == 1) {
                targetX += GameState.battleTarget < 2 ? -5 : 5;
            }

            targetY = endPos[1];
        }

        int dx = targetX - startPos[0] >> 3;
        int dy = targetY - startPos[1] >> 3;

        if (dx == 0) {
            dx = targetX > startPos[0] ? 1 : -1;
        }

        int remainingDy = targetY - startPos[1] - (dy << 3);
        int remainingDx = targetX - startPos[0] - (dx << 3);
        int stepX = -dx;
        int stepY = -dy;

        int frameCount = 7;

        while (stepX < 0 && GameState.moveX > startPos[0] || stepX > 0 && GameState.moveX < startPos[0]) {
            long frameStart = System.currentTimeMillis();

            GameState.moveX += stepX;
            GameState.moveY += stepY + (frameCount > 3 ? -(frameCount - 2 >> 2) : frameCount + 2 >> 2);

            if (remainingDx != 0) {
                GameState.moveX += remainingDx > 0 ? -1 : 1;
                remainingDx += remainingDx > 0 ? -1 : 1;
            }

            if (remainingDy != 0) {
                GameState.moveY += remainingDy > 0 ? -1 : 1;
                remainingDy += remainingDy > 0 ? -1 : 1;
            }

            GameState.repaintAndWait();

            if (--frameCount < 0) {
                break;
            }

            long frameEnd;
            if ((frameEnd = System.currentTimeMillis()) - frameStart < 40L) {
                GameState.delay((int) (50L - frameEnd + frameStart));
            }

            updateDamageNumbers();
            Thread.yield();
        }

        GameState.moveX = startPos[0];
        GameState.moveY = startPos[1];
        GameState.repaintAndWait();
    }

    private static void resolveAttack(int flag) {
        GameState.hpBarMode = 1;
        GameState.showDamage = flag != 0;

        if (flag != 0) {
            while (GameState.damageNumbers[0][5] >= 0) {
                long frameStart = System.currentTimeMillis();
                updateDamageNumbers();
                GameState.repaintAndWait();

                long frameEnd;
                if ((frameEnd = System.currentTimeMillis()) - frameStart < 40L) {
                    GameState.delay((int) (50L - frameEnd + frameStart));
                }
            }
        }

        for (int i = 0; i < 6; i++) {
            GameState.damageNumbers[i] = null;
        }

        boolean gameOver = false;

        if (GameState.battleTarget != -1) {
            gameOver |= checkKnockout(GameState.battleTarget);
        } else if (GameState.battleAttacker < 2 && GameState.battleAction != 36) {
            for (int i = 2; i < 6; i++) {
                if (GameState.battleSlots[i] != -1) {
                    gameOver |= checkKnockout(i);
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (GameState.battleSlots[i] != -1) {
                    gameOver |= checkKnockout(i);
                }
            }
        }

        if (gameOver && (GameState.battleTarget >= 2 || GameState.battleAttacker < 2 && GameState.battleTarget == -1)) {
            GameState.defeatTimer = 0;
            GameState.playMusic(1);

            while (GameState.defeatTimer <= 40) {
                long frameStart = System.currentTimeMillis();
                GameState.repaintAndWait();
                GameState.defeatTimer += 2;

                long frameEnd;
                if ((frameEnd = System.currentTimeMillis()) - frameStart < 40L) {
                    GameState.delay((int) (50L - frameEnd + frameStart));
                }
            }
        }

        GameState.battlePhase = 1;
        GameState.setVar(225, 1, false);
        GameState.hpBarMode = 0;
        GameState.messageShown = false;
    }

    private static void playSpecialAttack(int slot1, int slot2) {
        int[] slots = new int[]{slot1, slot2};

        for (int i = 0; i < 2; i++) {
            if (slots[i] != -1) {
                GameState.battleSlots[slots[i]] = GameState.createSprite(274, -2, 0, 0);
                GameState.setObjectField(GameState.battleSlots[slots[i]], 33, slots[i]);

                if (0 == GameState.gameVars[216]) {
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 32, 4);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 24, 30);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 25, 30);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 26, 60);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 34, 60);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 22, 100);
                } else {
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 32, 8);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 24, 25);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 25, 25);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 26, 80);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 34, 80);
                    GameState.setObjectField(GameState.battleSlots[slots[i]], 22, 200);
                }
            }
        }

        GameState.effectX = 120;
        GameState.effectY = slot1 << 8 | slot2 & 255;
        GameState.summoning = true;
        GameState.hpBarMode = 1;

        while (GameState.effectX >= 0) {
            GameState.repaintAndWait();
            GameState.effectX -= 12;
            GameState.delay(50);
        }

        GameState.summoning = false;
        GameState.hpBarMode = 0;
        GameState.effectX = 0;
    }

    private static void handleMenuAction(int chosen, int variant) {
        switch (chosen) {
            default:
                return;
            case -1:
                if (GameState.battleAction == 24) {
                    if (variant == 0) {
                        GameState.effectX = -1;
                    } else if (variant >= 8) {
                        GameState.effectX = 0;
                    }
                    GameState.delay(20);
                    return;
                }

                if (GameState.battleAction == 30) {
                    if (variant == 0) {
                        GameState.effectY = 0;
                        int slot1 = -1;
                        int slot2 = -1;

                        if (GameState.battleSlots[2] == -1) {
                            GameState.effectY = 2;
                            slot1 = 2;
                        }

                        if (GameState.battleSlots[3] == -1) {
                            slot2 = 3;
                            GameState.effectY += 3;
                        }

                        playSpecialAttack(slot1, slot2);
                        return;
                    }
                } else {
                    if (GameState.battleAction == 32) {
                        GameState.setObjectState(GameState.battleSlots[GameState.battleAttacker], 0);
                        return;
                    }
                    if (GameState.battleAction == 31) {
                        GameState.setObjectState(GameState.battleSlots[GameState.battleAttacker], 2);
                        return;
                    }
                }
        }
    }

    private static void updateStatusText(int partySlot) {
        if (partySlot == -1) {
            partySlot = GameState.introSlot + 2;
        }

        short[] stats = GameState.sprites[GameState.battleSlots[partySlot]];
        String text = String.valueOf(decodeText(stats[6])) + "|" + String.valueOf(decodeText(81)) + " " + stats[32];

        setText(text);
        showMessage();
    }

    private static void updateBattleTurn() {
        GameState.pendingPhase = -1;
        int elapsedTime = (int) (System.currentTimeMillis() - GameState.frameStartTime);
        GameState.totalPlayTime += elapsedTime;
        GameState.playTime += elapsedTime;
        GameState.frameStartTime = System.currentTimeMillis();

        int[] spritePos;

        if (GameState.introSlot < 4) {
            if (GameState.introOffset > 0) {
                GameState.introOffset -= 8;
            } else {
                GameState.introSlot++;

                while (GameState.introSlot < 4 && GameState.battleSlots[GameState.introSlot + 2] == -1) {
                    GameState.introSlot++;
                }

                if (GameState.introSlot == 4) {
                    while (GameState.battleSlots[GameState.introSlot - 4 + 2] == -1) {
                        GameState.introSlot++;
                    }

                    GameState.introSlot += 16;
                    GameState.introTimer = 1000;
                } else {
                    spritePos = getSpritePosition(GameState.introSlot + 2);
                    GameState.introOffset = spritePos[0] + 30;
                    updateStatusText(GameState.introSlot + 2);
                }
            }
        } else if (GameState.introSlot > 8) {
            GameState.introTimer -= elapsedTime;

            if (GameState.introTimer <= 0) {
                GameState.introSlot -= 16;
            }
        } else {
            GameState.introSlot = 0;
            GameState.pendingPhase = 1;
        }

        cycleColor();

        if (GameState.pendingPhase >= 0) {
            GameState.battlePhase = GameState.pendingPhase;
            GameState.setVar(225, GameState.battlePhase, false);
            GameState.pendingPhase = -1;
        }

        GameState.repaintAndWait();

        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - GameState.frameStartTime < 40L) {
            GameState.delay((int) (50L - currentTime + GameState.frameStartTime));
        }

        if (Runtime.getRuntime().freeMemory() < 10000L) {
            GameState.collectGarbage();
        }
    }

    public static final void renderBattle() {
        Graphics graphics = GameState.drawGraphics;
        GameState.battleHeight = GameState.screenHeight;

        graphics.setClip(0, 0, GameState.screenWidth, GameState.battleHeight);
        cycleColor();

        if (GameState.screenShake) {
            graphics.translate((GameState.effectRandom.nextInt() & 7) - 3, (GameState.effectRandom.nextInt() & 7) - 3);
        }

        int tileX = 0;
        graphics.setClip(0, 0, GameState.screenWidth, GameState.battleHeight);
        for (; tileX < GameState.screenWidth; tileX += 32) {
            graphics.drawImage(battleBackground, tileX, 0, Graphics.TOP | Graphics.LEFT);
        }

        int stripY = 32;
        int stripHeight = GameState.screenHeight - 32 >> 2;
        int stripColor = 12626587;
        stripHeight -= 7;

        for (int i = 0; i < 4; i++) {
            graphics.setColor(stripColor);
            graphics.fillRect(0, stripY, GameState.screenWidth, stripHeight);
            stripY += stripHeight;
            stripHeight += 5;
            stripColor -= 1445381;
        }

        graphics.setColor(9461816);
        graphics.drawLine(0, GameState.screenHeight - (GameState.screenHeight >> 2), GameState.screenWidth >> 3, 32);
        graphics.drawLine(GameState.screenWidth >> 1, GameState.screenHeight, GameState.screenWidth >> 1, 32);
        graphics.drawLine(GameState.screenWidth, GameState.screenHeight - (GameState.screenHeight >> 2) + 8, GameState.screenWidth - (GameState.screenWidth >> 3), 32);

        GameState.battleTop = 0;
        graphics.setColor(16777215);

        if (GameState.battlePhase == 6) {
            int shownCount = 4;
            GameState.selectedSlot = -1;
            int slideOffset = 0;

            if (GameState.introSlot < 4) {
                shownCount = GameState.introSlot + 1;
                slideOffset = GameState.introOffset;
            } else if (GameState.introSlot < 8 || GameState.introSlot >= 20 && GameState.introSlot <= 24) {
                if (GameState.introSlot < 8) {
                    GameState.selectedSlot = GameState.introSlot - 4;
                } else {
                    GameState.selectedSlot = GameState.introSlot - 4 - 16 - 1;
                }
            }

            // Enemy slots are drawn in the order 3, 1, 2, 0
            int slot = 5;
            while (slot != 0) {
                slot -= 2;
                if (slot == -1) {
                    slot = 2;
                }

                if (GameState.battleSlots[slot + 2] != -1 && slot < shownCount) {
                    int[] spritePos = getSpritePosition(GameState.sprites[GameState.battleSlots[slot + 2]][33]);
                    spriteX = spritePos[0];
                    spriteY = GameState.screenHeight - spritePos[1];

                    int spriteWidth = GameState.sprites[GameState.battleSlots[slot + 2]][17] >> 1;
                    int spriteHeight = GameState.sprites[GameState.battleSlots[slot + 2]][18] >> 1;

                    if (GameState.sprites[GameState.battleSlots[slot + 2]][30] == 5) {
                        graphics.setColor(16777215);
                        graphics.drawLine(spriteX - (slot == shownCount - 1 ? slideOffset : 0), GameState.battleHeight - (slot == shownCount - 1 ? slideOffset >> 1 : 0) - spriteY - spriteHeight, spriteX, 0);
                        drawSprite(graphics, GameState.battleSlots[slot + 2], -(spriteX - (slot == shownCount - 1 ? slideOffset : 0)), -(GameState.battleHeight - (slot == shownCount - 1 ? slideOffset >> 1 : 0) - spriteY - (spriteHeight >> 1)));
                    } else {
                        drawSprite(graphics, GameState.battleSlots[slot + 2], -(spriteX - (slot == shownCount - 1 ? slideOffset : 0)), -(GameState.battleHeight - spriteY - (spriteHeight >> 1)));
                    }

                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    GameState.battleTop = Math.max(GameState.battleTop, GameState.battleHeight - spriteY);

                    if (slot == GameState.selectedSlot) {
                        drawCornerMarks(graphics, spriteX - (spriteWidth >> 1) - 2, GameState.battleHeight - spriteY - spriteHeight - 2, spriteWidth + 4, spriteHeight + 4);
                    }
                }
            }

            GameState.selectedSlot = -1;
        } else if (GameState.battlePhase == 1 || GameState.battlePhase == 3) {
            int slot = 5;
            while (slot != 0) {
                slot -= 2;
                if (slot == -1) {
                    slot = 2;
                }

                if (GameState.battleSlots[slot + 2] == -1) {
                    continue;
                }

                int[] spritePos = getSpritePosition(GameState.sprites[GameState.battleSlots[slot + 2]][33]);
                spriteX = spritePos[0];
                spriteY = GameState.screenHeight - spritePos[1];

                int originalX = spriteX;

                if (slot == GameState.battleAttacker - 2 && GameState.battlePhase == 3) {
                    spriteX = GameState.moveX;
                    spriteY = GameState.screenHeight - GameState.moveY;
                }

                short deathFrame;
                int shakeX;
                int shakeY;

                if ((deathFrame = GameState.sprites[GameState.battleSlots[slot + 2]][31]) == 5) {
                    shakeX = (GameState.effectRandom.nextInt() & 7) - 3;
                    shakeY = (GameState.effectRandom.nextInt() & 3) - 1;
                } else if (deathFrame == 6) {
                    shakeY = GameState.defeatTimer < 20 ? (GameState.effectRandom.nextInt() & 3) - 1 : 20 - GameState.defeatTimer << 5;
                    shakeX = GameState.defeatTimer < 20 ? (GameState.effectRandom.nextInt() & 7) - 3 : 0;
                } else if (slot == GameState.battleAttacker - 2 && GameState.battleAction == 24 && GameState.effectX == -1) {
                    shakeY = (GameState.effectRandom.nextInt() & 7) - 3;
                    shakeX = 0;
                } else {
                    shakeY = 0;
                    shakeX = 0;
                }

                int spriteWidth = GameState.sprites[GameState.battleSlots[slot + 2]][17] >> 1;
                int spriteHeight = GameState.sprites[GameState.battleSlots[slot + 2]][18] >> 1;

                if (GameState.summoning && (slot + 2 == GameState.effectY >> 8 || slot + 2 == (GameState.effectY & 255))) {
                    drawSprite(graphics, GameState.battleSlots[slot + 2], -spriteX - shakeX + GameState.effectX, -(GameState.battleHeight - spriteY - (spriteHeight >> 1) + shakeY));
                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                } else {
                    drawSprite(graphics, GameState.battleSlots[slot + 2], -spriteX - shakeX, -(GameState.battleHeight - spriteY - (spriteHeight >> 1) + shakeY));
                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

                    if (GameState.sprites[GameState.battleSlots[slot + 2]][30] == 5) {
                        graphics.setColor(16777215);
                        graphics.drawLine(spriteX + shakeX, GameState.battleHeight - spriteY - spriteHeight + shakeY, originalX, 0);
                    }
                }

                GameState.battleTop = Math.max(GameState.battleTop, GameState.battleHeight - spriteY);

                boolean showHpBar = GameState.hpBarMode == 0;
                if (GameState.hpBarMode == 2) {
                    if (GameState.battleTarget == slot + 2) {
                        showHpBar = true;
                    }

                    if (GameState.battleTarget == -1 && GameState.battleAttacker < 2) {
                        showHpBar = true;
                    }
                }

                if (showHpBar) {
                    drawHpBar(graphics, spriteX - 10, GameState.battleHeight - spriteY - spriteHeight - 2, GameState.sprites[GameState.battleSlots[slot + 2]][26], GameState.sprites[GameState.battleSlots[slot + 2]][34]);
                }

                if (slot == GameState.selectedSlot - 2) {
                    drawOverlayImage(graphics, spriteX + (spriteWidth >> 1) + 2, GameState.battleHeight - spriteY - (spriteHeight >> 1) - 5);
                } else if (slot == GameState.battleAttacker - 2 && GameState.battlePhase == 1) {
                    drawCornerMarks(graphics, spriteX - (spriteWidth >> 1) - 2, GameState.battleHeight - spriteY - spriteHeight - 2, spriteWidth + 4, spriteHeight + 4);
                }
            }

            if (2 > GameState.battleAttacker && GameState.projectileObject != -1) {
                if (GameState.sprites[GameState.projectileObject][20] == 1000) {
                    GameState.projectileObject = -1;
                } else {
                    drawSprite(graphics, GameState.projectileObject, -GameState.effectX, -(GameState.battleHeight - GameState.effectY - 16));
                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                }
            }
        }

        for (int i = 1; i >= 0; i--) {
            if (GameState.battleSlots[i] != -1) {
                if (GameState.battleAttacker == i && GameState.battlePhase == 3) {
                    spriteX = GameState.moveX;
                    spriteY = GameState.screenHeight - GameState.moveY;
                } else {
                    int[] spritePos = getSpritePosition(GameState.sprites[GameState.battleSlots[i]][33]);
                    spriteX = spritePos[0];
                    spriteY = GameState.screenHeight - spritePos[1];
                }

                short deathFrame;
                int shakeX;
                int shakeY;

                if ((deathFrame = GameState.sprites[GameState.battleSlots[i]][31]) != 5 && deathFrame != 3) {
                    if (deathFrame == 4) {
                        shakeX = 0;
                        GameState.hpBarMode = 1;
                        shakeY = -GameState.bounceOffset;

                        if (System.currentTimeMillis() - GameState.bounceTime > 100L) {
                            GameState.bounceOffset += GameState.bounceVelocity;
                            GameState.bounceTime = System.currentTimeMillis();

                            if (GameState.bounceVelocity > -8) {
                                GameState.bounceVelocity -= 2;
                            } else {
                                GameState.bounceVelocity = 8;
                            }

                            if (GameState.sprites[GameState.battleSlots[0]][30] == 3 && GameState.bounceOffset <= 2) {
                                GameState.screenShake = true;
                            } else {
                                GameState.screenShake = false;
                            }
                        }
                    } else {
                        shakeY = 0;
                        shakeX = 0;
                    }
                } else {
                    shakeX = (GameState.effectRandom.nextInt() & 7) - 3;
                    shakeY = (GameState.effectRandom.nextInt() & 3) - 1;
                }

                int spriteWidth = GameState.sprites[GameState.battleSlots[i]][17] >> 1;
                int spriteHeight = GameState.sprites[GameState.battleSlots[i]][18] >> 1;

                drawSprite(graphics, GameState.battleSlots[i], -(spriteX + shakeX), -(GameState.battleHeight - spriteY - (spriteHeight >> 1) + shakeY));
                graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                GameState.battleTop = Math.max(GameState.battleTop, GameState.battleHeight - spriteY);

                if (GameState.battlePhase == 1 || GameState.battlePhase == 3) {
                    if (i == GameState.selectedSlot) {
                        drawOverlayImage(graphics, spriteX + (spriteWidth >> 1) + 2, GameState.battleHeight - spriteY - (spriteHeight >> 1) - 5);
                    } else if (i == GameState.battleAttacker && GameState.battlePhase == 1) {
                        drawCornerMarks(graphics, spriteX - (spriteWidth >> 1) - 6, GameState.battleHeight - spriteY - spriteHeight - 2, spriteWidth + 6, spriteHeight + 4);
                    }

                    boolean showHpBar = GameState.hpBarMode == 0;
                    if (GameState.hpBarMode == 2) {
                        if (GameState.battleTarget == i) {
                            showHpBar = true;
                        }

                        if (GameState.battleTarget == -1 && GameState.battleAttacker >= 2) {
                            showHpBar = true;
                        }
                    }

                    if (showHpBar) {
                        drawHpBar(graphics, spriteX - 10 - 2, GameState.battleHeight - spriteY - spriteHeight - 2, GameState.sprites[GameState.battleSlots[i]][26], GameState.sprites[GameState.battleSlots[i]][34]);
                    }
                }
            }
        }

        if (GameState.battleAttacker >= 2 && GameState.projectileObject != -1) {
            short attackerHeight = GameState.sprites[GameState.battleSlots[GameState.battleAttacker]][18];

            if (GameState.sprites[GameState.projectileObject][20] == 1000) {
                GameState.projectileObject = -1;
            } else {
                drawSprite(graphics, GameState.projectileObject, -GameState.effectX, -(GameState.battleHeight - GameState.effectY - (attackerHeight >> 1)));
                graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            }
        }

        int slot = 0;
        if (GameState.showDamage) {
            for (; GameState.damageNumbers[slot] != null; slot++) {
                String string = String.valueOf(GameState.damageNumbers[slot][0]);

                if (GameState.damageNumbers[slot][0] > 0) {
                    setTextColor(0, 65280);
                } else if (GameState.damageNumbers[slot][0] < 0) {
                    setTextColor(0, 16711680);
                } else {
                    setTextColor(0, -1);
                }

                drawText(0, string.toCharArray(), 0, string.length(), GameState.damageNumbers[slot][1], GameState.battleHeight - GameState.damageNumbers[slot][2] - 20);
            }
        }

        if (GameState.screenShake) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }

        if (GameState.messageShown) {
            drawMessageBox(graphics);
        }
    }

    public static final void initFonts() {
        allocateFonts(2);
        for (int i = 0; i < 2; i++) {
            int spec = GameState.fontSpecs[i];
            GameState.fonts[i] = Font.getFont((spec & 0xff0000) >> 16, (spec & 0xff00) >> 8, spec & 0xff);
            GameState.textColors[i] = -1;
            GameState.fontColors[i] = 0;
        }
    }

    public static final void executeScript(int opcode) throws Exception {
        byte info = GameState.functionInfo[opcode];
        short[] args = new short[info & 0x7f];
        boolean[] nullArgs = new boolean[args.length];
        int result = 0;

        // Arguments are read in reverse order
        for (int arg = args.length - 1; arg >= 0; arg--) {
            args[arg] = GameState.popStack();
            nullArgs[arg] = args[arg] == -1;
        }

        try {
            short[][] sprites = GameState.sprites;
            switch (opcode) {
                case 0:
                    result = GameState.createSprite(args[0], args[1], args[2], args[3]);
                    break;
                case 1: {
                    short a0 = args[0];
                    short a1 = args[1];
                    short a2 = args[2];
                    if (a0 != -1 && a0 < sprites.length && sprites[a0] != null && sprites[a0].length > a1) {
                        GameState.setObjectField(a0, a1, a2);
                    }
                    break;
                }
                case 2: {
                    short a0 = args[0];
                    short a1 = args[1];
                    short a2 = args[2];
                    if (a0 != -1 && a0 < sprites.length && sprites[a0] != null && sprites[a0].length > a1) {
                        GameState.setObjectField(a0, a1, (short) (a2 + sprites[a0][a1]));
                    }
                    break;
                }
                case 3: {
                    short a0 = args[0];
                    short a1 = args[1];
                    if (a0 != -1 && a0 < sprites.length && sprites[a0] != null && sprites[a0].length > a1) {
                        result = a1 < sprites[a0].length ? sprites[a0][a1] : -1;
                        break;
                    }
                    result = -1;
                    break;
                }
                case 4: {
                    short a0 = args[0];
                    if (a0 != -1 && a0 < sprites.length && sprites[a0] != null) {
                        if (sprites[a0].length > 20) {
                            GameState.setObjectField(a0, 20, 1000);
                            break;
                        }
                        GameState.freeSprite(a0);
                    }
                    break;
                }
                case 5: {
                    short a0 = args[0];
                    short a1 = args[1];
                    result = a0 >= 0 && sprites.length > a0 && sprites[a0] != null && sprites[a0].length > 0
                            && sprites[a0][0] == a1 && sprites[a0][20] == -1 ? 65535 : 0;
                    break;
                }
                case 6: {
                    short a0 = args[0];
                    short a1 = args[1];
                    short a2 = args[2];
                    short a3 = args[3];
                    int spriteCount = sprites.length;
                    for (int s = 0; s < spriteCount; s++) {
                        if (sprites[s] != null && (a1 == -1 || sprites[s][3] == a1)
                                && (a0 == -1 || sprites[s][1] == a0 || sprites[s][0] == a0)) {
                            GameState.setObjectField(s, a2, a3);
                        }
                    }
                    break;
                }
                case 7:
                    result = 0;
                    try {
                        if ((GameState.spriteFlags[args[0]] & 4) != 0) {
                            result = 65535;
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 8:
                    result = GameState.updateHighScores(args[0]) ? 65535 : 0;
                    break;
                case 9:
                    GameState.pendingState = GameState.STATE_GAME;
                    GameState.applyRequestedState();
                    break;
                case 10: {
                    short a0 = args[0];
                    short a1;
                    if ((a1 = args[1]) < 0) {
                        break;
                    }
                    if (a0 == GameState.playerObject && sprites[a1][3] != GameState.currentLevel) {
                        if (sprites[GameState.currentIndex][1] == 64) {
                            for (int step = 3; step <= 5; step++) {
                                if ((GameState.playerData[9] + step) % 8 == sprites[GameState.currentIndex][9]) {
                                    loadLevel(sprites[a1][3], a1, -1, -1, false);
                                }
                            }
                            break;
                        }
                        loadLevel(GameState.sprites[a1][3], a1, -1, -1, false);
                        break;
                    }
                    int savedObject = GameState.currentIndex;
                    GameState.currentIndex = a1;
                    GameState.placeAtCurrentObject(a0, true);
                    GameState.currentIndex = savedObject;
                    GameState.updateCamera(false);
                    break;
                }
                case 11: {
                    loadLevel(args[0], -1, args[1], args[2], false);
                    break;
                }
                case 12:
                    GameState.enterWorld(args[0], args[1], args[2], args[3]);
                    break;
                case 13:
                    GameState.resetScript(false, false);
                    GameState.returnFlag = true;
                    break;
                case 14: {
                    int x = args[0];
                    int y = args[1];
                    if (x < 0 && y < 0) {
                        GameState.updateCamera(x == -1);
                        if (y == -1) {
                            GameState.cameraX = GameState.targetCameraX;
                            GameState.cameraY = GameState.targetCameraY;
                        }
                        if (x == -1 && y == -2) {
                            while (GameState.cameraX != GameState.targetCameraX || GameState.cameraY != GameState.targetCameraY) {
                                refreshMapBuffer();
                                GameState.scrollCamera(-50);
                                GameState.repaintAndWait();
                                GameState.delay(50);
                            }
                        }
                    } else {
                        if (x < 0) {
                            x = 0;
                        } else if (x + GameState.viewWidth > GameState.mapPixelWidth) {
                            x = GameState.mapPixelWidth - GameState.viewWidth;
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y + GameState.viewHeight > GameState.mapPixelHeight) {
                            y = GameState.mapPixelHeight - GameState.viewHeight;
                        }
                        GameState.targetCameraX = x;
                        GameState.cameraX = x;
                        GameState.targetCameraY = y;
                        GameState.cameraY = y;
                    }
                    if (GameState.cameraX == GameState.targetCameraX && GameState.cameraY == GameState.targetCameraY) {
                        break;
                    }
                    GameState.mapDirty = true;
                    refreshMapBuffer();
                    break;
                }
                case 15: {
                    int maxValue = Integer.MAX_VALUE;
                    short a0 = args[0];
                    int boxHeight = GameState.screenHeight >> 1;
                    if (GameState.state == GameState.STATE_GAME || GameState.state == GameState.STATE_BATTLE) {
                        boxHeight = GameState.state == GameState.STATE_GAME ? (getFontHeight(0) + 2) * 3 + 5 : GameState.messageBoxHeight;
                        if (GameState.playerData != null) {
                            setAnimation(GameState.playerObject, 8, 0, -1, false);
                        }
                    }
                    GameState.setupMessageBox(decodeText(a0), -1, -805306197, -805306197, GameState.screenWidth >> 1, GameState.screenHeight >> 1, GameState.screenWidth - 10, boxHeight, 24, maxValue, true);
                    break;
                }
                case 17:
                    result = GameState.randomInt(args[0]);
                    break;
                case 18: {
                    short duration;
                    if ((duration = args[0]) < 0) {
                        GameState.delay(-duration);
                        if (GameState.battlePhase == 10) {
                            refreshMapBuffer();
                        }
                        break;
                    }
                    long start = System.currentTimeMillis();
                    boolean waiting = true;
                    boolean skippable = duration > 2000;
                    GameState.pendingAction = 0;
                    GameState.currentKey = 0;
                    while (waiting) {
                        GameState.repaintAndWait();
                        short step = duration > 50 ? 50 : duration;
                        GameState.updateCamera(false);
                        GameState.refreshGameScreen(50);
                        GameState.delay(step);
                        if (skippable && GameState.currentKey == 9) {
                            waiting = false;
                        }
                        if (System.currentTimeMillis() - start > duration) {
                            waiting = false;
                        }
                    }
                    break;
                }
                case 20: {
                    short saved235 = GameState.gameVars[235];
                    short saved226 = GameState.gameVars[226];
                    short saved234 = GameState.gameVars[234];
                    GameState.gameVars[235] = args[0];
                    GameState.gameVars[226] = args[1];
                    runSceneEvent(args[0], args[2], -1, false, args[1]);
                    GameState.gameVars[235] = saved235;
                    GameState.gameVars[226] = saved226;
                    GameState.gameVars[234] = saved234;
                    break;
                }
                case 21: {
                    int millis = args[0];
                    GameState.rebuildActiveList(true);
                    int baseX = GameState.cameraX;
                    int baseY = GameState.cameraY;
                    for (; millis > 0; millis -= 10) {
                        GameState.cameraX = baseX + GameState.randomInt(5) - 2;
                        GameState.cameraY = baseY + GameState.randomInt(5) - 2;
                        refreshMapBuffer();
                        GameState.repaintAndWait();
                        GameState.delay(10);
                    }
                    GameState.cameraX = baseX;
                    GameState.cameraY = baseY;
                    refreshMapBuffer();
                    break;
                }
                case 23:
                    GameState.playMusic(args[0]);
                    break;
                case 24:
                    if (nullArgs[0]) {
                        GameState.pendingAction = 0;
                    }
                    GameState.runLoopFrames(nullArgs[0] ? 4 : 5, GameState.STATE_OUTRO);
                    if (nullArgs[0]) {
                        GameState.delay(2000);
                    }
                    break;
                case 25: {
                    byte[] persoBytes = readResource("/PERSOBJS.bin", args[0]);
                    int bytePos = 0;
                    int byteEnd = persoBytes.length;
                    while (bytePos < byteEnd) {
                        short sprite = GameState.createSprite((persoBytes[bytePos++] & 0xff) + 256, persoBytes[bytePos++],
                                (persoBytes[bytePos++] & 0xff) + ((persoBytes[bytePos++] & 0xff) << 8),
                                (persoBytes[bytePos++] & 0xff) + ((persoBytes[bytePos++] & 0xff) << 8));
                        GameState.spriteFlags[sprite] |= 4;
                        int fieldCount = persoBytes[bytePos++] & 0xff;
                        for (int field = 0; field < fieldCount; field++) {
                            GameState.setObjectField(sprite, persoBytes[bytePos++] & 0xff, (persoBytes[bytePos++] & 0xff) + ((persoBytes[bytePos++] & 0xff) << 8));
                        }
                    }
                    break;
                }
                case 27:
                    GameState.startMenu(args[0]);
                    break;
                case 28: {
                    char[] text;
                    if (args[0] <= 0) {
                        text = String.valueOf(-args[0]).toCharArray();
                    } else {
                        text = decodeText(args[0]);
                    }
                    if (nullArgs[2] || nullArgs[3]) {
                        String str = new String(text);
                        if (nullArgs[2]) {
                            str = " " + str;
                        }
                        if (nullArgs[3]) {
                            str = "\\" + str;
                        }
                        text = str.toCharArray();
                    }
                    if (nullArgs[1] && GameState.textPrefix != null) {
                        String str = new String(GameState.textPrefix);
                        str = str + new String(text);
                        text = str.toCharArray();
                    }
                    GameState.setMessage(text);
                    break;
                }
                case 29:
                    GameState.addMenuItem(args[0], decodeText(args[1]), nullArgs[3]);
                    break;
                case 30:
                    GameState.addNumberedMenuItem(args[0], decodeText(args[1]), args[2], args[3], nullArgs[4]);
                    break;
                case 31:
                    GameState.addToggleItem(args[0], decodeText(args[1]), nullArgs[3], args[4], nullArgs[5]);
                    break;
                case 32:
                    GameState.addSliderItem(args[0], decodeText(args[1]), args[3], args[4], args[5], args[6], nullArgs[7]);
                    break;
                case 33:
                    result = GameState.runMenu(nullArgs[0]);
                    break;
                case 34:
                    result = GameState.getMenuValue(args[0]);
                    break;
                case 35:
                    GameState.clearMenu();
                    break;
                case 36:
                    result = GameState.showMessage(decodeText(args[0]), null) == 0 ? 65535 : 0;
                    break;
                case 37:
                    GameState.loadPersistentData();
                    break;
                case 38:
                    GameState.encodeSprite(args[0], args[1]);
                    break;
                case 39:
                    GameState.saveGame();
                    break;
                case 40:
                    GameState.loadGame();
                    break;
                case 41:
                    result = GameState.peekRecordKey();
                    break;
                case 42:
                    result = GameState.peekRecordType();
                    break;
                case 43:
                    GameState.loadSpriteRecord(args[0]);
                    break;
                case 44:
                    GameState.resetGame();
                    break;
                case 45: {
                    short saved235 = GameState.gameVars[235];
                    short saved226 = GameState.gameVars[226];
                    short saved234 = GameState.gameVars[234];
                    GameState.gameVars[235] = args[0];
                    GameState.gameVars[226] = args[1];
                    int savedScriptPos = GameState.scriptPos;

                    // Run the battle script, then switch back to the trigger script
                    GameState.scriptCode = null;
                    GameState.scriptCode = readResource("/BATTLE.bin", 0);
                    GameState.scriptEnd = GameState.scriptCode.length;

                    runSceneEvent(args[0], args[2], -1, false, args[1]);

                    GameState.gameVars[235] = saved235;
                    GameState.gameVars[226] = saved226;
                    GameState.gameVars[234] = saved234;
                    GameState.scriptCode = null;
                    GameState.scriptCode = readResource("/TRIGGERS.bin", 0);
                    GameState.scriptEnd = GameState.scriptCode.length;

                    if (!GameState.returnFlag) {
                        GameState.scriptPos = savedScriptPos;
                    }
                    break;
                }
                case 46:
                    result = GameState.hasSavedGame() ? 65535 : 0;
                    break;
                case 47:
                    result = GameState.overlayActive ? 65535 : 0;
                    break;
                case 48:
                    GameState.startNewGame(nullArgs[0]);
                    break;
                case 49:
                    GameState.saveGame();
                    GameState.gameThread = null;
                    GameState.resetScript(false, false);
                    GameState.returnFlag = true;
                    GameState.state = -1;
                    GameState.suspended = false;
                    GameState.exitRequested = true;
                    break;
                case 50:
                    GameState.openScreen(args[0]);
                    break;
                case 51:
                    GameState.resetGame();
                    break;
                case 52:
                    result = GameState.loadPreferences() ? 65535 : 0;
                    break;
                case 53:
                    GameState.saveGame();
                    break;
                case 54:
                    for (result = 0; result < 3 && GameState.statValues[result] != 0L; result++) {
                    }
                    break;
                case 55:
                    GameState.addMenuItem(args[0], GameState.encodeCode(GameState.statValues[args[0]], GameState.codeFieldBits), false);
                    break;
                case 56: {
                    int slot;
                    for (slot = 0; slot < 3 && GameState.statValues[slot] != 0L; slot++) {
                    }
                    // Pack the progress fields into one code, highest field first
                    int keyIndex = GameState.codeFieldBits.length - 1;
                    long data = 0L + (GameState.sprites[GameState.gameVars[227]][45] & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = (data << GameState.codeFieldBits[--keyIndex]) + (GameState.sessionCount & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = (data << GameState.codeFieldBits[--keyIndex]) + ((int) ((GameState.playTime + 3600000L - 1L) / 3600000L >> 2) & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = (data << GameState.codeFieldBits[--keyIndex]) + ((int) ((GameState.totalPlayTime + 3600000L - 1L) / 3600000L) & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = (data << GameState.codeFieldBits[--keyIndex]) + (GameState.gameVars[216] & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = (data << GameState.codeFieldBits[--keyIndex]) + (args[0] & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = data << GameState.codeFieldBits[--keyIndex];
                    char[] version = GameState.midlet.getAppProperty("MIDlet-Version").toCharArray();
                    int versionNumber = 0;
                    for (int k = 0; k < version.length; k++) {
                        if (version[k] >= '0' && version[k] <= '9') {
                            versionNumber = versionNumber * 10 + (version[k] - 48);
                        }
                    }
                    data = data + (versionNumber & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    data = data << GameState.codeFieldBits[--keyIndex];
                    data = data + (0 & GameState.bitMask(GameState.codeFieldBits[keyIndex]));
                    GameState.statValues[slot] = data;
                    GameState.saveGame();
                    result = slot;
                    break;
                }
                case 57:
                    if (GameState.textBuffer == null) {
                        GameState.textBuffer = "";
                    }
                    GameState.textBuffer = GameState.textBuffer + new String(GameState.encodeCode(GameState.statValues[args[0]], GameState.codeFieldBits));
                    break;
                case 58:
                    timerStart = System.currentTimeMillis();
                    timerCalls = 1;
                    break;
                case 59:
                    result = (short) ((System.currentTimeMillis() - timerStart) / timerCalls++);
                    break;
                case 60:
                    loadBattleData();
                    break;
                case 61:
                    result = 1;
                    break;
                case 62:
                    updateBattleTurn();
                    break;
                case 63:
                    updateStatusText(args[0]);
                    break;
                case 64:
                    resolveAttack(args[0]);
                    break;
                case 65:
                    result = getPartySlot(args[0]);
                    break;
                case 66:
                    setPartySlot(args[0], args[1]);
                    break;
                case 67:
                    result = readAttackByte(args[0], args[1]);
                    break;
                case 68:
                    writeAttackByte(args[0], args[1], args[2]);
                    break;
                case 69:
                    result = runBattleMenu(args[0]);
                    break;
                case 70:
                    animateAttack(args[0]);
                    break;
                case 71:
                    result = getInput();
                    break;
                case 72:
                    handleMenuAction(args[0], args[1]);
                    break;
                case 73:
                    endBattle(args[0]);
                    break;
                case 74:
                    addDamageNumber(args[0]);
                    break;
                case 75:
                    animateReturn(args[0]);
                    break;
                case 76:
                    result = getLevelExperience(args[0], args[1]);
                    break;
                case 77:
                    appendNumber(args[0], nullArgs[1]);
                    break;
                case 78:
                    if (GameState.battlePhase == 10) {
                        if (GameState.playerData != null) {
                            setAnimation(GameState.playerObject, 8, 0, -1, false);
                        }
                        GameState.setupMessageBox(GameState.textBuffer.toCharArray(), -1, -805306197, -805306197, GameState.screenWidth >> 1, GameState.screenHeight >> 1, GameState.screenWidth - 10, GameState.screenHeight >> 1, 24, Integer.MAX_VALUE, true);
                        GameState.textBuffer = null;
                        break;
                    }
                    showMessage();
                    break;
                case 79:
                    battleLoop();
                    break;
                case 80: {
                    int shakeDuration = args[0];
                    GameState.screenShake = true;
                    for (; shakeDuration > 0; shakeDuration -= 10) {
                        GameState.repaintAndWait();
                        GameState.delay(10);
                    }
                    GameState.screenShake = false;
                    break;
                }
                case 81:
                    playSpecialAttack(args[0], args[1]);
                    break;
                case 82:
                    GameState.openHelp();
                    break;
                case 83:
                    result = nextRandom(args[0]);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }

        if ((info & 0x80) != 0) {
            GameState.pushStack(result);
        }
    }

    public static final void onFlagChanged(int flag, boolean value, boolean changed) {
        switch (flag) {
            case 0:
                if (value & changed) {
                    return;
                }
                break;
            case 1:
                if (changed) {
                    if (value) {
                        return;
                    }
                    return;
                }
                break;
            case 3:
                if (value && GameState.sounds == null) {
                    GameState.loadSounds();
                    return;
                }
                break;
            case 4:
                if (value) {
                    int oldSound = GameState.currentMusic;
                    GameState.currentMusic = -1;
                    if (oldSound != -1) {
                        GameState.playMusic(oldSound);
                    }
                    return;
                }
                GameState.stopSound();
                return;
            case 2047:
                GameState.needsRefresh = value;
                break;
            default:
                break;
        }
    }

    public static final void onVarChanged(int varID, int value) {
        switch (varID) {
            case 0:
                GameState.gameVars[0] = (short) GameState.getDefaultState();
                return;
            case 2:
                if (value == -1) {
                    value = 50;
                    GameState.gameVars[2] = 50;
                }
                GameState.setVolume(value);
                return;
            case 3: {
                if (value == -1) {
                    value = 4;
                    GameState.gameVars[3] = 4;
                }
                int oldLetterbox = GameState.letterboxHeight;
                GameState.letterboxHeight = 4 - value << 3 << 1;
                GameState.letterboxHalf = GameState.letterboxHeight >> 1;
                GameState.levelWidth = GameState.screenWidth + 8 - 1 & ~7;
                GameState.bufferTilesX = GameState.levelWidth >> 3;
                GameState.levelHeight = GameState.screenHeight - GameState.letterboxHeight + 8 - 1 & ~7;
                GameState.bufferTilesY = GameState.levelHeight >> 3;
                GameState.setVar(233, GameState.levelWidth << 1, false);
                GameState.setVar(232, GameState.levelHeight << 1, false);
                updateViewport();
                if (GameState.mapBuffer != null) {
                    GameState.mapBuffer = null;
                    GameState.releaseMapCache();
                    GameState.targetCameraY += GameState.letterboxHeight - oldLetterbox >> 1;
                    GameState.cameraY = GameState.targetCameraY;
                    GameState.bufferOriginY = GameState.cameraY & ~7;
                    if (GameState.targetCameraY < 0) {
                        GameState.mapOffsetY = GameState.targetCameraY;
                        GameState.bufferOriginY = 0;
                        GameState.cameraY = 0;
                        GameState.targetCameraY = 0;
                        return;
                    }
                }
                break;
            }
            case 215:
                GameState.followCamera = value == 0;
                break;
            case 222:
                GameState.battleAction = value;
                return;
            case 223:
                GameState.battleTarget = value;
                return;
            case 224:
                GameState.battleAttacker = value;
                return;
            case 225:
                GameState.battlePhase = value;
                return;
            case 227:
                if (value >= 0) {
                    short v = -1;
                    if (GameState.playerData != null) {
                        v = GameState.playerData[35];
                        GameState.playerData[35] = -1;
                    }

                    short[][] sprites = GameState.sprites;
                    GameState.playerObject = value;
                    GameState.playerData = sprites[value];
                    if (v >= 0) {
                        GameState.playerData[35] = v;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final int runSceneEvent(int varID, int itemDef, int itemSlot, boolean destroy, int value) {
        GameState.setVar(235, varID, false);
        GameState.setVar(226, value, false);
        GameState.setVar(234, 65535, false);
        short[] inv;
        if ((inv = GameState.getObjectData(varID)) != null || varID < 0) {
            if (itemSlot >= 0 && inv.length > itemSlot) {
                itemDef = inv[itemSlot];
                if (destroy) {
                    inv[itemSlot] = -1;
                }
            }
            GameState.runScriptEntry(itemDef);
        }
        GameState.setVar(235, -1, false);
        GameState.setVar(226, -1, false);
        return GameState.getVar(234);
    }

    public static final void loadLevel(int level, int entryObject, int x, int y, boolean runInitScript) {
        GameState.loading = true;
        GameState.overlayActive = true;
        if (GameState.battlePhase == 10) {
            GameState.runLoopFrames(4, GameState.STATE_OUTRO);
        }
        GameState.pendingMenu = null;
        GameState.overrideIndex = -5;
        GameState.repaintAndWait();

        if (level >= 0 && (level < GameState.levelCount || GameState.levelCount <= 0)) {
            GameState.levelData = null;
            GameState.collectGarbage();
            GameState.collectGarbage();
            openResourceIndex("/LEVEL.bin");

            int offset = 0;
            for (int i = 0; i < GameState.currentWorld; i++) {
                offset += (readResource("/LEVEL.bin", offset)[0] & 255) + 2;
            }
            GameState.levelCount = readResource("/LEVEL.bin", offset)[0] & 255;

            int oldLevel = GameState.currentLevel;
            GameState.currentLevel = level;
            GameState.levelData = readResource("/LEVEL.bin", offset + level + 1);
            GameState.levelDataLength = GameState.levelData.length;
            byte[] scriptBytes = readResource("/LEVEL.bin", offset + GameState.levelCount + 1);

            closeResourceIndex();
            if (runInitScript) {
                GameState.pushScript(scriptBytes, false);
                GameState.runScriptEntry(0);
                GameState.popScript();
            }
            short prevNum = GameState.gameVars[235];

            if (GameState.currentLevel >= 0) {
                GameState.gameVars[235] = -1;
                GameState.pushScript(scriptBytes, false);
                GameState.runScriptEntry((GameState.currentLevel << 1) + 2);
                GameState.popScript();

                // Drop objects that belonged to the previous level
                for (int s = GameState.sprites.length - 1; s >= 5; s--) {
                    if (GameState.sprites[s] != null && GameState.sprites[s].length > 0 && (GameState.spriteFlags[s] & 4) == 0
                            && GameState.sprites[s][3] == oldLevel) {
                        GameState.sprites[s][20] = 1000;
                    }
                    GameState.removeSprite(s);
                }

                GameState.collectGarbage();
            }

            GameState.mapWidth = (short) ((GameState.levelData[0] & 255) + ((GameState.levelData[1] & 255) << 8));
            GameState.mapHeight = (short) ((GameState.levelData[2] & 255) + ((GameState.levelData[3] & 255) << 8));
            GameState.mapWidth <<= 2;
            GameState.mapHeight <<= 2;

            short startX = (short) ((GameState.levelData[4] & 255) + ((GameState.levelData[5] & 255) << 8));
            short startY = (short) ((GameState.levelData[6] & 255) + ((GameState.levelData[7] & 255) << 8));
            GameState.tileMapOffset = 10 + (GameState.levelData[9] << 2) + 2;
            GameState.tilesetMask = (short) ((GameState.levelData[GameState.tileMapOffset - 2] & 255) + ((GameState.levelData[GameState.tileMapOffset - 1] & 255) << 8));
            GameState.mapPixelWidth = (short) (GameState.mapWidth << 3 << 1);
            GameState.mapPixelHeight = (short) (GameState.mapHeight << 3 << 1);
            updateViewport();
            GameState.mapDirty = true;

            if (entryObject < 0) {
                if (GameState.playerData == null) {
                    GameState.playerData = GameState.sprites[GameState.playerObject];
                }
                if (x >= 0 && y >= 0) {
                    GameState.playerData[4] = (short) x;
                    GameState.playerData[5] = (short) y;
                } else {
                    GameState.playerData[4] = startX;
                    GameState.playerData[5] = startY;
                }
            } else {
                int oldFocus = GameState.currentIndex;
                GameState.currentIndex = entryObject;
                GameState.placeAtCurrentObject(GameState.playerObject, true);
                GameState.currentIndex = oldFocus;
            }

            GameState.playerData[3] = (short) GameState.currentLevel;
            GameState.gameVars[229] = (short) GameState.currentLevel;
            GameState.gameVars[228] = (short) GameState.currentWorld;
            GameState.updateCamera(true);

            GameState.cameraX = GameState.targetCameraX;
            GameState.cameraY = GameState.targetCameraY;
            GameState.bufferOriginX = GameState.cameraX;
            GameState.bufferOriginY = GameState.cameraY;

            for (int s = 0; s < GameState.dirtyRects.length; s++) {
                GameState.dirtyRects[s] = -1L;
            }
            for (int s = 0; s < GameState.dirtyList.length; s++) {
                GameState.dirtyList[s] = -1;
            }

            GameState.dirtyCount = 0;
            GameState.cachedTileKey = -32768;
            GameState.cachedTile = -1;
            GameState.gameVars[235] = prevNum;
            GameState.pushScript(scriptBytes, false);
            GameState.runScriptEntry((GameState.currentLevel << 1) + 1);
            GameState.popScript();

            GameState.collectGarbage();
            refreshMapBuffer();
            GameState.rebuildActiveList(true);
            refreshMapBuffer();

            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - GameState.frameStartTime);
            GameState.totalPlayTime += elapsedTime;
            GameState.playTime += elapsedTime;
            GameState.frameStartTime = currentTime;
            GameState.overrideIndex = -1;
            if (GameState.battlePhase == 10) {
                GameState.pendingState = GameState.STATE_GAME;
                GameState.applyRequestedState();

                if (!runInitScript) {
                    GameState.runLoopFrames(5, GameState.STATE_OUTRO);
                }
            }

            if (GameState.playerData == null) {
                GameState.playerData = GameState.sprites[GameState.playerObject];
            }

            if (GameState.playerData != null) {
                GameState.gameVars[213] = GameState.playerData[4];
                GameState.gameVars[212] = GameState.playerData[5];
            }

            GameState.loading = false;
            return;
        }

        GameState.loading = false;
    }

    public static final int checkCollision(int x, int y) {
        int tileFlags;

        if (((tileFlags = GameState.collisionAt(x, y)) & 128) != 0) {
            return tileFlags;
        }

        short[] box = GameState.currentSprite;
        int boxWidth = box[17] + 2;
        int boxHeight = box[18] + 2;
        int left = (x >> 1) - (boxWidth >> 1);
        int top = (y >> 1) - (boxHeight >> 1);

        if (left - GameState.cameraX >= 0 && left + (boxWidth >> 1) - GameState.cameraX <= GameState.viewWidth && top - GameState.cameraY >= 0 && top + (boxHeight >> 1) - GameState.cameraY <= GameState.viewHeight) {
            for (int s = 0; s < GameState.activeSprites.length; s++) {
                short spriteIdx = GameState.activeSprites[s];
                short[] spriteData = GameState.sprites[spriteIdx];

                if (spriteIdx != GameState.currentIndex && spriteData != null && (spriteData[19] == 0 || spriteData[1] == 16 && box[1] == 16)
                        && left + boxWidth >= spriteData[4] - (spriteData[17] >> 1) && left <= spriteData[4] - (spriteData[17] >> 1) + spriteData[17]
                        && top + boxHeight >= spriteData[5] - (spriteData[18] >> 1) && top <= spriteData[5] - (spriteData[18] >> 1) + spriteData[18]) {
                    return 133;
                }
            }

            return 0;
        }

        return 130;
    }

    public static final boolean tryMoveTo(int x, int y) {
        int spriteIdx = GameState.currentIndex;
        short[] sprite = GameState.sprites[spriteIdx];
        boolean isPlayerMovement = spriteIdx == GameState.playerObject;

        if (x == sprite[4] && y == sprite[5]) {
            return true;
        }

        if (isPlayerMovement) {
            GameState.setObjectState(spriteIdx, GameState.directionTo(spriteIdx, x, y, false));
        }

        boolean enableSlide = (sprite[9] & 1) == 1;
        int tileFlags;

        if (((tileFlags = GameState.collisionAt(x, y)) & 128) == 0) {
            sprite[4] = (short) x;
            sprite[5] = (short) y;
            return true;
        }

        if (isPlayerMovement && (tileFlags & ~128) == 7) {
            return false;
        }

        if (!enableSlide && isPlayerMovement) {
            if ((tileFlags & ~128) == 4) {
                return false;
            }

            // Look for a free spot next to the blocked one and nudge towards it
            switch (sprite[9]) {
                case 0:
                case 4: {
                    short from = (short) (x - 8);
                    short to = (short) (x + 8);
                    for (short k = from; k <= to; k++) {
                        if ((GameState.collisionAt(k, y) & 128) == 0) {
                            if (k < x) {
                                x--;
                            } else {
                                x++;
                            }
                            enableSlide = true;
                            break;
                        }
                    }
                    break;
                }
                case 2:
                case 6: {
                    short from = (short) (y - 8);
                    short to = (short) (y + 8);
                    for (short k = from; k <= to; k++) {
                        if ((GameState.collisionAt(x, k) & 128) == 0) {
                            if (k < y) {
                                y--;
                            } else {
                                y++;
                            }
                            enableSlide = true;
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        if (enableSlide && (GameState.collisionAt(x, sprite[5]) & 128) == 0) {
            if (isPlayerMovement) {
                GameState.setObjectState(spriteIdx, GameState.directionTo(spriteIdx, x, sprite[5], false));
            }
            sprite[4] = (short) x;
            return true;
        }

        if (enableSlide && (GameState.collisionAt(sprite[4], y) & 128) == 0) {
            if (isPlayerMovement) {
                GameState.setObjectState(spriteIdx, GameState.directionTo(spriteIdx, sprite[4], y, false));
            }
            sprite[5] = (short) y;
            return true;
        }

        if (sprite[41] >= 0) {
            runSceneEvent(spriteIdx, -1, 41, false, -1);
        }

        return false;
    }

    public static final int checkTiles(int x, int y, int minFlag, int maxFlag, int type) {
        short[] sprite;
        if ((sprite = GameState.currentSprite) == null) {
            sprite = GameState.sprites[GameState.currentIndex];
        }

        if (sprite == null) {
            return 128;
        }

        int spriteHalfHeight = sprite[18] >> 1;
        int heightSlice = spriteHalfHeight >> 2;

        switch (type) {
            case 0:
            case 4: {
                int tileY;
                if ((tileY = y + ((type == 0 ? heightSlice : spriteHalfHeight) >> 1) >> 3) < 0) {
                    tileY = 0;
                } else if (tileY >= GameState.mapHeight) {
                    tileY = GameState.mapHeight - 1;
                }

                int tileStart;
                if ((tileStart = x - 3 + 1 >> 3) < 0) {
                    tileStart = 0;
                } else if (tileStart >= GameState.mapWidth) {
                    tileStart = GameState.mapWidth - 1;
                }

                int tileEnd;
                if ((tileEnd = x + 3 - 1 >> 3) < 0) {
                    tileEnd = 0;
                } else if (tileEnd >= GameState.mapWidth) {
                    tileEnd = tileStart;
                }

                int tileIdx = tileStart + GameState.mapWidth * tileY;
                int result = 0;
                int tileX = tileStart;

                while (tileX <= tileEnd) {
                    if ((result = getTileFlags(tileIdx, tileX, tileY)) >= minFlag && (result = getTileFlags(tileIdx, tileX, tileY)) <= maxFlag) {
                        return result | 128;
                    }

                    tileX++;
                    tileIdx++;
                }

                if (result != 0) {
                    return result;
                }
                break;
            }
            case 1:
                return Math.max(checkTiles(x, y, minFlag, maxFlag, 2), checkTiles(x, y, minFlag, maxFlag, 0));
            case 2:
            case 6: {
                int tileX;
                if ((tileX = x + ((type == 6 ? -9 : 9) >> 1) >> 3) < 0) {
                    tileX = 0;
                } else if (tileX >= GameState.mapWidth) {
                    tileX = GameState.mapWidth - 1;
                }

                int tileTop;
                if ((tileTop = y + heightSlice >> 3) < 0) {
                    tileTop = 0;
                } else if (tileTop >= GameState.mapHeight) {
                    tileTop = GameState.mapHeight - 1;
                }

                int tileBottom;
                if ((tileBottom = y + (spriteHalfHeight >> 1) - 1 >> 3) < 0) {
                    tileBottom = 0;
                } else if (tileBottom >= GameState.mapHeight) {
                    tileBottom = tileTop;
                }

                int tileIdx = tileX + GameState.mapWidth * tileTop;
                int result = 0;
                int t = tileTop;

                while (t <= tileBottom) {
                    if ((result = getTileFlags(tileIdx, tileX, t)) >= minFlag && (result = getTileFlags(tileIdx, tileX, t)) <= maxFlag) {
                        return result | 128;
                    }

                    t++;
                    tileIdx += GameState.mapWidth;
                }

                if (result != 0) {
                    return result;
                }
                break;
            }
            case 3:
                return Math.max(checkTiles(x, y, minFlag, maxFlag, 2), checkTiles(x, y, minFlag, maxFlag, 4));
            case 5:
                return Math.max(checkTiles(x, y, minFlag, maxFlag, 6), checkTiles(x, y, minFlag, maxFlag, 4));
            case 7:
                return Math.max(checkTiles(x, y, minFlag, maxFlag, 6), checkTiles(x, y, minFlag, maxFlag, 0));
            default:
                break;
        }

        return 0;
    }

    public static final void drawDialogBox(Graphics g, int borderColor, int fillColor, int x, int y, int w, int h) {
        int x2 = x + w - 1;
        int y2 = y + h - 1;

        GameState.setDrawColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);

        g.setColor(borderColor);
        g.drawLine(x + 1, y, x2 - 1, y);
        g.drawLine(x + 1, y2, x2 - 1, y2);
        g.drawLine(x, y + 1, x, y2 - 1);
        g.drawLine(x2, y + 1, x2, y2 - 1);
    }

    private static void loadTiles(int tileset) {
        openResourceIndex("/TILES.bin");
        int spriteID = 0;
        byte[] data = null;

        for (int i = 0; i <= tileset; i++) {
            data = readResource("/TILES.bin", spriteID);
            if (i < tileset) {
                spriteID += data[0] + 1;
            } else if (GameState.tileImages == null || GameState.tileImages.length != data[0]) {
                GameState.tileImages = new Image[data[0]];
            }
        }

        GameState.tileFlags = new byte[data.length - 1];
        System.arraycopy(data, 1, GameState.tileFlags, 0, GameState.tileFlags.length);
        spriteID++;

        GameState.tileChunks = readResource("/TILES.bin", spriteID);
        if ((GameState.loadedTilesetMask & GameState.tilesetMask) != GameState.tilesetMask) {
            GameState.tilesPerImage = -1;

            for (int i = 0; i < GameState.tileImages.length; i++) {
                int mask = 1 << i;
                spriteID++;

                if ((GameState.tilesetMask & mask) == 0) {
                    GameState.tileImages[i] = null;
                    GameState.loadedTilesetMask &= ~mask;
                } else if ((GameState.loadedTilesetMask & mask) == 0) {
                    byte[] imageData = readResource("/TILES.bin", spriteID);
                    GameState.tileImages[i] = Image.createImage(imageData, 0, imageData.length);

                    if (GameState.tilesPerImage == -1) {
                        GameState.tilesPerImage = GameState.tileImages[i].getWidth() >> 3;
                    }

                    GameState.loadedTilesetMask |= mask;
                }
            }
        }

        int maxIndex;
        if (GameState.tileSourceOffsets == null && (maxIndex = GameState.tileImages.length * GameState.tilesPerImage) > 0) {
            GameState.tileSourceOffsets = new short[maxIndex];

            // High byte: image index, low byte: x offset inside the image
            for (int i = 0; i < maxIndex; i++) {
                GameState.tileSourceOffsets[i] = (short) ((i / GameState.tilesPerImage << 8) + (i % GameState.tilesPerImage << 3));
            }
        }

        closeResourceIndex();
    }

    private static int getTileIndex(int tileTableID, int x, int y) {
        if (tileTableID == GameState.cachedTileKey) {
            return GameState.cachedTile;
        }

        if (tileTableID >= 0 && tileTableID < GameState.levelDataLength << 4) {
            if (GameState.tileChunks == null) {
                loadTiles(GameState.currentWorld);
            }

            GameState.cachedTileKey = tileTableID;
            int chunkX = x >> 2;
            int chunkY = y >> 2;
            int subX = x & 3;
            int subY = y & 3;
            int chunkIndex = chunkY * (GameState.mapWidth >> 2) + chunkX;
            int dataIndex = chunkIndex + GameState.tileMapOffset;
            GameState.cachedTile = GameState.tileChunks[((GameState.levelData[dataIndex] & 255) << 4) + (subY << 2) + subX];

            return GameState.cachedTile;
        }

        return -1;
    }

    private static int getTileFlags(int tileTableID, int x, int y) {
        if (GameState.tileFlags == null) {
            return 0;
        }

        int tile = getTileIndex(tileTableID, x, y);

        switch (GameState.tileFlags[tile] & 255) {
            case 0:
                return 2;
            default:
                return 0;
        }
    }

    private static void clearDirtyFlag(int spriteIdx) {
        GameState.dirtyRects[spriteIdx] = -2L;
        GameState.spriteFlags[spriteIdx] &= ~2;
    }

    public static final void markDirty(int spriteIdx, int x, int y, int w, int h) {
        if ((w & 1) == 1) {
            w++;
        }
        if ((h & 1) == 1) {
            h++;
        }

        long[] rects;
        long previous = (rects = GameState.dirtyRects)[spriteIdx];
        int left = x - (w >> 1);
        int top = y - (h >> 1);
        int maxX = GameState.hitX + GameState.bufferImageWidth << 1;
        int maxY = GameState.hitY + GameState.bufferImageHeight << 1;
        int right = left + w <= maxX ? left + w : maxX;
        int bottom = top + h <= maxY ? top + h : maxY;
        int minX = left >= GameState.hitX << 1 ? left : GameState.hitX << 1;
        int minY = top >= GameState.hitY << 1 ? top : GameState.hitY << 1;
        int width = right - minX;
        int height = bottom - minY;
        int alignedWidth = (width >> 1) + 7 & ~7;
        int alignedHeight = (height >> 1) + 7 & ~7;
        int alignedLeft = minX >> 1 & ~7;
        int alignedTop = minY >> 1 & ~7;

        if (minX > alignedLeft && minX + width > alignedLeft + alignedWidth) {
            alignedWidth += 8;
        }
        if (minY > alignedTop && minY + height > alignedTop + alignedHeight) {
            alignedHeight += 8;
        }

        int tileX = alignedLeft >> 3;
        int tileY = alignedTop >> 3;
        int tilesW = alignedWidth >> 3;
        int tilesH = alignedHeight >> 3;

        // Merge with the rectangle already pending for this sprite
        if (previous >= 0L) {
            short oldX = (short) ((previous & ~0xffffffffffffL) >> 48);
            short oldY = (short) ((previous & 0xffff00000000L) >> 32);
            short oldW = (short) ((previous & ~0xffffL) >> 16);
            short oldH = (short) (previous & 0xffffL);

            int maxTileX = tileX + tilesW >= oldX + oldW ? tileX + tilesW : oldX + oldW;
            int maxTileY = tileY + tilesH >= oldY + oldH ? tileY + tilesH : oldY + oldH;

            tileX = tileX <= oldX ? tileX : oldX;
            tileY = tileY <= oldY ? tileY : oldY;

            tilesW = maxTileX - tileX;
            tilesH = maxTileY - tileY;
        }

        long val = tileX & 0xffff;
        val = (val << 16) + (tileY & 0xffff);
        val = (val << 16) + (tilesW & 0xffff);
        val = (val << 16) + (tilesH & 0xffff);
        rects[spriteIdx] = val;

        if ((GameState.spriteFlags[spriteIdx] & 2) == 0) {
            GameState.spriteFlags[spriteIdx] |= 2;

            if (GameState.dirtyList.length <= GameState.dirtyCount) {
                GameState.dirtyList = (int[]) GameState.resizeArray(GameState.dirtyList, GameState.dirtyCount + 10);
            }

            GameState.dirtyList[GameState.dirtyCount++] = spriteIdx;
        }
    }

    private static void drawTileRegion(int tileX, int tileY, int tilesW, int tilesH, int destX, int destY) {
        Graphics g;
        (g = GameState.bufferGraphics).setColor(-16777216);
        short[] tileInfo = GameState.tileSourceOffsets;
        g.fillRect(destX, destY, tilesW * 8, tilesH * 8);

        for (int row = tileY; row < tileY + tilesH; row++) {
            int tileIdx = GameState.mapWidth * row + tileX;
            int drawY = destY + (row - tileY << 3);
            int drawX = destX;
            int clipTop = 0;
            if (0 > drawY) {
                clipTop = drawY;
            }

            int col = tileX;
            while (col < tileX + tilesW) {
                int clipLeft = 0;
                if (0 > drawX) {
                    clipLeft = drawX;
                }

                if (col >= 0 && col < GameState.mapWidth && row >= 0 && row < GameState.mapHeight) {
                    int tile = getTileIndex(tileIdx, col, row);
                    int imageIndex = tileInfo[tile] >>> 8;
                    int sourceX = tileInfo[tile] & 255;
                    if (tile >= 0) {
                        GameState.setClipAndSave(g, clipLeft, clipTop, GameState.bufferImageWidth - clipLeft, GameState.bufferImageHeight - clipTop);
                        GameState.intersectClip(g, drawX, drawY, 8, 8);
                        g.drawImage(GameState.tileImages[imageIndex], drawX - sourceX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                col++;
                drawX += 8;
                tileIdx++;
            }
        }

        // Mark sprites overlapping the redrawn area
        short[][] sprites = GameState.sprites;
        short[] spriteIDs = GameState.activeSprites;
        int areaX = GameState.hitX + destX << 1;
        int areaY = GameState.hitY + destY << 1;
        int areaW = tilesW * 8 << 1;
        int areaH = tilesH * 8 << 1;
        int count = GameState.activeCount;

        for (int k = 0; k < count; k++) {
            short[] data;
            if ((data = sprites[spriteIDs[k]]) != null && data.length > 0 && data[7] != -1) {
                short spriteXPos = data[4];
                short spriteYPos = data[5];
                short spriteW = data[17];
                short spriteH = data[18];
                if (areaX + areaW >= spriteXPos - (spriteW >> 1) && areaX <= spriteXPos - (spriteW >> 1) + spriteW && areaY + areaH >= spriteYPos - (spriteH >> 1)
                        && areaY <= spriteYPos - (spriteH >> 1) + spriteH) {
                    markDirty(spriteIDs[k], spriteXPos, spriteYPos, spriteW, spriteH);
                }
            }
        }

        GameState.setClipRect(g, 0, 0, GameState.bufferImageWidth, GameState.bufferImageHeight);
    }

    private static void updateViewport() {
        GameState.viewWidth = GameState.levelWidth;
        GameState.viewHeight = GameState.levelHeight;
        if (GameState.viewWidth > GameState.mapPixelWidth >> 1) {
            GameState.viewWidth = GameState.mapPixelWidth >> 1;
        }
        if (GameState.viewHeight > GameState.mapPixelHeight >> 1) {
            GameState.viewHeight = GameState.mapPixelHeight >> 1;
        }
        GameState.focusWidth = GameState.viewWidth >> 1;
        GameState.focusHeight = GameState.viewHeight >> 1;
    }

    public static final void refreshMapBuffer() {
        Graphics graphics = GameState.bufferGraphics;
        boolean tilesMissing = !(GameState.tileImages != null && GameState.tileChunks != null && (GameState.loadedTilesetMask & GameState.tilesetMask) == GameState.tilesetMask);
        boolean newBuffer;

        if ((newBuffer = GameState.mapBuffer == null) || GameState.mapDirty || tilesMissing) {
            if (tilesMissing) {
                loadTiles(GameState.currentWorld);
            }
            GameState.needsRedraw = true;
            if (newBuffer) {
                GameState.mapBuffer = null;
                GameState.bufferGraphics = null;
                GameState.collectGarbage();
                GameState.collectGarbage();
                GameState.mapBuffer = Image.createImage(GameState.levelWidth, GameState.levelHeight);
                graphics = GameState.bufferGraphics = GameState.mapBuffer.getGraphics();
                GameState.bufferImageWidth = GameState.mapBuffer.getWidth();
                GameState.bufferImageHeight = GameState.mapBuffer.getHeight();
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, GameState.bufferImageWidth, GameState.bufferImageHeight);
            graphics.fillRect(0, 0, GameState.bufferImageWidth, GameState.bufferImageHeight);
            GameState.mapDirty = false;
            GameState.bufferOriginX = GameState.cameraX & ~7;
            GameState.bufferOriginY = GameState.cameraY & ~7;

            // Center maps that are smaller than the buffer
            GameState.mapOffsetX = Math.max(0, GameState.bufferImageWidth - (GameState.mapPixelWidth >> 1) >> 1);
            GameState.mapOffsetY = Math.max(0, GameState.bufferImageHeight - (GameState.mapPixelHeight >> 1) >> 1);
            if (GameState.mapOffsetX <= 8) {
                GameState.mapOffsetX = 0;
            }
            if (GameState.mapOffsetY <= 8) {
                GameState.mapOffsetY = 0;
            }
            if (GameState.mapOffsetX == 0 && GameState.bufferImageWidth - GameState.screenWidth > 16) {
                GameState.mapOffsetX = -(GameState.bufferImageWidth - GameState.screenWidth - 16) >> 1;
            }
            if (GameState.mapOffsetY == 0 && GameState.bufferImageHeight - GameState.screenHeight > 16) {
                GameState.mapOffsetY = -(GameState.bufferImageHeight - GameState.screenHeight - 16) >> 1;
            }
            if (GameState.currentLevel == 0 && GameState.levelHeight >= 128) {
                GameState.mapOffsetY -= 32;
            }
            GameState.rebuildActiveList(false);
            drawTileRegion(GameState.mapWidth > GameState.bufferTilesX ? GameState.cameraX >> 3 : 0, GameState.mapHeight > GameState.bufferTilesY ? GameState.cameraY >> 3 : 0, GameState.bufferTilesX, GameState.bufferTilesY, 0, 0);
        }

        GameState.hitX = GameState.cameraX;
        GameState.hitY = GameState.cameraY;

        // Redraw the tiles under dirty rectangles
        int[] dirtyArray = GameState.dirtyList;
        short[] visibleSprites = GameState.activeSprites;
        int spriteCount = GameState.activeCount;
        long[] dirtyRects = GameState.dirtyRects;

        for (int i = 0; i < GameState.dirtyCount; i++) {
            int n;
            if ((n = dirtyArray[i]) >= 0) {
                long l = dirtyRects[n];
                dirtyRects[n] = -1L;
                short rectX = (short) ((l & ~0xffffffffffffL) >> 48);
                short rectY = (short) ((l & 0xffff00000000L) >> 32);
                drawTileRegion(rectX, rectY, (short) ((l & ~0xffffL) >> 16), (short) (l & 0xffffL), (rectX << 3) - GameState.cameraX,
                        (rectY << 3) - GameState.cameraY);
                dirtyArray[i] = -1;
            }
        }

        // Redraw the sprites that were marked dirty
        GameState.dirtyCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            short n3 = visibleSprites[i];
            long l;
            if ((l = dirtyRects[n3]) != -2L || (GameState.spriteFlags[n3] & 2) != 0 && (GameState.spriteFlags[n3] & 1) != 0) {
                drawSprite(GameState.bufferGraphics, n3, GameState.cameraX, GameState.cameraY);
                clearDirtyFlag(n3);
            }
        }
    }

    public static final void paintBuffer(boolean bl) {
        Graphics graphics = GameState.drawGraphics;
        int n = -graphics.getTranslateX();
        int n2 = -graphics.getTranslateY();
        if (GameState.mapBuffer != null) {
            if (GameState.needsRedraw) {
                if (bl) {
                    GameState.needsRedraw = false;
                    graphics.setClip(-100, -100, 1000, 1000);
                }
                graphics.setColor(-16777216);
                graphics.fillRect(n, n2, GameState.screenWidth, GameState.screenHeight);
                drawFrameBorder(graphics);
            }
            if (bl) {
                graphics.setClip(n, n2 + GameState.letterboxHalf, GameState.screenWidth, GameState.screenHeight - GameState.letterboxHeight);
            }
            graphics.drawImage(GameState.mapBuffer, GameState.bufferOriginX - GameState.cameraX, GameState.bufferOriginY - GameState.cameraY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(n, n2, GameState.screenWidth, GameState.screenHeight);
    }

    private static void drawFrameBorder(Graphics graphics) {
        int[] savedClip = GameState.saveClipState(graphics);
        int n = graphics.getTranslateX();
        int n2 = graphics.getTranslateY();
        graphics.setClip(-n, -n2, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(-16777216);
        graphics.fillRect(-n, -n2, GameState.screenWidth, GameState.letterboxHalf);
        graphics.fillRect(-n, -n2 + GameState.screenHeight - GameState.letterboxHalf, GameState.screenWidth, GameState.letterboxHalf);
        GameState.restoreClipState(graphics, savedClip);
    }

    private static Image decodeImage(byte[] palette, int paletteOffset, int paletteLength, int width, int height, byte[] pixels, int pixelOffset, int bitsPerPixel, boolean flip, boolean unused) {
        try {
            byte[] pngData = buildPngData(palette, paletteOffset, paletteLength, width, height);
            int dataStart = writePos;
            if (bitsPerPixel < 0) {
                bitsPerPixel = 1;
                int colors = paletteLength / 3;
                for (; 1 << bitsPerPixel < colors; bitsPerPixel++) {
                }
            }
            bitBytePos = pixelOffset;
            bitPos = 7;
            for (int row = 0; row < height; row++) {
                // A stored block ends with a row: step over the next block's header
                if ((writePos - dataStart) % (maxBlockSize + 5) == maxBlockSize) {
                    writePos += 5;
                }
                // filter type "none" for every row
                pngData[writePos++] = 0;
                int start;
                int end;
                int step;
                if (flip) {
                    start = width - 1;
                    end = -1;
                    step = -1;
                } else {
                    start = 0;
                    end = width;
                    step = 1;
                }
                if (bitPos != 7) {
                    bitPos = 7;
                    bitBytePos++;
                }
                for (int col = start; col != end; col += step) {
                    byte value = readBits(pixels, bitsPerPixel);
                    pngData[writePos + col] = value;
                }
                writePos += width;
            }
            finishPngChunk(pngData, dataStart);
            return Image.createImage(pngData, 0, pngData.length);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static byte[] buildPngData(byte[] palette, int paletteOffset, int paletteLength, int width, int height) {
        int rowBytes = width + 1;
        int dataSize = rowBytes * height;
        int blockHeaders = 0;
        maxBlockSize = 65535;
        if (dataSize > 65535) {
            maxBlockSize = 65535 / rowBytes * rowBytes;
            for (int rest = dataSize - maxBlockSize; rest > 0; rest -= maxBlockSize) {
                blockHeaders += 5;
            }
        }
        int size = 37 + paletteLength + 8 + 4 + 11 + dataSize + blockHeaders + 8 + 4 + 8;
        int transparent;
        if ((transparent = findTransparent(palette, paletteOffset, paletteLength)) >= 0) {
            size += 13;
        }
        byte[] pngData = new byte[size];
        writePos = 0;
        // PNG signature
        writePos = writeInt(pngData, writePos, -1991225785);
        writePos = writeInt(pngData, writePos, 218765834);
        // IHDR: 8 bit palette image
        chunkStart = writePos = writeInt(pngData, writePos, 13);
        writePos = writeInt(pngData, writePos, 1229472850);
        writePos = writeInt(pngData, writePos, width);
        writePos = writeInt(pngData, writePos, height);
        writePos = writeInt(pngData, writePos, 134414336);
        pngData[writePos++] = 0;
        int crc = crc32(pngData, chunkStart, writePos - chunkStart);
        writePos = writeInt(pngData, writePos, crc);
        // PLTE
        chunkStart = writePos = writeInt(pngData, writePos, paletteLength);
        writePos = writeInt(pngData, writePos, 1347179589);
        System.arraycopy(palette, paletteOffset, pngData, writePos, paletteLength);
        writePos += paletteLength;
        crc = crc32(pngData, chunkStart, writePos - chunkStart);
        writePos = writeInt(pngData, writePos, crc);
        // tRNS for the magenta palette entry
        if (transparent >= 0) {
            chunkStart = writePos = writeInt(pngData, writePos, 1);
            writePos = writeInt(pngData, writePos, 1951551059);
            pngData[writePos++] = (byte) transparent;
            crc = crc32(pngData, chunkStart, writePos - chunkStart);
            writePos = writeInt(pngData, writePos, crc);
        }
        // IDAT with uncompressed deflate blocks
        writePos = writeInt(pngData, writePos, dataSize + 11 + blockHeaders);
        chunkStart = writePos;
        writePos = writeInt(pngData, writePos, 1229209940);
        pngData[writePos++] = 120;
        pngData[writePos++] = 1;
        int remaining = dataSize;
        int blockPos = writePos;
        while (remaining > 0) {
            int blockLength = Math.min(remaining, maxBlockSize);
            pngData[blockPos++] = (byte) (remaining <= maxBlockSize ? 1 : 0);
            pngData[blockPos++] = (byte) (blockLength & 0xFF);
            pngData[blockPos++] = (byte) (blockLength >>> 8 & 0xFF);
            pngData[blockPos++] = (byte) ~(blockLength & 0xFF);
            pngData[blockPos++] = (byte) ~(blockLength >>> 8 & 0xFF);
            remaining -= blockLength;
            blockPos += blockLength;
        }
        writePos += 5;
        return pngData;
    }

    private static void finishPngChunk(byte[] dataArr, int dataStart) {
        int adler = adler32(dataArr, dataStart, writePos - dataStart);
        writePos = writeInt(dataArr, writePos, adler);
        int crc = crc32(dataArr, chunkStart, writePos - chunkStart);
        writePos = writeInt(dataArr, writePos, crc);
        // IEND
        writePos = writeInt(dataArr, writePos, 0);
        chunkStart = writePos;
        writePos = writeInt(dataArr, writePos, 1229278788);
        crc = crc32(dataArr, chunkStart, writePos - chunkStart);
        writePos = writeInt(dataArr, writePos, crc);
    }

    private static byte readBits(byte[] dataArr, int count) {
        int value = 0;
        for (int bit = count - 1; bit >= 0; bit--) {
            value += (dataArr[bitBytePos] >> bitPos & 1) << bit;
            bitPos--;
            if (bitPos == -1) {
                bitPos = 7;
                bitBytePos++;
            }
        }
        return (byte) value;
    }

    private static int writeInt(byte[] dataArr, int pos, int value) {
        dataArr[pos++] = (byte) (value >>> 24 & 0xFF);
        dataArr[pos++] = (byte) (value >>> 16 & 0xFF);
        dataArr[pos++] = (byte) (value >>> 8 & 0xFF);
        dataArr[pos++] = (byte) (value & 0xFF);
        return pos;
    }

    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    private static int updateCrc(int crc, byte[] dataArr, int offset, int length) {
        int value = crc;
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = offset; i < offset + length; i++) {
            value = crcTable[(value ^ dataArr[i]) & 0xFF] ^ value >>> 8;
        }
        return value;
    }

    private static int crc32(byte[] dataArr, int offset, int length) {
        return ~updateCrc(-1, dataArr, offset, length);
    }

    private static int adler32(byte[] dataArr, int offset, int length) {
        int sum1 = 1;
        int sum2 = 0;
        for (int i = offset; i < offset + length; i++) {
            // The stored block headers between the rows are not image data
            if ((i - offset) % (maxBlockSize + 5) == maxBlockSize) {
                i += 5;
            }
            sum1 = (sum1 + (dataArr[i] & 0xFF)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }
        return sum2 << 16 | sum1;
    }

    private static int findTransparent(byte[] dataArr, int offset, int length) {
        // The palette entry 255,0,255 is the transparent color
        for (int i = offset; i < offset + length; i += 3) {
            if ((dataArr[i] & 255) == 255 && dataArr[i + 1] == 0 && (dataArr[i + 2] & 255) == 255) {
                return i / 3;
            }
        }
        return -1;
    }

    public static final void loadTextTable(String resName) {
        try {
            InputStream stream = new ByteArrayInputStream(readResource(resName, -1));

            int count = stream.read() & 0xFF | (stream.read() & 0xFF) << 8;
            GameState.textStrings = new byte[count][];
            int maxLength = stream.read() & 0xFF | (stream.read() & 0xFF) << 8;

            int arrSize = stream.read() * 3;
            GameState.charRanges = new int[arrSize];

            for (int idx = 0; idx < arrSize; idx += 3) {
                GameState.charRanges[idx] = stream.read() & 0xFF;
                GameState.charRanges[idx + 1] = stream.read() & 0xFF;
                int low = stream.read() & 0xFF;
                GameState.charRanges[idx + 2] = low | (stream.read() & 0xFF) << 8;
            }

            stream.read();
            stream.read();

            int skipBytes = (stream.read() & 0xFF | (stream.read() & 0xFF) << 8) << 1;
            for (int p = 0; p < skipBytes; p++) {
                stream.read();
            }

            byte[] strBuf = new byte[maxLength];

            for (int k = 0; k < GameState.textStrings.length; k++) {
                int length = 0;
                int value;

                // Strings are terminated by 0xFF
                while ((value = stream.read() & 0xFF) != 255) {
                    strBuf[length] = (byte) value;
                    length++;
                }

                GameState.textStrings[k] = new byte[length];
                System.arraycopy(strBuf, 0, GameState.textStrings[k], 0, length);
            }

            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final char[] decodeText(int textIdx) {
        if (GameState.textStrings == null) {
            loadTextTable("/text.bin");
        }

        char[] result = new char[GameState.textStrings[textIdx].length];

        for (int i = 0; i < result.length; i++) {
            int charIdx = 0;
            int charCode = GameState.textStrings[textIdx][i] & 255;

            while (charIdx < GameState.charRanges.length && (charCode < GameState.charRanges[charIdx] || charCode >= GameState.charRanges[charIdx] + GameState.charRanges[charIdx + 1])) {
                charIdx += 3;
            }

            result[i] = (char) (charCode - GameState.charRanges[charIdx] + GameState.charRanges[charIdx + 2]);
        }

        return result;
    }

    public static final byte[] readResource(String resName, int resIdx) {
        if (resIdx >= 0) {
            return readResourceEntry(resName, resIdx);
        }

        return readResourceFully(resName);
    }

    private static byte[] readResourceFully(String resName) {
        byte[][] chunks = new byte[40][];

        int fileSize = 0;
        int currentChunk = -1;

        try {
            InputStream in = GameState.midlet.getClass().getResourceAsStream(resName);

            int b;
            while ((b = in.read()) != -1) {
                if (fileSize >> 10 > currentChunk) {
                    ++currentChunk;
                    chunks[currentChunk] = new byte[1024];
                }

                chunks[currentChunk][fileSize & 1023] = (byte) b;
                fileSize++;
            }

            in.close();
        } catch (Exception e) {
        }

        byte[] result = new byte[fileSize];

        for (int k = 0; k <= currentChunk; k++) {
            System.arraycopy(chunks[k], 0, result, k << 10, k == currentChunk ? fileSize & 1023 : 1024);
            chunks[k] = null;
        }

        GameState.collectGarbage();

        return result;
    }

    public static final Image loadImage(String resName, int resIdx, boolean horizFlip) {
        byte[] imgData;
        Image img;

        // PNG and JPEG data is handed to the platform, anything else is the packed palette format
        if ((imgData = readResource(resName, resIdx)) != null && imgData.length > 0 && (imgData[0] & 255) != 137 && ((imgData[0] & 255) != 255
                || (imgData[1] & 255) != 216 || (imgData[2] & 255) != 255)) {
            int paletteLength = (imgData[0] & 255) * 3;
            img = decodeImage(imgData, 1, paletteLength, ((imgData[paletteLength + 1] & 255) << 8) + (imgData[paletteLength + 2] & 255),
                    ((imgData[paletteLength + 3] & 255) << 8) + (imgData[paletteLength + 4] & 255), imgData, paletteLength + 5, -1, horizFlip, false);
        } else {
            img = imgData != null && imgData.length != 0 ? Image.createImage(imgData, 0, imgData.length) : null;
        }

        return img;
    }

    public static final int getResourceCount(String resName) {
        boolean opened = false;

        if (resourceStream == null || resourceReadPos == -1 || !resName.equals(resourceName)) {
            openResourceIndex(resName);
            opened = true;
        }

        int count = resourceOffsets.length - 1;

        if (opened) {
            closeResourceIndex();
        }

        return count;
    }

    public static final void openResourceIndex(String resName) {
        if (resName.equals(resourceName)) {
            return;
        }

        try {
            if (resourceStream != null) {
                resourceStream.close();
            }

            resourceName = resName;
            resourceStream = new DataInputStream(GameState.midlet.getClass().getResourceAsStream(resName));

            // The first offset also gives the size of the offset table
            resourceReadPos = resourceStream.read()
                    + (resourceStream.read() << 8)
                    + (resourceStream.read() << 16)
                    + (resourceStream.read() << 24);

            resourceOffsets = new int[resourceReadPos >> 2];
            resourceOffsets[0] = resourceReadPos;

            for (int offIdx = 1; offIdx < resourceOffsets.length; ++offIdx) {
                resourceOffsets[offIdx] = resourceStream.read()
                        + (resourceStream.read() << 8)
                        + (resourceStream.read() << 16)
                        + (resourceStream.read() << 24);
            }
        } catch (Exception e) {
        }
    }

    public static final void closeResourceIndex() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }

            resourceStream = null;
            resourceOffsets = null;
            resourceName = null;
            resourceReadPos = -1;
        } catch (Exception e) {
        }
    }

    private static byte[] readResourceEntry(String resName, int resIdx) {
        byte[] buffer = null;

        try {
            boolean needsReopen = false;
            String prevResName = resourceName;

            if (resourceStream == null || resourceReadPos == -1 || !resName.equals(prevResName)) {
                openResourceIndex(resName);
                needsReopen = true;
            }

            int startPos = resourceOffsets[resIdx];
            int endPos = resourceOffsets[resIdx + 1];

            // The stream only moves forward, so reopen it to read an earlier entry
            if (startPos < resourceReadPos) {
                resourceName = null;
                openResourceIndex(resName);
            }

            resourceStream.skip(startPos - resourceReadPos);
            buffer = new byte[endPos - startPos];
            resourceStream.readFully(buffer);
            resourceReadPos = endPos;

            if (needsReopen) {
                closeResourceIndex();

                if (prevResName != null) {
                    openResourceIndex(prevResName);
                }
            }
        } catch (Exception e) {
        }

        System.gc();
        return buffer;
    }

    public static final void loadAnimationTable(byte[] dataArr) {
        int idx = 0;
        int heads = dataArr[idx++] & 255;
        byte[][][][] frames = new byte[heads][][][];
        GameState.spriteMirrored = new boolean[heads];
        GameState.flippedImages = new Image[heads];

        for (int headIdx = 0; headIdx < heads; ++headIdx) {
            int numBodies = dataArr[idx++] & 255;
            frames[headIdx] = new byte[numBodies][][];

            for (int bodyIdx = 0; bodyIdx < numBodies; ++bodyIdx) {
                int numFrames = dataArr[idx++] & 255;
                frames[headIdx][bodyIdx] = new byte[numFrames][];

                for (int frameIdx = 0; frameIdx < numFrames; frameIdx++) {
                    int frameLen = dataArr[idx++] & 255;
                    frames[headIdx][bodyIdx][frameIdx] = new byte[frameLen];
                    System.arraycopy(dataArr, idx, frames[headIdx][bodyIdx][frameIdx], 0, frameLen);

                    // A negative frame number means a mirrored frame
                    for (int k = 0; k < frameLen; k += 2) {
                        if (frames[headIdx][bodyIdx][frameIdx][k] < 0) {
                            GameState.spriteMirrored[headIdx] = true;
                            break;
                        }
                    }

                    idx += frameLen;
                }
            }
        }

        GameState.animFrames = frames;
        GameState.frameRects = new byte[heads][];
        GameState.animImages = new Image[heads];
        GameState.animImageTimes = new long[heads];
    }

    private static void drawSprite(Graphics g, int objectIdx, int offsetX, int offsetY) {
        short[] data;
        short animIdx;
        if ((animIdx = (data = GameState.getObjectData(objectIdx))[7]) >= 0 && animIdx < GameState.animImages.length) {
            int frameIdx;
            boolean flipX;
            if (flipX = (frameIdx = data[11]) < 0) {
                frameIdx = -frameIdx - 1;
            }

            if (frameIdx < 0) {
                frameIdx = 0;
            }

            Image img;
            if ((img = GameState.animImages[animIdx]) == null) {
                GameState.loadSprite(animIdx);
                img = GameState.animImages[animIdx];
            } else {
                GameState.animImageTimes[animIdx] = GameState.frameStartTime;
            }

            byte[] frameData = GameState.frameRects[animIdx];
            int offset = frameIdx << 3;

            int x = (frameData[offset] & 255) + ((frameData[offset + 2] & 128) << 1);
            int y = (frameData[offset + 1] & 255) + ((frameData[offset + 3] & 128) << 1);
            int w = frameData[offset + 2] & 127;
            int h = frameData[offset + 3] & 127;

            int boxW = frameData[offset + 6] & 255;
            int boxH = frameData[offset + 7] & 255;
            int drawX = (data[4] >> 1) - (boxW >> 1) - offsetX;
            int drawY = (data[5] >> 1) - (boxH >> 1) - offsetY;

            data[17] = (short) (boxW << 1);
            data[18] = (short) (boxH << 1);

            drawX += frameData[offset + 4];
            drawY += frameData[offset + 5];

            GameState.saveClipState(g);
            GameState.intersectClip(g, drawX, drawY, w, h);

            if (flipX) {
                if (GameState.flippedImages[animIdx] != null) {
                    g.drawImage(GameState.flippedImages[animIdx], drawX - (img.getWidth() - w - x), drawY - y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else {
                g.drawImage(img, drawX - x, drawY - y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    public static final void updateSprite(int objectIdx, int elapsed) {
        if (objectIdx < 0) {
            return;
        }

        short[] data;
        if ((data = GameState.getObjectData(objectIdx)) != null && data.length != 0) {
            data[12] -= elapsed;

            if (data[12] < 0) {
                int nextFrame = data[10] + 1;
                short anim;

                if ((anim = data[7]) < 0) {
                    return;
                }

                int direction;
                if ((direction = Math.max(data[8], 0)) >= GameState.animFrames[anim].length) {
                    direction = 0;
                }

                int frameSet;
                if ((frameSet = Math.max(data[9], 0)) >= GameState.animFrames[anim][direction].length) {
                    frameSet = 0;
                }

                // At the end of the sequence switch to the queued animation values
                if (nextFrame << 1 >= GameState.animFrames[anim][direction][frameSet].length) {
                    short queued;
                    if ((queued = data[15]) >= 0) {
                        setAnimation(objectIdx, 7, queued, 15, false);
                    }
                    if ((queued = data[13]) >= 0) {
                        setAnimation(objectIdx, 8, queued, 13, false);
                    }
                    if ((queued = data[14]) >= 0) {
                        setAnimation(objectIdx, 9, queued, 14, false);
                    }
                    if (data[16] >= 0) {
                        runSceneEvent(objectIdx, -1, 16, true, -1);
                    }
                    nextFrame = 0;
                }

                data[10] = (short) nextFrame;
                data[11] = GameState.animFrames[anim][direction][frameSet][nextFrame << 1];
                data[12] = (short) ((GameState.animFrames[anim][direction][frameSet][(nextFrame << 1) + 1] & 255) << 3);
            }
            return;
        }
    }

    public static final void setAnimation(int objectIdx, int field, int value, int backupField, boolean keepOld) {
        short[] data;
        if ((data = GameState.getObjectData(objectIdx)) != null && data.length > field) {
            if (backupField >= 0) {
                data[backupField] = keepOld ? data[field] : (short) -1;
            }

            if (data[field] != value) {
                data[field] = (short) value;

                short anim = data[7];
                int direction = Math.max(data[8], 0);
                int frameSet = Math.max(data[9], 0);

                if (anim >= 0) {
                    try {
                        data[10] = 0;
                        data[11] = GameState.animFrames[anim][direction][frameSet][0];
                        data[12] = (short) ((GameState.animFrames[anim][direction][frameSet][1] & 255) << 3);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            return;
        }
    }

    public static final boolean isFrameReady(int objectIdx) {
        short[] data;
        if ((data = GameState.getObjectData(objectIdx))[7] == -1) {
            return false;
        }

        short frameSet = data[9];
        short direction = data[8];
        short anim;
        if ((anim = data[7]) != -1 && GameState.animFrames[anim].length >= direction) {
            byte[][] sets = GameState.animFrames[anim][direction];
            if (frameSet >= sets.length) {
                return false;
            }

            byte[] frames = sets[frameSet];
            int pos = data[10] <= 0 ? 0 : data[10] << 1;
            int frame = frames[pos] < 0 ? -frames[pos] - 1 : frames[pos];

            data[11] = frames[pos];
            data[17] = (short) ((GameState.frameRects[anim][(frame << 3) + 6] & 255) << 1);
            data[18] = (short) ((GameState.frameRects[anim][(frame << 3) + 7] & 255) << 1);

            if (GameState.animImages != null && GameState.animImages[anim] != null) {
                return true;
            }

            return false;
        }

        return false;
    }

    public static final void cacheImage(int index, Image image) {
        // Keep at most eight images, evicting the least recently used
        while (GameState.cachedImageCount >= 8) {
            long oldestTime = Long.MAX_VALUE;
            int oldestIdx = -1;

            for (int idx = GameState.animImageTimes.length - 1; idx >= 0; --idx) {
                if (GameState.animImages[idx] != null && oldestTime > GameState.animImageTimes[idx]) {
                    oldestTime = GameState.animImageTimes[idx];
                    oldestIdx = idx;
                }
            }
            --GameState.cachedImageCount;
            GameState.animImages[oldestIdx] = null;
            GameState.flippedImages[oldestIdx] = null;
        }

        if (GameState.animImages[index] == null) {
            ++GameState.cachedImageCount;
        }

        GameState.animImages[index] = image;
        GameState.animImageTimes[index] = GameState.frameStartTime;
    }

    private static void allocateFonts(int n) {
        GameState.textColors = new int[n];
        GameState.fontColors = new int[n];
        GameState.fonts = new Font[n];
    }

    public static final int measureText(int fnt, char[] arr, int s, int i) {
        Font font = GameState.fonts[fnt];
        return font.charsWidth(arr, s, i);
    }

    private static int charWidth(int fnt, char c) {
        Font font = GameState.fonts[fnt];
        return font.charWidth(c);
    }

    public static final int getFontHeight(int fnt) {
        Font font = GameState.fonts[fnt];
        return font.getHeight();
    }

    public static final void drawText(int fnt, char[] arr, int s, int i, int x, int y) {
        if (arr != null && i != 0) {
            Graphics g = GameState.drawGraphics;
            g.setFont(GameState.fonts[fnt]);

            if (GameState.fontColors[fnt] != Integer.MIN_VALUE) {
                g.setColor(GameState.fontColors[fnt]);
                g.drawChars(arr, s, i, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(GameState.textColors[fnt]);
            g.drawChars(arr, s, i, x + 1, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    public static final void setTextColor(int index, int color) {
        GameState.textColors[index] = color;
    }

    public static final int[] wrapText(char[] chars, char lineBreak, int maxWidth, int maxHeight, int fontId, int lineSpacing, boolean markup) {
        int lineLength = chars.length;
        int lineCount = 0;
        int maxLineWidth = 0;
        int[] breakPoints = new int[50];

        boolean usesSpaceBreaks = lineBreak == '\u0000';
        int maxChars = Math.max(maxWidth / charWidth(fontId, 'i') * (usesSpaceBreaks ? 1 : 4), 1);

        int textOffset = 0;
        int charsLeft = chars.length;

        for (; lineLength >= 0 && lineCount < 50; lineCount++) {
            int lineWidth = 0;
            lineLength = Math.min(maxChars, charsLeft - textOffset);
            int lastFitIdx = -1;
            int searchEnd = -1;
            int markIdx = -1;
            int newlineIdx = -1;
            int lastSpaceIdx = -1;
            boolean truncated = false;

            if (lineLength <= 0) {
                break;
            }

            for (int k = 0; k < lineLength && searchEnd == -1 && newlineIdx == -1; k++) {
                if (lineWidth <= maxWidth) {
                    lastFitIdx = k + 1;
                } else if (usesSpaceBreaks && lastSpaceIdx >= 0) {
                    break;
                }

                char currentChar;
                if ((currentChar = chars[textOffset + k]) == ' ') {
                    lastSpaceIdx = k;
                } else if (markup) {
                    if (newlineIdx == -1 && currentChar == '\\') {
                        newlineIdx = k;
                    } else if (markIdx == -1 && currentChar == '~') {
                        markIdx = k;
                    } else if (markIdx == -1 && currentChar == '_') {
                        markIdx = k;
                    } else if (!usesSpaceBreaks && searchEnd == -1 && currentChar == lineBreak) {
                        searchEnd = k;
                    } else if (searchEnd == -1 && k == lineLength - 1 && textOffset + lineLength == chars.length) {
                        searchEnd = k + 1;
                    } else if (currentChar == '|') {
                        chars[textOffset + k] = ' ';
                        currentChar = ' ';
                    }
                }

                lineWidth += charWidth(fontId, currentChar);
            }

            if (lastSpaceIdx > -1) {
                lineLength = lastSpaceIdx;
            }
            if (newlineIdx > -1) {
                lineLength = newlineIdx;
            }
            if (searchEnd > -1) {
                lineLength = searchEnd;
            }
            if (markIdx > -1) {
                lineLength = markIdx;
            }

            int skip = 1;

            // A word that does not fit is cut and marked as continued
            if (usesSpaceBreaks && lastFitIdx < lineLength) {
                lineLength = lastFitIdx - 3;
                skip = 0;
                truncated = true;
            }

            int width;
            if ((width = measureText(fontId, chars, textOffset, lineLength)) > maxLineWidth) {
                maxLineWidth = width;
            }

            breakPoints[lineCount] = (textOffset << 16) + lineLength + (truncated ? 32768 : 0);
            textOffset += lineLength + skip;
        }

        int[] layoutInfo = new int[lineCount + 15];

        int lineHeight = getFontHeight(fontId) + lineSpacing;
        int visibleLines = maxHeight / lineHeight;

        layoutInfo[0] = lineCount;
        layoutInfo[14] = lineSpacing;
        layoutInfo[1] = visibleLines;
        layoutInfo[3] = -1;
        layoutInfo[4] = 0;
        layoutInfo[5] = maxLineWidth;
        layoutInfo[6] = lineCount * lineHeight;

        if (lineCount > 0) {
            layoutInfo[10] = visibleLines * lineHeight / lineCount;
            layoutInfo[11] = visibleLines * lineHeight % lineCount;
        }

        layoutInfo[9] = -1;
        layoutInfo[8] = 0;
        layoutInfo[12] = fontId;

        System.arraycopy(breakPoints, 0, layoutInfo, 15, lineCount);

        layoutLines(chars, layoutInfo);

        return layoutInfo;
    }

    public static final void layoutLines(char[] chars, int[] layoutInfo) {
        if (layoutInfo[4] >= layoutInfo[0]) {
            layoutInfo[3] = -1;
            layoutInfo[4] = 0;
        }

        int startIdx = layoutInfo[3] = layoutInfo[4];
        int lastIdx = layoutInfo[1];

        if (lastIdx > layoutInfo[0] - startIdx) {
            lastIdx = layoutInfo[0] - startIdx;
        }

        int lineIdx = 0;
        int wordCount = 0;

        layoutInfo[13] = GameState.textDelayBase;
        int maxLineWidth = 0;

        while (lineIdx < lastIdx) {
            int currIdx = 15 + startIdx + lineIdx;
            int lineStart = layoutInfo[currIdx] >>> 16;
            int lineLength = layoutInfo[currIdx] & 0x7fff;
            int wordStart = lineStart;

            int lineWidth;
            if ((lineWidth = measureText(layoutInfo[12], chars, lineStart, lineLength)) > maxLineWidth) {
                maxLineWidth = lineWidth;
            }

            // Count words longer than three characters for the reading delay
            for (int i = lineStart; i < lineStart + lineLength; i++) {
                if (chars[i] == ' ') {
                    if (i - wordStart > 3) {
                        wordCount++;
                    }

                    wordStart = i;
                }
            }

            if (lineStart + lineLength - wordStart > 3) {
                wordCount++;
            }

            lineIdx++;

            if (chars.length <= lineStart + lineLength) {
                continue;
            }

            char nextChar = chars[lineStart + lineLength];

            if (nextChar == '_') {
                wordCount = 0;
            }

            if (nextChar == '~' || nextChar == '_') {
                break;
            }
        }

        layoutInfo[2] = lineIdx;
        layoutInfo[13] += wordCount * GameState.textDelayPerWord;
        layoutInfo[7] = lineIdx * (getFontHeight(layoutInfo[12]) + layoutInfo[14]);
        layoutInfo[5] = maxLineWidth;
        layoutInfo[9]++;
    }

    public static final boolean isTextDone(int[] layoutInfo) {
        if (layoutInfo[4] == layoutInfo[0]) {
            return true;
        }

        return false;
    }

    public static final void drawWrappedText(int x, int y, int bgColor, int align, char[] chars, int[] layoutInfo) {
        Graphics g = GameState.drawGraphics;
        int totalHeight = getFontHeight(layoutInfo[12]) + layoutInfo[14];
        int currIdx = 15 + layoutInfo[3];
        int boxWidth = layoutInfo[5];

        switch (align & 12) {
            case 4:
                x -= layoutInfo[5];
                break;
            case 8:
                x -= layoutInfo[5] >> 1;
                break;
            default:
                break;
        }

        switch (align & 48) {
            case 16:
                y -= layoutInfo[7];
                break;
            case 32:
                y -= layoutInfo[7] >> 1;
                break;
            default:
                break;
        }

        // Keep the box on screen
        if ((align & 64) != 0) {
            int maxX = GameState.screenWidth;

            if (x < 0) {
                x = 0;
            } else if (x + layoutInfo[5] > maxX) {
                x = maxX - layoutInfo[5];
            }

            if (y < 0) {
                y = 0;
            }
        }

        int maxY = layoutInfo[7] + y;

        // 0xFF00FF means no background
        if (bgColor != 16711935) {
            GameState.setDrawColor(bgColor);
            g.fillRect(x, y, boxWidth, maxY - y);
        }

        while (currIdx < layoutInfo.length && y + totalHeight <= maxY) {
            int xAlignOffset = 0;
            int lineStart = layoutInfo[currIdx] >>> 16;
            int lineLength = layoutInfo[currIdx] & 0xffff;
            boolean truncated = false;

            if (lineLength >>> 15 == 1) {
                lineLength &= 0x7fff;
                truncated = true;
            }

            int lineWidth = measureText(layoutInfo[12], chars, lineStart, lineLength);

            switch (align & 3) {
                case 1:
                    xAlignOffset = boxWidth - lineWidth >> 1;
                    break;
                case 2:
                    xAlignOffset = boxWidth - lineWidth;
                    break;
                default:
                    break;
            }

            if (xAlignOffset < 0) {
                xAlignOffset = 0;
            }

            drawText(layoutInfo[12], chars, lineStart, lineLength, x + xAlignOffset, y);

            if (truncated) {
                drawText(layoutInfo[12], GameState.continueMarker, 0, 1, x + xAlignOffset + lineWidth, y);
            }

            y += totalHeight;
            currIdx++;
            layoutInfo[4] = currIdx - 15;

            if (chars.length <= lineStart + lineLength) {
                continue;
            }

            char nextChar = chars[lineStart + lineLength];

            if (nextChar == '~') {
                break;
            }

            if (nextChar == '_') {
                return;
            }
        }
    }
}
