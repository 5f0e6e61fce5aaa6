package com.cyvonix.common.player;

import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongList;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.VectorHelper;

import java.util.Vector;

/**
 * Concrete sequencer that takes song sources and generates
 * a sequence of songs suitable for playback.
 */
public class PlaybackSequencer {

    private static final String TAG = "PlaybackSequencer"; 

    public static interface Listener {
        /** Called by the sequencer when it gets a current song after having none.  Note that this might be
         * called when the sequencer has loaded data asynchronously from its sources.
         *
         * @param song
         * @param source
         */
        public void onSequencerHasCurrent(Song song,SongSourceModel source);
    };
    private Vector sourceQueue; //of SongSourceModel
    private ListenerSet listeners;

    private Vector songs; //From the first source in the source queue
    /**
     * Songs of the first source not yet played. setShuffle(true) shuffles only these, and a wrap
     * in repeat-all mode refills it.
     */
    private Vector unplayedSongsInCurrentSource;
    private int currentIndex; //Index of the current song in the first source in the source queue
    private Song currentSong; //Current song in the first source in the source queue
    private Song nextSong; // The next song from the first source in the source queue or the
                           //  first song in the second source if necessary and allowed.
    private Vector nextSongs; // Vector of songs from which nextSong was taken
    private int nextIndex; //Index of nextSong in nextSongs
    private int nextSourceIndex; //0 if nextSong came from the current first song source, 1 if it came from the second.

    private int repeat; // 0 = none, 1 = all, 2 = one
    private boolean shuffle;

    private Model.Listener onModelLoaded = new Model.Listener() {
            @Override
            public void onModelStartedLoading(Model model) {
            }
            @Override
            public void onModelError(Model model) {
                Log.error(TAG,"Unable to load model "+model);
                handleModelLoaded((SongSourceModel)model);
            }
            @Override
            public void onModelLoaded(Model model) {
                Log.info(TAG,"Finished loading "+model);
                handleModelLoaded((SongSourceModel)model);
            }
     };
    private ListenerSet.Action notifyListenerOfCurrentSong = new ListenerSet.Action() {
            @Override
            public void apply(Object obj, Object data) throws Exception{
                ((Listener)obj).onSequencerHasCurrent(currentSong,getCurrentSource());
            }
      };
    /** Construct a sequencer
     */
    public PlaybackSequencer() {
        sourceQueue = new Vector(5);
        // -1 means there is no current song.
        currentIndex = -1;
        repeat = 0;
        shuffle = false;
        listeners = new ListenerSet();
    }
    /**
     * Clears all sources from the sequencer, leaving it without a current song.
     */
    public synchronized void clear() {
        sourceQueue.removeAllElements();
        songs=null;
        currentIndex = -1;
        updateNextAndCurrent();
    }
    /**
     * Sets the specified song from the specified source as the
     * current song. This resets the entire sequencer.
     *
     * @param index
     * @param source
     */
    public synchronized void setCurrent(int index,SongSourceModel source) {
        if (source == null) {
            Log.error(TAG,"Add passed null source");
            return;
        }
        clear();
        // The song is taken from the source's unshuffled list before add(), because add() may
        // shuffle songs. In shuffle mode the chosen song is then moved to the front so that index
        // 0 points at it. index must be inside the source's list.
        Song song =  (Song)source.getSongs().list.elementAt(index);
        add(source);
        currentIndex = index;
        if (shuffle) {
            songs.removeElement(song);
            songs.insertElementAt(song,0);
            currentIndex = 0;
        }
        updateNextAndCurrent();
    }
    /**
     * Adds the SongSourceModel to the sequencer. The entire model will be played starting with the
     * first song.
     */
    public synchronized void add(SongSourceModel source) {
        if (source == null) {
            Log.error(TAG,"Add passed null source");
            return;
        }
        // If the only queued source was set up but produced no current song, it is dropped so the
        // new source becomes first instead of waiting behind it.
        if (currentSong == null && songs != null && sourceQueue.size() == 1) {
            sourceQueue.removeAllElements();
        }
        sourceQueue.addElement(source);
        // Only the first source drives the current position. If it has not loaded yet, songs may
        // be null here, and handleModelLoaded sets it up again once loading ends.
        if (sourceQueue.size() == 1) initCurrentSource();
        // Sources that already have their songs need no loading. All other sources get a load
        // started and report back through onModelLoaded.
        if (source.hasLoadedDetails() && source.getSongs() != null) {
        } else {
            source.setLoadDetails(true);
            source.addListener(onModelLoaded);
            source.load();
        }
        updateNextAndCurrent();
        if (currentSong == null) {
            Log.info(TAG, "setCurrent() could not establish current song. Probably loading asynchronously.");
        }
    }
    /**
     * Returns the current song, which might be null
     *
     * @return the current Song or null if the sequencer is not ready to play.
     */
    public synchronized Song getCurrentSong() {
        return currentSong;
    };
    /**
     * Returns the SongSourceModel from which the current song came or null if there is no source.
     *
     * @return the current SongSourceModel or null if the sequencer isn't ready
     */
    public synchronized SongSourceModel getCurrentSource() {

        return sourceQueue.size() > 0 ? (SongSourceModel)sourceQueue.elementAt(0) : null;

    };
    /**
     * Returns the next song from the sequenced list.
     * The next song is what will be returned the next time next() is called.
     *
     * @return the Song that will be played next or null
     */
    public Song getNextSong() {
        return nextSong;
    };
    /**
     * Advances the sequencer to the next song in the list.  Returns the song that is now current.
     *
     * @return the song that is now current (and is no longer next) or null if the sequencer isn't ready to play.
     */

