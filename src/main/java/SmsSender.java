/*
 * Shows full-screen text dialogs on a fixed 176×204 area and sends SMS messages from a background
 * thread. drawDialog is called once per frame: it wraps the text chosen by dialogType with
 * wrapText, draws the lines from firstLine downward with bouncing scroll arrows from drawArrow,
 * reads and clears GameScreen.lastKey to scroll, and draws soft-key labels. sendSms builds the
 * destination and text from ZooMIDlet values for the same dialogType and passes them to the
 * singleton's prepare. It then starts a thread whose run opens the connection, sends, and sets the
 * static sent or failed flags for callers to poll. getInstance resets the singleton, so prepare
 * has to come after it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This class is responsible for sending SMS messages. Use of a separated thread
 * is mandatory given the fact the process is blocking.
 */
public final class SmsSender implements Runnable {

	/**
	 * Logical screen size used by every draw method for clipping and clearing; wrapped text gets
	 * desW-40 = 136 pixels of width.
	 */
	static int desW = 176;
	static int desH = 204;;
	/**
	 * drawDialog increments iCount on each call, and scrollX drops by 3 every third call, jumping
	 * back to 150 once it reaches -200.
	 */
	static int iCount=0;
	static int scrollX=130;
	// True once the message has been sent.
	static boolean sent;

	// True when an exception was thrown while sending.
	static boolean failed;

	// True while a send is under way.
	static boolean pending;

	// Address of the destination.
	static String address;

	// Instance of the only allowed exemplar of this class. Singleton pattern.
	private static SmsSender instance;

	// Text message to be sent.
	private String message;

	/**
	 * Returns an exemplar of this class. If a first exemplar is needed, a new
	 * one is created.
	 */
	public static final SmsSender getInstance() {
		// The constructor already resets, so both branches hand back an instance with no address,
		// no message and both flags false.
		if (instance == null) {
			instance = new SmsSender();
		} else {
			instance.reset();
		}
		return instance;
	}

