import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Computer-controlled opponent built on Sprite: the constructor renders three half-size body
 * frames, update(Sprite, RaceScene) steers and paces it once per tick, and draw projects it along
 * the curved, hilly road into the 240x320 clip.
 */
public final class RivalCar extends Sprite {

	/**
	 * Three row-major ARGB frames at half the source size; each frame's width is in frameWidths
	 * and its height is length / width. Clones made by cloneWithOffset share these arrays.
	 */
	private int[][] scaledFrames;
	private int[] frameWidths;
	/**
	 * View-angle limits, highest index first: draw picks the largest index whose limit still
	 * exceeds the angle, so with defaultSteps an angle of 300 gives frame 2, 500 gives frame 1 and
	 * 1500 gives frame 0.
	 */
	private int[] thresholds;
	private int tick;
	/**
	 * Added to ImageTable.race.posX before the gap is measured, so each car paces itself against a
	 * shifted point rather than the player's exact position.
	 */
	private int laneOffset;
	private static int[] defaultSteps = {0x800, 0x400, 0x155};
	/**
	 * Subtracted from dataStart + 2, so frames 0, 1 and 2 load resources dataStart + 2, + 1 and +
	 * 0.
	 */
	private static int[] imageIndexOffsets = {0, 1, 2};
	/**
	 * rotateMode is the frame draw last committed to; rotateHold counts draw calls left before
	 * another frame may replace it.
	 */
	private int rotateMode;
	private int rotateHold;
	/**
	 * Lateral position (centerY units) the car steers toward; the picks in update stay within
	 * about ±662 of the centre.
	 */
	private int targetOffset;
	private int steerTarget;
	/**
	 * Number of whole 0x100000 units boostCharge must reach before a boost fires; re-rolled after
	 * each boost.
	 */
	private int lapFactor;
	/**
	 * Stops the lane choice from repeating every tick near a segment end; cleared whenever
	 * segmentIndex advances.
	 */
	private boolean segmentChecked = false;
	/**
	 * Counts up while drift conditions hold (a drift starts past 6) and back down once they lapse
	 * (the drift ends at 0).
	 */
	private int steerTimer;
	/**
	 * Set after a blocking move at the player so no new roll happens until the player leaves the
	 * 0..2048 window behind or stops gaining.
	 */
	private boolean turnLatched = false;
	private int steerRate;

	/**
	 * segmentEnd is taken from segment 0 whatever the position; the while loop in update then
	 * walks segmentIndex and segmentHeight forward past every segment the position already covers.
	 */
	public final void reset(int position, int lane) {
		posX = position;
		drive = 0;
		speed = 0;
		centerY = lane;
		speedY = 0;
		accelX = 0;
		segmentIndex = 0;
		segmentEnd = TrackSegment.get(segmentIndex).length;
		segmentHeight = 0;
		drifting = false;
		gear = 0;
		gearDrive = 0;
		brakeForce = 0;
		revs = 0;
		state = 0;
		groundHeight = 0;
		altitude = 0;
		verticalSpeed = 0;
		startFrame = 0;
		frameCount = 0;
		boostCharge = 0;
		targetOffset = centerY;
		lapFactor = ImageTransform.nextRandom() % 3 + 1;
		tick = 0;
		rotateHold = 0;
		rotateMode = 0;
	}

