import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Touch capability of the device, asked of the game canvas that BaseCanvas shows. The menus pick
 * their item lists from it: touch and full touch, touch only, or keypad.
 */
final class Device
{
    private Device()
    {
    }

    /**
     * True when the screen takes pointer presses.
     */
    static boolean isTouch()
    {
        Canvas canvas = canvas();
        return canvas != null && canvas.hasPointerEvents();
    }

    /**
     * True when the screen also reports pointer drags, that is, a finger-driven touch screen.
     */
    static boolean isFullTouch()
    {
        Canvas canvas = canvas();
        return canvas != null && canvas.hasPointerEvents() && canvas.hasPointerMotionEvents();
    }

    /**
     * The canvas on the display, or null before the game has shown it.
     */
    private static Canvas canvas()
    {
        if (BaseCanvas.display == null)
        {
            return null;
        }
        Displayable current = BaseCanvas.display.getCurrent();
        return current instanceof Canvas ? (Canvas) current : null;
    }
}
