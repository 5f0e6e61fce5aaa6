package com.cyvonix.common.player;

import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongList;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.UserEventLog;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;

/**
 * The process-wide player. Songs come in order from a PlaybackSequencer and play through the
 * platform's WrappedAudioPlayer. Blocking player work runs on one PlayerThread, and listeners
 * hear about changes on the event thread.
 *
 * States: 0 = loading, 1 = playing, 2 = paused, 3 = stopped. Times: getCurrentTime is in
 * milliseconds, seekTo and the progress callback use seconds.
 */
public class RDIOPlayer {

    private static final String TAG = "RDIOPlayer";

    public static interface Listener {
        public void playerStateChanged(int state);

        public void playerSourceChanged(SongSourceModel source);

        /** song is null when the sequence has run out. */
        public void playerSongChanged(Song song);

        public void playerIsBuffering(boolean buffering);

        public void playbackProgressChanged(int positionSeconds, int durationSeconds, int percentComplete, int percentLoaded);

        public void playerPlayingElsewhere(boolean logout);
    }

    private static final int LOADING = 0, PLAYING = 1, PAUSED = 2, STOPPED = 3;
    private static final int START = 0, RESUME = 1, PAUSE = 2, SEEK = 3, STOP = 4, COMPLETE = 5, ERROR = 6;
    private static final int ON_STATE = 0, ON_SOURCE = 1, ON_SONG = 2, ON_BUFFERING = 3, ON_PROGRESS = 4, ON_ELSEWHERE = 5;
    private static final int STARTED = 0, PLAYED_PAST = 1, FINISHED = 2, SKIPPED = 3;
    private static final int PLAYED_PAST_SECONDS = 30;
    private static final int REWIND_MS = 3000;

    /**
     * Set on devices that cope with only one audio player. Players are never made ahead of time:
     * the old one is released before the next is created, so at most one is ever active.
     */
    public static boolean limitOnePlayerActive = false;

    private static RDIOPlayer instance;

    private PlaybackSequencer sequencer;
    private PlayerThread thread;
    private ListenerSet listeners;
    private volatile int state = STOPPED;
    // The prepared player and its song. Only the player thread changes them.
    private volatile WrappedAudioPlayer audio;
    private volatile Song audioSong;
    private volatile boolean logged, reportedPastTime, buffering;
    private Song lastSong;
    private SongSourceModel lastSource;
    private int timerId;

    // Guarded by this. Each start or stop takes a new request number, and a start whose number is
    // no longer current gives up. While loading, pause, play and seek only change what the start
    // will do once its player is prepared.
    private volatile int request;
    private volatile boolean loading;
    private boolean wantPlay;
    private int pendingSeek;
    private SongSourceModel waiting; // a source still loading, whose first song is to start
    private int waitingIndex;

    public static synchronized RDIOPlayer getPlayer() {
        if (instance == null) {
            instance = new RDIOPlayer();
        }
        return instance;
    }

    protected RDIOPlayer() {
        listeners = new ListenerSet();
        sequencer = new PlaybackSequencer();
        sequencer.addListener(sequencerListener);
        thread = new PlayerThread();
    }

    /** A new listener is told the current state and song at once. */
    public void addListener(Listener listener) {
        listeners.addListener(listener);
        listener.playerStateChanged(state);
        listener.playerSongChanged(getCurrentSong());
    }

    public void removeListener(Listener listener) {
        listeners.removeListener(listener);
    }

    public int getState() {
        return state;
    }

    public Song getCurrentSong() {
        return sequencer.getCurrentSong();
    }

    public SongSourceModel getCurrentSongSource() {
        return sequencer.getCurrentSource();
    }

    /** Milliseconds into the current song; the player reports microseconds. */
    public int getCurrentTime() {
        WrappedAudioPlayer a = audio;
        return a == null ? 0 : a.getCurrentPosition() / 1000;
    }

    public boolean isShuffling() {
        return sequencer.getShuffle();
    }

    public void setShuffle(boolean on) {
        sequencer.setShuffle(on);
    }

    public int getRepeatMode() {
        return sequencer.getRepeatMode();
    }

    public void setRepeatMode(int mode) {
        sequencer.setRepeatMode(mode);
    }

