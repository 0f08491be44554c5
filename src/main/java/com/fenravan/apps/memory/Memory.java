/*
 * Restores the saved mode, icon-set position and card back from the "settings" preferences,
 * registers fifteen icon categories with the static IconLibrary, configures the CardSurface view
 * with them and loads a banner ad. The options menu opens either an About dialog or a Game Options
 * dialog. While the options dialog is open, browsing sets and changing mode alter IconLibrary's
 * shared state at once. Select pushes those values to the card surface and saves them. Cancel puts
 * the mode and iterator back from a snapshot taken when the dialog opened.
 */
package com.fenravan.apps.memory;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenravan.apps.memory.icons.IconLibrary;
import com.fenravan.apps.memory.icons.IconLibrary.IconSubset;
import com.fenravan.apps.memory.icons.IconSet;

import java.io.IOException;
import java.io.InputStream;

public class Memory extends Activity {

	/**
	 * Shared by the About and Options dialogs; their button handlers dismiss whichever dialog was
	 * opened last through this field.
	 */
	private Dialog selDlg = null;
	private CardSurface mCardSurface;
	/**
	 * Built in ShowGameOptions before the card-back row is filled, because newCardImageView
	 * attaches it to each card image.
	 */
	private OnClickListener cardClickListener;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.main);
        
        // Retrieve settings from stored preferences or use defaults if preferences not set
        int iterator = 0;
        // These defaults stay in effect only if getSharedPreferences returns null; otherwise the
        // getInt and getString defaults below cover keys that are missing.
        int mode = IconSet.FLAG_NORMAL;
        String cardBack = "card back 1.png";
        SharedPreferences prefs = getSharedPreferences("settings",MODE_PRIVATE);	
        if(prefs != null) {
        	mode = prefs.getInt("mode", IconSet.FLAG_NORMAL);
        	iterator = prefs.getInt("iterator", 0);
        	cardBack = prefs.getString("cardBack", "card back 1.png");
        }
        // IconLibrary keeps the mode as static state, which getCurrentSubset and the options
        // dialog later read.
        IconLibrary.setMode(mode);
        
        // Create the Icon library including all Item categories
        String[] desc = this.getResources().getStringArray(R.array.descriptions);
        IconLibrary.addSet(new IconSet(desc[0],"baked goods.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[1],"birds.jpg",IconSet.FLAG_ALL,30));
        // Unlike most sets, bugs and reptiles carry only the EASY and NORMAL flags and pass 10
        // rather than 30. The desc array must hold at least fifteen entries.
        IconLibrary.addSet(new IconSet(desc[2],"bugs.jpg",IconSet.FLAG_EASY | IconSet.FLAG_NORMAL,10));
        IconLibrary.addSet(new IconSet(desc[3],"drawing.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[4],"hobbies.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[5],"house.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[6],"jobs.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[7],"meals.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[8],"office.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[9],"pets and farm animals.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[10],"reptiles.jpg",IconSet.FLAG_EASY | IconSet.FLAG_NORMAL,10));
        IconLibrary.addSet(new IconSet(desc[11],"school.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[12],"sea creatures.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[13],"snacks.jpg",IconSet.FLAG_ALL,30));
        IconLibrary.addSet(new IconSet(desc[14],"wild animals.jpg",IconSet.FLAG_ALL,30));
        // The saved iterator is restored only after every set is added, so it is read against this
        // same registration order.
        IconLibrary.setIterator(iterator);
        
        // The card surface receives the saved card back, the current subset, the details view and
        // the mode before the first game is shown.
        mCardSurface = findViewById(R.id.CardSurface);
        mCardSurface.setCardBack(cardBack);
        mCardSurface.setIconSet(IconLibrary.getCurrentSubset().subset);
        mCardSurface.setDetailView(findViewById(R.id.GameDetails));
        mCardSurface.setMode(mode);
        
        // Load the ad
        AdView ad = findViewById(R.id.ad);
        AdRequest request = new AdRequest.Builder().build();
        ad.loadAd(request);
      
    }
    
	/**
	 * Returning true makes the inflated menu visible.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainmenu, menu);
	    return true;
	}
		
    /**
     * Unhandled item ids return false, so the framework can still process them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success = false;
        switch (item.getItemId()) {
        	case R.id.MenuOption: {
        		ShowGameOptions();
        		success = true;
    			break;
        	}
        	case R.id.MenuAbout: {
        		ShowAboutScreen();
        		success = true;
    			break;
        	}
        }
        return success;
    }
    
    private void ShowAboutScreen() {
		selDlg = new Dialog(this);
		View about = getLayoutInflater().inflate(R.layout.about, null);
		TextView tv = about.findViewById(R.id.TextView01);
		String title = getString(R.string.app_name);
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (Exception e) {}
		tv.setText(String.format("%s V%s",title,version));
		selDlg.setContentView(about);
		selDlg.setTitle("About");
		selDlg.findViewById(R.id.AboutOK).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				selDlg.dismiss();
			}
		});
		selDlg.show();
    	
    }
    
    private void ShowGameOptions() {
		selDlg = new Dialog(this);
		selDlg.setContentView(R.layout.menu);
		selDlg.setTitle("Game Options");
		
		// These views come from the dialog's freshly set layout and are final so the listeners
		// below can capture them.
		final TextView label = selDlg.findViewById(R.id.IconLabel);
		final IconPreview icons = selDlg.findViewById(R.id.ImagePreview);
		final LinearLayout ll = selDlg.findViewById(R.id.cardLayout);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		if (selDlg != null && selDlg.isShowing() == false) {
			String[] modeLabels = this.getResources().getStringArray(R.array.modes);
			ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modeLabels);
			modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			final Spinner modes = selDlg.findViewById(R.id.ModeSpinner);
			modes.setAdapter(modesAdapter);
			// Maps the mode flag to spinner positions 0, 1 and 2. The item listener and the Select
			// handler rely on the same mapping.
			switch(IconLibrary.getMode()) {
			case IconSet.FLAG_EASY:
				modes.setSelection(0);
				break;
			case IconSet.FLAG_NORMAL:
				modes.setSelection(1);
				break;
			case IconSet.FLAG_HARD:
				modes.setSelection(2);
				break;
			}
			modes.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Each case acts only when the chosen mode differs from IconLibrary's, so a
					// repeated callback for the position set above changes nothing. A change
					// alters IconLibrary and the preview at once but leaves the card surface alone
					// until Select.
					switch (pos) {
					case 0: {
						if(IconLibrary.getMode() != IconSet.FLAG_EASY) {
							IconLibrary.setMode(IconSet.FLAG_EASY);
							icons.setMode(IconSet.FLAG_EASY);
							IconSubset iconSet = IconLibrary.getCurrentSubset();
							label.setText(iconSet.description);
							icons.setIconSet(iconSet.subset);
						}
						break;
					}
					case 1: {
						if(IconLibrary.getMode() != IconSet.FLAG_NORMAL) {
							IconLibrary.setMode(IconSet.FLAG_NORMAL);
							icons.setMode(IconSet.FLAG_NORMAL);
							IconSubset iconSet = IconLibrary.getCurrentSubset();
							label.setText(iconSet.description);
							icons.setIconSet(iconSet.subset);
						}
						break;
					}
					case 2: {
						if(IconLibrary.getMode() != IconSet.FLAG_HARD) {
							IconLibrary.setMode(IconSet.FLAG_HARD);
							icons.setMode(IconSet.FLAG_HARD);
							IconSubset iconSet = IconLibrary.getCurrentSubset();
							label.setText(iconSet.description);
							icons.setIconSet(iconSet.subset);
						}
						break;
					}						
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
				
			});
			// Snapshot used by Cancel to undo live changes, and by Select to tell whether the mode
			// really changed.
			final int currentIterator = IconLibrary.getCurrentIterator();
			final int currentMode = IconLibrary.getMode();
			IconSubset iconSet = IconLibrary.getCurrentSubset();
			label.setText(iconSet.description);
			icons.setMode(IconLibrary.getMode());
			icons.setIconSet(iconSet.subset);
			selDlg.findViewById(R.id.ButtonPrev).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null result leaves the label and preview as they were.
					IconSubset iconSet = IconLibrary.getPrevSubset();
					if(iconSet != null) {
						label.setText(iconSet.description);
						icons.setIconSet(iconSet.subset);
					}
					
				}
			});
			selDlg.findViewById(R.id.ButtonSel).setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Possibly update game mode
					int selMode = modes.getSelectedItemPosition();
					// Compared with the snapshot, not IconLibrary's mode, which the spinner
					// listener has already changed. Example: the dialog opens in NORMAL and the
					// user picks position 0; IconLibrary is already EASY, but currentMode is
					// NORMAL, so the surface is switched to EASY.
					if(selMode == 0 && currentMode != IconSet.FLAG_EASY){
						mCardSurface.setMode(IconSet.FLAG_EASY);
					}
					else if(selMode == 1 && currentMode != IconSet.FLAG_NORMAL) {
						mCardSurface.setMode(IconSet.FLAG_NORMAL);
					}
					else if(selMode == 2 && currentMode != IconSet.FLAG_HARD) {
						mCardSurface.setMode(IconSet.FLAG_HARD);	
					}
					
					// Possibly update card back
					int num = ll.getChildCount();
					// The content description holds the asset name set in newCardImageView. The
					// card that starts out highlighted is only coloured, not selected, so unless a
					// card is clicked nothing is selected and the card back stays the same.
					for(int i = 0; i < num; i++) {
						View iv = ll.getChildAt(i);
						if(iv.isSelected()) {
							String cardBack = iv.getContentDescription().toString();
							mCardSurface.setCardBack(cardBack);
						}
					}
					
					// Possibly update icons
					mCardSurface.setIconSet(IconLibrary.getCurrentSubset().subset);
					
					// Save current game settings
					SharedPreferences prefs = getSharedPreferences("settings",MODE_PRIVATE);
					// The keys match those read in onCreate. commit writes synchronously before
					// the dialog closes.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("mode", IconLibrary.getMode());
					editor.putInt("iterator", IconLibrary.getCurrentIterator());
					editor.putString("cardBack", mCardSurface.getCardBack());
					editor.commit();
					selDlg.dismiss();
				}
			});
			selDlg.findViewById(R.id.ButtonCancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Browsing and mode changes altered IconLibrary directly, so Cancel restores
					// both. The card surface was never touched, so it needs no undo.
					IconLibrary.setMode(currentMode);
					IconLibrary.setIterator(currentIterator);
					selDlg.dismiss();
				}
			});
			selDlg.findViewById(R.id.ButtonNext).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IconSubset iconSet = IconLibrary.getNextSubset();
					if(iconSet != null) {
						label.setText(iconSet.description);
						icons.setIconSet(iconSet.subset);
					}
				}
			});
			
			// Set the listener for the card back selector cards
			cardClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the highlight and selected state on every card in the row, so at most
					// one card is selected when Select scans the row.
					int num = ll.getChildCount();
					for(int i = 0; i < num; i++) {
						ll.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
						ll.getChildAt(i).setSelected(false);
					}
					v.setBackgroundColor(Color.CYAN);
					v.setSelected(true);
				};
			
			};
			
			// Fill the card back selection row
			for(int i = 1; i <= 25; i++) {		
				// Produces "card back 1.png" through "card back 25.png", the same naming as the
				// onCreate default; each name is opened as an asset.
				String cardName = String.format("card back %d.png", i);
				ll.addView(newCardImageView(cardName,mCardSurface.isCardBack(cardName)),lp);
			}
			// Not cancelable, so the back key cannot close the dialog without going through
			// Cancel's restore of IconLibrary state.
			selDlg.setCancelable(false);
			selDlg.show();
		}
    }
    
    private ImageView newCardImageView(String asset,boolean selected) {
        ImageView iv = new ImageView(this);
        // try-with-resources closes the asset stream. On IOException the returned view has no
        // image, description or click listener.
        try (InputStream is = this.getAssets().open(asset)) {
        	Bitmap card = BitmapFactory.decodeStream(is);
        	iv.setImageBitmap(card);
        	iv.setPadding(5, 5, 5, 5);
        	iv.setContentDescription(asset);
        	if(selected)
        		iv.setBackgroundColor(Color.CYAN);
        	iv.setOnClickListener(cardClickListener);
        }  catch (IOException ex) {
	         ex.printStackTrace();
        }
        return iv;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {	  
        super.onConfigurationChanged(newConfig);     
    }
}
