/*
 * Orders renderers from highest to lowest priority: compare casts both arguments to IRenderer and
 * defers to compareByPriority.
 */
package com.ralnono.map.render;

import com.ralnono.common.rendertouch.IRenderer;

import java.util.Comparator;

/**
 * A comparator used to sort renderer according to their priority level
 *
 */
public class PriorityComparator implements Comparator
{
    @Override
    public int compare(Object renderer1, Object renderer2)
    {
        // An argument that is not an IRenderer throws ClassCastException here.
        return compareByPriority((IRenderer) renderer1, (IRenderer) renderer2);
    }

    public int compareByPriority(IRenderer renderer1, IRenderer renderer2)
    {

        if (renderer1.getPriority() == renderer2.getPriority())
        {
            return 0;
        }
        else if (renderer1.getPriority() < renderer2.getPriority())
        {
            // Example: priorities 2 and 5 give 1, so the priority-5 renderer sorts first; equal
            // priorities give 0.
            return 1;
        }
        else
        {
            return -1;
        }
    }

}
