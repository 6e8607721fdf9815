/*
 * Robolectric tests of three SDK views inflated in a started activity: a simple list with title
 * and close, a tab bar that reports select, unselect and reselect events, and a year-and-month
 * date picker. The tab bar and the picker are tapped twice in a row, with the system clock
 * advanced between taps.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kr.co.callalin.toy.android.ui.etc.view.NXPDatePickerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class ListAndTabViewsTest
{
	@Test
	public void simpleListViewShowsItsTitleAndListAndReportsClose()
	{
		MainActivity activity = Harness.start();
		NXPSimpleListView listView = (NXPSimpleListView) View.inflate( activity, R.layout.nxp_simple_list_view, null );
		List<String> clicks = new ArrayList<>();
		listView.setTitle( "Ads" );
		listView.setListAdapter( new ArrayAdapter<>( activity, android.R.layout.simple_list_item_1, Arrays.asList( "a", "b" ) ) );
		// Passing null after a real adapter leaves the earlier adapter in place; the list still
		// counts 2 items below.
		listView.setListAdapter( null );
		listView.setOnCloseButtonClickListener( v -> clicks.add( "close" ) );

		// The simple list view shows no back button.
		assertEquals( View.INVISIBLE, listView.findViewById( R.id.backBtn ).getVisibility() );
		assertEquals( "Ads", ( (TextView) listView.findViewById( R.id.title ) ).getText().toString() );
		assertEquals( 2, ( (ListView) listView.findViewById( R.id.simple_list_view ) ).getAdapter().getCount() );
		listView.findViewById( R.id.closeBtn ).performClick();
		assertEquals( "[close]", clicks.toString() );
	}

	@Test
	public void tabBarSelectingATabUnselectsTheOldOneAndTellsTheListener()
	{
		MainActivity activity = Harness.start();
		// Inflated as in a layout: initView runs once the tab bar is inflated.
		NXPTabBar tabBar = new NXPTabBar( activity )
		{
			{
				// The instance initializer calls onFinishInflate as inflation would, so the tab
				// bar is set up before tabs are added.
				onFinishInflate();
			}
		};
		List<String> events = new ArrayList<>();
		tabBar.setOnTabSelectedListener( new NXPTabBar.OnTabSelectedListener()
		{
			@Override
			public void onTabReselected( NXPTabBar.Tab tab, int index, boolean fromUser )
			{
				// Each event is recorded as its kind, index and fromUser flag, for example
				// "re2true".
				events.add( "re" + index + fromUser );
			}

			@Override
			public void onTabSelected( NXPTabBar.Tab tab, int index, boolean fromUser )
			{
				events.add( "on" + index + fromUser );
			}

			@Override
			public void onTabUnselected( NXPTabBar.Tab tab, int index, boolean fromUser )
			{
				events.add( "off" + index + fromUser );
			}
		} );
		View[] tabs = new View[3];
		for ( int i = 0; i < tabs.length; i++ )
		{
			tabs[i] = new View( activity );
			tabBar.addTab( new NXPTabBar.Tab( tabs[i] ) );
		}

		// Selecting in code reports fromUser false, giving "on0false".
		tabBar.setSelectedTabIndex( 0 );
		// A tap on tab 2 unselects tab 0 and then selects tab 2, both with fromUser true.
		tabs[2].performClick();
		assertFalse( tabs[0].isSelected() );
		assertTrue( tabs[2].isSelected() );
		assertEquals( 2, tabBar.getSelectedTabIndex() );

		// A second tap right after is swallowed; a later one reselects.
		tabs[2].performClick();
		ShadowSystemClock.advanceBy( Duration.ofSeconds( 1 ) );
		tabs[2].performClick();
		// Index 3 is past the three tabs and adds no event.
		tabBar.setSelectedTabIndex( 3 );
		assertEquals( "[on0false, off0true, on2true, re2true]", events.toString() );
	}

	@Test
	public void datePickerConfirmGivesYearAndMonthAndCloseCancels()
	{
		MainActivity activity = Harness.start();
		NXPDatePickerView picker = (NXPDatePickerView) View.inflate( activity, R.layout.nxp_date_picker_view, null );
		List<String> events = new ArrayList<>();
		picker.setOnDatePickerListener( new NXPDatePickerView.NXPDatePcikerListener()
		{
			@Override
			public void onConfirm( int year, int month )
			{
				events.add( year + "-" + month );
			}

			@Override
			public void onCancel()
			{
				events.add( "cancel" );
			}
		} );

		int thisYear = Calendar.getInstance().get( Calendar.YEAR );
		NumberPicker years = picker.findViewById( R.id.number_pciker_year );
		NumberPicker months = picker.findViewById( R.id.number_pciker_month );
		// With Y as this year, years run from Y-150 to Y-1 and start at Y-21.
		assertEquals( thisYear - 150, years.getMinValue() );
		assertEquals( thisYear - 1, years.getMaxValue() );
		assertEquals( thisYear - 21, years.getValue() );
		// Calendar.MONTH counts from 0, so the picker's 1-based month is that value plus 1.
		assertEquals( Calendar.getInstance().get( Calendar.MONTH ) + 1, months.getValue() );

		years.setValue( 1990 );
		months.setValue( 12 );
		// Confirm passes the picked year and 1-based month, giving "1990-12".
		picker.findViewById( R.id.number_picker_ok_btn ).performClick();
		// The clock moves on before the second tap, as in the tab bar test, so the close tap is
		// not swallowed as a repeat and reports cancel.
		ShadowSystemClock.advanceBy( Duration.ofSeconds( 1 ) );
		picker.findViewById( R.id.closeBtn ).performClick();
		assertEquals( "[1990-12, cancel]", events.toString() );
	}
}
