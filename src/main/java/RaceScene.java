/*
 * Simulates and draws the player's car in a perspective race view: per-tick physics, input
 * handling, the car sprite with its overlays and tyre marks, boost streaks and the boost gauge.
 * loadSingleFrames fills the static gauge images, grey palettes and streak particles, and must run
 * before draw or drawGauge. The constructor loads one car's images and reads a data stream of
 * anchor points for three views, deriving the other two views by reflecting x coordinates.
 * handleEvent only records input in accelX, accelY, speedY and keyHeld, which the next
 * updateBounds consumes; updateBounds runs track following, vertical motion, drive, drag,
 * steering, drifting, gears and wall hits in states 2 and 3, revving only in state 1, and boost
 * timers in every state. Boost lives in three shared counters where 0x100000 is one bar:
 * boostCharge is banked, boostLeft is being spent and pendingCharge waits for the hold window to
 * close.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's car: its driving physics, the car with its tyre marks, the boost streaks and the
 * boost gauge.
 */
public final class RaceScene extends Sprite
{

	/**
	 * Loads the static gauge art once, builds four recoloured copies of barBase, seeds the 32
	 * streak particles and fills two 18-entry grey palettes used for tyre marks. The shared
	 * GameCanvasScreen.pixelBuffer must hold at least width*height ints of barBase.
	 */
	public static void loadSingleFrames()
	{
		hudBackground = Resources.getImage(65);
		flashBoostOne = Resources.getImage(66);
		flashIdle = Resources.getImage(67);
		flashBoostTwo = Resources.getImage(68);
		flashBoostThree = Resources.getImage(69);
		barBase = Resources.getImage(64);
		int width = barBase.getWidth();
		int height = barBase.getHeight();
		int[] pixels = GameCanvasScreen.pixelBuffer;
		// The buffer is overwritten by each recolour pass below; each pass keeps only the alpha
		// byte and sets a new RGB, so the order of the passes does not matter.
		ImageTransform.getRgb(barBase, pixels, width, height);
		for (int i = width * height; i-- > 0;)
			pixels[i] = pixels[i] & 0xff000000 | 0xff6a00;

		barBoostOne = Image.createRGBImage(pixels, width, height, true);
		for (int j = width * height; j-- > 0;)
			pixels[j] = pixels[j] & 0xff000000 | 0xff0000;

		barPending = Image.createRGBImage(pixels, width, height, true);
		for (int k = width * height; k-- > 0;)
			pixels[k] = pixels[k] & 0xff000000 | 0xff00;

		barBoostTwo = Image.createRGBImage(pixels, width, height, true);
		for (int l = width * height; l-- > 0;)
			pixels[l] = pixels[l] & 0xff000000 | 0x80ff;

		barBoostThree = Image.createRGBImage(pixels, width, height, true);
		gaugeFrame = Resources.getImage(63);
		// Each particle is {x, y, depth}. x and y get a random sign from the parity of one draw
		// and a magnitude from a second draw mod 61440, pushed 3840 away from zero; depth starts
		// in 1..1024 for a non-negative draw. draw projects them as x/depth and y/depth around the
		// screen point (120, 205).
		particles = new int[32][3];
		for (int i = 0; i < 32; i++)
		{
			particles[i][0] = ImageTransform.nextRandom() % 2 == 0 ? -ImageTransform.nextRandom() % 61440 - 3840 : ImageTransform.nextRandom() % 61440 + 3840;
			particles[i][1] = ImageTransform.nextRandom() % 2 == 0 ? -ImageTransform.nextRandom() % 61440 - 3840 : ImageTransform.nextRandom() % 61440 + 3840;
			particles[i][2] = 1 + ImageTransform.nextRandom() % 1024;
		}

		// The pixels are now held by the Image objects, so the resource entries can be released.
		Resources.free(63, 3);
		Resources.free(64, 3);
		Resources.free(65, 3);
		Resources.free(66, 3);
		Resources.free(67, 3);
		Resources.free(68, 3);
		Resources.free(69, 3);
		// Each row is symmetric around index 9 and darkens towards it: step 8 writes indices 1 and
		// 17 with the start shade, each step inward subtracts 0x060606, so row 0 ends with
		// 0x3c4648 at index 9. Index 0 is never written and stays 0; the tyre-mark loop in draw
		// only reads indices 1..17.
		palette = new int[2][18];
		int shade = 0x6c7678;
		int[] row = palette[0];
		int step = 9;
		while (--step > 0)
		{
			row[step + 9] = shade;
			row[9 - step] = shade;
			shade -= 0x60606;
		}
		row[9] = shade;
		int darkShade = 0x363b3c;
		int[] darkRow = palette[1];
		int darkStep = 9;
		while (--darkStep > 0)
		{
			darkRow[darkStep + 9] = darkShade;
			darkRow[9 - darkStep] = darkShade;
			darkShade -= 0x60606;
		}
		darkRow[9] = darkShade;
	}

