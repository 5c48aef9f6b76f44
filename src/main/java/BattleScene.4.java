import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class BattleScene {
    public static boolean bossFight = false;
    public static final String[] baxianImageNames = {
       "baxian1", "baxian2", "baxian3"
    };
    static SpriteFrame[] sprites;
    static int menuItemCount;
    static int currentLevel = -1;
    static int score;
    static Renderer loadingScreen;
    static SpriteFrame arrowButtons;
    static SpriteFrame enemy;
    static SpriteFrame buttonImg0;
    static SpriteFrame buttonImg1;
    static SpriteFrame effect;
    static SpriteFrame buttonImg2;
    static SpriteFrame background;
    static Image loadingBar;
    static Image iconImage;
    static byte[] saveHeader = new byte[4];
    static Group[] textRenderers;
    static PagedText dialogPanel;
    static Font2 fontMetrics;
    static boolean busy;
    static String saveFileName;
    static boolean extraFlag;
    static int mapIndex;
    static int startMode;
    static final short[][] mapData = {{0, 0, 0, 105, 370}};
    static byte[][] soundData;
    static int currentState;
    static int frameCounter;
    static int menuMode;
    static boolean actionPending2;
    static int textPosition;
    static int cursorIndex;
    static int killCount;
    public static Image backgroundImage;
    public static String[] hintTexts;
    static boolean isRecordSaved = false;
    public static int saveCount;
    static int stepCount = 1;
    static int fps = 5;

	/**
	 * Starts a game: -3 resets the units, -2 restores from the save slot,
	 * -1 starts from the current map row.
	 */
	public static void handleState(int stateId, Graphics g) {
     // Case -3 resets the units and then sets startMode to -1, so it continues into the
     // fresh-start path below.
     startMode = stateId;
     switch (startMode) {
     case -3:
        Unit.reset();
        Unit.pending.removeAllElements();
        mapIndex = 0;
        startMode = -1;
        break;
     case -2:
        if (Unit.loadSlot(baxianImageNames[saveCount], 2, 1,
              null)) {
           // From the loaded rewards, entry 1 gives the map row and entry 2 gives the level. If
           // loading fails, only bossFight is set and no state is entered.
           mapIndex = Unit.rewards[1];
           // level
           BattleScene.currentLevel = Unit.rewards[2];
           
           BattleScene.enterState(5);
        } else {
           bossFight = true;
        }
        break;
     }
     if (startMode == -1) {
        // mapData has a single row, so mapIndex must be 0 on this path.
        currentLevel = mapData[mapIndex][0];
		BattleScene.enterState(5);
	 }
	}
    static int returnState2;
    public static boolean inBattle = false;
    public static TaskPanel subScreen;
    public static boolean tipShown = false;
    public static void enterState(int i1) {
       dispatchAction(i1, 0);
     }
     public static void dispatchAction(int i1, int i2) {
        // State 14 is treated as state 5 before anything else runs.
        if (i1 == 14) {
           i1 = 5;
        }
        // The first entry into state 4 builds the loading screen and the button, background and
        // font sprites once; later entries reuse them because loadingScreen stays non-null.
        // effect, enemy and dialogPanel are also kept if they already exist.
        if (i1 == 4) {
           if (loadingScreen == null) {
              loadingScreen = Renderer
                    .create(7, -1, 0, 0);
              arrowButtons = loadingScreen.frame;
              if (effect == null) {
                 effect = Renderer.create(5, -1, 0, 0).frame;
              }
              if (enemy == null) {
                 enemy = Renderer.create(6, -1, 0, 0).frame;
              }
              buttonImg0 = sprites[Renderer
                    .lookup(82)];
              loadImage(buttonImg0.imageIndex);
              buttonImg1 = sprites[Renderer
                    .lookup(83)];
              loadImage(buttonImg1.imageIndex);
              buttonImg2 = sprites[Renderer
                    .lookup(84)];
              loadImage(buttonImg2.imageIndex);
              background = sprites[Renderer
                    .lookup(85)];
              loadImage(background.imageIndex);
              fontMetrics = new Font2(128, arrowButtons, textRenderers[0],
                    GameCanvas.display);
              if (dialogPanel == null) {
                 dialogPanel = new PagedText(20, 0,
                       GameCanvas.display);
              }
           }
        }
        // The cursor is set from i2 on every dispatch, before the state-specific work.
        cursorIndex = i2;
        switch (i1) {
        case 4:
           frameCounter = 0;
           killCount = 7;
           if (loadingBar == null) {
              loadingBar = GameCanvas.loadImage("/g2");
           }
           playMusic(0, -1);
           GameCanvas.sceneId = monsterTable[1];
           break;
        case 5:
           // Stop the music and reload only the base image
           stopTrack();
           loadingBar = null;
           iconImage = null;
           loadingBar = GameCanvas.loadImage("/g2");
           System.gc();
           frameCounter = -1;
           break;
        case 6:
           killCount = menuItemCount;
           break;
        case 7:
           Background.paused = true;
           GameCanvas.sceneId = monsterTable[3];
           break;
        case 8:
           lastButton = currentState;
           currentState = 8;
           Background.paused = false;
           MainMenuScreen.show();
           break;
        case 9:
        case 10:
        case 14:
           layoutDirty = true;
           lastButton = currentState;
           frameCounter = 0;
           GameCanvas.sceneId = monsterTable[2];
           break;
        case 11:
           // The best level is written only when it beats the stored score. It is saved as one
           // byte in saveHeader[0].
           if (score < currentLevel) {
              score = currentLevel;
              BattleScene.saveHeader[0] = (byte) score;
              GameCanvas.writeRecord(baxianImageNames[saveCount],
                    true, 1, BattleScene.saveHeader, 0, 1);
           }
           break;
        case 15:
           // After loading the icon, this falls through into the shared 12/13/18/19 branch.
           if (BattleScene.iconImage == null) {
              BattleScene.iconImage = GameCanvas.loadImage("/g1.png");
           }
        case 12:
        case 13:
        case 18:
        case 19:
           BattleScene.busy = true;
           GameCanvas.sceneId = BattleScene.monsterTable[0];
           break;
        case 16:
           menuMode = 4;
           layoutDirty = true;
           BattleScene.actionPending2 = true;
           if (Unit.mode == 4) {
           }
           if (Unit.mode == 3) {
              MainMenuScreen.bagScreen = ItemBagScreen.getInstance();
           }
           break;
        case 20:
           BattleScene.lastButton = BattleScene.currentState;
           BattleScene.saveCount = 0;
           break;
        case 21:
           menuMode = 0;
           layoutDirty = true;
           BattleScene.actionPending2 = true;
           BattleScene.textPosition = 0;
           BattleScene.killCount = 5;
           BattleScene.saveFileName = "";
           GameCanvas.sceneId = BattleScene.monsterTable[2];
           // This returns early and skips the common tail, so currentState stays 8 instead of
           // becoming 21, and isRecordSaved is not cleared.
           currentState = 8;
           Background.paused = false;
           return;
        case 22:
           BattleScene.backgroundImage = GameCanvas.loadImage("/cg.png");
           BattleScene.hintTexts = Unit.loadText(BattleScene.storyTexts[0]);
           break;
        case 23:
           Background.paused = false;
           break;
        case 26:
           // Example: with fontHeight 12, scale 2 and fps 5, rowHeight is 14 and rowTop is (14 +
           // 2) * 5 + 2 * 6 = 92.
           BattleScene.rowHeight = UiRenderer.fontHeight + 2;
           BattleScene.rowTop = (BattleScene.rowHeight + UiRenderer.scale)
                 * BattleScene.fps + UiRenderer.scale * 6;
           break;
        case 27:
           BattleScene.lastButton = BattleScene.currentState;
           BattleScene.currentState = 8;
           Background.paused = false;
           if (BattleScene.subScreen == null) {
              BattleScene.subScreen = TaskPanel.getInstance();
           }
           tipShown = true;
        }
        // isRecordSaved lasts for one dispatch: it keeps inSubMenu set for this dispatch only and
        // is then cleared.
        if (BattleScene.inSubMenu && !BattleScene.isRecordSaved) {
           BattleScene.inSubMenu = false;
        }
        BattleScene.isRecordSaved = false;
        BattleScene.currentState = i1;
        GameCanvas.flush();
     }
     static int lastButton;
     static boolean inSubMenu = false;
     public void moveCursorBy(int i1) {
        cursorIndex = moveCursor(cursorIndex, 0,
              killCount, i1);
     }
     /**
      * Reads all sound clips from the resource "/s.jsc".
      */
 	public void loadSoundData() {
	  DataInputStream dataInputStream = null;
	  try {
	     // No player is current until a sound is played.
	     BattleScene.returnState2 = -1;
	     dataInputStream = new DataInputStream(
				getClass().getResourceAsStream("/s.jsc"));
	     // The clip count is read as an unsigned short. The following int is skipped, and each
	     // clip's byte length comes from soundLengths. On any exception the stack trace is printed
	     // and the arrays may be left partly filled.
	     final int size = dataInputStream.readShort() & 65535;
	     sounds = new Player[size];
	     soundData = new byte[size][];
	     dataInputStream.readInt();
	     for (int i = 0; i < size; i++) {
	        BattleScene.soundData[i] = new byte[soundLengths[i]];
	        dataInputStream.read(soundData[i], 0, soundData[i].length);
	     }
	     dataInputStream.close();
     } catch (Exception ex) {
     	ex.printStackTrace();
  }
	}
    static boolean layoutDirty;

    public static void playMusic(int i, int i1) {
       BattleScene.playMusicOrSound(i, false, i1);
     }

     static int rowHeight;

     static int rowTop;

     public static void playMapStep() {
        // A negative entry in mapSteps means that level plays no music.
        if (BattleScene.currentLevel < BattleScene.mapSteps.length
              && BattleScene.mapSteps[BattleScene.currentLevel] >= 0) {
           playMusic(BattleScene.mapSteps[BattleScene.currentLevel],
                 -1);
        }
     }

     static Player[] sounds;

     /**
	 * Play sounds/music
	 * @param i sound index
	 * @param _loop loop count
	 */
    public static void playMusicOrSound(int i, boolean b, int _loop) {
        if (!BattleScene.enabled) {
           return;
        }
        try {
           // If the requested sound is already the current one, it is reused: state 400 (STARTED)
           // means it is already playing. Otherwise it restarts with the new loop count, where -1
           // loops without end.
           if (i == BattleScene.returnState2 && sounds[i] != null) {
              if (sounds[i].getState() == 400) {
                 return;
              }
              sounds[i].setLoopCount(_loop);
              sounds[i].start();
              return;
           }
           // Any other sound stops and closes the previous player before a new one is built from
           // the cached bytes.
           stopTrack();
           if (BattleScene.returnState2 >= 0 && sounds[BattleScene.returnState2]
                 != null) {
              sounds[BattleScene.returnState2].close();
           }
           final ByteArrayInputStream inputStream = new ByteArrayInputStream(
                 soundData[i]);
           String type;
           // Indices 0 to 4 are MIDI and the rest are WAV.
           if (i <= 4) {
              type = "audio/midi";
           } else {
              type = "audio/x-wav";
           }
           sounds[i] = Manager.createPlayer(inputStream, type);
           sounds[i].realize();
           sounds[i].setLoopCount(_loop);
           sounds[i].start();
           BattleScene.returnState2 = i;
           inputStream.close();
        } catch (Exception ex) {
           ex.printStackTrace();
        }
     }

     static final byte[] mapSteps = { 2, 3, 3, 2, 4, 4, 3,
           2, 2, 2, 2, 3, 2, 2, 4, 2, 2, 2, 2, 2,
           2, 3, 2, 4, 2, 2, 4, 3, 2, 2 };
     static boolean enabled;

     public static void stopTrack() {
        // Returns when nothing has been played yet. Errors from stop are ignored.
        if (BattleScene.returnState2 < 0) {
           return;
        }
        try {
           sounds[BattleScene.returnState2].stop();
        } catch (Exception ex) {
        }
     }

     final static int[] soundLengths = { 6660,
           7806, 9829, 9879, 12106 };

     private static int[] statBase = { 18, 45, 280, 170 };
     private static int statLimit = statBase[1];
     /**
      * Draws the controls help text, scrolling it when it does not fit.
      */
     public static void drawHelpText(Graphics g) {
        String[] ss = { "操作说明:", "控制移动：导航方向键或2/4/6/8", "确定键：数字键5或导高中键 ，对话/",
              "右软件：系统键，返回", "左软件：属性键，确认" };
        // This is the number of full-width glyphs per line in the 280-pixel box. For example, a
        // 14-pixel glyph gives 20 per line, so a 25-character string wraps to 2 lines.
        int realMaxChar = statBase[2] / g.getFont().stringWidth("我");
        int lineCount = 0;
        g.setClip(statBase[0], statBase[1], statBase[2], statBase[3]);
        for (int index = 0; index < ss.length; index++) {
           int drawLineCount = ss[index].length() / realMaxChar
                 + (ss[index].length() % realMaxChar == 0 ? 0 : 1);
           for (int lineIndex = 0; lineIndex < drawLineCount - 1; lineIndex++) {
              g.drawSubstring(ss[index], lineIndex
                    * realMaxChar, realMaxChar, statBase[0], statLimit
                    + (lineCount + lineIndex)
                    * (g.getFont().getHeight() + 1),
                    0);
           }
           g.drawSubstring(ss[index], (drawLineCount - 1) * realMaxChar,
                 ss[index].length() - (drawLineCount - 1) * realMaxChar, statBase[0],
                 statLimit + (lineCount + drawLineCount - 1)
                       * (g.getFont().getHeight() + 1), 0);
           lineCount += drawLineCount;
        }
        // When the text is taller than the 170-pixel clip, it scrolls up 3 pixels per call and
        // jumps back to the top after scrolling a full box height past it.
        if (lineCount * (g.getFont().getHeight() + 1) > statBase[3]) {
           statLimit -= 3;
           if (statLimit <= (-statBase[3])) {
              statLimit = statBase[1];
           }
        } else {
           statLimit = statBase[1];
        }

     }

}
