/*
 * Runs a small MIDP game on one full-screen 128x149 canvas. A thread started by startThread ticks
 * about every 100 ms and advances whichever screenState is current, while keyPressed changes
 * fields and paint draws from them. Screen changes that need images pass through STATE_LOADING,
 * where run first drops the images of loadingFrom and then loads those for loadTarget before
 * setting the new state. In a round the player repeats, one pick at a time, a hidden sequence
 * shown during the intro; a wrong pick anywhere costs a life when the round ends. Level, score and
 * combo persist in record store "street", the unlocked-stage count in "sms", and high scores
 * through HighScoreList.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the frame loop and CommandListener for the name-entry form; the fields
 * below are shared by that loop thread, the UI event thread running keyPressed, paint and
 * commandAction, and the stage-unlock thread started from the splash screen.
 */
public final class StreetCanvas extends Canvas implements Runnable, CommandListener
{

	/**
	 * 初始化MIDlet
	 **/
	private StreetMid midlet;

	/**
	 * 线程
	 **/
	private Thread gameThread;

	/**
	 * 退出标志
	 **/
	private boolean exiting = false;

	/**
	 * 输入姓名状态所用变量
	 **/

	private Form nameForm;
	/**
	 * Built anew by run each time STATE_NAME is loaded and cleared when that screen is left;
	 * commandAction reads its text, at most 4 characters, as the player name.
	 */
	private TextField nameField;
	private Command okCommand;
	private Command backCommand;

	/**
	 * Created on each splash key press while fewer than four stages are unlocked; the background
	 * thread started there calls its loadStage once per missing stage.
	 */
	StageLoader stageLoader;
	/**
	 * Read from record store "sms" at construction and written after each successful loadStage; 4
	 * or more lets the splash go straight to the menu and shows moneyImages[1] instead of
	 * moneyImages[0].
	 */
	byte unlockedStages;
	/**
	 * Checked by the unlock thread before each stage and after its loop; when true the thread
	 * stops asking for stages and puts the screen back to STATE_SPLASH.
	 */
	boolean loadAborted;

	/**
	 * Loads only the splash images; everything else arrives through STATE_LOADING, which only run
	 * processes, so startThread must be called before the canvas can leave the splash.
	 */
	public StreetCanvas(StreetMid midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		random = new Random();
		screenState = STATE_SPLASH;
		loadingFrom = 0;
		loadTarget = 0;
		frameCounter = 0;
		loadProgress = 0;
		loadSplashImages();
		// With no record in "sms" unlockedStages keeps its default 0, so the pay path is taken on
		// the first key press.
		loadUnlockProgress();
	}

	private Image overImage; // 失败画面
	private Image picImage; // 过关图片
	/**
	 * Values of screenState; they are compared only with == and switch, so only their identity
	 * matters, not their order.
	 */
	private static final byte STATE_SPLASH = 5; // 启动画面
	private static final byte STATE_LOADING = 10; // 读取画面
	private static final byte STATE_HELP = 20; // 帮助画面

	private static final byte STATE_INTRO = 25; // 关卡开始画面
	private static final byte STATE_GAME = 30; // 战斗过程
	private static final byte STATE_FEEDBACK = 35; // 评估状态
	private static final byte STATE_OVER = 40; // 失败画面
	private static final byte STATE_PIC = 45; // 过关剧情画面
	private static final byte STATE_WIN = 50; // 获胜状态
	private static final byte STATE_CLEAR_PIC = 55; // 过关图片
	private static final byte STATE_PAUSED = 70; // 游戏暂停
	private static final byte STATE_NAME = 80; // 输入姓名
	private static final byte STATE_PAY = 90; // 付费提示

	/**
	 * Values of menuPage, choosing which sub-screen of STATE_OPTIONMENU paint draws and keyPressed
	 * handles.
	 */
	private static final byte MENU_PAGE_MAIN = 0;
	private static final byte MENU_PAGE_SOUND = 1;
	private static final byte MENU_PAGE_RANK = 2; // 排行榜
	private static final byte MENU_PAGE_HELP = 3;
	private static final byte MENU_PAGE_NEW_GAME = 4;

	/**
	 * Values of menuItem: 0 to 5 form the main menu ring, where 0 is reachable only while
	 * canContinue is true; 6 and 7 are the two choices on MENU_PAGE_NEW_GAME.
	 */
	private static final byte MENU_ITEM_CONTINUE = 0; // 继续游戏
	private static final byte MENU_ITEM_NEW = 1; // 新游戏
	private static final byte MENU_ITEM_SOUND = 2;
	private static final byte MENU_ITEM_RANK = 3;
	private static final byte MENU_ITEM_HELP = 4;
	private static final byte MENU_ITEM_EXIT = 5; // 退出游戏
	private static final byte MENU_ITEM_RESTART = 6; // 开始新游戏
	private static final byte MENU_ITEM_READ = 7; // 读取自动存档

	/**
	 * Set at the start of every paint; the large font chosen in STATE_FEEDBACK therefore lasts
	 * only for that one paint.
	 */
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Help pages, indexed by storyIndex on MENU_PAGE_HELP; each inner array is one page drawn a
	 * line per 20 px from y=25, and the outer length is the page count shown after the slash.
	 */
	private final String TEXT_INSTRUCTION_ON_SCREEN[][] = {
			{ "马上就要毕业了，", "林肯高中的7个死", "党决定给班上的女", "生来个别出心裁的", "恶作剧，他们将在" },
			{ "每个女生回家的路", "上假扮劫匪袭击她", "们，不过千万要按", "照原先商定的顺序", "来行动。" },
			{ "操作说明：", "导航键左右和数字", "键4 6操作光标的", "移动。导航键中键", "和数字键5为选择" },
			{ "连续正确增加Combo", "值，Combo满可以消", "除一次错误。", "左软键:确定/主菜单",
					"右软键:返回/暂停" }, };

	/**
	 * Story lines shown in STATE_PIC, indexed by (level - 1) / 2 and then by storyIndex; level is
	 * even when this screen is reached, so level 2 uses row 0 and level 10 uses row 4.
	 */
	private final String TEXT_STORY_ON_SCREEN[][] = {
			{ "讨厌！原来是你们！", "吓死我了！" },
			{ "刚买的牛奶都被你", "们给撞掉了！" },
			{ "奇怪！我怎么记得", "有8个人撞我了" },
			{ "你们不觉得这样很", "无聊么。" },
			{ "天啊，是你们！快", "跑吧！刚才我不小", "心按下了报警电话" } };

	private Image menuBackground;
	/**
	 * Written from the game thread, the event thread and the unlock thread; each write takes
	 * effect at the next frame of run and the next paint.
	 */
	public int screenState;

	private static final byte STATE_OPTIONMENU = 60; // 菜单

	/**
	 * loadingFrom and loadTarget are read in the first frame of run after screenState becomes
	 * STATE_LOADING; loadingFrom picks what to drop, loadTarget what to load and which state
	 * follows.
	 */
	private int loadingFrom;
	private int loadTarget;
	/**
	 * Zero-based, 0 to 9 while playing; level / 2 picks the image set, so levels come in pairs
	 * sharing images, and it reaches 10 after the last clear.
	 */
	private int level;
	private int menuPage;
	public int menuItem;
	private Image backIcon;
	private Image confirmIcon;
	/**
	 * menuImages[0] is the full menu background; menuImages[1] is a vertical strip of 14-px labels
	 * that is clipped to a 50x14 window and shifted so the wanted label shows.
	 */
	private Image menuImages[];

	private Image sceneImage;
	private Image targetImage;
	private Image timelineImage;
	private Image headBgImage;
	private Image goImage;
	private Image levelImage;
	private Image levelNumImage;
	private Image scoreLineImage;
	private Image scoreNumImage;
	/**
	 * Nine images for the current pair of levels, loaded as head, bar, skirt, tie, shirt, shoe,
	 * hand, hat and jew; entries 0 and 1 are drawn whenever the figure is, entries 2 to 8 depend
	 * on partCount.
	 */
	private Image characterParts[];
	private Image bodyImage;
	private Image manImage;
	private Image manHeadImage;
	private Image boomImage;
	private Image comboLineImage;
	private Image wrongImage;
	private Image comboImage;
	private Image correctMark;
	private Image wrongMark;

