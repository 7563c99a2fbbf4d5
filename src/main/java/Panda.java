/*
 * Player sprite with a small state machine of walk, jump, fall, spin and dead, driven by key input
 * and per-tick physics against the canvas's tile layer. handleInput turns key bits into facing
 * changes, walking steps and jump or spin starts. Walking passes through advance and scrollScreen,
 * which either moves the panda or asks the canvas to scroll the view. update applies the rise
 * tables, gravity capped at 15 pixels per tick, landing on tiles, and life loss after falling off
 * screen. checkHits handles pickups, combos and lids by changing canvas fields such as lives,
 * score counters and combo state.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class Panda extends Sprite {

    /**
     * Holds one of the constants below; handleInput also treats 0 as a state to switch to WALK.
     */
    int state;
    /**
     * Indexes scrollSteps and cycles 0 to 5, so each walking step moves 1, 2, 4, 5, 6 then 8
     * pixels before wrapping.
     */
    private int step;
    private int jumpIndex;
    public static final int WALK = 1;
    public static final int JUMP = 2;
    public static final int FALL = 3;
    public static final int SPIN = 4;
    public static final int DEAD = 5;
    /**
     * Each run frame is listed twice, so it shows for two ticks.
     */
    public static int[] runFrames={0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7};
    private static int[] riseFrames={7,8,9,10,11,12,13,14};
    static int[] spinFrames={15,16,17,18,19,20};
    private static int[] landFrames={14};
    public static int[] hitFrames={15};

    boolean facingRight=true;
    /**
     * Upward pixels for each jump tick; the six entries give 54 pixels of rise before the panda
     * starts to fall.
     */
    private int[] riseOffsets={20,15,10,6,3,0};
    private int[] scrollSteps={1,2,4,5,6,8};
    /**
     * Spin rise per tick, 61 pixels in all, moving 2 pixels forward each tick instead of 1.
     */
    private int[] spinOffsets={25,17,10,6,3,0};
    private int spinIndex;
    private int fallSpeed=0;
    /**
     * Fall speed grows by 2 per tick up to 15, giving falls of 2, 4, and so on up to 14, then 15.
     */
    private int gravityForce=2;
    private PandaCanvas game;
    /**
     * Cleared only when a jump starts, and set by a spin or a landing. A mid-air spin can
     * therefore happen at most once per jump and never after walking off a ledge.
     */
    boolean spinning=false;
    /**
     * Set by checkHits on a pickup; the next update on solid ground switches back from the dizzy
     * frames to the run sequence.
     */
    private boolean bounced=false;
    /**
     * Set 40 pixels above the last time item or combo hit, for the canvas to place its bonus
     * display.
     */
    int hitX, hitY;
    private static int[] dizzyFrames={2,2,0};
    public static int[] deathFrames={18,18,18,18,18,18,18,18};
    static{
        deathFrames=new int[] {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
                               15, 15, 15, 13, 13, 14, 14, 14, 14, 13, 13, 14, 14,
                               14, 15, 15, 15, 15, 15, 15, 15, 15, 16, 16, 17, 17, 16,
                               16, 17, 17, 16, 16, 17, 17, 16, 16, 17, 17};
        dizzyFrames=new int[] { 2, 2, 0 };
        deathFrames=new int[] {18, 18, 18, 18, 18, 18, 18, 18};



    }

    /**
     * The frame is always 38 by 47 pixels with the reference pixel at its centre. The collision
     * box is the 6-pixel strip at the feet, rows 41 to 46, so ground contact is tested only there.
     */
    public Panda(PandaCanvas game, Image image, int w, int h) {
        super(image, 38, 47);
        this.game=game;
        defineReferencePixel(19, 23);
        defineCollisionRectangle(9, 41, 21, 6);
        this.state=WALK;
        setFrameSequence(runFrames);
        setFrame(0);
        setRefPixelPosition(-22, 18);

    }
    /**
     * Advances the animation, or holds frame 0 while falling. It then steps through scrollSteps,
     * wrapping from 5 to 0, and finally attempts the move.
     */
    private void advance(boolean backward) {
        if (state != FALL) {
            nextFrame();
        }
        else
        {
            setFrame(0);
        }
        if (step < scrollSteps.length - 1)
            step++;
        else
            step=0;
        scrollScreen(backward);
        System.out.println(" X : "+getX());

    }
    /**
     * Left is checked before right and right before up, so each call acts on one key only.
     * Pressing the opposite direction first only turns the panda and resets step; movement starts
     * on the next call.
     */
    public final void handleInput(int keyStates) {

        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0){
            if (state== 0) {
                state = WALK;
                setFrameSequence(runFrames);

            }

            if (facingRight) {
                facingRight=false;
                setTransform(TRANS_MIRROR);
                setFrame(0);
                step=0;
            } else
                advance(true);
        } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            if (state== 0) {
                state= WALK;
                setFrameSequence(runFrames);
            }


            if (!facingRight) {
                facingRight=true;
                setTransform(TRANS_NONE);
                step=0;
                setFrame(0);
            } else
                advance(false);
        } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            // A jump can start from any state other than fall, jump or spin; it clears spinning
            // and plays sound 2.
            if (state!= FALL) {
                if ((state!= JUMP) && (state!= SPIN)) {
                    state= JUMP;
                    setFrameSequence(riseFrames);
                    setFrame(0);
                    jumpIndex=0;
                    spinning=false;
                    game.jumpKeyHeld=true;
                    game.soundManager.play(2);
                    step=0;

                }
            } else {
                // While falling, up starts a spin only if none has happened since the last jump
                // and the canvas has pendingAction set, and the spin consumes that flag.
                if (!((state== JUMP) || spinning) && ((state!= SPIN) && game.pendingAction== true)) {
                    state= SPIN;
                    setFrameSequence(spinFrames);
                    setFrame(0);
                    spinIndex=0;
                    spinning=true;
                    game.pendingAction=false;
                    game.soundManager.play(2);
                    step=0;

                }
            }
            //scroll screen on jump and spin as well
            if (facingRight == true)
                scrollScreen(false);
            else
                scrollScreen(true);
        }
    }   
    public final void update() {
        try {
            if (state== JUMP) {
                if (facingRight) {
                    // Each jump tick moves 1 pixel forward and rises by the next offset; after the
                    // sixth tick the state becomes FALL.
                    setRefPixelPosition(getRefPixelX()+1, getRefPixelY() - riseOffsets[jumpIndex]);
                } else
                    setRefPixelPosition(getRefPixelX()-1, getRefPixelY() - riseOffsets[jumpIndex]);
                jumpIndex++;
                if (jumpIndex >= riseOffsets.length) {
                    state= FALL;
                    setFrameSequence(landFrames);
                    setFrame(0);
                }
                // getY is the top edge; if it goes above 23, half the height, the reference pixel
                // is put at y 23 to keep the sprite on screen.
                if (getY() < getHeight() / 2) {
                    setRefPixelPosition(getRefPixelX(), getHeight() / 2);
                }
            } else if (state== SPIN) {
                nextFrame();
                if (facingRight) {
                    setRefPixelPosition(getRefPixelX()+2, getRefPixelY() - spinOffsets[spinIndex]);
                } else
                    setRefPixelPosition(getRefPixelX()-2, getRefPixelY() - spinOffsets[spinIndex]);
                spinIndex++;
                if (spinIndex >= spinOffsets.length) {
                    state= FALL;
                    fallSpeed=0;
                    setFrameSequence(landFrames);
                    setFrame(0);
                }
                if (getY() < getHeight() / 2) {
                    setRefPixelPosition(getRefPixelX(), getHeight() / 2);
                }
            }
            // Tile contact while falling is a landing. The panda is lifted a pixel at a time until
            // clear, then lowered one pixel so the feet stay in contact and the next tick still
            // finds ground.
            if ((collidesWith(game.tiles, true)) || (state== JUMP) || (state== SPIN)) {
                if (collidesWith(game.tiles, true)) {
                    if (state== FALL) {
                        while (collidesWith(game.tiles, true)) {
                            setRefPixelPosition(getRefPixelX(), getRefPixelY() - 1);
                        }
                        setRefPixelPosition(getRefPixelX(), getRefPixelY() + 1);
                        state= WALK;
                        setFrameSequence(runFrames);
                        setFrame(0);
                        spinning=true;
                    }
                    if (bounced) {
                        setFrameSequence(runFrames);
                        setFrame(0);
                        bounced=false;
                    }
                }
            } else if (state!= FALL) {
                state= FALL;
                fallSpeed=0;
            }
            if (state== FALL) {
                // From rest, the first fall tick drops 2 pixels; any overlap is then undone upward
                // and one pixel restored, so a landed panda rests 1 pixel into the tile.
                fallSpeed+=gravityForce;
                if (fallSpeed >= 15) {
                    fallSpeed=15;
                }
                setRefPixelPosition(getRefPixelX(), getRefPixelY() + fallSpeed);
                while (collidesWith(game.tiles, true)) {
                    setRefPixelPosition(getRefPixelX(), getRefPixelY() - 1);
                }
                setRefPixelPosition(getRefPixelX(), getRefPixelY() + 1);
                // A life is taken once the reference pixel passes the screen height plus the
                // sprite height. The visible life-lost sprite blocks repeats while it is shown.
                if (getRefPixelY() > game.getHeight()+getHeight() && game.lifeLostSprite.isVisible()== false){
                    game.lives--;
                    game.showLifeLost();
                }
            }
            if (state== JUMP || state== SPIN) {


                // While rising, the box covers the full height so tiles overhead are found; the
                // foot-only box comes back at the end of checkHits.
                defineCollisionRectangle(0, 0, 21, getHeight());

                if (collidesWith(game.tiles, true)) {
                    if ((state== SPIN) && (spinning==false)) {

                        spinning=true;
                    }

                    state= FALL;
                    fallSpeed=0;
                    setFrameSequence(landFrames);
                    int y=getRefPixelY();
                    // The panda is pushed down out of the tile. If that takes the reference pixel
                    // below 128, it returns to its old y plus one, 4 pixels against its facing
                    // direction (ux<<2 is ±4), and walks.
                    while (collidesWith(game.tiles, true)) {

                        setRefPixelPosition(getRefPixelX(), getRefPixelY() + 1);
                    }
                    if (getRefPixelY() > 128) {
                        int ux=1;
                        if (facingRight==true)
                        { ux=-1; }


                        setRefPixelPosition(getRefPixelX()+(ux << 2), y+1);
                        state= WALK;
                        setFrameSequence(runFrames);
                    }

                    // A final 1-pixel rise after the push-down.
                    setRefPixelPosition(getRefPixelX(), getRefPixelY() -1);
                }
                defineCollisionRectangle(0, 0, 21, getHeight());
            }

        } catch(Exception e) {
            System.out.println(" caught in detect collision : " + e);
        }

        adjustAtLevelEdge();


    }
    /**
     * Converts the point 4 pixels ahead into an 8-pixel tile column less getTilesX()/8, and
     * cancels the move if the next cell in the panda's tile row is non-zero. At reference x 100
     * moving right, with getTilesX() at 0, the column is 104/8 = 13 and cell 14 is tested.
     */
    private void scrollScreen(boolean backward) {
        try {
            int dx = (backward == true) ? -1 : 1;
            int tileX = ((getRefPixelX() + ((dx) << 2)) / 8) - (game.getTilesX() / 8);
            // all unit/column values are in tiles, not pixels
            int row = getRefPixelY() / 8;
            // Rows outside 0 to 19 fall back to row 0, and tested columns are clamped to 0 to 71.
            if (row < 0 || row >= 20) 
                row=0;
            int newTile=0;
            try {
                if (backward) {
                    if (tileX>0)
                        newTile=game.tiles.getCell(tileX-1, row);
                    else
                        newTile=game.tiles.getCell(0, row);
                } else {
                    if (tileX<71)
                        newTile=game.tiles.getCell(tileX+1, row);
                    else
                        newTile=game.tiles.getCell(71, row);
                }
                // a solid tile blocks the move
                if (newTile != 0){
                    return;
                }
            } catch(Exception e) {
                System.out.println("caught "+e);
            }
            int newX=0, newY=0;

            // Moving left, the panda moves by the current step while right of cameraX+64. At that
            // margin the canvas scrolls instead and the panda moves 8 pixels, or 1 while falling.
            // When the view cannot scroll, the panda stops at x -64.
            if (backward) {
                int k=(state== FALL)?1:8;
                if (game.canScrollLeft()== true) {
                    if (getRefPixelX() > game.cameraX + 128 - 64) {
                        newX=getRefPixelX()-scrollSteps[step];
                        newY=getRefPixelY();
                        setRefPixelPosition(newX, newY);
                    }
                    else {
                        game.scrollView(true);
                        setRefPixelPosition(getRefPixelX()-k, getRefPixelY());
                    }
                } else
                {
                    newX=(getRefPixelX() - scrollSteps[step]);
                    newY=getRefPixelY();
                    setRefPixelPosition(newX, newY);
                    if (getRefPixelX() <= -64)
                    {
                        newX=-64;
                        newY=getRefPixelY();
                        setRefPixelPosition(newX, newY);
                    }
                }
            } else {
                int k=(state== FALL)?1:8;
                // Moving right uses the left edge, getX, against cameraX+64. When the view cannot
                // scroll, the panda is held at cameraX+116, that is 128 minus a third of the
                // 38-pixel width.
                if (game.canScrollRight()== true) {
                    if (getX() < game.cameraX + 64) {
                        newX=getRefPixelX()+scrollSteps[step];
                        newY=getRefPixelY();
                        setRefPixelPosition(newX, newY);
                    }
                    else {
                        game.scrollView(false);
                        setRefPixelPosition(getRefPixelX()+k, getRefPixelY());
                    }
                } else
                {
                    newX=(getRefPixelX() + scrollSteps[step]);
                    newY=getRefPixelY();
                    setRefPixelPosition(newX, newY);
                    if (getRefPixelX() > game.cameraX + 128 - getWidth()/3)
                    {
                        newX=(game.cameraX + 128 - getWidth()/3);
                        newY=getRefPixelY();
                        setRefPixelPosition(newX, newY);
                    }
                }
            }
        } catch(Exception e){
            System.out.println("caught in screen scroll"+e);
        }
    }
    /**
     * Widens the box to full height from x 9 while testing. The break limits item hits to one per
     * call, and every bonus item and lid is then checked. The foot box is restored at the end.
     */
    public final void checkHits() {
        defineCollisionRectangle(9, 0, 21, getHeight());
        for (int i = 0; i < game.items.length; ++i) {
            if (collidesWith(game.items[i], true) && (game.items[i].caught!= true)) {

                if (state!= FALL) {
                    setFrameSequence(dizzyFrames);
                }
                if (game.items[i].type==2){
                    hitX=game.items[i].getX();
                    hitY=game.items[i].getY()-40;
                    game.timeBonus++;
                } else if (game.items[i].type==0){
                    game.healthCollected++;
                }
                else if(game.items[i].type==1){
                    game.flyCollected++;
                }
                else if (game.items[i].type==3){
                    game.penalty++;
                }
                bounced=true;
                // A lastComboSlot of -1 means no combo yet. Repeated hits on the same row raise
                // bonusState, and a hit on a different row starts over at 1. Two hits on row 3
                // give bonusState 2, so the canvas creates a combo bonus and Butterfly.collect
                // adds five seconds.
                if (game.lastComboSlot == -1) {
                    game.bonusState = 1; // start combo level
                    game.lastComboSlot = game.items[i].row; // Record first hit row


                } else if (game.items[i].row == game.lastComboSlot) {
                    game.bonusState++; // Increase combo level
                    game.comboBonus++;

                }  else
                {
                    game.bonusSprite.setVisible(false);
                    game.bonusState=1; // reset combo level
                    game.lastComboSlot = game.items[i].row;
                }
                if (game.bonusState==2){
                    game.createComboBonus();
                    hitX=game.items[i].getX();
                    hitY=game.items[i].getY()-40;
                }
                // Runs after the combo update so collect sees the new bonusState.
                game.items[i].collect();
                break;    
            }
        }
        // Each touched bonus item adds 50 points and a life; there is no break here, so several
        // can be collected in one call.
        for (int i = 0; i < game.bonusItemCount; ++i) {
            if (collidesWith(game.bonusItems[i], true) && (game.bonusItems[i].caught!=true)) {

                if (state!= FALL) {
                    setFrameSequence(dizzyFrames);
                }
                game.bonusItems[i].collect();
                game.score=game.score+50;
                game.lives++;
                game.createLifeBonus();


            }
        }
        for (int i = 0; i < game.lidCount; ++i) {
            // Any lid touched while the life-lost sprite is absent or hidden costs a life and sets
            // DEAD.
            if (collidesWith(game.lidItems[i], true) && ((game.lifeLostSprite == null) || ((game.lifeLostSprite != null) && (game.lifeLostSprite.isVisible()== false)))) {
                game.lives--;
                state= DEAD;
                game.showLifeLost();
            }
        }
        defineCollisionRectangle(9, 41, 21, 6);

    }
    /**
     * Sets the start position for levels 1 to 18; any other level leaves the position unchanged.
     */
    public final void placeAtStart() {
        switch (game.level){
            case 1:
                setRefPixelPosition(24, 64);   
                break;
            case 2:
                setRefPixelPosition(32, 96);
                break;
            case 3:
                setRefPixelPosition(48, 96);
                break;
            case 4:
                setRefPixelPosition(32, 96);
                break;
            case 5:
                setRefPixelPosition(32, 80);
                break;
            case 6:
                setRefPixelPosition(48, 96);
                break;
            case 7:
                setRefPixelPosition(56, 96);
                break;
            case 8:
                setRefPixelPosition(24, 96);
                break;
            case 9:
                setRefPixelPosition(32, 96);
                break;
            case 10:
                setRefPixelPosition(24, 96);
                break;
            case 11:
                setRefPixelPosition(32, 64);
                break;
            case 12:
                setRefPixelPosition(88, 80);
                break;
            case 13:
                setRefPixelPosition(40, 96);
                break;
            case 14:
                setRefPixelPosition(32, 80);
                break;
            case 15:
                setRefPixelPosition(40, 80);
                break;
            case 16:
                setRefPixelPosition(72, 96);
                break;
            case 17:
                setRefPixelPosition(8, 96);
                break;
            case 18:
                setRefPixelPosition(16, 88);
                break;
        }
    }
    /**
     * On levels 7, 8, 10 and 12, a walking panda whose left edge lies in a fixed band is pushed
     * right 2 pixels at a time until clear. On level 12, x -60 ends at -50.
     */
    private void adjustAtLevelEdge() {
        switch (game.level) {
            case 7:
            case 8:
                if ((state== WALK) && (state!= JUMP) && (state!= FALL)) {
                    while (getX() >= -100 && getX() <= -90) {
                        setRefPixelPosition(getRefPixelX()+2, getRefPixelY());
                    }
                }
                break;
            case 10:
                if ((state== WALK) && (state!= JUMP) && (state!= FALL)) {
                    while (getX() >= -90 && getX() <= -80) {
                        setRefPixelPosition(getRefPixelX()+2, getRefPixelY());
                    }
                }
                break;
            case 12:
                if ((state== WALK) && (state!= JUMP) && (state!= FALL)) {
                    while (getX() >= -68 && getX() <= -52) {
                        setRefPixelPosition(getRefPixelX()+2, getRefPixelY());
                    }
                }
                break;

        }
    }
}
