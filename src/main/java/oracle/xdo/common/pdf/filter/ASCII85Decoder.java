package oracle.xdo.common.pdf.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  ASCII85Decode decoder: groups of five characters '!'..'u' give four bytes, 'z' gives four
 *  zero bytes, white space is skipped and "~>" ends the data.
 */
public class ASCII85Decoder
{
  public ASCII85Decoder()
  {
  }

  public byte[] decode(byte[] data) throws IOException
  {
    // The size estimate follows from five characters giving four bytes.
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4 / 5 + 4);
    long tuple = 0;
    int count = 0;
    for (int i = 0; i < data.length; i++)
    {
      int c = data[i] & 0xff;
      // '~' alone ends the data. Everything after it, '>' included, is ignored.
      if (c == '~') break;
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0) continue;
      // A 'z' inside a group is not special. It fails the range check below because 'z' > 'u'.
      if (c == 'z' && count == 0)
      {
        out.write(0); out.write(0); out.write(0); out.write(0);
        continue;
      }
      if (c < '!' || c > 'u')
        throw new IOException("ASCII85Decode: bad character " + (char)c);
      // A long is needed because five digits reach 85^5-1 = 4,437,053,124, above the int range.
      tuple = tuple * 85 + (c - '!');
      if (++count == 5)
      {
        // out.write keeps the low 8 bits, so each shift gives one byte, high byte first.
        out.write((int)(tuple >> 24)); out.write((int)(tuple >> 16));
        out.write((int)(tuple >> 8)); out.write((int)tuple);
        tuple = 0;
        count = 0;
      }
    }
    // A lone character cannot encode even one byte.
    if (count == 1)
      throw new IOException("ASCII85Decode: one character in the last group");
    if (count > 1)
    {
      // the last partial group is padded with 'u' and gives count-1 bytes
      for (int k = count; k < 5; k++) tuple = tuple * 85 + 84;
      for (int k = 0; k < count - 1; k++)
        out.write((int)(tuple >> (24 - 8 * k)));
    }
    return out.toByteArray();
  }
}
