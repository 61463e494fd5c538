/*
 * Maps SSH MAC names to JCE-backed classes and creates a new MAC instance on request. It also
 * checks a server host-key signature using the JCA Signature API. verifyHostKey parses the key and
 * signature blobs and rebuilds the public key. For DSA it first converts the raw signature to DER.
 * The only shared state is the static name-to-class map, which is filled once when the class
 * loads.
 */
package oracle.xdo.delivery.ssh2.hmac.jce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SimpleASNWriter;
import oracle.xdo.delivery.ssh2.hmac.HMACFactory;
import oracle.xdo.delivery.ssh2.hmac.SshHmac;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

public class JceHMACFactory implements HMACFactory
{
    /**
     * The map keeps insertion order, so getSupportedMacs lists hmac-sha1 first and then the two
     * SHA-2 variants.
     */
    private static Map mMacs = new LinkedHashMap();

    static
    {
        mMacs.put("hmac-sha1", HmacSha1.class);
        mMacs.put("hmac-sha2-256", HmacSha256.class);
        mMacs.put("hmac-sha2-512", HmacSha512.class);
    }

    public JceHMACFactory()
    {
    }

    private static final String mFactoryName = "SSH JCE HMAC Factory";

    public String getFactoryName()
    {
        return mFactoryName;
    }

    public void initialize()
    {

    }

    public List getSupportedMacs()
    {
        // Builds a new list on each call, so a caller can change the result without affecting the
        // registry.
        return new ArrayList(mMacs.keySet());
    }

    public SshHmac newInstance(String pMethodName)
        throws Exception
    {
        try
        {
            // Each call creates a fresh instance through the no-argument constructor. For an
            // unknown name, get returns null and the call throws. The catch below turns that into
            // a "not supported" error.
            return (SshHmac)((Class)mMacs.get(pMethodName)).newInstance();
        }
        catch (Exception e)
        {
            throw new Exception(pMethodName + " is not supported!");
        }
    }