    public void play(SongSourceModel source) {
        start(source, -1, 0, true);
    }

    public void play(SongSourceModel source, int index) {
        start(source, index, 0, true);
    }

    public void play(SongSourceModel source, int index, long positionSeconds) {
        start(source, index, (int)positionSeconds, true);
    }

    /** Prepares the song and leaves it paused at positionSeconds. */
    public void load(SongSourceModel source, int index, long positionSeconds) {
        start(source, index, (int)positionSeconds, false);
    }

    /** Resumes a paused song, or starts the current song again when there is no player. */
    public void play() {
        synchronized (this) {
            if (loading) {
                wantPlay = true;
                return;
            }
        }
        if (audio != null) {
            post(RESUME, 0, false, null);
        } else if (sequencer.getCurrentSong() != null) {
            launch(request(true, 0), true, true);
        }
    }

    public void pause() {
        synchronized (this) {
            if (loading) {
                wantPlay = false;
                return;
            }
        }
        post(PAUSE, 0, false, null);
    }

    public void seekTo(int seconds) {
        synchronized (this) {
            if (loading) {
                pendingSeek = seconds;
                return;
            }
        }
        post(SEEK, seconds, false, null);
    }

    /** Stops and releases the player. The sequence stays, so play() starts its current song again. */
    public void stop() {
        synchronized (this) {
            waiting = null;
            loading = false;
            request++;
        }
        setState(STOPPED);
        post(STOP, 0, false, null);
    }

    /** The account now plays on another device: playback here pauses and the listeners are told. */
    public void playingElsewhere() {
        pause();
        fire(ON_ELSEWHERE, Boolean.FALSE);
    }

    public void nextSong() {
        WrappedAudioPlayer a = audio;
        if (a != null && logged) {
            logged = false;
            report(SKIPPED, audioSong, a.getCurrentPosition() / 1000000);
        }
        advance(true, true);
    }

    /** Rewinds when more than REWIND_MS into the song, otherwise goes to the previous song. */
    public void previousOrRewindSong() {
        if (audio != null && getCurrentTime() > REWIND_MS) {
            seekTo(0);
            return;
        }
        advance(false, true);
    }

    /** Stops for good; a later getPlayer() makes a new player. */
    public void shutdown() {
        stop();
        thread.shutdown();
        synchronized (RDIOPlayer.class) {
            if (instance == this) instance = null;
        }
    }

    private void start(SongSourceModel source, int index, int seconds, boolean play) {
        if (source == null) {
            Log.error(TAG, "play passed null source");
            return;
        }
        int req = request(play, seconds);
        boolean ready;
        // Added before the sequencer starts a load, so a load that fails at once is still seen.
        source.addListener(sourceWatcher);
        synchronized (sequencer) {
            if (!setCurrent(source, index)) {
                sequencer.clear();
                sequencer.add(source);
            }
            ready = sequencer.getCurrentSong() != null;
            if (!ready) {
                synchronized (this) {
                    if (req == request) {
                        waiting = source;
                        waitingIndex = index;
                    }
                }
            }
        }
        launch(req, ready, true);
    }

    /** Called with the sequencer locked: makes song index of source current, when the source has it. */
    private boolean setCurrent(SongSourceModel source, int index) {
        SongList songs = source.getSongs();
        if (index >= 0 && songs != null && index < songs.list.size()) {
            sequencer.setCurrent(index, source);
            return true;
        }
        return false;
    }

    private void advance(boolean forward, boolean manual) {
        Song song;
        synchronized (sequencer) {
            song = forward ? sequencer.next() : sequencer.previous();
        }
        if (song == null) {
            stop();
            fireCurrent();
        } else {
            launch(request(true, 0), true, manual);
        }
    }

    private synchronized int request(boolean play, int seconds) {
        waiting = null;
        loading = true;
        wantPlay = play;
        pendingSeek = seconds;
        return ++request;
    }

    private void launch(int req, boolean ready, boolean manual) {
        setState(LOADING);
        fireCurrent();
        if (ready) {
            post(START, req, manual, null);
        }
    }

