/*
 * Drives a screen that backs up the device call log to an XML file, restores entries from such a
 * file, clears the call log, and hands backup files to a file picker for viewing, sending or
 * deleting. A button click first passes a permission check. It then either shows a dialog built by
 * createDialog or launches the picker, whose result returns in onActivityResult keyed by request
 * codes 0 to 3. Backup runs on a plain thread and restore on an AsyncTask, and both report to
 * messageHandler by message code. The handler advances the shared progress counter and
 * progressDialog, then shows the closing dialog. Dialogs are kept in a map keyed by the same id
 * used to create them, so dismissDialog can only close one that showDialog stored.
 */
package com.lanlera.backup.calllogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.lanlera.backup.AppPreferences;
import com.lanlera.backup.BackgroundTask;
import com.lanlera.backup.BackupUtils;
import com.lanlera.backup.ListenerHolder;
import com.lanlera.backup.MyFileManager;
import com.lanlera.backup.ProgressDialogHandler;
import com.lanlera.calllog.BaseCallActivity;
import com.lanlera.calllog.BaseFragment;
import com.lanlera.calllog.EventTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogsFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Name of the backup last requested; the overwrite prompt shows it and recreates the file
	 * under it.
	 */
	private String fileName;

	private CallLogHelper callLogs;

	/**
	 * File the latest backup was written to; the send button in the completion dialog sends it if
	 * it still exists.
	 */
	private DocumentFile backupFile;

	private TextView lastBackupText;

	private TextView currentCountText;

	private AppPreferences prefs;

	/**
	 * Running restore, kept so the cancel button of the restoring dialog and the cancel listener
	 * of the waiting dialog can stop it.
	 */
	private RestoreTask restoreTask;

	/**
	 * The single progress dialog in use for a backup or restore. createDialog sets it, and handler
	 * cases 100 and 102 dismiss it and set it to null. A null value makes those cases return
	 * early, so a second finish message does nothing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Written by the thread started in onResume and read on the handler's thread when message 12
	 * arrives.
	 */
	private int callLogCount;

	/**
	 * Expected entry count of the current operation, taken from the live log for a backup and from
	 * the file for a restore. It is the progress bar's max and caps progress, so surplus progress
	 * messages are dropped.
	 */
	private int maxProgress = 100;

	/**
	 * Increments applied to the current progress dialog; reset to 0 whenever createDialog builds a
	 * progress dialog.
	 */
	private int progress = 0;

	/**
	 * Maps a dialog id, either a view id or a string resource id, to the dialog last shown for it.
	 * A null is stored when createDialog has no case for the id.
	 */
	private HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// When a permission is missing, all are requested and this click is dropped, so the user
		// must tap again after granting.
		if (checkPermissions()) return;

		switch (id) {
			case R.id.mBackupButton:
				EventTracker.getInstance(context).track(EventTracker.EVENT_BACKUP);
				showDialog(R.id.mBackupButton);
				break;
			case R.id.mRestoreButton:
				EventTracker.getInstance(context).track(EventTracker.EVENT_RESTORE);
				// Request codes 0 restore, 1 view, 2 send and 3 delete backups match the cases in
				// onActivityResult.
				openFileManager(0);
				break;
			case R.id.mViewButton:
				openFileManager(1);
				break;
			case R.id.mSendButton:
				openFileManager(2);
				break;
			case R.id.mDeleteButton:
				showDialog(R.id.mDeleteButton);
				break;
			case R.id.mDeleteBackupsButton:
				openFileManager(3);
				break;
		}
	}

	/**
	 * Reads the chosen backup off the main thread and passes each parsed entry to
	 * callLogs.addLogIfNew. It posts message 101 at start, 1 per entry and 102 at the end, and
	 * leaves all UI work to messageHandler.
	 */
	private class RestoreTask extends AsyncTask<DocumentFile, Void, Void> {
		/**
		 * Counts every entry passed to addLogIfNew in this run.
		 */
		private int restoredCount = 0;

		@Override
		protected Void doInBackground(DocumentFile[] params) {
			DocumentFile file = params[0];

			// Message 101 replaces the indeterminate waiting dialog with the restoring dialog,
			// whose bar max is the count startRestore read.
			messageHandler.sendMessage(messageHandler.obtainMessage(101));

			try {
				InputStream is = context.getContentResolver().openInputStream(file.getUri());
				callLogs.parseXml(is, callback);
			} catch (Exception e) {
				e.printStackTrace();
				// On a failed open or parse, the finish message is still sent so the restoring
				// dialog gets dismissed; its arg1 of 1 reports the failure.
				messageHandler.sendMessage(messageHandler.obtainMessage(102, 1, 0));
			}
			return null;
		}

		/**
		 * Called by parseXml; onEntry runs on the task's background thread, so it only posts
		 * messages and touches no views.
		 */
		private CallLogHelper.CallLogCallback callback = new CallLogHelper.CallLogCallback() {

			@Override
			public void onFinished() {
				messageHandler.sendMessage(messageHandler.obtainMessage(102));
			}

			@Override
			public void onEntry(CallLogHelper.CallLogEntry entry) {
				// After cancel(true), remaining entries reach this callback but are not added.
				if (isCancelled()) {
					return;
				}
				callLogs.addLogIfNew(entry);
				restoredCount++;
				// Message 1 advances the bar by one, up to maxProgress.
				messageHandler.sendEmptyMessage(1);
			}
		};
	}

	private void startRestore(DocumentFile file) {
		// Counting entries first lets an empty file end with a notice instead of starting a task;
		// this count also becomes the restoring bar's max.
		maxProgress = callLogs.getLogCountFromBackup(file);
		if (maxProgress == 0) {
			showDialog(R.string.calllogs_file_with_no_messages);
		} else {
			showDialog(R.string.waiting);
			restoreTask = new RestoreTask();
			restoreTask.execute(file);
		}
	}

	/**
	 * Checks run in order: an empty call log, then a file of that name already existing, where the
	 * overwrite prompt takes over, then a failed file creation. Any of these stops before a thread
	 * starts.
	 */
	private void startBackup(String filename) {
		fileName = filename;
		maxProgress = callLogs.getLogCount();
		if (maxProgress == 0) {
			showDialog(R.string.no_new_calllogs_to_backup);
			return;
		}
		if (BackupUtils.backupFileExists(context, filename, 2)) {
			showDialog(R.string.backup_file_exist);
			return;
		}

		backupFile = BackupUtils.createBackupFile(context, filename, 2);

		if (backupFile == null || !backupFile.exists()) {
			showDialog(R.string.backup_failed);
			return;
		}

		// The progress dialog must exist before the worker starts, because creating it sets the
		// max and resets progress, both of which the progress messages are checked against.
		showDialog(R.string.calllogs_backing);

		new Thread() {
			@Override
			public void run() {
				// Reading every log entry happens on the worker thread, not the main one.
				ArrayList<CallLogHelper.CallLogEntry> allEntries = callLogs.getAllLogs();
				writeBackupFile(backupFile, allEntries, messageHandler);
			}
		}.start();
	}

	/**
	 * Writes the entries as an XML document with an alllogs root whose count attribute is the
	 * number of entries. One progress message 0 is sent per entry, then message 100 when done. It
	 * returns false when the file is invalid or an IOException stops the write; then message 100
	 * carries an arg1 of 1, which reports the failure.
	 */
	private boolean writeBackupFile(DocumentFile mFile, ArrayList<CallLogHelper.CallLogEntry> allCallLogs, Handler handlerUpdateProgress) {

		if (!mFile.exists()) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
		try (OutputStream stream = context.getContentResolver().openOutputStream(mFile.getUri())) {
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// The count attribute is the size of the list actually read by getAllLogs, which may
			// differ from maxProgress read earlier.
			builder.append("<alllogs count=\"" + allCallLogs.size() + "\">\n\t");
			int count = 0;
			for (CallLogHelper.CallLogEntry cl : allCallLogs) {
				builder.append(callLogs.toXmlElement(cl));
				builder.append("\n\t");
				count++;
				handlerUpdateProgress.sendEmptyMessage(0);
				// flush every 100 entries to keep the buffer small
				if (count == 100) {
					stream.write(builder.toString().getBytes("UTF-8"));
					// Clearing after each chunk writes every entry once. For example, 250 entries
					// are written as 100, then 100, then the last 50 together with the closing
					// tag.
					builder.delete(0, builder.length());
					count = 0;
				}
			}

			builder.append("</alllogs>");
			stream.write(builder.toString().getBytes());
			stream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			handlerUpdateProgress.sendMessage(handlerUpdateProgress.obtainMessage(100, 1, 0));
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			handlerUpdateProgress.sendMessage(handlerUpdateProgress.obtainMessage(100, 1, 0));
			return false;
		}

		// This extra progress message is dropped once progress has reached maxProgress; for 250
		// entries the 251st returns early in the handler.
		handlerUpdateProgress.sendEmptyMessage(0);
		handlerUpdateProgress.sendMessage(handlerUpdateProgress.obtainMessage(100));
		return true;
	}

	/**
	 * Built with the looper of the thread that constructs the fragment, so messages from the
	 * worker threads are handled there. Codes 0, 1 and 2 advance progress, 12 refreshes the count,
	 * 100 ends a backup, 101 starts a restore and 102 ends it.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			Activity activity = getActivity();
			// A detached fragment ignores every message, so no dialog or view is touched after the
			// activity is gone.
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				// finish backup
				case 100:
					if (progressDialog == null) {
						return;
					}
					progressDialog.dismiss();
					dismissDialog(R.string.calllogs_backing);
					progressDialog = null;
					if (msg.arg1 == 1) {
						showDialog(R.string.backup_failed);
						return;
					}
					// The stored count is maxProgress, the live count read before the backup
					// started, not the number of entries written.
					saveBackupCount(maxProgress);
					recordBackupTime();
					// Once the user has ticked the no-remind box, only a toast appears instead of
					// the dialog offering to send the file.
					if (!prefs.getShowUploadRemind()) {
						Toast.makeText(context, R.string.calllogs_backup_completed, Toast.LENGTH_LONG).show();
						return;
					}
					showDialog(R.string.calllogs_backup_completed);
					break;
				// increasing progress dialog
				case 0:
					// Caps increments at maxProgress so the counter never passes the bar's max.
					if (progress >= maxProgress) {
						return;
					}
					progress++;
					progressDialog.incrementProgressBy(1);
					break;
				case 1:
					if (progress >= maxProgress) {
						return;
					}
					progress++;
					progressDialog.incrementProgressBy(1);
					break;
				case 2:
					if (progress >= maxProgress) {
						return;
					}
					progress++;
					progressDialog.incrementProgressBy(1);
					break;
				case 12:
					// Posted by the thread started in onResume once callLogCount holds a fresh
					// value.
					updateCurrentCount();
					break;

				case 101:
					dismissDialog(R.string.waiting);
					showDialog(R.string.calllogs_restoring);
					break;
				case 102:
					if (progressDialog == null) return;
					progressDialog.dismiss();
					dismissDialog(R.string.calllogs_restoring);
					progressDialog = null;
					// Shows the count read from the helper after the restore, whether it succeeded
					// or failed.
					currentCountText.setText(Html.fromHtml(getString(R.string.current_count, getString(R.string.app_calllog), callLogs.getLogCount())));
					// An arg1 of 1 comes only from the exception path in doInBackground.
					if (msg.arg1 == 1) {
						Toast.makeText(context, R.string.calllogs_read_failed, Toast.LENGTH_LONG).show();
						return;
					}
					showDialog(R.string.calllogs_restore_completed);
					break;
			}
		}
	};

	/**
	 * Check all needed permissions
	 *
	 * @return true if a permission was missing and has been requested, false otherwise
	 */
	private boolean checkPermissions() {
		// All four permissions are needed; if any one is missing, all four are requested together.
		boolean p1 = BaseCallActivity.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean p2 = BaseCallActivity.hasPermission(context, Manifest.permission.READ_CALL_LOG);
		boolean p3 = BaseCallActivity.hasPermission(context, Manifest.permission.WRITE_CALL_LOG);
		boolean p4 = BaseCallActivity.hasPermission(context, Manifest.permission.READ_CONTACTS);

		if (!p1 || !p2 || !p3 || !p4) {
			((BaseCallActivity) getActivity()).askPermissions(
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CALL_LOG,
					Manifest.permission.READ_CALL_LOG);

			return true;
		}
		return false;
	}

	private void openFileManager(int requestCode) {
		Intent intent = new Intent(context, MyFileManager.class);
		// The picker starts in the backup folder. Request code 3 also sets showCheckbox, and its
		// result is read from the files list in onActivityResult.
		intent.putExtra("file", BackupUtils.getBackupFolder(context, 2));
		if (3 == requestCode) {
			intent.putExtra("showCheckbox", true);
		}
		startActivityForResult(intent, requestCode);
	}

	private void showDialog(int dialogId) {
		Dialog dialog = createDialog(dialogId);
		if (dialog != null) {
			dialog.show();
		}
		// The new entry replaces any earlier dialog stored under the same id without dismissing
		// it.
		dialogs.put(dialogId, dialog);
	}

	private void dismissDialog(int dialogId) {
		// Only a dialog stored by showDialog can be closed here; unknown ids do nothing.
		Dialog dialog = dialogs.get(dialogId);
		if (dialog != null) {
			dialog.dismiss();
			dialogs.remove(dialogId);
		}
	}
	/**
	 * Builds the dialog for a view id or string id. The two progress cases also assign
	 * progressDialog and reset progress before returning, and an unknown id yields null.
	 */
	protected Dialog createDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (id) {
			case R.id.mBackupButton:
				final View v = LayoutInflater.from(context).inflate(R.layout.backup_dlg, null, false);
				((TextView) v.findViewById(R.id.folder)).setText(BackupUtils.getBackupFolder(context, 2) + "/");
				final EditText editFileName = v.findViewById(R.id.edit_filename);
				// The suggested file name carries a timestamp from BackupUtils, so consecutive
				// backups get distinct default names.
				editFileName.setText("calllogs_" + BackupUtils.getTimestamp(context) + ".xml");
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setView(v);
				builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dismissDialog(R.id.mBackupButton);
								String filename = editFileName.getEditableText().toString().trim();
								// An empty name only shows a toast. A name without the extension
								// gets it appended, so mylogs becomes mylogs.xml.
								if (TextUtils.isEmpty(filename)) {
									Toast.makeText(context, R.string.filename_empty, Toast.LENGTH_SHORT).show();
								} else if (filename.endsWith(".xml")) {
									startBackup(filename);
								} else {
									startBackup(filename + ".xml");
								}
							}
						}
				);

				builder.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dismissDialog(R.id.mBackupButton);
							}
						}
				);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dismissDialog(R.id.mBackupButton);
					}
				});

				dialog = builder.create();
				break;

			// Deleting takes two confirmations: OK here opens the second dialog, whose panic
			// button performs the deletion.
			case R.id.mDeleteButton:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.calllogs_delete_confirm_text);
				builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showDialog(R.string.calllogs_delete_confirm_text);
							}
						}
				);

				builder.setNegativeButton(R.string.button_cancel, null);

				dialog = builder.create();
				break;

			case R.string.calllogs_backing:
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.calllogs_backing));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(maxProgress);
				progressDialog.setProgress(0);
				// Not cancelable, so the dialog stays until message 100 dismisses it.
				progressDialog.setCancelable(false);
				progress = 0;
				return progressDialog;

			case R.string.backup_failed:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.backup_failed);
				builder.setPositiveButton(R.string.button_ok, null);
				dialog = builder.create();
				break;

			case R.string.backup_file_exist:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(getString(R.string.backup_file_exist, fileName));
				// Yes repeats the tail of startBackup under the same name: create the file, show
				// progress, write on a worker thread.
				builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Overwrite path. The send button in the completion dialog sends this file.
						final DocumentFile f = BackupUtils.createBackupFile(context, fileName, 2);
						backupFile = f;
						if (f == null || !f.exists()) {
							showDialog(R.string.backup_failed);
							return;
						}
						showDialog(R.string.calllogs_backing);
						new Thread() {
							@Override
							public void run() {
								ArrayList<CallLogHelper.CallLogEntry> allEntries = callLogs.getAllLogs();
								writeBackupFile(f, allEntries, messageHandler);
							}
						}.start();
					}
				});
				builder.setNegativeButton(R.string.button_no, null);
				dialog = builder.create();
				break;

			case R.string.delete_backup_completed:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.delete_backup_completed);
				builder.setPositiveButton(R.string.button_ok, null);
				dialog = builder.create();
				break;

			case R.string.no_new_calllogs_to_backup:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.no_new_calllogs_to_backup);
				builder.setPositiveButton(R.string.button_ok, null);

				dialog = builder.create();
				break;

			case R.string.calllogs_backup_completed:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);

				final View noRemindView = LayoutInflater.from(context).inflate(R.layout.no_remind_dlg, null, false);
				((TextView) noRemindView.findViewById(R.id.text)).setText(getString(R.string.calllogs_backup_completed) + getString(R.string.remind_send_to_email));
				((CheckBox) noRemindView.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					                             boolean isChecked) {

						// The checkbox is inverted: checked means no upload reminder after later
						// backups.
						prefs.setShowUploadRemind(!isChecked);
					}
				});

				builder.setView(noRemindView);

				Button others = noRemindView.findViewById(R.id.btnOthers);

				// Closes the completion dialog before sending, so it does not stay behind the send
				// screen.
				others.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(R.string.calllogs_backup_completed);
						if (backupFile != null && backupFile.exists()) {
							((BaseCallActivity) getActivity()).sendBackup(backupFile);
						}
					}
				});

				dialog = builder.create();
				break;

			case R.string.calllogs_file_with_no_messages:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.calllogs_file_with_no_messages);
				builder.setPositiveButton(R.string.button_ok, null);

				dialog = builder.create();
				break;

			case R.string.calllogs_restoring:
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.calllogs_restoring));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(maxProgress);
				progressDialog.setProgress(0);
				progressDialog.setCancelable(false);
				// Back does not close this dialog, but this button cancels the task; once
				// cancelled, later entries are no longer added.
				progressDialog.setButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (restoreTask != null) {
									restoreTask.cancel(true);
								}
							}
						});

				progress = 0;
				return progressDialog;

			case R.string.calllogs_delete_confirm_text:
				builder.setIcon(R.drawable.alert);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.calllogs_delete_confirm_text);

				builder.setPositiveButton(R.string.panic,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// BackgroundTask runs doWork, which clears the call log, and
								// hideProgress then refreshes the shown count. The getActivity
								// check skips the refresh when the fragment has been detached
								// meanwhile.
								new BackgroundTask(
										new ListenerHolder(
												new ProgressDialogHandler(getActivity(), R.string.calllogs_deleting_messages,
														R.string.calllogs_delete_messages_succeded) {
													@Override
													public void hideProgress() {
														super.hideProgress();
														if (getActivity() != null) {
															currentCountText.setText(Html.fromHtml(getString(R.string.current_count, getString(R.string.app_calllog), callLogs.getLogCount())));
														}
													}

													@Override
													public void doWork() {
														callLogs.clearCallLog();
													}
												}
										)
								).execute();
							}
						}
				);
				builder.setNegativeButton(R.string.button_cancel, null);

				dialog = builder.create();
				break;

			case R.string.calllogs_restore_completed:
				builder.setIcon(R.drawable.ic_calllog);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.calllogs_restore_completed);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.setNegativeButton(R.string.view_calllogs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openCallLogsView();
					}
				});

				dialog = builder.create();
				break;

			case R.string.waiting:
				dialog = new ProgressDialog(getActivity());
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setMessage(getString(R.string.waiting));
				// Cancelling the waiting dialog, for example with back, cancels the restore task.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (restoreTask != null) {
							restoreTask.cancel(true);
						}
					}
				});
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	private void openCallLogsView() {
		// Opens the system call log list by MIME type rather than naming an app.
		Intent showCalllogs = new Intent(Intent.ACTION_VIEW);
		showCalllogs.setType("vnd.android.cursor.dir/calls");

		showCalllogs.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(showCalllogs);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, including a picker closed without a choice, is ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		String file = data.getStringExtra("file");
		ArrayList<String> files = data.getStringArrayListExtra("files");

		DocumentFile f = null;

		if (file != null) {
			// The picker returns a plain path, which is wrapped as a file-backed DocumentFile.
			f = DocumentFile.fromFile(new File(file));
		}

		// Processing goes on when there is either a valid single file or a list of files; for code
		// 3, f can be null and only files is used.
		if (f == null || !f.exists()) {
			if (files == null)
				return;
		}

		switch (requestCode) {
			case 0:
				startRestore(f);
				break;

			case 1:
				Intent intent = new Intent(context, AllCallLogsActivity.class);
				// The viewer receives the raw path string rather than the DocumentFile.
				intent.putExtra("filename", file);
				startActivity(intent);
				break;

			case 2:
				((BaseCallActivity) getActivity()).sendBackup(f);
				break;

			case 3:
				if (files.size() > 0) {
					((BaseCallActivity) getActivity()).deleteBackups(files);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calllog_main, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The count is read off the main thread and delivered back through message 12; without the
		// read permission the shown count is left as is.
		if (BaseCallActivity.hasPermission(context, Manifest.permission.READ_CALL_LOG)) {
			new Thread() {
				@Override
				public void run() {
					callLogCount = callLogs.getLogCount();
					messageHandler.sendEmptyMessage(12);
				}
			}.start();
		}
		// The last-backup line comes straight from preferences, so it is refreshed synchronously.
		refreshLastBackup();
	}

	private void refreshLastBackup() {
		int count = prefs.getLastBackupCallLogsCount();
		long lastCalllogsBackupDate = prefs.getLastBackupCallLogs();
		Date date;

		// A stored time of zero or below means no backup has been recorded.
		if (lastCalllogsBackupDate <= 0) {
			lastBackupText.setText(Html.fromHtml(getString(R.string.never_backup)));
		} else {
			date = new Date(lastCalllogsBackupDate);
			// The pattern gives a two-digit year, unpadded month and day, and 24-hour time.
			String formattedDate = new SimpleDateFormat("yy/M/d HH:mm").format(date);
			// A stored count of 0 selects the wording without a count.
			if (count > 0)
				lastBackupText.setText(Html.fromHtml(getString(R.string.last_backup, count, formattedDate)));
			else
				lastBackupText.setText(Html.fromHtml(getString(R.string.last_backup_2, formattedDate)));
		}
	}

	private void recordBackupTime() {
		Date date = new Date();

		// Stores the current time in milliseconds, then redraws the last-backup line from
		// preferences.
		prefs.setLastBackupCallLogs(date.getTime());
		refreshLastBackup();
	}

	private void saveBackupCount(int count) {
		// Read back by refreshLastBackup as the count in the last-backup line.
		prefs.setLastBackupCallLogsCount(count);
	}

	private void updateCurrentCount() {
		// Uses callLogCount as filled by the onResume thread, not a fresh query.
		currentCountText.setText(Html.fromHtml(getString(R.string.current_count, getString(R.string.app_calllog), callLogCount)));
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		EventTracker.getInstance(context).track(EventTracker.EVENT_CALLLOG);

		// prefs and callLogs are first set here; onResume, the click handlers and messageHandler
		// all rely on them being set.
		prefs = AppPreferences.getInstance(context);
		callLogs = CallLogHelper.getInstance(context);

		Button btnBackup = view.findViewById(R.id.mBackupButton);
		Button btnRestore = view.findViewById(R.id.mRestoreButton);
		Button btnView = view.findViewById(R.id.mViewButton);
		Button btnSend = view.findViewById(R.id.mSendButton);
		Button btnDelete = view.findViewById(R.id.mDeleteButton);
		Button btnDeleteBackups = view.findViewById(R.id.mDeleteBackupsButton);

		btnBackup.setOnClickListener(this);
		btnRestore.setOnClickListener(this);
		btnView.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnDeleteBackups.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		lastBackupText = view.findViewById(R.id.lastBackupText);
		currentCountText = view.findViewById(R.id.currentCount);

		loadAd(view, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	}
}
