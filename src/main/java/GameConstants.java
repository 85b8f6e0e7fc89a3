/**
 * Holds tile flag numbers and shared sprite fields; being abstract, it is only instantiated
 * through subclasses.
 */
public abstract class GameConstants {
    /**
     * In TileMap, flag 11 marks solid tiles, 2 half-tile blocks and 3 hazards; 12 with the type bits
     * feeds isRisingSlopeAt and isFallingSlopeAt, and 13, 14, 15 feed isPassable, isFreeAt and isClearAt.
     * Changing a value changes which map flag each check reads.
     */
    public static final byte TYPE_EMPTY = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte FLAG_HALF_BLOCK = 2;
    public static final byte FLAG_HAZARD = 3;

    public static final byte TYPE_FOUR = 4;

    public static final byte TYPE_FIVE = 5;
    public static final byte TYPE_SIX = 6;
    public static final byte TYPE_SEVEN = 7;

    public static final byte TYPE_NINE = 9;
    public static final byte TYPE_TEN = 10;
    public static final byte FLAG_SOLID = 11;

    public static final byte FLAG_SLOPE = 12;
    public static final byte FLAG_PASSABLE = 13;
    public static final byte FLAG_FREE = 14;
    public static final byte FLAG_CLEAR = 15;
    public static final byte TYPE_SEVENTEEN = 17;
    public static final byte TYPE_EIGHTEEN = 18;
    public static final byte TYPE_NINETEEN = 19;
    public static final byte TYPE_TWENTY = 20;

    public static final byte TYPE_TWENTY_ONE = 21;
    public static final byte TYPE_TWENTY_TWO = 22;

    public static final byte TYPE_TWENTY_THREE = 23;
    /* same value as TYPE_TWENTY_THREE */
    public static final byte ALIAS_TWENTY_THREE = TYPE_TWENTY_THREE;
    public static final byte TYPE_TWENTY_FOUR = 24;
    public static final byte TYPE_TWENTY_FIVE = 25;
    public static final byte TYPE_TWENTY_EIGHT = 28;
    public static final byte TYPE_TWENTY_NINE = 29;
    public static final byte TYPE_THIRTY = 30;
    public static final byte TYPE_THIRTY_FIVE = 35;
    public static final byte TYPE_THIRTY_SIX = 36;
    public static final byte TYPE_THIRTY_SEVEN = 37;
    public static final byte TYPE_THIRTY_EIGHT = 38;
    public static final byte TYPE_THIRTY_NINE = 39;

    public static final byte TYPE_FORTY = 40;
    public static final byte TYPE_FORTY_ONE = 41;
    public static final byte TYPE_FORTY_TWO = 42;
    public static final byte TYPE_FORTY_THREE = 43;
    public static final byte TYPE_FORTY_FOUR = 44;

    public static final byte TYPE_FORTY_FIVE = 45;
    public static final byte TYPE_FORTY_SIX = 46;
    public static final byte TYPE_FORTY_SEVEN = 47;
    public static final byte TYPE_FORTY_EIGHT = 48;
    public static final byte TYPE_FORTY_NINE = 49;
    public static final byte TYPE_FIFTY = 50;

    public byte state; //current state (idle, walk, hurt, ...); the sprite kind is in type
    public int posX;       //world X position
    public int posY;       //world Y position
    public int width;      //hitbox width
    public int height;     //hitbox height
    public int drawY;
    public int drawX;
    public int moveDirection;
    public int offsetLeft;
    public int offsetRight;
    public int hitOffsetX;
    public int hitOffsetY;
    /**
     * Starts at 6 for every instance.
     */
    public int level = 6;
    public int hp;
    public int maxHp;
    public int luck;
    public int mp;
    public int maxMp;
    public int strength;
    public int attackMin;
    public int attackMax;
    public int defense;
    public int magicPower;
    public int magicDefense;
    public int exp;
    public int expToNext;
    public boolean facingLeft;
    public byte walkSpeed;
    public int stateTimer;

    /**
     * homeX holds only 16 bits, unlike homeY.
     */
    public short homeX;
    public int homeY;
    public short patrolRange;

    public byte type;
}
