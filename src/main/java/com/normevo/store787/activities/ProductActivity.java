/*
 * Shows a paged product list for one category or a search result, as a two-column grid or a
 * one-column list, with sort and filter controls and a cart badge in the menu. Work is
 * asynchronous: requestData hands a numeric request code and a Bundle to sendRequest along with
 * serviceMessenger, and ProductHandler dispatches each incoming message by its what code to one of
 * the on...Result methods on the main thread. Once the service connects, onServiceConnected either
 * shows the products carried by a search intent or asks for sort options, and that reply can start
 * the first loadNextPage. Later pages are requested by the scroll listener. The callbacks share
 * the fields products, listTag, isLoading, productsEnd, filters, selectedSortIndex and sortOrder,
 * and ProductAdapter reads products and isGridView directly on every bind.
 */
package com.normevo.store787.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.Logger;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.utils.CartDatabase;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Filter;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.SortOption;
import plobalapps.android.baselib.models.Variant;

/**
 * Inherits from HostActivity the connectionDetector, appUtility, actionBar, showMessage and
 * sendRequest members used throughout.
 */
public class ProductActivity extends HostActivity {
	
	private LinearLayout sortLayout=null,filterLayout=null;	
	TextView sortText=null,filterText=null;
	/**
	 * One listener instance is shared by the sort layout and its text, so a tap on either opens
	 * the same dialog.
	 */
	SortClickListener sortClickListener=null ;
	AlertDialog sortDialog=null;
	FilterClickListener filterClickListener=null;
	/**
	 * Index into sortOptions, with -1 meaning no option is selected. It starts at 0, so the first
	 * option counts as selected before any options arrive.
	 */
	private int selectedSortIndex=0;
	/**
	 * The list the adapter displays. Pages are appended to it in onProductListResult and it is
	 * cleared on a new sort or filter. A search intent or onProductsResult replaces it as a whole
	 * object, which works because the adapter always reads this field rather than keeping a copy.
	 */
	private ArrayList<Product> products = null;
	private ArrayList<SortOption> sortOptions = null;
	/**
	 * Chooses both the layout manager and the holder type that onCreateViewHolder builds, so the
	 * two must change together.
	 */
	private boolean isGridView = true;
	private ProductAdapter adapter=null;
	private RecyclerView productRecyclerView;
	private ProgressBar progressBar;
	private GridLayoutManager gridLayoutManager;
	private GridLayoutManager listLayoutManager;
	private String title;
	/**
	 * Paging value taken from each product-list reply's TAG and sent back as TAG on the next
	 * loadNextPage.
	 */
	private String listTag="";
	/**
	 * True while a product page request is outstanding. onProductListResult clears it for every
	 * reply, and the scroll listener checks it so that it does not send a second request.
	 */
	private boolean isLoading=false;
	/**
	 * Copied from the reply's products_end flag. Once true, the scroll listener stops requesting
	 * pages until a new sort resets it.
	 */
	private boolean productsEnd=false;
	private String categoryId="";
	private TextView cartCountText;
	/**
	 * Value of the selected SortOption, sent under SORT_ORDER with every product request.
	 */
	private String sortOrder="";
	/**
	 * Inflated once in onCreate and handed to every ProductAdapter, so the footer row, its
	 * progress bar and its end text are one shared set of views.
	 */
	private View footerView;
	private ProgressBar footerProgressBar;
	private TextView footerEndText;
	/**
	 * When true, the action bar subtitle shows the product count after each refresh.
	 */
	private boolean showItemCount=false;
	/**
	 * Row whose wishlist icon was tapped last. onWishlistResult redraws only this row.
	 */
	private int clickedPosition=-1;
	private LinearLayout buttonsLayout;
	private LinearLayout bottomLayout;
	private ArrayList<Filter> filters;
	/**
	 * Set only when the filter screen returns a result. From then on loadNextPage sends the
	 * filters, onFilterResult stops replacing them, and the bottom buttons are shown after each
	 * product reply.
	 */
	private boolean filtersApplied=false;
	private ImageView sortIcon,filterIcon;
	private RelativeLayout errorScreen;
	private ImageView errorImage;
	private TextView errorTitle;
	private TextView errorDescription;
	private Button retryButton;
	private CartDatabase cartStore;
	/**
	 * Limits the offline message from the scroll listener to one showing. It is reset once the
	 * user scrolls back above the load threshold.
	 */
	boolean errorDialogShown=false;
	/**
	 * Reply address given with every request. It wraps ProductHandler, so replies arrive on the
	 * thread that ran onCreate.
	 */
	private Messenger serviceMessenger;
	public AppDetailsProvider priceFormatter;
	private Category category;
	/**
	 * False from the moment a page request is sent until any product-list reply arrives. The
	 * filter button ignores taps while it is false and the list is empty.
	 */
	private boolean productsReceived=false;

