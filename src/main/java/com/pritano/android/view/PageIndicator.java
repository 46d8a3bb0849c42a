/*
 * Contract for an indicator tied to a CupViewPager. It receives the pager's page-change callbacks,
 * can be bound to a pager at an optional starting position, and can be told to select a page or to
 * refresh.
 */
package com.pritano.android.view;

public interface PageIndicator extends CupViewPager.OnPageChangeListener {

	void setViewPager(CupViewPager view);

	void setViewPager(CupViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(CupViewPager.OnPageChangeListener listener);
	
	void notifyDataSetChanged();
}
