/*
 * Drives the game in a headless MicroEmulator phone: press and command feed keys and soft-key
 * commands through the phone, settle waits until the display thread has handled them, and the
 * checks read GameCanvas's static and public fields directly. The tests use the state numbers as
 * screens: 101 the main menu, 16 difficulty, 11 play, 22 paused, 18 the system menu, 103 scrolling
 * text, 21 high scores. whilePaused is how a test changes the game, so the board holds still while
 * its fields are set. Each test leans on toMainMenu to back out of whatever screens the previous
 * one left open.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * The game's features, played through MicroEmulator's headless phone as a player would. Each
 * test starts from the main menu; exit ends the MIDlet, so the tests run in name order and it
 * comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Codes handed straight to phone.keyPressed; the tests rely on the game taking them as the
	 * arrows, fire and the left and right soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameCanvas game;
	static DisplayAccess phone;
	static int firstState;

	@BeforeClass
	public static void startPhone() throws Exception {
		// An in-memory record store makes each run start with no stores, which test01 needs; the
		// system class loader lets the MIDlet share the classes whose static fields this test
		// reads.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MidletHost" });
		waitUntil("the game shows", () -> MidletHost.display != null
				&& MidletHost.display.getCurrent() instanceof GameCanvas);
		game = (GameCanvas) MidletHost.display.getCurrent();
		// Read once, before any key, so test01 can see the first screen.
		firstState = GameCanvas.state;
		phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	@Before
	public void toMainMenu() throws Exception {
		// Billing fails again unless a test sets paid itself.
		Connection.paid = false;
		// Up to 30 rounds: a form is cancelled, the system menu is walked to entry 3, which test09
		// shows leads back to the main menu, and any other screen gets the right soft key. The
		// sleep lets the game loop act before the next look.
		for (int i = 0; i < 30 && GameCanvas.state != 101; i++) {
			if (!(MidletHost.display.getCurrent() instanceof GameCanvas)) {
				command(game.cancelCommand);
			} else if (GameCanvas.state == 18) {
				while (game.systemMenu.getSelected() != 3) {
					press(DOWN);
				}
				press(FIRE);
			} else {
				press(RIGHT_SOFT);
			}
			Thread.sleep(100);
		}
		waitFor(101);
	}

	@Test
	public void test01StartShowsTheSplashThenTheMenuAndCreatesTheStores() throws Exception {
		// 100 is the state the canvas shows first; the settings store holds two bytes and the
		// unlock store three.
		assertEquals(100, firstState);
		RecordStore settings = RecordStore.openRecordStore("ST", false);
		assertArrayEquals(new byte[] { 1, 1 }, settings.getRecord(1));
		settings.closeRecordStore();
		assertEquals(3, unlockRecord().length);
	}

	@Test
	public void test02MainMenuWalksItsSixEntriesAndPicksOne() throws Exception {
		int first = game.mainMenu.getSelected();
		// Six entries wrap: RIGHT and then LEFT twice lands one before the start, first + 5 modulo
		// 6.
		press(RIGHT);
		assertEquals((first + 1) % 6, game.mainMenu.getSelected());
		press(LEFT, LEFT);
		assertEquals((first + 5) % 6, game.mainMenu.getSelected());
		while (game.mainMenu.getSelected() != 0) {
			press(LEFT);
		}
		// With the first entry selected, the left soft key opens the difficulty screen just as
		// FIRE does in pick.
		press(LEFT_SOFT);
		assertEquals(16, GameCanvas.state);
	}

	@Test
	public void test03DifficultyScreenChoosesTheIntervalAndStartsOnALayout() throws Exception {
		pick(0);
		// On the difficulty screen RIGHT sets base interval 9 and, after leaving and coming back,
		// LEFT sets 7; play starts with that interval, a safety count of 2 and one of the 8-row
		// layouts.
		press(RIGHT);
		assertEquals(9, game.baseDropInterval);
		// The right soft key leaves without starting.
		press(RIGHT_SOFT);
		assertEquals(101, GameCanvas.state);
		pick(0);
		press(LEFT);
		assertEquals(7, game.baseDropInterval);
		press(FIRE);
		assertEquals(11, GameCanvas.state);
		assertEquals(7, game.dropInterval);
		assertEquals(2, game.safetyCount);
		assertEquals(8, game.grid.length);
		boolean onALayout = false;
		for (int i = 0; i < GameCanvas.levelLayouts.length; i++) {
			onALayout |= Arrays.deepEquals(GameCanvas.levelLayouts[i], game.grid);
		}
		assertTrue(onALayout);
	}

	@Test
	public void test04CursorMovesAndSwapsBlocksThatFallAndRowsRise() throws Exception {
		newGame(0);
		whilePaused(() -> {
			game.grid = bottom("......", "123401", "234012", "340123", "401234", "012340", "12340.", "234012");
			game.cursorX = 19;
			game.cursorY = 16;
		});
		// UP leaves the cursor in the top row, NUM8 moves it down 18 to 34, NUM6 and NUM4 cancel,
		// and NUM5 swaps cells 1 and 2 of row 1, as the row checked next shows.
		press(UP, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM5);
		assertEquals(34, game.cursorY);
		// Column 5 above the gap in row 6 drops one row: the 1 leaves row 1 and row 6 gets the 0
		// that sat above it in row 5.
		waitUntil("blocks fall", () -> game.grid[1][5] == -1);
		assertArrayEquals(new int[] { 1, 3, 2, 4, 0, -1 }, game.grid[1]);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 0, 0 }, game.grid[6]);

		int[][] rising = bottom("123401", "234012", "340123");
		int[] lowestRow = rising[7];
		whilePaused(() -> {
			game.grid = rising;
			// A rise moves every row up one and the cursor with it, from 34 to 16; the array that
			// was lowest ends at index 6, so == finds it, and row 4 holds the old row 5.
			game.scrollOffset = 17;
		});
		waitUntil("a row rises", () -> game.grid[6] == lowestRow);
		assertEquals(16, game.cursorY);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 0, 1 }, game.grid[4]);
	}

	@Test
	public void test05ThreeOrMoreAlikeClearAndScoreByTheSizeOfTheClear() throws Exception {
		newGame(0);
		// Three in a row score 300 and empty row 6; the full row 7 below stays as it was.
		assertEquals(300, scoreFor("111...", "134234"));
		assertArrayEquals(new int[] { -1, -1, -1, -1, -1, -1 }, game.grid[6]);
		assertArrayEquals(new int[] { 1, 3, 4, 2, 3, 4 }, game.grid[7]);
		// Three down also score 300, five in a row 625, six 1200, and two rows of five cleared
		// together 3000.
		assertEquals(300, scoreFor("2.....", "2.....", "2....."));
		assertEquals(625, scoreFor("22222.", "343434"));
		assertEquals(1200, scoreFor("333333", "040404"));
		assertEquals(3000, scoreFor("44444.", "11111.", "212121"));
	}

	@Test
	public void test06LevelUpOffersTheUnlockSmsThatUnpaidRetriesOrCancels() throws Exception {
		newGame(0);
		// 6001 points take the game to level 2 in state 19, and then to the unlock form.
		whilePaused(() -> game.score = 6001);
		waitFor(19);
		assertEquals(2, game.level);
		waitUntil("the unlock form", () -> MidletHost.display.getCurrent() == game.levelUpForm);
		// Unpaid, the send ends on the retry form; retrying fails again, the level 2 unlock byte
		// stays 0, and cancel goes back to the main menu.
		command(game.confirmCommand);
		waitUntil("the retry form", () -> MidletHost.display.getCurrent() == game.sendFailForm);
		command(game.confirmCommand);
		assertSame(game.sendFailForm, MidletHost.display.getCurrent());
		assertEquals(0, unlockRecord()[2]);
		command(game.cancelCommand);
		waitUntil("the game shows", () -> MidletHost.display.getCurrent() == game);
		assertEquals(101, GameCanvas.state);
	}

	@Test
	public void test07PaidLevelUpsAreStoredAndShortenTheInterval() throws Exception {
		newGame(1);
		Connection.paid = true;
		// The first paid level-up stores 2 in the unlock record with the interval at 7; level 3
		// leaves it at 7, and an interval of 1 stays at 1.
		levelUpAndPay(6001);
		assertEquals(2, unlockRecord()[1]);
		assertEquals(7, game.dropInterval);
		levelUpAndPay(12001);
		assertEquals(3, game.level);
		assertEquals(7, game.dropInterval);
		game.dropInterval = 1;
		levelUpAndPay(18001);
		assertEquals(1, game.dropInterval);
	}

	@Test
	public void test08LeftSoftKeyAndHidingPausePlay() throws Exception {
		newGame(0);
		press(LEFT_SOFT);
		assertEquals(22, GameCanvas.state);
		press(RIGHT_SOFT);
		assertEquals(11, GameCanvas.state);
		// Showing another screen over the canvas pauses play, and coming back keeps it paused
		// until the right soft key.
		MidletHost.display.setCurrent(new Form(""));
		waitFor(22);
		MidletHost.display.setCurrent(game);
		waitUntil("the game shows", () -> MidletHost.display.getCurrent() == game);
		press(RIGHT_SOFT);
		assertEquals(11, GameCanvas.state);
	}

	@Test
	public void test09SystemMenuContinuesHelpsOrGoesBackToTheMainMenu() throws Exception {
		newGame(0);
		// The system menu's DOWN from the top selects entry 1; UP and FIRE on entry 0 continue,
		// entry 2 shows help, whose right soft key returns to the system menu and then to play,
		// and UP from the top wraps to the entry that ends at the main menu.
		press(RIGHT_SOFT, DOWN);
		assertEquals(18, GameCanvas.state);
		assertEquals(1, game.systemMenu.getSelected());
		press(UP, FIRE);
		assertEquals(11, GameCanvas.state);
		press(RIGHT_SOFT, DOWN, DOWN, FIRE);
		assertEquals(103, GameCanvas.state);
		press(RIGHT_SOFT);
		assertEquals(18, GameCanvas.state);
		press(RIGHT_SOFT);
		assertEquals(11, GameCanvas.state);
		press(RIGHT_SOFT, UP, FIRE);
		assertEquals(101, GameCanvas.state);
	}

	@Test
	public void test10SaveWritesTheGameAndContinueRestoresIt() throws Exception {
		pick(1);
		assertEquals(16, GameCanvas.state);
		press(RIGHT, FIRE);
		whilePaused(() -> {
			game.grid = bottom("1234..", "432101");
			game.score = 4321;
			game.level = 3;
			game.cursorX = 37;
			game.cursorY = 52;
			game.scrollOffset = 5;
			game.safetyCount = 1;
			game.dropInterval = 50;
		});
		press(RIGHT_SOFT);
		int[][] grid = bottom("1234..", "432101");
		// scrollOffset is read only now because it may have moved between the resume and the
		// system menu.
		int[] saved = { 9, 50, 3, 4321, 37, 52, game.scrollOffset, 1 };
		// Entry 1 of the system menu saves: state 20 while saving, one record of 224 bytes in
		// store S, and then play again.
		press(DOWN, FIRE);
		assertEquals(20, GameCanvas.state);
		RecordStore store = RecordStore.openRecordStore("S", false);
		assertEquals(224, store.getRecord(1).length);
		store.closeRecordStore();
		waitFor(11);
		press(RIGHT_SOFT, UP, FIRE);
		// The fields are overwritten so that only a load can bring the saved values back, which
		// main menu entry 1 with the left soft key then does.
		game.grid = bottom("111111");
		game.baseDropInterval = game.dropInterval = game.level = game.cursorX = game.cursorY = game.scrollOffset = 0;
		pick(1);
		press(LEFT_SOFT);
		assertArrayEquals(saved, new int[] { game.baseDropInterval, game.dropInterval, game.level, game.score,
				game.cursorX, game.cursorY, game.scrollOffset, game.safetyCount });
		assertArrayEquals(grid, game.grid);
	}

	@Test
	public void test11SafetyRowPicksARowAndEmptiesIt() throws Exception {
		newGame(0);
		whilePaused(() -> game.grid = bottom("123401", "234012"));
		// KEY_NUM0 opens the safety-row choice at row 5; the arrows move it, and it ends at row 6.
		press(Canvas.KEY_NUM0);
		assertEquals(23, GameCanvas.state);
		assertEquals(5, game.safetyRow);
		press(UP, DOWN, DOWN, DOWN);
		assertEquals(6, game.safetyRow);
		// Pausing and resuming come back to the choice, and its right soft key goes on to the
		// system menu.
		press(LEFT_SOFT);
		assertEquals(22, GameCanvas.state);
		press(RIGHT_SOFT);
		assertEquals(23, GameCanvas.state);
		press(RIGHT_SOFT);
		assertEquals(18, GameCanvas.state);
		// Choosing row 6 empties it and takes one from the safety count; with none left KEY_NUM0
		// does nothing.
		press(RIGHT_SOFT, Canvas.KEY_NUM0, DOWN, FIRE);
		assertEquals(11, GameCanvas.state);
		assertEquals(1, game.safetyCount);
		assertArrayEquals(new int[] { -1, -1, -1, -1, -1, -1 }, game.grid[6]);
		whilePaused(() -> game.safetyCount = 0);
		press(Canvas.KEY_NUM0);
		assertEquals(11, GameCanvas.state);
	}

	@Test
	public void test12HighScoreNameIsSavedOrLeftAndTheTableShows() throws Exception {
		// A block in the top row ends the game; 9000 ranks first, and the right soft key leaves
		// without keeping it, so the table below has no 9000.
		gameOverWithScore(9000);
		assertEquals(0, game.newScoreRank);
		press(RIGHT_SOFT);
		waitFor(101);
		gameOverWithScore(3500);
		assertTrue(game.enteringName);
		assertEquals(2, game.newScoreRank);
		// DOWN, UP and RIGHT spell the name, and FIRE stores 3500 at rank 2 above the lower
		// scores.
		press(DOWN, RIGHT, UP, RIGHT, RIGHT, FIRE);
		int[] table = { 5000, 4000, 3500, 3000, 2000 };
		assertArrayEquals(table, GameCanvas.highScores);
		assertEquals("BZA", GameCanvas.highScoreNames[2]);
		waitFor(101);
		// Entry 2 shows the same table without name entry; UP leaves it.
		pick(2);
		assertEquals(21, GameCanvas.state);
		assertFalse(game.enteringName);
		assertArrayEquals(table, GameCanvas.highScores);
		press(UP);
		assertEquals(101, GameCanvas.state);
	}

	@Test
	public void test13HelpAndAboutRollTheirTextUntilTheRightSoftKey() throws Exception {
		for (int entry = 3; entry <= 4; entry++) {
			pick(entry);
			assertEquals(103, GameCanvas.state);
			// Entries 3 and 4 share helpMenu; setting scrollY past the end shows update wrapping
			// it back to 0.
			waitUntil("the text rolls", () -> game.helpMenu.scrollY > 2);
			game.helpMenu.scrollY = 10000;
			waitUntil("the text starts again", () -> game.helpMenu.scrollY < 10);
			press(RIGHT_SOFT);
			assertEquals(101, GameCanvas.state);
		}
	}

	@Test
	public void test14WrapTextBreaksAtNewlinesAndBeforeTheCharacterThatOverflows() {
		assertArrayEquals(new String[] { "ab", "", "c" }, GameCanvas.wrapText("ab\n\nc", 1000));
		int width = GameCanvas.smallFont.charWidth('m');
		// The width is one pixel short of three 'm's, so the first line breaks after two; an empty
		// text gives one empty line.
		assertArrayEquals(new String[] { "mm", "mmm" }, GameCanvas.wrapText("mmmmm", 3 * width - 1));
		assertArrayEquals(new String[] { "" }, GameCanvas.wrapText("", 1000));
	}

	@Test
	public void test15ExitEndsTheMidletAndTheGameLoop() throws Exception {
		while (game.mainMenu.getSelected() != 5) {
			press(RIGHT);
		}
		// Sent directly rather than through press, which would wait on the display of a MIDlet
		// that is ending.
		phone.keyPressed(FIRE);
		waitUntil("the game loop ends", () -> {
			// The loop has ended once no thread has GameCanvas.run on its stack.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
						return false;
					}
				}
			}
			return true;
		});
		assertEquals(-1, GameCanvas.state);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MidletHost);
	}

	/** Presses the keys as the keypad does, and waits until the phone has handled them. */
	static void press(int... codes) throws Exception {
		// All keys go in first, and one settle then waits for the lot.
		for (int i = 0; i < codes.length; i++) {
			phone.keyPressed(codes[i]);
		}
		settle();
	}

	/** Picks a command of what the phone shows, as its soft key does. */
	static void command(Command command) throws Exception {
		Displayable shown = MidletHost.display.getCurrent();
		// Runs on the display thread, with the screen read before the call.
		MidletHost.display.callSerially(() -> phone.commandAction(command, shown));
		settle();
	}

	static void settle() throws Exception {
		// callSerially runs after the events already queued, so when the latch opens the keys sent
		// earlier have been handled; it waits ten seconds at most.
		CountDownLatch done = new CountDownLatch(1);
		MidletHost.display.callSerially(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void waitFor(int state) throws Exception {
		waitUntil("state " + state, () -> GameCanvas.state == state);
	}

	static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		// Polls every 20 ms for up to ten seconds, failing with the state it was stuck in.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what + " in state " + GameCanvas.state, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Walks the main menu to the entry and picks it. */
	static void pick(int entry) throws Exception {
		// Only ever moves right, wrapping past the last entry.
		while (game.mainMenu.getSelected() != entry) {
			press(RIGHT);
		}
		press(FIRE);
	}

	static void newGame(int difficulty) throws Exception {
		pick(0);
		for (int i = 0; i < difficulty; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(11, GameCanvas.state);
	}

	/** Pauses play, lets the test set the game up, and resumes it. */
	static void whilePaused(Runnable setUp) throws Exception {
		press(LEFT_SOFT);
		assertEquals(22, GameCanvas.state);
		setUp.run();
		press(RIGHT_SOFT);
	}

	/** The lowest rows of a grid, '.' an empty cell; the rows above are empty. */
	static int[][] bottom(String... rows) {
		int[][] grid = new int[GameCanvas.gridRows][GameCanvas.gridColumns];
		for (int y = 0; y < GameCanvas.gridRows; y++) {
			for (int x = 0; x < GameCanvas.gridColumns; x++) {
				// Row y takes string y − gridRows + rows.length: with 8 rows and two strings, rows
				// 6 and 7 take them and rows 0 to 5, negative, stay empty. Digits become their
				// values, and each string must be at least gridColumns long.
				int row = y - GameCanvas.gridRows + rows.length;
				grid[y][x] = row < 0 || rows[row].charAt(x) == '.' ? -1 : rows[row].charAt(x) - '0';
			}
		}
		return grid;
	}

	/** Lays the rows at the bottom, lets play run until they score, and returns the score. */
	static int scoreFor(String... rows) throws Exception {
		whilePaused(() -> {
			game.grid = bottom(rows);
			// Zeroed so that the first clear's points are the whole score; the wait returns as
			// soon as it is above 0.
			game.score = 0;
		});
		waitUntil("a clear", () -> game.score > 0);
		return game.score;
	}

	static void levelUpAndPay(int score) throws Exception {
		whilePaused(() -> game.score = score);
		// Needs paid set by the caller, since an unpaid send ends on the retry form and the game
		// never shows.
		waitUntil("the unlock form", () -> MidletHost.display.getCurrent() == game.levelUpForm);
		command(game.confirmCommand);
		waitUntil("the game shows", () -> MidletHost.display.getCurrent() == game);
		// The right soft key then goes back to play.
		press(RIGHT_SOFT);
		assertEquals(11, GameCanvas.state);
	}

	static void gameOverWithScore(int score) throws Exception {
		newGame(0);
		whilePaused(() -> {
			game.score = score;
			// One block in the top row is enough to end the game.
			game.grid[0][0] = 1;
		});
		waitFor(21);
	}

	/** The record of the unlock store: the store that is not the settings, save or score one. */
	static byte[] unlockRecord() throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; i < names.length; i++) {
			// The first name outside these three is taken; with none, the test fails.
			if (!Arrays.asList("ST", "S", "RLS").contains(names[i])) {
				RecordStore store = RecordStore.openRecordStore(names[i], false);
				byte[] record = store.getRecord(1);
				store.closeRecordStore();
				return record;
			}
		}
		throw new AssertionError("no unlock store");
	}
}
