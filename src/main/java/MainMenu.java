/*
 * Keeps pages of items whose visibility comes from bit masks and moves a selection over the shown
 * ones. Key presses go to adjustSelection, which clamps the selection or hands FIRE and key 5 to
 * onSelect; soft key commands go straight to onSelect, which opens an item's own page, pushing the
 * current page on history, or runs the action of the item's type. paint draws the current page
 * every frame and, after a confirmed press on two particular items, switches to a fixed 128x160
 * sub-view that reads GameScreen.lastKey itself and clears it once handled. The recommendation
 * view gathers a phone number through handleDigit and passes dialog types 3 and 4 to
 * SmsSender.sendSms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
Menu screen with nested pages, plus the "more content" and "recommend a friend" views.
*/
final class MainMenu extends Component
{
	/**
	 * itemIds, itemTypes and itemMasks are indexed by item number, which is also the page number
	 * when an item owns a page.
	 */
	int itemIds[];
	/**
	 * Item type picks onSelect's action; type 19 also gets the sound state text appended in paint.
	 */
	byte itemTypes[];
	byte selectedIndex[];
	/**
	 * Bit n of itemMasks[p] set means item n is shown on page p; selectedIndex[p] counts only
	 * shown items.
	 */
	int itemMasks[];
	byte page;
	/**
	 * 0 is the main menu, which leaves the game through a dialog on back; other modes draw over
	 * the scene.
	 */
	byte mode;
	/**
	 * Up to four page levels can be stacked before the history overflows.
	 */
	byte history[] = new byte[4];
	/**
	 * Pages saved in history; onSelect pushes on opening a page and pops on back.
	 */
	int historyDepth;
	static Image wallpaper1;
	static Image wallpaper2;
	/**
	 * Static, so a sub-view left open stays the view of the next MainMenu too; false while a
	 * sub-view is shown.
	 */
	static boolean showingMain =true;
	static String lastLabel;
	/**
	 * True from the dialog type 3 send until type 4 goes out.
	 */
	static boolean waitingReply =false;
	/**
	 * 1 for the more-content view, 2 for the recommendation view.
	 */
	int subState=0;
	/**
	 * Text base y in the sub-views: case 1 draws line i at textY - 80 + i * 20, so at 20, 40 and
	 * on with 100.
	 */
	int textY= 100;
	/**
	 * Vertical offset of the recommendation text, moved by key codes -1 and -6.
	 */
	int scrollY=0;
	int waitTicks=0;
	/**
	 * The cursor of the last selection move; paint treats position 4 as the more-content item and
	 * 5 as the recommendation item.
	 */
	static byte selectedCmd=0;
	static String longText = "推荐朋友一起来《动物园大亨（微软正版）》吧，*号键删除（会有两条信息发送，一条直接发送给你的朋友，另一条由服务器生成链接后发送给你的朋友以方便下载，不收取信息费）。";
	static String shortText="选择‘确认’，将退出本游戏。更多精彩内容，请点击稍候弹出的浏览页访问下载。";
	/**
	 * Rings for drawButtons, each {expansion, colour}.
	 */
	static int palette[][][];

	static final MainMenu create(int i) {
		MainMenu menu = new MainMenu(i);
		// Only the main menu is drawn over the tiled background; the others keep the scene behind.
		ZooMIDlet.screen.background = i != 0;
		ZooMIDlet.menuMode = (byte) i;
		// A failed load returns null after background and menuMode have already been set.
		if (!GameAssets.loadMenu(menu, i)) {
			return null;
		}
		return menu;
	}

	/**
	 * Counts the set bits of the page mask, e.g. mask 0b1011 gives 3 shown items.
	 */
	final int countItems() {
		int n = 0;
		for (int i = itemMasks[page]; i != 0; i >>= 1) {
			n += i & 1;
		}
		return n;
	}