    private void post(int op, int value, boolean manual, WrappedAudioPlayer player) {
        thread.postRunnable(new Task(op, value, manual, player));
    }

    /** Runs on the player thread: replaces the player with a prepared one for the current song. */
    private void begin(int req, boolean manual) throws Exception {
        releaseAudio();
        Song song = sequencer.getCurrentSong();
        WrappedAudioPlayer p = req == request && song != null ? AudioPlayerFactory.createPlayer(song, manual) : null;
        if (p != null) {
            p.addListener(audioListener);
            try {
                if (req == request) p.prepare();
            } catch (Exception e) {
                // An unstreamable song, a stream that failed or a newer request all end here.
                Log.warning(TAG, "Prepare failed for " + song + ": " + e);
                discard(p);
                p = null;
            }
        }
        boolean play;
        int seek;
        synchronized (this) {
            if (req != request) {
                if (p != null) discard(p);
                return;
            }
            loading = false;
            play = wantPlay;
            seek = pendingSeek;
            pendingSeek = 0;
        }
        if (p == null) {
            setState(STOPPED);
            return;
        }
        audio = p;
        audioSong = song;
        logged = false;
        reportedPastTime = false;
        buffering = false;
        if (seek > 0) p.conditionalSeekTo(seek);
        if (play) {
            startAudio(p);
        } else {
            setState(PAUSED);
        }
    }

    private void startAudio(WrappedAudioPlayer p) throws Exception {
        p.start();
        setState(PLAYING);
        if (!logged) {
            logged = true;
            report(STARTED, audioSong, 0);
        }
    }

    /** Usage events; a failure to log them never stops playback. */
    private void report(int event, Song song, int seconds) {
        try {
            UserEventLog log = UserEventLog.getInstance();
            switch (event) {
                case STARTED: log.startedPlaying(song, sequencer.getCurrentSource()); break;
                case PLAYED_PAST: log.playedPastTime(song, seconds); break;
                case FINISHED: log.finishedPlaying(song); break;
                default: log.skippedSong(song, seconds);
            }
        } catch (Exception e) {
            Log.error(TAG, "Could not log play event " + event, e);
        }
    }

    private void releaseAudio() {
        WrappedAudioPlayer a = audio;
        audio = null;
        if (a != null) discard(a);
    }