	/**
	 * spriteIndex picks a row of Sprite.spriteDataB: [0] gives the parameter set, [1] the resource
	 * block, [2] the frame-table row that names the overlay image.
	 */
	public RivalCar(int spriteIndex, int laneOffset, int jamSeed) {
		setParams(Sprite.loadParams(Sprite.spriteDataB[spriteIndex][0]));
		try {
			int dataStart = Sprite.spriteDataB[spriteIndex][1];
			Resources.load(dataStart, 1);
			int imageIndex = Sprite.frameTable[Sprite.spriteDataB[spriteIndex][2]][0][1][0];
			Resources.requestImage(1376420 + imageIndex, 2);
			Resources.loadRequested();
			// The two ints are the overlay's top-left corner inside frame 0's pixels.
			DataInputStream buf = new DataInputStream(new ByteArrayInputStream(Resources.getData(dataStart + 2 + 2)));
			int baseX = buf.readInt();
			int baseY = buf.readInt();
			buf.close();
			frameWidths = new int[3];
			scaledFrames = new int[3][];
			// Shared scratch buffer, also used by draw; it must hold a body frame plus the overlay
			// image copied after it.
			int[] pixels = GameCanvasScreen.pixelBuffer;
			for (int frame = 0; frame < 3; frame++) {
				Image bodyImage = Sprite.loadImage(dataStart + 2 - imageIndexOffsets[frame], jamSeed);
				int width = bodyImage.getWidth();
				int height = bodyImage.getHeight();
				bodyImage.getRGB(pixels, 0, width, 0, 0, width, height);
				if (frame == 0) {
					// overlay the extra image onto the first frame at (baseX, baseY), skipping transparent pixels
					bodyImage = Resources.getImage(1376420 + imageIndex);
					// The overlay pixels go just past the body pixels so both sit in one buffer
					// while they are merged.
					bodyImage.getRGB(pixels, width * height, bodyImage.getWidth(), 0, 0, bodyImage.getWidth(), bodyImage.getHeight());
					Resources.releaseImage(1376420 + imageIndex, 3);
					int overlayIndex = width * height;
					int jamW = bodyImage.getWidth();
					for (int y = 0; y < bodyImage.getHeight(); y++) {
						// off starts at the overlay row inside the body frame; the x bounds check
						// keeps pixels from spilling into the neighbouring row.
						int off = (baseY + y) * width + baseX;
						for (int x = 0; x < jamW; x++) {
							int argb = pixels[overlayIndex++];
							if ((argb & 0xff000000) != 0 && x + baseX >= 0 && x + baseX < width)
								pixels[off++] = argb;
							else
								off++;
						}

					}

				}
				// downscale to half size by blending each 2x2 block
				int w = width / 2;
				int h = height / 2;
				scaledFrames[frame] = new int[w * h];
				frameWidths[frame] = w;
				// Each half-size pixel combines a 2x2 source block; with width 60, pixel (x 2, y
				// 1) reads indices 124, 125, 184 and 185. An odd last column or row is dropped.
				for (int y = h; y-- > 0; ) {
					for (int x = w; x-- > 0; ) {
						int src = (y * width << 1) + (x << 1);
						scaledFrames[frame][y * w + x] = ImageTransform.blend(ImageTransform.blend(pixels[src], pixels[src + 1]), ImageTransform.blend(pixels[src + width], pixels[src + width + 1]));
					}

				}

			}

			// The resource block is released only after all three frames are built.
			Resources.unload(dataStart, 3);
		}
		catch (Exception exception) {
		}
		thresholds = defaultSteps;
		this.laneOffset = laneOffset;
	}

	/**
	 * Only used by cloneWithOffset, which fills in the rest; race-state fields stay at their
	 * defaults until reset.
	 */
	private RivalCar(int laneOffset) {
		this.laneOffset = laneOffset;
	}

	/**
	 * Shares the frame arrays and config with this car, so many opponents cost one set of pixels.
	 */
	public final RivalCar cloneWithOffset(int laneOffset) {
		RivalCar jam = new RivalCar(laneOffset);
		jam.setParams(config);
		jam.scaledFrames = scaledFrames;
		jam.frameWidths = frameWidths;
		jam.thresholds = thresholds;
		return jam;
	}

	/**
	 * Ends any drift and post-boost hold, moving held drift charge into boostCharge as the in-race
	 * paths do.
	 */
	public final void update() {
		drifting = false;
		holdTicks = 0;
		boostCharge += pendingCharge;
		pendingCharge = 0;
	}

