package uk.co.velsarex.proteus;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Barometric pressure dialog with an mmHg field and a feet field kept in step. EXPECT_CALBP_CHECKBP
 * waits for a "bp=" reply, EXPECT_CALBP_CONFIRM_BP and EXPECT_CALBP_CONFIRM_WCONFIG follow a write.
 */
public class CalBP extends CalBase implements android.view.View.OnClickListener {

	public static final String  TAG = "MantaCalBP";
		
	public CalBP(MainIntf main) {
		super(main);
	}

	private Dialog calbp_dlg = null;
	private Button bp_ok = null;
	private Button bp_cancel = null;
	private Button bp_check = null;
	private Button bp_get = null;
	private EditText bp_mmhg = null;
	private EditText bp_ft = null;
	/**
	 * Stops each watcher's setText on the other field from firing that field's watcher back.
	 */
	private boolean in_machine_edit = false;
	private String theBP = null;
	
	public void start() {
    	m.comm_state = MainIntf.EXPECT_CALBP_IDLE;

		calbp_dlg = new Dialog(m);
		calbp_dlg.setContentView(R.layout.bpdlg);
		calbp_dlg.setTitle("Set Barometric Pressure");
		
		bp_ok = calbp_dlg.findViewById(R.id.bp_ok);
		bp_ok.setOnClickListener(this);
		
		bp_cancel = calbp_dlg.findViewById(R.id.bp_cancel);
		bp_cancel.setOnClickListener(this);
		
		bp_check = calbp_dlg.findViewById(R.id.bp_check);
		bp_check.setOnClickListener(this);
		
		bp_get = calbp_dlg.findViewById(R.id.bp_get);
		bp_get.setOnClickListener(this);
		
		bp_mmhg = calbp_dlg.findViewById(R.id.bp_mmhg);
		bp_ft = calbp_dlg.findViewById(R.id.bp_ft);
		
		bp_mmhg.addTextChangedListener(new TextWatcher() { 
			@Override
			public void afterTextChanged(Editable s) { 
				if (in_machine_edit) return;
				in_machine_edit = true;
				
				// Try to read the BP in mmHg as a double
				boolean good = true;
				try {
					double val_mmhg = Double.parseDouble(s.toString());
					
					// Invert val_mmhg = 760 - 0.027436 * ft + 3.808e-07 * ft^2 using the quadratic formula
			 		double val_ft = (0.027436 - Math.pow(0.000752734 - (1.5232e-06 * ( 760 - val_mmhg)), 0.5)) / 7.616e-07;
			 	 
					// If there was an error, or value is out of range, flag the text as bad
			 		if (Double.isNaN(val_ft)) {
						good = false;
			 		} else {
			 			bp_ft.setText(String.format("%.0f", val_ft));
			 		}
					
				} catch (NumberFormatException nfe) { good = false; }
				// OK is enabled only while the last edited field parsed and converted.
				if (bp_ok != null) bp_ok.setEnabled(good);
				if (!good) bp_ft.setText("");
				
				in_machine_edit = false;
	        }
	        @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    });
		
		bp_ft.addTextChangedListener(new TextWatcher() { 
			@Override
			public void afterTextChanged(Editable s) { 
				if (in_machine_edit) return;
				in_machine_edit = true;
				
				// Try to read the BP in feet as a double
				boolean good = true;
				try {
					double val_ft = Double.parseDouble(s.toString());
		 			// Example: 1000 ft gives 0.381 - 27.436 + 760, which is about 733 mmHg.
		 			double val_mmhg = 3.808e-07 * Math.pow(val_ft, 2.0) - 0.027436 * val_ft + 760.0; 
		 			
		 			// If there was an error, or value is out of range, flag the text as bad
		 			if (Double.isNaN(val_mmhg)) {
						good = false;
		 			} else {
		 				bp_mmhg.setText(String.format("%.0f", val_mmhg));
		 			}
				} catch (NumberFormatException nfe) { good = false; }

				if (bp_ok != null) bp_ok.setEnabled(good);
				if (!good) bp_mmhg.setText("");

				in_machine_edit = false;
	        }
	        @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    });
		
		calbp_dlg.show();
	}
	
	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");
		
		switch (m.comm_state) {
		case MainIntf.EXPECT_CALBP_CHECKBP:
			int pos = line.indexOf("bp=");
			if (pos >= 0) { // Done
				m.comm_state = MainIntf.EXPECT_CALBP_IDLE;
				// The text after "bp=" goes into the mmHg field, and its watcher then fills in the
				// feet field.
				theBP = line.substring(pos+3);
				bp_mmhg.setText(theBP);
			}
			break;
		case MainIntf.EXPECT_CALBP_CONFIRM_BP:
			// After the bp write, the next line sends wconfig, and EXPECT_CALBP_CONFIRM_WCONFIG waits
			// for OK before closing the dialog.
			Log.i(TAG, "BP confirm");
			sendCommand("wconfig", MainIntf.EXPECT_CALBP_CONFIRM_WCONFIG);
			break;
		case MainIntf.EXPECT_CALBP_CONFIRM_WCONFIG:
			Log.i(TAG, "confirm_wconfig: " + line);
			if (line.contains("OK")) {
				getOut();
			}
			break;
		case MainIntf.EXPECT_CALBP_BP:
			sendCommand(m.scrollCommand(), MainIntf.EXPECT_DATA);
			break;
		}
		
	}
	
	public void getOut() {
		m.restartScroll();
		calbp_dlg.dismiss();
	}

	@Override
	public void onClick(View v)
	{
		if (v == bp_ok) {
			// Write the new BP to the Manta
			String newBP = bp_mmhg.getText().toString();
			sendCommand("bp " + newBP, MainIntf.EXPECT_CALBP_CONFIRM_BP);
		}
		else if (v == bp_cancel) {
			getOut();
		}
		else if (v == bp_check || v == bp_get)
		{
			if (v == bp_check) {
				sendCommand("bp", MainIntf.EXPECT_CALBP_CHECKBP);
			} else {
				sendCommand("bp bp", MainIntf.EXPECT_CALBP_CHECKBP);
			}
		}
	}

}
