/*
 * HTTP entity over an input stream that can be sent more than once when the stream supports mark
 * and reset: the first write marks the start, and later writes reset to it. The wrapped stream
 * ignores close, so a write does not close the source between attempts. Chunking is always off.
 */
package de.lanteno.media.components.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeatableInputStreamEntity extends InputStreamEntity
{
	private static final Logger LOG = LoggerFactory.getLogger(RepeatableInputStreamEntity.class);
	
	private final InputStream source;
	private boolean firstWrite = true;
	private IOException writeError;
	
	public RepeatableInputStreamEntity(final InputStream instream, final long length, final ContentType contentType)
	{
		// The stream is left open after each write so that it can be reset for a later attempt.
		super(new FilterInputStream(instream)
		{
			@Override
			public void close()
			{
			}
		}, length, contentType);
		this.source = instream;
		setChunked(false);
	}

    @Override
    public boolean isChunked()
    {
    	return false;
    }

    @Override
    public boolean isRepeatable()
    {
        return this.source.markSupported();
    }

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		try
		{
			// Without mark support, a later attempt simply continues from wherever the stream
			// currently is.
			if (!firstWrite && isRepeatable())
			{
				source.reset();
			}
			else if (firstWrite && isRepeatable())
			{
				// A readlimit of Integer.MAX_VALUE lets reset return to the start however many
				// bytes were read.
				source.mark(Integer.MAX_VALUE);
			}
			
			firstWrite = false;

			super.writeTo(outstream);
		}
		catch (IOException e)
		{
			// Keep the first failure and rethrow it on every later attempt
			if (writeError == null)
			{
				writeError = e;
			}
			
			throw writeError;
		}
	}
}
