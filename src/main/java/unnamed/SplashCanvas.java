/*
 * Splash screen that loads the ddgaction sprites and a logo, then paints white with the centred
 * logo while loaded is 0, or otherwise the progress bar.
 */
package unnamed;

import app.game.Animation;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动画界面 加载图像资源
 */
public final class SplashCanvas extends Canvas {
    Animation progressBar;
    private Image splashImage;

    static int loaded = 0;

    public SplashCanvas() {

        Animation.loadSprite("ddgaction", null, false);
        progressBar = Animation.getSprite("ddg", false);

        try {
            // If loading fails, the stack trace is printed and splashImage stays null.
            splashImage = Image.createImage("/splogo.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (loaded == 0) {
            // Anchor 0x03 is HCENTER | VCENTER, so the logo is centred on screen.
            g.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, 0x03);
            return;
        }
        progressBar.paint(getWidth() >> 1, (getHeight() >> 1) + 64, g);
    }
}
