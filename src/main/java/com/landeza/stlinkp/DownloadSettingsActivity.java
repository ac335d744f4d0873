/*
 * Lets the user choose the file and the address range for a download, and stores them in the
 * shared CDownloadSettings instance. onCreate wires up the views and buttons, then init copies the
 * stored settings into them. CGeneral.isSafUse decides whether the file comes from the system
 * document picker or from OpenFileDialog, and which of the path field and path label is shown.
 * Apply checks the inputs, writes them back, calls save and finishes with RESULT_OK. Cancel
 * finishes with RESULT_CANCELED and leaves the settings as they were.
 */
package com.landeza.stlinkp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

import java.io.File;

public class DownloadSettingsActivity extends Activity {

	private Button mBtApply;
	private Button mBtCancel;
	private EditText mEdFilePath;
	private TextView mTvFilePath;
	private Button mBtSelectFile;
	private CDownloadSettings mSettings;
	private CheckBox mCbFullMemory;
	private EditText mEdAddressFrom;
	private EditText mEdAddressTo;
	private View mGbAddress;
    /**
     * Document URI used in SAF mode; it stays null until a file is picked or a stored URI is
     * restored, and checkFilePath relies on that null.
     */
    private Uri mFileUri;
    
    /**
     * Request code sent with the runtime write-storage permission request in onStart.
     */
    public static final int REQUEST_READWRITE_STORAGE = 100;
    public static final int REQUEST_SELECT_FILE = 110;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_settings);
		String title = CGeneral.getResString(R.string.app_name);
		setTitle(title + ": " + CGeneral.getResString(R.string.title_activity_download_settings));
		
		mBtApply = (Button)findViewById(R.id.btApply);
		mBtCancel = (Button)findViewById(R.id.btCancel);
		mBtSelectFile = (Button)findViewById(R.id.btSelectFile);
		mBtApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}
		});
		mBtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mBtSelectFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectFile();
			}
			
		});
		mEdFilePath = (EditText)findViewById(R.id.edFilePath);
		mTvFilePath = (TextView)findViewById(R.id.tvFilePath);
		mEdAddressFrom = (EditText)findViewById(R.id.edAddressFrom);
		mEdAddressTo = (EditText)findViewById(R.id.edAddressTo);
		mCbFullMemory = (CheckBox)findViewById(R.id.cbIsFullMemory);
		mCbFullMemory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateAddressControls();
			}
		});
		mGbAddress = findViewById(R.id.gbAddress);
		// A single shared settings object, so values applied here are the ones read from
		// CDownloadSettings elsewhere.
		mSettings = CDownloadSettings.getInstance();
		
		// The custom hex keyboard is attached only to the two address fields; onBackPressed checks
		// it before leaving.
		mHexKeyboard = new CHexKeyboard(this, R.id.keyboardview);
		mHexKeyboard.registerEditText(R.id.edAddressFrom);
		mHexKeyboard.registerEditText(R.id.edAddressTo);
		
		// Must run after every view and mSettings are assigned, because it writes the stored
		// values into them.
		init();
	}
	CHexKeyboard mHexKeyboard;
	
	
	/**
	 * While the hex keyboard is showing, Back only hides it, so a second press is needed to leave
	 * the screen.
	 */
	@Override
    public void onBackPressed() 
    {
        // Back Scrinのクリック処理
        if( mHexKeyboard.isCustomKeyboardVisible() ) mHexKeyboard.hideCustomKeyboard(); else super.onBackPressed();
    }	
	
	@Override
	protected void onStart() {
		super.onStart();
        // Runs on every start, so a write permission revoked in system settings is requested again
        // when the user returns.
        if (Build.VERSION.SDK_INT >= 23) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int res = checkPermission(permission, Process.myPid(), Process.myUid());

            // Android 6 (API level 23)以降での権限チェック
            if (res != PackageManager.PERMISSION_GRANTED) {
                // 許可されていない時
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READWRITE_STORAGE);
            } else {
            	Log.d("StLinkP", "Permissin is granted");
            }
        }
        
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only the result of the file selection sent with REQUEST_SELECT_FILE is handled here.
        if (resultCode == RESULT_OK) {
        	if (requestCode == REQUEST_SELECT_FILE) {
        		setLoadFileUri(resultData.getData());
        	}
        }
	}
	private void init(){
		// In SAF mode only the label showing the URI path is visible; otherwise only the editable
		// path field is.
		if (CGeneral.isSafUse) {
			Uri uri = mSettings.getFileUri();
			if (uri != null) setLoadFileUri(uri);
			else mTvFilePath.setText(R.string.txt_no_file_selected);
			mEdFilePath.setVisibility(View.GONE);
		}else {
			mEdFilePath.setText(mSettings.getFilePath());
			mTvFilePath.setVisibility(View.GONE);
		}
		mCbFullMemory.setChecked(mSettings.isFullMemory());
		// Addresses show as eight upper-case hex digits, e.g. 0x8000000 becomes 08000000.
		String s = String.format("%1$08X", mSettings.getAddressFrom());
		mEdAddressFrom.setText(s);
		s = String.format("%1$08X", mSettings.getAddressTo());
		mEdAddressTo.setText(s);
		// Called last so the fields match the restored checkbox, since setChecked fires the
		// listener only when the state actually changes.
		updateAddressControls();
	}
	private void selectFile(){
		if (CGeneral.isSafUse) {
			selectFileSaf();
		}else{
			selectFileOriginal();
		}
	}
	private void selectFileSaf(){
		Intent intent = new Intent();
		intent.setType("*/*");
		// ACTION_CREATE_DOCUMENT with any MIME type lets the user name a document in a chosen
		// location; the picked URI comes back through onActivityResult.
		intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		// If the picker cannot be started, the message is shown as a toast and logged, and the
		// screen stays open.
		try {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (Exception e) {
        	String sm = e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d("StLinkP", sm);
        }		
	}
	private void selectFileOriginal(){
		String filePath = mEdFilePath.getText().toString();
		String dirPath = null;
		// An empty path or a bare file name has no parent, so dirPath can still be null here.
		if (filePath != null) {
			File path = new File(filePath);
			dirPath = path.getParent();
		}
		OpenFileDialog dialog = new OpenFileDialog(this);
		// The regular expression lists only names ending in .hex.
		dialog.setFilter(".*\\.hex");
		dialog.setStartPath(dirPath);
		dialog.setIsEditModeOption();
		dialog.setFolderIcon(getResources().getDrawable(R.drawable.folder));
		dialog.setFileIcon(getResources().getDrawable(R.drawable.file));
		dialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
			@Override
			public void OnSelectedFile(String fileName, int flags) {
				Log.d(this.getClass().getName(), "selected file " + fileName);
				String fn = fileName;
				// A typed name without the extension gets it added, e.g. firmware becomes
				// firmware.hex; the flags argument is ignored.
				if (!fn.endsWith(".hex")) fn = fn + ".hex";
				mEdFilePath.setText(fn);
			}
		});
		dialog.show();		
	}

    /**
     * Used both for a freshly picked URI and for the stored one in init. It shows the URI path and
     * takes a persistable write grant so the URI stays usable across restarts; that call needs API
     * 19, hence the TargetApi mark.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setLoadFileUri(Uri uri){
    	mFileUri = uri;
    	mTvFilePath.setText(mFileUri.getPath());
    	ContentResolver contentResolver = getContentResolver();
        int modeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        contentResolver.takePersistableUriPermission(mFileUri, modeFlags);    	
    }
	private void updateAddressControls(){
		boolean isEnabled = !mCbFullMemory.isChecked();
		mEdAddressFrom.setEnabled(isEnabled);
		mEdAddressTo.setEnabled(isEnabled);
	}
	/**
	 * In SAF mode a picked URI is required; otherwise any non-empty text in the path field passes.
	 */
	private boolean checkFilePath(){
		if (CGeneral.isSafUse) {
			return (mFileUri != null);
		}else{
			String path = mEdFilePath.getText().toString();
			return (path != null && path.length() != 0);
		}
	}
	private void apply(){
		if (!checkFilePath()) {
			showErrorParamMsg(getResources().getString(R.string.str_instruction_set_filepath));
			mEdFilePath.requestFocus();
			return;
		}
		boolean isFullMemory = mCbFullMemory.isChecked();
		// -1 is the fallback given to hexStrToInt, and the checks below treat it as text that is
		// not valid hex.
		long addressFrom = CTools.hexStrToInt(mEdAddressFrom.getText().toString(), -1);
		long addressTo = CTools.hexStrToInt(mEdAddressTo.getText().toString(), -1);
		// Only the first failing check is reported. For example, From 08000000 and To 08000000
		// fail the range check, because the end must be strictly greater than the start.
		if (!isFullMemory) {
			int msgId = 0;
			if (addressFrom == -1) {
				msgId = R.string.str_instruction_set_address_from;
				mEdAddressFrom.requestFocus();
			}else if (addressTo == -1) {
				msgId = R.string.str_instruction_set_address_to;
				mEdAddressTo.requestFocus();
			}else if (addressTo <= addressFrom) {
				msgId = R.string.str_instruction_set_address_range;
				mEdAddressFrom.requestFocus();
			}
			if (msgId != 0){
				showErrorParamMsg(getResources().getString(msgId));
				return;
			}
		}
		// Reached only when every check passed. Both the path text and the URI are stored,
		// whichever mode is active.
		mSettings.setFilePath(mEdFilePath.getText().toString());
		mSettings.setFileUri(mFileUri);
		mSettings.setIsFullMemory(isFullMemory);
		// With full memory ticked, the stored range is left as it was, so it reappears when the
		// box is unticked later.
		if (!isFullMemory) {
			mSettings.setAddressFrom(addressFrom);
			mSettings.setAddressTo(addressTo);
		}
		mSettings.save();
		
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Shows a dialog with an OK button that only closes it; the activity stays open so the user
	 * can correct the input.
	 */
	private void showErrorParamMsg(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cap_incorrect_parameter);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
