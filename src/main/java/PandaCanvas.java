/*
 * Runs a phone game on a 128 by 128 full-screen canvas as a state machine keyed by the integer
 * state, driven by one background thread. Each pass of run reads the held keys, applies at most
 * one key press recorded by keyPressed, updates the current screen (splash timing, level setup,
 * panda, lifts, items, snow, timer), then repaints and sleeps to keep a 50 ms tick, while paint
 * draws whatever the current state shows. buildLevel lays out each level from per-level tables as
 * a TiledLayer plus sprites in a LayerManager whose view window follows cameraX. Progress (level,
 * score, volume) is kept as three ints in record 1 of one record store, and five score and name
 * records live in a second store that is read back in the order compare gives. The constructor
 * must load images before building the level, because buildLevel and createItems use the panda and
 * images made there.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable for the game loop and RecordComparator so the high-score store can be
 * enumerated through compare; this object is passed as the comparator in loadScores and
 * saveScores.
 */
public final class PandaCanvas extends GameCanvas implements Runnable, RecordComparator
{
    /**
     * Owner application; destroyApp(true) is called on it once the game loop exits, so setting
     * stopped ends the whole program.
     */
    private PandaMidlet midlet;
    /**
     * Track 0 is played on menu-type screens and restarted by run whenever it is not playing;
     * track 1 is started when a level begins.
     */
    SoundManager soundManager;
    /**
     * Assigned only in start and never cleared, so start creates at most one thread.
     */
    private Thread gameThread;
    private Random random;
    /**
     * Loop flag for run; set by the exit confirmation and by an interrupted sleep, cleared by
     * start.
     */
    private boolean stopped;
    /**
     * Current screen. Values used here: -1 splash, 0 main, 1 start, 2 options and 3 pause menus
     * (these four also index menuItems), 4 high scores, 5 exit question, 6 playing, 7 help, 8
     * about, 9 new-game setup, 10 level details, 11 continue setup, 12 volume, 13 resume prompt
     * after the canvas was hidden, 14 next level, 15 game over, 16 name entry, 17 submenu.
     */
    private int state;
    /**
     * Set by keyPressed on the event thread and cleared by run after one dispatch; a second press
     * before the next tick overwrites lastKey, so only the latest key of a tick is acted on.
     */
    private boolean keyPending;
    private int lastKey;
    /**
     * Milliseconds each of the two splash images stays up before run moves on, so an untouched
     * splash lasts about four seconds.
     */
    private static long introDelay = 2000L;
    /**
     * Ping-pong frame order given to the four rain sprites on level 2; run advances them one step
     * per tick.
     */
    private static int[] sparkleFrames = {
        0, 1, 2, 3, 2, 1
    };
    /**
     * 38-step sequence that holds each frame for three ticks, rising to frame 6 and falling back
     * to 0. It is shared by the time, combo and life bonus popups and by the life-lost popup,
     * whose end is detected when the frame index reaches length minus one.
     */
    private static int[] timeBonusFrames = {
        0, 0, 0, 1, 1, 1, 2, 2, 2, 3,
        3, 3, 4, 4, 4, 5, 5, 5, 6, 6,
        5, 5, 5, 4, 4, 4, 3, 3, 3, 2,
        2, 2, 1, 1, 1, 0, 0, 0
    };
    /**
     * Frost popup order: frames 0 to 3 and back, each held four ticks except the final 0, which is
     * held three.
     */
    private static int[] frostFrames = {
        0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
        2, 2, 3, 3, 3, 3, 2, 2, 2, 2,
        1, 1, 1, 1, 0, 0, 0
    };
    /**
     * Per-level counts, indexed by level minus one, of type-0 items that createItems puts at the
     * front of items. With pillCounts, bonusCounts and heartCounts the four counts add up to 14
     * for every level, which is exactly items.length, so every slot gets an object.
     */
    private int[] itemCounts = {
        10, 9, 10, 9, 9, 9, 9, 9, 9, 9,
        9, 9, 9, 9, 9, 9, 9, 9
    };
    /**
     * Per-level count of type-1 items, placed directly after the type-0 block.
     */
    private int[] pillCounts = {
        2, 3, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2
    };
    /**
     * Per-level count of type-2 items; a caught type-2 item drives bonusSprite in run and paint.
     */
    private int[] bonusCounts = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Per-level count of type-3 items, which fill the last slots of items.
     */
    private int[] heartCounts = {
        1, 1, 1, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2
    };
    private int[] flyCounts = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Number of splash images; loadImages sizes splashImages from it and fills indexes 0 and 1.
     */
    private int splashCount;
    /**
     * Clock reading at the last splash change; run compares the current time against it plus
     * introDelay.
     */
    private static long lastTick;
    /**
     * Which splash image paint shows; keys only skip the splash once this is 1.
     */
    private int splashIndex;
    /**
     * Current level, 1 to 18, used as a 1-based index into every per-level table (row level minus
     * one); loadGame replaces the starting value.
     */
    int level;
    /**
     * Bit mask from getKeyStates, read once per tick and handed to the panda while playing.
     */
    private int keyStates;
    /**
     * How many entries of lidItems this level uses; buildLevel sets it, and paint, run and
     * buildLevel loop only over that many.
     */
    int lidCount;
    /**
     * How many entries of bonusItems this level uses, with the same role as lidCount.
     */
    int bonusItemCount;
    /**
     * 72 by 20 cells of 8 pixel tiles, a world of 576 by 160 pixels; created once and refilled for
     * every level.
     */
    TiledLayer tiles;
    private LayerManager layers;
    /**
     * Tile cell size in pixels, passed to the TiledLayer constructor.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Cell width of font 2; drawText also uses it as the cell height because glyph cells are
     * square.
     */
    private int glyphWidthLarge;
    /**
     * Cell width of font 0; drawMenu also uses it to find the right end of a centred label for the
     * cursor.
     */
    private int glyphSpacing;
    /**
     * Together with menuRowGap gives the 15 px step between menu rows.
     */
    private int menuRowHeight;
    private int menuRowGap;
    /**
     * Glyphs per sheet row for fonts 0 and 2 in drawText.
     */
    private int glyphRows;
    /**
     * Glyphs per sheet row for font 1 in drawText.
     */
    private int glyphColumns;
    /**
     * Cell width of font 1; wrapText measures lines with it, so a line reaches its 100 px limit at
     * 13 characters.
     */
    private int fontWidth;
    /**
     * Soft-key labels are drawn at y 128 minus this, and drawPage adds 8 to it for a 16 px line
     * height.
     */
    private int bottomMargin;
    private int spareValue;
    /**
     * Top y of every screen title.
     */
    private int titleY;
    /**
     * Compared with 5 when a caught item finishes its flight to the HUD; respawnItems resets it to
     * 0.
     */
    int hitCount;
    /**
     * Popup state: 0 at the start of a level, 1 once a popup has played out; while it is 2, any
     * caught item, not only a type-2 one, advances bonusSprite.
     */
    int bonusState;
    int lastComboSlot;
    /**
     * Counts shown beside the two icon rows on the level details screen; the next-level screen
     * clears them.
     */
    int healthCollected;
    int flyCollected;
    /**
     * Shown on the level details screen and cleared by the next-level screen.
     */
    int timeBonus;
    int comboBonus;
    int penalty;
    /**
     * Twelve sprites rebuilt in buildLevel and placed from the current level's row of xPositions
     * and yPositions.
     */
    Sprite[] flies;
    /**
     * Four translucent rain tiles, each a 120 by 160 frame, laid out as a 2 by 2 grid on level 2.
     */
    private Sprite[] rainSprites;
    /**
     * Current popup (time, combo, frost or life bonus); each create method replaces it with a new
     * Sprite, and run sets it to null before every rebuild so createFrostBonus will make a new
     * one.
     */
    Sprite bonusSprite;
    /**
     * Hidden until showLifeLost; paint steps it and finishes the death sequence when it ends.
     */
    Sprite lifeLostSprite;
    /**
     * Animated butterfly used as the menu cursor and on the next-level screen; keyRepeated also
     * steps it.
     */
    private Sprite cursor;
    private Image tileImage;
    private Image[] splashImages;
    private Image[] fontImages;
    private Image hudImage;
    private Image clockImage;
    private Image enemyImage;
    private Image healthImage;
    private Image backImage;
    private Image liftImage;
    private Image arrowImage;
    private Image[] snowImages;
    private Image backgroundImage;
    private Image lightningImage;
    private Image bonusFlyImage;
    private Image lifeImage;
    /**
     * Player sprite; paint and run check its state against Panda.DEAD, FALL and WALK to decide
     * what to update.
     */
    Panda panda;
    /**
     * Fourteen collectables rebuilt each level by createItems; caught ones fly to the HUD in
     * paint.
     */
    Butterfly[] items;
    /**
     * Three flying bonus items, of which only the first bonusItemCount take part in a level.
     */
    Butterfly[] bonusItems;
    /**
     * Three lid objects, of which the first lidCount take part; each one marked caught costs a
     * life in paint.
     */
    Butterfly[] lidItems;
    /**
     * One 18 by 18 icon drawn six times with different frames on the level details screen.
     */
    private Sprite healthIcon;
    /**
     * One row per level and one column per fly: world x of each of the 12 flies, read as
     * xPositions[level - 1][index].
     */
    int[][] xPositions = {
        {
            -120, -30, 70, 120, 190, 540, 590, 650, 700, 850, 
            910, 960
        }, {
            -120, -30, 40, 260, 320, 380, 130, 580, 640, 690, 
            900, 960
        }, {
            -120, -20, 40, 110, 210, 280, 630, 700, 750, 800, 
            880, 960
        }, {
            -120, -40, 40, 110, 170, 466, 520, 570, 610, 840, 
            900, 960
        }, {
            -120, -80, -40, 50, 390, 500, 2, 610, 890, 810, 
            930, 960
        }, {
            -120, -40, 10, 70, 280, 430, 680, 620, 730, 860, 
            940, 480
        }, {
            -120, -40, 10, 110, 360, 420, 480, 700, 760, 800, 
            920, 960
        }, {
            -120, -60, 10, 90, 140, 360, 430, 630, 700, 820, 
            900, 960
        }, {
            -120, -60, 55, 95, 140, 287, 370, 450, 605, 815, 
            880, 950
        }, {
            -120, -60, 0, 50, 110, 290, 450, 630, 750, 820, 
            880, 950
        }, {
            -120, -30, 50, 130, 170, 210, 400, 520, 740, 780, 
            830, 950
        }, {
            -120, -40, 162, 220, 300, 420, 550, 620, 690, 860, 
            910, 960
        }, {
            -40, -40, 10, 20, 280, 230, 280, 535, 610, 790, 
            870, 960
        }, {
            -120, -40, 40, 220, 300, 380, 480, 550, 655, 725, 
            895, 960
        }, {
            -120, -30, 50, 70, 150, 210, 390, 480, 690, 755, 
            900, 962
        }, {
            -120, -80, -40, 140, 190, 240, 290, 460, 640, 710, 
            900, 962
        }, {
            -130, -100, -75, -50, -20, 5, 480, 500, 625, 640, 
            880, 962
        }, {
            -130, -110, -95, 5, 25, 640, 650, 735, 745, 830, 
            840, 930
        }
    };
    /**
     * Matching y values for the flies; buildLevel places each fly 100 pixels above its listed
     * value.
     */
    int[][] yPositions = {
        {
            244, 244, 147, 244, 244, 244, 244, 243, 195, 163, 
            244, 244
        }, {
            244, 244, 244, 244, 244, 244, 212, 244, 244, 195, 
            228, 228
        }, {
            243, 243, 243, 243, 180, 132, 180, 242, 242, 242, 
            212, 212
        }, {
            243, 243, 243, 243, 147, 147, 244, 244, 244, 243, 
            243, 243
        }, {
            243, 243, 243, 196, 197, 165, 243, 133, 243, 116, 
            243, 243
        }, {
            118, 243, 243, 243, 195, 163, 243, 243, 243, 243, 
            215, 133
        }, {
            166, 243, 243, 243, 147, 147, 147, 213, 243, 243, 
            243, 215
        }, {
            147, 243, 243, 214, 149, 147, 215, 215, 215, 180, 
            244, 244
        }, {
            243, 243, 243, 243, 243, 148, 115, 85, 148, 132, 
            164, 195
        }, {
            164, 243, 243, 243, 180, 148, 196, 212, 195, 180, 
            148, 100
        }, {
            85, 100, 135, 243, 243, 243, 134, 98, 243, 243, 
            243, 100
        }, {
            86, 132, 163, 132, 84, 84, 84, 132, 150, 243, 
            243, 183
        }, {
            115, 243, 115, 243, 115, 243, 243, 243, 243, 196, 
            164, 130
        }, {
            132, 165, 195, 195, 165, 132, 212, 212, 136, 165, 
            165, 132
        }, {
            100, 132, 165, 165, 132, 100, 100, 132, 164, 132, 
            132, 164
        }, {
            200, 200, 200, 243, 243, 243, 243, 85, 118, 164, 
            118, 150
        }, {
            200, 200, 200, 200, 200, 200, 150, 150, 150, 150, 
            152, 182
        }, {
            150, 150, 150, 180, 180, 115, 115, 148, 148, 148, 
            148, 115
        }
    };
    /**
     * Start frame of each fly, 0 to 2, chosen once in loadImages and kept across levels.
     */
    private int[] flyFrames;
    /**
     * Screen positions of the eight snowflakes; run moves them down and paint draws them on snow
     * levels.
     */
    private int[] snowX;
    private int[] snowY;
    /**
     * World x of the left edge of the 128 px view; paint draws at world x minus cameraX, and
     * caught items fly to world x 118 plus cameraX.
     */
    int cameraX;
    private int scrollX;
    /**
     * Camera limits reported by canScrollLeft and canScrollRight; buildLevel sets them to -64 and
     * 384.
     */
    private int leftBound;
    private int rightBound;
    public int score;
    public int lives;

