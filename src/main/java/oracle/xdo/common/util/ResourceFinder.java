package oracle.xdo.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Class can be used as utility class for Finding Oracle BC4J EJB
 * Application Configuration Module Names.
 */
public class ResourceFinder {

		/**
		 * This function is used to find files in Class Path provided via
		 * Java System Environment variable. Entries in Class Path can be
		 * any one of Directory or Jar File.
		 *
		 * @param searchPattern
		 *		Searched for File Name Pattern
		 *
		 * @return ArrayList containing File Paths or Entries in Jar Files
		 * matching searched pattern.
		 */
        public ArrayList<String> findFilesInClassPath(String searchPattern) {

			ArrayList<String>resultList = new ArrayList<String>();
			// An empty or missing class path yields an empty list; a null property value would
			// fail at the split below.
			String classPathValue = System.getProperty("java.class.path");
			Logger.log("java.class.path : " + classPathValue, Logger.STATEMENT);
			String pathSeparator = System.getProperty("path.separator");
			// The separator is used as a regular expression, which works for the usual ":" and
			// ";".
			String[] pathElements = classPathValue.split(pathSeparator);
			for(String pathElement : pathElements) {
                Logger.log(pathElement, Logger.STATEMENT);
                // A failure in one class path element is logged and skipped, so the other elements
                // are still searched.
                try {
					File newFile = new File(pathElement);
					if(newFile.isDirectory()) {
						resultList.addAll(findResourceInDirectory(newFile,
							searchPattern));
					} else {
						resultList.addAll(findResourceInFile(newFile,
							searchPattern));
					}
                } catch(java.io.IOException ioe) {
                    Logger.log("ClassPathSearcher:findFilesInClassPath:"
							+ ioe.getMessage(), Logger.EXCEPTION);
                }
            }

			return resultList;
	}

	/**
	 * This function is used to find for entities in Jar Files.
	 *
	 * @param newFile
	 *		JAR File to be searched
	 * @param searchPattern
	 *		File Name Pattern to be searched
	 *
	 * @return ArrayList containing File Paths or Entries in Jar Files
	 * matching searched pattern.
	 */
    public ArrayList<String> findResourceInFile(File newFile, String searchPattern)
		throws java.io.IOException {

		ArrayList<String>resultList = new ArrayList<String>();
		java.util.jar.JarFile javaJarFileVar = null;
		try {
            if(newFile.canRead()) {
                // Only files named with ".jar" are opened; other readable files and unreadable
                // files contribute nothing.
                if(newFile.getAbsolutePath().endsWith(".jar")) {
					Logger.log("jar file found: " + newFile.getAbsolutePath(),
						Logger.STATEMENT);
					javaJarFileVar = new java.util.jar.JarFile(newFile);
                    java.util.Enumeration<java.util.jar.JarEntry> entries
                        = javaJarFileVar.entries();
					while(entries.hasMoreElements()) {
						java.util.jar.JarEntry singleEntry =
							entries.nextElement();
						// Matching is a plain suffix test on the entry name, not a wildcard
						// pattern.
						if(singleEntry.getName().endsWith(searchPattern)) {
							// Results use "jarPath;entryName", the form that
							// getInputStreamFromEntry splits on ';'.
							resultList.add(javaJarFileVar.getName() + ";"
								+ singleEntry.getName());
                        }
                    }
				}
			}
		} catch(IOException e) {
			throw e;
		} finally {
			// Close failures are ignored so that they neither hide an earlier exception nor drop
			// the collected results.
			try {
				if(javaJarFileVar != null) {
					javaJarFileVar.close();
				}
            } catch(Exception e) {}
		}
		return resultList;

	}

