package unnamed;

import java.io.DataInputStream;

// Actor whose facing can be turned temporarily toward the opposite of a given
// direction and restored afterwards.
public final class FacingUnit extends GridUnit {

    // ========================= SAVED ANIMATOR STATE =========================
    private int  facingBeforeTurn;     // pre-override direction for restore
    private int  savedFrame;         // pre-override frame index for restore
    private int  savedFrameCount;         // pre-override frame count for restore
    private boolean  savedAutoMove;         // pre-override auto-move flag for restore
    private byte savedActionState;      // pre-override state byte for restore

    /**
     * The last argument is not used.
     */
    public FacingUnit(String name, int id, byte spriteId, byte gridX,
                       byte gridY, byte facing, boolean autoMove, boolean unused) {
        super(id, name, spriteId, gridX, gridY, facing, SIDE_ENEMY, true);
        this.autoMove = autoMove;
        this.moveSpeed = 1;
        this.showLabel = false;
        this.labelColor = 0xFFFFFF;
    }

    /**
     * No state is read from the stream.
     */
    public final void readState(DataInputStream dis) {
    }

    // ========================= LOCKED FACING OVERRIDES =========================

    public final void turnToFace(int direction) {
        int opposite = 0;
        if (visible) {
            switch (direction) {
                case DIR_N: opposite = DIR_S; break;
                case DIR_S: opposite = DIR_N; break;
                case DIR_W: opposite = DIR_E; break;
                case DIR_E: opposite = DIR_W; break;
            }
            // Saved values are overwritten on each call, so a second call before a reset loses the
            // first state.
            facingBeforeTurn = facing;
            savedFrame = currentFrame.getFrame();
            savedFrameCount = currentFrame.frameCount;
            savedAutoMove = autoMove;
            savedActionState = actionState;
            setFacing(opposite);
            autoMove = false;
            actionState = 0;
        }
    }

    /**
     * Restores only when the unit is visible. Frame index and count go back as bytes, so they must
     * fit in a byte.
     */
    public final void turnBack() {
        if (visible) {
            setFacing(facingBeforeTurn);
            currentFrame.setFrame((byte) savedFrame);
            currentFrame.frameCount = (byte) savedFrameCount;
            autoMove = savedAutoMove;
            actionState = savedActionState;
        }
    }
}
