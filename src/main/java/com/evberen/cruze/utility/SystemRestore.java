/*
 * Backs up, restores and resets the app's settings, which are kept as two files sharing one base
 * name in a settings folder on external storage: a byte copy of the live database (.cdz) and a
 * Java-serialized map of all preferences (.cpz). The export and import entry points build dialogs
 * whose listeners work through shared fields (the activity, the export widgets, the chosen base
 * name), so each entry point stores the activity before its callbacks use it. Intent-driven import
 * picks a single importer by path suffix or by the content's display name. The factory reset
 * clears preferences, resets tables and recreates the current user.
 */
package com.evberen.cruze.utility;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.fragment.FragmentSystemManagement;
import com.evberen.cruze.model.User;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SystemRestore {
	
	/**
	 * Suffix of the serialized preference file, used when exporting, attaching to email and
	 * choosing an importer for an opened file.
	 */
	static final String PREFERENCE_FILE_EXTENTION = ".cpz";
	public static final String TAG = "Application";

	// Types that a stored preference map and its values are made of.
	private static final Set<String> PREFERENCE_VALUE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap",
			"java.util.HashSet", "java.util.LinkedHashSet", "java.util.TreeSet",
			"java.lang.String", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Double"));

	/**
	 * Deserialization resolves only class names that match PREFERENCE_VALUE_CLASSES exactly,
	 * including classes nested inside the map, so java.lang.Short would be rejected even though it
	 * is a Number. A rejected name throws InvalidClassException before the class is loaded, and
	 * callers catch it as an IOException and report a failed load.
	 */
	private static ObjectInputStream openPreferenceStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!PREFERENCE_VALUE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unsupported type in preference file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Set by each public entry point; the helpers and dialog listeners read the activity's data
	 * source and preferences through it.
	 */
	ActivityDashboard activityInstance;
	/**
	 * Bound only by exportSettings, so setSaveButtonVisibility and exportSettingsOverEmail require
	 * that call first.
	 */
	EditText filename, email;
	CheckBox save_to_file, send_over_email;
	Button apply;
	/**
	 * Base name without extension, chosen in the import dialog.
	 */
	String importFileName;
	/**
	 * Base names of the .cdz files found; an index here matches the list row position.
	 */
	ArrayList<String> importFileStrings = new ArrayList<String>();
	/**
	 * Appended to the app data path; the result is resolved against the external storage root.
	 */
	final String SYSTEM_SETTINGS_DIRECTORY = "/css";
	final String DATABASE_FILE_EXTENTION = ".cdz";
	/**
	 * Kept so dismissSetDefaultAlert can close the confirmation dialog from either button.
	 */
	AlertDialog alertDialogFactoryDefault;

	FragmentSystemManagement frag;
	
	/**
	 * Shows the export dialog with a default name of "crss" plus a date-time string; Apply writes
	 * both files under that name and can also email them.
	 */
	public void exportSettings(ActivityDashboard activity) {
		activityInstance = activity;
		View promptView = View.inflate(activityInstance, R.layout.system_restore_export_layout, null);

		final AlertDialog alertDialogExport = new AlertDialog.Builder(activityInstance).create();

		alertDialogExport.setTitle("System Settings Export ");
		filename = (EditText) promptView.findViewById(R.id.text_file_name);
		email = (EditText) promptView.findViewById(R.id.text_email_id);
		save_to_file = (CheckBox) promptView.findViewById(R.id.check_save_to_file);
		send_over_email = (CheckBox) promptView.findViewById(R.id.check_send_to_email);
		apply = (Button) promptView.findViewById(R.id.btn_apply);
		Button cancel = (Button) promptView.findViewById(R.id.btn_cancel);
		filename.setText("crss" + CommonUtils.getDateTimeNameString());

		// Sets Apply's enabled state from the checkboxes' initial state before the user touches
		// them.
		setSaveButtonVisibility();
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialogExport.dismiss();
			}
		});
		save_to_file.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSaveButtonVisibility();
			}
		});
		send_over_email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSaveButtonVisibility();
			}
		});
		apply.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String name = filename.getText().toString();
				// The address field alone decides the email box: any text checks it and an empty
				// field unchecks it, so mail is sent exactly when an address was typed.
				send_over_email.setChecked((email.getText().toString() != null) && (email.getText().toString().length() > 0) ? true : false);
				if (save_to_file.isChecked() || send_over_email.isChecked()) {
					// The database export runs first because it creates the settings folder the
					// preference file is written into; storing its result beforehand also keeps
					// the && from skipping it.
					boolean dbExported = exportDBtoFile(name);
					if (saveSharedPreferencesToFile(name) && dbExported) {
						LogInterface.createLogRecord(activityInstance, TAG,
								Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Cruze Settings",
								"Evberen Cruze Settings Exported to File Successfully", true, false);
					} else {
						LogInterface.createLogRecord(activityInstance, TAG,
								Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Cruze Settings Export Error",
								"Evberen Cruze Settings could not be Exported to File", true, false);
					}
				}
				// Runs after both files are written, because only files that already exist are
				// attached.
				if (send_over_email.isChecked()) {
					exportSettingsOverEmail(name);
				}
				alertDialogExport.dismiss();
			}
		});
		alertDialogExport.setView(promptView);
		alertDialogExport.show();

	}

	/**
	 * Apply is enabled only while at least one of the two boxes is checked.
	 */
	private void setSaveButtonVisibility() {
		apply.setEnabled((save_to_file.isChecked() || send_over_email.isChecked()));

	}

	/**
	 * Attaches whichever of the two named files exist, so a failed export can leave the mail with
	 * one attachment or none.
	 */
	private void exportSettingsOverEmail(String fileName) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email.getText().toString() });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Evberen Cruze System Settings");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "These mail contails Evberen Cruze System Setting files.");
		ArrayList<Uri> settingUris = new ArrayList<Uri>();
		// Relative to the external storage root, the same location exportDBtoFile and
		// saveSharedPreferencesToFile write to.
		String filePathAndName = CommonUtils.getExternalPathofAppDataOnDisk() + SYSTEM_SETTINGS_DIRECTORY + "/" + fileName;
		File sd = Environment.getExternalStorageDirectory();
		Uri dbUri;
		File file = new File(sd, filePathAndName + DATABASE_FILE_EXTENTION);
		if (file.exists()) {
			dbUri = Uri.fromFile(file);
			settingUris.add(dbUri);
		}
		file = new File(sd, filePathAndName + PREFERENCE_FILE_EXTENTION);
		if (file.exists()) {
			Uri spUri = Uri.fromFile(file);
			settingUris.add(spUri);
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, settingUris);
		// Lets the user pick an email client to send the attachments.
		try {
			activityInstance.startActivity(Intent.createChooser(emailIntent, "Email System Setting:"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activityInstance, "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Copies the live database file to external storage. Nothing happens if storage is not
	 * writable or the database file is missing, and exceptions are only printed. Returns whether
	 * the copy completed.
	 */
	private boolean exportDBtoFile(String filename) {

		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				String dir_path = CommonUtils.getExternalPathofAppDataOnDisk();
				File file = new File(sd, dir_path);
				// Each mkdir creates one level, so the app data folder is made before the settings
				// subfolder. An existing folder is left as it is.
				file.mkdir();
				dir_path = dir_path + SYSTEM_SETTINGS_DIRECTORY;
				file = new File(sd, dir_path);
				file.mkdir();
				// The source is the live database file named by the activity's data source.
				File currentDB = activityInstance.getDatabasePath(activityInstance.dataSource.getDatabaseName());
				String pathWithFilename = dir_path + "/" + filename + DATABASE_FILE_EXTENTION;
				File backupDB = new File(sd, pathWithFilename);
				// If the database file does not exist, nothing is copied and false is returned.
				if (currentDB.exists()) {
					copyFile(currentDB, backupDB);
					Toast.makeText(activityInstance, "Backup is successful to your phone", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lists the .cdz files in the settings folder and offers their base names. Only the database
	 * file's presence is checked, so a missing .cpz shows up only as a failed import.
	 */
	public void importSettings(final ActivityDashboard activity) {
		importFileStrings = new ArrayList<String>();
		File[] files = CommonUtils.getFilesFromFolder(CommonUtils.getExternalPathofAppDataOnDisk() + SYSTEM_SETTINGS_DIRECTORY);
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				if (fileName.endsWith(DATABASE_FILE_EXTENTION)) {
					// Strips the suffix, e.g. crss123.cdz becomes crss123; replace removes every
					// occurrence, not only a trailing one.
					importFileStrings.add(fileName.replace(DATABASE_FILE_EXTENTION, ""));
				}
			}
			if (importFileStrings.size() != 0) {
				 // Stored only when there is something to import; until then the field keeps any
				 // earlier activity.
				 activityInstance = activity;
				 // The name stays null until a row is tapped, and Import does nothing until then.
				 importFileName = null;

				AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);
				builder.setTitle("Select Cruze Settings Import files");

				ListView importFileList = new ListView(activityInstance);

				Button btnDone = new Button(activityInstance);
				btnDone.setText("Import");
				btnDone.setTextColor(Color.BLACK);
				btnDone.setBackgroundColor(Color.WHITE);
				btnDone.setGravity(Gravity.CENTER);

				// Blank white spacer, at most 40 pixels wide, between Cancel and Import.
				Button btnDummy = new Button(activityInstance);
				btnDummy.setText("   ");
				btnDummy.setMaxWidth(40);
				btnDummy.setTextColor(Color.WHITE);
				btnDummy.setBackgroundColor(Color.WHITE);
				btnDummy.setGravity(Gravity.CENTER);

				Button btnCancel = new Button(activityInstance);
				btnCancel.setText("Cancel");
				btnCancel.setTextColor(Color.BLACK);
				btnCancel.setBackgroundColor(Color.WHITE);
				btnDone.setGravity(Gravity.CENTER);

				LinearLayout ll = new LinearLayout(activityInstance);
				ll.setGravity(Gravity.CENTER);
				ll.setBackgroundColor(Color.WHITE);
				ll.addView(btnCancel);
				ll.addView(btnDummy);
				ll.addView(btnDone);

				ArrayAdapter<String> importFileAdapter = new ArrayAdapter<String>(activityInstance, android.R.layout.simple_list_item_single_choice,
						android.R.id.text1, importFileStrings);

				// The footer becomes one extra row, at position importFileStrings.size().
				importFileList.addFooterView(ll);
				importFileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				importFileList.setAdapter(importFileAdapter);

				importFileList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Taps on the footer row are ignored; with three files, positions 0 to 2
						// select a name and position 3 is the footer.
						if (position < importFileStrings.size()) {
							setSelection(position);
						}

					}
				});

				builder.setView(importFileList);

				final AlertDialog alert = builder.create();
				alert.show();
				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.cancel();

					}
				});

				btnDone.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (importFileName == null) {
							Toast.makeText(activityInstance, "Please select a settings file to import.", Toast.LENGTH_SHORT).show();
							return;
						}
						// Relative to the external storage root and still without an extension;
						// each importer appends its own.
						String importPath = CommonUtils.getExternalPathofAppDataOnDisk() + SYSTEM_SETTINGS_DIRECTORY + "/" + importFileName;
						// The database is restored before the preferences. Each step catches its
						// own errors, so one failing does not stop the other, and the log
						// reports success only if both succeed.
						boolean dbRestored = importDBFromFile(importPath + DATABASE_FILE_EXTENTION, true);
						if (loadSharedPreferencesFromFile(importPath + PREFERENCE_FILE_EXTENTION, true) && dbRestored) {
							LogInterface.createLogRecord(activityInstance, TAG,
									Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Cruze Settings",
									"Evberen Cruze Settings Imported Successfully, Please close the Application and start again for best result", true, false);
						} else {
							LogInterface.createLogRecord(activityInstance, TAG,
									Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Cruze Settings Import Error",
									"Evberen Cruze Settings could not be Imported", true, false);
						}
						// Closes the dialog whether or not the import succeeded; the log record
						// carries the outcome.
						alert.cancel();

					}
				});

			} else {
				// A folder listing with no .cdz files gives the same message as a missing folder
				// below.
				LogInterface.createLogRecord(activity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
						"Evberen Cruze Settings Import Error",
						"Settings Files not found. Please use Export function or copy valid files into Settings Import folder on your phone", true, false);
			}
		} else {
			LogInterface.createLogRecord(activity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Cruze Settings Import Error",
					"Settings Files not found. Please use Export function or copy valid files into Settings Import folder on your phone", true, false);

		}
	}

	private void setSelection(int position) {
		importFileName = importFileStrings.get(position);
	}

	/**
	 * Opening the output stream truncates the destination, and one transferFrom call asks for the
	 * whole source size. The explicit closes let close errors reach the caller, and the finally
	 * block closes the channels again quietly when an earlier step threw.
	 */
	private static void copyFile(File from, File to) throws IOException {
		FileChannel src = null;
		FileChannel dst = null;
		try {
			src = new FileInputStream(from).getChannel();
			dst = new FileOutputStream(to).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
		} finally {
			closeQuietly(src);
			closeQuietly(dst);
		}
	}

	/**
	 * Accepts null and only prints close errors, so cleanup in a finally block never replaces the
	 * exception already in flight.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When fromApp is true, path is relative to the external storage root; otherwise it is used as
	 * an absolute path. The current database is overwritten only if it already exists, and only
	 * while external storage is writable. Returns whether the copy completed.
	 */
	private boolean importDBFromFile(String path, boolean fromApp) {

		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File currentDB = activityInstance.getDatabasePath(activityInstance.dataSource.getDatabaseName());
				File restoreDB;
				if (fromApp) {
					restoreDB = new File(sd, path);
				} else {
					restoreDB = new File(path);
				}
				// A missing restore file makes FileInputStream throw FileNotFoundException inside
				// copyFile; that exception is caught below and false is returned.
				if (currentDB.exists()) {
					copyFile(restoreDB, currentDB);
					return true;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
		return false;
	}

	/**
	 * Overwrites the live database from a stream of unknown length and reports nothing. The
	 * finally block always closes the stream, even when storage is not writable or the database
	 * file is missing.
	 */
	private void importDBFromStream(InputStream is) {

		FileChannel dst = null;
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File currentDB = activityInstance.getDatabasePath(activityInstance.dataSource.getDatabaseName());

				if (currentDB.exists()) {
					ReadableByteChannel rc = Channels.newChannel(is);
					// Opening the output truncates the live database before any bytes arrive.
					dst = new FileOutputStream(currentDB).getChannel();

					// Copy in chunks until the stream yields no more bytes.
					long offset = 0;
					long quantum = 64 * 1024;
					while (true) {
						// Each call returns the bytes read; for a 150 KiB stream the counts could
						// be 65536, 65536 and 22528, then 0, which ends the loop with offset at
						// 153600.
						long count = dst.transferFrom(rc, offset, quantum);
						if (count <= 0) {
							break;
						}
						offset += count;
					}

					dst.close();
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			closeQuietly(dst);
			closeQuietly(is);
		}
	}

	/**
	 * Writes the whole preference map as one serialized object into the settings folder, which
	 * must already exist. For the file to load again, every value type must be listed in
	 * PREFERENCE_VALUE_CLASSES. A value that is not serializable raises an IOException, which is
	 * caught and yields false.
	 */
	private boolean saveSharedPreferencesToFile(String dst) {
		boolean res = false;
		ObjectOutputStream output = null;
		FileOutputStream fileOut = null;
		try {
			String pathWithFilename = CommonUtils.getExternalPathofAppDataOnDisk() + SYSTEM_SETTINGS_DIRECTORY + "/" + dst
					+ PREFERENCE_FILE_EXTENTION;
			File file = new File(Environment.getExternalStorageDirectory(), pathWithFilename);
			fileOut = new FileOutputStream(file);
			output = new ObjectOutputStream(fileOut);
			output.writeObject(activityInstance.preferences.getAllPreferences());
			output.flush();
			output.close();
			// Set only after flush and close succeed, so a partly written file returns false.
			res = true;
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			// Closes the file stream when the ObjectOutputStream was never created or its close
			// threw.
			closeQuietly(fileOut);
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	public boolean loadSharedPreferencesFromFile(String path, boolean fromApp) {
		boolean res = false;
		ObjectInputStream input = null;
		FileInputStream fileIn = null;
		File file;
		try {
			if (fromApp) {
				file = new File(Environment.getExternalStorageDirectory(), path);
			} else {
				file = new File(path);
			}
			fileIn = new FileInputStream(file);
			input = openPreferenceStream(fileIn);

			// The cast checks only that the object is a Map; its key and value types are not
			// checked.
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			activityInstance.preferences.setPreferences(entries);
			res = true;

			input.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			// Also covers failures that happen before the object stream exists.
			closeQuietly(fileIn);
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	public boolean loadSharedPreferencesFromStream(InputStream is) {
		boolean res = false;
		ObjectInputStream input = null;
		try {
			input = openPreferenceStream(is);
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			activityInstance.preferences.setPreferences(entries);
			res = true;

			is.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			closeQuietly(is);
		}

		return res;
	}

	/**
	 * Returns the DISPLAY_NAME of the first row, or null when there is no row or the provider has
	 * no such column.
	 */
	private String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
		try {
			int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
			if (cursor.moveToFirst() && nameIndex >= 0) {
				return cursor.getString(nameIndex);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Chooses the importer by the URI path suffix first, except for content URIs. Content URIs,
	 * and paths without a matching suffix, fall back to the provider's display name.
	 */
	public void importFileFromIntent(ActivityDashboard activity, Uri uri) {
		activityInstance = activity;
		// The decoded path; for file URIs it is used below as an absolute file path.
		String path = uri.getPath();
		boolean isContent = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
		if (!isContent && path.endsWith(PREFERENCE_FILE_EXTENTION)) {
			// The decoded path is used directly as an absolute file path.
			loadSharedPreferencesFromFile(path, false);
		} else if (!isContent && path.endsWith(DATABASE_FILE_EXTENTION)) {
			// Runs only for non-content URIs whose path ends in the database suffix; the path is
			// used as an absolute file path.
			importDBFromFile(path, false);
		} else {
			// For content URIs the path may not carry the file name, so the provider's display
			// name decides the importer.
			ContentResolver cr = activityInstance.getContentResolver();
			String name = getContentName(cr, uri);
			InputStream is = null;
			try {
				is = cr.openInputStream(uri);
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				// Nothing is imported when the content cannot be opened.
				return;
			}
			// Content without a name, or whose name has neither extension, is ignored.
			if (name != null && name.endsWith(PREFERENCE_FILE_EXTENTION)) {
				loadSharedPreferencesFromStream(is);
			} else if (name != null && name.endsWith(DATABASE_FILE_EXTENTION)) {
				importDBFromStream(is);
			}
		}
	}

	/**
	 * Asks for confirmation first. Apply clears the preferences, writes the defaults and resets
	 * the tables. It then recreates the current user under this device's name and reloads the
	 * fragment's settings.
	 */
	public void setFactoryDefaultSettings(ActivityDashboard activity, FragmentSystemManagement f) {
		activityInstance = activity;
		frag = f;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activityInstance);
		alertDialogBuilder
				.setMessage("Please Confirm by tapping Apply to Reset Settings to Factory Default ...");
		alertDialogBuilder.setPositiveButton("Apply",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clearing before writing defaults keeps no earlier keys alive beside the
						// defaults.
						activityInstance.preferences.clearPreferences(activityInstance);
						activityInstance.preferences.setFactoryDefaults(activityInstance);
						// Tables are reset before the user is created so the current user exists
						// again afterwards.
						activityInstance.dataSource.resetTables();
						User user = new User();
						user.setiLyfUserID(ActivityDashboard.currentUserId);
						user.setUserName(Build.DEVICE);
						user.setCurrent(true);
						activityInstance.dataSource.createUserIfNotThere(user);

						LogInterface
								.createLogRecord(
										activityInstance,
										TAG,
										Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
												.getNumber(),
										"Evberen Cruze Settings",
										"Evberen Cruze reset to Default Settings. Please close the application and start again",
										true, false);
						// Refreshes the fragment so its controls show the values that were just
						// reset.
						frag.loadSettings();
						dismissSetDefaultAlert();
					}
				});
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismissSetDefaultAlert();
					}
				});

		alertDialogFactoryDefault = alertDialogBuilder.create();
		alertDialogFactoryDefault.show();

	}

	/**
	 * Uses the dialog stored by setFactoryDefaultSettings, so it only works after that call.
	 */
	void dismissSetDefaultAlert() {
		alertDialogFactoryDefault.dismiss();
	}

}
