package com.veltanor.jdc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for requesting cart details over the serial link held by the application object. Replies
 * are polled on a background thread and shown in the web view, or saved as a CSV file for the log
 * reply.
 */
public class UL300CartActivity extends Activity implements View.OnClickListener {
	int i;
    /**
     * Upper bound on bytes taken per read. A queue of 2500 bytes is read as 2000, leaving 500 for
     * the next pass.
     */
    public static final int readLength = 2000;
    byte[] readData;
    char[] readDataToText;
    public int iavailable = 0;
    /**
     * Set while the reader thread should keep polling; the buttons do nothing while it is false.
     */
    public boolean bReadThreadGoing = false;
    ProgressBar waitIndicator;
    public readThread read_thread;
    UARTService uUARTService;
    WebView webWindow;

 private final String htmlText = "<body><div align=\"center\"> <h1>Press A Button To Continue</h1></div></body>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ul300_cart);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// The application object is cast to UARTService, so it must be declared as the application
    	// class.
    	uUARTService = ((UARTService) this.getApplicationContext());

    	readData = new byte[readLength];
        readDataToText = new char[readLength];

        // Create a new webview
	    webWindow=(WebView)findViewById(R.id.ReadCartValues);
	    webWindow.getSettings().setJavaScriptEnabled(true);
	    webWindow.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    webWindow.setScrollbarFadingEnabled(false);
	    webWindow.clearCache(false);

	    // Create the configure waiting icon
	    waitIndicator = (ProgressBar) findViewById(R.id.cartprogressBar);
	    waitIndicator.setVisibility(View.INVISIBLE);
	      
        // Setup the button for getting cart info
        Button info_button = (Button) findViewById(R.id.cart_info_button);
        info_button.setOnClickListener(this);

        // Setup the button for getting cart battery info
        Button batt1_button = (Button) findViewById(R.id.cart_battery1_button);
        batt1_button.setOnClickListener(this);

        // Setup the button for getting cart battery info
        Button batt2_button = (Button) findViewById(R.id.cart_battery2_button);
        batt2_button.setOnClickListener(this);

        // Setup the button for getting the edrawer log
        Button edrawer_transaction_button = (Button) findViewById(R.id.cart_show_log_button);
        edrawer_transaction_button.setOnClickListener(this);

        // Setup the button for configuring the cart
        Button config_cart_button = (Button) findViewById(R.id.configure_cart_button);
        config_cart_button.setOnClickListener(this);

        // Reading starts only when the serial link is up. onResume, which follows onCreate, sees
        // the flag already set and does not start a second thread.
        if (uUARTService.uart_connected && !bReadThreadGoing) {
        	read_thread = new readThread(handler);
        	bReadThreadGoing = true;
        	read_thread.start();
        	iavailable = 0;
		}
        
        SharedPreferences settings = getSharedPreferences("JDCPreferences",0);
        Boolean screen_orientation = settings.getBoolean("pref_screen_orientation", true);
        
