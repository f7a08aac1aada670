package com.nordelor.coolsms.ui.contacts;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Maps flat list positions to sections, given how many items each section holds.
 */
public class SectionIndexHelper implements SectionIndexer
{
	private final String sections[];
	private final int sectionStarts[];
	private final int totalCount;

	public SectionIndexHelper( String sections[], int sectionCounts[] )
	{
		if ( sections == null || sectionCounts == null ) {
			throw new NullPointerException();
		}
		if ( sections.length != sectionCounts.length ) {
			throw new IllegalArgumentException( "The sections and counts arrays must have the same length" );
		}
		// The caller's array is kept and edited in place: null names become " " and others are
		// trimmed.
		this.sections = sections;
		sectionStarts = new int[sectionCounts.length];
		int start = 0;
		for ( int i=0; i<sectionCounts.length; i++ ) {
			if ( this.sections[i] == null ) {
				this.sections[i] = " ";
			}
			else {
				this.sections[i] = this.sections[i].trim();
			}
			// Counts {3,2,4} give starts {0,3,5} and a total of 9.
			this.sectionStarts[i] = start;
			start += sectionCounts[i];
		}
		this.totalCount = start;
	}
	
	public Object[] getSections() {
		return sections;
	}

	public int getPositionForSection( int sectionIndex )
	{
		if ( sectionIndex < 0 || sectionIndex >= sections.length ) {
			return -1;
		}

		return sectionStarts[sectionIndex];
	}

	public int getSectionForPosition( int position )
	{
		if ( position < 0 || position >= totalCount ) {
			return -1;
		}
		// A zero-count section repeats a start value; binarySearch may then return either of the
		// equal indexes.
		int index = Arrays.binarySearch( sectionStarts, position );

		/*
		 * Consider this example: section positions are 0, 3, 5; the supplied position is 4.
		 * The section corresponding to position 4 starts at position 3, so the expected return
		 * value is 1. Binary search will not find 4 in the sections array.  The value returned
		 * if an element is not found by Arrays.binarySearch is -(insertion point) - 1.  The
		 * insertion point is the point at which the element would be inserted into the array.
		 * In this case, the actual insertion point is 2, so this method should return 1.
		 * Therefore, if the index returned by Arrays.binarySearch is negative, -(index) - 2 gives
		 * us the desired section index.
		 */
		if ( index < 0 ) {
			index = -index - 2;
		}
		return index;
	}

	/**
	 * Exact match against the trimmed names; an unknown or null name yields -1.
	 */
	public int positionOf(String sectionName) {
		int sectionIndex = -1;
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(sectionName)) {
				sectionIndex = i;
				break;
			}
		}
		return getPositionForSection(sectionIndex);
	}
}
