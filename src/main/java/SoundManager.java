/*
 * Combines two jobs. An instance plays a frame animation from a SpriteSheet: selectAnim picks a
 * sequence, advance spends elapsed time against per-frame durations, and render paints the current
 * frame at offsetX, offsetY. The static part is a sound queue: initialize allocates per-channel
 * state and starts a thread that calls processQueue every 40 ms, loadSound stores sound bytes by
 * id, and playSound, stopChannel, pauseChannel and resumeChannel only enqueue commands that the
 * thread later turns into javax.microedition.media Player calls. enqueue and dequeue are
 * synchronized on the class, and nothing is queued or loaded before initialize sets ready.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable
{
    int offsetX;
    int offsetY;
    private int pending;
    private SpriteSheet source;
    int index;
    /**
     * Index of the current frame within the selected sequence.
     */
    private int frame;
    /**
     * Time carried toward the current frame's duration, in the units of advance's elapsed
     * argument.
     */
    private int accumulator;
    /**
     * Loops still allowed at the end of the sequence: 0 stops on the last frame, a positive value
     * counts down, and a negative one (selectAnim sets -2) repeats forever.
     */
    private int loopsLeft;
    /**
     * Starts true and is set again when a loop count of 0 runs out; advance does nothing while it
     * is set.
     */
    private boolean stopped;
    /**
     * When not -1, render turns BaseCanvas option 11 off and applies this setting before each
     * paint.
     */
    private int pendingId;
    /**
     * Each unit of a sheet's frame time counts as 40 of advance's time units, so a frame time of 3
     * lasts 120.
     */
    private static int tickMillis = 40;
    /**
     * -1 paints with the sheet's own palette; any other value is swapped in for one paint and then
     * restored.
     */
    private int paletteOverride;
    private static int NONE = -1;
    /**
     * Number of player channels; every per-channel array and the queue are sized from it, so with
     * 1 the queue ring holds a single five-int entry.
     */
    private static final int channelCount;
    static int masterVolume;
    private static int slotCount;
    /**
     * Set by initialize after allocation; the public entry points check it, directly or through
     * enqueue or processQueue, before touching the static arrays.
     */
    private static boolean ready;
    /**
     * Sound bytes and resource types indexed by sound id; initialize sizes both to 27.
     */
    private static byte[][] dataBlocks;
    private static int[] dataTypes;
    private static boolean enabled;
    private static Player[] players;
    /**
     * Per-channel record of the live Player: the sound id it was built from (-1 for none), plus
     * the priority, state code, volume and loop count of the last started play.
     */
    private static int[] playerSource;
    private static int[] playerPriority;
    private static int[] playerState;
    private static int[] playerVolume;
    private static int[] playerLoopCount;
    private static Thread thread;
    private static SoundManager instance;
    /**
     * Ring of queued commands, five ints per entry: command, sound id, priority, volume, loop
     * count. Commands: 0 no-op, 1 prepare, 2 release, 3 play, 4 stop, 5 pause, 6 resume.
     */
    private static int[] queue;
    /**
     * Start of the ring and number of queued entries, per channel.
     */
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Set while processQueue runs; a second call that sees it set returns at once.
     */
    private static boolean dispatching;
    /**
     * Scratch entry filled by dequeue: five command ints plus the queue count in index 5.
     */
    private static int[] pendingCommand;
    private static short[] adpcmIndexTable;
    private static short[] adpcmStepTable;

    static
    {
        channelCount = 1;
        enabled = false;
        adpcmIndexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        adpcmStepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    }

    SoundManager()
    {
        this.initFields();
    }

    /**
     * Creates an animation at (x, y) on sheet; setSource leaves it with no sequence selected until
     * selectAnim is called.
     */
    SoundManager(final SpriteSheet sheet, final int x, final int y)
    {
        this.initFields();
        this.offsetX = x;
        this.offsetY = y;
        this.setSource(sheet);
    }

    private void initFields()
    {
        this.offsetX = 0;
        this.offsetY = 0;
        // NONE (-1) marks "no sequence selected"; render, advance and getCurrentFrame all bail
        // out on it.
        this.index = SoundManager.NONE;
        this.frame = 0;
        this.source = null;
        this.pending = 0;
        this.accumulator = 0;
        this.loopsLeft = 1;
        this.paletteOverride = -1;
        this.stopped = true;
        this.pendingId = -1;
    }

    /**
     * With a sheet, selectAnim(NONE) keeps index at -1 but clears stopped and sets loopsLeft to
     * -2; with null, only index is cleared.
     */
    final void setSource(final SpriteSheet sheet)
    {
        if ((this.source = sheet) != null)
        {
            this.selectAnim(SoundManager.NONE, -1);
        }
        else
        {
            this.index = SoundManager.NONE;
        }
    }

    final void selectAnim(final int anim, final int n)
    {
        // A repeat call with the sequence already running leaves its frame and timing untouched.
        if (!this.stopped && anim == this.index)
        {
            return;
        }
        this.index = anim;
        int startFrame = 0;
        // For a negative anim, frame and accumulator keep their old values; otherwise playback
        // restarts at frame 0 with nothing carried over.
        if (this.index >= 0)
        {
            final int frameCount = this.source.getAnimFrameCount(this.index);
            while (startFrame > frameCount)
            {
                startFrame -= frameCount;
            }
            this.frame = startFrame;
            this.accumulator = 0;
        }
        this.loopsLeft = -2;
        this.stopped = false;
    }

    /**
     * Maps the current position to the sheet's frame id through getAnimFrame; -1 when there is no
     * sheet or no sequence.
     */
    final int getCurrentFrame()
    {
        if (this.source == null || this.index == SoundManager.NONE)
        {
            return -1;
        }
        return this.source.getAnimFrame(this.index, this.frame);
    }

    /**
     * Sheet frame time times tickMillis, or 0 with no sequence; a 0 makes advance stop spending
     * time.
     */
    private int getFrameDuration()
    {
        if (this.index >= 0)
        {
            return this.source.getAnimFrameTime(this.index, this.frame) * SoundManager.tickMillis;
        }
        return 0;
    }

    final void render()
    {
        if (this.index < 0)
        {
            return;
        }
        // Runs before the paint so the setting is in force for it.
        if (this.pendingId != -1)
        {
            BaseCanvas.setOption(11, false);
            BaseCanvas.applySetting(this.pendingId);
        }
        if (this.paletteOverride != -1)
        {
            // The sheet's palette is saved and restored around the paint so other users of the
            // same sheet keep theirs.
            final int savedPalette = this.source.getPalette();
            this.source.setPalette(this.paletteOverride);
            this.source.paintAnimFrame(BaseCanvas.graphics, this.index, this.frame, this.offsetX, this.offsetY, 0, 0, 0);
            this.source.setPalette(savedPalette);
        }
        else
        {
            this.source.paintAnimFrame(BaseCanvas.graphics, this.index, this.frame, this.offsetX, this.offsetY, 0, 0, 0);
        }
        // Clears the bits in mask 0x1de0 of BaseCanvas.renderFlags after every paint.
        BaseCanvas.renderFlags &= ~0x1de0;
    }

    /**
     * Time passed in elapsed is added after frames are consumed, so it takes effect on the next call. On
     * the last frame, a loop count of 0 stops playback there.
     */
    final void advance(int elapsed)
    {
        if (this.stopped || this.index < 0)
        {
            return;
        }
        int duration;
        // A zero duration would make the loop below spin forever, so advance returns here without
        // adding elapsed.
        if ((duration = this.getFrameDuration()) == 0)
        {
            return;
        }
        // Example: frame durations of 120 and an accumulator of 250 step two frames and keep 10;
        // elapsed is then added for the next call.
        while (this.accumulator >= duration)
        {
            this.accumulator -= duration;
            if (this.frame < this.source.getAnimFrameCount(this.index) - 1)
            {
                ++this.frame;
            }
            else
            {
                if (this.loopsLeft == 0)
                {
                    this.stopped = true;
                    break;
                }
                if (this.loopsLeft > 0)
                {
                    --this.loopsLeft;
                }
                this.frame = 0;
            }
            // Same zero guard for the frame just reached, for the same reason.
            if ((duration = this.getFrameDuration()) == 0)
            {
                break;
            }
        }
        this.accumulator += elapsed;
    }

    /**
     * Wraps an index into a ring of size 1 by unit steps, so any value maps to 0: both 3 and -2
     * give 0, and large values take as many steps as their size.
     */
    private static final int normalizeIndex(int ringIndex)
    {
        while (ringIndex >= 1)
        {
            ringIndex -= 1;
        }
        while (ringIndex < 0)
        {
            ++ringIndex;
        }
        return ringIndex;
    }

    /**
     * Start of an entry in queue: five ints per channel plus five per slot, so channel 0, slot 0
     * gives 0.
     */
    private static final int slotOffset(final int queueChannel, final int queueSlot)
    {
        return queueChannel * 5 + queueSlot * 5;
    }

    /**
     * Writes the command at head + count and increments the count; before initialize it returns
     * without queuing.
     */
    private static synchronized void enqueue(final int channel, final int command, final int sourceId, final int priority, final int volume, final int loopCount)
    {
        if (!SoundManager.ready)
        {
            return;
        }
        final int head = SoundManager.queueHead[channel];
        final int count = SoundManager.queueCount[channel];
        final int tail = normalizeIndex(head + count);
        // Clear queued entries of the same command that the new one supersedes
        for (int n = 0; n < count; ++n)
        {
            // Walks from the newest entry back to the oldest.
            final int offset = slotOffset(channel, normalizeIndex(tail - n - 1));
            // Earlier entries with the same command are turned into no-ops (command 0). Commands 1
            // and 3 are cleared only when their priority is at least the new one.
            if (SoundManager.queue[offset] == command && (command != 3 && command != 1 || SoundManager.queue[offset + 2] >= priority))
            {
                SoundManager.queue[offset] = 0;
            }
        }
        // The new entry goes at the tail even when older ones were zeroed; zeroed entries stay
        // queued and fall through processQueue's switch, which has no case 0.
        final int offset = slotOffset(channel, tail);
        SoundManager.queue[offset] = command;
        SoundManager.queue[offset + 1] = sourceId;
        SoundManager.queue[offset + 2] = priority;
        SoundManager.queue[offset + 3] = volume;
        SoundManager.queue[offset + 4] = loopCount;
        ++SoundManager.queueCount[channel];
    }

    private static void enqueueCommand(final int channel, final int command, final int sourceId, final int priority, final int volume, final int loopCount)
    {
        enqueue(channel, command, sourceId, priority, volume, loopCount);
    }

    /**
     * Queues a command that needs no sound id, priority, volume or loop count; all four are passed
     * as -1.
     */
    private static final void enqueueOp(final int channel, final int command)
    {
        enqueueCommand(channel, command, -1, -1, -1, -1);
    }

    /**
     * entry[5] receives the count before removal. Callers treat a value above 0 as "entry[0..4]
     * now holds a command".
     */
    private static synchronized void dequeue(final int channel, final int[] entry)
    {
        entry[5] = SoundManager.queueCount[channel];
        if (SoundManager.queueCount[channel] > 0)
        {
            // Copies the oldest entry out, then advances the head and drops the count, all under
            // the class lock shared with enqueue.
            final int offset = slotOffset(channel, SoundManager.queueHead[channel]);
            System.arraycopy(SoundManager.queue, offset, entry, 0, 5);
            SoundManager.queueHead[channel] = normalizeIndex(SoundManager.queueHead[channel] + 1);
            --SoundManager.queueCount[channel];
        }
    }

    /**
     * Allocates per-channel arrays of length channelCount and a queue of channelCount entries,
     * marks every channel's source as -1, fixes the sound table at 27 ids and sets master volume
     * to 100.
     */
    static void initialize(final int requestedSlots)
    {
        SoundManager.playerSource = new int[SoundManager.channelCount];
        SoundManager.playerPriority = new int[SoundManager.channelCount];
        SoundManager.playerState = new int[SoundManager.channelCount];
        SoundManager.playerVolume = new int[SoundManager.channelCount];
        SoundManager.playerLoopCount = new int[SoundManager.channelCount];
        SoundManager.players = new Player[SoundManager.channelCount];
        SoundManager.queue = new int[SoundManager.channelCount * 5];
        SoundManager.queueHead = new int[SoundManager.channelCount];
        SoundManager.queueCount = new int[SoundManager.channelCount];
        SoundManager.pendingCommand = new int[6];
        for (int i = 0; i < SoundManager.channelCount; ++i)
        {
            SoundManager.playerSource[i] = -1;
            SoundManager.queueHead[i] = 0;
            SoundManager.queueCount[i] = 0;
        }
        SoundManager.dataBlocks = new byte[(SoundManager.slotCount = 27)][];
        SoundManager.dataTypes = new int[SoundManager.slotCount];
        SoundManager.masterVolume = 100;
        // ready is set before the thread starts, so its first processQueue pass does not return
        // early.
        SoundManager.ready = true;
        SoundManager.instance = new SoundManager();
        (SoundManager.thread = new Thread(SoundManager.instance)).start();
    }

    /**
     * Negative ids and missing or empty resources are ignored. Otherwise the bytes and the
     * resource type are stored under id soundId, replacing any earlier entry.
     */
    static void loadSound(final String pack, final int soundId, final boolean b)
    {
        if (!SoundManager.ready)
        {
            return;
        }
        if (soundId < 0)
        {
            return;
        }
        // Opens pack, then loads entry soundId; the type is taken from BaseCanvas.lastResourceType
        // straight after the load and is later passed to BaseCanvas.getMimeType in prepare.
        BaseCanvas.openPack(pack);
        final byte[] resource;
        final byte[] data = resource = BaseCanvas.loadResource(soundId);
        final int resourceType = BaseCanvas.lastResourceType;
        int slot = 0;
        byte[] slotData = null;
        int slotType = 0;
        final int id = soundId;
        slotData = data;
        slotType = resourceType;
        slot = id;
        if (!SoundManager.ready)
        {
            return;
        }
        if (slotData == null || slotData.length <= 0)
        {
            return;
        }
        SoundManager.dataBlocks[slot] = slotData;
        SoundManager.dataTypes[slot] = slotType;
    }

    /**
     * Always queues on channel 0. The queued entry holds source soundId, priority, volume and loop
     * count loopCount. A zero volume plays nothing, and a zero loop count means loop forever.
     */
    static void playSound(final int channel, final int soundId, final int loopCount, final int volume, final int priority)
    {
        if (soundId < 0)
        {
            return;
        }
        if (volume == 0)
        {
            return;
        }
        // Command 3 zeroes any queued play whose priority is at least this one; queued plays with
        // a lower priority stay.
        enqueueCommand(0, 3, soundId, priority, volume, loopCount);
    }

    /**
     * Queues a stop (command 4); processQueue stops the Player without releasing it, so a later
     * play of the same id reuses it.
     */
    static final void stopChannel(final int channel)
    {
        enqueueOp(channel, 4);
    }

    /**
     * Queues a pause (command 5) on channel 0 whatever channel is passed; it only acts on a
     * playing player.
     */
    static final void pauseChannel(final int channel)
    {
        enqueueOp(0, 5);
    }

    /**
     * Queues a resume (command 6) on channel 0 whatever channel is passed; it only acts on a
     * paused player.
     */
    static final void resumeChannel(final int channel)
    {
        enqueueOp(0, 6);
    }

    /**
     * Player state codes: 0 none, 1 prefetched or stopped, 2 playing, 3 paused. A playing player
     * whose stored priority is below requestPriority is left alone. The same source already loaded is reused.
     * Otherwise the old player is released and a new one is built from the stored bytes. If no
     * bytes are stored, the state stays 0.
     */
    private static void prepare(final int index, final int sourceId, final int requestPriority) throws IOException, MediaException
    {
        if (SoundManager.playerState[index] == 2 && SoundManager.playerPriority[index] < requestPriority)
        {
            return;
        }
        if (SoundManager.playerSource[index] == sourceId && SoundManager.playerState[index] != 0)
        {
            return;
        }
        // Release comes before building, so a channel holds at most one Player at a time.
        releasePlayer(index);
        if (SoundManager.players[index] == null)
        {
            if (SoundManager.dataBlocks[sourceId] == null)
            {
                return;
            }
            SoundManager.players[index] = Manager.createPlayer(new ByteArrayInputStream(SoundManager.dataBlocks[sourceId]), BaseCanvas.getMimeType(SoundManager.dataTypes[sourceId]));
        }
        if (SoundManager.players[index] == null)
        {
            return;
        }
        // realize then prefetch, in the Player lifecycle order; an exception here propagates to
        // processQueue, which drops the command.
        SoundManager.players[index].realize();
        SoundManager.players[index].prefetch();
        SoundManager.playerState[index] = 1;
        SoundManager.playerSource[index] = sourceId;
    }

    static void setMasterVolume(final int volume)
    {
        if (!SoundManager.ready)
        {
            return;
        }
        SoundManager.masterVolume = volume;
    }

    /**
     * Reads channel 0's VolumeControl level as a percentage of masterVolume: level 50 with
     * masterVolume 100 gives 50, with masterVolume 50 gives 100. Any exception, such as a missing
     * control or a masterVolume of 0, returns 0.
     */
    static int getRelativeVolume(final int channel)
    {
        if (!SoundManager.ready)
        {
            return 0;
        }
        try
        {
            if (SoundManager.players[0] == null)
            {
                return 0;
            }
            return ((VolumeControl)SoundManager.players[0].getControl("VolumeControl")).getLevel() * 100 * 100 / (SoundManager.masterVolume * 100);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Starts the sound thread only when it exists and is not alive.
     */
    static void ensureThreadRunning()
    {
        if (SoundManager.thread != null && !SoundManager.thread.isAlive())
        {
            SoundManager.thread.start();
        }
    }

    /**
     * Drains each channel's queue on the calling thread. Before running commands, a channel
     * recorded as playing (2) whose Player has stopped is set back to 1, so a finished sound can
     * be started again. Each command's exceptions are swallowed so the rest still run; the loop
     * ends when dequeue reports an empty queue.
     */
    private static void processQueue()
    {
        if (!SoundManager.ready)
        {
            return;
        }
        if (SoundManager.dispatching)
        {
            return;
        }
        SoundManager.dispatching = true;
        for (int i = 0; i < SoundManager.channelCount; ++i)
        {
            dequeue(i, SoundManager.pendingCommand);
            if (SoundManager.pendingCommand[5] > 0)
            {
                if (SoundManager.playerState[i] == 2)
                {
                    boolean playing = false;
                    try
                    {
                        playing = isPlaying(i);
                    }
                    catch (Exception ex)
                    {
                        playing = false;
                    }
                    if (!playing)
                    {
                        SoundManager.playerState[i] = 1;
                    }
                }
                while (SoundManager.pendingCommand[5] > 0)
                {
                    try
                    {
                        switch (SoundManager.pendingCommand[0])
                        {
                            case 1:
                            {
                                prepare(i, SoundManager.pendingCommand[1], SoundManager.pendingCommand[2]);
                                break;
                            }
                            case 2:
                            {
                                releasePlayer(i);
                                break;
                            }
                            case 3:
                            {
                                startPlayback:
                                {
                                    // A play is dropped while BaseCanvas.suspended is set, and
                                    // also when suspension begins during prepare.
                                    if (!BaseCanvas.suspended)
                                    {
                                        prepare(i, SoundManager.pendingCommand[1], SoundManager.pendingCommand[2]);
                                        if (BaseCanvas.suspended)
                                        {
                                            break startPlayback;
                                        }
                                        // State is 1 only when prepare built or reused an idle
                                        // player; a channel left at 2 by a playing sound whose
                                        // stored priority is below the request, by the same id
                                        // already playing, or at 0 for an id with no bytes, is not
                                        // started.
                                        if (SoundManager.playerState[i] != 1)
                                        {
                                            break startPlayback;
                                        }
                                        if (SoundManager.players[i] == null)
                                        {
                                            break startPlayback;
                                        }
                                        // Loop count 0 becomes -1, which Player treats as looping
                                        // until stopped.
                                        if (SoundManager.pendingCommand[4] == 0)
                                        {
                                            SoundManager.players[i].setLoopCount(-1);
                                        }
                                        else
                                        {
                                            SoundManager.players[i].setLoopCount(SoundManager.pendingCommand[4]);
                                        }
                                        // Rewinds so a reused player starts from the beginning.
                                        SoundManager.players[i].setMediaTime(0L);
                                        SoundManager.players[i].start();
                                        SoundManager.playerState[i] = 2;
                                        SoundManager.playerVolume[i] = SoundManager.pendingCommand[3];
                                        SoundManager.playerLoopCount[i] = SoundManager.pendingCommand[4];
                                        SoundManager.playerPriority[i] = SoundManager.pendingCommand[2];
                                        SoundManager.playerSource[i] = SoundManager.pendingCommand[1];
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 4:
                            {
                                // Stops without releasing; the source id stays recorded so prepare
                                // can reuse the player.
                                if (SoundManager.players[i] != null)
                                {
                                    SoundManager.players[i].stop();
                                    SoundManager.playerState[i] = 1;
                                    break;
                                }
                                break;
                            }
                            case 5:
                            {
                                // Only a playing channel can be paused; state 3 marks it for case
                                // 6.
                                if (SoundManager.playerState[i] == 2 && SoundManager.players[i] != null)
                                {
                                    SoundManager.players[i].stop();
                                    SoundManager.playerState[i] = 3;
                                    break;
                                }
                                break;
                            }
                            case 6:
                            {
                                // Only a channel paused by case 5 is restarted, from where it
                                // stopped.
                                if (SoundManager.playerState[i] == 3 && SoundManager.players[i] != null)
                                {
                                    SoundManager.players[i].start();
                                    SoundManager.playerState[i] = 2;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    catch (Exception ex2)
                    {
                    }
                    dequeue(i, SoundManager.pendingCommand);
                }
            }
        }
        SoundManager.dispatching = false;
    }

    /**
     * Sound thread body: one processQueue pass every 40 ms, with sleep interruptions ignored.
     */
    public final void run()
    {
        while (SoundManager.thread != null)
        {
            processQueue();
            try
            {
                Thread.sleep(40L);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * True only when the channel's Player reports STARTED; false before initialize, for an index
     * at or past channelCount, or without a player.
     */
    protected static boolean isPlaying(final int index)
    {
        if (!SoundManager.ready)
        {
            return false;
        }
        if (index < SoundManager.channelCount && SoundManager.players[index] != null)
        {
            return SoundManager.players[index].getState() == Player.STARTED;
        }
        return false;
    }

    /**
     * Returns channel 0's raw Player state constant whatever channel is passed, or -1 before
     * initialize or without a player.
     */
    static int getPlayerState(final int channel)
    {
        if (!SoundManager.ready)
        {
            return -1;
        }
        if (SoundManager.channelCount > 0 && SoundManager.players[0] != null)
        {
            return SoundManager.players[0].getState();
        }
        return -1;
    }

    /**
     * Stops, deallocates and closes the Player, then requests garbage collection; state and source
     * are reset even when there was no player.
     */
    private static void releasePlayer(final int index) throws MediaException
    {
        if (!SoundManager.ready)
        {
            return;
        }
        if (SoundManager.players[index] != null)
        {
            SoundManager.players[index].stop();
            SoundManager.players[index].deallocate();
            SoundManager.players[index].close();
            SoundManager.players[index] = null;
            System.gc();
        }
        SoundManager.playerState[index] = 0;
        SoundManager.playerSource[index] = -1;
    }

    /**
     * Queues a stop on every channel. While BaseCanvas.suspended is set, the queue is drained at
     * once on the caller's thread rather than on the next 40 ms tick; if the sound thread is
     * mid-dispatch, that call returns and the thread runs the stops.
     */
    static void stopAll()
    {
        for (int i = 0; i < SoundManager.channelCount; ++i)
        {
            enqueueOp(i, 4);
        }
        if (BaseCanvas.suspended)
        {
            processQueue();
        }
    }

    /**
     * Sound id loaded on channel 0, or -1 when none is loaded or before initialize.
     */
    static int getCurrentSound(final int channel)
    {
        if (!SoundManager.ready)
        {
            return -1;
        }
        if (SoundManager.playerSource != null)
        {
            return SoundManager.playerSource[0];
        }
        return -1;
    }

    /**
     * Does nothing.
     */
    static void flush()
    {
        return;
    }
}
