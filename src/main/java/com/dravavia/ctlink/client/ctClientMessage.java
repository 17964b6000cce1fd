/*
 * Holds one message's packet, header, payload and tag fields, builds the payload as a chain of
 * typed elements and parses such chains back out of any byte array. Byte 0 of a payload is the
 * crypto byte. Each element after it is a type byte, whose high bit says another element follows,
 * then its data: none, fixed-size little-endian values, or a one-byte length followed by bytes.
 * addItem appends to this object's own payload, while getNumberOfElements and getElement read
 * whatever array they are given. startTimer and a main-looper Handler runnable count mRetry down
 * every mTimeOut seconds and set the ready and remove flags that the getters expose.
 */
package com.dravavia.ctlink.client;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ctClientMessage {

    /**
     * setPacket stores a private copy, but getPacket hands out this array itself, so changes made
     * through the returned reference alter the message.
     */
    private byte[] mPacket;
    /**
     * Same copy-in, reference-out handling as mPacket, through setHeader and getHeader.
     */
    private byte[] mHeader;
    /**
     * Encoded element chain: index 0 is the crypto byte and elements begin at index 1. addItem
     * replaces this array with a longer one on every call, so references taken earlier through
     * getPayload keep the old contents.
     */
    private byte[] mPayload;
    /**
     * Starts at -1 from the constructor and is otherwise only read and written through getTagID
     * and setTagID.
     */
    private short mTag_ID;
    /**
     * Starts at -1, while mTagSource has no initializer and so starts at 0.
     */
    private byte mTagDestination;
    private byte mTagSource;
    private short mType;
    private short mSType;
    /**
     * Remaining timer rounds: a positive value counts down once per timeout, 0 or any negative
     * value other than -1 means no retry, and -1 means resend until stopTimer.
     */
    private int mRetry;
    /**
     * When false, startTimer sets the remove flag at once and never schedules the timer.
     */
    private boolean mAck_Required_Flag;
    /**
     * Retry interval in seconds; it is multiplied by 1000 for Handler.postDelayed.
     */
    private int mTimeOut;
    /**
     * Set by startTimer, and by the timeout runnable once no retries are left, when no further
     * send is needed; read through getRemoveFlag.
     */
    private boolean mRemove_Flag;
    /**
     * Set to true by startTimer and by each timeout that asks for a resend; within this class only
     * setPacketReadyFlag clears it.
     */
    private boolean mPacket_Ready_Flag;
    private byte mCrypto;


    /**
     * Bound to the main looper, so rTimeout runs on the main thread; stopTimer sets both this and
     * rTimeout to null.
     */
    private Handler hTimeout;
    private Runnable rTimeout;
    /**
     * Records whether startTimer or stopTimer ran last, unless overwritten through setTimerActive.
     */
    private boolean mTimerActive;

    /**
     * Scratch buffer for addItem: each append copies mPayload into this larger array, writes the
     * new element, then copies it back into a fresh mPayload.
     */
    private byte[] mPayloadWork;

    /**
     * Index where the next element's type byte will go; starts at 1, just after the crypto byte,
     * and advances by each element's full size.
     */
    private int next_position;
    /**
     * Index of the most recently appended type byte, kept so the next addItem can set its
     * continuation bit on that byte.
     */
    private int last_position;

    /**
     * Typed value holder used by addItem and getElement: Type is the element type code 0 to 10 and
     * Data carries the value at index 0, except that getElement leaves Data null for type 0.
     */
    public class Element<T>
    {
        public    byte Type;
        public ArrayList<T> Data = new ArrayList<T>();
    }

    /**
     * Element as cut out of a byte array: the type code and its data bytes with any length byte
     * already removed; Type -1 marks a failed lookup.
     */
    private class RawElement
    {
        public    byte Type;
        public byte[] Data;
    }

    /**
     * Starts with a one-byte payload holding only the crypto byte 0 and with no timeout scheduled.
     */
    public ctClientMessage(){

        mPayload = new byte[1];
        mCrypto = 0;
        mPayload[0] = mCrypto;

        hTimeout = new Handler(Looper.getMainLooper());
        // Each firing handles one retry round. Example with mRetry 3: the first firing leaves 2,
        // reschedules and marks ready; the second leaves 1 and does the same; the third leaves 0,
        // is not rescheduled and sets both the remove and ready flags.
        rTimeout = new Runnable(){
            public void run(){
                // Clears any other pending copy of this runnable, so at most one timeout is queued
                // after this firing.
                hTimeout.removeCallbacks(rTimeout);

                    if (mRetry > 0) {
                        mRetry--;
                        if (mRetry > 0) {
                            hTimeout.postDelayed(rTimeout, mTimeOut * 1000);
                            mPacket_Ready_Flag = true;
                        }
                    }
                    // Reached straight after the countdown above when it hits 0, and also when
                    // mRetry was already 0 as the runnable fired.
                    if (mRetry == 0) {
                        mRemove_Flag = true;
                        mPacket_Ready_Flag = true;
                    }
                    // a retry count of -1 keeps resending until the timer is stopped
                    if (mRetry == -1) {
                        hTimeout.postDelayed(rTimeout, mTimeOut * 1000);
                        mPacket_Ready_Flag = true;
                    }

            }
        };

        // Retry 0 with no acknowledgement means startTimer on a fresh message only marks it ready
        // and removable.
        mTag_ID = -1;
        mTagDestination = -1;
        mRetry = 0;
        mTimerActive = false;
        mAck_Required_Flag = false;
        mPacket_Ready_Flag = false;

        // Both positions point past the crypto byte; next_position > 1 is how addItem tells that
        // an element already exists.
        next_position = 1;
        last_position = 1;

    }

    /**
     * Cancels any queued timeout and drops the handler and runnable. After this, startTimer's
     * scheduling attempt throws on the null handler inside its try block and is swallowed, so no
     * further timeouts fire for this object.
     */
    public void stopTimer(){
        mTimerActive = false;
        if (hTimeout != null){
            hTimeout.removeCallbacks(rTimeout);
            hTimeout = null;
            rTimeout = null;
        }
    }


    /**
     * Marks the message ready and decides its fate. Without the ack flag, or with mRetry 0 or
     * negative other than -1, it is marked for removal at once; otherwise any pending timeout is
     * replaced by one due mTimeOut seconds later. Example: ack required, mRetry 2 and mTimeOut 3
     * give a first timeout after 3000 ms.
     */
    public void startTimer(){
        mTimerActive = true;
        mPacket_Ready_Flag = true;
        if (mAck_Required_Flag) {
            if ((mRetry <= 0) && (mRetry != -1)) {
                mRemove_Flag = true;
            }
            else {
                mRemove_Flag = false;
                // Removing first keeps repeated startTimer calls from queueing several timeouts;
                // the catch swallows any exception from the handler calls, such as after stopTimer
                // has cleared the handler.
                try {
                    hTimeout.removeCallbacks(rTimeout);
                    hTimeout.postDelayed(rTimeout, mTimeOut * 1000);
                }
                catch (Exception e){
                }
            }
        }
        else {
            mRemove_Flag = true;
        }
    }

    /**
     * Returns the stored array itself, not a copy; null until setPacket is called.
     */
    public byte[] getPacket(){
        return mPacket;
    }


    /**
     * Copies Value, so later changes to the caller's array do not affect the message; a null Value
     * throws NullPointerException at Value.length.
     */
    public void setPacket(byte[] Value){
        mPacket = null;
        mPacket = new byte[Value.length];
        System.arraycopy(Value,0,mPacket,0,Value.length);
    }


    /**
     * Replaces the whole payload with a copy of Value. next_position and last_position are left as
     * they were, and addItem keeps appending at those positions; setCrypto later writes index 0 of
     * this copy.
     */
    public void setPayload(byte[] Value){
        mPayload = null;
        mPayload = new byte[Value.length];
        System.arraycopy(Value,0,mPayload,0,Value.length);
    }


    /**
     * Returns the live array; addItem replaces it rather than growing it, so a reference held
     * across addItem calls keeps the earlier contents.
     */
    public byte[] getPayload(){
        return mPayload;
    }


    public void setHeader(byte[] Value){
        mHeader = null;
        mHeader = new byte[Value.length];
        System.arraycopy(Value,0,mHeader,0,Value.length);
    }


    public byte[] getHeader(){
        return mHeader;
    }


    public short getTagID(){

        return mTag_ID;
    }


    public void setTagID(short Value){
        mTag_ID = Value;
    }


    public byte getCrypto(){
        return mCrypto;
    }


    /**
     * Writes into byte 0 of the current payload as well; addItem copies byte 0 forward, so the
     * value holds whether this is called before or after adding elements.
     */
    public void setCrypto(byte Value){
        mCrypto = Value;
        mPayload[0] = mCrypto;
    }


    public boolean getAckFlag(){

        return mAck_Required_Flag;
    }


    public void setAckFlag(boolean Value){
        mAck_Required_Flag = Value;
    }


    public int getRetryTimeOut(){
        return mTimeOut;
    }


    /**
     * Seconds, not milliseconds; startTimer and the timeout runnable multiply it by 1000.
     */
    public void setRetryTimeOut(int Value){
        mTimeOut = Value;
    }


    public boolean getTimerActive(){
        return mTimerActive;
    }


    public void setTimerActive(boolean Value){
        mTimerActive = Value;
    }


    public int getRetry(){
        return mRetry;
    }


    /**
     * startTimer decides from this value whether to schedule anything, so it must be set before
     * startTimer; the timeout runnable then counts it down.
     */
    public void setRetry(int Value){
        mRetry = Value;
    }


    public boolean getPacketReadyFlag(){
        return mPacket_Ready_Flag;
    }


    public void setPacketReadyFlag(boolean Value){
        mPacket_Ready_Flag = Value;
    }


    public short getType(){
        return mType;
    }

    public void setType(short Value){
        mType = Value;
    }


    public short getSType(){
        return mSType;
    }


    public void setSType(short Value){
        mSType = Value;
    }


    public byte getTagDestination(){
        return mTagDestination;
    }


    public void setTagDestination(byte Value){
        mTagDestination = Value;
    }


    public byte getTagSource(){
        return mTagSource;
    }

    public void setTagSource(byte Value){
        mTagSource = Value;
    }


    /**
     * True once startTimer or the final timeout has decided no more sends are needed; false after
     * startTimer schedules a retry.
     */
    public boolean getRemoveFlag(){
        return mRemove_Flag;
    }



    /**
     * Appends one element of type newitem.Type to the payload. Each case sets the continuation bit
     * on the previous type byte, grows the payload by the element's size, and writes the type byte
     * at the old next_position followed by the data. Example: on a new message [c] adding type 1
     * with Byte 5 gives [c,01,05], last 1, next 3; then adding type 4 with Short 0x1234 gives
     * [c,81,05,04,34,12], last 3, next 6. A type outside 0 to 10 appends nothing.
     */
    public void addItem(Element<?> newitem) {

        switch (newitem.Type){

            // Type 0 carries no data, so only the type byte is added and Data is never read.
            case 0: //BYTE req
                // the high bit of the previous type byte marks that another element follows
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                next_position++;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+1];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0,mPayloadWork.length);
                break;
            case 1: //BYTE
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                next_position += 2;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+2];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Data.get(0) must be a Byte; the cast to byte unboxes it and throws
                // ClassCastException for other boxed types.
                mPayloadWork[last_position+1] = (byte) newitem.Data.get(0);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);
                break;
            case 2: //CHAR
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                next_position += 2;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+2];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Stored the same way as type 1, as one data byte, and likewise needs a Byte in
                // Data.
                mPayloadWork[last_position+1] = (byte) newitem.Data.get(0);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0,mPayloadWork.length);
                break;
            case 3:    //BYTE[]
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                // Element size is the type byte plus the length byte plus the array bytes; a
                // 3-byte array adds 5.
                next_position += 2 + ((byte[])newitem.Data.get(0)).length;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+2+((byte[])newitem.Data.get(0)).length];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // The length is stored in one byte, so only arrays of up to 255 bytes give a
                // length the readers can use to find the element's end.
                mPayloadWork[last_position+1] = (byte) ((byte[])newitem.Data.get(0)).length;
                System.arraycopy((byte[])newitem.Data.get(0),0,mPayloadWork,last_position+2,((byte[])newitem.Data.get(0)).length);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);
                break;
            case 4: //SHORT
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                next_position += 3;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+3];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Two bytes little-endian, low byte first: 0x1234 is written as 34 then 12.
                // Data.get(0) must be a Short.
                mPayloadWork[last_position+1] = (byte) ((short)newitem.Data.get(0) & 0xFF);
                mPayloadWork[last_position+2] = (byte) (((short)newitem.Data.get(0) & 0xFF00) >> 8);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0,mPayloadWork.length);
                break;
            case 5: //WORD
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                next_position += 3;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+3];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Same two-byte little-endian layout as type 4.
                mPayloadWork[last_position+1] = (byte) ((short)newitem.Data.get(0) & 0xFF);
                mPayloadWork[last_position+2] = (byte) (((short)newitem.Data.get(0) & 0xFF00) >> 8);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0,mPayloadWork.length);
                break;
            case 6:    //SHORT[]
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                // The count byte holds the number of shorts, not bytes: 3 shorts take 2 + 6 = 8
                // bytes.
                next_position += 2 + (((short[])newitem.Data.get(0)).length * 2);

                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length + 2 + ((short[])newitem.Data.get(0)).length * 2];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                mPayloadWork[last_position+1] = (byte) ((short[])newitem.Data.get(0)).length;

                short[] shortvalues = (short[])newitem.Data.get(0);
                for (int i =0; i < shortvalues.length;i++) {
                    // Each short is written low byte first at offsets 2 and 3 past its slot start,
                    // stepping 2 bytes per value.
                    mPayloadWork[last_position + 2 + i * 2] = (byte) (shortvalues[i] & 0xFF);
                    mPayloadWork[last_position + 3 + i * 2] = (byte) ((shortvalues[i] & 0xFF00) >> 8);
                }

                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0,mPayloadWork.length);
                break;
            case 7: //INT
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                // Type byte plus four data bytes.
                next_position += 5;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+5];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Four bytes little-endian: 0x12345678 becomes 78 56 34 12. Data.get(0) must be an
                // Integer; the arithmetic shift of the top byte is harmless because the cast keeps
                // only the low 8 bits.
                mPayloadWork[last_position+1] = (byte) ((int)newitem.Data.get(0) & 0xFF);
                mPayloadWork[last_position+2] = (byte) (((int)newitem.Data.get(0) & 0xFF00) >> 8);
                mPayloadWork[last_position+3] = (byte) (((int)newitem.Data.get(0) & 0xFF0000) >> 16);
                mPayloadWork[last_position+4] = (byte) (((int)newitem.Data.get(0) & 0xFF000000) >> 24);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0, mPayloadWork.length);
                break;
            case 8: //32
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                next_position += 5;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+5];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Same four-byte little-endian layout as type 7.
                mPayloadWork[last_position+1] = (byte) ((int)newitem.Data.get(0) & 0xFF);
                mPayloadWork[last_position+2] = (byte) (((int)newitem.Data.get(0) & 0xFF00) >> 8);
                mPayloadWork[last_position+3] = (byte) (((int)newitem.Data.get(0) & 0xFF0000) >> 16);
                mPayloadWork[last_position+4] = (byte) (((int)newitem.Data.get(0) & 0xFF000000) >> 24);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0, mPayloadWork.length);
                break;
            case 9:     //INT[]
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                // The count byte holds the number of ints: 2 ints take 2 + 8 = 10 bytes.
                next_position += 2 + (((int[])newitem.Data.get(0)).length * 4);

                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length + 2 +  ((int[])newitem.Data.get(0)).length * 4];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // As with the other length bytes, the readers multiply this byte by 4 to find the
                // element's end, so only counts up to 255 are recoverable.
                mPayloadWork[last_position+1] = (byte) ((int[])newitem.Data.get(0)).length;

                int[] intvalues = (int[])newitem.Data.get(0);
                for (int i =0; i < intvalues.length;i++) {
                    mPayloadWork[last_position + 2 + i * 4] = (byte) (intvalues[i] & 0xFF);
                    mPayloadWork[last_position + 3 + i * 4] = (byte) ((intvalues[i] & 0xFF00) >> 8);
                    mPayloadWork[last_position + 4 + i * 4] = (byte) ((intvalues[i] & 0xFF0000) >> 16);
                    mPayloadWork[last_position + 5 + i * 4] = (byte) ((intvalues[i] & 0xFF000000) >> 24);
                }

                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork, 0, mPayload, 0, mPayloadWork.length);
                break;
            case 10:    //STR
                if (next_position > 1){
                    mPayload[last_position] = (byte) (mPayload[last_position] | (1 << 7));
                }
                last_position = next_position;
                // Sizes use the ISO-8859-1 encoded byte count. That charset encodes one byte per
                // char, and each character outside it becomes a single replacement byte.
                byte[] strbytes;
                try {
                    strbytes = ((String)newitem.Data.get(0)).getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support ISO-8859-1, so this branch is not expected
                    // to run; it would send zero bytes of the string's char length.
                    strbytes = new byte[((String)newitem.Data.get(0)).length()];
                }
                next_position += 2 + strbytes.length;
                mPayloadWork = null;
                mPayloadWork = new byte[mPayload.length+2+strbytes.length];
                System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
                mPayloadWork[last_position] = newitem.Type;
                // Byte count, not char count; only strings of up to 255 encoded bytes fit the
                // length byte.
                mPayloadWork[last_position+1] = (byte) strbytes.length;
                System.arraycopy(strbytes,0,mPayloadWork,last_position+2,strbytes.length);
                mPayload = null;
                mPayload = new byte[mPayloadWork.length];
                System.arraycopy(mPayloadWork,0, mPayload,0,mPayloadWork.length);
                break;
        }
    }

    /**
     * Decodes the element at zero-based index elementnum of InputData, laid out as addItem writes
     * it with the crypto byte at index 0, into a typed Element. Returns null when the index is
     * negative, past the last element, or lands on an unknown or truncated element. A one-byte
     * InputData yields a type 0 element, and null InputData throws NullPointerException from
     * System.arraycopy.
     */
    public Element<?> getElement(byte[] InputData, int elementnum){

        RawElement processelement = getElementAtPosition(InputData,elementnum);

        switch (processelement.Type) {
            case 0:    //BYTE req
                Element<Byte> newelement0 = new Element<Byte>();
                newelement0.Type = processelement.Type;
                // Type 0 has no value, so Data is set to null rather than left as an empty list;
                // callers must check it before reading.
                newelement0.Data = null;
                return newelement0;
            case 1: //BYTE
                Element<Byte> newelement1 = new Element<Byte>();
                newelement1.Type = processelement.Type;
                // Boxed as a Byte, which is what addItem expects for types 1 and 2, so the element
                // can be passed back to addItem.
                newelement1.Data.add(processelement.Data[0]);
                return newelement1;
            case 2: //CHAR
                Element<Byte> newelement2 = new Element<Byte>();
                newelement2.Type = processelement.Type;
                newelement2.Data.add(processelement.Data[0]);
                return newelement2;
            case 3:    //BYTE[]
                Element<byte[]> newelement3 = new Element<byte[]>();
                newelement3.Type = processelement.Type;
                // The array is the fresh copy made by getElementAtPosition, so it shares no
                // storage with InputData.
                newelement3.Data.add(processelement.Data);
                return newelement3;
            case 4: //SHORT
                Element<Short> newelement4 = new Element<Short>();
                newelement4.Type = processelement.Type;
                // Each byte is masked to 0..255 before combining so sign extension cannot spill
                // into the high byte: bytes 34 12 give 0x1234, and FF FF give -1.
                newelement4.Data.add((short) (((short)(processelement.Data[0] & 0x00FF)) | ((short)(((short)(processelement.Data[1]) & 0x00FF) << 8))));
                return newelement4;
            case 5: //WORD
                Element<Short> newelement5 = new Element<Short>();
                newelement5.Type = processelement.Type;
                newelement5.Data.add((short) (((short)(processelement.Data[0] & 0x00FF)) | ((short)(((short)(processelement.Data[1]) & 0x00FF) << 8))));
                return newelement5;
            case 6: //SHORT[]
                // The data length here is twice the count byte, so dividing by 2 recovers the
                // number of shorts.
                short[] tempshort = new short[processelement.Data.length / 2];
                for (int i = 0; i < processelement.Data.length/ 2; i++){
                    tempshort[i] = (short) (((short) (processelement.Data[i * 2] & 0x00FF)) | ((short)((short) ((processelement.Data[i * 2 + 1]) & 0x00FF) << 8)));
                }
                Element<short[]> newelement6 = new Element<short[]>();
                newelement6.Type = processelement.Type;
                newelement6.Data.add(tempshort);
                return newelement6;
            case 7: //INT
                Element<Integer> newelement7 = new Element<Integer>();
                newelement7.Type = processelement.Type;
                // Reassembles low byte first: 78 56 34 12 gives 0x12345678, and the top byte
                // shifted by 24 sets the sign.
                newelement7.Data.add(((processelement.Data[0] & 0x000000FF) | ((processelement.Data[1] & 0x000000FF) << 8) | ((processelement.Data[2]& 0x000000FF) << 16) | ((processelement.Data[3]& 0x000000FF) << 24)));
                return newelement7;
            case 8: //32
                Element<Integer> newelement8 = new Element<Integer>();
                newelement8.Type = processelement.Type;
                newelement8.Data.add(((processelement.Data[0] & 0x000000FF) | ((processelement.Data[1] & 0x000000FF) << 8) | ((processelement.Data[2]& 0x000000FF) << 16) | ((processelement.Data[3]& 0x000000FF) << 24)));
                return newelement8;
            case 9:     //INT[]
                // The data length here is four times the count byte.
                int[] tempint = new int[processelement.Data.length / 4];
                for (int i = 0; i < processelement.Data.length / 4; i++){
                    tempint[i] = (((processelement.Data[i * 4] & 0x000000FF) | ((processelement.Data[i * 4 +1] & 0x000000FF) << 8) | ((processelement.Data[i * 4 +2]& 0x000000FF) << 16) | ((processelement.Data[i * 4 + 3]& 0x000000FF) << 24)));
                }
                Element<int[]> newelement9 = new Element<int[]>();
                newelement9.Type = processelement.Type;
                newelement9.Data.add(tempint);
                return newelement9;
            case 10: //STR
                Element<String> newelement10 = new Element<String>();
                newelement10.Type = processelement.Type;
                try {
                    // Each byte maps to the char with the same value 0 to 255, reversing addItem's
                    // encoding for characters inside ISO-8859-1.
                    newelement10.Data.add(new String(processelement.Data, "ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                    // Fallback decodes with the platform default charset.
                    newelement10.Data.add(new String(processelement.Data));
                }
                return newelement10;
            default:
                // Reached for the Type -1 returned by invalidElement.
                return null;
        }
    }


    /**
     * Counts elements by walking the type bytes from index 1 and following each one's continuation
     * bit. The walk stops after the first type byte without that bit, when the position passes the
     * end, or at an unknown type, which is still counted. Example: [c,81,05,04,34,12] counts the
     * type 1 element, jumps to index 3, counts the type 4 element and stops there, giving 2. Null
     * or one-byte input gives 0.
     */
    public int getNumberOfElements(byte[] InputData){
        int count = 0;

        if ((InputData!= null) && (InputData.length > 1)) {
            int position = 1;
            boolean more;

            do{
                // Needed because a length byte can push position past the end while the previous
                // type byte still had its continuation bit set.
                if (position >= InputData.length) {
                    break;
                }
                // the high bit of the type byte marks that another element follows
                more = (InputData[position] & (1 << 7)) != 0;
                count++;
                switch (InputData[position] & 0x7F){
                    case 0:
                        position++;
                        break;
                    case 1:
                    case 2:
                        position += 2;
                        break;
                    case 3:
                        // Variable-length elements jump over the type byte, the length byte and
                        // the data it describes; a missing length byte makes lengthAt return the
                        // array length, which carries position past the end.
                        position += 2 + lengthAt(InputData, position+1);
                        break;

                    case 4:
                    case 5:
                        position += 3;
                        break;
                    case 6:
                        position += 2 + lengthAt(InputData, position+1) * 2;
                        break;
                    case 7:
                    case 8:
                        position += 5;
                        break;
                    case 9:
                        position += 2 + lengthAt(InputData, position+1) * 4;
                        break;
                    case 10:
                        position += 2 + lengthAt(InputData, position+1);
                        break;
                    default:
                        more = false;
                        break;
                }
            }while(more);
        }
        return count;
    }

    /**
     * Walks elements from index 1, computing each one's end from its type, until the zero-based
     * elementpos-th is reached. It then copies out that element's data without the type byte and,
     * for variable-length types, without the length byte. Unlike getNumberOfElements it ignores
     * the continuation bit and stops only on the array length, so for a payload built only by
     * addItem the two agree because the last element ends the array.
     */
    private RawElement getElementAtPosition(byte[] InputData, int elementpos){


        int start;
        int end;
        int offset;
        int TypeID;


        if ((InputData!= null) && (InputData.length > 1)) {

            int count = -1;
            int previousType = 0;
            // offset skips the length byte of variable length elements
            offset = 0;
            // start points at the current element's type byte; index 0 holds the crypto byte and
            // is never read as an element.
            start = 1;


            while (true) {
                // A negative index, or running out of bytes before reaching elementpos, ends the
                // search with an invalid element.
                if ((elementpos < 0) || (start >= InputData.length)) {
                    return invalidElement();
                }
                count++;
                // The continuation bit is masked off, so 0x84 and 0x04 both read as type 4.
                switch (InputData[start] & 0x7F){
                    case 0:
                        end = start + 1;
                        offset = 0;
                        TypeID = 0;
                        break;
                    case 1:
                        end = start + 2;
                        offset = 0;
                        TypeID = 1;
                        break;
                    case 2:
                        end = start + 2;
                        offset = 0;
                        TypeID = 2;
                        break;
                    case 3:
                        end = start + 2 + lengthAt(InputData, start+1);
                        offset = 1;
                        TypeID = 3;
                        break;
                    case 4:
                        end = start + 3;
                        offset = 0;
                        TypeID = 4;
                        break;
                    case 5:
                        end = start + 3;
                        offset = 0;
                        TypeID = 5;
                        break;
                    case 6:
                        end = start + 2 + lengthAt(InputData, start+1) * 2;
                        offset = 1;
                        TypeID = 6;
                        break;
                    case 7:
                        end = start + 5;
                        offset = 0;
                        TypeID = 7;
                        break;
                    case 8:
                        end = start + 5;
                        offset = 0;
                        TypeID = 8;
                        break;
                    case 9:
                        end = start + 2 + lengthAt(InputData, start+1) * 4;
                        offset = 1;
                        TypeID = 9;
                        break;
                    case 10:
                        end = start + 2 + lengthAt(InputData, start+1);
                        offset = 1;
                        TypeID = 10;
                        break;
                    default:
                        // end equal to start fails the check below, so an unknown type always
                        // gives an invalid element.
                        end = start;
                        TypeID = previousType;
                        break;
                }
                // Rejects elements that claim more bytes than remain, such as a type 7 byte with
                // only two bytes after it.
                if ((end <= start) || (end > InputData.length)) {
                    return invalidElement();
                }
                if (count == elementpos) {
                    break;
                }
                start = end;
                previousType = TypeID;
            }

        }
        else
        {
            // Reached only for null or one-byte input: it describes an empty type 0 element at
            // index 0, so the copy below takes zero bytes.
            start = 0;
            end = 1;
            offset = 0;
            TypeID = 0;

        }

        // Data length is the element size minus the type byte and, for variable types, the length
        // byte: a type 3 element at index 1 with length 2 ends at 5, giving 5 - 1 - 1 - 1 = 2
        // bytes copied from index 3.
        byte[] tempdata = new byte[end - start -1 - offset];
        System.arraycopy(InputData,start+1+offset,tempdata,0,tempdata.length);
        RawElement tempitem = new RawElement();
        tempitem.Type = (byte) TypeID;
        tempitem.Data = tempdata;

        return tempitem;
    }

    /**
     * Reads the length byte as unsigned 0..255. If pos is past the end it returns the array length
     * instead, which is large enough that any element end computed from it lies past the array and
     * fails the callers' bounds checks.
     */
    private static int lengthAt(byte[] InputData, int pos){
        return (pos < InputData.length) ? (InputData[pos] & 0xFF) : InputData.length;
    }

    /**
     * The -1 type falls through to the default branch in getElement, which returns null.
     */
    private RawElement invalidElement(){
        RawElement tempitem = new RawElement();
        tempitem.Type = -1;
        tempitem.Data = new byte[0];
        return tempitem;
    }



}
