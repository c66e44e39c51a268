/*
 * Checks the first screens from a fresh store. The splash is state 5 and its frameCounter keeps
 * moving, and SOFT_RIGHT there exits. SELECT while the stub answers unpaid leaves state 5 with no
 * stages unlocked. After one paid start, unlockedStages stays 4 on later starts.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 3: the splash, leaving it and the pay screen. */
public class StartTest
{
	@Test
	public void splashBlinksAndRightSoftExits() throws Exception
	{
		Phone phone = Phone.fresh();
		assertEquals(5, phone.state());
		int frame = phone.getInt("frameCounter");
		Thread.sleep(300);
		assertTrue(phone.getInt("frameCounter") != frame);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitDestroyed();
	}

	@Test
	public void payScreenUnlocksOnlyWhenPaid() throws Exception
	{
		Phone phone = Phone.fresh();
		phone.key(Phone.SELECT);
		phone.waitState(5);
		assertEquals(0, phone.canvas.unlockedStages);

		phone = Phone.paid(false);
		assertEquals(4, phone.canvas.unlockedStages);

		// Later starts keep 4 stages without paying, and SELECT reaches the menu.
		phone = Phone.start();
		assertEquals(4, phone.canvas.unlockedStages);
		phone.key(Phone.SELECT);
		phone.waitState(60);
	}
}
