import java.util.Vector;

/**
 * One side in a battle. Subclasses decide how a unit is picked and how a turn is prepared.
 */
public abstract class UnitGroup {
	/** Фишки юнитов */
	public BattleUnit[] units;

	public short[] slots;

	/** Число юнитов отряда, выставляется в начале и в конце хода */
	public short activeCount;

	/** Номер раунда */
	public int turnCount = 0;

	/** Счетчик тиков хода */
	public int tick = 0;

	/** Шаг счетчика тиков */
	public int tickStep = 1;

	/** Среднее значение, вычисляемое в computeAverageX */
	public int averageLevel = 0;

	public boolean fled;

	public short teamId;

	/** Номера позиций для отрядов из одного-пяти юнитов */
	private static final byte[][] formations = { { 1 }, { 0, 2 }, { 0, 1, 2 },
			{ 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };

	/** Устанавливается, когда юнит выбирается через pickUnit */
	public static boolean interruptible = false;

	/**
	 * Разместить фишки на поле боя по позициям из positions в зависимости от
	 * количества юнитов.
	 */
	public void placeUnits(int[][] positions) {
		fled = false;
		byte form[];

		tick = 0;
		turnCount = 0;

		/** Возьмем массив позиций */
		form = formations[units.length - 1];

		for (int i = 0; i < units.length; i++) {
			units[i].setState(0);
			units[i].sprite.x = positions[form[i]][0];
			units[i].sprite.y = positions[form[i]][1];
			// A lone unit always takes the y of the second player position, whatever positions
			// holds.
			if (units.length == 1) {
				units[i].sprite.y = Battle.playerPositions[1][1];
			}
			// This keeps the unit's top at least 25 px down. Height 40 at y 50 moves the unit to y
			// 65.
			if (units[i].height > units[i].sprite.y - 25) {
				units[i].sprite.y = 25
						+ units[i].height;
			}
			units[i].posX = (short) units[i].sprite.x;
			units[i].posY = (short) units[i].sprite.y;

			// Effect anchors derive from posX, posY and height, so they must be set after those.
			units[i].damageText.x = units[i].posX;
			units[i].damageText.y = units[i].posY
					- units[i].height;

			units[i].buffEffect.x = units[i].posX;
			units[i].buffEffect.y = units[i].posY
					- units[i].height
					+ 16
					+ 15;

			units[i].hitEffect.x = units[i].posX;
			units[i].hitEffect.y = units[i].posY;

			units[i].iceEffect.x = units[i].posX;
			units[i].iceEffect.y = units[i].posY;

			units[i].burnEffect.x = units[i].posX;
			units[i].burnEffect.y = units[i].posY
					- units[i].height
					+ 16
					+ 10;

			units[i].chaosEffect.x = units[i].posX;
			units[i].chaosEffect.y = units[i].posY
					- units[i].height;

			if (units[i].dead) {
				units[i].sprite.flipped = true;
			}
			// x 120 separates the two sides; runActions uses the same split.
			if (units[i].posX > 120) {
				units[i].hitEffect.flipped = true;
			}
		}

		prepareTurn();
		// The average runs after prepareTurn.
		averageLevel = computeAverageLevel();
	}

	/** Освободить ресурсы юнитов */
	public void release() {
		for (int i = 0; i < units.length; i++) {
			units[i].sprite.release();
			units[i].hitEffect.release();
			units[i].buffEffect.release();
			units[i].burnEffect.release();
			units[i].iceEffect.release();
			units[i].chaosEffect.release();
			units[i].damageText.release();
			units[i].sprite = null;
			units[i].hitEffect = null;
			units[i].buffEffect = null;
			units[i].damageText = null;
			units[i] = null;
		}
		units = null;
	}

	public abstract void prepareTurn();

	/**
	 * Вычислить средний уровень по всем юнитам
	 * 
	 * @return среднее значение
	 */
	public int computeAverageLevel() {
		int value;

		value = 0;

		for (int i = 0; i < units.length; i++) {
			value += units[i].level;
		}
		// Integer division truncates: levels 3, 4, 4 give 3. An empty group divides by zero.
		return value / units.length;
	}

	/**
	 * Ход отряда: увеличивает счетчики раунда и, если бой не остановлен,
	 * выполняет действия юнитов.
	 * 
	 * @param defender
	 *            Команда противника
	 * @param hackTurn
	 *            Выбирать ли юнитов как первых свободных
	 */
	public void takeTurn(final UnitGroup defender, boolean hackTurn) {
		short i;

		tick += tickStep;
		if (tick < 28) {
		}
		tick = 0;
		turnCount++;

		if (fled) {
			return;
		}

		for (i = 0; i < units.length; i++) {
			units[i].onRoundStart();
		}

		this.runActions(defender, hackTurn);
		Battle.instance.finish();
	}

	/**
	 * Обработка поведения отряда во время его хода: для каждого типа действия
	 * выбирается юнит, который делает ход, пока у одной из сторон не кончатся
	 * юниты.
	 * 
	 * @param enemy
	 *            Команда противника
	 * @param mustAttack
	 *            Выбирать ли юнитов как первых свободных
	 */
	public void runActions(final UnitGroup enemy, final boolean mustAttack) {
		BattleUnit attacker;
		boolean stopIt;
		int slot;
		boolean hack;

		// Three action passes, each with its own state mask. A pass repeats while some unit
		// qualifies.
		int passFlags[] = { 22, 18, 2 };
		stopIt = false;

		slot = 0;
		hack = mustAttack;
		// A found unit keeps the same pass, so acting has to make that unit ineligible. Otherwise
		// only stopIt ends the loop.
		while (!stopIt && slot < 3) {
			if (hack) {
				attacker = findFirstAvailable(passFlags[slot]);
			} else {
				// This method only ever sets the flag to true.
				UnitGroup.interruptible = true;
				attacker = pickUnit(passFlags[slot]);
			}
			if (attacker != null) {
				/** Нашелся юнит, который может действовать */
				attacker.attacking = false;
				// The attacker steps 4 px toward the centre while acting. The step is undone after
				// takeTurn, so the two moves must stay paired.
				if (attacker.posX < 120) {
					attacker.sprite.x += 4;
				} else {
					attacker.sprite.x -= 4;
				}
				// When the flag is set, attacker must be a PlayerCharacter, or the cast throws.
				if (UnitGroup.interruptible) {
					GameUi.drawBattleFramesFor(2,
							(PlayerCharacter) attacker);
				} else {
					Battle.mode = 2;
				}
				int turnResult = attacker.takeTurn(this, enemy, hack);
				if (attacker.posX < 120) {
					attacker.sprite.x -= 4;
				} else {
					attacker.sprite.x += 4;
				}
				if (UnitGroup.interruptible) {
					GameUi.drawBattleFramesFor(2,
							(PlayerCharacter) attacker);
				} else {
					Battle.mode = 1;
				}
				// A fled side stops the passes unless bit 4 of battleFlags is set.
				if (fled
						&& (Battle.battleFlags & 4) == 0) {
					stopIt = true;
				}

				if (2 == turnResult) {
					stopIt = true;
				}

			} else {
				/** Для этого действия юнитов нет, переходим к следующему */
				slot++;
				// Once a pass runs out of units, later passes pick units automatically.
				hack = true;
			}

			// activeCount is not recounted here, while the enemy count is.
			if (activeCount == 0 || enemy.countActive() == 0) {
				stopIt = true;
			}
		}
	}

	/**
	 * Выбрать фигурку, которая будет совершать действие. Зависит от местной
	 * стратегии, поэтому метод абстрактный
	 * 
	 * @param state
	 *            Тип действия
	 * @return Фишка, которая будет ходить
	 */
	public abstract BattleUnit pickUnit(int state);

	/**
	 * Выбрать действующего юнита как первого свободного слева направо.
	 * 
	 * @param state
	 *            Тип действия
	 * @return юнит, который еще не ходил и может выполнить действие, или null
	 */
	public BattleUnit findFirstAvailable(int state) {
		int i;

		for (i = 0; i < units.length; i++) {
			if (units[i].hasActed || !units[i].canDo(state)) {
				continue;
			}
			return units[i];
		}
		return null;
	}

	public BattleUnit[] findTargets(final int state, final BattleUnit except,
			int count) {
		Vector v;

		v = new Vector(5);
		for (int i = 0; i < units.length; i++) {
			if (!units[i].canDo(state)) {
				continue;
			}
			if (units[i] == except) {
				continue;
			}
			v.addElement(units[i]);
		}
		final BattleUnit[] ar = new BattleUnit[v.size()];
		for (int i = 0; i < v.size(); i++) {
			ar[i] = (BattleUnit) v.elementAt(i);
		}
		return GameUi.selectTargets(ar, count, true);
	}

	/**
	 * Считаем, сколько народу в отряде еще шевелит конечностями
	 * 
	 * @return количество живых юнитов
	 */
	public short countActive() {
		short cnt = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i].alive) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Выбрать подряд идущих юнитов, начиная со случайной позиции
	 * 
	 * @param state
	 *            Какие действия могут производиться над юнитом
	 * @param except
	 *            Юнит, который не может быть выбран
	 * @param numTargets
	 *            Наибольшее количество выбираемых юнитов
	 * @return выбранные юниты
	 */
	public BattleUnit[] pickRandomTargets(final int state,
			final BattleUnit except, final int numTargets) {
		Vector v;
		BattleUnit[] ar;
		int cnt;
		int pos;

		v = new Vector();
		for (int i = 0; i < units.length; i++) {
			if (units[i] == except) {
				continue;
			}
			if (!units[i].canDo(state)) {
				continue;
			}
			v.addElement(units[i]);
		}
		cnt = Math.min(numTargets, v.size());
		// The chosen units form a contiguous run from a random start. If none qualify, cnt is 0
		// and an empty array is returned.
		pos = GameUtils.randomRange(0, v.size() - cnt);
		ar = new BattleUnit[cnt];
		for (int i = 0; i < cnt; i++) {
			ar[i] = (BattleUnit) v.elementAt(pos + i);
		}
		return ar;
	}

