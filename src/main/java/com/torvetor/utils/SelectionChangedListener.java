/*
 * Single-method callback that receives the start and end of a changed selection.
 */
package com.torvetor.utils;

public interface SelectionChangedListener {

		  public void onSelectionChanged(int start, int end);
		
}
