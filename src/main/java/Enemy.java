/*
 * An enemy actor run as a per-frame state machine. update() reads the current state and moves
 * between idle (1), walking toward the player (4), waiting (10), attacking (11/12), returning home
 * (6), hit (100), dying (666) and removed (104). Every transition goes through setState, which
 * runs entry actions, may refuse the change, and then replays the state's animation via
 * updateFacing. receiveHit and receiveDamage force the hit state from outside. render draws the
 * sprite, a health bar and a rising damage number from the same health and params fields.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {
	int state;
	int timer = 0;
	// the state that script command 22 chose with modeFor; saved with the stage state
	int mode;
	private int damageFloatFrame=0;
	private static int[] contractStates={108,109,110,111};
	/**
	 * Runs setup with id and data, gives the enemy a fresh 35-slot params array, then inserts it
	 * into the layer at pos.
	 */
	public static Actor create(int id, int pos, int[] data) {
		Enemy enemy = new Enemy();		
		enemy.setup(id, data);
		enemy.params = new int[35];
		
		insertIntoLayer(enemy, pos);
		return enemy;
	}
	/**
	 * In the hit state 100 the superclass path is skipped and only the animator is advanced by
	 * frameDelta. The value returned is the delta that was applied.
	 */
	final int advanceAnimations() {
		int r = 0;
		if (100 == this.state) {
			r = GameScreen.frameDelta;
			if (this.animator != null) {
				this.animator.update(r);
			}
		} else {
			r = super.advanceAnimations();
		}
		return r;
	}
	/**
	 * Decides whether an attack may start now. Weapon type 2 always may, and so does a player
	 * within 2560 on both axes. Otherwise the angle to the player picks a quadrant; for example,
	 * angle 100 gives mask 8256 and facing 90, while 10 or 330 give 1028 and facing 0.
	 */
	private boolean hasClearPath() {
		Actor player = GameScreen.activePlayer;
		if (weaponSlots[weaponSlot] == null) {
			System.out.println("\ufffd\ufffd\u023b\u00fb\u05f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}

		if (weaponSlots[weaponSlot][1] == 2) {
			return true;
		}
		// Deltas run from the player to this enemy, but Math.abs below drops the sign, so the test
		// is a square box 2560 on each side of the player.
		int deltaX = this.posX - player.posX;
		int deltaY = this.posY - player.posY;
		// 检查距离
		if (Math.abs(deltaX) <= 2560 && Math.abs(deltaY) <= 2560) {
			return true;
		}
		int direction = this.facingMask;		
		int angle = GameScreen.computeAngle(this.posX, this.posY,
				player.posX, player.posY);
		int facingAngle = 0;

		if (angle >= 45 && angle < 315) {
			if (angle < 135 && angle >= 45) {
				direction = 8256;
				facingAngle = 90;
			} else if (angle < 225 && angle >= 135) {
				direction = 2304;
				facingAngle = 180;
			} else if (angle < 315 && angle >= 225) {
				direction = 4112;
				facingAngle = 270;
			}
		} else {
			direction = 1028;
			facingAngle = 0;
		}

		// Facing is only overwritten when isFacingOk accepts, so a failed check leaves the current
		// direction untouched.
		if (Actor.isFacingOk(this.weaponSlots[this.weaponSlot][1], facingAngle, angle)) {
			this.facingMask = direction;
			return true;
		}
		return false;
	}
	/**
	 * Copy of params[15], taken when state 10 is entered.
	 */
	private int waitTime;
	private static int[] labelTexts={104,105,106,107};
	/**
	 * Built when entering state 11 or 12; passed to createShot when the attack animation ends.
	 */
	private int[]enemyShotData;
	/**
	 * The updated flag makes repeat calls return at once until it is cleared. Animations and the
	 * timed label advance before the inactive and active checks, so an enemy that stops there
	 * still animates.
	 */
	final void update() {
		if(updated)return;
		updated=true;
		if (isFrozen())
			return;
		advanceAnimations();

		tickTimedLabel();
		if (isInactive())
			return;
		if (!isActive()) 
			return;
		if (!isActive())
			return;

		// Any drift from the home post in params[12..14] while alive switches to state 6 (return
		// home); weaponSlot 1 and 2 are treated as always at home and never return.
		if (!isBlocked() && state != 6) {
			boolean atHome = (this.weaponSlot == 1 || this.weaponSlot == 2) ? true
					: (this.posX == this.params[12])
							&& (this.posY == this.params[13])
							&& (this.facingMask == this.params[14]);
			if (atHome == false && !isDefeated()) {
				setState(6);
			}
		}
		switch (state) {
		default:
			break;
		case 6:
			reachTarget();
			// Arrival is accepted within 512 on both axes. For example, being 300 off in x and 0
			// in y snaps the position and facing to params[12..14] and returns to idle.
			if(Math.abs(posX-params[12])<512&&Math.abs(posY-params[13])<512){
				this.posX=this.params[12];
				this.posY=this.params[13];
				this.facingMask=this.params[14];
				setState(1);
				return;
			}
			break;
		case 1: {
			// An outcode of -1 means the player is inside the rectangle offset by params[3],[4]
			// from the enemy, with size params[5],[6]. An attack is tried first, then a step, and
			// otherwise idle is re-entered, which replays its animation.
			boolean playerInZone = GameScreen.outcode(GameScreen.activePlayer.posX, GameScreen.activePlayer.posY,this.posX + this.params[3], this.posY + this.params[4],this.params[5], this.params[6])==-1?true:false;
			if (playerInZone) {
				if (hasClearPath()) {
					setState(11);
					break;
				}
				if (stepTowardTarget()) {
					setState(4);
					break;
				}
				setState(1);
			}
		}break;
		case 4: {
			chooseLabel(labelTexts, 10);
			boolean advanced = reachTarget();
			if (hasClearPath()) {
				
				setState(10);
			} else {
				// When reachTarget reports a finished move and no further tile can be stepped to,
				// the enemy goes back to idle.
				if (advanced && !stepTowardTarget()) {
					setState(1);
					
				}
			}
		}break;
		case 10: {
			// State 10 waits params[15] ticks, measured from lastTick set on entry, before choosing
			// attack, step or idle again.
			if (GameCanvas.frameCount - this.lastTick > waitTime) {
				if (hasClearPath()) {
					setState(11);
					break;
				}
				if (stepTowardTarget()) {
					setState(4);
					break;
				}
				setState(1);
			}
		}break;
		case 11:
		case 12:
			// The shot is fired only once the attack animation has finished, using the data
			// prepared in setState; the enemy then waits in state 10.
			if (animator.isFinished()) {
				Actor.createShot(enemyShotData,this.weaponSlots[weaponSlot][5],false);
				setState(10);
			}
			break;
		case 100: {
			// At the end of the hit reaction, an enemy with no hp goes to the death animation
			// (666); otherwise it goes to the wait state.
			if (animator.isFinished()) {
				if (isDefeated()) {
					setState(666);
				} else {
					setState(10);
				}
			}
		}break;
		case 666:
			if(animator.isFinished()){
				setState(104);
			}
			break;
		case 104: 
			// After the final animation this plays entry params[16], calls dropTarget (which
			// zeroes health and sets 104 again), counts the enemy in stageResults[3] and raises
			// object event 1.
			if(animator.isFinished()){
				Actor.playEntry(params[16]);
				dropTarget();
				GameScreen.stageResults[3]++;
				GameScreen.notifyObjectEvent(1);
			}
			break;
		}

		// params[31] grows by frameDelta each update and stops growing once it reaches 7000.
		if (this.params[31] < 7000) {
			this.params[31] += GameScreen.frameDelta;
		}
		updateWeaponTimers(this);
	}
	/**
	 * Takes one tile-sized step toward the player. The angle band sets an order of the four
	 * neighbouring tiles to try; angle 30, for example, tries x+1, then y+1, y-1 and x-1. Only one
	 * axis ever changes, so the step is never diagonal. The return value is false when no
	 * neighbour is walkable or the angle is above 360.
	 */
	private boolean stepTowardTarget() {
		int nextX, nextY;
		int angle;
		Actor player = GameScreen.activePlayer;
		
		angle = GameScreen.computeAngle(this.posX, this.posY, player.posX, player.posY);

		int tileX = GameScreen.toTile(this.getPixelX());
		int tileY = GameScreen.toTile(this.getPixelY());
		nextX = tileX;
		nextY = tileY;
		
		if (angle <= 45) {
			if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;
			}else if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;				
			}else if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;
			}else if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}
		}
		else if(angle <= 90){
			if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;
			}else if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}else if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;	
			}else if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;
			}
		}
		else if (angle <= 135){
			if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;	
			}else if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}else if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;				
			}else if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;
			}
		}
		else if (angle <= 180){
			if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;
			}else if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;				
			}else if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;
			}else if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}
		}
		else if (angle <= 225){
			if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}else if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;
			}else if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;
			}else if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;
			}
		}
		else if (angle <= 270){
			if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;
			}else if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;
			}else if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}else if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;
			}
		}
		else if ( angle <= 315){
			if(GameScreen.isWalkable(nextX, nextY-1)){
				nextY-=1;				
			}else if(GameScreen.isWalkable(nextX+1, nextY)){
				nextX+=1;
			}else if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;
			}else if(GameScreen.isWalkable(nextX, nextY+1)){
				nextY+=1;
			}
		}
		else if (angle <= 360){
			if(GameScreen.isWalkable(nextX-1, nextY)){
				nextX-=1;			
			}else{
				if(GameScreen.isWalkable(nextX, nextY+1)){
					nextY+=1;
				}else if(GameScreen.isWalkable(nextX, nextY-1)){
					nextY-=1;				
				}else if(GameScreen.isWalkable(nextX+1, nextY)){
					nextX+=1;
				}
			}
		}
		int targetX = this.getPixelX();
		int targetY = this.getPixelY();
		int direction = 0;
		if (nextX == tileX && nextY == tileY) {
			return false;
		}
		// Exactly one axis differs here, so one of these branches always sets both the direction
		// and a 16-pixel offset.
		if(nextX==tileX){	
			if(nextY<tileY){
				targetY-=16;
				direction=1028;
			}else{
				targetY+=16;
				direction=2304;
			}
		}else if(nextY==tileY){
			if(nextX<tileX){
				targetX-=16;
				direction=4112;
			}else{
				targetX+=16;
				direction=8256;
			}
		}

		this.setDirection(direction);
		this.moveTo(targetX, targetY, 64, 0);
		return true;
	}

	/**
	 * The dealt amount varies by up to an eighth of damage either way; damage 80 draws from a
	 * range of -10 to 10 around 80. Health is clamped at 0, and the hit state is always entered.
	 */
	final boolean receiveDamage(int damage) {
		int range = (-(damage >> 3));
		this.damageNumber = (damage + GameCanvas.randomRange(range,
				+(damage >> 3)));
		this.health = (health - this.damageNumber);
		// damageFloatFrame is the float counter for the damage number, so it is reset to start a new
		// float.
		damageFloatFrame=0;
		if (this.health < 0) {
			this.health = 0;
		}
		setState(100);
		return true;
	}

	/**
	 * Hits on an enemy that is already defeated are refused; otherwise the enemy turns to the
	 * given direction before taking damage.
	 */
	final boolean receiveHit(int direction, int damage) {
		if (this.isDefeated() || this.health < 0) {
			return false;
		}
		this.setDirection(direction);
		return this.receiveDamage(damage);
	}

	/**
	 * Maps dir mod 4 to the masks 1028, 8256, 2304 and 4112. A negative dir gives a negative
	 * remainder and falls to the default, 2304.
	 */
	static int directionFlag(int dir) {
		switch (dir % 4) {
		case 0:
			return 1028;
		case 1:
			return 8256;
		case 2:
			return 2304;
		case 3:
			return 4112;
		default:
			return 2304;
		}
	}

	/**
	 * A frozen enemy is reset straight to removed. Otherwise it refills to params[27] and goes
	 * idle, and if params[27] is 0 or less it counts as defeated and drops to 104.
	 */
	public final void resetState() {
		if (isFrozen()) {
			this.health = 0;
			setState(104);
			return;
		}
		// params[27] holds maximum hp; it is also the divisor for the health bar.
		this.health = this.params[27];
		setState(1);
		if (isDefeated())
			setState(104);
		updateFacing();
		if (this.needsSettle())
			settle();
	}

	final boolean isDead() {
		if (this.state == 666) {
			return true;
		} else {
			return false;
		}

	}

	final boolean isDefeated() {
		// An enemy counts as defeated when out of hp or in state 104, even if hp is still positive.
		if (this.health > 0 && this.state != 104) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Mask bits are tested in the order 4112, 8256, 1028, 2304, so a mask with several bits set
	 * takes the first match. The index (3, 1, 0, 2) is added to base.
	 */
	private int directionOffset(int base) {
		int result = 0;
		if ((this.facingMask & 4112) != 0)
			result = 3;
		else if ((this.facingMask & 8256) != 0)
			result = 1;
		else if ((this.facingMask & 1028) != 0)
			result = 0;
		else if ((this.facingMask & 2304) != 0)
			result = 2;
		return result + base;
	}

	final void setDirection(int direction) {
		this.facingMask = direction;
	}

	/**
	 * The first mapping (1, 3, 0, 2) is used only for states not listed below; listed states take
	 * directionOffset's mapping instead. The attack, hit and death states pass animMode 1, the
	 * rest -1, and getFrameOffset shifts every frame.
	 */
	private int updateFacing() {
		int frame = 0;
		if ((this.facingMask & 4112) != 0)
			frame = 1;
		else if ((this.facingMask & 8256) != 0)
			frame = 3;
		else if ((this.facingMask & 1028) != 0)
			frame = 0;
		else if ((this.facingMask & 2304) != 0)
			frame = 2;

		int animMode = -1;
		// params[0] == 1 leaves the current frame unchanged.
		if (this.params[0] == 1) {
			return -1;
		}
		switch (this.state) {
		case 1:
		case 10:
			frame = directionOffset(0);
			break;

		case 4:
		case 6:
			frame = directionOffset(4);
			break;

		case 11:
			frame = directionOffset(12);
			animMode = 1;
			break;
		case 12:
			frame = directionOffset(16);
			animMode = 1;
			break;
		case 100:
			frame = directionOffset(20);
			animMode = 1;
			break;
		case 104:
			animMode = 1;
			frame = directionOffset(28);
			break;
		case 666:
			animMode = 1;
			frame = directionOffset(24);
			break;
		}

		this.playAnimation(getFrameOffset() + frame, animMode);

		return 0;
	}

	/**
	 * The state whose animation group in updateFacing holds animation anim (offset excluded);
	 * the walk group gives 4, an unknown group the idle state 1.
	 */
	static int modeFor(int anim) {
		// Each group holds four directional frames, so anim 13 is in group 3 and gives 11; groups
		// 0 and 2 both give 1.
		switch (anim >> 2) {
		case 1:
			return 4;
		case 3:
			return 11;
		case 4:
			return 12;
		case 5:
			return 100;
		case 6:
			return 666;
		case 7:
			return 104;
		default:
			return 1;
		}
	}

	final void setMode(int mode) {
		this.mode = mode;
	}

	final int getFrameOffset() {
		int type = weaponSlots[weaponSlot][0];
		// Weapon type 11 selects a second animation set that starts 44 frames later.
		if (type == 11)
			return 44;
		return 0;
	}

	final boolean isMovable() {
		if (!isOnScreen() || this.isDefeated() || this.isDead() || !this.isSelectable())
			return false;

		return true;
	}

	/**
	 * Entry actions run before state is stored. An attack is refused, leaving the state and
	 * animation untouched, when the player is not attackable or the weapon is not ready. Weapon
	 * type 2 turns 11 into 12, and missing shot data falls back to idle.
	 */
	private void setState(int state) {
		if (state == 11) {
			if (!GameScreen.activePlayer.isAttackable()) {
				return;
			}
			switch (this.weaponSlots[this.weaponSlot][1]) {
			case 2:
				state = 12;
				break;
			}
		}
		switch (state) {
		case 11:
		case 12:{
			if (!Actor.isWeaponReady(this, this.weaponSlot)) {
				return;
			}
			this.params[20] -= GameScreen.frameDelta;
			this.enemyShotData = Actor.buildShotData(this, false);
			if (this.enemyShotData == null) {
				this.setState(1);
				return;
			}
		}break;

		case 6: {
			int deltaX;
			int deltaY;
			deltaX = this.params[12];
			deltaY = this.params[13];
			int direction = 0;

			deltaX -= this.posX;
			deltaY -= this.posY;

			// The facing follows the larger axis of the offset to home, and ties go to x. Home
			// 1000 left and 300 up gives 4112; a zero offset leaves the mask at 0.
			if (Math.abs(deltaY) > Math.abs(deltaX)) {			
				if (deltaY < 0) {
					direction = 1028;
				} else if (deltaY > 0) {
					direction = 2304;
				}
			} else if (deltaX < 0) {
				direction = 4112;
			} else if (deltaX > 0) {
				direction = 8256;
			}
			this.facingMask = direction;
			this.moveTo(GameCanvas.fromFixed(this.params[12]),GameCanvas.fromFixed(this.params[13]), 64, 0);
		}break;

		case 4: {
			// An existing move target is kept; only a missing one is aimed at the player's current
			// position.
			if (this.moveTarget == null) {
				int x = GameScreen.activePlayer.posX;
				int y = GameScreen.activePlayer.posY;
				this.moveTo(GameCanvas.fromFixed(x), GameCanvas.fromFixed(y),64, 0);
			}
		}break;

		case 10: {
			Actor.faceTowards(this, GameScreen.activePlayer);
			// Resets the shared Actor.tickCount and records the entry frame that state 10 measures
			// its wait from.
			Actor.tickCount = 0;
			this.lastTick = GameCanvas.frameCount;
			this.waitTime = this.params[15];
		}break;

		case 104: {
			this.params[20] = 5000;
		}break;
		}

		this.state = state;
		this.updateFacing();
	}

	final void dropTarget() {
		super.dropTarget();
		this.health = 0;
		this.setState(104);
		this.settle();
	}

	/**
	 * Without bounds, the fixed-point position is compared to the camera directly. With bounds,
	 * pixel edges are compared to a 360 by 320 view, and any overlap counts as on screen.
	 */
	public final boolean isOnScreen() {
		int[] bounds = getScreenBounds();
		if (bounds == null) {
			if (posX < GameScreen.camX || posY < GameScreen.camY
					|| posX > GameScreen.camX + 92160
					|| posY > GameScreen.camY + 81920)
				return false;

			return true;
		}	
		
		
		// params[21] bit 0x20 widens the visible area by half a screen on every side, so large
		// enemies stay active just off screen.
		if((params[21] & 0x20 )!=0 ){
			if(bounds[2] < GameCanvas.fromFixed(GameScreen.camX)-180||bounds[3] < GameCanvas.fromFixed(GameScreen.camY)-160||
					bounds[0] > GameCanvas.fromFixed(GameScreen.camX) + 360+180||bounds[1] > GameCanvas.fromFixed(GameScreen.camY)+320+160){
						return false;
		}
			return true;
		}else{	
			if(bounds[2] < GameCanvas.fromFixed(GameScreen.camX)||bounds[3] < GameCanvas.fromFixed(GameScreen.camY)||
			   bounds[0] > GameCanvas.fromFixed(GameScreen.camX) + 360||bounds[1] > GameCanvas.fromFixed(GameScreen.camY)+320){
							return false;
			}
			return true;
		}		
	}

	/**
	 * Nothing is drawn when the enemy is frozen, inactive or has flag 64. Frame 0 of the hit
	 * animation uses palette 1, so each hit shows a one-frame flash.
	 */
	public final void render() {
		if (isFrozen())
			return;
		if (isInactive())
			return;
		if (hasFlag(64))
			return;

		this.computeScreenPos();
		GameScreen.drawIconCentered(this.screenX, this.screenY);
		if (this.state == 100 && this.animator.getFrame() == 0)
			this.paletteIndex = 1;
		else
			this.paletteIndex = 0;

		animator.sprite.setPalette(paletteIndex);
		animator.setPosition(this.screenX, this.screenY);
		animator.draw();
		GameScreen.drawTiles(this);

		if (!GameScreen.hasEvent()) {
			if (GameScreen.isCommandActive() || GameScreen.isCommandWaiting())
				return;

			int barX = this.screenX - 15;
			int barY = this.screenY - 60;
			// The bar is 29 pixels when full; 50 hp of 200 fills 50*29/200 = 7 pixels.
			int filled = this.health * 29 / this.params[27];

			// Clamping to 330 and 316 keeps the 30 by 4 bar inside the same 360 by 320 view that
			// isOnScreen uses.
			if (barX < 0) {
				barX = 0;
			} else if (barX > 330) {
				barX = 330;
			}

			if (barY < 0) {
				barY = 0;
			} else if (barY > 316) {
				barY = 316;
			}

			GameCanvas.graphics.setColor(0xFFFFFF);

			GameCanvas.graphics.drawRect(barX, barY, 30, 4);

			GameCanvas.graphics.setColor(0xFF0000);
			GameCanvas.graphics.fillRect(barX + 1, barY + 1, filled, 3);

			if (this.damageNumber > 0) {
				GameScreen.spriteSet[5].setPalette(10);
				GameScreen.spriteSet[5].drawString(GameCanvas.graphics, "-"+this.damageNumber, this.screenX, this.screenY - 60 - (this.damageFloatFrame << 1), 0, true);

				++this.damageFloatFrame;

				// The number rises 2 pixels per drawn frame and is cleared once damageFloatFrame
				// reaches 8, so it climbs at most 14 pixels.
				if ((this.damageFloatFrame >> 3) > 0) {
					this.damageNumber = 0;
					this.damageFloatFrame = 0;
				}
			}
		}
	}
};
