/*
 * Runs a step-by-step calibration dialogue with the device. start() sends "cal <sensor>", and a
 * #TEXT1 line moves to EXPECT_CAL_TEXT2, where #TEXT2 is stored and #OPTION builds and shows a
 * dialog from parseOptions. Live #DATA readings then fill that dialog. Each button press sends a
 * reply and returns to EXPECT_CAL_START for the next step, until a "Cal ... Done" or "Failed" line
 * shows the result and restarts scrolling. A "?!" reply makes handleMessage resend last_sent_cmd.
 */
package uk.co.velsarex.proteus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Drives the device's "cal <sensor>" dialogue. EXPECT_CAL_START waits for TEXT1 or a result,
 * EXPECT_CAL_TEXT2 for TEXT2 and OPTION, EXPECT_CAL_DATA shows live #DATA, EXPECT_CAL_TOCALBP waits
 * for the prompt after a BP exit, and EXPECT_CAL_ERROR_END waits for a prompt.
 */
public class Calibrate extends CalBase  implements android.view.View.OnClickListener {

	public Calibrate(MainIntf main) {
		super(main);
	}
		
	public static final String  TAG = "MantaCalibrate";
	
	/**
	 * Set when TEXT1 carries a bracketed value; it keeps the value field visible and read-only
	 * even without VAL.
	 */
	private boolean isSRFTime = false;

	private Dialog cal_dlg = null;
	private EditText cal_value = null;
	private TextView cal_reading = null;	
	private Button cal_dlg_btn_0 = null;
	private Button cal_dlg_btn_1 = null;
	private Button cal_dlg_btn_2 = null;
	private Button cal_dlg_btn_3 = null;
	
	private Button ok_button = null;
	private boolean firstError;
	
	public String sensor;
	public int help_index;
	public boolean has_val;

	public String text1;
	public String text2;
	public String options;
	public String btn_0_text, btn_1_text, btn_2_text, btn_3_text;
	
	String[] help_texts = null;
	
	public void start(String sensor_name) {
		
		sensor = sensor_name;
		m.sleep();
		sendCommand("cal " + sensor, MainIntf.EXPECT_CAL_START);
		
	}

	/**
	 * Splits options on spaces, and "Quit" alone leaves only button 3. Otherwise an optional
	 * leading VAL (value entry needed) or BP (extra BP button) shifts the tokens by one, the next
	 * token is "Help<n>", and the two after it become buttons 2 and 3, so at least three tokens
	 * must follow the prefix. Example: "VAL Help3 OK Quit" gives has_val true, help_index 3, and
	 * buttons "OK" and "Quit".
	 */
	public void parseOptions()
	{
		Log.i(TAG, "Cal Options " + options);
		
		if (options.equals("Quit")) {
			btn_3_text = "Quit";
			btn_0_text = btn_1_text = btn_2_text = "";
			return;
		}
		
		btn_1_text = "Help";
		String opts[] = options.split(" ");
		int optstart = 0;
		if (opts[0].trim().equals("VAL")) {
			has_val = true;
			optstart = 1;
		} else {
			has_val = false;
		}
		if (opts[0].trim().equals("BP")) {
			btn_0_text = "BP";
			optstart = 1;
		} else {
			btn_0_text = "";
		}

		// Help index follows the "Help" prefix
		help_index = Integer.parseInt(opts[optstart].substring(opts[optstart].indexOf("Help") + 4));
		
		btn_2_text = opts[optstart + 1].trim();
		btn_3_text = opts[optstart + 2].trim();
		
	}
		
