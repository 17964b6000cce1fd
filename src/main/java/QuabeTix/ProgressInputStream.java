package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an InputStream wrapper that notifies the caller
 * about progress reading bytes.
 */

class ProgressInputStream extends InputStream
{
   private InputStream source;
   private MimeMessage listener;
   private long bytesRead = 0;
   private long totalBytes;
   private long lastReported = 0;
   private long reportThreshold;
   private int startPercent;
   private int endPercent;
   private Object lock;


   /**
    * Constructor.
    *
    * @param input        The input stream we're reading from.
    * @param totalBytes   The total number of bytes we'll be reading.
    * @param startPercent The starting percentage value.
    * @param endPercent   The ending percentage value.
    * @param listener     The listener to notify about progress.
    * @param lock         The object to synchronize notifications on.
    */
   ProgressInputStream(InputStream input, long totalBytes, int startPercent, int endPercent, MimeMessage listener, Object lock)
   {
      source = input;
      this.totalBytes = totalBytes;
      this.startPercent = startPercent;
      this.endPercent = endPercent;
      this.listener = listener;
      this.lock = lock;
      // Report progress about once per percent.
      reportThreshold = (endPercent > startPercent ? totalBytes / (endPercent - startPercent) : 1000000);
   }

   /**
    * Called to record reading n bytes.
    */
   private void recordBytes(int n)
   {
      // At end of stream read returns -1, and that -1 is added as well, so it lowers bytesRead by
      // one.
      bytesRead += n;

      if (bytesRead - lastReported > reportThreshold)
      {
         synchronized (lock)
         {
            // With totalBytes of 0 nothing is reported, which avoids dividing by zero, but
            // lastReported is still updated.
            if (totalBytes != 0)
               listener.notifyProgress(startPercent + (int)(bytesRead * (endPercent - startPercent) / totalBytes));
            lastReported = bytesRead;
         }
      }
   }

   /**
    * Overridden version to report progress.
    */
   @Override
   public int read() throws IOException
   {
      int retval = source.read();
      // One byte is counted even when read returns -1 at end of stream.
      recordBytes(1);
      return retval;
   }

   /**
    * Overridden version to report progress.
    */
   @Override
   public int read(byte[] input) throws IOException
   {
      int retval = source.read(input);
      recordBytes(retval);
      return retval;
   }

   /**
    * Overridden version to report progress.
    */
   @Override
   public int read(byte[] input, int offset, int length) throws IOException
   {
      int retval = source.read(input, offset, length);
      recordBytes(retval);
      return retval;
   }

   /**
    * Overridden version to count the skipped bytes.
    */
   @Override
   public long skip(long n) throws IOException
   {
      long retval = source.skip(n);
      // Adds the requested n rather than retval, the number of bytes actually skipped, and sends
      // no progress notification.
      bytesRead += n;
      return retval;
   }

   /**
    * Overridden version to call the underlying method.
    */
   @Override
   public void close() throws IOException
   {
      source.close();
   }
}
