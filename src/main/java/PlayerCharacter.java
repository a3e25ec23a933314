/*
 * Runs the player actor each frame. For the active player, update reads the direction and fire
 * keys and scans the actor's layer for enemies, chests and items in reach, then steps a state
 * machine. setState runs one-time entry actions for a state (melee hits, shot data, state 15
 * setup), derives speedX and speedY, and hands off to updateAnimation to pick the clip. update
 * then moves the actor in fixed-point steps of at most 8 pixels, clamped to the view and sliding
 * along blocked areas. The other methods handle damage, healing, scripted moveTo and the floating
 * damage number drawn by render.
 */
import javax.microedition.lcdui.Graphics;

/**
 * State codes as the code uses them: 0 idle, 1 melee, 2 accelerate, 3 decelerate, 4 final
 * animation then game over, 5 cooldown into idle, 9 shoot, 10 throw from slot 1, 11 entered when a
 * blocked direction is found, 12 turn, 13 hit, 14 pick up, 15 move along coverDirection, 17 death
 * animation.
 */
public class PlayerCharacter extends Actor{
	int state;
	/**
	 * Static, so it is shared by every instance; it grows by frameDelta while both speeds are zero
	 * and is reset by any movement.
	 */
	private static int idleTime = 0;
	/**
	 * Facing at the last state entry; setState reruns entry actions when the facing differs, even
	 * if the state is the same.
	 */
	private int lastFacing = 0;
	private int speedX = 0;
	private int speedY = 0;
	/**
	 * Time accumulated in state 2, reset only when state 2 is entered from another state; 800 or
	 * more switches to state 3.
	 */
	private int stateTimer = 0;
	/**
	 * Update count left in state 5 before returning to idle; set to 8 when state 3 comes to rest.
	 */
	private int cooldown = 0;
	/**
	 * Sign (-1 or 1) applied to each step of the movement loop, derived from facingMask by
	 * setDirection.
	 */
	private int dirX = 1;
	private int dirY = 1;
	/**
	 * Counts updates in states 0 and 5 to time the idle animation; reset on entry to state 0.
	 */
	private int idleFrames = 0;
	/**
	 * Reset to 0 after a magazine refill; isReloaded compares it with params[8].
	 */
	int reloadTimer = 0;
	/**
	 * Subtracted from each hit before the random spread in applyDamage.
	 */
	int armor = 0;
	// the shop tier kept in slot 6 of the saved player values
	int progress = 0;
	
	int money = 0;
	int maxSpeed = 0;
	// the held direction code, read by the camera look-ahead
	int keys;
	// read from the player record of the level script
	int priority;
	/**
	 * Invulnerability time, reduced by frameDelta each update; takeHit ignores hits while it is
	 * positive.
	 */
	private int hitCooldown = 0;
	int meleeDamage = 0;
	/**
	 * Render calls since the damage number appeared; drives its upward drift and removal.
	 */
	private int damageTextOffset = 0;
	/**
	 * Recomputed on every controlled update by the target scan; chooses melee over shooting when
	 * fire is tapped.
	 */
	private boolean meleeInRange = false;
	private boolean dead = false;
	private Panel soundEffects = null;
	private Actor pickup = null;
	Enemy partner = null;
	/**
	 * Result of GameScreen.getBlockedDirection; state 11 compares facing and input with it, and
	 * state 15 moves along it.
	 */
	public int coverDirection;
	/**
	 * Fixed-point distance covered in state 15, added in 1536 steps.
	 */
	private int turnProgress;
	public static boolean showDebug = false;
	/**
	 * Static list of up to 10 actors found by the last scan; entering state 1 damages every
	 * non-null entry.
	 */
	private static Actor[] nearbyTargets = new Actor[10];
	private static int nearbyTargetCount = 0;
	/**
	 * Last clip and loop mode passed to playAnimation, so repeated setState calls do not restart a
	 * running animation.
	 */
	private int lastAnim;
	private int lastLoopMode;

	/**
	 * Builds the player from the script values, then links it into the given layer before
	 * returning it.
	 */
	public static Actor create(final int actorType, final int layer, final int[] values) {
		final PlayerCharacter player = new PlayerCharacter();
		player.setup(actorType, values);
		Actor.insertIntoLayer(player, layer);
		return player;
	}

