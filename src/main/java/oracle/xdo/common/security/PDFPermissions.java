package oracle.xdo.common.security;

/**
 *  Builds the /P value of the standard security handler (PDF 1.7, table 22). Bits are counted
 *  from 1; bits 1-2 are 0, bits 7-8 and 13-32 are 1.
 */
public class PDFPermissions
{
  private static final int PRINT         = 1 << 2;   // bit 3
  private static final int MODIFY        = 1 << 3;   // bit 4
  private static final int COPY          = 1 << 4;   // bit 5
  private static final int ANNOTATIONS   = 1 << 5;   // bit 6
  private static final int FILL_FORMS    = 1 << 8;   // bit 9
  private static final int ACCESSIBILITY = 1 << 9;   // bit 10
  private static final int ASSEMBLE      = 1 << 10;  // bit 11
  private static final int PRINT_HIGH    = 1 << 11;  // bit 12

  /**
   * Bits 7 to 32 are set. With all four rights denied, /P is 0xffffffc0 (-64); with all granted it
   * is -4.
   */
  private static final int RESERVED_40  = 0xffffffc0;
  /**
   * Bits 7, 8 and 13 to 32 are set, giving -3904 with nothing granted. printing 2, changes 4 and
   * copying give -4.
   */
  private static final int RESERVED_128 = 0xfffff0c0;

  /**
   *  Permissions for 40-bit RC4 (revision 2): each flag takes one right away.
   */
  public static int get40BitPermissions(boolean noPrinting, boolean noChanging,
                                        boolean noCopying, boolean noAnnotsAndForms)
  {
    int p = RESERVED_40;
    if (!noPrinting) p |= PRINT;
    if (!noChanging) p |= MODIFY;
    if (!noCopying) p |= COPY;
    if (!noAnnotsAndForms) p |= ANNOTATIONS;
    return p;
  }

  /**
   *  Permissions for 128-bit keys (revisions 3 and 4).
   *
   * @param printing  0 none, 1 low resolution, 2 high resolution
   * @param changes   0 none, 1 inserting, deleting and rotating pages, 2 filling in form fields
   *                  and signing, 3 commenting, filling in form fields and signing, 4 any except
   *                  extracting pages
   * @param copying   copying of text, images and other content
   * @param accessibility text access for screen readers
   */
  public static int get128BitPermissions(int printing, int changes, boolean copying,
                                         boolean accessibility)
  {
    int p = RESERVED_128;
    if (printing >= 1) p |= PRINT;
    if (printing >= 2) p |= PRINT_HIGH;

    switch (changes)
    {
    case 1: p |= ASSEMBLE; break;
    case 2: p |= FILL_FORMS; break;
    case 3: p |= FILL_FORMS | ANNOTATIONS; break;
    // Level 4 does not include COPY; that right comes only from copying.
    case 4: p |= FILL_FORMS | ANNOTATIONS | ASSEMBLE | MODIFY; break;
    default: break;
    }

    // Allowing copying also allows accessibility, even when accessibility is false.
    if (copying) p |= COPY | ACCESSIBILITY;
    if (accessibility) p |= ACCESSIBILITY;
    return p;
  }
}
