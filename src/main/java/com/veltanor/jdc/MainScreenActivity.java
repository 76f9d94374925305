/*
 * Start screen logic: each resume tries to open the serial link held in the shared UARTService. A
 * press on the cart or charger button opens that screen only once uart_connected is true;
 * otherwise a long toast asks for the cable and names the device of the pressed button.
 */
package com.veltanor.jdc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Start screen. It opens the USB-to-serial cable and leads to the cart and charger screens.
 */
public class MainScreenActivity extends Activity implements View.OnClickListener {

	UARTService uUARTService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);
		// The application context is cast, so this works only while UARTService is the app's
		// Application class, and every screen that casts it the same way shares one link.
		uUARTService = ((UARTService) this.getApplicationContext());

		Button cart_button = (Button) findViewById(R.id.ul300_cart_button);
		cart_button.setOnClickListener(this);
		Button charger_button = (Button) findViewById(R.id.ul300_charger_button);
		charger_button.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retried on every resume while the link is down, so a cable plugged in after launch is
		// picked up when the user comes back to this screen.
		if (!uUARTService.uart_connected) uUARTService.connectFTDI();
	}

	@Override
	public void onClick(View v) {
		// The cart and charger screens need the serial link, so without it neither opens.
		String device = (v.getId() == R.id.ul300_cart_button) ? "Cart" : "Charger";
		if (!uUARTService.uart_connected) {
			Toast.makeText(getApplicationContext(), "Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the " + device, Toast.LENGTH_LONG).show();
		} else if (v.getId() == R.id.ul300_cart_button) {
			startActivity(new Intent(getApplicationContext(), UL300CartActivity.class));
		} else {
			startActivity(new Intent(getApplicationContext(), UL300ChargerActivity.class));
		}
	}
}