	private MainMenu(int i) {
		// A failure on wg_1 also skips wg_2; an image never loaded stays null, which
		// GameGraphics.drawImage skips.
		try{
			wallpaper1 = Image.createImage("/wg_1.png");
			wallpaper2 = Image.createImage("/wg_2.png");}
		catch (Exception x){}
		
		mode = (byte) i;
		kind = 7;
		reset();
	}

	final void reset() {
		// Soft key set 4 is used whenever there is somewhere to go back to, otherwise set 8.
		setLeftCommand(mode != 0 || historyDepth != 0 ? 4 : 8);
		// The right soft key always carries command 7, which onSelect treats as activating the
		// selected item.
		setRightCommand(7);
	}

	final void onShow() {
		// Only the main menu redraws the scene when shown; other modes do so in layout.
		if (mode == 0) {
			Game.owner.redrawAll();
			return;
		}
	}

	// A menu over the scene keeps the scene's picture behind it: drawn again when a dialog over the
	// menu closes.
	final void layout(GameGraphics g) {
		if (mode != 0) {
			Game.owner.redrawAll();
			Game.owner.layout(g);
		}
	}

	final void paint(GameGraphics g) {
		if(showingMain){
			int frameEndY = ZooMIDlet.screen.height - 1;
			// Reserves the bottom 20 pixels for the soft key labels.
			frameEndY-=20;
			
			// Header image height plus one; an empty slot 12 gives 1.
			int headerHeight = GameGraphics.getHeightOf(12) + 1;
			int menuAreaHeight = frameEndY - headerHeight;
			// Font 1 height plus 5 pixels per row, e.g. 12 + 5 = 17.
			int textLineHeight = GameGraphics.fontHeight(1) + 5;
			
			int centerX =ZooMIDlet.screen.width>>1;
			int itemCount =countItems();
			int totalContentHeight = textLineHeight * itemCount;
			g.drawSprite(12, centerX, 2, 17);
			
			// E.g. 160 high: frame end 139, header 31, area 108; 4 rows of 17 take 68, so startY =
			// 31 + 20 = 51.
			int startY = headerHeight + (menuAreaHeight - totalContentHeight >> 1);

			String selectedItemText = null;
			boolean isScrolled = false;
			// the 5 px gap is in textLineHeight, so centring and scrolling step by whole rows
			int itemDistance = 0;
			// items do not fit: keep the selected one centred and clip to the menu area
			if (menuAreaHeight < totalContentHeight) {
				isScrolled = true;
				// With 8 rows (136 px) in that 108 px area and item 5 selected: 31 + 45 - 85 = -9,
				// which places the selected row at 76.
				startY = headerHeight
						+ (menuAreaHeight - textLineHeight) / 2 - selectedIndex[page] * textLineHeight;
				// Clamped so the first item never starts below the header.
				if (startY > headerHeight) {
					startY = headerHeight;
				}
				// The clip starts 2 pixels under the header and ends 2 pixels above frameEndY.
				g.clipRect(0, headerHeight + 2, ZooMIDlet.screen.width, menuAreaHeight - 4);
			}
			g.setFont(1);
			int selectedItemY = startY;
			int itemY = startY;
			int itemIndex = 0;
			int mAX = centerX;
			int m=0;
			// itemIndex advances on every bit and m only on shown items, so m is compared with the
			// page selection.
			for (int n = itemMasks[page]; n != 0; n >>= 1) {
				if ((n & 1) != 0) {
					String itemText = GameAssets.getString(itemIds[itemIndex]);
					if (itemTypes[itemIndex] == 19) {
						// String 39 or 40 is chosen by soundOn, so the label follows the toggle in
						// onSelect.
						itemText += GameAssets.getString(ZooMIDlet.soundOn != 0 ? 39 : 40);
					}
					if (m++ == selectedIndex[page]) {
						mAX = centerX;
						selectedItemY = itemY;
						selectedItemText = itemText;
					} else {
						// The selected row is skipped here and drawn once after the loop with its
						// highlight.
						g.drawString(1, 14479054, itemText, centerX,
								itemY + 3, 17);
					}
					itemY += textLineHeight + itemDistance;
				}
				itemIndex++;
			}
			
			// the selected row: white text on a dark bar
			g.setColor(0x514331);
			// The bar spans the full width from one pixel under the row top and is one pixel
			// shorter than the row.
			g.fillRect(0, selectedItemY + 1, ZooMIDlet.screen.width, textLineHeight - 1);
			g.drawString(1, 16777215,
					selectedItemText,
					mAX,
					selectedItemY + 3,
					17);
			if (isScrolled) {
				g.restoreClip();
				// Same offset as above; unclamped means rows are hidden above, so the up arrow is
				// drawn.
				if ((startY = headerHeight
						+ (menuAreaHeight - textLineHeight) / 2 - selectedIndex[page]
						* textLineHeight) > headerHeight) {
					startY = headerHeight;
				} else {
					// Direction 1 marks rows hidden above and is drawn at the header; direction 3
					// marks rows below and is drawn at frameEndY - 1.
					CityScene.drawArrow(g, (ZooMIDlet.screen.width - 10),
							headerHeight + 1, 1);
				}
				if (startY + totalContentHeight >= frameEndY) {
					CityScene.drawArrow(g, (ZooMIDlet.screen.width - 10),
							frameEndY - 1, 3);
				}
			}
			// The selected row's text, compared here to pick a sub-view.
			lastLabel=selectedItemText;
			// Confirmed by the key under 选择 (right soft key) or SELECT, as onSelect runs them.
			if(selectedCmd==4&&lastLabel=="更多精彩"){
				if(GameScreen.lastKey==-22||GameScreen.lastKey==-20){
					showingMain=false;
					subState=1;
					// Clearing the key code stops the same press from being handled again on the
					// next frame.
					GameScreen.lastKey=0;
				}
			}
			if(selectedCmd==5&&lastLabel=="推荐好友"){
				if(GameScreen.lastKey==-22||GameScreen.lastKey==-20){
					showingMain=false;
					// The number starts empty and handleDigit fills it.
					ZooMIDlet.phoneNumber="";
					subState=2;
					GameScreen.lastKey=0;
				}
			}
		}
		else{
			// Both sub-views draw at fixed positions on a 128x160 area.
			g.clipRect(0,0,128,160);
			switch(subState){
				case 1:
				{
					// -22 acts as the right-hand 返回 label and -21 or -20 as the left-hand 确定 label.
					if(GameScreen.lastKey==-22){
						showingMain=true;
						GameScreen.lastKey=0;
					}
					if(GameScreen.lastKey==-21||GameScreen.lastKey==-20){
						// Asks the platform to open the linked page, ignoring any failure, then
						// ends the MIDlet either way.
						try{
							((MIDlet) ZooMIDlet.instance).platformRequest("http://wap.portal.example");
						}catch(Exception e){
						}
						GameScreen.lastKey=0;
						((MIDlet) ZooMIDlet.instance).notifyDestroyed();
					}
					GameGraphics.screen.setColor(255,255,255);
					// Font face 0, style 1, size 8 are FACE_SYSTEM, STYLE_BOLD, SIZE_SMALL; the
					// text is wrapped again on every paint.
					String[] s=wrapText(
							shortText,
							Font.getFont(0,1,8),
							88);
					for(int i=0;i<s.length;i++){
						g.drawString(s[i],20,-80+textY+i*20,0);
					}
					GameGraphics.screen.setColor(255,255,255);
					g.drawString("确定",5,135,0);
					g.drawString("返回",98,135,0);
					break;
				}
				case 2:
				{
					if(GameScreen.lastKey==-22){
						showingMain=true;
						GameScreen.lastKey=0;
					}
					// Key code -1 moves the text 10 pixels down, -6 moves it 10 pixels up.
					if(GameScreen.lastKey==-1){
						scrollY+=10;
						// Scrolling is kept within -180..20 in steps of 10.
						if(scrollY>=20){
							scrollY=20;
						}
						GameScreen.lastKey=0;
					}
					if(GameScreen.lastKey==-6){
						scrollY-=10;
						if(scrollY<=-180){
							scrollY=-180;
						}
						GameScreen.lastKey=0;
					}
					GameGraphics.screen.setColor(0x21F300);
					String[] s=wrapText(
							longText,
							Font.getFont(0,1,0),
							88);
					for(int i=0;i<s.length;i++){
						// Line i sits at scrollY + 100 + 20 i with textY 100, e.g. 120 for the
						// first line at the top clamp.
						g.drawString(s[i],20,scrollY+textY+i*20,0);
					}
					// wallpaper1 appears once the text has moved more than 20 pixels up.
					if(scrollY<-20){
						g.drawImage(wallpaper1,0,60,0);
					}
					if(scrollY>=-220){
						g.drawImage(wallpaper2,0,133,0);
					}
					GameGraphics.screen.setColor(0);
					// Black strip over rows 140..159 behind the soft key labels.
					g.fillRect(0,140,128,20);
					GameGraphics.screen.setColor(255,255,255);
					g.drawString("确定",5,140,0);
					g.drawString("返回",98,140,0);
					g.setColor(0);
					// The header is painted last so it covers text scrolled up into the top 60
					// pixels.
					g.clipRect(0,0,128,60);
					g.fillRect(0,0,128,60);
					GameGraphics.screen.setColor(255,255,255);
					g.drawString("推荐好友",34,0,0);
					g.setColor(255);
					g.drawString("NO.",0,20,0);
					
					// palette[1] draws rings from 3 pixels out down to the box itself, e.g. the
					// first fills 27, 17, 86 x 36; the clip is left on the box at 30, 20, 80 x 30,
					// so the number drawn next stays inside it.
					drawButtons(
							g,
							30,
							20,
							80,
							30,
							palette[1]);
					if(ZooMIDlet.phoneNumber!=null&&ZooMIDlet.phoneNumber!=""){
						g.setColor(255);
						g.drawString(ZooMIDlet.phoneNumber,35,20,0);
					}
					// number complete: send on the left soft key and track the sending state
					if(ZooMIDlet.phoneNumberLength==ZooMIDlet.phoneNumber.length()){
						// Ticks are counted per paint, so the second message goes out 10 frames
						// after the first.
						if(waitingReply){
							// Counted on paints only while waitingReply is set.
							waitTicks++;
						}
						// Key -21 starts the exchange: type 3 now, type 4 ten paints later.
						if(GameScreen.lastKey==-21){
							// Step 3 is sent on the key press and step 4 only after the wait,
							// always in that order.
							SmsSender.dialogType=3;
							SmsSender.pending=true;
							SmsSender.sendSms();
							GameScreen.lastKey=0;
							waitingReply=true;
						}
						if(waitTicks>=10){
							waitingReply=false;
							// The counter is cleared first, so type 4 goes out once per press.
							waitTicks=0;
							SmsSender.dialogType=4;
							SmsSender.sendSms();
							GameScreen.lastKey=0;
						}
						if(SmsSender.pending){
							if(!SmsSender.sent){
								// The sending notice is drawn on each paint while pending and not
								// yet sent.
								SmsSender.drawSending(GameGraphics.screen);
							}
						}
						if(SmsSender.sent){
							// A sent or failed result clears pending and its own flag, ending the
							// notice and readying the next send.
							SmsSender.pending=false;
							SmsSender.sent=false;
						}
						if(SmsSender.failed){
							SmsSender.pending=false;
							SmsSender.failed=false;
						}
					}
					break;
				}
			}
		}
	}
	/**
	 * Splits s into lines no wider than i pixels, preferring to break at spaces; returns null for
	 * null input.
	 */
	static final String[] wrapText(
			String s,
			Font font,
			int i) {
		String as[] = null;
		if (s != null) {
			Vector v = new Vector();
			int next = 0;
			// start moves to next after each line; a newline or a break point decides next.
			for (int start = next; start < s.length(); start = next) {
				int lineWidth = 0;
				int index = 0;
				int end = 0;
				int afterSpace = 0;
				next = 0;
				for (index = start; index < s.length(); index++) {
					char c = s.charAt(index);
					// A newline ends the line and is consumed, so the next line starts after it.
					if (c == '\n') {
						// After a space, the line ends at that space rather than at the newline.
						if (afterSpace == 0) {
							end = index;
						}
						next = index + 1;
						break;
					}
					// A space is a candidate break: the line would end before it and the next line
					// start at it.
					if (c == ' ') {
						end = index;
						next = index;
						afterSpace = 1;
					} else {
						// The first character after spaces moves the break here, so the spaces
						// stay on this line. E.g. "ab cde" at 6 pixels per char and limit 20
						// breaks at c: lines "ab " and "cde".
						if (afterSpace != 0) {
							end = index;
							next = index;
						}
						afterSpace = 0;
					}
					lineWidth += font.charWidth(c);
					// An overflowing space never forces a break; the line breaks at the last space
					// or else at this character.
					if (lineWidth > i && c != ' ') {
						if (end == 0) {
							end = index;
						}
						if (next == 0) {
							next = index;
						}
						break;
					}
				}
				// The scan reached the end, so the remainder becomes the last line.
				if (index == s.length()) {
					next = index;
					end = index;
				}
				v.addElement(s.substring(start, end));
			}
			as = new String[v.size()];
			for (int l = 0; l < v.size(); l++) {
				as[l] = (String) v.elementAt(l);
			}
		}
		return as;
	}
	
