/*
 * Lists the upgrades that can be bought, each with its purchase state, plus a banner that opens
 * the desktop store. initItems fills a fixed list of Item records, and initRecyclerView binds that
 * list through ItemsAdapter. refreshPurchaseState re-reads each purchased flag from
 * PurchasesManager on resume and whenever the window regains focus, then redraws the list. Tapping
 * a row or its button opens the purchase deep link only for items not yet bought. onCreate sets up
 * the adapter before onResume can call notifyDataSetChanged on it.
 */
package com.evvofen.android.app.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradesActivity extends GingerBaseActivity
{
	private PurchasesManager pm;
	private RecyclerView iList;
	/**
	 * Rows in display order; the adapter and the click handler index this list by adapter
	 * position.
	 */
	private List<Item> iItems = new ArrayList<Item>();
	private ItemsAdapter iAdapter;
	
	/**
	 * Store page opened by the desktop banner's click listener.
	 */
	private final String DESKTOP_STORE_URL = "http://store.example/online_store/upgrade?cid=shpal0um&cp=Upgrades-App-Keyboard";
		
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrades);		
		pm = new PurchasesManager(this);		
		iList = (RecyclerView) findViewById(R.id.recyclerView);
		// Only the banner's inner click area responds to taps.
		findViewById(R.id.layoutDesktopBanner).findViewById(R.id.viewClickArea).setOnClickListener(iOnDesktopBannerClickListener);
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);	
		actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(renlevik.games.pong.R.color.primary_color)));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);		
		actionBar.setDisplayShowTitleEnabled(true);
		// The title is made white through an HTML font tag.
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>Upgrades</font>"));
		actionBar.show();
		
		// Items are built before the adapter, so the first bind sees the full list.
		initItems();		
		initRecyclerView();
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up button closes the screen; every other menu item goes to the superclass.
		boolean lHandled = false;
	    switch (item.getItemId())
	    {
	    	case android.R.id.home:
	    	{
	    		finish();
	    		lHandled = true;
	    		break;
	    	}
	        default:
	        {
        		lHandled = super.onOptionsItemSelected(item);
	        	break;
	        }
	    }
	    return lHandled;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		refreshPurchaseState();
	}
	
	/** {@inheritDoc} */
	@Override 
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Besides onResume, focus returning to the window also refreshes the purchase flags and
		// redraws the list.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) 
		{
			//Refresh list to show the state of the current features 
			refreshPurchaseState();
		}
	}
	
	private void initItems()
	{
		Item lItem = new Item();
		// The first row uses the all-upgrades layout; its title is split onto two lines except on
		// large tablets.
		lItem.title = Utils.isTabletLarge(this)? "Get all Upgrades at a discount price": "Get all Upgrades at\na discount price";
		lItem.description = "";
		lItem.purchasedDescription = "";
		lItem.featureName = "full_pack";
		// The product group prefix is what checkIfPurchased uses to set the purchased flag;
		// featureName goes into the purchase link.
		lItem.iapProductGroup = "com.evvofen.keyboard.all_features.";
		lItem.layoutType = R.layout.item_upgrades_all;
		iItems.add(lItem);

		// The remaining rows keep the default item_upgrades layout.
		lItem = new Item();
		lItem.title = "Unlimited Corrections";
		lItem.description = "Unlock for free unlimited\nCorrections";
		lItem.purchasedDescription = "Purchased unlimited corrections";
		lItem.featureName = "correction_bar";
		lItem.iapProductGroup = "com.evvofen.keyboard.correction_bar.";
		iItems.add(lItem);

		lItem = new Item();
		lItem.title = "Remove Ads";
		lItem.description =	"Remove promotions and advertisements";
		lItem.purchasedDescription = "Purchased";
		lItem.featureName = "ads_free";
		lItem.iapProductGroup = "com.evvofen.keyboard.ads_free.";
		iItems.add(lItem);

		lItem = new Item();
		lItem.title = "Unlimited Themes";
		lItem.description = "All Themes & Packs For Free";
		lItem.purchasedDescription = "Purchased unlimited themes";
		lItem.featureName = "unlimited_themes";
		lItem.iapProductGroup = "com.evvofen.keyboard.themes_free.";
		iItems.add(lItem);

		lItem = new Item();
		lItem.title = "Translation";
		lItem.description = "Translate with no limits";
		lItem.purchasedDescription = "Purchased unlimited translation";
		lItem.featureName = "translation";
		lItem.iapProductGroup = "com.evvofen.keyboard.unlimited_translation.";
		iItems.add(lItem);
	}

	private void refreshPurchaseState()
	{
		// Checks every item on each call and then rebinds all rows.
		for (Item lItem : iItems)
			lItem.purchased = PurchasesManager.checkIfPurchased(getApplicationContext(), lItem.iapProductGroup);
		
		iAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Initialize Recycler-View with a Data-Adapter and Layout-Manager
	 */
	private void initRecyclerView()
	{
		// Adapter changes never resize the RecyclerView itself.
		iList.setHasFixedSize(true);
		iList.setLayoutManager(new LinearLayoutManager(this));
		iAdapter = new ItemsAdapter();
		iList.setAdapter(iAdapter);
	}
	
	private void onUpgradeItem(Item aItem)
	{
		// Bought items ignore taps. Otherwise an ACTION_VIEW link carries featureName, for example
		// ads_free for Remove Ads, and the UpgradesScreen location.
		if (!aItem.purchased)
		{
			//Show premium feature pop-up
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("gingerpage://purchase-feature?feature_name="+aItem.featureName+"&location=UpgradesScreen"));
			startActivity(intent);
		}
	}

	//-- Data Structs ----------------------------------------------------------------------------
	private class Item 
	{
		/**
		 * Row data: description is shown while unbought and purchasedDescription once bought;
		 * layoutType also serves as the view type.
		 */
		String title;
		String description;
		String purchasedDescription;
		boolean purchased;
		String featureName;
		String iapProductGroup;
		int layoutType = R.layout.item_upgrades;
	}
	
	//-- Recycler-View Adapter --------------------------------------------------------------------
	public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> 
	{
	    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	    {
			/**
			 * Stays -1 until the first bind, and clicks are ignored until then.
			 */
			private int position = -1;
	        public TextView lblTitle;
	        private final TextView lblDescription;
	        private final View btnUpgrade;
	        private final View imagePurchased;
	        

	        public ViewHolder(View viewItem)
	        {
	            super(viewItem);
                lblTitle = (TextView) viewItem.findViewById(renlevik.games.pong.R.id.lblTitle);
                lblDescription = (TextView) viewItem.findViewById(R.id.lblDescription);
                btnUpgrade = viewItem.findViewById(R.id.btnUpgrade);
                imagePurchased = viewItem.findViewById(R.id.imagePurchased);
                
	            // The row and its upgrade button share one click handler.
	            viewItem.setOnClickListener(this);
	            btnUpgrade.setOnClickListener(this);
	        }
	        
	        public void setPosition(int position)
	        {
				this.position = position;
			}
	        
			@Override
			public void onClick(View v)
			{
				if (position != -1)
					onUpgradeItem(iItems.get(position));
			}
	    }
	    
	    /**
	     * Since view types are layout ids, two layouts appear here, and both must contain the four
	     * views that ViewHolder looks up.
	     */
	    @Override
	    public ItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	    {
	    	// the view type is the layout resource of the item
	        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
	        ItemsAdapter.ViewHolder holder = new ItemsAdapter.ViewHolder(v);
	        return holder;
	    }
	    
	    @Override
	    public int getItemViewType(int position)
	    {
	    	return iItems.get(position).layoutType;
	    }
	    
	    @SuppressWarnings("deprecation")
		@Override
	    public void onBindViewHolder(ViewHolder holder, int position) 
	    {
	    	// Stores the position so a click can map back to its entry in iItems.
	    	holder.setPosition(position);

	    	Item lItem = iItems.get(position);
	    	holder.lblTitle.setText(lItem.title);
            // A bought item shows its purchased text and the purchased image, with the upgrade
            // button invisible; an unbought item shows the opposite.
            holder.lblDescription.setText(lItem.purchased ? lItem.purchasedDescription : lItem.description);
            holder.btnUpgrade.setVisibility(lItem.purchased ? View.INVISIBLE : View.VISIBLE);
            holder.imagePurchased.setVisibility(lItem.purchased ? View.VISIBLE : View.INVISIBLE);

	        // For the all-upgrades row the button is GONE rather than INVISIBLE, and the title
	        // gets 20dp of left padding once bought, otherwise 0; the other paddings stay as they
	        // were.
	        if (getItemViewType(position) == R.layout.item_upgrades_all)
	        {
	            holder.btnUpgrade.setVisibility(lItem.purchased? View.GONE: View.VISIBLE);
	            holder.lblTitle.setPadding(lItem.purchased? Utils.getPixelsFromDps(getApplicationContext(), 20) : 0, holder.lblTitle.getPaddingTop(), holder.lblTitle.getPaddingRight(), holder.lblTitle.getPaddingBottom());
	        }
	    }
	    
	    @Override
	    public int getItemCount() 
	    {
	        return iItems.size();
	    }
	}

	
	/**
	 * Opens the store page in a browser, then records a BI store-access event tagged "Upgrades".
	 */
	private View.OnClickListener iOnDesktopBannerClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Utils.openWebUrl(v.getContext(), DESKTOP_STORE_URL);
			BIEvents.sendAccessWebsiteStore("Upgrades");
		}
	};
}
