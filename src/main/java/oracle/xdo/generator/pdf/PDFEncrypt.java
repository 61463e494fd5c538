/*
 * Writes the standard security handler's encryption dictionary. The O and U values and the
 * permission integer come from the security object passed to the constructor, and the encryption
 * level selects the revision, version and key length entries.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.security.PDFStandardSecurity;

public class PDFEncrypt extends PDFObject
{

    private int mEncryptionLevel;

    public PDFEncrypt(int objNo, int genNo, PDFStandardSecurity sec, 
                      int encryptionLevel)
    {
        super();

        mObjNo    = objNo;
        mGenNo    = genNo;

        setSecurity( sec );
        mEncryptionLevel = encryptionLevel;
    }

    public long output(OutputStream out) throws IOException
    {
        // The O and U byte arrays are escaped and written as literal strings, and permissions is
        // written as a plain integer.
        int permissions = mSecurity.getPermissions(); 
        byte[] O = mSecurity.getO();
        byte[] U = mSecurity.getU();	

        printL(getIDString() + "obj");
        printL("<<");
        printL("/Filter /Standard");

        print("/O (");
        printB(PDFString.escape(O));
        printL(")");

        print("/U (");
        printB(PDFString.escape(U));
        printL(")");

        printL("/P "+permissions);
        
        // RC4 40-bit maps to R 2 / V 1, RC4 128-bit to R 3 / V 2, and AES 128 to R 4 / V 4. The
        // AES case also defines a StdCF crypt filter using AESV2 and applies it to both strings
        // and streams.
        switch(mEncryptionLevel) {
          case PDFProperties.ENC_LEVEL_RC4_40:
            printL("/R 2");
            printL("/V 1");
            printL("/Length 40");
            break;
          case PDFProperties.ENC_LEVEL_RC4_128:
            printL("/R 3");
            printL("/V 2");
            printL("/Length 128");
            break;
          case PDFProperties.ENC_LEVEL_AES_128:
            printL("/R 4");
            printL("/V 4");
            printL("/Length 128");
            printL("/CF<</StdCF<</Length 16/AuthEvent/DocOpen/CFM/AESV2>>>>");
            printL("/StrF/StdCF");
            printL("/StmF/StdCF");
            break;
          // An unrecognised level writes no R, V or Length entries, leaving only Filter, O, U and
          // P.
          default:
            break;
        }

        printL(">>");
        printL("endobj");

        byte[] bytes = getBytes();

        out.write(bytes);

        return bytes.length;
    }
}
