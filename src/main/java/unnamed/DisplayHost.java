/*
 * A full-screen canvas that turns platform key events into the flag tables read by Input. It draws
 * one page per frame by dispatching on state to BubbleGame. state and lastState are shared with
 * the MIDlet thread and the lifecycle callbacks: anything that pauses copies state into lastState
 * and sets PAUSED, and the pause page runs until something restores it. Drawing happens only when
 * the MIDlet thread calls repaintRegion, which blocks until paint has run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * MIDP 游戏画布：按键输入、屏幕绘制、游戏状态机
 */
public final class DisplayHost extends Canvas
{
    /**
     * DESTROYED is the value that ends the MIDlet thread's loop. PAUSED is 0, the same as the
     * initial state.
     */
    public static final int PAUSED = 0, DESTROYED = -1,                       // 暂停 / 销毁游戏
        TRANS_GAME_SPLASH_START = 1, TRANS_GAME_INTRO_START = 2;              // 启动游戏入口
    public static final int GAME_SPLASH = 3, GAME_ROTATING_MENU = 4, SETTINGS_MENU = 5, MAIN_MENU = 6,
        TRANS_MAIN_PLAYER_SELECT = 7, VOLUME_MENU = 8,
        OPTIONS_TEXT_SCROLL = 9, TRANS_OPTIONS_GAME_COUNTDOWN = 10,
        TRANS_OPTIONS_GAME_LOOP = 11, TRANS_OPTIONS_GAME_LOADING = 12,
        SHOP_MENU = 13, TRANS_MAIN_BUBBLE_SELECT = 14, RUNNING_GAME = 15,
        FAIL_SCREEN = 16, SUCCESS_SCREEN = 17;

    public int lastState = 0; // 上一个状态
    public int state = 0;
    public boolean paused = false;
    /**
     * Indexed by key code magnitude, with positive codes in actionFlags and the rest in
     * commandFlags; the size of 300 leaves room for the numeric key codes.
     */
    public boolean[] actionFlags = new boolean[300];
    public boolean[] commandFlags = new boolean[300];
    /**
     * Indexed by the value getGameAction returns, so it must hold the largest MIDP game action
     * constant.
     */
    public boolean[] gameActionStates = new boolean[20];
    public BubbleGame game;
    public Input inputHandler;


    public DisplayHost()
    {
        System.out.println("Init Canv....");
        setFullScreenMode(true);
        inputHandler = new Input(this); // 游戏输入：方向键、功能键、数字键
        game = new BubbleGame(this);
    }

    /**
     * 局部重绘：只刷新画面指定区域
     */
    public final void repaintRegion(int x, int y, int w, int h)
    {
        repaint(x, y, w, h);                       // 仅刷区域
        serviceRepaints();                         // 让系统立即重绘
    }

    /**
     * 核心渲染
     * 按状态分发绘画：每个状态对应一个页面
     */
    public final void paint(Graphics g)
    {
        // A repaint can arrive before the game has built its screen, so the frame is skipped until
        // then.
        if (game.screen == null)
        {
            return;
        }

        // The Graphics object is valid only during this call, so game code must draw through
        // screen.graphics within it.
        game.screen.graphics = g;

        // 屏幕位移
        g.translate(game.screen.offsetX, game.screen.offsetY);
        switch (state)
        {
            case PAUSED:
                game.runPause();                   // 暂停
                break;
            case TRANS_GAME_SPLASH_START:
                game.clearScreen();
                break;
            case TRANS_GAME_INTRO_START:
                game.runIntro();
                break;
            case GAME_SPLASH:
                game.runSplash();
                break;
            case GAME_ROTATING_MENU:
                game.runRotatingMenu();
                break;
            case SETTINGS_MENU:
                game.runSettings();
                break;
            case MAIN_MENU:
                game.runMainMenu();
                break;
            case TRANS_MAIN_PLAYER_SELECT:
                game.runPlayerSelect();
                break;
            case VOLUME_MENU:
                game.runVolume();
                break;
            case OPTIONS_TEXT_SCROLL:
                game.runTextPage();
                break;
            case TRANS_OPTIONS_GAME_COUNTDOWN:
                game.runCountdown();
                break;
            case TRANS_OPTIONS_GAME_LOOP:
                game.runRoundEnd();
                break;
            case TRANS_OPTIONS_GAME_LOADING:
                game.runLoading();
                break;
            case SHOP_MENU:
                game.runShop();
                break;
            case TRANS_MAIN_BUBBLE_SELECT:
                game.runBubbleSelect();
                break;
            case RUNNING_GAME:
                // 此状态不绘制
                break;
            case FAIL_SCREEN:
                game.runLoseScreen();
                break;
            case SUCCESS_SCREEN:
                game.runWinScreen();
                break;
        }
    }

    /**
     * 按键松开：清除按键码和游戏动作状态
     */
    public final void keyReleased(int i)
    {
        try
        {
            inputHandler.setFlag(i, false);
            // An unmapped key makes getGameAction return 0, so slot 0 is written. An invalid code
            // throws, and the exception is ignored along with the rest of the update.
            gameActionStates[getGameAction(i)] = false;
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * 按键按下：记录按键码和游戏动作状态
     */
    public final void keyPressed(int key)
    {
        try
        {
            // If the key code is outside the flag tables, setFlag throws before the game action is
            // recorded, so that press is dropped entirely.
            inputHandler.setFlag(key, true);
            gameActionStates[getGameAction(key)] = true;
        }
        catch (Exception exception)
        {
        }
    }

    public final void showNotify()
    {
    }

    /**
     * 画布被隐藏时自动暂停并停止音效
     */
    public final void hideNotify()
    {
        if (this.state != DisplayHost.PAUSED)
        {
            this.lastState = this.state;
            this.state = DisplayHost.PAUSED;
            this.paused = true;
            // Unlike pauseApp, this path also stops sound slot 0 before recording when the pause
            // began.
            this.game.sound.stop(0);
            this.game.pauseStart = System.currentTimeMillis();
        }
    }
}
