package com.dradetro.callblocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dradetro.contactslist.util.ImageLoader;
import com.dradetro.contactslist.util.Utils;
import com.dradetro.db.Contact;
import com.dradetro.db.DatabaseHandler;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class RecentCalls extends Activity implements View.OnClickListener {
	 // Your ad unit id. Replace with your actual ad unit id.
	 private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	ListView RecentCalls_listview;
	Contact_Adapter cAdapter;
	private AdView adView;
	

	private int MAX_RECENT = 100;
	 ArrayList<Contact> RecentContactsArray = new ArrayList<Contact>();
	 private HashMap<String,Object> recentCallsToAddMap;
	 TextView EmptyList;
	

	 private ImageLoader mImageLoader  = null;
	private Button mCancelButton;
	private Button mOkButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_calls);

	
		try {
			RecentCalls_listview = (ListView) findViewById(R.id.list);
			EmptyList = (TextView) findViewById(android.R.id.empty);
			RecentCalls_listview.setItemsCanFocus(false);
			mCancelButton= (Button) findViewById(R.id.cancel);
			mOkButton=(Button) findViewById(R.id.ok);
			mCancelButton.setOnClickListener(this);
			mOkButton.setOnClickListener(this);
			mOkButton.setEnabled(false);
			
		} catch (Exception e) {
			Log.e("some error", "" + e);
		}
		//Google add banner view
		addGoogleAdView((LinearLayout) findViewById(R.id.AdLayout));
		
	
		
			getActionBar().setDisplayHomeAsUpEnabled(true);

			// The ImageWorker takes care of loading images into our ImageView
			// children asynchronously

			if (mImageLoader == null) {
				mImageLoader = new ImageLoader(this, 54) {

					@Override
					protected Bitmap processBitmap(Object data) {
						// This loader does not fetch any image; it is replaced below.
						return null;
					}
				};
			}

			// The ImageFetcher takes care of loading images into our ImageView
			// children asynchronously

			mImageLoader  = new ImageLoader(this, getListPreferredItemHeight()) {
				@Override
				protected Bitmap processBitmap(Object data) {
					// Contact photos are variable in size and could be large,
					// so
					// we need
					// to make sure to resize them to be the same size as the
					// rest of the images in this app

					return loadContactPhotoThumbnail((String) data, getImageSize());
				}
			};
			
			

			/*
			 * Set the image that will be used while we wait for background
			 * thread to retrieve the contact image
			 */
			mImageLoader.setLoadingImage(R.drawable.user);
			/*
			 * Set up the image cache
			 */
			mImageLoader.addImageCache(null, 0.1f);
			
		
	}
	@Override
	public void onClick(View v) {
		if(v==mOkButton){
			//retrieve the recent calls from the map and sequentially add them to the data
			DatabaseHandler db = new DatabaseHandler(this);
			// Selected calls are written in HashMap iteration order, which follows no particular
			// order.
			Iterator <String> myVeryOwnIterator = recentCallsToAddMap.keySet().iterator();
			while(myVeryOwnIterator.hasNext()) {
				String key=myVeryOwnIterator.next();
				Object value=recentCallsToAddMap.get(key);
				db.Add_Contact((Contact) value);
			}
			db.close();
			
		}
		// Any click other than OK, such as Cancel, closes the screen without writing anything.
		finish();
	}

		/*
		 * Loads a contact's thumbnail image using the contact's URI.
		 */

		private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
			
			 AssetFileDescriptor afd = null;
			
			 // Creates a holder for the URI.
			 Uri thumbUri;
			
			 try {
			
			 if (Utils.hasHoneycomb()) {
			 thumbUri = Uri.parse(photoData);
			 } else {
			 // Before Honeycomb the data is treated as a contact id, and the photo path is built
			 // from it.
			 final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
			 thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			 }
			
			 afd = this.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			
			 final FileDescriptor fileDescriptor = afd.getFileDescriptor();
			 if (fileDescriptor != null) {
			 // The photo is decoded to fit a square of imageSize on each side.
			 return ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
			 }
			
			 } catch (FileNotFoundException e) {
			 Log.d("recent","Contact photo thumbnail not found for contact " + photoData +	": " + e.toString());
			 } finally {
			 if (afd != null) {
			 // Failures while closing are ignored, so they cannot replace the result or the
			 // original exception.
			 try {
			 afd.close();
			 } catch (IOException e) {
			 }
			 }
			 }
			
			 // A missing photo, or a descriptor with no file, yields null.
			 return null;
			}
		
		private int getListPreferredItemHeight() {
			final TypedValue typedValue = new TypedValue();

			// Resolve list item preferred height theme attribute into typedValue
			getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue,
					true);

			// Create a new DisplayMetrics object
			final DisplayMetrics metrics = new DisplayMetrics();

			// Populate the DisplayMetrics
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Return theme's default item height bounded by the size of the
			// screen
			return (int) typedValue.getDimension(metrics);
		}
		

		
	


	@Override
	public void onPause() {
		super.onPause();
		mImageLoader.setPauseWork(false);
	}

	// Called when the user returns to the activity.
	@Override
	protected void onResume() {
		super.onResume();
		// The list and the selection map are rebuilt on every resume, so selections made before
		// leaving the activity are not kept, and the Add button starts over.
		Set_Refresh_Data();
	}

	public String getFormattedDate(long callTimeInMilis) {
		Calendar callTime = Calendar.getInstance();
		callTime.setTimeInMillis(callTimeInMilis);
		Calendar cal = Calendar.getInstance();
		// Subtracting one day through Calendar rolls the year back too, so on January 1 a call
		// from December 31 of the previous year still matches because both YEAR and DAY_OF_YEAR
		// are compared.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (cal.get(Calendar.YEAR) == callTime.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == callTime.get(Calendar.DAY_OF_YEAR))
			return getString(R.string.today) + " "
					+ DateFormat.format("h:mm aa", callTime);
		else if (yesterday.get(Calendar.YEAR) == callTime.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == callTime.get(Calendar.DAY_OF_YEAR))
			return getString(R.string.yesterday) + " "
					+ DateFormat.format("h:mm aa", callTime);
		else if (cal.get(Calendar.YEAR) == callTime.get(Calendar.YEAR))
			return DateFormat.format("EEEE, MMMM d, h:mm aa", callTime)
					.toString();
		return DateFormat.format("MMMM dd yyyy, h:mm aa", callTime).toString();
	}

	void getRecentContacts() {
		RecentContactsArray.clear();
		HashMap<String,Object>recentCallsMap=new HashMap<String,Object>(MAX_RECENT);
		Uri queryUri = android.provider.CallLog.Calls.CONTENT_URI;
		//get recent calls sorted by date descending
		final String[] projection= {
		    android.provider.CallLog.Calls._ID,
		    android.provider.CallLog.Calls.NUMBER,
		    android.provider.CallLog.Calls.CACHED_NAME,
		    android.provider.CallLog.Calls.DATE,
		    android.provider.CallLog.Calls.TYPE,
		    android.provider.CallLog.Calls.DURATION,
		};
		 // The row limit is appended to the sort clause, giving "date DESC limit 100 ", so at most
		 // MAX_RECENT call-log rows are read. After duplicate numbers are dropped, the list can
		 // hold fewer entries than that.
		 final String orderBy = String.format("%s limit %d ",android.provider.CallLog.Calls.DEFAULT_SORT_ORDER,MAX_RECENT);
		Cursor CallsCursor=this.getContentResolver().query(queryUri,projection, null,null,orderBy );

		// The call log is read newest first (DEFAULT_SORT_ORDER sorts by date descending), so the
		// first row seen for a number is its most recent call, and later rows for that number are
		// skipped by the map check below.
		while(CallsCursor.moveToNext()) {
			// in the same call log we have some numbers repeating - we want the last one 
			String phoneNumber=CallsCursor.getString(CallsCursor.getColumnIndex(CallLog.Calls.NUMBER));
			// Entries with no number are dropped and never reach the duplicate map.
			if (TextUtils.isEmpty(phoneNumber)) continue;
			// we already have a number in recents array , so skip this one
			if (recentCallsMap.get(phoneNumber)!=null){
				continue;
			}
			//we store the number in our map
			recentCallsMap.put(phoneNumber, this);
			//dor name if exists
			String title=CallsCursor.getString(CallsCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
			//if there is no name 
			title= TextUtils.isEmpty(title) ? phoneNumber : title ;
			String callDate = CallsCursor.getString(CallsCursor.getColumnIndex(CallLog.Calls.DATE));
			// DATE holds epoch milliseconds as a string; it is parsed to a long before formatting.
			String TimeToDisplay = getFormattedDate(Long.valueOf(callDate));
			String duration = CallsCursor.getString(CallsCursor.getColumnIndex(CallLog.Calls.DURATION));
			int dircode = Integer.parseInt(CallsCursor.getString(CallsCursor.getColumnIndex(CallLog.Calls.TYPE)));
			// dir stays null for any call type other than outgoing, incoming or missed.
			String dir = null;
			switch (dircode) {
			case CallLog.Calls.OUTGOING_TYPE:
				dir = "OUTGOING";
				break;
			case CallLog.Calls.INCOMING_TYPE:
				dir = "INCOMING";
				break;
			case CallLog.Calls.MISSED_TYPE:
				dir = "MISSED";
				break;
			default:
				break;
			}
			final Contact call =new Contact();
			// Every entry built from the call log gets id 0, so the row checkbox tag below is 0
			// for all rows.
			call.setID(0);
			call.setName(title);
			call.callDir=dir;
			call.callDur=duration;
			call.setPhoneNumber(phoneNumber);
			call.callTime=TimeToDisplay;
			RecentContactsArray.add(call);

		}
		CallsCursor.close();
	}

	public void Set_Refresh_Data() {
		
		getRecentContacts();

		int nRecentCallsMembers=RecentContactsArray.size();
		// create recent calls map to  hold our selection when scrolling in view
		recentCallsToAddMap = new HashMap<String,Object>(MAX_RECENT);
		mOkButton.setText("Add");
		mOkButton.setEnabled(false);
		cAdapter = new Contact_Adapter(RecentCalls.this,R.layout.recent_row, RecentContactsArray);
		
		RecentCalls_listview.setAdapter(cAdapter);
		cAdapter.notifyDataSetChanged();
		RecentCalls_listview.invalidate(); 
	
		// Exactly one of the list and the empty-text view is visible.
		RecentCalls_listview.setVisibility(nRecentCallsMembers >0 ? View.VISIBLE :View.GONE);
		EmptyList.setVisibility(nRecentCallsMembers == 0 ? View.VISIBLE : View.GONE);
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
	
		case android.R.id.home:
			// The action bar up arrow behaves like Cancel and leaves without saving.
			finish();
			break;

		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}

		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressLint("InlinedApi")
	private ContextThemeWrapper getDialogTheme(boolean showTitle) {

		ContextThemeWrapper cw = null;

		// Holo dialog themes are used from Honeycomb on, and plain Light themes before it.
		// showTitle picks the variant with or without a title bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cw = new ContextThemeWrapper(this, showTitle ? android.R.style.Theme_Holo_Light_Dialog
					: android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

		} else {
			cw = new ContextThemeWrapper(this, showTitle ? android.R.style.Theme_Light
					: android.R.style.Theme_Light_NoTitleBar);
		}

		return cw;
	}
	
	public boolean addRecent(String number, Contact contact) {
		//if this number is already exist skip
		
		if (recentCallsToAddMap.get(number)!=null) return false;
		recentCallsToAddMap.put(number, contact);
			
		mOkButton.setText("Add("+String.valueOf(recentCallsToAddMap.size())+")");
		mOkButton.setEnabled(true);
			
			
		return true;
	}
	
	public boolean removeRecent(String number) {
		// The return value is true only if the number was actually selected.
		Object obj=recentCallsToAddMap.remove(number);
		//Disable ok button in case of no values	
	
		// The button shows "Add(n)" while something is selected and is disabled once the map is
		// empty.
		if (recentCallsToAddMap.size() >0) {
			mOkButton.setText("Add("+String.valueOf(recentCallsToAddMap.size())+")");
			mOkButton.setEnabled(true);
		
		}
		else {
			mOkButton.setText("Add");
			mOkButton.setEnabled(false);
			
		}
		return obj != null;
	}
	
	public boolean isRecent(String number) {
		return recentCallsToAddMap.get(number) != null;
		
	}
	public class Contact_Adapter extends ArrayAdapter<Contact> {

		int layoutResourceId;
		RecentCalls recentActivity;
		
		/**
		 * This is the same list object the activity fills, not a copy, so the count follows the
		 * activity's list.
		 */
		ArrayList<Contact> data = new ArrayList<Contact>();


		public Contact_Adapter(RecentCalls act, int layoutResourceId,
				ArrayList<Contact> data) {
			super(act, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			recentActivity = act;
			this.data = data;
			notifyDataSetChanged();
		}
		
		 
		
		@Override
		public int getCount() {
			return data.size();
		}

		class UserHolder {
			String id;
			String number;
			String displayName;
			TextView name;
			TextView callTime;
			CheckBox select;
			String sImage;
			ImageView image;
			
		}

		private void selectWasClicked(final UserHolder holder){
			Contact contact;
			// The box's checked state is the tick. The prior state decides whether the number is
			// added or removed, and the state is then flipped.
			final boolean selected=holder.select.isChecked();
		
			// a row that is not selected yet gets added, a selected one gets removed
			if (!selected){
				contact = new  Contact(holder.displayName,holder.number,holder.sImage);
			    recentActivity.addRecent(holder.number,contact);
			 }
			else{
				recentActivity.removeRecent(holder.number);	
				}
			
			holder.select.setChecked(!selected);
		}

		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			
			View row = convertView;
			UserHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(recentActivity);
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new UserHolder();
				

				holder.name = (TextView) row.findViewById(R.id.user_name_txt);
				holder.callTime = (TextView) row
						.findViewById(R.id.call_time_txt);
				holder.image = (ImageView) row.findViewById(android.R.id.icon);
				holder.select= (CheckBox) row.findViewById( R.id.select_recent);

				row.setTag(holder);
			} else {
				holder = (UserHolder) row.getTag(); 
			}
			
			
			Contact user = data.get(position);

		
			holder.number=user.getPhoneNumber();
			// Recycled rows keep the tick of the row they last showed, so the tick is cleared and
			// then restored from the selection map. The listener is taken off first, as it already
			// reads the new number.
			holder.select.setOnCheckedChangeListener(null);
			holder.select.setChecked(false);
			//check onscreen that it contains in map 
			if (recentActivity.isRecent(holder.number)) 
				//check the view
				holder.select.setChecked(true);
				holder.select.invalidate();
		      
			holder.displayName = user.getName();

			
		   
			final String contactId = Blocker.getContactInfoByNumber(holder.number, recentActivity, false);
			final Uri contact_Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					String.valueOf(contactId));
			holder.sImage="";
			if (!TextUtils.isEmpty(contact_Uri.toString()))
			{
				// This appends the contacts "photo" subdirectory to the contact URI. On Honeycomb
				// and later, loadContactPhotoThumbnail parses this string directly.
				holder.sImage=contact_Uri.toString() + "/photo";
				mImageLoader.loadImage(holder.sImage, holder.image);
			}
			
		
			holder.select.setTag(Integer.valueOf(user.getID()));
			
			holder.name.setText(user.getName());
		
			holder.callTime.setText(user.callTime);
			
			// The holder is reused across binds and its fields are rewritten each time, so the
			// listeners read the number and name of the row currently shown.
			final UserHolder  boundHolder =holder;
			
			final LinearLayout select_Layout=(LinearLayout) row
				 .findViewById(R.id.select_layout);
			holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if (isChecked){
						// if single select than more than one number can be added to map
					
						Contact contact = new  Contact(boundHolder.displayName,boundHolder.number,boundHolder.sImage);
						recentActivity.addRecent( boundHolder.number,contact);
					 }
					else{
						recentActivity.removeRecent( boundHolder.number);
					}
					
				}
				
			});
		    select_Layout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					int colorGray=RecentCalls.this.getResources().getColor(R.color.composer_color_gray);
					int colorWhite=RecentCalls.this.getResources().getColor(R.color.annotation_color_white);
					switch(event.getAction())
				    {
				        case MotionEvent.ACTION_DOWN:    
				        {
				        	v.setBackgroundColor(colorGray);
				    	}
				            break;
				        case MotionEvent.ACTION_CANCEL:
				        case MotionEvent.ACTION_UP:    
				        	v.setBackgroundColor(colorWhite);
				           if (event.getAction()==MotionEvent.ACTION_UP) 
				        	   	//Perform the click
				        		selectWasClicked(boundHolder);
				            break;
				    }  
					// Returning true consumes the touch, so for touches the toggle runs on
					// ACTION_UP. ACTION_CANCEL only restores the background and does not toggle.
					return true;
				}
			});
				
			 select_Layout.setOnClickListener(new View.OnClickListener() {
				          
				@Override
				public void onClick(View v) {
					
					selectWasClicked(boundHolder);
				}
			});
			
				return row;
			}	
		}
	
	private void addGoogleAdView(LinearLayout adLayout) {

		// Create the adView.
    	adView = new AdView(this);

		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		
		adLayout.addView(adView);

		// Start loading the ad.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				// Put in our test id to make new ads on every reload during testing.
				.addTestDevice("EM_TEST1")
				// Put in our test id to make new ads on every reload during testing.
				.addTestDevice("5500B168D926D8B9F23AE623A1526966")
				.build();

		adView.loadAd(adRequest);
	
}
	}
