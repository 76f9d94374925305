/*
 * Drives a serial bootloader from the phone: it connects, loads Intel HEX lines from the Downloads
 * folder, erases, programs the records in frames and verifies them by CRC. A low-priority reader
 * thread polls the serial device every 50 ms and posts each chunk of bytes to the handler. The
 * handler unstuffs the SOH/DLE/EOT framing and acts on the command byte that the bootloader echoes
 * back. Programming is driven by replies: each MICRO_PROGRAMMED reply sends the next frame until
 * remaining_records is zero. The program_micro button chains erase, program and verify through the
 * program_button_pressed flag. Buttons are enabled step by step, so the expected order is connect,
 * choose a file, then erase, program or verify.
 */
package com.veltanor.jdc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class BootloaderActivity extends Activity implements View.OnClickListener {

    //region Constants, Global Variables
    public static final int readLength = 512;
    /**
     * Stays null unless onCreate or onResume started a reader with the link up; onPause and
     * onDestroy test it before stopping anything.
     */
    public readThread read_thread;
   
    /**
     * One raw line of the selected file per element, each starting with ':'. processSelectedFile
     * refills it, and both the programming and verify paths decode it again from its text.
     */
    ArrayList<String> records = new ArrayList<>();

    /**
     * Holds one stuffed outgoing frame. For example, 30 records of 16 data bytes decode to 21
     * bytes each, giving 630 bytes plus the command byte and 2 CRC bytes. Even if every byte were
     * stuffed, that is 1266 bytes plus SOH and EOT, which is under 2000.
     */
    byte[] TxPacket = new byte[2000];
    /**
     * Decoded bytes. Programming packs a whole frame here from index 0, with the command byte
     * first and the CRC last; verify decodes one record at a time from index 0.
     */
    byte[] HexRecord = new byte[2000];
    byte[] readData;
    char[] readDataToText;
    /**
     * Byte count of the last read, written by the reader thread.
     */
    public int iavailable = 0;
    /**
     * Loop flag of the reader thread. It is set before start() so that the reader's first check
     * passes, and onPause or onDestroy clears it to end the loop.
     */
    public boolean bReadThreadGoing = false;

    /**
     * record_index is the next entry of records to send, and remaining_records is how many are
     * still unsent. The button handlers reset both, and verify reuses them and leaves
     * remaining_records at zero.
     */
    int record_index, remaining_records;
    Button connect_button, file_button, program_button, program_micro_button, erase_button, verify_button, run_app_button;
    ProgressBar bootloaderWaitIndicator, bootconnectprogressBar;
    Dialog dialog;
    ListView list;
    TextView statusText;
    FilenameFilter fileNameFilter;
    /**
     * Set only by the program_micro button. It lets the ERASED_MICRO and MICRO_PROGRAMMED replies
     * continue on into programming and then verify.
     */
    Boolean program_button_pressed = false;
    /**
     * Set by a VERIFY_DOWNLOAD reply so the verify timeout cancels itself on its next 5 ms tick.
     */
    Boolean cancelTimer = false;

    UARTService uartService;
    File storage_directory;
    String storage_directory_path;

    /**
     * Sixteen entries, indexed by a 4-bit value, so the CRC consumes each byte one nibble at a
     * time: high nibble, then low nibble.
     */
    static final int crc_table[] = {
            0x0000, 0x1021, 0x2042, 0x3063,
            0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b,
            0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
    };

    /**
     * Framing bytes: SOH opens a packet, EOT closes it, and DLE makes the following byte literal.
     * Any of the three inside a payload is sent after a DLE.
     */
    final byte SOH = 1;
    final byte DLE = 16;
    final byte EOT = 4;
    /**
     * Command codes sent as the first payload byte of a frame and echoed back as RxData[0] in the
     * reply.
     */
    final byte CONNECT_TO_BOOTLOADER = 1;
    final byte ERASED_MICRO = 2;
    final byte MICRO_PROGRAMMED = 3;
    final byte VERIFY_DOWNLOAD = 4;
    /**
     * Intel HEX record types, read from the fourth decoded byte of a record.
     */
    final byte DATA_RECORD = 0;
    final byte END_OF_FILE_RECORD = 1;
    final byte EXT_SEG_ADRS_RECORD = 2;
    final byte EXT_LIN_ADRS_RECORD = 4;

    int rxIndex;
    // A reply may span read chunks, so the unstuffing state carries over to the next message.
    byte[] RxData = new byte[readLength];
    /**
     * Number of unstuffed bytes in the current packet, reset by each unescaped SOH.
     */
    int RxDataLen = 0;
    /**
     * True right after an unescaped DLE. It is kept in a field so that an escape split across two
     * chunks still applies.
     */
    Boolean Escape = false;
    //endregion

    //region Implementation - Activity life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bootloader);

        // Keeps the screen on so the device does not sleep during a long erase or programming run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sized to readLength, which is also the cap the reader thread puts on a single read.
        readData = new byte[readLength];
        readDataToText = new char[readLength];

        statusText = findViewById(R.id.bootloader_status_textview);
        statusText.setText("");
        bootloaderWaitIndicator = findViewById(R.id.bootloaderWaitIndicator);
        bootloaderWaitIndicator.setVisibility(ProgressBar.INVISIBLE);

        // The application object is cast to UARTService, which holds the device handle, the link
        // flag and the fixed command byte arrays written below.
        uartService = ((UARTService) getApplicationContext());

        connect_button = findViewById(R.id.connect_to_bootloader_button);
        connect_button.setOnClickListener(this);
        file_button = findViewById(R.id.download_file_button);
        file_button.setOnClickListener(this);
        run_app_button = findViewById(R.id.run_app_button);
        run_app_button.setOnClickListener(this);
        // Most actions start disabled. The CONNECT reply enables file, erase and run; choosing a
        // file enables the two program buttons; programming or verifying enables verify and run
        // again.
        run_app_button.setEnabled(false);
        program_micro_button = findViewById(R.id.program_micro_button);
        program_micro_button.setOnClickListener(this);
        program_micro_button.setEnabled(false);
        erase_button = findViewById(R.id.erase_button);
        erase_button.setOnClickListener(this);
        erase_button.setEnabled(false);
        program_button = findViewById(R.id.program_button);
        program_button.setOnClickListener(this);
        program_button.setEnabled(false);
        verify_button = findViewById(R.id.verify_button);
        verify_button.setOnClickListener(this);
        verify_button.setEnabled(false);
        bootconnectprogressBar = findViewById(R.id.bootconnectprogressBar);
        bootconnectprogressBar.setVisibility(ProgressBar.INVISIBLE);

        // A missing preference counts as true, so portrait is the default.
        Boolean portraitOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_screen_orientation", true);
        if(portraitOnly)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Only this public Downloads directory is searched for files to flash.
        storage_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        storage_directory_path = storage_directory.getAbsolutePath();

        // A reader starts only if the link is already up. The flag keeps onResume, which runs
        // right after this, from starting a second reader.
        if (uartService.uart_connected && !bReadThreadGoing) {
            read_thread = new BootloaderActivity.readThread(handler);
            bReadThreadGoing = true;
            read_thread.start();
            iavailable = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports a menu without adding any items to it.
        return(true);
    }

    /**
     * Created in a field initializer, so it runs on the main thread and can touch views. Each
     * message carries the byte count in arg1 and the bytes under "Key2".
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 > 0) {
                byte[] data = msg.getData().getByteArray("Key2");
                // Ends up true only if the last unescaped frame marker in this chunk was EOT.
                Boolean packetEnded = false;

                // Example: the chunk 01 10 04 02 04 is handled as follows. SOH resets the length,
                // DLE sets Escape, the next 04 is copied as data, 02 is copied, and the final EOT
                // ends the packet. The result is RxData = {04, 02} with a length of 2.
                for (rxIndex = 0; rxIndex < msg.arg1; rxIndex++) {
                    // Unstuff the reply. An unescaped SOH restarts the packet, DLE makes the next
                    // byte literal, and an unescaped EOT ends it. Every other byte is copied
                    // into RxData, so RxData holds the command byte followed by its payload.
                    if (RxDataLen == RxData.length) RxDataLen = 0;  // so long a run with no SOH is no reply
                    switch (data[rxIndex]) {
                        // SOH Start of Header
                        case SOH:
                            if (Escape) {
                                RxData[RxDataLen++] = data[rxIndex];
                                Escape = false;
                            } else {
                                RxDataLen = 0;  // this is the start of a new packet
                                packetEnded = false;
                            }
                            break;
                        case DLE:
                            if (Escape) {
                                RxData[RxDataLen++] = data[rxIndex];
                                Escape = false;
                            } else { // set the escape flag
                                Escape = true;
                            }
                            break;
                        // EOT End of Text; an unescaped EOT ends the bootloader packet
                        case EOT:
                            if (Escape) {
                                RxData[RxDataLen++] = data[rxIndex];
                                Escape = false;
                            } else {
                                packetEnded = true;
                            }
                            break;
                        default:
                            // Any ordinary byte clears Escape, so a DLE in front of an ordinary
                            // byte is simply dropped.
                            RxData[RxDataLen++] = data[rxIndex];
                            Escape = false;
                            break;
                    }
                }

                // A packet still waiting for its EOT is completed by the next chunk.
                if (!packetEnded) return;
                // The first unstuffed byte is the command echoed by the bootloader, and it picks
                // the reaction.
                switch (RxData[0]) {
                    // The connect reply hides the connect bar, which also makes the connectionTest
                    // timer cancel itself on its next tick. String.valueOf of a byte prints signed
                    // decimal, so the version bytes appear as numbers.
                    case (CONNECT_TO_BOOTLOADER):
                        bootconnectprogressBar.setVisibility(ProgressBar.INVISIBLE);
                        statusText.append("Bootloader App is Running\r\n");
                        String majorVersion = String.valueOf(RxData[1]);
                        String minorVersion = String.valueOf(RxData[2]);
                        statusText.append("Bootloader Version:  " + majorVersion + "." + minorVersion + "\r\n");
                        file_button.setEnabled(true);
                        erase_button.setEnabled(true);
                        run_app_button.setEnabled(true);
                        break;
                    // After the erase reply, a fixed 5-second display runs, with progress going
                    // from 0 to 5000 every 10 ms; no further reply is waited for. For example,
                    // with 3200 ms left the progress is 1800.
                    case (ERASED_MICRO):
                        bootloaderWaitIndicator.setVisibility(ProgressBar.VISIBLE);
                        bootloaderWaitIndicator.setMax(5000);
                        new CountDownTimer(5000, 10) {
                            public void onTick(long millisUntilFinished) {
                                bootloaderWaitIndicator.setProgress(5000 - (int) millisUntilFinished);
                                statusText.setText("Erasing Memory - Time Remaing: " + ((float) millisUntilFinished / 1000) + "secs");
                            }
                            public void onFinish() {
                                // The bar's maximum is switched to the record count so that
                                // progress can follow record_index. Programming starts only in the
                                // program_micro chain; a plain erase stops at the status text.
                                bootloaderWaitIndicator.setMax(remaining_records);
                                statusText.setText("Program Memory is Erased\r\n");
                                if(program_button_pressed) {
                                    statusText.append("Programming Memory...\r\n");
                                    program_microprocessor_memory();
                                }
                            }
                        }.start();
                        break;
                    // Each reply acknowledges one frame, and the next frame goes out only now, so
                    // one frame at a time is awaiting a reply. For example, 75 records go out as
                    // frames of 30, 30 and 15, and the third reply finds remaining_records at 0.
                    case (MICRO_PROGRAMMED):
                        if(remaining_records == 0) {
                            statusText.append("\r\n\r\nProgramming Memory is Complete\r\n\r\n");
                            bootloaderWaitIndicator.setVisibility(ProgressBar.INVISIBLE);
                            // In the chain, the flag is cleared before verify so that a later
                            // plain program run does not verify on its own; the program-only path
                            // re-enables the buttons instead.
                            if(program_button_pressed) {
                                program_button_pressed = false;
                                statusText.append("Verifying Memory...\r\n");
                                verify_program_memory();
                            } else {
                                run_app_button.setEnabled(true);
                                verify_button.setEnabled(true);
                            }
                        } else {
                            program_microprocessor_memory();
                        }
                        break;
                    case (VERIFY_DOWNLOAD):
                        cancelTimer = true;
                        // Playing the sound and the optional vibration are both inside the try, so
                        // a failure in either is printed and the success text below is still
                        // shown.
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            RingtoneManager.getRingtone(getApplicationContext(), notification).play();
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            if (sharedPref.getBoolean("programming_completed_notification_vibrate", true)) {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        statusText.append("Verification Succeeded\r\n\r\nPress the Run Application Button to Continue\r\n");
                        run_app_button.setEnabled(true);
                        verify_button.setEnabled(true);
                        break;
                }
            }
        }

    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.run_app_button:
                // Sends the run-application command, then returns to the main screen without
                // waiting for any reply.
                uartService.ftDev.write(uartService.RUN_APP, uartService.RUN_APP.length, true);
                Intent intent_main = new Intent(getApplicationContext(), MainScreenActivity.class);
                startActivity(intent_main);
                break;
            case R.id.program_micro_button:
                // Only resets the counters and sends erase. Programming starts later from the
                // ERASED_MICRO reply, once the 5-second wait has finished.
                remaining_records = records.size();
                record_index = 0;
                run_app_button.setEnabled(false);
                program_button_pressed = true;
                bootloaderWaitIndicator.setVisibility(ProgressBar.VISIBLE);
                uartService.ftDev.write(uartService.ERASE_MICROPROCESSOR, uartService.ERASE_MICROPROCESSOR.length, true);
                break;
            case R.id.connect_to_bootloader_button:
                statusText.setText("");
                // The 10-second watchdog is started before the start command is written, so the
                // window covers the write and the reply.
                connectionTest();
                uartService.ftDev.write(uartService.START_BOOTLOADER_APP, uartService.START_BOOTLOADER_APP.length, true);
                break;
            case R.id.download_file_button:
                // Matching ignores case because the name is lowercased first, and only names
                // ending in .hex or .txt are listed.
                FilenameFilter fileNameFilter = new FilenameFilter()
                {
                    public boolean accept(File dir, String name){
                        name = name.toLowerCase();
                        return name.endsWith(".hex") || name.endsWith(".txt");
                    }
                };
                dialog = new Dialog(this);
                dialog.setTitle("Please Select File...");
                list = new ListView(this);
                final String[] file_list = storage_directory.list(fileNameFilter);
                // list() can return null, for example when the directory cannot be read, so an
                // empty list is shown instead.
                final ArrayAdapter<String> fileListAdapter = new ArrayAdapter<>(this, R.layout.simplerow, file_list != null ? file_list : new String[0]);
                list.setAdapter(fileListAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // For an ArrayAdapter the item id equals its position, so it indexes
                        // file_list directly.
                        String selected_file = file_list[(int)id];
                        statusText.append("Opening File:  " + selected_file + "\r\n");
                        processSelectedFile((int)id, selected_file);
                        // processSelectedFile clears records on every rejection, so both program
                        // buttons stay disabled unless the file was accepted.
                        program_micro_button.setEnabled(!records.isEmpty());
                        program_button.setEnabled(!records.isEmpty());
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(list);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.show();
                break;
            case R.id.program_button:
                bootloaderWaitIndicator.setVisibility(ProgressBar.VISIBLE);
                run_app_button.setEnabled(false);
                // Program only, with no erase: the bar's maximum is set here because the
                // ERASED_MICRO path that would set it is not taken.
                remaining_records = records.size();
                record_index = 0;
                bootloaderWaitIndicator.setMax(remaining_records);
                program_microprocessor_memory();
                break;
            case R.id.erase_button:
                bootloaderWaitIndicator.setVisibility(ProgressBar.VISIBLE);
                run_app_button.setEnabled(false);
                // Plain erase: the ERASED_MICRO reply runs its timer, and it goes on to
                // programming only if program_button_pressed is still set.
                uartService.ftDev.write(uartService.ERASE_MICROPROCESSOR, uartService.ERASE_MICROPROCESSOR.length, true);
                break;
            case R.id.verify_button:
                run_app_button.setEnabled(false);
                verify_program_memory();
                break;
        }
    }

    //endregion

    //region Implementation - Business Logic
    protected void connectionTest() {
        // If no response is received from the microcontroller after 10 seconds,
        // the following will be done
        bootconnectprogressBar.setVisibility(ProgressBar.VISIBLE);
        // Ticks once a second, so it notices the connect reply up to a second late. If the bar is
        // still visible at the end, it shows two toasts and returns to the main screen.
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                if(bootconnectprogressBar.getVisibility() == ProgressBar.INVISIBLE) cancel();
            }
            public void onFinish() {
                bootconnectprogressBar.setVisibility(ProgressBar.INVISIBLE);
                final Toast toast1 = Toast.makeText(getApplicationContext(),  "Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the Device", Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
                final Toast toast2 = Toast.makeText(getApplicationContext(),  "Please Ensure that the Device is On", Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
                Intent intent_main_screen = new Intent(getApplicationContext(),MainScreenActivity.class);
                startActivity(intent_main_screen);
            }
        }.start();
    }

    /**
     * Loads the chosen file into records, one line per entry. The counters are reset only when the
     * whole file has been read without rejection.
     */
    void processSelectedFile(int id, String selected_file) {
        records.clear();
        // The path is the Downloads path plus the bare file name, and the reader is closed by
        // try-with-resources on every exit.
        try (BufferedReader reader = new BufferedReader(new FileReader(storage_directory_path + "/" + selected_file))) {
            String line;
            // The whole file is rejected at the first line not starting with ':', and no record
            // is kept. An empty line throws on charAt(0) and ends in the catch below.
            while((line = reader.readLine()) != null) {
                // Check the first character to be sure the line starts with ':'
                if(line.charAt(0) == ':') {
                    records.add(line);
                } else {
                    statusText.append("Not a Valid Hex File");
                    records.clear();
                    return;
                }
            }
            remaining_records = records.size();
            record_index = 0;
        } catch(Exception e) {
            statusText.append("Exception occurred trying to read:  " + storage_directory_path + "/" + selected_file);
            records.clear();
        }
    }

    /**
     * Rebuilds the flash image from every record, takes a CRC over the word-aligned range used and
     * sends one VERIFY_DOWNLOAD frame with the start address, length and CRC. The bootloader's
     * reply is handled by the handler, and a 1-second timer reports failure if no such reply
     * arrives.
     */
    void verify_program_memory() {
        // The virtual flash starts at APPLICATION_START. Data at or above BOOT_SECTOR_BEGIN is
        // left out of the image and out of the range.
        int APPLICATION_START = 0x1D000000;
        int BOOT_SECTOR_BEGIN = 0x1FC00000;
        int VirtualFlashAdrs, ProgAddress, HexRecordAddress, HexRecordExtSegAddress = 0;
        int HexRecordExtLinAddress = 0;
        // Min and max start inverted, so the first data record loaded sets both of them.
        int HexRecordMaxAddress = 0x00000000;
        int HexRecordMinAddress = 0x1FFFFFFF;
        int VirtualFlashSize = 1000000;
        // Filled with 0xFF, so any gap between records goes into the CRC as 0xFF bytes.
        byte[] VirtualFlash = new byte[VirtualFlashSize];
        for (int f = 0; f < VirtualFlashSize - 1; f++) VirtualFlash[f] = (byte) 0xFF;
        for (int hx = 0; hx < HexRecord.length - 1; hx++) HexRecord[hx] = 0;

        // load program into virtual flash, += adjust for HEX file extended segment or linear address
        remaining_records = records.size();
        record_index = 0;

        // load the hex file records into the virtual flash
        for (; remaining_records != 0; remaining_records--) {
            // The text is decoded again here; each pair of hex digits after ':' becomes one byte
            // in HexRecord.
            char[] chars = records.get(record_index).toCharArray();
            int[] charInt = new int[chars.length - 1];
            for (int ch = 0; ch < chars.length - 1; ch++)
                charInt[ch] = Integer.parseInt(String.valueOf(chars[ch + 1]), 16);    // convert hex digits to values, skipping ':'
            // combine each pair of hex digits into 1 byte
            int h, HexRecordIndex = 0;
            for (h = 0; h < charInt.length; h += 2, HexRecordIndex++)
                HexRecord[HexRecordIndex] = (byte) ((((byte) charInt[h] & 0x0F) << 4) | ((byte) charInt[h + 1]));
            // HexRecord Buffer Structure:
            // ------------------------------
            // | Byte Count | Hex File Address | Record Type | Data
            switch (HexRecord[3]) {
                case DATA_RECORD:
                    // The 16-bit record address is big-endian in bytes 1 and 2, and it is masked
                    // so that sign extension of the bytes cannot leak in.
                    HexRecordAddress = (HexRecord[1] << 8) & 0xff00;
                    HexRecordAddress = (HexRecordAddress | (HexRecord[2] & 0xff)) & 0xffff;
                    // Example: an extended linear record with 1D 00 gives 0x1D000000, and a data
                    // record at 0x0100 then gives 0x1D000100. The OR leaves that value unchanged,
                    // and its image offset is 0x100.
                    ProgAddress = HexRecordAddress + HexRecordExtLinAddress + HexRecordExtSegAddress;
                    ProgAddress |= 0x10000000;    // make it a physical address
                    if (ProgAddress < BOOT_SECTOR_BEGIN) {
                        // The max is ProgAddress plus the full decoded length, which includes the
                        // 5 bytes that are not data; the -5 after the loop removes them.
                        if (HexRecordMaxAddress < (ProgAddress + HexRecordIndex))
                            HexRecordMaxAddress = ProgAddress + HexRecordIndex;
                        if (HexRecordMinAddress > ProgAddress) HexRecordMinAddress = ProgAddress;
                        // charInt buffer offset to data section is shown below
                        VirtualFlashAdrs = ProgAddress - APPLICATION_START;
                        // Example: the record :0400000012345678E0 decodes to 9 bytes, so this loop
                        // copies bytes 4 to 7 (12 34 56 78) and skips the checksum E0.
                        for (int adr = 0; adr < HexRecordIndex - 5; adr++)
                            VirtualFlash[VirtualFlashAdrs + adr] = HexRecord[adr + 4];  // start of data at offset 4, HexRecordIndex -5, don't include checksum;
                    }
                    break;
                case EXT_SEG_ADRS_RECORD:
                    // Segment offset built from the two data bytes of the record, times 16. It
                    // replaces any linear offset.
                    HexRecordExtSegAddress = (HexRecord[4] << 12) & 0xff000;
                    HexRecordExtSegAddress |= (HexRecord[5] << 4) & 0xff0;
                    HexRecordExtLinAddress = 0;
                    break;
                case EXT_LIN_ADRS_RECORD:
                    // The two data bytes become the upper 16 bits; for example, 1D 00 gives
                    // 0x1D000000. This replaces any segment offset.
                    HexRecordExtLinAddress = (HexRecord[4] << 24) & 0xff000000;
                    HexRecordExtLinAddress |= (HexRecord[5] << 16) & 0xff0000;
                    HexRecordExtSegAddress = 0;
                    break;
                default:
                    // Any other type, including the end-of-file record, clears both offsets.
                    HexRecordExtSegAddress = 0;
                    HexRecordExtLinAddress = 0;
                    break;
            }
            record_index++;
        }
        // Fix alignment problem
        HexRecordMinAddress = HexRecordMinAddress - HexRecordMinAddress % 4;                            // word align
        HexRecordMaxAddress = HexRecordMaxAddress - 5;                                                  // don't include checksum
        HexRecordMaxAddress = HexRecordMaxAddress + (4 - HexRecordMaxAddress % 4) % 4;                  // word align
        int ProgLen = HexRecordMaxAddress - HexRecordMinAddress;                                        // calculate program length

        // calculate CRC on the virtual flash memory, from program start address to end address
        int crc = 0;
        // This is the same nibble CRC as CalculateCRC. Only the low 4 bits of tempCRC index the
        // table, so neither the sign extension of negative bytes nor the crc bits above 16 change
        // the result once it is masked.
        VirtualFlashAdrs = HexRecordMinAddress - APPLICATION_START;
        for (int j = 0; j < ProgLen; j++) {
            int tempCRC = (crc >> 12) ^ (VirtualFlash[VirtualFlashAdrs + j] >> 4);
            crc = crc_table[tempCRC & 0x0f] ^ (crc << 4);
            tempCRC = (crc >> 12) ^ (VirtualFlash[VirtualFlashAdrs + j] >> 0);
            crc = crc_table[tempCRC & 0x0f] ^ (crc << 4);
        }
        crc = crc & 0xffff;
        // Bit 31 is set in the start address only after the image range and CRC have been computed
        // from it.
        HexRecordMinAddress |= 0x80000000;
        // Create the Frame
        // ---------------------------------------------------------
        // Cmnd, Start Adrs, Len, CRC
        // ---------------------------------------------------------
        int BuffLen = 0;
        // The frame is the command byte, the start address (4 bytes, low first), the length (4,
        // low first) and the image CRC (2, low first), followed by the frame CRC: 13 bytes in all,
        // or at most 28 after stuffing.
        byte[] CRCFrameBuffer = new byte[20];
        CRCFrameBuffer[BuffLen++] = VERIFY_DOWNLOAD;
        CRCFrameBuffer[BuffLen++] = (byte) HexRecordMinAddress;
        CRCFrameBuffer[BuffLen++] = (byte) (HexRecordMinAddress >> 8);
        CRCFrameBuffer[BuffLen++] = (byte) (HexRecordMinAddress >> 16);
        CRCFrameBuffer[BuffLen++] = (byte) (HexRecordMinAddress >> 24);
        CRCFrameBuffer[BuffLen++] = (byte) ProgLen;
        CRCFrameBuffer[BuffLen++] = (byte) (ProgLen >> 8);
        CRCFrameBuffer[BuffLen++] = (byte) (ProgLen >> 16);
        CRCFrameBuffer[BuffLen++] = (byte) (ProgLen >> 24);
        CRCFrameBuffer[BuffLen++] = (byte) crc;
        CRCFrameBuffer[BuffLen++] = (byte) (crc >> 8);
        // The frame CRC covers the unstuffed frame bytes only. It is appended low byte first and
        // is then stuffed along with the rest, as in the program frame.
        int frameCRC = CalculateCRC(CRCFrameBuffer,BuffLen);
        CRCFrameBuffer[BuffLen++] = (byte) (frameCRC);
        CRCFrameBuffer[BuffLen++] = (byte) (frameCRC >> 8);
        int TxPacketIndex = 0;
        TxPacket[TxPacketIndex++] = SOH;
        for (int t = 0; t < BuffLen; t++) {
            // Stuffing: each SOH, EOT or DLE byte is sent after a DLE; for example, a byte 04 goes
            // out as 10 04.
            if (CRCFrameBuffer[t] == SOH || CRCFrameBuffer[t] == EOT || CRCFrameBuffer[t] == DLE) {
                TxPacket[TxPacketIndex++] = DLE;
            }
            TxPacket[TxPacketIndex++] = CRCFrameBuffer[t];
        }
        TxPacket[TxPacketIndex++] = EOT;

        uartService.ftDev.write(TxPacket, TxPacketIndex, true);
        // If we don't receive a response within 1 second, raise a verification error
        new CountDownTimer(1000, 5) {
            public void onTick(long millisUntilFinished) {
                if (cancelTimer) {
                    cancelTimer = false;
                    cancel();
                }
            }

            public void onFinish() {
                // remaining_records is already zero after the load loop above.
                bootloaderWaitIndicator.setMax(remaining_records);
                statusText.append("Verification Failed\r\n");
            }
        }.start();
    }
    // ------------------------------------------
    // Calculate 16 bit CRC
    // ------------------------------------------
    int CalculateCRC(byte buffer[], int len) {
        // Returns a 16-bit CRC of the first len bytes, taking each byte high nibble first. With
        // len 0 it returns 0, and callers append the result low byte first.
        int tempCRC;
        int crc = 0;
        int j;
        for (j = 0; j < len; j++) {
            tempCRC = (crc >> 12) ^ (buffer[j] >> 4);
            crc = crc_table[tempCRC & 0x0f] ^ (crc << 4);
            tempCRC = (crc >> 12) ^ (buffer[j] >> 0);
            crc = crc_table[tempCRC & 0x0f] ^ (crc << 4);
        }
        crc = crc & 0xffff;
        return(crc);
    }

    void program_microprocessor_memory() {
        // Sends one frame made of the command byte, up to 30 whole records from record_index on,
        // and a CRC. It advances record_index and remaining_records for each record so the next
        // call continues where this one stopped. The caller must set both counters, and the
        // MICRO_PROGRAMMED reply triggers the next call.
        int TxPacketIndex = 0;
        int frame_records = 30;

        for(int tx = 0; tx < TxPacket.length; tx++)
            TxPacket[tx] = 0;

        // The last frame takes whatever remains; for example, 75 records are sent as 30, 30 and
        // 15.
        if (remaining_records <= frame_records)
            frame_records = remaining_records;

        for (int hx = 0; hx < HexRecord.length; hx++)
            HexRecord[hx] = 0;

        int HexRecordIndex = 0;
        // Unlike verify, the records are packed one after another from index 1 as whole records:
        // count, address, type, data and checksum.
        HexRecord[HexRecordIndex++] = MICRO_PROGRAMMED;
        for (int i = 0; i < frame_records; i++) {
            // Progress is set to the index of the record being added, before the frame is sent.
            bootloaderWaitIndicator.setProgress(record_index);
            char[] chars = records.get(record_index).toCharArray();
            statusText.setText("Programming Memory - Record: " + record_index);
            int[] charInt = new int[chars.length - 1];
            for (int ch = 0; ch < chars.length - 1; ch++)
                charInt[ch] = Integer.parseInt(String.valueOf(chars[ch + 1]), 16);    // convert hex digits to values, skipping ':'
            // combine each pair of hex digits into 1 byte
            for (int h = 0; h < charInt.length; h += 2, HexRecordIndex++)
                HexRecord[HexRecordIndex] = (byte) ((((byte) charInt[h] & 0x0F) << 4) | ((byte) charInt[h + 1]));
            record_index++;
            remaining_records--;
        }
        // The CRC covers the command byte and all the packed records, before any stuffing.
        int crc = CalculateCRC(HexRecord, HexRecordIndex);
        HexRecord[HexRecordIndex++] = (byte) (crc & 0x00FF);        // LSB first
        HexRecord[HexRecordIndex++] = (byte) ((crc & 0xFF00) >> 8); // MSB then added to HEX buffer
        TxPacket[TxPacketIndex++] = SOH;
        // Each SOH, EOT or DLE byte, including in the CRC, is sent after a DLE; for example, a
        // byte 01 becomes 10 01.
        for (int t = 0; t < HexRecordIndex; t++) {
            if (HexRecord[t] == SOH || HexRecord[t] == EOT || HexRecord[t] == DLE) {
                TxPacket[TxPacketIndex++] = DLE;
            }
            TxPacket[TxPacketIndex++] = HexRecord[t];
        }
        TxPacket[TxPacketIndex++] = EOT;
        // Only the stuffed length is written, not the whole 2000-byte buffer.
        uartService.ftDev.write(TxPacket, TxPacketIndex, true);
    }

    //endregion

    //region Implementation - Event Handlers

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles no items of its own and passes the selection to the base class.
        return(super.onOptionsItemSelected(item));
    }

    @Override
    protected void onResume(){
        // The orientation preference is read again on every resume, so a change made elsewhere
        // takes effect on return.
        super.onResume();
        /*
        If necessary get the user preferences regarding screen orientation and set the orientation
        */
        Boolean portraitOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_screen_orientation", true);
        if(portraitOnly)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // Restarts the reader if the link is up and onPause stopped the previous one.
        if (uartService.uart_connected && !bReadThreadGoing) {
            read_thread = new BootloaderActivity.readThread(handler);
            bReadThreadGoing = true;
            read_thread.start();
            iavailable = 0;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Opened with the link down: no reader was started and there is no device to tell.
        if (read_thread == null) return;
        // NO_SELECTION is sent before the reader is stopped. Clearing the flag ends its loop, and
        // the interrupt cuts its 50 ms sleep short.
        uartService.ftDev.write(uartService.NO_SELECTION);
        bReadThreadGoing = false;
        read_thread.interrupt();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has already run by now, so this sends NO_SELECTION again and repeats the stop.
        if (read_thread == null) return;
        uartService.ftDev.write(uartService.NO_SELECTION);
        bReadThreadGoing = false;
        read_thread.interrupt();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also starts the main screen explicitly, after the default handling has finished
        // this activity.
        Intent intent_main = new Intent(getApplicationContext(),MainScreenActivity.class);
        startActivity(intent_main);
    }

    private class readThread extends Thread {
        Handler mHandler;

        readThread(Handler h) {
            mHandler = h;
            // Minimum priority, since the thread only polls and hands the bytes to the main
            // thread.
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            // Each pass sleeps 50 ms, then reads at most readLength bytes. For example, with 700
            // bytes queued it reads 512 now and 188 on the next pass.
            while(true == bReadThreadGoing) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // ignored; the loop condition decides whether to stop
                }
                // The queue count and the read that follows are done under a single lock on the
                // device object.
                synchronized(uartService.ftDev) {
                    iavailable = uartService.ftDev.getQueueStatus();
                    if (iavailable > 0) {
                        if(iavailable > readLength){
                            iavailable = readLength;
                        }
                        uartService.ftDev.read(readData, iavailable);
                        // Message what is 0 and arg1 is the byte count, which the handler uses as
                        // its loop bound.
                        Message msg = mHandler.obtainMessage(0, iavailable, 0);
                        Bundle bundle = new Bundle();
                        // The handler gets its own copy of the bytes read and their count, as the
                        // next poll reuses readData and iavailable.
                        bundle.putByteArray("Key2", Arrays.copyOf(readData, iavailable));
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    //endregion
}
