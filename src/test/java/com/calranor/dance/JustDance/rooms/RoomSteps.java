package com.calranor.dance.JustDance.rooms;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.utility.Views;

import org.robolectric.RuntimeEnvironment;

import standin.Room;
import standin.RoomHandlers;

/** Steps the room and dance tests share: time on the main looper, joining rooms, the room dialer, taps on covers. */
public final class RoomSteps
{
	private RoomSteps()
	{
	}

	/** Runs the main looper (and draws the screen's frames) for about ms milliseconds. */
	static void run(long ms)
	{
		AppHarness.runUntil(() -> false, ms);
	}

	/** Whether this screen is the current one. */
	public static boolean showing(String fragment)
	{
		return fragment.equals(MSVBaseActivity.getCurrentFragmentName());
	}

	/** Runs until this screen is the current one; fails after 10 s. */
	static void awaitScreen(String fragment)
	{
		if (!AppHarness.runUntil(() -> showing(fragment), 10000))
			throw new AssertionError("no " + fragment + ", the screen is " + MSVBaseActivity.getCurrentFragmentName());
	}

	/** Taps the view with this id (in the activity or a shown popup) and lets the app answer. */
	static void click(AppHarness h, int id)
	{
		h.click(id);
		run(200);
	}

	/** A finger's touch on the view: down and up. */
	static void touch(View view)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		run(300);
	}

	/** Play on the home screen, with the room's console nearby: the app joins the room. */
	public static void playNearby(AppHarness h, Room room)
	{
		RoomHandlers.of(h.server).setConsoleAddress(room, h.server.getHost());
		click(h, R.id.home_play_button);
		awaitRoom(room);
		run(1500);
	}

	/** From the home screen, the player dials the room's number and joins it. */
	public static void joinByNumber(AppHarness h, Room room)
	{
		click(h, R.id.home_play_button);
		awaitScreen("SongSelectionFragment");
		openDialer(h);
		dial(h, String.valueOf(room.getNumber()));
		click(h, R.id.onboarding_keypad_join);
		awaitRoom(room);
		run(1000);
	}

	private static void awaitRoom(Room room)
	{
		if (!AppHarness.runUntil(() -> MSVDanceRoom.getInstance().getRoomNumber() == room.getNumber(), 5000))
			throw new AssertionError("not in room " + room.getNumber());
	}

	/** Play, joining the nearby room as its controller: the song selection. */
	static void playInNearbyRoom(AppHarness h, Room room)
	{
		playNearby(h, room);
		awaitScreen("SongSelectionFragment");
	}

	/**
	 * The back key, pressed until the controller's menu shows (while the action bar still plays
	 * its joining animation it takes the back key itself).
	 */
	static void openControllerMenu()
	{
		for (int i = 0; i < 16; i++)
		{
			MSVBaseActivity.getActivity().onBackPressed();
			run(500);
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			if (menu != null && menu.isShowing())
				return;
		}
		throw new AssertionError("no controller menu");
	}

	/** Picks the item with this title in the shown pop-up menu. */
	static void chooseMenuItem(String title)
	{
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = content instanceof ListView ? (ListView) content : Views.find((ViewGroup) content, ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle())))
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		run(300);
	}

	/** From the join panel of the action bar to the room dialer, as the player taps through it. */
	static void openDialer(AppHarness h)
	{
		click(h, R.id.onboarding_join_button);
		click(h, R.id.onboarding_enter_dance_room_button_layout);
	}

	/** Presses the keys of the room dialer: digits, or 'd' for delete. */
	static void dial(AppHarness h, String keys)
	{
		View keypad = h.find(R.id.onboarding_room_keypad);
		for (char key : keys.toCharArray())
		{
			if (key == 'd')
				h.find(R.id.onboarding_keypad_del).performClick();
			else
				keypad.findViewWithTag(String.valueOf(key)).performClick();
		}
	}

	/** The shown cover of this song in the song rows, or null. */
	static MSVCarouselItemView cover(String song)
	{
		ViewGroup root = (ViewGroup) MSVBaseActivity.getActivity().getWindow().getDecorView();
		for (MSVCarouselItemView view : Views.find(root, MSVCarouselItemView.class))
			if (view.isShown() && view.getTrack() != null && song.equals(view.getTrack().getSongIdent()))
				return view;
		return null;
	}

	/** A finger's tap on the song's cover (down and up on its middle). */
	public static void tapCover(String song)
	{
		drag(song, 0);
	}

	/** The finger drags the song's cover slowly to the middle of its row and lets go (if it is not there). */
	public static void swipeToMiddle(String song)
	{
		drag(song, 10);
	}

	private static void drag(String song, int moves)
	{
		View view = cover(song);
		if (view == null)
			throw new AssertionError("no cover of " + song);
		View row = (View) view.getParent();
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		if (moves > 0 && Math.abs(row.getWidth() / 2f - x) < view.getWidth() / 2f)
			return;
		float step = (row.getWidth() / 2f - x) / Math.max(moves, 1);
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= moves; i++)
			row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * moves + 50, MotionEvent.ACTION_UP, x + step * moves, y, 0));
		run(800);
	}
}
