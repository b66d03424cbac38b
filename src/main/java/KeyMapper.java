import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
  /**
   * Returns action numbers used as pressedActions bit positions. Unknown codes use the canvas
   * mapping. Exceptions give 0.
   */
  public final static int toGameAction(int code) {
    try {
      switch (code) {
      case 49:
        return 3;
      case 50:
        return 1;
      case 51:
        return 4;
      case 52:
        return 2;
      case -5:
      case 53:
        return 8;
      case 54:
        return 5;
      case 56:
        return 6;
      case -11:
        return 21;
      case -10:
        // Key -10 is action 20 in states 101 and 103; otherwise it selects.
        if (GameLoop.state == 101 || GameLoop.state == 103)
          return 20;
        return 8;
      default:
        return ((Canvas) GameView.instance).getGameAction(code);
      case -16:
        return 0;
      }
    } catch (Exception error) {
      return 0;
    }
  }
}