	/**
	 * Keys 48..57 are the characters '0'..'9' and append a digit until phoneNumberLength is
	 * reached; 42 ('*') removes the last digit.
	 */
	static final void handleDigit(int key){
		if(key>=48&&key<=57){
			// Digits past phoneNumberLength are ignored.
			if(ZooMIDlet.phoneNumber.length()<ZooMIDlet.phoneNumberLength){
				if(key==48){
					ZooMIDlet.phoneNumber+="0";
				}
				if(key==49){
					ZooMIDlet.phoneNumber+="1";
				}
				if(key==50){
					ZooMIDlet.phoneNumber+="2";
				}
				if(key==51){
					ZooMIDlet.phoneNumber+="3";
				}
				if(key==52){
					ZooMIDlet.phoneNumber+="4";
				}
				if(key==53){
					ZooMIDlet.phoneNumber+="5";
				}
				if(key==54){
					ZooMIDlet.phoneNumber+="6";
				}
				if(key==55){
					ZooMIDlet.phoneNumber+="7";
				}
				if(key==56){
					ZooMIDlet.phoneNumber+="8";
				}
				if(key==57){
					ZooMIDlet.phoneNumber+="9";
				}
			}
		}
		else{
			if(key==42){
				// An empty number stays empty.
				if(ZooMIDlet.phoneNumber.length()>0){
					ZooMIDlet.phoneNumber=ZooMIDlet.phoneNumber.substring(0,ZooMIDlet.phoneNumber.length()-1);
				}
			}
		}
	}
	
