/*
 * Runs every battlefield object through one Actor type whose kind selects its behavior: fighting
 * units (1000), bases and the capture point (1003), hand cards (1004), particle paths (1005), unit
 * labels (1006) and linked area effects (1007). create copies a template and inserts the actor
 * into the sorted update list. updateActors advances each kind once per frame, sortDrawList
 * rebuilds the draw chain and drawAll paints it, so a new actor appears only after the next sort.
 * Units share state with cGame through gridCells rows, unitCounts and each side's skill flags.
 * Card taps, wave timers and group cards all end in the spawn methods here.
 */
package com.bribetec.android.CrazyHippoPro.game;

/**
 * Actors live in one sorted, doubly linked update list; create only ever fills actorHeads[0]. Each
 * frame the draw chain through drawNext is rebuilt from that list. worldX and worldY are in
 * toFixed units, and screenX and screenY are their getCached values. For kind 1000 units the stats
 * slots mean: [11] unit type 0–5, [12] health, [24] maximum health, [13] attack, [14] and [18]
 * elements, [15] range, [16] attack cooldown, [17] defense, [20] target uid, [21] speed, [22]
 * strongest linked effect tier, [23] side (0 reads learnedSkills, 1 reads enemySkills).
 */
final class Actor implements Callback
{
	/**
	 * Four list heads. updateAll, findByUid and unlink handle every index, while updateActors and
	 * clearAll skip index 1.
	 */
	private static Actor[] actorHeads;
	/**
	 * First actor of the draw chain. sortDrawList rebuilds it from actorHeads[0]; clearAll drops
	 * it, which hides every actor until the next sort.
	 */
	private static Actor drawHead;
	private static boolean needsRefresh;
	/**
	 * Holds the view rectangle widened by 160 pixels on each side, in toFixed units, rewritten by
	 * each sortDrawList call.
	 */
	private static int[] screenBounds;
	
	static 
	{
		actorHeads = new Actor[4];
		drawHead = null;
		needsRefresh = false;
		screenBounds = new int[4];
	}
	
	/**
	 * configureStats sets this for types 6 to 11. It selects sprite set 33 instead of 7, a fixed
	 * 20000 dash restart, and the special death branch in setState.
	 */
	private boolean isSpecial;
	/**
	 * Uids of the units a kind 1007 effect acts on, packed from index 0. A zero entry is empty or
	 * released, and every loop over it skips zeros.
	 */
	private int[] linkedIds;
	/**
	 * Matched against gridCells column 1 and against target slots in stats[20], where 0 means
	 * none. Merged and special units get −100000 − bonusRed, particle paths −19999..−10000, linked
	 * effects −29999..−20000 and bases −9 − template[12], which keeps these kinds in separate
	 * ranges.
	 */
	private int uid;
	/**
	 * Kind −1 marks an actor that updateActors unlinks on its next pass. create and initSprites
	 * set it for kinds they do not know.
	 */
	private int kind;
	int worldX;
	/**
	 * Bit 0 holds the mirrored facing written by updateFacing, and the low four bits are copied
	 * into the sprites' cycle.
	 */
	private int flags;
	/**
	 * Counts down by frameDelta on each update. A unit may start an attack only once this is below
	 * zero, and setState(5) reloads it from stats[16].
	 */
	private int cooldown;
	/**
	 * cooldownBase, attackBase, defenseBase and speed keep the values configureStats produced.
	 * applyEffects and the tier-4 replacement in spawnUnit copy them back into stats[16], [13],
	 * [17] and [21] once effects end.
	 */
	private int cooldownBase;
	int[] stats;
	private int attackBase;
	private int defenseBase;
	/**
	 * Reused by every getBounds call, so a caller that keeps the returned array sees it change on
	 * the next call.
	 */
	private int[] boundsBuf;
	int worldY;
	/**
	 * Start of the dash trail in toFixed units. It is set when a dash begins, and drawAll eases it
	 * a quarter of the way toward the unit on each draw.
	 */
	private int[] lastPos;
	/**
	 * Set from dash start until the unit reaches its dash target or loses it. drawAll paints the
	 * ghost trail only while it is set.
	 */
	private boolean dashing;
	int screenX;
	int screenY;
	/**
	 * For units, the AI state 0–7 given to setState. Bases also keep their damage stage in the
	 * units digit and capture-gauge stages in the tens and hundreds digits. Particle paths count
	 * their remaining steps here.
	 */
	int state;
	/**
	 * Charge timer for unit types 0 (dash, filled to 30000) and 4 (block, filled to 10000). For
	 * players[1] on difficulty 2 it counts down to the next base strike.
	 */
	int timer;
	/**
	 * Next actor in the draw chain. It is kept apart from next so that drawing order can differ
	 * from update order.
	 */
	private Actor drawNext;
	/**
	 * Main sprite player. initSprites creates it only when it is null, and clearAll resets and
	 * drops it.
	 */
	public SoundPlayer spriteBody;
	private Actor next;
	private Actor prev;
	/**
	 * Fills the top bits of sortKey, so it outranks screen y in both the update list and the draw
	 * chain.
	 */
	private int layer;
	private int speed;
	/**
	 * Either 0 or 1. Units set it from the direction they move, and updateFacing turns it into bit
	 * 0 of flags.
	 */
	private int facing = 1;
	/**
	 * Index of the list holding this actor, or −1 once unlinked. create sets 0, and unlink checks
	 * it so a second unlink does nothing.
	 */
	private int slot = -1;
	/**
	 * drawAll skips done actors unless their kind is −2. create sets it when template column 8 is
	 * 0.
	 */
	boolean done = false;
	private boolean gateOpen = false;
	private int tick = 0;
	int typeId = -1;
	private int lane = 0;
	int frame = 0;
	private int xBase = 0;
	/**
	 * Sprite group passed to setGroup when drawing and recorded as a bit in cGame.flagMasks; −1
	 * means none.
	 */
	private int group = 0;
	/**
	 * Second sprite over the body. It is the element and level overlay for units, the cost or
	 * countdown overlay for cards, and the side-0 capture gauge for bases.
	 */
	public SoundPlayer spriteOverlay = null;
	private SoundPlayer spriteEffect = null;
	/**
	 * Set while a knockback slides the unit toward target. It clears on arrival or when the target
	 * lies at a screen edge.
	 */
	private boolean moving = false;
	/**
	 * Entries 0 and 1 are the knockback destination in toFixed units. Entries 2 and 3 start at the
	 * unit and act as the moving tail of the trail that drawAll paints.
	 */
	private int[] target = {0, 0, 0, 0};
	/**
	 * Serves as the lifetime countdown for timed particle paths and the 1000-step regeneration
	 * accumulator for bases. For dying units, 1 marks that setState(7) chose the special death.
	 */
	private int timerB = 0;
	private boolean[] visibleFlags = null;
	
