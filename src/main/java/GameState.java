import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every member is static, so the class is one shared store of game state and routines; the
 * painting code draws through the drawGraphics field rather than through a Canvas instance of its
 * own.
 */
public abstract class GameState extends Canvas {

   /**
    * Copied from /functions.bin after its first byte, which gives the number of bytes to copy.
    */
   public static byte[] functionInfo;
   /**
    * Indexed as [property 7][property 8][direction] by setObjectState, which looks at the
    * innermost array to decide whether a diagonal has frames.
    */
   public static byte[][][][] animFrames;
   /**
    * One resource from /ANIMATIONS.bin per animation image, read from entry 1 onward because entry
    * 0 holds the animation table.
    */
   public static byte[][] frameRects;
   /**
    * Slots are filled by loadSprite; rebuildActiveList loads missing ones for active sprites, and
    * releaseMapCache empties them all.
    */
   public static Image[] animImages;
   /**
    * Set to frameStartTime when rebuildActiveList finds an image already loaded, recording its
    * latest use.
    */
   public static long[] animImageTimes;
   /**
    * When set for an image, loadSprite also loads a mirrored copy of it into flippedImages.
    */
   public static boolean[] spriteMirrored;
   public static Image[] flippedImages;
   /**
    * Reset to zero by releaseMapCache together with the image slots.
    */
   public static int cachedImageCount = 0;
   /**
    * Save record being built by loadPersistentData and encodeSprite, or read back by loadGame;
    * saveOffset is the next byte position in it.
    */
   public static byte[] saveBuffer;
   public static int saveOffset;
   /**
    * Persistent object list of the current world: per entry a type byte, a room byte, little
    * endian x and y, a count, then count triples of property index and little endian value, so an
    * entry spans 7 + 3 * count bytes.
    */
   public static byte[] persistentObjects;
   /**
    * Kept best first; updateHighScores shifts entries down to insert one, and savePreferences
    * stores each time with its value.
    */
   public static long[] highScoreTimes = new long[5];
   public static short[] highScoreValues = new short[5];
   /**
    * 32 symbols, one for each value of the 5-bit groups that encodeCode produces.
    */
   public static final char[] codeAlphabet = "ABCDEFGHJKLMNPQRSTUVXZO123456789".toCharArray();
   /**
    * Three values stored with the preferences and cleared by startNewGame for a fresh game.
    */
   public static long[] statValues = new long[3];
   /**
    * Bit widths of the fields packed by encodeCode; they add up to 40, which gives eight 5-bit
    * symbols.
    */
   public static final int[] codeFieldBits = new int[]{7, 8, 5, 2, 5, 5, 3, 5};
   /**
    * Loaded from /ICON.bin; drawFrame draws entry -overrideIndex - 2 in the screen centre and
    * entries 0 and 1 as the blinking marker.
    */
   public static Image[] icons;
   public static int[] iconWidths;
   public static int[] iconHeights;
   /**
    * Raw data per /SFX.bin entry, loaded only while flag 3 is set; playMusic plays these for
    * indexes 0 and up.
    */
   public static byte[][] sounds;
   /**
    * Like pendingAction 10 or 11, this makes updateTick reset variables and rerun script entry 0.
    */
   public static boolean needsRefresh;
   /**
    * Set by startNewGame; while set, drawBackground and drawSplashBackground paint the map buffer
    * instead of a splash image.
    */
   public static boolean overlayActive;
   /**
    * Transition type chosen by runLoopFrames and read by drawTransition: 3 and 4 close the screen
    * with black bars, 0 to 2 and 5 open it.
    */
   public static int phase;
   /**
    * A negative transitionSteps tells drawTransition to set up its counters on its next call.
    */
   public static int transitionStep;
   public static int transitionSteps;
   public static int transitionDelay;
   /**
    * Index 0 holds the bar growth per step and index 1 the current bar size.
    */
   public static int[] transitionBars;
   /**
    * Written while painting by drawTransition and polled by the runLoopFrames loop.
    */
   public static volatile boolean transitionDone;
   public static GameCanvas canvas;
   public static TheMidlet midlet;
   public static Display display;
   /**
    * delay recalibrates sleepFactor only for waits longer than twice this value.
    */
   public static int timerResolution;
   /**
    * Busy-loop iterations per millisecond used by delay, recalibrated from the time each long wait
    * really took.
    */
   public static int sleepFactor;
   public static int frameTimeDebt;
   /**
    * Menu and message loops add the time since this to playTime and totalPlayTime; runScript and
    * playMusic also move it to the current time.
    */
   public static long frameStartTime;
   /**
    * Both totals are stored in the preferences; startNewGame resets playTime for a fresh game but
    * leaves totalPlayTime.
    */
   public static long totalPlayTime;
   public static long playTime;
   /**
    * Incremented by startNewGame for each fresh game and stored with the preferences.
    */
   public static int sessionCount;
   public static volatile Thread gameThread;
   /**
    * Selects what drawFrame paints; the menu, message and transition loops switch it and put the
    * earlier value back when they end.
    */
   public static volatile int state;
   /**
    * pendingState takes effect only in applyRequestedState, which copies the old state here; -1
    * means no change is pending.
    */
   public static int previousState = -1;
   public static int pendingState = -1;
   /**
    * While set, setupMessageBox does not open the pause popup; showPopup sets it around its own
    * box so the popup cannot reopen itself.
    */
   public static boolean loading;
   /**
    * Set when a loop frame comes more than 10 seconds after the last one; the loops and runScript
    * then show the pause popup, which clears it.
    */
   public static boolean timedOut;
   /**
    * While set, drawFrame paints black instead of the scene, drawTransition finishes at once and
    * refreshGameScreen does nothing.
    */
   public static boolean blankScreen;
   public static boolean exitRequested;
   public static Image splashImage;
   public static int splashWidth;
   public static int splashHeight;
   /**
    * Fill colour drawn behind a splash image smaller than the screen.
    */
   public static int splashColor;
   /**
    * Percentage 0 to 100 shown by drawLoadingBar.
    */
   public static int loadProgress;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Values of state; drawFrame handles each of them except STATE_RESET, which only
    * drawSplashBackground tests.
    */
   public final static int STATE_LOADING = 0, STATE_GAME = 2, STATE_MENU = 3, STATE_END = 4, STATE_OUTRO = 5, STATE_MESSAGE = 6, STATE_BATTLE = 7, STATE_RESET = 8;
   /**
    * Text index passed to GameCanvas.decodeText by openHelp.
    */
   public final static int HELP_TEXT = 279;
   public static int baseIndex = 0;
   /**
    * Built when the class loads, after baseIndex is set to 0, so it holds 0x100 and 0.
    */
   public final static int[] fontSpecs = new int[]{0x100 | baseIndex, 0 | baseIndex};
   public static int spriteCount = 0;
   /**
    * Property arrays indexed by slot; a null slot is free and an empty array marks a freed
    * persistent sprite. Properties used here include 3 room, 4 and 5 x and y, 17 and 18 width and
    * height, and 7, 8 and 9 animation, state and direction.
    */
   public static short[][] sprites = new short[10][];
   /**
    * playerData is the property array of slot playerObject; updateSprites copies its x and y into
    * variables 213 and 212.
    */
   public static short[] playerData;
   public static int playerObject;
   /**
    * The slot being processed; collisionAt tests this sprite and findSpritesInArea skips it.
    */
   public static short[] currentSprite;
   public static int currentIndex;
   /**
    * One definition per type, indexed by type minus 256: the first byte is the property count,
    * then triples of property index and little endian value.
    */
   public static byte[][] objectDefs;
   /**
    * Only the first activeCount entries of activeSprites count; sortActiveSprites orders them and
    * trims inactive ones from the end.
    */
   public static int activeCount = 0;
   public static short[] activeSprites = new short[0];
   /**
    * slotIds holds a type value (property 1) per group, 0 for a free group; slotSprites holds the
    * slots of that type. findSpritesInArea picks groups by ANDing the id with a mask.
    */
   public static short[] slotIds = new short[5];
   public static short[][] slotSprites = new short[5][];
   /**
    * Bits: 1 active (listed and in view), 2 set by rebuildActiveList and updateCamera for listed
    * sprites, 4 persistent, 8 a persistent sprite that was freed.
    */
   public static byte[] spriteFlags = new byte[10];
   /**
    * dx, dy pairs for directions 0 to 7, clockwise from up: 0 up, 1 up-right, 2 right, 4 down, 6
    * left.
    */
   public static short[] dirTable = new short[]{
      0, -1, 1, -1, 1, 0, 1, 1,
      0, 1, -1, 1, -1, 0, -1, -1};
   /**
    * Last result of findSpritesInArea from updateSprites or updatePlayerAction.
    */
   public static int[] hits;
   /**
    * Indexed by 4 + column + 3 * row, with rows up/level/down and columns left/same/right. The
    * negative entries at the up-left and down-right corners let directionTo's plus or minus one
    * snapping wrap correctly.
    */
   public static final byte[] turnTable = new byte[]{
      -7, 0, 1,
      6, 0, 2,
      5, 4, -3};
   /**
    * One entry per sprite slot, grown with sprites; createSprite sets -1 for a new sprite.
    */
   public static long[] dirtyRects = new long[10];
   public static int dirtyCount = 0;
   /**
    * rebuildActiveList appends each visible slot, growing the array by 10 when full; dirtyCount
    * counts the used entries.
    */
   public static int[] dirtyList = new int[0];
   public static Image[] tileImages;
   public static byte[] tileFlags;
   public static int tilesPerImage;
   public static short[] tileSourceOffsets;
   public static int cachedTileKey = -1;
   public static int cachedTile = -1;
   public static byte[] tileChunks;
   /**
    * mapPixelWidth and mapPixelHeight, halved, bound the camera in updateCamera.
    */
   public static short mapWidth, mapHeight, mapPixelWidth, mapPixelHeight, tilesetMask, loadedTilesetMask;
   public static Image mapBuffer;
   public static Graphics bufferGraphics;
   public static boolean mapDirty;
   public static boolean needsRedraw;
   public static int levelWidth;
   public static int levelHeight;
   public static int bufferTilesX;
   public static int bufferTilesY;
   public static int viewWidth;
   public static int viewHeight;
   public static int focusWidth;
   public static int focusHeight;
   /**
    * Top left of the view in halved coordinates (sprite x and y shifted right once); updateCamera
    * sets multiples of 8.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Set by updateCamera; scrollCamera moves the camera toward it by at most 8 per step.
    */
   public static int targetCameraX;
   public static int targetCameraY;
   public static int mapOffsetX = 0;
   public static int mapOffsetY = 0;
   public static int bufferOriginX;
   public static int bufferOriginY;
   /**
    * hitX and hitY with bufferImageWidth and bufferImageHeight form the rectangle, in halved
    * coordinates, that a sprite must overlap to count as visible.
    */
   public static int hitX, hitY;
   public static int bufferImageWidth, bufferImageHeight;
   public static int letterboxHeight;
   public static int letterboxHalf;
   /**
    * When set, updateCamera places its target half a focus width or height ahead of the player in
    * the facing direction.
    */
   public static boolean followCamera = true;
   public static int levelCount;
   public static int currentWorld;
   public static int levelDataLength;
   public static int currentLevel;
   public static byte[] levelData;
   public static int tileMapOffset = 10;
   public static Graphics drawGraphics;
   /**
    * canPaint is false while repaintAndWait waits for a paint; repaintBlocked makes repaintAndWait
    * return at once until finishPaint clears it.
    */
   public static volatile boolean canPaint = true;
   public static volatile boolean repaintBlocked = false;
   /**
    * -1 draws normally; a lower value makes drawFrame show icon -overrideIndex - 2 centred
    * instead, e.g. -5 gives icon 3, set while saving, loading or jumping the camera.
    */
   public static int overrideIndex = -1;
   /**
    * pendingAction is the queued input: 1 up, 2 right, 3 down, 4 left, 5 to 8 diagonals, 9 and 10
    * confirm, 11 cancel. currentKey is the key still held; while it is nonzero, updatePlayerAction
    * keeps a movement queued.
    */
   public static int currentKey = 0;
   public static int pendingAction = 0;
   public static int battleAction;
   public static int battleTarget;
   public static int battleAttacker;
   public static int[] singlePlayerPosition = new int[]{100, 75};
   public static int[] singleEnemyPosition = new int[]{28, 75};
   public static int[][] slotPositions = new int[][]{{110, 90}, {105, 65}, {40, 95}, {45, 70}, {15, 85}, {20, 60}};
   public static short[][] levelExperience;
   public static short[][] damageNumbers;
   public static short[] battleSlots;
   public static int hpBarMode;
   public static int cursorColor = 0xFFFFFF;
   public static int selectedSlot = 0xFFFFFFFF;
   public static int projectileObject = 0;
   public static int pendingPhase = 0;
   public static int bounceOffset;
   public static int bounceVelocity;
   public static int introSlot;
   public static int introOffset;
   public static int[] battleStartHp;
   public static int introTimer;
   /**
    * 10 means the map view: any other value sends drawing to GameCanvas.renderBattle and limits
    * menus to battleTop.
    */
   public static int battlePhase;
   public static int battleCursor;
   public static int battleHeight;
   public static int battleTop;
   public static int defeatTimer;
   public static int messageBoxHeight;
   public static int moveX;
   public static int moveY;
   public static int effectX;
   public static int effectY;
   public static long bounceTime;
   public static String textBuffer;
   public static boolean messageShown;
   public static boolean screenShake;
   public static boolean summoning;
   public static boolean showDamage;
   public static boolean singleEnemy;
   public static byte[][] attackData;
   public static int preBattleState;
   /**
    * The middle entry sets the defaults: 1500 before text starts and 500 per word.
    */
   public final static int[] textSpeeds = new int[]{750, 500, 250};
   public static int textDelayBase = 3 * textSpeeds[1];
   public static int textDelayPerWord = textSpeeds[1];
   public final static char[] continueMarker = "-".toCharArray();
   public static int[] messageCharsLayout;
   public static char[] messageChars;
   public static Font[] fonts;
   public static int[] textColors;
   public static int[] fontColors;
   public static byte[][] textStrings;
   public static int[] charRanges;
   /**
    * Position of the next byte to run; a negative value or one at scriptEnd stops runScript.
    */
   public static int scriptPos;
   public static byte[] scriptCode;
   public static int scriptEnd;
   /**
    * 128 shorts; stackTop is the index of the top entry (-1 when empty) and frameBase the first
    * entry after the current call's frame.
    */
   public static short[] scriptStack;
   public static int stackTop;
   public static int frameBase;
   /**
    * Unless set by the end of runScript, scriptPos goes back to where it was before that call.
    */
   public static boolean returnFlag;
   /**
    * The single script saved by pushScript for popScript, with its position, stack, top and frame.
    */
   public static byte[] savedCode;
   public static int savedPos;
   public static short[] savedStack;
   public static int savedTop;
   public static int savedBase;
   /**
    * gameVars holds 256 shorts; flagBits holds 256 bytes for 2048 flags, flag n being bit n & 7 of
    * byte n >> 3.
    */
   public static short[] gameVars;
   public static byte[] flagBits;
   /**
    * Nesting depth of runScript; a later initAssets call switches to the game state only at 0.
    */
   public static int scriptDepth;
   /**
    * While set, runScript busy-waits in 250 ms steps; the loops then show the pause popup.
    */
   public static volatile boolean suspended;
   public static boolean paused;
   public static Object pendingMenu;
   public static char[] textPrefix;
   /**
    * Logical clip set by setClipAndSave, which intersectClip cuts against.
    */
   public static int clipX;
   public static int clipY;
   public static int clipW;
   public static int clipH;
   public static Random effectRandom = new Random();
   /**
    * messageLayout comes from GameCanvas.wrapText; the code here uses index 5 as width, 7 as
    * height, 12 as font and 13 as display time.
    */
   public static char[] message;
   public static int[] messageLayout;
   /**
    * Counts down by frame time in runMenu; at zero the next lines of the title are laid out and it
    * restarts.
    */
   public static int messageTimer;
   /**
    * Texts of the current menu; menuIds holds the id runMenu returns for each.
    */
   public static char[][] menuItems;
   public static short[] menuIds;
   /**
    * 0 plain, 1 toggle, 2 slider; startMenu zero-fills the array, so plain items need no setting.
    */
   public static byte[] menuTypes;
   /**
    * Toggle state 0 or 1, or slider value; kept after runMenu for getMenuValue unless needsRelease
    * is set.
    */
   public static short[] menuValues;
   /**
    * Slider range with max in the high 16 bits and min in the low 16.
    */
   public static int[] menuRanges;
   /**
    * Flag index for toggles, variable index for sliders; -2 makes a slider return its id on
    * confirm.
    */
   public static int[] menuLinks;
   public static int selectedItem;
   public static int itemCount;
   /**
    * Items per vertical stack: drawMenu starts a new stack at each multiple. runMenu starts it at
    * itemCount, and cursorColumn and cursorRow are selectedItem % columns and selectedItem /
    * columns.
    */
   public static int columns;
   /**
    * visibleItems rows fit in the box, starting at row firstVisible of each stack.
    */
   public static int visibleItems;
   public static int firstVisible;
   /**
    * 0 and 1 sit at the bottom, the others are centred vertically; 1 may split into several
    * stacks, 2 centres the item text, 3 is a two-key confirmation.
    */
   public static int menuStyle;
   /**
    * Number of stacks side by side; drawMenu divides the width by it.
    */
   public static int itemsPerColumn;
   /**
    * x of the toggle boxes and slider bars, 0 when the menu has neither.
    */
   public static int highlightX;
   public static int menuWidth;
   public static int menuHeight;
   public static int menuX;
   public static int menuY;
   /**
    * 0 lets drawMenu choose battleTop in battle or three quarters of the screen height.
    */
   public static int maxHeight;
   /**
    * Horizontal offset of the item text inside the box, at least -4.
    */
   public static int textIndent;
   public static Image arrowImage;
   /**
    * Pixel offset of the selected text when it is too long, moving by scrollDir each frame.
    */
   public static int scrollOffset = 0;
   public static int scrollDir = +1;
   /**
    * Entries 0 and 1 are the game soft keys; 2 and 3 are created by runMenu for each confirmation
    * dialog and removed afterwards.
    */
   public static Command[] commands;
   public static int cursorColumn;
   public static int cursorRow;
   public static int frameColor;
   public static int fillColor;
   public static int titleColor;
   /**
    * State to return to when runMenu or setupMessageBox ends.
    */
   public static int savedState;
   /**
    * Set by startMenu and cleared when a toggle or slider is added; while still set, runMenu also
    * drops ids and values, so getMenuValue returns 0.
    */
   public static boolean needsRelease;
   /**
    * 0 shows no marker; 1 or 2 makes drawFrame draw icon 0 or 1 at the bottom right. blinkTimer
    * times the swap.
    */
   public static int blinkFrame;
   public static int blinkTimer;
   public static Player musicPlayer;
   public static VolumeControl volumeControl;
   /**
    * Music index being played, -1 when none; sound effects are not recorded here.
    */
   public static int currentMusic = -1;

   /**
    * Drops the tile and sprite images; loadedTilesetMask 0 means no tileset counts as loaded, so
    * they have to be read again.
    */
   public static final void releaseMapCache() {
      tileImages = null;
      loadedTilesetMask = 0;
      tileChunks = null;

      if (animImages != null) {
         for (int i = 0; i < animImages.length; i++)
            animImages[i] = null;
      }
      cachedImageCount = 0;
      // Two rounds of collectGarbage make eight System.gc calls after the references above are
      // dropped.
      collectGarbage();
      collectGarbage();
   }

