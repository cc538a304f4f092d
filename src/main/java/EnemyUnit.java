/*
 * Defines an enemy in battle, whose stats, skills and drop tables are read from one template
 * record. A battle copy shares the template's drop tables. On its turn the enemy picks either a
 * plain attack or a random castable skill, and it never uses items. When a hit leaves hp at zero
 * or below, afterAttack hides the status effects, plays the dead animation and passes the unit and
 * its attacker to the player state for the reward.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// 敌方战斗单位
public class EnemyUnit extends BattleUnit {
    // 掉落道具及几率（百分比）
    public short[] itemIds = new short[0];
    /**
     * Same length as itemIds: entry i is the drop chance of itemIds[i].
     */
    public byte[] itemChances = new byte[0];
    // 掉落装备及几率（百分比）
    public short[] cardIds = new short[0];
    /**
     * Same length as cardIds: entry i is the drop chance of cardIds[i].
     */
    public byte[] cardChances = new byte[0];
    /**
     * Read as a short by load, so a template holds at most 32767 here and in expBase.
     */
    public int goldBase;
    public int expBase;
    // 队伍平均等级高于此值时金钱减少
    public short goldLevelCap;

    public EnemyUnit() {
    }

    // 复制构造（战斗用副本）
    public EnemyUnit(EnemyUnit other) {
        // The drop arrays are assigned, not cloned, so a copy and its template point to the same
        // arrays, and changing one changes both.
        super(other);
        itemIds = other.itemIds;
        itemChances = other.itemChances;
        cardIds = other.cardIds;
        cardChances = other.cardChances;
        goldBase = other.goldBase;
        expBase = other.expBase;
        goldLevelCap = other.goldLevelCap;
        // Runs after every field is copied, so derived stats come from the copied values.
        refresh();
    }

    // 敌人模板（/enemy.bin）
    public void load(DataInputStream stream) {
        try {
            // Fields are read in the exact order of the record, and the next record starts where
            // this one ends, so changing any read shifts every later field and every later enemy.
            name = stream.readUTF();
            avatarPath = stream.readUTF();
            startX = stream.readByte();
            level = stream.readShort();
            baseMaxHp = stream.readInt();
            baseMaxMp = stream.readShort();
            baseMaxRage = stream.readShort();
            baseAttack = stream.readShort();
            baseDefense = stream.readShort();
            baseSpeed = stream.readShort();
            baseAccuracy = stream.readShort();
            baseEvade = stream.readShort();
            baseAttackBonus = stream.readShort();
            defenseBonus = stream.readShort();
            critBase = stream.readShort();
            cooldownBase = stream.readShort();
            resolve = stream.readShort();
            willpower = stream.readShort();
            hitBase = stream.readShort();
            luckBase = stream.readShort();
            spiritBase = stream.readShort();
            focus = stream.readShort();
            fortune = stream.readShort();
            insight = stream.readShort();
            // Each count is one signed byte, and ids and chances are read in pairs, one short then
            // one byte per entry.
            skillIds = new short[stream.readByte()];
            for (int i = 0; i < skillIds.length; i++) {
                skillIds[i] = stream.readShort();
            }
            itemIds = new short[stream.readByte()];
            itemChances = new byte[itemIds.length];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = stream.readShort();
                itemChances[i] = stream.readByte();
            }
            cardIds = new short[stream.readByte()];
            cardChances = new byte[cardIds.length];
            for (int i = 0; i < cardIds.length; i++) {
                cardIds[i] = stream.readShort();
                cardChances[i] = stream.readByte();
            }
            goldBase = stream.readShort();
            expBase = stream.readShort();
            goldLevelCap = stream.readShort();
            // Runs only when every read succeeded; an IOException is swallowed and leaves the
            // fields read so far filled in.
            refresh();
        } catch (IOException e) {
        }
    }

    // 可以施放的战斗技能
    private UnitData[] usableSkills() {
        // Gets the table-2 entries for skillIds with the given mask, then keeps only those canUse
        // accepts.
        UnitData[] skills = DataLoader.getEntriesFiltered(2, skillIds, 0xC00000);
        Vector usable = new Vector();
        for (int i = 0; i < skills.length; i++) {
            if (canUse(2, skills[i])) {
                usable.addElement(skills[i]);
            }
        }
        UnitData[] result = new UnitData[usable.size()];
        usable.copyInto(result);
        return result;
    }

    // 敌人行动：能施放技能时一半几率用技能，否则普通攻击
    public int pickAction(boolean auto) {
        // Returns 2 for a skill and 1 for a plain attack; the skill list is built here and again
        // in pickSkill.
        if (usableSkills().length > 0 && GameUtils.randomUpTo(99) < 50) {
            return 2;
        }
        return 1;
    }

    public UnitData pickSkill(boolean auto) {
        UnitData[] skills = usableSkills();
        if (skills.length == 0) {
            return null;
        }
        // Picks an index from 0 to length-1, so with a single usable skill it is always index 0.
        return skills[GameUtils.randomRange(0, skills.length - 1)];
    }

    public UnitData pickItem(UnitGroup own, boolean auto) {
        // Enemies never use items; the result is always null.
        return null;
    }

    public void setState(int state) {
        // A dead unit always shows state 6, whatever was asked.
        if (!alive) {
            state = 6;
        }
        // State 0 loops at the unit's home posX,posY; any other state plays once from where the
        // sprite stands now.
        if (state == 0) {
            sprite.setAnimation(state, false, false, true, false, posX, posY);
        } else {
            sprite.setAnimation(state, false, false, false, false, sprite.x, sprite.y);
        }
    }

    // 被击倒时发放战利品
    public void afterAttack(UnitGroup enemy, UnitGroup own, BattleUnit attacker) {
        // Runs only when this hit left hp at zero or below.
        if (hp <= 0) {
            buffEffect.setVisible(false);
            burnEffect.setVisible(false);
            iceEffect.setVisible(false);
            chaosEffect.setVisible(false);
            setState(6);
            // The attacker is passed only when it is a PlayerCharacter, otherwise null.
            Game.playerState.grantReward(this, attacker instanceof PlayerCharacter ? (PlayerCharacter) attacker : null);
        }
    }
}
