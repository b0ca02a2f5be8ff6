import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base class for sprites. Implements bounds calculation, parameter
 * interpolation by scale, and shared rendering helpers.
 */
public abstract class Sprite implements GameConstants
{
	// -------------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------------

	/** X position in world space. */
	public int posX;

	/** Speed along the track. */
	public int speed;

	/**
	 * Drive force of this tick.
	 */
	public int drive;

	/**
	 * Vertical center used to derive top/bottom collision bounds.
	 */
	public int centerY;

	protected int startFrame;
	protected int endFrame;

	// Collision bounds after updateBounds()
	public int top;
	public int bottom;
	private int left;
	private int right;

	// Previous-frame collision bounds
	public int prevTop;
	public int prevBottom;
	public int prevLeft;
	public int prevRight;

	protected int frameCount;
	protected int tileWidth;   // scaledParams[0] / 24

	protected int speedX;
	protected int speedY;

	// Steering input (0 none, 1 right, 2 left) and a queued drift request (1 left, 2 right)
	protected int accelX;
	protected int accelY;

	protected int segmentIndex;
	protected int segmentEnd;

	protected int segmentHeight;
	protected int groundHeight;
	protected int altitude;
	protected int verticalSpeed;

	// Drifting; selects the taller bounds (192 instead of 149)
	protected boolean drifting;

	// Half of params[0]; used for scaling tables
	public int topSpeed;

	// Speed factor selected by params[6]
	public int speedFactor;

	// Gear drive, brake force, revs (0..1024 of the gear's range), gear and race state
	protected int gearDrive;
	protected int brakeForce;
	protected int revs;
	protected int gear;
	protected int state;

	protected int[] config;          // active parameter set (8 values)
	protected int[] scaledParams;    // scaled copy of defaults
	protected boolean paused = false;

	// Interpolation tables built by setParams()
	protected int[] distances;     // distance steps
	protected int[] speeds;        // scaled speeds

	// Boost: what is left of it, the hold after it, its level, the banked and the pending charge

	protected int boostLeft;
	protected int holdTicks;
	protected int boostLevel;
	protected int boostCharge;
	protected int pendingCharge;
	protected int driftAngle = 0;

	// Default parameter block, scaled by setParams()
	private static int[] defaultParams = {640, 1, 0};

	/** First table of eight-value parameter rows. */
	public static final int[][] spriteDataA = {
			{142,	262330,	0,	0,	131233,	262, 201, 7},
			{143,	262335,	0,	0,	131233,	263, 202, 2},
			{144,	262340,	1,	1,	131233,	261, 203, 3},
			{148,	262330,	0,	0,	131233,	262, 201, 4},
			{149,	262335,	0,	0,	131233,	263, 202, 5},
			{150,	262340,	1,	1,	131233,	261, 203, 6},
			{154,	262330,	0,	0,	131233,	262, 201, 8},
			{155,	262335,	0,	0,	131233,	263, 202, 9},
			{156,	262340,	1,	1,	131233,	261, 203, 7} };

	/** Second table of eight-value parameter rows. */
	public static final int[][] spriteDataB = {
			{145,	262330,	0,	0,	131233,	262, 201, 7},
			{146,	262335,	0,	0,	131233,	263, 202, 2},
			{147,	262340,	1,	1,	131233,	261, 203, 3},
			{151,	262330,	0,	0,	131233,	262, 201, 4},
			{152,	262335,	0,	0,	131233,	263, 202, 5},
			{153,	262340,	1,	1,	131233,	261, 203, 6},
			{157,	262330,	0,	0,	131233,	262, 201, 8},
			{158,	262335,	0,	0,	131233,	263, 202, 0},
			{159,	262340,	1,	1,	131233,	261, 203, 7} };

	/** Every car the player can pick: spriteDataA's rows, then spriteDataB's. */
	public static final int[][] cars = new int[spriteDataA.length + spriteDataB.length][];

