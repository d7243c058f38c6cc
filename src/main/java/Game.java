import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage play. A stage is a row of rooms, each drawn on one of the four backdrops the story
 * screen hands over; a room spawns a few enemies of one type from stageRooms. The hero and the
 * enemies walk in the band from bottomRowY to bottomRowY + topRowHeight, and a sprite's position
 * is its feet point. Above the band: the backdrop and the HUD strip.
 */
public class Game extends GameScreen {
    /**
     * [character][frame] = {x, y}: the feet point's offset into each of the 14 hero frames.
     */
    static byte[][][] heroFrameSets = new byte[2][14][];
    /**
     * [0][frame] = {x, y} for the 9 frames of the shot sheet.
     */
    static byte[][][] enemyFrames = new byte[1][9][];

    static {
        for (int c = 0; c < 2; c++) {
            for (int f = 0; f < 14; f++) {
                heroFrameSets[c][f] = new byte[]{20, 42};
            }
        }
        for (int f = 0; f < 9; f++) {
            enemyFrames[0][f] = new byte[]{10, 6};
        }
    }

    /**
     * One row per stage index, one enemy type per room: types rise with the chapter, 20 is the
     * ending and never played, and the bonus stages 21..24 use type 10.
     */
    private static final byte[][] stageRooms = {
            {0, 0, 1}, {0, 1, 1}, {1, 2, 2}, {2, 3, 3},
            {3, 4, 4}, {4, 5, 5}, {5, 6, 6}, {6, 7, 7},
            {7, 8, 8}, {8, 9, 9}, {9, 10, 10}, {10, 11, 11},
            {11, 12, 12}, {12, 13, 13}, {11, 12, 13}, {11, 12, 13},
            {12, 13, 13}, {12, 13, 13}, {13, 13, 13}, {13, 13, 13},
            {13}, {10, 10}, {10, 10}, {10, 10}, {10, 10}
    };
    private static final String[] messages = {"生命恢复了", "精气恢复了", "不需要使用"};

    Hero hero;
    Image[] heroSheet;
    Image[] enemySheet;
    Image[][] enemySheets = new Image[14][];
    Effect[] effects;
    EnemyAgent[] enemies = new EnemyAgent[4];
    int enemyCount;
    int[] itemX = new int[7];
    int[] itemY = new int[7];
    int[] itemKind = new int[7];
    MainCanvas canvas;
    PlayerState previous;
    Image[] backgrounds;
    int characterIndex;
    int levelNumber;
    int progress;
    int gameStatus;
    int levelStep;
    int fromSave;
    int roomIndex;
    int roomType;
    int itemCount;
    int markedEnemy;
    int messageIndex;
    int messageTicks;
    boolean paused;
    boolean restartRequested;
    boolean busy;
    boolean holding;
    boolean needsUpdate;
    boolean knockbackShown;
    boolean markedEnemyDefeated;
    boolean dropAllowed;

    public void enter(MainCanvas canvas, int stage, int progress, int levelStep, PlayerState previous, Image[] backgrounds, int chapter) {
        this.canvas = canvas;
        this.levelNumber = stage;
        this.progress = progress;
        this.levelStep = levelStep;
        this.previous = previous;
        this.backgrounds = backgrounds;
        this.characterIndex = chapter;
        this.roomIndex = 0;
        this.gameStatus = 0;
        this.hero = null;
        this.paused = false;
        this.dropAllowed = true;
    }

