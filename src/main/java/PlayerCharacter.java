import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerCharacter extends BattleUnit {
   public short stateCode;
   private short growthExp;
   private short growthHp;
   private short growthAttack;
   private short growthDefense;
   private short growthSpeed;
   private short growthMp;
   private short growthCrit;
   private short growthDodge;
   public short bonusHp = 0;
   public short bonusAttack = 0;
   public short bonusDefense = 0;
   public short bonusSpeed = 0;
   public short bonusMagic = 0;
   public short bonusLuck = 0;
   public short bonusCrit = 0;
   public short bonusDodge = 0;
   public int pendingExp = 0;
   private short[] equipIds;
   public boolean autoSave = true;
   
   public boolean[] learnableFlags = new boolean[DataLoader.entryCount2];//待学习
   
   public void closePanels(UnitGroup allies, UnitGroup enemies, BattleUnit unit) {
      if (hp <= 0) {
         firstEffect.setVisible(false);
         secondEffect.setVisible(false);
         thirdEffect.setVisible(false);
         fourthEffect.setVisible(false);
         playAction(6);
      }
   }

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
         endBattleIfWon();
         Game.playerState.resetBattle();
         if (level >= (Game.expTable.length - 1)) {
            this.exp = Game.expTable[Game.expTable.length - 1];
            this.exp = Math.min(this.exp,
                  Game.expTable[Game.expTable.length - 1]);
            break;
         }
         applyLevelGrowth();
         refresh();//刷新属性
         startTurn();

         short skillId = Game.levelSkills[this.type][this.level];
         if (skillId != -1) {
            learnSkill(skillId);
            learnedSkills.append(lastMessage).append('|');
         }
      }
      if(level> oldLevel){
    	  Panel.showMessage(Game.graphics, name + "升级了", oldLevel+"级->"+level+"级|"+learnedSkills.toString());
    	  if(refreshFirst) Panel.redraw(1);
    	  else UiRenderer.drawScreen(Game.graphics);
    	  int[] newAttrs = this.getStats();
    	  String[] attrs = new String[newAttrs.length];//字符串数组
    	  for(int i=0;i<newAttrs.length;i++){
    		  newAttrs[i] = newAttrs[i] - oldAttrs[i];
    		  attrs[i] = (newAttrs[i]>0?"+":"")+newAttrs[i];
    	  }
    	  Panel.showStatChanges(Game.graphics, this, attrs, true, false);
      }
      if(refreshFirst) Panel.redraw(1);
	  else UiRenderer.drawScreen(Game.graphics);
   }

   public void applyLevelGrowth() {
	   this.baseMaxHp += this.growthExp + GameUtils.randomRange(-1, 1);
	   this.baseMaxMp += this.growthHp;
	   this.baseAttack += this.growthAttack;
	   this.baseDefense += this.growthDefense;
	   this.baseSpeed += this.growthSpeed;
	   this.baseMagic += this.growthMp;
	   this.baseLuck += this.growthCrit;
	   this.baseCrit += this.growthDodge;
   }

   public void applyGrowth(int levels) {
      baseMaxHp += levels * growthExp;
      baseMaxMp += levels * growthHp;
      baseAttack += levels * growthAttack;
      baseDefense += levels * growthDefense;
      baseSpeed += levels * growthSpeed;
      baseMagic += levels * growthMp;
      baseLuck += levels * growthCrit;
      baseCrit += levels * growthDodge;
   }

   public void addEquipmentStats(Item item) {
      maxHp += item.hp + item.hpPercent * baseMaxHp / 100;
      maxMp += item.mp + item.mpPercent * baseMaxMp / 100;
      defense += item.defense;
      speed += item.speed;
      magic += item.magic;
      luck += item.luck;
      crit += item.crit;
      counterRate += item.counterRate;
      if (item.elementBonuses != null && item.elementBonuses.length >= 3) {
         firstElementBonus += item.elementBonuses[0];
         secondElementBonus += item.elementBonuses[1];
         thirdElementBonus += item.elementBonuses[2];
      }
      if (item.targetType == 0 && item.subType == 0) {
         if (item.effectType == 1) {
            firstStatusPower += item.effectPower;
            firstStatusTurns = item.effectTurns;
         } else if (item.effectType == 2) {
            secondStatusPower += item.effectPower;
            secondStatusTurns = item.effectTurns;
         } else if (item.effectType == 3) {
            thirdStatusPower += item.effectPower;
            thirdStatusTurns = item.effectTurns;
         }
      }
   }

   public void computeStats() {
      super.computeStats();
      maxHp += bonusHp;
      maxMp += bonusAttack;
      attack += bonusDefense;
      defense += bonusSpeed;
      speed += bonusMagic;
      magic += bonusLuck;
      luck += bonusCrit;
      crit += bonusDodge;
      for (int i = 0; i < equipIds.length; i++) {
         if (equipIds[i] > -1) {
            addEquipmentStats(DataLoader.getEntry(0, equipIds[i]));
         }
      }
      // passive skills add their stats like equipment
      for (int i = 0; i < skillIds.length; i++) {
         if (skillIds[i] > -1) {
            Item skill = DataLoader.getEntry(2, skillIds[i]);
            if (skill.subType == 2) {
               addEquipmentStats(skill);
            }
         }
      }
   }

   public void startTurn() {
      super.startTurn();
      pendingExp = 0;
   }

   public void endTurn() {
      super.endTurn();
      pendingExp = 0;
   }

   public void loadTemplate(DataInputStream stream) {
      try {
         name = stream.readUTF();
         title = stream.readUTF();
         type = stream.readShort();
         level = stream.readShort();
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
         baseMagic = stream.readShort();
         baseLuck = stream.readShort();
         baseCrit = stream.readShort();
         baseAttack = stream.readShort();
         accuracy = stream.readShort();
         evasion = stream.readShort();
         blockRate = stream.readShort();
         firstResistance = stream.readShort();
         secondResistance = stream.readShort();
         thirdResistance = stream.readShort();
         firstStatusBase = stream.readShort();
         firstStatusRate = stream.readShort();
         secondStatusBase = stream.readShort();
         secondStatusRate = stream.readShort();
         skillIds = new short[stream.readByte()];
         for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = stream.readShort();
         }
         equipIds = new short[stream.readByte()];
         for (int i = 0; i < equipIds.length; i++) {
            equipIds[i] = stream.readShort();
         }
         resourceName = stream.readUTF();
         rank = (short) stream.readByte();
      } catch (IOException e) {
      }
   }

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
         stream.writeShort(energy);
         stream.writeBoolean(saved);
      } catch (IOException e) {
      }
   }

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
         level = (short) stream.readByte();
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
         baseMaxHp = stream.readShort();
         refresh();
         startTurn();
         hp = stream.readShort();
         mp = stream.readShort();
         energy = stream.readShort();
         if (hp == 0) {
            alive = false;
         }
         saved = stream.readBoolean();
      } catch (IOException e) {
      }
   }

   public int selectCommand(boolean useDefault) {
      Panel.setTitle(name);
      if (useDefault) {
         lastChoice = 1;
      } else {
         lastChoice = Panel.showCommandMenu(this, lastChoice);
      }
      return lastChoice;
   }

   public void playAction(int action) {
      if (!alive) {
         action = 6;
      }
      switch (action) {
         case 0:
            sprite.setAnimation(action, false, false, true, false, homeX, homeY);
            if (hp < maxHp / 3) {
               sprite.setAnimation(5, false, false, true, false, homeX, homeY);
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

   public boolean learnSkill(int skillId) {
      Item skill = DataLoader.getEntry(2, skillId);
      if (GameUtils.contains((short) skillId, skillIds)) {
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

   public boolean forgetSkill(int skillId) {
      if (skillId >= 0 && GameUtils.containsValue(skillId, skillIds)) {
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

   public Item pickSkill(boolean random) {
      Item[] skills = DataLoader.getEntries(2, skillIds, 12582912);
      if (random) {
         return skills[GameUtils.randomInt(skills.length)];
      }
      Panel.setTitle((String) null);
      return Panel.selectSkill(skills, this);
   }

   public Item[] getSkills() {
      Item[] skills = new Item[skillIds.length];
      for (int i = 0; i < skillIds.length; i++) {
         if (skillIds[i] != -1) {
            skills[i] = DataLoader.getEntry(2, skillIds[i]);
         }
      }
      return skills;
   }

   public Item pickItem(UnitGroup group, boolean random) {
      Item[] items = Game.playerState.findItems(new int[]{0, 2}, true, false);
      if (random && items.length > 0) {
         return items[GameUtils.randomRange(0, items.length - 1)];
      }
      return Panel.selectItem(items, this);
   }

   public boolean useItem(PlayerState state, Item item) {
      int i = 0;
      boolean result;
      if (item.subType != 1) {
         result = super.useItem(state, item);
      } else {
         result = learnSkill(item.skillId);
      }
      refresh();
      return result;
   }

   public int[] getStats() {
      return new int[]{defense, speed, maxHp, maxMp, magic, crit / 100, counterRate, luck / 100, 0};
   }

   public Item[] getEquipment() {
      Item[] items = new Item[equipIds.length];
      for (int i = 0; i < equipIds.length; i++) {
         items[i] = getEquipmentAt(i);
      }
      return items;
   }

   public Item getEquipmentAt(int slot) {
      if (equipIds[slot] < 0) {
         return null;
      }
      return DataLoader.getEntry(0, equipIds[slot]);
   }

   public Item getEquippedItem(int slot) {
      if (equipIds[slot] == -1) {
         return null;
      }
      return DataLoader.getEntry(0, equipIds[slot]);
   }

   public String[] compareEquipment(Item item) {
      if (!canUse(0, item)) {
         return null;
      }
      Item current = getEquippedItem(item.subType);
      if (current == null) {
         current = new Item();
      }
      int[] oldValues = {current.defense, current.speed, current.hp, current.mp, current.magic, current.crit / 100,
            current.counterRate, current.luck / 100,
            current.elementBonuses != null && current.elementBonuses.length != 0 ? current.elementBonuses[0] : 0};
      int[] newValues = {item.defense, item.speed, item.hp, item.mp, item.magic, item.crit / 100,
            item.counterRate, item.luck / 100,
            item.elementBonuses != null && item.elementBonuses.length != 0 ? item.elementBonuses[0] : 0};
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

   public Item[] getEquipableItems(int slot) {
      Item[] items = Game.playerState.getItemsByCategory(new int[]{slot});
      Vector candidates = new Vector();
      Item current = getEquippedItem(slot);
      for (int i = 0; i < items.length; i++) {
         if ((current == null || current.id != items[i].id) && canUse(0, items[i])) {
            candidates.addElement(items[i]);
         }
      }
      Item[] result = new Item[candidates.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = (Item) candidates.elementAt(i);
      }
      return result;
   }

   public int[] unequip(int slot) {
      int[] oldStats = getStats();
      short oldId = equipIds[slot];
      equipIds[slot] = -1;
      if (oldId > -1) {
         Game.playerState.addItem(oldId, 1);
      }
      refresh();
      int[] newStats = getStats();
      for (int i = 0; i < oldStats.length; i++) {
         newStats[i] -= oldStats[i];
      }
      return newStats;
   }

   public int[] equip(int slot, Item item) {
      int[] oldStats = getStats();
      short oldId = equipIds[slot];
      if (oldId > -1) {
         Game.playerState.addItem(oldId, 1);
      }
      if (item != null && !item.name.equals("卸下")) {
         if (!canUse(0, item)) {
            return null;
         }
         equipIds[slot] = item.id;
         Game.playerState.removeItem(item.id, 1);
         updateSetBonus();
      } else {
         equipIds[slot] = -1;
         updateSetBonus();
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
      Item[] sets = Game.playerState.getItemSets();
      for (int i = 0; i < sets.length; i += sets[i].setPieceIds.length - 2, i++) {
         short matched = GameUtils.countMatches(equipIds, sets[i].setPieceIds);
         if (matched >= 2) {
            equipIds[setSlot] = (short) (sets[i].id + sets[i].setPieceIds.length - matched);
            setSlot++;
            break;
         }
      }
      if ((oldSetId != equipIds[5] || oldSetId2 != equipIds[5]) && (equipIds[5] != -1 || equipIds[5] != -1)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append(name + " 获得");
         if (equipIds[5] != -1) {
            Item bonus = DataLoader.getEntry(0, equipIds[5]);
            buffer.append("|" + bonus.name);
         }
         Panel.showToast(Game.graphics, buffer.toString(), -1, 0);
      }
   }

   public boolean canUse(int kind, Item item) {
      if (!super.canUse(kind, item)) {
         return false;
      }
      if (kind == 0) {
         if (item.classRestriction != 0 && item.classRestriction - 1 != type) {
            lastMessage = "不能使用";
            return false;
         }
      } else if (kind == 1 && item.subType == 1) {
         DataLoader.getEntry(2, item.skillId);
         lastMessage = "使用级别不够";
         return false;
      }
      if (!alive && !item.usableWhenDead) {
         lastMessage = "角色已经死亡";
         return false;
      }
      if (level < item.useLevel) {
         lastMessage = "使用级别不够";
         return false;
      }
      return true;
   }

   public void endBattleIfWon() {
      this.learnableFlags = new boolean[DataLoader.entryCount2];
      if (skillIds != null) {
         for (int i = 0; i < skillIds.length; i++) {
            Item skill = DataLoader.getEntry(2, skillIds[i]);
            if (skill.linkedSkillId >= 0 && skill.learnCost > 0) {
               if (DataLoader.getEntry(2, skill.linkedSkillId).learnLevel <= level) {
                  this.learnableFlags[i] = true;
                  PlayerState.skillLearnable = true;
               }
            } else if (skill.linkedSkillId >= 0 && skill.learnCost <= 0) {
               Item linked = DataLoader.getEntry(2, skill.linkedSkillId);
               if (skill.learnLevel <= level) {
                  learnSkill(skill.linkedSkillId);
               }
               if (linked.previousLevelId == skill.id) {
                  Panel.showToast(Game.graphics, skill.name + "等级提升了", 15, 0);
               } else {
                  Panel.showToast(Game.graphics, "领悟" + linked.name, 15, 0);
               }
            }
         }
      }
   }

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
	   
   boolean saved;
   int lastChoice = 1;
   
}
