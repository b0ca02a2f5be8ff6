import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The static trial page (NAMCO-TRIAL-IMPL: static) has no link: confirming does nothing and Back
 * returns to the main menu.
 */
public class StaticTrialTest
{
	@Test
	public void staticTrialPageHasNoLinkAndBackReturns() throws Exception
	{
		Phone.start("NAMCO-TRIAL-HTML: http://localhost/buy", "NAMCO-TRIAL-IMPL: static");
		Phone.toMainMenu();
		Phone.select("mainMenu", 7);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(50);
		assertEquals(null, Phone.get(Phone.get("trialMenu"), "leftLabel"));
		Phone.press(GameTest.SOFT_LEFT);
		assertEquals(50, Phone.state());
		assertFalse(Phone.ended());
		Phone.press(GameTest.SOFT_RIGHT);
		Phone.until(5);
		assertEquals(7, ((Menu) Phone.get("mainMenu")).getSelected());
	}
}
