import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as a player meets it, in one running MIDlet: the tests run in name order and each
 * starts where the one before left the screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int SELECT = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	@Test
	public void a1_firstStartAsksLanguageAndSoundThenShowsMainMenu() throws Exception
	{
		Phone.start();
		Phone.until(40);
		Phone.press(DOWN);
		Phone.press(SOFT_LEFT);
		Phone.until(41);
		assertEquals("Hauptmenü", Resources.getText(246));
		Phone.press(SOFT_RIGHT);
		assertEquals(303, SoundManager.getStatus());
		Phone.pressUntil(SELECT, 5);
	}

	@Test
	public void a2_languageChosenInOptionsIsLoadedAndRemembered() throws Exception
	{
		for (int i = 0; i < 4; i++)
		{
			Phone.press(DOWN);
		}
		Phone.press(SOFT_LEFT);
		Phone.until(20);
		Phone.press(SOFT_LEFT);
		Phone.until(40);
		Phone.press(UP);
		Phone.press(SOFT_LEFT);
		Phone.until(20);
		assertEquals("Main menu", Resources.getText(246));
		// A restart reads the saved progress: the language comes back with it.
		Method load = GameCanvasScreen.class.getDeclaredMethod("loadProgress");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(new Integer(0), Phone.get("selectedSlot"));
	}

	@Test
	public void a3_soundSettingsAreSavedWithTheProgress() throws Exception
	{
		// Options item 2 toggles vibration (on since the first start) and saves.
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(SOFT_LEFT);
		assertEquals(303, SoundManager.getVibrationStatus());
		SoundManager.toggleVibration();
		Method load = GameCanvasScreen.class.getDeclaredMethod("loadProgress");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(303, SoundManager.getVibrationStatus());
		Phone.press(SOFT_RIGHT);
		Phone.until(5);
	}

	@Test
	public void b1_rankingShowsTheErrorWithoutServerAndRegistersWithIt() throws Exception
	{
		// The main menu came back on Options (item 4); Online ranking (3) is the one above.
		Phone.press(UP);
		Phone.press(SOFT_LEFT);
		Phone.until(30);
		Phone.press(SOFT_LEFT);
		Phone.until(32);
		Phone.press(SOFT_LEFT);
		Phone.until(5);
		ScoreServer.main(new String[] {Integer.toString(Phone.scorePort)});
		Phone.press(SOFT_LEFT);
		Phone.until(30);
		Phone.press(SOFT_LEFT);
		Phone.until(10);
		HiScore account = new HiScore(Phone.canvas);
		assertTrue(account.getPassword().length() > 0);
		Phone.press(SOFT_RIGHT);
		Phone.until(5);
	}

	/**
	 * From the race intro: starts the race, lets it run, then puts the player just short of the
	 * line before each lap's end instead of driving the whole lap; ends on the screen that follows
	 * the results (the after-race menu, or the trial screen in a trial).
	 */
	static void raceToResults(int after) throws Exception
	{
		Phone.pressUntil(SELECT, 2);
		RaceScene race = ImageTable.race;
		Phone.frame();
		assertEquals(1, race.getState());
		while (race.getState() == 1)
		{
			Phone.frame();
		}
		int from = race.posX;
		for (int i = 0; i < 60; i++)
		{
			Phone.frame();
		}
		assertTrue(race.speed > 0 && race.posX > from);
		race.posX = 0;
		Phone.frame();
		Phone.frame();
		assertEquals(3, ImageTable.result);
		ImageTable.bumps = 0;
		for (int lap = 1; lap <= 3; lap++)
		{
			race.posX = from + lap * TrackSegment.trackLength() - 16;
			for (int n = 0; ImageTable.lapTimes[lap - 1] == 0; n++)
			{
				assertTrue(n < 2000);
				Phone.frame();
			}
		}
		assertEquals(3, race.getState());
		assertEquals(1, ImageTable.result);
		assertEquals(ImageTable.totalTime, ImageTable.lapTimes[0] + ImageTable.lapTimes[1] + ImageTable.lapTimes[2]);
		// Left soft key ends the wait after the finish; unlocks and rewards come before the results.
		Phone.press(SOFT_LEFT);
		for (int n = 0; Phone.state() != 14; n++)
		{
			assertTrue(n < 5000);
			if (Phone.state() == 23 || Phone.state() == 19)
			{
				Phone.press(SOFT_LEFT);
			}
			Phone.frame();
		}
		Phone.pressUntil(SOFT_LEFT, after);
	}

	@Test
	public void c1_freeRaceCountsLapsAndPlaceAndKeepsTheBestTime() throws Exception
	{
		// The main menu came back on Online ranking (3); Free race is item 0.
		for (int i = 0; i < 3; i++)
		{
			Phone.press(UP);
		}
		Phone.press(SOFT_LEFT);
		Phone.until(11);
		Phone.press(SOFT_LEFT);
		Phone.until(6);
		raceToResults(24);
		int[][] best = (int[][]) Phone.get("clearedStages");
		assertEquals(ImageTable.totalTime, best[0][0]);
		// The first race finished without a wall hit earns the first achievement.
		int[] counters = (int[]) Phone.get("counters");
		assertEquals(ImageTable.bumps == 0 ? 1 : 0, counters[0]);
		assertEquals(1, counters[4]);
		assertEquals("01'02\"03", ImageTable.formatTime(62030));
	}

	@Test
	public void c2_timeSubmittedAfterTheRaceIsInTheStageRanking() throws Exception
	{
		// Item 0 of the after-race menu submits the new best time under a name typed by multi-tap.
		Phone.press(SOFT_LEFT);
		Phone.until(35);
		for (int key = '2'; key <= '5'; key++)
		{
			Phone.press(key);
		}
		Phone.press(SOFT_LEFT);
		Phone.until(38);
		Phone.press(SOFT_LEFT);
		Phone.until(24);
		// Main menu (3, below Restart), then Online ranking and its first item: the stage's times.
		Phone.press(DOWN);
		Phone.press(SOFT_LEFT);
		Phone.until(5);
		for (int i = 0; i < 3; i++)
		{
			Phone.press(DOWN);
		}
		Phone.press(SOFT_LEFT);
		Phone.until(30);
		Phone.press(SOFT_LEFT);
		Phone.until(10);
		Phone.press(SOFT_LEFT);
		Phone.until(33);
		TrackEntry[] list = (TrackEntry[]) Phone.get("trackSubset");
		assertEquals("ADGJ", list[0].name.trim());
		assertEquals(((int[][]) Phone.get("clearedStages"))[0][0], list[0].time);
		assertEquals(1, list[0].rank);
		Phone.press(SOFT_RIGHT);
		Phone.until(10);
		Phone.press(SOFT_RIGHT);
		Phone.until(5);
	}

	@Test
	public void c3_sortFiltersByCarAndAnEmptyFriendsViewShowsTheNotice() throws Exception
	{
		Phone.press(SOFT_LEFT);
		Phone.until(30);
		Phone.press(SOFT_LEFT);
		Phone.until(10);
		// Item 1 opens the sort menu: filter (all, then the car names), stage, ranking view.
		Phone.press(DOWN);
		Phone.press(SOFT_LEFT);
		Phone.until(34);
		Phone.press(RIGHT);
		Phone.press(SOFT_LEFT);
		Phone.until(33);
		assertEquals(1, ((TrackEntry[]) Phone.get("trackSubset")).length);
		Phone.press(SOFT_RIGHT);
		Phone.until(34);
		Phone.press(RIGHT);
		Phone.press(SOFT_LEFT);
		Phone.until(33);
		assertEquals(0, ((TrackEntry[]) Phone.get("trackSubset")).length);
		Phone.press(SOFT_RIGHT);
		Phone.until(34);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		Phone.press(SOFT_LEFT);
		Phone.until(39);
		Phone.press(SOFT_LEFT);
		Phone.until(10);
		Phone.press(SOFT_RIGHT);
		Phone.until(5);
	}

	@Test
	public void d1_wonLevelRaceUnlocksStageCarsAndTheNextLevel() throws Exception
	{
		// The main menu came back on Online ranking (3); Levels is item 1.
		Phone.press(UP);
		Phone.press(UP);
		Phone.press(SOFT_LEFT);
		Phone.until(22);
		Phone.press(SOFT_LEFT);
		Phone.until(11);
		Phone.press(SOFT_LEFT);
		Phone.until(6);
		raceToResults(24);
		assertEquals(new Integer(1), Phone.get("unlockedCount"));
		assertEquals(1, ((int[]) Phone.get("progressCounts"))[0]);
		assertFalse(((boolean[]) Phone.get("stageLocked"))[3]);
		boolean[] locked = (boolean[]) Phone.get("lockedFlags");
		assertFalse(locked[3] || locked[4] || locked[5]);
		assertTrue(locked[6]);
	}

	@Test
	public void e1_pauseContinuesTheSameRaceOrQuitsToTheMainMenu() throws Exception
	{
		// Restart (item 1 of the after-race menu) starts the stage again.
		Phone.select("pauseMenu", 1);
		Phone.press(SOFT_LEFT);
		Phone.until(6);
		Phone.pressUntil(SELECT, 2);
		RaceScene race = ImageTable.race;
		while (race.getState() == 1)
		{
			Phone.frame();
		}
		// Hiding the canvas (a call, another application) brings the pause menu when it is shown again.
		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		Phone.frame();
		assertEquals(4, Phone.state());
		int at = race.posX;
		Phone.press(SOFT_LEFT);
		assertEquals(2, Phone.state());
		assertTrue(ImageTable.race == race && race.getState() == 2 && race.posX >= at);
		Phone.press(SOFT_LEFT);
		assertEquals(4, Phone.state());
		// Main menu (item 3) asks first: No goes back to the pause menu, Yes to the main menu.
		Phone.select("startMenu", 3);
		Phone.press(SOFT_LEFT);
		Phone.until(13);
		Phone.press(SOFT_LEFT);
		Phone.until(4);
		Phone.press(SOFT_LEFT);
		Phone.until(13);
		Phone.press(UP);
		Phone.press(SOFT_LEFT);
		Phone.until(5);
		assertEquals(null, ImageTable.race);
	}

	@Test
	public void f1_eachHelpItemOpensItsOwnPage() throws Exception
	{
		Phone.select("mainMenu", 5);
		Phone.press(SOFT_LEFT);
		Phone.until(7);
		int[] titles = {327, 328, 329, 330, 331, 251, 332};
		for (int item = 0; item < titles.length; item++)
		{
			Phone.select("optionsMenu", item);
			Phone.press(SOFT_LEFT);
			Phone.until(8);
			Menu page = (Menu) Phone.get("infoMenu");
			assertEquals(Resources.getText(titles[item]), Phone.get(page, "title"));
			String line = (String) ((Vector) Phone.get(page, "lines")).firstElement();
			// About opens with the version from the JAD.
			String text = item == 6 ? "V" + App.midlet.getAppProperty("MIDlet-Version") : Resources.getText(335 + item);
			assertTrue(line.length() > 0 && text.startsWith(line));
			Phone.press(SOFT_RIGHT);
			Phone.until(7);
		}
		Phone.press(SOFT_RIGHT);
		Phone.until(5);
	}

	@Test
	public void z1_exitAsksThenEndsTheMIDlet() throws Exception
	{
		// Without Options-URL there is no link item (6) between Records (2) and Online ranking (3).
		Phone.select("mainMenu", 2);
		Phone.press(DOWN);
		assertEquals(3, ((Menu) Phone.get("mainMenu")).getSelected());
		Phone.press(SOFT_RIGHT);
		Phone.until(9);
		Phone.press(SOFT_LEFT);
		Phone.until(5);
		assertFalse(Phone.ended());
		Phone.press(SOFT_RIGHT);
		Phone.until(9);
		Phone.press(UP);
		Phone.press(SOFT_LEFT);
		assertTrue(Phone.ended());
	}
}
