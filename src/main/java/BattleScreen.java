/*
 * Runs a turn-based battle: actors are placed in screen slots, a queue of names decides who acts
 * next, and each turn ends in a call into the battle script, which drives animation and damage
 * back through onCommand. Each frame, render steps the script, advances sprites and floating
 * effects, draws the scene, then updateState reads keys for the current state value. Roles choose
 * from a command menu and then a target, enemies choose from data table 8, and spares act at
 * random; every path fills selectedSprites, scriptFunction and the power fields before the call.
 * The away and getpower commands decide victory or defeat, pay out gold, experience and loot, and
 * move state to the result screens. Most fields are static and shared, and the constructor and
 * reset reinitialise them.
 */
import javax.microedition.lcdui.Graphics;
import core.ObjectList;
import core.script.runtime.GameHost;
import core.script.runtime.GameListener;
import core.script.runtime.ScriptContext;
import core.script.value.ScriptValue;

public final class BattleScreen implements GameListener {
  
  /**
   * Script host for the battle routines; it sends commands back through onCommand because the
   * constructor registers this object as its listener.
   */
  static GameHost scriptPlayer;
  
  /**
   * Set by the spbuf command with kind 2 and cleared at the start of each turn in draw. While it
   * is set, a hit in getpower leaves effect 3 in place.
   */
  private boolean hasRevive = false;
  
  /**
   * Screen state read by draw and updateState: 0 picks the next actor, 1 command menu, 2 target
   * cursor, 3 item list, 4 skill list, 5 notice panel, 6 enemy AI, 7 victory summary, 8 defeat, 9
   * script speech, 10 waiting for effects before victory, 11 loot list.
   */
  public static int state = 0;
  
  /**
   * State to return to after a message overlay or a cancelled target choice. In state 2 it also
   * tells what is being confirmed: 1 plain attack, 3 item, 4 skill.
   */
  private static int savedState = 0;
  
  /**
   * Absolute index of the highlighted menu row; menuScroll below is the first row drawn.
   */
  private static int menuIndex = 0;
  
  private static int menuScroll = 0;
  
  /**
   * Number of rows drawn at once; setMenu resets it to 4, and drawMenu and updateMenuInput scroll
   * by it.
   */
  private static int menuVisible = 4;
  
  /**
   * Cursor position in state 2, an index into enemySprites or roleSprites depending on targetFoes.
   */
  private static int targetIndex = 0;
  
  /**
   * Command highlighted in state 1: 0 attack, 1 skills, 2 items, 3 flee, 4 pass the turn. It also
   * selects banner animation 23 + menuMode.
   */
  private int menuMode = 0;
  
  /**
   * Loaded animation entries; findResource returns indexes into this list and adds an entry for
   * each new path.
   */
  private static ObjectList imageCache;
  
  /**
   * Every actor that is drawn and animated, including script-made ones from addsprite that belong
   * to no side. findSprite searches only this list.
   */
  private static ObjectList activeSprites;
  
  private static ObjectList roleSprites;
  
  /**
   * Enemies in slot order of addition; actors here have a negative getState, which countAlive and
   * findFreeSlot use to tell the side.
   */
  static ObjectList enemySprites;
  
  private static ObjectList spareSprites;
  
  /* 当前选中的目标 */
  static ObjectList selectedSprites = new ObjectList();
  
  /**
   * Twelve boxes from messageSprite animation 22: entries 0 to 5 are enemy slots and 6 to 11 hold
   * slots for roles and spares, reached as slot + maxEnemies.
   */
  private static int[][] spriteRects = new int[12][4];
  
  /**
   * Actor names in acting order. The name at the front acts and is usually appended again at the
   * back, so the queue rotates round by round.
   */
  private static ObjectList actionQueue = new ObjectList();
  
  /**
   * Name of the script routine the next scriptPlayer.call runs; loadSkill, loadItem or a spare's
   * random skill set it.
   */
  static String scriptFunction;
  
  /**
   * The actor whose turn it is. Many commands in onCommand read it, so it has to be set before the
   * script is called.
   */
  private static GameActor actor = null;
  
  /**
   * Gold summed by awardKill for each felled enemy and paid out by addMoney on victory.
   */
  private static int goldGained = 0;
  
  /**
   * Experience summed by awardKill; each living role receives it multiplied by GameCanvas.scale.
   */
  private static int expGained = 0;
  
  /**
   * Number of filled rows in the four parallel loot arrays below, each sized for 200 drops.
   */
  private static int lootCount = 0;
  
  private static int[] lootIds = new int[200];
  
  private static int[] lootTypes = new int[200];
  
  private static int[] lootAmounts = new int[200];
  
  private static String[] lootTexts = new String[200];
  
  /**
   * While set, draw shows the messageTitle and messageBody overlay instead of the state view, and
   * updateState waits only for the confirm key.
   */
  private static boolean messageShown = false;
  
  private GameActor currentSprite;
  
  public static int maxRoles = 3;
  
  /**
   * Limits checked by addSprite before a new actor is placed on each side.
   */
  private static int maxSpares = 3;
  
  public static int maxEnemies = 6;
  
  /**
   * Row 0 serves roles and spares, row 1 enemies. A value of -1 means free, 1 taken, and 0 marks a
   * role that fell; findFreeSlot reuses only -1 slots.
   */
  private static int[][] slotOccupied = new int[2][BattleScreen.maxEnemies];
  
  /**
   * Four row boxes computed once by setMenu and reused for every later menu.
   */
  private static int[][] menuRects;
  
  /**
   * Labels of the current menu, parallel to menuItemIds, which holds the item or skill id of each
   * row.
   */
  private static String[] menuItems = null;
  
  private static int[] menuItemIds = null;
  
  private String messageTitle = null;
  
  private String messageBody = null;
  
  /**
   * Frames left in a pause started by sleep or moveto; render counts it down.
   */
  private int sleepFrames = 0;
  
  /**
   * Targeting flags set by loadSkill and loadItem: wholeSide marks all eligible actors, targetFoes
   * picks the opposing list, includeDead allows fallen actors.
   */
  private boolean wholeSide = false;
  
  private boolean targetFoes = false;
  
  private boolean includeDead = false;
  
  /**
   * HP and MP a skill costs, charged only when the target is confirmed in state 2.
   */
  private int costHp = 0;
  
  private int costMp = 0;
  
  /**
   * Powers of the pending action, handed to the script through getStat names POWHP and POWMP.
   */
  private int powHp = 0;
  
  private int powMp = 0;
  
  /**
   * Item chosen in state 3, consumed from inventory bank 1 when the target is confirmed.
   */
  private int lastItemId = -1;
  
  /**
   * Vertical offsets indexed by an effect's elapsed frame count; its length, 9, is the lifetime of
   * each floating effect.
   */
  private static int[] effectOffsets = new int[] { 0, -5, 0, -3, 0, -1, 0, 0, 0 };
  
  private static int effectFrameCount = effectOffsets.length;
  
  /**
   * Ten parallel slots of floating effects: active flag, kind, age, lifetime, text, position and
   * colour.
   */
  private static boolean[] effectActive = new boolean[10];
  
  private static int[] effectKind = new int[10];
  
  private static int[] effectElapsed = new int[10];
  
  private static int[] effectFrames = new int[10];
  
  private static String[] effectTexts = new String[10];
  
  private static int[] effectX = new int[10];
  
  private static int[] effectY = new int[10];
  
  private static int[] effectColor = new int[10];
  
  /**
   * Parallel to statIndexes: a name's position selects the stats column, so "HP" reads stats[9]
   * and "SUDU" stats[32].
   */
  private static String[] statNames = new String[] { "HP", "MAXHP", "MP", "MAXMP", 
      "ATTACK", "MOGONG", "DEFENSE", "MOFANG", "DUOBI", "SUDU", "MOBAO", "WUBAO", 
      "HUIXIN", "MINGZHONG" };
  
  private static int[] statIndexes = new int[] { 9, 10, 12, 13, 14, 15, 16, 17, 18, 32, 
      20, 19, 31, 21 };
  
  public BattleScreen() {
    // A new host each construction; the listener must be set before load so that commands from
    // fight.s reach this object.
    scriptPlayer = new GameHost();
    scriptPlayer.setListener(this);
    goldGained = 0;
    expGained = 0;
    lootCount = 0;
    // Fresh lists on every construction because these fields are static and shared.
    imageCache = new ObjectList();
    activeSprites = new ObjectList();
    roleSprites = new ObjectList();
    enemySprites = new ObjectList();
    spareSprites = new ObjectList();
    GameCanvas.messageSprite.changeAnimation(22);
    // Reads the twelve slot boxes from animation 22 with origin (88, 104); each pass fills one
    // enemy box and the box six places later.
    for (int i = 0; i < 6; i++) {
      spriteRects[i] = GameCanvas.messageSprite.getBoxAt(i, 88, 104);
      spriteRects[i + 6] = GameCanvas.messageSprite.getBoxAt(i + 6, 88, 104);
    } 
    // Leaves messageSprite on animation 39 at the same origin; setMenu later reads its posX and
    // posY for the menu rows.
    GameCanvas.messageSprite.changeAnimation(39);
    GameCanvas.messageSprite.setPosX(88);
    GameCanvas.messageSprite.setPosY(104);
    // Marks every slot on both sides free before any actor is added.
    for (int i = 0; i < slotOccupied[0].length; i++) {
      slotOccupied[0][i] = -1;
      slotOccupied[1][i] = -1;
    } 
    scriptPlayer.load("/fight.s");
  }
  
  /* Interleaves enemies, spares and roles in random order */
  public static void buildTurnOrder() {
    // Each pass draws one of three lists at random: 0 enemies, 1 spares, anything else roles. A
    // draw whose list is used up adds nothing, and the loop goes on until all three are used up.
    int enemyPos = 0;
    int rolePos = 0;
    int sparePos = 0;
    actionQueue.clear();
    // Order inside each list is kept. With enemies E0, E1 and role R0, draws 2, 0, 1, 0 give R0,
    // E0, E1, the spare draw adding nothing.
    while (enemyPos < enemySprites.size() || rolePos < roleSprites.size() || sparePos < spareSprites.size()) {
      int pick;
      if ((pick = GameCanvas.randomInt(3)) == 0) {
        if (enemyPos < enemySprites.size())
          actionQueue.add(((GameActor)enemySprites.get(enemyPos++)).name); 
        continue;
      } 
      if (pick == 1) {
        if (sparePos < spareSprites.size())
          actionQueue.add(((GameActor)spareSprites.get(sparePos++)).name); 
        continue;
      } 
      if (rolePos < roleSprites.size())
        actionQueue.add(((GameActor)roleSprites.get(rolePos++)).name); 
    } 
    // Also clears every floating effect slot, so a new round starts with none on screen.
    for (int i = 0; i < effectActive.length; i++)
      effectActive[i] = false; 
  }
  
