package QuabeTix;

/**
 * One open container of a ParseStack: its writer state and how many values it holds so far. A
 * frame opened with 0 is an object (state 1, expecting a name); one opened with 1 is an array
 * (state 3).
 */
class ParseFrame
{
  int state;
  int count = 0;

  ParseFrame(int kind)
  {
    this.state = (kind == 1) ? 3 : 1;
  }
}
