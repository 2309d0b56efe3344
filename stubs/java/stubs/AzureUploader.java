// Stands in for the maker's release publishing to Azure blob storage (Azurite serves the blobs):
// uploads a release file into container 150402.
package stubs;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;

/** Usage: AzureUploader connectionString file; the blob takes the file's name. */
public final class AzureUploader {

	private AzureUploader() {}

	public static void main(String[] args) throws Exception {
		CloudStorageAccount account = CloudStorageAccount.parse(args[0]);
		CloudBlobContainer container = account.createCloudBlobClient().getContainerReference("150402");
		container.createIfNotExists();
		File file = new File(args[1]);
		CloudBlockBlob blob = container.getBlockBlobReference(file.getName());
		blob.uploadFromFile(file.getPath());
		System.out.println("uploaded " + blob.getUri());
	}
}