	/**
	 * Orders by layer, then screen y, then uid modulo 50. Java's remainder keeps the sign, so
	 * negative uids add −49..0. Layer 11, y 300 and uid −100003 give 11·1048576 + 300·1024 − 3 =
	 * 11841533. A screen y of 1024 or more reaches into the layer bits.
	 */
	private int sortKey()
	{
		return (layer << 20) + (cGame.getCached(worldY) << 10) + uid % 50;
	}
	/**
	 * Returns base·mult·roll·defenseFactor / 1000000, each factor a percent, and adds one popup
	 * for the outcome. The arguments are the attacker's attack and element, the defender's defense
	 * and second element, both unit types, the attacker's side and the popup position. Example:
	 * mult 100, base 120, roll 100 and defense 40 give 100·120·100·60 / 1000000 = 72.
	 */
	private static int computeDamage(int base, int typeA, int bonusScale, int typeB, int modeA, int modeB, boolean player, int x, int y, int extra)
	{
		int mult;
		// Sets the element multiplier. Element 3 deals 115 against any other element and takes 90
		// from them, and 3 against 3 is even. Among 0–2, a difference of 1 or −2 (1 beats 0, 2
		// beats 1, 0 beats 2) gives 100 plus getSpriteOffset of the attacker's element, while −1
		// or 2 gives 90.
		if(typeA == 3 
			&& typeB != 3) 
		{
			mult = 115;
		}
		else if(typeA == 3 
			|| typeB != 3)
		{
			if(typeA != 3 
				&& typeB != 3) 
			{
				switch(typeA - typeB)
				{
				case -2:
				case 1:
					mult = cGame.getSpriteOffset(cGame.mapOpcode(typeA)) + 100;
					break;
				case -1:
				case 2:
					mult = 90;
					break;
				default:
					mult = 100;
					break;
				}
			}
			else 
			{
				mult = 100;
			}
		}
		else 
		{
			mult = 90;
		}
		
		// Starting chances out of 100 for a critical hit, and below for a dodge, before the sides'
		// perks raise them.
		int criticalChance = 5;
		boolean pierce = false;
		boolean ignoreDefense = false;
		boolean doubleHit = false;
		
		// Type perks check learnedSkills for side 0 and enemySkills for side 1, and the same index
		// names the same perk on both sides. Types 1 and 5 raise the critical chance, type 1 may
		// double-hit, type 3 ignores defense and type 4 pierces dodges.
		switch(modeA)
		{
		case 1:
			if((player 
					&& cGame.learnedSkills[1]) 
				|| (!player 
						&& cGame.enemySkills[1])) 
			{
				criticalChance += 10;
			}
			if((player 
					&& cGame.learnedSkills[9]) 
				|| (!player 
						&& cGame.enemySkills[9])) 
			{
				doubleHit = cGame.randomInRange(0, 100) <= 5;
			}
			break;
		case 3:
			if((player 
					&& cGame.learnedSkills[3]) 
				|| (!player 
						&& cGame.enemySkills[3])) 
			{
				ignoreDefense = true;
			}
			break;
		case 4:
			if((player 
					&& cGame.learnedSkills[4]) 
				|| (!player 
						&& cGame.enemySkills[4])) 
			{
				pierce = true;
			}
			break;
		case 5:
			if((player 
					&& cGame.learnedSkills[5]) 
				|| (!player 
						&& cGame.enemySkills[5])) 
			{
				criticalChance += 10;
			}
			break;
		default:
			break;
		}
		
		// The attacker's perks are settled before the defender's, because the type 0 armor break
		// needs to know whether this hit is critical.
		boolean critical = cGame.randomInRange(0, 100) < criticalChance;
		
		boolean breakArmor = false;
		int dodgeChance = 5;
		// modeB is the defender's type, and its perks are those of the defender's side. Type 0
		// may break armor on a critical, except against a type 5 attacker. Type 2 raises the dodge
		// chance.
		switch(modeB)
		{
		case 0:
			if(((!player 
					&& cGame.learnedSkills[0]) 
				|| (player 
						&& cGame.enemySkills[0])) 
				&& critical 
				&& modeA != 5) 
			{
				breakArmor = true;
			}
			break;
		case 2:
			if((!player 
					&& cGame.learnedSkills[2]) 
				|| (player 
						&& cGame.enemySkills[2])) 
			{
				dodgeChance += 10;
			}
			break;
		default:
			break;
		}
		
		// Without the perk, each hit still has its own roll of about 5 in 100 to break armor.
		if(!breakArmor) 
		{
			breakArmor = cGame.randomInRange(0, 100) < 5;
		}
		boolean dodged = cGame.randomInRange(0, 100) < dodgeChance;
		
		// a piercing attack turns a dodge into a hit
		int effect;
		if(pierce 
			&& dodged) 
		{
			effect = 30;
			dodged = false;
		}
		else 
		{
			effect = -1;
		}
		
		int damage;
		// A dodge deals nothing and shows its own popup. Like every effect popup except the plain
		// hit, it is shifted 20 to the right.
		if(dodged) 
		{
			damage = 0;
			cGame.addPopup(x + 20, y, "", 15, 0, 2, 1, 114);
		}
		else 
		{
			int raw;
			// A critical multiplies by a roll of 110..200 percent, and a normal hit by 90..110.
			if(critical) 
			{
				raw = mult * base * cGame.randomInRange(110, 200);
				effect = 26;
			}
			else 
			{
				raw = mult * base * cGame.randomInRange(90, 110);
			}
			
			// Ignoring defense or breaking armor replaces (100 − defense) with a fixed 100 or 99,
			// so the defender's defense stops mattering. When both apply, 99 is used.
			if(ignoreDefense) 
			{
				raw = breakArmor ? raw * 99 : raw * 100;
				effect = 28;
			}
			else if(breakArmor) 
			{
				raw = raw * 99;
				effect = 27;
			}
			else 
			{
				raw = (100 - bonusScale) * raw;
			}
			// The three percent factors together carry 100·100·100, hence the division by 1000000.
			damage = raw / 1000000;
			
			// A double hit doubles the damage and adds 5 percent of base: 72 with base 120 becomes
			// 144 + 6 = 150.
			if(doubleHit) 
			{
				damage = base * 5 / 100 + damage + damage;
				effect = 29;
			}
			// Only negative results, which a defense above 100 can produce, are raised to 1. A
			// zero stays zero.
			if(damage < 0) 
			{
				damage = 1;
			}
			
			// Later checks overwrite effect, so the popup shown follows this priority: double hit,
			// then ignored defense, armor break, critical, and pierce last.
			switch(effect)
			{
			case -1:
				cGame.addPopup(x, y, "-" + damage, 15, 0, 5, 0, -1);
				break;
			case 26: 
				cGame.addPopup(x + 20, y, "-" + damage, 15, 0, 2, 1, 106);
				break;
			case 27: 
				cGame.addPopup(x + 20, y, "-" + damage, 15, 0, 2, 1, 110);
				break;
			case 28: 
				cGame.addPopup(x + 20, y, "-" + damage, 15, 0, 2, 1, 107);
				break;
			case 29: 
				cGame.addPopup(x + 20, y, "-" + damage, 15, 0, 2, 1, 108);
				break;
			case 30: 
				cGame.addPopup(x + 20, y, "-" + damage, 15, 0, 2, 1, 112);
				break;
			default:
				break;
			}
		}
		
		return damage;
	}
	/**
	 * Gives each listed actor its sprites. initSprites builds only missing ones, so calling this
	 * again leaves already built actors unchanged.
	 */
	static void updateAll()
	{
		for(int i = 0; i < 4; i++)
		{
			for(Actor traverse = actorHeads[i]; traverse != null; traverse = traverse.next)
			{
				traverse.initSprites();
			}
		}
	}
	/**
	 * Redraws the hand card in fxSprites[slot]. stats[10] becomes a basic kind 0–2 or a group card
	 * 3 + groupKind, stats[11] its element and stats[12] its level 0–9. stats[13] and [14] are
	 * zeroed, cGame.pressCount is released and the sprites restart from the new values.
	 */
	public static void initUnit(int slot)
	{
		cGame.fxSprites[slot].stats[13] = 0;
		
		// A negative draw asks for a group card; difficulty 4 always takes that branch.
		int ranSlot = cGame.randomInRange(-1, 3);
		
		if(cGame.difficulty == 4) 
		{
			ranSlot = -1;
		}
		
		if(ranSlot < 0) 
		{
			// With no viewConfig the card falls back to basic kind 0, and ranSlot becomes 0.
			if(cGame.viewConfig == null) 
			{
				cGame.fxSprites[slot].stats[10] = 0;
				ranSlot = 0;
			}
			else 
			{
				// A random viewConfig cell picks the group kind. Row 0 reads groupStats row 0 and
				// other rows read focusIndex, and groupStats[..][column + 2] becomes ranSlot, the
				// level cap used below for group cards. A cell of −1 yields basic kind 0.
				int ranA = cGame.randomInRange(0, cGame.viewConfig.length);
				int ranB = cGame.randomInRange(0, cGame.viewConfig[0].length);
				int groupKind = cGame.viewConfig[ranA][ranB];
				int ranC = 0;
				if(ranA == 0)
				{
					ranC = 0;
				}
				else 
				{
					ranC = cGame.focusIndex;
				}
				ranSlot = cGame.groupStats[ranC][ranB + 2];
				if(groupKind == -1) 
				{
					cGame.fxSprites[slot].stats[10] = 0;
				}
				else 
				{
					cGame.fxSprites[slot].stats[10] = 3;
					cGame.fxSprites[slot].stats[10] += groupKind;
				}
			}
		}
		else 
		{
			// A basic kind not unlocked in unlockedBasicCards is replaced by a draw from a narrower range,
			// ending at kind 0, so kind 0 must always be usable.
			if(!cGame.unlockedBasicCards[ranSlot]) 
			{
				ranSlot = cGame.randomInRange(0, 2);
				if(!cGame.unlockedBasicCards[ranSlot]) 
				{
					ranSlot = cGame.randomInRange(0, 1);
					if(!cGame.unlockedBasicCards[ranSlot]) 
					{
						ranSlot = 0;
					}
				}
			}
			cGame.fxSprites[slot].stats[10] = ranSlot;
			ranSlot = 0;
		}
		
		// Element: draws below 8 take one of the two bonusPoints entries and the rest a random
		// element, so those two entries come up far more often than a uniform pick would give.
		int ranC = cGame.randomInRange(0, 10);
		if(ranC < 8) 
		{
			ranC = cGame.randomInRange(0, 2);
			ranC = cGame.bonusPoints[ranC];
		}
		else 
		{
			ranC = cGame.randomInRange(0, 3);
		}
		
		cGame.fxSprites[slot].stats[11] = ranC;
		
		ranC = 0;
		// Level of a basic card: frameTable[element][0] is the top level and [1] a minimum percent
		// clamped to 0..100. Top 8 with 50 percent draws from randomInRange(4, 9); a zero percent
		// gives level 0.
		if(cGame.fxSprites[slot].stats[10] < 3) 
		{
			if(cGame.frameTable[cGame.fxSprites[slot].stats[11]][1] == 0) 
			{
				ranC = 0;
			}
			else 
			{
				int minPercent = cGame.frameTable[cGame.fxSprites[slot].stats[11]][1];
				if(minPercent > 100) 
				{
					minPercent = 100;
				}
				if(minPercent < 0) 
				{
					minPercent = 0;
				}
				ranC = cGame.randomInRange(minPercent 
						* cGame.frameTable[cGame.fxSprites[slot].stats[11]][0] 
						/ 100, cGame.frameTable[cGame.fxSprites[slot].stats[11]][0] 
								+ 1);
			}
		}
		else 
		{
			// Group cards draw their level from frameTable[3][1] percent of ranSlot up to ranSlot.
			// A percent outside 1..100 leaves level 0.
			if(cGame.frameTable[3][1] > 0 
				&& cGame.frameTable[3][1] <= 100) 
			{
				ranC = cGame.randomInRange(cGame.frameTable[3][1] 
						* ranSlot 
						/ 100, ranSlot + 1);
			}
		}
		
		// gameOver raises the level by one. The cap keeps it at 9, matching the 9 overlay tracks
		// per element reserved below.
		if(cGame.gameOver) 
		{
			ranC++;
		}
		if(ranC > 9) 
		{
			ranC = 9;
		}
		cGame.fxSprites[slot].stats[12] = ranC;
		cGame.fxSprites[slot].stats[14] = 0;
		cGame.pressCount = 0;
		// The body track is the card kind + 11.
		cGame.fxSprites[slot].frame = cGame.fxSprites[slot].stats[10] + 11;
		cGame.fxSprites[slot].spriteBody.playTrack(cGame.fxSprites[slot].frame, 1);
		
		// Basic cards with a level get an overlay at track element·9 + 38 + level − 1 (element 2,
		// level 3 gives 58). Every card gets the level track stats[12] + 66.
		if(cGame.fxSprites[slot].stats[12] != 0 
			&& cGame.fxSprites[slot].stats[10] < 3) 
		{
			cGame.fxSprites[slot].spriteOverlay = new SoundPlayer(
					cGame.sprites[cGame.fxSprites[slot].typeId], cGame.fxSprites[slot].screenX, cGame.fxSprites[slot].screenY);
			cGame.fxSprites[slot].spriteOverlay.playTrack(cGame.fxSprites[slot].stats[11] * 9 + 38 
					+ cGame.fxSprites[slot].stats[12] - 1, 1);
		}
		else 
		{
			cGame.fxSprites[slot].spriteOverlay = null;
		}
		
		cGame.fxSprites[slot].spriteEffect = new SoundPlayer(
			cGame.sprites[cGame.fxSprites[slot].typeId], cGame.fxSprites[slot].screenX, cGame.fxSprites[slot].screenY);
		cGame.fxSprites[slot].spriteEffect.playTrack(cGame.fxSprites[slot].stats[12] + 66, 1);
	}
	/**
	 * Frees the first gridCells row holding uid by zeroing its uid column. The next spawn can then
	 * reuse the row, and drawAll stops drawing its label.
	 */
	private static void clearPending(int uid, int kind, int param) 
	{
		for(int i = 0; i < cGame.gridCells.length; i ++) 
		{
			if(cGame.gridCells[i][1] == uid) 
			{
				cGame.gridCells[i][1] = 0;
				return;
			}
		}
	}
	/**
	 * Sets a card to the given kind, element and level, with the same sprite refresh as initUnit.
	 * It makes no random draws and leaves pressCount alone.
	 */
	public static void setUnitState(int slot, int cardKind, int element, int cardLevel) 
	{
		cGame.fxSprites[slot].stats[13] = 0;
		cGame.fxSprites[slot].stats[10] = cardKind;
		cGame.fxSprites[slot].stats[11] = element;
		cGame.fxSprites[slot].stats[12] = cardLevel;
		
		cGame.fxSprites[slot].stats[14] = 0;
		cGame.fxSprites[slot].frame = cGame.fxSprites[slot].stats[10] + 11;
		cGame.fxSprites[slot].spriteBody.playTrack(cGame.fxSprites[slot].frame, 1);
		
		if(cGame.fxSprites[slot].stats[12] != 0 
			&& cGame.fxSprites[slot].stats[10] < 3) 
		{
			cGame.fxSprites[slot].spriteOverlay = new SoundPlayer(cGame.sprites[cGame.fxSprites[slot].typeId], cGame.fxSprites[slot].screenX, cGame.fxSprites[slot].screenY);
			cGame.fxSprites[slot].spriteOverlay.playTrack(cGame.fxSprites[slot].stats[11] * 9 + 38 
					+ cGame.fxSprites[slot].stats[12] - 1, 1);
		}
		else 
		{
			cGame.fxSprites[slot].spriteOverlay = null;
		}
		
		cGame.fxSprites[slot].spriteEffect = new SoundPlayer(cGame.sprites[cGame.fxSprites[slot].typeId], cGame.fxSprites[slot].screenX, cGame.fxSprites[slot].screenY);
		cGame.fxSprites[slot].spriteEffect.playTrack(cGame.fxSprites[slot].stats[12] + 66, 1);
	}
	/**
	 * Builds a one-off visual from ObjectTable row effectIndex: stats[6] base track, [8] path
	 * mode, [9] step count, [10, 11] start, [12, 13] end, [14, 15] control point, [16] frame
	 * spread, [17, 18] position jitter. With timed it instead lives for `lifetime` frame time,
	 * with stats[9] set to −1.
	 */
	private static void spawnEffect(int effectIndex, int facing, int worldX, int worldY, int controlX, int controlY, int endX, int endY, boolean timed, int lifetime) 
	{
		Actor bullet = create(cGame.eventRecord);
		bullet.stats[8] = ObjectTable.objectRows[effectIndex][1];
		if(timed) 
		{
			bullet.timerB = lifetime;
			bullet.stats[9] = -1;
		}
		else 
		{
			bullet.stats[9] = ObjectTable.objectRows[effectIndex][3];
			bullet.state = ObjectTable.objectRows[effectIndex][3];
		}
		
		bullet.stats[6] = ObjectTable.objectRows[effectIndex][0];
		bullet.frame = ObjectTable.objectRows[effectIndex][0];
		bullet.stats[16] = ObjectTable.objectRows[effectIndex][2];
		bullet.stats[17] = ObjectTable.objectRows[effectIndex][4];
		bullet.stats[18] = ObjectTable.objectRows[effectIndex][5];
		bullet.stats[10] = worldX;
		bullet.stats[11] = worldY;
		
		// A −1 control coordinate means the midpoint of start and end: start 100 and end 300 give
		// 200. Because of this, −1 itself cannot be requested as a control point.
		if(controlX == -1) 
		{
			bullet.stats[14] = (worldX + endX) / 2;
		}
		else 
		{
			bullet.stats[14] = controlX;
		}
		
		if(controlY == -1) 
		{
			bullet.stats[15] = (worldY + endY) / 2;
		}
		else 
		{
			bullet.stats[15] = controlY;
		}
		
		bullet.stats[12] = endX;
		bullet.stats[13] = endY;
		
		// Sprites are built before facing is set, so updateFacing can push the flipped facing into
		// flags and the new sprite's cycle.
		bullet.initSprites();
		// A caller facing of 0 becomes 1, and anything else becomes 0.
		bullet.facing = facing == 0 ? 1 : 0;
		bullet.updateFacing();
	}
	/**
	 * Runs one half of a group card row, for the side and group row that spawnGroupRow passes.
	 * When levelTable column 14 is 0 the area effect covers the opposing side's units; otherwise
	 * it covers the caster's own.
	 */
	private static void attackAll(int effectMode, int itemRow, int amount, int castSide, int groupRow, int castLevel, boolean linkedSpawn)
	{
		// flagA set means the effect works on side-1 units (gridCells slot above 5). It follows
		// levelTable column 14 together with the caster's side.
		boolean flagA = true;
		if(castSide == 0) 
		{
			if(GameConfig.levelTable[groupRow][14] != 0) 
			{
				flagA = false;
			}
		}
		else 
		{
			if(GameConfig.levelTable[groupRow][14] == 0) 
			{
				flagA = false;
			}
		}

		// −1 marks an empty half of the row; flagA is computed before this check.
		if(effectMode == -1) 
		{
			return;
		}
		// 0 spawns a single effect actor. With linkedSpawn, the value stored in its stats[8] comes from
		// levelTable column 10 instead of itemTable.
		if(effectMode == 0) 
		{
			spawnUnit(itemRow, GameConfig.itemTable[itemRow][1], GameConfig.itemTable[itemRow][2], amount, linkedSpawn ? GameConfig.levelTable[groupRow][10] : GameConfig.itemTable[itemRow][3], groupRow, flagA, castLevel, linkedSpawn);
			return;
		}
		// An amount of −1 drops a timed effect on every live unit of the chosen side, each lasting
		// levelTable column 10.
		if(amount == -1) 
		{
			if(flagA) 
			{
				for(int i = 0; i < cGame.gridCells.length; i ++) 
				{
					if(cGame.gridCells[i][1] != 0 
						&& cGame.gridCells[i][0] > 5) 
					{
						spawnEffect(itemRow, 0, cGame.gridCells[i][2], cGame.gridCells[i][3], 0, 0, cGame.gridCells[i][2], cGame.gridCells[i][3], true, GameConfig.levelTable[groupRow][10]);
					}
				}
			}
			else 
			{
				for(int i = 0; i < cGame.gridCells.length; i ++) 
				{
					if(cGame.gridCells[i][1] != 0 
						&& cGame.gridCells[i][0] <= 5) 
					{
						spawnEffect(itemRow, 0, cGame.gridCells[i][2], cGame.gridCells[i][3], 0, 0, cGame.gridCells[i][2], cGame.gridCells[i][3], true, GameConfig.levelTable[groupRow][10]);
					}
				}
			}
			return;
		}
		// Otherwise amount effects fall from a random x at topY to a random x at bottomY.
		for(int i = 0; i < amount; i++) 
		{
			spawnEffect(itemRow, 0, cGame.randomInRange(0, cGame.screenWidth), cGame.topY, 0, 0, cGame.randomInRange(0, cGame.screenWidth), cGame.bottomY, false, 0);
		}
	}
	/**
	 * Maps kind pairs to unit types regardless of order: 0+0 gives 0, 0+1 gives 1, 1+1 gives 2,
	 * 0+2 gives 3, 1+2 gives 4 and 2+2 gives 5. A kind 3 card produces only the arrival effect.
	 * The new unit is counted, gets a uid and takes the first free gridCells row before its
	 * sprites are built.
	 */
	private static void spawnMergedUnit(int kindA, int kindB, int elementA, int levelA, int elementB, int levelB, boolean playerSide, int worldX, int worldY) 
	{
		// Arrival effect from itemTable row 20, not linked to any unit.
		spawnUnit(20, worldX, worldY, 1, 1000, 24, playerSide, 0, false);
		if(kindA == 3 
			|| kindB == 3) 
		{
			return;
		}
		Actor newUnit = create(cGame.headerRecord);
		newUnit.worldX = cGame.toFixed(worldX);
		newUnit.worldY = cGame.toFixed(worldY);
		switch(kindA)
		{
		case 0:
			switch(kindB)
			{
			case 0:
				configureStats(newUnit, 0, levelA, levelB, playerSide);
				break;
			case 1:
				configureStats(newUnit, 1, levelA, levelB, playerSide);
				break;
			case 2:
				configureStats(newUnit, 3, levelA, levelB, playerSide);
				break;
			default:
				break;
			}
			break;
		case 1:
			switch(kindB)
			{
			case 0:
				configureStats(newUnit, 1, levelA, levelB, playerSide);
				break;
			case 1:
				configureStats(newUnit, 2, levelA, levelB, playerSide);
				break;
			case 2:
				configureStats(newUnit, 4, levelA, levelB, playerSide);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch(kindB)
			{
			case 0:
				configureStats(newUnit, 3, levelA, levelB, playerSide);
				break;
			case 1:
				configureStats(newUnit, 4, levelA, levelB, playerSide);
				break;
			case 2:
				configureStats(newUnit, 5, levelA, levelB, playerSide);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		newUnit.stats[14] = elementA;
		newUnit.stats[18] = elementB;
		newUnit.stats[23] = playerSide ? 0 : 1;
		// Column 0 of unitCounts row type + side·6 counts live units. The death branch in
		// updateActors decrements the same row.
		cGame.unitCounts[newUnit.stats[11] + newUnit.stats[23] * 6][0]++;
		
		// bonusRed only grows, so each merged or special unit gets a distinct uid.
		cGame.bonusRed++;
		newUnit.uid = -100000 - cGame.bonusRed;
		
		// Registers the unit in the first free row (uid 0): slot, uid, pixel position, health,
		// both card levels and maximum health, with its label shown for 5000. When no row is free
		// the unit stays unregistered, and targeting, labels and effects that scan gridCells do
		// not see it.
		for(int i = 0; i < cGame.gridCells.length; i++) 
		{
			if(cGame.gridCells[i][1] == 0) 
			{
				cGame.gridCells[i][0] = newUnit.stats[11] 
						+ newUnit.stats[23] * 6;
				cGame.gridCells[i][1] = newUnit.uid;
				cGame.gridCells[i][2] = worldX;
				cGame.gridCells[i][3] = worldY;
				cGame.gridCells[i][4] = newUnit.stats[12];
				cGame.gridCells[i][6] = levelA;
				cGame.gridCells[i][7] = levelB;
				cGame.gridCells[i][8] = newUnit.stats[24];
				cGame.labelTimers[i] = 5000;
				break;
			}
		}
		
		// The screen position is set before initSprites so the new sprite players start at the
		// unit's place.
		newUnit.updateScreenPos();
		newUnit.initSprites();
	}
	/**
	 * Spawns an effect actor from itemTable row `slot`. Only a linked spawn binds to units: it
	 * records castLevel, scales stats[8] by levelTable columns 6–7, sets stats[12] from the tier
	 * in column 9 and collects the uids on the side chosen by direction.
	 */
	static void spawnUnit(int slot, int x, int y, int copies, int duration, int groupRow, boolean direction, int castLevel, boolean linked)
	{
		// For this actor stats[8] is the remaining duration, stats[10] the phase applyEffects
		// steps through, stats[11] the levelTable row and stats[13] the cast level.
		Actor unit = create(cGame.tableRecord);
		
		unit.stats[6] = GameConfig.itemTable[slot][0];
		unit.frame = GameConfig.itemTable[slot][0];
		unit.worldX = cGame.toFixed(x);
		unit.worldY = cGame.toFixed(y);
		unit.stats[9] = copies;
		unit.stats[8] = duration;
		unit.stats[10] = 0;
		unit.stats[11] = groupRow;
		unit.stats[12] = 0;
		unit.stats[7] = GameConfig.itemTable[slot][4];
		
		// Recomputed here because create ran before stats[7] held the itemTable value. The result
		// is one layer above an effect of the same column-4 value.
		unit.layer = unit.stats[7] + 10 + 1;
		unit.facing = direction ? 0 : 1;
		
		if(linked) 
		{
			unit.stats[13] = castLevel;
			// Column 6 decides what castLevel scales. A value of 1 lengthens the duration by
			// column 7 per level here; 0 makes applyEffects scale the strength instead.
			if(GameConfig.levelTable[groupRow][6] == 1) 
			{
				unit.stats[8] += GameConfig.levelTable[groupRow][7] * castLevel;
			}
			
			// stats[12] is the pending trigger. Tier 1 and one-shot tiers 2–4 (column 13 = 0) get
			// 1, which applyEffects fires once. Periodic tiers (column 13 > 0) get the budget in
			// column 10. Column 13 = −1 leaves 0 and applies every frame.
			switch(GameConfig.levelTable[groupRow][9])
			{
			case 1:
				unit.stats[12] = 1;
				break;
			case 2:
			case 3:
			case 4: 
				if(GameConfig.levelTable[groupRow][13] > 0) 
				{
					unit.stats[12] = GameConfig.levelTable[groupRow][10];
				}
				else if(GameConfig.levelTable[groupRow][13] == 0) 
				{
					unit.stats[12] = 1;
				}
				break;
			default:
				break;
			}
			
			// Sized to gridCells so every registered unit fits; j packs the matches from the
			// front.
			unit.linkedIds = new int[cGame.gridCells.length];
			
			int j = 0;
			
			for(int i = 0; i < cGame.gridCells.length; i++) 
			{
				if(((cGame.gridCells[i][0] > 5 
						&& direction)
					|| (cGame.gridCells[i][0] <= 5 
							&& !direction))
					&& cGame.gridCells[i][1] != 0) 
				{
					// Raises the unit's recorded effect tier right away, so later casts in the
					// same frame see it.
					if(GameConfig.levelTable[groupRow][9] > cGame.gridCells[i][5]) 
					{
						cGame.gridCells[i][5] = GameConfig.levelTable[groupRow][9];
					}
					
					if(cGame.gridCells[i][5] == 4) 
					{
						// the strongest effect replaces weaker linked effects on this unit
						Actor traverse = actorHeads[0];
						Actor next;
						while(traverse != null) 
						{
							next = traverse.next;
							if(traverse.kind == 1007
								&& GameConfig.levelTable[traverse.stats[11]][14] == 0
								&& traverse.linkedIds != null) 
							{
								for(int k = 0; k < traverse.linkedIds.length; k++) 
								{
									if(traverse.linkedIds[k] == cGame.gridCells[i][1]
									&& traverse.linkedIds[k] != 0)
									{
										// Before the link is dropped, a one-shot tier-2 effect's
										// stat change is undone by restoring the unit's base
										// values.
										if(GameConfig.levelTable[traverse.stats[11]][9] == 2 
											&& GameConfig.levelTable[traverse.stats[11]][13] == 0) 
										{
											Actor rider = findByUid(traverse.linkedIds[k]);
											if(rider != null) 
											{
												rider.stats[16] = rider.cooldownBase;
												rider.stats[13] = rider.attackBase;
												rider.stats[17] = rider.defenseBase;
												rider.stats[21] = rider.speed;
											}
										}
										traverse.linkedIds[k] = 0;
									}
								}
							}
							traverse = next;
						}
						
						// Under a tier-4 effect only an own-side effect (column 14 = 1) links the
						// unit; a hostile one is not linked.
						if(GameConfig.levelTable[groupRow][14] == 1) 
						{
							unit.linkedIds[j] = cGame.gridCells[i][1];
							j++;
						}
					}
					else 
					{
						// Below tier 4, every matching unit is linked.
						unit.linkedIds[j] = cGame.gridCells[i][1];
						j++;
					}
				}
			}
		}
		
		unit.initSprites();
	}
	/**
	 * Types 0–5 merge two card kinds through the table in spawnMergedUnit. Types 6–11 spawn a
	 * special form directly and ignore elementA and elementB.
	 */
	public static void spawnByType(int type, int elementA, int levelA, int elementB, int levelB, boolean player, int worldX, int worldY)
	{
		switch(type)
		{
		case 0:
			spawnMergedUnit(0, 0, elementA, levelA, elementB, levelB, player, worldX, worldY);
			break;
		case 1:
			spawnMergedUnit(0, 1, elementA, levelA, elementB, levelB, player, worldX, worldY);
			break;
		case 2:
			spawnMergedUnit(1, 1, elementA, levelA, elementB, levelB, player, worldX, worldY);
			break;
		case 3:
			spawnMergedUnit(0, 2, elementA, levelA, elementB, levelB, player, worldX, worldY);
			break;
		case 4:
			spawnMergedUnit(2, 1, elementA, levelA, elementB, levelB, player, worldX, worldY);
			break;
		case 5:
			spawnMergedUnit(2, 2, elementA, levelA, elementB, levelB, player, worldX, worldY);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			spawnSpecialUnit(type, levelA, levelB, player, worldX, worldY);
			break;
		default:
			break;
		}
	}
	/**
	 * firstLevel and secondLevel are the two levels passed to configureStats. Both elements are
	 * fixed at 3.
	 */
	private static void spawnSpecialUnit(int type, int firstLevel, int secondLevel, boolean playerSide, int worldX, int worldY)
	{
		// Shows the arrival effect, then builds the unit like spawnMergedUnit, except that type
		// goes straight to configureStats, so 6–11 select the special forms.
		spawnUnit(20, worldX, worldY, 1, 1000, 24, playerSide, 0, false);
		Actor bullet = create(cGame.headerRecord);
		bullet.worldX = cGame.toFixed(worldX);
		bullet.worldY = cGame.toFixed(worldY);
		configureStats(bullet, type, firstLevel, secondLevel, playerSide);
		// Element 3 in both slots makes computeDamage treat the special as element 3 when it
		// attacks and when it defends.
		bullet.stats[14] = 3;
		bullet.stats[18] = 3;
		bullet.stats[23] = playerSide ? 0 : 1;
		cGame.unitCounts[bullet.stats[11] 
		                    + bullet.stats[23] * 6][0]++;
		
		cGame.bonusRed++;
		bullet.uid = -100000 - cGame.bonusRed;
		
		for(int i = 0; i < cGame.gridCells.length; i++) 
		{
			if(cGame.gridCells[i][1] == 0) 
			{
				cGame.gridCells[i][0] = bullet.stats[11] 
						+ bullet.stats[23] * 6;
				cGame.gridCells[i][1] = bullet.uid;
				cGame.gridCells[i][2] = worldX;
				cGame.gridCells[i][3] = worldY;
				cGame.gridCells[i][4] = bullet.stats[12];
				cGame.gridCells[i][6] = firstLevel;
				cGame.gridCells[i][7] = secondLevel;
				cGame.gridCells[i][8] = bullet.stats[24];
				cGame.labelTimers[i] = 5000;
				break;
			}
		}
		
		bullet.updateScreenPos();
		bullet.initSprites();
	}
	/**
	 * Splits count over unit types 0–5 by the table's tenths, then places the rounding loss at
	 * random. Shares 3,3,2,1,1,0 with count 7 give 2,2,1,0,0,0, which is 5 units, and two more go
	 * to zones with a positive share. A column 6 value other than −1 adds one special of type
	 * value + 6.
	 */
	public static void spawnWave(int count, int table, boolean player, boolean nearBase)
	{
		int spawned = 0;
		for(int i = 0; i < StageLayout.gridSizes[table].length - 1; i++)
		{
			for(int j = 0; j < StageLayout.gridSizes[table][i] * count / 10; j++)
			{
				spawnOne(i, player, nearBase);
				spawned++;
			}
		}
		int remaining = count - spawned;
		if(remaining > 0)
		{
			for(int j = 0; j < remaining; j++)
			{
				// Probing starts at a random zone. When no probed zone has a share, that unit is
				// not spawned.
				int zone = cGame.randomInRange(0, 6);
				for(int k = 0; k < 6; k++)
				{
					zone = (zone + k) % 6;
					if(StageLayout.gridSizes[table][zone] > 0)
					{
						spawnOne(zone, player, nearBase);
						break;
					}
				}
			}
		}
		if(StageLayout.gridSizes[table][6] != -1)
		{
			spawnOne(StageLayout.gridSizes[table][6] + 6, player, nearBase);
		}
	}
	/**
	 * Keeps the unit's label visible for another 5000. When cGame.loaded is set, labels never time
	 * out, so nothing needs changing.
	 */
	private static void resetTimer(int uid) 
	{
		if(cGame.loaded) 
		{
			return;
		}
		else 
		{
			for(int i = 0; i < cGame.gridCells.length; i ++) 
			{
				if(cGame.gridCells[i][1] == uid)
				{
					cGame.labelTimers[i] = 5000;
					return;
				}
			}
		}
	}
	/**
	 * Runs the timed spawns. Difficulty 4 adds a player-side timer and difficulty 2 the enemy base
	 * strike. bonusGreen drives group card casts and balanced enemy spawns.
	 */
	public static void updateWaves()
	{
		// Mode 2 zeroes targetBonus and locks lane 1 on every call, so the balanced spawns below
		// never run there.
		if(cGame.selectedMode == 2)
		{
			cGame.targetBonus = 0;
			cGame.laneLocked[1] = true;
		}
		// On difficulty 4 the player side also gets units. When bonusBlue passes twice
		// bonusCounts[0] it restarts between −bonusCounts[0] and 0, then 3000 lower.
		if(cGame.difficulty == 4)
		{
			cGame.bonusBlue += cGame.frameDelta;
			if(cGame.bonusBlue 
					> cGame.bonusCounts[0] << 1) 
			{
				spawnBalancedUnit(StageLayout.stageRules[cGame.currentLevel][8], StageLayout.stageRules[cGame.currentLevel][9], true);
				cGame.bonusBlue = cGame.randomInRange(-cGame.bonusCounts[0], 0);
				if(cGame.difficulty 
						== 4) 
				{
					cGame.bonusBlue -= 3000;
				}
			}
		}
		
		cGame.bonusGreen += cGame.frameDelta;
		
		if(cGame.difficulty 
				== 2) 
		{
			// On difficulty 2 the enemy base periodically strikes every side-0 unit. The period
			// shrinks by 200 per level (level 10 gives 28000–38000), the damage is level·4 + 30
			// (70 at level 10), and each unit is pushed back by boardHeight less up to half
			// of it.
			cGame.players[1].timer -= cGame.frameDelta;
			if(cGame.players[1].timer < 0) 
			{
				cGame.players[1].timer = cGame.randomInRange(30000 - cGame.currentLevel * 200, 40000 - cGame.currentLevel * 200);
				if(cGame.difficulty == 2) 
				{
					for(int i = 0; i < cGame.gridCells.length; i++) 
					{
						if(cGame.gridCells[i][0] < 6) 
						{
							Actor owner = findByUid(cGame.gridCells[i][1]);
							if(owner != null) 
							{
								// The push destination is worked out in pixels, set to 10 when it
								// falls left of the screen, and converted back. target[2..3] start
								// the trail at the unit's position.
								int worldX = cGame.getCached(owner.worldX - cGame.toFixed(cGame.boardHeight - cGame.randomInRange(0, cGame.boardHeight >> 1)));
								if(worldX < 0) 
								{
									worldX = 10;
								}
								
								owner.moving = true;
								int health = (cGame.currentLevel << 2) + 30;
								owner.stats[12] -= health;
								resetTimer(owner.uid);
								
								cGame.addPopup(cGame.getCached(owner.worldX) + 20, cGame.getCached(owner.worldY) + 25, "-" + health, 15, 0, 4, 1, 116);
								owner.target = new int[] 
								                       {
										cGame.toFixed(worldX), owner.worldY
										, owner.worldX, owner.worldY
								};
								
								cGame.addPopup(cGame.getCached(owner.worldX), cGame.getCached(owner.worldY) + 25, "", 15, 0, 4, 1, 116);
							}
						}
					}
					// The base plays track 3 once, and the base branch of updateActors switches it
					// back when that track ends.
					cGame.players[1].frame = 3;
					cGame.players[1].spriteBody.playTrack(cGame.players[1].frame, 1);
				}
			}
		}
		
		// With no units left to send, bonusGreen only triggers group cards.
		if(cGame.targetBonus == 0) 
		{
			// The threshold is twice bonusCounts[1], scaled by cooldown tenths: 3000 with
			// scale 10 gives 6000.
			boolean waveDue = cGame.bonusGreen > (cGame.bonusCounts[1] << 1) * cGame.cooldown / 10;
			if(waveDue) 
			{
				updateSpecial(cGame.unitTable);
			}
		}
		else 
		{
			// laneLocked[1] uses hysteresis. While it is locked the enemy advances until it is
			// down to attackPower units, then it unlocks and holds until it has defensePower. With
			// attackPower 3 and defensePower 8, the enemy gathers 8, attacks, and holds again at
			// 3.
			int unitCount = countUnits(true);
			boolean waveDue = cGame.bonusGreen > (cGame.bonusCounts[1] << 1) * cGame.cooldown / 10;
			// Difficulty 4 locks both lanes and tries a group card every frame; updateSpecial
			// still requires the points.
			if(cGame.difficulty == 4) 
			{
				cGame.laneLocked[0] = true;
				cGame.laneLocked[1] = true;
				updateSpecial(cGame.unitTable);
			}
			else if(cGame.laneLocked[1]) 
			{
				if(waveDue) 
				{
					updateSpecial(cGame.unitTable);
				}
				if(unitCount <= cGame.attackPower)
				{
					cGame.laneLocked[1] = false;
				}
			}
			else 
			{
				if(waveDue) 
				{
					updateSpecial(cGame.unitTable);
				}
				if(unitCount >= cGame.defensePower)
				{
					cGame.laneLocked[1] = true;
				}
			}
			
			// Units are sent only while the enemy is under its cap in players[1].stats[14]. About
			// 15 times in 100 a due spawn is skipped and the timer restarts anywhere in
			// ±bonusCounts[1].
			boolean belowCap = unitCount < cGame.players[1].stats[14];
			if(belowCap && waveDue) 
			{
				int rand = cGame.randomInRange(0, 100);
				if(rand > 85) 
				{
					cGame.bonusGreen = cGame.randomInRange(-cGame.bonusCounts[1], cGame.bonusCounts[1]);
				}
				else 
				{
					// Each spawn spends one targetBonus and restarts the timer in
					// −bonusCounts[1]..0, with 3000 more taken off on difficulty 4.
					if(cGame.targetBonus != 0) 
					{
						spawnBalancedUnit(StageLayout.stageRules[cGame.currentLevel][8], StageLayout.stageRules[cGame.currentLevel][9], false);
						cGame.targetBonus--;
					}
					
					cGame.bonusGreen = cGame.randomInRange(-cGame.bonusCounts[1], 0);
					if(cGame.difficulty 
							== 4) 
					{
						cGame.bonusGreen -= 3000;
					}
				}
			}
		}
	}
	/**
	 * Sends a reinforcement burst. For each unit type with a share in gridSizes[zone], it spawns
	 * specials of type i + 6 on the enemy side at x 800–820. A normal burst sends 1, plus 1 when
	 * the share is above 4 and 1 more when the enemy cap exceeds 15; a special burst sends 1.
	 */
	public static void spawnFromTable(int zone, boolean special) 
	{
		for(int i = 0; i < StageLayout.gridSizes[zone].length - 1; i ++) 
		{
			if(StageLayout.gridSizes[zone][i] != 0 
					&& StageLayout.gridSizes[zone][i] != -1) 
			{
				int ranGroup;
				
				if(!special) 
				{
					ranGroup = (StageLayout.gridSizes[zone][i] > 4 ? 1 : 0)
							+ 1;
					ranGroup += cGame.players[1].stats[14] > 15 ? 1 : 0;
				}
				else 
				{
					ranGroup = 1;
				}
				
				for(int j = 0; j < ranGroup; j++) 
				{
					spawnSpecialUnit(i + 6, cGame.randomInRange(cGame.stageId * StageLayout.stageRules[cGame.currentLevel][2] / 100, cGame.stageId + 1)
							, cGame.randomInRange(cGame.stageId * StageLayout.stageRules[cGame.currentLevel][2] / 100, cGame.stageId + 1), false, 
						cGame.randomInRange(800, 820), cGame.randomInRange(100, Callback.FIELD_HEIGHT - 100));
				}
			}
		}
	}
	/**
	 * Sprites with typeId 7 are drawn mirrored the other way, so create and updateFacing invert
	 * facing for them.
	 */
	private boolean isActive()
	{
		return this.typeId != 7;
	}
	private static boolean hasTarget(int uid)
	{
		return findByUid(uid) != null;
	}
	/**
	 * Searches the four lists in order and returns the first actor with this uid, or null. Target
	 * slots use 0 for none, so callers test hasTarget or a nonzero uid before using the result.
	 */
	private static Actor findByUid(int uid)
	{
		Actor target = null;
		for(int j = 0; j < 4; j++)
		{
			target = actorHeads[j];
			while(target != null)
			{
				if(target.uid == uid)
				{
					break;
				}
				target = target.next;
			}
			if(target != null)
			{
				return target;
			}
		}
		return target;
	}
	/**
	 * Advances every actor in lists 0, 2 and 3 by kind, then refreshes its screen position. Units
	 * run death, effect tiers, knockback, dashes and the state machine. Bases run regeneration,
	 * reinforcements, damage stages, the end of the battle and capture gauges. Cards run recharge
	 * and taps.
	 */
	static void updateActors()
	{
		for(int i = 0; i < 4; i++)
		{
			if(i == 1) 
			{
				continue;
			}
			for(Actor node = actorHeads[i]; node != null; node = node.next)
			{
			}
			Actor traverse = actorHeads[i];
			Actor next;
			// next is read before the actor is handled because unlink clears it. Actors spawned
			// during the pass are inserted by sort key, so only those placed after the current one
			// are reached this pass.
			while(traverse != null)
			{
				next = traverse.next;
				switch(traverse.kind)
				{
				// Actors whose kind became −1 are removed here.
				case -1:
					traverse.unlink();
					break;
				case 1000:
				{
					traverse.spriteBody.advance(cGame.frameDelta);
					traverse.updateFacing();
					if(traverse.spriteOverlay != null) 
					{
						traverse.spriteOverlay.advance(cGame.frameDelta);
						traverse.spriteOverlay.cycle = traverse.flags & 15;
					}
					
					int cachedId = traverse.uid;
					
					// strongest effect currently linked to this unit
					Actor booster = actorHeads[0];
					int cachedValue = 0;
					Actor boosterNext;
					while(booster != null) 
					{
						boosterNext = booster.next;
						if(booster.kind == 1007 
							&& booster.linkedIds != null) 
						{
							for(int j = 0; j < booster.linkedIds.length; j++) 
							{
								if(booster.linkedIds[j] != 0 
									&& booster.linkedIds[j] == cachedId 
									&& GameConfig.levelTable[booster.stats[11]][9] > cachedValue) 
								{
									cachedValue = GameConfig.levelTable[booster.stats[11]][9];
								}
							}
						}
						booster = boosterNext;
					}
					// stats[22] is zero when no effect links this unit.
					traverse.stats[22] = cachedValue;

					// Charge timers: type 0 fills to 30000 for the dash and type 4 to 10000 for
					// the block in the hit code.
					if(traverse.stats[11] == 0 
						&& traverse.timer < 30000) 
					{
						traverse.timer += cGame.frameDelta;
					}
					if(traverse.stats[11] == 4 
						&& traverse.timer < 10000) 
					{
						traverse.timer += cGame.frameDelta;
					}
					// Keeps units between the left and right screen edges.
					if(cGame.getCached(traverse.worldX) < 0) 
					{
						traverse.worldX = 0;
					}
					if(cGame.getCached(traverse.worldX) > cGame.screenWidth)
					{
						traverse.worldX = cGame.toFixed(cGame.screenWidth);
					}
					// A unit at zero health that is not already dying dies here. A type 5 with
					// perk 17 first heals every other live ally by a tenth of its own maximum
					// health (1000 gives +100 each) and sends a visual to each.
					if(traverse.state != 7 
						&& traverse.stats[12] <= 0)
					{
						if(traverse.stats[11] == 5 
							&& ((traverse.stats[23] == 0 
								&& cGame.learnedSkills[17]) 
							|| (traverse.stats[23] == 1 
								&& cGame.enemySkills[17])))
						{
							cGame.addPopup(traverse.screenX, traverse.screenY, "", 15, 0, 2, 1, 115);
							for(int j = 0; j < cGame.gridCells.length; j ++) 
							{
								if(cGame.gridCells[j][1] != traverse.uid
									&& cGame.gridCells[j][1] != 0
									&& ((cGame.gridCells[j][0] < 6 
											&& traverse.stats[23] == 0) 
										|| (cGame.gridCells[j][0] > 5 
												&& traverse.stats[23] == 1))) 
								{
									spawnEffect(21
											, 0, traverse.screenX, traverse.screenY - 25
											, 0, 0, cGame.gridCells[j][2], cGame.gridCells[j][3] - 25
											, false, 0);
									findByUid(cGame.gridCells[j][1]).stats[12] += traverse.stats[24] / 10;
									cGame.addPopup(cGame.gridCells[j][2], cGame.gridCells[j][3], "+" + traverse.stats[24] / 10, 15, 0, 4, 0, -1);
								}
							}
						}
						// Dying ends any dash, frees the gridCells row and the count, and drops
						// the target. break skips the rest of this frame's unit logic.
						traverse.setState(7);
						traverse.dashing = false;
						clearPending(traverse.uid, 1, 0);
						cGame.unitCounts[traverse.stats[11] 
						       + traverse.stats[23] * 6][0]--;
						
						traverse.stats[20] = 0;
						break;
					}
					
					// Heals and effects may overshoot, so health is clamped to the maximum each
					// frame.
					if(traverse.stats[12] > traverse.stats[24])
					{
						traverse.stats[12] = traverse.stats[24];
					}
					if(traverse.cooldown >= 0) 
					{
						traverse.cooldown -= cGame.frameDelta;
					}
					
					// The knockback covers a quarter of the remaining distance per frame (80
					// pixels away: 20, then 15, ...). It stops within 10 pixels of the target, or
					// when the target lies at or past a screen edge.
					if(traverse.moving) 
					{
						traverse.worldX += (traverse.target[0] 
										- traverse.worldX) >> 2;
						traverse.worldY += (traverse.target[1] 
										- traverse.worldY) >> 2;
										
						if(traverse.worldX 
								> traverse.target[0] 
										- cGame.toFixed(10) 
							&& traverse.worldX 
								< traverse.target[0] 
										+ cGame.toFixed(10) 
							&& traverse.worldY 
								> traverse.target[1] 
										- cGame.toFixed(10) 
							&& traverse.worldY 
								< traverse.target[1] 
										+ cGame.toFixed(10)
							|| cGame.getCached(traverse.target[0]) 
								>= cGame.screenWidth
							|| cGame.getCached(traverse.target[0]) 
								<= 0
							|| cGame.getCached(traverse.target[1]) 
								>= cGame.screenHeight 
							|| cGame.getCached(traverse.target[1]) 
								<= 0)
						{
							traverse.moving = false;
							traverse.stats[20] = 0;
						}
					}
					
					// Column 1 of the unit's unitCounts row cycles 1..count as same-slot units are
					// processed, so each unit gets its own index. moveTowardTarget places rows at
					// topY + height·index/(count + 1), which puts three units at the quarter
					// points.
					int slot = traverse.stats[11] 
							+ traverse.stats[23] * 6;
				
					if(cGame.unitCounts[slot][1] 
							< cGame.unitCounts[slot][0]) 
					{
						cGame.unitCounts[slot][1]++;
					}
					else 
					{
						cGame.unitCounts[slot][1] = 1;
					}
					
					// Copies position, health and effect tier into the unit's gridCells row, where
					// labels, targeting and effects read them. The label timer ticks unless
					// cGame.loaded is set.
					for(int cellIdx = 0; cellIdx < cGame.gridCells.length; cellIdx ++) 
					{
						if(cGame.gridCells[cellIdx][1] == traverse.uid) 
						{
							cGame.gridCells[cellIdx][2] = traverse.screenX;
							cGame.gridCells[cellIdx][3] = traverse.screenY;
							cGame.gridCells[cellIdx][4] = traverse.stats[12];
							cGame.gridCells[cellIdx][5] = traverse.stats[22];
							if(!cGame.loaded) 
							{
								cGame.labelTimers[cellIdx] -= cGame.frameDelta;
							}
							break;
						}
					}

					// A side whose lane is unlocked and not marked in acknowledged holds at its
					// rally point: dashes stop and targets clear, except for healers.
					if(!cGame.laneLocked[traverse.stats[23]]
						&& !cGame.acknowledged[traverse.stats[23]])
					{
						traverse.dashing = false;
						if(traverse.stats[11] != 5) 
						{
							traverse.stats[20] = 0;
						}
					}
					else 
					{
						// Otherwise a target is chosen first, so stats[20] is current for the dash
						// check.
						traverse.chooseTarget(traverse.stats[11]
								, traverse.stats[23]);
						// Type 0 with perk 7 dashes at a target that is not a base once its charge
						// reaches 30000 and it is not under a tier-3 effect. hasTarget above
						// guarantees dashTarget is not null. After a hit, special units restart at
						// 20000 and the others at a random 0–10000, which sets the wait until the
						// next dash.
						if(traverse.stats[11] == 0 
							&& ((traverse.stats[23] == 0 
									&& cGame.learnedSkills[7]) 
								|| (traverse.stats[23] == 1 
									&& cGame.enemySkills[7]))
							&& hasTarget(traverse.stats[20]))
						{
							Actor dashTarget = findByUid(traverse.stats[20]);
							if(dashTarget.kind != 1003 
								&& traverse.timer >= 30000 
								&& traverse.stats[22] != 3 
								&& !traverse.dashing)
							{
								traverse.lastPos = 
										new int[] 
												{
													traverse.worldX, traverse.worldY
								};
								traverse.dashing = true;
								// Dash start effect from itemTable row 23, lasting 250.
								spawnUnit(23
										, traverse.screenX, traverse.screenY
										, 1, 250, 24
										, traverse.stats[23] == 0 
										, 0, false);
							}
							// Each frame the dash closes a quarter of the gap. Within 10 pixels it
							// hits for twice the attack (attack 90 deals 180) with its own popup,
							// without going through computeDamage.
							if(traverse.dashing) 
							{
								if(dashTarget != null
									&& dashTarget.kind != 1003
									&& !traverse.moving)
								{
									int targetX = dashTarget.worldX;
									int targetY = dashTarget.worldY;
									
									traverse.worldX += (targetX 
													- traverse.worldX) >> 2;
									traverse.worldY += (targetY 
													- traverse.worldY) >> 2;
									
									if(traverse.worldX 
											> targetX 
											- cGame.toFixed(10) 
										&& traverse.worldX 
											< targetX 
											+ cGame.toFixed(10) 
										&& traverse.worldY 
											> targetY 
											- cGame.toFixed(10) 
										&& traverse.worldY 
											< targetY 
											+ cGame.toFixed(10))
									{
										traverse.dashing = false;
										dashTarget.stats[12] -= traverse.stats[13] << 1;
										cGame.addPopup(dashTarget.screenX, dashTarget.screenY, "-" + (traverse.stats[13] << 1), 15, 0, 2, 1, 109);
										if(traverse.isSpecial) 
										{
											traverse.timer = 20000;
										}
										else 
										{
											traverse.timer = cGame.randomInRange(0, 10000);
										}
									}
								}
								else 
								{
									traverse.dashing = false;
								}
							}
						}
					}
					
					// A tier-3 effect forces state 0 every frame, so the state machine below does
					// not run while it lasts.
					switch(traverse.stats[22])
					{
					case 3:
						if(traverse.state != 7) 
						{
							traverse.setState(0);
						}
						break;
					default:
						// acknowledged[side] is cleared once any unit of that side crosses the
						// middle toward the opponent, or when that side's lane locks.
						if(cGame.acknowledged[traverse.stats[23]]) 
						{
							if(traverse.stats[23] == 0) 
							{
								if(cGame.getCached(traverse.worldX) > cGame.middleX) 
								{
									cGame.acknowledged[traverse.stats[23]] = false;
								}
							}
							else if(cGame.getCached(traverse.worldX) < cGame.middleX) 
							{
								cGame.acknowledged[traverse.stats[23]] = false;
							}
							if(cGame.laneLocked[traverse.stats[23]]) 
							{
								cGame.acknowledged[traverse.stats[23]] = false;
							}
						}
						
						switch(traverse.state)
						{
						// State 0 first drops a target that no longer exists, then walks (state 2)
						// if the unit is not in place.
						case 0:
							if(!hasTarget(traverse.stats[20])
								&& traverse.stats[20] != 0)
							{
								traverse.stats[20] = 0;
							}
							if(!traverse.moveTowardTarget())
							{
								traverse.setState(2);
								break;
							}
							// A holding side idles. Healers still look for a hurt ally when their
							// cooldown is up, units face their side's direction, and about 1 frame
							// in 100 starts an idle animation.
							if(!cGame.laneLocked[traverse.stats[23]] 
									&& !cGame.acknowledged[traverse.stats[23]]) 
							{
								if(traverse.stats[11] == 5 
									&& traverse.cooldown < 0) 
								{
									traverse.chooseTarget(traverse.stats[11], traverse.stats[23]);
									if(hasTarget(traverse.stats[20]))
									{
										Actor targetUnit = findByUid(traverse.stats[20]);
										if(targetUnit.stats[12] < targetUnit.stats[24]) 
										{
											traverse.setState(5);
											cGame.refresh(cGame.randomInRange(11, 13));
											break;
										}
									}
									traverse.stats[20] = 0;
								}
								traverse.facing = traverse.stats[23];
								
								if(cGame.randomInRange(0, 1000) > 990) 
								{
									traverse.setState(1);
								}
								break;
							}
							// With the cooldown spent the unit picks a target. A healer whose
							// target is at full health drops it. Any other target starts an attack
							// (state 5) with a per-type cGame.refresh call.
							if(traverse.cooldown < 0) 
							{
								traverse.chooseTarget(traverse.stats[11], traverse.stats[23]);
								if(traverse.stats[11] == 5 
										&& hasTarget(traverse.stats[20])) 
								{
									Actor targetUnit = findByUid(traverse.stats[20]);
									if(targetUnit.stats[12] >= targetUnit.stats[24]) 
									{
										traverse.setState(0);
										traverse.stats[20] = 0;
										break;
									}
								}
								if(hasTarget(traverse.stats[20]))
								{
									traverse.setState(5);
									switch(traverse.stats[11]) 
									{
									case 0:
										cGame.refresh(cGame.randomInRange(1, 3));
										break;
									case 1:
										cGame.refresh(cGame.randomInRange(3, 5));
										break;
									case 2:
										cGame.refresh(cGame.randomInRange(5, 7));
										break;
									case 3:
										cGame.refresh(cGame.randomInRange(7, 9));
										break;
									case 4:
										cGame.refresh(cGame.randomInRange(9, 11));
										break;
									default:
										break;
									}
									
									// Type 2 with perk 11 reloads at half its cooldown about 14
									// times in 100.
									if(traverse.stats[11] == 2 
										&& ((traverse.stats[23] == 0 
												&& cGame.learnedSkills[11]) 
											|| (traverse.stats[23] == 1 
												&& cGame.enemySkills[11]))) 
									{
										if(cGame.randomInRange(0, 100) > 85)  
										{
											cGame.addPopup(traverse.screenX + 20, traverse.screenY, "", 15, 0, 2, 1, 111);
											traverse.cooldown = traverse.stats[16] >> 1;
										}
										else 
										{
											traverse.cooldown = traverse.stats[16];
										}
									}
									else 
									{
										traverse.cooldown = traverse.stats[16];
									}
								}
								break;
							}
							traverse.setState(0);
							break;
						// State 1 is a single idle animation that returns to state 0 when it ends.
						case 1:
							if(traverse.spriteBody.isDone()) 
							{
								traverse.setState(0);
							}
							break;
						case 2:
						case 3:
						case 4:
							// Walking states end once moveTowardTarget reports the unit in place.
							// Because of the || order, moveTowardTarget is not called with a
							// target uid that no longer resolves.
							if(!hasTarget(traverse.stats[20]) 
									&& traverse.stats[20] != 0
								|| !traverse.moveTowardTarget()) 
							{
								break;
							}
							traverse.setState(0);
							break;
						case 5:
							// An attack by a unit that has crossed the middle marks the opposing
							// side in acknowledged, which makes that holding side respond. Healers
							// never set it.
							if(!cGame.laneLocked[traverse.stats[23] == 0 ? 1 : 0] 
									&& !cGame.acknowledged[traverse.stats[23] == 0 ? 1 : 0]
									&& traverse.stats[11] != 5) 
							{
								if(traverse.screenX > cGame.middleX 
										&& traverse.stats[23] == 0) 
								{
									cGame.acknowledged[1] = true;
								}
								if(traverse.screenX < cGame.middleX 
										&& traverse.stats[23] == 1) 
								{
									cGame.acknowledged[0] = true;
								}
							}
							
							// The hit lands when the attack animation ends, and only if the target
							// still exists and is within reach.
							if(traverse.spriteBody.isDone()) 
							{
								if(!hasTarget(traverse.stats[20])) 
								{
									traverse.setState(0);
								}
								else if(!traverse.moveTowardTarget()) 
								{
									traverse.setState(0);
								}
								else
								{
									Actor targetUnit = findByUid(traverse.stats[20]);
									
									// healers restore the target's health
									if(traverse.stats[11] == 5) 
									{
										if(targetUnit.kind == 1000 
											&& targetUnit.stats[12] < targetUnit.stats[24]) 
										{
											targetUnit.stats[12] += traverse.stats[13];
											resetTimer(targetUnit.uid);
											cGame.addPopup(cGame.getCached(targetUnit.worldX), cGame.getCached(targetUnit.worldY) - 30, "+" + traverse.stats[13], 15, 0, 3, 0, -1);
											if(targetUnit.stats[12] > targetUnit.stats[24]) 
											{
												targetUnit.stats[12] = targetUnit.stats[24];
											}
										}
									}
									else if(targetUnit.kind == 1000) 
									{
										boolean wasKilled = false;
										
										// A type 4 defender with perk 15 and a full charge blocks
										// the hit. wasKilled is then set, no damage is dealt and
										// the charge restarts.
										if(targetUnit.stats[11] == 4 
												&& ((targetUnit.stats[23] == 0 
													&& cGame.learnedSkills[15]) 
												|| (targetUnit.stats[23] == 1 
													&& cGame.enemySkills[15]))
												&& targetUnit.timer >= 10000) 
										{
											wasKilled = true;
											targetUnit.timer = 0;
										}
										
										if(wasKilled) 
										{
											cGame.addPopup(cGame.getCached(targetUnit.worldX) + 20, cGame.getCached(targetUnit.worldY) - 15, "", 15, 0, 2, 1, 113);
										}
										else 
										{
											int damage = computeDamage(
													traverse.stats[13]
													, traverse.stats[14]
													, targetUnit.stats[17]
													, targetUnit.stats[18] 
													, traverse.stats[11]
													, targetUnit.stats[11]
													, traverse.stats[23] == 0
													, cGame.getCached(targetUnit.worldX), cGame.getCached(targetUnit.worldY) - 15
													, 5
												);
											targetUnit.stats[12] -= damage;
										}
										
										resetTimer(targetUnit.uid);
										// Type 3 with perk 13 strikes a second time about 15 times
										// in 100, with its popup 15 pixels higher.
										if(traverse.stats[11] == 3 
											&& ((traverse.stats[23] == 0 
													&& cGame.learnedSkills[13]) 
												|| (traverse.stats[23] == 1 
													&& cGame.enemySkills[13])) 
											&& cGame.randomInRange(0, 100) < 15) 
										{
											int damage = computeDamage(
													traverse.stats[13]
													, traverse.stats[14]
													, targetUnit.stats[17]
													, targetUnit.stats[18] 
													, traverse.stats[11]
													, targetUnit.stats[11]
													, traverse.stats[23] == 0
													, cGame.getCached(targetUnit.worldX), cGame.getCached(targetUnit.worldY) - 30
													, 5
											);
											
											targetUnit.stats[12] -= damage;
										}

										// Knockback chance in 100 and distance in pixels by
										// attacker type: type 0 gets 5 and cellWidth, 1 gets 10
										// and cellHeight, 2 gets 5 and cellGap, 3 gets 15 and
										// centerX, and 4 gets 10 and centerY. Healers take the
										// branch above.
										int speedDown;
										int effectXRange;
										
										switch(traverse.stats[11]) 
										{
										case 0:
											effectXRange = cGame.cellWidth;
											speedDown = 5;
											break;
										case 1:
											effectXRange = cGame.cellHeight;
											speedDown = 10;
											break;
										case 2:
											effectXRange = cGame.cellGap;
											speedDown = 5;
											break;
										case 3:
											effectXRange = cGame.centerX;
											speedDown = 15;
											break;
										case 4:
											effectXRange = cGame.centerY;
											speedDown = 10;
											break;
										default:
											speedDown = 0;
											effectXRange = 0;
											break;
										}
										
										// knock the target back
										if(cGame.randomInRange(0, 100) < speedDown) 
										{
											// The push follows the attacker's facing. The attacker
											// drops its target so it picks again after the target
											// slides.
											targetUnit.moving = true;
											
											targetUnit.target = new int[]
													{
													targetUnit.worldX + 
													 cGame.toFixed(traverse.facing == 0 ? effectXRange : -effectXRange)
													, targetUnit.worldY
													, targetUnit.worldX, targetUnit.worldY
											};
											
											cGame.addPopup(cGame.getCached(targetUnit.worldX), cGame.getCached(targetUnit.worldY), "", 15, 0, 4, 0, 116);
											traverse.stats[20] = 0;
										}
									}
									else if(targetUnit.kind == 1003) 
									{
										// Damage to a base is the attack reduced by the base's
										// defense percent in stats[11]: attack 150 against 20
										// gives 120.
										int effectRange = traverse.stats[13] * (100 - targetUnit.stats[11]) / 100;

										// Capture point (stats[12] 2). frameCount names the side
										// that holds it: hitting the holder's share reduces it,
										// otherwise the attacker's own share grows. The attacker's
										// share is then trimmed so the two shares add up to at
										// most players[2].stats[10].
										if(targetUnit.stats[12] == 2) 
										{
											if(traverse.stats[23] == 0) 
											{
												if(cGame.frameCount == 1) 
												{
													cGame.captureProgress[1] -= effectRange;
												}
												else 
												{
													cGame.captureProgress[0] += effectRange;
												}
											}
											else if(traverse.stats[23] == 1) 
											{
												if(cGame.frameCount == 0) 
												{
													cGame.captureProgress[0] -= effectRange;
												}
												else 
												{
													cGame.captureProgress[1] += effectRange;
												}
											}
											if(cGame.captureProgress[0] + cGame.captureProgress[1] > cGame.players[2].stats[10]) 
											{
												if(traverse.stats[23] == 0) 
												{
													cGame.captureProgress[1] = cGame.players[2].stats[10] - cGame.captureProgress[0];
												}
												else if(traverse.stats[23] == 1) 
												{
													cGame.captureProgress[0] = cGame.players[2].stats[10] - cGame.captureProgress[1];
												}
											}
											cGame.addPopup(cGame.getCached(targetUnit.worldX), cGame.getCached(targetUnit.worldY) - 30, "" + effectRange, 15, 0, 5, 0, -1);
										}
										else if(cGame.difficulty == 3 
												&& targetUnit.stats[12] == 1) 
										{
											// On difficulty 3 the enemy base (stats[12] 1) takes
											// no damage. Instead it knocks its attacker back by a
											// random distance between cameraX and cameraY.
											traverse.moving = true;
											
											traverse.target = new int[]
													{
													traverse.worldX 
													+ cGame.toFixed(-cGame.randomInRange(cGame.cameraX, cGame.cameraY))
													, traverse.worldY
													, traverse.worldX, traverse.worldY
											};
											
											cGame.addPopup(cGame.getCached(traverse.worldX), cGame.getCached(traverse.worldY), "", 15, 0, 4, 0, 116);
											traverse.stats[20] = 0;
										}
										else 
										{
											// Other bases lose health in stats[10], and the
											// opposing side's value label is updated.
											targetUnit.stats[10] -= effectRange;
											cGame.updateValueLabel(traverse.stats[23] == 0 ? 1 : 0);
											cGame.addPopup(cGame.getCached(targetUnit.worldX), cGame.getCached(targetUnit.worldY) - 30, "-" + effectRange, 15, 0, 5, 0, -1);
										}
									}
									
									// Type 2 fires a visible projectile (effect row element + 13)
									// at its target. A knockback that cleared the target skips it.
									if(traverse.stats[11] == 2 
										&& traverse.stats[20] != 0) 
									{
										spawnEffect(
												traverse.stats[14] + 13
												, traverse.facing
												, cGame.getCached(traverse.worldX) + cGame.offsetLeft
												, cGame.getCached(traverse.worldY) + cGame.offsetTop
												, 0, 0
												, cGame.getCached(findByUid(traverse.stats[20]).worldX)
												, cGame.getCached(findByUid(traverse.stats[20]).worldY) + cGame.offsetNegativeX
												, false, 0);
									}
									traverse.setState(0);
								}
							}
							break;
						// When the death animation ends, side 0 deaths add 10 to progress (chaos meter)
						// while musicReady is false, and each death is counted for its side. An
						// enemy special that setState(7) marked with timerB 1 enters state type +
						// 20.
						case 7:
							if(traverse.spriteBody.isDone()) 
							{
								if(!cGame.musicReady 
									&& traverse.stats[23] == 0) 
								{
									cGame.progress += 10;
								}
								
								if(traverse.stats[23] == 0) 
								{
									cGame.playerUnitsLost++;
								}
								else 
								{
									cGame.enemyKills++;
								}
								
								if(traverse.isSpecial) 
								{
									if(traverse.stats[23] == 0) 
									{
										cGame.musicReady = false;
									}
									if(traverse.timerB == 1) 
									{
										cGame.queueFreeSlot(traverse.stats[11] + 20);
										cGame.showScore();
									}
								}
								traverse.unlink();
							}
							break;
						default:
							break;
						}
						break;
					}
					break;
				}
				case 1002:
					traverse.spriteBody.advance(cGame.frameDelta);
					break;
				// For bases, stats[12] is 0 for players[0]'s base, 1 for the enemy base and 2 for
				// the capture point. stats[13] holds the points that group cards cost. It grows by
				// 10 (25 on difficulty 4) each time timerB passes 1000, up to
				// maxLevels[stats[12]], except on the capture point.
				case 1003:
					traverse.spriteBody.advance(cGame.frameDelta);
					if(traverse.spriteOverlay != null) 
					{
						traverse.spriteOverlay.advance(cGame.frameDelta);
					}
					if(traverse.spriteEffect != null)  
					{
						traverse.spriteEffect.advance(cGame.frameDelta);
					}
					
					// Nothing below runs while cGame.inBattle is set, which the victory and defeat
					// paths set when they open a dialog.
					if(!cGame.inBattle) 
					{
						if(traverse.stats[12] != 2) 
						{
							traverse.timerB += cGame.frameDelta;
							if(traverse.timerB > 1000) 
							{
								if(cGame.difficulty == 4) 
								{
									traverse.stats[13] += 25;
								}
								else 
								{
									traverse.stats[13] += 10;
								}
								traverse.timerB = 0;
							}
							if(traverse.stats[13] > cGame.maxLevels[traverse.stats[12]])
							{
								traverse.stats[13] = cGame.maxLevels[traverse.stats[12]];
							}
							
							// On difficulty 3 timeLimit and timeLeft are compared in place of base
							// health and its maximum.
							int current;
							int total;
							if(cGame.difficulty == 3) 
							{
								current = cGame.timeLimit;
								total = cGame.timeLeft;
							}
							else 
							{
								current = traverse.stats[10];
								total = cGame.levelCosts[1];
							}
							
							// enemy reinforcements arrive as the base loses health
							if(traverse.stats[12] == 1 
								&& cGame.unitCount != 0 
								&& current <= total * cGame.unitCount / (cGame.maxUnits + 1)) 
							{
								// Each time the value drops below total·unitCount/(maxUnits + 1),
								// one unitCount is spent. With total 3000 and maxUnits 3 this
								// happens at 2250, 1500 and 750, each using tileSlots row maxUnits
								// − unitCount. Mode 2 sends a special burst instead of a wave.
								if(cGame.selectedMode == 2) 
								{
									cGame.targetBonus = 0;
									spawnFromTable(StageLayout.tileSlots[StageLayout.stageRules[cGame.currentLevel][11]][cGame.maxUnits - cGame.unitCount][1], false);
								}
								else 
								{
									spawnWave(StageLayout.tileSlots[StageLayout.stageRules[cGame.currentLevel][11]][cGame.maxUnits - cGame.unitCount][0],
											StageLayout.tileSlots[StageLayout.stageRules[cGame.currentLevel][11]][cGame.maxUnits - cGame.unitCount][1], false, 
											true);
									// targetBonus is raised only while it is not negative.
									if(cGame.targetBonus >= 0)
									{
										cGame.targetBonus += StageLayout.tileSlots[StageLayout.stageRules[cGame.currentLevel][11]][cGame.maxUnits - cGame.unitCount][2];
									}
								}
								cGame.unitCount--;
							}
							
							if(cGame.difficulty == 2 
								&& traverse.frame == 3 
								&& traverse.spriteBody.isDone()) 
							{
								traverse.frame = traverse.stats[6];
								cGame.players[1].spriteBody.playTrack(cGame.players[1].frame, -1);
							}
							
							// The base changes animation at two thirds and one third of its
							// maximum (levelCosts[0] for type 0, [1] otherwise). A maximum of 3000
							// switches below 2000 and again below 1000.
							if(traverse.state == 0) 
							{
								if(traverse.stats[10] < (
										(traverse.stats[12] == 0 
											? cGame.levelCosts[0] 
											: cGame.levelCosts[1]) << 1) 
												/ 3) 
								{
									// switch to the first damaged base animation
									traverse.state = 1;
									traverse.frame = traverse.stats[6] + 1;
									traverse.spriteBody.playTrack(traverse.frame, -1);
								}
							}
							else if(traverse.state == 1 
								&& traverse.stats[10] < (
										traverse.stats[12] == 0 
												? cGame.levelCosts[0] 
												: cGame.levelCosts[1]) 
													/ 3) 
							{
								// switch to the second damaged base animation
								traverse.state = 2;
								traverse.frame = traverse.stats[6] + 2;
								traverse.spriteBody.playTrack(traverse.frame, -1);
							}
							
							// When players[0]'s base falls, bonusMode starts a dialog; otherwise
							// the game is lost.
							if(cGame.players[0].stats[10] <= 0)
							{
								if(cGame.bonusMode) 
								{
									cGame.phase = 2;
									cGame.laneLocked[0] = false;
									cGame.laneLocked[1] = false;
									cGame.inBattle = true;
									cGame.pendingAction = 3;
									cGame.dialogLine = 0;
									cGame.dialogId = StageLayout.stageRules[cGame.currentLevel][16];
									cGame.dialogSide = new int[] {2, 2};
								}
								else 
								{
									cGame.phase = 2;
									cGame.pendingAction = 5;
									cGame.paused = true;
									cGame.victory = false;
									cGame.queueEffect(2);
								}
							}
							// The enemy base falling takes two passes. The first sets victory and
							// may open the end dialog. The next pass, with victory already set,
							// pauses, grants stage rewards and queues effect 1.
							if(cGame.players[1].stats[10] <= 0)
							{
								cGame.phase = 2;
								if(cGame.victory) 
								{
									cGame.pendingAction = 5;
									cGame.paused = true;
									// Stage rewards are granted only outside selectedMode modes 1
									// and 2, and only when currentScroll() equals currentLevel.
									if(cGame.selectedMode != 1 
											&& cGame.selectedMode != 2 
											&& cGame.currentScroll() == cGame.currentLevel) 
									{
										int stageBonus = StageLayout.stageRules[cGame.currentLevel][26];
										if(stageBonus != -1) 
										{
											// Each reward queues its effect, unlocks one
											// costLevels row, basic card kind or groupStats row,
											// and records values through pushValue.
											switch(stageBonus)
											{
											case 0: 
												cGame.queueEffect(15);
												cGame.costLevels[3][0] = 1;
												cGame.pushValue(3, 4);
												break;
											case 1: 
												cGame.queueEffect(16);
												cGame.costLevels[2][0] = 1;
												cGame.pushValue(3, 3);
												break;
											case 2: 
												cGame.queueEffect(17);
												cGame.costLevels[1][0] = 1;
												cGame.pushValue(3, 2);
												break;
											case 3: 
												cGame.queueEffect(13);
												cGame.unlockedBasicCards[1] = true;
												cGame.pushValue(1, 2);
												cGame.pushValue(1, 3);
												break;
											case 4: 
												cGame.queueEffect(14);
												cGame.unlockedBasicCards[2] = true;
												cGame.pushValue(1, 4);
												cGame.pushValue(1, 5);
												cGame.pushValue(1, 6);
												break;
											case 5: 
												cGame.queueEffect(7);
												cGame.groupStats[1][0] = 1;
												cGame.pushValue(2, 2);
												break;
											case 6: 
												cGame.queueEffect(8);
												cGame.groupStats[2][0] = 1;
												cGame.pushValue(2, 3);
												break;
											case 7: 
												cGame.queueEffect(9);
												cGame.groupStats[3][0] = 1;
												cGame.pushValue(2, 3);
												break;
											case 8: 
												cGame.queueEffect(10);
												cGame.groupStats[4][0] = 1;
												cGame.pushValue(2, 4);
												break;
											case 9: 
												cGame.queueEffect(11);
												cGame.groupStats[5][0] = 1;
												cGame.pushValue(2, 5);
												break;
											case 10: 
												cGame.queueEffect(12);
												cGame.groupStats[6][0] = 1;
												cGame.pushValue(2, 6);
												break;
											default:
												break;
											}
										}
									}
									
									cGame.queueEffect(1);
									break;
								}
								cGame.victory = true;
								
								// Mode 3 queues free slot 1 and replaces highScores with five
								// zeros.
								if(cGame.selectedMode == 3)
								{
									cGame.queueFreeSlot(1);
									cGame.highScores = new int[5];
									cGame.queueEffect(18);
								}
								
								if(cGame.selectedMode != 1 
										&& cGame.selectedMode != 2 
										&& StageLayout.stageRules[cGame.currentLevel][16] != -1)
								{
									cGame.laneLocked[0] = false;
									cGame.laneLocked[1] = false;
									cGame.inBattle = true;
									cGame.pendingAction = 3;
									cGame.dialogLine = 0;
									cGame.dialogId = StageLayout.stageRules[cGame.currentLevel][16];
									cGame.dialogSide = new int[] {2, 2};
								}
							}
							break;
						}
						
						cGame.updateBars();
						// The tens digit of state tracks captureProgress[0] in quarters of
						// players[2].stats[10], and the hundreds digit tracks captureProgress[1].
						// State 120 gives 120/10 = 12, so the tens stage is 12 % 10 = 2. Each
						// frame moves each gauge by at most one quarter.
						int captureStage = traverse.state / 10 < 10 ? traverse.state / 10 : (traverse.state / 10) % 10;
						switch(captureStage)
						{
						case 0:
							if(cGame.captureProgress[0] >= cGame.players[2].stats[10] 
									/ 4) 
							{
								// The overlay is created at the first quarter and dropped again
								// when progress falls back below it.
								traverse.state += 10;
								if(traverse.spriteOverlay == null) 
								{
									traverse.spriteOverlay = new SoundPlayer(cGame.sprites[traverse.typeId]
											, traverse.screenX, traverse.screenY);
								}
								traverse.spriteOverlay.playTrack(25, -1);
							}
							break;
						case 1:
							if(cGame.captureProgress[0] >= (cGame.players[2].stats[10] << 1)
									/ 4) 
							{
								traverse.state += 10;
								traverse.spriteOverlay.playTrack(26, -1);
								break;
							}
							if(cGame.captureProgress[0] < cGame.players[2].stats[10] 
									/ 4) 
							{
								traverse.state -= 10;
								traverse.spriteOverlay = null;
							}
							break;
						case 2:
							if(cGame.captureProgress[0] >= cGame.players[2].stats[10] * 3
									/ 4) 
							{
								traverse.state += 10;
								traverse.spriteOverlay.playTrack(27, -1);
								break;
							}
							if(cGame.captureProgress[0] < (cGame.players[2].stats[10] << 1) 
									/ 4) 
							{
								traverse.state -= 10;
								traverse.spriteOverlay.playTrack(25, -1);
							}
							break;
						case 3:
							if(cGame.captureProgress[0] < cGame.players[2].stats[10] * 3 
									/ 4) 
							{
								traverse.state -= 10;
								traverse.spriteOverlay.playTrack(26, -1);
							}
							break;
						default:
							break;
						}
						
						// Same steps for the hundreds digit, with tracks 28–30 on spriteEffect.
						captureStage = traverse.state / 100;
						switch(captureStage)
						{
						case 0:
							if(cGame.captureProgress[1] >= cGame.players[2].stats[10] 
									/ 4) 
							{
								traverse.state += 100;
								if(traverse.spriteEffect == null) 
								{
									traverse.spriteEffect = new SoundPlayer(cGame.sprites[traverse.typeId]
											, traverse.screenX, traverse.screenY);
								}
								traverse.spriteEffect.playTrack(28, -1);
							}
							break;
						case 1:
							if(cGame.captureProgress[1] >= (cGame.players[2].stats[10] << 1)
									/ 4) 
							{
								traverse.state += 100;
								traverse.spriteEffect.playTrack(29, -1);
								break;
							}
							if(cGame.captureProgress[1] < cGame.players[2].stats[10] 
									/ 4) 
							{
								traverse.state -= 100;
								traverse.spriteEffect = null;
							}
							break;
						case 2:
							if(cGame.captureProgress[1] >= cGame.players[2].stats[10] * 3
									/ 4) 
							{
								traverse.state += 100;
								traverse.spriteEffect.playTrack(30, -1);
								break;
							}
							if(cGame.captureProgress[1] < (cGame.players[2].stats[10] << 1) 
									/ 4) 
							{
								traverse.state -= 100;
								traverse.spriteEffect.playTrack(28, -1);
							}
							break;
						case 3:
							if(cGame.captureProgress[1] < cGame.players[2].stats[10] * 3 
									/ 4) 
							{
								traverse.state -= 100;
								traverse.spriteEffect.playTrack(29, -1);
							}
							break;
						default:
							break;
						}
					}
					break;
				// For hand cards, stats[15] is the card's fxSprites slot and stats[10] its kind.
				// stats[13] is 1 while the card is spent and recharging and 0 while it is ready.
				case 1004:
					traverse.spriteBody.advance(cGame.frameDelta);
					
					if(!cGame.inBattle) 
					{
						if(traverse.stats[13] == 1) 
						{
							// A spent card sits at the screen bottom. pressCount names the one
							// spent card whose recharge runs, so cards recharge one at a time, and
							// the next starts after initUnit clears pressCount.
							traverse.worldY = cGame.toFixed(cGame.screenHeight);
							
							if(cGame.pressCount == 0) 
							{
								cGame.pressCount = traverse.stats[15];
							}
							if(cGame.pressCount == traverse.stats[15]) 
							{
								traverse.stats[14] += cGame.frameDelta;
								if(traverse.spriteOverlay == null) 
								{
									traverse.spriteOverlay = new SoundPlayer(cGame.sprites[traverse.typeId], traverse.screenX, traverse.screenY);
									traverse.spriteOverlay.playTrack(9, -1);
								}
								else 
								{
									traverse.spriteOverlay.advance(cGame.frameDelta);
								}
								// Countdown track 76 + remaining/1000: bonusCounts[0] 5000 with
								// 1200 elapsed gives 3, so track 79.
								int ranBonus = (cGame.bonusCounts[0] 
										- traverse.stats[14]) 
									/ 1000;
								if(traverse.spriteEffect == null) 
								{
									traverse.spriteEffect = new SoundPlayer(cGame.sprites[traverse.typeId], traverse.screenX, traverse.screenY);
									traverse.spriteEffect.playTrack(ranBonus + 76, 1);
								}
								else 
								{
									traverse.spriteEffect.playTrack(ranBonus + 76, 1);
									traverse.spriteEffect.advance(cGame.frameDelta);
								}
								// Once the elapsed time passes bonusCounts[0], the card is redrawn
								// and becomes ready again with stats[13] back at 0.
								if(traverse.stats[14] > cGame.bonusCounts[0]) 
								{
									initUnit(traverse.stats[15]);
								}
							}
						}
						else if(traverse.stats[13] == 0) 
						{
							if(traverse.stats[10] >= 3) 
							{
								// A group card the base cannot yet afford shows overlay track 65.
								if(cGame.players[0].stats[13] < GameConfig.levelTable[traverse.stats[10] - 3][15]) 
								{
									if(traverse.spriteOverlay == null) 
									{
										traverse.spriteOverlay = new SoundPlayer(cGame.sprites[traverse.typeId], traverse.screenX, traverse.screenY);
										traverse.spriteOverlay.playTrack(65, 1);
									}
								}
								else 
								{
									traverse.spriteOverlay = null;
								}
							}
							
							if(!cGame.inBattle 
								&& cGame.isPlayerReady(0)) 
							{
								if(cGame.isInRect(cGame.pointerX, cGame.pointerY, traverse.getBounds(0))) 
								{
									// A first tap selects the card, lifts it by 10, and places
									// fxSprites[0] at the card.
									if(cGame.selectedSlots[0][0] == 0) 
									{
										cGame.selectedSlots[0][0] = traverse.stats[15];
										cGame.setSlotState(0, traverse.stats[10], true);
										
										traverse.worldY = cGame.toFixed(cGame.screenHeight - 10);
										cGame.fxSprites[0].worldX = traverse.worldX;
										cGame.fxSprites[0].worldY = traverse.worldY;
									}
									else if(cGame.selectedSlots[0][0] != traverse.stats[15])
									{
										// two basic cards selected: merge them into a unit
										if(traverse.stats[10] < 3 
												&& cGame.fxSprites[cGame.selectedSlots[0][0]].stats[10] < 3) 
										{
											cGame.selectedSlots[1][0] = traverse.stats[15];
											cGame.setSlotState(6, traverse.stats[10], true);
											
											traverse.worldY = cGame.toFixed(cGame.screenHeight - 10);
											cGame.fxSprites[6].worldX = traverse.worldX;
											cGame.fxSprites[6].worldY = traverse.worldY;
											// At the unit cap the merge is refused with effect 4
											// and both selections clear.
											if(countUnits(false) >= cGame.players[0].stats[14]) 
											{
												cGame.selectedSlots[0][0] = 0;
												cGame.selectedSlots[1][0] = 0;
												
												cGame.queueEffect(4);
											}
											else 
											{
												// Both cards are spent and two effects fly from them
												// to a random spot just ahead of the player base
												// (offsetSmall..mergeMaxOffsetX). The merged unit
												// appears at that spot.
												traverse.spriteBody.playTrack(10, 1);
												traverse.stats[13] = 1;
												traverse.spriteOverlay = null;
												traverse.spriteEffect = null;
												
												cGame.fxSprites[cGame.selectedSlots[0][0]].spriteBody.playTrack(10, 1);
												cGame.fxSprites[cGame.selectedSlots[0][0]].stats[13] = 1;
												cGame.fxSprites[cGame.selectedSlots[0][0]].spriteOverlay = null;
												cGame.fxSprites[cGame.selectedSlots[0][0]].spriteEffect = null;
												
												int ranX = cGame.players[0].screenX + cGame.randomInRange(cGame.offsetSmall, cGame.mergeMaxOffsetX);
												int ranY = cGame.randomInRange(cGame.spawnTopY, cGame.panelBottomY);
												
												spawnEffect(0, traverse.facing, cGame.getCached(cGame.fxSprites[cGame.selectedSlots[0][0]].worldX)
														, cGame.getCached(cGame.fxSprites[cGame.selectedSlots[0][0]].worldY), -1, 200
														, ranX, ranY, false, 0);
												spawnEffect(0, traverse.facing, cGame.getCached(traverse.worldX)
														, cGame.getCached(traverse.worldY), -1, 200
														, ranX, ranY, false, 0);
												
												spawnMergedUnit(cGame.fxSprites[cGame.selectedSlots[0][0]].stats[10], traverse.stats[10]
													, cGame.fxSprites[cGame.selectedSlots[0][0]].stats[11], cGame.fxSprites[cGame.selectedSlots[0][0]].stats[12]
													, traverse.stats[11], traverse.stats[12]
													, true, ranX, ranY);
												
												cGame.selectedSlots[0][0] = 0;
												cGame.selectedSlots[1][0] = 0;
											}
										}
										else 
										{
											// A second tap on a group card, or on a basic card
											// while a group card is selected, moves the selection
											// instead of merging.
											cGame.selectedSlots[0][0] = traverse.stats[15];
											cGame.setSlotState(0, traverse.stats[10], true);
											
											traverse.worldY = cGame.toFixed(cGame.screenHeight - 10);
											cGame.fxSprites[0].worldX = traverse.worldX;
											cGame.fxSprites[0].worldY = traverse.worldY;
										}
									}
									else 
									{
										// same card tapped again: cast its skill or deselect it
										if(traverse.stats[10] >= 3) 
										{
											// Tapping the selected card again casts a group card
											// if the base has the points in levelTable column 15,
											// and otherwise shows effect 5. Either way the card is
											// deselected.
											if(cGame.players[0].stats[13] >= 
													GameConfig.levelTable[traverse.stats[10] - 3][15]) 
											{
												traverse.spriteBody.playTrack(10, 1);
												traverse.stats[13] = 1;
												traverse.spriteOverlay = null;
												traverse.spriteEffect = null;
												
												spawnGroupRow(traverse.stats[10] - 3, 0, traverse.stats[12]);
											}
											else 
											{
												cGame.queueEffect(5);
											}
										}
										cGame.setSlotState(0, traverse.stats[10], false);
										cGame.selectedSlots[0][0] = 0;
									}
								}
								// playerCount (the last card described) makes the description message
								// show only once per newly selected card.
								if(cGame.selectedSlots[0][0] != 0 
									&& cGame.selectedSlots[0][0] != cGame.playerCount) 
								{
									cGame.playerCount = cGame.selectedSlots[0][0];
									// Group kinds log message 487 + 2·(kind − 3); basic kinds log
									// 535 + kind.
									int priceReq = cGame.fxSprites[cGame.selectedSlots[0][0]].stats[10];
									if(priceReq > 2) 
									{
										cGame.logMessage(((priceReq - 3) << 1) + 487);
									}
									else 
									{
										cGame.logMessage(priceReq + 535);
									}
								}
							}
						}
						
						// Cards that are not selected are kept lowered at the screen bottom.
						if(traverse.stats[15] != cGame.selectedSlots[0][0] 
							&& traverse.stats[15] != cGame.selectedSlots[1][0]) 
						{
							traverse.worldY = cGame.toFixed(cGame.screenHeight);
						}
					}
					break;
				case 1005:
					traverse.updateProjectile();
					break;
				case 1007:
					traverse.spriteBody.advance(cGame.frameDelta);
					traverse.updateFacing();
					traverse.applyEffects();
					break;
				default:
					break;
				}
				// Runs for every actor handled in the pass, including ones unlinked this frame.
				traverse.updateScreenPos();
				traverse = next;
			}
		}
	}
	/**
	 * Moves bonusCounts[team] toward the army fill times 10000; 10 units with a cap of 20 give
	 * 5000. It rises by 30 below that and falls by 3 above, after first being raised to 2000, so a
	 * fuller army lengthens that side's timers.
	 */
	public static void adjustBudget(int team) 
	{
		if(cGame.bonusCounts[team] < 2000) 
		{
			cGame.bonusCounts[team] = 2000;
		}
		if(cGame.bonusCounts[team] < countUnits(team != 0) * 10000 / cGame.players[team].stats[14]) 
		{
			cGame.bonusCounts[team] += 30;
		}
		else if(cGame.bonusCounts[team] > countUnits(team != 0) * 10000 / cGame.players[team].stats[14]) 
		{
			cGame.bonusCounts[team] -= 3;
		}
	}
	/**
	 * Casts group row groupSlot for side direction. Columns 0–2 drive the linked half and 3–5 the
	 * plain half; then the side pays the column 15 points and notice groupSlot + 38 is shown.
	 */
	private static void spawnGroupRow(int groupSlot, int direction, int level)
	{
		attackAll(GameConfig.levelTable[groupSlot][0], 
				GameConfig.levelTable[groupSlot][1], 
				GameConfig.levelTable[groupSlot][2], 
				direction, 
				groupSlot, 
				level, 
				true);
		attackAll(GameConfig.levelTable[groupSlot][3], 
				GameConfig.levelTable[groupSlot][4], 
				GameConfig.levelTable[groupSlot][5], 
				direction, 
				groupSlot, 
				level, 
				false);
		cGame.players[direction].stats[13] -= GameConfig.levelTable[groupSlot][15];
		cGame.showNotice(direction, groupSlot + 38);
	}
	/**
	 * Picks two elements and their levels for a unit of type targetA (0–5 merged, 6–11 special)
	 * and passes them to spawnByType. Each element is random 0–3 about 4 times in 100, and
	 * otherwise the first or second entry of bonusPoints (player) or laneSpawns (enemy), about
	 * evenly. Player levels come from frameTable like hand cards; enemy levels come from stageId
	 * scaled by stageRules column 2 percent.
	 */
	private static void spawnOne(int targetA, boolean player, boolean ai) 
	{
		int ranA = cGame.randomInRange(0, 100);
		int ranB = cGame.randomInRange(0, 100);
		
		int unitA;
		int unitB;
		
		if(ranA > 95) 
		{
			unitA = cGame.randomInRange(0, 3);
		}
		else 
		{
			unitA = ranA < 47 
					? player 
							? cGame.bonusPoints[0] 
							: cGame.laneSpawns[0]
							: player
								? cGame.bonusPoints[1] 
								: cGame.laneSpawns[1];
		}
		
		if(ranB > 95) 
		{
			unitB = cGame.randomInRange(0, 3);
		}
		else 
		{
			unitB = ranB < 47 
					? player 
							? cGame.bonusPoints[0] 
							: cGame.laneSpawns[0]
							: player
								? cGame.bonusPoints[1] 
								: cGame.laneSpawns[1];
		}
		
		if(cGame.selectedMode == 1 
			&& !player) 
		{
			// In selectedMode mode 1 the enemy takes element 3 more often as currentLevel rises.
			unitA = cGame.randomInRange(0, 42) - 10 < cGame.currentLevel ? 3 : unitA;
			unitB = cGame.randomInRange(0, 42) - 10 < cGame.currentLevel ? 3 : unitB;
		}
		
		// A nearBase spawn appears in front of its own base within offsetPositiveY; otherwise the
		// unit enters just off its side's screen edge.
		spawnByType(targetA, 
				unitA, 
				player 
				? cGame.randomInRange(cGame.frameTable[unitA][0] 
						* cGame.frameTable[unitA][1] / 100
						, cGame.frameTable[unitA][0] 
								+ 1) 
						: cGame.randomInRange(cGame.stageId 
								* StageLayout.stageRules[cGame.currentLevel][2] / 100
								, cGame.stageId + 1), 
								
				unitB, 
				player 
				? cGame.randomInRange(cGame.frameTable[unitB][0] 
						* cGame.frameTable[unitB][1] / 100
						, cGame.frameTable[unitB][0] 
								+ 1) 
						: cGame.randomInRange(cGame.stageId 
								* StageLayout.stageRules[cGame.currentLevel][2] / 100
								, cGame.stageId + 1),
								
				player, 
				ai 
				? (player 
						? cGame.randomInRange(cGame.players[0].screenX, cGame.players[0].screenX + cGame.offsetPositiveY)
						: cGame.randomInRange(cGame.players[1].screenX - cGame.offsetPositiveY, cGame.players[1].screenX))
				: player 
					? cGame.randomInRange(-20, 0) 
					: cGame.randomInRange(cGame.screenWidth, cGame.screenWidth + 20)
						, cGame.randomInRange(cGame.spawnTopY, cGame.panelBottomY));
	}
	/**
	 * Fills a unit's stats for type 0–11. div (the first card level) scales attack and cooldown,
	 * level (the second) scales health and defense, and s marks the player side for perks. Type 0
	 * with div 3 and level 2 gets health 1150, attack 132, cooldown 1865 and defense 54, or 59
	 * with perk 6.
	 */
	private static void configureStats(Actor bullet, int type, int div, int level, boolean s) 
	{
		// a charged special turns the next player unit into its stronger form
		if(!cGame.musicReady 
			&& cGame.awaitingSelect 
			&& s 
			&& cGame.learnedSkills[type + 18]) 
		{
			type += 6;
			cGame.awaitingSelect = false;
			cGame.progress = 0;
			cGame.musicReady = true;
		}
		// Types 6–11 store their base type 0–5 in stats[11], so every type check elsewhere treats
		// a special like its base form.
		if(type >= 6) 
		{
			bullet.stats[11] = type - 6;
		}
		else 
		{
			bullet.stats[11] = type;
		}
		
		switch(type)
		{
		case 0:
			bullet.stats[12] = level * 75 + 1000;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 14 + 90;
			bullet.stats[15] = cGame.cellPadX + cGame.randomInRange(-6, 6);
			bullet.stats[16] = 2000 - div * 45;
			bullet.stats[17] = level * 2 + 50 
					+ (s 
							? (cGame.learnedSkills[6] 
									? 5 
									: 0) 
							: cGame.enemySkills[6] 
									? 5 
									: 0);
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type0Speed;
			bullet.timer = 25000;
			bullet.isSpecial = false;
			break;
		case 1:
			bullet.stats[12] = level * 65 + 950;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 20 + 100 
					+ (s 
							? (cGame.learnedSkills[8] 
									? 10 
									: 0) 
							: cGame.enemySkills[8] 
									? 10 
									: 0);
			bullet.stats[15] = cGame.cellPadY + cGame.randomInRange(-6, 6);
			bullet.stats[16] = 1900 - div * 50;
			bullet.stats[17] = level * 2 + 40;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type1Speed;
			bullet.isSpecial = false;
			break;
		case 2:
			bullet.stats[12] = level * 25 + 800;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 17 + 110;
			bullet.stats[15] = cGame.coins 
					+ cGame.randomInRange(-12, 12) 
					+ (s 
							? (cGame.learnedSkills[10] 
									? 20 
									: 0) 
							: cGame.enemySkills[10] 
									? 20 
									: 0);
			bullet.stats[16] = 1700 - div * 55;
			bullet.stats[17] = level * 1 + 20;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type2Speed;
			bullet.isSpecial = false;
			break;
		case 3:
			bullet.stats[12] = level * 50 + 950;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 16 + 90;
			bullet.stats[15] = cGame.buttonWidth + cGame.randomInRange(-6, 6);
			bullet.stats[16] = 1700 - div * 60;
			bullet.stats[17] = level * 2 + 30 
					+ (s 
							? (cGame.learnedSkills[12] 
									? 5 
									: 0) 
							: cGame.enemySkills[12] 
									? 5 
									: 0);
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type3Speed;
			bullet.isSpecial = false;
			break;
		case 4:
			bullet.stats[12] = level * 25 + 600;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 42 + 140;
			// Perk 14 multiplies attack by 115 percent with integer division: 182 becomes 209.
			bullet.stats[13] *= s 
					? (cGame.learnedSkills[14] 
							? 115 
							: 100) 
					: cGame.enemySkills[14] 
							? 115 
							: 100;
			bullet.stats[13] /= 100;
			bullet.stats[15] = cGame.buttonHeight + cGame.randomInRange(-12, 12);
			bullet.stats[16] = 2300 - div * 25;
			bullet.stats[17] = level * 1 + 10;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type4Speed;
			bullet.timer = 5000;
			bullet.isSpecial = false;
			break;
		case 5:
			bullet.stats[12] = level * 25 + 800;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 3 + 45;
			bullet.stats[13] *= s 
					? (cGame.learnedSkills[16] 
							? 115 
							: 100) 
					: cGame.enemySkills[16] 
							? 115 
							: 100;
			bullet.stats[13] /= 100;
			bullet.stats[15] = cGame.itemCount + cGame.randomInRange(-6, 6);
			bullet.stats[16] = 2000 - div * 50;
			bullet.stats[17] = level * 2 + 25;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type5Speed;
			bullet.isSpecial = false;
			break;
		// Specials add flat health, attack and defense amounts, halve the cooldown with >> 1, and
		// move faster by specialSpeedBonus.
		case 6:
			bullet.stats[12] = level * 75 + 1000 + 3000;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 14 + 90;
			bullet.stats[15] = cGame.cellPadX + cGame.randomInRange(-6, 6);
			bullet.stats[16] = (2000 - div * 45)
					>> 1;
			bullet.stats[17] = level * 2 + 50 + 10 
					+ (s 
							? (cGame.learnedSkills[6] 
									? 5 
									: 0) 
							: cGame.enemySkills[6] 
									? 5 
									: 0);
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type0Speed + cGame.specialSpeedBonus;
			bullet.timer = 25000;
			bullet.isSpecial = true;
			break;
		case 7:
			bullet.stats[12] = level * 65 + 950 + 2000;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 20 + 100 + 25 
					+ (s 
							? (cGame.learnedSkills[8] 
									? 10 
									: 0) 
							: cGame.enemySkills[8] 
									? 10 
									: 0);
			bullet.stats[15] = cGame.cellPadY + cGame.randomInRange(-6, 6);
			bullet.stats[16] = (1900 - div * 50)
					>> 1;
			bullet.stats[17] = level * 2 + 30 + 8;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type1Speed + cGame.specialSpeedBonus;
			bullet.isSpecial = true;
			break;
		case 8:
			bullet.stats[12] = level * 25 + 800 + 1000;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 17 + 110 + 50;
			bullet.stats[15] = cGame.coins 
					+ cGame.randomInRange(-12, 12) 
					+ 20 
					+ (s 
							? (cGame.learnedSkills[10] 
									? 20 
									: 0) 
							: cGame.enemySkills[10] 
									? 20 
									: 0);
			bullet.stats[16] = (1700 - div * 55)
					>> 1;
			bullet.stats[17] = level * 1 + 20 + 5;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type2Speed + cGame.specialSpeedBonus;
			bullet.isSpecial = true;
			break;
		case 9:
			bullet.stats[12] = level * 50 + 950 + 2000;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 16 + 90 + 25;
			bullet.stats[15] = cGame.buttonWidth + cGame.randomInRange(-6, 6);
			bullet.stats[16] = (1700 - div * 60)
					>> 1;
			bullet.stats[17] = level * 2 + 30 + 8 + (s 
					? (cGame.learnedSkills[12] 
							? 5 
							: 0) 
					: cGame.enemySkills[12] 
							? 5 
							: 0);
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type3Speed + cGame.specialSpeedBonus;
			bullet.isSpecial = true;
			break;
		case 10:
			bullet.stats[12] = level * 25 + 600 + 600;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = div * 42 + 140 + 50;
			bullet.stats[13] *= s 
					? (cGame.learnedSkills[14] 
							? 115 
							: 100) 
					: cGame.enemySkills[14] 
							? 115 
							: 100;
			bullet.stats[13] /= 100;
			bullet.stats[15] = cGame.buttonHeight + cGame.randomInRange(-12, 12) + 20;
			bullet.stats[16] = (2300 - div * 25)
					>> 1;
			bullet.stats[17] = level * 1 + 10 - 5;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type4Speed + cGame.specialSpeedBonus;
			bullet.timer = 5000;
			bullet.isSpecial = true;
			break;
		case 11:
			bullet.stats[12] = level * 25 + 800 + 1000;
			bullet.stats[24] = bullet.stats[12];
			bullet.stats[13] = (div * 3 + 45) << 1;
			bullet.stats[13] *= s 
					? (cGame.learnedSkills[16] 
							? 115 
							: 100) 
					: cGame.enemySkills[16] 
							? 115 
							: 100;
			bullet.stats[13] /= 100;
			bullet.stats[15] = cGame.itemCount + cGame.randomInRange(-6, 6);
			bullet.stats[16] = (2000 - div * 50)
					>> 1;
			bullet.stats[17] = level * 2 + 25 + 5;
			bullet.stats[19] = 0;
			bullet.stats[21] = cGame.type5Speed + cGame.specialSpeedBonus;
			bullet.isSpecial = true;
			break;
		default:
			break;
		}
		
		// Health and its maximum both get the same getSpriteOffset(0) bonus.
		bullet.stats[12] += cGame.getSpriteOffset(0);
		bullet.stats[24] += cGame.getSpriteOffset(0);
		
		// Base values are saved after all bonuses, and the unit starts with a full cooldown.
		bullet.cooldown = bullet.stats[16];
		bullet.cooldownBase = bullet.stats[16];
		bullet.attackBase = bullet.stats[13];
		bullet.defenseBase = bullet.stats[17];
		bullet.speed = bullet.stats[21];
	}
	/**
	 * Only the row count of unitRows is read; the entry itself comes from cGame.unitTable.
	 * The chosen slot stays in lastSlot until the enemy can pay for it, so an expensive row is
	 * retried rather than skipped.
	 */
	private static void updateSpecial(int[][] unitRows) 
	{
		// Draws 0..10. A result below the row count picks a slot. A 9 beyond the rows instead
		// grants the enemy 70 points, but only while it is below maxLevels[1], outside difficulty
		// 4 and while units remain to send.
		int ranSpecial = cGame.randomInRange(0, 10);
		
		if(ranSpecial < unitRows.length) 
		{
			if(cGame.lastSlot == -1) 
			{
				cGame.lastSlot = ranSpecial;
			}
		
			// The empty check runs on the remembered slot, so a row of −1 is released and a new
			// slot is drawn next time.
			int groupRow = cGame.unitTable[cGame.lastSlot][0];
			// an empty row frees the slot for the next pick
			if(groupRow == -1) 
			{
				cGame.lastSlot = -1;
			}
			// A cast halves bonusGreen (except on difficulty 4), which delays the next wave, and
			// frees the slot.
			if(groupRow != -1 
				&& cGame.players[1].stats[13] >= GameConfig.levelTable[groupRow][15]) 
			{
				spawnGroupRow(groupRow, 1, cGame.randomInRange(cGame.stageId * StageLayout.stageRules[cGame.currentLevel][2] / 100, cGame.stageId + 1));
				if(cGame.difficulty == 2) 
				{
					cGame.players[1].frame = 3;
					cGame.players[1].spriteBody.playTrack(cGame.players[1].frame, 1);
				}
				if(cGame.difficulty != 4) 
				{
					cGame.bonusGreen >>= 1;
				}
				cGame.lastSlot = -1;
			}
		}
		else if(ranSpecial == 9 
			&& cGame.difficulty != 4 
			&& cGame.targetBonus != 0 
			&& cGame.players[1].stats[13] < cGame.maxLevels[1]) 
		{
			cGame.players[1].stats[13] += 70;
			cGame.bonusGreen >>= 1;
		}
	}
	/**
	 * Paints the draw chain in sort order, each kind its own way. Unit sprites and card overlays
	 * draw at the screen position less getCached(0); bases and card bodies draw at the plain
	 * position.
	 */
	static void drawAll()
	{
		for(Actor traverse = drawHead; traverse != null; traverse = traverse.drawNext)
		{
			if(traverse.done
				&& traverse.kind != -2)
			{
				continue;
			}
			
			switch(traverse.kind)
			{
			case 1000:
				if(traverse.spriteBody != null)
				{
					traverse.spriteBody.sprites.setPalette(traverse.spriteBody.clipIndex);
					traverse.spriteBody.x = traverse.screenX;
					traverse.spriteBody.y = traverse.screenY - cGame.getCached(0);
					traverse.spriteBody.draw();
					
					// dash trail
					if(traverse.dashing && traverse.stats[11] == 0) 
					{
						// Draws five ghosts, each one stepping a further ghost/5 of the remaining
						// gap from lastPos toward the unit. lastPos itself closes a quarter of the
						// gap each frame, so the trail shortens.
						int currentX = traverse.lastPos[0];
						int currentY = traverse.lastPos[1];
						
						for(int ghost = 0; ghost < 5; ghost ++) 
						{
							cGame.sprites[22].paintAnimFrame(
									cGame.graphics
									, 116, 0, cGame.getCached(currentX), cGame.getCached(currentY)
									, traverse.spriteBody.cycle, 0, 0);
							
							currentX = (traverse.worldX - currentX) * ghost / 5 + currentX;
							currentY = (traverse.worldY - currentY) * ghost / 5 + currentY;
						}
						
						traverse.lastPos[0] += (traverse.worldX - traverse.lastPos[0]) / 4;
						traverse.lastPos[1] += (traverse.worldY - traverse.lastPos[1]) / 4;
					}
					// knockback trail
					if(traverse.moving) 
					{
						// Knockback trail: one frame of animation 117 at each step between the
						// unit and target[2..3], jittered a few pixels in y and mirrored against
						// the body. The tail moves to the second-last ghost each frame, so the
						// trail shrinks.
						int trailFrames = cGame.sprites[22].getFrameCount(117);
						
						for(int trailFrame = 0; trailFrame < trailFrames; trailFrame ++) 
						{
							int ghostX = traverse.worldX + (traverse.target[2] - traverse.worldX) * (trailFrame + 1) / trailFrames;
							int ghostY = traverse.worldY + (traverse.target[3] - traverse.worldY) * (trailFrame + 1) / trailFrames
									 + cGame.toFixed(cGame.randomInRange(-3, 4));
							
							cGame.sprites[22].paintAnimFrame(
									cGame.graphics
									, 117, trailFrame, cGame.getCached(ghostX), cGame.getCached(ghostY)
									, (traverse.spriteBody.cycle == 0 ? 1 : 0), 0, 0);
							
							if(trailFrame == trailFrames - 2) 
							{
								traverse.target[2] = ghostX;
								traverse.target[3] = ghostY;
							}
						}
					}
				}
				
				if(traverse.spriteOverlay != null)
				{
					traverse.spriteOverlay.sprites.setPalette(traverse.spriteOverlay.clipIndex);
					traverse.spriteOverlay.x = traverse.screenX;
					traverse.spriteOverlay.y = traverse.screenY - cGame.getCached(0);
					traverse.spriteOverlay.draw();
				}
				break;
			case 1002:
				if(traverse.spriteBody != null)
				{
					traverse.spriteBody.sprites.setPalette(0);
					traverse.spriteBody.sprites.setGroup(traverse.group);
					traverse.spriteBody.x = traverse.screenX;
					traverse.spriteBody.y = traverse.screenY;
					traverse.spriteBody.draw();
				}
				break;
			case 1003:
				if(traverse.spriteBody != null)
				{
					traverse.spriteBody.sprites.setPalette(0);
					traverse.spriteBody.sprites.setGroup(traverse.group);
					traverse.spriteBody.x = traverse.screenX;
					traverse.spriteBody.y = traverse.screenY;
					traverse.spriteBody.draw();
				}
				if(traverse.spriteOverlay != null) 
				{
					traverse.spriteOverlay.sprites.setPalette(0);
					traverse.spriteOverlay.sprites.setGroup(traverse.group);
					traverse.spriteOverlay.x = traverse.screenX;
					traverse.spriteOverlay.y = traverse.screenY;
					traverse.spriteOverlay.draw();
				}
				if(traverse.spriteEffect != null) 
				{
					traverse.spriteEffect.sprites.setPalette(0);
					traverse.spriteEffect.sprites.setGroup(traverse.group);
					traverse.spriteEffect.x = traverse.screenX;
					traverse.spriteEffect.y = traverse.screenY;
					traverse.spriteEffect.draw();
				}
				break;
			case 1004:
				if(traverse.spriteBody != null)
				{
					traverse.spriteBody.sprites.setPalette(0);
					traverse.spriteBody.sprites.setGroup(traverse.group);
					traverse.spriteBody.x = traverse.screenX;
					traverse.spriteBody.y = traverse.screenY;
					traverse.spriteBody.draw();
				}
				if(traverse.spriteOverlay != null) 
				{
					traverse.spriteOverlay.sprites.setPalette(0);
					traverse.spriteOverlay.sprites.setGroup(traverse.group);
					traverse.spriteOverlay.x = traverse.screenX;
					traverse.spriteOverlay.y = traverse.screenY - cGame.getCached(0);
					traverse.spriteOverlay.draw();
				}
				if(traverse.spriteEffect != null) 
				{
					traverse.spriteEffect.sprites.setPalette(0);
					traverse.spriteEffect.sprites.setGroup(traverse.group);
					traverse.spriteEffect.x = traverse.screenX;
					traverse.spriteEffect.y = traverse.screenY - cGame.getCached(0);
					traverse.spriteEffect.draw();
				}
				break;
			// Particle paths draw every animTable row they own, at the frame and position
			// updateProjectile stored there.
			case 1005:
				if(traverse.spriteBody != null)
				{
					for(int j = 0; j < cGame.animTable.length; j ++) 
					{
						if(cGame.animTable[j][0] == traverse.uid) 
						{
							traverse.spriteBody.sprites.setPalette(0);
							traverse.spriteBody.setFrame(cGame.animTable[j][1]);
							traverse.spriteBody.x = cGame.animTable[j][2];
							traverse.spriteBody.y = cGame.animTable[j][3];
							traverse.spriteBody.draw();
						}
					}
				}
				break;
			// One label actor draws a label for each live gridCells row. A timed-out label is
			// skipped unless cGame.loaded is set.
			case 1006:
				if(traverse.spriteBody != null)
				{
					for(int j = 0; j < cGame.gridCells.length; j++) 
					{
						if(!cGame.loaded 
								&& cGame.labelTimers[j] <= 0) 
						{
							cGame.labelTimers[j] = 0;
						}
						else if(cGame.gridCells[j][1] != 0) 
						{
							int unitLabelX = cGame.gridCells[j][2] - cGame.bannerY;
							int unitLabelY = cGame.gridCells[j][3] - cGame.frameTimer;
							
							// shift overlapping labels down
							for(int overlapCell = j; overlapCell < cGame.gridCells.length; overlapCell++) 
							{
								if(j != overlapCell 
									&& cGame.gridCells[overlapCell][1] != 0
									&& cGame.gridCells[j][2] >= cGame.gridCells[overlapCell][2]
									&& cGame.gridCells[j][2] <= cGame.gridCells[overlapCell][2] + 40
									&& cGame.gridCells[j][3] >= cGame.gridCells[overlapCell][3]
									&& cGame.gridCells[j][3] <= cGame.gridCells[overlapCell][3] + 15)
								{
									unitLabelY += 10;
								}
							}
							
							traverse.spriteBody.sprites.paintAnimFrame(cGame.graphics
									, traverse.frame, 0, unitLabelX, unitLabelY, 0, 0, 0);
							
							// Card levels 1–9 use frames level + 35 and level + 44; a level of 0
							// draws nothing.
							if(cGame.gridCells[j][6] != 0) 
							{
								traverse.spriteBody.sprites.paintFrame(cGame.graphics
										, cGame.gridCells[j][6] + 36 - 1
										, unitLabelX, unitLabelY, 0, 10, j);
							}
							if(cGame.gridCells[j][7] != 0) 
							{
								traverse.spriteBody.sprites.paintFrame(cGame.graphics
										, cGame.gridCells[j][7] + 45 - 1
										, unitLabelX, unitLabelY, 0, 10, j);
							}
							// The health bar width is cycle·health/maximum. Side 0 bars are
							// clipped from the left with frame 34 and side 1 bars from the right
							// with frame 35, and the clip returns to the full screen after each
							// bar.
							if(cGame.gridCells[j][0] <= 5) 
							{
								cGame.setClip(cGame.graphics, unitLabelX, cGame.fontSize + unitLabelY
										, cGame.cycle * cGame.gridCells[j][4] / cGame.gridCells[j][8]
												, 6);
								
								traverse.spriteOverlay.sprites.paintFrame(cGame.graphics
										, 34, unitLabelX, unitLabelY + cGame.frameCounter, 0, 10, j);
								
								cGame.setClip(cGame.graphics, 0, 0, cGame.screenWidth, cGame.screenHeight);
							}
							else 
							{
								cGame.setClip(cGame.graphics, cGame.cycle + unitLabelX 
										- cGame.cycle * cGame.gridCells[j][4] / cGame.gridCells[j][8]
										, cGame.fontSize + unitLabelY, cGame.cycle, 6);
								
								traverse.spriteOverlay.sprites.paintFrame(cGame.graphics
										, 35, unitLabelX, unitLabelY + cGame.frameCounter, 0, 10, j);
								
								cGame.setClip(cGame.graphics, 0, 0, cGame.screenWidth, cGame.screenHeight);
							}
						}
					}
				}
				break;
			case 1007:
				if(traverse.spriteBody == null)
				{
					break;
				}
				// Timed effects draw on each linked unit's registry position, an effect with
				// stats[9] of 1 draws at the actor, and larger counts draw that many copies at
				// random screen spots each frame.
				if(traverse.stats[9] == -1)
				{
					for(int i = 0; i < cGame.gridCells.length; i ++)
					{
						if(cGame.gridCells[i][1] != 0 
							&& traverse.linkedIds != null)
						{
							for(int j = 0; j < traverse.linkedIds.length; j ++) 
							{
								if(cGame.gridCells[i][1] == traverse.linkedIds[j]) 
								{
									traverse.spriteBody.x = cGame.gridCells[i][2];
									traverse.spriteBody.y = cGame.gridCells[i][3];
									traverse.spriteBody.draw();
									break;
								}
							}
						}
					}
					break;
				}
				if(traverse.stats[9] == 1)
				{
					traverse.spriteBody.x = traverse.screenX;
					traverse.spriteBody.y = traverse.screenY;
					traverse.spriteBody.draw();
					break;
				}
				if(traverse.stats[9] > 1) 
				{
					for(int i = 0; i < traverse.stats[9]; i++) 
					{
						int ranX = cGame.randomInRange(0, cGame.screenWidth);
						int ranY = cGame.randomInRange(0, cGame.screenHeight); 
						
						traverse.spriteBody.x = ranX;
						traverse.spriteBody.y = ranY;
						traverse.spriteBody.draw();
					}
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Unlinks every actor in lists 0, 2 and 3 and resets their body sprites. List 1 keeps its
	 * actors, and the draw chain stays empty until the next sortDrawList.
	 */
	static void clearAll() 
	{
		drawHead = null;
		for(int i = 0; i < 4; i ++)
		{
			if(i == 1) 
			{
				continue;
			}
			Actor traverse;
			while(actorHeads[i] != null)
			{
				traverse = actorHeads[i];
				if(traverse.spriteBody != null)
				{
					traverse.spriteBody.reset(); 
					traverse.spriteBody = null; 
				}
				// unlink moves the head to the next actor, which ends the loop once the list is
				// empty.
				actorHeads[i].unlink(); 
			}
		}
	}
	/**
	 * Maps a state to a body track and play flag and starts it on body and overlay. State 0 uses
	 * track 0, 1 a random idle track 1–4, 2–4 walk track 5, 5 a per-type attack, 6 a per-type
	 * track 11–15, and 7 death. States 1, 5, 6 and 7 pass 1 and the rest −1; updateActors waits on
	 * isDone only in states 1, 5 and 7.
	 */
	private void setState(int state)
	{
		int command = -1; 
		boolean repeat = false; 
		
		this.state = state;
		switch(this.state) {
			
		case 0: 
			repeat = false; 
			command = 0; 
			break;
		case 1: 
			repeat = true; 
			command = (cGame.randomInRange(10, 49) / 10);
			break;
		case 2: 
		case 3: 
		case 4: 
			repeat = false; 
			command = 5; 
			break;
		case 5: 
			// State 5 requires a resolvable target, and callers check hasTarget first. The
			// cooldown reloads here.
			int ox = findByUid(stats[20]).worldX; 
			int oy = findByUid(stats[20]).worldY; 
			cooldown = stats[16]; 
			switch(stats[11]) 
			{
			case 0: 
				command = (cGame.randomInRange(0, 100) > 50 ? 6 : 11); 
				break;
			case 1: 
				command = (cGame.randomInRange(0, 100) > 50 ? 7 : 12); 
				break;
			case 2: 
				command = 8; 
				break;
			case 3: 
				command = (cGame.randomInRange(0, 100) > 50 ? 9 : 14);
				break;
			// Type 4 launches a projectile (effect row element + 1) from itself to the target at
			// offsetNegativeY height.
			case 4: 
				command = (cGame.randomInRange(0, 100) > 50 ? 10 : 15);
				
				spawnEffect(stats[14] + 1, stats[23] == 0 ? 0 : 1, this
						.screenX, this.screenY + cGame.offsetNegativeY, this.screenX, this.screenY + cGame.offsetNegativeY, cGame.getCached(ox), cGame.getCached(oy) + cGame.offsetNegativeY, false, 0);
				break;
			// Healers show effect row element + 5 over themselves and element + 9 on the target.
			case 5: 
				spawnEffect(stats[14] + 5, 0, this.screenX, this.screenY + cGame.offsetNegativeY, 0, 0, this.screenX, this.screenY + (cGame.offsetNegativeY - 10), false, 0);
				
				spawnEffect(stats[14] + 9, 0, cGame.getCached(ox), cGame.getCached(oy), 0, 0, cGame.getCached(ox), cGame.getCached(oy) + cGame.offsetNegativeY, false, 0);
				
				command = 10; 
				break;
			default:
				command = -1;
				break;
			}
			repeat = true; 
			break;
		case 6: 
			repeat = true; 
			switch(stats[11]) 
			{
			case 0: 
				command = 11; 
				break;
			case 1: 
				command = 12; 
				break;
			case 2: 
				command = 13; 
				break;
			case 3: 
				command = 14; 
				break;
			case 4: 
			case 5: 
				command = 15; 
				break;
			default:
				break;
			}
			break;
		// Death swaps to sprite set 14. An enemy special that meets the selectedMode rules below
		// uses set 4 with track 3 and sets timerB to 1, which updateActors acts on when the track
		// ends.
		case 7: 
			repeat = true; 
			spriteBody.setSprites(cGame.sprites[14]); 
			
			this.spriteOverlay = null; 
			command = 0; 
			timerB = 0; 
			if(!cGame.bonusMode 
				&& this.isSpecial 
				&& this.stats[23] == 1 
				&& ((cGame.selectedMode == 2 
						&& cGame.randomInRange(0, 100) < 25) 
					|| cGame.selectedMode == 0 
					|| cGame.selectedMode == 1)) 
			{
				spriteBody.setSprites(cGame.sprites[4]); 
				
				this.spriteOverlay = null; 
				command = 3; 
				timerB = 1; 
			}
			break;
		default:
			break;
		}
		// A command of −1 leaves the current tracks playing.
		if(command != -1) 
		{
			spriteBody.playTrack(command, (repeat ? 1 : -1));
			if(this.spriteOverlay != null) 
			{
				spriteOverlay.playTrack(command, (repeat ? 1 : -1));
			}
			this.updateFacing(); 
		}
	}
	/**
	 * Rebuilds the draw chain by insertion-sorting actorHeads[0] on sortKey, because y changes as
	 * actors move. An actor with a key equal to one already placed goes before it. It also resets
	 * hudX2, hudY2 and screenBounds. The cost grows with the square of the actor count.
	 */
	static void sortDrawList()
	{
		cGame.hudX2 = 0;
		cGame.hudY2 = 0;
		Actor drawn = actorHeads[0];
		drawHead = null;
		screenBounds[0] = cGame.toFixed(-160);
		screenBounds[1] = cGame.toFixed(-160);
		screenBounds[2] = cGame.toFixed(Callback.VIEW_WIDTH + 160);
		screenBounds[3] = cGame.toFixed(Callback.VIEW_HEIGHT + 160);
		Actor next;
		while(drawn != null)
		{
			next = drawn.next;
			if(drawHead == null) 
			{
				drawHead = drawn; 
				drawn.drawNext = null; 
			}
			else 
			{
				Actor traverse = drawHead;
				Actor last = null;
				while(traverse != null 
					&& drawn.sortKey() > traverse.sortKey()) 
				{
					last = traverse; 
					traverse = traverse.drawNext; 
				}
				drawn.drawNext = traverse; 
				if(last == null) 
				{
					drawHead = drawn; 
				}
				else 
				{
					last.drawNext = drawn; 
				}
			}
			drawn = next; 
		}
	}
	/**
	 * Sets stats[20] to a target uid; style is the unit type and direction the side. The current
	 * target is kept unless it is gone, dying or a base, or the unit is a healer. On difficulty 1,
	 * units not on the owner side (frameCount) go for the capture point in players[2] in range.
	 */
	private void chooseTarget(int style, int direction)
	{
		int prevTarget = stats[20]; 
		Actor prevUnit = findByUid(prevTarget);
		if(prevUnit == null 
			|| prevUnit.state == 7 
			|| style == 5 
			|| prevTarget == cGame.players[0].uid 
			|| prevTarget == cGame.players[1].uid) 
		{
			prevTarget = 0; 
		}
		// Units of the side holding the point drop it as a target if they had it.
		if(cGame.difficulty == 1) 
		{
			if(direction != cGame.frameCount 
					&& style != 5) 
			{
				if(cGame.getCached(cGame.players[2].worldX) < screenX + stats[15] 
					&& cGame.getCached(cGame.players[2].worldX) > screenX - stats[15]) 
				{
					stats[20] = cGame.players[2].uid;
					return;
				}
			}
			else if(prevTarget == cGame.players[2].uid)
			{
				prevTarget = 0; 
			}
		}
		if(prevTarget == 0) 
		{
			for(int i = 0; i < cGame.gridCells.length; i ++) 
			{
				// Healers scan own-side slots 0–4, so they never pick another healer. The first
				// live ally is the fallback and an injured one replaces it, with about a 30 in 100
				// chance to stop the scan there.
				if(style == 5) 
				{
					boolean byLane = (cGame.gridCells[i][0] < 5 
								&& direction == 0)
							|| (cGame.gridCells[i][0] >= 6 
									&& cGame.gridCells[i][0] < 11 
									&& direction == 1);
					if(cGame.gridCells[i][1] != 0 
						&& byLane)
					{
						if(prevTarget == 0) 
						{
							prevTarget = cGame.gridCells[i][1];
						}
						if(cGame.gridCells[i][4] 
								< cGame.gridCells[i][8]) 
						{
							prevTarget = cGame.gridCells[i][1];
							if(cGame.randomInRange(1, 100) > 70) 
							{
								break; 
							}
						}
					}
				}
				else 
				{
					// Other units pick enemies whose x lies within range, tripled for types 0, 1
					// and 3. Each match replaces the previous one unless a 30 in 100 roll stops
					// the scan.
					boolean byLane = (cGame.gridCells[i][0] <= 5 
								&& direction == 1)
							|| (cGame.gridCells[i][0] >= 6 
									&& direction == 0);
					if(cGame.gridCells[i][1] != 0 
						&& byLane) 
					{
						int divisor = 1; 
						switch(style) 
						{
						case 0: 
						case 1: 
						case 3: 
							divisor = 3; 
							break;
						default: 
							divisor = 1; 
							break;
						}
						if(cGame.gridCells[i][2] < screenX + stats[15] * divisor 
							&& cGame.gridCells[i][2] > screenX - divisor * stats[15]) 
						{
							prevTarget = cGame.gridCells[i][1]; 
							if(cGame.randomInRange(1, 100) > 70) 
							{
								break; 
							}
						}
					}
				}
			}
			// With no enemy in range, non-healers target the opposing base. players[0].stats[12]
			// is 0, so side 0 attacks players[1] and side 1 attacks players[0].
			if(style != 5 
				&& prevTarget == 0) 
			{
				if(direction == cGame.players[0].stats[12]) 
				{
					prevTarget = cGame.players[1].uid;
				}
				else 
				{
					prevTarget = cGame.players[0].uid;
				}
			}
			stats[20] = prevTarget;
			return;
		}
		
		// A kept target is written back unchanged.
		stats[20] = prevTarget;
	}
	/**
	 * Returns true when the unit stands where it should. Without a target it walks to its rally
	 * point and its row. The left side rallies at leftX − type·frameIndex (200 and 30 for
	 * type 2 give 140), and the right side mirrors this. A nonzero target uid must resolve, which
	 * callers ensure with hasTarget.
	 */
	private boolean moveTowardTarget()
	{
		// flagB ends false whenever anything moved during this call.
		boolean flagB; 
		if(stats[20] == 0) 
		{
			// no target: walk back to this unit's rally point
			if(stats[23] == 0) 
			{
				if(worldX > cGame.toFixed(cGame.leftX - stats[11] * cGame.frameIndex)) 
				{
					if(worldX - cGame.toFixed(cGame.leftX - stats[11] * cGame.frameIndex) > stats[21]) 
					{
						worldX -= stats[21]; 
						facing = 1; 
						flagB = false; 
					}
					else 
					{
						flagB = true; 
					}
				}
				else if(worldX < cGame.toFixed(cGame.leftX - stats[11] * cGame.frameIndex) 
					&& cGame.toFixed(cGame.leftX - stats[11] * cGame.frameIndex) - worldX > stats[21]) 
				{
					worldX += stats[21]; 
					facing = 0; 
					flagB = false; 
				}
				else 
				{
					flagB = true; 
				}
				// The unit's round-robin index in unitCounts column 1 spaces same-type units
				// evenly between topY and bottomY, moving 1 pixel a frame.
				if(cGame.getCached(worldY) > cGame.topY + (cGame.bottomY - cGame.topY)
						* cGame.unitCounts[stats[11]][1] 
							/ (cGame.unitCounts[stats[11]][0] + 1)) 
				{
					worldY -= cGame.toFixed(1); 
					flagB = false; 
				}
				else if(cGame.getCached(worldY) < cGame.topY + (cGame.bottomY - cGame.topY) 
						* cGame.unitCounts[stats[11]][1] 
							/ (cGame.unitCounts[stats[11]][0] + 1)) 
				{
					worldY += cGame.toFixed(1); 
					flagB = false; 
				}
			}
			else 
			{
				if(worldX > cGame.toFixed(cGame.rightRallyX + stats[11] * cGame.frameIndex)) 
				{
					if(worldX - cGame.toFixed(cGame.rightRallyX + stats[11] * cGame.frameIndex) > stats[21]) 
					{
						facing = 1; 
						worldX -= stats[21]; 
						flagB = false; 
					}
					else 
					{
						flagB = true; 
					}
				}
				else if(worldX < cGame.toFixed(cGame.rightRallyX + stats[11] * cGame.frameIndex) 
					&& cGame.toFixed(cGame.rightRallyX + stats[11] * cGame.frameIndex) - worldX > stats[21]) 
				{
					facing = 0; 
					worldX += stats[21]; 
					flagB = false; 
				}
				else 
				{
					flagB = true; 
				}
				if(cGame.getCached(worldY) > cGame.topY + (cGame.bottomY - cGame.topY)
						* cGame.unitCounts[stats[11] + 6][1] 
							/ (cGame.unitCounts[stats[11] + 6][0] + 1)) 
				{
					worldY -= cGame.toFixed(1); 
					flagB = false; 
				}
				else if(cGame.getCached(worldY) < cGame.topY + (cGame.bottomY - cGame.topY) 
						* cGame.unitCounts[stats[11] + 6][1] 
							/ (cGame.unitCounts[stats[11] + 6][0] + 1)) 
				{
					worldY += cGame.toFixed(1); 
					flagB = false; 
				}
			}
			return flagB; 
		}
		// With a target, the unit closes to within stats[15] horizontally at stats[21] per frame,
		// turning to face the target.
		Actor t = findByUid(stats[20]); 
		int ox = t.worldX; 
		int oy = t.worldY; 
		// Template column 0 holds the kind and create copies it into stats, so ot 1003 means the
		// target is a base. The unit then keeps its own row instead of matching y.
		int ot = t.stats[0]; 
		if(worldX > ox) 
		{
			facing = 1; 
		}
		if(worldX > cGame.toFixed(stats[15]) + ox 
			&& worldX - (cGame.toFixed(stats[15]) + ox) > stats[21]) 
		{
			worldX -= stats[21]; 
			flagB = false; 
		}
		else 
		{
			flagB = true; 
		}
		if(worldX < ox) 
		{
			facing = 0; 
		}
		if(worldX < ox - cGame.toFixed(stats[15]) 
			&& ox - cGame.toFixed(stats[15]) - worldX > stats[21]) 
		{
			worldX += stats[21]; 
			flagB = false; 
		}
		if(ot == 1003) 
		{
			if(stats[23] == 0) 
			{
				if(cGame.getCached(worldY) > cGame.topY + (cGame.bottomY - cGame.topY)
						* cGame.unitCounts[stats[11]][1] 
							/ (cGame.unitCounts[stats[11]][0] + 1)) 
				{
					worldY -= cGame.toFixed(1); 
					flagB = false; 
				}
				else if(cGame.getCached(worldY) < cGame.topY + (cGame.bottomY - cGame.topY) 
						* cGame.unitCounts[stats[11]][1] 
							/ (cGame.unitCounts[stats[11]][0] + 1)) 
				{
					worldY += cGame.toFixed(1); 
					flagB = false; 
				}
			}
			else if(cGame.getCached(worldY) > cGame.topY + (cGame.bottomY - cGame.topY)
					* cGame.unitCounts[stats[11] + 6][1] 
						/ (cGame.unitCounts[stats[11] + 6][0] + 1)) 
			{
				worldY -= cGame.toFixed(1); 
				flagB = false; 
			}
			else if(cGame.getCached(worldY) < cGame.topY + (cGame.bottomY - cGame.topY) 
					* cGame.unitCounts[stats[11] + 6][1] 
						/ (cGame.unitCounts[stats[11] + 6][0] + 1)) 
			{
				worldY += cGame.toFixed(1); 
				flagB = false; 
			}
		}
		else 
		{
			// Against units, it brings y to within range of the target, 1 pixel per frame.
			if(worldY > cGame.toFixed(stats[15]) + oy) 
			{
				worldY -= cGame.toFixed(1); 
				flagB = false; 
			}
			if(worldY < oy - cGame.toFixed(stats[15])) 
			{
				worldY += cGame.toFixed(1); 
				flagB = false; 
			}
		}
		return flagB; 
	}
	/**
	 * Copies the template into a new actor, sets kind-specific sprite fields and layer, and
	 * inserts it before the first listed actor whose key is not smaller. Template columns: 0 kind,
	 * 1 uid, 2 and 3 x and y, 5 sprite set, 6 track, 7 group, 8 visibility (0 hides), 9 layer or
	 * starting state.
	 */
	public static Actor create(int[] template)
	{
		Actor item = new Actor();
		item.kind = template[0]; 
		item.uid = template[1]; 
		item.worldX = cGame.toFixed(template[2]); 
		item.worldY = cGame.toFixed(template[3]); 
		item.typeId = -1; 
		item.group = -1; 
		item.state = 0; 
		
		switch(item.kind) 
		{
		// Kind −2 sits at layer −1, ahead of everything else, and is drawn even when done.
		case -2: 
			item.layer = -1; 
			break;
		case 1000: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.layer = template[9] + 10; 
			if(template[8] == 0) 
			{
				item.done = true; 
			}
			item.group = template[7]; 
			item.frame = template[6]; 
			break;
		case 1002: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.frame = template[6]; 
			item.group = template[7]; 
			item.layer = item.stats[9] + 10; 
			if(template[8] == 0) 
			{
				item.done = true; 
			}
			break;
		case 1003: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.frame = template[6]; 
			item.group = template[7]; 
			item.layer = item.stats[9] + 10; 
			// Bases get uid −9 − template[12], which keeps them outside the other uid ranges.
			item.uid = -9 - template[12]; 
			break;
		case 1004: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.frame = template[6]; 
			item.group = template[7]; 
			item.layer = item.stats[9] + 10; 
			break;
		case 1005: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.frame = template[6]; 
			item.layer = item.stats[7] + 10; 
			item.state = template[9]; 
			// A particle path's uid marks the animTable rows it owns.
			item.uid = cGame.randomInRange(-19999, -10000);
			break;
		case 1006: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.frame = template[6]; 
			item.layer = 22; 
			break;
		case 1007: 
			item.stats = new int[template.length];
			System.arraycopy(template, 0, item.stats, 0, template.length);
			item.typeId = template[5]; 
			item.frame = template[6]; 
			item.layer = item.stats[7] + 10 + 1; 
			item.uid = cGame.randomInRange(-29999, -20000);
			break;
		// Unknown kinds become −1 and are removed on the next updateActors pass.
		default: 
			item.kind = -1; 
			break;
		}
		
		// Actors with sprites mark their set in activeSlots and spriteFlags, and their group in
		// flagMasks.
		if(item.typeId > -1 && item.kind != -1) 
		{
			if(item.isActive()) 
			{
				item.facing = (item.flags & 1) == 0 ? 0 : 1; 
			}
			else 
			{
				item.facing = (item.flags & 1) == 0 ? 1 : 0; 
			}
			if(item.spriteBody != null) 
			{
				item.spriteBody.cycle = item.flags & 15; 
			}
			cGame.activeSlots[item.typeId] = true; 
			cGame.spriteFlags[item.typeId] |= 1; 
			if(item.group > -1) 
			{
				cGame.flagMasks[item.typeId] |= (1 << item.group);
			}
		}
		// Only list 0 is filled, so slot is 0.
		item.slot = 0; 
		
		// insert into the update list ordered by sort key
		Actor traverse = actorHeads[0];
		Actor last = null;
		while(traverse != null 
			&& item.sortKey() > traverse.sortKey())
		{
			last = traverse; 
			traverse = traverse.next; 
		}
		
		item.prev = last; 
		item.next = traverse; 
		if(last == null) 
		{
			actorHeads[0] = item; 
		}
		else 
		{
			last.next = item; 
		}
		if(traverse != null) 
		{
			traverse.prev = item; 
		}
		
		return item; 
	}
	/**
	 * Discards the selected card. A selected group card adds a full recharge period to the
	 * recharging card's timer and shows effect row 22. A basic card gives the player base
	 * bonusCounts[0]/100 + 50 points (3000 gives 80) and sends effect 20 toward (70, 50). The card
	 * is then marked spent.
	 */
	public static void releaseSelection()
	{
		if(cGame.selectedSlots[0][0] != 0)
		{
			if(cGame.fxSprites[cGame.selectedSlots[0][0]].stats[10] >= 3)
			{
				if(cGame.pressCount != 0)
				{
					cGame.fxSprites[cGame.pressCount].stats[14] += cGame.bonusCounts[0];
					spawnUnit(22, cGame.getCached(cGame.fxSprites[cGame.pressCount].worldX), cGame.getCached(cGame.fxSprites[cGame.pressCount].worldY), 1, 200, 24, true, 0, false);
				}
			}
			else
			{
				cGame.players[0].stats[13] += cGame.bonusCounts[0] / 100 + 50;
				spawnEffect(20, 0, cGame.getCached(cGame.fxSprites[cGame.selectedSlots[0][0]].worldX), cGame.getCached(cGame.fxSprites[cGame.selectedSlots[0][0]].worldY), -1, -1, 70, 50, false, 0);
			}
			cGame.fxSprites[cGame.selectedSlots[0][0]].spriteBody.playTrack(10, 1);
			cGame.fxSprites[cGame.selectedSlots[0][0]].stats[13] = 1;
			cGame.fxSprites[cGame.selectedSlots[0][0]].spriteOverlay = null;
			cGame.fxSprites[cGame.selectedSlots[0][0]].spriteEffect = null;
			cGame.selectedSlots[0][0] = 0;
		}
	}
	/**
	 * Sums the live-unit counts of slots 6–11 for the enemy, or 0–5 for the player.
	 */
	public static int countUnits(boolean enemy)
	{
		return enemy 
				? cGame.unitCounts[6][0] + cGame.unitCounts[7][0] + cGame.unitCounts[8][0] + cGame.unitCounts[9][0] + cGame.unitCounts[10][0] + cGame.unitCounts[11][0]
				: cGame.unitCounts[0][0] + cGame.unitCounts[1][0] + cGame.unitCounts[2][0] + cGame.unitCounts[3][0] + cGame.unitCounts[4][0] + cGame.unitCounts[5][0];
	}
	/**
	 * Runs one linked effect per frame in three phases held in stats[10]: 0 plays the intro, 1
	 * applies the effect while stats[8] counts down, and 2 waits for the outro and unlinks.
	 * effectB is levelTable column 12, plus castLevel times column 7 when column 6 is 0. Column 11
	 * names the stat index to change, and index 12 (health) also shows a popup.
	 */
	private void applyEffects() 
	{
		int effectB = 0;
		if(GameConfig.levelTable[this.stats[11]][6] == 0) 
		{
			effectB = GameConfig.levelTable[this.stats[11]][12] 
					+ this.stats[13] * GameConfig.levelTable[this.stats[11]][7];
		}
		else 
		{
			effectB = GameConfig.levelTable[this.stats[11]][12];
		}
		
		switch(this.stats[10])
		{
		case 0: 
			if(this.spriteBody.isDone()) 
			{
				this.stats[10] = 1;
				
				this.frame ++; 
				this.spriteBody.playTrack(this.frame, -1); 
			}
			break;
		case 1: 
			switch(GameConfig.levelTable[this.stats[11]][9]) 
			{
			case 1: 
				if(this.stats[12] == 1) 
				{
					if(linkedIds != null) 
					{
						for(int i = 0; i < linkedIds.length; i ++) 
						{
							if(linkedIds[i] != 0) 
							{
								Actor u = findByUid(linkedIds[i]);
								if(u != null) 
								{
									u.stats[GameConfig.levelTable[this.stats[11]][11]] += effectB;
									
									if(GameConfig.levelTable[this.stats[11]][11] == 12) 
									{
										resetTimer(u.uid);
										cGame.addPopup(cGame.getCached(u.worldX), cGame.getCached(u.worldY) - 30, "" + effectB, 15, 0, 4, 0, -1);
									}
								}
							}
						}
					}
					this.stats[12] = 0; 
				}
				break;
			case 2: 
			case 3: 
			case 4: 
				if(GameConfig.levelTable[this.stats[11]][13] > 0) 
				{
					// Periodic effects fire each time column 13 of duration has elapsed. With
					// budget 5000, step 1000 and a starting duration of 4800, the first firing is
					// at 3900 (5000 − 3900 ≥ 1000), which leaves 4000, and the next is at 3000.
					if(this.stats[12] - this.stats[8] 
							>= GameConfig.levelTable[this.stats[11]][13]) 
					{
						this.stats[12] -= GameConfig.levelTable[this.stats[11]][13];
						
						if(linkedIds != null) 
						{
							for(int i = 0; i < linkedIds.length; i ++) 
							{
								if(linkedIds[i] != 0) 
								{
									Actor u = findByUid(linkedIds[i]);
									if(u != null) 
									{
										u.stats[GameConfig.levelTable[this.stats[11]][11]] += effectB;
										
										if(GameConfig.levelTable[this.stats[11]][11] == 12) 
										{
											resetTimer(u.uid);
											cGame.addPopup(cGame.getCached(u.worldX), cGame.getCached(u.worldY) - 30, "" + effectB, 15, 0, 4, 0, -1);
										}
									}
								}
							}
						}
					}
				}
				else if(GameConfig.levelTable[this.stats[11]][13] == 0) 
				{
					// One-shot effects apply once and then zero stats[12] so they do not repeat.
					if(this.stats[12] == 1) 
					{
						if(linkedIds != null) 
						{
							for(int i = 0; i < linkedIds.length; i ++) 
							{
								if(linkedIds[i] != 0) 
								{
									Actor u = findByUid(linkedIds[i]);
									if(u != null) 
									{
										u.stats[GameConfig.levelTable[this.stats[11]][11]] += effectB;
									}
								}
							}
						}
						this.stats[12] = 0; 
					}
				}
				else if(GameConfig.levelTable[this.stats[11]][13] == -1 
					&& linkedIds != null) 
				{
					// Continuous effects run every frame. Stat index 2 is applied to worldX rather
					// than to stats.
					if(GameConfig.levelTable[this.stats[11]][11] == 2) 
					{
						// push affected units back along their lane
						for(int i = 0; i < linkedIds.length; i ++) 
						{
							if(linkedIds[i] != 0) 
							{
								Actor u = findByUid(linkedIds[i]);
								if(u != null) 
								{
									u.worldX += u.stats[23] == 1 ? effectB : -effectB;
								}
							}
						}
					}
					else 
					{
						for(int i = 0; i < linkedIds.length; i ++) 
						{
							if(linkedIds[i] != 0) 
							{
								Actor u = findByUid(linkedIds[i]);
								if(u != null) 
								{
									u.stats[GameConfig.levelTable[this.stats[11]][11]] += effectB;
								}
							}
						}
					}
				}
				break;
			default:
				break;
			}
			// When the duration runs out, the outro track starts, and the switch falls into phase
			// 2 in the same frame.
			if(this.stats[8] < 0) 
			{
				this.stats[10] = 2;
				
				this.frame ++; 
				this.spriteBody.playTrack(this.frame, 1); 
			}
			this.stats[8] -= cGame.frameDelta;
			// falls through
		case 2: 
			// When the outro ends, one-shot tier-2 changes are undone, units whose stats[22] is 0
			// get their base values back, and the effect unlinks.
			if(this.spriteBody.isDone()) 
			{
				if(linkedIds != null) 
				{
					for(int i = 0; i < linkedIds.length; i ++) 
					{
						if(linkedIds[i] != 0) 
						{
							Actor u = findByUid(linkedIds[i]);
							if(u != null) 
							{
								if(GameConfig.levelTable[this.stats[11]][9] == 2 
										&& GameConfig.levelTable[this.stats[11]][13] == 0) 
								{
									u.stats[GameConfig.levelTable[this.stats[11]][11]] -= effectB;
								}
								if(u.stats[22] == 0) 
								{
									u.stats[16] = u.cooldownBase;
									u.stats[13] = u.attackBase;
									u.stats[17] = u.defenseBase;
									u.stats[21] = u.speed;
								}
							}
						}
					}
				}
				
				this.unlink(); 
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Writes facing into bit 0 of flags. Facing 1 sets the bit for most sprites and facing 0 sets
	 * it for typeId 7; the body sprite's cycle follows.
	 */
	private void updateFacing() 
	{
		boolean deltaFacing = false; 
		
		if(this.isActive()) 
		{
			deltaFacing = true; 
		}
		else 
		{
			deltaFacing = false; 
		}
		if((deltaFacing 
				&& this.facing == 0) 
			|| (!deltaFacing 
				&& this.facing == 1)) 
		{
			flags = flags & ~1; 
		}
		else if((deltaFacing 
				&& this.facing == 1) 
			|| (!deltaFacing 
				&& this.facing == 0)) 
		{
			flags = flags | 1; 
		}
		if(this.spriteBody != null) 
		{
			this.spriteBody.cycle = flags & 15;
		}
	}
	/**
	 * Spawns one unit for side s, starting at a random type and taking the first whose count is
	 * below its share gridSizes[col][type]·row/10. A negative row means the side's cap. After more
	 * than six skips it spawns type 0 anyway. A cap of 20 with share 3 allows 6 units of that
	 * type.
	 */
	private static void spawnBalancedUnit(int row, int col, boolean s) 
	{
		int zone = cGame.randomInRange(0, 6);
		boolean flag000 = false; 
		int failsafe = 0; 
		while(!flag000) 
		{
			if(row < 0) 
			{
				if(s) 
				{
					row = cGame.players[0].stats[14];
				}
				else 
				{
					row = cGame.players[1].stats[14];
				}
			}
			boolean forceFill = false; 
			if(failsafe > 6) 
			{
				forceFill = true; 
				zone = 0; 
			}
			int slot = s ? 0 : 1;
			// skip unit types that already fill their share of the army
			if(cGame.unitCounts[slot * 6 + zone][0] >= StageLayout.gridSizes[col][zone] * row / 10 
				&& !forceFill) 
			{
				zone ++; 
				failsafe ++; 
				if(zone > 5) 
				{
					zone = 0; 
				}
				continue; 
			}
			spawnOne(zone, s, false);
			flag000 = true; 
		}
	}
	/**
	 * Removes the actor from its list and clears its links. An actor with slot −1 is left alone,
	 * so a second unlink does nothing.
	 */
	private void unlink()
	{
		if(this.slot >= 0)
		{
			if(this.prev != null)
			{
				this.prev.next = this.next;
			}
			else
			{
				actorHeads[this.slot] = next;
			}
			if(this.next != null)
			{
				this.next.prev = this.prev;
			}
			this.slot = -1;
			this.next = null;
			this.prev = null;
		}
	}
	/**
	 * Builds missing sprite players from kind and stats. Units use set 33 (special) or set 7 with
	 * palette stats[18], plus an overlay from set 34 + type or set 8 + type with palette
	 * stats[14], and then enter state 3. Other kinds start their frame track. getBounds fills
	 * boundsBuf once the body exists.
	 */
	private void initSprites()
	{
		switch(kind) 
		{
		case -2:
			break;
		case 1000:
			if(spriteBody == null) 
			{
				if(isSpecial) 
				{
					spriteBody = new SoundPlayer(cGame.sprites[33]
							, screenX, screenY);
				}
				else 
				{
					spriteBody = new SoundPlayer(cGame.sprites[7]
							, screenX, screenY);
					spriteBody.clipIndex = stats[18];
				}
				if(spriteOverlay == null) 
				{
					if(isSpecial) 
					{
						spriteOverlay = new SoundPlayer(cGame.sprites[stats[11] + 34]
								, screenX, screenY);
					}
					else 
					{
						spriteOverlay = new SoundPlayer(cGame.sprites[stats[11] + 8]
								, screenX, screenY);
						spriteOverlay.clipIndex = stats[14];
					}
				}
				// State 3 starts the walking track.
				setState(3);
				getBounds(0);
			}
			break;
		case 1002:
		case 1003:
		case 1005:
			if(spriteBody == null) 
			{
				spriteBody = new SoundPlayer(cGame.sprites[typeId]
						, screenX, screenY);
				spriteBody.playTrack(frame, -1);
				getBounds(0);
			}
			break;
		case 1004:
			if(spriteBody == null) 
			{
				spriteBody = new SoundPlayer(cGame.sprites[typeId]
						, screenX, screenY);
				spriteOverlay = null;
				spriteEffect = null;
				spriteBody.playTrack(frame, -1);
				getBounds(0);
			}
			break;
		case 1006:
			if(spriteBody == null) 
			{
				spriteBody = new SoundPlayer(cGame.sprites[typeId]
						, screenX, screenY);
				if(spriteOverlay == null) 
				{
					spriteOverlay = new SoundPlayer(cGame.sprites[typeId]
							, screenX, screenY);
				}
				spriteBody.playTrack(frame, -1);
				getBounds(0);
			}
			break;
		case 1007:
			if(spriteBody == null) 
			{
				spriteBody = new SoundPlayer(cGame.sprites[typeId]
						, screenX, screenY);
				spriteBody.playTrack(frame, 1);
				getBounds(0);
			}
			break;
		default:
			kind = -1;
			break;
		}
	}
	/**
	 * Advances a particle path by one step. Non-timed paths count state down from stats[9] and
	 * timed ones count timerB down. Each step adds one particle to a free animTable row at the
	 * point on the path plus jitter. After the last step, state keeps dropping toward −animLength
	 * so existing particles can finish before the actor unlinks.
	 */
	private void updateProjectile()
	{
		if(this.stats[9] == -1) 
		{
			this.timerB -= cGame.frameDelta;
			if(this.timerB < 0) 
			{
				for(int i = 0; i < cGame.animTable.length; i ++) 
				{
					if(cGame.animTable[i][0] == this.uid) 
					{
						cGame.animTable[i][0] = 0;
					}
				}
				unlink();
				return;
			}
		}
		else 
		{
			this.state --;
		}
		
		int animLength = this.spriteBody.sprites.getFrameCount(this.stats[6]);
		
		// Each owned particle advances one frame, and its row is freed when the frame reaches the
		// animation length.
		if(this.state > -animLength) 
		{
			for(int i = 0; i < cGame.animTable.length; i ++) 
			{
				if(cGame.animTable[i][0] == this.uid) 
				{
					cGame.animTable[i][1] ++;
					if(cGame.animTable[i][1] 
							>= animLength) 
					{
						cGame.animTable[i][0] = 0;
					}
				}
			}
			
			if(this.state >= 0) 
			{
				int pathX;
				int pathY;
				// Mode 0 is a straight line: start 0, end 100, 10 steps and state 7 give 100·3/10
				// = 30.
				if(this.stats[8] == 0)
				{
					pathX = (this.stats[12] - this.stats[10])
					* (this.stats[9] - this.state) 
					/ this.stats[9] + this.stats[10];
					
					pathY = (this.stats[13] - this.stats[11])
					* (this.stats[9] - this.state) 
					/ this.stats[9] + this.stats[11];
				}
				else if(this.stats[8] == 1)
				{
					// path bends through the midpoint
					if(this.state >= this.stats[9] / 2)
					{
						// The first half runs from the start to the control point and the second
						// half from the control point to the end, each at double rate.
						pathX = ((this.stats[14] - this.stats[10]) 
						* (this.stats[9] - this.state) << 1)
						/ this.stats[9] + this.stats[10];
						
						pathY = ((this.stats[15] - this.stats[11]) 
						* (this.stats[9] - this.state) << 1)
						/ this.stats[9] + this.stats[11];
					}
					else
					{
						pathX = ((this.stats[12] - this.stats[14]) 
						* (this.stats[9] / 2 - this.state) << 1)
						/ this.stats[9] + this.stats[14];
						
						pathY = ((this.stats[13] - this.stats[15]) 
						* (this.stats[9] / 2 - this.state) << 1)
						/ this.stats[9] + this.stats[15];
					}
				}
				else if(this.stats[8] == 2) 
				{
					// arc: straight line lifted by a parabola
					pathX = (this.stats[12] - this.stats[10])
					* (this.stats[9] - this.state) 
					/ this.stats[9] + this.stats[10];
					
					// Mode 2 lifts y by t·(steps − t), where t is the steps done: 10 steps at
					// state 5 lift 25 pixels. The body track moves from stats[6] by done·8/steps.
					pathY = (this.stats[13] - this.stats[11])
					* (this.stats[9] - this.state) 
					/ this.stats[9] + this.stats[11]
					+ -((this.stats[9] - this.state) < (this.stats[9] >> 1) 
						? (this.stats[9] - this.state) * this.state 
								: this.state * (this.stats[9] - this.state));
					
					this.spriteBody.playTrack(this.stats[6] + ((this.stats[9] - this.state) << 3) / this.stats[9], -1);
				}
				else 
				{
					pathX = 0;
					pathY = 0;
				}
				
				int ownerUid = this.uid;
				int particleFrame = cGame.randomInRange(0, this.stats[16] + 1);
				int particleX = pathX + cGame.randomInRange(-this.stats[17], this.stats[17]);
				int particleY = pathY + cGame.randomInRange(-this.stats[18], this.stats[18]);
				
				// When every animTable row is taken, the particle is dropped.
				for(int i = 0; i < cGame.animTable.length; i ++) 
				{
					if(cGame.animTable[i][0] == 0)
					{
						cGame.animTable[i][0] = ownerUid;
						cGame.animTable[i][1] = particleFrame;
						cGame.animTable[i][2] = particleX;
						cGame.animTable[i][3] = particleY;
						return;
					}
				}
				return;
			}
		}
		else
		{
			for(int i = 0; i < cGame.animTable.length; i ++) 
			{
				if(cGame.animTable[i][0] == this.uid) 
				{
					cGame.animTable[i][0] = 0;
				}
			}
			unlink();
		}
	}
	/**
	 * Converts the toFixed position into pixel coordinates.
	 */
	private void updateScreenPos()
	{
		this.screenX = cGame.getCached(this.worldX);
		this.screenY = cGame.getCached(this.worldY);
	}
	/**
	 * Returns the actor's screen rectangle as left, top, right and bottom in boundsBuf. Units take
	 * it from the current frame rect and cards from the animation rect; other kinds get the buffer
	 * back unchanged.
	 */
	private int[] getBounds(int mode) 
	{
		if(boundsBuf == null) 
		{
			boundsBuf = new int[4];
		}
		
		if(typeId != -1) 
		{
			switch(kind) 
			{
			case 1000:
				this.updateScreenPos();
				this.spriteBody.sprites.getFrameRect(
						this.spriteBody.trackId
						, this.spriteBody.frameIndex, 0, boundsBuf, flags, true);
				
				// An empty frame rect gets left and width set to −uid before the conversion below.
				if(boundsBuf[2] + boundsBuf[3] <= 0) 
				{
					boundsBuf[0] = -uid;
					boundsBuf[2] = -uid;
				}
				
				// Width and height are turned into right and bottom, then all four values are
				// moved to the screen position.
				boundsBuf[2] = boundsBuf[0] + boundsBuf[2];
				boundsBuf[3] = boundsBuf[1] + boundsBuf[3];
				
				boundsBuf[0] += this.screenX;
				boundsBuf[1] += this.screenY;
				boundsBuf[2] += this.screenX;
				boundsBuf[3] += this.screenY;
				break;
			case 1004:
				this.updateScreenPos();
				this.spriteBody.sprites.getAnimRect(
						boundsBuf, spriteBody.trackId, spriteBody.frameIndex, 0, 0, flags);
			
				boundsBuf[0] += this.screenX;
				boundsBuf[1] += this.screenY;
				boundsBuf[2] += this.screenX;
				boundsBuf[3] += this.screenY;
				break;
			default:
				break;
			}
		}
		
		return boundsBuf;
	}
}
