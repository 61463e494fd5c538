/*
 * Stand-in for the outside document export library that oracle.xdo.common.pdf.util.PDFExporter
 * loads by reflection: it converts an office document to PDF by running the office suite on this
 * machine headless (`soffice --headless --convert-to pdf`; the system property
 * "export.soffice" may name another program). Only the members PDFExporter calls.
 */
package com.outsideinsdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class Export
{
  private final Properties mProps;

  public Export(Properties props)
  {
    mProps = props;
  }

  /**
   * Converts inPath to outPath. outputId names the output format; only "FI_PDF" is known.
   * timeout is in milliseconds; 0 or less waits without limit.
   */
  public ExportStatusCode convert(String inPath, String outPath, String outputId, long timeout)
  {
    if (!"FI_PDF".equals(outputId)) return ExportStatusCode.SCCERR_FAILED;
    File outDir = null;
    Process proc = null;
    try
    {
      outDir = Files.createTempDirectory("export").toFile();
      String soffice = System.getProperty("export.soffice", "soffice");
      ProcessBuilder pb = new ProcessBuilder(soffice, "--headless", "--norestore",
        "-env:UserInstallation=file://" + new File(outDir, "profile").getAbsolutePath(),
        "--convert-to", "pdf", "--outdir", outDir.getAbsolutePath(), inPath);
      pb.redirectErrorStream(true);
      pb.redirectOutput(new File(outDir, "log.txt"));
      proc = pb.start();
      boolean done = timeout > 0 ? proc.waitFor(timeout, TimeUnit.MILLISECONDS) : proc.waitFor() >= 0;
      if (!done) return ExportStatusCode.SCCERR_TIMEOUT;
      String name = new File(inPath).getName();
      int dot = name.lastIndexOf('.');
      File pdf = new File(outDir, (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
      if (proc.exitValue() != 0 || !pdf.isFile()) return ExportStatusCode.SCCERR_FAILED;
      Files.copy(pdf.toPath(), new File(outPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return ExportStatusCode.SCCERR_OK;
    }
    catch (Exception e)
    {
      return ExportStatusCode.SCCERR_FAILED;
    }
    finally
    {
      if (proc != null) proc.destroyForcibly();
      deleteTree(outDir);
    }
  }

  private static void deleteTree(File f)
  {
    if (f == null) return;
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }
}