	@Override
	public void handleMessage(String line) {
		
		Log.i(TAG, "Line Received [" + line + "]");
		
		// We need to make sure we only have one resend per line, if we get two '?!' indications we must ignore one of them
		if (line.indexOf("?!") >= 0)
		{
			// firstError starts false, so a "?!" before any other line resends at once. After any
			// other line it is true, so the first "?!" is dropped and clears it, a second
			// consecutive "?!" resends, and so does each one after it until a normal line arrives.
			if (firstError) {
				firstError = false;
				return;
			}
			Log.i(TAG, "Need to Resend");
			// Written straight to the link, bypassing sendCommand, so comm_state stays as it is;
			// last_sent_cmd already ends with "\r".
			m.bt.write(last_sent_cmd.getBytes());
			return;
		}
		firstError = true;

		switch (m.comm_state) {

		case MainIntf.EXPECT_CAL_START:
			int pos = line.indexOf("#ERROR");
			if (pos >= 0) {
				// Skips "#ERROR" and the two characters after it; comm_state is left unchanged.
				String error_str = line.substring(pos+8);
				new AlertDialog.Builder(m)
				.setTitle("Calibration error")
				.setMessage(error_str)
				.setPositiveButton("Cancel", null)
				.show();

				m.restartScroll();
			} else if (line.indexOf("Cal") >= 0 && (line.contains("Failed") || line.contains("Done"))) {
				boolean fail = line.contains("Failed");
				// Result finished; the device may send it before any calibration dialog was shown
				if (cal_dlg != null) cal_dlg.dismiss();
				cal_reading = null;

				final AlertDialog calresult = new AlertDialog.Builder(m)
				.setTitle("Calibration Result")
				.setMessage(line)
				.setPositiveButton("Done", null)
				.create();
				// A success closes itself after 2000 ms through the main handler, while a failure
				// stays until dismissed; the catch covers a dialog that is already gone.
				if (!fail) {
					m.handler.postDelayed(new Runnable () {
						public void run() {
							try { calresult.dismiss(); } catch (Exception e) {}
						}
					}, 2000);
				}
				calresult.show();

				m.restartScroll();
			} else {
				pos = line.indexOf("#TEXT1");
				if (pos >= 0) {
					// Text begins two characters after the six-letter tag, as with #TEXT2 below;
					// "#OPTION" skips two characters after its seven letters and is trimmed.
					text1 = line.substring(pos+8);
					m.comm_state = MainIntf.EXPECT_CAL_TEXT2;
					if (text1.contains("ERROR:")) {
						text2 = "";
						handleMessage("Quit");
					}
				}
			}
			break;

		case MainIntf.EXPECT_CAL_ERROR_END:
			if (line.contains(">")) {
				m.restartScroll();
			}
			break;

		case MainIntf.EXPECT_CAL_TEXT2:
			pos = line.indexOf("#TEXT2");
			if (pos >= 0) {
				text2 = line.substring(pos+8);
			} else {
				
				pos = line.indexOf("#OPTION");
				if (pos >= 0) {

					options = line.substring(pos+9).trim();
					parseOptions();

					m.comm_state = MainIntf.EXPECT_CAL_DATA;

					// Show the calibrate dialog
					cal_dlg = new Dialog(m);
					cal_dlg.setContentView(R.layout.caldlg);
					cal_dlg.setTitle("Calibrating " + sensor);
					
					// Set up the calibration dialog text
					cal_value = cal_dlg.findViewById(R.id.cal_value);

					TextView label = cal_dlg.findViewById(R.id.cal_text1);
					isSRFTime = false;
					// A bracketed part is split out, so "Set time [12:00]" gives the label "Set
					// time " and a disabled field showing "12:00"; the "]" must come after the "["
					// for the substring to work.
					if (text1.contains("[")) {
						isSRFTime = true;
						String bracketed=text1.substring(text1.indexOf("[")+1,text1.indexOf("]"));
						text1=text1.substring(0,text1.indexOf("["));
						label.setText(text1);
						cal_value.setText(bracketed);
						cal_value.setEnabled(false);
						cal_value.setTextColor(Color.WHITE);
					} else {
						label.setText(text1);
						cal_value.setEnabled(true);
						cal_value.setTextColor(Color.BLACK);						
					}
					
					label = cal_dlg.findViewById(R.id.cal_text2);
					label.setText(text2);

					// And the calibration buttons
					cal_reading = cal_dlg.findViewById(R.id.cal_reading);
					
					cal_dlg_btn_0 = cal_dlg.findViewById(R.id.cal_btn_0);
					if (btn_0_text.length() == 0) {
						cal_dlg_btn_0.setVisibility(View.GONE);
					} else {
						cal_dlg_btn_0.setVisibility(View.VISIBLE);
					}
					cal_dlg_btn_0.setOnClickListener(this);
										
					cal_dlg_btn_1 = cal_dlg.findViewById(R.id.cal_btn_1);
					cal_dlg_btn_1.setText(btn_1_text);
					if (btn_1_text.length() == 0) cal_dlg_btn_1.setVisibility(View.INVISIBLE);
					cal_dlg_btn_1.setOnClickListener(this);
					
					cal_dlg_btn_2 = cal_dlg.findViewById(R.id.cal_btn_2);
					cal_dlg_btn_2.setText(btn_2_text);
					if (btn_2_text.length() == 0) cal_dlg_btn_2.setVisibility(View.INVISIBLE);
					cal_dlg_btn_2.setOnClickListener(this);
					
					cal_dlg_btn_3 = cal_dlg.findViewById(R.id.cal_btn_3);
					cal_dlg_btn_3.setText(btn_3_text);
					if (btn_3_text.length() == 0) cal_dlg_btn_3.setVisibility(View.INVISIBLE);
					cal_dlg_btn_3.setOnClickListener(this);

					// ok_button is whichever of buttons 2 and 3 reads "OK"; with VAL it stays
					// disabled until the field parses as a double.
					if (btn_2_text.equals("OK")) ok_button = cal_dlg_btn_2;
					else if (btn_3_text.equals("OK")) ok_button = cal_dlg_btn_3;
					else ok_button = null;
					
					if (ok_button != cal_dlg_btn_2) cal_dlg_btn_2.setEnabled(true);
					if (ok_button != cal_dlg_btn_3) cal_dlg_btn_3.setEnabled(true);
					
					if (ok_button != null)
					{
						if (has_val) ok_button.setEnabled(false);
						else ok_button.setEnabled(true);
					}
					
					if (has_val) {
						cal_value.setVisibility(View.VISIBLE);
						cal_value.addTextChangedListener(new TextWatcher() { 
							@Override
							public void afterTextChanged(Editable s) { 
								
								// Try to read the entered value as a double
								boolean good = true;
								try {
									Double.parseDouble(s.toString());
								} catch (NumberFormatException nfe) { good = false; }
								
								// Enable OK button if entered valued is good, disable if not
								if (ok_button != null) ok_button.setEnabled(good);
					        }
					        @Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					        @Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {}
					    });
					} else if (!isSRFTime) {
						cal_value.setVisibility(View.INVISIBLE);
					} else {
						cal_value.setVisibility(View.VISIBLE);
					}

					cal_dlg.show();

				}
			}
			break;

		case MainIntf.EXPECT_CAL_TOCALBP:
			// If we see a prompt, the BP cal has finished
			if (line.indexOf(">") >= 0) {
				cal_dlg.dismiss();
				cal_reading = null;
				// Put up the BP dialog
				m.startCalBP();
			}
			break;

		case MainIntf.EXPECT_CAL_DATA:
			if (line.contains("#DATA")) 
			{
				Log.d(TAG, "Cal Data: " + line);
				// Split at the first ':' and then on commas, and the fourth field is shown, so
				// "#DATA: a,b,c,d" shows "d"; fewer than four fields throws.
				String[] parts = line.split(":", 2);
				Log.d(TAG, "Cal Data: " + parts[0] + " - " + parts[1]);
				String[] values = parts[1].split(",");
				if (cal_reading != null) {
					cal_reading.setText(values[3]);
				}
			}
			break;
		}
		
	}

