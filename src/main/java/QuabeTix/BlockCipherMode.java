/*
 * Shared state and dispatch for block cipher modes whose per-block work lives in subclasses.
 * transformInto checks bounds and hands everything to processCtrBlocks when streaming is set;
 * otherwise it trims the length to whole blocks for most modes. processBlocks then picks a hook by
 * cipherMode, and by wordBits for modes 3 and 4. Mode 5 goes through bufferAndProcess instead,
 * which carries input over between calls in pendingBytes, so callers must use the returned count.
 */
package QuabeTix;

abstract class BlockCipherMode implements CipherTransform
{
  protected int blockSize;
  protected int feedbackSize;
  protected int wordBits;

  protected byte[] inputBuffer;

  protected byte[] iv;

  protected boolean started;

  protected int cipherMode;
  protected int padMode;

  protected boolean finished;

  protected boolean streaming;

  /**
   * Holds mode-5 input between calls; bufferAndProcess keeps pendingLength within blockSize * 2.
   */
  protected byte[] pendingBytes;
  protected int pendingLength;

  protected int counter;

  protected BlockCipherMode(byte[] ivVal, int blockSizeVal, int feedbackSizeVal, int operationalMode, int paddingMode, int operationalModeSize)
  {
    started = false;
    finished = false;
    blockSize = 0;
    feedbackSize = 0;
    wordBits = 0;
    inputBuffer = null;
    iv = null;
    cipherMode = 2;
    padMode = 1;
    streaming = false;
    pendingBytes = null;
    pendingLength = 0;
    counter = 0;

    blockSize = blockSizeVal;
    feedbackSize = feedbackSizeVal;
    wordBits = operationalModeSize;
    cipherMode = operationalMode;
    padMode = paddingMode;
    // Copies the IV so later changes to the caller's array do not reach this object.
    iv = (ivVal != null) ? ivVal.clone() : null;

    inputBuffer = new byte[blockSize];
    pendingBytes = new byte[blockSize * 2];
    pendingLength = 0;

    counter = 0;

  }

  @Override
  public boolean isFinished()
  {
    return started;
  }

  @Override
  public int transformInto(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception
  {
    int totalLength;
    int trueLength;

    if (offset + length > buffer.length)
      throw new Exception("Input offset and length combination goes beyond bounds of array.");

    // Output room is checked against the full input length, even when fewer bytes will be
    // processed.
    if (outstart + length > outbuffer.length)
      throw new Exception("Output offset and length combination goes beyond bounds of array.");

    if (streaming)
    {
      totalLength = length;
      processCtrBlocks(buffer, offset, totalLength, outbuffer, outstart);
      return totalLength;
    }

    // Except for modes 4 and 3, and mode 6 with padding 1, only whole blocks are processed.
    trueLength = length;
    if (cipherMode != 4 &&
            cipherMode != 3 &&
            !(cipherMode == 6 &&
                    padMode == 1))
      trueLength = (length / blockSize) * blockSize;
    // For example, with blockSize 16 and length 40 in mode 2, trueLength is 32, and the return
    // value tells the caller that the last 8 bytes were not consumed.
    totalLength = processBlocks(buffer, offset, trueLength, outbuffer, outstart);

    return totalLength;
  }

  public int processBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception
  {
    // Returns length for every branch except mode 5, whose return is the count bufferAndProcess
    // actually processed.
    if (cipherMode == 2)
      processCbcBlocks(buffer, offset, length, outbuffer, outstart);
    else if (cipherMode == 1)
    {
      processEcbBlocks(buffer, offset, length, outbuffer, outstart);
    }
    else if (cipherMode == 3)
    {
      if (wordBits == 8)
        processCfb8Blocks(buffer, offset, length, outbuffer, outstart);
      else
        processCfbBlocks(buffer, offset, length, outbuffer, outstart);
    }
    else if (cipherMode == 4)
    {
      if (wordBits == 8)
        processOfb8Blocks(buffer, offset, length, outbuffer, outstart);
      else
        processOfbBlocks(buffer, offset, length, outbuffer, outstart);
    }
    else if (cipherMode == 5)
    {
      return bufferAndProcess(buffer, offset, length, outbuffer, outstart);
    }
    else if (cipherMode == 6)
    {
      processCtsBlocks(buffer, offset, length, outbuffer, outstart);
    }
    return length;
  }

  // Keeps up to two blocks pending and processes whole blocks beyond that.
  protected int bufferAndProcess(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception
  {
    int mayProcess;
    int totalLength;

    mayProcess = 0;
    // Worked case with blockSize 16: pendingLength 20 and length 30 give 50 bytes, and the loop
    // stops at mayProcess 32, leaving 18 pending. Whenever anything is processed, more than one
    // and at most two blocks stay behind.
    while ((pendingLength + length - mayProcess) > 2 * blockSize)
      mayProcess += blockSize;

    if (mayProcess > 0)
    {
      totalLength = pendingLength + length;
      // Pending bytes go first so the output keeps input order across calls.
      byte[] allData = new byte[totalLength];

      System.arraycopy(pendingBytes, 0, allData, 0, pendingLength);
      System.arraycopy(buffer, offset, allData, pendingLength, length);
      processEcbBlocks(allData, 0, mayProcess, outbuffer, outstart);
      pendingLength = totalLength - mayProcess;
      System.arraycopy(allData, mayProcess, pendingBytes, 0, pendingLength);
    }
    else
    {
      // No whole block can be released yet; the total stays within two blocks, which fits
      // pendingBytes.
      System.arraycopy(buffer, offset, pendingBytes, pendingLength, length);
      pendingLength += length;
    }

    return mayProcess;
  }

  protected void incrementCounter(byte[] bytes)
  {
    // Increments as a big-endian number and stops at the first byte that does not wrap. {0x00,
    // 0xFF} becomes {0x01, 0x00}, and all 0xFF bytes wrap to all zeros.
    for (int i = bytes.length - 1; i >= 0; i--)
    {
      bytes[i] = (byte) ((bytes[i] + 1) & 0xFF);
      if (bytes[i] != 0)
        break;
    }
  }

  /**
   * Hooks receive the caller's input range and output start unchanged, except that mode 5 passes a
   * merged array starting at 0.
   */
  protected abstract void processCbcBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processEcbBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processCfbBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processCfb8Blocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processOfbBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processOfb8Blocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processCtrBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

  protected abstract void processCtsBlocks(byte[] buffer, int offset, int length, byte[] outbuffer, int outstart) throws Exception;

}
