/*
 * Holds a line-by-line text exchange with a device through m to list, download and delete its
 * files. getFileList sends DIR and gathers "name,size" lines until one containing "*" ends the
 * listing, then either shows the chooser dialog or sends a follow-up command. Download sends "gf",
 * gathers lines the same way until "*", and then saveLog writes them to a local file and opens
 * Review. Delete asks for confirmation and then sends "delete". file_list and full_list are kept
 * in the same order, so a position picked in the dialog indexes both.
 */
package uk.co.velsarex.proteus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists, downloads and deletes log files on the device. m.comm_state selects how each received
 * line is handled: EXPECT_DIR for the file list, EXPECT_FILE for file contents, and
 * EXPECT_DELETE_STATUS for delete status.
 */
public class Files extends CalBase implements View.OnClickListener {
	public static final String TAG = "MantaFiles";
	public Files(MainIntf _m) {
		super(_m);
	}
	public ArrayList<String> file_list = new ArrayList<String>();
	private ArrayList<String> full_list = new ArrayList<String>();
	private ArrayList<String> log_file = new ArrayList<String>();
	private String log_file_name="";
	/**
	 * The command sent once the listing ends, or null to show the chooser instead; getFileList
	 * sets it together with state_after_file_list.
	 */
	private String command_after_file_list = null;
	private int state_after_file_list = 0;
	private Dialog files_dlg = null;
	private Dialog confirm_delete_dlg = null;
	private ProgressDialog dir_progress = null;
	private ProgressDialog download_progress = null;

	public void start(){
		// A null command means the chooser dialog is shown after the listing.
		getFileList(null,0);
	}
	
	public void getFileList(String command_after,int state_after){
		command_after_file_list = command_after;
		state_after_file_list = state_after;
		// Dismissed in handleMessage when the "*" line arrives.
		dir_progress = ProgressDialog.show(m,"Downloading","Getting file list",true);	
		// Both lists are cleared so a new listing does not add to the previous one.
		file_list.clear();
		full_list.clear();
		m.sendCommandAfterPrompt("DIR", MainIntf.EXPECT_DIR);
	}
	
	@Override
	public void handleMessage(String line){
		Log.i(TAG,"Line Received ["+line+"]");
		String entry;
		switch(m.comm_state){
			case MainIntf.EXPECT_DIR:
				if (line.contains("*")){		
					for (String ss:file_list){
						Log.d(TAG,"file line: "+ss);
					}
					
					m.sleep();
					dir_progress.dismiss();
					if(command_after_file_list==null){
						chooseFile();
					}else {
						dir_progress.dismiss();
						m.sendCommand(command_after_file_list, state_after_file_list);
					}
					
				} else {
					entry = line;
					// A leading ">" prompt is stripped before the entry is parsed.
					if(line.indexOf(">")==0){
						entry = line.substring(1).trim();
					}
					if (entry.length()>0){
						// Each entry needs a comma, since fields[1] is read: "A.TXT, 1024" adds
						// A.TXT to file_list and "A.TXT [1024]" to full_list.
						String [] fields = entry.split(",");
						if (!fields[0].trim().equals("CAL.LOG")){ // exclude main log
							file_list.add(fields[0].trim());
							full_list.add(fields[0].trim()+" ["+fields[1].trim()+"]");
							// sort
							Collections.sort(file_list);
							// Both lists are sorted again after every entry. This comparator
							// orders full_list by the text before the first space, which matches
							// file_list's order as long as names contain no space.
							Collections.sort(full_list,new Comparator<String>() {
								@Override
								public int compare(String s, String s2) {
									String name,name2;
									int space = s.indexOf(" ");
									if (space>=0){
										name = s.substring(0, space);										
									} else name= s;
									space = s2.indexOf(" ");
									if(space>=0){
										name2 = s2.substring(0, space);										
									} else name2 = s2;
									return name.compareTo(name2);									
								}
							});
						}
					}				
					
				}
				break;
			case MainIntf.EXPECT_FILE:
				Log.d(TAG,"EXPECT_FILE got: "+line);
				if (line.contains("*")){
					for (String ss:log_file){
						Log.d(TAG,"log line: "+ss);
					}
					m.sleep();
					saveLog();					
				} else {
					entry = line;
					if(line.indexOf(">")==0){
						entry = line.substring(1).trim();
					}
					// Empty lines, including a bare prompt, are skipped.
					if (entry.length()>0){
						log_file.add(entry);						
					}				
				}
				break;
			case MainIntf.EXPECT_DELETE_STATUS:
				Log.d(TAG,"EXPECT_DELETE_STATUS got: "+line);
				// Lines matching neither text are ignored, and the state stays at EXPECT_DELETE_STATUS.
				if (line.contains("successfully deleted")) {
					Toast.makeText(m, "Successfully deleted", Toast.LENGTH_LONG).show();
					getOut();
				}
				if (line.contains("not found")) {
					Toast.makeText(m, "File not found", Toast.LENGTH_LONG).show();
					getOut();
				}
				break;
		}
	}