  /**
   * Places a new actor in a slot of the given side: 4 spare, 1 role, any other value enemy.
   * position is the actor's stats row: the slot centre is written into its x and y (0 and 1), which
   * also become the home position. When the side is full it returns without registering the actor.
   */
  public final void addSprite(int slot, int side, String name, String resource, int[] position) {
    // The actor is first built at the centre of box 0; its real position is written into position
    // below and passed on through setHomePosition.
    currentSprite = new GameActor((ItemEntry)imageCache.get(findResource(
          (new StringBuffer()).append("/").append(resource).append(".anu").toString())), 
        spriteRects[0][0] + spriteRects[0][2] / 2, spriteRects[0][1] + spriteRects[0][3] / 2, 1);
    currentSprite.setStats(position);
    if (side == 4) {
      if (spareSprites.size() >= maxSpares)
        return; 
      if (slot < 0)
        slot = spareSprites.size() + maxRoles; 
      // Box centre is left + width / 2 and top + height / 2; role slot 1 uses box 7, spare slot 4
      // uses box 10.
      position[0] = spriteRects[slot + maxEnemies][0] + spriteRects[slot + maxEnemies][2] / 2;
      position[1] = spriteRects[slot + maxEnemies][1] + spriteRects[slot + maxEnemies][3] / 2;
      slotOccupied[0][slot] = 1;
      currentSprite.setSlot(slot);
      spareSprites.add(currentSprite);
    } else if (side == 1) {
      if (roleSprites.size() >= maxRoles)
        return; 
      if (slot < 0)
        slot = roleSprites.size(); 
      position[0] = spriteRects[slot + maxEnemies][0] + spriteRects[slot + maxEnemies][2] / 2;
      position[1] = spriteRects[slot + maxEnemies][1] + spriteRects[slot + maxEnemies][3] / 2;
      // Roles and spares share row 0 of slotOccupied, indexed by slot.
      slotOccupied[0][slot] = 1;
      currentSprite.setSlot(slot);
      roleSprites.add(currentSprite);
    } else {
      if (enemySprites.size() >= maxEnemies)
        return; 
      if (slot < 0)
        slot = enemySprites.size(); 
      // Enemy slots map straight to boxes 0 to 5 and to row 1 of slotOccupied.
      position[0] = spriteRects[slot][0] + spriteRects[slot][2] / 2;
      position[1] = spriteRects[slot][1] + spriteRects[slot][3] / 2;
      slotOccupied[1][slot] = 1;
      currentSprite.setSlot(slot);
      enemySprites.add(currentSprite);
    } 
    // Without a name one is made from the side, ROLE or ENEMY plus a free number.
    if (name == null)
      name = makeSpriteName(side); 
    currentSprite.name = name;
    currentSprite.setHomePosition(position);
    // The side value is stored as the actor's state; draw treats 4 as a spare and negatives as
    // enemies.
    currentSprite.setState(side);
    // Adding to activeSprites makes the actor visible and findable; the turn queue is filled
    // separately by buildTurnOrder or addnpc.
    activeSprites.add(currentSprite);
  }
  
  /**
   * Tears a battle down: stops the map script, unloads fight.s, empties every list, drops battle
   * images and returns state to 0.
   */
  final void reset() {
    GameCanvas.mapScript.stop();
    scriptPlayer.unload("/fight.s");
    imageCache.clear();
    activeSprites.clear();
    spareSprites.clear();
    roleSprites.clear();
    enemySprites.clear();
    selectedSprites.clear();
    actor = null;
    GameCanvas.backSprite = null;
    GameCanvas.buttonMenu = null;
    GameCanvas.bannerImage = null;
    GameCanvas.imageBanks[9] = null;
    GameCanvas.imageBanks[10] = null;
    GameCanvas.imageBanks[11] = null;
    state = 0;
    // Any party member at 0 HP or below gets 1 back, written into charStats column 9, the column
    // statNames maps to "HP".
    for (int i = 0; i < GameCanvas.partySize; i++) {
      if (GameCanvas.charStats[i][9] <= 0)
        GameCanvas.charStats[i][9] = 1; 
    } 
    for (int i = 0; i < slotOccupied[0].length; i++) {
      slotOccupied[0][i] = -1;
      slotOccupied[1][i] = -1;
    } 
    // Leaves every slot free for the next battle.
    currentSprite = null;
  }
  
  /**
   * Per frame: step the script unless paused, advance every actor, age the floating effects, draw,
   * read input, and count down a pending pause.
   */
  public final void render(Graphics paramGraphics) {
    if (!scriptPlayer.isPaused())
      scriptPlayer.step(); 
    for (int i = 0; i < activeSprites.size(); i++) {
      currentSprite = (GameActor)activeSprites.get(i);
      currentSprite.nextFrame();
      currentSprite.update();
    } 
    // Each active effect ages one frame and its slot is freed once the age reaches its lifetime,
    // which keeps the age inside effectOffsets when drawn.
    for (int i = 0; i < 10; i++) {
      if (effectActive[i]) {
        effectElapsed[i]++;
        if (effectElapsed[i] >= effectFrames[i])
          effectActive[i] = false; 
      } 
    } 
    draw(paramGraphics);
    // Input is read after the frame is drawn, so a state change shows on the next frame.
    updateState();
    // A "sleep" or "moveto" pause lasts sleepFrames frames; reaching zero resumes the script
    // through resumeScript.
    if (sleepFrames > 0) {
      sleepFrames--;
      new StringBuffer().append(" sleeping ").append(sleepFrames).toString();
      if (sleepFrames == 0) {
        resumeScript();
      } 
    } 
  }
  
