/*
 * Robolectric tests of the RecentCalls screen, with fake call-log and contacts providers
 * registered under the real authorities so the activity's queries read test rows. Each test fills
 * the call log through call(), then starts the activity and drains the main looper. It then checks
 * rows by their visible index, ticks them through their select area, or reads what was saved to
 * the app's database.
 */
package com.dradetro.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetro.contactslist.util.ImageLoader;
import com.dradetro.db.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Native graphics makes BitmapFactory produce real pixels and sizes, which the photo and sampling
 * tests read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentCallsTest {

	/** Stands for the phone's call log: rows newest first, as the provider sorts them. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * Rows are returned in the order they were added, so tests add the newest calls first;
		 * each row follows the columns below.
		 */
		final List<Object[]> calls = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and sort order are ignored: every query gets all rows in these
			// five columns.
			MatrixCursor cursor = new MatrixCursor(new String[] { CallLog.Calls.NUMBER,
					CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION });
			for (Object[] call : calls) cursor.addRow(call);
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Stands for the phone's contacts: one number belongs to contact 7, whose photo is a file. */
	public static class ContactsProvider extends CallLogProvider {
		String number;
		File photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID });
			// The last path segment is the looked-up number; only an exact match returns contact
			// id 7.
			if (uri.getLastPathSegment().equals(number)) cursor.addRow(new Object[] { "7" });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Only contact 7's photo opens; any other URI throws FileNotFoundException.
			if (!uri.getPath().equals("/contacts/7/photo")) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/**
	 * Made anew for each test, as JUnit creates a new instance for each, so call lists never carry
	 * over.
	 */
	private final CallLogProvider callLog = Robolectric.setupContentProvider(CallLogProvider.class,
			CallLog.AUTHORITY);
	private final long now = System.currentTimeMillis();

	private void call(String number, String name, long date) {
		// Every fake call is incoming and 30 seconds long; the date is in milliseconds.
		callLog.calls.add(new Object[] { number, name, date, CallLog.Calls.INCOMING_TYPE, 30 });
	}

	private RecentCalls start() {
		RecentCalls activity = Robolectric.buildActivity(RecentCalls.class).setup().get();
		// Drains the work the activity posted to the main looper so the list has its rows.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static View row(RecentCalls activity, int position) {
		// Counts visible children, not adapter positions: after scrolling, 0 is the first row on
		// screen.
		return ((ListView) activity.findViewById(R.id.list)).getChildAt(position);
	}

	private static void tick(RecentCalls activity, int position) {
		row(activity, position).findViewById(R.id.select_layout).performClick();
	}

	private static CheckBox box(RecentCalls activity, int position) {
		return (CheckBox) row(activity, position).findViewById(R.id.select_recent);
	}

	private static void scroll(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private long savedRows(RecentCalls activity) {
		SQLiteDatabase db = new DatabaseHandler(activity).getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, "contacts");
	}

	private static File png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Solid red, which decodes to the opaque 0xFFFF0000 that the photo test checks.
		for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xFF0000);
		File file = File.createTempFile("photo", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file;
	}

	private static Bitmap icon(View row) {
		// Assumes the icon holds a BitmapDrawable; anything else fails the cast.
		return ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
	}

	@Test
	public void listShowsEachNumberOnceWithItsNewestCall() {
		call("5551", "Alice", now);
		call("5552", null, now - 1000);
		// A call with an empty number is expected to be left out.
		call("", "Nobody", now - 2000);
		// An older call from 5551 folds into its row, leaving 2 rows, each named from its newest
		// call; 5552 has no name, so its number is shown.
		call("5551", "Alice at work", now - 3000);
		RecentCalls activity = start();

		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alice", text(row(activity, 0), R.id.user_name_txt));
		assertEquals(activity.getFormattedDate(now), text(row(activity, 0), R.id.call_time_txt));
		assertEquals("5552", text(row(activity, 1), R.id.user_name_txt));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void emptyCallLogShowsTheEmptyLine() {
		RecentCalls activity = start();
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void tickingRowsCountsThemOnTheAddButton() {
		call("5551", "Alice", now);
		call("5552", "Bob", now - 1000);
		RecentCalls activity = start();
		Button add = (Button) activity.findViewById(R.id.ok);
		// The button starts disabled; the label then counts ticks, as Add(2), and goes back to Add
		// at zero.
		assertFalse(add.isEnabled());

		tick(activity, 0);
		tick(activity, 1);
		assertEquals("Add(2)", add.getText().toString());
		assertTrue(add.isEnabled());
		assertTrue(box(activity, 0).isChecked());

		tick(activity, 0);
		tick(activity, 1);
		assertEquals("Add", add.getText().toString());
		assertFalse(add.isEnabled());
		assertFalse(box(activity, 0).isChecked());
	}

	@Test
	public void reusedRowsShowTheTicksOfTheirOwnNumbers() {
		// 30 numbers, 5510 to 5539, make the list taller than the screen, so rows are reused while
		// scrolling.
		for (int i = 0; i < 30; i++) call("55" + (10 + i), null, now - i * 1000);
		RecentCalls activity = start();
		ListView list = (ListView) activity.findViewById(R.id.list);
		int shown = list.getChildCount();
		for (int i = 0; i < shown; i++) tick(activity, i);
		// Scrolling to the end brings the last screenful into view, and its visible rows are
		// ticked next.
		scroll(list, 29);
		for (int i = 0; i < shown; i++) tick(activity, i);
		scroll(list, 0);

		assertEquals(0, list.getFirstVisiblePosition());
		for (int i = 0; i < shown; i++) assertTrue(box(activity, i).isChecked());
		// Expects both screenfuls to be counted, 2×shown, with no row ticked twice.
		assertEquals("Add(" + 2 * shown + ")", ((Button) activity.findViewById(R.id.ok)).getText().toString());
		// Row number shown was in neither ticked screenful, so the reused view at the top must
		// show it unticked.
		scroll(list, shown);
		assertFalse(box(activity, 0).isChecked());
	}

	@Test
	public void aTouchTicksOnReleaseAndNotWhenCancelled() {
		call("5551", "Alice", now);
		RecentCalls activity = start();
		View area = row(activity, 0).findViewById(R.id.select_layout);
		long t = SystemClock.uptimeMillis();

		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A cancelled press must not tick the row.
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertFalse(activity.findViewById(R.id.ok).isEnabled());

		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Down then up counts as a click and ticks it.
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("Add(1)", ((Button) activity.findViewById(R.id.ok)).getText().toString());
	}

	@Test
	public void addSavesTheTickedNumbers() {
		call("5551", "Alice", now);
		call("5552", "Bob", now - 1000);
		call("5553", null, now - 2000);
		RecentCalls activity = start();
		tick(activity, 0);
		// Rows 0 and 2 are 5551 and 5553; 5553 has no cached name, so its number is expected as
		// the saved name.
		tick(activity, 2);
		activity.findViewById(R.id.ok).performClick();

		assertTrue(activity.isFinishing());
		Cursor saved = new DatabaseHandler(activity).getReadableDatabase()
				.rawQuery("SELECT name, phone_number FROM contacts ORDER BY phone_number", null);
		assertEquals(2, saved.getCount());
		saved.moveToFirst();
		assertEquals("Alice", saved.getString(0));
		assertEquals("5551", saved.getString(1));
		saved.moveToNext();
		assertEquals("5553", saved.getString(0));
		assertEquals("5553", saved.getString(1));
		saved.close();
	}

	@Test
	public void cancelAndUpLeaveWithoutSaving() {
		call("5551", "Alice", now);
		RecentCalls activity = start();
		tick(activity, 0);
		activity.findViewById(R.id.cancel).performClick();
		assertTrue(activity.isFinishing());

		// A second activity in the same test checks the Up button; afterwards neither exit may
		// have saved a row.
		RecentCalls other = start();
		tick(other, 0);
		shadowOf(other).clickMenuItem(android.R.id.home);
		assertTrue(other.isFinishing());
		assertEquals(0, savedRows(other));
	}

	@Test
	public void formattedDateNamesTodayYesterdayAndOlderDays() {
		RecentCalls activity = start();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 14);
		day.set(Calendar.MINUTE, 5);
		assertEquals("Today 2:05 PM", activity.getFormattedDate(day.getTimeInMillis()));

		day.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals("Yesterday 2:05 PM", activity.getFormattedDate(day.getTimeInMillis()));

		// A day of this year that is neither today nor yesterday.
		int thisYear = day.get(Calendar.YEAR);
		day.add(Calendar.DAY_OF_YEAR, 1);
		// Back to today, then January 1, unless that falls on today or yesterday, in which case
		// December 31 is used; set keeps the 14:05 time.
		if (day.get(Calendar.DAY_OF_YEAR) > 2) day.set(thisYear, Calendar.JANUARY, 1);
		else day.set(thisYear, Calendar.DECEMBER, 31);
		String weekday = android.text.format.DateFormat.format("EEEE", day).toString();
		String month = day.get(Calendar.MONTH) == Calendar.JANUARY ? "January 1" : "December 31";
		assertEquals(weekday + ", " + month + ", 2:05 PM", activity.getFormattedDate(day.getTimeInMillis()));

		day.set(2020, Calendar.MARCH, 5);
		assertEquals("March 05 2020, 2:05 PM", activity.getFormattedDate(day.getTimeInMillis()));
	}

	@Test
	public void rowShowsTheContactPhotoAtItemHeight() throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class,
				ContactsContract.AUTHORITY);
		call("5551", "Alice", now);
		call("5552", "Bob", now - 1000);
		// Only create() runs here, so the item height can be read and the fake contact filled in
		// before the activity starts and shows its rows.
		ActivityController<RecentCalls> controller = Robolectric.buildActivity(RecentCalls.class).create();
		RecentCalls activity = controller.get();
		TypedValue height = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, height, true);
		int size = (int) height.getDimension(activity.getResources().getDisplayMetrics());
		contacts.number = "5551";
		// A square four times the row size halves twice to exactly size when size is asked for,
		// e.g. 256 to 64.
		contacts.photo = png(4 * size, 4 * size);
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1's number, 5552, matches no contact, so it keeps the placeholder.
		Bitmap loading = icon(row(activity, 1));

		// Photos decode on the loader's own threads, so this polls up to 500 times 10 ms, draining
		// the looper so the posted result lands.
		for (int i = 0; i < 500 && icon(row(activity, 0)).getWidth() != size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(size, icon(row(activity, 0)).getWidth());
		assertEquals(0xFFFF0000, icon(row(activity, 0)).getPixel(0, 0));
		// The loading image is expected to be 48 px wide, and row 1 to keep that same bitmap.
		assertEquals(48, loading.getWidth());
		assertEquals(loading, icon(row(activity, 1)));
	}

	@Test
	public void decodingSamplesDownByPowersOfTwoAndNoFurther() throws Exception {
		FileInputStream in = new FileInputStream(png(1000, 600));
		// The height stops the halving: at a sample size of 4 the image would be 150 rows, under
		// 200.
		Bitmap bitmap = ImageLoader.decodeSampledBitmapFromDescriptor(in.getFD(), 100, 200);
		in.close();
		assertEquals(500, bitmap.getWidth());
		assertEquals(300, bitmap.getHeight());
	}
}
