package oracle.xdo.common.ooxml.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.common.ooxml.cfb.CFBWriter;
import oracle.xdo.common.ooxml.cfb.Entry;
import oracle.xdo.common.ooxml.cfb.util.CFBDump;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class OOXMLEncryptorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** an .xlsx-like zip of about 10 KB, so the package spans several 4096-byte segments */
  private byte[] makePackage() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    zip.setLevel(0);
    zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
    StringBuilder sb = new StringBuilder("<workbook>");
    for (int i = 0; i < 500; i++)
      sb.append("<sheet name=\"s").append(i).append("\"/>");
    zip.write(sb.append("</workbook>").toString().getBytes(StandardCharsets.UTF_8));
    zip.close();
    return bytes.toByteArray();
  }

  private File encrypt(byte[] pkg, String password) throws Exception {
    File in = tmp.newFile("book.xlsx");
    Files.write(in.toPath(), pkg);
    File out = new File(tmp.getRoot(), "book_encrypted.xlsx");
    Properties props = new Properties();
    props.put("system-temp-dir", tmp.getRoot().getPath());
    new OOXMLEncryptor(props).encrypt(in, out, password);
    return out;
  }

  /** Reads every stream of a version-3 compound file into name -> contents. */
  private static Map<String, byte[]> readCFB(byte[] f) {
    ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0xE011CFD0, b.getInt(0));
    int numFAT = b.getInt(44);
    int[] fat = new int[numFAT * 128];
    for (int i = 0; i < numFAT; i++) {
      int sec = b.getInt(76 + 4 * i);
      for (int j = 0; j < 128; j++)
        fat[i * 128 + j] = b.getInt(512 * (sec + 1) + 4 * j);
    }
    ByteBuffer dir = chain(f, fat, b.getInt(48), 512, 512);
    ByteBuffer miniFAT = chain(f, fat, b.getInt(60), 512, 512);
    ByteBuffer mini = chain(f, fat, dir.getInt(116), 512, 512);
    Map<String, byte[]> streams = new HashMap<String, byte[]>();
    for (int e = 0; e + 128 <= dir.limit(); e += 128) {
      int nameLen = dir.getShort(e + 64);
      if (dir.get(e + 66) != 2)
        continue;
      String name = new String(dir.array(), e, nameLen - 2, StandardCharsets.UTF_16LE);
      int start = dir.getInt(e + 116);
      int size = (int)dir.getLong(e + 120);
      ByteBuffer data;
      if (size < 4096) {
        int[] mfat = new int[miniFAT.limit() / 4];
        for (int i = 0; i < mfat.length; i++)
          mfat[i] = miniFAT.getInt(4 * i);
        data = chain(mini.array(), mfat, start, 64, 0);
      } else {
        data = chain(f, fat, start, 512, 512);
      }
      streams.put(name, Arrays.copyOf(data.array(), size));
    }
    return streams;
  }

  private static ByteBuffer chain(byte[] f, int[] fat, int sec, int secSize, int base) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int n = 0; sec >= 0 && n < fat.length; n++) {
      out.write(f, base + sec * secSize, secSize);
      sec = fat[sec];
    }
    return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static byte[] b64(Element e, String attr) {
    return Base64.getDecoder().decode(e.getAttribute(attr));
  }

  private static byte[] le32(int i) {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
  }

  /**
   * Decrypts the package the way a reader holding the password does (MS-OFFCRYPTO 2.3.4.10-14);
   * null when the password does not verify.
   */
  private static byte[] decrypt(Map<String, byte[]> cfb, String password) throws Exception {
    byte[] info = cfb.get("EncryptionInfo");
    assertEquals(0x00040004, ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
    org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(info, 8, info.length - 8));
    Element keyData = (Element)doc.getElementsByTagName("keyData").item(0);
    Element integrity = (Element)doc.getElementsByTagName("dataIntegrity").item(0);
    Element encKey = (Element)doc.getElementsByTagName("p:encryptedKey").item(0);

    AgileEncryption enc = new AgileEncryption();
    int keyBits = Integer.parseInt(encKey.getAttribute("keyBits"));
    enc.setEncryptionAlgorithm(Integer.parseInt(encKey.getAttribute("saltSize")),
                               Integer.parseInt(encKey.getAttribute("blockSize")), keyBits,
                               encKey.getAttribute("cipherAlgorithm"), encKey.getAttribute("cipherChaining"),
                               Integer.parseInt(encKey.getAttribute("spinCount")));
    enc.setHashAlgorithm(encKey.getAttribute("hashAlgorithm"),
                         Integer.parseInt(encKey.getAttribute("hashSize")));
    byte[] pw = password.getBytes(StandardCharsets.UTF_16LE);
    byte[] salt = b64(encKey, "saltValue");
    if (!enc.verifyPassword(b64(encKey, "encryptedVerifierHashInput"),
                            b64(encKey, "encryptedVerifierHashValue"), salt, pw))
      return null;
    byte[] kek = enc.generateKey(salt, pw, new byte[]{0x14, 0x6e, 0x0b, (byte)0xe7, (byte)0xab, (byte)0xac, (byte)0xd0, (byte)0xd6});
    byte[] key = Arrays.copyOf(enc.decrypt(b64(encKey, "encryptedKeyValue"), kek, salt), keyBits / 8);

    // data integrity: HMAC of the whole EncryptedPackage stream
    byte[] keySalt = b64(keyData, "saltValue");
    int hashSize = Integer.parseInt(keyData.getAttribute("hashSize"));
    byte[] hmacKey = enc.decrypt(b64(integrity, "encryptedHmacKey"), key,
      enc.generateIV(keySalt, new byte[]{0x5f, (byte)0xb2, (byte)0xad, 0x01, 0x0c, (byte)0xb9, (byte)0xe1, (byte)0xf6}, 16));
    byte[] hmacVal = enc.decrypt(b64(integrity, "encryptedHmacValue"), key,
      enc.generateIV(keySalt, new byte[]{(byte)0xa0, 0x67, 0x7f, 0x02, (byte)0xb2, 0x2c, (byte)0x84, 0x33}, 16));
    byte[] pkg = cfb.get("EncryptedPackage");
    String macAlgo = "Hmac" + keyData.getAttribute("hashAlgorithm");
    Mac mac = Mac.getInstance(macAlgo);
    mac.init(new SecretKeySpec(Arrays.copyOf(hmacKey, hashSize), macAlgo));
    assertArrayEquals(Arrays.copyOf(hmacVal, hashSize), mac.doFinal(pkg));

    long size = ByteBuffer.wrap(pkg).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    for (int off = 8, seg = 0; off < pkg.length; off += 4096, seg++) {
      byte[] iv = enc.generateIV(keySalt, le32(seg), 16);
      plain.write(enc.decrypt(Arrays.copyOfRange(pkg, off, Math.min(off + 4096, pkg.length)), key, iv));
    }
    return Arrays.copyOf(plain.toByteArray(), (int)size);
  }

  @Test
  public void encryptedPackageDecryptsWithThePasswordOnly() throws Exception {
    byte[] pkg = makePackage();
    File out = encrypt(pkg, "Sesame 7");
    Map<String, byte[]> cfb = readCFB(Files.readAllBytes(out.toPath()));
    assertEquals(6, cfb.size());

    assertArrayEquals(pkg, decrypt(cfb, "Sesame 7"));
    assertEquals(null, decrypt(cfb, "sesame 7"));

    // the data space streams (MS-OFFCRYPTO 2.1.5-2.1.9)
    assertEquals("Microsoft.Container.DataSpaces",
                 new String(cfb.get("Version"), 4, 60, StandardCharsets.UTF_16LE));
    assertEquals(76, cfb.get("Version").length);
    assertEquals(112, cfb.get("DataSpaceMap").length);
    assertEquals(64, cfb.get("StrongEncryptionDataSpace").length);
    byte[] primary = cfb.get("\u0006Primary");
    assertEquals(200, primary.length);
    assertEquals("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}",
                 new String(primary, 12, 76, StandardCharsets.UTF_16LE));

    // the temporary streams are gone
    assertEquals(2, tmp.getRoot().list().length);
  }

  /** An input that cannot be read ends with the error, and no output file is left. */
  @Test
  public void unreadableInputFailsTheEncryption() throws Exception {
    File out = new File(tmp.getRoot(), "book_encrypted.xlsx");
    Properties props = new Properties();
    props.put("system-temp-dir", tmp.getRoot().getPath());
    try {
      new OOXMLEncryptor(props).encrypt(new File(tmp.getRoot(), "missing.xlsx"), out, "pw");
      fail();
    } catch (java.io.IOException expected) {
    }
    assertFalse(out.exists());
    assertEquals(0, tmp.getRoot().list().length);
  }

  @Test
  public void dumpShowsHeaderAndDirectory() throws Exception {
    File out = encrypt(makePackage(), "pw");
    StringWriter text = new StringWriter();
    CFBDump dump = new CFBDump(out);
    dump.setOutput(new PrintWriter(text));
    dump.dump();
    String s = text.toString();
    assertTrue(s, s.contains("major ver=0003"));
    assertTrue(s, s.contains("num of FAT sectors=1"));
    assertTrue(s, s.contains("mini stream cut off=4096bytes"));
    assertTrue(s, s.contains("0:[Root Entry]"));
    assertTrue(s, s.contains("9:[\u0006Primary]"));
    assertTrue(s, s.contains("10:[EncryptionInfo]"));
    // the encrypted package is in regular sectors, the small streams in the mini stream
    int pkg = s.indexOf("1:[EncryptedPackage]");
    assertTrue(s, pkg >= 0);
    assertFalse(s.substring(pkg, s.indexOf("2:[", pkg)).contains("<mini stream>"));
    assertTrue(s.substring(s.indexOf("3:[Version]")).contains("<mini stream>"));
  }

  @Test
  public void streamsFromTheCutoffOnGoToRegularSectors() throws Exception {
    File f = tmp.newFile("cut.cfb");
    CFBWriter w = new CFBWriter(f);
    Entry root = new Entry("Root Entry");
    root.mObjectType = Entry.TYPE_ROOT;
    root.mChildID = 1;
    w.addEntry(root);
    byte[][] data = {new byte[4095], new byte[4096]};
    for (int i = 0; i < 2; i++) {
      Arrays.fill(data[i], (byte)(i + 1));
      Entry e = new Entry("S" + i);
      e.mObjectType = Entry.TYPE_STREAM;
      e.mRightSiblingID = i == 0 ? 2 : -1;
      e.mStartingSector = w.addStream(data[i]);
      e.mStreamSize = data[i].length;
      w.addEntry(e);
    }
    w.close();
    Map<String, byte[]> cfb = readCFB(Files.readAllBytes(f.toPath()));
    assertArrayEquals(data[0], cfb.get("S0"));
    assertArrayEquals(data[1], cfb.get("S1"));
  }
}
