/*
 * Tests the canvas' parts one at a time, each after Host.menu(0) has put the shared MIDlet at its
 * main menu. The parts are car physics and collision through VehicleBody, track position and laps,
 * road sprites, key bits, message wrapping, the time format, the sound player cache, tile and
 * sprite drawing, and resource and setting lookups. Drawing checks paint into off-screen images
 * built by tiles and read back one pixel at a time through pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on: the car, the track, keys, texts, sounds, drawing, resources. */
public class RulesTest {

	GameCanvas c;

	@Before
	public void game() throws Exception {
		Host.menu(0);
		c = Host.canvas;
	}

	/** Two cars on the qualifying track, the player first, as a race sets them up. */
	void twoCars(int mode) throws Exception {
		Host.midlet.gameMode = mode;
		// Sets the mode before loadLevelData(145, 2, 3) builds the two-car race that the tests
		// below use.
		c.loadLevelData(145, 2, 3);
	}

	@Test
	public void carShiftsUpToTopGearBrakesAndShiftsDownToFit() throws Exception {
		twoCars(0);
		VehicleBody car = c.cars[1];
		int gear = car.gear;
		// Stepping the car on its own flags may only shift up, until gear 6, and revs must never
		// pass redline.
		for (int i = 0; i < 2000 && car.gear < 6; i++) {
			car.updateFlags();
			car.step(50);
			assertTrue(car.gear >= gear);
			gear = car.gear;
		}
		assertEquals(6, car.gear);
		assertTrue(car.revs <= car.redline);
		int top = car.speed;
		// State bit 0x80000 brakes: 20 steps of 50 ms must more than halve the top speed.
		car.setState(0x80000L);
		for (int i = 0; i < 20; i++) car.step(50);
		assertTrue(car.speed < top / 2);
		car.setState(0);
		// With no bits set, one step picks the gear from speed as 1 + speed * 3 / engineScale; for
		// example, a speed of half of engineScale gives 1 + 1 = 2.
		car.step(50);
		assertEquals(1 + car.speed * 3 / car.engineScale, car.gear);
		assertTrue(car.gear < 6);
	}

	@Test
	public void carRunsIntoTheOneAheadAndHandsOnItsSpeed() throws Exception {
		twoCars(0);
		VehicleBody back = c.cars[0], front = c.cars[1];
		// The back car is 1000 behind on the same line at speed 50000. One 50 ms step reaches the
		// front car, which gains speed and moves, and each car marks the other in collided.
		back.posX = front.posX = 0;
		back.posY = 0;
		front.posY = 1000;
		back.speed = 50000;
		back.setState(0);
		back.step(50);
		assertTrue(front.speed > 0);
		assertTrue(front.posY > 1000);
		assertTrue(back.collided[1] && front.collided[0]);
	}

	@Test
	public void trackPositionAndLapWrap() throws Exception {
		twoCars(1);
		// 125 units into the qualifying track is half way through its 50-unit quarter turn.
		assertEquals(25 << 16 | 8192, c.trackPos(125 << 8));
		// Positions wrap every trackLength units, so one lap further on gives the same result.
		assertEquals(c.trackPos(125 << 8), c.trackPos((c.trackLength + 125) << 8));

		VehicleBody car = c.cars[1];
		car.speed = 50000;
		// posY is set 10 short of twice getTrackLength, the end of the lap. One step at 50000
		// crosses it, so lapCounter becomes 2 and posY starts again near 0.
		car.posY = (c.getTrackLength() << 1) - 10;
		c.updateCars(50);
		assertEquals(2, car.lapCounter);
		assertTrue(car.posY < 2000);

		// The other car finishing first leaves the player last, and the result follows.
		car.lapCounter = c.totalLaps;
		// With lapCounter at totalLaps, the next crossing ends this car's race in place 1, puts
		// the other car in place 2 and starts finishDelay at 3000.
		car.speed = 50000;
		car.posY = (c.getTrackLength() << 1) - 10;
		c.updateCars(50);
		assertEquals(1, car.place);
		assertTrue(car.finished);
		assertEquals(2, c.cars[0].place);
		assertEquals(3000, c.finishDelay);
	}

	@Test
	public void roadDrawsACarInTheNearestRowAndAReloadedSpriteSetKeepsItsDepth() throws Exception {
		twoCars(0);
		// A car 5000 units ahead adds no sprite to the road; at 100 units the sprite count rises.
		c.cars[1].posY = 5000 << 1;
		c.updateCars(0);
		c.updateRoad(0);
		int roadOnly = c.spriteCount;
		// 100 units ahead of the camera lies in the nearest of the road's rows.
		c.cars[1].posY = 100 << 1;
		c.updateCars(0);
		c.updateRoad(0);
		assertTrue(c.spriteCount > roadOnly);
		// Reloading sprite set 128 leaves totalWeight at laneCount << 8, that is 256 for each
		// lane.
		c.loadSpriteSet(128);
		assertEquals(c.laneCount << 8, c.totalWeight);
	}

	@Test
	public void keysMapToTheirBits() {
		// mapKey gives a bit mask for each key: up and digit 2 share bit 18, fire sets bits 20 and
		// 21, and an unmapped key gives 0.
		assertEquals(1 << 18, c.mapKey(-1));
		assertEquals(1 << 2 | 1 << 18, c.mapKey('2'));
		assertEquals(1 << 10 | 1 << 22, c.mapKey('*'));
		assertEquals(1 << 14, c.mapKey(-7));
		assertEquals(1 << 20 | 1 << 21, c.mapKey(-5));
		assertEquals(0, c.mapKey('x'));
	}

