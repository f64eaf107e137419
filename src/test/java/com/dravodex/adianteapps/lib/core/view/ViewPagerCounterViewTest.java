/*
 * Checks that ViewPagerCounterView shows "current / total" in its first child TextView.
 */
package com.dravodex.adianteapps.lib.core.view;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerCounterViewTest {

	@Test
	public void showsCurrentOfTotal() {
		ViewPagerCounterView counter = new ViewPagerCounterView(RuntimeEnvironment.getApplication(), 40);
		TextView label = (TextView) counter.getChildAt(0);
		counter.setCurrentViewPagerItem(2, 5);
		assertEquals("2 / 5", label.getText().toString());
		// A current item past the total is shown as the total.
		counter.setCurrentViewPagerItem(5, 3);
		assertEquals("3 / 3", label.getText().toString());
		// A total of zero clears the label.
		counter.setCurrentViewPagerItem(1, 0);
		assertEquals("", label.getText().toString());
	}
}
