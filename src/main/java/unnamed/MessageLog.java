/*
 * Keeps an on-screen log of messages, each tagged with a channel prefix and stamped with the time
 * it was added, and drops lines once they are lifetimeMs old. addMessage wraps a message and
 * appends its lines and their times to two parallel vectors. paint removes expired lines from the
 * front, then stacks the rest upward from the bottom of the screen.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.DisplayController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 消息日志框
 * 使用消息队列记录<Vector>; 判断消息时间以决定删除消息（lifetimeMs）
 */
public final class MessageLog extends ActionEvent {
    private long lifetimeMs = 5000;
    private Vector lines = new Vector();
    private Vector timestamps = new Vector();
    private int lineHeight = DisplayController.fontHeight + 2;
    private int lastChannel;
    private String[] prefixes = {"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
    private int[] prefixColors = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff};
    private int prefixWidth;

    public MessageLog(DisplayController display) {
        setSize(DisplayController.screenWidth, DisplayController.screenHeight);
        setLocation(0, 0);
        prefixWidth = DisplayController.font.stringWidth(prefixes[0]);
    }

    /**
     * channel indexes prefixes and prefixColors, so it must be 0 to 3. Every wrapped piece of one
     * message gets its own timestamp at the same index in timestamps.
     */
    public final void addMessage(String content, int channel) {
            lastChannel = channel;
            String line = prefixes[lastChannel] + content;
            Vector wrappedLines = new Vector();
            DisplayController.wrapText(wrappedLines, line, width-4);
            int len = wrappedLines.size();
            for(int i = 0; i < len; ++i) {
                lines.addElement(wrappedLines.elementAt(i));
                timestamps.addElement(new Long(GameCanvas.nowMillis()));
            }
    }

    public final void handleKey(int key) {

    }

    public final boolean handlePointer(int pointerX, int pointerY) { return false; }

    public final boolean hasMessages() {
        return lines.size() > 0;
    }

    public final void paint(Graphics g) {
        int len = lines.size();
        String line;
        boolean checkExpiry = true;
        for(int i = 0; i < len; ) {
            // Lines are appended in time order, so expiry is checked only until the first line
            // that is still fresh.
            if(checkExpiry) {
                // 过期消息移除后，下一条移到同一下标
                if ((GameCanvas.nowMillis()
                        - ((Long)(timestamps.elementAt(i))).longValue()
                        >= lifetimeMs)) {
                    lines.removeElementAt(i);
                    timestamps.removeElementAt(i);
                    len--;
                    continue;
                }
                checkExpiry = false;
            }

            line = (String)lines.elementAt(i);
            int offsetX = x+1;
            // The last line sits one lineHeight above the bottom: with height 320, lineHeight 14
            // and three lines, i = 0 is drawn at 278.
            int offsetY = height - (len - i) * lineHeight;
            if(line.charAt(0) == '【') {
                // Each prefix is six characters long, so substring(6) strips it. The prefix is
                // then redrawn in the text and colour of lastChannel, the channel of the most
                // recent message.
                line = line.substring(6);
                DisplayController.drawOutlinedString(prefixes[lastChannel], offsetX,
                        offsetY, 0xffffff, prefixColors[lastChannel],
                        Graphics.TOP | Graphics.LEFT, g);
                offsetX += prefixWidth;
            }
            DisplayController.drawShadowedString(line,
                    offsetX,
                    offsetY, 0xffffff, 0x000000,
                    Graphics.TOP | Graphics.LEFT, g);
            ++i;
        }
    }
}
