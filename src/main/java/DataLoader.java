/*
 * Loads binary tables of game entries into static arrays for three modes (0, 1 and 2) and builds
 * UnitData objects from them. loadTable reads a resource into staging arrays through
 * allocateStaging and readEntry, then activateMode hands those arrays to the chosen mode's tables.
 * getEntry points shared static row fields at one entry and createEntry turns those rows into a
 * UnitData; the mode and the entry's first trailing byte decide which row slots go to which
 * fields. The list methods call getEntry once per entry, so each call overwrites the shared rows,
 * and every field here is static and shared by all callers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class DataLoader {
    /**
     * Rows of the entry last selected by getEntry; createEntry reads these instead of taking them
     * as arguments, so getEntry must set them first, and each later call replaces them.
     */
    public static short[] shortRow = null;
    public static int[] intRow = null;
    public static boolean[] boolRow = null;
    public static short[][] shortTable = (short[][]) null;
    public static byte[] byteRow = null;
    public static String[] stringRow = null;
    public static byte[][] byteTable = (byte[][]) null;
    public static byte[] typeRow = null;
    /**
     * Mode 1 tables: entryCount1 is the count loadTable read, and each table below is indexed by
     * entry number and holds that entry's list of the matching kind, as handed over from staging.
     */
    public static int entryCount1 = 0;
    public static short[][] shortsMode1 = (short[][]) null;
    public static int[][] intsMode1 = (int[][]) null;
    public static boolean[][] boolsMode1 = (boolean[][]) null;
    public static short[][][] shortTablesMode1 = (short[][][]) null;
    public static byte[][] bytesMode1 = (byte[][]) null;
    public static String[][] stringsMode1 = (String[][]) null;
    public static byte[][][] byteTablesMode1 = (byte[][][]) null;
    public static byte[][] typesMode1 = (byte[][]) null;
    /**
     * Mode 0 tables, laid out the same way as the mode 1 tables above.
     */
    public static int entryCount0 = 0;
    public static short[][] shortsMode0 = (short[][]) null;
    public static int[][] intsMode0 = (int[][]) null;
    public static boolean[][] boolsMode0 = (boolean[][]) null;
    public static short[][][] shortTablesMode0 = (short[][][]) null;
    public static byte[][] bytesMode0 = (byte[][]) null;
    public static String[][] stringsMode0 = (String[][]) null;
    public static byte[][][] byteTablesMode0 = (byte[][][]) null;
    public static byte[][] typesMode0 = (byte[][]) null;
    /**
     * Mode 2 tables, laid out the same way as the mode 1 tables above.
     */
    public static int entryCount2 = 0;
    public static short[][] shortsMode2 = (short[][]) null;
    public static int[][] intsMode2 = (int[][]) null;
    public static boolean[][] boolsMode2 = (boolean[][]) null;
    public static short[][][] shortTablesMode2 = (short[][][]) null;
    public static byte[][] bytesMode2 = (byte[][]) null;
    public static String[][] stringsMode2 = (String[][]) null;
    public static byte[][][] byteTablesMode2 = (byte[][][]) null;
    public static byte[][] typesMode2 = (byte[][]) null;
    public static String[][] unusedStrings = (String[][]) null;
    public static byte[] spareBytes = null;
    /**
     * Staging tables that readEntry fills; activateMode passes these same array objects to one
     * mode, and the next allocateStaging makes new ones instead of reusing them, so a mode that is
     * already loaded keeps its tables.
     */
    public static short[][] stagedShorts = (short[][]) null;
    public static int[][] stagedInts = (int[][]) null;
    public static boolean[][] stagedBools = (boolean[][]) null;
    public static short[][][] stagedShortTables = (short[][][]) null;
    public static byte[][] stagedTypes = (byte[][]) null;
    public static String[][] stagedStrings = (String[][]) null;
    public static byte[][][] stagedByteTables = (byte[][][]) null;
    public static byte[][] stagedCodes = (byte[][]) null;
    private static int spareCount = 0;

    /**
     * Reads a resource whose first short is the entry count, followed by that many records in the
     * layout readEntry expects. The count is stored only for modes 0 to 2, and it is stored before
     * any record is read. For any other mode the records still go into staging, but activateMode
     * does nothing with them. If an IOException occurs part way, the catch returns quietly and
     * activateMode is skipped, so the mode keeps its previous arrays while its count already holds
     * the new value.
     */
    public static void loadTable(String path, int mode) {
        // path.getClass() is String.class, so the lookup goes through that class's
        // getResourceAsStream; a leading slash makes the name absolute rather than relative to
        // that class's package.
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            // readShort is signed, so a stored count above 32767 arrives negative; allocateStaging
            // then throws NegativeArraySizeException, which the IOException catch does not handle.
            short count = stream.readShort();
            switch (mode) {
                case 0:
                    entryCount0 = count;
                    break;
                case 1:
                    entryCount1 = count;
                    break;
                case 2:
                    entryCount2 = count;
                    break;
            }
            // Staging must exist before readEntry writes into it by index; because fresh arrays
            // are allocated here, the arrays of an earlier activated mode are left alone.
            allocateStaging(count);
            for (int index = 0; index < count; index++) {
                readEntry(index, stream, mode);
            }
            // Reached only after all count records have been read without an exception.
            activateMode(mode);
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads one record into slot index of every staging array in a fixed order: a leading byte,
     * then counted lists of booleans, bytes, shorts, ints, byte lists, short lists, UTF strings
     * and finally bytes. Each count is one signed byte, so a list holds 0 to 127 items; a count
     * byte of 128 or more reads as negative and the allocation throws. Example: the bytes 5, 2, 1,
     * 0 give leading byte 5 and a two-item boolean list of true and false.
     */
    private static void readEntry(int index, DataInputStream stream, int mode) throws IOException {
        byte type = stream.readByte();
        // readBoolean treats any nonzero byte as true.
        stagedBools[index] = new boolean[stream.readByte()];
        for (int k = 0; k < stagedBools[index].length; k++) {
            stagedBools[index][k] = stream.readBoolean();
        }
        // slot 0 holds the leading byte read before the rest of the row
        stagedTypes[index] = new byte[stream.readByte() + 1];
        // Starts at 1 because the array has one extra slot for the leading byte; a count of 3
        // makes a 4-slot array, and the bytes go into slots 1 to 3.
        for (int k = 1; k < stagedTypes[index].length; k++) {
            stagedTypes[index][k] = stream.readByte();
        }
        // Stored only now because the array did not exist yet when this byte was read.
        stagedTypes[index][0] = type;
        stagedShorts[index] = new short[stream.readByte()];
        for (int k = 0; k < stagedShorts[index].length; k++) {
            stagedShorts[index][k] = stream.readShort();
        }
        stagedInts[index] = new int[stream.readByte()];
        for (int k = 0; k < stagedInts[index].length; k++) {
            stagedInts[index][k] = stream.readInt();
        }
        // A two-level list: an outer count, then for each inner list its own length byte followed
        // by that many bytes; the short lists below use the same scheme with shorts.
        stagedByteTables[index] = new byte[stream.readByte()][];
        for (int k = 0; k < stagedByteTables[index].length; k++) {
            stagedByteTables[index][k] = new byte[stream.readByte()];
            for (int m = 0; m < stagedByteTables[index][k].length; m++) {
                stagedByteTables[index][k][m] = stream.readByte();
            }
        }
        stagedShortTables[index] = new short[stream.readByte()][];
        for (int k = 0; k < stagedShortTables[index].length; k++) {
            stagedShortTables[index][k] = new short[stream.readByte()];
            for (int m = 0; m < stagedShortTables[index][k].length; m++) {
                stagedShortTables[index][k][m] = stream.readShort();
            }
        }
        stagedStrings[index] = new String[stream.readByte()];
        for (int k = 0; k < stagedStrings[index].length; k++) {
            // readUTF reads a two-byte length and then modified UTF-8 text, the format that
            // DataOutputStream.writeUTF writes.
            stagedStrings[index][k] = stream.readUTF();
        }
        // This last byte list becomes typeRow in getEntry, and its first element selects the
        // layout in createEntry, so every record needs at least one byte here or getEntry throws.
        stagedCodes[index] = new byte[stream.readByte()];
        for (int k = 0; k < stagedCodes[index].length; k++) {
            stagedCodes[index][k] = stream.readByte();
        }
    }

    /**
     * Hands the staging arrays to one mode by reference, not by copy; the mode keeps them because
     * the next allocateStaging replaces the staging fields with new arrays. Modes other than 0 to
     * 2 do nothing.
     */
    public static void activateMode(int mode) {
        switch (mode) {
            case 0:
                shortsMode0 = stagedShorts;
                intsMode0 = stagedInts;
                boolsMode0 = stagedBools;
                shortTablesMode0 = stagedShortTables;
                // The staged byte list that holds the leading byte in slot 0 becomes bytesMode*,
                // so byteRow[0] is that leading byte; the staged trailing byte list becomes
                // typesMode* and so typeRow.
                bytesMode0 = stagedTypes;
                stringsMode0 = stagedStrings;
                byteTablesMode0 = stagedByteTables;
                typesMode0 = stagedCodes;
                break;
            case 1:
                shortsMode1 = stagedShorts;
                intsMode1 = stagedInts;
                boolsMode1 = stagedBools;
                shortTablesMode1 = stagedShortTables;
                bytesMode1 = stagedTypes;
                stringsMode1 = stagedStrings;
                byteTablesMode1 = stagedByteTables;
                typesMode1 = stagedCodes;
                break;
            case 2:
                shortsMode2 = stagedShorts;
                intsMode2 = stagedInts;
                boolsMode2 = stagedBools;
                shortTablesMode2 = stagedShortTables;
                bytesMode2 = stagedTypes;
                stringsMode2 = stagedStrings;
                byteTablesMode2 = stagedByteTables;
                typesMode2 = stagedCodes;
                break;
        }
    }

    /**
     * Points the shared row fields at one entry of the given mode, then builds a UnitData from
     * them. The layout passed to createEntry is typeRow[0], the first of the entry's trailing
     * bytes. An index outside 0 to the mode's count minus one throws
     * ArrayIndexOutOfBoundsException, and for an unknown mode the rows keep whatever the previous
     * call left.
     */
    public static UnitData getEntry(int mode, int index) {
        switch (mode) {
            case 0:
                shortRow = shortsMode0[index];
                intRow = intsMode0[index];
                boolRow = boolsMode0[index];
                shortTable = shortTablesMode0[index];
                byteRow = bytesMode0[index];
                stringRow = stringsMode0[index];
                byteTable = byteTablesMode0[index];
                typeRow = typesMode0[index];
                break;
            case 1:
                shortRow = shortsMode1[index];
                intRow = intsMode1[index];
                boolRow = boolsMode1[index];
                shortTable = shortTablesMode1[index];
                byteRow = bytesMode1[index];
                stringRow = stringsMode1[index];
                byteTable = byteTablesMode1[index];
                typeRow = typesMode1[index];
                break;
            case 2:
                shortRow = shortsMode2[index];
                intRow = intsMode2[index];
                boolRow = boolsMode2[index];
                shortTable = shortTablesMode2[index];
                byteRow = bytesMode2[index];
                stringRow = stringsMode2[index];
                byteTable = byteTablesMode2[index];
                typeRow = typesMode2[index];
                break;
        }
        // Has to come after the switch, because createEntry reads the row fields that were just
        // set.
        UnitData unit = createEntry(mode, typeRow[0]);
        unit.endY = (byte) mode;
        return unit;
    }

    /**
     * Replaces every staging array with a new one that has count empty slots; a count of 0 gives
     * empty tables and a negative count throws NegativeArraySizeException. It must run before
     * readEntry, which would otherwise write into null arrays.
     */
    public static void allocateStaging(int count) {
        stagedTypes = new byte[count][];
        stagedShorts = new short[count][];
        stagedInts = new int[count][];
        stagedBools = new boolean[count][];
        stagedShortTables = new short[count][][];
        stagedCodes = new byte[count][];
        stagedStrings = new String[count][];
        stagedByteTables = new byte[count][][];
    }

    /**
     * Builds one UnitData per index, in the same order; unlike getEntriesFiltered it does not skip
     * negative indices, so a -1 throws ArrayIndexOutOfBoundsException. An empty indices array
     * gives an empty result.
     */
    public static UnitData[] getEntries(int mode, short[] indices) {
        UnitData[] entries = new UnitData[indices.length];
        for (int k = 0; k < indices.length; k++) {
            entries[k] = getEntry(mode, indices[k]);
        }
        return entries;
    }

    /**
     * Builds every mode 1 entry from 0 to entryCount1 minus one and keeps those whose type equals
     * the argument, so the cost grows with the whole table and not with the result. data.type
     * comes from typeRow[0], the same byte that chose the layout, so this returns the entries of
     * one layout. With no match it returns a zero-length array.
     */
    public static UnitData[] getEntriesByType(int type) {
        Vector result = new Vector();
        for (int k = 0; k < entryCount1; k++) {
            UnitData unit = getEntry(1, k);
            if (unit.type == type) {
                result.addElement(unit);
            }
        }
        // The Vector is copied into a typed array because its elements come back as Object.
        UnitData[] entries = new UnitData[result.size()];
        for (int k = 0; k < entries.length; k++) {
            entries[k] = (UnitData) result.elementAt(k);
        }
        return entries;
    }

    /**
     * Tests a unit's type against a bit mask: bit 1 selects type 0, bit 2 type 1, bit 4 type 2 and
     * bit 8 type 3, and the bits 2048, 4194304, 8388608 and 16777216 also select types 0, 0, 1 and
     * 2. Example: type 1 with flags 8388608 gives true, while type 3 with the same flags gives
     * false. A type outside 0 to 3, or a zero mask, always gives false.
     */
    private static boolean matchesFlags(UnitData unit, int flags) {
        if (unit.type == 0 && (flags & 1) != 0) {
            return true;
        }
        if (unit.type == 1 && (flags & 2) != 0) {
            return true;
        }
        if (unit.type == 2 && (flags & 4) != 0) {
            return true;
        }
        if (unit.type == 3 && (flags & 8) != 0) {
            return true;
        }
        if (unit.type == 0 && (flags & 2048) != 0) {
            return true;
        }
        if (unit.type == 0 && (flags & 4194304) != 0) {
            return true;
        }
        if (unit.type == 1 && (flags & 8388608) != 0) {
            return true;
        }
        if (unit.type == 2 && (flags & 16777216) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Works like getEntries, but skips negative indices and keeps only the units that matchesFlags
     * accepts, in index order. Example: indices {4, -1, 7} with flags 1 builds entries 4 and 7 and
     * returns those whose type is 0.
     */
    public static UnitData[] getEntriesFiltered(int mode, short[] indices, int flags) {
        // The initial capacity is the largest number of matches possible.
        Vector result = new Vector(indices.length);
        for (int k = 0; k < indices.length; k++) {
            // negative indices mark empty slots
            if (indices[k] > -1) {
                UnitData unit = getEntry(mode, indices[k]);
                if (matchesFlags(unit, flags)) {
                    result.addElement(unit);
                }
            }
        }
        UnitData[] entries = new UnitData[result.size()];
        for (int k = 0; k < entries.length; k++) {
            entries[k] = (UnitData) result.elementAt(k);
        }
        return entries;
    }

    /**
     * Fills a new UnitData from the shared row fields that getEntry sets, so it gives meaningful
     * data only after getEntry has pointed them at an entry. mode picks the family, and in modes 1
     * and 2 index picks the layout. byteRow reads start at slot 1 because slot 0 is the record's
     * leading byte. Some fields read the same slot, such as attack and hpPercent, which both read
     * shortRow[3] in mode 0, so they hold the same value. An index or mode with no case returns a
     * UnitData left at its defaults.
     */
    public static UnitData createEntry(int mode, int index) {
        UnitData data = new UnitData();
        switch (mode) {
            case 0:
                // Mode 0 ignores index and needs 15 shorts, 2 slots in byteRow, 2 short lists, 2
                // strings and 5 trailing bytes; shorter rows throw ArrayIndexOutOfBoundsException.
                data.rank = byteRow[1];
                data.level = shortRow[0];
                data.cost = shortRow[1];
                data.sellPrice = shortRow[2];
                data.attack = shortRow[3];
                data.defense = shortRow[4];
                data.str = shortRow[5];
                data.agi = shortRow[6];
                data.intel = shortRow[7];
                data.luck = shortRow[8];
                data.dodge = shortRow[9];
                data.crit = shortRow[10];
                data.resist = shortRow[11];
                data.pierce = shortRow[12];
                data.equipIds = shortTable[0];
                data.equipLevels = shortTable[1];
                data.name = stringRow[0];
                data.desc = stringRow[1];
                data.type = typeRow[0];
                data.gridX = typeRow[1];
                data.gridY = typeRow[2];
                data.iconId = byteRow[1];
                data.hpPercent = shortRow[3];
                data.mpPercent = shortRow[4];
                data.effectPower = shortRow[13];
                data.effectTurns = shortRow[14];
                data.setPieceIds = shortTable[1];
                data.classRestriction = typeRow[1];
                data.useLevel = typeRow[2];
                data.targetType = typeRow[3];
                data.effectType = typeRow[4];
                break;
            case 1:
                switch (index) {
                    case 0:
                        // Layout 0 needs 3 booleans, 6 slots in byteRow, 8 shorts, 2 strings and 2
                        // trailing bytes; several amounts and percents reuse the slots read just
                        // above.
                        data.usableOutsideBattle = boolRow[0];
                        data.usableOnFallen = boolRow[1];
                        data.rank = byteRow[1];
                        data.range = byteRow[2];
                        data.state = byteRow[3];
                        data.element = byteRow[4];
                        data.camp = byteRow[5];
                        data.level = shortRow[0];
                        data.cost = shortRow[1];
                        data.sellPrice = shortRow[2];
                        data.attack = shortRow[3];
                        data.defense = shortRow[4];
                        data.exp = shortRow[5];
                        data.mp = shortRow[6];
                        data.maxHp = shortRow[7];
                        data.iconId = byteRow[1];
                        data.hpPercent = byteRow[3];
                        data.mpPercent = byteRow[4];
                        data.ragePercent = byteRow[5];
                        data.rageAmount = shortRow[5];
                        data.mpAmount = shortRow[6];
                        data.hpAmount = shortRow[7];
                        data.consumesTurn = boolRow[2];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        data.targetMode = typeRow[1];
                        break;
                    case 1:
                        // Layout 1 needs 2 slots in byteRow and 6 shorts; maxMp and skillId both
                        // read shortRow[5].
                        data.rank = byteRow[1];
                        data.level = shortRow[0];
                        data.cost = shortRow[1];
                        data.sellPrice = shortRow[2];
                        data.attack = shortRow[3];
                        data.defense = shortRow[4];
                        data.maxMp = shortRow[5];
                        data.iconId = byteRow[1];
                        data.skillId = shortRow[5];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                    case 2:
                        // Layout 2 needs 6 booleans, 3 slots in byteRow and 5 shorts; alive and
                        // curesFreeze share boolRow[1], and stunned and flee share boolRow[4].
                        data.usableOutsideBattle = boolRow[0];
                        data.alive = boolRow[1];
                        data.curesBurn = boolRow[2];
                        data.curesConfusion = boolRow[3];
                        data.stunned = boolRow[4];
                        data.curesFreeze = boolRow[1];
                        data.flee = boolRow[4];
                        data.consumesTurn = boolRow[5];
                        data.iconId = byteRow[1];
                        data.rank = byteRow[1];
                        data.range = byteRow[2];
                        data.level = shortRow[0];
                        data.cost = shortRow[1];
                        data.sellPrice = shortRow[2];
                        data.attack = shortRow[3];
                        data.defense = shortRow[4];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        data.targetMode = typeRow[1];
                        break;
                    case 3:
                        // Layout 3 needs 2 slots in byteRow and 5 shorts.
                        data.rank = byteRow[1];
                        data.iconId = byteRow[1];
                        data.level = shortRow[0];
                        data.cost = shortRow[1];
                        data.sellPrice = shortRow[2];
                        data.attack = shortRow[3];
                        data.defense = shortRow[4];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                    case 4:
                        // Layouts 4 and 5 read the same slots: one short, two strings and the type
                        // byte.
                        data.level = shortRow[0];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                    case 5:
                        data.level = shortRow[0];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                    case 6:
                        // Layout 6 needs one short and 6 short lists, read in pairs of ids and
                        // amounts.
                        data.level = shortRow[0];
                        data.skillIds = shortTable[0];
                        data.skillLevels = shortTable[1];
                        data.itemIds = shortTable[2];
                        data.itemCounts = shortTable[3];
                        data.buffIds = shortTable[4];
                        data.buffTurns = shortTable[5];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                    case 7:
                        // Layout 7 also needs 6 short lists; attack and useLevel both read
                        // shortRow[1].
                        data.rank = byteRow[1];
                        data.level = shortRow[0];
                        data.attack = shortRow[1];
                        data.useLevel = shortRow[1];
                        data.iconId = byteRow[1];
                        data.skillIds = shortTable[0];
                        data.skillLevels = shortTable[1];
                        data.itemIds = shortTable[2];
                        data.itemCounts = shortTable[3];
                        data.buffIds = shortTable[4];
                        data.buffTurns = shortTable[5];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                }
                break;
            case 2:
                switch (index) {
                    case 0:
                        // Mode 2 layout 0 needs 5 booleans, 6 slots in byteRow, 16 shorts, one
                        // short list and 7 trailing bytes; the later cost and skill fields reread
                        // slots already used above.
                        data.invincible = boolRow[0];
                        data.silenced = boolRow[1];
                        data.confused = boolRow[2];
                        data.asleep = boolRow[3];
                        data.poisoned = boolRow[4];
                        data.facing = byteRow[1];
                        data.animFrame = byteRow[2];
                        data.actionId = byteRow[3];
                        data.targetY = byteRow[4];
                        data.range = byteRow[5];
                        data.level = shortRow[0];
                        data.attack = shortRow[1];
                        data.moveRange = shortRow[2];
                        data.spriteId = shortRow[3];
                        data.targetX = shortRow[4];
                        data.cooldown = shortRow[5];
                        data.stepCount = shortRow[6];
                        data.waitTime = shortRow[7];
                        data.rageCount = shortRow[8];
                        data.comboCount = shortRow[9];
                        data.goldReward = shortRow[10];
                        data.expReward = shortRow[11];
                        data.fleeChance = shortRow[12];
                        data.startX = shortRow[13];
                        data.startY = shortRow[14];
                        data.endX = shortRow[15];
                        data.passiveIds = shortTable[0];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        data.frame = typeRow[1];
                        data.targetMode = typeRow[2];
                        data.hitFlag = typeRow[3];
                        data.hpCostPercent = byteRow[1];
                        data.mpCostPercent = byteRow[2];
                        data.rageCostPercent = byteRow[3];
                        data.hpCost = shortRow[1];
                        data.mpCost = shortRow[2];
                        data.iconId = shortRow[3];
                        data.rageCost = shortRow[4];
                        data.fortuneMax = shortRow[5];
                        data.damagePercent = shortRow[6];
                        data.damageBonus = shortRow[7];
                        data.burnTurns = shortRow[8];
                        data.learnLevel = shortRow[11];
                        data.previousLevelId = shortRow[12];
                        data.linkedSkillId = shortRow[13];
                        data.learnCost = shortRow[14];
                        data.seedMode = typeRow[1];
                        data.costType = typeRow[4];
                        data.shapeId = typeRow[4];
                        data.animSpeed = typeRow[5];
                        data.sound = typeRow[6];
                        break;
                    case 1:
                        // Mode 2 layout 1 needs 6 booleans, 8 slots in byteRow, 15 shorts and 7
                        // trailing bytes.
                        data.usableOnFallen = boolRow[0];
                        data.invincible = boolRow[1];
                        data.silenced = boolRow[2];
                        data.confused = boolRow[3];
                        data.asleep = boolRow[4];
                        data.poisoned = boolRow[5];
                        data.facing = byteRow[1];
                        data.animFrame = byteRow[2];
                        data.actionId = byteRow[3];
                        data.targetY = byteRow[4];
                        data.range = byteRow[5];
                        data.tier = byteRow[6];
                        data.weaponType = byteRow[7];
                        data.level = shortRow[0];
                        data.attack = shortRow[1];
                        data.moveRange = shortRow[2];
                        data.spriteId = shortRow[3];
                        data.targetX = shortRow[4];
                        data.cooldown = shortRow[5];
                        data.shieldValue = shortRow[6];
                        data.drops = shortRow[7];
                        data.skillPower = shortRow[8];
                        data.healAmount = shortRow[9];
                        data.goldReward = shortRow[10];
                        data.expReward = shortRow[11];
                        data.fleeChance = shortRow[12];
                        data.startX = shortRow[13];
                        data.startY = shortRow[14];
                        data.passiveIds = shortTable[0];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        data.frame = typeRow[1];
                        data.targetMode = typeRow[2];
                        data.aiType = typeRow[3];
                        data.hpCostPercent = byteRow[1];
                        data.mpCostPercent = byteRow[2];
                        data.rageCostPercent = byteRow[3];
                        data.hpCost = shortRow[1];
                        data.mpCost = shortRow[2];
                        data.iconId = shortRow[3];
                        data.rageCost = shortRow[4];
                        data.fortuneMax = shortRow[5];
                        data.pierce = shortRow[7];
                        data.statusTurns = shortRow[9];
                        data.learnLevel = shortRow[11];
                        data.previousLevelId = shortRow[12];
                        data.linkedSkillId = shortRow[13];
                        data.learnCost = shortRow[14];
                        data.seedMode = typeRow[1];
                        data.costType = typeRow[4];
                        data.shapeId = typeRow[4];
                        data.animSpeed = typeRow[5];
                        data.sound = typeRow[6];
                        break;
                    case 2:
                        // Mode 2 layout 2 needs 5 slots in byteRow, 15 shorts and 2 short lists;
                        // startX and startY reread shortRow[11] and shortRow[12].
                        data.facing = byteRow[1];
                        data.hitCount = byteRow[2];
                        data.critCount = byteRow[3];
                        data.flag = byteRow[4];
                        data.level = shortRow[0];
                        data.attack = shortRow[1];
                        data.moveRange = shortRow[2];
                        data.str = shortRow[3];
                        data.agi = shortRow[4];
                        data.intel = shortRow[5];
                        data.luck = shortRow[6];
                        data.bossPhase = shortRow[7];
                        data.minDamage = shortRow[8];
                        data.maxDamage = shortRow[9];
                        data.minHeal = shortRow[10];
                        data.iconId = byteRow[1];
                        data.resist = shortRow[7];
                        data.crit = shortRow[8];
                        data.dodge = shortRow[9];
                        data.pierce = shortRow[10];
                        data.linkedSkillId = shortRow[11];
                        data.learnCost = shortRow[12];
                        data.learnLevel = shortRow[13];
                        data.previousLevelId = shortRow[14];
                        data.startX = shortRow[11];
                        data.startY = shortRow[12];
                        data.passiveIds = shortTable[0];
                        data.equipIds = shortTable[1];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                    case 3:
                        // Mode 2 layout 3 needs one boolean, which feeds both dead and alive, 5
                        // slots in byteRow, 12 shorts and one short list.
                        data.dead = boolRow[0];
                        data.facing = byteRow[1];
                        data.hitCount = byteRow[2];
                        data.critCount = byteRow[3];
                        data.flag = byteRow[4];
                        data.level = shortRow[0];
                        data.attack = shortRow[1];
                        data.moveRange = shortRow[2];
                        data.goldReward = shortRow[3];
                        data.str = shortRow[4];
                        data.agi = shortRow[5];
                        data.intel = shortRow[6];
                        data.luck = shortRow[7];
                        data.bossPhase = shortRow[8];
                        data.minDamage = shortRow[9];
                        data.maxDamage = shortRow[10];
                        data.minHeal = shortRow[11];
                        data.alive = boolRow[0];
                        data.equipIds = shortTable[0];
                        data.name = stringRow[0];
                        data.desc = stringRow[1];
                        data.type = typeRow[0];
                        break;
                }
                break;
        }
        return data;
    }
}
