/*
 * Checks the music and pausing. State 30 is the running round and 70 the pause. SOFT_RIGHT toggles
 * between them, dropping the player to PREFETCHED and freezing timeLeft, and hideNotify pauses in
 * the same way. SOFT_LEFT leaves a round for the menu with item 0 selected and the player
 * released. SELECT on item 0 then resumes the same round with its answers, score, pick index and
 * music.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 6, 14 and 15: the music, pausing a round, leaving it and continuing it. */
public class PauseTest
{
	@Test
	public void musicPlaysAndPauseOrHideStopsTheRound() throws Exception
	{
		Phone phone = Phone.paid(true);
		phone.newGame();
		phone.waitState(25);
		Player player = (Player) phone.get("bgmPlayer");
		assertEquals(Player.STARTED, player.getState());
		phone.startRound();
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(70, phone.state());
		assertEquals(Player.PREFETCHED, player.getState());
		int time = phone.getInt("timeLeft");
		Thread.sleep(300);
		// timeLeft must not change during 300 ms of pause.
		assertEquals(time, phone.getInt("timeLeft"));
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(30, phone.state());
		assertEquals(Player.STARTED, player.getState());

		phone.canvas.hideNotify();
		assertEquals(70, phone.state());
		assertEquals(Player.PREFETCHED, player.getState());
	}

	@Test
	public void leaveAndContinueTheSameRound() throws Exception
	{
		Phone phone = Phone.paid(true);
		phone.newGame();
		phone.startRound();
		int answers[] = (int[]) phone.get("correctAnswers");
		phone.pick(answers[0]);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(60);
		int time = phone.getInt("timeLeft");
		assertEquals(0, phone.canvas.menuItem);
		assertNull(phone.get("bgmPlayer"));

		phone.key(Phone.SELECT);
		phone.waitState(30);
		// The same array instance shows that the round was resumed, not dealt again.
		assertTrue(answers == phone.get("correctAnswers"));
		assertEquals(20, phone.getInt("score"));
		assertEquals(1, phone.getInt("answerIndex"));
		// Allows the timer to drop by up to two while the round is re-entered.
		assertTrue(phone.getInt("timeLeft") >= time - 2);
		assertEquals(Player.STARTED, ((Player) phone.get("bgmPlayer")).getState());
	}
}
