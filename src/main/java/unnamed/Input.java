/*
 * Answers whether a game action is held by reading the key tables that DisplayHost fills from its
 * key callbacks. Each action is accepted from either the platform game action or a numeric key.
 * Fire and game A also accept a negative softkey code on small screens, and the middle key counts
 * only on other screens. Passing consume clears every source of the action, so one press is acted
 * on once even while the key stays down.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 输入适配：把游戏动作映射到方向键、数字键和特定按键码
 */
public final class Input
{
    public DisplayHost canvas; // 关联游戏画布，用于同步按键状态

    public Input(DisplayHost d)
    {
        System.out.println("Init Input....");
        canvas = d;
    }

    /**
     * 检查动作是否被触发；consume 为 true 时同时清除对应按键状态
     */
    public final boolean tryAction(int action, boolean consume)
    {
        // Left
        if (action == ACTION_LEFT && (
            canvas.gameActionStates[Canvas.LEFT]
                || isActive(Canvas.KEY_NUM4)))
        {
            if (consume)
            {
                // Both the game-action slot and the numeric-key flag are cleared, since either one
                // left set would make the next call report LEFT again until the key is released.
                clearGameAction(Canvas.LEFT);
                setFlag(Canvas.KEY_NUM4, false);
            }
            return true;
        }

        // Right
        if (action == ACTION_RIGHT && (
            canvas.gameActionStates[Canvas.RIGHT]
                || isActive(Canvas.KEY_NUM6)))
        {
            if (consume)
            {
                clearGameAction(Canvas.RIGHT);
                setFlag(Canvas.KEY_NUM6, false);
            }
            return true;
        }

        // Up
        if (action == ACTION_UP && (
            canvas.gameActionStates[Canvas.UP]
                || isActive(Canvas.KEY_NUM2)))
        {
            if (consume)
            {
                clearGameAction(Canvas.UP);
                setFlag(Canvas.KEY_NUM2, false);
            }
            return true;
        }

        // Down
        if (action == ACTION_DOWN && (
            canvas.gameActionStates[Canvas.DOWN]
                || isActive(Canvas.KEY_NUM8)))
        {
            if (consume)
            {
                clearGameAction(Canvas.DOWN);
                setFlag(Canvas.KEY_NUM8, false);
            }
            return true;
        }

        // Fire
        if (action == ACTION_FIRE && (
            canvas.gameActionStates[Canvas.FIRE]
                || isActive(Canvas.KEY_NUM5)
                || (isActive(FIRE_ACTION_KEY) && BitmapFontRenderer.smallScreen)))
        {
            if (consume)
            {
                clearGameAction(Canvas.FIRE);
                setFlag(Canvas.KEY_NUM5, false);
                // The softkey flag is cleared even on larger screens where it did not count,
                // keeping all fire sources in step.
                setFlag(FIRE_ACTION_KEY, false);
            }
            return true;
        }

        // Game A
        if (action == ACTION_GAME_A && (
            canvas.gameActionStates[Canvas.GAME_A]
                || isActive(Canvas.KEY_NUM7)
                || (isActive(GAME_A_ACTION_KEY) && BitmapFontRenderer.smallScreen)))
        {
            if (consume)
            {
                clearGameAction(Canvas.GAME_A);
                setFlag(Canvas.KEY_NUM7, false);
                setFlag(GAME_A_ACTION_KEY, false);
            }
            return true;
        }

        // Middle Button
        if (action == ACTION_MIDDLE && (
            isActive(MIDDLE_ACTION_KEY)
                && !BitmapFontRenderer.smallScreen))
        {
            if (consume)
            {
                setFlag(MIDDLE_ACTION_KEY, false);
            }
            return true;
        }
        // Unknown action numbers fall through here, including 7, which has no branch.
        return false;
    }

    /**
     * Positive codes index actionFlags directly, and zero or negative codes index commandFlags by
     * their magnitude, so -21 sets commandFlags[21]. A code of 300 or more, or -300 or below,
     * throws ArrayIndexOutOfBoundsException, which the canvas key handlers swallow.
     */
    public final void setFlag(int index, boolean status)
    {
        if (index > 0)
        {
            canvas.actionFlags[index] = status;
        }
        else
        {
            canvas.commandFlags[-index] = status;
        }
    }

    /**
     * This uses the same sign split as setFlag, so a code must be looked up with the sign it was
     * stored under.
     */
    public final boolean isActive(int button)
    {
        if (button > 0)
        {
            return canvas.actionFlags[button];
        }
        else
        {
            return canvas.commandFlags[-button];
        }
    }

    private void clearGameAction(int action)
    {
        canvas.gameActionStates[action] = false;
    }

    /**
     * Resets all three tables, so a key that is still physically held reads as released until it
     * is pressed again.
     */
    public final void clearAll()
    {
        for (int i = 0; i < canvas.gameActionStates.length; i++)
        {
            canvas.gameActionStates[i] = false;
        }
        for (int i = 0; i < canvas.actionFlags.length; i++)
        {
            canvas.actionFlags[i] = false;
        }
        for (int i = 0; i < canvas.commandFlags.length; i++)
        {
            canvas.commandFlags[i] = false;
        }
    }

    // 游戏动作编号
    public static final int ACTION_LEFT = 1;
    public static final int ACTION_RIGHT = 2;
    public static final int ACTION_UP = 3;
    public static final int ACTION_DOWN = 4;
    public static final int ACTION_FIRE = 5;
    public static final int ACTION_GAME_A = 6;
    public static final int ACTION_MIDDLE = 8;

    // 非标准按键码（负值记录在 commandFlags 中）
    public static final int FIRE_ACTION_KEY = -21;
    public static final int GAME_A_ACTION_KEY = -20;
    public static final int MIDDLE_ACTION_KEY = -12;
}
