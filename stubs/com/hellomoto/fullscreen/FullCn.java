package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's full-screen canvas (outside code, not available here). It is
 * a plain Canvas whose key callbacks are handed on to KEYPRESSED, KEYRELEASED and KEYREPEATED,
 * which the game's canvas overrides.
 */
public abstract class FullCn extends Canvas
{
	protected void KEYPRESSED(int keyCode)
	{
	}

	protected void KEYRELEASED(int keyCode)
	{
	}

	protected void KEYREPEATED(int keyCode)
	{
	}

	protected void keyPressed(int keyCode)
	{
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		KEYRELEASED(keyCode);
	}

	protected void keyRepeated(int keyCode)
	{
		KEYREPEATED(keyCode);
	}
}