	/**
	 * This function search for requested file in Directory. If entry ends with
	 * required pattern, it is added into result list else if it is a directory,
	 * recursive search is called to find the entity in sub directory. If entity
	 * is file, necessary search is called to find entries in File.
	 *
	 * @param directoryPath
	 *		Directory to be searched.
	 * @param searchPattern
	 *		Pattern to be searched.
	 *
	 * @return ArrayList containing File Paths or Entries in Jar Files
	 * matching searched pattern.
	 */
	public ArrayList<String> findResourceInDirectory(File directoryPath,
		String searchPattern) throws IOException {

		ArrayList<String>resultList = new ArrayList<String>();
		// listFiles returns null for an unreadable directory, which then contributes nothing.
		File[] files = directoryPath.listFiles();
		if(files == null) {
			return resultList;
		}
		for(File currentFile : files) {
            // The suffix test runs before the directory test, so a directory whose path matches is
            // returned itself and never descended into.
            if(currentFile.getAbsolutePath().endsWith(searchPattern)) {
                resultList.add(currentFile.getAbsolutePath());
			} else if(currentFile.isDirectory()) {
				resultList.addAll(findResourceInDirectory(currentFile,
					searchPattern));
			} else {
				// Non-matching plain files are passed on as possible jar files and searched for
				// matching entries.
				resultList.addAll(findResourceInFile(currentFile,
					searchPattern));
            }
        }

        return resultList;
    }

	/**
	 * This method is used to get the input stream of specified entry.
	 *
	 * @param resourceName
	 *		EntityName for which input stream is expected. If input is from
	 *  Jar file, entry is made up of Jar File Name and entity name separated by
	 *  ';'. Otherwise it is a simple file name.
	 *
	 * @return InputStream of requested Entity, or null if it cannot be opened.
	 */
	private InputStream getInputStreamFromEntry(String resourceName) {

		InputStream entityInputStream;
		java.util.jar.JarFile javaJarFileVar = null;
		try {
			java.util.StringTokenizer tokens = new java.util.StringTokenizer(
				resourceName, ";");
			// Two tokens means a jar entry and one token a plain file path; any other count yields
			// null.
			if(tokens.countTokens() == 2) {
				String jarFileName = tokens.nextToken();
				String entityName = tokens.nextToken();
				javaJarFileVar = new java.util.jar.JarFile(jarFileName);
				// A missing entry gives null here, and the failure below is caught and returns
				// null.
				java.util.jar.JarEntry entityJarEntry =
					javaJarFileVar.getJarEntry(entityName);
				// the jar file is closed below, so the entry is read into memory
				InputStream jarEntryStream = javaJarFileVar
					.getInputStream(entityJarEntry);
				ByteArrayOutputStream entityBytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// Copying in 4096-byte chunks lets the returned stream outlive the jar file closed
				// in the finally block.
				while((count = jarEntryStream.read(buffer)) != -1) {
					entityBytes.write(buffer, 0, count);
				}
				entityInputStream = new ByteArrayInputStream(
					entityBytes.toByteArray());
            } else if(tokens.countTokens() == 1) {
				entityInputStream = new FileInputStream(resourceName);
			} else {
				entityInputStream = null;
			}
		} catch(Throwable e) {
			entityInputStream = null;
		} finally {
			try {
				if(javaJarFileVar != null) {
					javaJarFileVar.close();
				}
			} catch(Exception e) {}
		}
		return entityInputStream;
	}

