import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one level's tile grid, object placements and camera. Scroll position, view size, tile size
 * and map size are static, so every instance shares one camera and one map shape.
 */
public final class TileMap {

    /* viewport dimensions */
    static int viewWidth, viewHeight;
    /* tile dimensions */
    static byte tileWidth, tileHeight;
    /* number of horizontal and vertical tiles in the map */
    static int[] mapSize = new int[2];
    /* camera scroll position */
    static int scrollX, scrollY;
    /* tile flag values, read from the map file */
    short[] tileFlags;
    String[] tileNames; //tile names read from the map file
    byte[] tiles;       //tile data of the current level
    byte levelId;       //current level number
    /* object placements: x, y, type, transform */
    short[][] objects;
    GameStage game; //Reference to the game being played
    int cameraX = 0;
    int cameraY = 0;
    byte hitIndex = 0; //index of the last object touched by the player
    static int bgScrollOffset = 0;   //scroll offset of the repeating background
    static byte shakeTimer = 0;   //countdown of the vertical screen shake
    int backgroundX = MainCanvas.screenWidth; // x position of the sprite drawn by drawSpriteRow
    int viewMarginX = 45;        // horizontal margin from screen edge for camera scrolling
    int viewMarginY;           // vertical margin from screen top for camera scrolling
    public static final byte SPRITE_PAD = 10;
    boolean reachedEnd;   // true once the camera has passed near the end of the map
    boolean limitHit;     // keeps the end check from firing again
    int clampMinX;        // minimum scroll X once the end is reached
    int spawnY; // y position taken from the last object touched
    short spawnFlag = 0;
    boolean visible = true;
    final static int DEFAULT_FLAG = 0;
    static int scrollBase = 0; // scroll origin used by drawBackgroundClipped
    short boundLeft, boundRight;
    byte tileFlagBits;
    /**
     * Drops the old grid and objects before a new level is read so both can be reclaimed first.
     */
    public void clearMap() {
        tiles = null;
        objects = null;
        System.gc();
    }
    public TileMap(int screenWidth, int screenHeight, GameStage stage) {
        viewWidth  = screenWidth;
        viewHeight = screenHeight;
        setScroll(0, 0);
        game = stage;
    }

