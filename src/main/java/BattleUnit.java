/*
 * Abstract battle unit that holds base, cap and live stats, a status list, sprites and floating
 * damage numbers for a turn-based fight. Stats move in three layers: applyBaseStats copies base
 * fields into caps, applyBuff adds each listed status on top, and recalcStats copies caps into
 * live fields while clamping hp, mp and rage; recalcAll runs the whole chain. A turn goes from
 * takeTurn to chooseAction, which loops over the subclass's pickAction result and dispatches to
 * attack, skill, item, defend, shop or action-6 handlers, checking Battle.result after each. Hit
 * numbers wait in per-slot arrays that paint draws while popupTimer counts down, and the static
 * popupCount is shared by every unit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 战斗单位基类
public abstract class BattleUnit {
    public short type;
    public String name;
    public String title;
    // 数值属性组
    public int baseMaxHp;
    public int hp;
    /**
     * Each stat has a base value, a cap built by applyBaseStats plus applyBuff, and a live value
     * copied by recalcStats; hp, mp and rage keep their live value and are only clamped to the
     * cap.
     */
    public int maxHp;
    public int baseMaxMp;
    public int mp;
    public int maxMp;
    public int baseMaxRage;
    public int rage;
    public int maxRage;
    public int baseAttack;
    public int attack;
    public int maxAttack;
    public int baseDefense;
    public int defense;
    public int maxDefense;
    public int baseSpeed;
    public int speed;
    public int maxSpeed;
    /**
     * Flows into accuracyNow and then accuracy, which a defending unit uses as its dodge chance
     * out of 10000 in attackTarget.
     */
    public int baseAccuracy;
    public int accuracy;
    public int accuracyNow;
    /**
     * Flows into evadeNow and then evasion, which is the attacker's critical chance out of 10000
     * in doAttack and useSkill.
     */
    public int baseEvade;
    public int evasion;
    public int evadeNow;
    /**
     * Passed through baseDefenseBonus into attackBonus, the percent hit chance rolled in
     * attackTarget before the level difference is added.
     */
    public short baseAttackBonus;
    public short attackBonus;
    public short baseDefenseBonus;
    public short defenseBonus;
    /**
     * Percent cut from incoming damage; the damage formulas also subtract speed divided by
     * critBase.
     */
    public short defensePct;
    public short defensePctBase;
    public short critBase;
    public short speedBase;
    public short speedTotal;
    public short turnProgressBase;
    public short turnProgress;
    public short hitBase;
    public short hitRateNow;
    public short hitRate;
    public short luckBase;
    public short luckNow;
    public short luck;
    /**
     * Flows through spirit into dodgeRate.
     */
    public short cooldownBase;
    public short dodgeRate;         // 用于冰冻判定
    /**
     * On the attacking side, spiritNow is the burn chance and focusNow the burn length, fortuneNow
     * the confusion chance and insightNow its length; on the defending side, resolveNow and
     * willpowerNow resist skill burn and confusion.
     */
    public short spirit;
    public short spiritBase;
    public short spiritNow;
    public short spiritMax;
    public short focus;
    public short focusNow;
    public short focusMax;
    public short resolve;
    public short resolveNow;
    public short resolveMax;
    public short fortune;
    public short fortuneNow;
    public short fortuneMax;
    public short insight;
    public short insightNow;
    public short insightMax;
    public short willpower;
    public short willpowerNow;
    public short willpowerMax;
    public short shield;
    public short level;
    public int rageGain = 0;
    public short[] skillIds = new short[0];
    // 形象/资源
    public String avatarPath;
    public short startX = -1;
    public short width, height;
    public short posX = 20, posY = 20;
    public String portraitPath;
    public short attackStep;
    public short defenseStep;
    public boolean dead;
    // 精灵
    public Sprite sprite;
    public Sprite hitEffect;
    public Sprite buffEffect;
    public Sprite burnEffect;
    public Sprite iceEffect;
    public Sprite chaosEffect;
    public Sprite damageText;
    // 状态
    public boolean hasActed;
    public boolean attacking;
    public boolean alive = true;
    public boolean selectsTarget = false;
    public short confusedTurns;    // 混乱回合
    public short burnTurns;        // 中毒/灼烧回合
    public short frozenTurns;      // 定身/冰冻回合
    public short actionIndex;
    public boolean criticalHit = false;
    // 飘字数据
    private final int capacity = 10;
    /**
     * A slot set to true is drawn as the dodge text instead of a number.
     */
    private boolean[] hitFlags = new boolean[capacity];
    /**
     * Both popup arrays have capacity slots, so one hit can show up to 10 numbers.
     */
    private int[] damageValues = new int[capacity];
    /**
     * Frames left for this unit's popups; it is set to popupOffsets.length so each popup walks the
     * whole offset table.
     */
    public int popupTimer;
    /**
     * Static, so the last unit to set it decides how many slots every unit's paint and
     * applyDamageQueue read.
     */
    public static int popupCount = 0;
    public final int idleState = 0;
    public final int moveState = 1;
    public final int attackState = 2;
    /**
     * Rising pixel offsets for popups, indexed by length minus popupTimer: 13 frames going from 0
     * up to 20.
     */
    public static final int[] popupOffsets = {0,2,4,6,8,10,12,14,16,17,18,19,20};
    public String lastMessage;
    // 持续伤害
    public int poisonDamage = 0;
    public final byte rangeKind = 1;
    public final byte targetKind = 2;
    public final byte effectKind = 3;
    public final byte category = 3;
    // 状态列表
    UnitData[] statuses = new UnitData[24];
    /**
     * Statuses are packed from index 0 to statusCount - 1 and each entry's seed is its remaining
     * turns; a negative seed never counts down, so that entry stays until clearStatuses.
     */
    public int statusCount = 0;

    public BattleUnit() {
    }

    // 复制构造
    public BattleUnit(BattleUnit other) {
        // Copies identity, layout and base stats only; caps and live values stay zero until
        // refresh runs, and this constructor leaves the effect sprites unset.
        name = other.name;
        title = other.title;
        type = other.type;
        avatarPath = other.avatarPath;
        startX = other.startX;
        skillIds = GameUtils.cloneShorts(other.skillIds);
        if (other.sprite != null) {
            sprite = other.sprite.copy();
        }
        level = other.level;
        rageGain = other.rageGain;
        portraitPath = other.portraitPath;
        attackStep = other.attackStep;
        defenseStep = other.defenseStep;
        width = other.width;
        height = other.height;
        posX = other.posX;
        posY = other.posY;
        baseAttack = other.baseAttack;
        baseDefense = other.baseDefense;
        baseSpeed = other.baseSpeed;
        baseAccuracy = other.baseAccuracy;
        baseEvade = other.baseEvade;
        baseMaxHp = other.baseMaxHp;
        baseMaxMp = other.baseMaxMp;
        baseMaxRage = other.baseMaxRage;
        baseAttackBonus = other.baseAttackBonus;
        defenseBonus = other.defenseBonus;
        critBase = other.critBase;
        turnProgressBase = other.turnProgressBase;
        speedBase = other.speedBase;
        hitBase = other.hitBase;
        luckBase = other.luckBase;
        cooldownBase = other.cooldownBase;
        spiritBase = other.spiritBase;
        focus = other.focus;
        resolve = other.resolve;
        fortune = other.fortune;
        insight = other.insight;
        willpower = other.willpower;
    }

    // 从流中加载
    public void load(DataInputStream stream) {}

    // 应用基础属性
    public void applyBaseStats() {
        // Resets every cap to its base so recalcAll can stack statuses from a clean start; hp, mp
        // and rage are not touched.
        maxHp = baseMaxHp;
        maxMp = baseMaxMp;
        maxRage = baseMaxRage;
        maxAttack = baseAttack;
        maxDefense = baseDefense;
        maxSpeed = baseSpeed;
        accuracyNow = baseAccuracy;
        evadeNow = baseEvade;
        // Bonus chain: baseAttackBonus goes into baseDefenseBonus here, and recalcStats then
        // copies that into attackBonus.
        baseDefenseBonus = baseAttackBonus;
        defensePctBase = defenseBonus;
        speedTotal = speedBase;
        turnProgress = turnProgressBase;
        // Adds maxSpeed / speedTotal, so maxSpeed 120 with speedTotal 40 gives turnProgressBase +
        // 3; the guard skips the division when speedTotal is zero or negative.
        if (speedTotal > 0) {
            turnProgress += maxSpeed / speedTotal;
        }
        hitRate = hitBase;
        luck = luckBase;
        // Fields are renamed on the way: cooldownBase lands in spirit, spiritBase in spiritMax,
        // and focus through willpower in their Max fields.
        spirit = cooldownBase;
        spiritMax = spiritBase;
        focusMax = focus;
        resolveMax = resolve;
        fortuneMax = fortune;
        insightMax = insight;
        willpowerMax = willpower;
    }

    // 重新计算当前属性
    public void recalcStats() {
        // Resources are clamped rather than overwritten, so current hp survives a recalculation;
        // every other live stat is reset to its cap, dropping any direct edits.
        hp = GameUtils.clampToBounds(hp, 0, maxHp);
        mp = GameUtils.clampToBounds(mp, 0, maxMp);
        rage = GameUtils.clampToBounds(rage, 0, maxRage);
        attack = maxAttack;
        defense = maxDefense;
        speed = maxSpeed;
        accuracy = accuracyNow;
        evasion = evadeNow;
        attackBonus = baseDefenseBonus;
        defensePct = defensePctBase;
        hitRateNow = hitRate;
        luckNow = luck;
        dodgeRate = spirit;
        spiritNow = spiritMax;
        focusNow = focusMax;
        resolveNow = resolveMax;
        fortuneNow = fortuneMax;
        insightNow = insightMax;
        willpowerNow = willpowerMax;
    }

    // 应用状态效果/Buff
    public void applyBuff(UnitData data) {
        // Each line adds a flat part plus a percent of the running cap, scaled by 1 + skillPower.
        // Example: intel 10, critCount 5, maxHp 200, skillPower 1 gives (10 + 10) * 2 = 40, so
        // maxHp becomes 240. The percent reads the cap already raised by earlier statuses, so list
        // order changes the result.
        maxHp += (data.intel + data.critCount * maxHp / 100) * (1 + data.skillPower);
        maxMp += (data.luck + data.flag * maxMp / 100) * (1 + data.skillPower);
        // hitCount drives the percent for both attack and defense.
        maxAttack += (data.str + data.hitCount * maxAttack / 100) * (1 + data.skillPower);
        maxDefense += (data.agi + data.hitCount * maxDefense / 100) * (1 + data.skillPower);
        maxSpeed += data.bossPhase * (1 + data.skillPower);
        accuracyNow += data.maxDamage * (1 + data.skillPower);
        evadeNow += data.minDamage * (1 + data.skillPower);
        baseDefenseBonus += data.minHeal * (1 + data.skillPower);
        // The three extra stats come from equipIds and are skipped when it is null or shorter than
        // three.
        if (data.equipIds != null && data.equipIds.length >= 3) {
            spirit += data.equipIds[0] * (1 + data.skillPower);
            resolveMax += data.equipIds[1] * (1 + data.skillPower);
            willpowerMax += data.equipIds[2] * (1 + data.skillPower);
        }
    }

    // 完全恢复并重置状态
    public void restoreFully() {
        // Refills hp and mp to their caps and clears the abnormal counters; the status list is
        // kept and rage is not refilled.
        alive = true;
        hp = maxHp;
        mp = maxMp;
        actionIndex = -1;
        confusedTurns = 0;
        frozenTurns = 0;
        burnTurns = 0;
        recalcStats();
    }

    // 重置状态（阵亡者以一成生命与精气复活）
    public void revive() {
        // Only a fallen unit is set to a tenth, so maxHp 95 gives hp 9; a living unit keeps its hp
        // and mp.
        if (!alive) {
            hp = maxHp / 10;
            mp = maxMp / 10;
        }
        alive = true;
        actionIndex = -1;
        confusedTurns = 0;
        frozenTurns = 0;
        burnTurns = 0;
        recalcStats();
    }

    // 刷新属性与状态
    public void refresh() {
        // Builds caps from base stats only, without statuses; recalcAll is the variant that
        // includes the status list.
        applyBaseStats();
        recalcStats();
    }

    // 检查是否可以执行某项行为
    public boolean canDo(int flags) {
        // Each flag bit names a condition that forbids the action: 2 dead, 4 confused, 8 burning,
        // 16 frozen. canDo(2 | 16) is false for a frozen living unit and true for a confused one;
        // flags 0 always pass.
        if (!alive && (flags & 2) != 0) return false;
        if (confusedTurns > 0 && (flags & 4) != 0) return false;
        if (burnTurns > 0 && (flags & 8) != 0) return false;
        if (frozenTurns > 0 && (flags & 16) != 0) return false;
        return true;
    }

    // 回合开始
    public void onRoundStart() {
        // Dead units are skipped entirely, so their statuses do not count down. Ticking before
        // recalcAll makes expired statuses drop out of the caps this round.
        if (alive) {
            hasActed = false;
            attacking = false;
            setState(0);
            criticalHit = false;
            tickStatuses();
            recalcAll();
        }
    }

    // 执行回合
    public int takeTurn(UnitGroup own, UnitGroup enemy, boolean auto) {
        // Returns 0 when the choice was cancelled and 2 when the battle ended during the action,
        // both before any counter ticks; 1 means the turn is over. A frozen unit skips acting but
        // still reaches the ticking below.
        if (alive && frozenTurns <= 0) {
            // Confusion swaps the groups and forces automatic choice, so the unit attacks its own
            // side.
            if (confusedTurns > 0) {
                auto = true;
                UnitGroup temp = own;
                own = enemy;
                enemy = temp;
            }
            hitEffect.setShowing(false);
            buffEffect.setShowing(false);
            int playerAction = chooseAction(own, enemy, auto);
            if (playerAction != 1) return playerAction;
            attacking = false;
        }
        // When the side has fled the turn ends here and no status counter ticks.
        if (own.fled) {
            hasActed = true;
            return 1;
        }
        if (confusedTurns > 0) confusedTurns--;
        // Burn only ticks while the enemy side still has active units; the damage is passed
        // negative because takeDamage adds its argument to hp.
        if (burnTurns > 0 && enemy.countActive() > 0) {
            if (burnTurns > 0) {
                takeDamage(-poisonDamage);
                GameUi.drawBattleFrames(8);
                // Burn damage reaches afterAttack with a null attacker.
                afterAttack(own, enemy, null);
                GameUi.drawBattleFrames(5);
            }
            burnTurns--;
            // Battle.result is read right after finish; endBattleIfWon can set it back to 0, which
            // is why it is tested a second time.
            Battle.instance.finish();
            if (Battle.result == 2) {
                endBattleIfWon();
            }
            if (Battle.result == 2) return 2;
        }
        if (frozenTurns > 0) frozenTurns--;
        hasActed = true;
        return 1;
    }

    // 选择并执行动作
    public int chooseAction(UnitGroup own, UnitGroup enemy, boolean auto) {
        // Loops until a handler reports the action done; a false return, such as a cancelled
        // target pick, a shop visit or an item that does not use the turn, reopens the choice. A
        // pickAction of -1 cancels the whole turn with 0.
        boolean done = false;
        while (!done) {
            int action = pickAction(auto);
            attacking = false;
            switch (action) {
                case -1:
                    GameUi.setTopBarText("取消出手");
                    return 0;
                case 0:
                    // Action 0 ends the turn without acting.
                    GameUi.setTopBarText("未出手");
                    done = true;
                    break;
                case 1:
                    GameUi.setTopBarText("普通攻击");
                    done = doAttack(own, enemy, auto);
                    break;
                case 2:
                    GameUi.setTopBarText("释放技能");
                    done = useSkill(own, enemy, auto);
                    break;
                case 3:
                    GameUi.setTopBarText("使用物品");
                    done = useItem(own, enemy, auto);
                    break;
                case 4:
                    GameUi.setTopBarText("防御状态");
                    done = doDefend();
                    break;
                case 5:
                    GameUi.setTopBarText("商店购物");
                    done = buyItems(own);
                    break;
                case 6:
                    GameUi.setTopBarText("上古神力，破灭昆仑");
                    done = tryFlee();
                    break;
            }
            // Checked after every choice, including ones that did not finish, so a battle that
            // ended mid-action stops the loop with 2.
            Battle.instance.finish();
            if (Battle.result == 2) {
                endBattleIfWon();
                return 2;
            }
        }
        return 1;
    }

    // 战斗结果为 2 时的处理
    private void endBattleIfWon() {
        // Returns with no offer when battle flag 0x8, 0x40 or 0x200 is set. Otherwise, if
        // GameUi.purchase with 9 succeeds, it advances scriptSteps, sets the player tick to 0x1C
        // and clears Battle.result so the battle goes on.
        if ((Battle.battleFlags & 0x8) != 0) return;
        if ((Battle.battleFlags & 0x40) != 0) return;
        if ((Battle.battleFlags & 0x200) != 0) return;
        if (GameUi.purchase(Game.graphics, 9)) {
            Game.scriptSteps++;
            Game.playerState.tick = 0x1C;
            Battle.result = 0;
        }
    }

    // 选择动作（由子类实现）
    public abstract int pickAction(boolean auto);

    // 选择技能
    public abstract UnitData pickSkill(boolean auto);

    // 选择物品
    public abstract UnitData pickItem(UnitGroup own, boolean auto);

    // 检查资源是否足够（生命/精气/怒气）
    public boolean canUse(int type, UnitData item) {
        // Costs are signed amounts added to the resource, so spending uses negative values.
        // Example: hp 100, hpCost -30, hpCostPercent -80 gives 100 - 30 - 80 = -10, which fails
        // with the hp message. Only type 2 is checked; other types always pass.
        if (type == 2) {
            if (hp + item.hpCost + item.hpCostPercent * hp / 100 < 0) {
                lastMessage = "生命不足";
                return false;
            }
            if (mp + item.mpCost + item.mpCostPercent * mp / 100 < 0) {
                lastMessage = "精气不足";
                return false;
            }
            if (rage + item.rageCost + item.rageCostPercent * rage / 100 < 0) {
                lastMessage = "怒气不足";
                return false;
            }
        }
        return true;
    }

    // 主攻击
    public boolean doAttack(UnitGroup own, UnitGroup enemy, boolean auto) {
        // A null target array means the pick was cancelled and returns false so chooseAction asks
        // again; an empty array still returns true and uses the turn without attacking.
        if (selectsTarget) {
            GameUi.setTopBarText("选择目标");
        }
        BattleUnit[] targets;
        if (auto) {
            targets = enemy.pickRandomTargets(2, this, 1);
            GameUi.drawBattleFrames(8);
        } else {
            targets = enemy.findTargets(2, this, 1);
        }
        if (targets == null) return false;
        if (targets.length > 0) {
            GameUi.setTopBarText(name + "开始攻击");
            // 混乱时按位置翻转朝向
            boolean oldFlip = sprite.flipped;
            // While confused, a unit that stands nearer the x = 120 center than its target has its
            // facing flipped for the swing; the old facing is restored afterwards.
            if (confusedTurns > 0) {
                int mid = 120;
                if (Math.abs(posX - mid) < Math.abs(targets[0].posX - mid)) {
                    sprite.flipped = !sprite.flipped;
                }
            }
            setState(8);
            approach(targets[0]);
            // With evasion 500 a critical lands about 5 percent of the time, and a critical adds
            // defense once more to the rolled value.
            boolean critical = GameUtils.randomUpTo(9999) < evasion;
            int dmg = GameUtils.randomRange(attack, defense) + (critical ? defense : 0);
            setState(critical ? 9 : 9);
            targets[0].playHitEffect(critical ? 1 : 3);
            GameUi.drawBattleFrames(2);
            // Every target gets the same rolled power, then each makes its own hit and dodge
            // rolls.
            for (int j = 0; j < targets.length; j++) {
                targets[j].attacking = false;
                attackTarget(targets[j], dmg, critical);
            }
            // The red flash shows only for a critical whose first target did not have slot 0
            // marked as a dodge.
            if (critical && !targets[0].hitFlags[0]) {
                GameUi.startFlash(3, 0xFF0000);
            }
            waitForAnims(targets);
            GameUi.setTopBarText(null);
            for (int j = 0; j < targets.length; j++) {
                targets[j].afterAttack(enemy, own, this);
            }
            // Restores facing and snaps the sprites back to posX/posY, undoing approach, which
            // moved the sprites but not posX.
            sprite.flipped = oldFlip;
            setPosition(posX, posY);
            GameUi.drawBattleFrames(5);
        }
        return true;
    }

    // 防御
    public boolean doDefend() {
        // Adds status 0x61 for one turn, which tickStatuses removes at this unit's next round
        // start; recalcAll makes its bonuses reach the live stats at once.
        addStatus(0x61, 1, (short) 0);
        recalcAll();
        setState(3);
        GameUi.drawBattleFrames(5);
        return true;
    }

    // 攻击目标（伤害/闪避/怒气回复）
    public void attackTarget(BattleUnit target, int power, boolean critical) {
        // Marks every popup slot of the attacking unit as a dodge; the target's own slots are set
        // by applyHpChange or by the miss branches.
        for (int j = 0; j < hitFlags.length; j++) {
            hitFlags[j] = true;
        }
        popupCount = 1;
        target.popupTimer = popupOffsets.length;
        // The percent hit chance grows by a third of the level lead: 90 + (12 - 6) / 3 = 92. With
        // flag 0x40 an enemy gets 999, which also skips the dodge roll below.
        attackBonus = (short) (baseDefenseBonus + (level - target.level) / 3);
        if ((Battle.battleFlags & 0x40) != 0 && this instanceof EnemyUnit) {
            attackBonus = 999;
        }
        if (GameUtils.randomUpTo(99) < attackBonus) {
            // The dodge roll uses the target's accuracy out of 10000, and a frozen target cannot
            // dodge.
            if (attackBonus >= 999 || GameUtils.randomUpTo(9999) >= target.accuracy || target.frozenTurns > 0) {
                // Example: power 100, defensePct 20, speed 30, critBase 10 gives 100 * (100 - 20 -
                // 3) / 100 = 77.
                int dmg = power * (100 - target.defensePct - target.speed / target.critBase) / 100;
                System.err.println(name + "攻击 " + target.name);
                popupCount = 1;
                // A PlayerCharacter of type 0 deals its damage as two popups after the minimum of
                // 5: 77 becomes 38 twice, 76 in total.
                if ((this instanceof PlayerCharacter) && type == 0) {
                    popupCount = 2;
                    if (dmg < 5) dmg = 5;
                    target.criticalHit = critical;
                    dmg /= 2;
                    target.applyHpChange(-dmg, 0);
                    target.applyHpChange(-dmg, 1);
                } else {
                    if (dmg < 5) dmg = 5;
                    popupCount = 1;
                    target.takeDamage(-dmg);
                }
                // Rage for both sides depends on this unit's criticalHit field, not on the
                // critical argument.
                if (!this.criticalHit) {
                    gainRage(5);
                    target.gainRage(5);
                } else {
                    gainRage(10);
                    target.gainRage(10);
                }
                // Extra rage for the target scales with the share of its max hp lost: maxRage 100,
                // dmg 38, maxHp 200 gives 100 * 38 / 200 * 50 / 100 = 9.
                target.gainRage(target.maxRage * dmg / target.maxHp * 50 / 100);
                // Status effects take the final damage as their power, so burn strength follows
                // the hit.
                target.applyStatusEffects(this, dmg);
                target.setState(2);
                target.playHitEffect(2);
            } else {
                // 闪避
                target.setState(3);
                popupCount = 1;
                target.hitFlags[0] = true;
                GameUi.setTopBarText(target.name + "躲过攻击");
                target.popupTimer = popupOffsets.length;
            }
        } else {
            // 未命中
            target.setState(3);
            popupCount = 1;
            target.hitFlags[0] = true;
            target.popupTimer = popupOffsets.length;
        }
    }

    // 技能打击（逐段计算伤害）
    public void skillHit(BattleUnit target, int power, boolean critical, UnitData skill) {
        // Only fills the target's damageValues with negative amounts; hp changes later in
        // applyDamageQueue, so the numbers land after the skill animation.
        target.playHitEffect(skill.goldReward);
        popupCount = 1;
        if ((Battle.battleFlags & 0x40) != 0 && this instanceof EnemyUnit) {
            attackBonus = 999;
        }
        for (int j = 0; j < target.hitFlags.length; j++) {
            target.hitFlags[j] = false;
        }
        // skill.endX sets how many segments hit, at least 1; each segment gets the same damage
        // with a floor of 10, and the target gains rage per segment.
        popupCount = skill.endX;
        if (popupCount <= 0) popupCount = 1;
        for (int j = 0; j < popupCount; j++) {
            int dmg = power * (100 - target.defensePct - target.speed / target.critBase) / 100;
            if (dmg <= 10) dmg = 10;
            target.gainRage(target.maxRage * Math.abs(dmg) / target.maxHp * 50 / 100);
            target.criticalHit = critical;
            target.damageValues[j] = -dmg;
            target.setState(2);
        }
    }

    // 批量处理伤害
    public void applyDamageQueue() {
        // Reads the static popupCount, so it relies on the count left by the last skillHit still
        // being in place when it runs.
        for (int j = 0; j < popupCount; j++) {
            applyHpChange(damageValues[j], j);
        }
    }

    // 改变生命值（单个飘字）
    public void takeDamage(int amount) {
        // Positive amounts heal and negative amounts hurt; it always uses slot 0 and a single
        // popup.
        popupCount = 1;
        applyHpChange(amount, 0);
    }

    // 应用HP变化，处理死亡/溢出
    public void applyHpChange(int amount, int slot) {
        // With battle flag 0x40 an enemy's hp does not change, yet the number is still recorded
        // and shown.
        if ((Battle.battleFlags & 0x40) == 0 || !(this instanceof EnemyUnit)) {
            hp += amount;
        }
        damageValues[slot] = amount;
        // At zero hp the unit loses both kinds of timed statuses and all abnormal counters before
        // being marked dead.
        if (hp <= 0) {
            hp = 0;
            removeEffects(true);
            removeEffects(false);
            alive = false;
        } else if (hp > maxHp) {
            // Overheal is trimmed from the shown number: hp 90 of 100 healed by 30 reaches 120,
            // shows +10 and ends at 100.
            damageValues[slot] -= (hp - maxHp);
            hp = maxHp;
        }
        // A zero change leaves the slot's dodge flag as it was, so a slot already flagged keeps
        // drawing the dodge text.
        if (damageValues[slot] != 0) {
            hitFlags[slot] = false;
        }
        popupTimer = popupOffsets.length;
    }

    // 攻击后处理（由子类实现）
    public abstract void afterAttack(UnitGroup enemy, UnitGroup own, BattleUnit attacker);

    // 增加精气
    public void gainMp(int amount) {
        // Only a real increase after clamping is shown. If slot 0 already holds a number the gain
        // goes to slot 1 with two popups, otherwise to slot 0 with the timer restarted; losses are
        // never shown.
        int oldMp = mp;
        mp += amount;
        mp = GameUtils.clampToBounds(mp, 0, maxMp);
        int gained = mp - oldMp;
        if (gained > 0 && damageValues[0] != 0) {
            damageValues[1] = gained;
            popupCount = 2;
        } else if (gained > 0 && damageValues[0] == 0) {
            damageValues[0] = gained;
            popupCount = 1;
            popupTimer = popupOffsets.length;
        }
    }

    // 增加怒气
    public void gainRage(int amount) {
        // Rage changes show no popup.
        rage += amount;
        rage = GameUtils.clampToBounds(rage, 0, maxRage);
    }

    // 攻击状态效果
    public void applyStatusEffects(BattleUnit attacker, int power) {
        // 冰冻
        if (GameUtils.randomUpTo(99) < attacker.hitRateNow - dodgeRate) {
            // Freeze chance in percent is the attacker's hitRateNow minus this unit's dodgeRate,
            // and its length is the attacker's luckNow; the three rolls are independent, so one
            // hit can apply all of them.
            frozenTurns = attacker.luckNow;
            GameUi.setTopBarText(name + "冰冻" + frozenTurns + "回合");
            iceEffect.playAnimation(2, true, false, false);
            GameUi.drawBattleFrames(5);
        }
        // 灼烧
        if (GameUtils.randomUpTo(99) < attacker.spiritNow) {
            // Remaining burn is folded into the new per-turn amount: power 50, focusNow 3 and 2
            // old turns of 4 give oldDot 8 and poisonDamage (30 + 8) / 3 = 12 for 3 turns.
            int oldDot = burnTurns * poisonDamage;
            burnTurns = attacker.focusNow;
            poisonDamage = (power * attacker.focusNow * 20 / 100 + oldDot) / attacker.focusNow;
            GameUi.setTopBarText(name + "灼烧" + burnTurns + "回合");
            burnEffect.playAnimation(0, true, false, true);
            GameUi.drawBattleFrames(5);
        }
        // 混乱
        if (GameUtils.randomUpTo(99) < attacker.fortuneNow - willpowerNow) {
            // Confusion chance is the attacker's fortuneNow minus this unit's willpowerNow, and
            // its length is the attacker's insightNow.
            confusedTurns = attacker.insightNow;
            GameUi.setTopBarText(name + "混乱" + confusedTurns + "回合");
            chaosEffect.playAnimation(1, true, false, true);
            GameUi.drawBattleFrames(5);
        }
    }

    // 应用技能状态效果
    public void applySkillStatus(UnitData skill, int power) {
        // skill.burnTurns is the duration for every hitFlag, so a skill with zero or less applies
        // nothing, including the status add and remove branches.
        if (skill.burnTurns <= 0) return;
        // Here the resist wins on a low roll: the effect lands when the roll is above dodgeRate,
        // resolveNow or willpowerNow. hitFlag 1 freezes, 2 burns and 3 confuses.
        if (skill.hitFlag == 1 && GameUtils.randomUpTo(99) > dodgeRate) {
            frozenTurns = skill.burnTurns;
            GameUi.setTopBarText(name + "冰冻" + frozenTurns + "回合");
            iceEffect.playAnimation(2, true, false, false);
        } else if (skill.hitFlag == 2 && GameUtils.randomUpTo(99) > resolveNow) {
            int oldDot = burnTurns * poisonDamage;
            burnTurns = skill.burnTurns;
            // Same folding as in applyStatusEffects, with the skill's burnTurns as both length and
            // divisor.
            poisonDamage = (power * skill.burnTurns * 20 / 100 + oldDot) / skill.burnTurns;
            burnEffect.playAnimation(0, true, false, true);
            GameUi.setTopBarText(name + "灼烧" + burnTurns + "回合");
        } else if (skill.hitFlag == 3 && GameUtils.randomUpTo(99) > willpowerNow) {
            confusedTurns = skill.burnTurns;
            chaosEffect.playAnimation(1, true, false, true);
            GameUi.setTopBarText(name + "混乱" + confusedTurns + "回合");
        }
        // 添加状态
        if (skill.hitFlag == 4) {
            // hitFlag 4 adds each listed status for burnTurns turns at the skill's skillPower.
            for (int j = 0; j < skill.passiveIds.length; j++) {
                addStatus(skill.passiveIds[j], skill.burnTurns, skill.skillPower);
            }
            recalcAll();
        }
        // 移除状态
        if (skill.hitFlag == 5) {
            // hitFlag 5 strips the timed statuses whose alive field is true.
            removeEffects(true);
            recalcAll();
        }
    }

    // 选择技能目标（根据 targetMode 决定范围）
    public BattleUnit[] selectTargets(UnitGroup own, UnitGroup enemy, boolean auto, UnitData skill) {
        // Modes 0-2 pick from the own side and 3-5 from the enemy side, for one unit, skill.range
        // units or the whole group. Flag 2 is passed unless the data may target fallen units;
        // useItem passes item data through the same path.
        UnitGroup chosen = null;
        int count = 1;
        switch (skill.targetMode) {
            case 0: chosen = own; count = 1; break;
            case 1: chosen = own; count = skill.range; break;
            case 2: chosen = own; count = own.units.length; break;
            case 3: chosen = enemy; count = 1; break;
            case 4: chosen = enemy; count = skill.range; break;
            case 5: chosen = enemy; count = enemy.units.length; break;
        }
        int flags = 0;
        if (!skill.usableOnFallen) flags |= 2;
        if (auto) {
            return chosen.pickRandomTargets(flags, null, count);
        }
        return chosen.findTargets(flags, null, count);
    }

    // 释放技能
    public boolean useSkill(UnitGroup own, UnitGroup enemy, boolean auto) {
        GameUi.setTopBarText("选择技能");
        UnitData skill = pickSkill(auto);
        if (skill == null) return false;
        // Costs are paid only after the skill and its targets are chosen, so cancelling at either
        // step costs nothing.
        BattleUnit[] targets = selectTargets(own, enemy, auto, skill);
        if (targets == null) return false;
        if (targets.length <= 0) return false;
        if (skill.hpCostPercent != 0 || skill.hpCost != 0) {
            // Costs are signed: with mp 200, mpCostPercent -10 and mpCost -20, gainMp receives
            // -40.
            takeDamage(skill.hpCostPercent * hp / 100 + skill.hpCost);
        }
        gainMp(skill.mpCostPercent * mp / 100 + skill.mpCost);
        gainRage(skill.rageCostPercent * rage / 100 + skill.rageCost);
        GameUi.setTopBarText("使用技能" + skill.name);
        for (int j = 0; j < targets.length; j++) {
            targets[j].attacking = false;
        }
        setState(7);
        playHitEffect(skill.fortuneMax);
        GameUi.drawBattleFrames(sprite.getDuration() / 2);
        // seedMode 2 runs the staging before damage, and seedMode 1 runs it after the combo
        // frames.
        if (skill.seedMode == 2) {
            applySkillEffects(skill, own, enemy, targets[0]);
        }
        int dmg = 0;
        if (skill.type == 0) {
            boolean critical = GameUtils.randomUpTo(9999) < evasion;
            // Example: roll 60, no critical, damagePercent 50, damageBonus 5 gives 60 * 150 / 100
            // + 5 = 95.
            dmg = (GameUtils.randomRange(attack, defense) + (critical ? defense : 0)) * (100 + skill.damagePercent) / 100 + skill.damageBonus;
            // The caster only gains rage from skills that cost no rage.
            if (skill.rageCost <= 0 && skill.rageCostPercent <= 0) {
                if (!critical) gainRage(5);
                else gainRage(10);
            }
            for (int j = 0; j < targets.length; j++) {
                skillHit(targets[j], dmg, critical, skill);
                if (!critical) targets[j].gainRage(5);
                else targets[j].gainRage(10);
            }
        } else if (skill.type == 1) {
            // type 1 skills deal no damage; each target gets applyItemStats with the skill data.
            GameUi.drawBattleFrames(hitEffect.getDuration() / 2);
            for (int j = 0; j < targets.length; j++) {
                targets[j].applyItemStats(skill);
                targets[j].playHitEffect(skill.goldReward);
            }
        }
        // The target's effect length is read before waiting comboCount frames, so the two waits
        // add up to that length.
        int targetDuration = targets[0].hitEffect.getDuration();
        GameUi.drawBattleFrames(skill.comboCount);
        if (skill.seedMode == 1) {
            applySkillEffects(skill, own, enemy, targets[0]);
        }
        if (skill.animSpeed == 1) {
            GameUi.startShake(true, false);
        } else if (skill.animSpeed == 2) {
            GameUi.startShake(false, true);
        } else if (skill.animSpeed == 3) {
            GameUi.startShake(true, true);
        }
        if (skill.sound == 1) {
            GameUi.startFlash(1, 0xFF0000);
        } else if (skill.sound == 4) {
        }
        GameUi.drawBattleFrames(targetDuration - skill.comboCount);
        // Queued damage, skill statuses and afterAttack run only now, after the animation, and
        // only for damage skills.
        if (skill.type == 0) {
            for (int j = 0; j < targets.length; j++) {
                targets[j].applyDamageQueue();
                targets[j].applySkillStatus(skill, dmg);
                targets[j].afterAttack(enemy, own, this);
            }
        }
        GameUi.setBlackScreen(false);
        GameUi.drawBattleFrames(5);
        Battle.instance.resetUnits();
        return true;
    }

    // 使用物品
    public boolean useItem(UnitGroup own, UnitGroup enemy, boolean auto) {
        GameUi.setTopBarText("选择物品");
        UnitData item = pickItem(own, auto);
        if (item == null) return false;
        GameUi.setTopBarText("使用物品" + item.name);
        // 逃亡
        if (item.flee) {
            // Flee items are refused under flag 0x4; otherwise applyEffect can mark the side as
            // fled, which takeTurn checks.
            if ((Battle.battleFlags & 0x4) != 0) {
                GameUi.showMessage(Game.graphics, "不允许逃跑", -1, 3);
                return false;
            }
            applyEffect(own, item);
            // Items are taken from the player's stock by their level field.
            Game.playerState.removeItem(item.level, 1);
            setState(4);
            playHitEffect(5);
            GameUi.drawBattleFrames(hitEffect.getDuration());
            setState(0);
            GameUi.drawBattleFrames(2);
            return true;
        }
        // 名称以“印度”开头的物品
        if (item.name.startsWith("印度")) {
            // Items whose name starts with this prefix defeat every enemy at once unless battle
            // flag 0x40 is set.
            if ((0x40 & Battle.battleFlags) != 0) {
                GameUi.showMessage(Game.graphics, "本次战斗不可使用", 10, 0);
                return false;
            }
            GameUi.showMessage(Game.graphics, "使用" + item.name, 10, 0);
            Battle.instance.enemySide.defeatAll(this);
            Game.playerState.removeItem(item.level, 1);
            setState(4);
            playHitEffect(5);
            GameUi.drawBattleFrames(hitEffect.getDuration());
            setState(0);
            GameUi.drawBattleFrames(5);
            return true;
        }
        // 一般物品
        BattleUnit[] targets = selectTargets(own, enemy, auto, item);
        if (targets == null) return false;
        if (targets.length == 0) return false;
        // The item is spent once for the whole target list, before its effect runs.
        Game.playerState.removeItem(item.level, 1);
        setState(4);
        for (int j = 0; j < targets.length; j++) {
            targets[j].applyEffect(own, item);
            if (item.hpPercent <= 0 && item.hpAmount > 0) {
            }
            targets[j].playHitEffect(4);
        }
        waitForAnims(targets);
        // An item that does not consume the turn returns false, so chooseAction lets the unit
        // choose again.
        return item.consumesTurn;
    }

    // 行动 6 的特殊能力
    public boolean tryFlee() {
        // Despite the name, nothing flees here: if GameUi.purchase with 5 succeeds, every enemy is
        // defeated. Under flag 0x40, or when the purchase fails, it returns false and the menu
        // opens again.
        if ((Battle.battleFlags & 0x40) == 0) {
            if (GameUi.purchase(Game.graphics, 5)) {
                Battle.instance.enemySide.defeatAll(this);
                return true;
            }
        } else {
            GameUi.showMessage(Game.graphics, "功能使用无效", -1, 3);
        }
        return false;
    }

    // 商店购物
    public boolean buyItems(UnitGroup own) {
        // Always returns false, so shopping never ends the turn; the cast requires this unit to be
        // a PlayerCharacter.
        GameUi.browseItems((PlayerCharacter) this, DataLoader.getEntries(1, Game.shopItems[0][1]));
        return false;
    }

    // 渲染
    public void paint(Graphics graphics) {
        if (sprite.visible) {
            sprite.draw(graphics, 0, 0);
		
			// 敌方单位绘制血条
			if (this instanceof EnemyUnit) {
				// The enemy hp bar is 20 pixels wide at full hp, so hp 30 of 120 fills 30 * 20 /
				// 120 = 5 pixels.
				int barW = 20;
				graphics.setColor(0x333333);
				graphics.drawRect(sprite.x - barW / 2 - 1, sprite.y + sprite.getHeight() - 5, barW + 1, 3);
				graphics.setColor(0xFF0000);
				graphics.fillRect(sprite.x - barW / 2, sprite.y + sprite.getHeight() - 4, hp * barW / maxHp, 2);
			}
        } else {
            // A hidden unit also hides its attack text sprite.
            damageText.showing = false;
            damageText.visible = false;
        }
        if (hitEffect.showing) {
            hitEffect.draw(graphics, 0, 0);
            hitEffect.advance();
        }
        // Status overlays are drawn only for living, visible units.
        if (alive && sprite.visible) {
            if (burnTurns > 0) burnEffect.drawOverlay(graphics);
            if (confusedTurns > 0) chaosEffect.drawOverlay(graphics);
            if (frozenTurns > 0) iceEffect.drawOverlay(graphics);
        }
        if (buffEffect.showing) {
            buffEffect.drawOverlay(graphics);
        }
        if (attacking) {
            damageText.showing = true;
            damageText.visible = true;
            damageText.autoFade = true;
            damageText.draw(graphics, 0, 0);
            damageText.advance();
        }
        // Popups rise over popupTimer frames: timer 13 uses offset 0 and timer 1 uses 20. Odd
        // slots shift 15 pixels right, and each earlier slot sits 10 pixels higher.
        if (popupTimer > 0) {
            for (int j = 0; j < popupCount; j++) {
                if (hitFlags[j]) {
                    GameUi.drawNumberText(graphics, "闪避",
						posX + (j % 2 == 1 ? 15 : 0),
						posY - Math.abs(sprite.getHeight()) - 20 - popupOffsets[popupOffsets.length - popupTimer] - (popupCount-j)*10, !criticalHit);
                } else if (damageValues[j] != 0) {
                    GameUi.drawNumberText(graphics,
                        (damageValues[j] >= 0 ? '+' : '-') + String.valueOf(Math.abs(damageValues[j])),
						posX + (j % 2 == 1 ? 15 : 0),
						posY - Math.abs(sprite.getHeight()) - 20 - popupOffsets[popupOffsets.length - popupTimer] - (popupCount-j)*10, !criticalHit);
                }
            }
            popupTimer--;
        }
        // A frozen unit's sprite does not advance, which holds its animation still.
        if (frozenTurns <= 0) {
            sprite.advance();
        }
    }

    // 设置动作状态（由子类实现）
    public abstract void setState(int state);

    // 在 hitEffect 上播放效果
    public void playHitEffect(int amount) {
        // Negative ids mean no effect; the effect is placed at the sprite's current position.
        if (amount < 0) return;
        hitEffect.setAnimation(amount, true, true, false, false, sprite.x, sprite.y);
    }

    // 在 buffEffect 上播放效果
    public void playBuffEffect(int amount) {
        if (amount < 0) return;
        buffEffect.playAnimation(amount, true, true, false);
    }

    // 应用技能演出效果
    public void applySkillEffects(UnitData skill, UnitGroup own, UnitGroup enemy, BattleUnit target) {
        // invincible sets the black screen, which useSkill turns off at its end; silenced dims the
        // caster's side except the caster, confused dims the enemy side except the target, and
        // asleep moves the sprites to fixed half-field spots.
        GameUi.setBlackScreen(skill.invincible);
        if (skill.silenced) {
            for (int j = 0; j < own.units.length; j++) {
                own.units[j].sprite.setActive(false);
            }
            sprite.setActive(true);
        }
        if (skill.confused) {
            for (int j = 0; j < enemy.units.length; j++) {
                enemy.units[j].sprite.setActive(false);
            }
            if (skill.asleep) {
                target.placeSprites();
            }
            target.sprite.setActive(true);
        }
        if (skill.asleep) {
            placeSprites();
        }
    }

    // 靠近目标（移动动画）
    public void approach(BattleUnit target) {
        // Moves the sprites in three frames at zero, half and full offset, stopping short by half
        // of both widths minus 10: dx 100 with both widths 20 gives distance 90 and steps 0, 45,
        // 90. posX and posY stay, so setPosition(posX, posY) brings the unit back.
        if (target != null) {
            int dx = target.posX - posX;
            int dy = target.posY - posY;
            int distance = (Math.abs(dx) - target.width / 2 - width / 2 + 10) * (dx > 0 ? 1 : -1);
            int stepX = distance >> 1;
            int stepY = dy >> 1;
            for (int j = 0; j < 3; j++) {
                setPosition(posX + GameUtils.clampToBounds(stepX * j, 0, distance),
                           posY + GameUtils.clampToBounds(stepY * j, 0, dy) + 1);
                GameUi.drawBattleFrames(1);
            }
        }
    }

    // 设置位置（同步所有精灵坐标）
    public void setPosition(int x, int y) {
        // Keeps the body and effect sprites together; the burn overlay sits height - 26 above y
        // and the chaos overlay at y - height, while buffEffect and damageText are not moved.
        sprite.x = x;
        sprite.y = y;
        hitEffect.x = x;
        hitEffect.y = y;
        iceEffect.x = x;
        iceEffect.y = y;
        burnEffect.x = x;
        burnEffect.y = y - height + 16 + 10;
        chaosEffect.x = x;
        chaosEffect.y = y - height;
    }

    // 按所在半场把精灵放到固定位置
    private void placeSprites() {
        // Units left of x = 120 go to (60, 192) and others to (180, 192); only the body and hit
        // effect move.
        if (posX < 120) {
            sprite.x = 60;
            sprite.y = 192;
            hitEffect.x = sprite.x;
            hitEffect.y = sprite.y;
        } else {
            sprite.x = 180;
            sprite.y = 192;
            hitEffect.x = sprite.x;
            hitEffect.y = sprite.y;
        }
    }

    // 生成描述字符串
    public String describe() {
        // Joins the name and each active abnormal state with a '|' separator, burn first, then
        // confusion, then freeze.
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        if (burnTurns > 0) {
            buffer.append("|中毒" + burnTurns + "回合,每回合" + poisonDamage + "生命");
        }
        if (confusedTurns > 0) {
            buffer.append("|混乱" + confusedTurns + "回合");
        }
        if (frozenTurns > 0) {
            buffer.append("|定身" + frozenTurns + "回合");
        }
        return buffer.toString();
    }

    // 等待动画完成
    private void waitForAnims(BattleUnit[] targets) {
        // Waits at most 31 frames for the attacker's sprite to finish while any target's hit
        // effect still plays, returning finished units to state 0, then waits out the first
        // target's popup timer.
        int guard = 0;
        boolean done = false;
        while (!done && guard++ <= 30) {
            GameUi.drawBattleFrames(1);
            if (sprite.finished) {
                setState(0);
                done = true;
            }
            for (int j = 0; j < targets.length; j++) {
                if (targets[j].sprite.finished) {
                    targets[j].setState(0);
                }
                if (targets[j].hitEffect.showing && !targets[j].hitEffect.finished) {
                    done = false;
                }
            }
        }
        GameUi.drawBattleFrames(targets[0].popupTimer);
    }

    // 应用效果到单位（按 effectType: 0=数值变化 2=解除状态）
    public boolean applyEffect(UnitGroup own, UnitData data) {
        // Returns true for effect types 0 and 2 and false for any other type.
        boolean applied = false;
        switch (data.type) {
            case 0:
                // Type 0 changes hp, mp and rage by a percent of each cap plus a flat amount:
                // maxHp 200, hpPercent 25 and hpAmount 10 heal 60.
                if (data.usableOnFallen || alive) {
                    hitFlags[0] = false;
                    hitFlags[1] = false;
                    criticalHit = false;
                    takeDamage(maxHp * data.hpPercent / 100 + data.hpAmount);
                    gainMp(maxMp * data.mpPercent / 100 + data.mpAmount);
                    gainRage(maxRage * data.ragePercent / 100 + data.rageAmount);
                }
                // A revive item sets the unit alive and clears its counters even when it was
                // already alive.
                if (data.usableOnFallen) {
                    alive = true;
                    actionIndex = -1;
                    confusedTurns = 0;
                    frozenTurns = 0;
                    burnTurns = 0;
                    if (!data.consumesTurn && own.units != null) {
                        for (int j = 0; j < own.units.length; j++) {
                        }
                    }
                }
                applied = true;
                break;
            case 2:
                // Type 2 cures the flagged conditions, and a flee flag marks the whole side as
                // fled.
                if (data.curesFreeze) frozenTurns = 0;
                if (data.curesBurn) burnTurns = 0;
                if (data.curesConfusion) confusedTurns = 0;
                if (data.flee) own.fled = true;
                applied = true;
                break;
        }
        return applied;
    }

    // 应用物品效果
    public void applyItemStats(UnitData item) {
        // hp and mp change by tier and weaponType percent of the caps plus shieldValue and pierce
        // as flat amounts.
        for (int j = 0; j < hitFlags.length; j++) {
            criticalHit = false;
            hitFlags[j] = false;
        }
        takeDamage(maxHp * item.tier / 100 + item.shieldValue);
        gainMp(maxMp * item.weaponType / 100 + item.pierce);
        // A fallen unit brought back loses all timed statuses first; every target of such an item
        // has its counters cleared.
        if (item.usableOnFallen) {
            if (!alive) {
                removeEffects(true);
                removeEffects(false);
                recalcAll();
            }
            alive = true;
            actionIndex = -1;
            confusedTurns = 0;
            frozenTurns = 0;
            burnTurns = 0;
        }
        // aiType 1 adds the listed statuses for statusTurns turns, also kept in actionIndex;
        // aiType 2 removes the statuses whose alive field is false, along with the abnormal
        // counters.
        if (item.aiType > 0 && item.aiType < 2) {
            actionIndex = item.statusTurns;
            for (int j = 0; j < item.passiveIds.length; j++) {
                addStatus(item.passiveIds[j], actionIndex, item.skillPower);
            }
            recalcAll();
        }
        if (item.aiType == 2) {
            removeEffects(false);
            recalcAll();
        }
    }

    // 添加状态效果
    public void addStatus(int statusId, int turns, short level) {
        // Zero turns add nothing. A status with the same level field as one already listed
        // replaces it and resets its turns instead of stacking.
        if (turns == 0) return;
        UnitData data = DataLoader.getEntry(2, statusId);
        data.skillPower = level;
        playBuffEffect(data.goldReward);
        for (int j = 0; j < statusCount; j++) {
            if (data.level == statuses[j].level) {
                statuses[j] = data;
                statuses[j].seed = turns;
                return;
            }
        }
        // When 24 statuses are listed, a new one is dropped without notice.
        if (statusCount < 24) {
            statuses[statusCount] = data;
            statuses[statusCount].seed = turns;
            statusCount++;
        }
    }

    // 清除所有状态
    public void clearStatuses() {
        // Removes every status, including permanent ones, and rebuilds stats.
        for (int j = 0; j < statusCount; j++) {
            statuses[j] = null;
        }
        statusCount = 0;
        recalcAll();
    }

    // 移除某个状态
    public void removeStatus(int index) {
        // Shifts later entries left to keep the list packed; the caller must pass an index below
        // statusCount.
        statuses[index] = null;
        for (int j = index; j < statusCount; j++) {
            statuses[j] = j + 1 < statuses.length ? statuses[j + 1] : null;
        }
        statusCount--;
    }

    // 状态持续时间递减
    public void tickStatuses() {
        // Walks backwards so removing an entry does not skip the one after it; entries with
        // negative turns never change and are never removed here.
        for (int j = statusCount - 1; j >= 0; j--) {
            if (statuses[j].seed > 0) statuses[j].seed--;
            if (statuses[j].seed == 0) {
                removeStatus(j);
            }
        }
    }

    // 重新计算所有属性
    public void recalcAll() {
        int oldMaxHp = maxHp;
        int oldHp = hp;
        applyBaseStats();
        for (int j = 0; j < statusCount; j++) {
            applyBuff(statuses[j]);
        }
        if (maxHp <= 1) maxHp = 1;
        // When the cap grows, hp scales with it, so 50 of 100 with a new cap of 150 becomes 75; a
        // shrinking cap only clamps.
        if (maxHp > oldMaxHp && oldMaxHp > 0) {
            hp = maxHp * oldHp / oldMaxHp;
        }
        // A lower cap never kills: a unit that had hp keeps at least 1.
        if (hp <= 0 && oldHp > 0) hp = 1;
        if (hp > maxHp) hp = maxHp;
        if (maxMp <= 1) maxMp = 1;
        if (mp > maxMp) {
            mp = maxMp;
        }
        recalcStats();
    }

    // 移除标记与参数一致的持续状态；参数为 false 时同时清除异常回合
    public void removeEffects(boolean positive) {
        // Only entries with positive turns are removed, so permanent entries stay; each entry's
        // alive field is compared with the argument.
        for (int j = statusCount - 1; j >= 0; j--) {
            if (statuses[j].seed > 0 && positive == statuses[j].alive) {
                removeStatus(j);
            }
        }
        if (!positive) {
            burnTurns = 0;
            confusedTurns = 0;
            frozenTurns = 0;
        }
    }
}
