/*
 * Uploads one part of an S3 multipart upload as a Callable task. The constructor captures the
 * client, the part's bytes and the identifiers of the upload. call hands off to uploadPart, which
 * sends them as an UploadPartRequest and returns the UploadPartResult.
 */
package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

class UploadPartTask implements Callable
{
    private final AmazonS3 s3;
    private final int partSize;
    private final int partNumber;
    private final boolean lastPart;
    private final String bucketName;
    private final String key;
    private final String uploadId;
    /**
     * Not final because uploadPart sets it to null once the request returns or throws.
     */
    private byte[] data;
    final S3OutputStream owner;


    UploadPartTask(S3OutputStream owner, AmazonS3 s3, byte[] data, int partSize,  String bucketName, String key, String uploadId, int partNumber, boolean lastPart)
    {
        this.owner = owner;
        this.s3 = s3;
        this.data = data;
        this.partSize = partSize;
        this.partNumber = partNumber;
        this.lastPart = lastPart;
        this.bucketName = bucketName;
        this.key = key;
        this.uploadId = uploadId;
    }

    public UploadPartResult uploadPart()
    {
        try
        {
            // The input stream wraps data directly, and partSize is sent as given rather than
            // taken from data.length.
            return s3.uploadPart(new UploadPartRequest()
                    .withBucketName(bucketName)
                    .withKey(key)
                    .withUploadId(uploadId)
                    .withInputStream(new ByteArrayInputStream(data))
                    .withPartNumber(partNumber)
                    .withLastPart(lastPart)
                    .withPartSize(partSize)
            );
        }
        finally
        {
            // release the part buffer once the upload attempt is over
            this.data = null;
        }
    }

    /**
     * Because the class implements the raw Callable, call returns the UploadPartResult typed as
     * Object, so a caller reading the result must cast it.
     */
    @Override
    public Object call()
    {
        return uploadPart();
    }
}
