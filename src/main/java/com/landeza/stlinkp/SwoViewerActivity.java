/*
 * Displays SWO trace output from a connected ST-Link and lets the user start and stop monitoring,
 * choose a port and enter the system frequency. Start saves these choices to the CSwoSettings
 * singleton and hands this activity to CAdapter as the CSwo.IMonitor. The monitor callbacks may
 * arrive off the UI thread, so each one wraps its text in a CLogRunnable and posts it with
 * runOnUiThread before touching the log view. A static running flag drives which controls are
 * enabled, and setFinished clears it when monitoring ends.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SwoViewerActivity extends Activity implements CSwo.IMonitor
{
	/**
	 * Static, so the running state outlives this activity instance; onStart calls updateControls
	 * so a recreated screen shows the right buttons.
	 */
	private static boolean mIsRunning = false;
	private CAdapter mAdapter;
	private TextView mTvLog;
	private ScrollView mSvLog;
	private ImageButton mBtStart, mBtStop;
	private EditText mEdSysFreq;
	private Spinner mSpPort;
	private CheckBox mCbAutoscroll;
	
	private CSwoSettings mSwoSettings;
	
	private boolean mIsAutoscroll = true;
	
	private void clearLog()
	{
		mTvLog.setText("");
	}
	
	private void shareLog()
	{
		String s = "*** StLinkP. SWO viewer data ***\n" + mTvLog.getText().toString();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, s);
		startActivity(Intent.createChooser(intent, "Share using"));
	}
	
	private void logStr(String str)
	{
		mTvLog.append(str);
		if (mIsAutoscroll) mSvLog.fullScroll(ScrollView.FOCUS_DOWN);
	}
	
	/**
	 * Returns true when the log is empty or ends with a newline, meaning the next text will begin
	 * on a fresh line.
	 */
	private boolean checkStartLine()
	{
		String s = mTvLog.getText().toString();
		int len = s.length();
		if (len == 0) return true;
		if (s.charAt(len-1) == '\n') return true;
		return false;
	}

	/**
	 * Keeps service messages on their own line even after partial data output. For example, a log
	 * ending "abc" plus "x" becomes "abc\nx\n", while a log ending "abc\n" gets just "x\n".
	 */
	private void logStrLn(String str)
	{
		if (checkStartLine())
			logStr(str + "\n");
		else
			logStr("\n" + str + "\n");
			
	}
	
	private void startMonitor()
	{
		mSwoSettings.setPort(mSpPort.getSelectedItemPosition());
		// A result of -1 is the fallback for text that cannot be parsed, and it aborts the start.
		int sysFreq = CTools.strToInt(mEdSysFreq.getText().toString(), -1);
		if (sysFreq != -1)
		{
			mSwoSettings.setSystemFrequency(sysFreq);
			// Settings are saved before the connection check, so a valid port and frequency are
			// kept even when the start then fails for lack of a connection.
			mSwoSettings.save();
		}
		else
		{
			Toast.makeText(this, "input correct frequency", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mAdapter.isStateOn() == false)
		{
			Toast.makeText(this, R.string.txt_stlink_not_connected, Toast.LENGTH_LONG).show();
			return;
		};
		mAdapter.startSwoMonitor(this);
		mIsRunning = true;
		updateControls();
	}

	private void stopMonitor()
	{
		mAdapter.stopSwoMonitor();
		mIsRunning = false;
		updateControls();
	}
	
	/**
	 * Freezes the port and frequency inputs while running and keeps the screen on so a long trace
	 * is not cut off by sleep.
	 */
	private void updateControls()
	{
		mBtStart.setEnabled(!mIsRunning);
		mBtStop.setEnabled(mIsRunning);
		mEdSysFreq.setEnabled(!mIsRunning);
		mSpPort.setEnabled(!mIsRunning);
		mTvLog.setKeepScreenOn(mIsRunning);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swo_viewer);

        mEdSysFreq = (EditText)findViewById(R.id.edSysFreq);
        mSpPort = (Spinner)findViewById(R.id.spPort);
        mBtStart = (ImageButton)findViewById(R.id.btStart);
        mBtStop = (ImageButton)findViewById(R.id.btStop);
        mTvLog = (TextView)findViewById(R.id.tvLog);
        mCbAutoscroll = (CheckBox)findViewById(R.id.cbAutoscroll);
        mSvLog = (ScrollView)findViewById(R.id.svLog);
        
        mBtStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startMonitor();
			}
		});
        mBtStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopMonitor();
			}
		});
        mCbAutoscroll.setChecked(mIsAutoscroll);
        mCbAutoscroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean state) {
				mIsAutoscroll = state;
			}
		});
                
        mAdapter = CAdapter.getInstance();
        mSwoSettings = CSwoSettings.getInstance();
        init();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	updateControls();
    }
    
    private void save()
    {
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_swo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
			case R.id.action_swo_clear_log:
				clearLog();
				break;
			case R.id.action_swo_share_log:
				shareLog();
				break;
		default:
			break;
        }
        
        // Both handled items still fall through to the superclass call, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The port list holds "All" at position 0, then "0" to "31", so position k means port k-1; for
     * example, "5" is position 6. The stored port is this position index, as startMonitor saves
     * getSelectedItemPosition.
     */
    private void init()
    {
		ArrayList<String> aPortNames = new ArrayList<String>();
		aPortNames.add("All");
		for (int i=1; i<=32; i++)
		{
			aPortNames.add(Integer.toString(i-1));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.swo_spinner_item, aPortNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpPort.setAdapter(dataAdapter);
		mSpPort.setSelection(mSwoSettings.getPort());
		mEdSysFreq.setText(Integer.toString(mSwoSettings.getSystemFrequency()));
    }
    
    private void logStrUI(String str)
    {
    	Log.d("SwoViewer", str);
    }
    
    @Override
    public void logSwoService(String str)
    {
    	runOnUiThread(new CLogRunnableService(str));
    }
 
    @Override
	public void logSwoData(String str, int port)
    {
    	// Data text is appended exactly as received, with no line breaking, unlike service
    	// messages.
    	runOnUiThread(new CLogRunnableData(str));
    }

    public abstract class CLogRunnable implements Runnable
    {
    	protected String mStr;

    	public CLogRunnable(String str)
    	{
    		mStr = str;
    	}
    }
    
    public class CLogRunnableService extends CLogRunnable
    {
    	/**
    	 * When true, run also refreshes the controls after logging; setFinished uses this so Start
    	 * is enabled again.
    	 */
    	private boolean mIsNeedUpdateControls = false;
    	
    	public CLogRunnableService(String str)
    	{
    		super(str);
    	}

    	public CLogRunnableService(String str, Boolean needUpdateControls)
    	{
    		super(str);
    		mIsNeedUpdateControls = needUpdateControls;
    	}

		@Override
		public void run()
		{
			logStrLn("<< " + mStr + " >>");
			if (mIsNeedUpdateControls) updateControls();
		}
    }
    
    public class CLogRunnableData extends CLogRunnable
    {
    	public CLogRunnableData(String str)
    	{
    		super(str);
    	}
    	
		@Override
		public void run()
		{
			logStr(mStr);
		}
    	
    }
    
	@Override
	public void setFinished()
	{
		// The flag is cleared before "Finished" is posted with the refresh of the controls, so Start
		// becomes enabled again.
		mIsRunning = false;
		runOnUiThread(new CLogRunnableService("Finished", true));
	}

	
}
