package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes one S3 object. Bytes are collected in parts of PART_SIZE; an object that fits one part is
 * stored with a single put on close, a larger one as a multipart upload whose parts UploadPartTask
 * sends. A failed upload is aborted, so no partial object is left.
 */
class S3OutputStream extends OutputStream
{
    /** The smallest part S3 takes in a multipart upload (except the last one). */
    static final int PART_SIZE = 5 * 1024 * 1024;

    private final AmazonS3 s3;
    private final String bucketName;
    private final String key;
    private final List<PartETag> partTags = new ArrayList<>();
    private byte[] buffer = new byte[PART_SIZE];
    private int count;
    private String uploadId;
    private boolean closed;

    S3OutputStream(AmazonS3 s3, String bucketName, String key)
    {
        this.s3 = s3;
        this.bucketName = bucketName;
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (closed)
        {
            throw new IOException("stream closed");
        }
        while (len > 0)
        {
            // A full part is sent only when more bytes follow, so the last part is sent on close.
            if (count == PART_SIZE)
            {
                uploadPart(false);
            }
            int n = Math.min(len, PART_SIZE - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void close() throws IOException
    {
        if (closed)
        {
            return;
        }
        closed = true;
        if (uploadId == null)
        {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(count);
            s3.putObject(bucketName, key, new ByteArrayInputStream(buffer, 0, count), metadata);
        }
        else
        {
            uploadPart(true);
            s3.completeMultipartUpload(new CompleteMultipartUploadRequest(bucketName, key, uploadId, partTags));
        }
        buffer = null;
    }

    private void uploadPart(boolean lastPart) throws IOException
    {
        try
        {
            if (uploadId == null)
            {
                uploadId = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucketName, key)).getUploadId();
            }
            UploadPartTask task = new UploadPartTask(this, s3, Arrays.copyOf(buffer, count), count, bucketName, key,
                    uploadId, partTags.size() + 1, lastPart);
            partTags.add(task.uploadPart().getPartETag());
            count = 0;
        }
        catch (RuntimeException e)
        {
            s3.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, uploadId));
            closed = true;
            throw new IOException("upload of " + bucketName + "/" + key + " failed", e);
        }
    }
}
