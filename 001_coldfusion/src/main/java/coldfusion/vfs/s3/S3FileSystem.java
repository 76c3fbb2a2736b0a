/*
 * Backs a Commons VFS file system with a single S3 bucket, named by the root file name and reached
 * through a shared jets3t S3Service. The bucket object may start out null; createFile and
 * createBucket both go through refreshBucket, which loads it from the service, fills in an unknown
 * location and falls back to a bare bucket when only access can be confirmed. File objects created
 * here are S3FileObjects bound to this system and its root name, and the account owner is fetched
 * once and cached.
 */
package coldfusion.vfs.s3;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.StorageOwner;

public class S3FileSystem extends AbstractFileSystem {

    private S3Service s3Service;
    private S3Bucket bucket;
    private String bucketName;
    private FileObject root;
    private StorageOwner owner;

    public S3FileSystem(final S3Service service, final S3FileName rootFileName,
    		final S3Bucket bucket, final FileSystemOptions fileSystemOptions) {
        super(rootFileName, null, fileSystemOptions);
       
        this.bucketName = rootFileName.getBucket();
        this.s3Service = service;
        this.bucket = bucket;
    }

    S3Service getS3Service() {
        return this.s3Service;
    }

    /**
     * Returns the bucket used by this FileSystem.
     */
    S3Bucket getBucket() {
        return this.bucket;
    }
    
    synchronized void setBucket(S3Bucket bucket) {
    	this.bucket = bucket;
    }

    String getBucketName() {
        return this.bucketName;
    }
    
    public S3Bucket createBucket(String location, AccessControlList acl) throws Exception {
    	S3Bucket s3Bucket = new S3Bucket(this.bucketName);
        s3Bucket.setAcl(acl);
        // A null location is replaced by the default location configured in this file system's
        // options before the bucket is created.
        if (location == null)
        	location = S3FileSystemConfigBuilder.getInstance().getDefaultLocation(this.getFileSystemOptions());
        s3Bucket.setLocation(location);
        this.s3Service.createBucket(s3Bucket);
        // Re-reads the bucket from the service so the stored bucket reflects what S3 now holds,
        // including its location.
        refreshBucket();
        return this.bucket;
    }

    protected FileObject createFile(AbstractFileName name) throws Exception {
    	// Lazily loads the bucket on the first file creation; if the bucket still cannot be found,
    	// the file object is created anyway while the bucket stays null.
    	if (bucket == null)
    		refreshBucket();
        return new S3FileObject(name, this, (S3FileName) getRootName());
    }

    protected void addCapabilities(final Collection<Capability> caps) {
        caps.addAll(S3FileProvider.capabilities);
    }

    public StorageOwner getAccountOwner() throws ServiceException {
    	// Only the first call contacts S3; later calls return the cached owner.
    	if (owner == null)
    		owner = s3Service.getAccountOwner();
		return owner;
    }
    
    protected void refreshBucket() throws Exception {
    	try {
    		bucket = this.s3Service.getBucket(bucketName);
    		// The location is fetched with a separate call when the returned bucket does not
    		// already carry it.
    		if(bucket!=null && !bucket.isLocationKnown()){
    			bucket.setLocation(this.s3Service.getBucketLocation(bucketName));
    		}
    		// When getBucket yields nothing but the bucket is still accessible, a bucket object
    		// holding only its name is used.
    		if(bucket==null && this.s3Service.isBucketAccessible(bucketName))
        		bucket = new S3Bucket(bucketName);
    	} catch (S3ServiceException e) {
    		throw e;
    	}
    }
}