	static
	{
		System.arraycopy(spriteDataA, 0, cars, 0, spriteDataA.length);
		System.arraycopy(spriteDataB, 0, cars, spriteDataA.length, spriteDataB.length);
	}

	/**
	 * Frame lookup table with two variants.
	 */
	public static int[][][][] frameTable = {
			{
					{
							{10},
							{11}
					},
					{new int[0]},
					{new int[0]},
			},
			{
					{
							{10},
							{11}
					},
					{new int[0]},
					{new int[0]},
			} };

	// -------------------------------------------------------------------------
	// Draw frames (static assets)
	// -------------------------------------------------------------------------
	private static int[][] frameOffsets; // [category][frame*2 + x/y]
	private static Image[][] frames;
	private static Image[] singleFrames;
	private static int[] singleFrameOffsets;

	/**
	 * Returns an animation "band" based on table index.
	 * 
	 * @param index table index
	 * @return band identifier (1..3)
	 */
	public static int bandForIndex(int index)
	{
		// 0 to 2 gives 3, 3 to 5 gives 2, 6 and above gives 1. Negative indices give 3.
		if (index < 3)
		{
			return 3;
		}
		if (index > 5)
		{
			return 1;
		}
		return 2;
	}

	// -------------------------------------------------------------------------
	// Collision update
	// -------------------------------------------------------------------------
	/**
	 * Recomputes collision bounds (top/bottom/left/right) and stores previous
	 * values.
	 */
	protected void updateBounds()
	{
		prevTop = top;
		// Each previous value is saved before its current value is overwritten. Half-height is 192
		// or 149, so the full height is 384 or 298.
		top = centerY - (drifting ? 192 : 149);
		prevBottom = bottom;
		bottom = centerY + (drifting ? 192 : 149);
		prevRight = right;
		right = posX + 128;
		prevLeft = left;
		left = posX - 128;
	}

	// -------------------------------------------------------------------------
	// Abstract hooks
	// -------------------------------------------------------------------------
	/**
	 * Update logic.
	 */
	public abstract void update();

	/**
	 * Draw logic.
	 *
	 * @param graphics destination graphics
	 * @param anchorX baseline anchor X
	 * @param anchorY baseline anchor Y
	 */
	public abstract void draw(Graphics graphics, int anchorX, int anchorY);

