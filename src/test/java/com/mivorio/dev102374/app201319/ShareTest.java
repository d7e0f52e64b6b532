/*
 * Checks the text each screen shares by reading the ACTION_SEND intent it starts. setUp goes
 * offline before the list starts, so every test sees the bundled playlist. The list's options
 * share changes with state: before any play it names the screen, while the service plays it uses
 * the now-playing title, and after Stop it uses the current item with its details. The row menu
 * gives the item's text without missing details, and the episode screen adds more details.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share from the list's options, the row context menu and the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Host host;
    /**
     * The list screen; row and rowMenuItem read from it.
     */
    private Podcast_1597442015_29978c032e activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.startServer();
        // With no network the list shows the bundled playlist: intro.mp3 (year 2024), episode 1, the live stream.
        Host.goOffline();
        activity = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void sharesFromTheListOptionsTheRowMenuAndTheEpisodeScreen() {
        // Nothing has played yet: the list's options share names the screen.
        assertEquals("Listening to Mivorio Podcast", optionsShare(activity));

        // Calls the handler directly with the item a long press would have offered.
        activity.onContextItemSelected(rowMenuItem(0, R.string.audio_context_menu_share));
        assertEquals("Listening to Welcome to the Mivorio Podcast (Jan 1, 2024) intro.mp3", sharedText(activity));

        // The row click records the episode intent, and the episode screen is built from it.
        row(0).performClick();
        Intent episodeIntent = shadowOf(activity).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast_1597442015_29978c032e_Episode.class, episodeIntent)
            .setup().get();
        host.settle();
        assertEquals("Listening to Welcome to the Mivorio Podcast (Mivorio, Mivorio Podcast, May 13, 2024) intro.mp3",
            optionsShare(episode));
    }

    @Test
    public void listOptionsShareTakesThePlayingServiceThenTheCurrentItem() {
        // Settles so the service is playing before the share is read.
        activity.onContextItemSelected(rowMenuItem(0, R.string.audio_context_menu_play));
        host.settle();
        // The service's now-playing text (the title) and the uri.
        assertEquals("Listening to Welcome to the Mivorio Podcast intro.mp3", optionsShare(activity));

        activity.findViewById(R.id.stop).performClick();
        host.settle();
        // Stopped: the playlist's current item, with its details.
        assertEquals("Listening to Welcome to the Mivorio Podcast (Jan 1, 2024) intro.mp3", optionsShare(activity));
    }

    @Test
    public void rowMenuShareLeavesOutTheDetailsAnItemDoesNotHave() {
        // Row 2 is the live stream: it has no date, so its share text holds only the title and the
        // uri.
        activity.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_share));
        assertEquals("Listening to Mivorio Radio (live) http://stream.mivorio.example:8000/", sharedText(activity));
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row must be laid out; otherwise findViewHolderForAdapterPosition returns null and
        // this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // The entry with this title in the menu a long press on the row opens.
    private MenuItem rowMenuItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder the way a long press on the row would.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the string with the item's title, which is a CharSequence.
            if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + activity.getString(titleId) + " in the row's menu");
    }

    private static String optionsShare(Activity screen) {
        // getOptionsMenu is the menu the activity created; the share item is passed straight to
        // onOptionsItemSelected.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        return sharedText(screen);
    }

    private static String sharedText(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each share can be read only
        // once, and it is null when nothing was started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing was shared", intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