	/**
	 * Each entry is {expansion, colour}; the rectangle grows by expansion on every side, e.g. x 30
	 * and width 80 with expansion 3 fill from 27 with width 86.
	 */
	static final void drawButtons(
			GameGraphics g,
			int x,
			int y,
			int width,
			int height,
			final int[][] buttons) {
			for (int i = 0; i < buttons.length; i++) {
				// Stops at the first entry without exactly two values.
				if (buttons[i].length != 2) {
					return;
				}
				int expansion = buttons[i][0];
				g.setColor(buttons[i][1]);
				// The clip is left at the last rectangle drawn.
				g.clipRect(x - expansion, y - expansion, width + expansion * 2,
						height + expansion * 2);
				g.fillRect(x - expansion, y - expansion, width + expansion * 2,
						height + expansion * 2);
			}
	}

	final void adjustSelection(int key) {
		int cursor = selectedIndex[page];
		int count = 0;
		// Maps the UP, DOWN and FIRE game actions onto the keys 2, 8 and 5 so both inputs share
		// one path.
		switch (ZooMIDlet.screen.getGameAction(key)) {
		case 1:
			key = 50;
			break;
		case 6:
			key = 56;
			break;
		case 8:
			key = 53;
			break;
		default:
			break;
		}
		switch (key) {
		case 50:
			cursor--;
			break;
		case 56:
			cursor++;
			break;
		// Key 42 opens help and key 5 activates, both without moving the cursor.
		case 42:
			showHelp();
			return;
		case 53:
			onSelect(7);
			return;
		default:
			break;
		}
		count = countItems();
		// The cursor is clamped to the shown items, not wrapped.
		if (cursor < 0) {
			cursor = 0;
		} else if (cursor >= count) {
			cursor = count - 1;
		}
		// Records the cursor for paint's sub-view checks.
		selectedCmd=(byte)cursor;
		selectedIndex[page] = (byte) cursor;
	}