  /**
   * Draws the background, actors, their effects and the floating effects, then the party panel,
   * then either the message overlay or the view for the current state.
   */
  private void draw(Graphics paramGraphics) {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    GameCanvas.backSprite.nextFrame();
    GameCanvas.backSprite.draw(paramGraphics);
    for (int i = 0; i < activeSprites.size(); i++) {
      currentSprite = (GameActor)activeSprites.get(i);
      currentSprite.drawOffset(paramGraphics, 0, 0);
    } 
    for (int i = 0; i < activeSprites.size(); i++) {
      currentSprite = (GameActor)activeSprites.get(i);
      currentSprite.paintEffects(paramGraphics, 0, 0);
    } 
    drawSpecialEffects(paramGraphics);
    GameCanvas.messageSprite.changeAnimation(22);
    GameCanvas.messageSprite.setPosX(88);
    GameCanvas.messageSprite.setPosY(104);
    GameCanvas.messageSprite.draw(paramGraphics);
    // Party panel: role i uses frame box 13+i for its name, 16+2i for HP and 17+2i for MP; role 1
    // uses boxes 14, 18 and 19.
    for (int i = 0; i < roleSprites.size(); i++) {
      currentSprite = (GameActor)roleSprites.get(i);
      int[] arrayOfInt = GameCanvas.messageSprite.getFrameBox(i + 13);
      paramGraphics.setColor(16776960);
      // The acting actor's name gets a second colour.
      if (currentSprite == actor)
        paramGraphics.setColor(16711680); 
      GameCanvas.drawStringAligned(paramGraphics, 
          GameCanvas.getDataString(0, 0, currentSprite.getId()), 1, 1, arrayOfInt);
      int n = getStat(currentSprite, "HP");
      int m = getStat(currentSprite, "MP");
      arrayOfInt = GameCanvas.messageSprite.getFrameBox(16 + (i << 1));
      paramGraphics.setColor(16711680);
      GameCanvas.drawStringAligned(paramGraphics, 
          (new StringBuffer().append(n).append("")).toString(), 1, 1, 
          arrayOfInt);
      arrayOfInt = GameCanvas.messageSprite.getFrameBox(17 + (i << 1));
      paramGraphics.setColor(255);
      GameCanvas.drawStringAligned(paramGraphics, 
          (new StringBuffer().append(m).append("")).toString(), 1, 1, 
          arrayOfInt);
    } 
    // The overlay replaces the state view while it is up.
    if (messageShown) {
      GameCanvas.messageSprite.changeAnimation(31);
      GameCanvas.messageSprite.setFrameIndex(2);
      GameCanvas.messageSprite.setPosX(88);
      GameCanvas.messageSprite.setPosY(104);
      GameCanvas.messageSprite.draw(paramGraphics);
      paramGraphics.setColor(16776960);
      int[] arrayOfInt = GameCanvas.messageSprite.getBoxAt(0, 88, 104);
      GameCanvas.drawStringAligned(paramGraphics, this.messageTitle, 1, 1, 
          arrayOfInt);
      arrayOfInt = GameCanvas.messageSprite.getBoxAt(1, 88, 104);
      GameCanvas.drawStringAligned(paramGraphics, this.messageBody, 1, 1, 
          arrayOfInt);
      arrayOfInt = GameCanvas.messageSprite.getBoxAt(3, 88, 104);
      GameCanvas.drawWidgetAligned(paramGraphics, GameCanvas.arrowDown, 
          44, 1, 0, arrayOfInt);
    } else {
      switch (state) {
        case 0:
          // A new turn starts only when step returns true. The turn flags are first reset to a
          // single-foe default with no menu.
          if (scriptPlayer.step()) {
            selectedSprites.clear();
            this.wholeSide = false;
            this.targetFoes = true;
            menuItems = null;
            this.menuMode = 0;
            this.hasRevive = false;
            String str;
            // The front name is removed; a name no longer in activeSprites is dropped for good.
            int i = findSprite(str = (String)actionQueue.get(0));
            actionQueue.removeAt(0);
            if (i >= 0) {
              this.currentSprite = (GameActor)activeSprites.get(i);
              // Side 4 actors act by themselves: a random skill from stats[39..39+stats[49]-1]
              // against a random living role, with fixed powers 222 and 111. The target loop ends
              // only when it draws a role with HP above zero.
              if ((actor = this.currentSprite).getState() == 4) {
                actionQueue.add(str);
                int[] arrayOfInt;
                if ((arrayOfInt = actor.stats)[49] > 0) {
                  scriptFunction = GameCanvas.getDataString(4, 2, 
                      arrayOfInt[GameCanvas.randomInt(arrayOfInt[49]) + 39]);
                  this.powHp = 222;
                  this.powMp = 111;
                  GameActor target = (GameActor)roleSprites.get(
                      GameCanvas.randomInt(roleSprites.size()));
                  while (target.getHp() <= 0)
                    target = (GameActor)roleSprites.get(
                        GameCanvas.randomInt(roleSprites.size())); 
                  selectedSprites.add(target);
                  scriptPlayer.call(scriptFunction);
                } 
                // Spares keep state 0, so the queue moves on while the script plays the chosen
                // skill.
                state = 0;
                break;
              } 
              // A living role or enemy is queued again at the back.
              if (actor.getHp() > 0) {
                actionQueue.add(str);
                // Actors without effect 1 or 3 get a choice; an actor with either skips to the
                // per-turn effects and loses the action.
                if (actor.findEffect(1) < 0 && actor.findEffect(3) < 0) {
                  if (this.currentSprite.getState() < 0) {
                    state = 6;
                    break;
                  } 
                  state = 1;
                  break;
                } 
                int effect;
                // Effect 0 drains HP by its amount and effect 4 restores it, each shown as a
                // floating number; tickEffects then advances durations.
                if ((effect = actor.findEffect(0)) >= 0) {
                  int amount = -actor.effects[effect][2];
                  actor.addHp(amount);
                  addDamageEffect(amount, 0, 9699539, actor.getPosX(), 
                      actor.getPosY());
                } 
                if ((effect = actor.findEffect(4)) >= 0) {
                  int amount = actor.effects[effect][2];
                  actor.addHp(amount);
                  addDamageEffect(amount, 0, 14423100, actor.getPosX(), 
                      actor.getPosY());
                } 
                actor.tickEffects();
                break;
              } 
              // A fallen enemy is removed from both lists and its slot freed, and its name is not
              // queued again.
              if (this.currentSprite.getState() < 0) {
                slotOccupied[1][this.currentSprite.getSlot()] = -1;
                activeSprites.remove(this.currentSprite);
                enemySprites.remove(this.currentSprite);
                break;
              } 
              // A fallen role marks its slot 0 and stays queued, so it comes up again if revived.
              slotOccupied[0][this.currentSprite.getSlot()] = 0;
              actionQueue.add(str);
            } 
          } 
          break;
        case 9:
          GameCanvas.drawSpeech(paramGraphics);
          break;
        case 5:
        case 7:
        case 8:
        case 11:
          GameCanvas.drawDialog(paramGraphics);
          break;
        case 1:
          // The banner shows the highlighted command through animation 23 + menuMode.
          GameCanvas.bannerPanel.changeAnimation(23 + this.menuMode);
          GameCanvas.bannerPanel.nextFrame();
          GameCanvas.bannerPanel.setPosX(88);
          GameCanvas.bannerPanel.setPosY(104);
          GameCanvas.bannerPanel.draw(paramGraphics);
          break;
        case 2:
          {
            ObjectList objectList;
            // When targetFoes is set the cursor walks enemySprites, otherwise roleSprites. With
            // wholeSide set every eligible actor is marked at once, dead ones only when
            // includeDead is set.
            if (this.targetFoes) {
              objectList = enemySprites;
            } else {
              objectList = roleSprites;
            } 
            // The cursor is drawn 40 pixels above each marked actor's position.
            GameCanvas.cursorSprite.changeAnimation(28);
            GameCanvas.cursorSprite.nextFrame();
            if (this.wholeSide) {
              for (int i = 0; i < objectList.size(); i++) {
                this.currentSprite = (GameActor)objectList.get(i);
                if (this.includeDead || ((GameActor)objectList
                  .get(i)).getHp() > 0) {
                  GameCanvas.cursorSprite.paintAt(paramGraphics, 
                      this.currentSprite.getPosX(), 
                      this.currentSprite.getPosY() - 40);
                  if (this.targetFoes) {
                    // The HP bar sits under frame box 22 of messageSprite and is drawn only when
                    // foes are targeted.
                    int[] arrayOfInt = 
                      GameCanvas.messageSprite.getFrameBox(22);
                    GameCanvas.bannerPanel.changeAnimation(54);
                    GameCanvas.bannerPanel.setPosX(
                        arrayOfInt[0] + arrayOfInt[2] / 2);
                    GameCanvas.bannerPanel.setPosY(
                        arrayOfInt[1] + arrayOfInt[3]);
                    GameCanvas.bannerPanel.draw(paramGraphics);
                    arrayOfInt = GameCanvas.bannerPanel.getFrameBox(0);
                    paramGraphics.setColor(16776960);
                    paramGraphics.fillRect(arrayOfInt[0], arrayOfInt[1], 
                        arrayOfInt[2], arrayOfInt[3]);
                    paramGraphics.setColor(16711680);
                    // Multiplying before dividing keeps precision: inner width 40 and HP 30 of
                    // 60 give 20 pixels.
                    paramGraphics.fillRect(arrayOfInt[0] + 1, 
                        arrayOfInt[1] + 1, (arrayOfInt[2] - 2) * 
                        this.currentSprite.getHp() / 
                        this.currentSprite.getMaxHp(), 
                        arrayOfInt[3] - 2);
                  } 
                } 
              } 
              break;
            } 
            // Single target: only the actor at targetIndex gets the cursor and, for foes, the HP
            // bar.
            this.currentSprite = (GameActor)objectList.get(targetIndex);
            GameCanvas.cursorSprite.paintAt(paramGraphics, 
                this.currentSprite.getPosX(), 
                this.currentSprite.getPosY() - 40);
            if (this.targetFoes) {
              int[] arrayOfInt = 
                GameCanvas.messageSprite.getFrameBox(22);
              GameCanvas.bannerPanel.changeAnimation(54);
              GameCanvas.bannerPanel.setPosX(
                  arrayOfInt[0] + arrayOfInt[2] / 2);
              GameCanvas.bannerPanel.setPosY(arrayOfInt[1] + arrayOfInt[3]);
              GameCanvas.bannerPanel.draw(paramGraphics);
              arrayOfInt = GameCanvas.bannerPanel.getFrameBox(0);
              paramGraphics.setColor(16776960);
              paramGraphics.fillRect(arrayOfInt[0], arrayOfInt[1], 
                  arrayOfInt[2], arrayOfInt[3]);
              paramGraphics.setColor(16711680);
              paramGraphics.fillRect(arrayOfInt[0] + 1, 
                  arrayOfInt[1] + 1, (arrayOfInt[2] - 2) * this.currentSprite
                  .getHp() / this.currentSprite.getMaxHp(), 
                  arrayOfInt[3] - 2);
            } 
            break;
          }
        case 3:
          // States 3 and 4 are entered only with a non-empty list, so this check guards the draw.
          if (menuItems.length > 0) {
            drawMenu(paramGraphics);
            GameCanvas.messageSprite.changeAnimation(39);
            paramGraphics.setColor(16777215);
            GameCanvas.drawStringAligned(paramGraphics, "道", 1, 2, 
                GameCanvas.messageSprite.getFrameBox(5));
            GameCanvas.drawStringAligned(paramGraphics, "具", 1, 2, 
                GameCanvas.messageSprite.getFrameBox(6));
            int[] arrayOfInt = GameCanvas.messageSprite.getFrameBox(4);
            paramGraphics.setColor(16777215);
            // Shows the item's description from table 3 column 1, wrapped to the width of box 4
            // and cut to as many lines as its height holds.
            GameCanvas.drawLines(paramGraphics, 0, 
                GameCanvas.wrapText(GameCanvas.getDataString(3, 1, 
                    menuItemIds[menuIndex]), arrayOfInt[2]), 
                arrayOfInt[0], arrayOfInt[1], 
                arrayOfInt[3] / GameCanvas.lineHeight, 
                16777215);
          } 
          break;
        case 4:
          if (menuItems.length > 0) {
            drawMenu(paramGraphics);
            GameCanvas.messageSprite.changeAnimation(39);
            paramGraphics.setColor(16777215);
            GameCanvas.drawStringAligned(paramGraphics, "法", 1, 2, 
                GameCanvas.messageSprite.getFrameBox(5));
            GameCanvas.drawStringAligned(paramGraphics, "术", 1, 2, 
                GameCanvas.messageSprite.getFrameBox(6));
            int[] arrayOfInt = GameCanvas.messageSprite.getFrameBox(4);
            paramGraphics.setColor(16777215);
            // Shows the skill's description from table 2 column 1 in the same box.
            GameCanvas.drawLines(paramGraphics, 0, 
                GameCanvas.wrapText(GameCanvas.getDataString(2, 1, 
                    menuItemIds[menuIndex]), arrayOfInt[2]), 
                arrayOfInt[0], arrayOfInt[1], 
                arrayOfInt[3] / GameCanvas.lineHeight, 
                16777215);
          } 
          break;
        case 6:
          // AI turn. chooseSkill picks a skill id for this enemy, 0 when none is chosen. If
          // loadSkill refuses for lack of HP or MP, the turn passes with no action.
          if (loadSkill(chooseSkill(actor.getId()))) {
            ObjectList objectList;
            // Seen from an enemy, targetFoes means the roles.
            if (this.targetFoes) {
              objectList = roleSprites;
            } else {
              objectList = enemySprites;
            } 
            // Effect 6 gives the acting enemy a one in three chance of turning the action on its
            // own side.
            if (actor.findEffect(6) >= 0 && GameCanvas.randomInt(3) == 0)
              objectList = enemySprites; 
            // A random living target when wholeSide is clear, every eligible one when it is
            // set.
            if (!this.wholeSide) {
              GameActor target = (GameActor)objectList.get(
                  GameCanvas.randomInt(objectList.size()));
              while (target.getHp() <= 0)
                target = (GameActor)objectList.get(
                    GameCanvas.randomInt(objectList.size())); 
              selectedSprites.add(target);
            } else {
              for (int i = 0; i < objectList.size(); i++) {
                if (this.includeDead || ((GameActor)objectList
                  .get(i)).getHp() > 0)
                  selectedSprites.add(objectList.get(i)); 
              } 
            } 
            scriptPlayer.call(scriptFunction);
          } 
          // State goes back to 0 whether or not loadSkill let the action happen.
          state = 0;
          break;
        case 10:
          // The victory summary waits until every floating effect has finished, then moves to
          // state 7.
          if (allEffectsDone()) {
            GameCanvas.clearResultPanel();
            state = 7;
            GameCanvas.listOffset = 0;
            GameCanvas.title = "战斗胜利";
            String str = (new StringBuffer()).append("获得金钱 ： ")
              .append(goldGained).append("\n").toString();
            str = 
              (new StringBuffer()).append(str).append("获得经验 ： ").append(
                expGained * GameCanvas.scale).append(
                "\n").toString();
            GameCanvas.wrappedLines = GameCanvas.wrapText(str, 120);
          } 
          break;
      } 
    } 
  }
  
