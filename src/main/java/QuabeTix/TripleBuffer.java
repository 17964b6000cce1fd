package QuabeTix;

/**
 * Holds three slots. The no-argument constructor allocates new ones, and the other constructor
 * shares the slots given to it.
 */
class TripleBuffer {

    public Slot first;
    public Slot second;
    public Slot third;

    public TripleBuffer(){
        first = new Slot();
        second = new Slot();
        third = new Slot();
    }

    public TripleBuffer(Slot pt1, Slot pt2, Slot pt3){
        first = pt1;
        second = pt2;
        third = pt3;
    }
}