	final void onBack() {
		switch (mode) {
		case 0:
			// Only a dialog result of 5 saves settings and exits; any other answer stays in the
			// menu.
			if (ZooMIDlet.screen.showDialog(GameAssets.getString(161), GameAssets.getString(185), 6, 5, 34) == 5) {
				try {
					// A failed save is ignored and the MIDlet ends anyway.
					ZooMIDlet.saveSettings();
				} catch (Throwable v) {
				}
				((MIDlet) ZooMIDlet.instance).notifyDestroyed();
				return;
			}
			reset();
			break;
		case 1:
			// Mode 1 gives the stack back to the scene.
			closeMenu();
			reset();
			return;
		case 2:
		case 3:
			// Modes 2 and 3 hand action 13 to the scene before resetting.
			Game.owner.handleAction(13);
			// the animal menu goes back to the selected animal (mode 4)
			if (CityScene.mode == 4) Game.owner.backToWorker();
			reset();
			return;
		default:
			break;
		}
	}

	final void exitGame() {
		ZooMIDlet.exitGame();
	}

	final void openNewMenu() {
		// Same confirm dialog as leaving the main menu, with text 184; only answer 5 goes on.
		if (ZooMIDlet.screen.showDialog(GameAssets.getString(161), GameAssets.getString(184), 6, 5, 34) != 5) {
			return;
		}
		// The busy flag and redraw are set before the slower menu build and cleared after the
		// swap.
		ZooMIDlet.screen.beginModal();
		MainMenu menu = create(0);
		ZooMIDlet.screen.popMenu(this);
		ZooMIDlet.screen.pushMenu(menu);
		ZooMIDlet.screen.endModal();
	}

