/*
 * Checks scoring in a round and what follows. From score 0, four right picks give 20, 90 and then
 * 230 with lives at 4 and result type 2. The autosave then holds level 2, score 230 and combo 0,
 * and story pages come before level 2's intro. A round with one wrong pick gives type 1 and lives
 * 2. A round left to time out gives type 0 and lives 3, and the level stays 0 in both cases.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 12 and 13: a round, its result, the autosave and the story. */
public class RoundTest
{
	@Test
	public void rightPicksScoreComboAndLifeThenSaveAndStory() throws Exception
	{
		Phone phone = Phone.paid(true);
		Phone.save(1, 0, 0);
		phone.readSave();
		phone.startRound();
		// From 0, three presses each way stop scrollOffset at 1 and -1.
		phone.keys(Phone.RIGHT, 3);
		assertEquals(1, phone.getInt("scrollOffset"));
		phone.keys(Phone.LEFT, 3);
		assertEquals(-1, phone.getInt("scrollOffset"));
		int answers[] = (int[]) phone.get("correctAnswers");
		phone.pick(answers[0]);
		assertEquals(20, phone.getInt("score"));
		phone.pick(answers[1]);
		assertEquals(90, phone.getInt("score"));
		phone.pick(answers[2]);
		phone.pick(answers[3]);
		assertEquals(230, phone.getInt("score"));
		assertEquals(4, phone.getInt("lives"));
		phone.waitState(35);
		assertEquals(2, phone.getInt("resultType"));
		phone.key(Phone.SELECT);

		phone.waitState(55);
		// The autosave is read once state 55 is reached: level, score and combo as three ints.
		RecordStore store = RecordStore.openRecordStore("street", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(2, in.readInt());
		assertEquals(230, in.readInt());
		assertEquals(0, in.readInt());
		// SELECT leads to state 45, where the next SELECT moves storyIndex to 1 and the third
		// opens level 2's intro.
		phone.key(Phone.SELECT);
		phone.waitState(45);
		phone.key(Phone.SELECT);
		assertEquals(1, phone.getInt("storyIndex"));
		phone.key(Phone.SELECT);
		phone.waitState(25);
		assertEquals(2, phone.getInt("level"));
	}

	@Test
	public void wrongPickLosesALifeAndTimeOutResetsLives() throws Exception
	{
		Phone phone = Phone.paid(true);
		phone.newGame();
		phone.startRound();
		int answers[] = (int[]) phone.get("correctAnswers");
		// With three heads, (answers[0] + 1) % 3 always differs from the answer: an answer of 2
		// gives 0.
		phone.pick((answers[0] + 1) % 3);
		assertEquals(0, phone.getInt("score"));
		assertTrue(phone.getInt("feedbackTimer") > 0);
		phone.pick(answers[1]);
		phone.pick(answers[2]);
		phone.waitState(35);
		assertEquals(1, phone.getInt("resultType"));
		phone.key(Phone.SELECT);
		phone.waitState(25);
		assertEquals(2, phone.getInt("lives"));
		assertEquals(0, phone.getInt("level"));

		// No pick is made this time, so the round runs until it times out.
		phone.startRound();
		phone.waitState(35);
		assertEquals(0, phone.getInt("resultType"));
		phone.key(Phone.SELECT);
		phone.waitState(25);
		assertEquals(3, phone.getInt("lives"));
		assertEquals(0, phone.getInt("level"));
	}
}
