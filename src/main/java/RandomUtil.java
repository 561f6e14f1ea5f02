import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas, and serves it resources, texts, settings, the saved progress
 * and the best-times tables.
 */
public class RandomUtil extends MIDlet implements CommandListener {

	static Random generator = new Random();

	GameCanvas canvas;

	/** 0 qualifying, 1 championship, 2 free race; each is reached by passing the one before. */
	public int gameMode;

	/** Three rows of best times per track; a time is kept as 16777216 - hundredths. */
	public String[][] bestNames = new String[7][3];
	public int[][] bestTimes = new int[7][3];
	public int[] bestCounts = new int[7];

	/** One track's table, handed in by the canvas for insertScore. */
	public String[] scoreNames;
	public int[] scoreTimes;
	public int scoreCount;

	public boolean soundOn = true;
	public boolean musicOn;
	public boolean vibrationOn;
	public boolean lightOn;

	Hashtable texts;

	TextBox nameBox;
	String enteredName;

	protected void startApp() throws MIDletStateChangeException {
		if (canvas != null) return;
		loadProgress();
		try {
			canvas = new GameCanvas(this);
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.toString());
		}
		canvas.handleState(7);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/** The bytes of numbered resource id, named "/_" and its upper-case hex, or null. */
	public static byte[] loadResource(int id) {
		return readResource("/_" + Integer.toHexString(id).toUpperCase());
	}

	/** The bytes of the named resource, or null when there is none. */
	public static byte[] readResource(String name) {
		InputStream in = RandomUtil.class.getResourceAsStream(name);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The text of id from the text table, one "id=text" a line in /texts.txt. */
	public String getText(int id) {
		if (texts == null) {
			texts = new Hashtable();
			try {
				String all = new String(readResource("/texts.txt"), "UTF-8");
				int start = 0;
				while (start < all.length()) {
					int end = all.indexOf('\n', start);
					if (end == -1) end = all.length();
					String line = all.substring(start, end);
					int eq = line.indexOf('=');
					if (eq > 0) texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
					start = end + 1;
				}
			} catch (IOException e) {
				log("texts: " + e);
			}
		}
		return (String) texts.get(Integer.valueOf(id));
	}

	/** A random number from 0 to n - 1. */
	public static int random(int n) {
		return generator.nextInt(n);
	}

	public void log(String s) {
		System.out.println(s);
	}

	/** The string kept in the record store of that name, or null when there is none. */
	public String loadSetting(String name) {
		byte[] data = loadRecord(name);
		return data == null ? null : new String(data);
	}

	public void saveSetting(String name, String value, boolean create) {
		saveRecord(name, value.getBytes(), create);
	}

	byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	void saveRecord(String name, byte[] data, boolean create) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, create);
			if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			log("saveSetting " + name + ": " + e);
		}
	}

	/** Keeps the game mode and the best-times tables in the record store "progress". */
	public void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(gameMode);
			for (int t = 0; t < 7; t++) {
				out.writeByte(bestCounts[t]);
				for (int i = 0; i < bestCounts[t]; i++) {
					out.writeUTF(bestNames[t][i]);
					out.writeInt(bestTimes[t][i]);
				}
			}
			saveRecord("progress", bytes.toByteArray(), true);
		} catch (IOException e) {
			log("saveProgress: " + e);
		}
	}

	void loadProgress() {
		byte[] data = loadRecord("progress");
		if (data == null) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			gameMode = in.readByte();
			for (int t = 0; t < 7; t++) {
				bestCounts[t] = in.readByte();
				for (int i = 0; i < bestCounts[t]; i++) {
					bestNames[t][i] = in.readUTF();
					bestTimes[t][i] = in.readInt();
				}
			}
		} catch (IOException e) {
			log("loadProgress: " + e);
		}
	}

	/**
	 * Enters score into the table in scoreNames, scoreTimes and scoreCount, higher first, when it
	 * reaches the three rows, asking the player's name; returns 3, the state that shows the table.
	 */
	public int insertScore(int score) {
		int row = 0;
		while (row < scoreCount && scoreTimes[row] >= score) row++;
		if (row < 3) {
			String name = askName();
			for (int i = Math.min(scoreCount, 2); i > row; i--) {
				scoreNames[i] = scoreNames[i - 1];
				scoreTimes[i] = scoreTimes[i - 1];
			}
			scoreNames[row] = name;
			scoreTimes[row] = score;
			scoreCount = Math.min(3, scoreCount + 1);
			// The count is copied back by the caller, so the saved table takes it here already.
			for (int t = 0; t < 7; t++) if (bestNames[t] == scoreNames) bestCounts[t] = scoreCount;
			saveProgress();
		}
		return 3;
	}

	/** Shows a TextBox for the name and waits on this thread until it is confirmed. */
	synchronized String askName() {
		nameBox = new TextBox(null, "", 10, TextField.ANY);
		nameBox.addCommand(new Command(getText(35), Command.OK, 1));
		nameBox.setCommandListener(this);
		enteredName = null;
		Display.getDisplay(this).setCurrent(nameBox);
		while (enteredName == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				return "";
			}
		}
		return enteredName;
	}

	public synchronized void commandAction(Command c, Displayable d) {
		enteredName = nameBox.getString();
		notifyAll();
	}

	/** The format of sounds held under a bare number: 3, MIDI. */
	public int getSoundFormat() {
		return 3;
	}

}
