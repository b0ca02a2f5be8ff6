import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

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
		Phone.press(SOFT_RIGHT);
		Phone.until(5);
	}
}