	/**
	 * How many of characterParts[2..8] are drawn: 7 draws all, and each finished strike animation
	 * takes one away.
	 */
	private int partCount;
	/**
	 * Selected slot in the row of choices, kept in 0..optionCount-1 by keyPressed and passed to
	 * submitAnswer.
	 */
	private int cursor = 0;
	/**
	 * Slot offset of the row; initLevel sets -1 so slot 0 sits one 28-px slot to the right, and
	 * keyPressed shifts it to keep the cursor visible.
	 */
	private int scrollOffset = 0;
	/**
	 * Shared index: line of TEXT_STORY_ON_SCREEN in STATE_PIC and page of
	 * TEXT_INSTRUCTION_ON_SCREEN on the help page; both screens reset it to 0 when they are left.
	 */
	private int storyIndex = 0;

	private Random random;
	/**
	 * Both the number of slots in the row and the length of the sequence to pick, set per level by
	 * initLevel to 3 through 7.
	 */
	private int optionCount;
	/**
	 * Step in the sequence: during the intro the step being shown, during play the next answer to
	 * give; updateGame decides the round once it reaches optionCount.
	 */
	private int answerIndex;
	/**
	 * Consecutive-correct counter drawn as a bar 30 px per point; submitAnswer turns 3 into an
	 * extra life and resets it.
	 */
	private int comboCount;
	/**
	 * Shown on the play screen; a round with any wrong answer takes one, and at zero or below the
	 * game goes to STATE_OVER.
	 */
	private int lives;
	/**
	 * Hidden sequence of optionCount values, each in 0..optionCount-1, drawn by initLevel; values
	 * may repeat.
	 */
	private int[] correctAnswers;
	private int[] playerAnswers;
	/**
	 * Meaning depends on screenState: splash blink cycle, intro phase (below 10 level card, 10
	 * demo, above 10 GO blink), combo flash countdown in play, and delay counter on the feedback,
	 * over, win and clear screens.
	 */
	private int frameCounter;
	/**
	 * Set to 12 after each answer and counted down by updateGame; drawMarks draws only on even
	 * values, so the mark blinks.
	 */
	private int feedbackTimer;
	/**
	 * Raised once per image loaded or dropped and reset to 0 after each transition; paint uses it
	 * modulo 4 to vary the loading dots.
	 */
	private int loadProgress;
	/**
	 * Strike animation phase shared by intro and play: 0 to 3 the man walks in, at 3 boomStep runs
	 * through 1 to 4, then 4 and 5 walk back, and after 5 it resets to 0.
	 */
	private int animStep;
	private int boomStep;
	/**
	 * Frames left in the round, counted down once per play frame; the time bar is drawn
	 * timeLeft*128/timeMax px wide.
	 */
	private int timeLeft;
	private int timeMax;
	private int score;
	/**
	 * Outcome shown in STATE_FEEDBACK and acted on by run: 0 time ran out, 1 round failed, 2 round
	 * passed.
	 */
	private int resultType = 0;
	/**
	 * True while an interrupted round stays in the fields; it adds MENU_ITEM_CONTINUE to the menu
	 * and makes loadGameImages skip initLevel.
	 */
	private boolean canContinue = false;
	private boolean soundOn = true;
	/**
	 * False from an answer until its animation finishes, so a second key press cannot submit
	 * during the strike.
	 */
	private boolean awaitingInput = true;
	/**
	 * True while a correct answer's strike plays; paint then draws the man in the chosen pose.
	 */
	private boolean answerCorrect = false;
	/**
	 * Looping MIDI player created with the round's images and closed when they are dropped; may be
	 * null.
	 */
	private Player bgmPlayer;
	/**
	 * Created with the menu images for the rank page; drawHighScores reads its first five names
	 * and scores.
	 */
	private HighScoreList highScores;
	/**
	 * Held only while saveRecord or loadRecord runs; both set it back to null afterwards.
	 */
	private RecordStore recordStore;

	Image moneyImages[];

	/**
	 * Call once after construction; run drives every state change that goes through STATE_LOADING
	 * and performs the exit.
	 */
	public final void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Moves a running round to STATE_PAUSED when the canvas is hidden; run does not update that
	 * state, so timeLeft stops falling.
	 */
	protected final void hideNotify()
	{
		if (screenState == STATE_GAME)
			screenState = STATE_PAUSED;
		if (soundOn)
			stopMusic();
	}

	protected final void showNotify()
	{
		// Music is not resumed into the pause screen; unpausing with 22 or -22 calls startMusic
		// itself.
		if (screenState != STATE_PAUSED && soundOn)
			startMusic();
	}