	/** Полностью восстановить всех юнитов */
	public void restoreAll() {
		// With no units, the player's roster up to unitCount is restored instead.
		if (units == null) {
			for (int i = 0; i < Game.playerState.unitCount; i++) {
				Game.playerState.units2[i].restoreFully();
			}
		} else {
			for (int i = 0; i < units.length; i++) {
				units[i].popupTimer = 0;
				units[i].restoreFully();
			}
			activeCount = (short) units.length;
		}
	}

	public void reviveAll() {
		if (units == null) {
			for (int i = 0; i < Game.playerState.unitCount; i++) {
				Game.playerState.units2[i].revive();
				// Regeneration is reset to a tenth of max HP: 250 gives 25.
				Game.playerState.units2[i].hpRegen = Game.playerState.units2[i].maxHp / 10;
			}
		} else {
			for (int i = 0; i < units.length; i++) {
				units[i].revive();
			}
			activeCount = (short) units.length;
		}
	}

	public void defeatAll(final BattleUnit enemy) {
		if (units == null) {
			return;
		}
		for (short i = 0; i < units.length; i++) {
			if (!units[i].alive) {
				continue;
			}
			units[i].playHitEffect(7);
		}
		// enemy must be a PlayerCharacter, or the cast throws.
		GameUi.drawBattleFramesFor(10,
				(PlayerCharacter) enemy);
		for (short i = 0; i < units.length; i++) {
			if (!units[i].alive) {
				continue;
			}
			units[i].takeDamage(-999999999);
			units[i].afterAttack(
					Battle.instance.enemySide, Game.playerState, null);
		}
	}
}