	/**
	 * This function is used to find Oracle BC4J EJB Applciation configuration
	 * name and corresponding application module name. This method finds
	 * corresponding config values only for EJB Based applications.
	 * Input parameter is expected to be an ArrayList, containing File paths,
	 * Jar Entires or Both in format specified in above functions.
	 *
	 * @param bc4jList
	 *  		ArrayList containing File Paths, Jar Entires or Both.
	 *
	 * @return Map containing AppConfigName as key and AppModuleName as value..
	 */
    public Map<String,String> getEJBConfig(ArrayList<String> bc4jList)
        throws Throwable {

		DOMParser domParser = null;
		InputStream bc4jInStream = null;
		// The size is read once, so the list must not change while this method runs.
		int size = bc4jList.size();
        Map<String, String> configMap = new java.util.TreeMap<String, String>();
		try {
			for(int i = 0; i < size; i++) {
				String entryName = bc4jList.get(i);
				domParser = new DOMParser();
				bc4jInStream = getInputStreamFromEntry(entryName);
				// A null stream from an entry that cannot be opened makes the parse fail, and the
				// exception ends the whole scan.
				domParser.parse(bc4jInStream);
				XMLDocument domDocument = (XMLDocument)domParser.getDocument();
				NodeList nodelist = domDocument.getChildrenByTagName(
					"BC4JConfig");
                // Files without a BC4JConfig or AppModuleConfigBag element are skipped rather than
                // treated as errors.
                if(nodelist == null || nodelist.getLength() == 0) {
					continue;
				}
				XMLElement bc4jConfigElement = (XMLElement)nodelist.item(0);
				NodeList configNodeTmpList = bc4jConfigElement
					.getChildrenByTagName("AppModuleConfigBag");
                if(configNodeTmpList == null
					|| configNodeTmpList.getLength() == 0) {
					continue;
				}
				XMLElement configBagElement
					= (XMLElement)configNodeTmpList.item(0);
				Logger.log((configBagElement).getTagName(),
					Logger.STATEMENT);
				NodeList configNodeList = configBagElement
					.getChildrenByTagName("AppModuleConfig");
				int nodeListLength = configNodeList.getLength();
				String configName = null;
				String appModuleName = null;
				for(int j = 0; j < nodeListLength; j++) {
					Node node = configNodeList.item(j);
                    if(node instanceof XMLElement) {
						XMLElement configElement = (XMLElement)node;
						Logger.log(configElement.getTagName(),
							Logger.STATEMENT);
						NamedNodeMap nodeMap = configElement.getAttributes();
                        if(nodeMap == null || nodeMap.getLength() == 0) {
                            continue;
                        }
						Node deployPlatformNode = nodeMap
							.getNamedItem("DeployPlatform");
						if(deployPlatformNode != null) {
							Logger.log("Node Value : " + deployPlatformNode
								.getNodeValue(),
								Logger.STATEMENT);
                            // Only configurations whose DeployPlatform starts with "Ejb"
                            // (case-sensitive) are recorded; a missing name or ApplicationName
                            // attribute throws.
                            if(deployPlatformNode.getNodeValue()
								.startsWith("Ejb")) {
								Node nameNode = nodeMap.getNamedItem("name");
								Node appModuleNameNode = nodeMap
									.getNamedItem("ApplicationName");
								// The TreeMap keeps keys sorted, and a later file with the same
								// config name overwrites the earlier value.
								configMap.put(nameNode.getNodeValue(),
									appModuleNameNode.getNodeValue());
							}
						}
					}
				}
				domParser = null;
				bc4jInStream.close();
				bc4jInStream = null;
				entryName = null;
			}
		} finally {
			try {
				// Closes the stream left open when an exception ended the loop partway through.
				if(bc4jInStream != null) {
					bc4jInStream.close();
				}
				bc4jInStream = null;
			} catch(Exception e) {
				bc4jInStream = null;
			}
		}
		return configMap;
	}

	/**
	 * This function is used for finding all EJB Based Application Configurations
	 * in Class Path.
	 *
	 * @return Map containing AppConfigName as key and AppModuleName as value..
	 */
    public Map<String, String> getEJBConfig() throws Throwable {
		// Collects every file or jar entry on the class path whose name ends with "bc4j.xcfg".
		ArrayList resourceList = findFilesInClassPath("bc4j.xcfg");
		return getEJBConfig(resourceList);
	}

	/**
	 * MAIN Method is used for testing the code. the above function can be used to
	 * find EJB Based Application Module Configuration values.
	 */
	public static void main(String[] args) throws Throwable {

		ResourceFinder app = new ResourceFinder();
		File directory = new File("D:/temp/20080530");
		ArrayList bc4jList = app.findResourceInDirectory(directory,
			"bc4j.xcfg");
        Map configMap = app.getEJBConfig(bc4jList);
		Set keys = configMap.keySet();
		Iterator i = keys.iterator();
		while(i.hasNext()) {
			String key = (String)i.next();
			String value = (String)configMap.get(key);
			System.out.println("ConfigName : " + key + " , AppModuleName : "
				+ value);
		}
	}
}
