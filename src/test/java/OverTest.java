/*
 * Loses all three lives and checks where the game goes next: from the first level to the menu in
 * state 60, or after a read save to name entry in state 80, where Back returns to the menu without
 * storing a score.
 */
import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 16: losing the last life, with and without a cleared level. */
public class OverTest
{
	private static void loseAllLives(Phone phone) throws Exception
	{
		// Each lost round ends in result state 35, where SELECT goes on; after the third loss,
		// state 40 needs one more SELECT.
		for (int i = 0; i < 3; i++)
		{
			phone.playRound(false);
			phone.waitState(35);
			phone.key(Phone.SELECT);
		}
		phone.waitState(40);
		phone.key(Phone.SELECT);
	}

	@Test
	public void gameOverAtFirstLevelGoesToMenu() throws Exception
	{
		Phone phone = Phone.paid(true);
		phone.newGame();
		loseAllLives(phone);
		phone.waitState(60);
	}

	@Test
	public void gameOverAfterAClearedLevelAsksTheNameAndBackLeavesItUnsaved() throws Exception
	{
		Phone phone = Phone.paid(true);
		Phone.save(1, 50, 0);
		phone.readSave();
		loseAllLives(phone);
		phone.waitState(80);
		phone.canvas.commandAction((Command) phone.get("backCommand"), null);
		phone.waitState(60);
		// The store was fresh and Back skipped the save, so the top score is still 0.
		assertEquals(0, new HighScoreList().scores[0]);
	}
}
