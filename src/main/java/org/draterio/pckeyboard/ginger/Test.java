/*
 * Drives the keyboard through scripted typing runs and records how long each run and each key
 * takes. A test starts with runTest, which reads settings and picks the expected text. onBeginTest
 * builds tap events from that text and starts the chain runTestByKeys → dispatchTouchEventKeys →
 * onFinishedSingleTest, which loops back into runTestByKeys until a time or run limit is reached.
 * Each run appends a line to TestLogs.txt, and onEndTest appends a summary. Separately,
 * startRecord/stopRecord capture real touch pairs through onTouchEvent. All of this state lives in
 * one shared instance created by init.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.wp.WPConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.draterio.pckeyboard.Keyboard;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.R;

/**
 * Singleton holder for the recording and test state; init must run before getInstance.
 */
public class Test {

	private static final String TAG = Test.class.getSimpleName();
	
	/**
	 * Value stored in the "keyboard_tester_mode" preference; it selects a fixed run count with
	 * rising speed.
	 */
	public static final String MODE_REGRESSION = "Auto-Regression Mode";
    /**
     * Default mode: runs repeat until a time limit passes, at a fixed speed.
     */
    public static final String MODE_KEYS_TIMER = "Test With Timer";
	
	private boolean iRecording = false;
	private boolean iRunningTest = false;
	/**
	 * Service used for preferences, resources, toasts and the package manager; replaced on each
	 * later init call.
	 */
	private InputMethodService iService;
	/**
	 * Copies of every touch event seen while recording; emptied when recording starts.
	 */
	private ArrayList<MotionEvent> iMotionEvents = new ArrayList<MotionEvent>();
	private long iStartRecordingTime;
	private long iRecordedTime;
	private long iStartTestingTime;
	/**
	 * Set to zero by runTest and not read in this class.
	 */
	private long iFirstTestCompareDuration;
	private long iMinTestingTime;
	private long iTotalTestingTime;
	private long iMaxTestingTime;
	
	/**
	 * Min/max fields use 0 as "not set yet", so the first sample always replaces them.
	 */
	private long iMinKeyResponseTime;
	private long iTotalKeyResponseTime;
	private long iMaxKeyResponseTime;
	private long iTotalKeysCount;
	private long iSlowKeyDurationCount;
	
	private long iMinWPResponseTime;
	private long iTotalWPResponseTime;
	private long iMaxWPResponseTime;
	private long iTotalWPCount;
	private long iSlowWPDurationCount;

	/**
	 * Typing speed in keys per minute; iDelayBetweenKeys is derived from it.
	 */
	private double iSpeed = 1;
	private double iSpeedStep = 0.5;
	/**
	 * Text a run is expected to produce; a run counts as good when the editor text equals it,
	 * ignoring case.
	 */
	private String iCurrentLanguageText = "";
	/**
	 * Text that is actually typed by the test, so the keyboard's corrections must turn it into
	 * iCurrentLanguageText.
	 */
	private String iCurrentLanguageTextWithErrors = "";
	/**
	 * In regression mode this counts down once per run; in timer mode it keeps the configured
	 * number of minutes.
	 */
	private int numberOfTestsLeft = 0;
	private int goodResult = 0;
	private int badResult = 0;
	private boolean iAutoInc = false;
	
	/**
	 * True while the next recorded DOWN event should open a new Keys pair.
	 */
	private boolean waitingForDown = true;
	/**
	 * Tap pairs that get dispatched; holds recorded taps until onBeginTest replaces the list with
	 * keysRegression.
	 */
	private ArrayList<Keys> keys = new ArrayList<Keys>();
	private ArrayList<Keys> keysRegression = new ArrayList<Keys>();
	private Keys tempKey = new Keys();
	private final long intervalBetweenKeys = 35 /* ms */;
	private final long systemBenchmarkTime = 30; /* ms */
	/**
	 * Milliseconds between taps, e.g. 300 kpm gives round(60000 / 300) = 200 ms.
	 */
	private long iDelayBetweenKeys;

	private static final boolean RUN_GC_ON_EACH_SINGLE_TEST = false;
	private static final boolean CLEAR_CACHED_WP_DATA_ON_EACH_TEST = true;
	private String runMode = "";
	private long runTestTimeStamp = 0;
	/**
	 * 60 * 1000 = 60,000 ms, so each unit of numOfTimes in timer mode adds one minute to the
	 * limit.
	 */
	private final long HOUR = 60 * 1000; //millis

