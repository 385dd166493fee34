/*
 * Lets tests act on an Activity as its user would: reading texts and visibility by view id,
 * tapping rows and buttons, and choosing from the options menu or a row's context menu by id or
 * group. Each action that can start work ends with host.settle() before returning. Rows are
 * addressed by child index after rows() lays the list out.
 */
package com.dordevia.laguenak;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Drives a screen as its user does: rows, buttons, the options menu and a row's context menu. */
final class ScreenDriver {
    private final AndroidHost host;
    private final Activity screen;

    ScreenDriver(AndroidHost host, Activity screen) {
        this.host = host;
        this.screen = screen;
    }

    /**
     * RecyclerView adds its row views during layout, so the list is measured at 480 by 2000 pixels
     * and laid out on every call. A position is thus a child index among the rows that fit, which
     * matches the adapter position while the list is unscrolled.
     */
    RecyclerView rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * A position with no laid-out row makes getChildAt return null, and the call then throws.
     */
    String rowTitle(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tapRow(int position) {
        rows().getChildAt(position).performClick();
        host.settle();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** The options menu of the action bar, prepared afresh. */
    Menu options() {
        // Invalidating and settling has the screen rebuild and prepare its menu, so items it shows
        // or hides reflect its current state.
        screen.invalidateOptionsMenu();
        host.settle();
        return find(screen.getWindow().getDecorView()).getMenu();
    }

    /**
     * Searches depth-first in child order and returns the first ActionMenuView, or null if the
     * window has none, in which case options() throws.
     */
    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void choose(int id) {
        options().performIdentifierAction(id, 0);
        host.settle();
    }

    /** The row's context menu, as a long press opens it. */
    Menu rowMenu(int position) {
        // createContextMenu fills the builder through the view's own and registered context-menu
        // callbacks without showing anything. A chosen item is then passed straight to
        // onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    boolean offers(int position, int group) {
        return find(rowMenu(position), group) != null;
    }

    void chooseRowAction(int position, int group) {
        MenuItem item = find(rowMenu(position), group);
        if (item == null) {
            throw new AssertionError("row " + position + " offers no group " + group);
        }
        screen.onContextItemSelected(item);
        host.settle();
    }

    /**
     * The first item carrying the group is returned, so a group is expected to hold one action.
     */
    private static MenuItem find(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Opens the row's track info, waits for it and closes it again. Robolectric prepares a
     * managed dialog only when it creates it, so the closed one is removed for the next.
     */
    Dialog openInfo(int row) {
        chooseRowAction(row, 6);
        // A ProgressDialog does not count; the wait ends once the latest dialog is another kind
        // and is showing.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        info.dismiss();
        // The id must match the one the screen gave showDialog. The returned dialog is already
        // dismissed, but text(dialog, id) can still read its views.
        screen.removeDialog(2);
        return info;
    }

    /** Gives the source the artist, album and year tags that the track-info tasks read. */
    static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