	/**
	 * States 2 and 3 run the race model, state 1 only spins revs before the start; boost drain,
	 * hold countdown, tick and bounds run in every state.
	 */
	public final void update(Sprite avoidJam, RaceScene player) {
		if (state == 2 || state == 3) {
			// The desired speed grows with how far the player is ahead. The gap is clamped to
			// ±0x1555, so (gap >> 10) stays within ±5 and the target stays within topSpeed ±
			// 5*topSpeed/32.
			int laneTarget = ImageTable.race.posX + laneOffset - posX;
			if (laneTarget > 0x1555)
				laneTarget = 0x1555;
			if (laneTarget < -0x1555)
				laneTarget = -0x1555;
			// Example: topSpeed 32768 and a gap of 0x1555 give 5 * 32768 / 32 = 5120, so the
			// target is 37888.
			laneTarget = topSpeed + (laneTarget >> 10) * topSpeed / 32;
			// accelX has a dead band between 48 and 64 times the lateral error. With dir 10,
			// startFrame 400 gives 1, 700 gives 2 and 500 gives 0.
			int dir = targetOffset - centerY;
			if (startFrame <= (dir << 6) && startFrame < dir * 48)
				accelX = 1;
			else if (startFrame >= (dir << 6) && startFrame > dir * 48)
				accelX = 2;
			else
				accelX = 0;
			// pick a new lane target when approaching the next segment
			if (segmentEnd - posX < 2048 && !segmentChecked) {
				TrackSegment nextSegment = TrackSegment.get((segmentIndex + 1) % TrackSegment.count());
				// Bends beyond 0x1400 (5120) and below -5120 mirror each other: the target is
				// nextRandom() % 662 or its negation, and steerTarget takes the bend so a drift
				// can start.
				if (nextSegment.bend > 0x1400) {
					targetOffset = ImageTransform.nextRandom() % 662;
					steerTarget = nextSegment.bend;
				}
				else if (nextSegment.bend < -5120) {
					targetOffset = -(ImageTransform.nextRandom() % 662);
					steerTarget = nextSegment.bend;
				}
				else {
					// On straighter segments the lane changes only when nextRandom() % 4 is 0, to
					// anywhere in -662..661.
					if (ImageTransform.nextRandom() % 4 == 0)
						targetOffset = ImageTransform.nextRandom() % 1324 - 662;
					steerTarget = 0;
				}
				segmentChecked = true;
			}
			// A slower car within 2048 ahead pushes the target 596 past it on the far side, or 298
			// to the other side if that leaves ±662. Example: the car at -200 and target -300 give
			// -796, too far, so the target becomes 98.
			if (avoidJam != null && avoidJam.posX - posX < 2048 && avoidJam.speed < speed) {
				dir = avoidJam.centerY - targetOffset;
				if (dir > 0 && dir < 298) {
					targetOffset = avoidJam.centerY - 596;
					if (targetOffset < -662)
						targetOffset = avoidJam.centerY + 298;
				}
				else if (dir < 0 && dir > -298) {
					targetOffset = avoidJam.centerY + 596;
					if (targetOffset > 662)
						targetOffset = avoidJam.centerY - 298;
				}
			}
			// The roll repeats each tick until it succeeds, which happens only while the player is
			// 0..2048 behind, faster, and this car is above half topSpeed.
			if (player != null) {
				dir = posX - player.posX;
				if (dir > 0 && dir < 2048 && player.speed > speed && speed > topSpeed >> 1) {
					if (!turnLatched && ImageTransform.nextRandom() % 4 == 0) {
						targetOffset = player.centerY;
						turnLatched = true;
					}
				}
				else
					turnLatched = false;
			}
			// A drift starts only after more than 6 qualifying ticks, and ends when
			// steerTimer counts back down to 0.
			if (steerRate < steerTarget && steerTarget > 0 && speedX != 1 || -steerRate > steerTarget && steerTarget < 0 && speedX != 2) {
				if (!drifting)
					if (++steerTimer > 6) {
						// speedX 2 drifts into a positive bend and 1 into a negative one;
						// startFrame is seeded from the current segment's bend.
						speedX = steerTarget >= 0 ? 2 : 1;
						drifting = true;
						startFrame = TrackSegment.get(segmentIndex).bend;
					}
			}
			else if (drifting) {
				if (--steerTimer <= 0) {
					speedX = 0;
					drifting = false;
					holdTicks = 0;
					boostCharge += pendingCharge;
					pendingCharge = 0;
				}
			}
			else
				steerTimer = 0;
			// Charge in boostCharge converts into boostLevel once it reaches lapFactor whole
			// units of 0x100000. The leftover stays in boostCharge.
			if (boostCharge >= 0x100000 * lapFactor) {
				// Example: lapFactor 2 and boostCharge 0x250000 give boostLevel 2, boostLeft
				// 0x200000 and 0x50000 left over.
				boostLevel = boostCharge / 0x100000;
				boostLeft = boostLevel * 0x100000;
				boostCharge -= boostLeft;
				lapFactor = ImageTransform.nextRandom() % 3 + 1;
			}
			TrackSegment sector = TrackSegment.get(segmentIndex);
			// Segment tracking runs 2*ImageTable.scale ahead of posX. Each segment passed adds its
			// hill to segmentHeight.
			int traveled = posX + (ImageTable.scale << 1);
			while (traveled > segmentEnd) {
				int prevB = sector.bend;
				segmentIndex = (segmentIndex + 1) % TrackSegment.count();
				segmentHeight += sector.hill << 10;
				sector = TrackSegment.get(segmentIndex);
				segmentEnd += sector.length;
				segmentChecked = false;
				if (drifting)
					startFrame += (sector.bend - prevB << 1) / 3;
			}

			// segT is the distance into the current segment, so (segT << 12) / length runs 0..4096
			// across it and the cosine eases the hill in.
			int segT = traveled - (segmentEnd - sector.length);
			int roadLeft = segmentHeight + (sector.hill * (8192 - ImageTransform.cosine((segT << 12) / sector.length) >> 3) >> 1);
			// altitude is airborne height and verticalSpeed its vertical speed, with 6144 of gravity
			// per tick. Whenever the road is higher, the car lands on it.
			verticalSpeed -= 6144;
			altitude += verticalSpeed;
			if (roadLeft > altitude) {
				altitude = roadLeft;
				// On landing, verticalSpeed takes the road's rise since the last tick, so the car
				// carries that upward motion and can leave the road where the rise drops off.
				verticalSpeed = altitude - groundHeight;
			}
			// prev is this tick's road rise; drive later loses prev / 256, so climbs slow the car
			// and descents help it.
			int prev = roadLeft - groundHeight;
			groundHeight = roadLeft;
			gearDrive = gear != 0 ? speeds[gear - 1] : 0;
			// Catch-up while behind the player: drive +40% ((2/5) of gearDrive) and target speed
			// +1/8.
			if (posX < TrackSegment.trackLength() && speed < ImageTable.race.speed) {
				gearDrive += (gearDrive << 1) / 5;
				laneTarget += laneTarget >> 3;
			}
			// paused grants 50% extra drive until the gear reaches one below the top gear in
			// config[3].
			if (paused) {
				gearDrive += gearDrive / 2;
				if (gear >= config[3] - 1)
					paused = false;
			}
			switch (speedY) {
				case 0:
					drive = 0;
					break;

				case 1:
					// Below 682 revs drive ramps with revs: revs 0 gives 341 / 1024 of gearDrive,
					// about a third.
					drive = revs < 682 ? gearDrive * (revs + 341) / 1024 : gearDrive;
					break;

				case 2:
					drive = brakeForce;
					break;
			}
			drive -= prev >> 8;
			int scaled;
			scaled = speed >> 10;
			// Drag scales with (speed / laneTarget)^2 times the top gear's speed. laneTarget >> 10
			// must be nonzero.
			int drag = scaled * scaled * speeds[config[3] - 1];
			scaled = laneTarget >> 10;
			drag /= scaled * scaled;
			// Below the target, drive keeps at least a quarter of gearDrive after drag; above it,
			// drag grows by that quarter.
			if (speed < laneTarget) {
				if (drive > 0 && drive - drag < gearDrive >> 2)
					drag = drive - (gearDrive >> 2);
			}
			else if (speed > laneTarget)
				drag += gearDrive >> 2;
			// Steering rate falls with speed. At speed == laneTarget it is 7 << 10, and it is
			// capped at 28 << 10 once speed is at or below a quarter of laneTarget.
			if (speed > laneTarget >> 2)
				steerRate = 7 * laneTarget / speed << 10;
			else
				steerRate = 7 * laneTarget / (laneTarget >> 2) << 10;
			if (roadLeft < altitude)
				drive /= 2;
			// Boost adds a quarter of drive at level 1, 341 / 1024 (about a third) at level 2 and
			// half at level 3.
			if (boostLeft > 0)
				if (boostLevel == 1)
					drive += drive << 8 >> 10;
				else if (boostLevel == 2)
					drive += 341 * drive >> 10;
				else if (boostLevel == 3)
					drive += drive << 9 >> 10;
			if (drifting) {
				if (speedX == 2) {
					if (frameCount < scaledParams[0])
						frameCount += tileWidth;
				}
				else if (speedX == 1 && frameCount > -scaledParams[0])
					frameCount -= tileWidth;
				// While drifting, frameCount swings toward ±scaledParams[0], and drive is scaled
				// by 1024 over speedFactor plus |startFrame| / 16, so a sharper drift angle costs
				// more speed.
				drive = drive * 1024 / (speedFactor + ((startFrame >= 0 ? startFrame : -startFrame) >> 4));
				speed += 31 * (drive - drag) >> 5;
				if (roadLeft >= altitude) {
					switch (accelX) {
						case 2:
							// On the ground, accelX nudges the drift angle by steerRate / 32 per
							// tick, much slower than the steerRate / 8 of normal steering.
							startFrame -= steerRate >> 5;
							break;

						case 1:
							startFrame += steerRate >> 5;
							break;
					}
					if (speed > laneTarget / 2) {
						if (holdTicks > 0) {
							// Drift charge is held in pendingCharge during a post-boost hold, otherwise it
							// goes to boostCharge. Either way the total is capped at 3 levels
							// (0x300000).
							pendingCharge += 384 * (speed - laneTarget / 2) / 2 >> 10;
							if (pendingCharge + boostCharge + boostLeft > 0x300000)
								pendingCharge = 0x300000 - boostLeft - boostCharge;
						}
						else {
							boostCharge += (speed - laneTarget / 2) * 96 >> 10;
							if (boostCharge + boostLeft > 0x300000)
								boostCharge = 0x300000 - boostLeft;
						}
					}
				}
			}
			else {
				speed += 31 * (drive - drag) >> 5;
				// Steering happens only on the ground and above laneTarget / 256. Cases 2 and 1
				// push startFrame toward ∓steerRate and frameCount toward ∓2 * steerRate in
				// tileWidth steps; case 0 eases both back to 0.
				if (speed > laneTarget >> 8 && roadLeft >= altitude) {
					int k2 = steerRate << 1;
					switch (accelX) {
						case 2:
							speedX = 1;
							if (startFrame > -steerRate)
								startFrame -= steerRate >> 3;
							else if (startFrame < -steerRate)
								startFrame = -steerRate;
							if (frameCount > -k2) {
								frameCount -= tileWidth;
								if (frameCount < -k2)
									frameCount = -k2;
							}
							else if (frameCount < -k2) {
								frameCount += tileWidth;
								if (frameCount > -k2)
									frameCount = -k2;
							}
							break;

						case 0:
							speedX = 0;
							if (startFrame > 0) {
								startFrame -= steerRate >> 2;
								if (startFrame < 0)
									startFrame = 0;
							}
							else if (startFrame < 0) {
								startFrame += steerRate >> 2;
								if (startFrame > 0)
									startFrame = 0;
							}
							if (frameCount > 0) {
								frameCount -= tileWidth;
								if (frameCount < 0)
									frameCount = 0;
							}
							else if (frameCount < 0) {
								frameCount += tileWidth;
								if (frameCount > 0)
									frameCount = 0;
							}
							break;

						case 1:
							speedX = 2;
							if (startFrame < steerRate)
								startFrame += steerRate >> 3;
							if (startFrame > steerRate)
								startFrame = steerRate;
							if (frameCount < k2) {
								frameCount += tileWidth;
								if (frameCount > k2)
									frameCount = k2;
							}
							else if (frameCount > k2) {
								frameCount -= tileWidth;
								if (frameCount < k2)
									frameCount = k2;
							}
							break;
					}
				}
			}
			if (speed < 0)
				speed = 0;
			// revs is speed relative to the gear's top speed, in 1024ths. The car shifts up
			// above 896 (87.5%) and down below 597 (about 58%), never below gear 1.
			if (gear > 0)
				revs = (speed << 10) / distances[gear - 1];
			else
				revs = (speed << 10) / distances[0];
			if (revs > 896 && gear < config[3])
				gear++;
			if (gear > 1 && revs < 597)
				gear--;
			// Forward step per tick. A speed of 32768 advances 31.
			int off = 31 * speed >> 15;
			posX += off;
			// off << 11 >> 13 is off / 4 for this non-negative step. The bend pushes the car
			// outward, and startFrame steers against it by the same factor.
			centerY -= sector.bend * (8192 - ImageTransform.cosine(off << 11 >> 13)) >> 10;
			centerY += startFrame * (8192 - ImageTransform.cosine(off << 11 >> 13)) >> 10;
			// endFrame is the sideways bounce from hitting an edge; it decays by 8 per tick, so a
			// ±32 bounce lasts 4 ticks.
			centerY += endFrame;
			if (endFrame > 0) {
				endFrame -= 8;
				if (endFrame < 0)
					endFrame = 0;
			}
			else if (endFrame < 0) {
				endFrame += 8;
				if (endFrame > 0)
					endFrame = 0;
			}
			// bounce off the road edges
			if (centerY > 960) {
				if (startFrame > 0)
					startFrame = 0;
				endFrame = -32;
				centerY = 960;
				speed -= speed / 3;
				drifting = false;
				paused = false;
				holdTicks = 0;
				boostCharge += pendingCharge;
				pendingCharge = 0;
			}
			if (centerY < -960) {
				if (startFrame < 0)
					startFrame = 0;
				endFrame = 32;
				centerY = -960;
				speed -= speed / 3;
				drifting = false;
				paused = false;
				holdTicks = 0;
				boostCharge += pendingCharge;
				pendingCharge = 0;
			}
		}
		else if (state == 1) {
			// Pre-start revving: speedY 1 compounds gearDrive by 1/16 per tick into revs; 0 and 2
			// reset it from config[4] and add config[5]. revs is clamped to 0..1024.
			switch (speedY) {
				case 0:
					gearDrive = config[4];
					drive = config[5];
					revs += drive;
					break;
				case 1:
					drive = gearDrive;
					gearDrive += gearDrive / 16;
					revs += drive;
					break;
				case 2:
					gearDrive = config[4];
					drive = config[5];
					revs += drive;
					break;
			}
			if (revs > 1024)
				revs = 1024;
			if (revs < 0)
				revs = 0;
		}
		// Each level holds 0x100000, so level 1 runs 162 ticks and levels 2 and 3 about 194. The
		// hold that follows is 32, 64 or 96 ticks.
		if (boostLeft > 0) {
			if (boostLevel == 1)
				boostLeft -= 6501;
			else if (boostLevel == 2)
				boostLeft -= 10835;
			else if (boostLevel == 3)
				boostLeft -= 16252;
			if (boostLeft <= 0) {
				boostLeft = 0;
				holdTicks = 1000 * boostLevel / 31;
				boostLevel = 0;
			}
		}
		if (holdTicks > 0) {
			holdTicks--;
			if (holdTicks == 0) {
				// Drift charge held during the hold is released only here, so it cannot start a
				// new boost until the hold ends.
				boostCharge += pendingCharge;
				pendingCharge = 0;
			}
		}
		tick++;
		updateBounds();
	}

