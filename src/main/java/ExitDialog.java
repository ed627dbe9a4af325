/*
 * Paints the two exit screens onto a full-screen Graphics and opens the stored link through the
 * MIDlet. Width and height are read once from the given Displayable at construction. paintConfirm
 * shows a yes/no prompt. paintExit shows the logo, wraps the promo line and labels the two soft
 * keys from messages.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ExitDialog {
	Displayable screen;
	MIDlet midlet;

    Image logo = null;
	int width = 0;
	int height = 0;

	String url = "http://games.example";
	String[] messages = {
        "确定",
        "退出",
        "更多精彩游戏尽在游戏频道games.example"};
    public ExitDialog(MIDlet midlet, Displayable screen) {
        this.midlet = midlet;
        this.screen = screen;
	height=this.screen.getHeight();
        width=this.screen.getWidth();
    }


    public void paintConfirm(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("确定退出?", width >>1, height >>1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("是", 0, height, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", width, height, Graphics.RIGHT | Graphics.BOTTOM);
    }


    public void openUrl() {
        try {
            // platformRequest hands url to the device; if no handler is found, only the stack
            // trace is printed.
            midlet.platformRequest(url);
        }
        catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

 void paintExit(Graphics g,Font smallFont) {
   
       // The logo loads on the first paint; a failed load leaves logo null, so the next call tries
       // again.
       if (logo == null) {
            try {
                logo = Image.createImage("/logo/last.png");
            }
            catch (Exception ex) {
            }
        } 


  
	 g.setColor(0);
         g.fillRect(0, 0, width, height);
        
 
        g.drawImage(logo, width>>1, height>>1, Graphics.HCENTER | Graphics.VCENTER);
         
	   
        int h = smallFont.getHeight();
        int w = smallFont.charWidth('林');
        // Centres vertically a block that is eight font lines tall.
        int offset = (height - (h << 3)) >> 1;

        int cl = 0;
        int y = 0;
        StringBuffer sb = new StringBuffer();
        char[] chars = messages[2].toCharArray();
	g.setColor(0xffffff); 
        // 前两行每行满6个字符换行，之后剩余字符在最后一个字符处一并输出
        for (int i = 0, l = 0, cc = 0; i < chars.length; i++) {
            cl = smallFont.charWidth(chars[i]);
            // The character that ends a line is appended before drawing, so each of the first two
            // lines holds six characters; after that y is 2h+2, and only the last character
            // flushes the rest.
            if ((cc >= 5 && (y ==  0 || y == h + 1)) || i == chars.length - 1) {
                cc = 0;
                y+=h+1;
		 sb.append(chars[i]);
                // l leaves out the width of the flushing character, so w, the width of one wide
                // character, stands in for it when the line is centred horizontally.
                g.drawSubstring(sb.toString(), 0, sb.toString().length(), (width - w - l) >> 1, y + offset, Graphics.TOP | Graphics.LEFT);
                sb=new StringBuffer();
                l = 0;
            } else {
                cc++;
                sb.append(chars[i]);
                l += cl;
            }
        }
         g.drawString(messages[0], 0 , height, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(messages[1], width, height, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
