package oracle.xdo.common.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Unsynchronized list backed by an array. Slots 0..mCount-1 hold the elements, and the remove
 * methods null the slots they free.
 */
public final class XDOVector
    implements Cloneable, Serializable {

    // =========================================================================
    // Member Variables
    // =========================================================================
    private  static final long   serialVersionUID = -1;
    private  Object mData[];
    private  int    mCount;

    // =========================================================================
    // Constructor
    // =========================================================================
    public XDOVector() {
	this(10);
    }
    public XDOVector(int capacity)  {
        // A capacity of zero or less falls back to 10 instead of throwing.
        if (capacity <= 0) {
            capacity = 10;   // default value of initialCapacity    
        }
	mData = new Object[capacity];
        mCount = 0;
    }

    // =========================================================================
    // Method
    // =========================================================================
    /**
     * Copies the components of this vector into the specified array.
     * The item at index <tt>k</tt> in this vector is copied into
     * component <tt>k</tt> of <tt>anArray</tt>. 
     *
     * @param   anArray   the array into which the components get copied.
     */
    public void copyInto(Object anArray[]) {
	System.arraycopy(mData, 0, anArray, 0, mCount);
    }

    /**
     * Trims the capacity of this vector to be the vector's current
     * size. An application can use this operation to minimize
     * the storage of a vector. 
     */
    public void trimToSize() {
	int oldCapacity = mData.length;
        if (mCount < oldCapacity) {
	    Object oldData[] = mData;
	    mData = new Object[mCount];
	    System.arraycopy(oldData, 0, mData, 0, mCount);
        }
    }

    private void ensureCapacityHelper(int minCapacity) {
	int oldCapacity = mData.length;
        int newCapacity;
	if (minCapacity > oldCapacity) {
	    Object oldData[] = mData;
	    // Capacity doubles, or grows straight to minCapacity if that is larger. Example: capacity
	    // 10 needing 11 becomes 20, and needing 25 becomes 25.
	    int newSize = oldCapacity * 2;
            newCapacity = (newSize < minCapacity ? minCapacity : newSize);
	    mData = new Object[newCapacity];
	    System.arraycopy(oldData, 0, mData, 0, mCount);
	}
    }

    /**
     * Sets the size of this vector. If the new size is greater than the
     * current size, new <code>null</code> items are added to the end of
     * the vector. If the new size is less than the current size, all
     * components at index <code>newSize</code> and greater are discarded.
     *
     * @param   newSize   the new size of this vector.
     * @exception ArrayIndexOutOfBoundsException If new size is negative.
     */
    public void setSize(int newSize) {
	if (newSize > mCount) {
            ensureCapacityHelper(newSize);
        } else {
	    for (int i = newSize ; i < mCount ; i++) {
		mData[i] = null;
	    }
	}
	mCount = newSize;
    }

    /**
     * Returns the current capacity of this vector.
     *
     * @return  the current capacity (the length of its internal
     *          data array, kept in the field <tt>mData</tt>
     *          of this vector).
     */
    public int capacity() {
        return mData.length;
    }

    /**
     * Returns the number of components in this vector.
     *
     * @return  the number of components in this vector.
     */
    public int size() {
	return mCount;
    }

    /**
     * Tests if this vector has no components.
     *
     * @return  <code>true</code> if and only if this vector has
     *          no components, that is, its size is zero;
     *          <code>false</code> otherwise.
     */
    public boolean isEmpty() {
	return mCount == 0;
    }

    /**
     * Returns an enumeration of the components of this vector. The
     * returned <tt>Enumeration</tt> object will generate all items in
     * this vector. The first item generated is the item at index <tt>0</tt>,
     * then the item at index <tt>1</tt>, and so on.
     *
     * @return  an enumeration of the components of this vector.
     * @see     Enumeration
     */
    public Enumeration elements() {
	// Reads mData and mCount live, so changes made during the enumeration show up in it.
	return new Enumeration() {
    	    int count = 0;

    	    public boolean hasMoreElements() {
    		return count < mCount;
    	    }

    	    public Object nextElement() {
    		if (count < mCount) {
        	    return mData[count++];
    		}
    		throw new NoSuchElementException("Vector Enumeration");
    	    }
	};
    }

    /**
     * Tests if the specified object is a component in this vector.
     *
     * @param   elem   an object.
     * @return  <code>true</code> if and only if the specified object
     *          is the same as a component in this vector, as determined
     *          by the <tt>equals</tt> method; <code>false</code> otherwise.
     */
    public boolean contains(Object elem) {
	return indexOf(elem, 0) >= 0;
    }

    /**
     * Searches for the first occurence of the given argument, testing 
     * for equality using the <tt>equals</tt> method. 
     *
     * @param   elem   an object.
     * @return  the index of the first occurrence of the argument in this
     *          vector; returns <tt>-1</tt> if the object is not found.
     * @see     Object#equals(Object)
     */
    public int indexOf(Object elem) {
	return indexOf(elem, 0);
    }

    /**
     * Returns the index of the last occurrence of the specified object in
     * this vector.
     *
     * @param   elem   the desired component.
     * @return  the index of the last occurrence of the specified object in
     *          this vector; returns <tt>-1</tt> if the object is not found.
     */
    public int lastIndexOf(Object elem) {
	return lastIndexOf(elem, mCount-1);
    }

    /**
     * Searches backwards for the specified object, starting from the
     * specified index, and returns an index to it. 
     *
     * @param   elem    the desired component.
     * @param   index   the index to start searching from.
     * @return  the index of the last occurrence of the specified object in this
     *          vector at position less than or equal to <tt>index</tt> in
     *          this vector; <tt>-1</tt> if the object is not found.
     * @exception  IndexOutOfBoundsException  if <tt>index</tt> is not in the
     *             range <code>[0, size())</code>
     */
    public int lastIndexOf(Object elem, int index) {
	if (index >= mCount) {
	    throw new IndexOutOfBoundsException(index + " >= "+ mCount);
	}

	if (elem == null) {
	    for (int i = index ; i >= 0 ; i--) {
		if (mData[i] == null) {
		    return i;
		}
	    }
	} else {
	    for (int i = index ; i >= 0 ; i--) {
		if (elem.equals(mData[i])) {
		    return i;
		}
	    }
	}
	return -1;
    }

    /**
     * Returns the component at the specified index.
     *
     * @param      idx   an index into this vector.
     * @return     the component at the specified index.
     * @exception  ArrayIndexOutOfBoundsException  if the <tt>index</tt>
     *             is negative or not less than the size of this vector.
     */
    public Object elementAt(int idx) {
	// Only the upper bound is checked here. A negative index fails at the array access instead.
	if (idx >= mCount) {
	    throw new ArrayIndexOutOfBoundsException(idx + " >= " + mCount);
	}

	return mData[idx];
    }

    /**
     * Returns the first component (the item at index <tt>0</tt>) of
     * this vector.
     *
     * @return     the first component of this vector.
     * @exception  NoSuchElementException  if this vector has no components.
     */
    public Object firstElement() {
	if (mCount == 0) { 
	    throw new NoSuchElementException(); 
	} 
	return mData[0]; 
    }

    /**
     * Returns the last component of the vector.
     *
     * @return  the last component of the vector, i.e., the component at index
     *          <code>size()&nbsp;-&nbsp;1</code>.
     * @exception  NoSuchElementException  if this vector is empty.
     */
    public Object lastElement() {
	if (mCount == 0) { 
	    throw new NoSuchElementException(); 
	} 
	return mData[mCount - 1]; 
    }

    /**
     * Sets the component at the specified <code>index</code> of this
     * vector to be the specified object. The previous component at that
     * position is discarded. <p>
     *
     * The index must be a value greater than or equal to <code>0</code>
     * and less than the current size of the vector.
     *
     * @param   obj     what the component is to be set to.
     * @param   index   the specified index.
     * @exception  ArrayIndexOutOfBoundsException  if the index was invalid.
     * @see     #size()
     */
    public void setElementAt(Object obj, int index) {
	if (index >= mCount) {
	    throw new ArrayIndexOutOfBoundsException(index + " >= " +
						  mCount);
	}
	mData[index]  = obj;
    }

    /**
     * Deletes the component at the specified index. Each component in
     * this vector with an index greater or equal to the specified
     * <code>index</code> is shifted downward to have an index one smaller
     * than the value it had previously. The size of this vector is
     * decreased by <tt>1</tt>. <p>
     *
     * The index must be a value greater than or equal to <code>0</code>
     * and less than the current size of the vector.
     *
     * @param      index   the index of the object to remove.
     * @exception  ArrayIndexOutOfBoundsException  if the index was invalid.
     * @see        #size()
     */
    public void removeElementAt(int index) {
	if (index >= mCount) {
	    throw new ArrayIndexOutOfBoundsException(index + " >= " +
						  mCount);
	}
	else if (index < 0) {
	    throw new ArrayIndexOutOfBoundsException(index);
	}
	int j = mCount - index - 1;
	if (j > 0) {
	    System.arraycopy(mData, index + 1, mData, index, j);
	}
	mCount--;
	mData[mCount] = null; /* to let gc do its work */
    }

    /**
     * Inserts the specified object as a component in this vector at the
     * specified <code>index</code>. Each component in this vector with
     * an index greater or equal to the specified <code>index</code> is
     * shifted upward to have an index one greater than the value it had
     * previously. <p>
     *
     * The index must be a value greater than or equal to <code>0</code>
     * and less than or equal to the current size of the vector.
     *
     * @param      obj     the component to insert.
     * @param      index   where to insert the new component.
     * @exception  ArrayIndexOutOfBoundsException  if the index was invalid.
     * @see        #size()
     */
    public void insertElementAt(Object obj, int index) {
	if (index > mCount) {
	    throw new ArrayIndexOutOfBoundsException(index + " > " + mCount);
	}
        ensureCapacityHelper(mCount + 1);
	// arraycopy handles the overlapping source and target ranges correctly.
	System.arraycopy(mData, index, mData, index + 1, mCount - index);
	mData[index] = obj;
	mCount++;
    }

    /**
     * Adds the specified component to the end of this vector,
     * increasing its size by one. The capacity of this vector is increased
     * if its size becomes greater than its capacity.
     *
     * @param   obj   the component to be added.
     */
    public void addElement(Object obj) {
	ensureCapacityHelper(mCount + 1);
	mData[mCount++] = obj;
    }

    /**
     * Searches for the first occurence of the given argument, testing 
     * for equality using the <tt>equals</tt> method. 
     *
     * @param   elem    an object.
     * @param   index   the non-negative index to start searching from.
     * @return  the index of the first occurrence of the object argument in
     *          this vector at position <tt>index</tt> or later in the
     *          vector; returns <tt>-1</tt> if the object is not found.
     * @see     Object#equals(Object)
     */
    public int indexOf(Object elem, int index) {
	if (elem == null) {
            for (int i = index ; i < mCount ; i++) {
                if (mData[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = index ; i < mCount ; i++) {
                if (elem.equals(mData[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of the argument from this vector. 
     * If the object is found in this vector, each component in the vector
     * with an index greater or equal to the object's index is shifted
     * downward to have an index one smaller than the value it had
     * previously.
     *
     * @param   obj   the component to be removed.
     * @return  <code>true</code> if the argument was a component of this
     *          vector; <code>false</code> otherwise.
     */
    public boolean removeElement(Object obj) {
	int i = indexOf(obj, 0);
	if (i >= 0) {
	    removeElementAt(i);
	    return true;
	}
	return false;
    }

    /**
     * Removes all components from this vector and sets its size to zero.
     */
    public void removeAllElements() {
	// Let gc do its work
	for (int i = 0; i < mCount; i++) {
	    mData[i] = null;
	}
	mCount = 0;
    }

    /**
     * Returns a clone of this vector. The copy will contain a
     * reference to a clone of the internal data array, not a reference
     * to the original internal data array of this <tt>Vector</tt> object.
     *
     * @return  a clone of this vector.
     */
    public Object clone() {
        try { 
            XDOVector v = (XDOVector)super.clone();
            // The copy keeps the same capacity. The elements themselves are shared, not cloned.
            v.mData = new Object[mData.length];
            System.arraycopy(mData, 0, v.mData, 0, mCount);
            return v;
        } catch(CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
    }

    /**
     * Returns an array containing all of the elements in this Vector
     * in the correct order.
     */
    public Object[] toArray(Object[] a) {
        // A new array is always a plain Object[]. Every slot past mCount is set to null, not just
        // the first one.
        if (a == null || a.length < mCount) {
            a = new Object[mCount];
        }
        System.arraycopy(mData, 0, a, 0, mCount);
        if (a.length > mCount)
            for (int i=mCount; i<a.length; i++)
                a[i] = null;
        return a;
    }

    // ======================================================
    // moves the non-null elements to the front and drops the
    // null entries from the element count.
    public void compactAllNulls() {
      // p1 is the first free slot, and -1 means none seen yet. Order is kept. Example:
      // [a,null,b,null,c] becomes [a,b,c] with mCount 3. With no nulls, mCount is unchanged.
      int p1 = -1;
      for (int i=0; i<mCount; i++) {
        if (mData[i] == null) {
          if (p1 < 0) p1 = i;
        } else if (p1 >= 0) {
          mData[p1] = mData[i];
          mData[i] = null;
          p1++;
          while (mData[p1] != null && p1 < i) p1++;
        }
      }
      if (p1 >= 0) mCount = p1;
   }
   
}
