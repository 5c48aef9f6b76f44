/*
 * Runs the five-entry main menu and hands each frame to the sub-screen chosen by state. paint
 * draws the background and then either the menu, which also reads keys and touches, or one
 * sub-screen. For a sub-screen it calls that screen's paint and then its handleInput, except the
 * quest screen, which is only painted. Opening an entry sets state to that entry's index, so the
 * order of menuNames must match the cases in paint. Cancel leaves through BattleScene.enterState
 * with the previous scene state. init must run first, since paint and the touch test use the
 * instances, glyph sizes and frame bounds it sets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 主菜单界面管理类,负责管理游戏主菜单的显示和交互 功能:
 * 1. 管理菜单选项(状态/装备/行囊/技能/任务) 2. 处理按键输入 3. 界面切换控制
 */
public class MainMenuScreen {

    // 菜单项总数
    public static int menuCount = 5;
    // 当前界面状态(-1表示主菜单)
    static int state = -1;
    // 当前选中的菜单项索引
    static int selectedIndex = 0;
    // 菜单区域矩形 [x,y,width,height,?,?]
    static int[] menuBounds = new int[6];
    // 点击检测矩形
    static int[] buttonRect = new int[4];
    // 按钮尺寸 [x,y,width,height,?,?]
    static int[] buttonSize = new int[6];
    // 菜单项尺寸 [x,y,width,height,?,?]
    static int[] itemBounds = new int[6];
    // 光标尺寸 [x,y,width,height,?,?]
    static int[] cursorBounds = new int[6];
    static int counter = 0;

    // 各界面实例
    static Unit gameData;
    static HeroStatusPanel statusScreen;
    static EquipmentScreen equipmentScreen;
    static ItemBagScreen bagScreen;
    static BattleSkillScreen skillScreen;
    static TaskPanel questScreen;

    // 文字大小
    static int glyphWidth;
    static int labelHeight;

    public static int mode = 0;

    public static int subMode = 0;

    static String[] menuNames;
    // 菜单区域尺寸
    static int contentWidth = 0;
    static int contentHeight = 0;

    static {
        // 初始化菜单项名称
        menuNames = new String[]{
                "状态", "装备", "行囊", "技能", "任务"
        };
    }

    /**
     * Must run before the first paint. It fetches the sub-screen instances and measures button,
     * item and cursor frames from uiSheet.
     */
    public static void init() {
        gameData = new Unit();
        statusScreen = HeroStatusPanel.getInstance();
        equipmentScreen = EquipmentScreen.getInstance();
        bagScreen = ItemBagScreen.getInstance();
        skillScreen = BattleSkillScreen.getInstance();
        questScreen = TaskPanel.getInstance();

        // 计算各UI元素尺寸
        // 初始化按钮尺寸
        BattleScene.uiSheet.computeBounds(buttonSize, 2);
        // 初始化菜单项尺寸
        BattleScene.uiSheet.computeBounds(itemBounds, 7);
        // 初始化光标尺寸
        BattleScene.uiSheet.computeBounds(cursorBounds, 0);
        // 初始化菜单尺寸
        contentWidth = buttonSize[2] * 2;
        contentHeight = buttonSize[3];

        selectedIndex = 0;
        // 初始化字体大小
        glyphWidth = BattleScene.textRenderers[3].charWidth('状');
        labelHeight = BattleScene.textRenderers[3].charHeight('状');
    }

    public static void paint(Graphics g) {
        Background.drawBackground(g);
        switch (state) {
            case -1:
                paintMenu(g);
                break;
            case 0:
                statusScreen.paint(g);
                statusScreen.handleInput();
                break;
            case 1:
                equipmentScreen.paint(g);
                equipmentScreen.handleInput();
                break;
            case 2:
                bagScreen.paint(g);
                bagScreen.handleInput();
                break;
            case 3:
                skillScreen.paint(g);
                skillScreen.handleInput();
                break;
            case 4:
                questScreen.paint(g);
                break;
        }
    }

    /**
     * Any value is stored unchanged. A value outside -1 to 4 makes paint draw only the background.
     */
    public static void setState(int newState) {
        switch (newState) {
            default:
                state = newState;
        }
    }

