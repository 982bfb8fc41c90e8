/*
 * Moves a point around a looping list of waypoints, keeping position in 8-bit fixed point.
 * resetPath places it on the first point, aimed at the second. Each move(delta) either advances
 * along the current segment or turns the heading toward the next one at turnRate. posX and posY
 * are refreshed from the fixed-point values at the end of every move.
 */
package unnamed;

public class PathFollower
{
	public byte mode, state;

	public boolean finished;

	public int posX, posY, posZ;

	public int heading, speedScale;
	public int velX, velY;

	public int turnRate;

	public byte pointCount;
	public short[] xPoints;
	public short[] yPoints;

	public boolean vertical, onTrack;
	public int dir;
	// position in 8-bit fixed point
	public int fixedX, fixedY;
	public int deltaX, deltaY;
	public int targetAngle;
	public int pointIndex;

	public TileMap map;

	public PathFollower(byte pointCount, short[] xPoints, short[] yPoints, byte mode, TileMap map)
	{
		// Only the low two bits of mode are kept; mode 1 moves four times as fast as mode 0 (8192
		// against 2048), and modes 2 and 3 leave speedScale at 0.
		this.mode = (byte)(mode & 3);
		state = 1;
		if(this.mode == 0)
			speedScale = 2048;
		if(this.mode == 1)
			speedScale = 8192;
		turnRate = 200;
		this.pointCount = pointCount;
		this.xPoints = xPoints;
		this.yPoints = yPoints;
		this.map = map;
		resetPath();
	}

	public void resetPath()
	{
		state = 1;
		posX = xPoints[0];
		posY = yPoints[0];
		// Height is sampled once, at the first point, 5 above the terrain.
		posZ = map.getHeight(posX, posY) + 5;
		fixedX = posX << 8;
		fixedY = posY << 8;
		// A one-point path is finished at once, and move then does nothing.
		if(pointCount == 1)
		{
			finished = true;
			return;
		}
		finished = false;
		deltaX = (xPoints[1] << 8) - fixedX;
		deltaY = (yPoints[1] << 8) - fixedY;
		pointIndex = 1;
		targetAngle = TrigTable.atan2(deltaX, deltaY);
		heading = targetAngle;
		onTrack = true;
		velX = TrigTable.cos(heading) * speedScale;
		velY = TrigTable.sin(heading) * speedScale;
		// The angle band picks which remaining offset ends the segment: deltaY for 45 to 135 and
		// 225 to 315 degrees, deltaX otherwise, with dir as its sign.
		if(targetAngle > 45 && targetAngle < 135)
		{
			vertical = false;
			dir = 1;
		} else
		if(targetAngle > 225 && targetAngle < 315)
		{
			vertical = false;
			dir = -1;
		} else
		if(targetAngle >= 135 && targetAngle <= 225)
		{
			vertical = true;
			dir = 1;
		} else
		{
			vertical = true;
			dir = -1;
		}
	}

	public void move(int delta)
	{
		if(finished)
			return;
		if(onTrack)
		{
			int moveX = (velX * delta) >> 18;
			int moveY = (velY * delta) >> 18;
			fixedX += moveX;
			fixedY -= moveY;
			if(vertical)
			{
				deltaX -= moveX;
				// Once the tracked offset times dir turns positive, the segment ends and the next
				// waypoint is aimed at.
				if(deltaX * dir > 0)
					onTrack = false;
			} else
			{
				deltaY += moveY;
				if(deltaY * dir > 0)
					onTrack = false;
			}
			if(!onTrack)
			{
				// The modulo wraps the index, so after the last point the path heads back to point
				// 0.
				pointIndex = (pointIndex + 1) % pointCount;
				deltaX = (xPoints[pointIndex] << 8) - fixedX;
				deltaY = (yPoints[pointIndex] << 8) - fixedY;
				targetAngle = TrigTable.atan2(deltaX, deltaY);
				velX = TrigTable.cos(targetAngle) * speedScale;
				velY = TrigTable.sin(targetAngle) * speedScale;
				if(targetAngle > 45 && targetAngle < 135)
				{
					vertical = false;
					dir = 1;
				} else
				if(targetAngle > 225 && targetAngle < 315)
				{
					vertical = false;
					dir = -1;
				} else
				if(targetAngle >= 135 && targetAngle <= 225)
				{
					vertical = true;
					dir = 1;
				} else
				{
					vertical = true;
					dir = -1;
				}
			}
		} else
		{
			// Position does not change while turning. The difference is folded into -180..180 so
			// the shorter way is taken: target 10 and heading 350 give -340, folded to 20, a
			// positive turn.
			int angleDiff = targetAngle - heading;
			if(angleDiff > 180)
				angleDiff -= 360;
			if(angleDiff < -180)
				angleDiff += 360;
			if(angleDiff >= 0)
			{
				// With turnRate 200 and delta 50 the step is 10000 >> 10 = 9 degrees; when the
				// remaining angle fits in one step, the heading snaps to the target and travel
				// resumes.
				int turn = (turnRate * delta) >> 10;
				if(angleDiff <= turn)
				{
					heading = targetAngle;
					onTrack = true;
				} else
				{
					heading += turn;
				}
			} else
			if(angleDiff < 0)
			{
				int turn = (turnRate * delta) >> 10;
				if(angleDiff >= -turn)
				{
					heading = targetAngle;
					onTrack = true;
				} else
				{
					heading -= turn;
				}
			}
			if(heading >= 360)
				heading -= 360;
			if(heading < 0)
				heading += 360;
		}
		posX = fixedX >> 8;
		posY = fixedY >> 8;
	}
}
