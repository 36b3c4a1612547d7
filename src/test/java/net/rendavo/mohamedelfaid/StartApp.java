/*
 * Resolves the screen class from a short or a dotted name, starts it through AppHarness, waits for
 * rows and prints each row's title and status. The harness is closed in finally whether or not any
 * rows appeared.
 */
package net.rendavo.mohamedelfaid;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): with the podcasts' host running (java stubs/PodcastHost.java), it
 * launches the list screen named by -Dpodcast (default Podcast31141) under Robolectric, runs the
 * services it starts, lets the main looper and background work finish, and prints the toolbar
 * title and the list rows. Not a test: surefire leaves it out unless -Dtest=StartApp names it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHarness harness = new AppHarness(false);
		try {
			String name = System.getProperty("podcast", "Podcast31141");
			// A name that contains a dot is taken as a full class name; otherwise it is placed
			// under this package. asSubclass throws ClassCastException when the class is not an
			// Activity.
			Class<? extends Activity> screen = Class.forName(name.contains(".") ? name
					: "net.rendavo.mohamedelfaid." + name).asSubclass(Activity.class);
			Activity activity = harness.startScreen(screen, null).get();
			final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			try {
				// An AssertionError from await is replaced by one that points at the podcasts'
				// host, since the rows can only come from its feed.
				harness.await(() -> list.getChildCount() > 0);
			} catch (AssertionError e) {
				throw new AssertionError("no episodes: is the podcasts' host running (java stubs/PodcastHost.java)?");
			}
			System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// Each row prints as two spaces, its title, two more spaces and its status text.
				System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + "  "
						+ ((TextView) row.findViewById(R.id.row_status)).getText());
			}
		} finally {
			harness.close();
		}
	}
}
