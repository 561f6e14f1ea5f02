/**
 * Simulates one race car. Each step turns the steering flags into a yaw rate, turns the heading
 * relative to the track direction, moves the car, resolves at most one car-to-car contact, then
 * runs an engine model of revs, gear and speed. GameCanvas supplies the track direction, angle
 * differences, a sine table, polar conversion and the shared car array. Before each step,
 * stateFlags are set by updateFlags or setState, and configure sets engineScale from how far the
 * chosen setup differs from the track's.
 */
public class VehicleBody {
	/**
	 * Percent of engineScale reached at redline in each gear; gear starts at 1, so entry 0 is only
	 * a placeholder.
	 */
	static final int[] gearRatios = new int[]{0,16,30,55,75,90,100};

	GameCanvas world;

	int index, slot;

	int posX;
	int posY;
	int lapCounter;
	int place;
	
	int speed;
	int engineScale = 150 << 10;

	int gear = 1;
	int revs;
	int redline = 6500;

	int steerAngle;

	int yawRate;
	int gripLimit = 0x2000;
	int dragCoef = 0x800;
	int prevAngle;
	int heading;
	int grip = 0x1000;

	long stateFlags;

	int setupChanges;

	boolean active;
	boolean finished;

	boolean[] collided;

	VehicleBody(GameCanvas canvas, int carIndex, int pattern) {
		this.index = carIndex;
		world = canvas;
		slot = canvas.addSlot(pattern, 0, 0, 0);

		collided = new boolean[world.carCount];

		reset();

	}

	void reset() {

		posX = 0;
		posY = 0;
		lapCounter = 1;

		active = false;

	}

	void setState(long state) {
		// Once finished or during the finish delay, input is replaced by the 0x80000 flag, which
		// step treats as coasting: revs drop by 300 per 60 delta units.
		if (finished || world.finishDelay > 0) {
			this.stateFlags = 0x80000L;
		} else {
			this.stateFlags = state;
		}
	}

	void configure(int[] setup, int[] trackSetup) {

		if (setup == null) setup = new int[]{ RandomUtil.random(3), RandomUtil.random(3), RandomUtil.random(3) };

		setupChanges = 0;

		for (int i = 0;i<3;i++) if (setup[i] != trackSetup[i]) setupChanges++;
		
		// Each setting that differs from the track costs 30: one mismatch gives 370 << 8 = 94720.
		engineScale = (400 - setupChanges*30) << 8;

	}

	void updateFlags() {
		
		if (finished) {
			if (posY > 8<<10) {
				this.stateFlags = 0x80000L;
				return;
			}
		}

		int ct = world.trackPos(posY >> 1);
		
		int ca = world.angleDiff((ct&0xFFFF) + (posX >> 1), heading);

		stateFlags = 0;

		// Past 512 angle units off the track direction, a turn-back flag is set unless the yaw
		// rate already exceeds half the error.
		if (ca > 512 && ca/2 > yawRate)
			stateFlags |= 0x20000L;
		else if (ca < -512 && ca/2 < yawRate)
			stateFlags |= 0x10000L;

	}

