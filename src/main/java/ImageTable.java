import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: set up on the loading thread, run in 31 ms physics ticks from paint, drawn, and its
 * results kept for GameCanvasScreen to read after release().
 * <p>
 * Every car follows the road 2 * scale ahead of its posX. The view looks from 2 * scale behind
 * the player's posX, so each car is drawn at its own posX and the player at depth 2 * scale.
 * </p>
 */
public final class ImageTable
{
	/**
	 * The cars' look-ahead (2 * scale) and the near plane of the view. A rival is drawn
	 * 20480 / depth pixels wide, so at 256 one beside the player (depth 512) is 40 pixels wide,
	 * like the player's own body image.
	 */
	public static final int scale = 256;

	/** Eye height over the road at the near plane; 320 puts the player, drawn at depth 2 * scale, on the road (row 255). */
	public static final int cameraHeight = 320;

	public static RaceScene race;

	/** Milliseconds since the player finished; the race ends at 3000. */
	public static int countdown;

	/** The player's place, 1 for first; kept from the finish on. */
	public static int result;

	/** Wall hits (RaceScene counts them). */
	public static int bumps;

	/** Distance driven while drifting (RaceScene adds it). */
	public static int distance;

	public static int[] lapTimes = new int[3];

	public static int totalTime;

	/** Per colour the (a, b, c) of ImageTransform.tint: pure red becomes that colour. */
	public static int[][] colors;

	/** Per car the chosen row of colors. */
	public static int[] carColors;

	/**
	 * The eye height RaceScene bends the tyre marks with (by the road's curve between the car and
	 * the screen's bottom edge).
	 */
	public static int horizonTilt = cameraHeight;

	/** Set by RaceScene on landing from a jump; shakes the view that many pixels while it runs down. */
	public static int sideImpulse;

	// The player's posX at the start; the finish line is there on every lap.
	private static final int START = 512;

	// Before the start the clock counts up from -3000 to 0.
	private static final int START_WAIT = 3000;

	// Per rival: the gap to the player it aims for (RivalCar's laneOffset), and its grid lane.
	private static final int[] GAPS = {2048, -1024};
	private static final int[] LANES = {480, -480};

	private static RivalCar[] rivals;

	// All cars, the leader first; sorted every tick.
	private static Sprite[] order;

	private static long lastTime;
	private static int pending;
	private static int clock;
	private static int lap;

	private static int groundColor;
	private static int heading;

	// Road samples, near to far: depth, lateral offset of the road, screen row, darker surface
	private static int[] sampleDepth = new int[48];
	private static int[] sampleRoad = new int[48];
	private static int[] sampleY = new int[48];
	private static boolean[] sampleDark = new boolean[48];

	public static void init()
	{
		colors = new int[][] {
				{232, 24, 24}, {24, 72, 232}, {248, 208, 0}, {0, 168, 64},
				{240, 240, 240}, {40, 40, 48}, {168, 176, 188}, {255, 120, 0},
				{128, 40, 192}, {0, 192, 216}, {255, 96, 168}, {112, 64, 24} };
		carColors = new int[Sprite.cars.length];
	}

	/**
	 * Loads the stage's track and builds the cars: the player's car in its colour, and rivals of
	 * classLevel whose target speed is their own less the 16.16 fraction speedOffset.
	 */
	public static void setup(int stage, int car, int speedOffset, int classLevel)
	{
		try
		{
			TrackSegment.load(GameCanvasScreen.trackTable[stage][0]);
		}
		catch (Exception e)
		{
		}
		groundColor = GameCanvasScreen.trackTable[stage][3];
		RaceScene.loadSingleFrames();
		race = new RaceScene(car, carColors[car]);
		// Rows 3 * (3 - class) .. + 2 of spriteDataB are that class. One rival is built and the
		// others share its frames, so they all wear one colour, set apart from the player's.
		rivals = new RivalCar[GAPS.length];
		for (int i = 0; i < rivals.length; i++)
		{
			rivals[i] = i == 0 ? new RivalCar((3 - classLevel) * 3 + stage % 3, GAPS[0], (carColors[car] + colors.length / 2) % colors.length)
					: rivals[0].cloneWithOffset(GAPS[i]);
			rivals[i].topSpeed += (int) ((long) rivals[i].topSpeed * speedOffset >> 16);
		}
		order = new Sprite[rivals.length + 1];
		GameCanvasScreen.createPauseMenu();
		restart();
	}