	@Override
	public void onClick(View v) 
	{
		
		String command = null;
		// Only buttons 2 and 3 send their text; button 1 shows help and button 0 handles BP below.
		if (v == cal_dlg_btn_2) command = btn_2_text;
		if (v == cal_dlg_btn_3) command = btn_3_text;
		if (command != null)
		{
			// Send the command 
			if (command.equals("Quit")) {
				// Quit sends "exit" and then a bare return. The second call's EXPECT_CAL_ERROR_END
				// is the state left for replies, and it restarts scrolling at the next prompt.
				sendCommand("exit", 0);
				sendCommand("\r", MainIntf.EXPECT_CAL_ERROR_END);
			} else if (command.equals("NO")) {
				sendCommand("cal", MainIntf.EXPECT_CAL_START);
			} else if (command.equals("OK")) {
				// "OK" and "No" both send the typed value, "NO" restarts with "cal", and any other
				// text is sent as it is; each waits in EXPECT_CAL_START for the next step.
				sendCommand(cal_value.getText().toString(), MainIntf.EXPECT_CAL_START);
			} else if (command.equals("No")) {
				sendCommand(cal_value.getText().toString(), MainIntf.EXPECT_CAL_START);
			} else {
				sendCommand(command, MainIntf.EXPECT_CAL_START);
			}
				
			cal_dlg.dismiss();
		}
		
		if (v == cal_dlg_btn_1) {
			// Help texts load once; help_index is 1-based, so index 3 shows the third entry and
			// anything out of range shows the default message.
			if (help_texts == null) help_texts = m.getResources().getStringArray(R.array.cal_help);
			String msg = "No help for this feature";
			if (help_index >= 1 && help_index <= help_texts.length) {
				msg = help_texts[help_index-1];
			}
			new AlertDialog.Builder(m)
				.setTitle("Cal " + sensor + " Help")
				.setMessage(msg)
				.setPositiveButton("OK", null)
				.show();
		}

		if (v == cal_dlg_btn_0) {
			if (btn_0_text.equals("BP")) {
				// Leaves calibration, and EXPECT_CAL_TOCALBP waits for the prompt before the BP
				// dialog opens.
				sendCommand("exit", 0);
				sendCommand("\r", MainIntf.EXPECT_CAL_TOCALBP);
			}
		}

		
	}


}