  /**
   * Draws the menu frame and the visible rows, marking the highlighted one, plus a scroll marker
   * when rows overflow.
   */
  private void drawMenu(Graphics paramGraphics) {
    GameCanvas.messageSprite.changeAnimation(39);
    GameCanvas.messageSprite.setPosX(88);
    GameCanvas.messageSprite.setPosY(104);
    GameCanvas.messageSprite.draw(paramGraphics);
    // Rows drawn are the smaller of menuVisible and the rows after menuScroll: 6 items scrolled by
    // 4 draw 2.
    int i = (menuVisible > menuItems.length - menuScroll) ? 
      (menuItems.length - menuScroll) : menuVisible;
    for (int j = 0; j < i; j++) {
      paramGraphics.setColor(16777215);
      if (j == menuIndex - menuScroll) {
        GameCanvas.drawWidgetAligned(paramGraphics, GameCanvas.arrowDown, 
            30, 1, 1, menuRects[j]);
        paramGraphics.setColor(16776960);
      } 
      GameCanvas.drawStringAligned(paramGraphics, menuItems[menuScroll + j], 1, 1, 
          menuRects[j]);
    } 
    int[] arrayOfInt = GameCanvas.messageSprite.getFrameBox(7);
    // Scroll marker y is top + height × (menuIndex + 1) / length: height 40, index 2 of 5 gives
    // 24.
    if (menuItems.length > menuVisible)
      GameCanvas.messageSprite.drawFrame(paramGraphics, 11, 0, 
          arrayOfInt[0] + arrayOfInt[2] / 2, 
          arrayOfInt[1] + arrayOfInt[3] * (menuIndex + 1) / 
          menuItems.length); 
  }
  
  /**
   * Resets the selection to the top and installs the labels and ids for drawMenu and the state 3
   * and 4 handlers.
   */
  private static void setMenu(String[] paramArrayOfString, int[] paramArrayOfint, int paramInt) {
    menuIndex = 0;
    menuScroll = 0;
    menuVisible = 4;
    menuItems = paramArrayOfString;
    menuItemIds = paramArrayOfint;
    // Rows are taken from boxes 0 to 3 of animation 39 at messageSprite's current position, once,
    // and kept for every later menu.
    if (menuRects == null) {
      menuRects = new int[4][];
      GameCanvas.messageSprite.changeAnimation(39);
      for (int i = 0; i < menuVisible; i++)
        menuRects[i] = GameCanvas.messageSprite.getBoxAt(i, 
            GameCanvas.messageSprite.posX, 
            GameCanvas.messageSprite.posY); 
    } 
    if (menuItems.length > menuVisible) {
      GameCanvas.messageSprite.changeAnimation(39);
      GameCanvas.messageSprite.getBoxAt(6, GameCanvas.messageSprite.posX, 
          GameCanvas.messageSprite.posY);
    } 
  }
  
  /**
   * Key 65 moves the selection back and key 4098 forward, with wrapping at both ends and
   * menuScroll kept so the selection stays visible.
   */
  private static void updateMenuInput() {
    if (GameCanvas.isJustPressed(65)) {
      menuIndex--;
      if (menuIndex < menuScroll)
        menuScroll--; 
      // Wrapping back from the first row: 6 items with 4 visible give index 5 and scroll 2; with
      // fewer items than rows, scroll stays 0.
      if (menuIndex < 0) {
        if (menuVisible > menuItems.length) {
          menuScroll = 0;
        } else {
          menuScroll = menuItems.length - menuVisible;
        } 
        menuIndex = menuItems.length - 1;
      } 
    } 
    if (GameCanvas.isJustPressed(4098)) {
      menuIndex++;
      // Moving past the last row returns to the top with scroll 0.
      if (menuIndex >= menuItems.length) {
        menuScroll = 0;
        menuIndex = 0;
      } else if (menuIndex >= menuScroll + menuVisible) {
        menuScroll++;
      } 
    } 
  }
  
  /* Picks the skill an enemy uses from data table 8, or 0 */
  private static int chooseSkill(int actorId) {
    int result = 0;
    // Rows 0 to 146 of table 8: column 0 is the actor id, 1 condition, 2 threshold percent, 3
    // chance, 4 skill id.
    for (int row = 0; row < 147; row++) {
      int condition = GameCanvas.getDataInt(8, 1, row);
      int threshold = GameCanvas.getDataInt(8, 2, row);
      int chance = GameCanvas.getDataInt(8, 3, row);
      int skill = GameCanvas.getDataInt(8, 4, row);
      // Rows are scanned in order and the first one whose roll passes wins, so table order sets
      // priority. Condition 1 rolls only when the acting actor's HP is below threshold percent
      // of its maximum: with max 200 and threshold 30, HP must be under 60.
      if (GameCanvas.getDataInt(8, 0, row) == actorId) {
        boolean chosen = false;
        switch (condition) {
          case 0:
            chosen = chance > GameCanvas.randomInt(100);
            break;
          case 1:
            if (actor.getHp() < actor.getMaxHp() * threshold / 100)
              chosen = chance > GameCanvas.randomInt(100); 
            break;
          // Condition values other than 0 and 1 never choose.
          default:
            break;
        } 
        if (chosen)
          return skill; 
      } 
    } 
    // When nothing is chosen the result is 0, the same skill id the attack command in state 1
    // loads.
    return result;
  }
  