	public final void draw(Graphics g, int offsetX, int offsetY) {
		int trackLength = TrackSegment.trackLength();
		// Depth is the car's distance ahead of the camera, wrapped by track length; cars at or
		// nearer than ImageTable.scale, or 4096 or more ahead, are not drawn.
		int depth = (posX - offsetX) % trackLength;
		if (depth <= ImageTable.scale || depth >= 4096)
			return;
		// walk the road from the camera to the car, accumulating curve and hill offsets
		int index = 0;
		TrackSegment segment = TrackSegment.get(0);
		int segStart = 0;
		int segEnd = segment.length;
		int slope = 0;
		int near = ImageTable.scale;
		// Finds the segment under the near plane by walking from segment 0 on every call.
		for (; near + offsetX > segEnd; segEnd = segStart + segment.length) {
			segStart += segment.length;
			segment = TrackSegment.get(index = (index + 1) % TrackSegment.count());
		}
		int baseHeight = segment.hill * (8192 - ImageTransform.cosine(4096 * (near + offsetX - segStart) / segment.length) >> 3) >> 11;
		int hillSum = 0;
		int lateral = 0;
		// Walks the segments between the near plane and the car; lateral adds each bend's curve
		// plus the sideways drift from the heading (slope) built up by earlier bends, and hillSum
		// adds their hills.
		for (; depth + offsetX > segEnd; segEnd = segStart + segment.length) {
			int span = segEnd - near - offsetX;
			lateral += (segment.bend * (8192 - ImageTransform.cosine(span << 11 >> 13)) >> 13) + (span * slope >> 10);
			slope += (ImageTransform.cosine((span << 11 >> 13) - 2048) >> 3) * segment.bend << 1 >> 13;
			near = segEnd - offsetX;
			hillSum += segment.hill;
			segStart += segment.length;
			segment = TrackSegment.get(index = (index + 1) % TrackSegment.count());
		}
		int span = depth - near;
		int roadX = lateral + (segment.bend * (8192 - ImageTransform.cosine(span << 11 >> 13)) >> 13) + (span * slope >> 10);
		int lift = (ImageTable.cameraHeight - ((segment.hill * (8192 - ImageTransform.cosine(4096 * (depth + offsetX - segStart) / segment.length)) >> 14) - baseHeight + hillSum)) * 80 / depth;
		// Projection divides by depth: depth 800 gives scale 102 (draw width 25) and x = 120 +
		// lateralPos / 10, 120 being half the 240-pixel clip.
		int scale = 81920 / depth;
		int x = 120 + (roadX + centerY + offsetY) * 80 / depth;
		int y = 205 - ((altitude - groundHeight) * 80 / (depth << 3) >> 10) + lift;
		int[] pixels = GameCanvasScreen.pixelBuffer;
		int lateralPos = roadX + centerY + offsetY;
		int distance = ImageTransform.sqrt(lateralPos * lateralPos + depth * depth);
		// viewing angle picks the sprite frame; negative angles draw it mirrored
		int heading;
		if (lateralPos < 0) {
			// depth * 1024 / distance stays in 0..1024 because distance is at least depth; the
			// sign follows the side of the road.
			if ((heading = -ImageTransform.angleTable[(depth << 10) / distance]) < -1024)
				heading = -1024;
		}
		else if ((heading = ImageTransform.angleTable[(depth << 10) / distance]) > 1024)
			heading = 1024;
		// The steering pose turns the view angle: frameCount at scaledParams[0] shifts it by 1365.
		int angle = heading - frameCount * 1365 / scaledParams[0];
		boolean mirrored = angle < 0;
		if (mirrored)
			angle = -angle;
		int frame = 0;
		for (int step = thresholds.length; step-- > 0; )
			if (angle < thresholds[step]) {
				frame = step;
				break;
			}

		// A new frame is accepted only when no hold is running, then kept for 16 draws, so the
		// sprite does not flicker between views.
		if (rotateMode != frame)
			if (rotateHold > 0)
				frame = rotateMode;
			else {
				rotateHold = 16;
				rotateMode = frame;
			}
		if (rotateHold > 0)
			rotateHold--;
		// Frame 0's scaled height anchors every frame's bottom edge, so frames of different
		// heights stand on the same ground line.
		int anchorHeight = (scaledFrames[0].length / frameWidths[0] << 8) / frameWidths[0] * scale >> 10;
		int frameWidth = frameWidths[frame];
		int frameHeight = scaledFrames[frame].length / frameWidths[frame];
		int drawWidth = scale << 8 >> 10;
		int drawHeight = (frameHeight << 8) / frameWidth * scale >> 10;
		if (y < 0 || y - drawHeight > 320 || x - drawWidth / 2 > 240 || x + drawWidth / 2 < 0 || drawHeight == 0 || drawWidth == 0)
			return;
		int skipX = 0;
		int visibleWidth;
		// The unmirrored branch reads source columns right to left, so its left-side clip comes
		// off visibleWidth and its right-side clip becomes skipX.
		if (mirrored) {
			if (x - drawWidth / 2 < 0)
				skipX = -(x - drawWidth / 2);
			visibleWidth = drawWidth - skipX;
			if (x + drawWidth / 2 > 240)
				visibleWidth -= (x + drawWidth / 2) - 240;
		}
		else {
			if (x + drawWidth / 2 > 240)
				skipX = (x + drawWidth / 2) - 240;
			visibleWidth = drawWidth - skipX;
			if (x - drawWidth / 2 < 0)
				visibleWidth += x - drawWidth / 2;
		}
		int skipY = 0;
		if (y - drawHeight < 0)
			skipY = -(y - drawHeight);
		int visibleHeight = drawHeight - skipY;
		if (y > 320)
			visibleHeight -= y - 320;
		// The scaled image is assembled in the shared pixel buffer, so anything larger is not
		// drawn.
		if (visibleWidth * visibleHeight > pixels.length)
			return;
		int out = 0;
		// Steps are in 1/1024 source pixels: a 40-wide frame drawn 20 wide gives 2048, two source
		// pixels per screen pixel.
		int stepX = (frameWidth << 10) / drawWidth;
		int stepY = (frameHeight << 10) / drawHeight;
		int srcY = skipY * stepY;
		int srcX = skipX * stepX;
		int[] source = scaledFrames[frame];
		if (mirrored) {
			for (int row = visibleHeight; row-- > 0; ) {
				// Masking drops srcY's fraction, so after >> 10 the index is row * frameWidth plus
				// the column.
				int pos = (srcY & 0xfffffc00) * frameWidth + srcX;
				srcY += stepY;
				for (int col = 0; col < visibleWidth; col++) {
					pixels[out++] = scaledFrames[frame][pos >> 10];
					pos += stepX;
				}

			}

		}
		else {
			for (int row = visibleHeight; row-- > 0; ) {
				// Starts at the rightmost visible source column and steps left, drawing the frame
				// flipped horizontally.
				int pos = (srcY & 0xfffffc00) * frameWidth + srcX + (visibleWidth - 1) * stepX;
				srcY += stepY;
				for (int col = 0; col < visibleWidth; col++) {
					pixels[out++] = source[pos >> 10];
					pos -= stepX;
				}

			}

		}
		g.setClip(0, 0, 240, 320);
		// processAlpha is true, so transparent frame pixels let the scene show through.
		g.drawRGB(pixels, 0, visibleWidth, Math.max(Math.min(x - drawWidth / 2, 240 - visibleWidth), 0), y - anchorHeight + skipY, visibleWidth, visibleHeight, true); // kept on screen: skipX counts from the right when not mirrored
	}

	/**
	 * Mode 2 starts racing in the accelerating state (speedY 1), in gear 1, with brakeForce taken from
	 * config[2].
	 */
	public final void setMode(int mode) {
		// Other modes only set state: update runs the revving branch for 1 and the race model for
		// 2 or 3, and otherwise only drains boost and the hold.
		state = mode;
		if (state == 2) {
			speedY = 1;
			gear = 1;
			brakeForce = config[2];
		}
	}



}
