/*
 * Uploads local or VFS-backed files into S3 objects through jets3t. The String and VFile overloads
 * resolve the source and the destination's S3FileObject, creating its S3Object when it is absent.
 * They then delegate to the core copy, which sets the length, data source and MD5 hash and chooses
 * a single put or a multipart upload by size. Failures on the VFile path are rethrown as
 * IOException.
 */
package coldfusion.vfs.s3;

import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.MultipartUtils;
import org.jets3t.service.utils.ServiceUtils;

public class S3FileUploadUtil {
	
	// Size in MB above which multipart upload is used
	public static int SIMPLE_UPLOADER_MAX_FILE_SIZE = 5;
	
	
	public static void copyFile(String source, VFile dest) throws IOException {
		File dataFile = VFSFileFactory.getFileObject(source);
		copyFile(dataFile, dest);
	}
	
	
	public static void copyFile(File dataFile, VFile dest) throws IOException {
		S3FileObject s3File = (S3FileObject)dest.getFileObject();
		
		if (s3File.getS3Object() == null)
			s3File.createS3Object();
		
		S3Object s3Object = s3File.getS3Object();
		try {
			copyFile(dataFile, s3Object, s3File.getS3Service(), null);
			// Reached only after a successful upload, so a failed copy leaves the target's
			// timestamp unchanged.
			dest.setLastModified(dataFile.lastModified());//Copy the last-modified from the source to the target
			return;
		} catch (Exception e) {
			String errMsg = e.getMessage();
			
			// The message joins the exception text and the service error message: for example,
			// "Denied" plus "Access denied" gives "Denied Access denied", while a null exception
			// message leaves only the service text.
			errMsg = (errMsg == null)? "" : errMsg + " ";
			if(e instanceof ServiceException)
                errMsg = errMsg + ((ServiceException)e).getErrorMessage();
        	throw new IOException(errMsg);
        	
		}
	}

	public static void copyFile(File source, S3Object s3Object, S3Service service, S3Bucket bucket) throws Exception {
        s3Object.setContentLength(source.length());
        InputStream is = null;
        // A VFile source is opened twice: one stream is handed to the S3Object as upload data, and
        // the second is consumed to compute the MD5 hash.
        if(source instanceof VFile){
            s3Object.setDataInputStream(VFSFileFactory.getInputStream(source));		
            is = VFSFileFactory.getInputStream(source);
        } else{
        	is = new FileInputStream(source);
        	// A plain file gives the object a file to read from, while the separate
        	// FileInputStream only feeds the MD5 computation.
        	s3Object.setDataInputFile(source);
        }
            try {
                if(is != null){
                    s3Object.setMd5Hash(ServiceUtils.computeMD5Hash(is));
                }
            }catch(NoSuchAlgorithmException nsae){
            }
        
        // Removes the Date, last-modified and etag entries so they are not sent with the upload.
        cleanMetadata(s3Object);
        // Integer division rounds down: a 5.9 MiB file gives 5 and uses a single put, while a 6
        // MiB file gives 6 and goes multipart.
        if ((source.length()/(1024*1024)) > SIMPLE_UPLOADER_MAX_FILE_SIZE) {
        	
            MultipartUtils mpUtils = new MultipartUtils();
            List list = new ArrayList();
            list.add(s3Object);
            // The multipart path always targets the object's own bucket name; the bucket argument
            // is used only by the single put.
            mpUtils.uploadObjects(s3Object.getBucketName(), service, list, null);
        } else {
        	if(bucket!=null)
        		service.putObject(bucket, s3Object);
        	else
        		service.putObject(s3Object.getBucketName(), s3Object);
        }
        // Strips the same entries again after the upload, before the object's metadata is marked
        // complete.
        cleanMetadata(s3Object);
        s3Object.setMetadataComplete(true);
    }
	
	private static void cleanMetadata(S3Object s3Obj) {
        if (s3Obj != null) {
            s3Obj.removeMetadata("Date");
            s3Obj.removeMetadata("last-modified");
            s3Obj.removeMetadata("etag");
        }
    }
}
