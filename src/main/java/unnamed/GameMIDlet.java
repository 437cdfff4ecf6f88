/*
 * Starts the game as a MIDlet: the first startApp call runs GameCanvas.start2, and each later call
 * runs startGame. startGame blocks the calling thread through two splash phases of at least 1.5 s
 * each. It then frees the splash sprites, reads global data from record 1 of the record store, and
 * builds the DisplayController and makes it current. Once that controller exists, startGame and
 * resume only call its showNotify, and pauseApp calls its hideNotify.
 */
package unnamed;

import app.game.Animation;
import app.game.DisplayController;
import app.store.RecordStorage;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private Display display;
    private DisplayController canvas;

    /**
     * Static, so the count lasts as long as the class; it is raised only once, so only the first
     * startApp goes to start2.
     */
    public static int startCount = 0;

    protected void startApp() {
        if (startCount == 0) {
            new GameCanvas(this).start2();

            startCount++;
        } else {
            this.startGame();
        }
    }

    protected void pauseApp() {
        // During the splash there is no canvas yet.
        if (this.canvas != null) this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        try {
            destroyApp(false);
            this.notifyDestroyed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onHide() {
    }

    public void startGame() {
        try {
            // canvas is assigned only after the load succeeds, so an exception before then leaves
            // it null and the next call repeats the splash and load.
            if (this.canvas == null) {
                this.display = Display.getDisplay(this);

                SplashCanvas splash = new SplashCanvas();
                long start = System.currentTimeMillis();
                // 强制显示启动画面1.5秒
                this.display.setCurrent(splash);
                int minShowMillis = 1500;
                while (System.currentTimeMillis() - start < minShowMillis) {
                    try {
                        splash.repaint();
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                SplashCanvas.loaded = 1;
                // The timer restarts, so the second phase, with loaded at 1, also lasts at least
                // 1.5 s, about 3 s of splash in all.
                start = System.currentTimeMillis();

                while (System.currentTimeMillis() - start < minShowMillis) {
                    try {
                        splash.repaint();
                        Thread.sleep(100L);

                        // On each 100 ms tick advanceFrame is called until frame reaches frameCount
                        // - 1.
                        if (splash.progressBar.frame < splash.progressBar.frameCount - 1) {
                            splash.progressBar.advanceFrame();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // 释放资源
                Animation.clearSprites();
                splash.progressBar = null;

                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }

                System.gc();
                // 打开存储记录
                RecordStorage.openStore("shuihu_001", 1, null);

                // 读取第1条记录
                DataInputStream stream = RecordStorage.readStream(1);
                // 读取全局数据
                GameCanvas.readGlobalData(stream);
                // 关闭存储记录
                RecordStorage.close();

                // On a first run openStore seeds one single-zero-byte record, so readStream(1)
                // always finds record 1 to read.
                this.canvas = new DisplayController(this);
                this.canvas.setGameMIDlet(this);
                this.canvas.setState((byte) 1);

                if (this.display.getCurrent() != this.canvas) {
                    this.display.setCurrent(this.canvas);
                }
            } else {
                // Later calls only notify the existing controller.
                this.canvas.showNotify();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void suspend() {
        this.onHide();
    }

    public void resume() {
        this.startGame();
    }
}
