package com.ralnono.map.entities;

/**
 * Enumerate of the different view modes possible at the opening of a map
 *
 */
public enum ViewMode 
{
	/**
	 * Unknown view mode
	 */
	UNKNOWN, 
	
	/**
	 * Fit to screen mode
	 */
	FIT_TO_SCREEN, 
	
	/**
	 * Position mode
	 */
	POSITION;

	/**
	 * Codes of the available view modes
	 */
	private static final int FIT_TO_SCREEN_CODE = 1;
	/**
	 * UNKNOWN has no code of its own, so it cannot be requested directly.
	 */
	private static final int POSITION_CODE = 2;
	
	/**
	 * Converts an enum element based on its index code
	 * @param pCode Index code
	 * @return The enum element
	 */
	public static ViewMode fromCode(int pCode)
	{
		ViewMode result;
		
		switch (pCode)
		{
			case FIT_TO_SCREEN_CODE:
				result = FIT_TO_SCREEN;
				break;
			case POSITION_CODE:
				result = POSITION;
				break;
			// Any other code, including 0 and negative values, maps to UNKNOWN instead of
			// throwing.
			default:
				result = UNKNOWN;
				break;
		}
		
		return result;
	}
}
