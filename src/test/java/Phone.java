import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.BeforeClass;

import static org.junit.Assert.fail;

/**
 * Starts PandaMidlet in MicroEmulator's headless phone, as the phone starts it, and plays it with the phone's keys.
 * Each test class runs in a JVM of its own (MicroEmulator keeps one MIDlet per JVM).
 */
public abstract class Phone {
    /**
     * MicroEmulator's negative key codes for the arrows and soft keys; '#' and the digit keys are
     * passed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7, CLEAR = -8, HASH = 35;
    /**
     * These must match the values PandaCanvas keeps in its state field.
     */
    static final int SPLASH = -1, MAIN = 0, START = 1, PAUSE = 3, HIGH_SCORES = 4, SURE = 5, PLAY = 6, HELP = 7, ABOUT = 8,
            DETAILS = 10, SOUND = 12, INTERRUPTED = 13, NEXT_LEVEL = 14, GAME_OVER = 15, NAME = 16;

    /**
     * Static, because the class's JVM runs this one MIDlet for all its tests.
     */
    static PandaCanvas game;
    static DisplayAccess display;

    @BeforeClass
    public static void launch() throws Exception {
        // With the system class loader, the MIDlet's classes are the ones the tests load, so the
        // cast to PandaCanvas and the field reads below work.
        Headless.main(new String[] {"--usesystemclassloader", "PandaMidlet"});
        // The display and its canvas appear some time after start, so they are polled for.
        waitFor("the MIDlet's canvas on the display", () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null || MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null) return false;
            display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            return display.getCurrent() instanceof PandaCanvas;
        });
        game = (PandaCanvas) display.getCurrent();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls every 5 ms and fails once 20 seconds have passed.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    static void waitForState(int expected) throws Exception {
        waitFor("state " + expected, () -> state() == expected);
    }

    /** A key pressed and released; waits until the phone has handed both on, the game loop has taken it and painted again. */
    static void press(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        CountDownLatch delivered = new CountDownLatch(1);
        // callSerially runs after the key events queued before it, so once the latch opens both
        // have reached the canvas.
        display.getDisplay().callSerially(delivered::countDown);
        delivered.await();
        // The game loop clears keyPending once it has taken the key.
        waitFor("the game loop to take key " + key, () -> !((Boolean) value("keyPending")));
        // Gives the loop time to paint after taking the key.
        Thread.sleep(100);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) press(key);
    }

    /** From the splash to MAIN MENU, with a key on the second splash. */
    static void toMainMenu() throws Exception {
        // SELECT is sent only once the second splash is shown.
        waitFor("the second splash", () -> get("splashIndex") == 1);
        press(SELECT);
        waitForState(MAIN);
    }

    /**
     * MAIN > START > NEW GAME, then SELECT on NEXT LEVEL; returns when the panda stands on level 1's tiles with all
     * its items in the air. The panda catches the items in its way as it falls onto the level: then back to MAIN
     * (PAUSE > MAIN MENU > YES) and a new game again.
     */
    static void newGame() throws Exception {
        toMainMenu();
        while (true) {
            press(SELECT, SELECT);
            waitForState(NEXT_LEVEL);
            press(SELECT);
            waitForState(PLAY);
            landed();
            // hitCount of 0 means the panda caught nothing while falling, so every item is still
            // in the air; otherwise the game is left and started again.
            if (game.hitCount == 0) return;
            // PAUSE > MAIN MENU > YES.
            press(RIGHT_SOFT, UP, SELECT, SELECT);
            waitForState(MAIN);
        }
    }

    /** '#' ends the level; SELECT on LEVEL DETAILS and on NEXT LEVEL starts the next one. */
    static void nextLevel() throws Exception {
        press(HASH);
        waitForState(DETAILS);
        press(SELECT, SELECT);
        waitForState(PLAY);
    }

    /** Ends the game in play with this score: the last level's time runs out, then SELECT on LEVEL DETAILS. */
    static void gameOver(int score) throws Exception {
        landed();
        game.score = score;
        // Level 18 is the last, so the end of this level is a game over.
        game.level = 18;
        // A negative time limit is already over, so the level ends on the next tick.
        game.timeLimit = -1;
        waitForState(DETAILS);
        press(SELECT);
        waitForState(GAME_OVER);
    }

    /** Waits for the panda to stand on the tiles: landed, or back at the level's start after a lost life. */
    static void landed() throws Exception {
        // State 0 is the one after a lost life; the lost-life sprite has to be gone as well.
        waitFor("the panda to stand on the tiles", () -> (game.panda.state == Panda.WALK || game.panda.state == 0)
                && game.panda.collidesWith(game.tiles, true) && !game.lifeLostSprite.isVisible());
    }

    /** Puts an item, a flying bonus or a lid on the panda: where it is drawn and where it flies on from. */
    static void onPanda(Butterfly flier) throws Exception {
        // The Butterfly flies on from its own x and y, so they are set along with the drawn
        // position; otherwise its next move would put it back.
        field(Butterfly.class, "x").setInt(flier, game.panda.getX() + 10);
        field(Butterfly.class, "y").setInt(flier, game.panda.getY() + 20);
        flier.setPosition(game.panda.getX() + 10, game.panda.getY() + 20);
    }

    /** Puts an item on the panda and waits for the game to catch it. */
    static void touch(Butterfly item) throws Exception {
        onPanda(item);
        waitFor("the item to be caught", () -> item.caught);
        // Lets the tick that caught the item finish scoring it before the caller checks.
        tick();
    }

    /** Waits for the game loop to finish the tick under way: two more of its ticks or paints in play. */
    static void tick() throws Exception {
        // Two more ticks, so that at least one whole tick has run after the one under way.
        int ticks = get("animTicks");
        waitFor("the next tick", () -> get("animTicks") >= ticks + 2);
    }

    /** An item of this type that is in the air and not caught; with a row, one of that row too (any row: -1). */
    static Butterfly item(int type, int row) {
        // Returns null when no item matches, and callers then fail on it.
        for (Butterfly item : game.items)
            if (item.type == type && (row < 0 || item.row == row) && item.isVisible() && !item.caught) return item;
        return null;
    }

    static int state() throws Exception {
        return get("state");
    }

    static int get(String name) throws Exception {
        return field(PandaCanvas.class, name).getInt(game);
    }

    static Object value(String name) throws Exception {
        return field(PandaCanvas.class, name).get(game);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The saved game in the "db2" record store: level, score, volume. */
    static int[] savedGame() throws Exception {
        // With false, the store must already exist.
        RecordStore store = RecordStore.openRecordStore("db2", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record's bytes have already been read, so the store can be closed before they are
        // parsed.
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    /** The "HighScore" record store's records as "name:score", highest score first. */
    static List<String> highScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        List<String> table = new ArrayList<>();
        // Records come in no set order, which is why the table is sorted below.
        for (RecordEnumeration records = store.enumerateRecords(null, null, false); records.hasNextElement(); ) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            int score = in.readInt();
            // Each record holds the score as an int, then the name in UTF.
            table.add(in.readUTF() + ":" + score);
        }
        store.closeRecordStore();
        // Highest score first, read after the last ':' so that a ':' in a name does no harm; the
        // sort is stable, so equal scores keep their record order.
        table.sort(Comparator.comparingInt((String entry) -> -Integer.parseInt(entry.substring(entry.lastIndexOf(':') + 1))));
        return table;
    }

    /** The table that HIGH SCORES shows, as "name:score". */
    static List<String> shownHighScores() throws Exception {
        List<String> table = new ArrayList<>();
        // The screen shows five slots.
        for (int i = 0; i < 5; i++) table.add(((String[]) value("scoreNames"))[i] + ":" + ((int[]) value("scoreValues"))[i]);
        return table;
    }

    static void saveGame(int level, int score, int volume) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(score);
        out.writeInt(volume);
        RecordStore store = RecordStore.openRecordStore("db2", false);
        // Replaces record 1, which must already exist.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }
}
