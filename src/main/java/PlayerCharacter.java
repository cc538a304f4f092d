/*
 * Models a player-controlled battle unit. loadTemplate reads its fixed definition, and load then
 * applies per-save state on top: level, experience, bonus points, equipment and skill id arrays,
 * and current hp/mp/rage. applyBaseStats rebuilds stats from the parent's base values, bonus
 * points, each equipped entry and each passive skill, all fed through addEquipmentStats. Gaining
 * experience runs level-ups that add growth, refresh and restore the unit, may teach a skill, and
 * show stat changes. equip and unequip move ids between equipIds and the player's card inventory,
 * recompute a set bonus kept in slot 5, and return per-stat differences taken from getStats.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerCharacter extends BattleUnit {
   public short stateCode;
   /**
    * Per-level increments read by loadTemplate. Each is added to a different base stat by
    * applyLevelGrowth and applyGrowth, e.g. growthExp feeds baseMaxHp and growthDefense feeds
    * baseAttack.
    */
   private short growthExp;
   private short growthHp;
   private short growthAttack;
   private short growthDefense;
   private short growthSpeed;
   private short growthMp;
   private short growthCrit;
   private short growthDodge;
   /**
    * Point bonuses written by save and restored by load. applyBaseStats adds each to a current
    * maximum, e.g. bonusAttack goes to maxMp and bonusSpeed to maxAttack.
    */
   public short bonusHp = 0;
   public short bonusAttack = 0;
   public short bonusDefense = 0;
   public short bonusSpeed = 0;
   public short bonusMagic = 0;
   public short bonusLuck = 0;
   public short bonusCrit = 0;
   public short bonusDodge = 0;
   /**
    * Reset to 0 by both restoreFully and revive.
    */
   public int pendingExp = 0;
   /**
    * Entry id per equipment slot, with -1 for empty. Index 5 is overwritten by updateSetBonus, so
    * the array needs at least six slots whenever equip or unequip runs.
    */
   private short[] equipIds;
   public boolean autoSave = true;
   /**
    * Experience toward the next level; any excess carries over after each level-up.
    */
   public int exp;
   /**
    * Level from the template; load applies growth only for the levels gained beyond it.
    */
   public short baseLevel;
   public int hpRegen;
   
   /**
    * Indexed by position in skillIds, not by skill id; checkSkillUpgrades rebuilds it on every
    * call.
    */
   public boolean[] learnableFlags = new boolean[DataLoader.entryCount2];//待学习
   
   /**
    * Once hp reaches 0 or below, hides the four status overlays and switches to animation 6, the
    * same one setState forces for a unit that is not alive.
    */
   public void afterAttack(UnitGroup allies, UnitGroup enemies, BattleUnit unit) {
      if (hp <= 0) {
         buffEffect.setVisible(false);
         burnEffect.setVisible(false);
         iceEffect.setVisible(false);
         chaosEffect.setVisible(false);
         setState(6);
      }
   }

   /**
    * Returns at once for a fallen unit or for one already at the last index of Game.expTable. Each
    * loop pass spends expTable[level] and raises the level by one. For example, a gain of 250 with
    * entries 100 and 120 at levels 1 and 2 ends at level 3 with 30 left over. refreshFirst chooses
    * between redrawing the battle frames and redrawing the whole screen.
    */
   public void addExperience(int exp, boolean refreshFirst) {
      if (!alive || level >= (Game.expTable.length - 1))
         return;
      this.exp += exp;
      StringBuffer learnedSkills = new StringBuffer();
      int[] oldAttrs = getStats();
      int oldLevel = level;
      while (this.exp >= Game.expTable[this.level]) {
         this.exp = this.exp - Game.expTable[this.level];
         this.level = (short) (this.level + 1);
         // Runs with the new level already set, so upgrades unlocked at that level are learned or
         // flagged in the same pass.
         checkSkillUpgrades();
         Game.playerState.checkSkillUpgrades();
         applyLevelGrowth();
         refresh();//刷新属性
         restoreFully();

         // -1 means the new level teaches nothing. The text learnSkill leaves in lastMessage is
         // collected with '|' separators for the level-up dialog.
         short skillId = Game.levelSkills[this.type][this.level];
         if (skillId != -1) {
            learnSkill(skillId);
            learnedSkills.append(lastMessage).append('|');
         }
         // At the last table index, exp is pinned to the final entry and the loop stops, so the
         // level never passes that index.
         if (level >= (Game.expTable.length - 1)) {
            this.exp = Game.expTable[Game.expTable.length - 1];
            this.exp = Math.min(this.exp,
                  Game.expTable[Game.expTable.length - 1]);
            break;
         }
      }
      if(level> oldLevel){
    	  GameUi.showTitledMessage(Game.graphics, name + "升级了", oldLevel+"级->"+level+"级|"+learnedSkills.toString());
    	  if(refreshFirst) GameUi.drawBattleFrames(1);
    	  else UiRenderer.drawScreen(Game.graphics);
    	  // oldAttrs was captured before any growth. Each difference gets a plus sign only when
    	  // positive, e.g. attack 40 to 46 shows "+6" and no change shows "0".
    	  int[] newAttrs = this.getStats();
    	  String[] attrs = new String[newAttrs.length];//字符串数组
    	  for(int i=0;i<newAttrs.length;i++){
    		  newAttrs[i] = newAttrs[i] - oldAttrs[i];
    		  attrs[i] = (newAttrs[i]>0?"+":"")+newAttrs[i];
    	  }
    	  GameUi.showStatChanges(Game.graphics, this, attrs, true, false);
      }
      // The screen is redrawn again whether or not a level was gained.
      if(refreshFirst) GameUi.drawBattleFrames(1);
	  else UiRenderer.drawScreen(Game.graphics);
   }

   /**
    * Adds one level of growth. Only the max-hp step adds a GameUtils.randomRange(-1, 1) term, so
    * hp can drift between characters of the same type.
    */
   public void applyLevelGrowth() {
	   this.baseMaxHp += this.growthExp + GameUtils.randomRange(-1, 1);
	   this.baseMaxMp += this.growthHp;
	   this.baseMaxRage += this.growthAttack;
	   this.baseAttack += this.growthDefense;
	   this.baseDefense += this.growthSpeed;
	   this.baseSpeed += this.growthMp;
	   this.baseAccuracy += this.growthCrit;
	   this.baseEvade += this.growthDodge;
   }

   /**
    * Bulk growth with no random term, used by load. A unit saved at level 7 from template level 3
    * gets four times each increment.
    */
   public void applyGrowth(int levels) {
      baseMaxHp += levels * growthExp;
      baseMaxMp += levels * growthHp;
      baseMaxRage += levels * growthAttack;
      baseAttack += levels * growthDefense;
      baseDefense += levels * growthSpeed;
      baseSpeed += levels * growthMp;
      baseAccuracy += levels * growthCrit;
      baseEvade += levels * growthDodge;
   }

   /**
    * Adds an equipment or passive-skill entry's flat values to current stats. Hp and mp also get a
    * percentage of the base value, e.g. hpPercent 10 on baseMaxHp 250 adds 25. For effect types 1
    * to 3, the paired value is assigned from effectTurns rather than added, so the last such entry
    * applied decides it.
    */
   public void addEquipmentStats(UnitData item) {
      // The multiplication happens before the division, so the integer percentage keeps whole
      // units.
      maxHp += item.intel + item.hpPercent * baseMaxHp / 100;
      maxMp += item.luck + item.mpPercent * baseMaxMp / 100;
      maxAttack += item.str;
      maxDefense += item.agi;
      maxSpeed += item.resist;
      accuracyNow += item.dodge;
      evadeNow += item.crit;
      baseDefenseBonus += item.pierce;
      // An entry's own equipIds array carries three extra bonuses, read only when it holds at
      // least three values.
      if (item.equipIds != null && item.equipIds.length >= 3) {
         spirit += item.equipIds[0];
         resolveMax += item.equipIds[1];
         willpowerMax += item.equipIds[2];
      }
      if (item.targetType == 0 && item.type == 0) {
         if (item.effectType == 1) {
            hitRate += item.effectPower;
            luck = item.effectTurns;
         } else if (item.effectType == 2) {
            spiritMax += item.effectPower;
            focusMax = item.effectTurns;
         } else if (item.effectType == 3) {
            fortuneMax += item.effectPower;
            insightMax = item.effectTurns;
         }
      }
   }

   /**
    * Scans every slot with an id above -1, including slot 5, so a set bonus applies exactly like
    * worn equipment. Only skills whose entry type is 2 count as passive.
    */
   public void applyBaseStats() {
      super.applyBaseStats();
      maxHp += bonusHp;
      maxMp += bonusAttack;
      maxRage += bonusDefense;
      maxAttack += bonusSpeed;
      maxDefense += bonusMagic;
      maxSpeed += bonusLuck;
      accuracyNow += bonusCrit;
      evadeNow += bonusDodge;
      for (int i = 0; i < equipIds.length; i++) {
         if (equipIds[i] > -1) {
            addEquipmentStats(DataLoader.getEntry(0, equipIds[i]));
         }
      }
      // passive skills add their stats like equipment
      for (int i = 0; i < skillIds.length; i++) {
         if (skillIds[i] > -1) {
            UnitData skill = DataLoader.getEntry(2, skillIds[i]);
            if (skill.type == 2) {
               addEquipmentStats(skill);
            }
         }
      }
   }

   /**
    * Also clears pendingExp, so nothing accumulated survives a full restore.
    */
   public void restoreFully() {
      super.restoreFully();
      pendingExp = 0;
   }

   /**
    * Revival likewise discards pendingExp.
    */
   public void revive() {
      super.revive();
      pendingExp = 0;
   }

   /**
    * Reads the character definition in a fixed order: two UTF strings, shorts, baseMaxHp as an
    * int, byte-prefixed short arrays for skills and equipment, an avatar path and a start byte. An
    * IOException is swallowed, keeping whatever fields were read before it. The closing refresh
    * and restoreFully start the unit at full stats.
    */
   public void loadTemplate(DataInputStream stream) {
      try {
         name = stream.readUTF();
         title = stream.readUTF();
         type = stream.readShort();
         // baseLevel is kept so load can apply growth for only the levels gained since the
         // template.
         baseLevel = level = stream.readShort();
         growthDefense = stream.readShort();
         growthSpeed = stream.readShort();
         growthExp = stream.readShort();
         growthHp = stream.readShort();
         growthMp = stream.readShort();
         growthCrit = stream.readShort();
         growthDodge = stream.readShort();
         baseDefense = stream.readShort();
         baseSpeed = stream.readShort();
         baseMaxHp = stream.readInt();
         baseMaxMp = stream.readShort();
         baseMaxRage = stream.readShort();
         baseAccuracy = stream.readShort();
         baseEvade = stream.readShort();
         baseAttack = stream.readShort();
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
         skillIds = new short[stream.readByte()];
         for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = stream.readShort();
         }
         equipIds = new short[stream.readByte()];
         for (int i = 0; i < equipIds.length; i++) {
            equipIds[i] = stream.readShort();
         }
         avatarPath = stream.readUTF();
         startX = stream.readByte();
         refresh();
         restoreFully();
      } catch (IOException e) {
      }
   }

   /**
    * Writes per-save state in exactly the order load reads it back. The level is written as a
    * single byte, and baseMaxHp, hp, mp and rage as shorts.
    */
   public void save(DataOutputStream stream) {
      try {
         stream.writeByte(equipIds.length);
         for (int i = 0; i < equipIds.length; i++) {
            stream.writeShort(equipIds[i]);
         }
         stream.writeByte(skillIds.length);
         for (int i = 0; i < skillIds.length; i++) {
            stream.writeShort(skillIds[i]);
         }
         stream.writeByte(level);
         stream.writeInt(exp);
         // The bonus order (speed, magic, luck, dodge, crit, hp, attack, defense) must stay
         // identical in load.
         stream.writeShort(bonusSpeed);
         stream.writeShort(bonusMagic);
         stream.writeShort(bonusLuck);
         stream.writeShort(bonusDodge);
         stream.writeShort(bonusCrit);
         stream.writeShort(bonusHp);
         stream.writeShort(bonusAttack);
         stream.writeShort(bonusDefense);
         stream.writeShort(baseMaxHp);
         stream.writeShort(hp);
         stream.writeShort(mp);
         stream.writeShort(rage);
         stream.writeBoolean(inLineup);
      } catch (IOException e) {
      }
   }

   /**
    * Expects base stats fresh from loadTemplate, because applyGrowth adds on top of the current
    * values.
    */
   public void load(DataInputStream stream) {
      try {
         equipIds = new short[stream.readByte()];
         for (int i = 0; i < equipIds.length; i++) {
            equipIds[i] = stream.readShort();
         }
         skillIds = new short[stream.readByte()];
         for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = stream.readShort();
         }
         level = stream.readByte();
         applyGrowth(level - baseLevel);
         exp = stream.readInt();
         bonusSpeed = stream.readShort();
         bonusMagic = stream.readShort();
         bonusLuck = stream.readShort();
         bonusDodge = stream.readShort();
         bonusCrit = stream.readShort();
         bonusHp = stream.readShort();
         bonusAttack = stream.readShort();
         bonusDefense = stream.readShort();
         // The saved baseMaxHp replaces the value computed by applyGrowth, preserving the random
         // hp growth the unit gained while leveling.
         baseMaxHp = stream.readShort();
         // Refresh and restore run before hp, mp and rage are read, so the saved current values
         // replace the full ones.
         refresh();
         restoreFully();
         hp = stream.readShort();
         mp = stream.readShort();
         rage = stream.readShort();
         // Only exactly 0 marks the unit as fallen.
         if (hp == 0) {
            alive = false;
         }
         inLineup = stream.readBoolean();
      } catch (IOException e) {
      }
   }

   /**
    * useDefault forces command 1 without asking. Otherwise the menu opens on the command chosen
    * last time.
    */
   public int pickAction(boolean useDefault) {
      GameUi.setTopBarText(name);
      if (useDefault) {
         lastChoice = 1;
      } else {
         lastChoice = GameUi.chooseCommand(this, lastChoice);
      }
      return lastChoice;
   }

   /**
    * Idle (0) plays at the unit's own posX/posY. It switches to animation 5 below a third of
    * maxHp, e.g. hp 32 of 100 switches, but 33 does not, since 100 / 3 is 33. Every other action
    * plays at the sprite's current position.
    */
   public void setState(int action) {
      if (!alive) {
         action = 6;
      }
      switch (action) {
         case 0:
            sprite.setAnimation(action, false, false, true, false, posX, posY);
            if (hp < maxHp / 3) {
               sprite.setAnimation(5, false, false, true, false, posX, posY);
            }
            break;
         case 9:
         case 13:
            sprite.setAnimation(action, false, false, false, false, sprite.x, sprite.y);
            break;
         default:
            sprite.setAnimation(action, false, false, false, false, sprite.x, sprite.y);
            break;
      }
   }

   /**
    * Returns false only if the skill is already known. If a known skill is this one's
    * previousLevelId, the new id replaces it in the same slot, keeping order and learnableFlags
    * positions. Otherwise the array grows by one. Each path leaves a message in lastMessage for
    * the caller.
    */
   public boolean learnSkill(int skillId) {
      UnitData skill = DataLoader.getEntry(2, skillId);
      if (GameUtils.containsShort((short) skillId, skillIds)) {
         lastMessage = "已经领悟" + skill.name;
         return false;
      }
      // a higher level replaces its previous level in place
      for (int i = 0; i < skillIds.length; i++) {
         if (skillIds[i] == skill.previousLevelId) {
            lastMessage = skill.name + "等级提升";
            skillIds[i] = (short) skillId;
            return true;
         }
      }
      lastMessage = "习得" + skill.name;
      short[] expanded = new short[skillIds.length + 1];
      GameUtils.copyArray(skillIds, 0, expanded, 0, skillIds.length);
      expanded[skillIds.length] = (short) skillId;
      skillIds = expanded;
      return true;
   }

   /**
    * Negative ids are rejected. Entries after the match shift down by one, then stats are
    * refreshed because passive skills may have been removed.
    */
   public boolean forgetSkill(int skillId) {
      if (skillId >= 0 && GameUtils.containsShortValue(skillId, skillIds)) {
         short[] remaining = new short[skillIds.length - 1];
         boolean found = false;
         for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == skillId) {
               found = true;
            } else if (found) {
               remaining[i - 1] = skillIds[i];
            } else {
               remaining[i] = skillIds[i];
            }
         }
         skillIds = remaining;
         refresh();
         return true;
      }
      return false;
   }

   /**
    * random chooses an index from 0 to length - 1. Otherwise the top bar is cleared and the player
    * picks from a menu.
    */
   public UnitData pickSkill(boolean random) {
      UnitData[] skills = DataLoader.getEntriesFiltered(2, skillIds, 12582912);
      if (random) {
         return skills[GameUtils.randomUpTo(skills.length - 1)];
      }
      GameUi.setTopBarText(null);
      return GameUi.chooseSkill(skills, this);
   }

   /**
    * The result is parallel to skillIds, with null wherever an id is -1.
    */
   public UnitData[] getSkills() {
      UnitData[] skills = new UnitData[skillIds.length];
      for (int i = 0; i < skillIds.length; i++) {
         if (skillIds[i] != -1) {
            skills[i] = DataLoader.getEntry(2, skillIds[i]);
         }
      }
      return skills;
   }

   /**
    * Offers inventory items of categories 0 and 2. A random pick happens only when the list is
    * non-empty; otherwise the call falls through to the menu.
    */
   public UnitData pickItem(UnitGroup group, boolean random) {
      UnitData[] items = Game.playerState.getFilteredItems(new int[]{0, 2}, true, false);
      if (random && items.length > 0) {
         return items[GameUtils.randomRange(0, items.length - 1)];
      }
      return GameUi.chooseItem(items, this);
   }

   /**
    * Type-1 items teach their skillId. Every other item goes through the parent's applyEffect.
    * Stats are refreshed in both cases.
    */
   public boolean useItem(PlayerState state, UnitData item) {
      boolean result;
      if (item.type != 1) {
         result = super.applyEffect(state, item);
      } else {
         result = learnSkill(item.skillId);
      }
      refresh();
      return result;
   }

   /**
    * Nine values in fixed order: attack, defense, maxHp, maxMp, speed, evasion / 100, attackBonus,
    * accuracy / 100 and a constant 0. Callers subtract two snapshots position by position, e.g.
    * evasion 1550 reads as 15.
    */
   public int[] getStats() {
      return new int[]{attack, defense, maxHp, maxMp, speed, evasion / 100, attackBonus, accuracy / 100, 0};
   }

   public UnitData[] getEquipment() {
      UnitData[] items = new UnitData[equipIds.length];
      for (int i = 0; i < equipIds.length; i++) {
         items[i] = getEquipmentAt(i);
      }
      return items;
   }

   /**
    * Treats any negative id as empty, while getEquippedItem checks only for -1.
    */
   public UnitData getEquipmentAt(int slot) {
      if (equipIds[slot] < 0) {
         return null;
      }
      return DataLoader.getEntry(0, equipIds[slot]);
   }

   public UnitData getEquippedItem(int slot) {
      if (equipIds[slot] == -1) {
         return null;
      }
      return DataLoader.getEntry(0, equipIds[slot]);
   }

   /**
    * Returns null when canUse refuses. The item is compared with whatever sits in slot item.type,
    * using a blank entry if the slot is empty. Each of the nine differences becomes signed text,
    * e.g. str 12 against 8 gives "+4" and 0 stays "0".
    */
   public String[] compareEquipment(UnitData item) {
      if (!canUse(0, item)) {
         return null;
      }
      UnitData current = getEquippedItem(item.type);
      if (current == null) {
         current = new UnitData();
      }
      int[] oldValues = {current.str, current.agi, current.intel, current.luck, current.resist, current.crit / 100,
            current.pierce, current.dodge / 100,
            current.equipIds != null && current.equipIds.length != 0 ? current.equipIds[0] : 0};
      int[] newValues = {item.str, item.agi, item.intel, item.luck, item.resist, item.crit / 100,
            item.pierce, item.dodge / 100,
            item.equipIds != null && item.equipIds.length != 0 ? item.equipIds[0] : 0};
      int[] diffs = new int[newValues.length];
      for (int i = 0; i < diffs.length; i++) {
         diffs[i] = newValues[i] - oldValues[i];
      }
      String[] texts = new String[diffs.length];
      for (int i = 0; i < texts.length; i++) {
         if (diffs[i] > 0) {
            texts[i] = "+" + diffs[i];
         } else {
            texts[i] = "" + diffs[i];
         }
      }
      return texts;
   }

   /**
    * Candidates are inventory cards of the slot's type that pass canUse. A card whose level
    * matches the equipped item is skipped, because equip stores item.level as the id.
    */
   public UnitData[] getEquipableItems(int slot) {
      UnitData[] items = Game.playerState.getCardsOfTypes(new int[]{slot});
      Vector candidates = new Vector();
      UnitData current = getEquippedItem(slot);
      for (int i = 0; i < items.length; i++) {
         if ((current == null || current.level != items[i].level) && canUse(0, items[i])) {
            candidates.addElement(items[i]);
         }
      }
      UnitData[] result = new UnitData[candidates.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = (UnitData) candidates.elementAt(i);
      }
      return result;
   }

   /**
    * Returns the per-stat change, with negative numbers when stats drop. Any removed item goes
    * back to the inventory once.
    */
   public int[] unequip(int slot) {
      int[] oldStats = getStats();
      short oldId = equipIds[slot];
      equipIds[slot] = -1;
      updateSetBonus();
      if (oldId > -1) {
         Game.playerState.addCard(oldId, 1);
      }
      refresh();
      int[] newStats = getStats();
      for (int i = 0; i < oldStats.length; i++) {
         newStats[i] -= oldStats[i];
      }
      return newStats;
   }

   /**
    * A null item, or one named "卸下", empties the slot. A real item that fails canUse returns null
    * and changes nothing. Otherwise one card is taken from the inventory, and any previous
    * occupant is returned after that.
    */
   public int[] equip(int slot, UnitData item) {
      int[] oldStats = getStats();
      short oldId = equipIds[slot];
      if (item != null && !item.name.equals("卸下")) {
         if (!canUse(0, item)) {
            return null;
         }
         equipIds[slot] = item.level;
         Game.playerState.removeCard(item.level, 1);
         updateSetBonus();
      } else {
         equipIds[slot] = -1;
         updateSetBonus();
      }
      if (oldId > -1) {
         Game.playerState.addCard(oldId, 1);
      }
      refresh();
      int[] newStats = getStats();
      for (int i = 0; i < oldStats.length; i++) {
         newStats[i] -= oldStats[i];
      }
      return newStats;
   }

   // slot 5 holds the bonus granted by a matched equipment set
   private void updateSetBonus() {
      int setSlot = 5;
      short oldSetId = equipIds[5];
      short oldSetId2 = equipIds[5];
      equipIds[5] = -1;
      equipIds[5] = -1;
      UnitData[] sets = Game.playerState.getEquipmentSets();
      // Each pass advances i by setPieceIds.length - 1, e.g. by 4 after a five-piece set.
      for (int i = 0; i < sets.length; i += sets[i].setPieceIds.length - 2, i++) {
         short matched = GameUtils.countCommon(equipIds, sets[i].setPieceIds);
         if (matched >= 2) {
            equipIds[setSlot] = (short) (sets[i].level + sets[i].setPieceIds.length - matched);
            setSlot++;
            break;
         }
      }
      if ((oldSetId != equipIds[5] || oldSetId2 != equipIds[5]) && (equipIds[5] != -1 || equipIds[5] != -1)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append(name + " 获得");
         if (equipIds[5] != -1) {
            UnitData bonus = DataLoader.getEntry(0, equipIds[5]);
            buffer.append("|" + bonus.name);
         }
         GameUi.showMessage(Game.graphics, buffer.toString(), -1, 0);
      }
   }

   /**
    * Kind 0 checks classRestriction: 0 allows any type, otherwise the value minus one must equal
    * type, so restriction 2 allows only type 1. Skill books also need the taught skill's
    * learnLevel. Fallen units are refused unless usableOnFallen is set, and useLevel applies to
    * every kind. Each refusal sets lastMessage.
    */
   public boolean canUse(int kind, UnitData item) {
      if (!super.canUse(kind, item)) {
         return false;
      }
      if (kind == 0) {
         if (item.classRestriction != 0 && item.classRestriction - 1 != type) {
            lastMessage = "不能使用";
            return false;
         }
      } else if (kind == 1 && item.type == 1) {
         if (DataLoader.getEntry(2, item.skillId).learnLevel > level) {
            lastMessage = "使用级别不够";
            return false;
         }
      }
      if (!alive && !item.usableOnFallen) {
         lastMessage = "角色已经死亡";
         return false;
      }
      if (level < item.useLevel) {
         lastMessage = "使用级别不够";
         return false;
      }
      return true;
   }

   /**
    * For each known skill with a linked skill, a positive learnCost only flags the slot and raises
    * PlayerState.skillUpgradeReady once the linked skill's level requirement is met. A cost of
    * zero or less learns the linked skill automatically.
    */
   public void checkSkillUpgrades() {
      this.learnableFlags = new boolean[DataLoader.entryCount2];
      if (skillIds != null) {
         for (int i = 0; i < skillIds.length; i++) {
            UnitData skill = DataLoader.getEntry(2, skillIds[i]);
            if (skill.linkedSkillId >= 0 && skill.learnCost > 0) {
               if (DataLoader.getEntry(2, skill.linkedSkillId).learnLevel <= level) {
                  this.learnableFlags[i] = true;
                  PlayerState.skillUpgradeReady = true;
               }
            } else if (skill.linkedSkillId >= 0 && skill.learnCost <= 0) {
               UnitData linked = DataLoader.getEntry(2, skill.linkedSkillId);
               // learnSkill may replace skillIds here. The loop re-reads its length on every pass,
               // so an appended skill is also checked in this same call.
               if (skill.learnLevel <= level && learnSkill(skill.linkedSkillId)) {
                  if (linked.previousLevelId == skill.level) {
                     GameUi.showMessage(Game.graphics, skill.name + "等级提升了", 15, 0);
                  } else {
                     GameUi.showMessage(Game.graphics, "领悟" + linked.name, 15, 0);
                  }
               }
            }
         }
      }
   }

   /**
    * Sums expTable entries from the current level for count levels, skipping indexes past the
    * table. For example, level 3 with count 2 adds expTable[3] and expTable[4]; existing exp still
    * counts toward the total.
    */
   public boolean gainLevels(int count) {
      boolean result = false;
      int total = 0;
      for (int i = 0; i < count; i++) {
         int index = level + i;
         if (index < Game.expTable.length) {
            total += Game.expTable[index];
         }
      }
      addExperience(total, false);
      return result;
   }
	   
   /**
    * Saved and restored as the last field of the save record.
    */
   boolean inLineup;
   /**
    * Starts at 1, the same command the default choice uses.
    */
   int lastChoice = 1;
   
}
