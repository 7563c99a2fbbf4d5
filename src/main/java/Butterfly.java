/*
 * Animated sprite for a flying item the panda can catch. reset picks a start position and a frame
 * sequence from the type and a seed. update moves it a fixed step per tick in one of eight
 * directions, keeps it inside a fixed box and picks a new direction every 19 ticks. collect
 * applies the type's effect to score, time limit and sound on the shared PandaCanvas. chooseType
 * sets the type from the canvas's elapsed seconds and then calls reset. Panda.checkHits reads the
 * caught, type and row fields to find hits and combos.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Butterfly extends Sprite {
    private int x, y;
    private int speed;
    int type;
    int row;
    /**
     * Static and shared by all butterflies; each constructor call replaces it with the
     * twelve-entry wing sequence, so the six-entry value only exists before the first
     * construction.
     */
    private static int[] frames={0,1,2,3,2,1};
    /**
     * count is static as well; each constructor overwrites it with the number of 18-pixel columns
     * in that butterfly's image.
     */
    private static int w=18,h=18,count=4;
    /**
     * Starts at 0, so a new butterfly moves right until update picks a direction.
     */
    private int direction;
    /**
     * While true, update stops moving the butterfly but keeps animating it.
     */
    boolean caught=false;
    private PandaCanvas game;
    /**
     * Cleared by avoidCollisions when the butterfly snaps back to its stored position, and set
     * again only by avoidCollisions' steering branches.
     */
    private boolean moving = true;
    private Random random;
    public Butterfly(Image image, int type, int flightSpeed, PandaCanvas game) {
        super(image, w, h);
        this.type = type;
        speed = flightSpeed;
        this.game=game;
        // An image 72 pixels wide gives count 4.
        count=image.getWidth()/w;

        // Each frame index appears twice, so the wings change every second tick, running 0 to 3
        // and back for a smooth loop.
        frames=new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1 }; // used for flapping wings
        random=new Random();
        caught=false;
        try {
            Image.createImage("/arrow.png");
        } catch (Exception e) {
            System.out.println("caught"+e);
        }

    }
    public final void reset(int seed) {

        // Type 4 keeps the plain wing sequence and gets a taller band: x from 0 to 749 and y from
        // 50 to 169.
        if (type == 4) {
            setFrameSequence(frames);
            x = Math.abs(random.nextInt()%750);
            y=50 + Math.abs(random.nextInt() % 120);



        } else {
            try {
                // The sheet holds four frames per row, and row selects which butterfly look is
                // animated.
                int[] anims = new int[frames.length];
                int col;
                switch(type) {
                    case 0:
                        // A seed of 7 gives row 1, so the sequence uses frames 4 to 7.
                        row = Math.abs(seed % 3);
                        col = Math.abs(seed %4);
                        break;
                    case 1:
                        // Type 1 uses rows 2 to 4, offset by the seed.
                        row  = 2;
                        row +=Math.abs(seed % 3);
                        if (!((game.panda.getX()>=-64 && game.panda.getX()<=200) || (game.panda.getX() > 200 && game.panda.getX() <= 480)))
                            col = Math.abs(seed %4);

                        break;
                    case 2:
                        row = 5;
                        if (!((game.panda.getX()>=-64 && game.panda.getX()<=200) || (game.panda.getX() > 200 && game.panda.getX() <= 480)))
                        { col = Math.abs(seed %2);}

                        break;
                    case 3:
                        row = 4;
                        col = Math.abs(seed %4);
                        break;
                    default:
                        row = 0;
                        col = Math.abs(seed %4);
                        break;
                }


                // Shifts the shared wing sequence by four frames per row; row 5 turns 0,0,1,1 into
                // 20,20,21,21.
                for (int j = 0; j < frames.length; ++j)  {
                    anims[j] = frames[j] + row * 4;
                }


                setFrameSequence(anims);
            } catch(Exception e){
                // On failure the previous sequence stays in place, and the position below is still
                // set.
                System.out.println(" caught in set frames butterfly "+e);
            }
            x=Math.abs(random.nextInt()%750);
            // Types other than 4 start lower in range: y from 50 to 89.
            y=50 + Math.abs(random.nextInt() % 40);
        }
        setPosition(x, y);
    }
    /**
     * Moves speed pixels in the current direction. On ticks that are a multiple of 19 it picks
     * direction tickCount%8; tick 38 gives 6, up-left. The result is then clamped to the box.
     */
    public final void update(int tickCount) {
        if (!caught) {
            if (moving) {
                switch (direction) {
                    case 0: x += speed; // move right
                        break;
                    case 1: x -= speed; // move left
                        break;
                    case 2: y -= speed; // move up
                        break;
                    case 3: y += speed; // move down
                        break;
                    case 4: // move diagonally down-right

                        x += speed; y += speed;
                        break;
                    case 5: // move diagonally down-left

                        x -= speed; y += speed;
                        break;
                    case 6: // move diagonally up-left

                        x -= speed; y -= speed;
                        break;
                    case 7: // move diagonally up-right

                        x += speed; y -= speed;
                        break;
                    default:
                        System.out.println("Invalid direction: " + direction);
                }
                if (tickCount%19==0) {
                    direction=Math.abs(tickCount%8);
                }

                // x is kept within -64 to 414 and y within 8 to 104, with the direction turned
                // back inward; a butterfly at x -70 is put at -64 and sent right.
                if (x < -64) {  // if left boundary reached
                    x = -64;
                    direction = 0; // change direction to right
                } else if (x >= 414) {
                    x = 414;
                    direction = 1;
                }
                if (y < 8) {
                    y = 8;
                    direction = 3;
                } else if (y >= 104) { // when moving down

                    y = 104;
                    direction = 2;
                }
                setPosition(x, y);
            }
        }
        // Animation and collision avoidance run even when the butterfly is caught or stopped.
        nextFrame();
        avoidCollisions();
    }
    public final void hide() {
        setVisible(false);
    }
    public final void chooseType(int seed) {

        // 24 and 48 also appear in the type 3 list, but this test comes first, so those seconds
        // give type 1.
        if (game.elapsedSeconds==8  || game.elapsedSeconds== 16 || game.elapsedSeconds== 24 || game.elapsedSeconds== 32 || game.elapsedSeconds== 40 || game.elapsedSeconds== 48 || game.elapsedSeconds== 56)
            type = 1;
        else if(game.elapsedSeconds== 15 || game.elapsedSeconds== 30 || game.elapsedSeconds== 45 || game.elapsedSeconds== 55)
            type = 2;
        else if(game.elapsedSeconds== 12 || game.elapsedSeconds== 24 || game.elapsedSeconds== 36 || game.elapsedSeconds== 48)
            type = 3;
        else
            type = 0;

        // reset must follow the type change so the frame row matches the new type.
        reset(seed); // Reposition and reset the butterfly for the new type
    }
    /**
     * Marks the butterfly caught, which stops its movement and makes Panda.checkHits skip it, and
     * counts the hit. Types 0 and 1 add 5 or 10 to the score, type 2 adds five seconds and shows
     * the bonus sprite, type 3 takes away ten seconds, and type 4 has no effect of its own. A
     * bonusState of 2, set by checkHits just before this call, adds another five seconds.
     */
    public final void collect() {

        caught=true;
        game.hitCount++;
        if (type==0) {
            game.soundManager.play(1);
            game.score=game.score+5;
        }
        else if(type==1) {
            game.soundManager.play(1);
            game.score=game.score+10;
        }
        else if(type==2){
            game.bonusSprite.setVisible(true);
            game.bonusSprite.setFrame(0);
            game.soundManager.play(1);
            game.timeLimit=game.timeLimit+5;
        }
        else if(type == 3) {
            game.soundManager.play(1);
            game.timeLimit=game.timeLimit-10;
        }
        if (game.bonusState == 2) {
            game.bonusSprite.setVisible(true);
            game.bonusSprite.setFrame(0);
            game.soundManager.play(1);
            game.timeLimit=game.timeLimit+5;
        }
    }
    /**
     * Only type 1 reacts. When it overlaps any fly, it steers up-right if the panda's reference x
     * is at least 50 pixels to its left, and up-left if at least 50 to its right. Otherwise it
     * stops. With the butterfly at x 200 and the panda at 140, it steers up-right.
     */
    private void avoidCollisions() {
        for (int i = 0; i < game.flies.length; ++i)
        {
            if (type==1)
            {
                if(this.collidesWith(game.flies[i],true)) {
                    //attempt to avoid collision
                    if(game.panda.getRefPixelX()<=x-50 )
                    {
                        moving = true;
                        direction = 7; // diagonally up-right
                    }  else if(game.panda.getRefPixelX()>=x+50){
                        moving = true;
                        direction = 6; // diagonally up-left
                    }
                    else
                    {
                        // Levels are numbered from 1, so level-1 indexes the stored start
                        // positions, and i picks the one matching the overlapped fly.
                        setRefPixelPosition(game.xPositions[game.level-1][i], game.yPositions[game.level-1][i]); // return to original position
                        moving = false;
                    }
                }
            }
        }
    }
}
