/*
 * Runs a guided swipe-typing test. For the active keyboard language it reads sentences from a
 * matching asset file, shows the expected next word, and records each word or key the keyboard
 * produces. A TextWatcher turns every edit into entries in two parallel lists, rebuilds the field
 * from them, then updates the prompt and the buttons. Next appends the sentence's swipe data to a
 * growing result; after the last sentence the result is written to Downloads and mailed. The
 * activity registers itself with LatinKeyboardView and the Ginger adapter only between onStart and
 * onStop, and onKeyboardLanguageChanged is the public entry point for language switches.
 */
package org.draterio.pckeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.internal.utils.AssetsIndex;
import com.evvofen.android.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

public class SwipeTestingActivity extends Activity{
	
	private static final boolean DBG = false;
	private static final String TAG = SwipeTestingActivity.class.getSimpleName();
	
	/**
	 * Recipient used in the mailto URI built by sendEmail.
	 */
	private static final String EMAIL_ACCOUNT = "swipe-tester@mail.example";
	
	private static final String SUFFIX_FILE_NAME = ".txt";
	/**
	 * Asset folder holding one sentence file per language, named language plus ".txt"; the output
	 * file in Downloads reuses that same name.
	 */
	private static final String FILES_FOLDER_SOURCE = "swipe_testing_lang";
	
	private TextView lblCurrentWord;
	private EditText txtSentence;
	private Button btnNext;
	private Button btnBack;
	
	/**
	 * One line per finished sentence, each line being the swipe-info entries joined together; only
	 * resetAllData empties it.
	 */
	private StringBuilder iResultSentences = null;  
	   
	private TextWatcher iTextWatcher;
	private String[] iTotalSentencesArray;
	private String[] iCurrentSentenceWords;
	/**
	 * Asset file names; isLanguageFileExistes matches exact names against this array.
	 */
	private String[] iLanguageTeastingArray;
	
	/**
	 * Index into iTotalSentencesArray of the sentence being typed.
	 */
	private int iSentencePosition = 0;
	/**
	 * Length of the field as last rebuilt from the display entries; handelAddedWords compares the
	 * new length to this to tell a swiped word from a single keypress.
	 */
	private int iLastTextLength = 0;
	
	/**
	 * Parallel lists with one entry per accepted word or key: swipe info is what gets saved,
	 * display text is what the field shows; every add and remove touches both, so their sizes
	 * match.
	 */
	private ArrayList<String> iCurrentWordsSwipeInfo = new ArrayList<String>();
	private ArrayList<String> iCurrentWordsForDisplay = new ArrayList<String>();
	
	
	/**
	 * Public Downloads directory with a trailing separator, so a file name can be appended
	 * directly.
	 */
	private String iFileSavingLoction = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator;
	
