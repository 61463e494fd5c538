package oracle.xdo.template.fo.xml2xsd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.InputSource;

/**
 * The Main class runs the DocumentParser and ItemData2Dom to produce the output XSD.
 */
public class Main 
{
    private static final String PROG_NAME = "xml2xsd";
    private static final String DEFAULT_ENCODING = "UTF-8";
    
    /**
     * The main method which is executed from command line. 
     * <ol>
     *  <li> First verifies the input file name is a valid resource. If not, prints a message and returns.
     *  <li> If file is exist then check for output file name.
     *  <li> If output file name is not exist then genarate whith file name plus .xsd.
     *  <li> Creates the XMLdocument object and Adds the elements with required attributes to this document object.
     *  <li> Prints this document object into a out put file.
     * <ol>    
     */
    public static void main(String[] argv) 
    {

        long time1 = System.currentTimeMillis();
        long  time2=0L;
        String mixedFlag = null;
        String inFileName     = null;
        String outFileName    = null;
        String xpathName      = null;
       
        for( int i=0; i<argv.length; i++ ) {
            String str = argv[i];
            // Any option other than -mixed or +mixed prints the usage message and stops.
            if( str.startsWith("-") || str.startsWith("+") ) {
                if( str.equals("-mixed") ) {
                    mixedFlag = "-";
                } else if( str.equals("+mixed") ) {
                    mixedFlag = "+";
                } else {
                    printUsage();
                    return;
                }
            } else {
                // Positional arguments are taken in order as input, output and info file, and a
                // fourth one is rejected.
                if( inFileName == null ) {
                    inFileName = str;
                } else if( outFileName == null ) {
                    outFileName = str;
                } else if( xpathName == null ) {
                    xpathName = str;
                } else {
                    printUsage();
                    return;
                }
            }
        }
        if( inFileName == null ) {
            printUsage();
            return;
        }
        if( outFileName == null ) {
            // The defaults are derived from the input name. For example "data.xml" gives
            // "data.xsd" and "data_info.txt", which assumes getBasename drops the extension.
            outFileName = Utils.getBasename(inFileName, false)+".xsd"; 
        }
        if( xpathName == null ) {
            xpathName = Utils.getBasename(inFileName, false)+"_info.txt"; 
        }
            
        DocumentParser docParser = new DocumentParser();
        ItemData[] items = null;

          URL InputXMLfile = Utils.fileNameToURL(inFileName);
          if (InputXMLfile ==null) {
                  System.out.println(PROG_NAME+": "+"input_filename '"+inFileName+"' is not valid file resource name.");
                  return;
        } else{
            
            System.out.println("Processing " + inFileName + " " + outFileName + " " + xpathName);
            // From here on, the input name holds the URL form, so later messages show the URL.
            inFileName =InputXMLfile.toString();
            // Passing null makes the parser install its own error handler, so recoverable errors
            // also mark the parse as failed.
            docParser.parse(new InputSource(inFileName), null);
            time2 = System.currentTimeMillis();
            System.out.format("Parsing time taken is: %f secs\n", (float)((time2 - time1)/1000.0));
          }
        

        // A failed parse skips both outputs and prints one message.
        if( docParser.getStatus() == true ) {
          items = docParser.getItemData();
          // Print the xpath details
          PrintStream ps = null;
          try {
              // Do xpath construct
              File xpathFile = new File(xpathName);
            ps = new PrintStream(xpathFile);
            docParser.getDataModel().printXPath(ps);
            ps.close();
            ps = null;
          } catch( Exception ex ) {
            ex.printStackTrace();
          } finally {
              if( ps!= null) try {ps.close();}catch(Exception ex){}
          }
          
          ItemData2Dom domBuilder = new ItemData2Dom(items);
          if( mixedFlag != null ) {
              // Without a flag the builder keeps its default of mixed set to true.
              domBuilder.setMixed(mixedFlag.equals("+")?true:false);
          }
          XMLDocument doc = domBuilder.getDocument();
          FileOutputStream outStream = null;
          try { // Write the output file
              File outFile = new File(outFileName);
              /*
               * In order to provide a more accurate exception message, 
               * we want to detect whether the outFile name is valid.
               * If we write to the stream only, then it can throw IOException 
               * but we choose to catch it as unable-to-write. 
               */
              outFileName  = outFile.getCanonicalPath();
              outStream = new FileOutputStream(outFile);
              doc.print(outStream, DEFAULT_ENCODING);
              outStream.close(); outStream = null;
          } catch(IOException ex){
              ex.printStackTrace();
              System.out.println(PROG_NAME+": "+"Unable to write to output_filename '"+outFileName+"'.");
          }  finally{
              if( outStream!= null) try {outStream.close();}catch(Exception ex){}
          }
        
          time2 = System.currentTimeMillis();
          System.out.format("Total time taken is: %f secs\n", (float)((time2 - time1)/1000.0));
        
        } else {
            System.out.println(PROG_NAME+": "+"Failed to parse document '"+inFileName+"'.");
        }
        
    }

    /**
     * Method to print the usage
     */
    private static void printUsage() 
    {
      System.out.println("usage: [options] input_filename [output_filename [info_name]]");
      System.out.println("Available options are:");
      System.out.println("  -mixed : set mixed attribute on complexType to false.");
      System.out.println("  +mixed : (default) set mixed attribute on complexType to true.");
      System.out.println("Notes:");
      System.out.println("  Parameter input_fileName can be a URL or a fileName.");
    }
}
