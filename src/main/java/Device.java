/**
 * Touch capability of the device, as the game sees it. The menus pick their item lists and the
 * name entry its screen from it: touch and full touch, touch only, or keypad. The game canvas
 * reads keys only (BaseCanvas takes no pointer events), so the game runs as on a keypad phone.
 */
final class Device
{
    private Device()
    {
    }

    /**
     * True when the game takes pointer presses.
     */
    static boolean isTouch()
    {
        return false;
    }

    /**
     * True when the game also takes pointer drags.
     */
    static boolean isFullTouch()
    {
        return false;
    }
}
