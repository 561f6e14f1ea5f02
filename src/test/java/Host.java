import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and drives its canvas as the device does. */
public class Host {

	static RandomUtil midlet;
	static GameCanvas canvas;

	/** Starts the MIDlet anew and waits until its loading is done, still in state 7. */
	static void restart() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RandomUtil" });
		midlet = (RandomUtil) MIDletBridge.getCurrentMIDlet();
		while (Display.getDisplay(midlet).getCurrent() == null) Thread.sleep(10);
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		while (!canvas.loaded) Thread.sleep(20);
	}

	/** The running game at its main menu in the given mode, started anew if it has ended. */
	static void menu(int mode) throws Exception {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet
				|| Display.getDisplay(midlet).getCurrent() != canvas) restart();
		if (canvas.state == 7) press(-5);
		canvas.pauseGame();
		canvas.handleState(1);
		midlet.gameMode = mode;
		canvas.loadBackground();
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Ends the canvas' own loop thread so that the test drives the race frame by frame. */
	static void takeOverLoop() throws InterruptedException {
		Thread loop = canvas.loopThread;
		canvas.stopThreads();
		if (loop != null) loop.join();
	}

	/** Holds left or right as a player would, to keep the car on the road ahead. */
	static void steer() {
		VehicleBody car = canvas.cars[canvas.playerIndex];
		int track = canvas.trackPos(car.posY >> 1);
		int off = canvas.angleDiff((track & 0xFFFF) + (car.posX >> 1), car.heading);
		canvas.keyReleased(-3);
		canvas.keyReleased(-4);
		if (off > 512 && off / 2 > car.yawRate) canvas.keyPressed(-4);
		else if (off < -512 && off / 2 < car.yawRate) canvas.keyPressed(-3);
	}

	/** Drives frames of 50 ms until the race leaves state 2 or the player has finished. */
	static void driveUntilFinish(boolean stopAtPlayerFinish) {
		for (int i = 0; i < 20000 && canvas.state == 2; i++) {
			if (stopAtPlayerFinish && canvas.finishDelay > 0) return;
			steer();
			canvas.updateGame(50);
		}
	}

	static void drive(int ms) {
		for (int t = 0; t < ms && canvas.state == 2; t += 50) {
			steer();
			canvas.updateGame(50);
		}
	}

}
