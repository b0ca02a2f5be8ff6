/*
 * Each timer run asks the shared static FullCn to repaint, skipping runs while it is null.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Timer;
import java.util.TimerTask;

public final class RepaintTask extends TimerTask implements GameConstants
{
	static FullCn g_FullCn;
	static Timer g_Timer;
	static RepaintTask g_RepaintTask;

	public final void run()
	{
		if (g_FullCn != null)
		{
			g_FullCn.repaint();
		}
	}
}