        // The preference defaults to true, so portrait is locked unless it is turned off.
        if(screen_orientation){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);	
	    }
        webWindow.loadData(htmlText, "text/html", null);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ul300_cart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    /* Handler events that allows reading to occur off the main thread - 
     * This must be implemented in an application in order for the UI 
     * thread to be used to display the data that is read*/
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
  		  	char[] readDataToText = (char[]) msg.obj;
  		  	// Any reply hides the indicator, which lets the connectionTest timer cancel itself on
  		  	// its next tick.
  		  	waitIndicator.setVisibility(View.INVISIBLE);
  		  	// A first character of 23 sends the reply to a CSV file; every other reply is shown as
  		  	// HTML.
  		  	if(readDataToText[0] == 23){	//wait for the end of transmission
  		  		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
  		  		// Shared storage takes no ':' in a file name, so the time and zone use '.'.
  		  		String currentDateandTime = df.format(Calendar.getInstance().getTime()).replace(':', '.');
  		  		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
  		  		// The name carries the time to the second, so each save normally gets its own
  		  		// file; opening in append mode only adds to one saved within the same second.
  		  		String fileName = "eDrawerLog - "+currentDateandTime+".csv";
  		  		String strFilePath = path+File.separator+fileName;
  		  		String csvMessage;
  		  		String eDrawerLine[];
  		  		// The whole buffer is converted, so the text also holds the zero characters after
  		  		// the reply.
  		  		csvMessage = String.valueOf(readDataToText);
  		  		eDrawerLine = csvMessage.split("\n");
  		  		FileWriter csvWriter = null;                       
  		  		try {
  		  	        csvWriter = new FileWriter(strFilePath,true);
  		  	        // split drops the newlines, so each is added back. The last piece follows the
  		  	        // final newline and holds the zero-filled tail, so it is not written. With no
  		  	        // newline at all the file is created empty but still reported as saved.
  		  	        for(int i=0; i < eDrawerLine.length -1;i++){
  		  	        	eDrawerLine[i] +='\n';
  		  	            csvWriter.write(eDrawerLine[i]);
  		  	        }
  		  	        Toast write_check = Toast.makeText(getApplicationContext(),"CSV File Saved in Downloads", Toast.LENGTH_SHORT);
  		  	        write_check.show();
  		  	        csvWriter.close();
  		  	    } catch(Exception e) {
  		  	        Toast write_check = Toast.makeText(getApplicationContext(),"CSV File Error", Toast.LENGTH_SHORT);
  		  	        write_check.show();
  		  	    }
  		  	}else{
  		  		webWindow.loadData(String.valueOf(readDataToText), "text/html", null);
  		  	}
        }
    };

	@Override
	public void onClick(View v) {
		// A request is sent only while the reader runs. It first starts the wait timer, then sends
		// ENTER_HTML_MODE ahead of the command.
		switch (v.getId()){
			case R.id.cart_info_button:
				if(bReadThreadGoing){
					connectionTest();
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CART_INFO);
				}
				break;
			case R.id.cart_battery1_button:
				if(bReadThreadGoing){
					connectionTest();
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CART_BATT1_INFO);
				}
				break;
			case R.id.cart_battery2_button:
				if(bReadThreadGoing){
					connectionTest();
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CART_BATT2_INFO);
				}
				break;
			case R.id.cart_show_log_button:
				if(bReadThreadGoing){
					connectionTest();
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CART_SHOW_LOG);
				}
				break;
			case R.id.configure_cart_button:
				if(bReadThreadGoing){
					// Opens the configuration screen without writing; this screen's onPause then
					// sends NO_SELECTION and stops the reader.
					Intent intent_configure = new Intent(getApplicationContext(),UL300ConfigureCartActivity.class);
					startActivity(intent_configure);
				}
				break;
		}
	}

 /*
  * This thread runs during a connection with a remote device.
  * It handles all incoming transmissions.
  */

 private class  readThread extends Thread {
 Handler mHandler;

 /**
  * Lowest priority so polling yields to the UI thread.
  */
 readThread(Handler h){
 mHandler = h;
 this.setPriority(Thread.MIN_PRIORITY);
 }

 /**
  * Spins without sleeping until the device has queued at least one byte, or onPause interrupts it.
  */
 @Override
 public void run() {

 /* Wait until data is available */
 while(uUARTService.ftDev.getQueueStatus() == 0 && !isInterrupted());

 // Cleared by onPause; the interrupt there cuts the half-second sleep short.
 while (true == bReadThreadGoing) {
	 	// The pause lets a reply that arrives in parts collect in the queue before it is read.
	 	try { Thread.sleep(500); } catch(InterruptedException e) {}
		 for(i = 0; i < readDataToText.length; i++)
			 readDataToText[i] = 0x00;
		 // Reads lock the shared device object, so other code locking it cannot use the device
		 // at the same time.
		 synchronized (uUARTService.ftDev) {
			 iavailable = uUARTService.ftDev.getQueueStatus();
			 if(iavailable > 0) {
				 if(iavailable > readLength ) iavailable = readLength; 
				 uUARTService.ftDev.read(readData, iavailable);
				 for(i = 0; i < iavailable; i++) readDataToText[i] =  (char) readData[i];
				 /* Send the obtained bytes to the UI Activity */
				 // The message carries a copy of the text, which the next pass clears.
				 Message msg = mHandler.obtainMessage(0, readDataToText.clone());
				 mHandler.sendMessage(msg);
			 }
		 }
	 }
 }
}
	/**
	 * Shows the indicator and starts a 10 s timer that ticks once a second. If a reply hides the
	 * indicator first, the next tick cancels the timer. Otherwise, after ten seconds, the cable
	 * and power hints are shown.
	 */
	protected void connectionTest(){
		waitIndicator.setVisibility(View.VISIBLE);
		new CountDownTimer(10000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if(waitIndicator.getVisibility()== View.INVISIBLE) this.cancel();
			}
			@Override
			public void onFinish() {
				waitIndicator.setVisibility(View.INVISIBLE);
				Toast toast = Toast.makeText(getApplicationContext(), "Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the Cart", Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.CENTER,0,0);
			    toast.show();
				Toast toast2 = Toast.makeText(getApplicationContext(), "Please Ensure that the Cart is On", Toast.LENGTH_LONG);
			    toast2.setGravity(Gravity.CENTER,0,0);
			    toast2.show();
			}
		}.start();
	}

	/**
	 * Sends NO_SELECTION and calls purge with 1 and 2 before stopping the reader.
	 */
	protected void onPause()
    {   	
    	super.onPause();
    	// Opened with the link down: no reader was started and there is no device to tell.
    	if (read_thread == null) return;
    	uUARTService.ftDev.write(uUARTService.NO_SELECTION);
    	uUARTService.ftDev.purge((byte) 1);
    	uUARTService.ftDev.purge((byte) 2);

    	// Clearing the flag ends the read loop, and the interrupt wakes it from its sleep.
    	bReadThreadGoing = false;
    	read_thread.interrupt();   	
    } 

    @Override
    protected void onResume()
    {   	
    	super.onResume();
    	SharedPreferences settings = getSharedPreferences("JDCPreferences",0);
        Boolean screen_orientation = settings.getBoolean("pref_screen_orientation", true);
        
        if(screen_orientation){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);	
	    }
    	// Restarts the reader stopped by onPause if the link is still up.
    	if(uUARTService.uart_connected && !bReadThreadGoing) {
			read_thread = new readThread(handler);
		  	bReadThreadGoing = true;
		  	read_thread.start();
		  	iavailable = 0;
		}
    }




}
