/*
 * Main screen of an app that drives a USB programming adapter (CAdapter) to write, compare, erase,
 * blank-check, read out and protect a microcontroller's flash. The user picks a firmware file in
 * one of two ways, chosen by CGeneral.isSafUse: a Storage Access Framework URI or a path from
 * OpenFileDialog. The file's path, URI, format and a per-file load address for binary files
 * persist in SharedPreferences. Each start* method checks the adapter, sets the run flag and calls
 * one CAdapter task. Progress, log lines and results return as broadcasts to
 * mAdapterEventReceiver, which clears the flag on finish and shows the outcome. Child screens
 * report back through onActivityResult by request code, and option bytes are read first and then
 * written from OptionByteActivity's result.
 */
package com.landeza.stlinkp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * CAdsView reports its init and load results back through the IAdsViewEventHandler callbacks
 * implemented below.
 */
public class MainActivity extends Activity implements CAdsViewCustom.IAdsViewEventHandler
{
    /**
     * Name of the private SharedPreferences file that holds every APP_PREFERENCE_* key below.
     */
    public static final String APP_PREFERENCES = "progsettings";
    public static final String APP_PREFERENCE_FILEPATH = "filepath";
    public static final String APP_PREFERENCE_FILE_URI = "fileuri";
    /**
     * Used as a prefix with the file path appended, so each binary file keeps its own load
     * address, e.g. "binaddress:/sdcard/fw.bin".
     */
    public static final String APP_PREFERENCE_BIN_ADDRESS = "binaddress:";
    public static final String APP_PREFERENCE_FILE_FORMAT = "fileformat";
    public static final String APP_PREFERENCE_LOKO_NO = "lokono";

    /**
     * Request codes for startActivityForResult and requestPermissions; all seven values differ, so
     * onActivityResult can tell each child screen apart.
     */
    public static final int REQUEST_SELECT_FILE = 110;
    public static final int REQUEST_READWRITE_STORAGE = 100;

    private static final int REQUEST_CODE_DOWNLOAD_SETTINGS = 200;
    private static final int REQUEST_CODE_OPTION_BYTES = 201;
    private static final int REQUEST_CODE_INPUT_BIN_ADDRESS = 202;
    private static final int REQUEST_CODE_DONATION = 203;
    private static final int REQUEST_CODE_WRITE_FLASH_SETTINGS = 204;

    /**
     * Built on the first breakOperation call and reused after that; it is hidden when
     * ACTION_FINISH arrives so it cannot confirm a break for a task that has ended.
     */
    private AlertDialog mBreakOperationDialog = null;

    private CAdsView mAdsView;
    private ViewGroup mGbAdsBlock;
    private TextView mTvLog;
    private TextView mTvFilePath;
    private TextView mTvStep;
    private TextView mTvStage;
    private ScrollView mSvLog;
    private SharedPreferences mSettings;
    private ImageView mIvAdapterState;
    private LinearLayout mGbMain;
    private RelativeLayout mGbStage;
    private ProgressBar mPbStage;
    private ViewGroup mGbLoadAddress;
    private TextView mTvFileFormat;
    private TextView mTvBinLoadAddress;
    private Button mBtWriteToFlash;
    private Button mBtSelectFile;
    private Button mBtCheckAdapter;
    private Button mBtBreakProcess;
    private Button mBtWriteFlashSettings;
    private ListView mLvWriteSettings;
    private CWriteSettingsListAdapter mWriteSettingsListAdapter;
    /**
     * True from the start of an adapter task until the ACTION_FINISH broadcast; while set, the
     * write button is disabled and the screen is kept on.
     */
    private boolean mIsOperationRun = false;
    /**
     * Set by onActivityResult so the next onStart skips one adapter check, then cleared there.
     */
    private boolean mSkipResumeCheck = false;
    /**
     * Marks the running task as the option byte read, so ACTION_FINISH opens the option byte
     * editor instead of the result dialog.
     */
    private boolean mIsOptionByteInit = false;
    /**
     * Taken from the ACTION_START extra; decides whether the break button is shown while a task
     * runs.
     */
    private boolean mIsTaskBreakSupported = false;
    /**
     * Turned on when a task starts and off when the user taps the log, so reading older lines is
     * not interrupted by new ones.
     */
    private boolean mIsAutoscrollLog = false;
    /**
     * Guards the one-time registration in onStart and the matching unregister in onDestroy.
     */
    private boolean mIsAdapterEventReceiverOn = false;
    /**
     * Gates write and compare; set by both file setters and cleared only when no saved file can be
     * restored.
     */
    private boolean mIsFileSet;
    // 0 - hex, 1 - srec, 2 - bin
    private int mCurrentFileFormat = 0;
    private String mLoadFilePath;
    private Uri mLoadFileUri;
    // flash base address 0x08000000
    private int mBinFileStartAddress = 0x08000000;
    private CWriteFlashSettings mWriteFlashSettings;
    private CAppInfo mAppInfo;

    /**
     * Runs after the donation screen returns OK; mGbAdsBlock is looked up only when ads are
     * active, hence the null check.
     */
    private void hideAds()
    {
        if (mGbAdsBlock != null)
            mGbAdsBlock.setVisibility(View.GONE);
    }

