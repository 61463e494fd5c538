/*
 * Opens an OOXML zip package and builds a map of its parts by walking relationships, starting from
 * the package-level _rels/.rels. The constructor reads the package relationships and
 * [Content_Types].xml, then parsePart recurses through each part's own .rels entry and resolves
 * targets against the current part's folder. Parts are reached only through relationships, so a
 * zip entry that nothing points to gets no Part and getPart returns null for it. The static
 * checkFileType methods separately classify a file as xlsx, docx or pptx by its marker entries.
 * close releases the zip once the parts are no longer needed.
 */
package oracle.xdo.common.ooxml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamException;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.common.FileCopy;

/**
Represents OOXML Format
*/
public class OOXML{
	private static String PACKAGE_RELS = "_rels/.rels";
	private static String CONTENT_TYPES = "[Content_Types].xml";
	private ZipFile mZipIn;
	private ContentTypes mContentTypes; // [Content_Types].xml
	private Rels mPackageRels; // _rels/.rels
	/**
	 * Maps part names such as '/xl/workbook.xml' to their Part.
	 */
	private Hashtable mParts = new Hashtable();

    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_XLSX = 1;
    public final static int TYPE_DOCX = 2;
    public final static int TYPE_PPTX = 3;

	public OOXML(String path, Properties props) throws IOException, XMLStreamException{
		mZipIn = new ZipFile(path);
		parse();
	}

	public OOXML(String path, Properties props, boolean isReadOnly) throws IOException, XMLStreamException{
		this(path, props);
	}

	public ZipFile getZipIn(){
		return mZipIn;
	}

	private void parse() throws IOException, XMLStreamException{
		ZipEntry entry = mZipIn.getEntry(PACKAGE_RELS);
		InputStream in = mZipIn.getInputStream(entry);
		mPackageRels = new Rels(in);
		in.close();

		entry = mZipIn.getEntry(CONTENT_TYPES);
		in = mZipIn.getInputStream(entry);
		mContentTypes = new ContentTypes(in);
		in.close();

		// Only ids rId1 through rId<size> are looked up, so a relationship with any other id is
		// not followed.
		for(int i=1; i<=mPackageRels.size(); i++){
			Rel rel = mPackageRels.getRel("rId"+i);
			if(rel!=null){
				parsePart("/", rel.mTarget, rel.mType);
			}
		}
	}

	private void parsePart(String curDir, String partPath, String contentType) throws IOException, XMLStreamException{
		String partName = getPartName(curDir, partPath);
		curDir = getCurDir(partName);

		String relsEntryName = getRelsEntryName(partName);
		ZipEntry relsEntry = mZipIn.getEntry(relsEntryName);

		// Parts are registered before their relationships are followed. A part already registered
		// is not parsed again, so a reference cycle ends.
		if(mParts.containsKey(partName)){
			return;
		}
		Part part = new Part(this, partName, contentType, relsEntryName);
		mParts.put(partName, part);
		if(relsEntry!=null){
			InputStream in = mZipIn.getInputStream(relsEntry);
			Rels rels = new Rels(in);
			part.setRels(rels);

			for(int i=1; i<=rels.size(); i++){
				Rel rel = rels.getRel("rId"+i);
				if(rel!=null){
					parsePart(curDir, rel.mTarget, rel.mType);
				}
			}
		}
	}

	/**
	 "/ppt/slideLayouts/slideLayout.xml"
	 -> "/ppt/slideLayouts/"
	*/
	private String getCurDir(String partName){
		int pos = partName.lastIndexOf("/");
		return partName.substring(0, pos+1);
	}


	private String getPartName(String currentDir, String path){
		if(path.startsWith("/")){
			// An absolute target is already the part name.
			return path;
		}else if(path.startsWith("../")){
			// Only one leading '../' is resolved: with currentDir '/xl/charts/' and path
			// '../drawings/drawing1.xml' the parent is '/xl/', which gives
			// '/xl/drawings/drawing1.xml'.
			int pos = currentDir.substring(0, currentDir.length()-1).lastIndexOf("/");
			return currentDir.substring(0, pos+1) + path.substring(3);
		}else{
			return currentDir + path;
		}
	}

	private String getRelsEntryName(String partName){
		int pos = partName.lastIndexOf("/");
		// Zip entry names have no leading slash, so it is dropped: '/xl/workbook.xml' gives
		// 'xl/_rels/workbook.xml.rels'.
		String path = partName.substring(1, pos) + "/_rels";
		String fname = partName.substring(pos) + ".rels";
		return path + fname;
	}

	public Part getPart(String partName){
		return (Part)mParts.get(partName);
	}

	public ContentTypes getContextTypes(){
		return mContentTypes;
	}

	public void close() throws IOException{
		mZipIn.close();
	}

    /**
     * Returns TYPE_UNKNOWN for anything that cannot be opened as a zip or that lacks every marker
     * entry.
     */
    public static int checkFileType(String path)
    {
        int type = TYPE_UNKNOWN;

        ZipFile zip = null; 
        try {
            zip = new ZipFile(path);
        }catch (IOException e){
            // not zip
            return TYPE_UNKNOWN;
        }

        // The markers are checked in this order, so a zip holding several of them is reported as
        // the first match.
        if (zip.getEntry("xl/workbook.xml")!=null)
        {
            type = TYPE_XLSX;
        }
        else if (zip.getEntry("word/document.xml")!=null)
        {
            type = TYPE_DOCX;
        }
        else if (zip.getEntry("ppt/presentation.xml")!=null)
        {
            type = TYPE_PPTX;
        }

        try {
            zip.close();
        }catch (IOException e){
            // ignore close failure
        }

        return type;
    }

    public static int checkFileType(InputStream in, String tmpDir)
    {
        int type = TYPE_UNKNOWN;
        File tmpFile = null;
        try {
        // ZipFile needs a file on disk, so the stream is copied to a temporary file that is
        // deleted in finally; any failure gives TYPE_UNKNOWN.
        tmpFile = TmpFile.createTmpFile("xdo", ".tmp", tmpDir); 
        FileCopy.copy(in, tmpFile);
        type = checkFileType(tmpFile.getAbsolutePath());
        }catch (Exception e){
            Logger.log(e);
        } finally {
            if(tmpFile!=null)tmpFile.delete();
        }
        return type;
    }
}
