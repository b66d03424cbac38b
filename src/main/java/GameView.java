/*
 * Drives the game screen. The view stores itself in instance, and run takes the task left in
 * pendingTask: task 1 loads the splash screen and then repaints forever, sleeping 35 ms between
 * frames. Each paint hands its Graphics to Renderer and runs one GameLoop.tick. Key events set
 * action bits in GameLoop.pressedActions, but releases are only gathered in releasedKeys. Touches
 * become key presses or direct game changes, chosen by GameLoop.state and the touched area of the
 * 208 x 320 screen.
 */
import com.motorola.game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends GameScreen implements Runnable {
  public static GameView instance;
  public static long lastPaintTime = System.currentTimeMillis();
  public static boolean painted;
  public static int pendingTask = 0;
  private static long[] keyExpiry = new long[32];
  public static int releasedKeys;

  public GameView() {
    instance = this;
    Renderer.startTask(1);
  }

  public final void paint(Graphics g) {
    long now = System.currentTimeMillis();
    // The loop repaints far more often than every 2000 ms, so a longer gap means painting had
    // stopped, and it is handled as an interruption before the tick.
    if (now - lastPaintTime > 2000) {
      GameLoop.incomingCall();
    }
    lastPaintTime = now;
    Renderer.screenGraphics = g;
    Renderer.selectScreen();
    GameLoop.tick();
    painted = true;
    // Released bits are cleared only after the tick, so a key pressed and released between two
    // frames still shows its action for one tick.
    GameLoop.pressedActions &= ~releasedKeys;
    releasedKeys = 0;
  }

  public final void run() {
    int task = pendingTask;
    pendingTask = 0;
    switch (task) {
    case 1:
      SplashScreen.load();
      for (;;)
        synchronized (this) {
          repaint();
          // serviceRepaints blocks until paint has run, so each frame takes its paint time plus
          // the 35 ms sleep.
          serviceRepaints();
          try {
            Thread.sleep(35);
          } catch (Exception exc) {
          }
        }
    }
  }

  public final void keyPressed(int code) {
    int action = KeyMapper.toGameAction(code);
    // Each game action is one bit of pressedActions.
    GameLoop.pressedActions |= 1 << action;
    keyExpiry[action] = System.currentTimeMillis() + 1500;
    GameLoop.keyPressed(code, action);
  }

  public final void pointerPressed(int x, int y) {
    switch (GameLoop.state) {
    default:
      // Outside the listed states only the bottom strip (y 288 or more) reacts: the left 52 px act
      // as the side key and the right 52 px as return.
      if (x < 52 && y >= 288) {
        keyPressed(C.KEY_SIDE);
        break;
      }
      if (x > 156 && y >= 288)
        keyPressed(C.KEY_RETURN);
      break;
    case 101:
      if (x < 52 && y <= 64) {
        keyPressed(Canvas.KEY_NUM1);
        break;
      }
      // The side columns turn the wheel by one step and keep the angle in 0..359. Nothing happens
      // unless col gives another slot and canMoveTo allows it.
      if (x < 52 && y < 288 && y > 64) {
        if (G.bPaused) {
          keyPressed(C.KEY_LEFT);
          break;
        }
        // A turn needs _iBombMove -15, _iExplosureLoopAction 0, a _curFigure and _iDemo 0;
        // otherwise the touch only clears every held action.
        if (G._iBombMove != -15 || G._iExplosureLoopAction != 0 || G._curFigure == null
            || G._iDemo != 0) {
          GameLoop.pressedActions = 0;
          break;
        }
        int target;
        if ((target = G.col(G._iCurCol - 1)) != G._iCurCol
            && G.canMoveTo(target, G._iCurRow)) {
          G._iLastRotatedAngle = G._iRotAround;
          G._iRotAround += G.ROT_INCREMENT;
          G._iRotAround %= 360;
          G._iCurCol = target;
          break;
        }
        break;
      }
      if (x > 156 && y < 288) {
        if (G.bPaused) {
          keyPressed(C.KEY_RIGHT);
          break;
        }
        if (G._iBombMove != -15 || G._iExplosureLoopAction != 0 || G._curFigure == null
            || G._iDemo != 0) {
          GameLoop.pressedActions = 0;
          break;
        }
        int target;
        if ((target = G.col(G._iCurCol + 1)) != G._iCurCol
            && G.canMoveTo(target, G._iCurRow)) {
          G._iLastRotatedAngle = G._iRotAround;
          G._iRotAround -= G.ROT_INCREMENT;
          if (G._iRotAround < 0) {
            G._iRotAround = 360 + G._iRotAround;
          }
          G._iCurCol = target;
          break;
        }
        break;
      }
      if (x < 52 && y >= 288) {
        keyPressed(C.KEY_SIDE);
        break;
      }
      if (x >= 52 && x <= 156 && y >= 288) {
        keyPressed(C.KEY_FIRE);
        break;
      }
      if (x > 156 && y >= 288) {
        keyPressed(C.KEY_RETURN);
        break;
      }
      // The middle column starts a turn, direction 1 in the upper half and 2 in the lower, only
      // when not paused, not in demo, with no turn running and _bHummerAction false.
      if (x >= 52 && x <= 156 && y < 144 && !G.bPaused
          && G._iDemo == 0) {
        if (G._iRotDirection == 0 && !G._bHummerAction) {
          G._iRotDirection = 1;
          G._iFrameModel = 0;
        }
        break;
      }
      if (x >= 52 && x <= 156 && y >= 144 && y < 288 && !G.bPaused
          && G._iDemo == 0) {
        if (G._iRotDirection == 0 && !G._bHummerAction) {
          G._iRotDirection = 2;
          G._iFrameModel = 0;
        }
        break;
      }
      break;
    case 120:
      // The two 26 px bottom corners step left or right, and any other touch fires.
      if (x < 26 && y >= 288) {
        keyPressed(C.KEY_LEFT);
        break;
      }
      if (x > 182 && y >= 288) {
        keyPressed(C.KEY_RIGHT);
        break;
      }
      keyPressed(C.KEY_FIRE);
      break;
    case 102:
      final byte[] position = hitCell(x, y);
      // The cell index is row * 7 + column, and only indexes 0..28 become the pick and fire. No
      // break follows, so a touch in a soft-key area is checked as well.
      if (position[0] != -1 && position[1] != -1 && (position[1] * 7 + position[0]) < 29) {
        PageView.firstVisible = position[1] * 7 + position[0];
        keyPressed(C.KEY_FIRE);
      }
      if (x < 52 && y >= 288) {
        keyPressed(C.KEY_SIDE);
        break;
      }
      if (x > 156 && y >= 288)
        keyPressed(C.KEY_RETURN);
      break;
    case 121:
      if (x < 52 && y >= 288) {
        keyPressed(C.KEY_SIDE);
        break;
      }
      if (x > 156 && y >= 288) {
        keyPressed(C.KEY_RETURN);
        break;
      }
      // There are two 45 px rows: touching the unselected row selects it, and touching the
      // selected one fires.
      if (y >= 100 && y < 145) {
        if (PageView.pageData[4] == 0) {
          keyPressed(C.KEY_FIRE);
          break;
        }
        PageView.pageData[4] = 0;
        break;
      }
      if (y >= 145 && y < 190) {
        if (PageView.pageData[4] == 1) {
          keyPressed(C.KEY_FIRE);
          break;
        }
        PageView.pageData[4] = 1;
      }
      break;
    case 124:
      if (x > 156 && y >= 293) {
        keyPressed(C.KEY_RETURN);
        break;
      }
      if (x > 193 && y >= 25 && y < 156) {
        keyPressed(C.KEY_UP);
        break;
      }
      if (x > 193 && y >= 156 && y < 293) {
        keyPressed(C.KEY_DOWN);
        break;
      }
    }
  }

  // maps a touch point to a cell of the 7 x 5 character grid
  private static byte[] hitCell(int x, int y) {
    // A coordinate stays -1 when it misses the grid. The bounds are strict, so x 37 hits no
    // column. Example: (50, 140) gives column 1 (37..63) and row 1 (133..166).
    final byte[] position = new byte[2];
    position[1] = position[0] = -1;
    for (byte cell = 0; cell < 7; cell++) {
      if (x > (cell * 26 + 11) && x < (cell * 26 + 11) + 26)
        position[0] = cell;
      if (cell < 5 && y > (cell * 33 + 100) && y < (cell * 33 + 100) + 33)
        position[1] = cell;
    }
    return position;
  }

  public final void pointerReleased(int x, int y) {
    GameLoop.pressedActions = 0;
  }

  public final void keyRepeated(int code) {
    // Side, fire and 5 are left out, so holding them triggers only once; other held keys repeat
    // and set _bFirstRot.
    if (code != C.KEY_SIDE && code != C.KEY_FIRE && code != Canvas.KEY_NUM5) {
      keyPressed(code);
      G._bFirstRot = true;
    }
  }

  public final void keyReleased(int code) {
    releasedKeys |= 1 << KeyMapper.toGameAction(code);
    G._bFirstRot = false;
  }

  public final void hideNotify() {
    GameLoop.incomingCall();
  }
}
