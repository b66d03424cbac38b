// Stand-in for the phone maker's game canvas (a device class, served by no registry): a plain Canvas.
package com.motorola.game;

import javax.microedition.lcdui.Canvas;

public abstract class GameScreen extends Canvas {
}