    /**
     * Reads the sheets of this stage. The first call builds the hero, with the saved state when
     * one was handed over; after a release the new images go to the sprites that exist.
     */
    public void loadImages() {
        heroSheet = readSheet("/hero" + characterIndex + ".kbm", 14);
        enemySheet = readSheet("/shot.kbm", 9);
        for (int room = 0; room < stageRooms[levelNumber].length; room++) {
            int type = stageRooms[levelNumber][room];
            if (enemySheets[type] == null) {
                enemySheets[type] = readSheet("/e" + type + ".kbm", 16);
            }
        }
        if (hero == null) {
            fromSave = previous == null ? 0 : 1;
            hero = new Hero(this, new AnimatedSprite(heroSheet, heroFrameSets[characterIndex], 0, 0, 0, 100));
            hero.shot = new Enemy(this, new AnimatedSprite(enemySheet, enemyFrames[0], 0, 0, 0, 70));
            effects = new Effect[5];
            for (int i = 0; i < effects.length; i++) {
                effects[i] = new Effect(enemySheet);
            }
            if (previous != null) {
                hero.loadState(previous);
            }
        } else {
            hero.sprite.frames = heroSheet;
            hero.shot.sprite.frames = enemySheet;
            for (int i = 0; i < effects.length; i++) {
                effects[i].frames = enemySheet;
            }
        }
        prepareLevel();
        startLevel();
        save(levelNumber);
    }

    private static Image[] readSheet(String path, int count) {
        Image[] sheet = new Image[count];
        ResourceReader reader = new ResourceReader(path);
        for (int i = 0; i < count; i++) {
            sheet[i] = reader.readImage();
        }
        try {
            reader.close();
        } catch (Exception e) {
        }
        return sheet;
    }

    public void releaseImages() {
        heroSheet = null;
        enemySheet = null;
        for (int i = 0; i < enemySheets.length; i++) {
            enemySheets[i] = null;
        }
        System.gc();
    }

    /**
     * Sets up the current room: the hero on his feet at the left, the room's enemies at the right,
     * each with a shot of its own. The last enemy of the last room is the marked one.
     */
    public void prepareLevel() {
        enemyCount = 0;
        itemCount = 0;
        hero.shot.stop();
        for (int i = 0; i < effects.length; i++) {
            effects[i].active = false;
        }
        hero.attacked = false;
        hero.defended = false;
        hero.facing = 0;
        hero.resetState();
        hero.sprite.ready = true;
        hero.sprite.setPosition(MainCanvas.panelX + 30, MainCanvas.bottomRowY + (MainCanvas.topRowHeight >> 1));
        roomType = stageRooms[levelNumber][roomIndex];
        int count = 2 + roomIndex;
        markedEnemy = roomIndex == stageRooms[levelNumber].length - 1 ? count - 1 : -1;
        markedEnemyDefeated = false;
        for (int i = 0; i < count; i++) {
            EnemyAgent enemy = new EnemyAgent(this, new AnimatedSprite(enemySheets[roomType], EnemyAgent.positionTable[roomType], 0,
                    MainCanvas.panelX + MainCanvas.panelWidth - 30 - i * 25, MainCanvas.bottomRowY + 10 + i * 13, 150), roomType, i);
            enemy.shot = new Enemy(this, new AnimatedSprite(enemySheet, enemyFrames[0], 0, 0, 0, 70));
            enemies[enemyCount++] = enemy;
        }
        knockbackShown = false;
        busy = false;
        holding = false;
        gameStatus = 0;
    }

    public void startLevel() {
        MainCanvas.setInputMode(1);
        playSound(14, true);
        setActive(false);
    }

    /**
     * While a room is cleared (gameStatus 1) this also moves on to the next room, which the
     * following loadImages sets up.
     */
    public void loadState(PlayerState s) {
        hero.loadState(s);
        if (gameStatus == 1) {
            roomIndex++;
        }
    }

    private void save(int stage) {
        PlayerState state = hero.saveState();
        state.stage = stage;
        state.progress = progress;
        state.characterIndex = characterIndex;
        MainCanvas.saveRecords(1, state);
    }

    public void update() {
        if (paused || gameStatus != 0) {
            return;
        }
        hero.refreshFrame();
        if (!holding) {
            // Backwards, so an enemy that removes itself does not skip the next one.
            for (int i = enemyCount - 1; i >= 0; i--) {
                enemies[i].refreshFrame();
            }
        }
        tickBattle();
        if (hero.level != 8 && hero.level != 9) {
            busy = false;
            holding = false;
        }
        if (messageTicks > 0) {
            messageTicks--;
        }
        // A hero who has fallen in this update already hands over to the result screen.
        if (enemyCount == 0 && hero.level != 10) {
            if (markedEnemyDefeated) {
                clearStage();
            } else if (roomIndex < stageRooms[levelNumber].length - 1) {
                clearRoom();
            }
        }
    }

