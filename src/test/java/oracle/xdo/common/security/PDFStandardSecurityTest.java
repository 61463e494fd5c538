/*
 * Exercises PDFStandardSecurity for revisions 2, 3 and 4. A writer instance built from both
 * passwords computes the O and U entries. Reader instances built from O must accept the right user
 * and owner passwords and reject wrong ones. Further tests check that RC4 output changes with the
 * object number, that AES output carries an IV and padding, and the permission words that
 * PDFPermissions builds.
 */
package oracle.xdo.common.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PDFStandardSecurityTest
{
  /**
   * The same 16-byte document ID is passed to writer and reader, so both derive keys from
   * identical inputs.
   */
  private static final byte[] ID = "0123456789abcdef".getBytes();

  @Test
  public void passwordsOfEachRevisionAreCheckedAgainstOAndU()
  {
    // Each row holds revision, key length in bits and algorithm: 40-bit RC4, 128-bit RC4 and
    // 128-bit AES.
    int[][] cases = { { 2, 40, PDFStandardSecurity.ALGORITHM_RC4 },
                      { 3, 128, PDFStandardSecurity.ALGORITHM_RC4 },
                      { 4, 128, PDFStandardSecurity.ALGORITHM_AES } };
    int p = PDFPermissions.get128BitPermissions(2, 0, false, true);
    for (int[] c: cases)
    {
      PDFStandardSecurity w = new PDFStandardSecurity("user", "owner", ID, c[0], p, c[1], true, c[2]);
      byte[] O = w.getO(), U = w.getU();

      // This constructor takes the stored O bytes instead of an owner password string, as a reader
      // of an existing document would.
      PDFStandardSecurity right = new PDFStandardSecurity("user", O, ID, c[0], p, c[1], true);
      assertTrue(right.authenticateUserPassword(U));
      assertTrue(right.authenticateOwnerPassword("owner"));
      assertFalse(right.authenticateOwnerPassword("user"));

      PDFStandardSecurity wrong = new PDFStandardSecurity("nope", O, ID, c[0], p, c[1], true);
      assertFalse(wrong.authenticateUserPassword(U));
      // the owner password alone opens the document with the user's key
      assertTrue(wrong.authenticateOwnerPassword("owner"));
      byte[] text = "secret text".getBytes();
      // The round trip on object 5, generation 0 works only because the reader's key, set through
      // the owner check, equals the writer's.
      assertArrayEquals(text, wrong.decrypt(w.encrypt(text, 5, 0), 5, 0));
    }
  }

  @Test
  public void objectKeysDifferPerObjectAndAesAddsIv()
  {
    PDFStandardSecurity rc4 = new PDFStandardSecurity("", "o", ID, 3, -4, 128, true,
                                                      PDFStandardSecurity.ALGORITHM_RC4);
    byte[] data = "stream data".getBytes();
    byte[] e1 = rc4.encrypt(data, 1, 0);
    assertEquals(data.length, e1.length);
    // RC4 keeps the length. The same data under object 2 gives other bytes, so the object number
    // enters the key.
    assertFalse(java.util.Arrays.equals(e1, rc4.encrypt(data, 2, 0)));
    assertArrayEquals(data, rc4.decrypt(e1, 1, 0));

    PDFStandardSecurity aes = new PDFStandardSecurity("", "o", ID, 4, -4, 128, true,
                                                      PDFStandardSecurity.ALGORITHM_AES);
    byte[] e2 = aes.encrypt(data, 1, 0);
    assertEquals(32, e2.length);        // 16-byte IV and one padded block
    assertArrayEquals(data, aes.decrypt(e2, 1, 0));
  }

  @Test
  public void permissionBits()
  {
    // 40 bit: reserved bits set, print and copy kept
    assertEquals(0xffffffc0 | 4 | 16, PDFPermissions.get40BitPermissions(false, true, false, true));
    // 128 bit: high-resolution print, form filling, copy (with accessibility)
    assertEquals(0xfffff0c0 | 4 | 0x800 | 0x100 | 16 | 0x200,
                 PDFPermissions.get128BitPermissions(2, 2, true, false));
    // With every option off, only the fixed mask 0xfffff0c0 remains.
    assertEquals(0xfffff0c0, PDFPermissions.get128BitPermissions(0, 0, false, false));
  }
}