    public Song next() {
        if (songs == null) return null;
        if (currentSong != null) unplayedSongsInCurrentSource.removeElement(currentSong);
        // Uses the next position worked out by the last updateNextAndCurrent. At the end of the
        // list with repeat off and no second source, nextIndex is -1, so the update below clears
        // the current song.
        currentIndex = nextIndex;
        // Moving into the second source drops the first one. nextSongs is kept as songs, so a
        // shuffle order chosen in advance is the one that plays.
        if (nextSourceIndex > 0) {
            sourceQueue.removeElementAt(0);
            songs = nextSongs;     
            unplayedSongsInCurrentSource =VectorHelper.clone(songs);
        } else if (repeat == 1 && nextIndex == 0) {
            songs = nextSongs;
            unplayedSongsInCurrentSource = VectorHelper.clone(songs);
        }
        updateNextAndCurrent();
        if (currentSong != null) {
            unplayedSongsInCurrentSource.removeElement(currentSong);
        }
        return currentSong;
    };
    /**
     * Goes back to the previous song
     *
     * @return the song that is now current (and was previous)  or null if the sequencer isn't ready to play.
     */
    public Song previous() {
        if (songs == null) return null;
        // Repeat all wraps from the first song to the last song of a freshly built list, which is
        // reshuffled in shuffle mode. Repeat one stays on the same song. With repeat off, going
        // back from index 0 stays at 0.
        switch(repeat) {
            case 1:
                currentIndex--;
                if (currentIndex < 0 && songs != null) {
                    if (shuffle) songs = VectorHelper.shuffle(getSongsForQueueSource(0));
                    else songs = VectorHelper.clone(getSongsForQueueSource(0));
                    unplayedSongsInCurrentSource = VectorHelper.clone(songs);
                    currentIndex = songs.size()-1;
                }
                break;
            case 2:
                break;
            default:
                currentIndex--;
                if (currentIndex < 0) currentIndex = 0;
        }
        updateNextAndCurrent();
        return currentSong;
    };
    /**
    * Sets the shuffle mode for the sequencer.  This will cause the following behaviors:
    * +setShuffle(true) shuffles the unplayed songs of the current first source,
    * starting with the current song.
    * +Changing the repeat mode has no effect with regards to the shuffling of the current source
    * +setShuffle(false) returns to the original order of the current source.
    */
    public synchronized void setShuffle(boolean on) {
        if (shuffle != on) {
            shuffle = on;

            if (currentIndex >= 0 && songs != null  && currentIndex < songs.size()) {
                if (shuffle) {
                    // Songs already played are left out of the shuffled list. Turning shuffle off
                    // brings back the full source list.
                    songs = VectorHelper.shuffle(unplayedSongsInCurrentSource);
                    if (currentSong != null) {
                        songs.removeElement(currentSong);
                        songs.insertElementAt(currentSong,0); //Make sure the current song is first in the shuffle
                    }
                    currentIndex = 0;
                }else {
                    // The current song is found again by identity (==). If it is absent, playback
                    // falls back to the first song.
                    songs = getSongsForQueueSource(0); //Unshuffled by default
                    if (songs != null) {
                        currentIndex = -1;

                        for (int k=0;k<songs.size();k++) {
                            if (songs.elementAt(k) == currentSong) currentIndex=k;
                        }
                        if(currentIndex == -1) {
                            Log.warning(TAG,"Unable to find current song in new list after turning off shuffle!");
                            currentIndex = 0;
                        }
                    }
                }
            }
        }
        // This runs even when the mode did not change, so next is always worked out again.
        updateNextAndCurrent();
    }
    /** Returns true if the sequencer is in shuffle mode */
    public synchronized boolean getShuffle() { return shuffle;};
    /**
    * Sets the repeat mode (0 = none, 1 = all, 2 = one).
    */
    public synchronized void setRepeatMode(int on) {
        repeat = on;
        updateNextAndCurrent();
    }
    /**
    * Returns the current repeat mode.
    */
    public synchronized  int getRepeatMode() { return repeat;}