	// -------------------------------------------------------------------------
	// Resource helpers
	// -------------------------------------------------------------------------
	/**
	 * Loads a parameter block resource into an int[8].
	 * <p>
	 * Resource format: 8 * 32-bit big-endian values.
	 * </p>
	 * 
	 * @param resourceId param resource ID
	 * @return loaded int[8] or null on failure
	 */
	public static int[] loadParams(int resourceId)
	{
		try
		{
			// Exactly eight big-endian ints are read. A shorter resource throws EOFException, and
			// the method returns null.
			int[] ret = new int[8];
			Resources.loadRequested();
			Resources.requestFile(resourceId, 1);
			Resources.loadRequested();
			DataInputStream is = new DataInputStream(
					new ByteArrayInputStream(Resources.getBytes(resourceId)));
			for (int i = 0; i < 8; i++)
			{
				ret[i] = is.readInt();
			}
			is.close();
			Resources.unload(resourceId, 3);
			return ret;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Loads what every race shares once: the effect frames.
	 */
	public static void init()
	{
		loadFrames();
	}

	/**
	 * The parameter block of a car (see setParams); entry is the car's cars[car][0].
	 */
	public static int[] getStats(int entry)
	{
		return loadParams(entry);
	}

	/**
	 * The class of a car, 1 (fastest) to 3.
	 */
	public static int getClassLevel(int car)
	{
		return loadParams(cars[car][0])[7];
	}

	/**
	 * Applies a parameter set and prepares interpolation tables.
	 * 
	 * @param params config (size, param1, param2, rangeCount, ignored,
	 *        ignored, speed class, ignored)
	 */
	protected final void setParams(int[] params)
	{
		// Store active parameter set
		this.config = params;

		// Half of the base size
		topSpeed = params[0] / 2;

		// Prepare range arrays based on range count (params[3])
		distances = new int[params[3]]; // distance steps
		// params[3] must be at least 1. Zero makes distances[gear] index -1 and topSpeed /
		// params[3] divide by zero.
		speeds = new int[params[3]]; // scaled speeds

		// Speed factor selection
		switch (params[6])
		{
			case 0:
				speedFactor = 1536; // multiplier factor
				break;
			case 1:
				speedFactor = 1843;
				break;
			case 2:
				speedFactor = 1228;
				break;
			default:
				speedFactor = 1536;
				break;
		}

		// Fill last range entry
		gear = distances.length - 1;
		// With params[0] = 640, topSpeed = 320 and this entry is 7680 / 21 = 365. With params[3] =
		// 4 the step is 80, giving 365, 285, 205, 125.
		distances[gear] = topSpeed * 24
				/ 21;
		speeds[gear] = params[1];

		// Backfill earlier ranges with progressive interpolation
		while (gear-- > 0)
		{
			distances[gear] = distances[gear
					+ 1] - topSpeed / params[3];
			// Speed scales inversely with distance, so speed × distance stays roughly equal to the
			// last entry. Distances stay positive when topSpeed is about 7 or more: the steps sum
			// to less than topSpeed, while the last entry is about 1.14 × topSpeed.
			speeds[gear] = speeds[gear
					+ 1] * distances[gear + 1] / distances[gear];
		}

		// Scale default parameter block to current size
		scaledParams = new int[defaultParams.length];
		for (int i = scaledParams.length; i-- > 0;)
		{
			// >> 10 divides by 1024. With topSpeed 320: 640 × 320 >> 10 = 200, 1 × 320 >> 10 = 0.
			scaledParams[i] = defaultParams[i] * topSpeed >> 10;
		}

		// Derived width in tiles (size/24)
		tileWidth = scaledParams[0] / 24;
	}

	// -------------------------------------------------------------------------
	// Frame rendering
	// -------------------------------------------------------------------------
	/**
	 * Draws a frame image with anchor adjustments from offset table.
	 * 
	 * @param graphics destination graphics
	 * @param x target X
	 * @param y target Y
	 * @param category frame category index
	 * @param frameIndex frame index within category
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int category,
			int frameIndex)
	{
		// Larger indices wrap around. A negative index stays negative under % and throws.
		frameIndex %= frames[category].length;
		// Offsets are subtracted so that (x, y) lands on the frame's anchor point, not its
		// top-left corner.
		graphics.drawImage(frames[category][frameIndex],
				x - frameOffsets[category][frameIndex << 1],
				y - frameOffsets[category][(frameIndex << 1) + 1],
				Graphics.TOP | Graphics.LEFT);
	}

	private static void loadSingleFrames() throws IOException
	{
		// Resource 135 must already be loaded. loadFrames requests it before calling this.
		DataInputStream is = new DataInputStream(
				new ByteArrayInputStream(Resources.getBytes(135)));
		int[] imageIndices = new int[] {132, 133, 134};
		singleFrames = new Image[imageIndices.length];
		singleFrameOffsets = new int[imageIndices.length << 1];
		for (int i = 0; i < singleFrames.length; i++)
		{
			singleFrames[i] = Resources.getImage(
					imageIndices[i]);
			// One x,y offset pair per image, in imageIndices order.
			singleFrameOffsets[i << 1] = is.readInt();
			singleFrameOffsets[(i << 1) + 1] = is.readInt();
		}
		is.close();
		Resources.unload(196740, 3);
		Resources.loadRequested();
	}

	public static void drawSingleFrame(Graphics graphics, int x, int y,
			int frameIndex)
	{
		frameIndex %= singleFrames.length;
		graphics.drawImage(singleFrames[frameIndex],
				x - singleFrameOffsets[frameIndex << 1],
				y - singleFrameOffsets[(frameIndex << 1) + 1],
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loads all frame images and their offset data.
	 */
	public static void loadFrames()
	{
		try
		{
			Resources.load(327806, 2);

			Resources.requestFile(131, 1);

			Resources.load(196740, 2);

			Resources.requestFile(135, 1);

			Resources.requestFile(160, 2);

			// One load covers every request above. Resource 131 must hold 5 x,y pairs in category
			// order: 1 + 1 + 3 frames.
			Resources.loadRequested();

			// Category -> frame resource ids
			int[][] resourceMap = new int[][]	{
				{ 130 },
				{ 129 },
				{ 126, 127, 128 } };

			// Categories 4 and 3 hold mirrored copies of categories 0 and 1
			frames = new Image[5][];
			frameOffsets = new int[5][];
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(Resources.getBytes(131)));
			for (int category = 0; category < 3; category += 1)
			{
				// Category 0 maps to 4 and 1 maps to 3, each getting mirrored copies. Category 2
				// maps to itself and is not mirrored.
				int variantIndex = 4 - category;
				frames[category] = new Image[resourceMap[category].length];
				frameOffsets[category] = new int[frames[category].length << 1];
				if (variantIndex != category)
				{
					frameOffsets[variantIndex] = new int[frameOffsets[category].length];
					frames[variantIndex] = new Image[resourceMap[category].length];
				}
				for (int frameIndex = 0; frameIndex < frames[category].length; frameIndex += 1)
				{
					// Read draw offsets
					frameOffsets[category][frameIndex << 1] = is.readInt();
					frameOffsets[category][(frameIndex << 1) + 1] = is.readInt();
					frames[category][frameIndex] = Resources.getImage(resourceMap[category][frameIndex]);
					if (variantIndex != category)
					{
						frames[variantIndex][frameIndex] = mirror(frames[category][frameIndex]);
						// The x anchor flips across the width. For example, width 40 with offset
						// 10 gives 30. The y offset is unchanged.
						frameOffsets[variantIndex][frameIndex << 1] = frames[category][frameIndex].getWidth() - frameOffsets[category][frameIndex << 1];
						frameOffsets[variantIndex][(frameIndex << 1) + 1] = frameOffsets[category][(frameIndex << 1) + 1];
					}
				}
			}
			is.close();
			Resources.unload(327806, 3);
			Resources.loadRequested();
			loadSingleFrames();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Creates a horizontally mirrored copy of an image.
	 * 
	 * @param src source image
	 * @return mirrored image
	 */
	public static Image mirror(Image src)
	{
		// The shared buffer must hold at least w × h ints.
		int[] pix = GameCanvasScreen.pixelBuffer;
		int w = src.getWidth();
		int h = src.getHeight();
		src.getRGB(pix, 0, w, 0, 0, w, h);
		int row = 0;
		int y = h;
		while (y-- > 0)
		{
			int left = row;
			int right = row + w - 1;
			int half = w / 2;
			// Each row is reversed in place. The middle pixel of an odd-width row stays put.
			while (half-- > 0)
			{
				int t = pix[left];
				pix[left++] = pix[right];
				pix[right--] = t;
			}
			row += w;
		}
		return Image.createRGBImage(pix, w, h, true);
	}

	/**
	 * Loads an image from raw bytes applying a filter/transform resolved from
	 * ImageTable.
	 * 
	 * @param resourceId raw image resource id
	 * @param imageId    tile/sub-image selector (used in ImageTable)
	 * @return transformed Image instance
	 */
	public static Image loadImage(int resourceId, int imageId)
	{
		byte[] b = Resources.getBytes(resourceId);
		ImageTransform.apply(b, ImageTable.colors[imageId][0],
				ImageTable.colors[imageId][1], ImageTable.colors[imageId][2]);
		return Image.createImage(b, 0, b.length);
	}
}
