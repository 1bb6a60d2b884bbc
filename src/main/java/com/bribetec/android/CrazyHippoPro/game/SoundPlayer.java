/*
 * Drives two things: a static sound command queue kept per channel and, per instance, the stepping
 * and drawing of one Sprite animation track. Callers queue numbered commands (prefetch, release,
 * play, stop, pause, resume) through playSound and the request methods. processQueue later drains
 * every channel's ring buffer and applies them to ClipPlayer objects built from byte data stored
 * by loadData. init must run first, since it makes every queue and channel array and sets ready,
 * which most calls check; draining happens on a background thread in run when
 * Settings.soundThreaded is set, otherwise through resume or updateAll. An instance is given a
 * Sprite, picks a track with playTrack, moves through frames with advance and renders the current
 * frame with draw.
 */
package com.bribetec.android.CrazyHippoPro.game;

import java.io.ByteArrayInputStream;

final class SoundPlayer
implements Runnable {
    private boolean finished;
    int y;
    static int volume;
    private static int tickRate;
    int cycle;
    private static int noTrack;
    int x;
    Sprite sprites;
    /**
     * Clip swapped onto the sprite for this instance's draw only; -1 leaves the sprite's clip as
     * it is.
     */
    int clipIndex;
    /**
     * Repeats left after the current pass, set to loops - 1 by playTrack; 0 means the last pass
     * and any negative value never runs out.
     */
    private int loopCount;
    private int elapsed;
    /**
     * Milliseconds per sprite duration unit, copied from tickRate on each playTrack.
     */
    private int frameTicks;
    int frameIndex;
    private int savedValue;
    int trackId;
    private static final int channelCount;
    private static SoundPlayer instance;
    private static Thread thread;
    private static ClipPlayer[] players;
    /**
     * Sound slot loaded on each channel, -1 when none; startChannel uses it to avoid rebuilding a
     * player for the same sound.
     */
    private static int[] channelSounds;
    private static int[] channelPriorities;
    /**
     * Per channel: 0 no player, 1 player realized but stopped, 2 started, 3 paused by a pause
     * command.
     */
    private static int[] channelStates;
    private static int[] channelParams;
    private static int[] channelLoops;
    /**
     * One ring buffer per channel of Settings.stride entries of five ints each: the command, then
     * four arguments; a command of 0 marks a cancelled entry.
     */
    private static int[] commandQueue;
    private static int[] queueHeads;
    private static int[] queueCounts;
    /**
     * The five command ints copied by dequeueCommand, plus at index 5 the queue count seen before
     * the copy.
     */
    private static int[] currentCommand;
    private static boolean paused;
    private static boolean ready;
    private static byte[][] soundData;
    private static int soundSlots;
    /**
     * Set while processQueue runs in threaded mode, so that a second caller returns at once
     * instead of draining at the same time.
     */
    private static volatile boolean updating;
    private static final int limit;
    private static short[] indexTable;
    private static short[] stepTable;
    private static ClipPlayer[] fallbackPlayers;
    private static boolean unusedFlag;
    private static int[] clipTypeIds;

    SoundPlayer() {
        this.reset();
    }

    SoundPlayer(Sprite sprites, int x, int y) {
        // setSprites leaves trackId at -1 here, so nothing advances or draws until playTrack picks
        // a track.
        this.reset();
        this.x = x;
        this.y = y;
        this.setSprites(sprites);
    }

    static void noop(int ignored) {
    }

    private static void stopChannel(int ch) {
        if (!Settings.audioEnabled) return;
        if (!ready) return;
        // Releases the channel's player and marks the channel empty, so the next startChannel for
        // it builds a fresh player from soundData.
        ClipPlayer cp = players[ch];
        if (cp != null) {
            cp.stop();
            cp.deallocate();
            players[ch].close();
            players[ch] = null;
            if (Settings.gcEnabled) {
                System.gc();
            }
        }
        channelStates[ch] = 0;
        channelSounds[ch] = -1;
    }

    private int frameDuration() {
        // Sprite duration units times frameTicks; e.g. duration 2 with gridRows 10 gives tickRate
        // 100 and a result of 200. With no track the result is 0.
        return this.trackId < 0 ? 0 : this.sprites.getDuration(this.trackId, this.frameIndex) * this.frameTicks;
    }

    private static final int channelOffset(int ch, int pos) {
        // Each channel owns stride consecutive entries of five ints; e.g. stride 4, ch 1, pos 2
        // gives 20 + 10 = 30.
        return Settings.stride * ch * 5 + pos * 5;
    }

    private static void startChannel(int ch, int soundIdx, int priority) {
        if (!Settings.audioEnabled) return;
        // a playing channel is only taken over by a request whose value does not exceed the stored one
        if (channelStates[ch] == 2 && channelPriorities[ch] < priority) return;
        // The same sound already loaded keeps its player, so a play of it while the state is 2
        // leaves the clip running instead of restarting it.
        if (channelSounds[ch] == soundIdx && channelStates[ch] != 0) return;
        SoundPlayer.stopChannel(ch);
        if (players[ch] == null) {
            // An unloaded slot leaves the channel empty in state 0, which makes a following play
            // on it do nothing.
            if (soundData[soundIdx] == null) return;
            players[ch] = ClipPlayerFactory.create(new ByteArrayInputStream(soundData[soundIdx]), cGame.getRawString(clipTypeIds[soundIdx]));
        }
        if (players[ch] == null) return;
        // The player is made ready here so that the play step only has to start it; state 1 is
        // what case 3 requires before starting.
        players[ch].prefetch();
        players[ch].realize();
        channelStates[ch] = 1;
        channelSounds[ch] = soundIdx;
    }

    /**
     * playLoops becomes the play command's loop count; its stored priority is always 0 and its
     * parameter 100. detune and panning are not used.
     */
    static void playSound(int ch, int soundIdx, int playLoops, int detune, int panning) {
        if (!Settings.audioEnabled) return;
        if (soundIdx < 0) return;
        // Only queued; the clip starts when processQueue next drains channel ch.
        SoundPlayer.queueCommand(ch, 3, soundIdx, 0, 100, playLoops);
    }

    private static synchronized void dequeueCommand(int ch, int[] out) {
        // out[5] gets the count before removal, so a positive value means out[0..4] holds a
        // command, while 0 means the queue was empty and out[0..4] is untouched.
        out[5] = queueCounts[ch];
        if (queueCounts[ch] <= 0) return;
        int offset = SoundPlayer.channelOffset(ch, queueHeads[ch]);
        System.arraycopy(commandQueue, offset, out, 0, 5);
        queueHeads[ch] = SoundPlayer.wrapIndex(queueHeads[ch] + 1);
        queueCounts[ch]--;
    }

    /**
     * soundIdx is not range checked; init makes 13 slots. The clipTypeId argument is kept as the
     * lookup value passed to cGame.getRawString when the player is built.
     */
    static void loadData(byte[] data, int clipTypeId, int soundIdx, boolean repeat, int channel) {
        if (!Settings.audioEnabled) return;
        if (!ready) return;
        if (data == null) return;
        if (data.length <= 0) return;
        // Stored only; the next startChannel for this slot builds a player from it, unless a
        // channel already holds this sound.
        soundData[soundIdx] = data;
        clipTypeIds[soundIdx] = clipTypeId;
    }

    static boolean hasData(int soundIdx) {
        // A slot counts as loaded through its byte data or, failing that, through a player in
        // fallbackPlayers.
        if (soundData != null && soundIdx < soundData.length && soundData[soundIdx] != null) return true;
        return fallbackPlayers != null && soundIdx < fallbackPlayers.length && fallbackPlayers[soundIdx] != null;
    }

    /**
     * Without Settings.soundThreaded no thread is started, and queued commands only run when resume or
     * updateAll drains them.
     */
    static void init(int detune) {
        if (!Settings.audioEnabled) return;
        players = new ClipPlayer[channelCount];
        channelSounds = new int[channelCount];
        channelPriorities = new int[channelCount];
        channelStates = new int[channelCount];
        channelParams = new int[channelCount];
        channelLoops = new int[channelCount];
        commandQueue = new int[channelCount * Settings.stride * 5];
        queueHeads = new int[channelCount];
        queueCounts = new int[channelCount];
        currentCommand = new int[6];
        int i = 0;
        while (i < channelCount) {
            channelSounds[i] = -1;
            queueHeads[i] = 0;
            queueCounts[i] = 0;
            ++i;
        }
        soundSlots = 13;
        soundData = new byte[13][];
        clipTypeIds = new int[soundSlots];
        volume = 100;
        ready = true;
        if (!Settings.soundThreaded) return;
        instance = new SoundPlayer();
        thread = new Thread(instance);
        thread.start();
    }

    private static synchronized void enqueue(int ch, int cmd, int data1, int data2, int data3, int data4) {
        if (!ready) return;
        int head = queueHeads[ch];
        int count = queueCounts[ch];
        // tail is the free entry after the last queued one; e.g. stride 4, head 3 and count 2 give
        // wrapIndex(5) = 1.
        int tail = SoundPlayer.wrapIndex(head + count);
        // cancel earlier queued copies of this command; prefetch and play keep those with a smaller second argument
        int i = 0;
        while (i < count) {
            int ring = SoundPlayer.wrapIndex(tail - i - 1);
            int slot = SoundPlayer.channelOffset(ch, ring);
            if (commandQueue[slot] == cmd && (cmd != 3 && cmd != 1 || commandQueue[slot + 2] >= data2)) {
                // e.g. a queued play with priority 5 is cleared by a new play with priority 3 or 5
                // but kept against one with priority 7. Cleared entries stay in the count and are
                // later dequeued as no-ops through the default case.
                commandQueue[slot] = 0;
            }
            ++i;
        }
        int offset = SoundPlayer.channelOffset(ch, tail);
        commandQueue[offset] = cmd;
        commandQueue[offset + 1] = data1;
        commandQueue[offset + 2] = data2;
        commandQueue[offset + 3] = data3;
        commandQueue[offset + 4] = data4;
        queueCounts[ch]++;
    }

    static void resume() {
        // Unthreaded, resume simply drains the queues on the caller's thread.
        if (!Settings.soundThreaded) {
            SoundPlayer.processQueue();
            return;
        }
        if (thread == null) return;
        Thread thread = SoundPlayer.thread;
        if (thread.isAlive()) return;
        SoundPlayer.thread.start();
    }

    static void unload(int soundIdx) {
        if (!Settings.audioEnabled) return;
        if (!ready) return;
        if (soundIdx < 0) return;
        // Players already built from this data stay until their channel is released.
        soundData[soundIdx] = null;
        if (!Settings.gcEnabled) return;
        System.gc();
    }

    private static void queueCommand(int ch, int cmd, int data1, int data2, int data3, int data4) {
        SoundPlayer.enqueue(ch, cmd, data1, data2, data3, data4);
    }

    static void updateAll() {
        // Nothing happens unless Settings.showScores is set. Then a stop is queued on every
        // channel and the queues are drained here: at once when unthreaded, and when threaded only
        // once cGame.destroyed is set, in which case processQueue runs twice. Any exception is
        // swallowed, so the caller never sees one.
        boolean enabled = Settings.showScores;
        try {
            if (!enabled) return;
            int ch = 0;
            while (ch < channelCount) {
                SoundPlayer.requestStop(ch);
                ++ch;
            }
            if (!Settings.soundThreaded) {
                SoundPlayer.resume();
            } else if (cGame.destroyed) {
                SoundPlayer.processQueue();
            }
            if (!Settings.soundThreaded) return;
            if (!cGame.destroyed) return;
            SoundPlayer.processQueue();
        }
        catch (Exception e) {
        }
    }

    static final void requestStop(int ch) {
        if (!Settings.audioEnabled) return;
        SoundPlayer.sendCommand(ch, 4);
    }

    private static void processQueue() {
        if (!Settings.audioEnabled) return;
        if (!ready) return;
        if (Settings.soundThreaded) {
            synchronized (SoundPlayer.class) {
                // In threaded mode only one drain runs at a time; the flag is cleared at the end.
                if (updating) return;
                updating = true;
            }
        }
        int ch = 0;
        while (ch < channelCount) {
            SoundPlayer.dequeueCommand(ch, currentCommand);
            if (currentCommand[5] > 0) {
                // A channel marked as playing whose player is no longer started is dropped to 1
                // first, so a finished clip can be replayed and no longer blocks a new request
                // through the priority check in startChannel.
                if (channelStates[ch] == 2) {
                    boolean playing = false;
                    try {
                        playing = SoundPlayer.isPlaying(ch);
                    }
                    catch (Exception e) {
                    }
                    if (!playing) {
                        channelStates[ch] = 1;
                    }
                }
                // Runs each queued command of this channel and then dequeues the next; the loop
                // ends when dequeueCommand reports a count of 0. An exception from one command is
                // swallowed, so later commands still run.
                while (currentCommand[5] > 0) {
                    try {
                        switch (currentCommand[0]) {
                            // Prefetch: builds and realizes the player without starting it.
                            case 1: {
                                SoundPlayer.startChannel(ch, currentCommand[1], currentCommand[2]);
                                break;
                            }
                            case 2: {
                                // Releases the player entirely.
                                SoundPlayer.stopChannel(ch);
                                break;
                            }
                            case 3: {
                                int soundIdx = currentCommand[1];
                                int priority = currentCommand[2];
                                int loops = currentCommand[4];
                                int param = currentCommand[3];
                                // Nothing starts once cGame.destroyed is set.
                                if (Settings.audioEnabled && !cGame.destroyed) {
                                    SoundPlayer.startChannel(ch, soundIdx, priority);
                                    if (!cGame.destroyed && channelStates[ch] == 1 && players[ch] != null) {
                                        // A loop count of 0 from playSound is passed to the player
                                        // as -1; any other value is passed as it is.
                                        if (loops == 0) {
                                            players[ch].setLoopCount(-1);
                                        } else {
                                            players[ch].setLoopCount(loops);
                                        }
                                        // With rewindOnPlay, a reused player starts from the
                                        // beginning instead of where it was stopped.
                                        if (Settings.rewindOnPlay) {
                                            players[ch].setMediaTime(0L);
                                        }
                                        players[ch].start();
                                        channelStates[ch] = 2;
                                        channelParams[ch] = param;
                                        channelLoops[ch] = loops;
                                        channelPriorities[ch] = priority;
                                        channelSounds[ch] = soundIdx;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                // A stop keeps the player, so a later play of the same sound
                                // reuses it through the early return in startChannel.
                                if (players[ch] != null) {
                                    players[ch].stop();
                                    channelStates[ch] = 1;
                                }
                                break;
                            }
                            case 5: {
                                // Pause acts only on state 2 and resume only on state 3, so a
                                // resume after a plain stop does nothing.
                                if (channelStates[ch] == 2 && players[ch] != null) {
                                    players[ch].stop();
                                    channelStates[ch] = 3;
                                }
                                break;
                            }
                            case 6: {
                                if (channelStates[ch] == 3 && players[ch] != null) {
                                    players[ch].start();
                                    channelStates[ch] = 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (Exception exception) {}
                    SoundPlayer.dequeueCommand(ch, currentCommand);
                }
            }
            ++ch;
        }
        // updating is only set in threaded mode, so only then is it cleared.
        if (!Settings.soundThreaded) return;
        updating = false;
    }

    static final void requestPause(int ch) {
        if (!Settings.audioEnabled) return;
        SoundPlayer.sendCommand(ch, 5);
    }

    static final void requestResume(int ch) {
        if (!Settings.audioEnabled) return;
        SoundPlayer.sendCommand(ch, 6);
    }

    static void setVolume(int arg) {
        if (!Settings.audioEnabled) return;
        if (!ready) return;
        volume = arg;
        // the level is only stored; the players are left unchanged
        int ch = 0;
        try {
            for (; ch < channelCount; ch++) {
                int param = channelParams[ch];
                if (Settings.audioEnabled && ready && players[ch] == null) {}
            }
        }
        catch (Exception e) {
        }
    }

    private static final void sendCommand(int ch, int cmd) {
        SoundPlayer.queueCommand(ch, cmd, -1, -1, -1, -1);
    }

    private static final int wrapIndex(int index) {
        // Brings index into 0..stride-1 by repeated steps; e.g. stride 4 maps 5 to 1 and -1 to 3.
        while (index >= Settings.stride) {
            index -= Settings.stride;
        }
        while (index < 0) {
            index += Settings.stride;
        }
        return index;
    }

    protected static boolean isPlaying(int ch) {
        if (!Settings.audioEnabled) return false;
        if (!ready) return false;
        if (ch >= channelCount) return false;
        ClipPlayer cp = players[ch];
        if (cp == null) return false;
        // 400: started state
        return cp.getState() == 400;
    }

    final void reset() {
        this.y = 0;
        this.x = 0;
        this.frameIndex = 0;
        this.cycle = 0;
        this.trackId = noTrack;
        this.sprites = null;
        this.clipIndex = -1;
        // finished set to true lets the next playTrack take a track even if it equals the current
        // one.
        this.finished = true;
        this.elapsed = 0;
        this.loopCount = 1;
        if (!Settings.stereoPan) return;
        this.savedValue = -1;
    }

    final void advance(int ticks) {
        if (this.finished) return;
        if (this.trackId < 0) return;
        int dur = this.frameDuration();
        if (Settings.haltOnZeroDuration) {
            // A zero duration would keep elapsed >= dur true forever. With haltOnZeroDuration set,
            // stepping stops at such a frame.
            if (dur == 0) return;
        }
        // Whole frames are consumed before this call's ticks are added, so those ticks count from
        // the next call; e.g. frames of 200 with elapsed 450 step two frames, leave 50, and then
        // ticks are added.
        while (this.elapsed >= dur) {
            this.elapsed -= dur;
            // Past the last frame, a loopCount of 0 ends the animation on that last frame, a
            // positive one is decremented and the track restarts at frame 0, and a negative one
            // restarts with no end.
            if (this.frameIndex < this.sprites.getFrameCount(this.trackId) - 1) {
                ++this.frameIndex;
            } else {
                if (this.loopCount == 0) {
                    this.finished = true;
                    break;
                }
                if (this.loopCount > 0) {
                    int n = this.loopCount;
                    this.loopCount = n - 1;
                }
                this.frameIndex = 0;
            }
            dur = this.frameDuration();
            if (!Settings.haltOnZeroDuration) continue;
            if (dur != 0) continue;
            break;
        }
        this.elapsed += ticks;
    }

    final void setSprites(Sprite anim) {
        this.sprites = anim;
        if (anim != null) {
            this.playTrack(noTrack, -1);
            return;
        }
        this.trackId = noTrack;
    }

    final boolean isDone() {
        // No track counts as done, and a track that loops with no end never does.
        if (this.trackId < 0) return true;
        if (this.loopCount < 0) return false;
        return this.finished;
    }

    final void draw() {
        if (this.trackId < 0) return;
        // Unless drawWhenFinished is set, a finished animation draws nothing.
        if (!Settings.drawWhenFinished) {
            if (this.finished) return;
        }
        if (Settings.stereoPan) {
            if (Settings.stereoPan) {
                // savedValue, when set, is written to cGame.effectParams[12][1], and that entry is
                // marked dirty before drawing.
                if (this.savedValue != -1) {
                    cGame.markDirty(12, false);
                    int n = this.savedValue;
                    cGame.effectParams[12][1] = n;
                }
            }
        }
        if (this.clipIndex != -1) {
            // The sprite's own clip is replaced only for this draw and restored afterwards, so
            // other users of the sprite keep theirs.
            int clip = this.sprites.getClip();
            this.sprites.setClip(this.clipIndex);
            this.sprites.draw(cGame.graphics, this.trackId, this.frameIndex, this.x, this.y, this.cycle, 0, 0);
            this.sprites.setClip(clip);
        } else {
            this.sprites.draw(cGame.graphics, this.trackId, this.frameIndex, this.x, this.y, this.cycle, 0, 0);
        }
        if (!Settings.stereoPan) return;
        cGame.dirtyMask &= ~0x1f7e0;
    }

    final void playTrack(int next, int loops) {
        // Asking for the running track again is ignored, so it is not restarted; once it has
        // finished, the same track can be played again.
        if (!this.finished) {
            if (next == this.trackId) return;
        }
        this.trackId = next;
        this.frameTicks = tickRate;
        this.setFrame(0);
        // loops counts passes: e.g. 1 gives loopCount 0 and one pass before finishing, 3 gives 2,
        // and 0 or less gives a negative count and endless looping.
        this.loopCount = loops - 1;
        this.finished = false;
    }

    final int setFrame(int frame) {
        if (this.trackId < 0) {
            return -1;
        }
        int dur = -1;
        // With cached true, dur is the track's frame count, and frame is reduced by it while it is
        // larger; e.g. count 4 and frame 9 give 5 and then 1.
        boolean cached = true;
        if (this.trackId >= 0) {
            if (cached) {
                dur = this.sprites.getFrameCount(this.trackId);
            } else {
                int i = 0;
                dur = 0;
                while (i < this.sprites.getFrameCount(this.trackId)) {
                    dur += this.sprites.getDuration(this.trackId, i);
                    ++i;
                }
            }
        }
        while (frame > dur) {
            frame -= dur;
        }
        this.frameIndex = frame;
        // elapsed restarts so that the new frame gets its full duration.
        this.elapsed = 0;
        return frame;
    }

    @Override
    public final void run() {
        while (thread != null) {
            SoundPlayer.processQueue();
            try {
                // Polls the queues about fpsLimit times a second; e.g. fpsLimit 20 sleeps 50 ms
                // between drains.
                Thread.sleep(1000 / Settings.fpsLimit);
            }
            catch (Exception e) {
            }
        }
    }

    static {
        // Milliseconds per sprite duration unit; e.g. gridRows 10 gives 100.
        tickRate = 1000 / Settings.gridRows;
        noTrack = -1;
        // channelCount sets the size of every per-channel array made in init.
        channelCount = Settings.retryCount;
        paused = false;
        indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        unusedFlag = false;
        limit = 18;
    }
}
