/*
 * Checks the invoice list, details and history screens against a stub server logged in during
 * setUp, which also builds a fresh InvoiceListActivity and keeps its next button. Selection state
 * is judged by which mipmap a view shows: select() returns a row's select icon and res() reports
 * the resource its drawable came from. Next must only be clickable, with a blue background, while
 * at least one row is selected, and it opens the details screen, where the two invoice types and
 * the two title types each toggle as a pair.
 */
package com.braviria.wp.ui.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Invoicing: picking orders in the list, the next step's choices, and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
    private InvoiceListActivity list;
    private View next;

    @Before
    public void setUp() throws Exception {
        Screens.login(Screens.server());
        list = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        next = list.findViewById(R.id.a_invoice_list_next_tv);
    }

    @Test
    public void selectingRowsTurnsNextOnWhichOpensTheDetailsWhereChoicesSwitch() throws Exception {
        // With nothing selected, next is not clickable.
        assertTrue(Screens.shows(list, "开具发票"));
        assertFalse(next.isClickable());
        select(0).performClick();
        // A selected row's icon turns orange, and next becomes clickable with the blue background.
        assertEquals(R.mipmap.ic_select_orange_enable, res(select(0)));
        assertTrue(next.isClickable());
        assertEquals(R.mipmap.btn_next_bg_blue_220x73, shadowOf(next.getBackground()).getCreatedFromResId());
        next.performClick();
        InvoiceDetailsActivity details = Screens.follow(list, InvoiceDetailsActivity.class);

        TextView common = (TextView) details.findViewById(R.id.a_invoice_details_type_tv1);
        TextView special = (TextView) details.findViewById(R.id.a_invoice_details_type_tv2);
        // Choosing the second type turns it orange in text and background and greys the first;
        // choosing the first later swaps them back.
        special.performClick();
        assertEquals(Color.parseColor("#ffff511a"), special.getCurrentTextColor());
        assertEquals(Color.parseColor("#454545"), common.getCurrentTextColor());
        assertEquals(R.mipmap.btn_orange_320x90, shadowOf(special.getBackground()).getCreatedFromResId());
        // The title-type choices toggle as a pair: choosing the second turns its icon orange and
        // the first one's grey.
        details.findViewById(R.id.a_invoice_details_title_type_layout2).performClick();
        assertEquals(R.mipmap.ic_select_orange_enable_1, res(details.findViewById(R.id.a_invoice_details_title_type_iv2)));
        assertEquals(R.mipmap.ic_select_gray_disable_1, res(details.findViewById(R.id.a_invoice_details_title_type_iv1)));
        common.performClick();
        assertEquals(Color.parseColor("#ffff511a"), common.getCurrentTextColor());
        assertEquals(R.mipmap.btn_gray_320x90, shadowOf(special.getBackground()).getCreatedFromResId());
    }

    @Test
    public void historyListsTheIssuedInvoices() throws Exception {
        list.findViewById(R.id.a_invoice_list_history).performClick();
        InvoiceHistoryActivity history = Screens.follow(list, InvoiceHistoryActivity.class);
        assertTrue(Screens.shows(history, "发票历史"));
        RecyclerView rows = (RecyclerView) history.findViewById(R.id.a_invoice_history_recyclerView);
        // The stub history holds 11 issued invoices; rows show their issued state and hide the
        // select icon, since history rows can't be picked.
        assertEquals(11, rows.getAdapter().getItemCount());
        assertTrue(Screens.shows(rows.getChildAt(0), "已开票"));
        assertFalse(rows.getChildAt(0).findViewById(R.id.i_invoice_content_bg_select_iv).isShown());
    }

    // ---- rules ----

    @Test
    public void selectAllSelectsEveryRowAndUnselectingKeepsNextOnWhileAnyRowIsSelected() throws Exception {
        ImageView all = (ImageView) list.findViewById(R.id.a_lnvoice_list_select_all_iv);
        // The first click selects every row, and settling lets the adapter redraw before each row
        // is checked.
        all.performClick();
        Screens.settle();
        assertEquals(R.mipmap.ic_select_orange_enable, res(all));
        assertEquals(R.mipmap.ic_select_orange_enable, res(select(1)));
        assertTrue(next.isClickable());
        // Unselecting one row clears the select-all icon, but next stays on because other rows are
        // still selected.
        select(0).performClick();
        assertEquals(R.mipmap.ic_select_gray_disable, res(all));
        assertEquals(R.mipmap.ic_select_gray_disable, res(select(0)));
        assertTrue(next.isClickable());

        // From the partly selected state, one click selects all again and the second clears
        // everything, which turns next off.
        all.performClick();
        all.performClick();
        Screens.settle();
        assertEquals(R.mipmap.ic_select_gray_disable, res(select(1)));
        assertFalse(next.isClickable());
        // Selecting and then unselecting the same row leaves nothing selected, so next stays off
        // with its grey background.
        select(2).performClick();
        select(2).performClick();
        assertFalse(next.isClickable());
        assertEquals(R.mipmap.btn_next_bg_gray_220x73, shadowOf(next.getBackground()).getCreatedFromResId());
    }

    private ImageView select(int row) {
        // getChildAt counts the attached child views, so the index matches the adapter position
        // only while the list starts at its first row.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.a_invoice_list_recyclerView);
        return (ImageView) rows.getChildAt(row).findViewById(R.id.i_invoice_content_bg_select_iv);
    }

    private static int res(View image) {
        // Returns the resource id the image's current drawable was created from, so states can be
        // compared as mipmap ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