    /**
     * Clock reading when play began; elapsedSeconds = (now - (levelStartTime + pausedDuration)) /
     * 1000. Example: start at 10,000 ms with 5,000 ms paused and now at 47,500 gives 32.
     */
    private long levelStartTime;
    /**
     * When the current pause began, set whenever play switches to the pause menu, by the back key
     * or by hideNotify.
     */
    private long pauseStartTime;
    /**
     * Total milliseconds paused during this level; grows on each resume and is cleared when the
     * next level is set up.
     */
    private long pausedDuration;
    /**
     * Whole seconds played; drives the timer bar, the end of the level and timed effects such as
     * lightning, rain and snow.
     */
    int elapsedSeconds;
    /**
     * Level length in seconds, 60 or 120 from buildLevel; the HUD bar is half this many pixels
     * wide.
     */
    int timeLimit;
    /**
     * Screen to return to when the resume prompt (state 13) is confirmed.
     */
    private int savedState;
    /**
     * 1 when the exit question came from the main menu, where YES quits the program; 0 when it
     * came from the pause menu, where YES returns to the main menu.
     */
    private int exitFlag;
    /**
     * 0 when the volume screen was opened from the main menu, 1 from the pause menu; decides what
     * BACK saves and where it goes.
     */
    private int soundOrigin;
    /**
     * Holds the volume across loadGame, which overwrites soundVolume.
     */
    private int savedVolume;
    /**
     * Volume 0 to 50 in steps of 5; also the pixel width of the black bar on the volume screen.
     */
    int soundVolume;
    /**
     * Set on an UP press while the panda is not spinning and a key has been released since the
     * last time jumpKeyHeld was set.
     */
    boolean pendingAction;
    /**
     * Lines that fit on the help or about page, computed by drawPage.
     */
    private int linesPerPage;
    /**
     * Index of the first wrapped line shown; the up and down keys move it by one.
     */
    private int scrollLine;
    /**
     * Number of lines wrapText produced for the page on screen.
     */
    private int lineCount;
    private String aboutText;
    /**
     * Help page text; each '~' forces a line break in wrapText.
     */
    private String helpText;
    /**
     * Store named "HighScore" holding five records, each an int score followed by a UTF name.
     */
    private RecordStore scoreStore;
    /**
     * Store named "db2" with one record, id 1, of three ints: level, score, volume. saveGame and
     * loadGame open it and close it again.
     */
    private static RecordStore saveStore;
    /**
     * In-memory high-score table; loadScores and saveScores fill it from the last slot backward in
     * enumeration order, and the rest of the code treats slot scoreSlots - 1 as the entry a new
     * score must beat.
     */
    private String[] scoreNames;
    private int[] scoreValues;
    /**
     * Number of high-score entries, shown as five rows by paint.
     */
    private int scoreSlots;
    /**
     * Longest name accepted; matches the six characters of nameChars.
     */
    private static int nameMaxLength;
    /**
     * Name entry is open; cleared once the name is saved, which also stops paint showing it.
     */
    private boolean enteringName;
    /**
     * Six-character name buffer padded with spaces; insertScore stores it as it is, padding
     * included.
     */
    private char[] nameChars;
    /**
     * Characters typed so far, 0 to 6, and the position the next one is written to.
     */
    private int nameLength;
    /**
     * How many times the same digit was pressed in a row; picks the character within that key's
     * cycle.
     */
    private int letterRepeat;
    /**
     * Key code of the last digit typed, or -1 when there is none; a repeat press only cycles when
     * it matches.
     */
    private int lastDigitKey;
    /**
     * A deadline rather than the press time: set to now plus keyTimeout, and a repeat press only
     * cycles while the clock is still before it.
     */
    private long lastKeyTime;
    /**
     * Multi-tap window of three seconds.
     */
    private static long keyTimeout;
    /**
     * Tick counter advanced while playing.
     */
    private int animTicks;
    /**
     * Set while the life-lost popup is running.
     */
    private boolean lifeLostPlayed;
    /**
     * Level 2 background with every colour channel shifted by colorizeImage; drawn over the
     * background after 40 seconds.
     */
    private Image rainOverlay;
    /**
     * Moving platforms of the level, created in buildLevel only while this is null; never more
     * than four, matching the four entries of each lift array below.
     */
    private Sprite[] lifts;
    /**
     * y at or below which a lift turns upward.
     */
    private int[] liftBottom;
    /**
     * Pixels each lift moves per tick.
     */
    private int[] liftSpeed;
    /**
     * Current direction of each lift; true means moving down.
     */
    private boolean[] liftGoingDown;
    /**
     * y at or above which a lift turns downward.
     */
    private int[] liftTop;
    /**
     * Menu labels; rows 0 to 3 are indexed by state, so setupMenu and drawMenu read the row of the
     * current screen.
     */
    private String[][] menuItems;
    /**
     * Set by setupMenu from the current row of menuItems.
     */
    private int menuCount;
    private int menuStartY;
    private int menuSelection;
    /**
     * Up to 100 wrapped lines from wrapText; unused slots stay null and drawPage skips them.
     */
    private String[] wrappedLines;
    /**
     * Camera goal moved by scrollView; cameraX eases toward it.
     */
    private int scrollTarget;
    /**
     * True at first and cleared by every key release.
     */
    boolean jumpKeyHeld;

    /**
     * Builds everything before the thread starts: images, defaults, the save store (written with
     * defaults if missing), the high-score table, saved progress, and the level for the saved
     * level number.
     */
    public PandaCanvas(PandaMidlet midletApp)
    {
        // false keeps keyPressed and keyReleased callbacks active alongside getKeyStates; the
        // menus and name entry depend on those callbacks.
        super(false);
        lastDigitKey = -1;
        splashCount = 2;
        level = 3;
        lidCount = 0;
        bonusItemCount = 0;
        tileWidth = 8;
        tileHeight = 8;
        glyphWidthLarge = 8;
        glyphSpacing = 10;
        menuRowHeight = 10;
        menuRowGap = 5;
        glyphRows = 7;
        glyphColumns = 6;
        fontWidth = 8;
        bottomMargin = 8;
        spareValue = 0;
        titleY = 15;
        hitCount = 0;
        bonusState = 0;
        lastComboSlot = -1;
        healthCollected = 0;
        flyCollected = 0;
        timeBonus = 0;
        comboBonus = 0;
        penalty = 0;
        pausedDuration = 0L;
        pendingAction = false;
        aboutText = " ABOUT~ ~PANDA MANIA VERSION 1 ~  2010 ALL RIGHTS RESERVED~ ~GAME DEVELOPED AND PUBLISHED BY NORTHWIND STUDIO~ ~CREDITS~ ~PROGRAMMERS ~ ALEX MORGAN~ CASEY BROOK~ JORDAN PRICE~ ~ARTISTS ~ ROBIN ~ ~PRODUCER ~ TAYLOR GRANT~ ~TESTER ~ JORDAN PRICE";
        helpText = "~TRY TO CATCH AS MANY HEALTH ITEMS AS POSSIBLE BEFORE THE TIME RUNS OUT ~~ GREEN HEARTS GIVE EXTRA TIME~~ CATCH FLYING BONUS FOR EXTRA LIFE~~STAY AWAY FROM THE PILLS THEY SPEED UP THE CLOCK ~~ TRY TO MAKE COMBOS FOR BONUS ~";
        scoreStore = null;
        saveStore = null;
        scoreSlots = 5;
        nameMaxLength = 6;
        enteringName = true;
        nameChars = (new char[] {
            ' ', ' ', ' ', ' ', ' ', ' '
        });
        lastKeyTime = 0L;
        keyTimeout = 3000L;
        animTicks = 0;
        lifeLostPlayed = false;
        liftBottom = (new int[] {
            128, 128, 128, 128
        });
        liftSpeed = (new int[] {
            4, 5, 5, 4
        });
        liftGoingDown = (new boolean[] {
            true, true, true, true
        });
        liftTop = (new int[] {
            32, 32, 32, 32
        });
        menuItems = (new String[][] {
            {
                "START", "SOUND", "HIGHSCORES", "HELP", "ABOUT", "EXIT"
            }, {
                "NEW GAME", "CONTINUE", "MAIN MENU"
            }, {
                "SOUNDS", "MAIN MENU"
            }, {
                "RESUME", "SOUNDS", "MAIN MENU"
            }
        });
        // Starts true so an UP press cannot set pendingAction until some key has been released.
        jumpKeyHeld = true;
        midlet = midletApp;
        // The drawing code works in a 128 by 128 area from the top left corner.
        setFullScreenMode(true);
        random = new Random();
        soundManager = new SoundManager(this);
        // Must come before resetGameValues, which writes snowX and snowY allocated here, and
        // before buildLevel, which uses panda and liftImage.
        loadImages();
        // Sets lives to 5, volume to 10 and the snow columns; loadGame below replaces the volume.
        resetGameValues();
        
        try	{
            
            // Opens without creating, so a missing store raises RecordStoreNotFoundException and
            // createSaveData writes the default record 1 (level 1, score 0, volume 20).
            saveStore = RecordStore.openRecordStore("db2", false);
        }
        catch (RecordStoreNotFoundException notFound) {
            
            createSaveData();
       }
        catch (Exception e) {
           System.err.println("Caught in openRecStore : " + e.toString());
       }
        finally{
            // Closes the store opened above or by createSaveData; later accesses reopen it.
            try
            {
                saveStore.closeRecordStore();
            }
            catch (Exception e)
            {
                System.out.println(" caught" + e);
            }
            }
            
            // Allocated before loadScores, which writes into them.
            scoreNames = new String[scoreSlots];
            scoreValues = new int[scoreSlots];
            try
            {
                // Creates the store when missing; loadScores then seeds it with five placeholder
                // entries if it holds no records.
                scoreStore = RecordStore.openRecordStore("HighScore", true);
            }
            catch (RecordStoreNotFoundException e) {
                System.out.println("Record Store not found Exception " + e);
            }
            catch (RecordStoreException e) {
                System.out.println("Record Store Exception " + e);
            }
            finally
            {
                loadScores();
            }
            // Restores level, score and volume from record 1, replacing the defaults set above.
            loadGame();
            // Starts the timer of the first splash image.
            lastTick = System.currentTimeMillis();
            state = -1;
            // Background and level are built now for the loaded level, so they exist before play
            // is first painted.
            createBackground();
            buildLevel();
            System.gc();
        }

    /**
     * Clears stopped and starts the loop thread on the first call only; later calls reuse
     * gameThread even after the loop has ended.
     */
    public final void start()
    {
        stopped = false;
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Only records the key; run handles it on the game thread at its next tick.
     */
    protected final void keyPressed(int key)
    {
        keyPending = true;
        lastKey = key;
    }

    /**
     * Allocates the sprite and item arrays and loads the fixed images; level-dependent images come
     * later from createBackground, buildLevel and createItems. A failing load jumps to the catch,
     * leaving that image and every later one null.
     */
    private void loadImages()
    {
        splashImages = new Image[splashCount];
        fontImages = new Image[3];
        flies = new Sprite[12];
        flyFrames = new int[12];
        for (int index = flyFrames.length - 1; index >= 0; index--)
        {
            // Math.abs of a remainder by 3 gives 0, 1 or 2, a random start frame for each fly.
            flyFrames[index] = Math.abs(random.nextInt() % 3);
        }

        snowImages = new Image[8];
        snowX = new int[8];
        snowY = new int[8];
        try
        {
            items = new Butterfly[14];
            lidItems = new Butterfly[3];
            bonusItems = new Butterfly[3];
            rainSprites = new Sprite[4];
            Image image = Image.createImage("/panda.png");
            // Panda frames are 38 by 47 pixels.
            panda = new Panda(this, image, 38, 47);
            liftImage = Image.createImage("/lift.png");
            healthImage = Image.createImage("/health.png");
            splashImages[0] = Image.createImage("/splash0.png");
            splashImages[1] = Image.createImage("/splash1.png");
            backImage = Image.createImage("/back.png");
            fontImages[0] = Image.createImage("/font.png");
            fontImages[1] = Image.createImage("/font1.png");
            fontImages[2] = Image.createImage("/wide-font.png");
            enemyImage = Image.createImage("/bb.png");
            hudImage = Image.createImage("/hud.png");
            clockImage = Image.createImage("/clock.png");
            arrowImage = Image.createImage("/arrow.png");
            Image rainfall = Image.createImage("/rainfall.png");
            int width = rainfall.getWidth();
            int height = rainfall.getHeight();
            // Fixed alpha of 30 out of 255 for the whole rain layer.
            int alpha = 30;
            int[] pixels = new int[width * height];
            rainfall.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int index = pixels.length - 1; index >= 0; index--)
            {
                // Replaces each pixel's alpha byte with 30 and keeps its colour, fully transparent
                // pixels included, so the rain becomes a faint overlay. Example: 0xFF336699
                // becomes 0x1E336699.
                pixels[index] = alpha << 24 | pixels[index] & 0xffffff;
            }

            // true makes the new image use the alpha values written above.
            Image rainLayer = Image.createRGBImage(pixels, width, height, true);
            for (int index = 0; index < 4; index++)
            {
                // All four sprites share one image, cut into 120 by 160 frames.
                rainSprites[index] = new Sprite(rainLayer, 120, 160);
            }

            Image lightningSource = Image.createImage("/lightning.png");
            // Lightning keeps transparent pixels transparent and shows the rest at alpha 150.
            lightningImage = tintImage(lightningSource, 150, lightningSource.getWidth(), lightningSource.getHeight());
            Image rainLevelSource = Image.createImage("/rain-level.png");
            // Shifts each colour channel by 30 to make the background used late in level 2.
            rainOverlay = colorizeImage(rainLevelSource, 30, rainLevelSource.getWidth(), rainLevelSource.getHeight());
            // The cursor and the bonus items use the same butterfly sheet; the cursor reads it as
            // 18 by 18 frames.
            cursor = new Sprite(Image.createImage("/bonusBfly.png"), 18, 18);
            bonusFlyImage = Image.createImage("/bonusBfly.png");
            lifeImage = Image.createImage("/life.png");
            healthIcon = new Sprite(Image.createImage("/health.png"), 18, 18);
            lifeLostSprite = new Sprite(Image.createImage("/life-lost.png"), 43, 39);
            // Stays hidden until showLifeLost.
            lifeLostSprite.setVisible(false);
        }
        catch (Exception e)
        {
            System.out.println("caught in initializeImages :" + e);
        }
    }

    /**
     * Resets per-run values: hits, splash, volume, snow start and lives. The flakes start at the
     * top, 30 px apart from x 10 to x 220.
     */
    private void resetGameValues()
    {
        hitCount = 0;
        splashIndex = 0;
        soundVolume = 10;
        snowX[0] = 10;
        snowX[1] = 40;
        snowX[2] = 70;
        snowX[3] = 100;
        snowX[4] = 130;
        snowX[5] = 160;
        snowX[6] = 190;
        snowX[7] = 220;
        for (int i = 0; i < 8; i++)
        {
            snowY[i] = 0;
        }

        lives = 5;
    }