	/**
	 * Loads the art and anchor data for one car. carIndex picks the physics params through cars,
	 * while car (carIndex mod 9) picks the art rows; colour is passed to loadImage for the body
	 * frames. Failures are swallowed per block, leaving the affected arrays partly filled or null.
	 */
	public RaceScene(int carIndex, int colour)
	{
		int car = carIndex % 9; // cars 9..17 (spriteDataB) share the art columns of rows 0..8
		setParams(loadParams(cars[carIndex][0]));
		
		try
		{
			Resources.flush();
			Resources.load(spriteDataA[car][4], 1);
			Resources.load(1376420, 1);
			Resources.flush();
			
			int entry = spriteDataA[car][4];
			try
			{
				// The number of extra images comes from the resource's own length, and each is
				// freed right after being taken so only the Image copies remain.
				extraImages = new Image[Resources.getLength(entry)];
				for(int i = 0; i < extraImages.length; i++)
				{
					extraImages[i] = Resources.getImage(entry + i);
					Resources.free(entry + i, 3);
				}
			}catch(Exception e)
			{
			}
			
			// The animated overlay frames; the other side's frames are mirrored copies.
			int variant = spriteDataA[car][2];
			entry = 1376420;
			try
			{
				// Five views indexed 0..4 with view 2 in the middle; only views 0..2 are loaded
				// and mirrorView = 4 - view maps 0 to 4 and 1 to 3, while view 2 maps to itself
				// and is not mirrored.
				frameSprites = new Image[5][][];
				int table[][][] = frameTable[variant];
				for(int view = 0; view < 3; view++)
				{
					int mirrorView = 4 - view;
					boolean mirrored = mirrorView != view;
					
					int frame = table[view].length;
					frameSprites[view] = new Image[frame][];
					if(mirrored) frameSprites[mirrorView] = new Image[frame][];
					
					while (frame-- > 0)
					{
						int part = table[view][frame].length;
						frameSprites[view][frame] = new Image[part];
						if(mirrored) frameSprites[mirrorView][frame] = new Image[part];
						
						while (part-- > 0)
						{
							// frameTable holds offsets relative to entry, so the image id is entry
							// plus the table value.
							frameSprites[view][frame][part] = Resources.getImage(entry + table[view][frame][part]);
							if(mirrored)
								frameSprites[mirrorView][frame][part] = mirror(frameSprites[view][frame][part]);
						}
					}
				}
				
				Resources.unload(entry, 3);
				Resources.flush();
			}catch(Exception e)
			{
			}
			
			Resources.flush();
		}catch(Exception e)
		{
		}
		try
		{
			Resources.load(spriteDataA[car][1], 1);
			Resources.flush();
			int n = spriteDataA[car][1];
			try
			{
			// frameImages[0] comes from n+2, [1] from n+1 and [2] from n; [4] and [3] are mirror
			// results of [0] and [1].
			frameImages = new Image[5];
			for (int k = 0; k < 2; k++)
			{
				frameImages[k] = loadImage(n + 2 - k, colour);
				Resources.free(n + 2 - k, 3);
				frameImages[4 - k] = mirror(frameImages[k]);
			}

		frameImages[2] = loadImage(n, colour);
		Resources.free(n, 3);
		// The anchor stream sits in entry n+3 and is read strictly in order: wheel points, layer A
		// points, layer D points, count-prefixed layer B triples, the per-sprite offsets in
		// readFrameData, count-prefixed layer C pairs and finally one shift per view. Changing any
		// read shifts every later value.
		byte[] data = Resources.getData(n + 2 + 1);
		try
		{
			DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
			frameOffsetsX = new int[5][8];
			int l = 0;
			do
			{
				if (l >= 3)
					break;
				for (int i1 = 0; i1 < 4; i1++)
				{
					// Wheel x is stored relative to the image centre, so a point 10 px left of
					// centre on a 40 px wide image is kept as -10.
					frameOffsetsX[l][i1 << 1] = datainputstream.readInt() - frameImages[l].getWidth() / 2;
					frameOffsetsX[l][(i1 << 1) + 1] = datainputstream.readInt();
				}

				l++;
			} while (true);
			// Fills views 3 and 4 from 1 and 0. y is copied; x becomes width - x - width, which is
			// simply -x since x is centre-relative, so -10 becomes 10.
			l = 2;
			do
			{
				if (--l < 0)
					break;
				// The inner j1-- plus the loop's j1-- step two at a time from the end, copying y
				// at odd indices and reflecting x at even ones.
				for (int j1 = 7; j1 > 0; j1--)
				{
					frameOffsetsX[4 - l][j1] = frameOffsetsX[l][j1];
					j1--;
					frameOffsetsX[4 - l][j1] = frameImages[l].getWidth() - frameOffsetsX[l][j1] - frameImages[l].getWidth();
				}

			} while (true);
			frameLayerA = new int[5][4];
			l = 0;
			do
			{
				if (l >= 3)
					break;
				for (int k1 = 0; k1 < 2; k1++)
				{
					frameLayerA[l][k1 << 1] = datainputstream.readInt();
					frameLayerA[l][(k1 << 1) + 1] = datainputstream.readInt();
				}

				l++;
			} while (true);
			l = 2;
			do
			{
				if (--l < 0)
					break;
				frameLayerA[4 - l] = new int[frameLayerA[l].length];
				int l1 = frameLayerA[l].length;
				while (l1-- > 0)
				{
					frameLayerA[4 - l][l1] = frameLayerA[l][l1];
					l1--;
					// Layer A x is measured from the left edge, so it is reflected as width - x:
					// with width 40, x 12 becomes 28.
					frameLayerA[4 - l][l1] = frameImages[l].getWidth() - frameLayerA[l][l1];
				}
			} while (true);
			frameLayerD = new int[5][4];
			l = 0;
			do
			{
				if (l >= 3)
					break;
				for (int i2 = 0; i2 < 2; i2++)
				{
					frameLayerD[l][i2 << 1] = datainputstream.readInt();
					frameLayerD[l][(i2 << 1) + 1] = datainputstream.readInt();
				}

				l++;
			} while (true);
			l = 2;
			do
			{
				if (--l < 0)
					break;
				frameLayerD[4 - l] = new int[frameLayerD[l].length];
				int j2 = frameLayerD[l].length;
				while (j2-- > 0)
				{
					frameLayerD[4 - l][j2] = frameLayerD[l][j2];
					j2--;
					frameLayerD[4 - l][j2] = frameImages[l].getWidth() - frameLayerD[l][j2];
				}
			} while (true);
			frameLayerB = new int[5][];
			l = 0;
			do
			{
				if (l >= 3)
					break;
				// The count read first is the number of ints, not triples; each triple is {extra
				// image index, x, y}.
				frameLayerB[l] = new int[datainputstream.readInt()];
				int k2 = frameLayerB[l].length / 3;
				for (int i3 = 0; i3 < k2; i3++)
				{
					frameLayerB[l][i3 * 3] = datainputstream.readInt();
					frameLayerB[l][i3 * 3 + 1] = datainputstream.readInt();
					frameLayerB[l][i3 * 3 + 2] = datainputstream.readInt();
				}

				l++;
			} while (true);
			// Views 0 and 1 are copied into 4 and 3. Walking from the end: y is copied, x is
			// reflected as view width minus x minus the extra image's width so the image's right
			// edge lands where its left edge was, and the image index is copied.
			for (int src = 0; src < 2; src++)
			{
				int dst = frameLayerB.length - 1 - src;
				frameLayerB[dst] = new int[frameLayerB[src].length];
				int j3 = frameLayerB[src].length;
				while (j3-- > 0)
				{
					frameLayerB[dst][j3] = frameLayerB[src][j3];
					j3--;
					frameLayerB[dst][j3] = frameImages[dst].getWidth() - frameLayerB[src][j3] - extraImages[frameLayerB[src][j3 - 1]].getWidth();
					j3--;
					frameLayerB[dst][j3] = frameLayerB[src][j3];
				}

			}

			// Must run here: its ints sit between layer B and layer C in the stream, and it needs
			// frameImages and frameSprites already loaded for the reflected widths.
			readFrameData(datainputstream);
			frameLayerC = new int[5][];
			l = 0;
			do
			{
				if (l >= 3)
					break;
				int k = frameLayerB.length - 1 - l;
				// The count is again in ints; data is {x, y} pairs, reflected as width - x for the
				// partner view.
				frameLayerC[l] = new int[datainputstream.readInt()];
				if (k != l)
					frameLayerC[k] = new int[frameLayerC[l].length];
				int k3 = frameLayerC[l].length / 2;
				for (int l3 = 0; l3 < k3; l3++)
				{
					frameLayerC[l][l3 << 1] = datainputstream.readInt();
					if (k != l)
						frameLayerC[k][l3 << 1] = frameImages[l].getWidth() - frameLayerC[l][l3 << 1];
					frameLayerC[l][(l3 << 1) + 1] = datainputstream.readInt();
					if (k != l)
						frameLayerC[k][(l3 << 1) + 1] = frameLayerC[l][(l3 << 1) + 1];
				}

				l++;
			} while (true);
			frameShifts = new int[5];
			l = 0;
			do
			{
				if (l >= 3)
					break;
				int mirrored = 4 - l;
				// The stored value is the car's centre x inside the image, so the shift is half
				// width minus it: width 40 and value 18 give 2, and the mirrored view gets -2.
				// draw adds this to xPos.
				frameShifts[l] = frameImages[l].getWidth() / 2 - datainputstream.readInt();
				if (mirrored != l)
					frameShifts[mirrored] = -frameShifts[l];
				l++;
			} while (true);
			datainputstream.close();
		}
		catch (Exception ex) { }
		// The data entry is released only after the whole stream has been read.
		Resources.free(n + 2 + 1, 3);
			}
			catch (Exception ex) { }
		Resources.flush();
		}
		catch (Exception exception) { }
	}
	
	public final int getState()
	{
		return super.state;
	}