	/**
	 * Puts every car back on the grid, the player last, and starts the countdown.
	 */
	public static void restart()
	{
		race.reset();
		race.setState(1);
		order[0] = race;
		for (int i = 0; i < rivals.length; i++)
		{
			rivals[i].reset(START + (rivals.length - i) * 512, LANES[i]);
			order[i + 1] = rivals[i];
		}
		countdown = 0;
		result = order.length;
		bumps = 0;
		distance = 0;
		lapTimes = new int[lapTimes.length];
		totalTime = 0;
		sideImpulse = 0;
		lap = 0;
		clock = -START_WAIT;
		pending = 0;
		lastTime = 0;
	}

	/** After the pause menu: the paused time is not raced. */
	public static void resume()
	{
		lastTime = 0;
	}

	public static void finish()
	{
		SoundManager.stop(12);
	}

	/** Drops the race's cars and graphics; the results and the lap length stay. */
	public static void release()
	{
		race = null;
		rivals = null;
		order = null;
		Resources.unload(327816, 3);
	}

	public static void handleKey(int key)
	{
		race.handleEvent(key);
	}

	/** m'ss"cc with two digits of minutes, as wide as GameCanvasScreen.placeholderText. */
	public static String formatTime(int ms)
	{
		StringBuffer text = new StringBuffer();
		twoDigits(text, ms / 60000).append('\'');
		twoDigits(text, ms / 1000 % 60).append('"');
		return twoDigits(text, ms / 10 % 100).toString();
	}

	private static StringBuffer twoDigits(StringBuffer text, int value)
	{
		if (value < 10)
			text.append('0');
		return text.append(value);
	}

	/**
	 * Runs the ticks due since the last frame and draws the race.
	 */
	public static void paint(Graphics g)
	{
		if (countdown >= 3000)
		{
			GameCanvasScreen.endRace();
			return;
		}
		long now = System.currentTimeMillis();
		// The first frame after a (re)start or a pause counts no time, and a stall at most 200 ms.
		int elapsed = lastTime == 0 ? 0 : (int) Math.min(now - lastTime, 200);
		lastTime = now;
		if (race.getState() == 3)
			countdown += elapsed;
		for (pending += elapsed; pending >= 31; pending -= 31)
			tick();
		draw(g);
	}

	private static void tick()
	{
		clock += 31;
		if (race.getState() == 1 && clock >= 0)
		{
			race.setState(2);
			for (int i = rivals.length; i-- > 0;)
				rivals[i].setMode(2);
			SoundManager.play(14, true);
		}
		// The race cheat keeps the boost gauge full.
		if (GameCanvasScreen.cheatToggles[0])
			race.boostCharge = 0x300000 - race.boostLeft - race.pendingCharge;
		race.updateBounds();
		// Leader first: each rival watches the car just ahead of it.
		for (int i = 1; i < order.length; i++)
			for (int j = i; j > 0 && order[j].posX > order[j - 1].posX; j--)
			{
				Sprite car = order[j];
				order[j] = order[j - 1];
				order[j - 1] = car;
			}
		for (int i = 0; i < order.length; i++)
			if (order[i] != race)
				((RivalCar) order[i]).update(i > 0 ? order[i - 1] : null, race);
		for (int i = 0; i < order.length; i++)
			for (int j = i + 1; j < order.length; j++)
				contact(order[i], order[j]);
		heading += TrackSegment.get(race.segmentIndex).bend * (31 * race.speed >> 15) >> 16;
		if (sideImpulse != 0)
			sideImpulse -= sideImpulse > 0 ? 1 : -1;
		if (race.getState() != 2)
			return;
		result = 1;
		for (int i = rivals.length; i-- > 0;)
			if (rivals[i].posX > race.posX)
				result++;
		// A lap ends each time the player passes the start again.
		if (race.posX >= START + (lap + 1) * TrackSegment.trackLength())
		{
			lapTimes[lap] = clock - totalTime;
			totalTime = clock;
			if (++lap == lapTimes.length)
			{
				race.setState(3);
				GameCanvasScreen.recordRaceTime();
			}
		}
	}

