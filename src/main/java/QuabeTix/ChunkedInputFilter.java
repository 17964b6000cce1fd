/*
 * Decodes an octet-string element that may arrive in pieces across calls or as a constructed,
 * chunked value. Each piece is either streamed to a ByteSink3 listener or appended to contents.
 * parseContents handles three cases: indefinite-length input, a definite-length element whose
 * bytes are all present, and a definite primitive element whose bytes arrive in parts. writeTo
 * emits the base encoding when contents has bytes, and otherwise only an indefinite-length
 * constructed header.
 */
package QuabeTix;

class ChunkedInputFilter extends AsnOctetStringDecoder 
{
	//-------------------------------------------------------------------------
	ByteSink3 listener = null;

	//-------------------------------------------------------------------------
	int writtenCount = 0;

	/**
	 * Decoded contents are always an octet string.
	 */
	public ChunkedInputFilter() {
		super();
		this.expectedTag = 0x04; //octet string type
	}

	//-------------------------------------------------------------------------

	public ChunkedInputFilter(ByteSink3 aListener)
	{
		// Uses the same expected tag as the no-argument constructor, and writtenCount starts at
		// zero so streamed bytes are counted from the start.
		this.expectedTag = 0x04; //octet string type
		
		this.listener = aListener;
		this.writtenCount = 0;
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------

	@Override
	public void writeTo(DerEncoder buffer) throws ProtocolException
	{
		DerEncoder encodedBuffer = null;
		
		// Empty contents, as when everything was streamed to the listener, produce only a
		// constructed tag with indefinite length, here 32 | 0x04 = 0x24.
		if (contents.length != 0){
			super.writeTo(buffer);
		} else {
			encodedBuffer = new DerEncoder();
			encodedBuffer.setDefiniteLength( false);
			encodedBuffer.setTag( (32 | expectedTag));
			
			buffer.append(encodedBuffer.encode());
		}
	}

	//-------------------------------------------------------------------------

	@Override
	protected int parseContents(byte[] data, int position)
	{
	  byte[] tempData = null;
	  int headerLength = 0;
	  int endPos = 0;
	  int middlePos = 0;
	  
	  // In the indefinite form, each pass parses one sub-element header and then copies or streams
	  // its body. The value parseHeader returns is used as the offset where the body starts, so
	  // the next element begins at that offset plus contentLength.
	  if (indefinite) {
	    while (! complete) {
	      headerDone = false;
	      headerLength = parseHeader(data, position);
	      // The indefinite flag is set back on because parsing a sub-element header may change it.
	      indefinite = true;
	      if (complete) {
	        break;
	      }
	      
	      if ( ! headerDone){
	    	  headerDone = true;
	    	  // For an incomplete header, the current position is returned so the caller can call
	    	  // again with more data.
	    	  return(position);
	      }
	      
	      else if (complete) {
	        break;
	      }
	      else if ((foundTag > 0) && ((contentLength + headerLength) < data.length)) {
	        if (null != listener) {
	          listener.write(data, headerLength, contentLength);
	        }
	        else {
	          // Without a listener, the body is appended by growing contents to its old length
	          // plus contentLength.
	          tempData = StringUtil.copyBytes(contents);
	          contents = new byte[tempData.length + contentLength];
	          System.arraycopy(tempData, 0, contents, 0, tempData.length);
	          System.arraycopy(data, headerLength, contents, tempData.length, contentLength );
	          
	        }
	        position = headerLength + contentLength;
	      }
	      else {
	        
	    	  return(position);
	      }
	    }
	  }
	  else if (headerDone && ((contentLength + position) <= data.length)) {
		  
	    if ((foundTag & 32) == 32) { // is this data constructed of sub elements?
	      endPos = contentLength + position;
	      while ((complete == false) && (position < endPos)) {
	        headerDone = false;
	        headerLength = parseHeader(data, position);
	        // The loop stops on the end marker, or when a sub-element header would run past this
	        // element's end.
	        if (complete || (headerLength > endPos)) {
	          break;
	        }
	        if ( ! headerDone){
	        	headerDone = true;
	        	break;
	        }
	        
	        else if ( (foundTag <= 0) || ((headerLength + contentLength) > data.length)){
	        	break;
	        } 
	        	
	            if (null != listener) {
	              listener.write(data, headerLength, contentLength);
	            }
	            else {
	              tempData = StringUtil.copyBytes(contents);

	              contents = new byte[tempData.length + contentLength];
	              System.arraycopy(tempData, 0, contents, 0, tempData.length);
	              System.arraycopy(data, headerLength, contents, tempData.length, contentLength );

	            }
	        position = headerLength + contentLength;
	      }
	      // The element is marked complete and parsing resumes at endPos, even if a sub-element
	      // was cut short.
	      complete = true;
	      return(endPos);
	    }
	    else if (null != listener) {
	      // Only the part not yet streamed is sent. Subtracting writtenCount makes the later
	      // advance land past it: with contentLength 10, writtenCount 4 and position 0, it writes
	      // 6 bytes and position ends at 6.
	      listener.write(data, position, contentLength - writtenCount);
	      position -= writtenCount; // bytes already streamed; the advance below adds contentLength
	    }
	    else {
		  contents = StringUtil.copyRange(data, position, contentLength ); 
	    }
	    
	    position += contentLength;
	  }
	  else {
	    if (! headerDone) {
	      return(position);
	    }
	    if (null == listener) {
	      return(position);
	    }
	    
	    // Streams whatever bytes are available, up to what remains. With contentLength 100,
	    // writtenCount 40 and 30 bytes left in data, it writes 30 and returns to wait for more.
	    middlePos = Math.min(contentLength - writtenCount, data.length - position);
	    listener.write(data, position, middlePos);
	    position += middlePos;
	    writtenCount += middlePos;
	    
	    if (writtenCount < contentLength) {
	      return(position);
	    }
	  }
	  // readEndMarker is reached only after the element's body has been fully consumed.
	  return(readEndMarker(data, position));
	}//end: parseContents

}//end: class ChunkedInputFilter
