/*
 * Prompts for one hexadecimal value and hands it back to the caller. A caller starts it with
 * startInputHexValueActivity, which puts a label and a starting int into the intent. onCreate
 * shows both, the value as eight hex digits, and attaches the custom hex keyboard to the input
 * field. OK parses the text and, if it is valid, finishes with RESULT_OK and the value; Cancel
 * finishes with RESULT_CANCELED.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

public class InputHexValueActivity extends Activity {

	private Button mBtOk;
	private Button mBtCancel;
	private TextView mTvValueName;
	private EditText mEdValue;

	/**
	 * The name and initial value come in the intent's extras, so that a screen the system
	 * recreates after the process was killed still shows them.
	 */
	private static String mValueName;
	private static int mValue;
	/**
	 * The result is stored as a long, so callers must read it with getLongExtra; getIntExtra would
	 * return its default.
	 */
	public static final String EXTRA_RESULT_VALUE = "InputHexValueActivity.result_value";
	private static final String EXTRA_VALUE_NAME = "InputHexValueActivity.value_name";
	private static final String EXTRA_VALUE = "InputHexValueActivity.value";
	
	public static void startInputHexValueActivity(Activity act, int reqcode, String valueName, int value){
		Intent addlblActIntent = new Intent(act, InputHexValueActivity.class);
		addlblActIntent.putExtra(EXTRA_VALUE_NAME, valueName).putExtra(EXTRA_VALUE, value);
		act.startActivityForResult(addlblActIntent, reqcode);
	}
	/**
	 * Text that hexStrToInt cannot parse yields -1, and any negative result is rejected with a
	 * toast while the screen stays open; e.g. 1F returns 31.
	 */
	protected void apply(){
		String sValue = mEdValue.getText().toString();
		long value = CTools.hexStrToInt(sValue, -1);
		if (value < 0) {
			Toast.makeText(this, CGeneral.getResString(R.string.msg_incorrect_hex_value), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT_VALUE, value);
		setResult(RESULT_OK, data);
		finish();
	}
	
	CHexKeyboard mHexKeyboard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_hex_value);
		
		mValueName = getIntent().getStringExtra(EXTRA_VALUE_NAME);
		mValue = getIntent().getIntExtra(EXTRA_VALUE, 0);
		mTvValueName = (TextView)findViewById(R.id.tvValueName);
		mTvValueName.setText(mValueName);
		mEdValue = (EditText)findViewById(R.id.edValue);
		// For example, 255 shows as 000000FF and a negative int such as -1 shows as FFFFFFFF.
		String sValue = String.format("%08X", mValue);
		mEdValue.setText(sValue);
		
		mBtOk = (Button)findViewById(R.id.btOk);
		mBtCancel = (Button)findViewById(R.id.btCancel);
		mBtOk.setOnClickListener(new View.OnClickListener() {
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
		
		mHexKeyboard = new CHexKeyboard(this, R.id.keyboardview);
		mHexKeyboard.registerEditText(R.id.edValue);
	}
	
	
	/**
	 * A visible hex keyboard takes the first Back press, so the activity closes only once the
	 * keyboard is hidden.
	 */
	@Override
    public void onBackPressed() 
    {
        // Back Scrinのクリック処理
        if( mHexKeyboard.isCustomKeyboardVisible() ) mHexKeyboard.hideCustomKeyboard(); else super.onBackPressed();
    }
}