	/**
	 * Runs on the game thread after the loop sees exiting; destroyApp is called with unconditional
	 * set to true.
	 */
	private void exitApp()
	{
		gameThread = null;
		try
		{
			midlet.destroyApp(true);
			midlet = null;
		} catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}
	}

	private void loadSplashImages()
	{
		try
		{
			menuBackground = Image.createImage("/menu0.png");
			moneyImages = new Image[2];
			moneyImages[0] = Image.createImage("/money0.png");
			moneyImages[1] = Image.createImage("/money1.png");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Drops the splash image references; each increment and repaint only advances the loading
	 * animation.
	 */
	private void unloadSplashImages()
	{
		menuBackground = null;
		loadProgress++;
		repaint();
		moneyImages = null;
		loadProgress++;
		repaint();
		return;
	}

	/**
	 * Creates highScores, then loads menu0.png and menu1.png into menuImages and the two soft-key
	 * icons; an IOException stops at the failing image and leaves the later ones null.
	 */
	private void loadOptionImages()
	{
		highScores = new HighScoreList();
		frameCounter = 0;
		menuImages = new Image[2];
		String imageName = null;
		try
		{
			for (int imageIndex = 0; imageIndex < menuImages.length; imageIndex++)
			{
				imageName = "/menu" + imageIndex + ".png";
				menuImages[imageIndex] = Image.createImage(imageName);
				loadProgress++;
				repaint();
			}
			backIcon = Image.createImage("/back.png");
			loadProgress++;
			repaint();
			confirmIcon = Image.createImage("/confirm.png");
			loadProgress++;
			repaint();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return;
	}

	private void unloadOptionImages()
	{
		highScores = null;
		menuImages = null;
		loadProgress++;
		repaint();
		backIcon = null;
		loadProgress++;
		repaint();
		confirmIcon = null;
		loadProgress++;
		repaint();
	}

	/**
	 * Loads the music and round images; characterParts come from the pair level / 2, so levels 4
	 * and 5 both use head2.png.
	 */
	private void loadGameImages()
	{
		loadMusic();
		String imageName = null;
		try
		{
			characterParts = new Image[9];
			imageName = "/head" + (level / 2) + ".png";
			characterParts[0] = Image.createImage(imageName);
			imageName = "/bar" + (level / 2) + ".png";
			characterParts[1] = Image.createImage(imageName);
			imageName = "/skirt" + (level / 2) + ".png";
			characterParts[2] = Image.createImage(imageName);
			imageName = "/tie" + (level / 2) + ".png";
			characterParts[3] = Image.createImage(imageName);
			imageName = "/shirt" + (level / 2) + ".png";
			characterParts[4] = Image.createImage(imageName);
			imageName = "/shoe" + (level / 2) + ".png";
			characterParts[5] = Image.createImage(imageName);
			imageName = "/hand" + (level / 2) + ".png";
			characterParts[6] = Image.createImage(imageName);
			imageName = "/hat" + (level / 2) + ".png";
			characterParts[7] = Image.createImage(imageName);
			imageName = "/jew" + (level / 2) + ".png";
			characterParts[8] = Image.createImage(imageName);
			loadProgress++;
			repaint();
			manImage = Image.createImage("/man.png");
			loadProgress++;
			repaint();
			manHeadImage = Image.createImage("/manhead.png");
			loadProgress++;
			repaint();
			bodyImage = Image.createImage("/body.png");
			loadProgress++;
			repaint();
			sceneImage = Image.createImage("/scene.png");
			loadProgress++;
			repaint();
			targetImage = Image.createImage("/target.png");
			loadProgress++;
			repaint();
			timelineImage = Image.createImage("/timeline.png");
			loadProgress++;
			repaint();
			headBgImage = Image.createImage("/headbg.png");
			loadProgress++;
			repaint();
			goImage = Image.createImage("/go.png");
			loadProgress++;
			repaint();
			levelImage = Image.createImage("/level.png");
			loadProgress++;
			repaint();
			levelNumImage = Image.createImage("/levelnum.png");
			loadProgress++;
			repaint();
			scoreLineImage = Image.createImage("/scoreline.png");
			loadProgress++;
			repaint();
			scoreNumImage = Image.createImage("/scorenum.png");
			loadProgress++;
			repaint();
			boomImage = Image.createImage("/boom.png");
			loadProgress++;
			repaint();
			comboLineImage = Image.createImage("/comboline.png");
			loadProgress++;
			repaint();
			wrongImage = Image.createImage("/wrong.png");
			loadProgress++;
			repaint();
			comboImage = Image.createImage("/combo.png");
			loadProgress++;
			repaint();
			correctMark = Image.createImage("/O.png");
			loadProgress++;
			repaint();
			wrongMark = Image.createImage("/X.png");
			loadProgress++;
			repaint();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached from MENU_ITEM_CONTINUE, canContinue is still true, so the interrupted round's
		// answers, timer and lives are kept instead of being reset.
		if (canContinue)
		{
			return;
		} else
		{
			initLevel();
			return;
		}
	}

	/**
	 * Stops and closes the player, then drops every round image; the round's numeric fields stay,
	 * which is what lets a continued round resume after the menu.
	 */
	private void unloadGameImages()
	{
		stopMusic();
		releaseMusic();
		characterParts = null;
		loadProgress++;
		repaint();
		manImage = null;
		loadProgress++;
		repaint();
		manHeadImage = null;
		loadProgress++;
		repaint();
		bodyImage = null;
		loadProgress++;
		repaint();
		sceneImage = null;
		loadProgress++;
		repaint();
		targetImage = null;
		loadProgress++;
		repaint();
		headBgImage = null;
		loadProgress++;
		repaint();
		timelineImage = null;
		loadProgress++;
		repaint();
		goImage = null;
		loadProgress++;
		repaint();
		levelImage = null;
		loadProgress++;
		repaint();
		levelNumImage = null;
		loadProgress++;
		repaint();
		scoreLineImage = null;
		loadProgress++;
		repaint();
		scoreNumImage = null;
		loadProgress++;
		repaint();
		boomImage = null;
		loadProgress++;
		repaint();
		comboLineImage = null;
		loadProgress++;
		repaint();
		wrongImage = null;
		loadProgress++;
		repaint();
		comboImage = null;
		loadProgress++;
		repaint();
		correctMark = null;
		loadProgress++;
		repaint();
		wrongMark = null;
		loadProgress++;
		repaint();
		return;
	}

	/**
	 * Starts a fresh round for the current level: resets counters, draws a new hidden sequence and
	 * refills lives to 3 and partCount to 7; run saves and restores lives around it on the failure
	 * path.
	 */
	private void initLevel()
	{
		frameCounter = 0;
		feedbackTimer = 0;
		cursor = 0;
		scrollOffset = -1;
		answerIndex = 0;
		// Levels 0 to 9 each have a case; any other level keeps timeLeft, timeMax and optionCount
		// from the previous call.
		switch (level)
		{
		case 0:
			timeLeft = 100;
			timeMax = 100;
			optionCount = 3;
			break;

		case 1:
			timeLeft = 100;
			timeMax = 100;
			optionCount = 4;
			break;

		case 2:
			timeLeft = 120;
			timeMax = 120;
			optionCount = 4;
			break;

		case 3:
			timeLeft = 150;
			timeMax = 150;
			optionCount = 5;
			break;

		case 4:
			timeLeft = 200;
			timeMax = 200;
			optionCount = 5;
			break;

		case 5:
			timeLeft = 200;
			timeMax = 200;
			optionCount = 6;
			break;

		case 6:
			timeLeft = 250;
			timeMax = 250;
			optionCount = 6;
			break;

		case 7:
			timeLeft = 300;
			timeMax = 300;
			optionCount = 7;
			break;

		case 8:
			timeLeft = 300;
			timeMax = 300;
			optionCount = 7;
			break;

		case 9:
			timeLeft = 200;
			timeMax = 200;
			optionCount = 7;
			break;
		}
		// Both arrays are sized to optionCount, so level 3 asks for 5 picks, each from 5 slots.
		playerAnswers = new int[optionCount];
		correctAnswers = new int[optionCount];
		for (int j = 0; j < correctAnswers.length; j++)
			correctAnswers[j] = randomIndex(optionCount);
		partCount = 7;
		lives = 3;
		awaitingInput = true;
		answerCorrect = false;
		return;
	}

	/**
	 * nextInt() % i lies in -(i-1)..i-1 and Math.abs folds it into 0..i-1; i must be positive.
	 */
	private int randomIndex(int i)
	{
		return Math.abs(random.nextInt() % i);
	}

	protected final void paint(Graphics g)
	{
		g.setFont(font);
		// Every state first clears the fixed 128x149 area to white; drawing helpers that narrow
		// the clip mostly set it back to this full area before returning.
		g.setClip(0, 0, 128, 149);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 149);

		switch (screenState)
		{
		/********************* 程序初界面******************************/
		case STATE_SPLASH:

			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xff0000);
			// run cycles frameCounter through 0..60, so the prompt is hidden every third frame and
			// blinks.
			if (frameCounter % 3 != 0)
			{
				drawOutlinedText(g, "按任意键确定", 64, 74,
						Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0x000000);
				drawOutlinedText(g, "开启无限乐趣", 64, 74,
						Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
			}
			// Four or more unlocked stages picks moneyImages[1] for the bottom-left corner,
			// otherwise moneyImages[0].
			if (unlockedStages >= 4)
				g.drawImage(moneyImages[1], 0, 149, Graphics.BOTTOM | Graphics.LEFT);
			else
				g.drawImage(moneyImages[0], 0, 149, Graphics.BOTTOM | Graphics.LEFT);
			break;

		/********************* 读取界面******************************/
		case STATE_LOADING:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 149);
			g.setColor(0xffffff);
			// Each load step raises loadProgress and repaints, so the text cycles through 3 to 6
			// trailing dots while a load runs.
			switch (loadProgress % 4)
			{
			case 0:
				g.drawString("读取中...", 25, 50, Graphics.TOP | Graphics.LEFT);
				break;

			case 1:
				g.drawString("读取中....", 25, 50, Graphics.TOP | Graphics.LEFT);
				break;

			case 2:
				g.drawString("读取中.....", 25, 50, Graphics.TOP | Graphics.LEFT);
				break;

			case 3:
				g.drawString("读取中......", 25, 50, Graphics.TOP | Graphics.LEFT);
				break;

			}
			break;

		/***********************************
		 * 帮助界面
		 ************************************/
		case STATE_HELP:
			g.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;

		/********************* 关卡开始界面********************************/
		case STATE_INTRO:
			drawGameBackground(g);
			drawCharacterRow(g);
			// Below 10 shows the level card with level + 1; at exactly 10 demonstrates
			// correctAnswers[answerIndex]; above 10 blinks the GO image until a key starts play.
			if (frameCounter < 10)
			{
				drawCharacter(g);
				g.drawImage(levelImage, 16, 49, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, level + 1, 94, 49, 0);

			} else if (frameCounter == 10)
			{
				drawManPose(g, correctAnswers[answerIndex]);
				drawCharacter(g);
				if (boomStep > 0)
					drawBoom(g, 25, 62);
			} else
			{
				drawCharacter(g);
				g.setClip(47, 57, 35, 35);
				// goImage holds two 35-px frames side by side; drawn at x=12 its second frame
				// falls in the clip at 47, and frameCounter % 4 > 1 switches frames every two
				// ticks.
				if (frameCounter % 4 > 1)
					g.drawImage(goImage, 47, 57, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(goImage, 12, 57, Graphics.TOP | Graphics.LEFT);
			}
			break;

		/***********************************
		 * 游戏主界面
		 **********************************/
		case STATE_GAME:
			drawGameBackground(g);
			drawCharacterRow(g);
			if (answerCorrect)
			{
				drawManPose(g, playerAnswers[answerIndex]);
				drawCharacter(g);
				if (boomStep > 0)
					drawBoom(g, 25, 62);
			} else
			{
				drawCharacter(g);
			}
			drawMarks(g);
			// A combo in submitAnswer sets frameCounter to 8 and updateGame counts it down, so the
			// combo image flashes on even values for about 8 frames.
			if (frameCounter > 0 && frameCounter % 2 == 0)
				g.drawImage(comboImage, 40, 15, Graphics.TOP | Graphics.LEFT);
			break;

		/******************* 游戏结算界面***************************/
		case STATE_FEEDBACK:
			drawGameBackground(g);
			drawCharacterRow(g);
			drawCharacter(g);
			drawMarks(g);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN,
					Font.SIZE_LARGE));
			switch (resultType)
			{
			case 0:
				drawOutlinedText(g, "时间到", 64, 74,
						Graphics.BOTTOM | Graphics.HCENTER,
						0xffff00, 0xff0000);
				break;

			case 1:
				drawOutlinedText(g, "失败", 64, 74,
						Graphics.BOTTOM | Graphics.HCENTER,
						0xffff00, 0xff0000);
				break;

			case 2:
				drawOutlinedText(g, "成功", 64, 74,
						Graphics.BOTTOM | Graphics.HCENTER,
						0xffff00, 0xff0000);
				break;
			}
			break;

		/******************* 战斗失败界面*****************************/
		case STATE_OVER:
			g.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;

		/******************* 获胜画面绘制*****************************/
		case STATE_WIN:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 149);
			g.setColor(0xffff00);
			g.drawString("YOU WIN", 64, 74,
					Graphics.BOTTOM | Graphics.HCENTER);
			break;
		/******************* 过关剧情*****************************/
		case STATE_PIC:
			g.drawImage(picImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.fillRect(0, 129, 128, 20);
			g.setColor(0xffffff);
			// level is even here, 2 to 10, so (level - 1) / 2 gives rows 0 to 4.
			g.drawString(TEXT_STORY_ON_SCREEN[(level - 1) / 2][storyIndex],
					5,
					129,
					Graphics.TOP | Graphics.LEFT);
			break;

		/******************* 过关图片*****************************/
		case STATE_CLEAR_PIC:
			g.drawImage(picImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;

		/********************** 游戏暂停*************************/
		case STATE_PAUSED:
			// Draws the same frame as STATE_GAME with a pause label on top, since run leaves every
			// field unchanged while paused.
			drawGameBackground(g);
			drawCharacterRow(g);
			if (answerCorrect)
			{
				drawManPose(g, playerAnswers[answerIndex]);
				drawCharacter(g);
				if (boomStep > 0)
					drawBoom(g, 25, 62);
			} else
			{
				drawCharacter(g);
			}
			drawMarks(g);
			if (frameCounter > 0 && frameCounter % 2 == 0)
				g.drawImage(comboImage, 40, 15, Graphics.TOP | Graphics.LEFT);
			drawOutlinedText(g, "游戏暂停中", 64, 74,
					Graphics.BOTTOM | Graphics.HCENTER,
					0xffff00, 0xff0000);
			break;

		/********************* 付费请求*************************/
		case STATE_PAY:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 149);
			g.setColor(0xffffff);
			g.drawString("系统将四次发送文", 64, 15, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("字短信，请连续按", 64, 30, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("确定键，即可开始", 64, 45, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("精彩游戏，要有耐", 64, 60, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("心哦！", 64, 75, Graphics.HCENTER
					| Graphics.TOP);
			break;

		/****************** 菜单页面**************************/
		case STATE_OPTIONMENU:
			switch (menuPage)
			{
			/********************** 主菜单***********************************/
			case MENU_PAGE_MAIN:
				drawMainMenu(g);
				break;
			/*********************** 音效***********************************/
			case MENU_PAGE_SOUND:
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 149);
				g.setClip(39, 10, 50, 14);
				// The 50x14 clip at y=10 shows one label of the strip; drawing it at y=-18 exposes
				// strip rows 28 to 41.
				g.drawImage(menuImages[1], 64, -18, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, 128, 149);
				g.setColor(0xffff00);
				if (soundOn)
					g.drawString("声音　　开", 64, 80, Graphics.HCENTER | Graphics.TOP);
				else
					g.drawString("声音　　关", 64, 80, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(confirmIcon, 0, 149, Graphics.BOTTOM | Graphics.LEFT);
				break;
			/*********************** 排行榜***************************/
			case MENU_PAGE_RANK:
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 149);
				g.setClip(39, 10, 50, 14);
				g.drawImage(menuImages[1], 64, -46, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, 128, 149);
				drawHighScores(g);
				g.drawImage(backIcon, 128, 149, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			/*********************** 帮助//说明***************************/
			case MENU_PAGE_HELP:
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 149);
				g.setClip(39, 10, 50, 14);
				g.drawImage(menuImages[1], 64, -32, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, 128, 149);
				g.setColor(0xffff00);
				// storyIndex is kept within the page count by keyPressed, which wraps it in both
				// directions.
				for (int j = 0; j < TEXT_INSTRUCTION_ON_SCREEN[storyIndex].length; j++)
					g.drawString(TEXT_INSTRUCTION_ON_SCREEN[storyIndex][j], 0, 25 +
							j * 20, Graphics.TOP | Graphics.LEFT);
				g.drawString(String.valueOf(storyIndex + 1) + "/" +
						TEXT_INSTRUCTION_ON_SCREEN.length, 128, 129,
						Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(confirmIcon, 0, 149, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(backIcon, 128, 149, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			/********************* 新游戏/读取存档选择 *****************************/
			case MENU_PAGE_NEW_GAME:
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 149);
				g.setColor(0xffffff);
				g.drawString("开始新游戏", 64, 40, Graphics.HCENTER
						| Graphics.TOP);
				g.drawString("读取自动存档", 64, 60, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffff00);
				// Both labels are drawn white first; the selected one is redrawn yellow over its
				// white copy.
				switch (menuItem)
				{
				case MENU_ITEM_RESTART:
					g.drawString("开始新游戏",
							64,
							40,
							Graphics.HCENTER | Graphics.TOP);
					break;

				case MENU_ITEM_READ:
					g.drawString("读取自动存档",
							64,
							60,
							Graphics.HCENTER | Graphics.TOP);
					break;
				}
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * While feedbackTimer is positive and even, draws a tick or cross for each answer given so
	 * far; all marks go to the same top-right spot, so the one for answerIndex - 1, drawn last, is
	 * what shows.
	 */
	private void drawMarks(Graphics g)
	{
		if (feedbackTimer > 0 && feedbackTimer % 2 == 0)
		{
			for (int j = 0; j < answerIndex; j++)
				if (playerAnswers[j] == correctAnswers[j])
					g.drawImage(correctMark,
							128,
							30,
							Graphics.TOP | Graphics.RIGHT);
				else
					g.drawImage(wrongMark, 128, 30,
							Graphics.TOP | Graphics.RIGHT);

		}
		return;
	}

	/**
	 * 绘制主菜单
	 * 
	 * @param g
	 */
	private void drawMainMenu(Graphics g)
	{
		// menuImages[0] fills the screen; menuImages[1] then supplies only the highlighted label.
		g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		// Each case shifts the label strip so the wanted label lands in this 50x14 window at
		// y=124; MENU_ITEM_EXIT drawn at y=54 shows strip rows 70 to 83.
		g.setClip(39, 124, 50, 14);
		// 选中项的文字取自菜单字图的不同位置
		switch (menuItem)
		{
		case MENU_ITEM_CONTINUE:
			g.drawImage(menuImages[1], 64,
					110, Graphics.HCENTER | Graphics.TOP);
			break;

		case MENU_ITEM_NEW:
			g.drawImage(menuImages[1], 64,
					124, Graphics.HCENTER | Graphics.TOP);
			break;

		case MENU_ITEM_SOUND:
			g.drawImage(menuImages[1], 64,
					96, Graphics.HCENTER | Graphics.TOP);
			break;

		case MENU_ITEM_RANK:
			g.drawImage(menuImages[1], 64,
					68, Graphics.HCENTER
							| Graphics.TOP);
			break;

		case MENU_ITEM_HELP:
			g.drawImage(menuImages[1], 64,
					82, Graphics.HCENTER
							| Graphics.TOP);
			break;

		case MENU_ITEM_EXIT:
			g.drawImage(menuImages[1], 64,
					54, Graphics.HCENTER
							| Graphics.TOP);
			break;
		}
		return;
	}

	/**
	 * Draws the play HUD: scene, time bar clipped to timeLeft*128/timeMax px (50 of 100 gives 64
	 * px), combo bar comboCount*30 px from x=38, lives and score.
	 */
	private void drawGameBackground(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 128, 149);
		g.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(headBgImage, 0, 149, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 108, timeLeft * 128 / timeMax, 6);
		g.drawImage(timelineImage, 0, 108, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 149);
		g.drawImage(comboLineImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xff008f);
		g.fillRect(38, 4, comboCount * 30, 7);
		g.drawImage(wrongImage, 0, 15, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, lives, 14, 28, 1);
		g.drawImage(scoreLineImage, 128, 15, Graphics.TOP | Graphics.RIGHT);
		drawNumber(g, score, 117, 17, 1);
	}

	/**
	 * Slots sit 28 px apart from x=9, shifted left by scrollOffset slots; only slots whose left
	 * edge falls in 0..120, visible positions 0 to 3, are drawn, and the target marker goes over
	 * the cursor's slot.
	 */
	private void drawCharacterRow(Graphics g)
	{
		for (int j = 0; j < optionCount; j++)
		{
			if (9 + 28 * (j - scrollOffset) >= 0
					&& 9 + 28 * (j - scrollOffset) <= 120)
			{
				g.setClip(9 + 28 * (j - scrollOffset), 119, 25, 25);
				// The clip x minus this draw x is 25*j, so slot j shows the j-th 25-px head from
				// manHeadImage.
				g.drawImage(manHeadImage,
						(9 + 3 * j) - scrollOffset * 28,
						119, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, 128, 149);
		g.drawImage(targetImage, 9 + 28 * (cursor - scrollOffset), 119,
				Graphics.TOP | Graphics.LEFT);
		return;
	}

	/**
	 * While animStep is 3, the boom phase, the figure is drawn 2 px further left.
	 */
	private void drawCharacter(Graphics g)
	{
		int figureX = 5;
		if (animStep == 3)
			figureX = 3;
		g.drawImage(characterParts[0], figureX, 49, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bodyImage, figureX, 50, Graphics.TOP | Graphics.LEFT);
		g.drawImage(characterParts[1], figureX, 67, Graphics.TOP | Graphics.LEFT);
		// Parts 2 to 8 are drawn in index order, so removing them as partCount falls takes jew
		// first and skirt last.
		if (partCount > 0)
			g.drawImage(characterParts[2], figureX, 79, Graphics.TOP
					| Graphics.LEFT);
		if (partCount > 1)
			g.drawImage(characterParts[3], figureX, 78, Graphics.TOP
					| Graphics.LEFT);
		if (partCount > 2)
			g.drawImage(characterParts[4], figureX, 64, Graphics.TOP
					| Graphics.LEFT);
		if (partCount > 3)
			g.drawImage(characterParts[5], figureX + 31, 110, Graphics.BOTTOM
					| Graphics.RIGHT);
		if (partCount > 4)
			g.drawImage(characterParts[6], figureX, 50, Graphics.TOP
					| Graphics.LEFT);
		if (partCount > 5)
			g.drawImage(characterParts[7], figureX, 47, Graphics.TOP
					| Graphics.LEFT);
		if (partCount > 6)
			g.drawImage(characterParts[8], figureX, 57, Graphics.TOP
					| Graphics.LEFT);
		return;
	}

	/**
	 * Pose i, 0 to 6, comes from one strip of widths 48, 34, 41, 30, 24, 28, 39; each case clips
	 * to its width and shifts the strip left by the earlier widths, pose 2 by 48+34=82. x walks
	 * from 73 at step 0 to 25 at step 3, and animStep 4 and 5 map back to steps 1 and 0.
	 */
	private void drawManPose(Graphics g, int i)
	{
		int step = animStep;
		if (animStep > 3)
			step = 5 - animStep;
		switch (i)
		{
		case 0:
			g.setClip(73 - step * 16, 50, 48, 62);
			g.drawImage(manImage, 73 - step * 16, 50, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 1:
			g.setClip(73 - step * 16, 50, 34, 62);
			g.drawImage(manImage, 73 - step * 16 - 48, 50, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 2:
			g.setClip(73 - step * 16, 50, 41, 62);
			g.drawImage(manImage, 73 - step * 16 - 82, 50, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 3:
			g.setClip(73 - step * 16, 50, 30, 62);
			g.drawImage(manImage, 73 - step * 16 - 123, 50, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 4:
			g.setClip(73 - step * 16, 50, 24, 62);
			g.drawImage(manImage, 73 - step * 16 - 153, 50, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 5:
			g.setClip(73 - step * 16, 50, 28, 62);
			g.drawImage(manImage, 73 - step * 16 - 177, 50, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 6:
			g.setClip(73 - step * 16, 50, 39, 62);
			g.drawImage(manImage, 73 - step * 16 - 205, 50, Graphics.TOP
					| Graphics.LEFT);
			break;
		}
		g.setClip(0, 0, 128, 149);
		return;
	}

	/**
	 * Frames 1 to 4 come from one strip of widths 20, 29, 31, 36, shifted left by 0, 20, 49 and 80
	 * px; boomStep 0 draws nothing.
	 */
	private void drawBoom(Graphics g, int x, int y)
	{
		switch (boomStep)
		{
		case 1:
			g.setClip(x, y, 20, 35);
			g.drawImage(boomImage, x, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
			g.setClip(x, y, 29, 35);
			g.drawImage(boomImage, x - 20, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 3:
			g.setClip(x, y, 31, 35);
			g.drawImage(boomImage, x - 49, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 4:
			g.setClip(x, y, 36, 35);
			g.drawImage(boomImage, x - 80, y, Graphics.TOP | Graphics.LEFT);
			break;
		}
		g.setClip(0, 0, 128, 149);
		return;
	}

	/**
	 * 从右向左逐位绘制数字，type为0时用关卡数字图，否则用分数数字图
	 */
	private void drawNumber(Graphics g, int value, int x, int y, int type)
	{
		// Draws the lowest digit with its left edge at x and each higher digit one glyph further
		// left; for 305 and width 7 the 5 goes at x, 0 at x-7 and 3 at x-14, each clip showing
		// glyph digit of a ten-glyph strip. The do-while draws a single 0 for value 0.
		int digit = 0;
		int position = 0;
		Image image;
		int digitWidth;
		int digitHeight;
		switch (type)
		{
		case 0:
			image = levelNumImage;
			digitWidth = 18;
			digitHeight = 25;
			break;

		default:
			image = scoreNumImage;
			digitWidth = 7;
			digitHeight = 10;
			break;
		}
		do
		{
			digit = value % 10;
			value /= 10;
			g.setClip(x - position * digitWidth, y, digitWidth, digitHeight);
			g.drawImage(image, x - position * digitWidth - digit * digitWidth, y, Graphics.TOP
					| Graphics.LEFT);
			position++;
		} while (value > 0);
		g.setClip(0, 0, 128, 149);
		return;
	}

	/**
	 * 键盘监听和反应
	 */
	protected final void keyPressed(int keyCode) {
		// Runs on the event thread and only changes fields; run and paint pick the change up in
		// the next frame. Each key is matched under both signs of its code.
		switch (screenState) {
		case STATE_SPLASH:
			switch (keyCode) {
			case -22:
			case 22:
				exiting = true;
				return;
			default:
				// With four or more stages unlocked the splash goes straight to the menu through
				// STATE_LOADING.
				if (unlockedStages >= 4) {
					loadingFrom = STATE_SPLASH;
					screenState = STATE_LOADING;
					loadTarget = STATE_OPTIONMENU;
					frameCounter = 0;
					return;
				}
				// The pay screen shows while the thread below runs, set first so a quick answer
				// is not overwritten. Leaving it with -22/22 only sets screenState; the thread
				// keeps going and may switch screens again when it finishes.
				screenState = STATE_PAY;
				frameCounter = 0;
				// A new loader for each press; it reads from the game.png resource.
				stageLoader = new StageLoader(midlet, "/game.png");
				new Thread() {
					public final synchronized void run() {
						try {
							// Each pass asks for stage unlockedStages + 1 and saves the count at
							// once, so a failure part way keeps the stages already gained; any
							// failure or exception ends the loop silently.
							while (unlockedStages < 4 && !loadAborted) {
								if (!stageLoader.loadStage(unlockedStages + 1, true))
									throw new Exception();
								unlockedStages++;
								saveProgress();
							}
						} catch (Exception e) {
						}
						// An abort always ends on the splash, whatever count was reached.
						if (loadAborted) {
							screenState = STATE_SPLASH;
							return;
						}
						if (unlockedStages >= 4) {
							loadingFrom = STATE_SPLASH;
							screenState = STATE_LOADING;
							loadTarget = STATE_OPTIONMENU;
							frameCounter = 0;
							return;
						}
						screenState = STATE_SPLASH;
					}
				}.start();
				return;
			}
		case STATE_LOADING:
			return;
		case STATE_HELP:
			switch (keyCode) {
			case -22:
			case -21:
			case -20:
			case 20:
			case 21:
			case 22:
			case KEY_NUM5:
				loadingFrom = STATE_HELP;
				screenState = STATE_LOADING;
				loadTarget = STATE_INTRO;
				return;
			default:
				return;
			}
		case STATE_INTRO:
			// Keys do nothing until the demo ends and the GO phase begins; the break then leaves
			// keyPressed.
			if (frameCounter > 10) {
				switch (keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5:
					frameCounter = 0;
					screenState = STATE_GAME;
					return;
				default:
					return;
				}
			}
			break;
		case STATE_GAME:
			switch (keyCode) {
			case -22:
			case 22:
				stopMusic();
				screenState = STATE_PAUSED;
				return;
			case -21:
			case 21:
				// canContinue set here marks a round that can be resumed. The menu then includes
				// MENU_ITEM_CONTINUE, and loadGameImages skips initLevel so the round's answers
				// and timer survive the reload.
				canContinue = true;
				loadingFrom = STATE_GAME;
				screenState = STATE_LOADING;
				loadTarget = STATE_OPTIONMENU;
				return;
			case -20:
			case 20:
			case KEY_NUM5:
				if (awaitingInput)
					submitAnswer(cursor);
				return;
			case -5:
			case 5:
			case KEY_NUM6:
				// Moving right past visible position 2 scrolls one slot and moving left below
				// position 1 scrolls back, so the cursor stays at position 1 or 2 of the four
				// drawn slots.
				if (cursor < optionCount - 1) {
					cursor++;
					if (cursor - scrollOffset > 2)
						scrollOffset++;
				}
				break;
			case -2:
			case 2:
			case KEY_NUM4:
				if (cursor > 0) {
					cursor--;
					if (cursor - scrollOffset < 1)
						scrollOffset--;
				}
				break;
			default:
				break;
			}
			return;
		// Any key skips the rest of the 30-frame result pause; run acts on the next frame.
		case STATE_FEEDBACK:
			frameCounter = 30;
			return;
		case STATE_OVER:
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5:
				// Skips the 40-frame wait on the failure picture.
				frameCounter = 40;
				return;
			default:
				return;
			}
		case STATE_PIC:
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5:
				// Each press shows the next story line; after the last the next screen loads.
				storyIndex++;
				if (storyIndex >= TEXT_STORY_ON_SCREEN[(level - 1) / 2].length) {
					storyIndex = 0;
					frameCounter = 0;
					// level exceeds 9 only after the final pair is cleared, so the win screen
					// follows instead of another intro.
					if (level > 9) {
						loadingFrom = STATE_PIC;
						screenState = STATE_LOADING;
						loadTarget = STATE_WIN;
						return;
					}
					loadingFrom = STATE_PIC;
					screenState = STATE_LOADING;
					loadTarget = STATE_INTRO;
				}
				return;
			default:
				return;
			}
		case STATE_WIN:
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5:
				// Skips the rest of the 50-frame wait before name entry.
				frameCounter = 50;
				return;
			default:
				return;
			}
		case STATE_CLEAR_PIC:
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5:
				// Skips the rest of the 50-frame wait before the story lines.
				frameCounter = 50;
				return;
			default:
				return;
			}
		case STATE_OPTIONMENU:
			switch (menuPage) {
			case MENU_PAGE_MAIN:
				switch (keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5:
					switch (menuItem) {
					case MENU_ITEM_CONTINUE:
						loadingFrom = STATE_OPTIONMENU;
						screenState = STATE_LOADING;
						loadTarget = STATE_GAME;
						return;
					case MENU_ITEM_NEW:
						// With store "street" present the player chooses between restarting and
						// loading it; otherwise a new game starts at level 0 through the help
						// screen.
						if (hasRecordStore("street")) {
							menuPage = MENU_PAGE_NEW_GAME;
							menuItem = MENU_ITEM_RESTART;
							return;
						}
						canContinue = false;
						level = 0;
						score = 0;
						comboCount = 0;
						loadingFrom = STATE_OPTIONMENU;
						screenState = STATE_LOADING;
						loadTarget = STATE_HELP;
						return;
					case MENU_ITEM_SOUND:
						menuPage = MENU_PAGE_SOUND;
						return;
					case MENU_ITEM_RANK:
						menuPage = MENU_PAGE_RANK;
						return;
					case MENU_ITEM_HELP:
						menuPage = MENU_PAGE_HELP;
						return;
					case MENU_ITEM_EXIT:
						// The loop in run ends after its current frame and exitApp follows.
						exiting = true;
						break;
					default:
						break;
					}
					return;
				case -6:
				case -5:
				case 5:
				case 6:
				case KEY_NUM6:
				case KEY_NUM8:
					// The ring wraps within MENU_ITEM_NEW to MENU_ITEM_EXIT, or from
					// MENU_ITEM_CONTINUE while canContinue is true; moving down from EXIT goes to
					// NEW or CONTINUE accordingly.
					menuItem++;
					if (canContinue) {
						if (menuItem > MENU_ITEM_EXIT)
							menuItem = MENU_ITEM_CONTINUE;
						break;
					}
					if (menuItem > MENU_ITEM_EXIT)
						menuItem = MENU_ITEM_NEW;
					break;
				case -2:
				case -1:
				case 1:
				case 2:
				case KEY_NUM2:
				case KEY_NUM4:
					menuItem--;
					if (canContinue) {
						if (menuItem < MENU_ITEM_CONTINUE)
							menuItem = MENU_ITEM_EXIT;
						break;
					}
					if (menuItem < MENU_ITEM_NEW)
						menuItem = MENU_ITEM_EXIT;
					break;
				default:
					break;
				}
				break;
			case MENU_PAGE_SOUND:
				switch (keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5:
					menuPage = MENU_PAGE_MAIN;
					return;
				case -6:
				case -5:
				case -2:
				case -1:
				case 1:
				case 2:
				case 5:
				case 6:
				case KEY_NUM2:
				case KEY_NUM4:
				case KEY_NUM6:
				case KEY_NUM8:
					// Only flips the flag; startMusic checks it the next time a round's music
					// starts.
					soundOn = !soundOn;
					break;
				default:
					break;
				}
				break;
			case MENU_PAGE_RANK:
				switch (keyCode) {
				case -22:
				case 22:
					menuPage = MENU_PAGE_MAIN;
					return;
				default:
					break;
				}
				break;
			case MENU_PAGE_HELP:
				switch (keyCode) {
				case -22:
				case -21:
				case 21:
				case 22:
					menuPage = MENU_PAGE_MAIN;
					storyIndex = 0;
					return;
				case -6:
				case -5:
				case 5:
				case 6:
				case KEY_NUM6:
				case KEY_NUM8:
					// Pages wrap in both directions, so down from the last page shows the first.
					storyIndex++;
					if (storyIndex > TEXT_INSTRUCTION_ON_SCREEN.length - 1)
						storyIndex = 0;
					break;
				case -2:
				case -1:
				case 1:
				case 2:
				case KEY_NUM2:
				case KEY_NUM4:
					storyIndex--;
					if (storyIndex < 0)
						storyIndex = TEXT_INSTRUCTION_ON_SCREEN.length - 1;
					break;
				default:
					break;
				}
				break;
			case MENU_PAGE_NEW_GAME:
				switch (keyCode) {
				case -22:
				case 22:
					menuPage = MENU_PAGE_MAIN;
					menuItem = MENU_ITEM_NEW;
					return;
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5:
					switch (menuItem) {
					case MENU_ITEM_RESTART:
						canContinue = false;
						level = 0;
						score = 0;
						comboCount = 0;
						loadingFrom = STATE_OPTIONMENU;
						screenState = STATE_LOADING;
						loadTarget = STATE_HELP;
						return;
					case MENU_ITEM_READ:
						canContinue = false;
						// loadRecord fills level, score and comboCount from store "street"; the
						// intro then loads the images for that level.
						loadRecord();
						loadingFrom = STATE_OPTIONMENU;
						screenState = STATE_LOADING;
						loadTarget = STATE_INTRO;
						break;
					default:
						break;
					}
					return;
				case -6:
				case 6:
				case KEY_NUM8:
					menuItem++;
					if (menuItem > MENU_ITEM_READ)
						menuItem = MENU_ITEM_RESTART;
					break;
				case -1:
				case 1:
				case KEY_NUM2:
					menuItem--;
					if (menuItem < MENU_ITEM_RESTART)
						menuItem = MENU_ITEM_READ;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		case STATE_PAUSED:
			switch (keyCode) {
			case -22:
			case 22:
				// Music starts again before play resumes; startMusic itself checks soundOn.
				startMusic();
				screenState = STATE_GAME;
				return;
			default:
				return;
			}
		case STATE_PAY:
			switch (keyCode) {
			case -22:
			case 22:
				screenState = STATE_SPLASH;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	protected final void keyReleased(int keycode){}

	/**
	 * A wrong choice moves on at once and restarts the mark blink; a right one scores 20 and
	 * leaves answerIndex for updateGame to advance after the strike. Right answers on two steps in
	 * a row add 50 and a combo point, so four right in a row raise comboCount from 0 to 3, which
	 * becomes a life.
	 */
	private void submitAnswer(int i)
	{
		playerAnswers[answerIndex] = i;
		awaitingInput = false;
		if (playerAnswers[answerIndex] == correctAnswers[answerIndex])
		{
			answerCorrect = true;
			score += 20;
			if (answerIndex > 0
					&& playerAnswers[answerIndex - 1] == correctAnswers[answerIndex - 1])
			{
				comboCount++;
				score += 50;
				frameCounter = 8;
				if (comboCount == 3)
				{
					comboCount = 0;
					lives++;
				}
			}
		} else
		{
			answerIndex++;
			feedbackTimer = 12;
			answerCorrect = false;
			awaitingInput = true;
		}
		return;
	}

	/**
	 * 用户姓名输入
	 **/

	public final void commandAction(Command command, Displayable displayable)
	{
		// Called on the event thread by the name form. A blank name is ignored; otherwise the
		// score is added to a new HighScoreList, sorted and saved, and run switches back to this
		// canvas while loading the menu.
		if (command == okCommand)
		{
			String s = nameField.getString();
			if (s.trim().length() <= 0)
			{
				return;
			} else
			{
				// With both commands gone the form cannot submit again while the game thread swaps
				// screens.
				nameForm.removeCommand(okCommand);
				nameForm.removeCommand(backCommand);
				nameForm.append("请稍候!");
				HighScoreList list = new HighScoreList();
				list.addScore(s, score);
				list.sortScores();
				list.saveScores();
				canContinue = false;
				loadingFrom = STATE_NAME;
				screenState = STATE_LOADING;
				loadTarget = STATE_OPTIONMENU;
				return;
			}
		}
		if (command == backCommand)
		{
			canContinue = false;
			loadingFrom = STATE_NAME;
			screenState = STATE_LOADING;
			loadTarget = STATE_OPTIONMENU;
		}
	}

	/**
	 * 游戏主循环，每帧约100毫秒
	 */
	public final void run()
	{
		// Each pass advances the current state once, repaints, then sleeps for the rest of 100 ms;
		// a pass that takes longer is not made up.
		while (!exiting)
		{
			long frameStart = System.currentTimeMillis();
			switch (screenState)
			{
			case STATE_SPLASH:
				if (frameCounter < 60) {
					frameCounter++;
				} else
					frameCounter = 0;
				break;

			// 先释放来源界面的资源，再载入目标界面的资源
			case STATE_LOADING:
				// STATE_GAME and STATE_FEEDBACK both drop the round images; a source with no case
				// drops nothing.
				switch (this.loadingFrom) {
				case STATE_SPLASH:
					this.unloadSplashImages();
					break;

				case STATE_HELP:
					// The help screen keeps help.png in sceneImage; dropping it here comes before
					// the round's scene.png loads.
					this.sceneImage = null;
					break;

				case STATE_GAME:
					this.unloadGameImages();
					break;

				case STATE_FEEDBACK:
					this.unloadGameImages();
					break;

				case STATE_OVER:
					this.overImage = null;
					++this.loadProgress;
					this.repaint();
					break;

				case STATE_PIC:
					this.picImage = null;
					++this.loadProgress;
					this.repaint();
					break;

				case STATE_OPTIONMENU:
					this.unloadOptionImages();
					break;
				case STATE_NAME:
					// Gives the display back from the name form to this canvas before the target
					// screen loads.
					this.midlet.display.setCurrent(this);
					this.nameForm = null;
					this.nameField = null;
					this.okCommand = null;
					this.backCommand = null;
					break;
				}

				switch (this.loadTarget) {
				case STATE_HELP:
					try {
						sceneImage = Image.createImage("/help.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					screenState = STATE_HELP;
					break;

				case STATE_INTRO:
					// Every path that targets the intro clears canContinue first, so
					// loadGameImages starts a fresh round here.
					this.loadGameImages();
					this.startMusic();
					this.screenState = STATE_INTRO;
					break;

				case STATE_GAME:
					// Only MENU_ITEM_CONTINUE targets STATE_GAME, with canContinue still true, so
					// the interrupted round resumes.
					this.loadGameImages();
					this.startMusic();
					this.screenState = STATE_GAME;
					break;

				case STATE_FEEDBACK:
					screenState = STATE_FEEDBACK;
					break;

				case STATE_OVER: {
					try {
						overImage = Image.createImage("/over.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					screenState = STATE_OVER;
					break;
				}
				case STATE_WIN:
					screenState = STATE_WIN;
					break;

				case STATE_CLEAR_PIC:
					try {
						picImage = Image.createImage("/pic" + (level / 2)
								+ ".png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					screenState = STATE_CLEAR_PIC;
					break;

				case STATE_OPTIONMENU:
					this.loadOptionImages();
					this.screenState = STATE_OPTIONMENU;
					this.menuPage = MENU_PAGE_MAIN;
					// CONTINUE is preselected only when there is a round to resume; otherwise NEW.
					if (this.canContinue)
						this.menuItem = MENU_ITEM_CONTINUE;
					else
						this.menuItem = MENU_ITEM_NEW;
					break;
				case STATE_NAME: {
					nameForm = new Form("请输入姓名");
					// Starts with the text AAAA and holds at most 4 characters.
					this.nameField = new TextField("请输入姓名", "AAAA", 4,
							TextField.ANY);
					okCommand = new Command("确定", Command.OK, 1);
					backCommand = new Command("返回", Command.CANCEL, 1);
					nameForm.append(nameField);
					nameForm.addCommand(okCommand);
					nameForm.addCommand(backCommand);
					nameForm.setCommandListener(this);
					screenState = STATE_NAME;
					// Hands the display to the form; commandAction drives the next step from
					// there.
					this.midlet.display.setCurrent(nameForm);
					break;
				}
				}
				// Reset after every transition so each load's dots start over.
				loadProgress = 0;
				break;

			case STATE_INTRO:
				updateIntro();
				break;
			case STATE_GAME:
				updateGame();
				break;
			case STATE_FEEDBACK:
				// Holds the result on screen for 30 frames, about 3 s, unless a key sets
				// frameCounter to 30.
				if (frameCounter < 30) {
					frameCounter++;
					break;
				}
				switch (resultType) {
				// Time out replays the same level with a new sequence; initLevel refills lives to
				// 3 here.
				case 0:
					initLevel();
					screenState = STATE_INTRO;
					break;

				case 1:
					// initLevel refills lives, so the count already reduced by updateGame is saved
					// and put back around the call.
					int lives = this.lives;
					initLevel();
					this.lives = lives;
					if (this.lives <= 0) {
						frameCounter = 0;
						loadingFrom = STATE_GAME;
						screenState = STATE_LOADING;
						loadTarget = STATE_OVER;
						break;
					}
					screenState = STATE_INTRO;
					break;
				case 2:
					// level advances and is saved; when the new level is even, for example after
					// clearing level 1, the clear picture and story play before the next pair's
					// images load.
					canContinue = false;
					level++;
					saveRecord();
					if (level % 2 == 0) {
						loadingFrom = STATE_GAME;
						screenState = STATE_LOADING;
						loadTarget = STATE_CLEAR_PIC;
						break;
					}
					initLevel();
					screenState = STATE_INTRO;
					break;
				}
				break;
			case STATE_OVER:
				frameCounter++;
				if (frameCounter >= 40) {
					// Only a player who passed level 0 is asked for a name; otherwise the menu
					// returns.
					if (level > 0) {
						loadingFrom = STATE_OVER;
						screenState = STATE_LOADING;
						loadTarget = STATE_NAME;
						break;
					}
					canContinue = false;
					loadingFrom = STATE_OVER;
					screenState = STATE_LOADING;
					loadTarget = STATE_OPTIONMENU;
				}
				break;
			case STATE_WIN:
				frameCounter++;
				if (frameCounter >= 50) {
					frameCounter = 0;
					loadingFrom = STATE_WIN;
					screenState = STATE_LOADING;
					loadTarget = STATE_NAME;
				}
				break;
			case STATE_CLEAR_PIC:
				frameCounter++;
				if (frameCounter >= 50) {
					frameCounter = 0;
					screenState = STATE_PIC;
				}
				break;

			default:
				break;
			}

			repaint();
			// Sleeping only the rest of the frame keeps about 10 frames per second when a pass is
			// fast.
			long elapsed = System.currentTimeMillis() - frameStart;
			if (elapsed < 100L)
				try {
					Thread.sleep(100L - elapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		exitApp();
		return;
	}

	/**
	 * One play frame. During a correct answer's strike it steps animStep and boomStep over 10
	 * frames: 3 walking in, 5 on the boom, 1 walking back, 1 to reset. Once optionCount answers
	 * are in it decides the round; otherwise it counts down the timers, and the time check also
	 * runs during the strike.
	 */
	private void updateGame()
	{
		if (answerCorrect)
		{
			if (animStep < 3)
			{
				animStep++;
			} else if (animStep == 3)
			{
				boomStep++;
				if (boomStep > 4)
				{
					partCount--;
					boomStep = 0;
					animStep++;
				}
			} else if (animStep < 5)
			{
				animStep++;
			} else
			{
				animStep = 0;
				answerIndex++;
				feedbackTimer = 12;
				answerCorrect = false;
				awaitingInput = true;
			}
		} else if (answerIndex >= optionCount)
		{
			// One mismatch anywhere in the sequence fails the round.
			boolean allCorrect = true;
			for (int i = 0; i < optionCount; i++)
				if (playerAnswers[i] != correctAnswers[i])
				{
					allCorrect = false;
					break;
				}

			if (allCorrect)
			{
				resultType = 2;
				frameCounter = 0;
				screenState = STATE_FEEDBACK;
				return;
			}
			lives--;
			resultType = 1;
			frameCounter = 0;
			screenState = STATE_FEEDBACK;
			return;
		}
		if (frameCounter > 0)
			frameCounter--;
		if (feedbackTimer > 0)
			feedbackTimer--;
		// Time runs out when timeLeft drops below 0, so level 0 allows 101 frames, about 10 s.
		timeLeft--;
		if (timeLeft < 0)
		{
			resultType = 0;
			frameCounter = 0;
			screenState = STATE_FEEDBACK;
		}
		return;
	}

	/**
	 * frameCounter 0 to 9 shows the level card; it holds at 10 while each step of correctAnswers
	 * is shown with the same strike as play, with partCount refilled to 7 afterwards; then 11 to
	 * 51 loop the GO blink until a key starts play.
	 */
	private void updateIntro()
	{
		if (frameCounter < 10)
		{
			frameCounter++;
		} else if (frameCounter == 10)
		{
			if (animStep < 3)
			{
				animStep++;
			} else if (animStep == 3)
			{
				boomStep++;
				if (boomStep > 4)
				{
					partCount--;
					boomStep = 0;
					animStep++;
				}
			} else if (animStep < 5)
			{
				animStep++;
			} else
			{
				animStep = 0;
				answerIndex++;
				if (answerIndex >= correctAnswers.length)
				{
					answerIndex = 0;
					frameCounter++;
					partCount = 7;
				}
			}
		} else
		{
			frameCounter++;
			// Wraps 52 back to 11 so the GO blink repeats without returning to the demo.
			if (frameCounter > 51)
				frameCounter = 11;
		}
		return;
	}

	/**
	 * Writes level, capped at 9, then score and comboCount as three big-endian ints into the
	 * single record of store "street", adding it on the first save; any error is printed and the
	 * save is skipped.
	 */
	private void saveRecord() {
		try 
        {
    	recordStore = RecordStore.openRecordStore("street", true);
		
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		if(level>9)
			dataOut.writeInt(9);
		else
			dataOut.writeInt(level);	
		dataOut.writeInt(score);
		dataOut.writeInt(comboCount);
		byte data[] = byteOut.toByteArray();
		if(recordStore.getNumRecords() == 0)
	    	recordStore.addRecord(data, 0, data.length);
		else
	    	recordStore.setRecord(1, data, 0, data.length);
		//关闭输出流
		dataOut.close();
		//关闭记录库
		recordStore.closeRecordStore();
        }
		catch(Exception e) 
    {
    	e.printStackTrace();
    }
		recordStore = null;
		//释放记录库实例
}

	/**
	 * Reads the three ints in the order saveRecord wrote them; an empty store restarts at level 0.
	 * If the store does not exist openRecordStore throws and the fields keep their values.
	 */
	private void loadRecord() {
		try 
        {
    	recordStore = RecordStore.openRecordStore("street", false);
		if (recordStore.getNumRecords() == 0)
		{
			level=0;
	 		score=0;
	 		comboCount=0;
			
		} 
		else
		{
			byte record[] = recordStore.getRecord(1);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(record));
			level=dataIn.readInt();
			score=dataIn.readInt();
			comboCount=dataIn.readInt();
			dataIn.close();
		}
		recordStore.closeRecordStore();
		//关闭记录库
        }
		catch(Exception e) 
    {
    	e.printStackTrace();
    }
		recordStore = null;
		//释放记录库实例
}
	/**
	 * Tells whether this MIDlet suite has a record store named s; listRecordStores gives null when
	 * there are none.
	 */
	private static boolean hasRecordStore(String s)
    {
        boolean found = false;
        String storeNames[] = RecordStore.listRecordStores();
        if(storeNames == null)
            return false;
        for(int i = storeNames.length;--i >= 0;)
            if(storeNames[i].equals(s))
            {
                found = true;
                break;
            }

        return found;
    }
	/**
	 * Draws s four times, offset one pixel left, up, right and down, in colorOutline, then once on
	 * top in colorText, giving a 1-px outline.
	 */
	private static final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int colorOutline,int colorText)
	{
		g.setColor(colorOutline);
		g.drawString(s, x-1,y,anchor);
		g.drawString(s, x,y-1,anchor);
		g.drawString(s, x+1,y,anchor);
		g.drawString(s, x,y+1,anchor);
		g.setColor(colorText);
		g.drawString(s,x,y,anchor);
	}

	/**
	 * Draws five rows 20 px apart from y=30: rank, name at x=20 and score at x=80; highScores must
	 * hold at least five entries.
	 */
	private void drawHighScores(Graphics g)
	{
		g.setColor(0xffffff);
		for(int i = 0; i < 5; i++)
		{
			g.drawString(String.valueOf(i + 1), 0, 30 + i * 20, 0);
			g.drawString(highScores.names[i], 20, 30 + i * 20, 0);
			g.drawString(String.valueOf(highScores.scores[i]), 80, 30 + i * 20, 0);
		}
	}
	
	
	/**
	 * Starts only a player that exists and is prefetched; a player already playing or never set up
	 * is left alone.
	 */
	private void startMusic()
	{
		if(soundOn && bgmPlayer != null && bgmPlayer.getState() == Player.PREFETCHED)
			try
			{
				bgmPlayer.start();
			}catch (MediaException e){e.printStackTrace();}
	    return;
	}

	/**
	 * Rewinds to the start after stopping, so the next startMusic plays the tune from the top.
	 */
	private void stopMusic()
	{
		if(bgmPlayer != null && bgmPlayer.getState() == Player.STARTED)
			try
			{
				bgmPlayer.stop();
				bgmPlayer.setMediaTime(0L);
			}catch (MediaException e){e.printStackTrace();}
	}

	/**
	 * Realizes and prefetches up front so startMusic needs only start(); a loop count of -1
	 * repeats without end. On failure bgmPlayer may be null or not prefetched, and startMusic's
	 * state check then skips it.
	 */
	private void loadMusic()
	{
		InputStream stream = getClass().getResourceAsStream("/bg.mid");
		try
		{
			bgmPlayer = Manager.createPlayer(stream, "audio/midi");
			bgmPlayer.realize();
			bgmPlayer.prefetch();
			bgmPlayer.setLoopCount(-1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closing releases the player, and the null lets stopMusic and startMusic skip it until
	 * loadMusic runs again.
	 */
	private void releaseMusic()
	{
		if(bgmPlayer == null)
			return;
		bgmPlayer.close();
		bgmPlayer = null;
	}
	
	/**
	 * 读写记录库"sms"中保存的unlockedStages
	 **/

	private synchronized void loadUnlockProgress() {
		// Takes only the first byte of record 1 in "sms"; an empty store leaves unlockedStages
		// unchanged.
		byte data[] = readOrWriteRecord(true, null, "sms");
		if (data != null)
			unlockedStages = data[0];
	}

	/**
	 * Called by the unlock thread after each stage; the whole store is replaced with a single
	 * one-byte record.
	 */
	public final synchronized void saveProgress() {
		readOrWriteRecord(false, new byte[] { unlockedStages }, "sms");
	}

	/**
	 * Read mode returns record 1, or null when the store is empty or any step fails. Write mode
	 * first deletes the store so the reopened one is empty and addRecord makes a fresh record;
	 * write with null data does nothing. Every exception is swallowed, so callers learn nothing of
	 * a failed write.
	 */
	private static byte[] readOrWriteRecord(boolean read, byte data[],
			String name) {
		byte result[] = null;
		if (data == null && !read)
			return null;
		if (!read)
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				if (!read)
					store.addRecord(data, 0, data.length);
			} else if (read)
				result = store.getRecord(1);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return result;
	}
}
