/*
 * Stacks ParseFrame entries, each a state and a counter; rootState serves getState and setState
 * when no frame is open.
 */
package QuabeTix;

import java.util.Vector;

class ParseStack
{
    private Vector frames = new Vector();
    private ParseFrame top = null;
    private int rootState = 0;
    			

  public ParseStack()
  {
  }

  public void push(int state)
  {
    // Only states 0 and 1 create a frame; other values are silently ignored.
    if(state!=0 && state!=1)
    { return; }
    frames.add(new ParseFrame(state));
    top =  (ParseFrame)frames.get(frames.size()-1);
  }


  public void pop()
  {
    if(frames.size()>0)
    {
      frames.removeElementAt(frames.size()-1);
      if(frames.size()>0)
      {
        top = (ParseFrame)frames.get(frames.size()-1);
      }
      else
      {
        top = null;
      }
      if(top==null)
      {
        // Popping the last frame sets rootState to 4, so isEmpty stays false until clear.
        rootState = 4;
      }
    }
  }

  /**
   * Needs an open frame; with top null it throws NullPointerException.
   */
  public void increment()
  { top.count++; }

  public int getCount()
  { return top.count; }

  public int depth()
  { return frames.size(); }

  public boolean hasFrame()
  { return top!=null; }

  public boolean isEmpty()
  {
    return top==null && frames.size()==0 && rootState==0;
  }

  public void clear()
  {
    frames.clear();
    top = null;
    rootState = 0;
  }

  public int getState()
  {
    if(top==null)
    { return rootState; }
    else
    { return top.state; }

  }

  public void setState(int state)
  {
    if(top!=null)
    {
      top.state = state;
    }
    else
    {
      rootState = state;
    }
  }

}
