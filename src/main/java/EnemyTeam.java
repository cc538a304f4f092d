/*
 * Sets up one enemy team. loadEnemyTeam reads the team's slot list from a fixed-size record in a
 * resource and sizes the units array. placeUnits then puts each unit at a screen position chosen
 * by team size and lines up its effect sprites. loadEnemyTeam leaves the units array full of
 * nulls, so every element must be set before placeUnits runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EnemyTeam extends UnitGroup {
    // slot positions used for a team of 1 to 5 units
    private static final byte[][] slotOrder = {
        {2},
        {1, 3},
        {1, 2, 3},
        {1, 2, 3, 4},
        {0, 1, 2, 3, 4}
    };

    public EnemyTeam(int teamId) {
        this.teamId = (short) teamId;
    }

    public void prepareTurn() {
        this.tickStep = 100;
    }

    /**
     * Row units.length - 1 of slotOrder picks which rows of positions to use, so positions needs 5
     * rows, and 0 units or more than 5 throw. Example: 3 units take positions 1, 2 and 3.
     */
    public void placeUnits(int[][] positions) {
        this.fled = false;
        this.tick = 0;
        this.turnCount = 0;
        byte[] order = slotOrder[this.units.length - 1];
        for (int unitIndex = 0; unitIndex < this.units.length; unitIndex++) {
            this.units[unitIndex].setState(0);
            this.units[unitIndex].sprite.x = positions[order[unitIndex]][0];
            this.units[unitIndex].sprite.y = positions[order[unitIndex]][1];
            // A single unit takes its y from Battle.playerPositions[1][1] instead of its slot; the
            // clamp below still applies.
            if (this.units.length == 1) {
                this.units[unitIndex].sprite.y = Battle.playerPositions[1][1];
            }
            // Keeps the sprite top, y minus height, at or below 25: a unit of height 40 at y 50
            // moves to y 65.
            if (this.units[unitIndex].height > this.units[unitIndex].sprite.y - 25) {
                this.units[unitIndex].sprite.y = 25 + this.units[unitIndex].height;
            }
            this.units[unitIndex].posX = (short) this.units[unitIndex].sprite.x;
            this.units[unitIndex].posY = (short) this.units[unitIndex].sprite.y;
            this.units[unitIndex].damageText.x = this.units[unitIndex].posX;
            this.units[unitIndex].damageText.y = this.units[unitIndex].posY - this.units[unitIndex].height;
            this.units[unitIndex].buffEffect.x = this.units[unitIndex].posX;
            this.units[unitIndex].buffEffect.y = this.units[unitIndex].posY - this.units[unitIndex].height + 16;
            this.units[unitIndex].hitEffect.x = this.units[unitIndex].posX;
            this.units[unitIndex].hitEffect.y = this.units[unitIndex].posY;
            this.units[unitIndex].iceEffect.x = this.units[unitIndex].posX;
            this.units[unitIndex].iceEffect.y = this.units[unitIndex].posY;
            this.units[unitIndex].burnEffect.x = this.units[unitIndex].posX;
            this.units[unitIndex].burnEffect.y = this.units[unitIndex].posY - this.units[unitIndex].height + 16 + 10;
            this.units[unitIndex].chaosEffect.x = this.units[unitIndex].posX;
            this.units[unitIndex].chaosEffect.y = this.units[unitIndex].posY - this.units[unitIndex].height;
            // Both flip flags are only ever set true here, never cleared.
            if (this.units[unitIndex].dead) {
                this.units[unitIndex].sprite.flipped = true;
            }
            if (this.units[unitIndex].posX > 120) {
                this.units[unitIndex].hitEffect.flipped = true;
            }
        }
        prepareTurn();
        averageLevel = computeAverageLevel();
    }

    public void loadEnemyTeam() {
        String path = "/EnemyTeam.bin";
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            // each team record occupies 12 bytes
            stream.skip(this.teamId * 12);
            this.activeCount = stream.readShort();
            this.slots = new short[this.activeCount];
            for (int i = 0; i < this.activeCount; i++) {
                this.slots[i] = stream.readShort();
            }
            this.units = new EnemyUnit[this.activeCount];
            stream.close();
            stream = null;
        } catch (IOException e) {
        }
    }

    @Override
    public BattleUnit pickUnit(int index) {
        // Always returns null.
        return null;
    }
}
