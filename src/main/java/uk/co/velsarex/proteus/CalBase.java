package uk.co.velsarex.proteus;

/**
 * Base for calibration screens. Each command is passed to MainIntf together with the comm_state to
 * use for its replies, and kept in last_sent_cmd as sent, for a resend.
 */
public abstract class CalBase {

	public String last_sent_cmd = null;
	public MainIntf m;

	public CalBase(MainIntf main) {
		this.m = main;
	}
	
	public void sendCommand(String cmd, int new_comm_state) {
		last_sent_cmd = cmd.endsWith("\r") ? cmd : cmd + "\r";
		m.sendCommand(cmd, new_comm_state);
	}
	
	public abstract void handleMessage(String line);
  
}
