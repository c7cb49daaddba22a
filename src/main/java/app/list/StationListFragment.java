/*
 * Lists receiver stations, opens a map of their markers and records log entries for them. Each
 * onResume runs StationLoadTask: the worker thread only clears the shared lists, then the main
 * thread rebuilds `stations` from StationStore records or from resource arrays, copies them into
 * `stationList` and binds a StationAdapter. showLogDialog builds a log text from the chosen marker
 * Bundle, the rating bars and a reception note. Save writes a row to the `logs` table, and share
 * also opens a share chooser; when `audioFile` is set, UploadTask posts it first and adds the
 * server reply. LocationLookupTask geocodes the last network location into "swprefs" and then
 * rebuilds the reception note. The tasks and dialog listeners share the fields `logDialog`,
 * `progressDialog`, `receptionNote` and `localTimeText`.
 */
package app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.telvevel.shortwave.main;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import geocoder.GeocoderFallback;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class StationListFragment extends ListFragment
{
	/**
	 * Recording for the open log dialog. showLogDialog resets it to null. Save and share go
	 * through UploadTask only while it is non-null; otherwise they write the log row directly.
	 */
	private File audioFile;
	LayoutInflater inflater;
	ProgressDialog progressDialog;
	Dialog logDialog;
	/**
	 * Markers passed to the map button with "all" set. updateButtonState hides the button while
	 * this list is null or empty. StationLoadTask clears it on every load.
	 */
	ArrayList markers;
	/**
	 * One list of marker Bundles per station. loadStations appends one empty list for each station
	 * it adds, so an index into `stations` also indexes this list. showLogDialog and
	 * showStationMarkers use that index.
	 */
	ArrayList markersByStation;
	/**
	 * Last known network fix, set by the location button before LocationLookupTask runs. It may be
	 * null, and geocodeLocation then skips the lookup.
	 */
	Location lastLocation;
	LocationManager locationManager;
	View rootView;
	/**
	 * Compared in showLogDialog with each Bundle's "freq" after "Khz" is appended. onResume resets
	 * it to "0".
	 */
	String frequency;
	/**
	 * Summary for the item chosen in the spinner, built by buildLogText. It is the first part of
	 * every share body.
	 */
	String stationSummary;
	String localTimeText;
	/**
	 * Last part of the share body. The location text watcher, buildLogText and applyLocation each
	 * overwrite it, so whichever ran last wins.
	 */
	String receptionNote;
	private Button addButton;
	private StationAdapter stationAdapter;
	/**
	 * The "swprefs" store, set in onAttach. While it is null, isStationChecked returns the
	 * computed default and setStationChecked stores nothing.
	 */
	private SharedPreferences prefs;
	private boolean locationPending;
	private boolean permissionPending;
	/**
	 * Copies of `stations` that are bound to the adapter. onResume replaces it with a new list
	 * before each load, so copies do not pile up across resumes.
	 */
	private ArrayList stationList;
	/**
	 * Working list that StationLoadTask clears and refills. populateStations copies it into
	 * `stationList`.
	 */
	final List stations;
	
	public StationListFragment() {
		this.stationSummary = "";
		this.frequency = "";
		this.localTimeText = "";
		this.stations = new ArrayList();
		this.markersByStation = new ArrayList();
		this.markers = new ArrayList();
		this.receptionNote = "";
		this.locationPending = false;
		this.permissionPending = false;
		this.stationList = null;
	}
	
	/**
	 * Both isStationChecked and setStationChecked build their key here, so a stored visibility
	 * flag is read back under the key it was written with.
	 */
	public static String prefKey(final String frequency) {
		return StationStore.keyFor(frequency);
	}
	
	public static boolean hasPermission(final String permission, final Context context, final Activity activity) {
		// A result of 0 is PackageManager.PERMISSION_GRANTED. Any other result counts as not
		// granted.
		int result = ContextCompat.checkSelfPermission(context, permission);
		return result == 0;
	}
	
	/**
	 * Portrait and landscape are requested as they are. Any other orientation leaves the request
	 * unchanged.
	 */
	private void lockOrientation() {
		// Called from onPreExecute of LocationLookupTask and UploadTask. Both tasks set the
		// request back to unspecified when they finish.
		final int orientation = this.getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			}
		} else {
			this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	private void updateButtonState() {
		// Does nothing until onCreateView has found the button, so calls made before the view
		// exists are harmless.
		if (this.addButton == null) return;

		// Null and empty are treated alike: the button is both hidden and disabled.
		boolean hasMarkers = this.markers != null && !this.markers.isEmpty();
		this.addButton.setVisibility(hasMarkers ? View.VISIBLE : View.GONE);
		this.addButton.setEnabled(hasMarkers);
	}
	
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		this.rootView = layoutInflater.inflate(LayoutIds2.listFragment, viewGroup, false);
		this.inflater = layoutInflater;
		// Empties the working list, so the next populateStations finds it empty and calls
		// loadStations.
		this.stations.clear();
		this.addButton = (Button) this.rootView.findViewById(ViewIds.mapButton);
		if (this.addButton != null) {
			this.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final FragmentTransaction transaction = StationListFragment.this.getParentFragmentManager().beginTransaction();
					// Returns ConnectionResult.SUCCESS only when Play services are present and
					// usable. Any other code picks MapFragment2 below.
					final int deviceType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(StationListFragment.this.getActivity());
					Fragment stationFragment;
					if (deviceType == ConnectionResult.SUCCESS) {
						stationFragment = new MapFragment();
					} else {
						stationFragment = new MapFragment2();
					}
					final Bundle args = new Bundle();
					// The cast works because ArrayList implements Serializable. "all" set to true
					// marks that every marker is passed, not a single station's markers.
					args.putSerializable("markers", (Serializable) StationListFragment.this.markers);
					Log.i("SW4", StationListFragment.this.markers.toString());
					args.putBoolean("all", true);
					// Offline always uses MapFragment2, whatever the device. Online, a device
					// with Play services gets MapFragment.
					if (StationListFragment.this.isOnlineMode()) {
						args.putBoolean("offline", false);
						if (deviceType == ConnectionResult.SUCCESS) {
							stationFragment = new MapFragment();
						} else {
							stationFragment = new MapFragment2();
						}
					} else {
						args.putBoolean("offline", true);
						stationFragment = new MapFragment2();
					}
					stationFragment.setArguments(args);
					// Large and xlarge screens both use the large container.
					if ((StationListFragment.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						transaction.replace(ViewIds.largeScreenContainer, stationFragment, null);
					} else if ((StationListFragment.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						transaction.replace(ViewIds.largeScreenContainer, stationFragment, null);
					} else {
						transaction.replace(ViewIds.fragment_container, stationFragment, null);
					}
					// Putting the map on the back stack lets Back return to this list.
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
			this.updateButtonState();
		}
		return this.rootView;
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Log.i("SW2", "Run this please");
		// Only request code 3 is checked, and only for logging. Other codes, such as the 5 sent by
		// the location button, do nothing here. A grant result of 0 means granted.
		if (requestCode == 0x3) {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				Log.i("SW2", "Granted");
			} else {
				Log.i("SW2", "Not Granted");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After this reset, showLogDialog preselects a spinner entry only for a "freq" of "0Khz".
		this.frequency = "0";
		this.stationList = new ArrayList();
		// The task takes no real input, so it is given an empty String array.
		final StationLoadTask stationLoadTask = new StationLoadTask();
		stationLoadTask.execute(new String[0]);
	}
	
	/**
	 * Writes the log row in every case and opens a share chooser only when share is true. The log
	 * dialog is dismissed last. This is also where UploadTask ends, so the upload-then-share path
	 * closes the dialog here.
	 */
	void shareLog(final String shareBody, final String logDateTime, final String rxLoc, final String stationName, final String freq, final String transName, final String logDate, final String language, final String country, final String power, final String azi, final String lat, final String lon, final String logText, final String target, final String fileName, final String sig, final String url, final Boolean share) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm d MMM ");
		// The subject time is GMT. At 14:30 GMT the subject is the station name followed by
		// "1430", the day and the short month, with a trailing space.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Runs before the chooser, so the row is stored even when the user cancels the share.
		this.insertLog(stationName, freq, transName, logDateTime, language, country, rxLoc, power, azi, lat, lon, shareBody, target, fileName, sig, url);
		if (share) {
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.SUBJECT", stationName + " " + simpleDateFormat.format(new Date()));
			intent.putExtra("android.intent.extra.TEXT", shareBody);
			// createChooser makes the system show a chooser even when one app is set as the
			// default for text/plain.
			this.startActivity(Intent.createChooser(intent, "Share via"));
		}
		this.logDialog.dismiss();
	}
	
	public void insertLog(final String stationName, final String freq, final String transName, final String logDateTime, final String language, final String country, final String rxLoc, final String power, final String azi, final String lat, final String lon, final String logText, final String target, final String fileName, final String sig, final String url) {
		Log.i("SW4", "Lang" + language);
		final Context context = this.getActivity();
		this.getActivity();
		// Opens the app's private "shortwave" database. The `logs` table must already exist,
		// because the insert does not create it.
		final SQLiteDatabase openOrCreateDatabase = context.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
		openOrCreateDatabase.beginTransaction();
		// The 16 placeholders follow the column list in order. The bindings below must keep that
		// order, or values land in the wrong columns.
		final SQLiteStatement compileStatement = openOrCreateDatabase.compileStatement("INSERT INTO logs (stationname, freq, transname, logdatetime, language, country, rxloc, power, azi, lat, long, logtext, target, filename,sig, url)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		// SQLiteStatement.bindString rejects null, so every argument must be non-null. The direct
		// save passes "" for the file name and URL for this reason.
		compileStatement.bindString(1, stationName);
		compileStatement.bindString(2, freq);
		compileStatement.bindString(3, transName);
		compileStatement.bindString(4, logDateTime);
		compileStatement.bindString(5, language);
		compileStatement.bindString(6, country);
		compileStatement.bindString(7, rxLoc);
		compileStatement.bindString(8, power);
		compileStatement.bindString(9, azi);
		compileStatement.bindString(10, lat);
		compileStatement.bindString(11, lon);
		compileStatement.bindString(12, logText);
		compileStatement.bindString(13, target);
		compileStatement.bindString(14, fileName);
		compileStatement.bindString(15, sig);
		compileStatement.bindString(16, url);
		compileStatement.executeInsert();
		// Without setTransactionSuccessful, endTransaction would roll the insert back.
		openOrCreateDatabase.setTransactionSuccessful();
		openOrCreateDatabase.endTransaction();
		// The database is closed after every insert, so each log opens it again.
		openOrCreateDatabase.close();
	}
	
	public boolean isOnlineMode() {
		// Every online/offline choice in this class goes through this call: map fragment type,
		// geocoding and uploading.
		return ConnectivityChecker.getInstance(this.getActivity()).checkConnectivity(this.getActivity());
	}
	
	/**
	 * Checks run in this order: a null station or empty label gives false. Then a default is
	 * computed: true when the detail is empty or StationStore.isDefault accepts it, and otherwise
	 * true only when the detail equals the fixed id, ignoring case. Finally the stored flag is
	 * used if one exists.
	 */
	public boolean isStationChecked(final Station station) {
		if (station == null) {
			return false;
		}
		final String label = station.getLabel();
		if (TextUtils.isEmpty(label)) {
			return false;
		}
		boolean b;
		if (!StationStore.isDefault(station.getDetail()) && !TextUtils.isEmpty(station.getDetail())) {
			b = "f82e0c01a790".equalsIgnoreCase(station.getDetail());
		} else {
			b = true;
		}
		if (this.prefs == null) {
			return b;
		}
		final String prefKey = prefKey(label);
		// The first check for a label stores the computed default. Every later call returns the
		// stored value, which setStationChecked may have changed since.
		if (!this.prefs.contains(prefKey)) {
			this.prefs.edit().putBoolean(prefKey, b).apply();
			return b;
		}
		return this.prefs.getBoolean(prefKey, b);
	}
	
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Set on attach, before onResume starts StationLoadTask, so loaded stations can read their
		// stored visibility.
		this.prefs = context.getSharedPreferences("swprefs", Context.MODE_PRIVATE);
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
	}
	
	/**
	 * position indexes markersByStation. Each entry there is a Bundle with the keys stationname,
	 * freq, name, language, country, power, azi, lat, long and targets. All listeners built here
	 * share that list and the dialog held in `logDialog`.
	 */
	public void showLogDialog(final int position) {
		this.logDialog = new Dialog(this.getActivity());
		this.logDialog.setContentView(LayoutIds2.addLogDialog);
		String receptionNote = "";
		this.receptionNote = "";
		this.audioFile = null;
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The database timestamp is in GMT with the pattern yyyy-MM-dd HH:mm:ss. It is taken once,
		// when the dialog opens, so a log saved minutes later keeps the opening time.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		final String format = dateFormat.format(new Date());
		this.logDialog.setTitle("Add to Log");

		// Unlike the GMT timestamps, this uses the device time zone. At 09:05 local time the field
		// becomes "Local time: 0905.".
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		this.localTimeText = "Local time: " + time.format("%H%M") + ".";
		
		final EditText editText = (EditText) this.logDialog.findViewById(ViewIds.commentText);
		final EditText editText2 = (EditText) this.logDialog.findViewById(ViewIds.locationEdit);
		// Each edit of the location field replaces any distance note with the typed place plus the
		// local time.
		editText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable editable) {
				StationListFragment.this.receptionNote = " Recieved at " + editText2.getText().toString() + ". " + StationListFragment.this.localTimeText;
			}
			
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}
			
			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
			}
		});
		final Spinner spinner = (Spinner) this.logDialog.findViewById(ViewIds.stationSpinner);
		// Items are added one by one below, not passed to the constructor.
		final ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final ArrayList list = (ArrayList) this.markersByStation.get(position);
		Log.i("SW4", list.toString());
		for (final Object item : list) {
			final Bundle bundle = (Bundle) item;
			// Each item reads "stationname freq (name)", for example "Test 9410Khz (Site)". The
			// same text is looked up again below to find the preselected position.
			adapter.add(bundle.getString("stationname") + " " + bundle.getString("freq") + " (" + bundle.getString("name") + ")");
			// When several entries match, the last one is preselected. onResume sets frequency to "0",
			// so after it only a freq of "0Khz" matches.
			if (bundle.getString("freq").equals(frequency + "Khz")) {
				// This local shadows the field and only holds the matched spinner label; the field
				// was reset above and is untouched here.
				receptionNote = bundle.getString("stationname") + " " + bundle.getString("freq") + " (" + bundle.getString("name") + ")";
			}
		}
		spinner.setAdapter(adapter);
		// An empty local means no entry matched, and the spinner stays on position 0.
		if (receptionNote.length() > 1) {
			spinner.setSelection(adapter.getPosition(receptionNote));
		}
		// Android also calls onItemSelected for the first selection after the adapter is set, so
		// `stationSummary` is filled before the user touches the spinner. buildLogText may also
		// rewrite `receptionNote` and the location field.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView adapterView, final View view, final int itemPosition, final long id) {
				StationListFragment.this.stationSummary = StationListFragment.this.buildLogText(list, spinner.getSelectedItemPosition(), StationListFragment.this.localTimeText);
			}
			
			@Override
			public void onNothingSelected(final AdapterView adapterView) {
			}
		});
		((Button) this.logDialog.findViewById(ViewIds.saveButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				String notes = editText.getText().toString();
				if (notes.length() > 0) {
					// A non-empty note gets a closing period so that the reception note that
					// follows starts a new sentence.
					notes += ".";
				}
				// The share body is the summary, then the SINPO/SIO text, then the notes, then the
				// reception note, all as they stand at the moment of the click.
				final String shareBody = StationListFragment.this.stationSummary + StationListFragment.this.sinpoReport() + notes + StationListFragment.this.receptionNote;
				final String sinpoReport = StationListFragment.this.sinpoReport();
				// "locationname" is "" until LocationLookupTask has stored a place.
				final String locationName = StationListFragment.this.getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE).getString("locationname", "");
				if (StationListFragment.this.audioFile != null) {
					final String absolutePath = StationListFragment.this.audioFile.getAbsolutePath();
					final Bundle arguments = new Bundle();
					// Turns the frequency into a host label. "9410.5Khz" becomes "9410-5" after
					// trim, "." to "-" and removal of "Khz".
					arguments.putString("frequrl", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("freq").trim().replace(".", "-").replace("Khz", ""));
					arguments.putString("filename", absolutePath);
					arguments.putString("sharebody", shareBody);
					arguments.putString("strdbdate", format);
					arguments.putString("rxloc", locationName);
					arguments.putString("stationname", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("stationname"));
					arguments.putString("freq", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("freq"));
					arguments.putString("name", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("name"));
					arguments.putString("language", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("language"));
					arguments.putString("country", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("country"));
					arguments.putString("power", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("power"));
					arguments.putString("azi", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("azi"));
					arguments.putString("lat", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("lat"));
					arguments.putString("long", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("long"));
					arguments.putString("targets", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("targets"));
					// share is false here, so onUploadFinished only stores the row and opens no
					// chooser.
					arguments.putBoolean("share", false);
					arguments.putString("sig", sinpoReport);
					final UploadTask uploadTask = new UploadTask();
					uploadTask.execute(new Bundle[] { arguments });
					StationListFragment.this.logDialog.dismiss();
				} else {
					// Without a recording the row is written at once, with "" for the file name
					// and the URL.
					StationListFragment.this.insertLog(((Bundle) list.get(spinner.getSelectedItemPosition())).getString("stationname"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("freq"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("name"), format, ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("language"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("country"), locationName, ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("power"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("azi"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("lat"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("long"), shareBody, ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("targets"), "", sinpoReport, "");
					StationListFragment.this.logDialog.dismiss();
				}
			}
		});
		((Button) this.logDialog.findViewById(ViewIds.shareButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm d MMM");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				String notes = editText.getText().toString();
				if (notes.length() > 0) {
					notes += ".";
				}
				final String shareBody = StationListFragment.this.stationSummary + StationListFragment.this.sinpoReport() + notes + StationListFragment.this.receptionNote;
				final String sinpoReport = StationListFragment.this.sinpoReport();
				final String locationName = StationListFragment.this.getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE).getString("locationname", "");
				if (StationListFragment.this.audioFile != null) {
					final String absolutePath = StationListFragment.this.audioFile.getAbsolutePath();
					final Bundle arguments = new Bundle();
					arguments.putString("frequrl", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("freq").trim().replace(".", "-").replace("Khz", ""));
					arguments.putString("filename", absolutePath);
					arguments.putString("sharebody", shareBody);
					arguments.putString("strdbdate", format);
					arguments.putString("rxloc", locationName);
					arguments.putString("stationname", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("stationname"));
					arguments.putString("freq", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("freq"));
					arguments.putString("name", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("name"));
					arguments.putString("language", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("language"));
					arguments.putString("country", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("country"));
					arguments.putString("power", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("power"));
					arguments.putString("azi", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("azi"));
					arguments.putString("lat", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("lat"));
					arguments.putString("long", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("long"));
					arguments.putString("targets", ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("targets"));
					arguments.putString("sig", sinpoReport);
					// share is true, so after the upload onUploadFinished opens the chooser. The
					// dialog stays open until shareLog dismisses it.
					arguments.putBoolean("share", true);
					final UploadTask uploadTask = new UploadTask();
					uploadTask.execute(new Bundle[] { arguments });
				} else {
					// The dialog-open timestamp is passed both as the log time and as the log
					// date.
					StationListFragment.this.shareLog(shareBody, format, locationName, ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("stationname"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("freq"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("name"), format, ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("language"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("country"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("power"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("azi"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("lat"), ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("long"), shareBody, ((Bundle) list.get(spinner.getSelectedItemPosition())).getString("targets"), "", sinpoReport, "", true);
				}
			}
		});
		final TextView textView = (TextView) this.logDialog.findViewById(ViewIds.statusText);
		final ImageView imageView = (ImageView) this.logDialog.findViewById(ViewIds.stopButton);
		final ImageView imageView2 = (ImageView) this.logDialog.findViewById(ViewIds.recordButton);
		final ImageView imageView3 = (ImageView) this.logDialog.findViewById(ViewIds.playButton);
		((Button) this.logDialog.findViewById(ViewIds.cancelButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				StationListFragment.this.logDialog.dismiss();
			}
		});
		((Button) this.logDialog.findViewById(ViewIds.locationButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Uses the network provider's last fix, which can be null. In that case the lookup
				// is skipped but applyLocation still uses any place stored earlier.
				if (hasPermission("android.permission.ACCESS_FINE_LOCATION", StationListFragment.this.getActivity(), StationListFragment.this.getActivity())) {
					StationListFragment.this.locationManager = (LocationManager) StationListFragment.this.getActivity().getSystemService(Context.LOCATION_SERVICE);
					StationListFragment.this.lastLocation = StationListFragment.this.locationManager.getLastKnownLocation("network");
					final LocationLookupTask locationLookupTask = new LocationLookupTask();
					locationLookupTask.execute(new ArrayList[] { list });
				} else {
					// A denial is reported to onRequestPermissionsResult under code 5.
					StationListFragment.this.requestPermissionWithRationale("android.permission.ACCESS_FINE_LOCATION", 5, StationListFragment.this.getActivity(), StationListFragment.this.getActivity());
				}
			}
		});
		this.logDialog.show();
	}
	
	/**
	 * Opens the map with only the markers of the station at position, so "all" is false. The
	 * fragment choice and the container choice match the map button.
	 */
	public void showStationMarkers(final int position) {
		final FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
		final int deviceType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getActivity());
		final Bundle args = new Bundle();
		args.putSerializable("markers", (Serializable) this.markersByStation.get(position));
		args.putBoolean("all", false);
		Fragment stationFragment;
		// Offline always uses MapFragment2. Online, a device with Play services gets MapFragment and
		// any other gets MapFragment2.
		if (this.isOnlineMode()) {
			args.putBoolean("offline", false);
			if (deviceType == ConnectionResult.SUCCESS) {
				stationFragment = new MapFragment();
			} else {
				stationFragment = new MapFragment2();
			}
		} else {
			args.putBoolean("offline", true);
			stationFragment = new MapFragment2();
		}
		stationFragment.setArguments(args);
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			transaction.replace(ViewIds.largeScreenContainer, stationFragment, null);
		} else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			transaction.replace(ViewIds.largeScreenContainer, stationFragment, null);
		} else {
			transaction.replace(ViewIds.fragment_container, stationFragment, null);
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Updates the model, stores the flag under the key isStationChecked reads, then redraws the
	 * list and asks a `main` host to refresh. A null station changes nothing, and an empty label
	 * or null prefs skips only the storing.
	 */
	public void setStationChecked(final Station station, final boolean visible) {
		if (station == null) {
			return;
		}
		station.setVisible(visible);
		final String label = station.getLabel();
		if (!TextUtils.isEmpty(label) && this.prefs != null) {
			this.prefs.edit().putBoolean(prefKey(label), visible).apply();
		}
		if (this.stationAdapter != null) {
			this.stationAdapter.notifyDataSetChanged();
		}
		if (this.getActivity() instanceof main) {
			((main) this.getActivity()).refreshStations();
		}
	}
	
	/**
	 * Returns true only when the station text is non-empty and the host activity is `main`. In any
	 * other case nothing is forwarded.
	 */
	public boolean forwardToMain(final String station) {
		if (TextUtils.isEmpty(station)) {
			return false;
		}
		if (this.getActivity() instanceof main) {
			((main) this.getActivity()).setStation(station);
			return true;
		}
		return false;
	}
	
	public void requestPermissionWithRationale(final String permission, final int requestCode, final Context context, final Activity activity) {
		Log.i("SW2", "here");
		// When a rationale is due, a dialog comes first: RE-TRY passes the same permission and
		// request code to requestPermissions again, and I'M SURE only closes it. Otherwise
		// requestPermissions is called straight away.
		if (this.shouldShowRequestPermissionRationale(permission)) {
			Log.i("SW2", "here2");
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Permission Denied");
			builder.setMessage("Without microphone and storage access the app cannot record and store audio from the station you are logging and location is needed to add to your logging, you use you want to deny this permission?");
			builder.setPositiveButton("I'M SURE", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					dialogInterface.dismiss();
				}
			});
			builder.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					dialogInterface.dismiss();
					StationListFragment.this.requestPermissions(new String[] { permission }, requestCode);
				}
			});
			builder.show();
		} else {
			Log.i("SW2", "here3");
			this.requestPermissions(new String[] { permission }, requestCode);
		}
	}
	
	/**
	 * Reads the five rating bars of the open log dialog, so call it only while `logDialog` holds
	 * the current dialog. Each rating is rounded: a rating of 3.5 gives 4.
	 */
	String sinpoReport() {
		final RatingBar ratingBar = (RatingBar) this.logDialog.findViewById(ViewIds.signalRating);
		final RatingBar ratingBar2 = (RatingBar) this.logDialog.findViewById(ViewIds.interferenceRating);
		final RatingBar ratingBar3 = (RatingBar) this.logDialog.findViewById(ViewIds.noiseRating);
		final RatingBar ratingBar4 = (RatingBar) this.logDialog.findViewById(ViewIds.propagationRating);
		final RatingBar ratingBar5 = (RatingBar) this.logDialog.findViewById(ViewIds.overallRating);
		Log.i("SW4", "SIG = " + String.valueOf(ratingBar.getRating()));
		String string = "";
		// All five ratings set: ratings 4, 3, 4, 3, 4 give " SINPO = 43434. ".
		if (ratingBar.getRating() > 0.0f && ratingBar2.getRating() > 0.0f && ratingBar3.getRating() > 0.0f && ratingBar4.getRating() > 0.0f && ratingBar5.getRating() > 0.0f) {
			string = " SINPO = " + String.valueOf(Math.round(ratingBar.getRating())) + String.valueOf(Math.round(ratingBar2.getRating())) + String.valueOf(Math.round(ratingBar3.getRating())) + String.valueOf(Math.round(ratingBar4.getRating())) + String.valueOf(Math.round(ratingBar5.getRating())) + ". ";
			Log.i("SW4", "SIG1 = " + String.valueOf(ratingBar.getRating()));
		} else if (ratingBar.getRating() > 0.0f && ratingBar2.getRating() > 0.0f && ratingBar5.getRating() > 0.0f) {
			string = " SIO = " + String.valueOf(Math.round(ratingBar.getRating())) + String.valueOf(Math.round(ratingBar2.getRating())) + String.valueOf(Math.round(ratingBar5.getRating())) + ". ";
			Log.i("SW4", "SIG2 = " + String.valueOf(ratingBar.getRating()));
		}
		return string;
	}
	
	/**
	 * Besides building the summary, this fills the location field and rewrites `receptionNote`
	 * when a place name and latitude are stored. For freq 9410Khz, station Test, country UK,
	 * language English and name Site, it returns "9410Khz <GMT HHmm d MMM> - TEST (UK)  in ENGLISH
	 * from SITE.".
	 */
	public String buildLogText(final ArrayList list, final int position, final String localTime) {
		final SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
		if (!sharedPreferences.getString("locationname", "").equals("")) {
			((EditText) this.logDialog.findViewById(ViewIds.locationEdit)).setText(sharedPreferences.getString("locationname", ""));
			if (!sharedPreferences.getString("latitude", "").equals("")) {
				final Location location = new Location("Your loc");
				location.setLatitude(Double.valueOf(sharedPreferences.getString("latitude", "")));
				location.setLongitude(Double.valueOf(sharedPreferences.getString("longitude", "")));
				final Location location2 = new Location("point B");
				((Spinner) this.logDialog.findViewById(ViewIds.stationSpinner)).getSelectedItemPosition();
				final String lon = (String) ((Bundle) list.get(position)).get("long");
				final String lat = (String) ((Bundle) list.get(position)).get("lat");
				// The hemisphere letter stands where the decimal point goes; west and south are negative
				String lonValue;
				// For example, "12W30" becomes "-12.30" and "51N30" becomes "51.30". Values that
				// have no letter pass through unchanged.
				if (lon.contains("W")) {
					lonValue = "-" + lon.replace("W", ".");
				} else {
					lonValue = lon.replace("E", ".");
				}
				String latValue;
				if (lat.contains("S")) {
					latValue = "-" + lat.replace("S", ".");
				} else {
					latValue = lat.replace("N", ".");
				}
				// An empty latitude means the station has no position, so the note gives the place
				// without a distance.
				if (!latValue.equals("")) {
					location2.setLatitude(Double.valueOf(latValue));
					location2.setLongitude(Double.valueOf(lonValue));
					// distanceTo returns metres. With a transmitter name the note rounds to whole
					// kilometres, so 1523400 m gives "1523KM". Without a name the raw float is
					// printed, as in "1523.4KM".
					final float distanceTo = location.distanceTo(location2);
					if (!((Bundle) list.get(position)).get("name").equals("")) {
						this.receptionNote = " Received at " + sharedPreferences.getString("locationname", "") + ", " + String.valueOf(Math.round(distanceTo / 1000.0f)) + "KM from transmitter at " + ((Bundle) list.get(position)).get("name") + ". " + localTime;
					} else {
						this.receptionNote = " Distance from TX to RX is " + String.valueOf(distanceTo / 1000.0f) + "KM. " + localTime;
					}
				} else {
					this.receptionNote = " Received at " + sharedPreferences.getString("locationname", "") + ". " + localTime;
				}
			}
		}
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm d MMM ");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The GMT time pattern ends in a space, so "- " follows it as " - ". toUpperCase also
		// turns the month into capitals, such as "MAR".
		String string = (String) ((Bundle) list.get(position)).get("freq") + " " + simpleDateFormat.format(new Date()).toUpperCase() + "- " + ((String) ((Bundle) list.get(position)).get("stationname")).toUpperCase();
		// Each optional part is added only when its value is non-empty. The country part carries
		// its own trailing space, which leaves two spaces before " in ".
		if (!((Bundle) list.get(position)).get("country").equals("")) {
			string = string + " (" + ((String) ((Bundle) list.get(position)).get("country")).toUpperCase() + ") ";
		}
		if (!((Bundle) list.get(position)).get("language").equals("")) {
			string = string + " in " + ((String) ((Bundle) list.get(position)).get("language")).toUpperCase();
		}
		if (!((Bundle) list.get(position)).get("name").equals("")) {
			string = string + " from " + ((String) ((Bundle) list.get(position)).get("name")).toUpperCase();
		}
		return string + ".";
	}
	
	/**
	 * The worker thread only clears the three shared lists. onPostExecute then rebuilds and binds
	 * everything on the main thread, and the loading dialog opened in onPreExecute stays up in
	 * between.
	 */
	private class StationLoadTask extends AsyncTask
	{
		ProgressDialog loadingDialog;
		
		/**
		 * Builds stations from StationStore records. Records with a null entry or an empty URL are
		 * skipped. Resource arrays are used only when no record produced a station.
		 */
		private void loadStations() {
			final List records = StationStore.loadRecords(StationListFragment.this.getContext(), StationListFragment.this.prefs);
			StationListFragment.this.markersByStation.clear();
			StationListFragment.this.markers.clear();
			if (records != null && !records.isEmpty()) {
				for (final StationRecord stationRecord : (List<StationRecord>) records) {
					if (stationRecord != null && !TextUtils.isEmpty(stationRecord.getUrl())) {
						final ArrayList list = new ArrayList();
						// An empty mode falls back to the default mode string.
						final String mode = TextUtils.isEmpty(stationRecord.getMode()) ? StationListFragment.this.getString(StringIds2.defaultMode) : stationRecord.getMode();
						final Station selected = new Station(stationRecord.getName(), StationListFragment.this.getString(StringIds2.placeholderText), StationListFragment.this.getString(StringIds2.placeholderText), mode, StationListFragment.this.getString(StringIds2.descriptionFormat, stationRecord.getUrl()), list, stationRecord.getName(), "", false);
						selected.setSelected(true);
						// The label (the URL) and the detail (the record id) must be set before
						// setVisible, because isStationChecked decides from both.
						selected.setLabel(stationRecord.getUrl());
						selected.setDetail(stationRecord.getId());
						selected.setVisible(StationListFragment.this.isStationChecked(selected));
						StationListFragment.this.stations.add(selected);
						// Keeps markersByStation index-aligned with `stations`.
						StationListFragment.this.markersByStation.add(new ArrayList());
					}
				}
			}
			if (!StationListFragment.this.stations.isEmpty()) {
				return;
			}
			final String[] stringArray = StationListFragment.this.getResources().getStringArray(LayoutIds.receiverNames);
			final String[] stringArray2 = StationListFragment.this.getResources().getStringArray(LayoutIds.receiverUrls);
			if (stringArray != null && stringArray2 != null) {
				// Names and URLs are paired by index up to the shorter array. Five names and four
				// URLs give four stations.
				final int min = Math.min(stringArray.length, stringArray2.length);
				if (min == 0) {
					return;
				}
				for (int i = 0; i < min; ++i) {
					final ArrayList list2 = new ArrayList();
					final Station selected2 = new Station(stringArray[i], StationListFragment.this.getString(StringIds2.placeholderText), StationListFragment.this.getString(StringIds2.placeholderText), StationListFragment.this.getString(StringIds2.defaultMode), StationListFragment.this.getString(StringIds2.descriptionFormat, stringArray2[i]), list2, stringArray[i], "", false);
					selected2.setSelected(true);
					selected2.setLabel(stringArray2[i]);
					selected2.setVisible(StationListFragment.this.isStationChecked(selected2));
					StationListFragment.this.stations.add(selected2);
					StationListFragment.this.markersByStation.add(new ArrayList());
				}
			}
		}
		
		/**
		 * Runs on the worker thread. Its null return becomes the result passed to onPostExecute.
		 */
		protected String clearStations(final String... params) {
			StationListFragment.this.stations.clear();
			StationListFragment.this.markersByStation.clear();
			StationListFragment.this.markers.clear();
			return null;
		}
		
		protected void populateStations(final String result) {
			// clearStations has just emptied the list, so this normally reloads every time.
			if (StationListFragment.this.stations.isEmpty()) {
				this.loadStations();
			}
			for (int i = 0; i < StationListFragment.this.stations.size(); ++i) {
				final Station element = (Station) StationListFragment.this.stations.get(i);
				// The adapter gets copies, so changes it makes to its items do not touch
				// `stations`. Selection, label, visibility and detail are set separately because
				// the constructor does not take them.
				final Station copy = new Station(element.getRegion(), element.getCity(), element.getName(), element.getMode(), element.getDescription(), element.getFrequencies(), element.getCode(), element.getCountry(), element.getFavourite());
				copy.setSelected(element.isSelected());
				copy.setLabel(element.getLabel());
				copy.setVisible(element.isVisible());
				copy.setDetail(element.getDetail());
				StationListFragment.this.stationList.add(copy);
			}
			// The fragment itself is passed to the adapter along with the copied list.
			StationListFragment.this.stationAdapter = new StationAdapter(StationListFragment.this.getActivity(), LayoutIds2.stationItemLayout, StationListFragment.this.stationList, StationListFragment.this);
			StationListFragment.this.setListAdapter(StationListFragment.this.stationAdapter);
			Log.i("SW", String.valueOf(StationListFragment.this.stationList.size()));
			// Rechecks the map button now that the lists have been cleared and rebuilt.
			StationListFragment.this.updateButtonState();
			if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
				this.loadingDialog.dismiss();
			}
		}
		
		protected void reportProgress(final Void... values) {
		}
		
		@Override
		protected Object doInBackground(final Object[] params) {
			return this.clearStations((String[]) params);
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			this.populateStations((String) result);
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate. populateStations dismisses it if it is still showing.
			this.loadingDialog = ProgressDialog.show(StationListFragment.this.getActivity(), StationListFragment.this.getString(StringIds2.loadingTitle), StationListFragment.this.getString(StringIds2.loadingMessage), true);
		}
		
		@Override
		protected void onProgressUpdate(final Object[] values) {
			this.reportProgress((Void[]) values);
		}
	}
	
	/**
	 * geocodeLocation runs on the worker thread and stores any place found in "swprefs".
	 * applyLocation then runs on the main thread and turns the stored place into `receptionNote`
	 * for the station now selected in the spinner.
	 */
	public class LocationLookupTask extends AsyncTask
	{
		protected ArrayList geocodeLocation(final ArrayList... params) {
			final ArrayList list = params[0];
			// When offline or when there is no fix, nothing is looked up, and the marker list is
			// returned as it was.
			if (StationListFragment.this.isOnlineMode() && StationListFragment.this.lastLocation != null) {
				final int deviceType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(StationListFragment.this.getActivity());
				List fromLocation = null;
				// A device with Play services uses the platform Geocoder and any other uses
				// GeocoderFallback. An IOException leaves fromLocation null, so nothing is saved.
				if (deviceType == ConnectionResult.SUCCESS) {
					final Geocoder geocoder = new Geocoder(StationListFragment.this.getActivity());
					try {
						fromLocation = geocoder.getFromLocation(StationListFragment.this.lastLocation.getLatitude(), StationListFragment.this.lastLocation.getLongitude(), 1);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				} else {
					final GeocoderFallback geocoderFallback = new GeocoderFallback(StationListFragment.this.getActivity());
					try {
						fromLocation = geocoderFallback.getFromLocation(StationListFragment.this.lastLocation.getLatitude(), StationListFragment.this.lastLocation.getLongitude(), 1);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				if (fromLocation != null && fromLocation.size() > 0) {
					Log.i("SW4", fromLocation.toString());
					((Address) fromLocation.get(0)).getSubLocality();
					// String.valueOf turns a null locality into "null", which is why it is
					// compared with that text. Locality "Springfield" and country "Exampleland"
					// give "Springfield, Exampleland"; with no locality only the country remains.
					final String locality = String.valueOf(((Address) fromLocation.get(0)).getLocality());
					String locationName = String.valueOf(((Address) fromLocation.get(0)).getCountryName());
					if (!locality.equals("null")) {
						locationName = locality + ", " + locationName;
					}
					Log.i("SW4", locationName);
					final SharedPreferences.Editor edit = StationListFragment.this.getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE).edit();
					edit.putString("locationname", locationName);
					edit.putString("latitude", String.valueOf(StationListFragment.this.lastLocation.getLatitude()));
					edit.putString("longitude", String.valueOf(StationListFragment.this.lastLocation.getLongitude()));
					// commit writes synchronously on the worker thread, so applyLocation on the
					// main thread reads the new values.
					edit.commit();
				}
			}
			return list;
		}

		/**
		 * Repeats the note logic of buildLogText but uses the spinner's current position and the
		 * stored local time. It runs whether or not the lookup found anything, so a place stored
		 * earlier is reused.
		 */
		protected void applyLocation(final ArrayList list) {
			final SharedPreferences sharedPreferences = StationListFragment.this.getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
			if (!sharedPreferences.getString("locationname", "").equals("")) {
				((EditText) StationListFragment.this.logDialog.findViewById(ViewIds.locationEdit)).setText(sharedPreferences.getString("locationname", ""));
				if (!sharedPreferences.getString("latitude", "").equals("")) {
					final Location location = new Location("Your loc");
					location.setLatitude(Double.valueOf(sharedPreferences.getString("latitude", "")));
					location.setLongitude(Double.valueOf(sharedPreferences.getString("longitude", "")));
					final Location location2 = new Location("point B");
					final int selectedItemPosition = ((Spinner) StationListFragment.this.logDialog.findViewById(ViewIds.stationSpinner)).getSelectedItemPosition();
					final String lon = (String) ((Bundle) list.get(selectedItemPosition)).get("long");
					final String lat = (String) ((Bundle) list.get(selectedItemPosition)).get("lat");
					String lonValue;
					if (lon.contains("W")) {
						lonValue = "-" + lon.replace("W", ".");
					} else {
						lonValue = lon.replace("E", ".");
					}
					String latValue;
					if (lat.contains("S")) {
						latValue = "-" + lat.replace("S", ".");
					} else {
						latValue = lat.replace("N", ".");
					}
					// As in buildLogText, a station without a latitude gets a note with no distance.
					if (!latValue.equals("")) {
						location2.setLatitude(Double.valueOf(latValue));
						location2.setLongitude(Double.valueOf(lonValue));
						final float distanceTo = location.distanceTo(location2);
						if (!((Bundle) list.get(selectedItemPosition)).get("name").equals("")) {
							StationListFragment.this.receptionNote = " Received at " + sharedPreferences.getString("locationname", "") + ", " + String.valueOf(Math.round(distanceTo / 1000.0f)) + "KM from transmitter at " + ((Bundle) list.get(selectedItemPosition)).get("name") + ". " + StationListFragment.this.localTimeText;
						} else {
							StationListFragment.this.receptionNote = " Distance from TX to RX is " + String.valueOf(distanceTo / 1000.0f) + "KM. " + StationListFragment.this.localTimeText;
						}
					} else {
						StationListFragment.this.receptionNote = " Received at " + sharedPreferences.getString("locationname", "") + ". " + StationListFragment.this.localTimeText;
					}
				}
			}
			// Releases the orientation fixed in onPreExecute.
			StationListFragment.this.progressDialog.dismiss();
			StationListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		@Override
		protected Object doInBackground(final Object[] params) {
			return this.geocodeLocation((ArrayList[]) params);
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			this.applyLocation((ArrayList) result);
		}
		
		@Override
		protected void onPreExecute() {
			StationListFragment.this.lockOrientation();
			// Indeterminate and not cancelable; applyLocation dismisses it.
			StationListFragment.this.progressDialog = ProgressDialog.show(StationListFragment.this.getActivity(), "Please wait..", "Getting location", true);
		}
	}
	
	/**
	 * uploadRecording posts the recording on the worker thread. onUploadFinished then dismisses
	 * the progress dialog, restores orientation and hands the Bundle to shareLog, whose "share"
	 * flag decides whether a chooser opens.
	 */
	public class UploadTask extends AsyncTask
	{
		protected Bundle uploadRecording(final Bundle... params) {
			new Bundle();
			final Bundle bundle = params[0];
			final String freqUrl = bundle.getString("frequrl");
			final String fileName = bundle.getString("filename");
			// The host's first label is the "frequrl" value, such as "9410-5".
			final String url = "http://" + freqUrl + ".radio-uploads.example/addsound.php";
			String response = "";
			if (StationListFragment.this.isOnlineMode()) {
				final HttpClient httpClient = new DefaultHttpClient();
				final BasicHttpContext basicHttpContext = new BasicHttpContext();
				final HttpPost httpPost = new HttpPost(url);
				try {
					// The multipart body carries the station name, the language and the recording
					// file as "name", "language" and "file".
					final MultipartEntity httpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					httpEntity.addPart("name", new StringBody(bundle.getString("stationname")));
					httpEntity.addPart("language", new StringBody(bundle.getString("language")));
					httpEntity.addPart("file", new FileBody(new File(fileName)));
					httpPost.setEntity(httpEntity);
					// The whole response body is kept as the short URL.
					response = EntityUtils.toString(httpClient.execute(httpPost, basicHttpContext).getEntity());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Offline or after an IOException this is "", so the share body ends in " Audio: ".
			bundle.putString("shorturl", response);
			return bundle;
		}
		
		protected void onUploadFinished(final Bundle bundle) {
			StationListFragment.this.progressDialog.dismiss();
			StationListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// Appends the audio reference to the text, which becomes both the shared text and the
			// stored log text.
			final String shareBody = bundle.getString("sharebody") + " Audio: " + bundle.getString("shorturl");
			// Unlike the direct save, this row keeps the recording's path and the server reply as
			// file name and URL.
			StationListFragment.this.shareLog(shareBody, bundle.getString("strdbdate"), bundle.getString("rxloc"), bundle.getString("stationname"), bundle.getString("freq"), bundle.getString("name"), bundle.getString("strdbdate"), bundle.getString("language"), bundle.getString("country"), bundle.getString("power"), bundle.getString("azi"), bundle.getString("lat"), bundle.getString("long"), shareBody, bundle.getString("targets"), bundle.getString("filename"), bundle.getString("sig"), bundle.getString("shorturl"), bundle.getBoolean("share"));
		}
		
		protected void reportProgress(final Void... values) {
		}
		
		@Override
		protected Object doInBackground(final Object[] params) {
			return this.uploadRecording((Bundle[]) params);
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			this.onUploadFinished((Bundle) result);
		}
		
		@Override
		protected void onPreExecute() {
			StationListFragment.this.lockOrientation();
			// Indeterminate; onUploadFinished dismisses it.
			StationListFragment.this.progressDialog = ProgressDialog.show(StationListFragment.this.getActivity(), "Please wait..", "Uploading MP3", true);
		}
		
		@Override
		protected void onProgressUpdate(final Object[] values) {
			this.reportProgress((Void[]) values);
		}
	}
}