    public static void paintMenu(Graphics g) {
        // 绘制菜单背景面板
        UiRenderer.drawPanel(g, 0, 40, 10, GameCanvas.width - 80, GameCanvas.height - 20, 4);
        // 计算菜单选项区域
        BattleScene.uiSheet.computeBounds(menuBounds, 5);
        // 计算起始y坐标
        int startY = (GameCanvas.height - (menuBounds[3] + 5) * 5) / 2;

        // 绘制菜单选项
        for (int i = 0; i < 5; i++) {
            // 绘制选项背景(非选中项/选中项)
            if (selectedIndex != i) {
                // Unselected rows use frame 6. The selected row uses frame 5 with frame 4 on each
                // side, the left copy flipped.
                BattleScene.uiSheet.drawFrameRef(g, 6, (GameCanvas.width - menuBounds[2]) / 2, startY + (menuBounds[3] + 5) * i, false);
            } else {
                BattleScene.uiSheet.drawFrameRef(g, 5, (GameCanvas.width - menuBounds[2]) / 2, startY + (menuBounds[3] + 5) * selectedIndex, false);
                BattleScene.uiSheet.drawFrameRef(g, 5, (GameCanvas.width - menuBounds[2]) / 2, startY + (menuBounds[3] + 5) * selectedIndex, false);
                // 绘制光标箭头(左右)
                BattleScene.uiSheet.drawFrameRef(g, 4, GameCanvas.centerX - 30, startY + (menuBounds[3] + 5) * i + 10, true);
                BattleScene.uiSheet.drawFrameRef(g, 4, GameCanvas.centerX + 30, startY + (menuBounds[3] + 5) * i + 10, false);
            }

            // 绘制选项文本
            BattleScene.textRenderers[3].drawText(menuNames[i]
                    , g, (GameCanvas.width - glyphWidth * 2) / 2, startY + (menuBounds[3] + 5) * i + 5, 20);
        }

        // 绘制左下/右下按钮
        BattleScene.uiSheet.drawFrameRef(g, 2, 0, GameCanvas.height - buttonSize[3], false);
        BattleScene.uiSheet.drawFrameRef(g, 3, GameCanvas.width - buttonSize[2], GameCanvas.height - buttonSize[3], false);

        // 处理键盘输入
        // 上
        if (GameCanvas.isKeyPressed(32768)) {
            // Wraps from the first entry to the last, 0 to 4.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuCount - 1;
            }
        }
        // 下
        if (GameCanvas.isKeyPressed(32769)) {
            // Wraps from the last entry to the first, 4 to 0.
            selectedIndex++;
            if (selectedIndex > menuCount - 1) {
                selectedIndex = 0;
            }
        }
        // 确认键
        if (GameCanvas.isKeyPressed(32772) || GameCanvas.isKeyPressed(16389)) {
            setState(selectedIndex);
        }
        // 取消键
        if (GameCanvas.isKeyPressed(16390)) {
            BattleScene.enterState(BattleScene.previousState);
        }

        handleMenuTouch(g);
    }

    public static void handleMenuTouch(Graphics g) {
        if (!GameCanvas.touchDisabled) {
            // 计算起始X/Y坐标
            int startX = (GameCanvas.width - menuBounds[2] - cursorBounds[2]) / 2;
            int startY = (GameCanvas.height - (menuBounds[3] + 5) * 5) / 2;
            // 检查每个菜单按钮点击
            for (int i = 0; i <= 4; i++) {
                UiRenderer.setRect(buttonRect, startX, startY + (menuBounds[3] + 5) * i, startX + menuBounds[2] + cursorBounds[2], startY + (menuBounds[3] + 5) * i + menuBounds[3]);
                if (GameCanvas.isTouched(buttonRect)) {
                    // 第一次点击选中
                    if (selectedIndex != i) {
                        selectedIndex = i;
                    } else {
                        // 第二次点击确认
                        state = i;
                    }
                }
            }

            // 检查左下/右下按钮点击
            // 左
            UiRenderer.setRect(buttonRect, -5, GameCanvas.height - (UiRenderer.fontHeight + 2), -5 + (UiRenderer.charWidth * 2 + 10), GameCanvas.height - 2 + 10);
            if (GameCanvas.isTouched(buttonRect)) {
                state = selectedIndex;
            }
            // 右
            UiRenderer.setRect(buttonRect, GameCanvas.width - (UiRenderer.charWidth * 2 + 5), GameCanvas.height - (UiRenderer.fontHeight + 2), GameCanvas.width + 5, GameCanvas.height - 2 + 10);
            if (GameCanvas.isTouched(buttonRect)) {
                BattleScene.enterState(BattleScene.previousState);
            }
        }
    }
}