    /**
     * Draws the screen for the current state on every repaint. The playing case also moves caught
     * items and advances the popup and death animations, so those advance once per paint. Anchor
     * numbers are sums of Graphics flags: 3 centre, 17 top-centre, 20 top-left, 24 top-right, 36
     * bottom-left, 40 bottom-right.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setColor(0);
        // Clears the whole screen first so screens that draw less than the full area leave nothing
        // of the previous one.
        graphics.fillRect(0, 0, 128, 128);
        switch (state)
        {
        case -1:
            // Anchor 3 centres the splash image on the middle of the screen.
            graphics.drawImage(splashImages[splashIndex], 64, 64, 3);
            graphics.setColor(255, 0, 0);
            graphics.drawString("Press 5 to continue", 20, 330, 0);
            return;

        case 0:
            drawMenu(graphics);
            drawText(graphics, "MAIN MENU", 64, titleY, 17, 2);
            return;

        case 1:
            drawMenu(graphics);
            drawText(graphics, "START MENU", 64, titleY, 17, 2);
            return;

        case 2:
            drawMenu(graphics);
            drawText(graphics, "OPTIONS MENU", 15, titleY, 20, 2);
            return;

        case 4:
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "HIGH SCORES", 64, titleY, 17, 2);
            // Rows 20 px apart from y 34; names use font 1 at x 16 and scores use the system font
            // at x 88, 5 px higher to line up.
            for (int index = 4; index >= 0; index--)
            {
                drawText(graphics, scoreNames[index], 16, 34 + index * 20, 20, 1);
                graphics.drawString("" + scoreValues[index], 88, 29 + index * 20, 0);
            }

            drawSoftKeys(graphics, null, " BACK");
            break;

        case 6: // '\006'
            // Also incremented in run each tick while playing.
            animTicks++;
            // On level 2 the rain background is layered on top once 40 seconds have passed.
            if (level == 2)
            {
                graphics.drawImage(backgroundImage, 0, 0, 20);
                if (elapsedSeconds >= 40)
                {
                    graphics.drawImage(rainOverlay, 0, 0, 20);
                }
            }
            else
            {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            }
            // Caught items fly to the HUD point (118 + cameraX, 0) in world coordinates, one step
            // per paint.
            for (int index = 0; index < items.length; index++)
            {
                items[index].nextFrame();
                if (items[index].caught)
                {
                    int targetX = 118 + cameraX;
                    int x = items[index].getX();
                    int y = items[index].getY() ;
                    
                    if (x > targetX)
                    {
                        // Each step closes a tenth of the gap plus one pixel and never overshoots:
                        // a gap of 9 moves 1 and a gap of 82 moves 9. Example: x 200 with target
                        // 118 becomes 191.
                        x -= (x - targetX) / 10 + 1;
                    }
                    else if (x < targetX)
                    {
                        x += (targetX - x) / 10 + 1;
                    }
                    // Same easing toward y 0; y 50 moves 6 to 44.
                    if (y > 0)
                    {
                        y -= y / 10 + 1;
                    }
                    else if (y < 0)
                    {
                        y += (0 - y) / 10 + 1;
                    }
                    // On arrival (or on reaching the world origin) the item is hidden; once five
                    // hits have been counted, respawnItems brings back every hidden item.
                    if (x == targetX && y == 0 || x == 0 && y == 0)
                    {
                        items[index].hide();
                        if (hitCount >= 5)
                        {
                            respawnItems();
                        }
                    }
                    else
                    {
                        items[index].setPosition(x, y);
                        // Drawn with enemyImage at screen x, which is world x minus cameraX.
                        graphics.drawImage(enemyImage, (x - cameraX), y, 20);
                    }
                }
            }

            // The same flight for the bonus items in use this level.
            for (int index = 0; index < bonusItemCount; index++)
            {
                if (bonusItems[index].caught)
                {
                    int targetX = 118 + cameraX;
                    int x = bonusItems[index].getX();
                    int y = bonusItems[index].getY();
                        
                    if (x > targetX)
                    {
                        x -= (x - targetX) / 10 + 1;
                    }
                    else if (x < targetX)
                    {
                        x += (targetX - x) / 10 + 1;
                    }
                    if (y > 0)
                    {
                        y -= y / 10 + 1;
                    }
                    else if (y < 0)
                    {
                        y += (0 - y) / 10 + 1;
                    }
                    if (x == targetX && y == 0 || x == 0 && y == 0)
                    {
                        bonusItems[index].hide();
                        if (hitCount >= 5)
                        {
                            respawnItems();
                        }
                    }
                    else
                    {
                        bonusItems[index].setPosition(x, y);
                        graphics.drawImage(enemyImage, (x - cameraX), y, 20);
                    }
                }
            }

            // Each lid marked caught costs a life and puts the camera, the scroll goal and the
            // panda back at the level start.
            for (int index = 0; index < lidCount; index++)
            {
                if (lidItems[index].caught)
                {
                    lives--;
                    cameraX = 0;
                    scrollTarget = 0;
                    layers.setViewWindow(cameraX, 0, 128, 128);
                    panda.placeAtStart();
                }
            }

            // Draws the panda, lifts, items and tiles through the view window; level effects,
            // popups and the HUD below are drawn over them.
            layers.paint(graphics, 0, 0);
            try
            {
                switch (level)
                {
                case 2: // '\002'
                    // The four rain tiles cover 240 by 320 pixels from the top left.
                    rainSprites[0].setPosition(0, 0);
                    rainSprites[1].setPosition(120, 0);
                    rainSprites[2].setPosition(0, 160);
                    rainSprites[3].setPosition(120, 160);
                    // From 5 to 41 seconds: a lightning flash on seconds 5, 10 and so on up to 40
                    // (index times 5 for index 1 to 8), drawn on every paint during that second,
                    // and rain from second 15.
                    if (elapsedSeconds >= 5 && elapsedSeconds <= 41)
                    {
                        for (int index = 1; index <= 8; index++)
                        {
                            if (elapsedSeconds == index * 5)
                            {
                                graphics.drawImage(lightningImage, 64, 0, 17);
                            }
                        }

                        if (elapsedSeconds >= 15 && elapsedSeconds <= 41)
                        {
                            for (int index = 0; index < 4; index++)
                            {
                                rainSprites[index].paint(graphics);
                            }
                        }
                    }
                    break;

                case 5: // '\005'
                case 9: // '\t'
                case 10: // '\n'
                case 12: // '\f'
                case 13: // '\r'
                case 16: // '\020'
                case 17: // '\021'
                case 18: // '\022'
                    // Snow levels show the flakes once 10 seconds have passed; slots without an
                    // image are skipped.
                    if (elapsedSeconds >= 10)
                    {
                        for (int index = 0; index < 8; index++)
                        {
                            if (snowImages[index] != null)
                            {
                                graphics.drawImage(snowImages[index], snowX[index], snowY[index], 20);
                            }
                        }

                    }
                    break;
                }
                // Ends the bonus popup when its last frame is reached: hides it, sets bonusState
                // to 1 and replaces bonusSprite with a fresh time-bonus sprite. run performs the
                // same check each tick.
                for (int index = 0; index < items.length; index++)
                {
                    if (items[index].caught && (items[index].type == 2 || bonusState == 2) && bonusSprite.getFrame() == bonusSprite.getFrameSequenceLength() - 1)
                    {
                        bonusSprite.setVisible(false);
                        bonusState = 1;
                        createTimeBonus();
                    }
                }
            }
            catch (Exception exception)
            {
                System.out.println("caught in level features " + exception);
            }
            // A hidden sprite draws nothing.
            bonusSprite.paint(graphics);
            // Life-lost sequence: the popup steps one frame per paint while a dead panda plays its
            // death frames, holding on the second-to-last one.
            if (lifeLostSprite != null && lifeLostSprite.isVisible())
            {
                lifeLostSprite.nextFrame();
                lifeLostPlayed = true;
                if (panda.state == Panda.DEAD)
                {
                    if (panda.getFrame() == Panda.deathFrames.length - 2)
                    {
                        System.out.println("reached last frame");
                        panda.state = Panda.DEAD;
                        panda.setFrameSequence(Panda.deathFrames);
                        panda.setFrame(Panda.deathFrames.length - 2);
                    }
                    else
                    {
                        panda.nextFrame();
                    }
                }
                // Frame index 37 is the end of the 38-step sequence: the popup hides, the panda
                // shows its last death frame, then the game ends if no lives remain or else the
                // panda restarts running at the level start with the camera reset.
                if (lifeLostSprite.getFrame() == timeBonusFrames.length - 1)
                {
                    lifeLostSprite.setVisible(false);
                    if (lifeLostPlayed)
                    {
                        panda.state = Panda.DEAD;
                        panda.setFrameSequence(Panda.deathFrames);
                        panda.setFrame(Panda.deathFrames.length - 1);
                    }
                    if (lives == 0)
                    {
                        state = 15;
                    }
                    else
                    {
                        cameraX = 0;
                        scrollTarget = 0;
                        layers.setViewWindow(cameraX, 0, 128, 128);
                        panda.state = 0;
                        panda.setFrameSequence(Panda.runFrames);
                        panda.placeAtStart();
                    }
                }
                else
                {
                    lifeLostSprite.paint(graphics);
                }
            }
            // HUD: timer bar, clock, score and lives.
            graphics.drawImage(hudImage, 0, 0, 20);
            graphics.setColor(255, 0, 0);
            // The red bar is timeLimit / 2 px wide from x 30 and the fill over it shrinks with the
            // time left. Example: limit 60 with 20 seconds played gives a 30 px bar with 20 px
            // filled and the clock's right edge at x 52.
            graphics.fillRect(30, 2, timeLimit / 2, 6);
            // In the last 30 seconds a yellow double outline is drawn on even seconds, so it
            // blinks with a two-second period.
            if (timeLimit - elapsedSeconds < 30 && elapsedSeconds % 2 == 0)
            {
                graphics.setColor(255, 255, 0);
                graphics.drawRect(29, 1, timeLimit / 2 + 1, 7);
                graphics.drawRect(28, 0, timeLimit / 2 + 2, 8);
            }
            graphics.setColor(5869643);
            graphics.fillRect(30, 2, (timeLimit - elapsedSeconds) / 2, 6);
            // Anchor 24 puts the clock's right edge at the end of the fill.
            graphics.drawImage(clockImage, 32 + (timeLimit - elapsedSeconds) / 2, 2, 24);
            // Score centred at x 88; lives right-aligned against x 127 beside the life icon.
            drawText(graphics, "" + score, 88, 6, 17, 0);
            drawText(graphics, "" + lives, 127, 6, 24, 0);
            graphics.drawImage(lifeImage, 118, 4, 24);
            return;

        case 7: // '\007'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "HOW TO PLAY", 64, titleY, 17, 2);
            drawScrollArrows(graphics);
            // Help area of 100 px gives 100 / 16 = 6 lines per page.
            drawPage(graphics, 64, 40, 17, 0xff0000, 100);
            drawSoftKeys(graphics, null, "BACK");
            return;

        case 8: // '\b'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "ABOUT", 64, titleY, 17, 2);
            drawScrollArrows(graphics);
            // About uses a 200 px area, so 12 lines per page.
            drawPage(graphics, 64, 40, 17, 0xff0000, 200);
            drawSoftKeys(graphics, null, "BACK");
            return;

        case 10: // '\n'
        	graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "LEVEL DETAILS", 64, titleY, 17, 2);
            drawSoftKeys(graphics, "SELECT", null);
            int iconX = 10;
            int iconY = 30;
            // Frames 0, 4, 8, 12, 16 and 20 in two rows of three: (10,30), (30,30), (50,30), then
            // after frame 8 the row wraps to (10,50), (30,50), (50,50). The loop leaves iconX at
            // 70 and iconY at 50, which place the counts below.
            for (int frame = 0; frame < 24; frame += 4)
            {
                healthIcon.setFrame(frame);
                healthIcon.setPosition(iconX, iconY);
                healthIcon.paint(graphics);
                iconX += 20;
                if (frame == 8)
                {
                    iconY += 20;
                    iconX = 10;
                }
            }

            // Counts sit right of each icon row: health at y 35 and flies at y 55, with " X "
            // centred at x 80 and the number at x 95.
            drawText(graphics, " X ", iconX + 10, iconY - 15, 17, 1);
            drawText(graphics, "" + healthCollected, iconX + 25, iconY - 15, 17, 1);
            drawText(graphics, " X ", iconX + 10, iconY + 5, 17, 1);
            drawText(graphics, "" + flyCollected, iconX + 25, iconY + 5, 17, 1);
            drawText(graphics, "PENALTY     " + penalty, 2, 80, 20, 1);
            drawText(graphics, "TIME BONUS  " + timeBonus, 2, 90, 20, 1);
            drawText(graphics, "COMBO BONUS " + comboBonus, 2, 100, 20, 1);
            drawText(graphics, "TOTAL SCORE " + score, 2, 110, 20, 1);
            return;

        case 12: // '\f'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "SOUNDS", 64, titleY, 17, 2);
            graphics.setColor(255, 0, 0);
            // Volume bar: a 50 px red track with the current volume drawn over it in black, 0 to
            // 50 px.
            graphics.fillRect(32, 64, 50, 10);
            graphics.setColor(0);
            graphics.fillRect(32, 64, soundVolume, 10);
            drawSoftKeys(graphics, null, "BACK");
            return;

        case 13: // '\r'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "PRESS SELECT ", 64, 34, 17, 1);
            drawText(graphics, "TO CONTINUE ", 64, 64, 17, 1);
            drawSoftKeys(graphics, "SELECT", null);
            return;

        // Next-level screen; painting it also clears the per-level tallies, so the next level's
        // details start from zero.
        case 14: // '\016'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "NEXT LEVEL", 64, titleY, 17, 2);
            drawText(graphics, "START LEVEL " + level, 64, 64, 17, 1);
            drawSoftKeys(graphics, "SELECT", null);
            cursor.setPosition(134, 44);
            cursor.paint(graphics);
            cursor.nextFrame();
            comboBonus = 0;
            timeBonus = 0;
            penalty = 0;
            healthCollected = 0;
            flyCollected = 0;
            lastComboSlot = -1;
            bonusState = 0;
            return;

        case 15: // '\017'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "GAME OVER ", 64, 64, 17, 1);
            drawSoftKeys(graphics, "SELECT", null);
            return;

        case 16: // '\020'
            graphics.drawImage(backImage, 0, 0, 20);
            graphics.setColor(0xff0000);
            graphics.drawString(" Enter Your Name : ", 64, 14, 17);
            // Name shown with the system font, padding spaces included.
            if (enteringName)
            {
                graphics.drawString(new String(nameChars), 64, 44, 17);
            }
            drawSoftKeys(graphics, null, " OK");
            return;

        case 3: // '\003'
            drawMenu(graphics);
            drawText(graphics, "PAUSE MENU", 64, titleY, 17, 2);
            return;

        case 5: // '\005'
            graphics.drawImage(backImage, 0, 0, 20);
            drawText(graphics, "ARE YOU SURE ", 64, 34, 17, 1);
            drawText(graphics, "YOU WANT TO EXIT ", 64, 64, 17, 1);
            drawSoftKeys(graphics, "YES", "NO");
            return;
        }
    }

    /**
     * Fills items in four consecutive blocks by type, then creates the bonus and lid objects and
     * puts every item at a random spot. Example for level 4: type 0 in slots 0 to 8, type 1 in 9
     * and 10, type 2 in 11, type 3 in 12 and 13.
     */
    private void createItems()
    {
        int firstEnd = itemCounts[level - 1];
        for (int j = 0; j < firstEnd; j++)
        {
            items[j] = new Butterfly(healthImage, 0, 3, this);
        }

        int secondStart = firstEnd;
        int secondEnd = firstEnd + pillCounts[level - 1];
        for (int j = secondStart; j < secondEnd; j++)
        {
            items[j] = new Butterfly(healthImage, 1, 4, this);
        }

        int thirdStart = secondEnd;
        int thirdEnd = secondEnd + bonusCounts[level - 1];
        for (int j = thirdStart; j < thirdEnd; j++)
        {
            items[j] = new Butterfly(healthImage, 2, 5, this);
        }

        int fourthStart = thirdEnd;
        int fourthEnd = thirdEnd + heartCounts[level - 1];
        for (int j = fourthStart; j < fourthEnd; j++)
        {
            items[j] = new Butterfly(healthImage, 3, 6, this);
        }

        // Bonus items are type 4 with the butterfly image; each gets a random reset.
        for (int k = 0; k < bonusItems.length; k++)
        {
            bonusItems[k] = new Butterfly(bonusFlyImage, 4, 6, this);
            bonusItems[k].reset(random.nextInt());
        }

        try
        {
            for (int k = 0; k < lidItems.length; k++)
            {
                // Each lid loads /lid.png separately; an IOException leaves the remaining lids
                // unset.
                lidItems[k] = new Butterfly(Image.createImage("/lid.png"), 4, 6, this);
                lidItems[k].reset(random.nextInt());
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Re-roll each item until it overlaps neither earlier items nor the tiles
        for (int k = 0; k < items.length; k++)
        {
            boolean overlaps;
            do
            {
                // Pixel-level checks against the tiles and every item of lower index; there is no
                // attempt limit, so the loop ends only when a clear spot comes up.
                items[k].reset(random.nextInt());
                overlaps = items[k].collidesWith(tiles, true);
                for (int j = 0; j < k; j++)
                {
                    overlaps = overlaps || items[k].collidesWith(items[j], true);
                }
            }
            while (overlaps);

        }

    }

    /**
     * Replaces bonusSprite with a new hidden time-bonus popup of 43 by 39 frames at the start of
     * timeBonusFrames; an image error leaves the previous sprite in place.
     */
    private void createTimeBonus()
    {
        try
        {
            bonusSprite = new Sprite(Image.createImage("/time-bonus.png"), 43, 39);
            bonusSprite.setFrameSequence(timeBonusFrames);
            bonusSprite.setFrame(0);
            bonusSprite.setVisible(false);
        }
        catch (Exception exception)
        {
            System.out.println(" caught in creating timeBonus image" + exception);
        }
    }

    /**
     * Public, and otherwise the same as createTimeBonus with the combo image.
     */
    public final void createComboBonus()
    {
        try
        {
            bonusSprite = new Sprite(Image.createImage("/combo-bonus.png"), 43, 39);
            bonusSprite.setFrameSequence(timeBonusFrames);
            bonusSprite.setFrame(0);
            bonusSprite.setVisible(false);
        }
        catch (Exception exception)
        {
            System.out.println(" caught in creating comboBonus image" + exception);
        }
    }

    /**
     * Builds the frost popup (57 by 21 frames) only when no popup exists, which is why run sets
     * bonusSprite to null before every rebuild.
     */
    private void createFrostBonus()
    {
        try
        {
            if (bonusSprite == null)
            {
                bonusSprite = new Sprite(Image.createImage("/frost.png"), 57, 21);
                bonusSprite.setFrameSequence(frostFrames);
                bonusSprite.setFrame(0);
                bonusSprite.setVisible(false);
            }
        }
        catch (Exception exception)
        {
            System.out.println(" caught in creating frostBonus image" + exception);
        }
    }

    /**
     * Restarts the life-lost popup and places it 40 px above the panda in screen coordinates; when
     * the panda has dropped below the canvas it is shown at y 64 instead. paint drives it from
     * here.
     */
    public final void showLifeLost()
    {
        try
        {
            lifeLostSprite.setFrameSequence(timeBonusFrames);
            lifeLostSprite.setFrame(0);
            if (panda.getY() > getHeight())
            {
                lifeLostSprite.setPosition(panda.getX() - cameraX, 64);
            }
            else
            {
                lifeLostSprite.setPosition(panda.getX() - cameraX, panda.getY() - 40);
            }
            lifeLostSprite.setVisible(true);
        }
        catch (Exception exception)
        {
            System.out.println(" caught in creating lifeLost image" + exception);
        }
    }

    /**
     * Unlike the other popups this one is visible at once, placed 40 px above the panda.
     */
    public final void createLifeBonus()
    {
        try
        {
            bonusSprite = new Sprite(Image.createImage("/life-bonus.png"), 43, 39);
            bonusSprite.setFrameSequence(timeBonusFrames);
            bonusSprite.setFrame(0);
            bonusSprite.setPosition(panda.getX() - cameraX, panda.getY() - 40);
            bonusSprite.setVisible(true);
            
        }
        catch (Exception exception)
        {   
            System.out.println(" caught in creating lifeBonus image" + exception);
        }
    }

    /**
     * Chooses the level's background and popup kind: snow levels (5, 9, 10, 12, 13 and 15 to 18)
     * also load the flakes and take the frost popup, levels 7 and 8 take the frost popup without
     * snow, and the rest take the time-bonus popup. A level outside 1 to 18 changes nothing.
     */
    private void createBackground()
    {
        try
        {
            switch (level)
            {
            case 1: // '\001'
                backgroundImage = Image.createImage("/world-2.png");
                createTimeBonus();
                return;

            case 2: // '\002'
                backgroundImage = Image.createImage("/rain-level.png");
                // Level 2 puts the rain sprites back on the sparkle cycle at frame 0.
                for (int i = 0; i < 4; i++)
                {
                    rainSprites[i].setFrameSequence(sparkleFrames);
                    rainSprites[i].setFrame(0);
                }

                createTimeBonus();
                return;

            case 3: // '\003'
                backgroundImage = Image.createImage("/world-1-night.png");
                createTimeBonus();
                return;

            case 4: // '\004'
                backgroundImage = Image.createImage("/world-1.png");
                createTimeBonus();
                return;

            case 5: // '\005'
                backgroundImage = Image.createImage("/world2-ice-night.png");
                createSnow();
                createFrostBonus();
                return;

            case 6: // '\006'
                backgroundImage = Image.createImage("/world-2.png");
                createTimeBonus();
                return;

            case 7: // '\007'
                backgroundImage = Image.createImage("/world-1-night.png");
                createFrostBonus();
                return;

            case 8: // '\b'
                backgroundImage = Image.createImage("/world-1-night.png");
                createFrostBonus();
                return;

            case 9: // '\t'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 10: // '\n'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 11: // '\013'
                backgroundImage = Image.createImage("/world-1-night.png");
                createTimeBonus();
                return;

            case 12: // '\f'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 13: // '\r'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 14: // '\016'
                backgroundImage = Image.createImage("/world-2.png");
                createTimeBonus();
                return;

            case 15: // '\017'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 16: // '\020'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 17: // '\021'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;

            case 18: // '\022'
                backgroundImage = Image.createImage("/world2-ice.png");
                createSnow();
                createFrostBonus();
                return;
            }
        }
        catch (Exception exception)
        {
            System.out.println(" caught in create background" + exception);
            return;
        }
    }

    /**
     * The first four flakes use the large image and the last four the small one; each slot loads
     * its own copy.
     */
    private void createSnow()
    {
        try
        {
            for (int i = 0; i < 4; i++)
            {
                snowImages[i] = Image.createImage("/snow.png");
            }

            for (int i = 4; i < 8; i++)
            {
                snowImages[i] = Image.createImage("/snowSmall.png");
            }

        }
        catch (Exception exception)
        {
            System.out.println(" caught in create snow" + exception);
        }
    }

    /**
     * Lays out the current level: clears the tile grid, then per level places the panda, sets the
     * time limit and lid and bonus counts, fills platforms and positions lifts; after the switch
     * it rebuilds the flies, the items and the layer list and resets the camera. Rebuilds from run
     * set layers and lifts to null first, so both are created anew here.
     */
    private void buildLevel()
    {
        try
        {
            tileImage = Image.createImage("/tiles.png");
            if (tiles == null)
            {
                tiles = new TiledLayer(72, 20, tileImage, tileWidth, tileHeight);
            }
            if (layers == null)
            {
                layers = new LayerManager();
            }
            // Tile index 0 is empty in a TiledLayer, so this erases the previous level.
            tiles.fillCells(0, 0, 72, 20, 0);
            switch (level)
            {
            // Each platform is a top row of surface tiles over a body of fill tiles, written as
            // fillCells(column, row, width, height, tile); levels differ in the pair used (1/5,
            // 2/6, 3/7 or 4/8). Example: fillCells(0, 17, 10, 1, 4) covers columns 0 to 9 of row
            // 17, which after the (-66, -12) offset starts at world x -66, y 124.
            case 1: // '\001'
                panda.setRefPixelPosition(96, 40);
                timeLimit = 60;
                lidCount = 0;
                bonusItemCount = 0;
                tiles.fillCells(0, 17, 10, 1, 4);
                tiles.fillCells(0, 18, 10, 2, 8);
                tiles.fillCells(10, 11, 5, 1, 4);
                tiles.fillCells(10, 12, 5, 8, 8);
                tiles.fillCells(15, 17, 8, 1, 4);
                tiles.fillCells(15, 18, 8, 2, 8);
                tiles.fillCells(23, 12, 4, 1, 4);
                tiles.fillCells(23, 13, 4, 7, 8);
                tiles.fillCells(32, 12, 2, 1, 4);
                tiles.fillCells(32, 13, 2, 7, 8);
                tiles.fillCells(38, 10, 3, 1, 4);
                tiles.fillCells(38, 11, 3, 9, 8);
                tiles.fillCells(41, 17, 10, 1, 4);
                tiles.fillCells(41, 18, 10, 2, 8);
                tiles.fillCells(51, 12, 4, 1, 4);
                tiles.fillCells(51, 13, 4, 7, 8);
                tiles.fillCells(60, 12, 5, 1, 4);
                tiles.fillCells(60, 13, 5, 7, 8);
                tiles.fillCells(65, 17, 7, 1, 4);
                tiles.fillCells(65, 18, 7, 2, 8);
                break;

            case 2: // '\002'
                panda.setRefPixelPosition(32, 40);
                timeLimit = 60;
                lidCount = 0;
                bonusItemCount = 1;
                tiles.fillCells(0, 18, 15, 2, 8);
                tiles.fillCells(0, 17, 15, 1, 4);
                tiles.fillCells(15, 12, 5, 1, 4);
                tiles.fillCells(15, 13, 5, 7, 8);
                tiles.fillCells(24, 17, 10, 1, 4);
                tiles.fillCells(24, 18, 10, 2, 8);
                tiles.fillCells(37, 12, 3, 1, 4);
                tiles.fillCells(37, 13, 3, 1, 8);
                tiles.fillCells(43, 18, 8, 2, 8);
                tiles.fillCells(43, 17, 8, 1, 4);
                tiles.fillCells(50, 12, 3, 1, 4);
                tiles.fillCells(50, 13, 3, 7, 8);
                tiles.fillCells(64, 17, 8, 3, 8);
                tiles.fillCells(64, 16, 8, 1, 4);
                // Lifts are created only when the array is null; on this level the start position
                // is set only at creation.
                if (lifts == null)
                {
                    lifts = new Sprite[1];
                    lifts[0] = new Sprite(liftImage);
                    lifts[0].setPosition(392, 24);
                }
                break;

            case 3: // '\003'
                panda.setRefPixelPosition(48, 40);
                timeLimit = 60;
                lidCount = 0;
                bonusItemCount = 1;
                tiles.fillCells(0, 17, 10, 1, 3);
                tiles.fillCells(0, 18, 10, 2, 7);
                tiles.fillCells(10, 12, 3, 1, 3);
                tiles.fillCells(10, 13, 3, 7, 7);
                tiles.fillCells(13, 17, 8, 1, 3);
                tiles.fillCells(13, 18, 8, 2, 7);
                tiles.fillCells(21, 12, 3, 1, 3);
                tiles.fillCells(21, 13, 3, 7, 7);
                tiles.fillCells(24, 7, 5, 1, 3);
                tiles.fillCells(24, 8, 5, 12, 7);
                tiles.fillCells(32, 6, 2, 1, 3);
                tiles.fillCells(32, 7, 2, 1, 7);
                tiles.fillCells(45, 12, 6, 1, 3);
                tiles.fillCells(45, 13, 6, 7, 7);
                tiles.fillCells(51, 17, 9, 1, 3);
                tiles.fillCells(51, 18, 9, 2, 7);
                tiles.fillCells(60, 12, 4, 1, 3);
                tiles.fillCells(60, 13, 4, 7, 7);
                tiles.fillCells(64, 12, 8, 1, 3);
                tiles.fillCells(64, 13, 8, 7, 7);
                if (lifts == null)
                {
                    lifts = new Sprite[1];
                    lifts[0] = new Sprite(liftImage);
                    lifts[0].setPosition(240, 24);
                }
                break;

            case 4: // '\004'
                panda.setRefPixelPosition(16, 40);
                timeLimit = 60;
                lidCount = 1;
                tiles.fillCells(0, 17, 17, 1, 1);
                tiles.fillCells(0, 18, 17, 2, 5);
                tiles.fillCells(17, 11, 5, 1, 1);
                tiles.fillCells(17, 12, 5, 8, 5);
                tiles.fillCells(33, 11, 1, 1, 1);
                tiles.fillCells(33, 12, 1, 8, 5);
                tiles.fillCells(37, 11, 3, 1, 1);
                tiles.fillCells(37, 12, 3, 8, 5);
                tiles.fillCells(40, 17, 9, 1, 1);
                tiles.fillCells(40, 18, 9, 2, 5);
                tiles.fillCells(60, 17, 12, 1, 1);
                tiles.fillCells(60, 18, 12, 2, 5);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(360, 24);
                lifts[1].setPosition(144, 24);
                break;

            case 5: // '\005'
                panda.setRefPixelPosition(32, 40);
                timeLimit = 60;
                lidCount = 1;
                bonusItemCount = 1;
                tiles.fillCells(0, 17, 10, 1, 2);
                tiles.fillCells(0, 18, 10, 2, 6);
                tiles.fillCells(10, 12, 4, 1, 2);
                tiles.fillCells(10, 13, 4, 7, 6);
                tiles.fillCells(18, 11, 2, 1, 2);
                tiles.fillCells(18, 12, 2, 1, 6);
                tiles.fillCells(25, 11, 2, 1, 2);
                tiles.fillCells(25, 12, 2, 1, 6);
                tiles.fillCells(32, 14, 2, 1, 2);
                tiles.fillCells(32, 15, 2, 5, 6);
                tiles.fillCells(39, 12, 2, 1, 2);
                tiles.fillCells(39, 13, 2, 7, 6);
                tiles.fillCells(46, 10, 2, 1, 2);
                tiles.fillCells(46, 11, 2, 9, 6);
                tiles.fillCells(59, 9, 2, 1, 2);
                tiles.fillCells(59, 10, 2, 10, 6);
                tiles.fillCells(63, 17, 9, 1, 2);
                tiles.fillCells(63, 18, 9, 2, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[1];
                    lifts[0] = new Sprite(liftImage);
                }
                lifts[0].setPosition(352, 24);
                break;

            case 6: // '\006'
                panda.setRefPixelPosition(32, 40);
                timeLimit = 60;
                lidCount = 1;
                bonusItemCount = 1;
                tiles.fillCells(0, 9, 4, 1, 4);
                tiles.fillCells(0, 10, 4, 1, 8);
                tiles.fillCells(5, 17, 10, 1, 4);
                tiles.fillCells(5, 18, 10, 2, 8);
                tiles.fillCells(25, 14, 3, 1, 4);
                tiles.fillCells(25, 15, 3, 5, 8);
                tiles.fillCells(33, 12, 5, 1, 4);
                tiles.fillCells(33, 13, 5, 7, 8);
                tiles.fillCells(38, 7, 3, 1, 4);
                tiles.fillCells(38, 8, 3, 12, 8);
                tiles.fillCells(46, 17, 10, 1, 4);
                tiles.fillCells(46, 18, 10, 2, 8);
                tiles.fillCells(60, 17, 4, 1, 4);
                tiles.fillCells(60, 18, 4, 2, 8);
                tiles.fillCells(62, 17, 4, 1, 4);
                tiles.fillCells(62, 18, 4, 2, 8);
                tiles.fillCells(66, 12, 6, 1, 4);
                tiles.fillCells(66, 13, 6, 7, 8);
                if (lifts == null)
                {
                    lifts = new Sprite[1];
                    lifts[0] = new Sprite(liftImage);
                }
                lifts[0].setPosition(80, 24);
                break;

            case 7: // '\007'
                panda.setRefPixelPosition(56, 40);
                timeLimit = 60;
                lidCount = 1;
                bonusItemCount = 1;
                tiles.fillCells(0, 12, 3, 1, 3);
                tiles.fillCells(0, 13, 3, 7, 7);
                tiles.fillCells(3, 17, 8, 1, 3);
                tiles.fillCells(3, 18, 8, 2, 7);
                tiles.fillCells(11, 12, 3, 1, 3);
                tiles.fillCells(11, 13, 3, 7, 7);
                tiles.fillCells(14, 17, 5, 1, 3);
                tiles.fillCells(14, 18, 5, 2, 7);
                tiles.fillCells(30, 11, 11, 1, 3);
                tiles.fillCells(30, 12, 11, 1, 7);
                tiles.fillCells(52, 12, 3, 1, 3);
                tiles.fillCells(52, 13, 3, 7, 7);
                tiles.fillCells(55, 17, 5, 1, 3);
                tiles.fillCells(55, 18, 5, 2, 7);
                tiles.fillCells(65, 17, 3, 1, 3);
                tiles.fillCells(65, 18, 3, 2, 7);
                tiles.fillCells(68, 12, 4, 1, 3);
                tiles.fillCells(68, 13, 4, 7, 7);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(296, 24);
                lifts[1].setPosition(120, 24);
                break;

            case 8: // '\b'
                panda.setRefPixelPosition(24, 40);
                timeLimit = 60;
                lidCount = 1;
                bonusItemCount = 1;
                tiles.fillCells(0, 11, 3, 1, 3);
                tiles.fillCells(0, 12, 3, 8, 7);
                tiles.fillCells(3, 17, 10, 1, 3);
                tiles.fillCells(3, 18, 10, 2, 7);
                tiles.fillCells(13, 12, 3, 1, 3);
                tiles.fillCells(13, 13, 3, 7, 7);
                tiles.fillCells(16, 8, 4, 1, 3);
                tiles.fillCells(16, 9, 4, 11, 7);
                tiles.fillCells(30, 8, 4, 1, 3);
                tiles.fillCells(30, 9, 4, 11, 7);
                tiles.fillCells(34, 12, 4, 1, 3);
                tiles.fillCells(34, 13, 4, 7, 7);
                tiles.fillCells(47, 12, 7, 1, 3);
                tiles.fillCells(47, 13, 7, 7, 7);
                tiles.fillCells(59, 13, 3, 1, 3);
                tiles.fillCells(59, 14, 3, 6, 7);
                tiles.fillCells(62, 17, 10, 1, 3);
                tiles.fillCells(62, 18, 10, 2, 7);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(264, 24);
                lifts[1].setPosition(120, 24);
                break;

            case 9: // '\t'
                panda.setRefPixelPosition(48, 40);
                timeLimit = 60;
                lidCount = 1;
                bonusItemCount = 1;
                tiles.fillCells(0, 17, 10, 1, 2);
                tiles.fillCells(0, 18, 10, 2, 6);
                tiles.fillCells(10, 13, 3, 1, 2);
                tiles.fillCells(10, 14, 3, 6, 6);
                tiles.fillCells(13, 17, 8, 1, 2);
                tiles.fillCells(11, 18, 8, 2, 6);
                tiles.fillCells(19, 12, 3, 1, 2);
                tiles.fillCells(19, 13, 3, 7, 6);
                tiles.fillCells(26, 11, 2, 1, 2);
                tiles.fillCells(26, 12, 2, 8, 6);
                tiles.fillCells(31, 9, 3, 1, 2);
                tiles.fillCells(31, 10, 3, 10, 6);
                tiles.fillCells(36, 7, 2, 1, 2);
                tiles.fillCells(36, 8, 2, 12, 6);
                tiles.fillCells(41, 9, 2, 1, 2);
                tiles.fillCells(41, 10, 2, 1, 6);
                tiles.fillCells(45, 11, 3, 1, 2);
                tiles.fillCells(45, 12, 3, 8, 6);
                tiles.fillCells(58, 10, 3, 1, 2);
                tiles.fillCells(58, 11, 3, 9, 6);
                tiles.fillCells(63, 8, 2, 1, 2);
                tiles.fillCells(64, 8, 2, 1, 6);
                tiles.fillCells(67, 12, 5, 1, 2);
                tiles.fillCells(67, 13, 5, 7, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[1];
                    lifts[0] = new Sprite(liftImage);
                }
                lifts[0].setPosition(344, 24);
                break;

            case 10: // '\n'
                panda.setRefPixelPosition(24, 40);
                timeLimit = 60;
                lidCount = 1;
                bonusItemCount = 2;
                tiles.fillCells(0, 12, 4, 1, 2);
                tiles.fillCells(0, 13, 4, 7, 6);
                tiles.fillCells(4, 17, 13, 1, 2);
                tiles.fillCells(4, 18, 13, 2, 6);
                tiles.fillCells(14, 13, 3, 1, 2);
                tiles.fillCells(14, 14, 3, 6, 6);
                tiles.fillCells(26, 11, 2, 1, 2);
                tiles.fillCells(26, 12, 2, 8, 6);
                tiles.fillCells(31, 13, 2, 1, 2);
                tiles.fillCells(31, 14, 2, 1, 6);
                tiles.fillCells(36, 12, 2, 1, 2);
                tiles.fillCells(36, 13, 2, 7, 6);
                tiles.fillCells(47, 12, 2, 1, 2);
                tiles.fillCells(47, 13, 2, 7, 6);
                tiles.fillCells(51, 11, 2, 1, 2);
                tiles.fillCells(51, 12, 2, 1, 6);
                tiles.fillCells(55, 12, 2, 1, 2);
                tiles.fillCells(55, 13, 2, 7, 6);
                tiles.fillCells(59, 13, 2, 1, 2);
                tiles.fillCells(59, 14, 2, 6, 6);
                tiles.fillCells(63, 11, 3, 1, 2);
                tiles.fillCells(63, 12, 3, 8, 6);
                tiles.fillCells(67, 8, 5, 1, 2);
                tiles.fillCells(67, 9, 5, 11, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(264, 24);
                lifts[1].setPosition(96, 24);
                break;

            case 11: // '\013'
                panda.setRefPixelPosition(32, 40);
                timeLimit = 60;
                lidCount = 2;
                bonusItemCount = 2;
                tiles.fillCells(0, 7, 3, 1, 3);
                tiles.fillCells(0, 8, 3, 12, 7);
                tiles.fillCells(6, 8, 3, 1, 3);
                tiles.fillCells(6, 9, 3, 11, 7);
                tiles.fillCells(11, 10, 3, 1, 3);
                tiles.fillCells(11, 11, 3, 9, 7);
                tiles.fillCells(16, 17, 8, 1, 3);
                tiles.fillCells(16, 18, 8, 2, 7);
                tiles.fillCells(33, 10, 3, 1, 3);
                tiles.fillCells(33, 11, 3, 9, 7);
                tiles.fillCells(40, 8, 3, 1, 3);
                tiles.fillCells(40, 9, 3, 11, 7);
                tiles.fillCells(52, 10, 2, 1, 3);
                tiles.fillCells(52, 11, 2, 9, 7);
                tiles.fillCells(54, 17, 8, 1, 3);
                tiles.fillCells(54, 18, 8, 2, 7);
                tiles.fillCells(62, 10, 2, 1, 3);
                tiles.fillCells(62, 11, 2, 9, 7);
                tiles.fillCells(67, 8, 5, 1, 3);
                tiles.fillCells(67, 9, 5, 11, 7);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(304, 24);
                lifts[1].setPosition(152, 24);
                break;

            case 12: // '\f'
                // Level 12 starts the panda higher, at y 16.
                panda.setRefPixelPosition(88, 16);
                timeLimit = 60;
                lidCount = 2;
                bonusItemCount = 2;
                tiles.fillCells(0, 5, 5, 1, 2);
                tiles.fillCells(0, 6, 5, 14, 6);
                tiles.fillCells(3, 9, 5, 1, 2);
                tiles.fillCells(3, 10, 5, 10, 6);
                tiles.fillCells(7, 13, 3, 1, 2);
                tiles.fillCells(7, 14, 3, 6, 6);
                tiles.fillCells(18, 12, 3, 1, 2);
                tiles.fillCells(18, 13, 3, 7, 6);
                tiles.fillCells(21, 10, 4, 1, 2);
                tiles.fillCells(21, 11, 4, 9, 6);
                tiles.fillCells(25, 7, 5, 1, 2);
                tiles.fillCells(25, 8, 5, 12, 6);
                tiles.fillCells(33, 7, 5, 1, 2);
                tiles.fillCells(33, 8, 5, 2, 6);
                tiles.fillCells(41, 7, 5, 1, 2);
                tiles.fillCells(41, 8, 5, 12, 6);
                tiles.fillCells(46, 10, 4, 1, 2);
                tiles.fillCells(46, 11, 4, 9, 6);
                tiles.fillCells(50, 12, 3, 1, 2);
                tiles.fillCells(50, 13, 3, 7, 6);
                tiles.fillCells(61, 17, 8, 1, 2);
                tiles.fillCells(61, 18, 8, 2, 6);
                tiles.fillCells(68, 13, 4, 1, 2);
                tiles.fillCells(68, 14, 4, 6, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(384, 24);
                lifts[1].setPosition(40, 24);
                break;

            case 13: // '\r'
                panda.setRefPixelPosition(40, 40);
                timeLimit = 60;
                lidCount = 2;
                bonusItemCount = 2;
                tiles.fillCells(4, 17, 10, 1, 2);
                tiles.fillCells(4, 18, 10, 2, 6);
                tiles.fillCells(4, 9, 8, 1, 2);
                tiles.fillCells(4, 10, 8, 1, 6);
                tiles.fillCells(21, 17, 10, 1, 2);
                tiles.fillCells(21, 18, 10, 2, 6);
                tiles.fillCells(24, 9, 5, 1, 2);
                tiles.fillCells(24, 10, 5, 1, 6);
                tiles.fillCells(34, 14, 3, 1, 2);
                tiles.fillCells(34, 15, 3, 1, 6);
                tiles.fillCells(39, 17, 10, 1, 2);
                tiles.fillCells(39, 18, 10, 2, 6);
                tiles.fillCells(57, 12, 3, 1, 2);
                tiles.fillCells(57, 13, 3, 7, 6);
                tiles.fillCells(62, 12, 3, 1, 2);
                tiles.fillCells(62, 13, 3, 7, 6);
                tiles.fillCells(67, 10, 5, 1, 2);
                tiles.fillCells(67, 11, 5, 9, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(344, 24);
                lifts[1].setPosition(64, 24);
                break;

            case 14: // '\016'
                panda.setRefPixelPosition(32, 40);
                timeLimit = 60;
                lidCount = 2;
                bonusItemCount = 2;
                tiles.fillCells(0, 10, 3, 1, 4);
                tiles.fillCells(0, 11, 3, 9, 8);
                tiles.fillCells(5, 12, 3, 1, 4);
                tiles.fillCells(5, 13, 3, 7, 8);
                tiles.fillCells(10, 12, 3, 1, 4);
                tiles.fillCells(10, 13, 3, 7, 8);
                tiles.fillCells(21, 12, 3, 1, 4);
                tiles.fillCells(21, 13, 3, 7, 8);
                tiles.fillCells(26, 12, 3, 1, 4);
                tiles.fillCells(26, 13, 3, 7, 8);
                tiles.fillCells(31, 10, 3, 1, 4);
                tiles.fillCells(31, 11, 3, 9, 8);
                tiles.fillCells(36, 15, 11, 1, 4);
                tiles.fillCells(36, 16, 11, 1, 8);
                tiles.fillCells(49, 10, 2, 1, 4);
                tiles.fillCells(49, 11, 2, 9, 8);
                tiles.fillCells(53, 12, 2, 1, 4);
                tiles.fillCells(53, 13, 2, 7, 8);
                tiles.fillCells(64, 12, 2, 1, 4);
                tiles.fillCells(64, 13, 2, 7, 8);
                tiles.fillCells(68, 10, 4, 1, 4);
                tiles.fillCells(68, 11, 4, 9, 8);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(400, 24);
                lifts[1].setPosition(64, 24);
                break;

            case 15: // '\017'
                panda.setRefPixelPosition(40, 40);
                timeLimit = 60;
                lidCount = 2;
                bonusItemCount = 3;
                tiles.fillCells(0, 8, 3, 1, 2);
                tiles.fillCells(0, 9, 3, 11, 6);
                tiles.fillCells(6, 10, 2, 1, 2);
                tiles.fillCells(6, 11, 2, 9, 6);
                tiles.fillCells(11, 12, 3, 1, 2);
                tiles.fillCells(11, 13, 3, 7, 6);
                tiles.fillCells(17, 10, 2, 1, 2);
                tiles.fillCells(17, 11, 2, 9, 6);
                tiles.fillCells(21, 8, 3, 1, 2);
                tiles.fillCells(21, 9, 3, 11, 6);
                tiles.fillCells(32, 8, 3, 1, 2);
                tiles.fillCells(32, 9, 3, 11, 6);
                tiles.fillCells(38, 10, 2, 1, 2);
                tiles.fillCells(38, 11, 2, 9, 6);
                tiles.fillCells(43, 12, 1, 1, 2);
                tiles.fillCells(43, 13, 1, 7, 6);
                tiles.fillCells(47, 12, 1, 1, 2);
                tiles.fillCells(47, 13, 1, 7, 6);
                tiles.fillCells(51, 12, 2, 1, 2);
                tiles.fillCells(51, 13, 2, 7, 6);
                tiles.fillCells(55, 10, 2, 1, 2);
                tiles.fillCells(55, 11, 2, 9, 6);
                tiles.fillCells(64, 10, 2, 1, 2);
                tiles.fillCells(64, 11, 2, 9, 6);
                tiles.fillCells(68, 12, 4, 1, 2);
                tiles.fillCells(68, 13, 4, 7, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[2];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                }
                lifts[0].setPosition(408, 24);
                lifts[1].setPosition(152, 24);
                break;

            case 16: // '\020'
                panda.setRefPixelPosition(72, 40);
                // Levels 16 to 18 last 120 seconds and use four lifts.
                timeLimit = 120;
                lidCount = 2;
                bonusItemCount = 2;
                tiles.fillCells(0, 14, 8, 1, 2);
                tiles.fillCells(0, 15, 8, 1, 6);
                tiles.fillCells(16, 17, 12, 1, 2);
                tiles.fillCells(16, 18, 12, 2, 6);
                tiles.fillCells(36, 7, 3, 1, 2);
                tiles.fillCells(36, 8, 3, 12, 6);
                tiles.fillCells(47, 9, 3, 1, 2);
                tiles.fillCells(47, 10, 3, 10, 6);
                tiles.fillCells(52, 12, 3, 1, 2);
                tiles.fillCells(52, 13, 3, 1, 6);
                tiles.fillCells(64, 9, 2, 1, 2);
                tiles.fillCells(64, 10, 2, 10, 6);
                tiles.fillCells(68, 11, 4, 1, 2);
                tiles.fillCells(68, 12, 4, 8, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[4];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                    lifts[2] = new Sprite(liftImage);
                    lifts[3] = new Sprite(liftImage);
                }
                lifts[0].setPosition(16, 24);
                lifts[1].setPosition(264, 24);
                lifts[2].setPosition(400, 24);
                lifts[3].setPosition(176, 24);
                break;

            case 17: // '\021'
                panda.setRefPixelPosition(8, 40);
                timeLimit = 120;
                lidCount = 3;
                bonusItemCount = 3;
                tiles.fillCells(0, 14, 10, 1, 2);
                tiles.fillCells(0, 15, 10, 1, 6);
                tiles.fillCells(38, 11, 3, 1, 2);
                tiles.fillCells(38, 12, 3, 1, 6);
                tiles.fillCells(47, 11, 3, 1, 2);
                tiles.fillCells(47, 12, 3, 1, 6);
                tiles.fillCells(63, 11, 2, 1, 2);
                tiles.fillCells(63, 12, 2, 8, 6);
                tiles.fillCells(68, 13, 4, 1, 2);
                tiles.fillCells(68, 14, 4, 6, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[4];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                    lifts[2] = new Sprite(liftImage);
                    lifts[3] = new Sprite(liftImage);
                }
                lifts[0].setPosition(48, 24);
                lifts[1].setPosition(112, 24);
                lifts[2].setPosition(176, 24);
                lifts[3].setPosition(384, 24);
                break;

            case 18: // '\022'
                panda.setRefPixelPosition(16, 40);
                timeLimit = 120;
                lidCount = 3;
                bonusItemCount = 3;
                tiles.fillCells(0, 11, 4, 1, 2);
                tiles.fillCells(0, 12, 4, 8, 6);
                tiles.fillCells(8, 13, 3, 1, 2);
                tiles.fillCells(8, 14, 3, 6, 6);
                tiles.fillCells(48, 9, 2, 1, 2);
                tiles.fillCells(48, 10, 2, 10, 6);
                tiles.fillCells(54, 11, 2, 1, 2);
                tiles.fillCells(54, 12, 2, 8, 6);
                tiles.fillCells(60, 11, 2, 1, 2);
                tiles.fillCells(60, 12, 2, 8, 6);
                tiles.fillCells(66, 9, 4, 1, 2);
                tiles.fillCells(66, 10, 4, 10, 6);
                if (lifts == null)
                {
                    lifts = new Sprite[4];
                    lifts[0] = new Sprite(liftImage);
                    lifts[1] = new Sprite(liftImage);
                    lifts[2] = new Sprite(liftImage);
                    lifts[3] = new Sprite(liftImage);
                }
                lifts[0].setPosition(56, 24);
                lifts[1].setPosition(120, 24);
                lifts[2].setPosition(192, 24);
                lifts[3].setPosition(264, 24);
                break;
            }
            // Shifts the whole grid so cell (0, 0) sits at world (-66, -12).
            tiles.setPosition(-66, -12);
            for (int index = 0; index < flyFrames.length; index++)
            {
                // Flies are rebuilt from /fr.png on every build, keeping their start frame, 100 px
                // above the table y. Example: level 1, fly 0 goes to (-120, 144).
                flies[index] = new Sprite(Image.createImage("/fr.png"), 20, 20);
                flies[index].setFrame(flyFrames[index]);
                flies[index].setPosition(xPositions[level - 1][index], yPositions[level - 1][index] - 100);
            }

            // Append order sets drawing order: LayerManager paints index 0 on top, so the panda is
            // over lifts and items, and the tiles appended last are drawn beneath everything.
            layers.append(panda);
            if (lifts != null)
            {
                for (int index = 0; index < lifts.length; index++)
                {
                    layers.append(lifts[index]);
                }

            }
            // Items are placed only after the grid is filled, since their placement avoids
            // overlapping tiles.
            createItems();
            for (int index = 0; index < items.length; index++)
            {
                layers.append(items[index]);
            }

            for (int index = 0; index < bonusItemCount; index++)
            {
                layers.append(bonusItems[index]);
            }

            for (int index = 0; index < lidCount; index++)
            {
                layers.append(lidItems[index]);
            }

            layers.append(tiles);
            // With a 128 px view, the right limit of 384 shows world x up to 512.
            leftBound = -64;
            rightBound = 384;
            cameraX = 0;
            scrollX = 0;
            scrollTarget = 0;
            layers.setViewWindow(cameraX, 0, 128, 128);
        }
        catch (Exception exception)
        {
            System.out.println("caught in create tiles" + exception);
        }
    }

    /**
     * Draws the rows of the current menu centred at x 64 with the cursor right of the selected
     * label. Example: main menu with 6 rows starts at y 27; "START" is 5 glyphs of 10 px, so the
     * cursor goes to x 89, y 18.
     */
    private void drawMenu(Graphics graphics)
    {
        try
        {
            graphics.drawImage(backImage, 0, 0, 0);
            for (int index = 0; index < menuCount; index++)
            {
                if (index == menuSelection)
                {
                    cursor.setPosition(64 + (menuItems[state][index].length() * glyphSpacing) / 2, (menuStartY - 15 + index * (menuRowHeight + menuRowGap)) + 6);
                    cursor.paint(graphics);
                }
                drawText(graphics, menuItems[state][index], 64, menuStartY + index * (menuRowHeight + menuRowGap), 17, 0);
            }

            // The cursor advances one frame per paint.
            cursor.nextFrame();
        }
        catch (Exception exception)
        {
            System.out.println("in drawMenuScreens : " + exception);
        }
        if (state == 17)
        {
            drawSubmenu(graphics);
        }
        if (state == 0 || state == 3 || state == 1 || state == 2)
        {
            drawSoftKeys(graphics, "SELECT", null);
        }
    }

    /**
     * Left label left-aligned at x 2 and right label right-aligned against x 120, both with their
     * tops at y 120; drawText only uses the horizontal part of anchors 36 and 40.
     */
    private void drawSoftKeys(Graphics graphics, String left, String right)
    {
        if (left != null)
        {
            drawText(graphics, left, 2, 128 - bottomMargin, 36, 1);
        }
        if (right != null)
        {
            drawText(graphics, right, 128 - fontWidth, 128 - bottomMargin, 40, 1);
        }
    }

    /**
     * Centres the list vertically around y 64 with 15 px rows and selects the first entry.
     * Example: 3 rows start at y 49, so the rows sit at 49, 64 and 79. Uses state as the row of
     * menuItems.
     */
    private void setupMenu()
    {
        menuCount = menuItems[state].length;
        menuStartY = 64 - ((menuCount - 1) * (menuRowHeight + 5)) / 2;
        menuSelection = 0;
    }

    /**
     * Bitmap font renderer: each character is cut from a glyph sheet by clipping to one square
     * cell and drawing the whole sheet shifted so the wanted glyph lands in it. Font 0 uses 10 px
     * cells with 7 per sheet row, font 1 8 px cells with 6, font 2 8 px cells with 7. y is always
     * the top; the vertical part of the anchor is not used.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int anchor, int font)
    {
        if (text.length() > 0)
        {
            int charsSeen = 0;
            int lineSeen = 0;
            int wordSeen = 0;
            int startX = x;
            int glyphCols;
            int charWidth;
            if (font == 1)
            {
                charWidth = fontWidth;
                glyphCols = glyphColumns;
            }
            else if (font == 2)
            {
                charWidth = glyphWidthLarge;
                glyphCols = glyphRows;
            }
            else
            {
                charWidth = glyphSpacing;
                glyphCols = glyphRows;
            }
            // Anchor 17 centres by half a cell per character, 24 and 40 right-align at x, anything
            // else left-aligns. Example: "START" in font 0 centred at 64 starts at 64 - 5 * 5 =
            // 39.
            if (anchor == 17)
            {
                startX = x - text.length() * (charWidth >> 1);
            }
            else if (anchor == 24 || anchor == 40)
            {
                startX = x - text.length() * charWidth;
            }
            for (int charIdx = 0; charIdx < text.length(); charIdx++)
            {
                int glyphIndex;
                // Letters 'A' to 'Z' map to glyphs 0 to 25 and digits '0' to '9' to 26 to 35
                // (character minus 22, since '0' is 48).
                if (text.charAt(charIdx) >= '0' && text.charAt(charIdx) <= '9')
                {
                    glyphIndex = text.charAt(charIdx) - 22;
                }
                else
                {
                    glyphIndex = text.charAt(charIdx) - 65;
                }
                // Punctuation overrides: ',' 30, '.' 29, ':' 28, '[' 26, ']' 27, '%' 42, '$' 31.
                switch (text.charAt(charIdx))
                {
                case 44: // ','
                    glyphIndex = '\036';
                    break;

                case 46: // '.'
                    glyphIndex = '\035';
                    break;

                case 58: // ':'
                    glyphIndex = '\034';
                    break;

                case 91: // '['
                    glyphIndex = '\032';
                    break;

                case 93: // ']'
                    glyphIndex = '\033';
                    break;

                case 37: // '%'
                    glyphIndex = '*';
                    break;

                case 36: // '$'
                    glyphIndex = '\037';
                    break;
                }
                // Sheet position from the glyph index: column = index mod glyphs per row, row =
                // index / glyphs per row, both times the cell size. Example: font 1, 'H' is 7, so
                // column 1, row 1, offset (8, 8).
                int glyphX=(glyphIndex - glyphIndex / glyphCols * glyphCols) * charWidth;
                int glyphY=glyphIndex / glyphCols * charWidth;
                graphics.setClip(startX + charIdx * charWidth, y, charWidth, charWidth);
                graphics.drawImage(fontImages[font], (startX + charIdx * charWidth) - glyphX, y - glyphY, 20);
            }

        }
        // Resets the clip to the whole screen so later drawing is not cut to the last glyph cell;
        // this runs even for an empty string.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Greedy word wrap into wrappedLines, measuring each line as characters times fontWidth
     * against a fixed 100 px, so a line breaks when it reaches 13 characters; returns the number
     * of lines. Example: "HELLO WORLD AGAIN" gives "HELLO WORLD " and "AGAIN".
     */
    private int wrapText(String text, int maxWidth)
    {
        String line = "";
        wrappedLines = new String[100];
        int lineCount = 0;
        int breakIndex = 0;
        int breakLen = 0;
        int lineLen = 0;
        int spare = 0;
        for (int pos = 0; pos < text.length(); pos++)
        {
            char charAt = text.charAt(pos);
            lineLen++;
            int lineWidth = (line = line + text.charAt(pos)).length() * fontWidth;
            // Remembers the last break character and the line length up to and including it.
            if (charAt == ' ' || charAt == '.' || charAt == '!' || charAt == '?' || charAt == ',' || charAt == '-' || charAt == '=')
            {
                breakIndex = pos;
                breakLen = lineLen;
            }
            // '~' forces a line break
            if (charAt == '~')
            {
                // A '~' that is the first character of a line emits nothing, so "~~" adds no empty
                // line; otherwise the line so far, without the '~', is emitted.
                if (lineLen != 1)
                {
                    if (line.length() > 0)
                    {
                        wrappedLines[lineCount] = line.substring(0, line.length() - 1);
                    }
                    else
                    {
                        wrappedLines[lineCount] = "";
                    }
                    lineCount++;
                }
                line = "";
                breakLen = lineLen = 0;
            }
            // The line is full or the text has ended.
            if (lineWidth >= 100 || pos >= text.length() - 1)
            {
                // No break character on this line: at the end of the text the rest is emitted and
                // the count returned; otherwise the line minus its last character is emitted and
                // pos steps back so that character starts the next line.
                if (breakLen <= 0)
                {
                    if (lineWidth < 100)
                    {
                        wrappedLines[lineCount] = line.substring(0, line.length());
                        return lineCount + 1;
                    }

                    if (line.length() > 0)
                    {
                        wrappedLines[lineCount] = line.substring(0, line.length() - 1);
                    }
                    else
                    {
                        wrappedLines[lineCount] = "";
                    }
                    pos--;
                    lineCount++;
                    line = "";
                    breakLen = lineLen = 0;
                }
                else
                {
                    // With a break character: a short final line is emitted whole; otherwise the
                    // line is cut just after the break character and scanning resumes after it.
                    if (lineWidth < 100)
                    {
                        wrappedLines[lineCount] = line.substring(0, line.length());
                        return lineCount + 1;
                    }
                    wrappedLines[lineCount] = line.substring(0, breakLen);
                    pos = breakIndex;
                    lineCount++;
                    line = "";
                    breakLen = lineLen = 0;
                }
            }
        }

        return lineCount;
    }

    /**
     * Draws the visible slice of wrappedLines centred at x 64 from y 40, 16 px apart. linesPerPage
     * is set here, so drawScrollArrows, which paint calls first, and the scroll keys in run use
     * the value from the previous paint.
     */
    private void drawPage(Graphics graphics, int x, int y, int anchor, int color, int areaHeight)
    {
        graphics.setColor(color);
        int lineHeight = bottomMargin + 8;
        linesPerPage = areaHeight / lineHeight;
        for (int line = scrollLine; line < scrollLine + linesPerPage; line++)
        {
            if (wrappedLines[line] != null)
            {
                drawText(graphics, wrappedLines[line], 64, 40 + (line - scrollLine) * lineHeight, 17, 1);
            }
        }

    }

    /**
     * arrowImage holds both arrows side by side: its left half is drawn at the top when earlier
     * lines exist, its right half at the bottom when later lines exist. The down arrow is drawn
     * right-anchored at x 76 and clipped to the half-width just left of 76, so only the right half
     * shows.
     */
    private void drawScrollArrows(Graphics graphics)
    {
        if (scrollLine > 0)
        {
            graphics.setClip(58, 0, arrowImage.getWidth() / 2, arrowImage.getHeight());
            graphics.drawImage(arrowImage, 58, 0, 20);
        }
        if (scrollLine + linesPerPage < lineCount)
        {
            graphics.setClip(76 - arrowImage.getWidth() / 2, 128 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
            graphics.drawImage(arrowImage, 76, 128 - arrowImage.getHeight(), 24);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Same layout and cursor rule as drawMenu; drawMenu calls it when state is 17.
     */
    private void drawSubmenu(Graphics graphics)
    {
        try
        {
            graphics.drawImage(backImage, 0, 0, 0);
            for (int index = 0; index < menuCount; index++)
            {
                if (index == menuSelection)
                {
                    cursor.setPosition(64 + (menuItems[4][index].length() * glyphSpacing) / 2, (menuStartY - 15 + index * (menuRowHeight + menuRowGap)) + 6);
                    cursor.paint(graphics);
                }
                drawText(graphics, menuItems[4][index], 64, menuStartY + index * (menuRowHeight + menuRowGap), 17, 0);
            }

            cursor.nextFrame();
        }
        catch (Exception exception)
        {
            System.out.println("in drawMenuScreens : " + exception);
        }
    }

    /**
     * Game loop, one tick per pass and at most about 20 per second. Each tick reads held keys
     * (panda input while playing), dispatches one pending key press, updates the current state,
     * manages music, repaints, then sleeps out the rest of 50 ms. When stopped becomes true, sound
     * stops and the application is destroyed.
     */
    public final void run()
    {
        
    	while (!stopped)
        {  

            try
            {
                long startTime = System.currentTimeMillis();
                // Bit mask of game keys held or pressed since the previous call, independent of
                // keyPressed.
                keyStates = getKeyStates();
                if (state == 6)
                {
                    animTicks++;
                    // Input is ignored while the panda is dead so the death sequence in paint can
                    // play out.
                    if (panda.state != Panda.DEAD)
                    {
                        panda.handleInput(keyStates);
                    }
                }
                if (keyPending)
                {
                    // On the splash a key only skips once the second image is showing.
                    if (state == -1)
                    {
                        if (splashIndex == 1)
                        {
                            state = 0;
                            setupMenu();
                            soundManager.play(0);
                        }
                    }
                    else if (lastKey != -6 && getGameAction(lastKey) != FIRE)
                    {
                        // Keys other than -6 and the FIRE action are handled in this branch; those
                        // two act as select in the else branch further down. Here -7 acts as back
                        // or confirm on the screens whose right soft-key label is BACK, NO or OK.
                        if (lastKey == -7)
                        {
                            switch (state)
                            {
                            case 4: // '\004'
                            	state = 0;
                                setupMenu();
                                break;

                            case 5: // '\005'
                                // NO on the exit question returns to the menu it came from.
                                if (exitFlag == 0)
                                {
                                    state = 3;
                                    setupMenu();
                                }
                                else
                                {
                                    state = 0;
                                    setupMenu();
                                }
                                break;

                            case 16: // '\020'
                                // OK needs at least one typed character; the name and score then
                                // replace the last slot and are saved before the table is shown.
                                if (nameLength >= 1)
                                {
                                    enteringName = false;
                                    System.gc();
                                    insertScore(score);
                                    state = 4;
                                }
                                break;

                            case 12: // '\f'
                                // From the main menu the saved level and score are reloaded first,
                                // so only the volume changes in record 1; from the pause menu the
                                // current level and score are saved with it. Example: volume set
                                // to 30, loadGame reads 20, savedVolume puts 30 back, saveGame
                                // writes it.
                                if (soundOrigin == 0) 
                                {
                                    savedVolume = soundVolume;
                                    loadGame();
                                    soundVolume = savedVolume;
                                    saveGame();
                                    state = 0;
                                    setupMenu();
                                }
                                else
                                {
                                    savedVolume = soundVolume;
                                    soundVolume = savedVolume;
                                    saveGame();
                                    state = 3;
                                    setupMenu();
                                }
                                break;

                            case 6: // '\006'
                            	// BACK during play opens the pause menu and records when, so the
                            	// pause is left out of elapsedSeconds.
                            	state = 3;
                                setupMenu();
                                pauseStartTime = System.currentTimeMillis();
                                break;

                            case 7: // '\007'
                            	state = 0;
                                setupMenu();
                                break;

                            case 8: // '\b'
                            	state = 0;
                                setupMenu();
                                break;
                            }
                        }
                        else if (lastKey == -2)
                        {
                            // Code -2 moves down: menus wrap from the last entry to the first, and
                            // help and about scroll while lines remain below the page.
                            if (state >= 0 && state <= 3)
                            {
                                if (menuSelection >= menuCount - 1)
                                {
                                    menuSelection = 0;
                                }
                                else
                                {
                                    menuSelection++;
                                }
                            }
                            else if (state == 8)
                            {
                                if (scrollLine + linesPerPage < lineCount)
                                {
                                    scrollLine++;
                                }
                            }
                            else if (state == 7)
                            {
                                if (scrollLine + linesPerPage < lineCount)
                                {
                                    scrollLine++;
                                }
                            }
                            else if (state == 17)
                            {
                                if (menuSelection >= menuCount - 1)
                                {
                                    menuSelection = 0;
                                }
                                else
                                {
                                    menuSelection++;
                                }
                            }
                        }
                        else if (getGameAction(lastKey) == UP)
                        {
                            // UP wraps from the first menu entry to the last, or scrolls help and
                            // about up.
                            if (state >= 0 && state <= 3)
                            {
                                if (menuSelection <= 0)
                                {
                                    menuSelection = menuCount - 1;
                                }
                                else
                                {
                                    menuSelection--;
                                }
                            }
                            else if (state == 8)
                            {
                                if (scrollLine > 0)
                                {
                                    scrollLine--;
                                }
                            }
                            else if (state == 7 && scrollLine > 0)
                            {
                                scrollLine--;
                            }
                            // Checked on every UP press, whatever the state.
                            if (!panda.spinning && !jumpKeyHeld)
                            {
                                pendingAction = true;
                            }
                        }
                        else if (getGameAction(lastKey) == LEFT)
                        {
                            // Volume moves in steps of 5 within 0 to 50 and is applied to the
                            // sound manager at once; from 10, RIGHT gives 15.
                            if (state == 12 && soundVolume != 0)
                            {
                                soundVolume -= 5;
                                soundManager.setVolume(soundVolume);
                            }
                        }
                        else if (getGameAction(lastKey) == RIGHT)
                        {
                            if (state == 12 && soundVolume < 50)
                            {
                                soundVolume += 5;
                                soundManager.setVolume(soundVolume);
                            }
                        }
                        else if (lastKey == KEY_POUND)
                        {
                            // '#' jumps to the level details screen from any screen, which ends
                            // the level; on level 18 it does nothing.
                            levelStartTime = 0L;
                            if (level == 18)
                            {
                                level = 18;
                            }
                            else
                            {
                                state = 10;
                            }
                        }
                    }
                    else
                    {
                        // Select, by -6 or the FIRE action.
                        switch (state)
                        {
                        // The resume prompt returns to the screen shown when the canvas was
                        // hidden.
                        case 13: // '\r'
                        	state = savedState;
                            break;

                        case 14: 
                            // Next-level select: clears timing and hit state, drops layers, lifts
                            // and bonusSprite so the rebuild creates new ones, builds the level,
                            // restarts music with track 1 and starts the clock just before play
                            // begins.
                            levelStartTime = 0L;
                            elapsedSeconds = 0;
                            pausedDuration = 0L;
                            pauseStartTime = 0L;
                            hitCount = 0;
                            layers = null;
                            lifts = null;
                            bonusSprite = null;
                            createBackground();
                            buildLevel();
                            System.gc();
                            soundManager.stopAll();
                            soundManager.play(1);
                            levelStartTime = System.currentTimeMillis();
                            state = 6;
                            break;

                        case 10: // '\n'
                            // After level 18 the game ends instead.
                            if (level != 18)
                            {
                                level++;
                                state = 14;
                            }
                            else
                            {
                                state = 15;
                            }
                            break;

                        case 0: // '\0'
                            // Main menu entries by index: 0 START, 1 SOUND, 2 HIGHSCORES, 3 HELP,
                            // 4 ABOUT, 5 EXIT, matching menuItems[0].
                            switch (menuSelection)
                            {
                            case 0: // '\0'
                            	state = 1;
                                setupMenu();
                                break;

                            case 2: // '\002'
                            	state = 4;
                                break;

                            case 3: // '\003'
                            	// The page is wrapped once on entry and shown from its first line.
                            	lineCount = wrapText(helpText, 100);
                            	scrollLine = 0;
                            	state = 7;
                                break;

                            case 4: // '\004'
                            	lineCount = wrapText(aboutText, 100);
                            	scrollLine = 0;
                            	state = 8;
                                break;

                            case 1: // '\001'
                            	soundOrigin = 0;
                            	state = 12;
                                break;

                            case 5: // '\005'
                               // exitFlag 1 makes YES quit the program.
                               exitFlag = 1;
                               state = 5;
                               break;
                            }
                            break;

                        case 1: // '\001'
                            // NEW GAME goes through state 9 and CONTINUE through state 11; both
                            // are set up in the update switch below.
                            switch (menuSelection)
                            {
                            case 0: // '\0'
                            	state = 9;
                                break;

                            case 1: // '\001'
                            	state = 11;
                                break;

                            case 2: // '\002'
                            	state = 0;
                                setupMenu();
                                break;
                            }
                            break;

                        case 2: // '\002'
                            switch (menuSelection)
                            {
                            case 0: // '\0'
                            	state = 12;
                                break;

                            case 1: // '\001'
                            	state = 17;
                                break;

                            case 2: // '\002'
                            	state = 0;
                                setupMenu();
                                break;
                            }
                            break;

                        case 3: // '\003'
                            switch (menuSelection)
                            {
                            case 0: // '\0'
                            	// Adds the length of this pause. Example: paused at 30,000 ms and
                            	// resumed at 38,000 ms adds 8,000, so elapsedSeconds carries on
                            	// from where it stopped.
                            	pausedDuration += System.currentTimeMillis() - pauseStartTime;
                            	state = 6;
                                break;

                            case 1: // '\001'
                            	soundOrigin = 1;
                            	state = 12;
                                break;

                            case 2: // '\002'
                            	exitFlag = 0;
                            	state = 5;
                                break;
                            }
                            break;

                        case 5: // '\005'
                            // YES on the exit question: from the pause menu, back to the main menu
                            // with its music; from the main menu, progress is saved and the loop
                            // ends.
                            if (exitFlag == 0)
                            {
                                state = 0;
                                soundManager.play(0);
                                setupMenu();
                            }
                            else
                            {
                                savedVolume = soundVolume;
                                soundVolume = savedVolume;
                                saveGame();
                                stopped = true;
                            }
                            break;

                        case 15: // '\017'
                            // A score equal to or above the value in the last slot qualifies; the
                            // name buffer is blanked and the multi-tap state reset.
                            if (score >= scoreValues[scoreSlots - 1])
                            {
                                state = 16;
                                enteringName = true;
                                for (int k = 0; k < nameMaxLength; k++)
                                {
                                    nameChars[k] = ' ';
                                }

                                nameLength = 0;
                                letterRepeat = 0;
                                lastDigitKey = -1;
                            }
                            else
                            {
                                state = 4;
                            }
                            break;
                        }
                    }
                    // Cleared after dispatch so each press acts only once.
                    keyPending = false;
                }
                try
                {
                    switch (state)
                    {
                    case -1: 
                        // Each splash image stays introDelay ms, then the main menu opens with its
                        // music.
                        if (splashIndex == 0)
                        {
                            if (System.currentTimeMillis() - lastTick > introDelay)
                            {
                                splashIndex = 1;
                                lastTick = System.currentTimeMillis();
                            }
                        }
                        else if (System.currentTimeMillis() - lastTick > introDelay)
                        {
                            state = 0;
                            setupMenu();
                            soundManager.play(0);
                        }
                        break;

                    case 6: // '\006'
                        // Play tick: panda movement and hits, level effects, lifts, bonus popup,
                        // flying items, view window and timer, in that order.
                        panda.update();
                        panda.checkHits();
                        try
                        {
                            switch (level)
                            {
                            case 2: // '\002'
                                for (int i = 0; i < 4; i++)
                                {
                                    rainSprites[i].nextFrame();
                                }

                                break;

                            case 5: // '\005'
                            case 9: // '\t'
                            case 16: // '\020'
                            case 17: // '\021'
                            case 18: // '\022'
                            case 10: // '\n'
                            case 12: // '\f'
                            case 13: // '\r'
                                for (int i = 0; i < 8; i++)
                                {
                                    // Each flake falls 4 to 13 px per tick; once it is past the
                                    // bottom by its own height it restarts just above the top at a
                                    // random x.
                                    int snowFall = 4 + Math.abs(random.nextInt() % 10);
                                    snowY[i] += snowFall;
                                    if (snowY[i] > 128 + snowImages[i].getHeight())
                                    {
                                        snowY[i] = -10;
                                        snowX[i] = Math.abs(random.nextInt() % 128 - snowImages[i].getWidth());
                                    }
                                }

                                break;
                            }
                        }
                        catch (Exception exception)
                        {
                            System.out.println("caught in update level features " + exception);
                        }
                        if (lifts != null)
                        {
                            for (int liftIndex = 0; liftIndex < lifts.length; liftIndex++)
                            {
                                // Every lift is processed each tick, whether or not the panda is
                                // on it.
                                boolean hit = false;
                                // A falling panda that overlaps the lift lands on it and rides along
                                if (lifts[liftIndex].collidesWith((panda), false) && panda.state == Panda.FALL && (panda.facingRight && panda.getX() < lifts[liftIndex].getX() + lifts[liftIndex].getWidth() || !panda.facingRight && panda.getX() + (panda.getWidth() * 3) / 4 > lifts[liftIndex].getX()))
                                {
                                    hit = true;
                                    panda.state = Panda.WALK;
                                    panda.setFrameSequence(Panda.spinFrames);
                                    panda.setFrame(0);
                                }
                                // The lift moves by its speed; if the panda landed this tick, it
                                // is placed on the lift's top edge (lift y minus half the panda's
                                // height plus 4). The placement happens only on ticks where the
                                // landing check above passed.
                                if (liftGoingDown[liftIndex])
                                {
                                    lifts[liftIndex].setPosition(lifts[liftIndex].getX(), lifts[liftIndex].getY() + liftSpeed[liftIndex]);
                                    if (hit)
                                    {
                                        panda.setRefPixelPosition(panda.getRefPixelX(), (lifts[liftIndex].getY() - panda.getHeight() / 2) + 4);
                                    }
                                }
                                else
                                {
                                    lifts[liftIndex].setPosition(lifts[liftIndex].getX(), lifts[liftIndex].getY() - liftSpeed[liftIndex]);
                                    if (hit)
                                    {
                                        panda.setRefPixelPosition(panda.getRefPixelX(), (lifts[liftIndex].getY() - panda.getHeight() / 2) + 4);
                                    }
                                }
                                // Turns at the limits. Example: a lift starting at y 24 with speed
                                // 5 moves down to 129, turns, rises to 29, then turns again.
                                if (lifts[liftIndex].getY() >= liftBottom[liftIndex])
                                {
                                    liftGoingDown[liftIndex] = false;
                                }
                                else if (lifts[liftIndex].getY() <= liftTop[liftIndex])
                                {
                                    liftGoingDown[liftIndex] = true;
                                }
                            }

                        }
                        for (int index = 0; index < items.length; index++)
                        {
                            // Each qualifying caught item advances the popup one frame and keeps
                            // it at the panda's hit point in screen coordinates; it ends the same
                            // way as in paint.
                            if (items[index].caught && (items[index].type == 2 || bonusState == 2))
                            {
                                bonusSprite.nextFrame();
                                bonusSprite.setPosition(panda.hitX - cameraX, panda.hitY);
                                if (bonusSprite.getFrame() == bonusSprite.getFrameSequenceLength() - 1)
                                {
                                    bonusSprite.setVisible(false);
                                    bonusState = 1;
                                    createTimeBonus();
                                }
                            }
                        }

                        // Bonus and lid items move each tick with a fresh random value.
                        for (int index = 0; index < bonusItemCount; index++)
                        {
                            bonusItems[index].update(random.nextInt());
                        }

                        for (int index = 0; index < lidCount; index++)
                        {
                            lidItems[index].update(random.nextInt());
                        }

                        // Applies this tick's cameraX to the layer manager before the repaint.
                        layers.setViewWindow(cameraX, 0, 128, 128);
                        elapsedSeconds = (int)((System.currentTimeMillis() - (levelStartTime + pausedDuration)) / 1000L);
                        // Going past the time limit opens the level details screen.
                        if (elapsedSeconds > timeLimit)
                        {
                        	state = 10;
                        }
                        break;

                    case 9: // '\t'
                    	// New game: level 1, score 0 and five lives, then the next-level screen,
                    	// whose select builds level 1.
                    	level = 1;
                    	score = 0;
                    	lives = 5;
                    	state = 14;
                        break;

                    case 11: // '\013'
                    	// Continue: score and lives are reset, then loadGame restores the saved
                    	// level and score before the level is rebuilt and play starts at once.
                    	score = 0;
                    	lives = 5;
                        if (lifeLostSprite.isVisible())
                        {
                            lifeLostSprite.setVisible(false);
                        }
                        loadGame();
                        pausedDuration = 0L;
                        layers = null;
                        lifts = null;
                        bonusSprite = null;
                        createBackground();
                        buildLevel();
                        levelStartTime = System.currentTimeMillis();
                        state = 6;
                        break;

                    case 15: 
                        System.gc();
                        break;
                    }
                }
                catch (Exception exception)
                {
                    System.out.println("in update game :" + exception);
                }
                if (isShown())
                {
                    // Music only while the canvas is shown: menu-type screens restart track 0
                    // whenever it is not playing, the pause menu silences everything, and play,
                    // splash and the exit question leave sound as it is.
                    if (state != 6 && state != -1 && state != 3 && state != 5)
                    {
                        if (soundManager.players[0].getState() != Player.STARTED)
                        {
                            soundManager.play(0);
                        }
                    }
                    else if (state == 3)
                    {
                        soundManager.stopAll();
                    }
                }
                repaint();
                // Frame pacing: a tick that took 12 ms sleeps 38 ms; a tick of 50 ms or more does
                // not sleep.
                int elapsed = (int)(System.currentTimeMillis() - startTime);
                if (elapsed < 50)
                {
                    try
                    {
                        Thread.sleep(50 - elapsed);
                        
                    }
                    catch (InterruptedException interrupted)
                    {
                        // An interrupt ends the loop.
                        stopped = true;
                        soundManager.stopAll();
                        
                    }
                }
            }
            catch (Exception exception)
            {
                // Any other error is printed and the loop continues with the next tick.
                System.out.println("Exception caught :" + exception);
            }
        }
        // Runs once after the loop exits.
        soundManager.stopAll();
        midlet.destroyApp(true);
    }

    /**
     * World x of the tile grid's left edge, -66 after buildLevel.
     */
    final int getTilesX()
    {
        return tiles.getX();
    }

    /**
     * Moves the camera goal 12 px per call, or 4 while the panda falls, backward or forward, then
     * eases cameraX by a third of the gap plus one pixel toward it. Example: cameraX 0 and a
     * forward call give goal 12 and cameraX 5. No bounds are applied here; canScrollLeft and
     * canScrollRight report them.
     */
    final void scrollView(boolean backward)
    {
        
        	 if (backward)
        	 {
        	 if (panda.state == Panda.FALL)
        	 {
        		 scrollTarget -= 4;
        	 }
        	 else
        	 {	
        		 scrollTarget -= 12;         		
        	 }

        	 if (cameraX < scrollTarget)
        	 {
        		 cameraX += (scrollTarget - cameraX) / 3 + 1;
        	 }
        	 else if (cameraX > scrollTarget)
        	 {
        		 cameraX -= (cameraX - scrollTarget) / 3 + 1;
        	 }
        	}
        	 else
        	 {
        		 
        		 if (panda.state == Panda.FALL)
            	 {	
            		 scrollTarget += 4;
            		 
            	 }
            	 else
            	 {
            		 
            		 scrollTarget += 12;
            	 }
        		 
        		 	 
        		 if (cameraX < scrollTarget)
           		 {
            		 cameraX += (scrollTarget - cameraX) / 3 + 1;
            		 
           		 }
        		 else if (cameraX > scrollTarget)
        		 {
        			 
        			 cameraX -= (cameraX - scrollTarget) / 3 + 1;
        		 }
        		
        	 }
        
    }

    /**
     * True while the camera is left of rightBound.
     */
    final boolean canScrollRight()
    {
        if (cameraX < rightBound)
        {
            return true;
        }
        else
        {    	
            return false;
        }
    }

    /**
     * True while the camera is right of leftBound.
     */
    final boolean canScrollLeft()
    {
        if (cameraX > leftBound)
        {	
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Brings every hidden item back uncaught with a new random type and spot, re-rolling until it
     * overlaps neither the tiles nor any item of lower index; hitCount returns to 0 whenever at
     * least one item comes back.
     */
    private void respawnItems()
    {
        for (int j = 0; j < items.length; j++)
        {
            if (!items[j].isVisible())
            {
                items[j].setVisible(true);
                items[j].caught = false;
                boolean overlaps;
                do
                {
                    items[j].chooseType(random.nextInt());
                    overlaps = items[j].collidesWith(tiles, true);
                    for (int i = 0; i < j; i++)
                    {
                        overlaps = overlaps || items[j].collidesWith(items[i], true);
                    }
                }
                while (overlaps);

                hitCount = 0;
            }
        }

    }

    /**
     * Called by the platform when the canvas leaves the screen. Play is paused with the pause time
     * recorded; other screens, except the splash, the pause menu and the resume prompt, are
     * replaced by the resume prompt, which remembers where to return.
     */
    protected final void hideNotify()
    {
        // Sound stops except on the splash, during play and on the resume prompt; a game paused
        // here is silenced by run once the pause menu is shown.
        if (state != -1 && state != 6 && state != 13)
        {
            soundManager.stopAll();
        }
        if (state == 6)
        {
            pauseStartTime = System.currentTimeMillis();
            state = 3;
            setupMenu();
        }
        else
        {
            if (state != -1 && state != 6 && state != 3 && state != 13)
            {
                savedState = state;
                state = 13;
            }
        }
    }

    /**
     * Redraws at once when the canvas returns.
     */
    protected final void showNotify()
    {
        repaint();
    }

    /**
     * Creates the "db2" store with one 12-byte record of level 1, score 0 and volume 20, and sets
     * the same values in memory. In a new record store the first added record gets id 1, the id
     * saveGame and loadGame use. The store is left open; the constructor's finally closes it.
     */
    private void createSaveData()
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try
        {
            saveStore = RecordStore.openRecordStore("db2", true);
            level = 1;
            score = 0;
            soundVolume = 20;
            dataOut.writeInt(level);
            dataOut.writeInt(score);
            dataOut.writeInt(soundVolume);

        }
        catch (Exception e)
        {System.out.println("caught in create new record store" + e);
          }
        byte data[] = byteOut.toByteArray();
        try
        {
        saveStore.addRecord(data, 0, data.length);
            dataOut.close();     
        }
        catch (RecordStoreException e)
        {
            System.out.println("caught in adding the record to record store " + e);
        }

        catch (IOException er) 
        {
            System.out.println(" caught here" + er);
        }
    }

    /**
     * Overwrites record 1 with level, score and volume as three big-endian ints and closes the
     * store. Record 1 must already exist; createSaveData makes it on the first start.
     */
    private void saveGame()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("db2", true);
        }
        catch (Exception eErr)
        {
            System.out.println(" caught in save" + eErr);
             }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try
        {
            dataOut.writeInt(level);
            dataOut.writeInt(score);
            dataOut.writeInt(soundVolume);
        }
        catch (Exception e) {
            System.out.println(" caught in save " + e);
        }
        byte data[] = byteOut.toByteArray();
        try
        {  
            saveStore.setRecord(1, data, 0, data.length);
        }
        catch (Exception e)
        {
            System.out.println("caught in adding the record to record store in save " + e);
        }
        try
        {
            saveStore.closeRecordStore();
            dataOut.close();
        }
        catch (Exception eErr1)
        {System.out.println(" caught in save 0" + eErr1);
            }
    }

    /**
     * Reads record 1 back in the order it was written: level, score, volume. If the store or
     * record cannot be read, the fields keep their current values.
     */
    private void loadGame()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("db2", true);
        }
        catch (Exception eErr)
        {System.out.println(" caught in load " + eErr);
        }
        try 
        {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(saveStore.getRecord(1));
        DataInputStream dataIn = new DataInputStream(byteIn);
        level = dataIn.readInt();
        score = dataIn.readInt();
        soundVolume = dataIn.readInt();
            saveStore.closeRecordStore();
        dataIn.close();
        }
        catch (RecordStoreException eErr1) {
            System.out.println(" caught in load 1" + eErr1); }
        catch (Exception eErr1) {
            System.out.println(" caught in load 2 " + eErr1);
        }
    }

    /**
     * An empty store is seeded with five placeholder entries. Otherwise the records are enumerated
     * in compare order and stored from the last slot backward, so the first record in that order
     * lands in slot scoreSlots - 1; each record is an int score followed by a UTF name.
     */
    private void loadScores()
    {
        try
        {
            if (scoreStore.getNumRecords() == 0)
            {
               saveScores(true);
                return;
            }
            RecordEnumeration recordEnum = scoreStore.enumerateRecords(null, this, false);
            int idx = scoreSlots - 1;
            while (recordEnum.hasNextElement())
            {
                byte data[] = recordEnum.nextRecord();
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                scoreValues[idx] = dataIn.readInt();
                scoreNames[idx] = dataIn.readUTF();
                dataIn.close();
                idx--;
            }
            scoreStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println("caught in populate records " + exception);
              }
    }

    /**
     * With resetAll, every slot becomes "XXXXXX" with 0 and is appended to the open store. Without
     * it, the store is deleted and recreated, the five current entries written, then read back in
     * compare order into the arrays from the last slot backward, which reorders the table. The
     * store is closed at the end either way.
     */
    private void saveScores(boolean resetAll)
    {
        try
        {
            if (!resetAll)
            {
                RecordStore.deleteRecordStore("HighScore");
                scoreStore = RecordStore.openRecordStore("HighScore", true);
            }
            for (int i = 0; i < scoreSlots; i++)
            {
                if (resetAll)
                {
                    scoreNames[i] = "XXXXXX";
                    scoreValues[i] = 0;
                }
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                dataOut.writeInt(scoreValues[i]);
                dataOut.writeUTF(scoreNames[i]);
                dataOut.close();
                byte data[] = byteOut.toByteArray();
                scoreStore.addRecord(data, 0, data.length);
            }

            if (!resetAll)
            {
                RecordEnumeration recordEnum = scoreStore.enumerateRecords(null, this, false);
                int i = scoreSlots - 1;
                while (recordEnum.hasNextElement())
                {
                    byte data[] = recordEnum.nextRecord();
                    DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                    scoreValues[i] = dataIn.readInt();
                    scoreNames[i] = dataIn.readUTF();
                    dataIn.close();
                    i--;
                }
            }
            scoreStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println("Record Store Writing exception " + exception);
        }
    }

    /**
     * Puts the new entry over slot scoreSlots - 1, the one the game-over check compares against,
     * then rewrites and rereads the store.
     */
    private void insertScore(int score)
    {
        scoreValues[scoreSlots - 1] = score;
        scoreNames[scoreSlots - 1] = new String(nameChars);
        try
        {
            saveScores(false);
        }
        catch (Exception exception)
        {
              System.out.println(" error in insert score " + exception);
        }
    }

    /**
     * Orders two records by decoding each whole byte array to a String with the platform default
     * encoding and comparing those strings; RecordEnumeration uses the sign of the result.
     */
    public final int compare(byte rec1[], byte rec2[])
    {
        int comparison;
        if ((comparison = (new String(rec1)).compareTo(new String(rec2))) == 0)
        {
            return RecordComparator.EQUIVALENT;
        }
        if (comparison < 0)
        {
            return RecordComparator.PRECEDES;
        }
        else
        {
            return RecordComparator.FOLLOWS;
        }
    }

    // Multi-tap name entry: pressing the same digit again within the timeout cycles its letters
    protected final void keyReleased(int key)
    {
        // Any key release clears jumpKeyHeld, letting the next UP press set pendingAction. Name
        // entry takes digit keys '1' to '9' (codes 49 to 57).
        jumpKeyHeld = false;
        if (state == 16 && enteringName)
        {
            if (key >= 49 && key <= 57)
            {
                // A repeat press of the same digit before the deadline replaces the last character
                // with the next one in that key's cycle and pushes the deadline back three
                // seconds.
                if (lastDigitKey == key && lastKeyTime > System.currentTimeMillis() && nameLength > 0)
                {
                    nameLength--;
                    letterRepeat++;
                    lastKeyTime = System.currentTimeMillis() + keyTimeout;
                    lastDigitKey = key;
                    switch (key)
                    {
                    case 55: // '7'
                        if (letterRepeat < 4)
                        {
                            // For keys '2' to '7' the first letter is key + 15 + 2 * (key - 50):
                            // '2' gives 'A', '3' 'D', '4' 'G', '5' 'J', '6' 'M', '7' 'P', and
                            // letterRepeat adds to it. '7' has four letters, then the digit
                            // itself, then wraps back to 'P'.
                            nameChars[nameLength] = (char)(key + 15 + 2 * (key - 50) + letterRepeat);
                            nameLength++;
                        }
                        else if (letterRepeat == 4)
                        {
                            nameChars[nameLength] = (char)key;
                            nameLength++;
                        }
                        else
                        {
                            letterRepeat = 0;
                            nameChars[nameLength] = (char)(key + 15 + 2 * (key - 50));
                            nameLength++;
                        }
                        break;

                    case 56: // '8'
                        if (letterRepeat < 3)
                        {
                            // '8' cycles 'T', 'U', 'V', then '8', then back to 'T'.
                            nameChars[nameLength] = (char)(84 + letterRepeat);
                            nameLength++;
                        }
                        else if (letterRepeat == 3)
                        {
                            nameChars[nameLength] = (char)key;
                            nameLength++;
                        }
                        else
                        {
                            letterRepeat = 0;
                            nameChars[nameLength] = 'T';
                            nameLength++;
                        }
                        break;

                    case 57: // '9'
                        if (letterRepeat < 4)
                        {
                            // '9' cycles 'W', 'X', 'Y', 'Z', then '9', then back to 'W'.
                            nameChars[nameLength] = (char)(87 + letterRepeat);
                            nameLength++;
                        }
                        else if (letterRepeat == 4)
                        {
                            nameChars[nameLength] = (char)key;
                            nameLength++;
                        }
                        else
                        {
                            letterRepeat = 0;
                            nameChars[nameLength] = 'W';
                            nameLength++;
                        }
                        break;

                    case 49: // '1'
                        // '1' cycles '-', '_', '+', ':', '?', then back to '-'.
                        switch (letterRepeat)
                        {
                        case 1:
                            nameChars[nameLength] = '_';
                            nameLength++;
                            break;

                        case 2:
                            nameChars[nameLength] = '+';
                            nameLength++;
                            break;

                        case 3:
                            nameChars[nameLength] = ':';
                            nameLength++;
                            break;

                        case 4:
                            nameChars[nameLength] = '?';
                            nameLength++;
                            break;

                        default:
                            letterRepeat = 0;
                            nameChars[nameLength] = '-';
                            nameLength++;
                            break;
                        }
                        break;

                    default:
                        // Keys '2' to '6' have three letters each. Example: pressing '2' five
                        // times within the window gives 'A', 'B', 'C', '2', then 'A' again.
                        if (letterRepeat < 3)
                        {
                            nameChars[nameLength] = (char)(key + 15 + 2 * (key - 50) + letterRepeat);
                            nameLength++;
                        }
                        else if (letterRepeat == 3)
                        {
                            nameChars[nameLength] = (char)key;
                            nameLength++;
                        }
                        else
                        {
                            letterRepeat = 0;
                            nameChars[nameLength] = (char)(key + 15 + 2 * (key - 50));
                            nameLength++;
                        }
                        break;
                    }
                }
                else if (nameLength < nameMaxLength)
                {
                    // A different key, an expired deadline or an empty name starts a new
                    // character, provided fewer than six are typed.
                    letterRepeat = 0;
                    lastKeyTime = System.currentTimeMillis() + keyTimeout;
                    lastDigitKey = key;
                    switch (key)
                    {
                    case 56: // '8'
                        nameChars[nameLength] = 'T';
                        nameLength++;
                        break;

                    case 57: // '9'
                        nameChars[nameLength] = 'W';
                        nameLength++;
                        break;

                    case 49: // '1'
                        nameChars[nameLength] = '-';
                        nameLength++;
                        break;

                    default:
                        nameChars[nameLength] = (char)(key + 15 + 2 * (key - 50));
                        nameLength++;
                        break;
                    }
                }
            }
            else
            if (key == -8 && nameLength > 0)
            {
                // Key code -8 deletes the last character.
                nameLength--;
                nameChars[nameLength] = ' ';
            }
            else
            if (key == -4)
            {
                // Key code -4 sets the deadline to now, so the next press of the same digit starts
                // a new character instead of cycling.
                lastKeyTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Gives every pixel that is not fully transparent the alpha tintAlpha and keeps fully
     * transparent pixels as they are. Example with 150: 0xFF112233 becomes 0x96112233.
     */
    private static Image tintImage(Image Source, int tintAlpha, int Width, int Height)
    {
        int Pixels[] = new int[Width * Height];
        Source.getRGB(Pixels, 0, Width, 0, 0, Width, Height);
        for (int i = Pixels.length - 1; i >= 0; i--)
        {
            if ((Pixels[i] >>> 24) != 0)
            {
                Pixels[i] = tintAlpha << 24 | Pixels[i] & 0xffffff;
            }
        }

        return Image.createRGBImage(Pixels, Width, Height, true);
    }

    /**
     * Adds color to red, green and blue separately, each wrapping within its own byte, and builds
     * the result without alpha, so it is opaque. Example with 30: a red of 240 becomes 14 and a
     * red of 100 becomes 130.
     */
    private static Image colorizeImage(Image Source, int color, int Width, int Height)
    {
    	int Pixels[] = new int[Width * Height];
        Source.getRGB(Pixels, 0, Width, 0, 0, Width, Height);
        for (int i = Pixels.length - 1; i >= 0; i--)
        {
            Pixels[i] = (Pixels[i] + (color << 16) & 0xff0000) | (Pixels[i] + (color << 8) & 0xff00) | (Pixels[i] + color & 0xff);
        }

        return Image.createRGBImage(Pixels, Width, Height, false);
    }

    /**
     * On menus 0 to 3, holding a key steps the cursor animation until frame 3 and then keeps it
     * there.
     */
    protected final void keyRepeated(int key)
    {	
        if (state == 0 || state == 3 || state == 1 || state == 2)
        {
            if (cursor.getFrame() == 3)
            {
                cursor.setFrame(3);
            }
            else
            {
                cursor.nextFrame();
            }
            return;
        }
	}

}