  private void updateState() {
    // The overlay takes all input; the confirm key 262656 closes it and restores savedState.
    if (messageShown) {
      if (GameCanvas.isJustPressed(262656)) {
        messageShown = false;
        menuIndex = 0;
        state = savedState;
      } 
      return;
    } 
    // Other states read input only when step returns true. State 9 is exempt, so its confirm key
    // is read while say has paused the host.
    if (state != 9 && !scriptPlayer.step())
      return; 
    switch (state) {
      case 0:
        return;
      case 1:
        // Keys move menuMode round a centre: from 0, key 65 gives 1, then key 4098 returns to 0,
        // and 4098 again gives 2; keys 260 and 1032 pair 4 and 3 the same way.
        if (GameCanvas.isJustPressed(65)) {
          if (this.menuMode == 2) {
            this.menuMode = 0;
          } else {
            this.menuMode = 1;
          } 
        } 
        if (GameCanvas.isJustPressed(4098)) {
          if (this.menuMode == 1) {
            this.menuMode = 0;
          } else {
            this.menuMode = 2;
          } 
        } 
        if (GameCanvas.isJustPressed(260))
          if (this.menuMode == 3) {
            this.menuMode = 0;
          } else {
            this.menuMode = 4;
          }  
        if (GameCanvas.isJustPressed(1032))
          if (this.menuMode == 4) {
            this.menuMode = 0;
          } else {
            this.menuMode = 3;
          }  
        if (GameCanvas.isJustPressed(262656)) {
          targetIndex = 0;
          switch (this.menuMode) {
            case 0:
              // Attack loads skill 0 and places the cursor on the first living enemy; that search
              // needs at least one living enemy.
              if (loadSkill(0)) {
                // savedState 1 marks a plain attack, which state 2 confirms without any cost.
                savedState = state;
                state = 2;
                int m1;
                for (m1 = 0; ((GameActor)enemySprites.get(m1))
                  .getHp() <= 0; m1++);
                targetIndex = m1;
              } 
              break;
            case 2:
              {
                int i2;
                // One row per entry in inventory bank 1, labelled name X count, with the item id
                // kept alongside.
                menuItems = new String[i2 = GameCanvas.inventorySizes[1]];
                menuItemIds = new int[i2];
                for (int m1 = 0; m1 < i2; m1++) {
                  menuItems[m1] = (new StringBuffer()).append(
                      GameCanvas.getDataString(3, 0, 
                        GameCanvas.inventoryIds[1][m1])).append(" X ").append(
                      GameCanvas.inventoryAmounts[1][m1]).toString();
                  menuItemIds[m1] = GameCanvas.inventoryIds[1][m1];
                } 
                if (menuItems.length > 0) {
                  setMenu(menuItems, menuItemIds, 4);
                  state = 3;
                  GameCanvas.resetScrollTimer(0);
                  break;
                } 
                showMessage("提示", "没有道具！！");
                break;
              }
            case 1:
              {
                int i2 = 0;
                // Skill slots are stats 39 to 48; a negative value marks an empty slot and is
                // skipped.
                for (int m1 = 0; m1 < 10; m1++) {
                  if (actor.stats[m1 + 39] >= 0)
                    i2++; 
                } 
                menuItems = new String[i2];
                menuItemIds = new int[i2];
                int i3 = 0;
                for (int m1 = 0; m1 < 10; m1++) {
                  if (actor.stats[m1 + 39] >= 0) {
                    menuItems[i3] = GameCanvas.getDataString(2, 0, 
                        actor.stats[m1 + 39]);
                    menuItemIds[i3] = actor.stats[m1 + 39];
                    i3++;
                  } 
                } 
                if (menuItems.length > 0) {
                  setMenu(menuItems, menuItemIds, 4);
                  state = 4;
                  GameCanvas.resetScrollTimer(0);
                  break;
                } 
                showMessage("提示", "没有魔法！！");
                break;
              }
            case 3:
              // Fleeing succeeds with fleeChance percent chance; at 0 it is refused with its own
              // message.
              if (GameCanvas.randomInt(100) < GameCanvas.fleeChance) {
                // A successful flee ends the battle through the same call the victory and defeat
                // screens use.
                GameCanvas.onBattleEnd(6, 9);
                GameCanvas.soundPlayer.play(GameCanvas.bgmFile, 1);
                break;
              } 
              if (GameCanvas.fleeChance == 0) {
                showResult("提示", "无法逃跑！");
                break;
              } 
              showResult("提示", "逃跑失败！");
              break;
            case 4:
              {
                // Passing applies the actor's per-turn effects like an effect-skipped turn, then
                // state 0 picks the next actor.
                state = 0;
                int m1;
                if ((m1 = actor.findEffect(0)) >= 0) {
                  int i3 = -actor.effects[m1][2];
                  actor.addHp(i3);
                  addDamageEffect(i3, 0, 9699539, actor.getPosX(), 
                      actor.getPosY());
                } 
                if ((m1 = actor.findEffect(4)) >= 0) {
                  int i3 = actor.effects[m1][2];
                  actor.addHp(i3);
                  addDamageEffect(i3, 0, 14423100, actor.getPosX(), 
                      actor.getPosY());
                } 
                actor.tickEffects();
                break;
              }
            default:
              break;
          } 
          // Selection is reset after any confirmed command.
          menuIndex = 0;
          menuScroll = 0;
          return;
        } 
        break;
      case 2:
        {
          ObjectList objectList2;
          if (this.targetFoes) {
            objectList2 = enemySprites;
          } else {
            objectList2 = roleSprites;
          } 
          if (!this.wholeSide) {
            if (GameCanvas.isJustPressed(65)) {
              // Adding size before the modulo keeps the index non-negative: with 3 actors, going
              // back from 0 gives 2. Dead actors are skipped unless includeDead is set, which needs
              // at least one living one.
              targetIndex = (--targetIndex + objectList2.size()) % objectList2.size();
              while (!this.includeDead && ((GameActor)objectList2
                .get(targetIndex)).getHp() <= 0)
                targetIndex = (--targetIndex + objectList2.size()) % objectList2.size(); 
            } 
            if (GameCanvas.isJustPressed(4098)) {
              targetIndex = (++targetIndex + objectList2.size()) % objectList2.size();
              while (!this.includeDead && ((GameActor)objectList2
                .get(targetIndex)).getHp() <= 0)
                targetIndex = (++targetIndex + objectList2.size()) % objectList2.size(); 
            } 
          } 
          // Key 131072 cancels back to the state that opened the cursor.
          if (GameCanvas.isJustPressed(131072)) {
            state = savedState;
            menuIndex = 0;
            menuScroll = 0;
          } 
          // Confirm puts the chosen actor, or every eligible one when wholeSide is set, into
          // selectedSprites for the script.
          if (GameCanvas.isJustPressed(262656)) {
            if (!this.wholeSide) {
              GameActor target = (GameActor)objectList2.get(targetIndex);
              selectedSprites.add(target);
            } else {
              for (int i5 = 0; i5 < objectList2.size(); i5++) {
                if (this.includeDead || ((GameActor)objectList2
                  .get(i5)).getHp() > 0)
                  selectedSprites.add(objectList2.get(i5)); 
              } 
            } 
            // Costs are charged only on confirm. A skill (from state 4) takes costHp from HP
            // and costMp from MP. An item (from state 3) consumes one of lastItemId from
            // inventory bank 1. A plain attack (from state 1) costs nothing.
            if (savedState != 1) {
              if (savedState == 4) {
                actor.addHp(-this.costHp);
                actor.addMp(-this.costMp);
              } else if (savedState == 3) {
                GameCanvas.changeCount(1, this.lastItemId, -1);
              } 
            } 
            // The routine runs and state returns to 0 at once.
            scriptPlayer.call(scriptFunction);
            state = 0;
            return;
          } 
          break;
        }
      case 3:
        // Confirm loads the item's targeting and remembers its id so state 2 can consume it.
        updateMenuInput();
        if (GameCanvas.isJustPressed(262656) && menuItemIds.length > 
          menuIndex) {
          loadItem(menuItemIds[menuIndex]);
          this.lastItemId = menuItemIds[menuIndex];
          savedState = state;
          state = 2;
        } 
        // Key 131072 leaves the list for the command menu.
        if (GameCanvas.isJustPressed(131072)) {
          state = 1;
          menuIndex = 0;
          menuScroll = 0;
          return;
        } 
        break;
      case 4:
        updateMenuInput();
        if (GameCanvas.isJustPressed(262656) && menuItemIds.length > 
          menuIndex) {
          // Skill 41 is loaded and then hands over to requestTransition(3) instead of opening the
          // target cursor.
          if (menuItemIds[menuIndex] == 41) {
            loadSkill(menuItemIds[menuIndex]);
            GameCanvas.requestTransition(3);
          } else if (loadSkill(menuItemIds[menuIndex])) {
            savedState = state;
            state = 2;
          } else {
            // loadSkill returned false because HP or MP could not pay, so an overlay message
            // appears and the list stays.
            showMessage("提示", "魔法不足！");
          } 
        } 
        if (GameCanvas.isJustPressed(131072)) {
          state = 1;
          menuIndex = 0;
          menuScroll = 0;
          return;
        } 
        break;
      case 5:
        // Any key closes the notice and returns to state 0; after a failed flee the actor's name
        // is already queued again, so the turn is lost.
        if (GameCanvas.anyJustPressed()) {
          state = 0;
          return;
        }
        break;
      case 6:
        return;
      case 7:
        if (GameCanvas.anyJustPressed()) {
          // With drops the loot list follows in state 11; otherwise the battle ends here.
          if (lootCount > 0) {
            GameCanvas.clearResultPanel();
            state = 11;
            GameCanvas.listOffset = 0;
            GameCanvas.title = "战斗胜利";
            String str = "获得战利品 ：\n";
            for (int m1 = 0; m1 < lootCount; m1++) {
              str = (new StringBuffer())
                .append(str)
                .append(lootTexts[m1]).toString();
            } 
            GameCanvas.wrappedLines = GameCanvas.wrapText(str, 
                120);
            return;
          }
          GameCanvas.onBattleEnd(6, 9);
          GameCanvas.soundPlayer.play(GameCanvas.bgmFile, 1);
          return;
        } 
        break;
      case 8:
        if (GameCanvas.anyJustPressed()) {
          // After a defeat, the defeat function is switched in when one is set and the map script
          // is not running.
          GameCanvas.onBattleEnd(6, 9);
          if (GameCanvas.hasDefeatFunction && !GameCanvas.mapScript
            .isRunning())
            GameCanvas.switchScript(GameCanvas.defeatFunction, true); 
        } 
        break;
      case 11:
        if (GameCanvas.anyJustPressed()) {
          GameCanvas.onBattleEnd(6, 9);
          GameCanvas.soundPlayer.play(GameCanvas.bgmFile, 1);
          return;
        } 
        break;
      case 9:
        // Confirm resumes the script paused by say.
        if (GameCanvas.isJustPressed(262656)) {
          resumeScript();
          state = 0;
          return;
        } 
        break;
      default:
        break;
    } 
  }
  
  /**
   * Loads skill id from table 2 into the targeting flags, costs, powers and script routine name.
   * Column 4 sets targeting: 1 or 3 mark every eligible actor, 0 or 1 set targetFoes. Returns
   * whether the acting actor can pay.
   */
  private boolean loadSkill(int id) {
    // Table 2 columns: 2 routine name, 4 target type, 5 includeDead flag, 7 and 8 HP and MP cost,
    // 9 and 10 powers.
    int j = GameCanvas.getDataInt(2, 4, id);
    this.costHp = GameCanvas.getDataInt(2, 7, id);
    this.costMp = GameCanvas.getDataInt(2, 8, id);
    this.powHp = GameCanvas.getDataInt(2, 9, id);
    this.powMp = GameCanvas.getDataInt(2, 10, id);
    scriptFunction = GameCanvas.getDataString(2, 2, id);
    this.includeDead = false;
    if (GameCanvas.getDataInt(2, 5, id) == 1)
      this.includeDead = true; 
    this.wholeSide = false;
    // Target type 0 gives one foe, 1 all foes, 2 one ally, 3 all allies.
    if (j == 1 || j == 3)
      this.wholeSide = true; 
    this.targetFoes = false;
    if (j == 0 || j == 1)
      this.targetFoes = true; 
    boolean bool = false;
    // HP must exceed costHp, so a skill can never spend the last point, while MP only
    // needs to equal costMp.
    if (actor.getHp() > this.costHp && actor.getMp() >= this.costMp)
      bool = true; 
    // Preselects the first living role, wrapping round; this needs a living role unless includeDead
    // is set.
    if (!this.targetFoes) {
      for (targetIndex = 0; !this.includeDead && ((GameActor)roleSprites
        .get(targetIndex)).getHp() <= 0; targetIndex = (++targetIndex + roleSprites
        .size()) % roleSprites.size());
    } 
    return bool;
  }
  
  /**
   * Reads table 3 for an item: column 8 is the target type, 4 and 5 the powers, 2 the routine and
   * 7 the includeDead flag; type 0 gives one ally and type 3 all foes.
   */
  private boolean loadItem(int id) {
    int i = GameCanvas.getDataInt(3, 8, id);
    int j = GameCanvas.getDataInt(3, 4, id);
    int k = GameCanvas.getDataInt(3, 5, id);
    this.powHp = j;
    this.powMp = k;
    scriptFunction = GameCanvas.getDataString(3, 2, id);
    this.includeDead = false;
    if (GameCanvas.getDataInt(3, 7, id) == 1)
      this.includeDead = true; 
    this.wholeSide = false;
    if (i == 1 || i == 3)
      this.wholeSide = true; 
    this.targetFoes = false;
    // Items map the target type differently from skills: 1 or 3 mark every eligible actor, 2 or 3
    // set targetFoes. There is no cost check, and the result is always true.
    if (i == 2 || i == 3)
      this.targetFoes = true; 
    if (!this.targetFoes) {
      for (targetIndex = 0; !this.includeDead && ((GameActor)roleSprites
        .get(targetIndex)).getHp() <= 0; targetIndex = (++targetIndex + roleSprites
        .size()) % roleSprites.size());
    } 
    return true;
  }
  
  /**
   * Opens the overlay over the current state, which is saved so closing it returns there; from
   * state 1 that is the command menu.
   */
  private void showMessage(String paramString1, String paramString2) {
    savedState = state;
    messageShown = true;
    this.messageTitle = paramString1;
    this.messageBody = paramString2;
  }
  
  /**
   * Fills the shared result panel with a title and text wrapped to 120 pixels and enters state 5.
   */
  private static void showResult(String paramString1, String paramString2) {
    GameCanvas.clearResultPanel();
    state = 5;
    GameCanvas.listOffset = 0;
    GameCanvas.title = paramString1;
    GameCanvas.wrappedLines = GameCanvas.wrapText(paramString2, 120);
  }
  
