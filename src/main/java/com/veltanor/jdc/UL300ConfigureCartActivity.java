/*
 * Screen that sends configuration commands to a cart over the serial link held by the application
 * object, writing each command through uartService.ftDev. onCreate binds the buttons and sets the
 * Downloads folder, and onClick relies on both. Some buttons write one command and then start
 * another activity. The PIN button lists ".pins" files in a full-screen picker and hands the
 * chosen name to processSelectedFile, which sends a command followed by the file bytes. The rename
 * dialog sends a command followed by a zero-padded 16-byte name.
 */
package com.veltanor.jdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

public class UL300ConfigureCartActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared serial link, taken from the application context in onCreate; every command on this
	 * screen goes through its ftDev.
	 */
	UARTService uartService;
	/**
	 * Loop counter for the rename copy, kept as a field rather than a local.
	 */
	int nameIndex;
	
	/**
	 * Public Downloads folder set in onCreate; the picker lists files from it and
	 * processSelectedFile opens files by joining the path string with the chosen name.
	 */
	File storage_directory;
	String storage_directory_path;
	ListView list;
	Dialog dialog;
	
	EditText adminPasswordText;
	
	Button changePasswordButton, downloadPINFileButton, enter_bootloader_button, wifi_on_button, wifi_off_button;
	/**
	 * Used by connectionTest both as the visible spinner and as a signal: hiding it elsewhere
	 * stops the timeout.
	 */
	ProgressBar cartconfigprogressBar;
	
	
	FilenameFilter fileNameFilter;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ul300_configure_cart);

		// Keep the Screen from Going to Sleep while this Activity is on "top"
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		// This cast only succeeds when the app's Application class is UARTService; otherwise it
		// throws ClassCastException here.
		uartService = ((UARTService) getApplicationContext());

		
		
		downloadPINFileButton = (Button) findViewById(R.id.download_PIN_file_button);
		downloadPINFileButton.setOnClickListener(this);

		
		adminPasswordText = (EditText) findViewById(R.id.adminPassword_EditText);
		
		
		cartconfigprogressBar = (ProgressBar) findViewById(R.id.cartconfigprogressBar);
		
		
		enter_bootloader_button = (Button) findViewById(R.id.cart_enter_bootloader_button);
		enter_bootloader_button.setOnClickListener(this);
		
		wifi_on_button = (Button) findViewById(R.id.wifi_on_button);
		wifi_on_button.setOnClickListener(this);
		wifi_off_button = (Button) findViewById(R.id.wifi_off_button);
		wifi_off_button.setOnClickListener(this);

		
		Button export_log_button = (Button) findViewById(R.id.cart_export_log_button);
		export_log_button.setOnClickListener(this);
		
		Button export_and_clean_log_button = (Button) findViewById(R.id.cart_export_and_clean_log_button);
		export_and_clean_log_button.setOnClickListener(this);
		
		Button rename_cart_button = (Button) findViewById(R.id.rename_cart_button);
		rename_cart_button.setOnClickListener(this);
		
		
		storage_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		storage_directory_path = storage_directory.getAbsolutePath();
				
				
	}

	
	
	
	
	public void onClick(View v) {

		int id = v.getId();
		switch(id)
		{

			case R.id.cart_enter_bootloader_button:
				// The command is written before the bootloader screen starts, so the cart is
				// already switching modes when that screen appears.
				uartService.ftDev.write(uartService.CART_ENTER_BOOTLOADER_MODE);
				Intent intent_bootloader = new Intent(this.getApplicationContext(), BootloaderActivity.class);
				startActivity(intent_bootloader);
				break;
		
			case R.id.download_PIN_file_button:
				
				FilenameFilter fileNameFilter; 
				  
			    fileNameFilter = new FilenameFilter(){
			
			        @Override
			        public boolean accept(File dir, String name){
			
			            // Lower-casing makes the match case-insensitive, so "Site.PINS" is listed
			            // as well as "site.pins".
			            return name.toLowerCase().endsWith(".pins"); 
			        }
			    };
			
			    dialog = new Dialog(this);
			    dialog.setTitle("Please Select File...");	
			    list = new ListView(this);
			    // File.list returns null if the folder cannot be read, so the adapter gets an
			    // empty array and the dialog opens with no entries.
			    final String[] file_list = storage_directory.list(fileNameFilter);
			    ArrayAdapter<String> fileListAdapter = new ArrayAdapter<String>(this,R.layout.simplerow, file_list != null ? file_list : new String[0]);			    
			    list.setAdapter(fileListAdapter);			    
			    list.setOnItemClickListener(new OnItemClickListener() {

			        @Override
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			        	// An ArrayAdapter's item id equals its position, so id indexes the same
			        	// final array the list shows.
			        	String selected_file = file_list[(int) id];
			        	Toast.makeText(getApplicationContext(), "Opening File:  " + selected_file, Toast.LENGTH_SHORT).show();
			        	
			        	// The file is read and sent on the UI thread before the dialog is
			        	// dismissed.
			        	processSelectedFile((int) id, selected_file);
			        	
			            dialog.dismiss();
			        }
			    });
			    dialog.setContentView(list);
			    // Set 'Dialog' to the Entire Screen
			    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
			    dialog.show();
			        		
				break;
				
				
			case R.id.wifi_on_button:
				
				uartService.ftDev.write(uartService.WIFI_ON);
			    Toast.makeText(this.getApplicationContext(), "WiFi Radio is Enabled", Toast.LENGTH_LONG).show();	

				break;
				
			case R.id.wifi_off_button:
				
				uartService.ftDev.write(uartService.WIFI_OFF);
			    Toast.makeText(this.getApplicationContext(), "WiFi Radio is Disabled", Toast.LENGTH_LONG).show();
				break;
				
				
				
				
			case R.id.cart_export_log_button:
				
				// Sends the export command and returns to UL300CartActivity; the clean variant
				// below differs only in the command written.
				uartService.ftDev.write(uartService.CART_EXPORT_LOG);
				Intent intent_cart_main1 = new Intent(this.getApplicationContext(), UL300CartActivity.class);
				startActivity(intent_cart_main1);
				break;
				
			case R.id.cart_export_and_clean_log_button:
		
				uartService.ftDev.write(uartService.CART_EXPORT_AND_CLEAN_LOG);
				Intent intent_cart_main2 = new Intent(this.getApplicationContext(), UL300CartActivity.class);
				startActivity(intent_cart_main2);
				break;
				
			
				
			case R.id.rename_cart_button:
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				final EditText newCartName = new EditText(this);
				
				builder.setTitle("Rename Cart...");
				builder.setMessage("Please Enter the New Cart Name (16 characters or less) and Press OK");
				builder.setCancelable(false);
				newCartName.setGravity(Gravity.CENTER_HORIZONTAL);
				newCartName.setHint("Enter New Cart Name - Press Here");
				builder.setView(newCartName);


				// User Pressed OK
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						
						// getBytes uses the platform default charset, so a character outside ASCII
						// can take more than one of the allowed bytes.
						byte name[] = newCartName.getText().toString().getBytes();
						
						// Names over 15 bytes are rejected, so the 16-byte buffer always ends in
						// at least one zero; "Cart7" fills 5 bytes and leaves 11 zeros.
						if(name.length > 15) {
							
							 Toast.makeText(UL300ConfigureCartActivity.this.getApplicationContext(), "NAME IS TOO LONG", Toast.LENGTH_LONG).show();
							 
						} else {

							// Zero-padded fixed-size name buffer
							byte newName[] = new byte[16];
							
							for(nameIndex = 0; nameIndex < name.length; nameIndex++){
								newName[nameIndex] = name[nameIndex];
							}
								
							// The command bytes go first, then exactly 16 name bytes, whatever the
							// name's length.
							uartService.ftDev.write(uartService.CART_NEW_NAME);
							uartService.ftDev.write(newName);
							
						}


					}
				});	


				// User Pressed Cancel
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}	
				});	



				// This local dialog is separate from the dialog field used by the file picker,
				// which stays unchanged.
				final AlertDialog dialog = builder.create();
				dialog.show();

				break;
				
		
		}
		
		
		
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ul300_configure_cart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}



	protected void connectionTest() {

		cartconfigprogressBar.setVisibility(View.VISIBLE);

		// Waits up to 20 seconds, checking once a second whether the progress bar has been hidden.
		new CountDownTimer(20000, 1000) {

			public void onTick(long millisUntilFinished) {
			
				// Only INVISIBLE stops the wait; cancelling from onTick also skips onFinish, so
				// the cable warnings never appear.
				if(cartconfigprogressBar.getVisibility() == View.INVISIBLE) {
					
					// Progress bar was hidden elsewhere; stop waiting
					this.cancel();
				}

			}

			public void onFinish() {

				// Reached only when the full 20 seconds pass with the bar still visible; the bar
				// is hidden and two centred warnings are shown.
				cartconfigprogressBar.setVisibility(View.INVISIBLE);

				
				Toast toast1 = Toast.makeText(getApplicationContext(), "Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the Cart", Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
				
				Toast toast2 = Toast.makeText(getApplicationContext(), "Please Ensure that the Cart is On", Toast.LENGTH_LONG);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();
				
				
				
			}
		}.start();

	}
	
	
	// Convert a two-digit integer to BCD.
	int ByteToBCD(int num) {

		int tens, ones, converted;

		// Puts the tens digit in the high nibble and the ones digit in the low nibble: 42 gives
		// (4<<4)+2 = 0x42 = 66. Meant for values 0 to 99.
		tens = num/10;
		ones = num%10;
		converted = (tens<<4) + ones;

		return(converted);

	}
	
	
	
	
	void processSelectedFile(int id, String selected_file) {

		
		// New Java arrays start zeroed, so any part the read does not fill is sent as zeros.
		byte pinRecords[] = new byte[2500];	
				
		try {

			// Open in Download Directory
			FileInputStream fileInputStream = new FileInputStream(storage_directory_path + "/" + selected_file);
			
			// A single read fills at most 2500 bytes, and the whole buffer is sent afterwards
			// whatever the file's length.
			fileInputStream.read(pinRecords);
			// The command goes out only once the file is read, followed by its records.
			uartService.ftDev.write(uartService.CART_SEND_USER_PINS_FILE);
			uartService.ftDev.write(pinRecords);
			fileInputStream.close();
		
			
		}
		catch(Exception e)
		{
			// Any exception, from opening, reading or writing, shows this message and returns, so
			// the completion toast below is skipped.
			Toast.makeText(getApplicationContext(), "Exception occurred trying to read:  " + storage_directory_path + "/" + selected_file, Toast.LENGTH_SHORT).show();
			return;
		}

		
		
		// Shown only after the command and all 2500 buffer bytes have been written without an
		// exception.
		Toast.makeText(getApplicationContext(), "Downloading User PINs File Complete", Toast.LENGTH_SHORT).show();
		

	}


}
