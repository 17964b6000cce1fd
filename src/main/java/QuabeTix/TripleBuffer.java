/*
 * Holds three MessageSection references: the no-argument constructor creates three new sections,
 * and the other stores the given ones.
 */
package QuabeTix;

class TripleBuffer {

    public MessageSection first;
    public MessageSection second;
    public MessageSection third;

    public TripleBuffer(){
        first = new MessageSection();
        second = new MessageSection();
        third = new MessageSection();
    }

    public TripleBuffer(MessageSection pt1, MessageSection pt2, MessageSection pt3){
        first = pt1;
        second = pt2;
        third = pt3;
    }
}
