package com.veltanor.jdc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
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

/**
 * Screen for charger details. It polls like the cart screen, but every reply is shown in the web
 * view.
 */
public class UL300ChargerActivity extends Activity implements View.OnClickListener {
	int i;
    /**
     * Upper bound on bytes per read. A queue of 1500 bytes is read as 1000, and the other 500 are
     * read on the next pass.
     */
    public static final int readLength = 1000;
    byte[] readData;
    char[] readDataToText;
    public int iavailable = 0;
    public boolean bReadThreadGoing = false;
    ProgressBar waitIndicator;
    public readThread read_thread;
    UARTService uUARTService;
    WebView webwindow;

 private final String htmlText = "<body><div align=\"center\"> <h1>Press A Button To Continue</h1></div></body>";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ul300_charger);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	uUARTService = ((UARTService) this.getApplicationContext());

    	readData = new byte[readLength];
        readDataToText = new char[readLength];
        
    	// Create a new webview
	    webwindow=(WebView)findViewById(R.id.ReadValues);
	    webwindow.getSettings().setJavaScriptEnabled(true);
	    webwindow.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    webwindow.setScrollbarFadingEnabled(false);
	    webwindow.clearCache(false);

	    // Create the configure waiting icon
	    waitIndicator = (ProgressBar) findViewById(R.id.progressBar);
	    waitIndicator.setVisibility(View.INVISIBLE);
        
        // Setup the button for getting charger info
        Button info_button = (Button) findViewById(R.id.charger_info_button);
        info_button.setOnClickListener(this);

        // Setup the button for getting charger battery info
        Button batt1_button = (Button) findViewById(R.id.battery1_button);
        batt1_button.setOnClickListener(this);

        // Setup the button for getting charger battery info
        Button batt2_button = (Button) findViewById(R.id.battery2_button);
        batt2_button.setOnClickListener(this);
        
        // Setup the button for entering the charger bootloader
        Button enter_bootloader_button = (Button) findViewById(R.id.enter_bootloader_button);
        enter_bootloader_button.setOnClickListener(this);
        // Reading starts only when the serial link is up. onResume then sees the flag set and
        // starts no second thread.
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
        webwindow.loadData(htmlText, "text/html", null);    

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ul300_charger, menu);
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
      		// Any reply hides the indicator, so the connectionTest timer cancels on its next tick.
      		waitIndicator.setVisibility(View.INVISIBLE);
   		  // The whole 1000-character buffer is loaded, including the zero characters after the
   		  // reply.
   		  webwindow.loadData(String.valueOf(readDataToText), "text/html", null);
        }
    };

	@Override
	public void onClick(View v) {
		// Requests are sent only while the reader runs. Info and battery requests start the wait
		// timer and send ENTER_HTML_MODE first.
		switch (v.getId()){
			case R.id.charger_info_button:
				if(bReadThreadGoing){
					connectionTest();
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CHARGER_INFO);
				}
				break;
			case R.id.battery1_button:
				if(bReadThreadGoing){
					connectionTest();
					waitIndicator.setVisibility(View.VISIBLE);
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CHARGER_BATT1_INFO);
				}
				break;
			case R.id.battery2_button:
				if(bReadThreadGoing){
					connectionTest();
					waitIndicator.setVisibility(View.VISIBLE);
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CHARGER_BATT2_INFO);
				}
				break;
			// No wait timer is started here. BootloaderActivity opens right after the command, and
			// this screen's onPause then sends NO_SELECTION and purges the device.
			case R.id.enter_bootloader_button:
				if(bReadThreadGoing){
					uUARTService.ftDev.write(uUARTService.ENTER_HTML_MODE);
					uUARTService.ftDev.write(uUARTService.CHARGER_ENTER_BOOTLOADER_MODE);
					Intent intent_bootloader = new Intent(getApplicationContext(),BootloaderActivity.class);
					startActivity(intent_bootloader);
				}
				break;
		}
	}

 /*
  * This thread runs during a connection with a remote device.
  * It handles all incoming transmissions.
  */

 private class readThread extends Thread {
     Handler mHandler;

     /**
      * Lowest priority so polling yields to the UI thread.
      */
     readThread(Handler h){
         mHandler = h;
         this.setPriority(Thread.MIN_PRIORITY);
     }

     /**
      * Spins without sleeping until the device has queued at least one byte, or onPause interrupts
      * it.
      */
     @Override
     public void run() {

     /* Wait until data is available */
     while(uUARTService.ftDev.getQueueStatus() == 0 && !isInterrupted());

        // Cleared by onPause; the interrupt there cuts the half-second sleep short.
        while (true == bReadThreadGoing) {
     	 	// The pause lets a reply that arrives in parts collect before it is read.
     	 	try { Thread.sleep(500); } catch(InterruptedException e) {}
        	 for(i = 0; i < readDataToText.length; i++)
        		 readDataToText[i] = 0x00;
   		 	 // Reads lock the shared device object, so other code locking it cannot use the
   		 	 // device at the same time.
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
	 * Same as the cart screen's check but with a 20 s timer: twenty one-second ticks before the
	 * hints are shown.
	 */
	protected void connectionTest(){
		waitIndicator.setVisibility(View.VISIBLE);
		new CountDownTimer(20000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if(waitIndicator.getVisibility()== View.INVISIBLE) this.cancel();
			}
			@Override
			public void onFinish() {
				waitIndicator.setVisibility(View.INVISIBLE);
				Toast toast = Toast.makeText(getApplicationContext(), "Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the Charger", Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.CENTER,0,0);
			    toast.show();
				Toast toast2 = Toast.makeText(getApplicationContext(), "Please Ensure that the Charger is On", Toast.LENGTH_LONG);
			    toast2.setGravity(Gravity.CENTER,0,0);
			    toast2.show();
			}
		}.start();
	}

	/**
	 * Sends NO_SELECTION and calls purge with 1 and 2, then stops the reader.
	 */
	protected void onPause()
    {   	
    	super.onPause();
    	// Opened with the link down: no reader was started and there is no device to tell.
    	if (read_thread == null) return;
    	uUARTService.ftDev.write(uUARTService.NO_SELECTION);
    	uUARTService.ftDev.purge((byte) 1);
    	uUARTService.ftDev.purge((byte) 2);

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