    /* sets the camera scroll position */
    public static void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /* loads the map and objects of the given level and places the camera */
    public void loadLevel(int levelId) {
        this.levelId = (byte) levelId;
        // clearMap also nulls objects, so per-level placements below must be assigned after it.
        // Levels without a case keep objects null, and drawObjects and checkObjectHit then do
        // nothing.
        this.clearMap();
        reachedEnd = false;
        limitHit = false;

        /* set up object placements for certain levels */
        switch (this.levelId) {
            case 2:
                objects = new short[][]{
                    {50, 173, 2, 0},
                };
                break;
        }
        
        this.readMapFile("map" + this.levelId + ".dat");
        // Runs after readMapFile because tileNames comes from the map file.
        Renderer.loadMapImages(tileNames, 1);

        // Initialize the camera scroll to the level's start position
        scrollX = game.player.posX - viewMarginX;
        // Clamped to 0 first and then to the right map edge; if the map is narrower than the view,
        // the second bound wins and scrollX goes negative. Example: 40 columns of 24 px in a 240
        // px view allow at most 720.
        scrollX = (short) Math.max(scrollX, 0);
        scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth); //takes into account the map edge
        // Puts the bottom map row at the bottom of the screen, at 24 px per row. Example: 20 rows
        // give 480, minus a 320 px screen leaves 160.
        scrollY = mapSize[1] * 24 - MainCanvas.screenHeight;
    }
    
    public void setObjects(short[][] objectArray) {
    }

    /* true if an object of the array intersects the player.
     * if yes, its index is stored in hitIndex.
     */
    public boolean checkObjectHit(short[][] objectArray) {
        if (objectArray == null) {
            return false;
        }
        for (int i = 0; i < objectArray.length; i++) {
            // The player box is its width by 10 px; each object box is 60 by 17 px at the object's
            // x, y. The first overlapping object wins, and hitIndex keeps only a byte index.
            if (Renderer.overlaps(game.player.posX, game.player.posY,  game.player.width, 10,
                    objectArray[i][0], objectArray[i][1], 60, 17)) {
                // spawnY sits 14 px above the object's y.
                spawnY = (short)(objectArray[i][1] - 14);
                hitIndex = (byte)i;
                return true;
            }
        }
        return false;
    }

    /* draws the background image repeatedly, scrolling it by 'step' every call */
    public static void drawBackground(int bgId, int posY, int step, int duration) {
        Image image = Renderer.getImage(bgId);
        int imageWidth = image.getWidth();
        image.getHeight();

        // The offset falls by 'step' each call and wraps at minus one image width, so with a step
        // under one image width it stays in (-imageWidth, 0]. Example: image 100 px, step 3: after
        // 34 calls -102 becomes -2.
        bgScrollOffset -= step;
        if (bgScrollOffset <= -imageWidth) {
            bgScrollOffset += imageWidth;
        }
        //draws 5 copies of the image next to each other
        for (int i = 0; i < 5; i++) {
            // Five copies from scrollX plus the offset cover at least four image widths of the
            // view.
            Renderer.addImage(bgId, bgScrollOffset + i * imageWidth + scrollX, posY, 36,(byte) 0, duration);
        }
    }
    /* only the visible tiles are drawn */
    public void drawTiles() {
        // Index of the view's top-left tile in the column-major grid: column times rows per column
        // plus row.
        int firstTile = (scrollX / tileWidth) * mapSize[1] + scrollY / tileHeight;
        // Two extra columns and rows cover tiles cut by both view edges. Example: 240 px view, 24
        // px tiles: 12 columns.
        int columnsForScreen = viewWidth / tileWidth + 2; //number of columns that fits on the screen
        int rowsForScreen = viewHeight / tileHeight + 2;
        for (int dx = 0; dx < columnsForScreen; dx++) {
            int columnStart = firstTile + dx * mapSize[1];
            
            for (int tileIndex = columnStart; tileIndex < columnStart + rowsForScreen; tileIndex++) {
                //draw only if tileIndex is inside the tile array and the tile is not empty
                if (tileIndex < tiles.length && tileIndex >= 0 && tiles[tileIndex] != (byte) - 1) {
                    int imageIndex = getTileIndex(tiles[tileIndex]);
                    // For a column-major index, division by the row count gives the column and the
                    // remainder gives the row.
                    int drawX = (tileIndex / mapSize[1]) * tileHeight;
                    int drawY = (tileIndex % mapSize[1]) * tileWidth;                    
                    
                    int tileTransform = 0;                                                             
                    // getTileType yields only 0..3, so tileTransform always equals the tile's type
                    // bits.
                    switch (getTileType(tiles[tileIndex])) {
                        case 0: tileTransform = 0; break;
                        case 1: tileTransform = 1; break;
                        case 2: tileTransform = 2; break;
                        case 3: tileTransform = 3; break;
                    }
                    // Tile image ids start at 200, offset by the tile's 6-bit image index.
                    Renderer.addSprite(200 + imageIndex, drawX, drawY, 0, 0, tileWidth, tileHeight,
                            20, (byte)tileTransform, 10);
                }
            }
        }
    }
    
    /* draws the tiles, the background layers and the objects */
    public void render(Graphics graphics) {
                        
        // Tiles are null between clearMap and a finished readMapFile.
        if (tiles != null) {
            drawTiles(); //draw the tiles starting at 'scrollX, scrollY'
        }

        drawBackdrop(graphics);            

        drawObjects(objects);
    }

    public void drawBackdrop(Graphics g) {
        g.setColor(0);
        // The whole screen is cleared to black before the level's layer is drawn.
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if ((!reachedEnd && !game.scriptActive
                && MainCanvas.sceneId == 7 && GameStage.stageId != 8) || (GameStage.stageId == 8 && GameStage.enemies[0].hp <= 0)) {
            // Drawn 40 px left of the map's right edge and 72 px above its bottom, at 24 px per
            // tile.
            drawCharacter(mapSize[0] * 24 - 40, mapSize[1] * 24 - 72);
        }
        // the background layer depends on the level
        switch (levelId) {
            case 0:
            case 1:
            case 7:
            case 8:
            case 14:
            case 15:
            case 16:
                drawScrollingLayer(4, scrollY, 10, 5, true);
                // Two copies of image 110 one view width apart, both shifted left by frameCounter
                // modulo viewWidth, so one fills the gap the other leaves. Example: frame 250 with
                // a 240 px view shifts both by 10.
                Renderer.addImage(110, scrollX - (MainCanvas.frameCounter % viewWidth), scrollY + viewHeight, 36, (byte) 0, 100);
                Renderer.addImage(110, scrollX + viewWidth - (MainCanvas.frameCounter % viewWidth), scrollY + viewHeight, 36, (byte) 0, 100);
                break;
            case 2:
            case 3:
                drawScrollingLayer(3, scrollY, 10, 5, true);
                break;
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
                drawScrollingLayer(6, scrollY, 10, 5, true);
                break;
            case 12:
            case 13:
                drawScrollingLayer(5, scrollY, 10, 5, true);
                break;
            default:
                break;
        }        
    }

    public void drawDecor(int drawX, int drawY) {
        int[][] workRegions = {
            {1, 25, 27, 13},
            {1, 11, 27, 13},
            {0, 0, 10, 9},
            {11, 0, 16, 10}
        };
        byte[] animFrames = {
            2, 2, 3, 3, 1, 1, 0, 0,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1
        };
        // 24-step cycle: the first 8 steps show a region, the last 16 are -1 and draw nothing.
        // Since 24 is a multiple of 8, the offset index below matches the step within the visible
        // stretch.
        byte regionIndex = animFrames[MainCanvas.frameCounter % animFrames.length];
        if (regionIndex == -1) {
            return;
        }
        byte[] offsetsX = {
            0, 3, 1, 3, 1, 3, 7, 10
        };
        byte[] offsetsY = {
            0, -3, -5, -6, -10, -12, -14, -18
        };
        Renderer.addIntRegion(79, drawX + offsetsX[MainCanvas.frameCounter % 8], drawY + offsetsY[MainCanvas.frameCounter % 8], workRegions[regionIndex], 36, (byte) 0, 15);
    }

    public void drawObjects(short[][] objectArray) {
        if (objectArray == null) {
            return;
        }
        
        for (int i = 0; i < objectArray.length; i++) {
            // Column 2 of a placement picks the image and column 3 is passed as the draw
            // transform; unknown types draw nothing.
            switch (objectArray[i][2]) {
                case 0:
                    Renderer.addImage(88, objectArray[i][0], objectArray[i][1], 36,(byte)objectArray[i][3], 15);
                    break;
                case 1:
                    Renderer.addImage(96, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;
                case 2:
                    // Type 2 draws image 94 twice, 25 px left of the object's x and 64 px right of
                    // it.
                    Renderer.addImage(94, objectArray[i][0] - 25, objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    Renderer.addImage(94, objectArray[i][0] + 64, objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;
                case 3:
                    Renderer.addImage(104, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;
                case 4:
                    Renderer.addImage(102, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;
                case 5:
                    Renderer.addImage(103, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;
                case 6:
                    Renderer.addImage(105, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);                
                    break;
                case 7:
                    Renderer.addImage(106, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;
                case 8:
                    Renderer.addImage(107, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;   
                case 9:
                    Renderer.addImage(108, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;                               
                case 10:
                    Renderer.addImage(109, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;   
                case 11:
                    Renderer.addImage(110, objectArray[i][0], objectArray[i][1], 36, (byte)objectArray[i][3], 15);
                    break;                    
            }
        }        
    }

    /*
     * Shakes scrollY while shakeTimer runs,
     * then bounds scrollY to 0 and the map height.
     */
    public void updateScroll() {
        if (shakeTimer > 0) {
            shakeTimer--;
            // While the timer runs, scrollY moves 2 px down or up by frame parity, then is clamped
            // like any other scroll.
            scrollY = (game.frameCount % 2 == 0)
                    ? (short) (scrollY + 2)
                    : (short) (scrollY - 2);
        }
        // Clamped to 0 first and then to map height minus view height; a map shorter than the view
        // leaves scrollY negative.
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
    }

    public void drawSpriteRow(byte spriteId, int posY, int step) {
        // Every 200 frames, from frame 200 on, the sprite restarts at the right screen edge in
        // world coordinates; it then moves 'step' px per call, leftward for a negative step.
        if (game.frameCount % 200 == 0) {
            if (game.frameCount >= 20) {
                backgroundX = MainCanvas.screenWidth + scrollX;
            }
        }
        backgroundX += step;
        Renderer.addImage(spriteId, backgroundX, posY, 36,(byte) 0, 25);
    }

    /* Initializes the scroll Y. */
    public void resetScrollY() {
        // Same start as loadLevel: the bottom row meets the bottom of the screen at 24 px per row.
        scrollY = mapSize[1] * 24 - MainCanvas.screenHeight;
    }

    /* Sets scrollX, scrollY directly around the given position. */
    public void followTarget(PlayerSprite target, int focusX, int focusY, boolean keepFar) {
        viewMarginX = 45;
        viewMarginY = 150;
        if (keepFar) {
            // keepFar holds focusX viewMarginX from the right view edge instead of the left.
            // Example: a 240 px view puts it 195 px from the left.
            scrollX = focusX - (viewWidth - viewMarginX);
        } else {
            scrollX = focusX - viewMarginX;
        }
        scrollX = (short) Math.max(scrollX, 0);
        scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth); //accounts for the map edge
        // focusY is placed 150 px below the view top, and is not clamped here.
        scrollY = (short) (focusY - viewMarginY);
    }
    public void checkEndReached() {
        // Fires once scrollX passes 300 px short of the map's right end at 24 px per column;
        // limitHit keeps clampMinX fixed until loadLevel clears both flags.
        if (!limitHit && scrollX > mapSize[0] * 24 - 300) {
            reachedEnd = true;
            limitHit = true;
            clampMinX = mapSize[0] * 24 - 300; //the camera may not scroll back left of this
        }
    }
    /* moves the camera smoothly towards the focus position */
    public void updateCamera(int focusX, int focusY, boolean lookLeft) {

        // While the player is flying the camera goes to the origin and no tracking happens.
        if (game.player.flying) {
        viewMarginX = 45;
        viewMarginY = 120;
        setScroll(0, 0);
         return;
        }        
        viewMarginX = 45;viewMarginY = 160;
        if (game.scriptActive) {
            // During a script the camera keeps tracking only on stage 6 or 8 or for a player of
            // kind 21.
            if (GameStage.stageId == 6 || GameStage.stageId == 8 || game.player.state == 21) {
            } else {
                return;
            }
        }

        // scroll by up to 10 pixels to keep the focus at the margin
        if ( !game.bossTriggered ){
            if (lookLeft) {
                // Facing left, the focus is held viewMarginX from the right edge; within 10 px the
                // camera snaps, otherwise it steps 10 px per call. Example: 240 px view, margin
                // 45: target offset 195.
                if (Math.abs(focusX - (scrollX + viewWidth - viewMarginX)) <= 10) {
                    scrollX = focusX - (viewWidth - viewMarginX);
                } else {
                    if (focusX - scrollX < viewWidth - viewMarginX) {
                        scrollX -= 10;
                    }
                    if (focusX - scrollX > viewWidth - viewMarginX) {
                        scrollX += 10;
                    }
                }
            } else {
                // Facing right, the focus is held viewMarginX from the left edge with the same 10
                // px snap and step.
                if (Math.abs(focusX - (scrollX + viewMarginX)) <= 10) {
                    scrollX = focusX - viewMarginX;
                } else {
                    if (focusX - scrollX > viewMarginX) {
                        scrollX += 10;
                    }
                    if (focusX- scrollX < viewMarginX) {
                        scrollX -= 10;
                    }
                }
            }
            //scrollX bound left to 0 (or clampMinX) and the map width
            if (reachedEnd) {
                scrollX = (short) Math.max(scrollX, clampMinX);
            } else {
                scrollX = (short) Math.max(scrollX, 0);
            }
            scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
        }
        // The focus is held 160 px below the view top: step 10 px while farther than 10 px, else
        // snap.
        if (Math.abs(focusY - scrollY - viewMarginY) > 10) {
            if (focusY - scrollY - viewMarginY >= 10) {
                scrollY += 10;
            } else {
                scrollY -= 10;
            }
        } else {
            scrollY = (short) (focusY - viewMarginY);
        }
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
    }

    public boolean isFallingSlopeAt(int x, int y) {
        if (tiles == null || tileAt(x, y) == (byte) - 1) {
            return false;
        }
        // Needs flag 12 and type bits equal to 1; isRisingSlopeAt is the same test with type 0.
        return Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_SLOPE)
        && getTileType(tileAt(x, y)) == 1;
    }
    public boolean isRisingSlopeAt(int x, int y) {
        if (tiles == null || tileAt(x, y) == (byte) - 1) {
            return false;
        }        
        return Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_SLOPE)
        && getTileType(tileAt(x, y)) == 0;
    }

    //true if a tile exists at x,y and it has flag 11
    public final boolean isSolidAt(int x, int y) {
        if (tiles == null) {
            return false;
        }
        byte tile = tileAt(x, y);
        if(tile == (byte)-1){
            return false;
        }
        if (Renderer.hasBit(tileFlags[getTileIndex(tile)], GameConstants.FLAG_SOLID)) {
            return true;
        }
        return false;
    }
    //true if there is no tile at x,y or the tile has flag 13
    public boolean isPassable(int x, int y) {
        // Expects a loaded map: tileAt reads the tiles array for any on-map position.
        if (tileAt(x, y) == (byte) - 1 || Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_PASSABLE)) {
            return true;
        }        
        return false;
    }

    /* true if the tile at x,y has flag 2 and x lies in the half
     * of the tile that matches its type (0: right half, 1: left half)
     */
    public final boolean isHalfBlockAt(int x, int y) {
        if (tileAt(x, y) == (byte) - 1) {
            return false;
        }                
        // x - (x / 24) * 24 is x modulo 24 for non-negative x, the offset inside a 24 px tile. An
        // offset of exactly 12 matches neither half.
        if (Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_HALF_BLOCK)                
            && x - (x / 24) * 24 > 12
            && getTileType(tileAt(x, y)) == 0) {
            return true;
        }
        if (Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_HALF_BLOCK) 
            && x - (x / 24) * 24 < 12
            && getTileType(tileAt(x, y)) == 1) {
            return true;
        }
        return false;
    }
    //if the tileMap is empty returns true
    //else true if there is no tile at x,y or the tile has flag 14
    public final boolean isFreeAt(int x, int y) {
        if (tiles == null) {
            return true;
        }
        if (tileAt(x, y) != (byte) - 1 && !Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_FREE)) {
            return false;
        }        
        return true;
    }
    /* returns true if a tile with flag 3 exists at this position
     * else false
     */
    public final boolean isHazardAt(int x, int y) {
        if (tiles == null) {
            return false;
        }        
        if (tileAt(x, y) == (byte) - 1) {
            return false;
        }                
        if (Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_HAZARD)) {
            return true;
        }        
        return false;
    }

    /**
     * returns true if there is no tile at x,y or the tile has flag 15.
     */
    public boolean isClearAt(int x, int y) {
        if (tiles == null) {
            return true;
        }
        if (tileAt(x, y) != (byte) - 1
            && !Renderer.hasBit(tileFlags[getTileIndex(tileAt(x, y))], GameConstants.FLAG_CLEAR)) {
            return false;
        }
        return true;
    }
    /**
     * returns the raw tile value at the position x,y
     * or returns -1 if the position is off the map
     *
     * @param x world-space X position
     * @param y world-space Y position
     * @return tile value, or (byte)-1 if no tile
     */
    public byte tileAt(int x, int y) {
        // tiles[] is a flat array indexed as tiles[col * mapSize[1] + row] - column-major order

        // convert world-space pixel position to (column, row) tile coordinates
        int col = x / tileWidth;
        int row = y / tileHeight;

        // Guard: reject out-of-bounds coordinates (off-map in any direction)
        if (col < 0 || col >= mapSize[0] || row < 0 || row >= mapSize[1]) return -1;

        // flat index into the tiles array (column-major layout)
        int index = col * mapSize[1] + row;
        return tiles[index];
    }

    /* returns the type of the tile, stored in bits 6 and 7. */
    public static int getTileType(int tileValue) {
        // Works on sign-extended bytes too, since the mask drops the extra bits. Example: 0x85
        // gives type 2 and image index 5.
        return (tileValue >> 6) & 0x03;
    }

    /* returns bit 6 of the tile value */
    public static int getTileFlag(int tileValue) {
        // The left shift moves bit 6 to bit 7 and the right shift brings it to bit 0. Example:
        // 0x40 gives 1.
        return (tileValue << 1 >> 7) & 0x01;
    }

    /* returns the tile image index stored in the lower 6 bits */
    public static int getTileIndex(int tileValue) {
        // Range 0..63; callers rule out the empty value -1 first, which would give 63.
        return tileValue & 0x3f;
    }

    /*  Converts a signed byte to its unsigned value, thus -1 becomes 255.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = result + 256;
        }
        return result;
    }

    //draws an image repeatedly across the screen, scrolled in proportion to scrollX
    public static void drawScrollingLayer(int imageIndex, int posY, int strafeVelocity, int duration, boolean flipX) {
        // Parallax: the layer's start moves strafeVelocity/80 as far as scrollX, then steps right
        // until it lies within one image width left of scrollX. Example: scrollX 800, velocity 10,
        // image 176 px: start 100 becomes 628.
        int imgWidth = Renderer.getImage(imageIndex).getWidth();
        // how often the image will be drawn
        int imgsToDraw = viewWidth / imgWidth + 2;
        // this is used to find where the image starts drawing from
        int xPos = (scrollX * strafeVelocity * 0x0a) / 800;

        // move the start forward until it is within one image width of scrollX
        while (scrollX - xPos >= imgWidth) {
            xPos += imgWidth;
        }
        for (int j = 0; j < imgsToDraw; j++) {
            // flipX true passes transform 0 and false passes 1.
            Renderer.addImage(imageIndex, xPos + j * imgWidth, posY, 20,  flipX ? (byte)0 : (byte)1, duration);
        }
    }

    public static void drawBackgroundClipped(Graphics g, int imageIndex, int posY, int strafeVelocity,
                int i, boolean flipX, int clipX, int clipY, int clipW, int clipH) {

        int imgWidth = Renderer.getImage(imageIndex).getWidth();
        int imgsToDraw = viewWidth / imgWidth + 2;
        // Same stepping as drawScrollingLayer but from scrollBase, with scrollX added at draw
        // time.
        int xPos = scrollBase * strafeVelocity * 0x0a / 800;
        while (scrollBase - xPos >= imgWidth) {
            xPos += imgWidth;
        }
        for (int j = 0; j < imgsToDraw; j++) {
            // Scene 7 on stage 0 or 1 draws the whole image; otherwise a clip of image 3 is drawn
            // and imageIndex only sets the step width.
            if (MainCanvas.sceneId == 7 && (GameStage.stageId == 0 || GameStage.stageId == 1)) {
                Renderer.addImage(imageIndex, scrollX + xPos + j * imgWidth, posY, 20, flipX ? (byte)0 : (byte)1, 200);
            } else {
                g.drawRegion(Renderer.getImage(3), clipX, clipY, clipW, clipH,
                    flipX ? 0 : 1, scrollX + xPos + j * imgWidth, posY, 20);
            }
        }
    }

    public void drawCharacter(int x, int y) {
        int frameTable[][] = {
            {0, 0, 19, 21},
            {19, 0, 26, 21},
            {1, 21, 32, 17}
        };
        byte[] animFrames = {
            0, 0, 1, 1, 2, 2, 1, 1           
        };
        // 8-step cycle through regions 0, 1, 2, 1, two frames each, with offsets indexed by the
        // same step.
        byte regionIndex = animFrames[MainCanvas.frameCounter % animFrames.length];

        byte[] offsetsX = {
            0, 0, -4, -4, -7, -7, -4, -4
        };
        byte[] offsetsY = {
            0, 0, 0, 0, -3, -3, 0, 0
        };
        Renderer.addIntRegion(0, x + offsetsX[MainCanvas.frameCounter % 8], y + offsetsY[MainCanvas.frameCounter % 8], frameTable[regionIndex], 36, (byte)0, 15);
    }

    /* reads the map size, tile size, tiles and tile properties from the path */
    public void readMapFile(String filePath) {
        // Layout: byte columns, byte rows, byte tile width, byte tile height, columns times rows
        // tile bytes in column-major order, a short name count, then per name a byte length, the
        // name bytes and a short flag value.
        tiles = null;
        this.tileFlags = null;
        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(filePath));
        try {
            // Read unsigned, so a map can have up to 255 columns and rows; tile sizes stay signed
            // bytes.
            mapSize[0] = toUnsigned(is.readByte());
            mapSize[1] = toUnsigned(is.readByte());
            tileWidth = is.readByte();
            tileHeight = is.readByte();
            tiles = new byte[mapSize[0] * mapSize[1]];
            is.readFully(tiles);
            short nameCount = is.readShort();
            tileNames = new String[nameCount];
            tileFlags = new short[nameCount];
            for (int i = 0; i < nameCount; i++) {
                byte[] data = new byte[is.readByte()];
                is.readFully(data);
                tileNames[i] = new String(data);
                // tileFlags is indexed by a tile's 6-bit image index, so the name count must exceed
                // every index used in tiles.
                tileFlags[i] = is.readShort();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    
}
