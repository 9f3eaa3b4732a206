package com.ralnono.map.render;

import com.ralnono.common.rendertouch.IRenderer;

import java.util.Comparator;

/** Comparator used to sort renderers */
public class RendererComparator implements Comparator
{
     // Compares its two arguments for priority.
     public int compareByPriority( IRenderer r1, IRenderer r2 )
     {
         // Sorts in ascending order, so lower priority values come first.
         if ( r1.getPriority() == r2.getPriority() )
             return 0;
         if ( r1.getPriority() < r2.getPriority() )
             return -1;
         return 1;
     }

    // //
    // Comparator implementation
    // //
	@Override
	public int compare( Object renderer1, Object renderer2 )
	{
		 // Both arguments must be IRenderer, or the cast throws ClassCastException.
		 return compareByPriority( (IRenderer)renderer1, (IRenderer)renderer2 );
	}
}