    @Override
    public void onAdsInitSuccess()
    {
        // The ad callbacks post their view work through runOnUiThread, which runs the body at once
        // if already on the UI thread and queues it otherwise.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdsView.load();
            }
        });
    }

    @Override
    public void onAdsLoadFailed(int code, String message)
    {
        // Builds a line such as "onAdsLoadFailed: code 3 no fill", leaving out the message when it
        // is null or empty.
        String logStr = "onAdsLoadFailed: code " + Integer.toString(code);
        if (message != null && message.length() > 0)
            logStr = logStr + " " + message;
        Log.d("StLinkP", logStr);
    }

    @Override
    public void onAdsLoadSuccess()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdsView.showMessage();
            }
        });
    }

    /**
     * The list adapter wraps the settings list itself, so redrawing it is enough to show values
     * saved by the settings screen.
     */
    void updateWriteFlashSettings()
    {
        mWriteSettingsListAdapter.notifyDataSetChanged();
    }

    private void showWriteFlashSettings()
    {
        // fix() is paired with save() on RESULT_OK and reset() otherwise in onActivityResult for
        // REQUEST_CODE_WRITE_FLASH_SETTINGS.
        CWriteFlashSettings.getInstance().fix();
        Intent intent = new Intent(this, WriteFlashSettingsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_WRITE_FLASH_SETTINGS);
    }

    /**
     * Shows each write setting as its name plus a Yes or No label taken from getValue().
     */
    public class CWriteSettingsListAdapter extends ArrayAdapter<CWriteFlashSettings.CSetting>
    {
        public CWriteSettingsListAdapter(ArrayList<CWriteFlashSettings.CSetting> settings)
        {
            super(MainActivity.this, 0, settings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused; a row is inflated only when the list passes no view to
            // recycle.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_write_settings, null);

            CWriteFlashSettings.CSetting setting = getItem(position);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            tvName.setText(setting.getName());
            TextView tvState = (TextView) convertView.findViewById(R.id.tvState);
            if (setting.getValue())
                tvState.setText(R.string.alert_dialog_yes);
            else
                tvState.setText(R.string.alert_dialog_no);

            return convertView;
        }
    }

    /**
     * Syncs the controls with mIsOperationRun and the adapter state; runs from
     * setOperationRunFlag, onResume, ACTION_START and idle state changes.
     */
    void updateControls()
    {
        mBtWriteToFlash.setEnabled(!mIsOperationRun);
        mGbMain.setKeepScreenOn(mIsOperationRun);
        // A connected adapter shows the "on" icon and hides the manual check button; a
        // disconnected one shows the button so the user can retry.
        boolean isStateOn = mAdapter.isStateOn();
        if (isStateOn)
        {
            mIvAdapterState.setImageResource(R.drawable.adapteron);
            mBtCheckAdapter.setVisibility(View.INVISIBLE);
        } else
        {
            mIvAdapterState.setImageResource(R.drawable.adapteroff);
            mBtCheckAdapter.setVisibility(View.VISIBLE);
        }

        // The break button's visibility is only changed while a task runs, using the support flag
        // that ACTION_START delivered.
        if (mIsOperationRun)
        {
            int breakButtonVisibility;
            if (mIsTaskBreakSupported)
                breakButtonVisibility = View.VISIBLE;
            else
                breakButtonVisibility = View.GONE;
            mBtBreakProcess.setVisibility(breakButtonVisibility);
        }
    }

    /**
     * During a task only the icon follows the connection, so the run-time state of the buttons is
     * not recomputed; when idle the full updateControls pass runs.
     */
    private void onAdapterStateChanged(boolean isOpen)
    {
        if (mIsOperationRun)
        {
            if (isOpen)
                mIvAdapterState.setImageResource(R.drawable.adapteron);
            else
                mIvAdapterState.setImageResource(R.drawable.adapteroff);
        } else
            updateControls();
    }

    private CAdapter mAdapter;

    /**
     * Binds the CAdapter singleton to this screen: its log lines go to the on-screen log and its
     * state changes go to onAdapterStateChanged.
     */
    private void initAdapter()
    {
        mAdapter = CAdapter.getInstance();
        mAdapter.setOnLogStr(new CLogger.IOnLogStr()
        {
            @Override
            public void onLogStr(String text)
            {
                logStr(text);
            }
        });
        mAdapter.setOnStateChanged(new CAdapter.IOnStateChanged()
        {
            @Override
            public void onStateChanged(boolean isOpen)
            {
                onAdapterStateChanged(isOpen);
            }
        });
        // Callbacks are attached before init(), so any log line or state change raised during init
        // already has a target.
        mAdapter.init(MainActivity.this);
    }

    protected String getResString(int resultId)
    {
        return getResources().getString(resultId);
    }

    /**
     * Plain dialog with a caption, a message and a single OK button that only closes it.
     */
    private void showMsg(String caption, String msg)
    {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(caption);
        dlgAlert.setMessage(msg);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.show();
    }

    /**
     * For format 2 (binary) the saved address for the current path is loaded, defaulting to
     * 0x08000000, and the address row is shown as e.g. "0x08000000"; other formats hide that row.
     * mLoadFilePath must already be set, because it forms the key.
     */
    public void setFileFormat(int fileFormat)
    {
        mCurrentFileFormat = fileFormat;
        if (mCurrentFileFormat == 2)
        {
            mBinFileStartAddress = mSettings.getInt(APP_PREFERENCE_BIN_ADDRESS + mLoadFilePath, 0x08000000);
            mGbLoadAddress.setVisibility(View.VISIBLE);
            mTvBinLoadAddress.setText(String.format("0x%08X", mBinFileStartAddress));
        } else
        {
            mGbLoadAddress.setVisibility(View.GONE);
        }

        mTvFileFormat.setText(CGeneral.getFileFormatString(mCurrentFileFormat));
    }

    /**
     * Restores the last file at startup. In SAF mode the format is not read from preferences;
     * setLoadFileUri derives it again from the name. In path mode the saved format is applied as
     * is.
     */
    private void initLoadFileInfo()
    {
        boolean isFileSelected = false;
        if (CGeneral.isSafUse)
        {
            if (mSettings.contains(APP_PREFERENCE_FILE_URI))
            {
                String fileUriString = mSettings.getString(APP_PREFERENCE_FILE_URI, null);
                if (fileUriString != null)
                {
                    try
                    {
                        Uri uri = Uri.parse(fileUriString);
                        // isStore is false, since the values just came from preferences and need
                        // not be written back.
                        setLoadFileUri(uri, false);
                        isFileSelected = true;
                    } catch (Exception e)
                    {
                        // A bad saved URI leaves isFileSelected false, so the screen falls back to
                        // the "no file selected" state below.
                        Log.d("StLinkP", e.getMessage());
                    }
                }
            }
        } else
        {
            if (mSettings.contains(APP_PREFERENCE_FILEPATH))
            {
                String file_path = mSettings.getString(APP_PREFERENCE_FILEPATH, "somedef");
                int file_format = mSettings.getInt(APP_PREFERENCE_FILE_FORMAT, 0);
                setLoadFilePath(file_path, file_format, false);
                isFileSelected = true;
            }
        }

        // With nothing restored, the label shows the "no file" text, the format resets to 0 (hex)
        // and write and compare stay blocked.
        if (!isFileSelected)
        {
            mTvFilePath.setText(R.string.txt_no_file_selected);
            setFileFormat(0);
            mIsFileSet = false;
        }
    }

    /**
     * The path is always written; the URI only when one is set, so path mode never overwrites a
     * URI stored earlier.
     */
    private void saveLoadFileInfo()
    {
        // save filepath to preferences for further use
        SharedPreferences.Editor prefEditor = mSettings.edit();
        prefEditor.putString(APP_PREFERENCE_FILEPATH, mLoadFilePath);
        if (mLoadFileUri != null)
            prefEditor.putString(APP_PREFERENCE_FILE_URI, mLoadFileUri.toString());
        prefEditor.putInt(APP_PREFERENCE_FILE_FORMAT, mCurrentFileFormat);
        prefEditor.apply();
    }

    /**
     * Only content: URIs are queried for OpenableColumns.DISPLAY_NAME; any other scheme, or an
     * empty cursor, yields null. Range is suppressed because getColumnIndex is declared able to
     * return -1.
     */
    @SuppressLint("Range")
    public String getUriDisplayFileName(Uri uri)
    {
        String result = null;
        if (uri.getScheme().equals("content"))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Takes the URI path as the shown path and appends ":" plus the display name unless the path
     * already ends with it. E.g. "/document/1234" with "app.hex" becomes "/document/1234:app.hex",
     * while "/document/primary:fw/app.hex" stays unchanged because the name starts at length minus
     * 7.
     */
    @TargetApi(19)
    public void setLoadFileUri(Uri uri, boolean isStore)
    {
        mLoadFileUri = uri;
        // There no way to get full file name. Take the file path part of URI.
        mLoadFilePath = mLoadFileUri.getPath();

        String displayName = getUriDisplayFileName(mLoadFileUri);
        if (displayName != null)
        {
            int uriFileNameStartPos = mLoadFilePath.lastIndexOf(displayName);
            if ((uriFileNameStartPos < 0) || (uriFileNameStartPos != mLoadFilePath.length() - displayName.length()))
                mLoadFilePath += ":" + displayName;
        }

        mTvFilePath.setText(mLoadFilePath);

        // Starts from binary (2) and tests the hex (0) and srec (1) patterns in order, the last
        // match winning, so a name matching neither pattern is treated as a raw binary image.
        int fileType = 2;
        int[] fileTypesForCheck = {0, 1};
        for (int testingFileType : fileTypesForCheck)
        {
            String fileMask = CGeneral.getFileFormatPattern(testingFileType);
            if (mLoadFilePath.matches(fileMask))
                fileType = testingFileType;
        }
        setFileFormat(fileType);

        // A persistable read grant is what lets the stored URI be opened again after the app
        // restarts. If taking it throws, the file is still used this session but isStore is forced
        // false so it is not saved.
        try
        {
            ContentResolver resolver = getContentResolver();
            resolver.takePersistableUriPermission(mLoadFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e)
        {
            isStore = false;
        }

        if (isStore)
            saveLoadFileInfo();
        // Set even when the choice was not stored.
        mIsFileSet = true;
    }


    // for file selection without SAF
    public void setLoadFilePath(String filePath, int fileFormat, boolean isStore)
    {
        String tempStr = filePath;
        int protocol_pos = filePath.indexOf("://");
        if (protocol_pos != -1)
        {
            tempStr = tempStr.substring(protocol_pos + 3);
        }

        if (!tempStr.startsWith("/"))
        {
            tempStr = tempStr.substring(tempStr.indexOf("/"));
        }

        mLoadFilePath = tempStr;
        mTvFilePath.setText(mLoadFilePath);
        setFileFormat(fileFormat);
        if (isStore)
            saveLoadFileInfo();
        mIsFileSet = true;
    }

    private void clearLog()
    {
        mTvLog.setText("");
    }

    /**
     * Every log line, from the adapter callback, broadcasts or this class, ends up here; each line
     * gets a newline, and the view scrolls to the end only while autoscroll is on.
     */
    private void logStr(String log)
    {
        mTvLog.append(log + "\n");
        if (mIsAutoscrollLog)
            mSvLog.fullScroll(ScrollView.FOCUS_DOWN);
    }

    public void makeDonation()
    {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.menu_cap_donation);
        dlgAlert.setMessage(R.string.info_donation);
        dlgAlert.setPositiveButton(R.string.cap_button_continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Intent intent = new Intent(MainActivity.this, DonationActivity.class);
                startActivityForResult(intent, REQUEST_CODE_DONATION);
            }
        });
        dlgAlert.setNegativeButton(R.string.cap_button_cancel, null);
        dlgAlert.show();
    }

    /**
     * Starting a task re-enables autoscroll and clears the step and stage labels left by the last
     * run before the controls are refreshed.
     */
    private void setOperationRunFlag(boolean isRun)
    {
        mIsOperationRun = isRun;
        if (isRun)
        {
            mIsAutoscrollLog = true;
            mTvStep.setText("");
            mTvStage.setText("");
        }
        updateControls();
    }

    /** Asks for confirmation and breaks the running operation **/
    private void breakOperation()
    {
        if (mBreakOperationDialog == null)
        {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.alert_dialog_warning_confirmation);
            dlgAlert.setMessage(R.string.str_question_break_confirm);
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The run flag is checked again because the task may have finished while the
                    // dialog was open.
                    if (mIsOperationRun)
                    {
                        mAdapter.breakOperation();
                    }
                }
            });
            dlgAlert.setNegativeButton("Cancel", null);
            mBreakOperationDialog = dlgAlert.create();
        }
        mBreakOperationDialog.show();
    }

    private void checkAdapter()
    {
        mAdapter.check();
    }

    /**
     * Registers one format in the dialog under its display name and file-name pattern from
     * CGeneral, the same pattern setLoadFileUri tests.
     */
    private void addFileFormatToOpenFileDialog(OpenFileDialog openFileDialog, int fileFormat)
    {
        openFileDialog.addFileFormat(fileFormat, CGeneral.getFileFormatString(fileFormat), CGeneral.getFileFormatPattern(fileFormat));
    }

    private void selectFile()
    {
        if (CGeneral.isSafUse)
            selectFileSaf();
        else
            selectFileOriginal();
    }

    /**
     * Opens the system document picker for any openable file type; the result arrives in
     * onActivityResult as REQUEST_SELECT_FILE and goes to setLoadFileUri with storing on.
     */
    private void selectFileSaf()
    {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // startActivityForResult throws when no activity can handle the intent; the message then
        // goes to a toast, logcat and the on-screen log.
        try
        {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (Exception e)
        {
            String msg = e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d("StLinkP", msg);
            logStr(msg);
        }

    }

    /**
     * Path-mode picker that starts in the folder of the last file, or with no start path when none
     * was chosen.
     */
    private void selectFileOriginal()
    {
        String workingDirectory = null;
        if (mLoadFilePath != null)
        {
            File mSelectedFile = new File(mLoadFilePath);
            workingDirectory = mSelectedFile.getParent();
        }

        OpenFileDialog fileDialog = new OpenFileDialog(this);
        // The hex filter set here is followed by all three formats and the current one made
        // active, so the dialog opens on the format in use.
        fileDialog.setFilter(".*\\.hex");
        fileDialog.setStartPath(workingDirectory);
        fileDialog.setFolderIcon(getResources().getDrawable(R.drawable.folder));
        fileDialog.setFileIcon(getResources().getDrawable(R.drawable.file));
        fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener()
        {
            @Override
            public void OnSelectedFile(String fileName, int selectedFileFormat)
            {
                // File selected
                Log.d(getClass().getName(), "selected file " + fileName);
                setLoadFilePath(fileName, selectedFileFormat, true);
            }
        });

        addFileFormatToOpenFileDialog(fileDialog, 0);
        addFileFormatToOpenFileDialog(fileDialog, 1);
        addFileFormatToOpenFileDialog(fileDialog, 2);
        fileDialog.setActiveFileFormatId(mCurrentFileFormat);
        fileDialog.show();
    }

    /**
     * The first block reacts only to RESULT_OK; the option byte and write settings requests below
     * also handle a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_DOWNLOAD_SETTINGS)
                startDownloadFromFlashToFile();
            if (requestCode == REQUEST_CODE_INPUT_BIN_ADDRESS)
            {
                // The address arrives as a long; the default 0 lies below the flash base, so
                // setBinStartAddress rejects it.
                long base_address = data.getLongExtra(InputHexValueActivity.EXTRA_RESULT_VALUE, 0);
                setBinStartAddress(base_address);
            }
            if (requestCode == REQUEST_CODE_DONATION)
                hideAds();
            if (requestCode == REQUEST_SELECT_FILE)
                setLoadFileUri(data.getData(), true);
        }

        if (requestCode == REQUEST_CODE_OPTION_BYTES)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A cancel of the option byte editor hides the stage panel that ACTION_FINISH left
                // visible after the read step.
                setOptionBytes();
            } else
                mGbStage.setVisibility(View.GONE);
        }

        if (requestCode == REQUEST_CODE_WRITE_FLASH_SETTINGS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // update settings
                CWriteFlashSettings.getInstance().save();
                // Saving on OK and resetting on cancel closes the fix() started in
                // showWriteFlashSettings.
                updateWriteFlashSettings();
            }
            else CWriteFlashSettings.getInstance().reset();
        }

        // Runs for every result, OK or not.
        mSkipResumeCheck = true;
    }

    /**
     * Downloads always go to a hex file whose target path or URI comes from CDownloadSettings, not
     * from the file chosen for writing.
     */
    private CFirmwareFile getDownloadFirmwareFile()
    {
        CDownloadSettings settings = CDownloadSettings.getInstance();
        CFirmwareFile firmwareFile;
        if (CGeneral.isSafUse)
            firmwareFile = new CHexFile(settings.getFileUri(), mUriResolver);
        else
            firmwareFile = new CHexFile(settings.getFilePath());
        return firmwareFile;
    }

    /**
     * Builds the reader for format 0 (hex), 1 (srec) or 2 (binary at mBinFileStartAddress) from
     * either the URI or the path; any other value returns null.
     */
    private CFirmwareFile getFirmwareFile(int fileFormat)
    {
        CFirmwareFile firmwareFile = null;
        switch (fileFormat)
        {
            case 0:
                if (CGeneral.isSafUse)
                    firmwareFile = new CHexFile(mLoadFileUri, mUriResolver);
                else
                    firmwareFile = new CHexFile(mLoadFilePath);
                break;

            case 2:
                if (CGeneral.isSafUse)
                    firmwareFile = new CBinFile(mLoadFileUri, mBinFileStartAddress, mUriResolver);
                else
                    firmwareFile = new CBinFile(mLoadFilePath, mBinFileStartAddress);
                break;

            case 1:
                if (CGeneral.isSafUse)
                    firmwareFile = new CSrecFile(mLoadFileUri, mUriResolver);
                else
                    firmwareFile = new CSrecFile(mLoadFilePath);
                break;
        }
        return firmwareFile;
    }

    private CFirmwareFile getFirmwareFile()
    {
        return getFirmwareFile(mCurrentFileFormat);
    }

    /**
     * Steps run in order: clear log, require a connected adapter, require a file. Then, for a
     * binary choice on API 17 and up, the name is tested against the hex and srec patterns so the
     * user can switch to that format before writing.
     */
    private void startLoadFileToFlash()
    {
        clearLog();

        if (!isStLinkOn())
            return;

        if (!mIsFileSet)
        {
            Toast.makeText(this, R.string.txt_msg_no_file_selected, Toast.LENGTH_LONG).show();
            return;
        }

        if ((Build.VERSION.SDK_INT >= 17) && (mCurrentFileFormat == 2))
        {
            int[] formatsToTest = {0, 1};
            for (int newFormat : formatsToTest)
            {
                String fileMask = CGeneral.getFileFormatPattern(newFormat);
                if (mLoadFilePath.matches(fileMask))
                {
                    CFirmwareFile firmwareFile = getFirmwareFile(newFormat);
                    // The question is asked only when the file also opens through that format's
                    // class; it is closed again at once, since the write opens its own reader.
                    if (firmwareFile.open())
                    {
                        firmwareFile.close();
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

                        String messageStr = CGeneral.getResString(R.string.str_question_clarify_firmware_format_1) + " " + CGeneral.getFileFormatString(newFormat) + "\n";
                        messageStr = messageStr + CGeneral.getResString(R.string.str_question_clarify_firmware_format_2);

                        dlgAlert.setTitle(R.string.alert_dialog_warning_title);
                        dlgAlert.setMessage(messageStr);
                        dlgAlert.setCancelable(false);
                        dlgAlert.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // AlertDialog runs the button listener before dismissing, so the
                                // new format is set before onDismiss starts the write.
                                setLoadFilePath(mLoadFilePath, newFormat, true);
                            }
                        });
                        dlgAlert.setNegativeButton(R.string.alert_dialog_no, null);
                        dlgAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface)
                            {
                                // Fires after Yes or No alike, so the write always goes ahead,
                                // with the switched format only after Yes.
                                loadFileToFlash();
                            }
                        });
                        dlgAlert.show();
                        // Returning here keeps the write from starting twice: it starts only from
                        // onDismiss.
                        return;
                    }
                }
            }
        }

        loadFileToFlash();
    }

    /**
     * getFirmwareFile reads mCurrentFileFormat at this moment, so a format switch made in the
     * dialog above is used.
     */
    private void loadFileToFlash()
    {
        setOperationRunFlag(true);
        mAdapter.write(getFirmwareFile());
    }

    /**
     * Registered in onCreate and removed in onDestroy; device detach and USB permission answers
     * are forwarded to the adapter.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mAdapter.processReceiveIntent(intent);
        }
    };

    /**
     * Registered only between onResume and onPause; an attach triggers a check only when the
     * adapter is not already on and the device reports CAdapter.VENDOR_ID.
     */
    BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!mAdapter.isStateOn())
            {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null)
                {
                    // STMicroelectronics vendor id
                    if (device.getVendorId() == CAdapter.VENDOR_ID)
                        checkAdapter();
                }
            }
        }
    };

    /**
     * Receives every task event from the adapter, registered once in onStart; the action string
     * picks the branch.
     */
    BroadcastReceiver mAdapterEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (intentAction.equals(CAdapter.ACTION_LOG_STR))
            {
                if (intent.hasExtra(CAdapter.EXTRA_LOG_STR))
                {
                    String str = intent.getStringExtra(CAdapter.EXTRA_LOG_STR);
                    logStr(str);
                }
            } else if (intentAction.equals(CAdapter.ACTION_SET_STAGE))
            {
                // A new stage shows the panel, e.g. "Step 2 of 5" with its name, and restarts the
                // bar at 0 with a max of 100 unless the extra says otherwise.
                String stageName = intent.getStringExtra(CAdapter.EXTRA_STAGE_NAME);
                int stageStep = intent.getIntExtra(CAdapter.EXTRA_STAGE_CURRENT, 0);
                int stageCount = intent.getIntExtra(CAdapter.EXTRA_STAGE_NUMBER, 0);
                int stageProgressMax = intent.getIntExtra(CAdapter.EXTRA_STAGE_PROGRESS_MAX, 100);

                mGbStage.setVisibility(View.VISIBLE);
                mTvStep.setText("Step " + stageStep + " of " + stageCount);
                mTvStage.setText(stageName);
                mPbStage.setMax(stageProgressMax);
                mPbStage.setProgress(0);
            } else if (intentAction.equals(CAdapter.ACTION_PROGRESS))
            {
                // Position and maximum are both optional, so a progress event can move the bar,
                // rescale it, or both.
                if (intent.hasExtra(CAdapter.EXTRA_STAGE_PROGRESS_POS))
                {
                    int progressPos = intent.getIntExtra(CAdapter.EXTRA_STAGE_PROGRESS_POS, 0);
                    mPbStage.setProgress(progressPos);
                }

                if (intent.hasExtra(CAdapter.EXTRA_STAGE_PROGRESS_MAX))
                {
                    int progressMax = intent.getIntExtra(CAdapter.EXTRA_STAGE_PROGRESS_MAX, 0);
                    mPbStage.setMax(progressMax);
                }
            } else if (intentAction.equals(CAdapter.ACTION_START))
            {
                // A task start reports whether it can be interrupted; updateControls then shows or
                // hides the break button.
                mIsTaskBreakSupported = intent.getBooleanExtra(CAdapter.EXTRA_TASK_BREAK_SUPPORTED, false);
                mGbStage.setVisibility(View.VISIBLE);
                updateControls();
            } else if (intentAction.equals(CAdapter.ACTION_FINISH))
            {
                // The run flag is cleared first, so the controls come back even when the option
                // byte branch returns early.
                setOperationRunFlag(false);
                int result = intent.getIntExtra(CAdapter.EXTRA_RESULT, 0);
                // result 0 means success
                boolean isSuccess = result == 0;
                String logStr = getResources().getString(R.string.str_operation_complete) + " ";
                if (isSuccess)
                {
                    // Success with no warnings reads as plain success; any warning count adds the
                    // warning text on a new line.
                    if (intent.getIntExtra(CAdapter.EXTRA_WARNING_COUNT, 0) == 0)
                    {
                        logStr += getResources().getString(R.string.str_result_success);
                    } else
                    {
                        logStr += getResources().getString(R.string.str_result_with_warnings);
                        logStr += "\n" + intent.getStringExtra(CAdapter.EXTRA_WARNING_MESSAGE);
                    }
                } else
                {
                    logStr += getResources().getString(R.string.str_result_failed);
                }

                logStr(logStr);

                // The read step of the option byte flow ends here and its flag is cleared on any
                // result. After success the editor opens and the stage panel stays visible until
                // onActivityResult either writes or hides it.
                if (mIsOptionByteInit)
                {
                    mIsOptionByteInit = false;
                    if (isSuccess)
                    {
                        showOptionBytesDialog();
                        return;
                    }
                }

                if (mBreakOperationDialog != null)
                    if (mBreakOperationDialog.isShowing())
                        mBreakOperationDialog.hide();

                mGbStage.setVisibility(View.GONE);
                String finishMsg = intent.getStringExtra(CAdapter.EXTRA_FINISH_MESSAGE);
                String errorMsg = intent.getStringExtra(CAdapter.EXTRA_ERROR_MESSAGE);
                String finishCaption = intent.getStringExtra(CAdapter.EXTRA_TASK_CAPTION);
                int operationId = intent.getIntExtra(CAdapter.EXTRA_TASK_ID, 0);

                // A non-empty finish message replaces the whole text; otherwise a failure gets the
                // error message appended, e.g. "... failed" plus the error on the next line.
                if (finishMsg.equals(""))
                {
                    if (!isSuccess)
                    {
                        if (!errorMsg.equals(""))
                            logStr += "\n" + errorMsg;
                    }
                } else
                    logStr = finishMsg;

                // Successful writes are counted per CPU id in CAppInfo; sendLogViaEmail reports
                // that count and the last id.
                if (operationId == CAdapter.TASK_ID_WRITE)
                    if (isSuccess)
                    {
                        int cpuId = intent.getIntExtra(CAdapter.EXTRA_CPU_ID, 0);
                        mAppInfo.incUploadSuccessCount(cpuId);
                    }

                // SWO tasks finish without a result dialog.
                boolean toShowResult = (operationId != CAdapter.TASK_ID_SWO);
                if (toShowResult)
                    showMsg(finishCaption, logStr);
            }
        }
    };

    /**
     * Opens SAF streams for the firmware file classes through the ContentResolver; failures are
     * logged and returned as null rather than thrown.
     */
    private CFirmwareFile.IFileFromUriResolver mUriResolver = new CFirmwareFile.IFileFromUriResolver()
    {
        @Override
        public InputStream getInputStream(Uri fileUri)
        {
            InputStream inputStream = null;
            boolean result = true;
            ContentResolver resolver = getContentResolver();
            try
            {
                inputStream = resolver.openInputStream(fileUri);
            } catch (Exception e)
            {
                result = false;
                Log.d("StLinkP", "Opening file is failed. " + e.getMessage());
            }
            if (result)
                return inputStream;
            else
                return null;
        }

        @Override
        public OutputStream getOutputStream(Uri fileUri)
        {
            OutputStream outputStream = null;
            boolean result = true;
            ContentResolver resolver = getContentResolver();
            try
            {
                outputStream = resolver.openOutputStream(fileUri);
            } catch (Exception e)
            {
                result = false;
                Log.d("StLinkP", "Opening file is failed. " + e.getMessage());
            }
            if (result)
                return outputStream;
            else
                return null;
        }
    };

    /**
     * Order matters here: views are found first, then preferences and the CGeneral statics
     * (including checkSafUse) are set, and initLoadFileInfo runs last because it needs all of
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.show();

        mTvLog = (TextView) findViewById(R.id.tvLog);
        mTvLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the log stops autoscroll until the next task starts.
                mIsAutoscrollLog = false;
            }
        });
        mSvLog = (ScrollView) findViewById(R.id.svLog);
        mBtWriteToFlash = (Button) findViewById(R.id.btSend);
        mBtWriteToFlash.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startLoadFileToFlash();
            }
        });
        mBtSelectFile = (Button) findViewById(R.id.btSelectFile);
        mBtSelectFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectFile();
            }
        });
        mBtCheckAdapter = (Button) findViewById(R.id.btCheckStLink);
        mBtCheckAdapter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAdapter();
            }
        });

        mBtBreakProcess = (Button) findViewById(R.id.btBreakProcess);
        mBtBreakProcess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                breakOperation();
            }
        });

        mBtWriteFlashSettings = (Button) findViewById(R.id.btWriteFlashSettings);
        mBtWriteFlashSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showWriteFlashSettings();
            }
        });

        mTvFilePath = (TextView) findViewById(R.id.tvFilePath);
        mIvAdapterState = (ImageView) findViewById(R.id.ivStLinkState);
        mTvStep = (TextView) findViewById(R.id.tvStep);
        mTvStage = (TextView) findViewById(R.id.tvState);
        mPbStage = (ProgressBar) findViewById(R.id.pbStage);
        mGbStage = (RelativeLayout) findViewById(R.id.gbStage);
        mGbMain = (LinearLayout) findViewById(R.id.gbMain);
        // The stage panel stays hidden until an ACTION_START or ACTION_SET_STAGE event shows it.
        mGbStage.setVisibility(View.GONE);
        mGbLoadAddress = (ViewGroup) findViewById(R.id.gbStartAddress);
        mTvFileFormat = (TextView) findViewById(R.id.tvFileFormat);
        mTvBinLoadAddress = (TextView) findViewById(R.id.tvBinLoadAddress);

        mGbLoadAddress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showBinStartAddressInput();
            }
        });

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // CGeneral keeps resources and this activity statically for its string helpers and SAF
        // check.
        CGeneral.resources = getResources();
        CGeneral.context = MainActivity.this;
        CGeneral.checkSafUse();

        mAppInfo = CAppInfo.getInstance();
        mAppInfo.init(mSettings);

        mWriteFlashSettings = CWriteFlashSettings.getInstance();
        // The adapter wraps the singleton's list itself, so saved changes show after
        // notifyDataSetChanged.
        mWriteSettingsListAdapter = new CWriteSettingsListAdapter(mWriteFlashSettings.getList());
        mLvWriteSettings = (ListView) findViewById(R.id.lvWriteSettings);
        mLvWriteSettings.setAdapter(mWriteSettingsListAdapter);

        initAdapter();

        // ads
        mAdsView = new CAdsView(this);
        // The ads block is looked up and shown only when ads are active, which leaves mGbAdsBlock
        // null otherwise.
        if (mAdsView.isActive())
        {
            mGbAdsBlock = (ViewGroup) findViewById(R.id.adsBlock);
            mGbAdsBlock.setVisibility(View.VISIBLE);
            mAdsView.setEventHandler(this);
            mAdsView.init();
        }

        // Detach and USB permission events need handling for the whole life of the screen, so this
        // receiver lives from onCreate to onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(CAdapter.ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        initLoadFileInfo();
    }

    /**
     * The event receiver is unregistered only if onStart registered it, since unregistering an
     * unknown receiver throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
        if (mIsAdapterEventReceiverOn)
            unregisterReceiver(mAdapterEventReceiver);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // From API 23 (M) read access is a runtime permission; it is requested here when missing,
        // and the answer is not handled further in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (checkPermission("android.permission.READ_EXTERNAL_STORAGE", Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READWRITE_STORAGE);
            else
                Log.d("StLinkP", "Permission is granted");


        Log.d("StLinkP", "onStart intent: " + getIntent().toString());

        // Checks the adapter on each start except the one right after a child screen returned a
        // result.
        if (!mSkipResumeCheck)
            mAdapter.check();
        else
            mSkipResumeCheck = false;

        // The receiver stays registered from the first start until onDestroy, so events that
        // arrive while another screen is open are not lost, and none arrive twice.
        if (mIsAdapterEventReceiverOn)
            return;
        mIsAdapterEventReceiverOn = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(CAdapter.ACTION_LOG_STR);
        filter.addAction(CAdapter.ACTION_SET_STAGE);
        filter.addAction(CAdapter.ACTION_PROGRESS);
        filter.addAction(CAdapter.ACTION_START);
        filter.addAction(CAdapter.ACTION_FINISH);
        // From API 33 a receiver must state its export mode; NOT_EXPORTED accepts only broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mAdapterEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mAdapterEventReceiver, filter);
    }

    /**
     * Paired with onPause so attach events are handled only while the screen is in front; the
     * controls are refreshed for any change while away.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(mUsbAttachReceiver, filter);

        updateControls();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mUsbAttachReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each menu item starts one task; download and SWO open their own screens, and download starts
     * only after its settings screen returns OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_action_set_loko_number:
                setLokoNumber();
                break;

            case R.id.menu_action_check_loko_number:
                checkLokoNumber();
                break;

            case R.id.menu_action_erase:
                startErasing();
                break;

            case R.id.menu_action_download:
                Intent startDownloadSettings = new Intent(this, DownloadSettingsActivity.class);
                startActivityForResult(startDownloadSettings, REQUEST_CODE_DOWNLOAD_SETTINGS);
                break;

            case R.id.menu_action_compare:
                startComparing();
                break;

            case R.id.menu_action_check_blank:
                startCheckBlank();
                break;

            case R.id.menu_action_send_email:
                sendLogViaEmail();
                break;

            case R.id.menu_action_about:
                showAbout();
                break;

            case R.id.menu_action_swo_viewer:
                Intent swoIntent = new Intent(this, SwoViewerActivity.class);
                startActivity(swoIntent);
                break;

            case R.id.menu_action_option_bytes:
                initOptionBytes();
                break;

            case R.id.menu_action_remove_readout_protect:
                startRemoveReadoutProtection();
                break;

            case R.id.menu_action_set_readout_protect:
                startSetReadoutProtection();
                break;

            case R.id.menu_action_testing:
                startTesting();
                break;

            case R.id.menu_action_donation:
                makeDonation();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callers return when this is false; the user gets a toast and the reason also goes into the
     * log.
     */
    private boolean isStLinkOn()
    {
        boolean result;
        result = mAdapter.isStateOn();

        if (!result)
        {
            Toast.makeText(this, R.string.txt_stlink_not_connected, Toast.LENGTH_LONG).show();
            logStr(getResString(R.string.txt_stlink_not_connected));
        }

        return result;
    }

    private void showOptionBytesDialog()
    {
        Intent intent = new Intent(this, OptionByteActivity.class);
        startActivityForResult(intent, REQUEST_CODE_OPTION_BYTES);
    }

    private void showAbout()
    {
        AboutActivity.show(this);
    }

    /**
     * Step one of the option byte flow: reads the current values with the run flag set;
     * ACTION_FINISH then opens OptionByteActivity.
     */
    private void initOptionBytes()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        mIsOptionByteInit = true;
        setOperationRunFlag(true);
        mAdapter.initOptionBytes();
    }

    /**
     * Step two, run after the editor returns OK; if the adapter is gone, the panel and run flag
     * left from step one are cleared instead.
     */
    private void setOptionBytes()
    {
        if (!isStLinkOn())
        {
            mGbStage.setVisibility(View.GONE);
            setOperationRunFlag(false);
            return;
        }

        setOperationRunFlag(true);
        mAdapter.setOptionBytes();
    }

    /**
     * Asks before erasing; the run flag is set only when the user confirms.
     */
    private void startErasing()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.alert_dialog_warning_title);
        dlgAlert.setMessage(R.string.str_question_erasing_confirm);
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                setOperationRunFlag(true);
                mAdapter.erase();
            }
        });
        dlgAlert.setNegativeButton("Cancel", null);
        dlgAlert.show();
    }

    /**
     * Builds a support report of device model, Android version, app version and load count, e.g.
     * "Load count: 12 (0x1A3)" with the last CPU id as three hex digits, followed by the log
     * between markers.
     */
    private void sendLogViaEmail()
    {
        String[] emails = {"support@example.com"};
        String message = "";
        message += CAppInfo.getModelName() + "\n";
        message += CAppInfo.getAndroidVersion() + "\n";
        message += CAppInfo.getApplicationVersion() + "\n";

        int successCount = mAppInfo.getSuccessUploadCount();
        if (successCount > 0)
            message += String.format("Load count: %1$d (0x%2$03X)\n", successCount, mAppInfo.getLastSuccessCpuId());
        else
            message += String.format("Load count: 0\n");

        message += "\n";

        message += "<log start>\n" + mTvLog.getText() + "\n<log end>";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" limits the chooser to mail apps; the recipients,
        // subject and text travel as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, "StLinkP log");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // With no app to handle the intent, the exception message goes to a toast and the log.
        try
        {
            startActivity(intent);
        } catch (Exception e)
        {
            String msg = e.getMessage();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            logStr(msg);
        }

    }

    /**
     * Prompts for a number, prefilled and fully selected when a positive one was saved, then
     * stores it and hands it to the adapter.
     */
    private void setLokoNumber()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        int lokoNumber = 0;
        if (mSettings.contains(APP_PREFERENCE_LOKO_NO))
        {
            lokoNumber = mSettings.getInt(APP_PREFERENCE_LOKO_NO, 0);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.input_loko_number);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (lokoNumber > 0)
        {
            String lokoNumberStr = Integer.toString(lokoNumber);
            input.setText(lokoNumberStr);
            input.setSelection(0, lokoNumberStr.length());
        }
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String lokoNumberStr = input.getText().toString();

                // An empty field closes the dialog with nothing stored and no task started.
                if (lokoNumberStr.length() <= 0)
                    return;

                // 0 is passed to strToInt as the fallback value.
                int lokonumber = CTools.strToInt(lokoNumberStr, 0);
                SharedPreferences.Editor prefEditor = mSettings.edit();
                prefEditor.putInt(APP_PREFERENCE_LOKO_NO, lokonumber);
                prefEditor.apply();
                // Only the write button is disabled; the run flag is not set, so the button comes
                // back on the next updateControls, e.g. on ACTION_FINISH or onResume.
                mBtWriteToFlash.setEnabled(false);
                mAdapter.setLokoNumber(lokonumber);
            }
        });

        alert.setNegativeButton("Cancel", null);
        alert.show();
    }

    /**
     * Like setLokoNumber, this disables only the write button and leaves the run flag alone.
     */
    private void checkLokoNumber()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        mBtWriteToFlash.setEnabled(false);
        mAdapter.checkLokoNumber();
    }

    /**
     * Compares flash with the chosen file in its current format; a missing file gives a toast and
     * no task.
     */
    private void startComparing()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        if (!mIsFileSet)
        {
            Toast.makeText(this, R.string.txt_msg_no_file_to_compare, Toast.LENGTH_LONG).show();
            return;
        }

        setOperationRunFlag(true);
        mAdapter.compare(getFirmwareFile());
    }

    /**
     * Reached only after the download settings screen returns OK; write permission is checked
     * before the adapter, so a missing permission is logged even with no adapter connected.
     */
    private void startDownloadFromFlashToFile()
    {
        clearLog();
        if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
        {
            logStr("Failed. No permission WRITE_EXTERNAL_STORAGE");
            return;
        }

        if (!isStLinkOn())
            return;

        setOperationRunFlag(true);
        mAdapter.downloadFromFlashToFile(getDownloadFirmwareFile());
    }

    /**
     * Runs the blank check with the run flag set, so ACTION_FINISH restores the controls.
     */
    private void startCheckBlank()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        setOperationRunFlag(true);
        mAdapter.checkForBlank();
    }

    /**
     * Asks before removing read protection; the task and run flag start only on Yes.
     */
    private void startRemoveReadoutProtection()
    {
        clearLog();

        if (!isStLinkOn())
            return;

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.alert_dialog_warning_title);
        dlgAlert.setMessage(R.string.str_question_remove_readout_protection_confirm);
        dlgAlert.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                setOperationRunFlag(true);
                mAdapter.removeReadoutProtection();
            }
        });
        dlgAlert.setNegativeButton(R.string.alert_dialog_no, null);
        dlgAlert.show();
    }

    /**
     * Asks before setting read protection; the task and run flag start only on Yes.
     */
    private void startSetReadoutProtection()
    {
        clearLog();

        if (!isStLinkOn())
            return;

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.alert_dialog_warning_title);
        dlgAlert.setMessage(R.string.str_question_set_readout_protection_confirm);
        dlgAlert.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                setOperationRunFlag(true);
                mAdapter.setReadoutProtection();
            }
        });
        dlgAlert.setNegativeButton(R.string.alert_dialog_no, null);
        dlgAlert.show();
    }

    /**
     * Starts the adapter's test task after the usual log clear and connection check.
     */
    private void startTesting()
    {
        clearLog();
        if (!isStLinkOn())
            return;

        setOperationRunFlag(true);
        mAdapter.test();
    }

    /**
     * Opens the hex input screen with the current address as its initial value; the result returns
     * as REQUEST_CODE_INPUT_BIN_ADDRESS.
     */
    private void showBinStartAddressInput()
    {
        InputHexValueActivity.startInputHexValueActivity(this, REQUEST_CODE_INPUT_BIN_ADDRESS, CGeneral.getResString(R.string.cap_load_address), mBinFileStartAddress);
    }

    /**
     * Addresses below the flash base 0x08000000 are rejected with an error showing both values,
     * e.g. 0x00000000 against 0x08000000. Accepted ones are shown, and saved under the current
     * path only when a file is set.
     */
    private void setBinStartAddress(long baseAddress)
    {
        if (baseAddress < 0x08000000L)
        {
            String errorMessage = CGeneral.getResString(R.string.msg_address_lower_flash_base_1) + String.format("\n0x%08X\n", baseAddress) + CGeneral.getResString(R.string.msg_address_lower_flash_base_2) + String.format("\n0x%08X", 0x08000000);
            showMsg(CGeneral.getResString(R.string.title_error), errorMessage);
            return;
        }

        mBinFileStartAddress = (int) baseAddress & 0xFFFFFFFF;
        mTvBinLoadAddress.setText(String.format("0x%08X", mBinFileStartAddress));

        if (mIsFileSet)
        {
            SharedPreferences.Editor prefEditor = mSettings.edit();
            prefEditor.putInt(APP_PREFERENCE_BIN_ADDRESS + mLoadFilePath, mBinFileStartAddress);
            prefEditor.apply();
        }
    }

    /**
     * Logs a duration such as "Execution time: 250 ms".
     */
    private void printExecutionTime(long operationTime)
    {
        logStr(String.format("Execution time: %d ms", operationTime));
    }

}
