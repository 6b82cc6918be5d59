/*
 * Reads big-endian numbers and byte runs from data held as a chain of Segments, each a slice of
 * some array placed at a start offset in one logical stream. Segments the read position has not
 * yet passed sit in upcoming, and those behind it sit in consumed. seek moves segments between the
 * two deques so that the head of upcoming covers position. read, peek and the fixed-width readers
 * all advance position through seek.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.ErrorCode;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ByteChain {
    /**
     * Absolute offset in the logical stream; the constructor sets both this and capacity to the
     * given starting value.
     */
    public int position;
    public int capacity;
    private final Deque<Segment> consumed = new ArrayDeque<>();
    /**
     * Segments are expected in order of start, each ending where the next begins; the interval
     * arithmetic in seek and read relies on this.
     */
    public final Deque<Segment> upcoming = new ArrayDeque<>();

    /**
     * Scratch arrays reused by the fixed-width readers, so each call overwrites the bytes of the
     * previous one.
     */
    private final byte[] oneByte = new byte[1];
    private final byte[] twoBytes = new byte[2];
    private final byte[] threeBytes = new byte[3];
    private final byte[] fourBytes = new byte[4];
    private final byte[] eightBytes = new byte[8];

    public ByteChain(int position) {
        this.position = position;
        this.capacity = position;
    }

    public final byte readByte() {
        this.readFully(this.oneByte);
        return this.oneByte[0];
    }

    /**
     * Turns a failed read into an IllegalStateException, so the readX methods throw instead of
     * returning a result.
     */
    private void readFully(byte[] into) {
        VoidResult result = this.read(into);
        if (!result.success) {
            throw new IllegalStateException("Not enough data: " + result.error);
        }
    }

    public final VoidResult seek(final int requestedPosition) {
        // no data at all
        if (this.upcoming.isEmpty() && this.consumed.isEmpty()) {
            return VoidResult.failedWithCode(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_NO_DATA);
        }
        // move backwards
        while (this.upcoming.isEmpty() || this.upcoming.peekFirst().start > requestedPosition) {
            if (this.consumed.isEmpty()) {
                return VoidResult.failedWithCode(
                    ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_SMALL);
            }
            this.upcoming.addFirst(this.consumed.pollLast());
        }
        // move forward
        while (this.upcoming.peekFirst().end() <= requestedPosition) {
            this.consumed.addLast(this.upcoming.pollFirst());
            if (this.consumed.peekLast().end() < requestedPosition && this.upcoming.isEmpty()) {
                return VoidResult.failedWithCode(
                    ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE);
            }
            // A target exactly at a segment end is accepted even when nothing follows. For 16
            // above, this leaves upcoming empty, so the next read reports not enough data.
            if (this.consumed.peekLast().end() == requestedPosition) {
                break;
            }
        }
        this.position = requestedPosition;
        return VoidResult.ok();
    }

    public final VoidResult read(byte[] into) {
        int intoFilled = 0;
        while (intoFilled < into.length) {
            if (this.upcoming.isEmpty()) {
                return VoidResult.failedWithCode(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA);
            }

            // read data from upcoming and push it to consumed
            Segment current = this.upcoming.peekFirst();
            // Copies the smaller of what is still needed and what is left in the head segment
            // after position; reading 4 bytes at position 8 above takes 2 from [0,10), then after
            // the seek to 10 takes 2 from [10,16).
            int amountToFill = Math.min(
                into.length - intoFilled,
                current.length - (this.position - current.start));
            System.arraycopy(
                current.bytes,
                current.offset + (this.position - current.start),
                into,
                intoFilled,
                amountToFill);
            intoFilled += amountToFill;

            // Advances past the copied bytes and moves a finished segment into consumed; if a
            // later segment is missing, the bytes already copied stay consumed because position
            // has moved.
            this.seek(this.position + amountToFill);
        }
        return VoidResult.ok();
    }

    public static final class ByteSlice {
        public final byte[] bytes;
        public final int offset;

        ByteSlice(byte[] bytes, int offset) {
            this.bytes = bytes;
            this.offset = offset;
        }
    }

    public final Result<ByteSlice> peek(int length) {
        if (this.upcoming.isEmpty()) {
            return Result.failureFromCode(ErrorCode.BYTE_BUFFER_CHAIN_FILL_NO_ENOUGH_DATA);
        } else {
            Segment current = this.upcoming.getFirst();
            // When the bytes lie within the head segment, the slice points into that segment's own
            // array with no copy. Otherwise they are gathered across segments into a new array.
            // Both paths advance position by length.
            if (this.position + length <= current.end()) {
                ByteSlice slice = new ByteSlice(
                    current.bytes,
                    current.offset + (this.position - current.start));
                VoidResult seekResult = this.seek(this.position + length);
                if (seekResult.success) {
                    return Result.success(slice);
                } else {
                    return Result.failure(seekResult.error);
                }
            } else {
                byte[] bytes = new byte[length];
                VoidResult readResult = this.read(bytes);
                if (readResult.success) {
                    return Result.success(new ByteSlice(bytes, 0));
                } else {
                    return Result.failure(readResult.error);
                }
            }
        }
    }


    public final short readShort() {
        readFully(this.twoBytes);
        // Big-endian; the masks stop sign extension of each byte, and the cast to short makes the
        // result signed.
        return (short)(
            ((0xff & this.twoBytes[0]) << 8) |
                (0xff & this.twoBytes[1])
        );
    }

    public final int readInt() {
        readFully(this.fourBytes);
        return (0xff & this.fourBytes[0]) << 24  |
            (0xff & this.fourBytes[1]) << 16 |
            (0xff & this.fourBytes[2]) << 8  |
            (0xff & this.fourBytes[3]);
    }

    public final long readLong() {
        readFully(this.eightBytes);
        return
            (0xffL & (long)this.eightBytes[0]) << 56  |
            (0xffL & (long)this.eightBytes[1]) << 48  |
            (0xffL & (long)this.eightBytes[2]) << 40  |
            (0xffL & (long)this.eightBytes[3]) << 32  |
            (0xffL & (long)this.eightBytes[4]) << 24  |
            (0xffL & (long)this.eightBytes[5]) << 16  |
            (0xffL & (long)this.eightBytes[6]) << 8   |
            (0xffL & (long)this.eightBytes[7]);
    }

    /**
     * Three big-endian bytes as an unsigned value from 0 to 16777215.
     */
    public final int readMedium() {
        readFully(this.threeBytes);
        return (0xff & this.threeBytes[0]) << 16 |
            (0xff & this.threeBytes[1]) << 8  |
            (0xff & this.threeBytes[2]);
    }

    public static final class Segment {
        // represents bytes[offset]..bytes[offset + length - 1]
        final byte[] bytes;
        final int offset;
        final int length;

        // represents a consecutive block of bytes in the original large byte buffer,
        // which starts at `start` and continues for `length` bytes.
        // think of them like an interval.
        final int start;
        public Segment(byte[] bytes, int offset, int length, int start) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
            this.start = start;
        }

        /**
         * Exclusive end: the first stream offset past this segment.
         */
        public final int end() {
            return this.start + this.length;
        }
    }
}
