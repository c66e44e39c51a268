/*
 * Both constructor arguments and loadStage's arguments are ignored; every answer comes from the
 * one static flag.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing step behind the pay screen; billing is not rebuilt here. Every
 * stage answers unpaid. Only a test's own call sets paid.
 **/
public final class StageLoader
{
	static boolean paid = false;

	public StageLoader(MIDlet midlet, String resource)
	{
	}

	public boolean loadStage(int stage, boolean send)
	{
		return paid;
	}
}