    /**
     * The status screen shows for a while, then GameScene.continueGame brings the next room.
     */
    private void clearRoom() {
        gameStatus = 1;
        save(levelNumber);
        Midlet.optionScreen.attachGame(this);
        Midlet.optionScreen.showStatus();
        MainCanvas.switchScene(Midlet.optionScreen);
    }

    /**
     * Saves the stage that comes next and has showMenu hand over to the story screen.
     */
    private void clearStage() {
        gameStatus = 2;
        int next = levelNumber;
        if (levelNumber < 20) {
            next = levelNumber + 1;
            if (progress < next) {
                progress = next;
            }
        }
        save(next);
        MainCanvas.reloadRequested = true;
    }

    public void showMenu() {
        if (levelNumber < 20) {
            Midlet.storyScreen.enter(canvas, levelNumber + 1, progress, Midlet.playerState, characterIndex, false);
        } else {
            Midlet.storyScreen.enter(canvas, levelNumber, progress, Midlet.playerState, characterIndex, true);
        }
        MainCanvas.loadScene(Midlet.storyScreen);
    }

    public void startGame() {
        PlayerState state = Midlet.playerState;
        if (restartRequested) {
            state = MainCanvas.loadRecords(1);
            restartRequested = false;
        }
        Midlet.storyScreen.enter(canvas, levelNumber, progress, state, characterIndex, true);
        MainCanvas.loadScene(Midlet.storyScreen);
    }