	/**
	 * True only while player control is on and this actor has the same id as
	 * GameScreen.activePlayer; other players get no input, scan or fire checks.
	 */
	private boolean isControlled() {
		if (!GameScreen.playerControl) {
			return false;
		}
		if (GameScreen.activePlayer != null) {
			if (GameScreen.activePlayer.id == this.id) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * True in states 4 and 17; takeHit refuses damage in both.
	 */
	final boolean isStunned() {
		if (this.state != 4 && 17 != this.state) {
			return false;
		}
		return true;
	}

	/**
	 * Only state 11 restricts direction; e.g. facing 1028 with angle 180 gives false, while 90 or
	 * 270 give true because the bounds are strict.
	 */
	public static boolean canMoveInDirection(final int actorState, final int facing, final int angle) {
		if (actorState != 11) {
			return true;
		}

		switch (facing) {
		case 1028: {
			if (angle > 90 && angle < 270) {
				return false;
			}
			break;
		}
		case 2304: {
			if (angle < 90 || angle > 270) {
				return false;
			}
			break;
		}
		case 4112: {
			if (angle > 0 && angle < 180) {
				return false;
			}
			break;
		}
		case 8256: {
			if (angle > 180 && angle < 360) {
				return false;
			}
			break;
		}
		}
		return true;
	}

	@Override
	final void update() {
		// Guards against a second update in the same frame once the flag is set.
		if (this.updated) {
			return;
		}
		this.updated = true;

		if (isInactive()) {
			return;
		}

		this.advanceAnimations();

		// 倒数 受击无敌的时间
		if (this.hitCooldown > 0) {
			this.hitCooldown -= GameScreen.frameDelta;
		}

		this.tickTimedLabel();

		// While a scripted move target is pending and not yet reached, no input or state logic
		// runs.
		if (!this.reachTarget())
			return;

		if (!this.canAct()) {
			return;
		}

		// 按住的方向
		int tapDir = 0;
		// 按下的方向
		int heldDir = 0;
		// Cleared before the scan so a stale value never triggers melee; players that are not
		// controlled keep it false.
		this.meleeInRange = false;
		if (this.isControlled()) {// 如果是玩家主角

			// 方向，0表示停止，否则可以移动
			int dir = 0;

			// 玩家处于状态11时，按住7、9、13、15键不算移动
			if (GameScreen.activePlayer.state != 11 || !GameCanvas.isKeyDown(7) && !GameCanvas.isKeyDown(9)
					&& !GameCanvas.isKeyDown(13) && !GameCanvas.isKeyDown(15)) {
				if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) {
					dir = 1028;
				} else if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) {
					dir = 2304;
				} else if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
					dir = 4112;
				} else if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
					dir = 8256;
				}
			}

			// tapDir comes from isKeyDown; heldDir comes from isKeyPressed and is read only when
			// no isKeyDown direction was found.
			tapDir = dir;

