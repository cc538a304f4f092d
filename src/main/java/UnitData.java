/**
 * 战斗单元数据
 * 封装了单位的静态属性和动态属性。
 */
public class UnitData {

	/** 单位名称 */
	public String name = null;
	/** 单位类型 */
	public byte type = 0;
	/** 描述文本 */
	public String desc = null;
	/** 等级 */
	public short level = 0;
	/** 品阶 */
	public byte rank = 0;
	/** 消耗/费用 */
	public short cost = 0;
	/** 卖出价格 */
	public short sellPrice = 0;
	/** 攻击力 */
	public short attack = 0;
	/** 防御力 */
	public short defense = 0;
	/** 目标范围 */
	public byte targetMode = 0;
	/** 攻击范围 */
	public byte range = 0;
	/** 激活标志 */
	public boolean active = false;
	/** 锁定标志 */
	public boolean locked = false;
	/** 状态标志 */
	public byte state = 0;
	/** 经验值 */
	public short exp = 0;
	/** 元素属性 */
	public byte element = 0;
	/** 当前魔法值 */
	public short mp = 0;
	/** 阵营 */
	public byte camp = 0;
	/** 最大生命值 */
	public short maxHp = 0;
	/** 存活标志 */
	public boolean alive = false;
	/** 解除中毒/灼烧 */
	public boolean curesBurn = false;
	/** 解除混乱 */
	public boolean curesConfusion = false;
	/** 定身/晕眩标志 */
	public boolean stunned = false;
	/** 最大魔法值 */
	public short maxMp = 0;
	/** 技能ID列表 */
	public short[] skillIds = null;
	/** 技能等级列表 */
	public short[] skillLevels = null;
	/** 携带物品ID列表 */
	public short[] itemIds = null;
	/** 物品数量列表 */
	public short[] itemCounts = null;
	/** Buff效果ID列表 */
	public short[] buffIds = null;
	/** Buff持续回合列表 */
	public short[] buffTurns = null;
	/** 力量属性 */
	public short str = 0;
	/** 敏捷属性 */
	public short agi = 0;
	/** 智力属性 */
	public short intel = 0;
	/** 幸运属性 */
	public short luck = 0;
	/** 闪避率 */
	public short dodge = 0;
	/** 暴击率 */
	public short crit = 0;
	/** 抗性 */
	public short resist = 0;
	/** 穿透力 */
	public short pierce = 0;
	/** 装备ID列表 */
	public short[] equipIds = null;
	/** 装备等级列表 */
	public short[] equipLevels = null;
	/** X网格坐标 */
	public byte gridX = 0;
	/** Y网格坐标 */
	public byte gridY = 0;
	/** 朝向方向 */
	public byte facing = 0;
	/** 移动范围 */
	public short moveRange = 0;
	/** 当前帧索引 */
	public byte frame = 0;
	/** 动画帧索引 */
	public byte animFrame = 0;
	/** 精灵资源ID */
	public short spriteId = 0;
	/** 当前动作ID */
	public byte actionId = 0;
	/** 目标X坐标 */
	public short targetX = 0;
	/** 目标Y坐标 */
	public byte targetY = 0;
	/** 冷却回合 */
	public short cooldown = 0;
	/** 移动步数 */
	public short stepCount = 0;
	/** 等待时间 */
	public short waitTime = 0;
	/** 命中标志 */
	public byte hitFlag = 0;
	/** 被动技能ID列表 */
	public short[] passiveIds = null;
	/** 怒气/连击数 */
	public short rageCount = 0;
	/** 连击数 */
	public short comboCount = 0;
	/** 階位等级 */
	public byte tier = 0;
	/** 护盾值 */
	public short shieldValue = 0;
	/** 武器类型 */
	public byte weaponType = 0;
	/** 掉落奖励 */
	public short drops = 0;
	/** AI行为类型 */
	public byte aiType = 0;
	/** 技能威力加成 */
	public short skillPower = 0;
	/** 治疗量 */
	public short healAmount = 0;
	/** 金币奖励 */
	public short goldReward = 0;
	/** 经验奖励 */
	public short expReward = 0;
	/** 逃跑概率 */
	public short fleeChance = 0;
	/** 无敌标志 */
	public boolean invincible = false;
	/** 沉默标志 */
	public boolean silenced = false;
	/** 混乱标志 */
	public boolean confused = false;
	/** 睡眠标志 */
	public boolean asleep = false;
	/** 中毒标志 */
	public boolean poisoned = false;
	/** 形态ID */
	public byte shapeId = 0;
	/** 动画播放速度 */
	public byte animSpeed = 0;
	/** 音效ID */
	public byte sound = 0;
	/** Boss阶段 */
	public short bossPhase = 0;
	/** 最小伤害 */
	public short minDamage = 0;
	/** 最大伤害 */
	public short maxDamage = 0;
	/** 最小治疗量 */
	public short minHeal = 0;
	/** 命中次数 */
	public byte hitCount = 0;
	/** 暴击次数 */
	public byte critCount = 0;
	/** 结束Y坐标 */
	public byte endY = 0;
	/** 死亡标志 */
	public boolean dead = false;
	/** 起始X坐标 */
	public short startX = 0;
	/** 起始Y坐标 */
	public short startY = 0;
	/** 结束X坐标 */
	public short endX = 0;
	/** 通用标志位 */
	public byte flag = 0;
	/** 回合顺序 */
	public short turnOrder = 0;
	/** 唯一标识符 */
	public int uid = 0;
	/** 随机种子 */
	public int seed = 0;
	/** 可见标志 */
	public boolean visible = true;
	/** 可选中标志 */
	public boolean selectable = false;
	/** 可作用于阵亡者 */
	public boolean usableOnFallen = false;
	/** 非战斗中可用 */
	public boolean usableOutsideBattle = false;
	/** 图标序号 */
	public short iconId = -1;
	/** 恢复生命/精气/怒气百分比 */
	public short hpPercent = 0;
	/**
	 * Restore values come in hp, mp and rage triples, one field for each resource.
	 */
	public short mpPercent = 0;
	public short ragePercent = 0;
	/** 恢复生命/精气/怒气数值 */
	public short hpAmount = 0;
	/**
	 * Flat amounts kept apart from the percentages above. As shorts they top out at 32767.
	 */
	public short mpAmount = 0;
	public short rageAmount = 0;
	/** 使用后结束回合 */
	public boolean consumesTurn = false;
	/** 解除定身 */
	public boolean curesFreeze = false;
	/** 逃跑 */
	public boolean flee = false;
	/** 技能书所学技能 */
	public short skillId = -1;
	/** 使用等级 */
	public short useLevel = 0;
	/** 职业限制（0 不限，否则角色类型+1） */
	public byte classRestriction = 0;
	/** 附加效果目标（0 攻击目标） */
	public byte targetType = 0;
	/** 附加效果（1 冰冻 2 灼烧 3 混乱） */
	public byte effectType = 0;
	/** 附加效果几率/回合 */
	public short effectPower = 0;
	/**
	 * The second half of the effectPower and effectTurns pair described above.
	 */
	public short effectTurns = 0;
	/** 套装部件 */
	public short[] setPieceIds = null;
	/** 技能消耗（负数）：生命/精气/怒气 */
	public short hpCost = 0;
	/**
	 * The costs are shorts, so the largest magnitude they can hold is 32768, stored as -32768.
	 */
	public short mpCost = 0;
	public short rageCost = 0;
	/** 技能消耗百分比（负数） */
	public short hpCostPercent = 0;
	/**
	 * Percentage counterparts of hpCost, mpCost and rageCost, kept in the same hp, mp, rage order.
	 */
	public short mpCostPercent = 0;
	public short rageCostPercent = 0;
	/** 施法动画 */
	public short fortuneMax = -1;
	/** 演出时机 */
	public byte seedMode = 0;
	/** 消耗类型（0 精气 1 怒气） */
	public byte costType = 0;
	/** 伤害加成百分比/数值 */
	public short damagePercent = 0;
	/**
	 * The flat counterpart of damagePercent, kept as a separate field.
	 */
	public short damageBonus = 0;
	/** 状态回合 */
	public short burnTurns = 0;
	/**
	 * Battle.endBattle zeroes burnTurns on each player unit, but statusTurns is not touched there.
	 */
	public short statusTurns = 0;
	/** 升级：需要等级/前一级/下一级/花费 */
	public short learnLevel = 0;
	/**
	 * Starts at -1, like skillId and iconId, rather than 0.
	 */
	public short previousLevelId = -1;
	/**
	 * Also starts at -1, unlike learnLevel and learnCost, which start at 0.
	 */
	public short linkedSkillId = -1;
	public short learnCost = 0;
}