	private void chooseFile(){
		files_dlg = new AlertDialog.Builder(m).setTitle("Choose log file")
        .setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
            	ListView lw = ((AlertDialog)dlg).getListView();
                int pos = lw.getCheckedItemPosition();
                Log.d(TAG,"clicked Download, selected: "+pos);
                // The list starts with nothing checked, so pos is -1 until a file is picked, and
                // then nothing is sent. pos comes from full_list but indexes file_list.
                if (pos>=0){
                	downloadLog(file_list.get(pos));
                }
            }
        })
        .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
            	ListView lw = ((AlertDialog)dlg).getListView();
                int pos = lw.getCheckedItemPosition();
                Log.d(TAG,"clicked Delete, selected: "+pos);
                if (pos>=0){
                	confirmDelete(file_list.get(pos));
                }
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
            	getOut();
            }
        })
        .setSingleChoiceItems(new ArrayAdapter( m, android.R.layout.simple_list_item_single_choice, full_list),-1, null)
        .create();
		files_dlg.show();
	}
	
	/**
	 * The prompt text comes from a string resource formatted with the file name.
	 */
	private void confirmDelete(final String file) {				 
			confirm_delete_dlg = new AlertDialog.Builder(m).setTitle("Confirmation")
			.setMessage(m.getResources().getString(R.string.files_delete_from_manta,file))
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int which) {
											// The reply is handled in state EXPECT_DELETE_STATUS.
											sendCommand("delete "+file, MainIntf.EXPECT_DELETE_STATUS);
										}
									}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int which) {
											getOut();
										}
									}).create();
			confirm_delete_dlg.show();
	}

	
	

	public void getOut(){
		m.restartScroll();
		files_dlg.dismiss();
		
	}
	
	
	private void downloadLog(String log){
		Log.i(TAG,"downloadLog()");
		// Cleared so lines from an earlier download are not saved again.
		log_file.clear();
		log_file_name = log;

		download_progress = ProgressDialog.show(m,"Downloading",log,true);	
		sendCommand("gf "+log_file_name, MainIntf.EXPECT_FILE);	
	}
	
	private void saveLog(){
    	File toSave = Review.getLogFileForSaving(m,log_file_name);
    	boolean all_is_well = true;
    	try{
	    	// Truncates the file first; the writer below opens it again, also without appending.
	    	new FileOutputStream(toSave,false).close();
    		Writer out = new OutputStreamWriter(new FileOutputStream(toSave,false));
	    	// Each stored line is written with a "\n" ending.
	    	for (String ss:log_file){
				out.write(ss+"\n");
	    	}
			out.close();
    	}catch(IOException e){
    		all_is_well = false;
    	}
    	
		download_progress.dismiss();
		
		if (all_is_well){
			Toast.makeText(m, "Log succesfully saved",
					Toast.LENGTH_LONG).show();
	    	
			// fire up Review activity
	    	m.pause = false;
			Intent i = new Intent(m,Review.class);
			i.putExtra("logfile", log_file_name);
			m.startActivity(i);

		} else {
			Toast.makeText(m, "Could not save log file!",
					Toast.LENGTH_LONG).show();
		}
		
		// Runs on success and failure alike, so the chooser is closed either way.
		this.getOut();
		
	}
	
	
	@Override
	public void onClick(View v) {
	}
}
