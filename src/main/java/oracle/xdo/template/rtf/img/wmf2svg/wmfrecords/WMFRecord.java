package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import java.util.Arrays;

import oracle.xdo.common.log.Logger;

/**
 * A reusable buffer for one record. size counts words including the 3 header words, so only the
 * first size-3 data words belong to the current record.
 */
public class WMFRecord{
    public static final int SUCCESS = 0;
    public static final int INCORRECT_SIZE = -1;

    private short type = 0;
    private int size = 0;
    private short[] data = null;
    private int mMaxRecSize = -1;
    public WMFRecord(int maxsize){
        mMaxRecSize = maxsize;
        data = new short[maxsize];
    }

    /**
     * Getter for property type.
     * @return Value of property type.
     */
    public short getType(){
        return type;
    }

    /**Setter for property type.
     * @param type New value of property type.
     */
    public void setType(short type){
        this.type = type;
    }

    /** Getter for property data.
     * @return Value of property data.
     */
    public short[] getData(){
        // Returns the live buffer, which may be longer than size-3 and still hold words from
        // earlier records.
        return data;
    }

    /** Indexed setter for property data.
     * @param index Index of the property.
     * @param data New value of the property at index.
     */
    public void setData(int index, short data){
        if(index >= this.data.length){
            ensureCapacity(index + 1);
        }
        this.data[index] = data;
    }

    private void ensureCapacity(int minLength){
        // Doubles while at most half the maximum, otherwise jumps to the maximum. The result is
        // never below index+1, e.g. length 10 with max 100 grows to 20.
        int newLength = this.data.length <= mMaxRecSize / 2
            ? Math.max(this.data.length * 2, minLength) : mMaxRecSize;
        if(newLength >= size - 3){
            newLength = Math.max(newLength, size);
        }
        this.data = Arrays.copyOf(this.data, Math.max(newLength, minLength));
    }

    /**
     * Getter for property size.
     * @return Value of property size.
     */
    public int getSize(){
        return size;
    }

    /**
     * Setter for property size.
     * @param size New value of property size.
     */
    public void setSize(int size){
        this.size = size;
        // the header may report a largest record size that is too small; the buffer grows as the record data is read
        if(size > mMaxRecSize){
            Logger.log("WARNING: incorrect LARGEST RECORD SIZE in the header: "+mMaxRecSize+"/"+size,Logger.ERROR);
            mMaxRecSize = size;
        }
    }
}