  /**
   * Kind 0 draws coloured text, kind 1 a number string, and kinds 2, 3 and 4 draw bannerImage
   * animations 2, 0 and 1; each is offset by the table entry for its age.
   */
  private static void drawSpecialEffects(Graphics paramGraphics) {
    for (int i = 0; i < effectActive.length; i++) {
      if (effectActive[i]) {
        if (effectKind[i] == 0) {
          paramGraphics.setColor(effectColor[i]);
          // Kind 0 text box: at age 1 the offset is -5, so its top is y - 5 and its height 15.
          int[] arrayOfInt = { effectX[i] - 10, 
              effectY[i] - 10 - effectOffsets[effectElapsed[i]], 
              10, 10 - effectOffsets[effectElapsed[i]] };
          GameCanvas.drawStringAligned(paramGraphics, effectTexts[i], 1, 2, 
              arrayOfInt);
        } 
        if (effectKind[i] == 1)
          GameCanvas.drawNumberString(paramGraphics, effectTexts[i], effectX[i], 
              effectY[i] + effectOffsets[effectElapsed[i]], 1, 2); 
        if (effectKind[i] == 2) {
          GameCanvas.bannerImage.changeAnimation(2);
          GameCanvas.bannerImage.setPosX(effectX[i]);
          GameCanvas.bannerImage.setPosY(effectY[i] + effectOffsets[effectElapsed[i]]);
          GameCanvas.bannerImage.draw(paramGraphics);
        } 
        if (effectKind[i] == 3) {
          GameCanvas.bannerImage.changeAnimation(0);
          GameCanvas.bannerImage.setPosX(effectX[i]);
          GameCanvas.bannerImage.setPosY(effectY[i] + effectOffsets[effectElapsed[i]]);
          GameCanvas.bannerImage.draw(paramGraphics);
        } 
        if (effectKind[i] == 4) {
          GameCanvas.bannerImage.changeAnimation(1);
          GameCanvas.bannerImage.setPosX(effectX[i]);
          GameCanvas.bannerImage.setPosY(effectY[i] + effectOffsets[effectElapsed[i]]);
          GameCanvas.bannerImage.draw(paramGraphics);
        } 
      } 
    } 
  }
  
  /**
   * Returns the cache index for a path, loading it on a miss; with duplicate names the last match
   * wins.
   */
  public static int findResource(String paramString) {
    new StringBuffer().append("try to find ").append(paramString).append("...")
      .toString();
    int i = -1;
    int j;
    for (j = 0; j < imageCache.size(); j++) {
      if (paramString.equals(((ItemEntry)imageCache.get(j))
          .getName()))
        i = j; 
    } 
    if (i < 0) {
      i = imageCache.size();
      AnimData animData = null;
      // A failed load is swallowed and still cached with no data, so later lookups of the same
      // path find that entry and do not load again.
      try {
        animData = AnimLoader.load(paramString, false, PlatformHelper.getInstance());
      } catch (Exception exception) {}
      imageCache.add(new ItemEntry(animData, 0, 0));
    } 
    return i;
  }
  
  /**
   * Index of the last actor with this name in activeSprites, or -1.
   */
  private static int findSprite(String paramString) {
    int i = -1;
    for (int j = 0; j < activeSprites.size(); j++) {
      if (paramString.equals(((GameActor)activeSprites.get(j)).name))
        i = j; 
    } 
    return i;
  }
  
  /**
   * Undoes a pause from sleep, moveto or say; does nothing when the host runs.
   */
  private static void resumeScript() {
    if (scriptPlayer.isPaused())
      scriptPlayer.resume(); 
  }
  
  /**
   * True when no floating effect slot is active; state 10 waits on it.
   */
  private static boolean allEffectsDone() {
    boolean bool = true;
    for (int i = 0; i < effectActive.length; i++) {
      if (effectActive[i]) {
        bool = false;
        break;
      } 
    } 
    return bool;
  }
  
  /**
   * Lowest free slot of ten, or -1; callers then drop the effect without drawing it.
   */
  private static int freeEffectSlot() {
    int i = -1;
    for (int j = 0; j < 10; j++) {
      if (!effectActive[j]) {
        i = j;
        break;
      } 
    } 
    return i;
  }
  
  /**
   * Starts a banner effect of the given kind at a position, without text or colour.
   */
  private static void addEffect(int paramInt1, int paramInt2, int paramInt3) {
    int i;
    if ((i = freeEffectSlot()) != -1) {
      effectActive[i] = true;
      effectKind[i] = paramInt1;
      effectX[i] = paramInt2;
      effectY[i] = paramInt3;
      effectFrames[i] = effectFrameCount;
      effectElapsed[i] = 0;
    } 
  }
  
