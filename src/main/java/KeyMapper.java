/*
 * Maps key codes to the game action numbers that GameView uses as bit positions in
 * GameLoop.pressedActions.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
  /**
   * Returns action numbers used as pressedActions bit positions. Unknown codes use the canvas
   * mapping. Exceptions give 0.
   */
  public final static int toGameAction(int code) {
    try {
      switch (code) {
      case Canvas.KEY_NUM1:
        return Keys.ACT_BOMB;
      case Canvas.KEY_NUM2:
        return Keys.ACT_UP;
      case Canvas.KEY_NUM3:
        return Keys.ACT_THREE;
      case Canvas.KEY_NUM4:
        return Keys.ACT_LEFT;
      case C.KEY_FIRE:
      case Canvas.KEY_NUM5:
        return Keys.ACT_FIRE;
      case Canvas.KEY_NUM6:
        return Keys.ACT_RIGHT;
      case Canvas.KEY_NUM8:
        return Keys.ACT_DOWN;
      case C.KEY_RETURN:
        return Keys.ACT_MENU;
      case C.KEY_SIDE:
        // The side key pauses only in states 101 and 103 and fires in all other states.
        if (GameLoop.state == 101 || GameLoop.state == 103)
          return Keys.ACT_PAUSE;
        return Keys.ACT_FIRE;
      default:
        // This lookup goes through GameView.instance, so it needs the view to be built first.
        return GameView.instance.getGameAction(code);
      case -16:
        return 0;
      }
    } catch (Exception error) {
      return 0;
    }
  }
}