	/**
	 * Stores state and, on entering state 2, puts the car in first gear with throttle engaged.
	 */
	public final void setState(int i)
	{
		super.state = i;
		// Entering state 2 with throttle held and revs between 512 and 921 sets paused, which
		// gives extra drive until a high gear. brakeForce takes config[2] for use when speedY is 2.
		if (i == 2)
		{
			// Both branches end with gear 1 and speedY 1; they differ only in whether paused can
			// be set.
			if (super.revs > 0 && super.speedY == 1)
			{
				super.speedY = 1;
				if (super.revs < 921 && super.revs > 512)
					super.paused = true;
				super.gear = 1;
			} else
			{
				super.gear = 1;
				super.speedY = 1;
			}
			super.brakeForce = super.config[2];
		}
	}

	/**
	 * Reads the animated overlay offsets: per view a frame count, then per frame an int count
	 * halved into {x, y} pairs, one per part image. For the partner view 4 - i, x is reflected
	 * against the view width and that part's sprite width. An exception stops reading and leaves
	 * later views null.
	 */
	private void readFrameData(DataInputStream datainputstream)
	{
		try
		{
			frameOffsetsY = new int[5][][];
			int i = 0;
			do
			{
				if (i >= 3)
					break;
				int k = 4 - i;
				int j1 = datainputstream.readInt();
				frameOffsetsY[i] = new int[j1][];
				if (k != i)
					frameOffsetsY[k] = new int[j1][];
				for (int l1 = 0; l1 < j1; l1++)
				{
					int i2 = datainputstream.readInt() / 2;
					frameOffsetsY[i][l1] = new int[i2 << 1];
					if (k != i)
						frameOffsetsY[k][l1] = new int[i2 << 1];
					for (int k3 = 0; k3 < i2; k3++)
					{
						frameOffsetsY[i][l1][k3 << 1] = datainputstream.readInt();
						frameOffsetsY[i][l1][(k3 << 1) + 1] = datainputstream.readInt();
						if (k == i)
							continue;
						frameOffsetsY[k][l1][k3 << 1] = frameImages[k].getWidth() - frameOffsetsY[i][l1][k3 << 1] - frameSprites[i][l1][k3].getWidth();
						frameOffsetsY[k][l1][(k3 << 1) + 1] = frameOffsetsY[i][l1][(k3 << 1) + 1];
					}

				}

				i++;
			} while (true);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Puts the car at the start: posX 512, centerY 480, segment 0, no speed, gear 0 and half a bar
	 * of boostCharge. segmentEnd is taken from segment 0's length so the look-ahead loop in
	 * updateBounds starts from a consistent segment boundary.
	 */
	public final void reset()
	{
		frameCounter = 0;
		super.posX = 512;
		super.drive = 0;
		super.speed = 0;
		super.centerY = 480;
		super.speedY = 0;
		super.accelX = 0;
		super.segmentIndex = 0;
		super.segmentEnd = TrackSegment.get(super.segmentIndex).length;
		super.segmentHeight = 0;
		super.drifting = false;
		super.gear = 0;
		super.gearDrive = 0;
		super.brakeForce = 0;
		super.revs = 0;
		super.state = 0;
		super.groundHeight = 0;
		super.altitude = 0;
		super.verticalSpeed = 0;
		super.startFrame = 0;
		super.frameCount = 0;
		super.boostLeft = 0;
		super.holdTicks = 0;
		super.boostLevel = 0;
		super.pendingCharge = 0;
		// boostCharge starts at half a bar: 0x80000 of 0x100000.
		super.boostCharge = 0x80000;
		swayOffset = 0;
	}

	/**
	 * Ends a drift from outside the physics tick, banking charge the same way a drift timeout or
	 * wall hit does.
	 */
	public final void update()
	{
		// Ending a drift banks pendingCharge into boostCharge.
		super.drifting = false;
		super.holdTicks = 0;
		super.boostCharge += super.pendingCharge;
		super.pendingCharge = 0;
		SoundManager.play(11, false);
	}

	/**
	 * Advances the car one tick. States 2 and 3 run full driving physics, state 1 only revs the
	 * engine, and the boost timers and hold window run in every state before Sprite's own
	 * updateBounds.
	 */
	public final void updateBounds()
	{
		if (super.state == 2 || super.state == 3)
		{
			TrackSegment trackseg = TrackSegment.get(super.segmentIndex);
			int i;
			// The look-ahead point is 2*scale past posX. Each segment it passes wraps the index by
			// the modulo, adds its hill to segmentHeight and extends segmentEnd, so segmentEnd always marks
			// the end of the current segment.
			for (i = (ImageTable.scale << 1) + super.posX; i > super.segmentEnd;)
			{
				int j = trackseg.bend;
				super.segmentIndex = (super.segmentIndex + 1) % TrackSegment.count();
				super.segmentHeight += trackseg.hill << 10;
				trackseg = TrackSegment.get(super.segmentIndex);
				super.segmentEnd += trackseg.length;
				// During a drift, the lateral offset follows two thirds of the change in segment
				// bend, so the slide keeps its line across segment joins.
				if (super.drifting)
					super.startFrame += (trackseg.bend - j << 1) / 3;
			}

			// k is how far the look-ahead point lies into the current segment, since segmentEnd -
			// length is the segment's start.
			int k = i - (super.segmentEnd - trackseg.length);

			// Ground height under the look-ahead point: the heights of earlier segments plus this
			// segment's hill, shaped by cosine of (k << 12) / length so it varies smoothly across
			// the segment.
			int posZ = super.segmentHeight + (trackseg.hill * (0x2000 - ImageTransform.cosine((k << 12) / trackseg.length) >> 3) >> 1);
			// verticalSpeed moves altitude, and 6144 is taken off verticalSpeed each tick
			// as gravity. Dropping below the ground snaps the height to posZ, and landing from the
			// air sets sideImpulse from the impact speed.
			super.verticalSpeed -= 6144;
			int k1 = super.altitude;
			super.altitude += super.verticalSpeed;
			if (posZ > super.altitude)
			{
				super.altitude = posZ;
				if (k1 > super.groundHeight)
					ImageTable.sideImpulse = -(super.verticalSpeed * 80 / (ImageTable.scale << 2)) >> 10;
				// After touching ground, verticalSpeed becomes this tick's ground rise, so
				// cresting a hill can launch the car.
				super.verticalSpeed = posZ - super.groundHeight;
			}
			// l1 is the ground rise this tick; it is later subtracted from drive (>> 8) so
			// climbing slows the car.
			int l1 = posZ - super.groundHeight;
			super.groundHeight = posZ;
			// speeds is indexed by gear - 1; gear 0 gives no drive.
			super.gearDrive = super.gear != 0 ? super.speeds[super.gear - 1] : 0;
			// The shift applies to the sum, so swayOffset keeps a quarter of (old value + altitude
			// change): 0x2000 with no altitude change becomes 0x800.
			swayOffset = swayOffset + (super.altitude - k1) >> 2;
			// Above a quarter of topSpeed a random sway can start: residues 0 and 1 of nextRandom
			// mod 10 start a 16-tick push left or right. The push grows as swayCount nears 0: 0 at
			// 16, 0x780 at 1.
			if (super.speed > super.topSpeed >> 2)
				if (swayCount > 0)
				{
					swayOffset += 0x800 * (16 - swayCount) / 16;
					swayCount--;
				} else
				if (swayCount < 0)
				{
					swayOffset -= 0x800 * (16 + swayCount) / 16;
					swayCount++;
				} else
				{
					switch (ImageTransform.nextRandom() % 10)
					{
					case 0: // '\0'
						swayCount = -16;
						break;

					case 1: // '\001'
						swayCount = 16;
						break;
					}
				}

			// paused adds half again to gearDrive until the gear reaches config[3] - 1.
			if (super.paused)
			{
				super.gearDrive += super.gearDrive / 2;
				if (super.gear >= super.config[3] - 1)
					super.paused = false;
			}
			switch (super.speedY)
			{
			default:
				break;

			case 0: // '\0'
				super.drive = 0;
				break;

			case 1: // '\001'
				// Throttle ramps in: at revs 0 only 341/1024 of gearDrive is applied, and by 682
				// nearly all of it is.
				super.drive = super.revs < 0x2aa ? super.gearDrive * (super.revs + 341) / 1024 : super.gearDrive;
				break;

			case 2: // '\002'
				super.drive = super.brakeForce;
				break;
			}
			super.drive -= l1 >> 8;
			// Drag grows with the square of speed and equals the top gear's speeds entry when
			// distance reaches topSpeed. Both values are shifted down by 10 first so the squares
			// stay within int.
			int l2 = (super.speed >> 10) * (super.speed >> 10);
			int i3 = (super.topSpeed >> 10) * (super.topSpeed >> 10);
			int drag = l2 * super.speeds[super.config[3] - 1] / i3;
			// Below topSpeed, drag is trimmed so a positive drive keeps at least a quarter of
			// gearDrive as net force. Above topSpeed, a quarter of gearDrive is added as extra drag.
			if (super.speed < super.topSpeed)
			{
				if (super.drive > 0 && super.drive - drag < super.gearDrive >> 2)
					drag = super.drive - (super.gearDrive >> 2);
			} else
			if (super.speed > super.topSpeed)
				drag += super.gearDrive >> 2;
			// The steering rate falls as speed rises. It is held at 36<<10 when speed is at or
			// below a quarter of topSpeed, and at distance equal to topSpeed it is 9<<10.
			int steerRate = super.speed > super.topSpeed >> 2 ? super.topSpeed * 9 / super.speed << 10 : super.topSpeed * 9 / (super.topSpeed >> 2) << 10;
			// In the air, drive is halved.
			if (posZ < super.altitude)
				super.drive /= 2;
			// Boost adds 1280, 1536 or 1792 /1024 of drive, so drive 1024 becomes 2304, 2560 or
			// 2816 for levels 1 to 3.
			if (super.boostLeft > 0)
				if (super.boostLevel == 1)
					super.drive += super.drive * 1280 >> 10;
				else
				if (super.boostLevel == 2)
					super.drive += super.drive * 1536 >> 10;
				else
				if (super.boostLevel == 3)
					super.drive += super.drive * 1792 >> 10;
			if (super.drifting)
			{
				// While drifting, drive is scaled by 1024 / (speedFactor + |startFrame| / 16), so
				// a wider slide costs more drive.
				super.drive = (super.drive << 10) / (super.speedFactor + ((super.startFrame < 0 ? -super.startFrame : super.startFrame) >> 4));
				// Speed takes 31/32 of the net force of drive minus drag.
				super.speed += 31 * (super.drive - drag) >> 5;
				if (posZ >= super.altitude)
				{
					// frameCount eases by tileWidth per tick towards offsetLimit, only on the side
					// the drift went to, and clamps there.
					if (super.speedX == 2 && super.frameCount < offsetLimit)
					{
						super.frameCount += super.tileWidth;
						if (super.frameCount > offsetLimit)
							super.frameCount = offsetLimit;
					} else
					if (super.speedX == 1 && super.frameCount > offsetLimit)
					{
						super.frameCount -= super.tileWidth;
						if (super.frameCount < offsetLimit)
							super.frameCount = offsetLimit;
					}
					
					// Drifting: the steering input accelX moves the angle driftAngle and the offset startFrame.
					switch (super.accelX)
					{
					default:
						break;
					case 0:
						/* No steering key: the angle decays back to 0. */
						if ( super.driftAngle > 0)
							super.driftAngle -= 128;
						if ( super.driftAngle < 0)
							super.driftAngle -= -128;

						// With no steering key, startFrame moves steerRate/10 per tick towards
						// bend + targetOffset and stops exactly on it.
						if ( super.startFrame > trackseg.bend + targetOffset)
						{
							super.startFrame -= steerRate / 10;
							if ( super.startFrame < trackseg.bend + targetOffset)
								 super.startFrame = trackseg.bend + targetOffset;
						} else if ( super.startFrame < trackseg.bend + targetOffset)
						{
							super.startFrame += steerRate / 10;
							if ( super.startFrame > trackseg.bend + targetOffset)
								 super.startFrame = trackseg.bend + targetOffset;
						}
						releaseDelay = 0;
						break;

					// Steering right. If targetOffset is negative, startFrame first climbs at
					// steerRate/12 to the bend, waits 16 ticks via releaseDelay, then creeps at
					// steerRate/32 up to bend + 15360; otherwise it climbs at steerRate/12 up to
					// bend + targetOffset. driftAngle rises 128 per tick, reaching 1024 from 0 in
					// 8 ticks.
					case 1:
						int j5;
						if ( targetOffset < 0)
						{
							j5 = 15360;
							if ( super.startFrame < trackseg.bend)
							{
								super.startFrame += steerRate / 12;
								if ( super.startFrame > trackseg.bend)
								{
									 super.startFrame = trackseg.bend;
									releaseDelay = 16;
								}
							} else
							if (releaseDelay == 0)
								 super.startFrame += steerRate / 32;
							else
								releaseDelay--;
						} else
						{
							j5 = targetOffset;
							 super.startFrame += steerRate / 12;
						}
						if ( super.startFrame > trackseg.bend + j5)
							 super.startFrame = trackseg.bend + j5;
						if ((super.driftAngle += 128) > 1024)
							 super.driftAngle = 1024;
						break;

					// Mirror of case 1 for steering left, with the limits negated.
					case 2:
						if ( targetOffset > 0)
						{
							j5 = -15360;
							if ( super.startFrame > trackseg.bend)
							{
								super.startFrame -= steerRate / 12;
								if ( super.startFrame < trackseg.bend)
								{
									 super.startFrame = trackseg.bend;
									releaseDelay = 16;
								}
							} else
							if (releaseDelay == 0)
								 super.startFrame -= steerRate / 32;
							else
								releaseDelay--;
						} else
						{
							j5 = targetOffset;
							 super.startFrame -= steerRate / 12;
						}
						if ( super.startFrame < trackseg.bend + j5)
							 super.startFrame = trackseg.bend + j5;
						if ((super.driftAngle -= 128) < -1024)
							 super.driftAngle = -1024;
						break;
					}
					// The drift ends once this holds for more than 16 ticks in a row, for instance
					// when speed stays under half of topSpeed.
					if ( super.speedX == 2 && trackseg.bend < 5120 && (targetOffset > 0 || targetOffset < 0 && super.accelX != 1) || super.speedX == 1 && trackseg.bend > -5120 && (targetOffset < 0 || targetOffset > 0 && super.accelX != 2) || super.speed < super.topSpeed >> 1)
					{
						sideCounter++;
						if (sideCounter > 16)
						{
							super.drifting = false;
							super.holdTicks = 0;
							super.boostCharge += super.pendingCharge;
							super.pendingCharge = 0;
						}
					} else
					{
						sideCounter = 0;
					}
					 // Clears any drift-start request so it cannot fire again after this drift.
					 super.accelY = 0;
					// Drift charge accrues only above half of topSpeed, in proportion to the
					// excess. The total with boostLeft is capped at 0x300000, which is three bars.
					if ( super.speed > super.topSpeed / 2)
						if ( super.holdTicks > 0)
						{
							 super.pendingCharge += (super.speed - super.topSpeed / 2) * 384 >> 10;
							if ( super.pendingCharge +  super.boostCharge +  super.boostLeft > 0x300000)
								 super.pendingCharge = 0x300000 -  super.boostLeft -  super.boostCharge;
						} else
						{
							 super.boostCharge += (super.speed - super.topSpeed / 2) * 96 >> 10;
							if ( super.boostCharge +  super.boostLeft > 0x300000)
								 super.boostCharge = 0x300000 -  super.boostLeft;
						}
				}
			} else
			{
				// Not drifting: plain acceleration, then normal steering below.
				super.speed += 31 * (super.drive - drag) >> 5;
				// Steering acts only when moving faster than topSpeed/256 and touching the ground.
				if (super.speed > super.topSpeed >> 8 && posZ >= super.altitude)
				{
					// lockLimit is the smaller of 2*steerRate and scaledParams[1], the largest
					// |frameCount| steering reaches.
					int lockLimit = steerRate << 1;
					if (lockLimit > super.scaledParams[1])
						lockLimit = super.scaledParams[1];
					switch (super.accelX)
					{
					default:
						break;

					// Released: startFrame returns to 0 by steerRate/4 per tick and frameCount by
					// tileWidth. If keyHeld (events 640/641 this tick) and speedX is 0, frameCount
					// first jumps to ±scaledParams[1]. Reaching 0 clears speedX.
					case 0: // '\0'
						if ( super.startFrame > 0)
						{
							 super.startFrame -= steerRate >> 2;
							if ( super.startFrame < 0)
								 super.startFrame = 0;
						} else
						if ( super.startFrame < 0)
						{
							 super.startFrame += steerRate >> 2;
							if ( super.startFrame > 0)
								 super.startFrame = 0;
						}
						if ( super.frameCount > 0)
						{
							if (keyHeld && super.frameCount < super.scaledParams[1] && super.speedX == 0)
								 super.frameCount = super.scaledParams[1];
							 super.frameCount -= super.tileWidth;
							if ( super.frameCount <= 0)
							{
								 super.frameCount = 0;
								 super.speedX = 0;
							}
						} else
						if ( super.frameCount < 0)
						{
							if (keyHeld && super.frameCount > -super.scaledParams[1] && super.speedX == 0)
								 super.frameCount = -super.scaledParams[1];
						   super.frameCount += super.tileWidth;
							if ( super.frameCount >= 0)
							{
								 super.frameCount = 0;
								 super.speedX = 0;
							}
						}
						pressCounter = 0;
						break;

					// Right: startFrame grows by steerRate/8 up to steerRate, frameCount grows by
					// tileWidth (twice when speedX is 1) up to lockLimit. Held at the lock with
					// speedX set for more than 16 ticks, speedX clears and accelY 2 is queued,
					// which the accelY switch below handles in the same tick.
					case 1: // '\001'
						if ( super.startFrame < steerRate)
							 super.startFrame += steerRate >> 3;
						if ( super.startFrame > steerRate)
							 super.startFrame = steerRate;
						if ( super.frameCount < lockLimit)
						{
							super.frameCount += super.tileWidth;
							if ( super.speedX == 1)
								super.frameCount += super.tileWidth;
							if ( super.frameCount > lockLimit)
								 super.frameCount = lockLimit;
							pressCounter = 0;
						} else
						{
							if ( super.speedX != 0)
								if (++pressCounter > 16)
								{
									 super.speedX = 0;
									 super.accelY = 2;
								}
							if ( super.frameCount > lockLimit)
							{
							super.frameCount -= super.tileWidth;
								if ( super.frameCount < lockLimit)
									 super.frameCount = lockLimit;
							}
						}
						break;

					// Mirror of case 1 for steering left, queuing accelY 1.
					case 2: // '\002'
						if ( super.startFrame > -steerRate)
						{
							super.startFrame -= steerRate >> 3;
						} else
						if ( super.startFrame < -steerRate)
							 super.startFrame = -steerRate;
						if ( super.frameCount > -lockLimit)
						{
								super.frameCount -= super.tileWidth;
								if ( super.speedX == 2)
								super.frameCount -= super.tileWidth;
							if ( super.frameCount < -lockLimit)
								 super.frameCount = -lockLimit;
							pressCounter = 0;
						} else
						{
							if ( super.speedX != 0)
							if (++pressCounter > 16)
								{
									 super.speedX = 0;
									 super.accelY = 1;
								}
							if ( super.frameCount < -lockLimit)
							{
							  super.frameCount += super.tileWidth;
								if ( super.frameCount > -lockLimit)
									 super.frameCount = -lockLimit;
							}
						}
						break;
					}
					switch (super.accelY)
					{
					default:
						break;

					case 1: // '\001'
					// A drift starts only above half of topSpeed. targetOffset is placed on a side
					// chosen from centerY and the segment bend, and the deeper limit
					// scaledParams[0] is used when fast and far across.
					if (super.speed > super.topSpeed >> 1 && trackseg.bend < 5120)
						{
						super.driftAngle = -1024;
							if (super.centerY < 0 && trackseg.bend < -5120)
								 targetOffset = 10240;
							else
								targetOffset = -10240;
							super.drifting = true;
							 super.speedX = 1;
							if (super.speed > (super.topSpeed << 1) / 3 && trackseg.bend < -10240 && super.centerY > 0)
								 offsetLimit = -super.scaledParams[0];
							else
								offsetLimit = -super.scaledParams[1];
							 sideCounter = 0;
						}
						 // accelY is cleared whether or not a drift started, so a request that
						 // fails the speed or bend test is dropped.
						 super.accelY = 0;
						break;

					case 2: // '\002'
					if (super.speed > super.topSpeed >> 1 && trackseg.bend > -5120)
						{
							super.driftAngle = 1024;
							if (super.centerY > 0 && trackseg.bend > 5120)
								 targetOffset = -10240;
							else
								 targetOffset = 10240;
							super.drifting = true;
							 super.speedX = 2;
							if (super.speed > (super.topSpeed << 1) / 3 && trackseg.bend > 10240 && super.centerY < 0)
								 offsetLimit = super.scaledParams[0];
							else
								offsetLimit = super.scaledParams[1];
							 sideCounter = 0;
						}
						 super.accelY = 0;
						break;
					}
					// drifting was false on entry to this branch, so true here means a drift
					// started this tick: flash the overlay and play sound 12.
					if (super.drifting)
					{
						flashTimer = 3;
						SoundManager.play(12, false);
					}
				}
			}
			// Speed never goes below 0; a stopped car silences sound 12.
			if (super.speed <= 0)
			{
				super.speed = 0;
				SoundManager.stop(12);
			}
			// revs is speed as a 1/1024 fraction of the current gear's distance. Shifting up
			// above 896 and down below 597 leaves a gap so gears do not flap, and gear is
			// never lowered below 1 here.
			if (super.gear > 0)
				 super.revs = (super.speed << 10) / super.distances[super.gear - 1];
			else
				 super.revs = (super.speed << 10) / super.distances[0];
			// config[3] is the top gear number.
			if ( super.revs > 896 && super.gear < super.config[3])
			{
				 super.gear++;
				SoundManager.play(7, false);
			}
			if ( super.gear > 1 && super.revs < 597)
				 super.gear--;
			// Distance per tick is 31*speed >> 15: speed 0x10000 moves posX by 62.
			int l5 = 31 * super.speed >> 15;
			// While drifting the travelled distance also goes into ImageTable.distance.
			if ( super.drifting)
				ImageTable.distance += l5;
			 super.posX += l5;

			if (posZ >= super.altitude)
			{
				// On the ground centerY is pulled outward by the road bend and pushed by
				// startFrame, both scaled by the same factor from this tick's distance; endFrame
				// adds the rebound from a wall hit.
				super.centerY -= trackseg.bend * (0x2000 - ImageTransform.cosine(l5 << 11 >> 13)) >> 10;
				super.centerY +=  super.startFrame * (0x2000 - ImageTransform.cosine(l5 << 11 >> 13)) >> 10;
				super.centerY +=  super.endFrame;
			}

			// endFrame decays by 8 per tick: after a hit sets 32, the next ticks add 32, 24, 16
			// and 8 to centerY, 80 in all.
			if ( super.endFrame > 0)
			{
				 super.endFrame -= 8;
				if ( super.endFrame < 0)
					 super.endFrame = 0;
			} else
			if ( super.endFrame < 0)
			{
				 super.endFrame += 8;
				if ( super.endFrame > 0)
					 super.endFrame = 0;
			}
			// Hitting the right edge at 960: clamp, drop outward startFrame, rebound, lose a third
			// of speed, end any drift and paused, bank pendingCharge and count the bump.
			if ( super.centerY > 960)
			{
				if ( super.startFrame > 0)
					 super.startFrame = 0;
				 super.endFrame = -32;
				 super.centerY = 960;
				 super.speed -= super.speed / 3;
				 super.drifting = false;
				SoundManager.vibrate(200);
				SoundManager.play(11, false);
				 super.paused = false;
				 super.holdTicks = 0;
				 super.boostCharge += super.pendingCharge;
				 super.pendingCharge = 0;
				ImageTable.bumps++;
			}
			// Same for the left edge at -960, with the rebound and clamp mirrored.
			if ( super.centerY < -960)
			{
				if ( super.startFrame < 0)
					 super.startFrame = 0;
				 super.endFrame = 32;
				 super.centerY = -960;
				 super.speed -= super.speed / 3;
				 super.drifting = false;
				SoundManager.vibrate(200);
				SoundManager.play(11, false);
				 super.paused = false;
				 super.holdTicks = 0;
				 super.boostCharge += super.pendingCharge;
				 super.pendingCharge = 0;
				ImageTable.bumps++;
			}
		} else
		if (super.state == 1)
		{
			// Before the start only revs move: throttle (speedY 1) compounds gearDrive by 1/16 per
			// tick and adds it to revs, while speedY 0 and 2 reset gearDrive to config[4] and add
			// config[5].
			switch (super.speedY)
			{
			default:
				break;

			case 0: // '\0'
				super.gearDrive = super.config[4];
				super.drive = super.config[5];
				super.revs += super.drive;
				break;

			case 1: // '\001'
				super.drive = super.gearDrive;
				super.gearDrive += super.gearDrive / 16;
				super.revs += super.drive;
				break;

			case 2: // '\002'
				super.gearDrive = super.config[4];
				super.drive = super.config[5];
				super.revs += super.drive;
				break;
			}
			// Before the start, revs is kept within 0..1024.
			if (super.revs > 1024)
				super.revs = 1024;
			if (super.revs < 0)
				super.revs = 0;
		}
		// Each tick drains boostLeft by a level rate, so one bar at level 1 lasts 162 ticks, and
		// two bars at level 2 or three bars at level 3 last 194.
		if ( super.boostLeft > 0)
		{
			if ( super.boostLevel == 1)
				 super.boostLeft -= 6501;
			else
			if ( super.boostLevel == 2)
				 super.boostLeft -= 10835;
			else
			if ( super.boostLevel == 3)
				 super.boostLeft -= 16252;
			if ( super.boostLeft <= 0)
			{
				 super.boostLeft = 0;
				 // When a boost ends, a window of 32, 64 or 96 ticks opens for levels 1 to 3.
				 // Charge earned during it goes to pendingCharge and is banked into boostCharge only when the
				 // window runs out.
				 super.holdTicks =  super.boostLevel * 1000 / 31;
				 super.boostLevel = 0;
			}
		}
		if ( super.holdTicks > 0)
		{
			 super.holdTicks--;
			if ( super.holdTicks == 0)
			{
				 super.boostCharge += super.pendingCharge;
				 super.pendingCharge = 0;
			}
		}
		// frameCounter drives overlay animation in draw and gauge blinking in drawGauge.
		frameCounter++;
		// keyHeld is cleared after each tick so only a release event seen since the last tick
		// counts.
		keyHeld = false;
		super.updateBounds();
	}

	/**
	 * Turns input event codes into fields for the next updateBounds; steering, drift and brake
	 * codes act only in states 2 and 3.
	 */
	public final void handleEvent(int event)
	{
		switch (event)
		{
		case 262:
		case 518:
		default:
			break;

		// 640 and 641 release steering and mark a release this tick for the frameCount snap in
		// updateBounds.
		case 640:
			super.accelX = 0;
			keyHeld = true;
			break;

		case 641:
			 super.accelX = 0;
			keyHeld = true;
			break;

		// 642 and 643 restore throttle; in state 1 they instead set speedY 0 with a flash, and in
		// state 2 they stop sound 12.
		case 642:
		case 643:
			 super.speedY = 1;
			if ( super.state == 1)
			{
				flashTimer = 3;
				 super.speedY = 0;
			}
			if ( super.state == 2)
				SoundManager.stop(12);
			break;

		// 386 applies throttle and, in state 2, leaves neutral for first gear.
		case 386:
			if ( super.state == 2 && super.gear == 0)
				 super.gear = 1;
			super.speedY = 1;
			break;

		case 388:
			if ( super.boostLeft == 0 && super.state == 2)
			{
				// Only whole bars are spent. With boostCharge at 0x280000 (2.5 bars) this sets boostLevel to
				// 2, moves 0x200000 into boostLeft and leaves 0x80000 banked. Under one bar, boostLevel and
				// boostLeft stay 0 and no boost starts.
				super.boostLevel = super.boostCharge / 0x100000;
				 super.boostLeft = 0x100000 * super.boostLevel;
				super.boostCharge -= super.boostLeft;
			}
			break;

		// 385 steers right (accelX 1) and 384 steers left (accelX 2).
		case 385:
			if ( super.state == 2 || super.state == 3)
				super.accelX = 1;
			break;

		case 384:
			if ( super.state == 2 || super.state == 3)
				super.accelX = 2;
			break;

		// 2176 and 2177 request a drift start towards the left or right side, handled by the
		// accelY switch in updateBounds.
		case 2176:
			if ( super.state == 2 || super.state == 3)
				super.accelY = 1;
			break;

		case 2177:
			if ( super.state == 2 || super.state == 3)
				super.accelY = 2;
			break;

		// 387 brakes: speedY 2 makes updateBounds use brakeForce as drive, and sound 12 starts
		// with its flag set true.
		case 387:
			if ( super.state == 2 || super.state == 3)
			{
				flashTimer = 3;
				super.speedY = 2;
				SoundManager.play(12, true);
			}
			break;
		}
	}

	/**
	 * Restores the speedY a state expects when the scene is shown again: idle in state 1, throttle
	 * with steering released in state 2.
	 */
	public final void onShow()
	{
		if ( super.state == 1)
			super.speedY = 0;
		else
		if ( super.state == 2)
		{
			 super.speedY = 1;
			 super.accelX = 0;
		}
	}

	/**
	 * Draws the car at screen x 120 - z*80/2048 (z 1024 gives 80) on a 240x320 screen, then tyre
	 * marks beneath it, and overlays for braking, animated parts, flash and boost, plus boost
	 * streaks.
	 */
	public final void draw(Graphics g, int dist, int z)
	{
		g.setClip(0, 0, 240, 320);
		int xPos = 120 - z * 80 / 2048;

		int yPos = 160 + 145 - frameImages[2].getHeight() - ImageTable.cameraHeight * 80 / (ImageTable.scale << 1);

		// sw is the car's height above ground in pixels; it lifts the sprite and suppresses tyre
		// marks in the air.
		int sw = (super.altitude - super.groundHeight) * 80 / (ImageTable.scale << 3);
		sw >>= 10;
		
		Image carImg = null;
		int frameIdx = 0;
		// frameIdx becomes the first index whose ±scaledParams bound frameCount reaches or passes;
		// a negative frameCount reflects it to 4 - frameIdx, choosing a mirrored view.
		while (super.frameCount > -super.scaledParams[frameIdx] && super.frameCount < super.scaledParams[frameIdx])
			frameIdx++;
		if ( super.frameCount < 0)
			frameIdx = 4 - frameIdx;
		carImg = frameImages[frameIdx];
		xPos += frameShifts[frameIdx];
		// Tyre marks appear only on the ground, while moving, when steering state speedX is set or
		// the brake is held.
		if (sw == 0 && ( super.speedX != 0 ||  super.speedY == 2) &&  super.speed > 0)
		{
			// Tyre marks: from each wheel, a fan of shaded lines in perspective to the bottom edge.
			int pal = TrackSegment.get(super.segmentIndex).dark ? 1 : 0;
			int[] wheels = frameOffsetsX[frameIdx];
			g.setColor(0x303030);
			TrackSegment seg = TrackSegment.get(super.segmentIndex);
			for (int i = 0; i < 4; i++)
			{
				int wheelX = wheels[i << 1];
				int wheelY = yPos + wheels[(i << 1) + 1];
				// depth grows with the wheel's distance below row 205, the same centre row the
				// streaks project around, and sets both the fan width and the bend drift.
				int depth = (wheelY - 205) * 3 / 4;
				int spread = depth * 18 / 80 >> 1;
				int drift = (seg.bend * (8192 - ImageTransform.cosine(2048 * ImageTable.horizonTilt * 80 / depth >> 13)) >> 13) + wheelX * depth / 80 >> 2;
				int baseX = wheelX + xPos;
				int line = 9;
				// line runs 8 down to -8: 17 lines from a fan of start points across ±spread at
				// the wheel to the bottom row, coloured with palette entries 17 down to 1.
				while (--line > -9)
				{
					g.setColor(palette[pal][line + 9]);
					g.drawLine(baseX + spread * line / 9, wheelY, baseX + line + drift, 320);
				}
				g.setClip(0, 0, 240, 320);
			}
		}

		int drawX = xPos - (carImg.getWidth() >> 1);
		int drawY = yPos - sw;
		// swayOffset shifts the sprite one pixel per 0x800, clamped to ±4 pixels.
		int s = swayOffset >> 11;
		if (s > 4)
			s = 4;
		if (s < -4)
			s = -4;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(carImg, drawX, drawY + s, 20);
		if ( super.speedY == 2)
		{
			// Braking overlays are read from the end as y, x and image index, matching the triple
			// layout built in the constructor.
			int i = frameLayerB[frameIdx].length;
			while (i-- > 0)
			{
				int offY =  frameLayerB[frameIdx][i--];
				int offX =  frameLayerB[frameIdx][i--];
				int imgIdx =  frameLayerB[frameIdx][i];
				g.drawImage(extraImages[imgIdx], drawX + offX, drawY + offY + s, 20);
			}
		}
		if (frameSprites[frameIdx] != null && frameSprites[frameIdx].length > 0)
		{
			// driftAngle from -1024 to 1024 maps to 0..length-1, so with five entries driftAngle 0 gives
			// index 2. The order flips for a leftward drift or a left turn.
			int spriteIdx = ( super.driftAngle + 1024) * (frameSprites[frameIdx].length - 1) / 2048;
			if ( super.drifting &&  super.speedX == 1)
				spriteIdx = (frameSprites[frameIdx].length - 1) - spriteIdx;
			if (!super.drifting &&  super.frameCount < 0)
				spriteIdx = (frameSprites[frameIdx].length - 1) - spriteIdx;
			Image frames1[] = frameSprites[frameIdx][spriteIdx];
			int j1[] = frameOffsetsY[frameIdx][spriteIdx];
			if (frames1 != null && frames1.length > 0)
			{
				// Parts animate at one frame per 2 ticks and wrap; frameOffsetsY holds an {x, y}
				// pair per part index.
				int i1 = frameCounter / 2 % frames1.length;
				Image image1;
				if ((image1 = frames1[i1]) != null)
					g.drawImage(image1, drawX + j1[i1 << 1], drawY + j1[(i1 << 1) + 1], 20);
			}
		}
		// The flash runs for flashTimer frames (3 after a trigger), drawn at each layer A point
		// read from the end as y then x.
		if (flashTimer > 0)
		{
			int i2[] = frameLayerA[frameIdx];
			for (int k2 = i2.length; k2-- > 0; k2--)
			{
				drawSingleFrame(g, drawX + i2[k2 - 1], drawY + i2[k2] + s, flashTimer);
			}

			flashTimer--;
		}
		if ( super.boostLeft > 0)
		{
			int j2[] = frameLayerD[frameIdx];
			for (int l2 = j2.length; l2-- > 0; l2--)
			{
				// Boost overlays are drawn at each layer D point, animated at one step per 4
				// ticks.
				drawFrame(g, drawX + j2[l2 - 1], drawY + j2[l2] + s, frameIdx, frameCounter >> 2);
			}

			if ( super.boostLeft > 0)
			{
				// Streak strength is the speed above half of topSpeed, in units of 4096.
				int i3 = ( super.speed -  super.topSpeed / 2) >> 12;
				if (i3 < 0)
					i3 = 0;
				// Streak strength ramps in over the first third of a bar of boost and out over the
				// last third. It is zero at or below half of topSpeed.
				if ( super.boostLeft < 0x55555)
					shakeLevel = i3 *  super.boostLeft / 0x55555;
				else
				if ( super.boostLeft > 0x100000 *  super.boostLevel - 0x55555)
					shakeLevel = i3 * (0x100000 *  super.boostLevel -  super.boostLeft) / 0x55555;
				else
					shakeLevel = i3;
				// Streak base colour by level: 0xff8000 for 1, 0x00ff00 for 2, 0x0000ff for 3.
				int j3 = 0xff8000;
				if ( super.boostLevel == 2)
					j3 = 65280;
				else
				if ( super.boostLevel == 3)
					j3 = 255;
				if (shakeLevel > 0)
				{
					for (int k3 = 32; k3-- > 0;)
					{
						// Particles fly towards the viewer: depth falls by shakeLevel*1024/150 per
						// frame, and a particle below depth 1 respawns with new random values.
						particles[k3][2] -= (shakeLevel << 10) / 150;
						if (particles[k3][2] < 1)
						{
							particles[k3][0] = ImageTransform.nextRandom() % 2 == 0 ? -ImageTransform.nextRandom() % 61440 - 3840 : ImageTransform.nextRandom() % 61440 + 3840;
							particles[k3][1] = ImageTransform.nextRandom() % 2 == 0 ? -ImageTransform.nextRandom() % 61440 - 3840 : ImageTransform.nextRandom() % 61440 + 3840;
							particles[k3][2] = 1 + ImageTransform.nextRandom() % 1024;
						}
					}

					g.setColor(0xffffff);
					for (int l3 = 32; l3-- > 0;)
					{
						int j4 = particles[l3][0];
						int k4 = particles[l3][1];
						int l4 = particles[l3][2];
						int i5;
						// Each streak runs from the particle's projection at its depth to the
						// projection at a greater depth (at least 1), so it points towards the
						// centre and lengthens with shakeLevel.
						if ((i5 = l4 + (1024 * shakeLevel) / 100) < 1)
							i5 = 1;
						int j5 = 120 + j4 / l4;
						int k5 = 205 + k4 / l4;
						int l5 = 120 + j4 / i5;
						int i6 = 205 + k4 / i5;
						// Each channel of the base colour is ORed with 255 - depth/4, so nearer
						// particles are brighter: depth 400 at level 1 gives 0xff9b9b.
						l4 = 255 - (l4 >> 2);
						j4 = j3 >> 16 & 0xff;
						k4 = j3 >> 8 & 0xff;
						j4 = j4 | l4;
						k4 = k4 | l4;
						l4 = (j3 & 0xff) | l4;
						g.setColor((j4 << 16) | (k4 << 8) | l4);
						g.drawLine(j5, k5, l5, i6);
					}
				}
			}
		}
	}

	/**
	 * Draws the boost gauge right-aligned at row i. Each bar is 23 px with a 3 px gap, 26 px per
	 * bar after a 3 px left border; l counts whole bars of banked plus active boost, i1 also
	 * counts pendingCharge.
	 */
	public final void drawGauge(Graphics g, int i)
	{
		int j = 240 - hudBackground.getWidth();
		g.setClip(0, 0, 240, 320);
		g.drawImage(gaugeFrame, j, i, 20);
		int k = 3;
		int l = ( super.boostLeft +  super.boostCharge) / 0x100000;
		int i1 = ( super.boostLeft +  super.boostCharge +  super.pendingCharge) / 0x100000;
		if ( super.boostLeft > 0)
		{
			// Bit 3 of frameCounter blinks the level highlight 8 ticks on, 8 off.
			if ((frameCounter & 8) > 0)
			{
				// The clip covers boostLevel segments plus a one-pixel border.
				g.setClip(j, i - 1, 3 + 23 *  super.boostLevel + 3 * ( super.boostLevel - 1) + 2, hudBackground.getHeight() + 2);
				if ( super.boostLevel == 1)
					g.drawImage(flashBoostOne, j - 1, i - 1, 20);
				else
				if ( super.boostLevel == 2)
					g.drawImage(flashBoostTwo, j - 1, i - 1, 20);
				else
				if ( super.boostLevel == 3)
					g.drawImage(flashBoostThree, j - 1, i - 1, 20);
			}
			// Active boost is drawn up to k in its level colour.
			k += ( super.boostLeft / 0x100000) * 26 + (23 * ( super.boostLeft % 0x100000)) / 0x100000;
			g.setClip(j, i, k, hudBackground.getHeight());
			if ( super.boostLevel == 1)
				g.drawImage(barBoostOne, j, i, 20);
			else
			if ( super.boostLevel == 2)
				g.drawImage(barBoostTwo, j, i, 20);
			else
			if ( super.boostLevel == 3)
				g.drawImage(barBoostThree, j, i, 20);
		} else
		if ( super.pendingCharge > 0)
		{
			if ((frameCounter & 8) > 0)
			{
				g.setClip(0, 0, 240, 320);
				g.drawImage(flashIdle, j, i, 20);
			}
		} else
		if ((frameCounter & 0x10) > 0)
		{
			g.setClip(j, i - 1, 3 + l * 23 + 3 * (l - 1) + 2, hudBackground.getHeight() + 2);
			if (l == 1)
				g.drawImage(flashBoostOne, j - 1, i - 1, 20);
			else
			if (l == 2)
				g.drawImage(flashBoostTwo, j - 1, i - 1, 20);
			else
			if (l == 3)
				g.drawImage(flashBoostThree, j - 1, i - 1, 20);
		}
		// Banked charge is drawn from k to j1 with barBase, then pendingCharge is drawn up to its
		// end with barPending.
		int j1 = 3 + l * 26 + (23 * (( super.boostLeft +  super.boostCharge) % 0x100000)) / 0x100000;
		// When no boost is active k is still 3, so the banked bar starts at the left border.
		g.setClip(j + k, i, j1 - k, hudBackground.getHeight());
		g.drawImage(barBase, j, i, 20);
		k = j1;
		g.setClip(j + k, i, (3 + i1 * 26 + (23 * (( super.boostLeft +  super.boostCharge +  super.pendingCharge) % 0x100000)) / 0x100000) - k, hudBackground.getHeight());
		g.drawImage(barPending, j, i, 20);
		g.setClip(0, 0, 240, 320);
		// hudBackground is drawn last over the coloured bars.
		g.drawImage(hudBackground, j, i, 20);
	}

	/**
	 * Target frameCount during a drift, set to ±scaledParams[0] or ±scaledParams[1] when the drift
	 * starts.
	 */
	private int offsetLimit;
	/**
	 * Set by a steering release event and cleared at the end of each tick.
	 */
	private boolean keyHeld;
	/**
	 * Smoothed vertical sway; draw turns it into a ±4 px shift.
	 */
	public int swayOffset;
	/**
	 * Remaining ticks of a random sway push; the sign gives its direction.
	 */
	private int swayCount;

	/**
	 * Consecutive ticks the drift-end condition has held; the drift ends above 16.
	 */
	private int sideCounter;

	/**
	 * Per view, braking overlay triples {extra image index, x, y}.
	 */
	private int[][] frameLayerB;

	/**
	 * Per view, {x, y} pairs read from the anchor stream.
	 */
	private int[][] frameLayerC;

	/**
	 * Per view, x correction so the car's centre sits on xPos.
	 */
	private int[] frameShifts;

	/**
	 * Ticks since reset, driving animation and blinking.
	 */
	private int frameCounter;

	/**
	 * Frames left of the flash overlay.
	 */
	private int flashTimer;

	/**
	 * Ticks to wait at the bend before startFrame creeps further in a drift.
	 */
	private int releaseDelay;

	/**
	 * Drift offset from the bend, ±10240, chosen when the drift starts.
	 */
	private int targetOffset;

	/**
	 * Car body per view: 0, 1 and 2 loaded, 3 and 4 mirrored from 1 and 0.
	 */
	private Image[] frameImages;

	/**
	 * Per view, four wheel points {x relative to centre, y}.
	 */
	private int[][] frameOffsetsX;

	/**
	 * Per view and sprite frame, {x, y} per part image.
	 */
	private int[][][] frameOffsetsY;

	/**
	 * Animated overlay images per view, per driftAngle frame, per part.
	 */
	private Image[][][] frameSprites;

	/**
	 * Per view, flash points {x, y}.
	 */
	private int[][] frameLayerA;

	/**
	 * Per view, boost overlay points {x, y}.
	 */
	private int[][] frameLayerD;

	/**
	 * Ticks steering has been held at the lock with speedX set; above 16 a drift start is queued.
	 */
	private int pressCounter;

	/**
	 * Images referenced by index from frameLayerB.
	 */
	private Image[] extraImages;

	/**
	 * Current streak strength, scaled up and down at the ends of a boost.
	 */
	private static int shakeLevel;

	/**
	 * Two rows of tyre-mark greys, picked by the segment's dark flag.
	 */
	private static int palette[][];

	/**
	 * 32 streak particles, each {x, y, depth}.
	 */
	static int[][] particles;

	static Image hudBackground;

	static Image flashBoostOne;

	static Image flashIdle;

	static Image flashBoostTwo;

	static Image flashBoostThree;

	static Image barBase;

	static Image barBoostOne;

	static Image barPending;

	static Image barBoostTwo;

	static Image barBoostThree;

	static Image gaugeFrame;
}
