package com.eltetia.dibs.otp;

import app.otp.model.UserRecord;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.otp.util.UserDatabase;
import app.otp.util.OtpGenerator;
import app.otp.util.KeyCipher;

import com.eltetia.dibs.datapro.otp.R;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a time-based OTP for one user and redraws it every second with a progress bar for the
 * current minute.
 */
public class OTPActivity extends Activity {

	//---- User stuff
	// User id
	String userId = ""; 

	private UserDatabase userDb;
	UserRecord user = null;
	
	// User seed to generate OTP on
	String seed = "";

	/**
	 * Length of one OTP period in milliseconds. The counter advances once per minute.
	 */
	String key = "",  periodMillis = "60000";
	Date currentTime = null; 
	
	int secondOffset = 0, seconds = 0;

	
	// Counter values
	BigInteger counter = new BigInteger("0");

	String hexCounter = "0", statusText = "0";
	TextView userLabel = null, otpView = null, countdownView = null;
	String otpCode = "";
	
	private Timer refreshTimer;
	private ProgressBar progressBar;

	/**
	 * Runs on the UI thread each second. It regenerates the OTP when the minute counter changes and
	 * otherwise only moves the progress bar.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			
			// - - - DATE FUNCTIONS - - -
			
			currentTime = Calendar.getInstance().getTime();
			
			// - - - timer functions - - -
			seconds = currentTime.getSeconds();
			// Date.getSeconds can return up to 61 to allow for leap seconds.
			if(seconds>60)
				secondOffset = seconds-60;
			
			secondOffset *= 1000;
			
			// Counter is whole minutes since the epoch. For example, 120000 ms divided by 60000
			// gives 2, which is "0000000000000002" after padding to 16 hex digits.
			counter = new BigInteger("0" + currentTime.getTime() );
			counter = counter.divide(new BigInteger( periodMillis ));
			
			// Convert to hex
			String shownCounter = hexCounter;
			hexCounter = counter.toString(16);

			// Pad hex Start
			while(hexCounter.length()<16)
				hexCounter = "0"+hexCounter;

			int progVal = seconds;
			if(progVal>=60)
				progVal-=60;
			
			
			// The counter changes only at a minute boundary. A late tick can skip second zero, so
			// the code is regenerated whenever the counter differs from the shown code's.
			if(!hexCounter.equalsIgnoreCase(shownCounter)){
				// New period: regenerate the OTP
				otpCode = OtpGenerator.generateSixDigitOtp(key, hexCounter);
				// Display Plain OTP
				otpView.setText(otpCode);
				progressBar.setProgress(0);
			
			} else {
				// Spreads a minute across the bar. Second 1 gives (0+3)*3 = 9, second 30 gives 54
				// and second 59 gives 96.
				progressBar.setProgress( (progVal/2+3) * 3 );
			}
		}
	};

	private void refreshOtp() {
		// The timer fires on a background thread, but views may only be touched on the UI thread.
		runOnUiThread(refreshTask);
	}
	
	public void startOtp() {
	    
		// Get passed parameters
    	Bundle extras = getIntent().getExtras();
    	userLabel = (TextView) findViewById(R.id.user);
    	otpView = (TextView) findViewById(R.id.otp);
    	
		//pgbar
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setProgress(0);
    	
		// Get user id
    	userId = extras.getString("USERID");      //Check if empty
    	if(userId.trim().equals("")){
    		try{
    			startActivity(new Intent(this, MenuActivity.class));
    		}catch(Exception e){
    			System.out.println(e);
    		}
    	}

    	// Open DB 
    	userDb = new UserDatabase(this);

    	user = userDb.getUser(userId);
		
    	// Get seed
    	seed = user.getSeed();
    	
    	// Decrypt seed
    	SharedPreferences myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
    	String cipherKey = myPrefs.getString("UNo45", "");
    	
		try {
			// The key string stored under "UNo45" decrypts the user's seed.
			KeyCipher kc = new KeyCipher(cipherKey);
			key = kc.decrypt(seed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String deviceCode = myPrefs.getString("IMEI", "");
		// The stored "IMEI" string must have at least five characters or substring throws.
		// RegisterUserActivity stores ten.
		String deviceCodeStart = deviceCode.substring(0,5);
		String deviceCodeEnd = deviceCode.substring(deviceCode.length() - 5, deviceCode.length());
		// The OTP key is the last five device-code characters, then the decrypted seed, then the
		// first five.
		key = deviceCodeEnd + key + deviceCodeStart;
    	
    	// We force the counter to 0
    	counter = new BigInteger("0");
		
		// - - - DATE FUNCTIONS - - -
		
		currentTime = Calendar.getInstance().getTime();
		
		// - - - timer functions - - -
		seconds = currentTime.getSeconds();
		
		counter = new BigInteger("0" + currentTime.getTime());
		counter = counter.divide(new BigInteger( periodMillis ));
		
		// Convert to hex
		hexCounter = counter.toString(16).toUpperCase();

		// Pad hex
		while(hexCounter.length()<16)
			hexCounter = "0"+hexCounter;

		
		// Shows a code immediately instead of waiting for the first timer tick.
		otpCode = OtpGenerator.generateSixDigitOtp(key, hexCounter);
		otpView.setText(otpCode);
		
		
		String tmpUser = getString(R.string.text_otp_conf);
		userLabel.setText(tmpUser + " " + userId);
		
		refreshTimer = new Timer();
		// No initial delay, then once every 1000 ms.
		refreshTimer.schedule(new TimerTask() {
			public void run() {
				refreshOtp();
			}
		}, 0, 1000);
	}
		
	@Override
	public void onBackPressed(){ 
		finish(); 
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp);
        
        startOtp();
    }
	    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		userDb.close(); 
		
		// Turn refresher off
		refreshTimer.cancel();
		refreshTimer.purge();
		refreshTimer = null;
	}

	public void regOTPClickHandler(View view){
    	// Handle start OTP event
    	
    	try{
			startActivity(new Intent(this, MenuActivity.class));
			finish();
		}catch(Exception e){
			System.out.println(e);
		}
	}
    
}