	/**
	 * Two cars touch when their bounds overlap. If they already overlapped along the track a tick
	 * ago they met side by side and are pushed apart; otherwise the one behind ran into the other
	 * and drops back behind it at a little less than its speed.
	 */
	private static void contact(Sprite a, Sprite b)
	{
		if (a.posX < b.posX)
		{
			Sprite car = a;
			a = b;
			b = car;
		}
		if (a.posX - b.posX >= 256 || a.top >= b.bottom || b.top >= a.bottom)
			return;
		if ((a == race || b == race) && race.endFrame == 0)
			SoundManager.play(11, false);
		if (b.prevRight > a.prevLeft)
		{
			a.endFrame = a.centerY > b.centerY ? 32 : -32;
			b.endFrame = -a.endFrame;
		}
		else
		{
			b.posX = a.posX - 256;
			if (b.speed > a.speed - (a.speed >> 3))
				b.speed = a.speed - (a.speed >> 3);
		}
	}

	private static void draw(Graphics g)
	{
		int camX = race.posX - (scale << 1);
		int camY = -race.centerY;
		g.setClip(0, 0, 240, 320);
		// A dark ground (the night stage) gets a night sky.
		g.setColor((groundColor >> 8 & 0xff) < 0x40 ? 0x485888 : 0x70a0e0);
		g.fillRect(0, 0, 240, 205);
		g.setColor(groundColor);
		g.fillRect(0, 205, 240, 115);
		// The scenery turns with the road.
		Image scenery = Resources.getImage(136);
		int w = scenery.getWidth();
		for (int x = -(heading >> 4) % w - w; x < 240; x += w)
			g.drawImage(scenery, x, 205, Graphics.BOTTOM | Graphics.LEFT);
		int shake = (clock & 1) == 0 ? sideImpulse : -sideImpulse;
		g.translate(0, shake);
		int playerZ = drawRoad(g, camX, camY);
		// Far to near, the player in its place
		for (int i = 0; i < order.length; i++)
			if (order[i] == race)
				race.draw(g, camX, playerZ);
			else
				order[i].draw(g, camX, camY);
		g.translate(0, -shake);
		drawHud(g);
	}

	/**
	 * Draws the road from the same segments and projection as RivalCar.draw, seen from camX along
	 * the track and camY across it, and returns the player's lateral offset for RaceScene.draw.
	 */
	private static int drawRoad(Graphics g, int camX, int camY)
	{
		int count = TrackSegment.count();
		int index = 0;
		TrackSegment segment = TrackSegment.get(0);
		int segStart = 0;
		int segEnd = segment.length;
		int slope = 0;
		int near = scale;
		for (; near + camX > segEnd; segEnd = segStart + segment.length)
		{
			segStart += segment.length;
			segment = TrackSegment.get(index = (index + 1) % count);
		}
		int baseHeight = segment.hill * (8192 - ImageTransform.cosine(4096 * (near + camX - segStart) / segment.length) >> 3) >> 11;
		int hillSum = 0;
		int lateral = 0;
		int playerZ = 0;
		int n = 0;
		// Samples sit on every 128 of the track up to depth 1536, every 256 up to 4096, then every
		// 1024; the first is below the screen's bottom edge.
		for (int depth = 160 - (camX + 160 & 127); depth < 12800; depth += depth < 1536 || (camX + depth & 255) != 0 ? 128 : depth < 4096 || (camX + depth & 1023) != 0 ? 256 : 1024)
		{
			for (; depth + camX > segEnd; segEnd = segStart + segment.length)
			{
				int span = segEnd - near - camX;
				lateral += (segment.bend * (8192 - ImageTransform.cosine(span << 11 >> 13)) >> 13) + (span * slope >> 10);
				slope += (ImageTransform.cosine((span << 11 >> 13) - 2048) >> 3) * segment.bend << 1 >> 13;
				near = segEnd - camX;
				hillSum += segment.hill;
				segStart += segment.length;
				segment = TrackSegment.get(index = (index + 1) % count);
			}
			int span = depth - near;
			int roadX = lateral + (segment.bend * (8192 - ImageTransform.cosine(span << 11 >> 13)) >> 13) + (span * slope >> 10);
			int lift = (cameraHeight - ((segment.hill * (8192 - ImageTransform.cosine(4096 * (depth + camX - segStart) / segment.length)) >> 14) - baseHeight + hillSum)) * 80 / depth;
			// The player stands at depth 2 * scale, between two samples; RaceScene.draw projects its
			// offset at depth 2048.
			if (n > 0 && sampleDepth[n - 1] < scale << 1 && depth >= scale << 1)
				playerZ = -(sampleRoad[n - 1] + (roadX - sampleRoad[n - 1]) * ((scale << 1) - sampleDepth[n - 1]) / (depth - sampleDepth[n - 1])) * 1024 / scale;
			sampleDepth[n] = depth;
			sampleRoad[n] = roadX;
			sampleY[n] = 205 + lift;
			sampleDark[n++] = segment.dark;
		}
		int lapLength = TrackSegment.trackLength();
		int grass = groundColor - (groundColor >> 3 & 0x1f1f1f);
		// Far to near, so a nearer crest covers what lies behind it
		while (--n > 0)
		{
			int yFar = sampleY[n];
			int yNear = sampleY[n - 1];
			if (yNear <= yFar)
				continue;
			int position = camX + sampleDepth[n - 1];
			boolean band = (position & 512) == 0;
			int xFar = 120 + (sampleRoad[n] + camY) * 80 / sampleDepth[n];
			int xNear = 120 + (sampleRoad[n - 1] + camY) * 80 / sampleDepth[n - 1];
			int wFar = 1100 * 80 / sampleDepth[n];
			int wNear = 1100 * 80 / sampleDepth[n - 1];
			g.setColor(band ? groundColor : grass);
			g.fillRect(0, yFar, 240, yNear - yFar);
			g.setColor(band ? 0xffffff : 0xd01010);
			fillBand(g, xNear, wNear * 9 / 8, yNear, xFar, wFar * 9 / 8, yFar);
			if (((position - START) % lapLength + lapLength) % lapLength == 0)
				g.setColor(0xffffff);
			else if (sampleDark[n - 1])
				g.setColor(band ? 0x404048 : 0x38383f);
			else
				g.setColor(band ? 0x707078 : 0x68686f);
			fillBand(g, xNear, wNear, yNear, xFar, wFar, yFar);
			if (band)
			{
				g.setColor(0xe0e0e0);
				fillBand(g, xNear, wNear >> 6, yNear, xFar, wFar >> 6, yFar);
			}
		}
		return playerZ;
	}