   /**
    * Paints one frame for the current state into drawGraphics; an override icon, when loaded,
    * replaces the whole frame.
    */
   public static final void drawFrame() {
      if (overrideIndex != -1) {
         // overrideIndex -5 gives icon 3 and -2 gives icon 0; without that icon the normal frame
         // is drawn.
         int i = -overrideIndex - 2;
         if (icons != null && icons[i] != null) {
            drawGraphics.drawImage(icons[i], (screenWidth - iconWidths[i]) >> 1, (screenHeight - iconHeights[i]) >> 1, Graphics.TOP | Graphics.LEFT);
            return;
         }
      }

      switch (state) {
         case STATE_LOADING:
            drawLoadingBar();
            return;
         case STATE_GAME:
         case STATE_MENU:
         case STATE_MESSAGE:
         case STATE_BATTLE:
            // blankScreen paints black; otherwise the battle scene is drawn unless battlePhase is
            // 10, in which case drawBackground paints the map or splash.
            if (blankScreen) {
               drawGraphics.setColor(0x000000);
               drawGraphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (battlePhase != 10)
               GameCanvas.renderBattle();
            else
               drawBackground();

            // Clears any translation left by the scene so the menu and message boxes use screen
            // coordinates.
            drawGraphics.translate(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY());
            if (state == STATE_MENU) {
               drawMenu();
            } else if (state == STATE_MESSAGE) {
               drawMessage();
            }

            // The marker sits at the bottom right, above the menu or message box, or above the
            // battle text line when it is shown.
            if (blinkFrame > 0) {
               int h = screenHeight;
               if (state == STATE_MENU || state == STATE_MESSAGE)
                  h -= menuHeight;
               else if (state == STATE_BATTLE && messageShown)
                  h -= messageCharsLayout[7] + 2;

               // blinkFrame 1 or 2 selects icon 0 or 1.
               int k = blinkFrame - 1;
               drawGraphics.drawImage(icons[k], screenWidth - iconWidths[k], h - iconHeights[k], Graphics.TOP | Graphics.LEFT);
               return;
            }
            break;
         // END and OUTRO frames are drawn by the transition code.
         case STATE_END:
         case STATE_OUTRO:
            drawTransition();
            break;
      }
   }

   /**
    * Reads /explevels.bin into levelExperience once and sets battlePhase to 10, the value drawing
    * treats as the map view.
    */
   public static final void loadLevelTable() {
      battlePhase = 10;

      // Format: a count byte, then for each level a component count byte and that many 16-bit
      // values. The table is read only once, but battlePhase is set on every call.
      int p = 0;
      byte[] d = GameCanvas.readResource("/explevels.bin", -1);
      p++;
      int count = d[0] & 0xFF;	//	as unsigned
      if (levelExperience == null) {
         levelExperience = new short[count][];

         for (int i = 0; i < count; i++) {
            //	get count of components
            int c = d[p++] & 0xFF;	//	as unsigned

            levelExperience[i] = new short[c];

            for (int j = 0; j < c; j++) {
               // Values are big endian, unlike the little endian data elsewhere: bytes 0x01 0x2C
               // give 300.
               levelExperience[i][j] = (short) (((d[p] & 0xFF) << 8) + (d[p + 1] & 0xFF));
               p += 2;
            }

         }
      }
   }

   // Draws the menu currently defined, computing its layout on first use.
   public static final void drawMenu() {
      // Sizes the box when needed, places it, then draws the title, the visible rows with toggles
      // and sliders, and a scroll bar when rows overflow.
      final Graphics g = drawGraphics;
      setClipAndSave(g, 0, 0, screenWidth, screenHeight);
      // Each row is the font height plus 2, with a further 1 px gap between rows.
      final int lineH = GameCanvas.getFontHeight(0) + 2;
      // The layout is computed only when menuWidth is negative, as set by startMenu and
      // showPopup. Later calls reuse it.
      if (menuWidth < 0) {
         // In battle the menu may not reach below battleTop.
         if (maxHeight == 0) {
            if (battlePhase != 10) {
               maxHeight = battleTop;
            } else {
               maxHeight = screenHeight / 4 * 3;
            }
         }
         highlightX = 0;
         int extra = 0;
         // Room for the selection arrow, none for style 3 or when no arrow image loaded.
         final int arrowW = menuStyle != 3 && arrowImage != null ? arrowImage.getWidth() + 2 : 0;
         int scrollW = 0;
         menuHeight = 0;
         int itemW = 0;
         // The title adds its height and makes the box at least as wide as its lines.
         if (message != null) {
            menuHeight += messageLayout[7];
            menuWidth = Math.max(menuWidth, messageLayout[5]);
         }
         int fitHeight = menuHeight;
         // Width and height sum over every item; fitHeight and visibleItems record the rows that
         // fit under maxHeight. Example: lineH 14 (15 per row), maxHeight 100 and no title: 90
         // fits and 105 does not, so visibleItems is 6.
         if (menuStyle != 3) {
            for (int i = 0; i < itemCount; i++) {
               final char[] cs = menuItems[i];
               final int w = GameCanvas.measureText(0, cs, 0, cs.length);
               // Toggles reserve 20 px and sliders 40 px at the right.
               if (menuTypes[i] == 1) {
                  extra = Math.max(extra, 20);
               } else if (menuTypes[i] == 2) {
                  extra = Math.max(extra, 40);
               }
               menuWidth = Math.max(menuWidth, w);
               itemW = Math.max(itemW, w);
               menuHeight += lineH + 1;
               if (menuHeight <= maxHeight) {
                  fitHeight = menuHeight;
                  visibleItems = i + 1;
               }
            }
            menuWidth += arrowW + extra;
            itemW += arrowW + extra;
         }
         switch (menuStyle) {
            case 1:
               // Computes how many stacks fit across, then balances rows. Example: screenWidth
               // 176, itemW 40, 7 items: 176 / 45 gives 3 stacks, columns becomes 3 rows per stack
               // and itemsPerColumn is recomputed as 3.
               if (columns > 1) {
                  if (message != null) {
                     menuHeight -= messageLayout[7];
                  }
                  itemsPerColumn = Math.max(1, screenWidth / (itemW + 5));
                  columns = (itemCount + itemsPerColumn - 1) / itemsPerColumn;
                  itemsPerColumn = (itemCount + columns - 1) / columns;
                  final int rowW = itemW * itemsPerColumn;
                  if (battlePhase != 10) {
                     final int total = rowW * itemsPerColumn;
                     textIndent = Math.max((((screenWidth - total) >> 1) - arrowW) * menuWidth / screenWidth, -4);
                     menuWidth = screenWidth;
                  } else {
                     menuWidth = Math.max(rowW + 5, menuWidth);
                     menuWidth = Math.min(menuWidth + (arrowW << 1), screenWidth);
                     textIndent = Math.max(((menuWidth - rowW) >> 1) - arrowW, -4);
                  }
                  // menuHeight held the rows of every item; scaling by columns / itemCount leaves
                  // the height of one stack.
                  menuHeight = menuHeight * columns / itemCount;
                  if (message != null) {
                     menuHeight += messageLayout[7];
                  }
                  break;
               }
            // Style 1 with one stack falls through to here: on the map the box fits the content
            // plus arrow room, in battle it is full width; textIndent centres the text.
            default:
               if (battlePhase == 10) {
                  menuWidth = Math.min(menuWidth + (arrowW << 1), screenWidth);
               } else {
                  menuWidth = screenWidth;
               }
               textIndent = Math.max(((menuWidth - itemW) >> 1) - arrowW, -4);
               break;
            // Style 3 sets columns to 1, so each item starts its own stack side by side, then
            // shares style 2's width.
            case 3:
               columns = 1;
            case 2:
               menuWidth = Math.min(menuWidth + 10, screenWidth);
               break;
         }
         // With no row fitting under maxHeight, or for style 3 where the item loop did not run,
         // visibleItems falls back to columns.
         if (visibleItems == 0) {
            visibleItems = columns;
         }
         // More rows than fit: a 10 px scroll bar is added and the fitted height used.
         if (columns > visibleItems) {
            scrollW = 10;
            menuWidth = Math.min(menuWidth + 10, screenWidth);
            menuHeight = fitHeight;
         }
         menuX = (screenWidth - menuWidth) >> 1;
         menuHeight = Math.min(menuHeight, maxHeight);
         if (extra > 0) {
            highlightX = menuX + menuWidth - extra - scrollW + 5 - textIndent;
         }
         // Adds 10 px of padding, capped at the screen height.
         menuHeight = Math.min(menuHeight + 10, screenHeight);
      }
      // Position is computed on every call, so a changed style or size moves the box.
      switch (menuStyle) {
         case 0:
         case 1:
            menuY = screenHeight - menuHeight;
            break;
         default:
            menuY = (screenHeight - menuHeight) >> 1;
            break;
      }
      GameCanvas.drawDialogBox(g, -16777143, -805306197, menuX, menuY, menuWidth, menuHeight);
      // Styles other than 3 get the title in its own framed strip; the title font's entry in
      // fontColors is swapped for Integer.MIN_VALUE while drawing and put back afterwards.
      if (message != null) {
         if (menuStyle != 3) {
            final int font = messageLayout[12];
            GameCanvas.setTextColor(font, -14670245);
            setDrawColor(-2130709930);
            g.fillRect(menuX + 2, menuY + 2, menuWidth - 4, messageLayout[7] + 2);
            setDrawColor(-16316539);
            g.drawRect(menuX + 2, menuY + 2, menuWidth - 4, messageLayout[7] + 2);
            final int color = fontColors[font];
            fontColors[font] = Integer.MIN_VALUE;
            GameCanvas.drawWrappedText(menuX + (menuWidth >> 1), menuY + 5, 16711935, 9, message, messageLayout);
            fontColors[font] = color;
         } else {
            GameCanvas.setTextColor(messageLayout[12], -1);
            GameCanvas.drawWrappedText(screenWidth >> 1, menuY + 5, 16711935, 9, message, messageLayout);
         }
         // Rows start below the title.
         menuY += messageLayout[7];
      }
      int rowY = 0;
      if (itemsPerColumn == 0) {
         itemsPerColumn = 1;
      }
      // colW splits the width between stacks; colX starts one column to the left so the first
      // stack's increment lands it at 0.
      int colW = (menuWidth - 5) / itemsPerColumn;
      int colX = -colW;
      // Keeps the cursor's row in the window: visibleItems 6 and cursorColumn 8 give firstVisible
      // 3, showing rows 3 to 8.
      if (cursorColumn >= firstVisible + visibleItems) {
         firstVisible = cursorColumn - visibleItems + 1;
      } else if (firstVisible > cursorColumn) {
         firstVisible = cursorColumn;
      }
      int row = 0;
      for (int i = 0; i < itemCount; i++) {
         // Each multiple of columns starts a new stack: row and rowY reset and x moves one colW
         // right.
         if (i % columns == 0) {
            row = 0;
            rowY = 0;
            colX += colW;
         }
         row++;
         // row counts from 1, so the rows drawn are firstVisible to firstVisible + visibleItems -
         // 1 counted from 0.
         if (row - 1 >= firstVisible && row <= firstVisible + visibleItems) {
            final char[] cs = menuItems[i];
            int x = menuX + 5 + colX + textIndent;
            int y = menuY + 5 + rowY;
            switch (menuStyle) {
               case 2:
                  x += (colW - GameCanvas.measureText(0, cs, 0, cs.length)) >> 1;
                  break;
               case 3:
                  // Style 3 items sit on the bottom line, item 0 at the left edge and item 1 flush
                  // right, since x is i * (screenWidth - colW) + 2.
                  y = screenHeight - GameCanvas.getFontHeight(0) - 2;
                  colW = GameCanvas.measureText(0, cs, 0, cs.length) + 4;
                  x = i * (screenWidth - colW) + 2;
                  break;
            }
            final int h = lineH;
            if (i == selectedItem && menuStyle != 3) {
               if (arrowImage != null) {
                  final int dy = (h - arrowImage.getHeight()) >> 1;
                  g.drawImage(arrowImage, x, y + dy, Graphics.TOP | Graphics.LEFT);
               }
               final int w = GameCanvas.measureText(0, menuItems[i], 0, menuItems[i].length);
               // avail is the width left for text between the arrow and the toggle or slider area,
               // less 8 px while the scroll bar shows.
               final int avail = (highlightX > 0 ? highlightX : menuWidth + menuX) - (x + 10) - 3 - (columns > visibleItems ? 8 : 0);
               // scroll the selected text back and forth when it does not fit
               if (w > avail && menuWidth == screenWidth && itemsPerColumn == 1) {
                  scrollOffset += scrollDir;
                  if (scrollOffset > w - avail + 5 || scrollOffset <= -5) {
                     scrollDir = -scrollDir;
                  }
               } else {
                  scrollOffset = 0;
               }
            }
            // The selected row uses the highlight colour; style 3 draws every item alike.
            int color = i == selectedItem ? -3498 : -1;
            if (menuStyle == 3) {
               color = -1;
            }
            GameCanvas.setTextColor(0, color);
            setDrawColor(color);
            rowY += h + 1;
            if (menuStyle != 3) {
               // The clip uses the same width as avail, so long or scrolled text is cut at the
               // column edge.
               g.setClip(x + 10, y, (highlightX > 0 ? highlightX : menuWidth + menuX) - (x + 10) - 3 - (columns > visibleItems ? 8 : 0), lineH << 1);
               GameCanvas.drawText(0, cs, 0, cs.length, x + (menuStyle != 3 ? 10 : 0) - (i == selectedItem ? scrollOffset : 0), y + 1);
               g.setClip(0, 0, screenWidth, screenHeight);
               switch (menuTypes[i]) {
                  // Toggle: a square box, crossed when the value is nonzero.
                  case 1:
                     g.drawRect(highlightX, y, lineH - 2, lineH - 2);
                     if (menuValues[i] != 0) {
                        g.drawLine(highlightX + 2, y + 2, highlightX - 4 + lineH, y - 4 + lineH);
                        g.drawLine(highlightX + 2, y - 4 + lineH, highlightX - 4 + lineH, y + 2);
                     }
                     break;
                  case 2: {
                     g.drawRect(highlightX, y, 30, lineH - 2);
                     final short value = menuValues[i];
                     // Example: min 0, max 100 and value 50 fill 27 * 50 / 100 = 13 px of the 30
                     // px bar.
                     final short max = (short) (menuRanges[i] >>> 16);
                     final short min = (short) (menuRanges[i] & 0xFFFF);
                     final int fill = 27 * (value - min) / (max - min);
                     g.fillRect(highlightX + 2, y + 2, fill, lineH - 5);
                     break;
                  }
               }
            } else {
               g.setClip(0, 0, screenWidth, screenHeight);
            }
         }
      }
      // Thumb size and position are the visible and skipped shares of all rows: 12 rows, 6
      // visible, first 3 and an 87 px track give a 43 px thumb at 21.
      if (columns > visibleItems) {
         g.setColor(-1);
         int h = menuHeight;
         if (message != null) {
            h -= messageLayout[7];
         }
         g.drawRect(menuX + menuWidth - 9, menuY + 5, 6, h - 10);
         final int barH = (h - 13) * visibleItems / columns;
         final int barY = (h - 13) * firstVisible / columns;
         g.fillRect(menuX + menuWidth - 7, menuY + 7 + barY, 3, barH);
      }
      needsRedraw = true;
   }

   // Draws the current message box.
   public static final void drawMessage() {
      // A wide clip so an earlier clip cannot cut the box.
      drawGraphics.setClip(-100, -100, 1000, 1000);
      GameCanvas.setTextColor(messageLayout[12], titleColor);
      // Here menuX and menuY are the box centre; the frame reaches half the size plus 3 px each
      // way, and a frameColor of 16711935 leaves it out.
      if (frameColor != 16711935) {
         GameCanvas.drawDialogBox(drawGraphics, -16777143, frameColor, Math.max(menuX - (menuWidth >> 1) - 3, 0), menuY - (menuHeight >> 1) - 3, Math.min(menuWidth + 6, screenWidth), menuHeight + 6);
      }
      GameCanvas.drawWrappedText(menuX, menuY, 16711935, 41, message, messageLayout);
      needsRedraw = true;
   }

   /**
    * Paints the scene for the map view: the map buffer while overlayActive is set, else the splash
    * image on its colour, else black.
    */
   public static final void drawBackground() {
      final Graphics g = drawGraphics;
      if (overlayActive) {
         // The buffer is painted with the map offsets and letterboxHalf, then the translation is
         // reset so later drawing uses screen coordinates.
         g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY() + letterboxHalf);
         GameCanvas.paintBuffer(true);
         drawGraphics.translate(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY());
         return;
      }
      if (splashImage != null) {
         g.setColor(splashColor);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(splashImage, (screenWidth - splashWidth) >> 1, (screenHeight - splashHeight) >> 1, Graphics.TOP | Graphics.LEFT);
         return;
      }
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws black, then a segmented bar half the screen wide near the bottom and the percentage
    * above it.
    */
   public static final void drawLoadingBar() {
      final Graphics g = drawGraphics;
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Before initAssets reads the canvas size the width is 0 and only black is drawn.
      if (screenWidth == 0) return;

      final Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      g.setFont(f);

      // Blocks are 4 px wide across half the screen: width 176 gives 22 blocks, an 88 px bar whose
      // frame starts at x 43.
      final int blocks = (screenWidth >> 1) >> 2;
      final int width = blocks << 2;

      // clear bar area
      g.fillRect((screenWidth >> 2) - 1, screenHeight - 15, width + 1, 5);
      // bar border
      g.setColor(0, 255, 0);
      g.drawRect((screenWidth >> 2) - 1, screenHeight - 15, width + 1, 5);
      // progress
      int progress = width * loadProgress / 100;
      // At 0% a 1 px sliver shows.
      if (progress == 0) progress = 1;
      int blk = width;
      for (int i = 0; i <= blocks; i++) {
         if (progress >= blk) {
            g.setColor(
                  194 + -120 * i / blocks,
                  254 + -96 * i / blocks,
                  146 + -140 * i / blocks);

            g.fillRect((screenWidth >> 2) + width - (i << 2), screenHeight - 14,
                  (progress - blk > 4) ? 4 : (progress - blk), 4);

         }
         blk -= 4;
      }
      g.setColor(0xFFFFFF);

      String s = (new StringBuffer()).append(String.valueOf(loadProgress)).append("%").toString();
      int sw = f.stringWidth(s);
      g.drawString(s, (screenWidth - sw) >> 1, screenHeight - 35, Graphics.TOP | Graphics.LEFT);
   }

   public static final int getDefaultState() {
      return STATE_MENU;
   }

   /**
    * The first call loads every table behind the progress screen and starts the trigger script;
    * later calls switch to the game state when no script is running.
    */
   public static final void initAssets() {
      if (gameVars == null) {
         setPendingState(STATE_MENU);

         loading = true;
         // initScriptTables also loads the preferences, so flag 3 is known by the time loadSounds
         // checks it.
         initScriptTables();
         setVar(230, 0, false);

         // Read before the first repaint, since drawLoadingBar draws nothing but black while
         // screenWidth is 0.
         screenWidth = canvas.getWidth();
         screenHeight = canvas.getHeight();

         loadProgress = 0;
         repaintAndWait();

         loadLevelTable();
         loadProgress = 10;
         repaintAndWait();

         GameCanvas.loadTextTable("/text.bin");
         loadProgress = 20;
         repaintAndWait();

         GameCanvas.initFonts();
         loadProgress = 40;
         repaintAndWait();

         loadIcons();
         loadProgress = 50;
         repaintAndWait();

         loadSounds();
         loadProgress = 60;
         repaintAndWait();

         loadAnimations();
         loadProgress = 80;
         repaintAndWait();

         loadObjects();
         loadProgress = 90;
         repaintAndWait();

         // The first byte gives the table length; the bytes after it are copied.
         byte[] functions = GameCanvas.readResource("/functions.bin", -1);

         functionInfo = new byte[functions[0]];
         System.arraycopy(functions, 1, functionInfo, 0, functionInfo.length);

         // Entry 0 of /TRIGGERS.bin is read now but started only after loading finishes and the
         // state switch is applied.
         byte[] script = GameCanvas.readResource("/TRIGGERS.bin", 0);

         loadProgress = 100;
         repaintAndWait();

         // Text 278 becomes the screen command and 277 the back command; slots 2 and 3 stay empty
         // until runMenu fills them.
         if (commands == null)
            commands = new Command[]{
                  new Command(new String(GameCanvas.decodeText(278)), Command.SCREEN, 0),
                  new Command(new String(GameCanvas.decodeText(277)), Command.BACK, 1),
                  null,
                  null
            };

         // Must run after the commands exist, since applyRequestedState removes and adds them.
         applyRequestedState();

         // Cleared before the script starts so its message boxes can show the pause popup.
         loading = false;
         startScript(script, false);
         return;
      }
      if (scriptDepth == 0) {
         setPendingState(STATE_GAME);
         applyRequestedState();
      }
   }

   /**
    * Moves pendingState into state; both game commands are removed and only added back when
    * entering the game state, so other states show none.
    */
   public static final void applyRequestedState() {
      if (pendingState >= 0) {
         previousState = state;
         state = pendingState;
         pendingState = -1;

         canvas.removeCommand(commands[0]);
         canvas.removeCommand(commands[1]);
         if (state == STATE_GAME) {
            canvas.addCommand(commands[0]);
            canvas.addCommand(commands[1]);
            canvas.setCommandListener(canvas);
         }
      }
   }

   // Shows the pause dialog and restores the interrupted screen afterwards.
   public static final void showPopup() {
      // Everything setupMessageBox or the menu layout changes is captured here and put back below,
      // so the interrupted menu or message continues as it was.
      final char[] prevMessage = message;
      final int[] prevLayout = messageLayout;
      final int prevSavedState = savedState;
      final int prevState = state;
      final int prevPending = pendingState;
      final int prevMenuX = menuX;
      final int prevMenuY = menuY;
      final int prevMenuWidth = menuWidth;
      final int prevMenuHeight = menuHeight;
      // Flags are cleared and loading set first so setupMessageBox does not call showPopup again
      // from inside its loop.
      suspended = false;
      timedOut = false;
      blankScreen = true;
      loading = true;
      // Playback stops during the pause; the music index saved below is restarted afterwards.
      stopSound();
      // Text 276, centred, with an Integer.MAX_VALUE timeout, so only a confirm closes it.
      setupMessageBox(GameCanvas.decodeText(276), -1, -805306197, -805306197, screenWidth >> 1, screenHeight >> 1, screenWidth - 10, screenHeight >> 1, 24, Integer.MAX_VALUE, true);
      timedOut = false;
      loading = false;
      message = prevMessage;
      messageLayout = prevLayout;
      savedState = prevSavedState;
      final int music = currentMusic;
      // Cleared so playMusic does not return early on the same index.
      currentMusic = -1;
      if (music != -1) {
         playMusic(music);
      }
      // setupMessageBox has restored state by now: a menu is laid out again from its items, other
      // screens get their box geometry back.
      if (state == STATE_MENU) {
         menuWidth = -1;
         columns = itemCount;
         repaintAndWait();
      } else {
         menuX = prevMenuX;
         menuY = prevMenuY;
         menuWidth = prevMenuWidth;
         menuHeight = prevMenuHeight;
      }
      state = prevState;
      pendingState = prevPending;
      // One frame with icon 3 before the screen comes back.
      overrideIndex = -5;
      repaintAndWait();
      overrideIndex = -1;
      blankScreen = false;
   }

   // Shows the help text in the message box until it is dismissed, as showPopup shows its text.
   public static final void openHelp() {
      // Same box and settings as showPopup, without saving or restoring the screen.
      setupMessageBox(GameCanvas.decodeText(HELP_TEXT), -1, -805306197, -805306197, screenWidth >> 1, screenHeight >> 1, screenWidth - 10, screenHeight >> 1, 24, Integer.MAX_VALUE, true);
   }

   /**
    * In the game state, runs a refresh-only sprite pass (updateSprites with a non-positive time)
    * and redraws the map buffer; a negative time becomes 1.
    */
   public static final void refreshGameScreen(int i) {
      if (blankScreen) return;

      if (i < 0) i = 1;

      switch (state) {
         case STATE_GAME:
            updateSprites(-i);
            GameCanvas.refreshMapBuffer();
            break;
      }
   }

   /**
    * One game tick: a pending reset reruns script entry 0, then in the game state sprites update,
    * the camera follows and the map buffer is refreshed.
    */
   public static final void updateTick(int i) {
      if (pendingAction == 10 || pendingAction == 11 || needsRefresh) {
         setFlag(2047, false, false);

         // reset game
         needsRefresh = false;
         // Variable 230 gets 3 for action 11 and 2 otherwise, and variable 235 gets -1, before
         // entry 0 runs.
         setVar(230, pendingAction == 11 ? 3 : 2, false);
         pendingAction = 0;

         setVar(235, -1, false);

         //	restart game
         runScriptEntry(0);
      }

      if (state == STATE_GAME) {
         updateSprites(i);
         updateCamera(false);
         GameCanvas.refreshMapBuffer();
      }
   }

   /**
    * The size comes from the image, so a null image throws a NullPointerException here, which
    * openScreen catches.
    */
   public static final void setSplashImage(Image i, int c) {
      splashImage = i;
      splashWidth = i.getWidth();
      splashHeight = i.getHeight();

      splashColor = c;
   }

   /**
    * Shows splash screens with transitions: 0 one image opened and closed, 1 a numbered series, 2
    * one image left open, 3 switches to STATE_RESET with no image.
    */
   public static final void openScreen(int splashType) {
      switch (splashType) {
         case 0:
            try {
               setSplashImage(GameCanvas.loadImage("/n.jpg", -1, false), -1);
               if (splashImage != null) {
                  // Phase 1 opens onto the image, the 2.5 s wait holds it and phase 3 closes it.
                  runLoopFrames(1, STATE_OUTRO);
                  delay(2500);
                  runLoopFrames(3, STATE_OUTRO);
               }
            } catch (Exception ex) {
            }
            splashImage = null;
            return;
         case 1: {
            int n = 100;
            boolean cont = true;
            for (; cont; ) {
               // Names run /s00.jpg, /s01.jpg and on, since "100".substring(1) is "00"; the first
               // image that fails to load ends the series.
               String iName = "/s" + (String.valueOf(n++).substring(1));
               iName = iName + ".jpg";

               try {
                  setSplashImage(GameCanvas.loadImage(iName, -1, false), 0xFF000000);
                  runLoopFrames(2, STATE_OUTRO);
                  delay(2500);
                  runLoopFrames(3, STATE_OUTRO);
               } catch (Exception ex) {
                  cont = false;
               }
            }
            splashImage = null;
            return;
         }
         case 2:
            try {
               setSplashImage(GameCanvas.loadImage("/s.jpg", -1, false), 0xFF000000);
               if (splashImage != null) {
                  runLoopFrames(2, STATE_OUTRO);
                  delay(3000);
               }
               return;
            } catch (Exception ex) {
               return;
            }
         case 3:
            try {
               state = STATE_RESET;
               pendingState = -1;
               splashImage = null;
               splashColor = 0xFF000000;
               if (splashImage != null) {
                  runLoopFrames(2, STATE_OUTRO);
                  delay(1000);
               }
               return;
            } catch (Exception ex1) {
               break;
            }
      }
   }

   /**
    * Writes one 103-byte record to the "prefs" store, replacing any earlier one, while icon 3 is
    * shown.
    */
   public static final void savePreferences() {
      overrideIndex = -5;
      repaintAndWait();

      byte[] d;
      int i, p = 0;
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("prefs", true);
         // Deleting and recreating the store leaves one record, which loadPreferences reads as the
         // last ID.
         if (rs.getNumRecords() > 0) {
            closeStore(rs);
            RecordStore.deleteRecordStore("prefs");
            rs = RecordStore.openRecordStore("prefs", true);
         }

         // Layout, little endian: 1 flag byte, 4 variables of 2 bytes, sessionCount in 4,
         // playTime, totalPlayTime and 3 stats in 8 each, then 5 scores of an 8-byte time and
         // 2-byte value: 1 + 8 + 4 + 16 + 24 + 50 = 103.
         d = new byte[103];
         // Runs once with i at 0, storing byte 0, which holds flags 0 to 7.
         for (i = 0; i < 3; i += 8, p++) {   // 8 bits = 1 byte
            d[p] = flagBits[p];
         }
         for (i = 0; i < 4; i++) {
            d[p++] = (byte) (gameVars[i] & 0x00FF);
            d[p++] = (byte) ((gameVars[i] >>> 8) & 0x00FF);
         }

         d[p++] = (byte) (sessionCount & 0x000000FF);
         d[p++] = (byte) ((sessionCount >>> 8) & 0x000000FF);
         d[p++] = (byte) ((sessionCount >>> 16) & 0x000000FF);
         d[p++] = (byte) ((sessionCount >>> 24) & 0x000000FF);

         d[p++] = (byte) (playTime & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 8) & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 16) & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 24) & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 32) & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 40) & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 48) & 0x00000000000000FF);
         d[p++] = (byte) ((playTime >>> 56) & 0x00000000000000FF);

         d[p++] = (byte) (totalPlayTime & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 8) & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 16) & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 24) & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 32) & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 40) & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 48) & 0x00000000000000FF);
         d[p++] = (byte) ((totalPlayTime >>> 56) & 0x00000000000000FF);

         for (i = 0; i < 3; i++) {
            final long dd = statValues[i];

            d[p++] = (byte) (dd & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 8) & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 16) & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 24) & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 32) & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 40) & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 48) & 0x00000000000000FF);
            d[p++] = (byte) ((dd >>> 56) & 0x00000000000000FF);
         }

         for (i = 0; i < 5; i++) {
            final long dt = highScoreTimes[i];

            d[p++] = (byte) (dt & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 8) & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 16) & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 24) & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 32) & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 40) & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 48) & 0x00000000000000FF);
            d[p++] = (byte) ((dt >>> 56) & 0x00000000000000FF);

            final short dv = highScoreValues[i];
            d[p++] = (byte) (dv & 0x00FF);
            d[p++] = (byte) ((dv >>> 8) & 0x00FF);
         }

         rs.addRecord(d, 0, d.length);
         closeStore(rs);
      } catch (Exception ex) {
         // On failure the store is closed and the error dropped.
         closeStore(rs);
      }

      overrideIndex = -1;
   }

   /**
    * Reads the last "prefs" record into flags 0 to 2, variables 0 to 3 (both with callbacks), the
    * counters, stats and scores; returns false when the store or record cannot be read.
    */
   public static final boolean loadPreferences() {
      int i, p = 0;
      byte[] d;
      boolean loaded = true;

      try {
         RecordStore rs = RecordStore.openRecordStore("prefs", false);
         // An empty store returns true with nothing changed.
         if (rs.getNumRecords() >= 1) {
            try {
               d = rs.getRecord(rs.getNextRecordID() - 1);
               closeStore(rs);

               // Flags 0 to 2 come from bits 0 to 2 of byte 0; p stays 0, and the increment below
               // moves past that byte.
               for (i = 0; i < 3; i++) {
                  p = i / 8;
                  setFlag(i, (d[p] & (1 << (i & 0x07))) != 0, true);
               }

               ++p;
               for (i = 0; i < 4; i++) {
                  // Java evaluates left to right, so the first byte read is the low one, matching
                  // savePreferences.
                  setVar(i, (short) ((d[p++] & 0x00FF) + ((d[p++] & 0x00FF) << 8)), true);
               }

               sessionCount = 0;
               for (i = 0; i < 4; i++) {
                  sessionCount += (d[p++] & 0x00FF) << (i << 3);
               }

               playTime = 0;
               for (i = 0; i < 8; i++) {
                  playTime += ((long) (d[p++] & 0x00FF)) << (i << 3);
               }

               totalPlayTime = 0;
               for (i = 0; i < 8; i++) {
                  totalPlayTime += ((long) (d[p++] & 0x00FF)) << (i << 3);
               }

               for (i = 0; i < 3; i++) {
                  statValues[i] = 0;
                  for (int j = 0; j < 8; j++) {
                     statValues[i] += ((long) (d[p++] & 0x00FF)) << (j << 3);
                  }
               }

               for (i = 0; i < 5; i++) {
                  highScoreTimes[i] = 0;
                  for (int j = 0; j < 8; j++) {
                     highScoreTimes[i] += ((long) (d[p++] & 0x00FF)) << (j << 3);
                  }

                  highScoreValues[i] = 0;
                  for (int j = 0; j < 2; j++) {
                     highScoreValues[i] += (d[p++] & 0x00FF) << (j << 3);
                  }
               }
            } catch (Exception ex) {
               loaded = false;
            }
         }
         // Closes again after the close above; closeStore stops as soon as the store reports it is
         // not open.
         closeStore(rs);
      } catch (Exception exc) {
         loaded = false;
      }

      return loaded;
   }

   /**
    * Starts a save record: loads the world's persistent object list, then writes a 768-byte header
    * of the 256 variables, low byte first, and the 256 flag bytes, with icon 3 shown.
    */
   public static final void loadPersistentData() {
      overrideIndex = -5;
      repaintAndWait();

      persistentObjects = GameCanvas.readResource("/PERSOBJS.bin", currentWorld);
      // 4000 bytes leave 3232 for sprite records after the header.
      saveBuffer = new byte[4000];
      saveOffset = 0;
      for (int i = 0; i < 256; i++) {
         saveBuffer[saveOffset++] = (byte) (gameVars[i] & 0x00FF);
         saveBuffer[saveOffset++] = (byte) ((gameVars[i] >> 8) & 0x00FF);
      }
      for (int i = 0; i < 256; i++) {
         saveBuffer[saveOffset++] = flagBits[i];
      }
   }

   /**
    * Appends a record for one sprite holding the properties that differ from its starting values;
    * flag goes into the header of non-persistent sprites.
    */
   public static final void encodeSprite(int id, int flag) {
      final byte[] data = saveBuffer;
      final int beforeOffset = saveOffset;
      final short[] dst = sprites[id];
      final boolean isPersistent = (spriteFlags[id] & 4) != 0;
      if (dst == null) return;

      boolean wasDirty = false;
      // Non-persistent sprites get 0xFF, the flag byte and type minus 256, read by peekRecordKey
      // and peekRecordType; since wasDirty is set for them, their record is always kept.
      // Persistent sprites get their slot number alone.
      if (!isPersistent) {
         data[saveOffset++] = -1;
         data[saveOffset++] = (byte) flag;
         data[saveOffset++] = (byte) (dst[0] - 256);
         wasDirty = true;
      } else {
         data[saveOffset++] = (byte) id;
      }
      if ((spriteFlags[id] & 8) == 0) {
         // defaults of the object type, only differences get stored
         final short index = dst[0];
         // Properties missing from the type's definition start at -1, as createSprite does.
         byte[] obj = objectDefs[index - 256];
         short src[] = new short[obj[0] & 0xFF];
         for (int i = 0; i < src.length; i++) src[i] = -1;
         for (int i = 1; i < obj.length; ) {
            src[obj[i++] & 0xFF] = (short) ((obj[i++] & 0xFF) + ((obj[i++] & 0xFF) << 8));
         }
         // persistent sprites start from their entry in the level's persistent object list
         if (isPersistent) {
            int p = 0;
            final int length = persistentObjects.length;
            // Entries count from 5, so the first entry belongs to slot 5, the next to slot 6;
            // earlier entries are skipped by their 7 + 3 * count bytes.
            int n = 4;
            while (p < length) {
               n++;
               final int objType = persistentObjects[p++] & 0xFF;
               final int room = persistentObjects[p++] & 0xFF;
               final int x = (persistentObjects[p++] & 0xFF) + ((persistentObjects[p++] & 0xFF) << 8);
               final int y = (persistentObjects[p++] & 0xFF) + ((persistentObjects[p++] & 0xFF) << 8);
               final int count = persistentObjects[p++] & 0xFF;
               if (n < id) {
                  p += 3 * count;
                  continue;
               }
               if (n == id) {
                  src[0] = (short) (objType + 256);
                  src[3] = (short) room;
                  src[4] = (short) x;
                  src[5] = (short) y;
                  for (int k = 0; k < count; k++) {
                     src[persistentObjects[p++] & 0xFF] = (short) ((persistentObjects[p++] & 0xFF) + ((persistentObjects[p++] & 0xFF) << 8));
                  }
               }
               break;
            }
         }
         // Walks the sprite's properties; once property 20 holds a value other than -1, the rest
         // are not stored.
         final int length = dst.length;
         for (int i = 0; i < length; i++) {
            final short value = dst[i];
            changed:
            {
               // Written when it differs from its starting value, or lies beyond the definition
               // and is not negative.
               if (i >= src.length && value >= 0 || i < src.length && src[i] != value) {
                  // Properties 12, 24, 27 and 37 are never stored, and x and y only while the room
                  // (property 3) is not negative.
                  switch (i) {
                     case 4:
                     case 5:
                        if (dst[3] < 0) break changed;
                        break;
                     case 12:
                     case 24:
                     case 27:
                     case 37:
                        break changed;
                  }
                  // var
                  data[saveOffset++] = (byte) (i & 0xFF);
                  // value
                  data[saveOffset++] = (byte) (value & 0xFF);
                  data[saveOffset++] = (byte) ((value >> 8) & 0xFF);
                  wasDirty = true;
               }
            }
            // discard the rest
            if (i == 20 && value != -1) break;
         }
         data[saveOffset++] = (byte) 0xFF;
         // A persistent sprite with no differences leaves nothing: the offset goes back to before
         // its slot byte.
         if (!wasDirty) saveOffset = beforeOffset;
      } else {
         // removed sprite: property 20 set to 1000
         data[saveOffset++] = 20;
         // -24 and 3 are 0xE8 0x03, the little endian form of 1000, which loadSpriteRecord treats
         // as removal.
         data[saveOffset++] = -24;
         data[saveOffset++] = 3;
         data[saveOffset++] = (byte) 0xFF;
      }
   }

   /**
    * Stores saveBuffer up to saveOffset as the only record of the "game" store and drops the
    * buffer; with no buffer the store is deleted. Preferences are saved afterwards in both cases.
    */
   public static final void saveGame() {
      RecordStore rs = null;
      try {
         if (saveBuffer != null) {
            rs = RecordStore.openRecordStore("game", true);
            if (rs.getNumRecords() > 0) {
               closeStore(rs);
               RecordStore.deleteRecordStore("game");
               rs = RecordStore.openRecordStore("game", true);
            }
            rs.addRecord(saveBuffer, 0, saveOffset);
            closeStore(rs);

            saveBuffer = null;
            // persistentObjects is dropped too, so loadPersistentData has to run again before the
            // next encodeSprite.
            persistentObjects = null;
         } else {
            RecordStore.deleteRecordStore("game");
         }
      } catch (Exception e) {
         closeStore(rs);
      }

      savePreferences();

      overrideIndex = -1;
   }

   /**
    * Reads the last "game" record into saveBuffer while icon 3 shows, restores the header through
    * the callbacks, then reloads the preferences.
    */
   public static final void loadGame() {
      overrideIndex = -5;
      repaintAndWait();

      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("game", true);

         saveBuffer = rs.getRecord(rs.getNextRecordID() - 1);
         saveOffset = 0;
         closeStore(rs);
      } catch (Exception e) {
         closeStore(rs);
      }
      // Reads the header written by loadPersistentData: every variable low byte first, then each
      // flag byte expanded to 8 flags, all with callbacks. The sprite records after it are left at
      // saveOffset for peekRecordKey and loadSpriteRecord.
      for (int i = 0; i < gameVars.length; i++) {
         setVar(i, (short) ((saveBuffer[saveOffset++] & 0x00FF) + ((saveBuffer[saveOffset++] & 0x00FF) << 8)), true);
      }
      for (int i = 0; i < flagBits.length; i++) {
         byte flags = saveBuffer[saveOffset++];
         for (int j = 0; j < 8; j++) {
            setFlag((i << 3) + j, (flags & (1 << j)) != 0, true);
         }
      }

      // Runs after the header, so the settings in the preference record override variables 0 to 3
      // and flags 0 to 2 from the save.
      loadPreferences();
   }

   /**
    * Returns the key of the record at saveOffset without moving: the slot byte of a persistent
    * record, or for a record starting with 0xFF the following flag byte read as signed;
    * Short.MIN_VALUE at the end of the buffer.
    */
   public static final int peekRecordKey() {
      int var;
      if (saveOffset >= saveBuffer.length) return Short.MIN_VALUE;
      var = saveBuffer[saveOffset] & 0xFF;
      if (var == 0xFF) {
         var = saveBuffer[saveOffset + 1];
      }
      return var;
   }

   /**
    * Meaningful for a record that starts with 0xFF, whose third byte is the type minus 256.
    */
   public static final int peekRecordType() {
      return (saveBuffer[saveOffset + 2] & 0xFF) + 256;
   }

   /**
    * Consumes one record at saveOffset into sprite i, applying each stored property through
    * setObjectField until the 0xFF end byte.
    */
   public static final void loadSpriteRecord(int i) {
      boolean wideCode = (saveBuffer[saveOffset++] & 0xFF) == 0xFF;
      // Skips the flag and type bytes after a 0xFF header; a persistent record has only its slot
      // byte.
      if (wideCode) saveOffset += 2;
      int var;
      while ((var = saveBuffer[saveOffset++] & 0xFF) != 0xFF) {
         final int val = (saveBuffer[saveOffset++] & 0xFF) + ((saveBuffer[saveOffset++] & 0xFF) << 8);
         // The removal marker moves the sprite to room -2 and frees it; reading continues to the
         // end byte.
         if (var == 20 && val == 1000) {
            setObjectField(i, 3, -2);
            freeSprite(i);
            continue;
         }
         setObjectField(i, var, val);
      }
   }

   /**
    * Drops the save buffer, removes sprites from slot 5 up (removeSprite frees those with property
    * 20 set), rebuilds the active list with images and plays transition 5.
    */
   public static final void resetGame() {
      saveBuffer = null;
      overrideIndex = -1;

      for (int i = sprites.length - 1; i >= 5; i--) {
         removeSprite(i);
      }
      rebuildActiveList(true);

      GameCanvas.refreshMapBuffer();
      runLoopFrames(5, STATE_OUTRO);
   }

   /**
    * True when the "game" store holds a record; opening with create set leaves an empty store
    * behind when none existed.
    */
   public static final boolean hasSavedGame() {
      boolean found = false;
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("game", true);

         rs.getRecord(rs.getNextRecordID() - 1);
         closeStore(rs);
         found = true;
      } catch (Exception e) {
         closeStore(rs);
      }
      return found;
   }

   /**
    * -3 shows the score table as a menu; a score of 0 or more is inserted before the first entry
    * it beats and saved. Returns whether it was inserted.
    */
   public static final boolean updateHighScores(int newScore) {
      boolean inserted = false;
      if (newScore == -3) {
         startMenu(0);
         setMessage(GameCanvas.decodeText(2));
         for (int i = 0; i < 5; i++) {
            // Used entries show their time as YYYY-MM-DD HH:MM with the score in brackets; empty
            // ones show text 3.
            if (highScoreValues[i] > 0) {
               final StringBuffer t = new StringBuffer(15);
               final Calendar c = Calendar.getInstance();
               c.setTime(new Date(highScoreTimes[i]));
               t.append(c.get(Calendar.YEAR));
               t.append('-');

               // Calendar months count from JANUARY, so adding 1 gives 1 to 12.
               int n = c.get(Calendar.MONTH) - Calendar.JANUARY + 1;
               if (n < 10) t.append('0');
               t.append(n);
               t.append('-');
               n = c.get(Calendar.DAY_OF_MONTH);
               if (n < 10) t.append('0');
               t.append(n);
               t.append(' ');
               n = c.get(Calendar.HOUR_OF_DAY);
               if (n < 10) t.append('0');
               t.append(n);
               t.append(':');

               n = c.get(Calendar.MINUTE);
               if (n < 10) t.append('0');
               t.append(n);

               addNumberedMenuItem(-1, t.toString().toCharArray(), -1, highScoreValues[i], false);
            } else {
               addMenuItem(-1, GameCanvas.decodeText(3), false);
            }
         }
         runMenu(false);
      }
      if (newScore >= 0) {
         for (int i = 0; i < 5; i++) {
            // Strictly greater, so a tie goes below the existing entry. [50, 40, 30, 0, 0] with 35
            // becomes [50, 40, 35, 30, 0]; the last entry drops off.
            if (newScore > highScoreValues[i]) {
               inserted = true;
               System.arraycopy(highScoreValues, i, highScoreValues, i + 1,
                     5 - i - 1);
               System.arraycopy(highScoreTimes, i, highScoreTimes, i + 1,
                     5 - i - 1);
               highScoreTimes[i] = System.currentTimeMillis();
               highScoreValues[i] = (short) newScore;
               savePreferences();
               return inserted;
            }
         }
      }
      return inserted;
   }

   /**
    * Turns value into a readable code: fields of the widths in p are cut from its low bits, a
    * 4-bit checksum is formed, every 5 bits become a symbol shifted by the checksum, and a
    * checksum symbol ends the code.
    */
   public static final char[] encodeCode(long value, int[] p) {
      int n = 0;

      for (int j = 0; j < p.length; j++) {
         n += p[j];
      }

      final StringBuffer code = new StringBuffer((n / 5) + 2);

      // The checksum starts at 0xEA, is XORed with each field and keeps its low 4 bits.
      int j = 0xEA;
      final int[] v = new int[p.length];
      // fill buffers and eval checksum
      for (int k = 0; k < v.length; k++) {
         v[k] = (int) (value & bitMask(p[k]));
         value >>>= p[k];
         j ^= v[k];
      }

      // reduce checksum (mod 16)
      j = j & 0x0F;

      int ii = 0;
      int jj = 0;
      int group = 0;
      int v5b;
      // Bits are taken lowest first from each field in turn, crossing field borders inside a
      // symbol; the 40 bits of codeFieldBits give 8 symbols.
      for (int k = 0; k < n; k += 5) {
         v5b = 0;
         for (int l = 0; l < 5; l++) {
            v5b |= ((v[ii] >> jj) & 0x01) << l;
            jj++;
            if (jj >= p[ii]) {
               jj = 0;
               ii++;
            }
         }

         // Adds the checksum mod 32: group 30 with checksum 5 becomes 3.
         v5b += j;
         if (v5b > 31) v5b -= 32;

         code.append(codeAlphabet[v5b]);
         // A space after each 3 symbols, so 8 symbols and the checksum read as "abc def ghK".
         if (++group == 3) {
            code.append(' ');
            group = 0;
         }
      }

      code.append(codeAlphabet[j & 0x1F]);

      return code.toString().toCharArray();
   }

   /**
    * Clears the level data so it is read afresh for the new world, then asks GameCanvas.loadLevel
    * for the room at x, y.
    */
   public static final void enterWorld(int world, int room, int x, int y) {
      currentWorld = world;
      currentLevel = -1;
      levelData = null;
      levelDataLength = -1;
      levelCount = -1;
      GameCanvas.loadLevel(room, -1, x, y, true);
   }

   /**
    * Entries whose image is null keep width and height 0.
    */
   public static final void loadIcons() {
      GameCanvas.openResourceIndex("/ICON.bin");
      icons = new Image[GameCanvas.getResourceCount("/ICON.bin")];
      iconWidths = new int[icons.length];
      iconHeights = new int[icons.length];

      for (int i = 0; i < icons.length; i++) {
         icons[i] = GameCanvas.loadImage("/ICON.bin", i, false);
         if (icons[i] != null) {
            iconWidths[i] = icons[i].getWidth();
            iconHeights[i] = icons[i].getHeight();
         }
      }
      GameCanvas.closeResourceIndex();
   }

   /**
    * While flag 3 is clear, sounds stays null.
    */
   public static final void loadSounds() {
      if (getFlag(3)) {
         GameCanvas.openResourceIndex("/SFX.bin");
         sounds = new byte[GameCanvas.getResourceCount("/SFX.bin")][];

         for (int i = 0; i < sounds.length; i++) {
            sounds[i] = GameCanvas.readResource("/SFX.bin", i);
         }

         GameCanvas.closeResourceIndex();
      }
   }

   public static final void loadAnimations() {
      // load all the animations
      GameCanvas.openResourceIndex("/ANIMATIONS.bin");
      GameCanvas.loadAnimationTable(GameCanvas.readResource("/ANIMATIONS.bin", 0));
      // The count comes from animImages, which must already be allocated by the table read
      // above.
      for (int i = 0; i < animImages.length; i++) {
         frameRects[i] = GameCanvas.readResource("/ANIMATIONS.bin", i + 1);
      }
      GameCanvas.closeResourceIndex();

      if (animImages.length < 8) {
         // few sprites: keep them all resident
         GameCanvas.openResourceIndex("/SPRITE.bin");
         for (int i = 0; i < animImages.length; i++)
            loadSprite(i);
         GameCanvas.closeResourceIndex();
      }
   }

   // Load a sprite.
   public static final void loadSprite(int i) {
      // Stores the image through GameCanvas.cacheImage; a mirrored copy is loaded as well when
      // spriteMirrored is set for it.
      GameCanvas.cacheImage(i, GameCanvas.loadImage("/SPRITE.bin", i, false));
      if (spriteMirrored[i])
         flippedImages[i] = GameCanvas.loadImage("/SPRITE.bin", i, true);
   }

   // Load object definitions.
   public static final void loadObjects() {
      // createSprite indexes these by type minus 256.
      GameCanvas.openResourceIndex("/OBJECT.bin");
      final int count = GameCanvas.getResourceCount("/OBJECT.bin");
      objectDefs = new byte[count][];
      for (int i = 0; i < count; i++) {
         objectDefs[i] = GameCanvas.readResource("/OBJECT.bin", i);
      }
      GameCanvas.closeResourceIndex();
   }

   /**
    * Enters the game state on the map view; a fresh game also resets play time and stats, counts a
    * session, saves the preferences and empties the sprite tables.
    */
   public static final void startNewGame(boolean fresh) {
      overlayActive = true;
      splashImage = null;
      if (fresh) {

         playTime = 0;
         sessionCount++;
         statValues = new long[3];

         savePreferences();
         resetWorld();
      }
      pendingState = STATE_GAME;
      applyRequestedState();

      battlePhase = 10;
      final String cheatPar;
      boolean cheat;

      // Variables 225, 215 and 236 are seeded, 215 with its callback.
      setVar(225, 10, false);
      setVar(215, 0, true);
      setVar(236, 32, false);

      // The "Cheat" application property, compared case-insensitively to YES, sets flag 2046 and
      // turns flag 2 on; flag 2 is not turned off here when it is absent.
      cheatPar = midlet.getAppProperty("Cheat");
      cheat = (cheatPar != null &&
            cheatPar.toUpperCase().equals("YES"));

      setFlag(2046, cheat, false);
      setFlag(2, (getFlag(2) | cheat), false);

      final Calendar calendar = Calendar.getInstance();
      // Two-digit year times 100 plus the month 1 to 12.
      setVar(214,
            (calendar.get(Calendar.YEAR) % 100) * 100 +
                  (calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1),
            false);

      setFlag(2047, false, false);
   }

   /**
    * Replaces the sprite tables with empty ones sized for 10 sprites and 5 type groups.
    */
   public static final void resetWorld() {

      spriteCount = 0;
      sprites = new short[10][];
      spriteFlags = new byte[10];
      dirtyRects = new long[10];
      dirtyList = new int[0];
      dirtyCount = 0;

      activeCount = 0;
      activeSprites = new short[0];
      slotIds = new short[5];
      slotSprites = new short[5][];
   }

   /**
    * Draws one step of transition phase: the first call sets up 16 steps, then each call draws
    * black bars from the top and bottom.
    */
   public static final void drawTransition() {
      if (blankScreen) {
         transitionDone = true;
         return;
      }

      final Graphics g = drawGraphics;
      g.translate(-g.getTranslateX(), -g.getTranslateY());

      if (transitionSteps < 0) {
         switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               transitionStep = 0;
               transitionSteps = 16;
               transitionDelay = 10;
               transitionBars = new int[2];
               // Bar step is half of screenHeight / 16 rounded up: height 208 gives (208 + 16) /
               // 16 >> 1 = 7 px.
               transitionBars[1] = (screenHeight + transitionSteps) / transitionSteps >> 1;
               transitionBars[0] = transitionBars[1];
               break;
            default:
               transitionDone = true;
               return;
         }
      }

      boolean horizontal = false;
      switch (phase) {
         case 3:
         case 4:
            // Phases 3 and 4 fall through with horizontal set: bars grow by bars[1] from the
            // edges, closing the screen. The others draw the background and bars of half height
            // minus bars[1], opening it. At height 208 the closing bars reach 112 px after 16
            // steps, past the half of 104.
            horizontal = true;
         case 0:
         case 1:
         case 2:
         case 5:
            if (!horizontal) drawSplashBackground(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            final int v = horizontal ? transitionBars[1] : (((screenHeight) >> 1) - transitionBars[1]);
            g.fillRect(0, 0, screenWidth, v);
            g.fillRect(0, screenHeight - v, screenWidth, v);

            transitionBars[1] += transitionBars[0];

            // Done after transitionSteps draws; runLoopFrames can force that by raising
            // transitionStep.
            transitionDone |= ++transitionStep >= transitionSteps;
            break;
      }

      // The final frame leaves a closing phase black and shows the background alone for the
      // others.
      if (transitionDone) {
         g.setClip(0, 0, screenWidth, screenHeight);
         if (horizontal) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
         }
         drawSplashBackground(g);
      }
   }

   /**
    * Runs a transition of the given phase under newState, repainting until drawTransition reports
    * done, then restores state and the override icon.
    */
   public static final void runLoopFrames(int type, int newState) {
      final int prevState = state;
      state = newState;
      phase = type;
      // Negative counters make drawTransition set itself up on the first frame.
      transitionStep = -1;
      transitionSteps = -1;
      transitionDone = false;

      final int oi = overrideIndex;
      overrideIndex = -1;

      long t0 = System.currentTimeMillis();
      long frames = 1L;
      while (!transitionDone) {
         needsRedraw = true;
         repaintAndWait();
         // dt is the average frame time since t0; the wait tops each frame up to transitionDelay,
         // and t0 moves by the wait so it does not count in the average.
         final int dt = (int) ((System.currentTimeMillis() - t0) / frames++);
         int wait;
         if (transitionDelay > 0 && (wait = transitionDelay - dt) > 0) {
            delay(wait);
            t0 += wait;
         }

         // A confirm action skips to the last step.
         if (pendingAction == 9) {
            transitionStep = transitionSteps;
            pendingAction = 0;
         }
      }

      needsRedraw = true;
      repaintAndWait();

      overrideIndex = oi;
      transitionBars = null;
      state = prevState;
   }

   /**
    * Background for transitions: in STATE_OUTRO and STATE_RESET, the splash image, else the battle
    * scene, else the map buffer while overlayActive is set.
    */
   public static final void drawSplashBackground(Graphics g) {
      switch (state) {
         case STATE_GAME:
         case STATE_MENU:
         case STATE_END:
         case STATE_MESSAGE:
            // don't draw if these states
            return;
         case STATE_OUTRO:
         case STATE_RESET:
            // A splash smaller than the screen gets splashColor around it.
            if ((splashWidth < screenWidth || splashHeight < screenHeight)) {
               g.setColor(splashColor);
               g.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (splashImage != null) {
               g.drawImage(splashImage, (screenWidth - splashWidth) >> 1, (screenHeight - splashHeight) >> 1, Graphics.TOP | Graphics.LEFT);
               return;
            }
            if (battlePhase != 10) {
               GameCanvas.renderBattle();
               return;
            }
            if (overlayActive) {
               g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY() + letterboxHalf);
               GameCanvas.paintBuffer(true);
               g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
            break;
      }
   }

   public static final void setPendingState(int i) {
      pendingState = i;
   }

   /**
    * Negative indexes return null.
    */
   public static short[] getObjectData(int i) {
      if (i >= 0) return sprites[i];
      return null;
   }

   /**
    * An existing slot id below 256 moves that sprite to the room and position; a type id of 256 or
    * more creates a sprite from its definition in the first free slot and returns that slot, or -1
    * for a negative id.
    */
   public static final short createSprite(int id, int room, int x, int y) {
      if (id < 0) return -1;
      if (id < 256 && id < sprites.length && sprites[id] != null) {
         // existing sprite: just move it
         final short[] s = sprites[id];
         // An active sprite marks its old rectangle dirty before moving.
         if ((spriteFlags[id] & 1) != 0) {
            GameCanvas.markDirty(id, s[4], s[5], s[17], s[18]);
         }
         s[3] = (short) room;
         s[4] = (short) x;
         s[5] = (short) y;
         rebuildActiveList(false);
         return (short) id;
      }
      // Below 5000 bytes of free memory a collection runs first.
      if (Runtime.getRuntime().freeMemory() < 5000L) {
         collectGarbage();
      }

      if (spriteCount + 1 > sprites.length) {
         sprites = (short[][]) resizeArray(sprites, spriteCount + 10);
         dirtyRects = (long[]) resizeArray(dirtyRects, spriteCount + 10);
         spriteFlags = (byte[]) resizeArray(spriteFlags, spriteCount + 10);
      }

      short j;
      for (j = 0; j < sprites.length && sprites[j] != null; j++) {
      }
      if (sprites[j] == null) {
         int k;
         byte[] src = objectDefs[id - 256];
         short dst[] = new short[src[0] & 0xFF];
         sprites[j] = dst;
         // Properties start at -1. The definition's values then go through setObjectField, so
         // type lists and attribute hooks are updated.
         for (k = 0; k < dst.length; k++) dst[k] = -1;
         k = 1;
         while (k < src.length) {
            setObjectField(j, src[k++] & 0xFF, (src[k++] & 0xFF) + ((src[k++] & 0xFF) << 8));
         }
         dirtyRects[j] = -1;
         // x and y are set only for a room of 0 or more; otherwise the definition's values remain.
         dst[3] = (short) room;
         if (room >= 0) {
            dst[4] = (short) x;
            dst[5] = (short) y;
         }

         short dir = dst[9];
         // Cleared so setObjectState does not return early when the stored direction already
         // equals the wanted one.
         dst[9] = -1;
         setObjectState(j, dir);
         spriteCount++;
         return j;
      }

      return -1;
   }

   // Creates a sprite next to the sprite currently being processed,
   // looking for a free position around it.
   public static final short placeAtCurrentObject(int what, boolean adaptToCollisions) {
      // The new sprite starts at the creator's position, takes its direction when its animation
      // has frames for it, and is pushed out by half the average size plus 3 in that direction
      // unless the creator's property 19 is nonzero.
      final short[] src = sprites[currentIndex];
      final short id = createSprite(what, src[3], src[4], src[5]);
      final short[] dst = sprites[id];

      final short type = dst[1];
      final boolean hasDirA = type == 4 || type == 256 || type == 1;

      try {
         // Exceptions from missing animation arrays are ignored and the direction stays as
         // created.
         if (hasDirA && animFrames[dst[7]][dst[8]].length > src[9]) {
            dst[9] = -1;
            setObjectState(id, src[9]);
         }
      } catch (Exception e) {
      }
      GameCanvas.isFrameReady(id);
      final short cx = src[4], cy = src[5];
      int x = cx, y = cy;
      final short dir = src[9];
      // hw and hh are the average of both sprites' sizes, so the offset clears the creator.
      final int hw = (src[17] + dst[17]) >> 1;
      final int hh = (src[18] + sprites[id][18]) >> 1;
      if (src[19] == 0) {
         x += dirTable[dir << 1] * (hw + 3);
         y += dirTable[(dir << 1) + 1] * (hh + 3);
      }
      final int ax = x, ay = y;

      final int oi = currentIndex;
      boolean found = false;
      // collisionAt tests the sprite in currentIndex, so the new sprite is made current during the
      // search.
      currentIndex = id;
      currentSprite = sprites[id];

      if (GameCanvas.collisionAt(x, y) != 0) {
         // Searches rings at 1 to 3 times half the average size plus 3; for each of 8 directions
         // it tries 5 points on the segment between the two neighbouring directions, at quarters
         // 2, 1, 3, 0, 4, so the middle first.
         final int[] priorityTable = new int[]{2, 1, 3, 0, 4};
         search:
         for (int radius = 1; radius <= 3; radius++) {
            for (int ad = 0; ad < 8; ad++) {
               final int dirA = (dir + ad + 7) & 7;
               final int dirB = (dir + ad + 1) & 7;
               final int dx = ((hw >> 1) + 3) * radius, dy = ((hh >> 1) + 3) * radius;
               final int lx = cx + dirTable[dirA << 1] * dx, rx = cx + dirTable[dirB << 1] * dx;
               final int ty = cy + dirTable[(dirA << 1) + 1] * dy, by = cy + dirTable[(dirB << 1) + 1] * dy;
               for (int i = 0; i < priorityTable.length; i++) {
                  x = lx + priorityTable[i] * ((rx - lx) >> 2);
                  y = ty + priorityTable[i] * ((by - ty) >> 2);
                  if (GameCanvas.collisionAt(x, y) == 0) {
                     found = true;
                     break search;
                  }
               }
            }
         }
      } else {
         found = true;
      }
      currentIndex = oi;
      currentSprite = sprites[oi];

      // no free place and not allowed to overlap
      if (!found && what >= 256 && !adaptToCollisions) {
         freeSprite(id);
         return -1;
      }
      // When overlapping is allowed, the first offset position is used.
      if (!found) {
         x = ax;
         y = ay;
      }

      sprites[id][4] = (short) x;
      sprites[id][5] = (short) y;
      // currentIndex is the creator again here, so the new sprite joins the active list only when
      // its creator is active.
      if ((spriteFlags[currentIndex] & 1) != 0) {
         int length = activeSprites.length;
         if (length <= activeCount) activeSprites = (short[]) resizeArray(activeSprites, length + 5);
         activeSprites[activeCount++] = id;
         spriteFlags[id] |= 1;
      }
      return id;
   }

   /**
    * Returns 0 when the current sprite can stand at x, y; otherwise 133 for overlap with another
    * active sprite, 130 for a type 1 sprite leaving the view, or the nonzero code of
    * GameCanvas.checkTiles.
    */
   public static final int collisionAt(int x, int y) {
      final short[] cs = sprites[currentIndex];
      // Its own position never collides.
      if (x == cs[4] && y == cs[5]) {
         return 0;
      }

      // w and h are half the size less 2; px and py are the target in halved coordinates.
      final int w = (cs[17] >> 1) - 2, h = (cs[18] >> 1) - 2;
      final int px = x >> 1, py = y >> 1;
      final int xsa = w >> 2, ysa = h >> 2;
      final short dir = directionTo(currentIndex, x, y, false);
      int gx = x, gy = y;
      int gw = w, gh = h;

      // For the player reach is -1 and the box is narrowed by the facing direction 0, 2, 4 or 6;
      // sx 1 also halves both heights in the overlap test.
      final short reach = currentIndex == playerObject ? (short) -1 : cs[22];
      int sx = 0;
      if (currentIndex == playerObject) {
         sx = 1;
         switch (cs[9]) {
            case 0:
               gh += reach;
               break;
            case 2: {
               final int half = gw >> 1;
               gx += half - reach;
               gw = half + reach;
               break;
            }
            case 4: {
               final int half = gh >> 1;
               gy += half - reach;
               gh = half + reach;
               break;
            }
            case 6:
               gw = (gw >> 1) + reach;
               break;
         }
      }

      final int ax = gx - (gw >> 1), ay = gy - (gh >> 1);

      // Sprites with property 19 nonzero skip the sprite test; the others are blocked by active
      // sprites with property 19 zero, an animation and more than 21 properties.
      if (cs[19] == 0) {
         final short[] cols = activeSprites;
         final int sc = activeCount;
         for (int i = 0; i < sc; i++) {
            final short id = cols[i];
            final short[] ds = sprites[id];

            if (id != currentIndex &&
                  ds != null && ds.length > 21 &&
                  ds[19] == 0 &&
                  ds[7] != -1) {
               final short dw = ds[17], dh = ds[18];
               final int dX = ds[4] - (dw >> 1);
               final int dY = ds[5] - (dh >> 1);

               // Edges are inclusive, so touching rectangles count as overlapping.
               if (ax + gw >= dX && ax <= dX + dw && ay + (gh >> sx) >= dY && ay <= dY + (dh >> sx)) {
                  return 133;
               }
            }
         }
      }

      // Type 1 sprites must stay inside the view and get 130 otherwise. placeAtCurrentObject
      // treats any nonzero code as blocked.
      switch (cs[1]) {
         case 1:
            if (px - xsa - cameraX >= 0 && px + xsa - cameraX <= viewWidth &&
                  py - ysa - cameraY >= 0 && py + ysa - cameraY <= viewHeight) {
               int cd;
               if ((cd = GameCanvas.checkTiles(px, py, 2, 3, dir)) != 0)
                  return cd;
               break;
            }
            return 130;
         default: {
            int cd;
            if ((cd = GameCanvas.checkTiles(px, py, 1, 3, dir)) != 0)
               return cd;
            break;
         }
      }
      return 0;
   }

   /**
    * Frees a sprite whose property 20 is not -1, after running its event 31 when it has one;
    * returns whether it was freed. Sprites with 20 or fewer properties are not removed here.
    */
   public static final boolean removeSprite(int id) {
      if (id < 0) return false;

      short[] s = sprites[id];
      if (s == null) return false;

      final short removal = s.length <= 20 ? (short) -1 : s[20];

      if (removal != -1) {
         if (s[2] != 0 && s[31] >= 0) {
            GameCanvas.runSceneEvent(id, -1, 31, false, -1);
         }
         // Checked again because event 31 can set property 20 back to -1 and keep the sprite.
         if (s[20] != -1) {
            GameCanvas.markDirty(id, s[4], s[5], s[17], s[18]);
            spriteFlags[id] &= ~1;
            freeSprite(id);
            return true;
         }
      }
      return false;
   }

   // Hide a sprite and, if a permanent one, keep an empty slot for it.
   public static final void freeSprite(int id) {
      // Leaves its type group first while the property array still exists, since removeSlotOwner
      // reads property 1.
      removeSlotOwner(id);
      spriteFlags[id] &= ~1;
      if ((spriteFlags[id] & 4) == 0) {
         sprites[id] = null;
         spriteCount--;
         return;
      }
      // Flag 8 and the empty array make encodeSprite write a removal record, and rebuildActiveList
      // skips the slot.
      spriteFlags[id] |= 8;
      sprites[id] = new short[0];
   }

   // Perform logic frame actions on sprites; a non-positive time only refreshes them.
   public static final void updateSprites(int dtw) {
      // Walks every slot with currentIndex as cursor: hidden sprites lose their active flag,
      // removable ones are freed, the rest update visibility, run timers when dtw is positive,
      // animate when visible and mark their old rectangle dirty when they changed. Variable 235
      // holds the slot during the pass and is restored after.
      final short lastAux = gameVars[235];
      final int oi = currentIndex;
      final short[][] sprites = GameState.sprites;
      final byte[] flags = GameState.spriteFlags;
      final boolean isReverse;

      // The sign selects the mode and the magnitude is the elapsed time.
      if (isReverse = (dtw <= 0)) dtw = -dtw;

      final int max = GameState.sprites.length;
      boolean storePlayerPos = !isReverse;
      currentIndex = 0;
      while (currentIndex < max) {
         final int i = currentIndex;
         currentSprite = sprites[i];

         if (isSpriteHidden(i, true)) {
            flags[i] &= ~1;
         } else {
            gameVars[235] = (short) i;

            // A refresh pass does not call removeSprite.
            if (isReverse || !removeSprite(i)) {
               final short[] cs = sprites[i];
               final int length = cs.length;
               // Visible means in the current room (currentLevel) and overlapping the hit
               // rectangle, in halved coordinates.
               final boolean inView = cs[3] == currentLevel &&
                     (cs[4] + (cs[17] >> 1)) >> 1 > hitX && (cs[4] - (cs[17] >> 1)) >> 1 < hitX + bufferImageWidth &&
                     (cs[5] + (cs[18] >> 1)) >> 1 > hitY && (cs[5] - (cs[18] >> 1)) >> 1 < hitY + bufferImageHeight;
               final boolean wasInView = (flags[i] & 1) != 0;

               // Newly visible sprites are appended; leaving the view clears the flag, and
               // sortActiveSprites drops them later.
               if (inView) {
                  if (!wasInView) {
                     short[] arr = activeSprites;
                     if (activeCount >= arr.length) arr = activeSprites = (short[]) resizeArray(arr, activeCount + 5);
                     arr[activeCount++] = (short) i;
                     flags[i] |= 1;
                  }
               } else {
                  flags[i] &= ~1;
               }
               final short oldroom = cs[3], oldx = cs[4], oldy = cs[5];
               final short oldwidth = cs[17], oldheight = cs[18], oldz = cs[10];
               final short oldframe = cs[7];

               if (!isReverse) {
                  // timed move
                  if (length > 33 && cs[33] >= 0) {
                     // Timed move: property 33 is the event and 34 a countdown that loses a tenth
                     // of the time; the event runs whenever 34 is negative after the decrease.
                     cs[34] -= dtw / 10;
                     if (cs[34] < 0) {
                        GameCanvas.runSceneEvent(i, -1, 33, true, -1);
                     }
                  }

                  // timed touch
                  if (length > 29 && cs[26] >= 0) {
                     // Touch: 26 event, 27 countdown, 28 reload, 29 group mask; the area is the
                     // sprite's box grown by 1 px on each side. Touching with group 1 stops the
                     // player position store below.
                     final short room = cs[3];
                     final int w = cs[17] + 2, h = cs[18] + 2;
                     final int x = cs[4] - (w >> 1);
                     final int y = cs[5] - (h >> 1);
                     final short group = cs[29];
                     hits = findSpritesInArea(room, x, y, x + w, y + h, group, false, -1, -1, true);

                     if (hits.length > 0) {
                        if (group == 1) storePlayerPos = false;
                        cs[27] -= dtw;
                        // The countdown refills by property 28, keeping the remainder; an empty
                        // area resets it to 0.
                        if (cs[27] < 0) {
                           GameCanvas.runSceneEvent(i, -1, 26, false, hits[0]);
                           cs[27] += cs[28];
                        }
                     } else cs[27] = 0;
                  }

                  // timed action in front of the sprite
                  if (length > 40 && cs[36] >= 0) {
                     // Front area: 36 event, 37 countdown, 38 reload, 39 group mask, 40 range.
                     int sx = cs[4] - (cs[17] >> 1);
                     int sy = cs[5] - (cs[18] >> 1);
                     // Range r >= 0 gives a square of 16r + 2 placed ahead by facing: r 2 gives
                     // near 16, size 34, far 26, and facing up shifts it 16 left and 26 up. A
                     // negative r gives a square of -16r centred on the sprite.
                     final int range = cs[40] << 1;
                     int size;
                     if (range < 0) {
                        size = -range << 3;
                        final int half = size >> 1;
                        sx -= half - (cs[17] >> 1);
                        sy -= half - (cs[18] >> 1);
                     } else {
                        final int near = range >> 1 << 3;
                        size = (range << 3) + 2;
                        final int far = size - 8;
                        switch (cs[9]) {
                           case 0:
                              sx -= near;
                              sy -= far;
                              break;
                           case 1:
                              sy -= far;
                              break;
                           case 2:
                              sy -= near;
                              break;
                           case 4:
                              sx -= near;
                              break;
                           case 5:
                              sx -= far;
                              break;
                           case 6:
                              sx -= far;
                              sy -= near;
                              break;
                           case 7:
                              sx -= far;
                              sy -= far;
                              break;
                        }
                     }
                     hits = findSpritesInArea(cs[3], sx - 1, sy - 1, sx + size, sy + size, cs[39], false, -1, -1, true);
                     if (hits.length > 0) {
                        cs[37] -= dtw;
                        if (cs[37] < 0) {
                           GameCanvas.runSceneEvent(i, -1, 36, false, hits[0]);
                           cs[37] += cs[38];
                        }
                     } else cs[37] = 0;
                  }

                  // events based on time
                  if (length > 23 && cs[23] >= 0 || length > 43 && cs[35] >= 0) {
                     // Timed events: 23 event, 24 countdown, 25 period; property 35 is a movement
                     // mode handled through updatePlayerAction.
                     int steps = 1;
                     short tm = cs[25];

                     // player controlled sprites run several short steps
                     if (length > 43 && cs[35] == 1000) {
                        tm = 25;
                        steps = 6;
                     }

                     // The player counts the full time, other visible sprites a quarter and the
                     // rest an eighth, at least 1: dtw 40 gives 40, 10 and 5.
                     final int mTime = i == playerObject ? dtw : Math.max(inView
                           ? dtw >> 2 : dtw >> 3, 1);

                     if (cs[24] >= 0) cs[24] -= mTime;
                     // Each loop runs the event and movement once and adds the period, at most
                     // steps times per tick, so a long frame does not catch up without limit.
                     while (cs[24] < 0) {
                        if (steps-- <= 0) break;
                        if (cs[23] >= 0)
                           GameCanvas.runSceneEvent(i, -1, 23, false, -1);

                        if (length > 43 && cs[35] >= 0) {
                           updatePlayerAction(i);

                           // Property 41's event fires when x and y equal properties 42 and 43.
                           if (cs[41] >= 0 && cs[4] == cs[42] && cs[5] == cs[43]) {
                              GameCanvas.runSceneEvent(i, -1, 41, false, -1);
                           }

                           // When the player changes room the pass ends here, without the sort
                           // below or restoring currentIndex and variable 235.
                           if (i == playerObject && cs[3] != oldroom) return;
                        }

                        cs[24] += tm;
                     }
                  }
               }

               // Property 7 of -1 means no animation to advance.
               if (inView && cs[7] != -1) {
                  GameCanvas.updateSprite(i, dtw);
               }

               // If the sprite changed, mark its previous location as invalid.
               if (inView && (oldroom != cs[3] || oldx != cs[4] || oldy != cs[5] ||
                     oldwidth != cs[17] || oldheight != cs[18] ||
                     oldz != cs[10] || oldframe != cs[7]) && oldframe != -1) {
                  GameCanvas.markDirty(i, oldx, oldy, oldwidth, oldheight);
               }
            }
         }
         currentIndex++;
      }

      // Drops sprites that left the view from the end of the active list.
      sortActiveSprites(false);

      currentIndex = oi;
      gameVars[235] = lastAux;

      // A touch by group 1 or a refresh pass leaves variables 213 and 212 unchanged.
      if (storePlayerPos) {
         gameVars[213] = playerData[4];
         gameVars[212] = playerData[5];
      }
   }

   /**
    * For movement mode 1000 with animation state 0 or 1, turns the queued direction into a 2-unit
    * move; action 9 runs event 30 of the first sprite in front of the player.
    */
   public static final void updatePlayerAction(int index) {
      final short[] cs = sprites[index];

      switch (cs[35]) {
         case 1000:
            switch (cs[8]) {
               case 0:
               case 1: {
                  short cx = cs[4];
                  short cy = cs[5];
                  final short ox = cx, oy = cy;

                  switch (pendingAction) {
                     case 1:
                        cy -= 2;
                        break;
                     case 2:
                        cx += 2;
                        break;
                     case 3:
                        cy += 2;
                        break;
                     case 4:
                        cx -= 2;
                        break;
                     case 5:
                        cx -= 2;
                        cy -= 2;
                        break;
                     case 6:
                        cx += 2;
                        cy -= 2;
                        break;
                     case 7:
                        cx -= 2;
                        cy += 2;
                        break;
                     case 8:
                        cx += 2;
                        cy += 2;
                        break;
                  }

                  // With no move, a walking state 1 goes back to 0.
                  if (cx == ox && cy == oy) {
                     if (cs[8] == 1)
                        GameCanvas.setAnimation(index, 8, 0, -1, false);
                     break;
                  }
                  GameCanvas.tryMoveTo(cx, cy);
                  GameCanvas.setAnimation(index, 8, 1, -1, false);
                  break;
               }
            }

            // player action: look for a sprite in front of the player
            if (pendingAction == 9) {
               int x = playerData[4];
               int y = playerData[5];
               final short w = playerData[17];
               final short h = playerData[18];

               // The front box is three quarters of the width wide: a 16x16 player at 100, 100
               // facing up searches x 92 to 104 and y 84 to 100.
               final int hw = w >> 1;
               final int hh = h >> 1;
               final int qw = hw >> 1;

               final int sw = w * 3 >> 2;
               int sh = h;

               switch (playerData[9]) {
                  case 0:
                     x -= hw;
                     y -= h;
                     break;
                  case 2:
                     y -= hh;
                     break;
                  case 4:
                     x -= hw;
                     y += qw;
                     sh = hh;
                     break;
                  case 6:
                     x -= sw;
                     y -= hh;
                     break;
               }

               // Only sprites whose property 30 is not -1 count; the first hit gets event 30 with
               // the player as argument.
               hits = findSpritesInArea(playerData[3], x, y, x + sw, y + sh, -1, false, 30, -1, false);

               if (hits.length > 0) {
                  GameCanvas.setAnimation(index, 8, 0, -1, false);
                  final int target = hits[0];
                  if (target >= 0) {
                     GameCanvas.runSceneEvent(target, -1, 30, false, playerObject);
                  }
               }

               pendingAction = 0;
               currentKey = 0;
            }

            // Unless currentKey is set, the action is used once.
            if (currentKey == 0) {
               pendingAction = 0;
            }
            break;
      }
   }

   // One step of a camera pan: moves the view at most 8 px toward its target on each axis.
   public static final void scrollCamera(int unused) {
      cameraX += Math.max(-8, Math.min(8, targetCameraX - cameraX));
      cameraY += Math.max(-8, Math.min(8, targetCameraY - cameraY));
      mapDirty = true;
   }

   // Moves the camera when the player nears the edge of the view it is heading to.
   public static final void updateCamera(boolean forceUpdate) {
      // Works in halved coordinates. The facing direction selects one or two edge strips a quarter
      // of the focus size wide; when the player's 4 px box relative to the camera touches one,
      // leaves the level area, is not in mode 1000, or forceUpdate is set, a new camera position
      // is computed and applied at once if it differs.
      if (playerData == null) return;

      final int x = playerData[4] >> 1;
      final int y = playerData[5] >> 1;
      int area_x0 = 0;
      int area_y0 = 0;
      int area_w0 = 0;
      int area_h0 = 0;
      int area_x1 = 0;
      int area_w1 = 0;
      int area_h1 = 0;

      final int xx = x - cameraX - 2;
      final int yy = y - cameraY - 2;
      // The target centres the player by subtracting the focus size.
      int targetX = x - focusWidth;
      int targetY = y - focusHeight;

      switch (playerData[9]) {
         case 0:
            area_x0 = 0;
            area_y0 = 0;
            area_w0 = levelWidth;
            area_h0 = focusHeight >> 2;
            break;
         case 1:
            area_x0 = 0;
            area_y0 = 0;
            area_w0 = levelWidth;
            area_h0 = focusHeight >> 2;
            area_x1 = levelWidth - (focusWidth >> 2);
            area_w1 = focusWidth >> 2;
            area_h1 = levelHeight;
            break;
         case 2:
            area_x0 = levelWidth - (focusWidth >> 2);
            area_y0 = 0;
            area_w0 = focusWidth >> 2;
            area_h0 = levelHeight;
            break;
         case 3:
            area_x0 = 0;
            area_y0 = levelHeight - (focusHeight >> 2);
            area_w0 = levelWidth;
            area_h0 = focusHeight >> 2;
            area_x1 = levelWidth - (focusWidth >> 2);
            area_w1 = focusWidth >> 2;
            area_h1 = levelHeight;
            break;
         case 4:
            area_x0 = 0;
            area_y0 = levelHeight - (focusHeight >> 2);
            area_w0 = levelWidth;
            area_h0 = focusHeight >> 2;
            break;
         case 5:
            area_x0 = 0;
            area_y0 = levelHeight - (focusHeight >> 2);
            area_w0 = levelWidth;
            area_h0 = focusHeight >> 2;
            area_x1 = 0;
            area_w1 = focusWidth >> 2;
            area_h1 = levelHeight;
            break;
         case 6:
            area_x0 = 0;
            area_y0 = 0;
            area_w0 = focusWidth >> 2;
            area_h0 = levelHeight;
            break;
         case 7:
            area_x0 = 0;
            area_y0 = 0;
            area_w0 = levelWidth;
            area_h0 = focusHeight >> 2;
            area_x1 = 0;
            area_w1 = focusWidth >> 2;
            area_h1 = levelHeight;
            break;
      }

      if (forceUpdate ||
            area_x0 + area_w0 >= xx && area_x0 <= xx + 4 && area_y0 + area_h0 >= yy && area_y0 <= yy + 4 ||
            area_x1 + area_w1 >= xx && area_x1 <= xx + 4 && area_h1 >= yy && 0 <= yy + 4 ||
            levelWidth < xx + 2 || 0 > xx + 2 + 1 ||
            levelHeight < yy + 2 || 0 > yy + 2 + 1 ||
            playerData[35] != 1000) {

         // Moves the target half a focus size ahead: x 100 and focusWidth 60 facing right give 40
         // + 30 = 70, snapped to 64 below.
         if (followCamera) {
            switch (playerData[9]) {
               case 0:
                  targetY -= focusHeight >> 1;
                  break;
               case 2:
                  targetX += focusWidth >> 1;
                  break;
               case 4:
                  targetY += focusHeight >> 1;
                  break;
               case 6:
                  targetX -= focusWidth >> 1;
                  break;
            }
         }

         // check for edges of the level
         if (targetX < 0) {
            targetX = 0;
         } else if (targetX + viewWidth > mapPixelWidth >> 1) {
            targetX = (mapPixelWidth >> 1) - viewWidth;
         }
         if (targetY < 0) {
            targetY = 0;
         } else if (targetY + viewHeight > mapPixelHeight >> 1) {
            targetY = (mapPixelHeight >> 1) - viewHeight;
         }

         // Snapped down to multiples of 8.
         targetCameraX = targetX & ~7;
         targetCameraY = targetY & ~7;

         if (cameraX != targetCameraX || cameraY != targetCameraY) {
            cameraX = targetCameraX;
            cameraY = targetCameraY;

            // A jump rather than a scroll: icon 3 shows while the buffer is redrawn, the active
            // list is rebuilt and every active sprite gets flag 2.
            mapDirty = true;
            overrideIndex = -5;
            repaintAndWait();

            GameCanvas.refreshMapBuffer();

            rebuildActiveList(false);
            for (int i = activeCount - 1; i >= 0; i--) {
               spriteFlags[activeSprites[i]] |= 2;
            }
            GameCanvas.refreshMapBuffer();
            overrideIndex = -1;
         }
      }
   }

   // Rebuild the list of active sprites: those in the current room that intersect the view.
   public static final void rebuildActiveList(boolean reloadSheets) {
      // Considers sprites with property 2 equal to 1: each gets flag 2 and flag 1 set to its
      // visibility, and visible ones are also appended to dirtyList.
      byte count = 0;
      final short[] tmp = new short[spriteCount];
      final int max = sprites.length;

      for (int i = 0; i < max; i++) {
         final short[] cs = sprites[i];

         if (cs != null && cs.length != 0 && cs[2] == 1) {
            final short x1 = cs[4];
            final int hw1 = cs[17] >> 1;
            final short y1 = cs[5];
            final int hh1 = cs[18] >> 1;

            final boolean vis = (cs[3] == currentLevel) &&
                  (((x1 + hw1) >> 1) > hitX) && (((x1 - hw1) >> 1) < hitX + bufferImageWidth) &&
                  (((y1 + hh1) >> 1) > hitY) && (((y1 - hh1) >> 1) < hitY + bufferImageHeight);

            spriteFlags[i] = (byte) ((spriteFlags[i] & (~1)) | (vis ? 1 : 0) | 2);
            if (vis) {
               if (dirtyList.length <= dirtyCount)
                  dirtyList = (int[]) resizeArray(dirtyList, dirtyCount + 10);
               dirtyList[dirtyCount++] = i;
               tmp[count++] = (short) i;
            }
         }
      }
      activeCount = count;
      // A new array of exactly count entries replaces the list.
      activeSprites = new short[count];
      System.arraycopy(tmp, 0, activeSprites, 0, activeCount);

      sortActiveSprites(true);

      if (reloadSheets) {
         // Missing images of active sprites are loaded on demand; already loaded ones get
         // frameStartTime as their last use.
         for (int i = 0, limit = activeCount; i < limit; i++) {
            short spr;
            if ((spr = sprites[activeSprites[i]][7]) >= 0) {
               if (animImages[spr] == null) {
                  loadSprite(spr);
               } else {
                  animImageTimes[spr] = frameStartTime;
               }
            }
         }
      }
   }

   // Sorts the active sprites by Y position and drops inactive ones from the end.
   public static final void sortActiveSprites(boolean recycle) {
      // Sort keys are y (property 5), -100 for sprites with property 19 nonzero so they come
      // first, and 10000 for inactive or empty slots so they go last. Passes repeat while a swap
      // happened and recycle is set; an inactive sprite sets both recycle and doPack.
      final short[] s = activeSprites;
      final byte[] flags = spriteFlags;
      final short[][] sprites = GameState.sprites;
      boolean doPack = false;
      final int ac = activeCount;

      boolean doSwap;
      do {
         doSwap = false;
         for (int i = 1; i < ac; i++) {
            final short pk = s[i - 1];
            final short[] ps = sprites[pk];
            final short ck = s[i];
            final short[] cs = sprites[ck];

            short py = 10000;
            if (ps != null && ps.length > 0) {
               if ((flags[pk] & 1) == 0) {
                  recycle = true;
                  doPack = true;
                  py = 10000;
               } else {
                  py = ps[5];
                  if (ps[19] != 0) py = -100;
               }
            }

            short cy = 10000;
            if (cs != null && cs.length > 0) {
               if ((flags[ck] & 1) == 0) {
                  recycle = true;
                  doPack = true;
                  py = 10000;
               } else {
                  cy = cs[5];
                  if (cs[19] != 0) cy = -100;
               }
            }
            if (py > cy) {
               // When two overlapping sprites change order, their shared rectangle is marked dirty
               // for both, centred at its middle.
               if (py != 10000 && cy != 10000) {
                  final short pw = ps[17];
                  final int px0 = ps[4] - (pw >> 1);
                  final short ph = ps[18];
                  final int py0 = ps[5] - (ph >> 1);
                  final short cw = cs[17];
                  final int cx0 = cs[4] - (cw >> 1);
                  final short ch = cs[18];
                  final int cy0 = cs[5] - (ch >> 1);
                  // redraw the overlapping area of both sprites
                  if (px0 + pw >= cx0 && px0 <= cx0 + cw && py0 + ph >= cy0 && py0 <= cy0 + ch) {
                     final int px1 = px0 + pw;
                     final int py1 = py0 + ph;
                     final int cx1 = cx0 + cw;
                     final int cy1 = cy0 + ch;
                     final int right = px1 < cx1 ? px1 : cx1;
                     final int bottom = py1 < cy1 ? py1 : cy1;
                     final int left = px0 > cx0 ? px0 : cx0;
                     final int top = py0 > cy0 ? py0 : cy0;
                     final int w = right - left;
                     final int h = bottom - top;
                     final int mx = left + (w >> 1);
                     final int my = top + (h >> 1);
                     GameCanvas.markDirty(pk, mx, my, w, h);
                     GameCanvas.markDirty(ck, mx, my, w, h);
                  }
               }
               short swap = s[i - 1];
               s[i - 1] = s[i];
               s[i] = swap;
               if (i > 1) i -= 1;
               doSwap = recycle;
            }
         }
      } while (doSwap);

      // Trailing inactive entries are cut off by lowering activeCount.
      if (doPack) {
         int pitch;
         for (pitch = ac - 1; pitch >= 0 && (flags[s[pitch] & 0xFF] & 1) == 0; pitch--) {
         }
         activeCount = pitch + 1;
      }
   }

   /**
    * Sets property what of sprite index to v as a short, ignoring an invalid index, a free slot or
    * a short array. For sprites with property 2 nonzero it keeps type groups, animation, dirty
    * marks and visibility in step.
    */
   public static final void setObjectField(int index, int what, int v) {
      if (index != -1 &&
            index < sprites.length &&
            sprites[index] != null &&
            sprites[index].length > what) {

         final short value = (short) v;
         final short[] ds = sprites[index];
         // Property 2 of 0 stores the raw value with no side effects.
         if (ds[2] == 0) {
            ds[what] = (short) v;
            return;
         }

         short old_room = -1, old_x = -1, old_y = -1, old_w = -1, old_h = -1, old_z = -1, old_df = -1;
         boolean wasVisible = false;

         if (ds.length >= 20) {
            old_room = ds[3];
            old_x = ds[4];
            old_y = ds[5];
            old_w = ds[17];
            old_h = ds[18];
            old_z = ds[11];
            old_df = ds[7];
            wasVisible = (spriteFlags[index] & 1) != 0;
         }

         switch (what) {
            case 1:
               // Property 1 moves the sprite between type groups.
               if (value != ds[what]) {
                  if (ds[what] != -1) removeSlotOwner(index);
                  ds[what] = value;
                  addSlotOwner(index, value);
               }
               break;
            case 7:
            case 8:
            case 9:
               // Animation, state and direction go to GameCanvas.setAnimation instead of being
               // stored here.
               GameCanvas.setAnimation(index, what, value, -1, false);
               break;
            case 20:
               // Setting property 20 from negative to 0 or more moves a sprite without an event 31
               // to room -2.
               if (ds[what] < 0 && value >= 0 && ds[31] < 0) {
                  ds[3] = -2;
               }

               ds[what] = value;
               break;
            default:
               ds[what] = value;
               break;
         }

         if (ds.length >= 20) {
            // If the sprite has moved or changed, don't forget to redraw it.
            if (old_room != ds[3] || old_x != ds[4] ||
                  old_y != ds[5] || old_w != ds[17] ||
                  old_h != ds[18] || old_z != ds[11] ||
                  old_df != ds[7]) {
               // The old rectangle is marked dirty when anything drawn changed.
               GameCanvas.markDirty(index, old_x, old_y, old_w, old_h);
            }

            final boolean isVisible = (ds[3] == currentLevel &&
                  (ds[4] + (ds[17] >> 1)) >> 1 > hitX &&
                  (ds[4] - (ds[17] >> 1)) >> 1 < hitX + bufferImageWidth &&
                  (ds[5] + (ds[18] >> 1)) >> 1 > hitY &&
                  (ds[5] - (ds[18] >> 1)) >> 1 < hitY + bufferImageHeight);
            // A change of visibility updates flag 1 and rebuilds the whole active list.
            if (isVisible != wasVisible) {
               if (isVisible) {
                  spriteFlags[index] |= 1;
               } else {
                  spriteFlags[index] &= ~1;
               }

               rebuildActiveList(false);
            }
         }
      }
   }

   // Add a sprite to the list of sprites of the given type.
   public static final void addSlotOwner(int n, int value) {
      // Uses the group whose id equals value, else the first free group (id 0); the tables grow by
      // 5 when full. The sprite is appended to the group's array, which grows by one per call.
      int free = -1, found = -1;
      for (int i = 0; i < slotIds.length; i++) {
         if (slotIds[i] == 0 && free == -1) {
            free = i;
         } else if (slotIds[i] == value) {
            found = i;
            break;
         }
      }

      if (found == -1) {
         if (free == -1) {
            free = slotIds.length;
            slotIds = (short[]) resizeArray(slotIds, slotIds.length + 5);
            slotSprites = (short[][]) resizeArray(slotSprites, slotIds.length);
         }

         slotIds[free] = (short) value;
         found = free;
      }

      final short[] aux = slotSprites[found];
      short[] aux2;
      if (aux == null) {
         slotSprites[found] = aux2 = new short[1];
      } else {
         slotSprites[found] = aux2 = (short[]) resizeArray(aux, aux.length + 1);
      }

      aux2[aux2.length - 1] = (short) n;
   }

   // Remove a sprite from the list of sprites of its type.
   public static final void removeSlotOwner(int n) {
      // Finds the group of the sprite's property 1; a one-member group is cleared and freed,
      // otherwise the matching entry is replaced by the last and the array shrinks by one.
      for (int i = 0; i < slotIds.length; i++) {
         if (slotIds[i] == sprites[n][1]) {
            final short[] aux = slotSprites[i];
            final int len = aux.length;
            if (len == 1) {
               slotSprites[i] = null;
               slotIds[i] = 0;
               return;
            }

            for (int j = 0; j < len; j++) {
               if ((aux[j] & 0xFF) == n) {
                  aux[j] = aux[len - 1];
                  slotSprites[i] = (short[]) resizeArray(slotSprites[i], len - 1);
                  break;
               }
            }

            return;
         }
      }
   }

   // Checks if a sprite is missing, or (when checkDist is set) in another room or far from the player.
   public static final boolean isSpriteHidden(int n, boolean checkDist) {
      // Free, empty and non-sprite slots (property 2 not 1) are hidden. A pending removal
      // (property 20 of 0 or more) is not hidden, so updateSprites reaches it. Room -1 skips the
      // distance checks, a timed mover (property 33 set) stays in view, others more than 256 units
      // from the player on either axis are hidden.
      short[] s;
      if ((s = sprites[n]) != null && s.length != 0 && s[2] == 1) {
         if (s[20] >= 0) return false;
         if (checkDist && s[3] != -1) {
            if (s[3] != currentLevel) {
               return true;
            }
            if (s[33] != -1) {
               return false;
            }

            final short x = s[4], y = s[5];
            int dx = x - playerData[4];
            if (dx < 0) dx = -dx;
            int dy = y - playerData[5];
            if (dy < 0) dy = -dy;
            if (dx > 256 || dy > 256) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   /**
    * Returns the slots of sprites in room whose box overlaps x0..x1, y0..y1, edges included,
    * searching groups whose id shares a bit with group (-1 for all). Hidden, removed, mode 1001
    * and current sprites are skipped; with property not -1, match keeps sprites where it equals
    * val, otherwise where it differs.
    */
   public static final int[] findSpritesInArea(int room, int x0, int y0, int x1, int y1,
                                               int group, boolean collectAll, int property,
                                               int val, boolean match) {

      int[] ret = new int[20];
      int ac = 0;
      final int max = slotIds.length;
      for (int i = 0; i < max; i++) {
         if ((group == -1 || (slotIds[i] & group) != 0) && slotSprites[i] != null) {
            final short[] ss = slotSprites[i];
            final int ln = ss.length;
            for (int j = 0; j < ln; j++) {
               final int h = ss[j] & 0xFFFF;
               final short[] ds = sprites[h];
               if (!isSpriteHidden(h, false) &&
                     ds[35] != 1001 &&
                     ds[20] == -1 &&
                     h != currentIndex) {
                  final short t = ds[3];
                  final short w = ds[17], h2 = ds[18];
                  final int x = ds[4] - (w >> 1);
                  final int y = ds[5] - (h2 >> 1);

                  if (room == t &&
                        x0 <= x + w && x1 >= x && y0 <= y + h2 && y1 >= y &&
                        (property == -1 ||
                              (ds[property] != val || match) && (ds[property] == val || !match))) {

                     if (ac >= ret.length) {
                        ret = (int[]) resizeArray(ret, ac + 20);
                     }

                     ret[ac++] = h;

                     // Without collectAll the first hit returns at once.
                     if (!collectAll) return (int[]) resizeArray(ret, ac);
                  }
               }
            }
         }
      }

      return (int[]) resizeArray(ret, ac);
   }

   /**
    * Returns the direction 0 to 7 from sprite si toward dx, dy. Sprite at 10, 10 and target 20, 5:
    * x adds 1, y subtracts 3, index 2 gives 1 (up-right). With snapToAxis, target 30, 5 has 20 > 2
    * * 5 horizontally and becomes 2. The sprite's own position gives index 4, which is 0.
    */
   public static final short directionTo(int si, int dx, int dy, boolean snapToAxis) {
      final short[] s = sprites[si];
      int value = 4;

      // Check X axis.
      if (dx < s[4]) value -= 1;
      else if (dx > s[4]) value += 1;

      // Check Y axis.
      if (dy < s[5]) value -= 3;
      else if (dy > s[5]) value += 3;

      int direction = turnTable[value];

      // Diagonals close to an axis snap to that axis.
      if (snapToAxis && (direction & 1) == 1) {
         int difx = dx - s[4];
         if (difx < 0) difx = -difx;
         int dify = dy - s[5];
         if (dify < 0) dify = -dify;

         if (difx > dify << 1) direction += 1;
         else if (dify > difx << 1) direction -= 1;
      }

      // Negative results of snapping turn positive and & 7 wraps 8 to 0: -7 + 1 = -6 gives 6, -7 -
      // 1 = -8 gives 0.
      if (direction < 0) direction = -direction;

      return (short) (direction & 7);
   }

   // Sets the direction of the sprite, falling back to a straight one when
   // the animation has no frames for a diagonal.
   public static final void setObjectState(int n, int dir) {
      // Returns early when the direction is already set or the state (property 8) is negative. A
      // diagonal without frames becomes 2 for directions 1 and 3, and 6 for 5 and 7.
      final short[] s = sprites[n];
      byte[][] a;

      if (s[9] == dir) return;
      final short ge = s[7];
      final short gf = s[8];
      if (gf < 0) return;

      if (ge != -1 && animFrames[ge] != null && animFrames[ge].length >= gf) {
         a = animFrames[ge][gf];
      } else
         a = null;

      if ((dir & 1) == 1 && (a == null || a.length <= dir ||
            a[dir] == null || a[dir].length == 0)) {
         GameCanvas.setAnimation(n, 9, dir != 7 && dir != 5 ? 2 : 6, -1, false);
         return;
      }
      GameCanvas.setAnimation(n, 9, dir, -1, false);
   }

   // Clears the guard that paint sets, so later paints and repaintAndWait go through.
   public static final void finishPaint() {
      repaintBlocked = false;
   }

   /**
    * Requests a repaint and blocks in serviceRepaints until it has been painted; canPaint is false
    * in between.
    */
   public static final void repaintAndWait() {
      if (repaintBlocked) return;
      canPaint = false;
      canvas.repaint();
      canvas.serviceRepaints();
      canPaint = true;
      repaintBlocked = false;
   }

   /**
    * Four System.gc calls in a row.
    */
   public static final void collectGarbage() {
      for (int i = 0; i < 4; i++) System.gc();
   }

   // Busy-waits about n milliseconds, calibrating the loop count on the way.
   public static final void delay(int n) {
      // Example: n 100 with sleepFactor 10 runs 1000 loops; if they took 50 ms, sleepFactor
      // becomes (1000 + 49) / 50 = 20 and delay(50) covers the rest.
      long t0 = System.currentTimeMillis();
      int t1 = 0;
      final int loops = n * sleepFactor;
      for (int k = loops; k > 0; k--) {
         t1 = (int) (System.currentTimeMillis() - t0);
         if (t1 == 0) t1 = 1;
         Thread.yield();
      }

      // Recalibrates only when n exceeds twice timerResolution and the elapsed time is over 1 ms.
      if (n > timerResolution << 1 && t1 > 1) sleepFactor = (loops + t1 - 1) / t1;

      // In case the delay is lower than the needed one, keep on trying.
      if (t1 < n && t1 > 1) delay(n - t1);
   }

   // Creates a bit mask as large as the number of bits specified.
   public static final int bitMask(int n) {
      // bitMask(5) is 31; n 0 gives 0.
      int value = 0;

      for (int i = 0; i < n; i++) {
         value = (value << 1) + 1;
      }

      return value;
   }

   /**
    * Calls close until the store reports it is not open, since a record store opened several times
    * stays open until closed as often; other errors retry.
    */
   public static void closeStore(RecordStore rs) {
      if (rs == null) return;
      for (boolean closed = false; !closed; ) {
         try {
            rs.closeRecordStore();
         } catch (RecordStoreNotOpenException ex) {
            closed = true;
         } catch (Exception ex) {
         }
      }
   }

   public static final void setDrawColor(int color) {
      drawGraphics.setColor(color);
   }

   /**
    * Moves a rectangle that starts left of or above 0 onto the screen edge and sets it as the
    * clip: x -5 with width 20 becomes x 0 with width 15. Negative sizes become 0.
    */
   public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
      if (x < 0) {
         width += x;
         x = 0;
      }
      if (y < 0) {
         height += y;
         y = 0;
      }

      if (width < 0) width = 0;
      if (height < 0) height = 0;

      g.setClip(x, y, width, height);
   }

   /**
    * Records the rectangle as the logical clip used by intersectClip, then applies it.
    */
   public static final void setClipAndSave(Graphics g, int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
      setClipRect(g, x, y, w, h);
   }

   /**
    * Clips to the overlap of the logical clip and the rectangle without changing the logical clip:
    * logical 0, 0, 176, 208 and 170, 10, 20, 20 give 170, 10, 6, 20.
    */
   public static final void intersectClip(Graphics g, int x, int y, int w, int h) {
      final int x0 = Math.max(clipX, x);
      final int y0 = Math.max(clipY, y);
      setClipRect(
            g,
            x0,
            y0,
            Math.min(clipX + clipW, x + w) - x0,
            Math.min(clipY + clipH, y + h) - y0
      );
   }

   /**
    * Indexes 0 to 3 hold the graphics clip and 4 to 7 the logical clip.
    */
   public static final int[] saveClipState(Graphics g) {
      final int[] d = new int[4 + 4];
      d[0] = g.getClipX();
      d[1] = g.getClipY();
      d[2] = g.getClipWidth();
      d[3] = g.getClipHeight();
      d[4] = clipX;
      d[5] = clipY;
      d[6] = clipW;
      d[7] = clipH;
      return d;
   }

   /**
    * The logical clip is restored first, since setClipAndSave also sets the graphics clip that the
    * next line then replaces.
    */
   public static final void restoreClipState(Graphics g, int[] d) {
      setClipAndSave(g, d[4], d[5], d[6], d[7]);
      setClipRect(g, d[0], d[1], d[2], d[3]);
   }

   /**
    * Scales an unsigned 32-bit random value by pMax and keeps the part above bit 32, giving 0 to
    * pMax - 1 for a positive pMax; half of 2^32 with pMax 6 gives 3.
    */
   public static final int randomInt(int pMax) {
      return (int) ((effectRandom.nextInt() & 0xffffffffL) * pMax >> 32);
   }

   /**
    * Makes a larger or smaller array of the same kind, chosen from the class name such as [S or
    * [[S, and copies the common prefix; callers cast the result. For two-dimensional arrays the
    * row references are copied.
    */
   public static final Object resizeArray(Object oldArray, int newSize) {
      Object newArray = null;
      String type = oldArray.getClass().getName();
      int dims = 1;
      // Counts leading '[' characters: [[S gives 2 and the type letter S.
      while (type.charAt(dims) == '[') {
         dims++;
      }

      int oldSize = 0;
      switch (type.charAt(dims)) {
         case 'B':
            if (dims == 1) {
               newArray = new byte[newSize];
               oldSize = ((byte[]) oldArray).length;
            } else {
               newArray = new byte[newSize][];
               oldSize = ((byte[][]) oldArray).length;
            }
            break;
         case 'I':
            if (dims == 1) {
               newArray = new int[newSize];
               oldSize = ((int[]) oldArray).length;
            } else {
               newArray = new int[newSize][];
               oldSize = ((int[][]) oldArray).length;
            }
            break;
         case 'J':
            if (dims == 1) {
               newArray = new long[newSize];
               oldSize = ((long[]) oldArray).length;
            } else {
               newArray = new long[newSize][];
               oldSize = ((long[][]) oldArray).length;
            }
            break;
         case 'L':
            if (dims == 1) {
               newArray = new String[newSize];
               oldSize = ((String[]) oldArray).length;
            } else {
               newArray = new String[newSize][];
               oldSize = ((String[][]) oldArray).length;
            }
            break;
         case 'S':
            if (dims == 1) {
               newArray = new short[newSize];
               oldSize = ((short[]) oldArray).length;
            } else {
               newArray = new short[newSize][];
               oldSize = ((short[][]) oldArray).length;
            }
            break;
      }

      System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldSize, newSize));
      return newArray;
   }

   // Starts a new menu with the given style.
   public static final void startMenu(int style) {
      // The item arrays hold 11 entries, so a menu takes at most 11 items. Width -1 makes drawMenu
      // lay it out again and maxHeight 0 lets it choose the limit.
      menuItems = new char[11][];
      menuIds = new short[11];
      menuTypes = new byte[11];
      menuValues = new short[11];
      menuRanges = new int[11];
      menuLinks = new int[11];
      selectedItem = -1;
      itemsPerColumn = 1;

      itemCount = 0;
      menuStyle = style;
      menuHeight = -1;
      menuWidth = -1;
      maxHeight = 0;
      needsRelease = true;
   }

   // Sets the title text of the current menu.
   public static final void setMessage(char[] message) {
      // Lays the title out at most screenWidth - 10 wide and half the screen high; messageTimer
      // takes its display time from index 13.
      GameState.message = message;
      messageLayout = GameCanvas.wrapText(message, '\0', screenWidth - 10, screenHeight >> 1,
            0, 2, true);
      messageTimer = messageLayout[13];
   }

   // Adds an entry to the current menu.
   public static final void addMenuItem(int id, char[] text, boolean setCurrent) {
      // setCurrent makes this item the one selected when runMenu starts.
      menuIds[itemCount] = (short) id;
      menuItems[itemCount] = text;
      if (setCurrent) selectedItem = itemCount;

      itemCount++;
   }

   // Adds a menu entry with the text followed by the count in brackets.
   public static final void addNumberedMenuItem(int id, char[] text, int number, int count, boolean setCurrent) {
      // Text "Score" with count 5 reads "Score (5)".
      final StringBuffer buf = new StringBuffer();
      buf.append(text);
      buf.append(" (");
      buf.append(count);
      buf.append(")");

      final char[] t = new char[buf.length()];
      buf.getChars(0, t.length, t, 0);
      addMenuItem(id, t, setCurrent);
   }

   // Add a checkbox toggle item to the current menu.
   public static final void addToggleItem(int id, char[] message, boolean turnedOn, int contField, boolean setCurrent) {
      // contField names a flag that runMenu sets when the item toggles; clearing needsRelease
      // keeps the values after runMenu for getMenuValue.
      menuIds[itemCount] = (short) id;
      menuItems[itemCount] = message;
      menuTypes[itemCount] = 1;
      menuValues[itemCount] = (short) (turnedOn ? 1 : 0);
      menuLinks[itemCount] = contField;
      if (setCurrent) selectedItem = itemCount;

      itemCount++;
      needsRelease = false;
   }

   // Add a slider item to the current menu.
   public static final void addSliderItem(int id, char[] message, int min, int max, int value,
                                          int fixedId, boolean setCurrent) {

      // fixedId is a variable set while sliding, or -2, which disables sliding and makes confirm
      // return the item's id.
      menuIds[itemCount] = (short) id;
      menuItems[itemCount] = message;
      menuTypes[itemCount] = 2;
      menuValues[itemCount] = (short) value;
      menuRanges[itemCount] = ((short) max << 16) + ((short) min);
      menuLinks[itemCount] = fixedId;
      if (setCurrent) selectedItem = itemCount;

      itemCount++;
      needsRelease = false;
   }

   // Shows and handles the menu currently defined, returning the chosen id.
   public static int runMenu(boolean checkCancel) {
      // Each loop applies the queued action, repaints, waits 10 ms, refreshes the game scene and
      // advances the title. Returns the chosen id, or -1 when empty or cancelled; the time spent
      // is added to the play times.
      if (arrowImage == null) {
         try {
            arrowImage = GameCanvas.loadImage("/arrow.png", -1, false);
         } catch (Exception exc) {
         }
      }

      scrollOffset = 0;
      scrollDir = 1;
      pendingAction = 0;
      if (itemCount <= 0) return -1;
      // Starts with one stack holding every item; drawMenu may split it for style 1.
      columns = itemCount;

      if (selectedItem < 0) selectedItem = 0;
      cursorColumn = selectedItem % columns;
      cursorRow = selectedItem / columns;
      firstVisible = 0;
      savedState = state;
      boolean done = false;
      short ci = -1;
      currentKey = 0;
      state = STATE_MENU;
      long timestamp = System.currentTimeMillis();
      // soft keys of the confirmation dialog
      if (menuStyle == 3) {
         canvas.removeCommand(commands[0]);
         canvas.removeCommand(commands[1]);
         commands[2] = new Command(new String(GameCanvas.decodeText(1)),
               Command.SCREEN, 0);
         commands[3] = new Command(new String(GameCanvas.decodeText(0)),
               Command.BACK, 1);
         canvas.addCommand(commands[2]);
         canvas.addCommand(commands[3]);
         canvas.setCommandListener(canvas);
      }
      while (!done) {
         final int i0 = selectedItem;
         boolean flag = true;
         switch (state) {
            case STATE_MENU:
               switch (pendingAction) {
                  case 1:
                     selectedItem--;
                     // Up and down wrap around the list.
                     if (selectedItem < 0) selectedItem = itemCount - 1;
                     break;
                  case 2:
                  case 4:
                     // range slide
                     if (menuTypes[selectedItem] == 2) {
                        if (menuLinks[selectedItem] == -2) break;

                        // A slide happens only while currentKey still matches the action;
                        // otherwise the action is dropped.
                        if (currentKey != pendingAction) pendingAction = 0;

                        int v = menuValues[selectedItem];
                        short max = (short) (menuRanges[selectedItem] >>> 16);
                        short min = (short) (menuRanges[selectedItem] & 0xFFFF);
                        // The step is a tenth of the range rounded up: 0 to 100 gives 10, 0 to 15
                        // gives 2; values clamp to the range and update the linked variable.
                        final int inc = ((max - min + 10 - 1) / 10);

                        if (pendingAction == 4 && v > min && (v -= inc) < min) {
                           v = min;
                        }
                        if (pendingAction == 2 && v < max && (v += inc) > max) {
                           v = max;
                        }
                        menuValues[selectedItem] = (short) v;
                        if (menuLinks[selectedItem] >= 0) {
                           setVar(menuLinks[selectedItem], v, true);
                        }
                        // Leaves pendingAction set so the slide repeats while it matches
                        // currentKey.
                        flag = false;
                        break;
                     }
                     // multi column menu
                     if (itemsPerColumn > 1) {
                        // Left and right move across stacks, wrapping at the last stack that has
                        // an item in this row. With 7 items, 3 per stack and cursorColumn 1, the
                        // third stack would hold item 7, past the end, so last becomes 1.
                        int last;

                        if ((last = itemsPerColumn - 1) * columns + cursorColumn >= itemCount) {
                           last -= last * columns + cursorColumn - itemCount + 1;
                        }

                        if (pendingAction == 4) {
                           cursorRow--;
                           if (cursorRow < 0) cursorRow = last;
                        } else {
                           cursorRow++;
                           if (cursorRow > last) cursorRow = 0;
                        }
                        selectedItem = cursorRow * columns + cursorColumn;
                     }
                     break;
                  case 3:
                     selectedItem++;
                     if (selectedItem >= itemCount) selectedItem = 0;
                     break;
                  case 9:
                  case 10:
                     // Style 3 returns id 0 on confirm and id 1 on cancel.
                     if (menuStyle == 3) {
                        ci = menuIds[0];
                        done = true;
                        break;
                     }

                     // Plain items return their id; toggles flip between 0 and 1, set the linked
                     // flag and stay open; sliders linked to -2 return their id.
                     switch (menuTypes[selectedItem]) {
                        case 0:
                           ci = menuIds[selectedItem];
                           done = true;
                           break;
                        case 1:
                           menuValues[selectedItem] = (short) (1 - menuValues[selectedItem]);
                           if (menuLinks[selectedItem] >= 0) {
                              setFlag(menuLinks[selectedItem], menuValues[selectedItem] == 1, true);
                           }
                           break;
                        case 2:
                           if (menuLinks[selectedItem] == -2) {
                              ci = menuIds[selectedItem];
                              done = true;
                           }
                           break;
                     }
                     break;
                  case 11:
                     if (menuStyle == 3) {
                        ci = menuIds[1];
                        done = true;
                        break;
                     }

                     // Cancel ends the menu only when checkCancel is set, leaving ci at -1.
                     if (checkCancel) {
                        state = savedState;
                        done = true;
                     }
                     break;
               }
               cursorColumn = selectedItem % columns;
               cursorRow = selectedItem / columns;
               if (flag) pendingAction = 0;
               break;
         }

         if (i0 != selectedItem) {
            scrollOffset = 0;
            scrollDir = +1;
         }
         repaintAndWait();
         delay(10);
         final long t = System.currentTimeMillis();
         final int dt = (int) (t - timestamp);
         // A gap over 10 s between frames sets timedOut, and the pause popup follows.
         if (dt > 10000) timedOut = true;

         // refreshGameScreen negates dt, so the scene refreshes without running timers.
         refreshGameScreen(dt);

         // When the title's time runs out, its next lines are laid out.
         messageTimer -= dt;
         if (!done && message != null && messageTimer <= 0) {
            GameCanvas.layoutLines(message, messageLayout);
            messageTimer = messageLayout[13];
         }

         timestamp = t;
         if (timedOut || suspended) {
            showPopup();
            timestamp = System.currentTimeMillis();
         }
      }

      // clear softkeys
      if (menuStyle == 3) {
         canvas.removeCommand(commands[2]);
         canvas.removeCommand(commands[3]);
         commands[2] = null;
         commands[3] = null;
      }

      state = savedState;
      if (state == STATE_GAME) {
         canvas.addCommand(commands[0]);
         canvas.addCommand(commands[1]);
         canvas.setCommandListener(canvas);
      }
      // Texts and types are dropped; ids and values stay for getMenuValue unless needsRelease is
      // set.
      menuItems = null;
      menuTypes = null;
      menuRanges = null;
      menuLinks = null;
      message = null;
      messageLayout = null;

      if (needsRelease) {
         clearMenu();
      }
      // add the time spent in the menu
      final long ct = System.currentTimeMillis();
      final int time = (int) (ct - frameStartTime);
      playTime += time;
      totalPlayTime += time;
      frameStartTime = ct;

      return ci;
   }

   // Get the current value of the menu item defined by <id>.
   public static final int getMenuValue(int id) {
      // Returns the value of the first item with that id, 0 when none matches or the menu was
      // cleared.
      if (menuIds == null) return 0;

      for (int i = 0; i < menuIds.length; i++) {
         if (menuIds[i] == id) return menuValues[i];
      }

      return 0;
   }

   // Clear the current menu.
   public static final void clearMenu() {
      menuIds = null;
      menuValues = null;
   }

   // Shows a confirmation dialog (no choices given) or a list of choices
   // separated by '|', and returns the selection.
   public static final int showMessage(char[] text, char[] choices) {
      // Without choices: a style 3 dialog with text 1 as id 0 (selected) and text 0 as id 1,
      // returning 0 or 1. With choices: a style 2 list of the '|' separated parts.
      if (choices == null) {
         startMenu(3);
         message = text;
         messageLayout = GameCanvas.wrapText(text, '\0', screenWidth - 10,
               screenHeight - 25, 0, 2, true);
         addMenuItem(0, GameCanvas.decodeText(1), true);
         addMenuItem(1, GameCanvas.decodeText(0), false);
      } else {
         // A 1000 by 1000 box keeps each part on one entry; breaks[0] is the count and breaks[15 +
         // i] holds the offset in the high 16 bits and the length in the low 15.
         final int[] breaks = GameCanvas.wrapText(choices, '|', 1000, 1000, 0, 2, true);

         final int numEntries = breaks[0];

         startMenu(2);
         setMessage(text);

         if (numEntries == 0) return 0;

         for (int i = 0; i < numEntries; i++) {
            final int br = breaks[15 + i];
            final int offs = br >>> 16;
            final char[] txt = new char[br & 0x7FFF];
            System.arraycopy(choices, offs, txt, 0, txt.length);

            addMenuItem(0, txt, i == 0);
         }
      }

      return runMenu(false);
   }

   // Shows a message box until it is dismissed or times out.
   public static final void setupMessageBox(char[] message, int nameColor, int frameColor,
                                            int backColor, int frameX, int frameY, int width, int height,
                                            int alignment, int timeout, boolean markup) {

      // Shows the text in pages: a confirm or the timeout ends the box once the text is done, or
      // else lays out the next page and restarts the timer. frameX and frameY are the box centre;
      // a timeout of -1 takes each page's time from the layout.
      GameState.message = message;
      messageLayout = GameCanvas.wrapText(message, '\0', width, height,
            0, 2, markup);
      GameState.frameColor = frameColor;
      fillColor = backColor;
      titleColor = nameColor;
      GameState.menuX = frameX;
      GameState.menuY = frameY;
      menuWidth = messageLayout[5];
      menuHeight = messageLayout[7];

      if (timeout == -1) timeout = messageLayout[13];

      // Bit 0x10 puts a full-width box at the bottom edge; bit 4 moves it to the right edge at
      // full screen height.
      if ((alignment & 0x10) != 0) {
         menuWidth = screenWidth;
         GameState.menuY = screenHeight - (menuHeight >> 1);
      } else if ((alignment & 0) != 0) {
         menuWidth = screenWidth;
         GameState.menuY = menuHeight >> 1;
      }
      if ((alignment & 0) != 0) {
         GameState.menuX = 0;
         menuHeight = screenHeight;
      } else if ((alignment & 4) != 0) {
         GameState.menuX = screenWidth - menuWidth;
         menuHeight = screenHeight;
      }
      pendingAction = 0;
      currentKey = 0;
      savedState = state;
      state = STATE_MESSAGE;
      long shown;
      long last = shown = System.currentTimeMillis();
      final int os = overrideIndex;
      overrideIndex = -1;
      blinkTimer = 0;
      blinkFrame = 0;
      boolean done = false;

      // Bring the game screen up to date before showing the box.
      if (savedState == STATE_GAME && !blankScreen) {
         updateSprites(-50);
         GameCanvas.refreshMapBuffer();
      }

      while (!done) {
         if (pendingAction == 9 ||
               pendingAction == 10 ||
               (timeout >= 0 && System.currentTimeMillis() - shown > timeout)) {
            if (GameCanvas.isTextDone(messageLayout)) {
               done = true;
            } else {
               GameCanvas.layoutLines(GameState.message, messageLayout);
               menuWidth = messageLayout[5];
               menuHeight = messageLayout[7];
               shown = System.currentTimeMillis();
               if (timeout == -1) timeout = messageLayout[13];

               if ((alignment & 0x10) != 0) {
                  menuWidth = screenWidth;
                  GameState.menuY = screenHeight - (menuHeight >> 1);
               } else if ((alignment & 0) != 0) {
                  menuWidth = screenWidth;
                  GameState.menuY = menuHeight >> 1;
               }

               if ((alignment & 0) != 0) {
                  GameState.menuX = 0;
                  menuHeight = screenHeight;
               } else if ((alignment & 4) != 0) {
                  GameState.menuX = screenWidth - menuWidth;
                  menuHeight = screenHeight;
               }
            }
         }

         pendingAction = 0;
         currentKey = 0;

         // loading blocks the popup, so showPopup's own box does not call it again.
         if ((timedOut || suspended) & !loading) {
            showPopup();
            last = System.currentTimeMillis();
         }
         repaintAndWait();
         delay(10);
         try {
            Thread.sleep(1);
         } catch (Exception e) {
         }
         final long t = System.currentTimeMillis();
         final int dt = (int) (t - last);

         if (dt > 10000) timedOut = true;

         refreshGameScreen(dt);

         // blink
         blinkTimer -= 50;
         // blinkTimer loses 50 per frame, not per millisecond, so the marker alternates between
         // icons 0 and 1 every 10 frames.
         if (blinkTimer <= 0) {
            blinkFrame++;
            if (blinkFrame == 3) blinkFrame = 1;
            blinkTimer = 500;
         }
         last = t;
      }
      blinkFrame = 0;
      overrideIndex = os;
      state = savedState;
      GameState.message = null;
      messageLayout = null;
      // add the time spent in the dialog
      final long ct = System.currentTimeMillis();
      final int time = (int) (ct - frameStartTime);
      playTime += time;
      totalPlayTime += time;
      frameStartTime = ct;

      pendingAction = 0;
   }

   // Removes one entry from the operand stack and returns it.
   public static final short popStack() throws Exception {
      if (stackTop < -1) {
         throw new Exception("Stack underflow");
      }
      return scriptStack[stackTop--];
   }

   // Adds a new entry on top of the operand stack.
   public static final void pushStack(int iv) throws Exception {
      // Holds indexes 0 to 127; the value is truncated to 16 bits.
      if (stackTop >= 127) {
         throw new Exception("Stack overflow");
      }

      scriptStack[++stackTop] = (short) iv;
   }

   // Removes one stack value and returns its truth value.
   public static final boolean popTruth() throws Exception {
      if (stackTop < 0) {
         throw new Exception("Stack underflow");
      }
      // Any nonzero value is true.
      final int value = (scriptStack[stackTop--]) & 0xFFFF;
      return value != 0 ? true : false;
   }

   // Adds a new entry to the operand stack with the truth value given.
   public static final void pushBool(boolean iv) throws Exception {
      // True is stored as 0xFFFF, which reads back as -1, so OP_NOT turns it into 0.
      pushStack(iv ? 0xFFFF : 0);
   }

   // Pushes a new stack frame with the return position (-1 for none).
   public static final void pushFrame(boolean getFromParams) throws Exception {
      // Frame layout: return position high half, low half, then the caller's frameBase. With
      // getFromParams the position is -1, stored as -1 and 0xFFFF, which the return opcodes
      // rebuild as -1 to end runScript's loop.
      final int savedPosition = getFromParams ? -1 : scriptPos;
      pushStack(savedPosition >> 16);
      pushStack(savedPosition & 0xFFFF);

      // Push fp.
      pushStack(frameBase);
      frameBase = stackTop + 1;
   }

   // Reads the byte at the current position.
   public static final byte readByte() {
      return scriptCode[scriptPos++];
   }

   // Reads a little endian short at the current position.
   public static final short readShort() {
      // Bytes 0x2C 0x01 give 300.
      return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
   }

   // Reads a little endian integer at the current position.
   public static final int readInt() {
      // Bytes 0x10 0x00 0x00 0x00 give 16; the top byte carries the sign.
      return (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24);
   }

   // Modifies the current script position.
   public static final void setScriptPos(int position) {
      scriptPos = position;
   }

   // Clear the stack and optionally the code and the tables of variables and flags.
   public static final void resetScript(boolean global, boolean local) {
      // local replaces the code by an empty array with no end limit; the stack is always reset,
      // and global or missing tables reinitialise variables and flags and reload the preferences.
      if (local) {
         scriptCode = new byte[0];
         scriptEnd = Integer.MAX_VALUE;
      }

      scriptPos = -1;

      scriptStack = new short[128];
      stackTop = -1;
      frameBase = 0;

      if (global || gameVars == null || flagBits == null) initScriptTables();
   }

   // Initialize the game variables and flags, then load the preferences.
   public static final void initScriptTables() {
      gameVars = new short[256];
      flagBits = new byte[256];
      loadPreferences();
   }

   /**
    * Runs bytecode from start while scriptPos stays within 0 and scriptEnd; with pushFrame, the
    * matching return restores position -1 and ends the loop. Stack errors and other exceptions
    * reach the caller.
    */
   public static final void runScript(int start, boolean pushFrame) throws Exception {
      returnFlag = false;
      scriptDepth++;
      final int prescriptPos = scriptPos;
      if (pushFrame) pushFrame(true);
      setScriptPos(start);
      while ((scriptPos < scriptEnd) && (scriptPos >= 0)) {
         final int opcode = readByte() & 0xFF;
         switch (opcode) {
            // Arithmetic and relational operations.
            case 0: { // OP_ADD
               // Binary operators pop the right operand and combine it into the new top in place,
               // wrapping at 16 bits.
               final short iv = popStack();
               scriptStack[stackTop] += iv;
            }
            break;
            case 1: { // OP_SUB
               final short iv = popStack();
               scriptStack[stackTop] -= iv;
            }
            break;
            case 2: { // OP_AND
               final short iv = popStack();
               scriptStack[stackTop] &= iv;
            }
            break;
            case 3: { // OP_OR
               final short iv = popStack();
               scriptStack[stackTop] |= iv;
            }
            break;
            case 4: { // OP_XOR
               final short iv = popStack();
               scriptStack[stackTop] ^= iv;
            }
            break;
            case 5: { // OP_NOT
               scriptStack[stackTop] = (short) ~scriptStack[stackTop];
            }
            break;
            case 6: { // OP_EQ
               final short iv = popStack();
               // Comparisons leave 0xFFFF for true or 0.
               scriptStack[stackTop] = (short) ((scriptStack[stackTop] == iv) ? 0xFFFF : 0);
            }
            break;
            case 7: { // OP_GE
               final short iv = popStack();
               scriptStack[stackTop] = (short) ((scriptStack[stackTop] >= iv) ? 0xFFFF : 0);
            }
            break;
            case 8: { // OP_GT
               final short iv = popStack();
               scriptStack[stackTop] = (short) ((scriptStack[stackTop] > iv) ? 0xFFFF : 0);
            }
            break;
            case 9: { // OP_LE
               final short iv = popStack();
               scriptStack[stackTop] = (short) ((scriptStack[stackTop] <= iv) ? 0xFFFF : 0);
            }
            break;
            case 10: { // OP_LT
               final short iv = popStack();
               scriptStack[stackTop] = (short) ((scriptStack[stackTop] < iv) ? 0xFFFF : 0);
            }
            break;

            // Unconditional jumps.
            case 11: // OP_JUMPS
            case 12: { // OP_JUMPL
               // Offsets are relative to the position after the operand; the short forms take a
               // signed byte, -128 to 127.
               final int offset2 = opcode == 11 ? readByte() : readInt();
               setScriptPos(offset2 + scriptPos);
            }
            break;

            // Subroutine calls.
            case 13: // OP_FSL
            case 14: // OP_FLL
            {
               final int offset2 = opcode == 13 ? readByte() : readInt();
               // The frame saves the position after the operand, so the return continues after the
               // call.
               pushFrame(false);
               setScriptPos(offset2 + scriptPos);
            }
            break;
            case 15:
            case 39: {
               // A return value is on the stack if it holds more than the frame.
               final boolean hasReturnVal = (frameBase - 1) < stackTop;

               short val = 0;
               if (hasReturnVal) val = popStack();

               // Number of parameters to drop.
               byte posd = 0;
               // Opcode 39 also drops that many entries below the frame once it is restored.
               if (opcode == 39) posd = readByte();

               // Pop fp.
               frameBase = popStack();

               // Return position.
               setScriptPos(((popStack()) & 0xFFFF) + (((popStack()) & 0xFFFF) << 16));

               stackTop -= posd;

               // The return value goes back on top of the caller's stack.
               if (hasReturnVal) pushStack(val);
            }
            break;

            // Conditional jumps.
            case 16: // OP_JNES
            case 31: // OP_JNEL
            {
               final int offset2 = opcode == 16 ? readByte() : readInt();
               // Jumps when the popped value is nonzero; opcodes 17 and 32 jump on zero.
               if (popStack() != 0) setScriptPos(scriptPos + offset2);
            }
            break;
            case 17: // OP_JES
            case 32: // OP_JEL
            {
               final int offset2 = opcode == 17 ? readByte() : readInt();
               if (popStack() == 0) setScriptPos(scriptPos + offset2);
            }
            break;

            // Miscellaneous operations.
            case 19: {
               // Opcode 19 pushes a 16-bit immediate; opcode 35 pushes a signed byte.
               pushStack(readShort());
            }
            break;
            case 20: { // OP_ISSET
               pushBool(getFlag(readShort()));
            }
            break;
            case 21: {
               // Variable indexes are an unsigned byte, 0 to 255; flag indexes are 16-bit.
               pushStack(getVar(readByte() & 0xFF));
            }
            break;
            case 22: { // OP_SETF
               setFlag(readShort(), popTruth(), true);
            }
            break;
            case 23: {
               setVar(readByte() & 0xFF, popStack(), true);
            }
            break;
            case 24: { // Internal functions.
               // Opcode 24 calls the GameCanvas function named by its next byte; opcodes 100 and
               // up call function opcode - 100.
               GameCanvas.executeScript(readByte());
            }
            break;

            // Skipped data block.
            case 25: {
               // Skips a block of 2 bytes, a 16-bit size and then size bytes of data.
               final int offset = scriptPos + 2 + 2;
               readByte();
               readByte();
               final short size = readShort();
               setScriptPos(offset + size);
            }
            break;
            // Opcode 26 and any unlisted opcode below 100 do nothing.
            case 26:
               break;
            case 27: { // OP_AND2
               final boolean op = popTruth();
               pushBool(popTruth() && op);
            }
            break;
            case 28: { // OP_OR2
               final boolean op = popTruth();
               pushBool(popTruth() || op);
            }
            break;
            case 29: { // OP_XOR2
               final boolean op = popTruth();
               final boolean op2 = popTruth();
               pushBool((op2 && !op) || (!op2 && op));
            }
            break;
            case 30: { // OP_NOT2
               pushBool(!popTruth());
            }
            break;
            case 33: { // OP_MULT
               final short iv = popStack();
               scriptStack[stackTop] *= iv;
            }
            break;
            case 34: { // OP_DIV
               final short iv = popStack();
               // A zero divisor throws ArithmeticException, which ends the whole run and makes
               // runScriptEntry return false.
               scriptStack[stackTop] /= iv;
            }
            break;
            case 35: { // Push an immediate byte.
               pushStack(readByte());
            }
            break;
            case 36: { // Read a local variable of the frame.
               // Offsets are signed bytes from frameBase.
               pushStack(scriptStack[frameBase + readByte()]);
            }
            break;
            case 37: { // Store a local variable of the frame.
               scriptStack[frameBase + readByte()] = popStack();
            }
            break;
            case 38: { // Reserve local variables.
               // Reserving raises stackTop without clearing the entries.
               stackTop += readByte();
            }
            break;
            default: { // User functions.
               if (opcode >= 100) {
                  GameCanvas.executeScript(opcode - 100);
               }
            }
            break;
         }
         // This is checked after every instruction, so a suspend or timeout pauses even a long
         // script. Outside battlePhase 10, a confirm action is queued afterwards.
         if (suspended || timedOut) {
            while (suspended) delay(250);
            showPopup();
            if (battlePhase != 10) {
               pendingAction = 9;
               currentKey = 9;
            }
         }
      }
      scriptDepth--;

      if (!returnFlag) {
         scriptPos = prescriptPos;
      }
      frameStartTime = System.currentTimeMillis();
   }

   // Start running a new script from scratch.
   public static final void startScript(byte[] code, boolean global) {
      // Resets the interpreter and runs entry 0 of the new code; global also reinitialises
      // variables and flags.
      resetScript(global, true);
      scriptCode = code;
      scriptEnd = code.length;

      runScriptEntry(0);
   }

   // Switches to another script, saving the current one.
   public static final void pushScript(byte[] evts, boolean global) {
      // One script can be saved; calling again before popScript replaces it. A null script gets
      // scriptEnd -1, so runScript does not run it.
      savedCode = scriptCode;
      savedPos = scriptPos;
      savedStack = scriptStack;
      savedTop = stackTop;
      savedBase = frameBase;

      resetScript(global, true);
      scriptCode = evts;
      scriptEnd = evts == null ? -1 : evts.length;
   }

   // Returns to the interrupted script and restores its stack.
   public static final void popScript() {
      // The saved references are cleared, so a second popScript gives a null script.
      scriptCode = savedCode;
      scriptEnd = scriptCode == null ? -1 : scriptCode.length;
      scriptPos = savedPos;
      scriptStack = savedStack;
      stackTop = savedTop;
      frameBase = savedBase;

      savedCode = null;
      savedStack = null;
   }

   // Runs the script function with the given index (entries are 5 bytes apart).
   public static final boolean runScriptEntry(int offset) {
      // Entry 0 starts at byte 0 and entry 3 at byte 15; returns false for a negative index or
      // when the script throws.
      if (offset < 0) return false;

      boolean cs;
      offset *= 5;
      try {
         runScript(offset, true);
         cs = true;
      } catch (Exception exc) {
         cs = false;
      }

      return cs;
   }

   // Retrieve a flag value from the game.
   public static final boolean getFlag(int which) {
      // Flag 2046 is bit 6 of byte 255; an index out of range reads as false.
      if (flagBits == null) return false;

      try {
         int idx = which >> 3;
         int mask = 1 << (which & 0x07);
         if ((flagBits[idx] & mask) == mask)
            return true;
         else
            return false;
      } catch (Exception ex) {
         return false;
      }
   }

   // Set a flag; the callback parameter tells if the change gets processed by the game.
   public static final void setFlag(int which, boolean value, boolean callback) {
      // The callback also receives whether the byte changed; out of range indexes are ignored.
      if (flagBits == null) return;

      try {
         int index = which >> 3;
         int mask = 1 << (which & 0x07);
         byte flags = flagBits[index];

         if (value) flagBits[index] |= mask;
         else flagBits[index] &= ~mask;

         if (callback) {
            GameCanvas.onFlagChanged(which, value, flagBits[index] != flags);
         }
      } catch (Exception ex) {
      }
   }

   // Retrieve a variable value from the game.
   public static final short getVar(int which) {
      // Indexes outside 0 to 255 read as 0.
      try {
         return gameVars[which];
      } catch (Exception ex) {
         return 0;
      }
   }

   // Modify a variable and possibly run the code associated with it.
   public static final void setVar(int which, int value, boolean callback) {
      // The value is stored truncated to a short, while the callback receives it untruncated; out
      // of range indexes are ignored.
      try {
         gameVars[which] = (short) value;

         if (callback) GameCanvas.onVarChanged(which, value);
      } catch (Exception ex) {
      }
   }

   // Plays a sound effect (index >= 0) or looping music (index < -1); -1 stops playback.
   public static final void playMusic(int index) {
      // Effect indexes are not remembered in currentMusic, so a repeated effect plays again while
      // a repeated music index returns here.
      if (currentMusic == index) return;

      try {
         if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.close();
         }
         musicPlayer = null;

         // Effects need flag 3 and music flag 4; without them playback stops and nothing starts,
         // but the music index is still recorded.
         currentMusic = index < -1 ? index : -1;

         if (index >= 0 && !getFlag(3)) return;
         if (index < -1 && !getFlag(4)) return;

         if (index != -1) {
            byte[] data;
            if (index < 0) {
               int track;
               // Track is -index - 2 with 2 and 4 mapped to 1 and 3: index -4 plays /1.mid and -6
               // plays /3.mid.
               if ((track = (-index) - 2) == 2 || track == 4) track--;
               data = GameCanvas.readResource("/" + track + ".mid", -1);
            } else {
               // Effect indexes past the table play the last effect.
               if (index >= sounds.length) index = sounds.length - 1;
               data = sounds[index];
            }

            ByteArrayInputStream is = new ByteArrayInputStream(data);
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.realize();
            try {
               Thread.sleep(10);
            } catch (Exception exc) {
            }
            // The volume comes from variable 2.
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (volumeControl != null) {
               volumeControl.setLevel(getVar(2));
            }
            // Music loops without end (-1); effects play once.
            musicPlayer.setLoopCount((index < 0) ? -1 : 1);
            musicPlayer.start();
            try {
               Thread.sleep(10);
            } catch (Exception exc) {
            }
         }
      } catch (Exception ex) {
      }
      frameStartTime = System.currentTimeMillis();
   }

   // Stop playback and release the player.
   public static final void stopSound() {
      // currentMusic is left unchanged, which showPopup uses to restart the music.
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
            musicPlayer.close();
            volumeControl = null;
            musicPlayer = null;
         } catch (Exception ex) {
         }
      }
   }

   public static final void setVolume(int volume) {
      // Affects the current player; playMusic applies variable 2 to each new one.
      if (volumeControl != null) volumeControl.setLevel(volume);
   }
}
