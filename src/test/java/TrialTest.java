import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A trial build (NAMCO-TRIAL-HTML), with the cheats on: free races only, and the trial screen
 * that hands the URL to the phone. The tests run in name order; the last ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest
{
	static final String URL = "http://localhost/buy";

	@BeforeClass
	public static void host() throws Exception
	{
		Phone.start("NAMCO-TRIAL-HTML: " + URL, "Cheats-Enabled: TRUE");
		Phone.toMainMenu();
	}

	@Test
	public void a1_trialGreysLevelsRecordsAndRankingAddsFullVersionAndUnlocksNothing() throws Exception
	{
		Menu menu = (Menu) Phone.get("mainMenu");
		// Down from Free race (0) skips the greyed 1, 2 and 3; Up from there wraps to Full version.
		Phone.press(GameTest.DOWN);
		assertEquals(4, menu.getSelected());
		Phone.press(GameTest.UP);
		Phone.press(GameTest.UP);
		assertEquals(7, menu.getSelected());
		ExtrasTest.type("7319");
		assertTrue(((boolean[]) Phone.get("lockedFlags"))[3] && ((boolean[]) Phone.get("stageLocked"))[3]);
		Phone.press(GameTest.DOWN);
	}

	@Test
	public void b1_freeRaceEndsOnTheTrialScreenWhichHandsOnTheUrl() throws Exception
	{
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(6);
		GameTest.raceToResults(50);
		Phone.press(GameTest.SOFT_LEFT);
		assertTrue(Phone.ended());
		assertEquals(URL, Phone.requestedUrl());
	}
}
