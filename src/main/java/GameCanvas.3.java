import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

    public final class GameCanvas extends Canvas implements Runnable {

    	public static int screenWidth, screenHeight;
        protected static final Font font2;
        protected static final byte borderWidth = 2;
        static GameLoop gameMenu;
        // 游戏数据
        GameData game;
        
        static GameCanvas instance;
        public static int frameCounter;
        //游戏状态机
        static byte state;
        private static int bufferIndex;
        // 状态机备份
        static byte backState;
        private static final String[] UI_TEXTS;
        String[] attributeMenuItems = {"属性", "装备", "物品", "任务", "存档"};  //属性级菜单
        String[] itemMenuItems = {"查看", "使用", "分解", "丢弃", "取消"};
        String[] equipMenuItems = {"查看", "丢弃", "取消"};

        // 选择项索引 兼作计时
        static int cursor;
        static int roleIndex;
        static boolean active;

        
        String[] mainMenuItems = {"新游戏", "读取存档", "帮助", "关于", "设置", "退出"}; //主菜单
        String[] pauseMenuItems = {"返回游戏", "返回菜单", "帮助", "关于", "设置", "退出"}; //游戏内菜单
        String[] dialogItems = null;       
        int selectedOption = 0;

        boolean hasPending;
        byte cursorPos = (byte) (0);
        // 角色名称表
        String[] characterNames = {
            "", "孙悟空", "唐僧", "猪八戒", "沙僧", "孔雀公主",
            "土地", "小钻风", "二大王", "头盔男",
            "芙蓉姐姐", "天线妹妹", "吴梦达", "黄贱祥","","",""};
        static byte scene;
        private static String[] stringTable ;

        byte cols = 8, rowSpacing = 1, menuColumns = 3;
        // 单元格边长
        int cellSize = screenWidth / cols;
        // 行数
        int rows = screenHeight / cellSize +1;
        int[] counts = new int[rows];
        int maxCount = (rows * rowSpacing) + (cellSize / 2) + 2;
        
    	int pendingAction = 0;

    	boolean sceneTransitioning = false;
    	boolean optionFlag;
        /***************************************************************************
         *  Data *******************************************************************
         **************************************************************************/
        String[][] itemNames = new String[60][4];
        short[][] enemyData = new short[60][15];
        static int[] counters;
        static final byte SIX_KIND = 6;

        int[] colorPalette = {
                16777215,   // 白
                65292,
                16711926,
                16711926,
        };

        int itemLevel;
        int itemCount;
        public static final byte maxMenuSize = 14;

        public static final byte 
            ALIGN_TOP         = (byte)1,
            ALIGN_LEFT        = (byte)1;
        
        byte[][] itemTable = new byte[20][3];
        int elapsedFrames;
        int introTimer;

        String[] labels = {"苗家林","南苗山",
          		   		   "苗人村","蜀山",
          		   		   "飘渺岭","天坛",
          		   		   "南佛山","玉佛寺",
          		   		   "迷雾森林","狐歧洞"};

        /**
         * labels, flags, enemyLevels, bagStats and positionTable all have 10 entries.
         */
        byte[] flags = {1,1,0,0,0,0,0,0,0,0};
        byte[] enemyLevels = {0,2,3,3,14,9,14,4,7,12};
        //      上    下   左    右
        byte[][] transitionTable = {{-1,-1,-1, 1},
       		                        { 5, 0, 8, 2},
       		                        { 0, 3, 1,-1},
       		                        { 2, 4,-1,-1},
       		                        { 3,-1,-1,-1},
       		                        { 6, 1,-1,-1},
       		                        {-1, 5,-1, 7},
       		                        {-1,-1, 6,-1},
       		                        { 9,-1,-1, 1},
       		                        {10, 8,-1,-1},
       		                        {-1, 9,-1,-1},};

    	short[][] bagStats={{ 50,  41,  49, 41},
                            {  0,  41,  51, 41},
                            { 50,   0,  49, 41},
                            {149,   0,  52, 41},
                            {150,  41,  50, 41},
                            {  0,   0,  50, 41},
                            {201,  41,  49, 41},
                            {100,   0,  49, 41},
                            {100,  41,  50, 41},
                            {200,   0,  50, 41}};
        
        short[][] positionTable={{   55, 164},
                                 {    7, 185},
                                 {   64, 117},
                                 {    6, 107},
                                 {    7,  57},
                                 {   59,  48},
                                 {  119, 101},
                                 {  118,  49},
                                 {  117, 145},
                                 {  113, 197}};
        byte mapSelection = 0;
        
        public GameCanvas() {
            super();
            // Full-screen mode is set before any size-dependent drawing.
            this.setFullScreenMode(true);
            // Only the most recently created canvas is reachable through instance.
            GameCanvas.instance = this;
            // 创建游戏数据
            game = new GameData();
        }

        // 设置状态机
        public static void setState(byte s) {        	
            cursor = 0;

            // States 27 and 29 are not recorded in backState, so leaving a stacked menu returns
            // past them to the state underneath.
            if (state != 27 
            		&& state != 29) {
                backState = state;
            }
            
            state = s;
            // Entering state 23 or 2 zeroes every entry of counters.
            if(s == 23) {
                for(int w = 0;w<counters.length;w++) {//计数清零
                    counters[w] = 0;
                }
            }
            if(s == 2) {
                for(int w = 0;w<counters.length;w++) {//计数清零
                    counters[w] = 0;
                }
            }
        }
        private void drawBackdrop() {
        	//画背景
        	Painter.drawImage(60, Layout.offsetX, Layout.offsetY,
		                20, (byte) 0, 0);
        }

        public void drawStartScreen(Graphics g) {
        	hasPending = false;
            // 填充背景
            fillBackground(g,0);
            
            // roleIndex must stay within 0..5 here; this table keeps the index unchanged.
            byte[] ases = { 0, 1, 2, 3, 4, 5 };
            	
        	Painter.drawImage(60, Layout.offsetX, Layout.offsetY,
        			20, (byte) 0, 0);
			
            
            drawMenuFrame(screenWidth / 2, screenHeight, ases[roleIndex], 10);

        }

        public void drawMenuFrame(int x, int y, int index, int mark) {        	
            
        	// 绘制按钮
    		Painter.drawImage(61,
    				x, y, 33,
    				(byte) 0, mark);    
            // Label row index of image 63 starts at index * 13 and is 49x13, drawn bottom-centred
            // (anchor 33 = BOTTOM | HCENTER).
            Painter.drawRegion(63, 
                    x, y-10+5, 0, index * 13, 
                    49, 13, 33, (byte) 0, mark);

            //左侧
            Painter.drawRegion(
                    64, x - 28 - 10 - 10, y - 17+5,
                    frameCounter % (4) * 12, 0, 12, 12, 3, (byte) 0, mark);
            //右侧
            Painter.drawRegion(
                    64, x + 28 + 10 + 10, y - 17+5,
                    (frameCounter + 2) % (4) * 12, 0, 12, 12, 3, (byte) 0, mark);

        }

        private void drawCenteredPanel(Graphics g, int x, int y) {
            // Unlike the start screen, roleIndex 0 and 1 map to label rows 7 and 6 here.
            byte[] frames = { 7, 6, 2, 3, 4, 5 };
            drawMenuFrame(x + screenWidth / 2, y + screenHeight / 2 - 15, frames[roleIndex], 1000);
        }

        // 背景填充 参数为填充颜色
        public void fillBackground(Graphics g, int color) {
            // 背景
            g.setColor(color);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        //绘制感谢屏
        private void drawThanksScreen(){
            // The text rises 5 px per frame from the bottom edge and stops at y = -20; with a 320
            // px screen it is at y = 170 after 30 frames.
            cursor++;
            int y = screenHeight - cursor * 5;
            if (y < -20) {
                y = -20;
            }
            // After 30 frames this resets Painter, puts gameMenu in mode 0 and returns to state 2.
            if (cursor <= 30) {
                String[] endingText = {
                        "感谢使用！",
                        "游戏结束！"
                };
                for (int i = 0; i < endingText.length; i++) {
                    Painter.drawText((byte)4, endingText[i], screenWidth / 2, y + i * 20, 33, 0xffffff, 0);
                }
                return;
            }
            Painter.reset();
            gameMenu.setMode(0);
            setState((byte)2);
        }

        // 绘制启动画面
        private void drawSplashImage(Graphics g,int index){        	

            Image imgt = null;
            switch(index){
                case -3:
                    imgt = Painter.getImage(65);
                    break;
                case -2:
                    imgt = Painter.getImage(80);
                    break;
                case -1:
                    imgt = Painter.getImage(22);
                    break;
                case 0:
                    imgt = Painter.getImage(60);
                    break;
                default:
                    break;
            }            
            
            // Each splash is shown for 19 frames on a white background, then a '0' key press is
            // simulated to move on.
            if (++cursor < 20) {
                fillBackground(g,0xffffff);
                g.drawImage(imgt, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                this.keyPressed('0');
            }
            
        }

        private Image image;
        private int decodeIndex = 0;
        private long messageBits;
        /**
         * While bufferIndex is below 1 this method is only a boot screen: each call converts one
         * stringTable entry in place, up to the first 20, and returns before frameCounter advances
         * or any state is drawn.
         */
        protected void paint(Graphics g) {
            // Entries at index 20 and above are never converted here.
            if (bufferIndex < 1) {
                // 每次解密1条
                if (decodeIndex < 20) {
                    stringTable[decodeIndex] = this.decodeString(stringTable[decodeIndex]);
                    decodeIndex++;
                }

                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                if (image != null) {
                    g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            // 帧计数
            GameCanvas.frameCounter++;
            // Scene 12 scrolls Layout.scrollOffset by 8 per frame and wraps at -1000, so one cycle
            // takes 125 frames.
            if (scene == 12) {
                Layout.scrollOffset -= 8;
                if (Layout.scrollOffset <= -1000) {
                    Layout.scrollOffset = 0;
                }
            }

            // 默认字体
            g.setFont(GameCanvas.font2);
            
            switch(state){
                case -3:
                    drawSplashImage(g, -3);
                    break;
                case -2:
                    drawSplashImage(g, -2);
                    break;
                case -1:
                    drawSplashImage(g, -1);
                    break;
                case 0:
                	drawSplashImage(g, 0);
               	break;
                case 1:
					drawLoading(g);
				break;
                // These resets run on every frame the menu is shown, not only on entry.
                case 2: // 菜单状态
                    Layout.setOrigin(0, 0);
                	// paint writes backState directly for states 2, 3 and 7, overriding what
                	// setState stored.
                	GameCanvas.backState = 2;
                    // 填充背景
                    fillBackground(g,0x000000);
                    drawStartScreen(g);
                    GameData.eventStep = 0;
                    active = true;
                    selectedOption = 0;
                    break;
                case 3:
                	GameCanvas.backState = 3;
                	GameData.layout.paint(g);
                	this.drawCenteredPanel(g, Layout.offsetX, Layout.offsetY);
                	break;
                case 4: //设置状态
					this.fillBackground(g,0x000000);
					this.drawSettings(g);
				break;
                case 5:
					fillBackground(g,0x000000);
					this.drawPagedList(g);
				break;
                case 6:
					fillBackground(g,0x000000);
					this.drawAboutPage(g);
				break;
                case 7:
                	GameCanvas.backState = 7;
                	game.update();
                    game.draw(g, true);
                    break;
                case 10:
                	// In scene 12 neither the hero tick nor the scene drawing runs in this state.
                	if(scene != 12){                	
                		GameData.hero.tick(); 
    					game.draw(g, true);
                    }
                break;
    			case 11:
                    game.draw(g, false);
				break;
                case 14:
                    GameData.hero.tick();
                    game.draw(g, false);
                    drawRays(g);
                break;
				case 15:
					this.drawBurst(g);
				break;
                case 16:
                	enterLoadState(g);
                break;
				case 18:
                    Layout.setOrigin(0, 0);
					this.fillBackground(g,0x000000);
					drawThanksScreen();
				break;
                case 19:
                	game.update();
                    game.draw(g, true);
                    updateTransition();
                	break;
                case 20:
                	this.fillBackground(g,0x000000);
                	drawContinueDialog(g);
					break;
				case 21: // 结局
					this.fillBackground(g,0x000000);
					drawEnding(g);
                break;
				case 22:
                	drawIntro(g);
                break; 
                case 23:
                	GameData.layout.paintBackground(g);
                    GameData.layout.paint(g);
                	// 绘制界面
                    drawMenuTabs(50
                    		+ Layout.offsetX + 32, 40
                    		+ Layout.offsetY + 56,100);
                break; 
                case 24: // 装备
                        drawEquipment(8 
                        		+ Layout.offsetX + 32, 
                        		4 + Layout.offsetY + 56,100);
                        // Drawing the equipment screen clears sceneTransitioning on every frame.
                        sceneTransitioning = false;
                    break;
				case 25:
                    drawEquipPanel(23
                    		+ Layout.offsetX + 32, 25
                    		+ Layout.offsetY + 56, 100);
                break;
				case 26:
                	GameData.layout.paintBackground(g);
                    GameData.layout.paint(g);
                	// 绘制界面
                    drawBag(23
                    		+ Layout.offsetX + 32, 25
                    		+ Layout.offsetY + 56,100);
                    
                    game.drawOverlay(g);
				break;
                case 27:
                    drawItemMenu(58
                    		+ Layout.offsetX + 32, 60
                    		+ Layout.offsetY + 56,100);
                break;
				case 28:
                drawItemDetail(48
                		+ Layout.offsetX - 15 + 32, 50
                		+ Layout.offsetY + 56,100, itemLevel, itemCount);
                break; 
				case 29:
                    drawItemActions(50
                    		+ Layout.offsetX + 32, 40
                    		+ Layout.offsetY + 56, 100);
                break;
                case 30:
                case 31:
                    drawSaveSlots(18
                    		+ Layout.offsetX + 32, 35
                    		+ Layout.offsetY + 56,100);
                    break;
				case 32:
                    drawMenu(0,0);
				break;
                case 33:
                	drawMusicPrompt(g);
                break;
                case 34:
                    paintLoading(g);
                break;
                case 35:
                    // The first task whose flag is not 1 is shown; if all are 1, game.taskIndex
                    // keeps its previous value.
                    for (int index = 0; index < game.taskFlags.length; index++) {
                        if (game.taskFlags[index] != 1) {
                            game.taskIndex = index;
                            break;
                        }
                    }
                    drawTaskPanel(18
                    		+ Layout.offsetX + 32, 35
                    		+ Layout.offsetY + 56, 100, game.taskIndex);
                    break;
                case 36:
                    drawEquipActions(50
                    		+ Layout.offsetX + 32, 40
                    		+ Layout.offsetY + 56, 100);
                break;
                case 50: //暂停
 					this.fillBackground(g,0x000000);
					// Anchor 0x10 | 1 is TOP | HCENTER, so both lines are centred on the screen.
					Painter.drawText((byte)4, "暂   停", Layout.offsetX + screenWidth / 2, Layout.offsetY + screenHeight / 2 - 10, 0x10 | 1, 0xffffff, 1);
					Painter.drawText((byte)4, "按任意键继续", Layout.offsetX + screenWidth / 2, Layout.offsetY + screenHeight / 2 + 20, 0x10 | 1, 0xffffff, 1);
				break;
                default:
                break;
            }
            // 渲染压入事件
            renderQueue(g);
            
            // Dialog text is drawn after the queued events so it stays on top.
            if(state == 10) {
				drawDialogText(g, 0, 0);
        	}
        }


    public void drawContinueDialog(Graphics g) {
    	Painter.drawString(g, "是否继续游戏", screenWidth / 2 + Layout.offsetX, 50 + Layout.offsetY, 17, 0xffffff);
        Painter.drawString(g, "是", screenWidth / 2 + Layout.offsetX, 80 + Layout.offsetY, 17, 0xffffff);
        Painter.drawString(g, "否", screenWidth / 2 + Layout.offsetX, 100 + Layout.offsetY, 17, 0xffffff);
        byte[][] cursors = new byte[][]{{0, 0, 10, 12}, {10, 0, 10, 12}};
        // cursor 0 or 1 places the pointer on the first or second option, 20 px apart, and the
        // pointer alternates between two 10x12 frames every frame.
        Painter.drawClip(71, 50 + Layout.offsetX, 80 + 20 * cursor + Layout.offsetY, cursors[frameCounter % 2], 20, (byte)1, 10);
    }

	public void updateTransition(){
		// A hero in action 9 or 21 is unlocked and held in action 21 while the transition runs.
		if(GameData.hero.action == 21 || GameData.hero.action == 9){
			GameData.hero.busy = false;
			GameData.hero.setAction((byte)21);
		}
		// cursor starts at 0 on entering state 19, so state 15 follows exactly 20 frames later.
		if (++cursor == 20) {
			setState((byte) (15));
        }
	}

    	/**
    	 * State 16 lasts one frame and then switches to state 7.
    	 */
    	private void enterLoadState(Graphics g) {
        setState((byte)7);
	}
    }