			// 没有按住方向时才取按下的方向
			if (tapDir == 0) {
				dir = 0;
				if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
					dir = 1028;
				} else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
					dir = 2304;
				} else if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10)) {
					dir = 4112;
				} else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
					dir = 8256;
				}
				heldDir = dir;
			}

			this.pickup = null;
			// Walks this layer's linked list, reading next first; only actors that are not
			// inactive are considered.
			Actor actor = Actor.layerHeads[this.layerIndex];
			Panel.setPanelMode(0);
			Panel.setPanelFlags(0);
			PlayerCharacter.clearNearbyTargets();
			// 索敌：收集范围内的敌人和宝箱，并寻找可拾取的物品
			while (actor != null) {
				Actor next = actor.next;
				if (!actor.isInactive()) {
					if (actor.type == 12) {
						Enemy e;

						// 攻击范围内 不能攻击死亡、隐藏
						if (!(e = (Enemy) actor).isDefeated() && !e.isDead() && e.isMovable()
								&& GameScreen.approxHypot((getPixelX() - e.getPixelX()), (getPixelY() - e.getPixelY())) <= 32) {
							// The nearbyTargets array holds 10 entries with no bounds check; more than
							// 10 targets in range would overflow it.
							addNearbyTarget(e);

							// 范围内有敌人 就会进入攻击动作
							this.meleeInRange = true;
						}
					} else if (actor.type == 14 && actor.isSelectable()
							&& GameScreen.rectsIntersect(actor.getCollisionBox(), actor, this.spriteBox, this)) {
						// 宝箱
						addNearbyTarget(actor);
						// 范围内有宝箱就认为是攻击 按下开宝箱
						this.meleeInRange = true;
					}
					// 物品可以捡
					else if (this.pickup == null && actor.type == 16 && actor.canHit(this)) {
						// Only the first item that passes canHit is kept as the pickup.
						this.pickup = actor;
					}
				}
				actor = next;
			}
			// Outside the listed busy states, a blocked direction within 32 pixels switches to
			// state 11.
			if (this.state != 11 && this.state != 9 && this.state != 1 && this.state != 10 && this.state != 12
					&& this.state != 15 && this.state != 4 && this.state != 17 && this.state != 13) {
				this.coverDirection = GameScreen.getBlockedDirection(this.getPixelX(), this.getPixelY(), 32);
				if (this.coverDirection > 0) {
					this.setState(11);
				}
			}
		}

		// Exposes the isKeyPressed direction; zero for players that are not controlled.
		this.keys = heldDir;
		switch (this.state) {
		// Falls through into case 0, so the idle input checks also run during the cooldown.
		case 5: {
			if (this.cooldown > 0) {
				this.cooldown--;
				if (this.cooldown <= 0) {
					this.setState(0);
				}
			}
			// 继续执行闲置逻辑
		}
		case 0: {
			// 带枪闲置 计时 创建转弹动画
			if (this.idleFrames % 81 == 80) {
				this.idleFrames = 0;
				this.playAnimation(this.animFor(44), 1);
			}
			this.idleFrames++;

			// Priority is isKeyPressed direction, then isKeyDown direction, then tapped fire, then
			// held fire.
			if (heldDir != 0) {// 有按下的方向
				this.setDirection(heldDir);

				// 进入移动状态
				this.setState(2);
			} else if (tapDir != 0) {// 点动，走动
				this.setDirection(tapDir);
				// 动画
				this.setState(this.state);
			} else if (this.isFireTapped()) {// 按下开火键
				if (this.pickup != null) {// 附近有可拾取的物品
					this.setState(14);

				} else if (this.meleeInRange) {// 在攻击范围内
					this.setState(1);

				} else {// 都不满足 就射击
					this.setState(9);
				}
			} else if (this.isFireHeld()) {// 短按开火键
				this.setState(9);
			}

			// 扔手雷
			if ((GameCanvas.isKeyDown(6) || GameCanvas.isKeyDown(18)) && weaponSlots[1][2] != 0)
				this.setState(10);

			break;
		}
		case 1: {
			// 攻击动画结束 回到闲置状态
			if (this.animator.isFinished()) {
				this.setState(0);
			}
			break;
		}
		// A new direction that is not the reverse is taken, e.g. facing 1028 with 2304 pressed
		// gives 3332 on the vertical mask and is rejected; otherwise the state goes to 3 after 800
		// of accumulated time, else to 5.
		case 2: {

			// 计时（准备奔跑）
			if (this.stateTimer <= 800)
				this.stateTimer += GameScreen.frameDelta;

			// 按下了新的方向，且不与当前方向相反
			if (heldDir != 0 && ((heldDir | this.facingMask) & 3332) != 3332 && ((heldDir | this.facingMask) & 12368) != 12368) {
				this.setDirection(heldDir);
				this.setState(2);
			} else if (this.stateTimer >= 800) {
				this.setState(3);
			} else {
				this.setState(5);
			}
			break;
		}
		// With no new direction pressed, setState(3) lowers speed by 10 per call until both axes
		// are 0, then state 5 is entered with an 8-update cooldown.
		case 3: {
			if (heldDir == 0) {
				if (tapDir != 0) {
					this.setDirection(tapDir);
				}
				if (this.speedX == 0 && this.speedY == 0) {
					this.cooldown = 8;
					this.setState(5);
					break;
				}
				this.setState(3);
				break;
			}
			this.setDirection(heldDir);
			// A new press restores full speed 21 on the facing axes before returning to state 2.
			if ((this.facingMask & 12368) != 0) {
				this.speedX = 21;
			}
			if ((this.facingMask & 3332) != 0) {
				this.speedY = 21;
			}
			this.setState(2);
			break;
		}
		// Waits for the one-shot animation started by state 17 before ending the game.
		case 4: {
			if (this.animator.isFinished()) {
				GameScreen.gameOver();
			}
			break;
		}
		case 9:
		case 10: {
			if (this.animator.isFinished()) {
				// A grenade count of -1 is never reduced.
				if (this.state == 10) {
					if (this.weaponSlots[1][2] > 0) {
						this.weaponSlots[1][2]--;
					}
				} else {
					// Magazine count; when it is empty, a reserve unit is used to refill it from
					// the table. When no reserve is left after this one, both counts are zeroed
					// and event 137 is sent instead. A count of -1 never runs out.
					weaponSlots[0][3]--;
					if (weaponSlots[0][3] <= 0) {
						final int reserveAfter = weaponSlots[weaponSlot][2] - 1;
						if (reserveAfter > 0 || weaponSlots[weaponSlot][2] == -1) {
							// 数量
							if (weaponSlots[weaponSlot][2] > 0) {
								weaponSlots[weaponSlot][2]--;
							}
							// 最大数量
							final int weaponKind = weaponSlots[0][0];
							weaponSlots[0][3] = GameScreen.getRowCCell(weaponKind, 8);
							this.reloadTimer = 0;
							int reloadTime;
							if ((reloadTime = this.params[8]) != 0) {
								this.setTimedLabel(140, reloadTime, 0, 0);
							}
						} else {
							weaponSlots[weaponSlot][2] = 0;
							weaponSlots[weaponSlot][3] = 0;
							this.setTimedLabel(137, 2500, 0, 0);
						}
					}
				}
				// 射击目标
				Actor.createShot(this.shotData, this.weaponSlots[this.weaponSlot][5], false);
				// Held fire with a non-empty magazine in the current slot replays the shot clip
				// and stays in the state, so the next shot comes when it finishes.
				if (this.isFireHeld() && weaponSlots[weaponSlot][3] != 0) {
					this.playAnimation(this.animFor(12), 1);
					break;
				}
				this.setState(0);
			}
			break;
		}
		// Any isKeyDown direction is handled first and ends the case, so the grenade check below
		// only runs when no such direction is down.
		case 11: {
			// 有移动 转到移动的方向
			if ((tapDir & 0x3d5f) != 0) {
				// Facing away from coverDirection starts the turn state; facing along it only
				// refreshes the clip.
				setDirection(tapDir);

				// 如果朝向不是索敌的方向 就转动成朝向
				if (facingMask != coverDirection) {
					setState(12);
					break;
				} else {
					updateAnimation();
				}
				break;
			}

			// 按下的方向等于索敌方向
			if (heldDir == this.coverDirection) {
				// 默认不移动
				boolean canStep = false;
				// Reached only from state 11, so the probe below always runs.
				if (this.state != 11) {
					canStep = false;
				} else {
					boolean blocked = false;
					boolean blockedSoFar;
					int tilesAhead;
					if (this.state == 11 || this.state == 15) {

						// Example for 1028: the tile row 3 above the player's tile is tested at
						// pixel columns x - 8, x and x + 7; if any carries flag 173 the step is
						// refused.
						switch (this.coverDirection) {
						case 1028: {
							blockedSoFar = GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX()),
									GameScreen.toTile(this.getPixelY()) - (tilesAhead = 3), 173);
							blockedSoFar = (blockedSoFar
									|| GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX() - 8),
											GameScreen.toTile(this.getPixelY()) - tilesAhead, 173));
							blocked = (blockedSoFar
									|| GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX() + 7),
											GameScreen.toTile(this.getPixelY()) - tilesAhead, 173));
							break;
						}
						case 2304: {
							blockedSoFar = GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX()),
									GameScreen.toTile(this.getPixelY()) + (tilesAhead = 3), 173);
							blockedSoFar = (blockedSoFar
									|| GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX() - 8),
											GameScreen.toTile(this.getPixelY()) + tilesAhead, 173));
							blocked = (blockedSoFar
									|| GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX() + 7),
											GameScreen.toTile(this.getPixelY()) + tilesAhead, 173));
							break;
						}
						case 4112: {
							blockedSoFar = GameScreen.hasTileFlag(GameScreen.toTile(this.getPixelX()) - (tilesAhead = 3),
									GameScreen.toTile(this.getPixelY()), 173);
							blockedSoFar = (blockedSoFar
									|| GameScreen.hasTileFlag(
											GameScreen.toTile(this.getPixelX()) - tilesAhead,
											GameScreen.toTile(this.getPixelY() - 8), 173));
							blocked = (blockedSoFar
									|| GameScreen.hasTileFlag(
											GameScreen.toTile(this.getPixelX()) - tilesAhead,
											GameScreen.toTile(this.getPixelY() + 7), 173));
							break;
						}
						case 8256: {
							blockedSoFar = GameScreen.hasTileFlag(
									GameScreen.toTile(this.getPixelX()) + (tilesAhead = 3),
									GameScreen.toTile(this.getPixelY()), 173);
							blockedSoFar = (blockedSoFar
									|| GameScreen.hasTileFlag(
											GameScreen.toTile(this.getPixelX()) + tilesAhead,
											GameScreen.toTile(this.getPixelY() - 8), 173));
							blocked = (blockedSoFar
									|| GameScreen.hasTileFlag(
											GameScreen.toTile(this.getPixelX()) + tilesAhead,
											GameScreen.toTile(this.getPixelY() + 7), 173));
							break;
						}
						}
					} else {
						blocked = canStep;
					}

					// 前方没有阻挡才移动
					canStep = !blocked;
				}

				// A free probe enters state 15, which points facingMask at coverDirection.
				if (canStep) {
					this.setState(15);
					break;
				}
				break;
			}
			else if (heldDir != 0)
			{
				setDirection(heldDir);
				if (facingMask != coverDirection)
				{
					setState(12);
					break;
				}
				updateAnimation();
				break;
			}
			else if (isFireTapped())
			{
				if (meleeInRange)
				{
					setState(1);
				}
				else
				{
					setState(9);
				}
				break;
			}
			else if (isFireHeld())
			{
				setState(9);
				break;
			}
			if ((GameCanvas.isKeyDown(6) || GameCanvas.isKeyDown(18)) && weaponSlots[1][2] != 0) {
				setState(10);
			}
			break;
		}
		// setState(12) each frame keeps the speed ramp of state 2 running; updateAnimation does
		// not restart the clip, so isFinished can become true.
		case 12: {
			// 转身动画播放，播放结束 闲置
			this.setState(12);
			if (this.animator.isFinished()) {
				this.setState(0);
			}

			break;
		}

		// Zero health leads to 17, then 4, then game over; otherwise idle is resumed on the next
		// update.
		case 13: {
			if (this.health <= 0) {
				this.setState(17);
				break;
			}

			this.setDirection(this.facingMask);

			this.setState(0);
			break;
		}

		// Consumes the remembered pickup, if any, and always returns to idle in the same update.
		case 14: {
			final Actor target;
			if ((target = this.pickup) != null) {
				final int itemId = target.params[6];
				final int itemKind = GameScreen.getRowACell(itemId, 2);
				if (target != null) {
					// Row A cell 2 selects the effect: 0 heals, 4 counts stage result 1 and sends
					// event 2, 2 adds ammo.
					if (itemKind == 0) {
						final int amount = GameScreen.getRowACell(itemId, 5);
						final int factor = GameScreen.getRowACell(itemId, 6);
						// Heals a percentage of maximum HP, e.g. cells 5 and 20 with params[3] =
						// 200 give 200 * 100 / 100 = 200.
						this.heal(this.params[3] * (amount * factor) / 100);
					}
					else if (itemKind == 4) {
						++GameScreen.stageResults[1];
						GameScreen.notifyObjectEvent(2);
					} else if (itemKind == 2) {
						final int amount = GameScreen.getRowACell(itemId, 5);
						// Item id 1 refills slot 1 and id 2 refills slot 0; other ids of kind 2
						// add nothing.
						if (itemId == 1) {
							Actor.addAmmo(GameScreen.activePlayer, 1, amount);
						} else if (itemId == 2) {
							Actor.addAmmo(GameScreen.activePlayer, 0, amount);
						}
					}

					final int nameText;
					// A negative text id skips the pickup message.
					if ((nameText = GameScreen.getRowACell(itemId, 3)) >= 0) {
						final int itemSprite = GameScreen.getRowACell(itemId, 0);
						final int itemAnim = GameScreen.getRowACell(itemId, 1);
						final String combineText = GameCanvas.combineText(GameCanvas.getText(35),
								GameScreen.wrapWithMarkers(GameCanvas.getText(nameText), 8, 1));
						GameScreen.showText(combineText, 3000, GameScreen.spriteSet[itemSprite], itemAnim);
					}
					// Runs the item's group actions from its params before deactivating it, so the
					// actions still see it.
					Actor.applyGroupActions(target.params[4], target.params[5], target.params[3], -1, -1);
					target.deactivate();
				}
			}
			this.setState(0);
			break;
		}
		// Moves 1536 fixed units (6 pixels) per update; 8 updates give 12288, which is not above
		// the limit, so it leaves after at least 9 updates (54 pixels) and only on an open spot.
		case 15: {
			switch (this.facingMask) {
			case 2304: {
				this.posY += 1536;
				break;
			}
			case 1028: {
				this.posY -= 1536;
				break;
			}
			case 8256: {
				this.posX += 1536;
				break;
			}
			case 4112: {
				this.posX -= 1536;
				break;
			}
			}
			this.turnProgress += 1536;

			if (!GameScreen.isBlockedArea(this.getPixelX(), this.getPixelY())
					&& this.turnProgress > 12288) {
				this.height = 0;
				this.setState(0);
			}
			Actor.updateWeaponTimers(this);
			break;
		}
		// Entry to 17 already played effect 8; this waits for the death clip.
		case 17: {
			if (this.animator.isFinished()) {
				this.setState(4);
				break;
			}
			break;
		}
		}

		// Movement after the state switch uses the speeds that setState just derived.
		final int frameDelta = GameScreen.frameDelta;
		if (this.speedX == 0 && this.speedY == 0) {
			PlayerCharacter.idleTime += frameDelta;
		} else {
			PlayerCharacter.idleTime = 0;
		}

		final int facing = this.facingMask;
		// Speed times frameDelta gives the fixed-point distance for this frame, e.g. 21 * 200 =
		// 4200.
		int restX = this.speedX * frameDelta;
		int restY = this.speedY * frameDelta;

		// Distance for sliding around corners, e.g. frameDelta 40 gives 512 fixed units, 2 pixels.
		final int nudgePixels = GameCanvas.fromFixed(frameDelta * 12800 / 1000);
		boolean insideView = true;

		// Moves in chunks so every chunk is tested for blocking; 4200 becomes 2048, 2048 and 104.
		while (true) {
			if (restX <= 0 && restY <= 0) {
				this.clampToView();
				break;
			}
			final int startX = GameCanvas.fromFixed(this.posX);
			final int startY = GameCanvas.fromFixed(this.posY);
			int stepX = restX > 2048 ? 2048 : restX;
			int stepY;
			if ((stepY = restY) > 2048) {
				stepY = 2048;
			}
			int newX = this.posX + stepX * this.dirX;
			int newY = this.posY + stepY * this.dirY;
			// Clamps to 8 pixels inside the view; 2048 is 8 pixels with the 8 fraction bits used
			// here; any clamp disables the nudging below.
			if (GameCanvas.fromFixed(newX) < 8) {
				newX = 2048;
				insideView = false;
			} else if (GameCanvas.fromFixed(newX) > GameScreen.getViewWidth() - 8) {
				newX = GameScreen.getViewWidth() - 8;
				newX <<= 8;
				insideView = false;
			}
			int viewHeight;
			if (GameCanvas.fromFixed(newY) < 8) {
				newY = 2048;
				insideView = false;
			} else if (GameCanvas.fromFixed(newY) > (viewHeight = GameScreen.getViewHeight()) - 8) {
				newY = viewHeight - 8;
				newY <<= 8;
				insideView = false;
			}

			this.setPositionFixed(newX, newY);
			// Start position snapped to the tile origin plus 8 on the facing axes, used to fall
			// back or slide.
			int snapY = startY;
			if ((facing & 1028) != 0) {
				snapY = GameScreen.toPixel(GameScreen.toTile(snapY)) + 8;
			}
			if ((facing & 2304) != 0) {
				snapY = GameScreen.toPixel(GameScreen.toTile(snapY)) + 8;
			}
			int snapX = startX;
			if ((facing & 4112) != 0) {
				snapX = GameScreen.toPixel(GameScreen.toTile(snapX)) + 8;
			}
			if ((facing & 8256) != 0) {
				snapX = GameScreen.toPixel(GameScreen.toTile(snapX)) + 8;
			}

			// When the new position is blocked, it tries to slide along the wall: first snap the
			// cross axis back to the tile centre, then nudge by nudgePixels toward an open side. Only
			// if both fail does it return to the tile centre computed before the move.
			if (!GameScreen.vibrateOn
					&& GameScreen.isBlockedArea(this.getPixelX(), this.getPixelY())) {
				// While GameScreen.vibrateOn is set the block test is skipped and the step is
				// kept.
				boolean slid = false;
				if ((facing & 12368) != 0 && !GameScreen.isBlockedArea(this.getPixelX(), snapY)) {
					this.setPixelY(snapY);
				}

				else if ((facing & 3332) != 0 && !GameScreen.isBlockedArea(snapX, this.getPixelY())) {
					this.setPixelX(snapX);
				}

				else {
					// Nudging is tried only when this move was not clamped to the view.
					if (insideView) {
						if ((facing & 3332) != 0) {
							int gapRight = Math.abs(16 - (snapX - 8 - GameScreen.toPixel(GameScreen.toTile(snapX - 8))));

							final int gapLeft = Math.abs(snapX + 8 - GameScreen.toPixel(GameScreen.toTile(snapX + 8)));

							if (gapRight == 0)
								gapRight = 8;

							if (!GameScreen.isBlockedArea(snapX + gapRight, this.getPixelY())) {
								this.setPositionPixels(snapX + nudgePixels, snapY);
								if (GameScreen.isBlockedArea(this.getPixelX(), this.getPixelY())) {
									// Still blocked after the nudge: X is rounded down to a
									// multiple of 8 (21 becomes 16); the left nudge rounds up (21
									// becomes 24).
									this.setPositionPixels(this.getPixelX() / 8 << 3, this.getPixelY());
								}
								slid = true;
							} else if (!GameScreen.isBlockedArea(snapX - gapLeft, this.getPixelY())) {
								this.setPositionPixels(snapX - nudgePixels, snapY);
								if (GameScreen.isBlockedArea(this.getPixelX(), this.getPixelY())) {
									this.setPositionPixels(this.getPixelX() / 8 + 1 << 3, this.getPixelY());
								}
								slid = true;
							}
						}
						if ((facing & 12368) != 0) {
							final int gapUp = Math.abs(snapY + 8 - GameScreen.toPixel(GameScreen.toTile(snapY + 8)));

							final int gapDown = Math.abs(16 - (snapY - 8 - GameScreen.toPixel(GameScreen.toTile(snapY - 8))));

							if (!GameScreen.isBlockedArea(this.getPixelX(), snapY + gapDown)) {
								this.setPositionPixels(snapX, snapY + nudgePixels);
								if (GameScreen.isBlockedArea(this.getPixelX(), this.getPixelY())) {
									// The vertical nudge rounds Y to multiples of 4 instead, e.g.
									// 21 becomes 20 or 24.
									this.setPositionPixels(this.getPixelX(), this.getPixelY() / 4 << 2);
								}
								slid = true;
							} else if (!GameScreen.isBlockedArea(this.getPixelX(), snapY - gapUp)) {
								this.setPositionPixels(snapX, snapY - nudgePixels);
								if (GameScreen.isBlockedArea(this.getPixelX(), this.getPixelY())) {
									this.setPositionPixels(this.getPixelX(), this.getPixelY() / 4 + 1 << 2);
								}
								slid = true;
							}
						}
					}
					if (!slid) {
						this.setPositionPixels(snapX, snapY);
					}
				}
				this.clampToView();
				// A blocked step ends the loop, so distance left for this frame is dropped.
				break;
			}
			restX -= stepX;
			restY -= stepY;
		}
		Actor.updateWeaponTimers(this);
	}

	/**
	 * True once reloadTimer has reached params[8]; resetState sets them equal so a fresh player
	 * starts reloaded.
	 */
	public final boolean isReloaded() {
		boolean reloaded;
		if (this.reloadTimer >= this.params[8]) {
			reloaded = true;
		} else {
			reloaded = false;
		}
		return reloaded;
	}

	/**
	 * Returns the player to idle with zero speed, facing and timers reset, weapon slot 0 and
	 * constants reloaded.
	 */
	public final void resetState() {
		this.state = 0;
		this.lastFacing = 0;
		this.speedX = 0;
		this.speedY = 0;
		this.stateTimer = 0;
		this.dirX = 1;
		this.dirY = 1;
		this.params[0] = 0;
		this.params[1] = 0;
		this.setState(this.state);
		// -1 forces updateAnimation to call playAnimation even when the idle clip is already
		// showing.
		this.lastAnim = -1;
		this.updateAnimation();
		// the fixed box (animation 0, frame 0) that the doors and trigger zones test
		this.settle();
		this.weaponSlot = 0;
		this.reloadTimer = this.params[8];
		this.maxSpeed = GameScreen.gameConstants[2];
		this.meleeDamage = GameScreen.gameConstants[10];
	}

	private boolean applyDamage(final int damage) {

		if (GameScreen.isPlaying) {
			return false;
		}

		// Damage is reduced by armor and randomised by ±1/8, e.g. damage = 80, armor 10 gives 62 to
		// 78. HP is clamped at 0. Nothing is done while GameScreen.isPlaying is set.
		this.damageNumber = (damage - this.armor + GameCanvas.randomRange(-(damage >> 3), damage >> 3));
		// The number is read by render, which draws it and clears it after 8 frames.
		this.damageTextOffset = 0;
		this.health -= this.damageNumber;

		if (this.health < 0) {
			this.health = 0;
		}

		return true;
	}

	/**
	 * Returns false while invulnerable or in states 4 and 17; otherwise applies damage and enters
	 * state 13 even if the damage step was skipped.
	 */
	final boolean takeHit(final int damage) {
		// 无敌时间
		if (this.hitCooldown > 0) {
			return false;
		}

		// 死亡中
		if (this.isStunned()) {
			return false;
		}

		this.applyDamage(damage);

		this.setState(13);
		return true;
	}

	/**
	 * Caps health at params[3], the maximum used by every heal.
	 */
	private boolean heal(final int amount) {
		this.health += amount;
		if (this.health > this.params[3]) {
			this.health = this.params[3];
		}
		return true;
	}

	/**
	 * States 12, 15, 17 and 4 cannot be attacked.
	 */
	final boolean isAttackable() {
		boolean attackable;
		if (this.state == 12 || this.state == 15 || this.state == 17 || this.state == 4) {
			attackable = false;
		} else {
			attackable = true;
		}
		return attackable;
	}

	/**
	 * Only the active player is clamped to the bounds.
	 */
	private void clampToView() {
		if (GameScreen.activePlayer == this) {
			GameScreen.clampToBounds(this);
		}
	}

	/**
	 * Updates the step signs from the direction bits; a facing with no horizontal or vertical bit
	 * leaves that sign as it was.
	 */
	private void setDirection(final int facing) {
		this.facingMask = facing;
		if ((this.facingMask & 4112) != 0) {
			this.dirX = -1;
		} else if ((this.facingMask & 8256) != 0) {
			this.dirX = 1;
		}
		if ((this.facingMask & 1028) != 0) {
			this.dirY = -1;
		} else if ((this.facingMask & 2304) != 0) {
			this.dirY = 1;
		}
	}

	/**
	 * Counts stage result 5, restores full health and grants 2000 of invulnerability with label 76
	 * shown for the same time.
	 */
	final void onDamaged() {
		++GameScreen.stageResults[5];
		this.setState(0);
		this.heal(this.params[3]);
		this.hitCooldown = 2000;
		this.setTimedLabel(76, this.hitCooldown, 0, 0);
	}

	/**
	 * Empties the list before each scan so melee only hits actors found this update.
	 */
	static void clearNearbyTargets() {
		PlayerCharacter.nearbyTargetCount = 0;
		if (PlayerCharacter.nearbyTargets == null) {
			return;
		}
		for (int i = 0; i < PlayerCharacter.nearbyTargets.length; ++i) {
			PlayerCharacter.nearbyTargets[i] = null;
		}
	}

	/**
	 * Appends at the current count and increments it.
	 */
	private static void addNearbyTarget(final Actor actor) {
		PlayerCharacter.nearbyTargets[PlayerCharacter.nearbyTargetCount++] = actor;
	}

	final void setState(int state) {
		while (true) {
			// Entry actions run only on a change of state or of facing since the last entry.
			if (this.state != state || this.lastFacing != this.facingMask) {
				switch (state) {
				// Falls through into case 9 on purpose, so throwing also picks a shot target; the
				// weaponSlot of 1 set here stays for the throw, so the grenade slot's values apply,
				// until a shot sets 0 again.
				case 10: {
					this.weaponSlot = 1;
				}
				case 9: {
					// Case 9 selects slot 0; reached from case 10 it keeps slot 1.
					if (state == 9) {
						this.weaponSlot = 0;
					}
					this.shotData = Actor.buildShotData(this, false);
					// No shot data turns the request into idle and the loop retries with state 0.
					if (this.shotData == null) {
						state = 0;
						continue;
					}
					break;
				}
				case 0: {
					this.idleFrames = 0;
					break;
				}
				case 1: {
					// Hits every collected target once on entry, enemies through receiveDamage and
					// chests through takeDamage.
					for (int i = 0; i < PlayerCharacter.nearbyTargets.length; ++i) {
						final Actor actor;
						if ((actor = PlayerCharacter.nearbyTargets[i]) != null) {
							if (actor.type == 12) {
								((Enemy) actor).receiveDamage(this.meleeDamage);
							} else {
								actor.takeDamage(this.meleeDamage);
							}
						}
					}
					break;
				}
				case 2: {
					// Re-entering state 2 with only a new facing keeps stateTimer running.
					if (state != this.state) {
						this.stateTimer = 0;
					}
					break;
				}
				// Points the actor along coverDirection and sets height to 256 until state 15
				// ends.
				case 15: {
					this.facingMask = this.coverDirection;
					this.turnProgress = 0;
					this.height = 256;
					break;
				}
				case 17:
					GameScreen.playEffect(8);
					break;
				case 13:
					// A hit while throwing switches back to the shot slot.
					if (this.weaponSlot == 1) {
						this.weaponSlot = 0;
						break;
					}
					break;
				}
				this.state = state;
				this.updateAnimation();
				// State 3 never records lastFacing, so each call with a changed facing reruns
				// entry.
				if (this.state != 3) {
					this.lastFacing = this.facingMask;
					break;
				}
				break;
			}
			break;
		}

		// Straight movement gains 20 per call up to 21; diagonal gains 13 up to 14.
		int gainY = 4 + 16;
		int gainX = 16 + 4;
		int topX = 16 + 4 + 1;
		int topY = 16 + 4 + 1;

		// 斜着移动
		if ((this.facingMask & 3332) != 0 && (this.facingMask & 12368) != 0) {
			gainY = 8 + 4 + 1;
			gainX = 8 + 4 + 1;

			topX = 8 + 4 + 1 + 1;
			topY = 8 + 4 + 1 + 1;
		}

		int changeY = 0;
		int changeX = 0;
		int capX = 0;
		int capY = 0;
		// Runs on every call, not only on entry, so repeated setState calls ramp speed toward the
		// cap.
		switch (this.state) {
		case 2:
		case 12: {
			capX = topX;
			capY = topY;

			if ((this.facingMask & 12368) != 0) {
				changeX = gainX;
			} else {
				// An axis not in the facing drops to 0 at once.
				changeX = 0 - this.speedX;
			}

			if ((this.facingMask & 3332) != 0) {
				changeY = gainY;
			} else {
				changeY = 0 - this.speedY;
			}
			break;
		}
		case 3: {
			capX = topX;
			capY = topY;
			// 停止后减速
			changeX = -10;
			changeY = -10;
			break;
		}

		// Falls into case 14; every state other than 2, 3 and 12 ends with zero speed because both
		// caps stay 0.
		default: {
			this.speedX = 0;
			this.speedY = 0;
		}
		case 14:
			break;
		}

		// x方向
		this.speedX += changeX;
		if (this.speedX < 0) {
			this.speedX = 0;
		}
		if (this.speedX > capX) {
			this.speedX = capX;
		}

		// Y方向
		this.speedY += changeY;
		if (this.speedY < 0) {
			this.speedY = 0;
		}
		if (this.speedY > capY) {
			// Y over its cap is set to 85% of the cap: straight 21 gives 17 and diagonal 14 gives
			// 11, so vertical speed settles below horizontal.
			this.speedY = capY * 85 / 100;
		}

	}

	/**
	 * loopMode 1 is used by every state whose update waits on animator.isFinished; states 0, 5, 2,
	 * 3 and 11 keep -1.
	 */
	final void updateAnimation() {
		int anim = 0;
		int loopMode = -1;
		switch (this.state) {
		case 0:
		case 5: {
			anim = this.animFor(0);
			break;
		}
		case 1: {
			loopMode = 1;
			anim = this.animFor(8);
			break;
		}
		case 2: {
			anim = this.animFor(4);
			break;
		}
		case 3: {
			anim = this.animFor(4);
			break;
		}
		case 4: {
			loopMode = 1;
			anim = this.animFor(28);
			break;
		}
		case 9: {
			loopMode = 1;
			anim = this.animFor(12);
			break;
		}
		case 10: {
			anim = this.animFor(16);
			loopMode = 1;
			break;
		}
		case 11: {
			anim = this.animFor(36);
			break;
		}
		case 12: {
			loopMode = 1;
			anim = this.animFor(40);
			break;
		}
		case 13: {
			loopMode = 1;
			anim = this.animFor(20);
			break;
		}
		case 14: {
			loopMode = 1;
			anim = this.animFor(0);
			break;
		}
		case 15: {
			loopMode = 1;
			anim = this.animFor(32);
			break;
		}
		case 17: {
			loopMode = 1;
			anim = this.animFor(24);
			break;
		}
		}
		// Only a changed clip or mode restarts playback; states 2 and 3 share clip 4, so switching
		// between them does not restart it.
		if (this.lastAnim != anim || this.lastLoopMode != loopMode) {
			this.playAnimation(anim, loopMode);
			this.lastAnim = anim;
			this.lastLoopMode = loopMode;
		}
	}

	/**
	 * Fire through keys 5 or 11 via isKeyDown, only for the controlled player.
	 */
	private boolean isFireTapped() {
		if (!this.isControlled()) {
			return false;
		}
		if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(11)) {
			return false;
		}
		return true;
	}

	// 短按攻击
	private boolean isFireHeld() {
		if (!this.isControlled()) {
			return false;
		}
		if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11)) {
			return false;
		}
		return true;
	}

	// 死亡
	final void dropTarget() {
		// Health is forced to 0 and state 4 ends the game once its clip finishes.
		super.dropTarget();
		this.health = 0;
		this.setState(4);
	}

	/**
	 * Positive values heal, negative ones go through applyDamage with armor and spread but no
	 * state change, and zero does nothing.
	 */
	final void addHealth(final int amount) {
		if (amount > 0) {
			this.heal(amount);
		} else if (amount < 0) {
			this.applyDamage(-amount);
		}
	}

	/**
	 * Facing is built from the high direction bits only, e.g. a target right of and above the
	 * player gives 8192 | 1024; a target at the same spot gives 0 and keeps the step signs.
	 */
	final void moveTo(final int x, final int y, final int speed, final int duration) {
		super.moveTo(x, y, speed, duration);
		int facing;
		if (x > this.getPixelX()) {
			facing = 8192;
		} else if (x < this.getPixelX()) {
			facing = 4096;
		} else {
			facing = 0;
		}

		if (y > this.getPixelY()) {
			facing |= 2048;
		} else if (y < this.getPixelY()) {
			facing |= 1024;
		}
		this.setDirection(facing);
		this.setState(2);
	}

	/**
	 * When there is no move target, movement is always allowed. Otherwise the player is reset to idle
	 * whenever the base class allows the move.
	 */
	final boolean reachTarget() {
		if (this.moveTarget == null) {
			return true;
		}
		boolean reached;
		if (reached = super.reachTarget()) {
			this.setState(0);
		}
		return reached;
	}

	/**
	 * Draws the centred icon, the sprite, then GameScreen.drawTiles for this actor, then the
	 * damage number on top.
	 */
	@Override
	public final void render() {
		if (isInactive()) {
			return;
		}

		// Flag bit 6 hides the actor without stopping its updates.
		if (hasFlag((1 << 6))) {
			return;
		}

		this.computeScreenPos();

		this.animator.sprite.setPalette(this.paletteIndex);
		this.animator.setPosition(this.screenX, this.screenY);
		GameScreen.drawIconCentered(this.screenX, this.screenY);
		this.animator.draw();

		GameScreen.drawTiles(this);

		// The text starts 50 pixels above the actor and rises 2 pixels per render call; the eighth
		// call clears it, since 8 >> 3 is 1.
		if (this.damageNumber > 0) {
			GameScreen.spriteSet[5].setPalette(9);
			final FloatText floatText = GameScreen.spriteSet[5];
			final Graphics g = GameCanvas.graphics;
			final StringBuffer sb = new StringBuffer();
			sb.append("-");
			sb.append(this.damageNumber);
			floatText.drawString(g, sb.toString(), this.screenX,
					this.screenY - 50 - (this.damageTextOffset << 1), 0, true);
			++this.damageTextOffset;
			if ((this.damageTextOffset >> 3) > 0) {
				this.damageNumber = 0;
				this.damageTextOffset = 0;
			}
		}
	}
}