	private String iCurrentKBLanguage = "";
	/**
	 * Language the collected data belongs to; while it differs from iCurrentKBLanguage the watcher
	 * just blanks the field.
	 */
	private String iLastKBLanguageApproved = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_swipe_testing);
		
		lblCurrentWord = (TextView) findViewById(R.id.lblCurrentWord);
		txtSentence = (EditText) findViewById(R.id.txtSentence);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnBack = (Button) findViewById(R.id.btnBack);
		
		btnNext.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);
		
		iResultSentences = new StringBuilder();
		
		showKeyboard();
		
		
		iLanguageTeastingArray =  AssetsIndex.getInstance().list(FILES_FOLDER_SOURCE, true);
		if (iLanguageTeastingArray.length == 0)
		{
			showAlertError("No languages files exists");
		}
		else
		{
		
		
			iTextWatcher = new TextWatcher() {
				// beforeTextChanged stores how many characters are inserted and onTextChanged how
				// many are replaced; e.g. one key press gives after 1, before 0 (an add), and a
				// backspace gives 0 and 1 (a removal).
				private int iBefore = 0;
				private int iAfter = 0;
			    @Override
			    public void onTextChanged(CharSequence aChar, int aStart, int aBefore,int aCount)   {
			       //aBefore = the amount of character that are deleted
			    	iBefore = aBefore;
			    }

			    @Override
			    public void beforeTextChanged(CharSequence aChar, int aStart, int aCount,int aAfter) {
			    	iAfter =aAfter;
			    }

			    @Override
			    public void afterTextChanged(Editable s) {
				   
					   // With nothing collected yet, whatever language is current becomes the
					   // approved one, so no confirmation is needed before the first word.
					   if (iCurrentWordsSwipeInfo.size()==0)
					   {
						   iLastKBLanguageApproved = iCurrentKBLanguage;
					   }
						   
					   if (isLanguageFileExistes(iCurrentKBLanguage) && iLastKBLanguageApproved.equals(iCurrentKBLanguage))
					   {
						   String currentText =s.toString();
						   
						   if (iAfter > iBefore)//detect if user add a new character.
						   {
							   handelAddedWords(currentText);
						   }
						   else if (iBefore > iAfter)//check for last removed word.
						   {
							   // Only the last entry is dropped, however many characters were
							   // deleted; the field is then rebuilt from what remains.
							   removeLastWords();
						   }
						   
						   //replace the edit text we all data we have + the last one if we have.
						   setEditText(getText());
						   
						   setNextWord();
						    
					   	   setWidgetsVisibility();
					        
					        
					        // Taken after the rewrite so the next comparison starts from the
					        // displayed length.
					        iLastTextLength = getText().length();
					     }
					     else
					     {
					    	 setEditText("");
					     }
			    }

			};
			
			txtSentence.addTextChangedListener(iTextWatcher);
			
			 try 
			 {
				 // Any exception while querying the adapter shows a toast and finishes the
				 // activity.
				 iCurrentKBLanguage = getCurrentKeyboardName() + SUFFIX_FILE_NAME;
			 }
			 catch (Exception e) 
			 {
				Toast.makeText(this, "Please enable Ginger (Test) Keyboard and after set it on input method.", Toast.LENGTH_LONG).show();
				finish();
			 }
			 
			 
	    	btnNext.setOnClickListener(new View.OnClickListener() {
	    		
				@Override
				public void onClick(View aV) {
					// Each entry already ends in a space, so the sentence becomes one
					// space-separated line.
					for (int i=0;i<iCurrentWordsSwipeInfo.size();i++)
					{
						iResultSentences.append(iCurrentWordsSwipeInfo.get(i).toString());
					}
					
					iResultSentences.append("\n");
					
					if (isOnLastSentence())
					{
						saveTextToFile(iResultSentences.toString());
						sendEmail();
					}
					else
					{
						showKeyboard();
						initVariables();
					}
				}
			});
	    	
	    	btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					btnBackPressed();
				}
			});
	    	
	    	findViewById(R.id.btnShowKeyboard).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					showKeyboard();
				}
			});
	    	
	    	// Without a sentence file for this language the widgets stay disabled until
	    	// onKeyboardLanguageChanged selects a language that has one.
	    	if (!isLanguageFileExistes(iCurrentKBLanguage))
	    	{
	    		setWidgetsEnabled(false);
	    	}
	    	else
	    	{
		    	try
		    	{
		    		iTotalSentencesArray =  readLines();
		    	}
		    	catch(IOException ex)
		    	{
		    		Log.e(TAG, "Error while reading file: ", ex);
		    	}
		    		
		    	if (iTotalSentencesArray != null && iTotalSentencesArray.length > 0)
		    	{
			    	// The first word of the first sentence is the initial prompt.
			    	iCurrentSentenceWords = iTotalSentencesArray[0].split(" ");
			    	lblCurrentWord.setText(iCurrentSentenceWords[0]);
		    	}
		    	else
		    	{
		    		showAlertError("A problem was detected while reading file.");
		    	}
		
			}
		}

	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Registered only while visible; onStop clears both references.
		LatinKeyboardView.setSwipeTestingActivity(this);
		
		if (GingerLatinIMEAdapter.getInstance() != null)
		{
			GingerLatinIMEAdapter.getInstance().setSwipeTestingActivity(this);
		}
			
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		LatinKeyboardView.setSwipeTestingActivity(null);
		
		if (GingerLatinIMEAdapter.getInstance() != null)
		{
			GingerLatinIMEAdapter.getInstance().setSwipeTestingActivity(null);
		}
		
	}
	
	/**
	 * Open and read failures are logged, not thrown: null comes back if the asset could not be
	 * opened, and a partial list if reading failed midway; only close() can throw. Callers treat
	 * null or empty as an error.
	 */
	private String[] readLines() throws IOException
	{
		List<String> tempLines = null;
		String line;
		InputStream inputStream = null;
		BufferedReader bufferd = null;
		
		try 
		{
			inputStream = getAssets().open(FILES_FOLDER_SOURCE + File.separator + iCurrentKBLanguage);
			bufferd =  new BufferedReader( new InputStreamReader(inputStream));
			tempLines = new ArrayList<String>();
			while ((line = bufferd.readLine()) != null) 
			{
				tempLines.add(line);
			}
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Error while reading file: ", e);
		}
		finally 
		{
			if (bufferd != null)
			{
				bufferd.close();
			}
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
		
		// the file could not be opened
		if (tempLines == null)
		{
			return null;
		}
		
		String[] result = new String[tempLines.size()];
		result = tempLines.toArray(result);
		
		return result;
	}
	
	private void setEditText(String aText)
	{
		// Detaching while setting text keeps programmatic changes from being recorded as typing;
		// the cursor is then moved to the end.
		txtSentence.removeTextChangedListener(iTextWatcher);

		txtSentence.setText(aText);
		txtSentence.setSelection(txtSentence.length());
		
		txtSentence.addTextChangedListener(iTextWatcher);
	}
	
	private void handelAddedWords(String aCurrentText)
	{
		//check last char
		if (aCurrentText.length() > iLastTextLength + 1)
		{
			addSwipeWord(aCurrentText);
		}
		else
		{
			char lastCharacter= aCurrentText.charAt(aCurrentText.length() - 1);
			// Enter or space is stripped rather than recorded as an entry.
			if (lastCharacter == '\n' || lastCharacter == ' ')
			{
				removeLastChar(aCurrentText);
			}
			else
			{
				addLastChar(lastCharacter);
			}
		}
	}
	
	private void addSwipeWord(String aCurrentText)
	{
		// Takes the text after the previous length and trims it, e.g. "quick" from "the quick";
		// the saved data is whatever LatinKeyboardView reports as its last swipe.
		String nextWordToAdd =  aCurrentText.substring(iLastTextLength, aCurrentText.length());
		nextWordToAdd = nextWordToAdd.trim();
		
		iCurrentWordsSwipeInfo.add(LatinKeyboardView.getLastSwipeInfoForTesting() + " ");
		iCurrentWordsForDisplay.add(nextWordToAdd + " ");
	}
	
	private void removeLastChar(String aCurrentText)
	{
		String textAfterCleaning = aCurrentText.substring(0, aCurrentText.length() -1 );
		//cleaning the white space or new lines.
		setEditText(textAfterCleaning);
	}
	
	private void addLastChar(char lastCharacter)
	{
		// A single key counts as one word of the sentence in both lists.
		iCurrentWordsSwipeInfo.add(lastCharacter + " ");
		iCurrentWordsForDisplay.add(lastCharacter + " ");
	}
	
	private void removeLastWords()
	{
		// Assumes at least one entry exists.
		iCurrentWordsSwipeInfo.remove(iCurrentWordsSwipeInfo.size() - 1);
		iCurrentWordsForDisplay.remove(iCurrentWordsForDisplay.size() - 1);
	}
	
	private boolean isOnLastSentence()
	{
		return  (iSentencePosition == iTotalSentencesArray.length - 1);
	}
	
	private void initVariables()
	{
		// Only called when not on the last sentence, so the new index stays in range.
		iSentencePosition ++;
		
		btnNext.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);
		lblCurrentWord.setVisibility(View.VISIBLE);
		
		iCurrentSentenceWords = iTotalSentencesArray[iSentencePosition].split(" ");
    	lblCurrentWord.setText(iCurrentSentenceWords[0]);
    	txtSentence.setEnabled(true);
		
		setEditText("");
		
		iCurrentWordsSwipeInfo.clear();
		iCurrentWordsForDisplay.clear();
		iLastTextLength = 0;
	}
	
	private String getText()
	{
		String text = "";
		for(int i=0;i<iCurrentWordsForDisplay.size();i++)
		{
			// E.g. entries "the " and "q " give "the q ".
			text += iCurrentWordsForDisplay.get(i);
		}
		
		return text;
	}
	
	
	
	private void setNextWord()
	{
		// The expected word is the one at index equal to the entry count, e.g. two entries prompt
		// the third word; once all words are covered the label is left as it is.
		if (iCurrentSentenceWords.length > iCurrentWordsForDisplay.size())
		{
			lblCurrentWord.setText(iCurrentSentenceWords[iCurrentWordsForDisplay.size()]);
		}
	}
	
	
	private void setWidgetsVisibility()
	{
		 // A sentence is complete once entries reach its word count; the field locks and Next/Back
		 // appear, with Next reading "Done" on the last sentence.
		 if (iCurrentWordsForDisplay.size() >= iCurrentSentenceWords.length)
		 {
        	btnNext.setVisibility(View.VISIBLE);
        	btnBack.setVisibility(View.VISIBLE);
        	txtSentence.setEnabled(false);
        	lblCurrentWord.setVisibility(View.GONE);
        	
        	if (isOnLastSentence())
        	{
        		btnNext.setText("Done");
        	}
        }
		 
	}
	
	private void saveTextToFile(String aDataToSave)
	{
		try 
		{
			File file;

			// Overwrites any earlier output for this language; write failures are only logged.
			file = new File(iFileSavingLoction+iCurrentKBLanguage);
			file.getParentFile().mkdirs();

			FileOutputStream fos = new FileOutputStream(file,false);

			
			fos.write(aDataToSave.getBytes());
			fos.flush();
			fos.close();
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}
	
	private void sendEmail()
	{
		File file =  new File(iFileSavingLoction + iCurrentKBLanguage);
		if (!file.exists())
		{
			showAlertError("No file exists!\ncan't send file.");
		}
		else
		{
			// Sends the saved file as EXTRA_STREAM on a mailto intent, then finishes the activity.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"File for swipe testing");
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
		
			emailIntent.setData(Uri.parse("mailto:"+EMAIL_ACCOUNT)); 
			startActivity(emailIntent);
	
			finish();
		}
	}
	
	
	private void showAlertError(String aError)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error!");
		builder.setMessage(aError);
		builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface aV, int aWhich) {
				// Dismissing finishes the activity, so every error shown here ends the test.
				aV.dismiss();
				finish();				
			}
		});
		
		builder.show();
	}
	
	
	/**
	 * The dialog cannot be dismissed except by a button: Ok approves the new language and restarts
	 * from the first sentence; Cancel keeps the data but disables the widgets.
	 */
	private void showSwitchKeyboardAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You just switched language.\nAll your data will reset");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface aV, int aWhich) {
				iLastKBLanguageApproved = iCurrentKBLanguage;
				aV.dismiss();
				resetAllData();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface aV, int aWhich) {
				setEditText("");
				lblCurrentWord.setText("Language not Initialized");
				setWidgetsEnabled(false);
				showKeyboard();				
			}
		});
		
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private boolean isLanguageFileExistes(String aFilename)
	{
		boolean isExists = false;
		for (String file : iLanguageTeastingArray)
		{
			if (aFilename.equals(file))
			{
				isExists = true;
				break;
			}
		}
		
		return isExists;
	}
	
	private void setWidgetsEnabled(boolean aIsEnabled)
	{
		lblCurrentWord.setEnabled(aIsEnabled);
		txtSentence.setEnabled(aIsEnabled);
		btnNext.setEnabled(aIsEnabled);
		btnBack.setEnabled(aIsEnabled);
	}
	
	/**
	 * Drops the last character of the field; the watcher sees a deletion and removes the last
	 * entry, so the sentence is incomplete again and can be retyped.
	 */
	private void btnBackPressed()
	{
		txtSentence.setText(txtSentence.getText().toString().substring(0, txtSentence.length() - 1 ));
		
		btnBack.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		lblCurrentWord.setVisibility(View.VISIBLE);
		txtSentence.setEnabled(true);
		
		showKeyboard();
		
	}
	
	private String getCurrentKeyboardName() 
	{
		// Throws if the adapter has no instance; onCreate catches this.
		return GingerLatinIMEAdapter.getInstance().getInputLanguage();
	}
	
	
	/**
	 * Takes the language name without the suffix. Switching to an unapproved language while
	 * entries or finished sentences exist asks for confirmation; otherwise sentences are reloaded
	 * and the current text restored.
	 */
	public void onKeyboardLanguageChanged( String aKBName )
	{
		showKeyboard();
		
		 if (!isLanguageFileExistes(aKBName + SUFFIX_FILE_NAME))
		 {
			 setWidgetsEnabled(false);
			 setEditText("");
			 lblCurrentWord.setText("No testing file for this language!");
		}
		else
		{
			
		 	iCurrentKBLanguage = aKBName + SUFFIX_FILE_NAME;
		 	
		 	if (iCurrentWordsSwipeInfo.size() + iResultSentences.length() > 0 && !iCurrentKBLanguage.equals(iLastKBLanguageApproved))
		 	{
		 		showSwitchKeyboardAlert();
		 	}
		 	else
		 	{
		    	try
		    	{
		    		iTotalSentencesArray =  readLines();
		    	}
		    	catch(IOException ex)
		    	{
		    		Log.e(TAG, "Error while reading file: ", ex);
		    	}
		    		
		    	if (iTotalSentencesArray != null && iTotalSentencesArray.length > 0)
		    	{
			    	// Keeps iSentencePosition, so the reloaded file is read at the same sentence
			    	// index.
			    	iCurrentSentenceWords = iTotalSentencesArray[iSentencePosition].split(" ");
			    	setEditText(getText());
			    	
			    	setWidgetsEnabled(true);
		    		
			    	setNextWord();
			    	
		    	}
		    	else
		    	{
		    		showAlertError("A problem was detected while reading file.");
		    	}
		 	}
		}	
	}
	
	/**
	 * Clears all collected data and restarts from the first sentence of iCurrentKBLanguage's file.
	 */
	private void resetAllData()
	{
		setEditText("");
		iCurrentWordsSwipeInfo.clear();
		iCurrentWordsForDisplay.clear();
		
		iTotalSentencesArray = null;
		iCurrentSentenceWords = null;
		
		iSentencePosition = 0;
		iLastTextLength = 0;
		
		iResultSentences.delete(0, iResultSentences.length());
		
		
		setWidgetsEnabled(true);
		btnNext.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);
		lblCurrentWord.setVisibility(View.VISIBLE);
		
    	try
    	{
    		iTotalSentencesArray =  readLines();
    	}
    	catch(IOException ex)
    	{
    		Log.e(TAG, "Error while reading file: ", ex);
    	}
    	
    	if (iTotalSentencesArray != null && iTotalSentencesArray.length > 0)
    	{
    		
	    	iCurrentSentenceWords = iTotalSentencesArray[0].split(" ");
	    	lblCurrentWord.setText(iCurrentSentenceWords[0]);
    	}
    	else
    	{
    		showAlertError("A problem was detected while reading file.");
    	}
		

		
	}
	
	private void showKeyboard()
	{
		// Posted with a 100 ms delay on the label's message queue, then shown through the Utils
		// helper.
		lblCurrentWord.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Utils.showKeyboard(SwipeTestingActivity.this, txtSentence, false);
			}
		}, 100);
		
	}
	
}