	void step(int delta) {

		int ai;

		int ct = world.trackPos(posY >> 1) & 0xFFFF;
		int ca;
		int tx, ty;
		
		int correctionX, correctionY;
		
		long l0;
		long l1,l2;

		VehicleBody other;
		
		// The yaw rate ramps by 4 per delta unit toward ±2000, and decays toward 0 with no flag
		// set.
		if ((stateFlags & 0x10000L) != 0) {
			yawRate = Math.min(2000, yawRate + delta*4);
		} else if ((stateFlags & 0x20000L) != 0) {
			yawRate = Math.max(-2000,yawRate - delta*4);
		} else if (yawRate < 0) {
			yawRate = Math.min(0, yawRate + delta*4);
		} else if (yawRate > 0) {
			yawRate = Math.max(0, yawRate - delta*4);
		}

		ca = world.angleDiff(ct, steerAngle);

		// Steering is frozen beyond ±0x2400 from the track direction unless the yaw rate turns the
		// car back toward it.
		if ((ca > -0x2400 || yawRate > 0) && (ca < 0x2400 || yawRate < 0)) steerAngle += yawRate*delta*(speed >> 8)/(60*(engineScale >> 8));

		heading = steerAngle;
		
		ai = heading - ct >> 8;

		tx = (world.rawTable[ai & 0xFF]*speed) >> 15;
		ty = (world.rawTable[(ai+0x40) & 0xFF]*speed) >> 14;

		posX = posX - ((tx*delta)/60);
		posY = posY + ((ty*delta)/60);

		prevAngle = heading;

		// Resolve at most one collision per step by exchanging the velocity
		// components along the line between the two cars.
		for (int i = 0;i<world.carCount;i++) {
			other = world.cars[i];
			if (other != this && !collided[i] && !other.collided[index]) {
				long dx = other.posX - posX;
				long dy = other.posY - posY;

				long r2 = 2560000L;

				long d = dx*dx + dy*dy;

				// d <= 0 skips coincident cars, which would divide by zero below; r2 is 1600
				// squared.
				if (d >= r2 || d <= 0) {
					continue;
				}
				
				ai = world.trackPos(other.posY >> 1) & 0xFFFF;

				ca = other.heading - ai >> 8;
				int cx = (world.rawTable[ca & 0xFF]*other.speed) >> 15;
				int cy = (world.rawTable[(ca+0x40) & 0xFF]*other.speed) >> 15;

				// The two velocity components along the line between the cars are exchanged, and
				// the cars are pushed apart by the fraction (r2-d)/r2.
				l1 = dx*tx + dy*ty;
				l2 = dx*cx + dy*cy;

				correctionX = (int)(dx*(l1-l2)/d);
				correctionY = (int)(dy*(l1-l2)/d);

				tx -= correctionX;
				ty -= correctionY;
				cx += correctionX;
				cy += correctionY;

				l0 = world.polarDist(0,0,tx,ty);

				posX += dx*(r2-d)/r2;
				posY -= dy*(r2-d)/r2;

				speed = ((int)(l0>>32)) << 8;
				heading = (int)(l0 & 0xFFFFL) + ct;

				collided[i] = true;

				l0 = world.polarDist(0,0,cx,cy);

				other.posX -= dx*(r2-d)/r2;
				other.posY += dy*(r2-d)/r2;

				other.speed = ((int)(l0>>32)) << 8;
				other.heading = (int)(l0 & 0xFFFFL) + ai;

				other.collided[index] = true;
				break;
			}

		}

		// Beyond ±0x1100 the car is held within ±0x1200, and revs lose 3% per step while above a
		// fifth of redline.
		if (posX < -0x1100 || posX > 0x1100) {
			posX = Math.max(-0x1200, Math.min(0x1200, posX));
			if (revs > redline / 5) revs = revs*97 / 100;
			if (index == world.playerIndex) world.setBobScale((revs << 8)/redline);
		} else if (index == world.playerIndex) world.setBobScale(0);

		if ((stateFlags & 0x80000L) == 0) {
			// Acceleration falls with setup changes, gear and speed; gear 1 at rest with no
			// setup changes gives 800000 / 1800 = 444.
			tx = 800000/(300 + setupChanges*300 + gear*1500 + (speed >> 3));
			// If speed falls below the previous gear's range, the gear is recomputed from speed
			// and revs are matched to it.
			if (gear > 1 && speed < engineScale*gearRatios[gear-1]/150) {
				gear = 1 + speed*3/(engineScale);
				revs = (int)((speed*100L*redline)/(gearRatios[gear]*engineScale));
			}
		} else {
			tx = -300;
		}

		revs = Math.max(0, Math.min(redline, revs + (tx*delta)/60));

		speed = (int)((((long)revs)*gearRatios[gear]*engineScale)/(redline*100));

		// Upshifts above 7/9 of redline (5055 of 6500), and revs are rescaled so speed is
		// unchanged.
		if (gear < 6 && revs > (redline*7)/9) {
			gear ++;
			revs = (int)((speed*100L*redline)/(gearRatios[gear]*engineScale));
		}

	}

}