	/**
	 * Column separator for lines in TestLogs.txt.
	 */
	private final String seperator = ";";
	private final String REGRESSION_TEXT_EN = "Its always a pleasure speaking with you, let me know when you're in town.";
	private final String REGRESSION_TEXT_WITH_ERRORS_EN = "Its alwa apleas speakibg wotj tou, letbme know when youre in town.";
	private final String REGRESSION_TEXT_HE = "\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd. \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd.";
	private final String REGRESSION_TEXT_WITH_ERRORS_HE = "\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd. \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd.";
	private final String REGRESSION_TEXT_DE = "Stuur me een kopie van de noturen van de vergadering van vandaag.";
	private final String REGRESSION_TEXT_WITH_ERRORS_DE = "Stuurme eem jopir vannde noturen vsn de vergsd van vandag.";
	
	private static Test sInstance;
	/**
	 * Keyboard layout used to find key centers; set by runTest and shared through a static field.
	 */
	private static Keyboard iKeyboard;
	/**
	 * The first call creates the instance; later calls keep all test state and only swap the
	 * service.
	 */
	public static void init(InputMethodService aService) {
		if (sInstance == null)
			sInstance = new Test(aService);
		else
			sInstance.setInstance(aService);
	}
	
	public static boolean isInit() {
		return sInstance != null;
	}

	/**
	 * Throws instead of creating an instance, because no service would be available.
	 */
	public static Test getInstance() {
		if (sInstance == null)
			throw new NullPointerException("Did you forgot to call init for Test() class ?");

		return sInstance;
	}

	private Test(InputMethodService aService) {
		setInstance(aService);
	}

	private void setInstance(InputMethodService aService) {
		iService = aService;
	}
	
	/**
	 * Ignored while a recording is already running; otherwise it clears the editor and both
	 * recorded lists before accepting touches.
	 */
	public void startRecord() {
		if (iRecording == false) {
			cleanScreen();
			startRecordingMotion();
			startRecordingKeys();
			
			iRecording = true;
			
			ToastCentered.makeText(iService, "Start Typing", Toast.LENGTH_LONG).show();
		}
	}

	private void startRecordingMotion() {
		iMotionEvents.clear();
	}
    
	private void startRecordingKeys() {
		keys.clear();
		waitingForDown = true; 
	}

	/**
	 * Ends a recording and keeps the editor contents as the expected text for later comparison.
	 */
	public void stopRecord() {
		if (iRecording == true) {
			iRecording = false;
			
			InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
			if (ic != null) {
		        // Reads up to 5000 characters on each side of the cursor; when either side is
		        // empty, only the other side is kept.
		        CharSequence before = ic.getTextBeforeCursor(5000, 0);
		        CharSequence after = ic.getTextAfterCursor(5000, 0);
		        String text = "";
		        if (Utils.hasContent(before))
		        	text = before.toString();
		        if (Utils.hasContent(after))
		        	text = text + after.toString();
		        iCurrentLanguageText = text;
			}
			
			stopRecordKeys();
			stopRecordMotion();
			ToastCentered.makeText(iService, "Finished recording.\nPress the 'G' Button to start test.", Toast.LENGTH_LONG).show();
		}
	}
	
	private void stopRecordMotion() {
		// Measures from the first recorded event (set in onTouchEvent) to now.
		iRecordedTime = System.currentTimeMillis() - iStartRecordingTime;
	}
	
	/**
	 * Only logs the recorded pairs; it assumes every pair has both mDown and mUp set.
	 */
	private void stopRecordKeys() {
		Log.d(TAG, "Record finished. number of keys: " + keys.size());
		for (Keys k : keys)
			Log.d(TAG, "key down: " + k.mDown.getEventTime() + "key up: " + k.mUp.getEventTime());
	}
	
    public boolean isTestRunning() {
        return iRunningTest;
    }
	
	/**
	 * Does nothing unless the "keyboard_tester_enable" preference is on, so the toggle cannot
	 * start a recording while testing is disabled.
	 */
	public void toggleRecord() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(iService);
        boolean isEnabled = sp.getBoolean("keyboard_tester_enable", iService.getResources().getBoolean(R.bool.default_keyboard_tester_enable));
        if (isEnabled == false)
        	return;

