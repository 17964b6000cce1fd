/*
 * Keeps a Vector of XmlEntry objects in step with the owner node's "entry" children, so add,
 * remove, set and clear change the XML tree as well. List index i maps to owner child
 * findEntryStart() + i, which only holds while the entry children sit together after any other
 * children.
 */
package QuabeTix;

import java.util.Vector;

class AttributeList2 extends Vector implements Cloneable
{
    XmlNode owner;

    AttributeList2(XmlNode owner)
    {
        this.owner = owner;
    }

    // index of the first "entry" child, or 0 if there is none
    private int findEntryStart()
    {
        int childCount = owner.getSize();

        int entryCount = 0;
        while (entryCount < childCount)
        {
            if (owner.childAt(entryCount).getName().equals("entry"))
            {
                break;
            }

            entryCount++;
        }

        // For children [name, type, entry, entry] the loop stops at 2. With no entry child it runs
        // to childCount and 0 is returned, so the first insert goes to the front.
        if (entryCount != childCount)
        {
            return entryCount;
        }
        else
        {
            return 0;
        }
    }


    @Override
    public void add(int index, Object obj)
    {
        int startPosition = findEntryStart();
        owner.addChildAt(((XmlEntry)obj).getRoot(), startPosition + index);
        super.add(index, obj);
    }

    @Override
    public boolean add(Object obj)
    {
        owner.appendChild(((XmlEntry)obj).getRoot());
        return super.add(obj);
    }


    /**
     * Adds to the list only. The owner's children are not touched, so the caller keeps the two in
     * step.
     */
    public void addRaw(Object obj)
    {
        super.add(obj);
    }


    @Override
    public void clear()
    {
        while (owner.findChild("entry") != null)
            owner.removeByPath("entry");

        super.clear();
    }

    @Override
    public boolean remove(Object obj)
    {
        owner.removeChild(((XmlEntry)obj).getRoot());
        return super.remove(obj);
    }

    @Override
    public Object remove(int index)
    {
        int startPosition = findEntryStart();
        owner.removeAt(startPosition + index);
        return super.remove(index);
    }

    @Override
    public Object set(int index, Object obj)
    {
        // Replaces both the list item and the owner child at findEntryStart() + index.
        Object oldObj = remove(index);
        add(index, obj);
        return oldObj;
    }

}