    /**
     * Rebuilds currentSong from currentIndex and works out nextSong, nextIndex, nextSourceIndex
     * and nextSongs in advance. Listeners hear only about a change from no current song to having
     * one.
     */
    private void updateNextAndCurrent() {
        nextSong = null;
        nextSourceIndex = -1;
        nextIndex = -1;
        nextSongs = songs;
        Song formerCurrent = currentSong;
        //If currentIndex >= 0, we are already loaded
        if (currentIndex >= 0 && songs != null  && currentIndex < songs.size()) {
            currentSong = (Song)songs.elementAt(currentIndex);
            if (repeat == 2) {
                nextSourceIndex = 0;
                nextIndex = currentIndex;
                nextSong = currentSong;
                nextSongs = songs;
            } else {
                nextIndex = currentIndex + 1;

                if (nextIndex >= nextSongs.size()) {
                    if (repeat == 1) {
                        nextIndex = 0;
                        nextSourceIndex = 0;
                        nextSongs = songs;
                        // Repeat all in shuffle mode makes a new shuffle for the next pass. If the
                        // current song would come first, it is moved to the end so it does not
                        // play twice in a row. For example, [A,B,C] with A current becomes
                        // [B,C,A], and the next song is B.
                        if (shuffle && getSongsForQueueSource(0).size() > 1) {
                            nextSongs = VectorHelper.shuffle(getSongsForQueueSource(0));
                            unplayedSongsInCurrentSource = VectorHelper.clone(nextSongs);
                            if (nextSongs.elementAt(0) == currentSong) {
                                nextSong = (Song)nextSongs.elementAt(0);
                                nextSongs.removeElementAt(0);
                                nextSongs.addElement(nextSong);
                            }
                        }
                    }
                    else if (sourceQueue.size()>1) {
                        nextSourceIndex = 1;
                        nextSongs =getSongsForQueueSource(1);
                        if (shuffle) nextSongs = VectorHelper.shuffle(nextSongs);
                        nextIndex = 0;
                    }
                }
                if (nextIndex >= 0 && nextSongs != null && nextIndex < nextSongs.size()) {
                     nextSong = (Song)nextSongs.elementAt(nextIndex);
                }
            }
        } else {
            // An index outside songs, or songs still null, leaves the sequencer with no current
            // song.
            currentIndex = -1;
            currentSong  = null;
        }

        if (formerCurrent == null && currentSong != null) {
            listeners.apply(notifyListenerOfCurrentSong,null);
        }
    }
    /**
     * Returns null when the index is out of range or when the source has no song list yet.
     */
    private synchronized Vector getSongsForQueueSource(int index) {
        Vector ret = null;
        if (index >= 0 && index < sourceQueue.size()) {
            SongSourceModel source = (SongSourceModel)sourceQueue.elementAt(index);
            SongList songs = source.getSongs();
            ret = songs != null ? songs.list : null;
        }else{
            Log.warning(TAG,"getSongsForQueueSource called with OOB index "+index);
        }
        return ret;
    }

    private void initCurrentSource() {
        songs = getSongsForQueueSource(0);
        // The unplayed list is copied before shuffling, so it keeps the source order.
        unplayedSongsInCurrentSource = VectorHelper.clone(songs);
        if (shuffle) songs = VectorHelper.shuffle(songs);
        currentIndex = 0;
    }
    /**
     * Runs once per load, because the listener is removed first. Sources that failed or came back
     * without songs are taken out of the queue. Only the first source resets the current position.
     */
    private synchronized void handleModelLoaded(SongSourceModel model) {
        model.removeListener(onModelLoaded);
        if (model.hasErrors() || !model.hasLoadedDetails() || model.getSongs() == null) {
            boolean wasFirst = sourceQueue.indexOf(model) == 0;
            sourceQueue.removeElement(model);
            if (wasFirst && sourceQueue.size() > 0) initCurrentSource();
        } else {
            if (sourceQueue.indexOf(model) == 0) {
                initCurrentSource();
            }
        }
        updateNextAndCurrent();
    }

    public void addListener(Object listener) {
        listeners.addListener(listener);
    }
    public void removeListener(Object listener) {
        listeners.removeListener(listener);
    }
}
