import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts StreetMid as the emulator does and plays it with the device's keys.
 */
class Phone
{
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
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return start();
	}

	static Phone start() throws Exception
	{
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "StreetMid" });
		Phone phone = new Phone();
		phone.midlet = (StreetMid) MIDletBridge.getCurrentMIDlet();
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
		for (int i = 0; i < 600 && canvas.screenState != state; i++)
			Thread.sleep(50);
		if (canvas.screenState != state)
			fail("state " + canvas.screenState + ", not " + state);
	}

	Object get(String name) throws Exception
	{
		Field field = StreetCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	int getInt(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}
}
