/*
 * Tracks playback through one frame sequence of a SpriteRenderer. start or play selects a
 * sequence, advance steps frames by their durations, and draw and hitTest use the current frame.
 * The sheet is a static field, so every cursor uses the sheet given to the most recent
 * constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationCursor {
    /**
     * -1 means no sequence is selected; draw then draws nothing and getFrameCount returns 0.
     */
    private short sequence = -1;
    public short frame = 0;
    private short elapsed = 0;
    public boolean playing = false;
    private boolean loop = false;
    public boolean reverse = false;
    /**
     * Render mode passed to the sheet for drawing and box lookup; play always passes 2.
     */
    private short drawFlags = 2;
    private static SpriteRenderer sheet;

    public AnimationCursor(SpriteRenderer sheet) {
        this.sequence = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.playing = false;
        this.loop = false;
        this.reverse = false;
        AnimationCursor.sheet = sheet;
    }

    public final void advance(int ms) {
        if (!playing && sheet != null) {
            return;
        }

        // Moves at most one frame per call and carries the excess time over. With 100 ms frames,
        // elapsed 90 plus ms 30 gives 120, so the frame advances and elapsed becomes 20.
        elapsed += ms;
        if (elapsed > sheet.getFrameDuration(sequence, frame)) {
            // Running past either end wraps when looping. Otherwise playback stops on the first
            // frame when reversing, or on the last frame when going forward.
            if (reverse) {
                elapsed -= sheet.getFrameDuration(sequence, frame);
                if (elapsed < 0) {
                    elapsed = 0;
                }

                frame--;
                if (frame < 0) {
                    if (loop) {
                        frame = (short) (sheet.getFrameCount(sequence) - 1);
                    } else {
                        frame = 0;
                        playing = false;
                    }
                }
            } else {
                elapsed -= sheet.getFrameDuration(sequence, frame);
                if (elapsed < 0) {
                    elapsed = 0;
                }

                frame++;
                if (frame >= sheet.getFrameCount(sequence)) {
                    if (loop) {
                        frame = 0;
                    } else {
                        frame = (short) (sheet.getFrameCount(sequence) - 1);
                        playing = false;
                    }
                }
            }
        }
    }

    public final void play(int animID, boolean looping) {
        start(animID, true, looping, 2);
    }

    public final void start(int sequenceID, boolean forceReset, boolean loopFlag, int renderMode) {
        if (sequenceID == -1) {
            this.playing = false;
            return;
        }

        // A forced reset or a new sequence restarts from the first frame, or from the last when
        // reverse is set. Replaying the same sequence keeps the current frame and only wraps it
        // back into range.
        if (forceReset || this.sequence != sequenceID) {
            this.sequence = (short) sequenceID;
            if (this.reverse) {
                this.frame = (short) (sheet.getFrameCount(this.sequence) - 1);
            } else {
                this.frame = 0;
            }

            this.elapsed = 0;
        } else {
            if (this.frame >= sheet.getFrameCount(this.sequence)) {
                this.frame = 0;
            } else if (this.frame < 0) {
                this.frame = (short) (sheet.getFrameCount(this.sequence) - 1);
            }
        }


        this.playing = true;
        this.loop = loopFlag;
        this.drawFlags = (short) renderMode;
    }

    public final void draw(Graphics g, int x, int y) {
        if (sheet == null) {
            return;
        }

        if (this.sequence >= 0) {
            sheet.drawCommands(g, sequence, frame, x, y, drawFlags);
        }
    }

    public final int getFrameCount() {
        if (sequence == -1) {
            return 0;
        }

        if (sheet == null) {
            return 0;
        }

        return sheet.getFrameCount(sequence);
    }

    /**
     * Adds up every frame duration of the given sequence, which need not be the current one; -1
     * gives 0.
     */
    public final int getSequenceDuration(int seqID) {
        int duration = 0;
        if (seqID == -1) {
            return duration;
        }

        for (int i = 0; i < sheet.getFrameCount(seqID); i++) {
            duration += sheet.getFrameDuration(seqID, i);
        }
        return duration;
    }

    public final boolean hitTest(int[] box) {
        return SpriteRenderer.findBox(box, sequence, frame, drawFlags);
    }

    /**
     * Only the upper bound is clamped: an index past the end lands on the last frame.
     */
    public final void setFrame(int index) {
        this.frame = (short) index;
        if (this.frame >= sheet.getFrameCount(sequence)) {
            this.frame = (short) (sheet.getFrameCount(sequence) - 1);
        }
    }
}
