/*
 * Plain holder for one category row, filled from category list queries.
 */
package com.sydalia.data;

public class CatogaryInfo {
	public int catagoryId;
	public String name;
	public boolean isSelected = false;
	
	public boolean isSelectedOld= false;//有无更改过？
}