		if (iRecording)
			stopRecord();
		else
			startRecord();
	}
	
	/**
	 * Acts as a start/stop switch: a call made while a test is running ends the whole process with
	 * System.exit(0). A call made while idle reads the preferences, resets the result counts and
	 * starts a test.
	 */
	public void runTest(View aInputView, Keyboard keyboard){
		if (iRunningTest)
		{
			iRunningTest = false;
			System.exit(0);
		}
		else
		{
			// The layout must be stored before onBeginTest, since createRegressionKeysFromString
			// reads it.
			iKeyboard = keyboard;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(iService);
	        boolean isEnabled = sp.getBoolean("keyboard_tester_enable", iService.getResources().getBoolean(R.bool.default_keyboard_tester_enable));
	        if (isEnabled == false)
	        	return;
	        // Keeps the screen on so a long run is not cut short by the display sleeping.
	        aInputView.setKeepScreenOn(true);
			iFirstTestCompareDuration = 0l;
	        iAutoInc = sp.getBoolean("keyboard_tester_inc_speed", iService.getResources().getBoolean(R.bool.default_keyboard_tester_inc_speed));
	        goodResult = 0;
	        badResult = 0;

	        runMode = sp.getString("keyboard_tester_mode", MODE_KEYS_TIMER);
	        // Must run before onBeginTest, which builds taps from iCurrentLanguageTextWithErrors.
	        setLanguage();
	        onBeginTest(sp, aInputView);
		}
	}
	/**
	 * Maps the input language to a pair of texts: "he" or anything starting with "iw" picks the HE
	 * pair, any "en*" picks the EN pair, and only an exact "de" picks the DE pair. Any other
	 * language leaves the previous texts unchanged, for example those kept by stopRecord.
	 */
	private void setLanguage() {
		Log.d(TAG,"language: " + LatinIME.getInstance().getInputLanguage());
		String currentLang = LatinIME.getInstance().getInputLanguage().trim().toLowerCase();
		if (currentLang != null){
			if (currentLang.equalsIgnoreCase("he") || currentLang.startsWith("iw")){
				iCurrentLanguageText = REGRESSION_TEXT_HE;
				iCurrentLanguageTextWithErrors = REGRESSION_TEXT_WITH_ERRORS_HE;
			}
			else if (currentLang.equalsIgnoreCase("en") || currentLang.startsWith("en")){
				iCurrentLanguageText = REGRESSION_TEXT_EN;
				iCurrentLanguageTextWithErrors = REGRESSION_TEXT_WITH_ERRORS_EN;
			}
			else if (currentLang.equalsIgnoreCase("de")){
				iCurrentLanguageText = REGRESSION_TEXT_DE;
				iCurrentLanguageTextWithErrors = REGRESSION_TEXT_WITH_ERRORS_DE;
			}
		}
	}

	/**
	 * Turns each character into a tap at the center of the first key whose label matches it,
	 * ignoring case; a space maps to the space key. Characters with no matching key are skipped,
	 * so the list can be shorter than the sentence. Example: a key at x=100, width=50, y=200,
	 * height=80 gives the tap point (125, 240).
	 */
	private void createRegressionKeysFromString(String sentence) {
		keysRegression = new ArrayList<Keys>();
		keysRegression.clear();
		List<Keyboard.Key> keys = iKeyboard.getKeys();
		for (int i = 0; i < sentence.length(); i++){
			String c = String.valueOf(sentence.charAt(i));
			boolean spaceFlag = false;;
			if (c.equals(" ")){
				spaceFlag = true;
			}
			
			for (Keyboard.Key key : keys) {
				if (c.equalsIgnoreCase(String.valueOf(key.label))){
					int x = key.x + (key.width/2);
					int y = key.y + (key.height/2);
					keysRegression.add(createKey(x,y,sentence.charAt(i)));
					break;
				}
				else if(spaceFlag && key.isSpaceKey()){
					int x = key.x + (key.width/2);
					int y = key.y + (key.height/2);
					keysRegression.add(createKey(x,y,sentence.charAt(i)));
					break;
				}
			}
		}
	}
	
	/**
	 * Builds a DOWN/UP pair at one point, with down time, event time and meta state all 0; the
	 * char is kept only for reference.
	 */
	private Keys createKey(int x, int y, char ch) {
		Keys temp = new Keys();
		temp.mDown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		temp.mUp = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
		temp.mChar = ch;
		return temp;
	}

	/**
	 * One recorded or generated tap: a DOWN event, its matching UP event, and optionally the
	 * character it stands for.
	 */
	private class Keys { 
		MotionEvent mDown;
		MotionEvent mUp;
		char mChar;
		
		private Keys(MotionEvent iDown, MotionEvent iUp) {
			mDown = iDown;
			mUp = iUp;
		}
		private Keys() {
		}
	}

	/**
	 * Starts or continues a series of runs. It ends the series and writes the summary when a fresh
	 * start comes in while a test is running, when regression runs are used up, or when timer mode
	 * has passed runTestTimeStamp + numOfTimes minutes. Example: with 10, a timer series stops at
	 * the first check after 600,000 ms.
	 */
	private void runTestByKeys(View aInputView, int numOfTimes, boolean reRun) {
		if(((iRunningTest && !reRun) || ((!runMode.equals(MODE_KEYS_TIMER) && numOfTimes <= 0) || (runMode.equals(MODE_KEYS_TIMER) && runTestTimeStamp+(numOfTimes*HOUR) < System.currentTimeMillis())))){
			Log.d(TAG,"runTestByKeys() - finished!");
			iRunningTest = false;
			
			onEndTest(aInputView);
		}else{
			Log.d(TAG,"runTestByKeys()");
			iRunningTest = true;
			numberOfTestsLeft = numOfTimes;
			cleanScreen();
			// Writes a "<counter>: " prefix before the typed text; writeLog later cuts off exactly
			// this prefix.
			if (runMode.equals(MODE_KEYS_TIMER)  || runMode.equals(MODE_REGRESSION)){
				InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
				ic.commitText(counter+": ", 0);
				counter++;
			}
			// A fresh start truncates the log and writes its header; a rerun keeps appending
			// instead.
			if (!reRun){
				clearFile();
			}else if (iAutoInc){
				iSpeed += iSpeedStep;
				iDelayBetweenKeys = Math.round(60000.0 / iSpeed);
			}
			dispatchTouchEventKeys(0, aInputView);
		}
	}

	int keyCount;
	long keyDownUpStartTime;
	long keyDownUpTook;
	
	/**
	 * Posts one tap per call on the view's message queue and schedules the next index from inside
	 * the Runnable. This keeps taps in order without blocking, and lets the keyboard handle each
	 * tap before the next one. Reaching keys.size() ends the run.
	 */
	private void dispatchTouchEventKeys(final int i, final View view){
		if (i == keys.size()) {
			onFinishedSingleTest(view);
		} else {
			long delay = 0;
			// The first tap is posted with no delay and starts the run timer.
			if (i <= 0) {
				onStartSingleTest(view);
				keyCount = 0;
			} else {
				// Subtracts the time the previous dispatch took so taps keep their pace, e.g. 200
				// - 12 = 188 ms.
				delay = iDelayBetweenKeys - keyDownUpTook;
			}
			keyCount++;
			keyDownUpStartTime = System.currentTimeMillis();
			view.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					long startTime = System.currentTimeMillis();
					// the last key is not dispatched
					if (i != keys.size() - 1) {
						Keys key = keys.get(i);
						// Marks the index of the key about to be handled; onFinishedHandleKey
						// reports an index and a duration for a key.
						LatinIME.startMeasureKeyDurationWithKeyIndex(i);
						view.dispatchTouchEvent(key.mDown);
						view.dispatchTouchEvent(key.mUp);
					}

					keyDownUpTook = System.currentTimeMillis() - startTime;
					dispatchTouchEventKeys(i+1, view);
				}
			}, delay);
		}
	}

	/**
	 * Adds one key's timing to the totals. The time spent in the WP call is split out, so a key
	 * counts as slow only when its remaining time exceeds SLOW_CALL_DURATION. Example: 130 ms
	 * total with 40 ms WP gives 90 ms, which is not slow.
	 */
	public void onFinishedHandleKey(long aKeyDuration, int aKeyIndex, char aKeyChar) {
		// Reads the duration of the last WP call, so this expects that call to belong to the same
		// key.
		long wpDuration = WPConnector.getsLastWPCallDuration();
		// keyboard handling time without the WP call
		long keyboardKeyHandling = aKeyDuration - wpDuration;
		Log.i(TAG, "[" + aKeyIndex + "] key=" + aKeyChar + " keyDuration=" + aKeyDuration + " wpDuration=" + wpDuration);
		
		if ((iMinKeyResponseTime == 0) || (iMinKeyResponseTime > aKeyDuration))
			iMinKeyResponseTime = aKeyDuration;
		if ((iMaxKeyResponseTime == 0) || (iMaxKeyResponseTime < aKeyDuration))
			iMaxKeyResponseTime = aKeyDuration;

		if (keyboardKeyHandling > SLOW_CALL_DURATION)
			iSlowKeyDurationCount++;

		iTotalKeyResponseTime += aKeyDuration;
		iTotalKeysCount++;

		if (CLEAR_CACHED_WP_DATA_ON_EACH_TEST) {
			// Keys whose WP duration is 0 are left out of the WP statistics, so the WP counts can
			// be lower than iTotalKeysCount.
			if (wpDuration != 0) {
				if ((iMinWPResponseTime == 0) || (iMinWPResponseTime > wpDuration))
					iMinWPResponseTime = wpDuration;
				if ((iMaxWPResponseTime == 0) || (iMaxWPResponseTime < wpDuration))
					iMaxWPResponseTime = wpDuration;
				
				if (wpDuration > SLOW_CALL_DURATION)
					iSlowWPDurationCount++;
				
				iTotalWPResponseTime += wpDuration;
				iTotalWPCount++;
			} else {
				Log.w(TAG, "wp duration is zero! Spare this key.");
			}
		} else {
			Log.w(TAG, "http duration present but not capturing data since CLEAR_CACHED_WP_DATA_ON_EACH_TEST is false");
		}
	}

	/**
	 * Commits a space and then deletes up to 5000 characters around the cursor, which empties the
	 * editor even when it held no text.
	 */
	private void cleanScreen(){
		InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
		if (ic != null) {
			ic.commitText(" ", 0);
			ic.deleteSurroundingText(5000, 5000);
		}
	}
	
	/**
	 * While recording, stores a copy of every event and pairs the first DOWN with the next UP into
	 * one Keys entry. MOVE events and repeated DOWNs in between do not change the pair.
	 */
	public void onTouchEvent(MotionEvent me){
		if (iRecording == true) {
			// The time of the first recorded event becomes the start of the recording.
			if (iMotionEvents.isEmpty())
				iStartRecordingTime = System.currentTimeMillis();
			iMotionEvents.add(MotionEvent.obtain(me));
			
			
		if (waitingForDown){
			if (me.getAction() == MotionEvent.ACTION_DOWN){
				Log.d(TAG,"Down clicked. downtime:" + me.getDownTime() + ", eventT:" + me.getEventTime() + ", x:" + me.getX() + ", y:" + me.getY() + ", metaState:" + me.getMetaState());
				
				tempKey = new Keys();
				tempKey.mDown = MotionEvent.obtain(me);
				
				waitingForDown = false;
			}
		}else{
			if (me.getAction() == MotionEvent.ACTION_UP){
				Log.d(TAG,"up clicked. downtime:" + me.getDownTime() + ", eventT:" + me.getEventTime() + ", x:" + me.getX() + ", y:" + me.getY() + ", metaState:" + me.getMetaState());
				
				tempKey.mUp = MotionEvent.obtain(me);
				keys.add(tempKey);
				waitingForDown = true;
			}
		}
	
			
		
			
		}
	}
	/**
	 * Run number written as the prefix of each run; it already points to the next run by the time
	 * writeLog reads it.
	 */
	private int counter = 0;
	/**
	 * Highest total PSS seen in timer mode, in MB; reported in the summary.
	 */
	private double maxMem = 0;
	/**
	 * Builds one semicolon-separated result line from the editor text, shows it as a toast and
	 * appends it to the log. Timer lines hold counter, V/X, PSS in MB and run duration. Regression
	 * lines also hold the mismatch count, speed and typed text.
	 */
	private void writeLog(Context context) {
		InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
		if (ic != null){
			CharSequence before = ic.getTextBeforeCursor(5000, 0);
			if (before != null){
				String testOutput = before.toString();
				String res = "";
		        if (runMode.equals(MODE_KEYS_TIMER)){
		        	// Cuts String.valueOf(counter - 1).length()+2 characters, the width of the
		        	// "<counter>: " prefix written before counter++, e.g. 4 when it was 10.
		        	testOutput = testOutput.substring(String.valueOf(counter - 1).length()+2);
					res += counter;
					res += seperator + addDidSuccessToRes(testOutput);
				
					android.os.Debug.MemoryInfo memoryInfo = new android.os.Debug.MemoryInfo();
			        android.os.Debug.getMemoryInfo(memoryInfo);
			        // getTotalPss is in KB, so dividing by 1024.0 gives MB, e.g. 51200 KB is 50.00
			        // MB.
			        maxMem = Math.max(maxMem, memoryInfo.getTotalPss() / 1024.0);
					res += seperator + String.format("%.2f",memoryInfo.getTotalPss() / 1024.0);
					res += seperator + iStartTestingTime;
		        }
		        else if (runMode.equals(Test.MODE_REGRESSION)){
		        	// Cuts off the same "<counter>: " prefix as the timer branch.
		        	testOutput = testOutput.substring(String.valueOf(counter - 1).length()+2);
					res += addDidSuccessToRes(testOutput);
					res += seperator + numOfMismatch(testOutput);
					android.os.Debug.MemoryInfo memoryInfo = new android.os.Debug.MemoryInfo();
			        android.os.Debug.getMemoryInfo(memoryInfo);
			        res += seperator + String.format("%.2f",memoryInfo.getTotalPss() / 1024.0);
			        res += seperator + iStartTestingTime;
			        res += seperator + iSpeed;
			        res += seperator + testOutput;
		        }
				res += "\n";
				ToastCentered.makeText(iService, res, Toast.LENGTH_SHORT).show();
				writeToFile(res);
			}
		}
	}
	
	/**
	 * Returns "V" for a match and "X" otherwise, and updates the counts used by the success-rate
	 * summary.
	 */
	private String addDidSuccessToRes(String testOutput) {
		String s;
		if (testOutput.equalsIgnoreCase(iCurrentLanguageText)){
			s = "V";
			goodResult++;
		}else{
			s = "X";
			badResult++;
		}
		return s;
	}

	/**
	 * Timer mode writes averages, min/max values, slow-call percentages and device and app details
	 * to the log and a toast. Other modes write only the success rate, as an integer percent: 45
	 * good out of 60 gives 4500 / 60 = 75%.
	 */
	private void writeTestSummeryLog(View aInputView) {
		if (runMode.equals(MODE_KEYS_TIMER)){
			long timeToTest = System.currentTimeMillis() - runTestTimeStamp;
			long avgTimeToTest = iTotalTestingTime / counter;
			long avgKeyResponseTime = iTotalKeyResponseTime / iTotalKeysCount;
			long avgWPResponseTime = iTotalWPResponseTime / iTotalWPCount;
			
			// Splits the elapsed time into h:m:s, e.g. 3,725,000 ms gives 1:2:5.
			int seconds = (int) (timeToTest / 1000) % 60;
			int minutes = (int) ((timeToTest / (1000 * 60)) % 60);
			int hours = (int) ((timeToTest / (1000 * 60 * 60)) % 24);
			String time = seperator + hours + ":" + minutes + ":" + seconds + "[h:m:s]";
			
        	String message = iSpeed + " kpm test ended with "+counter+" Tests, Total duration of " + time + ", Max Mem Usage is " + maxMem;
        	// Expected run length is keys × delay, e.g. 70 keys at 200 ms gives 14,000 ms.
        	message += String.format("\nKeys tested amount: %d per %dms for a key. Single test should be over after %dms", iTotalKeysCount, iDelayBetweenKeys, keys.size() * iDelayBetweenKeys);
        	message += String.format("\nTest durations [min/avg/max]: %d,%d,%d", iMinTestingTime, avgTimeToTest, iMaxTestingTime);
        	message += String.format("\nKey response durations [min/avg/max]: %d,%d,%d", iMinKeyResponseTime, avgKeyResponseTime, iMaxKeyResponseTime);
        	message += String.format("\nWP response durations [min/avg/max]: %d,%d,%d", iMinWPResponseTime, avgWPResponseTime, iMaxWPResponseTime);
        	
        	if (CLEAR_CACHED_WP_DATA_ON_EACH_TEST) {
        		message += "\n\nSlow responses count (above " + SLOW_CALL_DURATION + "ms)";

        		// Percentages use floating point so a small count stays visible, e.g. 3 of 120
        		// gives 2.5%.
        		double percent = (double) ((double) iSlowWPDurationCount / (double) iTotalWPCount * 100);
        		message += "\nWP count: " + iSlowWPDurationCount + ", percent " + percent + "%";

        		percent = (double) ((double) iSlowKeyDurationCount / (double) iTotalKeysCount * 100);
        		message += "\nKey count: " + iSlowKeyDurationCount + ", percent " + percent + "% (total keyboard without WP time)";
        	} else {
        		message += "\n\nQA is not included since CLEAR_CACHED_WP_DATA_ON_EACH_TEST is false";
        	}
        	
        	message += String.format("\n\nBattary level: %f", Utils.getBatteryLevel(aInputView.getContext()));
        	message += String.format("\nClear WP cache during test: %s", String.valueOf(CLEAR_CACHED_WP_DATA_ON_EACH_TEST));
        	message += String.format("\nTested in host app: " + KeyboardController.getInstance().getEditorInfo().getInfo().packageName);
        	message += String.format("\nTested in host app version code: " + getAppVersionCode(KeyboardController.getInstance().getEditorInfo().getInfo().packageName));
        	message += String.format("\n* Ginger app version: v" + Pref.getPref().getAppVersion() + " ("  + Pref.getPref().getAppVersionCode() + ")");

        	message += String.format("\nDBG flag is: %s", "OFF (ok)");
        	Log.d(TAG, message);
        	writeToFile("\n" + message);
        	ToastCentered.makeText(aInputView.getContext(), message, Toast.LENGTH_LONG).show();
		}
		else {
			writeToFile("\nTest ended with "+ goodResult + " good results \nout of " + (badResult+goodResult) + " tries.\nSuccess rate is " + (goodResult * 100)/(goodResult + badResult) + "%") ;
		}
	}
    
    /**
     * Returns 0 when the package cannot be looked up or anything else is thrown.
     */
    private int getAppVersionCode(String packageName) {
        int i = 0;
        try {
            PackageInfo packageInfo = iService.getPackageManager().getPackageInfo(packageName, 0);
            i = packageInfo.versionCode;
        } catch (Throwable e) {
        }
        return i;
    }

	/**
	 * For equal lengths it counts differing positions, case-sensitively; otherwise it returns only
	 * the length difference. Example: 70 vs 73 characters gives 3, whatever the content.
	 */
	private int numOfMismatch(String testOutput) {
		int counter = 0;
		if (testOutput.length() == iCurrentLanguageText.length()){
			for (int i = 0; i < testOutput.length() && i < iCurrentLanguageText.length() ; i++) {
				if (testOutput.charAt(i) != iCurrentLanguageText.charAt(i)){
					counter++;
				}
			}
		}else{
			counter = Math.abs(testOutput.length() - iCurrentLanguageText.length());
		}
		return counter;
	}

	/**
	 * Limit in ms above which a key's non-WP time, or a WP call, counts as slow.
	 */
	private static final long SLOW_CALL_DURATION = 100l; // 100ms consider as slow.
	/**
	 * Appends to TestLogs.txt in the public Downloads folder and creates the folder first; a write
	 * error is only logged.
	 */
	private void writeToFile(String data) {
		try {
			String baseFolder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toString();
		    File file = new File(baseFolder + File.separator + "TestLogs.txt");
		    file.getParentFile().mkdirs();
		    FileOutputStream fos = new FileOutputStream(file, true);
		    fos.write(data.getBytes());
		    fos.flush();
		    fos.close();
		}
		catch (IOException e) {
		    Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

	/**
	 * Deletes the old log and writes a header whose columns match the lines writeLog produces for
	 * the current mode.
	 */
	private void clearFile() {
		String baseFolder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toString();
		File file = new File(baseFolder + File.separator + "TestLogs.txt");
		file.delete();
		if (runMode.equals(MODE_KEYS_TIMER)){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(iService);
			// The timer header takes the device name and the configured number of minutes from the
			// same preference that sets the time limit.
			String extra = Build.MANUFACTURER + " " + Build.MODEL + "," + " " + sp.getString("keyboard_tester_num_of_tests", "NA") + " minute";
			writeToFile("Counter"+seperator+"Success"+seperator+"Memory"+seperator+"TestDuration"+seperator+extra+"\n");
		}else if(runMode.equals(MODE_REGRESSION)){
			writeToFile("Success"+seperator+"NumOfMismatch"+seperator+"Memory"+seperator+"TestDuration"+seperator+"KPM"+seperator+"Text"+seperator+REGRESSION_TEXT_WITH_ERRORS_EN+"\n");
		}
	}

	/**
	 * Sets speed, taps and limits for the chosen mode, resets all statistics and starts the first
	 * run. Timer mode uses the preference speed (default 300 kpm) and the preference count as
	 * minutes. Regression mode ignores the preference count and always does 60 runs, starting at
	 * 350 kpm and adding 5 each run.
	 */
	private void onBeginTest(SharedPreferences sp, View aInputView) {
		int numOfTimes = Integer.valueOf(sp.getString("keyboard_tester_num_of_tests", "10"));
		if (runMode.equals(MODE_KEYS_TIMER)){
			counter = 0;
			iAutoInc = false;
			iSpeed = Integer.valueOf(sp.getString("keyboard_tester_speed_kpm", "300"));
			// keys per minute to milliseconds per key
			iDelayBetweenKeys = Math.round(60000.0 / iSpeed);
			// A "." is appended to the typed text; when it maps to a key it is the last entry,
			// which dispatchTouchEventKeys never taps.
			createRegressionKeysFromString(iCurrentLanguageTextWithErrors + ".");
			// In either mode this replaces any recorded taps, which are used only when runMode
			// matches neither mode.
			keys = keysRegression;
			runTestTimeStamp = System.currentTimeMillis();
		}else if (runMode.equals(MODE_REGRESSION)){
			iSpeed = 350;
			iDelayBetweenKeys = Math.round(60000.0 / iSpeed);
			iAutoInc = true;
			iSpeedStep = 5;
			numOfTimes = 60;
			createRegressionKeysFromString(iCurrentLanguageTextWithErrors + ".");
			keys = keysRegression;
			runTestTimeStamp = System.currentTimeMillis();
		}
		iTotalTestingTime = 0;
		iMinTestingTime = 0;
		iMaxTestingTime = 0;
		iTotalKeyResponseTime = 0;
		iMinKeyResponseTime = 0;
		iMaxKeyResponseTime = 0;
		iTotalKeysCount = 0;
		iSlowKeyDurationCount = 0;
		iTotalWPResponseTime = 0;
		iMinWPResponseTime = 0;
		iMaxWPResponseTime = 0;
		iTotalWPCount = 0;
		iSlowWPDurationCount = 0;
		runTestByKeys(aInputView, numOfTimes, false);
	}

	private void onEndTest(View aInputView) {
		writeTestSummeryLog(aInputView);
	}

	private void onStartSingleTest(View view) {
		iStartTestingTime = System.currentTimeMillis();
	}

	/**
	 * Turns iStartTestingTime from a start time into this run's duration, minus a fixed 1000 ms,
	 * and writeLog logs that duration. It then clears the personal vocabulary before the next run
	 * and starts the next run through runTestByKeys.
	 */
	private void onFinishedSingleTest(View view) {
		iStartTestingTime = System.currentTimeMillis() - iStartTestingTime - 1000;
		iTotalTestingTime += iStartTestingTime;
		if ((iMinTestingTime == 0) || (iMinTestingTime > iStartTestingTime))
			iMinTestingTime = iStartTestingTime;
		if ((iMaxTestingTime == 0) || (iMaxTestingTime < iStartTestingTime))
			iMaxTestingTime = iStartTestingTime;

		WPConnector.getInstance().clearPersonalVocab();
		// Only regression runs count down; the timer mode's limit depends on elapsed time instead.
		if (runMode.equals(MODE_REGRESSION))
			numberOfTestsLeft--;
		writeLog(view.getContext());
		runTestByKeys(view, numberOfTestsLeft, true);
	}

}