  /**
   * Second argument 0 gives text (kind 0), anything else the number string (kind 1).
   */
  private static void addDamageEffect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    int i;
    if ((i = freeEffectSlot()) != -1) {
      effectActive[i] = true;
      effectColor[i] = paramInt3;
      if (paramInt2 == 0) {
        effectKind[i] = 0;
      } else {
        effectKind[i] = 1;
      } 
      // Positive values get a plus sign, zero and negatives show as they are: 7 becomes "+7" and
      // -12 stays "-12".
      if (paramInt1 <= 0) {
        effectTexts[i] = 
          (new StringBuffer()).append("").append(paramInt1).toString();
      } else if (paramInt1 > 0) {
        effectTexts[i] = 
          (new StringBuffer()).append("+").append(paramInt1).toString();
      } 
      effectFrames[i] = effectFrameCount;
      effectX[i] = paramInt4;
      effectY[i] = paramInt5;
      effectElapsed[i] = 0;
    } 
  }
  
  /**
   * Handles each command from the script by name. Arguments are pulled in order through
   * ScriptContext.nextArg, so each branch reads exactly its own in sequence; unknown commands
   * return null.
   */
  public final ScriptValue onCommand(ScriptContext context, String command) {
    // Adds a display actor at the given position; it joins no side and no turn queue, and a taken
    // name adds nothing.
    if (command.equals("addsprite")) {
      String resource = ScriptContext.nextArg().getString();
      String name = ScriptContext.nextArg().getString();
      int x = ScriptContext.nextArg().getInt();
      int y = ScriptContext.nextArg().getInt();
      if (findSprite(name) < 0) {
        currentSprite = new GameActor((ItemEntry)imageCache.get(findResource(
              (new StringBuffer()).append("/").append(resource).append(".anu").toString())), x, y, 2);
        currentSprite.name = name;
        activeSprites.add(currentSprite);
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" already define. ").toString();
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Returns the acting actor's name.
    if (command.equals("getattack")) {
      new StringBuffer().append(" s_Attack ").append(actor.name).toString();
      GameCanvas.requestRepaint();
      return ScriptValue.of(actor.name);
    } 
    // Returns the names of the chosen targets as an array, in selection order.
    if (command.equals("getdefense")) {
      GameCanvas.requestRepaint();
      int count;
      String[] names = new String[count = selectedSprites.size()];
      for (int i = 0; i < count; i++) {
        names[i] = ((GameActor)selectedSprites.get(i)).name;
        new StringBuffer().append(" s_Defense ").append(names[i]).toString();
      } 
      return ScriptValue.of(names);
    } 
    // Drops a named enemy from the battle, then checks whether the named actor's side has anyone
    // left standing.
    if (command.equals("away")) {
      int index;
      if ((index = findSprite(ScriptContext.nextArg().getString())) < 0) {
        new StringBuffer().append(" Sprite Name ").append(actor).append(" no find. ").toString();
      } else {
        currentSprite = (GameActor)activeSprites.get(index);
        if (currentSprite.getState() < 0) {
          slotOccupied[1][currentSprite.getSlot()] = -1;
          activeSprites.remove(currentSprite);
          enemySprites.remove(currentSprite);
        } 
        if (countAlive(currentSprite.getState()) <= 0) {
          // An empty enemy side is a win: gold and experience are paid, fallen roles rise with 1
          // HP, spares gain 1 experience, loot is added, and state 10 waits for effects.
          if (currentSprite.getState() < 0) {
            boolean highLevel = false;
            GameCanvas.addMoney(goldGained);
            for (int i = 0; i < roleSprites.size(); i++) {
              currentSprite = (GameActor)roleSprites.get(i);
              if (currentSprite.getHp() > 0) {
                if (currentSprite.addExperience(expGained * GameCanvas.scale))
                  addEffect(4, currentSprite.getPosX(), currentSprite.getPosY()); 
                highLevel = currentSprite.getLevel() > 10;
              } else {
                // After a victory fallen roles come back with 1 HP and spares each gain 1
                // experience; highLevel reflects the last living role checked.
                currentSprite.addHp(1);
              } 
            } 
            for (int i = 0; i < spareSprites.size(); i++) {
              currentSprite = (GameActor)spareSprites.get(i);
              currentSprite.addExperience(1);
            } 
            if (lootCount > 0) {
              for (int i = 0; i < lootCount; i++)
                GameCanvas.changeCount(lootTypes[i], lootIds[i], lootAmounts[i]); 
            } 
            state = 10;
            GameCanvas.battleResult = 1;
            if (GameCanvas.checkLevelUp && highLevel)
              GameCanvas.levelThresholdReached = true; 
          } else {
            showResult("提示", "战斗失败");
            state = 8;
            GameCanvas.battleResult = -1;
          } 
        } 
      } 
      return null;
    } 
    // Position of a named actor, 0 when none has the name.
    if (command.equals("getnmx")) {
      String name = ScriptContext.nextArg().getString();
      int value = 0;
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(actor).append(" no find. ").toString();
      } else {
        currentSprite = (GameActor)activeSprites.get(index);
        value = currentSprite.getPosX();
      } 
      return ScriptValue.of(value);
    } 
    if (command.equals("getnmy")) {
      String name = ScriptContext.nextArg().getString();
      int value = 0;
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(actor).append(" no find. ").toString();
      } else {
        currentSprite = (GameActor)activeSprites.get(index);
        value = currentSprite.getPosY();
      } 
      return ScriptValue.of(value);
    } 
    // Mode 1 reads the acting actor, 3 the first chosen target, 5 the fixed centre 88, and 2 and 4
    // are taken from slot box 1.
    if (command.equals("getx")) {
      int mode = ScriptContext.nextArg().getInt();
      int value = 0;
      if (mode == 1) {
        value = 0;
        int index;
        if ((index = findSprite(actor.name)) < 0) {
          new StringBuffer().append(" Sprite Name ").append(actor).append(" no find. ").toString();
        } else {
          currentSprite = (GameActor)activeSprites.get(index);
        } 
        if (index >= 0)
          value = currentSprite.getPosX(); 
      } 
      if (mode == 2)
        value = (spriteRects[1][0] + spriteRects[1][0]) / 2; 
      if (mode == 3) {
        value = 0;
        int index;
        if ((index = findSprite(((GameActor)selectedSprites.get(0)).name)) < 0) {
          new StringBuffer().append(" Sprite Name ").append(((GameActor)selectedSprites.get(0)).name)
            .append(" no find. ").toString();
        } else {
          currentSprite = (GameActor)activeSprites.get(index);
        } 
        if (index >= 0)
          value = currentSprite.getPosX(); 
      } 
      if (mode == 4)
        value = (spriteRects[1][0] + spriteRects[1][0]) / 2; 
      if (mode == 5)
        value = 88; 
      GameCanvas.requestRepaint();
      return ScriptValue.of(value);
    } 
    if (command.equals("gety")) {
      int mode = ScriptContext.nextArg().getInt();
      int value = 0;
      if (mode == 1) {
        value = 0;
        int index;
        if ((index = findSprite(actor.name)) < 0) {
          new StringBuffer().append(" Sprite Name ").append(actor).append(" no find. ").toString();
        } else {
          currentSprite = (GameActor)activeSprites.get(index);
        } 
        if (index >= 0)
          value = currentSprite.getPosY(); 
      } 
      if (mode == 2)
        value = spriteRects[1][1] + spriteRects[1][3] / 2; 
      // Mode 3 reads selectedSprites.get(0), so a target must have been chosen.
      if (mode == 3) {
        value = 0;
        int index;
        if ((index = findSprite(((GameActor)selectedSprites.get(0)).name)) < 0) {
          new StringBuffer().append(" Sprite Name ").append(((GameActor)selectedSprites.get(0)).name)
            .append(" no find. ").toString();
        } else {
          currentSprite = (GameActor)activeSprites.get(index);
        } 
        if (index >= 0)
          value = currentSprite.getPosY(); 
      } 
      if (mode == 4)
        value = spriteRects[1][1] + spriteRects[1][3] / 2; 
      if (mode == 5)
        value = 104; 
      GameCanvas.requestRepaint();
      return ScriptValue.of(value);
    } 
    if (command.equals("getwidth"))
      return ScriptValue.of(GameCanvas.SCREEN_WIDTH); 
    if (command.equals("getheight"))
      return ScriptValue.of(GameCanvas.SCREEN_HEIGHT); 
    // Pauses the script for the given number of frames; render resumes it when sleepFrames reaches
    // zero.
    if (command.equals("sleep")) {
      sleepFrames = ScriptContext.nextArg().getInt();
      scriptPlayer.pause();
      new StringBuffer().append(" sleep ").append(sleepFrames).append(" frame ").toString();
      return null;
    } 
    if (command.equals("setloop")) {
      String name = ScriptContext.nextArg().getString();
      int repeat = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        currentSprite = (GameActor)activeSprites.get(index);
        currentSprite.setRepeat(repeat);
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // The actor leaves activeSprites only; a queued name then no longer resolves and state 0 drops
    // it.
    if (command.equals("remove")) {
      String name;
      int index;
      if ((index = findSprite(name = ScriptContext.nextArg().getString())) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        activeSprites.removeAt(index);
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Takes an index into activeSprites, not a name.
    if (command.equals("setaction")) {
      int index = ScriptContext.nextArg().getInt();
      int animation = ScriptContext.nextArg().getInt();
      currentSprite = (GameActor)activeSprites.get(index);
      currentSprite.changeAnimation(animation);
      GameCanvas.requestRepaint();
      return null;
    } 
    // Applies the action to each named actor: hp comes off HP and mp off MP, so negative
    // values heal.
    if (command.equals("getpower")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      ScriptValue hpValues = ScriptContext.nextArg();
      ScriptValue mpValues = ScriptContext.nextArg();
      // The three arguments are parallel arrays; select moves each to entry i.
      for (int i = 0; i < count; i++) {
        names.select(i);
        hpValues.select(i);
        mpValues.select(i);
        int hp = hpValues.getInt();
        int mp = mpValues.getInt();
        String name;
        int index = findSprite(name = names.getString());
        new StringBuffer().append(" power ").append(name).append(" = ").append(hp).toString();
        if (index < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
          currentSprite = (GameActor)activeSprites.get(index);
          currentSprite.addHp(-hp);
          currentSprite.addMp(-mp);
          // A hit that takes HP strips effect 3 unless spbuf set hasRevive this turn.
          if (hp > 0) {
            int effect = currentSprite.findEffect(3);
            if (!hasRevive && effect >= 0)
              currentSprite.removeEffect(effect); 
          } 
          // awardKill plays the fall and, for an enemy, adds rewards when HP is now at zero or
          // below.
          awardKill(currentSprite);
        } 
      } 
      int effect;
      // The acting actor's per-turn effects apply after its action: 0 drains HP, 4 restores
      // it, 5 restores both HP and MP.
      if ((effect = actor.findEffect(0)) >= 0) {
        int amount = -actor.effects[effect][2];
        actor.addHp(amount);
        addDamageEffect(amount, 0, 9699539, actor.getPosX(), actor.getPosY());
      } 
      if ((effect = actor.findEffect(4)) >= 0) {
        int amount = actor.effects[effect][2];
        actor.addHp(amount);
        addDamageEffect(amount, 0, 14423100, actor.getPosX(), actor.getPosY());
      } 
      if ((effect = actor.findEffect(5)) >= 0) {
        int amount = actor.effects[effect][2];
        actor.addHp(amount);
        actor.addMp(amount);
        addDamageEffect(amount, 0, 14423100, actor.getPosX(), actor.getPosY());
        addDamageEffect(amount, 0, 139, actor.getPosX(), actor.getPosY());
      } 
      actor.tickEffects();
      awardKill(actor);
      // countAlive maps negative states to enemies and all others to roles. When the last actor
      // handled is an enemy, targetAlive counts enemies and heroAlive the acting side; otherwise
      // the two swap.
      int targetAlive = countAlive(currentSprite.getState());
      int heroAlive = countAlive(actor.getState());
      if (currentSprite.getState() >= 0) {
        targetAlive = countAlive(actor.getState());
        heroAlive = countAlive(currentSprite.getState());
      } 
      if (targetAlive <= 0 && heroAlive > 0) {
        GameCanvas.addMoney(goldGained);
        boolean highLevel = false;
        for (int i = 0; i < roleSprites.size(); i++) {
          currentSprite = (GameActor)roleSprites.get(i);
          if (currentSprite.getHp() > 0) {
            if (currentSprite.addExperience(expGained * GameCanvas.scale))
              addEffect(4, currentSprite.getPosX(), currentSprite.getPosY()); 
            highLevel = currentSprite.getLevel() > 10;
          } else {
            currentSprite.addHp(1);
          } 
        } 
        for (int i = 0; i < spareSprites.size(); i++) {
          currentSprite = (GameActor)spareSprites.get(i);
          currentSprite.addExperience(1);
        } 
        if (lootCount > 0) {
          for (int i = 0; i < lootCount; i++)
            GameCanvas.changeCount(lootTypes[i], lootIds[i], lootAmounts[i]); 
        } 
        state = 10;
        GameCanvas.battleResult = 1;
        if (GameCanvas.checkLevelUp && highLevel)
          GameCanvas.levelThresholdReached = true; 
      } else if (targetAlive >= 0 && heroAlive <= 0) {
        showResult("提示", "战斗失败");
        state = 8;
        GameCanvas.battleResult = -1;
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Returns the most frames among the named actors' current animations, so the script can wait
    // for the longest.
    if (command.equals("getframe")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      int maxFrames = 0;
      for (int i = 0; i < count; i++) {
        names.select(i);
        String name;
        int index;
        if ((index = findSprite(name = names.getString())) < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
          currentSprite = (GameActor)activeSprites.get(index);
          int frames = currentSprite.map.getFrameCount(currentSprite.animId);
          maxFrames = (maxFrames > frames) ? maxFrames : frames;
        } 
      } 
      GameCanvas.requestRepaint();
      return ScriptValue.of(maxFrames);
    } 
    // Sets a per-frame step and a count without pausing; the step is integer division, so a
    // remainder is lost.
    if (command.equals("move")) {
      String name = ScriptContext.nextArg().getString();
      int x = ScriptContext.nextArg().getInt();
      int y = ScriptContext.nextArg().getInt();
      int frames = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        currentSprite.setDx((x - currentSprite.getPosX()) / frames);
        currentSprite.setDy((y - currentSprite.getPosY()) / frames);
        currentSprite.setSteps(frames);
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Like move but pauses the script for the same frames, with at least 1: moving from x 40 to
    // 100 in 4 frames steps 15 per frame.
    if (command.equals("moveto")) {
      String name = ScriptContext.nextArg().getString();
      int x = ScriptContext.nextArg().getInt();
      int y = ScriptContext.nextArg().getInt();
      int frames = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        if (frames <= 0)
          frames = 1; 
        currentSprite = (GameActor)activeSprites.get(index);
        currentSprite.setDx((x - currentSprite.getPosX()) / frames);
        currentSprite.setDy((y - currentSprite.getPosY()) / frames);
        currentSprite.setSteps(frames);
        sleepFrames = frames;
        scriptPlayer.pause();
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Sets an action number on each named actor.
    if (command.equals("setmagic")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      int action = ScriptContext.nextArg().getInt();
      for (int i = 0; i < count; i++) {
        names.select(i);
        String name;
        int index;
        if ((index = findSprite(name = names.getString())) < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          new StringBuffer().append(" Sprite Name ").append(name).append(" is find. set to ").append(action)
            .toString();
          currentSprite = (GameActor)activeSprites.get(index);
          currentSprite.setAction(action);
        } 
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Removes effect 0 from each named actor that has it.
    if (command.equals("jiedu")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      for (int i = 0; i < count; i++) {
        names.select(i);
        String name;
        int index;
        if ((index = findSprite(name = names.getString())) < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          currentSprite = (GameActor)activeSprites.get(index);
          int effect;
          if ((effect = currentSprite.findEffect(0)) >= 0)
            currentSprite.removeEffect(effect); 
        } 
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    if (command.equals("setxy")) {
      String name = ScriptContext.nextArg().getString();
      int x = ScriptContext.nextArg().getInt();
      int y = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        currentSprite.setPosX(x);
        currentSprite.setPosY(y);
      } 
      GameCanvas.requestRepaint();
      return null;
    } 
    // Reads a stat of the acting actor by name, including POWHP and POWMP.
    if (command.equals("getap")) {
      String statName = ScriptContext.nextArg().getString();
      return ScriptValue.of(getStat(actor, statName));
    } 
    // Reads a stat of a named actor; on a miss the actor last handled is read.
    if (command.equals("getdp")) {
      String name = ScriptContext.nextArg().getString();
      String statName = ScriptContext.nextArg().getString();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
      } 
      return ScriptValue.of(getStat(currentSprite, statName));
    } 
    // Negative side counts living enemies, any other value living roles.
    if (command.equals("getlive"))
      return ScriptValue.of(countAlive(ScriptContext.nextArg().getInt())); 
    // Adds an actor mid-battle in the first free slot of its side; its name joins the back of the
    // queue, so it acts this round.
    if (command.equals("addnpc")) {
      int side = ScriptContext.nextArg().getInt();
      String resource = ScriptContext.nextArg().getString();
      int position = ScriptContext.nextArg().getInt();
      String name = makeSpriteName(side);
      int slot;
      if ((slot = findFreeSlot(side)) < 0)
        return null; 
      addSprite(slot, side, name, resource, GameCanvas.loadStats(position));
      actionQueue.add(name);
      return null;
    } 
    // Shows two script strings in a dialog and pauses until confirm in state 9.
    if (command.equals("say")) {
      GameCanvas.openDialog(-1, ScriptContext.nextArg().getString(), ScriptContext.nextArg().getString(), false);
      scriptPlayer.pause();
      state = 9;
      return null;
    } 
    // Kinds map to effects 0, 4, 3, 1, 5 and 6 in that order; an actor already carrying the effect
    // is left unchanged.
    if (command.equals("spbuf")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      int kind = ScriptContext.nextArg().getInt();
      int value1 = ScriptContext.nextArg().getInt();
      int value2 = ScriptContext.nextArg().getInt();
      int value3 = ScriptContext.nextArg().getInt();
      for (int i = 0; i < count; i++) {
        names.select(i);
        String name;
        int index;
        if ((index = findSprite(name = names.getString())) < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
          currentSprite = (GameActor)activeSprites.get(index);
          if (kind == 0 && currentSprite.findEffect(0) < 0)
            currentSprite.addEffect(0, value2, 0, value1, value3); 
          if (kind == 1 && currentSprite.findEffect(4) < 0)
            currentSprite.addEffect(4, value2, 0, value1, value3); 
          if (kind == 2 && currentSprite.findEffect(3) < 0) {
            currentSprite.addEffect(3, value2, 0, value1, value3);
            hasRevive = true;
          } 
          if (kind == 3 && currentSprite.findEffect(1) < 0)
            currentSprite.addEffect(1, value2, 0, value1, value3); 
          if (kind == 4 && currentSprite.findEffect(5) < 0)
            currentSprite.addEffect(5, value2, 0, value1, value3); 
          if (kind == 5 && currentSprite.findEffect(6) < 0)
            currentSprite.addEffect(6, value2, 0, value1, value3); 
        } 
      } 
      return null;
    } 
    // statName is expected in statNames; DEFENSE is position 6 and selects stats column 16 for the
    // effect.
    if (command.equals("buf")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      String statName = ScriptContext.nextArg().getString();
      int value1 = ScriptContext.nextArg().getInt();
      int value2 = ScriptContext.nextArg().getInt();
      int value3 = ScriptContext.nextArg().getInt();
      int stat = statIndexes[statIndex(statName)];
      for (int i = 0; i < count; i++) {
        names.select(i);
        String name;
        int index;
        if ((index = findSprite(name = names.getString())) < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
          currentSprite = (GameActor)activeSprites.get(index);
          currentSprite.addEffect(2, value2, stat, value1, value3);
        } 
      } 
      return null;
    } 
    // Clears every effect on each named actor.
    if (command.equals("delbuf")) {
      ScriptValue names;
      int count = (names = ScriptContext.nextArg()).length();
      for (int i = 0; i < count; i++) {
        names.select(i);
        String name;
        int index;
        if ((index = findSprite(name = names.getString())) < 0) {
          new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
        } else {
          new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
          currentSprite = (GameActor)activeSprites.get(index);
          currentSprite.clearEffects();
        } 
      } 
      return null;
    } 
    // Shows only the floating number for a hit; HP itself changes through getpower.
    if (command.equals("damage")) {
      String name = ScriptContext.nextArg().getString();
      int amount = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        addDamageEffect(-amount, 0, 14423100, currentSprite.getPosX(), currentSprite.getPosY());
      } 
      return null;
    } 
    // Same as damage with a second colour for MP.
    if (command.equals("damagemp")) {
      String name = ScriptContext.nextArg().getString();
      int amount = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        addDamageEffect(-amount, 0, 139, currentSprite.getPosX(), currentSprite.getPosY());
      } 
      return null;
    } 
    // Uses kind 1, the number-string style.
    if (command.equals("bigdamage")) {
      String name = ScriptContext.nextArg().getString();
      int amount = ScriptContext.nextArg().getInt();
      int index;
      if ((index = findSprite(name)) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        addDamageEffect(-amount, 1, 14423100, currentSprite.getPosX(), currentSprite.getPosY());
      } 
      return null;
    } 
    // Spincut and miss start banner kinds 3 and 2 at the actor.
    if (command.equals("spincut")) {
      String name;
      int index;
      if ((index = findSprite(name = ScriptContext.nextArg().getString())) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        addEffect(3, currentSprite.getPosX(), currentSprite.getPosY());
      } 
      return null;
    } 
    if (command.equals("miss")) {
      String name;
      int index;
      if ((index = findSprite(name = ScriptContext.nextArg().getString())) < 0) {
        new StringBuffer().append(" Sprite Name ").append(name).append(" no find. ").toString();
      } else {
        new StringBuffer().append(" Sprite Name ").append(name).append(" is find. ").toString();
        currentSprite = (GameActor)activeSprites.get(index);
        addEffect(2, currentSprite.getPosX(), currentSprite.getPosY());
      } 
      return null;
    } 
    return null;
  }

  /**
   * For an actor at zero HP or below: plays action 4 once. For an enemy it also adds its
   * getGold to gold and its getExperience to experience, then rolls drops.
   */
  private static void awardKill(GameActor paramActorData) {
    if (paramActorData.getHp() <= 0) {
      // The fall action plays once.
      paramActorData.setAction(4);
      paramActorData.setRepeat(1);
      if (paramActorData.getState() < 0) {
        goldGained += paramActorData.getGold();
        expGained += paramActorData.getExperience();
        int i = paramActorData.getId();
        // Table 6, rows 0..86: column 0 is the enemy id matched against getId, and column 4
        // the drop chance in percent. Each matching row rolls on its own, so one enemy can drop
        // several things. Column 1 picks the name table (2 → 5, 1 → 3, 0 → 1), and a count is
        // appended only above 1.
        for (int j = 0; j < 87; j++) {
          if (GameCanvas.getDataInt(6, 0, j) == i && 
            GameCanvas.getDataInt(6, 4, j) > GameCanvas.randomInt(100)) {
            StringBuffer stringBuffer = 
              new StringBuffer("");
            lootIds[lootCount] = GameCanvas.getDataInt(6, 2, j);
            lootTypes[lootCount] = GameCanvas.getDataInt(6, 1, j);
            lootAmounts[lootCount] = GameCanvas.getDataInt(6, 3, j);
            if (lootTypes[lootCount] == 2)
              stringBuffer.append(GameCanvas.getDataString(5, 0, 
                    lootIds[lootCount])); 
            if (lootTypes[lootCount] == 1)
              stringBuffer.append(GameCanvas.getDataString(3, 0, 
                    lootIds[lootCount])); 
            if (lootTypes[lootCount] == 0)
              stringBuffer.append(GameCanvas.getDataString(1, 0, 
                    lootIds[lootCount])); 
            // A count is appended only above 1, so three of a drop reads name X 3.
            if (lootAmounts[lootCount] > 1)
              stringBuffer.append(
                  (new StringBuffer()).append(" X ").append(
                    lootAmounts[lootCount]).toString()); 
            stringBuffer.append("\n");
            lootTexts[lootCount] = stringBuffer.toString();
            lootCount++;
          } 
        } 
      } 
    } 
  }
  
  /**
   * Negative side searches row 1 (enemies), any other row 0; returns the first free slot or -1
   * when full.
   */
  private static int findFreeSlot(int i) {
    int k = -1;
    int j = (i < 0) ? 1 : 0;
    for (int m = 0; m < slotOccupied[0].length; m++) {
      if (slotOccupied[j][m] == -1) {
        k = m;
        break;
      } 
    } 
    return k;
  }
  
  /**
   * Name is the prefix plus the side's size, bumped until unused: with two enemies and ENEMY2
   * taken the result is ENEMY3. Spares use the ROLE prefix.
   */
  private String makeSpriteName(int i) {
    ObjectList objectList;
    String str;
    if (i < 0) {
      objectList = enemySprites;
      str = "ENEMY";
    } else {
      objectList = roleSprites;
      str = "ROLE";
    } 
    String str1 = (new StringBuffer()).append(str).append(
        objectList.size()).toString();
    int j = objectList.size();
    while (findSprite(str1) >= 0)
      str1 = (new StringBuffer()).append(str).append(++j)
        .toString(); 
    return str1;
  }
  
  /**
   * Counts actors above 0 HP; any non-negative side reads roleSprites, so spares are never
   * counted.
   */
  private static int countAlive(int i) {
    int j = 0;
    ObjectList objectList;
    if (i < 0) {
      objectList = enemySprites;
    } else {
      objectList = roleSprites;
    } 
    for (int k = 0; k < objectList.size(); k++) {
      if (((GameActor)objectList.get(k)).getHp() > 0)
        j++; 
    } 
    return j;
  }
  
  /**
   * POWHP and POWMP return the pending powers. Other names add up every effect row whose column 4
   * is 2 into the stat column given by column 1, then add the base stat.
   */
  private int getStat(GameActor paramActorData, String paramString) {
    int j;
    int i = 0;
    int[] arrayOfInt = new int[51];
    if (paramString.equals("POWHP"))
      return this.powHp; 
    if (paramString.equals("POWMP"))
      return this.powMp; 
    if (paramActorData.findEffect(2) >= 0) {
      for (j = 0; j < paramActorData.effectCount; j++) {
        if (paramActorData.effects[j][4] == 2)
          arrayOfInt[paramActorData.effects[j][1]] = 
            arrayOfInt[paramActorData.effects[j][1]] + 
            paramActorData.effects[j][2]; 
      } 
    } 
    // DEFENSE with base 20 and rows +5 and -2 gives 23; an unknown name gives 0.
    if ((j = statIndex(paramString)) >= 0)
      i = paramActorData.stats[statIndexes[j]] + arrayOfInt[statIndexes[j]]; 
    return i;
  }
  
  /**
   * Position of the name in statNames, or -1; it indexes statIndexes.
   */
  private static int statIndex(String paramString) {
    int i = -1;
    for (int j = 0; j < statNames.length; j++) {
      if (paramString.equals(statNames[j])) {
        i = j; 
        break;
      }
    } 
    return i;
  }
}
