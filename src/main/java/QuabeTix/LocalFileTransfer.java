/*
 * Manages one local end of a transfer. open chooses the output (a caller's stream, or a file
 * created in a directory), and setSource chooses the input (a caller's stream with a label, or a
 * file path). write and read pass bytes through and add them to byteCount. ownsOutput and
 * ownsInput record which streams were created here, and closeStreams uses them to decide what to
 * close unless forced.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

class LocalFileTransfer extends ProgressTracker {
 
  String directory = "";
  String label = "";
  OutputStream output = null;
  /**
   * True only when open created the file stream; a caller's stream is closed only on a forced
   * close.
   */
  boolean ownsOutput = false;
  InputStream input = null;
  boolean ownsInput = false;
  long byteCount = 0;
  String fileName = "";
  String modifiedDate = "";
  int maxSize = 0;
  int index = 0;
  boolean closed = false;

  LocalFileTransfer( int index ){
	this.index = index;
  }
  

  /**
   * A caller's stream takes priority; otherwise a file named fileName is created in directory, so
   * setSource must set fileName first. An empty directory or fileName leaves output null, and
   * write then only counts bytes.
   */
  public void open( String directory, OutputStream output, boolean overwrite ) throws ProtocolException {
    if ( null != output ) {
      this.ownsOutput = false;
      this.output = output;
    }
    else if ((directory != null) && (directory.length() > 0)) {
      if ((this.fileName != null) && (this.fileName.length() > 0)) {
        this.ownsOutput = true;
        // For example, directory "out" and file a.txt open out/a.txt.
        if ( ! directory.endsWith("/")) {
          directory = directory + "/";
        }
        
        // An existing file is rejected with error 613 unless overwrite is true.
        if ( (! overwrite) &&  ( new File( directory + this.fileName ) ).exists()) {
          throw new ProtocolException(613, "LocalFile exists and Overwrite is set to False.");
        }
        
        try{
        this.output = new BufferedOutputStream( new FileOutputStream( directory + this.fileName )  );
        }catch(IOException ioex){
        	throw new ProtocolException(ioex );
        }
       
      }
     
    }
    
  }
  
  
  public void setSource( String directory, InputStream input, String label ) throws IOException {

    File s = null;
    
    if (input != null) {
      this.ownsInput = false;
      this.input = input;
      
      if ((label != null) && (label.length() > 0)) {
        this.fileName = label;
      }
      else {
        this.fileName = "unnamedfile";
      }
    }
    
    else if ((directory != null) && (directory.length() > 0)) {
      this.ownsInput = true;
      this.input = new BufferedInputStream( new FileInputStream( directory ) );
      s = new File( directory );
      this.fileName = s.getName();

      this.modifiedDate = DateTime.formatDate( new Date( s.lastModified() ), "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'" );

    }

    if (this.input != null) {
      // The progress total is the input's available() count at this moment.
      this.setTotal( this.input.available() );
    }

  }//end: setSource//
  
  
  public void write( byte[] data ) throws IOException {

    if ((data != null) && (data.length > 0)) {
      this.byteCount += data.length;
      
      if (null != this.output) {
        this.output.write( data );
      }
      
    }

  }
  
 
  
  public int read( byte[] buffer ) throws IOException {

    int bytesRead = this.input.read( buffer );
    
    if (bytesRead > 0) {
      this.byteCount += bytesRead;
    }

    return(bytesRead);
  }
  
  
  public void closeStreams( boolean force ) throws IOException {

    if ((this.output != null) && (this.ownsOutput || force)) {
      this.output.close();
    }

    if ((this.input != null) && (this.ownsInput || force)) {
    	this.input.close();
    }

  }
  
  
  
  /**
   * Any IOException from closing is discarded.
   */
  public void closeQuietly( boolean streams ) {
    try {
      this.closeStreams(streams);
    }
    catch (IOException ignore) {
    }
  }
  
 
  
  /**
   * Returns computePercent applied to the running byte count, not the raw count.
   */
  public int getByteCount() {
    return(this.computePercent(this.byteCount));
  }
  
}//end: class LocalFileTransfer