	// A trapezoid from the half width w1 about x1 on row y1 to w2 about x2 on row y2
	private static void fillBand(Graphics g, int x1, int w1, int y1, int x2, int w2, int y2)
	{
		g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
		g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
	}

	private static void drawHud(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		race.drawGauge(g, 4);
		int y = 4;
		TextFont.medium.draw(formatTime(race.getState() == 3 ? totalTime : Math.max(clock, 0)), 4, y, g);
		y += TextFont.medium.height + 2;
		TextFont.medium.draw(new StringBuffer().append(Resources.getText(288)).append(' ').append(Math.min(lap + 1, lapTimes.length)).append('/').append(lapTimes.length).toString(), 4, y, g);
		y += TextFont.medium.height + 4;
		Image panel = Resources.getImage(140);
		g.drawImage(panel, 4, y, Graphics.TOP | Graphics.LEFT);
		TextFont.large.draw(new StringBuffer().append(result).append('/').append(order.length).toString(), 8, y + (panel.getHeight() - TextFont.large.height) / 2, g);
		String speed = new StringBuffer().append(race.speed >> 9).append(Resources.getText(290)).toString();
		TextFont.medium.draw(speed, 236 - TextFont.medium.stringWidth(speed), 20, g);
		if (race.getState() == 1)
		{
			// The lights, the seconds left, and the revs with the window of a boosted start
			Image lights = Resources.getImage(137);
			g.drawImage(lights, 120, 90, Graphics.BOTTOM | Graphics.HCENTER);
			String seconds = Integer.toString((-clock + 999) / 1000);
			TextFont.large.draw(seconds, 120 - TextFont.large.stringWidth(seconds) / 2, 96, g);
			g.setColor(0x303030);
			g.fillRect(70, 100 + TextFont.large.height, 100, 6);
			g.setColor(0x00c000);
			g.fillRect(70 + (512 * 100 >> 10), 100 + TextFont.large.height, (921 - 512) * 100 >> 10, 6);
			g.setColor(0xffffff);
			g.fillRect(70, 101 + TextFont.large.height, race.revs * 100 >> 10, 4);
		}
		else if (race.getState() == 2 && clock < 1000)
			g.drawImage(Resources.getImage(138), 120, 120, Graphics.VCENTER | Graphics.HCENTER);
		else if (race.getState() == 3)
			g.drawImage(Resources.getImage(139), 120, 120, Graphics.VCENTER | Graphics.HCENTER);
	}
}
