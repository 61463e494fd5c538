/*
 * Operations a content-server client offers: uploading a file from a stream or from a File into a
 * folder, listing the items of a folder, and mapping folder names to their ids.
 */
package oracle.xdo.delivery.odcs;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import oracle.xdo.delivery.DeliveryException;

public interface ODCSClient {
	ODCSResponseBeanFactory.StatusResponse uploadFile(InputStream dataStream, String fileType, String filenameWithExt, String folderID) throws DeliveryException;
	ODCSResponseBeanFactory.StatusResponse uploadFile(File data, String fileType, String filenameWithExt, String folderID)throws DeliveryException;
	Map<String, String> getItemDetailsByUser() throws DeliveryException;
	List<ODCSResponseBeanFactory.ResourceDetails> getResourceDetailsList(String folderId)throws DeliveryException; 
}