    /**
     * Advances the effects one tick: the skill effect (effects[0]) lasts 8 ticks, a spark 3.
     */
    public void tickBattle() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                effects[i].counter++;
                effects[i].setFrame(i == 0 ? effects[i].counter % 2 : 4 + effects[i].counter % 2);
                if (effects[i].counter > (i == 0 ? 8 : 3)) {
                    effects[i].active = false;
                }
            }
        }
    }

    /**
     * render draws the whole field every frame, so a full paint only marks the HUD.
     */
    public void paint(Graphics g) {
        needsUpdate = true;
    }

    public void render(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(backgrounds[roomIndex], MainCanvas.panelX, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(96, 72, 40);
        g.fillRect(0, MainCanvas.bottomRowY, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.bottomRowY);
        for (int i = 0; i < itemCount; i++) {
            MainCanvas.spriteSets[12 + itemKind[i]].drawWithOffset(g, itemX[i], itemY[i], 0);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].sprite.draw(g);
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].shot.isActive()) {
                enemies[i].shot.sprite.draw(g);
            }
        }
        if (hero.shot.isActive()) {
            hero.shot.sprite.draw(g);
        }
        if (hero.sprite.ready) {
            hero.sprite.draw(g);
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                effects[i].draw(g);
            }
        }
        // HUD: life, spirit and experience bars, the level, then potion and gem counts.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, MainCanvas.screenWidth, 24);
        drawBar(g, 3, hero.getBarLength(0, 50), 215, 19, 19);
        drawBar(g, 10, hero.getBarLength(1, 50), 44, 52, 212);
        drawBar(g, 17, hero.computeReward(50), 250, 220, 60);
        MainCanvas.drawNumber(g, 60, 8, 2, hero.heroLevel);
        for (int i = 0; i < 3; i++) {
            MainCanvas.spriteSets[12 + i].drawWithOffset(g, 82 + i * 31, 6, 0);
            MainCanvas.drawNumber(g, 95 + i * 31, 8, 2, hero.potionCounts[i]);
        }
        g.setColor(255, 255, 255);
        if (messageTicks > 0) {
            g.drawString(messages[messageIndex], MainCanvas.centerX, 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (paused) {
            g.drawString("暂停", MainCanvas.centerX, MainCanvas.centerY - 30, Graphics.TOP | Graphics.HCENTER);
        }
        needsUpdate = false;
    }

    private void drawBar(Graphics g, int top, int length, int red, int green, int blue) {
        g.setColor(90, 90, 90);
        g.fillRect(4, top, 50, 5);
        g.setColor(red, green, blue);
        g.fillRect(4, top, length, 5);
    }

    /**
     * Codes from KeyInputTracker. While paused any code only resumes, with the stage music.
     */
    public void onTick(int code) {
        if (paused) {
            paused = false;
            playSound(levelNumber);
            return;
        }
        switch (code) {
            case 0:
            case KeyInputTracker.ACTION_LEFT:
            case KeyInputTracker.ACTION_RIGHT:
            case KeyInputTracker.ACTION_DOWN:
                hero.startSkill(code);
                break;
            case KeyInputTracker.ACTION_CUT:
                hero.startAttack(0);
                break;
            case KeyInputTracker.ACTION_DASH_RIGHT:
            case KeyInputTracker.ACTION_DASH_LEFT:
                hero.startRecovery(code - KeyInputTracker.ACTION_DASH_RIGHT);
                break;
            case KeyInputTracker.ACTION_SKILL_0_RIGHT:
            case KeyInputTracker.ACTION_SKILL_0_LEFT:
                hero.queueAttack(code - KeyInputTracker.ACTION_SKILL_0_RIGHT, 0, false);
                break;
            case KeyInputTracker.ACTION_SKILL_1:
            case KeyInputTracker.ACTION_SKILL_2:
            case KeyInputTracker.ACTION_SKILL_3:
            case KeyInputTracker.ACTION_SKILL_4:
                hero.startCombo(code - KeyInputTracker.ACTION_SKILL_1, false);
                break;
            case KeyInputTracker.ACTION_PAUSE_MENU:
            case KeyInputTracker.ACTION_CHARACTER_MENU:
                Midlet.optionScreen.enter(this, code - KeyInputTracker.ACTION_PAUSE_MENU);
                MainCanvas.switchScene(Midlet.optionScreen);
                break;
            case KeyInputTracker.ACTION_PAUSE:
                paused = true;
                break;
            case KeyInputTracker.ACTION_LIFE_POTION:
            case KeyInputTracker.ACTION_SPIRIT_POTION:
                hero.useItem(code - KeyInputTracker.ACTION_LIFE_POTION);
                break;
        }
    }

    public boolean isBusy() {
        return !busy;
    }

    public boolean isFinished() {
        return paused || gameStatus != 0 || hero.stats[0] <= 0;
    }

    public void keyPressed(int keyCode, int action) {
    }

    public void resume() {
        setActive(false);
    }

    public void returnToMenu() {
        MainCanvas.setInputMode(1);
        playSound(levelNumber);
        needsUpdate = true;
    }

    public int getStage() {
        return levelNumber;
    }

    public Hero getHero() {
        return hero;
    }

    public Hero getPlayer() {
        return hero;
    }

    public int getMode() {
        return hero.level;
    }

    public DirtyRegion getPlayerBounds() {
        return hero.sprite.position;
    }

    private static boolean meets(DirtyRegion a, DirtyRegion b) {
        return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    /**
     * Type 0 strikes every enemy the box meets, type 1 knocks it down. True if one was hit.
     */
    private boolean hitEnemies(DirtyRegion box, int facing, int type, int reach, int damage) {
        boolean hit = false;
        for (int i = 0; i < enemyCount; i++) {
            if (meets(box, enemies[i].getCurrentFrame())) {
                if (type == 0) {
                    enemies[i].strike(facing, reach, damage);
                } else {
                    enemies[i].setAction(facing, damage);
                }
                hit = true;
            }
        }
        return hit;
    }

    public boolean queueAttack(int type, int reach, int damage) {
        return hitEnemies(hero.getFrame(reach), hero.facing, type, reach, damage);
    }

    public boolean tryAttack(Enemy shot, int type, int damage) {
        return hitEnemies(shot.getHitBox(), shot.direction, type, 0, damage);
    }

    public boolean tryHit(Enemy shot, int damage) {
        if (meets(shot.getHitBox(), hero.getCurrentFrame())) {
            hero.strike(shot.direction, 10, damage);
            return true;
        }
        return false;
    }

    /**
     * An enemy's blow. A knock of 50 knocks the hero down.
     */
    public void fireProjectile(EnemyAgent e, int knock, int attack) {
        if (meets(e.getFrame(0), hero.getCurrentFrame())) {
            if (knock == 50) {
                hero.setAction(e.facing, attack);
            } else {
                hero.strike(e.facing, knock, attack);
            }
        }
    }

    public void performAttack(int damage, boolean wide, boolean shown) {
        knockDownAll(damage);
    }

    public void beginAttack(int maxed) {
        knockDownAll(hero.getDamage(4) << maxed);
    }

    private void knockDownAll(int damage) {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].setAction(hero.facing, damage);
        }
        effects[0].setPosition(hero.sprite.position.x, hero.sprite.position.y - 20);
        effects[0].counter = 0;
        effects[0].active = true;
    }

    public void switchSide(int facing) {
        DirtyRegion reach = hero.getFrame(20);
        for (int i = 0; i < enemyCount; i++) {
            if (meets(reach, enemies[i].getCurrentFrame())) {
                enemies[i].flipFacing();
            }
        }
    }

    public void showHit(AnimatedSprite at, int kind) {
        for (int i = 1; i < effects.length; i++) {
            if (!effects[i].active) {
                effects[i].setPosition(at.position.x, at.position.y - 20);
                effects[i].counter = 0;
                effects[i].active = true;
                break;
            }
        }
        knockbackShown = true;
    }

    public void chooseAction(int n) {
        messageIndex = n;
        messageTicks = 12;
    }

    public void dropItem(int x, int y, int kind) {
        if (itemCount < 7) {
            itemX[itemCount] = x;
            itemY[itemCount] = y;
            itemKind[itemCount] = kind;
            itemCount++;
            if (kind == 3 || kind == 4) {
                dropAllowed = false;
            }
        }
    }

    /**
     * Takes the first item that lies under the hero's feet off the field and returns its kind, or
     * -1.
     */
    public int pollItem() {
        DirtyRegion feet = hero.getCurrentFrame();
        DirtyRegion box = new DirtyRegion();
        for (int i = 0; i < itemCount; i++) {
            box.set(itemX[i], itemY[i], 12, 12);
            if (meets(box, feet)) {
                int kind = itemKind[i];
                itemCount--;
                System.arraycopy(itemX, i + 1, itemX, i, itemCount - i);
                System.arraycopy(itemY, i + 1, itemY, i, itemCount - i);
                System.arraycopy(itemKind, i + 1, itemKind, i, itemCount - i);
                return kind;
            }
        }
        return -1;
    }

    public void addScore(int n) {
        hero.experience += n;
        while (hero.levelUp()) {
        }
        needsUpdate = true;
    }

    public boolean removeEnemy(EnemyAgent e) {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] == e) {
                enemyCount--;
                System.arraycopy(enemies, i + 1, enemies, i, enemyCount - i);
                enemies[enemyCount] = null;
                return true;
            }
        }
        return false;
    }

    /**
     * The hero is dead: GameScene's result screen.
     */
    public void fireSpread() {
        Midlet.optionScreen.enter(this, 1);
        Midlet.optionScreen.showResultMenu();
        MainCanvas.switchScene(Midlet.optionScreen);
    }

    /**
     * The stage music, looped.
     */
    public void playSound(int stage) {
        playSound(14, true);
    }

    public void playSound(int soundIndex, boolean loop) {
        canvas.playSound(soundIndex, loop);
    }
}
