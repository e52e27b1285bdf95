import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.ObjectList;
import core.script.runtime.GameHost;
import core.script.runtime.GameListener;
import core.script.runtime.ScriptContext;
import core.script.value.ScriptValue;

/**
 * The full-screen canvas MainMidlet shows. A thread runs one frame every FRAME_MILLIS: the map (the
 * hero, the NPCs and the map script /map.s) or, while one runs, the battle, drawn into an
 * offscreen 176 x 208 image that paint copies to the screen. Most members are static because the
 * actors, the battle and the music reach them without a reference.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

   static final int FRAME_MILLIS = 80;
   static final int SCREEN_WIDTH = 176;
   static final int SCREEN_HEIGHT = 208;

   /**
    * Map characters and the tiles they stand for: grass, path, wall and water. The low bits are
    * the look, an index into TILE_COLOURS; bits 30 and 31 block a tile.
    */
   private static final String TILE_CHARS = ".:#~";
   private static final int[] TILE_VALUES = {0, 1, 1 << 30 | 2, 1 << 31 | 3};
   private static final int[] TILE_COLOURS = {0x4a8a3a, 0xc8b070, 0x707070, 0x3060c0};

   /**
    * Data tables as read by getDataInt and getDataString. Table 7 holds the stats rows, table 9
    * the random encounters (enemy ids).
    */
   private static final int STATS_TABLE = 7;
   private static final int ENCOUNTER_TABLE = 9;

   static GameCanvas canvas;
   static boolean started = false;
   static MidiPlayer soundPlayer = MidiPlayer.getInstance();
   static String bgmFile = "/map.mid";
   static String battleMusic = "/battle.mid";
   static Random random = new Random();

   /**
    * One bit a key: 1 up, 2 down, 4 left, 8 right, KEY_NUMn 1 << (n + 4), 65536 the left soft key,
    * 131072 the right soft key, 262144 fire. keysPressed gathers the presses between two frames;
    * each frame moves them to keysJustPressed.
    */
   private static int keysDown = 0;
   private static int keysPressed = 0;
   private static int keysJustPressed = 0;

   private static Font font = Font.getDefaultFont();
   private static Font numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   static int lineHeight = font.getHeight();

   private static Vector[] tables = new Vector[10];

   static Sprite messageSprite;
   static Sprite bannerPanel;
   static Sprite cursorSprite;
   static Sprite arrowDown;
   static Sprite backSprite;
   static Sprite bannerImage;
   static Sprite buttonMenu;
   static ItemEntry[] imageBanks = new ItemEntry[12];

   /**
    * The result panel drawDialog draws: a title and lines shown from listOffset.
    */
   static String title = "";
   static String[] wrappedLines = new String[0];
   static int listOffset = 0;
   private static String speaker = "";
   private static String speech = "";

   /**
    * The party: partySize roles, whose stats rows are the first rows of the stats table. A battle
    * works on these arrays themselves.
    */
   static int partySize = 2;
   static int[][] charStats;

   /**
    * Goods per kind (0 equipment, 1 items, 2 key items): the ids in inventoryIds and their counts in
    * inventoryAmounts, inventorySizes of each.
    */
   static int[] inventorySizes = new int[3];
   static int[][] inventoryIds = new int[3][32];
   static int[][] inventoryAmounts = new int[3][32];
   static int money = 0;

   static BattleScreen battle = null;
   static int scale = 1;
   static int fleeChance = 0;
   static int battleResult = 0;
   static boolean checkLevelUp = false;
   static boolean levelThresholdReached = false;
   static boolean hasDefeatFunction = false;
   static String defeatFunction = null;

   static int[][] mapTiles;
   static ObjectList sprites = new ObjectList();
   static ObjectList actionQueue = new ObjectList();
   static GameHost mapScript = new GameHost();
   static int viewX = 0;
   static int viewY = 0;

   private Image screen = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);

   /**
    * Loads the data, the map, the shared art and the map script, and puts the hero on the map at
    * 72, 72; the script's function "main" then adds the NPCs.
    */
   public GameCanvas() throws IOException {
      canvas = this;
      this.setFullScreenMode(true);
      loadData();
      charStats = new int[partySize][];
      for(int i = 0; i < partySize; ++i) {
         charStats[i] = loadStats(i);
      }

      String[] rows = readLines("/map.txt");
      mapTiles = new int[rows.length][rows[0].length()];
      for(int row = 0; row < rows.length; ++row) {
         for(int col = 0; col < rows[row].length(); ++col) {
            mapTiles[row][col] = TILE_VALUES[TILE_CHARS.indexOf(rows[row].charAt(col))];
         }
      }

      ItemEntry ui = load("/ui.anu");
      messageSprite = new Sprite(ui);
      messageSprite.setPosX(88);
      messageSprite.setPosY(104);
      bannerPanel = new Sprite(ui);
      cursorSprite = new Sprite(ui);
      arrowDown = new Sprite(ui);
      imageBanks[3] = load("/bar.anu");
      GameActor hero = new GameActor(load("/hero.anu"), 72, 72, 0);
      hero.isPlayer = true;
      hero.idle(0);
      sprites.add(hero);
      centreView(hero.getPosX(), hero.getPosY());
      mapScript.setListener(this);
      mapScript.load("/map.s");
      mapScript.call("main");
   }

   /**
    * The game starts when the canvas is first shown: the frame thread and the map music.
    */
   protected void showNotify() {
      if(!started) {
         started = true;
         new Thread(this).start();
         soundPlayer.play(bgmFile, 0);
      }
   }

   /**
    * Runs frames until the MIDlet quits.
    */
   public void run() {
      while(MainMidlet.instance != null) {
         long start = System.currentTimeMillis();
         this.tick();
         this.repaint();
         this.serviceRepaints();
         long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
         if(rest > 0) {
            try {
               Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
         }
      }
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.drawImage(this.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * One frame: the keys pressed since the last one become just pressed, then the battle or the
    * map updates and draws.
    */
   final synchronized void tick() {
      keysJustPressed = keysPressed;
      keysPressed = 0;
      Graphics g = this.screen.getGraphics();
      if(battle != null) {
         battle.render(g);
         return;
      }

      // The hero stands still while the map script runs or waits for its dialog to close.
      boolean busy = mapScript.isRunning();
      if(mapScript.isPaused() && isJustPressed(262656)) {
         mapScript.resume();
      }

      mapScript.step();
      for(int i = 0; i < sprites.size(); ++i) {
         GameActor actor = (GameActor)sprites.get(i);
         actor.nextFrame();
         if(!busy || !actor.isPlayer) {
            actor.update();
         }
      }

      if(!busy && battle == null) {
         if(isJustPressed(65536)) {
            MainMidlet.instance.openUrl();
         } else if(isJustPressed(131072)) {
            MainMidlet.shutdown();
         }
      }

      for(int row = viewY >> 4; row <= viewY + SCREEN_HEIGHT - 1 >> 4; ++row) {
         for(int col = viewX >> 4; col <= viewX + SCREEN_WIDTH - 1 >> 4; ++col) {
            g.setColor(TILE_COLOURS[mapTiles[row][col] & 255]);
            g.fillRect((col << 4) - viewX, (row << 4) - viewY, 16, 16);
         }
      }

      for(int i = 0; i < sprites.size(); ++i) {
         ((GameActor)sprites.get(i)).drawOffset(g, viewX, viewY);
      }

      if(mapScript.isPaused() && battle == null) {
         drawSpeech(g);
      }
   }

   protected synchronized void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      keysDown |= bit;
      keysPressed |= bit;
   }

   protected synchronized void keyReleased(int keyCode) {
      keysDown &= ~this.keyBit(keyCode);
   }

   private int keyBit(int keyCode) {
      if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << keyCode - KEY_NUM0 + 4;
      } else if(keyCode == -6) {
         return 65536;
      } else if(keyCode == -7) {
         return 131072;
      }

      switch(this.getGameAction(keyCode)) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 4;
      case RIGHT:
         return 8;
      case FIRE:
         return 262144;
      default:
         return 0;
      }
   }

   /**
    * A key of the mask went down since the last frame; true for this whole frame.
    */
   static boolean isJustPressed(int mask) {
      return (keysJustPressed & mask) != 0;
   }

   static boolean isHeld(int mask) {
      return (keysDown & mask) != 0;
   }

   static boolean anyJustPressed() {
      return keysJustPressed != 0;
   }

   /**
    * 0 to n - 1.
    */
   static int randomInt(int n) {
      return random.nextInt(n);
   }

   static ItemEntry load(String path) {
      try {
         return new ItemEntry(AnimLoader.load(path, false, PlatformHelper.getInstance()), 0, 0);
      } catch (Exception e) {
         return null;
      }
   }

   private static String[] readLines(String path) throws IOException {
      return PlatformHelper.split(PlatformHelper.getInstance().readText(path).trim(), '\n');
   }

   /**
    * Reads /data.txt: a line "table N" starts table N; each other line is a row, its cells
    * separated by commas, the first cell its row number. Lines starting with '#' are comments.
    */
   private static void loadData() throws IOException {
      String[] lines = readLines("/data.txt");
      Vector rows = null;
      for(int i = 0; i < lines.length; ++i) {
         if(lines[i].length() == 0 || lines[i].charAt(0) == '#') {
            continue;
         }

         if(lines[i].startsWith("table ")) {
            rows = tables[Integer.parseInt(lines[i].substring(6).trim())] = new Vector();
            continue;
         }

         String[] cells = PlatformHelper.split(lines[i], ',');
         int row = Integer.parseInt(cells[0]);
         if(rows.size() <= row) {
            rows.setSize(row + 1);
         }

         String[] values = new String[cells.length - 1];
         System.arraycopy(cells, 1, values, 0, values.length);
         rows.setElementAt(values, row);
      }
   }

   /**
    * The cell, or null past the table's rows and columns.
    */
   private static String cell(int table, int column, int row) {
      Vector rows = tables[table];
      if(row >= rows.size() || rows.elementAt(row) == null) {
         return null;
      }

      String[] values = (String[])rows.elementAt(row);
      return column < values.length ? values[column] : null;
   }

   /**
    * -1 where the table has no such cell, so rows past the data match no id.
    */
   static int getDataInt(int table, int column, int row) {
      String value = cell(table, column, row);
      return value == null ? -1 : Integer.parseInt(value);
   }

   static String getDataString(int table, int column, int row) {
      String value = cell(table, column, row);
      return value == null ? "" : value;
   }

   /**
    * A fresh copy of a stats row of 51 values; the cells the row leaves out are 0.
    */
   static int[] loadStats(int row) {
      int[] stats = new int[51];
      for(int i = 0; i < stats.length; ++i) {
         String value = cell(STATS_TABLE, i, row);
         if(value != null) {
            stats[i] = Integer.parseInt(value);
         }
      }

      return stats;
   }

   /**
    * Breaks text at "\n" and wherever the next character would pass width pixels.
    */
   static String[] wrapText(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if(c == '\n') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
         } else {
            int charWidth = font.charWidth(c);
            if(lineWidth + charWidth > width && i > start) {
               lines.addElement(text.substring(start, i));
               start = i;
               lineWidth = 0;
            }

            lineWidth += charWidth;
         }
      }

      if(start < text.length()) {
         lines.addElement(text.substring(start));
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * h and v: 0 puts the text's left or top at x or y, 1 its centre, 2 its right or bottom.
    */
   private static void drawText(Graphics g, Font f, String text, int x, int y, int h, int v) {
      g.setFont(f);
      g.drawString(text, x - f.stringWidth(text) * h / 2, y - f.getHeight() * v / 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Places text in rect {x, y, w, h}: h and v 0 start, 1 centre, 2 end.
    */
   static void drawStringAligned(Graphics g, String text, int h, int v, int[] rect) {
      drawText(g, font, text, rect[0] + rect[2] * h / 2, rect[1] + rect[3] * v / 2, h, v);
   }

   /**
    * Draws frame 0 of animation anim at the start, centre or end of rect, as drawStringAligned.
    */
   static void drawWidgetAligned(Graphics g, Sprite sprite, int anim, int h, int v, int[] rect) {
      sprite.drawFrame(g, anim, 0, rect[0] + rect[2] * h / 2, rect[1] + rect[3] * v / 2);
   }

   /**
    * A big orange number, placed at x, y as drawStringAligned places text in a box.
    */
   static void drawNumberString(Graphics g, String text, int x, int y, int h, int v) {
      g.setColor(0xff8000);
      drawText(g, numberFont, text, x, y, h, v);
   }

   /**
    * Draws lines from first on, at most maxLines of them, one lineHeight apart.
    */
   static void drawLines(Graphics g, int first, String[] lines, int x, int y, int maxLines, int colour) {
      g.setColor(colour);
      for(int i = first; i < lines.length && i < first + maxLines; ++i) {
         drawText(g, font, lines[i], x, y + (i - first) * lineHeight, 0, 0);
      }
   }

   /**
    * Descriptions are always drawn from their first line, so there is no scroll position to
    * reset.
    */
   static void resetScrollTimer(int time) {
   }

   /**
    * Empties the result panel; the caller then sets title, wrappedLines and listOffset.
    */
   static void clearResultPanel() {
      title = "";
      wrappedLines = new String[0];
      listOffset = 0;
   }

   /**
    * Draws frame of the panel animation 31 at the screen centre with its heading and arrow, and
    * returns its text box.
    */
   private static int[] drawPanel(Graphics g, int frame, String heading) {
      messageSprite.changeAnimation(31);
      messageSprite.setFrameIndex(frame);
      messageSprite.draw(g);
      g.setColor(0xffff00);
      drawStringAligned(g, heading, 1, 1, messageSprite.getFrameBox(0));
      drawWidgetAligned(g, arrowDown, 44, 1, 0, messageSprite.getFrameBox(3));
      return messageSprite.getFrameBox(1);
   }

   /**
    * The result panel made by clearResultPanel.
    */
   static void drawDialog(Graphics g) {
      int[] box = drawPanel(g, 0, title);
      drawLines(g, listOffset, wrappedLines, box[0], box[1], box[3] / lineHeight, 0xffffff);
   }

   /**
    * The speech dialog opened by openDialog.
    */
   static void drawSpeech(Graphics g) {
      int[] box = drawPanel(g, 1, speaker);
      drawLines(g, 0, wrapText(speech, box[2]), box[0], box[1], box[3] / lineHeight, 0xffffff);
   }

   /**
    * Opens the speech dialog. There are no face pictures, so face and the last argument are not
    * read.
    */
   static void openDialog(int face, String name, String text, boolean unused) {
      speaker = name;
      speech = text;
   }

   /**
    * Adds delta to the count of id in the goods of kind; a new id gets an entry, and an entry that
    * reaches 0 is dropped.
    */
   static void changeCount(int kind, int id, int delta) {
      int[] ids = inventoryIds[kind];
      int[] amounts = inventoryAmounts[kind];
      int i = 0;
      while(i < inventorySizes[kind] && ids[i] != id) {
         ++i;
      }

      if(i == inventorySizes[kind]) {
         if(delta <= 0) {
            return;
         }

         ids[i] = id;
         amounts[i] = 0;
         ++inventorySizes[kind];
      }

      amounts[i] += delta;
      if(amounts[i] <= 0) {
         --inventorySizes[kind];
         System.arraycopy(ids, i + 1, ids, i, inventorySizes[kind] - i);
         System.arraycopy(amounts, i + 1, amounts, i, inventorySizes[kind] - i);
      }
   }

   static void addMoney(int amount) {
      money += amount;
   }

   /**
    * Starts a battle with the party and the enemies of these ids. fleeChance is the percent chance
    * to flee (0 refuses); defeatFunction, when not null, is the map script function run after a
    * defeat.
    */
   static void startBattle(int[] enemies, int fleeChance, String defeatFunction) {
      GameCanvas.fleeChance = fleeChance;
      hasDefeatFunction = defeatFunction != null;
      GameCanvas.defeatFunction = defeatFunction;
      battle = new BattleScreen();
      backSprite = new Sprite(load("/back.anu"));
      bannerImage = new Sprite(load("/banner.anu"));
      imageBanks[9] = load("/icons.anu");
      for(int i = 0; i < partySize; ++i) {
         battle.addSprite(-1, 1, null, getDataString(0, 1, i), charStats[i]);
      }

      for(int i = 0; i < enemies.length; ++i) {
         battle.addSprite(-1, -1, null, getDataString(0, 1, enemies[i]), loadStats(enemies[i]));
      }

      BattleScreen.buildTurnOrder();
      soundPlayer.play(battleMusic, 0);
   }

   /**
    * Ends the battle and goes back to the map; the two screen numbers the callers pass are not
    * read, since a battle always returns to the map.
    */
   static void onBattleEnd(int from, int to) {
      battle.reset();
      battle = null;
   }

   /**
    * Leaves the battle at once (skill 41) for the map and its music.
    */
   static void requestTransition(int screen) {
      onBattleEnd(6, 9);
      soundPlayer.play(bgmFile, 0);
   }

   /**
    * The battle's script commands ask for a repaint as they run.
    */
   static void requestRepaint() {
      canvas.repaint();
   }

   /**
    * Stops what the map script runs and runs function name instead.
    */
   static void switchScript(String name, boolean unused) {
      mapScript.stop();
      mapScript.call(name);
   }

   /**
    * Runs a function of the map script, as talking to an NPC does.
    */
   static void runScriptFunction(String label) {
      mapScript.call(label);
   }

   /**
    * Takes up to count entries equal to name out of actionQueue.
    */
   static void removeEntry(String name, int count) {
      for(int i = 0; i < count; ++i) {
         actionQueue.remove(name);
      }
   }

   static boolean rectsOverlap(int[] a, int[] b) {
      return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
   }

   /**
    * Centres the view on x, y, kept inside the map.
    */
   static void centreView(int x, int y) {
      viewX = Math.max(0, Math.min(x - SCREEN_WIDTH / 2, (mapTiles[0].length << 4) - SCREEN_WIDTH));
      viewY = Math.max(0, Math.min(y - SCREEN_HEIGHT / 2, (mapTiles.length << 4) - SCREEN_HEIGHT));
   }

   /**
    * After a step of the hero, one time in 50 a battle starts with a random group of the
    * encounter table.
    */
   static void tryStartEncounter() {
      if(randomInt(50) == 0) {
         String[] group = (String[])tables[ENCOUNTER_TABLE].elementAt(randomInt(tables[ENCOUNTER_TABLE].size()));
         int[] enemies = new int[group.length];
         for(int i = 0; i < group.length; ++i) {
            enemies[i] = Integer.parseInt(group[i]);
         }

         startBattle(enemies, 60, null);
      }
   }

   private static GameActor findActor(String name) {
      for(int i = 0; i < sprites.size(); ++i) {
         GameActor actor = (GameActor)sprites.get(i);
         if(name.equals(actor.name)) {
            return actor;
         }
      }

      return null;
   }

   /**
    * The map script's commands. An NPC is named by its first argument:
    * npc(resource, name, x, y); setlabel(name, function) its talk function; setbounds(name, x, y,
    * w, h) its wander area; setdirection(name, d); setforceddirection(name, d); setbarvalue(name,
    * v); walk(name, x1, y1, x2, y2...) along a path while the hero waits; say(speaker, text) waits
    * for fire; fight(fleeChance, defeatFunction or "", enemy ids...); give(kind, id, count);
    * addmoney(amount).
    */
   public ScriptValue onCommand(ScriptContext context, String command) {
      if(command.equals("say")) {
         openDialog(-1, ScriptContext.nextArg().getString(), ScriptContext.nextArg().getString(), false);
         mapScript.pause();
      } else if(command.equals("fight")) {
         int fleeChance = ScriptContext.nextArg().getInt();
         String defeat = ScriptContext.nextArg().getString();
         Vector ids = new Vector();
         ScriptValue id;
         while((id = ScriptContext.nextArg()) != null) {
            ids.addElement(id.getString());
         }

         int[] enemies = new int[ids.size()];
         for(int i = 0; i < enemies.length; ++i) {
            enemies[i] = Integer.parseInt((String)ids.elementAt(i));
         }

         startBattle(enemies, fleeChance, defeat.length() > 0 ? defeat : null);
         mapScript.pause();
      } else if(command.equals("give")) {
         changeCount(ScriptContext.nextArg().getInt(), ScriptContext.nextArg().getInt(), ScriptContext.nextArg().getInt());
      } else if(command.equals("addmoney")) {
         addMoney(ScriptContext.nextArg().getInt());
      } else if(command.equals("npc")) {
         ItemEntry entry = load("/" + ScriptContext.nextArg().getString() + ".anu");
         String name = ScriptContext.nextArg().getString();
         GameActor actor = new GameActor(entry, ScriptContext.nextArg().getInt(), ScriptContext.nextArg().getInt(), 0);
         actor.name = name;
         actor.idle(0);
         sprites.add(actor);
      } else {
         GameActor actor = findActor(ScriptContext.nextArg().getString());
         if(command.equals("setlabel")) {
            actor.setLabel(ScriptContext.nextArg().getString());
         } else if(command.equals("setbounds")) {
            actor.setBounds(new int[] {ScriptContext.nextArg().getInt(), ScriptContext.nextArg().getInt(), ScriptContext.nextArg().getInt(), ScriptContext.nextArg().getInt()});
         } else if(command.equals("setdirection")) {
            actor.setDirection(ScriptContext.nextArg().getInt());
         } else if(command.equals("setforceddirection")) {
            actor.setForcedDirection(ScriptContext.nextArg().getInt());
         } else if(command.equals("setbarvalue")) {
            actor.setBarValue(ScriptContext.nextArg().getInt());
         } else if(command.equals("walk")) {
            ScriptValue x;
            while((x = ScriptContext.nextArg()) != null) {
               actor.queueMove(x.getInt(), ScriptContext.nextArg().getInt());
            }

            actor.setState(1);
            actor.queueEntry = actor.name;
            actionQueue.add(actor.name);
         }
      }

      return null;
   }
}
