/*
 * Adapts RandomAccessFile to OutputStream; the constructor creates a missing file, deletes and
 * recreates an existing one, or, when appendExisting is true, opens it and seeks to its end.
 * Single-byte writes go through the array write, and once closed every write, seek and length call
 * throws IOException.
 */
package QuabeTix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class RandomAccessFileOutputStream extends OutputStream{
	private RandomAccessFile raf = null;
	public RandomAccessFileOutputStream(String filename, boolean appendExisting)throws IOException{
		File temp = new File(filename);
		if(!temp.exists()){
			if(!temp.createNewFile())
				throw new IOException("Failed to create file.");
			raf = new RandomAccessFile(filename, "rw");
		}else if(!appendExisting){
			if(!temp.delete()) throw new IOException("Failed to delete old file.");
			if(!temp.createNewFile()) throw new IOException("Failed to create file.");
			raf = new RandomAccessFile(filename, "rw");
		}else{
			raf = new RandomAccessFile(filename, "rw");
			// Seeking to the current length makes later writes append instead of overwriting from
			// offset zero.
			this.seek(this.length());
		}
	}
	@Override
	public void write(int b) throws IOException{
		byte [] temp = new byte[1];
		temp[0] = (byte)(b & 0xFF);
		write(temp, 0, 1);
	}

	@Override
	public void write(byte [] b, int off, int len) throws IOException{
		if(raf==null) throw new IOException("The file is closed.");
		raf.write(b, off, len);
	}

	@Override
	public void close() throws IOException{
		if(raf!=null){
			raf.close();
			// Nulling the field makes a second close do nothing and makes later calls throw.
			raf = null;
		}
	}
	
	public void seek(long offset) throws IOException{
		if(raf==null) throw new IOException("The file is closed.");
		raf.seek(offset);
	}
	
	public long length() throws IOException{
		if(raf==null) throw new IOException("The file is closed.");
		return raf.length();
	}
}
