/*
 * Tracks the player's party: two inventories held as parallel id/count arrays (items in
 * itemIds/itemCounts, cards in skillIds/skillCounts), gold, and a roster in units2 whose first
 * unitCount slots are party members. A battle runs placeUnits, which clears the pending rewards;
 * then grantReward once per defeated enemy, which adds up drops, gold and experience; then
 * settleBattle, which applies them and shows the result dialogs. The add and remove methods keep
 * each id/count pair the same length and clamp counts to 0..99. save and load use one fixed field
 * order. activateUnit and deactivateUnit keep the member slots sorted by type.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerState extends UnitGroup {
   
	/**
	 * Parallel to itemCounts: index i of both arrays describes one owned item.
	 */
	public short[] itemIds;
	public short[] itemCounts;
    /**
     * Card inventory: addCard, removeCard and getCardsOfTypes read and write skillIds and
     * skillCounts as the id/count pair for cards.
     */
    public short[] skillIds;
    public short[] skillCounts;
    private int gold;
    /**
     * Added to by grantReward during a battle and moved into gold by settleBattle.
     */
    public short pendingGold;
    /**
     * One entry per item that dropped, so an id appears once for each time it dropped.
     */
    public short[] dropIds;
    /**
     * Despite the name, this holds card ids rolled from enemy.cardIds, one entry per drop, in the
     * same way as dropIds.
     */
    public short[] dropCounts;
    /**
     * Static, so it is shared across instances; load and checkSkillUpgrades set it back to false.
     */
    public static boolean skillUpgradeReady;
    /**
     * Number of leading units2 slots that are party members; the slots after it hold characters
     * not in the party.
     */
    public int unitCount;
    public PlayerCharacter[] units2;


    /**
     * Runs after the base placement so every battle starts with no pending gold or drops;
     * grantReward and settleBattle recreate the null drop arrays as empty ones.
     */
    @Override
    public void placeUnits(int[][] layout) {
        super.placeUnits(layout);
        pendingGold = 0;
        dropIds = null;
        dropCounts = null;
    }

    public void addGold(int amount) {
        gold += amount;
    }

    /**
     * If gold is short, shows a message and keeps opening the purchase screen until gold covers
     * the amount or GameUi.purchase returns false. Gold is deducted only when it is enough at the
     * end. Example: gold 50, amount 80, and a purchase that leaves 150: the loop ends, gold
     * becomes 70 and the method returns true.
     */
    public boolean spendGold(int amount) {
        boolean paid = false;
        if (gold < amount) {
            GameUi.showMessage(Game.graphics, "\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3!", 10, 0);
        }

        while (gold < amount) {
        	// Redraw stays off for the whole purchase loop; it is turned back on below on every
        	// path out of the method.
        	GameUi.redrawEnabled = false;
            if (!GameUi.purchase(Game.graphics, 2)) {
                break;
            }

            if (gold < amount) {
                GameUi.showMessage(Game.graphics, "\u91d1\u94b1\u8fd8\u662f\u4e0d\u8db3!", 10, 0);
            }
        }

        if (gold >= amount) {
            gold -= amount;
            paid = true;
        }
        GameUi.redrawEnabled = true;
        return paid;

    }

    public int getGold() {
        return gold;
    }

    public void setGold(int value) {
        gold = value;
    }

    /**
     * Drops are rolled for each enemy entry: an entry is kept when randomUpTo(99) is below its
     * chance value. The merged array is sized for the case where every entry drops, then trimmed
     * to the kept length. Kept entries are appended to the drops from earlier enemies, so they add
     * up across the battle.
     */
    public void grantReward(EnemyUnit enemy, PlayerCharacter leader) {
    	// 更新 Drop 道具/卡牌
        if (dropIds == null) {
            dropIds = new short[0];
        }

        short[] merged = new short[dropIds.length + enemy.itemIds.length];
        GameUtils.copyArray(dropIds, 0, merged, 0, dropIds.length);
        short count = 0;
        for (int i = 0; i < enemy.itemIds.length; ++i) {
            if (GameUtils.randomUpTo(99) < enemy.itemChances[i]) {
                merged[dropIds.length + count] = enemy.itemIds[i];
                count = (short) (count + 1);
            }
        }

        int newLength = dropIds.length + count;
        dropIds = new short[newLength];
        GameUtils.copyArray(merged, 0, dropIds, 0, newLength);
        if (dropCounts == null) {
            dropCounts = new short[0];
        }

        merged = new short[dropCounts.length + enemy.cardIds.length];;
        GameUtils.copyArray(dropCounts, 0, merged, 0, dropCounts.length);
        count = 0;
        for (int i = 0; i < enemy.cardIds.length; ++i) {
            if (GameUtils.randomUpTo(99) < enemy.cardChances[i]) {
                merged[dropCounts.length + count] = enemy.cardIds[i];
                count = (short) (count + 1);
            }
        }
        newLength = dropCounts.length + count;
        dropCounts = new short[newLength];
        GameUtils.copyArray(merged, 0, dropCounts, 0, newLength);
        // Gold is cut in proportion to how far the party's average level is above the enemy's cap,
        // using integer division. Example: goldBase 100, average 12, cap 10, levelPenalty 20 gives
        // 100 - 100*2*20/100 = 60, which is then multiplied by goldRate.
        int goldGain = enemy.goldBase;
        if (super.averageLevel > enemy.goldLevelCap) {
            goldGain -= enemy.goldBase * (super.averageLevel - enemy.goldLevelCap) * Game.levelPenalty / 100;
        }
        goldGain *= Game.goldRate;
        pendingGold += goldGain;
        // Only alive lineup members share the experience.
        PlayerCharacter[] members = getActiveUnits(true);
        int exp = enemy.expBase * Game.expRate;
        // The leader first takes leaderExpShare percent. If the leader is also an alive member, it
        // gets a split share on top of that.
        if (leader != null) {
            int share = exp * Game.leaderExpShare / 100;
            leader.pendingExp += share;
            exp -= share;
        }

        // Integer split: 70 experience over 3 members gives 23 each, and the remainder of 1 goes
        // to no one.
        exp /= members.length;

        for (int i = 0; i < members.length; ++i) {
            members[i].pendingExp += exp;
        }
	}

	/**
	 * Applies everything grantReward gathered. Experience goes to alive lineup members, then gold,
	 * cards and items are added, and each step is listed in a dialog. The drop arrays and
	 * pendingGold are not cleared here; placeUnits resets them.
	 */
	public void settleBattle() {
        if (this.dropCounts == null) {
            dropCounts = new short[0];
        }

        if (this.dropIds == null) {
            dropIds = new short[0];
        }
        PlayerCharacter[] members = this.getActiveUnits(true);
        StringBuffer buffer = new StringBuffer();

        // Local variables
        int i, j;

        // 步骤1: 构建队伍经验信息
        for (i = 0; i < members.length; ++i) {
            buffer.append(members[i].name);
            buffer.append("\u83b7\u5f97:");
            buffer.append(members[i].pendingExp);
            buffer.append('|');
        }

        // 步骤2: 检测是否有经验值需要显示
        boolean hasExp = false;
        for (i = 0; i < members.length; ++i) {
            if (members[i].pendingExp > 0) {
                hasExp = true;
            }
        }

        // 步骤3: 显示经验信息界面
        if (hasExp) {
            GameUi.showTitledMessage(Game.graphics, "\u6218\u6597\u83b7\u5f97\u7ecf\u9a8c", buffer.toString());
            GameUi.drawBattleFrames(1);
        }

        // 步骤4: 分配经验给队伍成员
        for (i = 0; i < members.length; ++i) {
        	members[i].addExperience(members[i].pendingExp, true);
            members[i].pendingExp = 0;
        }

        // 步骤5: 构建奖励显示缓冲区
        buffer = new StringBuffer();
        // A negative pendingGold is turned into 1; zero adds nothing and writes no gold line.
        if (this.pendingGold < 0) {
            this.pendingGold = 1;
        }

        if (this.pendingGold > 0) {
            this.gold += this.pendingGold;
            buffer.append("\u83b7\u5f97\u91d1\u94b1:");
            buffer.append(this.pendingGold);
            buffer.append('|');
        }

        // 步骤6: 处理卡牌掉落
        short[] cardDrops = GameUtils.sortedUnique(this.dropCounts, false);
        short[] cardKinds = GameUtils.sortedUnique(this.dropCounts, true);
        short[] cardAmounts = new short[cardKinds.length];

        // 6.1: 统计卡牌奖励数量
        for (i = 0; i < cardDrops.length; ++i) {
            for (j = 0; j < cardKinds.length; ++j) {
                if (cardDrops[i] == cardKinds[j]) {
                    ++cardAmounts[j];
                }
            }
        }

        // 6.2: 分配卡牌
        for (i = 0; i < cardKinds.length; ++i) {
            buffer.append("\u83b7\u5f97:");
            // The card's display text is column 0 of its row in stringsMode0, indexed by card id.
            buffer.append(DataLoader.stringsMode0[cardKinds[i]][0]);
            buffer.append('X');
            buffer.append(cardAmounts[i]);
            buffer.append('|');
            this.addCard(cardKinds[i], cardAmounts[i]);
        }

        // 步骤7: 处理道具掉落
        short[] itemDrops = GameUtils.sortedUnique(this.dropIds, false);
        short[] itemKinds = GameUtils.sortedUnique(this.dropIds, true);
        short[] itemAmounts = new short[itemKinds.length];

        // 7.1: 统计道具奖励数量
        for (i = 0; i < itemDrops.length; ++i) {
            for (j = 0; j < itemKinds.length; ++j) {
                if (itemDrops[i] == itemKinds[j]) {
                    ++itemAmounts[j];
                }
            }
        }

        // 7.2: 分配道具
        for (i = 0; i < itemKinds.length; ++i) {
            buffer.append("\u83b7\u5f97:");
            // Item display text comes from stringsMode1 in the same way.
            buffer.append(DataLoader.stringsMode1[itemKinds[i]][0]);
            buffer.append('X');
            buffer.append(itemAmounts[i]);
            buffer.append('|');
            this.addItem(itemKinds[i], itemAmounts[i]);
        }

        // 步骤8: 显示奖励对话框
        if (buffer.length() > 0) {
            GameUi.showTitledMessage(Game.graphics, "\u6218\u6597\u5956\u52b1", buffer.toString());
        }

        // 步骤9: 闪烁屏幕
        GameUi.drawBattleFrames(1);

    }

    /**
     * 准备回合 - 计算行动顺序
     *
     * 逻辑说明:
     * - 使用所有队伍成员数值的平均值
     */
	public void prepareTurn() {
        int totalTurns;
        // Local variables
        int i;
        PlayerCharacter[] aliveMembers = this.getActiveUnits(false);

        // 步骤1: 安全检查 - 队伍为空
        if (aliveMembers.length == 0) {
            return;
        }

        // 步骤2: 累加队伍成员数值
        totalTurns = 0;
        for (i = 0; i < aliveMembers.length; ++i) {
            totalTurns += aliveMembers[i].stateCode;
            if (aliveMembers[i].type != 0) {
                ;
            }
        }
        this.tickStep = totalTurns / aliveMembers.length;
    }

	/**
	 * Reads the roster from the global Game.playerState rather than this object. Only the first
	 * unitCount slots are checked, and only those with inLineup set. As a side effect it sets
	 * activeCount to the size of the result.
	 */
	public PlayerCharacter[] getActiveUnits(boolean onlyAlive) {
        Vector vector = new Vector(3);
        int i;

        // 遍历所有角色，筛选激活的角色
        for (i = 0; i < this.unitCount; i++) {
            PlayerCharacter unit = Game.playerState.units2[i];
            if (unit.inLineup) {
                if (!onlyAlive || unit.alive) {
                    vector.addElement(unit);
                }
            }
        }

        PlayerCharacter[] result = new PlayerCharacter[vector.size()];

        // 转换为数组
        for (i = 0; i < vector.size(); i++) {
            result[i] = (PlayerCharacter) vector.elementAt(i);
        }

        super.activeCount = (short) result.length;

        // With two or more members, the first two are swapped: lineup types 0,1,2 come back in the
        // order 1,0,2.
        if (super.activeCount >= 2) {
            PlayerCharacter temp = result[0];
            result[0] = result[1];
            result[1] = temp;
        }

        return result;
    }
	/**
	 * Sets the base group's units to every lineup member, fallen or not.
	 */
	public void refreshActiveUnits() {
        this.units = this.getActiveUnits(false);
    }

	/**
	 * Resets the inventories from the game defaults and leaves a single party member. Gold and
	 * units2 are not changed here.
	 */
	public void loadDefaults() {
		this.itemIds = GameUtils.cloneShorts(Game.defaultItemIds);
        this.itemCounts = GameUtils.cloneShorts(Game.defaultItemCounts);
        this.skillIds = GameUtils.cloneShorts(Game.defaultSkillIds);
        this.skillCounts = GameUtils.cloneShorts(Game.defaultSkillCounts);
        this.unitCount = 1;
	}

	/**
	 * Offers the units that have not acted and pass canDo(minCount). Returns null when none
	 * qualify, when the selection is cancelled, or when it returns empty; otherwise it returns the
	 * first unit chosen.
	 */
	public BattleUnit pickUnit(int minCount) {
		Vector included = new Vector(3);
		int i;
		for (i = 0; i < units.length; ++i) {
			if (!units[i].hasActed && units[i].canDo(minCount)) {
				included.addElement(units[i]);
			}
		}
		BattleUnit[] candidates = new BattleUnit[included.size()];
		for (i = 0; i < included.size(); ++i) {
			candidates[i] = (BattleUnit) included.elementAt(i);
		}
		if (included.size() <= 0) {
			return null;
		}
		GameUi.setTopBarText("\u9009\u62e9\u51fa\u624b\u4eba\u7269");
		BattleUnit[] result = GameUi.selectTargets(candidates, 1, false);
		if (result == null) {
			return null;
		}
		if (result.length > 0) {
			return result[0];
		}
		return null;

	}

	/**
	 * Counts of zero or less are ignored. An existing id gets the count added and is clamped to
	 * 99, so 90 + 20 is stored as 99. A new id is appended at the end of both arrays, with its
	 * count clamped the same way.
	 */
	public void addItem(int itemId, int count) {
        // Local variables
        int i;
        short[] newItemIds;
        short[] newItemCounts;

        // 步骤1: 安全检查 - 数量必须为正数
        if (count <= 0) {
            return;
        }

        // 步骤2: 查找是否已存在该道具
        for (i = 0; i < this.itemIds.length; ++i) {
            if (itemId == this.itemIds[i]) {
                // A compound assignment on a short narrows the sum back to short before the clamp.
                this.itemCounts[i] += count;
                this.itemCounts[i] = (short) GameUtils.clampToBounds(this.itemCounts[i], 0, 99);
                return;
            }
        }

        // 步骤3: 扩展数组
        newItemIds = new short[this.itemIds.length + 1];
        newItemCounts = new short[newItemIds.length];

        // 步骤4: 复制数据
        GameUtils.copyArray(this.itemCounts, 0, newItemCounts, 0, this.itemCounts.length);
        newItemCounts[newItemIds.length - 1] = (short) count;
        newItemCounts[newItemIds.length - 1] = (short) GameUtils.clampToBounds(newItemCounts[newItemIds.length - 1], 0, 99);
        GameUtils.copyArray(this.itemIds, 0, newItemIds, 0, this.itemIds.length);

        // 步骤5: 添加新道具
        newItemIds[newItemIds.length - 1] = (short) itemId;

        // 步骤6: 更新数据
        this.itemIds = newItemIds;
        this.itemCounts = newItemCounts;
    }

	/**
	 * Subtracts from the matching entry. Once the count reaches zero or less, the entry is shifted
	 * out of both arrays and they shrink by one, so stock 3 minus 5 removes the item entirely. An
	 * id that is not held leaves everything unchanged.
	 */
	public void removeItem(int itemId, int count) {
        // Local variables
        int i, j;
        short[] newItemIds;
        short[] newItemCounts;

        // 步骤1: 查找道具
        for (i = 0; i < this.itemIds.length; ++i) {
            if (itemId == this.itemIds[i]) {
                // 步骤2: 减少数量
                this.itemCounts[i] -= count;

                // 步骤3: 数量为0，移除道具
                if (this.itemCounts[i] <= 0) {
                    // 步骤4: 移动数组元素
                    for (j = i; j < this.itemIds.length - 1; ++j) {
                        this.itemIds[j] = this.itemIds[j + 1];
                        this.itemCounts[j] = this.itemCounts[j + 1];
                    }

                    // 步骤5: 创建新数组
                    newItemIds = new short[this.itemIds.length - 1];
                    newItemCounts = new short[newItemIds.length];

                    // 步骤6: 复制数据
                    GameUtils.copyArray(this.itemCounts, 0, newItemCounts, 0, newItemCounts.length);
                    GameUtils.copyArray(this.itemIds, 0, newItemIds, 0, newItemIds.length);

                    // 步骤7: 更新数据
                    this.itemCounts = newItemCounts;
                    this.itemIds = newItemIds;
                }
                return;
            }
        }
    }

	/**
	 * The card version of addItem: it also rejects a negative cardId, adds to an existing entry
	 * with a clamp to 0..99, and otherwise appends a new entry.
	 */
	public void addCard(int cardId, int cardCount) {
        // Local variables
        int i;
        short[] newCardIds;
        short[] newCardCounts;

        // 步骤1: 安全检查
        if (cardCount <= 0 || cardId < 0) {
            return;
        }

        // 步骤2: 查找是否已存在该卡片
        for (i = 0; i < this.skillIds.length; ++i) {
            if (cardId == this.skillIds[i]) {
                this.skillCounts[i] += cardCount;
                this.skillCounts[i] = (short) GameUtils.clampToBounds(this.skillCounts[i], 0, 99);
                return;
            }
        }

        // 步骤3: 扩展数组
        newCardIds = new short[this.skillIds.length + 1];
        newCardCounts = new short[newCardIds.length];

        // 步骤4: 复制数据
        GameUtils.copyArray(this.skillCounts, 0, newCardCounts, 0, this.skillCounts.length);
        newCardCounts[newCardIds.length - 1] = (short) cardCount;
        newCardCounts[newCardIds.length - 1] = (short) GameUtils.clampToBounds(newCardCounts[newCardIds.length - 1], 0, 99);
        GameUtils.copyArray(this.skillIds, 0, newCardIds, 0, this.skillIds.length);

        // 步骤5: 添加新卡片
        newCardIds[newCardIds.length - 1] = (short) cardId;

        // 步骤6: 更新数据
        this.skillIds = newCardIds;
        this.skillCounts = newCardCounts;
    }

	/**
	 * The card version of removeItem: the entry is removed from both card arrays once its count
	 * drops to zero or below.
	 */
	public void removeCard(short cardId, int cardCount) {
        // Local variables
        int i, j;
        short[] newCardIds;
        short[] newCardCounts;

        // 步骤1: 查找卡片
        for (i = 0; i < this.skillIds.length; ++i) {
            if (cardId == this.skillIds[i]) {
                // 步骤2: 减少数量
                this.skillCounts[i] -= cardCount;

                // 步骤3: 数量为0，移除卡片
                if (this.skillCounts[i] <= 0) {
                    // 步骤4: 移动数组元素
                    for (j = i; j < this.skillIds.length - 1; ++j) {
                        this.skillIds[j] = this.skillIds[j + 1];
                        this.skillCounts[j] = this.skillCounts[j + 1];
                    }

                    // 步骤5: 创建新数组
                    newCardIds = new short[this.skillIds.length - 1];
                    newCardCounts = new short[newCardIds.length];

                    // 步骤6: 复制数据
                    GameUtils.copyArray(this.skillCounts, 0, newCardCounts, 0, newCardCounts.length);
                    GameUtils.copyArray(this.skillIds, 0, newCardIds, 0, newCardIds.length);

                    // 步骤7: 更新数据
                    this.skillCounts = newCardCounts;
                    this.skillIds = newCardIds;
                }
                return;
            }
        }
    }

  //是来检测 卡牌 类型0 和道具类型1 的
	public int getCardCount(int kind, int id) {
        int result = 0;
        if (kind == 0) {
            for (int i = 0; i < this.skillIds.length; ++i) {
                if (this.skillIds[i] == id) {
                    result = this.skillCounts[i];
                    break;
                }
            }
        } else if (kind == 1) {
            for (int i = 0; i < this.itemIds.length; ++i) {
                if (this.itemIds[i] == id) {
                    result = this.itemCounts[i];
                    break;
                }
            }
        }
        return result;
    }

	/**
	 * Returns the held count when owned is true; otherwise it returns 99 minus that count, the
	 * room left under the 99 cap. Example: stock 40 returns 59. An id that is not held counts as
	 * 0, so it gives 0 or 99.
	 */
	public int getStockValue(int id, int kind, boolean owned) {
        short count = 0;
      
        switch (kind) {
            case 0: {
                int i = 0;
                while (i < this.skillIds.length) {
                    if (id == this.skillIds[i]) {
                        count = this.skillCounts[i];
                        return owned ? count : 99 - count;
                    }
                    ++i;
                }
                break;
            }
            case 1: {
                int i = 0;
                while (i < this.itemIds.length) {
                    if (id == this.itemIds[i]) {
                        count = this.itemCounts[i];
                        return owned ? count : 99 - count;
                    }
                    ++i;
                }
            }
        }

        return owned ? count : 99 - count;
    }

	/**
	 * Write order: item count, then an id/count pair per item; card count, then an id/count pair
	 * per card; gold as an int; unitCount as a byte; a type byte for every units2 slot; then each
	 * unit's own data. load must read in exactly this order.
	 */
	public void save(DataOutputStream dataOutput) {
		try {
			dataOutput.writeShort(this.itemIds.length);
			
			for(int i = 0; i < this.itemIds.length; ++i) {
				dataOutput.writeShort(this.itemIds[i]);
				dataOutput.writeShort(this.itemCounts[i]);
			}
			
			dataOutput.writeShort(this.skillIds.length);
			
			for(int i = 0; i < this.skillIds.length; ++i) {
				dataOutput.writeShort(this.skillIds[i]);
				dataOutput.writeShort(this.skillCounts[i]);
			}
			
			dataOutput.writeInt(this.gold);
			dataOutput.writeByte(this.unitCount);
			
			int i;
			for(i = 0; i < this.units2.length; ++i) {
				dataOutput.writeByte(this.units2[i].type);
			}
			
			for(i = 0; i < this.units2.length; ++i) {
				this.units2[i].save(dataOutput);
			}
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Reads in the same order as save but always expects exactly three unit slots. units2 is
	 * rebuilt from Game.characters by the saved type, and each character then reads its own data
	 * from the stream.
	 */
	public void load(DataInputStream dataInput) {
		try {
			this.itemIds = new short[dataInput.readShort()];
			this.itemCounts = new short[this.itemIds.length];
			
			for(int i = 0; i < this.itemIds.length; ++i) {
				this.itemIds[i] = dataInput.readShort();
				this.itemCounts[i] = dataInput.readShort();
			}

			this.skillIds = new short[dataInput.readShort()];
			this.skillCounts = new short[this.skillIds.length];
			
			for(int i = 0; i < this.skillIds.length; ++i) {
				this.skillIds[i] = dataInput.readShort();
				this.skillCounts[i] = dataInput.readShort();
			}

			this.gold = dataInput.readInt();
			this.unitCount = dataInput.readByte();
			int i;
			short[] tempUnitIds = new short[3];
			
			for(i = 0; i < tempUnitIds.length; ++i) {
				tempUnitIds[i] = dataInput.readByte();
			}

			this.units2 = new PlayerCharacter[3];
			skillUpgradeReady = false;
			
			for(i = 0; i < this.units2.length; ++i) {
				this.units2[i] = Game.characters[tempUnitIds[i]];
				this.units2[i].load(dataInput);
			}
		} catch (IOException e) {
			;
		}

	}
	
	
	//下面就是 队伍处理
	public void activateUnit(int id) {
		int i;
		for (i = 0; i < this.unitCount; ++i) {
			if (this.units2[i].type == id) {
				return;
			}
		}
		if (this.getActiveUnits(false).length < 3) {
			(Game.characters[id]).inLineup = true;
		} else {
			(Game.characters[id]).inLineup = false;
		}
		i = id;
		(Game.stage.partners[id]).inParty = true;
		// Moves the character into slot unitCount by swapping it with the slot where it is found.
		// This needs unitCount to be below units2.length.
		if (id != this.units2[this.unitCount].type) {
			PlayerCharacter swap;
			int slot;
			for (slot = this.unitCount; slot < this.units2.length; slot++) {
				if (id == this.units2[slot].type) {
					i = (byte) slot;
					break;
				}
			}
			swap = this.units2[this.unitCount];
			this.units2[this.unitCount] = this.units2[i];
			this.units2[i] = swap;
		}
		i = this.unitCount++;
		PlayerCharacter swap;
		int j = 0;
		// Bubble sort of the member slots by ascending type. Example: types [2,1,0] with unitCount
		// just raised to 2 become [1,2,0].
		while (j < this.unitCount) {
			int k = this.unitCount - 1;
			while (k > j) {
				if (this.units2[k].type < this.units2[k - 1].type) {
					swap = this.units2[k];
					this.units2[k] = this.units2[k - 1];
					this.units2[k - 1] = swap;
				}
				k--;
			}
			j++;
		}
		for (j = 0; j < this.units2.length; ++j) {
			if (j < this.unitCount) {
			}
		}

	}

	/**
	 * Clears the partner's inParty flag even when the id is not a member. A member is shifted out
	 * of the member slots and parked at index unitCount-1, so it stays in units2 after the
	 * members. Example: [0,1,2] minus 1 gives [0,2,1] with unitCount 2.
	 */
	public void deactivateUnit(short id) {
		
		int slot = this.findUnitSlot(id);
		Game.stage.partners[id].inParty = false;
		if (slot < 0) {
			return;
		}
		PlayerCharacter removed = this.units2[slot];
		for (int i = slot; i < this.unitCount - 1; ++i) {
			this.units2[i] = this.units2[i + 1];
		}

		this.units2[this.unitCount - 1] = removed;
		--this.unitCount;
		this.refreshActiveUnits();
	}

	/**
	 * Searches only the member slots and returns -1 for a non-member.
	 */
	public int findUnitSlot(short id) {
		int slot = -1;

		for (int i = 0; i < this.unitCount; ++i) {
			if (this.units2[i].type == id) {
				slot = i;
				break;
			}
		}

		return slot;
	}

	/**
	 * Puts the owned count into each catalogue entry's turnOrder before the type test, so every
	 * card that is looked up gets it, whether it matches or not.
	 */
	public UnitData[] getCardsOfTypes(int[] types) {
		Vector list = new Vector();
		for (int i = 0; i < this.skillIds.length; ++i) {
			UnitData entry = DataLoader.getEntry(0, this.skillIds[i]);
			entry.turnOrder = this.skillCounts[i];

			for (int j = 0; j < types.length; ++j) {
				if (types[j] == entry.type) {
					list.addElement(entry);
					break;
				}
			}
		}
		return this.toArray(list);
	}

	private UnitData[] toArray(Vector list) {
		UnitData[] result = new UnitData[list.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (UnitData) list.elementAt(i);
		}
		return result;
	}

	/**
	 * Scans the whole card catalogue, not just owned cards, for entries of type 5.
	 */
	public UnitData[] getEquipmentSets() {
		Vector list = new Vector();

		for(int i = 0; i < DataLoader.entryCount0; ++i) {
			UnitData entry = DataLoader.getEntry(0, i);
			if (entry.type == (byte)5) {
				list.addElement(entry);
			}
		}

		return this.toArray(list);
	}

	// 按类型筛选背包中的道具
	public UnitData[] getFilteredItems(int[] types, boolean includeEquip, boolean includeType3) {
		Vector list = new Vector();

		for(int i = 0; i < this.itemIds.length; ++i) {
			UnitData entry = DataLoader.getEntry(1, this.itemIds[i]);
			// Because && binds tighter than ||, an item passes when includeEquip is set, or when
			// its type is neither 0 nor 2, or when it is usable outside battle. Example: a type 2
			// item with both flags false is left out.
			if (includeEquip || entry.type != (byte)0 && entry.type != (byte)2 || entry.usableOutsideBattle) {
				if (includeType3 || entry.type != (byte)3) {
                    entry.turnOrder = this.itemCounts[i];

					if(GameUtils.indexOfValue(entry.type, types) >= 0) {
						list.addElement(entry);
					}
				}
			}
		}
		return this.toArray(list);
	}

	public boolean tradeItem(UnitData data, boolean selling, int n) {
        // Selling uses sellPrice; buying uses cost divided by priceUnit. endY 0 selects the card
        // inventory, any other value selects items, and data.level is the id. The global
        // Game.playerState is used rather than this object.
        int price = selling ? data.sellPrice : data.cost / Game.priceUnit;
        byte id = data.endY;
        PlayerState playerState = Game.playerState;
      
        if (selling) {
			playerState.addGold(price * n);
			if (id == 0) {
				playerState.removeCard(data.level, n);
			} else {
				playerState.removeItem(data.level, n);
			}
			GameUi.showMessage(Game.graphics,
					"\u552e\u51fa#1" + data.name + "#0" + n + "\u4e2a!|\u83b7\u5f97#1" + price * n + "#0\u94f6!", 20,
					0);
        } else {
			// Only a purchase can fail, when spendGold cannot collect the total; a sale always
			// returns true.
			if (!playerState.spendGold(price * n)) {
				return false;
			}
			if (id == 0) {
				playerState.addCard(data.level, n);
			} else {
				playerState.addItem(data.level, n);
			}
			GameUi.showMessage(Game.graphics,
					"\u83b7\u5f97#1" + data.name + "#0" + n + "\u4e2a!", 20, 0);
        }
        return true;
    }

	/**
	 * Returns every party member from the global state, regardless of lineup or alive status.
	 */
	public PlayerCharacter[] getAllUnits() {
		PlayerCharacter[] result = new PlayerCharacter[Game.playerState.unitCount];

		for(int i = 0; i < result.length; ++i) {
			result[i] = Game.playerState.units2[i];
		}

		return result;
	}

	/**
	 * Target mode 2 applies the item to every member; any other mode asks for one hero and rejects
	 * a fallen hero unless usableOnFallen is set.
	 */
	public boolean useOnTeam(UnitData item) {
		PlayerCharacter[] targets = null;
		boolean unitUsed = false;
		if (item.targetMode == 2) {
			targets = Game.playerState.getAllUnits();
		} else {
			PlayerCharacter selectedUnit = GameUi.chooseHero();
			if (selectedUnit != null && !item.usableOnFallen && !selectedUnit.alive) {
				GameUi.showMessage(Game.graphics, selectedUnit.name + "\u5df2\u7ecf\u9635\u4ea1",
						15, 0);
				return false;
			}

			if (selectedUnit != null) {
				targets = new PlayerCharacter[] { selectedUnit };
			}
		}
		if (targets != null && targets.length > 0) {
			// HP and MP are recorded before the item is used so that showGrowth can show the
			// change.
			int[] hpBefore = new int[targets.length];
			int[] mpBefore = new int[targets.length];

			for (int i = 0; i < targets.length; ++i) {
				hpBefore[i] = targets[i].hp;
				mpBefore[i] = targets[i].mp;
				if (targets[i].useItem(Game.playerState, item)) {
					unitUsed = true;
				}
			}
			// The item is used up only once in total, and only if at least one target accepted it.
			// If none did, the first target's lastMessage explains why.
			if (!unitUsed) {
				GameUi.showMessage(Game.graphics, targets[0].lastMessage, -1, 0);
				return false;
			} else {
				GameUi.showGrowth(targets, hpBefore, mpBefore);
				Game.playerState.removeItem(item.level, 1);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Opening is allowed only if units2[0].canUse(1, pack) passes. The pack's arrays are read as
	 * rewards: skillLevels[0] is experience for every party member, skillIds[0] is gold,
	 * itemIds/itemCounts are items and buffIds/buffTurns are cards. Each reward is granted only
	 * when its first value is positive, and one pack is then removed from the items.
	 */
	public void openPack(UnitData pack) {
		if (!this.units2[0].canUse(1, pack)) {
			GameUi.showMessage(Game.graphics, this.units2[0].lastMessage, 20, 0);
		} else {
			GameUi.showMessage(Game.graphics, "\u6253\u5f00" + pack.name, 15, 0);
			int i;
			if (pack.skillLevels != null && pack.skillLevels[0] > 0) {
				GameUi.showMessage(Game.graphics, "\u83b7\u5f97" + pack.skillLevels[0] + "\u70b9\u7ecf\u9a8c", 15,
						0);

				for (i = 0; i < this.unitCount; ++i) {
					this.units2[i].addExperience(pack.skillLevels[0], false);
				}
			}
			if (pack.skillIds != null && pack.skillIds[0] > 0) {
				GameUi.showMessage(Game.graphics, "\u83b7\u5f97" + pack.skillIds[0] + "\u94f6\u4e24", 15, 0);
				this.addGold(pack.skillIds[0]);
			}

			UnitData entry;
			if (pack.itemCounts != null && pack.itemCounts[0] > 0) {
				for (i = 0; i < pack.itemCounts.length; ++i) {
					entry = DataLoader.getEntry(1, pack.itemIds[i]);
					GameUi.showMessage(Game.graphics,
							"\u83b7\u5f97" + entry.name + "X" + pack.itemCounts[i], 15, 0);
					this.addItem(pack.itemIds[i], pack.itemCounts[i]);
				}
			}
			if (pack.buffTurns != null && pack.buffTurns[0] > 0) {
				for (i = 0; i < pack.buffTurns.length; ++i) {
					entry = DataLoader.getEntry(0, pack.buffIds[i]);
					GameUi.showMessage(Game.graphics,
							"\u83b7\u5f97" + entry.name + "X" + pack.buffTurns[i], 15,
							0);
					this.addCard(pack.buffIds[i], pack.buffTurns[i]);
				}
			}
			this.removeItem(pack.level, 1);
		}
	}

	/**
	 * Clears the static flag before each member runs its own check.
	 */
	public void checkSkillUpgrades() {
		skillUpgradeReady = false;

		for (int i = 0; i < this.unitCount; ++i) {
			this.units2[i].checkSkillUpgrades();
		}

	}
}