	final void showInfo() {
		// The threshold for the current region and level, set against the current money.
		int gold = CityScene.levelThresholds[ZooMIDlet.region][ZooMIDlet.level];
		int score = CityScene.money;
		// Money carries a red colour code when below the threshold and a blue one otherwise.
		StringBuffer info =
				new StringBuffer(String.valueOf(GameAssets.getString(118))).append(
						":\n#C0C0C0$").append(gold).append("\n").append("#FFFFFF")
						.append(GameAssets.getString(125)).append(":\n").append(gold > score ? "#FF0000$" : "#0000ff$").append(score);
		ZooMIDlet.screen.showDialog(GameAssets.getString(227), info.toString(), -1, 23, 34);
	}

	final void closeMenu() {
		// The scene goes back on the stack and is redrawn in full.
		ZooMIDlet.screen.popMenu(this);
		GameCanvas.menuActive = false;
		ZooMIDlet.screen.pushMenu(Game.owner);
		Game.owner.redrawAll();
	}

	final void showHelp() {
		ZooMIDlet.screen.showMessage(GameAssets.getString(62), GameAssets.getString(234), 4, -1, -1);
	}

	/**
	 * Key 7 activates the selected item; any other key except 25 goes back one page.
	 */
	final void onSelect(int key) {
		if (key == 25)
			return;
		int column = 0;
		int cursor = 0;
		int mask = itemMasks[page];
		// E.g. mask 0b1101 with selection 1: shown items are 0, 2 and 3, and cursor 1 matches at
		// column 2.
		while (mask != 0) {
			// column is the bit position, i.e. the item number, while cursor counts only shown
			// items.
			if ((mask & 1) != 0 && cursor++ == selectedIndex[page]) {
				if (key == 7) {
					// an item that owns a page opens it, anything else runs its action
					if (itemMasks[column] != 0) {
						// The current page is saved before the switch so back returns to it.
						history[historyDepth++] = page;
						page = (byte) column;
						reset();
						return;
					}
					key = itemTypes[column];
					switch (key) {
					case 0:
						exitGame();
						return;
					case 18:
						ZooMIDlet.openLink();
						return;
					case 5:
						ZooMIDlet.openRecords();
						return;
					case 23:
						// A new game starts at region 0, level 1: the old scene is reset, a fresh
						// one loaded and swapped in for this menu; a load failure becomes an
						// IllegalStateException.
						if (ZooMIDlet.canEnter(0, 1)) {
							ZooMIDlet.region = 0;
							ZooMIDlet.level = 1;
							GameCanvas.menuActive = false;
							Game.owner.reset();
							CityScene scene = new CityScene();
							try {
								ZooMIDlet.loadCity(scene);
							} catch (Exception v) {
								throw new IllegalStateException();
							}
							ZooMIDlet.screen.popMenu(this);
							ZooMIDlet.screen.pushMenu(scene);
						}
						return;
					case 11:
						ZooMIDlet.openPage(0);
						return;
					case 12:
						ZooMIDlet.openPage(1);
						return;
					case 13:
						ZooMIDlet.openPage(2);
						return;
					case 10:
						openNewMenu();
						return;
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
						// The choice passed on is the position among shown items, not the item
						// number.
						Game.owner.menuIndex = selectedIndex[page];
						Game.owner.runMenuAction();
						return;
					case 4:
						onBack();
						return;
					case 7:
						closeMenu();
						return;
					case 22:
						showHelp();
						return;
					case 8:
						showInfo();
						return;
					case 17:
						String s = GameAssets.getString(233);
						ZooMIDlet.screen.showMessage(GameAssets.getString(61), s, 4, -1, -1);
						return;
					case 21:
						ZooMIDlet.screen.showMessage(GameAssets.getString(7), GameAssets.getString(235), 4, -1, -1);
						return;
					case 14:
						ZooMIDlet.openAbout();
						return;
					case 19:
						// Flips between 0 and 1; the label's suffix follows on the next paint.
						ZooMIDlet.soundOn ^= 1;
						return;
					case 20:
						ZooMIDlet.vibrationOn ^= 1;
					case 6:
					case 15:
					default:
						return;
					}
				}
				// Back pops the page history first and leaves the menu only at the top page.
				if (historyDepth > 0) {
					page = history[--historyDepth];
					reset();
					return;
				}
				onBack();
				return;
			}
			mask >>= 1;
			column++;
		}
	}

	// GameScreen's dispatch: the menu draws itself every frame; keys and soft key commands
	final void paintBody(GameGraphics g) {
		paint(g);
	}

	final void onKeyDown(int key) {
		adjustSelection(key);
	}

	final void onCommand(int cmd) {
		onSelect(cmd);
	}

	static {
		// Entries run from the widest ring inwards, so each fill paints over the previous one.
		palette = (new int[][][] { { { 9, 0xBFA689 }, { 8, 0x998062 },
				{ 6, 0xDACBB9 }, { 3, 0xFFFFFF }, { 1, 0xEBDCCA } },
				{ { 3, 0xBFA689 }, { 2, 0x514331 }, { 1, 0xBFA689 },
						{ 0, 0xFFFFFF } } });
	}
	
}
