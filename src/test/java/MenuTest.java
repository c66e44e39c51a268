/*
 * Drives the main menu through Phone key presses and checks canvas fields after each step. The
 * asserts show the menu cycling over items 1 to 5 both ways. Item 4 opens page 3 with four story
 * pages, item 2 opens page 1 where UP turns sound off, and item 5 ends the MIDlet. A stored save
 * makes New offer page 4 first.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 4, 5 and 8 to 11: the main menu and what it opens. */
public class MenuTest
{
	@Test
	public void menuWrapsOpensHelpAndExits() throws Exception
	{
		Phone phone = Phone.paid(true);
		assertEquals(1, phone.canvas.menuItem);
		// Five DOWN presses come back to item 1, so the cycle has five items; three more presses
		// reach item 4.
		phone.keys(Phone.DOWN, 5);
		assertEquals(1, phone.canvas.menuItem);
		phone.keys(Phone.DOWN, 3);
		phone.key(Phone.SELECT);
		assertEquals(3, phone.getInt("menuPage"));
		phone.key(Phone.DOWN);
		assertEquals(1, phone.getInt("storyIndex"));
		// From story page 1, two UP presses pass 0 and wrap to 3; RIGHT from 3 wraps forward to 0.
		phone.keys(Phone.UP, 2);
		assertEquals(3, phone.getInt("storyIndex"));
		phone.key(Phone.RIGHT);
		assertEquals(0, phone.getInt("storyIndex"));
		phone.key(Phone.SOFT_LEFT);
		assertEquals(0, phone.getInt("menuPage"));

		// Item 4 is still selected after the help page, so four UP presses go 3, 2, 1 and wrap to
		// 5.
		phone.keys(Phone.UP, 4);
		assertEquals(5, phone.canvas.menuItem);
		phone.key(Phone.SELECT);
		phone.waitDestroyed();
	}

	@Test
	public void soundOffThenNewGameWithoutSave() throws Exception
	{
		Phone phone = Phone.paid(true);
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		assertEquals(1, phone.getInt("menuPage"));
		phone.key(Phone.UP);
		assertFalse(((Boolean) phone.get("soundOn")).booleanValue());
		phone.key(Phone.SELECT);
		assertEquals(0, phone.getInt("menuPage"));

		// UP goes back to item 1; with sound off, the music player is only prefetched and not
		// started.
		phone.key(Phone.UP);
		phone.newGame();
		phone.waitState(25);
		assertEquals(0, phone.getInt("level"));
		assertEquals(0, phone.getInt("score"));
		Player player = (Player) phone.get("bgmPlayer");
		assertEquals(Player.PREFETCHED, player.getState());
	}

	@Test
	public void newGameWithSaveOffersRestartOrRead() throws Exception
	{
		Phone phone = Phone.paid(true);
		// SOFT_RIGHT on page 4 backs out to the menu without starting anything.
		Phone.save(3, 120, 1);
		phone.key(Phone.SELECT);
		assertEquals(4, phone.getInt("menuPage"));
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, phone.getInt("menuPage"));
		phone.readSave();
		assertEquals(3, phone.getInt("level"));
		assertEquals(120, phone.getInt("score"));
		assertEquals(1, phone.getInt("comboCount"));

		// This start keeps the store, so the save is still there; the second SELECT takes page 4's
		// first choice, which begins at level 0 with score 0.
		phone = Phone.paid(false);
		phone.key(Phone.SELECT);
		phone.key(Phone.SELECT);
		phone.waitState(20);
		assertEquals(0, phone.getInt("level"));
		assertEquals(0, phone.getInt("score"));
	}
}
