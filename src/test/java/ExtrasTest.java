import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs that JAD lines switch on: the FPS counter, the three cheats and the main menu's link
 * item, in one MIDlet started with those lines. The tests run in name order; the last ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest
{
	static final String URL = "http://localhost/more";

	@BeforeClass
	public static void host() throws Exception
	{
		Phone.start("Cheats-Enabled: TRUE", "FPS-Enabled: TRUE", "Options-URL: " + URL);
		Phone.toMainMenu();
	}

	@Test
	public void a1_fpsCounterIsDrawnTopLeft() throws Exception
	{
		// The title bar is dark there; the counter's white outline is the only white.
		Phone.frame();
		int[] pixels = new int[40 * TextFont.medium.height];
		Phone.screen.getRGB(pixels, 0, 40, 0, 0, 40, TextFont.medium.height);
		boolean white = false;
		for (int i = 0; i < pixels.length; i++)
		{
			white |= (pixels[i] & 0xffffff) == 0xffffff;
		}
		assertTrue(white);
	}

	static void type(String digits) throws Exception
	{
		for (int i = 0; i < digits.length(); i++)
		{
			Phone.press(digits.charAt(i));
		}
	}

	@Test
	public void b1_cheat7319OnTheMainMenuUnlocksEveryStageAndCar() throws Exception
	{
		boolean[] cars = (boolean[]) Phone.get("lockedFlags");
		boolean[] stages = (boolean[]) Phone.get("stageLocked");
		assertTrue(cars[17] && stages[3]);
		type("7319");
		for (int i = 0; i < cars.length; i++)
		{
			assertFalse(cars[i]);
		}
		for (int i = 0; i < stages.length; i++)
		{
			assertFalse(stages[i]);
		}
	}

	@Test
	public void c1_cheat9971LetsUpPageTheRaceIntroHints() throws Exception
	{
		type("9971");
		Phone.select("mainMenu", 0);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(6);
		for (int hint = 342; hint <= 343; hint++)
		{
			Vector lines = new Vector();
			Menu.wrapText(Resources.getText(hint), lines, 218, TextFont.small);
			assertEquals(lines, Phone.get("creditLines"));
			Phone.press(GameTest.UP);
		}
	}

	@Test
	public void d1_cheat1197InARaceKeepsTheBoostGaugeFull() throws Exception
	{
		Phone.pressUntil(GameTest.SELECT, 2);
		RaceScene race = ImageTable.race;
		while (race.getState() == 1)
		{
			Phone.frame();
		}
		type("1197");
		// One physics tick (31 ms) at least.
		Thread.sleep(40);
		Phone.frame();
		assertEquals(0x300000, race.boostCharge + race.boostLeft + race.pendingCharge);
		// Fire spends every full bar on a boost; while it drains them, the cheat fills the gauge up.
		Phone.press(GameTest.SELECT);
		Thread.sleep(200);
		Phone.frame();
		assertTrue(race.boostLeft > 0 && race.boostCharge + race.boostLeft + race.pendingCharge > 0x300000 - 0x8000);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(4);
		Phone.select("startMenu", 3);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(13);
		Phone.press(GameTest.UP);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(5);
	}

	@Test
	public void e1_choosingALevelStageKeepsTheLevelsOwnCar() throws Exception
	{
		// Free races with car 6 (class 154), above the cap of level 1 (150).
		Phone.select("mainMenu", 0);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		Phone.select("stageMenu", 1);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(12);
		for (int car = 0; car < 6; car++)
		{
			Phone.press(GameTest.RIGHT);
		}
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		Phone.press(GameTest.SOFT_RIGHT);
		Phone.until(5);
		// Winning level 0 opens level 1; its car is the one that won (car 0).
		Phone.select("mainMenu", 1);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(22);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(6);
		GameTest.raceToResults(24);
		Phone.select("pauseMenu", 4);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(22);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		Phone.select("stageMenu", 2);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(15);
		Phone.press(GameTest.SOFT_LEFT);
		Phone.until(11);
		assertEquals(new Integer(0), Phone.get("trackIndex"));
		assertEquals(new Integer(6), Phone.get("selectedTrackA"));
		Phone.press(GameTest.SOFT_RIGHT);
		Phone.until(22);
		Phone.press(GameTest.SOFT_RIGHT);
		Phone.until(5);
	}

	@Test
	public void z1_linkItemHandsItsUrlToThePhoneAndEnds() throws Exception
	{
		// The item (6, text 250) comes after Records (2).
		Phone.select("mainMenu", 2);
		Phone.press(GameTest.DOWN);
		Menu menu = (Menu) Phone.get("mainMenu");
		assertEquals(6, menu.getSelected());
		Object item = ((Vector) Phone.get(menu, "items")).elementAt(((Integer) Phone.get(menu, "cursor")).intValue());
		assertEquals(Resources.getText(250), Phone.get(item, "text"));
		Phone.press(GameTest.SOFT_LEFT);
		assertTrue(Phone.ended());
		assertEquals(URL, Phone.requestedUrl());
	}
}