	@Override
	protected void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		// Starts empty so the scroll listener and the adapter never see a null list before the
		// first reply.
		products = new ArrayList<Product>();
		// The activity label is the default title. Intent extras replace it later.
		title = getTitle().toString();
		cartStore = CartDatabase.getInstance(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.home_page_footer, productRecyclerView, false);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
		footerEndText = (TextView) footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
		productRecyclerView = (RecyclerView) findViewById(R.id.product_recyclerview);
		// Grid mode uses two columns. The span lookup below lets the footer row take the whole
		// width.
		gridLayoutManager = new GridLayoutManager(this, 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The footer row takes every span and a product cell takes one. For example, with
				// 10 products, positions 0 to 9 fill five rows of two and position 10 spans both
				// columns.
				return adapter.isLoaderPosition(position) ? gridLayoutManager.getSpanCount() : 1;
			}
		});
		// List mode is a one-span GridLayoutManager, so both modes offer
		// findLastVisibleItemPosition for the scroll listener.
		listLayoutManager = new GridLayoutManager(this, 1);
		productRecyclerView.setLayoutManager(gridLayoutManager);
		productRecyclerView.setHasFixedSize(true);
		productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Picks the manager that is currently attached, as tracked by isGridView.
				int lastVisiblePosition;
				if(isGridView) {
					lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
				}else {
					lastVisiblePosition = listLayoutManager.findLastVisibleItemPosition();
				}
				// Loading starts when fewer than three rows lie below the last visible one. For
				// example, with 20 products, a last visible position of 16 gives 19, which is
				// under 20, so nothing loads. Position 17 gives 20, which triggers the else
				// branch.
				lastVisiblePosition=lastVisiblePosition+3;
				if(lastVisiblePosition < products.size()){
					// Back above the threshold, the offline message may be shown again the next
					// time the user reaches the end.
					errorDialogShown = false;
					footerProgressBar.setVisibility(View.GONE);
				}else{
					try{
						// Nothing is requested while a page is in flight or after the reply has
						// marked the end of the list.
						if(!isLoading && !productsEnd){
							if(footerEndText.getVisibility() == View.VISIBLE)
								footerEndText.setVisibility(View.GONE);
							// The footer spinner is shown only when a request will actually be
							// sent.
							if(connectionDetector.isConnected()){
								footerProgressBar.setVisibility(View.VISIBLE);
								if(footerEndText.getVisibility() == View.VISIBLE)
									footerEndText.setVisibility(View.GONE);
								loadNextPage();
							}else{
								// Offline at the bottom: the footer shows the end-error text in
								// place of the spinner, and the message appears once per reach of
								// the threshold.
								footerProgressBar.setVisibility(View.GONE);
								footerEndText.setText(R.string.popular_product_end_error);
								footerEndText.setVisibility(View.VISIBLE);
								if(!errorDialogShown) {
									showMessage(getString(R.string.check_internet));
									errorDialogShown = true;
								}
							}							
						 }
					}catch (Exception e) {
						e.printStackTrace();
						new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
					}
				}
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.product_image_progressBar);

		// Created here, before onServiceConnected can send the first request that names this
		// messenger as the reply address.
		serviceMessenger = new Messenger(new ProductHandler());

		// Empty until the sort options reply arrives, which keeps the sort button inert until
		// then.
		sortOptions = new ArrayList<SortOption>();
		sortLayout = (LinearLayout)findViewById(R.id.linear_layout_sort);	
		filterLayout=(LinearLayout)findViewById(R.id.linear_layout_filter);
		sortText=(TextView)findViewById(R.id.textView_sort);
		filterText=(TextView)findViewById(R.id.textView_filter);
		filterIcon = (ImageView)findViewById(R.id.imageview_filter_img);
		sortIcon=(ImageView) findViewById(R.id.imageview_sort_img);

		sortClickListener = new SortClickListener();
		sortLayout.setOnClickListener(sortClickListener);
		sortText.setOnClickListener(sortClickListener);

		// Like sorting, filtering uses one listener on both the layout and its text.
		filterClickListener=new FilterClickListener();
		filterLayout.setOnClickListener(filterClickListener);
		filterText.setOnClickListener(filterClickListener);
		// Singleton price formatter that the adapter rows use for current and struck-through
		// prices.
		priceFormatter = AppDetailsProvider.getInstance(this);
		
		errorScreen = (RelativeLayout) findViewById(R.id.error_screen_view);
		errorImage = (ImageView) findViewById(R.id.error_screen_image);
		errorTitle = (TextView) findViewById(R.id.error_screen_title);
		errorDescription = (TextView) findViewById(R.id.error_screen_description);
		retryButton = (Button) findViewById(R.id.error_screen_retry_btn);

		bottomLayout =(LinearLayout)findViewById(R.id.bottomLayout);
		buttonsLayout = (LinearLayout)findViewById(R.id.linear_layout_buttons);
		// Retry starts over with the same empty-bundle request that onServiceConnected sends for a
		// category list. If the device is offline, it goes straight back to the error screen.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorScreen.setVisibility(View.GONE);
				if(connectionDetector.isConnected()){
					progressBar.setVisibility(View.VISIBLE);
					Bundle bundle = new Bundle();
					requestData(12, bundle);
				}else{
					progressBar.setVisibility(View.GONE);
					showErrorState(getString(R.string.check_internet));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The grid/list item and the cart badge read in onPrepareOptionsMenu.
		getMenuInflater().inflate(R.menu.product_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again after each invalidateOptionsMenu, so icon, title and listeners are rebuilt
		// whenever the view mode flips.
		MenuItem item = menu.findItem(R.id.action_product_grid_list_view);
		MenuItem cartItem = menu.findItem(R.id.action_cart);
		// The toggle shows the mode the user can switch to. In grid mode it offers the list icon,
		// and the other way round.
		if(isGridView){
			item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.list_view));
			// The title is also the state the click listener checks. The text "grid_view" switches
			// to grid, and any other title switches to list.
			item.setTitle("list_view");
            // Analytics failures are printed only, so the menu still appears.
            try {
                appUtility.trackEvent(getString(R.string.category_productlist),
                        getString(R.string.action_viewtype), "gridview", 1L);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
			item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.grid_view));
			item.setTitle("grid_view");
            try {
                appUtility.trackEvent(getString(R.string.category_productlist),
                        getString(R.string.action_viewtype), "listview", 1L);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
		// The cart item is always visible. Its custom action view carries the count text and
		// handles taps itself.
		cartItem.setVisible(true);
		View cartView = cartItem.getActionView();
		// Looked up again on each prepare because the action view belongs to the newly prepared
		// menu. updateCartCount does nothing while this is null.
		cartCountText = (TextView) cartView.findViewById(R.id.cart_custom_menu_textView);
		updateCartCount();
		cartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					// The container activity reads this JSON string from the feature_details extra
					// to decide what to show.
					JSONObject cartObj = new JSONObject();
					cartObj.put("feature_name", getString(R.string.title_shopping_cart));
					cartObj.put("container_id", "2");
					Intent intent  = new Intent(getApplicationContext(), MainActivityContainer.class);
					intent.putExtra("feature_details", cartObj.toString());
					startActivity(intent);
					ProductActivity.this.overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
				}catch (Exception e) {
					new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
				}
			}
		});

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(item.getTitle().toString().equalsIgnoreCase("grid_view")){
					productRecyclerView.setLayoutManager(gridLayoutManager);
					isGridView = true;
					// A new adapter is built so that every holder is created again with the layout
					// that matches the new isGridView. A reused adapter could bind old holders of
					// the other type.
					refreshProductList(true);
				}else{
					productRecyclerView.setLayoutManager(listLayoutManager);
					isGridView = false;
					refreshProductList(true);
				}
				// Swaps the toggle icon and title to match the new mode.
				invalidateOptionsMenu();
				return false;
			}
		});
		return true;
	}

	private void updateCartCount() {
		// Reads the cart from the shared CartDatabase each time, so items added on other screens
		// are counted.
		final ArrayList<CartItem> cachedCartItems = cartStore.getCartItems();
		if(cartCountText != null){
			// The text is set only for a non-empty list. For a null or empty cart, the badge keeps
			// whatever it showed before.
			if(cachedCartItems != null){
				if(cachedCartItems.size() > 0)
					cartCountText.setText(String.format(getString(R.string.product_activity_cart_count), cachedCartItems.size()));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code that FilterActivity2 is started with in FilterClickListener.
		if(requestCode == 100) {
			if(data != null && data.hasExtra(getString(R.string.list))){
				// Cleared before the request, so the reply's products replace the old list rather
				// than being appended to it.
				products.clear();
				// The filter screen returns the whole edited list, which replaces the local one.
				filters = (ArrayList<Filter>)data.getSerializableExtra(getString(R.string.list));
				// check if internet connection persists
				if(connectionDetector.isConnected()){
					Bundle bundle = new Bundle();
					if(category != null){
						bundle.putSerializable(getString(R.string.categorymodel),category);
					}
					// TAG is "0" here, where loadNextPage sends listTag.
					bundle.putString("TAG", String.valueOf(0));
					bundle.putString("ID", String.valueOf(categoryId));
					bundle.putSerializable(getString(R.string.filter), filters);
					bundle.putSerializable("SORT_ORDER", sortOrder);
					// The reply comes back on the same path as a page load, through
					// onProductListResult.
					requestData(5, bundle);
					progressBar.setVisibility(View.VISIBLE);
					footerProgressBar.setVisibility(View.GONE);
					errorScreen.setVisibility(View.GONE);
					// Keeps the filter button inert until this reply arrives if the list stays
					// empty.
					productsReceived = false;
					// The current sort keeps its highlight, because the new request still carries
					// sortOrder.
					updateSortColor();
					
				}else{
					// Nothing is requested: the emptied list gives way to the offline screen, whose
					// retry starts again from the first page.
					listTag="";
					showErrorState(getString(R.string.check_internet));
				}
				// Set even when offline, so the next loadNextPage sends the chosen filters.
				// isLoading is set only when a request went out, and its reply clears it.
				filtersApplied=true;
				isLoading=connectionDetector.isConnected();
				footerEndText.setVisibility(View.GONE);
				// The filter control is highlighted here whether or not the request could be sent.
				filterText.setTextColor(getResources().getColor(R.color.blackish_green));
				filterIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
			}
		}
	}
	
	/**
	 * Green marks an active sort and gray means none. The try block reports any failure to look up
	 * a resource.
	 */
	private void updateSortColor(){
		try{
			if(selectedSortIndex!=-1){
				sortText.setTextColor(getResources().getColor(R.color.blackish_green));
				sortIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
			}else{
				sortText.setTextColor(getResources().getColor(R.color.gray_icon));
				sortIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
			}
		}catch (Exception e) {
			new ErrorReportTask(this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Rebinding rereads wishlist state from DataManager, so icons reflect changes made on other
		// screens.
		if(adapter != null)
			adapter.notifyDataSetChanged();
        appUtility.trackScreen(getString(R.string.product_listing_screen));
	}

	private class SortClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The dialog opens only once sort options exist and at least one product is shown.
			if(sortOptions.size() > 0 && products != null && products.size() > 0)
				showSortDialog();
		}
	}

	private void showSortDialog() {
		// Names are collected in the order of sortOptions, so the index the dialog returns is also
		// an index into sortOptions.
		ArrayList<String> sortOptionsNames = new ArrayList<String>();
		for(int i=0; i <sortOptions.size(); i++){
			sortOptionsNames.add(sortOptions.get(i).getName());
		}
		final CharSequence[] options  = sortOptionsNames.toArray(new CharSequence[sortOptionsNames.size()]);
		AlertDialog.Builder builder;
		// The Material alert theme is used from Lollipop on. Older versions use the default dialog
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getString(R.string.sort));
		// selectedSortIndex is pre-checked in the dialog. A value of -1 leaves every item
		// unchecked.
		builder.setSingleChoiceItems(options, selectedSortIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// A choice made offline changes nothing except showing a message. The index, the
				// order and the list all stay as they were.
				if(connectionDetector.isConnected()){
					String previousOrder = "";
					if(selectedSortIndex != -1){
						previousOrder = sortOptions.get(selectedSortIndex).getValue().toString();
						selectedSortIndex=item;
					}else{
						selectedSortIndex=item;
					}
					
					// Always read after the index has been updated, so it is the value of the
					// option just tapped.
					sortOrder = sortOptions.get(selectedSortIndex).getValue().toString();
					progressBar.setVisibility(View.VISIBLE);
					// The list is hidden and emptied, and productsEnd is reset, so the new
					// ordering starts fresh and paging can resume after the reply.
					productRecyclerView.setVisibility(View.GONE);
					productsEnd = false;
					products.clear();
					
					Bundle bundle = new Bundle();
					if(category != null){
						bundle.putSerializable(getString(R.string.categorymodel),category);
					}
					bundle.putString("TAG", String.valueOf(0));
					bundle.putString("ID", String.valueOf(categoryId));
					// Filters are sent only when at least one exists. An empty list is left out of
					// the bundle.
					if(filters != null && filters.size() > 0)
						bundle.putSerializable(getString(R.string.filter), filters);
					bundle.putSerializable("SORT_ORDER", sortOrder);
					requestData(5, bundle);
                    try {
                        appUtility.trackEvent(getString(R.string.platform_engagement),
                                getString(R.string.action_product_sort), AppConfig.instance.getAnalyticsPrefix() + "_" + options[item].toString(), 1L, "sorting_options_on_product_listings");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
				}else{
					showMessage(getString(R.string.internet_unavailble));
				}
				// Runs in both branches, so the dialog closes after any tap.
				sortDialog.dismiss();
				updateSortColor();
				
			}
		});
		sortDialog = builder.create();
		// The window animation has to be set on the created dialog before show.
		WindowManager.LayoutParams wmlp = sortDialog.getWindow().getAttributes();
		wmlp.windowAnimations = R.style.sortDialogAnimation;
		sortDialog.show();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only search intents are handled again when a new intent arrives. Any other intent leaves
		// the current list untouched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			handleSearchIntent(intent);
		}
	}

	private void handleSearchIntent(Intent intent) {
		try {
			if (intent.hasExtra(getString(R.string.title))) {
				title = intent.getStringExtra(getString(R.string.title));
			}
			this.setTitle(title);

			// The search results replace the whole list, so the previous contents are dropped even
			// when the extra is missing and the activity then finishes.
			products = (ArrayList<Product>) intent.getExtras().getSerializable(getResources().getString(R.string.product_list));
			if (products != null && products.size() > 0) {
				// Creates the adapter on the first search, or reuses it when one already exists.
				refreshProductList(false);
				if(products.size() > 0){
					if(showItemCount)
						actionBar.setSubtitle(products.size()+" items");

					adapter.notifyDataSetChanged();
					progressBar.setVisibility(View.GONE);
				}else{
					progressBar.setVisibility(View.VISIBLE);
				}
			} else {
				// A search with no results closes the screen with the same reverse animation as
				// Back.
				finish();
				overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
			}

		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The reverse animation must follow super.onBackPressed so that it applies to the
		// finishing transition.
		overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);

	}

	@Override
	protected void onServiceConnected(ComponentName arg0, IBinder arg1) {
		// Requests are sent only from here, once the service is connected, so none are made before
		// there is something to receive them.
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			handleSearchIntent(intent);
		}else{
			// Sent as ID with every product request for this screen.
			categoryId = intent.getStringExtra("ID");
			if(intent.hasExtra(getString(R.string.categorymodel))){		
				category = (Category)intent.getSerializableExtra(getString(R.string.categorymodel));				
			}
			
			if (intent.hasExtra(getString(R.string.title))) {
				title = intent.getStringExtra(getString(R.string.title));
			}
			if(!TextUtils.isEmpty(title)){
				// The title may contain HTML markup, which is rendered as styled text. An empty
				// title clears the label.
				setTitle(Html.fromHtml(title));
			}else{
				setTitle("");
			}
			progressBar.setVisibility(View.VISIBLE);
			Bundle bundle = new Bundle();
			// Sent with an empty bundle. ProductHandler routes messages with what 12 to
			// onSortOptionsResult, which goes on to load the first page.
			requestData(12, bundle);
		}

		Bundle bundle = new Bundle();
		// fetch filters visibility for products	
		bundle.putString("TAG", getString(R.string.product));
		// Sent for both search and category screens, asking whether filters apply to products.
		requestData(34, bundle);
	}

	private class FilterClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			try{
				// FilterActivity2 always gets a list, possibly empty, under the list key.
				if(filters == null)
					filters = new ArrayList<Filter>();
				try{
					// Taps are ignored only while no product reply has come and the list is empty.
					// Once either holds, the filter screen opens.
					if(!productsReceived && products.size() <=0){
						Logger.log("plpdebug","Filter CLick Ignored As Product List Not Received");
					}else{
						Intent intent = new Intent(v.getContext(),FilterActivity2.class);
						intent.putExtra(getString(R.string.list), filters);
						// The result returns to onActivityResult under request code 100.
						startActivityForResult(intent, 100);
						ProductActivity.this.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
					}
				}catch (Exception e) {
					new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
				}
			}catch (Exception e) {
				new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
			}
		}
	}

	private void loadNextPage(){
		try{
			// Cleared before the connectivity check, so the filter button stays inert until the
			// next product reply even when nothing is sent.
			productsReceived = false;
			//check if internet connection persists	
			if(connectionDetector.isConnected()){
				
				// Set before the request goes out, so scroll events that arrive meanwhile see a
				// load in progress.
				isLoading = true;
				Bundle bundle = new Bundle();
				bundle.putString("ID", String.valueOf(categoryId));
				bundle.putString("TAG", listTag);
				
				String filterSortOrder=null;
				if(selectedSortIndex != -1){
					updateSortColor();
					if(!TextUtils.isEmpty(sortOptions.get(selectedSortIndex).getOrderBy()) && 
							!TextUtils.isEmpty(sortOptions.get(selectedSortIndex).getOrderDirection())){						
						// Sent only when the selected option has both an order field and a
						// direction. For example, field X and direction Y give "X+Y". Otherwise
						// ORDER is null.
						filterSortOrder = sortOptions.get(selectedSortIndex).getOrderBy()+"+"+sortOptions.get(selectedSortIndex).getOrderDirection();
					}
				}
				bundle.putString("ORDER",filterSortOrder);
				bundle.putString("SORT_ORDER", sortOrder);
				
				if(category != null){
					bundle.putSerializable(getString(R.string.categorymodel),category);
				}
				
				// The last product already shown is sent under the product_list key as a paging
				// reference. With an empty list, the full-screen spinner shows instead.
				if(products != null && products.size() > 0)
					bundle.putSerializable(getString(R.string.product_list), products.get(products.size()-1));
				else
					progressBar.setVisibility(View.VISIBLE);
				bundle.putSerializable("SORT_ORDER", sortOrder);
				
				// Both branches send the same request. They differ only in whether the filter list
				// is added to the bundle.
				if(filtersApplied){
					bundle.putSerializable(getString(R.string.filter), filters);
					requestData(5, bundle);
				}else{
					requestData(5, bundle);
				}
			}else{
				showMessage(getString(R.string.check_internet));
				isLoading=false;
				footerProgressBar.setVisibility(View.GONE);
				footerEndText.setVisibility(View.GONE);
			}
			
		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	public void requestData(int request, Bundle bundle){
		// Every request names serviceMessenger, so all replies pass through ProductHandler.
		sendRequest(request, bundle, serviceMessenger);
	}

	private void onWishlistResult(Message msg){
		try{
			Bundle bundle = msg.getData();
			boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
			//check status of the request
			if(requestStatus){
				// Only the tapped row is redrawn. Binding it rereads DataManager, which swaps the
				// heart icon. A failed request leaves the row as it was.
				adapter.notifyItemChanged(clickedPosition);
			}
			
		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}

	}

	private void onSortOptionsResult(Message msg){
		try{
			Bundle bundle = msg.getData();
			boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
			//check status of the request
			if(requestStatus){
				// The reply's list replaces the placeholder created in onCreate.
				sortOptions = (ArrayList<SortOption>)bundle.getSerializable(getResources().getString(R.string.avail_soting_type_list));
				// The sort bar appears only when there are options and the device is online. The
				// bottom bars are only ever shown from this branch, never hidden.
				if(sortOptions.size() > 0 &&  connectionDetector.isConnected()){
					sortLayout.setVisibility(View.VISIBLE);
					buttonsLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
				}else
					sortLayout.setVisibility(View.GONE);
				// With no options, none counts as selected.
				if(sortOptions.isEmpty())
					selectedSortIndex=-1;


				// The category's sort order selects the first option whose value occurs anywhere
				// in it, as a substring. If nothing matches, selectedSortIndex keeps its previous
				// value.
				// A list opened without the category model keeps its sort order.
				if(category != null)
					sortOrder=category.getSortOrder();
				if(!TextUtils.isEmpty(sortOrder)){
					for(int i=0;i<sortOptions.size();i++){
						SortOption current=sortOptions.get(i);
						// For example, with option values "best" then "price" and a sort order of
						// "price-asc", "best" is not found and "price" is, so index 1 is selected.
						if(sortOrder.contains(current.getValue())){
							selectedSortIndex=i;
							break;
						}
					}
				}
				if(isLoading || !connectionDetector.isConnected()){
					progressBar.setVisibility(View.GONE);
					showErrorState(getString(R.string.check_internet));
				}else{
					// loadNextPage sets isLoading itself when it sends. Setting it again here also
					// covers the offline path, where loadNextPage clears it.
					loadNextPage();
					isLoading = true;
				}
			}else{
				// When the request fails, the sort bar is hidden and no product load starts from
				// this reply.
				sortLayout.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	private void onFilterResult(Message msg){
		try{
			Bundle bundle = msg.getData();
			String tag = bundle.getString("TAG");
			// The server's filter list is used only when the reply's TAG equals the list key and
			// the user has not applied filters yet, so the user's choices are never overwritten.
			if(tag.equalsIgnoreCase(getString(R.string.list)) && !filtersApplied){
				filters = (ArrayList<Filter>)bundle.getSerializable(getString(R.string.list));
				// An empty list hides the filter button. A null list leaves its visibility as it
				// was.
				if(filters != null && filters.size() == 0){
					filterLayout.setVisibility(View.GONE);
				}
			}

		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	private void onFilterVisibilityResult(Message msg){
		try{
			Bundle bundle = msg.getData();
			boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
			if(requestStatus){
				//check if filters are visible for products
				boolean filVisible = bundle.getBoolean(getString(R.string.filter));
				// The bottom bars are shown only when online. Hiding the filter button never hides
				// them.
				if(filVisible){
					filterLayout.setVisibility(View.VISIBLE);
					if(connectionDetector.isConnected()){
						buttonsLayout.setVisibility(View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);}
				}
				else
					filterLayout.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	private void onProductsResult(Message msg){
		try{
			Bundle bundle = msg.getData();
			boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
			// The spinner is hidden and the list shown even when the request failed.
			progressBar.setVisibility(View.GONE);
			productRecyclerView.setVisibility(View.VISIBLE);

			if(requestStatus){
				if(bundle.containsKey("products_end"))
					productsEnd = bundle.getBoolean("products_end");

				// The reply's list replaces the current one, and the existing adapter sees it
				// through the field.
				products = (ArrayList<Product>) bundle.getSerializable(getResources().getString(R.string.product_list));
				if(adapter != null)
					adapter.notifyDataSetChanged();
				else
					refreshProductList(false);

				// A replaced list is shown from its top.
				productRecyclerView.scrollToPosition(0);
			}
			
		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
	}

	private void onProductListResult(Message msg){		
		// Set before the try block, so the filter button works after any reply, even one that
		// throws while being handled.
		this.productsReceived = true;
		progressBar.setVisibility(View.GONE);
		productRecyclerView.setVisibility(View.VISIBLE);
		try{
			Bundle bundle = msg.getData();
			boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
			// Cleared for success and failure alike, which re-enables scroll-triggered loading.
			isLoading = false;
			footerProgressBar.setVisibility(View.GONE);
			if(requestStatus){

				ArrayList<Product> newProducts = (ArrayList<Product>) bundle.getSerializable(getResources().getString(R.string.product_list));
				productsEnd = bundle.getBoolean("products_end");
				// Stored for the next loadNextPage.
				listTag = bundle.getString("TAG");
				if(newProducts != null && newProducts.size() > 0){
					errorScreen.setVisibility(View.GONE);
					// New items are appended after the existing ones. refreshProductList then
					// redraws through the adapter or creates it.
					products.addAll(newProducts);
					refreshProductList(false); 
				} else if (products != null && products.size() >= 1) {
					if (productsEnd) {
						footerEndText.setVisibility(View.VISIBLE);
						footerEndText.setText(getString(R.string.product_list_end));
					} else {
						loadNextPage();
						footerProgressBar.setVisibility(View.VISIBLE);
					}
				} else {
					//show empty state if first product list request responded with empty array
					if (productsEnd) {
						showEmptyState("Currently there are no products available "
								+ (filtersApplied ? "for the applied filter." : "in this category."));
						retryButton.setVisibility(View.GONE);
						buttonsLayout.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
					} else {
						loadNextPage();
						footerProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}else{
				// A failure without a message key changes nothing on screen except the spinners
				// hidden above.
				if(bundle.containsKey(getString(R.string.message))){
					String message = bundle.getString(getString(R.string.message));

					// With products already shown, a failure only marks the footer. With none, the
					// full error screen appears.
					if(products != null && products.size() >= 1){
						footerProgressBar.setVisibility(View.GONE);
						footerEndText.setVisibility(View.VISIBLE);
						footerEndText.setText(R.string.popular_product_end_error);
					}else{
						showErrorState(message);
					}
				}
			}

			// The reply can report whether filters were applied, and the filter control's color
			// follows it.
			if(bundle.containsKey(getString(R.string.filter))){
				boolean isApplied = bundle.getBoolean(getString(R.string.filter));
				if(isApplied){
					filterText.setTextColor(getResources().getColor(R.color.blackish_green));
					filterIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
				}else{
					filterText.setTextColor(getResources().getColor(R.color.gray_icon));
					filterIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
				}
			}
		}catch (Exception e) {
			new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}
		// Once filters have been applied, the bottom bars come back after every reply, including
		// ones that went through showErrorState.
		if(filtersApplied) {
			buttonsLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With invalidate true, or with no adapter yet, a new ProductAdapter is attached. Otherwise
	 * the existing one is notified. An empty list just hides the RecyclerView and creates no
	 * adapter.
	 */
	private void refreshProductList(boolean invalidate){
		if(products != null && products.size() > 0){
			if(adapter != null && !invalidate){
				adapter.notifyDataSetChanged();
			}else{
				adapter = new ProductAdapter(footerView, this);
				productRecyclerView.setAdapter(adapter);
			}
			productRecyclerView.setVisibility(View.VISIBLE);
			if(showItemCount)
				actionBar.setSubtitle(products.size()+" items");
		}else
			productRecyclerView.setVisibility(View.GONE); 
	}

	/**
	 * Unlike the error state, this hides the image and title and leaves the bottom bars alone. A
	 * null or empty message keeps the previous description text.
	 */
	private void showEmptyState(String message){
		errorScreen.setVisibility(View.VISIBLE);
		errorImage.setVisibility(View.GONE);
		errorTitle.setVisibility(View.GONE);
		errorDescription.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(message)){
			errorDescription.setText(message);
		}
	}

	/**
	 * Hides the bottom bars and shows every part of the error screen. An empty message leaves the
	 * previous description in place.
	 */
	private void showErrorState(String message){
		errorScreen.setVisibility(View.VISIBLE);
		errorImage.setVisibility(View.VISIBLE);
		errorTitle.setVisibility(View.VISIBLE);
		errorDescription.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(message)){
			errorDescription.setText(message);
		}
	}

	/**
	 * Reads products and isGridView from the activity, and the wishlist from DataManager, on every
	 * bind rather than holding its own copy.
	 */
	public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		/**
		 * Product rows use view type 1 and the footer row uses type 2.
		 */
		private final int productViewType = 1;
		private final View footerView;
		private final Context context;
		/**
		 * Both icons are decoded once per adapter and shared by every row.
		 */
		private Bitmap wishlistIcon = null;
		private Bitmap wishlistIconHover = null;
		/**
		 * One listener of each kind serves all rows. They learn their row from the view's tag,
		 * which is set on every bind.
		 */
		private WishlistClickListener wishlistListener = null;
		private ShareClickListener shareListener = null;
		private Picasso imageLoader;

		public ProductAdapter(View footerView, Context context){
			this.context = context;
			this.footerView = footerView;
			// A Picasso instance tied to the adapter's context, used for every product thumbnail.
			imageLoader = Picasso.with(this.context);
			wishlistIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon);
			wishlistIconHover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon_hover);
			this.wishlistListener = new WishlistClickListener();
			this.shareListener = new ShareClickListener();
		}

		@Override
		public int getItemViewType(int position) {
			if (isLoaderPosition(position)) {
				return 2;
			}
			return productViewType;
		}

		/**
		 * The footer sits just after the last product, or at position 0 when the list is empty.
		 * For example, with 4 products the footer is at position 4.
		 */
		public boolean isLoaderPosition(int position) {
			if(products != null && products.size() > 0){
				return position == products.size();
			}else{
				return position == 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			switch (viewType) {
			case productViewType:
				// The holder type is fixed when the holder is created, using the mode in force at
				// that moment.
				if(isGridView){
					View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
					holder = new GridViewHolder(v);
				}else{
					View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, null);
					holder = new ListViewHolder(v);
				}				
				break;
			case 2:
				// Every footer holder wraps the same footerView. getItemCount allows only one
				// footer position, so only one is needed at a time.
				holder = new FooterViewHolder(this.footerView);
				break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// Footer holders fall through to default and need no binding.
			switch (holder.getItemViewType()) {
			case productViewType:
				if(isGridView){
					// Binding happens only when the holder's class matches the current mode, so a
					// holder of the other type is left unbound.
					if (holder instanceof GridViewHolder) {
						final GridViewHolder gridHolder = (GridViewHolder)holder;
						final Product product = products.get(position);

						Log.d("Product list size..",String.valueOf(products.size()));

						// In grid mode the out-of-stock overlay becomes INVISIBLE and keeps its
						// space. List rows use GONE.
						if (product.isOutOfStock()) {
							gridHolder.outOfStockLayout.setVisibility(View.VISIBLE);
						} else {
							gridHolder.outOfStockLayout.setVisibility(View.INVISIBLE);
						}

						if(!TextUtils.isEmpty(product.getTitle())){
							gridHolder.titleText.setText(Html.fromHtml(product.getTitle()));
						}else{
							gridHolder.titleText.setText("");
						}

						// Keeps the wishlist icon drawn above the product image.
						gridHolder.wishIcon.bringToFront();
						
						ArrayList<ProductImage> images = product.getImages();

						// The placeholder is set first, so a recycled holder never shows the
						// previous product's image while the new one loads.
						gridHolder.imageView.setImageResource(R.drawable.icon_product_no_image);
						if(images != null && images.size() > 0){								
							final ProductImage image = images.get(0);
							if(!TextUtils.isEmpty(image.getUrl())){
								// Width and height both come from the item height dimension, so
								// the grid thumbnail is square.
								final int w = (int) getResources().getDimension(R.dimen.home_page_item_height);
								final int h = (int) getResources().getDimension(R.dimen.home_page_item_height);
								imageLoader.load(image.getUrl())
								.resize(w, h)
								.transform(new ru.truba.touchgallery.ScaleTransformation(this.context, w, h))
								.centerCrop()
								.into(gridHolder.imageView, new Callback() {

									@Override
									public void onSuccess() {
										gridHolder.progressBar.setVisibility(View.GONE);
									}

									@Override
									public void onError() {
										// resized load failed, retry without resizing
										imageLoader.load(image.getUrl()).transform(new ru.truba.touchgallery.ScaleTransformation(ProductAdapter.this.context, w, h))
										.into(gridHolder.imageView, new Callback() {

											@Override
											public void onSuccess() {
												gridHolder.progressBar.setVisibility(View.GONE);
											}

											@Override
											public void onError() {
												gridHolder.progressBar.setVisibility(View.GONE);
												gridHolder.imageView.setImageResource(R.drawable.icon_product_no_image);
											}
										});
									}
								});
							}else{
								// With no URL, or no images at all, the placeholder stays and the
								// spinner is hidden.
								gridHolder.progressBar.setVisibility(View.GONE);
							}
						}else{								
							gridHolder.progressBar.setVisibility(View.GONE);
						}

						// A wishlist index of -1 means the product is not in the list, so the
						// plain icon is used. Any other index picks the highlighted icon.
						int wishlistIndex = DataManager.getInstance(ProductActivity.this).getWishlistIndex(product);
						Bitmap icon = wishlistIcon;						
						if(wishlistIndex != -1){
							icon = wishlistIconHover;
						}							

						gridHolder.wishIcon.setImageBitmap(icon);
						// The position at bind time is what the wishlist and share listeners use
						// to find the product.
						gridHolder.wishIcon.setTag(position);
						gridHolder.wishIcon.setOnClickListener(wishlistListener);

						gridHolder.shareIcon.setTag(position);
						gridHolder.shareIcon.setOnClickListener(shareListener);

						// The strike-through flag is ORed in, so repeated binds leave the paint
						// flags unchanged.
						gridHolder.mrpText.setPaintFlags(gridHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

						try{
							// Only the first variant's price is shown. Rows without variants show
							// no price.
							if(product.getVariants() != null && product.getVariants().size() > 0){
								Variant variant = product.getVariants().get(0);
								float discountedPrice = variant.getPrice();
								// The float goes to the formatter as text. For example, 499.0f is
								// passed as "499.0".
								String toDisplay=priceFormatter.formatPrice(String.valueOf(discountedPrice));
							
								gridHolder.discountedPriceText.setText(toDisplay);
								float discountPercent=variant.getDiscountPercent();
								if(discountPercent>0){
									// The pattern keeps at most two decimals and drops trailing
									// zeros. For example, 12.5 gives "12.5 % off" without the
									// space, 33.333 gives "33.33", and 20.0 gives "20", shown as
									// "20% off".
									DecimalFormat df = new DecimalFormat("#.##");
									String offText=df.format(discountPercent);
									gridHolder.discountText.setVisibility(View.VISIBLE);
									gridHolder.discountText.setText(String.format("%s%% off",offText));
									float mrpWeb=variant.getMrp();
									// The original price appears, struck through, only when it is
									// above zero.
									if(mrpWeb>0){
										gridHolder.mrpText.setVisibility(View.VISIBLE);
										gridHolder.mrpText.setText(priceFormatter.formatPrice(String.valueOf(mrpWeb)));
									}else{
										gridHolder.mrpText.setVisibility(View.GONE);
									}

								}else{
									gridHolder.mrpText.setVisibility(View.GONE);
									gridHolder.discountText.setVisibility(View.INVISIBLE);
								}
							}else{
								gridHolder.discountedPriceText.setText("");
								gridHolder.mrpText.setVisibility(View.GONE);
								gridHolder.discountText.setVisibility(View.INVISIBLE);
							}
						}catch(Exception e){
							// A failure in price display is reported, and the rest of the row
							// binding continues.
							new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
						}
						// Opens the detail screen with the product under TAG and 0 under ID,
						// scaling the animation up from the tapped cell's bounds.
						gridHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = null;
								intent = new Intent(ProductAdapter.this.context, ProductDetailsActivity.class);
								intent.putExtra("TAG", product);
								intent.putExtra("ID", 0);						
								ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
								Bundle bndlanimation = options.toBundle();								
								ProductAdapter.this.context.startActivity(intent, bndlanimation);
							}
						});
						gridHolder.position = position;
						// The bound product is also kept as the row's tag.
						gridHolder.itemView.setTag(product);
					}
				}else{
					if (holder instanceof ListViewHolder) {
						final ListViewHolder listHolder = (ListViewHolder)holder;
						final Product product = products.get(position);
                        if (product.isOutOfStock()) {
                            listHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                        } else {
                            // In list mode the out-of-stock overlay is removed from the layout,
                            // unlike grid mode.
                            listHolder.outOfStockLayout.setVisibility(View.GONE);
                        }
						if(!TextUtils.isEmpty(product.getTitle()))
							listHolder.nameText.setText(Html.fromHtml(product.getTitle()));
						else
							listHolder.nameText.setText("");

						listHolder.wishIcon.bringToFront();
						
						ArrayList<ProductImage> images = product.getImages();

						listHolder.imageView.setImageResource(R.drawable.icon_product_no_image);
						if(images != null && images.size() > 0){
							final ProductImage image = images.get(0);
							if(!TextUtils.isEmpty(image.getUrl())){
								// List thumbnails have their own width and height dimensions, so
								// they need not be square.
								final int w = (int) getResources().getDimension(R.dimen.product_listitem_width);
								final int h = (int) getResources().getDimension(R.dimen.product_listitem_height);
								//loading thumbnail image in bg thread
								imageLoader.load(image.getUrl())
								.resize(w, h)
								.transform(new ru.truba.touchgallery.ScaleTransformation(this.context, w, h))
								.centerCrop()
								.into(listHolder.imageView, new Callback() {

									@Override
									public void onSuccess() {
										listHolder.progressBar.setVisibility(View.GONE);
									}

									@Override
									public void onError() {
										// resized load failed, retry without resizing
										imageLoader.load(image.getUrl()).transform(new ru.truba.touchgallery.ScaleTransformation(ProductAdapter.this.context, w, h))
										.into(listHolder.imageView, new Callback() {

											@Override
											public void onSuccess() {
												listHolder.progressBar.setVisibility(View.GONE);
											}

											@Override
											public void onError() {
												listHolder.progressBar.setVisibility(View.GONE);
												listHolder.imageView.setImageResource(R.drawable.icon_product_no_image);
											}
										});
									}
								});
							}else{
								listHolder.progressBar.setVisibility(View.GONE);
							}
						}else{
							listHolder.progressBar.setVisibility(View.GONE);
						}							

						int wishlistIndex = DataManager.getInstance(ProductActivity.this).getWishlistIndex(product);
						Bitmap icon = wishlistIcon;
						if(wishlistIndex != -1){
							icon = wishlistIconHover;
						}

						listHolder.wishIcon.setImageBitmap(icon);
						listHolder.wishIcon.setTag(position);
						listHolder.wishIcon.setOnClickListener(wishlistListener);

                        // Set visible on every bind.
                        listHolder.shareIcon.setVisibility(View.VISIBLE);
						listHolder.shareIcon.setTag(position);
						listHolder.shareIcon.setOnClickListener(shareListener);

						listHolder.mrpText.setPaintFlags(listHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

						try{
							if(product.getVariants() != null && product.getVariants().size() >0){
								Variant variant = product.getVariants().get(0);
								float discountedPrice = variant.getPrice();
								listHolder.discountedPriceText.setText(priceFormatter.formatPrice(String.valueOf(discountedPrice)));

								float discountPercent=variant.getDiscountPercent();
								if(discountPercent>0){
									DecimalFormat df = new DecimalFormat("#.##");
									String offText=df.format(discountPercent);
									listHolder.discountText.setVisibility(View.VISIBLE);
									listHolder.discountText.setText(String.format("%s%% off",offText));
									float mrpWeb=variant.getMrp();
									if(mrpWeb>0){
										listHolder.mrpText.setVisibility(View.VISIBLE);
										listHolder.mrpText.setText(priceFormatter.formatPrice(String.valueOf(mrpWeb)));
									}else{
										listHolder.mrpText.setVisibility(View.GONE);
									}

								}else{
									listHolder.mrpText.setVisibility(View.GONE);
									// List rows use GONE for the discount text where grid rows use
									// INVISIBLE, so a list row without a discount closes the gap.
									listHolder.discountText.setVisibility(View.GONE);
								}
							}else{
								listHolder.discountedPriceText.setText("");
								listHolder.mrpText.setVisibility(View.GONE);
								listHolder.discountText.setVisibility(View.GONE);
							}
						}catch(Exception e){
							new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
						}

						listHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = null;
								intent = new Intent(ProductAdapter.this.context, ProductDetailsActivity.class);
								intent.putExtra("TAG", product);
								intent.putExtra("ID", 0);						
								ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
								Bundle bndlanimation = options.toBundle();								
								ProductAdapter.this.context.startActivity(intent, bndlanimation);
							}
						});
						listHolder.position = position;
						listHolder.itemView.setTag(product);
					}
				}

				break;
			default:
				break;
			}
		}

		@Override
		public int getItemCount() {
			// There is always one row more than there are products, for the footer. For example, 5
			// products give 6 rows, and an empty list gives the single footer row.
			return products != null && products.size() > 0 ? products.size()+1 : 1;
		}

		/**
		 * Holds the grid cell's views, looked up once per holder.
		 */
		public class GridViewHolder extends RecyclerView.ViewHolder  {

			View itemView;
			ProgressBar progressBar;
			ImageView imageView;
			ImageView wishIcon;
			ImageView shareIcon;
			int position;
			TextView titleText;
			TextView discountedPriceText;
			TextView mrpText;
			TextView discountText;
			LinearLayout outOfStockLayout;
			public GridViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				progressBar = (ProgressBar) this.itemView.findViewById(R.id.product_grid_item_image_progressBar);
				titleText = (TextView) this.itemView.findViewById(R.id.txt_product_title);
				imageView = (ImageView) this.itemView.findViewById(R.id.imageview_product);
				wishIcon = (ImageView) this.itemView.findViewById(R.id.imageview_wish_icon);
				outOfStockLayout = (LinearLayout) this.itemView.findViewById(R.id.linear_layout_out_of_stock);
				shareIcon = (ImageView) this.itemView.findViewById(R.id.imageview_share_icon);
				discountedPriceText=(TextView) this.itemView.findViewById(R.id.txt_price_discounted);
				mrpText=(TextView)this.itemView.findViewById(R.id.txt_price_mrp);
				discountText=(TextView)this.itemView.findViewById(R.id.txt_discount_percent);
			}
		}

		public class ListViewHolder extends RecyclerView.ViewHolder {
			View itemView;
			ProgressBar progressBar;
			ImageView imageView;
			TextView nameText;
			TextView discountedPriceText;
			TextView mrpText;
			TextView discountText;
			ImageView wishIcon;
			ImageView shareIcon;
			int position;
			LinearLayout outOfStockLayout;

			public ListViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				// List rows look up the spinner by the same id as grid cells.
				progressBar = (ProgressBar) this.itemView.findViewById(R.id.product_grid_item_image_progressBar);
				imageView = (ImageView) this.itemView.findViewById(R.id.imgView_product_image);
				nameText = (TextView) this.itemView.findViewById(R.id.txtView_product_name);
				discountedPriceText=(TextView) this.itemView.findViewById(R.id.txt_price_discounted);
				mrpText=(TextView)this.itemView.findViewById(R.id.txt_price_mrp);
				discountText=(TextView)this.itemView.findViewById(R.id.txt_discount_percent);
				wishIcon = (ImageView) this.itemView.findViewById(R.id.imgView_remove_product);
				shareIcon = (ImageView) this.itemView.findViewById(R.id.imageview_share_icon);
				Button quickCartButton = (Button) this.itemView.findViewById(R.id.btn_add_to_cart);
				// The quick add-to-cart button in the list layout is hidden on every list row.
				quickCartButton.setVisibility(View.GONE);
				outOfStockLayout = (LinearLayout) this.itemView.findViewById(R.id.linear_layout_out_of_stock);
			}
		}

		public class FooterViewHolder extends RecyclerView.ViewHolder {
			public FooterViewHolder(View itemView) {
				super(itemView);
			}
		}

		class WishlistClickListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				// The tag holds the row position stored at bind time. It is also saved so that
				// onWishlistResult can redraw that row.
				int itemPosition = (int) v.getTag();
				clickedPosition = itemPosition;
				final Product currentProduct = products.get(clickedPosition);
				int wishlistIndex = DataManager.getInstance(ProductActivity.this).getWishlistIndex(currentProduct);
				// The message reflects the state before the tap: a product already in the list
				// says removing, and any other says adding.
				if(wishlistIndex != -1)
					showMessage(getResources().getString(R.string.remove_from_wishlist));
				else
					showMessage(getResources().getString(R.string.adding_to_wishlist));

				Bundle bundle = new Bundle();
				// The same request is sent in both cases. Messages with what 10 come back to
				// onWishlistResult.
				bundle.putString("TAG", getString(R.string.add));
				bundle.putSerializable(getString(R.string.wish_list), currentProduct);
				requestData(10, bundle);
			}
		};
		private class ShareClickListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				try {
					int itemPosition = (int) v.getTag();
					final Product product = products.get(itemPosition);
					String title = "";
					// An empty title falls back to a blank in the message text and chooser label.
					if(!TextUtils.isEmpty(product.getTitle())){
						title = Html.fromHtml(product.getTitle()).toString();
					} else
						title = Html.fromHtml(" ").toString();
					String message = "Check out what I have found on the "+getString(R.string.app_name)+". " +
									"\nI think you will like the "+ title + "." + "\n\n";
					// With deep links enabled, the link is built from the configured host, the
					// product sub-path and the product id. Otherwise the product's own URL is
					// used.
					if (AppConfig.instance != null && AppConfig.instance.isDeepLinkEnabled()) {
						message += getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();
					} else {
						message += product.getProductUrl();	
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					// The chooser title names the product and the app.
					startActivity(Intent.createChooser(intent, "Sharing "+title+" via "+getString(R.string.app_name)));
					// The share is tracked right after the chooser is started, whether or not the
					// user completes it.
					appUtility.trackEvent(getString(R.string.category_product),
							getString(R.string.action_product_shared), product.getId(), 1L);
				}catch (Exception e) {
					new ErrorReportTask(ProductActivity.this, e, getResources().getString(R.string.app_id),getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
				}
			}
		};
	}

	@SuppressLint("HandlerLeak")
	private class ProductHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg){
			// Each what code goes to its own result method. Codes this switch does not list go to
			// the base Handler.
			switch (msg.what) {
			case 12:
				onSortOptionsResult(msg);
				break;		
			case 5:
				onProductListResult(msg);
				break;
				
			case 10:
				onWishlistResult(msg);
				break;
			case 13:
				onProductsResult(msg);
				break;
			case 33:
				onFilterResult(msg);
				break;
			case 34:
				onFilterVisibilityResult(msg);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}	
}
