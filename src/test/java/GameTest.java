/*
 * Drives the whole game through Host. Each test brings the shared MIDlet to its main menu in a
 * game mode, feeds key codes to the canvas, and checks the canvas state, its fields and the
 * MIDlet's saved progress. Some tests let the canvas' own loop thread run the race. Most stop that
 * thread with takeOverLoop and step updateGame by 50 ms, so results do not depend on timing.
 * Because Host keeps one started MIDlet in static fields, tests share it, and menu restarts it
 * only when it has ended or lost its canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through the MIDlet started in MicroEmulator and keys given to its canvas. */
public class GameTest {

	/**
	 * The canvas of the current run. It must be read again after each menu call, since a restart
	 * replaces Host.canvas.
	 */
	GameCanvas c;

	void menu(int mode) throws Exception {
		Host.menu(mode);
		c = Host.canvas;
	}

	/**
	 * Joins the canvas' current message lines, each followed by a space, so a check can search the
	 * whole message at once.
	 */
	String text() {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < c.lines.size(); i++) all.append(c.lines.elementAt(i)).append(' ');
		return all.toString();
	}

	/** Moves down to the menu's item and chooses it, which opens the text screen. */
	void textScreen(int item) {
		for (int i = 0; i < item; i++) Host.press(-2);
		Host.press(-5);
		// State 4 is the text screen, reached by both items this helper is used with, 1 and 2.
		assertEquals(4, c.state);
	}

	/** From the main menu in mode 0: Play, then the intro's fire, into the race on the canvas' own loop. */
	void enterQualifying() throws Exception {
		menu(0);
		Host.press(-5);
		// In mode 0, fire on Play goes to state 19 first; a second fire starts the race in state
		// 2.
		assertEquals(19, c.state);
		Host.press(-5);
		assertEquals(2, c.state);
	}

	/** Into qualifying, with the race then driven frame by frame by the test. */
	void startQualifying() throws Exception {
		enterQualifying();
		Host.takeOverLoop();
	}

	@Test
	public void startLoadsThenAKeyOpensTheMenu() throws Exception {
		// Restarts directly rather than through menu, so the canvas is seen before any key:
		// loading has reached 100 but the canvas still waits in state 7.
		Host.restart();
		c = Host.canvas;
		assertEquals(7, c.state);
		assertEquals(100, c.progress);
		// A digit key, not only fire, leaves state 7 for the main menu.
		Host.press('1');
		assertEquals(1, c.state);
		// assertSame, because the main menu shows the mainCommands array itself as its items.
		assertSame(c.mainCommands, c.menuItems);
	}

	@Test
	public void menuCursorWrapsAndFireChooses() throws Exception {
		menu(0);
		// Up from the first item wraps to offset 3; down twice then goes 3 to 0 and on to 1, so
		// the main menu has four items.
		Host.press(-1);
		assertEquals(3, c.menuOffset);
		Host.press(-2);
		Host.press(-2);
		assertEquals(1, c.menuOffset);
		Host.press(-5);
		assertEquals(4, c.state);
	}

	@Test
	public void instructionsShowTheModesTextScrollAndReturn() throws Exception {
		menu(1);
		textScreen(1);
		assertTrue(text().startsWith("Championship:"));
		assertTrue(text().contains("Keys:"));
		Host.press(-2);
		assertEquals(8, c.scrollOffset);
		Host.press(-5);
		assertEquals(1, c.state);
	}

	@Test
	public void aboutShowsTheVersionAndReturns() throws Exception {
		menu(0);
		textScreen(2);
		assertEquals("Version 1.0.2", c.lines.elementAt(0));
		Host.press(-5);
		assertEquals(1, c.state);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		menu(0);
		// Up from the first item selects the last one, which ends the MIDlet when chosen.
		Host.press(-1);
		// The key's repaint waits for a display that the ended MIDlet no longer has.
		Thread key = new Thread() {
			public void run() {
				Host.press(-5);
			}
		};
		// A daemon thread, so a press left blocked in its repaint cannot keep the test JVM
		// running.
		key.setDaemon(true);
		key.start();
		// Polls for up to 5 s (500 times 10 ms) until MicroEmulator's current MIDlet is no longer
		// this one.
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == Host.midlet; i++) Thread.sleep(10);
		assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void qualifyingWithinTheLimitOpensTheChampionshipAndSavesIt() throws Exception {
		startQualifying();
		// formatTime prints 150 000 ms as 02:30:00, so this is the time shown on the qualifying
		// screen.
		assertTrue(text().contains("02:30:00"));
		Host.driveUntilFinish(false);
		assertEquals(21, c.state);
		assertTrue(c.raceTime <= c.timeLimit);
		assertEquals(1, Host.midlet.gameMode);
		// The saved progress begins with the game mode.
		assertEquals(1, Host.midlet.loadRecord("progress")[0]);

		// Puts the mode back to 0 and saves it, so the second run starts as a player who has not
		// qualified.
		Host.midlet.gameMode = 0;
		Host.midlet.saveProgress();
		startQualifying();
		// Stops at the player's finish, then sets raceTime one past the limit before the result is
		// taken, so the same drive now fails and the mode stays 0.
		Host.driveUntilFinish(true);
		c.raceTime = c.timeLimit + 1;
		Host.driveUntilFinish(false);
		assertEquals(21, c.state);
		assertEquals(0, Host.midlet.gameMode);
		assertEquals(0, Host.midlet.loadRecord("progress")[0]);
	}

	@Test
	public void raceClockRunsAfterTheLightsAndLapsAndPlacesFollowTheFinish() throws Exception {
		startQualifying();
		int start = c.cars[1].posY;
		// For the first 5 s no car moves and raceTime stays 0; within the next 5 s the clock runs
		// and every car has speed.
		Host.drive(5000);
		assertEquals(0, c.raceTime);
		assertEquals(start, c.cars[1].posY);
		Host.drive(5000);
		assertTrue(c.raceTime > 0);
		for (int i = 0; i < c.carCount; i++) assertTrue(c.cars[i].speed > 0);
		assertTrue(c.cars[1].posY > start);
		// The cockpit wheel turns with the steering: frame 0 is full left, 4 full right.
		Graphics screen = Image.createImage(176, 208).getGraphics();
		int[] keys = { -3, -4 };
		// One second of frames with left (-3) or right (-4) held turns the wheel fully, and paint
		// sets its tile, so k = 0 expects frame 0 and k = 1 expects frame 4.
		for (int k = 0; k < 2; k++) {
			c.keyPressed(keys[k]);
			for (int i = 0; i < 20; i++) c.updateGame(50);
			c.keyReleased(keys[k]);
			c.paint(screen);
			assertEquals(4 * k, c.wheelSprite.tileIndex);
		}

		// order[p] holds, counting from 1, the index of the first car seen in place p + 1; 0 means
		// no car there yet.
		int[] order = new int[c.carCount];
		int finished = 0;
		while (c.state == 2) {
			Host.drive(50);
			for (int i = 0; i < c.carCount; i++) {
				if (c.cars[i].place > 0 && order[c.cars[i].place - 1] == 0) order[c.cars[i].place - 1] = i + 1;
			}
			// The first frame with finishDelay above 0 is when the player has crossed the line,
			// and finishedCount then gives how many cars were home.
			if (c.finishDelay > 0 && finished == 0) {
				finished = c.finishedCount;
				assertEquals(c.totalLaps + 1, c.cars[c.playerIndex].lapCounter);
			}
		}
		// The player's place must point back at the player in order, and every car home by then
		// must show totalLaps + 1 laps.
		assertEquals(c.playerIndex + 1, order[c.cars[c.playerIndex].place - 1]);
		for (int p = 0; p < finished; p++) assertEquals(c.totalLaps + 1, c.cars[order[p] - 1].lapCounter);
		assertEquals(21, c.state);
	}

	@Test
	public void carSteeredOffTheRoadComesBackInTheCanvasOwnLoop() throws Exception {
		// The canvas' own loop thread runs the race, paced as on the device.
		enterQualifying();
		while (c.raceTime == 0) Thread.sleep(20);
		// Holding left without steering pushes the car past an absolute posX of 0x1100, the bound
		// this test takes for the road; Host.steer then has 20 s to bring it back.
		VehicleBody car = c.cars[c.playerIndex];
		c.keyPressed(-3);
		long end = System.currentTimeMillis() + 20000;
		while (Math.abs(car.posX) <= 0x1100 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(Math.abs(car.posX) > 0x1100);
		end = System.currentTimeMillis() + 20000;
		while (Math.abs(car.posX) > 0x1100 && System.currentTimeMillis() < end) {
			Host.steer();
			Thread.sleep(20);
		}
		// The loop is stopped before the last check, so posX no longer changes under it.
		Host.takeOverLoop();
		assertTrue(Math.abs(car.posX) <= 0x1100);
	}

	@Test
	public void rightSoftKeyPausesContinueResumesQuitLeaves() throws Exception {
		startQualifying();
		// After 9 s of race, the right soft key (-7) opens state 8 with the options menu, and fire
		// on its first item resumes.
		Host.drive(9000);
		VehicleBody[] race = c.cars;
		int time = c.raceTime;
		Host.press(-7);
		assertEquals(8, c.state);
		assertSame(c.optionCommands, c.menuItems);
		Host.press(-5);
		assertEquals(2, c.state);
		// Gives the resumed canvas time to start its loop thread again before the test checks it
		// and takes it over.
		Thread.sleep(100);
		assertNotNull(c.loopThread);
		Host.takeOverLoop();
		// Resuming keeps the same cars array and does not reset the clock.
		assertSame(race, c.cars);
		assertTrue(c.raceTime >= time);
		// Pause again, move down to the second option and fire: back to the main menu in state 1,
		// with the game no longer started.
		Host.press(-7);
		Host.press(-2);
		Host.press(-5);
		assertEquals(1, c.state);
		assertFalse(c.isStarted());
	}

	@Test
	public void championshipSetupReachesTheCarAndThePlaceDecides() throws Exception {
		menu(1);
		// In mode 1, fire goes to state 17 and then to 16; two fires and a right press (-4) change
		// the car's setup before the intro in state 19.
		Host.press(-5);
		assertEquals(17, c.state);
		Host.press(-5);
		assertEquals(16, c.state);
		Host.press(-5);
		Host.press(-5);
		Host.press(-4);
		Host.press(-5);
		assertEquals(19, c.state);
		Host.press(-5);
		Host.takeOverLoop();
		// Track 2 wants { 1, 0, 1 }; the default { 1, 1, 1 } changed to { 1, 1, 2 } differs twice.
		assertEquals((400 - 2 * 30) << 8, c.cars[c.playerIndex].engineScale);

		Host.driveUntilFinish(true);
		// Setting the player's place to targetPlace before the result is taken makes the
		// championship open mode 2.
		c.cars[c.playerIndex].place = c.targetPlace;
		Host.driveUntilFinish(false);
		assertEquals(2, Host.midlet.gameMode);

		// With mode 1 again and a place one worse than the target, handleState(22) gives state 21,
		// and fire there goes back to the setup in state 16.
		Host.midlet.gameMode = 1;
		c.cars[c.playerIndex].place = c.targetPlace + 1;
		c.handleState(22);
		assertEquals(21, c.state);
		Host.press(-5);
		assertEquals(16, c.state);
	}

	@Test
	public void freeRaceTrackChoiceWrapsAndATopTimeEntersTheTable() throws Exception {
		menu(2);
		// Mode 2 opens track choice in state 18; right presses step menuIndex to 0, left then
		// wraps it to 6, and right wraps it back to 0.
		Host.press(-5);
		assertEquals(18, c.state);
		for (int i = 0; i < 7 && c.menuIndex != 0; i++) Host.press(-4);
		Host.press(-3);
		assertEquals(6, c.menuIndex);
		Host.press(-4);
		assertEquals(0, c.menuIndex);
		RandomUtil m = Host.midlet;
		// Times are stored as 16777216 minus hundredths, so FAST at 10 s (1000) ranks above SLOW
		// at 9000 s (900000), and a real race time falls between them.
		m.bestNames[0] = new String[] { "FAST", "SLOW", null };
		m.bestTimes[0] = new int[] { 16777216 - 1000, 16777216 - 900000, 0 };
		m.bestCounts[0] = 2;
		// Four fires pass from track choice to the race in state 2.
		for (int i = 0; i < 4; i++) Host.press(-5);
		assertEquals(2, c.state);
		Host.takeOverLoop();
		Host.driveUntilFinish(false);
		assertEquals(22, c.state);

		// After fire in state 22 the name TextBox appears; the test waits for it, types a name and
		// confirms through commandAction, which wakes askName.
		Host.press(-5);
		Display display = Display.getDisplay(m);
		while (!(display.getCurrent() instanceof TextBox)) Thread.sleep(10);
		TextBox box = (TextBox) display.getCurrent();
		box.setString("ANN");
		m.commandAction(null, box);
		while (c.state != 3) Thread.sleep(10);
		assertArrayEquals(new String[] { "FAST", "ANN", "SLOW" }, m.bestNames[0]);
		assertEquals(16777216 - c.raceTime / 10, m.bestTimes[0][1]);
		assertEquals(3, m.bestCounts[0]);
	}

	@Test
	public void progressAndBestTimesAreReadBackByANewStart() throws Exception {
		menu(2);
		Host.midlet.bestNames[4] = new String[] { "ANN", null, null };
		Host.midlet.bestTimes[4] = new int[] { 12345, 0, 0 };
		Host.midlet.bestCounts[4] = 1;
		Host.midlet.saveProgress();
		// A fresh RandomUtil's startApp runs loadProgress on the same in-memory record store, so
		// the saved mode 2 and track 4's single row come back.
		RandomUtil again = new RandomUtil();
		again.startApp();
		assertEquals(2, again.gameMode);
		assertEquals(1, again.bestCounts[4]);
		assertEquals("ANN", again.bestNames[4][0]);
		assertEquals(12345, again.bestTimes[4][0]);
	}

	@Test
	public void startSoundPlaysOnTheCachedPlayer() throws Exception {
		startQualifying();
		// Finds the cache slot holding id 194. When raceTime leaves 0, the same Player object must
		// have been played once more and be at least PREFETCHED, so it was reused rather than
		// opened again.
		int slot = 0;
		while (c.soundIds[slot] != 194) slot++;
		Player cached = c.players[slot];
		int plays = c.playCounts[slot];
		while (c.raceTime == 0) Host.drive(50);
		assertSame(cached, c.players[slot]);
		assertEquals(plays + 1, c.playCounts[slot]);
		assertTrue(cached.getState() >= Player.PREFETCHED);
	}

}