	/**
	 * Draws a generic message while sending the SMS.
	 */
	public static final void drawSending(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0,desW, desH);
		g.fillRect(0, 0, desW, desH);
		g.setColor(255, 255, 255);
		g.drawString("短信发送中", 60, 70, 0);
		g.drawString("请等待...", 60, 110, 0);
	}
    /**
     * Returns null for null s and an empty array for an empty string; otherwise each line ends at
     * a newline, after a run of spaces, or just before the first character that overflows w when
     * the line has no earlier break point.
     */
    final static String[] wrapText(String s, Font f, int w) 
    {
        String[] newText = null;
        if(s != null) {
            Vector vLines = new Vector();
            int newPos;
            for(int curPos = 0; curPos < s.length(); curPos = newPos) {
                boolean lastCharIsSpace = false;
                int cW = 0;
                int sE = 0;
                newPos = 0;
                // sE is the exclusive end index of the current line and newPos is where the next
                // line starts; both are absolute indexes into s.
                int len = curPos;
                while(len < s.length()) {
                    char curChar = s.charAt(len);
                    if(curChar == '\n') {
                        // After a space, sE already points past the spaces, so the line keeps
                        // them; the next line starts after the newline.
                        if(lastCharIsSpace == false) {
                            sE = len;
                        }
                        newPos = len + 1;
                        break;
                    }
                    if(curChar == ' ') {
                        sE = len;
                        newPos = len;
                        lastCharIsSpace = true;
                    } else {
                        // The first non-space character after spaces moves the break to just
                        // before itself. Example: for "ab cd" with only "ab " fitting, 'c' sets
                        // sE=3, the width check fails, and the lines are "ab " and "cd".
                        if(lastCharIsSpace == true) {
                            sE = len;
                            newPos = len;
                        }
                        lastCharIsSpace = false;
                    }
                    cW += f.charWidth(curChar);
                    // Spaces never trigger a break, so a line may run over w with trailing spaces.
                    if(cW <= w || curChar == ' ') {
                        len++;
                        continue;
                    }
                    // Line too wide: break here unless a break point was found before.
                    if(sE == 0) {
                        sE = len;
                    }
                    if(newPos == 0) {
                        newPos = len;
                    }
                    break;
                }

                // Running off the end of s means the remainder fits, so it becomes the final line.
                if(len == s.length()) {
                    sE = len;
                    newPos = len;
                }

                vLines.addElement(s.substring(curPos, sE));
            }

            newText = new String[vLines.size()];
            for(int idx = 0; idx < vLines.size(); idx++) {
                newText[idx] = (String) vLines.elementAt(idx);
            }
            return newText;
        }

        return newText;
    } // wrap_text
	public static int dialogType =0;
	// Bounce offset of the scroll arrows.
	public static int arrowOffset=0;
	public static int firstLine=0;
	public static boolean canU= false;
	public static boolean canD=false;
	public static final void drawDialog(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, desW, desH);
		g.fillRect(0, 0, desW, desH);
		
		g.setColor(255, 255, 255);
		String str = "";

		// Types 3 and 4 have no case here, so str stays "" and no text lines are drawn.
		switch (dialogType) {
		case 1:
			str="您的动物现在很不满意，不过您可以按继续键获得'动物保健品'或游戏中按*键购买来改变这种状况";
			break;
		case 2:
			str="您的资金不多了，不过您可以按继续键增加额外投资或游戏中按*键，试试吧";
			break;
		case 5:
			str= "选择‘上传积分’，您的成绩将上传到服务器进行更新并自动参加网站排名，有机会获得各种排名大奖。上传积分将收取1.5元";
			break;
		case 6:
			str="资金快用完？没关系，此功能可以给你的动物园额外增加投资2万，仅收费1.5元";
			break;
		case 7:
			str="您的动物满意度一直上不去？不用担心，在此可购买“动物保健品”一份，马上让您的动物兴高采烈，仅收费1.5元";
			break;
		case 8:
			str="您的公园一定想要引进更多的动物，获得更大的发展空间吧，没问题，开启此功能，它一定会让您更好的体验到游戏乐趣，仅收费1.5元";
			break;
		}
		g.setColor(0x21F300);
		String[] ss = wrapText(str, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM),desW-40);
		
		iCount++;
		if(iCount%3==0)scrollX-=3;
		if(scrollX<=-200)scrollX=150;
		
		// Line spacing comes from the medium monospace font's height plus 4, even though the text
		// is wrapped using the bold system font.
		int hei = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
		
        int w = desW;
        int h = desH;
 
        int startY = 60 + hei - 15;
        // With a font height of 16, hei is 20, startY is 65 and the limit is 164. Lines are drawn
        // at y 45, 65, 85, 105 and 125 (drawAtY-20), and the sixth sets canD.
        int drawableRegionHeight = h - hei - 20;
        
        canD = false;
        for ( int j = firstLine; j < ss.length; ++j )
        {
            int rise = hei * (j - firstLine);
            int drawAtY = startY + rise;

            if ( drawAtY > drawableRegionHeight )
            {
                canD = true;
                break;
            }
            g.drawString( ss[j], ( w / 2 ), drawAtY - 20, Graphics.TOP | Graphics.HCENTER);
        }
		// Any scroll past the first line means the up arrow is drawn and up presses take effect.
		if (firstLine > 0) {
			canU = true;
		} else {
			canU = false;
		}
		if (canU) {
			g.setColor(0xFF0000);
			drawArrow(g, w/ 2,  startY - hei - 4 - arrowOffset, 0, 0xFFFFFF,0x000000);
		}
		if (canD) {
			g.setColor(0xFF0000);
			drawArrow(g, w / 2, drawableRegionHeight  + hei - 4 +3+ arrowOffset-10, 1,
					0xFFFFFF,0x000000);
		}
		
		// The offset cycles through 0, 1 and 2, pulling the up arrow higher and the down arrow
		// lower each frame.
		arrowOffset++;
		if (arrowOffset > 2)
			arrowOffset = 0;	
	
		// Key codes -1 or 50 scroll up and -6 or 56 scroll down. Clearing lastKey makes each press
		// move at most one line, using canU and canD as computed in this frame.
		if ( GameScreen.lastKey == -1 || GameScreen.lastKey == 50 )
        {
            // up
            if ( canU )
            {
                --firstLine;
                if ( firstLine < 0 ) firstLine = 0;
            }
            GameScreen.lastKey = 0;
        }
        else if ( GameScreen.lastKey == -6 || GameScreen.lastKey == 56 )
        {
            // down
            if ( canD )
            {
                ++firstLine;
            }
            GameScreen.lastKey = 0;
        }
		

		int posY = 300;
		g.setColor(0x000000);
		g.fillRect(0, posY, 240, 20);

		g.setColor(255, 255, 255);
		// The soft-key labels sit at the left and right edges. Types 3 and 4 use y 150 and the
		// others y 160; types not listed draw no labels.
		switch(dialogType)
		{
		case 1:
		case 2:
			g.drawString("取消", 5, 160, 0);
			g.drawString("继续", desW - 35, 160, 0);
			break;
		case 3:
		case 4:
			g.drawString("返回", 5, 150, 0);
			g.drawString("确定", desW - 50, 150, 0);
			break;
		case 5:	
			g.drawString("返回", 5, 160, 0);
			g.drawString("上传积分", desW - 60, 160, 0);
			break;
		case 6:
		case 7:
			g.drawString("返回", 5, 160, 0);
			g.drawString("购买", desW - 35, 160, 0);
			break;
		case 8:
			g.drawString("返回", 5, 160, 0);
			g.drawString("开启", desW - 35, 160, 0);
			break;

			
		}

	
	}

	/**
	 * Direction 0 draws a six-row triangle widening downward from its apex at (x, y), and
	 * direction 1 one widening upward. When shadow differs from col, four rows offset by one pixel
	 * are drawn in shadow; any other direction draws nothing.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int direction,
			int col,int shadow) {
		g.setColor(col);
		switch (direction) {
		case 0:
			for (int row = 0; row < 6; row++) {
				g.drawLine(x - row, y + row, (x + row), y + row);
			}
			if (col != shadow) {
				g.setColor(shadow);
				for (int row = 0; row < 4; row++) {
					g.drawLine(x - row, (y + 1) + row, (x + row), (y + 1) + row);
				}
			}
			break;

		case 1:
			for (int row = 0; row < 6; row++) {
				g.drawLine(x - row, y - row, (x + row), y - row);
			}
			if (col != shadow) {
				g.setColor(shadow);

				for (int row = 0; row < 4; row++) {
					g.drawLine(x - row, (y - 1) - row, (x + row), (y - 1) - row);
				}
			}
			break;
		}
	}
	
	public static final void sendSms() {

		// getInstance clears the previous address and message, so prepare must follow it.
		SmsSender instance = SmsSender.getInstance();

		switch (SmsSender.dialogType) {
		case 1:
			instance.prepare(ZooMIDlet.serviceNumber, ZooMIDlet.smsPrefix+"BY"+ZooMIDlet.gameCode+" "+ZooMIDlet.accountPrefix+ZooMIDlet.accountId+" IF2");

			break;
		case 3:
			// 应用推荐
			instance.prepare(
					ZooMIDlet.phoneNumber,"强烈推荐手机游戏《动物园大亨（微软正版）》轻松快乐，风情无限。进http://wap.game-portal.example，或等会打开帮你申请的链接下载。");

			break;
		case 4:
			// 游戏推荐 YXTJ00
			instance.prepare(ZooMIDlet.serviceNumber,
					"YXTJ00 " + ZooMIDlet.accountPrefix + ZooMIDlet.accountId + " "
							+ ZooMIDlet.phoneNumber + "");

			break;
		case 5:
			// 上传积分
			instance.prepare(ZooMIDlet.serviceNumber,ZooMIDlet.smsPrefix+"SC"+ZooMIDlet.gameCode+" "+ZooMIDlet.accountPrefix+ZooMIDlet.accountId+" "+ZooMIDlet.score+"");

			break;
		case 6:
			// 购买资金
			instance.prepare(ZooMIDlet.serviceNumber,ZooMIDlet.smsPrefix+"BY"+ZooMIDlet.gameCode+" "+ZooMIDlet.accountPrefix+ZooMIDlet.accountId+" IF12");

			break;
		case 7:
			// 购买保健品
			instance.prepare(ZooMIDlet.serviceNumber,ZooMIDlet.smsPrefix+"BY"+ZooMIDlet.gameCode+" "+ZooMIDlet.accountPrefix+ZooMIDlet.accountId+" IF12");

			break;
		case 8:
			// 增加栏位
			instance.prepare(ZooMIDlet.serviceNumber,ZooMIDlet.smsPrefix+"BY"+ZooMIDlet.gameCode+" "+ZooMIDlet.accountPrefix+ZooMIDlet.accountId+" IF12");
		
			
			break;

		}
		// Connector.open and send can block, so a new thread is started on each call and callers
		// poll sent and failed.
		Thread t = new Thread(instance);
		t.start();
	}

	/**
	 * Initialises default values.
	 */
	private SmsSender() {
		this.reset();
	}

	/**
	 * Sets the SMS address and the text of the message to be sent.
	 */
	public final synchronized void prepare(String dst, String txt) {
		SmsSender.address = "sms://" + dst;
		// Null or empty text is replaced so the payload is never empty.
		if (txt == null || txt.equals("")) {
			txt = "[WARN] Error formatted message!";
		}
		this.message = txt;
		System.out.println("[SMS] " + txt + SmsSender.address);
		// Both flags are cleared so a poll only sees the outcome of this send.
		SmsSender.sent = false;
		SmsSender.failed = false;
	}

	/**
	 * Performs the actual sending of the message. Sets state boolean variables.
	 */
	public final void run() {
		MessageConnection conn = null;
		try {
			// An exception from open, newMessage or send lands in the catch and sets failed; sent
			// is set only after send returns.
			conn = (MessageConnection) Connector.open(SmsSender.address);

			// Creates a TextMessage and send it.
			TextMessage txtMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMsg.setPayloadText(this.message);
			conn.send(txtMsg);
			this.sent = true;
		} catch (Exception err) {
			this.failed = true;
		} finally {
			// Closing in finally releases the connection on both paths; a close failure is only
			// printed and leaves the flags unchanged.
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * Restores the default values in relation with the status of the message.
	 * Clears any data.
	 */
	private void reset() {
		// Status lives in static fields, so resetting clears it for every reader, not only this
		// instance.
		SmsSender.sent = false;
		SmsSender.failed = false;
		SmsSender.address = null;
		this.message = null;
	}

}
