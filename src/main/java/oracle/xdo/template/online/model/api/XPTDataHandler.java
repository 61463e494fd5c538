/*
 * Contract for reading an XPT layout from a URL or a stream, which may be zipped, and reporting
 * the data fields and XPaths it uses. It also keeps a set of path and value filters that can be
 * added, removed or cleared.
 */
package oracle.xdo.template.online.model.api;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import oracle.xdo.template.online.common.XDOModelException;

/**
 * Finds the data fields an XPT layout uses.
 */
public interface XPTDataHandler {

    Set<String> getUsedDataFields(String xptFileUrl) throws XDOModelException;

    Set<String> getUsedDataFields(InputStream xptInput) throws XDOModelException;

    Set<String> getUsedDataFields(InputStream xptInput, boolean isZipped) throws XDOModelException;

    void addFilter(String filterPath, String filterValue);

    void removeFilter(String filterPath, String filterValue);

    void clearFilters();

    Set<String> getXPaths();

    List<String> getXPathFormulas();

    void load(File inputFile, File outputFile);

    List<String> findUnmatchedXPaths(File dataFilePath);
}
