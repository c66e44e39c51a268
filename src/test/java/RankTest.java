/*
 * Seeds the ranking with A at 1000 and B at 100, then wins from a level 9 save and reaches name
 * entry in state 80. A blank name keeps that screen and leaves the stored table alone. BOB is
 * ranked, and a new start shows A, BOB and B on menu page 2.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 7 and 17, after the last level is won: the name entry and the ranking. */
public class RankTest
{
	@Test
	public void nameAfterWinIsRankedAndKept() throws Exception
	{
		Phone phone = Phone.paid(true);
		HighScoreList before = new HighScoreList();
		before.addScore("A", 1000);
		before.sortScores();
		before.addScore("B", 100);
		before.sortScores();
		before.saveScores();
		// The 300 points carried in from this save plus the points the win adds make up BOB's 740
		// checked below.
		Phone.save(9, 300, 0);
		phone.readSave();
		phone.playRound(true);
		// After the result screen, the states pass through 55, 45 and 50 before 80 asks for a
		// name.
		phone.waitState(35);
		phone.key(Phone.SELECT);
		phone.waitState(55);
		phone.key(Phone.SELECT);
		phone.waitState(45);
		phone.keys(Phone.SELECT, 3);
		phone.waitState(50);
		phone.key(Phone.SELECT);
		phone.waitState(80);

		TextField field = (TextField) phone.get("nameField");
		Command ok = (Command) phone.get("okCommand");
		// A name of one space is refused: the state stays 80 and B is still second in the stored
		// table.
		field.setString(" ");
		phone.canvas.commandAction(ok, null);
		Thread.sleep(300);
		assertEquals(80, phone.state());
		assertEquals("B", new HighScoreList().names[1]);
		field.setString("BOB");
		phone.canvas.commandAction(ok, null);
		phone.waitState(60);

		// Starting again without clearing the store reads back the ranking that BOB's entry saved.
		phone = Phone.start();
		phone.key(Phone.SELECT);
		phone.waitState(60);
		phone.keys(Phone.DOWN, 2);
		phone.key(Phone.SELECT);
		HighScoreList shown = (HighScoreList) phone.get("highScores");
		assertEquals("A BOB B  ", shown.names[0] + " " + shown.names[1] + " " + shown.names[2] + " "
				+ shown.names[3] + " " + shown.names[4]);
		assertEquals(740, shown.scores[1]);
		assertEquals(100, shown.scores[2]);
		assertEquals(2, phone.getInt("menuPage"));
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, phone.getInt("menuPage"));
	}
}
