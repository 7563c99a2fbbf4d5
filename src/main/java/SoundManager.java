/*
 * Holds one media player per sound resource: index 0 is the looping MIDI track, and 1 and 2 are
 * WAV effects, all created and realized at construction. play rebuilds a closed player, sets
 * looping for the track and hands off to playMedia. playMedia prefetches the player, applies the
 * canvas's soundVolume and starts it. stopAll stops and closes started players, which is why play
 * checks for CLOSED before reuse.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

    private PandaCanvas game;
    public Player[] players;
    private VolumeControl volume;
    /**
     * The player's content type is chosen from the path: a path ending in mid is played as MIDI,
     * all others as WAV.
     */
    private String[] resourcePaths={"/mgsong1.mid","/prizes.wav","/jump.wav"};
    private String midExtension="mid";
    private int index;
    private int currentIndex = -1;

    public SoundManager(PandaCanvas game) {

        this.game=game;
        players=new Player[3];

        loadPlayers();

    }

    private void loadPlayers() 
    {
        // A resource that fails to load leaves its slot null and is reported, and the remaining
        // ones are still loaded.
        for (index = 0; index < players.length; index++)
        {
            try
            {
                InputStream input = getClass().getResourceAsStream(resourcePaths[index]);

                if (resourcePaths[index].endsWith(midExtension))
                {
                    players[index] = Manager.createPlayer(input, "audio/midi");
                }
                else
                {
                    players[index] = Manager.createPlayer(input, "audio/X-wav");
                }

                players[index].realize();
            }
            catch(MediaException e)
            {
                System.out.println(" caught in initialization" + e);
            }
            catch(Exception e)
            {
                System.out.println("Media file not found : " + e);
            }
        }
    }



    /**
     * Level 0 mutes; any other level unmutes and sets it. It acts on the control saved by the most
     * recent playMedia, so a sound must have been played first.
     */
    public final void setVolume(int level)
    {
        if ( level == 0 )
        {
            volume.setMute(true);
        }
        else
        {
            if ( volume.isMuted() )
            {
                volume.setMute(false);
            }
            volume.setLevel( level );
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public final void play(int index) {
        try {
            if (players[index].getState()==Player.CLOSED) {
                InputStream input = getClass().getResourceAsStream(resourcePaths[index]);
                if (resourcePaths[index].endsWith(midExtension)){
                    players[index] = Manager.createPlayer(input, "audio/midi");
                }
                else {
                    players[index] = Manager.createPlayer(input, "audio/X-wav");
                }
                players[index].realize();
            }
            if (index==0) {
                // A loop count of -1 makes the track repeat indefinitely.
                players[index].setLoopCount(-1);
            }
            playMedia(index);
        }catch(Exception e) {
            System.out.println("caught in playSoundEffect : " + e);
        }
    } 
    /**
     * The state checks bring the player up to prefetched before starting. The volume control
     * obtained here is kept for setVolume.
     */
    private void playMedia(int index) {
        try {
            currentIndex = index;
            if ( players[currentIndex].getState() != Player.REALIZED )
            {
                players[ currentIndex ].realize();
            }
            if ( players[currentIndex].getState() != Player.PREFETCHED )
            {
                players[ currentIndex ].prefetch();
            }
            volume = (VolumeControl)(players[ currentIndex ].getControl("VolumeControl"));
            volume.setLevel(game.soundVolume);
            players[ currentIndex ].start();
        } catch(Exception e) {
            System.out.println("caught in playMedia: " +e);
        }
    }
    public final void stopAll() {
        try {
            for (int i = 0; i < players.length; i++) {
                // Only started players are stopped and closed; play rebuilds them on their next
                // use.
                if (players[i] != null && players[i].getState()==Player.STARTED){
                    players[i].stop();
                    players[i].close();
                }
            }
        } catch(Exception e) {
            System.out.println(" caught in stop sounds : "+e);
        }
    }
}