	@Test
	public void messagesWrapAtSpacesBackslashesAndLongWords() {
		// The backslash starts a new line, and the 30-letter word must be split so every line
		// stays narrower than textWidth.
		c.showMessage("The car speeds up by itself and keeps going\\next line WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", false);
		for (int i = 0; i < c.lines.size(); i++) {
			assertTrue(c.smallFont.stringWidth((String) c.lines.elementAt(i)) < c.textWidth);
		}
		assertTrue(((String) c.lines.elementAt(0)).startsWith("The car speeds"));
		int next = c.lines.indexOf("next line ");
		assertTrue(next > 0);
		assertEquals("keeps going", ((String) c.lines.elementAt(next - 1)).substring(((String) c.lines.elementAt(next - 1)).indexOf("keeps")));
		assertTrue(c.lines.size() > next + 2);
		// maxScroll is the text height, 16 pixels a line, less the visible text area.
		assertEquals(c.lines.size() * 16 - c.textAreaHeight, c.maxScroll);
	}

	@Test
	public void timesPrintAsMinutesSecondsHundredths() {
		// 83450 ms is 1 min 23.45 s; the whole hour added in the second check does not show.
		assertEquals("01:23:45", c.formatTime(83450));
		assertEquals("01:23:45", c.formatTime(3600000 + 83450));
	}

	@Test
	public void playerCacheEvictsOverItsLimitAndKeepsTheBytes() throws Exception {
		// Opens id 194, releases 196 and lowers maxPlayers to 1, so opening 196 must evict 194's
		// Player. The slot keeps its bytes, so reopening 194 returns the same slot with bytesUsed
		// unchanged.
		int start = c.openPlayer(194);
		c.releasePlayer(196);
		c.maxPlayers = 1;
		try {
			int used = c.bytesUsed;
			int other = c.openPlayer(196);
			assertNull(c.players[start]);
			assertEquals(Player.PREFETCHED, c.players[other].getState());
			assertEquals(1, c.loadedPlayers);
			assertTrue(c.bytesUsed > used);
			used = c.bytesUsed;
			assertEquals(start, c.openPlayer(194));
			assertNotNull(c.players[start]);
			assertEquals(used, c.bytesUsed);
		} finally {
			// Restores the limit of 6, since later tests use the same shared canvas.
			c.maxPlayers = 6;
		}
	}

	/** An image of four 16-pixel tiles side by side in the given colours. */
	Image tiles(int[] colours, int columns) {
		// The image has colours.length / columns rows, so columns must divide the number of
		// colours.
		Image image = Image.createImage(16 * columns, 16 * (colours.length / columns));
		Graphics g = image.getGraphics();
		for (int i = 0; i < colours.length; i++) {
			g.setColor(colours[i]);
			g.fillRect(i % columns * 16, i / columns * 16, 16, 16);
		}
		return image;
	}

	int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		// getRGB gives ARGB, and the mask drops alpha so checks compare plain colours.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void tileMapDrawsEachCellsTileWithinTheClip() {
		// Cells 2, 0, 1 draw blue, nothing and red, as value n draws tile n - 1 and 0 leaves the
		// cell empty. The clip at 40 keeps red off x 45, and paint leaves the clip as it was.
		TileMap map = new TileMap(3, 1, tiles(new int[] { 0xFF0000, 0x0000FF }, 2), 16, 16, new byte[] { 2, 0, 1 });
		Image screen = tiles(new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF }, 4);
		Graphics g = screen.getGraphics();
		g.setClip(0, 0, 40, 16);
		map.paint(g);
		assertEquals(0x0000FF, pixel(screen, 5, 5));
		assertEquals(0xFFFFFF, pixel(screen, 20, 5));
		assertEquals(0xFF0000, pixel(screen, 35, 5));
		assertEquals(0xFFFFFF, pixel(screen, 45, 5));
		assertEquals(40, g.getClipWidth());
		// A clip that starts inside the map still reaches the cells right of and below its start.
		map = new TileMap(3, 3, tiles(new int[] { 0x0000FF }, 1), 16, 16, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 });
		screen = Image.createImage(64, 64);
		g = screen.getGraphics();
		g.setClip(20, 20, 20, 20);
		map.paint(g);
		assertEquals(0x0000FF, pixel(screen, 35, 25));
		assertEquals(0x0000FF, pixel(screen, 25, 35));
	}

	@Test
	public void frameSpriteDrawsItsTileIntoOneFrame() {
		FrameSprite sprite = new FrameSprite(tiles(new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0x000000 }, 2), 16, 16);
		// Tile 2 of the 2 by 2 sheet is blue. Painted at x 8 it covers 8 to 23, and the clip is
		// back to the full 64 afterwards.
		sprite.setTileIndex(2);
		Image screen = tiles(new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF }, 4);
		Graphics g = screen.getGraphics();
		sprite.paint(g, 8, 0);
		assertEquals(0xFFFFFF, pixel(screen, 4, 4));
		assertEquals(0x0000FF, pixel(screen, 10, 4));
		assertEquals(0xFFFFFF, pixel(screen, 30, 4));
		assertEquals(64, g.getClipWidth());
	}

	@Test
	public void missingResourcesAndSettingsAreNull() throws Exception {
		// loadResource(194) asks for /_C2, which is not there, while /_C2.mid is; openPlayer still
		// finds the sound and records format 0 for it.
		assertNull(RandomUtil.loadResource(194));
		assertNotNull(RandomUtil.readResource("/_C2.mid"));
		assertEquals(0, c.formats[c.openPlayer(194)]);
		assertNull(Host.midlet.loadSetting("none"));
	}

}
