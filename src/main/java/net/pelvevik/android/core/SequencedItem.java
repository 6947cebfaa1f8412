package net.pelvevik.android.core;

/**
 * An item that the {@link ObservationSender} buffers, numbered so that the items that the server
 * took can be dropped from the buffer.
 */
public abstract class SequencedItem {

    /**
     * Zero until the sender numbers the item; the package-private setter keeps numbering within
     * this package.
     */
    private int sequenceNumber;

    public int getSequenceNumber() { return sequenceNumber; }

    void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
}