    /**
     * Checks pSig against pSigdata using host key pKey. Only ssh-dss and ssh-rsa keys are handled,
     * both with SHA-1. An unsupported key type or a key blob that cannot be parsed raises an
     * exception instead of returning false.
     */
    public boolean verifyHostKey( byte[] pKey, byte[] pSig, byte[] pSigdata ) throws Exception {

        ByteArrayReader bar = new ByteArrayReader( pSig );
        byte[] signature2 = null;
        try {
            // The signature blob starts with its format name, which is skipped. The second string
            // holds the raw signature bytes.
            bar.readBinaryString();
            signature2 = bar.readBinaryString();
        } catch ( IOException ex ) {
            throw ex;
        }
        DeliveryUtil.log(this, "Verifying host key signature", 1, null );
        DeliveryUtil.log(this, "Signature length is " + String.valueOf( signature2.length ), 1, null );
        String bstr = "";
        for ( int i = 0; i < signature2.length; i++ ) {
            bstr = bstr + Integer.toHexString( signature2[i] & 0xff ) + " ";
        }
        DeliveryUtil.log(this, "JCE SSH: " + bstr, 1, null );
        bar = new ByteArrayReader( pKey );

        // The key blob's leading type name selects the algorithm. Its remaining fields are read
        // below in blob order.
        String s = bar.readString();
        Signature sig = null;
        PublicKey pubkey = null;
        byte[] bsig = null;
        DeliveryUtil.log(this, "Header is " + s, 1, null );
        if ( s.equals( "ssh-dss" ) ) {
            // Re-encode the raw 40-byte r||s signature as a DER SEQUENCE of two INTEGERs.
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            ByteArrayOutputStream ss = new ByteArrayOutputStream();


            SimpleASNWriter asn = new SimpleASNWriter();
            asn.writeByte( 2 );

            // If r's first byte has its high bit set, a zero byte is prepended so the INTEGER
            // stays positive. For example, 9A… becomes 00 9A… and takes 21 bytes.
            if ( ( ( signature2[0] & 0x80 ) == 0x80 ) && signature2[0] != 0 )
            {
                DeliveryUtil.log(this, "signature2[0]==0x80", 1, null );
                r.write( 0 );
                r.write( signature2, 0, 20 );
            }
            else
            {
                int idx;
                // Otherwise, leading zeros are dropped while the next byte's high bit is clear.
                // For 00 00 3F…, idx stops at 2 and 18 bytes are written. For 00 9A…, idx stays 0,
                // so the zero that keeps the value positive is kept.
                for ( idx = 0; idx + 1 < signature2.length &&
                          signature2[idx] == 0 && ( ( signature2[idx + 1] & 0x80 ) != 0x80 ); idx++ )
                { }
                DeliveryUtil.log(this, "r idx=" + idx, 1, null );
                r.write( signature2, idx, 20 - idx );
            }
            asn.writeData( r.toByteArray() );
            asn.writeByte( 2 );

            // s, in bytes 20 to 39, gets the same handling as r.
            if ( ( ( signature2[20] & 0x80 ) == 0x80 ) && signature2[20] != 0 )
            {
                DeliveryUtil.log(this, "signature2[20]==0x80", 1, null );
                ss.write( 0 );
                ss.write( signature2, 20, 20 );
            }
            else
            {
                int idx;
                for ( idx = 0; idx + 20 + 1 < signature2.length &&
                          signature2[idx + 20] == 0 && ( ( signature2[idx + 20 + 1] & 0x80 ) != 0x80 ); idx++ )
                {
                    ;
                }
                DeliveryUtil.log(this, "s idx=" + idx, 1, null );
                ss.write( signature2, 20 + idx, 20 - idx );
            }

            asn.writeData( ss.toByteArray() );

            SimpleASNWriter asn2 = new SimpleASNWriter();
            // Tag 0x30 wraps the two tag-2 INTEGERs into the SEQUENCE that the JCA DSA verifier
            // expects.
            asn2.writeByte( 0x30 );

            asn2.writeData( asn.toByteArray() );

            bsig = asn2.toByteArray();

            bstr = "";
            for ( int i = 0; i < bsig.length; i++ ) {
                bstr = bstr + Integer.toHexString( bsig[i] & 0xff ) + " ";
            }

            DeliveryUtil.log(this, "JCE Encoded: " + bstr, 1, null );

            sig = Signature.getInstance( "SHA1withDSA" );
            try {
                // The key blob stores p, q, g, y in that order, while DSAPublicKeySpec takes y
                // first.
                BigInteger p = bar.readBigInteger();
                BigInteger q = bar.readBigInteger();
                BigInteger g = bar.readBigInteger();
                BigInteger y = bar.readBigInteger();

                DSAPublicKeySpec dsapublickeyspec = new DSAPublicKeySpec( y, p, q, g );

                KeyFactory keyfactory = KeyFactory.getInstance( "DSA" );
                pubkey = (DSAPublicKey)keyfactory.generatePublic( dsapublickeyspec );
                DeliveryUtil.log(this, "ssh-dss dsa publickey generation finished !", 1, null );
            }
            catch (Exception e) {
                throw new Exception( e.getMessage() );
            }
        }
        else if ( s.equals( "ssh-rsa" ) ) {
            // The RSA signature bytes are passed to verify unchanged.
            bsig = signature2;
            sig = Signature.getInstance( "SHA1withRSA" );
            try {
                // The blob stores the exponent before the modulus, which is the reverse of
                // RSAPublicKeySpec's argument order.
                BigInteger e = bar.readBigInteger();
                BigInteger n = bar.readBigInteger();

                RSAPublicKeySpec rsapublickeyspec = new RSAPublicKeySpec( n, e );

                KeyFactory keyfactory = KeyFactory.getInstance( "RSA" );
                pubkey = (RSAPublicKey)keyfactory.generatePublic( rsapublickeyspec );
                DeliveryUtil.log(this, "ssh-rsa rsa publickey generation finished !", 1, null );
            }
            catch (Exception e) {
                throw new Exception( e.getMessage() );
            }
        }
        else
        {
            throw new Exception( "Unsupported signature format: " + s );
        }

        DeliveryUtil.log(this, "Verifying......... via " + mFactoryName, 1, null );
        sig.initVerify( pubkey );
        DeliveryUtil.log(this, "After initVerify", 1, null );
        // verify returns false when the signature does not match the signed data.
        sig.update( pSigdata );
        DeliveryUtil.log(this, "After sig2.update", 1, null );
        return sig.verify( bsig );
    }
}
