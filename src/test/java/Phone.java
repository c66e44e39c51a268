/*
 * Starts StreetMid inside a headless emulator with file-backed record stores, finds its
 * StreetCanvas, and plays it by calling keyPressed with device key codes. Tests watch progress by
 * polling screenState and read private canvas fields by reflection, so the field names they pass
 * must match StreetCanvas exactly. The helpers chain: paid or start, then newGame or readSave,
 * then startRound, pick and playRound, each waiting for the state the next step needs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts StreetMid as the emulator does and plays it with the device's keys.
 */
class Phone
{
	/**
	 * Negative key codes passed straight to keyPressed for the soft keys, the select key and the
	 * four directions.
	 */
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;
	static final int UP = -1;
	static final int DOWN = -6;
	static final int LEFT = -2;
	static final int RIGHT = -5;

	StreetMid midlet;
	StreetCanvas canvas;

	/** A phone with no record stores yet. */
	static Phone fresh() throws Exception
	{
		// Removing this folder deletes the file record stores kept under it, so saves and the
		// ranking start empty.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return start();
	}

	static Phone start() throws Exception
	{
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "StreetMid" });
		Phone phone = new Phone();
		phone.midlet = (StreetMid) MIDletBridge.getCurrentMIDlet();
		// Polls up to 100 times at 50 ms, about five seconds; if the canvas never shows, canvas
		// stays null and the first key call throws.
		for (int i = 0; i < 100 && phone.canvas == null; i++)
		{
			Thread.sleep(50);
			if (phone.midlet.display.getCurrent() instanceof StreetCanvas)
				phone.canvas = (StreetCanvas) phone.midlet.display.getCurrent();
		}
		return phone;
	}

	/** A start that goes past the pay screen to the main menu. */
	static Phone paid(boolean fresh) throws Exception
	{
		// The stub's loadStage returns this flag, so it is set only for the pay screen's SELECT
		// and then cleared so later starts see unpaid.
		StageLoader.paid = true;
		Phone phone = fresh ? fresh() : start();
		phone.key(SELECT);
		phone.waitState(60);
		StageLoader.paid = false;
		return phone;
	}

	private static void delete(File file)
	{
		File files[] = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	void key(int code)
	{
		canvas.keyPressed(code);
	}

	void keys(int code, int times)
	{
		for (int i = 0; i < times; i++)
			key(code);
	}

	int state()
	{
		return canvas.screenState;
	}

	void waitState(int state) throws Exception
	{
		// Up to 600 polls of 50 ms, about 30 seconds, before failing with the state actually
		// reached.
		for (int i = 0; i < 600 && canvas.screenState != state; i++)
			Thread.sleep(50);
		if (canvas.screenState != state)
			fail("state " + canvas.screenState + ", not " + state);
	}

	Object get(String name) throws Exception
	{
		// getDeclaredField finds only fields declared in StreetCanvas itself, not inherited ones.
		Field field = StreetCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	int getInt(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	/** Writes the autosave as the game does: level, score, combo. */
	static void save(int level, int score, int combo) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(level);
		out.writeInt(score);
		out.writeInt(combo);
		RecordStore store = RecordStore.openRecordStore("street", true);
		// Twelve bytes are the three 4-byte ints; addRecord always appends, so this is record 1
		// only in a store that has no records yet.
		store.addRecord(bytes.toByteArray(), 0, 12);
		store.closeRecordStore();
	}

	/** From the main menu with no save, New, then select on the help picture. */
	void newGame() throws Exception
	{
		key(SELECT);
		waitState(20);
		key(SELECT);
	}

	/** Waits for the MIDlet to be destroyed, the emulator's launcher taking its place. */
	void waitDestroyed() throws Exception
	{
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			fail("not destroyed");
	}

	/** From the main menu, New then 读取自动存档, to the saved level's intro. */
	void readSave() throws Exception
	{
		key(SELECT);
		key(DOWN);
		key(SELECT);
		waitState(25);
	}

	/** Waits out the intro's show and starts the round. */
	void startRound() throws Exception
	{
		waitState(25);
		// SELECT is sent only after frameCounter rises above 10.
		while (getInt("frameCounter") <= 10)
			Thread.sleep(50);
		key(SELECT);
	}

	/** Moves the target to a head and picks it; returns once the pick is counted. */
	void pick(int head) throws Exception
	{
		int index = getInt("answerIndex");
		// One key press moves the cursor one head, repeated until the cursor equals head.
		while (getInt("cursor") < head)
			key(RIGHT);
		while (getInt("cursor") > head)
			key(LEFT);
		key(SELECT);
		// Returns when answerIndex moves on, or when the last pick takes the round out of state
		// 30.
		while (getInt("answerIndex") == index && state() == 30)
			Thread.sleep(20);
	}

	/** Plays a whole round, every pick right or every pick wrong. */
	void playRound(boolean right) throws Exception
	{
		startRound();
		int answers[] = (int[]) get("correctAnswers");
		for (int i = 0; i < answers.length; i++)
			pick(right ? answers[i] : (answers[i] + 1) % answers.length);
	}
}