    private void discard(WrappedAudioPlayer p) {
        p.removeListener(audioListener);
        p.release();
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            fire(ON_STATE, Integer.valueOf(newState));
            EventQueue.invokeLater(updateTimer);
        }
    }

    private void fireCurrent() {
        Song song = sequencer.getCurrentSong();
        SongSourceModel source = sequencer.getCurrentSource();
        synchronized (listeners) {
            if (source != lastSource) {
                lastSource = source;
                fire(ON_SOURCE, source);
            }
            if (song != lastSong) {
                lastSong = song;
                fire(ON_SONG, song);
            }
        }
    }

    private void fire(final int what, Object data) {
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object o, Object d) throws Exception {
                Listener l = (Listener)o;
                switch (what) {
                    case ON_STATE: l.playerStateChanged(((Integer)d).intValue()); break;
                    case ON_SOURCE: l.playerSourceChanged((SongSourceModel)d); break;
                    case ON_SONG: l.playerSongChanged((Song)d); break;
                    case ON_BUFFERING: l.playerIsBuffering(((Boolean)d).booleanValue()); break;
                    case ON_ELSEWHERE: l.playerPlayingElsewhere(((Boolean)d).booleanValue()); break;
                    default:
                        int[] p = (int[])d;
                        l.playbackProgressChanged(p[0], p[1], p[2], p[3]);
                }
            }
        }, data);
    }

    // Runs on the event thread; the progress tick runs once a second while playing.
    private Runnable updateTimer = new Runnable() {
        public void run() {
            if (state == PLAYING && timerId == 0) {
                timerId = EventQueue.invokeLater(tick, 1000, true);
            } else if (state != PLAYING && timerId != 0) {
                EventQueue.cancelInvokeLater(timerId);
                timerId = 0;
            }
        }
    };

    private Runnable tick = new Runnable() {
        public void run() {
            WrappedAudioPlayer a = audio;
            Song song = audioSong;
            if (a == null || song == null || state != PLAYING) return;
            int position = a.getCurrentPosition() / 1000000;
            int duration = song.getDuration() > 0 ? (int)song.getDuration() : a.getDuration() / 1000000;
            int percent = duration > 0 ? Math.min(100, position * 100 / duration) : 0;
            fire(ON_PROGRESS, new int[] {position, duration, percent, a.getBufferingProgress()});
            if (!reportedPastTime && position >= PLAYED_PAST_SECONDS) {
                reportedPastTime = true;
                report(PLAYED_PAST, song, PLAYED_PAST_SECONDS);
            }
        }
    };

    // Player callbacks arrive on the event thread. Only the current, prepared player counts.
    private WrappedAudioPlayer.Listener audioListener = new WrappedAudioPlayer.Listener() {
        public void onAudioPlayerReady(WrappedAudioPlayer player) {
        }

        public void onAudioPlayerPlaybackComplete(WrappedAudioPlayer player) {
            if (player == audio) post(COMPLETE, 0, false, player);
        }

        public void onAudioPlayerBuffering(WrappedAudioPlayer player, boolean on) {
            if (player == audio && on != buffering) {
                buffering = on;
                fire(ON_BUFFERING, Boolean.valueOf(on));
            }
        }

        public void onAudioPlayerError(WrappedAudioPlayer player) {
            if (player == audio) post(ERROR, 0, false, player);
        }
    };

    private PlaybackSequencer.Listener sequencerListener = new PlaybackSequencer.Listener() {
        public void onSequencerHasCurrent(Song song, SongSourceModel source) {
            int req, index;
            synchronized (RDIOPlayer.this) {
                if (waiting == null || waiting != source) return;
                waiting = null;
                req = request;
                index = waitingIndex;
            }
            synchronized (sequencer) {
                setCurrent(source, index);
            }
            launch(req, true, true);
        }
    };

    // A source that loads with nothing to play, or fails, leaves the player stopped. The check
    // waits for the event queue, so the sequencer has handled the same load first.
    private Model.Listener sourceWatcher = new Model.Listener() {
        public void onModelStartedLoading(Model model) {
        }

        public void onModelLoaded(Model model) {
            sourceDone(model);
        }

        public void onModelError(Model model) {
            sourceDone(model);
        }
    };

    private void sourceDone(final Model model) {
        model.removeListener(sourceWatcher);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                boolean failed = sequencer.getCurrentSong() == null;
                synchronized (RDIOPlayer.this) {
                    failed &= waiting == model;
                }
                if (failed) {
                    Log.warning(TAG, "Nothing to play in " + model);
                    stop();
                    fireCurrent();
                }
            }
        });
    }

    private class Task extends PlayerThread.PlayerRunnable {
        private int op, value;
        private boolean manual;
        private WrappedAudioPlayer player;

        // Only song starts may be dropped or interrupted by a newer request.
        Task(int op, int value, boolean manual, WrappedAudioPlayer player) {
            super(op == START, op == START);
            this.op = op;
            this.value = value;
            this.manual = manual;
            this.player = player;
        }

        public void run() throws Exception {
            // An interrupt meant for the task before must not cut this one short.
            Thread.interrupted();
            WrappedAudioPlayer a = audio;
            try {
                switch (op) {
                    case START:
                        begin(value, manual);
                        break;
                    case RESUME:
                        if (a != null && !loading && state != PLAYING) startAudio(a);
                        break;
                    case PAUSE:
                        if (a != null && !loading && state == PLAYING) {
                            a.pause();
                            setState(PAUSED);
                        }
                        break;
                    case SEEK:
                        if (a != null) a.seekTo(value);
                        break;
                    case STOP:
                        releaseAudio();
                        if (!loading) setState(STOPPED);
                        break;
                    case COMPLETE:
                        if (player == a) {
                            report(FINISHED, audioSong, 0);
                            releaseAudio();
                            advance(true, false);
                        }
                        break;
                    case ERROR:
                        if (player == a) {
                            releaseAudio();
                            setState(STOPPED);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.error(TAG, "Player task " + op + " failed", e);
                releaseAudio();
                setState(STOPPED);
            }
        }
    }
}
