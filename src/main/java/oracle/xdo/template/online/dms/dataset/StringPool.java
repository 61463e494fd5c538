package oracle.xdo.template.online.dms.dataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The texts of a column, kept one after the other in one character array, each ended by '\0'. A
 * text is known by the index of its first character; index 0 holds an empty entry that stands
 * for null. While loading, each distinct text is stored once, so equal indexes mean equal texts
 * and the number of distinct texts is known. After commitData texts are only appended (the
 * lookup is dropped), so the same text may then be stored twice and the count is unknown (-1).
 */
public class StringPool
{
  public char[] characters;
  private int mSize;
  private int mUnique;
  private Map<String, Integer> mLookup;

  public StringPool()
  {
    intialize();
  }

  public void intialize()
  {
    characters = new char[1024];
    // Starts at 1, leaving index 0 as the empty entry that stands for null. characters[0] is '\0'
    // from the new array.
    mSize = 1;
    mUnique = 0;
    mLookup = new HashMap<String, Integer>();
  }

  /** Stores a text (unless already stored while loading); returns its index. */
  public int addString(String value)
  {
    if (mLookup != null)
    {
      // While loading an equal text returns the index it was stored at. This is what makes equal
      // indexes mean equal texts.
      Integer index = mLookup.get(value);
      if (index != null)
        return index;
    }
    int len = value.length();
    // One extra place for the '\0' that ends the text.
    ensure(mSize + len + 1);
    int index = mSize;
    value.getChars(0, len, characters, index);
    characters[index + len] = 0;
    mSize += len + 1;
    if (mLookup != null)
    {
      mLookup.put(value, index);
      mUnique++;
    }
    else
      mUnique = -1;
    return index;
  }

  private void ensure(int size)
  {
    if (size > characters.length)
    {
      // Doubles, or grows to the exact size if that is larger: 1024 chars needing 3000 become
      // 3000. Only the used mSize chars are copied.
      char[] grown = new char[Math.max(size, characters.length * 2)];
      System.arraycopy(characters, 0, grown, 0, mSize);
      characters = grown;
    }
  }

  /** The text at an index; null for index 0. */
  public String readString(int index)
  {
    if (index == 0)
      return null;
    int end = index;
    while (characters[end] != 0)
      end++;
    return new String(characters, index, end - index);
  }

  /** Ends loading: drops the lookup of stored texts. */
  public void commitData()
  {
    mLookup = null;
  }

  /** Number of distinct texts, or -1 once a text may be stored twice. */
  public int getUniqueValues()
  {
    return mUnique;
  }

  /** Hash of the text at an index, equal for equal texts wherever they are stored. */
  public int hashCode(int index)
  {
    int h = 0;
    // The same formula as String.hashCode, so the hash equals that of the text wherever it is
    // stored. Index 0 (null) hashes 0, as "" does.
    for (int i = index; index != 0 && characters[i] != 0; i++)
      h = 31 * h + characters[i];
    return h;
  }

  public void write(DataOutputStream out) throws IOException
  {
    out.writeInt(mSize);
    out.writeInt(mUnique);
    // Only the used chars are written, 2 bytes each, after the size and the distinct count.
    for (int i = 0; i < mSize; i++)
      out.writeChar(characters[i]);
  }

  public void read(DataInputStream in) throws IOException
  {
    mSize = in.readInt();
    mUnique = in.readInt();
    // Sized to the stored chars alone, so the next addString grows the array. Without a lookup,
    // texts are only appended from then on.
    characters = new char[Math.max(mSize, 1)];
    for (int i = 0; i < mSize; i++)
      characters[i] = in.readChar();
    mLookup = null;
  }

  public long getMem()
  {
    // An estimate: 2 bytes per char plus 48 per lookup entry.
    return 2L * characters.length + (mLookup == null ? 0 : 48L * mLookup.size());
  }

  public void printDiagnostics()
  {
    System.out.println(" pool: " + mSize + " chars, " + mUnique + " distinct texts");
  }
}
